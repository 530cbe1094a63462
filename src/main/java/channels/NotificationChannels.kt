/*
 * Builds the two low-importance notification channels, one per foreground service, and the
 * transient, may-duck audio focus request the voice room asks for. The channels are only built
 * here. configure sets a description on a channel it is given, and requestFocus hands a built
 * request to AudioManager, whose return value says whether focus was granted.
 */
package channels

import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioFocusRequest
import android.media.AudioManager

/**
 * Notification channels and the audio focus request of the two foreground services (Android 8.0+).
 */
object NotificationChannels {
    // Low importance, like the notifications' PRIORITY_LOW
    fun create() = NotificationChannel(
        "priletor_screen_share", "Ekran Paylaşımı", NotificationManager.IMPORTANCE_LOW
    )

    fun createVoiceRoom() = NotificationChannel(
        "priletor_voice_room", "Sesli Oda", NotificationManager.IMPORTANCE_LOW
    )

    fun configure(channel: NotificationChannel) {
        channel.description = "Sesli oda arka planda devam ederken gösterilir"
    }

    // The same gain the pre-O branch of VoiceRoomService asks for.
    fun createFocusRequestBuilder() =
        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)

    fun requestFocus(audioManager: AudioManager, request: AudioFocusRequest) =
        audioManager.requestAudioFocus(request)
}
