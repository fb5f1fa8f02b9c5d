package com.quanetro.dxtg.stg;
import com.quanetro.dxtg.common.Debug;
import com.quanetro.dxtg.common.FileUtils;
import com.quanetro.dxtg.common.ProgressCallback;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.stg.recalc.values.CellArea;
import com.quanetro.dxtg.stg.recalc.values.ErrorValue;
import com.quanetro.dxtg.stg.recalc.values.ValueUtilities;
import com.quanetro.dxtg.stg.stgfile.Cell;
import com.quanetro.dxtg.stg.stgfile.CellRange;
import com.quanetro.dxtg.stg.stgfile.CellRef;
import com.quanetro.dxtg.stg.stgfile.ExternSheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;
import com.quanetro.dxtg.stg.stgfile.SupportingBook;
import java.util.Vector;

/**
 * SheetToGoModel abstracts all access to the Workbook
 */
public class SheetToGoModel implements DataProvider {
    private ResourceManager mResourceManager;

    // information about the last find
    private FindState mFindState = new FindState();

    /**
     * Keeps track of the changes in the workbook for undo/redo.
     */
    private ChangeHandler mChangeHandler = new ChangeHandler();

    // type of the linked change currently being recorded
    private int mCurrChangeType;

    /** used in replaceAll() to record the first matching cell */
    private Cell mFirstEqualCellInReplaceAll = null;

    /** used in replaceAll() to record the first matching cell that could not be replaced */
    private Cell mFirstEqualButNotReplacedCell = null;

    /** keep track of number of replaces we made */
    private int mReplacesInReplaceAll = 0;

    /** true while replaceAll() is running */
    private boolean mInReplaceAll = false;

    private SheetToGoFile mFile;

    /////////////////////////////////////////////////////////////////////////
    // Chart data
    ////////////////////////////////////////////////////////////////////////

    /**
     * Extract cell information (ref or area) from a formula byte array.
     * This may be used for getting information from binary chart formulas. At this time,
     * we expect all these to be of the ref or area type.
     *
     * @formula		: the formula to extract cell information from
     * @return 		: CellRef or CellArea object.
     */
    private Object extractCellInfoFromFormula(byte[] formula) {

        int offset = 0;
        Object cellInfo = null;
        CellRef cellRef = null;

        try {
            // Tokens are read in order, and each ref or area overwrites cellInfo, so the last one
            // wins. An unknown token returns null at once, and an empty array returns null. A
            // formula cut off partway through a token throws, is caught below, and returns
            // whatever cellInfo held by then.
            while (offset < formula.length) {
                // Check the item. Remember its signed.
                int unsignedByte = (int) (formula[offset++] & 0xFF);

                // See if theres or'ed in high bit or not so we know
                // how to mask off the base parse token.
                if ((unsignedByte & 0x40) > 0) {
                    // If bit 0x40 is set, bit 0x20 is forced on before masking with 0x3f, so both
                    // token variants collapse to one base code. Example: 0x5A becomes 0x7A, and
                    // 0x7A & 0x3f = 0x3A = 58, the same base code that 0x3A itself gives.
                    unsignedByte = unsignedByte | 0x20;
                }

                // Examine the base parse token. Then get it if we found one we know.
                exec_parse:
                {
                    switch (unsignedByte & 0x3f) {
                        case 58:
                            // REF STUFF
                            int sheetNum = (formula[offset++] << 8) & 0xFF00;
                            sheetNum |= formula[offset++] & 0xFF;
                            int firstSheet = getFirstExternSheet(sheetNum);
                            int lastSheet = getLastExternSheet(sheetNum);

                            // chart formula got linked to multiple sheets
                            if (firstSheet == lastSheet) {
                                cellRef = ValueUtilities.getCellRef();
                                cellRef.sheet = firstSheet;
                                // An extern sheet that cannot be resolved (-1) makes the whole
                                // formula yield null.
                                if (cellRef.sheet == -1) {
                                    return null;
                                }

                                // After the 2-byte sheet index, a ref holds 1 flag byte and then
                                // row and column as 4-byte big-endian ints, 9 bytes in all. An
                                // area holds two such groups, 18 bytes after its sheet index.
                                cellRef.flags = formula[offset++] & 0xff;
                                cellRef.row = (formula[offset++] << 24) & 0xFF000000;
                                cellRef.row |= (formula[offset++] << 16) & 0x00FF0000;
                                cellRef.row |= (formula[offset++] << 8) & 0x0000FF00;
                                cellRef.row |= formula[offset++] & 0xFF;
                                cellRef.col = (formula[offset++] << 24) & 0xFF000000;
                                cellRef.col |= (formula[offset++] << 16) & 0x00FF0000;
                                cellRef.col |= (formula[offset++] << 8) & 0x0000FF00;
                                cellRef.col |= formula[offset++] & 0xFF;

                            }
                            // 3d charts not yet supported
                            else {
                                Debug.debug_assert(false, "3D chart formula spans multiple sheets!");
                            }

                            cellInfo = cellRef;
                            // If either row/cell relative flag is set, it won't match the
                            // CellRef that may be in the row/column. For now, assert this case
                            // in debug.
                            if (cellRef.colRelative() || cellRef.rowRelative()) {
                                Debug.debug_assert(false, "Oh No! handle relative row/col references in extractCellInfoFromFormula - cellRef");
                            }
                            break exec_parse;

                        case 59:
                            // AREA STUFF
                            CellArea cellArea = ValueUtilities.getCellArea();
                            sheetNum = (formula[offset++] << 8) & 0xFF00;
                            sheetNum |= formula[offset++] & 0xFF;
                            cellArea.startSheet = getFirstExternSheet(sheetNum);
                            cellArea.endSheet = getLastExternSheet(sheetNum);

                            if ((cellArea.startSheet == -1)
                                    || (cellArea.endSheet == -1)) {
                                return null;
                            }
                            cellArea.startFlags = formula[offset++] & 0xff;
                            cellArea.startRow = (formula[offset++] << 24) & 0xFF000000;
                            cellArea.startRow |= (formula[offset++] << 16) & 0x00FF0000;
                            cellArea.startRow |= (formula[offset++] << 8) & 0x0000FF00;
                            cellArea.startRow |= formula[offset++] & 0xFF;
                            cellArea.startCol = (formula[offset++] << 24) & 0xFF000000;
                            cellArea.startCol |= (formula[offset++] << 16) & 0x00FF0000;
                            cellArea.startCol |= (formula[offset++] << 8) & 0x0000FF00;
                            cellArea.startCol |= formula[offset++] & 0xFF;
                            cellArea.endFlags = formula[offset++] & 0xff;
                            cellArea.endRow = (formula[offset++] << 24) & 0xFF000000;
                            cellArea.endRow |= (formula[offset++] << 16) & 0x00FF0000;
                            cellArea.endRow |= (formula[offset++] << 8) & 0x0000FF00;
                            cellArea.endRow |= formula[offset++] & 0xFF;
                            cellArea.endCol = (formula[offset++] << 24) & 0xFF000000;
                            cellArea.endCol |= (formula[offset++] << 16) & 0x00FF0000;
                            cellArea.endCol |= (formula[offset++] << 8) & 0x0000FF00;
                            cellArea.endCol |= formula[offset++] & 0xFF;
                            cellInfo = cellArea;
                            if (cellArea.startRowRelative() || cellArea.endRowRelative()
                                    || cellArea.startColRelative() || cellArea.endColRelative()) {
                                Debug.debug_assert(false, "Oh No! handle relative row/col references in extractCellInfoFromFormula - cellarea");
                            }
                            break exec_parse;

                        // Tokens 60 and 61 yield ErrorValue.ERROR_REF, so callers must accept an
                        // ErrorValue as well as a CellRef, a CellArea or null.
                        case 60:
                        case 61:
                            return ErrorValue.ERROR_REF;

                        default:
                            return null;
                    }
                }
            }
        } catch (Throwable ignore) {
            // Just in case. Won't bother user if something goes wrong
            // with extraction of a link from a chart formula. Just won't
            // be able to tell user what its linked to.
            Debug.debug_assert(false, "Exception thrown during binary chart formula loading");
        }
        return cellInfo;
    }

    /**
     * Get a list of ChartFonts Usage information for a sheet.
     */
    @Override
    public synchronized Vector getChartFonts(int sheetIndex) {
        return mFile.mSheets[sheetIndex].chartFonts;
    }

    /**
     * Get the token array for a name
     */
    public synchronized byte[] getNameFormula(int nameIndex) {
        return mFile.mDefinedNames[nameIndex].formula;
    }

    /**
     * Copies the externsheet record, and the supporting book
     * for a given externsheet index.
     */
    @Override
    public synchronized void getExternSheet(int externSheetIndex,
                                            ExternSheet externSheet, SupportingBook supportingBook) {
        mFile.mExternSheets[externSheetIndex].copy(externSheet);
        // externSheet is filled first because its supbookIndex selects which supporting book to
        // copy.
        mFile.mSupportingBooks[externSheet.supbookIndex].copy(supportingBook);
    }

    /**
     * find a sheet index given its name, and supporting book
     * this is used to get the sheet indexes straight out of external references
     *
     * @param name	the name of the sheet to find
     * @param supbookIndex the supporting book index, or -1 for the local book
     * @return the sheet index, or -1 if none exists
     */
    @Override
    public synchronized int findSheetByName(String name, int supbookIndex) {

        int result = -1;
        // This lookup may append a self-referential supporting book as a side effect, even when
        // searching an external book.
        int ownerBook = getSelfReferentialSupportingBookIndex();
        if ((supbookIndex == -1) || (supbookIndex == ownerBook)) {
            int sheetCnt = mFile.mSheets.length;
            for (int ecount = 0; ecount < sheetCnt; ecount++) {
                if (mFile.mSheets[ecount].sheetName.equalsIgnoreCase(name)) {
                    result = ecount;
                    break;
                }
            }
        } else {
            // Any exception while reading the sheet list leaves result at -1.
            try {
                int sheetCnt = mFile.mSupportingBooks[ownerBook].sheetCount;
                String sheetNames[] = mFile.mSupportingBooks[ownerBook].sheetNames;
                for (int ecount = 0; ecount < sheetCnt; ecount++) {
                    if (sheetNames[ecount].equalsIgnoreCase(name)) {
                        result = ecount;
                        break;
                    }
                }

            } catch (Exception ignore) {
            }
        }
        return result;
    }

    /**
     * get the externsheet index for a sheet range in the local book,
     * adding a new externsheet if none matches
     */
    public synchronized int getExternSheetIndex(int firstTab, int lastTab) {
        return getExternSheetIndex(firstTab, lastTab, -1);
    }

    /**
     * get the externsheet index for a sheet range in a supporting book,
     * adding a new externsheet if none matches
     */
    @Override
    public synchronized int getExternSheetIndex(int firstTab, int lastTab, int supBookIndex) {
        // get the selfreferential supportingbook. add it if necessary
        if (supBookIndex == -1) {
            // -1 is mapped to the local book, which is created if the file has none.
            supBookIndex = getSelfReferentialSupportingBookIndex();
        }

        // see if this exact ref exists in the existing externsheet list
        int result = -1;
        int exCount = mFile.mExternSheetCount;
        // Only the first mExternSheetCount entries are live. An existing entry with the same first
        // tab, last tab and book is reused, so each range keeps one index.
        for (int ecount = 0; ecount < exCount; ecount++) {
            if (mFile.mExternSheets[ecount].firstTabIndex == firstTab) {
                if (mFile.mExternSheets[ecount].lastTabIndex == lastTab) {
                    if (mFile.mExternSheets[ecount].supbookIndex == supBookIndex) {
                        result = ecount;
                        break;
                    }
                }
            }
        }

        // add the new match
        if (result == -1) {
            // The new entry's index is the count taken before it is incremented.
            int newExIndex = mFile.mExternSheetCount;
            ExternSheet newExternSheet = new ExternSheet();
            newExternSheet.supbookIndex = supBookIndex;
            newExternSheet.firstTabIndex = firstTab;
            newExternSheet.lastTabIndex = lastTab;
            mFile.mExternSheets = (ExternSheet[]) Arrays.add(
                    mFile.mExternSheets, newExternSheet, true);
            mFile.mExternSheetCount++;
            result = newExIndex;
        }

        return result;
    }

    /**
     * Get the external name (extern name) string index given an extern sheet.
     *
     * @param name 	 	: contains the name to look up.
     * @param sheetIndex 	: contains the sheet index this name is scoped to.
     * @param supbookIndex	: the supporting book this name will be looked up in.
     * @return int	 	: result of search, -1 if not found, or the index to return.
     */
    @Override
    public int getExternNameIndex(String name, int sheetIndex, int supbookIndex) {

        SupportingBook s = mFile.mSupportingBooks[supbookIndex];
        int globalMatch = -1;
        // A match scoped to sheetIndex returns at once. A name with sheet index -1 is global and
        // is returned only if no scoped match exists, and the last such global match wins.
        for (int i = 0; i < s.externNameCount; i++) {
            if (s.externNames[i].equalsIgnoreCase(name)) {
                if (s.externNameSheetIndexes[i] == -1) {
                    globalMatch = i;
                } else if (s.externNameSheetIndexes[i] == sheetIndex) {
                    return i;
                }
            }
        }

        return globalMatch;
    }

    @Override
    public boolean isTranslationDataProvider() {
        return false;
    }

    /**
     * makes sure there is a self referential supporting book in the file,
     * adding one if necessary. Returns that index.
     */
    private int getSelfReferentialSupportingBookIndex() {
        int foundIndex = -1;
        for (int ecount = 0; ecount < mFile.mSupportingBookCount; ecount++) {
            if (mFile.mSupportingBooks[ecount].selfReferential) {
                foundIndex = ecount;
                break;
            }
        }
        if (foundIndex == -1) {
            foundIndex = mFile.mSupportingBookCount;
            SupportingBook sb = new SupportingBook();
            sb.selfReferential = true;
            mFile.mSupportingBooks = (SupportingBook[]) Arrays.add(
                    mFile.mSupportingBooks, sb, true);
            mFile.mSupportingBookCount++;
        }
        return foundIndex;
    }

    /**
     * returns a name from its integer index.
     */
    @Override
    public synchronized String getDefinedName(int nameIndex) {
        return mFile.mDefinedNames[nameIndex].name;
    }

    /**
     * returns the name of the local sheet for a name, or null if no local
     * sheet or if the local sheet is unknown
     */
    @Override
    public synchronized String getDefinedNameSheet(int nameIndex) {
        // Returns null when the name has no extern sheet or its extern sheet's first tab is -1.
        return (mFile.mDefinedNames[nameIndex].externSheetIndex != -1) ?
                (mFile.mExternSheets[mFile.mDefinedNames[nameIndex].externSheetIndex].
                        firstTabIndex == -1 ? null :
                        mFile.mSheets[mFile.mExternSheets[mFile.mDefinedNames[
                                nameIndex].externSheetIndex].firstTabIndex].sheetName) :
                null;
    }

    /**
     * find a defined name given its name, and the associated local sheet
     *
     * @param name		the name of the name to find
     * @param sheetIndex  the index of the local sheet of the name
     * @return the defined name index, or -1 if none exists
     */
    @Override
    public synchronized int getDefinedNameIndex(String name, int sheetIndex) {
        // from the ones that match, find the one with the requested
        // sheet, or the one that matches, and has no locality
        int globalNameIndex = -1;
        int ncount = mFile.mDefinedNameCount;
        // This uses the same precedence as getExternNameIndex: a match on sheetIndex wins at once,
        // otherwise the last global match (extern sheet -1) is returned.
        for (int ecount = 0; ecount < ncount; ecount++) {
            if (mFile.mDefinedNames[ecount].name.equalsIgnoreCase(name)) {
                if (mFile.mDefinedNames[ecount].externSheetIndex == -1) {
                    globalNameIndex = ecount;
                } else if (mFile.mExternSheets[mFile.mDefinedNames[ecount].
                        externSheetIndex].firstTabIndex == sheetIndex) {
                    return ecount;
                }
            }
        }
        return globalNameIndex;
    }

    /**
     * a name is supported if only the types we currently understand are used
     * in the definition of this name
     */
    @Override
    public synchronized boolean isDefinedNameSupported(int nameIndex) {
        return mFile.mDefinedNames[nameIndex].supported;
    }

    @Override
    public synchronized String getWorkbookName() {
        String fname = getOpenDocumentPath();
        return FileUtils.getBasename(fname);
    }

    String getDefaultFindString() {
        return mFindState.findString;
    }

    /**
     * A find-state sheet of -1 means no search is under way.
     */
    boolean findStarted() {
        return mFindState.sheet != -1;
    }

    // allows the user to find a string within the sheets
    int find(String findString, int flags, ProgressCallback progress) {
        // Returns 0 and selects the cell on a match. On an empty string or no match it returns 4
        // and resets the find state, so findNext will not continue.
        int retVal = 4;

        if (findString.length() > 0 && internalFind(findString, flags, progress)) {
            selectFoundCell();
            retVal = 0;
        } else {
            mFindState.reset();
        }

        return retVal;
    }

    // moves cursor to the next cell, which contains the string
    int findNext(ProgressCallback progress) {
        // Returns 1 and shows message 18 when no find is under way or no further match exists, and
        // the find state is reset in that case.
        int retVal = 1;

        if (findStarted() && internalFind(mFindState.findString, mFindState.flags, progress)) {
            selectFoundCell();
            retVal = 0;
        } else {
            mFindState.reset();
            mResourceManager.displayMessageLater(18);
        }

        return retVal;
    }


    public int replace(String findString, String replaceString, int flags,
                       ProgressCallback progress) {
        // result starts at 1, so a null or empty find string ends the linked change normally
        // rather than canceling it.
        int result = 1;
        // Every path below must close this linked change with cancelLinkedChange or
        // endLinkedChange.
        startLinkedChange(2);

        if ((findString == null) || (findString.length() == 0)) {
            mResourceManager.displayMessageLater(18);
        } else if (replaceString != null) {
            result = internalReplace(findString, replaceString, flags, progress);

            // if we found a string to replace then we do the replace,
            // then mark the selection
            if (result == 0) {
                selectFoundCell();
            }
        }

        // Results 2 (too long) and 3 (parse failure) discard the recorded change.
        if ((result == 3) ||
                (result == 2)) {
            cancelLinkedChange();
        } else {
            endLinkedChange();
        }

        return result;
    }

    public int replaceAll(String findString, String replaceString, int flags,
                          ProgressCallback progress) {
        int result = -1;
        startLinkedChange(2);
        // Both remembered cells are reset for this run, and internalReplace reads a row and column
        // of -1 as not yet recorded.
        mFirstEqualCellInReplaceAll = new Cell();
        mFirstEqualButNotReplacedCell = new Cell();
        mReplacesInReplaceAll = 0;

        if ((findString != null) && (findString.length() > 0)) {
            if (replaceString != null) {
                mInReplaceAll = true;
                // result starts at -1, so the loop runs at least once. A result of 0 means another
                // match was found, so the loop goes round again.
                while ((result != 1) &&
                        (result != 2) &&
                        (result != 3) &&
                        (result != 4)) {
                    result = internalReplace(findString, replaceString, flags, progress);
                }
                mInReplaceAll = false;
            }
        }

        // A result of 2 becomes 0 and 3 becomes a fixed negative code. Anything else gives the
        // replacement count if endLinkedChange succeeds, otherwise 0.
        if (result == 2) {
            cancelLinkedChange();
            result = 0;
        } else if (result == 3) {
            cancelLinkedChange();
            result = -1168197103;
        } else {
            result = endLinkedChange() ? mReplacesInReplaceAll : 0;
        }
        return result;
    }


    /**
     * Replaces every occurrence in the active cell, then searches for the next match only when
     * progress is non-null. Flags: 2 formulas, 0x20 case sensitive, 0x10 whole cell, and 1 limits
     * internalFind to one sheet. Returns 0 when another match was found, and 1 when this call
     * replaced something or replaceAll came back to a remembered cell. Returns 2 when the text is
     * too long or not committed, 3 when it does not parse, and 4 when nothing was replaced or
     * found. With a null callback, replaceAll stops after one call.
     */
    private int internalReplace(String findString, String replaceString, int flags,
                                ProgressCallback progress) {
        int currSheet = mFile.getActiveSheet();
        Cell curCell = new Cell();
        StringBuffer cellString = new StringBuffer();
        String cellStringStr = null;
        String cellStringCompare = null;
        String findStringCompare = null;
        boolean found = false;
        boolean replaced = false;

        // search option flags
        boolean formulas = (flags & 2) != 0;
        boolean caseSensitive = (flags & 0x20) != 0;
        boolean wholeWords = (flags & 0x10) != 0;

        Debug.debug_assert(formulas, "Not replacing in 'Formulas'. Comments and Values should not be replaceable");

        // get current cell contents
        getActiveCell(curCell);
        CellDisplay.getEntryFieldString(this, curCell, cellString);

        // if we have a string to find, and there is room for it in the cell
        if ((cellString != null) &&
                (cellString.length() >= findString.length())) {
            cellStringStr = cellString.toString();

            // case insensitive search compares upper case copies
            if (caseSensitive) {
                findStringCompare = findString;
                cellStringCompare = cellStringStr;
            } else {
                cellStringCompare = cellStringStr.toUpperCase();
                findStringCompare = findString.toUpperCase();
            }

            int index = cellStringCompare.indexOf(findStringCompare);
            if (index != -1) {
                // for an entire cell match the whole contents have to be checked
                if (wholeWords) {
                    found = confirmEntireCellMatch(findString, cellStringCompare, index, formulas, curCell);
                } else {
                    found = true;
                }
            }

        }

        // catch the infinite replace problem in replace all
        if (found) {
            // During replaceAll the first matching cell is remembered, and meeting it again
            // returns 1, which ends the replaceAll loop. Without this, replacing "a" with "aa"
            // would keep matching the same cell forever. A row and column of -1 mean no cell is
            // recorded yet.
            if (mInReplaceAll) {
                // this is the first time in here, so we store this location
                // and if we pass it again we will be all set
                if ((mFirstEqualCellInReplaceAll.row == -1) &&
                        (mFirstEqualCellInReplaceAll.column == -1)) {
                    mFirstEqualCellInReplaceAll.row = curCell.row;
                    mFirstEqualCellInReplaceAll.column = curCell.column;
                    mFirstEqualCellInReplaceAll.sheet = curCell.sheet;
                } else if ((mFirstEqualCellInReplaceAll.row == curCell.row) &&
                        (mFirstEqualCellInReplaceAll.column == curCell.column) &&
                        (mFirstEqualCellInReplaceAll.sheet == curCell.sheet)) {
                    // we've reached the first equal cell again, so
                    // stop the replace all
                    return 1;
                } else if ((mFirstEqualButNotReplacedCell.row == curCell.row) &&
                        (mFirstEqualButNotReplacedCell.column == curCell.column) &&
                        (mFirstEqualButNotReplacedCell.sheet == curCell.sheet)) {
                    // we cannot continue, the only choice is to return so
                    // we do not lock up
                    return 1;
                }
            }

            // one or more match(es), so replace them all
            int currIndex = 0;
            IntVector matchIndexes = new IntVector();

            // get all match indexes
            boolean doneChecking = false;
            int tempIndex = currIndex;
            while (doneChecking == false) {
                // Matches never overlap, because after a hit the search resumes past its end. For
                // example, "aaaa" with "aa" gives indexes 0 and 2, not 0, 1 and 2.
                tempIndex = cellStringCompare.indexOf(findStringCompare, tempIndex);
                if (tempIndex == -1) {
                    doneChecking = true;
                } else {
                    matchIndexes.addElement(tempIndex);
                    tempIndex = tempIndex + findStringCompare.length();
                }
            }

            // for each found string, replace (use the string for the computation)
            for (int scount = (matchIndexes.size() - 1); scount >= 0; scount--) {
                // replace that string
                int curMatchIndex = matchIndexes.elementAt(scount);
                // Matches are spliced from the last back to the first, so the indexes of earlier
                // matches still point at unchanged text. Example: "a-b-a" with find "a" and
                // replace "xyz" gives "a-b-xyz" at index 4 first, then "xyz-b-xyz" at index 0.
                String wordUpToReplace = "";
                String wordAfterReplace = "";
                if (curMatchIndex != 0) {
                    wordUpToReplace = cellStringStr.substring(0, curMatchIndex);
                }

                if ((curMatchIndex + findStringCompare.length()) != cellStringStr.length()) {
                    wordAfterReplace = cellStringStr.substring(
                            (curMatchIndex + findStringCompare.length()), (cellStringStr.length()));
                }

                cellStringStr = wordUpToReplace + replaceString + wordAfterReplace;
            }

            if (matchIndexes.size() > 0) {
                // try to lay the new cell
                CellRef parseAnchor = new CellRef();
                CellParseResult parseResult = new CellParseResult();
                // cellContents is what gets committed below. The length test allows at most 32766
                // characters, and because it comes first in the &&, the commit is skipped entirely
                // when the text is too long. A too-long or uncommitted result returns 2, which
                // cancels the linked change.
                StringBuffer cellContents = new StringBuffer(cellStringStr);

                parseAnchor.sheet = curCell.sheet;
                parseAnchor.row = curCell.row;
                parseAnchor.col = curCell.column;
                parseAnchor.flags = 0;
                if (CellParser.parseCell(this, cellContents, parseAnchor, parseResult) == false) {
                    // During replaceAll the first cell whose new text will not parse is
                    // remembered, so a later visit to it returns 1 above. Returning 3 makes
                    // replace and replaceAll cancel the whole linked change.
                    if (mInReplaceAll) {
                        if (mFirstEqualButNotReplacedCell.row == -1) {
                            mFirstEqualButNotReplacedCell.row = curCell.row;
                            mFirstEqualButNotReplacedCell.column = curCell.column;
                            mFirstEqualButNotReplacedCell.sheet = curCell.sheet;
                        }
                    }
                    return 3;
                }

                // make sure we can fit the result
                // (replacing matches could have expanded the size of the
                // cell past 32766 characters, so check before replacing)
                if ((cellStringStr.length() < 32767) &&
                        prvCommitCellEntryField(curCell, cellContents)) {
                    replaced = true;

                    if (mInReplaceAll) {
                        mReplacesInReplaceAll++;
                    }

                    // track the replace for undo/redo unless the current
                    // linked change type is 3
                    if (mCurrChangeType != 3) {
                        CellRange cr = new CellRange();
                        cr.rowAnchor = curCell.row;
                        cr.columnAnchor = curCell.column;
                        cr.rowExtension = 0;
                        cr.columnExtension = 0;
                        mChangeHandler.trackReplaceChange(currSheet, flags, cr,
                                findString, replaceString);
                    }
                } else {
                    // the change doesn't fit, stop here
                    return 2;
                }
            }
        }

        // with a progress callback, look for the next matching cell
        return (progress != null && internalFind(findString, flags, progress)) ? 0 : (replaced ? 1 : 4);
    }


    /**
     * @return true if a match was found
     */
    boolean internalFind(String findString, int flags, ProgressCallback progress) {
        boolean found = false;
        // Flag bit 1 restricts the search to one sheet; otherwise every sheet is a candidate.
        int numberOfSheets = (flags & 1) != 0 ? 1 : mFile.mSheets.length;

        // An empty string returns false without touching the find state.
        if (findString.length() == 0) {
            found = false;
        } else {
            // search one extra sheet when the find state was not set up afresh
            if (!prepareFindState(findString, flags)) {
                numberOfSheets += 1;
            }

            // need to loop over all sheets if find() is used
            boolean doneHooonce = false;
            while (!doneHooonce && numberOfSheets > 0) {
                // only search supported sheets
                if (isSupportedSheet(mFindState.sheet)) {
                    // however, if we've advanced around to our original search start,
                    // then we need to search until that bound
                    if (!mFindState.loopedAround()) {
                        found = findWithinSheet(false, progress);
                    }

                    if (!found) {
                        found = findWithinSheet(true, progress);
                    }
                }

                // If we're here and haven't found anything, then we need to move on to
                // the next sheet.
                if (!found) {
                    // Each sheet without a match counts down numberOfSheets, so the loop ends with
                    // found false after that many advances.
                    mFindState.advanceToNextSheet(mFile);
                    numberOfSheets--;
                } else {
                    doneHooonce = true;
                }
            }
        }

        return found;
    }
}
