/*
 * Turns drawing markup read by a pull tokenizer into shape render properties, paragraph and
 * character formats, table styles, colours and font indices. The parse methods share one tokenizer
 * and one current item, mParsedItem. A caller leaves that item on an element's start tag, and the
 * called method reads forward until the element's matching end tag, so nested calls pass the
 * cursor back and forth in document order. Colours are gathered into XmlColorData objects and
 * resolved to ARGB through the theme part and colour mapping; typefaces are added to a shared font
 * list and pictures to the picture table. load supplies the font list, theme and picture table.
 */
package com.quanetro.dxtg.common.drawing.xml;

import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.DocsToGoException;
import com.quanetro.dxtg.common.XmlRelationshipPart;
import com.quanetro.dxtg.common.XmlTokenizer;
import com.quanetro.dxtg.common.XmlUtils;
import com.quanetro.dxtg.common.drawing.AutoShapeHelper;
import com.quanetro.dxtg.common.drawing.Rect;
import com.quanetro.dxtg.common.drawing.ShapeConstants;
import com.quanetro.dxtg.common.drawing.ShapeInfo;
import com.quanetro.dxtg.common.drawing.ShapeRenderData;
import com.quanetro.dxtg.common.drawing.XmlColorData;
import com.quanetro.dxtg.common.drawing.XmlColorModifications;
import com.quanetro.dxtg.common.drawing.text.CharFormat;
import com.quanetro.dxtg.common.drawing.text.FontInfo;
import com.quanetro.dxtg.common.drawing.text.ParaFormat;
import com.quanetro.dxtg.common.drawing.text.SparseCharFormat;
import com.quanetro.dxtg.common.drawing.text.SparseParaFormat;
import com.quanetro.dxtg.common.glue.IntVector;

import java.util.Vector;

/**
 * Base parser shared by the drawing-markup readers. It implements XmlDrawingConstants, so the
 * element, attribute and value byte arrays it matches against are inherited constants, whether
 * written bare or qualified with DrawingPart. Instances hold mutable scratch state and one
 * tokenizer cursor, so one instance parses one stream at a time.
 */
public class DrawingPart implements XmlDrawingConstants{

	/**
	 * Resolves a blip's embed id to a picture path in parseBlipFill. While it is null, blips are
	 * read past and no picture property is set.
	 */
	public XmlRelationshipPart mRelationshipPart;
	/**
	 * Theme used for the major and minor font indices, for line, fill and background style
	 * references, and as an argument to every colour resolution. When it is null, font references
	 * and style references change nothing, and parseCharacterProperties falls back to font index
	 * 0.
	 */
	protected ThemePart mThemePart;
	/**
	 * Colour mapping passed with the theme to each getARGB call. load does not set it; it is read
	 * here and never assigned.
	 */
	protected IntVector mColorMapping;

	/**
	 * Picture table that receives each picture path found in a blip. The zero-based index it
	 * returns, plus one, is the handle stored on the shape.
	 */
	protected PicTable mPicTable;
	/**
	 * Shared font list that parseFont searches by name and appends to. It is null until load runs,
	 * and parseFont dereferences it once a usable typeface is found. Indices into it are stored in
	 * character and paragraph formats.
	 */
	protected Vector mFontMap = null;
	
	/**
	 * Created on the first custom geometry and reused for later ones.
	 */
	protected AutoShapeHelper mShapeHelper = null;
	/**
	 * Single tokenizer that every parse method pulls from, so each parseItem call here advances
	 * the position for all of them.
	 */
	protected XmlTokenizer mTokenizer = new XmlTokenizer();

	/**
	 * The one item the tokenizer refills on each parseItem call. Attributes of the current element
	 * must be read before the next parseItem, because reading replaces them. That is why several
	 * methods handle attributes first and children second.
	 */
	protected XmlTokenizer.Item mParsedItem = new XmlTokenizer.Item();
	/**
	 * Plain holder for three integer components; zero resets all of them to 0.
	 */
	private static class HLSColorInfo {
		int H;
		int L;
		int S;		
		
		public void zero() {
			H = 0;
			L = 0;
			S = 0;
		}
	}
	
	/**
	 * Reused for every bullet colour and zeroed before each parse, so a bullet colour from an
	 * earlier paragraph does not carry over.
	 */
	protected XmlColorData mBulletColorData;
	/**
	 * Scratch colour shared by solid, pattern, gradient, line and text-colour parsing. A nested
	 * call can overwrite it, and parseLine sets it to null to detect whether a colour was parsed,
	 * so read it only straight after the call that filled it.
	 */
	protected XmlColorData mTempXmlColorData;		
	protected XmlColorData mTempXmlColorData2;

	protected HLSColorInfo mHLSColorInfo;
	
	// Shape properties copied from the parent group by mergeGroupFillStyle
	protected static final int[] FILL_PROPS =	{
		0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
		37, 38, 39, 40,
		73, 69, 75, 76, 77, 78, 79, 80, 81
	};	

	/**
	 * Stores the shared font list, theme and picture table. It must run before parsing any markup
	 * with a typeface, which needs the font list, or with an embedded blip, which needs the
	 * picture table. The objects are kept by reference, so fonts added later are visible to every
	 * holder of the same list.
	 */
	public void load(Vector fontMap, ThemePart themePart,PicTable picTable) {
		mFontMap = fontMap;
		mThemePart = themePart;
		mPicTable = picTable;
	}
	
	/**
	 * Reads a list-style element up to the end of tag, storing level n properties in slot n - 1 of
	 * both arrays. Level 1 writes slot 0 without a length check, so both arrays need at least one
	 * entry. Levels 2 to 9 are skipped whole when either array is too short for them. Each level
	 * gets new format objects, so a repeated level replaces the earlier one instead of merging
	 * with it.
	 */
	protected void parseStyleSheet(byte[] tag, SparseParaFormat []paraFormats, SparseCharFormat []charFormats, boolean defMajorFont) {
		boolean foundEnd = false;

		// The loop ends on the matching end tag; if the input runs out first it ends quietly, with
		// no error.
		while (foundEnd == false && mTokenizer.parseItem(mParsedItem)) {
			if (mParsedItem.isEndElement(tag)) {
				foundEnd = true;
			} else if (mParsedItem.isStartElement(DrawingPart.FORMAT_LEVEL_1_ELEMENT)) {
				// Fresh objects per level mean values from a previous stylesheet parse never leak
				// into this one.
				paraFormats[0] = new SparseParaFormat();
				charFormats[0] = new SparseCharFormat();
				parseParagraphProperties(DrawingPart.FORMAT_LEVEL_1_ELEMENT, paraFormats[0], charFormats[0], defMajorFont);
			} else if (mParsedItem.isStartElement(DrawingPart.FORMAT_LEVEL_2_ELEMENT)) {
				// Both arrays are checked because they are indexed in step; for a one-slot pair,
				// level 2 and above are skipped.
				if (paraFormats.length >= 2 && charFormats.length >= 2) {
					paraFormats[1] = new SparseParaFormat();
					charFormats[1] = new SparseCharFormat();
					parseParagraphProperties(DrawingPart.FORMAT_LEVEL_2_ELEMENT, paraFormats[1], charFormats[1], defMajorFont);
				} else {
					mTokenizer.skipElement();
				}
			} else if (mParsedItem.isStartElement(DrawingPart.FORMAT_LEVEL_3_ELEMENT)) {
				if (paraFormats.length >= 3 && charFormats.length >= 3) {
					paraFormats[2] = new SparseParaFormat();
					charFormats[2] = new SparseCharFormat();
					parseParagraphProperties(DrawingPart.FORMAT_LEVEL_3_ELEMENT, paraFormats[2], charFormats[2], defMajorFont);
				} else {
					mTokenizer.skipElement();
				}
			} else if (mParsedItem.isStartElement(DrawingPart.FORMAT_LEVEL_4_ELEMENT)) {
				if (paraFormats.length >= 4 && charFormats.length >= 4) {
					paraFormats[3] = new SparseParaFormat();
					charFormats[3] = new SparseCharFormat();
					parseParagraphProperties(DrawingPart.FORMAT_LEVEL_4_ELEMENT, paraFormats[3], charFormats[3], defMajorFont);
				} else {
					mTokenizer.skipElement();
				}
			} else if (mParsedItem.isStartElement(DrawingPart.FORMAT_LEVEL_5_ELEMENT)) {
				if (paraFormats.length >= 5 && charFormats.length >= 5) {
					paraFormats[4] = new SparseParaFormat();
					charFormats[4] = new SparseCharFormat();
					parseParagraphProperties(DrawingPart.FORMAT_LEVEL_5_ELEMENT, paraFormats[4], charFormats[4], defMajorFont);
				} else {
					mTokenizer.skipElement();
				}
			} else if (mParsedItem.isStartElement(DrawingPart.FORMAT_LEVEL_6_ELEMENT)) {
				if (paraFormats.length >= 6 && charFormats.length >= 6) {
					paraFormats[5] = new SparseParaFormat();
					charFormats[5] = new SparseCharFormat();
					parseParagraphProperties(DrawingPart.FORMAT_LEVEL_6_ELEMENT, paraFormats[5], charFormats[5], defMajorFont);
				} else {
					mTokenizer.skipElement();
				}
			} else if (mParsedItem.isStartElement(DrawingPart.FORMAT_LEVEL_7_ELEMENT)) {
				if (paraFormats.length >= 7 && charFormats.length >= 7) {
					paraFormats[6] = new SparseParaFormat();
					charFormats[6] = new SparseCharFormat();
					parseParagraphProperties(DrawingPart.FORMAT_LEVEL_7_ELEMENT, paraFormats[6], charFormats[6], defMajorFont);
				} else {
					mTokenizer.skipElement();
				}
			} else if (mParsedItem.isStartElement(DrawingPart.FORMAT_LEVEL_8_ELEMENT)) {
				if (paraFormats.length >= 8 && charFormats.length >= 8) {
					paraFormats[7] = new SparseParaFormat();
					charFormats[7] = new SparseCharFormat();
					parseParagraphProperties(DrawingPart.FORMAT_LEVEL_8_ELEMENT, paraFormats[7], charFormats[7], defMajorFont);
				} else {
					mTokenizer.skipElement();
				}
			} else if (mParsedItem.isStartElement(DrawingPart.FORMAT_LEVEL_9_ELEMENT)) {
				if (paraFormats.length >= 9 && charFormats.length >= 9) {
					paraFormats[8] = new SparseParaFormat();
					charFormats[8] = new SparseCharFormat();
					parseParagraphProperties(DrawingPart.FORMAT_LEVEL_9_ELEMENT, paraFormats[8], charFormats[8], defMajorFont);
				} else {
					mTokenizer.skipElement();
				}
			} else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
				mTokenizer.skipElement();
			}
		}		
	}		
	/***************************************************************************
	* Description:
	*	Parses a table style and populates the given TableStyle
	*
	*
	*	Inputs:
	*		TableStyle tblStyle
	*
	*
	* 	Outputs:
	*		None
    ***************************************************************************/	
	protected void parseTableStyle(TableStyle tblStyle) {
		int index;
		
		// The style id must be read before the loop, because the first parseItem replaces the
		// tblStyle start item and its attributes.
		if ((index = mParsedItem.getAttrIndex(DrawingPart.STYLE_ID_ATTR)) >= 0) {
			tblStyle.id = XmlUtils.getAttrValueString(mParsedItem, index);
		}

		// Each band, corner, first/last row and column, and whole-table child passes the cursor to
		// parseTableCellStyles, which returns on that child's end tag with both the render data
		// and character format of the matching TableStyle field filled. The loop ends on the
		// tblStyle end tag or at the end of input.
		while (mTokenizer.parseItem(mParsedItem) && !mParsedItem.isEndElement(DrawingPart.TBL_STYLE_ELEMENT)) {
			if (mParsedItem.isStartElement(DrawingPart.BAND_1_H_ELEMENT)) {
				parseTableCellStyles(DrawingPart.BAND_1_H_ELEMENT, tblStyle.band1H, tblStyle.band1HCharFormat);
			} else if (mParsedItem.isStartElement(DrawingPart.BAND_2_H_ELEMENT)) {
				parseTableCellStyles(DrawingPart.BAND_2_H_ELEMENT, tblStyle.band2H, tblStyle.band2HCharFormat);
			} else if (mParsedItem.isStartElement(DrawingPart.BAND_1_V_ELEMENT)) {
				parseTableCellStyles(DrawingPart.BAND_1_V_ELEMENT, tblStyle.band1V, tblStyle.band1VCharFormat);
			} else if (mParsedItem.isStartElement(DrawingPart.BAND_2_V_ELEMENT)) {
				parseTableCellStyles(DrawingPart.BAND_2_V_ELEMENT, tblStyle.band2V, tblStyle.band2VCharFormat);
			} else if (mParsedItem.isStartElement(DrawingPart.FIRST_COL_ELEMENT)) {
				parseTableCellStyles(DrawingPart.FIRST_COL_ELEMENT, tblStyle.firstCol, tblStyle.firstColCharFormat);
			} else if (mParsedItem.isStartElement(DrawingPart.FIRST_ROW_ELEMENT)) {
				parseTableCellStyles(DrawingPart.FIRST_ROW_ELEMENT, tblStyle.firstRow, tblStyle.firstRowCharFormat);
			} else if (mParsedItem.isStartElement(DrawingPart.LAST_COL_ELEMENT)) {
				parseTableCellStyles(DrawingPart.LAST_COL_ELEMENT, tblStyle.lastCol, tblStyle.lastColCharFormat);
			} else if (mParsedItem.isStartElement(DrawingPart.LAST_ROW_ELEMENT)) {
				parseTableCellStyles(DrawingPart.LAST_ROW_ELEMENT, tblStyle.lastRow, tblStyle.lastRowCharFormat);
			} else if (mParsedItem.isStartElement(DrawingPart.NE_CELL_ELEMENT)) {
				parseTableCellStyles(DrawingPart.NE_CELL_ELEMENT, tblStyle.neCell, tblStyle.neCellCharFormat);
			} else if (mParsedItem.isStartElement(DrawingPart.SE_CELL_ELEMENT)) {
				parseTableCellStyles(DrawingPart.SE_CELL_ELEMENT, tblStyle.seCell, tblStyle.seCellCharFormat);
			} else if (mParsedItem.isStartElement(DrawingPart.SW_CELL_ELEMENT)) {
				parseTableCellStyles(DrawingPart.SW_CELL_ELEMENT, tblStyle.swCell, tblStyle.swCellCharFormat);
			} else if (mParsedItem.isStartElement(DrawingPart.NW_CELL_ELEMENT)) {
				parseTableCellStyles(DrawingPart.NW_CELL_ELEMENT, tblStyle.nwCell, tblStyle.nwCellCharFormat);
			} else if (mParsedItem.isStartElement(DrawingPart.TBL_BG_ELEMENT)) {
				// The table background takes either an inline fill wrapper or a theme fill
				// reference; other children are skipped.
				while (mTokenizer.parseItem(mParsedItem) && !mParsedItem.isEndElement(DrawingPart.TBL_BG_ELEMENT)) {
					if (mParsedItem.isStartElement(DrawingPart.FILL_ELEMENT)) {
						// Several fill kinds may appear inside one fill wrapper. Each writes into
						// the same tblBg, so a later kind overwrites properties an earlier one
						// set.
						while (mTokenizer.parseItem(mParsedItem) && !mParsedItem.isEndElement(DrawingPart.FILL_ELEMENT)) {
							if (mParsedItem.isStartElement(DrawingPart.BLIP_FILL_ELEMENT)) {
								parseBlipFill(false, DrawingPart.BLIP_FILL_ELEMENT, tblStyle.tblBg);
							} else if (mParsedItem.isStartElement(DrawingPart.SOLID_FILL_ELEMENT)) {
								parseSolidFill(DrawingPart.SOLID_FILL_ELEMENT, tblStyle.tblBg);
							} else if (mParsedItem.isStartElement(DrawingPart.GROUP_FILL_ELEMENT)) {
								// groupFill copies fill properties from tblBg's parent group; with
								// no parent group nothing changes.
								mergeGroupFillStyle(tblStyle.tblBg);
							} else if (mParsedItem.isStartElement(DrawingPart.GRAD_FILL_ELEMENT)) {
								parseGradientFill(tblStyle.tblBg);
							} else if (mParsedItem.isEmptyElement(DrawingPart.NO_FILL_ELEMENT)) {
								// noFill writes 0 to the fill flag property, the same value the
								// cell and shape parsers use for it.
								tblStyle.tblBg.setProperty(ShapeRenderData.DFFP_FNOFILLHITTEST, 0, 0);
							}
						}// end of while
					} else if (mParsedItem.isStartElement(DrawingPart.FILL_REF_ELEMENT)) {
						// The fill reference resolves a theme fill style by index; see
						// parseFillRef for how indices of 1001 and above are handled.
						parseFillRef(tblStyle.tblBg, DrawingPart.FILL_REF_ELEMENT);
					} else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
						mTokenizer.skipElement();
					}
				}	
			} else if (mParsedItem.isStartElement(DrawingPart.WHOLE_TBL_ELEMENT)) {
				parseTableCellStyles(DrawingPart.WHOLE_TBL_ELEMENT, tblStyle.wholeTbl, tblStyle.wholeTblCharFormat);
			}
		}	
		
	}
	/***************************************************************************
	* Description:
	*	Parses table style table cells elements
	*	
	*
	*	Inputs:
	*		ShapeRenderData cellStyle
	*		SparseCharFormat charFormat
	*
	*
	* 	Outputs:
	*		None
    ***************************************************************************/	
	protected void parseTableCellStyles(byte[] elementName, ShapeRenderData cellStyle, SparseCharFormat charFormat) {
		// Reads one table part until elementName closes, sending the cell-style child to
		// parseTableCellStyle and the text-style child to parseTableCellTextStyle. Other children
		// are not skipped here, so their inner items are matched by the same tests.
		while (mTokenizer.parseItem(mParsedItem) && !mParsedItem.isEndElement(elementName)) {
			if (mParsedItem.isStartElement(DrawingPart.TC_STYLE_ELEMENT)) {
				parseTableCellStyle(cellStyle);
			} else if (mParsedItem.isStartElement(DrawingPart.TC_TX_STYLE_ELEMENT)) {
				parseTableCellTextStyle(charFormat);
			}
		}			
	}	
	
	/***************************************************************************
	* Description:
	*	Parses table style table cell element
	*	
	*
	*	Inputs:
	*		ShapeRenderData cellStyle
	*	
	*
	*
	* 	Outputs:
	*		None
    ***************************************************************************/	
	protected void parseTableCellStyle(ShapeRenderData cellStyle) {
		// Reads a cell style until tcStyle closes: borders, an inline fill wrapper, or a theme
		// fill reference. The fill branches mirror the table-background ones in parseTableStyle.
		while (mTokenizer.parseItem(mParsedItem) && !mParsedItem.isEndElement(DrawingPart.TC_STYLE_ELEMENT)) {
			// tcBdr may arrive as an empty element, so parseTableCellBorders checks the item type
			// before reading children.
			if (mParsedItem.isStartOrEmptyElement(DrawingPart.TC_BDR_ELEMENT)) {
				parseTableCellBorders(cellStyle);
			} else if (mParsedItem.isStartElement(DrawingPart.FILL_ELEMENT)) {
				while (mTokenizer.parseItem(mParsedItem) && !mParsedItem.isEndElement(DrawingPart.FILL_ELEMENT)) {
					if (mParsedItem.isStartElement(DrawingPart.BLIP_FILL_ELEMENT)) {
						parseBlipFill(false, DrawingPart.BLIP_FILL_ELEMENT, cellStyle);
					} else if (mParsedItem.isStartElement(DrawingPart.SOLID_FILL_ELEMENT)) {
						parseSolidFill(DrawingPart.SOLID_FILL_ELEMENT, cellStyle);
					} else if (mParsedItem.isStartElement(DrawingPart.GROUP_FILL_ELEMENT)) {
						mergeGroupFillStyle(cellStyle);
					} else if (mParsedItem.isStartElement(DrawingPart.GRAD_FILL_ELEMENT)) {
						parseGradientFill(cellStyle);
					} else if (mParsedItem.isEmptyElement(DrawingPart.NO_FILL_ELEMENT)) {
						cellStyle.setProperty(ShapeRenderData.DFFP_FNOFILLHITTEST, 0, 0);
					}
				}// end of while
			} else if (mParsedItem.isStartElement(DrawingPart.FILL_REF_ELEMENT)) {
				parseFillRef(cellStyle, DrawingPart.FILL_REF_ELEMENT);
			}
		}		
	}	
	
	/***************************************************************************
	* Description:
	*	Parses table style border elements
	*	
	*
	*	Inputs:
	*		ShapeRenderData cellStyle	
	*
	*
	*
	* 	Outputs:
	*		None
    ***************************************************************************/	
	protected void parseTableCellBorders(ShapeRenderData cellStyle) {

		// An empty tcBdr has no children, and reading on would consume elements that belong to the
		// caller.
		if (mParsedItem.type != XmlTokenizer.Item.EMPTY_ELEMENT) {
			while (mTokenizer.parseItem(mParsedItem) && !mParsedItem.isEndElement(DrawingPart.TC_BDR_ELEMENT)) {
				if (mParsedItem.isStartElement(DrawingPart.LEFT_ELEMENT)) {
					// Each side is parsed into its own new ShapeRenderData and stored as a complex
					// property keyed by side, with a flag value of 0.
					cellStyle.setComplexPropety(ShapeRenderData.DFFP_TABLE_BORDER_LEFT, parseTableCellBorder(DrawingPart.LEFT_ELEMENT), 0);
				} else if (mParsedItem.isStartElement(DrawingPart.TOP_ELEMENT)) {
					cellStyle.setComplexPropety(ShapeRenderData.DFFP_TABLE_BORDER_TOP, parseTableCellBorder(DrawingPart.TOP_ELEMENT), 0);
				} else if (mParsedItem.isStartElement(DrawingPart.RIGHT_ELEMENT)) {
					cellStyle.setComplexPropety(ShapeRenderData.DFFP_TABLE_BORDER_RIGHT, parseTableCellBorder(DrawingPart.RIGHT_ELEMENT), 0);
				} else if (mParsedItem.isStartElement(DrawingPart.BOTTOM_ELEMENT)) {
					cellStyle.setComplexPropety(ShapeRenderData.DFFP_TABLE_BORDER_BOTTOM, parseTableCellBorder(DrawingPart.BOTTOM_ELEMENT), 0);
				} else if (mParsedItem.isStartElement(DrawingPart.TL_2_BR_ELEMENT)) {
					cellStyle.setComplexPropety(ShapeRenderData.DFFP_TABLE_BORDER_TL_2_BR, parseTableCellBorder(DrawingPart.TL_2_BR_ELEMENT), 0);
				} else if (mParsedItem.isStartElement(DrawingPart.TR_2_BL_ELEMENT)) {
					// The top-right to bottom-left element is stored under the BL_2_TR key, the
					// same diagonal named from the other end.
					cellStyle.setComplexPropety(ShapeRenderData.DFFP_TABLE_BORDER_BL_2_TR, parseTableCellBorder(DrawingPart.TR_2_BL_ELEMENT), 0);
				} else if (mParsedItem.isStartElement(DrawingPart.INSIDE_V_ELEMENT)) {
					cellStyle.setComplexPropety(ShapeRenderData.DFFP_TABLE_BORDER_INSIDE_V, parseTableCellBorder(DrawingPart.INSIDE_V_ELEMENT), 0);
				} else if (mParsedItem.isStartElement(DrawingPart.INSIDE_H_ELEMENT)) {
					cellStyle.setComplexPropety(ShapeRenderData.DFFP_TABLE_BORDER_INSIDE_H, parseTableCellBorder(DrawingPart.INSIDE_H_ELEMENT), 0);
				} else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
					mTokenizer.skipElement();
				}
			}
		}
	}
	
	/**
	 * Builds a fresh render data for one border side from its ln element or its theme lnRef,
	 * reading until parentTag closes. A side with neither child returns an empty render data,
	 * which the caller still stores.
	 */
	protected ShapeRenderData parseTableCellBorder(byte[] parentTag) {
		ShapeRenderData borderData = new ShapeRenderData();
		
		while (mTokenizer.parseItem(mParsedItem) && !mParsedItem.isEndElement(parentTag)) {
			if (mParsedItem.isStartElement(LN_ELEMENT)) {
				// parseLine reads its own ln children up to the ln end tag, so this loop resumes
				// on the next sibling.
				parseLine(borderData);
			} else if (mParsedItem.isStartElement(LN_REF_ELEMENT)) {
				parseLineRef(borderData);
			}
		}
		return borderData;
	}
	
	/***************************************************************************
	* Description:
	*	Parses table style table cell text element
	*	
	*
	*	Inputs:
	*		SparseCharFormat charFormat
	*	
	*
	*
	* 	Outputs:
	*		None
    ***************************************************************************/	
	protected void parseTableCellTextStyle(SparseCharFormat charFormat) {
		int index;
		
		// Bold and italic are read from the tcTxStyle start item before the loop moves the cursor.
		// on sets the flag and off clears it; both mark the flag as used.
		if ((index = mParsedItem.getAttrIndex(DrawingPart.BOLD_ATTR)) >= 0) {
			charFormat.usedFlags |= CharFormat.BOLD;
			if (mParsedItem.isAttrValue(index, DrawingPart.ON_VALUE)) {
				charFormat.flags |= CharFormat.BOLD;
			} else if (mParsedItem.isAttrValue(index, DrawingPart.OFF_VALUE)) {
				charFormat.flags &= ~CharFormat.BOLD;
			} else {
				charFormat.usedFlags |= ~CharFormat.BOLD;
			}
		}
		if ((index = mParsedItem.getAttrIndex(DrawingPart.ITALIC_ATTR)) >= 0) {
			charFormat.usedFlags |= CharFormat.ITALIC;
			if (mParsedItem.isAttrValue(index, DrawingPart.ON_VALUE)) {
				charFormat.flags |= CharFormat.ITALIC;
			} else if (mParsedItem.isAttrValue(index, DrawingPart.OFF_VALUE)) {
				charFormat.flags &= ~CharFormat.ITALIC;
			} else {
				charFormat.usedFlags |= ~CharFormat.ITALIC;
			}
		}
		
		// Children until tcTxStyle closes: a font wrapper, a theme font reference, or a colour
		// element.
		while (mTokenizer.parseItem(mParsedItem) && !mParsedItem.isEndElement(DrawingPart.TC_TX_STYLE_ELEMENT)) {
			if (mParsedItem.isStartElement(DrawingPart.FONT_ELEMENT)) {
				// Only the latin font is used; other script fonts inside the wrapper are skipped
				// whole.
				while (mTokenizer.parseItem(mParsedItem) && !mParsedItem.isEndElement(DrawingPart.FONT_ELEMENT)) {
					if (mParsedItem.isStartElement(DrawingPart.LATIN_ELEMENT)) {
						// parseFont returns 0, not a negative value, when the typeface is missing
						// or starts with '+' or '-', so this branch also runs in that case and
						// points at the first font in the list.
						index = parseFont(mParsedItem);
						if (index >= 0) {
							// The same fontIndex bit that parseFontRef and
							// parseCharacterProperties set.
							charFormat.usedMembers |= SparseCharFormat.USE_FONT_INDEX;
							charFormat.fontIndex = index;
						}
					}else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
						mTokenizer.skipElement();
					}
				}
			} else if (mParsedItem.isStartElement(DrawingPart.FONT_REF_ELEMENT)) {
				// parseFontRef reads the idx attribute and, for a start element, its colour child.
				parseFontRef(charFormat);
			} else if (!mParsedItem.isStartOrEmptyElement(DrawingPart.EXT_LST_ELEMENT)) {
				//need to do color.
				if (mTempXmlColorData == null) {
					// Created lazily and shared with the other colour parsers.
					mTempXmlColorData = new XmlColorData();
				}

				// parseColorAtom reads the colour's modifier children up to the colour's end tag,
				// leaving the cursor there for this loop.
				parseColorAtom(mTempXmlColorData);
				// The colour is resolved to ARGB at once, using the theme and colour mapping
				// current at this point.
				charFormat.textRGB = mTempXmlColorData.getARGB(mThemePart, mColorMapping);
	            
				charFormat.usedMembers |= SparseCharFormat.USE_TEXT_RGB;
			}
		}
		
	}	
	
	/**
	 * Dispatches shape-property children until shapePropTag closes: transform, preset or custom
	 * geometry, line, and the fill kinds. Fills are applied in document order to the same render
	 * data, so each one overwrites properties an earlier one set. Unknown start elements are
	 * skipped whole, so their children are not seen.
	 */
	protected void parseShapeProperties(byte[] shapePropTag, ShapeRenderData shapeRenderData) {
		while (mTokenizer.parseItem(mParsedItem) && !mParsedItem.isEndElement(shapePropTag)) {
			if (mParsedItem.isStartElement(XFORM_ELEMENT)) {
				// The transform sets flips, rotation and the anchor or child rectangle; it reads
				// until its own end tag.
				setShapeAnchor(XFORM_ELEMENT, shapeRenderData);
			} else if (mParsedItem.isStartOrEmptyElement(PRST_GEOM_ELEMENT)) {
				// Preset geometry may be empty or carry an adjust-value list; setShapeGeometry
				// checks the item type.
				setShapeGeometry(shapeRenderData);
			} else if (mParsedItem.isStartOrEmptyElement(CUST_GEOM_ELEMENT)) {
				setCustomGeometry(shapeRenderData);
			} else if (mParsedItem.isStartOrEmptyElement(LINE_ELEMENT)) {
				parseLine(shapeRenderData);
			} else if (mParsedItem.isStartOrEmptyElement(GRAD_FILL_ELEMENT)) {
				parseGradientFill(shapeRenderData);
			} else if (mParsedItem.isEmptyElement(GROUP_FILL_ELEMENT)) {
				// groupFill is honoured only as an empty element; it copies the parent group's
				// fill properties.
				mergeGroupFillStyle(shapeRenderData);
			} else if (mParsedItem.isStartOrEmptyElement(SOLID_FILL_ELEMENT)) {
				parseSolidFill(SOLID_FILL_ELEMENT, shapeRenderData);
			} else if (mParsedItem.isEmptyElement(NO_FILL_ELEMENT)) {
				// noFill writes 0 to the fill flag property, replacing whatever an earlier fill
				// set there.
				shapeRenderData.setProperty(ShapeRenderData.DFFP_FNOFILLHITTEST, 0, 0);
			} else if (mParsedItem.isStartOrEmptyElement(BLIP_FILL_ELEMENT)) {
				// false selects the fill-picture property rather than the shape's own picture.
				parseBlipFill(false, BLIP_FILL_ELEMENT, shapeRenderData);
			} else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
				mTokenizer.skipElement();
			}
		}
	
	}

	/**
	 * Lets AutoShapeHelper read the custGeom markup, then packs its result into three complex
	 * properties: one text rectangle, the path vertices, and the segment list. The vertex and
	 * segment loops index parallel vectors, so mXPoints must be as long as mYPoints and
	 * mSegmentCounts as long as mSegmentTypes.
	 */
	protected void setCustomGeometry(ShapeRenderData shapeRenderData) {
		Rect shapeBounds = new Rect();
		ShapeInfo shapeInfo = new ShapeInfo();
		
		if (mShapeHelper == null) {
			mShapeHelper = new AutoShapeHelper();
		}
		
		// parseCustomShape pulls the custom geometry markup from mTokenizer itself and fills
		// shapeBounds and shapeInfo.
		mShapeHelper.parseCustomShape(mTokenizer, shapeRenderData, shapeBounds, shapeInfo);
		
		// Geometry bounds as 16.16 fixed point
		shapeRenderData.setProperty(ShapeRenderData.DFFP_GEO_LEFT,	shapeBounds.left   << 16, 0);
		// Each bound is shifted into the integer part: a right edge of 21600 becomes 21600 << 16 =
		// 1415577600. A bound above 32767 no longer fits a signed int after the shift.
		shapeRenderData.setProperty(ShapeRenderData.DFFP_GEO_TOP,	shapeBounds.top    << 16, 0);
		shapeRenderData.setProperty(ShapeRenderData.DFFP_GEO_RIGHT,	shapeBounds.right  << 16, 0);
		shapeRenderData.setProperty(ShapeRenderData.DFFP_GEO_BOTTOM,	shapeBounds.bottom << 16, 0);
		
		int num = 1; // hard coded for only 1 text rect

		// --- Text rectangle
		DDataBuffer renderTextRectData = new DDataBuffer();
	    // Layout: the rectangle count, then left, top, right and bottom as ints.
	    renderTextRectData.writeInt(num);
	    renderTextRectData.writeInt(shapeInfo.mTextRect.left);
	    renderTextRectData.writeInt(shapeInfo.mTextRect.top);
	    renderTextRectData.writeInt(shapeInfo.mTextRect.right);
	    renderTextRectData.writeInt(shapeInfo.mTextRect.bottom);
	    
	    shapeRenderData.setComplexPropety(ShapeRenderData.DFFP_TEXT_RECTANGLES, renderTextRectData, 0);
		

	    // num is reused as the vertex count that heads the buffer, followed by x then y for each
	    // point, 1 + 2n ints in all.
	    num = shapeInfo.mXPoints.size();

		// --- Moveto, lineto, curveto points with header of number of points
		DDataBuffer renderData = new DDataBuffer();
	    renderData.writeInt(num);
	    for (int i = 0; i < num; i++) {
	    	renderData.writeInt(shapeInfo.mXPoints.elementAt(i));
	    	renderData.writeInt(shapeInfo.mYPoints.elementAt(i));
	    }
	    
	    shapeRenderData.setComplexPropety(ShapeRenderData.DFFP_P_VERTICES, renderData, 0);

	    // The path type is set to complex alongside the vertex list written just above.
	    shapeRenderData.setProperty(ShapeRenderData.DFFP_SHAPE_PATH, ShapeConstants.SHAPE_PATH_COMPLEX, 0);
	    
	    // --- Segment Types
	    num = shapeInfo.mSegmentTypes.size();

		DDataBuffer renderSegmentTypeData = new DDataBuffer();
	    // After an int count, each segment takes one byte for its type and one short for its
	    // count; the casts drop any higher bits.
	    renderSegmentTypeData.writeInt(num);
	    for (int i=0; i < num; i++) {
	    	renderSegmentTypeData.writeByte((byte)shapeInfo.mSegmentTypes.elementAt(i));
	    	renderSegmentTypeData.writeShort((short)shapeInfo.mSegmentCounts.elementAt(i));
	    }
	    
	    shapeRenderData.setComplexPropety(ShapeRenderData.DFFP_P_SEGMENT_INFO, renderSegmentTypeData, 0);

	    // Clears bits 0x40 and 0x80, the bits setShapeAnchor sets for flipH and flipV.
	    shapeRenderData.shapeFlags  &= ~(0x1  << 6);
	    shapeRenderData.shapeFlags  &= ~(0x1  << 7);
	}


	/**
	 * Reads prstGeom. When prst is present it sets bit 1 of shapeRenderFlags and maps the name
	 * through SHAPE_NAME_HASH to a shape type, with 0 for names not in the table. For a start
	 * element, the avLst guides are then collected as name and formula string pairs into one
	 * vector stored as the adjust-value property.
	 */
	protected void setShapeGeometry(ShapeRenderData shapeRenderData) {
		int index;		
		
		if ((index = mParsedItem.getAttrIndex(PRST_ATTR)) >= 0) {
			shapeRenderData.shapeRenderFlags |= 1;
			String name = XmlUtils.getAttrValueString(mParsedItem, index);
			// The table values are Integers; auto-unboxing assigns the int.
			Integer id = (Integer) AutoShapeHelper.SHAPE_NAME_HASH.get(name);
			if (id == null) {
				shapeRenderData.shapeType = 0;
			} else {
				shapeRenderData.shapeType = id; 
			}
		}
	
		// An empty prstGeom has no children, and reading on would consume siblings of the caller.
		if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
			// This loop stops on the prstGeom end tag or at the end of input; avLst is gathered
			// and any other child is skipped whole.
			while (mTokenizer.parseItem(mParsedItem)) {
				if (mParsedItem.isStartElement(AVLST_ELEMENT)) {
					// A fresh vector per avLst; an avLst without guides still stores an empty
					// vector.
					Vector adjValues = new Vector();
					while (mTokenizer.parseItem(mParsedItem) && !mParsedItem.isEndElement(AVLST_ELEMENT)) {
						if (mParsedItem.isEmptyElement(GUIDE_ELEMENT)) {
							String[] nameValPair = new String[2];	
							
							index = mParsedItem.getAttrIndex(NAME_ATTR);
							nameValPair[0] = XmlUtils.getAttrValueString(mParsedItem, index);
							// A guide without a formula ends the method at once, so this geometry
							// gets no adjust-value property.
							if ((index = mParsedItem.getAttrIndex(FORMULA_ATTR)) >= 0) {
								nameValPair[1] = XmlUtils.getAttrValueString(mParsedItem, index);
							} else {
								//error - there is no formula for the guide attribute
								return;
							}
							adjValues.addElement(nameValPair);
						}
					}
					// Stored as a complex property; each element is a two-entry String array of
					// name then formula.
					shapeRenderData.setComplexPropety(ShapeRenderData.DFFP_ADJUST_VALUE, adjValues, 0);

				} else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
					mTokenizer.skipElement();
				} else if (mParsedItem.isEndElement(PRST_GEOM_ELEMENT)) {
					break;
				}
			}			
		}	
		
	}

	/**
	 * Reads a transform element: flip and rotation from the start item's attributes, then off,
	 * ext, chOff and chExt children until anchorTag closes. Offsets and extents are combined into
	 * the anchor and group rectangles only when the matching off or chOff flag bit is set. Missing
	 * values default to 0.
	 */
	protected void setShapeAnchor(byte[] anchorTag, ShapeRenderData shapeRenderData) {
		int index;
		int cx = 0, cy = 0, x = 0, y = 0;
		int chx = 0, chy = 0, chcx = 0, chcy = 0;
		
		if ((index = mParsedItem.getAttrIndex(FLIPH_ATTR)) >= 0) {
			if (XmlUtils.parseIntAttrValue(mParsedItem, index) != 0) {
				// Bit 0x40 records flipH and 0x80 records flipV; any non-zero integer value turns
				// the bit on.
				shapeRenderData.shapeFlags |= 0x40;
			}
		}
		if ((index = mParsedItem.getAttrIndex(FLIPV_ATTR)) >= 0) {
			if (XmlUtils.parseIntAttrValue(mParsedItem, index) != 0) {
				shapeRenderData.shapeFlags |= 0x80;
			}
		}
		if ((index = mParsedItem.getAttrIndex(ROT_ATTR)) >= 0) {
			// Scales by 65536 / 60000, the factor parseGradientFill uses for angles in 1/60000
			// degree: 5400000 gives 5898240, which is 90 << 16.
			double xmlRotVal = XmlUtils.parseIntAttrValue(mParsedItem, index) * 1.09226666667; 
			shapeRenderData.setProperty(ShapeRenderData.DFFP_ROTATION, (int)xmlRotVal, 0);
		}

		while (mTokenizer.parseItem(mParsedItem) && !mParsedItem.isEndElement(anchorTag)) {
			if (mParsedItem.isEmptyElement(EXT_ELEMENT)) {
				if ((index = mParsedItem.getAttrIndex(CX_ATTR)) >= 0) {
					cx = XmlUtils.parseIntAttrValue(mParsedItem, index);
				}
				if ((index = mParsedItem.getAttrIndex(CY_ATTR)) >= 0) {
					cy = XmlUtils.parseIntAttrValue(mParsedItem, index);
				}
			} else if (mParsedItem.isEmptyElement(OFF_ELEMENT)) {
				// Bit 2 records that an offset was present. An ext without an off does not produce
				// an anchor, though the bit may already be set from earlier parsing.
				shapeRenderData.shapeRenderFlags |= 2;
				if ((index = mParsedItem.getAttrIndex(X_ATTR)) >= 0) {
					x = XmlUtils.parseIntAttrValue(mParsedItem, index);
				}
				if ((index = mParsedItem.getAttrIndex(Y_ATTR)) >= 0) {
					y = XmlUtils.parseIntAttrValue(mParsedItem, index);
				}
			} else if (mParsedItem.isEmptyElement(CH_EXT_ELEMENT)) {
				if ((index = mParsedItem.getAttrIndex(CX_ATTR)) >= 0) {
					chcx = XmlUtils.parseIntAttrValue(mParsedItem, index);
				}
				if ((index = mParsedItem.getAttrIndex(CY_ATTR)) >= 0) {
					chcy = XmlUtils.parseIntAttrValue(mParsedItem, index);
				}
			} else if (mParsedItem.isEmptyElement(CH_OFF_ELEMENT)) {
				// Bit 0x10 records a child offset and enables the group rectangle below.
				shapeRenderData.shapeRenderFlags |= 0x10;
				if ((index = mParsedItem.getAttrIndex(X_ATTR)) >= 0) {
					chx = XmlUtils.parseIntAttrValue(mParsedItem, index);
				}
				if ((index = mParsedItem.getAttrIndex(Y_ATTR)) >= 0) {
					chy = XmlUtils.parseIntAttrValue(mParsedItem, index);
				}
			}else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
				mTokenizer.skipElement();
			}
		}
		// Without a parent group the EMU values are converted, and each term is converted
		// separately: x 914400 and cx 457200 give left 576 and right 576 + 288 = 864.
		if ((shapeRenderData.shapeRenderFlags & 2) != 0) {
			if (shapeRenderData.parGroupShapeRenderData == null) {
				shapeRenderData.anchorTop	 = convertEmuToMasterCoord(y);
				shapeRenderData.anchorLeft	 = convertEmuToMasterCoord(x);
				shapeRenderData.anchorRight	 = convertEmuToMasterCoord(x) + convertEmuToMasterCoord(cx);
				shapeRenderData.anchorBottom = convertEmuToMasterCoord(y) + convertEmuToMasterCoord(cy);
			} else {
				// Inside a group the values are kept as read, without conversion.
				shapeRenderData.anchorLeft = x;
				shapeRenderData.anchorTop = y;
				shapeRenderData.anchorRight = x + cx;
				shapeRenderData.anchorBottom = y + cy;
			}
		}
		if ((shapeRenderData.shapeRenderFlags & 0x10) != 0) {
			// The child rectangle is stored raw; a missing chExt leaves it zero-sized at the child
			// offset.
			shapeRenderData.groupLeft	= chx;
			shapeRenderData.groupTop	 = chy;
			shapeRenderData.groupRight	= chx + chcx;
			shapeRenderData.groupBottom	 = chy + chcy;
		}
	}
	
	/***************************************************************************
	* Description:
	*	Parses font ref element
	*	
	*
	*	Inputs:
	*		SparseCharFormat charFormat
	*
	*
	* 	Outputs:
	*		None
    ***************************************************************************/	
	protected void parseFontRef(SparseCharFormat charFormat) {
		int index;
		
		// minor or major picks the theme's font index and marks it used; any other value, or no
		// theme, leaves fontIndex and its used bit unchanged.
		if ((index = mParsedItem.getAttrIndex(IDX_ATTR)) >= 0) {
			if (mThemePart != null) {
				if (mParsedItem.isAttrValue(index, FONT_IDX_MINOR)) {
					charFormat.usedMembers |= SparseCharFormat.USE_FONT_INDEX;
					charFormat.fontIndex = mThemePart.getMinorFont();
				}else if (mParsedItem.isAttrValue(index, FONT_IDX_MAJOR)) {
					charFormat.usedMembers |= SparseCharFormat.USE_FONT_INDEX;
					charFormat.fontIndex = mThemePart.getMajorFont(); 
				}
			}
		}	
		
		
		// Only a start element can carry a colour child, so an empty fontRef sets no text colour.
		// A local XmlColorData is used, leaving the shared scratch untouched.
		if (mParsedItem.isStartElement(FONT_REF_ELEMENT)) {
			XmlColorData styleColor = new XmlColorData();
			styleColor.zero();
			// parseColorData reads through the fontRef end tag, leaving the cursor there for the
			// caller.
			parseColorData(FONT_REF_ELEMENT, styleColor);
			charFormat.usedMembers |= SparseCharFormat.USE_TEXT_RGB;
			charFormat.textRGB = styleColor.getARGB(mThemePart, mColorMapping);
		}		
	}
	
	/**
	 * Copies each FILL_PROPS entry that the parent group has set onto shape, keeping the entry's
	 * simple or complex kind. A shape without a parent group is left unchanged, and properties the
	 * group has not set are not cleared on the shape.
	 */
	protected void mergeGroupFillStyle(ShapeRenderData shape) {
		ShapeRenderData group = shape.parGroupShapeRenderData;
		
		if (group != null) {
			for (int i = 0; i < FILL_PROPS.length; i++) {
				if (group.isPropSet(FILL_PROPS[i])) {
					if (group.isPropComplex(FILL_PROPS[i])) {
						// The group's complex value is handed to setComplexPropety as returned by
						// getComplexProperty.
						shape.setComplexPropety(FILL_PROPS[i], group.getComplexProperty(FILL_PROPS[i]), 0);
					} else {
						shape.setProperty(FILL_PROPS[i], group.getProperty(FILL_PROPS[i]), 0);
					}
				}
			}
		}
	}
	
	/***************************************************************************
	* Description:
	*	Parses line ref data
	*
	*
	*	Inputs:
	*		ShapeRenderData shapeRenderData
	*
	*
	*
	* 	Outputs:
	*		None
    ***************************************************************************/	
	protected void parseLineRef(ShapeRenderData shapeRenderData) {
		XmlColorData styleColor = null;
		
		// styleColor stays null when idx is missing or negative or there is no theme; the skip
		// below depends on that.
		int index = mParsedItem.getAttrIndex(IDX_ATTR);
		if (index >= 0) {
			int idx = XmlUtils.parseIntAttrValue(mParsedItem, index);
			if (idx >= 0) {	
				if (mThemePart != null) {
					styleColor = new XmlColorData();
					styleColor.zero();
					// parseColorData consumes the lnRef children through its end tag, so the
					// element must not be skipped afterwards.
					parseColorData(LN_REF_ELEMENT, styleColor);
					// The theme applies line style idx to the render data, given the parsed colour
					// and the current colour mapping.
					mThemePart.processLineRef(idx, shapeRenderData, styleColor, mColorMapping);
				}
			}	
		}		
		
		//Nothing was parsed, so skip this element.
		if (styleColor == null && mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
			mTokenizer.skipElement();
		}
	}
	
	/**
	 * Same flow as parseLineRef but for fill references, with the end tag given by parentElement
	 * so the same code serves different fill-reference elements. Indices of 1001 and above select
	 * background fill style idx - 1000, so 1002 becomes 2; lower indices select a fill style.
	 */
	protected void parseFillRef(ShapeRenderData shapeRenderData, byte[] parentElement) {
		XmlColorData styleColor = null;

		int index = mParsedItem.getAttrIndex(IDX_ATTR);
		if (index >= 0) {
			int idx = XmlUtils.parseIntAttrValue(mParsedItem, index);
			if (idx >= 0) {
				if (mThemePart != null) {
					styleColor = new XmlColorData();
					styleColor.zero();
					// The colour child is consumed here, through parentElement's end tag.
					parseColorData(parentElement, styleColor);
					if (idx >= 1001) {
						idx = idx - 1000;
						mThemePart.processBgFillRef(idx, shapeRenderData, styleColor, mColorMapping);
					} else {
						mThemePart.processFillRef(idx, shapeRenderData, styleColor, mColorMapping);
					}
				}
			}	
		}
		//Nothing was parsed, so skip this element.
		if (styleColor == null && mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
			// Reached only when no colour parse consumed the body, for example with no theme or a
			// negative idx.
			mTokenizer.skipElement();
		}
	}
	
	/**
	 * Handles the background reference element. Unlike parseFillRef, the index goes to
	 * processBgFillRef as read, without subtracting 1000.
	 */
	protected void parseBgFillRef(ShapeRenderData shapeRenderData) {
		XmlColorData styleColor = null;

		int index = mParsedItem.getAttrIndex(IDX_ATTR);
		if (index >= 0) {
			int idx = XmlUtils.parseIntAttrValue(mParsedItem, index);
			if (idx >= 0) {
				if (mThemePart != null) {
					styleColor = new XmlColorData();
					styleColor.zero();
					parseColorData(BG_REF_ELEMENT, styleColor);
					mThemePart.processBgFillRef(idx, shapeRenderData, styleColor, mColorMapping);
				}
			}	
		}
		//Nothing was parsed, so skip this element.
		if (styleColor == null && mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
			mTokenizer.skipElement();
		}
	}
	
	/**
	 * Fills paraFormat from a level or paragraph properties element until tag closes; its defRPr
	 * child fills charFormat. Attributes are read first, then children, since parseItem replaces
	 * the current item. Unknown start elements are skipped whole.
	 */
	protected void parseParagraphProperties(byte[] tag, SparseParaFormat paraFormat, SparseCharFormat charFormat, boolean defMajorFont) {
		boolean foundEnd = false;
		int idx = 0;

		// Line spacing 100 and default tab size 576 are preset without their used bits, so they
		// are fallbacks. 576 equals convertEmuToMasterCoord(914400).
		paraFormat.lineSpacing = 100;
		paraFormat.defaultTabsSize = 576;
		
		for (int i = 0; i < mParsedItem.attributeCount; i++) {
			if (mParsedItem.isAttrName(i, DrawingPart.ALGN_ATTR)) {
				setAlignment(mParsedItem, i, paraFormat);
			} else if (mParsedItem.isAttrName(i, DrawingPart.LEFT_MARGIN_ATTR)) {
				paraFormat.usedMembers |= SparseParaFormat.USE_LEFT_INDENT;
				// marL, indent and defTabSz are EMU converted to master coordinates: 457200
				// becomes 288.
				paraFormat.leftIndent = convertEmuToMasterCoord(XmlUtils.parseIntAttrValue(mParsedItem, i));
			} else if (mParsedItem.isAttrName(i, DrawingPart.INDENT_ATTR)) {
				paraFormat.usedMembers |= SparseParaFormat.USE_FIRST_LINE_INDENT;
				paraFormat.firstLineIndent = convertEmuToMasterCoord(XmlUtils.parseIntAttrValue(mParsedItem, i));
			} else if (mParsedItem.isAttrName(i, DrawingPart.DEFAULT_TABSIZE_ATTR)) {
				paraFormat.usedMembers |= SparseParaFormat.USE_DEFAULT_TAB_SIZE;
				paraFormat.defaultTabsSize = convertEmuToMasterCoord(XmlUtils.parseIntAttrValue(mParsedItem, i));
			}
		}
		
		
		// An empty element has no body; reading on would consume siblings.
		if (mParsedItem.isEmptyElement(tag)) {
			foundEnd = true;
		} 	
		
		while (foundEnd == false && mTokenizer.parseItem(mParsedItem)) {
			if (mParsedItem.isEndElement(tag)) {
				foundEnd = true;
			} else if (mParsedItem.isStartElement(DrawingPart.LINE_SPACE_ELEMENT)) {
				paraFormat.usedMembers |= SparseParaFormat.USE_LINE_SPACING;
				// parseSpacing reads the spcPct or spcPts child and returns on the matching end
				// tag.
				paraFormat.lineSpacing = parseSpacing(DrawingPart.LINE_SPACE_ELEMENT);
			} else if (mParsedItem.isStartElement(DrawingPart.SPACE_BEFORE_ELEMENT)) {
				paraFormat.usedMembers |= SparseParaFormat.USE_SPACE_BEFORE;
				paraFormat.spaceBefore = parseSpacing(DrawingPart.SPACE_BEFORE_ELEMENT);
			} else if (mParsedItem.isStartElement(DrawingPart.SPACE_AFTER_ELEMENT)) {
				paraFormat.usedMembers |= SparseParaFormat.USE_SPACE_AFTER;
				paraFormat.spaceAfter = parseSpacing(DrawingPart.SPACE_AFTER_ELEMENT);
			} else if (mParsedItem.isStartElement(DrawingPart.TAB_LIST_ELEMENT)) {
				// Tab stops are skipped whole, so no tab positions are kept.
				mTokenizer.skipElement();
			} else if (mParsedItem.isStartOrEmptyElement(DEF_CHAR_FMT_ELEMENT)) {
				// Runs for empty and start forms; parseCharacterProperties stops at once for an
				// empty one after reading its attributes.
				parseCharacterProperties(DEF_CHAR_FMT_ELEMENT, charFormat, defMajorFont);
			} else if (mParsedItem.isEmptyElement(DrawingPart.BULLET_CHAR_ELEMENT)) {
				// buChar turns the bullet on and marks it used; the symbol itself is optional.
				paraFormat.usedFlags |= ParaFormat.HAS_BULLET;
				paraFormat.flags |= ParaFormat.HAS_BULLET;
				
				if ((idx = mParsedItem.getAttrIndex(DrawingPart.CHAR_VALUE)) >= 0) {	//bullet symbol
					// Decoded from the raw UTF-8 bytes at the attribute's recorded position and
					// length; only the first character is kept.
					String temp = XmlUtils.getStringFromUTF8Bytes(mParsedItem.rawData, mParsedItem.attrValuePos[idx], mParsedItem.attrValueLen[idx]);
					paraFormat.usedMembers |= SparseParaFormat.USE_BULLET_CHAR;
					paraFormat.bulletChar = temp.charAt(0);
				} 
			} else if (mParsedItem.isEmptyElement(AUTONUM_ELEMENT)) {
				paraFormat.usedFlags |= ParaFormat.HAS_AUTO_NUMBER;
				paraFormat.flags |= ParaFormat.HAS_AUTO_NUMBER;
				
				// An unrecognised type leaves numberingType as it was.
				if ((idx = mParsedItem.getAttrIndex(TYPE_VALUE)) >= 0) {	//autonumbering type
					setAutoNumberingType(mParsedItem, idx, paraFormat);
				} 
				if ((idx = mParsedItem.getAttrIndex(START_AT_VALUE)) >= 0) {
					// startAt is stored without a used bit or range check.
					paraFormat.numberingStart = XmlUtils.parseIntAttrValue(mParsedItem, idx);
				}
				
			} else if (mParsedItem.isStartOrEmptyElement(PIC_BULLET_ELEMENT)) {
				//Picture bullets are not supported
				if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
					mTokenizer.skipElement();
				}
			} else if (mParsedItem.isEmptyElement(BULLET_FONT_ELEMENT)) {
				paraFormat.usedFlags |= ParaFormat.HAS_BULLET_FONT;
				paraFormat.flags |= ParaFormat.HAS_BULLET_FONT;
				paraFormat.usedMembers |= SparseParaFormat.USE_BULLET_FONT_INDEX;
				// parseFont returns 0 when the typeface is unusable, so the bullet font then
				// points at the first entry in the font list.
				paraFormat.bulletFontIndex = parseFont(mParsedItem);
			} else if (mParsedItem.isEmptyElement(BULLET_SIZE_FONT_PCT_ELEMENT)) {
				if ((idx = mParsedItem.getAttrIndex(VAL_VALUE)) >= 0) {
					paraFormat.usedFlags |= ParaFormat.HAS_BULLET_SIZE;
					paraFormat.flags |= ParaFormat.HAS_BULLET_SIZE;
					paraFormat.usedMembers |= SparseParaFormat.USE_BULLET_SIZE;
					paraFormat.bulletSize = XmlUtils.parseIntAttrValue(mParsedItem, idx);
					// val is in thousandths of a percent: 75000 becomes 75.
					paraFormat.bulletSize /= 1000; //value is 1000th of a percentage
				}
			} else if (mParsedItem.isEmptyElement(BULLET_SIZE_POINTS_ELEMENT)) {
				if ((idx = mParsedItem.getAttrIndex(VAL_VALUE)) >= 0) {
					paraFormat.usedFlags |= ParaFormat.HAS_BULLET_SIZE;
					paraFormat.flags |= ParaFormat.HAS_BULLET_SIZE;
					paraFormat.usedMembers |= SparseParaFormat.USE_BULLET_SIZE;
					paraFormat.bulletSize = XmlUtils.parseIntAttrValue(mParsedItem, idx);
					// Point sizes are stored as a negative number of eighths of a point: 1200
					// becomes -(1200 << 3) / 100 = -96, while the percent branch stores a positive
					// value.
					paraFormat.bulletSize = -paraFormat.bulletSize << 3;
					paraFormat.bulletSize /= 100; //value is 100th of a point
				}
			} else if (mParsedItem.isEmptyElement(BULLET_NONE_ELEMENT)) {
				// buNone marks both bullet and autonumber as used with both flags clear, so both
				// are recorded as explicitly off.
				paraFormat.usedFlags |= ParaFormat.HAS_BULLET;
				paraFormat.usedFlags |= ParaFormat.HAS_AUTO_NUMBER;
				paraFormat.flags &= ~ParaFormat.HAS_BULLET;
				paraFormat.flags &= ~ParaFormat.HAS_AUTO_NUMBER;
			} else if (mParsedItem.isStartElement(BULLET_COLOR_ELEMENT)) {
				if (mBulletColorData == null) {
					mBulletColorData = new XmlColorData();
				}
				// Zeroed each time, so a bullet colour element with no colour atom does not reuse
				// the previous bullet's colour.
				mBulletColorData.zero();
				parseColorData(BULLET_COLOR_ELEMENT, mBulletColorData);
				
				paraFormat.usedFlags |= ParaFormat.HAS_BULLET_COLOR;
				paraFormat.flags |= ParaFormat.HAS_BULLET_COLOR;
				paraFormat.usedMembers |= SparseParaFormat.USE_BULLET_COLOR;
                // Resolved to ARGB at once, with the theme and mapping current at this point.
                paraFormat.bulletColor = mBulletColorData.getARGB(mThemePart, mColorMapping);
			} else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
				mTokenizer.skipElement();
			}
		}
	}

	/***************************************************************************
	* Description:
	*	Parses character properties into charFormat
	*
	*
	* 	Outputs:
	*		true if the run has a hyperlink
    ***************************************************************************/	
	protected boolean parseCharacterProperties(byte[] tag, SparseCharFormat charFormat, boolean defMajorFont) {
		boolean foundEnd = false;
		int idx = 0;
		boolean runHasLink = false;
		
		
		// Defaults set without used bits: doublePointSize 36, and the theme's major or minor font
		// per defMajorFont, or index 0 without a theme.
		charFormat.doublePointSize = 36;
		charFormat.fontIndex = 0;
		if (mThemePart != null) {
			if (defMajorFont) {
				charFormat.fontIndex = mThemePart.getMajorFont();
			} else {
				charFormat.fontIndex = mThemePart.getMinorFont();
			}
		}
		// Attributes are read before the loop below replaces the current item.
		for (int i = 0; i < mParsedItem.attributeCount; i++) {
			if (mParsedItem.isAttrName(i, DrawingPart.BOLD_ATTR)) {
				// Bold and italic are marked used for any value but set only for the value one;
				// another value does not clear a flag already set.
				charFormat.usedFlags |= CharFormat.BOLD;
				if (mParsedItem.isAttrValue(i, ONE_VALUE)) {
					charFormat.flags |= CharFormat.BOLD;
				}
			} else if (mParsedItem.isAttrName(i, DrawingPart.ITALIC_ATTR)) {
				charFormat.usedFlags |= CharFormat.ITALIC;
				if (mParsedItem.isAttrValue(i, ONE_VALUE)) {
					charFormat.flags |= CharFormat.ITALIC;
				}
			} else if (mParsedItem.isAttrName(i, DrawingPart.UNDERLINE_ATTR)) {
				charFormat.usedMembers |= SparseCharFormat.USE_UNDERLINE;
				setUnderlineType(mParsedItem, i, charFormat);
			} else if (mParsedItem.isAttrName(i, DrawingPart.SIZE_ATTR)) {
				charFormat.usedMembers |= SparseCharFormat.USE_DOUBLE_POINT_SIZE;
				// sz is in hundredths of a point; doubling then dividing gives twice the point
				// size, so 1800 becomes 36, equal to the default.
				charFormat.doublePointSize = XmlUtils.parseIntAttrValue(mParsedItem, i);
				charFormat.doublePointSize *= 2;
				charFormat.doublePointSize /= 100;
			} else if (mParsedItem.isAttrName(i, DrawingPart.STRIKE_ATTR)) {
				// Any strike value marks the strike flags used; only sngStrike or dblStrike also
				// sets a flag.
				charFormat.usedFlags |= 0xc;
				if (mParsedItem.isAttrValue(i, DrawingPart.SNG_STRIKE)) {
					charFormat.flags |= CharFormat.STRIKETHROUGH;
				} else if (mParsedItem.isAttrValue(i, DrawingPart.DBL_STRIKE)) {
					charFormat.flags |= CharFormat.DOUBLE_STRIKETHROUGH;
				}
			} else if (mParsedItem.isAttrName(i, DrawingPart.CAP_ATTR)) {
				// Any cap value marks the cap flags used; only all or small also sets a flag.
				charFormat.usedFlags |= 0xc0;
				if (mParsedItem.isAttrValue(i, DrawingPart.CAP_ALL)) {
					charFormat.flags |= CharFormat.ALL_CAPS;
				} else if (mParsedItem.isAttrValue(i, DrawingPart.CAP_SMALL)) {
					charFormat.flags |= CharFormat.SMALL_CAPS;
				}
			}
		}
		
		
		// An empty element has no children to read.
		if (mParsedItem.isEmptyElement(tag)) {
			foundEnd = true;
		} 
		
		while (foundEnd == false && mTokenizer.parseItem(mParsedItem)) {
			if (mParsedItem.isEndElement(tag)) {
				foundEnd = true;	
			} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.LATIN_ELEMENT)) {
				// parseFont returns 0 or more, so this branch runs for every latin element,
				// setting index 0 when the typeface is unusable.
				idx = parseFont(mParsedItem);
				if (idx >= 0) {
					charFormat.usedMembers |= SparseCharFormat.USE_FONT_INDEX;
					charFormat.fontIndex = idx;
				}
			} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.COMPLEX_FONT_ELEMENT) ||
					   mParsedItem.isStartOrEmptyElement(DrawingPart.EAST_ASIAN_FONT_ELEMENT) ||
					   mParsedItem.isStartOrEmptyElement(DrawingPart.SYMBOL_FONT_ELEMENT)) {
				// Complex-script, East Asian and symbol fonts are ignored.
				mTokenizer.skipElement();
			} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.SOLID_FILL_ELEMENT)) {
				if (mTempXmlColorData == null) {
					mTempXmlColorData = new XmlColorData();
				}
				// Zeroed so the type flags and modifiers of an earlier colour do not mix into this
				// one.
				mTempXmlColorData.zero();
				
				parseColorData(DrawingPart.SOLID_FILL_ELEMENT, mTempXmlColorData);

				// In the scheme case textRGB is left as it was, yet USE_TEXT_RGB is still set
				// below.
				if ((mTempXmlColorData.typeOfColorFlags & XmlColorData.XML_BG_COLOR_TYPE_SCHEME_CLR) != 0) { //scheme color is kept for later resolution
					charFormat.flags |= CharFormat.HAS_XML_COLOR_SCHEME;
					// A new XmlColorData gets a copy, because the scratch object is reused by
					// later parses.
					charFormat.xmlColorData = new XmlColorData();
					charFormat.xmlColorData.copy(mTempXmlColorData);
				} else { //store regular color
					charFormat.textRGB = mTempXmlColorData.getARGB(mThemePart, mColorMapping);
				}
	            charFormat.usedMembers |= SparseCharFormat.USE_TEXT_RGB;
			} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.HLINK_CLICK_ELEMENT)) {
				// Only the presence of hlinkClick is reported; its target is not read here.
				runHasLink = true;
               if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
           			mTokenizer.skipElement();
               }
			}  else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
				mTokenizer.skipElement();
			}
		}
        
		// true when any hlinkClick child was seen, which lets the caller treat the run as a link.
		return runHasLink;
	}
	
	/***************************************************************************
	* Description:
	*	This function parses Underline Type
	*
	*
	*	Inputs:
	*		tokenItem - token item from the tokenizer.
	*
	*
	*	Outputs:
	*		charFormat - character format
    ***************************************************************************/	
	protected void setUnderlineType(XmlTokenizer.Item tokenItem, int attrIdx, SparseCharFormat charFormat) {
		
        // Maps the u attribute value to an underline style by byte comparison, one value per
        // branch in this order.
        if (tokenItem.isAttrValue(attrIdx, DrawingPart.NONE_UNDERLINE)) {
            charFormat.underline = CharFormat.UNDERLINE_NONE;
        } else if (tokenItem.isAttrValue(attrIdx, DrawingPart.SINGLE_UNDERLINE)) {
            charFormat.underline = CharFormat.UNDERLINE_SINGLE;
        } else if (tokenItem.isAttrValue(attrIdx, DrawingPart.WORDS_UNDERLINE)) {
            charFormat.underline = CharFormat.UNDERLINE_BY_WORD;
        } else if (tokenItem.isAttrValue(attrIdx, DrawingPart.DOUBLE_UNDERLINE)) {
            charFormat.underline = CharFormat.UNDERLINE_DOUBLE;
        } else if (tokenItem.isAttrValue(attrIdx, DrawingPart.DOTTED_UNDERLINE)) {
            charFormat.underline = CharFormat.UNDERLINE_DOT;
        } else if (tokenItem.isAttrValue(attrIdx, DrawingPart.HEAVY_UNDERLINE)) {
            charFormat.underline = CharFormat.UNDERLINE_THICK;
        } else if (tokenItem.isAttrValue(attrIdx, DrawingPart.DASH_UNDERLINE)) {
            charFormat.underline = CharFormat.UNDERLINE_DASH;
        } else if (tokenItem.isAttrValue(attrIdx, DrawingPart.DOT_DASH_UNDERLINE)) {
            charFormat.underline = CharFormat.UNDERLINE_DOT_DASH;
        } else if (tokenItem.isAttrValue(attrIdx, DrawingPart.DOT_DOT_DASH_UNDERLINE)) {
            charFormat.underline = CharFormat.UNDERLINE_DOT_DOT_DASH;
        } else if (tokenItem.isAttrValue(attrIdx, DrawingPart.WAVY_UNDERLINE)) {
            charFormat.underline = CharFormat.UNDERLINE_WAVY;
        } else if (tokenItem.isAttrValue(attrIdx, DrawingPart.DOTTED_HEAVY_UNDERLINE)) {
            charFormat.underline = CharFormat.UNDERLINE_THICK_DOT;
        } else if (tokenItem.isAttrValue(attrIdx, DrawingPart.DASH_HEAVY_UNDERLINE)) {
            charFormat.underline = CharFormat.UNDERLINE_THICK_DASH;
        } else if (tokenItem.isAttrValue(attrIdx, DrawingPart.DOT_DASH_HEAVY_UNDERLINE)) {
            charFormat.underline = CharFormat.UNDERLINE_THICK_DOT_DASH;
        } else if (tokenItem.isAttrValue(attrIdx, DrawingPart.DOT_DOT_DASH_HEAVY_UNDERLINE)) {
            charFormat.underline = CharFormat.UNDERLINE_THICK_DOT_DOT_DASH;
        } else if (tokenItem.isAttrValue(attrIdx, DrawingPart.WAVY_HEAVY_UNDERLINE)) {
            charFormat.underline = CharFormat.UNDERLINE_THICK_WAVY;
        } else if (tokenItem.isAttrValue(attrIdx, DrawingPart.DASH_LONG_UNDERLINE)) {
            charFormat.underline = CharFormat.UNDERLINE_LONG_DASH;
        } else if (tokenItem.isAttrValue(attrIdx, DrawingPart.WAVY_DOUBLE_UNDERLINE)) {
            charFormat.underline = CharFormat.UNDERLINE_DOUBLE_WAVY;
        } else if (tokenItem.isAttrValue(attrIdx, DrawingPart.DASH_LONG_HEAVY_UNDERLINE)) {
            charFormat.underline = CharFormat.UNDERLINE_THICK_LONG_DASH;
        } else {
            // Any value not listed above becomes single underline.
            charFormat.underline = CharFormat.UNDERLINE_SINGLE;
        }
		
	}
	/***************************************************************************
	* Description:
	*	sets auto numbering type
	*
	*
	*	Inputs:
	*		tokenItem - token item from the tokenizer.
	*		attrIdx   - token attribute index
	*
	*
	*	Outputs:
	*		paraFormat - paragraph format
    ***************************************************************************/	
	protected void setAutoNumberingType(XmlTokenizer.Item tokenItem, int attrIdx, SparseParaFormat paraFormat) {
        // Unknown values leave numberingType as it was. The order of this chain matches the order
        // of getAutoNumberingXmlType's list, so the two should be changed together.
        if (tokenItem.isAttrValue(attrIdx, ALPHA_LC_PERIOD)) {
            paraFormat.numberingType = ParaFormat.AUTONUM_TYPE_a;
        } else if (tokenItem.isAttrValue(attrIdx, ALPHA_UC_PERIOD)) {
            paraFormat.numberingType = ParaFormat.AUTONUM_TYPE_A;
        } else if (tokenItem.isAttrValue(attrIdx, ARABIC_PAREN_R)) {
            paraFormat.numberingType = ParaFormat.AUTONUM_TYPE_1P;
        } else if (tokenItem.isAttrValue(attrIdx, ARABIC_PERIOD)) {
            paraFormat.numberingType = ParaFormat.AUTONUM_TYPE_1;
        } else if (tokenItem.isAttrValue(attrIdx, ROMAN_LC_PAREN_BOTH)) {
            paraFormat.numberingType = ParaFormat.AUTONUM_TYPE_pip;
        } else if (tokenItem.isAttrValue(attrIdx, ROMAN_LC_PAREN_R)) {
            paraFormat.numberingType = ParaFormat.AUTONUM_TYPE_ip;
        } else if (tokenItem.isAttrValue(attrIdx, ROMAN_LC_PERIOD)) {
            paraFormat.numberingType = ParaFormat.AUTONUM_TYPE_i;
        } else if (tokenItem.isAttrValue(attrIdx, ROMAN_UC_PERIOD)) {
            paraFormat.numberingType = ParaFormat.AUTONUM_TYPE_I;
        } else if (tokenItem.isAttrValue(attrIdx, ALPHA_LC_PAREN_BOTH)) {
            paraFormat.numberingType = ParaFormat.AUTONUM_TYPE_pap;
        } else if (tokenItem.isAttrValue(attrIdx, ALPHA_LC_PAREN_R)) {
            paraFormat.numberingType = ParaFormat.AUTONUM_TYPE_ap;
        } else if (tokenItem.isAttrValue(attrIdx, ALPHA_UC_PAREN_BOTH)) {
            paraFormat.numberingType = ParaFormat.AUTONUM_TYPE_pAp;
        } else if (tokenItem.isAttrValue(attrIdx, ALPHA_UC_PAREN_R)) {
            paraFormat.numberingType = ParaFormat.AUTONUM_TYPE_Ap;
        } else if (tokenItem.isAttrValue(attrIdx, ARABIC_PAREN_BOTH)) {
            paraFormat.numberingType = ParaFormat.AUTONUM_TYPE_p1p;
        } else if (tokenItem.isAttrValue(attrIdx, ARABIC_PLAIN)) {
            paraFormat.numberingType = ParaFormat.AUTONUM_TYPE_1_;
        } else if (tokenItem.isAttrValue(attrIdx, ROMAN_UC_PAREN_BOTH)) {
            paraFormat.numberingType = ParaFormat.AUTONUM_TYPE_pIp;
        } else if (tokenItem.isAttrValue(attrIdx, ROMAN_UC_PAREN_R)) {
            paraFormat.numberingType = ParaFormat.AUTONUM_TYPE_Ip;
        }
	}

	/***************************************************************************
	* Description:
	*	gets the autonumbering string for XML based on given type
	*
	*
	*	Inputs:
	*		numberingType
	*
	*	Outputs:
	*		byte[]
    ***************************************************************************/	
	protected byte[] getAutoNumberingXmlType(int numberingType) {
	    // Maps a position 0 to 15 back to the XML value bytes in the same order as
	    // setAutoNumberingType: 3 yields ARABIC_PERIOD. Any other input yields null.
	    return numberingType == 0 ? ALPHA_LC_PERIOD : 
	    	   numberingType == 1 ? ALPHA_UC_PERIOD : 
	    	   numberingType == 2 ? ARABIC_PAREN_R : 
	    	   numberingType == 3 ? ARABIC_PERIOD : 
	    	   numberingType == 4 ? ROMAN_LC_PAREN_BOTH : 
	    	   numberingType == 5 ? ROMAN_LC_PAREN_R : 
	    	   numberingType == 6 ? ROMAN_LC_PERIOD : 
	    	   numberingType == 7 ? ROMAN_UC_PERIOD : 
	    	   numberingType == 8 ? ALPHA_LC_PAREN_BOTH : 
	    	   numberingType == 9 ? ALPHA_LC_PAREN_R : 
	    	   numberingType == 10 ? ALPHA_UC_PAREN_BOTH : 
	    	   numberingType == 11 ? ALPHA_UC_PAREN_R : 
	    	   numberingType == 12 ? ARABIC_PAREN_BOTH : 
	    	   numberingType == 13 ? ARABIC_PLAIN : 
	    	   numberingType == 14 ? ROMAN_UC_PAREN_BOTH : 
	    	   numberingType == 15 ? ROMAN_UC_PAREN_R : null;
	}
	/*******************************************************
	* Function: parseSpacing
	*
	* Desc. : This function gets spacing information
	*
	*
	* Returns:
	*	int -- the parsed spacing value
	****************************************************** */	
	protected int parseSpacing(byte[] tag) {
		boolean foundEnd = false;
		int idx = 0, value = 0;
		
		// Reads until tag closes. If both children appear the last one wins, and with neither the
		// result is 0.
		while (foundEnd == false && mTokenizer.parseItem(mParsedItem)) {
			if (mParsedItem.isEndElement(tag)) {
				foundEnd = true;
			} else if (mParsedItem.isEmptyElement(DrawingPart.SPACE_PCT_ELEMENT)) {
				// A spacing child without val throws DocsToGoException, which ends the whole
				// parse.
				if ((idx = mParsedItem.getAttrIndex(DrawingPart.VAL_VALUE)) >= 0) {
					// Percent is in thousandths: 150000 becomes 150.
					value = XmlUtils.parseIntAttrValue(mParsedItem, idx) / 1000;
				} else {
					//Error - this tag must have an attribute
					throw new DocsToGoException("Currupt File");
				}
			} else if (mParsedItem.isEmptyElement(DrawingPart.SPACE_PTS_ELEMENT)) {
				if ((idx = mParsedItem.getAttrIndex(DrawingPart.VAL_VALUE)) >= 0) {
					// Points are returned negative, in eighths of a point: 1800 becomes -(1800 <<
					// 3) / 100 = -144.
					value = -XmlUtils.parseIntAttrValue(mParsedItem, idx);
					value <<= 3;
					value /= 100;
				} else {
					//Error - this tag must have an attribute
					throw new DocsToGoException("Currupt File");
				}
			} else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
				// Unknown children are skipped whole so their inner items cannot be taken for the
				// end tag.
				mTokenizer.skipElement();
			}
		}
		
		return value;
	}

	/**
	 * Marks every alignment bit as used and ORs in one alignment flag. Earlier alignment bits are
	 * not cleared, so the result depends on the flags holding none beforehand.
	 */
	protected void setAlignment(XmlTokenizer.Item tokenItem, int attrIdx, SparseParaFormat paraFormat) {
		paraFormat.usedFlags |= ParaFormat.ALIGN_MASK;
		if (tokenItem.isAttrValue(attrIdx, DrawingPart.ALIGN_VALUE_CENTER)) {
			paraFormat.flags |= ParaFormat.ALIGN_CENTER;
		} else if (tokenItem.isAttrValue(attrIdx, DrawingPart.ALIGN_VALUE_RIGHT)) {
			paraFormat.flags |= ParaFormat.ALIGN_RIGHT;
		} else if (tokenItem.isAttrValue(attrIdx, DrawingPart.ALIGN_VALUE_DIST)) {
			paraFormat.flags |= ParaFormat.ALIGN_DISTRIBUTED;
		} else if (tokenItem.isAttrValue(attrIdx, DrawingPart.ALIGN_VALUE_JUST)) {
			paraFormat.flags |= ParaFormat.ALIGN_JUSTIFIED;
		} else if (tokenItem.isAttrValue(attrIdx, DrawingPart.ALIGN_VALUE_JUSTLOW)) {
			paraFormat.flags |= ParaFormat.ALIGN_JUSTIFIED;
		} else if (tokenItem.isAttrValue(attrIdx, DrawingPart.ALIGN_VALUE_THAIDIST)) {
			paraFormat.flags |= ParaFormat.ALIGN_DISTRIBUTED;
		} else {
			// Any other value, including left, maps to left.
			paraFormat.flags |= ParaFormat.ALIGN_LEFT;
		}	
	}
	
	/***************************************************************************
	 * Description: Parses font information
     *
     *
     * 	Inputs:
     * 		item - token item holding the font attributes
     ***************************************************************************/	
	protected int parseFont(XmlTokenizer.Item item)	{
		// Builds a FontInfo from typeface, charset and pitchFamily, then returns its index in
		// mFontMap, appending it when no entry has the same name. Without a usable typeface
		// nothing is added and 0 is returned, so the result is never negative.
		int fontIdx = -1;
		
		FontInfo fontInfo = new FontInfo();

	    for (int i = 0; i < item.attributeCount; i++) {
	        if (item.isAttrName(i, DrawingPart.TYPEFACE_ATTR)) {
	        	// Only a typeface starting with another character keeps a name; otherwise the
	        	// FontInfo has no name and the font list is left alone.
	        	String fontName = XmlUtils.getAttrValueString(item, i);
            	
            	//names starting with '+' or '-' are not taken as font names
	        	if (fontName.length() > 0 && fontName.charAt(0) != '+' && fontName.charAt(0) != '-') {
	            	fontInfo.name = fontName;
	        	}
	        } else if (item.isAttrName(i, DrawingPart.CHARSET_ATTR)) {
	            // charset and pitch hint are kept only on a newly appended FontInfo; a name match
	            // returns the existing entry unchanged.
	            fontInfo.charSet = XmlUtils.parseIntAttrValue(item, i);
	        } else if (item.isAttrName(i, DrawingPart.PITCHFAMILY_ATTR)) {
	            // Only the high nibble of pitchFamily selects the hint: 0x22 masks to 0x20 and
	            // gives hint 1; 0x40 or any unlisted nibble gives 3.
	            switch (XmlUtils.parseIntAttrValue(item, i) & 0xf0){
	                case 0x10:
	                    fontInfo.hint = 0;
	                    break;
	                case 0x20:
	                    fontInfo.hint = 1;
	                    break;
	                case 0x30:
	                    fontInfo.hint = 2;
	                    break;
	                case 0x50:
	                    fontInfo.hint = 4;
	                    break;
	                default:
	                    fontInfo.hint = 3;
	                    break;
	            }
	        }
	    }
	    if (fontInfo.name != null) {
	        // Linear search by exact, case-sensitive name that stops at the first match; every
	        // stored entry needs a non-null name.
	        for (int idx = 0; fontIdx == -1 && idx < mFontMap.size(); idx++) {
        		FontInfo searchInfo = (FontInfo)mFontMap.elementAt(idx);
        		
        		if (searchInfo.name.compareTo(fontInfo.name) == 0) {
        			fontIdx = idx;
        		}
	        }
        	if (fontIdx == -1) {
        		mFontMap.addElement(fontInfo);
        		// The new font's index is the list size before appending.
        		fontIdx = mFontMap.size() - 1;
        	}
	    }
        	
	    if (fontIdx == -1) {
        	// A missing or rejected typeface falls back to index 0.
        	fontIdx = 0;
        }
	    
		return fontIdx;
	}
	
	/***************************************************************************
	* Description:
	*	Parses color data based on the given parent tag
	*
	*
	*	Inputs:
	*		parentTag
	*
	*
	* 	Outputs:
	*		int
    ***************************************************************************/	
	protected int parseColorDataToInt(byte[] parentTag) {
		// Returns colorData1 only for sRGB or system colours; scheme or preset colours, or no
		// colour, give 0. Modifiers are parsed but not applied to the result.
		int parsedColor = 0;
		if (mTempXmlColorData == null) {
			mTempXmlColorData = new XmlColorData();
		} else {
			mTempXmlColorData.zero();
		}
		// The shared scratch is reused, so any caller holding it sees this colour afterwards.
		parseColorData(parentTag, mTempXmlColorData);
		if ((mTempXmlColorData.typeOfColorFlags & XmlColorData.XML_BG_COLOR_TYPE_SRGB_CLR) != 0 ||
			(mTempXmlColorData.typeOfColorFlags & XmlColorData.XML_BG_COLOR_TYPE_SYS_CLR) != 0) {
			
			parsedColor = mTempXmlColorData.colorData1;
		}
		
		return parsedColor;
	}
	
	/***************************************************************************
	* Description:
	*		Parses color data based on the given parent tag and populates color data
	*
	* 	Inputs:
	*		parentTag
	*		colorData
	*
	*
	* 	Outputs:
    ***************************************************************************/	
	protected void parseColorData(byte[] parentTag, XmlColorData colorData) {
		boolean foundEnd = false;

		// For a start element, each item up to parentTag's end is offered to parseColorAtom,
		// beginning with the parent item itself. The cursor finishes on the end tag.
		if (mParsedItem.type != XmlTokenizer.Item.EMPTY_ELEMENT) {
		
			while (foundEnd == false) {
			
				// Each colour atom reads its own modifier children, so the next item here is a
				// sibling or the parent's end tag.
				parseColorAtom(colorData);
				// Running out of input before parentTag closes throws, unlike most loops here,
				// which end quietly.
				if (mTokenizer.parseItem(mParsedItem)) {
					if (mParsedItem.isEndElement(parentTag)) {
						foundEnd = true;
					}
				} else {
					//Error Parsing
					throw new DocsToGoException("Error Parsing");
				}
			}
		} else {
			// An empty element parent is handled as one atom, with no further reads.
			parseColorAtom(colorData);
		}
	}

	/***************************************************************************
	* Description:
	*	Parses color atom
	*
	*
	*	Inputs:
	*		colorData
	*
	*
	* 	Outputs:
    ***************************************************************************/	
	protected void parseColorAtom(XmlColorData colorData) {
		int index;
		
		// Acts only when the current item is a colour element; anything else leaves colorData
		// unchanged. Each kind ORs in its type flag, and only schemeClr zeros colorData first, so
		// parsing several colours into one object can leave several flags set.
		if (mParsedItem.isStartOrEmptyElement(DrawingPart.SCHEME_COLOR_ELEMENT)) {
			colorData.zero();
			if ((index = mParsedItem.getAttrIndex(DrawingPart.VAL_VALUE)) >= 0) {
				// Holds the scheme slot for schemeClr, or 0 when val is missing or not a known
				// scheme name.
				colorData.colorData1 = getSchemeColorTypeFromValue(mParsedItem, index);
			}

			colorData.typeOfColorFlags |= XmlColorData.XML_BG_COLOR_TYPE_SCHEME_CLR;		

			// Reads modifier children until the colour's end tag; for an empty element it reads
			// nothing.
			parseColorChildElements(DrawingPart.SCHEME_COLOR_ELEMENT, colorData.xmlColorModifications);
		} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.SRGB_CLR_ELEMENT)) {
			if ((index = mParsedItem.getAttrIndex(DrawingPart.VAL_VALUE)) >= 0) {
				// val is parsed as hexadecimal into colorData1.
				colorData.colorData1 = XmlUtils.parseHexAttrValue(mParsedItem, index);
			}

			colorData.typeOfColorFlags |= XmlColorData.XML_BG_COLOR_TYPE_SRGB_CLR;	

			parseColorChildElements(DrawingPart.SRGB_CLR_ELEMENT, colorData.xmlColorModifications);
		} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.SCRGB_CLR_ELEMENT)) {
			//scRGB colors are not supported
		} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.HSL_CLR_ELEMENT)) {
			//HSL colors are not supported
		} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.PRST_CLR_ELEMENT)) {
			if ((index = mParsedItem.getAttrIndex(DrawingPart.VAL_VALUE)) >= 0) {
				// Linear search of PRESET_COLOR_MAP by name; an unknown name sets neither flag nor
				// value. prstClr modifier children are not read here, so the caller's loop passes
				// over them.
				for (int i = 0; i < PRESET_COLOR_MAP.length; i++) {
					if (mParsedItem.isAttrValue(index, (byte[])PRESET_COLOR_MAP[i][0])) {
						colorData.typeOfColorFlags |= XmlColorData.XML_BG_COLOR_TYPE_PRST_CLR;
						colorData.colorData1 = ((Integer)PRESET_COLOR_MAP[i][1]).intValue();
						break;
					}
				}
			}
		} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.SYS_CLR_ELEMENT)) {
			// A system colour's value comes from the lastClr attribute, parsed as hexadecimal;
			// without it colorData1 keeps its earlier value.
			if ((index = mParsedItem.getAttrIndex(DrawingPart.LAST_CLR)) >= 0) {
				colorData.colorData1 = XmlUtils.parseHexAttrValue(mParsedItem, index);
			}
			colorData.typeOfColorFlags |= XmlColorData.XML_BG_COLOR_TYPE_SYS_CLR;
			parseColorChildElements(DrawingPart.SYS_CLR_ELEMENT, colorData.xmlColorModifications);
		}
	}

	/***************************************************************************
	* Description:
	*	Parses color modification data
	*
	*
	*	Inputs:
	*		elementName - the color element
	*		colorChildElementMods - receives the modifications
	*
	*
	* 	Outputs:
	*		None
    ***************************************************************************/	
	protected void parseColorChildElements(byte[] elementName, XmlColorModifications colorChildElementMods) {
		boolean foundEnd = false;
		// Modifications are reset on each call, so only those of the latest colour element remain.
		colorChildElementMods.zero();
		
		// Returns at once for an empty or already-closed element, which has no children to read.
		if ((!mParsedItem.isEndElement(elementName)) && !mParsedItem.isEmptyElement(elementName)) {
			while (foundEnd == false && mTokenizer.parseItem(mParsedItem)) {
				int attrIdx;
				// modType and mod start at -1 per child; a modifier is recorded only when mod ends
				// up zero or more.
				int modType = -1;
				int mod = -1;
				
				
				if (mParsedItem.isEndElement(elementName)) {
					foundEnd = true;
				} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.ALPHA_ELEMENT)) {
					attrIdx = mParsedItem.getAttrIndex(DrawingPart.VAL_VALUE);
					if (attrIdx >= 0) {
						// Alpha, alphaMod and alphaOff values are kept as read, without the
						// division most other modifiers apply.
						mod = XmlUtils.parseIntAttrValue(mParsedItem, attrIdx);
						modType = XmlColorModifications.XML_COLOR_ELEMENT_ALPHA;
					}
					// Skipping a start element consumes its children, so the loop resumes after
					// its end tag.
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
						mTokenizer.skipElement();
					}
				} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.ALPHA_MOD_ELEMENT)) {
					attrIdx = mParsedItem.getAttrIndex(DrawingPart.VAL_VALUE);
					if (attrIdx >= 0) {
						mod = XmlUtils.parseIntAttrValue(mParsedItem, attrIdx);
						modType = XmlColorModifications.XML_COLOR_ELEMENT_ALPHA_MOD;
					}
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
						mTokenizer.skipElement();
					}
				} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.ALPHA_OFF_ELEMENT)) {
					attrIdx = mParsedItem.getAttrIndex(DrawingPart.VAL_VALUE);
					if (attrIdx >= 0) {
						mod = XmlUtils.parseIntAttrValue(mParsedItem, attrIdx);
						modType = XmlColorModifications.XML_COLOR_ELEMENT_ALPHA_OFF;
					}
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
						mTokenizer.skipElement();
					}
				} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.BLUE_ELEMENT)) {
					attrIdx = mParsedItem.getAttrIndex(DrawingPart.VAL_VALUE);
					if (attrIdx >= 0) {
						mod = XmlUtils.parseIntAttrValue(mParsedItem, attrIdx);
						modType = XmlColorModifications.XML_COLOR_ELEMENT_BLUE;
					}
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
						mTokenizer.skipElement();
					}
				} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.BLUE_MOD_ELEMENT)) {
					attrIdx = mParsedItem.getAttrIndex(DrawingPart.VAL_VALUE);
					if (attrIdx >= 0) {
						modType = XmlColorModifications.XML_COLOR_ELEMENT_BLUE_MOD;
						// Most values arrive in thousandths of a percent and are divided by 1000:
						// 50000 becomes 50.
						mod = XmlUtils.parseIntAttrValue(mParsedItem, attrIdx) / 1000;
					}
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
						mTokenizer.skipElement();
					}
				} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.BLUE_OFF_ELEMENT)) {
					attrIdx = mParsedItem.getAttrIndex(DrawingPart.VAL_VALUE);
					if (attrIdx >= 0) {
						modType = XmlColorModifications.XML_COLOR_ELEMENT_BLUE_OFF;
						mod = XmlUtils.parseIntAttrValue(mParsedItem, attrIdx) / 1000;
					}
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
						mTokenizer.skipElement();
					}
				} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.COMP_ELEMENT)) {
					// These modifiers read no val, so mod stays -1.
					modType = XmlColorModifications.XML_COLOR_ELEMENT_COMP;
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
						mTokenizer.skipElement();
					}
				} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.GAMMA_ELEMENT)) {
					modType = XmlColorModifications.XML_COLOR_ELEMENT_GAMMA;
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
						mTokenizer.skipElement();
					}
				} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.GRAY_ELEMENT)) {
					modType = XmlColorModifications.XML_COLOR_ELEMENT_GRAY;
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
						mTokenizer.skipElement();
					}
				} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.GREEN_ELEMENT)) {
					attrIdx = mParsedItem.getAttrIndex(DrawingPart.VAL_VALUE);
					if (attrIdx >= 0) {
						modType = XmlColorModifications.XML_COLOR_ELEMENT_GREEN;
						mod = XmlUtils.parseIntAttrValue(mParsedItem, attrIdx) / 1000;
					}
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
						mTokenizer.skipElement();
					}
				} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.GREEN_MOD_ELEMENT)) {
					attrIdx = mParsedItem.getAttrIndex(DrawingPart.VAL_VALUE);
					if (attrIdx >= 0) {
						modType = XmlColorModifications.XML_COLOR_ELEMENT_GREEN_MOD;
						mod = XmlUtils.parseIntAttrValue(mParsedItem, attrIdx) / 1000;
					}
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
						mTokenizer.skipElement();
					}
				} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.GREEN_OFF_ELEMENT)) {
					attrIdx = mParsedItem.getAttrIndex(DrawingPart.VAL_VALUE);
					if (attrIdx >= 0) {
						modType = XmlColorModifications.XML_COLOR_ELEMENT_GREEN_OFF;
						mod = XmlUtils.parseIntAttrValue(mParsedItem, attrIdx) / 1000;
					}
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
						mTokenizer.skipElement();
					}
				} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.HUE_ELEMENT)) {
					attrIdx = mParsedItem.getAttrIndex(DrawingPart.VAL_VALUE);
					if (attrIdx >= 0) {
						modType = XmlColorModifications.XML_COLOR_ELEMENT_HUE;
						// Hue values are divided by 60000: 5400000 becomes 90.
						mod = XmlUtils.parseIntAttrValue(mParsedItem, attrIdx) / 60000;
					}
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
						mTokenizer.skipElement();
					}
				} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.HUE_MOD_ELEMENT)) {
					attrIdx = mParsedItem.getAttrIndex(DrawingPart.VAL_VALUE);
					if (attrIdx >= 0) {
						modType = XmlColorModifications.XML_COLOR_ELEMENT_HUE_MOD;
						mod = XmlUtils.parseIntAttrValue(mParsedItem, attrIdx) / 1000;
					}
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
						mTokenizer.skipElement();
					}
				} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.HUE_OFF_ELEMENT)) {
					attrIdx = mParsedItem.getAttrIndex(DrawingPart.VAL_VALUE);
					if (attrIdx >= 0) {
						modType = XmlColorModifications.XML_COLOR_ELEMENT_HUE_OFF;
						mod = XmlUtils.parseIntAttrValue(mParsedItem, attrIdx) / 60000;
					}
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
						mTokenizer.skipElement();
					}
				} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.INV_ELEMENT)) {
					modType = XmlColorModifications.XML_COLOR_ELEMENT_INV;
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
						mTokenizer.skipElement();
					}
				} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.INV_GAMMA_ELEMENT)) {
					modType = XmlColorModifications.XML_COLOR_ELEMENT_INV_GAMMA;
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
						mTokenizer.skipElement();
					}
				} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.LUM_ELEMENT)) {
					attrIdx = mParsedItem.getAttrIndex(DrawingPart.VAL_VALUE);
					if (attrIdx >= 0) {
						modType = XmlColorModifications.XML_COLOR_ELEMENT_LUM;
						mod = XmlUtils.parseIntAttrValue(mParsedItem, attrIdx) / 1000;
					}
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
						mTokenizer.skipElement();
					}
				} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.LUM_MOD_ELEMENT)) {
					attrIdx = mParsedItem.getAttrIndex(DrawingPart.VAL_VALUE);
					if (attrIdx >= 0) {
						modType = XmlColorModifications.XML_COLOR_ELEMENT_LUM_MOD;
						mod = XmlUtils.parseIntAttrValue(mParsedItem, attrIdx) / 1000;
					}
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
						mTokenizer.skipElement();
					}
				} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.LUM_OFF_ELEMENT)) {
					attrIdx = mParsedItem.getAttrIndex(DrawingPart.VAL_VALUE);
					if (attrIdx >= 0) {
						modType = XmlColorModifications.XML_COLOR_ELEMENT_LUM_OFF;
						mod = XmlUtils.parseIntAttrValue(mParsedItem, attrIdx) / 1000;
					}
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
						mTokenizer.skipElement();
					}
				} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.RED_ELEMENT)) {
					attrIdx = mParsedItem.getAttrIndex(DrawingPart.VAL_VALUE);
					if (attrIdx >= 0) {
						modType = XmlColorModifications.XML_COLOR_ELEMENT_RED;
						mod = XmlUtils.parseIntAttrValue(mParsedItem, attrIdx) / 1000;
					}
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
						mTokenizer.skipElement();
					}
				} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.RED_MOD_ELEMENT)) {
					attrIdx = mParsedItem.getAttrIndex(DrawingPart.VAL_VALUE);
					if (attrIdx >= 0) {
						modType = XmlColorModifications.XML_COLOR_ELEMENT_RED_MOD;
						mod = XmlUtils.parseIntAttrValue(mParsedItem, attrIdx) / 1000;
					}
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
						mTokenizer.skipElement();
					}
				} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.RED_OFF_ELEMENT)) {
					attrIdx = mParsedItem.getAttrIndex(DrawingPart.VAL_VALUE);
					if (attrIdx >= 0) {
						modType = XmlColorModifications.XML_COLOR_ELEMENT_RED_OFF;
						mod = XmlUtils.parseIntAttrValue(mParsedItem, attrIdx) / 1000;
					}
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
						mTokenizer.skipElement();
					}
				} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.SAT_ELEMENT)) {
					attrIdx = mParsedItem.getAttrIndex(DrawingPart.VAL_VALUE);
					if (attrIdx >= 0) {
						modType = XmlColorModifications.XML_COLOR_ELEMENT_SAT;
						mod = XmlUtils.parseIntAttrValue(mParsedItem, attrIdx) / 1000;
					}
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
						mTokenizer.skipElement();
					}
				} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.SAT_MOD_ELEMENT)) {
					attrIdx = mParsedItem.getAttrIndex(DrawingPart.VAL_VALUE);
					if (attrIdx >= 0) {
						modType = XmlColorModifications.XML_COLOR_ELEMENT_SAT_MOD;
						mod = XmlUtils.parseIntAttrValue(mParsedItem, attrIdx) / 1000;
					}
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
						mTokenizer.skipElement();
					}
				} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.SAT_OFF_ELEMENT)) {
					attrIdx = mParsedItem.getAttrIndex(DrawingPart.VAL_VALUE);
					if (attrIdx >= 0) {
						modType = XmlColorModifications.XML_COLOR_ELEMENT_SAT_OFF;
						mod = XmlUtils.parseIntAttrValue(mParsedItem, attrIdx) / 1000;
					}
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
						mTokenizer.skipElement();
					}
				} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.SHADE_ELEMENT)) {
					attrIdx = mParsedItem.getAttrIndex(DrawingPart.VAL_VALUE);
					if (attrIdx >= 0) {
						modType = XmlColorModifications.XML_COLOR_ELEMENT_SHADE;
						mod = XmlUtils.parseIntAttrValue(mParsedItem, attrIdx) / 1000;
					}
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
						mTokenizer.skipElement();
					}
				} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.TINT_ELEMENT)) {
					attrIdx = mParsedItem.getAttrIndex(DrawingPart.VAL_VALUE);
					if (attrIdx >= 0) {
						modType = XmlColorModifications.XML_COLOR_ELEMENT_TINT;
						mod = XmlUtils.parseIntAttrValue(mParsedItem, attrIdx) / 1000;
					}
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
						mTokenizer.skipElement();
					}
				} else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
					mTokenizer.skipElement();
				}

				// A parsed val below 0 leaves mod negative, so it is not recorded either.
				if (mod >= 0) {
					colorChildElementMods.addModification(modType, mod);
				}
			}
		}
	}	

	/**
	 * Renders a pattern fill as a solid fill in its background colour; the foreground colour and
	 * the pattern are skipped. Without a bgClr the zeroed scratch colour is used.
	 */
	protected void parsePatternFill(ShapeRenderData shapeRenderData) {
		boolean foundEnd = false;

		if (mTempXmlColorData == null) {
			mTempXmlColorData = new XmlColorData();
		}
		mTempXmlColorData.zero();
		
		while (foundEnd == false && mTokenizer.parseItem(mParsedItem)) {
			if (mParsedItem.isEndElement(DrawingPart.PATT_FILL_ELEMENT)) {
				foundEnd = true;
			} else if (mParsedItem.isStartElement(DrawingPart.BG_CLR_ELEMENT)) {
				// Reads the background colour through the bgClr end tag.
				parseColorData(DrawingPart.BG_CLR_ELEMENT, mTempXmlColorData);
			} else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
				mTokenizer.skipElement();
			}
		}
		
		// The colour is resolved and written as an ordinary solid fill.
		fillSolidFillShapeData(shapeRenderData, mTempXmlColorData.getARGB(mThemePart, mColorMapping));

	}
	
	/**
	 * Reads a blip fill until elementName closes: tile settings, source-rectangle cropping and the
	 * picture reference. embeddedPic chooses whether the picture becomes the shape's own picture
	 * or its fill picture.
	 */
	protected void parseBlipFill(boolean embeddedPic, byte[] elementName, ShapeRenderData shapeRenderData) {
		final double PERCENTAGE_CONVERSION = 0.65536; //1/1000th of a percent to 16.16 fixed point
		// 1587.5 EMU per master unit, the same ratio as convertEmuToMasterCoord's 914400 / 576.
		final double EMU_TO_MASTER_COORD_CONSTANT = 1./1587.5;
		
		double value;
		int index;
		
		while (mTokenizer.parseItem(mParsedItem) && !mParsedItem.isEndElement(elementName)) {
			if (mParsedItem.isEmptyElement(DrawingPart.TILE_ELEMENT)) {
				// An unlisted alignment value sets no alignment property.
				if ((index = mParsedItem.getAttrIndex(DrawingPart.ALGN_ATTR)) >= 0) {
					if (mParsedItem.isAttrValue(index, DrawingPart.ALGN_VALUE_B)) {
						shapeRenderData.setProperty(ShapeRenderData.DFFP_TILEALIGNMENT, ShapeConstants.TILE_ANCHOR_B, 0);
					} else if (mParsedItem.isAttrValue(index, DrawingPart.ALGN_VALUE_BL)) {
						shapeRenderData.setProperty(ShapeRenderData.DFFP_TILEALIGNMENT, ShapeConstants.TILE_ANCHOR_BL, 0);
					} else if (mParsedItem.isAttrValue(index, DrawingPart.ALGN_VALUE_BR)) {
						shapeRenderData.setProperty(ShapeRenderData.DFFP_TILEALIGNMENT, ShapeConstants.TILE_ANCHOR_BR, 0);
					} else if (mParsedItem.isAttrValue(index, DrawingPart.ALGN_VALUE_CTR)) {
						shapeRenderData.setProperty(ShapeRenderData.DFFP_TILEALIGNMENT, ShapeConstants.TILE_ANCHOR_CTR, 0);
					} else if (mParsedItem.isAttrValue(index, DrawingPart.ALGN_VALUE_L)) {
						shapeRenderData.setProperty(ShapeRenderData.DFFP_TILEALIGNMENT, ShapeConstants.TILE_ANCHOR_L, 0);
					} else if (mParsedItem.isAttrValue(index, DrawingPart.ALGN_VALUE_R)) {
						shapeRenderData.setProperty(ShapeRenderData.DFFP_TILEALIGNMENT, ShapeConstants.TILE_ANCHOR_R, 0);
					} else if (mParsedItem.isAttrValue(index, DrawingPart.ALGN_VALUE_T)) {
						shapeRenderData.setProperty(ShapeRenderData.DFFP_TILEALIGNMENT, ShapeConstants.TILE_ANCHOR_T, 0);
					} else if (mParsedItem.isAttrValue(index, DrawingPart.ALGN_VALUE_TL)) {
						shapeRenderData.setProperty(ShapeRenderData.DFFP_TILEALIGNMENT, ShapeConstants.TILE_ANCHOR_TL, 0);
					} else if (mParsedItem.isAttrValue(index, DrawingPart.ALGN_VALUE_TR)) {
						shapeRenderData.setProperty(ShapeRenderData.DFFP_TILEALIGNMENT, ShapeConstants.TILE_ANCHOR_TR, 0);
					}
				}
				// Any flip value other than x, y or xy, including none, stores no flip.
				if ((index = mParsedItem.getAttrIndex(DrawingPart.FLIP_ATTR)) >= 0) {
					if (mParsedItem.isAttrValue(index, DrawingPart.FLIP_VALUE_X)) {
						shapeRenderData.setProperty(ShapeRenderData.DFFP_TILEFLIP, ShapeConstants.TILE_FLIP_X, 0);
					} else if (mParsedItem.isAttrValue(index, DrawingPart.FLIP_VALUE_Y)) {
						shapeRenderData.setProperty(ShapeRenderData.DFFP_TILEFLIP, ShapeConstants.TILE_FLIP_Y, 0);
					} else if (mParsedItem.isAttrValue(index, DrawingPart.FLIP_VALUE_XY)) {
						shapeRenderData.setProperty(ShapeRenderData.DFFP_TILEFLIP, ShapeConstants.TILE_FLIP_XY, 0);
					} else {
						//"none"
						shapeRenderData.setProperty(ShapeRenderData.DFFP_TILEFLIP, ShapeConstants.TILE_FLIP_NONE, 0);
					}
				}

				if ((index = mParsedItem.getAttrIndex(DrawingPart.SX_ATTR)) >= 0) {
					//Value is in 1/1000th of a percent
					value = XmlUtils.parseIntAttrValue(mParsedItem, index);
					// Fractions are stored as 16.16: sx 100000 becomes 65536, which is 1.0.
					shapeRenderData.setProperty(ShapeRenderData.DFFP_TILERECTSCALEX, (int)(value * PERCENTAGE_CONVERSION), 0);
				}
				if ((index = mParsedItem.getAttrIndex(DrawingPart.SY_ATTR)) >= 0) {
					//Value is in 1/1000th of a percent
					value = XmlUtils.parseIntAttrValue(mParsedItem, index);
					shapeRenderData.setProperty(ShapeRenderData.DFFP_TILERECTSCALEY, (int)(value * PERCENTAGE_CONVERSION), 0);
				}
				if ((index = mParsedItem.getAttrIndex(DrawingPart.TX_ATTR)) >= 0) {
					//Value is in EMU
					value = XmlUtils.parseIntAttrValue(mParsedItem, index);
					// Offsets become master coordinates: tx 914400 becomes 576.
					shapeRenderData.setProperty(ShapeRenderData.DFFP_TILERECTOFFSETX, (int)(value * EMU_TO_MASTER_COORD_CONSTANT), 0);
				}
				if ((index = mParsedItem.getAttrIndex(DrawingPart.TY_ATTR)) >= 0) {
					//Value is in EMU
					value = XmlUtils.parseIntAttrValue(mParsedItem, index);	
					shapeRenderData.setProperty(ShapeRenderData.DFFP_TILERECTOFFSETY, (int)(value * EMU_TO_MASTER_COORD_CONSTANT), 0);
				}
				
				// This overwrites any earlier fill type, including the picture fill set by a blip that
				// came first.
				shapeRenderData.setProperty(ShapeRenderData.DFFP_FILLTYPE, ShapeConstants.FILL_TYPE_TEXTURE, 0);
			} else if (mParsedItem.isEmptyElement(DrawingPart.SOURCE_RECT_ELEMENT)) {
				if ((index = mParsedItem.getAttrIndex(DrawingPart.L_ATTR)) >= 0) {
					//Value is in 1/1000th of a percent
					value = XmlUtils.parseIntAttrValue(mParsedItem, index);
					// A crop of 25000 becomes 16384, a quarter in 16.16.
					shapeRenderData.setProperty(ShapeRenderData.DFFP_CROPFROMLEFT, (int)(value * PERCENTAGE_CONVERSION), 0);
				}
				if ((index = mParsedItem.getAttrIndex(DrawingPart.T_ATTR)) >= 0) {
					//Value is in 1/1000th of a percent
					value = XmlUtils.parseIntAttrValue(mParsedItem, index);
					shapeRenderData.setProperty(ShapeRenderData.DFFP_CROPFROMTOP, (int)(value * PERCENTAGE_CONVERSION), 0);
				}
				if ((index = mParsedItem.getAttrIndex(DrawingPart.R_ATTR)) >= 0) {
					//Value is in 1/1000th of a percent
					value = XmlUtils.parseIntAttrValue(mParsedItem, index);
					shapeRenderData.setProperty(ShapeRenderData.DFFP_CROPFROMRIGHT, (int)(value * PERCENTAGE_CONVERSION), 0);
				}
				if ((index = mParsedItem.getAttrIndex(DrawingPart.B_ATTR)) >= 0) {
					//Value is in 1/1000th of a percent
					value = XmlUtils.parseIntAttrValue(mParsedItem, index);
					shapeRenderData.setProperty(ShapeRenderData.DFFP_CROPFROMBOTTOM, (int)(value * PERCENTAGE_CONVERSION), 0);
				}
			} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.BLIP_ELEMENT)) {
				// Without an embed id or a relationship part, nothing is set for the blip.
				if ((index = mParsedItem.getAttrIndex(DrawingPart.EMBED_ATTR)) >= 0 && mRelationshipPart != null) {
					String path = mRelationshipPart.getRelationshipPathById(XmlUtils.getAttrValueBytes(mParsedItem, index), true);
					
					//the pic index is stored 1-based
					int picHandle = mPicTable.addPic(path) + 1;
					if (embeddedPic == true) {
						// The handle is stored with the blip flag so it is treated as a picture
						// reference.
						shapeRenderData.setProperty(ShapeRenderData.DFFP_PIB, picHandle, ShapeRenderData.DIFF_PROP_FLAG_IS_BLIP);
					} else {
						// A tile parsed before the blip has already set the fill type to a texture, which is
						// kept. Otherwise the fill type becomes a picture.
						if (shapeRenderData.isPropSet(ShapeRenderData.DFFP_FILLTYPE) == false) {
							shapeRenderData.setProperty(ShapeRenderData.DFFP_FILLTYPE, ShapeConstants.FILL_TYPE_PICTURE, 0);
						}
						
						// The fill picture uses the same 1-based handle and blip flag.
						shapeRenderData.setProperty(ShapeRenderData.DFFP_FILLBLIP, picHandle, ShapeRenderData.DIFF_PROP_FLAG_IS_BLIP);
					}
				}
				// A start blip's children, such as effects, are skipped whole.
				if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
					mTokenizer.skipElement();
				}
			} else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
				mTokenizer.skipElement();
			}
		}
	}
	
	/**
	 * Collects gradient stops, the path or linear direction, and rotate-with-shape, and writes the
	 * fill properties only when at least one stop was read. With a null shapeRenderData, as from
	 * parseLine, nothing is written and mTempXmlColorData keeps the last stop's colour.
	 */
	protected void parseGradientFill(ShapeRenderData shapeRenderData) {
		final double PERCENTAGE_CONVERSION = 0.65536; //1/1000th of a percent to 16.16 fixed point
	
		// Stop buffer: an int count, then a colour and a 16.16 position for each stop.
		DDataBuffer stops = new DDataBuffer();
		// shadeType stays FILL_TYPE_SHADE unless a path or a scaled lin changes it.
		int idx, pos, numStops = 0, shadeType = ShapeConstants.FILL_TYPE_SHADE, angle = 0, color;
		
		if (mTempXmlColorData == null) {
			mTempXmlColorData = new XmlColorData();
		}
		
		// rotWithShape accepts true, false or a number, where a positive number means on and zero
		// or less means off.
		if ((idx = mParsedItem.getAttrIndex(DrawingPart.ROTATE_WITH_SHAPE_ATTR)) >= 0 && shapeRenderData != null) {
			if (mParsedItem.isAttrValue(idx, DrawingPart.TRUE_VAL)) {
				shapeRenderData.setProperty(ShapeRenderData.DFFP_ROTATESHADEWITHSHAPE, 1, 0);
			} else if (mParsedItem.isAttrValue(idx, DrawingPart.FALSE_VAL)) {
				shapeRenderData.setProperty(ShapeRenderData.DFFP_ROTATESHADEWITHSHAPE, 0, 0);
			} else if (XmlUtils.parseIntAttrValue(mParsedItem, idx) > 0) {
				shapeRenderData.setProperty(ShapeRenderData.DFFP_ROTATESHADEWITHSHAPE, 1, 0);
			} else {
				shapeRenderData.setProperty(ShapeRenderData.DFFP_ROTATESHADEWITHSHAPE, 0, 0);
			}
		}
		stops.writeInt(0); //number of stops - we will fill this in once we know.
		
		while (mTokenizer.parseItem(mParsedItem) && !mParsedItem.isEndElement(DrawingPart.GRAD_FILL_ELEMENT)) {
			if (mParsedItem.isStartOrEmptyElement(DrawingPart.PATH_ELEMENT)) {
				// An unlisted path value leaves shadeType unchanged.
				if ((idx = mParsedItem.getAttrIndex(DrawingPart.PATH_ATTR)) >= 0) {
					if (mParsedItem.isAttrValue(idx, DrawingPart.RECT_VAL)) {
						shadeType = ShapeConstants.FILL_TYPE_SHADE_CENTER; //shadeType is a rectangle
					} else if (mParsedItem.isAttrValue(idx, DrawingPart.SHAPE_VAL)) {
						shadeType = ShapeConstants.FILL_TYPE_SHADE_SHAPE; //shadeType is a shape
					} else if (mParsedItem.isAttrValue(idx, DrawingPart.CIRCLE_VAL)) {
						shadeType = ShapeConstants.FILL_TYPE_SHADE_CENTER; //shadeType is a circle
					}
				}
				if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
					// fillToRect bounds become 16.16 fractions: 50000 becomes 32768.
					while (mTokenizer.parseItem(mParsedItem) && !mParsedItem.isEndElement(DrawingPart.PATH_ELEMENT)) {
						if (mParsedItem.isEmptyElement(DrawingPart.FILL_TO_RECTANGLE_ELEMENT) && shapeRenderData != null) {
							if ((idx = mParsedItem.getAttrIndex(DrawingPart.L_ATTR)) >= 0) {
								//Value is in 1/1000th of a percent
								double value = XmlUtils.parseIntAttrValue(mParsedItem, idx);
								shapeRenderData.setProperty(ShapeRenderData.DFFP_FILLTOLEFT, (int)(value * PERCENTAGE_CONVERSION), 0);
							}
							if ((idx = mParsedItem.getAttrIndex(DrawingPart.R_ATTR)) >= 0) {
								//Value is in 1/1000th of a percent
								double value = XmlUtils.parseIntAttrValue(mParsedItem, idx);
								shapeRenderData.setProperty(ShapeRenderData.DFFP_FILLTORIGHT, (int)(value * PERCENTAGE_CONVERSION), 0);
							}
							if ((idx = mParsedItem.getAttrIndex(DrawingPart.T_ATTR)) >= 0) {
								//Value is in 1/1000th of a percent
								double value = XmlUtils.parseIntAttrValue(mParsedItem, idx);
								shapeRenderData.setProperty(ShapeRenderData.DFFP_FILLTOTOP, (int)(value * PERCENTAGE_CONVERSION), 0);
							}
							if ((idx = mParsedItem.getAttrIndex(DrawingPart.B_ATTR)) >= 0) {
								//Value is in 1/1000th of a percent
								double value = XmlUtils.parseIntAttrValue(mParsedItem, idx);
								shapeRenderData.setProperty(ShapeRenderData.DFFP_FILLTOBOTTOM, (int)(value * PERCENTAGE_CONVERSION), 0);
							}
						}
					}
				}
			} else if (mParsedItem.isEmptyElement(DrawingPart.LIN_ELEMENT)) {
				if ((idx = mParsedItem.getAttrIndex(DrawingPart.ANG_ATTR)) >= 0) {
					//angle is in 1/60000 of a degree, stored as 16.16 fixed point degrees
					angle = (int)(XmlUtils.parseIntAttrValue(mParsedItem, idx) * 65536.0 / 60000.0);
				}
				// The value of scaled is not read; its presence alone selects FILL_TYPE_SHADE_SCALE.
				if ((idx = mParsedItem.getAttrIndex(DrawingPart.SCALED_ATTR)) >= 0) {
					shadeType = ShapeConstants.FILL_TYPE_SHADE_SCALE; //shadeType is a line with a scaled attribute
				}				
			} else if (mParsedItem.isStartElement(DrawingPart.GS_LIST_ELEMENT)) {
				while (mTokenizer.parseItem(mParsedItem) && !mParsedItem.isEndElement(DrawingPart.GS_LIST_ELEMENT)) {
					// Each item inside gsLst is read as a stop; pos is in thousandths of a
					// percent, so 100000 gives 65536.
					idx = mParsedItem.getAttrIndex(DrawingPart.POS_ATTR);
					//Value is in 1/1000 of a percent
					pos = (int)(XmlUtils.parseIntAttrValue(mParsedItem, idx) * PERCENTAGE_CONVERSION);
					// parseColorData consumes the gs element through its end tag, leaving the loop
					// ready for the next stop.
					parseColorData(DrawingPart.GS_ELEMENT, mTempXmlColorData);
					color = mTempXmlColorData.getARGB(mThemePart, mColorMapping);
					
					//pack into stop structure
					stops.writeInt(color);
					// The stop count grows with each write; the header still holds 0 until it is
					// patched below.
					stops.writeInt(pos);
					numStops++;
				}
			} else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
				mTokenizer.skipElement();
			}
		}

		if (numStops > 0 && shapeRenderData != null) {
			// Rewinds to overwrite the placeholder count written first, then sets the fill flags,
			// type, angle and stop list together. With no stops, the shape's fill is left as it
			// was.
			stops.setPosition(0);
			stops.writeInt(numStops);
			
			shapeRenderData.setProperty(ShapeRenderData.DFFP_FNOFILLHITTEST, ShapeConstants.FILL_FLAGS, 0);
			shapeRenderData.setProperty(ShapeRenderData.DFFP_FILLTYPE, shadeType, 0);
			shapeRenderData.setProperty(ShapeRenderData.DFFP_FILLANGLE, angle, 0);			
			shapeRenderData.setComplexPropety(ShapeRenderData.DFFP_FILL_SHADE_COLORS, stops, 0);
			
		}
	}
	
	protected void parseLine(ShapeRenderData shapeRenderData) {
		// Convenience form for a line whose end tag is the ln element.
		parseLine(LN_ELEMENT, shapeRenderData);
	}

	/**
	 * Applies line properties from a line element until elementName closes. An empty element with
	 * no attributes sets nothing. Otherwise stroke flags, width and cap come from attributes, then
	 * children give fill, arrow ends, join and dash, and a nested solid or gradient fill becomes
	 * the line colour.
	 */
	protected void parseLine(byte[] elementName, ShapeRenderData shapeRenderData) {
		int index = 0;

		if (mParsedItem.type == XmlTokenizer.Item.EMPTY_ELEMENT && mParsedItem.attributeCount == 0) {
			return;
		}		
		
		// Stroke flags are set first so a later noFill child can replace them with 0.
		shapeRenderData.setProperty(ShapeRenderData.DFFP_NOLINEDRAWDASH, ShapeConstants.STROKE_FLAGS, 0);
		
		if ((index = mParsedItem.getAttrIndex(DrawingPart.W_ATTR)) >= 0) {
			// Width is stored as read, without EMU conversion.
			shapeRenderData.setProperty(ShapeRenderData.DFFP_LINEWIDTH, XmlUtils.parseIntAttrValue(mParsedItem, index), 0);
		}

		if ((index = mParsedItem.getAttrIndex(DrawingPart.CAP_ATTR)) >= 0) {
			if (mParsedItem.isAttrValue(index, DrawingPart.FLAT_CAP_VALUE)) {
				shapeRenderData.setProperty(ShapeRenderData.DFFP_LINEENDCAPSTYLE, ShapeConstants.LINE_CAP_FLAT, 0);
			} else if (mParsedItem.isAttrValue(index, DrawingPart.ROUND_CAP_VALUE)) {
				shapeRenderData.setProperty(ShapeRenderData.DFFP_LINEENDCAPSTYLE, ShapeConstants.LINE_CAP_ROUND, 0);
			} else if (mParsedItem.isAttrValue(index, DrawingPart.SQUARE_CAP_VALUE)) {
				shapeRenderData.setProperty(ShapeRenderData.DFFP_LINEENDCAPSTYLE, ShapeConstants.LINE_CAP_SQUARE, 0);
			}
		} else {
			// A missing cap attribute means flat, the same as an explicit flat value.
			shapeRenderData.setProperty(ShapeRenderData.DFFP_LINEENDCAPSTYLE, ShapeConstants.LINE_CAP_FLAT, 0);
		}
	

		
		// Only a start element has children to read.
		if (mParsedItem.type != XmlTokenizer.Item.EMPTY_ELEMENT) {
			
			// Nulling the shared scratch lets the check after the loop tell whether a nested solid
			// or gradient fill produced a colour; those calls pass null, so they only fill the
			// scratch.
			mTempXmlColorData = null;
			while (mTokenizer.parseItem(mParsedItem) && !mParsedItem.isEndElement(elementName)) {
				if (mParsedItem.isEmptyElement(DrawingPart.NO_FILL_ELEMENT)) {
					// noFill replaces the stroke flags set above with 0.
					shapeRenderData.setProperty(ShapeRenderData.DFFP_NOLINEDRAWDASH, 0, 0);
				} else if (mParsedItem.isEmptyElement(DrawingPart.HEAD_END_ELEMENT)) {
					// true selects the head-end property keys, false the tail-end ones.
					setLineArrow(true, shapeRenderData);
				} else if (mParsedItem.isEmptyElement(DrawingPart.TAIL_END_ELEMENT)) {
					setLineArrow(false, shapeRenderData);
				} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.SOLID_FILL_ELEMENT)) {
					parseSolidFill(DrawingPart.SOLID_FILL_ELEMENT, null);
				} else if (mParsedItem.isStartOrEmptyElement(DrawingPart.GRAD_FILL_ELEMENT)) {
					parseGradientFill(null);
				} else if (mParsedItem.isEmptyElement(DrawingPart.BEVEL_JOIN_ELEMENT)) {
					shapeRenderData.setProperty(ShapeRenderData.DFFP_LINEJOINSTYLE, ShapeConstants.LINE_JOIN_BEVEL, 0);
				} else if (mParsedItem.isEmptyElement(DrawingPart.ROUND_JOIN_ELEMENT)) {
					shapeRenderData.setProperty(ShapeRenderData.DFFP_LINEJOINSTYLE, ShapeConstants.LINE_JOIN_ROUND, 0);
				} else if (mParsedItem.isEmptyElement(DrawingPart.MITER_JOIN_ELEMENT)) {
					shapeRenderData.setProperty(ShapeRenderData.DFFP_LINEJOINSTYLE, ShapeConstants.LINE_JOIN_MITER, 0);
				} else if (mParsedItem.isEmptyElement(DrawingPart.PRESET_DASH_ELEMENT)) {
					setPresetDashPattern(shapeRenderData);
				} else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
					mTokenizer.skipElement();
				}
			}
			// For a gradient, the line takes the colour of its last stop.
			if (mTempXmlColorData != null) {
				shapeRenderData.setProperty(ShapeRenderData.DFFP_LINECOLOR, mTempXmlColorData.getARGB(mThemePart, mColorMapping), 0);
			}
		}
		
	}

	protected void setPresetDashPattern(ShapeRenderData shapeRenderData) {
		int index;
		
		// solid and unrecognised values leave the dashing property unset.
		if ((index = mParsedItem.getAttrIndex(VAL_VALUE)) >= 0) {
			if (mParsedItem.isAttrValue(index, DASH_PATTERN_SOLID) == false) {
				if (mParsedItem.isAttrValue(index, DASH_PATTERN_DASH)) {
					shapeRenderData.setProperty(ShapeRenderData.DFFP_LINEDASHING, ShapeConstants.LINE_DASH_DASH_GEL, 0);
				} else if (mParsedItem.isAttrValue(index, DASH_PATTERN_DASH_DOT)) {
					shapeRenderData.setProperty(ShapeRenderData.DFFP_LINEDASHING, ShapeConstants.LINE_DASH_DASH_DOT_GEL, 0);
				} else if (mParsedItem.isAttrValue(index, DASH_PATTERN_DOT)) {
					shapeRenderData.setProperty(ShapeRenderData.DFFP_LINEDASHING, ShapeConstants.LINE_DASH_DOT_GEL, 0);
				} else if (mParsedItem.isAttrValue(index, DASH_PATTERN_LARGE_DASH)) {
					shapeRenderData.setProperty(ShapeRenderData.DFFP_LINEDASHING, ShapeConstants.LINE_DASH_LONG_DASH_GEL, 0);
				} else if (mParsedItem.isAttrValue(index, DASH_PATTERN_LARGE_DASH_DOT)) {
					shapeRenderData.setProperty(ShapeRenderData.DFFP_LINEDASHING, ShapeConstants.LINE_DASH_LONG_DASH_DOT_GEL, 0);
				} else if (mParsedItem.isAttrValue(index, DASH_PATTERN_LARGE_DASH_DOT_DOT)) {
					shapeRenderData.setProperty(ShapeRenderData.DFFP_LINEDASHING, ShapeConstants.LINE_DASH_LONG_DASH_DOT_DOT_GEL, 0);
				} else if (mParsedItem.isAttrValue(index, DASH_PATTERN_SYS_DASH)) {
					shapeRenderData.setProperty(ShapeRenderData.DFFP_LINEDASHING, ShapeConstants.LINE_DASH_DASH_SYS, 0);
				} else if (mParsedItem.isAttrValue(index, DASH_PATTERN_SYS_DASH_DOT)) {
					shapeRenderData.setProperty(ShapeRenderData.DFFP_LINEDASHING, ShapeConstants.LINE_DASH_DASH_DOT_SYS, 0);
				} else if (mParsedItem.isAttrValue(index, DASH_PATTERN_SYS_DASH_DOT_DOT)) {
					shapeRenderData.setProperty(ShapeRenderData.DFFP_LINEDASHING, ShapeConstants.LINE_DASH_DASH_DOT_DOT_SYS, 0);
				} else if (mParsedItem.isAttrValue(index, DASH_PATTERN_SYS_DOT)) {
					shapeRenderData.setProperty(ShapeRenderData.DFFP_LINEDASHING, ShapeConstants.LINE_DASH_DOT_SYS, 0);
				}
			}
		}
	}
	
	protected void setLineArrow(boolean start, ShapeRenderData shapeRenderData) {
		int index;
		// Chooses the start or end property keys once; each attribute present then writes through
		// them.
		int type_o = start ? ShapeRenderData.DFFP_LINESTARTARROWHEAD : ShapeRenderData.DFFP_LINEENDARROWHEAD;
		int width_o = start ? ShapeRenderData.DFFP_LINESTARTARROWWIDTH : ShapeRenderData.DFFP_LINEENDARROWWIDTH;
		int length_o = start ? ShapeRenderData.DFFP_LINESTARTARROWLENGTH : ShapeRenderData.DFFP_LINEENDARROWLENGTH;
		
		// Each of type, width and length is written only when its attribute is present.
		if ((index = mParsedItem.getAttrIndex(TYPE_ATTR)) >= 0) {
			setLineArrowType(index, type_o, shapeRenderData);
		}
		
		if ((index = mParsedItem.getAttrIndex(W_ATTR)) >= 0) {
			setLineArrowWidth(index, width_o, shapeRenderData);
		}
		
		if ((index = mParsedItem.getAttrIndex(LEN_ATTR)) >= 0) {
			setLineArrowLength(index, length_o, shapeRenderData);
		}
		
	}
	
	protected void setLineArrowLength(int attrIdx, int length_o, ShapeRenderData shapeRenderData) {
		int length;
		
		// Maps the len value to a length constant written under length_o.
		if (mParsedItem.isAttrValue(attrIdx, SM_VALUE)) {
			length = ShapeConstants.LINE_END_LENGTH_SHORT;
		} else if (mParsedItem.isAttrValue(attrIdx, MED_VALUE)) {
			length = ShapeConstants.LINE_END_LENGTH_MEDIUM;
		} else {
			// Anything other than sm or med maps to long.
			length = ShapeConstants.LINE_END_LENGTH_LONG;
		}
		shapeRenderData.setProperty(length_o, length, 0);
	}
	
	protected void setLineArrowWidth(int attrIdx, int width_o, ShapeRenderData shapeRenderData) {
		int width;
		
		// Maps the w value to a width constant written under width_o.
		if (mParsedItem.isAttrValue(attrIdx, SM_VALUE)) {
			width = ShapeConstants.LINE_END_WIDTH_NARROW;
		} else if (mParsedItem.isAttrValue(attrIdx, MED_VALUE)) {
			width = ShapeConstants.LINE_END_WIDTH_MEDIUM;
		} else {
			// Anything other than sm or med maps to wide.
			width = ShapeConstants.LINE_END_WIDTH_WIDE;
		}
		
		shapeRenderData.setProperty(width_o, width, 0);
	}
	
	protected void setLineArrowType(int attrIdx, int type_o, ShapeRenderData shapeRenderData) {
		int arrowType;

		// arrow maps to the open style and triangle to the arrow head style.
		if (mParsedItem.isAttrValue(attrIdx, ARROW_VAL)) {
			arrowType = ShapeConstants.LINE_END_STYLE_OPEN;
		} else if (mParsedItem.isAttrValue(attrIdx, STEALTH_VAL)) {
			arrowType = ShapeConstants.LINE_END_STYLE_STEALTH_HEAD;
		} else if (mParsedItem.isAttrValue(attrIdx, TRIANGLE_VAL)) {
			arrowType = ShapeConstants.LINE_END_STYLE_ARROW_HEAD;
		} else if (mParsedItem.isAttrValue(attrIdx, DIAMOND_VAL)) {
			arrowType = ShapeConstants.LINE_END_STYLE_DIAMOND;
		} else if (mParsedItem.isAttrValue(attrIdx, OVAL_VAL)) {
			arrowType = ShapeConstants.LINE_END_STYLE_OVAL;
		} else {
			// An unrecognized arrow type maps to none.
			arrowType = ShapeConstants.LINE_END_STYLE_NONE;
		}
		
		shapeRenderData.setProperty(type_o, arrowType, 0);
	}
	
	/**
	 * Parses the colour into the shared scratch and, when a render data is given, writes it as a
	 * solid fill. With null, the colour stays only in mTempXmlColorData for the caller, as
	 * parseLine uses.
	 */
	protected void parseSolidFill(byte[] elementName, ShapeRenderData shapeRenderData) {
		if (mTempXmlColorData == null) {
			mTempXmlColorData = new XmlColorData();
		}
		// Zeroed so flags and modifiers of an earlier colour do not mix into this one.
		mTempXmlColorData.zero();
		
		parseColorData(elementName, mTempXmlColorData);
		if (shapeRenderData != null) {
			fillSolidFillShapeData(shapeRenderData, mTempXmlColorData.getARGB(mThemePart, mColorMapping));
		} 
	}

	protected void fillSolidFillShapeData(ShapeRenderData shapeRenderData, int colorData) {
		// Writes the fill colour together with fixed back-colour and fill-flag values, replacing
		// those an earlier fill set.
		shapeRenderData.setProperty(ShapeRenderData.DFFP_FILLCOLOR, colorData, 0); 
		shapeRenderData.setProperty(ShapeRenderData.DFFP_FILLBACKCOLOR, 0x8000005, 0);		
		shapeRenderData.setProperty(ShapeRenderData.DFFP_FNOFILLHITTEST, 0x10001C, 0);
		
	}
	
	/*******************************************************
	* Description:
	*		Gets scheme color type from name of the scheme
	*
	*	Inputs:
	*		tokenItem - token item from the tokenizer.
	*		attrIdx  - attribute index
	*
	*
	* 	Outputs:
	*		returns int
	****************************************************** */
	protected int getSchemeColorTypeFromName(XmlTokenizer.Item tokenItem, int attrIdx) {
		// Compares the attribute's name, not its value, against the scheme colour names; returns 0
		// when none match.
		int retVal = 0;
		
        if (tokenItem.isAttrName(attrIdx, DrawingPart.SCHEME_CLR_ACCENT1)) {
			retVal = XmlColorData.XML_SCHEME_COLOR_ACCENT1;
		} else if (tokenItem.isAttrName(attrIdx, DrawingPart.SCHEME_CLR_ACCENT2)) {
			retVal = XmlColorData.XML_SCHEME_COLOR_ACCENT2;
		} else if (tokenItem.isAttrName(attrIdx, DrawingPart.SCHEME_CLR_ACCENT3)) {
			retVal = XmlColorData.XML_SCHEME_COLOR_ACCENT3;
		} else if (tokenItem.isAttrName(attrIdx, DrawingPart.SCHEME_CLR_ACCENT4)) {
			retVal = XmlColorData.XML_SCHEME_COLOR_ACCENT4;
		} else if (tokenItem.isAttrName(attrIdx, DrawingPart.SCHEME_CLR_ACCENT5)) {
			retVal = XmlColorData.XML_SCHEME_COLOR_ACCENT5;
		} else if (tokenItem.isAttrName(attrIdx, DrawingPart.SCHEME_CLR_ACCENT6)) {
			retVal = XmlColorData.XML_SCHEME_COLOR_ACCENT6;
		} else if (tokenItem.isAttrName(attrIdx, DrawingPart.SCHEME_CLR_BG1)) {
			retVal = XmlColorData.XML_SCHEME_COLOR_BG1;
		} else if (tokenItem.isAttrName(attrIdx, DrawingPart.SCHEME_CLR_BG2)) {
			retVal = XmlColorData.XML_SCHEME_COLOR_BG2;
		} else if (tokenItem.isAttrName(attrIdx, DrawingPart.SCHEME_CLR_DK1)) {
			retVal = XmlColorData.XML_SCHEME_COLOR_DK1;
		} else if (tokenItem.isAttrName(attrIdx, DrawingPart.SCHEME_CLR_DK2)) {
			retVal = XmlColorData.XML_SCHEME_COLOR_DK2;
		} else if (tokenItem.isAttrName(attrIdx, DrawingPart.SCHEME_CLR_FOLHLINK)) {
			retVal = XmlColorData.XML_SCHEME_COLOR_FOHLINK;
		} else if (tokenItem.isAttrName(attrIdx, DrawingPart.SCHEME_CLR_HLINK)) {
			retVal = XmlColorData.XML_SCHEME_COLOR_HLINK;
		} else if (tokenItem.isAttrName(attrIdx, DrawingPart.SCHEME_CLR_LT1)) {
			retVal = XmlColorData.XML_SCHEME_COLOR_LT1;
		} else if (tokenItem.isAttrName(attrIdx, DrawingPart.SCHEME_CLR_LT2)) {
			retVal = XmlColorData.XML_SCHEME_COLOR_LT2;
		} else if (tokenItem.isAttrName(attrIdx, DrawingPart.SCHEME_CLR_PHCLR)) {
			retVal = XmlColorData.XML_SCHEME_COLOR_PHCLR;
		} else if (tokenItem.isAttrName(attrIdx, DrawingPart.SCHEME_CLR_TX1)) {
			retVal = XmlColorData.XML_SCHEME_COLOR_TX1;
		} else if (tokenItem.isAttrName(attrIdx, DrawingPart.SCHEME_CLR_TX2)) {
			retVal = XmlColorData.XML_SCHEME_COLOR_TX2;
		}
		
		return retVal;
	}

	/*******************************************************
	* Description:
	*		Gets scheme color type from value of the scheme
	*
	*	Inputs:
	*		tokenItem - token item from the tokenizer.
	*		attrIdx  - attribute index
	*
	*
	* 	Outputs:
	*		returns int
	****************************************************** */
	protected int getSchemeColorTypeFromValue(XmlTokenizer.Item tokenItem, int attrIdx) {
		// Compares the attribute value; parseColorAtom uses it for schemeClr val. Returns 0 when
		// none match, which is the same result as an absent val.
		int retVal = 0;
		
        if (tokenItem.isAttrValue(attrIdx, DrawingPart.SCHEME_CLR_ACCENT1)) {
			retVal = XmlColorData.XML_SCHEME_COLOR_ACCENT1;
		} else if (tokenItem.isAttrValue(attrIdx, DrawingPart.SCHEME_CLR_ACCENT2)) {
			retVal = XmlColorData.XML_SCHEME_COLOR_ACCENT2;
		} else if (tokenItem.isAttrValue(attrIdx, DrawingPart.SCHEME_CLR_ACCENT3)) {
			retVal = XmlColorData.XML_SCHEME_COLOR_ACCENT3;
		} else if (tokenItem.isAttrValue(attrIdx, DrawingPart.SCHEME_CLR_ACCENT4)) {
			retVal = XmlColorData.XML_SCHEME_COLOR_ACCENT4;
		} else if (tokenItem.isAttrValue(attrIdx, DrawingPart.SCHEME_CLR_ACCENT5)) {
			retVal = XmlColorData.XML_SCHEME_COLOR_ACCENT5;
		} else if (tokenItem.isAttrValue(attrIdx, DrawingPart.SCHEME_CLR_ACCENT6)) {
			retVal = XmlColorData.XML_SCHEME_COLOR_ACCENT6;
		} else if (tokenItem.isAttrValue(attrIdx, DrawingPart.SCHEME_CLR_BG1)) {
			retVal = XmlColorData.XML_SCHEME_COLOR_BG1;
		} else if (tokenItem.isAttrValue(attrIdx, DrawingPart.SCHEME_CLR_BG2)) {
			retVal = XmlColorData.XML_SCHEME_COLOR_BG2;
		} else if (tokenItem.isAttrValue(attrIdx, DrawingPart.SCHEME_CLR_DK1)) {
			retVal = XmlColorData.XML_SCHEME_COLOR_DK1;
		} else if (tokenItem.isAttrValue(attrIdx, DrawingPart.SCHEME_CLR_DK2)) {
			retVal = XmlColorData.XML_SCHEME_COLOR_DK2;
		} else if (tokenItem.isAttrValue(attrIdx, DrawingPart.SCHEME_CLR_FOLHLINK)) {
			retVal = XmlColorData.XML_SCHEME_COLOR_FOHLINK;
		} else if (tokenItem.isAttrValue(attrIdx, DrawingPart.SCHEME_CLR_HLINK)) {
			retVal = XmlColorData.XML_SCHEME_COLOR_HLINK;
		} else if (tokenItem.isAttrValue(attrIdx, DrawingPart.SCHEME_CLR_LT1)) {
			retVal = XmlColorData.XML_SCHEME_COLOR_LT1;
		} else if (tokenItem.isAttrValue(attrIdx, DrawingPart.SCHEME_CLR_LT2)) {
			retVal = XmlColorData.XML_SCHEME_COLOR_LT2;
		} else if (tokenItem.isAttrValue(attrIdx, DrawingPart.SCHEME_CLR_PHCLR)) {
			retVal = XmlColorData.XML_SCHEME_COLOR_PHCLR;
		} else if (tokenItem.isAttrValue(attrIdx, DrawingPart.SCHEME_CLR_TX1)) {
			retVal = XmlColorData.XML_SCHEME_COLOR_TX1;
		} else if (tokenItem.isAttrValue(attrIdx, DrawingPart.SCHEME_CLR_TX2)) {
			retVal = XmlColorData.XML_SCHEME_COLOR_TX2;
		}
		
		return retVal;
	}

	/***************************************************************************
	* Description:
	*	Converts EMU measurement to Master Coordinates for graphics fidelity
	*
	*
	*	Inputs:
	*		int value
	*
	*
	*
	* 	Outputs:
	*		int
    ***************************************************************************/	
	protected int convertEmuToMasterCoord(int value) {
		
		// Multiplies in long so large EMU values do not overflow int: 914400 gives 576 and 457200
		// gives 288. Division truncates toward zero, so values between units round down in size.
		return (int) ((value * 576L) / 914400L);
	}	

	/**
	 * Pairs each preset colour name with the integer parseColorAtom stores in colorData1. The
	 * lookup is linear and stops at the first match, so rows with different names may share a
	 * value.
	 */
	static protected final Object[][] PRESET_COLOR_MAP =
	{
		{ALICE_BLUE, new Integer(15792383)},
		{ANTIQUE_WHITE, new Integer(16444375)},
		{AQUA, new Integer(65535)},
		{AQUAMARINE, new Integer(8388564)},
		{AZURE, new Integer(15794175)},
		{BEIGE, new Integer(16119260)},
		{BISQUE, new Integer(16770244)},
		{BLACK, new Integer(0)},
		{BLANCHED_ALMOND, new Integer(16772045)},
		{BLUE, new Integer(255)},
		{BLUE_VIOLET, new Integer(9055202)},
		{BROWN, new Integer(10824234)},
		{BURLY_WOOD, new Integer(14596231)},
		{CADET_BLUE, new Integer(6266528)},
		{CHARTREUSE, new Integer(8388352)},
		{CHOCOLATE, new Integer(13789470)},
		{CORAL, new Integer(16744272)},
		{CORNFLOWER_BLUE, new Integer(6591981)},
		{CORNSILK, new Integer(16775388)},
		{CRIMSON, new Integer(14423100)},
		{CYAN, new Integer(65535)},
		{DEEP_PINK, new Integer(16716947)},
		{DEEP_SKY_BLUE, new Integer(49151)},
		{DIM_GRAY, new Integer(6908265)},
		{DK_BLUE, new Integer(139)},
		{DK_CYAN, new Integer(35723)},
		{DK_GOLDENROD, new Integer(12092939)},
		{DK_GRAY, new Integer(11119017)},
		{DK_GREEN, new Integer(25600)},
		{DK_KHAKI, new Integer(12433259)},
		{DK_MAGENTA, new Integer(9109643)},
		{DK_OLIVE_GREEN, new Integer(5597999)},
		{DK_ORANGE, new Integer(16747520)},
		{DK_ORCHID, new Integer(10040012)},
		{DK_RED, new Integer(9109504)},
		{DK_SALMON, new Integer(15308410)},
		{DK_SEA_GREEN, new Integer(9419915)},
		{DK_SLATE_BLUE, new Integer(4734347)},
		{DK_SLATE_GRAY, new Integer(3100495)},
		{DK_TURQUOISE, new Integer(52945)},
		{DK_VIOLET, new Integer(9699539)},
		{DODGER_BLUE, new Integer(2003199)},
		{FIREBRICK, new Integer(11674146)},
		{FLORAL_WHITE, new Integer(16775920)},
		{FOREST_GREEN, new Integer(2263842)},
		{FUCHSIA, new Integer(16711935)},
		{GAINSBORO, new Integer(14474460)},
		{GHOST_WHITE, new Integer(16316671)},
		{GOLD, new Integer(16766720)},
		{GOLDENROD, new Integer(14329120)},
		{GRAY, new Integer(8421504)},
		{GREEN, new Integer(32768)},
		{GREEN_YELLOW, new Integer(11403055)},
		{HONEYDEW, new Integer(15794160)},
		{HOT_PINK, new Integer(16738740)},
		{INDIAN_RED, new Integer(13458524)},
		{INDIGO, new Integer(4915330)},
		{IVORY, new Integer(16777200)},
		{KHAKI, new Integer(15787660)},
		{LAVENDER, new Integer(15132410)},
		{LAVENDER_BLUSH, new Integer(16773365)},
		{LAWN_GREEN, new Integer(8190976)},
		{LEMON_CHIFFON, new Integer(16775885)},
		{LIME, new Integer(65280)},
		{LIME_GREEN, new Integer(3329330)},
		{LINEN, new Integer(16445670)},
		{LT_BLUE, new Integer(11393254)},
		{LT_CORAL, new Integer(15761536)},
		{LT_CYAN, new Integer(14745599)},
		{LT_GOLDENROD_YELLOW, new Integer(16448120)},
		{LT_GRAY, new Integer(13882323)},
		{LT_GREEN, new Integer(9498256)},
		{LT_PINK, new Integer(16758465)},
		{LT_SALMON, new Integer(16752762)},
		{LT_SEA_GREEN, new Integer(2142890)},
		{LT_SKY_BLUE, new Integer(8900346)},
		{LT_SLATE_GRAY, new Integer(7833753)},
		{LT_STEEL_BLUE, new Integer(11584734)},
		{LT_YELLOW, new Integer(16777184)},
		{MAGENTA, new Integer(16711935)},
		{MAROON, new Integer(8388608)},
		{MED_AQUAMARINE, new Integer(6737322)},
		{MED_BLUE, new Integer(205)},
		{MED_ORCHID, new Integer(12211667)},
		{MED_PURPLE, new Integer(9662683)},
		{MED_SEA_GREEN, new Integer(3978097)},
		{MED_SLATE_BLUE, new Integer(8087790)},
		{MED_SPRING_GREEN, new Integer(64154)},
		{MED_TURQUOISE, new Integer(4772300)},
		{MED_VIOLET_RED, new Integer(13047173)},
		{MIDNIGHT_BLUE, new Integer(1644912)},
		{MINT_CREAM, new Integer(16121850)},
		{MISTY_ROSE, new Integer(16770273)},
		{MOCCASIN, new Integer(16770229)},
		{NAVAJO_WHITE, new Integer(16768685)},
		{NAVY, new Integer(128)},
		{OLD_LACE, new Integer(16643558)},
		{OLIVE, new Integer(8421376)},
		{OLIVE_DRAB, new Integer(7048739)},
		{ORANGE, new Integer(16753920)},
		{ORANGE_RED, new Integer(16729344)},
		{ORCHID, new Integer(14315734)},
		{PALE_GOLDENROD, new Integer(15657130)},
		{PALE_GREEN, new Integer(10025880)},
		{PALE_TURQUOISE, new Integer(11529966)},
		{PALE_VIOLET_RED, new Integer(14381203)},
		{PAPAYA_WHIP, new Integer(16773077)},
		{PEACH_PUFF, new Integer(16767673)},
		{PERU, new Integer(13468991)},
		{PINK, new Integer(16761035)},
		{PLUM, new Integer(14524637)},
		{POWDER_BLUE, new Integer(11591910)},
		{PURPLE, new Integer(8388736)},
		{RED, new Integer(16711680)},
		{ROSY_BROWN, new Integer(12357519)},
		{ROYAL_BLUE, new Integer(4286945)},
		{SADDLE_BROWN, new Integer(9127187)},
		{SALMON, new Integer(16416882)},
		{SANDY_BROWN, new Integer(16032864)},
		{SEA_GREEN, new Integer(3050327)},
		{SEA_SHELL, new Integer(16774638)},
		{SIENNA, new Integer(10506797)},
		{SILVER, new Integer(12632256)},
		{SKY_BLUE, new Integer(8900331)},
		{SLATE_BLUE, new Integer(6970061)},
		{SLATE_GRAY, new Integer(7372944)},
		{SNOW, new Integer(16775930)},
		{SPRING_GREEN, new Integer(65407)},
		{STEEL_BLUE, new Integer(4620980)},
		{TAN, new Integer(13808780)},
		{TEAL, new Integer(32896)},
		{THISTLE, new Integer(14204888)},
		{TOMATO, new Integer(16737095)},
		{TURQUOISE, new Integer(4251856)},
		{VIOLET, new Integer(15631086)},
		{WHEAT, new Integer(16113331)},
		{WHITE, new Integer(16777215)},
		{WHITE_SMOKE, new Integer(16119285)},
		{YELLOW, new Integer(16776960)},
		{YELLOW_GREEN, new Integer(10145074)}
	};
	
}
