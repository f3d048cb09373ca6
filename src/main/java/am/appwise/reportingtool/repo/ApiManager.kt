package am.appwise.reportingtool.repo

import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Posts reports to the reporting server and answers on the main thread.
 */
object ApiManager {

    /**
     * The reporting server's address. It defaults to the stand-in server of stubs/ on this
     * machine; a host app sets it to its own reporting server.
     */
    var baseUrl: String = "http://localhost:8080/"

    private val client = OkHttpClient()

    interface ReportingCallback {
        fun onSuccessReport(message: String)
        fun onErrorResponse(message: String, error: Throwable?)
    }

    fun report(json: MultipartBody.Part, image: MultipartBody.Part?, callback: ReportingCallback) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).addPart(json)
        image?.let { body.addPart(it) }
        val mainHandler = Handler(Looper.getMainLooper())
        val request = Request.Builder().url(baseUrl + "report").post(body.build()).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val text = response.body()?.string() ?: ""
                mainHandler.post {
                    if (response.isSuccessful) callback.onSuccessReport(text)
                    else callback.onErrorResponse(response.message(), null)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                mainHandler.post { callback.onErrorResponse(e.message ?: "", e) }
            }
        })
    }
}
