package net.lantevan.app.shoppinglist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void addTwoProducts() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        add(activity, "2", "kg", "Apples");
        add(activity, "", "", "Milk");
        ListView list = activity.findViewById(R.id.listview_shopping_memos);
        assertEquals(2, list.getCount());
        assertEquals("2 kg Apples", list.getItemAtPosition(0).toString());
        assertEquals("1  Milk", list.getItemAtPosition(1).toString());
    }

    private void add(MainActivity activity, String quantity, String unity, String product) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_product));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText_new_quantity)).setText(quantity);
        ((EditText) dialog.findViewById(R.id.editText_new_unity)).setText(unity);
        ((EditText) dialog.findViewById(R.id.editText_new_product)).setText(product);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
