package com.Mirenix.ImportDeviceContacts;

import java.util.ArrayList;
import java.util.List;

//One object of this class contains all information of one raw contact
public class ContactData
{
    boolean selectedForUpload = false;
    /**
     * Nested objects are created up front, so their fields can be set directly.
     */
    ContactNameAndRowID contactNameAndRowID = new ContactNameAndRowID();
    ContactStructuredName contactStructuredName = new ContactStructuredName();
    /**
     * Lists start empty, not null, so callers can add or iterate without checks.
     */
    List<ContactPhoneNumber> contactPhoneNumbers = new ArrayList<>();
    List<ContactAddress> contactAddresses = new ArrayList<>();
    List<ContactEmailAddress> contactEmailAddresses = new ArrayList<>();
    int spouseIndexIndicator = -1;//-1 mean not selected, 0 means selected;>0 means same spouse as the n-th contact in the ListContactData
    long spouseContactID = -1;
    String notes = "";
    String primaryDateOfBirth = "";
    boolean alreadyUploaded = false;
    String sortKey = "";
}
