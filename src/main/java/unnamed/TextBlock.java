package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class TextBlock extends Sprite {

    public TextBlock(int a0, BitmapFont a1, String a2) {
    }

    public void setText(BitmapFont font, String text) {
    }
}
