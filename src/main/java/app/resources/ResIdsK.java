package app.resources;

// Generated resource identifiers.
public abstract class ResIdsK {
    /**
     * The only field here; its value exceeds the one in ResIdsJ.
     */
    public static int idKa = 2131886089;
}
