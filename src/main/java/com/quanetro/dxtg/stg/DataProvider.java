/*
 * Declares what a caller can read from a workbook: sheet counts and sizes, column widths and row
 * heights, moving to visible or hidden rows and columns, cells, formats, fonts, strings, merged
 * ranges and charts. It also declares setters for the selection and for frozen or unfrozen panes.
 * Most queries take a sheet index first. Methods that take a Cell, CellRange, PaneInfo, FontFamily
 * or format object fill that caller-supplied object rather than returning a new one.
 */
package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.stg.stgfile.Cell;
import com.quanetro.dxtg.stg.stgfile.CellFormat;
import com.quanetro.dxtg.stg.stgfile.CellRange;
import com.quanetro.dxtg.stg.stgfile.FontFamily;
import com.quanetro.dxtg.stg.stgfile.FontFormat;
import com.quanetro.dxtg.stg.stgfile.PaneInfo;

import java.util.Vector;

public interface DataProvider extends FormulaDataProvider
{
  /**
   * One of these values, 0 through 7, goes to setSelection as selectionSource to say what drove
   * the selection change.
   */
  public static final int SELECTION_SOURCE_DATA_DRIVEN = 0;
  public static final int SELECTION_SOURCE_KEY_DRIVEN = 1;
  public static final int SELECTION_SOURCE_PAGE_DRIVEN = 2;
  public static final int SELECTION_SOURCE_PANE_DRIVEN = 3;
  public static final int SELECTION_SOURCE_ROW_DRIVEN = 4;
  public static final int SELECTION_SOURCE_COLUMN_DRIVEN = 5;
  public static final int SELECTION_SOURCE_MODEL_DRIVEN = 6;
  public static final int SELECTION_SOURCE_TOUCH_DRIVEN = 7;

  int getActiveSheetIndex();

  int getSheetCount();

  int getRowCount(
    int sheetIndex);

  int getColumnCount(
    int sheetIndex);

  void getPaneInfo(
    int sheetIndex,
    PaneInfo info);

  void getSelection(
    int sheetIndex,
    CellRange outRange);

  void setSelection(
    int sheetIndex,
    CellRange inRange,
    int selectionSource);

  /**
   * Takes both split and freeze positions, while setUnfrozenPane takes only the split row and
   * column.
   */
  void setFrozenPane(
    int sheetIndex,
    int splitRow,
    int splitCol,
    int freezeRow,
    int freezeColumn);

  void setUnfrozenPane(
    int sheetIndex,
    int splitRow,
    int splitCol);

  boolean isWorksheetActionAllowed(
    int action);

  int getColumnWidth(
    int sheetIndex,
    int col);

  int getRowHeight(
    int sheetIndex,
    int row);

  int getPreviousVisibleRow(
    int sheetIndex,
    int row);

  int getNextVisibleRow(
    int sheetIndex,
    int row);

  int getNextHiddenRow(
    int sheetIndex,
    int row);

  int getPreviousVisibleColumn(
    int sheetIndex,
    int col);

  int getNextVisibleColumn(
    int sheetIndex,
    int col);

  /**
   * Takes the column before the row, whereas doesRangeContainLockedCell takes rows first. The Cell
   * passed as out receives the result.
   */
  boolean getCell(
    int sheetIndex,
    int col,
    int row,
    boolean retrieveResults,
    Cell out);

  int getColumnSpan(
    int sheetIndex,
    int firstCol,
    int lastCol);

  int getRowSpan(
    int sheetIndex,
    int firstRow,
    int lastRow);

  int getFontFamilyCount();

  void getFontFamily(
    int index,
    FontFamily out);

  void getCellFormat(
    int index,
    CellFormat out);

  void getFontFormat(
    int index,
    FontFormat out);

  int mapColorIndex(
    int color);

  char[] getNumberFormat(
    int index);

  String getString(
    int index);

  boolean isLockedCell(
    int sheetIndex,
    int col,
    int row);

  /**
   * Takes its bounds row first, unlike isLockedCell, which takes the column before the row.
   */
  boolean doesRangeContainLockedCell(int sheetIndex, int startRow, int startCol, int endRow, int endCol);

  boolean getMergedCellRange(
    int sheetIndex,
    int col,
    int row,
    CellRange outRange);

  /**
   * Takes two corners, each as a column then row pair, and writes the union range into out.
   */
  boolean getMergedCellUnion(
    int sheetIndex,
    int col1,
    int row1,
    int col2,
    int row2,
    CellRange out);

  boolean use1904Dates();

  Vector getCharts(
    int sheetIndex);

  Vector getChartFonts(
    int chartIndex);

  int getFirstExternSheet(
    int externBook);

  int getLastExternSheet(
    int externBook);
}
