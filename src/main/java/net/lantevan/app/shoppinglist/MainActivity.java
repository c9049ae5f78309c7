package net.lantevan.app.shoppinglist;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * These flags are static, so they survive the activity being recreated (for example on
     * rotation) and are shared by every instance in the process. They are not stored anywhere, so
     * a new process starts unlocked and without help.
     */
    private static boolean lockedMode = false;
    private static boolean helpMode = false;

    /**
     * This list is replaced each time an edit or add dialog is built.
     */
    private static ArrayList<String> unities = new ArrayList<>();
    private static String[] replaceSource;
    private static String[] replaceTarget;

    private ShoppingDataSource dataSource;
    private ListView shoppingListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The replacement arrays must be loaded before the data source is constructed, because
        // they are passed to its constructor.
        replaceSource = getResources().getStringArray(R.array.replace_source);
        replaceTarget = getResources().getStringArray(R.array.replace_target);

        // get data source
        dataSource = new ShoppingDataSource(this, replaceSource, replaceTarget);

        // show list view with shopping products
        initializeShoppingProductsListView();
    }

    /**
     * The data source is opened here and closed in onPause, so every database call must happen
     * between these two callbacks.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // open data source
        dataSource.open();

        // fill list view with list entries
        showAllListEntries();

        // activate contextual action bar to edit list entries
        initializeContextualActionBar();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // close data source
        dataSource.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Lock and unlock are mutually exclusive: exactly one of the two items is visible at a
        // time.
        menu.findItem(R.id.action_lock).setVisible(!lockedMode);
        menu.findItem(R.id.action_unlock).setVisible(lockedMode);

        MenuItem help = menu.findItem(R.id.action_help);
        // In locked mode the help item is hidden; otherwise its title shows whether pressing it
        // will switch help on or off.
        if (lockedMode) {
            help.setVisible(false);
        } else {
            if (helpMode) {
                help.setTitle(R.string.action_help_disable);
            } else {
                help.setTitle(R.string.action_help_enable);
            }
            help.setVisible(true);
        }

        menu.findItem(R.id.action_help).setVisible(!lockedMode);
        menu.findItem(R.id.state_help).setVisible(helpMode);
        menu.findItem(R.id.state_lock).setVisible(lockedMode);
        menu.findItem(R.id.action_empty).setVisible(!lockedMode);
        menu.findItem(R.id.action_add_product).setVisible(!lockedMode);
        menu.findItem(R.id.unities).setVisible(!lockedMode);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every handled item returns true to mark the click as consumed. Unknown ids go to the
        // superclass.
        boolean returnValue = true;

        int itemId = item.getItemId();

        switch (itemId) {
            // state help: show a hint about the help mode
            case R.id.state_help:
                toastMsg(getString(R.string.help_helpstate), 2);
                break;
            // state lock: give an information that the app is locked
            case R.id.state_lock:
                toastMsg(getString(R.string.state_lock), 1);
                break;
            // action add product: add a new shopping product
            case R.id.action_add_product:
                // The add item is hidden while locked, but the handler checks the lock again.
                // Reset and reduce are not hidden by onPrepareOptionsMenu, so for them this check
                // is the only thing that blocks them while locked.
                if (!lockedMode) {
                    if (helpMode) {
                        toastMsg(getString(R.string.help_add), 1);
                    } else {
                        // create new shopping product dialog object
                        AlertDialog editNewShoppingProductDialog = createEditNewShoppingProductDialog();

                        // show dialog
                        editNewShoppingProductDialog.show();
                    }
                }
                break;
            // action lock: locks the app => no database manipulation is possible
            case R.id.action_lock:
                // Locking is refused while help mode is on, and the help item is hidden while
                // locked, so through the menu the two modes are never both active.
                if (helpMode) {
                    toastMsg(getString(R.string.help_lock), 2);
                } else {
                    // The menu is rebuilt so that onPrepareOptionsMenu hides the editing actions
                    // right away.
                    lockedMode = true;
                    invalidateOptionsMenu();
                    toastMsg(getString(R.string.state_lock), 1);
                }
                break;
            // action unlock: unlocks the app
            case R.id.action_unlock:
                // Unlock has no help-mode branch, so it works in every state.
                lockedMode = false;
                invalidateOptionsMenu();
                toastMsg(getString(R.string.state_unlock), 1);
                break;
            // action empty: produce a "you sure" message and delete the list
            case R.id.action_empty:
                if (!lockedMode) {
                    if (helpMode) {
                        toastMsg(getString(R.string.help_empty), 1);
                    } else {
                        // create alert dialog
                        AlertDialog emptyProductList = createEmptyProductListDialog();

                        // show dialog
                        emptyProductList.show();
                    }
                }
                break;
            // action reset: resets the unity database
            case R.id.action_reset:
                if (!lockedMode) {
                    if (helpMode) {
                        toastMsg(getString(R.string.help_reset), 2);
                    } else {
                        // create alert dialog
                        AlertDialog resetUnityList = createResetUnityListDialog();

                        // show dialog
                        resetUnityList.show();
                    }
                }
                break;
            // action reduce: delete rarely used unities
            case R.id.action_reduce:
                if (!lockedMode) {
                    if (helpMode) {
                        toastMsg(getString(R.string.help_reduce), 2);
                    } else {
                        // Rarely used units are deleted with a threshold of 3. The returned count
                        // is shown, for example "5 " followed by the message_reduce text.
                        int n = dataSource.deleteRareUsedUnities(ShoppingDbHelper.MIN_UNITY_USES);
                        toastMsg(Integer.toString(n) + " " + getString(R.string.message_reduce), 1);
                    }
                }
                break;
            // action help: show help texts when some action is to perform
            case R.id.action_help:
                // This toggles help mode. The menu is invalidated so onPrepareOptionsMenu updates
                // the help title and the help state icon.
                if (helpMode) {
                    helpMode = false;
                } else {
                    helpMode = true;
                }
                invalidateOptionsMenu();
                break;
            // action about: give information about the app
            case R.id.action_about:
                if (helpMode) {
                    toastMsg(getString(R.string.help_about), 1);
                } else {
                    // The version name comes from this app's own package info; flags 0 request no
                    // extra data.
                    PackageManager manager = this.getPackageManager();
                    PackageInfo info = null;
                    try {
                        info = manager.getPackageInfo(this.getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    toastMsg(getString(R.string.app_name) + " " + info.versionName
                            + "\n" + getString(R.string.developed)
                            + "\n" + getString(R.string.developer)
                            + "\n" + getString(R.string.year), 1);
                }
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    /**
     * Fill the list with the shopping products of the database.
     */
    private void showAllListEntries() {
        // get all shopping products
        List<ShoppingProduct> shoppingProductList = dataSource.getAllShoppingProducts();

        // fill the shiopping list view with data
        ArrayAdapter<ShoppingProduct> adapter = (ArrayAdapter<ShoppingProduct>) shoppingListView.getAdapter();
        // The cast relies on initializeShoppingProductsListView having installed an ArrayAdapter
        // in onCreate, which always runs before onResume.
        adapter.clear();
        // The adapter's contents are replaced entirely on each refresh; there is no incremental
        // update.
        adapter.addAll(shoppingProductList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Activates contextual action bar in the list view.
     */
    private void initializeContextualActionBar() {
        final ListView shoppingListView = findViewById(R.id.listview_shopping_memos);
        shoppingListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        shoppingListView.setMultiChoiceModeListener(
                new AbsListView.MultiChoiceModeListener() {

                    // Number of rows currently checked in this action mode. It is raised or
                    // lowered on every check change and reset when the mode ends.
                    int selCount = 0;

                    // Called when the user selects a contextual menu item
                    @Override
                    public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
                        boolean returnValue = true;

                        SparseBooleanArray touchedShoppingProductsPositions = shoppingListView.getCheckedItemPositions();

                        switch (item.getItemId()) {
                            case R.id.cab_delete:
                                if (helpMode) {
                                    toastMsg(getString(R.string.help_delete), 1);
                                } else {
                                    // All checked products are deleted before the list is
                                    // refreshed once, so the positions taken from the checked
                                    // array still match the adapter contents for the whole loop.
                                    for (int i = 0; i < touchedShoppingProductsPositions.size(); i++) {
                                        // The checked-positions array can keep entries whose value
                                        // is false for rows that were unchecked, so only true
                                        // entries count as selected.
                                        boolean isChecked = touchedShoppingProductsPositions.valueAt(i);
                                        if (isChecked) {
                                            int positionInListView = touchedShoppingProductsPositions.keyAt(i);
                                            ShoppingProduct shoppingProduct = (ShoppingProduct) shoppingListView.getItemAtPosition(positionInListView);
                                            dataSource.deleteShoppingProduct(shoppingProduct);
                                        }
                                    }
                                    showAllListEntries();
                                    // Ending the action mode clears the selection, which now
                                    // refers to rows that were deleted.
                                    actionMode.finish();
                                }
                                break;
                            case R.id.cab_change:
                                if (helpMode) {
                                    toastMsg(getString(R.string.help_change), 1);
                                } else {
                                    // Each checked row gets its own edit dialog. Because the
                                    // change item is visible only for a single selection, this
                                    // normally means one dialog.
                                    for (int i = 0; i < touchedShoppingProductsPositions.size(); i++) {
                                        boolean isChecked = touchedShoppingProductsPositions.valueAt(i);
                                        if (isChecked) {
                                            int positionInListView = touchedShoppingProductsPositions.keyAt(i);
                                            ShoppingProduct shoppingProduct = (ShoppingProduct) shoppingListView.getItemAtPosition(positionInListView);

                                            // create edit shopping product dialog object
                                            AlertDialog editShoppingProductDialog = createEditShoppingProductDialog(shoppingProduct);

                                            // show dialog
                                            editShoppingProductDialog.show();
                                        }
                                    }
                                    // Finishing the action mode clears the selection after the
                                    // dialogs are opened.
                                    actionMode.finish();
                                }
                                break;
                            default:
                                returnValue = false;
                                break;
                        }

                        return returnValue;
                    }


                    // Called when the action mode is created; startActionMode() was called
                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                        // Inflate a menu resource providing context menu items
                        boolean returnValue = true;

                        // Returning false here cancels the action mode, so a long press starts no
                        // multi-selection while the app is locked.
                        if (lockedMode) {
                            returnValue = false;
                        } else {
                            MenuInflater inflater = getMenuInflater();
                            inflater.inflate(R.menu.menu_contextual_action_bar, menu);
                        }

                        return returnValue;
                    }

                    // Called when an item is checked or unchecked during selection mode
                    @Override
                    public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                          long id, boolean checked) {
                        // update the title in the CAB with the number of selected items
                        if (checked) {
                            selCount++;
                        } else {
                            selCount--;
                        }
                        // With two rows checked the title reads "2 " followed by the
                        // cab_checked_string text.
                        String cabTitle = selCount + " " + getString(R.string.cab_checked_string);
                        mode.setTitle(cabTitle);

                        // Calls onPrepareActionMode() and updates the CAB after a
                        // list item is selected or deselected.
                        // Required to change the title after selections are
                        // made.
                        mode.invalidate();
                    }

                    // Called each time the action mode is shown.
                    // Always called after onCreateActionMode, but
                    // may be called multiple times if the mode is invalidated.
                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        // Change is offered only when exactly one row is checked, so the edit loop
                        // below normally opens a single dialog.
                        menu.findItem(R.id.cab_change).setVisible((selCount == 1));
                        return true;
                    }

                    // Called when the user exits the action mode
                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        // The count is cleared when the mode ends, so the next selection starts
                        // again at 0.
                        selCount = 0;
                    }


                }
        );
    }

    /**
     * Creates an alert dialog on empty shopping list data.
     *
     * @return AlertDialog
     */
    private AlertDialog createEmptyProductListDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // get layout inflater
        LayoutInflater inflater = this.getLayoutInflater();

        // inflate and set the layout for the dialog
        // pass null as the parent view because its going in the dialog layout
        final View dialogsView = inflater.inflate(R.layout.dialog_empty, null);
        builder.setView(dialogsView)
                .setTitle(R.string.title_empty)
                // Add action buttons
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // change values
                        dataSource.deleteAllShoppingProducts();
                        // The list view is refreshed after deletion so the adapter no longer shows
                        // removed products.
                        showAllListEntries();
                    }
                })
                .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        return builder.create();
    }

    /**
     * Creates an alert dialog to reset unity list.
     *
     * @return AlertDialog
     */
    private AlertDialog createResetUnityListDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // get layout inflater
        LayoutInflater inflater = this.getLayoutInflater();

        // inflate and set the layout for the dialog
        // pass null as the parent view because its going in the dialog layout
        final View dialogsView = inflater.inflate(R.layout.dialog_empty, null);
        builder.setView(dialogsView)
                .setTitle(R.string.title_reset)
                // Add action buttons
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // change values
                        dataSource.deleteAllUnities();
                        toastMsg(getString(R.string.message_reset), 1);
                    }
                })
                .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        return builder.create();
    }



    /**
     * Creates an alert dialog as an edit dialog object to add a new shopping product.
     *
     * @return AlertDialog
     */
    private AlertDialog createEditNewShoppingProductDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // get layout inflater
        LayoutInflater inflater = getLayoutInflater();

        // inflate and set the layout for the dialog
        // pass null as the parent view because its going in the dialog layout
        final View dialogsView = inflater.inflate(R.layout.dialog_edit_shopping_memo, null);

        // edit texts
        final EditText editTextNewQuantity = dialogsView.findViewById(R.id.editText_new_quantity);

        // Unit suggestions are reloaded each time the dialog is built, so units saved since the
        // last dialog appear in the dropdown.
        unities = dataSource.getAllShoppingUnityNames();

        ArrayAdapter<String> unityAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, unities);
        final AutoCompleteTextView editTextNewUnity = dialogsView.findViewById(R.id.editText_new_unity);
        editTextNewUnity.setAdapter(unityAdapter);

        final EditText editTextNewProduct = dialogsView.findViewById(R.id.editText_new_product);

        builder.setView(dialogsView)
                .setTitle(R.string.new_dialog_title)
                // Add action buttons
                .setPositiveButton(R.string.new_dialog_button_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String quantityString = editTextNewQuantity.getText().toString();
                        String unity = editTextNewUnity.getText().toString().trim();
                        String product = editTextNewProduct.getText().toString().trim();

                        // An empty or blank product name saves nothing.
                        if (!TextUtils.isEmpty(product)) {
                            // An empty quantity field means a quantity of 1.
                            int quantity = 1;
                            if (!quantityString.isEmpty()) {
                                try {
                                    quantity = Integer.parseInt(quantityString);
                                } catch (NumberFormatException e) {
                                    // A quantity too large for an int saves nothing.
                                    return;
                                }
                            }

                            // A returned id of 0 is treated as "no product with this name". An
                            // existing product with the same name is overwritten with the new
                            // quantity and unit, and its checked and done flags are reset to
                            // false.
                            long idProduct = dataSource.getIdFromProduct(product);
                            if (idProduct == 0) {
                                // Insert new product.
                                dataSource.createShoppingProduct(product, quantity, unity);
                            } else {
                                // Update existing product.
                                dataSource.updateShoppingProduct(idProduct, product, quantity, unity, false, false);
                            }

                            // show actual data
                            showAllListEntries();

                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_button_negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        return builder.create();
    }

    /**
     * Creates an alert dialog as an edit dialog object with the values from the clicked shopping
     * product in the list view.
     *
     * @param shoppingProduct the shopping product to edit
     * @return AlertDialog
     */
    private AlertDialog createEditShoppingProductDialog(final ShoppingProduct shoppingProduct) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // get layout inflater
        LayoutInflater inflater = this.getLayoutInflater();

        // inflate and set the layout for the dialog
        // pass null as the parent view because its going in the dialog layout
        final View dialogsView = inflater.inflate(R.layout.dialog_edit_shopping_memo, null);

        // final edit texts
        final EditText editTextNewQuantity = dialogsView.findViewById(R.id.editText_new_quantity);
        editTextNewQuantity.setText(String.valueOf(shoppingProduct.getQuantity()));

        unities = dataSource.getAllShoppingUnityNames();

        ArrayAdapter<String> unityAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, unities);
        final AutoCompleteTextView editTextNewUnity = dialogsView.findViewById(R.id.editText_new_unity);
        // The prefilled unit is set before the adapter is attached, so filtering has no adapter to
        // run against for this initial text.
        editTextNewUnity.setText(shoppingProduct.getUnity());
        editTextNewUnity.setAdapter(unityAdapter);

        final EditText editTextNewProduct = dialogsView.findViewById(R.id.editText_new_product);
        editTextNewProduct.setText(shoppingProduct.getProduct());

        builder.setView(dialogsView)
                .setTitle(R.string.dialog_title)
                        // Add action buttons
                .setPositiveButton(R.string.dialog_button_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String quantityString = editTextNewQuantity.getText().toString();
                        String unity = editTextNewUnity.getText().toString().trim();
                        String product = editTextNewProduct.getText().toString().trim();

                        // The quantity falls back to 1 when the field is left empty.
                        int quantity = 1;

                        if (!TextUtils.isEmpty(product)) {
                            if (!quantityString.isEmpty()) {
                                try {
                                    quantity = Integer.parseInt(quantityString);
                                } catch (NumberFormatException e) {
                                    // A quantity too large for an int saves nothing.
                                    return;
                                }
                            }
                            // change values
                            dataSource.updateShoppingProduct(shoppingProduct.getId(), product, quantity, unity, shoppingProduct.isChecked(), shoppingProduct.isDone());
                            showAllListEntries();
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_button_negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        return builder.create();
    }

    /**
     * Initializes the ListView to show shopping memos
     */
    private void initializeShoppingProductsListView() {

        // create intially an empty list
        List<ShoppingProduct> emptyListForInitialization = new ArrayList<>();

        // get list view
        shoppingListView = findViewById(R.id.listview_shopping_memos);

        // create new array adapter
        ArrayAdapter<ShoppingProduct> shoppingProductArrayAdapter =
                new ArrayAdapter<ShoppingProduct>(
                        this,
                        android.R.layout.simple_list_item_multiple_choice,
                        emptyListForInitialization) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // List rows are recycled, so both branches must set the strike-through
                        // flag and the colour; dropping the else branch would leave a reused row
                        // struck through for a product that is not done.
                        View view = super.getView(position, convertView, parent);
                        TextView text = (TextView) view;

                        // done products are shown struck through and greyed out
                        ShoppingProduct product = (ShoppingProduct) shoppingListView.getItemAtPosition(position);
                        if (product.isDone()) {
                            text.setPaintFlags(text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            // Done products are greyed with the RGB value 175,175,175; open ones
                            // use dark grey.
                            text.setTextColor(Color.rgb(175, 175, 175));
                        } else {
                            text.setPaintFlags(text.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                            text.setTextColor(Color.DKGRAY);
                        }

                        return view;
                    }
                };

        // assign adapter to list view
        shoppingListView.setAdapter(shoppingProductArrayAdapter);

        shoppingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row toggles its done flag and keeps all other fields. Taps are ignored
                // while locked and show a hint in help mode.
                if (!lockedMode) {
                    if (helpMode) {
                        toastMsg(getString(R.string.help_item_click), 2);
                    } else {
                        // get selcted item
                        ShoppingProduct product = (ShoppingProduct) parent.getItemAtPosition(position);

                        // update is done value
                        dataSource.updateShoppingProduct(product.getId(), product.getProduct(), product.getQuantity(), product.getUnity(), product.isChecked(), !product.isDone());
                        // The list is refreshed so getView redraws the row with its new done
                        // styling.
                        showAllListEntries();
                    }
                }
            }
        });
    }

    /**
     * Prints an android toast message.
     *
     * @param message the text to show
     * @param frequency how many times the toast is shown
     */
    private void toastMsg(String message, int frequency) {
        // The same toast is queued frequency times, so 2 shows the long toast twice in a row. A
        // value of 0 or less shows nothing.
        for (int i = frequency; i > 0; i--) {
            Toast msg = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
            // The toast is centred on the screen rather than shown at the default bottom position.
            msg.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
            msg.show();
        }
    }
}
