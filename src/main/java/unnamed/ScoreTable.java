package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class ScoreTable {

    public int nextSlot(int a0) {
        return 0;
    }

    public int lowestScore(int a0) {
        return 0;
    }

    public void setScore(int a0, int a1, int a2) {
        
    }

    public void setName(int a0, int a1, String a2) {
        
    }

    public boolean qualifies(int a0, int a1) {
        return false;
    }

    public int rankOf(int a0, int a1) {
        return 0;
    }

    public void insert(int a0, int a1, String a2) {
        
    }

    public int count(int a0) {
        return 0;
    }

    public int score(int a0, int a1) {
        return 0;
    }

    public String name(int a0, int a1) {
        return null;
    }
}
