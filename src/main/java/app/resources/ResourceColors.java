/*
 * Holds the link colour's resource ID as a static field.
 */
package app.resources;

// Colour resource identifiers (res/values/colors.xml).
public abstract class ResourceColors {
    public static int linkColor = app.R.color.linkColor;
}
