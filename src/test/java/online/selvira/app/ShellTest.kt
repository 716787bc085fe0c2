/*
 * Runs MainActivity under Robolectric against the stub server and drives it by visible text. Each
 * test stores the stub as the app's base URLs before launch, optionally seeds stub data and a
 * signed-in owner through env, then waits for texts to appear. The tall window lets more of each
 * lazy screen compose at once, so lower items are found without scrolling.
 */
package online.selvira.app

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import online.selvira.stub.Seed
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app as MainActivity starts it, against the stub. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ShellTest {
    /**
     * An empty rule, because ActivityScenario starts the activity and the rule only finds its
     * compose content.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val env = Env()

    private fun launch(): ActivityScenario<MainActivity> {
        // commit writes synchronously, so both URLs are stored before the activity is launched.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences(MainActivity.SETTINGS, Context.MODE_PRIVATE).edit()
            .putString(MainActivity.API_BASE_URL, env.stub.baseUrl).putString(MainActivity.LOCATIONIQ_BASE_URL, env.stub.baseUrl).commit()
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Polls up to 20 seconds for any node with exactly this text; the unmerged tree also finds
     * text inside merged nodes such as buttons.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun newUserPicksLanguageSignsInNamesThemselvesAndLandsOnExplore() = launch().use {
        waitFor("Choose your language")
        rule.onNodeWithText("English").performClick()
        rule.onNodeWithText("Continue").performClick()
        rule.onNodeWithText("Phone number").performTextInput("9812300000")
        rule.onNodeWithText("Send code").performClick()
        waitFor("We sent a 6-digit code to +9779812300000 by SMS.")
        // codeFor returns the code the stub issued for that number; !! fails the test if none was
        // issued.
        rule.onNodeWithText("SMS code").performTextInput(env.stub.codeFor("+9779812300000")!!)
        rule.onNodeWithText("Verify and continue").performClick()
        waitFor("What's your name?")
        rule.onNodeWithText("Your name").performTextInput("Asha")
        rule.onNodeWithText("Continue").performClick()
        waitFor("Rent homes, shops, stays & more")
        waitFor("Sunny room in Thamel")
    }

    /** The owner has two pending requests, a chat with three unread messages and four unread notifications. */
    private fun ownerWithNews(): String {
        env.signInAs(Seed.OWNER)
        env.repo.setLanguage("en")
        listOf("l-thamel-room", "l-baneshwor-flat").forEach {
            val id = env.stub.newId("booking")
            env.stub.bookings[id] = JSONObject().put("id", id).put("listingId", it).put("clientId", Seed.CLIENT).put("ownerId", Seed.OWNER)
                .put("status", "requested").put("createdAtMillis", env.stub.now()).put("updatedAtMillis", env.stub.now())
        }
        val chat = env.stub.openChat("dm", listOf(Seed.CLIENT, Seed.OWNER), "Sunny room in Thamel").put("accepted", true)
        val channel = chat.getString("channelId")
        (1..3).forEach {
            // !! requires openChat to have created this channel's message list.
            env.stub.messages[channel]!! += JSONObject().put("id", env.stub.newId("msg")).put("senderId", Seed.CLIENT)
                .put("content", "Hello $it").put("attachments", JSONArray()).put("replyToMessageId", "").put("createdAtMillis", env.stub.now())
        }
        (1..4).forEach { env.stub.notify(Seed.OWNER, "chat_message", "chat", channel) }
        return channel
    }

    @Test
    fun tabsAndBellShowTheirBadges() {
        ownerWithNews()
        launch().use {
            // Each count is only looked for as text anywhere on screen, not tied to a particular
            // badge.
            waitFor("2")
            waitFor("3")
            waitFor("4")
        }
    }

    @Test
    fun aNotificationOpensItsChatAndBackReturnsToExplore() {
        ownerWithNews()
        launch().use { scenario ->
            waitFor("Rent homes, shops, stays & more")
            rule.onNodeWithContentDescription("Notifications").performClick()
            waitFor("New chat message")
            // Four notifications share this text, so the first is tapped.
            rule.onAllNodesWithText("New chat message")[0].performClick()
            waitFor("Hello 3")
            // Two back presses, each followed by idle, are needed before Explore shows again.
            repeat(2) { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }
            waitFor("Rent homes, shops, stays & more")
        }
    }
}
