package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.wtg.word.Fib;

import java.io.EOFException;

/**
 * Character formatting pages: each 512-byte page holds n+1 FCs from byte 0, then n word-offset
 * bytes, then grpprls packed downward from the end, with the range count in byte 511.
 */
class Chpx extends Px
{
	private DataBuffer mLocalGrpprl = new DataBuffer( false );
	private boolean mUseBaseOverrideGrpprl;
	private DataBuffer mBaseOverrideGrpprl = new DataBuffer( false );
	
	Chpx( Word97Fib fib )
	{
		super( Fib.PLCF_BTE_CHPX, fib );
	}

	@Override
	protected DataBuffer createDefaultFKP( int startFC, int endFC )
	{
		DataBuffer fkpData = new DataBuffer( 512, false );
		final int defaultChpxDataOffsetInWords = 0xF1;
		final byte defaultChpxData[] =
		{
			(byte)0x1C, 0x15,
			(byte)0x68, 0x5C,
			0x25, (byte)0xE8,
			0x00, 0x16,
			(byte)0x68, 0x29,
			0x7A, 0x27,
			0x00, 0x43,
			0x4A, 0x18,
			0x00, 0x4F,
			0x4A, 0x00,
			0x00, 0x51,
			0x4A, 0x00,
			0x00, 0x61,
			0x4A, 0x18,
			0x00
		}; 
		final int defaultEntryCount = 1;
	
		fkpData.setLength( 512 );
		fkpData.zero();
		
		fkpData.setPosition( 0 );
		fkpData.writeInt( startFC );
		fkpData.writeInt( endFC );
		fkpData.writeByte( defaultChpxDataOffsetInWords );
		// Offsets are stored in words, so 0xF1 << 1 = 482; the 29 data bytes fill 482..510, which
		// puts the count byte below at 511.
		fkpData.setPosition( defaultChpxDataOffsetInWords << 1 );
		fkpData.write( defaultChpxData );
		fkpData.writeByte( defaultEntryCount );
		
		return fkpData;
	}

	boolean doesBaseOverrideFormatExist()
	{
		return mUseBaseOverrideGrpprl;
	}

	void getBaseOverrideFormat( DataBuffer grpprl )
	{
		grpprl.setLength( 0 );
		mBaseOverrideGrpprl.setPosition( 0 );
		grpprl.write( mBaseOverrideGrpprl, mBaseOverrideGrpprl.getLength() );
	}

	void setBaseOverrideFormat( int fc ) throws EOFException
	{
		getGrpprlByOffset( fc, mBaseOverrideGrpprl );
		mUseBaseOverrideGrpprl = true;
	}
	
	void setBaseOverrideFormat( DataBuffer grpprl ) throws EOFException
	{
		grpprl.setPosition( 0 );
		mBaseOverrideGrpprl.setLength( 0 );
		mBaseOverrideGrpprl.write( grpprl, grpprl.getLength() );
		mUseBaseOverrideGrpprl = true;
	}
	
	void clearBaseOverrideFormat()
	{
		mBaseOverrideGrpprl.setLength( 0 );
		mUseBaseOverrideGrpprl = false;
	}
	
	/**
	 * Appends one range ending at fcEnd to the last page. Its formatting comes from the override
	 * grpprl, else from the range holding fcBase, else none when fcBase is -1.
	 */
	void addText( int fcEnd, int fcBase ) throws EOFException
	{
		final int headerSize = 5;
		int offsetBase = 0;
		int baseFkpIndex = 0;
		boolean baseChanged = false;
		boolean overrideFormat = false;
		int sizeNeeded,sizeAvailable;
		
		mLocalGrpprl.setLength( 0 );
		
		if( mUseBaseOverrideGrpprl )
		{
			mLocalGrpprl.write( mBaseOverrideGrpprl.getArray(), mBaseOverrideGrpprl.getArrayStart(), 
								 mBaseOverrideGrpprl.getLength() );
			overrideFormat = true;
		}
		else if( fcBase != -1 )
		{
			cacheFkpByOffset( fcBase );
			baseFkpIndex = mCachedBinTableIndex;
			int indexBase = getCachedFkpRangeIndex( fcBase );
			// A zero offset here means the base range has no grpprl.
			offsetBase = mCachedGrpprlOffsets[indexBase] << 1;
			getCachedGrpprl( offsetBase, mLocalGrpprl );
		}
		
		if( mLocalGrpprl.getLength() > 0 )
		{
			// Once sprms are removed the base grpprl can't be shared, so a filtered copy has to be
			// written.
			baseChanged = filterGrpprl( mLocalGrpprl ); // run over prms in the replacement, filter out invalid ones
		}
		
		//determine how much space we need so we know which fkp to cache
		int lastFkpIndex = mBinTablePages.size() - 1;
		cacheFkpByIndex( lastFkpIndex );
		
		if( overrideFormat || baseChanged )
		{
			// Each entry costs five bytes, a 4-byte FC and one offset byte; a grpprl adds its
			// length byte and its data.
			sizeNeeded = headerSize + (1 + mLocalGrpprl.getLength());
		}
		else if( offsetBase == 0 ) //empty, no common style
		{
			sizeNeeded = headerSize; //dont need grpprl
		}
		else if( baseFkpIndex == lastFkpIndex )
		{
			//if we are trying to base the final un-filled fkp, no new grpprl is needed
			sizeNeeded = headerSize;
		}
		else
		{
			//if we are basing from an fkp that isn't the last full one...
			//since this can be hit rarely, we'll make sure the previous grpprl can continue to exist
			//by placing a grpprl in this fkp even if it is empty
			sizeNeeded = headerSize + (1 + mLocalGrpprl.getLength());
		}
		
		sizeAvailable = getCachedFkpSizeAvailable();
		
		// A tie also starts a new page.
		if( sizeNeeded >= sizeAvailable )
		{
			//make a new fkp
			int previousRangeEnd = mCachedFCOffsets[mCachedNumRanges];
			createNewFkpAndPopulate( previousRangeEnd, fcEnd, mLocalGrpprl );
		}
		else
		{
			if( overrideFormat || baseChanged )
			{
				addFinalCachedFkpEntry( fcEnd, mLocalGrpprl, -1 );
			}
			else
			{
				if( mLocalGrpprl.getLength() == 0 )
				{
					addFinalCachedFkpEntry( fcEnd, null, 0 ); //nothing to add
				}
				else if( baseFkpIndex == lastFkpIndex )
				{
					// Offsets are page-relative, so reusing the base's offset only works inside
					// the same page.
					addFinalCachedFkpEntry( fcEnd, null, offsetBase ); //just add the entry with the base's range
				}
				else
				{
					//grpprl may not exist after rearranging (end position may change) so always create a new
					//one, even if it's empty
					addFinalCachedFkpEntry( fcEnd, mLocalGrpprl, -1 );
				}
			}
		}
	}
	
	/**
	 * Splits so that rangeStart..rangeEnd becomes one range, then sets its grpprl; rangeEnd must
	 * lie in the same range as rangeStart.
	 */
	void formatRange( int rangeStart, int rangeEnd, DataBuffer newGrpprl ) throws EOFException
	{
		int rangeIndex,fkpRangeStart,fkpRangeEnd;
		
		cacheFkpByOffset( rangeStart );
		rangeIndex = getCachedFkpRangeIndex( rangeStart );
		fkpRangeStart = mCachedFCOffsets[rangeIndex];
		fkpRangeEnd = mCachedFCOffsets[rangeIndex + 1];
		
		if( rangeStart != fkpRangeStart )
		{
			rangeIndex = splitCachedFkpRange( rangeIndex, rangeStart, rangeStart ); //will return new index of range
		}
		if( rangeEnd != fkpRangeEnd )
		{
			splitCachedFkpRange( rangeIndex, rangeStart, rangeEnd ); 
		}
		
		setCachedFkpGrpprl( rangeStart, newGrpprl );
	}
	
	/**
	 * Removes the listed sprms in place and returns true if any bytes went. i only advances past
	 * kept sprms, because a removal shifts the next sprm down to i. A trailing single byte is
	 * never read.
	 */
	private boolean filterGrpprl( DataBuffer grpprl ) throws EOFException
	{
		int origGrpprlSize = grpprl.getLength();
		int grpprlSize = origGrpprlSize;
		SprmValues sprmValues = new SprmValues();
		int sprm;
		int len;
		int i = 0;
		
		grpprl.setPosition( 0 );
		
		while( i < grpprlSize - 1 )
		{
			sprm = grpprl.readUnsignedShort();
			sprmValues.init( sprm );
			
			//check for panging sprms that we don't want
			len = 2 + SprmUtils.getSprmLength( sprm, grpprl, sprmValues.len );
			
			switch( sprm )
			{
				case 2048:
				case 2049:
				case 2050:
				case 2058:
				case 2108:
				case 2133:
				case 2134:
				case 18436:
				case 18439:
				case 18531:
				case 18535:
				case 26629:
				case 26638:
				case 26724:
				case 27139:
				case 27145:
				case 51799:
				case 51810:
					MemUtils.bufferRemove( grpprl, i, len );
					grpprlSize -= len;
					break;
				default:
					i += len;
			}
			
			grpprl.setPosition( i );
		}
		
		return grpprlSize != origGrpprlSize;
	}
	
	/**
	 * Same walk as filterGrpprl, with a shorter list.
	 */
	boolean removeTrackChangesFromGrpprl( DataBuffer grpprl ) throws EOFException
	{
		int origGrpprlSize = grpprl.getLength();
		int grpprlSize = origGrpprlSize;
		SprmValues sprmValues = new SprmValues();
		int sprm;
		int len;
		int i = 0;
		
		grpprl.setPosition( 0 );
		
		while( i < grpprlSize - 1 )
		{
			sprm = grpprl.readUnsignedShort();
			sprmValues.init( sprm );
			
			//check for panging sprms that we don't want
			len = 2 + SprmUtils.getSprmLength( sprm, grpprl, sprmValues.len );
			
			switch( sprm )
			{
				case 2048:
				case 2049:
				case 18436:
				case 18439:
				case 18531:
				case 18535:
				case 26629:
				case 26724:
				case 51799:
				case 51810:
					MemUtils.bufferRemove( grpprl, i, len );
					grpprlSize -= len;
					break;
				default:
					i += len;
			}
			
			grpprl.setPosition( i );
		}
		
		return grpprlSize != origGrpprlSize;
	}
	
	/**
	 * Puts the grpprl and its length byte just below the count byte, rounded down to even: a
	 * 5-byte grpprl gives 511 - 6 = 505, stored as 504 (offset byte 252). An empty grpprl stores
	 * offset 0.
	 */
	private void createNewFkpAndPopulate( int rangeStart, int rangeEnd, DataBuffer grpprl )
	{
		int grpprlLen = grpprl.getLength();
		
		int desiredOffset;
		if( grpprlLen == 0 )
		{
			desiredOffset = 0;
		}
		else
		{
			desiredOffset = 511 - (grpprlLen + 1);
		}
		if( desiredOffset % 2 != 0 )
		{
			desiredOffset--;
		}
		
		DataBuffer newData = createNewFkp( rangeEnd );
		
		newData.setPosition( 0 );
		newData.writeInt( rangeStart );
		newData.writeInt( rangeEnd );
		newData.writeByte( desiredOffset >> 1 );
		
		if( desiredOffset != 0 )
		{
			grpprl.setPosition( 0 );
			newData.setPosition( desiredOffset );
			newData.writeByte( grpprlLen );
			newData.write( grpprl, grpprlLen );
		}
		
		newData.setPosition( 511 );
		newData.writeByte( 1 ); //num entries is always 1 when creating new fkp when adding text 
	}
	
	private void addFinalCachedFkpEntry( int newFC, DataBuffer grpprl, int knownOffset )
	{
		int minGrpprlPosition = getCachedFkpMinGrpprlPosition();
		// n ranges use n+1 FCs, so slot n+1 is the next free FC. With n = 3 the new FC goes to 16,
		// the three offset bytes move from 16..18 to 20..22, and the new offset goes to 23.
		int newFCPos = (mCachedNumRanges + 1) << 2;
		int grpprlLen;
		
		if( grpprl == null )
		{
			grpprlLen = 0;
		}
		else
		{
			grpprlLen = grpprl.getLength();
		}
		
		MemUtils.bufferMemMove( mCachedFkp, newFCPos + 4, newFCPos, mCachedNumRanges );
		
		mCachedFkp.setPosition( newFCPos );
		mCachedFkp.writeInt( newFC );
		
		// -1 means write the given grpprl below the lowest existing one; any other value reuses
		// that byte offset, with 0 meaning no formatting.
		if( knownOffset == -1 )
		{
			//in this case, we are using the grpprl passed into this function
			if( grpprlLen == 0 )
			{
				knownOffset = 0;
			}
			else
			{
				knownOffset = minGrpprlPosition - (grpprlLen + 1);
			}
			if( knownOffset % 2 != 0 )
			{
				knownOffset--;
			}
		}

		mCachedFkp.setPosition( newFCPos + 4 + mCachedNumRanges );
		mCachedFkp.writeByte( knownOffset >> 1 );
		if( knownOffset != 0 && grpprl != null )
		{
			grpprl.setPosition( 0 );
			mCachedFkp.setPosition( knownOffset );
			mCachedFkp.writeByte( grpprlLen );
			mCachedFkp.write( grpprl, grpprlLen );
		}
		
		setCachedFkpEntryCount( mCachedNumRanges + 1 ); //also sets mCachedNumRanges
		// The cached page must be the last one, as addText arranges, since the bin table's last
		// end is moved to newFC.
		mBinTableOffsets.setElementAt( newFC, mBinTableOffsets.size() - 1 );
		mCachedFCOffsets[mCachedNumRanges] = newFC;
		mCachedGrpprlOffsets[mCachedNumRanges - 1] = knownOffset >> 1;
		
		mCachedFCEnd = newFC;
		markPageDirty( mCachedBinTableIndex );
	}
	
	/**
	 * Inserts splitFC after rangeIndex with the same grpprl offset, so both halves keep the old
	 * formatting. Needs five free bytes and splits the page until it has them. Returns the index
	 * of the range that starts at rangeFC.
	 */
	private int splitCachedFkpRange( int rangeIndex, int rangeFC, int splitFC	) throws EOFException
	{
		int newIndex, splitFCPosition, maxOffsetToMove, splitOffsetPosition, splitOffset;
		int i;
		//need space for the FC, the offset info, and copy of the grpprl
		int availableSize = getCachedFkpSizeAvailable();
		
		if( availableSize < 5 )
		{
			//we have to defragment and split fkp that the range was in
			while( availableSize < 5 )
			{
				splitCachedFkp();
				cacheFkpByOffset( rangeFC ); //must be called again, index will possibly be different since fkp split
				availableSize = getCachedFkpSizeAvailable();
			}
			
			rangeIndex = getCachedFkpRangeIndex( rangeFC );
		}
		
		//needs to be temporarily written one above its place since it needs to reference the old grpprl
		newIndex = rangeIndex + 1;
		splitFCPosition = newIndex << 2;
		splitOffsetPosition = ((mCachedNumRanges + 1) << 2) + newIndex;
		splitOffset = mCachedGrpprlOffsets[rangeIndex];
		
		//first move the FCs after the one we're splitting (accounting for space for the new fc)
		maxOffsetToMove = ((mCachedNumRanges + 1) << 2) + mCachedNumRanges;
		MemUtils.bufferMemMove( mCachedFkp, 
								splitFCPosition + 4, 
								splitFCPosition, 
								maxOffsetToMove - splitFCPosition );
		
		//then add new FC in its spot
		mCachedFkp.setPosition( splitFCPosition );
		mCachedFkp.writeInt( splitFC );
		
		for( i = mCachedNumRanges; i >= newIndex; i-- )
		{
			mCachedFCOffsets[i + 1] = mCachedFCOffsets[i];
		}
		mCachedFCOffsets[newIndex] = splitFC;
		
		//now move the offsets after the one we're splitting (accounting for space for the new offset)
		maxOffsetToMove += 4;
		// The FC array grew by 4, shifting the offset bytes up.
		splitOffsetPosition += 4;
		MemUtils.bufferMemMove( mCachedFkp, 
								splitOffsetPosition + 1, 
								splitOffsetPosition, 
								maxOffsetToMove - splitOffsetPosition );

		//then add new offset in its spot - it is always the same as the old one
		mCachedFkp.setPosition( splitOffsetPosition );
		mCachedFkp.writeByte( splitOffset );
		
		for( i = mCachedNumRanges - 1; i >= newIndex; i-- )
		{
			mCachedGrpprlOffsets[i + 1] = mCachedGrpprlOffsets[i];
		}
		mCachedGrpprlOffsets[newIndex] = splitOffset;
		
		setCachedFkpEntryCount( mCachedNumRanges + 1 ); //also sets mCachedNumRanges
		
		rangeIndex = (splitFC <= rangeFC)? (rangeIndex + 1) : rangeIndex;
		
		markPageDirty( mCachedBinTableIndex );
		
		return rangeIndex;
	}
}
