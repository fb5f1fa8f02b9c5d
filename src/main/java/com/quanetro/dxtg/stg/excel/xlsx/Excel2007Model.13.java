package com.quanetro.dxtg.stg.excel.xlsx;
import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.common.RAFile;
import com.quanetro.dxtg.common.RAFileInputStream;
import com.quanetro.dxtg.common.StatusUpdater;
import com.quanetro.dxtg.common.XmlGenerator;
import com.quanetro.dxtg.common.XmlTokenizer;
import com.quanetro.dxtg.common.XmlUtils;
import com.quanetro.dxtg.common.ZipArchive;
import com.quanetro.dxtg.common.ZipCallback;
import com.quanetro.dxtg.common.ZipEntry;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.stg.ColumnFormatPlex;
import com.quanetro.dxtg.stg.Rect;
import com.quanetro.dxtg.stg.RowFormatPlex;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.excel.ExcelModel;
import com.quanetro.dxtg.stg.excel.ExcelUtils;
import com.quanetro.dxtg.stg.excel.ShapeAnchor;
import com.quanetro.dxtg.stg.stgfile.NoteCellRef;
import com.quanetro.dxtg.stg.stgfile.Sheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class Excel2007Model implements ExcelModel, ExcelConstants, XmlStringConstants, ZipCallback {
	// the original package
	private ZipArchive mZipFile;
	
	// names of the parts that aren't imported into the STG
	private SupportingParts mParts = new SupportingParts();

	// cache the comments to preserve them during save
	private RAFileInputStream 			mCachedCommentIS;
	/**
	 * Author and raw XML of a comment copied from another sheet, stored in mCopiedComments by its
	 * commentMap index.
	 */
	private static final class CachedComment {
		String author;
		DataBuffer rawXmlComment = new DataBuffer();
	}
	
	private XmlTokenizer			mTokenizer = new XmlTokenizer();
	private XmlTokenizer.Item		mParsedItem = new XmlTokenizer.Item();

	private XmlGenerator			mGenerator = new XmlGenerator();
	private DataBuffer				mGeneratorBuffer = new DataBuffer();

	// map XML file entities (comments and VML shapes) to their 
	// worksheets (file offset order)
	private XLSXFileMap	mXLSXFileMap = new XLSXFileMap();

	private Vector					mDataMovements = new Vector();
	private IntVector				mSheetIndexMap = new IntVector();
	
	// comments copied from another sheet, keyed by their index in mXLSXFileMap.commentMap
	private Hashtable				mCopiedComments = new Hashtable();


	// new comments
	// during save, write out the data we track for the new comments
	private SheetLocation[] 	mNewCommentMap = new SheetLocation[0];

	// at save time, we track the new shapes separately
	private VmlShapeInfo[] 	mNewVmlShapeMap = new VmlShapeInfo[0];
	private IntVector		mNewVmlShapeStartIndexes = new IntVector();

	private static final class SaveData {
		private static final int PART_UNKNOWN = 0;
		private static final int PART_SHEET = 1;
		private static final int PART_SHEET_COMMENTS =2;
		private static final int PART_SHEET_VML_DRAWING = 3;
		private static final int PART_SHEET_DRAWING = 4;
		private static final int PART_CHART = 5;
		private static final int PART_CHART_USER_SHAPES = 6;
		
		SheetToGoFile file;
		int sheetIndex = -1;
		int chartIndex = -1;
		int partType;
		RAFile partData;
		StatusUpdater statusUpdater;
		int statusPercent;
	}

	/**
	 * Counts the bytes written through to the wrapped stream. 
	 */
	private static final class TrackingOutputStream extends OutputStream {
		private int mNumBytesWritten;
		private OutputStream mStream;
		
		TrackingOutputStream(OutputStream wrappedStream) {
			mStream = wrappedStream;
		}
		
		int getNumBytesWritten() {
			return mNumBytesWritten;
		}
		
		public void close() throws IOException {
			mStream.close();
		}

		public void flush() throws IOException {
			mStream.flush();
		}

		public void write(byte[] b) throws IOException {
			mStream.write(b);
			mNumBytesWritten += b.length;
		}
		
		public void write(byte[] b, int off, int len) throws IOException {
			mStream.write(b, off, len);
			mNumBytesWritten += len;
		}

		public void write(int b) throws IOException{
			mStream.write(b);
			mNumBytesWritten++;
		}
		
	}
	
	/**
	 * Writes out all comments of the sheet as a single list:
	 * <pre>
     *    &ltcommentList> 
	 *		&ltcomment ref="C3" authorId="1">
     *			...
     *		&lt/comment> 
	 *	  &lt/commentList> 
	 * </pre>
	 * The existing comment list in the part is skipped and parsing resumes after it.
	 * @param out
	 * @param saveData
	 * @param authorNames a list of author names for the workbook, where the referenced author name is stored by index
	 * @throws IOException
	 */
	private void writeCommentList(TrackingOutputStream out,
			SaveData saveData, Vector  authorNames) throws IOException {
		NoteCellRef[] comments = saveData.file.mSheets[saveData.sheetIndex].noteCellRefs;
		final int commentCount = comments.length;
		int savePos;

		// At a start element, the old list is skipped up to its end. An empty element has no
		// content, so its own end byte is where trailing content resumes.
		if(mParsedItem.type == 2)
			savePos = mTokenizer.skipElement(); // this is the END of the element
		else // we are already at the end
			savePos = mParsedItem.endByte;		

		// write out the enclosing element
		mGeneratorBuffer.setLength(0);
		XmlUtils.insertStartElement(COMMENT_LIST, mGeneratorBuffer, 0);
		out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());
		
		// Each pass records where the comment starts, as a byte offset from the start of this
		// part, and then rewrites the note's stringId to its new mNewCommentMap index with bit 30
		// set. After this loop, every note on the sheet reads as an existing comment.
		for(int i=0; i<commentCount; i++) {
			// Create the relation between the new comment and the stg note
			mNewCommentMap = (SheetLocation[]) Arrays.add(
					mNewCommentMap,
					new SheetLocation(saveData.sheetIndex, out.getNumBytesWritten()),
					true);
			// Bit 30 of stringId marks a comment that already exists in the package. Masking with
			// 0xbfffffff clears only that bit and leaves the index into mXLSXFileMap.commentMap;
			// for example, 0x40000005 gives index 5.
			if((comments[i].stringId & 0x40000000) != 0) {
				// an existing comment: either from this sheet, or copied from another
				// sheet, in which case its author is written from the cached copy
				int commentIndex = comments[i].stringId & 0xbfffffff;
				String commentAuthor;
				// A comment from this sheet is re-read from the cached part at its original
				// offset, and a null author keeps its authorId. A comment copied from another
				// sheet is read from its cached bytes, and its author is mapped to an index in
				// this workbook's list.
				if (mXLSXFileMap.commentMap[commentIndex].sheetIndex == saveData.sheetIndex) {
					int commentPos = mXLSXFileMap.commentMap[commentIndex].offset;
					commentAuthor = null;
					// use the author in the comment
					mCachedCommentIS.setPosition(commentPos);
					mTokenizer.initialize(mCachedCommentIS);
				} else {
					// use the author in the comment we copied
					CachedComment cachedComment	= (CachedComment)mCopiedComments.get(
							new Integer(commentIndex));
					commentAuthor = cachedComment.author;
					DataBuffer commentXml = cachedComment.rawXmlComment;
					ByteArrayInputStream in = new ByteArrayInputStream(
							commentXml.getArray(), commentXml.getArrayStart(), commentXml.getLength());
					mTokenizer.initialize(in);
				}
				writeExistingComment(out, comments[i], authorNames, commentAuthor);
			}
			else 
				writeNewComment(out, comments[i], authorNames);
			// now refer to the comment in mNewCommentMap
			comments[i].stringId = (mNewCommentMap.length - 1) | 0x40000000;
		}
		
		// write out the enclosing element
		mGeneratorBuffer.setLength(0);
		XmlUtils.insertEndElement(COMMENT_LIST, mGeneratorBuffer, 0);
		out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());

		// resume reading trailing content
		mCachedCommentIS.setPosition(savePos);
		// The tokenizer was pointed at each comment's source in turn, so it must be reset to the
		// byte after the old comment list. Otherwise parsing would continue inside the last
		// comment.
		mTokenizer.initialize(mCachedCommentIS, savePos);
	}

	// copy an existing comment, updating its cell reference and, if copied, its author
	private void writeExistingComment(OutputStream out, NoteCellRef stgComment,
			Vector authorNames, String copiedAuthor) throws IOException {
		
		while(mTokenizer.parseItem(mParsedItem)) {
			// The comment start tag is matched before the generic start-element case, so it is
			// regenerated instead of copied whole with its children.
			if(mParsedItem.isStartElement(COMMENT)) {
				// write the original attributes, overwriting any IDs as required
				mGenerator.initialize(mParsedItem);
				// over write the ref value, since we may have inserted or deleted rows or columns and/or moved data
				mGenerator.addOrUpdateAttribute(REF, generateCellRef(stgComment.row, stgComment.col));
				if(copiedAuthor != null) {
					mGenerator.addOrUpdateAttribute(AUTHOR_ID, 
							getCommentAuthorIndex(copiedAuthor, authorNames));
				}
				mGeneratorBuffer.setLength(0);
				mGenerator.generateXml(mGeneratorBuffer, 0);
				out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());
			} else if(mParsedItem.type == 2) {
				transferCurrentElement(out);
			} else {
				transferCurrentItem(out);
			}
			// This is checked after the item has been written, so the closing comment tag is
			// copied before the loop stops.
			if(mParsedItem.isEndElement(COMMENT))
				// we're done
				break;
		}
	}
	
	// write out the user authored data and the required defaults
	private void writeNewComment(OutputStream out, NoteCellRef stgComment, 
			Vector authorNames) throws IOException {
		
		// Masking with 0xdfffffff clears only bit 29 and leaves the index into commentStrings and
		// commentUserNames; for example, 0x20000003 gives 3.
		int newCommentIndex = stgComment.stringId & 0xdfffffff;
		String newComment = mXLSXFileMap.commentStrings[newCommentIndex];
		String authorLineCap = ":\r\n";

		mGeneratorBuffer.setLength(0);
		mGenerator.initialize(COMMENT, 2);
		mGenerator.addOrUpdateAttribute(REF, generateCellRef(stgComment.row, stgComment.col));
		mGenerator.addOrUpdateAttribute(AUTHOR_ID, 
				getCommentAuthorIndex(mXLSXFileMap.commentUserNames[newCommentIndex], authorNames));
		mGenerator.generateXml(mGeneratorBuffer, mGeneratorBuffer.getLength());
		XmlUtils.insertStartElement(TEXT, mGeneratorBuffer, mGeneratorBuffer.getLength());
		
		// indexOf returns -1 when there is no ":\r\n", so the length becomes 0, the bold run is
		// skipped, and the whole text goes into the plain run. With "Ann:\r\nHi", indexOf is 3, so
		// "Ann:" is bold and "\r\nHi" is plain.
		int authorLineLen = newComment.indexOf(authorLineCap) + 1;
		if(authorLineLen > 0) {
			// author line, up to and including the colon, is formatted bold
			XmlUtils.insertStartElement(R, mGeneratorBuffer, mGeneratorBuffer.getLength());
				appendDefaultCommentFormat(true, mGeneratorBuffer);
				appendTextString(T, newComment.substring(0, authorLineLen), mGeneratorBuffer);
			XmlUtils.insertEndElement(R, mGeneratorBuffer, mGeneratorBuffer.getLength());
		}
		// rest of string is not bold
		XmlUtils.insertStartElement(R, mGeneratorBuffer, mGeneratorBuffer.getLength());
			appendDefaultCommentFormat(false, mGeneratorBuffer);
			appendTextString(T, newComment.substring(authorLineLen), mGeneratorBuffer);
		XmlUtils.insertEndElement(R, mGeneratorBuffer, mGeneratorBuffer.getLength());
		XmlUtils.insertEndElement(TEXT, mGeneratorBuffer, mGeneratorBuffer.getLength());
		XmlUtils.insertEndElement(COMMENT, mGeneratorBuffer, mGeneratorBuffer.getLength());
		out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());
	}
	
	// index of the author in authorNames
	private int getCommentAuthorIndex(String commentAuthor, Vector authorNames) {
		// The first matching name wins if names repeat. An unknown author, or an empty
		// authorNames, yields 0. commentAuthor must not be null.
		int authorId = -1;
		for(int j=0; j< authorNames.size(); j++) {
			if(commentAuthor.equals((String)authorNames.elementAt(j))) {
				authorId = j;
				break;
			}
		}
		// fall back to the first author when not found
		if(authorId == -1) authorId = 0;
		return authorId;
	}
	
	// write out the default run format for a comment:
	//	&ltrPr> 
	//	    &ltb/> (optional)
	//	    &ltsz val="8"/> 
	//	    &ltcolor rgb="0"/> 
	//	    &ltrFont val="Tahoma"/> 
	//	    &ltcharset val="1"/> 
	//	&lt/rPr> 
	private void appendDefaultCommentFormat(boolean applyBold, DataBuffer buffer) {
		XmlUtils.insertStartElement(R_PR, buffer, buffer.getLength());
			if(applyBold)
				XmlUtils.insertEmptyElement(B, buffer, buffer.getLength());
			XmlUtils.insertEmptyElement(SZ, VAL, XmlUtils.itoa(8), buffer, buffer.getLength());
			XmlUtils.insertEmptyElement(COLOR, RGB, XmlUtils.itoa(0), buffer, buffer.getLength());
			XmlUtils.insertEmptyElement(R_FONT, VAL, 
					XmlUtils.getUTF8BytesFromString("Tahoma"), buffer, buffer.getLength());	
			XmlUtils.insertEmptyElement(CHARSET, VAL, XmlUtils.itoa(1), buffer, buffer.getLength());
		XmlUtils.insertEndElement(R_PR, buffer, buffer.getLength());
	}
	
	/**
	 * Write out the vml drawing part. In this part, write out
	 * the original shapes with any modifications, then any new comment shapes.
	 * @param out
	 * @param saveData
	 * @throws IOException
	 */
	private void writeVmlDrawingPart(OutputStream out, SaveData saveData) throws IOException {
		// Offsets recorded in mNewVmlShapeMap count from this stream's creation, so they are
		// relative to the start of this part.
		TrackingOutputStream trackingOut = new TrackingOutputStream(out);
	
		boolean sawCommentShapeType = false;
		DataBuffer shapeData = new DataBuffer();

		Sheet sheet = saveData.file.mSheets[saveData.sheetIndex];
		NoteCellRef[] notes = sheet.noteCellRefs;
		NoteCellRef noteRef = new NoteCellRef();
		boolean[] processedNotes = new boolean[notes.length];
		// next free z-index after the existing shapes
		int nextZIndex = 0;

		Rect absLocation = new Rect();
		
		// index into mXLSXFileMap for the first shape on this sheet
		int origShapeIndex = mXLSXFileMap.vmlShapeSheetStartIndexes.elementAt(saveData.sheetIndex);
		
		// open the original vml part if it exists, otherwise use default part
		ZipEntry entry = mZipFile.getEntry(
				mParts.worksheetVmlDrawingPartNames[saveData.sheetIndex]);
		InputStream in;
		if(entry != null) {
			in = mZipFile.getFileBytes(entry);
		} else {
			in = createVmlDrawingPart();
		}
		
		mTokenizer.initialize(in);

		// copy the vml shapes part, modifying positions as we go
		while(mTokenizer.parseItem(mParsedItem)) {

			// Shapes are only processed inside the xml root. Everything outside it is copied
			// unchanged, and the inner loop ends at the closing root tag.
			if(mParsedItem.isStartElement(XML)) {
				transferCurrentItem(trackingOut);
				
				while(mTokenizer.parseItem(mParsedItem)){
					// Whether the comment shape type is already defined is passed on to
					// writeNewCommentShapes.
					if(mParsedItem.isStartOrEmptyElement(V_SHAPETYPE)) {
						// scan for a comment shape type
						int attrIndex = mParsedItem.getAttrIndex(ID);
						if(attrIndex != -1) {
							if(mParsedItem.isAttrValue(attrIndex, VML_COMMENT_SHAPE_TYPE_ID))
								sawCommentShapeType = true;
						}
					}
				
				
					// origShapeIndex advances once for every v:shape, whether it is kept, deleted
					// or dropped, so that it stays aligned with vmlShapeMap, which is in file
					// order.
					if(mParsedItem.isStartElement(V_SHAPE)) {
						VmlShapeInfo shapeInfo = mXLSXFileMap.vmlShapeMap[origShapeIndex];
						absLocation.copy(shapeInfo.absLocation);
						// process the object and return its z index;
						// noteRef receives the comment's cell, if any
						int zIndex = processVmlShapeForWriting(shapeData, 
								saveData.sheetIndex, sheet, absLocation, noteRef);
						
						// Integer.MIN_VALUE means the shape's cell was deleted. The shape is then
						// not written, but the index still advances.
						if(zIndex != Integer.MIN_VALUE) {
							// New shapes are stacked above all kept ones. With z-indexes 1 and 3,
							// nextZIndex becomes 4.
							nextZIndex = Math.max(nextZIndex, zIndex + 1);
							
							if (noteRef.row != -1) {
								// The binary search requires notes to be sorted in noteRef's
								// comparison order. The shape is kept only if the note found still
								// owns this original shape index; otherwise it is dropped.
								int refSearchResult = Arrays.binarySearch(
										notes, noteRef, noteRef, 0, notes.length);
								// The last entry of mNewVmlShapeStartIndexes must already be this
								// sheet's shape counter, because each kept shape increments it.
								if(refSearchResult >= 0 && notes[refSearchResult].objectId == origShapeIndex) {
									mNewVmlShapeMap = (VmlShapeInfo[])Arrays.add(
											mNewVmlShapeMap, 
											new VmlShapeInfo(saveData.sheetIndex, 
													trackingOut.getNumBytesWritten(), 
													absLocation, shapeInfo.isVisible), 
											true);
									// increment the shape count for the sheet
									mNewVmlShapeStartIndexes.getArray()[mNewVmlShapeStartIndexes.size()-1]++;
									
									// append the shape to the vml drawing part
									trackingOut.write(shapeData.getArray(), shapeData.getArrayStart(),
											shapeData.getLength());

									// now refer to the vml object in mNewVmlShapeMap
									notes[refSearchResult].objectId = mNewVmlShapeMap.length-1;
									// the note already has its shape
									processedNotes[refSearchResult] = true;
								}
								// else silently absorb the now unused shape
							} else {
								// not a comment shape: preserve it
								mNewVmlShapeMap = (VmlShapeInfo[])Arrays.add(
										mNewVmlShapeMap, 
										new VmlShapeInfo(saveData.sheetIndex, 
												trackingOut.getNumBytesWritten(), 
												absLocation, shapeInfo.isVisible), 
										true);
								// increment the shape count for the sheet
								mNewVmlShapeStartIndexes.getArray()[mNewVmlShapeStartIndexes.size()-1]++;
								
								// append the shape to the vml drawing part
								trackingOut.write(shapeData.getArray(), shapeData.getArrayStart(),
										shapeData.getLength());
							}
						}
						// continue processing the next VML shape
						origShapeIndex++;
					} else if(mParsedItem.isEndElement(XML)) {
						// add the new shapes, if any
						writeNewCommentShapes(trackingOut, saveData, sawCommentShapeType, processedNotes, nextZIndex);

						mGeneratorBuffer.setLength(0);
						XmlUtils.insertEndElement(XML, mGeneratorBuffer, 0);
						trackingOut.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());
						break;
					} else {
						// anything not specifically handled is simply transferred to the vml drawing part
						if(mParsedItem.type == 2) 
							transferCurrentElement(trackingOut);
						else
							transferCurrentItem(trackingOut);
					}
				} // parseItem()
		
			} else {
				// anything not specifically handled is simply transferred to the vml drawing part
				if(mParsedItem.type == 2) 
					transferCurrentElement(trackingOut);
				else
					transferCurrentItem(trackingOut);
			}
		} // parseItem()
		in.close();
	}
	
	/**
	 * Copy the current vml shape into shapeData, updating its row, column, visibility
	 * and anchor for the data movements of the sheet.
	 * @param shapeData receives the updated shape
	 * @param sheetIndex
	 * @param sheet
	 * @param absLocation the shape's location, updated for data movements
	 * @param noteRef receives the comment's cell, or row and column -1 if the shape is no comment
	 * @return the shape's z-index, or Integer.MIN_VALUE if the shape was deleted
	 */
	private int processVmlShapeForWriting(DataBuffer shapeData, int sheetIndex, Sheet sheet,
			Rect absLocation, NoteCellRef noteRef) {

		int zIndex = 0;
		boolean isShapeDeleted = false;
		boolean isShapeVisible = true;
		boolean isComment = false;
		boolean handleVisibleStates = false;
		Hashtable styleValues = new Hashtable();
		int stylePos = -1, styleLen = 0;
		int anchorPos = -1;
		boolean isVisible = true;
		int row = -1, column = -1, origRow = -1, origColumn = -1;
		ShapeAnchor anchorCoords = new ShapeAnchor();
		// Data movements are looked up by the sheet's index from mSheetIndexMap, not by the
		// current sheet index.
		int origSheetIndex = mSheetIndexMap.elementAt(sheetIndex);
		boolean moveWithCells = true;
		boolean sizeWithCells = true;
		
		shapeData.setLength(0);
		int attrIndex = mParsedItem.getAttrIndex(STYLE);
		if(attrIndex != -1) {
			// shapeData is cleared and then starts with the shape's raw start tag, so this offset
			// into the raw item is also the style value's offset within shapeData.
			stylePos = mParsedItem.attrValuePos[attrIndex] - mParsedItem.rawDataPos;
			styleLen = mParsedItem.attrValueLen[attrIndex];
			
			XmlUtils.parseVmlProperties(mParsedItem.rawData, 
					mParsedItem.attrValuePos[attrIndex], styleLen, styleValues);
			// A missing z-index counts as 0. A non-integer value makes parseInt throw
			// NumberFormatException.
			String value = (String)styleValues.get("z-index");
			if(value != null) zIndex = Integer.parseInt(value);
			String value1 = (String)styleValues.get("visibility");
			if((value1 != null) && value1.equals("hidden"))
				isShapeVisible = false;
		}

		shapeData.write(mParsedItem.rawData, mParsedItem.rawDataPos, mParsedItem.rawDataLen);
		
		while(mTokenizer.parseItem(mParsedItem)) {
			if(mParsedItem.isStartElement(X_CLIENT_DATA)) {
				attrIndex = mParsedItem.getAttrIndex(OBJECT_TYPE);
				if(attrIndex != -1) {
					if(mParsedItem.isAttrValue(attrIndex, NOTE))
						isComment = true;
					else
						isComment = false;
				}
				else
					isComment = false;

				// A note defaults to hidden and any other object to visible, until a Visible
				// element says otherwise.
				if(isComment)
					// comments are hidden unless the client data says otherwise
					isVisible = false;
				else
					isVisible = true;

				shapeData.write(mParsedItem.rawData, mParsedItem.rawDataPos, mParsedItem.rawDataLen);

				
				// update the client data where necessary and 
				// just include all the other client data lines
				
				mixed_client_data:
				while(mTokenizer.parseItem(mParsedItem)) {

					// This runs once after the column has been written, on the first item that is
					// not Visible, RowHidden, ColHidden or of type 5. RowHidden and ColHidden are
					// therefore regenerated at that point from the sheet's current row and column
					// states.
					if(handleVisibleStates && !isShapeDeleted && mParsedItem.type != 5 && 
							!mParsedItem.isStartOrEmptyElement(X_VISIBLE) && 
							!mParsedItem.isStartOrEmptyElement(X_ROW_HIDDEN) && 
							!mParsedItem.isStartOrEmptyElement(X_COL_HIDDEN)) {
						// add the hidden row and column elements if necessary
						if (RowFormatPlex.isRowHidden(sheet.rowFormatRanges, 
								sheet.rowFormatData, row)) {
							XmlUtils.insertEmptyElement(X_ROW_HIDDEN, shapeData, shapeData.getLength());
							isVisible = false;
						}
						if (ColumnFormatPlex.getColumnHideState(sheet.columnFormatRanges, 
								sheet.columnFormatData, column) != 0) {
							XmlUtils.insertEmptyElement(X_COL_HIDDEN, shapeData, shapeData.getLength());
							isVisible = false;
						}
						
						handleVisibleStates = false;
					}
					
					if(mParsedItem.isStartOrEmptyElement(X_MOVE_WITH_CELLS)) {
						// copy the original moveWithCell setting, or
						// the default if none exists
						if(parseClientDataBoolean(X_MOVE_WITH_CELLS, true, shapeData))
							moveWithCells = false;
						else
							moveWithCells = true;
					}
						
					else if(mParsedItem.isStartOrEmptyElement(X_SIZE_WITH_CELLS)) {
						// copy the original sizeWithCell setting, or
						// the default if none exists
						if(parseClientDataBoolean(X_SIZE_WITH_CELLS, true, shapeData))
							sizeWithCells = false;
						else 
							sizeWithCells = true;
					}

					else if(mParsedItem.isStartElement(X_ANCHOR)) {
						// the anchor is written back once the shape is complete
						if(parseClientDataAnchor(anchorCoords)) {
							// The anchor is not copied at this point. Its position is remembered,
							// and the anchor is written there after being adjusted when the shape
							// ends.
							anchorPos = shapeData.getPosition();
							
						}
					}

					else if(mParsedItem.isStartOrEmptyElement(X_ROW)) {
						origRow = parseXmlInt(X_ROW);
						// adjust row below to track data movement
						row = ExcelUtils.adjustRowForDataMovements(origSheetIndex, origRow, mDataMovements);
						// -1 means the row was deleted. The shape is still built, but the caller
						// discards it.
						if(row == -1)
							isShapeDeleted = true;
						XmlUtils.insertStartElement(X_ROW, shapeData, shapeData.getLength());
						shapeData.write(XmlUtils.itoa(row));
						XmlUtils.insertEndElement(X_ROW, shapeData, shapeData.getLength());
					}

					else if(mParsedItem.isStartOrEmptyElement(X_COLUMN)) {
						origColumn = parseXmlInt(X_COLUMN);
						// adjust column below to track data movement
						column = ExcelUtils.adjustColumnForDataMovements(origSheetIndex, origColumn, mDataMovements);
						if(column == -1)
							isShapeDeleted = true;
						XmlUtils.insertStartElement(X_COLUMN, shapeData, shapeData.getLength());
						shapeData.write(XmlUtils.itoa(column));
						XmlUtils.insertEndElement(X_COLUMN, shapeData, shapeData.getLength());
						handleVisibleStates = true;
					}

					else if(mParsedItem.isStartOrEmptyElement(X_VISIBLE)) {
						// include visibility state of an existing object
						isVisible = parseClientDataBoolean(X_VISIBLE, true, shapeData);
					}
					
					else if(mParsedItem.isStartOrEmptyElement(X_ROW_HIDDEN) ||
							mParsedItem.isStartOrEmptyElement(X_COL_HIDDEN)) {
						// dropped; regenerated from the row and column states
						if(mParsedItem.type == 2)
							mTokenizer.skipElement();
					}

					else 
						shapeData.write(mParsedItem.rawData, mParsedItem.rawDataPos, mParsedItem.rawDataLen);
					
					if(mParsedItem.isEndElement(X_CLIENT_DATA)) {
						// we finished the client data
						break mixed_client_data;
					}
				}
			} else
				shapeData.write(mParsedItem.rawData, mParsedItem.rawDataPos, mParsedItem.rawDataLen);

			// The loop stops right after the closing shape tag, so the caller resumes parsing at
			// the next item.
			if(mParsedItem.isEndElement(V_SHAPE)) {
					
				if (!isShapeDeleted) {
					// update the visibility style
					if(stylePos != -1) {
						// if the visibility state changed,
						// update the style now
						if(isShapeVisible != isVisible) {
							styleValues.put("visibility", isVisible?"visible":"hidden");
							byte [] newStyle = XmlUtils.generateVmlProperties(styleValues);
							MemUtils.bufferRemove(shapeData, stylePos, styleLen);
							MemUtils.bufferInsert(shapeData, stylePos, newStyle.length);
							// Bytes are removed and the same count is inserted at stylePos, so the
							// write fills exactly the opened gap.
							shapeData.setPosition(stylePos);
							shapeData.write(newStyle);
							if(anchorPos != -1)
								anchorPos += newStyle.length - styleLen;
						}
					}
					
					// then insert the anchor
					if(anchorPos != -1) {
						if(isComment) 
							ExcelUtils.adjustCommentLocationForDataMovements(
									anchorCoords, absLocation, origSheetIndex, origRow, origColumn, sheet,
									moveWithCells, sizeWithCells, mDataMovements);
						else
							ExcelUtils.adjustShapeLocationForDataMovements(
									anchorCoords, absLocation, origSheetIndex, sheet,
									moveWithCells, sizeWithCells, mDataMovements);
						insertAnchorElement(anchorCoords, shapeData, anchorPos);
					}
				}
				break;
			}
		}
		
		// if the object pertains to a note, noteRef receives the note position
		if(noteRef != null) {
			// Row and column are both set to -1 for a non-comment shape or a deleted cell, which
			// the caller reads as "not a note".
			if(!isComment || row == -1 || column == -1) {
				// no comment, or its cell was deleted
				row = -1;
				column = -1;
			}
			noteRef.row = row;
			noteRef.col = column;
		}

		return (isShapeDeleted ? Integer.MIN_VALUE : zIndex);
	}

}
