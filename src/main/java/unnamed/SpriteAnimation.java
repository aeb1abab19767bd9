package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation built from three resources. The .dat header names the frame and part files and
 * holds the sequence table, the frame file lists the pieces of each frame, and the part file holds
 * the image name and source regions.
 */
public final class SpriteAnimation {
    private short[][] sequenceTable;
    private short[][] frameParts;
    private short[][] regions;
    private Image sheet;
    private String frameFileName;
    private String partFileName;
    private String imageName;
    private String imagePath;

    private static final class ByteReader {
        private byte[] data = null;
        private int pos = 0;

        ByteReader(final byte[] data) {
            this.data = data;
        }

        // little-endian 16-bit value, high byte keeps its sign
        public final int readShort() {
            final int n = (this.data[this.pos] & 0xFF) | this.data[this.pos + 1] << 8;
            this.pos += 2;
            return n;
        }

        /**
         * A length-prefixed UTF-8 string. If decoding fails, it returns null but still skips the
         * bytes, so later fields stay aligned.
         */
        public final String readString() {
            final int short1 = this.readShort();
            String string = null;
            try {
                string = new String(this.data, this.pos, short1, "UTF-8");
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            this.pos += short1;
            return string;
        }
    }

    private Image loadImage() {
        try {
            return Image.createImage(this.imagePath);
        }
        catch (IOException ex) {
            System.out.println("动画图片出错 ： 路径为： " + this.imagePath);
            ex.printStackTrace();
            return null;
        }
    }

    public SpriteAnimation(final String s, final String s2) {
        this.loadResources(s, s2);
    }

    private void loadResources(String string, final String s) {
        // A "/" base becomes empty so the built paths don't begin with "//".
        if (string.equals("/")) {
            string = "";
        }
        this.loadHeader(string + "/" + s + ".dat");
        if (this.frameFileName != null) {
            this.loadFrames(string + "/" + this.frameFileName);
        }
        // loadParts sets imageName, so it must run before the image path is built.
        if (this.partFileName != null) {
            this.loadParts(string + "/" + this.partFileName);
        }
        if (this.imageName != null) {
            this.imagePath = string + "/" + this.imageName;
            this.sheet = this.loadImage();
        }
    }

    private void loadFrames(final String s) {
        this.frameParts = readShortTable(new unnamed.SpriteAnimation.ByteReader(this.readResource(s)));
        System.out.println("frameArray len = " + this.frameParts.length);
    }

    private void loadParts(final String s) {
        final unnamed.SpriteAnimation.ByteReader byteReader = new unnamed.SpriteAnimation.ByteReader(this.readResource(s));
        this.imageName = byteReader.readString();
        this.regions = readShortTable(byteReader);
    }

    private void loadHeader(final String s) {
        final unnamed.SpriteAnimation.ByteReader byteReader = new unnamed.SpriteAnimation.ByteReader(this.readResource(s));
        this.frameFileName = byteReader.readString();
        this.partFileName = byteReader.readString();
        this.sequenceTable = readShortTable(byteReader);
    }

    /**
     * Reads the whole resource in 1 KB chunks. Any failure, including a missing resource, logs it
     * and returns null.
     */
    private byte[] readResource(final String s) {
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(s);
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final byte[] array = new byte[1024];
            for (int i = dataInputStream.read(array); i > 0; i = dataInputStream.read(array)) {
                byteArrayOutputStream.write(array, 0, i);
            }
            dataInputStream.close();
            return byteArrayOutputStream.toByteArray();
        }
        catch (Exception ex) {
            GameController.log("读文件出错了，可能是该路径的资源不存在 " + s);
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Format: row count, then for each row its length and that many values. Example: 2 | 3 a b c |
     * 1 d.
     */
    private static short[][] readShortTable(final unnamed.SpriteAnimation.ByteReader byteReader) {
        final short[][] array = new short[byteReader.readShort()][];
        for (int i = 0; i < array.length; ++i) {
            final int short1 = byteReader.readShort();
            array[i] = new short[short1];
            for (int j = 0; j < short1; ++j) {
                array[i][j] = (short)byteReader.readShort();
            }
        }
        return array;
    }

    public final void drawAnimation(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        this.drawFrame(graphics, n, n2, n3, n4);
    }

    private void drawFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        int n5 = 0;
        final int n6 = 0;
        // Sequence rows are triples, and the third value of triple n2 is the frame index. An
        // unknown sequence falls back to frame 0.
        if (n < this.sequenceTable.length) {
            n5 = this.sequenceTable[n][n2 * 3 + 2];
        }
        // Each piece is 7 shorts: a 2x2 matrix, x/y offset, and region index. A region row is
        // height, width, x, y.
        final int n7 = this.frameParts[n5].length / 7;
        for (int i = 0; i < n7; ++i) {
            final int n8 = i * 7;
            final int n9 = n3 + this.frameParts[n5][n8 + 4];
            final int n10 = n4 + this.frameParts[n5][n8 + 5];
            final short n11 = this.frameParts[n5][n8];
            final short n12 = this.frameParts[n5][n8 + 1];
            final short n13 = this.frameParts[n5][n8 + 2];
            final short n14 = this.frameParts[n5][n8 + 3];
            final short n15 = this.regions[this.frameParts[n5][n8 + 6]][2];
            final short n16 = this.regions[this.frameParts[n5][n8 + 6]][3];
            final short n17 = this.regions[this.frameParts[n5][n8 + 6]][1];
            final short n18 = this.regions[this.frameParts[n5][n8 + 6]][0];
            // The matrix picks a MIDP Sprite transform. The anchor picks the corner kept at the
            // offset, so flipped pieces grow away from it. Any other matrix skips the piece.
            if (n11 == 1 && n12 == 0 && n13 == 0 && n14 == 1) {
                drawRegionPiece(graphics, this.sheet, n15, n16, n17, n18, 0, n9, n10, 20);
            }
            else if (n11 == -1 && n12 == 0 && n13 == 0 && n14 == 1) {
                drawRegionPiece(graphics, this.sheet, n15, n16, n17, n18, 2, n9, n10, 24);
            }
            else if (n11 == 1 && n12 == 0 && n13 == 0 && n14 == -1) {
                drawRegionPiece(graphics, this.sheet, n15, n16, n17, n18, 1, n9, n10, 36);
            }
            else if (n11 == -1 && n12 == 0 && n13 == 0 && n14 == -1) {
                drawRegionPiece(graphics, this.sheet, n15, n16, n17, n18, 3, n9, n10, 40);
            }
            else if (n11 == 0 && n12 == 1 && n13 == -1 && n14 == 0) {
                drawRegionPiece(graphics, this.sheet, n15, n16, n17, n18, 5, n9, n10, 24);
            }
            else if (n11 == 0 && n12 == 1 && n13 == 1 && n14 == 0) {
                drawRegionPiece(graphics, this.sheet, n15, n16, n17, n18, 4, n9, n10, 20);
            }
            else if (n11 == 0 && n12 == -1 && n13 == -1 && n14 == 0) {
                drawRegionPiece(graphics, this.sheet, n15, n16, n17, n18, 7, n9, n10, 40);
            }
            else {
                if (n11 != 0 || n12 != -1 || n13 != 1 || n14 != 0) {
                    continue;
                }
                drawRegionPiece(graphics, this.sheet, n15, n16, n17, n18, 6, n9, n10, 36);
            }
        }
    }

    public final void release() {
        this.sheet = null;
        this.sequenceTable = null;
        this.regions = null;
        this.frameParts = null;
    }

    public final int getFrameCount(final int n) {
        // Returns the number of triples, or -1 for an unknown sequence.
        if (n >= this.sequenceTable.length) {
            return -1;
        }
        return this.sequenceTable[n].length / 3;
    }

    public static void drawRegionPiece(final Graphics graphics, final Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        // Untransformed top-left pieces are drawn by clipping the whole sheet. The clip is then
        // set to the full 240x320 screen, not restored to its previous value.
        if (n5 == 0 && (n8 == 0 || n8 == 20)) {
            graphics.setClip(n6, n7, n3, n4);
            graphics.drawImage(image, n6 - n, n7 - n2, 20);
            graphics.setClip(0, 0, 240, 320);
            return;
        }
        graphics.drawRegion(image, n, n2, n3, n4, n5, n6, n7, n8);
    }
}
