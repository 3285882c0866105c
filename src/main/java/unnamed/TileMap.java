package unnamed;

import java.util.Arrays;

/**
 * An isometric tile map (tag 18). A cell holds layers of tile slots, bit 0x1000 on all but the top
 * one; slot 0 is the empty tile every cell starts with.
 */
public final class TileMap extends Value {
    public static RectValue scratchRect = new RectValue(0, 0, 0, 0);
    public int cols;
    public int rows;
    public int unit;
    public int flags;
    public int background;
    public int halfWidth;
    public int halfHeight;
    public int tileWidth;
    public int marginLeft;
    public int marginRight;
    public int marginBottom;
    public int baseX;
    public int baseY;
    public short[][][] cells;
    /**
     * Slot 0 is five zero shorts, so drawTile's reads of [2] to [4] stay in range and it draws
     * nothing; nextTile starts past it.
     */
    public short[][] tiles = {new short[5]};
    public int nextTile = 1;

    public TileMap(int cols, int rows, int unit, int flags, int background) {
        super(18);
        this.cols = cols;
        this.rows = rows;
        this.unit = unit;
        this.flags = flags;
        this.background = background;
        // The isometric sizes follow unit: with unit 4, halfHeight is 4, halfWidth 8 and tileWidth
        // 16.
        this.halfHeight = unit;
        this.halfWidth = 2 * unit;
        this.tileWidth = 4 * unit;
        this.marginLeft = this.marginRight = this.marginBottom = this.tileWidth;
        // Every cell starts as a one-entry array holding slot 0.
        this.cells = new short[rows][cols][1];
    }

    /** Puts the tile on top of cell (px / unit, py / unit), replacing a lone empty tile. */
    public void placeTile(int slot, int px, int py) {
        // Integer division truncates toward zero, so px from -(unit - 1) to -1 still lands in
        // column 0; anything further out throws.
        short[] cell = this.cells[py / this.unit][px / this.unit];
        // A cell holding only slot 0 is overwritten rather than grown, so the empty tile never
        // sits under a real one.
        if (cell.length > 1 || cell[0] != 0) {
            cell = Arrays.copyOf(cell, cell.length + 1);
            // The old top gets 0x1000, keeping the rule that only the top entry lacks it.
            cell[cell.length - 2] |= 0x1000;
            this.cells[py / this.unit][px / this.unit] = cell;
        }
        cell[cell.length - 1] = (short) slot;
    }

    /** Takes the tile out of every cell; a cell left empty holds the empty tile. */
    public void removeTile(int slot) {
        for (short[][] row : this.cells) {
            for (int col = 0; col < this.cols; col++) {
                // Sized to the original cell, so no separate counting pass is needed.
                short[] kept = new short[row[col].length];
                int n = 0;
                for (short entry : row[col]) {
                    // Entries with 0x8000 set are never removed; the rest match on their low 12
                    // bits.
                    if ((entry & 0x8000) != 0 || (entry & 0xFFF) != slot) {
                        kept[n++] = (short) (entry | 0x1000);
                    }
                }
                // When nothing is kept, kept[0] is still 0, so the cell falls back to the empty
                // tile.
                n = Math.max(n, 1);
                kept[n - 1] &= ~0x1000;
                row[col] = Arrays.copyOf(kept, n);
            }
        }
    }

    /** Draws the tile's sprite set at (x + tile[3], y + tile[4]) when its frame meets the clip. */
    public static void drawTile(short[] tile, int x, int y, Canvas canvas, RectValue clip) {
        // A zero sprite reference means the empty tile, which draws nothing.
        if (tile[2] != 0) {
            SpriteSet sprites = (SpriteSet) Interpreter.vm.refs[tile[2]];
            // The image height serves as both width and height in the clip test.
            int side = sprites.picture.image.getHeight();
            x += tile[3];
            y += tile[4];
            // The comparisons are strict, so a tile that only touches a clip edge is not drawn.
            if (x < clip.x + clip.width && x + side > clip.x && y < clip.y + clip.height && y + side > clip.y) {
                sprites.drawAt(canvas, x, y);
            }
        }
    }
}
