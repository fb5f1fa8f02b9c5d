package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.common.Debug;
import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.stg.recalc.RecalculationEngine;
import com.quanetro.dxtg.stg.stgfile.CellRange;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

//================================================================================
//FormulaRefUpdater
//This class handles updating of formula cell references
//================================================================================
class FormulaRefUpdater {
	/**
	 * Marks a ref field the current token doesn't have; helpers test for it before using a field.
	 */
	static final int NOT_SET = Integer.MIN_VALUE;
	SheetToGoModel mModel;

	/**
	 * Methods taking a formulaIndex edit a copy of the stored bytes and hand it to
	 * mModel.getFormulaIndex; the special ones edit the array they are given.
	 */
	FormulaRefUpdater(SheetToGoModel model) {
		mModel = model;
	}

	// updates cell ranges for cutting
	int updateCutRefs(
			int formulaIndex, CellRange cutRect, int cutSheet, int cutRow, int cutColumn,
			int targetSheet, int targetRow, int targetColumn )
	{
		int curRefPtr = 0;
		int formulaLength = mModel.getFormula(formulaIndex).length;
		byte[] formula = new byte[formulaLength];
		int i, ptg, ptgLen;
		int refFlags1, refColumn1, refRow1;
		// The moved formula keeps its relative offsets, so refs outside the cut area would drift
		// with it. Adding source minus target keeps the same cell: a formula moved from row 5 to
		// row 8 with offset +5 (row 10) gets 5 + (5 - 8) = +2, still row 10.
		int rowDiff = cutRow - targetRow;
		int columnDiff = cutColumn - targetColumn;
		boolean formulaChanged = false;

		// work on a copy of the stored formula
		System.arraycopy(mModel.getFormula(formulaIndex), 0, formula, 0, formulaLength);
		while (curRefPtr < formulaLength) {
			ptg = formula[curRefPtr++] & 0xFF;
			// Token bytes with bit 0x40 set are folded onto the 0x20 range before masking, so 0x44
			// becomes 0x64 and then 0x24 (36), the same case as a plain ref.
			ptg = (ptg & 0x40) > 0 ? ptg | 0x20 : ptg;
			ptg = ptg & 0x3F;

			switch (ptg) {
			case 35: // name
				if (cutSheet != targetSheet) {
					// sheet-level names can't follow the cells to another sheet, so they become an error
					int nameId = MemUtils.readShortBE(formula, curRefPtr);
					if (mModel.getDefinedNameSheet(nameId) != null) {
						// The 3-byte name token becomes a 2-byte error token, so the formula
						// shrinks by one. curRefPtr was just past the token byte; one more step
						// puts it past the error token, and the break skips the length lookup for
						// the old token.
						formula = convertNameToError(formula, formulaLength, curRefPtr - 1);
						formulaLength--;
						// skip the error token and its value
						curRefPtr += 1;
						formulaChanged = true;
						break;
					}
				}
				ptgLen = RecalculationEngine.getTokenLength(ptg, formula, curRefPtr);
				curRefPtr += ptgLen;
				break;

			case 36: { // ref
				refFlags1 = formula[curRefPtr];
				refRow1	= MemUtils.readIntBE(formula, curRefPtr + 1);
				refColumn1 = MemUtils.readIntBE(formula, curRefPtr + 5);
				// refs inside the cut area move with it
				boolean refIsInRect = rectContainsRef(cutRect, cutRow, cutColumn, refFlags1, refRow1, refColumn1);
				if (!refIsInRect) {
					// Only relative parts move here, since caresAboutAbsRefs is false and absolute
					// parts already name the right cell. This write must come before
					// convertRefTo3D, which shifts the ref data two bytes further on.
					if (adjustCutCellRef(formula, curRefPtr, rowDiff, columnDiff, refFlags1, refRow1, refColumn1, false))
						formulaChanged = true;
					// Cells left behind stay on cutSheet, so once the formula lives on targetSheet
					// the ref has to name cutSheet explicitly.
					if (cutSheet != targetSheet) {
						// our formula gets longer
						formula = convertRefTo3D(formula, formulaLength, curRefPtr - 1, cutSheet);
						// The returned array is two bytes longer, with a sheet index right after
						// the token byte; length and pointer both step over it so the += 9 below
						// still lands on the next token.
						formulaLength += 2;
						curRefPtr += 2;
						formulaChanged = true;
					}
				}
				// now increment the ptr past the 9 bytes we just read
				curRefPtr += 9;
				break; }

			case 37: { // area
				refFlags1 = formula[curRefPtr];
				refRow1	= MemUtils.readIntBE(formula, curRefPtr + 1);
				refColumn1 = MemUtils.readIntBE(formula, curRefPtr + 5);

				int refFlags2 = formula[curRefPtr + 9];
				int refRow2 = MemUtils.readIntBE(formula, curRefPtr + 10);
				int refColumn2 = MemUtils.readIntBE(formula, curRefPtr + 14);

				boolean refsInRect = false;
				if (rectContainsRef(cutRect, cutRow, cutColumn, refFlags1, refRow1, refColumn1)
						&& rectContainsRef(cutRect, cutRow, cutColumn, refFlags2, refRow2, refColumn2))
					refsInRect = true;

				if (!refsInRect) {
					if (adjustCutCellRef(formula, curRefPtr, rowDiff, columnDiff, refFlags1, refRow1, refColumn1, false))
						formulaChanged = true;
					if (adjustCutCellRef(formula, curRefPtr + 9, rowDiff, columnDiff, refFlags2, refRow2, refColumn2, false))
						formulaChanged = true;

					if (cutSheet != targetSheet) {
						// our formula gets longer
						formula = convertRefTo3D(formula, formulaLength, curRefPtr - 1, cutSheet);
						formulaLength += 2;
						curRefPtr += 2;
						formulaChanged = true;
					}
				}

				// now increment the ptr past the 18 bytes we just read
				curRefPtr += 18;
				break; }

			case 58: { // 3d ref
				int refSheetFirst = mModel.getFirstExternSheet(MemUtils.readShortBE(formula, curRefPtr));
				int refSheetLast = mModel.getLastExternSheet(MemUtils.readShortBE(formula, curRefPtr));
				refFlags1 = formula[curRefPtr + 2];
				refRow1	= MemUtils.readIntBE(formula, curRefPtr + 3);
				refColumn1 = MemUtils.readIntBE(formula, curRefPtr + 7);

				// refs inside the cut area only need their sheet updated
				boolean refIsInRect = false;
				// A ref spanning several sheets, or one on another sheet, never counts as inside
				// the cut area.
				if (refSheetFirst == refSheetLast && refSheetFirst == cutSheet)
					refIsInRect = rectContainsRef(cutRect, cutRow, cutColumn, refFlags1, refRow1, refColumn1);

				if (!refIsInRect) {
					if (adjustCutCellRef(formula, curRefPtr + 2, rowDiff, columnDiff, refFlags1, refRow1, refColumn1, false))
						formulaChanged = true;
				}
				else // it's our sheet, so we MUST update the ref
				{
					// Refs inside the cut area keep their offsets and only get the target sheet's
					// index, since the cells they name now live there.
					if (cutSheet != targetSheet) {
						i = mModel.getExternSheetIndex(targetSheet, targetSheet);
						MemUtils.writeShortBE(i, formula, curRefPtr);
						formulaChanged = true;
					}
				}
				// now increment the ptr past the 11 bytes we just read
				curRefPtr += 11;
				break; }

			case 59: { // 3d area
				int refSheetFirst = mModel.getFirstExternSheet(MemUtils.readShortBE(formula, curRefPtr));
				int refSheetLast = mModel.getLastExternSheet(MemUtils.readShortBE(formula, curRefPtr));

				refFlags1 = formula[curRefPtr+2];
				refRow1	= MemUtils.readIntBE(formula, curRefPtr+3);
				refColumn1 = MemUtils.readIntBE(formula, curRefPtr+7);

				int refFlags2 = formula[curRefPtr+11];
				int refRow2 = MemUtils.readIntBE(formula, curRefPtr+12);
				int refColumn2 = MemUtils.readIntBE(formula, curRefPtr+16);

				// refs inside the cut area only need their sheet updated
				boolean refsInRect = false;
				if (refSheetFirst == refSheetLast && refSheetFirst == cutSheet)
					if (rectContainsRef(cutRect, cutRow, cutColumn, refFlags1, refRow1, refColumn1)
							&& rectContainsRef(cutRect, cutRow, cutColumn, refFlags2, refRow2, refColumn2))
						refsInRect = true;

				if (!refsInRect) {
					if (adjustCutCellRef(formula, curRefPtr+2, rowDiff, columnDiff, refFlags1, refRow1, refColumn1, false))
						formulaChanged = true;
					if (adjustCutCellRef(formula, curRefPtr+11, rowDiff, columnDiff, refFlags2, refRow2, refColumn2, false))
						formulaChanged = true;
				}
				else // it's our sheet, so we MUST update the ref
				{
					if (cutSheet != targetSheet) {
						i = mModel.getExternSheetIndex(targetSheet, targetSheet);
						MemUtils.writeShortBE(i, formula, curRefPtr);
						formulaChanged = true;
					}
				}
				// now increment the ptr past the 20 bytes we just read
				curRefPtr += 20;
				break; }

			default:
				// any other token; we must skip to the next one
				ptgLen = RecalculationEngine.getTokenLength(ptg, formula, curRefPtr);
				curRefPtr += ptgLen;

			} // switch
		} // while

		// Only the copy was edited; the stored formula at formulaIndex is never written, and an
		// unchanged formula keeps its index.
		if (formulaChanged)
			return mModel.getFormulaIndex(formula);
		else
			return formulaIndex; // we didn't change anything
	} // updateCutRefs

	// updates refs in a copied formula for its paste position
	int updateCopiedRefs(int formulaIndex, int copiedSheet, int destSheet, int destRow, int destColumn) {
		// Stored offsets are kept as they are; each relative part is checked from the paste cell,
		// so an offset of -3 pasted at row 1 reaches row -2 and the token becomes its error form.
		int curRefPtr = 0;
		int formulaLength = mModel.getFormula(formulaIndex).length;
		byte[] formula = new byte[formulaLength];
		int ptg, ptgLen;
		int refFlags1, refColumn1, refRow1;
		boolean formulaChanged = false;

		// work on a copy of the stored formula
		System.arraycopy(mModel.getFormula(formulaIndex), 0, formula, 0, formulaLength);
		while (curRefPtr < formulaLength) {
			ptg = formula[curRefPtr++] & 0xFF;
			ptg = (ptg & 0x40) > 0 ? ptg | 0x20 : ptg;
			ptg = ptg & 0x3F;

			switch (ptg) {
			case 36: { // ref
				refFlags1 = formula[curRefPtr];
				refRow1 = MemUtils.readIntBE(formula, curRefPtr + 1);
				refColumn1 = MemUtils.readIntBE(formula, curRefPtr + 5);
				// relative refs that fall off the sheet become #REF!
				if (isRelativeOverflow(destRow, destColumn, refFlags1, refRow1, refColumn1)) {
					// change to RefErr
					formula[curRefPtr - 1] += 6;
					formulaChanged = true;
				}
				curRefPtr += 9;
				break;
			}

			case 37: { // area
				refFlags1 = formula[curRefPtr];
				refRow1	= MemUtils.readIntBE(formula, curRefPtr+1);
				refColumn1 = MemUtils.readIntBE(formula, curRefPtr+5);
				int refFlags2 = formula[curRefPtr+9];
				int refRow2 = MemUtils.readIntBE(formula, curRefPtr+10);
				int refColumn2 = MemUtils.readIntBE(formula, curRefPtr+14);
				if(isRelativeOverflow(destRow, destColumn, refFlags1, refRow1, refColumn1)
					|| isRelativeOverflow(destRow, destColumn, refFlags2, refRow2, refColumn2)) {
					// change to AreaErr
					formula[curRefPtr-1] += 6;
					formulaChanged = true;
				}
				else
				if (refFlags1 != refFlags2) {
					if (normalizeFlippedArea(destRow, destColumn, formula, curRefPtr, refFlags1,
							refRow1, refColumn1, refFlags2, refRow2, refColumn2) )
						formulaChanged = true;
				}
				curRefPtr += 18;
				break; }

			case 58: { // 3d ref
				refFlags1 = formula[curRefPtr + 2];
				refRow1 = MemUtils.readIntBE(formula, curRefPtr + 3);
				refColumn1 = MemUtils.readIntBE(formula, curRefPtr + 7);

				if (isRelativeOverflow(destRow, destColumn, refFlags1, refRow1, refColumn1)) {
					// change to Ref3dErr
					formula[curRefPtr - 1] += 2;
					formulaChanged = true;
				}
				curRefPtr += 11;
				break;
			}

			case 59: { // 3d area
				refFlags1 = formula[curRefPtr+2];
				refRow1	= MemUtils.readIntBE(formula, curRefPtr+3);
				refColumn1 = MemUtils.readIntBE(formula, curRefPtr+7);
				int refFlags2 = formula[curRefPtr+11];
				int refRow2 = MemUtils.readIntBE(formula, curRefPtr+12);
				int refColumn2 = MemUtils.readIntBE(formula, curRefPtr+16);
				if(isRelativeOverflow(destRow, destColumn, refFlags1, refRow1, refColumn1)
						|| isRelativeOverflow(destRow, destColumn, refFlags2, refRow2, refColumn2)) {
					// change to Area3dErr
					formula[curRefPtr-1] += 2;
					formulaChanged = true;
				}
				else
				if (refFlags1 != refFlags2) {
					// The corner data starts after the 2-byte sheet index, so the helper's fixed
					// offsets line up with it.
					if (normalizeFlippedArea(destRow, destColumn, formula, curRefPtr+2, refFlags1,
							refRow1, refColumn1, refFlags2, refRow2, refColumn2) )
						formulaChanged = true;
				}
				curRefPtr += 20;
				break;
			}

			case 35: // name
				if (copiedSheet != destSheet) {
					// sheet-level names can't follow a copy to another sheet, so they become an error
					int nameId = MemUtils.readShortBE(formula, curRefPtr);
					if (mModel.getDefinedNameSheet(nameId) != null) {
						formula = convertNameToError(formula, formulaLength, curRefPtr - 1);
						formulaLength--;
						// skip the error token and its value
						curRefPtr += 1;
						formulaChanged = true;
						break;
					}
				}
				// otherwise, fall through
			default:
				// any other token; we must skip to the next one
				ptgLen = RecalculationEngine.getTokenLength(ptg, formula, curRefPtr);
				curRefPtr += ptgLen;

			} // switch
		} // while

		if (formulaChanged)
			return mModel.getFormulaIndex(formula);
		return formulaIndex; // we didn't change anything
	} // updateCopiedRefs


	// updates refs to cells that were cut and pasted elsewhere
	int updateRefsToCutCells(
			int formulaSheet, int formulaRow, int formulaCol, int formulaIndex,
			int cutSheet, CellRange cutRect,
			int targetSheet, CellRange targetRect )
	{
		int curRefPtr = 0;
		int formulaLength = mModel.getFormula(formulaIndex).length;
		byte[] formula = new byte[formulaLength];
		int i, ptg, ptgLen;
		int refFlags1, refColumn1, refRow1, refSheet1, refSheet2;
		int refFlags2, refColumn2, refRow2;
		// Every part of a ref into the cut area moves by the block's offset, absolute or relative,
		// because the formula's own cell stays put: a ref to row 4 in a block moved from top 2 to
		// top 7 becomes row 9.
		int rowDiff = targetRect.top() - cutRect.top();
		int columnDiff = targetRect.left() - cutRect.left();
		boolean formulaChanged = false;
		boolean changeToken;

		// work on a copy of the stored formula
		System.arraycopy(mModel.getFormula(formulaIndex), 0, formula, 0, formulaLength);

		while (curRefPtr < formulaLength) {
			changeToken = false;
			ptg = formula[curRefPtr++] & 0xFF;
			ptg = (ptg & 0x40) > 0 ? ptg | 0x20 : ptg;
			ptg = ptg & 0x3F;

			switch (ptg) {
			case 36: { // ref
				refSheet1 = formulaSheet;
				refFlags1 = formula[curRefPtr];
				refRow1	= MemUtils.readIntBE(formula, curRefPtr + 1);
				refColumn1 = MemUtils.readIntBE(formula, curRefPtr + 5);

				// Refs into the cut area follow the cells. Refs into the paste area that were not
				// in the cut area now point at overwritten cells and become error tokens; the cut
				// test wins when both match.
				if ((cutSheet == refSheet1) && rectContainsRef(cutRect, formulaRow, formulaCol, refFlags1, refRow1, refColumn1)) {
					if (adjustCutCellRef(formula, curRefPtr, rowDiff, columnDiff, refFlags1, refRow1, refColumn1, true)) {
						changeToken = true;
					}
					if (cutSheet != targetSheet) {
						// our formula gets longer
						formula = convertRefTo3D(formula, formulaLength, curRefPtr - 1, targetSheet);
						changeToken = true;
						}
				} else if ((targetSheet == refSheet1) && rectContainsRef(targetRect, formulaRow, formulaCol, refFlags1, refRow1, refColumn1)) {
					// change to RefErr
					formula[curRefPtr - 1] += 6;
					changeToken = true;
				}
				break;
			}

			case 37: { // area
				refSheet1 = formulaSheet;
				refFlags1 = formula[curRefPtr];
				refRow1	= MemUtils.readIntBE(formula, curRefPtr + 1);
				refColumn1 = MemUtils.readIntBE(formula, curRefPtr + 5);

				refFlags2 = formula[curRefPtr + 9];
				refRow2 = MemUtils.readIntBE(formula, curRefPtr + 10);
				refColumn2 = MemUtils.readIntBE(formula, curRefPtr + 14);

				if ((cutSheet == refSheet1)
						&& rectContainsRef(cutRect, formulaRow, formulaCol, refFlags1, refRow1, refColumn1)
						&& rectContainsRef(cutRect, formulaRow, formulaCol, refFlags2, refRow2, refColumn2)) {
					if (adjustCutCellRef(formula, curRefPtr, rowDiff, columnDiff, refFlags1, refRow1, refColumn1, true))
						changeToken = true;
					if (adjustCutCellRef(formula, curRefPtr + 9, rowDiff, columnDiff, refFlags2, refRow2, refColumn2, true))
						changeToken = true;

					if (cutSheet != targetSheet) {
						// our formula gets longer
						formula = convertRefTo3D(formula, formulaLength, curRefPtr - 1, targetSheet);
						changeToken = true;
					}
				} else if ((targetSheet == refSheet1)
						&& rectContainsRef(targetRect, formulaRow, formulaCol, refFlags1, refRow1, refColumn1)
						&& rectContainsRef(targetRect, formulaRow, formulaCol, refFlags2, refRow2, refColumn2)) {
					// change to AreaErr
					formula[curRefPtr - 1] += 6;
					changeToken = true;
				}
				break; }

			case 58: { // 3d ref
				refSheet1 = mModel.getFirstExternSheet(MemUtils.readShortBE(formula, curRefPtr));
				refSheet2 = mModel.getLastExternSheet(MemUtils.readShortBE(formula, curRefPtr));
				refFlags1 = formula[curRefPtr + 2];
				refRow1	= MemUtils.readIntBE(formula, curRefPtr + 3);
				refColumn1 = MemUtils.readIntBE(formula, curRefPtr + 7);

				if ((refSheet1 == refSheet2) && (refSheet1 == cutSheet)
						&& rectContainsRef(cutRect, formulaRow, formulaCol, refFlags1, refRow1, refColumn1)) {
					if (adjustCutCellRef(formula, curRefPtr + 2, rowDiff, columnDiff, refFlags1, refRow1, refColumn1, true))
						changeToken = true;
					if (cutSheet != targetSheet) {
						i = mModel.getExternSheetIndex(targetSheet, targetSheet);
						MemUtils.writeShortBE(i, formula, curRefPtr);
						changeToken = true;
					}
				} else if ((refSheet1 == refSheet2)
						&& (refSheet1 == targetSheet)
						&& rectContainsRef(targetRect, formulaRow, formulaCol, refFlags1, refRow1, refColumn1)) {
					// change to Ref3dErr
					formula[curRefPtr - 1] += 2;
					changeToken = true;
				}
				break; }

			case 59: { // 3d area
				refSheet1 = mModel.getFirstExternSheet(MemUtils.readShortBE(formula, curRefPtr));
				refSheet2 = mModel.getLastExternSheet(MemUtils.readShortBE(formula, curRefPtr));
				refFlags1 = formula[curRefPtr+2];
				refRow1	= MemUtils.readIntBE(formula, curRefPtr+3);
				refColumn1 = MemUtils.readIntBE(formula, curRefPtr+7);

				refFlags2 = formula[curRefPtr+11];
				refRow2 = MemUtils.readIntBE(formula, curRefPtr+12);
				refColumn2 = MemUtils.readIntBE(formula, curRefPtr+16);

				if ((refSheet1 == refSheet2) && (refSheet1 == cutSheet)
						&& rectContainsRef(cutRect, formulaRow, formulaCol, refFlags1, refRow1, refColumn1)
						&& rectContainsRef(cutRect, formulaRow, formulaCol, refFlags2, refRow2, refColumn2)) {
					if (adjustCutCellRef(formula, curRefPtr+2, rowDiff, columnDiff, refFlags1, refRow1, refColumn1, true))
						changeToken = true;
					if (adjustCutCellRef(formula, curRefPtr+11, rowDiff, columnDiff, refFlags2, refRow2, refColumn2, true))
						changeToken = true;

					if (cutSheet != targetSheet) {
						i = mModel.getExternSheetIndex(targetSheet, targetSheet);
						MemUtils.writeShortBE(i, formula, curRefPtr);
						changeToken = true;
					}
				} else if ((refSheet1 == refSheet2) && (refSheet1 == targetSheet)
						&& rectContainsRef(targetRect, formulaRow, formulaCol, refFlags1, refRow1, refColumn1)
						&& rectContainsRef(targetRect, formulaRow, formulaCol, refFlags2, refRow2, refColumn2))
				{
					// change to Area3dErr
					formula[curRefPtr - 1] += 2;
					changeToken = true;
				}
				break; }
            default:
            	break;
			} // switch

			// The token byte is read again because a change alters it and may replace the array;
			// getTokenLength below must see the token as it now stands, and formulaLength must
			// follow a longer array.
			if (changeToken) {
				// update stuff, in case we changed it
    			ptg = formula[curRefPtr - 1] & 0xFF;
    			ptg = (ptg & 0x40) > 0 ? ptg | 0x20 : ptg;
    			ptg = ptg & 0x3F;
    			formulaLength = formula.length;
				formulaChanged = true;
			}

			// Each case leaves curRefPtr just past the token byte; this is the only step forward.
			ptgLen = RecalculationEngine.getTokenLength(ptg, formula, curRefPtr);
			curRefPtr += ptgLen;
		} // while

		if (formulaChanged)
			return mModel.getFormulaIndex(formula);
		return formulaIndex; // we didn't change anything
	} // updateRefsToCutCells

	// Updates formulas for row or column insert and delete operations.
	// Returns -1 if the formula's own cell is being deleted.
	int updateFormulasAfterInsertDelete(
			boolean isColumn, int curSheet, int curRow, int curCol,
			int formulaIndex, int restrictToSheet, int index, int amt, boolean isREF)
	{
		int curRefPtr = 0;
		int formulaLength = mModel.getFormula(formulaIndex).length;
		byte[] formula = new byte[formulaLength];
		int ptg, ptgLen;
		int rowDiff = 0, columnDiff = 0;
		boolean formulaChanged = false;
		boolean changeToken;
		int distToREFErrAdjustment = 0;
		int curRoCPos; // Ro = Row or Col - depends on which is being worked on

		// amt is positive for an insert and negative for a delete. Deleting 2 at index 3 removes
		// positions 3 and 4, so a formula whose own row or column is 3 or 4 gets -1.
		if (isColumn) {
			curRoCPos = curCol;
			columnDiff = amt;
		}
		else {
			curRoCPos = curRow;
			rowDiff = amt;
		}

		// the formula's own row or column is being deleted
		if (!isREF && (curSheet == restrictToSheet) && (amt < 0)
				&& (curRoCPos >= index) && (curRoCPos < index - amt))
			return -1;

		// work on a copy of the stored formula
		System.arraycopy(mModel.getFormula(formulaIndex), 0, formula, 0, formulaLength);
		while (curRefPtr < formulaLength) {
			// Fields a token doesn't carry stay NOT_SET; the helpers check for it, so non-ref
			// tokens and the missing corner of a single ref pass through without change.
			int refFlags1 = NOT_SET, refColumn1 = NOT_SET, refRow1 = NOT_SET, refSheet1 = NOT_SET, refPos1 = NOT_SET;
			int refFlags2 = NOT_SET, refColumn2 = NOT_SET, refRow2 = NOT_SET, refSheet2 = NOT_SET, refPos2 = NOT_SET;
			changeToken = false;
			ptg = formula[curRefPtr++] & 0xFF;
			ptg = (ptg & 0x40) > 0 ? ptg | 0x20 : ptg;
			ptg = ptg & 0x3F;
			switch (ptg) {
			case 36: // ref
				refSheet1 = curSheet;
				refSheet2 = curSheet;

				refFlags1 = formula[curRefPtr];
				refRow1 = MemUtils.readIntBE(formula, curRefPtr + 1);
				refColumn1 = MemUtils.readIntBE(formula, curRefPtr + 5);
				refPos1 = curRefPtr;
				distToREFErrAdjustment = 6; // offset from the token to its #REF! form
				break;

			case 37: // area
				refSheet1 = curSheet;
				refSheet2 = curSheet;
				refFlags1 = formula[curRefPtr];
				refRow1 = MemUtils.readIntBE(formula, curRefPtr+1);
				refColumn1 = MemUtils.readIntBE(formula, curRefPtr+5);
				refPos1 = curRefPtr;
				refFlags2 = formula[curRefPtr+9];
				refRow2 = MemUtils.readIntBE(formula, curRefPtr+10);
				refColumn2 = MemUtils.readIntBE(formula, curRefPtr+14);
				refPos2 = curRefPtr + 9;
				distToREFErrAdjustment = 6; // offset from the token to its #REF! form
				break;

			case 58: // 3d ref
				refSheet1 = mModel.getFirstExternSheet(MemUtils.readShortBE(formula, curRefPtr));
				refSheet2 = mModel.getLastExternSheet(MemUtils.readShortBE(formula, curRefPtr));
				refFlags1 = formula[curRefPtr+2];
				refRow1 = MemUtils.readIntBE(formula, curRefPtr+3);
				refColumn1 = MemUtils.readIntBE(formula, curRefPtr+7);
				refPos1 = curRefPtr + 2;
				distToREFErrAdjustment = 2; // offset from the token to its #REF! form
				break;
			case 59: // 3d area
				refSheet1 = mModel.getFirstExternSheet(MemUtils.readShortBE(formula, curRefPtr));
				refSheet2 = mModel.getLastExternSheet(MemUtils.readShortBE(formula, curRefPtr));
				refFlags1 = formula[curRefPtr+2];
				refRow1 = MemUtils.readIntBE(formula, curRefPtr+3);
				refColumn1 = MemUtils.readIntBE(formula, curRefPtr+7);
				refPos1 = curRefPtr + 2;
				refFlags2 = formula[curRefPtr+11];
				refRow2 = MemUtils.readIntBE(formula, curRefPtr+12);
				refColumn2 = MemUtils.readIntBE(formula, curRefPtr+16);
				refPos2 = curRefPtr + 11;
				distToREFErrAdjustment = 2; // offset from the token to its #REF! form
				break;
            default:
            	break;
			}

			// In this mode nothing is shifted. The test also needs restrictToSheet to be -1 or the
			// formula's sheet, and index to be -1 or at or before the formula's position. Non-ref
			// tokens have both sheets NOT_SET and are skipped.
			if (isREF) {
				// only refs spanning several sheets are turned into #REF!
				if ((refSheet1 != refSheet2) && (restrictToSheet == -1 || curSheet == restrictToSheet)
						&& (index == -1 || index <= curRoCPos)) {
					formula[curRefPtr - 1] += distToREFErrAdjustment;
					changeToken = true;
				}
			}
			else if ((!isColumn || (refColumn1 != 0) || (refColumn2 != SheetToGoFile.MAX_COLUMN_COUNT-1))
					&& (isColumn || (refRow1 != 0) || (refRow2 != SheetToGoFile.MAX_ROW_COUNT-1)))
			{
				// refs to whole rows or columns are left alone
				if (amt > 0) { // inserting
					// Each corner is handled on its own; the other corner's sheet is passed so a
					// ref spanning sheets is recognised.
					if (adjustInsertRef(formula, index, isColumn, restrictToSheet, curSheet, curRow, curCol, curRefPtr, distToREFErrAdjustment, rowDiff, columnDiff,
							refSheet1, refFlags1, refRow1, refColumn1, refPos1, refSheet2))
						changeToken = true;
					if (adjustInsertRef(formula, index, isColumn, restrictToSheet, curSheet, curRow, curCol, curRefPtr, distToREFErrAdjustment, rowDiff, columnDiff,
							refSheet2, refFlags2, refRow2, refColumn2, refPos2, refSheet1))
						changeToken = true;
				} else if (amt < 0) { // deleting
					// Both corners go in one call so an area cut into by the delete can be trimmed
					// rather than each end shifted alone.
					if (processRemoveRef(formula, index, isColumn, restrictToSheet, curSheet, curRow, curCol, curRefPtr, distToREFErrAdjustment, rowDiff, columnDiff,
							refSheet1, refFlags1, refRow1, refColumn1, refPos1, refSheet2,
							refFlags2, refRow2, refColumn2, refPos2, true))
						changeToken = true;
				}
			}

			if (changeToken) {
				// update stuff, in case we changed it
    			ptg = formula[curRefPtr - 1] & 0xFF;
    			ptg = (ptg & 0x40) > 0 ? ptg | 0x20 : ptg;
    			ptg = ptg & 0x3F;
    			formulaLength = formula.length;
				formulaChanged = true;
			}

			ptgLen = RecalculationEngine.getTokenLength(ptg, formula, curRefPtr);
			curRefPtr += ptgLen;
		} // for each cell ref

		if (formulaChanged)
			return mModel.getFormulaIndex(formula);
		return formulaIndex; // we didn't change anything
	} // updateFormulasAfterInsertDelete


	// updates the 3d refs of a defined name's formula in place for insert and delete
	// operations; only absolute parts are moved on insert
	boolean updateSpecialFormulasAfterInsertDelete(
			boolean isColumn, int restrictToSheet, byte[] formula, int index, int amt)
	{
		// No token is inserted or removed here, so the array is edited in place and only the
		// changed flag is returned.
		int curRefPtr = 0;
		int formulaLength = formula.length;
		int ptg, ptgLen;
		int curSheet = -1; // a name has no sheet, row or column of its own
		int curRow = -1, curCol = -1;
		int rowDiff = 0, columnDiff = 0;
		boolean formulaChanged = false;
		boolean changeToken;
		int distToREFErrAdjustment = 0;
		int RoCFlag;

		if (isColumn) {
			columnDiff = amt;
			// Bit 1 marks an absolute column and bit 2 an absolute row, the same bits
			// adjustCutCellRef tests.
			RoCFlag = 1;
		}
		else {
			rowDiff = amt;
			RoCFlag = 2;
		}

		while (curRefPtr < formulaLength) {
			int refFlags1 = NOT_SET, refColumn1 = NOT_SET, refRow1 = NOT_SET, refSheet1 = NOT_SET, refPos1 = NOT_SET;
			int refFlags2 = NOT_SET, refColumn2 = NOT_SET, refRow2 = NOT_SET, refSheet2 = NOT_SET, refPos2 = NOT_SET;
			changeToken = false;
			ptg = formula[curRefPtr++] & 0xFF;
			ptg = (ptg & 0x40) > 0 ? ptg | 0x20 : ptg;
			ptg = ptg & 0x3F;
			switch (ptg) {
			case 36: // ref
				Debug.debug_assert(false, "XLS_PTG_REF found in name modification");
				break;

			case 37: // area
				Debug.debug_assert(false, "XLS_PTG_AREA found in name modification");
				break;

			case 58: // 3d ref
				refSheet1 = mModel.getFirstExternSheet(MemUtils.readShortBE(formula, curRefPtr));
				refSheet2 = mModel.getLastExternSheet(MemUtils.readShortBE(formula, curRefPtr));
				refFlags1 = formula[curRefPtr+2];
				refRow1 = MemUtils.readIntBE(formula, curRefPtr+3);
				refColumn1 = MemUtils.readIntBE(formula, curRefPtr+7);
				refPos1 = curRefPtr + 2;
				distToREFErrAdjustment = 2; // offset from the token to its #REF! form
				break;
			case 59: // 3d area
				refSheet1 = mModel.getFirstExternSheet(MemUtils.readShortBE(formula, curRefPtr));
				refSheet2 = mModel.getLastExternSheet(MemUtils.readShortBE(formula, curRefPtr));
				refFlags1 = formula[curRefPtr+2];
				refRow1 = MemUtils.readIntBE(formula, curRefPtr+3);
				refColumn1 = MemUtils.readIntBE(formula, curRefPtr+7);
				refPos1 = curRefPtr + 2;
				refFlags2 = formula[curRefPtr+11];
				refRow2 = MemUtils.readIntBE(formula, curRefPtr+12);
				refColumn2 = MemUtils.readIntBE(formula, curRefPtr+16);
				refPos2 = curRefPtr + 11;
				distToREFErrAdjustment = 2; // offset from the token to its #REF! form
				break;
            default:
            	break;
			}

			// refs to whole rows or columns are left alone
			if ((!isColumn || (refColumn1 != 0) || (refColumn2 != SheetToGoFile.MAX_COLUMN_COUNT-1))
					&& (isColumn || (refRow1 != 0) || (refRow2 != SheetToGoFile.MAX_ROW_COUNT-1))) {
				if (amt > 0) { // inserting
					if ((refFlags1&RoCFlag)!=0) { // it's absolute, adjust it
						if (adjustInsertRef(formula, index, isColumn, restrictToSheet, curSheet, curRow, curCol, curRefPtr, distToREFErrAdjustment, rowDiff, columnDiff,
								refSheet1, refFlags1, refRow1, refColumn1, refPos1, refSheet2))
							changeToken = true;
					}
					if ((refFlags2&RoCFlag)!=0) {
						if (adjustInsertRef(formula, index, isColumn, restrictToSheet, curSheet, curRow, curCol, curRefPtr, distToREFErrAdjustment, rowDiff, columnDiff,
							refSheet2, refFlags2, refRow2, refColumn2, refPos2, refSheet1))
						changeToken = true;
					}
				} else if (amt < 0) { // deleting
					// adjustFormulaRows is false here, so relative parts stay as stored while
					// absolute parts are trimmed, shifted or turned into errors.
					if (processRemoveRef(formula, index, isColumn, restrictToSheet, curSheet, curRow, curCol, curRefPtr, distToREFErrAdjustment, rowDiff, columnDiff,
							refSheet1, refFlags1, refRow1, refColumn1, refPos1, refSheet2, refFlags2,
							refRow2, refColumn2, refPos2, false))
						changeToken = true;
				}
			}

			if (changeToken) {
				// update stuff, in case we changed it
    			ptg = formula[curRefPtr - 1] & 0xFF;
    			ptg = (ptg & 0x40) > 0 ? ptg | 0x20 : ptg;
    			ptg = ptg & 0x3F;
    			formulaLength = formula.length;
				formulaChanged = true;
			}

			ptgLen = RecalculationEngine.getTokenLength(ptg, formula, curRefPtr);
			curRefPtr += ptgLen;
		} // for each cell ref

		return formulaChanged;
	} // updateSpecialFormulasAfterInsertDelete


	/*
 	* This handles adjustments to names in cut forms when both the definedFromSheet and
	* the definedFromCutRect are being modified.
	* Only fully absolute 3d refs are changed. Returns the changed formula, or null.
	*/
	byte [] updateSpecialFormulasAfterCut(
				 byte[] formula,
				 int definedFromSheet, CellRange definedFromCutRect,
				 int targetSheet, CellRange targetRect)
	{
		// formula is edited in place; the return is that same array when something changed and
		// null otherwise, so callers must test for null.
		int curRefPtr = 0;
		int formulaLength = formula.length;
		int i, ptg, ptgLen;
		boolean formulaChanged = false;
		boolean changeToken;
		int distToREFErrAdjustment = 0;

		// With only absolute refs changed, these offsets are added straight to the stored values.
		int columnDiff = targetRect.columnAnchor - definedFromCutRect.columnAnchor;
		int rowDiff = targetRect.rowAnchor - definedFromCutRect.rowAnchor;

		while (curRefPtr < formulaLength) {
			int refFlags1 = NOT_SET, refColumn1 = NOT_SET, refRow1 = NOT_SET, refSheet1 = NOT_SET, refPos1 = NOT_SET;
			int refFlags2 = NOT_SET, refColumn2 = NOT_SET, refRow2 = NOT_SET, refSheet2 = NOT_SET, refPos2 = NOT_SET;
			changeToken = false;
			ptg = formula[curRefPtr++] & 0xFF;
			ptg = (ptg & 0x40) > 0 ? ptg | 0x20 : ptg;
			ptg = ptg & 0x3F;
			switch (ptg) {
			case 36: // ref
				// wasn't 3d
				Debug.debug_assert(false, "XLS_PTG_REF found in name modification");
				break;

			case 37: // area
				Debug.debug_assert(false, "XLS_PTG_AREA found in name modification");
				break;

			case 58: // 3d ref
				refSheet1 = mModel.getFirstExternSheet(MemUtils.readShortBE(formula, curRefPtr));
				refSheet2 = mModel.getLastExternSheet(MemUtils.readShortBE(formula, curRefPtr));
				refFlags1 = formula[curRefPtr+2];
				refRow1 = MemUtils.readIntBE(formula, curRefPtr+3);
				refColumn1 = MemUtils.readIntBE(formula, curRefPtr+7);
				refPos1 = curRefPtr + 2;
				distToREFErrAdjustment = 2; // offset from the token to its #REF! form
				break;

			case 59: // 3d area
				refSheet1 = mModel.getFirstExternSheet(MemUtils.readShortBE(formula, curRefPtr));
				refSheet2 = mModel.getLastExternSheet(MemUtils.readShortBE(formula, curRefPtr));
				refFlags1 = formula[curRefPtr+2];
				refRow1	= MemUtils.readIntBE(formula, curRefPtr+3);
				refColumn1 = MemUtils.readIntBE(formula, curRefPtr+7);
				refPos1 = curRefPtr + 2;
				refFlags2 = formula[curRefPtr+11];
				refRow2 = MemUtils.readIntBE(formula, curRefPtr+12);
				refColumn2 = MemUtils.readIntBE(formula, curRefPtr+16);
				refPos2 = curRefPtr + 11;
				distToREFErrAdjustment = 2; // offset from the token to its #REF! form
				break;

            default:
            	break;
			}

			if ((refSheet1  == NOT_SET) || (refRow1  == NOT_SET) || (refFlags1  == NOT_SET) || (refColumn1  == NOT_SET)
					|| ((refFlags1  & 1)	== 0) || ((refFlags1  & 2)	== 0) )
				{ // make sure there is a first ref and it is absolute in both directions
				changeToken = false;
				}
			else if ((refFlags2 != NOT_SET) && ((refFlags2 & 1)	== 0) )
				{ // if its there, the other has to be absolute too
				changeToken = false;
				}
			else if ((refFlags2 != NOT_SET) && ((refFlags2 & 2)	== 0) )
				{ // if its there, the other has to be absolute too
				changeToken = false;
				}
			else if (refSheet1 != refSheet2) { // refs spanning several sheets are left alone
				changeToken = false;
			}
			else if ((refSheet1 == definedFromSheet) || (refSheet1 == targetSheet)){
				// check the ref against the source and the target areas
				boolean whollyInSource = false;
				// Every ref reaching here is fully absolute, so the -1 row and column given to
				// rectContainsRef are never used.
				boolean anyInSource = false;
				boolean whollyInDest = false;
				if ((refSheet1 == definedFromSheet) && rectContainsRef(definedFromCutRect, -1, -1, refFlags1, refRow1, refColumn1)
					 	&& ((refFlags2 == NOT_SET)
						||  rectContainsRef(definedFromCutRect, -1, -1, refFlags2, refRow2, refColumn2))
					)
				{ // so, if ref one is within the rect, and ref two is not present or it is within the rect too...
					whollyInSource = true;
					anyInSource = true;
				} else if ( definedFromSheet == refSheet1 ) {
					anyInSource = absRefIntersectsRect(definedFromCutRect,
						refFlags1, refRow1, refColumn1, refFlags2, refRow2, refColumn2);
				}

				if ((refSheet1 == targetSheet)
					&& rectContainsRef(targetRect, -1, -1, refFlags1, refRow1, refColumn1)
					&& ((refFlags2 == NOT_SET)
						|| rectContainsRef(targetRect, -1, -1, refFlags2, refRow2, refColumn2))
					)
				{ // so, if ref one is within the rect, and ref two is not present or it is within the rect too...
					whollyInDest = true;
				} else if ( targetSheet == refSheet1 ) {
					absRefIntersectsRect(targetRect,
						refFlags1, refRow1, refColumn1, refFlags2, refRow2, refColumn2);
				}

				// A ref wholly inside the cut area moves with it, sheet index included. One only
				// partly inside is left alone, and one wholly inside the paste area becomes an
				// error token only if no part of it was in the cut area.
				if (whollyInSource) { // cut rect totally surrounds the cell refs
					if (adjustCutCellRef(formula, refPos1, rowDiff, columnDiff, refFlags1, refRow1, refColumn1, true))
					{
						changeToken = true;
					}
					if (definedFromSheet != targetSheet) {
						i = mModel.getExternSheetIndex(targetSheet, targetSheet);
						MemUtils.writeShortBE(i, formula, curRefPtr);
						changeToken = true;
					}
					if ((refFlags2 != NOT_SET) && (adjustCutCellRef(formula, refPos2, rowDiff, columnDiff, refFlags2, refRow2, refColumn2, true)))
					{
						changeToken = true;
					}
				} else if (!anyInSource && whollyInDest) {
					// the pasted cells cover the ref
					formula[curRefPtr-1]+=distToREFErrAdjustment; //get #REF!
					changeToken = true;
				}
			}
			if (changeToken) {
				// update stuff, in case we changed it
    			ptg = formula[curRefPtr - 1] & 0xFF;
    			ptg = (ptg & 0x40) > 0 ? ptg | 0x20 : ptg;
    			ptg = ptg & 0x3F;
    			formulaLength = formula.length;
				formulaChanged = true;
			}

			ptgLen = RecalculationEngine.getTokenLength(ptg, formula, curRefPtr);
			curRefPtr += ptgLen;
		} // for each cell ref

		if (formulaChanged)
			return formula;
		else
			return null;
	} // updateSpecialFormulasAfterCut

	// checks to see if two absolute cells define a rect that intersects
	// the other rect.
	private boolean absRefIntersectsRect(CellRange cr, int atflags1, int atrow1, int atcol1, int atflags2, int atrow2, int atcol2)
	{
		CellRange testcr;
		boolean intersects;
		// Either corner inside is enough, and a single ref outside gives false. With two corners
		// outside, their bounding box is tested against cr as closed ranges, anchor + extension
		// being the last row or column: corners at rows 1 and 8, columns 5 and 2, give rows 1 to 8
		// and columns 2 to 5.
		boolean firstOne = rectContainsRef(cr, -1, -1, atflags1, atrow1, atcol1);

		if (firstOne) {
			intersects = true;
		} else if (!firstOne && ((atflags2==NOT_SET)||(atrow2==NOT_SET)||(atcol2==NOT_SET))) {
			intersects = false;
		} else {
			boolean secondOne = rectContainsRef(cr, -1, -1, atflags2, atrow2, atcol2);
			if (secondOne) {
				intersects = true;
			} else {
				testcr = new CellRange();
				testcr.rowAnchor = Math.min(atrow1, atrow2);
				testcr.columnAnchor = Math.min(atcol1, atcol2);
				testcr.rowExtension = Math.abs(atrow1-atrow2);
				testcr.columnExtension = Math.abs(atcol1-atcol2);
				intersects = ( (testcr.columnAnchor <= (cr.columnAnchor + cr.columnExtension))
							&& ((testcr.columnAnchor + testcr.columnExtension) >= cr.columnAnchor)
							&& (testcr.rowAnchor <= (cr.rowAnchor + cr.rowExtension))
							&& ((testcr.rowAnchor + testcr.rowExtension) >= cr.rowAnchor)
							);
			}
		}
		return intersects;
	}

	//================================================================================
	// PRIVATE HELPER FUNCTIONS
	//================================================================================
	// an insert has occurred on restrictToSheet; shifts one ref part by the inserted
	// amount, or turns the token into #REF! when it would run past the sheet's end.
	// curRefPtr is the position just past the token.
	private boolean adjustInsertRef(
						byte[] formula, int index,
						boolean isColumn, int restrictToSheet,
						int curSheet, int curRow, int curCol, int curRefPtr,
						int distToREFErrAdjustment,	int rowDiff, int columnDiff,
						int refSheet1, int refFlags1, int refRow1, int refColumn1, int defRefPtr1,
						int refSheet2)

	{
		boolean changeToken = false;
		boolean isRelative = false;
		int result2 = NOT_SET;
		int refRoCPos;
		int curRoC;
		int refRoC;
		int absFlag;
		int RoCMax;
		int RoCDiff;

		if (isColumn) {
			refRoCPos = refColumn1;
			refRoC = refColumn1;
			absFlag = 1;
			curRoC = curCol;
			RoCDiff = columnDiff;
			RoCMax = SheetToGoFile.MAX_COLUMN_COUNT;
		}
		else {
			refRoCPos = refRow1;
			refRoC = refRow1;
			absFlag = 2;
			curRoC = curRow;
			RoCDiff = rowDiff;
			RoCMax = SheetToGoFile.MAX_ROW_COUNT;
		}

		if ((refFlags1 != NOT_SET) && ((refFlags1&absFlag)==0) )
			isRelative = true;
		if (isRelative) {
			// refRoC is the resolved position and refRoCPos the stored value. The tests use the
			// first and the write adds to the second.
			refRoC = curRoC + refRoCPos;
		} else
			refRoCPos = refRoC;

		if ((refSheet1 != NOT_SET) && (refFlags1 != NOT_SET) && (refRow1 != NOT_SET) && (refColumn1 != NOT_SET) && (defRefPtr1 != NOT_SET)) {
			// worry about it
			if (refSheet1 == refSheet2) {
				// Values below are changes to the stored value. A relative ref from a formula at
				// or after the insert to a row before it must shrink: a formula at row 10 pointing
				// at row 2 (offset -8), with 3 rows inserted at 5, moves to row 13 and needs -11.
				if ((curSheet == restrictToSheet && index <= curRoC)
					|| (refSheet1 == restrictToSheet && index <= refRoC))
				{ // && we are on the correct sheet...
					if ( (curSheet == restrictToSheet && index <= curRoC) &&
							(index > refRoC) && (isRelative))
						result2 = -1 * RoCDiff;	// relative to a row above the insert - keep pointing at it
					else if ( (refSheet1 == restrictToSheet && (index > curRoC &&	(refRoC	>= index))) )
						result2 = RoCDiff;
					else if (	(refSheet1 == restrictToSheet) && (index <= refRoC) ) { // at or behind the insert.. bump it
						// Ref and formula are both at or after the insert. An absolute value moves
						// by the amount. A relative one moves only when the formula is on another
						// sheet; on the same sheet both shift and the offset still holds.
						if (	(isRelative) && (curSheet != restrictToSheet) )
							result2 = RoCDiff;
						else if ( !isRelative )
							result2 = RoCDiff;
						} else if (	(curSheet == restrictToSheet) && (index <= curRoC)
								&&	(refSheet1 != restrictToSheet)
								&&	(isRelative) )
							result2 = -1 * RoCDiff;
				}
			} else if (restrictToSheet == curSheet) {
				// For a ref whose first and last sheets differ, only the formula's own move is
				// undone on relative parts; the referenced range itself is not shifted.
				if (	(index <= curRoC)
					&&	(isRelative) )
					result2 = -1 * RoCDiff;
			}

			if (result2 != NOT_SET) {
				// A shift to MAX_ROW_COUNT or MAX_COLUMN_COUNT or beyond turns the whole token
				// into its error form instead of writing a value.
				if (	( ((isRelative) && (curRoC + result2 + refRoCPos) >= RoCMax)
								|| ((!isRelative) && ((result2 + refRoCPos) >= RoCMax)) )
					)
				{
					// turn to #REF - add the appropriate value
					formula[curRefPtr - 1] += distToREFErrAdjustment;
					changeToken = true;
				} else {
					if (isColumn)
						changeToken = adjustCutCellRef(formula, defRefPtr1, 0, result2, refFlags1, refRow1, refRoCPos, true);
					else
						changeToken = adjustCutCellRef(formula, defRefPtr1, result2, 0, refFlags1, refRoCPos, refColumn1, true);
				}
			}
		}
		return changeToken;
	}

	// a delete has occurred on restrictToSheet; refs inside the deleted range become #REF!,
	// areas with one end inside it are trimmed, and everything else is shifted like an insert.
	// curRefPtr is the position just past the token.
	private boolean processRemoveRef(
						byte[] formula, int index,
						boolean isColumn, int restrictToSheet,
						int curSheet, int curRow, int curCol, int curRefPtr,
						int distToREFErrAdjustment,	int rowDiff, int columnDiff,
						int refSheet1, int refFlags1, int refRow1, int refColumn1, int defRefPtr1,
						int refSheet2, int refFlags2, int refRow2, int refColumn2, int defRefPtr2,
						boolean adjustFormulaRows
						)
	{
		// adjustFormulaRows is false for defined names, which have no cell of their own; their
		// relative parts are then left as stored in every branch below.
		boolean ref1Present = false;
		boolean ref2Present = false;
		boolean ref1Relative = false;
		boolean ref2Relative = false;
		if ((refSheet1!=NOT_SET)&&(refFlags1!=NOT_SET)&&(refRow1!=NOT_SET)&&(refColumn1!=NOT_SET)&&(defRefPtr1!=NOT_SET))
			ref1Present = true;
		if ((refSheet2!=NOT_SET)&&(refFlags2!=NOT_SET)&&(refRow2!=NOT_SET)&&(refColumn2!=NOT_SET)&&(defRefPtr2!=NOT_SET))
			ref2Present = true;
		boolean ref1Handled = false;
		boolean ref2Handled = false;

		int colMod = 0, rowMod = 0;
		int curRoC, refRoCPos1, refRoCPos2, refRoC1, refRoC2, absFlag, RoCDiff;

		if (isColumn) {
			refRoCPos1 = refColumn1;
			refRoCPos2 = refColumn2;
			refRoC1 = refColumn1;
			refRoC2 = refColumn2;
			absFlag = 1;
			curRoC = curCol;
			RoCDiff = columnDiff;
		}
		else {
			refRoCPos1 = refRow1;
			refRoCPos2 = refRow2;
			refRoC1 = refRow1;
			refRoC2 = refRow2;
			absFlag = 2;
			curRoC = curRow;
			RoCDiff = rowDiff;
		}

		if (!ref1Present && !ref2Present) {
			// we never process cells w/o at least one ref
			return false;
		}

		// refRoC is the absolute position, refRoCPos the stored value
		if ((refFlags1!=NOT_SET) && ((refFlags1&absFlag)==0)) {
			ref1Relative = true;
			refRoC1 = curRoC + refRoCPos1;
		} else
			refRoCPos1 = refRoC1;

		if ((refFlags2!=NOT_SET) && ((refFlags2&absFlag)==0)) {
			ref2Relative = true;
			refRoC2 = curRoC + refRoCPos2;
		} else
			refRoCPos2 = refRoC2;

		// Deleted positions run from index to index - RoCDiff - 1, and RoCDiff is negative, so
		// index 4 with RoCDiff -3 removes 4, 5 and 6. Trimming only happens when both corners are
		// on the same sheet.
		if (refSheet1 == refSheet2) {
			if (ref1Present && !ref2Present && (restrictToSheet == refSheet1)
					&& (refRoC1 >= index) && (refRoC1 < (index-RoCDiff))) {
				// the single ref was deleted
				if (!ref1Relative || (adjustFormulaRows && ref1Relative)) {
					formula[curRefPtr - 1] += distToREFErrAdjustment;
					ref1Handled = true;
					ref2Handled = true;
				}
			} else if (ref1Present && ref2Present && (restrictToSheet == refSheet1)
					&& (refRoC1 >= index) && (refRoC1 < (index-RoCDiff))
					&& (refRoC2 >= index) && (refRoC2 < (index-RoCDiff))) {
				// the whole area was deleted
				if (!ref1Relative || (adjustFormulaRows && ref1Relative)) {
					formula[curRefPtr - 1] += distToREFErrAdjustment;
					ref1Handled = true;
					ref2Handled = true;
				}
			} else if (ref1Present && ref2Present && (restrictToSheet == refSheet1)
					&& (refRoC1 < index) && (refRoC2 >= index) && (refRoC2 < (index-RoCDiff-1))) {
				// the end of the area was deleted; trim it
				int numRoCsToTrim = refRoC2 - index + 1;
				Debug.debug_assert(numRoCsToTrim > 0,
						"Unexpected number of removed rows or columns in an area in FormulaRefUpdater::processRemoveRef; left case");
				// Area rows 2 to 5 with rows 4 to 6 deleted: 2 rows are trimmed and 1 deleted row
				// lay outside the area. An absolute end moves by -2 to row 3. A relative end seen
				// from a formula at row 10, which itself moves to 7, goes from -5 to -4, a change
				// of +1, the remaining count.
				int numRoCsRemaining = -1*RoCDiff - numRoCsToTrim;
				Debug.debug_assert(numRoCsRemaining > 0,
						"Unexpected number of non-removed rows or columns in an area in FormulaRefUpdater::proccessRemoveRef; left case");
				ref2Handled = true;
				if (!ref2Relative || adjustFormulaRows) {
					int modAmt;
					if (ref2Relative && (curRoC >= refRoC2) && (curSheet == refSheet1))
						modAmt = numRoCsRemaining;
					else
						modAmt = -1*numRoCsToTrim;
					if (isColumn)
						colMod = modAmt;
					else
						rowMod = modAmt;
					adjustCutCellRef(formula, defRefPtr2, rowMod, colMod, refFlags2,
							isColumn ? refRow2 : refRoCPos2, isColumn ? refRoCPos2 : refColumn2, true);
				}
			} else if (ref1Present && ref2Present && (restrictToSheet == refSheet1)
					&& (refRoC1 >= index) && (refRoC1 <= (index-RoCDiff-1)) && (refRoC2 > (index-RoCDiff-1))) {
				// the start of the area was deleted; trim it
				int numRoCsNotRemoved = refRoC1 - index;
				Debug.debug_assert(numRoCsNotRemoved >= 0,
						"Unexpected number of non-removed rows or columns in FormulaRefUpdater::processRemoveRowRef; right case");
				// Area rows 5 to 9 with rows 4 to 6 deleted: the start lay 1 past index, so an
				// absolute start moves by -1 to row 4, where the first surviving row lands. A
				// relative start seen from a formula at row 12, which moves to 9, goes from -7 to
				// -5, a change of +2, the removed count. The end is shifted further down like any
				// other ref.
				int numRoCsRemoved = -1*RoCDiff - numRoCsNotRemoved;
				Debug.debug_assert(numRoCsRemoved > 0,
						"Unexpected number of removed rows or columns in FromulaRefUpdater::processRemoveRowRef; right case");
				ref1Handled = true;
				if (!ref1Relative || adjustFormulaRows) {
					int modAmt;
					if (ref1Relative && (curRoC >= refRoC1) && (curSheet == refSheet1))
						modAmt = numRoCsRemoved;
					else
						modAmt = -1*numRoCsNotRemoved;
					if (isColumn)
						colMod = modAmt;
					else
						rowMod = modAmt;
					adjustCutCellRef(formula, defRefPtr1, rowMod, colMod, refFlags1,
							isColumn ? refRow1 : refRoCPos1, isColumn ? refRoCPos1 : refColumn1, true);
				}
			}
		}

		// whatever wasn't handled above is shifted like an insert
		if (!ref1Handled && (!ref1Relative || (adjustFormulaRows && ref1Relative))
				&& adjustInsertRef(formula, index, isColumn, restrictToSheet, curSheet, curRow, curCol, curRefPtr, distToREFErrAdjustment, rowDiff, columnDiff,
						refSheet1, refFlags1, refRow1, refColumn1, defRefPtr1, refSheet2))
			ref1Handled = true;

		// adjustInsertRef gets the negative RoCDiff here, so positions past the deleted block move
		// back by its size.
		if (!ref2Handled && (!ref2Relative || (adjustFormulaRows && ref2Relative))
				&& adjustInsertRef(formula, index, isColumn, restrictToSheet, curSheet, curRow, curCol, curRefPtr, distToREFErrAdjustment, rowDiff, columnDiff,
						refSheet2, refFlags2, refRow2, refColumn2, defRefPtr2, refSheet1))
			ref2Handled = true;

		return ref1Handled||ref2Handled;
	} // processRemoveRef

	// remaps the defined name indexes used in a formula
	int updateNameRefs(int formulaIndex, int[] definedNameLocMap)
	{
		int curRefPtr = 0;
		int formulaLength = mModel.getFormula(formulaIndex).length;
		byte[] formula = new byte[formulaLength];
		int i, ptg, ptgLen;
		boolean formulaChanged = false;

		System.arraycopy(mModel.getFormula(formulaIndex), 0, formula, 0, formulaLength);
		while (curRefPtr < formulaLength) {
			ptg = formula[curRefPtr++] & 0xFF;
			ptg = (ptg & 0x40) > 0 ? ptg | 0x20 : ptg;
			ptg = ptg & 0x3F;

			switch (ptg) {
			case 35: // name
				// definedNameLocMap maps each old name index to its new one and must cover every
				// index used; an entry equal to its index means no change.
				i = MemUtils.readShortBE(formula, curRefPtr);
				if (i != definedNameLocMap[i]) {
					MemUtils.writeShortBE(definedNameLocMap[i], formula, curRefPtr);
					formulaChanged = true;
				}
				break;
			case 57: // external name
				// An external name's index sits after its first two data bytes.
				i = MemUtils.readShortBE(formula, curRefPtr + 2);
				if (i != definedNameLocMap[i]) {
					MemUtils.writeShortBE(definedNameLocMap[i], formula, curRefPtr + 2);
					formulaChanged = true;
				}
				break;
            default:
            	break;
			} // switch

			// now increment the ptr past the token's data
			ptgLen = RecalculationEngine.getTokenLength(ptg, formula, curRefPtr);
			curRefPtr += ptgLen;
		} // while

		if (formulaChanged)
			return mModel.getFormulaIndex(formula);

		return formulaIndex;
	}

	// moves the ref stored at defRefPtr1 by the given offsets; absolute parts
	// only move when caresAboutAbsRefs is set. Returns true if anything was written.
	private boolean adjustCutCellRef(
							byte[] formula, int defRefPtr1,
							int rowDiff, int columnDiff,
							int refFlags1, int refRow1, int refColumn1,
							boolean caresAboutAbsRefs)
	{
		boolean result = false;

		// Layout at defRefPtr1: flags byte, then a big-endian row at +1 and column at +5. The new
		// value is the stored one plus the diff, so a relative part moves its offset. A zero diff
		// writes nothing, and no range check is made.
		if ((rowDiff!=0) && ((refFlags1&2)==0 || caresAboutAbsRefs)) {
			MemUtils.writeIntBE(refRow1 + rowDiff, formula, defRefPtr1 + 1);
			result = true;
		}
		if ((columnDiff!=0) && ((refFlags1&1)==0 || caresAboutAbsRefs)) {
			MemUtils.writeIntBE(refColumn1 + columnDiff, formula, defRefPtr1 + 5);
			result = true;
		}
		return result;
	}

	// returns true if a ref is within a rectangle
	private boolean rectContainsRef(
							CellRange cr, int formulaRow, int formulaCol,
							int refFlags, int refRow, int refColumn)
	{
		// Bit 2 marks an absolute row and bit 1 an absolute column; absolute values are compared
		// as stored, and all four bounds are inclusive.
		if ( ((refFlags&2)==0)) {
			// Relative parts are offsets from the formula's cell. The sum is wrapped into the
			// sheet because Java's % keeps the sign: offset -3 from row 1 gives -2, which becomes
			// MAX_ROW_COUNT - 2.
			refRow = (formulaRow + refRow) % SheetToGoFile.MAX_ROW_COUNT;
			if (refRow<0)
				refRow+=SheetToGoFile.MAX_ROW_COUNT;
		}
		if ( ((refFlags&1)==0)) {
			refColumn = (formulaCol + refColumn) % SheetToGoFile.MAX_COLUMN_COUNT;
			if (refColumn<0)
				refColumn+=SheetToGoFile.MAX_COLUMN_COUNT;
		}
		return ( (refRow >= cr.top())
					&& (refRow <= cr.bottom())
					&& (refColumn >= cr.left())
					&& (refColumn <= cr.right()) );
	}


	// given a position in the formula of a ref,
	// returns a new formula with a newly formed 3d ref

	private byte[] convertRefTo3D(byte[] formula, int formulaLength, int refPos, int curSheet)
	{
		byte[] newFormula = new byte[formulaLength +2];
		int newRefPos = refPos+1;

		// The token byte stays at refPos and the two-byte sheet index goes right after it, so the
		// ref data moves up by two. A ref's 9 data bytes become 11 and an area's 18 become 20, the
		// lengths the 3d cases skip. Adding 22 maps 36 to 58 and 37 to 59.
		System.arraycopy(formula, 0, newFormula, 0, newRefPos);
		// copy old ref position to new location
		System.arraycopy(formula, newRefPos, newFormula, newRefPos+2, formulaLength-newRefPos);

		// change the ptg to its 3d form
		newFormula[refPos] += 22;

		// insert the sheet index
		int locationIndex = mModel.getExternSheetIndex(curSheet, curSheet);
		MemUtils.writeShortBE(locationIndex, newFormula, newRefPos);

		return newFormula;
	}

	private byte[] convertNameToError(byte[] formula, int formulaLength, int refPos)
	{

		int newRefPos = refPos + 3; // take off [0]=ptg, [1,2] = name_id

		// Three bytes out and two in make the result one byte shorter; callers decrement
		// formulaLength to match.
		byte[] newFormula = new byte[formulaLength - 1];

		System.arraycopy(formula, 0, newFormula, 0, refPos);
		// copy the rest of the formula in behind the two byte error token
		System.arraycopy(formula, newRefPos, newFormula, refPos + 2, formulaLength - newRefPos);

		// error token and its error code
		newFormula[refPos] = 28;
		newFormula[refPos + 1] = 29;

		return newFormula;
	}

	// returns true if a relative part of the ref falls outside the sheet
	private boolean isRelativeOverflow(int srcRow, int srcColumn, int refFlags1, int refRow1, int refColumn1)
	{
		// Absolute parts are never tested. A relative part is added to the cell position and must
		// land in 0 to MAX - 1, so row 0 with offset -1 overflows.
		boolean result = false;
		if ( (refFlags1&2)==0
				&& (((srcRow + refRow1) < 0) || ((srcRow + refRow1) >= SheetToGoFile.MAX_ROW_COUNT)) )
			result = true;
		else if ( (refFlags1&1)==0
				&& (((srcColumn + refColumn1) < 0) || ((srcColumn + refColumn1) >= SheetToGoFile.MAX_COLUMN_COUNT)) )
			result = true;

		return result;
	}

	// overwrites the formula with the new refs if the area's two corners
	// are flipped over each other
	//
	// if first row/column in this area is below/right of the second,
	// swap them along with their absolute flags
	//
	// [curRefPtr-1]=ptg, [curRefPtr]=refFlags1, [curRefPtr+1]=refRow1,
	// [curRefPtr+5]=refColumn1,[curRefPtr+9]=refFlags2, [curRefPtr+10]=refRow2,
	// [curRefPtr+14]=refColumn2
	// returns true if formula was changed
	private boolean normalizeFlippedArea(
							int srcRow, int srcColumn, byte[] formula, int curRefPtr,
							int refFlags1, int refRow1, int refColumn1,
							int refFlags2, int refRow2, int refColumn2)
	{
		boolean result = false;
		boolean row1Abs, col1Abs, row2Abs, col2Abs;
		int absRow1, absRow2, absCol1, absCol2;

		row1Abs = ((refFlags1 & 2) != 0);
		col1Abs = ((refFlags1 & 1) != 0);
		row2Abs = ((refFlags2 & 2) != 0);
		col2Abs = ((refFlags2 & 1) != 0);
		absRow1 = (row1Abs) ? refRow1 : (srcRow+refRow1);
		absCol1 = (col1Abs) ? refColumn1 : (srcColumn+refColumn1);
		absRow2 = (row2Abs) ? refRow2 : (srcRow+refRow2);
		absCol2 = (col2Abs) ? refColumn2 : (srcColumn+refColumn2);
		// Stored values and their absolute bits are swapped together, so a relative value stays an
		// offset from the same cell. Rows and columns are checked apart, so one can be swapped
		// without the other.
		if (absRow1 > absRow2) {
			// first row is below the second; swap the rows
			if (row2Abs)	// swap the absolute bits
				formula[curRefPtr] |= 2;
			else
				formula[curRefPtr] &= ~2;
			MemUtils.writeIntBE(refRow2, formula, curRefPtr + 1);
			if (row1Abs)	// swap the absolute bits
				formula[curRefPtr + 9] |= 2;
			else
				formula[curRefPtr + 9] &= ~2;
			MemUtils.writeIntBE(refRow1, formula, curRefPtr + 10);
			result = true;
		}
		if (absCol1 > absCol2) {
			// first column is right of the second; swap the columns
			if (col2Abs)	// swap the absolute bits
				formula[curRefPtr] |= 1;
			else
				formula[curRefPtr] &= ~1;
			MemUtils.writeIntBE(refColumn2, formula, curRefPtr + 5);
			if (col1Abs)	// swap the absolute bits
				formula[curRefPtr + 9] |= 1;
			else
				formula[curRefPtr + 9] &= ~1;
			MemUtils.writeIntBE(refColumn1, formula, curRefPtr + 14);
			result = true;
		}

		return result;
	}
}
