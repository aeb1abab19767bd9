/*
 * Loads a tile map from a binary blob, taken from a ResourcePack or the classpath, and draws the
 * visible part of it. Layer type 0 is a grid of cells. Each cell has two frame indices, image
 * indices packed in tileIds and a flag byte holding transforms and bits for blocking and the
 * second pass. Layer type 1 is a list of freely placed static and animated images. Callers set the
 * view with setViewPosition, then call paint and afterwards paintAnimated. For layer 0 with
 * caching on, paint keeps a shared off-screen ring-buffer image and redraws only the columns and
 * rows that scrolled in. setTile marks the cache dirty, which forces a full redraw on the next
 * paint.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    public Image[] tileImages;
    /**
     * Per cell: the low four bits give the image index for the lower frame, and the value shifted
     * right by four gives the image for the upper frame.
     */
    private short[][] tileIds;
    /**
     * Both frame grids store the frame index plus one; 0 means the cell has no frame on that
     * layer.
     */
    public short[][] lowerFrames;
    public short[][] upperFrames;
    /**
     * Bit layout: 0-2 lower transform, 3 blocked, 4-6 upper transform, 7 upper frame drawn in the
     * second pass.
     */
    public byte[][] flags;
    /**
     * Layer 1 only. Each code holds an image index in the high nibble and a transform in the low
     * nibble. The matching X and Y arrays hold map-pixel positions.
     */
    private byte[] staticTiles;
    private short[] staticX;
    private short[] staticY;
    private byte[] animatedTiles;
    private short[] animatedX;
    private short[] animatedY;
    /**
     * Parallel arrays: the cell id at index i owns the script string at the same index.
     */
    private int[] scriptCellIds;
    private String[] cellScripts;
    public short cellWidth;
    public short cellHeight;
    public short cellXCount;
    public short cellYCount;
    public short mapWidth;
    public short mapHeight;
    public int backgroundColor;
    public byte layerType;
    /**
     * View size in pixels. viewX and viewY are the view's top-left corner in map pixels.
     */
    private short viewWidth;
    private short viewHeight;
    private short viewX;
    private short viewY;
    public boolean dirty;

    private boolean cacheEnabled;
    /**
     * Shared by every TileMap. Only the first initCache call that needs a cache creates
     * cacheImage.
     */
    public static boolean needBuffer = true;

    public static Image cacheImage;
    private Graphics cacheGraphics;
    /**
     * The range of map cells currently held in cacheImage. Cell (i, j) sits in slot (i %
     * cacheCols, j % cacheRows).
     */
    private int cachedLeft;
    private int cachedTop;
    private int cacheCols;
    private int cacheRows;
    private int cacheWidth;
    private int cacheHeight;
    private int cachedRight;
    private int cachedBottom;

    public TileMap(final ResourcePack resources, final String path, final int viewWidth, final int viewHeight, final boolean cacheEnabled) {
        this.dirty = true;
        // This is overwritten by the parameter a few lines later. If loading throws, the exception
        // is printed and initCache still runs on whatever fields were set.
        this.cacheEnabled = true;
        this.viewWidth = (short) viewWidth;
        this.viewHeight = (short) viewHeight;
        this.cacheEnabled = cacheEnabled;
        try {
            this.loadData(resources, path);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.initCache();
    }

    /**
     * Layout: layerType byte, image count byte and that many UTF image names. Then four shorts for
     * cell size and cell counts, and an int background colour. Next comes the layer-specific data,
     * and last a byte count of (int cell id, UTF script) pairs. Every count is a signed byte, so
     * each list holds at most 127 entries.
     */
    private void loadData(final ResourcePack resources, final String path) throws Exception {
        byte[] data;
        if (resources != null) {
            data = resources.getBytes(path);
        } else {
            data = ImageUtil.readAllBytes(this.getClass().getResourceAsStream(path));
        }
        System.out.println("data len = " + data.length);
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            this.layerType = dataInputStream.readByte();
            final byte imageCount = dataInputStream.readByte();
            this.tileImages = new Image[imageCount];
            for (int i = 0; i < imageCount; ++i) {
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
            // Layer 0 stores four values per cell, with x in the outer loop and y in the inner
            // loop. The data must follow the same column-by-column order.
            if (this.layerType == 0) {
                this.tileIds = new short[this.cellXCount][this.cellYCount];
                this.lowerFrames = new short[this.cellXCount][this.cellYCount];
                this.upperFrames = new short[this.cellXCount][this.cellYCount];
                this.flags = new byte[this.cellXCount][this.cellYCount];
                for (int j = 0; j < this.cellXCount; ++j) {
                    for (int k = 0; k < this.cellYCount; ++k) {
                        this.tileIds[j][k] = dataInputStream.readShort();
                        this.lowerFrames[j][k] = dataInputStream.readShort();
                        this.upperFrames[j][k] = dataInputStream.readShort();
                        this.flags[j][k] = dataInputStream.readByte();
                    }
                }
            } else if (this.layerType == 1) {
                this.flags = new byte[this.cellXCount][this.cellYCount];
                for (int j = 0; j < this.cellXCount; ++j) {
                    for (int k = 0; k < this.cellYCount; ++k) {
                        this.flags[j][k] = dataInputStream.readByte();
                    }
                }
                final byte staticCount = dataInputStream.readByte();
                this.staticTiles = new byte[staticCount];
                this.staticX = new short[staticCount];
                this.staticY = new short[staticCount];
                for (int i = 0; i < staticCount; ++i) {
                    this.staticTiles[i] = dataInputStream.readByte();
                    this.staticX[i] = dataInputStream.readShort();
                    this.staticY[i] = dataInputStream.readShort();
                }
                final byte animatedCount = dataInputStream.readByte();
                this.animatedTiles = new byte[animatedCount];
                this.animatedX = new short[animatedCount];
                this.animatedY = new short[animatedCount];
                for (int i = 0; i < animatedCount; ++i) {
                    this.animatedTiles[i] = dataInputStream.readByte();
                    this.animatedX[i] = dataInputStream.readShort();
                    this.animatedY[i] = dataInputStream.readShort();
                }
            }
            final byte cellScriptCount = dataInputStream.readByte();
            this.scriptCellIds = new int[cellScriptCount];
            this.cellScripts = new String[cellScriptCount];
            for (int i = 0; i < cellScriptCount; ++i) {
                this.scriptCellIds[i] = dataInputStream.readInt();
                this.cellScripts[i] = dataInputStream.readUTF();
            }
            // Stored in shorts, so the products must fit in a short.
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
     * Sizes the ring buffer so it covers the view plus a spare cell on each axis. Example:
     * viewWidth 240 and cellWidth 16 give 240/16 + 1 = 16 columns, which is 256 px wide.
     * viewHeight 320 with cellHeight 16 gives 21 rows, 336 px tall. A view size that is not a
     * multiple of the cell size gets one more column or row.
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
            // The image is created only once and shared by all instances. Later maps draw into it
            // at the size set by the first call.
            if (TileMap.needBuffer) {
                TileMap.needBuffer = false;
                TileMap.cacheImage = Image.createImage(this.cacheWidth, this.cacheHeight);
            }
            this.cacheGraphics = TileMap.cacheImage.getGraphics();
            this.dirty = true;
        }
    }

    /**
     * Stored as shorts. paint reads these coordinates to choose the cells and the cache offset.
     */
    public final void setViewPosition(final int viewX, final int viewY) {
        this.viewX = (short) viewX;
        this.viewY = (short) viewY;
    }

    /**
     * Integer division truncates toward zero.
     */
    private short toCellX(final short pixelX) {
        return (short) (pixelX / this.cellWidth);
    }

    private short toCellY(final short pixelY) {
        return (short) (pixelY / this.cellHeight);
    }

    /**
     * Upper four bits choose the tile image and lower four the transform. Images 8 and above
     * make the byte negative, so the shifted value is masked to four bits.
     */
    private static int highNibble(final byte tileCode) {
        return tileCode >> 4 & 0xF;
    }

    private static int lowNibble(final byte tileCode) {
        return tileCode & 0xF;
    }

    /**
     * cellIndex is checked against the cell count. The cell script table is searched linearly, and null
     * is returned when no entry matches.
     */
    public final String getCellScript(final int cellIndex) {
        if (cellIndex >= 0 && cellIndex < this.cellXCount * this.cellYCount) {
            for (int i = 0; i < this.scriptCellIds.length; ++i) {
                if (this.scriptCellIds[i] == cellIndex) {
                    return this.cellScripts[i];
                }
            }
        }
        return null;
    }

    /**
     * The clip is set to the view rectangle first, so all drawing stays inside it.
     */
    public final void paint(final Graphics graphics, final int x, final int y) {
        graphics.setClip(x, y, this.viewWidth, this.viewHeight);
        // Layer 1 returns before the clip reset at the end, so the clip is left on the view
        // rectangle.
        if (this.layerType == 1) {
            for (int i = 0; i < this.staticTiles.length; ++i) {
                ImageUtil.drawImageTransformed(graphics, this.tileImages[highNibble(this.staticTiles[i])], x + (this.staticX[i] - this.viewX), y + (this.staticY[i] - this.viewY), lowNibble(this.staticTiles[i]));
            }
            return;
        }
        if (this.cacheEnabled && TileMap.cacheImage != null) {
            // The view always fits within cacheCols columns starting at firstCol, because
            // initCache sized the cache with a spare cell.
            int firstCol = this.viewX / this.cellWidth;
            final int lastCol = firstCol + this.cacheCols - 1;
            int firstRow = this.viewY / this.cellHeight;
            final int lastRow = firstRow + this.cacheRows - 1;
            // A dirty cache is cleared and every visible cell is redrawn. This happens once after
            // construction, after initCache, and after any setTile.
            if (this.dirty) {
                this.dirty = false;
                this.cacheGraphics.setColor(this.backgroundColor);
                this.cacheGraphics.fillRect(0, 0, this.cacheWidth, this.cacheHeight);
                this.refreshCache(firstCol, firstRow, lastCol, lastRow);
                this.cachedLeft = firstCol;
                this.cachedRight = lastCol;
                this.cachedTop = firstRow;
                this.cachedBottom = lastRow;
            }
            // Only columns that scrolled in are redrawn, across the old row range. Example:
            // cacheCols 16, cached columns 10..25, new view columns 12..27. That redraws columns
            // 26 and 27 into slots 10 and 11, which held columns 10 and 11, now scrolled out. A
            // jump wider than the cache is capped to the visible range.
            if (this.cachedLeft != firstCol) {
                int fromCol;
                int toCol;
                if (firstCol < this.cachedLeft) {
                    fromCol = firstCol;
                    toCol = this.cachedLeft - 1;
                    if (toCol > lastCol) {
                        toCol = lastCol;
                    }
                } else {
                    fromCol = this.cachedRight + 1;
                    toCol = lastCol;
                    if (fromCol < firstCol) {
                        fromCol = firstCol;
                    }
                }
                this.refreshCache(fromCol, this.cachedTop, toCol, this.cachedBottom);
                this.cachedLeft = firstCol;
                this.cachedRight = lastCol;
            }
            // Rows are refreshed after columns, and across the updated column range, so a diagonal
            // scroll also fills the corner cells.
            if (this.cachedTop != firstRow) {
                int fromRow;
                int toRow;
                if (firstRow < this.cachedTop) {
                    fromRow = firstRow;
                    toRow = this.cachedTop - 1;
                    if (toRow > lastRow) {
                        toRow = lastRow;
                    }
                } else {
                    fromRow = this.cachedBottom + 1;
                    toRow = lastRow;
                    if (fromRow < firstRow) {
                        fromRow = firstRow;
                    }
                }
                this.refreshCache(this.cachedLeft, fromRow, this.cachedRight, toRow);
                this.cachedTop = firstRow;
                this.cachedBottom = lastRow;
            }
            // the cache image wraps around, so it is drawn in up to four pieces
            final int cacheX = this.viewX % this.cacheWidth;
            // With cacheWidth 256, viewX 200 and viewWidth 240, cacheX=200 and
            // cacheEndX=440%256=184. The view wraps, so it is drawn as a 56-pixel piece and a
            // 184-pixel piece.
            final int cacheEndX = (this.viewX + this.viewWidth) % this.cacheWidth;
            final int cacheY = this.viewY % this.cacheHeight;
            final int cacheEndY = (this.viewY + this.viewHeight) % this.cacheHeight;
            graphics.setColor(this.backgroundColor);
            graphics.fillRect(x, y, this.viewWidth, this.viewHeight);
            // Neither axis wraps, so the whole view comes from one draw, within the view clip set
            // at the start.
            if (cacheEndX > cacheX) {
                if (cacheEndY > cacheY) {
                    graphics.drawImage(TileMap.cacheImage, -cacheX + x, -cacheY + y, 0);
                } else {
                    // Only the vertical axis wraps. The top piece comes from the cache's lower
                    // rows, and the bottom piece places cache row 0 just below it.
                    graphics.setClip(x, y, this.viewWidth, this.cacheHeight - cacheY);
                    graphics.drawImage(TileMap.cacheImage, -cacheX + x, -cacheY + y, 0);
                    graphics.setClip(x, this.cacheHeight - cacheY + y, this.viewWidth, cacheEndY);
                    graphics.drawImage(TileMap.cacheImage, -cacheX + x, this.cacheHeight - cacheY + y, 0);
                }
            } else if (cacheEndY > cacheY) {
                graphics.setClip(x, y, this.cacheWidth - cacheX, this.viewHeight);
                graphics.drawImage(TileMap.cacheImage, -cacheX + x, -cacheY + y, 0);
                graphics.setClip(this.cacheWidth - cacheX + x, y, cacheEndX, this.viewHeight);
                graphics.drawImage(TileMap.cacheImage, this.cacheWidth - cacheX + x, -cacheY + y, 0);
            } else {
                graphics.setClip(x, y,  this.cacheWidth - cacheX, this.cacheHeight - cacheY);
                graphics.drawImage(TileMap.cacheImage, -cacheX + x, -cacheY + y, 0);
                graphics.setClip(this.cacheWidth - cacheX + x, y, cacheEndX,  this.cacheHeight - cacheY);
                graphics.drawImage(TileMap.cacheImage, this.cacheWidth - cacheX + x, -cacheY + y, 0);
                graphics.setClip(x, this.cacheHeight - cacheY + y, this.cacheWidth - cacheX,  cacheEndY);
                graphics.drawImage(TileMap.cacheImage, -cacheX + x, this.cacheHeight - cacheY + y, 0);
                graphics.setClip(this.cacheWidth - cacheX + x, this.cacheHeight - cacheY + y, cacheEndX, cacheEndY);
                graphics.drawImage(TileMap.cacheImage, this.cacheWidth - cacheX + x, this.cacheHeight - cacheY + y, 0);
            }
        } else {
            graphics.setColor(this.backgroundColor);
            graphics.fillRect(x, y, this.viewWidth, this.viewHeight);
            this.paintCells(graphics, x, y, false);
        }
        // The clip is reset to a fixed 240x320 rectangle, whatever the view size.
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Second pass, drawn after paint. Layer 1 draws its animated objects here. Layer 0 draws
     * upperFrames cells whose bit 7 is set.
     */
    public final void paintAnimated(final Graphics graphics, final int x, final int y) {
        if (this.layerType == 1) {
            for (int i = 0; i < this.animatedTiles.length; ++i) {
                ImageUtil.drawImageTransformed(graphics, this.tileImages[highNibble(this.animatedTiles[i])], x + (this.animatedX[i] - this.viewX), y + (this.animatedY[i] - this.viewY), lowNibble(this.animatedTiles[i]));
            }
            return;
        }
        this.paintCells(graphics, x, y, true);
    }

    /**
     * The range is clamped to the map. The +1 on the end index takes in the partly visible last
     * column and row. With overlay false, the pass draws the lower frames and the upper frames
     * whose bit 7 is clear. With overlay true, it draws only the upper frames with bit 7 set, so
     * those appear over anything painted between paint and paintAnimated.
     */
    private void paintCells(final Graphics graphics, final int x, final int y, final boolean overlay) {
        short firstCol = this.toCellX(this.viewX);
        short firstRow = this.toCellY(this.viewY);
        if (firstCol < 0) {
            firstCol = 0;
        }
        if (firstRow < 0) {
            firstRow = 0;
        }
        final int endCol = Math.min(this.cellXCount, 1 + this.toCellX((short) (this.viewX + this.viewWidth)));
        final int endRow = Math.min(this.cellYCount, 1 + this.toCellY((short) (this.viewY + this.viewHeight)));
        for (int i = firstCol; i < endCol; ++i) {
            for (int j = firstRow; j < endRow; ++j) {
                if (i >= 0 && j >= 0 && i < this.cellXCount && j < this.cellYCount) {
                    final int screenX = i * this.cellWidth - this.viewX + x;
                    final int screenY = j * this.cellHeight - this.viewY + y;
                    if (overlay) {
                        // The 0xFFFF mask reads the short as unsigned, so a stored 1 gives frame 0
                        // and a stored 0 gives -1, which is skipped.
                        final int upperFrame = (0xFFFF & this.upperFrames[i][j]) - 1;
                        if (upperFrame >= 0 && hasFlag(this.flags[i][j], (byte) 1)) {
                            ImageUtil.drawTileFrame(graphics, this.tileImages[this.tileIds[i][j] >>> 4], upperFrame, this.cellWidth, this.cellHeight, getTransform(this.flags[i][j], (byte) 1), screenX, screenY);
                        }
                    } else {
                        final int lowerFrame = (0xFFFF & this.lowerFrames[i][j]) - 1;
                        if (lowerFrame >= 0) {
                            // The lower frame's image index is the low four bits of tileIds. The
                            // upper frame uses tileIds shifted right by four.
                            ImageUtil.drawTileFrame(graphics, this.tileImages[0xF & this.tileIds[i][j]], lowerFrame, this.cellWidth, this.cellHeight, getTransform(this.flags[i][j], (byte) 0), screenX, screenY);
                        }
                        final int upperFrame = (0xFFFF & this.upperFrames[i][j]) - 1;
                        if (upperFrame >= 0 && !hasFlag(this.flags[i][j], (byte) 1)) {
                            ImageUtil.drawTileFrame(graphics, this.tileImages[this.tileIds[i][j] >>> 4], upperFrame, this.cellWidth, this.cellHeight, getTransform(this.flags[i][j], (byte) 1), screenX, screenY);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each slot is clipped, filled with the background colour, then given its lower and upper
     * frames. Cells outside the map stay background only. Unlike paintCells, this draws every
     * upper frame whatever bit 7 says, so paintAnimated draws the bit-7 ones a second time over
     * the cached image.
     */
    private void refreshCache(final int firstCol, final int firstRow, final int lastCol, final int lastRow) {
        this.cacheGraphics.setColor(this.backgroundColor);
        for (int i = firstCol; i <= lastCol; ++i) {
            // The modulo maps map columns onto ring-buffer slots. With cacheCols 16 and cellWidth
            // 16, column 27 lands at x (27 % 16) * 16 = 176.
            final int slotX = i % this.cacheCols * this.cellWidth;
            for (int j = firstRow; j <= lastRow; ++j) {
                final int slotY = j % this.cacheRows * this.cellHeight;
                this.cacheGraphics.setClip(slotX, slotY, this.cellWidth, this.cellHeight);
                this.cacheGraphics.fillRect(slotX, slotY, this.cellWidth, this.cellHeight);
                if (i >= 0 && i < this.cellXCount && j >= 0 && j < this.cellYCount) {
                    final int lowerFrame = (0xFFFF & this.lowerFrames[i][j]) - 1;
                    if (lowerFrame >= 0) {
                        ImageUtil.drawTileFrame(this.cacheGraphics, this.tileImages[0xF & this.tileIds[i][j]], lowerFrame, this.cellWidth, this.cellHeight, getTransform(this.flags[i][j], (byte) 0), slotX, slotY);
                    }
                    final int upperFrame = (0xFFFF & this.upperFrames[i][j]) - 1;
                    if (upperFrame >= 0) {
                        ImageUtil.drawTileFrame(this.cacheGraphics, this.tileImages[this.tileIds[i][j] >>> 4], upperFrame, this.cellWidth, this.cellHeight, getTransform(this.flags[i][j], (byte) 1), slotX, slotY);
                    }
                }
            }
        }
    }

    /**
     * -9 is ~8, so clearing bit 3 opens the cell and setting it blocks the cell. The cache is not
     * marked dirty, since bit 3 does not affect drawing.
     */
    public final void setWalkable(final int x, final int y, final boolean walkable) {
        if (walkable) {
            this.flags[x][y] &= -9;
        } else {
            this.flags[x][y] |= 8;
        }
    }

    /**
     * Layer 0 replaces flag bits 0-2 and keeps bit 3. Layer 1 replaces bits 4-6 and keeps bit 7.
     * transform must be 0..7 or it spills into the kept bits. Any change marks the whole cache
     * dirty.
     */
    public final void setTile(final int layer, final int x, final int y, final int frame, final int transform) {
        // frame is stored as given. The painters subtract 1, so pass the frame index plus one, and
        // 0 to leave the layer empty.
        if (layer == 0) {
            this.lowerFrames[x][y] = (short) frame;
            this.flags[x][y] = (byte) (this.flags[x][y] & 0xF8 | transform);
        } else if (layer == 1) {
            this.upperFrames[x][y] = (short) frame;
            this.flags[x][y] = (byte) (this.flags[x][y] & 0x8F | transform << 4);
        }
        this.dirty = true;
    }

    /**
     * Cells past the right or bottom edge count as blocked. Only the upper bounds are checked, so
     * x and y must be non-negative. On layer 0 a cell with no lower frame is also blocked.
     */
    public final boolean isWalkable(final int x, final int y) {
        return x < this.cellXCount && y < this.cellYCount && !hasFlag(this.flags[x][y], (byte) 0) && (this.layerType != 0 || this.lowerFrames[x][y] != 0);
    }

    public final boolean isWalkableIndex(final int index) {
        // index is row-major: y*cellXCount+x.
        return this.isWalkable(index % this.cellXCount, index / this.cellXCount);
    }

    /**
     * The pack is tried first. ImageUtil.loadImage(path) is used when there is no pack or the pack
     * returns null.
     */
    public static Image loadImage(final ResourcePack resources, final String path) {
        Image image = null;
        if (resources != null) {
            image = resources.getImage(path);
        }
        if (image == null) {
            image = ImageUtil.loadImage(path);
        }
        return image;
    }

    /**
     * Layer 0 reads bits 0-2 and any other layer value reads bits 4-6, matching where setTile
     * writes them.
     */
    private static int getTransform(final byte flags, final byte layer) {
        if (layer == 0) {
            return flags & 0x7;
        }
        return (flags >> 4 & 0x7);
    }

    // layer 0 uses bit 3 of the flags, layer 1 uses bit 7
    private static boolean hasFlag(final byte flags, final byte layer) {
        int bit;
        if (layer == 0) {
            bit = (flags >>> 3 & 0x1);
        } else {
            // The byte is sign-extended before the shift, but the & 1 keeps only bit 7, so the
            // result is still 0 or 1.
            bit = (flags >>> 7 & 0x1);
        }
        return bit == 1;
    }
}
