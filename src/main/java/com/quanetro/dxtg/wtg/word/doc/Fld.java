package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.wtg.word.Fib;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;

import java.io.EOFException;

/**
 * This class represents the field plex in a Word 8 file.  It is used to
 * identify the ranges over which fields are applied.
 */
class Fld extends PointPlex
{
    /**
     * Each marker holds two bytes, the ch byte then a flags byte, read in that order in
     * appendTranslatedPlex.
     */
    private final static int DATA_SIZE = 2;

    // wdFLD ch values
    private final static int FIELD_BEGIN = 0x13; //19
    private final static int FIELD_SEPARATOR = 0x14; //20
    private final static int FIELD_END = 0x15; //21

    // Mask to retrieve ch value
    private final static int FIELD_CH_MASK = 0x1F;

    // Common flags
    private final static int FIELD_FLAG_NESTED = 0x40;

    // Flags for field begin

    // Flags for table of contents
    private final static int WD_TOC = 0x0d; //13

    // Flags for page ref field
    private final static int WD_PAGEREF = 0x25; //37

    // Flags for hyperlink
    private final static int WD_HYPERLINK = 0x58; //88
    
    //-------------------------------------------------------------------
    // MAJOR PUBLIC ROUTINES
    //-------------------------------------------------------------------

    /**
     * Constructor
     */
    Fld(Fib fib, int dataType) throws EOFException
    {
        super(fib, dataType, DATA_SIZE);
    }

    /**
     * This method appends this plex to the current plex within the
     * translation file.
     * 
     * @param file The translation file to append plex data to
     */
    void appendTranslatedPlex(WordToGoFile file) throws EOFException
    {
        int i, newOffset;
        // This plex's fields are appended after those already in the file, so field i lands at
        // index numFieldsSoFar + i.
        int numFieldsSoFar = file.mFieldOffsets.size();
        int numFieldsInCurrFile = getEntryCount();
        int delta = 0;
        int[] offsets;
        int[] fileOffsets;
        int type;
        int flags;
        int fieldData;

        // Just return if there is nothing in this plex
        if (mData == null)
            return;

        // Get access to raw offsets
        offsets = mOffsets.getArray();

        // Calculate our overall offset into the current file by adding the
        // text of all domains that precede this one
        switch (mType) {
        // With no breaks, each case also adds the counts of the cases below it. For example, type
        // 48 sums domain counts 3, 1 and 0.
        case Fib.PLCF_FLD_TXBX:
            delta += mFib.getTranslatedDomainTextCount(Fib.ENDNOTE_DOMAIN);
        case Fib.PLCF_FLD_EDN:
            delta += mFib.getTranslatedDomainTextCount(Fib.COMMENT_DOMAIN);
        case Fib.PLCF_FLD_ATN:
            delta += mFib.getTranslatedDomainTextCount(Fib.FOOTNOTE_DOMAIN);
        case Fib.PLCF_FLD_FTN:
            delta += mFib.getTranslatedDomainTextCount(Fib.MAIN_DOMAIN);
            break;

        default:
            // No text precedes this block
            break;
        }

        // Allocate space in the fileOffset vector
        file.mFieldOffsets.setSize(numFieldsInCurrFile + numFieldsSoFar);
        // The array is fetched after setSize so the writes go to the resized storage.
        fileOffsets = file.mFieldOffsets.getArray();
        for (i = 0; i < numFieldsInCurrFile; i++) {
            // Do a simple addition to shift this piece down to its new place
            fieldData = i + numFieldsSoFar;
            // For example, an offset of 10 with a delta of 500 is stored as 510.
            newOffset = offsets[i] + delta;
            fileOffsets[fieldData] = newOffset;
        }

        // Parse the data in this plex and copy it to the document
        mData.setPosition(0);

        // Each entry writes 6 bytes to mFieldData: type, flags, then a 4-byte data word.
        for (i = 0; i < numFieldsInCurrFile; i++) {
            // Get the ch and flag value
            type = mData.readUnsignedByte();
            flags = mData.readUnsignedByte();

            // Parse out the type of field: 1 = begin, 2 = separator,
            // 3 = end, 0 = unknown
            switch (type & FIELD_CH_MASK) {
            // Only the low 5 bits of the ch byte are compared. Higher bits are ignored.
            case FIELD_BEGIN:
                type = 1;
                break;

            case FIELD_SEPARATOR:
                type = 2;
                break;

            case FIELD_END:
                type = 3;
                break;

            default:
                type = 0;
                break;
            }

            // Parse out the variant: 1 = TOC, 2 = page ref, 3 = hyperlink,
            // 0 = generic; for an end marker, 1 = nested
            if (type == 1) {
                // The whole flags byte is compared, so any extra bit yields the generic variant 0.
                switch (flags) {
                case WD_TOC:
                    flags = 1;
                    break;

                case WD_PAGEREF:
                    flags = 2;
                    break;

                case WD_HYPERLINK:
                    flags = 3;
                    break;

                default:
                    flags = 0;
                    break;
                }
            } else if (type == 3) {
                // For an end marker only the nested bit is kept.
                if ((flags & FIELD_FLAG_NESTED) != 0)
                    flags = 1;
                else
                    flags = 0;
            } else // Others not handled
                flags = 0;

            // Page ref and hyperlink begin markers get -1 as field data,
            // all others get 0
            if (type == 1 &&
                (flags == 2 || flags == 3))
                fieldData = 0xFFFFFFFF;
            else
                fieldData = 0x00000000;

            // Write the data to the file
            file.mFieldData.writeByte(type);
            file.mFieldData.writeByte(flags);
            file.mFieldData.writeInt(fieldData);
        }
    }

    /**
     * Check the integrity of the field plex by ensuring that the end of the
     * plex matches the end of the respective subdocument.  This test is
     * required because Word sometimes generates invalid fields which throw
     * off the end of the domain and must be truncated
     */
    void checkDocumentIntegrity() throws EOFException
    {
        // A plex with offsets but no entries is cleared rather than adjusted.
        int entryCount = getEntryCount();
        // Types not listed below leave endDocPor at 0.
        int endDocPor = 0;

        // We only do this if the plex has offsets
        if (mOffsets != null) {
            // Make sure the last element in this plex matches the size of the
            // subdocument.
            if (entryCount > 0) {
                // Index entryCount names the end point after the last entry, and that point is
                // forced to the value chosen here.
                switch (mType) {
                case Fib.PLCF_FLD_MOM:
                    if (mFib.hasSubDocuments())
                        endDocPor = mFib.getDocumentTextCount() + 1;
                    else
                        endDocPor = mFib.getDomainTextCount(Fib.MAIN_DOMAIN);
                    break;

                case Fib.PLCF_FLD_HDR:
                    endDocPor = mFib.getDomainTextCount(Fib.HEADER_DOMAIN) + 2;
                    break;

                case Fib.PLCF_FLD_FTN:
                    endDocPor = mFib.getDomainTextCount(Fib.FOOTNOTE_DOMAIN) + 2;
                    break;

                case Fib.PLCF_FLD_ATN:
                    endDocPor = mFib.getDomainTextCount(Fib.COMMENT_DOMAIN) + 2;
                    break;
                    
                case Fib.PLCF_FLD_EDN:
                    endDocPor = mFib.getDomainTextCount(Fib.ENDNOTE_DOMAIN) + 2;
                    break;
                    
                case Fib.PLCF_FLD_TXBX:
                    endDocPor = mFib.getDomainTextCount(Fib.TEXTBOX_DOMAIN) + 2;
                    break;

                case Fib.PLCF_FLD_HDR_TXBX:
                    endDocPor = mFib.getDomainTextCount(Fib.HEADER_TEXTBOX_DOMAIN) + 2;
                    break;
                }

                // If this plex does not match the end, move the end to the plex
                if (getPointByIndex(entryCount, null) != endDocPor)
                    setPointByIndex(entryCount, endDocPor, null);
            } else 
                // We must clear this plex
                clear();
        }
    }
    
    //-------------------------------------------------------------------
    // DATA MAINTENACE ROUTINES
    //-------------------------------------------------------------------
    
    /**
     * Delete the point at the given index
     *
     * @param pointIndex index to delete
     */
    @Override
    public void deleteAt(int pointIndex) throws EOFException
    {	
        // Do the normal deletion routine
        super.deleteAt(pointIndex);
        
        // Set the OCX removal flag in the FIB.
        mFib.setOCXRemovalFlag(true);
    }
    
    /**
     * Add a field to the field plexes defined within the plex. We must go
     * through the begin, separator, and end plexes. 
     */
    public void addField(byte type, int begin, int separator, int end)
    throws EOFException
    {
    	int index;
    	boolean nested = false;
    	
    	// Create a field data object
    	wdFLD fldData = new wdFLD();
    	
    	// Look at the marker at or immediately preceding the begin point to
    	// see whether the new field lies inside another field.
    	index = findNextPointBackward(begin);
    	// A negative index leaves nested false, making the field top-level.
    	if (index >= 0)
    	{
    		// See if this is really an end of a field or a beginning of
    		// a field.
    		getData(index, fldData);
    		if ((fldData.ch & FIELD_CH_MASK) != FIELD_END ||
    		    (fldData.variant & FIELD_FLAG_NESTED) != 0)
    			// We have a nested field since the marker found in this
    			// backward search is not a plain end.
    			nested = true;
    	}

    	// Create the plex data if it does not exist yet
    	if (mOffsets == null)
    		create();
    	
   		// Insert a begin field marker at this index if one does not
    	// already exist.
    	index = getPointIndex(begin);
    	// A missing point comes back as -(insertion index) - 1, so -3 means insert at index 2.
    	// Indexes are looked up again for each marker because inserts shift later entries.
    	if (index < 0)
    	{
    		index = -index - 1;
    		fldData.ch = FIELD_BEGIN;
    		// Begin markers created here are always tagged with the hyperlink variant.
    		fldData.variant = WD_HYPERLINK;
    		insertAt(index, begin, fldData);
    	}
    	
   		// Insert a separator marker if one was requested
    	if (separator >= 0)
    	{
    		// A negative separator skips this step. An existing marker at any of the three points
    		// is left as it is.
    		index = getPointIndex(separator);
    		if (index < 0)
    		{
    			index = -index - 1;
    			fldData.ch = FIELD_SEPARATOR;
    			fldData.variant = 0;
    			insertAt(index, separator, fldData);
    		}
    	}
    	
    	// Now skip forward and create an end marker
    	index = getPointIndex(end);
    	if (index < 0)
    	{
    		index = -index - 1;
    		fldData.ch = FIELD_END;
    		// appendTranslatedPlex later turns this nested flag into end variant 1.
    		if (nested)
    			fldData.variant = FIELD_FLAG_NESTED;
    		else
    			fldData.variant = 0;
    		insertAt(index, end, fldData);
    	}
    }
}
