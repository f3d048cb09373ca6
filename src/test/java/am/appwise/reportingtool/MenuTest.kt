/*
 * These are Robolectric tests of the menu and the shake detector. ShakingHost builds a resumed
 * activity, gives its SensorManager an accelerometer and sends events whose timestamps advance
 * with each shake. shownMenu takes the newest dialog Robolectric saw. ReportingTool keeps its
 * settings in properties that the tests assign directly, so each test sets accessToken, and any
 * colour or title it checks, before calling initTool.
 */
package am.appwise.reportingtool

import am.appwise.reportingtool.listeners.OnShakeListener
import am.appwise.reportingtool.utils.ShakeDetector
import am.appwise.reportingtool.view.dialog.ReportingDialog
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.ShadowDialog

/** A host activity with an accelerometer that the test shakes, one second apart by default. */
class ShakingHost {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val sensor = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build()
    /**
     * Nanoseconds, the unit of SensorEvent.timestamp.
     */
    private var time = 0L

    init {
        // Added before any listener starts, so that getDefaultSensor in ShakeDetector.start finds
        // this sensor.
        shadowOf(sensorManager).addSensor(sensor)
    }

    fun initReportingTool() {
        ReportingTool.accessToken = "token"
        // The shake tests pass true and rely on a shake then opening the menu; the other tests
        // pass false.
        ReportingTool.initTool(activity, true)
    }

    fun listen(listener: OnShakeListener) = ShakeDetector(activity, listener).start(sensorManager)

    fun shake(gravities: Float = 3f, afterMillis: Long = 1000) {
        // The default 1000 ms adds 1_000_000_000 ns, twice the detector's 500 ms spacing, so
        // default shakes are never held back by it.
        time += afterMillis * 1_000_000
        // Only y is set, so the magnitude in g equals gravities: 3 by default, above the 2.7
        // threshold.
        val event = SensorEventBuilder.newBuilder(sensor, floatArrayOf(0f, gravities * SensorManager.GRAVITY_EARTH, 0f))
        shadowOf(sensorManager).sendSensorEventToListeners(event.setTimestamp(time).build())
    }
}

fun shownMenu(): Dialog = ShadowDialog.getLatestDialog()

@RunWith(RobolectricTestRunner::class)
class MenuTest {

    @Test
    fun setUpNeedsTokenAndFillsOnlyUnsetColours() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ReportingTool.accessToken = ""
        // An empty token is expected to make initTool throw IllegalAccessException.
        assertThrows(IllegalAccessException::class.java) { ReportingTool.initTool(host, false) }

        ReportingTool.accessToken = "token"
        // 0 counts as unset and is expected to be filled from R.color.colorPrimary, while the red
        // accent stays as set.
        ReportingTool.colorPrimary = 0
        ReportingTool.colorAccent = Color.RED
        ReportingTool.initTool(host, false)
        assertEquals(host.getColor(R.color.colorPrimary), ReportingTool.colorPrimary)
        assertEquals(Color.RED, ReportingTool.colorAccent)
    }

    @Test
    fun showDialogShowsTheTitledMenuOnlyWithToken() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ReportingTool.accessToken = "token"
        ReportingTool.dialogtitle = "Tell us"
        ReportingTool.colorDialogTitle = Color.BLUE
        ReportingTool.initTool(host, false)
        ReportingTool.showDialog()

        val title = shownMenu().findViewById<TextView>(R.id.title)
        assertTrue(shownMenu().isShowing)
        assertEquals("Tell us", title.text.toString())
        assertEquals(Color.BLUE, title.currentTextColor)

        // showDialog is expected to throw once the token is emptied, even after initTool
        // succeeded.
        ReportingTool.accessToken = ""
        assertThrows(IllegalAccessException::class.java) { ReportingTool.showDialog() }
    }

    @Test
    fun shakeOpensTheMenuOnceAtATimeAndRevealsTheShakeEntryOnTheFifth() {
        val host = ShakingHost()
        host.initReportingTool()

        host.shake()
        // The loop expects this same dialog object to reopen on each later shake.
        val menu = shownMenu()
        assertTrue(menu.isShowing)
        host.shake() // ignored while the menu shows
        for (opening in 2..5) {
            menu.dismiss()
            shadowOf(Looper.getMainLooper()).idle() // runs the dismiss listener
            assertFalse(menu.isShowing)
            // This is checked before openings 2 to 5, so the shake entry must stay hidden through
            // the first four openings and appear on the fifth.
            assertEquals(View.GONE, menu.findViewById<View>(R.id.shake).visibility)
            host.shake()
            assertTrue(menu.isShowing)
        }
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.shake).visibility)
    }

    @Test
    fun detectorNeedsAHardShakeAndSpacesThem() {
        val host = ShakingHost()
        var shakes = 0
        host.listen(object : OnShakeListener {
            override fun onShake(context: Context?) {
                shakes++
            }
        })
        host.shake(gravities = 2.5f)
        assertEquals(0, shakes)
        // At 2 s this shake passes and lastShake becomes 2 s; the 2.5 g event at 1 s left it at
        // −0.5 s.
        host.shake()
        // At 2.4 s only 400 ms have passed, under the 500 ms spacing, so this shake is ignored.
        host.shake(afterMillis = 400)
        assertEquals(1, shakes)
        // At 2.5 s exactly 500 ms have passed, which the >= check lets through.
        host.shake(afterMillis = 100)
        assertEquals(2, shakes)
    }

    @Test
    fun logoWritesAnEmail() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ReportingTool.accessToken = "token"
        ReportingTool.initTool(host, false)
        ReportingTool.showDialog()
        // Tapping the logo should start an email intent with an empty mailto: address and a fixed
        // subject.
        shownMenu().findViewById<View>(R.id.logo).performClick()

        val intent = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        assertEquals("mailto:", intent.dataString)
        assertEquals("Reporting tool", intent.getStringExtra(Intent.EXTRA_SUBJECT))
    }
}

/** Apart from MenuTest: it turns shaking off for the rest of the process. */
@RunWith(RobolectricTestRunner::class)
class ShakeOffTest {

    /**
     * setShowShake(true) reveals the entry on the first opening instead of the fifth. Tapping it
     * must hide the entry, close the menu and keep the next shake from reopening it.
     */
    @Test
    fun shakeEntryStopsOpeningOnShake() {
        val host = ShakingHost()
        host.initReportingTool()
        host.shake()
        val menu = shownMenu() as ReportingDialog
        menu.setShowShake(true)
        menu.findViewById<View>(R.id.shake).performClick()

        assertEquals(View.GONE, menu.findViewById<View>(R.id.shake).visibility)
        assertFalse(menu.isShowing)
        host.shake()
        assertFalse(menu.isShowing)
    }
}
