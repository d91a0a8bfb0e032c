/*
 * Holds a contact's identifiers, display name, nickname and a phone-number flag. ContactData
 * embeds one of these for each raw contact it describes.
 */
package com.Mirenix.ImportDeviceContacts;

public class ContactNameAndRowID
{
    public long CONTACT_ID;
    public long RAW_CONTACT_ID;
    public String DISPLAY_NAME;
    public String NICKNAME;
    public boolean hasPhoneNumber;

    public ContactNameAndRowID()
    {
        this.CONTACT_ID = 0;
        this.RAW_CONTACT_ID = 0;
        this.DISPLAY_NAME = "";
        this.NICKNAME = "";
        this.hasPhoneNumber = false;
    }

    /**
     * RAW_CONTACT_ID, NICKNAME and hasPhoneNumber get the same defaults as in the no-argument
     * constructor.
     */
    public ContactNameAndRowID(long CONTACT_ID, String DISPLAY_NAME)
    {
        this.CONTACT_ID = CONTACT_ID;
        this.RAW_CONTACT_ID = 0;
        this.DISPLAY_NAME = DISPLAY_NAME;
        this.NICKNAME = "";
        this.hasPhoneNumber = false;
    }
}
