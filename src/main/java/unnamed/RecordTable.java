package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Column table read from a stream: an int count, then per row fields in exactly the order below.
 * Reading in any other order shifts every later value.
 */
public final class RecordTable
{
    public int count;
    public short[] ids;
    public String[] names;
    public short[] typeA;
    public short[] typeB;
    public short[] posX;
    public short[] posY;
    public short[] widthA;
    public short[] heightA;
    public short[] frameA;
    public short[] flags;
    public short[] damage;
    public short[] cost;
    public short[] range;
    public String[] descriptions;
    public String[] tips;

    /**
     * On an IOException the exception is printed and the table stays part filled: count keeps the
     * read value while later rows keep zeros and nulls.
     */
    public RecordTable(final DataInputStream dataInputStream) {
        try {
            this.count = dataInputStream.readInt();
            this.allocateArrays();
            for (int i = 0; i < this.count; ++i) {
                this.ids[i] = dataInputStream.readShort();
                this.names[i] = dataInputStream.readUTF();
                this.typeA[i] = dataInputStream.readShort();
                this.typeB[i] = dataInputStream.readShort();
                this.posX[i] = dataInputStream.readShort();
                this.posY[i] = dataInputStream.readShort();
                this.widthA[i] = dataInputStream.readShort();
                this.heightA[i] = dataInputStream.readShort();
                this.frameA[i] = dataInputStream.readShort();
                this.flags[i] = dataInputStream.readShort();
                // ANDing with 0 clears the flags value just read, so every flags entry is always
                // 0; the read still has to happen to keep the stream aligned.
                this.flags[i] &= 0x0;
                this.damage[i] = dataInputStream.readShort();
                this.cost[i] = dataInputStream.readShort();
                this.range[i] = dataInputStream.readShort();
                this.descriptions[i] = dataInputStream.readUTF();
                this.tips[i] = dataInputStream.readUTF();
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private void allocateArrays() {
        this.ids = new short[this.count];
        this.names = new String[this.count];
        this.typeA = new short[this.count];
        this.typeB = new short[this.count];
        this.posX = new short[this.count];
        this.posY = new short[this.count];
        this.widthA = new short[this.count];
        this.heightA = new short[this.count];
        this.frameA = new short[this.count];
        this.flags = new short[this.count];
        this.damage = new short[this.count];
        this.cost = new short[this.count];
        this.range = new short[this.count];
        this.descriptions = new String[this.count];
        this.tips = new String[this.count];
    }
}
