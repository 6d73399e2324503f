package com.valterix.app

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlansTest {

    private val phone = "9876543210"

    @get:Rule
    val api = SignedInStub(phone)
    private val stub get() = api.stub

    private fun open(): PlansActivity = Robolectric.buildActivity(PlansActivity::class.java).setup().get()

    private fun PlansActivity.cards() = findViewById<LinearLayout>(R.id.plansContainer)

    /** The views of one plan card: name, price, description and the Subscribe button. */
    private fun PlansActivity.cardViews(index: Int): ViewGroup =
        (cards().getChildAt(index) as ViewGroup).getChildAt(0) as ViewGroup

    private fun PlansActivity.card(index: Int): List<String> {
        val content = cardViews(index)
        return (0 until content.childCount).map { (content.getChildAt(it) as TextView).text.toString() }
    }

    private fun PlansActivity.subscribe(index: Int): Button = cardViews(index).getChildAt(3) as Button

    private fun sharedText(activity: PlansActivity): String {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.dataString!!.startsWith("https://wa.me/910000000000?text="))
        return Uri.parse(intent.dataString).getQueryParameter("text")!!
    }

    @Test
    fun listsOnePlanCardPerPlanAndBackCloses() {
        val plans = open()
        awaitUi { plans.cards().childCount == 3 }

        assertEquals(listOf("Free Trial", "₹0.00 / 1 Days", "24 hours free trial", "Subscribe"), plans.card(0))
        assertEquals(listOf("Monthly", "₹199.00 / 30 Days", "ValteRix auto-accept service", "Subscribe"), plans.card(1))

        plans.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(plans.isFinishing)
        val other = open()
        other.onBackPressedDispatcher.onBackPressed()
        assertTrue(other.isFinishing)
    }

    @Test
    fun plansWithoutServerSayTheyCannotLoad() {
        stub.stop()
        open()
        awaitUi { ShadowToast.getTextOfLatestToast() == "Unable to load plans. Check your internet connection." }
    }

    @Test
    fun refusedFreeTrialLocksItsButton() {
        val plans = open()
        awaitUi { plans.cards().childCount == 3 }
        val trial = plans.subscribe(0)

        trial.performClick()
        awaitUi { ShadowToast.getTextOfLatestToast() == "Free Trial is not available for this account." }
        assertEquals("Free Trial Used", trial.text)
        assertFalse(trial.isEnabled)
    }

    @Test
    fun allowedFreeTrialActivatesAndHomeShowsIt() {
        stub.allowFreeTrial(phone)
        val plans = open()
        awaitUi { plans.cards().childCount == 3 }

        plans.subscribe(0).performClick()
        awaitUi { ShadowToast.getTextOfLatestToast() == "Free Trial activated for 24 hours." }
        awaitUi { plans.cards().childCount == 3 && plans.card(0)[3] == "Free Trial Used" }
        assertEquals("Free Trial already used", plans.card(0)[2])
        assertFalse(plans.subscribe(0).isEnabled)

        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        awaitUi { home.findViewById<TextView>(R.id.tvStatus).text == "Free Trial • Active" }
    }

    @Test
    fun paidPlanAndHelpOpenWhatsApp() {
        val plans = open()
        awaitUi { plans.cards().childCount == 3 }

        plans.subscribe(1).performClick()
        val request = sharedText(plans)
        listOf("Plan: Monthly", "Price: ₹199.00", "Duration: 30 Days", "Customer Name: User 3210", "Mobile: $phone")
            .forEach { assertTrue(it, request.contains(it)) }

        plans.findViewById<View>(R.id.btnWhatsappHelp).performClick()
        assertEquals("Hello ValteRix Support, I need help with my subscription.", sharedText(plans))
    }
}
