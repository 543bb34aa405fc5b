package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class StateGrid extends KeyHandler {

    public int[][] layout;

    public StateGrid(int a0) {
    }

    public void setRowLayout(int a0, int a1, int a2, int a3) {
        
    }

    public void setRow(int a0, int a1, int a2, int a3) {
        
    }

    public void defineRow(int a0, int a1, int a2, int a3) {
        
    }

    public void setRowSpec(int a0, int a1, int a2, int a3) {
        
    }

    public void setRowMode(int a0, int a1, int a2) {
        
    }

    public void setCell(int a0, int a1, Sprite a2, int a3, int a4) {
        
    }

    public void placeItem(int a0, int a1, Sprite a2, int a3, int a4) {
        
    }

    public void enter() {
        
    }

    public void onLeave() {
        
    }

    public void refreshLabels() {
        
    }

    public void refresh() {
        
    }

    public void onTick() {
        
    }
}
