// Stand-in for Play Billing's result and product detail types (billing 8.0.0 has getters; the code reads fields):
// plain values as the billing client hands them over, made by constructors the served classes don't offer.
// Nothing here buys anything; purchases stay unpaid.
package r1

import c0.InstallmentPlan
import o4.PricingPhases

class BillingResult(@JvmField val responseCode: Int, @JvmField val debugMessage: String)

class OneTimeOffer(@JvmField val priceMicros: Long, @JvmField val formattedPrice: String, @JvmField val currencyCode: String)

class PricingPhase(
    @JvmField val billingCycleCount: Int,
    @JvmField val recurrenceMode: Int,
    @JvmField val priceMicros: Long,
    @JvmField val billingPeriod: String,
    @JvmField val formattedPrice: String,
    @JvmField val currencyCode: String,
)

class SubscriptionOffer(
    @JvmField val basePlanId: String,
    @JvmField val offerId: String?,
    @JvmField val offerToken: String,
    @JvmField val offerTags: ArrayList<String>,
    @JvmField val pricingPhases: PricingPhases,
    @JvmField val installmentPlan: InstallmentPlan?,
)

class UnfetchedProduct(@JvmField val productId: String)

class ProductDetails(
    @JvmField val productId: String,
    @JvmField val productType: String,
    @JvmField val title: String,
    @JvmField val name: String,
    @JvmField val description: String,
    @JvmField val oneTimeOffers: ArrayList<OneTimeOffer?>?,
    @JvmField val subscriptionOfferDetails: List<SubscriptionOffer>?,
) {
    /** The first one-time purchase offer, or null when there is none. */
    fun getOneTimeOffer(): OneTimeOffer? = oneTimeOffers?.firstOrNull()
}
