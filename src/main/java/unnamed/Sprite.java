package unnamed;

import javax.microedition.lcdui.Graphics;

// base of everything that is laid out and painted: a rectangle on the screen
public class Sprite {

    // position and size on the screen (children of a Scene are relative to it)
    public ShortRect bounds = new ShortRect(0, 0, 0, 0);

    public Sprite() {
    }

    /**
     * Paints nothing; a Sprite that shows something overrides this.
     */
    public void paint(Graphics g) {
    }

    // recomputes the size/placement of the contents after bounds (usually the width) changed
    public void updateLayout() {
    }
}
