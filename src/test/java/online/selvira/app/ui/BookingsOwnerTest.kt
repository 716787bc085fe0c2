/*
 * UI tests of BookingsScreen and OwnerDashboardScreen, run under Robolectric with the Compose test
 * rule against the stub server. Bookings are made through the repository, then the stub's stored
 * JSON is edited directly to set age, status or chat channel before the screen is composed.
 * Screens load asynchronously, so every step waits on text in the semantics tree or on a stub
 * record before asserting, and results are checked both on screen and in the stub.
 */
package online.selvira.app.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import online.selvira.app.Env
import online.selvira.app.ui.screens.BookingsScreen
import online.selvira.app.ui.screens.OwnerDashboardScreen
import online.selvira.stub.Seed
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// Tall enough that every row of the lists is composed.
@Config(qualifiers = "w1000dp-h3000dp")
class BookingsOwnerTest {
    @get:Rule val rule = createComposeRule()
    private val env = Env()

    /**
     * True when any node shows exactly this text.
     */
    private fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls for up to 20 seconds; waitUntil throws on timeout, which fails the test.
     */
    private fun waitFor(text: String) = rule.waitUntil(20_000) { has(text) }
    /**
     * Reads the status straight from the stub's record, not from the UI.
     */
    private fun status(id: String) = env.stub.bookings[id]!!.getString("status")

    /** A booking request by the signed-in client, made [ageMinutes] ago (older ones first, for the cooldown). */
    private fun book(listingId: String, ageMinutes: Long = 0): JSONObject {
        // The request goes through the repository so the stub applies its own booking rules.
        // JSONObject.put returns the same stored object, so callers' later put calls change the
        // stub's record in place.
        val id = runBlocking { env.repo.requestBooking(listingId) }.id
        return env.stub.bookings[id]!!.put("createdAtMillis", env.stub.now() - ageMinutes * 60_000)
    }

    @Test
    fun clientSeesRequestsWithTheCountdownAndCancelsAnUnansweredOne() {
        env.signInAs(Seed.CLIENT)
        // Made 61 minutes ago, so this request is over an hour unanswered and outside the cooldown
        // that the second, fresh request starts.
        val old = book("l-thamel-room", 61)
        book("l-lakeside-apartment")
        rule.setContent { BookingsScreen(env.repo) }
        waitFor("Lakeside apartment")
        // The newest request is seconds old, so 59 minutes and some seconds of the 60-minute
        // cooldown remain; the substring match ignores the seconds.
        rule.onNodeWithText("Next booking available in 59:", substring = true).assertExists()
        assertEquals(2, rule.onAllNodesWithText("Requested").fetchSemanticsNodes().size)
        // Only the request left unanswered for an hour offers cancel.
        rule.onNodeWithText("Cancel request").performClick()
        // Waiting on the stub's record proves the cancel reached the server, not just the screen.
        rule.waitUntil(20_000) { status(old.getString("id")) == "cancelled" }
        waitFor("Cancelled")
        // Cancelling sends the listing owner a booking_cancelled notification.
        assertTrue(env.stub.notifications.any { it.getString("type") == "booking_cancelled" && it.getString("userId") == Seed.OWNER })
    }

    @Test
    fun clientOpensTheBookingChatAndReviewsACompletedBookingOnce() {
        env.signInAs(Seed.CLIENT)
        // Backdated 120 minutes and marked completed, which makes it reviewable.
        val done = book("l-thamel-room", 120).put("status", "completed")
        // A booking chat channel is opened in the stub and attached to the accepted booking, so
        // "Open chat" has a channel id to hand to onOpenChat.
        val channel = env.stub.openChat("booking", listOf(Seed.CLIENT, Seed.OWNER), "Lakeside apartment").getString("channelId")
        book("l-lakeside-apartment").put("status", "accepted").put("chatChannelId", channel)
        var opened = ""
        rule.setContent { BookingsScreen(env.repo, onOpenChat = { opened = it }) }
        waitFor("Open chat")
        rule.onNodeWithText("Open chat").performClick()
        assertEquals(channel, opened)
        rule.onNodeWithText("Leave a review").performClick()
        // The star buttons are found by content description; "4" picks four stars.
        rule.onNodeWithContentDescription("4").performClick()
        // The trailing space is typed on purpose: the stored comment is expected without it.
        rule.onNodeWithText("Share a few words (optional)").performTextInput("Bright room ")
        // The dialog's confirm button reads "Leave a review" as the row's button does; onLast
        // picks the later node.
        rule.onAllNodesWithText("Leave a review").onLast().performClick()
        // Waits until the review is stored and no "Leave a review" button is left, so the booking
        // offers a review only once.
        rule.waitUntil(20_000) { env.stub.reviews.isNotEmpty() && !has("Leave a review") }
        val review = env.stub.reviews.single()
        // The reviewer name comes from the signed-in client's profile.
        assertEquals(listOf(done.getString("id"), 4, "Bright room", "Sita Sharma"),
            listOf(review.getString("bookingId"), review.getInt("rating"), review.getString("comment"), review.getString("reviewerName")))
        // A direct second submit is refused by the stub and adds no review.
        val again = runCatching { runBlocking { env.repo.submitReview(done.getString("id"), 5, "") } }
        assertEquals("You have already reviewed this booking.", again.exceptionOrNull()?.message)
        assertEquals(1, env.stub.reviews.size)
    }

    @Test
    fun ownerSeesStatsFiltersByStatusAndPausesThenReactivatesAListing() {
        env.signInAs(Seed.OWNER)
        rule.setContent { OwnerDashboardScreen(env.repo, {}) }
        // The seeded owner has five approved listings; seeing that label means the dashboard has
        // loaded.
        waitFor("Approved (5)")
        rule.onNodeWithText("Live").assertExists()
        rule.onNodeWithText("5").assertExists()
        rule.onNodeWithText("Sunny room in Thamel").performClick()
        rule.onNodeWithText("Pause listing").performClick()
        // Pausing moves the listing into the paused count and changes its status in the stub.
        waitFor("Paused (1)")
        assertEquals("paused", env.stub.listings["l-thamel-room"]!!.getString("status"))
        rule.onNodeWithText("Paused (1)").performClick()
        // The paused filter hides listings that are still approved.
        rule.waitUntil(20_000) { !has("Two bedroom flat") }
        rule.onNodeWithText("Sunny room in Thamel").performClick()
        rule.onNodeWithText("Activate listing").performClick()
        // Reactivating drops the paused count back to zero and restores "approved".
        waitFor("Paused (0)")
        assertEquals("approved", env.stub.listings["l-thamel-room"]!!.getString("status"))
    }

    @Test
    fun ownerAcceptsTheFocusedRequestDeclinesAnotherAndMarksTheDealDone() {
        env.signInAs(Seed.CLIENT)
        // Backdated 120 minutes so the second request is outside the cooldown and accepted by the
        // stub.
        val a = book("l-thamel-room", 120).getString("id")
        val d = book("l-baneshwor-flat").getString("id")
        // Signing in again on the same repository replaces the client's session with the owner's.
        env.signInAs(Seed.OWNER)
        var opened = ""
        // The fourth argument is the booking to focus; the trailing lambda receives the chat
        // channel id when a chat is opened.
        rule.setContent { OwnerDashboardScreen(env.repo, {}, a) { opened = it } }
        waitFor("Approved (5)")
        // The focused request is listed first.
        rule.onAllNodesWithText("Accept").onFirst().performClick()
        rule.waitUntil(20_000) { status(a) == "accepted" && has("Mark deal done") }
        // Only d still offers Decline after a is accepted; onNodeWithText fails if more than one
        // node matches.
        rule.onNodeWithText("Decline").performClick()
        rule.waitUntil(20_000) { status(d) == "rejected" }
        rule.onNodeWithText("Open chat").performClick()
        // Open chat passes the channel id the stub stored on the accepted booking.
        assertEquals(env.stub.bookings[a]!!.getString("chatChannelId"), opened)
        rule.onNodeWithText("Mark deal done").performClick()
        rule.waitUntil(20_000) { status(a) == "completed" }
    }
}
