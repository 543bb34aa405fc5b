package unnamed;

/** The rules as the computer opponent sees them. */
public class WeaponRules {

    /** The balls the rules let the player at the table hit first. */
    public static final int legalBallMask() {
        // Forwards to Masks, so both always answer the same mask.
        return Masks.legalBallMask();
    }
}
