/*
 * Tests the high-score tables without keys: ranked insertion, where an equal score goes below the
 * ones already there and a full table drops its last entry. It also covers the in-place best-break
 * slots and a save and load round trip. Against the record stores it checks that missing or
 * corrupt replays read as EMPTY or fail to load, and that an oversized name makes the save report
 * failure.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.*;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

import emutest.HeadlessMidp;

/** The ranking rules of the high-score tables, and the saving code's paths for missing or broken record stores. */
public class ScoreTableTest {

    @BeforeClass
    public static void boot() {
        HeadlessMidp.init();
    }

    @Test
    public void rankedTablesInsertBelowEqualScoresAndDropTheLast() {
        ScoreTable t = new ScoreTable();
        // An empty table does not take a score of zero.
        assertFalse(t.qualifies(0, 0));
        t.insert(0, 500, "A");
        t.insert(0, 900, "B");
        t.insert(0, 500, "C");
        // With B900, A500 and C500 stored, 600 ranks at index 1, below B.
        assertEquals(1, t.rankOf(0, 600));
        // A new 500 goes below both existing 500s, so index 3.
        assertEquals(3, t.rankOf(0, 500));
        t.insert(0, 100, "D");
        t.insert(0, 50, "E");
        // The table is full at five entries; 50 only ties the last entry, and ties go below, so it
        // does not qualify, while 51 does.
        assertFalse(t.qualifies(0, 50));
        assertTrue(t.qualifies(0, 51));
        // Inserting 700 pushes the full table's last entry, E50, out.
        t.insert(0, 700, "F");
        String order = "";
        for (int i = 0; i < t.count(0); i++) {
            order += t.name(0, i) + t.score(0, i) + " ";
        }
        assertEquals("B900 F700 A500 C500 D100 ", order);
        // A 100 would go below the existing 100, at index 5, past the five kept entries.
        assertEquals(5, t.rankOf(0, 100));
        // An unused table reads "---" as its names.
        assertEquals("---", t.name(1, 0));
    }

    @Test
    public void bestBreaksReplaceTheLowestSlotInPlace() {
        ScoreTable t = new ScoreTable();
        t.setScore(5, 0, 30);
        t.setScore(5, 1, 12);
        // Slots 0 and 1 are set, so the next free slot is 2, and an empty slot makes the lowest
        // score 0.
        assertEquals(2, t.nextSlot(5));
        assertEquals(0, t.lowestScore(5));
        for (int i = 2; i < 5; i++) {
            t.setScore(5, i, 20 + i);
        }
        // With 30, 12, 22, 23 and 24 stored, slot 1 holds the lowest score, 12, and is the one to
        // replace next.
        assertEquals(1, t.nextSlot(5));
        assertEquals(12, t.lowestScore(5));
        // Replacing slot 1 leaves slot 0 at 30 and makes slot 2, at 22, the lowest.
        t.setScore(5, 1, 40);
        t.setName(5, 1, "X");
        assertEquals(40, t.score(5, 1));
        assertEquals(30, t.score(5, 0));
        assertEquals(2, t.nextSlot(5));
    }

    @Test
    public void tablesSurviveARoundTripAndABrokenRecordChangesNothing() throws Exception {
        ScoreTable t = new ScoreTable();
        t.insert(3, 1234, "ME");
        t.setScore(5, 2, 77);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        t.save(new DataOutputStream(bytes));
        byte[] data = bytes.toByteArray();
        ScoreTable u = new ScoreTable();
        u.load(new DataInputStream(new ByteArrayInputStream(data)));
        assertEquals("ME", u.name(3, 0));
        assertEquals(1234, u.score(3, 0));
        assertEquals(77, u.score(5, 2));
        ScoreTable v = new ScoreTable();
        v.insert(0, 10, "OLD");
        // Half the saved bytes make a record that ends early.
        byte[] cut = new byte[data.length / 2];
        System.arraycopy(data, 0, cut, 0, cut.length);
        try {
            v.load(new DataInputStream(new ByteArrayInputStream(cut)));
            fail("a short record must not load");
        } catch (EOFException e) {
        }
        // After the failed load, v must still hold its earlier entry.
        assertEquals("OLD", v.name(0, 0));
        assertEquals(10, v.score(0, 0));
    }

    @Test
    public void missingAndBrokenRecordsReadAsEmpty() throws Exception {
        // A fresh history, because the saving code reads and fills this shared Vector.
        GameLogic.shotHistory = new Vector();
        assertFalse(GameApp.hasSavedGame(2));
        assertFalse(GameApp.loadRecord(3));
        assertEquals("EMPTY", GameApp.getReplayNames()[0]);

        GameLogic.shotHistory.addElement(new byte[] {1, 2, 3});
        GameLogic.shotHistory.addElement(new byte[] {4});
        // saveRecord returns 0 on success; the two byte arrays are the shots it stores.
        assertEquals(0, GameApp.saveRecord("MINE : 7", 1));
        GameLogic.shotHistory.removeAllElements();
        assertTrue(GameApp.loadRecord(1));
        assertEquals(2, GameLogic.shotHistory.size());
        assertEquals(4, ((byte[]) GameLogic.shotHistory.elementAt(1))[0]);
        String[] names = GameApp.getReplayNames();
        assertEquals("MINE : 7", names[1]);
        assertEquals("EMPTY", names[0]);
        assertEquals("EMPTY", names[2]);

        // a record holding a name but no shots, and one that is not even a name
        RecordStore rs = RecordStore.openRecordStore("replays", false);
        // Record ids start at 1, so record 2 is slot 1 and record 1 is slot 0. Slot 1 gets a
        // length of 1, the name X and no shots; slot 0 gets a length of 9 with only one byte after
        // it.
        rs.setRecord(2, new byte[] {0, 1, 'X'}, 0, 3);
        rs.setRecord(1, new byte[] {0, 9, 'X'}, 0, 3);
        rs.closeRecordStore();
        // Slot 1 has a name but no shots, so loading it fails, yet its name is still listed, as
        // the assertions below show.
        assertFalse(GameApp.loadRecord(1));
        assertFalse(GameApp.loadRecord(2));
        assertEquals("EMPTY", GameApp.getReplayNames()[0]);
        assertEquals("X", GameApp.getReplayNames()[1]);
        // A 40000-character name cannot be stored, and the save must report 1 instead of 0.
        assertEquals(1, GameApp.saveRecord(new String(new char[40000]), 4));
    }
}
