/*
 * Contact accessor over the People table: a pick intent on People, a one-query read of name and
 * primary number, and an insert intent prefilled from a ContactInfo. addContact writes nothing
 * itself; nothing is inserted until the caller starts the returned intent.
 */
package tw.com.brarario.app.taiwan_go.contacts;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.Contacts.People;

/**
 * Contact accessor for platforms before SDK level 5, on the old Contacts API.
 * 
 */
@SuppressWarnings("deprecation")
public class ContactAccessorOldApi extends ContactAccessor {
	private static final String TAG = "ContactAccessorOldApi";

	@Override
	public Intent getPickContactIntent() {
		return new Intent(Intent.ACTION_PICK, People.CONTENT_URI);
	}

	@Override
	public ContactInfo loadContact(ContentResolver resolver, Uri contactUri) {
		// The People row carries the primary phone number, so one query gives both fields.
		ContactInfo contactInfo = new ContactInfo();
		// The projection order fixes the indexes read below: 0 is the name and 1 the number.
		Cursor cursor = resolver.query(contactUri, new String[] { People.NAME, People.NUMBER },
				null, null, null);
		try {
			// An empty cursor leaves the ContactInfo as newly built.
			if (cursor.moveToFirst()) {
				contactInfo.setDisplayName(cursor.getString(0));
				contactInfo.setPhoneNumber(cursor.getString(1));
			}
		} finally {
			// Closing in finally releases the cursor even when reading a column throws.
			cursor.close();
		}
		return contactInfo;
	}

	@Override
	public Intent addContact(ContentResolver resolver, ContactInfo contactInfo) {
		Intent addIntent = new Intent(Intent.ACTION_INSERT, People.CONTENT_URI);
		addIntent.putExtra(Contacts.Intents.Insert.NAME, contactInfo.getDisplayName());
		// Phone, email and postal address are all filed under the work type.
		addIntent.putExtra(Contacts.Intents.Insert.PHONE_TYPE, Contacts.PhonesColumns.TYPE_WORK);
		addIntent.putExtra(Contacts.Intents.Insert.PHONE, contactInfo.getPhoneNumber());
		addIntent.putExtra(Contacts.Intents.Insert.EMAIL_TYPE, Contacts.ContactMethodsColumns.TYPE_WORK);
		addIntent.putExtra(Contacts.Intents.Insert.EMAIL, contactInfo.getEmail());
		addIntent.putExtra(Contacts.Intents.Insert.POSTAL_TYPE, Contacts.ContactMethodsColumns.TYPE_WORK);
		addIntent.putExtra(Contacts.Intents.Insert.POSTAL, contactInfo.getAddress());
		return addIntent;
	}
}
