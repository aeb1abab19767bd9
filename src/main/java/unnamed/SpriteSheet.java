/*
 * Parses a binary sprite description into integer tables and loads the images it names. load reads
 * a comma-separated list of image files relative to the description's folder, then sequence
 * ranges, frame groups, part lists, per-image frame rectangles, and arc, line, rectangle,
 * rounded-rectangle and hit-box tables, in that fixed order. loadPending later loads missing
 * images and, when needsRender is set, cuts frame rectangles into frameImages. activeIndices
 * narrows that work to chosen frames; empty means everything is active, and it is cleared after
 * each loadPending.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
    // per frame: image group, x, y, width, height, index into frameImages
    public int frameRects[][];

    public int arcShapes[][];
    public int lineShapes[][];
    public int rectShapes[][];
    public int roundRectShapes[][];
    public int hitBoxes[][];
    public int sequenceRanges[][];
    public int frameGroups[][];
    public int frameParts[][][];
    
    public boolean needsRender = false;
    /**
     * Full image paths indexed by image group; images holds each loaded image at the same index,
     * or null if loading failed.
     */
    private String imageNames[];
    public Image images[];
    /**
     * Frame indices, as Integer, choosing which frames and image groups loadPending handles.
     */
    private Vector activeIndices;
    public Image frameImages[];
    /**
     * Slots of frameImages numbered by the current loadPending, and the next slot to assign.
     */
    public int frameCount;

    public SpriteSheet(String charFile)
    {
        needsRender = false;
        activeIndices = new Vector();
        // frameCount restarts at each loadPending; a sheet of more than 300 frames overflows
        // this array.
        frameImages = new Image[300];
        try
        {
            load(charFile, true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any read failure is rethrown as a RuntimeException naming the file.
            throw new RuntimeException("sheet " + charFile + ": " + e);
        }
    }


    /**
     * Groups are walked in order; an image is loaded only for an active group whose image is still
     * null. Cropping runs for every group when needsRender is set, because cropFrames must number
     * inactive frames too.
     */
    public final void loadPending()
    {
        frameCount = 0;
        for (int i = 0; i < imageNames.length; i++)
        {
            boolean loadIt = isGroupActive(i);
            try
            {
                if (loadIt && images[i] == null)
                {
                    images[i] = ImageUtil.loadImage(imageNames[i]);
                }
                if (needsRender)
                {
                    cropFrames(images[i], i);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        activeIndices.removeAllElements();
    }

    /**
     * True if the active set is empty or holds a frame whose rectangle belongs to image group
     * groupID.
     */
    private boolean isGroupActive(int groupID)
    {
        if (activeIndices.size() == 0)
        {
            return true;
        }
        for (int i = 0; i < activeIndices.size(); i++)
        {
            Integer val = (Integer) activeIndices.elementAt(i);
            if (frameRects[val.intValue()][0] == groupID)
            {
                return true;
            }
        }

        return false;
    }

    private boolean isIndexActive(int index)
    {
        if (activeIndices.size() == 0)
        {
            return true;
        }
        for (int i = 0; i < activeIndices.size(); i++)
        {
            Integer val = (Integer) activeIndices.elementAt(i);
            if (val.intValue() == index)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Every frame of the group takes the next slot number in frameRects[i][5], even when no image
     * is cut, so numbering runs on across groups. Example: groups of 3 and 2 frames take slots 0-2
     * and 3-4. The slot is not written when image is null or the frame is inactive.
     */
    private void cropFrames(Image image, int groupID)
    {
        for (int i = 0; i < frameRects.length; i++)
        {
            if (frameRects[i][0] == groupID)
            {
                int x = frameRects[i][1];
                int y = frameRects[i][2];
                int w = frameRects[i][3];
                int h = frameRects[i][4];
                if (image != null && isIndexActive(i))
                {
                    frameImages[frameCount] = Image.createImage(image, x, y, w, h, 0);
                }
                frameRects[i][5] = frameCount++;
            }
        }
    }

    private void load(String fname, boolean ancestor)
        throws Exception
    {
         // Class.getResourceAsStream on String's class resolves names without a leading '/'
         // against that class's package.
         DataInputStream dis = new DataInputStream((new String())
                                                                                                        .getClass()
                                                                                                        .getResourceAsStream
                                                  (fname));

        // Image names are read only when ancestor is set; otherwise the stream starts at the
        // version short.
        if (ancestor)
        {
            // image file names are relative to the sheet's folder; they are kept with it for
            // loadPending
            imageNames = ImageUtil.split(dis.readUTF(), ",");
            // Example: "/sprites/hero.bin" gives the prefix "/sprites/".
            String path = fname.substring(0, fname.lastIndexOf('/') + 1);
            images = new Image[imageNames.length];
            for (int i = 0; i < images.length; i++)
            {
                imageNames[i] = (new StringBuffer()).append(path).append(imageNames[i]).toString();
                images[i] = ImageUtil.loadImage(imageNames[i]);
            }
        }
        int parentVersion = dis.readShort();
        String parentPath = dis.readUTF();
        // readByte is signed, so this count and the group count below range only up to 127.
        int sequenceRangeCount = dis.readByte();
        sequenceRanges = new int[sequenceRangeCount][];
        for (int i = 0; i < sequenceRangeCount; i++)
        {
            sequenceRanges[i] = new int[2];
            sequenceRanges[i][0] = dis.readShort();
            sequenceRanges[i][1] = dis.readShort();
        }
        int frameGroupCount = dis.readShort();
        frameGroups = new int[frameGroupCount][];
        for (int i = 0; i < frameGroupCount; i++)
        {
            frameGroups[i] = new int[4];
            frameGroups[i][0] = dis.readShort();
            frameGroups[i][1] = dis.readByte();
            frameGroups[i][2] = dis.readShort();
            frameGroups[i][3] = dis.readShort();
        }
        dis.readShort();
        int partListCount = dis.readShort();
        frameParts = new int[partListCount][][];
        for (int i = 0; i < partListCount; i++)
        {
            int partCount = dis.readShort();
            frameParts[i] = new int[partCount][];
            for (int j = 0; j < partCount; j++)
            {
                frameParts[i][j] = new int[4];
                frameParts[i][j][0] = dis.readShort();
                frameParts[i][j][1] = dis.readShort();
                frameParts[i][j][2] = dis.readShort();
                frameParts[i][j][3] = dis.readByte();
            }

        }

        dis.readShort();
        // Rectangles arrive grouped by image; element 0 records the group so cropFrames can match
        // it to the image index in images.
        int groupCount = dis.readByte();
        Vector frameVec = new Vector();
        for (int i = 0; i < groupCount; i++)
        {
            int rectCount = dis.readShort();
            for (int j = 0; j < rectCount; j++)
            {
                int frameRect[] = new int[6];
                frameRect[0] = i;
                frameRect[1] = dis.readShort();
                frameRect[2] = dis.readShort();
                frameRect[3] = dis.readShort();
                frameRect[4] = dis.readShort();
                frameVec.addElement(frameRect);
            }

        }
        // Flattened in reading order, so all rectangles of group 0 come before those of group 1.
        frameRects = new int[frameVec.size()][];
        for (int i = 0; i < frameRects.length; i++)
        {
            frameRects[i] = (int[]) frameVec.elementAt(i);
        }

        // Each shape table is a short count followed by fixed-size records; the last field of
        // arcs, lines, rectangles and rounded rectangles is a full int.
        int arcShapeCount = dis.readShort();
        arcShapes = new int[arcShapeCount][];
        for (int i = 0; i < arcShapeCount; i++)
        {
            arcShapes[i] = new int[5];
            arcShapes[i][0] = dis.readShort();
            arcShapes[i][1] = dis.readShort();
            arcShapes[i][2] = dis.readShort();
            arcShapes[i][3] = dis.readShort();
            arcShapes[i][4] = dis.readInt();
        }

        int lineShapeCount = dis.readShort();
        lineShapes = new int[lineShapeCount][];
        for (int i = 0; i < lineShapeCount; i++)
        {
            lineShapes[i] = new int[3];
            lineShapes[i][0] = dis.readShort();
            lineShapes[i][1] = dis.readShort();
            lineShapes[i][2] = dis.readInt();
        }

        int rectShapeCount = dis.readShort();
        rectShapes = new int[rectShapeCount][];
        for (int i = 0; i < rectShapeCount; i++)
        {
            rectShapes[i] = new int[3];
            rectShapes[i][0] = dis.readShort();
            rectShapes[i][1] = dis.readShort();
            rectShapes[i][2] = dis.readInt();
        }

        int roundRectShapeCount = dis.readShort();
        roundRectShapes = new int[roundRectShapeCount][];
        for (int i = 0; i < roundRectShapeCount; i++)
        {
            roundRectShapes[i] = new int[5];
            roundRectShapes[i][0] = dis.readShort();
            roundRectShapes[i][1] = dis.readShort();
            roundRectShapes[i][2] = dis.readShort();
            roundRectShapes[i][3] = dis.readShort();
            roundRectShapes[i][4] = dis.readInt();
        }

        int hBoxCount = dis.readShort();
        hitBoxes = new int[hBoxCount][];
        for (int i = 0; i < hBoxCount; i++)
        {
            hitBoxes[i] = new int[2];
            hitBoxes[i][0] = dis.readShort();
            hitBoxes[i][1] = dis.readShort();
        }
        dis.close();
    }
}
