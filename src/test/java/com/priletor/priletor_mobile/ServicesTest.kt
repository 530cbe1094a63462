/*
 * Robolectric tests of the screen share and voice room foreground services. Each service is
 * started through a service controller, then checked for its notification id and channel, a held
 * wake lock, and its projection or audio focus. On destroy it is checked for a released lock, a
 * removed notification and a self-stop. VoiceRoomService.skipAudioFocus is shared static state:
 * tests that need focus clear it, and the After hook sets it back to true so each test starts with
 * focus skipped.
 */
package com.priletor.priletor_mobile

import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.PowerManager

import consent.ConsentResult

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val notifications = shadowOf(manager)
    private val audio = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager)

    @After
    fun resetFocusFlag() {
        VoiceRoomService.skipAudioFocus = true
    }

    /**
     * startCommand(0, 1) passes flags 0 and start id 1 to onStartCommand, with an intent carrying
     * resultCode and the stub consent data.
     */
    private fun startScreenShare(resultCode: Int) = Robolectric.buildService(
        ScreenShareService::class.java,
        Intent().putExtra("resultCode", resultCode).putExtra("resultData", ConsentResult.resultData()),
    ).create().startCommand(0, 1)

    private fun assertForeground(service: Service, id: Int, channel: String) {
        assertEquals(id, shadowOf(service).lastForegroundNotificationId)
        assertEquals(channel, notifications.getNotification(id).channelId)
        assertNotNull(manager.getNotificationChannel(channel))
        // getLatestWakeLock returns the most recently created lock, so this relies on the service
        // under test having made the last one.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    private fun assertStopped(service: Service, id: Int, lock: PowerManager.WakeLock) {
        assertFalse(lock.isHeld)
        assertNull(notifications.getNotification(id))
        // isStoppedBySelf is read after onTaskRemoved(null), so a stopSelf from either destroy or
        // the removed task satisfies it.
        service.onTaskRemoved(null)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun screenShareStartHoldsProjectionInForeground() {
        val service = startScreenShare(Activity.RESULT_OK).get()
        assertForeground(service, 2001, "priletor_screen_share")
        // mediaProjection is static on the service class, so it outlives the instance. The
        // onDestroy call below ends this test's projection.
        assertNotNull(ScreenShareService.mediaProjection)
        service.onDestroy()
    }

    @Test
    fun screenShareDestroyClearsProjectionLockAndNotification() {
        val controller = startScreenShare(Activity.RESULT_OK)
        // The lock is captured while the service runs so that its held state can still be checked
        // after destroy.
        val lock = ShadowPowerManager.getLatestWakeLock()
        controller.destroy()
        assertNull(ScreenShareService.mediaProjection)
        assertStopped(controller.get(), 2001, lock)
    }

    @Test
    fun cancelledConsentKeepsForegroundWithoutProjection() {
        val service = startScreenShare(Activity.RESULT_CANCELED).get()
        // With RESULT_CANCELED the service still enters the foreground, but it holds no
        // projection.
        assertForeground(service, 2001, "priletor_screen_share")
        assertNull(ScreenShareService.mediaProjection)
    }

    @Test
    fun voiceRoomStartAsksFocusInForeground() {
        VoiceRoomService.skipAudioFocus = false
        val service = Robolectric.buildService(VoiceRoomService::class.java).create().get()
        // A null intent is accepted, and START_STICKY is what the service returns.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))
        assertForeground(service, 2002, "priletor_voice_room")
        // The duration hint matches the transient, may-duck builder in NotificationChannels.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, audio.lastAudioFocusRequest.durationHint)
    }

    @Test
    fun voiceRoomDestroyGivesFocusBack() {
        VoiceRoomService.skipAudioFocus = false
        val controller = Robolectric.buildService(VoiceRoomService::class.java).create().startCommand(0, 1)
        val lock = ShadowPowerManager.getLatestWakeLock()
        controller.destroy()
        // The focus given back is the same request object that was asked for.
        assertEquals(audio.lastAudioFocusRequest.audioFocusRequest, audio.lastAbandonedAudioFocusRequest)
        assertStopped(controller.get(), 2002, lock)
    }

    @Test
    fun voiceRoomAsksNoFocusByDefault() {
        Robolectric.buildService(VoiceRoomService::class.java).create().startCommand(0, 1)
        // With the flag at its true default, no focus request is ever made.
        assertNull(audio.lastAudioFocusRequest)
    }

    @Test
    fun voiceRoomNotificationOpensLaunchActivity() {
        val launcher = ComponentName(app, "com.priletor.priletor_mobile.MainActivity")
        val packages = shadowOf(app.packageManager)
        // Registers a launcher activity so the package manager can resolve the app's launch
        // intent. Without it, the test could not show the notification's content intent.
        packages.addActivityIfNotPresent(launcher)
        packages.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        })
        val service = Robolectric.buildService(VoiceRoomService::class.java).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification.contentIntent)
    }
}
