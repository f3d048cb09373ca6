/*
 * These are Robolectric tests of the path from the menu to the report screen and its POST.
 * tapEntry sets up ReportingTool on a plain host, opens the menu, taps bug or feedback and wraps
 * the started intent in an unstarted ReportBugActivity controller. send points ApiManager at a
 * MockWebServer, taps Send, reads the multipart body and waits for the resulting toast; jsonBody
 * cuts the JSON part out of that body. The last two tests call getLocation and getNetworkStrength
 * directly against shadow system services.
 */
package am.appwise.reportingtool

import am.appwise.reportingtool.repo.ApiManager
import am.appwise.reportingtool.utils.OnLocationGetListener
import am.appwise.reportingtool.utils.OnStrengthGetListener
import am.appwise.reportingtool.utils.getLocation
import am.appwise.reportingtool.utils.getNetworkStrength
import am.appwise.reportingtool.view.activity.ReportBugActivity
import am.appwise.reportingtool.view.dialog.LoadingDialog
import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ReportScreenTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own host activity and
     * server.
     */
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stopServer() = server.shutdown()

    /** The host opens the menu and taps an entry; the report screen is built from the intent it starts. */
    private fun tapEntry(entry: Int): ActivityController<ReportBugActivity> {
        ReportingTool.accessToken = "token"
        ReportingTool.userData = "user 7"
        ReportingTool.initTool(host, false)
        ReportingTool.showDialog()
        val menu = ShadowDialog.getLatestDialog()
        menu.findViewById<View>(entry).performClick()
        // Tapping an entry is expected to close the menu before the report screen starts.
        assertFalse(menu.isShowing)
        // The controller is not yet created, so each test drives the screen's lifecycle only as
        // far as it needs.
        return Robolectric.buildActivity(ReportBugActivity::class.java, shadowOf(host).nextStartedActivity)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Taps Send and answers it with the given status; returns the posted multipart body. */
    private fun send(screen: Activity, status: Int): String {
        // Queued before the tap so the report's request gets this status; on a success, the body
        // saved is what onSuccessReport receives.
        server.enqueue(MockResponse().setResponseCode(status).setBody("saved"))
        ApiManager.baseUrl = server.url("/").toString()
        shadowOf(screen).clickMenuItem(0)
        // takeRequest blocks until OkHttp's background thread has sent the request.
        val body = server.takeRequest().body.readUtf8()
        // ApiManager posts its answer to the main looper from OkHttp's thread, so this loop sleeps
        // and idles until a toast shows. It gives up after 250 rounds of 20 ms, about 5 s.
        for (i in 0 until 250) {
            if (ShadowToast.getLatestToast() != null) break
            Thread.sleep(20)
            idle()
        }
        return body
    }

    private fun jsonBody(body: String) =
        JSONObject(body.substringAfter("name=\"json_body\"").substringAfter("\r\n\r\n").substringBefore("\r\n--"))

    @Test
    fun bugEntryCapturesTheHostAndOpensTheScreenInBugMode() {
        val controller = tapEntry(R.id.bug)
        // The bug entry should set report to true and name the host's class as the activity.
        assertTrue(controller.intent.getBooleanExtra("report", false))
        assertEquals(Activity::class.java.canonicalName, controller.intent.getStringExtra("activity"))
        val png = BitmapFactory.decodeFile(File(host.cacheDir, "report").path)
        // The cached screenshot should be as wide as the host's decor view.
        assertEquals(host.window.decorView.width, png.width)

        val screen = controller.setup().get()
        // Bug mode prefills the title with Bug, and the thumbnail must match the cached bitmap.
        assertEquals("Bug", screen.findViewById<EditText>(R.id.titleInput).text.toString())
        val thumbnail = (screen.findViewById<ImageView>(R.id.media).drawable as BitmapDrawable).bitmap
        assertTrue(thumbnail.sameAs(png))
    }

    @Test
    fun feedbackEntryOpensTheScreenInFeedbackMode() {
        val controller = tapEntry(R.id.feedback)
        // Defaulting to true makes the check fail when the extra is missing, not only when it is
        // true.
        assertFalse(controller.intent.getBooleanExtra("report", true))
        val screen = controller.setup().get()
        assertEquals("Feedback", screen.findViewById<EditText>(R.id.titleInput).text.toString())
    }

    @Test
    fun screenGathersTheReportBehindALoadingDialogAndPreviewsOnHold() {
        // The permission and a GPS last known fix let getLocation answer with 40.18, 44.51.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = android.location.Location(LocationManager.GPS_PROVIDER).apply { latitude = 40.18; longitude = 44.51 }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        val controller = tapEntry(R.id.bug).create()
        // Only create has run; executing the pending transaction attaches the fragment, which
        // should show the LoadingDialog until idle runs the posted answers.
        controller.get().fragmentManager.executePendingTransactions()
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading is LoadingDialog && loading.isShowing)
        idle()
        assertFalse(loading.isShowing)

        val screen = controller.start().resume().visible().get()
        val media = screen.findViewById<View>(R.id.media)
        val preview = screen.findViewById<View>(R.id.previewImage)
        val now = SystemClock.uptimeMillis()
        // Holding down on the media for a second should scale the preview up to 1, and releasing
        // should scale it back to 0. idleFor advances the looper clock so the timed steps finish.
        media.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1f, preview.scaleX)
        media.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0f, preview.scaleX)

        val json = jsonBody(send(screen, 200))
        assertEquals(Activity::class.java.canonicalName, json.getString("activityName"))
        assertEquals("token", json.getString("accessToken"))
        assertEquals("user 7", json.getString("userData"))
        assertEquals(40.18, json.getJSONObject("location").getDouble("lat"), 0.0)
        // No active network is set in this test; the expected MOBILE comes from the shadow
        // ConnectivityManager's default.
        assertEquals("MOBILE", json.getJSONObject("network").getString("type"))
        assertEquals(Build.MANUFACTURER, json.getJSONObject("device").getString("vendor"))
        assertEquals(Build.MODEL, json.getJSONObject("device").getString("model"))
    }

    @Test
    fun sendPostsTheReportWithTheScreenshotAndClosesTheScreen() {
        val screen = tapEntry(R.id.bug).setup().get()
        val body = send(screen, 200)
        // Without the location permission, getLocation answers null, and the report is expected to
        // carry latitude 0.0.
        assertEquals(0.0, jsonBody(body).getJSONObject("location").getDouble("lat"), 0.0)
        assertTrue(body.contains("name=\"image\""))
        // A 200 answer should finish the screen and show the done toast.
        assertTrue(screen.isFinishing)
        assertEquals(app.getString(R.string.done), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sendWithoutMediaLeavesTheImageOutAndAFailureKeepsTheScreen() {
        val screen = tapEntry(R.id.feedback).setup().get()
        // Unchecking withMedia should leave the image part out of the body.
        screen.findViewById<CheckBox>(R.id.withMedia).isChecked = false
        // A 500 reaches onErrorResponse, which should leave the screen open and show the
        // send_error toast.
        val body = send(screen, 500)
        assertTrue(body.contains("name=\"json_body\""))
        assertFalse(body.contains("name=\"image\""))
        assertFalse(screen.isFinishing)
        assertEquals(app.getString(R.string.send_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun locationAnswersLaterWithTheFixOnlyWhenPermitted() {
        val answers = mutableListOf<android.location.Location?>()
        val listener = object : OnLocationGetListener {
            override fun onLocationGet(fusedLocation: android.location.Location?) {
                answers.add(fusedLocation)
            }
        }
        val fix = android.location.Location(LocationManager.GPS_PROVIDER)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        getLocation(app, listener)
        // getLocation posts its answer, so nothing arrives before idle runs.
        assertTrue(answers.isEmpty())
        idle()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        getLocation(app, listener)
        idle()
        // Without the permission the first answer is null despite the fix; after granting, the
        // second answer is the fix.
        assertEquals(listOf(null, fix), answers)
    }

    @Test
    fun networkStrengthIsTheWifiLevelOrEmpty() {
        val answers = mutableListOf<String>()
        val listener = object : OnStrengthGetListener {
            override fun onSignalStrengthGet(strength: String) {
                answers.add(strength)
            }
        }
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        connectivity.setActiveNetworkInfo(null)
        // With no active network the answer is empty.
        app.getNetworkStrength(listener)
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val wifi = ShadowWifiInfo.newInstance()
        shadowOf(wifi).setRssi(-50)
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(wifi)
        // WifiManager.calculateSignalLevel(-50, 5) gives 4, the top of five levels, so the wifi
        // answer is the string 4.
        app.getNetworkStrength(listener)
        assertEquals(listOf("", "4"), answers)
    }
}
