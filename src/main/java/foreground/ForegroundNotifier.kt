/*
 * Puts a service into the foreground with a fixed notification id and the type its work needs.
 * Screen share uses 2001 with media projection, and the voice room uses 2002 with microphone.
 */
package foreground

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo

/**
 * Enters the foreground with the service type (Android 10+).
 */
object ForegroundNotifier {
    fun show(service: Service, notification: Notification) = service.startForeground(
        2001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
    )

    fun showVoiceRoom(service: Service, notification: Notification) = service.startForeground(
        2002, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
    )
}
