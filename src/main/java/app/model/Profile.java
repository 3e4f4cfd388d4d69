/*
 * Serializable profile with a name, a list of items, a count and an active flag. Only the flag can
 * change after construction, and the list is returned as given.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Profile implements Serializable {

    private String name;
    private ArrayList items;
    private boolean active;
    private int count;

    public Profile(String name, ArrayList items, int count, boolean active) {
        this.name = name;
        this.items = items;
        this.count = count;
        this.active = active;
    }

    public int getCount() {
        return count;
    }

    public String getName() {
        return name;
    }

    public ArrayList getItems() {
        return items;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
