/*
 * Six mutable static int identifiers, each a distinct literal, rising from 2131427337 in idHa to
 * 2131427406 in idHf.
 */
package app.resources;

// Generated resource identifiers.
public abstract class ResIdsH {
    public static int idHa = 2131427337;
    public static int idHb = 2131427340;
    public static int idHc = 2131427341;
    public static int idHd = 2131427343;
    public static int idHe = 2131427380;
    public static int idHf = 2131427406;
}
