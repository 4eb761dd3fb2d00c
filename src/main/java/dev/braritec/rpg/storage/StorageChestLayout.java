/*
 * Picks a grid of chest slots that fits a window, trying widths of 9, 18, 27 and 36 columns and
 * shrinking cell size from 18 down to 9 pixels. Every layout shows all rows at once.
 */
package dev.braritec.rpg.storage;

public record StorageChestLayout(int columns, int visibleRows, int totalRows, int cellSize) {
    /**
     * Rejects any layout that is not a whole grid: columns a multiple of 9, all rows visible, and
     * cells of 9 to 18 pixels.
     */
    public StorageChestLayout { if (columns<9||columns%9!=0||visibleRows!=totalRows||totalRows<1||cellSize<9||cellSize>18) throw new IllegalArgumentException("Full storage grid required"); }
    public static boolean fitsNative(int slots, int width, int height) { return best(slots,width,height,18)!=null; }
    public static boolean fits(int slots, int width, int height) { for (int c=18;c>=9;c--) if(best(slots,width,height,c)!=null) return true; return false; }
    private static StorageChestLayout best(int slots, int width, int height, int cell) {
        // 198 is the largest capacity, 22 rows of 9.
        if(slots<1||slots>198) throw new IllegalArgumentException("Unsupported capacity: "+slots);
        StorageChestLayout best=null; double score=Double.POSITIVE_INFINITY;
        // Rows round up, so 36 slots in 27 columns take 2 rows and leave 18 cells empty.
        for(int columns=9;columns<=36;columns+=9){ int rows=(slots+columns-1)/columns; StorageChestLayout candidate=new StorageChestLayout(columns,rows,rows,cell);
            // Leaves 20 pixels of width and 28 of height as a margin around the panel.
            if(candidate.width()>width-20||candidate.height()>height-28) continue;
            // Favours an aspect ratio near 1.35 and penalises empty cells.
            double s=Math.abs(Math.log((double)candidate.width()/candidate.height()/1.35))+(columns*rows-slots)*.008;
            if(s<score){best=candidate;score=s;} }
        return best;
    }
    public static StorageChestLayout choose(int slots, int width, int height, boolean ignoredLegacyCompact) {
        // Largest cell size first, so slots shrink only when no layout fits at full size.
        for(int cell=18;cell>=9;cell--){StorageChestLayout result=best(slots,width,height,cell);if(result!=null)return result;}
        throw new IllegalArgumentException("Window below minimum inventory viewport");
    }
    public boolean scrolling() { return false; }
    public int width() { return columns*cellSize+16; }
    /**
     * Adds four cell-rows for the player inventory and hotbar, plus 42 pixels for titles and gaps.
     */
    public int height() { return totalRows*cellSize+4*cellSize+42; }
    /**
     * Centres the 9-column player inventory under a wider grid; with 18 columns of 18 pixels it
     * starts at x = 89.
     */
    public int playerX() { return 8+(columns-9)*cellSize/2; }
    public int clampRow(int ignored) { return 0; }
}
