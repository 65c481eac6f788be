/*
 * Sells the single premium in-app product through the Play Billing library and records the result
 * in the shared isPremiumStatus. onCreate puts PREMIUMSKU into skuList and hides the buy button
 * when the status already reads PREMIUM. buyPremium builds a client, connects, looks up the
 * product details and opens the purchase screen. The library then reports the outcome to
 * onPurchasesUpdated, which hands each purchase to handlePurchase to set the status and
 * acknowledge it.
 */
package com.example.sensors

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

class BuyPremiumActivity : AppCompatActivity(), PurchasesUpdatedListener {
    /**
     * Assigned only in buyPremium, so handlePurchase finds it set: handlePurchase runs from
     * onPurchasesUpdated, and only a client given this activity as listener calls that. Each
     * buyPremium call replaces it with a fresh client.
     */
    lateinit var billingClient: BillingClient

    /**
     * onCreate adds PREMIUMSKU once per activity instance, so the details query asks for that one
     * product.
     */
    var skuList: MutableList<String> = mutableListOf()
    /**
     * Only logs the acknowledge response code; the outcome never changes isPremiumStatus.
     */
    var acknowledgePurchaseResponseListener: AcknowledgePurchaseResponseListener? = AcknowledgePurchaseResponseListener {
        Log.v("PremiumActivity","Acknowledge response: ${it.responseCode}")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_premium)
        title = "Premium"
        skuList.add(PREMIUMSKU)
        // When already premium, the buy button is set to GONE, so it takes no layout space, and
        // the text explains the status instead.
        if (isPremiumStatus == IsPremium.PREMIUM) {
            val b: Button = findViewById(R.id.premiumButton)
            b.visibility = View.GONE
            val t: TextView = findViewById(R.id.premiumText)
            t.text = getString(R.string.already_premium_text)
        }

    }

    /**
     * Acts only on OK with a non-null list; cancellations and other codes change nothing. The
     * dialog is shown once per purchase in the list, whatever that purchase's state.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
            && purchases != null
        ) {
            for (purchase in purchases) {
                handlePurchase(purchase)
                showPremiumFeedback()
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // A cancelled purchase flow is ignored.
        } else {
            // Other error codes are ignored.
        }
    }

    fun buyPremium(view: View) {
        Log.v("PremiumActivity", "buyPremium")
        // The listener routes purchase results to onPurchasesUpdated; the library's build()
        // requires enablePendingPurchases to have been called first.
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(this).build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Log.v("PremiumActivity", "onBillingSetupFinished")
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    Log.v("PremiumActivity", "ready")
                    val params = SkuDetailsParams.newBuilder()
                        .setSkusList(skuList)
                        .setType(BillingClient.SkuType.INAPP)
                        .build()

                    billingClient.querySkuDetailsAsync(params, object : SkuDetailsResponseListener {
                        override fun onSkuDetailsResponse(
                            billingResult: BillingResult,
                            skuDetailsList: MutableList<SkuDetails>
                        ) {
                            Log.v("PremiumActivity", "querySkuDetailsAsync")
                            // An empty list ends the flow with no message; otherwise only the
                            // first SkuDetails is bought, which with one ID in skuList is that
                            // product.
                            if (skuDetailsList.size == 0) return
                            Log.v("PremiumActivity", "after querySkuDetailsAsync")
                            Log.v("PremiumActivity", "before")

                            val flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetailsList[0])
                                .build()
                            // Returns at once with the result of starting the flow; the purchase
                            // outcome arrives later in onPurchasesUpdated. This local shadows the
                            // callback's billingResult parameter.
                            val billingResult = billingClient.launchBillingFlow(
                                this@BuyPremiumActivity,
                                flowParams
                            )
                            // Only ITEM_ALREADY_OWNED produces a toast; other failed launches are
                            // silent.
                            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK
                                && billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
                            ) {
                                Toast.makeText(
                                    this@BuyPremiumActivity.applicationContext,
                                    "You are already Premium!",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    })
                }
            }

            // Reconnects once with a second listener that repeats the query and launch, but shows
            // no already-owned toast. Its own disconnect handler is empty, so a second drop is not
            // retried.
            override fun onBillingServiceDisconnected() {
                billingClient.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            // The BillingClient is ready. You can query purchases here.
                            Log.v("PremiumActivity", "ready")
                            val params = SkuDetailsParams.newBuilder()
                                .setSkusList(skuList)
                                .setType(BillingClient.SkuType.INAPP)
                                .build()

                            billingClient.querySkuDetailsAsync(params, object : SkuDetailsResponseListener {
                                override fun onSkuDetailsResponse(
                                    billingResult: BillingResult,
                                    skuDetailsList: MutableList<SkuDetails>
                                ) {
                                    if (skuDetailsList.isEmpty()) return
                                    val flowParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(skuDetailsList[0])
                                        .build()
                                    billingClient.launchBillingFlow(
                                        this@BuyPremiumActivity,
                                        flowParams
                                    )
                                }
                            })
                        }
                    }

                    override fun onBillingServiceDisconnected() {
                       
                    }
                })
            }
        })
    }

    /**
     * Only PURCHASED counts; other states such as PENDING leave the status unchanged. The status
     * is set before acknowledging and whether or not that succeeds. Purchases already acknowledged
     * skip the call.
     */
    private fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            isPremiumStatus = IsPremium.PREMIUM
            if (!purchase.isAcknowledged) {

                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                // Play refunds in-app purchases left unacknowledged for three days; the result
                // arrives asynchronously at acknowledgePurchaseResponseListener.
                billingClient.acknowledgePurchase(
                    acknowledgePurchaseParams,
                    acknowledgePurchaseResponseListener
                )

            }
        }
    }

    /**
     * The Thanks handler is empty, so tapping it just closes the dialog.
     */
    private fun showPremiumFeedback() {
        val builder = AlertDialog.Builder(this)
        val text = String.format("You are now Premium!\nEnjoy all the sensors")

        builder.setMessage(text)
            .setPositiveButton("Thanks") { dialog, id ->
            }

        // Create the AlertDialog object and show it
        builder.create()
        builder.show()
    }
}
