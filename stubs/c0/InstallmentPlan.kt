// Stand-in for Play Billing's InstallmentPlanDetails (billing 8.0.0 has getters only; the code reads fields).
package c0

class InstallmentPlan(@JvmField val commitmentPaymentsCount: Int, @JvmField val subsequentCommitmentPaymentsCount: Int)
