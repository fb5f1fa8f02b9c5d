package com.quanetro.dxtg.stg.excel.xls;

import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.drawing.ShapeRenderData;
import com.quanetro.dxtg.common.drawing.charts.Chart;
import com.quanetro.dxtg.common.drawing.charts.types.AreaChart2d;
import com.quanetro.dxtg.common.drawing.charts.types.BarChart2d;
import com.quanetro.dxtg.common.drawing.charts.types.LineChart2d;
import com.quanetro.dxtg.common.drawing.charts.types.PieChart2d;
import com.quanetro.dxtg.common.drawing.charts.types.ScatterChart;
import com.quanetro.dxtg.common.drawing.text.FontInfo;
import com.quanetro.dxtg.stg.SheetToGoException;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.excel.ExcelModel;
import com.quanetro.dxtg.stg.stgfile.Cell;
import com.quanetro.dxtg.stg.stgfile.CellRef;
import com.quanetro.dxtg.stg.stgfile.FontFamily;
import com.quanetro.dxtg.stg.stgfile.FontFormat;
import com.quanetro.dxtg.stg.stgfile.STGMemUtils;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

import java.io.IOException;
import java.util.Vector;

public class Excel97Model implements ExcelModel, ExcelConstants {

  //workbook map- contains workbook-level info not related to reading each individual sheet
  private XLSFileMap mXLSFileMap = new XLSFileMap();

  //keeps track of what cells each shared formula applies to
  private CellRef[] mSharedFormulaCells = new CellRef[0];

  //a cell to use locally in all the parsing functions
  private Cell mLocalCell = new Cell();
  //a buffer to use locally in all the parsing functions, for parsing formulas
  private DDataBuffer mLocalFormulaBuffer = new DDataBuffer(true);

  //the drawing related to the current sheet
  private XLSDrawing mSheetDrawing = null;

  //whether the current sheet has any empty row-blocks
  private boolean mHasEmptyRowBlocks = false;

  private XLSInputBuffer mXLSInputBuffer = new XLSInputBuffer();

  // given the requested line color, pattern and weight, this method sets the line
  // properties of a ShapeRenderData, or clears them when the pattern is 5
  protected void setLineShapeData(ShapeRenderData shapeRenderData, int colorData, int pattern, int weight) {

    // Pattern 5 removes the line properties instead of setting them. A null shapeRenderData is
    // left alone in that case.
    if (pattern != 5) {

      if (shapeRenderData == null) shapeRenderData = new ShapeRenderData();
      // OR-ing in 0xFF000000 forces the top byte of the colour to all ones, whatever colorData
      // holds there.
      shapeRenderData.setProperty(14,
                                  0xFF000000 | colorData,
                                  1);
      // Weights of 1 or less, including 0 and negatives, share the first value. Weights above 3
      // leave property 16 unset.
      if (weight <= 1) {
        shapeRenderData.setProperty(16,
                                    12288,
                                    1);
      }
      else if (weight == 2) {
        shapeRenderData.setProperty(16,
                                    24576,
                                    1);
      }
      else if (weight == 3) {
        shapeRenderData.setProperty(16,
                                    36864,
                                    1);
      }
      // Patterns outside 1-4 leave property 17 unset.
      if (pattern == 1) shapeRenderData.setProperty(17,
                                                    7,
                                                    1);
      else if (pattern == 2) shapeRenderData.setProperty(17,
                                                         5,
                                                         1);
      else if (pattern == 3) shapeRenderData.setProperty(17,
                                                         9,
                                                         1);
      else if (pattern == 4) shapeRenderData.setProperty(17,
                                                         10,
                                                         1);
      shapeRenderData.setProperty(25,
                                  2,
                                  1);
      shapeRenderData.setProperty(27,
                                  524296,
                                  1);
    }

    else if (shapeRenderData != null) {

      if (shapeRenderData.isPropSet(27)) {
        shapeRenderData.clearProperty(27);
      }
      if (shapeRenderData.isPropSet(25)) {
        shapeRenderData.clearProperty(25);
      }
      if (shapeRenderData.isPropSet(17)) {
        shapeRenderData.clearProperty(17);
      }
      if (shapeRenderData.isPropSet(16)) {
        shapeRenderData.clearProperty(16);
      }
      if (shapeRenderData.isPropSet(14)) {
        shapeRenderData.clearProperty(14);
      }
    }
  }

  // creates the chart's map of fonts from the spreadsheet's lists of fonts
  private void createChartFontMap(SheetToGoFile file, Vector fontMap) {
    int numFonts = file.mFontFormatCount;
    // Fonts are added in the order of file.mFontFormats, so an index into that array is also an
    // index into fontMap.
    for (int i = 0; i < numFonts; i++) {
      FontFormat fontFormat = file.mFontFormats[i];
      FontFamily family = file.mFontFamilies[fontFormat.familyIndex];
      FontInfo mappedFont = new FontInfo();
      mappedFont.name = family.name;
      mappedFont.charSet = 0;
      switch(family.hint) {
        case 1:
          mappedFont.hint = 1;
          break;
        case 2:
          mappedFont.hint = 2;
          break;
        // Any family hint other than 1 or 2 maps to 0. charSet is always 0.
        default:
          mappedFont.hint = 0;
          break;
      }
      fontMap.addElement(mappedFont);
    }
  }

  private void parseBarChartInfo(DDataBuffer recBuffer, Chart chart) {
    int pcOverlap = recBuffer.readShort();
    int pcGap = recBuffer.readShort();
    int flags = recBuffer.readUnsignedShort();
    boolean isHorzBarType = ((flags & 0x001) != 0);
    boolean isStacked = ((flags & 0x002) != 0);
    boolean isStacked100 = ((flags & 0x004) != 0);
    BarChart2d newBarInfo = new BarChart2d();
    newBarInfo.overlap = pcOverlap;
    // Negative overlap values are stored as their magnitude.
    if (newBarInfo.overlap < 0) newBarInfo.overlap *= -1;
    newBarInfo.gapWidth = pcGap;
    newBarInfo.horizontal = isHorzBarType;
    if (isStacked) newBarInfo.grouping = 2;
    // This is tested after isStacked, so grouping is 1 when both flag bits are set. The same holds
    // for line and area charts.
    if (isStacked100) newBarInfo.grouping = 1;
    chart.chartType = newBarInfo;
  }

  private void parseLineChartInfo(DDataBuffer recBuffer, Chart chart) {
    int flags = recBuffer.readUnsignedShort();
    boolean isStacked = ((flags & 0x001) != 0);
    boolean isStacked100 = ((flags & 0x002) != 0);
    LineChart2d newLineInfo = new LineChart2d();
    if (isStacked) newLineInfo.grouping = 2;
    if (isStacked100) newLineInfo.grouping = 1;
    chart.chartType = newLineInfo;
  }

  private void parsePieChartInfo(DDataBuffer recBuffer, Chart chart) {
    // No bytes are read from recBuffer for a pie chart.
    PieChart2d newPieInfo = new PieChart2d();
    chart.chartType = newPieInfo;
    chart.chartType.varyColors = true;
  }

  private void parseAreaChartInfo(DDataBuffer recBuffer, Chart chart) {
    int flags = recBuffer.readUnsignedShort();
    boolean isStacked = ((flags & 0x001) != 0);
    boolean isStacked100 = ((flags & 0x002) != 0);
    AreaChart2d newAreaInfo = new AreaChart2d();
    if (isStacked) newAreaInfo.grouping = 2;
    if (isStacked100) newAreaInfo.grouping = 1;
    chart.chartType = newAreaInfo;
  }

  private void parseScatterChartInfo(DDataBuffer recBuffer, Chart chart) {
    // The 4 bytes before grbit are not used.
    recBuffer.skipBytes(4);
    int grbit = recBuffer.readUnsignedShort();
    boolean fBubbles = ((grbit & 0x001) != 0);
    ScatterChart newScatterInfo = new ScatterChart();
    if (fBubbles) newScatterInfo.scatterStyle = 1;
    else newScatterInfo.scatterStyle = 3;
    chart.chartType = newScatterInfo;
  }

  /**
   * Per-sheet state must be reset before each sheet so that empty-block and drawing tracking do
   * not carry over.
   */
  private void prepareReaderForNextSheet() {
    mHasEmptyRowBlocks = false;
    mSheetDrawing = null;
  }

  private void skipUntilEOF() throws IOException {
    int recordNumber = mXLSInputBuffer.getBufferedRecType();
    // record type 10 is the end-of-file record
    while (recordNumber != 10) {
      mXLSInputBuffer.bufferNextRec();
      recordNumber = mXLSInputBuffer.getBufferedRecType();
    }
  }

  /**
   * A start or end offset of -1 means it is not yet set. Cell records open the row block, and the
   * first other record after them closes it.
   */
  private void updateRowBlockInfo(int recType, int sheetIndex) {
    switch (recType) {
      case 2:
      case 6:
      case 189:
      case 190:
      case 215:
      case 253:
      case 513:
      case 515:
      case 516:
      case 517:
      case 518:
      case 520:
      case 638:
        if (mXLSFileMap.rowBlockStartOffsets[sheetIndex] == -1) {
          mXLSFileMap.rowBlockStartOffsets[sheetIndex] = mXLSInputBuffer.getBufferedRecStart();
        }
        else if (mXLSFileMap.rowBlockEndOffsets[sheetIndex] != -1){
          if (mHasEmptyRowBlocks){
            mXLSFileMap.rowBlockStartOffsets[sheetIndex] = mXLSInputBuffer.getBufferedRecStart();
            mXLSFileMap.rowBlockEndOffsets[sheetIndex] = -1;
            mHasEmptyRowBlocks = false;
          }
          else{
            throw new SheetToGoException("Corrupt File - row blocks are not contiguous in updateRowBlockInfo()");
          }
        }
        break;
      case 176:
      case 177:
      case 236:
      case 450:
      case 574:
        if (mXLSFileMap.rowBlockStartOffsets[sheetIndex] == -1) {
          // With no cells seen yet, this record marks an empty block whose start and end are the
          // same offset. A later cell record may replace it.
          mHasEmptyRowBlocks = true;
          mXLSFileMap.rowBlockStartOffsets[sheetIndex] = mXLSInputBuffer.getBufferedRecStart();
          mXLSFileMap.rowBlockEndOffsets[sheetIndex] = mXLSInputBuffer.getBufferedRecStart();
          break;
        }
        // otherwise, fall through to 'default'
      default:
        if (mXLSFileMap.rowBlockStartOffsets[sheetIndex] != -1 && mXLSFileMap.rowBlockEndOffsets[sheetIndex] == -1) {
          mXLSFileMap.rowBlockEndOffsets[sheetIndex] = mXLSInputBuffer.getBufferedRecStart();
        }
        break;
      // Case order does not matter in a switch. This record only sets flag 4 and never moves the
      // row-block offsets.
      case 512:
        mXLSFileMap.sheetRecFlags[sheetIndex] |= 4;
        break;
      // In the shown code, parseFORMULA reads these records right after a FORMULA record, so
      // meeting one here throws.
      case 519:
      case 545:
      case 566:
      case 1212:
        throw new SheetToGoException("Formula-dependant record found in updateRowBlockInfo()");
      case 55:
        throw new SheetToGoException("Obsolete record type found in updateRowBlockInfo()");
      case 214:
        throw new SheetToGoException("Obsolete record type found in updateRowBlockInfo()");
    }
  }

  /**
   * Once a drawing exists, the offset is recorded and the drawing sorted the first time it is not
   * suspended. After that the offset is no longer -1, so sort runs once per sheet.
   */
  private void updateDrawBlockInfo(int recType, int sheetIndex) {
    if (mSheetDrawing == null) {
      if (recType == 574) {
        mXLSFileMap.sheetDrawEditOffsets[sheetIndex] = mXLSInputBuffer.getBufferedRecStart();
      }
    }
    else if (mXLSFileMap.sheetDrawEditOffsets[sheetIndex] == -1 && !mSheetDrawing.isSuspended()) {
      mXLSFileMap.sheetDrawEditOffsets[sheetIndex] = mXLSInputBuffer.getBufferedRecStart();
      mSheetDrawing.sort();
    }
  }

  private void parseBLANK(DDataBuffer recBuffer, SheetToGoFile file, int sheetIndex) throws IOException {
    int row = recBuffer.readUnsignedShort();
    int col = recBuffer.readShort();
    int ixfe = recBuffer.readShort();
    file.addCell(sheetIndex, row, col, 1, ixfe, -1, 0, -1.0, false, false);
  }

  // reads the MULBLANK record and calls 'addCell' for each blank cell
  private void parseMULBLANK(DDataBuffer recBuffer, int recordDataLen, SheetToGoFile file, int sheetIndex) throws IOException {
    // The fixed part is 6 bytes: row, first column and last column. The 2-byte xf indexes lie
    // between the first and last columns.
    if (recordDataLen < 6) {
      throw new SheetToGoException("Corrupt File - MULBLANK record is too short in parseMULBLANK()");
    }
    int row = recBuffer.readUnsignedShort();
    int colFirst = recBuffer.readShort();
    //save position so the xf's can be parsed afterwards
    int originalPos = recBuffer.getPosition();
    //skip the rgixfe field to reach colLast at the end of the record
    recBuffer.skipBytes(recordDataLen - 6);
    int colLast = recBuffer.readShort();
    //return to original position
    recBuffer.setPosition(originalPos);
    //the number of xf's is limited by the size of the record
    int xfCount = (recordDataLen - 6) / 2;
    int cellCount = colLast - colFirst + 1;
    if (cellCount > xfCount) {
      cellCount = xfCount;
    }
    for (int i = 0; i < cellCount; i++) {
      file.addCell(sheetIndex, row, colFirst + i, 1, recBuffer.readShort(), -1, 0, -1.0, false, false);
    }
  }

  // returns the index of the string, with the high bit set
  private int parseSTRING(DDataBuffer recBuffer, SheetToGoFile file) throws IOException {
    // The passed-in buffer is replaced by the next record, so the caller's buffer is not read
    // here.
    recBuffer = mXLSInputBuffer.bufferNextRec();
    //the next record should be the required STRING record
    if (!(mXLSInputBuffer.getBufferedRecType() == 519)) {
      //should never get here
      throw new SheetToGoException("No string to parse in parseSTRING()");
    }
    else {
      String resultString = parseUnicodeString(recBuffer, false, -1, -1);
      if (resultString == null) {
        resultString = "";
      }
      mXLSFileMap.formulaResultStringCount++;
      // The array is grown only once the count passes its length, so the last slot is always in
      // range.
      if (mXLSFileMap.formulaResultStringCount > mXLSFileMap.formulaResultStrings.length) {
        mXLSFileMap.formulaResultStrings = STGMemUtils.expandArray(mXLSFileMap.formulaResultStrings);
      }
      mXLSFileMap.formulaResultStrings[mXLSFileMap.formulaResultStringCount - 1] = resultString;
      // The high bit marks the value as a string index rather than a number. For example, the
      // first string returns 0x80000000.
      return (0x80000000 | (mXLSFileMap.formulaResultStringCount - 1));
    }
  }

  // parseSHRFMLA reads a SHRFMLA record, parses the formula, and returns an int indicating whether the formula was supported
  // the data-size parsed can exceed that which is written to formulaBuffer
  // @return a status code indicating success/failure of parse
  private int parseSHRFMLA(DDataBuffer recBuffer, SheetToGoFile file, int sheet, int row, int col, DDataBuffer formulaBuffer) throws IOException {
    recBuffer.skipBytes(8); //skip the shared range and use count
    int cce = recBuffer.readShort();
    int parseResult = parseFormula(recBuffer, file, sheet, row, col, cce, false, formulaBuffer);
    // The shared formula is stored after parsing, so later cells in the range can find it through
    // findSharedFormula.
    storeSharedFormula(sheet, row, col);
    return parseResult;
  }

  // parseFORMULA reads a FORMULA record and adds its cell to the file
  private void parseFORMULA(DDataBuffer recBuffer, SheetToGoFile file, int sheetIndex) throws IOException {

    int row;
    int col;
    int ixfe;
    int cce;
    long num;
    boolean containsStringResult = false;
    double[] cellNumber = {0.0};
    DDataBuffer buffer;

    int firstPtg = -1;
    int parseResult;

    row = recBuffer.readUnsignedShort();
    col = recBuffer.readUnsignedShort();
    ixfe = recBuffer.readShort();
    num = recBuffer.readLong();
    recBuffer.skipBytes(2); //skip grbit
    recBuffer.skipBytes(4); //skip chn data
    cce = recBuffer.readShort();

    int cellType = 1;
    // The top 16 bits of the 8-byte result are all ones only when the result is not a double; the
    // low byte then selects the result kind and bits 16-23 hold its value. For example,
    // 0xFFFF000000010001 gives ot 1 and a value of 1.0.
    int fExpr0 = (int)(num >> 48) & 0xffff;
    double cellValue = 0.0;
    if (fExpr0 == 0xffff) {
      int ot = (int)(num & 0xff);
      switch (ot) {
      case 0x00: {
          containsStringResult = true;
          cellType = 2;
          cellValue = -1.0;
        }
        break;
      case 0x01: {
          cellType = 5;
          cellValue = ((num & 0xFF0000) >> 16);
        }
        break;
      case 0x02: {
          cellType = 4;
          cellValue = ((num & 0xFF0000) >> 16);
        }
        break;
      case 0x03: // Empty String
          cellType = 1;
        break;
      default:
        break;
      }
    }
    else { // then it contains a floating-point number
      cellType = 3;
      cellValue = Double.longBitsToDouble(num);
    }

    // A 5-byte formula is one token byte followed by a 2-byte row and a 2-byte column. The byte is
    // peeked and the position stepped back so that parseFormula still sees the whole expression.
    if (cce == 5) {
      firstPtg = recBuffer.readByte();
      recBuffer.setPosition(recBuffer.getPosition() - 1);
    }
    if ((firstPtg == 1 || firstPtg == 2) && cce == 5) {
      recBuffer.skipBytes(1); // skip data size
      int startRow = recBuffer.readUnsignedShort();
      int startCol = recBuffer.readUnsignedShort();
      // Only the cell at the anchor's own row and column is followed by the record holding the
      // formula body. Every other cell refers back to a formula already stored for that anchor.
      if (row == startRow && col == startCol) {
        // then there's probably a valid SHRFMLA record following, otherwise the file is corrupt
        buffer = mXLSInputBuffer.bufferNextRec();
        int nextRecId = mXLSInputBuffer.getBufferedRecType();
        if (nextRecId == 1212) {
          parseResult = parseSHRFMLA(buffer, file, sheetIndex, row, col, mLocalFormulaBuffer);
          cellNumber[0] = file.addFormula(mLocalFormulaBuffer.getArray());
        }
        else if (nextRecId == 545 || nextRecId == 566) {
          cellNumber[0] = file.addFormula(XLS_DEFAULT_UNSUPPORTED_FORMULA);
          parseResult = -1;
        }
        else { // the file is corrupt!
          //go back to the start of the buffered record so it is read again
          mXLSInputBuffer.setFilePosition(mXLSInputBuffer.getBufferedRecStart());
          cellNumber[0] = file.addFormula(XLS_DEFAULT_UNSUPPORTED_FORMULA);
          parseResult = -1;
        }
      }
      // the formula references a different cell
      else { // firstRow and firstCol must point to the top-left corner of the shared formula
        if (firstPtg == 1) {
          // This reuses the formula index of the anchor cell rather than adding a new formula. It
          // relies on the anchor having been stored by parseSHRFMLA earlier in the same sheet.
          int rowIndex = findSharedFormula(sheetIndex, startRow, startCol);
          if (rowIndex != -1) {
            CellRef sharedFormulaCellRef = mSharedFormulaCells[rowIndex];
            file.getCell(sharedFormulaCellRef.sheet, sharedFormulaCellRef.row, sharedFormulaCellRef.col, mLocalCell);
            cellNumber[0] = mLocalCell.formulaIndex;
            if (isSharedFormulaSupported(file, sheetIndex, startRow, startCol)) {
              parseResult = 0;
            }
            else {
              parseResult = -1;
            }
          }
          else {
            // no shared formula has been found for the referenced cell
            cellNumber[0] = file.addFormula(XLS_DEFAULT_UNSUPPORTED_FORMULA);
            parseResult = -1;
          }
        }
        else {
          cellNumber[0] = file.addFormula(XLS_DEFAULT_UNSUPPORTED_FORMULA);
          parseResult = -1;
        }
      }
    }
    else {
      parseResult = parseFormula(recBuffer, file, sheetIndex, row, col, cce, false, mLocalFormulaBuffer);
      cellNumber[0] = file.addFormula(mLocalFormulaBuffer.getArray());
    }

    // This must run after any shared-formula record has been consumed, because the STRING record
    // comes after it. The int index with its high bit set is stored as a double, so index 3
    // becomes -2147483645.0.
    if (containsStringResult) {
      cellValue = parseSTRING(recBuffer, file);
    }
    // Any non-zero result, including the -1 set for a missing anchor or unsupported token, records
    // the cell as unsupported.
    if (parseResult != 0) {
      storeUnsupportedFormula(file, sheetIndex, row, col);
    }
    file.addCell(sheetIndex, row, col, cellType, ixfe, (int)cellNumber[0], 0, cellValue, false, false);
  }
}
