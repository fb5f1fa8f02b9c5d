package com.quanetro.dxtg.stg.recalc;

import com.quanetro.dxtg.common.Debug;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.stg.FormulaDisplay;
import com.quanetro.dxtg.stg.SheetToGoErrors;
import com.quanetro.dxtg.stg.SheetToGoException;
import com.quanetro.dxtg.stg.SheetToGoModel;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.recalc.functions.DateTimeFunctions;
import com.quanetro.dxtg.stg.recalc.values.BoolValue;
import com.quanetro.dxtg.stg.recalc.values.CellArea;
import com.quanetro.dxtg.stg.recalc.values.DoubleValue;
import com.quanetro.dxtg.stg.recalc.values.ErrorValue;
import com.quanetro.dxtg.stg.recalc.values.ValueUtilities;
import com.quanetro.dxtg.stg.stgfile.Cell;
import com.quanetro.dxtg.stg.stgfile.CellIterator;
import com.quanetro.dxtg.stg.stgfile.CellRef;
import com.quanetro.dxtg.stg.stgfile.STGMemUtils;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Keeps all formula cells in one dependency-ordered chain and recalculates along it. Every formula
 * comes after the cells it reads, so a walk from mTopCell computes each input before it is used. A
 * plain cell is linked to the first chain formula that refers to it, so a change there
 * recalculates from that point to the end of the chain.
 */
public class RecalculationEngine implements ExcelConstants
{
	// returned from checkForCircularReference
	public static final int CIRCULAR_EXPRESSION_FOUND = 1;
	/**
	 * checkForCircularReference returns 0 when neither condition is found.
	 */
	public static final int CALC_CHAIN_NEEDS_REORDERING = 2;
	
	// portions for recalc progress calculation
	private static final int FLATTEN_CELLS_PORTION = 10;
	/**
	 * The four portions add up to 100. Each phase reports its own progress offset by the portions
	 * before it, divided by 100.
	 */
	private static final int COUNT_EDGES_PORTION = 30;
	private static final int SORT_PORTION = 30;
	private static final int LINK_CELLS_PORTION = 30;
	
	// how the children of a range are linked
	private static final int LINK_CELLS = 0;
	/**
	 * LINK_ROWS and LINK_COLUMNS ranges are not linked cell by cell. Their rows or columns go into
	 * mRecalcCells, and a change there runs recalcAll.
	 */
	private static final int LINK_ROWS = 1;
	private static final int LINK_COLUMNS = 2;
	
	private static boolean DUMP_CALC_CHAIN = false;

	/**
	 * Number of used slots in the three parallel mCC arrays. A Cell's nextCellIndex links to a
	 * slot as -(slot + 1), so slot 0 is stored as -1, and Integer.MIN_VALUE ends the chain. Values
	 * of 0 or more mean the cell is not linked; while the chain is being generated they hold
	 * reference counts.
	 */
	private int mCCLength = 0;
	
	// sheet, row and column of each formula cell of the calculation chain
	private short[] mCCSheetIdxs = new short[0];	
	private int[] mCCRowIdxs = new int[0];
	private short[] mCCColIdxs = new short[0];
	
	private boolean mCalcChainValid = false;
	
	//
	// Per sheet, the rows and columns that trigger a full recalc
	//
	
	private _Sheet[] mRecalcCells = null;
		
	//
	// Stack used to store values while recalculating formulas
	//
	
	private Object[] mRecalcStack = new Object[50];
	/**
	 * Reset to 0 only by a top-level recalcFormula, so name formulas evaluate on the same stack.
	 */
	private int mRecalcStackSize = 0;

	//
	
	private SheetToGoModel mModel = null;
	
	//
	// local variables pulled out to save cycles and
	// avoid creating large numbers of temporary objects.
	//
	
	private Cell mLocalCell = new Cell();
	private CellRef mLocalCellRef = new CellRef();
	private StringBuffer mLocalStringBuffer = new StringBuffer();
	private RecalcEnvironment mLocalRecalcEnv = new RecalcEnvironment();
	/**
	 * Refilled by every enumerateFormulaChildren call that is given it, so a caller must finish
	 * with the contents before the next such call.
	 */
	private Vector mFormulaChildren = new Vector(10, 10);

	// index of the first cell of the calculation chain in the mCC arrays.
	private int mTopCell = Integer.MIN_VALUE;
	
	// number of cells in the chain.
	private int mNumCellsToCalc = 0;
	
	private RecalcStatusCallback mCallback = null;

	// pre-allocated parameter vector for function call
	private Vector mParamVector = new Vector();
	
	
	//--------------------------------------------------------------------------------
	
	public RecalculationEngine(SheetToGoModel model, RecalcStatusCallback callback)
	{
		super();

		mModel = model;
		mCallback = callback;
	}
	
	//---------------------------------------------
	// METHODS FOR INITIALLY CALCULATING THE CHAIN.
	//---------------------------------------------
	
	/**
	 * Method to calculate the workbook's calculation chain from all of its formula cells.
	 */
	synchronized void calculateDependencyChain(boolean throwExceptions)
	{
		// Stays false unless all four phases finish, so after a cancel or a failure recalc and
		// recalcAll do nothing until the chain is rebuilt.
		mCalcChainValid = false;
		
		try
		{
			// Must run before the phases, which add reference counts onto each cell's
			// nextCellIndex.
			mModel.resetForCalcChainGeneration();
		
			// If this returns true, the user caused a cancel.
			if (!mCallback.updateRecalcStatus(0, 0))
			{
				// Full recalc setup
				if (flattenCells() &&
					countOutgoingEdges() &&
					sortExpressions() &&
					linkCells())
				{
					// Reached only if no phase reported a cancel. The && chain skips the remaining
					// phases after the first false.
					mCalcChainValid = true;
				}				
			}				
		}
		catch (CircularReferenceException cre)
		{
			// An empty chain makes later walks that start from mTopCell stop at once.
			mTopCell = Integer.MIN_VALUE;
			mNumCellsToCalc = 0;
			
			// Circular references are rethrown unchanged. Other failures below are wrapped in a
			// SheetToGoException.
			if (throwExceptions)
				throw cre;				

			mCallback.passException(cre);
		}
		catch (Throwable t)
		{
			mTopCell = Integer.MIN_VALUE;
			mNumCellsToCalc = 0;
			
			if (throwExceptions)
				throw new SheetToGoException(t);				
			
			mCallback.passException(t);
		}
	}

	
	/**
	 * Checks whether a formula cell can join the chain. Returns CIRCULAR_EXPRESSION_FOUND if the
	 * formula refers to its own cell, or if a chain cell it reads also depends on it, directly or
	 * through the cells in between. Returns CALC_CHAIN_NEEDS_REORDERING if a chain cell ahead of
	 * its last input refers to it, or if there is no valid chain.
	 */
	public int checkForCircularReference(Cell cell)
	{
		Vector children = new Vector();
		Cell formulaCell = new Cell();
		int retVal = 0;
		int currCell = mTopCell;
		int lastIdx = -1;
		byte[] formula = mModel.getFormula(cell.formulaIndex);
		
		children.addElement(cell); // put in place for matchChild.
		
		if (matchChildren(cell, formula, children))
		{
			retVal = CIRCULAR_EXPRESSION_FOUND;
		}
		else if (mCalcChainValid)
		{
			//
			// find the last chain cell the new formula refers to
			//
			
			children.setElementAt(formulaCell, 0);
			
			while (currCell >= 0)
			{
				// formulaCell is the Vector's only element, so each getCellEntry changes the
				// position that the new formula is tested against.
				getCellEntry(currCell, formulaCell);
	
				if (matchChildren(cell, formula, children))
				{
					// Overwritten on every match, so after the walk this is the last chain cell
					// the new formula reads.
					lastIdx = currCell;
				}
	
				if (formulaCell.nextCellIndex != Integer.MIN_VALUE)
					currCell = -formulaCell.nextCellIndex - 1;
				else
					currCell = formulaCell.nextCellIndex;
			}
		
			//
			// Now see if any of the parents refer to any of the cells between the
			// new cell and the first parent.
			//
			
			if (lastIdx >= 0)
			{
				currCell = mTopCell;
				
				// The match target is switched back to the new cell, so chain formulas are now
				// tested for references to it.
				children.setElementAt(cell, 0);
		
				while (currCell >= 0)
				{
					getCellEntry(currCell, formulaCell);
			
					if (matchChildren(formulaCell, mModel.getFormula(formulaCell.formulaIndex), children))
					{
						//
						// These expressions refer back to the cell.
						//
						
						if (currCell == lastIdx)
						{
							// The new formula reads this cell, and this cell reads the new
							// formula.
							retVal = CIRCULAR_EXPRESSION_FOUND;
							break;
						}
						
						// make sure all parents of the found node are not before the new cell.
						if (findParentsReferredToByExpression(currCell, lastIdx, cell))
						{
							retVal = CIRCULAR_EXPRESSION_FOUND;
							break;
						}				
						
						// A chain cell ahead of the new formula's last input depends on it, so the
						// new cell cannot simply go after that input.
						retVal = CALC_CHAIN_NEEDS_REORDERING;
					}
					
					// Cells after lastIdx come after the new cell anyway and need no check.
					if (currCell == lastIdx)
						break;
					
					if (formulaCell.nextCellIndex != Integer.MIN_VALUE)
						currCell = -formulaCell.nextCellIndex - 1;
					else
						currCell = formulaCell.nextCellIndex;
				}
			}
		}
		else
		{
			// no valid chain to check against.
			retVal = CALC_CHAIN_NEEDS_REORDERING;
		}
		
		return retVal;
	}

	
	/**
	 * Links a plain cell to the first chain formula, counted from the top, that refers to it.
	 */
	public void linkToFirstParentCell(Cell cell)
	{
		linkToFirstParentCell(mTopCell, cell);
	}


	/**
	 * Unlinks a formula cell from the chain and relinks the plain cells that pointed at it to the
	 * next formula referring to them. The slot in the mCC arrays is kept, so mCCLength does not
	 * shrink. Does nothing if the cell is not in the chain.
	 */
	public synchronized void removeCellFromChain(Cell cell)
	{
		int parentCell = -1;
		int currCell = mTopCell;
		Cell localCell = new Cell();
		
		// parentCell ends as the slot before the cell, or -1 when the cell is at the top.
		while (currCell >= 0)
		{
			if (mCCSheetIdxs[currCell] == cell.sheet &&
			    mCCRowIdxs[currCell] == cell.row &&
			    mCCColIdxs[currCell] == cell.column)
				break;

			mModel.getExistentCell(mCCSheetIdxs[currCell], mCCRowIdxs[currCell], mCCColIdxs[currCell], localCell);								
			parentCell = currCell;
			
			if (localCell.nextCellIndex == Integer.MIN_VALUE)
				currCell = localCell.nextCellIndex;
			else
				currCell = -localCell.nextCellIndex - 1;
		}
		
		if (currCell >= 0)
		{
			mModel.getExistentCell(mCCSheetIdxs[currCell], mCCRowIdxs[currCell], mCCColIdxs[currCell], localCell);								
		
			int nextCell;
			
			// The successor is taken from the caller's cell, so its nextCellIndex must still hold
			// the current chain link.
			if (cell.nextCellIndex != Integer.MIN_VALUE)
				nextCell = -cell.nextCellIndex - 1;
			else
				nextCell = Integer.MIN_VALUE;
			
			//
			// remove cell from chain by marking it as going nowhere.
			//
			
			localCell.nextCellIndex = 0;
			mModel.updateCellTopology(localCell);
			
			//
			// if there is a parent, then point it to the new cell's next node.
			//
			
			if (parentCell < 0)
				mTopCell = nextCell;
			else
			{
				// The predecessor is reloaded because localCell was just used for the removed
				// cell.
				getCellEntry(parentCell, localCell);
				localCell.nextCellIndex = nextCell >= 0 ? -(nextCell + 1) : Integer.MIN_VALUE; 
				mModel.updateCellTopology(localCell);
			}
					
			//
			// Relink the non-formula children that pointed at the removed cell
			//
			
			int targetIdx = -(currCell + 1);
			CellArea child;

			Cell childCell = new Cell();				
			
			// linkToFirstParentCell collects into its own Vector, so this list stays intact
			// through the loop.
			enumerateFormulaChildren(cell.formulaIndex, cell.sheet, cell.row, cell.column, mFormulaChildren);
			int count = mFormulaChildren.size();
			
			for (int i = 0; i < count; i++)
			{
				child = (CellArea)mFormulaChildren.elementAt(i);
				
				if (getRangeLinkType(child) == LINK_CELLS)
				{
					for (int s = child.startSheet; s <= child.endSheet; s++)
						for (int r = child.startRow; r <= child.endRow; r++)
							for (int c = child.startCol; c <= child.endCol; c++)
							{
								mModel.getCell(s, r, c, false, childCell);
							
								// Only plain cells still pointing at the removed slot move, and
								// cells in a trigger row or column stay as they are. If the
								// removed cell was last, nextCell is Integer.MIN_VALUE and the
								// cell is left unlinked with nextCellIndex 0.
								if (childCell.formulaIndex < 0 && childCell.nextCellIndex == targetIdx)
								{
									if (!mRecalcCells[s].triggerRecalc(r, c))
											linkToFirstParentCell(nextCell, childCell);
								}
							}					
				}
			}
			
			// one cell fewer to calculate.
			if (--mNumCellsToCalc < 0)
				mNumCellsToCalc = 0;
		}
	}
	
	
	/**
	 * Insert this cell into the chain after the last chain cell it refers to.
	 * @param cell the formula cell
	 */
	public synchronized void insertCellIntoChain(Cell cell)
	{
		int currCell = mTopCell;
		int lastIdx = -1;
		int childCount = 0;
		// A slot left by removeCellFromChain is reused. Otherwise a new slot is appended.
		int newCellIdx = findCellEntry(cell);
		Vector children = new Vector();
		Cell localCell = new Cell();
		
		if (newCellIdx < 0)
		{
			newCellIdx = mCCLength; // will be put at the end.
			addCellEntry(cell);
		}
		
		enumerateFormulaChildren(cell.formulaIndex, cell.sheet, cell.row, cell.column, children);

		// find the last chain cell this formula refers to.
		if (children.size() > 0)
		{
			childCount = children.size();
			
			// Walks the whole chain. The last match wins, so the new cell goes after every input
			// that is in the chain.
			while (currCell != Integer.MIN_VALUE)
			{
				getCellEntry(currCell, localCell);
	
				// match against each child.
				for (int i = 0; i < childCount; i++) 
				{
					CellArea area = (CellArea)children.elementAt(i);
		
					if (area.contains(localCell.sheet, localCell.row, localCell.column))
					{
						lastIdx = currCell;
						break;
					}
				}
				
				if (localCell.nextCellIndex != Integer.MIN_VALUE)
					currCell = -localCell.nextCellIndex - 1;
				else
					currCell = localCell.nextCellIndex;
			}
		}
		
		// With no input in the chain, the new cell becomes the top. Example: an old top at slot 0
		// is stored as -1 in the new cell's nextCellIndex.
		if (lastIdx < 0)
		{
			cell.nextCellIndex = mTopCell != Integer.MIN_VALUE ? -(mTopCell + 1) : mTopCell;
			mTopCell = newCellIdx;
		}
		else
		{
			getCellEntry(lastIdx, localCell);
			
			// Splice in after lastIdx. The new cell takes over its successor link, and lastIdx
			// then points at the new slot.
			cell.nextCellIndex = localCell.nextCellIndex;
			localCell.nextCellIndex = -(newCellIdx + 1);
	
			mModel.updateCellTopology(localCell);
		}
		
		mModel.updateCellTopology(cell);
		
		//
		// Get children, and set the links so that each child reflects a link to this cell
		//
		
		CellArea area;
		int linkType;
		
		// childCount stays 0 when the formula has no references, so nothing is linked.
		for (int i = 0; i < childCount; i++)
		{
			area = (CellArea)children.elementAt(i);
			linkType = getRangeLinkType(area);
			
			if (linkType == LINK_ROWS)
			{
				for (int s = area.startSheet; s <= area.endSheet; s++)
				{
					for (int r = area.startRow; r <= area.endRow; r++)
						mRecalcCells[s].addRow(r);
				}
			}
			else if (linkType == LINK_COLUMNS)
			{
				for (int s = area.startSheet; s <= area.endSheet; s++)
				{
					for (int c = area.startCol; c <= area.endCol; c++)
						mRecalcCells[s].addColumn((short)c);
				}		
			}				
			else
			{
				for (int s = area.startSheet; s <= area.endSheet; s++)
					for (int r = area.startRow; r <= area.endRow; r++)
						for (int c = area.startCol; c <= area.endCol; c++)
						{
							mModel.getCell(s, r, c, false, localCell);
							
							// Formula children keep their own chain link. Only plain cells are
							// pointed at the earliest formula that refers to them, which may come
							// ahead of the new cell.
							if (localCell.formulaIndex < 0)
							{
								if (localCell.type == Cell.VALUE_TYPE_BLANK)
									mModel.addNonExistentCell(localCell);
	
								// set this cell to refer to top item.
								linkToFirstParentCell(mTopCell, localCell);
							}
						}
			}
		}

		// another cell is added to the chain
		mNumCellsToCalc++;
	}

	
	//---------------------------------------------
	// RECALC METHODS	
	//---------------------------------------------

	/**
	 * Force a recalculation of all cells
	 */
	synchronized void recalcAll()
	{
		// Walks the whole chain from the top. A cancel returns without the final 1.0 status. An
		// exception stops the walk and is passed to the callback, and the final status is still
		// sent.
		if (mCalcChainValid)
		{
			int nextCell = mTopCell;
			int cellsDone = 0;
		
			try
			{			
				// reset the recalc time accumulator.
				DateTimeFunctions.resetTime();
				
				while (nextCell >= 0)
				{
					// Get the Cell
					mModel.getExistentCell(mCCSheetIdxs[nextCell], mCCRowIdxs[nextCell], mCCColIdxs[nextCell], mLocalCell);								
			
					recalcFormula(mModel.getFormula(mLocalCell.formulaIndex), mLocalCell, false);				
					mModel.updateRecalculatedCell(mLocalCell);
									
					if (mLocalCell.nextCellIndex != Integer.MIN_VALUE)
						nextCell = -mLocalCell.nextCellIndex - 1;
					else
						nextCell = mLocalCell.nextCellIndex;
					
					// Progress is cellsDone / mNumCellsToCalc; for example, 25 of 100 cells gives
					// 0.25.
					++cellsDone;
					
					// if this returns true, the user caused a cancel.
					if (mNumCellsToCalc > 0 && mCallback.updateRecalcStatus(1, (cellsDone*1.0f/mNumCellsToCalc)))
						return;
				}
			}
			catch (Throwable t)
			{
				mCallback.passException(t);
			}
	
			// done recalculating.
			mCallback.updateRecalcStatus(1, 1.0f);				
		}		
	}
	
	
	/**
	 * Recalculate the part of the chain that starts at the given cell
	 */
	public synchronized void recalc(int sheet, int row, int col)
	{
		// Recalculates from the cell's chain position to the end. A change in a trigger row or
		// column runs recalcAll instead.
		if (mCalcChainValid)
		{
			int nextCell;			
			int cellsDone = 0;
			
			if (mRecalcCells[sheet].triggerRecalc(row, col))
			{
				recalcAll();
			}
			else
			{			
				try
				{
					// reset the recalc time accumulator.
					DateTimeFunctions.resetTime();
					
					// Get the Cell
					mModel.getCell(sheet, row, col, false, mLocalCell);
	
					// not linked into the recalc chain, nothing to recalculate.
					if (mLocalCell.nextCellIndex >= 0)
						return;
					
					// A formula cell's nextCellIndex points to its successor, not to itself, so
					// its own slot is searched instead.
					if (mLocalCell.formulaIndex < 0)
					{
						if (mLocalCell.nextCellIndex != Integer.MIN_VALUE)
							nextCell = -mLocalCell.nextCellIndex - 1;
						else
							nextCell = mLocalCell.nextCellIndex;
					}
					else
						nextCell = findCellEntry(mLocalCell);
					
					// recalculate in order.
					while (nextCell != Integer.MIN_VALUE)
					{
						mModel.getExistentCell(mCCSheetIdxs[nextCell], mCCRowIdxs[nextCell], mCCColIdxs[nextCell], mLocalCell);								
							
						// recalculate the cell, using false as a flag stating that this is the top-level of recalculation 
						recalcFormula(mModel.getFormula(mLocalCell.formulaIndex), mLocalCell, false);
						mModel.updateRecalculatedCell(mLocalCell);

						if (mLocalCell.nextCellIndex != Integer.MIN_VALUE)
							nextCell = -mLocalCell.nextCellIndex - 1;
						else
							nextCell = mLocalCell.nextCellIndex;
						
						++cellsDone;
						
						// if this returns true, the user caused a cancel.
						if (mNumCellsToCalc > 0 && mCallback.updateRecalcStatus(1, (cellsDone*1.0f/mNumCellsToCalc)))
							return;
					}
				}
				catch (Throwable t)
				{
					mCallback.passException(t);
				}
		
				// done recalculating.
				mCallback.updateRecalcStatus(1, 1.0f);				
			}
		}
	}
	
	
	public synchronized boolean doesCellTriggerFullRecalc(int sheet, int row, int col)
	{
		// False while the chain is invalid or not yet built.
		return mCalcChainValid && mRecalcCells != null ? mRecalcCells[sheet].triggerRecalc(row, col) : false;
	}

	
	public synchronized int getCalcChainSize()
	{
		// Counts used slots, including those of cells removed from the chain. Only flattenCells
		// resets mCCLength.
		return mCCLength;		
	}

	
	//--------------------------------------------------------------------------------
	// LOGIC METHODS FOR CALCULATING THE CHAIN ORDER.
	// ---------------------------------------------

	/**
	 * dump calc chain data to the debug output.
	 */
	private void dumpCalcChain(String header)
	{
		// Writes each chain cell, then the plain cells linked to it, indented. Only reads links.
		int nextCell = mTopCell;
		Vector formulChildren = new Vector();
		Cell cell = new Cell();
		Cell childCell = new Cell();
		
		if (header != null)
			Debug.writeln(header);
		
		while (nextCell >= 0)
		{
			mLocalStringBuffer.setLength(0);
			mLocalStringBuffer.append('\'');
			mLocalStringBuffer.append(mModel.getSheetName(mCCSheetIdxs[nextCell]));
			mLocalStringBuffer.append("'!");
			FormulaDisplay.appendColumnLabel(mCCColIdxs[nextCell], mLocalStringBuffer);
			FormulaDisplay.appendRowLabel(mCCRowIdxs[nextCell], mLocalStringBuffer);
			
			Debug.writeln(mLocalStringBuffer.toString());

			getCellEntry(nextCell, cell);

			// get children.
			enumerateFormulaChildren(cell.formulaIndex, cell.sheet, cell.row, cell.column, formulChildren);
			int numChildren = formulChildren.size();
			
			for (int i = 0; i < numChildren; i++)
			{
				CellArea child = (CellArea)formulChildren.elementAt(i);
				
				for (int s = child.startSheet; s <= child.endSheet; s++)
					for (int r = child.startRow; r <= child.endRow; r++)
						for (int c = child.startCol; c <= child.endCol; c++)
						{
							mModel.getCell(s, r, c, false, childCell);
						
							if (childCell.nextCellIndex == -(nextCell + 1) && childCell.formulaIndex < 0)
							{
							    mLocalStringBuffer.setLength(0);
								mLocalStringBuffer.append("\t'");
								mLocalStringBuffer.append(mModel.getSheetName(s));
								mLocalStringBuffer.append("'!");
								FormulaDisplay.appendColumnLabel(c, mLocalStringBuffer);
								FormulaDisplay.appendRowLabel(r, mLocalStringBuffer);
								
								Debug.writeln(mLocalStringBuffer.toString());
							}
						}
			}

			if (cell.nextCellIndex == Integer.MIN_VALUE)
				nextCell = cell.nextCellIndex;
			else
				nextCell = -cell.nextCellIndex - 1;
		}
	}

	
	//
	// recalc chain manipulation
	//
	
	private void addCellEntry(Cell cell)
	{
		// Only mCCColIdxs is checked, so the three arrays must grow together and stay the same
		// length. Sheet and column are narrowed to short.
		if (mCCLength == mCCColIdxs.length)
		{
			// Not enough space, add more.
			mCCColIdxs = STGMemUtils.expandArray(mCCColIdxs);
			mCCSheetIdxs = STGMemUtils.expandArray(mCCSheetIdxs);
			mCCRowIdxs = STGMemUtils.expandArray(mCCRowIdxs);
		}

		mCCSheetIdxs[mCCLength] = (short)cell.sheet;
		mCCRowIdxs[mCCLength] = cell.row;
		mCCColIdxs[mCCLength] = (short)cell.column;
		
		mCCLength++;
	}	


	private void getCellEntry(int index, Cell cell)
	{
		mModel.getExistentCell(mCCSheetIdxs[index], mCCRowIdxs[index], mCCColIdxs[index], cell);
	}
	

	private int findCellEntry(Cell cell)
	{
		int i;
		
		// Linear search over all slots, removed ones included. Returns -1 if no slot holds the
		// position.
		for (i = 0; i < mCCLength; i++)
		{
			if (mCCSheetIdxs[i] == cell.sheet && mCCRowIdxs[i] == cell.row && mCCColIdxs[i] == cell.column)
				break;
		}
		
		return i < mCCLength ? i : -1;
	}


	/**
	 * Points cell at the first chain formula from startIdx that refers to it, and always writes
	 * the result back. With no match, nextCellIndex stays 0, which recalc treats as unlinked.
	 */
	private void linkToFirstParentCell(int startIdx, Cell cell)
	{
		int currCell = startIdx;
		Cell fmlaCell = new Cell();
		Vector child = new Vector();
		byte[] formula = null;
		
		child.addElement(cell); // add the Cell to the child list.
		cell.nextCellIndex = 0; // no intended path.
		
		while (currCell != Integer.MIN_VALUE)
		{
			getCellEntry(currCell, fmlaCell); 
			formula = mModel.getFormula(fmlaCell.formulaIndex);
			
			if (matchChildren(fmlaCell, formula, child)) // use matchChildren to define if it points to the cell.
			{
				// reference back to an item in the formula list, so use that.
				cell.nextCellIndex = -(currCell + 1);
				break;
			}
			
			if (fmlaCell.nextCellIndex != Integer.MIN_VALUE)
				currCell = -fmlaCell.nextCellIndex - 1;
			else
				currCell = fmlaCell.nextCellIndex;
		}

		mModel.updateCellTopology(cell);
	}
	
	
	/**
	 * Walks the chain from startIdx to endIdx and gathers startIdx plus every later cell that
	 * refers to a gathered cell. Returns true as soon as cellInQuestion's formula refers to one of
	 * them, which closes a cycle.
	 */
	private boolean findParentsReferredToByExpression(int startIdx, int endIdx, Cell cellInQuestion)
	{
		Vector children = new Vector();
		Vector single = new Vector();
		Cell cell = new Cell();
		
		int currCell = startIdx;
		int nextCell;
		
		getCellEntry(currCell, cell);
		children.addElement(cell);

		if (cell.nextCellIndex != Integer.MIN_VALUE)
			currCell = -cell.nextCellIndex - 1;
		else
			currCell = cell.nextCellIndex;				
		
		// The Vector keeps this Cell object, so a fresh one is needed before the next
		// getCellEntry.
		cell = new Cell();
		
		while (currCell != Integer.MIN_VALUE)
		{
			getCellEntry(currCell, cell);

			if (cell.nextCellIndex != Integer.MIN_VALUE)
				nextCell = -cell.nextCellIndex - 1;
			else
				nextCell = cell.nextCellIndex;				
			
			if (matchChildren(cell, mModel.getFormula(cell.formulaIndex), children))
			{
				// these expressions refer back to the cell.
				single.removeAllElements();
				single.addElement(cell);
	
				// if a previous cell refers to this cell, then it's a problem.
				if (matchChildren(cellInQuestion, mModel.getFormula(cellInQuestion.formulaIndex), single))
					return true;
				
				children.addElement(cell);
				
				cell = new Cell();
			}
			
			if (currCell == endIdx)
				break;
			
			currCell = nextCell;
		}
		
		return false;
	}
	
		
	/**
	 * True if any range the formula refers to, names included, contains the position of any Cell
	 * in children. Collects into a local Vector, so mFormulaChildren is left alone.
	 */
	private boolean matchChildren(Cell cell, byte[] formula, Vector children)
	{
		Vector fmlaChildren = new Vector();
		int numMatchChildren = children.size();
		
		enumerateFormulaChildren(formula, cell.sheet, cell.row, cell.column, false, fmlaChildren);
		int numChildren = fmlaChildren.size();
		
		for (int i = 0; i  < numChildren; i++)
		{
			CellArea child = (CellArea)fmlaChildren.elementAt(i);
		
			for (int j = 0; j < numMatchChildren; j++)
			{
				Cell matchChild = (Cell)children.elementAt(j);
	
				if (child.contains(matchChild.sheet, matchChild.row, matchChild.column))
					return true;
			}
		}
		
		return false;
	}
	
	
	/**
	 * Collect all of the cells with formulas from the workbook into a list on the side.  The
	 * actual calcChain is ignored here.  When all cells are gathered, the code will set up the
	 * recalc chain objects from that.
	 * @return true if indicating that the operation should continue (the user didn't cancel);
	 * false otherwise.
	 */
	private boolean flattenCells()
	{
		// One trigger list per sheet, rebuilt from empty on each generation.
		mRecalcCells = new _Sheet[mModel.getSheetCount()];
		
		for (int i = 0; i < mRecalcCells.length; i++)
			mRecalcCells[i] = new _Sheet();
		
		CellIterator iterator;
		
		// Slots start again from 0, and the arrays keep their capacity.
		mCCLength = 0;
		int numSheets = mModel.getSheetCount();
		
		for (int i = 0; i < numSheets; i++)
		{
			iterator = mModel.getCellIterator(i, 0, 0);
			
			while (mModel.getNextCell(iterator))
			{
				if (iterator.currentCell.formulaIndex >= 0)
					addCellEntry(iterator.currentCell);
			}
		}

		// if this returns true, the user caused a cancel.
		if (mCallback.updateRecalcStatus(0, (1.0f * FLATTEN_CELLS_PORTION) / 100.0f))
			return false;

		return true;
	}


	/**
	 * For every formula cell, adds 1 to the nextCellIndex of each cell its references cover, once
	 * per reference. A formula cell's count thus ends as the number of formula references to it,
	 * which sortExpressions counts down. Also fills the row and column trigger lists.
	 */
	private boolean countOutgoingEdges() throws CircularReferenceException
	{
		//
		// For each cell in the temporary list, 
		//
		
		int prevPortion = FLATTEN_CELLS_PORTION;
		
		mNumCellsToCalc = 0;
		
		// Progress example: with 20 formula cells, at i = 5 the status is (5*30/20 + 10)/100 =
		// 0.17, since the integer division drops the half.
		for (int i = 0; i < mCCLength; i++)
		{
			mModel.getExistentCell(mCCSheetIdxs[i], mCCRowIdxs[i], mCCColIdxs[i], mLocalCell);								
	
			// assume all cells in the list are cells with expressions.
			mNumCellsToCalc++;
			
			// enumerate all children.
			enumerateFormulaChildren(mLocalCell.formulaIndex, mLocalCell.sheet, mLocalCell.row, mLocalCell.column, mFormulaChildren);
	
			for (int j = 0; j < mFormulaChildren.size(); j++)
			{
				CellArea range = (CellArea)mFormulaChildren.elementAt(j);
				int linkType;
				int endRow, endCol;
				int row, col;
				int sheet;
				
				//
				// If this cell refers to itself, then it's an error.
				//

				if (range.contains(mCCSheetIdxs[i], mCCRowIdxs[i], mCCColIdxs[i]))
				{
					// mark it as unsupported for the user
					mModel.addUnsupportedCell(mCCSheetIdxs[i], mCCRowIdxs[i], mCCColIdxs[i]);
					
					throw new CircularReferenceException();
				}
	
				linkType = getRangeLinkType(range);
				
				//
				// First, mark all referred-to cells with an increment in their input connections.
				//
				
				for (sheet = range.startSheet; sheet <= range.endSheet; sheet++)
				{
					if (linkType == LINK_CELLS)
					{
						endRow = range.endRow;
						endCol = range.endCol;
					}
					else
					{
						// Row and column ranges stop at the sheet's last data row and column, so a
						// whole-column reference does not visit every row.
						endRow = Math.min(range.endRow, mModel.getLastDataRow(sheet));
						endCol = Math.min(range.endCol, mModel.getLastDataColumn(sheet));
					}
					
					for (row = range.startRow; row <= endRow; row++)
					{
						for (col = range.startCol; col <= endCol; col++)
						{
							mModel.getCell(sheet, row, col, false, mLocalCell);
							
							mLocalCell.nextCellIndex++;
							
							// Type 1 cells without a formula go to addNonExistentCell only for
							// LINK_CELLS ranges. For row and column ranges the incremented value
							// is not written back.
							if (mLocalCell.type == Cell.VALUE_TYPE_BLANK && mLocalCell.formulaIndex < 0)
							{
								if (linkType == LINK_CELLS)
									mModel.addNonExistentCell(mLocalCell);
							}
							else
								mModel.updateCellTopology(mLocalCell);
						}
					}
				}
	
				//
				// Second, add the range to the row/column list if there is one.
				//
				
				if (linkType == LINK_ROWS)
				{
					for (sheet = range.startSheet; sheet <= range.endSheet; sheet++)
						for (row = range.startRow; row <= range.endRow; row++)
							mRecalcCells[sheet].addRow(row);
				}
				else if (linkType == LINK_COLUMNS)
				{
					for (sheet = range.startSheet; sheet <= range.endSheet; sheet++)
						for (col = range.startCol; col <= range.endCol; col++)
							mRecalcCells[sheet].addColumn((short)col);
				}				
			}
	
			
			// if this returns true, the user caused a cancel.
			if (mCallback.updateRecalcStatus(0, (i * COUNT_EDGES_PORTION/mCCLength + prevPortion)/100.0f))
				return false;
		}
		
		return true;
	}

	
	/**
	 * Collects the ranges a formula refers to, made absolute with start <= end, into children.
	 * Names are followed recursively. With recursive true, children is not cleared, so a name's
	 * ranges add to the caller's. References whose first sheet is -1 are left out. mLocalCell is
	 * overwritten with the formula's position and serves as the base for relative references.
	 */
	private void enumerateFormulaChildren(byte[] formula, int sheet, int row, int col, boolean recursive, Vector children)
	{
		int formulaPos = 0;
		int currentToken;
		int startSheet;
		int endSheet;
		int externSheetIndex;
		
		CellArea val1area, val2area;
		CellArea range;
		int size;
		
		mLocalCell.sheet = sheet;
		mLocalCell.row = row;
		mLocalCell.column = col;
		
		if (!recursive)
			// reset vector
			children.removeAllElements();
		
		while (formulaPos < formula.length)
		{
			currentToken = formula[formulaPos++] & 0xff;
			
			// Folds the token class bits. Both 0x44 and 0x64 become 0x24 (36), so one case covers
			// each operand token. Tokens below 0x20 pass through unchanged.
			if ((currentToken & 0x40) > 0)
				currentToken |= 0x20;
			
			currentToken &= 0x3F;
			
			switch (currentToken)
			{
				//---------------------------	
				// Reference Tokens (58 is the 3-D form)
				//---------------------------	
			
				case XLS_PTG_REF:
				case XLS_PTG_REFN:
				case XLS_PTG_REF3D:
					
					startSheet = endSheet = sheet;

					if (currentToken == 58)
					{
						// The extern sheet index is 2 bytes, high byte first, read as unsigned.
						externSheetIndex = ((formula[formulaPos++] << 8) & 0xFF00) |
										   (formula[formulaPos++] & 0xFF);
						startSheet = mModel.getFirstExternSheet(externSheetIndex);
						endSheet = mModel.getLastExternSheet(externSheetIndex);
					}
					
					mLocalCellRef.flags = formula[formulaPos++] & 0xFF;					
					// Rows and columns are 4 bytes, high byte first. Masking the first shift with
					// ~0xFFFFFF keeps its sign, so relative offsets can be negative. Example: FF
					// FF FF FE reads as -2.
					mLocalCellRef.row = ((formula[formulaPos++] << 24) & ~0xFFFFFF) | 
										((formula[formulaPos++] << 16) & 0xFF0000) | 
										((formula[formulaPos++] << 8) & 0xFF00) |
										(formula[formulaPos++] & 0xFF);
					mLocalCellRef.col = ((formula[formulaPos++] << 24) & ~0xFFFFFF) | 
										((formula[formulaPos++] << 16) & 0xFF0000) | 
										((formula[formulaPos++] << 8) & 0xFF00) |
										(formula[formulaPos++] & 0xFF);

					makeAbsoluteCellRef(mLocalCell, mLocalCellRef);

					range = ValueUtilities.getCellArea();					
					range.startSheet = startSheet;
					range.endSheet = endSheet;
					range.endCol = range.startCol = mLocalCellRef.col;
					range.endRow = range.startRow = mLocalCellRef.row;
					range.endFlags = range.startFlags = mLocalCellRef.flags;

					// place reference.
					if (startSheet != -1)
						children.addElement(range);
					
					break;
					
				//-------------------------------
				// Area Tokens (59 is the 3-D form)
				//-------------------------------
					
				case XLS_PTG_AREA:
				case XLS_PTG_AREAN:
				case XLS_PTG_AREA3D:
					
					range = ValueUtilities.getCellArea();					
					range.endSheet = range.startSheet = sheet;
					
					if (currentToken == 59)
					{
						externSheetIndex = ((formula[formulaPos++] << 8) & 0xFF00) |
										   (formula[formulaPos++] & 0xFF);
						range.startSheet = mModel.getFirstExternSheet(externSheetIndex);
						range.endSheet = mModel.getLastExternSheet(externSheetIndex);
					}
					
					range.startFlags = formula[formulaPos++] & 0xFF;					
					range.startRow = ((formula[formulaPos++] << 24) & ~0xFFFFFF) | 
									 ((formula[formulaPos++] << 16) & 0xFF0000) | 
									 ((formula[formulaPos++] << 8) & 0xFF00) |
									 (formula[formulaPos++] & 0xFF);
					range.startCol = ((formula[formulaPos++] << 24) & ~0xFFFFFF) | 
									 ((formula[formulaPos++] << 16) & 0xFF0000) | 
									 ((formula[formulaPos++] << 8) & 0xFF00) |
									 (formula[formulaPos++] & 0xFF);
					range.endFlags = formula[formulaPos++] & 0xFF;					
					range.endRow = ((formula[formulaPos++] << 24) & ~0xFFFFFF) | 
								   ((formula[formulaPos++] << 16) & 0xFF0000) | 
								   ((formula[formulaPos++] << 8) & 0xFF00) |
								   (formula[formulaPos++] & 0xFF);
					range.endCol = ((formula[formulaPos++] << 24) & ~0xFFFFFF) | 
								   ((formula[formulaPos++] << 16) & 0xFF0000) | 
								   ((formula[formulaPos++] << 8) & 0xFF00) |
								   (formula[formulaPos++] & 0xFF);
					
					makeAbsoluteCellArea(mLocalCell, range);
	
					// place reference.
					if (range.startSheet != -1)
						children.addElement(range);
					
					break;
										
				//-------------------------------
				// Name Tokens (57 carries an extern sheet index first)
				//-------------------------------
					
				case XLS_PTG_NAME:
				case XLS_PTG_NAMEX:
				{
					if (currentToken == 57)
						formulaPos += 2; // ignore the externalSheetIndex.

					int indexToNameList = ((formula[formulaPos++] << 8) & 0xFF00) |
										  (formula[formulaPos++] & 0xFF);
	
					byte[] nameFormula = mModel.getNameFormula(indexToNameList);
					
					if (nameFormula != null)
						enumerateFormulaChildren(nameFormula, sheet, row, col, true, children);
					
					break;
				}

				//-------------------------------
				// Intersection (15) and union (17) of the last two ranges
				//-------------------------------
					
				case XLS_PTG_INTERSECT:
				case XLS_PTG_RANGE_COLON:
				{
					// With fewer than two ranges collected, the operator is ignored.
					if (children.size() >= 2)
					{
						size = children.size();
						val1area = (CellArea)children.elementAt(size - 2);
						val2area = (CellArea)children.elementAt(size - 1);

						// The later element is removed first so that index size - 2 still names
						// the earlier one.
						children.removeElementAt(size - 1);
						children.removeElementAt(size - 2);
						
						if (currentToken == 15)
						{
							// keep both ranges if they don't overlap.
							if (!val1area.intersect(val2area))
							{
								children.addElement(val1area);
								children.addElement(val2area);
								break;
							}
							
							children.addElement(val1area);
							break;
						}
						
						// val1area is kept as the merged range in place of both.
						val1area.union(val2area);						
						children.addElement(val1area);
					}
					
					break;
				}

				// all other tokens are skipped
				default:
					// An unknown token, or an attribute with unsupported flags, makes
					// getTokenLength throw SheetToGoException, which ends the enumeration.
					formulaPos += getTokenLength(currentToken, formula, formulaPos);
					break;
			}
		}
	}

	private void enumerateFormulaChildren(int formulaIndex, int sheet, int row, int col, Vector children)
	{
		enumerateFormulaChildren(mModel.getFormula(formulaIndex), sheet, row, col, false, children);
	}
	
	
	//----------------------------------------------------------------------------
	
	
	private boolean sortExpressions() throws CircularReferenceException
	{
		//
		// Sort the formula list.
		//
		
		int prevPortion = FLATTEN_CELLS_PORTION + COUNT_EDGES_PORTION;
		// Topological sort on the counts left by countOutgoingEdges. A formula cell with count 0
		// is no longer referenced by any unsorted formula. It is pushed onto the front of the
		// list, and the counts of the formula cells it refers to drop by 1. Each cell is pushed
		// before its inputs, so in the finished list every formula follows the cells it reads.
		// Passes alternate direction and repeat until one finds no count 0 cell. Any cell still
		// above 0 is then part of a cycle.
		int i;
		int row, col, sheet;
		int endRow, endCol;
		CellArea range;
		int cellsDone = 0;
		
		int[] lastDataRows = new int[mModel.getSheetCount()];
		int[] lastDataCols = new int[mModel.getSheetCount()];

		boolean foundNonZeroExpression;
		boolean foundZeroExpression;
		boolean forward = false;

		// get all number of rows and cols per sheet.
		
		for (i = 0; i < mModel.getSheetCount(); i++)
		{
			lastDataRows[i] = mModel.getLastDataRow(i);
			lastDataCols[i] = mModel.getLastDataColumn(i);
		}
		
		// start out with no top cell
		mTopCell = Integer.MIN_VALUE;
		
		//
		// For each cell in the temporary list, 
		//
		
		do
		{
			// go through the entire formula list and put them into the sorted order in the list.
			// If all of the items are used up, then stop.
			
			if (forward)
				forward = false;
			else
				forward = true;
			
			foundNonZeroExpression = false;
			foundZeroExpression = false;

			i = forward ? 0 : mCCLength - 1;
					
			while ((forward && i < mCCLength) || (!forward && i >= 0))
			{
				mModel.getExistentCell(mCCSheetIdxs[i], mCCRowIdxs[i], mCCColIdxs[i], mLocalCell);
				
				// Sorted cells hold a negative link or Integer.MIN_VALUE, so later passes skip
				// them.
				if (mLocalCell.nextCellIndex == 0)
				{
					foundZeroExpression = true;
					
					//
					// This is a cell that can be put into the sorted local, put it there.
					//
					
					mLocalCell.nextCellIndex = mTopCell; // pointer to the last cell.
					// While sorting, mTopCell keeps the -(slot + 1) form so it can be stored
					// directly in the next pushed cell's nextCellIndex. It is converted back after
					// the loop.
					mTopCell = -(i + 1); // point to this cell.
					cellsDone++;
					
					// subtract the index from each thing it refers to, and push it back into
					// the original sheet.				
					
					mModel.updateCellTopology(mLocalCell);
					
					// mLocalCell was written back before this because enumerateFormulaChildren and
					// the getCell calls below overwrite it.
					enumerateFormulaChildren(mLocalCell.formulaIndex, mLocalCell.sheet, mLocalCell.row, mLocalCell.column, mFormulaChildren);
					
					for (int j = 0; j < mFormulaChildren.size(); j++)
					{
						range = (CellArea)mFormulaChildren.elementAt(j);

						for (sheet = range.startSheet; sheet <= range.endSheet; sheet++)
						{
							endRow = Math.min(range.endRow, lastDataRows[sheet]);							
							endCol = Math.min(range.endCol, lastDataCols[sheet]);
							
							for (row = range.startRow; row <= endRow; row++)
								for (col = range.startCol; col <= endCol; col++)
								{
									mModel.getCell(sheet, row, col, false, mLocalCell);
									
									// Plain cells and already sorted cells are not counted down. A
									// cell reaching 0 is picked up on a later visit in this pass
									// or the next.
									if (mLocalCell.formulaIndex >= 0 && mLocalCell.nextCellIndex>0)
									{
										// reduce count by 1 - that input has been taken from the unsorted list.
										mLocalCell.nextCellIndex--;
										mModel.updateCellTopology(mLocalCell);
									}
								}
						}
					}	
						
					// if this returns true, the user caused a cancel.
					if (mCallback.updateRecalcStatus(0, (cellsDone*SORT_PORTION/mNumCellsToCalc + prevPortion)/100.0f))
						return false;
				}
				else if (mLocalCell.nextCellIndex >= 0)
				{
					foundNonZeroExpression = true;
				}
				
				i += forward ? 1 : -1;
			}
			
			// either nothing was found, or something with a reference was found
			// that can never be done.
			
		} while (foundZeroExpression);
		
		// The last pass found no count 0 cell but still saw a positive count, so those cells reach
		// each other.
		if (foundNonZeroExpression)
		{
			// this is a circular reference.  Mark all of these cells for the recalc engine.
			for (i = 0; i < mCCLength; i++)
			{
				mModel.getExistentCell(mCCSheetIdxs[i], mCCRowIdxs[i], mCCColIdxs[i], mLocalCell);
				
				if (mLocalCell.nextCellIndex > 0)
					mModel.addUnsupportedCell(mCCSheetIdxs[i], mCCRowIdxs[i], mCCColIdxs[i]);
			}
			
			throw new CircularReferenceException();
		}

		// Example: slot 4 was stored as -5, and -(-5) - 1 gives 4.
		if (mTopCell != Integer.MIN_VALUE) // the sorted list may be empty
			mTopCell = -mTopCell - 1; // top of sorted list

		return true;
	}


	/**
	 * Walk the sorted chain and point each non-formula child that is not a row/column
	 * trigger at the formula cell that refers to it.
	 * @return false if the user cancelled; true otherwise.
	 */
	private boolean linkCells()
	{
		//
		// Link the new list into the internal recalc engine list.
		//

		int prevPortion = FLATTEN_CELLS_PORTION + COUNT_EDGES_PORTION + SORT_PORTION;
		
		// mTopCell is a plain slot again here. An empty chain (Integer.MIN_VALUE) skips the loop.
		int currCell = mTopCell;
		int nextCell = mTopCell;
		CellArea range;
		int cellsDone = 0;
		int sheet, row, col;
		int linkType;
		
		while (nextCell != Integer.MIN_VALUE)
		{
			mModel.getExistentCell(mCCSheetIdxs[currCell], mCCRowIdxs[currCell], mCCColIdxs[currCell], mLocalCell);
			
			// get the topmost element.
			if (mLocalCell.nextCellIndex != Integer.MIN_VALUE)
				nextCell = -mLocalCell.nextCellIndex - 1; // point to the next cell.
			else
				nextCell = mLocalCell.nextCellIndex;
								
			// The successor was read before this because enumerateFormulaChildren and the getCell
			// calls below overwrite mLocalCell.
			enumerateFormulaChildren(mLocalCell.formulaIndex, mLocalCell.sheet, mLocalCell.row, mLocalCell.column, mFormulaChildren);
			
			for (int i = 0; i < mFormulaChildren.size(); i++)
			{
				range = (CellArea)mFormulaChildren.elementAt(i);

				linkType = getRangeLinkType(range);
			
				// do a linked list.  not rows or columns.
				if (linkType == LINK_CELLS)
				{
					for (sheet = range.startSheet; sheet <= range.endSheet; sheet++)
					{
						for (row = range.startRow; row <= range.endRow; row++)
							for (col = range.startCol; col <= range.endCol; col++)
							{
								mModel.getCell(sheet, row, col, false, mLocalCell);
								
								// A value of 0 or more means no earlier chain formula has claimed
								// this cell. The first formula in chain order keeps it, so a
								// change there recalculates from its first dependent. Formula
								// cells are already negative after sorting and are left alone.
								if (mLocalCell.nextCellIndex >= 0 && !mRecalcCells[sheet].triggerRecalc(row, col))
								{
									mLocalCell.nextCellIndex = -(currCell + 1);
									mModel.updateCellTopology(mLocalCell);
								}
							}
					}
				}
			}

			currCell = nextCell;
			cellsDone++;
		
			// if this returns true, the user caused a cancel.
			if (mCallback.updateRecalcStatus(0, (cellsDone*LINK_CELLS_PORTION/mNumCellsToCalc + prevPortion)/100.0f))
				return false;			
		}

		return true;
	}
	
	
	//-----------------------------------------------------------------------------------
	
	private int getRangeLinkType(CellArea range)
	{
		// Sizes are taken as long so the product for large areas does not overflow int.
		long rows = range.getNumRows();
		long cols = range.getNumColumns();
		
		// Areas as wide as the sheet, or of 1000 cells or more, become triggers: a
		// taller-than-wide area by its columns, otherwise by its rows. Example: a 5000 by 1 area
		// is LINK_COLUMNS, a full row is LINK_ROWS, and a 10 by 10 area stays LINK_CELLS.
		return cols == SheetToGoFile.MAX_COLUMN_COUNT || (rows*cols) >= 1000 ? (cols < rows ? LINK_COLUMNS : LINK_ROWS) : LINK_CELLS;
	}
	
	
	//-----------------------------------------------------------------------------------
	// RECALC LOGIC
	//-----------------------------------------------------------------------------------

	
	private void recalcStackPush(Object obj)
	{
		// Doubles the capacity when full; for example, the 51st push grows 50 slots to 100.
		if (mRecalcStackSize == mRecalcStack.length)
		{
			Object[] newArray = new Object[mRecalcStack.length * 2];
			System.arraycopy(mRecalcStack, 0, newArray, 0, mRecalcStackSize);
			mRecalcStack = newArray;
		}
		
		mRecalcStack[mRecalcStackSize++] = obj;
	}
	
	
	private Object recalcStackPop()
	{
		return mRecalcStack[--mRecalcStackSize];
	}
	
	
	/** Method that calculates the value of the passed-in byte array formula
	 *  using the loaded spreadsheet as the value repository.  Any failure while
	 *  evaluating leaves an error value as the result.
	 *	@param formula byte[] - A Ptg array.
	 *  @param cell Cell - the cell object to receive the value.
	 *  @param recursive - true when evaluating a name's formula inside another formula.
	 */	
	private void recalcFormula(byte[] formula, Cell cell, boolean recursive)
	{
		int formulaPos = 0;
		
		int currentToken;
		
		int strLen;
		
		int intVal, intVal2;
		long longVal;
		CellRef cellRef;
		CellArea area;
		CellArea val1area, val2area;
		
		Object val1obj, val2obj;
		Object result;
		
		// Only the top-level call clears the stack. A name formula pushes its value onto the
		// caller's stack.
		if (!recursive)
			mRecalcStackSize = 0;
		
		// The environment is reset on every call, names included.
		mLocalRecalcEnv.set(cell.sheet, cell.row, cell.column);
		mLocalRecalcEnv.numberFormat = null;
		
	   	try
	   	{
			while (formulaPos < formula.length)
			{
				currentToken = formula[formulaPos++] & 0xff;
		
				if ((currentToken & 0x40) > 0)
					currentToken |= 0x20;
									
				currentToken &= 0x3F;
				
				switch (currentToken)
				{
					//---------------------------------------------------------------
					// Binary operators
					//---------------------------------------------------------------
						
					case XLS_PTG_ADD:
					case XLS_PTG_SUB:
					case XLS_PTG_MUL:
					case XLS_PTG_DIV:
					case XLS_PTG_POWER:
					case XLS_PTG_CONCAT:
					case XLS_PTG_LT:
					case XLS_PTG_LE:
					case XLS_PTG_EQ:
					case XLS_PTG_GE:
					case XLS_PTG_GT:
					case XLS_PTG_NE:
						
						// The right operand is on top, so it is popped first.
						val2obj = recalcStackPop();
						val1obj = recalcStackPop();
						
						recalcStackPush(CalculationHelper.doBinaryOperation(mModel, mLocalRecalcEnv, currentToken, val1obj, val2obj));
						
						break;
						
					//---------------------------------------------------------------
					// Range operators (15 is intersection)
					//---------------------------------------------------------------
						
					case XLS_PTG_INTERSECT:
					case XLS_PTG_UNION:
					case XLS_PTG_RANGE_COLON:
						
						val2obj = recalcStackPop();
						val1obj = recalcStackPop();
						
						// An error on either side passes through, the left one first.
						if (val1obj instanceof ErrorValue)
						{
							recalcStackPush(val1obj);
						}
						else if (val2obj instanceof ErrorValue)
						{
							recalcStackPush(val2obj);
						}
						else
						{
							// error condition - not an area or cell
							if (val1obj instanceof CellArea)
							{
								val1area = (CellArea)val1obj;
							}
							else if (val1obj instanceof CellRef)
							{
								val1area = ValueUtilities.getCellArea();
								val1area.endRow = val1area.startRow = ((CellRef)val1obj).row;
								val1area.endCol = val1area.startCol = ((CellRef)val1obj).col;
								val1area.endSheet = val1area.startSheet = ((CellRef)val1obj).sheet;
								val1area.endFlags = val1area.startFlags = ((CellRef)val1obj).flags;
							}
							else
							{
								recalcStackPush(ErrorValue.ERROR_REF);
								break;
							}
								
							if (val2obj instanceof CellArea)
							{
								val2area = (CellArea)val2obj;
							}
							else if (val2obj instanceof CellRef)
							{
								val2area = ValueUtilities.getCellArea();
								val2area.endRow = val2area.startRow = ((CellRef)val2obj).row;
								val2area.endCol = val2area.startCol = ((CellRef)val2obj).col;
								val2area.endSheet = val2area.startSheet = ((CellRef)val2obj).sheet;
								val2area.endFlags = val2area.startFlags = ((CellRef)val2obj).flags;
							}
							else
							{	
								recalcStackPush(ErrorValue.ERROR_REF);
								break;
							}
							
							// these ranges must be on a single, common sheet.
							if ((currentToken != 15 && currentToken != 17) ||
								(val1area.startSheet == val1area.endSheet &&
								 val2area.startSheet == val2area.endSheet &&
								 val1area.startSheet == val2area.startSheet))
							{
								// Token 16 gets here without the sheet check and ends in the union
								// branch like 17.
								if (currentToken == 15)
								{
									if (val1area.intersect(val2area))
										recalcStackPush(val1area);
									else
										recalcStackPush(ErrorValue.ERROR_NULL);
								}
								else
								{
									val1area.union(val2area);
									recalcStackPush(val1area);
								}
							}
							else
								recalcStackPush(ErrorValue.ERROR_VALUE);
						}
						
						break;
						
					//---------------------------------------------------------------
					// Unary operators
					//---------------------------------------------------------------
						
					case XLS_PTG_UPLUS:
					case XLS_PTG_UMINUS:
					case XLS_PTG_PERCENT:
				
						recalcStackPush(CalculationHelper.doUnaryArithmetic(mModel, mLocalRecalcEnv, currentToken, recalcStackPop()));
						
						break;
						
					case XLS_PTG_PAREN:
						// parenthesis, nothing to do
						break;
						
					case XLS_PTG_MISSARG:
						// missing argument
						recalcStackPush(ValueUtilities.getEmptyValue());
						break;
						
					case XLS_PTG_STR:
						// String is a unicode string with 1-byte len
						strLen = (formula[formulaPos++] & 0xFF) << 1;
		
						try
						{
							// The length byte counts characters, and each is 2 bytes in UTF-16BE,
							// so a length of 3 reads 6 bytes.
							recalcStackPush(new String(formula, formulaPos, strLen, "UTF-16BE"));
							formulaPos += strLen;
						}
						catch (UnsupportedEncodingException e)
						{
							recalcStackPush(ErrorValue.ERROR_VALUE);
						}
						
						break;
						
					case XLS_PTG_ATTR:
					{
						// attribute token: flags byte followed by 2 data bytes
						intVal = formula[formulaPos] & 0xFF;
						// The flags byte is read without advancing, then the flags and 2 data
						// bytes are skipped together.
						formulaPos += 3;
						
						// With bit 0 set, the token leaves the stack unchanged.
						if ((intVal & 0x01) == 0)
						{
						    if ((intVal & 0x10) != 0)
						    {
						    	// sum of the single argument on the stack
						    	recalcStackPush(doFunctionCall(4, 1));
						    }
						    else if ((intVal & 0x40) == 0)
						    {
								recalcStackPush(ErrorValue.ERROR_VALUE);
						    }
						}
						
						break;
					}
						
					case XLS_PTG_ERR:
						// error code
						recalcStackPush(ErrorValue.getErrorByCode(formula[formulaPos++] & 0xFF));
						
						break;
						
					case XLS_PTG_BOOL:
						// boolean
						intVal = formula[formulaPos++] & 0xFF;
						recalcStackPush(ValueUtilities.getBoolValue(intVal != 0));
						
						break;
						
					case XLS_PTG_INT:
						// 2-byte integer
						intVal = ((formula[formulaPos++] << 8) & 0xFF00) | (formula[formulaPos++] & 0xFF);
						// The 2 bytes are unsigned, giving 0 to 65535.
						recalcStackPush(ValueUtilities.getDoubleValue(intVal));
						
						break;
						
					case XLS_PTG_NUM:
						// 8-byte double
						longVal = (((long)formula[formulaPos++] << 56) & ~0xFFFFFFFFFFFFFFL) |
								  (((long)formula[formulaPos++] << 48) & 0xFF000000000000L) |
								  (((long)formula[formulaPos++] << 40) & 0xFF0000000000L) |
								  (((long)formula[formulaPos++] << 32) & 0xFF00000000L) |
								  (((long)formula[formulaPos++] << 24) & 0xFF000000L) |
								  (((long)formula[formulaPos++] << 16) & 0xFF0000L) |
								  (((long)formula[formulaPos++] << 8) & 0xFF00L) |
								  (formula[formulaPos++] & 0xFFL);
						
						// The 8 bytes, high byte first, are the raw bits of an IEEE 754 double.
						recalcStackPush(ValueUtilities.getDoubleValue(Double.longBitsToDouble(longVal)));
						
						break;
						
					case XLS_PTG_FUNC:
					case XLS_PTG_FUNCVAR:
						// function id followed by the number of parameters
						intVal = ((formula[formulaPos++] << 8) & 0xFF00) | (formula[formulaPos++] & 0xFF);
						// doFunctionCall pops this many arguments, so the count must match what
						// the formula pushed.
						intVal2 = formula[formulaPos++] & 0xFF;
						
						recalcStackPush(doFunctionCall(intVal, intVal2));
						
						break;
						
					case XLS_PTG_NAME:
					case XLS_PTG_NAMEX:
					{
						// names; 57 carries an extern sheet index first
						if (currentToken == 57)
							formulaPos += 2;
						
						intVal = ((formula[formulaPos++] << 8) & 0xFF00) | (formula[formulaPos++] & 0xFF);
						byte[] nameFormula = mModel.getNameFormula(intVal);
						
						// The name's formula is evaluated against this cell's position, and its
						// value stays on the stack.
						if (nameFormula != null)
							recalcFormula(nameFormula, cell, true);
						else
							recalcStackPush(ErrorValue.ERROR_NAME);
						
						break;
					}
						
					//---------------------------	
					// Reference Tokens
					//---------------------------	
				
					case XLS_PTG_REF:
					case XLS_PTG_REFN:
						
						cellRef = ValueUtilities.getCellRef();
						// Same-sheet references take the formula cell's sheet.
						cellRef.sheet = cell.sheet;

						cellRef.flags = formula[formulaPos++] & 0xff;
						cellRef.row = ((formula[formulaPos++] << 24) & ~0xFFFFFF) | 
								   	  ((formula[formulaPos++] << 16) & 0xFF0000) | 
								   	  ((formula[formulaPos++] << 8) & 0xFF00) |
								   	  (formula[formulaPos++] & 0xFF);
						cellRef.col = ((formula[formulaPos++] << 24) & ~0xFFFFFF) | 
								   	  ((formula[formulaPos++] << 16) & 0xFF0000) | 
						           	  ((formula[formulaPos++] << 8) & 0xFF00) |
						           	  (formula[formulaPos++] & 0xFF);

						makeAbsoluteCellRef(cell, cellRef);
						recalcStackPush(cellRef);
						
						break;
						
					//-------------------------------
						
					case XLS_PTG_AREA:
					case XLS_PTG_AREAN:
						
						area = ValueUtilities.getCellArea();
						area.endSheet = area.startSheet = cell.sheet;
						area.startFlags = formula[formulaPos++] & 0xFF;					
						area.startRow = ((formula[formulaPos++] << 24) & ~0xFFFFFF) | 
								     	((formula[formulaPos++] << 16) & 0xFF0000) | 
								     	((formula[formulaPos++] << 8) & 0xFF00) |
								     	(formula[formulaPos++] & 0xFF);
						area.startCol = ((formula[formulaPos++] << 24) & ~0xFFFFFF) | 
								        ((formula[formulaPos++] << 16) & 0xFF0000) | 
								        ((formula[formulaPos++] << 8) & 0xFF00) |
								        (formula[formulaPos++] & 0xFF);
						area.endFlags = formula[formulaPos++] & 0xFF;					
						area.endRow = ((formula[formulaPos++] << 24) & ~0xFFFFFF) | 
								      ((formula[formulaPos++] << 16) & 0xFF0000) | 
								      ((formula[formulaPos++] << 8) & 0xFF00) |
								      (formula[formulaPos++] & 0xFF);
						area.endCol = ((formula[formulaPos++] << 24) & ~0xFFFFFF) | 
								      ((formula[formulaPos++] << 16) & 0xFF0000) | 
								      ((formula[formulaPos++] << 8) & 0xFF00) |
								      (formula[formulaPos++] & 0xFF);
						
						makeAbsoluteCellArea(cell, area);
						
						recalcStackPush(area);
						
						break;
						
					//-------------------------------------------------------------------------------------
					// Deleted references
					//-------------------------------------------------------------------------------------
						
					case XLS_PTG_REF_ERR:
					
						recalcStackPush(ErrorValue.ERROR_REF);
						// Skips the same operand bytes that getTokenLength gives for these deleted
						// tokens.
						formulaPos += 9;
						
						break;
						
					case XLS_PTG_AREA_ERR:
	
						recalcStackPush(ErrorValue.ERROR_REF);
						formulaPos += 18;
						
						break;
						
					//-------------------------------
					// 3-D reference
					//-------------------------------
						
					case XLS_PTG_REF3D:
						
						intVal = ((formula[formulaPos++] << 8) & 0xFF00) | (formula[formulaPos++] & 0xFF);
						
						// A single-sheet 3-D reference becomes a CellRef. One spanning several
						// sheets becomes a one-cell area across those sheets.
						if (mModel.getFirstExternSheet(intVal) == mModel.getLastExternSheet(intVal))
						{
							cellRef = ValueUtilities.getCellRef();
							cellRef.sheet = mModel.getFirstExternSheet(intVal);
							cellRef.flags = formula[formulaPos++] & 0xff;
							cellRef.row = ((formula[formulaPos++] << 24) & ~0xFFFFFF) | 
									   	  ((formula[formulaPos++] << 16) & 0xFF0000) | 
									   	  ((formula[formulaPos++] << 8) & 0xFF00) |
									   	  (formula[formulaPos++] & 0xFF);
							cellRef.col = ((formula[formulaPos++] << 24) & ~0xFFFFFF) | 
									   	  ((formula[formulaPos++] << 16) & 0xFF0000) | 
							           	  ((formula[formulaPos++] << 8) & 0xFF00) |
							           	  (formula[formulaPos++] & 0xFF);
							
							makeAbsoluteCellRef(cell, cellRef);
							
							// A sheet of -1 from the extern sheet lookup yields ERROR_REF.
							if (cellRef.sheet != -1)
								recalcStackPush(cellRef);
							else
								recalcStackPush(ErrorValue.ERROR_REF);
						}
						else
						{
							// the reference spans several sheets
							area = ValueUtilities.getCellArea();
							area.startSheet = mModel.getFirstExternSheet(intVal);
							area.endSheet = mModel.getLastExternSheet(intVal);
							area.endFlags = area.startFlags = formula[formulaPos++] & 0xFF;
							area.endRow = area.startRow = ((formula[formulaPos++] << 24) & ~0xFFFFFF) | 
														  ((formula[formulaPos++] << 16) & 0xFF0000) | 
														  ((formula[formulaPos++] << 8) & 0xFF00) |
														  (formula[formulaPos++] & 0xFF);
							area.endCol = area.startCol = ((formula[formulaPos++] << 24) & ~0xFFFFFF) | 
														  ((formula[formulaPos++] << 16) & 0xFF0000) | 
														  ((formula[formulaPos++] << 8) & 0xFF00) |
														  (formula[formulaPos++] & 0xFF);
							
							makeAbsoluteCellArea(cell, area);
							
							if (area.startSheet != -1)
								recalcStackPush(area);
							else
								recalcStackPush(ErrorValue.ERROR_REF);
						}
						
						break;
						
					//-------------------------------
					// 3-D area
					//-------------------------------
						
					case XLS_PTG_AREA3D:
						
						area = ValueUtilities.getCellArea();
						intVal = ((formula[formulaPos++] << 8) & 0xFF00) | (formula[formulaPos++] & 0xFF);
						area.startSheet = mModel.getFirstExternSheet(intVal);
						area.endSheet = mModel.getLastExternSheet(intVal);
						area.startFlags = formula[formulaPos++] & 0xFF;					
						area.startRow = ((formula[formulaPos++] << 24) & ~0xFFFFFF) | 
								     	((formula[formulaPos++] << 16) & 0xFF0000) | 
								     	((formula[formulaPos++] << 8) & 0xFF00) |
								     	(formula[formulaPos++] & 0xFF);
						area.startCol = ((formula[formulaPos++] << 24) & ~0xFFFFFF) | 
								        ((formula[formulaPos++] << 16) & 0xFF0000) | 
								        ((formula[formulaPos++] << 8) & 0xFF00) |
								        (formula[formulaPos++] & 0xFF);
						area.endFlags = formula[formulaPos++] & 0xFF;					
						area.endRow = ((formula[formulaPos++] << 24) & ~0xFFFFFF) | 
								      ((formula[formulaPos++] << 16) & 0xFF0000) | 
								      ((formula[formulaPos++] << 8) & 0xFF00) |
								      (formula[formulaPos++] & 0xFF);
						area.endCol = ((formula[formulaPos++] << 24) & ~0xFFFFFF) | 
								      ((formula[formulaPos++] << 16) & 0xFF0000) | 
								      ((formula[formulaPos++] << 8) & 0xFF00) |
								      (formula[formulaPos++] & 0xFF);
						
						makeAbsoluteCellArea(cell, area);
						
						if (area.startSheet != -1)
							recalcStackPush(area);
						else
							recalcStackPush(ErrorValue.ERROR_REF);
						
						break;
						
					//-------------------------------------------------------------------------------------
					// Deleted 3-D references
					//-------------------------------------------------------------------------------------
						
					case XLS_PTG_REF3D_ERR:
						
						recalcStackPush(ErrorValue.ERROR_REF);
						formulaPos += 11;
						
						break;
						
					case XLS_PTG_AREA3D_ERR:
	
						recalcStackPush(ErrorValue.ERROR_REF);
						formulaPos += 20;
						
						break;
						
					default:
						
						recalcStackPush(ErrorValue.ERROR_VALUE);
						
						break;
				}
			}
	   	}
	   	catch (Throwable t)
	   	{
	   		// Some general error occurred - probably some exception.  Just put the
			// error value in.
			
			recalcStackPush(ErrorValue.ERROR_VALUE);
	   	}

	   	// if not recursive, then let's set the value of the cell object to match the last
	   	// value on the stack.
	   	if (!recursive)
	   	{
	   		// The top of the stack is the formula's value. Anything left below it is ignored.
	   		result = recalcStackPop();
	   		
	   		// A reference is read through to the value it points at. An area goes through
	   		// getValueFromRange with this cell's environment.
	   		if (result instanceof CellRef) // cellRef
	   		{
		   		result = ValueUtilities.getValueFromCell(mModel, ((CellRef)result).sheet,
		   												 ((CellRef)result).row, 
														 ((CellRef)result).col);				   								
	   		}
	   		else if (result instanceof CellArea)
	   		{
	   			result = ValueUtilities.getValueFromRange(mModel, mLocalRecalcEnv, (CellArea)result);
	   		}
	   		
	   		if (result instanceof DoubleValue)
	   		{
	   			cell.type = Cell.VALUE_TYPE_DOUBLE;
	   			cell.value = ((DoubleValue)result).mValue;
	   			
	   			// NaN and infinities are never stored as numbers; they become ERROR_NUM.
	   			if (Double.isNaN(cell.value) || Double.isInfinite(cell.value))
	   			{
	   				cell.type = Cell.VALUE_TYPE_ERROR;
	   				cell.value = ErrorValue.ERROR_NUM.getValue();
	   			}
	   		}
	   		else if (result instanceof String)
	   		{
	   			int oldResultStringId = -1;
	   			
	   			// The previous string id is passed on only when the cell already held a type 2
	   			// result; otherwise -1 is passed.
	   			if (cell.type == Cell.VALUE_TYPE_STRING)
	   				oldResultStringId = (int)cell.value;
	   			
	   			cell.type = Cell.VALUE_TYPE_STRING;
	   			cell.value = mModel.addFormulaString(oldResultStringId, (String)result);
	   		}
	   		else if (result instanceof ErrorValue)
	   		{
	   			cell.type = Cell.VALUE_TYPE_ERROR;
	   			cell.value = ((ErrorValue)result).getValue();
	   		}
	   		else if (result instanceof BoolValue)
	   		{
	   			cell.type = Cell.VALUE_TYPE_BOOL;
	   			cell.value = ((BoolValue)result).mValue ? 1 : 0; 
	   		}
	   		else // use default - not a result from one of the prevous function calls.  Turn into an error.
	   		{
	   			// Any other result type is stored as type 4.
	   			cell.type = Cell.VALUE_TYPE_ERROR;
	   			cell.value = XLS_BOOLERR_VALUE;
	   		}
	   	}
	}	

	
	/**
	 * Turn the relative row and column of the reference into absolute ones,
	 * based on the position of the formula cell.
	 * 
	 * @param formulaCell
	 * @param cellRef
	 */
	private void makeAbsoluteCellRef(Cell formulaCell, CellRef cellRef)
	{
		if (cellRef.colRelative())
		{
			// Relative offsets wrap around the sheet. Java % keeps the sign, hence the correction:
			// column 2 with offset -5 gives -3, stored as MAX_COLUMN_COUNT - 3.
			cellRef.col = (formulaCell.column + cellRef.col) % SheetToGoFile.MAX_COLUMN_COUNT;
			
			if (cellRef.col < 0)
				cellRef.col += SheetToGoFile.MAX_COLUMN_COUNT;						
		}
			
		if (cellRef.rowRelative())					
		{
			cellRef.row = (formulaCell.row + cellRef.row) % SheetToGoFile.MAX_ROW_COUNT;
			
			if (cellRef.row < 0)
				cellRef.row += SheetToGoFile.MAX_ROW_COUNT;									
		}
			
		// mark row and column as absolute
		cellRef.flags |= 3;
	}
	
	
	/**
	 * Turn the relative rows and columns of the area into absolute ones and
	 * order its bounds.
	 * 
	 * @param formulaCell
	 * @param cellArea
	 */
	private void makeAbsoluteCellArea(Cell formulaCell, CellArea cellArea)
	{
		int temp;
		
		if (cellArea.startColRelative())
		{
			cellArea.startCol = (formulaCell.column + cellArea.startCol) % SheetToGoFile.MAX_COLUMN_COUNT;
			
			if (cellArea.startCol < 0)
				cellArea.startCol += SheetToGoFile.MAX_COLUMN_COUNT;						
		}
			
		if (cellArea.startRowRelative())					
		{
			cellArea.startRow = (formulaCell.row + cellArea.startRow) % SheetToGoFile.MAX_ROW_COUNT;
			
			if (cellArea.startRow < 0)
				cellArea.startRow += SheetToGoFile.MAX_ROW_COUNT;									
		}

		if (cellArea.endColRelative())
		{
			cellArea.endCol = (formulaCell.column + cellArea.endCol) % SheetToGoFile.MAX_COLUMN_COUNT;
			
			if (cellArea.endCol < 0)
				cellArea.endCol += SheetToGoFile.MAX_COLUMN_COUNT;						
		}
			
		if (cellArea.endRowRelative())					
		{
			cellArea.endRow = (formulaCell.row + cellArea.endRow) % SheetToGoFile.MAX_ROW_COUNT;
			
			if (cellArea.endRow < 0)
				cellArea.endRow += SheetToGoFile.MAX_ROW_COUNT;									
		}

		// mark rows and columns as absolute
		cellArea.startFlags |= 3;
		cellArea.endFlags |= 3;
		
		// After wrapping, start may exceed end. Swapping keeps start <= end, which the
		// start-to-end loops in this class rely on.
		if (cellArea.endCol < cellArea.startCol)
		{
			temp = cellArea.startCol;
			cellArea.startCol = cellArea.endCol;
			cellArea.endCol = temp;
		}

		if (cellArea.endRow < cellArea.startRow)
		{
			temp = cellArea.startRow;
			cellArea.startRow = cellArea.endRow;
			cellArea.endRow = temp;
		}
	}
	
	
	private Object doFunctionCall(int funcId, int funcParamCount)
	{
		Object result;
		int i;

		mParamVector.removeAllElements();
		
		// Each pop is inserted at index 0, which restores argument order. For f(a, b), b is popped
		// first and a ends at index 0.
		for (i = 0; i < funcParamCount; i++)
			mParamVector.insertElementAt(recalcStackPop(), 0);

		result = CalculationHelper.doFunctionCall(mModel, funcId, mLocalRecalcEnv, mParamVector);
			
		return result;
	}
	
	
	/**
	 * Find out the length of the Ptg token, for use in examining the formula.
	 * @param ptgToken
	 * @param formulaPos - one behind the token itself.
	 * @return the number of bytes that follow the token.
	 */
	public static int getTokenLength(int ptgToken, byte[] formula, int formulaPos)
	{
		int length = 0;
		
		switch (ptgToken)
		{
			// operators, parenthesis and missing argument - no operand bytes
			case XLS_PTG_ADD:
			case XLS_PTG_SUB:
			case XLS_PTG_MUL:
			case XLS_PTG_DIV:
			case XLS_PTG_POWER:
			case XLS_PTG_CONCAT:
			case XLS_PTG_LT:
			case XLS_PTG_LE:
			case XLS_PTG_EQ:
			case XLS_PTG_GE:
			case XLS_PTG_GT:
			case XLS_PTG_NE:
			case XLS_PTG_INTERSECT:
			case XLS_PTG_UNION:
			case XLS_PTG_RANGE_COLON:
			case XLS_PTG_UPLUS:
			case XLS_PTG_UMINUS:
			case XLS_PTG_PERCENT:
			case XLS_PTG_PAREN:
			case XLS_PTG_MISSARG:
				length = 0;
				break;
	
			case XLS_PTG_STR:
				// String is a unicode string with 1-byte len
				length = ((formula[formulaPos] & 0xFF) << 1) + 1;
				break;
				
			case XLS_PTG_ATTR:
				// attribute token - only some flavors are supported
				if ((formula[formulaPos] & 0x01) != 0 ||
					(formula[formulaPos] & 0x10) != 0 ||
					(formula[formulaPos] & 0x40) != 0)
				{
					length = 3;
					break;
				}
				// Attribute flags other than bit 0, 0x10 or 0x40 are not supported and stop the
				// formula.
				throw new SheetToGoException(SheetToGoErrors.UNSUPPORTED_TOKEN_LENGTH);
				
			case XLS_PTG_ERR:
			case XLS_PTG_BOOL:
				// error code and boolean
				length = 1;
				break;
				
			case XLS_PTG_INT:
				// integer
				length = 2;
				break;
				
			case XLS_PTG_NUM:
				// Return value is a double
				length = 8;
				break;

			case XLS_PTG_FUNC:
			case XLS_PTG_FUNCVAR:
				// Function index and parameter count
				length = 3;
				break;
				
			case XLS_PTG_NAME:
				// name index
				length = 2;
				break;
				
			case XLS_PTG_REF:
			case XLS_PTG_REF_ERR:
			case XLS_PTG_REFN:
				// cell references
				length = 9;
				break;
				
			case XLS_PTG_AREA:
			case XLS_PTG_AREA_ERR:
			case XLS_PTG_AREAN:
				// areas
				length = 18;
				break;
				
			case XLS_PTG_NAMEX:
				// extern sheet index and name index
				length = 4;
				break;
				
			case XLS_PTG_REF3D:
			case XLS_PTG_REF3D_ERR:
				// 3-D cell references
				length = 11;
				break;
				
			case XLS_PTG_AREA3D:
			case XLS_PTG_AREA3D_ERR:
				// 3-D areas
				length = 20;
				break;

			default:
				throw new SheetToGoException(SheetToGoErrors.UNSUPPORTED_TOKEN_LENGTH);
		}
		
		return length;		
	}

	/**
	 * _Sheet object (contains list of row and columns (separate lists) to
	 * recalc for cells that are not in the chain, but are triggers for other cells.
	 */
	private static class _Sheet
	{
		// table of columns that trigger a recalculation.
		private int[] mRecalcColumns = new int[0];
		/**
		 * mRecalcColumns is sorted, and only its first mNumColumns entries are used. The rows list
		 * works the same way.
		 */
		private int mNumColumns = 0;
		
		// table of rows that trigger a recalculation.
		private int[] mRecalcRows = new int[0];
		private int mNumRows = 0;
		
		public _Sheet()
		{
			super();
		}
		
		public void addRow(int row)
		{
			// A hit means the row is already listed, so duplicates are ignored. A miss returns
			// -(insertion point) - 1, and -idx - 1 recovers where the row goes to keep the list
			// sorted.
			int idx = Arrays.binarySearch(mRecalcRows, row, 0, mNumRows);
			
			if (idx < 0)
			{
				// Room is made first when the array is full.
				if (mNumRows == mRecalcRows.length)
					mRecalcRows = STGMemUtils.expandArray(mRecalcRows);
				
				mRecalcRows = Arrays.insertAt(mRecalcRows, row, -idx - 1, true);
				mNumRows++;
			}		
		}
		
		
		public void addColumn(int col)
		{
			int idx = Arrays.binarySearch(mRecalcColumns, col, 0, mNumColumns);

			if (idx < 0)
			{
				if (mNumColumns == mRecalcColumns.length)
					mRecalcColumns = STGMemUtils.expandArray(mRecalcColumns);
				
				mRecalcColumns = Arrays.insertAt(mRecalcColumns, col, -idx - 1, true);
				mNumColumns++;
			}
		}
	
		public boolean triggerRecalc(int row, int col)
		{
			// The cell triggers a full recalc if its row or its column is listed.
			return Arrays.binarySearch(mRecalcRows, row, 0, mNumRows) >= 0
			    || Arrays.binarySearch(mRecalcColumns, col, 0, mNumColumns) >= 0;			
		}
	}
}
