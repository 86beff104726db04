// Stand-in for Google Play Billing's installment plan details (not served).
package c0

class InstallmentPlan(@JvmField val commitmentPaymentsCount: Int, @JvmField val subsequentCommitmentPaymentsCount: Int)
