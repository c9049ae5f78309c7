/*
 * Wraps the SQLite database behind ShoppingDbHelper as the data layer for a product list and a
 * per-language list of unit names. Callers run open() first, which stores the writable database
 * that every later method uses, and close() when done. Product names pass through replaceAll
 * before they are written or looked up, and through replaceAllBack when rows become
 * ShoppingProduct objects, so callers get their own text back. Creating or editing a product also
 * passes its unit to registerUnity, which counts uses per language. Many query errors are caught
 * and shown as repeated toasts, leaving an empty or default result.
 */
package net.lantevan.app.shoppinglist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.view.Gravity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ShoppingDataSource {

    /**
     * The tag used to log to adb console.
     **/
    private static final String LOG_TAG = ShoppingDataSource.class.getSimpleName();

    /**
     * holds the application context for toastMsg().
     */
    private static Context context;

    /**
     * Database fields
     */
    private SQLiteDatabase database;
    private ShoppingDbHelper dbHelper;

    /**
     * pattern array strings to replace with other pattern
     */
    private String[] replaceSource = null;
    /**
     * Pairs are matched by index: replaceSource[i] becomes replaceTarget[i] on the way in and is
     * turned back on the way out; if either array is null, text is left unchanged.
     */
    private String[] replaceTarget = null;

    /**
     * Projection for every product query; cursorToShoppingProduct finds columns by name, so their
     * order here can change, but every column it reads must stay listed.
     */
    private String[] productColumns = {
            ShoppingDbHelper.PRODUCT_ID,
            ShoppingDbHelper.PRODUCT_NAME,
            ShoppingDbHelper.PRODUCT_QUANTITY,
            ShoppingDbHelper.PRODUCT_UNITY,
            ShoppingDbHelper.PRODUCT_CHECKED,
            ShoppingDbHelper.PRODUCT_DONE
    };

    /**
     * Projection for the unit query in getAllShoppingUnityNames, which reads only the name column
     * from it.
     */
    private String[] unityColumns = {
            ShoppingDbHelper.UNITY_ID,
            ShoppingDbHelper.UNITY_LOCALE,
            ShoppingDbHelper.UNITY_NAME,
            ShoppingDbHelper.UNITY_USES,
    };

    /**
     * constructor
     *
     * @param context
     */
    public ShoppingDataSource(Context context) {
        // No replace patterns are set here, so product names are stored exactly as given after
        // trimming.
        dbHelper = new ShoppingDbHelper(context);
    }

    /**
     * constructor
     *
     * @param context
     * @param replaceSource = pattern array strings to replace
     * @param replaceTarget
     */
    public ShoppingDataSource(Context context, String[] replaceSource, String[] replaceTarget) {
        dbHelper = new ShoppingDbHelper(context);
        // Kept in a static field shared by all instances, for toastMsg.
        ShoppingDataSource.context = context;
        this.replaceSource = replaceSource;
        this.replaceTarget = replaceTarget;
    }

    /**
     * replace all pattern in source string.
     *
     * @param source
     * @return
     */
    private String replaceAll(String source) {
        if (replaceSource == null || replaceTarget == null) {
            return source;
        }

        // Only the first pairs up to the shorter array's length are used; with three sources and
        // two targets, the third source is ignored. Each pair runs on the result of the one
        // before, so order matters. String.replaceAll treats each source entry as a regular
        // expression and each target as a replacement string in which $ and backslash are special.
        int limit = (replaceSource.length < replaceTarget.length) ? replaceSource.length : replaceTarget.length;
        for (int i = 0; i < limit; i++) {
            source = source.replaceAll(replaceSource[i], replaceTarget[i]);
        }
        return source;
    }

    /**
     * replace back all pattern in source string.
     *
     * @param source
     * @return
     */
    private String replaceAllBack(String source) {
        if (replaceSource == null || replaceTarget == null) {
            return source;
        }

        int limit = (replaceSource.length < replaceTarget.length) ? replaceSource.length : replaceTarget.length;
        for (int i = 0; i < limit; i++) {
            // Same pairs in the same order, but the target is searched and the source written, so
            // here the targets act as regular expressions and the sources as replacement strings.
            source = source.replaceAll(replaceTarget[i], replaceSource[i]);
        }
        return source;
    }

    /**
     * open database connection
     */
    public void open() {
        // Every other data method uses this handle, so open() must be called first, and again
        // after close().
        database = dbHelper.getWritableDatabase();
    }

    /**
     * close database connection
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * create shopping product and register unity
     *
     * @param product
     * @param quantity
     * @param unity
     * @return
     */
    public ShoppingProduct createShoppingProduct(String product, int quantity, String unity) {
        // Trimming happens before the pattern replacement, so spaces produced by a pattern are
        // kept; the unit is trimmed but not replaced.
        product = replaceAll(product.trim());
        unity = unity.trim();

        ContentValues values = new ContentValues();
        values.put(ShoppingDbHelper.PRODUCT_NAME, product);
        values.put(ShoppingDbHelper.PRODUCT_QUANTITY, quantity);
        values.put(ShoppingDbHelper.PRODUCT_UNITY, unity);
        values.put(ShoppingDbHelper.PRODUCT_CHECKED, 0);
        values.put(ShoppingDbHelper.PRODUCT_DONE, 0);
        long insertId = database.insert(ShoppingDbHelper.TABLE_PRODUCT_LIST, null,
                values);
        // Re-reading the new row by its insert id returns the values as stored, including the id
        // and the two 0 flags, rather than the inputs.
        Cursor cursor = database.query(ShoppingDbHelper.TABLE_PRODUCT_LIST,
                productColumns, ShoppingDbHelper.PRODUCT_ID + "=" + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        ShoppingProduct shoppingProduct = cursorToShoppingProduct(cursor);
        cursor.close();
        // Runs after the insert, so the product row exists whether or not the unit ends up
        // recorded.
        registerUnity(unity);
        return shoppingProduct;
    }

    /**
     * insert or update unity name in unity list
     *
     * @param unity
     */
    public void registerUnity(String unity) {
        // Short units are not recorded: with MIN_UNITY_LENGTH at 3, an empty unit or "kg" returns
        // here while "box" is counted.
        if (unity.length() < ShoppingDbHelper.MIN_UNITY_LENGTH) {
            return;
        }

        // Units are kept per language code of the default locale, so the same name under another
        // language gets its own row.
        String locale = Locale.getDefault().getLanguage();
        // The name column is declared collate nocase, so "Box" finds an existing "box" row and
        // increments it instead of adding a second row.
        long id = getIdFromUnity(locale, unity);
        if (id > 0) {
            // update unity uses
            String[] usesColumn = {ShoppingDbHelper.UNITY_USES};
            // Read then write: a unit with 2 stored uses is written back as 3; it stays 0 if the
            // query finds no row.
            long uses = 0L;
            try {
                Cursor cursor = database.query(ShoppingDbHelper.TABLE_UNITY_LIST, usesColumn,
                        ShoppingDbHelper.UNITY_ID + "=" + id, null, null, null, null);
                if (cursor.moveToFirst()) {
                    uses = cursor.getLong(0);
                }
                cursor.close();

                ContentValues values = new ContentValues();
                values.put(ShoppingDbHelper.UNITY_USES, uses + 1);
                database.update(ShoppingDbHelper.TABLE_UNITY_LIST, values,
                        ShoppingDbHelper.UNITY_ID + "=" + id, null);
            } catch (SQLiteException e) {
                toastMsg(e.getMessage(), ShoppingDbHelper.exceptionSQLiteDuration);
            }
        } else {
            // create unity record insert
            try {
                ContentValues values = new ContentValues();
                values.put(ShoppingDbHelper.UNITY_LOCALE, locale);
                values.put(ShoppingDbHelper.UNITY_NAME, unity);
                // A new unit starts at one use, the count it reaches on this first registration.
                values.put(ShoppingDbHelper.UNITY_USES, 1);
                database.insert(ShoppingDbHelper.TABLE_UNITY_LIST, null, values);
            } catch (SQLiteException e) {
                toastMsg(e.getMessage(), ShoppingDbHelper.exceptionSQLiteDuration);
            }
        }
    }

    /**
     * delete all unities
     */
    public void deleteAllUnities() {
        database.delete(ShoppingDbHelper.TABLE_UNITY_LIST, null, null);
    }

    /**
     * delete all rare used unities
     *
     * @param minUnityUses = minimum uses, otherwhise unity is deleted
     * @return number of deleted rows
     */
    public int deleteRareUsedUnities(int minUnityUses) {
        // Strict less-than: with minUnityUses 3, units used once or twice are deleted and those
        // used three or more times stay.
        return database.delete(ShoppingDbHelper.TABLE_UNITY_LIST,
                ShoppingDbHelper.UNITY_USES + "<" + minUnityUses, null);
    }

    /**
     * Delete shoppingmemo from shopping list
     *
     * @param shoppingProduct
     */
    public void deleteShoppingProduct(ShoppingProduct shoppingProduct) {
        // Only the id of the given object is used; its other fields are ignored.
        long id = shoppingProduct.getId();
        database.delete(ShoppingDbHelper.TABLE_PRODUCT_LIST,
                ShoppingDbHelper.PRODUCT_ID + "=" + id, null);
    }

    /**
     * Delete whole shoppinglist
     */
    public void deleteAllShoppingProducts() {
        database.delete(ShoppingDbHelper.TABLE_PRODUCT_LIST, null, null);
    }

    /**
     * get product id from name
     *
     * @param product
     * @return product id or 0 if not exist
     */
    public long getIdFromProduct(String product) {
        long id = 0;
        // The name is trimmed and transformed as in createShoppingProduct, so lookups compare
        // against the stored form; the nocase column makes the match ignore letter case.
        product = replaceAll(product.trim());
        String[] idColumn = {ShoppingDbHelper.PRODUCT_ID};
        try {
            Cursor cursor = database.query(ShoppingDbHelper.TABLE_PRODUCT_LIST, idColumn,
                    ShoppingDbHelper.PRODUCT_NAME + "=?", new String[]{product}, null, null, null);
            // With several matching rows only the first returned id is given back; autoincrement
            // ids start at 1, so 0 can mean no match.
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        } catch (SQLiteException e) {
            toastMsg(e.getMessage(), ShoppingDbHelper.exceptionSQLiteDuration);
        }
        return id;
    }

    /**
     * get unity id from locale and unity name
     *
     * @param locale
     * @param unity
     * @return unity id or 0 if not exist
     */
    public long getIdFromUnity(String locale, String unity) {
        long id = 0;
        // Trimmed as the stored units are; the locale is compared as given.
        unity = unity.trim();
        String[] idColumn = {ShoppingDbHelper.UNITY_ID};
        try {
            Cursor cursor = database.query(ShoppingDbHelper.TABLE_UNITY_LIST, idColumn,
                    ShoppingDbHelper.UNITY_LOCALE + "=?"
                            + " and " + ShoppingDbHelper.UNITY_NAME + "=?",
                    new String[]{locale, unity}, null, null, null);
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        } catch (SQLiteException e) {
            toastMsg(e.getMessage(), ShoppingDbHelper.exceptionSQLiteDuration);
        }
        return id;
    }

    /**
     * update a shoppingproduct
     *
     * @param id
     * @param product
     * @param quantity
     * @param unity
     * @param checked
     * @param done
     * @return the shoppingproduct
     */
    public ShoppingProduct updateShoppingProduct(long id, String product, int quantity,
                                                 String unity, boolean checked, boolean done) {
        ShoppingProduct shoppingProduct = new ShoppingProduct();
        // Booleans are stored as 0 and 1, which cursorToShoppingProduct turns back into booleans.
        int intChecked = (checked) ? 1 : 0;
        int intDone = (done) ? 1 : 0;
        product = replaceAll(product.trim());
        unity = unity.trim();
        ContentValues values = new ContentValues();
        values.put(ShoppingDbHelper.PRODUCT_NAME, product);
        values.put(ShoppingDbHelper.PRODUCT_QUANTITY, quantity);
        values.put(ShoppingDbHelper.PRODUCT_UNITY, unity);
        values.put(ShoppingDbHelper.PRODUCT_CHECKED, intChecked);
        values.put(ShoppingDbHelper.PRODUCT_DONE, intDone);
        try {
            // The old unit is read before the update so registerUnity runs only when the unit
            // changes; saving a product with its old unit does not raise that unit's count.
            String oldUnity = "";
            Cursor cursor = database.query(ShoppingDbHelper.TABLE_PRODUCT_LIST, productColumns,
                    ShoppingDbHelper.PRODUCT_ID + "=" + id, null, null, null, null);
            if (cursor.moveToFirst()) {
                oldUnity = cursorToShoppingProduct(cursor).getUnity();
            }
            cursor.close();
            // All five columns are overwritten, so callers must pass the current values for fields
            // they do not mean to change.
            database.update(ShoppingDbHelper.TABLE_PRODUCT_LIST, values, ShoppingDbHelper.PRODUCT_ID + "=" + id, null);
            cursor = database.query(ShoppingDbHelper.TABLE_PRODUCT_LIST, productColumns,
                    ShoppingDbHelper.PRODUCT_ID + "=" + id, null, null, null, null);
            // If no row has this id, the blank ShoppingProduct created at the top is returned; the
            // same holds when a database error is caught.
            if (cursor.moveToFirst()) {
                shoppingProduct = cursorToShoppingProduct(cursor);
            }
            cursor.close();
            // String.equals is case-sensitive, so changing "box" to "Box" counts as a change and
            // increments the existing nocase row.
            if (!oldUnity.equals(unity)) {
                registerUnity(unity);
            }
        } catch (SQLiteException e) {
            toastMsg(e.getMessage(), ShoppingDbHelper.exceptionSQLiteDuration);
        }
        return shoppingProduct;
    }

    /**
     * update a shoppingproduct checked state
     *
     * @param id
     * @param checked
     * @return the shoppingproduct
     */
    public ShoppingProduct updateShoppingProductChecked(long id, boolean checked) {
        ShoppingProduct shoppingProduct = new ShoppingProduct();
        int intChecked = (checked) ? 1 : 0;
        ContentValues values = new ContentValues();
        values.put(ShoppingDbHelper.PRODUCT_CHECKED, intChecked);
        try {
            // Only the checked column changes; unit counts are not touched.
            database.update(ShoppingDbHelper.TABLE_PRODUCT_LIST, values, ShoppingDbHelper.PRODUCT_ID + "=" + id, null);
            Cursor cursor = database.query(ShoppingDbHelper.TABLE_PRODUCT_LIST, productColumns,
                    ShoppingDbHelper.PRODUCT_ID + "=" + id, null, null, null, null);
            cursor.moveToFirst();
            shoppingProduct = cursorToShoppingProduct(cursor);
            cursor.close();
        } catch (SQLiteException e) {
            toastMsg(e.getMessage(), ShoppingDbHelper.exceptionSQLiteDuration);
        }
        return shoppingProduct;
    }

    /**
     * convert cursor to shoppingproduct
     *
     * @param cursor
     * @return the shoppingproduct
     */
    private ShoppingProduct cursorToShoppingProduct(Cursor cursor) {
        // Indexes are looked up by name, so this works with any projection that includes these six
        // columns.
        int iId = cursor.getColumnIndex(ShoppingDbHelper.PRODUCT_ID);
        int iProduct = cursor.getColumnIndex(ShoppingDbHelper.PRODUCT_NAME);
        int iQuantity = cursor.getColumnIndex(ShoppingDbHelper.PRODUCT_QUANTITY);
        int iUnity = cursor.getColumnIndex(ShoppingDbHelper.PRODUCT_UNITY);
        int iChecked = cursor.getColumnIndex(ShoppingDbHelper.PRODUCT_CHECKED);
        int iDone = cursor.getColumnIndex(ShoppingDbHelper.PRODUCT_DONE);

        long id = cursor.getLong(iId);
        String product = cursor.getString(iProduct);
        int quantity = cursor.getInt(iQuantity);
        String unity = cursor.getString(iUnity);
        int intChecked = cursor.getInt(iChecked);
        int intDone = cursor.getInt(iDone);

        // Any non-zero stored value reads as true.
        boolean checked = intChecked != 0;
        boolean done = intDone != 0;

        // Only the name is reversed; the unit text is returned as stored.
        ShoppingProduct shoppingProduct = new ShoppingProduct(id, replaceAllBack(product), quantity, unity, checked, done);

        return shoppingProduct;
    }

    /**
     * convert cursor to shoppingunity object.
     *
     * @param cursor
     * @return the shoppingunity
     */
    private ShoppingUnity cursorToShoppingUnity(Cursor cursor) {
        int iId = cursor.getColumnIndex(ShoppingDbHelper.UNITY_ID);
        int iLocale = cursor.getColumnIndex(ShoppingDbHelper.UNITY_LOCALE);
        int iName = cursor.getColumnIndex(ShoppingDbHelper.UNITY_NAME);
        int iUses = cursor.getColumnIndex(ShoppingDbHelper.UNITY_USES);

        long id = cursor.getLong(iId);
        String locale = cursor.getString(iLocale);
        String name = cursor.getString(iName);
        long uses = cursor.getLong(iUses);

        // The name goes through replaceAllBack as product names do; locale and uses are returned
        // as stored.
        ShoppingUnity shoppingUnity = new ShoppingUnity(id, locale, replaceAllBack(name), uses);

        return shoppingUnity;
    }

    /**
     * convert cursor to shoppingunity name
     *
     * @param cursor
     * @return the shoppingunity name
     */
    private String cursorToShoppingUnityName(Cursor cursor) {
        // Reads only the name column, so the cursor's projection needs no other column.
        int iName = cursor.getColumnIndex(ShoppingDbHelper.UNITY_NAME);
        return cursor.getString(iName);
    }

    /**
     * @return Return a list of all shoppingproducts
     */
    public List<ShoppingProduct> getAllShoppingProducts() {
        List<ShoppingProduct> shoppingProductList = new ArrayList<ShoppingProduct>();
        try {
            // Sorted by PRODUCT_ORDER_BY: items not done (0) come first, then by name ignoring
            // case.
            Cursor cursor = database.query(ShoppingDbHelper.TABLE_PRODUCT_LIST, productColumns, null,
                    null, null, null, ShoppingDbHelper.PRODUCT_ORDER_BY);
            // moveToFirst is false on an empty result, so the loop is skipped and an empty list is
            // returned.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    ShoppingProduct shoppingProduct = cursorToShoppingProduct(cursor);
                    shoppingProductList.add(shoppingProduct);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (SQLiteException e) {
            toastMsg(e.getMessage(), ShoppingDbHelper.exceptionSQLiteDuration);
        }
        return shoppingProductList;
    }

    /**
     * @return Return a list of all shoppingunity names
     */
    public ArrayList<String> getAllShoppingUnityNames() {
        ArrayList<String> shoppingUnities = new ArrayList<String>();
        try {
            // Only units of the current default language are listed, most used first, ties ordered
            // by name ignoring case.
            Cursor cursor = database.query(ShoppingDbHelper.TABLE_UNITY_LIST, unityColumns,
                    ShoppingDbHelper.UNITY_LOCALE + "=\"" + Locale.getDefault().getLanguage() + "\"",
                    null, null, null, ShoppingDbHelper.UNITY_ORDER_BY);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    shoppingUnities.add(cursorToShoppingUnityName(cursor));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (SQLiteException e) {
            toastMsg(e.getMessage(), ShoppingDbHelper.exceptionSQLiteDuration);
        }
        return shoppingUnities;
    }

    /**
     * Shows the message as a centered long toast, repeated the given number of times
     *
     * @param msg
     * @param frequency number of times the toast is shown
     */
    private void toastMsg(String msg, int frequency) {
        // Each pass queues one more long toast, so a frequency of 5 shows the message five times
        // in a row; 0 or less shows nothing.
        for (int toastCount = frequency; toastCount > 0; toastCount--) {
            Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

}
