package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.common.Debug;
import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.common.OLEFile;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.wtg.WordToGoErrors;
import com.quanetro.dxtg.wtg.WordToGoException;
import com.quanetro.dxtg.wtg.word.Fib;
import com.quanetro.dxtg.wtg.word.Range;

import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

abstract class Px {
    
    protected static final int FKP_SIZE = 512;
    
    static final int MAX_CHPX_SIZE = 255;
    static final int MAX_PAPX_SIZE = 488;
    
    // On-disk size of each grpprl position PHE entry (in bytes)
    protected static final int PHE_SIZE = 12;
    
    // bin table
    protected IntVector mBinTableOffsets;
    protected IntVector mBinTablePages;
    
    // private members for editing services
    private IntVector mEditedPages = new IntVector();
    private int mFirstNewPageIndex = -1;
    
    // FKPs
    protected DataBuffer mCachedFkp;
    protected int mCachedNumRanges;
    
    protected int mCachedFCStart = -1;
    protected int mCachedFCEnd = -1;
    protected int mCachedBinTableIndex = -1;
    protected int[] mCachedFCOffsets = new int[128];
    protected int[] mCachedGrpprlOffsets = new int[128];
    
    // FKP data bins, initially the size of resv'd data
    protected Vector mFkps;
    protected int mNumNewPages;                  // newly-added FKPs
    
    private int mType;
    protected Word97Fib mFib;
    
    Px(int dataType, Word97Fib fib) {
        mType = dataType;
        mFib = fib;
    }
    
    void load(DataBuffer parseData, OLEFile file) throws IOException {
        parseBinTable(parseData);
        loadFkps(file);
    }
    
    void createDefault() throws IOException {
        DataBuffer data = new DataBuffer(false);
        
        int fcMin = mFib.getMinTextPosition();
        int fcMax = mFib.getMaxTextPosition();
        
        data.writeInt(fcMin);
        data.writeInt(fcMax);
        data.writeInt(-1);
        mFib.addDataEntry(mType);
        mFib.setDataLength(mType, data.getLength());
        parseBinTable(data);
        
        // Add in a new sub-document formatting fkp
        mNumNewPages = 1;
        mFkps = new Vector(1);
        mFkps.addElement(createDefaultFKP(fcMin, fcMax));
    }
    
    // Checks for documents where the text area is bigger than the
    // formatting area, which leads to broken formatting.  This needs to be called after
    // loading/creating the bin tables. It may modify the bin table and clear the cache.
    void checkDocumentIntegrity() throws EOFException {
        if (mType == Fib.PLCF_BTE_LVCX) return;
        if (mFib.getMagicCreated() != 0) return;
        if (mFib.getPrivateMagicCreated() != 0) return;
        if (mBinTableOffsets == null || mBinTableOffsets.isEmpty()) return;
        
        // take the FC at the end of the last bin table entry and shorten it to
        // match the end of the last entry if appropriate
        int finalBteEnd = mBinTableOffsets.lastElement();
        FkpEntry entry = new FkpEntry();
        getFkpEntry(finalBteEnd - 1, entry);
        if (entry.endFC < finalBteEnd) {
            mBinTableOffsets.setElementAt(entry.endFC, mBinTableOffsets.size() - 1);
            clearCache();
        }
    }
    
    void finalizeThis() {
        if (mBinTableOffsets != null) {
            mFib.setDataLength(mType, (mBinTableOffsets.size() << 2) +
                                        (mBinTablePages.size()  << 2));
        }
    }
    
    void saveBinTable(DataBuffer saveData) {
        int numEntries = mBinTableOffsets.size() - 1;
        
        int[] offsets = mBinTableOffsets.getArray();
        int[] pageIndexes = mBinTablePages.getArray();
        
        int i;
        for (i = 0; i <= numEntries; i++) {
            saveData.writeInt(offsets[i]);
        }
        
        for (i = 0; i < numEntries; i++) {
            saveData.writeInt(pageIndexes[i]);
        }
    }
    
    private void parseBinTable(DataBuffer parseData) throws EOFException {
        int numEntries = (parseData.getLength() - 4) / 8;
        
        parseData.setPosition(0);
        
        mBinTableOffsets = new IntVector(numEntries + 1);
        
        int i;
        for (i = 0; i < numEntries + 1; i++) {
            mBinTableOffsets.addElement(parseData.readInt());
        }
        
        mBinTablePages = new IntVector(numEntries);
        
        for (i = 0; i < numEntries; i++) {
            mBinTablePages.addElement(parseData.readInt());
        }
    }
    
    protected void loadFkps(OLEFile oleFile) throws IOException {
        int streamIndex = oleFile.getStreamIndex("WordDocument");
        int numFkps = mBinTablePages.size();
        mFkps = new Vector(numFkps);

        for (int i = 0; i < numFkps; i++) {
            DataBuffer fkpData = new DataBuffer (FKP_SIZE, false);
            fkpData.setLength (FKP_SIZE);
            int streamOffset = mBinTablePages.elementAt(i) * FKP_SIZE;
            oleFile.readStream(streamIndex, streamOffset, fkpData.getArray(),
                fkpData.getArrayStart(), FKP_SIZE);
            mFkps.addElement(fkpData);
        }
    }
    
    int getMaxFc() {
        return mBinTableOffsets.lastElement();
    }

    //
    // Service methods for editing routines
    //     
    
    protected void markPageDirty(int fkpIndex) {
        int editedPageNumber = mBinTablePages.elementAt(fkpIndex);
        
        // do not mark new pages as edited
        if (editedPageNumber >= 0) {
            
            // make sure the page number is not already marked dirty
            if (!mEditedPages.contains(editedPageNumber)) {
                mEditedPages.addElement(editedPageNumber);
            }
        }
    }
    
    int getNextEditedPageIndex(int startPageIndex) {
        int nextPageIndex = Integer.MAX_VALUE;
        int numEditedPages = mEditedPages.size();
        
        for (int i = 0; i < numEditedPages; i++) {
            int editedPageIndex = mEditedPages.elementAt(i);
            if (editedPageIndex >= startPageIndex) {
                if (editedPageIndex < nextPageIndex) {
                    nextPageIndex = editedPageIndex;
                }
            }
        }
        
        return nextPageIndex;
    }
    
    int saveEditedPages(OLEFile file, int startPageIndex) throws IOException {
        int numPagesWritten = 0;

        int editedIndex = mEditedPages.indexOf(startPageIndex);
        while (editedIndex != -1) {
            // found a page, now find the corresponding page index
            int entryIndex = mBinTablePages.indexOf(startPageIndex + numPagesWritten);
            DataBuffer data = (DataBuffer)mFkps.elementAt(entryIndex);
            file.writeStream(data.getArray(), data.getArrayStart(), FKP_SIZE);

            // successfully written so remove from list
            mEditedPages.removeElementAt(editedIndex);
            
            numPagesWritten++;
            
            // try the next edited element
            editedIndex = mEditedPages.indexOf(startPageIndex + numPagesWritten);
        }
        
        return numPagesWritten;
    }

    // the new page index will only be used for consecutive write
    void setFirstNewPageIndex(int firstNewPageIndex) {
        mFirstNewPageIndex = firstNewPageIndex;
        
        // adjust new fkp's to have proper page index numbers instead of negative index
        for (int i = 0; i < mNumNewPages; i++) {
            int entryIndex = mBinTablePages.indexOf(-(i + 1));
            mBinTablePages.setElementAt(mFirstNewPageIndex + i, entryIndex);
        }
    }

    int getNumNewPages() {
        return mNumNewPages;
    }
    
    int saveNewPages(OLEFile file) throws IOException {
        int numPagesWritten = mNumNewPages;

        for (int i = 0; i < mNumNewPages; i++) {
            // find the bin table entry of the new page
            int entryIndex = mBinTablePages.indexOf(mFirstNewPageIndex + i);
            DataBuffer data = (DataBuffer)mFkps.elementAt(entryIndex);
            file.writeStream(data.getArray(), data.getArrayStart(), FKP_SIZE);
        }
        
        // successfully written all new pages
        mNumNewPages = 0;
        mFirstNewPageIndex = -1;
        
        return numPagesWritten;
    }
    
    void duplicateText(Range fcRange, int newFc) throws EOFException {
        // Copies the formatting ranges covering fcRange into new fkps,
        // with every FC offset moved by the distance to newFc.
        
        int fcDelta = newFc - fcRange.start;
        int fcStart = fcRange.start;
        
        int maxFormatFc = mBinTableOffsets.lastElement();
        IntVector newFcOffsets = new IntVector ();
        int startIndex;
        int endIndex;
        int fcEnd;
        
        while (fcStart < fcRange.end) {
            cacheFkpByOffset(fcStart);
            fcEnd = Math.min(fcRange.end, mCachedFCEnd);
            
            // just in case, avoid doing anything if the range is 0 or less.
            if (fcEnd <= fcStart) break;
            
            // determine what the new ranges will be and where their
            // grpprl offsets start in the cached fkp.
            
            startIndex = 0;
            newFcOffsets.setSize (0);
            newFcOffsets.addElement (maxFormatFc);
            
            int i;
            int currFc;
            for (i = 1; i <= mCachedNumRanges; i++) {
                currFc = mCachedFCOffsets[i];
                if (currFc > fcStart) {
                    if (currFc > fcEnd) break;
                    newFcOffsets.addElement (currFc + fcDelta);
                } else {
                    startIndex = i;
                }
            }
            
            if ((mType == Fib.PLCF_BTE_CHPX) && (newFcOffsets.lastElement() < fcEnd + fcDelta)) {
                newFcOffsets.addElement (fcEnd + fcDelta);
            }
            
            endIndex = newFcOffsets.size() - 1;
            
            // if we had at least one range...
            if (endIndex > 0) {
                // create the new fkp ending at the last new FC offset
                maxFormatFc = newFcOffsets.lastElement();
                DataBuffer newFkp = createNewFkp(maxFormatFc);
                
                // write out the FC offsets
                for (i = 0; i <= endIndex; i++) {
                    newFkp.writeInt(newFcOffsets.elementAt(i));
                }
                
                // write out the grppl offsets
                for (i = 0; i < endIndex; i++) {
                    newFkp.writeByte(mCachedGrpprlOffsets[startIndex + i]);
                    if (mType == Fib.PLCF_BTE_PAPX) {
                        newFkp.skipBytes(PHE_SIZE);
                    }
                }
                
                // copy the grpprl data
                int minGrpprlPos = getCachedFkpMinGrpprlPosition();
                newFkp.setPosition(minGrpprlPos);
                mCachedFkp.setPosition(minGrpprlPos);
                newFkp.write(mCachedFkp.getArray(), mCachedFkp.getArrayPosition(), FKP_SIZE - 1 - minGrpprlPos);
                
                // write the entry count byte
                newFkp.setPosition(FKP_SIZE - 1);
                newFkp.writeByte(endIndex);
            }
            
            fcStart = fcEnd;
        }
    }
    
    void getFkpEntry(int fcOffset, FkpEntry entry) throws EOFException {
        // extracts a bin table + FKP entry for a specified location.
        // this always takes the first-available.
        
        cacheFkpByOffset(fcOffset);
        
        // find our range
        int rangeIndex = getCachedFkpRangeIndex(fcOffset);
        
        // the fc range is obviously easy to compute
        entry.startFC = mCachedFCOffsets[rangeIndex];
        entry.endFC = mCachedFCOffsets[rangeIndex + 1];
        
        // the grpprl offset is what we need to examine the FKP to get the grpprl
        entry.grpprlOffset = mCachedGrpprlOffsets[rangeIndex];
        
        // look for an earlier range in this fkp that shares the same grpprl offset
        
        entry.sameAsDelta = 0;
        
        for (int i = rangeIndex - 1; i >= 0; i--) {
            if (mCachedGrpprlOffsets[i] == entry.grpprlOffset) {
                entry.sameAsDelta = i - rangeIndex;
                break;
            }
        }
        
        // extract the grpprl itself
        getCachedGrpprl(entry.grpprlOffset << 1, entry.grpprl);
        
        entry.pageNumber = mBinTablePages.elementAt(mCachedBinTableIndex);
    }

    void getGrpprlByOffset(int fcOffset, DataBuffer grpprl) throws EOFException {
        // extracts the grpprl for a specified location.
        
        cacheFkpByOffset(fcOffset);
        
        // find our range
        int rangeIndex = getCachedFkpRangeIndex(fcOffset);
        
        getCachedGrpprl(mCachedGrpprlOffsets[rangeIndex] << 1, grpprl);
    }
    
    protected void cacheFkpByIndex(int binTableEntryIndex) throws EOFException {
        if (binTableEntryIndex == mCachedBinTableIndex) return;
        
        // data for the entry
        DataBuffer fkp = (DataBuffer)mFkps.elementAt(binTableEntryIndex);
        
        // # of property ranges in the fkp
        fkp.setPosition(FKP_SIZE - 1);
        int numRanges = fkp.readUnsignedByte();
        if (numRanges >= mCachedFCOffsets.length || numRanges > mCachedGrpprlOffsets.length) {
            clearCache();
            throw new WordToGoException(WordToGoErrors.MISSING_FKP_ENTRY);
        }
        
        mCachedBinTableIndex = binTableEntryIndex;
        mCachedFkp = fkp;
        mCachedNumRanges = numRanges;
        mCachedFkp.setPosition(0);
        
        // FC offsets of property ranges
        int i;
        for (i = 0; i < mCachedNumRanges + 1; i++) {
            mCachedFCOffsets[i] = mCachedFkp.readInt();
        }

        // grpprl offsets of property ranges
        for (i = 0; i < mCachedNumRanges; i++) {
            mCachedGrpprlOffsets[i] = mCachedFkp.readUnsignedByte();
            if (mType == Fib.PLCF_BTE_PAPX) {
                mCachedFkp.skipBytes(PHE_SIZE);
            }
        }
        
        // store the cached positions
        mCachedFCStart = mBinTableOffsets.elementAt(mCachedBinTableIndex);
        mCachedFCEnd = mBinTableOffsets.elementAt(mCachedBinTableIndex + 1);
    }
    
    protected void cacheFkpByOffset(int fcOffset) throws EOFException {
        if ((fcOffset < mCachedFCStart) || (fcOffset >= mCachedFCEnd)) {
            int index = findNextApplicableBte(fcOffset);
            cacheFkpByIndex(index);
        }
    }

    protected int findNextApplicableBte(int currentFC) {
        /*
        currentFC must be between findNextApplicableBte(currentFC)'s startFC and endFC
        */
        int index = Arrays.binarySearch(mBinTableOffsets.getArray(), currentFC, 
                                         0, mBinTableOffsets.size());
        if (index < 0) {
            index = -index - 2;
        }
        
        if (index < 0) throw new WordToGoException(WordToGoErrors.MISSING_FKP_PAGE);
        
        if (index == mBinTablePages.size()) {
            index--;
        }
        
        return index;
    }
    
    protected int getCachedFkpRangeIndex(int fcOffset) {
        /*
            Finds the index of the range within the <CURRENT> cached FKP,
            containing the specified offset.
        */
        int rangeIndex = Arrays.binarySearch(mCachedFCOffsets, fcOffset, 0, mCachedNumRanges + 1);
        
        if (rangeIndex < 0) {
            rangeIndex = -rangeIndex - 2;
        }
        
        if (rangeIndex < 0 || rangeIndex >= mCachedNumRanges) {
            throw new WordToGoException(WordToGoErrors.MISSING_FKP_ENTRY);
        }
        
        return rangeIndex;
    }

    protected void getCachedGrpprl(int fkpOffset, DataBuffer grpprl) throws EOFException {
        grpprl.setLength(0);
        if (fkpOffset != 0) {
            int grpprlLen = readGrpprlLength(mCachedFkp, fkpOffset);
            grpprl.write(mCachedFkp, grpprlLen);
        }
    }
    
    protected int readGrpprlLength(DataBuffer fkp, int byteOffset) throws EOFException {
    /*
        Different property types have different requirements for how to read the grpprl data
        from an FKP.  Invoking this function will allow the length to be read regardless of
        type.
        
        Returns 0 if the offset is 0.  This means there is no grpprl.
    */
        int grpprlLen;
        
        if (byteOffset == 0) {
            grpprlLen = 0;
        } else {            
            fkp.setPosition(byteOffset);
            grpprlLen = fkp.readUnsignedByte();
            
            if (mType == Fib.PLCF_BTE_PAPX) {
                if (grpprlLen == 0) {
                    grpprlLen = fkp.readUnsignedByte() << 1;
                } else {
                    grpprlLen = (grpprlLen << 1) - 1;
                }
            }
        }
        
        return grpprlLen;
    }

    protected void writeGrpprlLength(DataBuffer fkp, int byteOffset, int grpprlLen)
                throws EOFException {
    /*
        Different property types have different requirements for how to write the grpprl data
        into an FKP.  Invoking this function will allow the length to be written regardless of
        type.
    */
        fkp.setPosition(byteOffset);
        
        if (mType == Fib.PLCF_BTE_PAPX) {
            if (grpprlLen % 2 == 0) {
                fkp.writeByte(0);
                fkp.writeByte(grpprlLen >> 1);
            } else {
                fkp.writeByte((grpprlLen + 1) >> 1);
            }
        } else {
            fkp.writeByte(grpprlLen);
        }
    }
    
    protected int shiftGrpprls(DataBuffer fkp,
                                       int numRanges,
                                       int targetGrpprlOffset,
                                       int oldGrpprlFullLength,
                                       int newGrpprlFullLength, 
                                       int[] grpprlOffsets) {
    /*
        Shifts all the grpprls which need to be shifted given the position of the one
        being edited, and the new length being assigned to it.
        
        Returns the potentially new offset of the target grpprl.
    */
    
        int newGrpprlOffset = 0;
        byte[] rawBytes = fkp.getArray();
        int offsetPos = fkp.getArrayStart() + ((numRanges + 1) << 2);
        int fullOffsetSize;
        
        if (mType == Fib.PLCF_BTE_PAPX) {
            fullOffsetSize = PHE_SIZE + 1;
        } else {
            fullOffsetSize = 1;
        }
        
        int byteDelta;
        
        if ((targetGrpprlOffset << 1) + oldGrpprlFullLength == FKP_SIZE - 1) {
            byteDelta = newGrpprlFullLength - oldGrpprlFullLength;
            
            if (newGrpprlFullLength % 2 == 0) {
                byteDelta++;
            }
        } else {
            int i = oldGrpprlFullLength;
            if (i % 2 != 0) {
                i++;
            }
            
            int j = newGrpprlFullLength;
            if (j % 2 != 0) {
                j++;
            }
            
            byteDelta = j - i;
        }
        
        if (byteDelta != 0) {
            int wordDelta = byteDelta >> 1;
            
            // move each non-zero grpprl offset at or below the target grpprl offset
            int grpprlOffset;
            for (int i = 0; i < numRanges; i++) {
                grpprlOffset = rawBytes[offsetPos] & 0xFF;
                
                if (grpprlOffset <= targetGrpprlOffset) {
                    
                    if (grpprlOffset != 0) {

                        if (grpprlOffset == targetGrpprlOffset) {
                            newGrpprlOffset = (targetGrpprlOffset - wordDelta);
                        } 
                        
                        // adjust to potentially-new location
                        rawBytes[offsetPos] -= wordDelta;
                        
                        if (grpprlOffsets != null) {
                            grpprlOffsets[i] -= wordDelta;
                        }
                    }
                }
                
                offsetPos += fullOffsetSize;
            }
            
            int grpprlMinPos = offsetPos - fkp.getArrayStart();
            
            if (byteDelta < 0) {
                MemUtils.bufferMemMove(fkp, grpprlMinPos - byteDelta, grpprlMinPos,
                              (targetGrpprlOffset << 1) - grpprlMinPos);
            } else {
                MemUtils.bufferMemMove(fkp, grpprlMinPos, grpprlMinPos + byteDelta,
                              (targetGrpprlOffset << 1) - grpprlMinPos - byteDelta);
            }
                
            
            // we may have outdated the newGrpprlOffset by growing it too large
            targetGrpprlOffset = newGrpprlOffset;
        }
        
        return targetGrpprlOffset;
    }
    
    protected int getCachedFkpSizeAvailable() {
    /*
        Returns the number of bytes available in the cached FKP data page for use.
    */
    
        int size = getCachedFkpMinGrpprlPosition() - getCachedFkpMaxOffsetPosition();
        
        if (size % 2 != 0) {
            size--;
        }
        
        return size;
    }
    
    protected int getCachedFkpMaxOffsetPosition() {
    /*
        Returns the position of the end of the FC and grpprl locations
    */
    
        int dataSize = 1;
        if (mType == Fib.PLCF_BTE_PAPX) dataSize += PHE_SIZE;
        
        return ((mCachedNumRanges + 1) << 2) + (mCachedNumRanges * dataSize);
    }
    
    protected int getCachedFkpMinGrpprlPosition() {
    /*
        Returns the position of the start of the lowest grpprl.
    */
    
        int minWordOffset = MAX_CHPX_SIZE;
        int currWordOffset;
        
        for (int i = 0; i < mCachedNumRanges; i++) {
            currWordOffset = mCachedGrpprlOffsets[i];
            if (currWordOffset != 0 && currWordOffset < minWordOffset) {
                minWordOffset = currWordOffset;
            }
        }
        
        // Word records offsets as half WORDS
        return minWordOffset << 1;
    }
    
    protected void setCachedFkpGrpprl(int fc, DataBuffer newGrpprl) throws EOFException {
        // clears the cache when done
        
        boolean isStandaloneGrpprl = true;
        int fullOffsetDataSize = 1;
        int i;
        
        if (mType == Fib.PLCF_BTE_PAPX) fullOffsetDataSize += PHE_SIZE;
        
        int rangeIndex = getCachedFkpRangeIndex(fc);
        int oldGrpprlOffset = mCachedGrpprlOffsets[rangeIndex];
        int grpprlOffsetPos = (mCachedNumRanges + 1 << 2) + (fullOffsetDataSize * rangeIndex);
        int oldGrpprlLen = readGrpprlLength(mCachedFkp, oldGrpprlOffset << 1);
        
        // see if the sprms already exist in this FKP
        int newGrpprlOffset;
        
        if (newGrpprl.getLength() == 0) {
            newGrpprlOffset = 0;
        } else {
            newGrpprlOffset = scanCachedFkpForMatch(newGrpprl);
        }
        
        // see if the previous grpprl is exclusively used
        if (oldGrpprlOffset == 0) {
            isStandaloneGrpprl = false;
        } else if (newGrpprlOffset != oldGrpprlOffset) {
            for (i = 0; i < mCachedNumRanges; i++) {
                if (mCachedGrpprlOffsets[i] == oldGrpprlOffset && i != rangeIndex) {
                    isStandaloneGrpprl = false;
                    break;
                }
            }
        } else {
            // previous offset same as new offset, a new grpprl also isn't required
            isStandaloneGrpprl = false;
        }

        // shift grpprl's if needed before assigning offset
        int oldGrpprlFullLength = getFullRequiredGrpprlLength(oldGrpprlLen);
        int newGrpprlFullLength = getFullRequiredGrpprlLength(newGrpprl.getLength());
        
        int modifiedGrpprlOffset;
        
        if (newGrpprlOffset != -1) {
            if (isStandaloneGrpprl) {
                modifiedGrpprlOffset = shiftGrpprls(mCachedFkp,
                                                    mCachedNumRanges,
                                                    oldGrpprlOffset,
                                                    oldGrpprlFullLength,
                                                    0, 
                                                    null);
                if (newGrpprlOffset < oldGrpprlOffset && newGrpprlOffset != 0) {
                    newGrpprlOffset += (modifiedGrpprlOffset - oldGrpprlOffset);
                }
            }
            
            // update the FKP offset pointer directly, no new copy needed
            mCachedFkp.setPosition(grpprlOffsetPos);
            mCachedFkp.writeByte(newGrpprlOffset);
        } else {
            // we'll need extra room to add the new sprm if no 0 offset
            int availableSize = getCachedFkpSizeAvailable();
            
            if (isStandaloneGrpprl) {
                availableSize += oldGrpprlFullLength;
                
                if (oldGrpprlFullLength % 2 != 0) {
                    availableSize--;
                }
            }
            
            // drop the sprm as 0 offset for now if we still need to split the fkp
            // we don't want this to be caught up in the fkp splitting process
            
            if (availableSize < newGrpprlFullLength) {
                if (isStandaloneGrpprl) {
                    
                    shiftGrpprls(mCachedFkp,
                                 mCachedNumRanges,
                                 oldGrpprlOffset,
                                 oldGrpprlFullLength,
                                 0, 
                                 mCachedGrpprlOffsets);
                    
                    isStandaloneGrpprl = false;
                }
                
                mCachedFkp.setPosition(grpprlOffsetPos);
                mCachedFkp.writeByte(0);
                mCachedGrpprlOffsets[rangeIndex] = 0;
                
                // add more fkp pages until the fkp has enough room...
                while (availableSize < newGrpprlFullLength) {
                    splitCachedFkp();
                    cacheFkpByOffset(fc);
                    availableSize = getCachedFkpSizeAvailable();
                }
                
                // the fkp split moved the range, so recompute rangeIndex, grpprlOffsetPos
                
                rangeIndex = getCachedFkpRangeIndex(fc);
                grpprlOffsetPos = (mCachedNumRanges + 1 << 2) +
                                    (fullOffsetDataSize * rangeIndex);
            }
            
            // now shift the offsets of other modified property grpprls
            if (isStandaloneGrpprl) {
                newGrpprlOffset = shiftGrpprls(mCachedFkp,
                                               mCachedNumRanges,
                                               oldGrpprlOffset,
                                               oldGrpprlFullLength,
                                               newGrpprlFullLength,
                                               null);
            } else {
                newGrpprlOffset = ((getCachedFkpMinGrpprlPosition() -
                                                newGrpprlFullLength) >> 1);
            }
            
            // write the new grpprl
            newGrpprl.setPosition(0);
            writeGrpprlLength(mCachedFkp, (newGrpprlOffset << 1), newGrpprl.getLength());
            mCachedFkp.write(newGrpprl, newGrpprl.getLength());
            
            // print the address into the FKP
            mCachedFkp.setPosition(grpprlOffsetPos);
            mCachedFkp.writeByte(newGrpprlOffset);
        }
        
        // mark this page as dirty
        markPageDirty(mCachedBinTableIndex);
        
        // empty the cache
        clearCache();
    }
        

    protected int scanCachedFkpForMatch(DataBuffer targetGrpprl) throws EOFException {
    /*
        Scans the cached fkp for a grpprl matching the target one.  Returns the GRPPL offset
        if found, or -1 if not.
    */
        int matchingOffset = -1;
        int grpprlOffset;
        int targetLength = targetGrpprl.getLength();
        int i;
        int length;
        
        for (i = 0; i < mCachedNumRanges; i++) {
            grpprlOffset = mCachedGrpprlOffsets[i];
            
            if (Arrays.getIndex(mCachedGrpprlOffsets, grpprlOffset) == i) {
                length = readGrpprlLength(mCachedFkp, grpprlOffset << 1);

                if (length == targetLength) {
                    if (Arrays.equals(mCachedFkp.getArray(),
                        mCachedFkp.getArrayPosition(), targetGrpprl.getArray(),
                        targetGrpprl.getArrayStart(), length)) {
                        // found a match
                        matchingOffset = grpprlOffset;
                        break;
                    }
                }
            }
        }
        
        return matchingOffset;
    }
    
    protected int getFullRequiredGrpprlLength(int dataLength) {
    /*
        Determines how much space is required to store a grpprl of a particular data length.
        This may be more than needed if the length+1 or + length of half-words is required
        for alignment.
    */
    
        if (dataLength == 0) {
            return 0;
        } else {
            if (mType == Fib.PLCF_BTE_PAPX) {
                if (dataLength % 2 == 0) {
                    return dataLength + 2;
                } else {
                    return dataLength + 1;
                }
            } else {
                return dataLength + 1;
            }
        }
    }
    
    protected void splitCachedFkp() throws EOFException {
        /*
            Splits the cached FKP into two evenly divided FKP data pages.
            This is used to support editing where the paragraph needs more
            formatting than is available in a single FKP page.
            */
        
        int numFirstHalfRanges = mCachedNumRanges / 2;
        int splitFC = mCachedFCOffsets[numFirstHalfRanges];
        
        // this creates a new bin table entry in both the bin table (offsets + pages)
        // as well as the FKP vector
        DataBuffer firstHalfFkp = createNewFkp(splitFC);
        
        // first half has already been allocated and stored, so second half is next
        DataBuffer secondHalfFkp = new DataBuffer(FKP_SIZE, false);
        
        if (mCachedNumRanges <= 1) {
            // should never be splitting cached fkp's with this few ranges
            throw new WordToGoException(WordToGoErrors.CANNOT_SPLIT_FKP);
        }
        
        secondHalfFkp.setLength(FKP_SIZE);
        
        // The final FC offset is the end of the range, so for the first half include
        // that offset as well even though it technically begins the next range.
        
        // transfer the property range data to the new FKPs
        transferCachedFkpRanges(firstHalfFkp, 0, numFirstHalfRanges);
        transferCachedFkpRanges(secondHalfFkp, numFirstHalfRanges, mCachedNumRanges);

        // the second half replaces the old fkp in the store, mark it as edited
        mFkps.setElementAt(secondHalfFkp, mCachedBinTableIndex + 1);
        markPageDirty(mCachedBinTableIndex + 1);

        // finally, clear the cache
        clearCache();
    }
    
    private void transferCachedFkpRanges(DataBuffer newFkp, int rangeStartIndex,
                                        int rangeEndIndex) throws EOFException {
    /*
        Copies the property ranges from rangeStartIndex up to (not including)
        rangeEndIndex of the <current> cached FKP into the new FKP.
    */
    
        int numNewRanges = rangeEndIndex - rangeStartIndex;
        int i, j, grpprlOffsetPos, offsetSize;
        
        byte[] newFkpBytes;
        int newBytesStart;
        int fullGrpprlLength, grpprlLength;
        int newGrpprlOffset;
        
        int minGrpprlOffset = FKP_SIZE - 1;
        
        if (mType == Fib.PLCF_BTE_PAPX) offsetSize = PHE_SIZE + 1;
        else offsetSize = 1;
        
        // write the FC offsets for the new range
        newFkpBytes = newFkp.getArray();
        newBytesStart = newFkp.getArrayStart();
        
        newFkp.setPosition(0);
        
        for (i = rangeStartIndex; i <= rangeEndIndex; i++) {
            newFkp.writeInt(mCachedFCOffsets[i]);
        }
    
        grpprlOffsetPos = newFkp.getPosition();
        
        for (i = rangeStartIndex; i < rangeEndIndex; i++) {
            if (mCachedGrpprlOffsets[i] != 0) {
                // see if another range has the same offset
                
                int matchingIndex = -1;
                
                for (j = rangeStartIndex; j < i; j++) {
                    if (mCachedGrpprlOffsets[j] == mCachedGrpprlOffsets[i]) {
                        matchingIndex = j;
                        break;
                    }
                }
                
                if (matchingIndex != -1) {
                    // don't need to duplicate the same grpprl, so just reuse
                    // the same address in the new FKP
                    
                    // get position of matching index
                    int matchingGrpprlOffsetPos =
                                    grpprlOffsetPos - ((i - matchingIndex) * offsetSize);
                    
                    newFkpBytes[newBytesStart + grpprlOffsetPos] =
                                    newFkpBytes[newBytesStart + matchingGrpprlOffsetPos];
                } else {
                    grpprlLength = readGrpprlLength(mCachedFkp, mCachedGrpprlOffsets[i] << 1);
                    fullGrpprlLength = getFullRequiredGrpprlLength(grpprlLength);
                    newGrpprlOffset = minGrpprlOffset - fullGrpprlLength;
                    
                    if (newGrpprlOffset % 2 != 0) {
                        newGrpprlOffset--;
                    }

                    minGrpprlOffset = newGrpprlOffset;                
                    writeGrpprlLength(newFkp, newGrpprlOffset, grpprlLength);

                    newFkp.write(mCachedFkp, grpprlLength);

                    // now update the grpprl offset for the entry
                    newFkpBytes[newBytesStart + grpprlOffsetPos] = (byte)(newGrpprlOffset >> 1);
                }
            } else {
                // entry should have an offset of 0 for this range
                newFkpBytes[newBytesStart + grpprlOffsetPos] = 0;
            }
            
            grpprlOffsetPos += offsetSize;
        }
        
        newFkpBytes[FKP_SIZE - 1] = (byte)numNewRanges;
    }
    
    protected void clearCache() {
        mCachedFCStart = -1;
        mCachedFCEnd = -1;
        mCachedBinTableIndex = -1;
    }
    
    protected DataBuffer createNewFkp(int endFC) {
        DataBuffer newFkp = new DataBuffer(FKP_SIZE, false);
        int index = Arrays.binarySearch(mBinTableOffsets.getArray(), endFC, 0,
                                           mBinTableOffsets.size());
        
        if (index >= 0) {
            // an item where the endFC precisely matches the FC offset is an error.
            throw new WordToGoException(WordToGoErrors.DUPLICATE_FKP_LOCATION);
        }

        index = -index - 2;
        
        newFkp.setLength(FKP_SIZE);
        mFkps.insertElementAt(newFkp, index);
        
        mNumNewPages++;

        mBinTableOffsets.insertElementAt(endFC, index + 1);

        // new pages get negative page numbers until setFirstNewPageIndex()
        mBinTablePages.insertElementAt(-mNumNewPages, index);
        
        return newFkp;
    }
    
    protected void setCachedFkpEntryCount(int newCount) {
        int oldPos = mCachedFkp.getPosition();
        mCachedFkp.setPosition(FKP_SIZE - 1);
        mCachedFkp.writeByte(newCount);
        mCachedFkp.setPosition(oldPos);
        mCachedNumRanges = newCount;
    }
    
    //-------------------------------------------------------------------------------------
    // Verification utilities
    //-------------------------------------------------------------------------------------
    
    void verifyDataIntegrity(int maxFC) throws EOFException {
        int numFKPs = mBinTableOffsets.size() - 1;
        int i, j;
        
        int[] binTableOffsets = mBinTableOffsets.getArray();
        int prevBinTableFC = -1;
        int currFkpEntryFC;
        int prevFkpEntryFC;
        
        if (mCachedBinTableIndex >= numFKPs) {
            // cached fkp must be within the bounds of the bintable
            
            Debug.debug_assert(false, this,
                        "Cached bin table index is too high in verifyDataIntegrity()");
        }
        
        // check bin table entries
        for (i = 0; i <= numFKPs; i++) {
            if (binTableOffsets[i] <= prevBinTableFC) {
                Debug.debug_assert(false, this,
                            "Bin table offsets out of order in verifyDataIntegrity()");
            }
            
            if (binTableOffsets[i] > maxFC) {
                Debug.debug_assert(false, this,
                            "Bin table offsets too high in verifyDataIntegrity()");
            }
            
            if (i < numFKPs) {
                DataBuffer fkp = (DataBuffer)mFkps.elementAt(i);
                int savePos = fkp.getPosition();
                
                fkp.setPosition(FKP_SIZE - 1);
                int numEntries = fkp.readUnsignedByte();
                fkp.setPosition(0);
                
                prevFkpEntryFC = -1;
                // check entry values & ordering
                
                for (j = 0; j <= numEntries; j++) {
                    currFkpEntryFC = fkp.readInt();
                    if (currFkpEntryFC < prevFkpEntryFC) {
                        Debug.debug_assert(false, this,
                            "FKP offsets out of order in verifyDataIntegrity()");
                    }
                    
                    if (currFkpEntryFC > maxFC) {
                        Debug.debug_assert(false, this,
                            "FKP offsets too high in verifyDataIntegrity()");
                    }
                    
                    if (j == 0 && currFkpEntryFC != binTableOffsets[i]) {
                        Debug.debug_assert(false, this,
                            "FKP start mismatches bin table in verifyDataIntegrity()");
                    }
                    
                    if (j == numEntries && currFkpEntryFC != binTableOffsets[i + 1]) {
                        Debug.debug_assert(false, this,
                            "FKP end mismatches bin table in verifyDataIntegrity()");
                    }
                    
                    prevFkpEntryFC = currFkpEntryFC;
                }
                
                // check for correct values in the cache
                if (mCachedBinTableIndex == i) {
                    if (mCachedFCStart != binTableOffsets[i]) {
                        Debug.debug_assert(false, this,
                            "Cache start does not equal FKP start in verifyDataIntegrity()");
                    }
                    
                    if (mCachedFCEnd != binTableOffsets[i + 1]) {
                        Debug.debug_assert(false, this,
                            "Cache end does not equal FKP end in verifyDataIntegrity()");
                    }
                    
                    if (mCachedFkp != (DataBuffer)mFkps.elementAt(i)) {
                        Debug.debug_assert(false, this,
                            "Cached FKP is not correct in verifyDataIntegrity()");
                    }
                    
                    if (mCachedNumRanges != numEntries) {
                        Debug.debug_assert(false, this,
                            "Cached FKP entry count is not correct in verifyDataIntegrity()");
                    }
                    
                    int cacheVal;
                    
                    fkp.setPosition(0);
                    for (j = 0; j <= numEntries; j++) {
                        if (mCachedFCOffsets[j] != fkp.readInt()) {
                            Debug.debug_assert(false, this,
                                "Cached FKP FC offset does not equal actual offset " +
                                "in verifyDataIntegrity()");
                        }
                    }
                    for (j = 0; j < numEntries; j++) {
                        cacheVal = mCachedGrpprlOffsets[j];
                        
                        if (cacheVal != fkp.readUnsignedByte()) {
                            Debug.debug_assert(false, this,
                                "Cached FKP grpprl offset does not equal actual offset " +
                                "in verifyDataIntegrity()");
                        }
                        
                        if (mType == Fib.PLCF_BTE_PAPX) {
                            //skip the rest of the PHE
                            fkp.skipBytes(PHE_SIZE);
                        }
                    }
                }
                
                fkp.setPosition(savePos);  // restore original position
                prevBinTableFC = binTableOffsets[i];
            }
        }
    }

    protected abstract DataBuffer createDefaultFKP(int fcMin, int fcMax);
}
