/*
 * Stores bookmark points as a point plex, with a 4-byte record per entry holding a limit index for
 * first-type plexes and no record for limit plexes. Once translateBookmarkPlex runs,
 * mTranslatedIndexes maps each entry to its slot in the translated output, with -1 for
 * header-domain entries, and insertAt and deleteAt keep that map in step. For the four plain
 * bookmark types, text inserts pass the edit CP one higher.
 */
package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.wtg.word.Fib;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;

import java.io.EOFException;

class Bkmk extends PointPlex
{
	private static final int FIRST_DATA_SIZE 	= 4;
	private static final int LIMIT_DATA_SIZE	= 0;

	private IntVector		mTranslatedIndexes;

	Bkmk( Fib fib, int type ) throws EOFException
	{
		super( fib, type, type == Fib.PLCF_BKF || type == Fib.PLCF_ATN_BKF || type == Fib.XML_BOOKMARK_F_PLEX ?
					FIRST_DATA_SIZE : LIMIT_DATA_SIZE );
	}

	/*
	 * Keeps the translated index list in step with inserted entries,
	 * if the plex has already been translated.
	 */
	public void insertAt( int index, int offset, Object data ) throws EOFException
	{
		if( mTranslatedIndexes != null )
		{
			// The new entry takes one past the last non-negative translated index before it, or 0
			// if there is none. For example, inserting at 3 into [0,1,-1,2] gives 2, and the old 2
			// becomes 3.
			int newTransIndex = 0;
			for( int i = 0; i < index; ++i )
				if( mTranslatedIndexes.elementAt( i ) >= 0 )
					newTransIndex = mTranslatedIndexes.elementAt( i ) + 1;
			if( index < mTranslatedIndexes.size() )
				updateTranslatedIndices( index, 1 );
			mTranslatedIndexes.insertElementAt( newTransIndex, index );
		}

		super.insertAt( index, offset, data );
	}

	public void deleteAt( int deleteIndex ) throws EOFException
	{
		if( mTranslatedIndexes != null )
		{
			updateTranslatedIndices( deleteIndex, -1 );
			mTranslatedIndexes.removeElementAt( deleteIndex );
		}

		super.deleteAt( deleteIndex );
	}

	void checkDocumentIntegrity() throws EOFException
	{
		int entryCount = getEntryCount();
		if( entryCount > 0 )
		{
			int desiredEnd;
			// The end point must equal the text count plus 2: the whole document's count for
			// PLCF_BKF and PLCF_BKL, and the main domain's count for other types. A mismatch is
			// overwritten.
			if( mType == Fib.PLCF_BKF || mType == Fib.PLCF_BKL )
				desiredEnd = mFib.getDocumentTextCount() + 2;
			else
				desiredEnd = mFib.getDomainTextCount( Fib.MAIN_DOMAIN ) + 2;
			if( getPointByIndex( entryCount, null ) != desiredEnd )
				setPointByIndex( entryCount, desiredEnd, null );
		}
	}

	IntVector translateBookmarkPlex( WordToGoFile file ) throws EOFException
	{
		IntVector translatedBookmarkIndexes;
		if( mOffsets == null )
			translatedBookmarkIndexes = null;
		else
		{
			int indexWithoutComment = -1, bookmarksInComments = 0;

			// PLCF_BKF and XML_BOOKMARK_F_PLEX offsets go to the start list; every other type goes
			// to the end list.
			if( mType == Fib.PLCF_BKF || mType == Fib.XML_BOOKMARK_F_PLEX )
				translatePlexOffsets( file.mBookmarkStartOffsets );
			else
				translatePlexOffsets( file.mBookmarkEndOffsets );

			if( mType == Fib.PLCF_BKF || mType == Fib.XML_BOOKMARK_F_PLEX )
			{
				// Run through again to write the bookmark limit indices;
				int count = mOffsets.size()-1;
				mData.setPosition( 0 );
				for( int i = 0; i < count; ++i )
				{
					if( mTranslatedIndexes.elementAt( i ) >= 0 )
					{
						// Store the translated limit index here.
						file.mBookmarkOffsetMap.writeShort( mData.readShort() - bookmarksInComments );
						mData.skipBytes( 2 );
					}
					else
					{
						if( indexWithoutComment == -1 )
							indexWithoutComment = i;
						++bookmarksInComments;
						mData.skipBytes( 4 );
					}
				}
			}
			translatedBookmarkIndexes = mTranslatedIndexes;
		}
		return translatedBookmarkIndexes;
	}

	/**
	 * Copies offsets domain by domain. Header and header-textbox entries get translated index -1
	 * and are dropped. The others are rebased onto the translated lengths of earlier non-header
	 * domains: if a non-header domain 0 ends at CP 100 and translates to 80, a domain 1 point at
	 * CP 105 becomes 85.
	 */
	private void translatePlexOffsets( IntVector translatedOffsets ) throws EOFException
	{
		// Run through all CPs in the PLC.
		int numEntries = mOffsets.size()-1;
		int prevOffset = 0, domain = 0, domainUntranslatedOffsetDiff = 0;
		int destIndex = 0;
		int[] sourceOffsets = mOffsets.getArray();
		// Sized for every entry first so destOffsets can be filled directly, then trimmed to
		// destIndex at the end.
		translatedOffsets.setSize( numEntries );
		int[] destOffsets = translatedOffsets.getArray();
		mTranslatedIndexes = new IntVector();
		for( int i = 0; i < numEntries; )
		{
			int domainEnd;
			// The header textbox domain runs to the end, so every remaining entry is consumed
			// there.
			if( domain == Fib.HEADER_TEXTBOX_DOMAIN )
				domainEnd = Integer.MAX_VALUE;
			else
				domainEnd = mFib.getDomainStartCP( domain+1 );

			// Entries in these domains are not translated.
			if( domain == Fib.HEADER_DOMAIN || domain == Fib.HEADER_TEXTBOX_DOMAIN )
			{
				for( ; i < numEntries; ++i )
				{
					if( sourceOffsets[i] >= domainEnd )
						break;
					mTranslatedIndexes.addElement( -1 );
				}
			}
			else
			{
				while( i < numEntries )
				{
					if( sourceOffsets[i] >= domainEnd )
						break;
					mTranslatedIndexes.addElement( destIndex );
					destOffsets[destIndex++] = sourceOffsets[i++] + domainUntranslatedOffsetDiff;
				}
				prevOffset += mFib.getTranslatedDomainTextCount( domain );
			}

			domainUntranslatedOffsetDiff = prevOffset - domainEnd;
			++domain;
		}
		translatedOffsets.setSize( destIndex );
	}

	//------------------------------------------------------------
	// For use with Bookmark First plexes.
	//------------------------------------------------------------

	int getLimitIndex( int firstIndex ) throws EOFException
	{
		mData.setPosition( mDataSize * firstIndex );
		return mData.readUnsignedShort();
	}

	/**
	 * For example, stored limits [0,1,2] with indexOfUpdate 1 and updateAmount 1 become [0,2,3].
	 */
	void updateLimitIndices( int indexOfUpdate, int updateAmount ) throws EOFException
	{
			int dataPos = 0;
			int entryCount = getEntryCount();
			for( int i = 0; i < entryCount; i++ )
			{
					mData.setPosition( dataPos );
					int limitIndex = mData.readUnsignedShort();
					if( limitIndex >= indexOfUpdate )
					{
							limitIndex += updateAmount;
							mData.setPosition( dataPos );
							mData.writeShort( limitIndex );
					}
					dataPos += FIRST_DATA_SIZE;
			}
	}

	/**
	 * Changes only indices greater than the one just before indexOfUpdate (or -1 at the start), so
	 * -1 entries never change.
	 */
	private void updateTranslatedIndices( int indexOfUpdate, int updateAmount )
	{
			int index;
			if( indexOfUpdate == 0 )
					index = -1;
			else
					index = mTranslatedIndexes.elementAt( indexOfUpdate - 1 );
			int[] translatedIndexes = mTranslatedIndexes.getArray();
			for( int i = indexOfUpdate; i < mTranslatedIndexes.size(); ++i )
			{
					if( translatedIndexes[i] > index )
							translatedIndexes[i] += updateAmount;
			}
	}

	public void addText( int cp, int addedText )
	{
		// For the four plain bookmark types the CP passed to PointPlex.addText is one higher than
		// the insertion point; other types pass cp unchanged.
		super.addText( allowStationaryOffsets() ? cp + 1 : cp, addedText );
	}

	boolean allowStationaryOffsets()
	{
		return mType == Fib.PLCF_BKF || mType == Fib.PLCF_BKL || mType == Fib.XML_BOOKMARK_F_PLEX
				|| mType == Fib.XML_BOOKMARK_L_PLEX;
	}

	/**
	 * Points from startCP through endCP are set to startCP, and later points are left for the
	 * caller to shift. For example, removing 10 to 15 moves points at 13 and 15 to 10, and the
	 * loop stops at the first point past 15.
	 */
	void removeSurroundingText( int startCP, int endCP )
	{
		int nextIndex = findNextPointForward( startCP );

		if( nextIndex == -1 )
			return;

		int pointCount = getEntryCount();
		for( ; nextIndex < pointCount; ++nextIndex )
		{
			int oldOffset = mOffsets.elementAt( nextIndex );
			if( oldOffset > endCP )
				break;
			if( (oldOffset > startCP && oldOffset <= endCP && allowStationaryOffsets())
				|| (oldOffset >= startCP && oldOffset <= endCP && !allowStationaryOffsets()) )
			{
				mOffsets.setElementAt( startCP, nextIndex );
			}
		}
	}
}
