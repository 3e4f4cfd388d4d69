/*
 * Value object for a group with an id, a name and a member list. The list is stored and returned
 * as given, so changes made to it show through the group.
 */
package app.model;

import java.util.ArrayList;

public class Group {

    private final int id;
    private final String name;
    private final ArrayList members;

    public Group(int id, String name, ArrayList members) {
        this.id = id;
        this.name = name;
        this.members = members;
    }

    public ArrayList getMembers() {
        return members;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

}
