package com.quanetro.dxtg.stg.excel.xlsx;

import com.quanetro.dxtg.common.FileUtils;
import com.quanetro.dxtg.common.SeekableZLibStream;
import com.quanetro.dxtg.common.StatusUpdater;
import com.quanetro.dxtg.common.XmlTokenizer;
import com.quanetro.dxtg.common.XmlUtils;
import com.quanetro.dxtg.common.ZipArchive;
import com.quanetro.dxtg.common.ZipCallback;
import com.quanetro.dxtg.common.drawing.xml.ThemePart;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.stg.Locale;
import com.quanetro.dxtg.stg.RowFormatPlex;
import com.quanetro.dxtg.stg.SheetToGoException;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.excel.ExcelModel;
import com.quanetro.dxtg.stg.excel.ExcelUtils;
import com.quanetro.dxtg.stg.excel.MassDataMovement;
import com.quanetro.dxtg.stg.stgfile.NoteCellRef;
import com.quanetro.dxtg.stg.stgfile.STGMemUtils;
import com.quanetro.dxtg.stg.stgfile.Sheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;
import com.quanetro.dxtg.stg.stgfile.SupportingBook;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class Excel2007Model implements ExcelModel, ExcelConstants,
	XmlStringConstants, ZipCallback {
	private String mFilePath;
	private ZipArchive mZipFile;
	private SupportingParts mParts = new SupportingParts();
	private XmlTokenizer mTokenizer = new XmlTokenizer();
	private XmlTokenizer.Item mParsedItem = new XmlTokenizer.Item();
	private XLSXFileMap mXLSXFileMap = new XLSXFileMap();
	private LocaleData mSavedLocaleData = new LocaleData();
	private XLSXRowInfo mCurrRowInfo = new XLSXRowInfo();
	/**
	 * Sheet, row and column edits are only queued here, in call order. The zip contents are not
	 * changed.
	 */
	private Vector mDataMovements = new Vector();

	private ThemePart mThemePart = null;
	private Vector mFontMap = null;

	// ////////////////////////////////////////
	// Public methods implementing the interface
	// ////////////////////////////////////////

	/**
	 * Determine the index of a formula result string. If the given stringID
	 * already carries an assigned index, the string is stored at that index.
	 * Otherwise, a new index is generated for it.
	 * 
	 * @param stringID
	 *            -- the stringID provided by the parser
	 * @param str
	 *            -- the string itself
	 * @return int index of the string
	 */
	@Override
	public int addFormulaString(int stringID, String str) {
		// A stringID of -1 or one with the high bit clear has no slot yet, so a new one is
		// allocated. The -1 test is explicit because -1 has the high bit set and would otherwise
		// be taken as an assigned index. For example, with a count of 0 the count becomes 1 and
		// the returned ID is 0x80000000, which is slot 0.
		if (stringID == -1 || (stringID & 0x80000000) == 0) {
			mXLSXFileMap.formulaResultStringCount++;

			if (mXLSXFileMap.formulaResultStringCount > mXLSXFileMap.formulaResultStrings.length) {
				mXLSXFileMap.formulaResultStrings = STGMemUtils
						.expandArray(mXLSXFileMap.formulaResultStrings);
			}

			stringID = (mXLSXFileMap.formulaResultStringCount - 1)
					| 0x80000000;
		}

		// Masking off the high bit gives the array slot, so an assigned ID simply overwrites its
		// earlier string.
		mXLSXFileMap.formulaResultStrings[stringID & 0x7fffffff] = str;
		return stringID;
	}

	/**
	 * Change the locale settings of the number formats.
	 * 
	 * @param numberFormats
	 *            the locale's number formats
	 */
	@Override
	public void changeLocale(char[][] numberFormats) {
		ExcelUtils.changeLocale(numberFormats,
				mXLSXFileMap.assignedIFmtList,
				mXLSXFileMap.fileBasedFormatList);
	}

	/**
	 * Record the insertion of a new sheet, but do not actually insert the
	 * sheet in the zip file.
	 * 
	 * @param insertIndex
	 *            the index of the sheet to be inserted
	 */
	@Override
	public void insertSheet(int insertIndex) {
		// A sheet insert records its index in both position arguments with a count of 1.
		mDataMovements.addElement(new MassDataMovement(0,
				insertIndex, insertIndex, 1));
	}

	/**
	 * Record the deletion of a sheet, but do not actually delete the sheet
	 * from the zip file.
	 * 
	 * @param deleteIndex
	 *            the index of the sheet to be deleted
	 */
	@Override
	public void deleteSheet(int deleteIndex) {
		mDataMovements.addElement(new MassDataMovement(1,
				deleteIndex, deleteIndex, 1));
	}

	/**
	 * Record the insertion of rows, but do not actually make changes to
	 * actual rows in the sheet.
	 * 
	 * @param sheetIndex
	 *            the index of the sheet containing the rows
	 * @param insertIndex
	 *            the index of the first row that will be inserted
	 * @param insertCount
	 *            the number of rows being inserted
	 */
	@Override
	public void insertRows(int sheetIndex, int insertIndex, int insertCount) {
		mDataMovements.addElement(new MassDataMovement(2,
				sheetIndex, insertIndex, insertCount));
	}

	/**
	 * Record the deletion of rows, but do not actually make changes to
	 * actual rows in the sheet.
	 * 
	 * @param sheetIndex the index of the sheet containing the rows
	 * @param deleteIndex the index of the first row that will be deleted
	 * @param deleteCount the number of rows being deleted
	 */
	@Override
	public void deleteRows(int sheetIndex, int deleteIndex, int deleteCount) {
		mDataMovements.addElement(new MassDataMovement(3,
				sheetIndex, deleteIndex, deleteCount));
	}

	/**
	 * Record the insertion of columns into the given sheet.
	 * 
	 * @param sheetIndex
	 *            the sheet to insert columns into
	 * @param insertIndex
	 *            the index of the first column that will be inserted
	 * @param insertCount
	 *            the number of columns being inserted
	 */
	@Override
	public void insertColumns(int sheetIndex, int insertIndex, int insertCount) {
		mDataMovements.addElement(new MassDataMovement(4,
				sheetIndex, insertIndex, insertCount));
	}

	/**
	 * Record the deletion of columns from the given sheet.
	 * 
	 * @param sheetIndex
	 *            the sheet to delete columns from
	 * @param deleteIndex
	 *            the index of the first column that will be deleted
	 * @param deleteCount
	 *            the number of columns being deleted
	 */
	@Override
	public void deleteColumns(int sheetIndex, int deleteIndex, int deleteCount) {
		mDataMovements.addElement(new MassDataMovement(5,
				sheetIndex, deleteIndex, deleteCount));
	}

	// /////////////////////////////////////////////////////////////
	// Private methods for initializing, parsing, and translating
	// /////////////////////////////////////////////////////////////

	private void checkDocumentRecognition() throws IOException {
		byte[][] typeHints = { EXCEL_MAIN_DOCUMENT_TYPE,
				EXCEL_MACRO_DOCUMENT_TYPE, EXCEL_TEMPLATE_DOCUMENT_TYPE,
				EXCEL_MACRO_TEMPLATE_DOCUMENT_TYPE };
		mParts.workbookPartName = XmlUtils.recognizeOffice2007Document(
				mZipFile, typeHints);

		if (mParts.workbookPartName == null) {
			throw new SheetToGoException(com.quanetro.docstogoapp.R.string.STR_UNSUPPORTED_FORMAT_EXCEL_OTHER);
		}
	}

	/**
	 * Formula names, booleans and separators are global. They are switched to English for parsing,
	 * and the device values are saved so restoreDeviceLocale can put them back.
	 */
	private void setupEnglishLocale() {
		mSavedLocaleData.functionNames = Locale.functionNames;
		mSavedLocaleData.errorNames = Locale.errorNames;
		mSavedLocaleData.trueString = Locale.trueString;
		mSavedLocaleData.falseString = Locale.falseString;
		mSavedLocaleData.decimalSeparator = Locale.decimalSeparator;
		mSavedLocaleData.thousandSeparator = Locale.thousandSeparator;
		mSavedLocaleData.argumentSeparator = Locale.argumentSeparator;

		Locale.functionNames = ENGLISH_FUNCTION_NAMES;
		Locale.errorNames = ENGLISH_ERROR_NAMES;
		Locale.trueString = "TRUE";
		Locale.falseString = "FALSE";
		Locale.decimalSeparator = '.';
		Locale.thousandSeparator = ',';
		Locale.argumentSeparator = ',';
	}

	/**
	 * Only saved values are restored. A null or '\0' means setupEnglishLocale never ran, so the
	 * current Locale is left as it is.
	 */
	private void restoreDeviceLocale() {
		if (mSavedLocaleData.functionNames != null) {
			Locale.functionNames = mSavedLocaleData.functionNames;
		}

		if (mSavedLocaleData.errorNames != null) {
			Locale.errorNames = mSavedLocaleData.errorNames;
		}

		if (mSavedLocaleData.trueString != null) {
			Locale.trueString = mSavedLocaleData.trueString;
		}

		if (mSavedLocaleData.falseString != null) {
			Locale.falseString = mSavedLocaleData.falseString;
		}

		if (mSavedLocaleData.decimalSeparator != '\0') {
			Locale.decimalSeparator = mSavedLocaleData.decimalSeparator;
		}

		if (mSavedLocaleData.thousandSeparator != '\0') {
			Locale.thousandSeparator = mSavedLocaleData.thousandSeparator;
		}

		if (mSavedLocaleData.argumentSeparator != '\0') {
			Locale.argumentSeparator = mSavedLocaleData.argumentSeparator;
		}
	}

	/**
	 * Every error, including OutOfMemoryError, is swallowed so cleanup never throws. Nulling
	 * mZipFile makes a second call do nothing.
	 */
	private void cleanupTempFiles() {
		try {
			if (mZipFile != null) {
				mZipFile.close();
				mZipFile = null;
			}
		} catch (OutOfMemoryError e) {

		} catch (Throwable t) {

		}
	}

	/**
	 * The grid limits and defaults below are static, so they affect every SheetToGoFile created
	 * afterward. Returns null if any step reports a cancel.
	 */
	private SheetToGoFile translateDocument(StatusUpdater statusUpdater)
		throws IOException {
		SheetToGoFile file = new SheetToGoFile();
		NoteCellRef noteCellRef = new NoteCellRef();

		if (FileUtils.isFileReadOnly(mFilePath)) {
			// Flag bit set for a read-only source file.
			file.mProtectionFlags |= 4;
		}

		// XLSX grid limits and row/column defaults
		SheetToGoFile.MAX_COLUMN_COUNT = 16384;
		SheetToGoFile.MAX_ROW_COUNT = 1048576;
		SheetToGoFile.DEFAULT_COLUMN_FORMAT = 0;
		SheetToGoFile.DEFAULT_ROW_FORMAT = -1;
		SheetToGoFile.DEFAULT_COLUMN_FLAGS = 0;
		SheetToGoFile.DEFAULT_ROW_FLAGS = 0;
		RowFormatPlex.setRowFormatMask(-1);

		// create and initialize our default color palette
		ExcelUtils.createDefaultColorPalette(file, 8);

		// Add built-in number formats to the file based format list
		ExcelUtils.addBuiltInNumberFormats(file,
				mXLSXFileMap.assignedIFmtList,
				mXLSXFileMap.fileBasedFormatList);

		// parse the workbook to build our sheet plex and check for book views
		parseWorkbookPart(file);

		// load supporting part names
		loadSupportingPartNames();
		loadLargePartSizes();

		// parse external link parts
		parseExternalLinkParts(file);

		// parse the stored defined names
		parseStoredDefinedNames(file);

		// try to obtain the theme data
		if (mXLSXFileMap.themeColors == null) {
			// themeColors can already be set by the workbook's default theme version. In that case
			// the theme part is not parsed here.
			if (mParts.themePartName == null) {
				createDefaultTheme();
			} else {
				parseThemePart();
			}
		}

		// parse the styles
		boolean cancelled = parseStylesPart(statusUpdater, file);
		if (!cancelled) {
			// parse the shared strings
			cancelled = parseSstPart(statusUpdater);
		}

		// set default height and width for Calibri
		if (file.mFontFamilyCount > 0
				&& file.mFontFamilies[0].name.equals("Calibri")) {
			SheetToGoFile.DEFAULT_ROW_HEIGHT = 300;
			SheetToGoFile.DEFAULT_COLUMN_WIDTH = 960;
		} else {
			SheetToGoFile.DEFAULT_ROW_HEIGHT = 255;
			SheetToGoFile.DEFAULT_COLUMN_WIDTH = 960;
		}

		// initialize vml shape part collection sheet start indexes
		mXLSXFileMap.vmlShapeSheetStartIndexes.addElement(Integer.valueOf(0));
		// Sheet 0's shapes start at index 0. Later sheets add their own start indexes while their
		// parts are parsed.
		mXLSXFileMap.shapeSheetStartIndexes.addElement(0);

		// load supporting parts
		for (int i = 0; !cancelled && i < file.mSheets.length; i++) {
			cancelled = parseWorksheetPart(statusUpdater, file, i);

			if (!cancelled) {
				cancelled = parseCommentPart(statusUpdater, file, i);
			}

			Sheet s = file.mSheets[i];
			// sort the note cell references
			if (s.noteCellRefs.length > 0) {
				// Note references are sorted even for a sheet whose parsing was cancelled.
				Arrays.sort(s.noteCellRefs, noteCellRef);
			}

			if (!cancelled) {
				cancelled = parseVmlDrawingPart(statusUpdater, file, i);
			}
		}

		if (cancelled) {
			file = null;
		} else {
			ExcelUtils.mapNumberFormatIndexes(file,
					mXLSXFileMap.assignedIFmtList,
					mXLSXFileMap.fileBasedFormatList);

			// The translated counts are fixed only after all sheets are parsed, once every format
			// is known.
			file.mTransCellFormatCount = file.mCellFormatCount;
			file.mTransFontFormatCount = file.mFontFormatCount;
			mCurrRowInfo.init();

			// update status bar
			statusUpdater.fillStatusBar();
		}

		return file;
	}

	private void parseExternalLinkParts(SheetToGoFile file) {
		for (int i = 0; i < mParts.externalLinkPartNames.length; i++) {
			InputStream stream = mZipFile
					.getFileBytes(mParts.externalLinkPartNames[i]);
			mTokenizer.initialize(stream);

			// Book 0 is the workbook itself, added when the sheets list ends, so external link i
			// maps to book i + 1.
			SupportingBook newBook = file.mSupportingBooks[i + 1];
			newBook.sheetNames = new String[0];

			while (mTokenizer.parseItem(mParsedItem)) {
				if (mParsedItem.isStartElement(EXTERNAL_LINK)) {
					while (mTokenizer.parseItem(mParsedItem)) {
						if (mParsedItem.isStartElement(EXTERNAL_BOOK)) {
							int attrPos = mParsedItem.getAttrIndex(R_ID);
							if (attrPos != -1) {
								newBook.workbookName = FileUtils
										.filterURLEncodedString(mParts.externalLinkRelParts[i]
												.getRelationshipPathById(
														XmlUtils.getAttrValueBytes(
																mParsedItem,
																attrPos),
														false));
							}

							while (mTokenizer.parseItem(mParsedItem)) {
								if (mParsedItem.isStartElement(SHEET_NAMES)) {
									while (mTokenizer.parseItem(mParsedItem)) {
										if (mParsedItem
												.isStartOrEmptyElement(SHEET_NAME)) {
											attrPos = mParsedItem
													.getAttrIndex(VAL);
											if (attrPos != -1) {
												// sheetCount is kept equal to the length of
												// sheetNames. A sheet name without a value is not
												// counted.
												newBook.sheetCount++;

												newBook.sheetNames = (String[]) com.quanetro.dxtg.common.glue.Arrays
														.add(newBook.sheetNames,
																XmlUtils.decodeUTF8BytesIntoString(
																		mParsedItem.rawData,
																		mParsedItem.attrValuePos[attrPos],
																		mParsedItem.attrValueLen[attrPos]),
																true);
											}

											if (mParsedItem.type == 2) {
												mTokenizer.skipElement();
											}
										} else if (mParsedItem
												.isEndElement(SHEET_NAMES)) {
											break;
										}

										// Unrecognized start items are skipped whole, so nested
										// content cannot be mistaken for the elements sought.
										if (mParsedItem.type == 2) {
											mTokenizer.skipElement();
										}
									}
								} else if (mParsedItem
										.isEndElement(EXTERNAL_BOOK)) {
									break;
								}

								if (mParsedItem.type == 2) {
									mTokenizer.skipElement();
								}
							}
						} else if (mParsedItem.isEndElement(EXTERNAL_LINK)) {
							break;
						}

						if (mParsedItem.type == 2) {
							mTokenizer.skipElement();
						}
					}
				}
			}
		}
	}

	private void createDefaultTheme() {
		mXLSXFileMap.themeColors = new int[12];
		mXLSXFileMap.themeColors[0] = 0x00ffffff;
		mXLSXFileMap.themeColors[1] = 0x00000000;
		mXLSXFileMap.themeColors[2] = 0x00eeece1;
		mXLSXFileMap.themeColors[3] = 0x001F497D;
		mXLSXFileMap.themeColors[4] = 0x004F81BD;
		mXLSXFileMap.themeColors[5] = 0x00C0504D;
		mXLSXFileMap.themeColors[6] = 0x009BBB59;
		mXLSXFileMap.themeColors[7] = 0x008064A2;
		mXLSXFileMap.themeColors[8] = 0x004BACC6;
		mXLSXFileMap.themeColors[9] = 0x00F79646;
		mXLSXFileMap.themeColors[10] = 0x000000FF;
		mXLSXFileMap.themeColors[11] = 0x00800080;
	}

	/**
	 * This acts only on a 66-entry palette whose first 8 colors equal the next 8. It then drops
	 * the first 8, leaving 58 entries.
	 */
	private void shrinkPalette(SheetToGoFile file) {
		boolean equalColors;
		int currIndex;

		currIndex = 0;
		equalColors = file.mPalette.length == 66;

		while (equalColors) {
			// The loop stops at the first pair that differs, so a single mismatch among indexes
			// 0..7 keeps the full palette.
			equalColors = file.mPalette[currIndex] == file.mPalette[currIndex + 8];

			if (currIndex == 7) {
				break;
			}

			currIndex++;
		}

		if (equalColors) {
			file.mPaletteSize = 58;
			file.mPalette = Arrays.copy(file.mPalette, 8, 58);
		}
	}

	/**
	 * On a shrunk palette, indexes above 7 shift down by 8. Indexes 0..7 still read the first
	 * entries, which match the removed ones. Out-of-range indexes give black.
	 */
	private int getColorFromPalette(SheetToGoFile file, int colorIndex) {
		if (colorIndex > 7 && file.mPaletteSize == 58) {
			colorIndex -= 8;
		}

		if (colorIndex >= 0 && colorIndex < file.mPaletteSize) {
			return file.mPalette[colorIndex];
		}

		return 0x00000000;
	}

	/**
	 * Tints outside -1..1 are first reduced. An odd whole tint gives pure black (negative) or pure
	 * white (positive). Otherwise the nearest even integer is subtracted: 2.5 becomes 0.5, 3.5
	 * becomes -0.5 and -1.5 becomes 0.5. The result carries no alpha byte.
	 */
	private int resolveTint(int argb, double tint) {
		int newArgb = argb;

		if (tint != 0.0) {
			if (tint > 1.0 || tint < -1.0) {
				if (tint == (int) tint && Math.abs(tint) % 2 == 1) {
					newArgb = tint < 0.0 ? 0x00000000 : 0x00ffffff;
					return newArgb;
				}

				int base = Math.abs((int) tint) % 2 == 1 ? (tint < 0.0 ? (int) tint - 1
						: (int) tint + 1)
						: (int) tint;
				tint -= base;
			}

			double faded;
			double r = (argb & 0xff0000) >> 16;
			double g = (argb & 0xff00) >> 8;
			double b = argb & 0xff;

			// A negative tint scales each channel toward 0. A positive tint scales it and then
			// adds the removed share of 255. For channel 128: tint -0.5 gives 64, and tint 0.5
			// gives 64 + 127.5, truncated to 191.
			faded = 1.0 - Math.abs(tint);
			r *= faded;
			g *= faded;
			b *= faded;

			if (tint < 0.0) {
				newArgb = ((int) r << 16 | (int) g << 8 | (int) b);
			} else {
				faded = (1.0 - faded) * 255.0;
				r += faded;
				g += faded;
				b += faded;
				newArgb = ((int) r << 16 | (int) g << 8 | (int) b);
			}
		}

		return newArgb;
	}

	/**
	 * The ThemePart, and the fonts it adds to mFontMap, are loaded only once. The color scheme is
	 * re-tokenized and themeColors reallocated on every call.
	 */
	private void parseThemePart() throws IOException {
		if (mThemePart == null) {
			mThemePart = new ThemePart();

			SeekableZLibStream inputStream = new SeekableZLibStream(mZipFile,
					mParts.themePartName);

			if (mFontMap == null) {
				mFontMap = new Vector();
			}

			mThemePart.load(inputStream, mParts.themePartName, null, null,
					null, null, mFontMap);
		}

		mXLSXFileMap.themeColors = new int[12];
		mTokenizer.initialize(mZipFile.getFileBytes(mParts.themePartName));
		while (mTokenizer.parseItem(mParsedItem)) {
			if (mParsedItem.isStartElement(A_THEME)) {
				while (mTokenizer.parseItem(mParsedItem)) {
					if (mParsedItem.isStartElement(A_THEME_ELEMENTS)) {
						while (mTokenizer.parseItem(mParsedItem)) {
							if (mParsedItem.isStartElement(A_CLR_SCHEME)) {
								int colorIndex = -1;

								while (mTokenizer.parseItem(mParsedItem)) {
									if (mParsedItem.type == 2) {
										colorIndex++;
										int mappedIndex;

										// swap the dark/light pairs into theme color order
										if (colorIndex == 3
												|| colorIndex == 1) {
											mappedIndex = colorIndex - 1;
										} else if (colorIndex == 0
												|| colorIndex == 2) {
											mappedIndex = colorIndex + 1;
										} else {
											mappedIndex = colorIndex;
										}

										// Reads the color inside this scheme child. Of the two
										// color forms, the system color uses its last-color value.
										// The loop ends at the child's closing item.
										while (mTokenizer.parseItem(mParsedItem)) {
											if (mParsedItem
													.isStartOrEmptyElement(A_SRGB_CLR)) {
												int attrPos = mParsedItem
														.getAttrIndex(VAL);
												if (attrPos != -1) {
													mXLSXFileMap.themeColors[mappedIndex] = XmlUtils
															.parseHexAttrValue(
																	mParsedItem,
																	attrPos);
												}
											} else if (mParsedItem
													.isStartOrEmptyElement(A_SYS_CLR)) {
												int attrPos = mParsedItem
														.getAttrIndex(LAST_CLR);
												if (attrPos != -1) {
													mXLSXFileMap.themeColors[mappedIndex] = XmlUtils
															.parseHexAttrValue(
																	mParsedItem,
																	attrPos);
												}
											} else if (mParsedItem.type == 3) {
												break;
											}

											if (mParsedItem.type == 2) {
												mTokenizer.skipElement();
											}
										}
									} else if (mParsedItem
											.isEndElement(A_CLR_SCHEME)
											&& colorIndex == 11)
										break;
								}
							} else if (mParsedItem.type == 2) {
								mTokenizer.skipElement();
							} else if (mParsedItem
									.isEndElement(A_THEME_ELEMENTS)) {
								break;
							}
						}
					} else if (mParsedItem.type == 2) {
						mTokenizer.skipElement();
					} else if (mParsedItem.isEndElement(A_THEME)) {
						break;
					}
				}
			}
		}
	}

	private void parseWorkbookPart(SheetToGoFile file) throws IOException {
		InputStream stream = mZipFile.getFileBytes(mParts.workbookPartName);

		mTokenizer.initialize(stream);

		while (mTokenizer.parseItem(mParsedItem)) {
			if (mParsedItem.isStartElement(WORKBOOK)) {
				while (mTokenizer.parseItem(mParsedItem)) {
					if (mParsedItem.isStartOrEmptyElement(WORKBOOK_PR)) {
						int attrPos = mParsedItem.getAttrIndex(DATE_1904);
						if (attrPos != -1) {
							file.mUse1904 = XmlUtils
									.parseBooleanAttrValue(mParsedItem,
											attrPos);
						}

						// The workbook may have no theme part, so default colors are set up front.
						if (mParsedItem.getAttrIndex(DEFAULT_THEME_VERSION) != -1) {
							// this file might not have a theme part, we need to
							// create default theme first
							createDefaultTheme();
						}
					} else if (mParsedItem
							.isStartOrEmptyElement(WORKBOOK_PROTECTION)) {
						int attrPos = mParsedItem.getAttrIndex(LOCK_STRUCTURE);
						if (attrPos != -1
								&& XmlUtils.parseBooleanAttrValue(mParsedItem,
										attrPos)) {
							// Flag bit set when the workbook structure is locked.
							file.mProtectionFlags |= 8;
						}
					} else if (mParsedItem.isStartElement(BOOK_VIEWS)) {
						parseBookViews(file);
					} else if (mParsedItem.isStartElement(SHEETS)) {
						parseSheets(file);
					} else if (mParsedItem.isStartElement(EXTERNAL_REFERENCES)) {
						parseExternalReferences(file);
					} else if (mParsedItem.isStartElement(DEFINED_NAMES)) {
						parseDefinedNames(file);
					} else if (mParsedItem.isEndElement(WORKBOOK)) {
						break;
					}

					if (mParsedItem.type == 2) {
						mTokenizer.skipElement();
					}
				}
			} else if (mParsedItem.type == 2) {
				mTokenizer.skipElement();
			}
		}

		stream.close();

		// The active tab is read before the sheet count is final, so it is clamped here: a tab
		// past the last sheet falls back to 0.
		if (file.getActiveSheet() >= file.mSheets.length) {
			file.setActiveSheet(0);
		}
	}

	private void parseBookViews(SheetToGoFile file) {
		while (mTokenizer.parseItem(mParsedItem)) {
			if (mParsedItem.isStartOrEmptyElement(WORKBOOK_VIEW)) {
				int activeTabIndex = 0;
				mXLSXFileMap.bookViewCount++;
				int attrPos = mParsedItem.getAttrIndex(ACTIVE_TAB);
				if (attrPos != -1) {
					activeTabIndex = XmlUtils.parseIntAttrValue(mParsedItem,
							attrPos);
				}

				// With several workbook views, the last one read sets the active sheet. Negative
				// tabs become 0.
				file.setActiveSheet((activeTabIndex < 0) ? 0 : activeTabIndex);
			} else if (mParsedItem.isEndElement(BOOK_VIEWS)) {
				break;
			}

			if (mParsedItem.type == 2) {
				mTokenizer.skipElement();
			}
		}
	}

	private void parseSheets(SheetToGoFile file) {
		while (mTokenizer.parseItem(mParsedItem)) {
			if (mParsedItem.isStartOrEmptyElement(SHEET)) {
				// Sheets that parseSheetElement rejects are dropped, so sheet indexes follow only
				// the accepted entries.
				Sheet sheet = parseSheetElement(mParsedItem);
				if (sheet != null) {
					file.mSheets = (Sheet[]) com.quanetro.dxtg.common.glue.Arrays
							.add(file.mSheets, sheet, true);
				}
			} else if (mParsedItem.isEndElement(SHEETS)) {
				// now create the initial supporting book array
				SupportingBook newBook = new SupportingBook();

				// The self-referential book counts only accepted sheets. It is created only when
				// the sheets element closes.
				newBook.sheetCount = file.mSheets.length;
				newBook.selfReferential = true;

				file.mSupportingBooks = (SupportingBook[]) com.quanetro.dxtg.common.glue.Arrays
						.add(file.mSupportingBooks, newBook, true);
				file.mSupportingBookCount++;
				break;
			}
		}
	}
}
