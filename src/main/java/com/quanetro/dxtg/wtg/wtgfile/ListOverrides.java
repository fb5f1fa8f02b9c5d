package com.quanetro.dxtg.wtg.wtgfile;

import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.wtg.UndoFileInfo;
import com.quanetro.dxtg.wtg.WordToGoException;

import java.io.EOFException;

public class ListOverrides implements SerializableObject {
	public int abstractListIndex;
	public ListLevelOverride[] levelOverrides;

	/**
	 * Leaves levelOverrides null, which serializeOut writes as a level count of 0.
	 */
	public void zero() {
		abstractListIndex = 0;
		levelOverrides = null;
	}

	/**
	 * Deep copy: each present level gets its own ListLevelOverride, and null slots stay null. Only
	 * the override flags carry over, because that is all copy() moves.
	 */
	public ListOverrides cloneThis() {
		ListOverrides newFormat = new ListOverrides();
		newFormat.abstractListIndex = abstractListIndex;
		if (levelOverrides != null) {
			int numLevels = levelOverrides.length;
			newFormat.levelOverrides = new ListLevelOverride[numLevels];
			for (int i = 0; i < numLevels; i++)
				if (levelOverrides[i] != null) {
					newFormat.levelOverrides[i] = new ListLevelOverride();
					newFormat.levelOverrides[i].copy(levelOverrides[i]);
				} // end if
		} // end if
		return newFormat;
	} // end cloneThis

	/**
	 * Layout is the index int, the level count int, then per level a presence boolean followed by
	 * two booleans only when present. serializeIn and dumpChange read this same order.
	 */
	public void serializeOut(DataBuffer outBuff) {
		// A null array is written as count 0, so it reads back as null rather than an empty array.
		int length = (levelOverrides == null) ? 0 : levelOverrides.length;
		outBuff.writeInt(abstractListIndex);
		outBuff.writeInt(length);
		for (int i = 0; i < length; i++) { // write out each list level
			outBuff.writeBoolean(levelOverrides[i] != null);
			if (levelOverrides[i] != null) {
				outBuff.writeBoolean(levelOverrides[i].overrideStartAt);
				outBuff.writeBoolean(levelOverrides[i].overrideFormat);
			} // end if
		} // end for i
	}

	// Each level is preceded by a flag telling whether it exists. If it does,
	// the buffer is re-loaded with the level's two fields.
	public void serializeIn(UndoFileInfo fileInfo) throws EOFException {
		DataBuffer buffer = new DataBuffer();

		try {
			zero();
			// 8 bytes are the index and count ints.
			fileInfo.readFromFile(buffer, 8, true);
			abstractListIndex = buffer.readInt();
			int numLevels = buffer.readInt();
			// A count of 0 or less leaves levelOverrides null and the loop does nothing.
			if (numLevels > 0)
				levelOverrides = new ListLevelOverride[numLevels];
			for (int i = 0; i < numLevels; i++) { // read each list level
				// The 1-byte presence flag comes first; the 2 field bytes are read only when it is
				// set.
				fileInfo.readFromFile(buffer, 1, true);
				if (buffer.readBoolean()) {
					fileInfo.readFromFile(buffer, 2, true);
					levelOverrides[i] = new ListLevelOverride();
					levelOverrides[i].overrideStartAt = buffer.readBoolean();
					levelOverrides[i].overrideFormat = buffer.readBoolean();
				} // end if
			} // end for i
		} // end try
		catch (Throwable e) {
			// Any failure, including a short read, reaches the caller as a WordToGoException.
			throw new WordToGoException(e);
		} // end catch
	}

	/**
	 * Must consume exactly the bytes serializeOut wrote, or every later entry in the change data
	 * is misread.
	 */
	public static void dumpChange(DataBuffer changeData, StringBuffer logText)
			throws EOFException {
		logText.append("\t\tAbstract List Index:\t\t"
				+ Integer.toString(changeData.readInt()) + "\r");
		int numLevels = changeData.readInt();
		if (numLevels == 0)
			logText.append("\t\tlevelOverrides:\t\t\tnull\r");
		for (int i = 0; i < numLevels; i++) { // dump each list level
			boolean levelExists = changeData.readBoolean();
			if (levelExists) {
				String num = Integer.toString(i);
				boolean value = changeData.readBoolean();
				logText.append("\t\tOverride Start At[" + num + "]:\t\t"
						+ (value ? "true" : "false") + "\r");
				value = changeData.readBoolean();
				logText.append("\t\tOverride Format[" + num + "]:\t\t\t"
						+ (value ? "true" : "false") + "\r");
			} // end if
		} // end for i
	}

} // end class
