package app.resources;

// Generated resource identifiers.
public abstract class ResIdsO {
    /**
     * The only field here; the largest value across these classes.
     */
    public static int idOa = 2132148227;
}
