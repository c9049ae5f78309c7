/*
 * Holds one row of the unit table, its id, language code, name and use count, and toString joins
 * them with single spaces, e.g. "4 en box 2".
 */
package net.lantevan.app.shoppinglist;

public class ShoppingUnity {

    public long id;
    public String locale;
    public String name;
    public long uses;

    public ShoppingUnity(long id, String locale, String name, long uses) {
        this.id = id;
        this.locale = locale;
        this.name = name;
        this.uses = uses;
    }

    @Override
    public String toString() {
        return Long.toString(id) + " " + locale + " " + name + " " + Long.toString(uses);
    }

}
