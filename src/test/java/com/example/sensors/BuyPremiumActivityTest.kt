/*
 * Robolectric test of the purchase screen. Pressing the buy button alone leaves the user
 * non-premium and shows no dialog. A successful purchase update then makes the status PREMIUM,
 * acknowledges the purchase and shows a confirmation dialog. A screen opened afterwards hides the
 * buy button and shows the already-premium text.
 */
package com.example.sensors

import android.hardware.Sensor
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.TestStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BuyPremiumActivityTest {

    @Test
    fun buttonRunsTheBillingFlowAndACompletedPurchaseMakesThePremium() {
        TestDevice.start(Sensor.TYPE_LIGHT)
        Robolectric.setupActivity(MainActivity::class.java)
        val screen = Robolectric.setupActivity(BuyPremiumActivity::class.java)
        screen.findViewById<View>(R.id.premiumButton)!!.performClick()
        // Idling runs whatever the click posted. The checks below show that starting the billing
        // flow neither opens a dialog nor grants premium.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(isPremiumStatus == IsPremium.PREMIUM)

        // What the billing service does when the user completes the purchase.
        val purchase = TestStore.own(PREMIUMSKU)
        // Handing OK and the owned purchase to onPurchasesUpdated is what switches the status, not
        // the earlier click.
        screen.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK), mutableListOf(purchase))
        assertEquals(IsPremium.PREMIUM, isPremiumStatus)
        // The purchase must be acknowledged as part of handling the update.
        assertTrue(purchase.isAcknowledged)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("You are now Premium!\nEnjoy all the sensors", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())

        val again = Robolectric.setupActivity(BuyPremiumActivity::class.java)
        // A new instance reads the premium status when it opens, hides the button and swaps the
        // text.
        assertEquals(View.GONE, again.findViewById<View>(R.id.premiumButton)!!.visibility)
        assertEquals(again.getString(R.string.already_premium_text), again.findViewById<TextView>(R.id.premiumText)!!.text.toString())
    }
}
