package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.wtg.word.Fib;
import com.quanetro.dxtg.wtg.wtgfile.ListLevelOverride;
import com.quanetro.dxtg.wtg.wtgfile.ListOverrides;
import com.quanetro.dxtg.wtg.wtgfile.TransCharFormat;
import com.quanetro.dxtg.wtg.wtgfile.TransParaFormat;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;

import java.io.EOFException;
import java.io.IOException;

//=================================================================
// P R I V A T E D A T A S T R U C T U R E
//=================================================================
class Lfo
{
//=================================================================
// C O N S T A N T S
//=================================================================

	private static final int LFO_FSTARTAT_MASK	= 0x10;  // 0b0001_0000
	private static final int	LFO_FFORMATTING_MASK	= 0x20;  // 0b0010_0000
	private static final int	LFO_ILVL_MASK  			= 0x0F;  // 0b0000_1111

//=================================================================
// M E M B E R   V A R I A B L E S
//=================================================================
	private	DataBuffer  		mLfoData;
	private	int			    	mLfoCount;
	private	Word97Fib   		mFib;

//=================================================================
//C O N S T R U C T O R
//=================================================================
	Lfo( Word97Fib fib )
	{
		mFib = fib;
	}

//=================================================================
//M E T H O D S
//=================================================================

/*
** Method:  load
*/
	void load( DataBuffer parseData )
		throws IOException
	{
		int lfoLcb = mFib.getDataLength( Fib.PLCF_LFO );

		mLfoData = new DataBuffer( lfoLcb,
										   false );

		parseData.setPosition( 0 );
		mLfoData.write( parseData,
							 lfoLcb );

		mLfoData.setPosition( 0 );

		mLfoCount = mLfoData.readInt();

		// Each LFO entry takes 16 bytes after the 4-byte count
		if ( mLfoCount < 0 || mLfoCount > ( mLfoData.getLength() - 4 ) / 16 )
		{
			throw new IOException();
		}
	}	// end load()

/*
** Method:  finalizeThis
*/
	void finalizeThis()
	{
		if ( mLfoData != null )
		{
			mFib.setDataLength( Fib.PLCF_LFO,
									mLfoData.getLength() );
		}
	}
	/*
	** Method:  save
	*/
		void save( DataBuffer saveData )
		{
			saveData.write( mLfoData.getArray(),
								 mLfoData.getArrayStart(),
								 mLfoData.getLength() );
		}

/*
** Method:  translateListOverrides
** Desc:    Translate the WordDocument-stream style of list overrides
**          to the uniform file format
*/
	void translateListOverrides( WordToGoFile wtgFile,
	                             Lst          listFmtData )
		throws IOException
{
	ListLevelOverride    levelOverride;
		    int[]          levelCountArray = new int[ mLfoCount ];
		int                lstID;
		int                levels;
		int				 i, j;
	    DataBuffer          varp = new DataBuffer( /* mIsGrow= */false );
	    TransParaFormat   tParaFmt   = new TransParaFormat();   // Avoid object allocations in the loop
	    TransCharFormat   tCharFmt   = new TransCharFormat();
	    StringBuffer        sb          = new StringBuffer();       // ditto
	
	    // Create an array of ListOverrides
	    if ( mLfoCount != 0 )
	    {
	        wtgFile.mListOverrides = new ListOverrides[ mLfoCount ];
	    }
	    else
	    {
	        return;
	    }
	
	    // Create a table of ListLevelOverrides for each ListOverride
	    mLfoData.setPosition( 4 );  // First 4 bytes are lfoCount; skip it.
	
	    // First, read in data for LFO table (for level count for later use)
	    for ( i = 0; i < mLfoCount; i++ )
	    {
	        /*****************************************************************
	        ** = = =   L F O   S T R U C T U R E   = = =
	        ** Offset      Name            Description
	        ** ------      ----            -----------
	        **     0       lsid            List formatting template (matches lsid in LST)
	        **     4       (reserved1)
	        **     8       (reserved2)
	        **    12       clfoLvl         # of LFOLVL structures at base of overrides for this LFO
	        **    13       (reserved3...)
        *****************************************************************/
            
            wtgFile.mListOverrides[ i ] = new ListOverrides();
            lstID = mLfoData.readInt();
            wtgFile.mListOverrides[ i ].abstractListIndex = listFmtData.getLstIndex( lstID );
            mLfoData.skipBytes( 8 );              // skip reserved1 and reserved2
            levels = mLfoData.readUnsignedByte(); // Get level count, save in an array for later use
            levelCountArray[ i ] = levels;
            mLfoData.skipBytes( 3 );              // Skip reserved3, reserved4, reserved5
        }

            // Now, read in data for LFOLVL table
            for ( i = 0; i < mLfoCount; i++ )
        {
            mLfoData.skipBytes( 4 );              // Skip the 4-byte entry that precedes each LFO's level data
            
            // If there are levels, each ListOverride has an array of ListLevelOverrides.
            if ( levelCountArray[ i ] > 0 )
            {
                // 9 is the number of list levels.
                wtgFile.mListOverrides[ i ].levelOverrides = new ListLevelOverride[ 9 ];
            }
            
            for ( j = 0; j < levelCountArray[ i ]; j++ )
            {
                /**********************************************************************
				** = = =   L F O L V L    S T R U C T U R E   = = =
				** Offset      Name            Description
				** ------      ----            -----------
				**     0       iStartAt        Only meaningful if fStartAt is set
				**     4       ilvl:4          List level number (0-8)
                **             fStartAt:1      1 == iStartAt field is used to override the beginning number of the list level
                **             fFormatting:1   1 == an LVL structure follows with the overriding format
                **     5       (reserved6...)
                **     8       LVL             only included if fFormatting is set
				 */
                
                int        iStartAt= mLfoData.readInt();
                int        ilvl            = mLfoData.readUnsignedByte();
                
                // Get the level number from the ilvl:4 field
                int        index              = ilvl & LFO_ILVL_MASK;
                
                // Only save levelOverrides for the specified ilvl's
                levelOverride = new ListLevelOverride();
				wtgFile.mListOverrides[ i ].levelOverrides[ index ] = levelOverride;                
                levelOverride.overrideStartAt = ( ilvl & LFO_FSTARTAT_MASK ) != 0;
                levelOverride.overrideFormat  = ( ilvl & LFO_FFORMATTING_MASK ) != 0;
                
                mLfoData.skipBytes( 3 );              // Skip reserved6, reserved7, reserved8
                
                // Check if the format should be overridden from the LST
                if ( levelOverride.overrideFormat )
                {
                    // Translate an LVL block, including varp
                    Lst.translateLvlf( wtgFile,
                                   		 levelOverride,
                                   		 mLfoData,
                                   		 varp,
                                   		 tParaFmt,
                                   		 tCharFmt,
                                   		 sb );
                }
                else if ( levelOverride.overrideStartAt )
                {
                    // Save the startAt value if it is meaningful
                    levelOverride.startAtValue = iStartAt;
                }
            } // end for j
        } // end for i
}

/*
** Method:  getLstID
** Desc:    Get lstID for an LFO
*/
	int getLstID( int lfoIndex )
		throws	EOFException
{
	// NOTE: lfoIndex starts from 1
	
	mLfoData.setPosition( ( ( lfoIndex - 1 ) * 16 ) + 4 );
	
		// First four bytes is list ID
	return mLfoData.readInt();
}

/*
** Method:  create
** Desc:    Create a new Lfo entry, one not present in the original doc.
*/
	private void create()
{
	if ( mLfoData == null )
		mLfoData = new DataBuffer( /* mIsGrow= */false );

	mLfoData.setLength( 4 );
	mLfoData.setPosition( 0 );
	mLfoData.writeInt( 0 );

	mFib.addDataEntry( Fib.PLCF_LFO );
	mFib.setDataLength( Fib.PLCF_LFO, 4 );
}

/*
** Method:  writeNewLfo
** Desc:    Append a new zero-level LFO data entry to the buffer
**
** Returns: One-based Lfo number
*/
	int writeNewLfo( int lfolsid )
{
	int	currPos = 0;
	int	lfoPos  = 0;
	
	// If it doesn't exist yet, create a Lfo
	if ( mLfoData == null )
		create();
	
	// Insert the new data
	// Insert gotta be at the end of the last entry.
	currPos = 4;  	// Starts after the number of entries
	lfoPos  = currPos + ( 16 * mLfoCount );
	currPos = lfoPos;
	
	MemUtils.bufferInsert( mLfoData, currPos, 16 );
	
	mLfoData.setPosition( currPos );
	
	mLfoData.writeInt( lfolsid );  // lsid
	mLfoData.writeInt( 0 );  // reserved1
	mLfoData.writeInt( 0 );  // reserved2
	mLfoData.writeByte( 0 );  // clfolvl == 0
	mLfoData.writeByte( 0 );  // reserved3
	
	mLfoData.writeByte( 0 );  // reserved4
	mLfoData.writeByte( 0 );  // reserved5
	
	// Append the 4-byte entry that precedes this LFO's (empty) level data
	mLfoData.setPosition( mLfoData.getLength() );
	mLfoData.writeInt( -1 );

	mLfoData.setPosition( 0 );
	mLfoData.writeInt( ++mLfoCount );

	return mLfoCount;
}

}
