package sb;

import java.util.ArrayList;

import bc.ProgressDatabase;

/**
 * The level a course was last studied at (its highest level with progress) and that level's items.
 */
public class LastSession {

    private final int level;
    private final ArrayList<ProgressDatabase.Item> items;

    public LastSession(int level, ArrayList<ProgressDatabase.Item> items) {
        this.level = level;
        this.items = items;
    }

    public int getLevel() {
        return level;
    }

    public ArrayList<ProgressDatabase.Item> getItems() {
        return items;
    }
}
