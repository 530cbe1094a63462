/*
 * Keeps a voice room session alive in the background as a foreground service with an ongoing
 * notification that reopens the app and a partial wake lock. When enabled, it also holds
 * voice-call audio focus. Each onStartCommand rebuilds the channel and notification, while the
 * wake lock is taken only if none is held. The focus request is stored so that onDestroy can
 * abandon the same object; onDestroy also releases the lock and removes the notification.
 */
package com.priletor.priletor_mobile

import foreground.ForegroundNotifier

import channels.NotificationChannels

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat

class VoiceRoomService : Service() {
    /**
     * Set only on Android 8.0+ when focus was requested, because onDestroy needs this exact
     * instance to abandon focus.
     */
    private var audioFocusRequest: android.media.AudioFocusRequest? = null
    private var wakeLock: PowerManager.WakeLock? = null

    companion object {
        // true iken audio focus istenmez
        @Volatile var skipAudioFocus = true
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 1. Android 8.0+ için notification channel oluştur
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            val channel = NotificationChannels.createVoiceRoom()
            NotificationChannels.configure(channel)
            nm.createNotificationChannel(channel)
        }

        // 2. Bildirimi tıklayınca uygulamayı ön plana getiren intent
        val notifyIntent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
            // CLEAR_TOP together with SINGLE_TOP brings an existing app activity forward instead
            // of stacking a new one.
            setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // A null launch intent leaves notifyPi null, so the notification then has no tap action.
        val notifyPi = notifyIntent?.let {
            android.app.PendingIntent.getActivity(
                this, 0, it,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
            )
        }

        // 3. Foreground notification
        val notification = NotificationCompat.Builder(this, "priletor_voice_room")
            .setContentTitle("Sesli Oda Aktif")
            .setContentText("Sesli odaya bağlısınız — arka planda devam ediyor")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setContentIntent(notifyPi)
            .build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundNotifier.showVoiceRoom(this, notification)
        } else {
            // Id 2002 keeps this notification separate from the screen-share service's 2001.
            startForeground(2002, notification)
        }

        // 4. CPU wake lock
        if (wakeLock == null || !wakeLock!!.isHeld) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "PrileTor::VoiceRoomWakeLock"
            ).apply {
                setReferenceCounted(false)
                acquire(6 * 60 * 60 * 1000L) // max 6 saat
            }
        }

        // 5. Audio focus — parametrik
        if (!skipAudioFocus) {
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val audioAttributes = android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
                val request = NotificationChannels.createFocusRequestBuilder()
                    .setAudioAttributes(audioAttributes)
                    .setOnAudioFocusChangeListener { /* sessiz ısrar */ }
                    .build()
                NotificationChannels.requestFocus(audioManager, request)
                audioFocusRequest = request
            } else {
                // Android 7.x ve altı
                @Suppress("DEPRECATION")
                audioManager.requestAudioFocus(
                    null,
                    AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
                )
            }
        }

        // After killing the service, the system may recreate it and call onStartCommand with a
        // null intent, which this method never reads.
        return START_STICKY // Servis öldürüldüyse tekrar başlat
    }

    override fun onDestroy() {
        // Audio focus bırak
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // This runs whatever skipAudioFocus was set to. On 8.0+ nothing is abandoned when no
        // request was stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
            audioFocusRequest = null
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(null)
        }
        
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
