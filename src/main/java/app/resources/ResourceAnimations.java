/*
 * Holds the enter and exit animation IDs that fragment transactions pass to setCustomAnimations.
 */
package app.resources;

// Animation resource identifiers (res/anim).
public abstract class ResourceAnimations {
    public static int enterAnimation = app.R.anim.enter_animation;
    public static int exitAnimation = app.R.anim.exit_animation;
}
