/*
 * Pairs a phone number's text with an integer type code. ContactData keeps a list of these per
 * contact.
 */
package com.Mirenix.ImportDeviceContacts;

public class ContactPhoneNumber
{
    int phoneNumberType;
    String phoneNumberString;

    /**
     * Defaults to type zero and an empty string rather than null.
     */
    public ContactPhoneNumber()
    {
        this.phoneNumberType = 0;
        this.phoneNumberString = "";
    }

    public ContactPhoneNumber(int phoneNumberType, String phoneNumberString)
    {
        this.phoneNumberType = phoneNumberType;
        this.phoneNumberString = phoneNumberString;
    }
}
