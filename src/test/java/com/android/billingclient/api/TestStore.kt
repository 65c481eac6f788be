package com.android.billingclient.api

/**
 * Test code only: the purchases that the billing stand-in's store holds for the user.
 */
object TestStore {
    fun own(sku: String): Purchase = Purchase(sku, "token-$sku").also { BillingClient.OWNED.add(it) }

    fun clear() = BillingClient.OWNED.clear()
}
