/*
 * Copies a prebuilt SQLite database from the app's assets to DB_PATH + DB_NAME and reads states,
 * products, rates and commission percentages from it. The call order matters: createQQDataBase
 * puts a copy on disk, openQQDataBase stores the handle in myDataBase, and each query method then
 * reads through that shared handle until close releases it. Queries fill plain holder objects:
 * QQState and QQProduct lists, or the rate engine detail objects passed in. Database errors inside
 * the queries are caught and reported as an empty or partial list or a false result.
 */
package com.Mirenix.DatabaseUtilities;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.Mirenix.RateEngine.RateEngineOutputCommissionDetail;
import com.Mirenix.RateEngine.RateEngineOutputProductDetail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class QQDataBaseHelper extends SQLiteOpenHelper
{
    /**
     * Used three ways: as the asset name to copy from, as the file name under DB_PATH, and as the
     * name given to SQLiteOpenHelper.
     */
    private static String DB_NAME = "QQAndroid";
    /**
     * DB_PATH + DB_NAME is the one file that the methods below probe, delete, copy over and open.
     */
    private static String DB_PATH = "/data/data/com.Mirenix/databases/";

    /**
     * Shared by every query method; null until openQQDataBase succeeds, and still referenced after
     * close() has closed it.
     */
    private SQLiteDatabase myDataBase;

    private final Context myContext;


    public QQDataBaseHelper(Context context)
    {
        // Version 1 is only what SQLiteOpenHelper is told; createQQDataBase checks the version
        // stored in the file itself, which it expects to be 29.
        super(context, DB_NAME, null, 1);
        this.myContext = context;
    }


    /**
     * Must run before openQQDataBase. A file that opens and reports version 29 is kept; a missing
     * file, or one with any other version, is replaced by a copy of the asset. Failures surface as
     * Error, not IOException.
     */
    public void createQQDataBase() throws IOException
    {
        boolean dbExist = checkQQDataBase();

        if (dbExist)
        {
            openQQDataBase();
            int version = myDataBase.getVersion();
            // Both handles are closed before the file is deleted or copied over, so no open
            // connection still points at it.
            close();

            if (version != 29)
            {
                // delete the database so that copy will happen below
                File db = new File(DB_PATH + DB_NAME);
                // A failed delete throws Error, and the copy below is never attempted.
                if (db.delete())
                    dbExist = false;
                else
                    throw new Error("Error deleting QQ database during upgrade.");
            }
        }

        if (!dbExist)
            try {
                close();
                // getReadableDatabase makes the helper create its own empty database; it is closed
                // again at once so copyQQDataBase writes with no helper connection open.
                this.getReadableDatabase();
                close();
                try {
                    // An IOException from the copy is rethrown as Error, which the outer catch
                    // replaces with a new Error carrying the same message and no cause.
                    copyQQDataBase();
                }
                catch (IOException e)
                {
                    throw new Error("Error copying database");
                }
            }
            catch (Error e)
            {
                throw new Error("Error copying database");
            }
    }
    /**
     * Reports whether the file opens read-write; a missing or unopenable file raises
     * SQLiteException, which is swallowed and yields false. The handle is closed at once, so the
     * check leaves nothing open.
     */
    private boolean checkQQDataBase()
    {
        SQLiteDatabase checkDB = null;
        try
        {
            String myPath = DB_PATH + DB_NAME;
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
        }
        catch (SQLiteException e)
        {
        }

        if(checkDB != null)
            checkDB.close();

        return checkDB != null;
    }
    /**
     * Streams the asset named DB_NAME over the target file in 1024-byte chunks, replacing its
     * contents. A failed read or write throws IOException.
     */
    private void copyQQDataBase() throws IOException
    {
        InputStream myInput = null;
        OutputStream myOutput = null;
        try
        {
            myInput = myContext.getAssets().open(DB_NAME);
            String outFileName = DB_PATH + DB_NAME;
            myOutput = new FileOutputStream(outFileName);

            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, ending the loop; each pass writes only the bytes
            // read, so a 2500-byte asset is written as 1024, 1024 and 452.
            while ((length = myInput.read(buffer))>0){
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
        }
        catch (Exception e)
        {
            // Every failure, a missing asset included, becomes one IOException with the original
            // as its cause.
            throw new IOException("Error copying database", e);
        }
        finally
        {
            // Runs on success and failure alike; each stream is closed only if it was opened.
            if (myOutput != null)
                myOutput.close();
            if (myInput != null)
                myInput.close();
        }
    }
    /**
     * Every exception is swallowed, so on failure myDataBase keeps its earlier value, which is
     * null before the first successful open.
     */
    public void openQQDataBase() throws SQLException
    {
        try
        {
            String myPath = DB_PATH + DB_NAME;
            myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
        }
        catch (Exception e)
        {
            ;
        }
    }
    @Override
    public synchronized void close()
    {
        // The handle from openQQDataBase is separate from the helper's own, so both are closed;
        // myDataBase is not cleared, so further queries need openQQDataBase again.
        if(myDataBase != null)
            myDataBase.close();

        super.close();
    }

    /**
     * Schema and rows come entirely from the copied asset, so the helper builds nothing here.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // nothing to do
    }
    /**
     * Version changes are handled in createQQDataBase by replacing the file, not by migration
     * here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // nothing to do
    }

    // ################################################
    public List<QQState> selectAllQQState()
    {
        // Returns the states whose startDate..endDate range includes today, sorted by State. The
        // dates compare as text, which orders correctly because zero-padded year-month-day strings
        // sort like the dates they name, provided the columns use the same format.
        List<QQState> data = new ArrayList<QQState>();
        QQState     qqState;

        try
        {
            // Today is taken in the device's default time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String formattedDate = dateFormat.format(new Date());

            String sQuery = "select State, Revision, AllowSameSex, CountryCode from QQ_State where startDate <= '" + formattedDate + "' and endDate >= '" + formattedDate + "' order by State";

            Cursor cursor = myDataBase.rawQuery(sQuery, null);
            // moveToFirst returns false on an empty result, so nothing is added and an empty list
            // comes back.
            if (cursor.moveToFirst()) {do {
                qqState = new QQState();
                qqState.State = cursor.getString(0);
                qqState.Revision = cursor.getInt(1);
                qqState.AllowSameSex = cursor.getInt(2);
                qqState.CountryCode = cursor.getInt(3);
                data.add(qqState);} while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        catch (Exception e)
        {
             // Exceptions are swallowed; rows read before the failure stay in the returned list.
             ;
        }

        return data;
    }
    /**
     * Counts sqlite_master entries with this name, so any schema object (table, index, view or
     * trigger) makes the result true. A null name binds NULL, and name = NULL matches no row,
     * giving a count of 0 and false.
     */
    public boolean TableExists(String tableName)
    {
        // enough to check the count
        try
        {
            String sQuery = "select count(*) from sqlite_master where name = ?";
            SQLiteStatement statement = myDataBase.compileStatement(sQuery);
            if (tableName != null)
                statement.bindString(1, tableName);
            else
                statement.bindNull(1);
            long count = statement.simpleQueryForLong();
            statement.close();

            return (count != 0);
        }
        catch (SQLException e)
        {
            // A failed compile or query also reports false, the same as a missing name.
            return false;
        }
    }

    // ################################################

    public List<QQProduct> selectQQProductsForPerson(int revision, int age, int productGroup)
    {
        // Products of one revision and product group whose MinAge..MaxAge range contains age, both
        // ends inclusive, longest ProductTerm first. Example: age 45 matches MinAge 18, MaxAge 45
        // but not MinAge 46. The ints are concatenated straight into the SQL text.
        List<QQProduct> data = new ArrayList<>();
        QQProduct       qqProduct;

        try
        {
            // must also check age and product group
            String sQuery = "select ProductID, Description, MinAge, MaxAge, RateID, ProductTerm, ProductGroup, Revision, CommissionRate from QQ_Products where Revision = " +
                    Integer.valueOf(revision).toString() + " and MinAge <= " + Integer.valueOf(age).toString() + " and " + Integer.valueOf(age).toString() + " <= MaxAge and ProductGroup = " +
                    Integer.valueOf(productGroup).toString() + " order by ProductTerm Desc";

            Cursor cursor = myDataBase.rawQuery(sQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    qqProduct = new QQProduct();
                    // Column indexes follow the select list order; changing the query means
                    // changing these reads too.
                    qqProduct.ProductID = cursor.getInt(0);
                    qqProduct.Description = cursor.getString(1);
                    qqProduct.MinAge = cursor.getInt(2);
                    qqProduct.MaxAge = cursor.getInt(3);
                    qqProduct.RateID = cursor.getInt(4);
                    qqProduct.ProductTerm = cursor.getInt(5);
                    qqProduct.ProductGroup = cursor.getInt(6);
                    qqProduct.Revision = cursor.getInt(7);
                    qqProduct.CommissionRate = cursor.getString(8);
                    data.add(qqProduct);
                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        catch (Exception e)
        {
            // overkill with clearing the list
            data = new ArrayList<>();
        }

        return data;
    }
    public List<QQProduct> selectQQProducts(int revision)
    {
        // Same read as selectQQProductsForPerson but with no age or group filter: every product of
        // the revision, longest ProductTerm first, or an empty list after any exception.
        List<QQProduct> data = new ArrayList<>();
        QQProduct qqProduct;

        try
        {
            String sQuery = "select ProductID, Description, MinAge, MaxAge, RateID, ProductTerm, ProductGroup, Revision, CommissionRate from QQ_Products where Revision = " +
                    Integer.valueOf(revision).toString() + " order by ProductTerm Desc";

            Cursor cursor = myDataBase.rawQuery(sQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    qqProduct = new QQProduct();
                    qqProduct.ProductID = cursor.getInt(0);
                    qqProduct.Description = cursor.getString(1);
                    qqProduct.MinAge = cursor.getInt(2);
                    qqProduct.MaxAge = cursor.getInt(3);
                    qqProduct.RateID = cursor.getInt(4);
                    qqProduct.ProductTerm = cursor.getInt(5);
                    qqProduct.ProductGroup = cursor.getInt(6);
                    qqProduct.Revision = cursor.getInt(7);
                    qqProduct.CommissionRate = cursor.getString(8);
                    data.add(qqProduct);
                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        catch (Exception e)
        {
            // overkill with clearing the list
            data = new ArrayList<>();
        }

        return data;
    }

    // ################################################
    public boolean SelectRateInfo(RateEngineOutputProductDetail outputProductDetail, int units, int age, int rateType, int otherPersonAge, int revision)
    {
        // Units above 9999 are looked up as 9999, so a request for 12000 units matches the rows
        // whose minimumUnits..MaximumUnits range holds 9999.
        if (units > 9999)
            units = 9999;

        try
        {
            // Fetches the product's description, commission rate file and each class's rate and WP
            // rate at issue age = age, only for products whose age range holds age. If several
            // rows match, the last one read wins; if none match, the fields keep their earlier
            // values and true is still returned.
            String sQuery = "select B.Description,B.CommissionRate, A.PrefPlusRate, A.PrefPlusWPRate, A.PrefRate, A.PrefWPRate, A.NonTobaccoRate, A.NonTobaccoWPRate, A.TobaccoRate, A.TobaccoWPRate, A.SelectRate, A.SelectWPRate from qq_Rates A, qq_products B where B.productid = ? and B.Revision = ? and ? between B.minage and B.maxage and ? = A.issueage and B.RateId = A.Rateid and ? between minimumUnits and MaximumUnits";
            // Bind order follows the placeholders: product id, revision, age for the range test,
            // age again for issueage, then units.
            Cursor cursor = myDataBase.rawQuery(sQuery, new String[]{
                    Integer.valueOf(outputProductDetail.ProductID).toString(),
                    Integer.valueOf(revision).toString(), Integer.valueOf(age).toString(), Integer.valueOf(age).toString(), Integer.valueOf(units).toString()});
            if (cursor.moveToFirst()) {

                do {

                    outputProductDetail.ProductDescription = cursor.getString(0);
                    outputProductDetail.CommissionRateFile = cursor.getString(1);

                    // Columns 2 to 11 come in (rate, WP rate) pairs ordered Preferred Plus,
                    // Preferred, Non-Tobacco, Tobacco, Select, so rateType 1 reads 4 and 5 while 4
                    // reads 2 and 3. Any other rateType leaves Rate and WPRate unchanged.
                    switch (rateType)
                    {
                        case 1: // Preferred
                            outputProductDetail.Rate = cursor.getDouble(4);
                            outputProductDetail.WPRate = cursor.getDouble(5);
                            break;
                        case 2: // Non-Tobacco
                            outputProductDetail.Rate = cursor.getDouble(6);
                            outputProductDetail.WPRate = cursor.getDouble(7);
                            break;
                        case 3: // Tobacco
                            outputProductDetail.Rate = cursor.getDouble(8);
                            outputProductDetail.WPRate = cursor.getDouble(9);
                            break;
                        case 4: // Preferred Plus
                            outputProductDetail.Rate = cursor.getDouble(2);
                            outputProductDetail.WPRate = cursor.getDouble(3);
                            break;
                        case 5: // Select
                            outputProductDetail.Rate = cursor.getDouble(10);
                            outputProductDetail.WPRate = cursor.getDouble(11);
                            break;
                    }
                }
                while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed())
                cursor.close();

            // get the waiver of premium rate at the other person's age
            sQuery = "select A.PrefPlusWPRate, A.PrefWPRate, A.NonTobaccoWPRate, A.TobaccoWPRate, A.SelectWPRate from qq_Rates A, qq_products B where B.productid = ? and B.Revision = ? and ? = A.issueage and B.RateId = A.Rateid and ? between minimumUnits and MaximumUnits";
            // Unlike the first query this one drops the product's age-range test, so
            // otherPersonAge needs only a rate row at that issue age. Its five columns are the WP
            // rates alone, in the same class order.
            cursor = myDataBase.rawQuery(sQuery, new String[]{
                    Integer.valueOf(outputProductDetail.ProductID).toString(),
                    Integer.valueOf(revision).toString(), Integer.valueOf(otherPersonAge).toString(), Integer.valueOf(units).toString()});
            if (cursor.moveToFirst()) {
                do {
                    switch (rateType) {
                        case 1: // preferred
                            outputProductDetail.AgeOtherPersonWPRate = cursor.getDouble(1);
                            break;
                        case 2: // non-tobacco
                            outputProductDetail.AgeOtherPersonWPRate = cursor.getDouble(2);
                            break;
                        case 3: // tobacco
                            outputProductDetail.AgeOtherPersonWPRate = cursor.getDouble(3);
                            break;
                        case 4: // preferred plus
                            outputProductDetail.AgeOtherPersonWPRate = cursor.getDouble(0);
                            break;
                        case 5: // select
                            outputProductDetail.AgeOtherPersonWPRate = cursor.getDouble(4);
                            break;
                    }
                }
                while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed())
                cursor.close();

            return true;
        }
        catch (SQLException e)
        {
            // Only SQLException is caught here; it is the sole path to false.
            return false;
        }
    }
    /**
     * Sets commission percentages for rateFile from schedule rows valid today whose age and units
     * ranges hold the given values. Each row's TitleID picks the field it fills; IDs other than 1,
     * 2, 3, 4, 7 and 14 are ignored. Units are not capped as in SelectRateInfo. True comes back
     * even when no row matches, false only on SQLException.
     */
    public boolean SelectCommissionRateInfo(RateEngineOutputCommissionDetail commissionDetail, String rateFile, int units, int age)
    {
        try
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String formattedDate = dateFormat.format(new Date());

            // rateFile, age and units are bound in that order; today's date is concatenated as
            // text and compared the same way as in selectAllQQState.
            String sQuery = "select TitleID, CompensationPercent from QQ_Commission_Schedule where RateFile = ? and ? between MinimumAge and MaximumAge and ? between MinimumUnits and MaximumUnits and startDate <= '" + formattedDate + "' and endDate >= '" + formattedDate + "'";
            Cursor cursor = myDataBase.rawQuery(sQuery, new String[]{
                    rateFile, Integer.valueOf(age).toString(), Integer.valueOf(units).toString()});
            if (cursor.moveToFirst()) {
                int titleID;
                do {
                    titleID = cursor.getInt(0);

                    // A later row with the same TitleID overwrites the earlier percentage.
                    switch (titleID)
                    {
                        case 1:
                            commissionDetail.RepPercent = cursor.getDouble(1);
                            break;
                        case 2:
                            commissionDetail.DisPercent = cursor.getDouble(1);
                            break;
                        case 3:
                            commissionDetail.DivPercent = cursor.getDouble(1);
                            break;
                        case 4:
                            commissionDetail.RegPercent = cursor.getDouble(1);
                            break;
                        case 7:
                            commissionDetail.RvpPercent = cursor.getDouble(1);
                            break;
                        case 14:
                            commissionDetail.SrpPercent = cursor.getDouble(1);
                            break;
                   }
                }
                while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed())
                cursor.close();

            return true;
        }
        catch (SQLException e)
        {
            return false;
        }
    }
}
