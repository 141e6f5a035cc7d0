/*
 * Holds mutable billing product ids, replaced in place by setVariant according to a variant
 * string. The SKU getters read the fields on every call, so they follow the latest variant.
 */
package app.promo

object ProductConfig {

    @JvmField
    var mainProduct = "fp_monthly_3dt"
    @JvmField
    var secondaryProduct = "fp_annual"

    @JvmField
    var monthlyProduct = "fp_monthly_p2"
    @JvmField
    var promoProduct = "fp_promo_1m"
    @JvmField
    var promo2Product = "fp_promo2_1m_t"
    @JvmField
    var promo4Product = "fp_promo4_1m"

    // Price pairs of the discount card: the regular product and the one it is discounted to, as
    // the paywall's LTO offer (monthly -> promo) and the core users' promo (monthly -> promo2) use.
    val REGULAR_SKU: String get() = monthlyProduct
    /**
     * Both pairs are read at call time, so a setVariant call made later still changes what they
     * return.
     */
    val DISCOUNT_SKU: String get() = promoProduct

    /**
     * Regular and discounted ids for the core users' promo.
     */
    fun promoRegularSku() = monthlyProduct

    fun promoDiscountSku() = promo2Product



    @JvmStatic
    fun setVariant(variant: String) {
        // Only the listed fields change. The else branch restores mainProduct and secondaryProduct
        // but not the monthly or promo ids, so after "4" and then any other value the weekly promo
        // ids remain.
        when (variant) {
            "1" -> {
                mainProduct = "fp_annual"
                secondaryProduct = "fp_monthly_b"
            }
            "2" -> {
                mainProduct = "fp_monthly_p1"
            }
            "3" -> {
                mainProduct = "fp_monthly_p2"
            }
            "4" -> {
                mainProduct = "fp_weekly_t"
                monthlyProduct = "fp_weekly_t"
                promoProduct = "fp_promo_1w_t"
                promo2Product = "fp_promo2_1w_t"



            }
            "5" -> {
                mainProduct = "fp_monthly_p4"
                monthlyProduct = "fp_monthly_p4"
                // Copies promo4Product's current value, so DISCOUNT_SKU becomes "fp_promo4_1m"
                // while REGULAR_SKU becomes "fp_monthly_p4".
                promoProduct = promo4Product
            }
            "6" -> {
                mainProduct = "fp_monthly_p6"
            }
            "7" -> {
                mainProduct = "fp_monthly_p7"
            }
            else -> {
                mainProduct = "fp_monthly_3dt"
                secondaryProduct = "fp_annual"
            }
        }
    }

}
