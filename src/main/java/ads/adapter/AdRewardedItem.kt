package ads.adapter

/** Simple reward model using reward name and amount. */
data class AdRewardedItem(
    private val name: String,
    private val amount: Int
) {
    /**
     * Only the amount can be read, since the name has no getter.
     */
    fun getAmount(): Int = amount
}
