/*
 * Runs a foreground service that holds a partial wake lock and turns the screen-capture permission
 * result in its start intent into a MediaProjection. onStartCommand must put the service in the
 * foreground first; only then does it request the projection, which it publishes in the companion
 * field. onDestroy stops that projection, releases the wake lock and removes the notification.
 * onTaskRemoved reaches onDestroy through stopSelf.
 */
package com.priletor.priletor_mobile

import foreground.ForegroundNotifier
import foreground.IntentHelper

import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat

import channels.NotificationChannels

class ScreenShareService : Service() {
    /**
     * Kept across repeated onStartCommand calls so that a lock already held is not acquired a
     * second time.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    companion object {
        /**
         * Başarıyla alınmış MediaProjection token.
         */
        @Volatile
        var mediaProjection: MediaProjection? = null
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 1. Android 8.0+ için notification channel oluştur
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(NotificationChannels.create())
        }

        // 2. Foreground servisi başlat ve CPU wake lock al (max 6 saat)
        try {
            startForegroundNotification()
            // The timeout is 6 * 60 * 60 * 1000 = 21,600,000 ms. Reference counting is off, so the
            // single release() in onDestroy frees the lock.
            if (wakeLock == null || !wakeLock!!.isHeld) {
                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                wakeLock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "PrileTor::ScreenShareWakeLock"
                ).apply {
                    setReferenceCounted(false)
                    acquire(6 * 60 * 60 * 1000L)
                }
            }
        } catch (e: SecurityException) {
            // Foreground servis reddedildiyse servisi durdur
            Log.w("ScreenShareService", "FGS başlatma reddedildi — service stopping (Android 15 token-less)", e)
            stopSelf()
            // NOT_STICKY stops the system from restarting a service that could not enter the
            // foreground.
            return START_NOT_STICKY
        }

        // 3. FGS başladıktan SONRA intent'ten resultData al ve
        //    MediaProjectionManager'dan gerçek MediaProjection token'ını talep et.
        val resultCode = intent?.getIntExtra("resultCode", Activity.RESULT_CANCELED)
            ?: Activity.RESULT_CANCELED
        // Both branches yield null when the intent is null, and a null resultData blocks the
        // projection request below.
        val resultData  = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent?.let { IntentHelper.resultDataOf(it) }
        } else {
            @Suppress("DEPRECATION")
            intent?.getParcelableExtra<Intent>("resultData")
        }

        // A cancelled or missing result skips the request, since RESULT_CANCELED is the default
        // when no extra is present. The service then stays in the foreground without a projection.
        if (resultCode == Activity.RESULT_OK && resultData != null) {
            try {
                val projectionManager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                mediaProjection = projectionManager.getMediaProjection(resultCode, resultData)
                Log.i("ScreenShareService", "MediaProjection token alındı, FGS aktif — flutter_webrtc çağrısı izinli")
            } catch (e: SecurityException) {
                Log.e("ScreenShareService", "MediaProjection alınamadı — FGS active değil olabilir", e)
                stopSelf()
            }
        }

        return START_NOT_STICKY
    }

    /**
     * On Android 8.0+ the notification is shown only if a channel with the builder's id exists,
     * which is why onStartCommand registers the channel before calling this.
     */
    private fun startForegroundNotification() {
        val notification = NotificationCompat.Builder(this, "priletor_screen_share")
            .setContentTitle("Ekran Paylaşımı")
            .setContentText("Ekranınız şu anda paylaşılıyor")
            .setSmallIcon(android.R.drawable.ic_menu_share)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+
            ForegroundNotifier.show(this, notification)
        } else {
            // Id 2001 differs from the voice room service's 2002, so the two ongoing notifications
            // do not replace each other.
            startForeground(2001, notification)
        }
    }

    /**
     * Servis durduğunda MediaProjection token'ını da temizle.
     */
    override fun onDestroy() {
        mediaProjection?.stop()
        mediaProjection = null
        
        // Wake lock'u serbest bırak
        wakeLock?.let {
            if (it.isHeld) it.release()
        }
        wakeLock = null
        
        @Suppress("DEPRECATION")
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    /**
     * Kullanıcı görev yöneticisinden uygulamayı swipe-silince servisi de temizle.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        stopSelf()
    }
}
