/*
 * Plain mutable holder for one contact's display name, phone number, email and address. Every
 * field starts null, and each setter stores its argument as given. ContactAccessorNewApi fills
 * only the name and phone when it loads a contact, and reads all four when it builds an insert
 * intent.
 */
package tw.com.brarario.app.taiwan_go.contacts;

/**
 * Encapsulates display name, phone number, email and address for a contact.
 * 
 */
public class ContactInfo {
    private String mDisplayName;
    private String mPhoneNumber;
    private String mEmail;
    private String mAddress;
   
    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }
    public String getDisplayName() {
        return mDisplayName;
    }
    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }
    public String getPhoneNumber() {
        return mPhoneNumber;
    }
    public String getEmail() {
        return mEmail;
    }
    public void setEmail(String email) {
        mEmail = email;
    }
    public void setAddress(String address) {
        mAddress = address;
    }
    public String getAddress() {
        return mAddress;
    }   
}
