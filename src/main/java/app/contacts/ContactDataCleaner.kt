/*
 * Replaces the editable data of one existing contact with freshly parsed values, then returns the
 * contact as it is now stored. clean() queues deletes for the contact's current data rows and lets
 * ContactWriter append the new rows to the same list, so deletes and inserts reach the provider in
 * one applyBatch call. The starred flag is written separately afterwards. The contact is then
 * queried again by raw contact id and handed to the callback on the main thread.
 */
package app.contacts

import callback.ResultCallback
import contactdata.ContactParser
import contactdata.ContactWriter
import invocation.ContactArguments

import android.provider.ContactsContract

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// ── Kişi Güncelleme ──────────────────────────────────────────────────

class ContactDataCleaner(
    private val result: ResultCallback,
    private val contactsHolder: ContactsHolder,
    private val arguments: ContactArguments,
) {
    fun clean() {
        // The payload is expected as a list of a contact map followed by a Boolean. A shorter list
        // or other element types throw here, before anything is written.
        val argumentList = arguments.payload as List<Any>
        val contactMap = argumentList[0] as Map<String, Any>
        val groupsToo = argumentList[1] as Boolean
        val resolver = ContactsHolder.resolver!!
        val ops = ArrayList<android.content.ContentProviderOperation>()
        val contactData = ContactParser.parse(contactMap)
        val contactId = contactData.contactId
        // New rows target the first account's raw contact only. first() throws if the parsed
        // contact has no accounts.
        val rawContactId = contactData.accounts.first().rawId

        val mimesToDelete = arrayOf(
            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
        )
        // The deletes match on CONTACT_ID, so they reach the data rows of every raw contact joined
        // into this contact, not only rawContactId. The IN clause has ten placeholders, and their
        // number must stay equal to the size of mimesToDelete.
        ops.add(android.content.ContentProviderOperation.newDelete(
            ContactsContract.Data.CONTENT_URI,
        ).withSelection(
            "${ContactsContract.Data.CONTACT_ID}=? and ${ContactsContract.Data.MIMETYPE} in (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            arrayOf(contactId, *mimesToDelete),
        ).build())

        // The photo row is kept whenever a photo or a photoUri is given. It is deleted only when
        // both are null.
        if (contactData.photo == null && contactData.photoUri == null) {
            ops.add(android.content.ContentProviderOperation.newDelete(
                ContactsContract.Data.CONTENT_URI,
            ).withSelection(
                "${ContactsContract.Data.CONTACT_ID}=? and ${ContactsContract.Data.MIMETYPE}=?",
                arrayOf(contactId, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE),
            ).build())
        }

        if (groupsToo) {
            ops.add(android.content.ContentProviderOperation.newDelete(
                ContactsContract.Data.CONTENT_URI,
            ).withSelection(
                "${ContactsContract.Data.CONTACT_ID}=? and ${ContactsContract.Data.MIMETYPE}=?",
                arrayOf(contactId, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE),
            ).build())
        }

        ContactWriter.appendFields(contactData, ops, rawContactId)
        contactData.photo?.let { ContactWriter.writePhoto(resolver, it, rawContactId.toLong()) }
        // applyBatch runs the operations in list order, so the deletes queued above complete
        // before the appended inserts.
        resolver.applyBatch(ContactsContract.AUTHORITY, ops)

        // STARRED belongs to the Contacts table rather than Data, so it is set by a separate
        // update after the batch.
        val starValues = android.content.ContentValues()
        starValues.put(ContactsContract.Contacts.STARRED, if (contactData.starred) 1 else 0)
        resolver.update(
            ContactsContract.Contacts.CONTENT_URI, starValues,
            "${ContactsContract.Contacts._ID}=?", arrayOf(contactId),
        )

        val updated = ContactWriter.query(
            resolver, selectedRawContactId = rawContactId,
            withThumbnails = true, photoHiRes = true,
            groups = true, accounts = false,
            organizations = true, displayNames = true,
            phones = true, emails = true,
        )
        // An empty query result is reported as success(null), not as an error.
        val contact = if (updated.isEmpty()) null else updated[0]
        contactsHolder.scope.launch(Dispatchers.Main) { result.success(contact) }
    }
}
