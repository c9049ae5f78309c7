package net.lantevan.app.shoppinglist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.Gravity;
import android.widget.Toast;

public class ShoppingDbHelper extends SQLiteOpenHelper {

    /* The tag used to log to adb console. */
    private static final String LOG_TAG = ShoppingDbHelper.class.getSimpleName();

    /* holds the application context for toastMsg(). */
    private static Context context;

    // Database
    public static final int DB_VERSION = 1;
    public static final String DB_NAME = "shopping_list.db";
    public static final String TABLE_PRODUCT_LIST = "shopping_list";
    public static final String TABLE_UNITY_LIST = "unity_list";

    // Exception
    public static final int exceptionSQLiteDuration = 5;

    // Limits
    public static final int MIN_UNITY_LENGTH = 3;
    /**
     * The threshold that the reduce action passes to deleteRareUsedUnities.
     */
    public static final int MIN_UNITY_USES = 3;

    // product entity
    public static final String PRODUCT_ID = "id";
    public static final String PRODUCT_NAME = "name";
    public static final String PRODUCT_QUANTITY = "quantity";
    public static final String PRODUCT_UNITY = "unity";
    public static final String PRODUCT_CHECKED = "checked";
    public static final String PRODUCT_DONE = "done";
    /**
     * Open items sort before done ones; names compare case-insensitively.
     */
    public static final String PRODUCT_ORDER_BY = PRODUCT_DONE + " asc, " + PRODUCT_NAME + " collate nocase asc";

    // unity entity
    public static final String UNITY_ID = "id";
    public static final String UNITY_LOCALE = "locale";
    public static final String UNITY_NAME = "name";
    public static final String UNITY_USES = "uses";
    /**
     * The most used unities come first, ties broken by name ignoring case.
     */
    public static final String UNITY_ORDER_BY = UNITY_USES + " desc, " + UNITY_NAME + " collate nocase asc";

    // Table creation
    private static final String SQL_CREATE_TABLE_PRODUCT = "create table "
            + TABLE_PRODUCT_LIST + "("
            + PRODUCT_ID + " integer primary key autoincrement,"
            + PRODUCT_NAME + " text not null collate nocase,"
            + PRODUCT_QUANTITY + " integer not null default 0,"
            + PRODUCT_UNITY + " text default '',"
            + PRODUCT_CHECKED + " boolean not null default 0,"
            + PRODUCT_DONE + " boolean not null default 0"
            + ");";
    private static final String SQL_CREATE_TABLE_UNITY = "create table "
            + TABLE_UNITY_LIST + "("
            + UNITY_ID + " integer primary key autoincrement,"
            + UNITY_LOCALE + " text,"
            + UNITY_NAME + " text not null collate nocase,"
            + UNITY_USES + " integer not null default 0"
            + ");";

    private static final String SQL_DROP_TABLE_PRODUCT = "drop table if exists " + TABLE_PRODUCT_LIST;
    private static final String SQL_DROP_TABLE_UNITY = "drop table if exists " + TABLE_UNITY_LIST;

    public ShoppingDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // Assigns the static field, so the newest helper's context is the one used by every
        // helper's toasts.
        ShoppingDbHelper.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // The product table is created first; if either throws, the error is shown as toasts
            // and passed on, so nothing is kept and the next open creates the tables again.
            db.execSQL(SQL_CREATE_TABLE_PRODUCT);
            db.execSQL(SQL_CREATE_TABLE_UNITY);
        } catch (SQLiteException e) {
            toastMsg(e.getMessage(), exceptionSQLiteDuration);
            throw e;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the step from version 1 to 2 is handled; it drops both tables and recreates them,
        // losing all stored products and unities. Any other version pair leaves the schema
        // untouched.
        if (oldVersion == 1 && newVersion == 2) {
            try {
                db.execSQL(SQL_DROP_TABLE_PRODUCT);
                db.execSQL(SQL_DROP_TABLE_UNITY);
                onCreate(db);
            } catch (SQLiteException e) {
                toastMsg(e.getMessage(), exceptionSQLiteDuration);
                throw e;
            }
        }
    }

    /**
     * Shows the message as a centered long toast, repeated the given number of times
     *
     * @param msg
     * @param frequency number of times the toast is shown
     */
    private void toastMsg(String msg, int frequency) {
        for (int toastCount = frequency; toastCount > 0; toastCount--) {
            Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

}
