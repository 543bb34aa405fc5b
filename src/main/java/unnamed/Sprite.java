package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class Sprite {

    public Sprite() {
    }

    public ShortRect bounds;

    public ShortRect position;

    public void paint(Graphics a0) {
        
    }

    public void updateLayout() {
        
    }
}
