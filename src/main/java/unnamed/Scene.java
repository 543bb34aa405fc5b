package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class Scene extends KeyHandler {

    public static int selection;

    public static Image customPortrait;

    public int page;

    public Sprite firstItem;

    public Sprite secondItem;

    public Scene() {
    }

    public void init() {
        
    }
}
