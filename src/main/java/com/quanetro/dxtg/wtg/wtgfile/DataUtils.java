package com.quanetro.dxtg.wtg.wtgfile;

import com.quanetro.dxtg.common.FileUtils;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.common.glue.StringUtilities;
import com.quanetro.dxtg.wtg.WordToGoErrors;
import com.quanetro.dxtg.wtg.WordToGoException;

import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

public class DataUtils {

    /**
     * Constants
     */
    public static final int SHD_PATTERN_AUTOMATIC            =  0;
    public static final int SHD_PATTERN_SOLID                =  1;
    public static final int SHD_PATTERN_5_PERCENT            =  2;
    public static final int SHD_PATTERN_10_PERCENT           =  3;
    public static final int SHD_PATTERN_20_PERCENT           =  4;
    public static final int SHD_PATTERN_25_PERCENT           =  5;
    public static final int SHD_PATTERN_30_PERCENT           =  6;
    public static final int SHD_PATTERN_40_PERCENT           =  7;
    public static final int SHD_PATTERN_50_PERCENT           =  8;
    public static final int SHD_PATTERN_60_PERCENT           =  9;
    public static final int SHD_PATTERN_70_PERCENT           = 10;
    public static final int SHD_PATTERN_75_PERCENT           = 11;
    public static final int SHD_PATTERN_80_PERCENT           = 12;
    public static final int SHD_PATTERN_90_PERCENT           = 13;
    public static final int SHD_PATTERN_DARK_HORIZONTAL      = 14;
    public static final int SHD_PATTERN_DARK_VERTICAL        = 15;
    public static final int SHD_PATTERN_DARK_FORWARD_DIAGONAL= 16;
    public static final int SHD_PATTERN_DARK_BACKWARD_DIAGONAL=17;
    public static final int SHD_PATTERN_DARK_CROSS           = 18;
    public static final int SHD_PATTERN_DARK_DIAGONAL_CROSS  = 19;
    public static final int SHD_PATTERN_HORIZONTAL           = 20;
    public static final int SHD_PATTERN_VERTICAL             = 21;
    public static final int SHD_PATTERN_FORWARD_DIAGONAL     = 22;
    public static final int SHD_PATTERN_BACKWARD_DIAGONAL    = 23;
    public static final int SHD_PATTERN_CROSS                = 24;
    public static final int SHD_PATTERN_DIAGONAL_CROSS       = 25;
    /**
     * The codes jump from 25 to 35 here, so the set cannot be treated as one contiguous range.
     */
    public static final int SHD_PATTERN_2p5_PERCENT          = 35;
    public static final int SHD_PATTERN_7p5_PERCENT          = 36;
    public static final int SHD_PATTERN_12p5_PERCENT         = 37;
    public static final int SHD_PATTERN_15_PERCENT           = 38;
    public static final int SHD_PATTERN_17p5_PERCENT         = 39;
    public static final int SHD_PATTERN_22p5_PERCENT         = 40;
    public static final int SHD_PATTERN_27p5_PERCENT         = 41;
    public static final int SHD_PATTERN_32p5_PERCENT         = 42;
    public static final int SHD_PATTERN_35_PERCENT           = 43;
    public static final int SHD_PATTERN_37p5_PERCENT         = 44;
    public static final int SHD_PATTERN_42p5_PERCENT         = 45;
    public static final int SHD_PATTERN_45_PERCENT           = 46;
    public static final int SHD_PATTERN_47p5_PERCENT         = 47;
    public static final int SHD_PATTERN_52p5_PERCENT         = 48;
    public static final int SHD_PATTERN_55_PERCENT           = 49;
    public static final int SHD_PATTERN_57p5_PERCENT         = 50;
    public static final int SHD_PATTERN_62p5_PERCENT         = 51;
    public static final int SHD_PATTERN_65_PERCENT           = 52;
    public static final int SHD_PATTERN_67p5_PERCENT         = 53;
    public static final int SHD_PATTERN_72p5_PERCENT         = 54;
    public static final int SHD_PATTERN_77p5_PERCENT         = 55;
    public static final int SHD_PATTERN_82p5_PERCENT         = 56;
    public static final int SHD_PATTERN_85_PERCENT           = 57;
    public static final int SHD_PATTERN_87p5_PERCENT         = 58;
    public static final int SHD_PATTERN_92p5_PERCENT         = 59;
    public static final int SHD_PATTERN_95_PERCENT           = 60;
    public static final int SHD_PATTERN_97p5_PERCENT         = 61;
    public static final int SHD_PATTERN_97_PERCENT           = 62;

    /**
     * Scratch tab set shared by every call to applyParaFormatChain. Each call zeroes and refills
     * it, so calls must not overlap.
     */
    static private SparseTabStops mLocalTabStops = new SparseTabStops();

    /**
     * Build the final paragraph format from the style's paragraph format, any
     * list formatting, and the paragraph's own override format.
     *
     * @param finalFormat receives the resulting paragraph format.
     * @param overrideFormat the paragraph's sparse override format.
     * @param file the document file, needed for styles, formats and lists.
     */
    public static void applyParaFormatChain(SparseParaFormat finalFormat,
    		SparseParaFormat overrideFormat, WordToGoFile file)
    {
     	int paraFormatIndex = -1;
      	int lfoIndex = 0;
       	int listLevel = 0;
       	SparseTabStops tabStops = null;
       	SparseParaFormat paraFormat;

	    // Clear reusable SparseTabStops object.
       	mLocalTabStops.zero();

     	// Get the paragraph format of the main style.
        if ((overrideFormat.usedMembers & 0x100) != 0)
        {
            // Bit 0x100 of usedMembers marks styleIndex as set, as in applyUsedParaProperties. If
            // the bit is clear, the default paragraph format is used.
            paraFormatIndex = file.mStyles[overrideFormat.styleIndex].paraFormatIndex;
        }

        // If there is no main style, or if the main style has no paragraph
        // format, then get the paragraph format of the default style.
        if (paraFormatIndex < 0)
        {
           // A style's paraFormatIndex below zero means the style has no paragraph format of its
           // own.
           paraFormatIndex = file.mDefaultParaFormatIndex;
        }

        // This is the complete paragraph properties for the style.
        paraFormat = file.mParaFormats[paraFormatIndex];

        // Take the list properties from the style's paragraph format.
        if ((paraFormat.usedMembers & 0x40) != 0)
        {
        	// Bits 0x40 and 0x80 mark listIndex and listLevel. They are read from the style first,
        	// so a style alone can put its paragraphs into a list. The paragraph's own values can
        	// replace them below.
        	lfoIndex = paraFormat.listIndex;
        }
        if ((paraFormat.usedMembers & 0x80) != 0)
        {
            listLevel = paraFormat.listLevel;
        }
        
        // The style format is the full base. Everything after this is layered on in the order
        // style, then list, then paragraph override.
        finalFormat.copy(paraFormat);
       
    	// The style's complete tab set seeds the working set. List and override formats only add
    	// or delete stops through sparseTabStopIndex. When the style has no tab set, the working
    	// set stays empty.
    	if (paraFormat.tabStopIndex != -1)
      	{
        	mLocalTabStops.copy(file.mTabStops[paraFormat.tabStopIndex]);
       	}
        // The paragraph's list choice wins over the style's.
        if ((overrideFormat.usedMembers & 0x40) != 0)
        {
            lfoIndex = overrideFormat.listIndex;
        }
        if ((overrideFormat.usedMembers & 0x80) != 0)
        {
            listLevel = overrideFormat.listLevel;
        }

        // If the paragraph is formatted as part of a list, then the list
        // provides properties for that paragraph. If there are any list
        // properties, merge them into the paragraph format.
        if (lfoIndex != 0)
        {
            // Map the list index and list level to the corresponding entry
            // in mListFormats. Get its paragraph format index.
       		 paraFormatIndex = getListParaFormatIndex(file, lfoIndex, listLevel);
    		// lfoIndex is 1-based, with 0 meaning no list. listLevel indexes a nine-entry level
    		// array, so it must be 0-8.
    		paraFormat = file.mParaFormats[paraFormatIndex];
      		// When the list format has no tab deltas, tabStops stays null and only the other
      		// properties are merged.
      		if (paraFormat.sparseTabStopIndex != -1)
       		{
           		tabStops = file.mTabStops[paraFormat.sparseTabStopIndex];
             		
           	} 
     		applyUsedParaProperties(finalFormat, paraFormat, mLocalTabStops, tabStops);
       	}

        // Apply any paragraph overrides. These always take precedence over
        // style-only formatting and list formatting.
      	if (overrideFormat.sparseTabStopIndex != -1)
       	{
           	tabStops = file.mTabStops[overrideFormat.sparseTabStopIndex];
       	}
       	else
      	{
       		// Cleared so the list's deltas from above are not passed again together with an
       		// override that has none.
       		tabStops = null;
       	}
     	// The override goes last so its values take precedence over the style and the list.
     	applyUsedParaProperties(finalFormat, overrideFormat, mLocalTabStops, tabStops);

    	// Interns the merged tab set into file.mTabStops, which may grow the array. The result is
    	// -1 when the merged set is empty.
    	finalFormat.tabStopIndex = addTabStops(file, mLocalTabStops);
       	// The merge calls ORed in the style and list used masks. Resetting them here makes the
       	// result carry the resolved values but report as used only what the paragraph itself set.
       	finalFormat.usedFlags = overrideFormat.usedFlags;
        finalFormat.usedMembers = overrideFormat.usedMembers;
      	// tabStopIndex holds the resolved set, while sparseTabStopIndex keeps the paragraph's own
      	// delta index.
      	finalFormat.sparseTabStopIndex = overrideFormat.sparseTabStopIndex;
    }

    /**
     * Resolves the paragraph format of one list level. A level override supplies the index only
     * when its overrideFormat is true; overrides that change only the start-at value fall back to
     * the abstract list's level.
     */
    private static int getListParaFormatIndex(WordToGoFile file, int lfoIndex, int listLevel)
    {
        int paraFormatIndex;
        // List override indices are 1-based, so index 0 can stand for "no list".
        ListOverrides listOverrides = file.mListOverrides[lfoIndex-1];
        ListLevelOverride[] levelOverrides = listOverrides.levelOverrides;
        ListLevel[] levels = file.mListFormats[listOverrides.abstractListIndex].levels;

        // If the override has a custom format for this level, then use it...
        if ((levelOverrides != null) &&
            (levelOverrides[listLevel] != null) &&
            levelOverrides[listLevel].overrideFormat)
        {
            paraFormatIndex = levelOverrides[listLevel].paraFormatIndex;
        }
        else // ...otherwise use the abstract list formatting.
        {
            paraFormatIndex = levels[listLevel].paraFormatIndex;
        }
        return paraFormatIndex;
    }

    /**
     * Character-format counterpart of getListParaFormatIndex, using the same 1-based index, the
     * same 0-8 level range and the same overrideFormat rule.
     */
    public static int getListCharFormatIndex(WordToGoFile file, int listOverrideIndex, int listLevel)
    {
        int charFormatIndex;
        ListOverrides listOverrides = file.mListOverrides[listOverrideIndex-1];
        ListLevelOverride[] levelOverrides = listOverrides.levelOverrides;
        ListLevel[] levels = file.mListFormats[listOverrides.abstractListIndex].levels;

        // If the override has a custom format for this level, then use it...
        if ((levelOverrides != null) &&
            levelOverrides[listLevel] != null &&
            levelOverrides[listLevel].overrideFormat)
        {
            charFormatIndex = levelOverrides[listLevel].charFormatIndex;
        }
        else // ...otherwise use the abstract list formatting.
        {
            charFormatIndex = levels[listLevel].charFormatIndex;
        }
        return charFormatIndex;        
    }

    public static int getFontIndexByName(WordToGoFile file, String fontName)
    {
        FontInfo[] fonts;
        int numFonts;

        fonts = file.mFonts;
        numFonts = fonts.length;
        for (int fontIndex=0; fontIndex<numFonts; fontIndex++)
        {
            // Exact, case-sensitive match on the name, returning the first hit or -1. fontName
            // must not be null.
            if (fontName.equals(file.mFonts[fontIndex].name))
            {
                return fontIndex;
            }
        }
        return -1;
    }

    /**
     * Return the index of the range containing the specified offset. Throws
     * if the offset lies before the first or at/after the last range boundary.
     */
    public static int getRangeIndex(int charOffset, IntVector offsets)
    {
        int[] offsetArray;
        int numOffsets;
        int rangeIndex;

        offsetArray = offsets.getArray();
        numOffsets = offsets.size();

        // Only the first numOffsets entries are searched, because the backing array can be longer
        // than the vector's size.
        rangeIndex = Arrays.binarySearch(offsetArray, charOffset, 0, numOffsets);

        // If the offset does not occur directly at the boundary of a range,
        // then decode the returned index (see Arrays.binarySearch docs).
        if (rangeIndex < 0)
        {
            // Decode a miss into the index of the range that starts before the offset. With
            // offsets [0,10,20], offset 15 returns -3, and 3-2 = 1, the range 10-20.
            rangeIndex = (rangeIndex * -1) - 2;
            // A result of -1 means the offset is before the first boundary. numOffsets-1 means it
            // is past the last one; for example, 25 with [0,10,20] gives 2. Both cases throw.
            if ((rangeIndex < 0) || (rangeIndex == numOffsets-1))
            {
                // The offset is outside the ranges of the plex.
                throw new WordToGoException(WordToGoErrors.CHAR_OFFSET_OUT_OF_RANGE);
            }
        }

        // An exact hit returns that boundary's index directly, without the range checks above.
        return rangeIndex;
    }

    /**
     * Apply the used properties of a sparse paragraph format, and its tab
     * stop changes, to another paragraph format.
     */
    public static void applyUsedParaProperties(SparseParaFormat baseFormat, SparseParaFormat formatExceptions,
        SparseTabStops baseTabs,
        SparseTabStops tabExceptions)
    {
        int tabCount;
        //
        // Clear any properties in the starting format that will be set in the
        // incremental format; then copy all of those other properties.
        //
        baseFormat.flags &= (~formatExceptions.usedFlags);
        // Only bits marked in usedFlags change. For example, base flags 1010 with used 0011 and
        // exception flags 0101 give 1000 after clearing, then 1001 after ORing in 0001.
        baseFormat.flags |= (formatExceptions.flags & formatExceptions.usedFlags);

        if ((formatExceptions.usedMembers & 1) != 0)
        {
            baseFormat.leftIndent = formatExceptions.leftIndent;
        }
        if ((formatExceptions.usedMembers & 2) != 0)
        {
            baseFormat.rightIndent = formatExceptions.rightIndent;
        }
        if ((formatExceptions.usedMembers & 4) != 0)
        {
            baseFormat.firstLineIndent = formatExceptions.firstLineIndent;
        }
        if ((formatExceptions.usedMembers & 8) != 0)
        {
            baseFormat.spaceBefore = formatExceptions.spaceBefore;
        }
        if ((formatExceptions.usedMembers & 0x10) != 0)
        {
            baseFormat.spaceAfter = formatExceptions.spaceAfter;
        }
        if ((formatExceptions.usedMembers & 0x20) != 0)
        {
            baseFormat.lineSpacing = formatExceptions.lineSpacing;
        }
        if ((formatExceptions.usedMembers & 0x40) != 0)
        {
            baseFormat.listIndex = formatExceptions.listIndex;
        }
        if ((formatExceptions.usedMembers & 0x80) != 0)
        {
            baseFormat.listLevel = formatExceptions.listLevel;
        }
        if ((formatExceptions.usedMembers & 0x100) != 0)
        {
            baseFormat.styleIndex = formatExceptions.styleIndex;
        }

        // Apply any tab modifications. This is either additive or subtractive
        // for each individual stop (not a full over-write).
        if (tabExceptions != null)
        {
            // isDeletion, positions, alignments and leaders are parallel vectors with the same
            // length, read at the same index.
            tabCount = tabExceptions.positions.size();
            for (int i=0; i<tabCount; i++)
            {
                // A nonzero isDeletion removes the stop at that position. Deleting a position that
                // is not present does nothing.
                if (tabExceptions.isDeletion.elementAt(i) != 0)
                {
                    removeTabStop(tabExceptions.positions.elementAt(i), baseTabs);
                }
                else
                {
                    // Otherwise the stop is added, or it replaces an existing stop at the same
                    // position.
                    insertTabStop(tabExceptions.positions.elementAt(i),
                        tabExceptions.alignments.elementAt(i),
                        tabExceptions.leaders.elementAt(i),
                        baseTabs);
                }
            }
        }

        // Now, merge the used format properties into the incremental format properties.
        baseFormat.usedFlags |= formatExceptions.usedFlags;
        // ORing keeps the used bits of earlier layers, so after several calls the masks describe
        // every layer merged so far.
        baseFormat.usedMembers |= formatExceptions.usedMembers;
    }

    /**
     * Keeps positions sorted and unique, so the binary search stays valid. The four parallel
     * vectors always change at the same index.
     */
    private static void insertTabStop(int tabPos, int tabAlignment, int tabLeader, SparseTabStops tabStops)
    {
        int tabIndex;

        tabIndex = Arrays.binarySearch(tabStops.positions.getArray(), tabPos, 0, tabStops.positions.size());
        if (tabIndex < 0)
        {
            tabIndex = -tabIndex - 1; //decode to insertion index
            tabStops.positions.insertElementAt(tabPos, tabIndex);
            tabStops.alignments.insertElementAt(tabAlignment, tabIndex);
            tabStops.leaders.insertElementAt(tabLeader, tabIndex);
            // Stored as 0 because the target is a resolved tab set, not a delta.
            tabStops.isDeletion.insertElementAt(0, tabIndex);
        }
        else
        {   // replace a tabstop at the same position
            // At most one stop per position. A new stop at an existing position replaces the old
            // stop's alignment and leader.
            tabStops.positions.setElementAt(tabPos, tabIndex);
            tabStops.alignments.setElementAt(tabAlignment, tabIndex);
            tabStops.leaders.setElementAt(tabLeader, tabIndex);
            tabStops.isDeletion.setElementAt(0, tabIndex);
        }
    }

    private static void removeTabStop(int tabPos, SparseTabStops tabStops)
    {
        int tabIndex;

        tabIndex = Arrays.binarySearch(tabStops.positions.getArray(), tabPos, 0, tabStops.positions.size());
        if (tabIndex >= 0)
        {   // remove tab only if it exists
            tabStops.positions.removeElementAt(tabIndex);
            tabStops.alignments.removeElementAt(tabIndex);
            tabStops.leaders.removeElementAt(tabIndex);
            tabStops.isDeletion.removeElementAt(tabIndex);
        }
    }


    /**
     * Utility to apply a character format chain: start with the paragraph
     * style's character format (or the default one), then apply the override
     * style's character format and then the manual overrides.
     *
     * @param finalFormat The output character format that is the final result of
     * the format chain.
     * @param paraStyleCharFormatIndex Character format index of the paragraph
     * style, or -1 to use the default character format.
     * @param overrideFormat The sparse character format with manual overrides.
     * @param file The document file. Needed for access to styles and formats.
     */
    public static void applyCharFormatChain(
    	SparseCharFormat finalFormat,
    	int paraStyleCharFormatIndex,
    	SparseCharFormat overrideFormat,
    	WordToGoFile file)
    {
    	int charFormatIndex;

        // Start with the character format of the paragraph style, if there is
        // one, or else the default character format.
        if (paraStyleCharFormatIndex != -1)
        {
        	// -1 selects the default character format. Any other value must be a valid index into
        	// mCharFormats.
        	finalFormat.copy(file.mCharFormats[paraStyleCharFormatIndex]);
       	}
        else
        {
         	finalFormat.copy(file.mCharFormats[file.mDefaultCharFormatIndex]);
       	}

     	//  Apply the character formatting of the override style (if there is one).
       	if ((overrideFormat.usedMembers & 1) != 0)
        {

           	// Bit 1 of usedMembers marks styleIndex, as in applyBasicUsedCharProperties.
           	charFormatIndex = file.mStyles[overrideFormat.styleIndex].charFormatIndex;
          	// The style's character format is merged by the same sparse rules as manual overrides,
          	// flips included.
          	applyUsedCharProperties(finalFormat, file.mCharFormats[charFormatIndex]);
        }

      	// Apply the manually specified character formatting!
       	applyUsedCharProperties(finalFormat, overrideFormat);
        // As in the paragraph chain, the used masks are reset to the override's own, so only
        // manual settings report as used.
        finalFormat.usedFlags = overrideFormat.usedFlags;
        finalFormat.usedMembers = overrideFormat.usedMembers;
    }

    /**
     * Apply the used properties of a sparse character format to another one,
     * merging explicit flags and resolving toggle (flip) flags.
     */
    public static void applyUsedCharProperties(SparseCharFormat baseFormat,
    	SparseCharFormat formatExceptions)
    {
        int usedExplicitFlags;
        int usedFlipFlags;
        int flagsToSplice;

        // Split the used flags into explicit flags and toggle flags (bits 22-30).
        usedExplicitFlags = formatExceptions.usedFlags & 0x803fffff;
        usedFlipFlags = formatExceptions.usedFlags & 0x7fc00000;

        applyBasicUsedCharProperties(baseFormat,formatExceptions);
        baseFormat.usedMembers |= formatExceptions.usedMembers;

        // Apply all used flags from the incremental format to the basic format.
        baseFormat.usedFlags |= usedExplicitFlags;
        // Clear the toggle decisions for properties that are now explicitly set.
        flagsToSplice = ((usedExplicitFlags << 22)& 0x7fc00000);
        // Explicit bit n (0-8) owns flip bit n+22, so shifting left 22 and masking to bits 22-30
        // selects those flip bits. Explicit 0x1 clears flip bit 0x400000. Explicit bits 9-21 and
        // bit 31 shift out of the mask and clear nothing.
        baseFormat.usedFlags &= ~flagsToSplice;
        // Now, update the flipped properties from the used properties.
        flagsToSplice = (baseFormat.usedFlags & 0x1FF) << 22;
        // Toggle the flip bits only for properties the base does not already set explicitly. Bits
        // 0-8 of the base usedFlags are moved up 22 places, inverted, and ANDed with the incoming
        // flips. For example, a base usedFlags of 0 and an incoming 0x400000 give 0x400000.
        // Applying the same exception again gives 0, because two flips cancel.
        baseFormat.usedFlags ^= (~flagsToSplice) & usedFlipFlags;
    }

    /**
     * Apply the flags and used members of a sparse character format to a
     * CharFormat object.
     */
    public static void applyBasicUsedCharProperties(CharFormat baseFormat,
    	SparseCharFormat formatExceptions)
    {
    	int usedExplicitFlags;
        int usedFlipFlags;
        int flipFlags;

        // Order matters below. Explicit values replace their bits first, and then every flip bit
        // toggles the result. A property that one exception both sets and flips therefore ends up
        // inverted from the value given.
        usedExplicitFlags = formatExceptions.usedFlags & 0x803fffff;
        usedFlipFlags = formatExceptions.usedFlags & 0x7fc00000;
        // Bit 31 is outside the flip mask, so this signed shift cannot sign-extend. Flip bits
        // 22-30 land on property bits 0-8; for example, 0x400000 becomes 0x1.
        flipFlags = usedFlipFlags >> 22;

        // Clear out the properties that are going to be replaced.
        baseFormat.flags &= (~usedExplicitFlags);

        // Apply the set values to the basic format.
        baseFormat.flags |= formatExceptions.flags & usedExplicitFlags;

        // Flip any toggle properties that need to be flipped.
        baseFormat.flags ^= flipFlags;

        if ((formatExceptions.usedMembers & 1) != 0)
        {
            baseFormat.styleIndex = formatExceptions.styleIndex;
        }
        if ((formatExceptions.usedMembers & 2) != 0)
        {
            baseFormat.textRGB = formatExceptions.textRGB;
        }
        if ((formatExceptions.usedMembers & 4) != 0)
        {
            baseFormat.shadeRGB = formatExceptions.shadeRGB;
        }
        if ((formatExceptions.usedMembers & 8) != 0)
        {
            baseFormat.highlightRGB = formatExceptions.highlightRGB;
        }
        if ((formatExceptions.usedMembers & 0x10) != 0)
        {
            baseFormat.underline = formatExceptions.underline;
        }
        if ((formatExceptions.usedMembers & 0x20) != 0)
        {
            baseFormat.doublePointSize = formatExceptions.doublePointSize;
        }
        if ((formatExceptions.usedMembers & 0x40) != 0)
        {
            baseFormat.fontIndex = formatExceptions.fontIndex;
        }
        if ((formatExceptions.usedMembers & 0x80) != 0)
        {
            baseFormat.symbolFontIndex = formatExceptions.symbolFontIndex;
        }
    }


    /**
     * Apply the used placeholder properties (special flag, graphic, object
     * and symbol character) of one TransCharFormat to another.
     */
    public static void applyUsedCharPlaceholderProperties(TransCharFormat baseFormat, TransCharFormat formatExceptions)
    {
        if ((formatExceptions.usedMembers & 0x80000000) != 0)
        {
            baseFormat.isSpecial = formatExceptions.isSpecial;
        }
        if ((formatExceptions.usedMembers & 0x40000000) != 0)
        {
            baseFormat.graphicOffset = formatExceptions.graphicOffset;
        }
        if ((formatExceptions.usedMembers & 0x20000000) != 0)
        {
            baseFormat.objectOffset = formatExceptions.objectOffset;
        }
        if ((formatExceptions.usedMembers & 0x10000000) != 0)
        {
            baseFormat.symbolChar = formatExceptions.symbolChar;
        }
    }

    /**
     * Add a set of tab stops to a Word file and return the index of those tab stops
     * in the tab stop array.
     *
     * @param file the word to go file
     * @param tabStops tab stops to find or add to a word to go file
     * @return the index of the tab stops, or -1 if there are no tab stops
     */
    public static int addTabStops(WordToGoFile file, SparseTabStops tabStops)
    {
        int tabStopIndex = -1;
        SparseTabStops[] tabStopArray;
        int numTabStopEntries;
        boolean equalTabStops;

        // Search the entire vector of tab stop formats to find a match.

        tabStopArray = file.mTabStops;
        numTabStopEntries = tabStopArray.length;
        // An empty set returns -1 and adds nothing, so an empty tab set is never stored.
        if (tabStops.positions.size() > 0)
        {
            for (int i=0; i<numTabStopEntries; i++)
            {
                // Linear search comparing content with equals, so equal sets share one index.
                equalTabStops = tabStops.equals(tabStopArray[i]);
                if (equalTabStops)
                {
                    tabStopIndex  = i;
                    break;
                }
            }

            // If we couldn't find an identical set of tab stops, then
            // make a copy of the tab stops specified. Return its position
            // index.

            if (tabStopIndex == -1)
            {
                SparseTabStops newFormat;

                newFormat = new SparseTabStops();
                // Stores a copy because the caller's object, such as mLocalTabStops, is reused and
                // changed later.
                newFormat.copy(tabStops);

                file.mTabStops = (SparseTabStops[])Arrays.add(file.mTabStops, newFormat, true);
                // The copy is appended, so its index is the old length.
                tabStopIndex = numTabStopEntries;
            }
        }
        return tabStopIndex;
    }

    /**
     * Add a set of paragraph property information to a Word file and return the
     * index of those properties in the paragraph format array.
     *
     * @param file the word to go file
     * @param paraFormat paragraph properties list to find or add to a word to go file
     * @return the paragraph format index
     */
    public static int addParaFormat(WordToGoFile file, SparseParaFormat paraFormat)
    {
        FormatArray formatArray;
        int paraFormatIndex;

        formatArray = new FormatArray();
        formatArray.array = file.mParaFormats;
        paraFormatIndex = addFormat(formatArray, file.mParaFormatSortOrder, paraFormat);
        // The holder may come back with a new, longer array, so it must be copied back into the
        // file. Otherwise the returned index could point past the end of the old array.
        file.mParaFormats = (SparseParaFormat[])formatArray.array;

        return paraFormatIndex;
    }

     /**
      * Add a set of table row properties file and return the index of those
      * properties in the row format array.
      *
      * @param file the word to go file
      * @param rowFormat row properties list to find or add to a word to go file
      * @return the row format index
      */
     public static int addRowFormat(WordToGoFile file, RowFormat rowFormat)
     {
         FormatArray formatArray;
         int rowFormatIndex;
        
         formatArray = new FormatArray();
         formatArray.array = file.mRowFormats;
         rowFormatIndex = addFormat(formatArray, file.mRowFormatSortOrder, rowFormat);
         file.mRowFormats = (RowFormat[])formatArray.array;

         return rowFormatIndex;
     }
    /**
     * Add a set of character properties to a Word file and return the index
     * of those properties in the character format array. If no match is found
     * then a copy of the character format specified is added.
     *
     * @param file the word to go file
     * @param charFormat character properties list to find or add to a word to go file
     * @return the character format index
     */
    public static int addCharFormat(WordToGoFile file, SparseCharFormat charFormat)
    {
        FormatArray formatArray;
        int charFormatIndex;

        formatArray = new FormatArray();
        formatArray.array = file.mCharFormats;

        charFormatIndex = addFormat(formatArray, file.mCharFormatSortOrder, charFormat);
        file.mCharFormats = (SparseCharFormat[])formatArray.array;

        return charFormatIndex;
    }

    /**
     * Add an author but don't add duplicates.
     *
     * @param file Word to Go file to add the author to.
     * @param author Name of the author to add.
     * @return Index of the author in the author array.
     */
    public static int addAuthor(WordToGoFile file, String author)
    {
        String[] authors;
        int authorIndex;

        authors = file.mAuthors;
        for (int i=0; i<authors.length; i++)
        {
            // Exact, case-sensitive match. The first equal name is returned and nothing is added.
            if (authors[i].equals(author))
            {
                return i;
            }
        }

        file.mAuthors = (String[])Arrays.add(file.mAuthors, author, true);
        // The new author is appended, so its index is the last one.
        authorIndex = file.mAuthors.length - 1;

        return authorIndex;
    }

    /**
     * Interns a format. It returns the index of an equal format already in the array, or appends a
     * clone and returns the clone's index. sortOrder holds array indices in nondecreasing hash
     * order, one entry per format, so the array itself is never reordered and indices handed out
     * earlier stay valid.
     */
    private static int addFormat(FormatArray formatList, IntVector sortOrder, UniqueFormat newFormat)
    {
        int left;
        int right;
        int center = 0;
        int hashGoal;
        int hashCompare = 0;
        int formatIndex = 0;
        int foundFormatIndex = -1;
        int insertionIndex = -1;
        int numFormats;
        UniqueFormat formatClone;

        numFormats = formatList.array.length;

        //
        // Do a binary search in the sort order table to find the format.
        //

        left = 0;
        right = numFormats-1;
        hashGoal = newFormat.calcHash();
        while (left<=right)
        {
            center = (left+right) >> 1;
            formatIndex = sortOrder.elementAt(center);
            // Stored formats report getHash while the new one is measured with calcHash. Equal
            // formats must yield the same value from both, or the search misses and a duplicate is
            // appended.
            hashCompare = formatList.array[formatIndex].getHash();

            if (hashGoal<hashCompare)
            {
                right = center-1;
            }
            else if (hashGoal>hashCompare)
            {
                left = center+1;
            }
            else
            {
                // On a hash hit, center can be any entry of the run of equal hashes, not
                // necessarily the first. That is why the code below scans both downward and
                // upward.
                break;
            }
        }

        //
        // If we found a format with an identical hash, we have to check
        // to see if that linear region contains a format with identical
        // properties.
        //
        if (hashCompare == hashGoal)
        {
            // Start looking at the original center point. Maybe that's it.
            // If not, work outward in either direction until we stop finding
            // identical hashes.

            if (formatList.array[formatIndex].equals(newFormat))
            {
                // This format is the same, so return it.
                foundFormatIndex = formatIndex;
            }

            if (foundFormatIndex == -1)
            {
                // Walk toward lower sort positions until the hash changes, testing each format in
                // the run for full equality.
                for (left=center-1; left>=0; left--)
                {
                    // Get the format index for this element in the sort order
                    // table. Continue to search until the hash does not
                    // match the desired hash.

                    formatIndex = sortOrder.elementAt(left);
                    if (formatList.array[formatIndex].getHash() != hashGoal)
                    {
                        break;
                    }

                    if (formatList.array[formatIndex].equals(newFormat))
                    {
                        // This format is the same, so return it.
                        foundFormatIndex = formatIndex;
                        break;
                    }
                } // for each other lower format with identical hash
            }

            if (foundFormatIndex == -1)
            {
                // Same walk toward higher sort positions, stopping at the end of sortOrder or at
                // the first different hash.
                for (right=center+1; right<numFormats; right++)
                {
                    // Get the format index for this element in the sort order
                    // table. Continue to search until the hash does not
                    // match the desired hash.

                    formatIndex = sortOrder.elementAt(right);
                    if (formatList.array[formatIndex].getHash() != hashGoal)
                    {
                        break;
                    }

                    if (formatList.array[formatIndex].equals(newFormat))
                    {
                        // This format is the same, so return it.
                        foundFormatIndex = formatIndex;
                        break;
                    }
                } // for each other higher format with identical hash
            }

            // Set the insertion index. This will be the index to insert
            // a new format if no such format exists.
            if (foundFormatIndex == -1)
            {
                // Inserting at center places the new index inside the run of equal hashes, which
                // keeps sortOrder in hash order. Without a hash hit, left is the slot where the
                // search ended, and that serves the same purpose.
                insertionIndex = center;
            }
        }
        else
        {
            // There is no format with the same hash so when there's an
            // insertion point just use the left index. This is where
            // a new format would be inserted.
            insertionIndex = left;
        }

        //
        // If we reach this point without a match, then we have to insert this
        // new format. We make a copy of the format that was passed in and
        // then add it to the array of formats.
        //
        if (foundFormatIndex == -1)
        {
            // Make a copy of the new format so that we own its data.
            formatClone = newFormat.cloneThis();

            // This format must be added to the array of formats and
            // its index must be inserted in the sort order at the computed index.

            formatList.array = (UniqueFormat[])Arrays.add(formatList.array, formatClone, true);
            // The clone is appended, so its array index is the old length. With 5 formats it
            // becomes index 5, while its slot in sortOrder can be anywhere.
            foundFormatIndex = numFormats;
            // Only sortOrder gets an insertion. Inserting into the format array itself would shift
            // the indices that styles and list levels already store.
            sortOrder.insertElementAt(foundFormatIndex, insertionIndex);
        }

        return foundFormatIndex;
    }

    /**
    * Utility to determine whether a shading pattern should be displayed
    * in the foreground color.
    */
    public static boolean useForegroundShade(int fillPattern)
    {
        boolean result;

        result = false;
        // Solid and every percentage above 50 return true. Automatic, 50 percent and below, and
        // the line and cross patterns return false.
        switch (fillPattern)
        {
            case SHD_PATTERN_60_PERCENT:
            case SHD_PATTERN_70_PERCENT:
            case SHD_PATTERN_75_PERCENT:
            case SHD_PATTERN_80_PERCENT:
            case SHD_PATTERN_90_PERCENT:
            case SHD_PATTERN_SOLID:

            case SHD_PATTERN_52p5_PERCENT:
            case SHD_PATTERN_55_PERCENT:
            case SHD_PATTERN_57p5_PERCENT:
            case SHD_PATTERN_62p5_PERCENT:
            case SHD_PATTERN_65_PERCENT:
            case SHD_PATTERN_67p5_PERCENT:
            case SHD_PATTERN_72p5_PERCENT:
            case SHD_PATTERN_77p5_PERCENT:
            case SHD_PATTERN_82p5_PERCENT:
            case SHD_PATTERN_85_PERCENT:
            case SHD_PATTERN_87p5_PERCENT:
            case SHD_PATTERN_92p5_PERCENT:
            case SHD_PATTERN_95_PERCENT:
            case SHD_PATTERN_97p5_PERCENT:
            case SHD_PATTERN_97_PERCENT:
                result = true;
                break;

            default:
                result = false;
                break;
        }

        return result;
    }

    //-----------------------------------------------------------------------------------------

    public static void verifyDataIntegrity(WordToGoFile file)
    {
    }

    private static void verifyPlexDataIntegrity(IntVector offsets, DataBuffer data, int dataSize,
        int startOffset, int endOffset, boolean allowDuplicates)
    {
    }

    /// Serialize the file and store it as the regression test file for the
    /// given source file path.
    public static void createRegressionTest(String filePath, WordToGoFile wtgFile)
    {
        String regressionTestPath = getRegressionTestPath(filePath);
        DataBuffer serializedData = serializeFile(wtgFile);
        FileUtils.writeBytesToFile(serializedData, regressionTestPath);
    }

    /// If a regression test file exists for the given source file path, load it
    /// and compare it against the given file.
    public static void runRegressionTest(String filePath, WordToGoFile wtgFile)
    {
        String regressionTestPath = getRegressionTestPath(filePath);

        // Nothing is compared unless a saved file already exists; createRegressionTest has to run
        // first.
        if (FileUtils.doesFileExist(regressionTestPath))
        {
            DataBuffer serializedData = FileUtils.getFileBytes(regressionTestPath, -1);
            WordToGoFile restoredFile = deserializeFile(serializedData);
            // Need to copy information that wasn't serialized
            restoredFile.mDocumentProperties.trackRevisions =
                wtgFile.mDocumentProperties.trackRevisions;
            compareFiles(wtgFile, restoredFile);
        }
    }

    private static String getRegressionTestPath(String filePath)
    {
        // Keeps only the part after the last '/' and adds ".save". For example, "/docs/a.doc"
        // becomes the temp root plus "a.doc.save". A path without '/' is used whole, since
        // lastIndexOf returns -1.
        return FileUtils.getCardDvzTempRoot() + filePath.substring(filePath.lastIndexOf('/')+1) + ".save";
    }

    /**
     * Writes a fixed sequence of ints, booleans and chars with no tags. deserializeFile must read
     * the same fields in exactly this order, so any change has to be made in both places.
     */
    public static DataBuffer serializeFile(WordToGoFile file)
    {
        DataBuffer fileData;

        fileData = new DataBuffer();

        // Miscellaneous document header data
        fileData.writeInt(file.mProtectionFlags);
        fileData.writeInt(file.mDocumentProperties.footnoteStartAtValue);
        fileData.writeInt(file.mDocumentProperties.footnoteFormatType);
        fileData.writeInt(file.mDocumentProperties.endnoteStartAtValue);
        fileData.writeInt(file.mDocumentProperties.endnoteFormatType);
        fileData.writeBoolean(file.mDocumentProperties.displayHiddenText);
        fileData.writeBoolean(file.mDocumentProperties.trackRevisions);

        // Text
        fileData.writeInt(file.mMainTextCount);
        fileData.writeInt(file.mFootnoteTextCount);
        fileData.writeInt(file.mEndnoteTextCount);
        fileData.writeInt(file.mCommentTextCount);
        fileData.writeInt(file.mTextboxTextCount);
        fileData.writeInt(file.mTextBuffers.size());
        for (int i=0; i<file.mTextBuffers.size(); i++)
        {
            // Strings are stored as a length in chars followed by the chars. The cast requires
            // every element of mTextBuffers to be a StringBuffer.
            fileData.writeInt(((StringBuffer)file.mTextBuffers.elementAt(i)).length());
            fileData.writeChars(file.mTextBuffers.elementAt(i).toString());
        }

        // Styles
        fileData.writeInt(file.mStyles.length);
        for (int i=0; i<file.mStyles.length; i++)
        {
            fileData.writeInt(file.mStyles[i].type);
            fileData.writeInt(file.mStyles[i].followingStyleIndex);
            fileData.writeInt(file.mStyles[i].paraFormatIndex);
            fileData.writeInt(file.mStyles[i].charFormatIndex);
        }

        // Paragraph properties
        serializeOffsets(file.mParaOffsets, fileData);
        serializePackedData(file.mParaData, fileData);
        fileData.writeInt(file.mParaFormats.length);
        for (int i=0; i<file.mParaFormats.length; i++)
        {
            fileData.writeInt(file.mParaFormats[i].styleIndex);
            fileData.writeInt(file.mParaFormats[i].flags);
            fileData.writeInt(file.mParaFormats[i].leftIndent);
            fileData.writeInt(file.mParaFormats[i].rightIndent);
            fileData.writeInt(file.mParaFormats[i].firstLineIndent);
            fileData.writeInt(file.mParaFormats[i].spaceBefore);
            fileData.writeInt(file.mParaFormats[i].spaceAfter);
            fileData.writeInt(file.mParaFormats[i].lineSpacing);
            fileData.writeInt(file.mParaFormats[i].tabStopIndex);
            fileData.writeInt(file.mParaFormats[i].listIndex);
            fileData.writeInt(file.mParaFormats[i].listLevel);
            fileData.writeInt(file.mParaFormats[i].usedFlags);
            fileData.writeInt(file.mParaFormats[i].usedMembers);
            fileData.writeInt(file.mParaFormats[i].sparseTabStopIndex);
        }

        fileData.writeInt(file.mRowFormats.length);
        for (int i=0; i<file.mRowFormats.length; i++)
        {
            fileData.writeInt(file.mRowFormats[i].flags);
            fileData.writeInt(file.mRowFormats[i].cellCount);
            for (int j=0; j<file.mRowFormats[i].cellCount; j++)
            {
                fileData.writeInt(file.mRowFormats[i].cellPositions[j]);
                fileData.writeInt(file.mRowFormats[i].cellFlags[j]);
                fileData.writeInt(file.mRowFormats[i].cellShadeRGBs[j]);
            }
            // cellPositions holds cellCount+1 entries. The extra last entry is written after the
            // per-cell loop.
            fileData.writeInt(file.mRowFormats[i].cellPositions[file.mRowFormats[i].cellCount]);
        }


        // Tab stops
        fileData.writeInt(file.mTabStops.length);
        for (int i=0; i<file.mTabStops.length; i++)
        {
            fileData.writeInt(file.mTabStops[i].positions.size());
            for (int j=0; j<file.mTabStops[i].positions.size(); j++)
            {
                fileData.writeInt(file.mTabStops[i].positions.elementAt(j));
                fileData.writeInt(file.mTabStops[i].alignments.elementAt(j));
                fileData.writeInt(file.mTabStops[i].leaders.elementAt(j));
                fileData.writeInt(file.mTabStops[i].isDeletion.elementAt(j));
            }
        }

        // Lists
        fileData.writeInt(file.mListFormats.length);
        for (int i=0; i<file.mListFormats.length; i++)
        {
            // Exactly nine levels are written with no count. The reader assumes nine.
            for (int j=0; j<9; j++)
            {
                // Abstract list levels always carry both the start-at value
                // and the format.
                serializeListLevel(file.mListFormats[i].levels[j], fileData, true, true);
            }
        }
        fileData.writeInt(file.mListOverrides.length);
        for (int i=0; i<file.mListOverrides.length; i++)
        {
            fileData.writeInt(file.mListOverrides[i].abstractListIndex);
            // A presence flag precedes each optional part, so the reader can rebuild nulls.
            fileData.writeBoolean(file.mListOverrides[i].levelOverrides != null);
            if (file.mListOverrides[i].levelOverrides != null)
            {
                for (int j=0; j<9; j++)
                {
                    fileData.writeBoolean(file.mListOverrides[i].levelOverrides[j] != null);
                    if (file.mListOverrides[i].levelOverrides[j] != null)
                    {
                        // These two flags are written before the level, because they decide which
                        // parts of it follow.
                        fileData.writeBoolean(file.mListOverrides[i].levelOverrides[j].overrideStartAt);
                        fileData.writeBoolean(file.mListOverrides[i].levelOverrides[j].overrideFormat);

                        serializeListLevel(file.mListOverrides[i].levelOverrides[j], fileData,
                            file.mListOverrides[i].levelOverrides[j].overrideStartAt,
                            file.mListOverrides[i].levelOverrides[j].overrideFormat);
                    }
                }
            }
        }

        // Character properties
        serializeOffsets(file.mCharOffsets, fileData);
        serializePackedData(file.mCharData, fileData);
        fileData.writeInt(file.mCharFormats.length);
        for (int i=0; i<file.mCharFormats.length; i++)
        {
            fileData.writeInt(file.mCharFormats[i].styleIndex);
            fileData.writeInt(file.mCharFormats[i].flags);
            fileData.writeInt(file.mCharFormats[i].textRGB);
            fileData.writeInt(file.mCharFormats[i].shadeRGB);
            fileData.writeInt(file.mCharFormats[i].highlightRGB);
            fileData.writeInt(file.mCharFormats[i].underline);
            fileData.writeInt(file.mCharFormats[i].doublePointSize);
            fileData.writeInt(file.mCharFormats[i].fontIndex);
            fileData.writeInt(file.mCharFormats[i].symbolFontIndex);
            fileData.writeInt(file.mCharFormats[i].usedFlags);
            fileData.writeInt(file.mCharFormats[i].usedMembers);
        }

        // Fonts
        fileData.writeInt(file.mFonts.length);
        for (int i=0; i<file.mFonts.length; i++)
        {
            fileData.writeInt(file.mFonts[i].hint);
            fileData.writeInt(file.mFonts[i].name.length());
            fileData.writeChars(file.mFonts[i].name);
        }

        // Authors
        fileData.writeInt(file.mAuthors.length);
        for (int i=0; i<file.mAuthors.length; i++)
        {
            fileData.writeInt(file.mAuthors[i].length());
            fileData.writeChars(file.mAuthors[i]);
        }

        // Fields
        serializeOffsets(file.mFieldOffsets, fileData);
        serializePackedData(file.mFieldData, fileData);

        // Graphics
        serializeOffsets(file.mGraphicOffsets, fileData);
        serializePackedData(file.mGraphicData, fileData);

        // References & textbox
        serializeOffsets(file.mFootnoteRefOffsets, fileData);
        serializeOffsets(file.mEndnoteRefOffsets, fileData);
        serializeOffsets(file.mCommentRefOffsets, fileData);
        serializePackedData(file.mCommentRefData, fileData);
        serializeOffsets(file.mTextboxRefOffsets, fileData);
        serializePackedData(file.mTextboxRefData, fileData);
        serializeOffsets(file.mFootnoteTextOffsets, fileData);
        serializeOffsets(file.mEndnoteTextOffsets, fileData);
        serializeOffsets(file.mCommentTextOffsets, fileData);
        serializeOffsets(file.mTextboxTextOffsets, fileData);
        serializePackedData(file.mTextboxTextData, fileData);

        // Editables
        serializeOffsets(file.mEditableOffsets, fileData);
        serializePackedData(file.mEditableData, fileData);

        // Table of contents
        serializeOffsets(file.mTableOfContentsOffsets, fileData);
        serializePackedData(file.mTableOfContentsData, fileData);

        // Bookmarks
        serializeOffsets(file.mBookmarkStartOffsets, fileData);
        serializeOffsets(file.mBookmarkEndOffsets, fileData);
        serializePackedData(file.mBookmarkOffsetMap, fileData);
        fileData.writeInt(file.mBookmarkNames.size());
        for (int i=0; i<file.mBookmarkNames.size(); i++)
        {
            // The cast requires every element of mBookmarkNames to be a String.
            fileData.writeInt(((String)file.mBookmarkNames.elementAt(i)).length());
            fileData.writeChars((String)file.mBookmarkNames.elementAt(i));
        }

        // Tracking data: track deleted text
        serializeOffsets(file.mTrackDeleteOffsets, fileData);
        serializePackedData(file.mTrackDeleteData, fileData);

        // Tracking data: track inserted text
        serializeOffsets(file.mTrackInsertOffsets, fileData);
        serializePackedData(file.mTrackInsertData, fileData);

        // Tracking data: track character formatting
        serializeOffsets(file.mTrackCharFormatOffsets, fileData);
        serializePackedData(file.mTrackCharFormatData, fileData);

        // Tracking data: track paragraph formatting
        serializeOffsets(file.mTrackParaFormatOffsets, fileData);
        serializePackedData(file.mTrackParaFormatData, fileData);

        return fileData;
    }

    /**
     * Count first, then each value.
     */
    private static void serializeOffsets(IntVector offsets, DataBuffer fileData)
    {
        fileData.writeInt(offsets.size());
        for (int i=0; i<offsets.size(); i++)
        {
            fileData.writeInt(offsets.elementAt(i));
        }
    }

    /**
     * Length in bytes first, then the raw bytes.
     */
    private static void serializePackedData(DataBuffer packedData, DataBuffer fileData)
    {
        fileData.writeInt(packedData.getLength());
        // Rewinds the source buffer before copying, which changes packedData's read position as a
        // side effect.
        packedData.setPosition(0);
        fileData.write(packedData, packedData.getLength());
    }

    /**
     * Writes only the parts flagged. deserializeListLevel must be passed the same flags to stay
     * aligned.
     */
    private static void serializeListLevel(ListLevel levelData, DataBuffer fileData,
        boolean usesStartAtValue, boolean usesFormat)
    {
        if (usesStartAtValue)
        {
            fileData.writeInt(levelData.startAtValue);
        }
        if (usesFormat)
        {
            fileData.writeInt(levelData.formatType);
            fileData.writeInt(levelData.alignment);
            fileData.writeInt(levelData.followChar);
            fileData.writeBoolean(levelData.noRestart);
            fileData.writeInt(levelData.restartAfterLevel);
            fileData.writeInt(levelData.text.length());
            fileData.writeChars(levelData.text);
            fileData.writeInt(levelData.paraFormatIndex);
            fileData.writeInt(levelData.charFormatIndex);
        }
    }

    /// Reads a file that was written by serializeFile().
    ///
    public static WordToGoFile deserializeFile(DataBuffer fileData)
    {
        WordToGoFile file = new WordToGoFile();
        StringBuffer charBuffer = new StringBuffer();

        // Any failure, including running out of data in truncated input, is rethrown as a
        // WordToGoException, and the partly built file is dropped.
        try
        {
            fileData.setPosition(0);

            // Miscellaneous document header data
            file.mProtectionFlags = fileData.readInt();
            file.mDocumentProperties.footnoteStartAtValue = fileData.readInt();
            file.mDocumentProperties.footnoteFormatType = fileData.readInt();
            file.mDocumentProperties.endnoteStartAtValue = fileData.readInt();
            file.mDocumentProperties.endnoteFormatType = fileData.readInt();
            file.mDocumentProperties.displayHiddenText = fileData.readBoolean();
            file.mDocumentProperties.trackRevisions = fileData.readBoolean();

            // Text
            file.mMainTextCount = fileData.readInt();
            file.mFootnoteTextCount = fileData.readInt();
            file.mEndnoteTextCount = fileData.readInt();
            file.mCommentTextCount = fileData.readInt();
            file.mTextboxTextCount = fileData.readInt();
            file.mTextBuffers = new Vector<>();
            // setSize creates null slots, and the loop fills each one in order.
            file.mTextBuffers.setSize(fileData.readInt());
            for (int i=0; i<file.mTextBuffers.size(); i++)
            {
                StringBuffer buffer;
                int count;

                buffer = new StringBuffer();
                count = fileData.readInt();
                for (int charIndex=0; charIndex<count; charIndex++)
                {
                    buffer.append(fileData.readChar());
                }
                file.mTextBuffers.setElementAt(buffer, i);
            }

            // Styles

            file.mStyles = new Style[fileData.readInt()];
            for (int i=0; i<file.mStyles.length; i++)
            {
                file.mStyles[i] = new Style();
                file.mStyles[i].type = fileData.readInt();
                file.mStyles[i].followingStyleIndex = fileData.readInt();
                file.mStyles[i].paraFormatIndex = fileData.readInt();
                file.mStyles[i].charFormatIndex = fileData.readInt();
            }


            // Paragraph properties
            file.mParaOffsets = deserializeOffsets(fileData);
            file.mParaData = deserializePackedData(fileData);
            file.mParaFormats = new SparseParaFormat[fileData.readInt()];
            for (int i=0; i<file.mParaFormats.length; i++)
            {
                file.mParaFormats[i] = new SparseParaFormat();
                file.mParaFormats[i].styleIndex = fileData.readInt();
                file.mParaFormats[i].flags = fileData.readInt();
                file.mParaFormats[i].leftIndent = fileData.readInt();
                file.mParaFormats[i].rightIndent = fileData.readInt();
                file.mParaFormats[i].firstLineIndent = fileData.readInt();
                file.mParaFormats[i].spaceBefore = fileData.readInt();
                file.mParaFormats[i].spaceAfter = fileData.readInt();
                file.mParaFormats[i].lineSpacing = fileData.readInt();
                file.mParaFormats[i].tabStopIndex = fileData.readInt();
                file.mParaFormats[i].listIndex = fileData.readInt();
                file.mParaFormats[i].listLevel = fileData.readInt();
                file.mParaFormats[i].usedFlags = fileData.readInt();
                file.mParaFormats[i].usedMembers = fileData.readInt();
                file.mParaFormats[i].sparseTabStopIndex = fileData.readInt();
            }

            file.mRowFormats = new RowFormat[fileData.readInt()];
            for (int i=0; i<file.mRowFormats.length; i++)
            {
                file.mRowFormats[i] = new RowFormat();
                file.mRowFormats[i].flags = fileData.readInt();
                file.mRowFormats[i].cellCount = fileData.readInt();
                // One extra position entry, matching the trailing value written by serializeFile.
                file.mRowFormats[i].cellPositions = new int[file.mRowFormats[i].cellCount + 1];
                file.mRowFormats[i].cellFlags = new int[file.mRowFormats[i].cellCount];
                file.mRowFormats[i].cellShadeRGBs = new int[file.mRowFormats[i].cellCount];
                for (int j=0; j<file.mRowFormats[i].cellCount; j++)
                {
                    file.mRowFormats[i].cellPositions[j] = fileData.readInt();
                    file.mRowFormats[i].cellFlags[j] = fileData.readInt();
                    file.mRowFormats[i].cellShadeRGBs[j] = fileData.readInt();
                }
                file.mRowFormats[i].cellPositions[file.mRowFormats[i].cellCount] = fileData.readInt();
            }           

            // Tab stops
            file.mTabStops = new SparseTabStops[fileData.readInt()];
            for (int i=0; i<file.mTabStops.length; i++)
            {
                file.mTabStops[i] = new SparseTabStops();
                int numStops = fileData.readInt();
                // Sized first so setElementAt can fill all four parallel vectors at the same
                // index.
                file.mTabStops[i].positions.setSize(numStops);
                file.mTabStops[i].alignments.setSize(numStops);
                file.mTabStops[i].leaders.setSize(numStops);
                file.mTabStops[i].isDeletion.setSize(numStops);
                for (int j=0; j<numStops; j++)
                {
                    file.mTabStops[i].positions.setElementAt(fileData.readInt(), j);
                    file.mTabStops[i].alignments.setElementAt(fileData.readInt(), j);
                    file.mTabStops[i].leaders.setElementAt(fileData.readInt(), j);
                    file.mTabStops[i].isDeletion.setElementAt(fileData.readInt(), j);
                }
            }

            // Lists
            file.mListFormats = new ListFormat[fileData.readInt()];
            for (int i=0; i<file.mListFormats.length; i++)
            {
                file.mListFormats[i] = new ListFormat();
                // Nine levels, matching the fixed count written.
                file.mListFormats[i].levels = new ListLevel[9];
                for (int j=0; j<9; j++)
                {
                    file.mListFormats[i].levels[j] = new ListLevel();
                    deserializeListLevel(file.mListFormats[i].levels[j], fileData, true, true);
                }
            }
            file.mListOverrides = new ListOverrides[fileData.readInt()];
            for (int i=0; i<file.mListOverrides.length; i++)
            {
                file.mListOverrides[i] = new ListOverrides();
                file.mListOverrides[i].abstractListIndex = fileData.readInt();
                // The presence flag decides between a nine-slot array and null.
                file.mListOverrides[i].levelOverrides =
                    (fileData.readBoolean() ? new ListLevelOverride[9] : null);
                if (file.mListOverrides[i].levelOverrides != null)
                {
                    for (int j=0; j<9; j++)
                    {
                        file.mListOverrides[i].levelOverrides[j] =
                            (fileData.readBoolean() ? new ListLevelOverride() : null);
                        if (file.mListOverrides[i].levelOverrides[j] != null)
                        {
                            file.mListOverrides[i].levelOverrides[j].overrideStartAt =
                                fileData.readBoolean();
                            file.mListOverrides[i].levelOverrides[j].overrideFormat =
                                fileData.readBoolean();
                            deserializeListLevel(file.mListOverrides[i].levelOverrides[j],
                                fileData,
                                file.mListOverrides[i].levelOverrides[j].overrideStartAt,
                                file.mListOverrides[i].levelOverrides[j].overrideFormat);
                        }
                    }
                }
            }

            // Character properties
            file.mCharOffsets = deserializeOffsets(fileData);
            file.mCharData = deserializePackedData(fileData);
            file.mCharFormats = new SparseCharFormat[fileData.readInt()];
            for (int i=0; i<file.mCharFormats.length; i++)
            {
                file.mCharFormats[i] = new SparseCharFormat();
                file.mCharFormats[i].styleIndex = fileData.readInt();
                file.mCharFormats[i].flags = fileData.readInt();
                file.mCharFormats[i].textRGB = fileData.readInt();
                file.mCharFormats[i].shadeRGB = fileData.readInt();
                file.mCharFormats[i].highlightRGB = fileData.readInt();
                file.mCharFormats[i].underline = fileData.readInt();
                file.mCharFormats[i].doublePointSize = fileData.readInt();
                file.mCharFormats[i].fontIndex = fileData.readInt();
                file.mCharFormats[i].symbolFontIndex = fileData.readInt();
                file.mCharFormats[i].usedFlags = fileData.readInt();
                file.mCharFormats[i].usedMembers = fileData.readInt();
            }

            // Fonts
            file.mFonts = new FontInfo[fileData.readInt()];
            for (int i=0; i<file.mFonts.length; i++)
            {
                file.mFonts[i] = new FontInfo();
                file.mFonts[i].hint = fileData.readInt();
                int numChars = fileData.readInt();
                // The buffer is shared with the bookmark loop. Clearing it keeps one name from
                // running into the next.
                charBuffer.setLength(0);
                for (int charIndex=0; charIndex<numChars; charIndex++)
                {
                    charBuffer.append(fileData.readChar());
                }
                file.mFonts[i].name = charBuffer.toString();
            }

            // Authors
            int authorCount = fileData.readInt();
            file.mAuthors = new String[authorCount];
            StringBuffer author = new StringBuffer();
            for (int i=0; i<authorCount; i++)
            {
                int authorLength = fileData.readInt();
                author.setLength(0);
                for (int charIndex=0; charIndex<authorLength; charIndex++)
                {
                    author.append(fileData.readChar());
                }
                file.mAuthors[i] = author.toString();
            }

            // Fields
            file.mFieldOffsets = deserializeOffsets(fileData);
            file.mFieldData = deserializePackedData(fileData);

            // Graphics
            file.mGraphicOffsets = deserializeOffsets(fileData);
            file.mGraphicData = deserializePackedData(fileData);

            // References & textbox
            file.mFootnoteRefOffsets = deserializeOffsets(fileData);
            file.mEndnoteRefOffsets = deserializeOffsets(fileData);
            file.mCommentRefOffsets = deserializeOffsets(fileData);
            file.mCommentRefData = deserializePackedData(fileData);
            file.mTextboxRefOffsets = deserializeOffsets(fileData);
            file.mTextboxRefData = deserializePackedData(fileData);
            file.mFootnoteTextOffsets = deserializeOffsets(fileData);
            file.mEndnoteTextOffsets = deserializeOffsets(fileData);
            file.mCommentTextOffsets = deserializeOffsets(fileData);
            file.mTextboxTextOffsets = deserializeOffsets(fileData);
            file.mTextboxTextData = deserializePackedData(fileData);

            // Editables
            file.mEditableOffsets = deserializeOffsets(fileData);
            file.mEditableData = deserializePackedData(fileData);

            // Table of contents
            file.mTableOfContentsOffsets = deserializeOffsets(fileData);
            file.mTableOfContentsData = deserializePackedData(fileData);

            // Bookmarks
            file.mBookmarkStartOffsets = deserializeOffsets(fileData);
            file.mBookmarkEndOffsets = deserializeOffsets(fileData);
            file.mBookmarkOffsetMap = deserializePackedData(fileData);
            int bookmarkCount = fileData.readInt();
            for (int bookmarkIndex=0; bookmarkIndex<bookmarkCount; bookmarkIndex++)
            {
                int numChars;

                numChars = fileData.readInt();
                charBuffer.setLength(0);
                for (int charIndex=0; charIndex<numChars; charIndex++)
                {
                    charBuffer.append(fileData.readChar());
                }
                // Adds to the vector the new file already holds. toString yields a separate
                // String, so reusing charBuffer afterwards does not alter the stored name.
                file.mBookmarkNames.addElement(charBuffer.toString());
            }

            // Tracking data: track deleted text
            file.mTrackDeleteOffsets = deserializeOffsets(fileData);
            file.mTrackDeleteData = deserializePackedData(fileData);

            // Tracking data: track inserted text
            file.mTrackInsertOffsets = deserializeOffsets(fileData);
            file.mTrackInsertData = deserializePackedData(fileData);

            // Tracking data: track character formatting
            file.mTrackCharFormatOffsets = deserializeOffsets(fileData);
            file.mTrackCharFormatData = deserializePackedData(fileData);

            // Tracking data: track paragraph formatting
            file.mTrackParaFormatOffsets = deserializeOffsets(fileData);
            file.mTrackParaFormatData = deserializePackedData(fileData);
        }
        catch (Throwable e)
        {
            throw new WordToGoException(e);
        }

        return file;
    }

    private static IntVector deserializeOffsets(DataBuffer fileData) throws EOFException
    {
        IntVector offsets = new IntVector();
        int count = fileData.readInt();

        for (int i=0; i<count; i++)
        {
            offsets.addElement(fileData.readInt());
        }
        return offsets;
    }

    private static DataBuffer deserializePackedData(DataBuffer fileData) throws EOFException
    {
        DataBuffer packedData = new DataBuffer();
        int length = fileData.readInt();
        packedData.write(fileData, length);
        // The read position is advanced past the copied bytes so that the next field starts right
        // after them.
        fileData.skipBytes(length);

        return packedData;
    }

    private static void deserializeListLevel(ListLevel levelData, DataBuffer fileData,
        boolean usesStartAtValue, boolean usesFormat)  throws EOFException
    {
        StringBuffer buffer = new StringBuffer();

        if (usesStartAtValue)
        {
            levelData.startAtValue = fileData.readInt();
        }
        else
        {
            // Parts that were not written are reset to zero values, so a later compare sees
            // defaults and not leftovers.
            levelData.startAtValue = 0;
        }
        if (usesFormat)
        {
            levelData.formatType = fileData.readInt();
            levelData.alignment = fileData.readInt();
            levelData.followChar = fileData.readInt();
            levelData.noRestart = fileData.readBoolean();
            levelData.restartAfterLevel = fileData.readInt();

            int length = fileData.readInt();
            for (int i=0; i<length; i++)
            {
                buffer.append(fileData.readChar());
            }
            levelData.text = buffer.toString();

            levelData.paraFormatIndex = fileData.readInt();
            levelData.charFormatIndex = fileData.readInt();
        }
        else
        {
            levelData.formatType = 0;
            levelData.alignment = 0;
            levelData.followChar = 0;
            levelData.noRestart = false;
            levelData.restartAfterLevel = 0;
            // text becomes null here, so code reading a level must allow for a null text.
            levelData.text = null;
            levelData.paraFormatIndex = 0;
            levelData.charFormatIndex = 0;
        }
    }


    public static void compareFiles(WordToGoFile file1, WordToGoFile file2)
    {
    }

    public static void compare2007Files(WordToGoFile file1, WordToGoFile file2)
    {
    }

    private static void compareCommentData(WordToGoFile file1, WordToGoFile file2,
        int dataSize) throws EOFException
    {
    }

    private static void compareTracked(IntVector offsets1, DataBuffer data1,
        IntVector offsets2, DataBuffer data2, String[] authors1, String[] authors2,
        int dataSize, int totalNumChars) throws EOFException
    {
    }

    private static void compare2007FieldData(WordToGoFile file1, WordToGoFile file2) throws EOFException
    {
    }

    private static void createEmptyTBChars(WordToGoFile retransFile, WordToGoFile origFile) throws IOException
    {
    }

    private static void insertFakeEopAt(WordToGoFile file, int cp) throws IOException
    {
    }

    /**
     * Shifts every offset at or after cp by amount. For example, [0,5,10] with cp 5 and amount 2
     * becomes [0,7,12].
     */
    private static void incrementIntVector(IntVector vector, int cp, int amount)
    {
        for (int i=vector.size()-1; i>=0; i--)
        {
            int val = vector.elementAt(i);
            if (val>=cp)
            {
               vector.setElementAt(val + amount, i);
            }
        }
    }

    private static void compareText(WordToGoFile file1, WordToGoFile file2)
    {
    }

    private static void compareStyles(WordToGoFile file1, WordToGoFile file2) throws EOFException
    {
    }

    private static void compareParagraphs(WordToGoFile file1, WordToGoFile file2) throws EOFException
    {
    }

    private static void compare2007Paragraphs(WordToGoFile file1, WordToGoFile file2) throws EOFException
    {
    }

    /**
     * True at the end position of each story after the main text, summed in the order main,
     * footnote, comment, endnote, textbox. With counts 100, 20 and 5, positions 120 and 125 are
     * true and 100 is false.
     */
    private static boolean isFillerChar(WordToGoFile file, int pos)
    {
        if (file.mMainTextCount == pos)
        {
            return false;
        }

        if (pos == file.mMainTextCount + file.mFootnoteTextCount)
        {
            return true;
        }

        if (pos == file.mMainTextCount + file.mFootnoteTextCount + file.mCommentTextCount)
        {
            return true;
        }

        if (pos == file.mMainTextCount + file.mFootnoteTextCount +
                      file.mCommentTextCount + file.mEndnoteTextCount)
        {
            return true;
        }

        if (pos == file.mMainTextCount + file.mFootnoteTextCount +
                      file.mCommentTextCount + file.mEndnoteTextCount
                    + file.mTextboxTextCount)
        {
            return true;
        }
        return false;
    }

    private static boolean doOffsetsMatch(IntVector offsets1, IntVector offsets2)
    {
        int numOffsets;

        numOffsets = offsets1.size();
        // Different sizes fail at once, before any element is read.
        if (offsets1.size() != offsets2.size())
        {
            return false;
        }
        for (int i=0; i<numOffsets; i++)
        {
            if (offsets1.elementAt(i) != offsets2.elementAt(i))
            {
                return false;
            }
        }
        return true;
    }

    private static boolean doesPackedDataMatch(DataBuffer data1, DataBuffer data2)
    {
        if (data1.getLength() != data2.getLength())
        {
            return false;
        }

        // Compares from each buffer's own array start offset, so data sitting at different places
        // in the backing arrays can still match.
        return Arrays.equals(data1.getArray(), data1.getArrayStart(),
                     data2.getArray(), data2.getArrayStart(),
                     data1.getLength());
    }

    private static boolean doesPackedGraphicDataMatch(DataBuffer data1, DataBuffer data2)
    {
        int compareSize;

        if (data1.getLength() != data2.getLength())
        {
            return false;
        }

        // Compares 12 bytes from offset 4 of every 16-byte record and skips the first 4. For a
        // length of 32, bytes 4-15 and 20-31 are compared.
        compareSize = 12;
        for (int i=4; i<data1.getLength(); i+=16)
        {
            if (!Arrays.equals(data1.getArray(), data1.getArrayStart()+i,
                         data2.getArray(), data2.getArrayStart()+i,
                         compareSize))
            {
                return false;
            }
        }

        return true;
    }

    private static boolean doParaFormatsMatch(WordToGoFile file1, int paraFormatIndex1,
        WordToGoFile file2, int paraFormatIndex2)
    {
        SparseParaFormat paraFormat1, paraFormat2;

        paraFormat1 = file1.mParaFormats[paraFormatIndex1];
        paraFormat2 = file2.mParaFormats[paraFormatIndex2];

        // Only the low 8 bits of usedFlags and the low 10 bits of usedMembers are compared. Tab
        // stops are compared by content, because their indices differ between files.
        return paraFormat1.styleIndex == paraFormat2.styleIndex
            && paraFormat1.flags == paraFormat2.flags
            && paraFormat1.leftIndent == paraFormat2.leftIndent
            && paraFormat1.rightIndent == paraFormat2.rightIndent
            && paraFormat1.firstLineIndent == paraFormat2.firstLineIndent
            && paraFormat1.spaceBefore == paraFormat2.spaceBefore
            && paraFormat1.spaceAfter == paraFormat2.spaceAfter
            && paraFormat1.lineSpacing == paraFormat2.lineSpacing
            && doTabStopsMatch(file1, paraFormat1.tabStopIndex, file2, paraFormat2.tabStopIndex)
            && paraFormat1.listIndex == paraFormat2.listIndex
            && (paraFormat1.usedFlags&0xFF) == (paraFormat2.usedFlags&0xFF)
            && (paraFormat1.usedMembers&0x3FF) == (paraFormat2.usedMembers&0x3FF)
            && doTabStopsMatch(file1, paraFormat1.sparseTabStopIndex, file2, paraFormat2.sparseTabStopIndex);
    }

    /**
     * Determine whether or not two sets of tab stops match, comparing the
     * entries in order.
     */
    private static boolean doTabStopsMatch(WordToGoFile file1, int tabStopIndex1,
        WordToGoFile file2, int tabStopIndex2)
    {
        boolean matches;
        SparseTabStops tabs1, tabs2;

        // -1 on both sides counts as a match, and -1 on only one side as a mismatch. Otherwise all
        // four parallel vectors must have equal sizes and equal entries in order.
        if (tabStopIndex1 == -1 && tabStopIndex2 == -1)
        {   // no tabs stops in both docs
            matches = true;
        }
        else
        if (tabStopIndex1 != -1 && tabStopIndex2 != -1)
        {   // tab stops in both docs
            tabs1 = file1.mTabStops[tabStopIndex1];
            tabs2 = file2.mTabStops[tabStopIndex2];
            if (tabs1.positions.size() != tabs2.positions.size())
            {   // doc1 has different array size than doc2: no need to compare all of them
                matches = false;
            }
            else
            if (tabs1.alignments.size() != tabs2.alignments.size())
            {   // doc1 has different array size than doc2: no need to compare all of them
                matches = false;
            }
            else
            if (tabs1.leaders.size() != tabs2.leaders.size())
            {   // doc1 has different array size than doc2: no need to compare all of them
                matches = false;
            }
            else
            if (tabs1.isDeletion.size() != tabs2.isDeletion.size())
            {   // doc1 has different array size than doc2: no need to compare all of them
                matches = false;
            }
            else
            {
                // Compare all the values individually.
                for (int i=0; i<tabs1.positions.size(); i++)
                {
                    if (tabs1.positions.elementAt(i) != tabs2.positions.elementAt(i))
                    {
                        return false;
                    }
                    else
                    if (tabs1.alignments.elementAt(i) != tabs2.alignments.elementAt(i))
                    {
                        return false;
                    }
                    else
                    if (tabs1.leaders.elementAt(i) != tabs2.leaders.elementAt(i))
                    {
                        return false;
                    }
                    else
                    if (tabs1.isDeletion.elementAt(i) != tabs2.isDeletion.elementAt(i))
                    {
                        return false;
                    }
                }
                matches = true;
            }
        }
        else
        {
            matches = false;
        }
        return matches;
    }

    private static void compareLists(WordToGoFile file1, WordToGoFile file2) throws EOFException
    {
    }

    private static boolean doListLevelsMatch(WordToGoFile file1, ListLevel level1,
        WordToGoFile file2, ListLevel level2, boolean doCompareStartAtValues, boolean doCompareFormats)
    {
        boolean result;

        result = false;
        // The do/while(false) acts as a block with early exits. result becomes true only if every
        // enabled check falls through.
        do
        {
            if (doCompareStartAtValues)
            {
                if (level1.startAtValue != level2.startAtValue)
                {
                    break;
                }
            }

            if (doCompareFormats)
            {
                if (level1.formatType != level2.formatType)
                {
                    break;
                }
                if (level1.alignment != level2.alignment)
                {
                    break;
                }
                if (level1.followChar != level2.followChar)
                {
                    break;
                }
                if (level1.noRestart != level2.noRestart)
                {
                    break;
                }
                if (level1.restartAfterLevel != level2.restartAfterLevel)
                {
                    break;
                }
                if (!doParaFormatsMatch(file1, level1.paraFormatIndex, file2, level2.paraFormatIndex))
                {
                    break;
                }
                if (!doCharFormatsMatch(file1, level1.charFormatIndex, file2, level2.charFormatIndex))
                {
                    break;
                }
                if (!StringUtilities.strEqual(level1.text, level2.text))
                {
                    break;
                }
            }
            result = true;
            break;
        }
        while (false);
        return result;

    }

    private static void compareCharacterRuns(WordToGoFile file1, WordToGoFile file2) throws EOFException
    {
    }

    private static void compare2007CharacterRuns(WordToGoFile file1, WordToGoFile file2) throws EOFException
    {
    }

    private static boolean doCharFormatsMatch(WordToGoFile file1, int charFormatIndex1,
        WordToGoFile file2, int charFormatIndex2)
    {
        SparseCharFormat charFormat1, charFormat2;

        charFormat1 = file1.mCharFormats[charFormatIndex1];
        charFormat2 = file2.mCharFormats[charFormatIndex2];

        // Every field and all of usedFlags must be equal, but only the low 8 bits of usedMembers
        // are compared.
        return (charFormat1.styleIndex == charFormat2.styleIndex)
            && (charFormat1.flags == charFormat2.flags)
            && (charFormat1.textRGB == charFormat2.textRGB)
            && (charFormat1.shadeRGB == charFormat2.shadeRGB)
            && (charFormat1.highlightRGB == charFormat2.highlightRGB)
            && (charFormat1.underline == charFormat2.underline)
            && (charFormat1.doublePointSize == charFormat2.doublePointSize)
            && (charFormat1.fontIndex == charFormat2.fontIndex)
            && (charFormat1.symbolFontIndex == charFormat2.symbolFontIndex)
            && (charFormat1.usedFlags == charFormat2.usedFlags)
            && (charFormat1.usedMembers&0xFF) == (charFormat2.usedMembers&0xFF);
    }

    private static void compareFonts(WordToGoFile file1, WordToGoFile file2) throws EOFException
    {
    }

    private static void compareEditableRanges(IntVector file1Offsets, DataBuffer file1Data,
        IntVector file2Offsets, DataBuffer file2Data, String file1EditablesName)
    {
    }

    private static void compareBookmarks(WordToGoFile file1, WordToGoFile file2) throws EOFException
    {
    }

    // Holder so addFormat can replace the format array it grows.
    private static class FormatArray
    {
        UniqueFormat[] array;
    }

}
