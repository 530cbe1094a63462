// Stand-in for a class of the Flutter embedding, which no registry here serves: o() does
// nothing, q() abandons the audio focus request as VoiceRoomService.onDestroy needs.
package io.flutter.view

import android.media.AudioFocusRequest
import android.media.AudioManager

object a_2 {
    fun o() {}

    fun q(audioManager: AudioManager, request: AudioFocusRequest) =
        audioManager.abandonAudioFocusRequest(request)
}
