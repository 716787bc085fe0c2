/*
 * Drives CreateListingScreen step by step under Robolectric: typed fields, a simulated GPS fix,
 * gallery and camera results answered through the activity shadow, and submission to the stub.
 * Progress is read from the repository's saved draft, which the screen keeps updating and which
 * becomes null after a successful submit. Other tests preload a draft and step 5 so the screen
 * opens at submission, call uploadListingVideo directly to check that edits made during an upload
 * survive, or swap repositories to check the draft and step are restored.
 */
package online.selvira.app.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.util.concurrent.CountDownLatch
import online.selvira.app.Env
import online.selvira.app.data.ApiMarketplaceRepository
import online.selvira.app.data.LocationIqClient
import online.selvira.app.model.GeoPointLite
import online.selvira.app.model.ListingDraft
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import online.selvira.app.ui.screens.CreateListingScreen
import online.selvira.app.ui.screens.uploadListingVideo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics make Bitmap.compress in jpeg() write real image data, which is checked later
 * against the stored photos.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CreateListingTest {
    /**
     * An activity-backed rule is needed because answer() reads the intents rule.activity started
     * for a result.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val env = Env()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Composable
    private fun Screen(repo: ApiMarketplaceRepository = env.repo) = CreateListingScreen(repo, LocationIqClient("key", env.stub.baseUrl)) {}

    /**
     * Fields may lie below the visible area, so each is scrolled into view first.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextInput(text)
    private fun press(text: String) = rule.onNodeWithText(text).performClick()
    private fun until(check: () -> Boolean) = rule.waitUntil(20_000, check)
    private fun shows(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Answers the activity that the screen started for a result, as the gallery or camera would. */
    private fun answer(data: Intent, before: (Intent) -> Unit = {}) {
        // Takes the next intent the activity started for a result; if the screen started nothing,
        // this throws.
        val started = shadowOf(rule.activity).nextStartedActivityForResult.intent
        // before runs ahead of the result, for example to write the recording to the Uri the
        // camera intent names.
        before(started)
        shadowOf(rule.activity).receiveResult(started, Activity.RESULT_OK, data)
    }

    /**
     * Writes a 64×48 JPEG at quality 90 to the cache directory and returns its file Uri.
     */
    private fun jpeg(name: String): Uri = File(app.cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }.let(Uri::fromFile)

    @Test
    fun newUserSubmitsAListingForReview() {
        // A number that is not seeded, so the user is new; the id finds their listing afterwards.
        val me = env.signIn("+9779812345678").user.id
        // Location permission is granted before the screen asks for a fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        rule.setContent { Screen() }
        type("Title", "Flat in Jhamsikhel")
        press("Continue")
        type("Monthly rent (NPR)", "25000")
        press("Continue")
        rule.onNodeWithText("Capture my location").performScrollTo().performClick()
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 27.68; longitude = 85.31; time = System.currentTimeMillis() }
        // The shadow LocationManager delivers the fix, which the screen shows to five decimals.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        shows("27.68000, 85.31000")
        type("Area", "Jhamsikhel")
        press("Continue")
        rule.onNodeWithContentDescription("Add").performClick()
        val photos = (1..3).map { jpeg("p$it.jpg") }
        // A multi-select gallery result: ClipData built from the first photo, with the other two
        // added as items.
        answer(Intent().apply { clipData = ClipData.newRawUri("", photos[0]).apply { photos.drop(1).forEach { addItem(ClipData.Item(it)) } } })
        // Photos upload asynchronously and are recorded on the saved draft, so the test waits for
        // all three.
        until { env.repo.loadDraft()!!.photoUrls.size == 3 }
        press("Continue")
        press("Record live video")
        // 4096 bytes counting 0 to 255 over and over, so the stored copy can be compared byte for
        // byte.
        val video = ByteArray(4096) { it.toByte() }
        // The camera result carries no data; the video exists only at the EXTRA_OUTPUT Uri the
        // screen passed, where the test writes it.
        answer(Intent()) { app.contentResolver.openOutputStream(it.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!.use { o -> o.write(video) } }
        until { env.repo.loadDraft()!!.liveVideoUrl.isNotBlank() }
        press("Continue")
        press("Submit for review")
        // A successful submission clears the saved draft.
        until { env.repo.loadDraft() == null }

        val l = env.stub.listings.values.single { it.optString("ownerId") == me }
        assertEquals("pending_review", l.getString("status"))
        // Title, price, area and live GPS coordinates are checked in the stub's stored record.
        assertEquals("Flat in Jhamsikhel|25000|Jhamsikhel|27.68|85.31", listOf("title", "price", "area", "lat", "liveGpsLng").joinToString("|") { l.getString(it) })
        // Media are stored under the last path segment of each URL.
        val media = (0 until 3).map { env.stub.media[l.getJSONArray("photoUrls").getString(it).substringAfterLast('/')]!! }
        // The second byte of a JPEG start marker is 0xD8, so every stored photo is still a JPEG.
        media.forEach { assertEquals(0xD8.toByte(), it.bytes[1]) }
        assertArrayEquals(video, env.stub.media[l.getString("liveVideoUrl").substringAfterLast('/')]!!.bytes)
    }

    @Test
    fun editsMadeWhileTheVideoUploadsAreKept() {
        env.signIn("+9779812345671")
        // The camera's file, whose reading waits until the test has edited the draft.
        val reading = CountDownLatch(1)
        // read() signals that reading has begun, then blocks until the test has edited the draft,
        // so the upload is paused mid-stream; the byte array supplies 1024 bytes and then end of
        // stream.
        val edited = CountDownLatch(1)
        val bytes = ByteArrayInputStream(ByteArray(1024) { it.toByte() })
        val video = Uri.parse("content://online.selvira.app.fileprovider/cache/walkthrough.mp4")
        // Registered so ContentResolver.openInputStream on this content Uri returns the blocking
        // stream.
        shadowOf(app.contentResolver).registerInputStream(video, object : InputStream() {
            override fun read(): Int { reading.countDown(); edited.await(); return bytes.read() }
        })
        // The draft is state shared by the test and the upload; the upload has to set the video
        // URL on the draft's current value, not the one it began with.
        val draft = mutableStateOf(ListingDraft(title = "Room"))
        runBlocking {
            val upload = launch { uploadListingVideo(mutableStateOf(false), mutableStateOf(""), env.repo, video, draft) }
            // Polls with delay until the stream is being read, so the edit lands while the upload
            // is in progress.
            while (reading.count > 0) delay(5)
            draft.value = draft.value.copy(title = "Room in Patan")
            edited.countDown()
            upload.join()
        }
        // The title edited mid-upload is kept, and all 1024 bytes reached the stub.
        assertEquals("Room in Patan", draft.value.title)
        assertEquals(1024, env.stub.media[draft.value.liveVideoUrl.substringAfterLast('/')]!!.bytes.size)
    }

    @Test
    fun leavingHalfwayRestoresTheDraftAndItsStep() {
        // Nullable Compose state: setting null removes the screen, and a new repository composes
        // it afresh, which must restore from the stored draft and step.
        var repo by mutableStateOf<ApiMarketplaceRepository?>(env.repo)
        rule.setContent { repo?.let { Screen(it) } }
        type("Title", "Shop in Patan")
        press("Continue")
        type("Monthly rent (NPR)", "40000")
        // Idle waits let the typed price be saved and the screen leave the composition before it
        // returns.
        rule.waitForIdle()
        repo = null
        rule.waitForIdle()
        repo = env.newRepository()
        // The screen reopens on the price step with the typed rent.
        rule.onNodeWithText("40000").assertExists()
        press("Back")
        rule.onNodeWithText("Shop in Patan").assertExists()
    }

    @Test
    fun submittingWithoutPhotosShowsWhatIsMissingAndSendsNothing() {
        env.signIn("+9779812345679")
        val here = GeoPointLite(27.7, 85.3)
        // The draft is complete except for photos and video, and step 5 opens the screen at
        // submission.
        env.repo.saveDraft(ListingDraft(title = "Room", price = "9000", area = "Thamel", liveGps = here, confirmedPin = here))
        env.repo.saveDraftStep(5)
        // The count before submitting shows that nothing was created.
        val before = env.stub.listings.size
        rule.setContent { Screen() }
        press("Submit for review")
        shows("Missing: 3 photos, Walkthrough video")
        assertEquals(before, env.stub.listings.size)
    }

    @Test
    fun aPinMoreThan150MetresFromTheLiveFixIsRefused() {
        env.signIn("+9779812345670")
        val live = GeoPointLite(27.7, 85.3)
        // 200 / 111_195 degrees is about 200 m north of the fix, past the 150 m limit; every other
        // part of the draft is complete.
        val pin = GeoPointLite(27.7 + 200.0 / 111_195, 85.3)
        env.repo.saveDraft(ListingDraft(title = "Room", price = "9000", area = "Thamel", liveGps = live, confirmedPin = pin,
            photoUrls = listOf("a", "b", "c"), liveVideoUrl = "v"))
        env.repo.saveDraftStep(5)
        val before = env.stub.listings.size
        rule.setContent { Screen() }
        press("Submit for review")
        shows("Confirmed pin must be within 150 meters of live GPS.")
        assertEquals(before, env.stub.listings.size)
    }
}
