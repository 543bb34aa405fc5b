package unnamed;

import javax.microedition.lcdui.Graphics;

// an entry of a MenuContainer: shows its label, and opens a screen or tells the owner's listener when selected
public class MenuItem extends Sprite {

    // the menu this item was added to
    public KeyHandler owner;

    // false for headers and labels: the focus skips them
    public boolean enabled;

    // not laid out, painted or focused
    public boolean hidden;

    // what the item shows (a TextLabel or TextBlock)
    public Sprite label;

    // the screen this item opens, or null
    private KeyHandler target;

    public MenuItem(boolean enabled) {
        this.enabled = enabled;
    }

    // an item that opens the given screen
    public MenuItem(KeyHandler target) {
        this.target = target;
        enabled = true;
    }

    /**
     * A target screen takes priority over the listener. With neither, nothing happens. owner must
     * be set whenever target is null, since its listener is read.
     */
    public final void select() {
        if (target != null) {
            Game.instance.showScreen(target, true);
        } else if (owner.listener != null) {
            owner.listener.onItemEvent(owner, this);
        }
    }

    // takes the size of the label, after its text or width changed
    public final void refresh() {
        if (label != null) {
            label.updateLayout();
            bounds.width = label.bounds.width;
            bounds.height = label.bounds.height;
        }
    }

    /**
     * The label is moved to the item's corner on every paint, so only this item's bounds decide
     * where the label shows.
     */
    public final void paint(Graphics g) {
        if (label != null) {
            label.bounds.left = bounds.left;
            label.bounds.top = bounds.top;
            label.paint(g);
        }
    }
}
