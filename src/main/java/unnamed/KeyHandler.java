package unnamed;

// a Sprite that takes input: screens, menus and panels
public class KeyHandler extends Sprite {

    // told about the items selected inside this handler
    public ItemListener listener;

    public KeyHandler() {
    }

    // key bits: 1 up, 2 left, 4 right, 8 down, 16 fire, 32768 left soft key, 65536 right soft key

    // true while one of the keys is held down
    public static final boolean isKeyDown(int mask) {
        // mask may combine keys, and any one of them is enough: 32784 means the left soft key or
        // fire.
        return (ScreenConfig.keysDown & mask) != 0;
    }

    // true if one of the keys went down since the previous frame
    public static final boolean isKeyPressed(int mask) {
        return (ScreenConfig.keysPressed & mask) != 0;
    }

    // true if one of the keys went up since the previous frame
    public static final boolean isKeyReleased(int mask) {
        return (ScreenConfig.keysReleased & mask) != 0;
    }

    // reacts to the keys of this frame
    public void handleInput() {
    }

    // once per frame while this handler is the current screen
    public void update() {
        // An override that replaces update must call handleInput itself, or the handler ignores
        // keys.
        handleInput();
    }

    // the handler becomes the current screen (its bounds are set): lay it out
    public void onShow() {
        // Layout runs on every show, since the bounds may have changed while the handler was
        // hidden.
        refresh();
    }

    // the handler stops being the current screen
    public void onHide() {
    }

    // the contents changed: lay them out again
    public void refresh() {
        updateLayout();
    }

    // drops what can be loaded again, before the game takes the memory
    public void release() {
    }
}
