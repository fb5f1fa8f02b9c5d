package com.quanetro.dxtg.common.drawing;

import com.quanetro.dxtg.common.drawing.text.SparseCharFormat;
import com.quanetro.dxtg.common.glue.Arrays;

import java.util.Vector;

/**
 *  The ShapeRenderData is designed to contain, in one container, all
 *  of the properties for a given shape.
 */
public class ShapeRenderData
{
	/**
	 * Property IDs are stored as bytes in a sorted table, so each must stay below 128. applyStyle
	 * only walks IDs below DFFP_HIGHEST, so a new ID must also stay below that.
	 */
	public final static int DFFP_PIB = 0x00;
	public final static int DFFP_PIB_NAME = 0x01;
	public final static int DFFP_PIB_FLAGS = 0x02;
	public final static int DFFP_PICTURE_TRANSPARENT = 0x03;
	
	public final static int DFFP_FILLTYPE = 0x04;
	public final static int DFFP_FILLCOLOR = 0x05;
	public final static int DFFP_FILLBACKCOLOR = 0x06;
	public final static int DFFP_FILLBLIP = 0x07;
	public final static int DFFP_FILLANGLE = 0x08;
	public final static int DFFP_FILLFOCUS = 0x09;
	public final static int DFFP_FILLTORIGHT = 0x0A;
	public final static int DFFP_FILLTOBOTTOM = 0x0B;
	public final static int DFFP_FFILLED = 0x0C;
	public final static int DFFP_FNOFILLHITTEST = 0x0D;
	
	public final static int DFFP_LINECOLOR = 0x0E;
	public final static int DFFP_LINEBACKCOLOR = 0x0F;
	public final static int DFFP_LINEWIDTH = 0x10;
	public final static int DFFP_LINEDASHING = 0x11;
	public final static int DFFP_LINESTARTARROWHEAD = 0x12;
	public final static int DFFP_LINEENDARROWHEAD = 0x13;
	public final static int DFFP_LINESTARTARROWWIDTH = 0x14;
	public final static int DFFP_LINEENDARROWWIDTH = 0x16;
	public final static int DFFP_LINESTARTARROWLENGTH = 0x15;
	public final static int DFFP_LINEENDARROWLENGTH = 0x17;
	public final static int DFFP_LINEJOINSTYLE = 0x18;
	public final static int DFFP_LINEENDCAPSTYLE = 0x19;
	public final static int DFFP_FLINE = 0x1A;
	public final static int DFFP_NOLINEDRAWDASH = 0x1B;
	public final static int DFFP_SHADOWCOLOR = 0x1C;
	public final static int DFFP_FBACKGROUND = 0x1E;
	public final static int DFFP_HSPMASTER = 0x1D;
	
	public final static int DFFP_TEXTBORDERLEFT = 0x1F;
	public final static int DFFP_TEXTBORDERTOP = 0x20;
	public final static int DFFP_TEXTBORDERRIGHT = 0x21;
	public final static int DFFP_TEXTBORDERBOTTOM = 0x22; // Note: this is the text "inset" in PowerPoint/MSO terms.
	public final static int DFFP_TEXTANCHORTEXT = 0x23;
	public final static int DFFP_TEXTWRAPTEXT = 0x24;   // the value of the wrapping interval
	
	public final static int DFFP_CROPFROMTOP  =  0x25;
	public final static int DFFP_CROPFROMBOTTOM  =  0x26;
	public final static int DFFP_CROPFROMLEFT  =  0x27;
	public final static int DFFP_CROPFROMRIGHT  =  0x28;
	
	public final static int DFFP_ADJUST_VALUE = 0x35;
	public final static int DFFP_ADJUST_VALUE1 = 0x36;
	public final static int DFFP_ADJUST_VALUE2 = 0x37;
	public final static int DFFP_ADJUST_VALUE3 = 0x38;
	public final static int DFFP_ADJUST_VALUE4 = 0x39;
	public final static int DFFP_ADJUST_VALUE5 = 0x3A;
	public final static int DFFP_ADJUST_VALUE6 = 0x3B;
	public final static int DFFP_ADJUST_VALUE7 = 0x3C;
	public final static int DFFP_ADJUST_VALUE8 = 0x3D;
	public final static int DFFP_ADJUST_VALUE9 = 0x3E;
	public final static int DFFP_ADJUST_VALUE10 = 0x3F;
	
	public final static int DFFP_LEFTBORDER = 0x2A;
	public final static int DFFP_TOPBORDER  = 0x2B;
	public final static int DFFP_RIGHTBORDER = 0x29;
	public final static int DFFP_BOTTOMBORDER = 0x2C;
	
	public final static int DFFP_GEO_LEFT = 0x2E;
	public final static int DFFP_GEO_TOP = 0x2F;
	public final static int DFFP_GEO_RIGHT = 0x30;
	public final static int DFFP_GEO_BOTTOM = 0x31;
	
	public final static int DFFP_P_VERTICES	= 0x33;
	public final static int DFFP_P_SEGMENT_INFO = 0x34;
	
	public final static int DFFP_SHAPE_PATH = 0x32;
	
	public final static int DFFP_ROTATION	= 0x2D; // the rotation angle
	
	public final static int DFFP_P_CONNECTION_SITES = 0x40;
	public final static int DFFP_P_CONNECTION_SITES_DIR = 0x41;
	
	public final static int DFFP_X_LIMO = 0x42;
	public final static int DFFP_Y_LIMO = 0x43;
	
	public final static int DFFP_P_GUIDES = 0x44;
	public final static int DFFP_FILL_SHADE_COLORS = 0x45;
	public final static int DFFP_LINE_DASH_STYLE = 0x46;
	public final static int DFFP_HANDLES = 0x47;
	public final static int DFFP_TEXT_RECTANGLES = 0x48;

	public final static int DFFP_FILLOPACITY = 0x49;
	public final static int DFFP_LINEOPACITY = 0x4A;
	public final static int DFFP_FILLTOTOP = 0x4B;
	public final static int DFFP_FILLTOLEFT = 0x4C;
	public final static int DFFP_FILLRECTLEFT = 0x4D;
	public final static int DFFP_FILLRECTTOP = 0x4E;
	public final static int DFFP_FILLRECTRIGHT = 0x4F;
	public final static int DFFP_FILLRECTBOTTOM = 0x50;
	public final static int DFFP_ROTATESHADEWITHSHAPE = 0x51;
	public final static int DFFP_TILEALIGNMENT = 0x52;
	public final static int DFFP_TILEFLIP = 0x53;
	public final static int DFFP_TILERECTSCALEX = 0x54;
	public final static int DFFP_TILERECTSCALEY = 0x55;
	public final static int DFFP_TILERECTOFFSETX = 0x56;
	public final static int DFFP_TILERECTOFFSETY = 0x57;
	
	public final static int ANCHOR_IMPORT_FLAG = 0x200;
	
	public final static int HAS_SHAPE_TYPE = 1;
	public final static int HAS_ANCHOR = 2;
	public final static int HAS_GROUP_RECT = 16;
	public final static int HAS_PLACEHOLDER_ID = 32;
	public final static int HAS_TEXTBOX_ID = 64;
	public final static int HAS_OPT = 128;  // the "hasOpt" flag, meaning rendering data is present
	public final static int HAS_EX_OBJ_REF = 256;
	
	public final static int HAS_TABLE_CELL_ID = 1024;
	
	/**
	 * Per-property flag bits. The setters OR them in, so once set, a bit stays until
	 * clearProperty.
	 */
	public final static int DIFF_PROP_FLAG_IS_SET = 0x01;
	public final static int DIFF_PROP_FLAG_IS_COMPLEX = 0x02;
	public final static int DIFF_PROP_FLAG_IS_BLIP = 0x04;
	public final static int DIFF_PROP_FLAG_IS_SOFT_ATTR = 0x08;
	
	
	public final static int DFFP_TABLE_BORDER_LEFT = 0x58;
	public final static int DFFP_TABLE_BORDER_RIGHT = 0x59;
	public final static int DFFP_TABLE_BORDER_TOP = 0x5A;
	public final static int DFFP_TABLE_BORDER_BOTTOM = 0x5B;
	public final static int DFFP_TABLE_BORDER_INSIDE_H = 0x5C;
	public final static int DFFP_TABLE_BORDER_INSIDE_V = 0x5D;
	public final static int DFFP_TABLE_BORDER_TL_2_BR = 0x5E;
	public final static int DFFP_TABLE_BORDER_BL_2_TR = 0x5F;
	
	public final static int DFFP_TABLE_ROW_SPAN = 0x60;
	public final static int DFFP_TABLE_COL_SPAN = 0x61;

	public final static int DFFP_HIGHEST = 0x62;
	
	/**
	 * Parallel arrays: entry i of each describes the same property. The first mNumProps entries
	 * are kept sorted ascending by ID for the binary search. Capacity starts at 10 and doubles.
	 */
	private byte mPropType[] = new byte[10];
	private int mPropFlags[] = new int[10];
	private int mPropContent[] = new int[10];
	
	
	/**
	 * Values of complex properties. For those, mPropContent holds the index into this vector.
	 */
	private Vector mComplexPropContent = new Vector();
	private int mNumProps = 0;
	
	public int shapeFlags;
	
	/**
	 * Render data of the parent group shape.
	 */
	public ShapeRenderData parGroupShapeRenderData;
	
	/**
	 * Anchor rectangle of the shape.
	 */
	public int anchorLeft;
	public int anchorTop;
	public int anchorRight;
	public int anchorBottom;
	
	// Group record boundary data
	public int groupLeft;
	public int groupTop;
	public int groupRight;
	public int groupBottom;
	
	
	public int shapeRenderFlags;
	public int shapeID;
	public int shapeType;
	
	public SparseCharFormat fontRefCharFormat;
	
	/**
	 * A cleared property keeps its slot with zero flags, so this returns false for it.
	 */
	public boolean isPropSet(int property)
	{
		int index;
		if ((index = findProperty(property)) >= 0)
		{
			if ((mPropFlags[index] & DIFF_PROP_FLAG_IS_SET) != 0)
			{
				return true;
			}
		}
		
		return false;
	}
	
	public boolean isPropComplex(int property)
	{
		int index;
		if ((index = findProperty(property)) >= 0)
		{
			if ((mPropFlags[index] & DIFF_PROP_FLAG_IS_COMPLEX) != 0)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * True only for a simple entry carrying the blip flag, so its value comes from getProperty,
	 * not getComplexProperty.
	 */
	public boolean isBlipId(int property)
	{
		int index;
		if ((index = findProperty(property)) >= 0)
		{
			if (((mPropFlags[index] & DIFF_PROP_FLAG_IS_COMPLEX) == 0)
					&& ((mPropFlags[index] & DIFF_PROP_FLAG_IS_BLIP) != 0))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Set a complex (object) property in our list.
	 * 
	 * @param property
	 * @param content
	 * @param flags
	 */
	public void setComplexPropety(int property, Object content, int flags)
	{
		int index;
		
		// find the spot where we need to insert the property (name)
		index = findProperty(property);
		if(index < 0)
		{
			// we didn't already exist as a value.
			index = -(index + 1);
			insertPropEntryAt(property, index);
		}
		
		// Flags are OR-ed into any earlier ones, so bits from a previous set of this property
		// persist.
		mPropFlags[index] |= (DIFF_PROP_FLAG_IS_SET | DIFF_PROP_FLAG_IS_COMPLEX) | flags;
		// The size is read before the append, so it equals the new element's index. A replaced
		// object stays in the vector, unreachable by ID, until reset().
		mPropContent[index] = mComplexPropContent.size();
		mComplexPropContent.addElement(content);
	}
	
	/**
	 * Set a property in our list.
	 * 
	 * @param property
	 * @param value
	 * @param flags
	 */
	public void setProperty(int property, int value, int flags)
	{
		int index;
		
		// find the spot where we need to insert the property (name)
		index = findProperty(property);
		if(index < 0)
		{
			// we didn't already exist as a value.
			index = -(index + 1);
			insertPropEntryAt(property, index);
		}
		
		mPropFlags[index] |= DIFF_PROP_FLAG_IS_SET | flags;
		mPropContent[index] = value;
	}
	
	public void clearProperty(int property)
	{
		int index;
		
		if((index = findProperty(property)) >= 0)
		{
			// The entry stays in the table and mNumProps is unchanged. A complex value stays in
			// mComplexPropContent.
			mPropFlags[index] = 0;
			mPropContent[index] = 0;
		}
	}
	
	/**
	 * Gets the flags of a property.
	 * 
	 * @param property Name of property we want the flags for
	 * @return Flags associated with property name, or 0 if not present.
	 */
	public int getPropertyFlags(int property)
	{
		int index;
		
		// Go find our property
		if((index = findProperty(property)) >= 0)
		{
			return mPropFlags[index];
		}
		
		// return 0, nothing to grab
		return 0;
	}
	
	public int getProperty(int property)
	{
		int index;
		
		// Go find our property
		if((index = findProperty(property)) >= 0)
		{
			// Returns 0 both for a stored 0 and for an absent property; isPropSet tells them
			// apart. For complex properties this value is the vector index.
			return mPropContent[index];
		}
		
		// return 0, nothing to grab
		return 0;
	}
	
	public int getPropertyCount()
	{
		return mNumProps;
	}
	
	/**
	 * Gets a complex property, such as an object, or a
	 * primitive that we are unsure how to store, for instance
	 * a primitive array of ints, shorts, etc.
	 * 
	 * @param property Name of property we want an object referece for
	 * @return Object asscoiated with property name.
	 */
	public Object getComplexProperty(int property)
	{
		int index;
		
		// Go find our property
		if((index = findProperty(property)) >= 0)
		{
			// The stored int is used as an index into mComplexPropContent, so this is only
			// meaningful for properties set through setComplexPropety.
			return mComplexPropContent.elementAt(getProperty(property));
		}
		
		// return null, nothing to grab
		return null;
	}
	
	/**
	 * Copies every property set in the style but not set here.
	 * 
	 * @param styleInfo
	 */
	public void applyStyle(ShapeRenderData styleInfo)
	{	
		// Properties already set here win over the style. Complex objects are shared with
		// styleInfo, not copied, and the style's flags are carried over.
		for(int i = 0; i < DFFP_HIGHEST; i++)
		{
			if(!isPropSet(i) && styleInfo.isPropSet(i))
			{
				// do the right thing based on if it's complex or not
				if(styleInfo.isPropComplex(i))
				{
					setComplexPropety(i, styleInfo.getComplexProperty(i), styleInfo.getPropertyFlags(i));
				}
				else if(styleInfo.isPropSet(i))
				{
					setProperty(i, styleInfo.getProperty(i), styleInfo.getPropertyFlags(i));
				}
			}
		}
	}
	
	public ShapeRenderData shallowClone()
	{
		ShapeRenderData clone = new ShapeRenderData();
		clone.shallowCopy(this);
		return clone;
	}
	
	public void reset()
	{
		// The arrays keep their grown capacity; only the count drops. After shallowCopy the
		// complex vector is shared, so this also empties the other shape's complex values.
		// fontRefCharFormat is left as is.
		mNumProps = 0;
		mComplexPropContent.removeAllElements();
		
		parGroupShapeRenderData = null;
		
		anchorLeft = anchorTop = anchorRight = anchorBottom = 0;
		groupLeft = groupTop = groupRight = groupBottom = 0;
		
		shapeID = shapeRenderFlags = shapeType = shapeFlags = 0;
	}
	
	/**
	 * The property arrays are duplicated, but mComplexPropContent and parGroupShapeRenderData are
	 * shared. fontRefCharFormat is not copied.
	 */
	public void shallowCopy(ShapeRenderData otherShape)
	{
		mPropType = Arrays.copy(otherShape.mPropType);
		mPropFlags = Arrays.copy(otherShape.mPropFlags);
		mPropContent = Arrays.copy(otherShape.mPropContent);
		mNumProps = otherShape.mNumProps;
		
		
		// Between resets, complex values are only appended, so indexes held by either copy stay
		// valid.
		mComplexPropContent = otherShape.mComplexPropContent;
		
		parGroupShapeRenderData = otherShape.parGroupShapeRenderData;
		
		anchorLeft = otherShape.anchorLeft;
		anchorTop = otherShape.anchorTop;
		anchorRight = otherShape.anchorRight;
		anchorBottom = otherShape.anchorBottom;
		
		groupLeft = otherShape.groupLeft;
		groupTop = otherShape.groupTop;
		groupRight = otherShape.groupRight;
		groupBottom = otherShape.groupBottom;
		
		shapeID = otherShape.shapeID;
		shapeRenderFlags = otherShape.shapeRenderFlags;
		shapeType = otherShape.shapeType;
		shapeFlags = otherShape.shapeFlags;
	}

//
	// Internal methods
	//
	/**
	 * Inserts a new empty entry into mPropType[] at index position
	 * 
	 * @param property Name, id, #define of property
	 * @param index Index to insert the new property at.
	 */
	private void insertPropEntryAt(int property, int index)
	{
		// if we need a new array
		if(mNumProps+1 > mPropType.length)
		{
			// Doubles the capacity, e.g. from 10 to 20 when the 11th property is inserted. Only
			// the first mNumProps entries are copied.
			int len = mPropType.length << 1;
			
			byte propType[] = new byte[len];
			int propContent[] = new int[len];
			int propFlags[] = new int[len];
			
			System.arraycopy(mPropType, 0, propType, 0, mNumProps);
			System.arraycopy(mPropContent, 0, propContent, 0, mNumProps);
			System.arraycopy(mPropFlags, 0, propFlags, 0, mNumProps);
			
			mPropType = propType;
			mPropContent = propContent;
			mPropFlags = propFlags;
		}
		
		// Shift the tail right by one to open the slot. The count is zero when inserting at the
		// end.
		System.arraycopy(mPropType, index, mPropType, index+1, mNumProps - index);
		System.arraycopy(mPropContent, index, mPropContent, index+1, mNumProps - index);
		System.arraycopy(mPropFlags, index, mPropFlags, index+1, mNumProps - index);
		
		// The byte cast wraps IDs above 127 to negative values, which would break the ascending
		// order findProperty relies on.
		this.mPropType[index] = (byte)property;
		mPropContent[index] = 0;
		mPropFlags[index] = 0;
		mNumProps++;
	}
	
	/**
	 * Find the property with the id "property" and return it's position in the
	 * array. If not found, then we take the return value, minus it's negative
	 * sign and subtract 1, to re-calculate the first index that the property 
	 * should be inserted at.
	 * 
	 * @param property Name, id, #define of property
	 */
	private int findProperty(int property)
	{
		// binary search to find the property
		int firstIndex = 0, lastIndex = mNumProps;
		// Lower-bound search: firstIndex ends at the first entry whose ID is not less than
		// property. With IDs {2, 5, 9}, searching 5 gives 1, and searching 6 ends at 2 and returns
		// -3.
		int index = (firstIndex + lastIndex)/2;
		
		// find the spot where we need to insert the property (name)
		while(firstIndex < lastIndex)
		{
			if(mPropType[index] < property)
			{
				firstIndex = index + 1;
			}
			else
			{
				lastIndex = index;
			}
			
			// calc the middle of this segment
			index = (firstIndex + lastIndex)/2;
		}
		
		// double-check to make sure we are where we really want to be
		if(index < mNumProps && mPropType[firstIndex] == property)
		{
			return firstIndex;
		}
		
		else
		{
			// This is always negative, even for insertion at 0, so a miss is never confused with a
			// hit at index 0.
			return -(firstIndex+1);
		}
	}
	
}
