// The API stand-in's areas (see StubServer.kt): each area file registers its paths here, and the core
// asks the areas what it cannot know itself.
package online.selvira.stub

object Areas {
    fun register(s: StubServer) {
        StubBookings.register(s)
        StubOwner.register(s)
        StubAccount.register(s)
        StubCreate.register(s)
        StubChats.register(s)
        StubBrowse.register(s)
    }

    /** Whether [viewer] may see the owner's phone of a listing (an accepted booking unlocks it). */
    fun contactUnlocked(s: StubServer, listingId: String, viewer: String?): Boolean = s.bookings.values.any {
        it.optString("listingId") == listingId && it.optString("clientId") == viewer && it.optString("status") in setOf("accepted", "completed")
    }

    /** The id of [viewer]'s open booking of a listing, or "". */
    fun activeBookingId(s: StubServer, listingId: String, viewer: String?): String = s.bookings.values.firstOrNull {
        it.optString("listingId") == listingId && it.optString("clientId") == viewer && it.optString("status") in setOf("requested", "accepted")
    }?.optString("id").orEmpty()

    /** A code was sent to [phone]. */
    fun onCodeRequested(s: StubServer, phone: String) {
        StubAccount.onCodeRequested(s, phone)
    }
}
