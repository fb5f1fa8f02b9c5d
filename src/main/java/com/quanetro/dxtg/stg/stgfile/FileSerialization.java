package com.quanetro.dxtg.stg.stgfile;

import com.quanetro.dxtg.common.FileUtils;
import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.common.drawing.ShapeRenderData;
import com.quanetro.dxtg.common.drawing.charts.Chart;
import com.quanetro.dxtg.common.drawing.charts.xml.ChartPart;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.FileInputStream;
import com.quanetro.dxtg.common.glue.FileOutputStream;
import com.quanetro.dxtg.stg.SheetToGoException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class contains the methods needed for the undo/redo snapshot feature of StS
 */
public class FileSerialization {

	/**
	 * Writes out a SheetToGoFile object to disk as a serialized file. 
	 * The same file can be compared later with compareUndoRedoSnapshot(). 
	 * The serialized file will be stored in the temp directory for DVZ temp files 
	 * and will use the file name of the passed in path, with the file extension ".save".
	 * @param filePath		Where we are getting the file info
	 * @param stgFile		The file we wish to serialize
	 */
	public static void createUndoRedoSnapshot(String filePath, SheetToGoFile stgFile) {
		// The snapshot goes to the DVZ temp root under the source file's bare name plus ".save",
		// so two paths with the same file name share one snapshot.
		OutputStream out = null;
		String outFilePath = getOutputPath(filePath);
		
		try {
			// Removes any earlier snapshot for this name before a new one is written in its place.
			FileUtils.deleteFile(outFilePath);
			out = new FileOutputStream(outFilePath);

			serializeUndoRedoFile(stgFile, out);
			
			out.close();

		} catch (Throwable e) {
			
			// A close failure here is ignored, so the exception that is thrown wraps the original
			// failure rather than the close error.
			if (out != null) {
				
				try {
					
					out.close();
				}
				catch (Throwable t) { /* Ignore close errors */ }
			}

			// Every failure, checked or not, reaches the caller as a SheetToGoException.
			throw new SheetToGoException(e);
		}

	}
	
	/**
	 * Loads the serialized snapshot for the passed in filePath and compares it with stgFile.
	 * The serialized file is assumed to exist in the DVZ temp directory with the extension ".save".
	 * This method will not delete the serialized file after it is read in.
	 * @param filePath			The file path that we are loading
	 * @param stgFile			The file to compare against the snapshot
	 */
	public static void compareUndoRedoSnapshot(String filePath, SheetToGoFile stgFile) {
		InputStream in = null;

		try {
			String serFilePath = getOutputPath(filePath);
			in = new FileInputStream(serFilePath);
			
			SheetToGoFile savedFile = deserializeUndoRedoFile(in);
			
			// Setting in to null after closing keeps the catch block from closing the stream a
			// second time if compareFiles throws.
			in.close();
			in = null;

			SheetToGoFile.compareFiles(stgFile, savedFile, null, null, 1, true);
			
		} catch (Throwable e) {
			
			if (in != null) {
				
				try {
					
					in.close();
				}
				catch (Throwable t) { /* Ignore close errors */ }
			}
			
			throw new SheetToGoException(e);
		}
	}
	
	
	/**
	 * Writes the file-level data followed by each sheet.
	 * @param stgFile
	 * @param out
	 * @throws IOException
	 */
	private static void serializeUndoRedoFile(SheetToGoFile stgFile, OutputStream out) throws IOException {
		// Everything below must be written in exactly the order deserializeUndoRedoFile reads it
		// back. A field added on one side only shifts every later read.
		DataBuffer outChunk = new DataBuffer();

		// Write the stgFile number formats
		outChunk.writeInt(stgFile.mNumberFormatCount);
		for (int i = 0; i < stgFile.mNumberFormatCount; i++) {
			int len = stgFile.mNumberFormats[i].length;
			outChunk.writeInt(len);
		
			for (int j = 0; j < len; j++) {
				outChunk.writeChar(stgFile.mNumberFormats[i][j]);
			}
		}

		// Write the file's formulas
		outChunk.writeInt(stgFile.mFormulaCount);
		for (int i = 0; i < stgFile.mFormulaCount; i++) {
			outChunk.writeByteArray(stgFile.mFormulas[i]);
		}
		int numFormulas = stgFile.mFormulaHashList.size();
		outChunk.writeInt(numFormulas);
		for (int i = 0; i < numFormulas; i++) {
			outChunk.writeInt(stgFile.mFormulaHashList.elementAt(i));
		}
		numFormulas = stgFile.mFormulaSortOrder.size();
		outChunk.writeInt(numFormulas);
		for (int i = 0; i < numFormulas; i++) {
			outChunk.writeInt(stgFile.mFormulaSortOrder.elementAt(i));
		}

		// Write the external workbook references
		outChunk.writeInt(stgFile.mExternSheetCount);
		for (int i = 0; i < stgFile.mExternSheetCount; i++) {
			outChunk.writeInt(stgFile.mExternSheets[i].firstTabIndex); 
			outChunk.writeInt(stgFile.mExternSheets[i].lastTabIndex);
			outChunk.writeInt(stgFile.mExternSheets[i].supbookIndex);
		}

		// Write the file's list of defined names
		outChunk.writeInt(stgFile.mDefinedNameCount);
		for (int i = 0; i < stgFile.mDefinedNameCount; i++) {
			outChunk.writeBoolean(stgFile.mDefinedNames[i].supported);
			outChunk.writeInt(stgFile.mDefinedNames[i].name.length());
			outChunk.writeChars(stgFile.mDefinedNames[i].name);
			// A one-byte flag goes before the formula, so a null formula writes no bytes and is
			// read back as null.
			outChunk.writeByte(stgFile.mDefinedNames[i].formula == null ? 0 : 1);
			if (stgFile.mDefinedNames[i].formula != null) {
				outChunk.writeByteArray(stgFile.mDefinedNames[i].formula);
			}
			outChunk.writeInt(stgFile.mDefinedNames[i].externSheetIndex);
		}
		
		// Write out individual sheets
		int numSheets = stgFile.mSheets.length;
		// The sheet count is the last item of the file-level chunk. That chunk is flushed before
		// the sheets because each sheet reuses outChunk from an empty buffer.
		outChunk.writeInt(numSheets);
		
		// writeSerializedChunk empties outChunk, so the buffer can be reused for the next chunk.
		writeSerializedChunk(outChunk, out);
		
		for (int i = 0; i < numSheets; i++) {
			serializeUndoRedoSheet(stgFile, i, outChunk, out);
		}
		
	}


	/**
	 * Writes the sheet members, then its cells and chart formulas.
	 * @param stgFile			The file we are converting from
	 * @param sheetNum
	 * @param outChunk
	 * @param out
	 * @throws IOException
	 */
	private static void serializeUndoRedoSheet(SheetToGoFile stgFile, int sheetNum, DataBuffer outChunk, OutputStream out) throws IOException {
		Sheet sheet = stgFile.mSheets[sheetNum];

		// Write the sheet members
		int nameLen = sheet.sheetName.length();
		// The name length takes one byte and is read back unsigned, so only lengths from 0 to 255
		// round-trip.
		outChunk.writeByte(nameLen);
		for (int i = 0; i < nameLen; i++) {
			outChunk.writeChar(sheet.sheetName.charAt(i));
		}
		outChunk.writeInt(sheet.protectionFlags);
		outChunk.writeInt(sheet.cellCount);
		outChunk.writeInt(sheet.lastRow);
		outChunk.writeInt(sheet.lastColumn);
		outChunk.writeInt(sheet.lastDataRow);
		outChunk.writeInt(sheet.lastDataColumn);
		outChunk.writeInt(sheet.defaultColumnWidth);
		outChunk.writeInt(sheet.defaultRowHeight);
		outChunk.writeInt(sheet.defaultRowFlags);
		int rangeCount = sheet.columnFormatRanges.size();
		outChunk.writeInt(rangeCount);
		for(int i = 0; i < rangeCount; i++) { 
			outChunk.writeInt(sheet.columnFormatRanges.elementAt(i));
		}
		outChunk.writeByteArray(sheet.columnFormatData.getArray(), 0, sheet.columnFormatData.getLength());
		rangeCount = sheet.rowFormatRanges.size();
		outChunk.writeInt(rangeCount);
		for(int i = 0; i < rangeCount; i++) { 
			outChunk.writeInt(sheet.rowFormatRanges.elementAt(i));
		}
		outChunk.writeByteArray(sheet.rowFormatData.getArray(), 0, sheet.rowFormatData.getLength());
		
		// Flat noteCellRef array
		outChunk.writeInt(sheet.noteCellRefs.length);
		for (int i = 0; i < sheet.noteCellRefs.length; i++) {
			outChunk.writeInt(sheet.noteCellRefs[i].row);
			outChunk.writeInt(sheet.noteCellRefs[i].col);
			outChunk.writeInt(sheet.noteCellRefs[i].stringId);
			outChunk.writeInt(sheet.noteCellRefs[i].objectId);
		}
		
		// Each sheet is written as one header chunk, then one or more cell chunks ending with a -1
		// count, then one chart chunk.
		writeSerializedChunk(outChunk, out);
		
		// Write out the cell contents
		serializeCells(stgFile, sheetNum, outChunk, out);
		
		// Write Chart data
		serializeChartFormulas(stgFile, sheetNum, outChunk, out);

	}
	
	
	/**
	 * Cells are written in chunks so we only need one read in memory at a time.
	 * @param stgFile
	 * @param sheetNum
	 * @param outChunk
	 * @param out
	 * @throws IOException
	 */
	private static void serializeCells(SheetToGoFile stgFile, int sheetNum, DataBuffer outChunk, OutputStream out) throws IOException {
		
		// Each cell record is 4+2+1+1+1+2+2+8 = 21 bytes, so a full chunk is 2 + 500*21 = 10502
		// bytes. The count is stored as a short, so this must stay below 32767, and -1 is reserved
		// for the end marker.
		final int CELLS_PER_CHUNK = 500;
		int totalCells = 0;
	
		CellIterator cellIter = new CellIterator();
		
		// Write num cells at position 0 in the chunk.  We'll seek back later to fill it in
		// once we figure out how many cells were written.
		outChunk.setPosition(0); // seek to position 0
		outChunk.writeShort(-1);
		
		cellIter.init(stgFile, sheetNum, 0, 0);
		while( stgFile.getNextCell(cellIter)) {
			
			if (totalCells >= CELLS_PER_CHUNK) {
				
				// Trims the length to the bytes written so far, so rewriting the count at position
				// 0 does not cut the chunk short.
				outChunk.setLength(outChunk.getPosition());
				
				// Seek back to the beginning so we can write the number of cells in this chunk
				// out into the first 2 bytes.  Then write the completed chunk.
				outChunk.setPosition(0);
				outChunk.writeShort(totalCells);
				
				writeSerializedChunk(outChunk, out);
				// Start a new chunk
				outChunk.writeShort(-1);
				totalCells = 0;
			}
			
			Cell cell = cellIter.currentCell;
			totalCells++;
			outChunk.writeInt(cell.row);
			outChunk.writeShort(cell.column);
			outChunk.writeByte(cell.type);
			outChunk.writeBoolean(cell.hasComment);
			outChunk.writeBoolean(cell.showPhonetic);
			outChunk.writeShort(cell.formatIndex);
			outChunk.writeShort(cell.formulaIndex);
			outChunk.writeDouble(cell.value);
		}
		
		// Write partial chunks
		outChunk.setLength(outChunk.getPosition());
		outChunk.setPosition(0);
		outChunk.writeShort(totalCells);
		writeSerializedChunk(outChunk, out);
		
		// Write footer with a cell count of -1 to indicate the end
		outChunk.setLength(2);
		outChunk.setPosition(0);
		outChunk.writeShort(-1);
		writeSerializedChunk(outChunk, out);
	}
	
	
	/**
	 * Chart formulas
	 * @param stgFile
	 * @param sheetNum
	 * @param outChunk
	 * @param out
	 * @throws IOException
	 */
	private static void serializeChartFormulas(SheetToGoFile stgFile, int sheetNum, DataBuffer outChunk, OutputStream out) throws IOException {
		
		int numCharts = stgFile.mSheets[sheetNum].charts.size();
		
		// Write num charts at position 0
		outChunk.setPosition(0);
		outChunk.writeInt(numCharts);
		
		for (int j = 0; j < numCharts; j++) {
			final Chart chart = ((ChartPart) stgFile.mSheets[sheetNum].charts.elementAt(j)).getChart();
			// A null formula list is written as a count of 0 and reads back as an empty array, not
			// null.
			int numChartFormulas = (chart.chartFormulas == null) ? 0 : chart.chartFormulas.length;
			outChunk.writeInt(numChartFormulas);
			
			for (int k = 0; k < numChartFormulas; k++) {
				outChunk.writeByteArray(chart.chartFormulas[k]);
			}
		}
		
		writeSerializedChunk(outChunk, out);
		
	}
	
	
	/**
	 * This is where it all gets put back together again, including the chart formulas.
	 * @param serializedFile
	 * @return
	 * @throws IOException
	 */
	private static SheetToGoFile deserializeUndoRedoFile(InputStream serializedFile) throws IOException {
		SheetToGoFile outFile = new SheetToGoFile();
		DataBuffer inChunk = new DataBuffer();
		StringBuffer strbuff = new StringBuffer();
	
		// The first chunk holds all file-level data up to and including the sheet count.
		loadSerializedChunk(serializedFile, inChunk);

		// Read the stgFile number formats
		int numStgFileNumFormats = inChunk.readInt();
		outFile.mNumberFormatCount = numStgFileNumFormats;
		outFile.mNumberFormats = new char[numStgFileNumFormats][];
		for (int i = 0; i < numStgFileNumFormats; i++) {
			int len = inChunk.readInt();
			outFile.mNumberFormats[i] = new char[len];
		
			for (int j = 0; j < len; j++) {
				outFile.mNumberFormats[i][j] = inChunk.readChar();
			}
		}
		
		// Read in the file's formulas
		outFile.mFormulaCount = inChunk.readInt();
		outFile.mFormulas = new byte[outFile.mFormulaCount][];	
		for (int i = 0; i < outFile.mFormulaCount; i++) {
			outFile.mFormulas[i] = inChunk.readByteArray();
		}
		int numFormulas = inChunk.readInt();
		for (int i = 0; i < numFormulas; i++) {
			outFile.mFormulaHashList.addElement(inChunk.readInt());
		}
		numFormulas = inChunk.readInt();
		for (int i = 0; i < numFormulas; i++) {
			outFile.mFormulaSortOrder.addElement(inChunk.readInt());
		}
		
		// Read in the external workbook references
		outFile.mExternSheetCount = inChunk.readInt();
		outFile.mExternSheets = new ExternSheet[outFile.mExternSheetCount];
		for (int i = 0; i < outFile.mExternSheetCount; i++) {
			outFile.mExternSheets[i] = new ExternSheet();
			outFile.mExternSheets[i].firstTabIndex = inChunk.readInt();
			outFile.mExternSheets[i].lastTabIndex = inChunk.readInt();
			outFile.mExternSheets[i].supbookIndex = inChunk.readInt();
		}
		
		// Read in the file's list of defined names
		outFile.mDefinedNameCount = inChunk.readInt();
		outFile.mDefinedNames = new DefinedName[outFile.mDefinedNameCount];
		for (int i = 0; i < outFile.mDefinedNameCount; i++) {
			outFile.mDefinedNames[i] = new DefinedName();
			outFile.mDefinedNames[i].supported = inChunk.readBoolean();
			
			strbuff.setLength(0);
			
			int len = inChunk.readInt();
			for (int j = 0; j < len; j++) {
				strbuff.append(inChunk.readChar());
			}
			outFile.mDefinedNames[i].name = strbuff.toString();
			
			int hasFormula = inChunk.readByte();
			if (hasFormula != 0) {
				outFile.mDefinedNames[i].formula = inChunk.readByteArray();
			}

			outFile.mDefinedNames[i].externSheetIndex = inChunk.readInt();
		}
	
		// Deserialize each sheet
		int numSheets = inChunk.readInt();
		outFile.mSheets = new Sheet[numSheets];

		for (int i = 0; i < numSheets; i++) {
			outFile.mSheets[i] = new Sheet();
			deserializeUndoRedoSheet(outFile, i, inChunk, serializedFile);
		}
		
		return outFile;
	}


	/**
	 * Reads exactly what serializeUndoRedoSheet writes, in the same order: a header chunk, the
	 * cell chunks, then the chart chunk.
	 */
	private static void deserializeUndoRedoSheet(SheetToGoFile stgFile, int sheetNum, DataBuffer inChunk, InputStream serializedFile) throws IOException {
		Sheet sheet = stgFile.mSheets[sheetNum];
		StringBuffer strbuff = new StringBuffer();
		
		loadSerializedChunk(serializedFile, inChunk);
		
		// Read in the sheet members
		int nameLen = inChunk.readUnsignedByte();
		for (int i = 0; i < nameLen; i++) {
			strbuff.append(inChunk.readChar());
		}
		sheet.sheetName = strbuff.toString();
		sheet.protectionFlags = inChunk.readInt();
		sheet.cellCount = inChunk.readInt();
		sheet.lastRow = inChunk.readInt();
		sheet.lastColumn = inChunk.readInt();
		sheet.lastDataRow = inChunk.readInt();
		sheet.lastDataColumn = inChunk.readInt();
		sheet.defaultColumnWidth = inChunk.readInt();
		sheet.defaultRowHeight = inChunk.readInt();
		sheet.defaultRowFlags = inChunk.readInt();

		int rangeCount = inChunk.readInt();
		for (int i = 0; i < rangeCount; i++) {
			sheet.columnFormatRanges.addElement(inChunk.readInt());
		}
		byte[] rawData = inChunk.readByteArray();
		sheet.columnFormatData.setData(rawData, 0, rawData.length);

		rangeCount = inChunk.readInt();
		for (int i = 0; i < rangeCount; i++) {
			sheet.rowFormatRanges.addElement(inChunk.readInt());
		}
		rawData = inChunk.readByteArray();
		sheet.rowFormatData.setData(rawData, 0, rawData.length);
		
		rangeCount = inChunk.readInt();
		sheet.noteCellRefs = new NoteCellRef[rangeCount];
		for (int i = 0; i < rangeCount; i++) {
			sheet.noteCellRefs[i] = new NoteCellRef();
			sheet.noteCellRefs[i].row = inChunk.readInt();
			sheet.noteCellRefs[i].col = inChunk.readInt();
			sheet.noteCellRefs[i].stringId = inChunk.readInt();
			sheet.noteCellRefs[i].objectId = inChunk.readInt();
		}
		
		// Read the Cells
		deserializeCells(stgFile, sheetNum, inChunk, serializedFile);
		
		// Read the Charts
		deserializeChartFormulas(stgFile, sheetNum, inChunk, serializedFile);
		
	}
	
	
	/**
	 * Cell chunks are read until one has a count of -1. A chunk with a count of 0 adds nothing and
	 * the loop goes on.
	 */
	private static void deserializeCells(SheetToGoFile stgFile, int sheetNum, DataBuffer inChunk, InputStream serializedFile) throws IOException {
		int numCells = -1;
		// One Cell instance is refilled for every record, and every field is overwritten before
		// each addCell call.
		Cell cell = new Cell();
		
		while (true) {
			
			loadSerializedChunk(serializedFile, inChunk);
			numCells = inChunk.readShort();
			
			if (numCells == -1) {
				break;
			}
			
			for (int i = 0; i < numCells; i++) {
				cell.sheet = sheetNum;
				cell.row = inChunk.readInt();
				cell.column = inChunk.readShort();
				cell.type = inChunk.readByte();
				cell.hasComment = inChunk.readBoolean();
				cell.showPhonetic = inChunk.readBoolean();
				cell.formatIndex = inChunk.readShort();
				cell.formulaIndex = inChunk.readShort();
				cell.value = inChunk.readDouble();
	
				stgFile.addCell(cell);
			}
		}
	}


	private static void deserializeChartFormulas(SheetToGoFile stgFile, int sheetNum, DataBuffer inChunk, InputStream serializedFile) throws IOException {
		
		loadSerializedChunk(serializedFile, inChunk);
		
		int numCharts = inChunk.readInt();
		// Placeholder charts are appended until the sheet has at least numCharts charts, so every
		// serialized formula list has a chart to receive it.
		if(stgFile.mSheets[sheetNum].charts.size() != numCharts) {
			while(stgFile.mSheets[sheetNum].charts.size() < numCharts) {
				// add empty placeholder charts so the number of charts
				// matches the number of serialized formula lists
				stgFile.mSheets[sheetNum].charts.addElement(new ChartPart(new Chart(new ShapeRenderData())));
			}
		}
		
		for (int j = 0; j < numCharts; j++) {
			int numChartFormulas = inChunk.readInt();
			if(j < stgFile.mSheets[sheetNum].charts.size()) {
				final Chart curChart = ((ChartPart) stgFile.mSheets[sheetNum].charts.elementAt(j)).getChart();
				curChart.chartFormulas = new byte[numChartFormulas][];
		
				for (int k = 0; k < numChartFormulas; k++) {
					curChart.chartFormulas[k] = inChunk.readByteArray();
				}
			}
		}
	
	}


	/**
	 * Each chunk on disk is a 4-byte length followed by that many bytes, and loadSerializedChunk
	 * decodes the length big-endian.
	 */
	private static void writeSerializedChunk(DataBuffer data, OutputStream out) throws IOException {
				
		DataBuffer sizeBuff = new DataBuffer();
		sizeBuff.writeInt(data.getLength());

		out.write(sizeBuff.getArray(), 0, 4);
		if (data.getLength() > 0) {
			out.write(data.getArray(), data.getArrayStart(), data.getLength());
		}

		// Clearing the buffer lets the caller start the next chunk in the same DataBuffer.
		data.setLength(0);
	}
	
	
	/**
	 * Fills out with the next length-prefixed chunk and rewinds it, so reads start at the chunk's
	 * first byte.
	 */
	private static void loadSerializedChunk(InputStream serializedFile, DataBuffer out) throws IOException {

		byte[] array = new byte[4];
		serializedFile.read(array, 0, 4);
		int len = MemUtils.readIntBE(array, 0);
		
		out.setLength(len);
		serializedFile.read(out.getArray(), 0, len);
		out.setPosition(0);
	}
	
	
	private static String getOutputPath(String originalPath) {
		// When the path has no '/', lastIndexOf returns -1 and the whole path is used as the file
		// name. For example, "/docs/Book1.xls" becomes the temp root followed by "Book1.xls.save".
		int lastSepIdx = originalPath.lastIndexOf('/');
		String filename = originalPath.substring(lastSepIdx + 1);
		return new StringBuilder(String.valueOf(FileUtils.getCardDvzTempRoot())).append(filename).append(".save").toString();
	}
}
