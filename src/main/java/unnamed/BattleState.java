package unnamed;

/** The computer opponent's view of the table, as Unit scores its candidate shots. */
public class BattleState {

    // ball positions, [0] the cue ball
    public int[][] positions;

    // the player at the table
    public int activePlayer;

    /** Mask of the balls the player may play at: the legal balls for the player at the table. */
    public final int legalBallsOf(int player) {
        // Any other player gets 0.
        if (player == activePlayer) {
            return Masks.legalBallMask();
        }
        return 0;
    }
}
