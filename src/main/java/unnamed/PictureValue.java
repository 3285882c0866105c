package unnamed;

import java.awt.image.BufferedImage;

/** A picture (tag 5) and its hotspot, the point put where it is drawn. */
public final class PictureValue extends Value {
    public BufferedImage image;
    public int offsetX;
    /**
     * Both 0 until set, which puts the hotspot at the top left corner.
     */
    public int offsetY;

    public PictureValue(BufferedImage image) {
        super(5);
        this.image = image;
    }

    /** The pixels row by row as 16-bit ARGB4444. */
    public short[] getData() {
        int[] argb = this.image.getRGB(0, 0, this.image.getWidth(), this.image.getHeight(), null, 0, this.image.getWidth());
        short[] data = new short[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            // Keeps the top four bits of each channel: 0xFF336699 gives 0xF369.
            data[i] = (short) ((c >>> 16 & 0xF000) | (c >>> 12 & 0x0F00) | (c >>> 8 & 0x00F0) | (c >>> 4 & 0x000F));
        }
        return data;
    }
}
