/*
 * Drives MainActivity under Robolectric the way a user would, then reads back the list rows, row
 * styling, toasts and menu visibility. Menu actions go through onOptionsItemSelected, dialog
 * buttons are clicked on the latest AlertDialog, and rows are tapped or long-pressed through the
 * ListView. Every helper that acts ends by idling the main looper, so work the activity posts has
 * run before anything is asserted. Rows are compared through ShoppingProduct.toString, so a
 * product added with empty quantity and unity reads "1  Milk": quantity 1 and an empty unity
 * between two spaces.
 */
package net.lantevan.app.shoppinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so a test can step the activity through its lifecycle, as with the pause and resume
     * that reload the list.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ListView list;

    @Before
    public void start() throws Exception {
        // The modes are static and so outlive one test's activity.
        for (String mode : new String[]{"lockedMode", "helpMode"}) {
            // The fields are static, so setBoolean ignores its first argument and null is enough;
            // setAccessible lets the test write them whatever their access.
            Field field = MainActivity.class.getDeclaredField(mode);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
        // setup runs create, start and resume and makes the activity visible, so the list is laid
        // out and tap and longPress can reach its rows with getChildAt.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.listview_shopping_memos);
    }

    @Test
    public void startShowsOpenProductsFirstThenDoneOnesByNameIgnoringCase() {
        add("", "", "banana");
        add("", "", "Apple");
        add("", "", "cherry");
        // Row 0 here is Apple, the one found done after the restart.
        tap(0);
        // Pausing and resuming reloads the list, which then puts open products first by name
        // ignoring case and the done Apple last.
        controller.pause().resume();

        assertEquals(List.of("1  banana", "1  cherry", "1  Apple"), rows());
        TextView open = (TextView) list.getAdapter().getView(0, null, list);
        TextView done = (TextView) list.getAdapter().getView(2, null, list);
        // Open rows draw dark grey without strike-through; done rows are struck through in the
        // lighter grey rgb(175, 175, 175).
        assertEquals(0, open.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        assertEquals(Color.DKGRAY, open.getCurrentTextColor());
        assertTrue((done.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(Color.rgb(175, 175, 175), done.getCurrentTextColor());
    }

    @Test
    public void addSavesProductsAndSuggestsRegisteredUnities() {
        add("2", "box", "Apples");
        add("", "", "Milk");

        assertEquals(List.of("2 box Apples", "1  Milk"), rows());
        // Only box is suggested: Milk was added with no unity, so nothing was registered for it.
        assertEquals(List.of("box"), unitySuggestions());
    }

    @Test
    public void addWithBlankProductOrTooLargeQuantitySavesNothing() {
        // A product name of spaces alone counts as blank.
        add("3", "box", "  ");
        // 99999999999 is beyond the int range of ShoppingProduct.quantity, whose maximum is
        // 2147483647.
        add("99999999999", "box", "Milk");

        assertEquals(List.of(), rows());
    }

    @Test
    public void addWithExistingNameUpdatesThatProduct() {
        add("2", "box", "Milk");
        tap(0);
        // Lower-case milk matches the done Milk, so that row takes the new quantity, unity and
        // spelling and is open again.
        add("3", "bottle", "milk");

        assertEquals(List.of("3 bottle milk"), rows());
        assertFalse(isDone(0));
    }

    @Test
    public void tapMarksDoneAndOpenAgain() {
        add("", "", "Bread");
        tap(0);
        assertTrue(isDone(0));
        tap(0);
        assertFalse(isDone(0));
    }

    @Test
    public void changeEditsTheSingleSelectedProduct() {
        add("2", "box", "Apples");
        add("", "", "Milk");
        // The long press starts selection with Apples checked; tapping row 1 adds Milk, and with
        // two rows checked the change item is hidden.
        longPress(0);
        tap(1);
        assertNull(cabItem(R.id.cab_change));
        // Unchecking Milk leaves Apples as the only selection, so change is offered again.
        tap(1);
        cab(R.id.cab_change);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The change dialog opens filled with the selected product's current values.
        assertEquals("2", field(dialog, R.id.editText_new_quantity).getText().toString());
        assertEquals("box", field(dialog, R.id.editText_new_unity).getText().toString());
        assertEquals("Apples", field(dialog, R.id.editText_new_product).getText().toString());
        field(dialog, R.id.editText_new_quantity).setText("5");
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals(List.of("5 box Apples", "1  Milk"), rows());

        longPress(0);
        cab(R.id.cab_change);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // An out-of-range quantity in the change dialog leaves the product unchanged.
        field(dialog, R.id.editText_new_quantity).setText("99999999999");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("5 box Apples", "1  Milk"), rows());
    }

    @Test
    public void deleteRemovesEveryCheckedProduct() {
        add("", "", "A");
        add("", "", "B");
        add("", "", "C");
        longPress(0);
        // A and C are now checked, so delete leaves only B.
        tap(2);
        cab(R.id.cab_delete);

        assertEquals(List.of("1  B"), rows());
    }

    @Test
    public void emptyDeletesEveryProductOnYes() {
        add("", "", "A");
        add("", "", "B");
        select(R.id.action_empty);
        // Empty deletes only after the confirmation dialog's positive button.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        assertEquals(List.of(), rows());
    }

    @Test
    public void resetDeletesEveryUnityOnYes() {
        add("", "box", "A");
        select(R.id.action_reset);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        // After confirmation the registered unities are gone, so the add dialog suggests nothing.
        assertEquals(activity.getString(R.string.message_reset), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), unitySuggestions());
    }

    @Test
    public void reduceDeletesUnitiesUsedFewerThanThreeTimes() {
        String[] unities = {"one", "two", "two", "three", "three", "three"};
        for (int i = 0; i < unities.length; i++) {
            // Counts are one once, two twice and three three times; each name has at least three
            // characters, so all are registered.
            add("", unities[i], "product " + i);
        }
        select(R.id.action_reduce);

        // The toast starts with the number of unities removed, here one and two.
        assertEquals("2 " + activity.getString(R.string.message_reduce), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("three"), unitySuggestions());
    }

    @Test
    public void lockHidesEditingAndIgnoresTapsUntilUnlock() {
        add("", "", "Bread");
        select(R.id.action_lock);

        // menu builds a fresh menu on each call, so it shows the visibility for the current mode.
        Menu menu = menu();
        for (int id : new int[]{R.id.action_add_product, R.id.action_empty, R.id.unities, R.id.action_help, R.id.action_lock}) {
            assertFalse(menu.findItem(id).isVisible());
        }
        assertTrue(menu.findItem(R.id.state_lock).isVisible());
        // Taps and long presses are ignored while locked: the row stays open and no selection bar
        // appears.
        tap(0);
        longPress(0);
        assertFalse(isDone(0));
        assertNull(cabItem(R.id.cab_delete));

        select(R.id.action_unlock);
        assertTrue(menu().findItem(R.id.action_add_product).isVisible());
        tap(0);
        assertTrue(isDone(0));
    }

    @Test
    public void lockedModeStopsEveryMenuAction() {
        add("", "three", "A");
        add("", "three", "B");
        select(R.id.action_lock);
        // Clears the dialog record, so the null below proves that no action opened a dialog while
        // locked.
        ShadowAlertDialog.reset();
        // select reaches hidden items too, so each locked action is really invoked.
        for (int id : new int[]{R.id.action_add_product, R.id.action_empty, R.id.action_reset, R.id.action_reduce}) {
            select(id);
        }

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.state_lock), ShadowToast.getTextOfLatestToast());
        // Both products remain.
        assertEquals(2, list.getCount());
    }

    @Test
    public void helpModeShowsHelpInsteadOfActing() {
        add("", "", "Bread");
        // Drops the add dialog from the record, so the null below covers only help mode.
        ShadowAlertDialog.reset();
        select(R.id.action_help);
        Menu menu = menu();
        // The help item's title switches to the disable text and the help state indicator shows.
        assertEquals(activity.getString(R.string.action_help_disable), menu.findItem(R.id.action_help).getTitle());
        assertTrue(menu.findItem(R.id.state_help).isVisible());

        int[][] helps = {
                {R.id.action_add_product, R.string.help_add},
                {R.id.action_empty, R.string.help_empty},
                {R.id.action_reset, R.string.help_reset},
                {R.id.action_reduce, R.string.help_reduce},
                {R.id.action_lock, R.string.help_lock},
                {R.id.action_about, R.string.help_about},
        };
        // Each action toasts its help text instead of acting.
        for (int[] help : helps) {
            select(help[0]);
            assertEquals(activity.getString(help[1]), ShadowToast.getTextOfLatestToast());
        }
        tap(0);
        assertEquals(activity.getString(R.string.help_item_click), ShadowToast.getTextOfLatestToast());
        // A long press still starts selection in help mode, but its change and delete items also
        // only toast help.
        longPress(0);
        cab(R.id.cab_change);
        assertEquals(activity.getString(R.string.help_change), ShadowToast.getTextOfLatestToast());
        cab(R.id.cab_delete);
        assertEquals(activity.getString(R.string.help_delete), ShadowToast.getTextOfLatestToast());
        // No dialog opened and Bread is still listed.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(List.of("1  Bread"), rows());
        // Help mode leaves lock available, unlike locked mode, which hides help.
        assertTrue(menu().findItem(R.id.action_lock).isVisible());

        // Selecting help again leaves help mode.
        select(R.id.action_help);
        assertEquals(activity.getString(R.string.action_help_enable), menu().findItem(R.id.action_help).getTitle());
        assertFalse(menu().findItem(R.id.state_help).isVisible());
    }

    @Test
    public void aboutShowsNameVersionAndDeveloper() {
        select(R.id.action_about);

        // The about toast is the app name and a version on the first line, then the developed,
        // developer and year strings each on its own line.
        assertEquals(activity.getString(R.string.app_name) + " 1.0\n" + activity.getString(R.string.developed)
                + "\n" + activity.getString(R.string.developer) + "\n" + activity.getString(R.string.year),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void namesAreStoredThroughThePatternsAndShownAsTyped() {
        add("", "", "Jo's cake");
        // The second add finds Jo's cake by name despite the apostrophe and updates its quantity.
        add("2", "", "Jo's cake");

        assertEquals(List.of("2  Jo's cake"), rows());
        // Built from the context alone, without the replace_source and replace_target arrays, this
        // source returns the stored text, where the apostrophe is doubled, while the list shows it
        // as typed.
        ShoppingDataSource plain = new ShoppingDataSource(activity);
        plain.open();
        assertEquals("Jo''s cake", plain.getAllShoppingProducts().get(0).getProduct());
        plain.close();
    }

    /**
     * Fills in and confirms the add dialog; empty strings are entered as they are, leaving the
     * defaults to the activity.
     */
    private void add(String quantity, String unity, String product) {
        select(R.id.action_add_product);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        field(dialog, R.id.editText_new_quantity).setText(quantity);
        field(dialog, R.id.editText_new_unity).setText(unity);
        field(dialog, R.id.editText_new_product).setText(product);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Opens a fresh add dialog, reads the unity field's suggestion adapter in order, then presses
     * the negative button so nothing is saved.
     */
    private List<String> unitySuggestions() {
        select(R.id.action_add_product);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter adapter = ((AutoCompleteTextView) dialog.findViewById(R.id.editText_new_unity)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add((String) adapter.getItem(i));
        }
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        return names;
    }

    private static EditText field(AlertDialog dialog, int id) {
        return dialog.findViewById(id);
    }

    /**
     * Idles after the click so that whatever the listener posts has run.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * A RoboMenuItem carries only the id, and calling the handler directly skips menu visibility,
     * so hidden items can still be selected.
     */
    private void select(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    /**
     * A PopupMenu supplies an empty Menu to inflate into; onPrepareOptionsMenu runs after
     * onCreateOptionsMenu so visibility and titles follow the current modes.
     */
    private Menu menu() {
        Menu menu = new PopupMenu(activity, list).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(list.getItemAtPosition(i).toString());
        }
        return rows;
    }

    private boolean isDone(int position) {
        return ((ShoppingProduct) list.getItemAtPosition(position)).isDone();
    }

    /**
     * getChildAt counts visible children, so the position matches the adapter only while the list
     * starts at row 0.
     */
    private void tap(int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle();
    }

    /**
     * Sends a real touch sequence because long presses are detected by the list's own touch
     * handling.
     */
    private void longPress(int position) {
        View row = list.getChildAt(position);
        // Row centre in list coordinates, since getLeft and getTop are relative to the list.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Held past the tap timeout, then past the long-press timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
        // The up event keeps the down time, so it ends the same gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * Searches the whole window, since the selection bar lies outside the list; an item that is
     * present but hidden counts as absent.
     */
    private View cabItem(int id) {
        View item = activity.getWindow().getDecorView().findViewById(id);
        return item != null && item.isShown() ? item : null;
    }

    /**
     * The item must be shown, or cabItem returns null and the click throws.
     */
    private void cab(int id) {
        cabItem(id).performClick();
        idle();
    }

    /**
     * Runs the tasks queued on the main looper without moving the clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
