/*
 * Parses a table-style list from an XML stream into TableStyle objects keyed by id, and remembers
 * the list's default id. It later merges a looked-up style into a caller's TableStyle, so load
 * must run before mergeInStyleById can find anything.
 */
package com.quanetro.dxtg.common.drawing.xml;

import com.quanetro.dxtg.common.XmlRelationshipPart;
import com.quanetro.dxtg.common.XmlUtils;
import com.quanetro.dxtg.common.drawing.XmlColorData;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class TableStylePart extends DrawingPart
{

	Hashtable mTableStyles = new Hashtable();
	String mDefault = null;
	
	public void load(InputStream is, Vector docFonts, XmlRelationshipPart relationshipPart, ThemePart themePart, PicTable picTable) throws IOException 
	{
		super.load(docFonts, themePart, picTable);

		mRelationshipPart = relationshipPart;

		mTempXmlColorData = new XmlColorData();
		mTempXmlColorData2 = new XmlColorData();

		mTokenizer.initialize(is);

		int attrIdx;
		while (mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isStartElement(TBL_STYLE_LST_ELEMENT))
			{
				attrIdx = mParsedItem.getAttrIndex(DEF_ATTR);
				if (attrIdx >= 0)
					mDefault = XmlUtils.getAttrValueString(mParsedItem, attrIdx);

				while (mTokenizer.parseItem(mParsedItem) && !mParsedItem.isEndElement(TBL_STYLE_LST_ELEMENT))
				{
					if (mParsedItem.isStartElement(TBL_STYLE_ELEMENT))
					{
						TableStyle tblStyle = new TableStyle();
						parseTableStyle(tblStyle);
						// A later style with the same id replaces an earlier one, and a null id
						// throws because Hashtable rejects null keys.
						mTableStyles.put(tblStyle.id, tblStyle);
					}
				}
			}
		}

		is.close();
	}
	
	public void mergeInStyleById(String id, TableStyle tableStyle)
	{
		TableStyle style = null;
		if (id != null)
		{
			style = (TableStyle)mTableStyles.get(id);
		}
		// An unknown or null id falls back to the default style; if neither is found, tableStyle
		// is left unchanged.
		if (style == null && mDefault != null)
		{
			style = (TableStyle)mTableStyles.get(mDefault);
		}
		if (style != null)
		{
			tableStyle.mergeInStyle(style);
		}
	}
}
