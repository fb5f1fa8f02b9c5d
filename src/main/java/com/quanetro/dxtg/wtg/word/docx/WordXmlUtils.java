/*
 * Converts Word run-property (rPr) and paragraph-property (pPr) XML to and from the program's
 * format objects. To write, updateRpr and updatePpr stream the tokens of an existing property
 * element through an XmlGenerator into a DataBuffer. They rewrite each child whose bit is set in
 * the format's used-flags or used-members mask and clear that bit. They then append new children
 * for the bits still set, and wrap the output in start and end tags inserted at the original
 * offset. To read, parseParagraphProperties and parseCharacterProperties consume tokens up to the
 * matching end tag, setting fields and the same bit layouts, and recurse into tracked-change
 * elements. Callers must pass the shared tokenizer and its reusable Item positioned just after the
 * property start tag.
 */
package com.quanetro.dxtg.wtg.word.docx;

import com.quanetro.dxtg.common.ColorUtils;
import com.quanetro.dxtg.common.XmlGenerator;
import com.quanetro.dxtg.common.XmlTokenizer;
import com.quanetro.dxtg.common.XmlUtils;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.wtg.wtgfile.DataUtils;
import com.quanetro.dxtg.wtg.wtgfile.SparseCharFormat;
import com.quanetro.dxtg.wtg.wtgfile.TransParaFormat;
import com.quanetro.dxtg.wtg.wtgfile.UICharFormat;
import com.quanetro.dxtg.wtg.wtgfile.UIParaFormat;

/**
 * Utility functions and data for converting word document XML files
 * between memory structures and strings.
 */
public class WordXmlUtils implements XmlStringConstants
{

	/**
	 * Sixteen 0x00RRGGBB highlight colors, in the order of the highlight names.
	 * mapHighlightRGBToXmlValue passes this table to ColorUtils.mapRGBToColorIndex and switches on
	 * the returned entry, so every entry here must keep a matching case there. parseHighlightColor
	 * produces these same values when reading.
	 */
	private static final int[] mIndexedColors = new int[] {
		0x00000000,	// Black,
		0x000000FF,	// Blue,
		0x0000FFFF,	// Cyan,
		0x0000FF00,	// Green,
		0x00FF00FF,	// Magenta,
		0x00FF0000,	// Red,
		0x00FFFF00,	// Yellow,
		0x00FFFFFF,	// White,
		0x00000080,	// DarkBlue,
		0x00008080,	// DarkCyan,
		0x00008000,	// DarkGreen,
		0x00800080,	// DarkMagenta,
		0x00800000,	// DarkRed,
		0x00808000,	// DarkYellow,
		0x00808080,	// DarkGray,
		0x00C0C0C0	// LightGray,
		};

	/**
	 * Writes a w:rPr for charFormat into tagSourceArr starting at offset xmlOut. When parser is
	 * non-null, the source rPr's children are copied through, and those whose property is pending
	 * are rewritten in place. Properties still pending after the loop are appended as new
	 * elements. If nothing at all was written, no empty rPr is produced, because the wrapping tags
	 * are only added when the write position moved.
	 */
	static void updateRpr ( UICharFormat charFormat,
				XmlTokenizer parser,
				XmlTokenizer.Item parsedTagItem,
				FontsPart fontsPart,
				DataBuffer tagSourceArr,
				int xmlOut )
	{
		XmlGenerator sourceTagToWrite;
		byte[] newFontName = null;
		String fontString;
		int propertiesUsed;
		int properties;
		// xml is the running write offset, while xmlOut stays fixed so the rPr start tag can be
		// inserted in front of the children at the end.
		int xml = xmlOut;
		sourceTagToWrite = new XmlGenerator ( );
		// Toggle bits as tested below: 1 bold, 2 italic, 4 strike, 8 double strike, 0x40 small
		// caps, 0x80 all caps, 0x100 vanish, and the two-bit group 0xc00 for vertical alignment.
		propertiesUsed = charFormat.getUsedFlags ( );
		// Member bits as tested below: 2 text color, 4 shade, 8 highlight, 0x10 underline, 0x20
		// size, 0x40 font index. Bit 0x40 is only consulted here to pick the font name and is not
		// cleared later.
		properties = charFormat.getUsedMembers ( );
		
		// font name and translation to built in fonts
		fontString = charFormat.getFontByString ( );
		// A font given by string takes precedence over the index. The string is turned into an
		// index and back, so the name written is the one held in fontsPart's table.
		if ( fontString != null )
			newFontName = fontsPart.getNameFromIndex (
				fontsPart.getFontIndex ( fontString ) );
		else if ( (properties & 0x40) != 0 )
			newFontName = fontsPart.getNameFromIndex ( charFormat.
				getFontIndex ( ) );
		// A zero-length name counts as no font; nulling it prevents an empty w:ascii attribute and
		// a bare appended rFonts element.
		if ( ( newFontName != null ) && ( newFontName.length <= 0 ) )
			newFontName = null;
		
		// only do the parsing if an encoded rPr tag exists
		if ( parser != null )
		{
		// go through the source rPr tag, writing out the tags as we go,
		// adding any tags to the end of the one we are parsing if some of
		// our properties are not already in the tag
		// xmlOut is where the rPr starts, xml is the current write position
		while ( parser.parseItem ( parsedTagItem ) )
		{
			// The source end tag is not copied; the closing tag is generated after the append
			// stage by insertEndElement, so appended children land inside the rPr.
			if ( parsedTagItem.isEndElement ( W_R_PR ) )
				break;
			else if ( parsedTagItem.type == XmlTokenizer.Item.START_ELEMENT )
			{
				// nested tag, copy it as is
				xml += copyEntireElementToBuffer ( parser, parsedTagItem,
						tagSourceArr, xml );
				// continue skips the generateXml at the bottom, because copyEntireElementToBuffer
				// has already written the whole nested element, end tag included.
				continue;
			}
			
			// The generator starts as a copy of the token, so any item that matches no branch
			// below (other empty elements, text) is written out unchanged.
			sourceTagToWrite.initialize ( parsedTagItem );
			// Each toggle is rewritten only while its bit is still set. updateCharFormatElement
			// clears the bit, so a duplicate element keeps its parsed value and the append stage
			// does not add another copy.
			if ( parsedTagItem.isEmptyElement ( W_B ) )
				propertiesUsed = updateCharFormatElement ( sourceTagToWrite,
					propertiesUsed, charFormat.getBold ( ), 1 );
			else if ( parsedTagItem.isEmptyElement ( W_I ) )
				propertiesUsed = updateCharFormatElement ( sourceTagToWrite,
					propertiesUsed, charFormat.getItalic ( ), 2 );
			else if ( parsedTagItem.isEmptyElement ( W_STRIKE ) )
				propertiesUsed = updateCharFormatElement ( sourceTagToWrite,
					propertiesUsed, charFormat.getStrikethrough ( ), 4 );
			else if ( parsedTagItem.isEmptyElement ( W_DSTRIKE ) )
				propertiesUsed = updateCharFormatElement ( sourceTagToWrite,
					propertiesUsed, charFormat.getDoubleStrikethrough ( ), 8 );
			else if ( parsedTagItem.isEmptyElement ( W_SMALL_CAPS ) )
				propertiesUsed = updateCharFormatElement ( sourceTagToWrite,
					propertiesUsed, charFormat.getSmallCaps ( ), 64 );
			else if ( parsedTagItem.isEmptyElement ( W_CAPS ) )
				propertiesUsed = updateCharFormatElement ( sourceTagToWrite,
					propertiesUsed, charFormat.getAllCaps ( ), 128 );
			else if ( parsedTagItem.isEmptyElement ( W_VANISH ) )
				propertiesUsed = updateCharFormatElement ( sourceTagToWrite,
					propertiesUsed, ( charFormat.getSparseCharFormat ( ).flags &
					0x100 ) != 0, 0x100 );
			else if ( ( propertiesUsed & 0xc00 ) != 0
				&& parsedTagItem.isEmptyElement ( W_VERT_ALIGN ) )
			{
				// getSuperSubscript 1 writes superscript, 2 writes subscript, and anything else
				// writes baseline. Clearing both bits of 0xc00 stops the append stage from adding
				// a second vertAlign.
				sourceTagToWrite.addOrUpdateAttribute ( W_VAL,
					mapSuperSubscriptTypeToXmlValue (
					charFormat.getSuperSubscript ( ) ) );
				propertiesUsed &= ~0xc00;
			}
			else if ( ( properties & 0x10 )
				!= 0 && parsedTagItem.isEmptyElement ( W_U ) )
			{
				sourceTagToWrite.addOrUpdateAttribute ( W_VAL,
					mapUnderlineTypeToXmlValue ( charFormat.getUnderline ( ) ) );
				// Clearing the member bit records that underline has been written, so the append
				// stage skips it. The same pattern holds for color, size, shade and highlight
				// below.
				properties &= ~0x10;
			}
			else if ( ( properties & 2 )
				!= 0 && parsedTagItem.isEmptyElement ( W_COLOR ) )
			{
				// Only the low 24 bits are written, as six hex digits; for example 0x12345678
				// gives the digits of 0x345678.
				sourceTagToWrite.addOrUpdateAttribute ( W_VAL, convertRgbToXmlString (
					charFormat.getTextColor ( ) ) );
				properties &= ~2;
			}
			else if ( ( properties & 0x20 )
				!= 0 && parsedTagItem.isEmptyElement ( W_SZ ) )
			{
				sourceTagToWrite.addOrUpdateAttribute ( W_VAL,
					charFormat.getFontSize ( ) );
				properties &= ~0x20;
			}
			else if ( newFontName != null
				&& parsedTagItem.isEmptyElement ( W_R_FONTS ) )
			{
				// On an existing rFonts only w:ascii is replaced, and other font attributes stay
				// as parsed. A freshly appended rFonts sets both w:ascii and w:hAnsi. Nulling the
				// name stops the append.
				sourceTagToWrite.addOrUpdateAttribute ( W_ASCII, newFontName );
				newFontName = null;
			}
			else if ( ( properties & 4 )
				!= 0 && parsedTagItem.isEmptyElement ( W_SHD ) )
			{
				// Shade is written as a solid pattern carrying the color in w:color. w:fill is
				// removed so only one color attribute remains.
				sourceTagToWrite.addOrUpdateAttribute ( W_COLOR,
					convertRgbToXmlString ( charFormat.getShadeColor ( ) ) );
				sourceTagToWrite.deleteAttribute ( W_FILL );
				sourceTagToWrite.addOrUpdateAttribute ( W_VAL, SOLID );
				properties &= ~4;
			}
			else if ( ( properties & 8 )
				!= 0 && parsedTagItem.isEmptyElement ( W_HIGHLIGHT ) )
			{
				int highlightRGB = charFormat.getHighlightColor ( );
				// -1 and white both mean no highlight on this path. When reading, a highlight with
				// no value is stored as white, so it is dropped again here.
				if ( highlightRGB != -1 && highlightRGB != 0x00FFFFFF )
				{
					sourceTagToWrite.addOrUpdateAttribute ( W_VAL,
						mapHighlightRGBToXmlValue ( highlightRGB ) );
				}
				else
				{
					// turn on or off not available in docx, just remove
					sourceTagToWrite.clear ( );
				}
				properties &= ~8;
			}
			
			// generateXml returns the number of bytes it wrote, which advances the write offset.
			xml += sourceTagToWrite.generateXml ( tagSourceArr, xml );
			
		} // end while there are more tokens
		}
		
		// add elements for any properties not found in the source tag
		if ( ( propertiesUsed & 1 ) != 0 )
			xml += XmlUtils.insertEmptyElement ( W_B, W_VAL,
				charFormat.getBold ( ) ? TRUE : FALSE, tagSourceArr,
				xml );
		if ( ( propertiesUsed & 2 ) != 0 )
			xml += XmlUtils.insertEmptyElement ( W_I, W_VAL,
				charFormat.getItalic ( ) ? TRUE : FALSE, tagSourceArr,
				xml );
		if ( ( propertiesUsed & 4 )
			!= 0 )
			xml += XmlUtils.insertEmptyElement ( W_STRIKE, W_VAL,
				charFormat.getStrikethrough ( ) ? TRUE : FALSE, tagSourceArr,
				xml );
		if ( ( propertiesUsed & 8 )
			!= 0 )
			xml += XmlUtils.insertEmptyElement ( W_DSTRIKE, W_VAL,
				charFormat.getDoubleStrikethrough ( ) ? TRUE : FALSE,
				tagSourceArr, xml );
		if ( ( propertiesUsed & 0x40 ) != 0 )
			xml += XmlUtils.insertEmptyElement ( W_SMALL_CAPS, W_VAL,
				charFormat.getSmallCaps ( ) ? TRUE : FALSE, tagSourceArr,
				xml );
		if ( ( propertiesUsed & 0x80 ) != 0 )
			xml += XmlUtils.insertEmptyElement ( W_CAPS, W_VAL,
				charFormat.getAllCaps ( ) ? TRUE : FALSE, tagSourceArr,
				xml );
		// vanish is appended only when the loop above did not update it in place. Its value comes
		// from the sparse format flags.
		if ( ( propertiesUsed & 0x100 ) != 0 )
			xml += XmlUtils.insertEmptyElement ( W_VANISH, W_VAL,
				( ( charFormat.getSparseCharFormat ( ).flags &
				0x100 ) != 0 ) ? TRUE : FALSE,
				tagSourceArr, xml );
		// Both bits of 0xc00 act as one property: one vertAlign element is appended if either is
		// still set.
		if ( ( propertiesUsed & 0xc00 ) != 0 )
			xml += XmlUtils.insertEmptyElement ( W_VERT_ALIGN, W_VAL,
				mapSuperSubscriptTypeToXmlValue (
				charFormat.getSuperSubscript ( ) ),
				tagSourceArr, xml );
		if ( ( properties & 0x10 ) != 0 )
			xml += XmlUtils.insertEmptyElement ( W_U, W_VAL,
				mapUnderlineTypeToXmlValue ( charFormat.getUnderline ( ) ),
				tagSourceArr, xml );
		if ( ( properties & 2 ) != 0 )
			xml += XmlUtils.insertEmptyElement ( W_COLOR, W_VAL,
				convertRgbToXmlString ( charFormat.getTextColor ( ) ),
				tagSourceArr, xml );
		if ( ( properties & 0x20 ) != 0 )
			xml += XmlUtils.insertEmptyElement ( W_SZ, W_VAL,
				XmlUtils.itoa ( charFormat.getFontSize ( ) ),
				tagSourceArr, xml );
		// A name still set here means the source had no rFonts, or had no source tag at all.
		if ( newFontName != null )
		{
			sourceTagToWrite.initialize ( W_R_FONTS, XmlTokenizer.Item.EMPTY_ELEMENT );
			sourceTagToWrite.addOrUpdateAttribute ( W_ASCII, newFontName );
			sourceTagToWrite.addOrUpdateAttribute ( W_H_ANSI, newFontName );
			xml += sourceTagToWrite.generateXml ( tagSourceArr, xml );
		}
		if ( ( properties & 4 ) != 0 )
		{
			sourceTagToWrite.initialize ( W_SHD, XmlTokenizer.Item.EMPTY_ELEMENT );
			sourceTagToWrite.addOrUpdateAttribute ( W_COLOR,
				convertRgbToXmlString ( charFormat.getShadeColor ( ) ) );
			sourceTagToWrite.addOrUpdateAttribute ( W_VAL, SOLID );
			xml += sourceTagToWrite.generateXml ( tagSourceArr, xml );
		}
		if ( ( properties & 8 ) != 0 )
		{
			int highlightRGB = charFormat.getHighlightColor ( );
			// Turning highlight off has no docx form on this path, so -1 or white appends nothing.
			if ( highlightRGB != -1 && highlightRGB != 0x00FFFFFF )
				xml += XmlUtils.insertEmptyElement ( W_HIGHLIGHT, W_VAL,
					mapHighlightRGBToXmlValue ( highlightRGB ),
					tagSourceArr, xml );
		}
		// wrap whatever was written in an rPr element
		if ( xml > xmlOut )
		{
			// The start tag is inserted at xmlOut, in front of the children already written. Its
			// length is added to xml because the children move forward by that amount, and the end
			// tag then goes at the new end.
			xml += XmlUtils.insertStartElement ( W_R_PR, tagSourceArr,
				xmlOut );
			XmlUtils.insertEndElement ( W_R_PR, tagSourceArr, xml );
		}
		
	}

	// copy an entire element to the given buffer location
	// expects the item parameter to be the first one in the element
	private static int copyEntireElementToBuffer ( XmlTokenizer parser,
		XmlTokenizer.Item item,	DataBuffer buffer, int xmlOut )
	{
		XmlGenerator genXml;
		int nestingLevel;
		// Unlike the callers, this count starts at zero and is returned as a length relative to
		// xmlOut.
		int xml = 0;
		
		// Copying stops at the first end element at the starting depth. This relies on the end tag
		// carrying the same nestingLevel as its start. For example, <w:a><w:b/></w:a> copies all
		// three tokens and stops after </w:a>.
		nestingLevel = item.nestingLevel;
		genXml = new XmlGenerator ( );
		// The do-while writes the item already parsed before reading more. If the tokenizer runs
		// out first, the bytes copied so far are returned.
		do
		{
			genXml.initialize ( item );
			xml += genXml.generateXml ( buffer, xmlOut + xml );
			// stop once the end tag at the starting level has been copied
		} while ( ( item.nestingLevel != nestingLevel
			|| item.type != XmlTokenizer.Item.END_ELEMENT ) && parser.parseItem ( item ) );
		
		return xml;
	}

	/**
	 * If the bit at propertyMask is still set, it sets w:val to true or false and clears the bit;
	 * otherwise the element is left as parsed. For example, propertiesUsed 0x3, mask 1 and
	 * newValue false write w:val false and return 0x2.
	 */
	private static int updateCharFormatElement ( XmlGenerator genXml,
		int propertiesUsed, boolean newValue, int propertyMask )
	{
		if ( ( propertiesUsed & propertyMask ) != 0 )
		{
			if ( newValue )
				genXml.addOrUpdateAttribute ( W_VAL, TRUE );
			else
				genXml.addOrUpdateAttribute ( W_VAL, FALSE );
			propertiesUsed &= ~propertyMask;
		}
		return propertiesUsed;
	}
	
	/**
	 * Writes a w:pPr for paraFormat into tagSourceArr at xmlOut, with the same copy, rewrite and
	 * append scheme as updateRpr. Flag bits 7 are alignment. Member bits are 1 left, 2 right and 4
	 * first-line indent; 8 space before, 0x10 after and 0x20 line spacing; 0x40 list index, 0x80
	 * list level and 0x100 paragraph style. The numPr child is delegated to updateNumPr, which
	 * reads the member mask itself.
	 */
	static void updatePpr ( UIParaFormat paraFormat,
			XmlTokenizer parser,
			XmlTokenizer.Item parsedTagItem,
			StylesPart stylesPart,
			DataBuffer tagSourceArr,
			int xmlOut )
	{
		XmlGenerator sourceTagToWrite;
		int propertiesUsed;
		int properties;
		boolean numPrFound;
		boolean resetIndents;
		boolean clearNumPr;
		int xml = xmlOut;
		sourceTagToWrite = new XmlGenerator ( );
		propertiesUsed = paraFormat.getUsedFlags ( );
		// resetIndents is true when a list index above zero is set, or when only the list level is
		// set. For example, properties 0x80 resets the indents, while 0x40 with list index 0 does
		// not.
		properties = paraFormat.getUsedMembers ( );
		
		// setting a list index or level replaces the left and first line
		// indents, the old ones are removed
		if ( ( properties & 0x40 ) != 0
			&& paraFormat.getListIndex ( ) > 0
			|| ( properties & 0x40 ) == 0
			&& ( properties & 0x80 ) != 0 )
			resetIndents = true;
		else
			resetIndents = false;
		// if we are removing numbered list status (list index == -1),
		// just remove the numPr
		if ( ( properties & 0x40 ) != 0
			&& paraFormat.getListIndex ( ) == -1 )
			clearNumPr = true;
		else
			clearNumPr = false;
		
		// if numPr indicates that we need to apply changes to that section
		// mark it pending as we parse the rest of the paragraph
		numPrFound = ( ( properties & 0x40 ) != 0
			|| ( properties & 0x80 ) != 0 );
		
		// if we will be putting new indents in, remove the old indent properties
		if ( resetIndents )
		{
			// With the left and first-line bits cleared, neither updateParaIndent nor the append
			// stage writes them, and the w:ind branch deletes the old ones. The paragraph then
			// carries no explicit left or first-line indent.
			properties &= ~1;
			properties &= ~4;
		}

		// only do the parsing if an encoded pPr tag exists
		if ( parser != null )
		{
		// go through the source pPr tag, writing out the tags as we go,
		// adding any tags to the end of the one we are parsing if some of
		// our properties are not already in the tag
		// xmlOut is where the pPr starts, xml is the current write position
		while ( parser.parseItem ( parsedTagItem ) )
		{
			// As in updateRpr, the source end tag is left out and regenerated by insertEndElement
			// after the appended children.
			if ( parsedTagItem.isEndElement ( W_P_PR ) )
				break;
			sourceTagToWrite.initialize ( parsedTagItem );
			
			// numPr has three outcomes: dropped whole when clearing the list, rewritten by
			// updateNumPr when list properties are pending, or copied verbatim. Setting numPrFound
			// false after a rewrite stops a second numPr being appended. continue avoids writing
			// the start tag again.
			if (parsedTagItem.isStartElement(W_NUM_PR))
			{
				if (clearNumPr)
				{
					parser.skipElement();
				}
				else if (numPrFound)
				{
					xml += updateNumPr ( paraFormat, parser,
							parsedTagItem, tagSourceArr, xml );
					numPrFound = false;
				}
				else
				{
					xml += copyEntireElementToBuffer ( parser, parsedTagItem,
							tagSourceArr, xml );
				}
				continue;
			}
			else if ( ( propertiesUsed & 7 ) != 0
					  && parsedTagItem.isEmptyElement ( W_JC ) )
			{
				sourceTagToWrite.addOrUpdateAttribute ( W_VAL,
						convertParaAlignmentToXmlValue (
						paraFormat.getAlignment ( ) ) );
				propertiesUsed &= ~7;
			}
			else if ( parsedTagItem.isEmptyElement ( W_IND ) )
			{
				// remove existing indent properties that are being
				// replaced with the new indents
				if ( resetIndents )
				{
					// w:hanging is removed too, because it is the negative first-line form of the
					// same indent.
					sourceTagToWrite.deleteAttribute ( W_LEFT );
					sourceTagToWrite.deleteAttribute ( W_FIRST_LINE );
					sourceTagToWrite.deleteAttribute ( W_HANGING );
				}
				// updateParaIndent clears the generator when no attributes remain, which drops the
				// w:ind element entirely.
				properties = updateParaIndent ( paraFormat, properties,
						sourceTagToWrite );
			}
			else if ( parsedTagItem.isEmptyElement ( W_SPACING ) )
			{
				properties = updateParaSpacing ( paraFormat, properties,
						sourceTagToWrite );
			}
			else if ( ( properties & 0x100 ) != 0
					  && parsedTagItem.isEmptyElement ( W_P_STYLE ) )
			{
				// An index with no style id drops the pStyle element rather than keep the old id.
				// Either way the bit is cleared, so nothing is appended later.
				byte[] styleId = stylesPart.getIdFromIndex (paraFormat.getParagraphStyle()); 
				if (styleId != null)
					sourceTagToWrite.addOrUpdateAttribute ( W_VAL, styleId ); 
				else
					sourceTagToWrite.clear();
				properties &= ~0x100;
			}
			else if ( parsedTagItem.type == XmlTokenizer.Item.START_ELEMENT )
			{
				// nested tag, copy it as is
				xml += copyEntireElementToBuffer ( parser, parsedTagItem,
						tagSourceArr, xml );
				continue;
			}
			
			// write out the tag we built
			xml += sourceTagToWrite.generateXml ( tagSourceArr, xml );
			
		} // end while there are more tokens
		}
		
		// just add the new numPr, it goes before ind and spacing,
		// which we are going to try and add next
		if ( numPrFound && !clearNumPr)
		{
			// A null parser makes updateNumPr only insert the pending ilvl and numId. This is
			// reached when the source had no numPr.
			xml += updateNumPr ( paraFormat, null, null, tagSourceArr, xml );
		}
		
		// add elements for any properties not found in the source tag
		if ( ( propertiesUsed & 7 ) != 0 )
			xml += XmlUtils.insertEmptyElement ( W_JC, W_VAL,
				convertParaAlignmentToXmlValue ( paraFormat.getAlignment ( ) ),
				tagSourceArr, xml );
		// Any remaining indent bit produces a fresh w:ind holding only those attributes. For
		// example, properties 0x2 writes a w:ind with just w:right.
		if ( ( properties & 1 ) != 0
			|| ( properties & 2 ) != 0
			|| ( properties & 4 ) != 0 )
		{
			sourceTagToWrite.initialize ( W_IND, XmlTokenizer.Item.EMPTY_ELEMENT );
			properties = updateParaIndent ( paraFormat, properties, sourceTagToWrite );
			xml += sourceTagToWrite.generateXml ( tagSourceArr, xml );
		}
		if ( ( properties & 8 ) != 0
			|| ( properties & 0x10 ) != 0
			|| ( properties & 0x20 ) != 0 )
		{
			sourceTagToWrite.initialize ( W_SPACING, XmlTokenizer.Item.EMPTY_ELEMENT );
			properties = updateParaSpacing ( paraFormat, properties, sourceTagToWrite );
			xml += sourceTagToWrite.generateXml ( tagSourceArr, xml );
		}
		// A style whose id cannot be found is silently not written.
		if ((properties & 0x100)!= 0) 
		{
			byte[] styleId = stylesPart.getIdFromIndex (paraFormat.getParagraphStyle()); 
			if (styleId != null)
			{
				xml += XmlUtils.insertEmptyElement ( W_P_STYLE, W_VAL,
					styleId, tagSourceArr, xml );
			}
		}
		// wrap whatever was written in a pPr element
		if ( xml > xmlOut )
		{
			// Here the end tag's length is also added, so xml ends just past the closing pPr.
			xml += XmlUtils.insertStartElement ( W_P_PR, tagSourceArr,
				xmlOut );
			xml += XmlUtils.insertEndElement ( W_P_PR, tagSourceArr,
				xml );
		}
		
	}
	
	/**
	 * Reads the children of a pPr, whose start tag must be the last item parsed, into
	 * transParaFormat up to the matching end tag. It sets the same member and flag bits that
	 * updatePpr consumes. An rPr inside pPr is parsed into eopSparseCharFmt, or skipped when that
	 * is null. A null trackedParaInfo turns off capture of change-tracking data. Unrecognized
	 * start elements are skipped whole, so their children are not mistaken for pPr children.
	 */
	static void parseParagraphProperties(XmlTokenizer parser, XmlTokenizer.Item parsedTagItem,
			ListIDMapper listIDMapper, StylesPart stylesPart, FontsPart fontsPart, TransParaFormat transParaFormat,
			SparseCharFormat eopSparseCharFmt, TrackedParaInfo trackedParaInfo)
	{
		int value;
		int attrIndex;
		while (parser.parseItem(parsedTagItem))
		{
			if (parsedTagItem.isEndElement(W_P_PR))
			{
				break;
			}
			else if (parsedTagItem.isStartElement(W_R_PR))
			{
				if (eopSparseCharFmt != null)
				{
					if (trackedParaInfo != null)
					{
						parseCharacterProperties(parser, parsedTagItem, stylesPart, fontsPart, eopSparseCharFmt, trackedParaInfo.eopFormat,
								trackedParaInfo.eopInsert, trackedParaInfo.eopDelete);
					}
					else
					{
						parseCharacterProperties(parser, parsedTagItem, stylesPart, fontsPart, eopSparseCharFmt, null, null, null);
					}
				}
				else
				{
					parser.skipElement();
				}
			}
			else if (parsedTagItem.isEmptyElement(W_P_STYLE))
			{
				// docx stores the style id, which stylesPart turns into an index.
				attrIndex = parsedTagItem.getAttrIndex(W_VAL);
				if (attrIndex != -1)
				{
					transParaFormat.styleIndex = stylesPart.getIndexFromId(parsedTagItem.rawData, parsedTagItem.attrValuePos[attrIndex],
						parsedTagItem.attrValueLen[attrIndex]);
					transParaFormat.usedMembers |= 0x100;
				}
			}
			else if (parsedTagItem.isEmptyElement(W_IND))
			{
				// Every attribute is parsed as an integer before its name is checked. w:hanging is
				// stored as a negative first-line indent; for example, hanging 360 gives
				// firstLineIndent -360. If both forms appear, the later attribute wins.
				for (attrIndex = 0; attrIndex < parsedTagItem.attributeCount; attrIndex++)
				{
					value = XmlUtils.parseIntAttrValue(parsedTagItem, attrIndex);
					if (parsedTagItem.isAttrName(attrIndex, W_LEFT))
					{
						transParaFormat.leftIndent = value;
						transParaFormat.usedMembers |= 1;
					}
					else if (parsedTagItem.isAttrName(attrIndex, W_RIGHT))
					{
						transParaFormat.rightIndent = value;
						transParaFormat.usedMembers |= 2;
					}
					else if (parsedTagItem.isAttrName(attrIndex, W_FIRST_LINE))
					{
						transParaFormat.firstLineIndent = value;
						transParaFormat.usedMembers |= 4;
					}
					else if (parsedTagItem.isAttrName(attrIndex, W_HANGING))
					{
						transParaFormat.firstLineIndent = -value;
						transParaFormat.usedMembers |= 4;
					}
				}
			}
			else if (parsedTagItem.isEmptyElement(W_JC))
			{
				attrIndex = parsedTagItem.getAttrIndex(W_VAL);
				if (attrIndex != -1)
				{
					// The three alignment bits are cleared first. An unrecognized value leaves 0
					// (left) but still marks alignment as used. The mapping matches
					// convertParaAlignmentToXmlValue: left 0, center 1, right 2, both 3,
					// distribute 4.
					transParaFormat.flags &= ~7;
					if (parsedTagItem.isAttrValue(attrIndex, LEFT))
						transParaFormat.flags |= 0;
					else if (parsedTagItem.isAttrValue(attrIndex, CENTER))
						transParaFormat.flags |= 1;
					else if (parsedTagItem.isAttrValue(attrIndex, RIGHT))
						transParaFormat.flags |= 2;
					else if (parsedTagItem.isAttrValue(attrIndex, BOTH))
						transParaFormat.flags |= 3;
					else if (parsedTagItem.isAttrValue(attrIndex, DISTRIBUTE))
						transParaFormat.flags |= 4;
					transParaFormat.usedFlags |= 7;
				}
			}
			else if (parsedTagItem.isEmptyElement(W_SPACING))
			{
				for (attrIndex = 0; attrIndex < parsedTagItem.attributeCount; attrIndex++)
				{
					if (parsedTagItem.isAttrName(attrIndex, W_BEFORE))
					{
						transParaFormat.spaceBefore = XmlUtils.parseIntAttrValue(parsedTagItem, attrIndex);
						transParaFormat.usedMembers |= 8;
					}
					else if (parsedTagItem.isAttrName(attrIndex, W_AFTER))
					{
						transParaFormat.spaceAfter = XmlUtils.parseIntAttrValue(parsedTagItem, attrIndex);
						transParaFormat.usedMembers |= 0x10;
					}
					else if (parsedTagItem.isAttrName(attrIndex, W_LINE))
					{
						transParaFormat.lineSpacing = XmlUtils.parseIntAttrValue(parsedTagItem, attrIndex);
						transParaFormat.usedMembers |= 0x20;
						// Only w:line marks the line-rule flags 0x60 as used; a w:lineRule without
						// w:line changes the bits but does not mark them.
						transParaFormat.usedFlags |= 0x60;
					}
					else if (parsedTagItem.isAttrName(attrIndex, W_LINE_RULE))
					{
						// Line rule takes 0x40 for at least and 0x20 for exact, and any other
						// value leaves both bits clear.
						transParaFormat.flags &= ~0x60;
						if (parsedTagItem.isAttrValue(attrIndex, AT_LEAST))
						{
							transParaFormat.flags |= 0x40;
						}
						else if (parsedTagItem.isAttrValue(attrIndex, EXACT))
						{
							transParaFormat.flags |= 0x20;
						}
					}
				}
			}
			else if (parsedTagItem.isStartElement(W_NUM_PR))
			{
				// The numPr children are read inline up to its end tag. numId goes through
				// listIDMapper, so the stored list index is the mapper's value, not the raw id.
				// Unrecognized tokens inside numPr are ignored.
				while (parser.parseItem(parsedTagItem))
				{
					if (parsedTagItem.isEmptyElement(W_ILVL))
					{
						attrIndex = parsedTagItem.getAttrIndex(W_VAL);
						if (attrIndex != -1)
						{
							transParaFormat.listLevel = XmlUtils.parseIntAttrValue(parsedTagItem, attrIndex);
							transParaFormat.usedMembers |= 0x80;
						}
					}
					else if (parsedTagItem.isEmptyElement(W_NUM_ID))
					{
						attrIndex = parsedTagItem.getAttrIndex(W_VAL);
						if (attrIndex != -1)
						{
							transParaFormat.listIndex = listIDMapper.getListIndex(
								parsedTagItem.rawData,
								parsedTagItem.attrValuePos[attrIndex],
								parsedTagItem.attrValueLen[attrIndex]);
							transParaFormat.usedMembers |= 0x40;
						}
					}
					else if (parsedTagItem.isEndElement(W_NUM_PR))
					{
						break;
					}
				}
			}
			else if (parsedTagItem.isEmptyElement(W_PAGE_BREAK_BEFORE))
			{
				// Page break before is on unless w:val is 0, off or false, so a bare element turns
				// it on. It is marked used either way.
				attrIndex = parsedTagItem.getAttrIndex(W_VAL);
				if (	attrIndex != -1
						&& ( parsedTagItem.isAttrValue(attrIndex, ZERO) ||
						 	(parsedTagItem.isAttrValue(attrIndex, OFF) ||
						 	parsedTagItem.isAttrValue(attrIndex, FALSE) )))
				{
					transParaFormat.flags &= ~0x80;
				}
				else
				{
					transParaFormat.flags |= 0x80;
				}
				transParaFormat.usedFlags |= 0x80;
			}
			else if (parsedTagItem.isStartElement(W_TABS))
			{
				// Each w:tab appends one entry to four parallel vectors, which keeps them the same
				// length. The defaults are position -1, alignment 0, leader 0 and not a deletion,
				// and the attributes then overwrite entry tabIndex. For example, a tab with w:val
				// right, w:pos 720 and w:leader dot stores position 720, alignment 2 and leader 1.
				int tabIndex;
				while (parser.parseItem(parsedTagItem))
				{
					if (parsedTagItem.isEmptyElement(W_TAB))
					{
						tabIndex = transParaFormat.tabStops.positions.size();
						
						// add defaults to grow vectors, will be set explicitly by loop
						transParaFormat.tabStops.positions.addElement(-1);
						transParaFormat.tabStops.alignments.addElement(0);
						transParaFormat.tabStops.leaders.addElement(0);
						transParaFormat.tabStops.isDeletion.addElement(0);
						
						for (attrIndex = 0; attrIndex < parsedTagItem.attributeCount; attrIndex++)
						{
							if (parsedTagItem.isAttrName(attrIndex, W_VAL))
							{
								// A cleared tab is marked as a deletion and keeps the default
								// alignment 0.
								if (parsedTagItem.isAttrValue(attrIndex, CLEAR))
								{
									transParaFormat.tabStops.isDeletion.setElementAt(1, tabIndex);
								}
								else if (parsedTagItem.isAttrValue(attrIndex, LEFT))
								{
									transParaFormat.tabStops.alignments.setElementAt(0, tabIndex);
								}
								else if (parsedTagItem.isAttrValue(attrIndex, CENTER))
								{
									transParaFormat.tabStops.alignments.setElementAt(1, tabIndex);
								}
								else if (parsedTagItem.isAttrValue(attrIndex, RIGHT))
								{
									transParaFormat.tabStops.alignments.setElementAt(2, tabIndex);
								}
								else if (parsedTagItem.isAttrValue(attrIndex, DECIMAL))
								{
									transParaFormat.tabStops.alignments.setElementAt(3, tabIndex);
								}
							}
							else if (parsedTagItem.isAttrName(attrIndex, W_POS))
							{
								value = XmlUtils.parseIntAttrValue(parsedTagItem, attrIndex);
								transParaFormat.tabStops.positions.setElementAt(value, tabIndex);
							}
							else if (parsedTagItem.isAttrName(attrIndex, W_LEADER))
							{
								if (parsedTagItem.isAttrValue(attrIndex, DOT))
								{
									transParaFormat.tabStops.leaders.setElementAt(1, tabIndex);
								}
								else if (parsedTagItem.isAttrValue(attrIndex, HYPHEN))
								{
									transParaFormat.tabStops.leaders.setElementAt(2, tabIndex);
								}
								else if (parsedTagItem.isAttrValue(attrIndex, UNDERSCORE))
								{
									transParaFormat.tabStops.leaders.setElementAt(3, tabIndex);
								}
								else if (parsedTagItem.isAttrValue(attrIndex, HEAVY))
								{
									transParaFormat.tabStops.leaders.setElementAt(4, tabIndex);
								}
								else if (parsedTagItem.isAttrValue(attrIndex, MIDDLE_DOT))
								{
									transParaFormat.tabStops.leaders.setElementAt(5, tabIndex);
								}
							}
						}
					}
					else if (parsedTagItem.isEndElement(W_TABS))
					{
						break;
					}
				}
			}
			else if (parsedTagItem.isStartElement(W_P_PR_CHANGE))
			{
				// The change element's id, author and date go to trackedParaInfo.paraFormat. The
				// nested pPr is parsed recursively into origFormat with null end-of-paragraph and
				// tracking arguments, so deeper change elements and its rPr are skipped. Other
				// nested start elements are skipped whole.
				if (trackedParaInfo != null)
				{
					parseTrackedElement(parsedTagItem, trackedParaInfo.paraFormat);
					while (parser.parseItem(parsedTagItem))
					{
						if (parsedTagItem.isStartElement(W_P_PR))
						{
							parseParagraphProperties(parser, parsedTagItem, listIDMapper,
								stylesPart, fontsPart, trackedParaInfo.paraFormat.origFormat, null, null);
						}
						else if (parsedTagItem.isEndElement(W_P_PR_CHANGE))
						{
							break;
						}
						else if (parsedTagItem.type == XmlTokenizer.Item.START_ELEMENT)
						{
							parser.skipElement();
						}
					}
				}
				else
				{
					parser.skipElement();
				}
			}
			else
			{
				// End tags and other non-start items that match nothing are simply passed over.
				if (parsedTagItem.type == XmlTokenizer.Item.START_ELEMENT)
					parser.skipElement();
			}
		}
	}
	
	// parse the children of an rPr element, the rPr start tag must be the
	// most recent item parsed
	static void parseCharacterProperties(XmlTokenizer parser, XmlTokenizer.Item parsedTagItem,
			StylesPart stylesPart, FontsPart fontsPart, SparseCharFormat sparseCharFmt, TrackedCharFormat trackedCharFmt,
			TrackedElement trackedIns, TrackedElement trackedDel)
	{
		// Toggle elements only set propFlag in the chain below; the shared block at the end
		// applies it. Flag bits are 1 bold, 2 italic, 4 strike, 8 double strike, 16 outline, 32
		// shadow, 64 small caps, 128 caps, 256 vanish, 4096 emboss and 8192 imprint, plus 0xc00
		// for vertical alignment.
		int propFlag;
		int attrIndex;
		boolean needAscii;
		
		while (parser.parseItem(parsedTagItem))
		{
			propFlag = 0;
			if (parsedTagItem.isEmptyElement(W_R_STYLE))
			{
				// docx stores style ids, we turn those into indexes
				attrIndex = parsedTagItem.getAttrIndex(W_VAL);
				if (attrIndex != -1)
				{
					sparseCharFmt.styleIndex = stylesPart.getIndexFromId (
						parsedTagItem.rawData, parsedTagItem.attrValuePos[attrIndex], parsedTagItem.attrValueLen[attrIndex]);
					sparseCharFmt.usedMembers |= 1;
				}
			}
			else if (parsedTagItem.isEndElement(W_R_PR))
			{
				break;
			}
			else if (parsedTagItem.isEmptyElement(W_R_FONTS))
			{
				// The ascii forms win over the hAnsi forms whatever the attribute order. An hAnsi
				// seen first is overwritten by a later ascii, and an hAnsi seen after an ascii is
				// ignored. Between ascii and asciiTheme, the later one wins.
				needAscii = false;
				for (attrIndex = 0; attrIndex < parsedTagItem.attributeCount; attrIndex++)
				{
					if (parsedTagItem.isAttrName(attrIndex, W_ASCII))
					{
						sparseCharFmt.fontIndex = fontsPart.getIndexFromName(parsedTagItem.rawData,
							parsedTagItem.attrValuePos[attrIndex],
							parsedTagItem.attrValueLen[attrIndex]);
						sparseCharFmt.usedMembers |= 0x40;
						needAscii = true;
					}
					else if (parsedTagItem.isAttrName(attrIndex, W_H_ANSI))
					{
						// only use the hansi if there wasn't an ascii, since we only have one
						// font name and just need a native font
						if (needAscii == false)
						{
							sparseCharFmt.fontIndex = fontsPart.getIndexFromName(parsedTagItem.rawData,
								parsedTagItem.attrValuePos[attrIndex],
								parsedTagItem.attrValueLen[attrIndex]);
							sparseCharFmt.usedMembers |= 0x40;
						}
					}
					else if (parsedTagItem.isAttrName(attrIndex, W_ASCII_THEME))
					{
						sparseCharFmt.fontIndex = fontsPart.getIndexFromThemeName(parsedTagItem.rawData,
							parsedTagItem.attrValuePos[attrIndex],
							parsedTagItem.attrValueLen[attrIndex]);
						sparseCharFmt.usedMembers |= 0x40;
						needAscii = true;
					}
					else if (parsedTagItem.isAttrName(attrIndex, W_H_ANSI_THEME))
					{
						if (needAscii == false)
						{
							sparseCharFmt.fontIndex = fontsPart.getIndexFromThemeName(parsedTagItem.rawData,
								parsedTagItem.attrValuePos[attrIndex],
								parsedTagItem.attrValueLen[attrIndex]);
							sparseCharFmt.usedMembers |= 0x40;
						}
					}
				}
			}
			else if (parsedTagItem.isEmptyElement(W_SZ))
			{
				attrIndex = parsedTagItem.getAttrIndex(W_VAL);
				if (attrIndex != -1)
				{
					// The size is stored exactly as it appears in w:val, without scaling.
					sparseCharFmt.doublePointSize = XmlUtils.parseIntAttrValue(parsedTagItem, attrIndex);
					sparseCharFmt.usedMembers |= 0x20;
				}
			}
			else if (parsedTagItem.isEmptyElement(W_B))
			{
				propFlag = 1;
			}
			else if (parsedTagItem.isEmptyElement(W_I))
			{
				propFlag = 2;
			}
			else if (parsedTagItem.isEmptyElement(W_U))
			{
				// Underline with no value, or with an unrecognized value, is stored as 0, which
				// mapUnderlineTypeToXmlValue writes back as none.
				sparseCharFmt.underline = 0;
				attrIndex = parsedTagItem.getAttrIndex(W_VAL);
				if (attrIndex != -1)
				{
					sparseCharFmt.underline = parseUnderlineType(parsedTagItem, attrIndex);
				}
				sparseCharFmt.usedMembers |= 0x10;
			}
			else if (parsedTagItem.isEmptyElement(W_COLOR))
			{
				attrIndex = parsedTagItem.getAttrIndex(W_VAL);
				if (attrIndex != -1)
				{
					// auto is stored as 0, the same as black.
					if (parsedTagItem.isAttrValue(attrIndex, AUTO))
						sparseCharFmt.textRGB = 0;
					else
						sparseCharFmt.textRGB = XmlUtils.parseHexAttrValue(parsedTagItem, attrIndex);
					sparseCharFmt.usedMembers |= 2;
				}
			}
			else if (parsedTagItem.isEmptyElement(W_HIGHLIGHT))
			{
				// With no value the highlight is white, which updateRpr treats as no highlight. An
				// unrecognized value gives 0 from parseHighlightColor.
				sparseCharFmt.highlightRGB = 0x00FFFFFF;
				attrIndex = parsedTagItem.getAttrIndex(W_VAL);
				if (attrIndex != -1)
				{
					sparseCharFmt.highlightRGB = parseHighlightColor(parsedTagItem, attrIndex);
				}
				sparseCharFmt.usedMembers |= 8;
			}
			else if (parsedTagItem.isEmptyElement(W_SHD))
			{
				sparseCharFmt.shadeRGB = parseShadeRGB(parsedTagItem);
				sparseCharFmt.usedMembers |= 4;
			}
			else if (parsedTagItem.isEmptyElement(W_VERT_ALIGN))
			{
				// clear any previous super/subscript setting
				sparseCharFmt.flags &= ~0xc00;
				attrIndex = parsedTagItem.getAttrIndex(W_VAL);
				if (attrIndex != -1)
				{
					if (parsedTagItem.isAttrValue(attrIndex, SUPERSCRIPT))
						sparseCharFmt.flags |= 0x400;
					else if (parsedTagItem.isAttrValue(attrIndex, SUBSCRIPT))
						sparseCharFmt.flags |= 0x800;
				}
				// vertAlign always marks both bits used, so a baseline value explicitly clears
				// super and subscript.
				sparseCharFmt.usedFlags |= 0xc00;
			}
			else if (parsedTagItem.isEmptyElement(W_STRIKE))
			{
				propFlag = 4;
			}
			else if (parsedTagItem.isEmptyElement(W_DSTRIKE))
			{
				propFlag = 8;
			}
			else if (parsedTagItem.isEmptyElement(W_SMALL_CAPS))
			{
				propFlag = 64;
			}
			else if (parsedTagItem.isEmptyElement(W_CAPS))
			{
				propFlag = 128;
			}
			else if (parsedTagItem.isEmptyElement(W_VANISH))
			{
				propFlag = 256;
			}
			else if (parsedTagItem.isEmptyElement(W_DEL))
			{
				// Insert and delete marks inside rPr are recorded only when the caller supplied
				// targets for them.
				if (trackedDel != null)
					parseTrackedElement(parsedTagItem, trackedDel);
			}
			else if (parsedTagItem.isEmptyElement(W_INS))
			{
				if (trackedIns != null)
					parseTrackedElement(parsedTagItem, trackedIns);
			}
			else if (parsedTagItem.isEmptyElement(W_OUTLINE))
			{
				propFlag = 16;
			}
			else if (parsedTagItem.isEmptyElement(W_SHADOW))
			{
				propFlag = 32;
			}
			else if (parsedTagItem.isEmptyElement(W_EMBOSS))
			{
				propFlag = 4096;
			}
			else if (parsedTagItem.isEmptyElement(W_IMPRINT))
			{
				propFlag = 8192;
			}
			else if (parsedTagItem.isStartElement(W_R_PR_CHANGE))
			{
				// Same scheme as pPrChange: the attributes go to trackedCharFmt, and the nested
				// rPr is parsed recursively into origFormat with tracking off.
				if (trackedCharFmt != null)
				{
					parseTrackedElement(parsedTagItem, trackedCharFmt);
					while (parser.parseItem(parsedTagItem))
					{
						if (parsedTagItem.isStartElement(W_R_PR))
						{
							parseCharacterProperties(parser, parsedTagItem, stylesPart, fontsPart,
								trackedCharFmt.origFormat, null, null, null);
						}
						else if (parsedTagItem.isEndElement(W_R_PR_CHANGE))
						{
							break;
						}
						else if (parsedTagItem.type == XmlTokenizer.Item.START_ELEMENT)
						{
							parser.skipElement();
						}
					}
				}
				else
				{
					parser.skipElement();
				}
			}
			else
			{
				if (parsedTagItem.type == XmlTokenizer.Item.START_ELEMENT)
					parser.skipElement();
			}
			
			// A toggle is on unless w:val is 0, off or false. For example, a bare w:b sets bit 1
			// and w:b with w:val 0 clears it. Both mark usedFlags, so an explicit off differs from
			// an absent element.
			if (propFlag != 0)
			{
				attrIndex = parsedTagItem.getAttrIndex(W_VAL);
				if (attrIndex != -1
					&& (parsedTagItem.isAttrValue(attrIndex, ZERO) ||
					 parsedTagItem.isAttrValue(attrIndex, OFF) ||
					 parsedTagItem.isAttrValue(attrIndex, FALSE)))
				{
					sparseCharFmt.flags &= ~propFlag;
				}
				else
				{
					sparseCharFmt.flags |= propFlag;
				}
				sparseCharFmt.usedFlags |= propFlag;
			}
		}
	}

	/**
	 * Maps a w:u value to the underline number used by mapUnderlineTypeToXmlValue, so the two
	 * tables must stay inverse. An unrecognized value returns 0. The numbers do not follow the
	 * order of the checks; for example, thick is 5 and dotted is 4.
	 */
	private static int parseUnderlineType ( XmlTokenizer.Item parsedTagItem,
		int attrIndex )
	{
		int underline;
		underline = 0;
		if ( parsedTagItem.isAttrValue ( attrIndex, SINGLE ) )
			underline = 1;
		else if ( parsedTagItem.isAttrValue ( attrIndex, WORDS ) )
			underline = 2;
		else if ( parsedTagItem.isAttrValue ( attrIndex, DOUBLE ) )
			underline = 3;
		else if ( parsedTagItem.isAttrValue ( attrIndex, THICK ) )
			underline = 5;
		else if ( parsedTagItem.isAttrValue ( attrIndex, DOTTED ) )
			underline = 4;
		else if ( parsedTagItem.isAttrValue ( attrIndex, DOTTED_HEAVY ) )
			underline = 10;
		else if ( parsedTagItem.isAttrValue ( attrIndex, DASH ) )
			underline = 6;
		else if ( parsedTagItem.isAttrValue ( attrIndex, DASHED_HEAVY ) )
			underline = 11;
		else if ( parsedTagItem.isAttrValue ( attrIndex, DASH_LONG ) )
			underline = 15;
		else if ( parsedTagItem.isAttrValue ( attrIndex, DASH_LONG_HEAVY ) )
			underline = 17;
		else if ( parsedTagItem.isAttrValue ( attrIndex, DOT_DASH ) )
			underline = 7;
		else if ( parsedTagItem.isAttrValue ( attrIndex, DASH_DOT_HEAVY ) )
			underline = 12;
		else if ( parsedTagItem.isAttrValue ( attrIndex, DOT_DOT_DASH ) )
			underline = 8;
		else if ( parsedTagItem.isAttrValue ( attrIndex, DASH_DOT_DOT_HEAVY ) )
			underline = 13;
		else if ( parsedTagItem.isAttrValue ( attrIndex, WAVE ) )
			underline = 9;
		else if ( parsedTagItem.isAttrValue ( attrIndex, WAVY_HEAVY ) )
			underline = 14;
		else if ( parsedTagItem.isAttrValue ( attrIndex, WAVY_DOUBLE ) )
			underline = 16;
		return underline;
	}

	/**
	 * Maps a highlight name to the same 0x00RRGGBB value held in mIndexedColors. Any other name
	 * returns 0, which equals black.
	 */
	private static int parseHighlightColor ( XmlTokenizer.Item parsedTagItem,
		int attrIndex )
	{
		int highlightColor = 0;
		if ( parsedTagItem.isAttrValue ( attrIndex, BLACK ) )
			highlightColor = 0x00000000;
		else if ( parsedTagItem.isAttrValue ( attrIndex, BLUE ) )
			highlightColor = 0x000000FF;
		else if ( parsedTagItem.isAttrValue ( attrIndex, CYAN ) )
			highlightColor = 0x0000FFFF;
		else if ( parsedTagItem.isAttrValue ( attrIndex, GREEN ) )
			highlightColor = 0x0000FF00;
		else if ( parsedTagItem.isAttrValue ( attrIndex, MAGENTA ) )
			highlightColor = 0x00FF00FF;
		else if ( parsedTagItem.isAttrValue ( attrIndex, RED ) )
			highlightColor = 0x00FF0000;
		else if ( parsedTagItem.isAttrValue ( attrIndex, YELLOW ) )
			highlightColor = 0x00FFFF00;
		else if ( parsedTagItem.isAttrValue ( attrIndex, WHITE ) )
			highlightColor = 0x00FFFFFF;
		else if ( parsedTagItem.isAttrValue ( attrIndex, DARK_BLUE ) )
			highlightColor = 0x00000080;
		else if ( parsedTagItem.isAttrValue ( attrIndex, DARK_CYAN ) )
			highlightColor = 0x00008080;
		else if ( parsedTagItem.isAttrValue ( attrIndex, DARK_GREEN ) )
			highlightColor = 0x00008000;
		else if ( parsedTagItem.isAttrValue ( attrIndex, DARK_MAGENTA ) )
			highlightColor = 0x00800080;
		else if ( parsedTagItem.isAttrValue ( attrIndex, DARK_RED ) )
			highlightColor = 0x00800000;
		else if ( parsedTagItem.isAttrValue ( attrIndex, DARK_YELLOW ) )
			highlightColor = 0x00808000;
		else if ( parsedTagItem.isAttrValue ( attrIndex, DARK_GRAY ) )
			highlightColor = 0x00808080;
		else if ( parsedTagItem.isAttrValue ( attrIndex, LIGHT_GRAY ) )
			highlightColor = 0x00C0C0C0;
		return highlightColor;
	}
	
	/**
	 * Reduces a w:shd to one color. All attributes are read first, so their order does not matter.
	 * Defaults are color 0, fill white and pattern 0. DataUtils.useForegroundShade decides from
	 * the pattern whether the foreground color or the fill is kept, and auto maps to 0 for the
	 * color and white for the fill.
	 */
	static int parseShadeRGB ( XmlTokenizer.Item parsedTagItem )
	{
		int shadeColor;
		int colorRGB;
		int fillRGB;
		int pattern;
		int attrIndex;
		colorRGB = 0;
		fillRGB = 0x00FFFFFF;
		pattern = 0;
		for ( attrIndex = 0; attrIndex < parsedTagItem.attributeCount;
				attrIndex++ )
		{
			if ( parsedTagItem.isAttrName ( attrIndex, W_VAL ) )
				pattern = parseShadingPattern ( parsedTagItem, attrIndex );
			else if ( parsedTagItem.isAttrName ( attrIndex, W_COLOR ) )
			{
				if ( parsedTagItem.isAttrValue ( attrIndex, AUTO ) )
					colorRGB = 0;
				else
					colorRGB = XmlUtils.parseHexAttrValue ( parsedTagItem,
						attrIndex );
			}
			else if ( parsedTagItem.isAttrName ( attrIndex, W_FILL ) )
			{
				if ( parsedTagItem.isAttrValue ( attrIndex, AUTO ) )
					fillRGB = 0x00FFFFFF;
				else
					fillRGB = XmlUtils.parseHexAttrValue ( parsedTagItem,
						attrIndex );
			}
		}
		
		// combine the colors into a single color for our format to use
		if ( DataUtils.useForegroundShade ( pattern ) )
			shadeColor = colorRGB;
		else
			shadeColor = fillRGB;
		return shadeColor;
	}
	
	/**
	 * Maps a w:shd pattern name to a pattern number for DataUtils.useForegroundShade. An
	 * unrecognized name returns 0, the same as clear.
	 */
	private static int parseShadingPattern ( XmlTokenizer.Item parsedTagItem,
		int attrIndex )
	{
		int pattern = 0;
		if ( parsedTagItem.isAttrValue ( attrIndex, CLEAR ) )
			pattern = 0;
		else if ( parsedTagItem.isAttrValue ( attrIndex, SOLID ) )
			pattern = 1;
		else if ( parsedTagItem.isAttrValue ( attrIndex, HORZ_STRIPE ) )
			pattern = 14;
		else if ( parsedTagItem.isAttrValue ( attrIndex, VERT_STRIPE ) )
			pattern = 15;
		else if ( parsedTagItem.isAttrValue ( attrIndex, REVERSE_DIAG_STRIPE ) )
			pattern = 17;
		else if ( parsedTagItem.isAttrValue ( attrIndex, DIAG_STRIPE ) )
			pattern = 16;
		else if ( parsedTagItem.isAttrValue ( attrIndex, HORZ_CROSS ) )
			pattern = 18;
		else if ( parsedTagItem.isAttrValue ( attrIndex, DIAG_CROSS ) )
			pattern = 19;
		else if ( parsedTagItem.isAttrValue ( attrIndex, THIN_HORZ_STRIPE ) )
			pattern = 20;
		else if ( parsedTagItem.isAttrValue ( attrIndex, THIN_VERT_STRIPE ) )
			pattern = 21;
		else if ( parsedTagItem.isAttrValue ( attrIndex, THIN_REVERSE_DIAG_STRIPE ) )
			pattern = 23;
		else if ( parsedTagItem.isAttrValue ( attrIndex, THIN_DIAG_STRIPE ) )
			pattern = 22;
		else if ( parsedTagItem.isAttrValue ( attrIndex, THIN_HORZ_CROSS ) )
			pattern = 24;
		else if ( parsedTagItem.isAttrValue ( attrIndex, THIN_DIAG_CROSS ) )
			pattern = 25;
		else if ( parsedTagItem.isAttrValue ( attrIndex, PCT_5 ) )
			pattern = 2;
		else if ( parsedTagItem.isAttrValue ( attrIndex, PCT_10 ) )
			pattern = 3;
		else if ( parsedTagItem.isAttrValue ( attrIndex, PCT_12 ) )
			pattern = 37;
		else if ( parsedTagItem.isAttrValue ( attrIndex, PCT_15 ) )
			pattern = 38;
		else if ( parsedTagItem.isAttrValue ( attrIndex, PCT_20 ) )
			pattern = 4;
		else if ( parsedTagItem.isAttrValue ( attrIndex, PCT_25 ) )
			pattern = 5;
		else if ( parsedTagItem.isAttrValue ( attrIndex, PCT_30 ) )
			pattern = 6;
		else if ( parsedTagItem.isAttrValue ( attrIndex, PCT_35 ) )
			pattern = 43;
		else if ( parsedTagItem.isAttrValue ( attrIndex, PCT_37 ) )
			pattern = 44;
		else if ( parsedTagItem.isAttrValue ( attrIndex, PCT_40 ) )
			pattern = 7;
		else if ( parsedTagItem.isAttrValue ( attrIndex, PCT_45 ) )
			pattern = 46;
		else if ( parsedTagItem.isAttrValue ( attrIndex, PCT_50 ) )
			pattern = 8;
		else if ( parsedTagItem.isAttrValue ( attrIndex, PCT_55 ) )
			pattern = 49;
		else if ( parsedTagItem.isAttrValue ( attrIndex, PCT_60 ) )
			pattern = 9;
		else if ( parsedTagItem.isAttrValue ( attrIndex, PCT_62 ) )
			pattern = 51;
		else if ( parsedTagItem.isAttrValue ( attrIndex, PCT_65 ) )
			pattern = 52;
		else if ( parsedTagItem.isAttrValue ( attrIndex, PCT_70 ) )
			pattern = 10;
		else if ( parsedTagItem.isAttrValue ( attrIndex, PCT_75 ) )
			pattern = 11;
		else if ( parsedTagItem.isAttrValue ( attrIndex, PCT_80 ) )
			pattern = 12;
		else if ( parsedTagItem.isAttrValue ( attrIndex, PCT_85 ) )
			pattern = 57;
		else if ( parsedTagItem.isAttrValue ( attrIndex, PCT_87 ) )
			pattern = 58;
		else if ( parsedTagItem.isAttrValue ( attrIndex, PCT_90 ) )
			pattern = 13;
		else if ( parsedTagItem.isAttrValue ( attrIndex, PCT_95 ) )
			pattern = 60;
		return pattern;
	}

	/**
	 * Writes each still-pending indent attribute onto sourceTagToWrite and clears its bit,
	 * returning the reduced mask. It serves both an existing w:ind and a fresh one built by
	 * updatePpr.
	 */
	private static int updateParaIndent ( UIParaFormat paraFormat,
		int properties, XmlGenerator sourceTagToWrite )
	{
		int value;
		// note that the list indent overrides existing left and first line,
		// they must be removed first (which the caller is doing)
		if ( ( properties & 1 ) != 0 )
		{
			sourceTagToWrite.addOrUpdateAttribute ( W_LEFT,
				paraFormat.getFileLeftIndent ( ) );
			properties &= ~1;
		}
		if ( ( properties & 2 ) != 0 )
		{
			sourceTagToWrite.addOrUpdateAttribute ( W_RIGHT,
				paraFormat.getRightIndent ( ) );
			properties &= ~2;
		}
		if ( ( properties & 4 ) != 0 )
		{
			// A negative first-line value is written as w:hanging with the opposite sign, and the
			// other attribute is deleted so the two never coexist. For example, -360 writes
			// hanging 360.
			value = paraFormat.getFileFirstLineIndent ( );
			// docx hanging attribute is always positive
			if (value < 0) {
				sourceTagToWrite.deleteAttribute ( W_FIRST_LINE );
				sourceTagToWrite.addOrUpdateAttribute ( W_HANGING, 0 - value );
			}
			else
			{
				sourceTagToWrite.deleteAttribute ( W_HANGING );
				sourceTagToWrite.addOrUpdateAttribute ( W_FIRST_LINE, value );
			}
			properties &= ~4;
		}
		
		// drop the tag if no attributes are left
		if ( sourceTagToWrite.getAttributeCount ( ) == 0 )
			sourceTagToWrite.clear ( );
		
		return properties;
	}
	
	/**
	 * Writes pending spacing attributes and clears their bits, then drops the tag if it ends up
	 * empty.
	 */
	private static int updateParaSpacing ( UIParaFormat paraFormat,
		int properties, XmlGenerator sourceTagToWrite )
	{
		if ( ( properties & 8 ) != 0 )
		{
			sourceTagToWrite.addOrUpdateAttribute ( W_BEFORE,
				paraFormat.getSpaceBefore ( ) );
			properties &= ~8;
		}
		if ( ( properties & 0x10 ) != 0 )
		{
			sourceTagToWrite.addOrUpdateAttribute ( W_AFTER,
				paraFormat.getSpaceAfter ( ) );
			properties &= ~0x10;
		}
		if ( ( properties & 0x20 ) != 0 )
		{
			sourceTagToWrite.addOrUpdateAttribute ( W_LINE,
				paraFormat.getLineSpacing ( ) );
			// Line spacing type 2 writes exact and 1 writes at least. Any other type removes
			// w:lineRule, which leaves the default rule.
			if ( paraFormat.getLineSpacingType ( ) == 2 )
			{
				sourceTagToWrite.addOrUpdateAttribute ( W_LINE_RULE,
					EXACT );
			}
			else if ( paraFormat.getLineSpacingType ( ) == 1 )
			{
				sourceTagToWrite.addOrUpdateAttribute ( W_LINE_RULE,
					AT_LEAST );
			}
			else
			{
				// no attribute for multiple, just delete it (will default
				// to auto and be multiple)
				sourceTagToWrite.deleteAttribute ( W_LINE_RULE );
			}
			properties &= ~0x20;
		}
		// drop the tag if no attributes are left
		if ( sourceTagToWrite.getAttributeCount ( ) == 0 )
			sourceTagToWrite.clear ( );
		return properties;
	}
	
	/**
	 * Writes a numPr at xmlOut and returns the number of bytes written, measured from xmlOut. It
	 * reads its own copy of the member mask, so the caller's bits are untouched and updatePpr
	 * tracks completion with numPrFound instead. The list index is written as the numId value
	 * unchanged. With a null parser it only inserts the pending children.
	 */
	private static int updateNumPr ( UIParaFormat paraFormat,
		XmlTokenizer parser,
		XmlTokenizer.Item parsedTagItem,
		DataBuffer tagSourceArr,
		int xmlOut )
	{
		int properties;
		int xml;
		XmlGenerator sourceTagToWrite;
		properties = paraFormat.getUsedMembers ( );
		sourceTagToWrite = new XmlGenerator ( );
		xml = 0;
		
		if ( parser != null )
			while ( parser.parseItem ( parsedTagItem ) )
			{
				if ( parsedTagItem.isEndElement ( W_NUM_PR ) )
					break;
				
				sourceTagToWrite.initialize ( parsedTagItem );
				
				// When the bit is not pending, the element passes through as parsed, like any
				// other unmatched item.
				if ( parsedTagItem.isEmptyElement ( W_ILVL ) )
				{
					if ( ( properties & 0x80 ) != 0 )
					{
						sourceTagToWrite.addOrUpdateAttribute ( W_VAL,
								paraFormat.getListLevel ( ) );
						properties &= ~0x80;
					}
				}
				else if (parsedTagItem.isEmptyElement(W_NUM_ID))
				{
					if ((properties & 0x40) != 0)
					{
						sourceTagToWrite.addOrUpdateAttribute ( W_VAL,
								paraFormat.getListIndex ( ) );
						properties &= ~0x40;
					}
				}
				else if (parsedTagItem.isStartElement(W_NUM_PR))
				{
					// we don't expect nested numpr tags, we will just ignore them
					parser.skipElement();
					continue;
				}
				
				xml += sourceTagToWrite.generateXml ( tagSourceArr, xmlOut + xml );
			}

		// insert any tags that were not in the source numPr
		if ( ( properties & 0x80 ) != 0 )
		{
			xml += XmlUtils.insertEmptyElement ( W_ILVL, W_VAL,
				XmlUtils.itoa ( paraFormat.getListLevel ( ) ), tagSourceArr,
				xmlOut + xml );
		}
		if ( ( properties & 0x40 ) != 0 )
		{
			xml += XmlUtils.insertEmptyElement ( W_NUM_ID, W_VAL,
				XmlUtils.itoa ( paraFormat.getListIndex ( ) ), tagSourceArr,
				xmlOut + xml );
		}
		// The tags are added only when a child was written. The start tag goes at xmlOut, and the
		// end tag goes after the children, which have moved forward by the start tag's length.
		if (xml > 0)
		{
			xml += XmlUtils.insertStartElement(W_NUM_PR, tagSourceArr, xmlOut);
			xml += XmlUtils.insertEndElement(W_NUM_PR, tagSourceArr, xmlOut + xml);
		}
		
		return xml;
	}
	
	/**
	 * Alignment values 1 to 4 map to center, right, both and distribute, and anything else maps to
	 * left. This is the inverse of the w:jc parsing in parseParagraphProperties.
	 */
	static byte[] convertParaAlignmentToXmlValue ( int alignment )
	{
		byte[] alignmentXml;
		switch ( alignment )
		{
			case 1:
				alignmentXml = CENTER;
			break;
			case 2:
				alignmentXml = RIGHT;
			break;
			case 3:
				alignmentXml = BOTH;
			break;
			case 4:
				alignmentXml = DISTRIBUTE;
			break;
			default:
				alignmentXml = LEFT;
			break;
		}
		return alignmentXml;
	}

	/**
	 * The inverse of parseUnderlineType. 0 and any number outside 1 to 17 write none.
	 */
	private static byte[] mapUnderlineTypeToXmlValue ( int underline )
	{
		byte[] underlineXml;

		switch ( underline )
		{
			case 1:
				underlineXml = SINGLE;
			break;
			case 2:
				underlineXml = WORDS;
			break;
			case 3:
				underlineXml = DOUBLE;
			break;
			case 4:
				underlineXml = DOTTED;
			break;
			case 5:
				underlineXml = THICK;
			break;
			case 6:
				underlineXml = DASH;
			break;
			case 7:
				underlineXml = DOT_DASH;
			break;
			case 8:
				underlineXml = DOT_DOT_DASH;
			break;
			case 9:
				underlineXml = WAVE;
			break;
			case 10:
				underlineXml = DOTTED_HEAVY;
			break;
			case 11:
				underlineXml = DASHED_HEAVY;
			break;
			case 12:
				underlineXml = DASH_DOT_HEAVY;
			break;
			case 13:
				underlineXml = DASH_DOT_DOT_HEAVY;
			break;
			case 14:
				underlineXml = WAVY_HEAVY;
			break;
			case 15:
				underlineXml = DASH_LONG;
			break;
			case 16:
				underlineXml = WAVY_DOUBLE;
			break;
			case 17:
				underlineXml = DASH_LONG_HEAVY;
			break;
			default:
				underlineXml = NONE;
			break;
		}
		return underlineXml;
	}
	
	/**
	 * 1 writes superscript and 2 writes subscript; any other value writes baseline.
	 */
	private static byte[] mapSuperSubscriptTypeToXmlValue ( int type )
	{
		byte[] typeXml;
		switch ( type )
		{
			case 1:
				typeXml = SUPERSCRIPT;
			break;
			case 2:
				typeXml = SUBSCRIPT;
			break;
			default:
				typeXml = BASELINE;
			break;
		}
		return typeXml;
	}
	
	/**
	 * ColorUtils.mapRGBToColorIndex picks an index into mIndexedColors, and the switch names that
	 * entry. Each of the sixteen entries has its own case.
	 */
	private static byte[] mapHighlightRGBToXmlValue ( int highlightRGB )
	{
		int rgbIndex;
		byte[] rgbXml;
		
		rgbIndex = ColorUtils.mapRGBToColorIndex ( highlightRGB, mIndexedColors );
		switch ( mIndexedColors [ rgbIndex ] )
		{
			case 0x00000000:
				rgbXml = BLACK;
			break;
			case 0x000000FF:
				rgbXml = BLUE;
			break;
			case 0x0000FFFF:
				rgbXml = CYAN;
			break;
			case 0x0000FF00:
				rgbXml = GREEN;
			break;
			case 0x00FF00FF:
				rgbXml = MAGENTA;
			break;
			case 0x00FF0000:
				rgbXml = RED;
			break;
			case 0x00FFFF00:
				rgbXml = YELLOW;
			break;
			case 0x00FFFFFF:
				rgbXml = WHITE;
			break;
			case 0x00000080:
				rgbXml = DARK_BLUE;
			break;
			case 0x00008080:
				rgbXml = DARK_CYAN;
			break;
			case 0x00008000:
				rgbXml = DARK_GREEN;
			break;
			case 0x00800080:
				rgbXml = DARK_MAGENTA;
			break;
			case 0x00800000:
				rgbXml = DARK_RED;
			break;
			case 0x00808000:
				rgbXml = DARK_YELLOW;
			break;
			case 0x00808080:
				rgbXml = DARK_GRAY;
			break;
			case 0x00C0C0C0:
				rgbXml = LIGHT_GRAY;
			break;
			default:
				rgbXml = BLACK;
			break;
		}
		return rgbXml;
	}

	/**
	 * The top byte is masked off before six hex digits are written; for example, 0x00336699 gives
	 * the digits 336699.
	 */
	private static byte[] convertRgbToXmlString ( int rgb )
	{
		byte[] rgbString;
		rgbString = new byte[6];
		XmlUtils.getHexString ( rgb & 0x00FFFFFF, rgbString, 0, 6 );
		return rgbString;
	}
	
	/**
	 * Copies w:id as raw bytes, w:author as a string and w:date as a packed int from
	 * parseDateTime. A missing attribute leaves that field unchanged.
	 */
	static void parseTrackedElement(XmlTokenizer.Item parsedTagItem, TrackedElement item)
	{
		int attrIndex;
		attrIndex = parsedTagItem.getAttrIndex ( W_ID );
		if (attrIndex >= 0)
			item.id = XmlUtils.getAttrValueBytes(parsedTagItem, attrIndex);
		attrIndex = parsedTagItem.getAttrIndex ( W_AUTHOR );
		if (attrIndex >= 0)
			item.author = XmlUtils.getAttrValueString(parsedTagItem, attrIndex);
		
		attrIndex = parsedTagItem.getAttrIndex ( W_DATE );
		if (attrIndex >= 0)
			item.date = WordXmlUtils.parseDateTime(parsedTagItem.rawData,
					parsedTagItem.attrValuePos[attrIndex], parsedTagItem.attrValueLen[attrIndex]);
	}
	
	/**
	 * Packs an ISO-style date-time into one int: year minus 1900 from bit 20, month at bit 16, day
	 * at bit 11, hour at bit 6, and minute in the low six bits. Seconds and any zone suffix are
	 * not read. convertDateTimeToString reverses this.
	 */
	public static int parseDateTime ( byte[] data, int off, int len )
	{
		int i;
		int hour;
		int month;
		int year;
		int day;
		int minute;

		year = 0;
		hour = 0;
		minute = 0;
		i = off;
		
		// exclude the year sign
		if (data[i] == '-')
			i++;
		// The year runs from off to the first '-' after an optional leading sign. The span passed
		// to atoi starts at off, so it includes that sign.
		for (; i < (off + len); i++)
		{
			if (data[i] == '-')
			{
				year = XmlUtils.atoi(data, off, i - off);
				year -= 1900;
				break;
			}
		}
		
		// month
		i++;
		month = XmlUtils.atoi(data, i, 2);
		i += 3;
		
		day = XmlUtils.atoi(data, i, 2);
		i += 2;
		
		// The time is read only if bytes remain after the day and the next one is 'T': two hour
		// digits, a skipped ':', and two minute digits.
		if (i < (off + len))
		{
			if (data[i] == 'T')
			{
				i++;
				hour = XmlUtils.atoi(data, i, 2);
				i += 3;
				
				minute = XmlUtils.atoi(data, i, 2);
				i += 2;
			}

			// extra UTC suffix 'Z' is ignored

		}

		// For example, a time of T09:30 contributes (9 << 6) | 30 = 576 + 30 = 606 to the packed
		// value.
		return (year << 20) | (month << 16) | (day << 11) | (hour << 6) | minute;
	}

	/**
	 * Unpacks the parseDateTime layout with masks of 9 bits for the year offset, 4 for the month,
	 * 5 for the day, 5 for the hour and 6 for the minute. It prints zero-padded fields, always
	 * "00" seconds and a trailing Z. For example, hour 9 and minute 30 print as 09:30.
	 */
	public static String convertDateTimeToString ( int encodedDate )
	{
		int year;
		int month;
		int day;
		int hour;
		int minute;
		// The 9-bit year mask holds offsets 0 to 511 from 1900.
		year = ((encodedDate >> 20) & 0x1ff) + 1900;
		month = (encodedDate >> 16) & 0x0f;
		day = (encodedDate >> 11) & 0x1f;
		hour = (encodedDate >> 6) & 0x1f;
		minute = encodedDate & 0x3f;
		
		StringBuffer s = new StringBuffer();
		s.append(year);
		s.append("-");
		if (month < 10)
			s.append("0");
		s.append(month);
		s.append("-");
		if (day < 10)
			s.append("0");
		s.append(day);
		s.append("T");
		if (hour < 10)
			s.append("0");
		s.append(hour);
		s.append(":");
		if (minute < 10)
			s.append("0");
		s.append(minute);
		s.append(":");
		s.append("00Z");
		return s.toString();
	}

} // WordXmlUtils class
