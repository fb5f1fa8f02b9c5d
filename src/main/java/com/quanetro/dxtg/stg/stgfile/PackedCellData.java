package com.quanetro.dxtg.stg.stgfile;

import com.quanetro.dxtg.common.Debug;

/**
 * Five parallel arrays describe the cells, with index i in each array belonging to the same cell.
 * All five must always keep the same length.
 */
public class PackedCellData {

	public static final int MAX_ENTRIES = 8192;  //the max number of entries possible in a packedCellVector

	//storage for raw packed cell data
	public byte []  types;
	public short [] formatIndexes;
	public short [] formulaIndexes;
	public double [] values;
	public int [] nextCellIndexes;
	
	public PackedCellData(int length)
	{
		types = new byte[length];
		formatIndexes = new short[length];
		formulaIndexes = new short[length];
		values = new double[length];
		nextCellIndexes = new int[length];
	}
	
	public PackedCellData()
	{
		types = new byte[0];
		formatIndexes = new short[0];
		formulaIndexes = new short[0];
		values = new double[0];
		nextCellIndexes = new int[0]; 
	}
	
	/**
	 * Uses types as the length of all five arrays, which relies on them being kept equal.
	 */
	public int length() { return types.length; }
	
	//expands the arrays in place
	public void expand()
	{
		// All five arrays are grown together so that every index stays valid in each one.
		types = STGMemUtils.expandArray(types);
		formatIndexes = STGMemUtils.expandArray(formatIndexes);
		formulaIndexes = STGMemUtils.expandArray(formulaIndexes);
		values = STGMemUtils.expandArray(values);
		nextCellIndexes = STGMemUtils.expandArray(nextCellIndexes);
	}
	
	//copy the single cell element in newData into every row
	//from startPos to endPos of this data
	//
	//Clients are responsible to ensure any required expansion is done outside
	//this call
	public void setDataRangeTo(int startPos, int endPos, PackedCellData newData){
		int i;
		
		// The range is inclusive of endPos, and the bound is checked only by this debug assertion.
		Debug.debug_assert(endPos < types.length, "PackedCellData can not expand" +
			" as far as required in setDataRangeTo()");
		
		// Only element 0 of newData is used, copied into every slot from startPos through endPos.
		for(i = startPos; i <= endPos; i++){
			types[i] = newData.types[0];
			values[i] = newData.values[0];
			formulaIndexes[i] = newData.formulaIndexes[0];
			formatIndexes[i] = newData.formatIndexes[0];
			nextCellIndexes[i] = newData.nextCellIndexes[0];
		}		
	}
	
	
	public PackedCellData getDataInRange(int startPos, int endPos)
	{
		//note that this method assumes that we already know the length of what 
		//we're trying to copy
		int numOfRows = endPos - startPos + 1;
		Debug.debug_assert((numOfRows > 0 ) && (numOfRows < MAX_ENTRIES), "the number of rows beingn copied in PackedCellData::getDataInRange is not valid");

		
		PackedCellData newData = new PackedCellData();
		newData.types = new byte[numOfRows];
		newData.formatIndexes = new short[numOfRows];
		newData.formulaIndexes = new short[numOfRows];
		newData.values = new double[numOfRows];
		newData.nextCellIndexes = new int[numOfRows];
		int i;
		int curPos;
		
		for(i = startPos, curPos = 0; i <= endPos; i++, curPos++)
		{
			newData.types[curPos] = types[i];
			newData.formatIndexes[curPos] = formatIndexes[i];
			newData.formulaIndexes[curPos] = formulaIndexes[i];
			newData.values[curPos] = values[i];
			newData.nextCellIndexes[curPos] = nextCellIndexes[i];
		}
		
		return newData;
	}
	
	//Shift length elements from srcPos to dstPos
	//
	//If clearCellData is true, the trailing elements freed by the shift are
	//cleared, and the copy is skipped when the shift covers the whole array
	
	public static void shiftData(PackedCellData curData, 
			int srcPos,	
			int dstPos,	
			int length,
			boolean clearCellData)
	{

		// The distance of the shift. With clearCellData set, this many slots are zeroed at the
		// very end of the arrays. For example, with a length of 10, shifting from 3 to 1 clears
		// indices 9 and 8.
		int affectedRows = Math.abs(srcPos - dstPos);
		
		if((clearCellData == false) ||
				((clearCellData == true) && (affectedRows < curData.types.length))){
			// System.arraycopy handles overlapping source and destination ranges within the same
			// array correctly.
			System.arraycopy(curData.types, srcPos, curData.types, dstPos, length);
			System.arraycopy(curData.values, srcPos, curData.values, dstPos, length);
			System.arraycopy(curData.formatIndexes, srcPos, curData.formatIndexes, dstPos, length);
			System.arraycopy(curData.formulaIndexes, srcPos, curData.formulaIndexes, dstPos, length);
			System.arraycopy(curData.nextCellIndexes, srcPos, curData.nextCellIndexes, dstPos, length);
		}	

		if(clearCellData == true){ 
			int j;
			for(j = 0; j < affectedRows; j++){ 
				curData.types[curData.types.length - 1 - j] = 0;
				curData.values[curData.types.length - 1 - j] = 0; 
				curData.formatIndexes[curData.types.length - 1 - j] = 0;
				curData.formulaIndexes[curData.types.length - 1 - j] = 0;
				curData.nextCellIndexes[curData.types.length - 1 - j] = 0;
			}
		}
	}
	
	//simple method to copy a cell from one packedCellData to another packedcelldata
	public static void copyElement(PackedCellData srcData,
			int srcPos, PackedCellData dstData, int dstPos){

		// Both positions must be within their arrays. All five fields are copied so the two
		// entries stay consistent.
		dstData.types[dstPos] = srcData.types[srcPos];
		dstData.values[dstPos] = srcData.values[srcPos];
		dstData.formatIndexes[dstPos] = srcData.formatIndexes[srcPos];
		dstData.formulaIndexes[dstPos] = srcData.formulaIndexes[srcPos];
		dstData.nextCellIndexes[dstPos] = srcData.nextCellIndexes[srcPos];
	}
	
 
}
