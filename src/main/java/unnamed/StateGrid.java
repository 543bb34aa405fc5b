package unnamed;

import javax.microedition.lcdui.Graphics;

// lays Sprites out in rows of cells and paints them; the base of the grid screens
public class StateGrid extends KeyHandler {

    // the weight of each cell, layout[row][col]: > 0 = share of the width the fixed cells leave,
    // -1 = the cell keeps the width of its Sprite, 0 = no width (the Sprite is still painted, so
    // that ProgressPanel sees when its slider has something to show again)
    public int[][] layout;

    // the same for the heights of the rows (-1 = the height of the tallest cell, 0 = hidden, not painted)
    private int[] rowWeights;

    private Sprite[][] cells;

    // per cell: 1 = keep the Sprite's width and centre it, 2 = keep its height and centre it (else fill)
    private int[][] aligns;

    // where the grid was when it placed its cells, and how far it has moved since (a slide)
    private ShortRect laidOut = new ShortRect(0, 0, 0, 0);

    private ShortRect moved = new ShortRect(0, 0, 0, 0);

    // a grid as big as the screen
    public StateGrid(int rows) {
        // A row that never gets setRow keeps weight 0 and no cells, so it takes no height.
        layout = new int[rows][];
        rowWeights = new int[rows];
        cells = new Sprite[rows][];
        aligns = new int[rows][];

        bounds.width = (short) ScreenConfig.screenWidth;
        bounds.height = (short) ScreenConfig.screenHeight;
    }

    // row gets cellCount empty cells; flags is always 0 in the callers
    public final void setRow(int row, int cellCount, int weight, int flags) {
        layout[row] = new int[cellCount];
        cells[row] = new Sprite[cellCount];
        aligns[row] = new int[cellCount];
        rowWeights[row] = weight;
    }

    // changes the weight of a row (0 hides it)
    public final void setRowMode(int row, int weight, int flags) {
        rowWeights[row] = weight;
    }

    public final void setCell(int row, int col, Sprite sprite, int weight, int align) {
        cells[row][col] = sprite;
        layout[row][col] = weight;
        aligns[row][col] = align;
    }

    // sizes the rows and cells to the bounds, places the Sprites and lays each of them out
    public void updateLayout() {
        int rows = layout.length;
        laidOut.left = bounds.left;
        laidOut.top = bounds.top;

        int[] heights = new int[rows];

        for (int r = 0; r < rows; ++r) {
            // Only rows of weight -1 are measured; cells of width weight 0 do not count toward the
            // height.
            if (rowWeights[r] == -1 && cells[r] != null) {
                for (int c = 0; c < cells[r].length; ++c) {
                    if (cells[r][c] != null && layout[r][c] != 0)
                        heights[r] = Math.max(heights[r], cells[r][c].bounds.height);
                }
            }
        }
        // share fills heights for the weighted rows. When no row is weighted, it returns the
        // offset that centres the rows.
        int y = bounds.top + share(heights, rowWeights, bounds.height);
        for (int r = 0; r < rows; ++r) {
            // Hidden or empty rows are skipped, and their Sprites keep their old bounds.
            if (cells[r] != null && heights[r] > 0) {
                int[] widths = new int[cells[r].length];

                for (int c = 0; c < widths.length; ++c) {
                    if (layout[r][c] == -1 && cells[r][c] != null) widths[c] = cells[r][c].bounds.width;
                }
                int x = bounds.left + share(widths, layout[r], bounds.width);
                for (int c = 0; c < widths.length; ++c) {
                    Sprite s = cells[r][c];

                    if (s != null) {
                        ShortRect b = s.bounds;

                        // With bit 1 the Sprite keeps its width and is centred in the cell;
                        // otherwise it takes the cell's width.
                        if ((aligns[r][c] & 1) != 0) {
                            b.left = (short) (x + (widths[c] - b.width) / 2);
                        } else {
                            b.left = (short) x;
                            b.width = (short) widths[c];
                        }

                        if ((aligns[r][c] & 2) != 0) {
                            b.top = (short) (y + (heights[r] - b.height) / 2);
                        } else {
                            b.top = (short) y;
                            b.height = (short) heights[r];
                        }

                        // Runs after the bounds are set, so the Sprite lays out its contents for
                        // the new size.
                        s.updateLayout();
                    }
                    // Empty cells still take their width.
                    x += widths[c];
                }
            }
            y += heights[r];
        }
    }

    // sizes holds the fixed sizes (weight -1); the positive weights share what is left of total.
    // Returns where the first one starts: with no positive weight the fixed ones are centred.
    private static int share(int[] sizes, int[] weights, int total) {
        // Example: total 240, sizes {40, 0, 0}, weights {-1, 1, 2}: rest is 200, the shares are 66
        // and 134, and 0 is returned. With weights {-1, -1} and sizes {40, 60}, 70 is returned.
        int rest = total;
        int weightSum = 0;

        for (int i = 0; i < sizes.length; ++i) {
            if (weights[i] > 0) weightSum += weights[i];
            else if (weights[i] == 0) sizes[i] = 0;
            else rest -= sizes[i];
        }

        for (int i = 0; i < sizes.length && weightSum > 0; ++i) {
            if (weights[i] > 0) {
                // the last share takes what rounding left
                sizes[i] = Math.max(0, rest * weights[i] / weightSum);
                rest -= sizes[i];
                weightSum -= weights[i];
            }
        }

        return rest > 0 ? rest / 2 : 0;
    }

    // paints the cells, moved along with the grid if it moved since the layout
    public void paint(Graphics g) {
        // Cells stay at the positions they got in updateLayout; a slide of the grid only adds this
        // offset at paint time.
        moved.left = (short) (bounds.left - laidOut.left);
        moved.top = (short) (bounds.top - laidOut.top);

        for (int r = 0; r < cells.length; ++r) {
            // Rows of weight 0 are not painted; cells of width weight 0 in other rows are still
            // painted.
            if (cells[r] == null || rowWeights[r] == 0) continue;

            for (int c = 0; c < cells[r].length; ++c) {
                Sprite s = cells[r][c];

                if (s != null) {
                    // moveBack restores the laid-out position, so the next frame's offset is again
                    // measured from it.
                    s.bounds.moveBy(moved);
                    s.paint(g);
                    s.bounds.moveBack(moved);
                }
            }
        }
    }
}
