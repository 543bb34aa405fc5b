package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class SoundPlayer {

    public void playSound(int a0) {
        
    }
}
