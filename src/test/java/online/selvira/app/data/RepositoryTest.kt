/*
 * Exercises ApiMarketplaceRepository against a fresh stub server for each test instance. It covers
 * SMS sign-in and how the session outlives a repository, how listing filters reach the server,
 * draft checks made before any request, how HTTP and network failures turn into user-facing
 * messages, and local storage of drafts and recently viewed listings. Each test acts through the
 * repository, then checks returned values, thrown messages or the stub's own records.
 */
package online.selvira.app.data

import kotlinx.coroutines.runBlocking
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import online.selvira.app.Env
import online.selvira.app.model.GeoPointLite
import online.selvira.app.model.ListingDraft
import online.selvira.app.model.ListingKind
import online.selvira.app.model.PropertyType
import online.selvira.stub.Seed
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    private val env = Env()
    private val repo = env.repo

    /**
     * Runs a suspending call and returns the message of the exception it throws. If the block
     * succeeds, the !! on exceptionOrNull throws instead, so a missing failure still fails the
     * test.
     */
    private fun failure(block: suspend () -> Unit): String =
        runCatching { runBlocking { block() } }.exceptionOrNull()!!.message!!

    @Test
    fun signInWithTheSmsCodeIsKeptForTheNextStart() {
        val session = env.signIn("+9779811111111")
        assertTrue(session.isSignedIn)
        // A second repository on the same application context has to read the stored session, as
        // it would on the next app start.
        val again = env.newRepository().session.value
        assertEquals(session.token, again.token)
        assertEquals("+9779811111111", again.user.phone)
        // "000000" is not the code the stub issued, so verification is refused with the friendly
        // text.
        assertEquals("Invalid or expired code.", failure { repo.verifyPhoneOtp("+9779811111111", "000000") })
    }

    @Test
    fun listingsSendEveryFilter() = runBlocking {
        env.signInAs(Seed.CLIENT)
        // Only the kind and the final business flag differ between this call and the business-only
        // call below; every other filter is empty or null.
        val rent = repo.listings("", null, null, null, null, ListingKind.Rent, null, null, "", false)
        assertTrue(rent.isNotEmpty() && rent.all { it.kind == ListingKind.Rent })
        // The query, property type, a 10,000 to 50,000 price band, rent kind and "price_asc" sort
        // together leave exactly one seeded listing.
        val flats = repo.listings("baneshwor", PropertyType.Flat, null, 10_000, 50_000, ListingKind.Rent, null, null, "price_asc", false)
        assertEquals(listOf("l-baneshwor-flat"), flats.map { it.id })
        // Only a point near Pokhara is given, so just the two Pokhara listings return, the dearer
        // first under "price_desc".
        val pokhara = repo.listings("", null, GeoPointLite(28.21, 83.96), null, null, null, null, null, "price_desc", false)
        assertEquals(listOf("l-pokhara-house", "l-lakeside-apartment"), pokhara.map { it.id })
        val business = repo.listings("", null, null, null, null, ListingKind.Rent, null, null, "", true)
        assertTrue(business.isNotEmpty() && business.all { it.businessVerified })
    }

    @Test
    fun submitListingChecksTheDraftBeforeAnyRequest() {
        // Nothing in the test serves this address, so the expected messages can only come from
        // checks made before any network call.
        val offline = ApiMarketplaceRepository(androidx.test.core.app.ApplicationProvider.getApplicationContext(), "http://127.0.0.1:9")
        val live = GeoPointLite(27.7, 85.3)
        // 151 m north of the live fix
        val far = ListingDraft(liveGps = live, confirmedPin = GeoPointLite(27.7 + 151.0 / 111_195, 85.3))
        assertEquals("Confirmed pin must be within 150 meters of live GPS.", failure { offline.submitListing(far) })
        val noPhotos = ListingDraft(title = "Room", price = "5000", area = "Thamel", liveGps = live, confirmedPin = live, liveVideoUrl = "v")
        // Every other required field is filled, so photos are the only item reported missing.
        assertEquals("Missing: 3 photos", failure { offline.submitListing(noPhotos) })
    }

    @Test
    fun errorsAreShownInTheirFriendlyForm() {
        env.signInAs(Seed.CLIENT)
        // Emptying the stub's token table makes the signed-in token unknown to the server, so the
        // next authenticated call is rejected.
        env.stub.tokens.clear()
        assertEquals("Your session expired. Please sign in again.", failure { repo.refreshMe() })
        // Builds an OkHttp Response by hand so toJsonOrThrow can be tested without a server; the
        // URL is never contacted.
        fun response(code: Int, body: String) = Response.Builder().request(Request.Builder().url("http://x/").build())
            .protocol(Protocol.HTTP_1_1).code(code).message("").body(body.toResponseBody()).build()
        fun mapped(code: Int, body: String) = runCatching { response(code, body).toJsonOrThrow() }.exceptionOrNull()!!.message
        assertEquals("Not found.", mapped(404, ""))
        // A 429 with a JSON "error" field shows that server text, while a non-JSON body falls back
        // to the generic wait message.
        assertEquals("Slow down", mapped(429, """{"error":"Slow down"}"""))
        assertEquals("Too many requests. Please wait a moment.", mapped(429, "oops"))
        // For a 503 the server's own error text is not shown; the generic server message replaces
        // it.
        assertEquals("Something went wrong on our side. Please try again shortly.", mapped(503, """{"error":"db down"}"""))
        // With the stub stopped, the call fails to connect and maps to the offline message.
        env.stub.stop()
        assertEquals("No internet connection. Check your network and try again.", failure { repo.refreshMe() })
    }

    @Test
    fun draftAndRecentlyViewedArePersisted() = runBlocking {
        val draft = ListingDraft(title = "Flat", price = "25000", liveGps = GeoPointLite(27.1, 85.2), photoUrls = listOf("a", "b"), features = listOf("Floor: 2"))
        // Draft and step are stored locally, before any sign-in.
        repo.saveDraft(draft); repo.saveDraftStep(3)
        assertEquals(draft, repo.loadDraft())
        assertEquals(3, repo.loadDraftStep())

        env.signInAs(Seed.CLIENT)
        val template = env.stub.listings["l-thamel-room"]!!
        (1..22).forEach { env.stub.listings["extra-$it"] = JSONObject(template.toString()).put("id", "extra-$it") }
        (1..22).forEach { repo.listing("extra-$it") }
        // Viewing 1 to 22 keeps the newest 20 (22 down to 3); viewing extra-5 again moves it to
        // the front instead of adding a duplicate, giving 5, 22, 21 and still 20 entries.
        repo.listing("extra-5")
        val recent = repo.recentlyViewed().map { it.id }
        assertEquals(20, recent.size)
        assertEquals(listOf("extra-5", "extra-22", "extra-21"), recent.take(3))
        assertEquals(recent.distinct(), recent)
    }
}
