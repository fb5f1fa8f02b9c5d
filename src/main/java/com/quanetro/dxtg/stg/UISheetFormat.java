package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.stg.stgfile.Sheet;

/** The Sheet To Go sheet format API*/
public class UISheetFormat {
	/** @exclude
	 */
	private String mSheetName = "";
	private int mProtectionFlags;

	/** @exclude
	 */
	public UISheetFormat() {
	}

	/** Returns the sheet name.
	 * @return The sheet name
	 */
	public String getSheetName() {
		return mSheetName;
	}

	/** Sets the sheet name.
	 * @param sheetName The sheet name
	 */
	public void setSheetName(String sheetName) {
		mSheetName = sheetName;
	}

	/** Returns the sheet protection flags.
	 * @return The sheet protection
	 */
	public int getProtectionFlags() {
		return mProtectionFlags;
	}

	/** Sets the sheet protection flags.
	 * @param protectionFlags The sheet protection flags
	 */
	public void setProtectionFlags(int protectionFlags) {
		// Only this setter enforces the flag pairing; serializeIn stores the read flags as they
		// are.
		if ((protectionFlags & Sheet.PROT_FLAG_SELECT_CELLS) == Sheet.PROT_FLAG_SELECT_LOCKED_CELLS) {
			// flag 2 set without flag 4: set flag 4 as well
			protectionFlags |= Sheet.PROT_FLAG_SELECT_UNLOCKED_CELLS;
		}
		mProtectionFlags = protectionFlags;
	}

	public void serializeOut(DataBuffer outBuff) {
		// Layout is a short character count, the chars, then the flags; serializeIn reads the same
		// order.
		outBuff.writeShort(mSheetName.length());
		outBuff.writeChars(mSheetName);
		outBuff.writeInt(mProtectionFlags);
	}
	
	public void serializeIn(DataBuffer inBuff) {
		long templ;
		
		try {
			// read sheet name
			int len;
			templ = inBuff.readShort();
			len = (int)templ;
			
			StringBuffer buff = new StringBuffer();
			// A negative count read from the buffer gives an empty name.
			for (int i = 0; i < len; i++) {
				buff.append(inBuff.readChar());
			}
			mSheetName = buff.toString();
			
			// read protection flags
			templ = inBuff.readInt();
			mProtectionFlags = (int)templ;
		}
		catch(Throwable t) {
			throw new SheetToGoException(t);
		}
 	}
}
