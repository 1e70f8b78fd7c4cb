/*
 * Implements the contacts accessor on the ContactsContract provider. It builds the intent for
 * picking a contact, reads a picked contact's name and first-ranked phone number through two
 * queries, and builds a prefilled insert intent from a ContactInfo. The pick URI is resolved once,
 * by reflection, in a static initializer and shared by every instance.
 */
package tw.com.brarario.app.taiwan_go.contacts;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;

/**
 * Contact accessor for SDK level 5 onwards. The pick URI is looked up
 * through reflection on the Contacts API of Android 2.0 (SDK level 5).
 * 
 */
public class ContactAccessorNewApi extends ContactAccessor {
	private static final String TAG = "ContactAccessorNewApi";

	/**
	 * Holds the Contacts class found by name in the static block; it is used only there to read
	 * the CONTENT_URI field.
	 */
	private static Class clazz;

	private static Uri CONTENT_URI;

	static {
		// Any failure, including a missing class or field, is only logged, and CONTENT_URI then
		// stays null.
		try {
			clazz = Class.forName("android.provider.ContactsContract$Contacts");
			CONTENT_URI = (Uri) clazz.getField("CONTENT_URI").get(clazz);
		} catch (Throwable t) {
			Log.e(TAG, "Exception when determining CONTENT_URI", t);
		}
	}

	@Override
	public Intent getPickContactIntent() {
		// Whatever the static block resolved is used as the data URI, so a failed lookup yields a
		// pick intent with a null URI.
		return new Intent(Intent.ACTION_PICK, CONTENT_URI);
	}

	@Override
	public ContactInfo loadContact(ContentResolver resolver, Uri contactUri) {
		ContactInfo contactInfo = new ContactInfo();
		// The first query reads the contact's row id and display name from the picked URI, and
		// takes only the first row.
		Cursor cursor = resolver.query(contactUri, new String[] { PhoneLookup._ID,
				PhoneLookup.DISPLAY_NAME }, null, null, null);

		// Stays -1 when the first query returns no row; the phone query below still runs with that
		// id.
		long contactId = -1;

		try {
			if (cursor.moveToFirst()) {
				contactId = cursor.getLong(0);
				contactInfo.setDisplayName(cursor.getString(1));
			}
		} finally {
			cursor.close();
		}

		// Filters phones by the contact id. It sorts by IS_SUPER_PRIMARY descending so the default
		// number comes first, and keeps only that first number. Email and address are never loaded
		// here.
		cursor = resolver.query(Phone.CONTENT_URI, new String[] { Phone.NUMBER }, Phone.CONTACT_ID
				+ '=' + contactId, null, Phone.IS_SUPER_PRIMARY + " DESC");
		try {
			if (cursor.moveToFirst()) {
				contactInfo.setPhoneNumber(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		return contactInfo;
	}

	@Override
	public Intent addContact(ContentResolver resolver, ContactInfo contactInfo) {
		// Only builds an ACTION_INSERT intent for the caller to start. The resolver is not used,
		// and all three contact details are typed as work entries.
		Intent addIntent = new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI);
		addIntent.putExtra(ContactsContract.Intents.Insert.NAME, contactInfo.getDisplayName());
		addIntent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, Phone.TYPE_WORK);
		addIntent.putExtra(ContactsContract.Intents.Insert.PHONE, contactInfo.getPhoneNumber());
		addIntent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, Email.TYPE_WORK);
		addIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, contactInfo.getEmail());
		addIntent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, StructuredPostal.TYPE_WORK);
		addIntent.putExtra(ContactsContract.Intents.Insert.POSTAL, contactInfo.getAddress());
		return addIntent;
	}
}
