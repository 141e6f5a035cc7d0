/*
 * Worker that asks the application's billing client for subscription purchases. If the first
 * purchase returned is acknowledged, it logs a "free_trial" analytics event.
 */
package com.caltefen.lovecollage.util

import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import com.caltefen.lovecollage.PhotoApp
import com.google.firebase.analytics.FirebaseAnalytics

class SendLogWorker(
    context: Context,
    workParams: WorkerParameters)
    : Worker(context, workParams) {

    override fun doWork(): Result {
        try {
            // Throws if the application context is not a PhotoApp; the catch below turns that into
            // a failure.
            val application = applicationContext as PhotoApp
            val lifeCycler = application.billingClientLifecycle
            val billingClient = lifeCycler.billingClient
            val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
            // The query is asynchronous, so success is returned before the callback runs; only
            // exceptions thrown while the query is set up lead to failure.
            billingClient.queryPurchasesAsync(params) {
                    billingResult: BillingResult,
                    list: MutableList<Purchase>
                ->
                onPurchasesUpdated(this, billingResult, list)
            }
        } catch (e: Exception) {
            return Result.failure()
        }
        return Result.success()
    }

    private fun onPurchasesUpdated(worker: SendLogWorker, billingResult: BillingResult, list: MutableList<Purchase>) {
        // Nothing is logged for an empty list, and only the first purchase is examined.
        if (list.size > 0) {
            val purchase = list.firstOrNull()
            if (purchase != null && purchase.isAcknowledged) {
                val analytics = FirebaseAnalytics.getInstance(worker.applicationContext)
                analytics.logEvent("free_trial", null)
            }
        }
    }
}
