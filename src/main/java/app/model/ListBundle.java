/*
 * Serializable bundle of lists. Its three constructors fill different fields and leave every other
 * list null.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ListBundle implements Serializable {

    private ArrayList ids;
    private ArrayList names;
    private ArrayList tags;
    private ArrayList values;
    private ArrayList notes;
    private ArrayList labels;

    public ListBundle(ArrayList ids, ArrayList names) {
        this.ids = ids;
        this.names = names;
    }

    public ListBundle(ArrayList tags, ArrayList values, ArrayList notes) {
        this.tags = tags;
        this.values = values;
        this.notes = notes;
    }

    /**
     * Java picks the fixed-arity constructors for two or three lists, so this one runs only for
     * one list, an array, or four or more lists. It needs at least two entries, takes the first
     * two as notes and labels, and ignores the rest.
     */
    public ListBundle(ArrayList... list) {
        this.notes = list[0];
        this.labels = list[1];
    }

    public ArrayList getIds() {
        return ids;
    }

    public ArrayList getNotes() {
        return notes;
    }

    public ArrayList getLabels() {
        return labels;
    }

    public ArrayList getValues() {
        return values;
    }

    public ArrayList getTags() {
        return tags;
    }

    public ArrayList getNames() {
        return names;
    }
}
