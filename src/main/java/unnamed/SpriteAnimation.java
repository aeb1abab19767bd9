/*
 * Loads a cut-out sprite animation from three binary resources and an image, then draws any frame
 * of any sequence. The header file names the frame file and the part file and holds the sequence
 * table. The part file names the sheet image and holds the source regions, so loading must go
 * header, frames, parts, image. Drawing goes from sequence row to frame index, then to each
 * seven-value piece of that frame, whose region is cut from the sheet and placed with one of eight
 * transforms. All numbers are little-endian 16-bit values read by ByteReader.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation {
    /**
     * One row per sequence, with three values per frame; the third is an index into frameParts.
     */
    private short[][] sequenceTable;
    /**
     * One row per frame, with seven values per piece: a 2x2 matrix, an x and y offset, and a
     * regions index.
     */
    private short[][] frameParts;
    /**
     * Rows hold height, width, source x and source y on the sheet, in that order.
     */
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
            // Bytes 0x34, 0x12 give 0x1234. Bytes 0xFF, 0xFF give -1, because the high byte is
            // sign-extended before shifting.
            final int value = (this.data[this.pos] & 0xFF) | this.data[this.pos + 1] << 8;
            this.pos += 2;
            return value;
        }

        /**
         * Reads a 16-bit byte count, then that many UTF-8 bytes. pos moves past them even if
         * decoding fails and null is returned.
         */
        public final String readString() {
            final int length = this.readShort();
            String string = null;
            try {
                string = new String(this.data, this.pos, length, "UTF-8");
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            this.pos += length;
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

    public SpriteAnimation(final String folder, final String name) {
        this.loadResources(folder, name);
    }

    private void loadResources(String folder, final String name) {
        // The "/" folder becomes empty so paths start with one slash, e.g. "/" + name + ".dat"
        // rather than "//".
        if (folder.equals("/")) {
            folder = "";
        }
        this.loadHeader(folder + "/" + name + ".dat");
        if (this.frameFileName != null) {
            this.loadFrames(folder + "/" + this.frameFileName);
        }
        if (this.partFileName != null) {
            this.loadParts(folder + "/" + this.partFileName);
        }
        if (this.imageName != null) {
            this.imagePath = folder + "/" + this.imageName;
            this.sheet = this.loadImage();
        }
    }

    private void loadFrames(final String path) {
        this.frameParts = readShortTable(new ByteReader(this.readResource(path)));
        System.out.println("frameArray len = " + this.frameParts.length);
    }

    private void loadParts(final String path) {
        final ByteReader byteReader = new ByteReader(this.readResource(path));
        this.imageName = byteReader.readString();
        this.regions = readShortTable(byteReader);
    }

    private void loadHeader(final String path) {
        final ByteReader byteReader = new ByteReader(this.readResource(path));
        this.frameFileName = byteReader.readString();
        this.partFileName = byteReader.readString();
        this.sequenceTable = readShortTable(byteReader);
    }

    /**
     * Reads the whole resource in 1 KB chunks until read returns 0 or less. Any exception,
     * including a missing resource, is logged with its path and yields null.
     */
    private byte[] readResource(final String path) {
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(path);
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            for (int count = dataInputStream.read(buffer); count > 0; count = dataInputStream.read(buffer)) {
                byteArrayOutputStream.write(buffer, 0, count);
            }
            dataInputStream.close();
            return byteArrayOutputStream.toByteArray();
        }
        catch (Exception ex) {
            GameController.log("读文件出错了，可能是该路径的资源不存在 " + path);
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Layout: a row count, then each row's length followed by its values. The shorts 2, 1, 5, 0
     * give two rows, {5} and an empty one.
     */
    private static short[][] readShortTable(final ByteReader byteReader) {
        final short[][] table = new short[byteReader.readShort()][];
        for (int i = 0; i < table.length; ++i) {
            final int rowLength = byteReader.readShort();
            table[i] = new short[rowLength];
            for (int j = 0; j < rowLength; ++j) {
                table[i][j] = (short)byteReader.readShort();
            }
        }
        return table;
    }

    public final void drawAnimation(final Graphics graphics, final int sequence, final int frame, final int x, final int y) {
        this.drawFrame(graphics, sequence, frame, x, y);
    }

    private void drawFrame(final Graphics graphics, final int sequence, final int frame, final int x, final int y) {
        int frameIndex = 0;
        // Sequence rows are triples, and the third value of triple number frame is the frame
        // index. An unknown sequence falls back to frame 0.
        if (sequence < this.sequenceTable.length) {
            // frame must be below getFrameCount(sequence), or the index runs past the row.
            frameIndex = this.sequenceTable[sequence][frame * 3 + 2];
        }
        // Integer division drops any values left over after the last full group of seven.
        final int pieceCount = this.frameParts[frameIndex].length / 7;
        for (int i = 0; i < pieceCount; ++i) {
            final int base = i * 7;
            final int pieceX = x + this.frameParts[frameIndex][base + 4];
            final int pieceY = y + this.frameParts[frameIndex][base + 5];
            final short m00 = this.frameParts[frameIndex][base];
            final short m01 = this.frameParts[frameIndex][base + 1];
            final short m10 = this.frameParts[frameIndex][base + 2];
            final short m11 = this.frameParts[frameIndex][base + 3];
            final short srcX = this.regions[this.frameParts[frameIndex][base + 6]][2];
            final short srcY = this.regions[this.frameParts[frameIndex][base + 6]][3];
            final short srcWidth = this.regions[this.frameParts[frameIndex][base + 6]][1];
            final short srcHeight = this.regions[this.frameParts[frameIndex][base + 6]][0];
            // Each recognised matrix picks a MIDP Sprite transform and a matching anchor. Identity
            // is TRANS_NONE at TOP|LEFT (20), an x flip is TRANS_MIRROR at TOP|RIGHT (24), a y
            // flip is TRANS_MIRROR_ROT180 at BOTTOM|LEFT (36), and both flips are TRANS_ROT180 at
            // BOTTOM|RIGHT (40). The four swapped matrices use TRANS_ROT90, TRANS_MIRROR_ROT270,
            // TRANS_MIRROR_ROT90 and TRANS_ROT270 (5, 4, 7, 6).
            if (m00 == 1 && m01 == 0 && m10 == 0 && m11 == 1) {
                drawRegionPiece(graphics, this.sheet, srcX, srcY, srcWidth, srcHeight, 0, pieceX, pieceY, 20);
            }
            else if (m00 == -1 && m01 == 0 && m10 == 0 && m11 == 1) {
                drawRegionPiece(graphics, this.sheet, srcX, srcY, srcWidth, srcHeight, 2, pieceX, pieceY, 24);
            }
            else if (m00 == 1 && m01 == 0 && m10 == 0 && m11 == -1) {
                drawRegionPiece(graphics, this.sheet, srcX, srcY, srcWidth, srcHeight, 1, pieceX, pieceY, 36);
            }
            else if (m00 == -1 && m01 == 0 && m10 == 0 && m11 == -1) {
                drawRegionPiece(graphics, this.sheet, srcX, srcY, srcWidth, srcHeight, 3, pieceX, pieceY, 40);
            }
            else if (m00 == 0 && m01 == 1 && m10 == -1 && m11 == 0) {
                drawRegionPiece(graphics, this.sheet, srcX, srcY, srcWidth, srcHeight, 5, pieceX, pieceY, 24);
            }
            else if (m00 == 0 && m01 == 1 && m10 == 1 && m11 == 0) {
                drawRegionPiece(graphics, this.sheet, srcX, srcY, srcWidth, srcHeight, 4, pieceX, pieceY, 20);
            }
            else if (m00 == 0 && m01 == -1 && m10 == -1 && m11 == 0) {
                drawRegionPiece(graphics, this.sheet, srcX, srcY, srcWidth, srcHeight, 7, pieceX, pieceY, 40);
            }
            else {
                // A matrix matching none of the eight is skipped and draws nothing.
                if (m00 != 0 || m01 != -1 || m10 != 1 || m11 != 0) {
                    continue;
                }
                drawRegionPiece(graphics, this.sheet, srcX, srcY, srcWidth, srcHeight, 6, pieceX, pieceY, 36);
            }
        }
    }

    /**
     * Afterwards drawAnimation and getFrameCount fail on the null tables, so the object can't be
     * drawn again.
     */
    public final void release() {
        this.sheet = null;
        this.sequenceTable = null;
        this.regions = null;
        this.frameParts = null;
    }

    /**
     * Returns -1 for an unknown sequence, otherwise the row length over 3; 12 values give 4
     * frames.
     */
    public final int getFrameCount(final int sequence) {
        if (sequence >= this.sequenceTable.length) {
            return -1;
        }
        return this.sequenceTable[sequence].length / 3;
    }

    /**
     * Untransformed top-left pieces are drawn by clipping to the piece and offsetting the whole
     * sheet, not with drawRegion: srcX 32 and srcY 16 drawn at (100, 50) place the sheet at (68,
     * 34). The clip is then set to the full 240 by 320 screen, replacing any clip the caller had.
     */
    public static void drawRegionPiece(final Graphics graphics, final Image image, final int srcX, final int srcY, final int width, final int height, final int transform, final int x, final int y, final int anchor) {
        if (transform == 0 && (anchor == 0 || anchor == 20)) {
            graphics.setClip(x, y, width, height);
            graphics.drawImage(image, x - srcX, y - srcY, 20);
            graphics.setClip(0, 0, 240, 320);
            return;
        }
        graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }
}
