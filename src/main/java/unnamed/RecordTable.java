/*
 * Parses a table from a stream into parallel arrays, with one index per record: an int count, then
 * count records, each read as a fixed sequence of shorts and UTF strings. The read order must
 * match the stored layout field for field, because nothing in the data marks field boundaries. An
 * IOException is printed and parsing stops, so later fields keep 0 or null, and all arrays stay
 * null if the count itself cannot be read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class RecordTable
{
    public int count;
    public short[] ids;
    public String[] names;
    public short[] targetTypes;
    public short[] mpCosts;
    public short[] powers;
    public short[] scopes;
    public short[] growthPercents;
    public short[] poses;
    public short[] effectFrames;
    public short[] growthBonuses;
    public short[] buffAmounts;
    public short[] buffTurns;
    public short[] buffTypes;
    public String[] animationNames;
    public String[] tips;

    public RecordTable(final DataInputStream dataInputStream) {
        try {
            // A negative count makes allocation throw NegativeArraySizeException, which the
            // IOException handler does not catch.
            this.count = dataInputStream.readInt();
            this.allocateArrays();
            for (int i = 0; i < this.count; ++i) {
                this.ids[i] = dataInputStream.readShort();
                // readUTF reads a two-byte length followed by that many modified UTF-8 bytes.
                this.names[i] = dataInputStream.readUTF();
                this.targetTypes[i] = dataInputStream.readShort();
                this.mpCosts[i] = dataInputStream.readShort();
                this.powers[i] = dataInputStream.readShort();
                this.scopes[i] = dataInputStream.readShort();
                this.growthPercents[i] = dataInputStream.readShort();
                this.poses[i] = dataInputStream.readShort();
                this.effectFrames[i] = dataInputStream.readShort();
                this.growthBonuses[i] = dataInputStream.readShort();
                // ANDing with 0 clears the growth bonus just read, so every growthBonuses entry is always
                // 0; the read still has to happen to keep the stream aligned.
                this.growthBonuses[i] &= 0x0;
                this.buffAmounts[i] = dataInputStream.readShort();
                this.buffTurns[i] = dataInputStream.readShort();
                this.buffTypes[i] = dataInputStream.readShort();
                this.animationNames[i] = dataInputStream.readUTF();
                this.tips[i] = dataInputStream.readUTF();
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Every array gets exactly count slots, so index i refers to the same record in all of them.
     */
    private void allocateArrays() {
        this.ids = new short[this.count];
        this.names = new String[this.count];
        this.targetTypes = new short[this.count];
        this.mpCosts = new short[this.count];
        this.powers = new short[this.count];
        this.scopes = new short[this.count];
        this.growthPercents = new short[this.count];
        this.poses = new short[this.count];
        this.effectFrames = new short[this.count];
        this.growthBonuses = new short[this.count];
        this.buffAmounts = new short[this.count];
        this.buffTurns = new short[this.count];
        this.buffTypes = new short[this.count];
        this.animationNames = new String[this.count];
        this.tips = new String[this.count];
    }
}
