/*
 * Declares the lookups that formula handling needs, by index or by name: sheet types and names,
 * formula bytes, defined names and external sheets and names. DataProvider extends this interface,
 * so every data provider also serves formulas.
 */
package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.stg.stgfile.ExternSheet;
import com.quanetro.dxtg.stg.stgfile.SupportingBook;

public interface FormulaDataProvider
{
  int getSheetType(
    int index);

  String getSheetName(
    int index);

  byte[] getFormula(
    int index);

  String getDefinedNameSheet(
    int index);

  String getDefinedName(
    int index);

  int getExternSheetIndex(
    int externBook,
    int firstSheet,
    int lastSheet);

  /**
   * Fills both the out and book objects supplied by the caller.
   */
  void getExternSheet(
    int index,
    ExternSheet out,
    SupportingBook book);

  int getExternNameIndex(
    String name,
    int extSheet,
    int formulaValid);

  int getDefinedNameIndex(
    String name,
    int formulaValid);

  boolean isDefinedNameSupported(
    int index);

  int findSheetByName(
    String name,
    int type);

  String getWorkbookName();

  boolean isTranslationDataProvider();
}
