/*
 * Callbacks a host implements to learn whether the user claimed or dismissed an offer.
 */
package app.offers

interface OfferListener {
    fun onClaim()
    fun cancel()
}
