/*
 * Checks ShoppingDataSource against the Robolectric database: which unities are counted and listed
 * and in what order, the per-language unity list, the checked flag and name lookups, and recovery
 * when a table cannot be created. Each test gets a source opened with the replace_source and
 * replace_target arrays from the resources. The default locale is restored afterwards because some
 * tests change it.
 */
package net.lantevan.app.shoppinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShoppingDataSourceTest {

    /**
     * Saved so close can undo any Locale.setDefault call a test makes.
     */
    private final Locale defaultLocale = Locale.getDefault();
    private ShoppingDataSource dataSource;

    @Before
    public void open() {
        Context context = RuntimeEnvironment.getApplication();
        dataSource = new ShoppingDataSource(context,
                context.getResources().getStringArray(R.array.replace_source),
                context.getResources().getStringArray(R.array.replace_target));
        dataSource.open();
    }

    @After
    public void close() {
        dataSource.close();
        Locale.setDefault(defaultLocale);
    }

    @Test
    public void unitiesOfThreeOrMoreCharactersAreCountedAndListedMostUsedFirst() {
        ShoppingProduct apples = dataSource.createShoppingProduct("Apples", 1, "box");
        dataSource.createShoppingProduct("Pears", 1, "pcs");
        dataSource.createShoppingProduct("Plums", 1, "pcs");
        // ml has two characters, so it is not counted; pcs twice and box once put pcs first.
        dataSource.createShoppingProduct("Milk", 1, "ml");
        assertEquals(List.of("pcs", "box"), dataSource.getAllShoppingUnityNames());

        // The same unity on an edit counts nothing; a name in other case counts for the same row.
        dataSource.updateShoppingProduct(apples.getId(), "Apples", 2, "box", false, false);
        dataSource.registerUnity("BOX");
        dataSource.registerUnity("Box");
        // box now counts three, above pcs at two, so it leads.
        assertEquals(List.of("box", "pcs"), dataSource.getAllShoppingUnityNames());

        // Lookup trims and ignores case; 0 means no row, whether for another language or for the
        // uncounted ml.
        long id = dataSource.getIdFromUnity(Locale.getDefault().getLanguage(), " Box ");
        assertTrue(id > 0);
        assertEquals(0, dataSource.getIdFromUnity("de", "box"));
        assertEquals(0, dataSource.getIdFromUnity(Locale.getDefault().getLanguage(), "ml"));
    }

    @Test
    public void unityListHoldsTheDeviceLanguageOnly() {
        dataSource.registerUnity("box");
        Locale.setDefault(Locale.GERMAN);
        // Stück is registered under German, and box under the previous default language.
        dataSource.registerUnity("Stück");

        // Only the unities of the current default language are listed.
        assertEquals(List.of("Stück"), dataSource.getAllShoppingUnityNames());
        Locale.setDefault(Locale.ENGLISH);
        assertEquals(List.of("box"), dataSource.getAllShoppingUnityNames());
    }

    @Test
    public void checkedFlagChangesAloneAndProductIsFoundByName() {
        ShoppingProduct milk = dataSource.createShoppingProduct("Jo's milk", 2, "pcs");

        ShoppingProduct checked = dataSource.updateShoppingProductChecked(milk.getId(), true);
        assertTrue(checked.isChecked());
        // Quantity, unity and name are unchanged by the checked update.
        assertEquals("2 pcs Jo's milk", checked.toString());
        assertFalse(checked.isDone());
        assertTrue(dataSource.getAllShoppingProducts().get(0).isChecked());
        assertFalse(dataSource.updateShoppingProductChecked(milk.getId(), false).isChecked());

        // Name lookup trims spaces and finds a name with an apostrophe; an unknown name gives 0.
        assertEquals(milk.getId(), dataSource.getIdFromProduct(" Jo's milk "));
        assertEquals(0, dataSource.getIdFromProduct("Bread"));
    }

    @Test
    public void tablesThatFailToBeCreatedAreCreatedOnTheNextOpen() {
        // Closes the setup source and restores the locale before the database is rebuilt by hand.
        close();
        Context context = RuntimeEnvironment.getApplication();
        context.deleteDatabase(ShoppingDbHelper.DB_NAME);
        SQLiteDatabase db = context.openOrCreateDatabase(ShoppingDbHelper.DB_NAME, 0, null);
        // A unity table with only a name column already exists, and opening then throws
        // SQLiteException.
        db.execSQL("create table " + ShoppingDbHelper.TABLE_UNITY_LIST + " (name text)");
        db.close();
        assertThrows(SQLiteException.class, this::open);

        // Dropping it lets the next open create the table, after which unities are registered and
        // listed again.
        db = context.openOrCreateDatabase(ShoppingDbHelper.DB_NAME, 0, null);
        db.execSQL("drop table " + ShoppingDbHelper.TABLE_UNITY_LIST);
        db.close();
        open();
        dataSource.createShoppingProduct("Milk", 1, "box");
        assertEquals(List.of("box"), dataSource.getAllShoppingUnityNames());
    }
}
