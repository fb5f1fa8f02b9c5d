package com.quanetro.dxtg.stg.excel.xlsx;

import com.quanetro.dxtg.common.FileUtils;
import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.common.MemoryFile;
import com.quanetro.dxtg.common.RAFileInputStream;
import com.quanetro.dxtg.common.StatusUpdater;
import com.quanetro.dxtg.common.XmlContentTypesPart;
import com.quanetro.dxtg.common.XmlRelationshipPart;
import com.quanetro.dxtg.common.XmlTokenizer;
import com.quanetro.dxtg.common.XmlUtils;
import com.quanetro.dxtg.common.ZipArchive;
import com.quanetro.dxtg.common.ZipCallback;
import com.quanetro.dxtg.common.ZipEntry;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.stg.CellParseResult;
import com.quanetro.dxtg.stg.FormulaParser;
import com.quanetro.dxtg.stg.SheetToGoException;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.excel.ExcelModel;
import com.quanetro.dxtg.stg.stgfile.CellRef;
import com.quanetro.dxtg.stg.stgfile.DefinedName;
import com.quanetro.dxtg.stg.stgfile.Sheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;
import com.quanetro.dxtg.stg.stgfile.SupportingBook;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class Excel2007Model implements ExcelModel, ExcelConstants, XmlStringConstants, ZipCallback {

	private ZipArchive mZipFile;

	private static String CONTENT_TYPES_FILENAME = "[Content_Types].xml";

	private String mFilePath;
	
	private SupportingParts mParts = new SupportingParts();

	private XmlTokenizer mTokenizer = new XmlTokenizer();
	private XmlTokenizer.Item mParsedItem = new XmlTokenizer.Item();

	private XLSXFileMap mXLSXFileMap = new XLSXFileMap();
	
	private StringBuffer[] mDefinedNames = new StringBuffer[0];

	private CellParseResult mLocalCellParseResult = new CellParseResult();

	private Sheet parseSheetElement(XmlTokenizer.Item sheetElement) {

		// Parse the sheet name
		Sheet sheet = new Sheet();

		// Get the name
		int attrIndex = sheetElement.getAttrIndex(NAME);
		if (attrIndex == -1) {
			throw new SheetToGoException(-2022);
		}
		sheet.sheetName = XmlUtils.decodeUTF8BytesIntoString(sheetElement.rawData, sheetElement.attrValuePos[attrIndex], sheetElement.attrValueLen[attrIndex]);

		// Get the r:id we can use to find the part name
		attrIndex = sheetElement.getAttrIndex(R_ID);
		if (attrIndex == -1) {
			throw new SheetToGoException(-2022);
		}
		
		// If the r:id is empty, ignore the sheet
		byte[] rid = XmlUtils.getAttrValueBytes(sheetElement, attrIndex);
		// A sheet with an empty r:id yields null and adds nothing to worksheetRIds or
		// worksheetIds, so those two vectors stay index-aligned.
		if (rid.length == 0) {
			sheet = null;
		}
		
		else {

			mParts.worksheetRIds.addElement(rid);
						
			// See if we have a sheet ID
			attrIndex = sheetElement.getAttrIndex(SHEET_ID);
			if (attrIndex == -1) {
				throw new SheetToGoException(-2022);
			}
			mParts.worksheetIds.addElement(XmlUtils.getAttrValueBytes(sheetElement, attrIndex));
	
			// See if it's hidden
			attrIndex = sheetElement.getAttrIndex(STATE);
			if (attrIndex != -1) {
				if (sheetElement.isAttrValue(attrIndex, HIDDEN)) {
					// Bit 1 marks hidden and bit 2 marks very hidden; a state with any other value
					// leaves the flags unchanged.
					sheet.optionFlags |= 1;
				} else if (sheetElement.isAttrValue(attrIndex, VERY_HIDDEN)) {
					sheet.optionFlags |= 2;
				}
			}
		}
		
		return sheet;
	}

	private void parseExternalReferences(SheetToGoFile file) {

		// The loop ends at the externalReferences end tag or at the end of input.
		while (mTokenizer.parseItem(mParsedItem)) {

			// externalReferences/externalReference
			if (mParsedItem.isStartOrEmptyElement(EXTERNAL_REFERENCE)) {

				// Add space for a supporting book
				SupportingBook newBook = new SupportingBook();
				newBook.selfReferential = false;
				// A supporting book and its r:id are appended together, so externalLinkRIds grows
				// in step with the books added here.
				file.mSupportingBooks = (SupportingBook[])Arrays.add(file.mSupportingBooks, newBook, true);
				file.mSupportingBookCount++;
				
				// Store the 'r:id' of the supporting book
				int attrIndex = mParsedItem.getAttrIndex(R_ID);
				if (attrIndex == -1) {
					throw new SheetToGoException(-2022);
				}
				byte[] rid = XmlUtils.getAttrValueBytes(mParsedItem, attrIndex);
				if (rid.length == 0) {
					throw new SheetToGoException(-2022);
				}
				mParts.externalLinkRIds.addElement(rid);
							
				// Skip to end element
				if (mParsedItem.type == 2) {
					mTokenizer.skipElement();
				}
			}

			// End of externalReferences
			else if (mParsedItem.isEndElement(EXTERNAL_REFERENCES)) {
				break;
			}

			// Skip to next element
			if (mParsedItem.type == 2) {
				mTokenizer.skipElement();
			}
		}
	}

	private void parseDefinedNames(SheetToGoFile file) {

		XLSXDataProvider dataProvider = new XLSXDataProvider(file, mFilePath);
		
		while (mTokenizer.parseItem(mParsedItem)) {

			// DefinedNames/definedName
			if (mParsedItem.isStartElement(DEFINED_NAME)) {

				DefinedName definedName = new DefinedName();
				mLocalCellParseResult.reset();
				// The formula text always starts with "=" before the element text is appended.
				StringBuffer nameFormula = new StringBuffer("=");

				// Set the engine id, then store it in the XLSX file map
				definedName.engineId = file.mDefinedNameCount;
				mXLSXFileMap.definedNameMap.addElement(definedName.engineId);

				// Function
				int attrIndex = mParsedItem.getAttrIndex(FUNCTION);
				if (attrIndex != -1) {
					if (XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex)) {
						definedName.supported = false;
					}
				}
				
				// FunctionGroupId
				if (mParsedItem.getAttrIndex(FUNCTION_GROUP_ID) != -1) {
					definedName.supported = false;
				}

				// XLM
				attrIndex = mParsedItem.getAttrIndex(XLM);
				if (attrIndex != -1) {
					if (XmlUtils.parseBooleanAttrValue(mParsedItem, attrIndex)) {
						definedName.supported = false;
					}
				}
				
				// VB procedure
				attrIndex = mParsedItem.getAttrIndex(VB_PROCEDURE);
				if (attrIndex != -1) {
					if (XmlUtils.parseBooleanAttrValue(mParsedItem, attrIndex)) {
						definedName.supported = false;
					}
				}
				
				// Get the localSheetId or externsheetid
				attrIndex = mParsedItem.getAttrIndex(LOCAL_SHEET_ID);
				// With no localSheetId the name is global and gets -1.
				if (attrIndex == -1) {
					
					// Global name
					definedName.externSheetIndex = -1;
				} 
				else {
					int sheetIndex = XmlUtils.parseIntAttrValue(mParsedItem, attrIndex);
					// localSheetId is mapped to an extern sheet index that covers a single sheet.
					definedName.externSheetIndex = dataProvider.getExternSheetIndex(sheetIndex, sheetIndex, -1);
					if (sheetIndex < 0) {
						throw new SheetToGoException(-2022);
					}
				}
				
				// Store the name
				attrIndex = mParsedItem.getAttrIndex(NAME);
				if (attrIndex == -1) {
					throw new SheetToGoException(-2022);
				}
				definedName.name = XmlUtils.decodeUTF8BytesIntoString(mParsedItem.rawData, mParsedItem.attrValuePos[attrIndex], mParsedItem.attrValueLen[attrIndex]);
				if (definedName.name.length() == 0) {
					throw new SheetToGoException(-2022);
				}

				// Parse the name string
				nameFormula.append(parseTextString(DEFINED_NAME));
				
				// Add the defined name
				mDefinedNames = (StringBuffer[])Arrays.add(mDefinedNames, nameFormula, true);
				file.mDefinedNames = (DefinedName[])Arrays.add(file.mDefinedNames, definedName, true);
				file.mDefinedNameCount++;
			}

			// DefinedNames
			else if (mParsedItem.isEndElement(DEFINED_NAMES)) {
				break;
			}
		}
	}

	private void parseStoredDefinedNames(SheetToGoFile file) {

		int i;
		CellRef dummyRef = new CellRef();
		XLSXDataProvider dataProvider = new XLSXDataProvider(file, mFilePath);
		// Only names present before this loop are parsed; the count is taken once.
		int origNameCount = file.mDefinedNameCount;
		
		for (i = 0; i < origNameCount; i++) {
			
			mLocalCellParseResult.reset();
			DefinedName definedName = file.mDefinedNames[i];
			// Index i names the same defined name in mDefinedNames and file.mDefinedNames, because
			// parseDefinedNames appends to both together. Formulas are parsed only here, after
			// every name has been collected into file.
			if (FormulaParser.parseFormula(dataProvider, mDefinedNames[i], dummyRef, mLocalCellParseResult)) {
				if (!mLocalCellParseResult.supported) {
					definedName.supported = false;
				}
			}
			else {
				definedName.supported = false;
			}
				
			// Assign the formula
			if (mLocalCellParseResult.formulaBytes != null) {
				definedName.formula = mLocalCellParseResult.formulaBytes;
			} else {
				// No formula bytes were produced, so definedName.formula keeps its constructed
				// value and only the index is recorded.
				file.mUnsupportedNameFormulas.addElement(i);
			}
		}
	}

	private void loadSupportingPartNames() throws IOException {
		
		InputStream in;
		int sheetCount = mParts.worksheetRIds.size();
				
		// Workbook part name is required
		if (mParts.workbookPartName == null || mParts.workbookPartName.length() == 0) {
			// Without a workbook part name nothing else can be located, so loading stops with an
			// error.
			throw new SheetToGoException(-2021);
		}
		
		// Worksheets
		mParts.worksheetPartNames = new String[sheetCount];
		mParts.worksheetRelPartNames = new String[sheetCount];
		mParts.worksheetRelPartFiles = new MemoryFile[sheetCount];
		mParts.worksheetRelParts = new XmlRelationshipPart[sheetCount];
		mParts.worksheetCommentsPartNames = new String[sheetCount];
		mParts.worksheetVmlDrawingPartNames = new String[sheetCount];
		mParts.worksheetDrawingPartNames = new String[sheetCount];
		mParts.worksheetChartPartNames = new Vector[sheetCount];
        mParts.worksheetChartUserShapesPartNames = new Vector[sheetCount];
		
		// 
		// Load content types XML (required)
		// 
		
		// Get the content types part
		in = mZipFile.getFileBytes(CONTENT_TYPES_FILENAME);
		mParts.contentTypesPartFile = new MemoryFile();
		
		// Create the content types part
		mParts.contentTypesPart = new XmlContentTypesPart(in, mParts.contentTypesPartFile);
		
		in.close();
		
		// 
		// Load workbook relationships XML
		// 
		
		// Get the workbook relationship part, if available
		mParts.workbookRelPartName = getExistingRelationshipPartName(mParts.workbookPartName);
		if (mParts.workbookRelPartName != null) {
			in = mZipFile.getFileBytes(mParts.workbookRelPartName);
			mParts.workbookRelPartFile = new MemoryFile();
			mParts.workbookRelPart = new XmlRelationshipPart(in, getRelationshipPartBasePath(mParts.workbookRelPartName), mParts.workbookRelPartFile);
			in.close();
		} 					
		else {
			// Without workbook relationships nothing else can be located
			return;
		}

		// Get the styles part name
		mParts.stylesPartName = getExistingPartNameByType(mParts.workbookRelPart, STYLES_PART_REL_TYPE);
		
		// Get the theme part name
		mParts.themePartName = getExistingPartNameByType(mParts.workbookRelPart, THEMES_PART_REL_TYPE);
		
		// Get the SST part name
		mParts.sstPartName = getExistingPartNameByType(mParts.workbookRelPart, SST_PART_REL_TYPE);
		
		// Get the calc chain part name
		mParts.calcChainPartName = getExistingPartNameByType(mParts.workbookRelPart, CALC_CHAIN_PART_REL_TYPE);

		// 
		// Load sheet related parts
		// 

		// Worksheets
		for (int i =  0; i < sheetCount; i++) {
			
			// Try to get the part
			mParts.worksheetPartNames[i] = mParts.workbookRelPart.getRelationshipPathById((byte[]) mParts.worksheetRIds.elementAt(i), true);

			// Try to get the relationship
			mParts.worksheetRelPartNames[i] = getExistingRelationshipPartName(mParts.worksheetPartNames[i]);

			// Create the relationship part if found
			if (mParts.worksheetRelPartNames[i] != null) {
			
				in = mZipFile.getFileBytes(mParts.worksheetRelPartNames[i]);
				mParts.worksheetRelPartFiles[i] = new MemoryFile();
				mParts.worksheetRelParts[i] = new XmlRelationshipPart(in, getRelationshipPartBasePath(mParts.worksheetRelPartNames[i]), mParts.worksheetRelPartFiles[i]);
				in.close();
				
				// Try and get the comments part name
				mParts.worksheetCommentsPartNames[i] = mParts.worksheetRelParts[i].getRelationshipPathByType(COMMENTS_PART_REL_TYPE, true);
				
				// Try and get the VML part name
				mParts.worksheetVmlDrawingPartNames[i] = mParts.worksheetRelParts[i].getRelationshipPathByType(VML_DRAWING_PART_REL_TYPE, true);

				// Try and get the DrawingML part name
				mParts.worksheetDrawingPartNames[i] = mParts.worksheetRelParts[i].getRelationshipPathByType(DRAWING_PART_REL_TYPE, true);
				
			}
			
		}
		
		// External links (may be null if no external link file name)
		int externalLinkCount = mParts.externalLinkRIds.size();
		mParts.externalLinkPartNames = new String[externalLinkCount];
		mParts.externalLinkRelPartNames = new String[externalLinkCount];
		mParts.externalLinkRelPartFiles = new MemoryFile[externalLinkCount];
		mParts.externalLinkRelParts = new XmlRelationshipPart[externalLinkCount];
		for (int i = 0; i < mParts.externalLinkRIds.size(); i++) {

			// Try to get the part
			mParts.externalLinkPartNames[i] = mParts.workbookRelPart.getRelationshipPathById((byte[]) mParts.externalLinkRIds.elementAt(i), true);
			
			// Try to get the relationship
			mParts.externalLinkRelPartNames[i] = getExistingRelationshipPartName(mParts.externalLinkPartNames[i]);
			if (mParts.externalLinkRelPartNames[i] != null) {
				
				in = mZipFile.getFileBytes(mParts.externalLinkRelPartNames[i]);
				mParts.externalLinkRelPartFiles[i] = new MemoryFile();
				mParts.externalLinkRelParts[i] = new XmlRelationshipPart(in, getRelationshipPartBasePath(mParts.externalLinkRelPartNames[i]), mParts.externalLinkRelPartFiles[i]);
				in.close();
				
			}
			
		}

	}

	private String getExistingRelationshipPartName(String docPartName) {
		
		// Get the relationship part name
		String relPartName = null;
		// Returns null when the document part is null or its rels entry is not in the archive.
		if (docPartName != null) {
			relPartName = getRelationshipPartName(docPartName);
			ZipEntry entry = mZipFile.getEntry(relPartName);
			if (entry == null) {
				relPartName = null;
			}
		}

		return relPartName;
	}

	private String getRelationshipPartName(String docPartName) {

		// Worksheets/comments/externalLinks all have same rel naming format:
		// Example: /xl/worksheets/sheet3.xml --> /xl/worksheets/_rels/sheet3.xml.rels
		int namePos = docPartName.lastIndexOf('/') + 1;
		// With no '/' in the name, namePos is 0 and the result is "_rels/<name>.rels".
		return docPartName.substring(0, namePos) + "_rels/" + docPartName.substring(namePos) + ".rels";
	}

	private String getRelationshipPartBasePath(String relPartName) {

		// Worksheets/comments/externalLinks all have same rel naming format so
		// the base path is the folder above "_rels/".
		// Example: /xl/worksheets/_rels/sheet3.xml.rels --> /xl/worksheets/
		int namePos = relPartName.lastIndexOf('/') + 1;
		int basePathLength;
		// "_rels/" is 6 characters, so this guard keeps the substring length from going negative
		// on short names. The code assumes the last folder is "_rels" and does not check it.
		// Example: "/_rels/.rels" gives namePos 7 and base "/".
		if (namePos >= 6) {
			basePathLength = namePos - "_rels/".length();
		} else {
			basePathLength = 0;
		}
		return relPartName.substring(0, basePathLength);
	}

	private String getExistingPartNameByType(XmlRelationshipPart relPart, byte[] type) {

		// Get the part name
		String name = relPart.getRelationshipPathByType(type, true);
		
		// Verify that it exists
		if (name != null) {
			ZipEntry entry = mZipFile.getEntry(name);
			if (entry == null) {
				// A relationship whose target is missing from the archive is removed, so later
				// lookups of this type on relPart find nothing.
				relPart.removeRelationshipByType(type);
				name = null;
			}
		}
		
		return name;
	}

	private void loadLargePartSizes() throws IOException {
		
		ZipEntry entry;
		int totalSize = 0;
		int sheetCount = mParts.worksheetPartNames.length;
		
		// Allocate arrays
		mParts.worksheetPartSizes = new int[sheetCount];
		mParts.worksheetCommentPartSizes = new int[sheetCount];
		mParts.worksheetVmlDrawingPartSizes = new int[sheetCount];
				
		// Get style part file
		if (mParts.stylesPartName != null) {
			entry = mZipFile.getEntry(mParts.stylesPartName);
			mParts.stylesPartSize = entry.getSize();
			// The styles part is counted twice because parseStylesPart reads it twice: once in
			// doStylesFirstPass and once more after the rewind.
			totalSize += mParts.stylesPartSize * 2;
		}
		
		// Get SST part file
		if (mParts.sstPartName != null) {
			entry = mZipFile.getEntry(mParts.sstPartName);
			mParts.sstPartSize = entry.getSize();
			totalSize += mParts.sstPartSize;
		}

		// Get all the worksheet part sizes
		for (int i = 0; i < sheetCount; i++) {
			
			// Get the worksheet part
			entry = mZipFile.getEntry(mParts.worksheetPartNames[i]);
			mParts.worksheetPartSizes[i] = entry.getSize();
			totalSize += mParts.worksheetPartSizes[i];

			// Get the comments part size, if available
			if (mParts.worksheetCommentsPartNames[i] != null) {
				
				// Get the comment part
				entry = mZipFile.getEntry(mParts.worksheetCommentsPartNames[i]);
				mParts.worksheetCommentPartSizes[i] = entry.getSize();
				totalSize += mParts.worksheetCommentPartSizes[i];

				// Get the VML part
				entry = mZipFile.getEntry(mParts.worksheetVmlDrawingPartNames[i]);
				mParts.worksheetVmlDrawingPartSizes[i] = entry.getSize();
				totalSize += mParts.worksheetVmlDrawingPartSizes[i];
			}
		}
		
		// Store total size
		mParts.totalSize = totalSize;
	}

	private boolean parseStylesPart(StatusUpdater statusUpdater, SheetToGoFile file) throws IOException {
	
		// Set the stage weighting
		statusUpdater.setStageFactor(mParts.stylesPartSize*100*2/mParts.totalSize);
		statusUpdater.setStageControlValues(mParts.stylesPartSize*2, 16384);

		// Create the styles part file if not found
		InputStream in;
		if (mParts.stylesPartName == null) {
			in = createStylesPart();
		} else {
			in = mZipFile.getFileBytes(mParts.stylesPartName);
		}

		// Open the styles part memory image
		mParts.stylesPartFile.open(FileUtils.getDeviceDvzTempRoot() + "stylesPart.pz", true, 65536);
	
		// Copy the styles to the memory stream
		MemUtils.streamToFile(in, mParts.stylesPartFile, 0);
		in.close();

		// Initialize the styles part tokenizer
		mParts.stylesPartInputStream = new RAFileInputStream(mParts.stylesPartFile);
		mTokenizer.initialize(mParts.stylesPartInputStream);
		
		// Build the style palette and colors
		boolean cancelled = doStylesFirstPass(statusUpdater, file);
		if (!cancelled) {
	
			// Shrink the palette
			shrinkPalette(file);
	
			// Reinitialize the styles part tokenizer to beginning
			mParts.stylesPartInputStream.setPosition(0);
			mTokenizer.initialize(mParts.stylesPartInputStream);

			// Parse the styles part
			while (mTokenizer.parseItem(mParsedItem)) {

				// Parse number formats
				if (mParsedItem.isStartElement(NUM_FMTS)) {
					parseNumberFormats(file);
				}

				// Parse fonts
				else if (mParsedItem.isStartElement(FONTS)) {
					parseFontFormats(file);
				}
					
				// Parse fills
				else if (mParsedItem.isStartElement(FILLS)) {
					parseFillFormats(file);
				}
				
				// Parse cell formats
				else if (mParsedItem.isStartElement(CELL_XFS)) {
					parseCellXfs(file);
				}
				
				// Skip everything other than style sheet start tag
				else if (mParsedItem.type == 2 && !mParsedItem.isStartElement(STYLE_SHEET)) {
					mTokenizer.skipElement();
				} else {
					continue;
				}
		
				// Update status
				cancelled = statusUpdater.updateStatus(mParsedItem.startByte);
				// Cancellation is checked only after a handled or skipped section, and it is
				// returned to the caller.
				if (cancelled) {
					break;
				}
			}
		}
		
		return cancelled;
	}

}
