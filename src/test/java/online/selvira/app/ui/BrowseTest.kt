/*
 * UI tests of the explore, listing detail, business and history screens, signed in as the seeded
 * client against the stub server. Each test composes one screen with the shared repository and a
 * LocationIqClient aimed at the stub, acts through text input and clicks, and waits for text in
 * the semantics tree. Some tests change state through the repository or the stub while a screen is
 * shown, then check that the UI follows. ExploreMemory is reset in init so each test starts from
 * an empty query, no type, no place, no nearby point and saved-only off.
 */
package online.selvira.app.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.URI
import kotlinx.coroutines.runBlocking
import online.selvira.app.Env
import online.selvira.app.data.LocationIqClient
import online.selvira.app.model.ListingKind
import online.selvira.app.ui.screens.BusinessScreen
import online.selvira.app.ui.screens.ExploreMemory
import online.selvira.app.ui.screens.ExploreScreen
import online.selvira.app.ui.screens.HistoryScreen
import online.selvira.app.ui.screens.ListingDetailScreen
import online.selvira.stub.Seed
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A tall screen, so that every row of a list is composed.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class BrowseTest {
    @get:Rule val rule = createComposeRule()
    /**
     * Sign-in runs during construction, before init and before any test composes a screen.
     */
    private val env = Env().apply { signInAs(Seed.CLIENT) }
    init {
        // Explore's filters outlive a screen on purpose; each test starts a new session.
        ExploreMemory.apply { query = ""; selectedType = null; selectedPlace = null; near = null; savedOnly = false }
    }
    private val repo = env.repo
    /**
     * Place suggestions come from the stub, which is why typing "Patan" yields a Lalitpur
     * suggestion below.
     */
    private val places = LocationIqClient("key", env.stub.baseUrl)

    private fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun shows(text: String) = rule.waitUntil(20_000) { has(text) }
    // A loaded list with one listing and without another.
    private fun lists(shown: String, hidden: String) = rule.waitUntil(20_000) { has(shown) && !has(hidden) }
    private fun explore() = rule.setContent { ExploreScreen(repo, places) {} }
    private fun detail(id: String) = rule.setContent { ListingDetailScreen(id, repo, places, {}, {}, {}) }
    /**
     * The search box is the only node with a set-text action; onNode throws if more than one
     * matches.
     */
    private fun search(text: String) = rule.onNode(hasSetTextAction()).performTextInput(text)

    @Test
    fun exploreListsRentThenBuy() {
        explore()
        shows("Sunny room in Thamel")
        // The browse mode is switched through the repository while the screen is shown; the list
        // has to reload on its own.
        repo.setBrowseMode(ListingKind.Sale)
        lists("Family house for sale", "Sunny room in Thamel")
    }

    @Test
    fun searchTextAndCategoryNarrowTheList() {
        explore()
        shows("Two bedroom flat")
        search("Baneshwor")
        // The text search keeps the Baneshwor office and drops Thamel; the Flat chip then narrows
        // the list to the flat.
        lists("Office floor in Baneshwor", "Sunny room in Thamel")
        rule.onNodeWithText("Flat").performClick()
        lists("Two bedroom flat", "Office floor in Baneshwor")
    }

    @Test
    fun placeSuggestionSearchesNearIt() {
        explore()
        search("Patan")
        // The suggestion's region line shows that suggestions have loaded before one is clicked.
        shows("Lalitpur, Bagmati, Nepal")
        rule.onNodeWithText("Patan Durbar Square").performClick()
        // The text search is dropped: Kathmandu valley listings return, Pokhara's stay out.
        lists("Sunny room in Thamel", "Lakeside apartment")
    }

    @Test
    fun stoppedServerShowsRetryAndEmptyResultTheEmptyState() {
        // The port is kept so the restarted stub answers at the base URL the repository and place
        // client already use.
        val port = URI(env.stub.baseUrl).port
        env.stub.stop()
        explore()
        shows("Could not load listings")
        env.stub.start(port)
        rule.onNodeWithText("Retry").performClick()
        shows("Sunny room in Thamel")
        search("nowhere at all")
        // A query with no match shows the rentals empty state rather than the load error.
        shows("No rentals found")
    }

    @Test
    fun savedShowsOnlyHeartedListings() {
        // Favourites are toggled through the repository; the second toggle happens while the saved
        // view is shown, which must then turn empty.
        repo.toggleFavorite("l-patan-shop")
        explore()
        shows("Sunny room in Thamel")
        rule.onNodeWithText("Saved").performClick()
        lists("Shop near Patan Durbar Square", "Sunny room in Thamel")
        repo.toggleFavorite("l-patan-shop")
        shows("Nothing saved yet")
    }

    @Test
    fun listingPageShowsFactsReviewsAndBusiness() {
        // The review is added straight into the stub's list, so the detail page can only show it
        // by loading reviews for this listing.
        env.stub.reviews += JSONObject().put("listingId", "l-boudha-stay").put("bookingId", "b").put("rating", 5)
            .put("comment", "Quiet and clean").put("reviewerName", "Sita").put("createdAtMillis", System.currentTimeMillis())
        detail("l-boudha-stay")
        shows("Quiet and clean")
        // Each text is waited for in turn: the formatted daily price, type, furnishing, the
        // verified business line and the date picker prompt.
        listOf("रू 2,500 /day", "Guest house", "Furnished", "Himal Homes · Verified business", "Select dates").forEach(::shows)
    }

    @Test
    fun bookingRequestGoesThroughTheConfirmDialog() {
        detail("l-thamel-room")
        shows("Request booking")
        rule.onNodeWithText("Request booking").performClick()
        // The confirm dialog states the daily limit before anything is sent.
        shows("You can request up to 3 rental bookings per day.")
        rule.onNodeWithText("Yes, request").performClick()
        shows("Booking requested")
        // Exactly one booking exists, for this listing.
        assertEquals(listOf("l-thamel-room"), env.stub.bookings.values.map { it.getString("listingId") })
    }

    @Test
    fun secondRequestInsideTheCooldownShowsTheRefusal() {
        // A booking made just before starts the 60-minute cooldown, so the screen's request is
        // refused and the stub still holds one booking.
        runBlocking { repo.requestBooking("l-baneshwor-flat") }
        detail("l-thamel-room")
        shows("Request booking")
        rule.onNodeWithText("Request booking").performClick()
        shows("Yes, request")
        rule.onNodeWithText("Yes, request").performClick()
        shows("Please wait 60 minutes before your next booking request.")
        assertEquals(1, env.stub.bookings.size)
    }

    @Test
    fun reportIsRecordedWithItsReason() {
        detail("l-thamel-room")
        shows("Report this listing")
        rule.onNodeWithText("Report this listing").performClick()
        rule.onNodeWithText("Scam or fraud").performClick()
        rule.onNodeWithText("Submit report").performClick()
        shows("Done — report sent to our team.")
        val report = env.stub.reports.single()
        // The stub stores the report with the listing as target and the chosen reason.
        assertEquals("l-thamel-room Scam or fraud", report.getString("targetId") + " " + report.getString("reason"))
    }

    @Test
    fun businessPageListsItsListings() {
        // The seeded business's page shows its listing count, verified badge and listings of both
        // kinds.
        rule.setContent { BusinessScreen(Seed.BUSINESS, repo, {}) {} }
        listOf("3 listings", "Verified business", "Boudha guest house room", "Family house for sale").forEach(::shows)
    }

    @Test
    fun historyShowsTheListingJustViewed() {
        // history is Compose state, so flipping it swaps the detail page for the history screen
        // within the same composition.
        var history by mutableStateOf(false)
        rule.setContent { if (history) HistoryScreen(repo, {}) {} else ListingDetailScreen("l-lakeside-apartment", repo, places, {}, {}, {}) }
        // Waiting for the detail page to load makes sure the view has been recorded before history
        // is opened.
        shows("Report this listing")
        history = true
        shows("Recently viewed")
        shows("Lakeside apartment")
    }
}
