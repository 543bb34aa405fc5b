package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class ImageSprite extends Sprite {

    public int frame;

    public ImageSprite(GlyphSet a0, int a1) {
    }
}
