/*
 * Serializable wrapper around one list, returned as given; serializing it also needs every element
 * to be serializable.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ItemList implements Serializable {
    private final ArrayList items;

    public ItemList(ArrayList items) {
        this.items = items;
    }

    public ArrayList getItems() {
        return items;
    }
}
