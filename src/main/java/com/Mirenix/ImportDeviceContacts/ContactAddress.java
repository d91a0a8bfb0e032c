/*
 * Holds one postal address of a contact. ContactData keeps a list of these, and each field starts
 * empty or zero.
 */
package com.Mirenix.ImportDeviceContacts;

public class ContactAddress
{
    String FORMATTED_ADDRESS = "";
    int TYPE = 0;
    String LABEL = "";
    String STREET = "";
    String POBOX = "";
    String NEIGHBORHOOD = "";
    String CITY = "";
    String REGION = "";
    String POSTCODE = "";
    String COUNTRY = "";
}
