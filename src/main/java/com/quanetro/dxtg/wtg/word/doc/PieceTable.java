package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.common.Debug;
import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.wtg.WordToGoErrors;
import com.quanetro.dxtg.wtg.WordToGoException;
import com.quanetro.dxtg.wtg.word.Range;

import java.io.EOFException;

class PieceTable {
  /**
   * Each descriptor is flags (short at 0), encoded FC (int at 2) and PRM (short at 6).
   */
  private static final int ENTRY_LENGTH = 8;

  // Cache information 
  private int mCachedIndex = -1;
  private int mCachedStartCP = -1;
  private int mCachedEndCP = -1;
  private int mCachedStartFC = -1;
  private int mCachedEndFC = -1;
  private WdPCD mCachedPcd = new WdPCD();
  /**
   * True when mCachedPcd does not hold the descriptor for mCachedIndex.
   */
  private boolean mCachedPcdDirty = true;
  
  private int mMinimumFC;  // smallest FC in any piece
  
  // The following are in parallel: there are N entries in mCharOffsets and
  // N - 1 entries in mData.
  private IntVector mCharOffsets;
  private DataBuffer mData;
  
  PieceTable(DataBuffer clxData) throws EOFException {
    int pieceTableLen = clxData.readInt();
    if (pieceTableLen < 4 ||
        pieceTableLen > clxData.getLength() - clxData.getPosition()) {
      throw new EOFException();
    }
    // Each piece takes a 4-byte offset plus an 8-byte descriptor, and one extra offset closes the
    // last piece. For example, a length of 28 gives 2 pieces, 3 offsets and 16 descriptor bytes.
    int numPieces = (pieceTableLen - 4) / (12);
    int offsetsLen = (numPieces + 1) * 4;
    
    mCharOffsets = new IntVector(numPieces + 1);
    for (int i=0; i<numPieces + 1; i++) {
      mCharOffsets.addElement(clxData.readInt());
    }

    mData = new DataBuffer(false);
    mData.write(clxData, pieceTableLen - offsetsLen);

    mMinimumFC = Integer.MAX_VALUE;
    for (int i=0; i<numPieces; i++) {
      // Requesting the FC range also loads the CP bounds and descriptor needed to compute it.
      cachePieceByIndex(i, false, true, false);
      if (mCachedStartFC < mMinimumFC)
        mMinimumFC = mCachedStartFC;
    }   
  }
  
  int getSize() {
    // 4 bytes per offset, the 4-byte length prefix, and the descriptor bytes, matching what save
    // writes.
    return (mCharOffsets.size() << 2) + 4 + mData.getLength();
  }
  
  void save(DataBuffer saveData) {
    int numPieces = mCharOffsets.size() - 1;
    // Same layout the constructor reads: 12 bytes per piece plus the final 4-byte offset.
    int pieceTableLen = numPieces * (ENTRY_LENGTH + 4) + 4;
    
    int[] offsets = mCharOffsets.getArray();
    
    saveData.writeInt(pieceTableLen);
    // Write CHPosns 
    for (int i=0; i<=numPieces; i++) 
        saveData.writeInt(offsets[i]);

    // Write PCDs
    saveData.write(mData.getArray(), mData.getArrayStart(), mData.getLength());
  }

  int getPieceCount() {
    Debug.debug_assert((mCharOffsets.size() >= 2), this,
                       "No pieces in the piece table!");
    return (mCharOffsets.size() - 1);
  }
  
  int getEndCharOffset() {
    return mCharOffsets.lastElement();
  }

  int getPieceIndex(int cp) {
    int index;
    // After clearCache both bounds are -1, so this empty range never matches.
    if (cp >= mCachedStartCP && cp < mCachedEndCP) {
      index = mCachedIndex;
    } else {
      index = Arrays.binarySearch(mCharOffsets.getArray(), cp, 0, 
                                  mCharOffsets.size());
      if (index < 0) {
        // A miss returns -(insertionPoint)-1. The containing piece starts one entry before the
        // insertion point, hence -index-2. An exact hit on the last offset returns the piece
        // count, which addText uses as the append position.
        index = -index - 2;
        if (index < 0 || index >= mCharOffsets.size()-1) {
          throw new WordToGoException(WordToGoErrors.PIECE_OFFSET_OUT_OF_RANGE);
        }
      }
    }
    return index;
  }
  
  void getPieceByIndex(int index, Range cpRange, Range fcRange, WdPCD pcd) 
      throws EOFException {
    cachePieceByIndex(index, (null != cpRange), (null != fcRange), 
                               (null != pcd));
    if (null != cpRange) {
      cpRange.start = mCachedStartCP;
      cpRange.end = mCachedEndCP;
    }
    if (null != fcRange) {
      fcRange.start = mCachedStartFC;
      fcRange.end = mCachedEndFC;
    }
    if (null != pcd) {
      pcd.flags = mCachedPcd.flags;
      pcd.FC = mCachedPcd.FC;
      pcd.PRM = mCachedPcd.PRM;
    }
  }

  private void cachePieceByIndex(int index, boolean cacheCPRange,
                                   boolean cacheFCRange, 
                                   boolean cachePieceDescriptor) 
      throws EOFException {

    // FC bounds need the CP bounds and the piece descriptor
    cacheCPRange = cacheCPRange || cacheFCRange;
    cachePieceDescriptor = cacheFCRange || cachePieceDescriptor;

    if (index >= (mCharOffsets.size()-1)) {
      throw new WordToGoException(WordToGoErrors.PIECE_INDEX_OUT_OF_RANGE);
    }

    // If the table hasn't been modified and we already have
    // the info we want, skip reading it again
    if (index == mCachedIndex) {
      if (cacheCPRange && mCachedStartCP != -1 && mCachedEndCP != -1) 
        cacheCPRange = false;
      if (cacheFCRange && mCachedStartFC != -1 && mCachedEndFC != -1) 
        cacheFCRange = false;
      if (cachePieceDescriptor && !mCachedPcdDirty)
        cachePieceDescriptor = false;
    } else {
      // If we have a new index, clear the cache
      clearCache();
      mCachedIndex = index;
    }

    // CP bounds and the descriptor must be loaded before the FC bounds below, which read them.
    if (cacheCPRange) {
      mCachedStartCP = mCharOffsets.elementAt(index);
      mCachedEndCP = mCharOffsets.elementAt(index + 1);    
    }

    if (cachePieceDescriptor) {
      mData.setPosition(index * ENTRY_LENGTH);
      mCachedPcd.flags = mData.readShort();
      mCachedPcd.FC = mData.readInt();
      mCachedPcd.PRM = mData.readShort();
      mCachedPcdDirty = false;
    }

    if (cacheFCRange) {
      mCachedStartFC = CP2FC(mCachedStartCP, mCachedPcd, mCachedStartCP);
      mCachedEndFC = CP2FC(mCachedEndCP, mCachedPcd, mCachedStartCP);
    }
  }
  
  void getPieceByCharacter(int cp, Range cpRange, Range fcRange, WdPCD pcd) 
      throws EOFException {
    int index = getPieceIndex(cp);
    getPieceByIndex(index, cpRange, fcRange, pcd);
  }

  boolean isPieceUnicode(int cp) throws EOFException {
    int index = getPieceIndex(cp);
    cachePieceByIndex(index, false, false, true);
    return isPieceUnicode(mCachedPcd);
  }
  
  boolean isPieceUnicode(WdPCD pcd) {
    // Bit 30 clear means 2-byte characters at FC. Bit 30 set means 8-bit characters whose byte
    // offset is stored doubled.
    return (pcd.FC & 0x40000000) == 0;
  }

  int CP2FC(int cp, WdPCD pcd, int pieceStartCP) {
    int fc;
    if (isPieceUnicode(pcd))
      fc = pcd.FC + ((cp - pieceStartCP) << 1);
    else
      fc = ((pcd.FC & 0x3fffffff) >> 1) + (cp - pieceStartCP);
    return fc;
  }
  
  int CP2FC(int cp) throws EOFException {
    int index = getPieceIndex(cp);

    // Cache start offset in CP
    cachePieceByIndex(index, true, false, true);
    return CP2FC(cp, mCachedPcd, mCachedStartCP);
  }

  void addText(int cp, int fc, int numChars) throws EOFException {
    WdPCD pcd; 
    int insertionIndex;

    int targetIndex = checkForExistingPiece(cp, fc, true);
    
    if (targetIndex != -1) {
      // 1. We found the target piece.  Update the offset table and
      // cache if we need to.
      
      shiftPieces(targetIndex + 1, numChars);
      
      // Update cache
      if (cp >= mCachedStartCP && cp < mCachedEndCP + numChars) {
        mCachedEndCP += numChars;
        if (mCachedEndFC != -1)
          mCachedEndFC += (numChars << 1);  // Unicode only 
      } else {
        clearCache();
      }

    } else {
      // 2. Insert a new piece for these characters 
      
      // 2a. Split the old piece if necessary
      pcd = new WdPCD();
    
      targetIndex = getPieceIndex(cp);
      insertionIndex = targetIndex;

      // If we are inserting chars at the very end, there's no
      // old piece to figure out
      if (cp < mCharOffsets.lastElement()) {
        // Get the old piece
        cachePieceByIndex(targetIndex, true, true, true);

        if (cp != mCachedStartCP) {
          // We have to split the piece.
          boolean isUnicode = isPieceUnicode(mCachedPcd);
          // mCachedStartFC is already decoded, so the byte offset of cp uses the piece's character
          // width and is then re-encoded.
          pcd.FC = mCachedStartFC 
            + ((cp - mCachedStartCP) * (isUnicode ? 2 : 1));

          pcd.FC = encodeFC(pcd.FC, isUnicode);
          
          pcd.flags = mCachedPcd.flags;
          pcd.PRM = mCachedPcd.PRM;

          // Insert the new PCD in the old PieceTable
          insertionIndex = targetIndex + 1;
          insertAt(insertionIndex, cp, pcd);
        }
      }

      // The split must come first and the shift before the insert, so the new piece keeps start cp
      // while everything after it moves by numChars.
      shiftPieces(insertionIndex, numChars);
      
      pcd.FC = encodeFC(fc, true);
      // PRM 0 gives the inserted text no piece-level formatting.
      pcd.flags = 3 << 5;
      pcd.PRM = 0;
      
      insertAt(insertionIndex, cp, pcd);

      // clear the cache
      clearCache();
    } 
  }
  
  // Given a start and endCP of characters to delete, make sure there
  // are piece table boundaries at those positions, then delete the
  // entries between them.
  void removeText(int startCP, int endCP) 
      throws EOFException {

    int insertionIndex;
    int i;
  
    int targetIndex = getPieceIndex(endCP-1);
    
    // Get the end-most piece (=target piece, since it contains 
    // the character right before the end of the range)
    cachePieceByIndex(targetIndex, true, false, true);

    // Split at endCP so a piece boundary sits exactly there. FC is decoded from the descriptor
    // because the cached FC range was not requested.
    if (endCP != mCachedEndCP) {
      // Make a PCD pointing to the end of this piece, but at cp
      WdPCD pcd = new WdPCD(); 
      boolean isUnicode = isPieceUnicode(mCachedPcd);
      pcd.FC = decodeFC(mCachedPcd.FC, isUnicode) 
          + ((endCP - mCachedStartCP) * (isUnicode ? 2 : 1));
      pcd.FC = encodeFC(pcd.FC, isUnicode);

      pcd.flags = mCachedPcd.flags;
      pcd.PRM = mCachedPcd.PRM;

      // Insert the new PCD in the old PieceTable
      insertionIndex = targetIndex + 1;
      insertAt(insertionIndex, endCP, pcd);
    } 

    // Shift pieces to account for deletion
    shiftPieces(targetIndex + 1, startCP - endCP);

    // No split is needed at startCP. After the shift, the boundary that followed the deleted range
    // becomes startCP, which truncates the piece holding startCP. For pieces [0,10),[10,20) and a
    // removal of 5..15, the offsets become 0,10,15,20, then 0,10,5,10 after the shift, then 0,5,10
    // once piece 1 is deleted.
    for (i=targetIndex; i>=0; i--) {
      if (mCharOffsets.elementAt(i) < startCP)
        break;
      // Removes the piece starting at offset i. Its end boundary, offset i+1, stays and becomes
      // the end of the previous piece.
      deleteAt(i);
    }
  
    // clear the cache
    clearCache();
  }
  
  void updatePieceLocation(int index, int fc) throws EOFException {
    cachePieceByIndex(index, false, false, true);
    int encodedFC = encodeFC(fc, isPieceUnicode(mCachedPcd));

    // Skips the 2-byte flags and overwrites only the FC, keeping the piece's Unicode or 8-bit
    // kind.
    mData.setPosition(index * ENTRY_LENGTH + 2);
    mData.writeInt(encodedFC);

    // clear the cache
    clearCache();
  }
  
  void removePieceFormatting(int index) {
    int PRM = 0;
    // PRM is the last short of the entry.
    mData.setPosition(index * ENTRY_LENGTH + 6);
    mData.writeShort(PRM);

    // clear the cache
    clearCache();
  }
  
  /**
   * Perform some basic sanity checks on the piece table data
   */
  void verifyDataIntegrity(int numChars, int maxFC) throws EOFException {
    int i;

    // The read position is restored at the end so the checks leave mData as they found it.
    int savePos = mData.getPosition();
      
    // Check that the offset is valid
    int numPieces = mCharOffsets.size() - 1;
    int currCP = -1;
    int[] offsets = mCharOffsets.getArray();
    for (i=0; i<=numPieces; i++) {
      // Offsets must strictly increase, so no piece is empty.
      if (offsets[i] <= currCP) {
        Debug.debug_assert(false, this, "Offset out of order in verifyDataIntegrity()");
      }
      currCP = offsets[i];
    }
    Debug.debug_assert(currCP >= numChars, this,
                       "Pieces do not cover all characters in verifyDataIntegrity()");

    // Check that the FCs and PCDs are all in agreement
    for (i=0; i<numPieces; i++) {
      mData.setPosition(i * ENTRY_LENGTH + 2);
      int startFC = mData.readInt();
      boolean isUnicode = ((0x40000000 & startFC) == 0); 
      startFC = decodeFC(startFC, isUnicode);
      int endFC = startFC + (offsets[i+1] - offsets[i]) * (isUnicode ? 2 : 1); 
      if (startFC < 0) {
        Debug.debug_assert(false, this, 
                           "Piece FC start is negative in verifyDataIntegrity()");
      }
      if (endFC > maxFC) {
        Debug.debug_assert(false, this, 
                           "Piece FC end is too high in verifyDataIntegrity()");
      }
      
      // Check against the cache
      if (i == mCachedIndex) {
        if (mCachedStartCP != -1 && mCachedStartCP != offsets[i]) {
          Debug.debug_assert(false, this,
                             "Cached start offset is invalid in verifyDataIntegrity()");
        }
        if (mCachedEndCP != -1 && mCachedEndCP != offsets[i+1]) {
          Debug.debug_assert(false, this,
                             "Cached end offset is invalid in verifyDataIntegrity()");
        }
        if (mCachedStartFC != -1 && mCachedStartFC != startFC) {
          Debug.debug_assert(false, this,
                             "Cached start FC is invalid in verifyDataIntegrity()");
        }
        if (mCachedEndFC != -1 && mCachedEndFC != endFC) {
          Debug.debug_assert(false, this,
                             "Cached end FC is invalid in verifyDataIntegrity()");
        }
        if (!mCachedPcdDirty) {
          mData.setPosition(i * 8);
          if (mCachedPcd.flags != mData.readShort()) {
            Debug.debug_assert(false, this,
                               "Cached flags is invalid in verifyDataIntegrity()");
          }
          if (mCachedPcd.FC != mData.readInt()) {
            Debug.debug_assert(false, this,
                               "Cached encoded FC is invalid in verifyDataIntegrity()");
          }
          if (mCachedPcd.PRM != mData.readShort()) {
            Debug.debug_assert(false, this,
                               "Cached PRM is invalid in verifyDataIntegrity()");
          }
        }
      }
    }
    mData.setPosition(savePos);
  }
  
  /**
   * See if the new text is directly adjacent to the end of an
   * existing piece, so that piece can just be extended.
   * @param cp position being added
   * @param fc file char position we're adding to
   * @param isUnicode whether the added text is Unicode
   * @return index of the piece if we can extend an existing
   * one, -1 otherwise
   */
  private int checkForExistingPiece(int cp, int fc,
                                     boolean isUnicode) throws EOFException {

    // If we insert at CP 0, we can't possibly find an existing piece
    if (cp <= 0) {
      return -1;
    }

    int pieceIndex = getPieceIndex(cp-1);
      
    // See if we can extend the existing piece
    cachePieceByIndex(pieceIndex, true, true, true);

    // Extending is allowed only when the text continues both the CP and the file position of the
    // piece before cp.
    if (cp != mCachedEndCP || 
        isPieceUnicode(mCachedPcd) != isUnicode ||
        fc != mCachedEndFC) {
      // The piece is incompatible.  Just insert a new one.
      return -1;
    }
    
    // If the piece we're about to modify is too large, start
    // a new piece.
    if (mCachedEndCP - mCachedStartCP >= 2048)
      return -1;
    
    return pieceIndex;
  }
  
  private void shiftPieces(int shiftIndex, int shiftAmount) {
    int[] offsets = mCharOffsets.getArray();
    int numPieces = getPieceCount();    
    // Inclusive of the final offset, so the table's end moves as well.
    for (int i=shiftIndex; i <= numPieces; i++) {
      offsets[i] += shiftAmount;
    }
  }
  
  private void insertAt(int insertionIndex, int newCP, WdPCD newPCD) {
    int dataPos = insertionIndex * ENTRY_LENGTH;

    mCharOffsets.insertElementAt(newCP, insertionIndex);
    // Opens an 8-byte gap so descriptors stay parallel with the offsets.
    MemUtils.bufferInsert(mData, dataPos, ENTRY_LENGTH);
    mData.setPosition(dataPos);
    mData.writeShort(newPCD.flags);
    mData.writeInt(newPCD.FC);
    mData.writeShort(newPCD.PRM);   
  }
  
  private void deleteAt(int deletionIndex) {
    mCharOffsets.removeElementAt(deletionIndex);
    MemUtils.bufferRemove(mData, deletionIndex * ENTRY_LENGTH, ENTRY_LENGTH);
  }

  private int encodeFC(int fc, boolean isUnicode) {
    // Inverse of decodeFC. For example, 0x200 as 8-bit encodes to 0x40000400.
    return isUnicode ? fc : (fc << 1) | 0x40000000;
  }
  
  private int decodeFC(int encodedFC, boolean isUnicode) {
    return (isUnicode) ? encodedFC : ((encodedFC & 0x3fffffff) >> 1);
  }

  private void clearCache() {
    mCachedIndex = -1;
    mCachedStartCP = -1;
    mCachedEndCP = -1;
    mCachedStartFC = -1;
    mCachedEndFC = -1;
    mCachedPcdDirty = true;
  }
}
