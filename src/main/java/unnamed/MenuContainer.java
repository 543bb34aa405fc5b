/*
 * Keeps an ordered Vector of MenuItem entries, a focus index into it and a layout mode, and turns
 * key presses into focus moves or activation of the focused entry. Focus moves wrap around the
 * list and skip entries that are disabled or hidden. onShow runs the same search from the current
 * focus, so a shown menu starts on a focusable entry whenever one exists. updateLayout stacks the
 * visible entries vertically inside this container's bounds, and onShow and reloadText refresh
 * every entry before laying it out.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuContainer extends KeyHandler {
    public Vector items;
    public int focusIndex = 0;
    public int layoutMode = 1;
    
    public MenuContainer() { items = new Vector(); }
    
    public final void addItem(MenuItem item) {
        items.addElement(item);
        
        item.owner = this;
    }
    
    public final void focusPrevious() {
        // Steps back one entry per pass, for up to 2n passes where n is the item count. The wrap
        // adds or subtracts n, so it needs at least one item. When no entry is enabled and
        // visible, the 2n steps bring focus back to where it started.
        int limit = items.size() * 2;
        
        do {
            --focusIndex;
            
            while (focusIndex < (0)) focusIndex += items.size() - 1 - (0) + 1;
            
            while (focusIndex > items.size() - 1) focusIndex -= items.size() - 1 - (0) + 1;
            
            if (((MenuItem)items.elementAt(focusIndex)).enabled && 
                    !((MenuItem)items.elementAt(focusIndex)).hidden) 
                break;
        } 
        
        while (--limit > 0);
    }
    
    public final void focusNext() {
        // Same search going forward; e.g. with three items and focus on 2, the first pass wraps 3
        // to 0.
        int limit = items.size() * 2;
        
        do {
            ++focusIndex;
            while (focusIndex < (0)) focusIndex += items.size() - 1 - (0) + 1;
            
            while (focusIndex > items.size() - 1) focusIndex -= items.size() - 1 - (0) + 1;
            
            if (((MenuItem)items.elementAt(focusIndex)).enabled && 
                    !((MenuItem)items.elementAt(focusIndex)).hidden) 
                break;
        } 
        
        while (--limit > 0);
    }
    
    private void activateFocused() {
        // activate our selected menu item!
        ((MenuItem)items.elementAt(focusIndex)).select();
    }
    
    public final void onShow() {
        // find the first focusable item, starting at the current focus
        int i;
        int shiftCount = items.size() * 2;
        
        focusIndex--;
        
        // (-1) because the loop increments before checking
        do {
            // The first entry checked is the current focus itself. If none qualifies, the 2n steps
            // leave focus one place before where it began.
            ++focusIndex;
            while (focusIndex < (0)) focusIndex += items.size() - 1 - (0) + 1;
            
            while (focusIndex > items.size() - 1) focusIndex -= items.size() - 1 - (0) + 1;
            
            if (((MenuItem)items.elementAt(focusIndex)).enabled && 
                    !((MenuItem)items.elementAt(focusIndex)).hidden) 
                break;
        } 
        
        while (--shiftCount > 0);
        
        for (i = 0; i < items.size(); ++i)
            ((MenuItem)items.elementAt(i)).refresh();
        
        updateLayout();
    }
    
    public final void deactivate() {
    }
    
    // stacks the visible items vertically, spreading the free height evenly between them
    public final void updateLayout() {
        int i;
        int itemSize = items.size();
        int totalHeight = 0;
        int highestWidth = 0;
        int iLen = 0;
        int curId = 0;
        
        // first pass sums the heights and finds the widest of the visible items
        for (i = 0; i < itemSize; ++i) {
            MenuItem cur = ((MenuItem)items.elementAt(i));
            // Every item also has to be a Sprite, or this cast throws ClassCastException.
            Sprite rC = (Sprite)cur;
            if (!cur.hidden) {
                totalHeight += rC.bounds.height;
                
                if (rC.bounds.width > highestWidth) 
                    highestWidth = rC.bounds.width;
                
                ++iLen;
            }
        }
        
        // Free space is the container height minus the heights of the visible items. It goes
        // negative, and items overlap, when they do not fit.
        totalHeight = this.bounds.height - totalHeight;
        
        // the free space is allocated evenly around the items
        totalHeight /= iLen + 1;
        
        // Example: height 100 with three visible items of height 20 leaves 40 free, giving gaps of
        // 10. Tops land at 10, 40 and 70 below bounds.top, with the last gap under the last item.
        // Integer division leaves remainder pixels at the bottom, and with every item hidden the
        // division is by 1.
        curId = totalHeight;
        // second pass positions the visible items
        for (i = 0; i < itemSize; ++i) {
            MenuItem cur = ((MenuItem)items.elementAt(i));
            Sprite rC = (Sprite)cur;
            if (!cur.hidden) {
                ShortRect rr = rC.bounds;
                
                // Bit 1 wins over bit 512 when both are set.
                if ((layoutMode & 1) != 0) {
                    rr.left = ((short)(this.bounds.left + (this.bounds.width - rr.width) / 2)); //centered horizontally
                }
                
                else if ((layoutMode & 512) != 0) {
                    rr.left = ((short)(this.bounds.left + (this.bounds.width - rr.width))); //right justified
                }
                
                else {
                    // All entries share one left edge, so the widest is centred and the others
                    // line up with it.
                    rr.left = ((short)(this.bounds.left + (this.bounds.width - highestWidth) / 2)); // left edges aligned, block centered
                }
                
                rr.top = ((short)(this.bounds.top + curId));
                curId += rr.height + totalHeight;
            }
        }
    }
    
    /**
     * Disabled entries are still painted; only hidden ones are skipped.
     */
    public final void paint(Graphics g) {
        MenuItem cur;
        
        int size = items.size();
        for (int i = 0; i < size; ++i) {
            cur = ((MenuItem)items.elementAt(i));
            
            if (!cur.hidden) cur.paint(g);
        }
    }
    
    /**
     * The else chain handles at most one key per call, with up checked first.
     */
    public final void handleInput() {
        // up key
        if (KeyHandler.isKeyPressed(1))
            focusPrevious();
        
        // down key
        else if (KeyHandler.isKeyPressed(8))
            focusNext();
        
        // action key
        else if (KeyHandler.isKeyPressed(32784))
            activateFocused();
    }

    // the labels changed: take their sizes again
    public final void reloadText() {
        for (int i = 0; i < items.size(); ++i)
            ((MenuItem)items.elementAt(i)).refresh();
        
        updateLayout();
    }
}
