package online.selvira.app.ui

import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import online.selvira.app.Env
import online.selvira.app.ui.screens.ChatsScreen
import online.selvira.stub.Seed
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatsTest {
    @get:Rule val rule = createComposeRule()
    private val env = Env()
    /**
     * A separate client for the owner's side, independent of the app's repository and its session.
     */
    private val http = OkHttpClient()

    /** The owner's side of the chat, over plain HTTP with its own token. */
    private val ownerToken = env.stub.tokenFor(Seed.OWNER)

    private fun owner(method: String, path: String, body: JSONObject? = null): Pair<Int, JSONObject> {
        val req = Request.Builder().url(env.stub.baseUrl + path).header("Authorization", "Bearer $ownerToken")
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType())).build()
        // An empty body becomes an empty object, so callers can still read the status of calls
        // that return nothing.
        return http.newCall(req).execute().use { it.code to JSONObject(it.body!!.string().ifBlank { "{}" }) }
    }

    private fun ownerSays(channel: String, text: String) =
        owner("POST", "/chats/$channel/messages", JSONObject().put("content", text))

    /** A direct message the owner opened to the client, with one message in it. */
    private fun ownerRequest(text: String): String {
        // The owner opens the DM, so the client sees it as a request to accept.
        val channel = owner("POST", "/chats/dm", JSONObject().put("targetUserId", Seed.CLIENT)).second.getString("channelId")
        ownerSays(channel, text)
        return channel
    }

    /**
     * Signs in before composing, so the screen loads as the client.
     */
    private fun show(target: String = "", onOpen: (Boolean) -> Unit = {}, opened: () -> Unit = {}) {
        env.signInAs(Seed.CLIENT)
        rule.setContent { ChatsScreen(env.repo, target, opened, onOpen) }
    }

    private fun waitText(text: String) = rule.waitUntil(20_000) {
        // assertExists throws until the text shows. The substring match also counts a preview
        // inside a longer line.
        runCatching { rule.onNodeWithText(text, substring = true).assertExists() }.isSuccess
    }

    private fun gone(text: String) = rule.waitUntil(20_000) {
        // assertDoesNotExist throws while the text is shown. The wait ends once it passes.
        runCatching { rule.onNodeWithText(text).assertDoesNotExist() }.isSuccess
    }

    private fun type(text: String) {
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("Send").performClick()
    }

    @Test
    fun twoUsersExchangeMessages() {
        env.signInAs(Seed.CLIENT)
        // The client opens the DM through the repository before the screen shows it.
        val channel = runBlocking { env.repo.startDm(Seed.OWNER) }
        show(channel)
        waitText("Ram Thapa")
        type("Is the room free?")
        rule.waitUntil(20_000) { env.stub.messages[channel]!!.size == 1 }
        // Read from the owner's side, the client's message is not the reader's own, so mine is
        // false.
        val seen = owner("GET", "/chats/$channel/messages?limit=10").second.getJSONArray("messages").getJSONObject(0)
        assertEquals("Is the room free?", seen.getString("content"))
        assertEquals(false, seen.getBoolean("mine"))
        ownerSays(channel, "Yes, from Sunday")
        // Back on the list, which must show the owner's reply as the latest message.
        rule.onNodeWithContentDescription("Back").performClick()
        waitText("Yes, from Sunday")
        rule.onNodeWithText("Ram Thapa").performClick()
        waitText("Is the room free?")
    }

    @Test
    fun listShowsUnreadCountAndPreviewUntilRead() {
        val channel = ownerRequest("Hello Sita")
        ownerSays(channel, "Still looking?")
        env.signInAs(Seed.CLIENT)
        // As in the app: the shell's badge refresh has already cached the chat list, then a tap
        // on the tab shows the screen.
        runBlocking { env.repo.chats() }
        val tab = mutableStateOf(false)
        rule.setContent { if (tab.value) ChatsScreen(env.repo, "", {}, {}) }
        // Flipped after the first idle, as a tab tap would be, so the screen first shows the
        // cached list.
        rule.runOnIdle { tab.value = true }
        waitText("Still looking?")
        // Two unread messages from the owner give the count 2.
        rule.onNodeWithText("2").assertExists()
        rule.onNodeWithText("Ram Thapa").performClick()
        // Opening the thread records the client's read position on the channel.
        rule.waitUntil(20_000) { env.stub.chats[channel]!!.getJSONObject("lastRead").has(Seed.CLIENT) }
        rule.onNodeWithContentDescription("Back").performClick()
        // Back on the list, the unread count is gone.
        gone("2")
    }

    @Test
    fun chatTargetOpensItsThread() {
        val channel = ownerRequest("About the flat")
        var open = false
        var targetDone = false
        show(channel, { open = it }, { targetDone = true })
        waitText("About the flat")
        // Opening a target reports open as true and calls the done callback once the thread shows.
        assertTrue(open && targetDone)
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForIdle()
        // Back reports open as false.
        assertFalse(open)
    }

    @Test
    fun attachmentArrivesWithItsFile() {
        val channel = ownerRequest("Send the plan")
        val file = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "plan.txt")
        file.writeText("floor plan")
        // Stands in for the system file picker: every launch returns the file.
        val picker = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(code: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    // The result is a list, as a picker for several files returns.
                    dispatchResult(code, listOf(Uri.fromFile(file)))
                }
            }
        }
        env.signInAs(Seed.CLIENT)
        rule.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) { ChatsScreen(env.repo, channel, {}, {}) } }
        waitText("Send the plan")
        rule.onNodeWithContentDescription("Attach files").performClick()
        // Remove shows on the pending attachment, so the file was picked before Send.
        waitText("Remove")
        rule.onNodeWithContentDescription("Send").performClick()
        rule.waitUntil(20_000) { env.stub.messages[channel]!!.size == 2 }
        // Index 1, because the owner's message came first.
        val sent = owner("GET", "/chats/$channel/messages?limit=10").second.getJSONArray("messages").getJSONObject(1)
        val url = sent.getJSONArray("attachments").getJSONObject(0).getString("url")
        // The attachment URL is fetched without a token and must return the file's contents.
        assertEquals("floor plan", http.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() })
    }

    @Test
    fun messageRequestIsAccepted() {
        val channel = ownerRequest("Hi, I saw your profile")
        show(channel)
        waitText("Reply to accept")
        rule.onNodeWithText("Accept").performClick()
        // Acceptance is stored on the channel and hides the button.
        rule.waitUntil(20_000) { env.stub.chats[channel]!!.getBoolean("accepted") }
        gone("Accept")
    }

    @Test
    fun blockingStopsThePeersNextMessage() {
        val channel = ownerRequest("Buy my land")
        show(channel)
        waitText("Buy my land")
        rule.onNodeWithContentDescription("More options").performClick()
        rule.onNodeWithText("Block user").performClick()
        // The first tap opens a confirm dialog whose button has the same text.
        rule.onNodeWithText("Block user").performClick()
        waitText("User blocked.")
        // The stub refuses the blocked peer's next message with 403.
        assertEquals(403, ownerSays(channel, "Hello?").first)
        // The blocked chat leaves the list.
        gone("Ram Thapa")
    }

    @Test
    fun reportIsRecorded() {
        val channel = ownerRequest("Pay me first")
        show(channel)
        waitText("Pay me first")
        rule.onNodeWithContentDescription("More options").performClick()
        rule.onNodeWithText("Report user").performClick()
        // Two fields can take text here. The Add details label picks the report's.
        rule.onNode(hasSetTextAction() and androidx.compose.ui.test.hasText("Add details", substring = true)).performTextInput("Asks for money")
        rule.onNodeWithText("Submit report").performClick()
        waitText("our team will review")
        val report = env.stub.reports.single()
        assertEquals(listOf("user", Seed.OWNER, "Asks for money", Seed.CLIENT), listOf("targetType", "targetId", "reason", "by").map { report.getString(it) })
    }
}
