/*
 * Deletes every raw contact belonging to each given contact id in one provider batch, then reports
 * success with a null value on the main thread.
 */
package app.contacts

import callback.ResultCallback
import invocation.ContactArguments

import android.provider.ContactsContract

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Verilen contact_id'lere ait tüm raw contact kayıtlarını tek batch'te siler.

class RawContactDeleter(
    private val result: ResultCallback,
    private val contactsHolder: ContactsHolder,
    private val arguments: ContactArguments,
) {
    fun delete() {
        val resolver = ContactsHolder.resolver!!
        val contactIds = arguments.payload as List<String>
        val ops = ArrayList<android.content.ContentProviderOperation>()
        // Each id gets its own delete operation, matched on RawContacts.CONTACT_ID.
        for (contactId in contactIds) {
            ops.add(android.content.ContentProviderOperation.newDelete(
                ContactsContract.RawContacts.CONTENT_URI,
            ).withSelection(
                "${ContactsContract.RawContacts.CONTACT_ID}=?",
                arrayOf(contactId),
            ).build())
        }
        resolver.applyBatch(ContactsContract.AUTHORITY, ops)
        // This is posted only after applyBatch returns, so an exception thrown by the batch means
        // no result is sent.
        contactsHolder.scope.launch(Dispatchers.Main) { result.success(null) }
    }
}
