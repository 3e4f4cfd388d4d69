/*
 * Six mutable static int identifiers in ascending order, from 2132017152 in idMa to 2132017503 in
 * idMf.
 */
package app.resources;

// Generated resource identifiers.
public abstract class ResIdsM {
    public static int idMa = 2132017152;
    public static int idMb = 2132017164;
    public static int idMc = 2132017448;
    public static int idMd = 2132017466;
    public static int idMe = 2132017467;
    public static int idMf = 2132017503;
}
