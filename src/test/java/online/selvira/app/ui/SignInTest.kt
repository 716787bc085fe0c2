/*
 * Robolectric Compose tests that drive the language, SMS sign-in, verification-gate and name-setup
 * screens against the repository from Env, then check both what the screen shows and what ended up
 * in the repository or in the stub's stored users. Screen results arrive after asynchronous work,
 * so each test acts through visible texts and then waits for a text or a repository value instead
 * of asserting at once.
 */
package online.selvira.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import online.selvira.app.Env
import online.selvira.app.ui.screens.AuthScreen
import online.selvira.app.ui.screens.LanguageScreen
import online.selvira.app.ui.screens.NameSetupScreen
import online.selvira.app.ui.screens.VerificationGate
import online.selvira.stub.Seed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val rule = createComposeRule()
    /**
     * JUnit makes a new instance for each test method, so every test gets its own Env and
     * repository, with no state carried over between tests.
     */
    private val env = Env()
    private val repo = env.repo

    /**
     * Polls for up to 20 seconds until some node shows exactly this text; on timeout waitUntil
     * throws and the test fails.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun pickingNepaliSwitchesTheTexts() {
        rule.setContent {
            val lang by repo.language.collectAsState()
            // Only the value "ne" selects the Nepali texts and any other value gives English;
            // collectAsState recomposes this provider whenever the language changes.
            CompositionLocalProvider(LocalStrings provides if (lang == "ne") NepaliStrings else EnglishStrings) {
                LanguageScreen { repo.setLanguage(it) }
            }
        }
        rule.onNodeWithText("Choose your language").assertExists()
        rule.onNodeWithText("नेपाली").performClick()
        rule.onNodeWithText("Continue").performClick()
        // Waiting for the Nepali heading shows that the screen re-rendered in Nepali, not just
        // that the stored value changed.
        waitFor(NepaliStrings.chooseLanguage)
        assertEquals("ne", repo.language.value)
    }

    @Test
    fun signInWithTheSmsCodeAndNotWithAnEmptyPhone() {
        rule.setContent { AuthScreen(repo) }
        rule.onNodeWithText("Send code").performClick()
        // Lets any work started by the click settle, so the null check below really shows that an
        // empty number sent nothing.
        rule.waitForIdle()
        assertNull(env.stub.codeFor("+977"))
        rule.onNodeWithText("Phone number").performTextInput("9812345678")
        rule.onNodeWithText("Send code").performClick()
        waitFor("We sent a 6-digit code to +9779812345678 by SMS.")
        // The code is read back from the stub for the full number with the +977 prefix; if no code
        // was sent, !! fails the test.
        rule.onNodeWithText("SMS code").performTextInput(env.stub.codeFor("+9779812345678")!!)
        rule.onNodeWithText("Verify and continue").performClick()
        rule.waitUntil(20_000) { repo.session.value.isSignedIn }
        assertEquals("+9779812345678", repo.session.value.user.phone)
    }

    @Test
    fun suspendedOrPhonelessUsersStopAtTheGate() {
        rule.setContent {
            val session by repo.session.collectAsState()
            // Signed-out is tested first, so VerificationGate only composes for a signed-in
            // session that is not verified.
            when {
                !session.isSignedIn -> Text("signed out")
                !session.isVerified -> VerificationGate(session, repo)
                else -> Text("in the app")
            }
        }
        env.signInAs(Seed.SUSPENDED)
        waitFor("Account unavailable")
        rule.onNodeWithText("Use another phone").performClick()
        waitFor("signed out")

        // The stub's stored record of the seeded client is edited in place below, so the gate's
        // outcome follows from the phone stored there.
        val user = env.stub.users[Seed.CLIENT]!!
        env.signInAs(Seed.CLIENT)
        waitFor("in the app")
        user.put("phone", "")
        // Refreshes directly rather than through the UI, so the gate must appear without any
        // click.
        runBlocking { repo.refreshMe() }
        waitFor("Phone sign-in required")
        // With the phone restored, the gate's own Refresh button must bring the user back into the
        // app.
        user.put("phone", "+9779800000001")
        rule.onNodeWithText("Refresh").performClick()
        waitFor("in the app")
    }

    @Test
    fun nameSetupSavesTheTrimmedName() {
        // Signs in before composing, so the screen starts with an active session to save the name
        // to.
        env.signIn("+9779812345679")
        rule.setContent { NameSetupScreen(repo) }
        // Spaces on both sides; the name must come out trimmed in both the session and the stored
        // user.
        rule.onNodeWithText("Your name").performTextInput("  Maya Gurung  ")
        rule.onNodeWithText("Continue").performClick()
        rule.waitUntil(20_000) { repo.session.value.user.displayName == "Maya Gurung" }
        // Found by phone rather than by id; first throws if no stored user has this phone.
        val user = env.stub.users.values.first { it.getString("phone") == "+9779812345679" }
        assertEquals("Maya Gurung", user.getString("displayName"))
    }
}
