/*
 * Holds one email address of a contact, kept in a list on ContactData.
 */
package com.Mirenix.ImportDeviceContacts;

public class ContactEmailAddress
{
    String ADDRESS;
    int TYPE;
    String LABEL;

    /**
     * The defaults leave strings empty rather than null, and TYPE zero.
     */
    public ContactEmailAddress()
    {
        this.ADDRESS = "";
        this.TYPE = 0;
        this.LABEL = "";
    }

    public ContactEmailAddress(String ADDRESS, int TYPE, String LABEL)
    {
        this.ADDRESS = ADDRESS;
        this.TYPE = TYPE;
        this.LABEL = LABEL;
    }
}
