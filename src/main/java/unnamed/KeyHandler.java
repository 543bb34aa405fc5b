package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class KeyHandler extends Sprite {

    public KeyHandler() {
    }

    public ItemListener listener;

    public static final boolean isKeyPressed(int a0) {
        return false;
    }

    public static final boolean isKeyDown(int a0) {
        return false;
    }

    public static final boolean isKeyReleased(int a0) {
        return false;
    }

    public void handleInput() {
        
    }

    public void activate() {
        
    }

    public void onShow() {
        
    }

    public void onHide() {
        
    }

    public void update() {
        
    }

    public void release() {
        
    }
}
