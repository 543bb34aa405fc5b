package unnamed;

public final class ProgressPanel extends StateGrid {
    public Cursor pointer = new Cursor(); // the cursor sprite
    
    public ProgressBar slider; // a ProgressBar to reflect our Cursor's position
    
    public ProgressPanel() {
        super(1);
        
        slider = new ProgressBar(2);
        
        super.setRow(0, 2, -1, 0);
        
        super.setCell(0, 0, pointer, 1, 0);
        super.setCell(0, 1, slider, -1, 0);
    }
    
    /**
     * The pointer is laid out before its contentBounds height is read as the slider total, and
     * again after the grid pass.
     */
    public final void updateLayout() {
        pointer.bounds.width = bounds.width;
        pointer.bounds.height = bounds.height;
        
        pointer.updateLayout();
        
        slider.bounds.width = 5;
        slider.bounds.height = bounds.height;
        
        slider.thumbSize = bounds.height;
        slider.totalSize = pointer.contentBounds.height;
        
        super.updateLayout();
        
        pointer.updateLayout();
    }
    
    public final void onShow() {
        super.onShow();
        
        // The slider value is the negated scroll offset.
        slider.setValue(-pointer.scrollY);
    }
    
    public final void handleInput() {
        super.handleInput();
        
        slider.setValue(-pointer.scrollY);
        
        // if the slider was not painted, drop its cell from the layout
        if (!slider.wasPainted && layout[0][1] != 0) {
            layout[0][1] = 0;
            
            updateLayout();
        }
        
        // if the slider was painted but has no cell, give it one back
        else if (slider.wasPainted && layout[0][1] == 0) {
            layout[0][1] = -1;
            
            updateLayout();
        }
    }
}
