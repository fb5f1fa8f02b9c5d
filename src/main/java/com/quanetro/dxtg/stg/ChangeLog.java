/*
 * Keeps an on-disk journal of spreadsheet edits so they can be undone, redone and restored after
 * the app is suspended. Callers bracket each edit with startLinkedChange and endLinkedChange (or
 * cancelLinkedChange), writing records through writeChange and setSelection in between. undo and
 * redo then replay those records into an UndoRedoHandler. The file holds a 2-byte version header
 * followed by records made of a type byte, a 4-byte length for variable-length types, and a
 * payload. mChangeOffsets indexes the boundaries between completed changes and their
 * checkpoint-separated sub-changes, mCurrChangeIndex marks how many are applied, and unsuspend
 * rebuilds both by rescanning the file.
 */
package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.common.FileUtils;
import com.quanetro.dxtg.common.ListenerManager;
import com.quanetro.dxtg.common.NativeFile;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.stg.stgfile.CellRange;

import java.io.EOFException;
import java.io.IOException;

public class ChangeLog {

	/**
	 * Record type codes stored in the type byte. The paired CHANGE_LENGTH values are payload sizes
	 * in bytes, not counting the type byte; types that getChangeLength maps to -1 carry a 4-byte
	 * length prefix instead.
	 */
	public static final int CHANGE_TYPE_ENTRY_FIELD = 0;

	public static final int CHANGE_LENGTH_UNDO_CELL = 27;
	public static final int CHANGE_TYPE_UNDO_CELL = 1;

	public static final int CHANGE_LENGTH_ROW_HEIGHT = 14;
	public static final int CHANGE_TYPE_ROW_HEIGHT = 2;

	public static final int CHANGE_TYPE_UNDO_ROW_HEIGHT = 3;

	public static final int CHANGE_LENGTH_COLUMN_WIDTH = 12;
	public static final int CHANGE_TYPE_COLUMN_WIDTH = 4;

	public static final int CHANGE_TYPE_UNDO_COLUMN_WIDTH = 5;

	public static final int CHANGE_LENGTH_CLEAR = 14;
	public static final int CHANGE_TYPE_CLEAR = 6;

	public static final int CHANGE_LENGTH_PASTE = 29;
	public static final int CHANGE_TYPE_PASTE = 7;

	public static final int CHANGE_LENGTH_COLUMN_FORMAT = 6;
	public static final int CHANGE_TYPE_UNDO_COLUMN_FORMAT = 8;

	public static final int CHANGE_LENGTH_ROW_FORMAT = 8;
	public static final int CHANGE_TYPE_UNDO_ROW_FORMAT = 9;

	public static final int CHANGE_LENGTH_AUTO_FUNCTION = 34;
	public static final int CHANGE_TYPE_AUTO_FUNCTION = 10;

	public static final int CHANGE_TYPE_SHEET_FORMAT = 11;
	public static final int CHANGE_TYPE_UNDO_SHEET_FORMAT = 12;

	public static final int CHANGE_TYPE_NUMBER_FORMAT = 13;
	public static final int CHANGE_TYPE_SORT = 14;

	public static final int CHANGE_TYPE_INSERT_SHEET = 15;
	public static final int CHANGE_TYPE_UNDO_INSERT_SHEET = 16;
	public static final int CHANGE_TYPE_DELETE_SHEET = 17;
	public static final int CHANGE_TYPE_UNDO_DELETE_SHEET = 18;

	public static final int CHANGE_TYPE_CELL_FORMAT = 19;

	public static final int CHANGE_TYPE_GROUP_ROW_HEIGHT = 20;
	public static final int CHANGE_TYPE_UNDO_GROUP_ROW_HEIGHT = 21;
	public static final int CHANGE_TYPE_GROUP_COLUMN_WIDTH = 22;
	public static final int CHANGE_TYPE_UNDO_GROUP_COLUMN_WIDTH = 23;

	public static final int CHANGE_TYPE_REPLACE = 24;
	public static final int CHANGE_TYPE_INSERT_COMMENT = 25;

	public static final int CHANGE_TYPE_UNDO_COMMENT = 26;
	public static final int CHANGE_LENGTH_COMMENT = 18;

	public static final int CHANGE_TYPE_DELETE_COMMENT_FOR_UNDO = 27;
	public static final int CHANGE_LENGTH_DELETE_COMMENT = 10;

	public static final int CHANGE_TYPE_DELETE_COMMENT_FOR_REDO = 28;

	public static final int CHANGE_TYPE_UNDO_DELETE_NAME = 29;

	public static final int CHANGE_TYPE_UNDO_MODIFIED_NAME = 30;

	public static final int CHANGE_TYPE_REDO_MOVE_ROW_COLUMN = 31;
	public static final int CHANGE_LENGTH_REDO_MOVE_ROW_COLUMN = 17;

	public static final int CHANGE_TYPE_UNDO_MODIFIED_CHART = 32;

	/**
	 * Types 250 to 255 are control records read by undo, redo and unsuspend; all but SELECTION
	 * have an empty payload.
	 */
	public static final int CHANGE_TYPE_UNDO_WALL = 250;
	public static final int CHANGE_TYPE_DELAY_UNDO_CALC_CHAIN = 251;
	public static final int CHANGE_TYPE_UNDO_CHECKPOINT = 252;
	public static final int CHANGE_TYPE_SELECTION = 253;
	/**
	 * Sheet index (2) + row anchor and extension (4 each) + column anchor and extension (2 each) =
	 * 14, matching what setSelection writes and storeFinalSelection reads.
	 */
	public static final int CHANGE_LENGTH_SELECTION = 14;
	public static final int CHANGE_TYPE_CANCEL_MARKER = 254;
	public static final int CHANGE_TYPE_END_MARKER = 255;

	/**
	 * Written as the 2-byte file header; unsuspend empties a log whose header differs.
	 */
	static final int VERSION = 0;

	private NativeFile mFile;

	/**
	 * File offsets of change boundaries. Element 0 is 2, just past the header; each later element
	 * starts a change or sub-change, and the last is the end of the newest completed change. Empty
	 * means no change has been started.
	 */
	private IntVector mChangeOffsets;
	private DataBuffer mBuffer;
	private boolean mApplyingUndoRedo;
	/**
	 * Index into mChangeOffsets of the boundary the document is at; changes before it are applied,
	 * and those after it can be redone.
	 */
	private int mCurrChangeIndex;
	/**
	 * Boundary index at or below which nothing may be undone; -1 means there is no wall.
	 */
	private int mUndoWallChangeIndex;
	private CellRange mFinalSelection;
	private int mFinalSelectionSheetIndex;
	/**
	 * Set by delayCalcChainOnUndo, cleared by startLinkedChange and read by endLinkedChange.
	 */
	private boolean mDelayCalcChainOnUndo;

	/**
	 * Read/write cursor into the file; seek only moves this value and does no I/O.
	 */
	private int mFilePos;

	public ChangeLog() {
		mFile = new NativeFile();
		mChangeOffsets = new IntVector();
		mBuffer = new DataBuffer();
		mUndoWallChangeIndex = -1;
		mFinalSelection = new CellRange();
	}

	/**
	 * Starts a fresh log: empty truncates the file to zero bytes and clears all indices.
	 */
	void open() throws IOException {
		mFile.open(getFilePath(), true);
		empty();
		mApplyingUndoRedo = false;
	}

	void close() {
		empty();
		mFile.close(true);
	}

	/**
	 * Rebuilds the index from an existing log and returns false when the header version differs,
	 * in which case the log is emptied. mCurrChangeIndex is left at 0, so every restored change
	 * reports as redoable and none as undoable.
	 */
	boolean unsuspend() throws IOException {
		boolean bMatchingVersion=false;
		int version = 0;
		boolean doesFileExist = FileUtils.doesFileExist(getFilePath());
		// The second argument is true only when no log file exists yet.
		mFile.open(getFilePath(), !doesFileExist);
		mCurrChangeIndex = 0;
		mUndoWallChangeIndex = -1;
		mChangeOffsets.removeAllElements();
		int size = mFile.getSize();
		if (size > 2) {
			// read the version
			seek(0);
			read(2, mBuffer);
			mBuffer.setPosition(0);
			version = mBuffer.readUnsignedShort();
		}
		if (version == ChangeLog.VERSION) {
			bMatchingVersion=true;
			try {
				// read the offsets of all the changes which have been completed
				mChangeOffsets.addElement(2);
				int undoCheckpointCount = 0;
				while (mFilePos < size) {
					int changeType = readNextChange(mBuffer);
					if (changeType == ChangeLog.CHANGE_TYPE_END_MARKER) {
						// An end marker closes a change, so the offset just past it is a boundary;
						// checkpoints counted since the previous end belong to this completed
						// change and are kept.
						mChangeOffsets.addElement(mFilePos);
						undoCheckpointCount = 0;
					} else if (changeType == CHANGE_TYPE_UNDO_CHECKPOINT) {
						// Records the start of the 1-byte checkpoint record, the same offset
						// setUndoCheckpoint stored just before writing it.
						mChangeOffsets.addElement(mFilePos - (getChangeLength(ChangeLog.CHANGE_TYPE_UNDO_CHECKPOINT) + 1));
						undoCheckpointCount++;
					} else if (changeType == CHANGE_TYPE_UNDO_WALL) {
						// The wall belongs to the change whose start offset is currently last in
						// the list.
						mUndoWallChangeIndex = (mChangeOffsets.size() - 1);
					}
				}
				// Drops the checkpoint boundaries of a trailing change that never reached its end
				// marker. Example: offsets [2, 40, 55], where 55 came from a checkpoint with no
				// later end marker, become [2, 40].
				mChangeOffsets.setSize(mChangeOffsets.size() - undoCheckpointCount);
				// Keeps the wall no higher than the start of the last completed change.
				mUndoWallChangeIndex = Math.min(mUndoWallChangeIndex, mChangeOffsets.size() - 2);
			} catch (Exception e) {
				// after encountering an exception, we want the change offsets to
				// represent all the data successfully read up to that point--
				// the last advance of mFilePos occurred after the change offset
				// was recorded, and so can be ignored
			}
		}
		// must wait to do this after reading everything, or we would
		// wipe out our source of data
		if (mChangeOffsets.size() > 1) {
			// Truncates the file after the last completed change, discarding trailing data of an
			// unfinished one.
			setFileSize(mChangeOffsets.lastElement());
		} else {
			empty();
		}
		return bMatchingVersion;
	}

	String getFilePath() {
		String tempFolderPath = FileUtils.getDeviceDvzTempRoot();
		// Fixed file name under the device temp root, so every instance uses the same log file.
		return tempFolderPath + "STGChangeLog.dvz";
	}

	boolean areChangesCommitted() {
		return mCurrChangeIndex > 0;
	}

	boolean canUndo() {
		// With wall -1, any index above 0 can undo. With wall 3, undo is allowed only while the
		// index is at least 5, so the change starting at boundary 3 and all before it stay
		// applied.
		return mCurrChangeIndex > mUndoWallChangeIndex + 1;
	}

	boolean canRedo() {
		return mCurrChangeIndex < mChangeOffsets.size() - 1;
	}

	void flush() {
		mFile.flush();
	}

	/**
	 * Setting size 0 also pulls the cursor back to 0 through setFileSize.
	 */
	void empty() {
		setFileSize(0);
		mCurrChangeIndex = 0;
		mUndoWallChangeIndex = -1;
		mChangeOffsets.removeAllElements();
	}

	/**
	 * Discards redoable changes by keeping boundaries up to the current one and cutting the file
	 * there. At index 0 the list is cleared entirely, so the next startLinkedChange rewrites the
	 * header.
	 */
	void truncate() {
		if (canRedo()) {
			mChangeOffsets.setSize(mCurrChangeIndex + 1);
			setFileSize(mChangeOffsets.lastElement());
			if (mCurrChangeIndex == 0) {
				mChangeOffsets.removeAllElements();
			}
		}
	}

	/**
	 * Must be called before the records of a new edit are written; it drops any redo history
	 * first.
	 */
	void startLinkedChange() {
		truncate();
		mDelayCalcChainOnUndo = false;
		if (mCurrChangeIndex == 0) {
			// write version only for the first change
			mBuffer.setLength(0);
			mBuffer.writeShort(VERSION); // write version first
			seek(0);
			write(mBuffer);
			mChangeOffsets.removeAllElements();
			mChangeOffsets.addElement(2);
		} else {
			// We need to return to the character position where we left off in the file at the last UndoPoint
			seek(mChangeOffsets.elementAt(mCurrChangeIndex));
		}
	}

	/**
	 * Writes a 15-byte SELECTION record directly, bypassing writeChange. undo and redo apply the
	 * last such record they read as the final selection.
	 */
	void setSelection(int sheetIndex, int rowAnchor, int rowExtension, int columnAnchor, int columnExtension) {
		mBuffer.setLength(0);
		mBuffer.writeByte(CHANGE_TYPE_SELECTION);
		mBuffer.writeShort(sheetIndex);
		mBuffer.writeInt(rowAnchor);
		mBuffer.writeInt(rowExtension);
		mBuffer.writeShort(columnAnchor);
		mBuffer.writeShort(columnExtension);
		write(mBuffer);
	}

	/**
	 * Example: a CLEAR record is its type byte plus 14 payload bytes, while a SORT record with 40
	 * data bytes takes 1 + 4 + 40 = 45 bytes. For fixed-length types the caller's buffer is
	 * resized in place.
	 */
	void writeChange(int changeType, DataBuffer data) {
		int changeLength = getChangeLength(changeType);
		mBuffer.setLength(0);
		mBuffer.writeByte(changeType);
		if (changeLength == -1) {
			// write the length for variable-length changes
			changeLength = data.getLength();
			mBuffer.writeInt(changeLength);
		}
		else {
			// force the data buffer to the fixed length of this change type
			data.setLength(changeLength);
		}
		write(mBuffer);
		write(data);
	}

	/**
	 * Splits the change in progress into sub-changes. The boundary is recorded before the
	 * checkpoint byte is written, so that byte starts the new sub-change, where undo reads it as a
	 * link to the previous sub-change. Does nothing when no records were written since the last
	 * boundary.
	 */
	void setUndoCheckpoint() {
		if(this.isChangeInProgress()){
			// A wall on the current sub-change moves forward with it, so the whole linked change
			// stays at or below the wall.
			if (mUndoWallChangeIndex == mCurrChangeIndex) {
				mUndoWallChangeIndex++;
			}
			mChangeOffsets.addElement(mFilePos);
			mCurrChangeIndex++;
			mBuffer.setLength(0);
			mBuffer.writeByte(CHANGE_TYPE_UNDO_CHECKPOINT);
			write(mBuffer);
		}
	}

	void setUndoWall() {
		// Blocks undo of the change at the current boundary and of everything before it;
		// endLinkedChange persists the wall into the file.
		mUndoWallChangeIndex = mCurrChangeIndex;
	}

	void delayCalcChainOnUndo() {
		mDelayCalcChainOnUndo = true;
	}
	void endLinkedChange() {
		endLinkedChange(CHANGE_TYPE_END_MARKER);
	}

	/**
	 * The cancel marker closes the records, so undo has a boundary to step back from.
	 */
	void cancelLinkedChange(UndoRedoHandler handler, ListenerManager listenerManager) throws IOException {
		endLinkedChange(CHANGE_TYPE_CANCEL_MARKER);
		undo(handler, listenerManager);
		// the canceled change has been undone; discard it so it cannot be redone
		truncate();
	}

	/**
	 * Acts only when records were written since the last boundary; an empty change leaves no
	 * marker.
	 */
	private void endLinkedChange(int endMarker) {
		if (isChangeInProgress()) {
			if(mDelayCalcChainOnUndo){
				// The delay record gets its own trailing sub-change. undo visits sub-changes from
				// last to first, so the handler is told to delay before any edit of this change is
				// undone.
				setUndoCheckpoint();
				mBuffer.setLength(0);
				mBuffer.writeByte(CHANGE_TYPE_DELAY_UNDO_CALC_CHAIN);
				write(mBuffer);
			}
			// record the undo wall in the file so unsuspend can restore it
			if (mUndoWallChangeIndex == mCurrChangeIndex) {
				mBuffer.setLength(0);
				mBuffer.writeByte(CHANGE_TYPE_UNDO_WALL);
				write(mBuffer);
			}
			mBuffer.setLength(0);
			mBuffer.writeByte(endMarker);
			write(mBuffer);
			flush();
			mChangeOffsets.addElement(mFilePos);
			mCurrChangeIndex++;
		}
	}

	boolean isChangeInProgress() {
		// True when the cursor has moved past the current boundary, meaning records of an
		// unfinished change have been written.
		return !mChangeOffsets.isEmpty() && mFilePos > mChangeOffsets.elementAt(mCurrChangeIndex);
	}

	/**
	 * Undoes the change ending at the current boundary, visiting its sub-changes from last to
	 * first while undoing the records within each in file order. The index ends at the start of
	 * the whole linked change.
	 */
	void undo(UndoRedoHandler handler, ListenerManager listenerManager) throws IOException {
		boolean overrideSelection = false;
		boolean sawSubChange = false;
		float progChunkWeight = 1;
		float prevChunkSum = 0;
		float prevProg = 0;
		ProgressChangeMessage msg = new ProgressChangeMessage(0);

		if (canUndo()) {
			listenerManager.broadcastMessage(SheetToGoListenerDefines.PROGRESS_CHANGE_LISTENER, new ProgressStartMessage(ProgressStartMessage.PROGRESS_TYPE_UNDO, 250));
			int i = mChangeOffsets.elementAt(mCurrChangeIndex - 1);
			int progChunkSize = mChangeOffsets.elementAt(mCurrChangeIndex) - i;
			seek(i);
			mApplyingUndoRedo = true;
			for (;;) {
				int changeType = readNextChange(mBuffer);
				// Progress example: each linked sub-change halves the weight, so the last
				// sub-change fills 0 to 0.5 and the one before it fills 0.5 to 0.75.
				if (changeType == CHANGE_TYPE_UNDO_CHECKPOINT
						&& mFilePos == i + getChangeLength(ChangeLog.CHANGE_TYPE_UNDO_CHECKPOINT) + 1) {
					// a checkpoint at the start of the change links it to the previous one
					sawSubChange = true;
					prevChunkSum = 1 - progChunkWeight;
					progChunkWeight /= 2;
				} else if (changeType == CHANGE_TYPE_UNDO_CHECKPOINT
						|| changeType == CHANGE_TYPE_CANCEL_MARKER || changeType == CHANGE_TYPE_END_MARKER) {
					// Steps back one boundary and reads the earlier sub-change.
					if (sawSubChange) {
						sawSubChange = false;
						mCurrChangeIndex--;
						i = mChangeOffsets.elementAt(mCurrChangeIndex - 1);
						progChunkSize = mChangeOffsets.elementAt(mCurrChangeIndex) - i;
						seek(i);
						continue;
					}
					// The selection is applied only once, after the earliest sub-change of the
					// link is undone.
					if (overrideSelection) {
						handler.setFinalSelection(mFinalSelectionSheetIndex, mFinalSelection);
					}
					break;
				} else if (changeType == CHANGE_TYPE_SELECTION) {
					overrideSelection = storeFinalSelection(mBuffer);
				} else if (changeType == CHANGE_TYPE_DELAY_UNDO_CALC_CHAIN){

					handler.delayCalcChainManipulation();

				} else {
					handler.undoChange(changeType, mBuffer);
				}
				msg.progress = (mFilePos - i) / ((float) progChunkSize) * progChunkWeight + prevChunkSum;
				// Progress is broadcast only when it has risen by more than 0.01 since the last
				// message.
				if (msg.progress - prevProg > 0.01F) {
					prevProg = msg.progress;
					listenerManager.broadcastMessage(SheetToGoListenerDefines.PROGRESS_CHANGE_LISTENER, msg);
				}
			}
			mApplyingUndoRedo = false;
			msg.progress = 1;
			listenerManager.broadcastMessage(SheetToGoListenerDefines.PROGRESS_CHANGE_LISTENER, msg);
			mCurrChangeIndex--;
		}
	}

	/**
	 * Replays records from the current boundary forward to the end or cancel marker. Each
	 * checkpoint crossed advances the index by one sub-change, and the final increment passes the
	 * last one, leaving the index at the boundary after the marker.
	 */
	void redo(UndoRedoHandler handler) throws IOException {
		boolean overrideSelection = false;
		if (canRedo()) {
			seek(mChangeOffsets.elementAt(mCurrChangeIndex));
			mApplyingUndoRedo = true;
			for (;;) {
				int changeType = readNextChange(mBuffer);
				if (changeType == CHANGE_TYPE_END_MARKER || changeType == CHANGE_TYPE_CANCEL_MARKER) {
					break;
				}
				if (changeType == CHANGE_TYPE_UNDO_CHECKPOINT) {
					mCurrChangeIndex++;
				} else if (changeType == CHANGE_TYPE_SELECTION) {
					overrideSelection = storeFinalSelection(mBuffer);
				} else if (changeType != CHANGE_TYPE_DELAY_UNDO_CALC_CHAIN){
					handler.redoChange(changeType, mBuffer);
				}
			}
			if (overrideSelection) {
				handler.setFinalSelection(mFinalSelectionSheetIndex, mFinalSelection);
			}
			mApplyingUndoRedo = false;
			mCurrChangeIndex++;
		}
	}

	/**
	 * Reads one record and returns its type byte. data is left holding only the payload, and the
	 * cursor is left on the next record.
	 */
	private int readNextChange(DataBuffer data) throws EOFException {
		read(1, data);
		data.setPosition(0);
		int changeType = data.readUnsignedByte();
		int changeLength = getChangeLength(changeType);
		if (changeLength == -1) {
			// read the length of the change as well
			read(4, data);
			data.setPosition(0);
			changeLength = data.readInt();
		}
		read(changeLength, data);
		return changeType;
	}

	/**
	 * Fills mFinalSelection from a SELECTION payload in the order setSelection wrote it; returns
	 * false if reading throws, for example on a short payload.
	 */
	private boolean storeFinalSelection(DataBuffer data) {
		boolean storedSelection = true;
		try {
			data.setPosition(0);
			mFinalSelectionSheetIndex = data.readUnsignedShort();
			mFinalSelection.rowAnchor = data.readInt();
			mFinalSelection.rowExtension = data.readInt();
			mFinalSelection.columnAnchor = data.readShort();
			mFinalSelection.columnExtension = data.readShort();
		}
		catch (Throwable t) {
			storedSelection = false;
		}
		return storedSelection;
	}

	private void seek(int filePos) {
		mFilePos = filePos;
	}

	/**
	 * The buffer length ends at the number of bytes actually read, which can be less than
	 * requested near the end of the file; the cursor advances by that count.
	 */
	private void read(int numBytes, DataBuffer data) {
		data.setLength(numBytes);
		int numBytesReadIn = mFile.read(mFilePos, data.getArray(), data.getArrayStart(), numBytes);
		data.setLength(numBytesReadIn);
		mFilePos += numBytesReadIn;
	}

	private void write(DataBuffer data) {
		int numBytesToWrite = data.getLength();
		mFile.write(mFilePos, data.getArray(), data.getArrayStart(), numBytesToWrite);
		mFilePos += numBytesToWrite;
	}

	/**
	 * Clamps the cursor so that later writes never start beyond the new end of the file.
	 */
	private void setFileSize(int newSize) {
		mFile.setSize(newSize);
		if (mFilePos > newSize) {
			mFilePos = newSize;
		}
	}

	/**
	 * Returns the payload size in bytes for a type, or -1 when the size is stored as a 4-byte
	 * prefix. Types absent from the switch, such as DELAY_UNDO_CALC_CHAIN, yield 0 and are stored
	 * as a bare type byte.
	 */
	public static int getChangeLength(int changeType) {
		int len = 0;
		switch (changeType) {
			case CHANGE_TYPE_ENTRY_FIELD:
				len = -1;
				break;
			case CHANGE_TYPE_UNDO_CHECKPOINT:
				len = 0;
				break;
			case CHANGE_TYPE_UNDO_CELL:
				len = CHANGE_LENGTH_UNDO_CELL;
				break;
			case CHANGE_TYPE_ROW_HEIGHT:
				len = CHANGE_LENGTH_ROW_HEIGHT;
				break;
			case CHANGE_TYPE_UNDO_ROW_HEIGHT:
				len = CHANGE_LENGTH_ROW_HEIGHT;
				break;
			case CHANGE_TYPE_COLUMN_WIDTH:
				len = CHANGE_LENGTH_COLUMN_WIDTH;
				break;
			case CHANGE_TYPE_UNDO_COLUMN_WIDTH:
				len = CHANGE_LENGTH_COLUMN_WIDTH;
				break;
			case CHANGE_TYPE_CLEAR:
				len = CHANGE_LENGTH_CLEAR;
				break;
			case CHANGE_TYPE_AUTO_FUNCTION:
				len = CHANGE_LENGTH_AUTO_FUNCTION;
				break;
			case CHANGE_TYPE_PASTE:
				len = CHANGE_LENGTH_PASTE;
				break;
			case CHANGE_TYPE_UNDO_COLUMN_FORMAT:
				len = CHANGE_LENGTH_COLUMN_FORMAT;
				break;
			case CHANGE_TYPE_UNDO_ROW_FORMAT:
				len = CHANGE_LENGTH_ROW_FORMAT;
				break;
			case CHANGE_TYPE_SHEET_FORMAT:
				len = -1;
				break;
			case CHANGE_TYPE_UNDO_SHEET_FORMAT:
				len = -1;
				break;
			case CHANGE_TYPE_NUMBER_FORMAT:
				len = -1;
				break;
			case CHANGE_TYPE_SORT:
				len = -1;
				break;
			case CHANGE_TYPE_INSERT_SHEET:
				len = -1;
				break;
			case CHANGE_TYPE_UNDO_INSERT_SHEET:
				len = -1;
				break;
			case CHANGE_TYPE_DELETE_SHEET:
				len = -1;
				break;
			case CHANGE_TYPE_UNDO_DELETE_SHEET:
				len = -1;
				break;
			case CHANGE_TYPE_CELL_FORMAT:
				len = -1;
				break;
			case CHANGE_TYPE_GROUP_ROW_HEIGHT:
				len = -1;
				break;
			case CHANGE_TYPE_UNDO_GROUP_ROW_HEIGHT:
				len = -1;
				break;
			case CHANGE_TYPE_GROUP_COLUMN_WIDTH:
				len = -1;
				break;
			case CHANGE_TYPE_UNDO_GROUP_COLUMN_WIDTH:
				len = -1;
				break;
			case CHANGE_TYPE_REPLACE:
				len = -1;
				break;
			case CHANGE_TYPE_INSERT_COMMENT:
				len = -1;
				break;
			case CHANGE_TYPE_UNDO_COMMENT:
				len = CHANGE_LENGTH_COMMENT;
				break;
			case CHANGE_TYPE_DELETE_COMMENT_FOR_UNDO:
				len = CHANGE_LENGTH_DELETE_COMMENT;
				break;
			case CHANGE_TYPE_DELETE_COMMENT_FOR_REDO:
				len = CHANGE_LENGTH_DELETE_COMMENT;
				break;
			case CHANGE_TYPE_UNDO_DELETE_NAME:
				len = -1;
				break;
			case CHANGE_TYPE_UNDO_MODIFIED_NAME:
				len = -1;
				break;
			case CHANGE_TYPE_REDO_MOVE_ROW_COLUMN:
				len = CHANGE_LENGTH_REDO_MOVE_ROW_COLUMN;
				break;
			case CHANGE_TYPE_UNDO_MODIFIED_CHART:
				len = -1;
				break;
			case CHANGE_TYPE_UNDO_WALL:
				len = 0;
				break;
			case CHANGE_TYPE_SELECTION:
				len = CHANGE_LENGTH_SELECTION;
				break;
			case CHANGE_TYPE_CANCEL_MARKER:
				len = 0;
				break;
			case CHANGE_TYPE_END_MARKER:
				len = 0;
				break;
		}
		return len;
	}
}
