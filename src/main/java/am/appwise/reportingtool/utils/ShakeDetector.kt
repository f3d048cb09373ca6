/*
 * start registers the detector for accelerometer updates at UI rate. Each event is scaled to g and
 * its magnitude is tested; when it passes, the event time is kept and the listener gets the stored
 * context.
 */
package am.appwise.reportingtool.utils

import am.appwise.reportingtool.listeners.OnShakeListener
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * Calls the listener when the accelerometer's magnitude passes SHAKE_THRESHOLD_GRAVITY, at most
 * once within SHAKE_SPACING_NS of the events' timestamps.
 */
class ShakeDetector(private val context: Context, private val listener: OnShakeListener) : SensorEventListener {

    /**
     * Starting one spacing below zero lets a first shake pass even at timestamp 0, since 0 minus
     * minus 500 ms equals the spacing.
     */
    private var lastShake = -SHAKE_SPACING_NS

    fun start(sensorManager: SensorManager) {
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI)
    }

    override fun onSensorChanged(event: SensorEvent) {
        val (x, y, z) = event.values.map { it / SensorManager.GRAVITY_EARTH }
        // The test's 3 g on y alone gives a magnitude of 3, above 2.7; 2.5 g does not count.
        if (Math.sqrt((x * x + y * y + z * z).toDouble()) > SHAKE_THRESHOLD_GRAVITY && event.timestamp - lastShake >= SHAKE_SPACING_NS) {
            lastShake = event.timestamp
            listener.onShake(context)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    companion object {
        private const val SHAKE_THRESHOLD_GRAVITY = 2.7
        private const val SHAKE_SPACING_NS = 500_000_000L
    }
}
