package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Record table read from a binary stream: per record one id, a name, twelve short values and a description.
 */
public final class RecordTable2 {
	public short[] effectValues;
	public short[] durationValues;
	public short[] speedValues;
	public short[] targetValues;
	public int count;
	public short[] powerValues;
	public short[] cooldownValues;
	public short[] levelValues;
	public short[] rangeValues;
	public short[] chanceValues;
	public short[] extraValues;
	public short[] costValues;
	public String[] descriptions;
	public String[] names;
	public short[] ids;

	/**
	 * Reads the eager-loaded secondary table from binary input.
	 *
	 * @param inputStream source stream positioned at the table payload
	 */
	public RecordTable2(DataInputStream inputStream) {
		try {
			// A count that is negative makes allocate throw NegativeArraySizeException, which is
			// not caught here.
			count = inputStream.readInt();
			allocate(count);

			// Field order must match the stream byte for byte: id, name, eleven shorts, then
			// description; storage order in allocate does not matter.
			for (int i = 0; i < count; i++) {
				ids[i] = inputStream.readShort();
				names[i] = inputStream.readUTF();
				levelValues[i] = inputStream.readShort();
				powerValues[i] = inputStream.readShort();
				costValues[i] = inputStream.readShort();
				rangeValues[i] = inputStream.readShort();
				speedValues[i] = inputStream.readShort();
				durationValues[i] = inputStream.readShort();
				cooldownValues[i] = inputStream.readShort();
				targetValues[i] = inputStream.readShort();
				effectValues[i] = inputStream.readShort();
				chanceValues[i] = inputStream.readShort();
				extraValues[i] = inputStream.readShort();
				descriptions[i] = inputStream.readUTF();
			}
		} catch (IOException exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Allocates per-record storage using the current row count.
	 *
	 * @param count discovered row count
	 */
	private void allocate(int count) {
		ids = new short[count];
		names = new String[count];
		levelValues = new short[count];
		costValues = new short[count];
		powerValues = new short[count];
		rangeValues = new short[count];
		speedValues = new short[count];
		durationValues = new short[count];
		cooldownValues = new short[count];
		targetValues = new short[count];
		effectValues = new short[count];
		chanceValues = new short[count];
		extraValues = new short[count];
		descriptions = new String[count];
	}
}
