/*
 * Row data for a list: rank, position, and title, subtitle and caption texts that never change,
 * plus an enabled flag that can be toggled.
 */
package app.model;

public class ListItem {

    private final int rank;
    private final int position;
    private final String title;
    private final String subtitle;
    private final String caption;
    private boolean enabled;

    /**
     * Shorthand for a row whose subtitle is the empty string.
     */
    public ListItem(int id, int position, String title, String caption, boolean enabled) {
        this(id, position, title, "", caption, enabled);
    }

    public ListItem(int id, int position, String title, String subTitle, String caption, boolean enabled) {
        // The id argument is stored as rank and read back through getRank.
        this.rank = id;
        this.position = position;
        this.title = title;
        this.subtitle = subTitle;
        this.caption = caption;
        this.enabled = enabled;

    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getCaption() {
        return caption;
    }

    public int getRank() {
        return rank;
    }

    public int getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
