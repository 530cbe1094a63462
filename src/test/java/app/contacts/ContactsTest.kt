/*
 * Robolectric tests of the contact update and delete calls, run against the in-memory contacts
 * provider. Each test puts raw contacts in through the resolver and runs a call with a
 * ContactArguments payload. It then idles the main looper so that the posted result has reached
 * the callback before the asserts. The callback counts its deliveries and keeps the last result,
 * so each test reads one call's outcome from those two fields.
 */
package app.contacts

import android.content.ContentValues
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.GroupMembership
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts

import callback.ResultCallback
import invocation.ContactArguments
import provider.ContactsProvider

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Suppress("UNCHECKED_CAST")
class ContactsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val resolver = app.contentResolver
    private lateinit var holder: ContactsHolder
    private var calls = 0
    private var received: Any? = null
    private val callback = object : ResultCallback {
        override fun success(result: Any?) {
            calls++
            received = result
        }
    }

    @Before
    fun setUp() {
        // Routes the contacts authority to the in-memory tables. Both the test's resolver and the
        // one the holder publishes then reach them.
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        holder = ContactsHolder(app)
    }

    private fun insert(rawId: String, mime: String, value: String) = resolver.insert(Data.CONTENT_URI, ContentValues().apply {
        put(Data.RAW_CONTACT_ID, rawId)
        put(Data.MIMETYPE, mime)
        put(Data.DATA1, value)
    })

    /** Puts in a raw contact with a name and a phone; gives its id and its contact's id. */
    private fun putContact(contactId: String? = null): Pair<String, String> {
        // Without a contact id, the provider makes a new contact. Passing an id attaches another
        // raw contact to an existing contact, as the delete test does.
        val rawId = resolver.insert(RawContacts.CONTENT_URI, ContentValues().apply {
            put(RawContacts.CONTACT_ID, contactId)
        })!!.lastPathSegment!!
        insert(rawId, StructuredName.CONTENT_ITEM_TYPE, "Ayşe")
        insert(rawId, Phone.CONTENT_ITEM_TYPE, "111")
        // The contact id is read back because the provider assigns it.
        val id = resolver.query(RawContacts.CONTENT_URI, arrayOf(RawContacts.CONTACT_ID), "_id=?", arrayOf(rawId), null)!!
            .use { it.moveToFirst(); it.getString(0) }
        return rawId to id
    }

    private fun clean(contact: Map<String, Any?>, groupsToo: Boolean = false): Map<String, Any?>? {
        // The payload is a two-item list: the contact map first, then the groupsToo flag.
        ContactDataCleaner(callback, holder, ContactArguments(listOf(contact, groupsToo))).clean()
        // Idling runs work posted to the main thread, so received holds this call's result, cast
        // to a map or null.
        shadowOf(Looper.getMainLooper()).idle()
        return received as Map<String, Any?>?
    }

    private fun delete(contactIds: List<String>) {
        RawContactDeleter(callback, holder, ContactArguments(contactIds)).delete()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Counts every row of the table, with no selection.
     */
    private fun count(uri: android.net.Uri) = resolver.query(uri, null, null, null, null)!!.use { it.count }

    @Test
    fun cleanReplacesKindsSetsStarredAndReturnsContact() {
        // Only phones and emails are sent. The name stored by putContact comes back empty, so sent
        // kinds replace the stored rows and unsent kinds end up empty.
        val (rawId, id) = putContact()
        val updated = clean(mapOf(
            "id" to id, "accounts" to listOf(mapOf("rawId" to rawId)), "starred" to true,
            "phones" to listOf("222", "333"), "emails" to listOf("a@b.c"),
        ))!!
        assertEquals(id, updated["id"])
        assertEquals(true, updated["starred"])
        assertEquals(listOf<String>(), updated["name"])
        assertEquals(listOf("222", "333"), updated["phones"])
        assertEquals(listOf("a@b.c"), updated["emails"])
    }

    @Test
    fun deleteRemovesEveryRawContactOfTheContact() {
        // Two raw contacts share the first contact and a third has its own. Deleting the first
        // contact leaves one raw contact with its two data rows, and the callback gets null
        // exactly once.
        val (_, id) = putContact()
        putContact(id)
        putContact()
        delete(listOf(id))
        assertEquals(1, calls)
        assertNull(received)
        assertEquals(1, count(RawContacts.CONTENT_URI))
        assertEquals(2, count(Data.CONTENT_URI))
    }

    @Test
    fun photoIsWrittenKeptByItsUriAndRemovedWithoutBoth() {
        val (rawId, id) = putContact()
        val contact = mapOf("id" to id, "accounts" to listOf(mapOf("rawId" to rawId)))
        // Runs three calls. Sending bytes writes a photo that returns as thumbnail with a uri.
        // Sending only that uri keeps the photo and returns it as photo. Sending neither leaves
        // photoUri null.
        val photo = byteArrayOf(1, 2, 3)
        val written = clean(contact + ("photo" to photo))!!
        assertArrayEquals(photo, written["thumbnail"] as ByteArray)
        assertNotNull(written["photoUri"])
        assertArrayEquals(photo, clean(contact + ("photoUri" to written["photoUri"]))!!["photo"] as ByteArray)
        assertNull(clean(contact)!!["photoUri"])
    }

    @Test
    fun groupMembershipsGoOnlyWithGroupsToo() {
        val (rawId, id) = putContact()
        insert(rawId, GroupMembership.CONTENT_ITEM_TYPE, "7")
        val contact = mapOf("id" to id, "accounts" to listOf(mapOf("rawId" to rawId)))
        // Without groupsToo, the stored membership "7" comes back. With groupsToo, the groups list
        // is empty.
        assertEquals(listOf("7"), clean(contact)!!["groups"])
        assertEquals(listOf<String>(), clean(contact, groupsToo = true)!!["groups"])
    }

    @Test
    fun goneRawContactGivesNull() {
        val (_, id) = putContact()
        // received is set first so that the null assertion proves the call delivered null rather
        // than nothing.
        received = "none"
        assertNull(clean(mapOf("id" to id, "accounts" to listOf(mapOf("rawId" to "99")))))
    }

    @Test
    fun emptyDeleteStillReportsSuccess() {
        // An empty id list still gets exactly one callback.
        delete(listOf())
        assertEquals(1, calls)
    }
}
