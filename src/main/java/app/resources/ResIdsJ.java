package app.resources;

// Generated resource identifiers.
public abstract class ResIdsJ {
    /**
     * The only field here; its value exceeds every value in ResIdsI.
     */
    public static int idJa = 2131689472;
}
