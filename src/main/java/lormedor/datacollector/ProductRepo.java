/*
 * Reads and writes product rows in one SQLite table through a DBHelper created from the given
 * Context. Every method opens a database, runs one query or change, reads what it needs, then
 * closes the cursor and the database, so no connection is held between calls. Read methods either
 * fill a list the caller supplies or return a fresh Product. Group, barcode and expire-date
 * filters are built by joining Funcs.quoteStr output into the SQL text, while id lookups and
 * deletes pass their values as bound arguments. getProductsCounts and getProductsPage together let
 * a caller read one group in blocks of 1000 rows.
 */
package lormedor.datacollector;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class ProductRepo {
    /**
     * Source of every SQLiteDatabase this class opens; each method asks it for a readable or
     * writable handle and closes that handle before returning.
     */
    private DBHelper dbHelper;
    Context context;
    public ProductRepo(Context context) {
        this.context = context;
        dbHelper = new DBHelper(context);
    }

    /**
     * Returns how many rows have a group column equal to groupName, or 0 when the query yields no
     * row.
     */
    public int getProductsCounts(String groupName){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selectQuery = "SELECT  count(*)  FROM " + Product.Table  + " WHERE "
                + Product.fld_group + "=" + Funcs.quoteStr(groupName);

        Cursor cursor = db.rawQuery(selectQuery, null);
        int cnt = 0;
        if (cursor.moveToFirst()) {
            cnt = cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return cnt;
    }


    /**
     * Appends at most 1000 rows of one group to list, skipping the first offset matching rows. For
     * a group of 2500 rows, offsets 0, 1000 and 2000 add 1000, 1000 and 500 products. Entries
     * already in list are kept, and the method returns true whenever it completes.
     */
    public boolean getProductsPage(ArrayList<Product> list, String groupName, int offset) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selectQuery = "SELECT  *  FROM " + Product.Table  + " WHERE "
                + Product.fld_group + "=" + Funcs.quoteStr(groupName)
                + " Limit 1000 OFFSET " + offset;
        Cursor cursor = db.rawQuery(selectQuery, null);

        // moveToFirst is false on an empty result, which leaves list untouched and avoids reading
        // from an empty cursor.
        if (cursor.moveToFirst()) {
            do {
                Product obj = new Product(
                        cursor.getInt(cursor.getColumnIndex(Product.fld_Id)),
                        cursor.getString(cursor.getColumnIndex(Product.fld_Barcode)),
                        cursor.getFloat(cursor.getColumnIndex(Product.fld_Amount)),
                        cursor.getString(cursor.getColumnIndex(Product.fld_ScanDate)),
                        cursor.getString(cursor.getColumnIndex(Product.fld_ExpireDate)),
                        cursor.getString(cursor.getColumnIndex(Product.fld_group))
                );
                list.add(obj);
            } while (cursor.moveToNext());
        }
        // The cursor is closed before the database it reads from.
        cursor.close();
        db.close();

        return (true);
    }


    /**
     * Stores a new row from obj's fields and returns its row id, or -1 when SQLiteDatabase.insert
     * fails; obj.id is not written.
     */
    public int insert(Product obj) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(Product.fld_Barcode, obj.barcode);
        values.put(Product.fld_Amount, obj.amount);
        values.put(Product.fld_ScanDate, obj.scanDate);
        values.put(Product.fld_ExpireDate, obj.expireDate);
        values.put(Product.fld_group, obj.group);

        long rowId = db.insert(Product.Table, null, values);
        db.close();
        return (int) rowId;
    }

    /**
     * Removes the row with this id and returns true only when at least one row was deleted, so an
     * unknown id gives false.
     */
    public boolean delete(int id) {

        boolean deleteSuccessful = false;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        deleteSuccessful = db.delete(Product.Table, Product.fld_Id + "= ?", new String[]{String.valueOf(id)}) > 0;
        db.close();
        return deleteSuccessful;
    }

    /**
     * Empties the table; it returns false when the table was already empty, since no rows were
     * deleted.
     */
    public boolean deleteAll() {
        boolean deleteSuccessful = false;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        deleteSuccessful = db.delete(Product.Table, null, null) > 0;
        db.close();
        return deleteSuccessful;
    }

    /**
     * Removes every row of one group and returns true only if any row matched.
     */
    public boolean deleteGroup(String group) {

        boolean deleteSuccessful = false;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        deleteSuccessful = db.delete(Product.Table, Product.fld_group + "= ?", new String[]{String.valueOf(group)}) > 0;
        db.close();
        return deleteSuccessful;
    }

    /**
     * Overwrites the row whose id equals obj.id with obj's other five fields. It returns the
     * number of rows changed, which is 0 when no row has that id.
     */
    public int update(Product obj) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(Product.fld_Barcode, obj.barcode);
        values.put(Product.fld_Amount, obj.amount);
        values.put(Product.fld_ScanDate, obj.scanDate);
        values.put(Product.fld_ExpireDate, obj.expireDate);
        values.put(Product.fld_group, obj.group);


        int rowsUpdated = db.update(Product.Table, values, Product.fld_Id + "= ?", new String[]{String.valueOf(obj.id)});
        db.close();

        return rowsUpdated;
    }

    /**
     * Appends every row in the table to list, with no filter and no paging, and returns true once
     * done.
     */
    public boolean getProducts(ArrayList<Product> list) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selectQuery = "SELECT  *  FROM " + Product.Table ;
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                Product obj = new Product(
                        cursor.getInt(cursor.getColumnIndex(Product.fld_Id)),
                        cursor.getString(cursor.getColumnIndex(Product.fld_Barcode)),
                        cursor.getFloat(cursor.getColumnIndex(Product.fld_Amount)),
                        cursor.getString(cursor.getColumnIndex(Product.fld_ScanDate)),
                        cursor.getString(cursor.getColumnIndex(Product.fld_ExpireDate)),
                        cursor.getString(cursor.getColumnIndex(Product.fld_group))
                );
                list.add(obj);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return (true);
    }

    /**
     * Works like getProducts(list) but keeps only one group, reading all of its rows in one pass
     * instead of the 1000-row pages of getProductsPage.
     */
    public boolean getProducts(ArrayList<Product> list, String groupName) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selectQuery = "SELECT  *  FROM " + Product.Table  + " WHERE "
                + Product.fld_group + "=" + Funcs.quoteStr(groupName);
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                Product obj = new Product(
                        cursor.getInt(cursor.getColumnIndex(Product.fld_Id)),
                        cursor.getString(cursor.getColumnIndex(Product.fld_Barcode)),
                        cursor.getFloat(cursor.getColumnIndex(Product.fld_Amount)),
                        cursor.getString(cursor.getColumnIndex(Product.fld_ScanDate)),
                        cursor.getString(cursor.getColumnIndex(Product.fld_ExpireDate)),
                        cursor.getString(cursor.getColumnIndex(Product.fld_group))
                );
                list.add(obj);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return (true);

    }

    /**
     * Looks up one row by id using a bound argument. A Product comes back even when nothing
     * matches; it then keeps whatever its no-argument constructor set, so callers must check its
     * fields, not null.
     */
    public Product getProduct(int id) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selectQuery = "SELECT  *  FROM " + Product.Table + " WHERE "
                + Product.fld_Id + "=?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(id)});
        Product obj = new Product();
        if (cursor.moveToFirst()) {
            obj.id = cursor.getInt(cursor.getColumnIndex(Product.fld_Id));
            obj.barcode = cursor.getString(cursor.getColumnIndex(Product.fld_Barcode));
            obj.amount = cursor.getFloat(cursor.getColumnIndex(Product.fld_Amount));
            obj.scanDate = cursor.getString(cursor.getColumnIndex(Product.fld_ScanDate));
            obj.expireDate = cursor.getString(cursor.getColumnIndex(Product.fld_ExpireDate));
            obj.group = cursor.getString(cursor.getColumnIndex(Product.fld_group));
        }
        cursor.close();
        db.close();

        return obj;
    }
    /**
     * Matches barcode, expire date and group together and copies only the first matching row. With
     * no match, it returns the blank Product, as getProduct does.
     */
    public Product isFound(String barcode, String expire, String  group) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String qs = "SELECT  *  FROM " + Product.Table + " WHERE  "
                + "(" + Product.fld_Barcode + "=" + Funcs.quoteStr(barcode) + ")"
                + " and "
                + "(" + Product.fld_ExpireDate + "=" + Funcs.quoteStr(expire) + ")"
                + " and "
                + "(" + Product.fld_group + "=" + Funcs.quoteStr(group) + ")";

        // The empty array binds nothing, because every value is already inside the query text.
        Cursor cursor = db.rawQuery(qs, new String[]{});
        Product obj = new Product();
        if (cursor.moveToFirst()) {
            obj.id = cursor.getInt(cursor.getColumnIndex(Product.fld_Id));
            obj.barcode = cursor.getString(cursor.getColumnIndex(Product.fld_Barcode));
            obj.amount = cursor.getFloat(cursor.getColumnIndex(Product.fld_Amount));
            obj.scanDate = cursor.getString(cursor.getColumnIndex(Product.fld_ScanDate));
            obj.expireDate = cursor.getString(cursor.getColumnIndex(Product.fld_ExpireDate));
            obj.group = cursor.getString(cursor.getColumnIndex(Product.fld_group));
        }
        cursor.close();
        db.close();
        return obj;
    }
    /**
     * Finds a row by barcode alone, across all groups; if several rows share the barcode, only the
     * first one the cursor yields is copied.
     */
    public Product getProduct(String barcode)
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String qs = "SELECT " + " *  FROM " + Product.Table + " WHERE " + Product.fld_Barcode + "=" + Funcs.quoteStr(barcode);
        Product obj = new Product();
        Cursor cursor = db.rawQuery(qs, new String[]{});
        if (cursor.moveToFirst()) {
            obj.id = cursor.getInt(cursor.getColumnIndex(Product.fld_Id));
            obj.barcode = cursor.getString(cursor.getColumnIndex(Product.fld_Barcode));
            obj.amount = cursor.getFloat(cursor.getColumnIndex(Product.fld_Amount));
            obj.scanDate = cursor.getString(cursor.getColumnIndex(Product.fld_ScanDate));
            obj.expireDate = cursor.getString(cursor.getColumnIndex(Product.fld_ExpireDate));
            obj.group = cursor.getString(cursor.getColumnIndex(Product.fld_group));
        }
        cursor.close();
        db.close();
        return obj;

    }

}
