package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// the player-profile screen: page 0 picks a portrait, page 1 enters the name
public class Scene extends KeyHandler {

    // page 1: the letter being edited, 0..15; 16 = past the last letter, on the soft-key marker
    public static int selection;

    // the picture of portrait 16, when there is one
    public static Image customPortrait;

    /**
     * 0 while picking the portrait, 1 while entering the name.
     */
    public int page;

    // what the menu cursor points at on page 0 (the portrait) and on page 1 (the name); bounds relative to the Scene
    public Sprite firstItem;

    public Sprite secondItem;

    // the portraits a player can take: the generic faces 7..15 and the custom one
    private static final int[] portraits = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    private static final String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ";

    private static final int maxLength = 16;

    private int portraitIndex;

    private StringBuffer name = new StringBuffer();

    private TextLabel title;

    private ImageSprite portrait;

    private TextLabel nameLabel;

    public Scene() {
    }

    // builds the sprites once the fonts and portraits are loaded
    public final void init() {
        title = new TextLabel(Game.mediumFont, Strings.get(37));
        portrait = new ImageSprite(PlayerSelectMenu.portraitImage, 0);
        nameLabel = new TextLabel(Game.mediumFont, "");
        firstItem = portrait;
        secondItem = nameLabel;
    }

    // starts on page 0 with the current profile
    public final void onShow() {
        page = 0;
        selection = 0;
        portraitIndex = 0;

        for (int i = 0; i < portraits.length; ++i) {
            // A portrait not in the list leaves the index at 0, which is portrait 7.
            if (portraits[i] == PlayerSelectMenu.portraitOf(0)) portraitIndex = i;
        }

        name.setLength(0);
        name.append(PlayerSelectMenu.profilePortrait == -1 ? Strings.get(54) : PlayerSelectMenu.playerNames[0]);

        // Capping at maxLength keeps every letter within the 0..15 range of selection.
        if (name.length() > maxLength) name.setLength(maxLength);

        showProfile();
    }

    private void showProfile() {
        portrait.frame = portraits[portraitIndex];
        String shown = name.toString();
        // changeLetter pads the name with spaces up to the cursor; the label shows the name
        // without those trailing spaces.
        int end = shown.length();
        while (end > 0 && shown.charAt(end - 1) == ' ') --end;

        nameLabel.setText(shown.substring(0, end));
        refresh();
    }

    // children are placed relative to the Scene: title, portrait and name stacked in the middle
    public final void updateLayout() {
        // title is null until init, so there is nothing to place yet.
        if (title == null) return;

        int gap = title.bounds.height / 2;
        int total = title.bounds.height + portrait.bounds.height + nameLabel.bounds.height + gap * 2;
        // With title 20, portrait 60 and name 20 pixels tall, gap is 10 and total is 120; on a
        // height of 320, y starts at 100.
        int y = (bounds.height - total) / 2;

        y = place(title, y) + gap;
        y = place(portrait, y) + gap;
        place(nameLabel, y);
    }

    private int place(Sprite s, int y) {
        s.bounds.left = (short) ((bounds.width - s.bounds.width) / 2);
        s.bounds.top = (short) y;
        return y + s.bounds.height;
    }

    public final void handleInput() {
        if (Game.transitionPhase != 1) return;

        if (page == 0) {
            if (KeyHandler.isKeyPressed(2)) {
                // Adding length - 1 before the modulo keeps the index non-negative: from 0 it
                // wraps to 9.
                portraitIndex = (portraitIndex + portraits.length - 1) % portraits.length;
                showProfile();
            } else if (KeyHandler.isKeyPressed(4)) {
                portraitIndex = (portraitIndex + 1) % portraits.length;
                showProfile();
            } else if (KeyHandler.isKeyPressed(32784)) {
                page = 1;
                // The cursor goes just after the name with its end spaces trimmed, at most on the
                // last letter, 15.
                selection = Math.min(name.toString().trim().length(), maxLength - 1);
            } else if (KeyHandler.isKeyPressed(65536)) {
                Game.instance.goBack(true);
            }
        } else {
            if (KeyHandler.isKeyPressed(1)) {
                // A step of length - 1 is one step back through the 37 letters.
                changeLetter(letters.length() - 1);
            } else if (KeyHandler.isKeyPressed(8)) {
                changeLetter(1);
            } else if (KeyHandler.isKeyPressed(2)) {
                selection = Math.max(selection - 1, 0);
            } else if (KeyHandler.isKeyPressed(4)) {
                // The cursor can reach 16, the soft-key marker, where changeLetter does nothing.
                selection = Math.min(selection + 1, maxLength);
            } else if (KeyHandler.isKeyPressed(32784)) {
                confirm();
            } else if (KeyHandler.isKeyPressed(65536)) {
                page = 0;
            }
        }
    }

    // steps the letter under the cursor through the alphabet
    private void changeLetter(int step) {
        // Spaces are added up to the cursor so that setCharAt has a character to replace.
        if (selection >= maxLength) return;

        while (name.length() <= selection) name.append(' ');

        // A character not in letters gives -1, so a step of 1 makes it 'A' and a step of 36 makes
        // it '9'.
        int i = letters.indexOf(Character.toUpperCase(name.charAt(selection)));
        name.setCharAt(selection, letters.charAt((i + step) % letters.length()));
        showProfile();
    }

    // the profile becomes the player's: portrait and name
    private void confirm() {
        String entered = name.toString().trim();

        // An empty or all-space name becomes the default name, string 54.
        if (entered.length() == 0) entered = Strings.get(54);

        PlayerSelectMenu.setProfilePortrait(portraits[portraitIndex]);
        PlayerSelectMenu.playerNames[0] = entered;
        PlayerSelectMenu.playerNamesUpper[0] = entered.toUpperCase();
        Game.instance.goBack(true);
    }

    public final void paint(Graphics g) {
        if (title == null) return;

        // Children hold positions relative to the Scene. Each moveBy must be matched by its
        // moveBack, or the offset builds up frame after frame.
        title.bounds.moveBy(bounds);
        title.paint(g);
        title.bounds.moveBack(bounds);

        portrait.bounds.moveBy(bounds);
        portrait.paint(g);

        // The custom picture is drawn over frame 16, 1 pixel in from its corner.
        if (portrait.frame == 16 && customPortrait != null)
            g.drawImage(customPortrait, portrait.bounds.left + 1, portrait.bounds.top + 1, Graphics.TOP | Graphics.LEFT);

        portrait.bounds.moveBack(bounds);

        nameLabel.bounds.moveBy(bounds);
        nameLabel.paint(g);

        // page 1: a bar under the letter being edited
        if (page == 1 && selection < maxLength) {
            String shown = name.toString();
            BitmapFont font = Game.mediumFont;
            int x = nameLabel.bounds.left + (selection > 0 ? font.measureWidth(shown.substring(0, Math.min(selection, shown.length()))) + font.letterSpacing : 0);

            // Past the end of the text, each missing letter counts as one space plus the letter
            // spacing.
            if (selection > shown.length()) x += (selection - shown.length()) * (font.spaceWidth + font.letterSpacing);

            int w = selection < shown.length() && shown.charAt(selection) != ' ' ? font.measureWidth(shown.substring(selection, selection + 1)) : font.spaceWidth;
            g.setColor(0xffffff);
            // The bar is at least 2 pixels wide, even where the measured width is smaller.
            g.fillRect(x, nameLabel.bounds.top + nameLabel.bounds.height, Math.max(w, 2), 2);
        }
        nameLabel.bounds.moveBack(bounds);
    }
}
