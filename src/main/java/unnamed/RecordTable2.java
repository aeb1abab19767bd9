package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Record table read from a binary stream: per record one id, a name, eleven short values and a description.
 */
public final class RecordTable2 {
	public short[] typeValues;
	public short[] turnValues;
	public short[] speedValues;
	public short[] roleValues;
	public int count;
	public short[] hpValues;
	public short[] attackValues;
	public short[] levelValues;
	public short[] mpValues;
	public short[] defenseValues;
	public short[] categoryValues;
	public short[] priceValues;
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
				hpValues[i] = inputStream.readShort();
				priceValues[i] = inputStream.readShort();
				mpValues[i] = inputStream.readShort();
				speedValues[i] = inputStream.readShort();
				turnValues[i] = inputStream.readShort();
				attackValues[i] = inputStream.readShort();
				roleValues[i] = inputStream.readShort();
				typeValues[i] = inputStream.readShort();
				defenseValues[i] = inputStream.readShort();
				categoryValues[i] = inputStream.readShort();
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
		priceValues = new short[count];
		hpValues = new short[count];
		mpValues = new short[count];
		speedValues = new short[count];
		turnValues = new short[count];
		attackValues = new short[count];
		roleValues = new short[count];
		typeValues = new short[count];
		defenseValues = new short[count];
		categoryValues = new short[count];
		descriptions = new String[count];
	}
}
