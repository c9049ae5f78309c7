/*
 * Holds one shopping-list row as a read-only value: its database id, product name, quantity, unity
 * and the checked and done flags, with toString giving the text that a list row shows.
 */
package net.lantevan.app.shoppinglist;

public class ShoppingProduct {

    private long id;
    private String product;
    private int quantity;
    private String unity;
    /**
     * checked and done are set independently; in the data source test, updating checked alone
     * leaves done false.
     */
    private boolean checked;
    private boolean done;

    /**
     * Leaves id and quantity at 0 and the strings null.
     */
    public ShoppingProduct() {
    }

    public ShoppingProduct(long id, String product, int quantity, String unity, boolean checked, boolean done) {
        this.id = id;
        this.product = product;
        this.quantity = quantity;
        this.unity = unity;
        this.checked = checked;
        this.done = done;
    }

    public long getId() {
        return id;
    }

    public String getProduct() {
        return product;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getUnity() {
        return unity;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isDone() {
        return done;
    }

    @Override
    public String toString() {
        // Fields are joined with single spaces, e.g. "2 kg Apples".
        return Integer.toString(quantity) + " " + unity + " " + product;
    }

}
