package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    public Image[] tileImages;
    private short[][] tileIds;
    public short[][] frameA;
    public short[][] frameB;
    public byte[][] flags;
    private byte[] staticTiles;
    private short[] staticX;
    private short[] staticY;
    private byte[] animatedTiles;
    private short[] animatedX;
    private short[] animatedY;
    private int[] textIds;
    private String[] texts;
    public short cellWidth;
    public short cellHeight;
    public short cellXCount;
    public short cellYCount;
    public short mapWidth;
    public short mapHeight;
    public int backgroundColor;
    public byte layerType;
    private short viewWidth;
    private short viewHeight;
    private short viewX;
    private short viewY;
    public boolean dirty;

    private boolean cacheEnabled;
    public static boolean needBuffer = true;

    public static Image cacheImage;
    private Graphics cacheGraphics;
    private int cachedLeft;
    private int cachedTop;
    private int cacheCols;
    private int cacheRows;
    private int cacheWidth;
    private int cacheHeight;
    private int cachedRight;
    private int cachedBottom;

    static {
        new Random();
    }

    /**
     * Exceptions from loadData are only printed, so fields may stay unset. initCache still runs
     * afterwards.
     */
    public TileMap(final ResourcePack resources, final String string, final int viewWidth, final int viewHeight, final boolean cacheEnabled) {
        this.dirty = true;
        this.cacheEnabled = true;
        this.viewWidth = (short) viewWidth;
        this.viewHeight = (short) viewHeight;
        this.cacheEnabled = cacheEnabled;
        try {
            this.loadData(resources, string);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.initCache();
    }

    /**
     * Format: layer type byte, image count byte, UTF image names, four shorts for cell size and
     * count, and an int background colour. Then come the per-layer data and a text table. Counts
     * are signed bytes, so each list holds at most 127 entries.
     */
    private void loadData(final ResourcePack resources, final String s) throws Exception {
        byte[] array;
        if (resources != null) {
            array = resources.getBytes(s);
        } else {
            array = ImageUtil.readAllBytes(this.getClass().getResourceAsStream(s));
        }
        System.out.println("data len = " + array.length);
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            this.layerType = dataInputStream.readByte();
            final byte byte1 = dataInputStream.readByte();
            this.tileImages = new Image[byte1];
            for (int i = 0; i < byte1; ++i) {
                this.tileImages[i] = loadImage(resources, dataInputStream.readUTF());
            }
            this.cellWidth = dataInputStream.readShort();
            System.out.println("cellWidth = " + this.cellWidth);
            this.cellHeight = dataInputStream.readShort();
            System.out.println("cellHeight = " + this.cellHeight);
            this.cellXCount = dataInputStream.readShort();
            System.out.println("cellXCount = " + this.cellXCount);
            this.cellYCount = dataInputStream.readShort();
            System.out.println("cellYCount = " + this.cellYCount);
            this.backgroundColor = dataInputStream.readInt();
            if (this.layerType == 0) {
                // Arrays are indexed [x][y], and x is the outer loop, so the file stores cells
                // column by column, 7 bytes each.
                this.tileIds = new short[this.cellXCount][this.cellYCount];
                this.frameA = new short[this.cellXCount][this.cellYCount];
                this.frameB = new short[this.cellXCount][this.cellYCount];
                this.flags = new byte[this.cellXCount][this.cellYCount];
                for (int j = 0; j < this.cellXCount; ++j) {
                    for (int k = 0; k < this.cellYCount; ++k) {
                        this.tileIds[j][k] = dataInputStream.readShort();
                        this.frameA[j][k] = dataInputStream.readShort();
                        this.frameB[j][k] = dataInputStream.readShort();
                        this.flags[j][k] = dataInputStream.readByte();
                    }
                }
            } else if (this.layerType == 1) {
                // Layer 1 has a 1-byte flag per cell, then a list of static objects and a list of
                // animated objects. Each object is a byte tile code plus a short x and a short y.
                this.flags = new byte[this.cellXCount][this.cellYCount];
                for (int l = 0; l < this.cellXCount; ++l) {
                    for (int n = 0; n < this.cellYCount; ++n) {
                        this.flags[l][n] = dataInputStream.readByte();
                    }
                }
                final byte byte2 = dataInputStream.readByte();
                this.staticTiles = new byte[byte2];
                this.staticX = new short[byte2];
                this.staticY = new short[byte2];
                for (int n2 = 0; n2 < byte2; ++n2) {
                    this.staticTiles[n2] = dataInputStream.readByte();
                    this.staticX[n2] = dataInputStream.readShort();
                    this.staticY[n2] = dataInputStream.readShort();
                }
                final byte byte3 = dataInputStream.readByte();
                this.animatedTiles = new byte[byte3];
                this.animatedX = new short[byte3];
                this.animatedY = new short[byte3];
                for (int n3 = 0; n3 < byte3; ++n3) {
                    this.animatedTiles[n3] = dataInputStream.readByte();
                    this.animatedX[n3] = dataInputStream.readShort();
                    this.animatedY[n3] = dataInputStream.readShort();
                }
            }
            final byte byte4 = dataInputStream.readByte();
            this.textIds = new int[byte4];
            this.texts = new String[byte4];
            for (int n4 = 0; n4 < byte4; ++n4) {
                this.textIds[n4] = dataInputStream.readInt();
                this.texts[n4] = dataInputStream.readUTF();
            }
            // Stored as short, so pixel size must stay below 32768. For example, 24*100=2400 fits.
            this.mapWidth = (short) (this.cellWidth * this.cellXCount);
            this.mapHeight = (short) (this.cellHeight * this.cellYCount);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                byteArrayInputStream.close();
                dataInputStream.close();
            } catch (IOException ex2) {
                ex2.printStackTrace();
            }
        }
    }

    /**
     * Only a layer-0 map with caching on gets a cache. It holds one more column and row than the
     * view, plus one more when the view is not a whole number of cells. With view 176 and cell 24,
     * that gives 7+1+1=9 columns. The extra cells cover a view that straddles cell borders.
     */
    public final void initCache() {
        if (this.cacheEnabled && this.layerType == 0) {
            System.gc();
            this.cacheCols = this.viewWidth / this.cellWidth + 1;
            this.cacheRows = this.viewHeight / this.cellHeight + 1;
            if (this.viewWidth % this.cellWidth != 0) {
                ++this.cacheCols;
            }
            if (this.viewHeight % this.cellHeight != 0) {
                ++this.cacheRows;
            }
            this.cacheWidth = this.cacheCols * this.cellWidth;
            this.cacheHeight = this.cacheRows * this.cellHeight;
            // The cache image is static and created only once, sized for the first map that asks.
            // Later maps reuse it and must not need a larger one.
            if (TileMap.needBuffer) {
                TileMap.needBuffer = false;
                TileMap.cacheImage = Image.createImage(this.cacheWidth, this.cacheHeight);
            }
            this.cacheGraphics = TileMap.cacheImage.getGraphics();
            this.dirty = true;
        }
    }

    public final void setViewPosition(final int viewX, final int viewY) {
        this.viewX = (short) viewX;
        this.viewY = (short) viewY;
    }

    private short toCellX(final short n) {
        return (short) (n / this.cellWidth);
    }

    private short toCellY(final short n) {
        return (short) (n / this.cellHeight);
    }

    /**
     * Upper four bits choose the tile image and lower four the transform. Images 8 and above
     * make the byte negative, so the shifted value is masked to four bits.
     */
    private static int highNibble(final byte b) {
        return b >> 4 & 0xF;
    }

    private static int lowNibble(final byte b) {
        return b & 0xF;
    }

    /**
     * n is a cell index, checked against the cell count. The text table is searched linearly, and
     * null is returned when no entry matches.
     */
    public final String getText(final int n) {
        if (n >= 0 && n < this.cellXCount * this.cellYCount) {
            for (int i = 0; i < this.textIds.length; ++i) {
                if (this.textIds[i] == n) {
                    return this.texts[i];
                }
            }
        }
        return null;
    }

    /**
     * Layer 1 draws its static objects at their map position minus the view offset. Layer 0 uses
     * the wrapping cache when it exists, and otherwise draws cells directly.
     */
    public final void paint(final Graphics graphics, final int n, final int n2) {
        graphics.setClip(n, n2, this.viewWidth, this.viewHeight);
        if (this.layerType == 1) {
            for (int i = 0; i < this.staticTiles.length; ++i) {
                ImageUtil.drawImageTransformed(graphics, this.tileImages[highNibble(this.staticTiles[i])], (n + (this.staticX[i] - this.viewX) + 0), (n2 + (this.staticY[i] - this.viewY) + 0), lowNibble(this.staticTiles[i]));
            }
            return;
        }
        if (this.cacheEnabled && TileMap.cacheImage != null) {
            final int viewX = this.viewX;
            final int cellWidth = this.cellWidth;
            // First and last cached column and row for this view. Cell i is stored at slot i %
            // cacheCols in the cache.
            int n3 = viewX / cellWidth;
            final int n4 = n3 + this.cacheCols - 1;
            final int viewY = this.viewY;
            final int cellHeight = this.cellHeight;
            int n5 = viewY / cellHeight;
            final int n6 = n5 + this.cacheRows - 1;
            // A dirty map is rebuilt in full, for example after setTile.
            if (this.dirty) {
                this.dirty = false;
                this.cacheGraphics.setColor(this.backgroundColor);
                this.cacheGraphics.fillRect(0, 0, this.cacheWidth, this.cacheHeight);
                this.refreshCache(n3, n5, n4, n6);
                this.cachedLeft = n3;
                this.cachedRight = n4;
                this.cachedTop = n5;
                this.cachedBottom = n6;
            }
            // Only newly exposed columns are redrawn. Scrolling left refreshes from the new left
            // edge up to the old left minus one, capped at the new right. Scrolling right starts
            // after the old right, or at the new left after a jump. The rows used here are the old
            // ones.
            if (this.cachedLeft != n3) {
                int cachedLeft;
                int n7;
                if (n3 < this.cachedLeft) {
                    cachedLeft = n3;
                    n7 = this.cachedLeft - 1;
                    if (n7 > n4) {
                        n7 = n4;
                    }
                } else {
                    cachedLeft = this.cachedRight + 1;
                    n7 = n4;
                    if (cachedLeft < n3) {
                        cachedLeft = n3;
                    }
                }
                this.refreshCache(cachedLeft, this.cachedTop, n7, this.cachedBottom);
                this.cachedLeft = n3;
                this.cachedRight = n4;
            }
            // Runs after the column update, so it covers the new column range for the newly
            // exposed rows.
            if (this.cachedTop != n5) {
                int cachedTop;
                int n8;
                if (n5 < this.cachedTop) {
                    cachedTop = n5;
                    n8 = this.cachedTop - 1;
                    if (n8 > n6) {
                        n8 = n6;
                    }
                } else {
                    cachedTop = this.cachedBottom + 1;
                    n8 = n6;
                    if (cachedTop < n5) {
                        cachedTop = n5;
                    }
                }
                this.refreshCache(this.cachedLeft, cachedTop, this.cachedRight, n8);
                this.cachedTop = n5;
                this.cachedBottom = n6;
            }
            // the cache image wraps around, so it is drawn in up to four pieces
            final int n9 = this.viewX % this.cacheWidth;
            // With cacheWidth 256, viewX 200 and viewWidth 240, n9=200 and n10=440%256=184. The
            // view wraps, so it is drawn as a 56-pixel piece and a 184-pixel piece.
            final int n10 = (this.viewX + this.viewWidth) % this.cacheWidth;
            final int n11 = this.viewY % this.cacheHeight;
            final int n12 = (this.viewY + this.viewHeight) % this.cacheHeight;
            graphics.setColor(this.backgroundColor);
            graphics.fillRect(n, n2, this.viewWidth, this.viewHeight);
            if (n10 > n9) {
                if (n12 > n11) {
                    graphics.drawImage(TileMap.cacheImage, -n9 + n + 0, -n11 + n2 + 0, 0);
                } else {
                    graphics.setClip(0 + n, 0 + n2, this.viewWidth, this.cacheHeight - n11);
                    graphics.drawImage(TileMap.cacheImage, -n9 + n + 0, -n11 + n2 + 0, 0);
                    graphics.setClip(0 + n, this.cacheHeight - n11 + n2 + 0, this.viewWidth, n12);
                    graphics.drawImage(TileMap.cacheImage, -n9 + n + 0, this.cacheHeight - n11 + n2 + 0, 0);
                }
            } else if (n12 > n11) {
                graphics.setClip(0 + n, n2, this.cacheWidth - n9, this.viewHeight);
                graphics.drawImage(TileMap.cacheImage, -n9 + n, -n11 + n2 + 0, 0);
                graphics.setClip(this.cacheWidth - n9 + n, 0 + n2, n10, this.viewHeight);
                graphics.drawImage(TileMap.cacheImage, this.cacheWidth - n9 + n + 0, -n11 + n2, 0);
            } else {
                graphics.setClip(n, n2,  this.cacheWidth - n9, this.cacheHeight - n11);
                graphics.drawImage(TileMap.cacheImage, -n9 + n, -n11 + n2, 0);
                graphics.setClip(this.cacheWidth - n9 + n, n2, n10,  this.cacheHeight - n11);
                graphics.drawImage(TileMap.cacheImage, this.cacheWidth - n9 + n, -n11 + n2, 0);
                graphics.setClip(n, this.cacheHeight - n11 + n2, this.cacheWidth - n9,  n12);
                graphics.drawImage(TileMap.cacheImage, -n9 + n, this.cacheHeight - n11 + n2, 0);
                graphics.setClip(this.cacheWidth - n9 + n, this.cacheHeight - n11 + n2, n10, n12);
                graphics.drawImage(TileMap.cacheImage, this.cacheWidth - n9 + n, this.cacheHeight - n11 + n2, 0);
            }
        } else {
            graphics.setColor(this.backgroundColor);
            graphics.fillRect(n, n2, this.viewWidth, this.viewHeight);
            this.paintCells(graphics, n, n2, false);
        }
        // The clip is reset to a fixed 240x320 area, not to the previous clip.
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Second pass, drawn after paint. Layer 1 draws its animated objects here. Layer 0 draws
     * frameB cells whose bit 7 is set.
     */
    public final void paintAnimated(final Graphics graphics, final int n, final int n2) {
        if (this.layerType == 1) {
            for (int i = 0; i < this.animatedTiles.length; ++i) {
                ImageUtil.drawImageTransformed(graphics, this.tileImages[highNibble(this.animatedTiles[i])], n + (this.animatedX[i] - this.viewX), n2 + (this.animatedY[i] - this.viewY), lowNibble(this.animatedTiles[i]));
            }
            return;
        }
        this.paintCells(graphics, n, n2, true);
    }

    private void paintCells(final Graphics graphics, final int x, final int y, final boolean b) {
        // Division truncates toward zero, so negative view coordinates are clamped to cell 0.
        short n = this.toCellX(this.viewX);
        short n2 = this.toCellY(this.viewY);
        if (n < 0) {
            n = 0;
        }
        if (n2 < 0) {
            n2 = 0;
        }
        final int min = Math.min(this.cellXCount, 1 + this.toCellX((short) (this.viewX + this.viewWidth)));
        final int min2 = Math.min(this.cellYCount, 1 + this.toCellY((short) (this.viewY + this.viewHeight)));
        for (int i = n; i < min; ++i) {
            for (int j = n2; j < min2; ++j) {
                if (i >= 0 && j >= 0 && i < this.cellXCount && j < this.cellYCount) {
                    final int n3 = i * this.cellWidth - this.viewX + x;
                    final int n4 = j * this.cellHeight - this.viewY + y;
                    if (b) {
                        // Frames are stored plus one, so 0 means an empty cell and is skipped.
                        final int n5 = (0xFFFF & this.frameB[i][j]) - 1;
                        if (n5 >= 0 && hasFlag(this.flags[i][j], (byte) 1)) {
                            ImageUtil.drawTileFrame(graphics, this.tileImages[this.tileIds[i][j] >>> 4], n5, this.cellWidth, this.cellHeight, getFrame(this.flags[i][j], (byte) 1), n3, n4);
                        }
                    } else {
                        final int n6 = (0xFFFF & this.frameA[i][j]) - 1;
                        if (n6 >= 0) {
                            // The lower frame's image index is the low four bits of tileIds. The
                            // upper frame uses tileIds shifted right by four.
                            ImageUtil.drawTileFrame(graphics, this.tileImages[0xF & this.tileIds[i][j]], n6, this.cellWidth, this.cellHeight, getFrame(this.flags[i][j], (byte) 0), n3, n4);
                        }
                        final int n7 = (0xFFFF & this.frameB[i][j]) - 1;
                        if (n7 >= 0 && !hasFlag(this.flags[i][j], (byte) 1)) {
                            ImageUtil.drawTileFrame(graphics, this.tileImages[this.tileIds[i][j] >>> 4], n7, this.cellWidth, this.cellHeight, getFrame(this.flags[i][j], (byte) 1), n3, n4);
                        }
                    }
                }
            }
        }
    }

    /**
     * Inclusive cell range. Each slot is first filled with the background colour, so cells outside
     * the map stay blank.
     */
    private void refreshCache(final int n, final int n2, final int n3, final int n4) {
        this.cacheGraphics.setColor(this.backgroundColor);
        for (int i = n; i <= n3; ++i) {
            final int n5 = i % this.cacheCols * this.cellWidth;
            for (int j = n2; j <= n4; ++j) {
                final int n6 = j % this.cacheRows * this.cellHeight;
                this.cacheGraphics.setClip(n5, n6, this.cellWidth, this.cellHeight);
                this.cacheGraphics.fillRect(n5, n6, this.cellWidth, this.cellHeight);
                if (i >= 0 && i < this.cellXCount && j >= 0 && j < this.cellYCount) {
                    final int n7 = (0xFFFF & this.frameA[i][j]) - 1;
                    if (n7 >= 0) {
                        ImageUtil.drawTileFrame(this.cacheGraphics, this.tileImages[0xF & this.tileIds[i][j]], n7, this.cellWidth, this.cellHeight, getFrame(this.flags[i][j], (byte) 0), n5, n6);
                    }
                    final int n8 = (0xFFFF & this.frameB[i][j]) - 1;
                    if (n8 >= 0) {
                        ImageUtil.drawTileFrame(this.cacheGraphics, this.tileImages[this.tileIds[i][j] >>> 4], n8, this.cellWidth, this.cellHeight, getFrame(this.flags[i][j], (byte) 1), n5, n6);
                    }
                }
            }
        }
    }

    /**
     * true clears bit 3 and false sets it. isWalkable treats a set bit 3 as blocked.
     */
    public final void setBlocked(final int row, final int col, final boolean b) {
        if (b) {
            this.flags[row][col] &= (byte) -9;
        } else {
            this.flags[row][col] |= (byte) 8;
        }
    }

    /**
     * Layer 0 replaces flag bits 0-2 and keeps bit 3. Layer 1 replaces bits 4-6 and keeps bit 7.
     * n5 must be 0..7 or it spills into the kept bits. Any change marks the whole cache dirty.
     */
    public final void setTile(final int n, final int n2, final int n3, final int n4, final int n5) {
        if (n == 0) {
            this.frameA[n2][n3] = (short) n4;
            this.flags[n2][n3] = (byte) (this.flags[n2][n3] & 0xF8 | n5);
        } else if (n == 1) {
            this.frameB[n2][n3] = (short) n4;
            this.flags[n2][n3] = (byte) (this.flags[n2][n3] & 0x8F | n5 << 4);
        }
        this.dirty = true;
    }

    public final boolean isWalkable(final int n, final int n2) {
        // Only upper bounds are checked, so callers must pass non-negative cells. On layer 0, an
        // empty lower frame also counts as not walkable.
        return n < this.cellXCount && n2 < this.cellYCount && !hasFlag(this.flags[n][n2], (byte) 0) && (this.layerType != 0 || this.frameA[n][n2] != 0);
    }

    public final boolean isWalkableIndex(final int n) {
        // n is a row-major index: y*cellXCount+x.
        return this.isWalkable(n % this.cellXCount, n / this.cellXCount);
    }

    /**
     * The resource pack is tried first, with a direct image load as fallback.
     */
    public static Image loadImage(final ResourcePack resources, final String s) {
        Image image = null;
        if (resources != null) {
            image = resources.getImage(s);
        }
        if (image == null) {
            image = ImageUtil.loadImage(s);
        }
        return image;
    }

    /**
     * Layer 0 transform is in bits 0-2 and layer 1 transform in bits 4-6.
     */
    private static int getFrame(final byte b, final byte b2) {
        if (b2 == 0) {
            return b & 0x7;
        }
        return (b >> 4 & 0x7);
    }

    // layer 0 uses bit 3 of the flags, layer 1 uses bit 7
    private static boolean hasFlag(final byte b, final byte b2) {
        int n;
        if (b2 == 0) {
            n = (b >>> 3 & 0x1);
        } else {
            n = (b >>> 7 & 0x1);
        }
        return n == 1;
    }
}
