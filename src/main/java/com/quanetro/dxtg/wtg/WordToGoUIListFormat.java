package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.wtg.wtgfile.ListFormat;
import com.quanetro.dxtg.wtg.wtgfile.ListLevel;
import com.quanetro.dxtg.wtg.wtgfile.UICharFormat;
import com.quanetro.dxtg.wtg.wtgfile.UIParaFormat;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

/**
 * A list's formatting as up to 9 WordToGoUIListLevel objects. Element n holds level n.
 */
public final class WordToGoUIListFormat
    implements UIListFormat
{
    protected WordToGoFile mFile;

    /**
     * The type of list formatting this instance represents: 0 for a
     * bulleted list, 1 for a numbered list, 2 for an outline numbered list
     * and 3 for any other list.
     */
    protected int mListFormatType = 3;

    /**
     * A vector of WordToGoUIListLevel objects (one for each level in this
     * list).
     */
    protected Vector mListLevels = new Vector();
    
    /**
     * Flag indicating if this list was generated from a predefined template.
     */
    protected boolean mPreDefinedList;

    /**
     * The list override (LFO) whose formatting is used as the baseline for
     * this list.
     */
    protected int mBaseListOverrideIndex;

    /**
     * Creates list level objects and stores them in the levels vector using
     * the info in the list passed in. <br>
     * Note: this will overwrite any existing levels. 
     */
    public void serializeIn(
        ListFormat info )
    {
        // First clear out the existing list levels.
        clearListLevels();
        
        // Exactly 9 levels are always built, so info.levels must hold at least 9. mListFormatType
        // and mPreDefinedList are left unchanged.
        mBaseListOverrideIndex = 0;
        
        // Create storage for each list level and serializeIn the data for it.
        for ( int i = 0; i < 9; i++ )
        {
            // Create the new ls level and store it
            WordToGoUIListLevel level = new WordToGoUIListLevel();
            level.setFile( mFile );

            level.serializeIn( info.levels[ i ] );

            mListLevels.addElement( level );
        }
    }
 
    /**
     * Writes the list levels into the given ListFormat, optionally
     * collecting the paragraph and character format changes.
     */
    public void serializeOut(
        ListFormat info,
        FormatChanges possiblePapChanges,
        FormatChanges possibleCharChanges )
    {
        // One entry is written per stored level, so info.levels must be at least as long as
        // mListLevels.
        int listLevelCount = mListLevels.size();

        for ( int i = 0; i < listLevelCount; i++ )
        {
            WordToGoUIListLevel level =
                (WordToGoUIListLevel) mListLevels.elementAt( i );

            level.serializeOut( info.levels[ i ],
                possiblePapChanges, possibleCharChanges );
        }
    }

    /**
     * Initializes this class from the specified input.
     */
    public void serializeIn(
        DataInput data )
        throws IOException
    {
        // The read order (type, level count, levels) must match serializeOut(DataOutput).
        mListFormatType = data.readInt();

        // Get and create the list levels
        int nLevels = data.readInt();

        // A list holds at most 9 levels.
        if ( nLevels < 0 || nLevels > 9 )
        {
            // The count is checked before the vector is sized, so a bad count fails before any
            // level is read.
            throw new IOException( "Invalid list level count: " + nLevels );
        }

        // setSize discards any existing levels beyond nLevels. Every remaining slot is then
        // replaced, and none get setFile.
        mListLevels.setSize( nLevels );

        for ( int i = 0; i < nLevels; i++ )
        {
            WordToGoUIListLevel level = new WordToGoUIListLevel();
            level.serializeIn( data );
            
            mListLevels.setElementAt( level, i );
        }
    }

    /**
     * Writes this object's data to the specified output.
     */
    @Override
    public void serializeOut(
        DataOutput out )
    {
        // The method declares no IOException, so it is rethrown as a WordToGoException.
        try
        {
        out.writeInt( mListFormatType );

        out.writeInt( mListLevels.size() );

        for ( int i = 0; i < mListLevels.size(); i++ )
        {
            ( (WordToGoUIListLevel) mListLevels.elementAt( i ) ).serializeOut(
                out );
        }
        }
        catch ( IOException e )
        {
            throw new WordToGoException( e );
        }
    }

    /**
     * Initializes the data in this object.
     */
    void init(
        WordToGoFile file )
    {
        mFile = file;
    }

    /**
     * Removes all existing list levels in this object.
     */
    protected void clearListLevels()
    {
        mListLevels.removeAllElements();
    }

    /**
     * Returns the "Number Format Code" for a list level
     * 
     * @param level Zero-based list level
     * 
     * @return An integer describing the number format code.
     */
    @Override
    public int getNumberFormatType(
        int level )
    {
		// level must index an existing level, or elementAt throws.
		WordToGoUIListLevel llRec = 
            (WordToGoUIListLevel) mListLevels.elementAt( level );

        return llRec.getNumberFormat();
    }

    @Override
    public int getListFormatType( )
    {
        return mListFormatType;
    }
    
    /**
     * Builds the text that the list number of the given item on the given
     * level would show.
     */
    @Override
    public void getPreviewString(
        int level,
        int listItemNumber,
        StringBuffer previewString )
    {
        StringBuffer levelStringBuf = new StringBuffer();

        // Clamp the level to the highest of the 9 levels.
        int maxLevel = 8;
        int startPos = 0;

        int autoChar;
        int autoLevel;
        int autoCount;
        int autoNum;

        // Only the upper bound is clamped. A negative level is passed through to elementAt.
        level = Math.min( level, maxLevel );

        // The caller's buffer is emptied, so the result replaces any earlier text.
        previewString.setLength( startPos );

        // Get the levelText string for this level.
        WordToGoUIListLevel levelRec = 
            (WordToGoUIListLevel) mListLevels.elementAt( level );

        levelRec.getLevelText( levelStringBuf );

        // For each character in levelText (the keeper of what the listNumber
        // looks like)
        for ( int currChar = 0; currChar != levelRec.getLevelTextCount();
            currChar++ )
        {
            // The loop runs to getLevelTextCount(), not to the buffer length, so the two must
            // agree.
            autoChar = levelStringBuf.charAt( currChar );

            // For bullets (number format 23), a symbol font character in the
            // 0xF0xx range has its 0xF000 bits stripped.
            if ( levelRec.getNumberFormat() == 23
                && ( autoChar & 0xFF00 ) == 0xF000 )
            {
                // Example: 0xF0A7 becomes 0x00A7.
                autoChar &= ~0xF000;
            }

            // Values 0 to 8 are placeholders for the number of levels 0 to 8. Anything above is
            // literal text.
            if ( autoChar > 0x08 )
            {
                // Append the character to the string, as it is not a level
                // placeholder.
                previewString.append( (char) autoChar );
            }
            else
            {
                // Placeholder for the number of a level.
                if ( autoChar == level )
                {
                    // the current level
                    autoLevel = levelRec.getStartAt();
                    autoNum = levelRec.getNumberFormat();
                }
                else
                {
                    // This is a different level (like a prefix reference for
                    // an outline list), so use the start value and number
                    // format of that level.
                    WordToGoUIListLevel levelRecAuto = 
                        (WordToGoUIListLevel) mListLevels.elementAt( autoChar );

                    autoLevel = levelRecAuto.getStartAt();
                    autoNum = levelRecAuto.getNumberFormat();
                }

                // Every referenced level uses the same item number. Example: item 3 on a level
                // starting at 1 shows 3, and on one starting at 5 shows 7.
                autoCount = ( listItemNumber - 1 ) +  autoLevel;
                
                AutoNumberUtils.concatOneAutoNumber(
                    autoCount, autoNum, previewString );
            }

        }  // end processing this line.
    }
    
    /**
     * Fills in the paragraph formatting settings for a list level.
     */
    @Override
    public void getParaFormat(
        // ListLevel -- zero based
        int listLevel,
        UIParaFormat paraFormat )
    {
        WordToGoUIListLevel levelRec = 
            (WordToGoUIListLevel) mListLevels.elementAt( listLevel );

        levelRec.getParagraphFormat( paraFormat );
    }
    
    /**
     * Fills in the character formatting settings for a list level.
     */
    @Override
    public void getCharFormat(
        int listLevel,
        UICharFormat charFormat )
    {
        WordToGoUIListLevel levelRec = 
           (WordToGoUIListLevel) mListLevels.elementAt( listLevel );

        levelRec.getCharacterFormat( charFormat );
    }
    
    /**
     * Returns a ListLevel object that contains info about the specified level.
     */
    @Override
    public ListLevel getLevel(
        int levelNum )
    {
        // A fresh ListLevel is filled on each call. The null collectors mean no format changes are
        // gathered.
        ListLevel level = new ListLevel();

        ((WordToGoUIListLevel) mListLevels.elementAt( levelNum ) ).serializeOut(
            level,
            null,
            null );

        return level;
    }

    /**
     * Returns the value of the mBaseListOverrideIndex, which is an index to the
     * list level overrides for this list.  This index list level is information
     * that should be used as a baseline when formatting lists from raw data.
     *
     * @return The value of the mBaseListOverrideIndex.
     */
    public int getBaseListOverrideIndex( )
    {
        return mBaseListOverrideIndex;
    }

    /**
     * Sets the index to the list levels that can be used as a baseline in the
     * context of list formatting.
     */
    void setBaseListOverrideIndex(
        int listOverrideIndex )
    {
        mBaseListOverrideIndex = listOverrideIndex;
    }

    /**
     * Interprets the required list formatting settings for all list levels.
     */
    void interpretRequiredListFormatting( )
    {
        int count = mListLevels.size( );

        for ( int i = 0; i < count; i++ )
        {
            WordToGoUIListLevel listLevel = 
                (WordToGoUIListLevel) mListLevels.elementAt( i );

            // Null slots are skipped.
            if ( listLevel != null )
            {
                // Interpret character format
                listLevel.interpretCharacterFormat( );
                
                // Interpret paragraph format.
                listLevel.interpretParagraphFormat( );
            }
        }
    }

    /**
     * Creates the list levels for a numbered list.
     */
    void createNumberedList(
        int listTemplateType )
    {
        int level;
        int startAt = 1;
        // init receives the nfc and alignment left from the previous level, 0 for level 0.
        // setNumberFormat and setAlignment below then replace them.
        int nfc = 0;
        int alignment = 0;
        int followChar = 0;
        boolean legal = false;
        int style = -1;

        StringBuffer levelText = new StringBuffer();

        // Remember that this was not made from the list defined in the file,
        // but from a predefined template.
        mPreDefinedList = true;
        // Numbered list
        mListFormatType = 1;

        // First create all of the levels
        for ( level = 0; level < 9; level++ )
        {
            WordToGoUIListLevel listLevel = new WordToGoUIListLevel();

            listLevel.setFile( mFile );

            listLevel.init(
                startAt,
                nfc,
                alignment,
                followChar,
                legal,
                level,
                style );

            UIParaFormat paraFormat = new UIParaFormat();
            UICharFormat charFormat = new UICharFormat();

            // Set up the paragraph/character format
            AutoNumberUtils.getNumberedListFormatting(
                listTemplateType,
                level,
                paraFormat,
                charFormat );

            listLevel.setParagraphFormat( paraFormat );
            listLevel.setCharacterFormat( charFormat );

            // Set up the level text and number format
            AutoNumberUtils.getNumberedListText(
                listTemplateType,
                level,
                levelText );

            nfc = AutoNumberUtils.getNumberedListNumberFormat(
                listTemplateType,
                level );

            alignment = AutoNumberUtils.getNumberedListAlignmentType( nfc );

            listLevel.setLevelText( levelText );

            listLevel.setAlignment( alignment );
            listLevel.setNumberFormat( nfc );

            // Nine levels are appended to whatever mListLevels already holds, so this expects it
            // to be empty. The same holds for the other two create methods.
            mListLevels.addElement( listLevel );
        }

    }

    /**
     * Creates the list levels for a bulleted list.
     */
    void createBulletedList(
        int listTemplateType )
    {
        int level;
        int startAt = 1;
        // Bullet number format
        int nfc = 23;
        // Alignment stays 0 and nfc stays 23 on every level. getPreviewString relies on 23 to
        // strip 0xF000 from symbol characters.
        int alignment = 0;
        int followChar = 0;
        boolean legal = false;
        int style = -1;

        StringBuffer levelText = new StringBuffer();

        // Remember that this was not made from the list defined in the file,
        // but from a predefined template.
        mPreDefinedList = true;
        // Bulleted list
        mListFormatType = 0;

        // First create all of the levels
        for ( level = 0; level < 9; level++ )
        {
            WordToGoUIListLevel listLevel = new WordToGoUIListLevel();

            listLevel.setFile( mFile );
            listLevel.init( startAt, nfc, alignment,
                followChar, legal, level, style );

            UIParaFormat paraFormat = new UIParaFormat();
            UICharFormat charFormat = new UICharFormat();

            // Set up the paragraph/character format
            AutoNumberUtils.getBulletedListFormatting(
                listTemplateType,
                level,
                paraFormat,
                charFormat );

            listLevel.setParagraphFormat( paraFormat );
            listLevel.setCharacterFormat( charFormat );

            // Set up the level text
            AutoNumberUtils.getBulletedListText(
                listTemplateType,
                level,
                levelText );

            listLevel.setLevelText( levelText );

            // Add to the list.
            mListLevels.addElement( listLevel );
        }
    }

    /**
     * Creates the list levels for an outline numbered list.
     */
    void createOutlineNumberedList(
        int listTemplateType )
    {
        int level;
        int startAt = 1;
        int nfc = 0;
        int alignment = 0;
        int followChar = 0;
        boolean legal = false;
        int style = -1;

        StringBuffer levelText = new StringBuffer();

        // Remember that this was not made from the list defined in the file,
        // but from a predefined template.
        mPreDefinedList = true;
        // Outline numbered list
        mListFormatType = 2;

        // First create all of the levels
        for ( level = 0; level < 9; level++ )
        {
            WordToGoUIListLevel listLevel = new WordToGoUIListLevel();

            listLevel.setFile( mFile );
            listLevel.init( startAt, nfc, alignment,
                followChar, legal, level, style );

            UIParaFormat paraFormat = new UIParaFormat();
            UICharFormat charFormat = new UICharFormat();

            // Set up the paragraph/character format
            AutoNumberUtils.getOutlineListFormatting(
                listTemplateType,
                level,
                paraFormat,
                charFormat );

            listLevel.setParagraphFormat( paraFormat );
            listLevel.setCharacterFormat( charFormat );

            // Set up the level text, autonumber and the alignment
            AutoNumberUtils.getOutlineListText(
                listTemplateType,
                level,
                levelText );

            // As in createNumberedList, the values fetched here override what init was given for
            // this level.
            nfc = AutoNumberUtils.getOutlineListNumberFormat(
                listTemplateType,
                level );

            alignment = AutoNumberUtils.getOutlineListNumberAlignment(
                listTemplateType,
                level,
                nfc );

            listLevel.setLevelText( levelText );
            listLevel.setAlignment( alignment );
            listLevel.setNumberFormat( nfc );

            // Add the list level now.
            mListLevels.addElement( listLevel );
        }
    }
}
