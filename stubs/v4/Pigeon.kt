// Stand-in for the in-app purchase Flutter plugin's Pigeon platform types and glue (not served): the values
// sent to Dart, the product cache of its billing manager, and the result sender.
package v4

import r1.ProductDetails

/**
 * Unlike a Pigeon-generated enum, this one has no raw integer value and no ofRaw lookup.
 */
enum class PlatformProductType { INAPP, SUBS }

enum class PlatformRecurrenceMode { FINITE_RECURRING, INFINITE_RECURRING, NON_RECURRING }

/**
 * Unlike Pigeon-generated data classes, these have no toList or fromList to turn them into channel
 * lists.
 */
data class PlatformBillingResult(val responseCode: Long, val debugMessage: String)

data class PlatformOneTimeOffer(val priceAmountMicros: Long, val formattedPrice: String, val priceCurrencyCode: String)

data class PlatformPricingPhase(
    val billingCycleCount: Long,
    val recurrenceMode: PlatformRecurrenceMode,
    val priceAmountMicros: Long,
    val billingPeriod: String,
    val formattedPrice: String,
    val priceCurrencyCode: String,
)

data class PlatformInstallmentPlan(val commitmentPaymentsCount: Long, val subsequentCommitmentPaymentsCount: Long)

data class PlatformSubscriptionOffer(
    val basePlanId: String,
    val offerId: String?,
    val offerToken: String,
    val offerTags: List<String>,
    val pricingPhases: List<PlatformPricingPhase>,
    val installmentPlanDetails: PlatformInstallmentPlan?,
)

data class PlatformProductDetails(
    val description: String,
    val name: String,
    val productId: String,
    val productType: PlatformProductType,
    val title: String,
    val oneTimePurchaseOfferDetails: PlatformOneTimeOffer?,
    val oneTimePurchaseOfferDetailsList: List<PlatformOneTimeOffer>?,
    val subscriptionOfferDetails: List<PlatformSubscriptionOffer>?,
)

data class PlatformUnfetchedProduct(val productId: String)

data class PlatformProductDetailsResult(
    val billingResult: PlatformBillingResult,
    val productDetails: List<PlatformProductDetails>,
    val unfetchedProductList: List<PlatformUnfetchedProduct>,
)

class BillingManager {
    @JvmField val productDetailsCache = HashMap<String, ProductDetails>()
}

fun interface ResultCallback {
    fun onResult(result: Any?)
}

object ResultSender {
    @JvmStatic
    fun send(result: Any?, callback: ResultCallback) = callback.onResult(result)
}
