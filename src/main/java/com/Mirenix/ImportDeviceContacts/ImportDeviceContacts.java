/*
 * Reads the device's visible contacts through the Android contacts provider and turns them into a
 * JSON array of contact objects, reporting failures through flags on the returned result instead
 * of throwing. GetDeviceContacts drives the flow: it takes the content resolver, lists visible
 * contacts, fills in each one's name, phones, addresses, emails and birthday, drops those with an
 * empty given name, sorts by given then family name, and serializes. The resolver field and the
 * contact list are shared state, so the per-contact queries work only after GetDeviceContacts has
 * set them. The name lookup must run before the phone, address, email and birthday queries,
 * because it records the raw contact ID those queries filter on. Every query helper except the
 * birthday lookup catches its own exceptions, writes a prefixed message into the result and
 * returns what it gathered, so a later failure overwrites an earlier message.
 */
package com.Mirenix.ImportDeviceContacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each call to GetDeviceContacts reassigns cr and contactDatas, so an instance holds only the
 * contacts from its latest run.
 */
public class ImportDeviceContacts {

    private Context context;
    /**
     * Resolver used by every provider query. It stays null until GetDeviceContacts assigns it, so
     * a query helper called before that fails inside its own try block and reports an error, or
     * returns "" in the case of GetDateOfBirth.
     */
    private ContentResolver cr;

    /**
     * Built by GetContacts and then changed in place: GetContactsList fills and prunes it, the
     * sort reorders it, and BuildJSONObject reads it in that final order.
     */
    private List<ContactData> contactDatas;


    /**
     * Only stores the context; no provider access happens until GetDeviceContacts runs.
     */
    public ImportDeviceContacts(Context context) {
        this.context = context;
    }


    /**
     * Returns the result object instead of letting an Exception escape. errorOccurred can be true
     * while resultJson still holds data, because the helpers record an error and carry on.
     */
    public ImportDeviceContactResult GetDeviceContacts() {

        ImportDeviceContactResult result = new ImportDeviceContactResult();


        try {
            // The flag and message are reset at the start, so any message present afterwards comes
            // from this run.
            result.errorOccurred = false;
            result.errorMessage = "";
            // Taken here rather than in the constructor; every query helper reads it from the
            // field.
            cr = this.context.getContentResolver();

            // GetContacts returns an empty list rather than null when its query fails, so the
            // later steps still run, just over zero contacts.
            contactDatas = GetContacts(result);


            // Structured Name
            // Phone
            // Address
            // Email
            // Birth Date
            GetContactsList(result);

            // Runs after GetContactsList, so it sorts the pruned list by the upper-cased "given
            // family" key and replaces the provider's display-name order. For example, "ANN LEE"
            // sorts before "BOB ADAMS" even when the display names would order them the other way.
            Collections.sort(contactDatas,new Comparator<ContactData>() {
                @Override
                public int compare(ContactData lhs,ContactData rhs) {
                    return lhs.sortKey.compareTo(rhs.sortKey);
                }
            });


            // Serializes the sorted list; an error recorded by an earlier step stays in the result
            // alongside the JSON.
            BuildJSONObject(result);

        } catch (Exception e) {
            result.errorOccurred = true;
            // getMessage can return null, so errorMessage may be null after this catch.
            result.errorMessage = e.getMessage();
        }

        return result;
    }


    /**
     * Makes one pass over contactDatas. For each contact it runs the structured-name query first,
     * because that query writes RAW_CONTACT_ID onto contactNameAndRowID, and the phone, address,
     * email and birthday queries read it. Failures inside the helpers are recorded in result and
     * the loop continues. An exception thrown directly in this method ends the loop and also skips
     * the pruning pass.
     */
    public void GetContactsList(ImportDeviceContactResult result) {
        try {

            for (ContactData contactData : contactDatas) {

                //
                // STRUCTURED NAME
                //
                contactData.contactStructuredName = GetContactStructuredName(contactData.contactNameAndRowID, contactData, result);
                // Example: given "Ann" and family "Lee" give the key "ANN LEE", so the later sort
                // orders by given name first.
                contactData.sortKey = (contactData.contactStructuredName.GIVEN_NAME + " " + contactData.contactStructuredName.FAMILY_NAME).toUpperCase();


                //
                // PHONE NUMBER
                //
                if (contactData.contactNameAndRowID.hasPhoneNumber) {
                    // Queried only when the provider's phone flag was positive; otherwise
                    // contactPhoneNumbers is left as ContactData initialised it.
                    contactData.contactPhoneNumbers = GetContactPhoneNumbers(contactData.contactNameAndRowID.CONTACT_ID, contactData.contactNameAndRowID.RAW_CONTACT_ID, result);
                }

                //
                // CONTACT ADDRESS(es)
                //
                contactData.contactAddresses = GetContactAddresses(contactData.contactNameAndRowID.CONTACT_ID, contactData.contactNameAndRowID.RAW_CONTACT_ID, result);


                //
                // CONTACT EMAIL
                //
                contactData.contactEmailAddresses = GetContactEmailAddresses(contactData.contactNameAndRowID.CONTACT_ID, contactData.contactNameAndRowID.RAW_CONTACT_ID, result);


                //
                // CONTACT DATE OF BIRTH
                //
                contactData.primaryDateOfBirth = GetDateOfBirth(contactData.contactNameAndRowID.CONTACT_ID, contactData.contactNameAndRowID.RAW_CONTACT_ID);

            }

            // Walks backwards so that removing index i never shifts an element that has not yet
            // been checked. Contacts whose chosen name row has an empty given name are dropped
            // here.
            for (int i = contactDatas.size() - 1; i >= 0; i--) {
                if (contactDatas.get(i).contactStructuredName.GIVEN_NAME.length() == 0) {
                    contactDatas.remove(i);
                }
            }
        } catch (Exception e) {
            result.errorOccurred = true;
            result.errorMessage = "GetContactsList - " + e.getMessage();
        }
    }


    /**
     * Returns the first entry of the requested type whose digits come to 7 or 10 characters. An
     * entry of that type with any other length is skipped and the search goes on, and "" is
     * returned if nothing qualifies. For example, "5551234567" of the requested type has 10 digits
     * and is returned as is, while a 5-digit entry of that type is passed over.
     */
    public String FindPhoneNumber(int phoneType, List<ContactPhoneNumber> list) {
        // If there is a phone number of given type, return its value
        // else left blank.
        // length must be 7 OR 10
        String pn = "";
        if (list.size() > 0) {
            for (ContactPhoneNumber cpn : list) {
                if (cpn.phoneNumberType == phoneType) {
                    pn = PullOnlyNumbers(cpn.phoneNumberString);

                    // remove US country code if necessary
                    if (pn.length() == 11 && pn.startsWith("1")) {
                        pn = cpn.phoneNumberString.substring(1);
                    }

                    if (pn.length() == 7 || pn.length() == 10) {
                        return pn;
                    }
                }
            }
        }
        return "";
    }


    /**
     * Returns the first address whose TYPE matches, or a new ContactAddress when none does. The
     * caller then tests its STREET to decide whether to fall back to another address.
     */
    public ContactAddress FindAddress(int addressType, List<ContactAddress> list) {
        if (list.size() > 0) {
            for (ContactAddress ca : list) {
                if (ca.TYPE == addressType)
                    return ca;
            }
        }
        return new ContactAddress();
    }


    /**
     * Lists contacts from the aggregated Contacts table, ordered by upper-cased display name,
     * keeping only rows whose IN_VISIBLE_GROUP reads "1". Each kept contact carries its contact
     * ID, display name and phone flag. RAW_CONTACT_ID is later set by the structured-name lookup.
     */
    public List<ContactData> GetContacts(ImportDeviceContactResult result) {
        List<ContactData> list = new ArrayList<ContactData>();
        try {
            Cursor cur = cr.query(
                    ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts.IN_VISIBLE_GROUP, ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER},
                    null, null, "upper(display_name) ASC");

            if (cur.getCount() > 0) {
                int ColumnInVisibleGroup = cur.getColumnIndex(ContactsContract.Contacts.IN_VISIBLE_GROUP);
                int ColumnDisplayName = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                int ColumnID = cur.getColumnIndex(ContactsContract.Contacts._ID);
                int ColumnHasPhoneNumber = cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);

                while (cur.moveToNext()) {
                    // make sure Contact is in visible group
                    String visGrp = FixNull(cur.getString(ColumnInVisibleGroup));

                    if ( visGrp.equals("1") ) {
                        ContactData contactData = new ContactData();

                        long contactId = cur.getLong(ColumnID);
                        String fullName = FixNull(cur.getString(ColumnDisplayName));
                        contactData.contactNameAndRowID.DISPLAY_NAME = fullName;

                        ContactNameAndRowID contact = new ContactNameAndRowID(contactId, fullName);

                        String hasPhoneNumberFlag = cur.getString(ColumnHasPhoneNumber);

                        // parseInt throws on a null or non-numeric flag. The catch then ends the
                        // scan, records a "GetContact - " message and returns the contacts
                        // gathered so far.
                        if (Integer.parseInt(hasPhoneNumberFlag) > 0) {
                            contact.hasPhoneNumber = true;
                        }

                        // From here contactData and contact share one ContactNameAndRowID, so the
                        // later RAW_CONTACT_ID and NICKNAME writes reach the object stored in the
                        // list.
                        contactData.contactNameAndRowID = contact;

                        list.add(contactData);
                    }
                }
            }
            cur.close();
        } catch (Exception e) {
            result.errorOccurred = true;
            result.errorMessage = "GetContact - " + e.getMessage();
        }
        return list;
    }


    /**
     * Reads the StructuredName rows for the contact ID, ordered by family then given name, and
     * takes the fields from each row that matches the contact's display name; when several rows
     * match, the last one wins. As side effects it sets RAW_CONTACT_ID and NICKNAME on the
     * ContactNameAndRowID passed in as result. It returns a ContactStructuredName even on error,
     * holding whatever fields were set before the failure.
     */
    public ContactStructuredName GetContactStructuredName(ContactNameAndRowID result, ContactData data, ImportDeviceContactResult errorResult) {
        ContactStructuredName contactStructuredName = new ContactStructuredName();

        // Tracks the display name and row number so the error message points at the row being
        // read, for example "Ann Lee - 2". It stays "0" if the failure comes before the first row.
        String watchVar = String.valueOf(0);

        try {
            Cursor cur = cr.query(
                    ContactsContract.Data.CONTENT_URI,
                    null,
                    "mimetype='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' and " + ContactsContract.Data.CONTACT_ID + " = " + result.CONTACT_ID,
                    null, "data3 ASC,data2 ASC");


            // When there are no name rows, the else branch only closes the cursor, so neither the
            // raw contact ID nor any nickname is looked up.
            if (cur.getCount() > 0) {

                int ColumnGivenName = cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                int ColumnMiddleName = cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME);
                int ColumnFamilyName = cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
                int ColumnDisplayName = cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
                int ColumnPrefix = cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX);
                int ColumnSuffix = cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX);

                int ColumnPhoneticGivenName = cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME);
                int ColumnPhoneticMiddleName = cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME);
                int ColumnPhoneticFamilyName = cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME);
                int ColumnRowID = cur.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);

                int rowCounter = 0;
                while (cur.moveToNext()) {
                    rowCounter++;
                    watchVar = result.DISPLAY_NAME + " - " + rowCounter;

                    // The query's selection already limits rows to the StructuredName mimetype, so
                    // this test passes for every row returned.
                    String mimetype = FixNull(cur.getString(cur.getColumnIndex(ContactsContract.Data.MIMETYPE)));

                    // data2 fn
                    // data5 mn
                    // data3 ln
                    if (mimetype.equals(FixNull(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE))) {

                        // Builds "given [middle ]family". Given "Ann", middle "B" and family "Lee"
                        // give "Ann B Lee"; without a middle name the result is "Ann Lee". Only
                        // the family part is trimmed.
                        String assembeledName = FixNull(cur.getString(ColumnGivenName)) + " ";
                        String checkMN = FixNull(cur.getString(ColumnMiddleName));
                        if (checkMN.length() > 0)
                            assembeledName = assembeledName + FixNull(cur.getString(ColumnMiddleName)) + " ";
                        assembeledName += FixNull(cur.getString(ColumnFamilyName)).trim();

                        // A row matches if its own display name equals the contact's display name
                        // exactly, or if the assembled name equals the trimmed display name. For
                        // example, a display name "Ann Lee " fails the first test but passes the
                        // second against "Ann Lee".
                        if (FixNull(cur.getString(ColumnDisplayName)).equals(FixNull(result.DISPLAY_NAME)) || FixNull(assembeledName).equals(FixNull(result.DISPLAY_NAME.trim()))) {
                            contactStructuredName.GIVEN_NAME = FixNull(cur.getString(ColumnGivenName));
                            contactStructuredName.FAMILY_NAME = FixNull(cur.getString(ColumnFamilyName));
                            contactStructuredName.PREFIX = FixNull(cur.getString(ColumnPrefix));
                            contactStructuredName.MIDDLE_NAME = FixNull(cur.getString(ColumnMiddleName));
                            contactStructuredName.SUFFIX = FixNull(cur.getString(ColumnSuffix));
                            contactStructuredName.PHONETIC_GIVEN_NAME = FixNull(cur.getString(ColumnPhoneticGivenName));
                            contactStructuredName.PHONETIC_MIDDLE_NAME = FixNull(cur.getString(ColumnPhoneticMiddleName));
                            contactStructuredName.PHONETIC_FAMILY_NAME = FixNull(cur.getString(ColumnPhoneticFamilyName));
                            // This raw ID marks which raw contact's phones, addresses, emails and
                            // birthday count as local in the later queries.
                            result.RAW_CONTACT_ID = cur.getLong(ColumnRowID);
                        }
                    }
                }

                cur.close();


                // NICKNAME
                Cursor nicknameCursor;
                // Looks for a nickname on the chosen raw contact first; with several nickname
                // rows, the last one read wins.
                nicknameCursor = cr.query(
                        ContactsContract.Data.CONTENT_URI,
                        null,
                        "mimetype='" + ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE + "'  and " + ContactsContract.Data.RAW_CONTACT_ID + " = " + result.RAW_CONTACT_ID,
                        null,
                        null);

                if (nicknameCursor.getCount() > 0) {
                    int ColumnRawNickName = nicknameCursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME);
                    while (nicknameCursor.moveToNext()) {
                        result.NICKNAME = FixNull(nicknameCursor.getString(ColumnRawNickName));
                    }
                }
                nicknameCursor.close();


                // Falls back to nickname rows across the whole aggregated contact only when the
                // raw contact gave none.
                if (result.NICKNAME.length() == 0) {
                    nicknameCursor = cr.query(
                            ContactsContract.Data.CONTENT_URI,
                            null,
                            "mimetype='" + ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE + "' and " + ContactsContract.Data.CONTACT_ID + " = " + result.CONTACT_ID,
                            null,
                            null);

                    if (nicknameCursor.getCount() > 0) {
                        int ColumnContactNickName = nicknameCursor.getColumnIndex(ContactsContract.Data.DATA1);
                        while (nicknameCursor.moveToNext()) {
                            result.NICKNAME = FixNull(nicknameCursor.getString(nicknameCursor.getColumnIndex(ContactsContract.Data.DATA1)));
                        }
                    }
                    nicknameCursor.close();
                }
            } else {
                cur.close();
            }
        } catch (Exception e) {
            errorResult.errorOccurred = true;
            // The message carries watchVar so the failing contact and row can be identified.
            errorResult.errorMessage = "GetContactStructuredName - " + watchVar + " - " + e.getMessage();
        }
        return contactStructuredName;
    }


    /**
     * Collects phone numbers in two passes: first those on the local raw contact, then those on
     * the contact's other raw contacts, so local numbers come first in the list. Each number is
     * reduced to digits by StripFormatting before it is stored with its provider type code; for
     * example, "(555) 123-4567" becomes "5551234567". If the second query fails, the list still
     * holds the first pass's numbers.
     */
    public List<ContactPhoneNumber> GetContactPhoneNumbers(long CONTACT_ID, long RAW_CONTACT_ID, ImportDeviceContactResult errorResult) {
        List<ContactPhoneNumber> list = new ArrayList<ContactPhoneNumber>();
        try {
            //  1) Local Contact Phone Number
            Cursor pCur;
            pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " = ?",
                    new String[]{String.valueOf(RAW_CONTACT_ID)}, null);

            // Column indexes are looked up once per cursor, since they are the same for every row.
            if (pCur.getCount() > 0) {
                int ColumnPhoneNumber = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int ColumnPhoneType = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                while (pCur.moveToNext()) {
                    String phoneNumber = FixNull(pCur.getString(ColumnPhoneNumber));
                    int phoneType = pCur.getInt(ColumnPhoneType);
                    phoneNumber = StripFormatting(phoneNumber);
                    list.add(new ContactPhoneNumber(phoneType, phoneNumber));
                }
            }
            pCur.close();


            //  2) Synced Contact Phone Number
            pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? and " + ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " != ?",
                    new String[]{String.valueOf(CONTACT_ID), String.valueOf(RAW_CONTACT_ID)}, null);

            if (pCur.getCount() > 0) {
                int ColumnPhoneNumber = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int ColumnPhoneType = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                while (pCur.moveToNext()) {
                    String phoneNumber = FixNull(pCur.getString(ColumnPhoneNumber));
                    int phoneType = pCur.getInt(ColumnPhoneType);
                    phoneNumber = StripFormatting(phoneNumber);
                    list.add(new ContactPhoneNumber(phoneType, phoneNumber));
                }
            }
            pCur.close();

        } catch (Exception e) {
            errorResult.errorOccurred = true;
            errorResult.errorMessage = "GetContactPhoneNumbers - " + e.getMessage();
        }
        return list;
    }


    /**
     * Uses the same two-pass order as the phone lookup: addresses on the local raw contact, then
     * those on the contact's other raw contacts. Each row becomes a ContactAddress, and every text
     * column goes through FixNull, so those fields hold "" rather than null.
     */
    public List<ContactAddress> GetContactAddresses(long CONTACT_ID, long RAW_CONTACT_ID, ImportDeviceContactResult errorResult) {
        List<ContactAddress> list = new ArrayList<ContactAddress>();
        try {
            // LOCAL ENTRY
            Cursor addCur = this.cr.query(
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI
                    , null
                    , ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID + " = ?"
                    , new String[]{String.valueOf(RAW_CONTACT_ID)}
                    , null);

            if (addCur.getCount() > 0) {
                int ColumnFormattedAddress = addCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS),
                        ColumnType = addCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE),
                        ColumnLabel = addCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL),
                        ColumnStreet = addCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET),
                        ColumnPOBox = addCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX),
                        ColumnNeighborhood = addCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD),
                        ColumnCity = addCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY),
                        ColumnRegion = addCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION),
                        ColumnPostCode = addCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE),
                        ColumnCountry = addCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);

                while (addCur.moveToNext()) {
                    ContactAddress adr = new ContactAddress();
                    adr.FORMATTED_ADDRESS = FixNull(addCur.getString(ColumnFormattedAddress));
                    adr.TYPE = addCur.getInt(ColumnType);
                    adr.LABEL = FixNull(addCur.getString(ColumnLabel));
                    adr.STREET = FixNull(addCur.getString(ColumnStreet));
                    adr.POBOX = FixNull(addCur.getString(ColumnPOBox));
                    adr.NEIGHBORHOOD = FixNull(addCur.getString(ColumnNeighborhood));
                    adr.CITY = FixNull(addCur.getString(ColumnCity));
                    adr.REGION = FixNull(addCur.getString(ColumnRegion));
                    adr.POSTCODE = FixNull(addCur.getString(ColumnPostCode));
                    adr.COUNTRY = FixNull(addCur.getString(ColumnCountry));
                    list.add(adr);
                }
            }
            addCur.close();

            // SYNCED ENTRY
            addCur = this.cr.query(
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI
                    , null
                    , ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ? and " + ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID + " != ?"
                    , new String[]{String.valueOf(CONTACT_ID), String.valueOf(RAW_CONTACT_ID)}
                    , null);

            if (addCur.getCount() > 0) {
                int ColumnFormattedAddress = addCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS),
                        ColumnType = addCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE),
                        ColumnLabel = addCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL),
                        ColumnStreet = addCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET),
                        ColumnPOBox = addCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX),
                        ColumnNeighborhood = addCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD),
                        ColumnCity = addCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY),
                        ColumnRegion = addCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION),
                        ColumnPostCode = addCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE),
                        ColumnCountry = addCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);

                while (addCur.moveToNext()) {
                    ContactAddress adr = new ContactAddress();
                    adr.FORMATTED_ADDRESS = FixNull(addCur.getString(ColumnFormattedAddress));
                    adr.TYPE = addCur.getInt(ColumnType);
                    adr.LABEL = FixNull(addCur.getString(ColumnLabel));
                    adr.STREET = FixNull(addCur.getString(ColumnStreet));
                    adr.POBOX = FixNull(addCur.getString(ColumnPOBox));
                    adr.NEIGHBORHOOD = FixNull(addCur.getString(ColumnNeighborhood));
                    adr.CITY = FixNull(addCur.getString(ColumnCity));
                    adr.REGION = FixNull(addCur.getString(ColumnRegion));
                    adr.POSTCODE = FixNull(addCur.getString(ColumnPostCode));
                    adr.COUNTRY = FixNull(addCur.getString(ColumnCountry));
                    list.add(adr);
                }
            }
            addCur.close();

        } catch (Exception e) {
            errorResult.errorOccurred = true;
            errorResult.errorMessage = "GetContactAddresses - " + e.getMessage();
        }
        return list;
    }


    /**
     * Uses the same two-pass order for email rows, storing address, type and label. Only the first
     * entry is serialized later, so a local email is chosen over a synced one when both exist.
     */
    public List<ContactEmailAddress> GetContactEmailAddresses(long CONTACT_ID, long RAW_CONTACT_ID, ImportDeviceContactResult errorResult) {
        List<ContactEmailAddress> list = new ArrayList<ContactEmailAddress>();

        try {
            // 1) Local Contact Email
            Cursor emailCur;
            emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID + " = ?",
                    new String[]{String.valueOf(RAW_CONTACT_ID)}, null);

            if (emailCur.getCount() > 0) {
                int ColumnEmail = emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
                int ColumnType = emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);
                int ColumnLabel = emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL);

                while (emailCur.moveToNext()) {
                    String emailString = FixNull(emailCur.getString(ColumnEmail));
                    int emailType = emailCur.getInt(ColumnType);
                    String emailLabel = FixNull(emailCur.getString(ColumnLabel));
                    list.add(new ContactEmailAddress(emailString, emailType, emailLabel));
                }
            }
            emailCur.close();


            // 2) Synced Contact Email
            emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ? and " + ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID + " != ?",
                    new String[]{String.valueOf(CONTACT_ID), String.valueOf(RAW_CONTACT_ID)}, null);

            if (emailCur.getCount() > 0) {
                int ColumnEmail = emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
                int ColumnType = emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);
                int ColumnLabel = emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL);

                while (emailCur.moveToNext()) {
                    String emailString = FixNull(emailCur.getString(ColumnEmail));
                    int emailType = emailCur.getInt(ColumnType);
                    String emailLabel = FixNull(emailCur.getString(ColumnLabel));
                    list.add(new ContactEmailAddress(emailString, emailType, emailLabel));
                }
            }
            emailCur.close();

        } catch (Exception e) {
            errorResult.errorOccurred = true;
            errorResult.errorMessage = "GetContactEmailAddresses - " + e.getMessage();
        }
        return list;
    }


    /**
     * Keeps only characters for which Character.isDigit is true; for example, "+1 (555) 123-4567"
     * becomes "15551234567". isDigit also accepts non-ASCII digits, and an empty input gives "".
     */
    public String StripFormatting(String value) {
        String result = "";
        for (Character chr : value.toCharArray()) {
            if (Character.isDigit(chr))
                result = result + chr;
        }
        return result;
    }


    /**
     * Returns the START_DATE text of the first birthday event on the local raw contact. Only when
     * there is none does it use the first one found on the contact's other raw contacts. The
     * stored text is returned unparsed. Any exception yields "", and unlike the other helpers
     * nothing is recorded in the result.
     */
    public String GetDateOfBirth(long CONTACT_ID, long RAW_CONTACT_ID) {
        try {
            String BDAY = "";

            String[] projections = {ContactsContract.CommonDataKinds.Event.START_DATE};
            // The birthday type constant is concatenated into the selection, while the raw ID and
            // mimetype are bound to the "?" placeholders in that order. The fallback query binds
            // contact ID, raw ID and mimetype to its three placeholders.
            String selection = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + "= ? AND " + ContactsContract.CommonDataKinds.Event.TYPE + "=" + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
            String[] selectionArgs = {Long.toString(RAW_CONTACT_ID), ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE};
            Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, projections, selection, selectionArgs, null);

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    BDAY = cursor.getString(0);
                }
            } else {
                cursor.close();

                //pull from SyncedBirthday

                selectionArgs = new String[]{Long.toString(CONTACT_ID), Long.toString(RAW_CONTACT_ID), ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE};
                cursor = cr.query(ContactsContract.Data.CONTENT_URI, projections, ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.RAW_CONTACT_ID + " != ? AND " + ContactsContract.Data.MIMETYPE + "= ? AND " + ContactsContract.CommonDataKinds.Event.TYPE + "=" + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY, selectionArgs, null);

                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        BDAY = cursor.getString(0);
                    }
                }
            }
            cursor.close();

            return BDAY;
        } catch (Exception e) {
            return "";
        }
    }


    /**
     * Applies the same digit filter as StripFormatting; the phone-number matchers use it to
     * measure a number's length.
     */
    public String PullOnlyNumbers(String value) {
        String result = "";
        for (Character chr : value.toCharArray()) {
            if (Character.isDigit(chr))
                result = result + chr;
        }
        return result;
    }


    /**
     * Used when no home, mobile or work number qualifies. It takes the last stored number, which
     * is a synced one whenever any synced number exists, and applies the same 7-or-10 digit rule
     * as FindPhoneNumber. For example, a last entry with 5 digits gives "", and no earlier entry
     * is tried.
     */
    public String GetLastPhoneNumberInArray(List<ContactPhoneNumber> phoneList) {
        int listSize = phoneList.size();
        if (listSize > 0) {
            ContactPhoneNumber cpn = phoneList.get(listSize - 1);
            String pn = PullOnlyNumbers(cpn.phoneNumberString);

            // remove US country code if necessary
            if (pn.length() == 11 && pn.startsWith("1")) {
                pn = cpn.phoneNumberString.substring(1);
            }

            if (pn.length() == 7 || pn.length() == 10) {
                return pn;
            }
        }
        return "";
    }


    /**
     * Builds one JSON object per contact in list order, with id, displayName, rawId, a name
     * object, nickname, phoneNumbers, emails, addresses and birthday. A field with no value gets
     * JSONObject.NULL rather than being left out. resultJson is replaced first, so a JSONException
     * stops the loop but keeps the contacts already appended.
     */
    public void BuildJSONObject(ImportDeviceContactResult result) {

        result.resultJson = new JSONArray();

        try {

            //
            // BUILD ARRAY OF JSON CONTACT OBJECTS - DEVICE CONTACTS
            //
            for (ContactData contactData : contactDatas) {
                JSONObject contact = new JSONObject();

                contact.put("id", contactData.contactNameAndRowID.CONTACT_ID);
                contact.put("displayName", contactData.contactNameAndRowID.DISPLAY_NAME);
                contact.put("rawId", contactData.contactNameAndRowID.RAW_CONTACT_ID);


                // build and assign name object
                JSONObject nameObj = new JSONObject();
                nameObj.put("formatted", contactData.contactNameAndRowID.DISPLAY_NAME);
                nameObj.put("familyName", contactData.contactStructuredName.FAMILY_NAME);
                nameObj.put("givenName", contactData.contactStructuredName.GIVEN_NAME);
                nameObj.put("middleName", contactData.contactStructuredName.MIDDLE_NAME);
                nameObj.put("honorificPrefix", contactData.contactStructuredName.PREFIX);
                nameObj.put("honorificSuffix", contactData.contactStructuredName.SUFFIX);
                contact.put("name", nameObj);

                // An empty nickname is written as JSON null, not as an empty string.
                if (contactData.contactNameAndRowID.NICKNAME.length() > 0) {
                    contact.put("nickname", contactData.contactNameAndRowID.NICKNAME);
                } else {
                    contact.put("nickname", JSONObject.NULL);
                }


                // BUILD JSON ARRAY - PHONES
                String homeNumberString = "";
                String mobileNumberString = "";
                String workNumberString = "";

                homeNumberString = FindPhoneNumber(ContactsContract.CommonDataKinds.Phone.TYPE_HOME, contactData.contactPhoneNumbers);
                mobileNumberString = FindPhoneNumber(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, contactData.contactPhoneNumbers);
                workNumberString = FindPhoneNumber(ContactsContract.CommonDataKinds.Phone.TYPE_WORK, contactData.contactPhoneNumbers);

                // This fallback applies only when all three typed lookups come back empty. The
                // last stored number is then reported as mobile, whatever its provider type.
                if (homeNumberString.length() == 0 && mobileNumberString.length() == 0 && workNumberString.length() == 0) {
                    mobileNumberString = GetLastPhoneNumberInArray(contactData.contactPhoneNumbers);
                }

                // Holds at most three entries, in home, mobile, work order, each with pref false.
                JSONArray phonesArray = new JSONArray();

                if (homeNumberString.length() > 0) {
                    JSONObject home = new JSONObject();
                    home.put("type", "home");
                    home.put("value", homeNumberString);
                    home.put("pref", false);
                    phonesArray.put(home);
                }

                if (mobileNumberString.length() > 0) {
                    JSONObject mobile = new JSONObject();
                    mobile.put("type", "mobile");
                    mobile.put("value", mobileNumberString);
                    mobile.put("pref", false);
                    phonesArray.put(mobile);
                }

                if (workNumberString.length() > 0) {
                    JSONObject work = new JSONObject();
                    work.put("type", "work");
                    work.put("value", workNumberString);
                    work.put("pref", false);
                    phonesArray.put(work);
                }


                // An empty phones array is written as null rather than [].
                if (phonesArray.length() > 0) {
                    contact.put("phoneNumbers", phonesArray);
                } else {
                    contact.put("phoneNumbers", JSONObject.NULL);
                }


                // BUILD JSON ARRAY - EMAILS
                JSONArray emailArray = new JSONArray();

                // Only the first stored email is emitted, and it is always typed "home", whatever
                // its provider type or label.
                if (contactData.contactEmailAddresses.size() > 0) {
                    JSONObject em = new JSONObject();
                    em.put("type", "home");
                    em.put("value", contactData.contactEmailAddresses.get(0).ADDRESS);
                    em.put("pref", false);
                    emailArray.put(em);

                    contact.put("emails", emailArray);

                } else {
                    contact.put("emails", JSONObject.NULL);
                }


                if (contactData.contactAddresses.size() > 0) {

                    // Prefers a home-type address; FindAddress returns a new ContactAddress when
                    // no stored address has that type.
                    ContactAddress workingContactAddress = FindAddress(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME, contactData.contactAddresses);

                    // Falls back to the first stored address whenever the chosen one has an empty
                    // street, which also covers a home-type address whose street is blank.
                    if (workingContactAddress.STREET.length() == 0 && contactData.contactAddresses.size() > 0)
                        workingContactAddress = contactData.contactAddresses.get(0);

                    JSONArray addressArray = new JSONArray();

                    JSONObject addressJsonObject = new JSONObject();
                    addressJsonObject.put("pref", false);
                    // Always labelled "home", even when the fallback picked an address of another
                    // type.
                    addressJsonObject.put("type", "home");
                    addressJsonObject.put("formatted", workingContactAddress.FORMATTED_ADDRESS);
                    addressJsonObject.put("streetAddress", workingContactAddress.STREET);
                    addressJsonObject.put("locality", workingContactAddress.CITY);
                    addressJsonObject.put("region", workingContactAddress.REGION);
                    addressJsonObject.put("postalCode", workingContactAddress.POSTCODE);
                    addressJsonObject.put("country", workingContactAddress.COUNTRY);
                    addressArray.put(addressJsonObject);

                    contact.put("addresses", addressArray);
                } else {
                    contact.put("addresses", JSONObject.NULL);
                }


                // The date text is passed on exactly as the provider stored it.
                if (contactData.primaryDateOfBirth.length() > 0) {
                    contact.put("birthday", contactData.primaryDateOfBirth);
                } else {
                    contact.put("birthday", JSONObject.NULL);
                }


                result.resultJson.put(contact);
            }
        } catch (JSONException e) {
            result.errorOccurred = true;
            result.errorMessage = e.getMessage();
        }
    }


    /**
     * Maps null to "" so that comparisons and length checks on provider values need no separate
     * null tests.
     */
    private String FixNull(String incoming) {
        if (incoming == null) {
            return "";
        } else {
            return incoming;
        }
    }
}
