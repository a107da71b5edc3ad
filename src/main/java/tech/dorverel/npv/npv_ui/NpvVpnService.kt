/*
 * Runs a foreground VPN service driven by start and stop intents. A start intent loads a runtime
 * config from a file path and replaces any existing TunnelRunner with a new one on its own thread.
 * Every status change goes through showStatus, which records it and reposts one ongoing
 * notification unless the state and message are unchanged. stateLock keeps tunnelRunner and
 * runnerThread consistent: starts publish both under it, and stopTunnel detaches both under it
 * before signalling the runner outside the lock.
 */
package tech.dorverel.npv.npv_ui

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import vpn.control.ControlUtils
import app.vpn.PlatformHelpers
import app.tunnel.NotificationHelper
import app.tunnel.ServiceStopTask
import app.tunnel.SnapshotHandler
import app.tunnel.StatusEvent
import app.tunnel.TunnelRunner
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

class NpvVpnService : VpnService() {
    companion object {
        const val ACTION_START = "tech.dorverel.npv.npv_ui.action.START_VPN"
        const val ACTION_STOP = "tech.dorverel.npv.npv_ui.action.STOP_VPN"
        /**
         * The start intent must carry a non-blank path under this key, or the service reports an
         * error and stops.
         */
        const val EXTRA_RUNTIME_CONFIG_PATH = "runtime_config_path"

        /**
         * Lives in the companion, so the deduplication key is shared by every service instance in
         * the process.
         */
        @Volatile
        var lastStatusKey: String? = null

        /**
         * Holds the last event given to showStatus, even when its notification was skipped as a
         * duplicate.
         */
        @JvmField
        @Volatile
        var currentState: StatusEvent = StatusEvent("idle", null)
    }

    @JvmField val stateLock = Any()
    @JvmField var tunnelRunner: TunnelRunner? = null
    @JvmField var runnerThread: Thread? = null

    override fun onCreate() {
        super.onCreate()
        // Channels exist only from API 26, and must be registered before the first notify below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            NotificationHelper.prepare()
            val channel: NotificationChannel = NotificationHelper.createChannel()
            PlatformHelpers.setChannelDescription(channel)
            PlatformHelpers.disableBadge(channel)
            notificationManager.createNotificationChannel(channel)
        }
        // Also seeds lastStatusKey with "idle:", so a repeated idle status posts nothing.
        showStatus(StatusEvent("idle", null))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // Trimming makes a whitespace-only path count as missing.
                val runtimeConfigPath = intent?.getStringExtra(EXTRA_RUNTIME_CONFIG_PATH)?.trim()
                if (runtimeConfigPath.isNullOrEmpty()) {
                    showStatus(
                        StatusEvent(
                            state = "error",
                            message = "Android VPN runtime config path is missing.",
                        ),
                    )
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                    return START_NOT_STICKY
                }

                // Uses the same notification id as showStatus, so later status posts replace this
                // foreground notification.
                startForeground(4101, buildNotification(currentState))
                // Any running tunnel is torn down before the new config is read; with none
                // running, this returns without posting a status.
                stopTunnel(reason = "Restarting secure tunnel...")

                // Any Throwable from loading becomes an error status, with a fixed text when it
                // has no message.
                val parsedConfig = try {
                    ControlUtils.loadRuntimeConfig(runtimeConfigPath)
                } catch (error: Throwable) {
                    showStatus(
                        StatusEvent(
                            state = "error",
                            message = error.message ?: "Failed to read Android VPN configuration.",
                        ),
                    )
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                    return START_NOT_STICKY
                }

                // The reference cell lets the status callback refer to the runner it was built for.
                val runnerRef = Ref.ObjectRef<TunnelRunner>()
                // SnapshotHandler and ServiceStopTask share this reference; it is filled before
                // the thread starts, so neither sees it empty.
                runnerRef.element = TunnelRunner(
                    vpnService = this,
                    config = parsedConfig,
                    statusSink = SnapshotHandler(runnerRef, this),
                )
                val newRunner = runnerRef.element
                val thread = thread(start = false, name = "npv-android-vpn-runner", block = ServiceStopTask(runnerRef, this))
                synchronized(stateLock) {
                    tunnelRunner = newRunner
                    runnerThread = thread
                }
                // The thread is started only after it has been registered under the lock.
                thread.start()
            }

            ACTION_STOP -> {
                // If a runner existed, stopTunnel posts "stopping", which the idle status then
                // replaces.
                stopTunnel(reason = "Disconnecting secure tunnel...")
                showStatus(StatusEvent("idle", null))
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }

        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // No idle status is posted here; the notification is simply removed.
        stopTunnel(reason = "Stopping secure tunnel...")
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    override fun onRevoke() {
        stopTunnel(reason = "VPN permission was revoked.")
        showStatus(StatusEvent("idle", "VPN permission was revoked by Android."))
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        super.onRevoke()
    }

    /**
     * Detaching under the lock means a second concurrent call finds null and returns, so each
     * runner is stopped once. Returns without waiting for the runner thread to finish.
     */
    fun stopTunnel(reason: String) {
        val runnerToStop: TunnelRunner?
        synchronized(stateLock) {
            runnerToStop = tunnelRunner
            tunnelRunner = null
            runnerThread = null
        }

        if (runnerToStop == null) {
            return
        }

        showStatus(StatusEvent("stopping", reason))
        // The stop flag is set before the active session is closed.
        runnerToStop.stopped.set(true)
        runnerToStop.closeActiveSession()
    }

    fun showStatus(event: StatusEvent) {
        currentState = event
        // For example, ("idle", null) gives "idle:" and ("error", "x") gives "error:x". A null
        // message and an empty message produce the same key.
        val normalizedKey = "${event.state}:${event.message.orEmpty()}"
        if (normalizedKey == lastStatusKey) {
            return
        }
        lastStatusKey = normalizedKey
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(4101, buildNotification(event))
    }

    fun buildNotification(event: StatusEvent): Notification {
        // API 26 and later get their builder from NotificationHelper; older releases use the
        // deprecated constructor.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.createBuilder(this)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }

        // Only reconnecting, error and stopping show the event's message. Any unlisted state,
        // including idle, shows the idle text and drops the message.
        val text = when (event.state) {
            "starting" -> "Connecting secure tunnel..."
            "reconnecting" -> event.message ?: "Restoring secure tunnel..."
            "connected" -> "Traffic is protected."
            "error" -> event.message ?: "Tunnel error"
            "stopping" -> event.message ?: "Disconnecting..."
            else -> "Secure tunnel is idle."
        }

        val intent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every post;
        // FLAG_IMMUTABLE is required from API 31.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // setOngoing keeps the user from swiping the notification away while the service runs.
        return builder
            .setSmallIcon(R.drawable.ic_stat_npv)
            .setContentTitle("Acme Tunnel")
            .setContentText(text)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }
}
