/*
 * Runs the whole flow once as a Robolectric test, in a fixed order. Screen share starts and is
 * destroyed, then the voice room with audio focus on. Then the contacts provider is set up, one
 * contact is put in, updated and deleted. Every step shares one application and its shadow state,
 * so lockHeld reads whichever wake lock was created last at that moment. The contact calls post
 * their results to the main thread, so each call is followed by idling the main looper before the
 * next step.
 */
package example

import android.app.Activity
import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts

import app.contacts.ContactDataCleaner
import app.contacts.ContactsHolder
import app.contacts.RawContactDeleter
import callback.ResultCallback
import com.priletor.priletor_mobile.ScreenShareService
import com.priletor.priletor_mobile.VoiceRoomService
import consent.ConsentResult
import invocation.ContactArguments
import provider.ContactsProvider

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

/**
 * The start: plays the host's part, starting and destroying each service, and the caller's part
 * for the two contact calls, and prints what each did.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Reads the service's last foreground id and its notification's channel from the shadow.
     */
    private fun foreground(service: Service) = shadowOf(service).let {
        "foreground ${it.lastForegroundNotificationId} on ${it.lastForegroundNotification.channelId}"
    }

    /**
     * Gives false, not a crash, when no wake lock has been made yet.
     */
    private fun lockHeld() = ShadowPowerManager.getLatestWakeLock()?.isHeld == true

    /**
     * Each call gets its own printer, so the output names the step that received the result.
     */
    private fun printer(step: String) = object : ResultCallback {
        override fun success(result: Any?) = println("$step received: $result")
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val start = Intent().putExtra("resultCode", Activity.RESULT_OK)
            .putExtra("resultData", ConsentResult.resultData())
        // Uses the same start intent the service gets from the host: RESULT_OK plus the stub
        // consent data.
        val screen = Robolectric.buildService(ScreenShareService::class.java, start).create().startCommand(0, 1)
        println("screen share started: ${foreground(screen.get())}, projection held ${ScreenShareService.mediaProjection != null}, wake lock held ${lockHeld()}")
        screen.destroy()
        println("screen share destroyed: projection held ${ScreenShareService.mediaProjection != null}, wake lock held ${lockHeld()}, foreground stopped ${shadowOf(screen.get()).isForegroundStopped}")

        // Focus is skipped by default. Clearing the flag makes the voice room ask for audio focus
        // and give it back on destroy.
        VoiceRoomService.skipAudioFocus = false
        val voice = Robolectric.buildService(VoiceRoomService::class.java).create().startCommand(0, 1)
        val audio = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        println("voice room started: ${foreground(voice.get())}, wake lock held ${lockHeld()}, audio focus requested ${audio.lastAudioFocusRequest != null}")
        voice.destroy()
        println("voice room destroyed: wake lock held ${lockHeld()}, audio focus given back ${audio.lastAbandonedAudioFocusRequest != null}, foreground stopped ${shadowOf(voice.get()).isForegroundStopped}")

        // The host's contacts provider, and one contact with a name and a phone
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        val resolver = app.contentResolver
        // An empty ContentValues would make SQLite insert a row with no named column, so one null
        // column is put. The provider then makes the contact.
        val rawId = resolver.insert(RawContacts.CONTENT_URI, ContentValues().apply {
            putNull(RawContacts.ACCOUNT_NAME)
        })!!.lastPathSegment!!
        for ((mime, value) in mapOf(StructuredName.CONTENT_ITEM_TYPE to "Ayşe Yılmaz", Phone.CONTENT_ITEM_TYPE to "+90 555 000 0001")) {
            resolver.insert(Data.CONTENT_URI, ContentValues().apply {
                put(Data.RAW_CONTACT_ID, rawId)
                put(Data.MIMETYPE, mime)
                put(Data.DATA1, value)
            })
        }
        // There is no selection because the provider holds only this raw contact, so the first
        // row's contact_id is the one made for it.
        val contactId = resolver.query(RawContacts.CONTENT_URI, arrayOf(RawContacts.CONTACT_ID), null, null, null)!!
            .use { it.moveToFirst(); it.getString(0) }
        println("contact $contactId put in with raw contact $rawId")

        val holder = ContactsHolder(app)
        // Sends the stored name and phone plus a second phone and an email. parse turns every kind
        // not listed here into an empty list.
        val contact = mapOf(
            "id" to contactId, "accounts" to listOf(mapOf("rawId" to rawId)), "starred" to true,
            "name" to listOf("Ayşe Yılmaz"), "phones" to listOf("+90 555 000 0001", "+90 555 000 0002"),
            "emails" to listOf("ayse@example.com"),
        )
        ContactDataCleaner(printer("contact update"), holder, ContactArguments(listOf(contact, false))).clean()
        shadowOf(Looper.getMainLooper()).idle()
        // Deletes by contact id, so every raw contact of that contact goes. The count below shows
        // what is left.
        RawContactDeleter(printer("contact delete"), holder, ContactArguments(listOf(contactId))).delete()
        shadowOf(Looper.getMainLooper()).idle()
        println("raw contacts left: ${resolver.query(RawContacts.CONTENT_URI, null, null, null, null)!!.use { it.count }}")
    }
}
