package tw.com.brarario.app.taiwan_go.contacts;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * ContactAccessor picks a contacts implementation matching the running
 * platform version: the old Contacts API before SDK level 5, the
 * ContactsContract API from SDK level 5 onwards.
 * 
 */
public abstract class ContactAccessor {
	private static ContactAccessor sInstance;

	public static ContactAccessor getInstance() {
		if (sInstance == null) {
			String sdkVersion = Build.VERSION.SDK;
			// Build.VERSION.SDK is a string, so it is parsed before comparing; ECLAIR is SDK level
			// 5, the first level with ContactsContract.
			if (Integer.parseInt(sdkVersion) < Build.VERSION_CODES.ECLAIR) {
				return new ContactAccessorOldApi();
			} else {
				return new ContactAccessorNewApi();
			}
		}
		return sInstance;
	}

	/**
	 * Returns an intent that opens the platform's insert-contact screen filled from contactInfo.
	 */
	public abstract Intent addContact(ContentResolver resolver, ContactInfo contactInfo);

	public abstract Intent getPickContactIntent();

	/**
	 * Reads the name and phone number of the picked contact at contactUri.
	 */
	public abstract ContactInfo loadContact(ContentResolver resolver, Uri contactUri);
}
