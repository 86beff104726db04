// Stand-in for Play Billing's query result and pricing phases (billing 8.0.0 has getters; the code reads fields):
// QueryProductDetailsResult and ProductDetails.PricingPhases there.
package o4

import r1.PricingPhase
import r1.ProductDetails
import r1.UnfetchedProduct

class QueryResult(@JvmField val productDetailsList: List<ProductDetails>?, @JvmField val unfetchedProductList: List<UnfetchedProduct>?)

class PricingPhases(@JvmField val pricingPhaseList: ArrayList<PricingPhase>)
