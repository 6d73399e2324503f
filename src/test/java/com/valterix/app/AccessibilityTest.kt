package com.valterix.app

import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityService

@RunWith(RobolectricTestRunner::class)
class AccessibilityTest {

    private lateinit var acceptButton: AccessibilityNodeInfo

    @Before
    fun running() {
        prefs().edit().putBoolean("service_running", true).putString("minimum_fare", "150").apply()
    }

    private fun node(text: String?, clickable: Boolean = false) = AccessibilityNodeInfo.obtain().apply {
        this.text = text
        isClickable = clickable
    }

    /** A ride offer: its fare, then an "Accept" label inside a clickable button. */
    private fun showOffer(fare: String) {
        val root = node(null)
        acceptButton = node(null, clickable = true)
        shadowOf(acceptButton).addChild(node("Accept"))
        shadowOf(root).addChild(node("Trip fare $fare"))
        shadowOf(root).addChild(node("₹95 tip"))
        shadowOf(root).addChild(acceptButton)

        val service = Robolectric.setupService(ValteRixAccessibilityService::class.java)
        Shadow.extract<ShadowAccessibilityService>(service).setRootInActiveWindow(root)
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED))
    }

    private fun clicks() = shadowOf(acceptButton).performedActions

    @Test
    fun fareAtOrAboveTheMinimumIsAccepted() {
        showOffer("₹180")
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), clicks())
    }

    @Test
    fun lowFareOrStoppedServiceLeavesTheOffer() {
        showOffer("₹120")
        assertTrue(clicks().isEmpty())

        prefs().edit().putBoolean("service_running", false).apply()
        showOffer("₹1,250.50")
        assertTrue(clicks().isEmpty())
    }
}
