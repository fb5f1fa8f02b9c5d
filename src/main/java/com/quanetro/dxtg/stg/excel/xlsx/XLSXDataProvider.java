package com.quanetro.dxtg.stg.excel.xlsx;

import com.quanetro.dxtg.common.FileUtils;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.stg.FormulaDataProvider;
import com.quanetro.dxtg.stg.SheetToGoErrors;
import com.quanetro.dxtg.stg.SheetToGoException;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.stgfile.DefinedName;
import com.quanetro.dxtg.stg.stgfile.ExternSheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;
import com.quanetro.dxtg.stg.stgfile.SupportingBook;

/**
 * Answers formula translation queries directly from the arrays held by the SheetToGoFile.
 */
class XLSXDataProvider implements FormulaDataProvider {
	
	/*
	 * Members
	 */

	SheetToGoFile mFile;
	String mFilePath;
	
	/*
	 * Constructor
	 */
	
	XLSXDataProvider(SheetToGoFile file, String filePath) {
		this.mFile = file;
		this.mFilePath = filePath;
	}
	
	/*
	 * Methods
	 */
	
	public boolean isTranslationDataProvider() {
		return true;
	}
	
	public int getExternSheetIndex(int firstSheetIndex, int lastSheetIndex, int supbookIndex) {
		int externSheetIndex = -1;
		
		// -1 means the workbook itself, which is always supporting book 0.
		if (supbookIndex == -1) {
			supbookIndex = getSelfReferentialSupportingBookIndex();
		}
		
		// Reuse an entry with the same first tab, last tab and book. Otherwise append one, whose
		// index is the old count.
		for (int i = 0; i < mFile.mExternSheetCount; i++) {
			if ((mFile.mExternSheets[i].firstTabIndex == firstSheetIndex) &&
					(mFile.mExternSheets[i].lastTabIndex) == lastSheetIndex && 
					(mFile.mExternSheets[i].supbookIndex) == supbookIndex) {
				externSheetIndex = i;
				break;
			}
		}
		
		if (externSheetIndex == -1) {
			externSheetIndex = mFile.mExternSheetCount;
			
			ExternSheet es = new ExternSheet();
			es.supbookIndex = supbookIndex;
			es.firstTabIndex = firstSheetIndex;
			es.lastTabIndex = lastSheetIndex;
			
			mFile.mExternSheets = (ExternSheet[])Arrays.add(mFile.mExternSheets, es, true);
			mFile.mExternSheetCount++;
		}
		
		return externSheetIndex;
	}

	public String getDefinedNameSheet(int nameIndex) {
		// Returns null for global names and for names whose extern sheet has firstTabIndex -1.
		return (mFile.mDefinedNames[nameIndex].externSheetIndex != -1 ? 
                (mFile.mExternSheets[mFile.mDefinedNames[nameIndex].externSheetIndex].firstTabIndex == -1 ? 
                        null : 
                        mFile.mSheets[mFile.mExternSheets[mFile.mDefinedNames[nameIndex].externSheetIndex].firstTabIndex].sheetName) : 
                null);
	}

	public int getDefinedNameIndex(String name, int sheetIndex) {
		int globalMatch = -1;
		
		// See if a name with same textual value AND sheet exists
		for (int i = 0; i < mFile.mDefinedNameCount; i++) {
			// Matching ignores case. A sheet-local match returns at once; among global matches the
			// last one found wins.
			if (mFile.mDefinedNames[i].name.equalsIgnoreCase(name)) {
				if (mFile.mDefinedNames[i].externSheetIndex == -1) {
					// Found a name that matches, but remember it as a global match and keep searching to see if a sheet local match is found
					globalMatch = i;
				} else  {
					if (mFile.mExternSheets[mFile.mDefinedNames[i].externSheetIndex].firstTabIndex == sheetIndex) {
						// Found a name with the same text and sheet index these are referring to the same thing
						return i;
					}
				}
			}
		}
		
		// If no local name match was found, return the global match
		if (globalMatch != -1) {
			return globalMatch;
		} 

		// If no defined name matches, create one, provided the text follows the defined name naming rules
		char c = name.charAt(0);
		// isLowerCase and isUpperCase accept any cased Unicode letter, not only ASCII.
		if (!Character.isLowerCase(c) && !Character.isUpperCase(c) && (c != '\\') && (c != '_')) {
			// If it does not start with a-zA-Z\_ theres no way this can be a valid name so just bail!
			return -1;
		}
		
		// The rest of the name may only contain letters, digits, ".", "_" or "\"
		for (int i=1; i<name.length(); i++) {
			c = name.charAt(i);
			
			if (!Character.isLowerCase(c) && !Character.isUpperCase(c) && !Character.isDigit(c) && (c != '.') && (c != '\\') && (c != '_')) {
				// If it contains any symbols other than ._\ theres no way this can be a valid name so just bail!
				return -1;
			}
		}

		// If we got here then create the defined name
		DefinedName d = new DefinedName();
		
		// Sheet -1 makes a global name. A local name gets an extern sheet entry, which may be
		// created here.
		d.externSheetIndex = (sheetIndex == -1 ? sheetIndex : getExternSheetIndex(sheetIndex, sheetIndex, -1 /*supBookIndex*/));
		d.name = name;
		d.supported = true;
		
		mFile.mDefinedNames = (DefinedName[])Arrays.add(mFile.mDefinedNames, d, true);
		// The post-increment returns the index of the name just appended.
		globalMatch = mFile.mDefinedNameCount++;
		
		return globalMatch;
	}

	public int getExternNameIndex(String name, int sheetIndex, int supbookIndex) {
		SupportingBook s = mFile.mSupportingBooks[supbookIndex];
		int globalMatch = -1;
		
		for (int i = 0; i < s.externNameCount; i++) {
			if (s.externNames[i].equalsIgnoreCase(name)) {
				// Unlike defined names, an unmatched name is appended only when no global match
				// exists either.
				if (s.externNameSheetIndexes[i] == -1) {
					globalMatch = i;
				} else if (s.externNameSheetIndexes[i] == sheetIndex) {
					return i;
				}
			}
		}
		
		if (globalMatch == -1) {
			// Both arrays start null for a book with no names and must become empty arrays before
			// appending.
			if (s.externNames == null) {
				s.externNameSheetIndexes = new int[0];
				s.externNames = new String[0];
			}
			s.externNames = (String[])Arrays.add(s.externNames, name, true);
			// Names and sheet indexes are parallel arrays and must be appended together.
			s.externNameSheetIndexes = Arrays.add(s.externNameSheetIndexes, sheetIndex, true);
			
			globalMatch = s.externNameCount++;
		}
		
		return globalMatch;
	}

	public boolean isDefinedNameSupported(int nameIndex) {
		return mFile.mDefinedNames[nameIndex].supported;
	}

	public int getSheetType(int sheetIndex) {
		// Every sheet is reported as a worksheet, whatever sheetIndex is.
		return ExcelConstants.XLS_BOF_WORKSHEET;
	}

	public int findSheetByName(String name, int supbookIndex) {
		int sheetIndex = -1;
		
		// Indexes above 0 are external books; 0 and below search this workbook's own sheets.
		if (supbookIndex > 0) {
			try {
				int sheetCount = mFile.mSupportingBooks[supbookIndex].sheetCount;
				String[] sheetNames = mFile.mSupportingBooks[supbookIndex].sheetNames;
				for (int i = 0; i < sheetCount; i++) {
					if (sheetNames[i].equalsIgnoreCase(name)) {
						sheetIndex = i;
						break;
					}
				}
			} catch (Exception e) {
				// Missing or short book data is treated as not found.
				return -1;
			}
		} else {
			int sheetCount = mFile.mSheets.length;
			
			for (int i = 0; i < sheetCount; i++) {
				if (mFile.mSheets[i].sheetName.equalsIgnoreCase(name)) {
					sheetIndex = i;
					break;
				}
			}
		}
		
		return sheetIndex;
	}
	
	private int getSelfReferentialSupportingBookIndex() {
		return 0;
	}
	
	
	/// FormulaDataProvider ///
	
	public byte[] getFormula(int formulaIndex) {
		// Only the upper bound is checked.
		if (formulaIndex >= mFile.mFormulaCount) {
			throw (new SheetToGoException(SheetToGoErrors.INVALID_FORMULA_INDEX));
		}

		return mFile.mFormulas[formulaIndex];
	}

	
	public String getDefinedName(int nameIndex) {
		return mFile.mDefinedNames[nameIndex].name;
	}

	public void getExternSheet(int externSheetIndex, ExternSheet externSheet, SupportingBook supportingBook) {
		mFile.mExternSheets[externSheetIndex].copy(externSheet);
		// Runs after the copy, so the supporting book is chosen by the copied supbookIndex.
		mFile.mSupportingBooks[externSheet.supbookIndex].copy(supportingBook);
	}

	public String getSheetName(int sheetIndex) {
		return mFile.mSheets[sheetIndex].sheetName;
	}

	public String getWorkbookName() {
		return FileUtils.getBasename(mFilePath);
	}

}
