package com.dorvavo.zumiscribe.local

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.dorvavo.zumiscribe.local.bridge.Bridge
import com.dorvavo.zumiscribe.local.bridge.Jobs
import com.dorvavo.zumiscribe.local.net.Server
import java.io.File
import java.util.concurrent.Executors

/** Serves the bridge on this phone's loopback address while the app runs, as a foreground service. */
class BridgeService : Service() {
    private lateinit var backend: SherpaBackend
    private lateinit var translator: MlKitTranslator
    private lateinit var server: Server

    /** File jobs wait on the engine thread, so they run on a thread of their own. */
    private val jobThread = Executors.newSingleThreadExecutor { r -> Thread(r, "zs-jobs") }

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts a notification on it; low importance
        // keeps it silent.
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL, "Bridge", NotificationManager.IMPORTANCE_LOW))
        startForeground(1, Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("ZumiScribe Local")
            .setContentText("Serving $ADDRESS")
            .build())
        backend = SherpaBackend(this)
        translator = MlKitTranslator()
        // Jobs needs a callback into the Bridge, and the Bridge needs the Jobs. The lateinit local
        // breaks the cycle, and the lambda reads served only when a job reports activity, after
        // the assignment below.
        lateinit var served: Bridge
        val jobs = Jobs(File(cacheDir, "jobs"), backend, jobThread) { served.activity(it) }
        served = Bridge(backend, jobs,
            version = packageManager.getPackageInfo(packageName, 0).versionName ?: "0",
            translator = translator)
        server = Server(served, PORT)
        // Published last, after the Server exists.
        bridge = served
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY

    /**
     * The service is started, never bound, so binding is refused.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Cleared before teardown, so the screen goes back to "Starting the bridge…" instead of
        // reading a stopped bridge.
        bridge = null
        server.stop()
        backend.unload()
        translator.close()
        // shutdown still runs tasks already submitted but takes no new ones.
        jobThread.shutdown()
        super.onDestroy()
    }

    companion object {
        const val PORT = 8765
        const val ADDRESS = "http://127.0.0.1:$PORT"
        private const val CHANNEL = "bridge"

        /** The bridge being served, for the screen; null while the service is not running. */
        @Volatile var bridge: Bridge? = null
    }
}
