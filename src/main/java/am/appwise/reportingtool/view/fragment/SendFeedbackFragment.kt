/*
 * Gathers device, location, network and log details into a JSON report and uploads it, optionally
 * with a screenshot, when the host activity's send action fires. newInstance packs the bitmap as
 * PNG bytes and the activity name into the arguments, and onViewCreated unpacks them, shows a
 * blocking loading dialog and starts a location lookup. The location callback requests network
 * strength, and the strength callback builds the ReportingObject, stores it as reportingJson and
 * dismisses the dialog. onSendClick then writes the bitmap to a cache file and posts both parts
 * through ApiManager, so reportingJson stays empty until that callback chain has finished.
 */
package am.appwise.reportingtool.view.fragment

import am.appwise.reportingtool.R
import am.appwise.reportingtool.ReportingTool
import am.appwise.reportingtool.repo.ApiManager
import am.appwise.reportingtool.utils.Device
import am.appwise.reportingtool.utils.Language
import am.appwise.reportingtool.utils.Location
import am.appwise.reportingtool.utils.Network
import am.appwise.reportingtool.utils.OnLocationGetListener
import am.appwise.reportingtool.utils.OnStrengthGetListener
import am.appwise.reportingtool.utils.ReportingObject
import am.appwise.reportingtool.utils.getAppVersion
import am.appwise.reportingtool.utils.getBattery
import am.appwise.reportingtool.utils.getCPUName
import am.appwise.reportingtool.utils.getCurrentDate
import am.appwise.reportingtool.utils.getDeviceCodename
import am.appwise.reportingtool.utils.getDeviceLanguage
import am.appwise.reportingtool.utils.getDeviceLanguageCode
import am.appwise.reportingtool.utils.getDeviceLocale
import am.appwise.reportingtool.utils.getDeviceModel
import am.appwise.reportingtool.utils.getDeviceName
import am.appwise.reportingtool.utils.getDeviceVendor
import am.appwise.reportingtool.utils.getImei
import am.appwise.reportingtool.utils.getLocation
import am.appwise.reportingtool.utils.getLogs
import am.appwise.reportingtool.utils.getNetworkStrength
import am.appwise.reportingtool.utils.getNetworkType
import am.appwise.reportingtool.utils.getOSName
import am.appwise.reportingtool.utils.getOSVersion
import am.appwise.reportingtool.utils.getRamSize
import am.appwise.reportingtool.utils.getSDKVersion
import am.appwise.reportingtool.utils.getScreenResolution
import am.appwise.reportingtool.utils.getScreenSize
import am.appwise.reportingtool.view.activity.ReportBugActivity
import am.appwise.reportingtool.view.dialog.LoadingDialog

import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.support.v4.widget.CompoundButtonCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.google.gson.Gson

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

import kotlinx.android.synthetic.main.fragment_send_feedback.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Implements the location, signal-strength and send listeners so that each step of the chain calls
 * back into this fragment.
 */
class SendFeedbackFragment : BaseFragment(), OnLocationGetListener, OnStrengthGetListener, ReportBugActivity.OnSendClickListener {

    /**
     * Stays null until onLocationGet runs; onSignalStrengthGet dereferences it with !!, which
     * works because strength is only requested from onLocationGet.
     */
    private var currentLocation: Location? = null
    private var finalBitmap: Bitmap? = null
    private var activityName: String = ""
    /**
     * Empty until onSignalStrengthGet serializes the report; onSendClick uploads whatever it holds
     * at that moment.
     */
    private var reportingJson: String = ""
    /**
     * Assigned in onViewCreated, then shown and dismissed by the report-building and upload
     * callbacks.
     */
    private lateinit var loadingDialog: LoadingDialog

    companion object {

        private val FINAL_BITMAP = "fBitmap"
        private val ACTIVITY = "activity"

        /**
         * When finalBitmap is null the compress call is skipped, so an empty byte array is stored;
         * PNG is lossless, so the quality value 100 does not change the output.
         */
        fun newInstance(finalBitmap: Bitmap?, activityName: String) =
            SendFeedbackFragment().apply {
                arguments = Bundle().apply {
                    val compressor = ByteArrayOutputStream()
                    finalBitmap?.compress(Bitmap.CompressFormat.PNG, 100, compressor)
                    putByteArray(FINAL_BITMAP, compressor.toByteArray())
                    putString(ACTIVITY, activityName)
                }
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_send_feedback, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This call starts the asynchronous chain that ends with reportingJson being filled.
        getLocation(context!!, this)

        // The dialog cannot be cancelled and stays up until onSignalStrengthGet dismisses it.
        loadingDialog = LoadingDialog(activity!!)
        loadingDialog.setCancelable(false)
        loadingDialog.show()


        initColors()
        initFinalImage()
        initTitle()

        // Routes the activity's send action to onSendClick.
        baseActivity.setOnSendClickListener(this)
    }

    private fun initColors() {
        root.setBackgroundColor(ReportingTool.colorContentBackground)
        titleInput.setTextColor(ReportingTool.colorInput)
        messageInput.setTextColor(ReportingTool.colorInput)
        titleInput.setHintTextColor(ReportingTool.colorAccent)
        messageInput.setHintTextColor(ReportingTool.colorAccent)
        withMedia.setTextColor(ReportingTool.colorSecondary)

        // Both the checked and unchecked states map to the accent colour, so the checkbox tint is
        // the same in either state.
        CompoundButtonCompat.setButtonTintList(withMedia, ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_checked),
                intArrayOf(-android.R.attr.state_checked)
            ),
            intArrayOf(
                ReportingTool.colorAccent,
                ReportingTool.colorAccent
            )
        ))
    }

    private fun initFinalImage() {
        ViewCompat.setElevation(preview, 20f)
        // The preview starts at zero scale and zero dim so it is visible only while the thumbnail
        // is pressed.
        hidePreview()
        // Requires the arguments set by newInstance; without them the !! throws.
        activityName = arguments?.getString(ACTIVITY)!!
        val bitmapBytes = arguments?.getByteArray(FINAL_BITMAP)!!
        finalBitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.size)
        previewImage.setImageBitmap(finalBitmap)

        val images = ArrayList<Bitmap>()
        images.add(finalBitmap!!)

        media.setImageBitmap(finalBitmap)
        // A press shows the preview and a release or cancel hides it; returning true consumes
        // ACTION_DOWN, which is what lets this listener receive the matching ACTION_UP.
        media?.setOnTouchListener { _, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> showPreviewWithAnimation()
                MotionEvent.ACTION_UP -> hidePreviewWithAnimation()
                MotionEvent.ACTION_CANCEL -> hidePreviewWithAnimation()
            }
            true
        }
    }

    private fun initTitle() {
        // Pre-fills the title from the host activity's report flag.
        titleInput.setText(if (baseActivity.report) R.string.bug else R.string.feedback)
    }

    private fun hidePreview() {
        previewImage.scaleX = 0f
        previewImage.scaleY = 0f
        previewDimm.alpha = 0f
    }

    private fun hidePreviewWithAnimation() {
        // Shrinks the preview and fades the dim overlay from 1 to 0 together;
        // showPreviewWithAnimation runs the same steps from 0 to 1.
        ValueAnimator.ofFloat(1f, 0f).apply {
            addUpdateListener {
                val value = animatedValue as Float
                previewImage.scaleX = value
                previewImage.scaleY = value
                previewDimm.alpha = value
            }
            start()
        }
    }

    private fun showPreviewWithAnimation() {
        ValueAnimator.ofFloat(0f, 1f).apply {
            addUpdateListener {
                val value = animatedValue as Float
                previewImage.scaleX = value
                previewImage.scaleY = value
                previewDimm.alpha = value
            }
            start()
        }
    }

    /**
     * A null fix falls back to coordinates 0.0, 0.0; both branches then request network strength,
     * so the chain continues with or without a location.
     */
    override fun onLocationGet(fusedLocation: android.location.Location?) {
        if (fusedLocation == null) {
            currentLocation = Location(
                0.0,
                0.0,
                ""
            )
            context?.getNetworkStrength(this)
            return
        }
        currentLocation = Location(
            fusedLocation.latitude,
            fusedLocation.longitude,
            ""
        )
        context?.getNetworkStrength(this)
    }

    /**
     * Runs last in the chain, after the location is set, and needs the fragment to be attached
     * because it uses context!! and activity!!.
     */
    override fun onSignalStrengthGet(strength: String) {
        val battery = context!!.getBattery()
        val device = Device(
            getDeviceVendor(),
            getDeviceModel(),
            getDeviceName(),
            getDeviceCodename(),
            getOSName(),
            getOSVersion(),
            getSDKVersion(),
            getCPUName(),
            getScreenSize(context!!),
            getScreenResolution(context!!),
            getImei(context!!),
            getRamSize(context!!),
            battery
        )
        val dateTime = getCurrentDate()
        // A fresh random UUID is generated each time this callback runs, so every built report has
        // its own session id.
        val sessionId = UUID.randomUUID().toString()
        val language = Language(getDeviceLanguage(), getDeviceLanguageCode(), getDeviceLocale())
        val network = Network(context!!.getNetworkType(), strength)
        // Flatten whitespace in the logs and escape backslashes and quote characters before embedding them in the report
        val logs = getLogs()
            .replace(Regex("\\s+"), " ")
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
        // The sanitized logs are embedded here; for example, a tab followed by a newline inside a
        // log has already become one space.
        val report =
            ReportingObject(
                currentLocation!!,
                device,
                dateTime,
                sessionId,
                language,
                network,
                activityName,
                logs,
                context!!.getAppVersion(),
                "1.1.21",
                ReportingTool.userData,
                ReportingTool.accessToken,
                activity!!.packageName
            )

        // Closes the dialog opened in onViewCreated; reportingJson is set right after, so it is
        // assigned after the dialog is gone.
        loadingDialog.dismiss()
        reportingJson = Gson().toJson(report)
    }

    /**
     * The bitmap is encoded to PNG again and written to a cache file named "image"; the
     * FileOutputStream truncates any earlier file, so each send overwrites the last image.
     */
    override fun onSendClick() {
        val stream = ByteArrayOutputStream()
        finalBitmap!!.compress(Bitmap.CompressFormat.PNG, 100, stream)
        val byteArray = stream.toByteArray()

        val f = File(activity!!.cacheDir, "image")
        f.createNewFile()
        val fos = FileOutputStream(f)
        fos.write(byteArray)
        fos.flush()
        fos.close()


        // The serialized report travels as the form field json_body.
        val bodyJson = MultipartBody.Part.createFormData("json_body", reportingJson)
        val body = MultipartBody.Part.createFormData("image", f.name,
            RequestBody.create(MediaType.parse("image/png"), f))

        loadingDialog.show()
        // The image file is written on every send, but the image part is attached only when the
        // withMedia checkbox is checked.
        ApiManager.report(bodyJson, if (withMedia.isChecked) body else null, object : ApiManager.ReportingCallback{
            // On success the host activity is finished, and the toast is then shown through that
            // activity reference.
            override fun onSuccessReport(message: String) {
                Log.e("Report", message)
                loadingDialog.dismiss()
                activity!!.finish()
                Toast.makeText(activity!!, R.string.done, Toast.LENGTH_SHORT).show()
            }

            // On error only the dialog closes and the fragment stays on screen, so the user can
            // press send again.
            override fun onErrorResponse(message: String, error: Throwable?) {
                Log.e("Report", message, error)
                loadingDialog.dismiss()
                Toast.makeText(activity!!, R.string.send_error, Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Narrows the base activity to ReportBugActivity; hosting this fragment in any other activity
     * makes the cast throw.
     */
    override val baseActivity: ReportBugActivity
        get() = super.baseActivity as ReportBugActivity
}
