package nl.evvevex.kvk.karaoke;

/**
 * Holds the custom C2D_MESSAGE permission name used for push messaging.
 */
public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="nl.evvevex.kvk.karaoke.permission.C2D_MESSAGE";
    }
}
