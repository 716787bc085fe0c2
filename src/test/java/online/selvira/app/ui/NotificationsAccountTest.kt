/*
 * UI tests of NotificationsScreen and AccountScreen against the stub server. Notifications are
 * planted with stub.notify, and the screen is composed with callbacks that record which
 * destination each row opened. Account tests go through profile(), which signs in and installs an
 * ActivityResultRegistry that answers every launch with the Uri in picked, so uploads read the
 * test's files without a real picker. Labels come from EnglishStrings through s, so assertions use
 * the same text the UI shows.
 */
package online.selvira.app.ui

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import online.selvira.app.Env
import online.selvira.app.ui.screens.AccountScreen
import online.selvira.app.ui.screens.NotificationsScreen
import online.selvira.stub.Seed
import online.selvira.stub.StubAccount
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsAccountTest {
    @get:Rule val rule = createComposeRule()
    private val env = Env()
    private val repo = env.repo
    private val s = EnglishStrings
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each read returns the stub's current record and sees changes made on the server
     * side.
     */
    private val user get() = env.stub.users[Seed.CLIENT]!!

    private fun waitFor(text: String) = rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The account screen is longer than the viewport, so the target is scrolled into view before
     * the click.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Each callback appends its destination kind and the id it received, so a test can check both.
     */
    private fun notifications(opened: MutableList<String> = mutableListOf()) = rule.setContent {
        NotificationsScreen(repo, {}, { opened += "listing $it" }, { opened += "booking $it" }, { opened += "incoming $it" }, { opened += "chat $it" }, {})
    }

    // The file that the system picker hands back to the screen's launchers.
    private var picked = Uri.EMPTY
    private fun profile() {
        env.signInAs(Seed.CLIENT)
        val registry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                // Every launch, whatever its contract, is answered at once with the current picked
                // Uri, so picked must be set before the click.
                dispatchResult(requestCode, picked)
            }
        }
        // Provided through LocalActivityResultRegistryOwner so the screen's launchers register
        // with this registry.
        val owner = object : ActivityResultRegistryOwner { override val activityResultRegistry = registry }
        rule.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) { AccountScreen(repo) {} } }
    }

    @Test
    fun listShowsTheCallersNotificationsAndOpeningMarksThemRead() {
        env.signInAs(Seed.OWNER)
        env.stub.notify(Seed.OWNER, "review_received", "listing", "l-thamel-room", JSONObject().put("listingTitle", "Sunny room").put("rating", 4))
        env.stub.notify(Seed.OWNER, "booking_requested", "booking", "b-1", JSONObject().put("listingTitle", "Two bedroom flat"))
        // This one belongs to the client and must not show in the owner's list.
        env.stub.notify(Seed.CLIENT, "booking_accepted", "booking", "b-2")
        // Only the owner's two unread notifications return, the later one first.
        assertEquals(listOf("booking_requested", "review_received"), runBlocking { repo.notifications() }.filter { !it.read }.map { it.type })
        notifications()
        // The review row is built from the rating and listingTitle extras.
        waitFor("★ 4 · Sunny room")
        rule.onNodeWithText(s.notifBookingRequested).assertExists()
        // Opening the list marks every one of the owner's notifications read in the stub.
        rule.waitUntil(20_000) { env.stub.notifications.filter { it.getString("userId") == Seed.OWNER }.all { it.getBoolean("read") } }
        assertEquals(0, runBlocking { repo.notifications() }.count { !it.read })
    }

    @Test
    fun rowsOpenWhatTheyLinkToWithIdsFromLinkId() {
        env.signInAs(Seed.CLIENT)
        val channel = env.stub.openChat("dm", listOf(Seed.CLIENT, Seed.OWNER), "Ram").getString("channelId")
        // Each row's callback receives the notification's link id: the channel id for chat and the
        // booking id for the booking.
        env.stub.notify(Seed.CLIENT, "chat_message", "chat", channel)
        env.stub.notify(Seed.CLIENT, "booking_accepted", "booking", "booking-7")
        val opened = mutableListOf<String>()
        notifications(opened)
        waitFor("New chat message")
        rule.onNodeWithText("New chat message").performClick()
        rule.onNodeWithText(s.notifBookingAccepted).performClick()
        assertEquals(listOf("chat $channel", "booking booking-7"), opened)
    }

    @Test
    fun aSecondSignInIsApprovedAndAnotherDenied() {
        env.signInAs(Seed.CLIENT)
        // Two OTP requests for the client's own phone while signed in show up as two login
        // requests with Approve and Deny.
        runBlocking { repeat(2) { repo.requestPhoneOtp(user.getString("phone")) } }
        notifications()
        waitFor("Approve")
        // After the first is approved, only the second still shows Deny, so onNodeWithText finds a
        // single node.
        rule.onAllNodesWithText("Approve")[0].performClick()
        waitFor("✓ Login approved")
        rule.onNodeWithText("Deny").performClick()
        waitFor("Login denied")
        // The stub holds one approved and one denied login request.
        assertEquals(setOf("approved", "denied"), StubAccount.of(env.stub).loginRequests.values.map { it.getString("status") }.toSet())
    }

    @Test
    fun nameIsChanged() {
        profile()
        rule.onNodeWithContentDescription("Edit name").performClick()
        // The field starts with the seeded name.
        rule.onNodeWithText("Sita Sharma").performTextReplacement("Sita K")
        click(s.save)
        // The field shows the new name before the save returns, so wait for the saved session.
        rule.waitUntil(20_000) { repo.session.value.user.displayName == "Sita K" }
        // The stub's record is renamed as well.
        assertEquals("Sita K", user.getString("displayName"))
    }

    @Test
    fun emailIsVerifiedWithTheStubsCode() {
        profile()
        rule.onNodeWithText(s.emailAddress).performScrollTo().performTextInput("sita@example.com")
        click(s.sendEmailCode)
        waitFor(s.emailPending)
        // A wrong code shows the error before the stub's real code is entered.
        rule.onNodeWithText(s.emailCode).performScrollTo().performTextInput("wrong")
        click(s.verifyEmail)
        waitFor("Invalid or expired email code.")
        // The real code is the one the stub issued for this address.
        rule.onNodeWithText(s.emailCode).performTextReplacement(env.stub.codeFor("sita@example.com")!!)
        click(s.verifyEmail)
        waitFor(s.emailVerified)
        assertEquals(true, user.getBoolean("emailVerified"))
    }

    @Test
    fun themeAndLanguageSwitch() {
        profile()
        click(s.dark)
        click(s.languageNepali)
        // Both switches update the repository's state at once, without waiting.
        assertEquals("dark", repo.themeMode.value)
        assertEquals("ne", repo.language.value)
    }

    @Test
    fun ownerAndBusinessVerificationAreSubmittedWithUploads() {
        profile()
        // An 8×8 PNG used for both ID sides and later the business document.
        val photo = File(app.cacheDir, "id.png").apply { outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        picked = Uri.fromFile(photo)
        click(s.idFront)
        click(s.idBack)
        // The selfie is a text file with a .mp4 name, so its stored bytes can be read back as
        // "selfie".
        picked = Uri.fromFile(File(app.cacheDir, "selfie.mp4").apply { writeText("selfie") })
        click(s.selfieVideo)
        // The tick shows the selfie is attached before verification starts.
        waitFor(s.selfieVideo + " ✓")
        click(s.startVerification)
        rule.waitUntil(20_000) { user.getString("ownerVerificationStatus") == "pending_review" }
        // One owner verification is recorded, and its selfie reached the stub byte for byte.
        val sent = StubAccount.of(env.stub).ownerVerifications.single()
        assertEquals("selfie", String(env.stub.media[sent.getString("selfieVideoUrl").substringAfterLast('/')]!!.bytes))

        rule.onNodeWithText(s.businessName).performScrollTo().performTextInput("Sita Rentals")
        rule.onNodeWithText(s.businessType).performScrollTo().performTextInput("Agency")
        picked = Uri.fromFile(photo)
        click(s.businessDoc)
        waitFor(s.businessDocAdded)
        click(s.businessSubmit)
        rule.waitUntil(20_000) { user.getString("businessStatus") == "pending_review" }
        // The business document is stored under a media key starting with business_doc, and the
        // user record points to it.
        assertEquals(user.getString("businessDocUrl").substringAfterLast('/'), env.stub.media.keys.single { it.startsWith("business_doc") })
    }

    @Test
    fun offeredUpdateIsDownloadedAndInstalled() {
        profile()
        click(s.update)
        waitFor(s.updateAvailable)
        click(s.updateNow)
        waitFor(s.installReady)
        click(s.installReady)
        // Installing starts a VIEW intent with the APK MIME type.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        val served = javaClass.getResourceAsStream("/app-update.apk")!!.readBytes()
        // The downloaded file, read back through the intent's Uri, matches the /app-update.apk
        // test resource byte for byte.
        assertArrayEquals(served, app.contentResolver.openInputStream(intent.data!!)!!.readBytes())
    }

    @Test
    fun signOutEndsTheSession() {
        profile()
        click(s.signOut)
        // Checked right after the click without waiting, so sign-out clears the session by the
        // time the click returns.
        assertFalse(repo.session.value.isSignedIn)
    }
}
