package com.valterix.app

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Auto-accept: while the foreground service runs, a window whose first ₹ amount is at least the
 * stored minimum fare gets its "Accept" button clicked.
 */
class ValteRixAccessibilityService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        val prefs = getSharedPreferences("ValteRixPrefs", MODE_PRIVATE)

        // ServiceActivity and the foreground service keep these two keys.
        if (!prefs.getBoolean("service_running", false)) {
            return
        }

        val minimumFare = prefs.getString("minimum_fare", null)?.toDoubleOrNull() ?: return
        val nodes = collectNodes(rootInActiveWindow ?: return)

        // The first amount written with ₹ in the window, for example "₹1,250.50".
        val fare = nodes.firstNotNullOfOrNull { node ->
            FARE_PATTERN.find(node.text ?: "")?.groupValues?.get(1)?.replace(",", "")?.toDoubleOrNull()
        } ?: return

        if (fare < minimumFare) {
            return
        }

        // The button's text may sit on a child of the clickable view, so the click goes to the
        // nearest clickable node from the text upwards.
        var accept = nodes.firstOrNull { it.text?.toString().equals("Accept", ignoreCase = true) }
        while (accept != null && !accept.isClickable) {
            accept = accept.parent
        }

        accept?.performAction(AccessibilityNodeInfo.ACTION_CLICK)
    }

    /**
     * The window's nodes in reading order: each node before its children.
     */
    private fun collectNodes(root: AccessibilityNodeInfo): List<AccessibilityNodeInfo> {
        val nodes = mutableListOf(root)

        for (i in 0 until root.childCount) {
            root.getChild(i)?.let { nodes.addAll(collectNodes(it)) }
        }

        return nodes
    }

    override fun onInterrupt() {
    }

    companion object {
        private val FARE_PATTERN = Regex("₹\\s*([0-9][0-9,]*(?:\\.[0-9]+)?)")
    }
}
