package com.quanetro.dxtg.stg.excel;

import com.quanetro.dxtg.common.drawing.charts.Chart;
import com.quanetro.dxtg.common.drawing.charts.DataLabelProperties;
import com.quanetro.dxtg.common.drawing.charts.Series;
import com.quanetro.dxtg.common.drawing.charts.xml.ChartPart;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.stg.ColumnFormatPlex;
import com.quanetro.dxtg.stg.Locale;
import com.quanetro.dxtg.stg.Rect;
import com.quanetro.dxtg.stg.RowFormatPlex;
import com.quanetro.dxtg.stg.stgfile.CellRange;
import com.quanetro.dxtg.stg.stgfile.CellRef;
import com.quanetro.dxtg.stg.stgfile.FontFamily;
import com.quanetro.dxtg.stg.stgfile.STGMemUtils;
import com.quanetro.dxtg.stg.stgfile.Sheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

import java.util.Vector;

/**
 * This class contains static constants and methods that are common to the
 * different Excel filters.
 */
public class ExcelUtils implements ExcelConstants {

	// minimum distance of a comment from the top and left edges of the sheet
	private static final int MIN_COMMENT_BUFFER = 30;
	/**
	 * Shared scratch reference for the three wrappers below. Each wrapper sets all three fields
	 * before use and returns a plain int, so nothing from the previous call carries over.
	 */
	private static CellRef mLocalCellRef = new CellRef();

	/**
	 * This method sets up the Intrinsic (built in) number format table
	 * in a SheetToGoFile and populates the intrinsic number format index vector.
	 * 
	 * @param   file                    - SheetToGoFile to use
	 * @param   assignedIFmtList        - vector of populated built-in number format indices 
	 * @param   fileBasedFormatList     - vector indicating whether the built-in index in question gets
	 * 										defined in the workbook
	 */
	public static void addBuiltInNumberFormats(
			SheetToGoFile file, IntVector assignedIFmtList, IntVector fileBasedFormatList) {
		
		char [][] intrinsicFormats = Locale.intrinsicFormats;
		
		// Sized for exactly the 36 entries written below. This expects mNumberFormatCount to be 0
		// on entry. Later additions grow the array through expandArray.
		file.mNumberFormats = new char [36][];
		
		// The order of these calls fixes the slot numbers. Entry i of assignedIFmtList is the ifmt
		// stored in mNumberFormats[i], and the two must stay parallel. Entries taken from
		// Locale.intrinsicFormats must match the pairs in changeLocale.
		assignedIFmtList.addElement (0);				file.mNumberFormats[file.mNumberFormatCount++] = Arrays.copy (XLS_BUILTIN_NUMFORMATS[0]);
		assignedIFmtList.addElement (1);				file.mNumberFormats[file.mNumberFormatCount++] = Arrays.copy (XLS_BUILTIN_NUMFORMATS[1]);
		assignedIFmtList.addElement (2);				file.mNumberFormats[file.mNumberFormatCount++] = Arrays.copy (XLS_BUILTIN_NUMFORMATS[2]);
		assignedIFmtList.addElement (3);				file.mNumberFormats[file.mNumberFormatCount++] = Arrays.copy (XLS_BUILTIN_NUMFORMATS[3]);
		assignedIFmtList.addElement (4);				file.mNumberFormats[file.mNumberFormatCount++] = Arrays.copy (XLS_BUILTIN_NUMFORMATS[4]);
		assignedIFmtList.addElement (37);				file.mNumberFormats[file.mNumberFormatCount++] = Arrays.copy (intrinsicFormats[11]);
		assignedIFmtList.addElement (38);				file.mNumberFormats[file.mNumberFormatCount++] = Arrays.copy (intrinsicFormats[12]);
		assignedIFmtList.addElement (39);				file.mNumberFormats[file.mNumberFormatCount++] = Arrays.copy (intrinsicFormats[13]);
		assignedIFmtList.addElement (40);				file.mNumberFormats[file.mNumberFormatCount++] = Arrays.copy (intrinsicFormats[14]);
		assignedIFmtList.addElement (5);				file.mNumberFormats[file.mNumberFormatCount++] = Arrays.copy (intrinsicFormats[0]);
		assignedIFmtList.addElement (6);				file.mNumberFormats[file.mNumberFormatCount++] = Arrays.copy (intrinsicFormats[1]);
		assignedIFmtList.addElement (7);				file.mNumberFormats[file.mNumberFormatCount++] = Arrays.copy (intrinsicFormats[2]);
		assignedIFmtList.addElement (8);				file.mNumberFormats[file.mNumberFormatCount++] = Arrays.copy (intrinsicFormats[3]);
		assignedIFmtList.addElement (9);				file.mNumberFormats[file.mNumberFormatCount++] = Arrays.copy (XLS_BUILTIN_NUMFORMATS[9]);
		assignedIFmtList.addElement (10);				file.mNumberFormats[file.mNumberFormatCount++] = Arrays.copy (XLS_BUILTIN_NUMFORMATS[10]);
		assignedIFmtList.addElement (11);				file.mNumberFormats[file.mNumberFormatCount++] = Arrays.copy (XLS_BUILTIN_NUMFORMATS[11]);
		assignedIFmtList.addElement (48);				file.mNumberFormats[file.mNumberFormatCount++] = Arrays.copy (XLS_BUILTIN_NUMFORMATS[48]);
		assignedIFmtList.addElement (12);				file.mNumberFormats[file.mNumberFormatCount++] = Arrays.copy (XLS_BUILTIN_NUMFORMATS[12]);
		assignedIFmtList.addElement (13);				file.mNumberFormats[file.mNumberFormatCount++] = Arrays.copy (XLS_BUILTIN_NUMFORMATS[13]);
		assignedIFmtList.addElement (14);				file.mNumberFormats[file.mNumberFormatCount++] = Arrays.copy (intrinsicFormats[4]);
		assignedIFmtList.addElement (15);				file.mNumberFormats[file.mNumberFormatCount++] = Arrays.copy (intrinsicFormats[5]);
		assignedIFmtList.addElement (16);				file.mNumberFormats[file.mNumberFormatCount++] = Arrays.copy (intrinsicFormats[6]);
		assignedIFmtList.addElement (17);				file.mNumberFormats[file.mNumberFormatCount++] = Arrays.copy (intrinsicFormats[7]);
		assignedIFmtList.addElement (18);				file.mNumberFormats[file.mNumberFormatCount++] = Arrays.copy (XLS_BUILTIN_NUMFORMATS[18]);
		assignedIFmtList.addElement (19);				file.mNumberFormats[file.mNumberFormatCount++] = Arrays.copy (XLS_BUILTIN_NUMFORMATS[19]);
		assignedIFmtList.addElement (20);				file.mNumberFormats[file.mNumberFormatCount++] = Arrays.copy (intrinsicFormats[8]);
		assignedIFmtList.addElement (21);				file.mNumberFormats[file.mNumberFormatCount++] = Arrays.copy (intrinsicFormats[9]);
		assignedIFmtList.addElement (22);				file.mNumberFormats[file.mNumberFormatCount++] = Arrays.copy (intrinsicFormats[10]);
		assignedIFmtList.addElement (45);				file.mNumberFormats[file.mNumberFormatCount++] = Arrays.copy (XLS_BUILTIN_NUMFORMATS[45]);
		assignedIFmtList.addElement (47);				file.mNumberFormats[file.mNumberFormatCount++] = Arrays.copy (XLS_BUILTIN_NUMFORMATS[47]);
		assignedIFmtList.addElement (49);				file.mNumberFormats[file.mNumberFormatCount++] = Arrays.copy (XLS_BUILTIN_NUMFORMATS[49]);
		assignedIFmtList.addElement (46);				file.mNumberFormats[file.mNumberFormatCount++] = Arrays.copy (XLS_BUILTIN_NUMFORMATS[46]);
		assignedIFmtList.addElement (42);				file.mNumberFormats[file.mNumberFormatCount++] = Arrays.copy (intrinsicFormats[16]);
		assignedIFmtList.addElement (41);				file.mNumberFormats[file.mNumberFormatCount++] = Arrays.copy (intrinsicFormats[15]);
		assignedIFmtList.addElement (44);				file.mNumberFormats[file.mNumberFormatCount++] = Arrays.copy (intrinsicFormats[18]);
		assignedIFmtList.addElement (43);				file.mNumberFormats[file.mNumberFormatCount++] = Arrays.copy (intrinsicFormats[17]);
		
		// Gives fileBasedFormatList one flag per slot assigned so far. Both lists are indexed by
		// slot from here on.
		fileBasedFormatList.setSize (assignedIFmtList.size ());
	}
	
	
	/**
	 * Based on the workbook locale, change the built-in date format definitions to reflect
	 * the correct locale representations.
	 * 
	 * @param   numberFormats           - array of the number formats for the file
	 * @param   assignedIFmtList        - vector of populated built-in number format indices 
	 * @param   fileBasedFormatList     - vector indicating whether the built-in index in question gets
	 * 										defined in the workbook 
	 */
	public static void changeLocale (char [][] numberFormats, IntVector assignedIFmtList, IntVector fileBasedFormatList) {
		
		int ifmt = 0, mappedIFmt = 0, localeFormatIndex = 0;
		
		// The following numbers correspond to the index ('mappedIFmt') of the default formats to
		// the Locale formats ('localeFormatIndex')
		for (int i = 0; i < 19; i++) {
			switch (i) {
				case 0:  // XLS format 37
					ifmt = 37; localeFormatIndex = 11;
				break;
				case 1:	// XLS format 38
					ifmt = 38; localeFormatIndex = 12;
				break;
				case 2:	// XLS format 39
					ifmt = 39; localeFormatIndex = 13;
				break;
				case 3:	// XLS format 40
					ifmt = 40; localeFormatIndex = 14;
				break;
				case 4: // XLS format 5
					ifmt = 5; localeFormatIndex = 0;
				break;
				case 5: // XLS format 6
					ifmt = 6; localeFormatIndex = 1;
				break;
				case 6: // XLS format 7
					ifmt = 7; localeFormatIndex = 2;
				break;
				case 7: // XLS format 8
					ifmt = 8; localeFormatIndex = 3;
				break;
				case 8: // XLS format 14
					ifmt = 14; localeFormatIndex = 4;
				break;
				case 9: // XLS format 15
					ifmt = 15; localeFormatIndex = 5;
				break;
				case 10: // XLS format 16
					ifmt = 16; localeFormatIndex = 6;
				break;
				case 11: // XLS format 17
					ifmt = 17; localeFormatIndex = 7;
				break;
				case 12: // XLS format 20
					ifmt = 20; localeFormatIndex = 8;
				break;
				case 13: // XLS format 21
					ifmt = 21; localeFormatIndex = 9;
				break;
				case 14: // XLS format 22
					ifmt = 22; localeFormatIndex = 10;
				break;
				case 15: // XLS format 42
					ifmt = 42; localeFormatIndex = 16;
				break;
				case 16: // XLS format 41
					ifmt = 41; localeFormatIndex = 15;
				break;
				case 17: // XLS format 44
					ifmt = 44; localeFormatIndex = 18;
				break;
				case 18: // XLS format 43
					ifmt = 43; localeFormatIndex = 17;
				break;
			}
			
			// indexOf gives -1 when the ifmt was never assigned. Slots flagged 1 were defined by
			// the workbook, so they keep that definition and are not replaced by the locale
			// string.
			mappedIFmt = assignedIFmtList.indexOf (ifmt);
			if (mappedIFmt >= 0 && mappedIFmt < fileBasedFormatList.size ()) {
				if (fileBasedFormatList.elementAt (mappedIFmt) == 0) {
					numberFormats[mappedIFmt] =
							Arrays.copy(Locale.intrinsicFormats[localeFormatIndex]);
				}
			}
		}
	}
	

	/**
	 * This function stores a number format in the sheet_to_go file's number format array.
	 * Because of the fact that iFmts change meaning over time, an ifmt below 49 that has
	 * already been assigned is redefined in place and marked as defined by the file.
	 * Otherwise the format is appended to the array.
	 * 
	 * @param   file                    - SheetToGoFile to use
	 * @param   ifmt                    - The ifmt that needs to be defined
	 * @param   formatString            - The formatting string definition as a string
	 * @param   assignedIFmtList        - vector of populated built-in number format indices 
	 * @param   fileBasedFormatList     - vector indicating whether the built-in index in question gets
	 * 										defined in the workbook
	 */
	public static void storeNumberFormat (SheetToGoFile file, int ifmt, String formatString,
			IntVector assignedIFmtList, IntVector fileBasedFormatList) {
		
			int idx = -1;
			
			// Check to make sure this ifmt has not already been defined (whether is has been
			// redefined or just would have come from defaults)
			if (ifmt >= 0 && ifmt < 49) {
				int i;
				int n = assignedIFmtList.size ();
				for (i = 0; i < n; i++) {
					if (assignedIFmtList.elementAt (i) == ifmt) {
						idx = i;
						// We know from above that the format has been redefined
						fileBasedFormatList.setElementAt (1, idx);
						break;
					}
				}
			}
			
			if (idx == -1) {
				// We have not undone a built-in format so simply store the string
	
				file.mNumberFormatCount++;
	
				// Check to see if any array expansion is necessary to accommodate new format
				if(file.mNumberFormatCount > file.mNumberFormats.length) {	
					file.mNumberFormats = STGMemUtils.expandArray(file.mNumberFormats);
				}
	
				// assign the information to the new format string
				assignedIFmtList.addElement (ifmt); // remember the ifmt so we don't re-assign over it
				fileBasedFormatList.addElement (1); // indicate that it was explicitly defined in the file
				idx = file.mNumberFormatCount-1;
			}
			
			// Now change the array value.
			file.mNumberFormats[idx] = formatString.toCharArray ();
	}
	
	
	// This method makes sure that all document based number formats are addressed correctly,
	// and makes sure that Built in ifmt formats are addressed correctly in charts
	public static void mapNumberFormatIndexes (SheetToGoFile file,
			IntVector assignedIFmtList, IntVector fileBasedFormatList) {
		
		int i;
		
		// Go through cell formats to update index values
		for (i = 0; i < file.mCellFormatCount; i++) {
			// This turns ifmts into slot indices in place. It must run after every
			// storeNumberFormat call, and only once, because a second run would read slot indices
			// as ifmts.
			file.mCellFormats[i].numberFormatIndex =
					assignMappedNumberFormatIndex (
							file, 
							file.mCellFormats[i].numberFormatIndex, 
							assignedIFmtList,
							fileBasedFormatList);
		}
			
		// Now check for charts that might use numberFormats
		int shtIndex;
		// Chart data labels, series labels and axes also hold ifmts. Any holder left unmapped
		// would point at the wrong slot.
		for (shtIndex = 0; shtIndex < file.mSheets.length; shtIndex++) {
			for (i = 0; i < file.mSheets[shtIndex].charts.size (); i++) {
				ChartPart curChartPart = (ChartPart)file.mSheets[shtIndex].charts.elementAt (i);
				Chart curChart = curChartPart.getChart ();
				
				// if the overall chart has a data label associated
				if (curChart.dLbls != null) {
					curChart.dLbls.numberFormatIndex = assignMappedNumberFormatIndex (
							file, 
							curChart.dLbls.numberFormatIndex,
							assignedIFmtList,
							fileBasedFormatList);
					
					if (curChart.dLbls.dLbls != null) {
						int j;
						for (j = 0; j < curChart.dLbls.dLbls.size (); j++) {
							((DataLabelProperties)curChart.dLbls.dLbls.elementAt (j)).numberFormatIndex = assignMappedNumberFormatIndex (
									file, 
									((DataLabelProperties)curChart.dLbls.dLbls.elementAt (j)).numberFormatIndex,
									assignedIFmtList,
									fileBasedFormatList);
						}
					}
				}
				
				// A chart without a chartType also skips its series and axes, not just the
				// chart-type labels.
				if (curChart.chartType == null) {
					continue;
				}
				
				// Check on the chart type to see if dLbls has a number format index that needs to be mapped
				
				if (curChart.chartType.dLbls != null) {
					curChart.chartType.dLbls.numberFormatIndex = assignMappedNumberFormatIndex (
							file, 
							curChart.chartType.dLbls.numberFormatIndex,
							assignedIFmtList,
							fileBasedFormatList);
					
					if (curChart.chartType.dLbls.dLbls != null) {
						int j;
						for (j = 0; j < curChart.chartType.dLbls.dLbls.size(); j++) {
							((DataLabelProperties)curChart.chartType.dLbls.dLbls.elementAt (j)).numberFormatIndex = assignMappedNumberFormatIndex (
									file, 
									((DataLabelProperties)curChart.chartType.dLbls.dLbls.elementAt (j)).numberFormatIndex,
									assignedIFmtList,
									fileBasedFormatList);
						}
					}
				}
				
				// check to see if there are series within the chart that have number formats
				if (curChart.chartType.series != null) {
					int j;
					for (j = 0; j < curChart.chartType.series.size (); j++) {
						Series curSeries = (Series)curChart.chartType.series.elementAt (j);
						
						// check series dLbls
						if (curSeries.dLbls != null) {
							
							curSeries.dLbls.numberFormatIndex = assignMappedNumberFormatIndex (
									file, 
									curSeries.dLbls.numberFormatIndex,
									assignedIFmtList,
									fileBasedFormatList);
							
							if (curSeries.dLbls.dLbls != null) {
								int k;
								for (k = 0; k < curSeries.dLbls.dLbls.size (); k++) {
									DataLabelProperties curProps = (DataLabelProperties)curSeries.dLbls.dLbls.elementAt (k);
									
									curProps.numberFormatIndex = assignMappedNumberFormatIndex (
											file, 
											curProps.numberFormatIndex,
											assignedIFmtList,
											fileBasedFormatList);
								}
							}
						}
					}
				}
				
				// finally, check the axes
				if (curChart.axes != null) {
					int j;
					for (j = 0; j < curChart.axes.length; j++) {
						curChart.axes[j].numberFormatIndex = assignMappedNumberFormatIndex (
								file, 
								curChart.axes[j].numberFormatIndex,
								assignedIFmtList,
								fileBasedFormatList);
					}
				}
			}
		}
	}
	
	/**
	 * This routine takes in a number format index (incoming from the excel file) and translates
	 * that format to a number format that was stored in the file.  Because excel formats change
	 * their meaning (and move) across versions, the import filters store the actual format
	 * string used in case there is a collision between formats in different locations or a
	 * built-in format has been re-defined.
	 * 
	 * @param numberFormatIndex - the ifmt from the excel file
	 * @return the index into the file's number format array, or -1 for a negative ifmt
	 */
	private static int assignMappedNumberFormatIndex (
			SheetToGoFile file, int numberFormatIndex,
			IntVector assignedIFmtList, IntVector fileBasedFormatList) {
		
		// A negative index means no format and is returned as -1. The first slot holding the ifmt
		// wins.
		if (numberFormatIndex >= 0) {
			int i;
			for (i = 0; i < assignedIFmtList.size (); i++) {
				if (assignedIFmtList.elementAt (i) == numberFormatIndex) {
					return i;
				}
			}

			// If we get to here, we have a built-in number format that has not previously been
			// assigned, so we need to map a built in number format to the file. We need to add
			// it to the file number format array and to the intrinsic map
			i = assignBuiltInNumberIFmt (file, numberFormatIndex, assignedIFmtList, fileBasedFormatList);
			return i;
		}

		return -1;
	}

	/**
	 * This routine takes the ifmt representing a built-in number format and adds it to the file's
	 * number format map.  It returns the index into the number format map that maps to the ifmt.
	 * 
	 * @param file
	 * @param ifmt
	 * @return The number format that maps to that ifmt.
	 */
	private static int assignBuiltInNumberIFmt (SheetToGoFile file, int ifmt,
			IntVector assignedIFmtList, IntVector fileBasedFormatList) {
		
		// Accepts 0..49 inclusive, so XLS_BUILTIN_NUMFORMATS must have at least 50 rows. Any other
		// ifmt maps to slot 0, which addBuiltInNumberFormats fills with ifmt 0.
		if (ifmt >= 0 && ifmt <= 49) {
			char [] defaultFormat = XLS_BUILTIN_NUMFORMATS[ifmt];

			file.mNumberFormatCount++;

			//First check to see if any array expansion is necessary to accommodate new format
			if (file.mNumberFormatCount > file.mNumberFormats.length) {
				file.mNumberFormats = STGMemUtils.expandArray(file.mNumberFormats);
			}

			// assign the information to the new format string
			assignedIFmtList.addElement (ifmt); // remember the ifmt so we don't re-assign over it
			// A 0 flag marks the slot as a default, so changeLocale may still replace it.
			fileBasedFormatList.addElement (0); // indicate that it was not explicitly defined
			file.mNumberFormats[file.mNumberFormatCount-1] = Arrays.copy (defaultFormat);

			// Return the index to the new defaultFormat
			return file.mNumberFormatCount-1;
		}

		return 0;  // Invalid input
	}

	
	/**
	* This routine stores a font family in the sheet to go file's font_family array. If the font
	* family is already in the array, it simply returns the index of the family.  If not, it will
	* add the family to the array and increment the number of defined families by one.
	* 
	* @param   file        - A SheetToGoFile to use
	* @param   lfFamily    - The LOGFONT family definition of this font
	* @param   lfCharSet   - The LOGFONT.lfCharSet definition of this font
	* @param   scheme      - The Scheme definition for the font (major, minor, or none)
	* @param   name        - The string definition of the font (for missing fonts)
	* @return  the index of the font family
	*/
	public static int storeFontFamily (SheetToGoFile file,
			int lfFamily, int lfCharSet, int scheme, String name) {
		
		// find the index of a font family that already exists with the same name

		int idx;
		int hint;

		// lfFamily values 1, 2 and 3 map to hints 0, 1 and 2; every other value maps to 3.
		switch(lfFamily) {
			case 1:		// Serif family
				hint = 0;
				break;   
			case 2:		// Sans Serif family        
				hint = 1; 
				break;
			case 3:		// Monospace family                                                     
				hint = 2;  
				break;          
			default:		// Unknown or don't care family     
				hint = 3;       
				break;
		}

		// Families are matched by name only. If the name is already present, the family, charset
		// and scheme passed in are ignored and the first stored values stay.
		for (idx = 0; idx < file.mFontFamilyCount; idx++) {
			if (file.mFontFamilies[idx].name.equals (name) == true) {
				break;
			}
		}

		// Store a new one if it didn't exist
		if (idx == file.mFontFamilyCount) {
	
			// The new fields are written at idx, the old count, so the array and mFontFamilyCount
			// must stay in step.
			file.mFontFamilies = (FontFamily[])Arrays.add(file.mFontFamilies, new FontFamily(), true);
			file.mFontFamilies[idx].lfFamily = lfFamily;
			file.mFontFamilies[idx].lfCharSet = lfCharSet;
			file.mFontFamilies[idx].scheme = scheme;
			file.mFontFamilies[idx].hint = hint;
			file.mFontFamilies[idx].name = name;
			
			file.mFontFamilyCount++;
		}

		return idx;
	}
	

	
	/**
	 * Constructs the default color palette for the workbooks based on the number provided.
	 * The palette holds 58 + numToDuplicate entries; the 58 hard-coded colors are written
	 * once at the start and once more starting at index numToDuplicate.
	 * 
	 * @param file
	 * @param numToDuplicate - the number of rgb values to be duplicated in the palette.
	 */
	public static void createDefaultColorPalette (SheetToGoFile file, int numToDuplicate) {
		file.mPaletteSize = numToDuplicate + 58;
		file.mPalette = new int[file.mPaletteSize];
		
		int p = 0;
		// The first pass writes the 58 colors from index 0, and the second writes them again from
		// numToDuplicate, overwriting any overlap. For example, numToDuplicate 8 gives 66 entries:
		// entries 0..7 are the first 8 colors, and the full list follows from 8. A negative value
		// overruns the array, and a value above 58 leaves a gap of zeros.
		for (int i = 0; i < 2; i++, p += numToDuplicate) {
			file.mPalette[p + 0] = 0x000000;					file.mPalette[p + 1] = 0xffffff;
			file.mPalette[p + 2] = 0xff0000;					file.mPalette[p + 3] = 0x00ff00;
			file.mPalette[p + 4] = 0x0000ff;					file.mPalette[p + 5] = 0xffff00;
			file.mPalette[p + 6] = 0xff00ff;					file.mPalette[p + 7] = 0x00ffff;
			file.mPalette[p + 8] = 0x800000;					file.mPalette[p + 9] = 0x008000;
			file.mPalette[p + 10] = 0x000080;					file.mPalette[p + 11] = 0x808000;
			file.mPalette[p + 12] = 0x800080;					file.mPalette[p + 13] = 0x008080;
			file.mPalette[p + 14] = 0xc0c0c0;					file.mPalette[p + 15] = 0x808080;
			
			file.mPalette[p + 16] = 0x9999ff;					file.mPalette[p + 17] = 0x993366;
			file.mPalette[p + 18] = 0xffffcc;					file.mPalette[p + 19] = 0xccffff;
			file.mPalette[p + 20] = 0x660066;					file.mPalette[p + 21] = 0xff8080;
			file.mPalette[p + 22] = 0x0066cc;					file.mPalette[p + 23] = 0xccccff;
			
			file.mPalette[p + 24] = 0x000080;					file.mPalette[p + 25] = 0xff00ff;
			file.mPalette[p + 26] = 0xffff00;					file.mPalette[p + 27] = 0x00ffff;
			file.mPalette[p + 28] = 0x800080;					file.mPalette[p + 29] = 0x800000;
			file.mPalette[p + 30] = 0x008080;					file.mPalette[p + 31] = 0x0000ff;
			file.mPalette[p + 32] = 0x00ccff;					file.mPalette[p + 33] = 0xccffff;
			file.mPalette[p + 34] = 0xccffcc;					file.mPalette[p + 35] = 0xffff99;
			file.mPalette[p + 36] = 0x99ccff;					file.mPalette[p + 37] = 0xff99cc;
			file.mPalette[p + 38] = 0xcc99ff;					file.mPalette[p + 39] = 0xffcc99;
			file.mPalette[p + 40] = 0x3366ff;					file.mPalette[p + 41] = 0x33cccc;
			file.mPalette[p + 42] = 0x99cc00;					file.mPalette[p + 43] = 0xffcc00;
			file.mPalette[p + 44] = 0xff9900;					file.mPalette[p + 45] = 0xff6600;
			file.mPalette[p + 46] = 0x666699;					file.mPalette[p + 47] = 0x969696;
			file.mPalette[p + 48] = 0x003366;					file.mPalette[p + 49] = 0x339966;
			file.mPalette[p + 50] = 0x003300;					file.mPalette[p + 51] = 0x333300;
			file.mPalette[p + 52] = 0x993300;					file.mPalette[p + 53] = 0x993366;
			file.mPalette[p + 54] = 0x333399;					file.mPalette[p + 55] = 0x333333;
			
			file.mPalette[p + 56] = 0x000000;					file.mPalette[p + 57] = 0xffffff;
		}
	}

	
	/**
	 * This method returns a default Rect to use for a comment's location.
	 * 
	 * @param sheet
	 * @param rowIndex - the row index of the comment
	 * @param columnIndex - the column index of the comment
	 * @param absLocation - containing the location data for the comment we'll reposition here
	 */
	public static void getDefaultCommentLocation (Sheet sheet, int rowIndex, int columnIndex, Rect absLocation) {

		int width = 0, height = 0;
		
		width = ColumnFormatPlex.getVisibleColumnSpan (
				sheet.columnFormatRanges, sheet.columnFormatData, 0, columnIndex + 1);
		
		height = RowFormatPlex.getVisibleRowSpan (
				sheet.rowFormatRanges, sheet.rowFormatData, 0, rowIndex);
		
		// The column span runs through columnIndex + 1 while the row span stops at rowIndex. Both
		// are clamped to MIN_COMMENT_BUFFER. For example, rowIndex 0 gives max(30, 0 - 150) = 30.
		absLocation.topLeftX = Math.max(MIN_COMMENT_BUFFER, width + 225);
		absLocation.topLeftY = Math.max(MIN_COMMENT_BUFFER, height - 150);
		absLocation.width = 1920;
		absLocation.height = 1110;
	}
	
	
	/**
	 * This method calculates a shape location from data contained in
	 * the ShapeAnchor coordinates. 
	 * 
	 * @param sheet
	 * @param anchorCoords - containing the ShapeAnchor coordinates for retrieval
	 * @param absLocation - containing the Rect data for the shape we're retrieving
	 */
	public static void getLocationFromAnchor (Sheet sheet, 
			ShapeAnchor anchorCoords, Rect absLocation) {
		
		int destLeft = 0, destTop = 0, destHeight = 0, destWidth = 0;
		int topCellHeight = 0, bottomCellHeight = 0;
		int leftCellWidth = 0, rightCellWidth = 0;
		
		if (RowFormatPlex.isRowHidden (
				sheet.rowFormatRanges, sheet.rowFormatData, anchorCoords.topCell)) {
			topCellHeight = 0;
		} else {
			topCellHeight = RowFormatPlex.getRowHeight (
				sheet.rowFormatRanges, sheet.rowFormatData, anchorCoords.topCell);
		}
		if (RowFormatPlex.isRowHidden (
				sheet.rowFormatRanges, sheet.rowFormatData, anchorCoords.bottomCell)) {
			bottomCellHeight = 0;
		} else {
			bottomCellHeight = RowFormatPlex.getRowHeight (
				sheet.rowFormatRanges, sheet.rowFormatData, anchorCoords.bottomCell);
		}
		if (ColumnFormatPlex.getColumnHideState (sheet.columnFormatRanges, 
				sheet.columnFormatData, anchorCoords.leftCell)
				!= 0) {
			leftCellWidth = 0;
		} else {
			leftCellWidth = ColumnFormatPlex.getColumnWidth (sheet.columnFormatRanges, 
					sheet.columnFormatData, anchorCoords.leftCell);
		}
		if (ColumnFormatPlex.getColumnHideState (sheet.columnFormatRanges, 
				sheet.columnFormatData, anchorCoords.rightCell)
				!= 0) {
			rightCellWidth = 0;
		} else {
			rightCellWidth = ColumnFormatPlex.getColumnWidth (sheet.columnFormatRanges, 
					sheet.columnFormatData, anchorCoords.rightCell);
		}
		
		// calculate the top/left coordinate of the top-left cell in the range
		destTop = RowFormatPlex.getVisibleRowSpan (
				sheet.rowFormatRanges, sheet.rowFormatData, 0, anchorCoords.topCell);
		// Offsets are scaled by 15 and capped at the cell's size, so an offset cannot reach into
		// the next cell. For example, an offset of 20 in a 255-high row adds 255, not 300. Hidden
		// rows and columns count as size 0, so their offsets add nothing.
		destTop += Math.min ((anchorCoords.topCellOffset * 15), topCellHeight);
		
		// find and adjust the bottom-right coordinate for the bottom-right cell in the range
		destHeight = RowFormatPlex.getVisibleRowSpan (
				sheet.rowFormatRanges, sheet.rowFormatData, 0, anchorCoords.bottomCell);
		destHeight += Math.min ((anchorCoords.bottomCellOffset * 15), bottomCellHeight);
		
		// The bottom is computed as an absolute position first, and the top is then subtracted to
		// get the height.
		destHeight -= destTop;
		
		// calculate the left/top coordinate of the top-left cell in the range
		destLeft = ColumnFormatPlex.getVisibleColumnSpan (
				sheet.columnFormatRanges, sheet.columnFormatData, 0, anchorCoords.leftCell);
		destLeft += Math.min ((anchorCoords.leftCellOffset * 15), leftCellWidth);
		
		// find and adjust the bottom-right coordinate for the bottom-right cell in the range
		destWidth = ColumnFormatPlex.getVisibleColumnSpan (
				sheet.columnFormatRanges, sheet.columnFormatData, 0, anchorCoords.rightCell);
		destWidth += Math.min ((anchorCoords.rightCellOffset * 15), rightCellWidth);
		
		destWidth -= destLeft;
		
		absLocation.topLeftX = destLeft;
		absLocation.topLeftY = destTop;
		absLocation.width = destWidth;
		absLocation.height = destHeight;
		
		return;
	}
	
	
	/**
	 * This method calculates the ShapeAnchor coordinates for a shape location. 
	 * 
	 * @param sheet
	 * @param absLocation - containing the Rect data for the shape
	 * @param anchorCoords - receiving the ShapeAnchor coordinates
	 */
	public static void getAnchorFromLocation (Sheet sheet, 
			Rect absLocation, ShapeAnchor anchorCoords) {
		
		int twipsRemaining = 0;
		int currentRowsToReserve = 0, currentRow = 0;
		int currentColumnsToReserve = 0, currentColumn = 0;
		int currentRowIdx = 0, currentColIdx = 0;
		int correctedTop = 0, correctedLeft = 0;
		
		// A negative origin cannot be walked from row or column 0, so the shape is moved inside
		// the sheet before anchoring.
		if (absLocation.topLeftX < 0 || absLocation.topLeftY < 0) {
			restrictShapeLocation (sheet, absLocation);
		}
		
		int i, trialNumber;
		// The first attempt walks the sheet as given. If the walk runs off the last row, the shape
		// is pulled inside the sheet and walked once more. If the second attempt also fails, both
		// row anchors fall back to row 0.
		for (trialNumber = 0; trialNumber < 2; trialNumber++) {
			// When i is 0 the walk finds the top edge. When i is 1 it continues from where the top
			// walk stopped, adding the height, so both edges come from one pass over the rows.
			for (i = 0; i < 2; i++) {
				
				if (i == 0) {
					currentRowIdx = 0;
					currentRow = 0;
					twipsRemaining = absLocation.topLeftY;
				} else {
					twipsRemaining += absLocation.height;
				}
				
				while (currentRow < SheetToGoFile.MAX_ROW_COUNT) {
					
					int flags = RowFormatPlex.getRowFlags (sheet.rowFormatRanges, sheet.rowFormatData, currentRow);
					int rowHeight = RowFormatPlex.getRowHeight (sheet.rowFormatRanges, sheet.rowFormatData, currentRow);
					
					// Rows carrying flag 0x20, or with a height of 0, are skipped a whole format
					// range at a time. The zero-height test also keeps the division below from
					// dividing by zero.
					if ((flags & 0x20) != 0 || (rowHeight == 0)) {
						// rowFormatRanges holds the start row of each format range. The flags and
						// height read for currentRow apply up to the next start.
						currentRow =
								sheet.rowFormatRanges.elementAt (++currentRowIdx);
					} else {
						// The edge lies inside this row. When the remainder equals the row height
						// exactly, the row is consumed instead, and the edge lands at the start of
						// the next row with offset 0.
						if (rowHeight > twipsRemaining) {
							break;
						}
						// Reserves as many whole rows of this height as fit. The next step caps
						// the count at the end of the current range, because the following range
						// may have a different height.
						currentRowsToReserve = twipsRemaining / rowHeight;
						
						int nextStartRow = sheet.rowFormatRanges.elementAt (currentRowIdx + 1);
						if (currentRowsToReserve >= nextStartRow - currentRow) {
							currentRowsToReserve = nextStartRow - currentRow;
							currentRowIdx++;
						}
						
						twipsRemaining -= (currentRowsToReserve * rowHeight);
						currentRow += currentRowsToReserve;
					}
				}
				
				if (i == 0) {
					anchorCoords.topCell = currentRow;
					// Offsets are stored in units of 15 and rounded to nearest. For example, 235
					// remaining gives (int)(15.67 + 0.5) = 16, and correctedTop = topLeftY - 235 +
					// 240, so the returned origin moves by 5 to match the stored offset.
					correctedTop = (int)(twipsRemaining / 15.0f + 0.5f);
					anchorCoords.topCellOffset = correctedTop;
					correctedTop = absLocation.topLeftY - twipsRemaining;
					correctedTop += (anchorCoords.topCellOffset * 15);
					// The bottom edge is measured from the rounded top offset rather than the
					// exact remainder, so the rounding shift of the top is carried into the bottom
					// as well. For example, a top walk that leaves 235 gives an offset of 16, and
					// the bottom walk then starts from 240.
					twipsRemaining = anchorCoords.topCellOffset * 15;
				} else {
					anchorCoords.bottomCell = currentRow;
					anchorCoords.bottomCellOffset = (int)(twipsRemaining / 15.0f + 0.5f);
				}
			}
			
			if (currentRow == SheetToGoFile.MAX_ROW_COUNT) {
				if (trialNumber == 0) {
					restrictShapeLocation (sheet, absLocation);
				} else {
					anchorCoords.topCell = anchorCoords.bottomCell = 0;
				}
			} else {
				break;		
			}	
		}
		
		
		for (trialNumber = 0; trialNumber < 2; trialNumber++) {
			for (i = 0; i < 2; i++) {
				
				if (i == 0) {
					currentColIdx = 0;
					currentColumn = 0;
					twipsRemaining = absLocation.topLeftX;
				} else {
					twipsRemaining += absLocation.width;
				}
				
				while (currentColumn < SheetToGoFile.MAX_COLUMN_COUNT) {
					int flags = ColumnFormatPlex.getColumnFlags (sheet.columnFormatRanges, sheet.columnFormatData, currentColumn);
					int columnWidth = ColumnFormatPlex.getColumnWidth (sheet.columnFormatRanges, sheet.columnFormatData, currentColumn);
					
					// This is the column version of the row walk: columns with flag 0x1 or a width
					// of 0 are skipped a whole range at a time.
					if (((flags & 0x1) != 0) || (columnWidth == 0)) {
						currentColumn =
								sheet.columnFormatRanges.elementAt (++currentColIdx);
					} else {
						if (columnWidth > twipsRemaining) {
							break;
						}
						currentColumnsToReserve = twipsRemaining / columnWidth;
						
						int nextStartCol = 
								sheet.columnFormatRanges.elementAt (currentColIdx + 1);
						if (currentColumnsToReserve >= nextStartCol - currentColumn) {
							currentColumnsToReserve = nextStartCol - currentColumn;
							currentColIdx++;
						}
						
						twipsRemaining -= (currentColumnsToReserve * columnWidth);
						currentColumn += currentColumnsToReserve;
					}
				}
				
				if (i == 0) {
					anchorCoords.leftCell = currentColumn;
					correctedLeft = (int)(twipsRemaining / 15.0f + 0.5f);
					anchorCoords.leftCellOffset = correctedLeft;
					correctedLeft = absLocation.topLeftX - twipsRemaining;
					correctedLeft += (anchorCoords.leftCellOffset * 15);
					// The right edge is measured from the rounded left offset, just as the bottom
					// edge is measured from the rounded top.
					twipsRemaining = anchorCoords.leftCellOffset * 15;
				} else {
					anchorCoords.rightCell = currentColumn;
					anchorCoords.rightCellOffset = (int)(twipsRemaining / 15.0f + 0.5f);
				}
			}
			
			if (currentColumn == SheetToGoFile.MAX_COLUMN_COUNT) {
				if (trialNumber == 0) {
					restrictShapeLocation (sheet, absLocation);
				} else {
					anchorCoords.leftCell = anchorCoords.rightCell = 0;
				}
			} else {
				break;		
			}
		}
			
		
		// Only the origin is replaced, with the values implied by the rounded offsets. Width and
		// height are left as passed in.
		absLocation.topLeftX = correctedLeft;
		absLocation.topLeftY = correctedTop;
		
		return;
	}
	
	
	// This method ensure that the shape falls within the bounds of the sheet
	// FIXME MAGIC_NUMBERS
	private static void restrictShapeLocation (Sheet sheet, Rect absLocation) {
		
		// The limits stop 200 short of the far edges of the sheet.
		int maxX = ColumnFormatPlex.getVisibleColumnSpan (sheet.columnFormatRanges, sheet.columnFormatData, 0,
				SheetToGoFile.MAX_COLUMN_COUNT) - 200;	
		int maxY = RowFormatPlex.getVisibleRowSpan (sheet.rowFormatRanges, sheet.rowFormatData, 0, 
				SheetToGoFile.MAX_ROW_COUNT) - 200;
			
		// The far edge is pulled in first. If that pushes the origin negative, the origin becomes
		// 0 and the size is cut to the limit. For example, with maxX 1000, x 900 and width 300
		// gives x 700, while width 1500 gives x 0 and width 1000.
		if (absLocation.topLeftX + absLocation.width > maxX) {
			absLocation.topLeftX = maxX - absLocation.width; 
		}
		if (absLocation.topLeftX < 0) {
			absLocation.topLeftX = 0;
			if (absLocation.topLeftX + absLocation.width > maxX) {
				absLocation.width = Math.max (0, maxX);
			}
		}
		if (absLocation.topLeftY + absLocation.height > maxY) {
			absLocation.topLeftY = maxY - absLocation.height;
		}
		if (absLocation.topLeftY < 0) {
			absLocation.topLeftY = 0;
			if (absLocation.topLeftY + absLocation.height > maxY) {
				absLocation.height = Math.max (0, maxY);
			}
		}
	}
	
	
	/**
	 * Given a vector of massmovements, this method helps Excel Filters adjust a sheet
	 * Returns -1 if the sheet is moved outside of the visible region.
	 * 
	 * @param sheet - the sheet
	 * @param massMovements - the vector of massMovements
	 */
	public static int adjustSheetForDataMovements (int sheet, Vector massMovements) {
		mLocalCellRef.sheet = sheet;
		// A row or column of -1 means not applicable. As long as movement indices are
		// non-negative, -1 is never shifted or deleted, and it passes the final bounds check.
		mLocalCellRef.row = -1;
		mLocalCellRef.col = -1;
		
		return (adjustCellRefForDataMovements (mLocalCellRef, massMovements) ? mLocalCellRef.sheet : -1);
	}
	
	
	/**
	 * Given a vector of massmovements, this method helps Excel Filters adjust a row
	 * Returns -1 if the row was outside of the visible region.
	 * 
	 * @param sheet - the sheet
	 * @param row - the row to be moved
	 * @param massMovements - the vector of massMovements
	 */
	public static int adjustRowForDataMovements (int sheet, int row, Vector massMovements) {
		mLocalCellRef.sheet = sheet;
		mLocalCellRef.row = row;
		mLocalCellRef.col = -1;
		
		return (adjustCellRefForDataMovements (mLocalCellRef, massMovements) ? mLocalCellRef.row : -1);
	}
	
	
	/**
	 * Given a vector of massmovements, this method helps Excel Filters adjust a column
	 * Returns -1 if the column was moved outside of the visible region.
	 * 
	 * @param sheet - the sheet
	 * @param column - the column to be moved
	 * @param massMovements - the vector of massMovements
	 * 
	 * @return the new column, or -1 if the cellRef is outside the visible sheet area.
	 */
	public static int adjustColumnForDataMovements (int sheet, int column, Vector massMovements) {
		mLocalCellRef.sheet = sheet;
		mLocalCellRef.row = -1;
		mLocalCellRef.col = column;
		
		return (adjustCellRefForDataMovements (mLocalCellRef, massMovements) ? mLocalCellRef.col : -1);
	}
	
	
	/**
	 * Given a vector of massmovements, this method helps Excel Filters adjust a particular CellRef
	 * Returns false if the cellRef is outside of the visible region
	 * 
	 * @param cellRef - the cellRef to be moved
	 * @param massMovements - The vector of massMovements
	 * @return false if the cellRef was deleted or lies outside the sheet
	 */
	public static boolean adjustCellRefForDataMovements (CellRef cellRef, Vector massMovements) {
		
		int movementsCount = massMovements.size ();
		int i;
		
		// Movements are applied in order, and each one sees the sheet, row and column already
		// shifted by the earlier ones. A deletion returns false at once, leaving cellRef partly
		// adjusted.
		for (i = 0; i < movementsCount; i++) { 
			MassDataMovement mdm = (MassDataMovement)massMovements.elementAt (i);
			switch (mdm.type) {
				case 0: // insert sheet
					if (cellRef.sheet >= mdm.index) {
						cellRef.sheet  += mdm.count;
					}
				break;
				case 1: // delete sheet
					if (cellRef.sheet >= mdm.index && cellRef.sheet < mdm.index + mdm.count) {
						return false;
					} else if (cellRef.sheet >= mdm.index + mdm.count){
						cellRef.sheet -= mdm.count; 
					}
				break;
				case 2: // insert row
					// Row and column movements count only for the sheet index the reference has
					// after the sheet moves before them.
					if (cellRef.sheet == mdm.sheetIndex && cellRef.row >= mdm.index) {
						cellRef.row += mdm.count;
					}
				break;
				case 3: // delete row
					if (cellRef.sheet == mdm.sheetIndex) {
						if (cellRef.row >= mdm.index && cellRef.row < mdm.index + mdm.count) {
							return false;
						} else if (cellRef.row >= mdm.index + mdm.count) {
							cellRef.row -= mdm.count;
						}
					}
				break;
				case 4: // insert column
					if (cellRef.sheet == mdm.sheetIndex && cellRef.col >= mdm.index) {
						cellRef.col  += mdm.count;
					}
				break;
				case 5: // delete column
					if (cellRef.sheet == mdm.sheetIndex) {
						if (cellRef.col >= mdm.index && cellRef.col < mdm.index + mdm.count) {
							return false;
						} else if (cellRef.col >= mdm.index + mdm.count){
							cellRef.col -= mdm.count;
						}
					}
				break;
			}
		}
		
		// Only the upper bounds are checked, so a row or column of -1 passes.
		return (cellRef.row < SheetToGoFile.MAX_ROW_COUNT &&
				cellRef.col < SheetToGoFile.MAX_COLUMN_COUNT);
	}


	/**
	 * Given a vector of massmovements, this method helps Excel Filters adjust a particular CellRange
	 * Returns false if the range was entirely outside of the visible region
	 * 
	 * @param sheet - the sheet the range is on
	 * @param range - the range to be moved
	 * @param massMovements - The vector of massMovements
	 * @return false if the range was deleted or lies outside the sheet
	 */
	public static boolean adjustCellRangeForDataMovements (int sheet, CellRange range,
			Vector massMovements) {

		int movementsCount = massMovements.size ();
		int i;

		int movedSheet = sheet;
		int movedTop = range.top();
		// Bottom and right are made exclusive here and converted back when the range is written.
		// With exclusive ends, shifts and overlaps are plain comparisons. For example, rows 5..7
		// become top 5 and bottom 8, and inserting 2 rows at 6 gives top 5 and bottom 10, which is
		// rows 5..9.
		int movedBottom = range.bottom()+1;
		int movedLeft = range.left();
		int movedRight = range.right()+1;

		for (i = 0; i < movementsCount; i++) { 
			MassDataMovement mdm = (MassDataMovement)massMovements.elementAt(i);
			switch(mdm.type) {
			case 0: // insert sheet
				if (movedSheet >= mdm.index) {
					movedSheet += mdm.count;
				}
				break;

			case 1: // delete sheet
				if (movedSheet >= mdm.index && movedSheet < mdm.index + mdm.count) {
					return false;
				} else if (movedSheet >= mdm.index + mdm.count) {
					movedSheet -= mdm.count;
				}
				break;

			case 2: // insert row
				if (movedSheet == mdm.sheetIndex) {

					// a top at or below, and an exclusive bottom below, the insertion point move
					// down by the inserted count
					if (movedTop >= mdm.index) {
						movedTop += mdm.count;
					}
					if (movedBottom > mdm.index) {
						movedBottom += mdm.count;
					}
				}
				break;

			case 3: // delete row
				if (movedSheet == mdm.sheetIndex) {
					// if all the rows will be deleted, return false, as we've been deleted
					if (movedTop >= mdm.index && movedBottom <= mdm.index + mdm.count) {
						return false;
					}

					if (movedTop > mdm.index) {
						// For example, with top 5, bottom 10 and 3 rows deleted at 3, top becomes
						// 5 - min(2,3) = 3 and bottom becomes 10 - min(7,3) = 7, which is rows
						// 3..6.
						movedTop -= Math.min(movedTop - mdm.index, mdm.count);
					}
					if (movedBottom > mdm.index) {
						movedBottom -= Math.min(movedBottom - mdm.index, mdm.count);
					}
				}
				break;

			case 4: // insert column
				if (movedSheet == mdm.sheetIndex) {
					// a left at or right of, and an exclusive right beyond, the insertion point
					// move right by the inserted count
					if (movedLeft >= mdm.index) {
						movedLeft += mdm.count;
					}
					if (movedRight > mdm.index) {
						movedRight += mdm.count;
					}
				}
				break;

			case 5: // delete column
				if (movedSheet == mdm.sheetIndex) {
					// if all the columns will be deleted, return false, as we've been deleted
					if (movedLeft >= mdm.index && movedRight <= mdm.index + mdm.count) {
						return false;
					}

					if (movedLeft > mdm.index) {
						movedLeft -= Math.min(movedLeft - mdm.index, mdm.count);
					}
					if (movedRight > mdm.index) {
						movedRight -= Math.min(movedRight - mdm.index, mdm.count);
					}
				}
				break;
			}
		}

		// The end is clipped to the sheet, but the start is not. A range whose start was pushed
		// past the sheet is still written back, and then false is returned.
		if (movedBottom > SheetToGoFile.MAX_ROW_COUNT) {
			// Cut off the end
			movedBottom = SheetToGoFile.MAX_ROW_COUNT;
		}
		if (movedRight > SheetToGoFile.MAX_COLUMN_COUNT) {
			// Cut off the end
			movedRight = SheetToGoFile.MAX_COLUMN_COUNT;
		}

		range.rowAnchor = movedTop;
		// The exclusive ends are turned back into extensions. For example, top 5 and bottom 10
		// give rowExtension 4.
		range.rowExtension = movedBottom-movedTop-1;
		range.columnAnchor = movedLeft;
		range.columnExtension = movedRight-movedLeft-1;

		return (movedTop < SheetToGoFile.MAX_ROW_COUNT &&
				movedLeft < SheetToGoFile.MAX_COLUMN_COUNT);
	}
	
	
	/**
	 * Given a vector of massmovements, this method helps Excel Filters adjust a particular shape location
	 * Returns true if the shape is entirely outside of the visible region
	 * 
	 * @param sheet - Sheet affected by the mass movements
	 * @param anchorCoords - the ShapeAnchor coordinate data to be moved
	 * @param absLocation - Other necessary data used in the calculations
	 * @param sheetIndex - the Index for the sheet this object is on
	 * @param moveWithCells - boolean indicating whether the object is anchored
	 * @param sizeWithCells - boolean indicating whether the object is attached to cells
	 * @param massMovements - The vector of massMovements
	 * @return true if the shape was deleted or has no visible size
	 */
	public static boolean adjustShapeLocationForDataMovements (
			ShapeAnchor anchorCoords, Rect absLocation, int sheetIndex, Sheet sheet, 
			boolean moveWithCells, boolean sizeWithCells, Vector massMovements) {
		
		int movementsCount = massMovements.size ();
		int i;
		
		// Sizing with cells implies moving with cells. When neither is set, the anchor is
		// recomputed from the unchanged absolute location.
		if (sizeWithCells) {
			moveWithCells = true;
		}
		
		if (moveWithCells) {
			for (i = 0; i < movementsCount; i++) { 
				MassDataMovement mdm = (MassDataMovement)massMovements.elementAt (i);
				
				switch( mdm.type ) {
					case 0: // insert sheet
						if (sheetIndex >= mdm.index) {
							sheetIndex += mdm.count;
						}
						break;
						
					case 1: // delete sheet
						if (sheetIndex >= mdm.index && sheetIndex < mdm.index + mdm.count) {
							return true;
						} else if(sheetIndex >= mdm.index + mdm.count) {
							sheetIndex -= mdm.count;
						}
						break;
						
					case 2: // insert row
						if (sheetIndex == mdm.sheetIndex) {
							if (anchorCoords.topCell >= mdm.index) {
								anchorCoords.topCell += mdm.count;
							}
							
							if (anchorCoords.bottomCell >= mdm.index) {
								anchorCoords.bottomCell += mdm.count;
							}
						}
						break;
						
					case 3: // delete row
						if (sheetIndex == mdm.sheetIndex) {
							if (anchorCoords.topCell >= mdm.index) {
								if (anchorCoords.topCell < mdm.index + mdm.count) {
									// An anchor edge inside the deleted block snaps to the first
									// row after the deletion, with offset 0.
									anchorCoords.topCell = mdm.index;
									anchorCoords.topCellOffset = 0;
								} else {
									anchorCoords.topCell -= mdm.count;
								}
							}
							
							if (anchorCoords.bottomCell >= mdm.index) {
								if (anchorCoords.bottomCell < mdm.index + mdm.count) {
									anchorCoords.bottomCell = mdm.index;
									anchorCoords.bottomCellOffset = 0;
								} else {
									anchorCoords.bottomCell -= mdm.count;
								}
							}
						}
						break;
						
					case 4: // insert column
						if (sheetIndex == mdm.sheetIndex) {
							if (anchorCoords.leftCell >= mdm.index) {
								anchorCoords.leftCell += mdm.count;
							}
							
							if (anchorCoords.rightCell >= mdm.index) {
								anchorCoords.rightCell += mdm.count;
							}
						}
						break;
						
					case 5: // delete column
						if (sheetIndex == mdm.sheetIndex) {
							if (anchorCoords.leftCell >= mdm.index) {
								if (anchorCoords.leftCell < mdm.index + mdm.count) {
									anchorCoords.leftCell = mdm.index;
									anchorCoords.leftCellOffset = 0;
								} else {
									anchorCoords.leftCell -= mdm.count;
								}
							}
							
							if (anchorCoords.rightCell >= mdm.index) {
								if (anchorCoords.rightCell < mdm.index + mdm.count) {
									anchorCoords.rightCell = mdm.index;
									anchorCoords.rightCellOffset = 0;
								} else {
									anchorCoords.rightCell -= mdm.count;
								}
							}
						}
						break;
				}
				
			}
		}
		
		if (moveWithCells && sizeWithCells) {
			// this resizes the object to fit in the correct space.
			getLocationFromAnchor (sheet, anchorCoords, absLocation);
		} else if (moveWithCells && !sizeWithCells) {
			// This branch keeps the size. The new origin comes from the moved anchor, the old size
			// is restored and re-anchored, and the top-left anchor is then put back, so only the
			// bottom-right follows the size.
			int origWidth = absLocation.width;
			int origHeight = absLocation.height;
			int origTopCell = anchorCoords.topCell;
			int origTopCellOffset = anchorCoords.topCellOffset;
			int origLeftCell = anchorCoords.leftCell;
			int origLeftCellOffset = anchorCoords.leftCellOffset;
			
			getLocationFromAnchor (sheet, anchorCoords, absLocation);
			
			absLocation.width = origWidth;
			absLocation.height = origHeight;
			
			getAnchorFromLocation (sheet, absLocation, anchorCoords);
			
			anchorCoords.topCell = origTopCell;
			anchorCoords.topCellOffset = origTopCellOffset;
			anchorCoords.leftCell = origLeftCell;
			anchorCoords.leftCellOffset = origLeftCellOffset;
		} else {
			getAnchorFromLocation (sheet, absLocation, anchorCoords);
		}
		
		// check if the object was moved outside the bounds of the sheet
    	return (absLocation.width <= 0 || absLocation.height <= 0);
	}
	
	
	/**
	 * Given a vector of massmovements, this method helps Excel Filters adjust a particular comment location
	 * 
	 * @param anchorCoords - the ShapeAnchor coordinate data to be moved
	 * @param absLocation - Other necessary data used in the calculations
	 * @param sheetIndex - the global sheet index of the sheet off which this is anchored
	 * @param rowIndex - the row index of the comment
	 * @param colIndex - the column index of the comment
	 * @param sheet - Sheet affected by the mass movements
	 * @param moveWithCells - boolean indicating whether the object is anchored
	 * @param sizeWithCells - boolean indicating whether the object is attached to cells
	 * @param massMovements - The vector of massMovements
	 */
	public static void adjustCommentLocationForDataMovements (
			ShapeAnchor anchorCoords, Rect absLocation, 
			int sheetIndex, int rowIndex, int colIndex, Sheet sheet, 
			boolean moveWithCells, boolean sizeWithCells, Vector massMovements) {
		
		int modRowIndex = adjustRowForDataMovements (sheetIndex, rowIndex, massMovements);
		int modColIndex = adjustColumnForDataMovements (sheetIndex, colIndex, massMovements);
		
		// If the comment's cell was deleted or moved off the sheet, its location is left
		// unchanged.
		if (modRowIndex != -1 && modColIndex != -1) {
			// The returned out-of-bounds flag is not used. The location is rebuilt from the
			// offsets below.
			adjustShapeLocationForDataMovements (anchorCoords, absLocation, 
					sheetIndex, sheet, moveWithCells, sizeWithCells, massMovements);
			
			int grp = absLocation.topLeftX;
			// The shift is the number of columns or rows the cell moved times the sheet's default
			// size, not the real sizes. For example, moving 2 columns with a default width of 1000
			// adds 2000 before the MIN_COMMENT_BUFFER clamp.
			int width = (modColIndex - colIndex) * sheet.defaultColumnWidth + grp;

			absLocation.topLeftX = Math.max (MIN_COMMENT_BUFFER, width);

			grp = absLocation.topLeftY;
			width = (modRowIndex - rowIndex) * sheet.defaultRowHeight + grp;
			
			absLocation.topLeftY = Math.max (MIN_COMMENT_BUFFER, width);
			
			getAnchorFromLocation (sheet, absLocation, anchorCoords);
		}
	}
}
