/*
 * Extends the character format with two masks that record which values were set explicitly:
 * usedFlags marks bits of flags, and usedMembers marks member fields through the USE_ constants.
 * The two merge methods fill only the unmarked values from a parent format, so a format's own
 * settings win over inherited ones. equals and hashCode cover the values together with both masks.
 * serializeOut, serializeIn and dumpChange all handle the same thirteen ints in the same order,
 * which getDataSize reports as 52 bytes.
 */
package com.quanetro.dxtg.common.drawing.text;

import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.Serializable;
import com.quanetro.dxtg.common.drawing.XmlColorData;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;

/**
 *  SparseCharFormat
 */
public class SparseCharFormat 
                extends CharFormat
                implements Serializable
{            
    /**
     * Bits for usedMembers, one per member field; a set bit means the field holds a value of its
     * own that the merge methods leave alone.
     */
    public static final int USE_TEXT_RGB               = 0x1;
    public static final int USE_SHADE_RGB              = 0x2;
    public static final int USE_HIGHLIGHT_RGB          = 0x4;
    public static final int USE_UNDERLINE              = 0x8;
    public static final int USE_DOUBLE_POINT_SIZE      = 0x10;
    public static final int USE_FONT_INDEX             = 0x20;
    public static final int USE_STYLE_INDEX            = 0x40;
    public static final int USE_POSITION               = 0x80;
    public static final int USE_SYMBOL_FONT_INDEX      = 0x100;

    /**
     * Spans the low twelve bits, which leaves room above the nine USE_ bits declared here.
     */
    public static final int USE_MEMBERS_MASK           = 0x0FFF;

    public static final int FLIP_SHIFT                 = 22;

    /**
     * The FLIP_ bits occupy bits 22 to 30, starting at FLIP_SHIFT.
     */
    public static final int FLIP_BOLD                  = 0x00400000;
    public static final int FLIP_ITALIC                = 0x00800000;
    public static final int FLIP_STRIKETHROUGH         = 0x01000000;
    public static final int FLIP_DOUBLE_STRIKETHROUGH  = 0x02000000;
    public static final int FLIP_OUTLINE               = 0x04000000;
    public static final int FLIP_SHADOW                = 0x08000000;
    public static final int FLIP_SMALL_CAPS            = 0x10000000;
    public static final int FLIP_ALL_CAPS              = 0x20000000;
    public static final int FLIP_HIDDEN                = 0x40000000;

    /**
     * ORing 1 << FLIP_SHIFT (0x00400000) with the nine FLIP_ bits gives 0x7FC00000.
     */
    public static final int FLIP_MASK                  = 1 << FLIP_SHIFT 
                                                            | FLIP_BOLD 
                                                            | FLIP_ITALIC
                                                            | FLIP_STRIKETHROUGH
                                                            | FLIP_DOUBLE_STRIKETHROUGH
                                                            | FLIP_OUTLINE
                                                            | FLIP_SHADOW
                                                            | FLIP_SMALL_CAPS
                                                            | FLIP_ALL_CAPS
                                                            | FLIP_HIDDEN;

    /**
     * Uses the same bit positions as flags; a set bit means the matching flag was set explicitly,
     * so a merge keeps it even when its value in flags is 0.
     */
    public int usedFlags;
    public int usedMembers;

    /**
     * Holds the last value computed by hashCode; zero() clears it and copy() carries it over.
     */
    private int mHash;

    /**
     * After the base fields, both masks are cleared as well, so nothing counts as explicitly set
     * and a following merge with onlyMergeIfException false takes every handled value from the
     * parent.
     */
    @Override
    public void zero()
    {
        super.zero();

        usedFlags = 0;
        usedMembers = 0;
        mHash = 0;
    }

    /**
     * Copies the parent's values for every flag and member not set here.
     * @param parentFormat
     * @param onlyMergeIfException only take values that the parent itself sets
     */
    public void mergeInParentStyleInfo( SparseCharFormat parentFormat, boolean onlyMergeIfException )
    {
        // flag 0x1
        if ( ( usedFlags & BOLD ) == 0 &&
             ( !onlyMergeIfException || ( parentFormat.usedFlags & BOLD ) != 0 ) )
        {
            // Reached only when this format has not marked BOLD and, if onlyMergeIfException is
            // true, the parent has; so with that option on and a parent that never set BOLD, this
            // format keeps its own bit. Clearing the bit and then ORing in the parent's bit copies
            // the parent's value whether it is on or off.
            flags &= ~BOLD;
            flags |= parentFormat.flags & BOLD;
        }

        // flag 0x2
        if ( ( usedFlags & ITALIC ) == 0 &&
             ( !onlyMergeIfException || ( parentFormat.usedFlags & ITALIC ) != 0 ) )
        {
            flags &= ~ITALIC;
            flags |= parentFormat.flags & ITALIC;
        }

        // underline
        if ( ( usedMembers & USE_UNDERLINE ) == 0 &&
             ( !onlyMergeIfException || ( parentFormat.usedMembers & USE_UNDERLINE ) != 0 ) )
        {
            // Member fields are copied whole, but usedMembers is not touched in this method, so
            // this format still reports the value as not set by itself.
            underline = parentFormat.underline;
        }

        // flag 0x20
        if ( ( usedFlags & SHADOW ) == 0 &&
             ( !onlyMergeIfException || ( parentFormat.usedFlags & SHADOW ) != 0 ) )
        {
            flags &= ~SHADOW;
            flags |= parentFormat.flags & SHADOW;
        }

        // flag 0x1000
        if ( ( usedFlags & EMBOSS ) == 0 &&
             ( !onlyMergeIfException || ( parentFormat.usedFlags & EMBOSS ) != 0 ) )
        {
            flags &= ~EMBOSS;
            flags |= parentFormat.flags & EMBOSS;
        }

        // fontIndex
        if ( ( usedMembers & USE_FONT_INDEX ) == 0 &&
             ( !onlyMergeIfException || ( parentFormat.usedMembers & USE_FONT_INDEX ) != 0 ) )
        {
            // Only the flags and members handled in this method are inherited; styleIndex,
            // shadeRGB, highlightRGB and extParaInfoIdx keep their current values.
            fontIndex = parentFormat.fontIndex;
        }

        // symbol fontIndex
        if ( ( usedMembers & USE_SYMBOL_FONT_INDEX ) == 0 &&
             ( !onlyMergeIfException || ( parentFormat.usedMembers & USE_SYMBOL_FONT_INDEX ) != 0 ) )
        {
            symbolFontIndex = parentFormat.symbolFontIndex;
        }

        // double point size
        if ( ( usedMembers & USE_DOUBLE_POINT_SIZE ) == 0 &&
             ( !onlyMergeIfException || ( parentFormat.usedMembers & USE_DOUBLE_POINT_SIZE ) != 0 ) )
        {
            doublePointSize = parentFormat.doublePointSize;
        }

        // position
        if ( ( usedMembers & USE_POSITION ) == 0 &&
             ( !onlyMergeIfException || ( parentFormat.usedMembers & USE_POSITION ) != 0 ) )
        {
            position = parentFormat.position;
        }

        // text color and xmlColorData
        if ( ( usedMembers & USE_TEXT_RGB ) == 0 &&
             ( !onlyMergeIfException || ( parentFormat.usedMembers & USE_TEXT_RGB ) != 0 ) )
        {
            // Text colour moves as a unit under USE_TEXT_RGB: the colour-scheme flag, textRGB and
            // the XML colour data all come from the parent together, so a parent's RGB is never
            // left paired with this format's old scheme data.
            flags &= ~HAS_COLOR_SCHEME_IDX;
            flags |= parentFormat.flags & HAS_COLOR_SCHEME_IDX;
            textRGB = parentFormat.textRGB;

            if ( (parentFormat.flags & HAS_XML_COLOR_SCHEME) != 0 )
            {
                flags |= HAS_XML_COLOR_SCHEME;
                // This format gets its own XmlColorData object, filled through copy(), rather than
                // a reference to the parent's.
                xmlColorData = new XmlColorData();
                xmlColorData.copy( parentFormat.xmlColorData );
            }
            else
            {
                flags &= ~HAS_XML_COLOR_SCHEME;
                // When the parent has no XML colour scheme the data is dropped, so the
                // HAS_XML_COLOR_SCHEME bit and xmlColorData stay consistent.
                xmlColorData = null;
            }
        }            
    }

    /**
     * Like mergeInParentStyleInfo, but also marks each merged flag and member as used.
     * @param parentFormat
     * @param onlyMergeIfException only take values that the parent itself sets
     */
    public void mergeInParentStyleAndSetUsed( SparseCharFormat parentFormat, boolean onlyMergeIfException )
    {
        // flag 0x1
        if ( ( usedFlags & BOLD ) == 0 &&
             ( !onlyMergeIfException || ( parentFormat.usedFlags & BOLD ) != 0 ) )
        {
            // Same selection as mergeInParentStyleInfo, but each inherited item is then marked as
            // used. With onlyMergeIfException false, every unmarked item is taken, so afterwards
            // usedFlags includes BOLD, ITALIC, SHADOW and EMBOSS, and usedMembers includes the six
            // USE_ bits handled here.
            flags &= ~BOLD;
            flags |= parentFormat.flags & BOLD;
            // Because the bit is now marked, a later merge from another parent skips it; when this
            // method is called for several ancestors in turn, the first one to supply BOLD wins.
            usedFlags |= BOLD;
        }

        // flag 0x2
        if ( ( usedFlags & ITALIC ) == 0 &&
             ( !onlyMergeIfException || ( parentFormat.usedFlags & ITALIC ) != 0 ) )
        {
            flags &= ~ITALIC;
            flags |= parentFormat.flags & ITALIC;
            usedFlags |= ITALIC;
        }

        // underline
        if ( ( usedMembers & USE_UNDERLINE ) == 0 &&
             ( !onlyMergeIfException || ( parentFormat.usedMembers & USE_UNDERLINE ) != 0 ) )
        {
            underline = parentFormat.underline;
            // Once marked, an inherited value cannot be told apart from one set directly, and
            // equals and hashCode see the changed usedMembers.
            usedMembers |= USE_UNDERLINE;
        }

        // flag 0x20
        if ( ( usedFlags & SHADOW ) == 0 &&
             ( !onlyMergeIfException || ( parentFormat.usedFlags & SHADOW ) != 0 ) )
        {
            flags &= ~SHADOW;
            flags |= parentFormat.flags & SHADOW;
            usedFlags |= SHADOW;
        }

        // flag 0x1000
        if ( ( usedFlags & EMBOSS ) == 0 &&
             ( !onlyMergeIfException || ( parentFormat.usedFlags & EMBOSS ) != 0 ) )
        {
            flags &= ~EMBOSS;
            flags |= parentFormat.flags & EMBOSS;
            usedFlags |= EMBOSS;
        }

        // fontIndex
        if ( ( usedMembers & USE_FONT_INDEX ) == 0 &&
             ( !onlyMergeIfException || ( parentFormat.usedMembers & USE_FONT_INDEX ) != 0 ) )
        {
            fontIndex = parentFormat.fontIndex;
            usedMembers |= USE_FONT_INDEX;
        }

        // symbol fontIndex
        if ( ( usedMembers & USE_SYMBOL_FONT_INDEX ) == 0 &&
             ( !onlyMergeIfException || ( parentFormat.usedMembers & USE_SYMBOL_FONT_INDEX ) != 0 ) )
        {
            symbolFontIndex = parentFormat.symbolFontIndex;
            usedMembers |= USE_SYMBOL_FONT_INDEX;
        }

        // double point size
        if ( ( usedMembers & USE_DOUBLE_POINT_SIZE ) == 0 &&
             ( !onlyMergeIfException || ( parentFormat.usedMembers & USE_DOUBLE_POINT_SIZE ) != 0 ) )
        {
            doublePointSize = parentFormat.doublePointSize;
            usedMembers |= USE_DOUBLE_POINT_SIZE;
        }

        // position
        if ( ( usedMembers & USE_POSITION ) == 0 &&
             ( !onlyMergeIfException || ( parentFormat.usedMembers & USE_POSITION ) != 0 ) )
        {
            position = parentFormat.position;
            usedMembers |= USE_POSITION;
        }

        // also handle the xmlColorData.  
        // note: checking USE_TEXT_RGB usedMembers here while inheriting the xml color data flag
        // since that is how we know when the parent's xmlColorData should get inherited as well.
        if ( ( usedMembers & USE_TEXT_RGB ) == 0 &&
             ( !onlyMergeIfException || ( parentFormat.usedMembers & USE_TEXT_RGB ) != 0 ) )
        {
            flags &= ~HAS_COLOR_SCHEME_IDX;
            flags |= parentFormat.flags & HAS_COLOR_SCHEME_IDX;
            textRGB = parentFormat.textRGB;

            if ( (parentFormat.flags & HAS_XML_COLOR_SCHEME) != 0 )
            {
                flags |= HAS_XML_COLOR_SCHEME;
                xmlColorData = new XmlColorData();
                xmlColorData.copy( parentFormat.xmlColorData );
            }
            else
            {
                flags &= ~HAS_XML_COLOR_SCHEME;
                xmlColorData = null;
            }

            // The bit is set only after all the colour fields are copied, so this single
            // USE_TEXT_RGB mark covers the scheme flag, textRGB and xmlColorData together.
            usedMembers |= USE_TEXT_RGB;
        }            
    }

    public void clearForStyle()
    {
    }

    /**
     * After the base fields are copied, both used masks and the cached hash are copied too.
     */
    public void copy( SparseCharFormat otherFormat )
    {
        super.copy( otherFormat );

        usedFlags = otherFormat.usedFlags;
        usedMembers = otherFormat.usedMembers;
        mHash = otherFormat.mHash;
    }

    /**
     * Besides the visible values, both used masks are compared, so two formats that render alike
     * but differ in what they set explicitly are unequal. styleIndex, shadeRGB, highlightRGB and
     * xmlColorData are not compared.
     */
    public boolean equals( Object otherFormat )
    {
        SparseCharFormat otherCF = (SparseCharFormat)otherFormat;

        if ( flags != otherCF.flags )
            return false;
        else if ( textRGB != otherCF.textRGB )
            return false;
        else if ( underline != otherCF.underline )
            return false;
        else if ( doublePointSize != otherCF.doublePointSize )
            return false;
        else if ( fontIndex != otherCF.fontIndex )
            return false;
        else if ( position != otherCF.position )
            return false;
        else if ( symbolFontIndex != otherCF.symbolFontIndex )
            return false;
        else if ( extParaInfoIdx != otherCF.extParaInfoIdx )
            return false;
        else if ( usedFlags != otherCF.usedFlags )
            return false;
        else if ( usedMembers != otherCF.usedMembers )
            return false;
        else
            return true;    // same
    }

    /**
     * hashCode
     */
    public int hashCode()
    {
        // quick and dirty hash over the compared fields; never zero
        mHash = flags 
                    + ( textRGB  << 1 ) 
                    + ( position << 2 ) 
                    + ( symbolFontIndex << 3 ) 
                    + ( underline << 4 ) 
                    + ( fontIndex << 5 ) 
                    + ( usedFlags << 6 ) 
                    + usedMembers
                    + ( doublePointSize << 7 )
                    + ( extParaInfoIdx << 8 );

        // The sum above mixes the same ten fields that equals compares, each shifted by a
        // different amount, so equal formats hash alike; overflow simply wraps. A format whose sum
        // comes to 0 is mapped to 1.
        if ( mHash == 0 )
            mHash = 1;

        // The result is also kept in mHash, which copy() passes on.
        return mHash;
    }

    @Override
    public SparseCharFormat clone()
    {
        // A new instance filled by copy() gets the base fields, both masks and the cached hash.
        SparseCharFormat newCF = new SparseCharFormat();
        newCF.copy( this );
        return newCF; 
    }

    public int getDataSize()
    {
        // serializeOut writes thirteen 4-byte ints, so 13 × 4 = 52.
        return 52;
    }

    /**
     * serializeOut
     */
    @Override
    public void serializeOut( DataOutput out ) throws IOException
    {
        // This field order is the stream layout: serializeIn and dumpChange read the same thirteen
        // ints in this order, so all three must change together. xmlColorData is not written.
        out.writeInt( usedFlags );
        out.writeInt( usedMembers );
        out.writeInt( flags );
        out.writeInt( styleIndex );
        out.writeInt( textRGB );
        out.writeInt( shadeRGB );
        out.writeInt( highlightRGB );
        out.writeInt( underline );
        out.writeInt( doublePointSize );
        out.writeInt( fontIndex );
        out.writeInt( symbolFontIndex );
        out.writeInt( extParaInfoIdx );
        out.writeInt( position );
    }

    /**
     * serializeIn
     */
    @Override
    public void serializeIn(DataInput in) throws IOException
    {
        // zero() runs first, so mHash and any base fields not read below start from their zeroed
        // state rather than from earlier contents.
        zero();
        usedFlags = in.readInt();
        usedMembers = in.readInt();
        flags = in.readInt();
        styleIndex = in.readInt();
        textRGB = in.readInt();
        shadeRGB = in.readInt();
        highlightRGB = in.readInt();
        underline = in.readInt();
        doublePointSize = in.readInt();
        fontIndex = in.readInt();
        symbolFontIndex = in.readInt();
        extParaInfoIdx = in.readInt();
        position = in.readInt();
    }

    /**
     * dumpChange
     */
    public static void dumpChange(DDataBuffer changeData, StringBuffer logText ) throws EOFException
    {
        // Consumes the thirteen ints in serializeOut's order and writes one labelled line for
        // each, ended with a carriage return. The masks, flags and colours print in hex; the
        // indexes, sizes and position print in decimal.
        logText.append( "\t\tUsed Flags:\t\t\t0x" + Integer.toHexString( changeData.readInt() ) + '\r' );
        logText.append( "\t\tUsed Members:\t0x" + Integer.toHexString( changeData.readInt() ) + '\r' );
        logText.append( "\t\tFlags:\t\t\t\t\t0x" + Integer.toHexString( changeData.readInt() ) + '\r' );
        logText.append( "\t\tStyle Index:\t\t" + Integer.toString( changeData.readInt() ) + '\r' );
        logText.append( "\t\tText RGB:\t\t\t0x" + Integer.toHexString( changeData.readInt() ) + '\r' );
        logText.append( "\t\tShade RGB:\t\t0x" + Integer.toHexString( changeData.readInt() ) + '\r' );
        logText.append( "\t\tHighlight RGB:\t0x" + Integer.toHexString( changeData.readInt() ) + '\r' );
        logText.append( "\t\tUnderline:\t\t\t" + Integer.toString( changeData.readInt() ) + '\r' );
        logText.append( "\t\tDouble Point Size:\t" + Integer.toString( changeData.readInt() ) + '\r' );
        logText.append( "\t\tFont Index:\t\t\t" + Integer.toString( changeData.readInt() ) + '\r' );
        logText.append( "\t\tSymbol Font Index:\t" + Integer.toString( changeData.readInt() ) + '\r' );
        logText.append( "\t\tExtended Para Info:\t" + Integer.toString( changeData.readInt() ) + '\r' );
        logText.append( "\t\tUse Position:\t" + Integer.toString( changeData.readInt() ) + '\r' );
    }
}
