package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class MenuItem extends Sprite {

    public KeyHandler owner;

    public boolean enabled;

    public boolean hidden;

    public Sprite content;

    public Sprite label;

    public MenuItem(boolean a0) {
    }

    public MenuItem(KeyHandler a0) {
    }

    public void select() {
        
    }

    public void refresh() {
        
    }
}
