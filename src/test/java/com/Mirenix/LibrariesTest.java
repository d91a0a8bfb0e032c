/*
 * Checks the app's library classes inside the Robolectric host from HostTest: the quote database
 * copied from an asset, rate-engine validation and premium calculation on that database, the
 * premium table built around requested units, device contact import, string decryption and age
 * counting. Most database tests call install() first, which starts the host activity and copies
 * the database. premiumTableAnswersAFailedFirstCalculation only starts the host, so the table
 * builder runs with no copied database. validate() ties the return value of ValidateInput to the
 * alert it leaves on screen, so each rule is checked by its exact message.
 */
package com.Mirenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;

import com.Mirenix.DatabaseUtilities.QQDataBaseHelper;
import com.Mirenix.DatabaseUtilities.QuickQuotePremiumTable;
import com.Mirenix.DatabaseUtilities.Utilities;
import com.Mirenix.ImportDeviceContacts.ImportDeviceContactResult;
import com.Mirenix.ImportDeviceContacts.ImportDeviceContacts;
import com.Mirenix.RateEngine.RateEngineCalculator;
import com.Mirenix.RateEngine.RateEngineInput;
import com.Mirenix.RateEngine.RateEngineOutput;
import com.Mirenix.session.ExampleSession;

import java.util.Base64;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import JaldaLix.StringEncryptDecryptUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The libraries' public calls: quote database, rate engine, premium table, contacts, decryption, age. */
public class LibrariesTest extends HostTest {
    /**
     * The path where createQQDataBase is expected to leave its copy; tests open it directly with
     * SQLiteDatabase to read the version and schema without going through the helper.
     */
    private static final String DB = "/data/data/com.Mirenix/databases/QQAndroid";
    /**
     * Minimal valid primary-only input. The validation and premium-mode tests derive variants with
     * String.replace on exact substrings such as "\"age\":35", so changing the spacing or field
     * order here would turn those replacements into silent no-ops.
     */
    private static final String PRIMARY = "{\"stateOfSale\":\"GA\",\"premiumMode\":12,"
            + "\"primaryPersonalInfo\":{\"age\":35,\"insuranceClass\":2,\"productGroup\":2},\"PrimaryProductInfo\":[{\"ProductID\":101,\"Units\":200}]}";
    /** 75 + 150 units: one 25-unit step up to the 250 maximum, three down before product 101 runs out. */
    private static final String TABLE_WITHOUT_SPOUSE = "{\"rateEnginePremiumTableInputControlRecord\":{\"Primary_Increment_Product_ID\":101,"
            + "\"Increment_Amount\":25},\"rateEngineInputRecord\":{\"stateOfSale\":\"GA\",\"countryCode\":1,\"premiumMode\":12,"
            + "\"childRiderUnits\":0,\"includeSpouse\":0,\"primaryPersonalInfo\":{\"age\":35,\"insuranceClass\":2,\"waiverOfPremium\":0,"
            + "\"productGroup\":2},\"spousePersonalInfo\":{\"age\":0,\"insuranceClass\":0,\"waiverOfPremium\":0,\"productGroup\":0},"
            + "\"PrimaryProductInfo\":[{\"ProductID\":101,\"Units\":75},{\"ProductID\":102,\"Units\":150}],\"SpouseProductInfo\":[]}}";

    /**
     * The host must be started before the helper is built, because host.activity only exists after
     * host.start.
     */
    private void install() throws Exception {
        host.start(null);
        new QQDataBaseHelper(host.activity).createQQDataBase();
    }

    /**
     * Parses the text as JSON and builds the engine input through ExampleSession.rateEngineInput;
     * malformed JSON throws here, before any calculator code runs.
     */
    private static RateEngineInput input(String json) throws Exception {
        return ExampleSession.rateEngineInput(new JSONObject(json));
    }

    /** The alert ValidateInput shows, or "" when the input is valid. */
    private String validate(String json) throws Exception {
        // On failure ValidateInput both returns false and shows an AlertDialog; the message is
        // then read from Robolectric's record of the latest dialog.
        boolean valid = new RateEngineCalculator().ValidateInput(input(json), host.activity, true);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog only counts while it is showing. Every call dismisses its dialog below, so a
        // later valid input still finds the earlier, dismissed dialog in getLatestAlertDialog but
        // yields "".
        String message = alert != null && alert.isShowing() ? shadowOf(alert).getMessage().toString() : "";
        if (alert != null) {
            alert.dismiss();
        }
        // Binds the two outputs together: false must come with a message and true with none.
        assertEquals(valid, message.isEmpty());
        return message;
    }

    @Test
    public void theQuoteDatabaseIsCopiedFromTheAsset() throws Exception {
        install();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB, null, SQLiteDatabase.OPEN_READONLY);
        // Version 29 identifies the copy from the asset rather than an empty database created by
        // opening the path.
        assertEquals(29, db.getVersion());
        db.close();
    }

    @Test
    public void aCopyOfAnotherVersionIsReplaced() throws Exception {
        // Seeds the path with version 28 and an extra table, so the test can tell whether install
        // replaces the file wholesale or opens and keeps it.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(DB, null);
        old.setVersion(28);
        old.execSQL("create table leftover (x integer)");
        old.close();
        install();

        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB, null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(29, db.getVersion());
        // moveToFirst returns false when sqlite_master has no row for the marker table, so the old
        // schema did not survive.
        assertFalse(db.rawQuery("select name from sqlite_master where name = 'leftover'", null).moveToFirst());
        db.close();
    }

    @Test
    public void aFailedCopyOfTheQuoteDatabaseIsReported() throws Exception {
        host.start(null);
        try {
            // Wraps the activity so that getAssets throws, making the copy fail before any asset
            // byte is read.
            new QQDataBaseHelper(new ContextWrapper(host.activity) {
                @Override
                public AssetManager getAssets() {
                    throw new IllegalStateException("assets unreadable");
                }
            }).createQQDataBase();
            fail("the failed copy was not reported");
        } catch (Error expected) {
            assertEquals("Error copying database", expected.getMessage());
        }
    }

    @Test
    public void thePremiumIsCalculatedFromTheQuoteDatabase() throws Exception {
        install();
        // Exercises spouse, child rider and waiver paths at once: spouse included at 100 units of
        // product 102, 10 child rider units, and waiver on for the primary only.
        RateEngineInput input = input("{\"stateOfSale\":\"GA\",\"premiumMode\":12,\"childRiderUnits\":10,\"includeSpouse\":1,"
                + "\"primaryPersonalInfo\":{\"age\":35,\"insuranceClass\":2,\"waiverOfPremium\":1,\"productGroup\":2},"
                + "\"spousePersonalInfo\":{\"age\":33,\"insuranceClass\":2,\"productGroup\":2},"
                + "\"PrimaryProductInfo\":[{\"ProductID\":101,\"Units\":200}],\"SpouseProductInfo\":[{\"ProductID\":102,\"Units\":100}]}");
        RateEngineCalculator calculator = new RateEngineCalculator();
        assertTrue(calculator.ValidateInput(input, host.activity, true));
        RateEngineOutput output = calculator.CalculatePremium(input, true, host.activity);

        assertEquals("Term 30", output.PrimaryProductDetail.get(0).ProductDescription);
        // Expected figures come from the copied database: rate 1.65 for the primary's 200 units of
        // product 101 gives a 38.48 monthly premium.
        assertEquals(1.65, output.PrimaryProductDetail.get(0).Rate, 0);
        assertEquals(38.48, output.PrimaryProductDetail.get(0).Premium, 0);
        assertEquals(2.66, output.PrimaryProductDetail.get(0).WPPremium, 0);
        assertEquals(13.68, output.SpouseProductDetail.get(0).Premium, 0);
        assertEquals(6.18, output.ChildProductDetail.get(0).Premium, 0);
        assertEquals(1.33, output.SpouseProductDetail.get(0).WPPremium, 0);
        assertEquals(0.29, output.ChildProductDetail.get(0).WPPremium, 0);
        // The total is exactly the six premium figures above: 38.48 + 2.66 + 13.68 + 6.18 + 1.33 +
        // 0.29 = 62.62, so the 75 policy fee is reported on its own, not added into TotalPremium.
        assertEquals(62.62, output.TotalPremium, 0.001);
        assertEquals(75, output.PolicyFee, 0);
        assertEquals(25, output.PrimaryProductDetail.get(0).CommissionAmounts.RepPercent, 0);
        // Only the ordering of the two commission totals is pinned, not their amounts.
        assertTrue(output.TotalCommissions.RvpPersonalCommission100 > output.TotalCommissions.RepPersonalCommission100);
    }

    @Test
    public void premiumModesPriceEachPaymentFromTheAnnualFigure() throws Exception {
        install();
        double[] premiums = new double[3];
        // Each mode is priced from the same primary input with only premiumMode changed.
        int[] modes = {1, 2, 4};
        for (int i = 0; i < modes.length; i++) {
            // Calculates without validating first; PRIMARY's only premiumMode substring is swapped
            // for the mode under test.
            premiums[i] = new RateEngineCalculator().CalculatePremium(input(PRIMARY.replace("\"premiumMode\":12", "\"premiumMode\":" + modes[i])),
                    false, host.activity).TotalPremium;
        }

        // Against the 405.0 result for mode 1, mode 2 gives 405 × 0.52 = 210.6 and mode 4 gives
        // 405 × 0.265 = 107.325, shown as 107.33.
        assertEquals(405.0, premiums[0], 0);
        assertEquals(210.6, premiums[1], 0);
        assertEquals(107.33, premiums[2], 0);
    }

    @Test
    public void validationAlertsNameTheFirstBrokenRule() throws Exception {
        install();
        // Each variant breaks one rule of an otherwise valid input, so the message shows which
        // check ValidateInput reports.
        assertEquals("", validate(PRIMARY));
        assertEquals("Primary must be between the ages of 18 and 70.", validate(PRIMARY.replace("\"age\":35", "\"age\":17")));
        assertEquals("Primary Insurance Class is invalid.", validate(PRIMARY.replace("\"insuranceClass\":2", "\"insuranceClass\":6")));
        assertEquals("Primary Waiver of Premium is not available for ages past 55.",
                validate(PRIMARY.replace("\"age\":35", "\"age\":56,\"waiverOfPremium\":1")));
        // Mode 3 is not an accepted mode here, so it is reported as not selected.
        assertEquals("Premium Mode not selected.", validate(PRIMARY.replace("\"premiumMode\":12", "\"premiumMode\":3")));
        // In WV, 20 units clears the 15-unit minimum checked below but still fails the state's
        // minimum face amount.
        assertEquals("The Primary Insured's base policy must have a minimum face amount equal to or greater than $26,000.",
                validate(PRIMARY.replace("GA", "WV").replace("\"Units\":200", "\"Units\":20")));
        // Product 185 sold in NY fails the product check rather than a unit rule.
        assertEquals("Please verify selected products on the Product Tab.",
                validate(PRIMARY.replace("GA", "NY").replace("\"ProductID\":101", "\"ProductID\":185")));
        assertEquals("Primary must have at least 15 Units.", validate(PRIMARY.replace("\"Units\":200", "\"Units\":10")));
        assertEquals("Total number of units for the Primary can not exceed 250 Units.", validate(PRIMARY.replace("\"Units\":200", "\"Units\":300")));
        // In TX the unit cap falls with age: 250 at 43, 200 at 48 and 100 at 60. Each case asks
        // for units just above its cap.
        String texas = PRIMARY.replace("GA", "TX");
        assertEquals("Total number of units for the Primary can not exceed 250 Units.",
                validate(texas.replace("\"age\":35", "\"age\":43").replace("\"Units\":200", "\"Units\":280")));
        assertEquals("Total number of units for the Primary can not exceed 200 Units.",
                validate(texas.replace("\"age\":35", "\"age\":48").replace("\"Units\":200", "\"Units\":230")));
        assertEquals("Total number of units for the Primary can not exceed 100 Units.",
                validate(texas.replace("\"age\":35", "\"age\":60").replace("\"Units\":200", "\"Units\":120")));
        // Product group 1 has a 150-unit floor that the 100 units break, though they pass the
        // 15-unit minimum.
        assertEquals("Total number of units for the Primary must be at least 150 Units.",
                validate(PRIMARY.replace("\"productGroup\":2", "\"productGroup\":1").replace("\"Units\":200", "\"Units\":100")));
    }

    @Test
    public void thePremiumTableCentresOnTheRequestedUnits() throws Exception {
        install();
        // Requests 200 primary and 100 spouse units with 25-unit steps on both axes, so neither
        // axis hits a limit and both stay centred.
        JSONObject table = new QuickQuotePremiumTable().BuildTable(host.activity, new JSONObject("{\"rateEnginePremiumTableInputControlRecord\":"
                + "{\"Primary_Increment_Product_ID\":101,\"Spouse_Increment_Product_ID\":102,\"Increment_Amount\":25},\"rateEngineInputRecord\":"
                + "{\"stateOfSale\":\"GA\",\"countryCode\":1,\"premiumMode\":12,\"childRiderUnits\":0,\"includeSpouse\":1,"
                + "\"primaryPersonalInfo\":{\"age\":35,\"insuranceClass\":2,\"waiverOfPremium\":0,\"productGroup\":2},"
                + "\"spousePersonalInfo\":{\"age\":33,\"insuranceClass\":2,\"waiverOfPremium\":0,\"productGroup\":2},"
                + "\"PrimaryProductInfo\":[{\"ProductID\":101,\"Units\":200}],\"SpouseProductInfo\":[{\"ProductID\":102,\"Units\":100}]}}"))
                .getJSONObject("rateEnginePremiumTableOutputRecord");

        // Each axis runs two 25-unit steps either side of the request: 200 ± 50 for the primary
        // and 100 ± 50 for the spouse.
        assertEquals("[\"150K\",\"175K\",\"200K\",\"225K\",\"250K\"]", table.getJSONArray("primaryUnitHeader").toString());
        assertEquals("[\"50K\",\"75K\",\"100K\",\"125K\",\"150K\"]", table.getJSONArray("spouseUnitHeader").toString());
        // 5 × 5 = 25 cells, and index 12 is the centre cell, which holds the requested pair as the
        // next asserts show.
        assertEquals(12, table.getInt("highlightedRow"));
        JSONArray cells = table.getJSONArray("rateEnginePremiumTableData");
        assertEquals(25, cells.length());
        JSONObject requested = cells.getJSONObject(12);
        assertEquals(200, requested.getInt("primaryUnits"));
        assertEquals(100, requested.getInt("spouseUnits"));
        assertEquals(52.16, requested.getDouble("premium"), 0);
    }

    @Test
    public void premiumTableCellsUnderTheModeMinimumAreNotAvailable() throws Exception {
        install();
        // Primary only at 25 units, so steps below the request go under the mode minimum.
        JSONObject table = new QuickQuotePremiumTable().BuildTable(host.activity, new JSONObject("{\"rateEnginePremiumTableInputControlRecord\":"
                + "{\"Primary_Increment_Product_ID\":101,\"Increment_Amount\":25},\"rateEngineInputRecord\":"
                + "{\"stateOfSale\":\"GA\",\"countryCode\":1,\"premiumMode\":12,\"childRiderUnits\":0,\"includeSpouse\":0,"
                + "\"primaryPersonalInfo\":{\"age\":35,\"insuranceClass\":2,\"waiverOfPremium\":0,\"productGroup\":2},"
                + "\"spousePersonalInfo\":{\"age\":0,\"insuranceClass\":0,\"waiverOfPremium\":0,\"productGroup\":0},"
                + "\"PrimaryProductInfo\":[{\"ProductID\":101,\"Units\":25}],\"SpouseProductInfo\":[]}}"))
                .getJSONObject("rateEnginePremiumTableOutputRecord");

        // join quotes and escapes each header, so quotes and backslashes are stripped before
        // comparing. The two lowest steps show N/A, and the first priced header is 75K.
        assertEquals("N/A,N/A,75K,100K,125K", table.getJSONArray("primaryUnitHeader").join(",").replace("\"", "").replace("\\", ""));
        assertEquals(0, table.getInt("highlightedRow"));
        JSONArray cells = table.getJSONArray("rateEnginePremiumTableData");
        // Cells with no price carry -1 in both premium and primaryUnits; cell 2 is the first one
        // priced.
        assertEquals(-1, cells.getJSONObject(1).getDouble("premium"), 0);
        assertEquals(-1, cells.getJSONObject(1).getInt("primaryUnits"));
        assertEquals(18.89, cells.getJSONObject(2).getDouble("premium"), 0);
        assertEquals(-1, cells.getJSONObject(7).getDouble("premium"), 0);
    }

    @Test
    public void premiumTableStartsThreeStepsDownWhenOnlyOneStepUpIsAllowed() throws Exception {
        install();
        // TABLE_WITHOUT_SPOUSE asks for 75 + 150 = 225 units in total.
        JSONObject table = new QuickQuotePremiumTable().BuildTable(host.activity, new JSONObject(TABLE_WITHOUT_SPOUSE))
                .getJSONObject("rateEnginePremiumTableOutputRecord");

        assertEquals("[\"150K\",\"175K\",\"200K\",\"225K\",\"250K\"]", table.getJSONArray("primaryUnitHeader").toString());
        // 225 sits at index 3 of 150, 175, 200, 225, 250, so the highlight follows the requested
        // total even though the table does not centre on it.
        assertEquals(3, table.getInt("highlightedRow"));
    }

    @Test
    public void premiumTableAnswersAFailedFirstCalculation() throws Exception {
        // The host is started but install is skipped, so no database has been copied. BuildTable
        // must return an object carrying an "exception" key rather than throw.
        host.start(null);
        JSONObject table = new QuickQuotePremiumTable().BuildTable(host.activity, new JSONObject(TABLE_WITHOUT_SPOUSE));

        assertTrue(table.has("exception"));
    }

    @Test
    public void deviceContactsAreImportedAsJson() throws Exception {
        // Contacts are added before start so the import sees them. The rows cover name, phone,
        // email, postal, event and nickname kinds.
        host.addContact(new JSONObject("{\"displayName\":\"Ann Lee\",\"data\":[{\"kind\":\"name\",\"data1\":\"Ann Lee\",\"data2\":\"Ann\",\"data3\":\"Lee\"},"
                + "{\"kind\":\"phone\",\"data1\":\"+1 (555) 123-4567\",\"data2\":\"2\"},{\"kind\":\"email\",\"data1\":\"ann@example.com\",\"data2\":\"1\"},"
                + "{\"kind\":\"postal\",\"data1\":\"1 Main St, Atlanta\",\"data2\":\"1\",\"data4\":\"1 Main St\",\"data7\":\"Atlanta\"},"
                + "{\"kind\":\"event\",\"data1\":\"1980-05-17\",\"data2\":\"3\"},{\"kind\":\"nickname\",\"data1\":\"Annie\"}]}"));
        host.start(null);
        ImportDeviceContactResult result = new ImportDeviceContacts(host.activity).GetDeviceContacts();

        assertFalse(result.errorOccurred);
        JSONObject ann = result.resultJson.getJSONObject(0);
        assertEquals("Ann", ann.getJSONObject("name").getString("givenName"));
        assertEquals("Annie", ann.getString("nickname"));
        // Formatting is stripped and the leading country digit dropped: "+1 (555) 123-4567"
        // becomes the ten digits 5551234567.
        assertEquals("5551234567", ann.getJSONArray("phoneNumbers").getJSONObject(0).getString("value"));
        assertEquals("ann@example.com", ann.getJSONArray("emails").getJSONObject(0).getString("value"));
        assertEquals("Atlanta", ann.getJSONArray("addresses").getJSONObject(0).getString("locality"));
        assertEquals("1980-05-17", ann.getString("birthday"));
    }

    @Test
    public void contactsWithoutAGivenNameAreDroppedAndPhonesKeepSevenOrTenDigits() throws Exception {
        // This contact has no name row and so no given name; it must be dropped, which leaves only
        // the second contact.
        host.addContact(new JSONObject("{\"displayName\":\"Acme Store\",\"data\":[{\"kind\":\"phone\",\"data1\":\"555-0100\",\"data2\":\"1\"}]}"));
        host.addContact(new JSONObject("{\"displayName\":\"Bo Diaz\",\"data\":[{\"kind\":\"name\",\"data1\":\"Bo Diaz\",\"data2\":\"Bo\",\"data3\":\"Diaz\"},"
                + "{\"kind\":\"phone\",\"data1\":\"555-0100\",\"data2\":\"1\"},{\"kind\":\"phone\",\"data1\":\"12345\",\"data2\":\"2\"},"
                + "{\"kind\":\"phone\",\"data1\":\"(404) 555-0199\",\"data2\":\"3\"}]}"));
        host.start(null);
        JSONArray contacts = new ImportDeviceContacts(host.activity).GetDeviceContacts().resultJson;

        assertEquals(1, contacts.length());
        // 555-0100 keeps its 7 digits and (404) 555-0199 its 10 digits; the 5-digit number is left
        // out. data2 values 1 and 3 come out as home and work.
        assertEquals("[{\"type\":\"home\",\"value\":\"5550100\",\"pref\":false},{\"type\":\"work\",\"value\":\"4045550199\",\"pref\":false}]",
                contacts.getJSONObject(0).getJSONArray("phoneNumbers").toString());
        // With no email rows the field is JSONObject.NULL, not an empty array.
        assertEquals(JSONObject.NULL, contacts.getJSONObject(0).get("emails"));
    }

    @Test
    public void aStringIsDecryptedWithTheGeneratedKey() throws Exception {
        String key = StringEncryptDecryptUtil.generateKeyString("agent7", "mirenix", "2026");
        // Encrypts with the transformation, key bytes and IV this test expects the utility to use
        // for decryption, so changing any of them there breaks the round trip.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF8"), "AES"), new IvParameterSpec("thisIsASecretKey".getBytes()));
        String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal("Welcome, Ann".getBytes()));

        // Pins the derived key so that any change to generateKeyString is caught here.
        assertEquals("44f3624cd7555d73", key);
        assertEquals("Welcome, Ann", new StringEncryptDecryptUtil(StringEncryptDecryptUtil.AES_ENCRYPTION_SCHEME, key).decrypt(encrypted));
        // Changing only the first argument must yield a different key that cannot decrypt the
        // text.
        String wrongKey = StringEncryptDecryptUtil.generateKeyString("agent8", "mirenix", "2026");
        try {
            new StringEncryptDecryptUtil(StringEncryptDecryptUtil.AES_ENCRYPTION_SCHEME, wrongKey).decrypt(encrypted);
            fail("decrypted with the wrong key");
        } catch (StringEncryptDecryptUtil.EncryptionException expected) {
            // a wrong key fails the padding check
        }
    }

    @Test
    public void ageIsCountedInWholeYearsAndTheDefaultDateIsKnown() {
        Utilities utilities = new Utilities();
        GregorianCalendar birthday = new GregorianCalendar();
        birthday.add(GregorianCalendar.YEAR, -40);
        // One day short of the 40th birthday, so 39 completed years.
        birthday.add(GregorianCalendar.DATE, 1);
        GregorianCalendar sixMonthsAway = new GregorianCalendar();
        sixMonthsAway.add(GregorianCalendar.YEAR, -40);
        // Despite its name, this date is three months short of the 40th birthday.
        sixMonthsAway.add(GregorianCalendar.MONTH, 3);

        // With true, both dates count completed years only, giving 39.
        assertEquals(39, utilities.CalcAge(birthday, true));
        assertEquals(39, utilities.CalcAge(sixMonthsAway, true));
        // With false, the date three months before the birthday already counts as 40, so this mode
        // does not count completed years only.
        assertEquals(40, utilities.CalcAge(sixMonthsAway, false));
        // GregorianCalendar months are zero-based, so this is January 1 of year 1, which
        // dateIsDefaultDate accepts.
        assertTrue(utilities.dateIsDefaultDate(new GregorianCalendar(1, 0, 1)));
        assertFalse(utilities.dateIsDefaultDate(birthday));
    }
}
