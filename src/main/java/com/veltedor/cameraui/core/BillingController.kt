/*
 * Wraps the billing client to track in-app products and subscriptions, answer what the user owns,
 * report prices and trial length, and run purchase flows. init or update starts the connection;
 * onBillingSetupFinished then refreshes the purchase and product-detail lists and runs callbacks
 * queued by onBillingReady. The ownership and price methods read the four cached lists, so they
 * return false or an empty string until a refresh has filled them. Only one purchase flow runs at
 * a time: listener and requestedSku hold it until onPurchasesUpdated or an error reports a result
 * and clears listener.
 */
package com.veltedor.cameraui.core

import android.app.Activity
import android.content.Context
import android.net.Uri
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.veltedor.cameraui.App
import org.threeten.bp.Period

@Suppress("unused")
class BillingController(
    val context: Context
) : PurchasesUpdatedListener, BillingClientStateListener {

    companion object {
        private const val FEATURE_PACK1_ID = "photo_to_pdf_ext_features_pack_1"
        private const val UNLOCK_PRODUCT_ID = "photo_to_pdf_all_features_pro"
        private const val SALE_PACKAGE_ID = "photo_to_pdf_all_features_sale"
        private const val SUB_V1 = "fsa_subs_v1"
        /**
         * Subscription methods go through this alias, but trialDays and currentSubscriptionUri
         * name SUB_V1 directly, so changing the alias alone leaves those two on the old product.
         */
        private const val CURRENT_SUBSCRIPTION = SUB_V1

        private const val SUBSCRIPTION_01_ID = "fsa_test_subscription_01"
        private const val SUBSCRIPTION_02_ID = "fsa_test_subscription_02"

        /**
         * Returns the instance owned by App; the cast fails if the application context is not App.
         */
        fun instance(context: Context) = (context.applicationContext as App).billingController()
    }

    // region init
    private val appServices by lazy { AppServicesController.instance(context) }
    private val config by lazy { ConfigController.instance(context) }
    /**
     * Evaluated eagerly at construction, so both lazy controllers above are created then; when
     * false, no connection is started and every ownership query answers false.
     */
    private val billingEnabled = config.enabledInApp() && appServices.isGmsAvailable()

    private val billingClient by lazy {
        BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener(this)
            .build()
    }

    private var skuDetailsInApp: List<SkuDetails> = emptyList()
    private var skuDetailsSubs: List<SkuDetails> = emptyList()
    private var purchasesInApp: List<Purchase> = emptyList()
    private var purchasesSubs: List<Purchase> = emptyList()

    /**
     * Callbacks waiting for setup; onBillingSetupFinished runs and clears them once, or init does
     * so at once when billing is disabled.
     */
    private var readyCallbacks: MutableList<() -> Unit> = mutableListOf()

    /**
     * Non-null while a purchase flow is in progress; it blocks a second flow and is cleared after
     * being invoked once.
     */
    private var listener: ((purchased: Boolean) -> Unit)? = null
    /**
     * Product id of the flow in progress, used to pick its purchase out of onPurchasesUpdated.
     */
    private var requestedSku = ""

    private val settings by lazy { SettingsController.with(context) }

    // endregion

    fun ready() = billingClient.isReady

    /**
     * When ready, purchases are re-read before the callback runs, but product details arrive
     * asynchronously and may still be stale; otherwise the callback is queued and update starts
     * the connection.
     */
    fun onBillingReady(callback: () -> Unit) {
        if (ready()) {
            update()
            callback()
        } else {
            readyCallbacks.add(callback)
            update()
        }
    }

    /**
     * With billing disabled, queued callbacks run immediately because no setup callback will ever
     * arrive to run them.
     */
    fun init() {
        if (billingEnabled) {
            billingClient.startConnection(this)
        } else {
            readyCallbacks.forEach { it() }
            readyCallbacks.clear()
        }
    }

    fun update() {
        if (billingClient.isReady) updatePurchasesAndSku()
        else init()
    }

    /**
     * Queued callbacks run whatever response code billingResult carries.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        updatePurchasesAndSku()
        readyCallbacks.forEach { it() }
        readyCallbacks.clear()
    }

    override fun onBillingServiceDisconnected() {
    }

    /**
     * Purchases are read synchronously and replaced outright; product details arrive in two
     * asynchronous callbacks that replace a list only on an OK result with a non-null list, so a
     * failed query keeps the previous details.
     */
    private fun updatePurchasesAndSku() {
        if (!billingEnabled) return
        purchasesInApp = queryPurchases(BillingClient.SkuType.INAPP)
        purchasesSubs = queryPurchases(BillingClient.SkuType.SUBS)
        fetchSku(
            listOf(SALE_PACKAGE_ID, FEATURE_PACK1_ID, UNLOCK_PRODUCT_ID),
            BillingClient.SkuType.INAPP
        ) { billingResult, list ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                list?.let { skuDetailsInApp = it }
            }
        }

        fetchSku(
            listOf(SUBSCRIPTION_01_ID, SUBSCRIPTION_02_ID, SUB_V1),
            BillingClient.SkuType.SUBS
        ) { billingResult, list ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                list?.let {
                    skuDetailsSubs = it
                }
            }
        }
    }

    /**
     * Every unacknowledged purchase it returns is passed to acknowledge; a result without a list
     * yields an empty list.
     */
    private fun queryPurchases(skuType: String): List<Purchase> {
        val result = billingClient.queryPurchases(skuType)
        return result.purchasesList?.also { list ->
            list.forEach {
                if (!it.isAcknowledged) acknowledge(it)
            }
        }
            ?: emptyList()
    }

    private fun fetchSku(
        skyList: List<String>,
        type: String,
        success: (BillingResult, List<SkuDetails>?) -> Unit
    ) {
        val skuDetailsParams = SkuDetailsParams.newBuilder()
        skuDetailsParams.setSkusList(skyList).setType(type)
        billingClient.querySkuDetailsAsync(skuDetailsParams.build()) { billingResult, skuDetailsList ->
            success(billingResult, skuDetailsList)
        }
    }

    private fun skuDetails(sku: String): SkuDetails? {
        return skuDetailsInApp.find { it.sku == sku }
    }

    private fun skuDetailsSubscription(sku: String): SkuDetails? {
        return skuDetailsSubs.find { it.sku == sku }
    }

    /**
     * update runs first so cached purchases are re-read; with a ready client,
     * updatePurchasesAndSku then runs a second time at the end.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {

        update()
        if (purchases == null || billingResult.responseCode != BillingResponseCode.OK) {
            purchaseError()
        } else {
            // Only the purchase containing requestedSku counts, so an update about any other
            // product reports failure to the waiting listener.
            val purchase = purchases.firstOrNull { requestedSku in it.skus }
            if (purchase == null) {
                purchaseError()
            } else {
                when (purchase.purchaseState) {
                    Purchase.PurchaseState.PURCHASED -> {
                        listener?.invoke(true)
                        listener = null
                        if (!purchase.isAcknowledged) acknowledge(purchase)
                        settings.writeWasBought()
                    }

                    // A pending payment is reported as success, but writeWasBought is not recorded
                    // here and acknowledgement waits for a later queryPurchases pass.
                    Purchase.PurchaseState.PENDING -> {
                        listener?.invoke(true)
                        listener = null
                    }

                    else -> {
                        purchaseError()
                    }
                }
            }
        }
        updatePurchasesAndSku()
    }

    private fun purchaseError() {
        listener?.invoke(false)
        listener = null
    }

    /**
     * The result callback is empty, so a failed acknowledgement is retried only when
     * queryPurchases or onPurchasesUpdated next sees the purchase unacknowledged.
     */
    private fun acknowledge(purchase: Purchase) {
        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        billingClient.acknowledgePurchase(acknowledgePurchaseParams) {}
    }

    fun featurePack1ProductId() = FEATURE_PACK1_ID

    fun unlockProductId() = UNLOCK_PRODUCT_ID

    fun saleProductId() = SALE_PACKAGE_ID

    fun subscriptionProductId() = CURRENT_SUBSCRIPTION

    fun featurePack1IsPurchased(): Boolean {
        return purchased(FEATURE_PACK1_ID)
    }

    fun salePurchased(): Boolean {
        return purchased(SALE_PACKAGE_ID)
    }

    fun unlockPurchased(): Boolean {
        return purchased(UNLOCK_PRODUCT_ID)
    }

    fun currentSubscriptionSubscribed(): Boolean {
        return subscribed(CURRENT_SUBSCRIPTION)
    }

    fun currentSubscriptionActive(): Boolean {
        return subscriptionActive(CURRENT_SUBSCRIPTION)
    }

    fun currentSubscriptionSubscribedAndActive(): Boolean {
        return currentSubscriptionSubscribed() && currentSubscriptionActive()
    }

    private fun purchased(sku: String): Boolean {
        return hasProduct(sku, purchasesInApp) != null
    }

    private fun subscribed(sku: String): Boolean {
        return hasProduct(sku, purchasesSubs) != null
    }

    /**
     * Active means the matching purchase reports auto-renewal; subscribed only needs the purchase
     * to be present.
     */
    private fun subscriptionActive(sku: String): Boolean {
        return hasProduct(sku, purchasesSubs)?.isAutoRenewing ?: false
    }

    /**
     * Returns null when billing is disabled. Only the first purchase listing sku is checked, and
     * it counts when PURCHASED or PENDING, so a pending purchase already unlocks the product.
     */
    private fun hasProduct(sku: String, purchasesList: List<Purchase>): Purchase? {
        if (!billingEnabled) return null
        purchasesList.find { sku in it.skus }?.let {
            when (it.purchaseState) {
                Purchase.PurchaseState.PURCHASED,
                Purchase.PurchaseState.PENDING -> {
                    return it
                }
            }
        }
        return null
    }

    fun featurePack1Price(): String {
        return price(FEATURE_PACK1_ID)
    }

    fun currentSubscriptionPrice(): String {
        return subscriptionPrice(CURRENT_SUBSCRIPTION)
    }


    /**
     * Empty string until the in-app details have been fetched, or when sku is unknown.
     */
    private fun price(sku: String): String {
        return skuDetails(sku)?.price ?: ""
    }

    fun currentSubscriptionTrialDays(): Int {
        return trialDays(SUB_V1)
    }

    /**
     * Parses the ISO-8601 free-trial period: P7D gives 7, and P1W also gives 7 because weeks parse
     * into days; an empty period or missing details give 0.
     */
    private fun trialDays(sku: String): Int {
        val skuDetails = skuDetailsSubscription(sku) ?: return 0
        return if (skuDetails.freeTrialPeriod.isNotEmpty())
        {
            Period.parse(skuDetails.freeTrialPeriod).days
        } else {
            0
        }
    }

    private fun subscriptionPrice(sku: String): String {
        return skuDetailsSubscription(sku)?.price ?: ""
    }

    fun featurePack1Purchase(activity: Activity, listener: (Boolean) -> Unit) {
        skuPurchase(FEATURE_PACK1_ID, activity, listener)
    }

    fun salePurchase(activity: Activity, listener: (Boolean) -> Unit) {
        skuPurchase(SALE_PACKAGE_ID, activity, listener)
    }

    fun unlockPurchase(activity: Activity, listener: (Boolean) -> Unit) {
        skuPurchase(UNLOCK_PRODUCT_ID, activity, listener)
    }

    /**
     * A second request while one is in flight gets false at once and leaves the first listener in
     * place. Missing details or a launch failure report false through purchaseError; success is
     * reported later by onPurchasesUpdated.
     */
    private fun skuPurchase(sku: String, activity: Activity, callback: (Boolean) -> Unit) {
        if (listener != null) {
            callback(false)
            return
        }
        listener = callback
        requestedSku = sku
        skuDetails(sku)?.let { skuDetails ->
            val purchaseParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build()
            val startResult = billingClient.launchBillingFlow(activity, purchaseParams)
            if (startResult.responseCode != BillingResponseCode.OK) {
                purchaseError()
            }
        } ?: purchaseError()
        // Refreshes the lists after launching, so details missing on this attempt may be present
        // on the next.
        update()
    }

    fun subscribeForCurrentSubscription(activity: Activity, listener: (Boolean) -> Unit) {
        subscribeForSubscription(CURRENT_SUBSCRIPTION, activity, listener)
    }

    fun currentSubscriptionUri(context: Context) = subscriptionManagementUri(context, SUB_V1)

    /**
     * Builds the store's subscription-management page URL for this product and the app's package
     * name.
     */
    private fun subscriptionManagementUri(context: Context, subscription: String): Uri {
        return Uri.parse(
            "https://play.google.com/store/account/subscriptions?sku=$subscription&package=${context.packageName}"
        )
    }

    /**
     * Follows the same single-flight rules as skuPurchase, but looks the product up in the
     * subscription details.
     */
    private fun subscribeForSubscription(
        subscription: String,
        activity: Activity,
        callback: (Boolean) -> Unit
    ) {
        if (listener != null) {
            callback(false)
            return
        }
        listener = callback
        requestedSku = subscription
        skuDetailsSubscription(subscription)?.let { skuDetails ->
            val purchaseParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build()
            val startResult = billingClient.launchBillingFlow(activity, purchaseParams)
            if (startResult.responseCode != BillingResponseCode.OK) {
                purchaseError()
            }
        } ?: purchaseError()

        update()
    }
}
