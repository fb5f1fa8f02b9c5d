package com.quanetro.dxtg.common.drawing;

import com.quanetro.dxtg.common.drawing.xml.ThemePart;
import com.quanetro.dxtg.common.glue.IntVector;

/*
 * This class was created to represent a generic color.  It holds the data
 * describing the color.  Each type of color has byte data telling 
 * what the type is and then integers describing the actual color.  If the 
 * instance of this class represents a scheme color the scheme color 
 * number is held in ColorData1.
 * 
 * The last part of this class is used to hold color modifications.
 */
public class XmlColorData
{
	/**
	 * Bits of typeOfColorFlags. getARGB reads colorData1 directly for sRGB, system and preset
	 * colors. HSL and scRGB get no branch there and start from opaque white.
	 */
	public static final int XML_BG_COLOR_TYPE_HSL_CLR	 = (1 << 0);
	public static final int XML_BG_COLOR_TYPE_PRST_CLR	 = (1 << 1);
	public static final int XML_BG_COLOR_TYPE_SCHEME_CLR = (1 << 2);
	public static final int XML_BG_COLOR_TYPE_SCRGB_CLR  = (1 << 3);
	public static final int XML_BG_COLOR_TYPE_SRGB_CLR	 = (1 << 4);
	public static final int XML_BG_COLOR_TYPE_SYS_CLR	 = (1 << 5);
    
	public static final int XML_SCHEME_COLOR_ACCENT1 = 0;
	public static final int XML_SCHEME_COLOR_ACCENT2 = 1;
	public static final int XML_SCHEME_COLOR_ACCENT3 = 2;
	public static final int XML_SCHEME_COLOR_ACCENT4 = 3;
	public static final int XML_SCHEME_COLOR_ACCENT5 = 4;
	public static final int XML_SCHEME_COLOR_ACCENT6 = 5;
	public static final int XML_SCHEME_COLOR_BG1 = 6;
	public static final int XML_SCHEME_COLOR_BG2 = 7;
	public static final int XML_SCHEME_COLOR_FOHLINK = 8;
	public static final int XML_SCHEME_COLOR_HLINK = 9;
	public static final int XML_SCHEME_COLOR_TX1 = 10;
	public static final int XML_SCHEME_COLOR_TX2 = 11;
	public static final int XML_SCHEME_COLOR_LT1 = 12;
	public static final int XML_SCHEME_COLOR_LT2 = 13;
	public static final int XML_SCHEME_COLOR_PHCLR = 14;
	public static final int XML_SCHEME_COLOR_DK1 = 15;
	public static final int XML_SCHEME_COLOR_DK2 = 16;
    
	public int typeOfColorFlags;
	public int colorData1;
	
	public XmlColorModifications xmlColorModifications;
    
	public XmlColorData()
	{
		xmlColorModifications = new XmlColorModifications();
	}
    
	public void zero()
	{
		typeOfColorFlags = 0;
		colorData1 = 0;
		xmlColorModifications.zero();
	}
    
	public void copy(XmlColorData copyFrom)
	{
		this.typeOfColorFlags = copyFrom.typeOfColorFlags;
		this.colorData1 = copyFrom.colorData1;
		// Copies into this object's own modifications rather than sharing those of copyFrom.
		this.xmlColorModifications.copy(copyFrom.xmlColorModifications);
	}
    
	/**
	 * Get the ARGB integer for this color.
	 * @param themePart The theme to use if this is a theme color.  A value
	 * of null can be used if a theme color is not expected to be used.
	 * @param schemeColorMap The lookup map to use for this color if it is
	 * a theme color.
	 * @return the ARGB value of this color
	 */
	public int getARGB(ThemePart themePart, IntVector schemeColorMap)
	{
		int possibleAlpha = 0xff000000;
		int argb = 0xffffffff;
		if ((typeOfColorFlags & XML_BG_COLOR_TYPE_SRGB_CLR) != 0 ||
				(typeOfColorFlags & XML_BG_COLOR_TYPE_SYS_CLR) != 0 ||
				(typeOfColorFlags & XML_BG_COLOR_TYPE_PRST_CLR) != 0)
		{
			argb = colorData1;
		}
		else if ((typeOfColorFlags & XML_BG_COLOR_TYPE_SCHEME_CLR) != 0)
		{
			int colorID = colorData1;
			// Only IDs below 12 (ACCENT1 through TX2) pass through the map. A mapped value of 0
			// means no mapping.
			if (schemeColorMap != null && colorID < 12)
			{
				int mappedID = schemeColorMap.elementAt(colorID);
				if (mappedID != 0)
				{
					colorID = mappedID;
				}
			}
			// Without a theme, a scheme color stays opaque white.
			if (themePart != null)
			{
				// A placeholder color resolves through the theme's style reference color, which
				// applies its own alpha and modifications. The result is returned as is when this
				// color adds no modifications.
				if (colorID == XmlColorData.XML_SCHEME_COLOR_PHCLR && themePart.hasStyleRefColor())
				{
					XmlColorData refColorData = themePart.getStyleRefColor();
					argb = refColorData.getARGB(themePart, schemeColorMap);
					// if there are no color modifications return the argb.
					if (xmlColorModifications.modificationCount() == 0)
					{
						return argb;
					}
				}
				else
				{
					argb = themePart.getSchemeColor(colorID);
				}
			}
		}
		else if (typeOfColorFlags == 0)
		{
			// No color type yields 0, fully transparent, and skips the modifications.
			return 0;
		}
		if (xmlColorModifications.modificationCount() == 0)
		{
			// The argb might have nothing set if this was defined by scheme colors using mapping values.
			argb |= possibleAlpha;
		}
		else
		{
			argb = xmlColorModifications.applyColorModifications(argb);
		}
		return argb;
	}
}
