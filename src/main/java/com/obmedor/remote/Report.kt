/*
 * Sends reports about the app to a remote server over HTTP, never throwing to the caller. online
 * and ping post device details plus mode, via, code and call as JSON from a new thread, and ping
 * posts once per mode/via pair for the life of the process. send posts a plain-text report on the
 * IO dispatcher and passes success to an optional callback, which sendPending uses to delete an
 * uploaded crash file.
 */
package com.obmedor.remote

import android.content.Context
import android.os.Build
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object Report {

    /**
     * Lives for the whole process; every access is inside synchronized(pinged).
     */
    private val pinged = HashSet<String>()   // mode/via already reported this run

    /**
     * Only send uses this client; online and ping build a new one per call.
     */
    private val http = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).build()

    /**
     * Режим запущен — сообщаем на сервер.
     */
    fun online(ctx: Context, mode: String, via: String, code: String, call: String) {
        Thread {
            try {
                val body = JSONObject()
                    .put("model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
                    .put("android", Build.VERSION.RELEASE ?: "")
                    .put("app", "0.1.0-beta")
                    .put("mode", mode).put("via", via)
                    .put("code", code).put("call", call)
                    .toString()
                OkHttpClient().newCall(Request.Builder()
                    .url("https://deck-server.example/api/v1/phone/online")
                    .post(body.toRequestBody("application/json".toMediaTypeOrNull()))
                    .build()).execute().close()
            } catch (_: Exception) {}
        }.start()
    }

    /** То же, но не более одного раза на mode+via за запуск. */
    fun ping(ctx: Context, mode: String, via: String, code: String, call: String) {
        val key = "$mode/$via"
        // add returns false when the key is already present, so a repeat ping for the same pair
        // returns before any thread starts; the key stays even if the first post fails.
        synchronized(pinged) { if (!pinged.add(key)) return }
        Thread {
            try {
                val body = JSONObject()
                    .put("model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
                    .put("android", Build.VERSION.RELEASE ?: "")
                    .put("app", "0.1.0-beta")
                    .put("mode", mode).put("via", via)
                    .put("code", code).put("call", call)
                    .toString()
                OkHttpClient().newCall(Request.Builder()
                    .url("https://deck-server.example/api/v1/phone/ping")
                    .post(body.toRequestBody("application/json".toMediaTypeOrNull()))
                    .build()).execute().close()
            } catch (_: Exception) {}
        }.start()
    }

    /** Отправить накопившийся краш, если есть. */
    fun sendPending(ctx: Context) {
        val f = App.crashFile(ctx)
        if (!f.exists() || f.length() == 0L) return
        // The file is deleted only after a successful upload, so a failed send leaves it for the
        // next call.
        send(ctx, "crash", f.readText()) { ok -> if (ok) f.delete() }
    }

    /**
     * Отправляет отчёт на сервер, исключения не пробрасывает.
     * done(true) — принято сервером.
     */
    fun send(ctx: Context, reason: String, text: String, done: ((Boolean) -> Unit)? = null) {
        // Сеть — в IO, вне UI-потока
        CoroutineScope(Dispatchers.IO).launch {
            val ok = try {
                // take caps the body at 200,000 characters; the header comes first, so only the
                // end of text is cut.
                val body = ("ObmeDor phone report\nreason: $reason\ncode: ${App.instance.prefs.code}\n" +
                        App.deviceLine() + "\n\n" + text).take(200_000)
                val req = Request.Builder()
                    .url("https://deck-server.example/api/v1/phone/report")
                    .post(body.toRequestBody("text/plain; charset=utf-8".toMediaType()))
                    .build()
                // use closes the response; isSuccessful is true only for 2xx codes.
                http.newCall(req).execute().use { it.isSuccessful }
            } catch (e: Exception) {
                Log.i("report", "not sent: ${e.message}")
                false
            }
            // Runs on the IO dispatcher thread and is also called, with false, after an exception.
            done?.invoke(ok)
        }
    }
}
