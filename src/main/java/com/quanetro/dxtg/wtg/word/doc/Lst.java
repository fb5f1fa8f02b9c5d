package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.common.StatusUpdater;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.wtg.UIListFormat;
import com.quanetro.dxtg.wtg.word.Fib;
import com.quanetro.dxtg.wtg.wtgfile.DataUtils;
import com.quanetro.dxtg.wtg.wtgfile.ListFormat;
import com.quanetro.dxtg.wtg.wtgfile.ListLevel;
import com.quanetro.dxtg.wtg.wtgfile.TransCharFormat;
import com.quanetro.dxtg.wtg.wtgfile.TransParaFormat;
import com.quanetro.dxtg.wtg.wtgfile.UICharFormat;
import com.quanetro.dxtg.wtg.wtgfile.UIParaFormat;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;

import java.io.EOFException;
import java.io.IOException;

//=================================================================
// P R I V A T E D A T A S T R U C T U R E
//=================================================================
class Lst
{
//=================================================================
// C O N S T A N T S
//=================================================================

	private static final int LVLF_JC_MASK             = 0x03;  // 0b0000_0011
	private static final int LVLF_FNORESTART_MASK     = 0x08;  // 0b0000_1000

//=================================================================
// M E M B E R   V A R I A B L E S
//=================================================================

private 	DataBuffer    	mLstData;  // LST structure
private		int				mLstCount;  // # of LSTDs
private		IntVector		mLstIDs;
    
private 	DataBuffer    	mLvlfData; // LVL structures (stored separately from the fixed-size LSTDs)
private		int				mOrigDataSize;
    
private		Word97Fib   	mFib;   // Object to set/get FIB data

//=================================================================
//C O N S T R U C T O R
//=================================================================
Lst( Word97Fib wpFib )
{
	mFib      		= wpFib;
}

//=================================================================
//M E T H O D S
//=================================================================

/*
** Method:  load
** Desc:    Load the Lst buffer and parse it a little.
*/
void load( DataBuffer parseData )
	throws IOException
{
		// Copy the data over from our main data buffer
	storeLst( parseData );
    
		// Store the LVL section
	storeLvlf( parseData );
    
		// Change singlelevel lists to multilevel
	updateLists();
    
		// Create an int vector of IDs, for easier use later.
	mLstIDs = new IntVector( mLstCount );
    
}	// end load()

	/*
	** Method:  finalizeThis
	*/
		void finalizeThis()
	{
		if ( mLstData != null )
		{
			mFib.setDataLengthWithoutShift( Fib.PLCF_LST, mOrigDataSize );
			mFib.setDataLength( Fib.PLCF_LST, mLstData.getLength() + mLvlfData.getLength() );
			mOrigDataSize = mLstData.getLength() + mLvlfData.getLength();
	        
			mFib.setDataLengthWithoutShift( Fib.PLCF_LST, mLstData.getLength() );
		}
	}

		/*
		** Method:  save
		*/
		void save( DataBuffer saveData )
		{
			saveData.write( mLstData.getArray(),
								 mLstData.getArrayStart(),
								 mLstData.getLength() );
			saveData.write( mLvlfData.getArray(),
								 mLvlfData.getArrayStart(),
								 mLvlfData.getLength() );
		} 

/*
** Method:  translateListFormats
** Desc:    Translate the WordDocument-stream style of list formats
**          to the uniform file format
*/
	boolean translateListFormats( WordToGoFile wtgFile, StatusUpdater statusUpdater )
		throws IOException
{
	boolean			doCancel  = false;
	DataBuffer		varp      = new DataBuffer(false);
	TransParaFormat		tParaFmt  = new TransParaFormat();  // reusable scratch para format
	TransCharFormat		tCharFmt  = new TransCharFormat();  // reusable scratch char format
	StringBuffer		sb        = new StringBuffer();     // reusable scratch string
	    
		// Create an array for the translated list formats
		 
	if (mLstCount != 0)
		wtgFile.mListFormats = new ListFormat[ mLstCount ];
	else
	{
		return false;
	}
		// Step through the list - step one is to read in mLstData for each list and convert
	mLstData.setPosition( 2 );     // skip the lstCount short
	mLvlfData.setPosition( 0 );

	if ( statusUpdater != null )
	{
		statusUpdater.setStageControlValues( mLstCount,
														 20 );
	}
	    
		// Now, read in data for LVLF table
	for ( int i = 0; i < mLstCount; i++ )
	{
		wtgFile.mListFormats[ i ] = new ListFormat();
		wtgFile.mListFormats[ i ].levels = new ListLevel[ 9 ];
			
		mLstIDs.addElement(mLstData.readInt());
		mLstData.skipBytes( 4 ); // skip the 4 bytes after the list ID
		    
		for ( int j = 0; j < 9; j++ )
		{ // Number of ListLevels
			wtgFile.mListFormats[ i ].levels[ j ] = new ListLevel();
			    
				// Translate data that is stored in the LST section
			int linkedStyleIndex = mLstData.readUnsignedShort();
			if ( linkedStyleIndex != 0xFFF )                // link == 4095 is "no style"
			{
				wtgFile.mListFormats[ i ].levels[ j ].linkedStyleIndex = linkedStyleIndex;
			}
			// else default value is used
			
				// Translate the LVL structure
			translateLvlf( wtgFile,
										wtgFile.mListFormats[ i ].levels[ j ],
										mLvlfData,            // source data for lvl structure
										varp,
										tParaFmt,
										tCharFmt,
										sb );
		}

		mLstData.skipBytes( 2 );    // skip the two flag bytes
		    
		if ( statusUpdater != null )
		{
			if (( doCancel = statusUpdater.updateStatus( i )) == true )
			{
				break;
			}
		}
		
	} // end for ( i = 0; i < no. of lists)
	    
	return doCancel;
}	// end translateListFormats()

	/*
	** Method:  getLstCount  
	*/
	
		int getLstCount()
		{
			return mLstCount;
		}

/*
** Method:  getLstIndex
** Desc:    Get the index of the lst for the given lstID
*/
	int getLstIndex( int lstID )
{
	int	lstIndex = -1;
	
	// Fall back to the first list if the ID isn't found.
    
	int[]	idArray = mLstIDs.getArray();
	for ( int i = 0; i < mLstCount; i++ )
	{
		if ( idArray[ i ] == lstID )
		{
			lstIndex = i;
			break;
		}
	}
	    
	if ( lstIndex == -1 )
		lstIndex = 0;
	
	return lstIndex;
}

/*
** Method:  create
** Desc:    Create a new Lst entry, one not present in the original doc.
*/
	private void create()
{
	if ( mLstData == null )
		mLstData = new DataBuffer( /* mIsGrow= */false );

	if ( mLvlfData == null )
		mLvlfData = new DataBuffer( /* mIsGrow= */false );

	if ( mLstIDs == null )
		mLstIDs = new IntVector();

	mLstData.setLength( 2 );
	mLstData.setPosition( 0 );
	mLstData.writeShort( 0 );

	mFib.addDataEntry( Fib.PLCF_LST );
	mFib.setDataLength( Fib.PLCF_LST, 2 );
	mOrigDataSize = 2;
}

/*
** Method:  writeNewLst
** Desc:    Append a new List to the buffer; return new list ID
*/
	int writeNewLst( UIListFormat tListFmt )
{
	UIParaFormat		uParaFormat  = new UIParaFormat();
	UICharFormat        uCharFormat  = new UICharFormat();
	DataBuffer            chpxGrpPrl   = new DataBuffer( /* mIsGrow= */false );
	DataBuffer            papxGrpPrl   = new DataBuffer( /* mIsGrow= */false );   // create a temp DataBuffer for use in writing to stream
	byte[]             rgbxchnums   = new byte[ 9 ];    // Used for the rgbxchnums field in LVL structures
    
	// If it doesn't exist yet, create a list formats
	if ( mLstData == null )
		create();
    
	// Insert the new list data
	// Insert gotta be at the end of the last entry.
	mLstData.setPosition( mLstData.getLength() );
    
	// Get last element in the list IDs and increment it otherwise, if first element, then 1.
	int	newLstID = 1;
	if( mLstCount > 0 )
		newLstID = mLstIDs.lastElement() + 1;
    
	mLstIDs.addElement( newLstID );  // save new ID
	mLstData.writeInt  ( newLstID );      // lstID
    
	// write unusedV1
	mLstData.writeInt( 0 );
    
	// Write 9 entries - one for each list level
	// First check if there is a linked style.
	for ( int j = 0; j < 9; j++ )
	{
		int use = tListFmt.getLevel( j ).linkedStyleIndex;
		    
		if( use == -1 )
			mLstData.writeShort( (short)0xFFF ); // 0xFFF means no linked style.
		else
			mLstData.writeShort( use ); // index to style table
        }
        mLstData.writeByte( 0 );
        mLstData.writeByte( 0 );
        
        mLvlfData.setPosition( mLvlfData.getLength() );
        
        for( int i = 0; i < 9; i++ )
        {
            ListLevel  l = tListFmt.getLevel( i );
            int	jc = l.alignment | 0x10; // bit 0x10 is always set
            if( l.noRestart )
		        jc |= LVLF_FNORESTART_MASK;
            
            // LVLF Save Format - level, format type, and alignment
            mLvlfData.writeInt( l.startAtValue );
            mLvlfData.writeByte( l.formatType );  // nfc
            mLvlfData.writeByte( jc ); // alignment plus flags
            
            // Create rgbxchnums
            int       chnum = 0; //0 is the first position
            for( int ch = 0; ch < l.text.length(); ch++ )
            {
                if( l.text.charAt( ch ) < 9 )
                    rgbxchnums[ chnum++ ] = (byte)( ch+1 );
            }
            for( ; chnum < rgbxchnums.length; chnum++ ) // pad the ending 0's if needed
                rgbxchnums[ chnum ] = (byte)0;
            
            // Save lvlData
            mLvlfData.write( rgbxchnums );               // rgbxchNums
            mLvlfData.writeByte( l.followChar );  // ixchFollow
            mLvlfData.writeInt( 360 );            // Not used, include anyway
            mLvlfData.writeInt( 0 );              // ditto
            chpxGrpPrl.setLength( 0 );                // reset length of grpprl
            tListFmt.getCharFormat( i, uCharFormat );              // write uCharFormat into grpprl
            SprmUtils.computeGrpprl( uCharFormat,
									         chpxGrpPrl );
            mLvlfData.writeByte( chpxGrpPrl.getLength() );    // cbGrpprlChpx
            
            papxGrpPrl.setLength( 0 );		// reset length of grpprl
            tListFmt.getParaFormat( i, uParaFormat );              // write uParaFormat into grpprl
            SprmUtils.computeGrpprl( uParaFormat,
									         papxGrpPrl );
            mLvlfData.writeByte( papxGrpPrl.getLength() );    // cbGrpprlPapx
            mLvlfData.writeShort( l.restartAfterLevel );  // ilvRestartLim
		        mLvlfData.write( papxGrpPrl.getArray(),
									papxGrpPrl.getArrayStart(),
									papxGrpPrl.getLength() ); 
            
            mLvlfData.write( chpxGrpPrl.getArray(), chpxGrpPrl.getArrayStart(), chpxGrpPrl.getLength() );
            	
				// Write the character count followed by the level text
            mLvlfData.writeShort(( (short)l.text.length() ));
			    
            for( short c = 0; c < l.text.length(); c++ )
            {
				      mLvlfData.writeChar( l.text.charAt( c ) );
            }
			    
        } // end for (i = 0; i < 9)
        
        mLstData.setPosition( 0 );
        mLstData.writeShort( ++mLstCount );   // Write the new list count
        
        return newLstID;
	}	// end writeNewLst()
    
/*
** Method:  duplicateLst
** Desc:    Append a duplicate of the specified index list entry to the buffer.
**          Return new list ID for the duplicate list.
*/
	int duplicateLst( int lstIndex )
		throws EOFException
{
	int             lstchunk   = 28;  // size of one LSTD entry
	    
	DataBuffer      buffer     = new DataBuffer( false );
	    
	// Find a new Id for this list; == one more than the last
	int             newID = mLstIDs.lastElement();
	newID++;
		// Remember the new ID
	mLstIDs.addElement( newID );

	buffer.setLength( lstchunk );
    
		// Read source list LST
	mLstData.setPosition( ( lstIndex ) * ( lstchunk )+ 2 );    
	mLstData.read( buffer.getArray(), buffer.getArrayStart(), buffer.getLength() );    
    
		// Copy source to destination in the buffer and add the new id
	buffer.setPosition( 0 );
	buffer.writeInt( newID );
    
	mLstData.setPosition( mLstData.getLength() );
	mLstData.write( buffer.getArray(), buffer.getArrayStart(), buffer.getLength() );
    
		// Find the LVL data of the source list
	mLvlfData.setPosition( 0 );
    
		// Step to the indexed spot
	for( int c = 0; c < mLstCount; c++ )
	{
		buffer.setLength( 0 );
		for( int j = 0; j < 9; j++ )
		{
			buffer.writeInt( mLvlfData.readInt() );    // startAt
			buffer.writeByte( mLvlfData.readByte() );   // nfc
			buffer.writeByte( mLvlfData.readByte() );   // alignment and fnorestart
			for( int k = 0; k < 9; k++ )
				buffer.writeByte( mLvlfData.readByte() );    // rgbxchNums
			buffer.writeByte( mLvlfData.readByte() );               // followChar
			buffer.writeInt( mLvlfData.readInt() );               // dxaSpace
			buffer.writeInt( mLvlfData.readInt() );               // dxaIndent
			int chpxlen = mLvlfData.readByte();
			buffer.writeByte( (byte)chpxlen );
			int papxlen = mLvlfData.readByte();
			buffer.writeByte( (byte)papxlen );
			buffer.writeShort( mLvlfData.readShort() ); // restartAfterLevel
			buffer.setLength( buffer.getLength() + papxlen );
			mLvlfData.read( buffer.getArray(), buffer.getArrayStart() + buffer.getLength()-papxlen, papxlen );
			buffer.setPosition( buffer.getLength() );
			buffer.setLength( buffer.getLength()+ chpxlen );
			mLvlfData.read( buffer.getArray(), buffer.getArrayStart() + buffer.getLength()-chpxlen, chpxlen );
			buffer.setPosition( buffer.getLength() );
			int numchars = mLvlfData.readShort();
			buffer.writeShort( numchars );
			for( short i = 0; i < numchars; i++ )
				buffer.writeChar( mLvlfData.readChar() );
		}
        
			// Stop once the source list's levels are in the buffer
		if( c == lstIndex )
			break;
	} // end for (c...
    
		// Move & append destination to end of the list
	mLvlfData.setPosition( mLvlfData.getLength() );
	mLvlfData.write( buffer.getArray(), buffer.getArrayStart(), buffer.getLength() );
    
	mLstData.setPosition( 0 );
	mLstData.writeShort( ++mLstCount ); // add 1 to the lstCount
    
	return newID;
}	// end duplicateLst()

	/*
	** Method:  storeLst 
	** Desc:    Place the main data (lfo/lst structures) "normalized" buffer in
	**          the given objects
	*/
	private void storeLst( DataBuffer parseData )
		throws EOFException
{
	// Fix existing data for errors
    	// Save data and length for later comparison
	int	lstLength = mFib.getDataLength( Fib.PLCF_LST );
        
		// Verify the length of the lst
	parseData.setPosition( 0 );		// Beginning of structure
	mLstCount = parseData.readUnsignedShort();
    
	int	listCalcLength = (( mLstCount*28 )+ 2 );
	if ( lstLength != listCalcLength )
		mFib.setDataLengthWithoutShift( Fib.PLCF_LST, listCalcLength );
        
	// Original size runs up to the start of the LFO data
	mOrigDataSize = mFib.getDataPos( Fib.PLCF_LFO ) - mFib.getDataPos( Fib.PLCF_LST );
    
		// Buffer it in the class decoded buffer; buffer will be used for writing list structures.
	mLstData = new DataBuffer( /* mIsGrow= */false );
    
	parseData.setPosition( 0 );
    
	mLstData.write( parseData, listCalcLength );    // Copy the count and LSTD entries
	parseData.setPosition( listCalcLength );          // Set to the top of the LVl data
}

	/*
	** Method:  storeLvlf
	** Desc:    Place the LVLF data
	**          in a temp buffer
	*/
	private void storeLvlf( DataBuffer data )
		throws IOException
{
        mLvlfData = new DataBuffer(false);
        
		// Copy everything that remains after the LSTD entries
        mLvlfData.setLength( data.available() );
        mLvlfData.write( data.getArray(), data.getArrayPosition(), data.available() );
	}
    
/* 
** Method:  updateLists
** Desc:    Insert default levels for lists that have only single
**          levels defined to replicate Word's behavior
*/
	private void updateLists() throws IOException
	{
		// Need access to the LSTD buffer
	byte[]	lstData = mLstData.getArray();
	int		dataStartPos = mLstData.getArrayStart();
        
		// Step through the list of LSTDs, inserting the needed LVLs
	int         i = 0;
	boolean[]   isSingleLevelList = new boolean[ mLstCount ];
	int[]       lvlfOffsets = new int[ mLstCount + 1 ];     // Extra is length of all lvlf table
	int         numBytesInserted = 0;
	int         numLevels;
	int         j = 0;
	int         transferPos;
	int         chpxGrpprlLen;
	int         papxGrpprlLen;
	int         numChars;
	DataBuffer  transferBuff = new DataBuffer();
    
		// Record the offset at which each list's lvlf entries begin
    
	try
	{
		mLvlfData.setPosition( 0 );
        
		for ( i = 0; i < mLstCount; i ++ )
		{
			lvlfOffsets[ i ] = mLvlfData.getPosition();
        
			isSingleLevelList[ i ] = (( lstData[ dataStartPos + 2 + ( i*28 ) + 26 ] & 0x0001 ) != 0 );  // offset to if it is a single list
            
				// If it is a single list, read just 1 level; if not, read all 9 levels
			numLevels = ( isSingleLevelList[ i ]) ? 1 : 9;
            
			for ( j = 0; j < numLevels; j ++ )   // read however many levels, as set above
			{
				mLvlfData.skipBytes( 24 );   // skip startAt, nfc, jc, rgbxchNums, ixchFollow, dxaSpace, dxaIndent
					
				chpxGrpprlLen = mLvlfData.readUnsignedByte();
				papxGrpprlLen = mLvlfData.readUnsignedByte();
                
				mLvlfData.skipBytes( papxGrpprlLen + 2 + chpxGrpprlLen );
					
				numChars = mLvlfData.readUnsignedShort();
					
					// Skip the characters (2 bytes each)
				mLvlfData.skipBytes( numChars <<1 );
			}
		} // end for (i = 0; i < mLstCount)
	}
	catch ( Exception e )
	{
			// Problem parsing one of the lvlfs, just create default levels for each remaining list
		mLvlfData.setLength( lvlfOffsets[ i ] );
		mLvlfData.setPosition( lvlfOffsets[ i ] );
		for ( j = i; j < mLstCount; j ++ )
		{
			lvlfOffsets[ j ] = mLvlfData.getPosition();
			insertDefaultLevels( mLvlfData, 0 );
			lstData[ dataStartPos + 2 + ( j*28 ) + 26 ] &= ~0x0001;
			isSingleLevelList[ j ] = false;
		}
	}
			
	lvlfOffsets[ mLstCount ] = mLvlfData.getLength();
         

		// Turn every single-level list into a multilevel one by
		// adding the missing levels and copying the linked style
		// index to the new levels.
	for ( i = 0; i < mLstCount; i ++ )
	{
			// Multilevel (or other) list: can safely skip this
		if ( !isSingleLevelList[ i ])
			continue;
        
			// Single-level list - need to fix
			// Go to the end of the list to insert added levels
		mLvlfData.setPosition( lvlfOffsets[ i + 1 ]+numBytesInserted );
			// Insert levels at the end of all of this entry's levels
        numBytesInserted += insertDefaultLevels( mLvlfData, 1 );
    
			// Make sure parsed entry is now multilevel
		lstData[ dataStartPos + 2 + ( i*28 )+ 26 ] &= ~0x0001;
        
			// Copy the first level's linked style index to the other eight levels
		transferPos = dataStartPos + 2 + ( i*28 )+ 8;  // 8=byte offset to linkedStyles
        
			// Buffer over the first linked style index
		transferBuff.setData( lstData, transferPos, 2 );  // Read 2 bytes into the buffer
        
		for ( j = 0; j < 8; j ++ )          // 8 linkedStyle entries to fill
		{
			transferPos = transferPos + 2;
			transferBuff.setPosition( 0 );
			transferBuff.read( lstData, transferPos, 2 );
		}        
	} // end for ( i = 0; i < mLstCount...)
        
}	// end updateLists()

/*
** Method:  insertDefaultLevels
** Desc:    Insert default levels from the given level up to the last one
**			Parameters: the buffer you want to insert into,
**                      and the 0-based level to start inserting at
**                      Returns number of bytes inserted
*/
	private int insertDefaultLevels( DataBuffer lvlfData, int startLevel )
{
	int		totalNumLevels = 9;     // number of levels in a list
	int		numBytesToInsert = 0;
	int		levelBegin = 0;
    
	// Set up all the temporary data for the copy/write we are going to do
	int		offset              = 0;     // Offset to lst object (zero since this is a separate buffer)
	int		iStartAt            = 1;
	int		nfc                 = 0;
	int		jc                  = 0;
	int		ixchFollow          = 0;
	byte[]  rgbxchNums          = new byte[ 9 ]; rgbxchNums[ 0 ]= 1;
	int		dxaSpace            = 0;
	int		dxaIndent           = 0;
	int		cbGrpprlChpx        = 0;
	int		cbGrpprlPapx        = 16;

	int		reserved            = 0;    // ilvlRestartLim = 0
	int		firstLineIndentDelta = 0;
	int		paragraphIndentDelta;
	int		leftIndent; // initialized in loop
	int		numChars            = 2;
	int     currPos             = offset ;
	int     i;
        
			// Only insert data if we need extra levels to be inserted
	if ( startLevel < totalNumLevels )
	{
		numBytesToInsert = ( totalNumLevels - startLevel )* ( 50 );   // 50 bytes per level to insert
			// Find the starting point for inserting data
		levelBegin = lvlfData.getPosition();
		currPos = levelBegin;
			// Make room for the new levels
		MemUtils.bufferInsert( lvlfData, currPos, numBytesToInsert );
	}
        
		// Write out the data for each level
	for ( i = startLevel; i < ( totalNumLevels ); i ++ )
	{
			//	Set variables based on the current level
		switch ( i )
		{
			case 0:
			case 3:
			case 6:
			{
				nfc                       = 0;
				jc                        = 0;
				firstLineIndentDelta      = -360;
			} break;
			case 1:
			case 4:
			case 7:
			{
				nfc                       = 4;
				jc                        = 0;
				firstLineIndentDelta      = -360;
			} break;
			case 2:
			case 5:
			case 8:
			{
				nfc         = 2;
				jc          = 2;
				firstLineIndentDelta      = -180;
			} break;
		}
			// For all levels, determine variables that change based on iLevel
		leftIndent          = ( i+1)*720;
		paragraphIndentDelta= firstLineIndentDelta;
        
			// Write out stuff that changes for each level
		lvlfData.writeInt        ( iStartAt );            // startAt
		lvlfData.writeByte       ( nfc );                 // nfc
		lvlfData.writeByte       ( jc );                  // jc
		lvlfData.write  ( rgbxchNums );
		lvlfData.writeByte       ( ixchFollow );          // ixchFollow (1 byte)
		lvlfData.writeInt        ( dxaSpace );            // dxaSpace (zero)
		lvlfData.writeInt        ( dxaIndent );           // dxaIndent (zero)
		lvlfData.writeByte       ( cbGrpprlChpx );        // cbGrpprlChpx
		lvlfData.writeByte       ( cbGrpprlPapx );        // cbGrpprlPapx
        
		lvlfData.writeShort      ( reserved );            // ilvlRestartLim (not used)
			// Write out PAPX information
		lvlfData.writeShort      ( 0x840F );                       // LeftIndent
		lvlfData.writeShort      ( leftIndent );                   // left indent
		lvlfData.writeShort      ( 0x8411 );                       // firstLineIndent
		lvlfData.writeShort      ( firstLineIndentDelta );         // firstLine indent
		lvlfData.writeShort      ( 0x845E );                       // LeftIndent
		lvlfData.writeShort      ( leftIndent );                   // left indent
		lvlfData.writeShort      ( 0x8460 );                       // firstLineIndent
		lvlfData.writeShort      ( paragraphIndentDelta );         // firstLine indent
			// Write letter
		lvlfData.writeShort      ( numChars );            // number of characters
		lvlfData.writeShort      ( (char)i );    
		lvlfData.writeShort      ( (char)( 0x2E ));
	}	// end for ( i = startLevel; i < ( totalNumLevels )....

	return numBytesToInsert;
}	// end insertDefaultLevels()

/* 
** Method:  translateLvlf
** Desc:	Translate the LVL structure, applying grpprls along the way
**      	Side Effects:	Adds tab stops and para/char formats to the file
*/
static void translateLvlf( WordToGoFile wtgFile,
                                   ListLevel    levelData,  // The file ListLevel that gets data
                                   DataBuffer     rawData,    // The raw source (file) data
                                   DataBuffer     tempGrpprlBuffer,     // Buffer for creating grpprl for sprm operations
                                   TransParaFormat  tParaFormat,   // Scratch area for paraFormats
                                   TransCharFormat  tCharFormat,   // Scratch area for charFormats
                                   StringBuffer       sb )            // Scratch area for string manipulation
	throws IOException
{
	int       jc;
	int       chpxGrpprlLen;
	int       papxGrpprlLen;

/*
** Convert LVL structure to ListLevel object
** = = =   L V L   S T R U C T U R E   = = =
** Offset    Data type   Name         Description
** ------    ---------   ----         -----------
**    0        int      iStartAt     Start-at value
**    4        byte     nfc          Number format code
**    5        byte     jc:2         Justification
**                      fNorestart   bit 3: no automatic restart
**    6        byte[9]  rgbxchNums   Positions of the level numbers in the number text
**   15        byte     ixchFollow   Character that follows the number
**   16        int      dxaSpace     Not used
**   20        int      dxaIndent    Not used
**   24        byte     cbGrpprlChpx
**   25        byte     cbGrpprlPapx
**   26       short     ilvlRestartLim
**   28                 PAPX grpprl, then CHPX grpprl
**   xx       short     number of characters, followed by the characters
*/
    
		levelData.startAtValue = rawData.readInt();
		levelData.formatType = rawData.readByte();       // byte format
        
		jc = rawData.readUnsignedByte();
		levelData.alignment = jc & LVLF_JC_MASK;
		levelData.noRestart = ( jc & LVLF_FNORESTART_MASK )!= 0;
		    
		rawData.skipBytes( 9 );          // rgbxchNums...

		levelData.followChar = rawData.readUnsignedByte();
    
		// Skip dxaSpace(4) and dxaIndent(4) fields, which are not used.
		rawData.skipBytes( 8 );
        
		// Read in the grpprls for paragraphs and characters (inserting them into a paragraph and character format)
		chpxGrpprlLen = rawData.readUnsignedByte();
		papxGrpprlLen = rawData.readUnsignedByte();
		levelData.restartAfterLevel = rawData.readUnsignedShort() & 0xF;

			// Translate the PAPX structure
		tempGrpprlBuffer.setLength(0);             // Length of grpprl
		tempGrpprlBuffer.write( rawData, papxGrpprlLen );    // Read in the grpprl data
		rawData.skipBytes( papxGrpprlLen );
		SprmUtils.applyGrpprl( tempGrpprlBuffer, false, tParaFormat, null, null );   
			// Add the tab stops and para format to the file
		tParaFormat.tabStopIndex =
				( tParaFormat.sparseTabStopIndex = DataUtils.addTabStops( wtgFile, tParaFormat.tabStops ));
            
		levelData.paraFormatIndex = DataUtils.addParaFormat( wtgFile, tParaFormat );

			// Translate the CHPX structure, then read in the grpprl
		tempGrpprlBuffer.setLength(0);                  // Length of grpprl
		tempGrpprlBuffer.write( rawData, chpxGrpprlLen ); // Read in the grpprl data
		rawData.skipBytes( chpxGrpprlLen );
		SprmUtils.applyGrpprl( tempGrpprlBuffer, false, null, tCharFormat, null );   
			// Add the char format to the file
		levelData.charFormatIndex = DataUtils.addCharFormat( wtgFile, tCharFormat );
    
/*
** Now, read in the level text
*/
			// Process the characters (length and text); parse "wide" characters
		sb.setLength( 0 );
		int numChars = rawData.readUnsignedShort();
		for ( int i = 0; i < numChars; i ++ )
		{
			sb.append( rawData.readChar() );
		}
				// Store the level text
		levelData.text = sb.toString();
}
	
}
