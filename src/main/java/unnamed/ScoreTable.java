package unnamed;

import java.io.*;

/**
 * The high-score tables: six tables of five entries (0-2 the tournaments' money, 3 Bonus Pool,
 * 4 the trick-shot challenge, 5 the best breaks). Tables 0-4 are kept in ranking order; the
 * entries of table 5 stay in their slots, each one tied to the replay record 5 + slot.
 */
public class ScoreTable {

    public static final int TABLES = 6;
    public static final int ENTRIES = 5;

    private int[][] scores = new int[TABLES][ENTRIES];
    private String[][] names = new String[TABLES][ENTRIES];

    public ScoreTable() {
        for (int t = 0; t < TABLES; t++) {
            for (int i = 0; i < ENTRIES; i++) {
                names[t][i] = "---";
            }
        }
    }

    /** The slot a new entry replaces in an unsorted table: the first with the lowest score. */
    public final int nextSlot(int table) {
        // The strict < keeps the first of several equal lowest scores.
        int slot = 0;
        for (int i = 1; i < ENTRIES; i++) {
            if (scores[table][i] < scores[table][slot]) {
                slot = i;
            }
        }
        return slot;
    }

    public final int lowestScore(int table) {
        return scores[table][nextSlot(table)];
    }

    public final void setScore(int table, int slot, int value) {
        scores[table][slot] = value;
    }

    public final void setName(int table, int slot, String name) {
        names[table][slot] = name;
    }

    public final boolean qualifies(int table, int value) {
        // A score equal to the lowest does not qualify.
        return value > lowestScore(table);
    }

    /** The 0-based rank a score would take: below every entry that is as high or higher. */
    public final int rankOf(int table, int value) {
        int rank = 0;
        // On equal scores the new entry goes below the existing ones.
        while (rank < ENTRIES && scores[table][rank] >= value) {
            rank++;
        }
        return rank;
    }

    public final void insert(int table, int value, String name) {
        int rank = rankOf(table, value);
        // A rank of 5 is below every entry, so nothing is inserted.
        if (rank >= ENTRIES) {
            return;
        }
        // Entries from rank down shift one place and the last entry falls off.
        for (int i = ENTRIES - 1; i > rank; i--) {
            scores[table][i] = scores[table][i - 1];
            names[table][i] = names[table][i - 1];
        }
        scores[table][rank] = value;
        names[table][rank] = name;
    }

    public final int count(int table) {
        // Every table always has ENTRIES slots; the table argument is not used.
        return ENTRIES;
    }

    public final int score(int table, int slot) {
        return scores[table][slot];
    }

    public final String name(int table, int slot) {
        return names[table][slot];
    }

    /**
     * Record layout, table by table and slot by slot: an int score, then a UTF name. load reads
     * the same order.
     */
    public final void save(DataOutputStream stream) throws IOException {
        for (int t = 0; t < TABLES; t++) {
            for (int i = 0; i < ENTRIES; i++) {
                stream.writeInt(scores[t][i]);
                stream.writeUTF(names[t][i]);
            }
        }
    }

    /** Reads all the tables; on a short or broken record the tables stay as they were. */
    public final void load(DataInputStream stream) throws IOException {
        // The reads go into new arrays first, so an exception partway leaves the current tables
        // untouched.
        int[][] newScores = new int[TABLES][ENTRIES];
        String[][] newNames = new String[TABLES][ENTRIES];
        for (int t = 0; t < TABLES; t++) {
            for (int i = 0; i < ENTRIES; i++) {
                newScores[t][i] = stream.readInt();
                newNames[t][i] = stream.readUTF();
            }
        }
        scores = newScores;
        names = newNames;
    }
}
