/*
 * Holds the parts of a contact's name, including phonetic forms, each starting as an empty string
 * rather than null.
 */
package com.Mirenix.ImportDeviceContacts;

public class ContactStructuredName
{
    String DISPLAY_NAME = "";
    String GIVEN_NAME = "";
    String FAMILY_NAME = "";
    String PREFIX = "";
    String MIDDLE_NAME = "";
    String SUFFIX = "";
    String PHONETIC_GIVEN_NAME = "";
    String PHONETIC_MIDDLE_NAME = "";
    String PHONETIC_FAMILY_NAME = "";
}
