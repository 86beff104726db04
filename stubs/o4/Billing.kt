// Stand-in for Google Play Billing's product query result and pricing phase list (not served).
package o4

import r1.PricingPhase
import r1.ProductDetails
import r1.UnfetchedProduct

class QueryResult(@JvmField val productDetailsList: List<ProductDetails>?, @JvmField val unfetchedProductList: List<UnfetchedProduct>?)

class PricingPhases(@JvmField val pricingPhaseList: ArrayList<PricingPhase>)
