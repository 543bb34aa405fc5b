package unnamed;

/**
 * A stand-in for the sound output. On a handset, MIDP sound is a device (Manager/Player)
 * and needs sound files the game does not have, so this player plays nothing.
 */
public class SoundPlayer {

    /**
     * Any id is accepted and nothing is played, so callers need no checks.
     */
    public void playSound(int id) {
    }
}
