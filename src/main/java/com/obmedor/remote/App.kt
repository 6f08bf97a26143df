package com.obmedor.remote

import android.app.Application
import android.content.Context
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Date
import kotlin.system.exitProcess

/**
 * Process-wide singletons: this class just constructs the objects every screen needs.
 */
class App : Application() {
    lateinit var prefs: Prefs
        private set
    lateinit var remote: Remote
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        prefs = Prefs(this)
        Flags.load(this)
        Cty.load(this)
        remote = Remote(this)
        // Last-resort crash capture: an uncaught exception in any thread is appended to a file,
        // THEN the normal handler kills the process (the crash is not swallowed).
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            try {
                val sw = StringWriter()
                ex.printStackTrace(PrintWriter(sw))
                crashFile(this).appendText("crash ${Date()} thread ${thread.name}\n$sw\n")
            } catch (e: Throwable) {
                // never let the crash handler itself throw — that would mask the original crash
            }
            previous?.uncaughtException(thread, ex) ?: exitProcess(2)
        }
        Report.sendPending(this) // send any pending report
    }

    companion object {
        lateinit var instance: App
            private set

        /** Where uncaught crashes are appended. */
        fun crashFile(ctx: Context) = File(ctx.filesDir, "crash.txt")

        /** One-line app version and device/build identity. */
        fun deviceLine(): String =
            "ObmeDor Android 1.0.2 · ${Build.MANUFACTURER} ${Build.MODEL} · " +
                "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
    }
}
