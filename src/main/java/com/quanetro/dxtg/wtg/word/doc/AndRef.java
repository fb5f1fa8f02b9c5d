/*
 * Maintains the plex of comment reference points along with parallel structures: a bookmark-first
 * plex, a bookmark-limit plex and a bookmark ID table that record the text span each comment
 * covers, plus an extra table holding each comment's dttm. insertComment and removeText keep all
 * of them in step. deleteAt puts the matching comment text range on the shared delete queue. The
 * load, save and finalize methods handle each structure separately, and translatePlex writes
 * reference records to the output file with remapped author indices.
 */
package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.wtg.word.DomainRange;
import com.quanetro.dxtg.wtg.word.Fib;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;

import java.io.EOFException;
import java.util.Vector;

public class AndRef extends PointPlex
{
	/**
	 * Bytes per reference record: a first short, nine chars, an author short and eight more bytes,
	 * the last four of which hold the bookmark ID that getBookmarkID reads at offset 26.
	 */
	private static final int DATA_SIZE = 30;

	private Vector		mDeleteQueue;
	private RangePlex	mSubDocText;
	private Fib			mFib;

	private Bkmk			mBookmarkFirstPlex;
	private Bkmk			mBookmarkLimitPlex;
	private SttbfAtnbkmk	mBookmarkIDs;
	private AndRefExtra		mExtraData;

	public AndRef( Fib fib, int refType, Vector deleteQueue, RangePlex subDocText ) throws EOFException
	{
		super( fib, refType, DATA_SIZE );

		mDeleteQueue = deleteQueue;
		mSubDocText = subDocText;
		mFib = fib;

		// Ordinary comment references use the annotation bookmark plexes; any other refType uses
		// the XML comment start and end plexes.
		mBookmarkFirstPlex = new Bkmk( fib, refType == Fib.PLCF_AND_REF ? Fib.PLCF_ATN_BKF : Fib.XML_COMMENT_START_PLEX );
		mBookmarkLimitPlex = new Bkmk( fib, refType == Fib.PLCF_AND_REF ? Fib.PLCF_ATN_BKL : Fib.XML_COMMENT_END_PLEX );
		mBookmarkIDs = new SttbfAtnbkmk( fib );
		mExtraData = new AndRefExtra( fib );
	}

	public void load( DataBuffer parseData ) throws EOFException
	{
		super.load( parseData );
		// One 18-byte extra record per loaded entry, since mOffsets holds one more point than
		// there are entries; the buffer starts zero-filled.
		int size = (mOffsets.size()-1) * AndRefExtra.SIZE;
		mExtraData.load( new DataBuffer( new byte[size], 0, size, false ) );
	}

	public int insertComment( int startAuthorCP, int endAuthorCP, String authorInitials, int authorIndex, int dttm ) throws EOFException
	{
		if( getEntryCount() == 0 )
			create();

		// Create a data object for this comment.
		int index = getPointIndex( endAuthorCP );
		if( index < 0 )
			index = -( index + 1 );
		WdATRD commentRefData = new WdATRD();
		// The first char holds the initials length, capped at 9, and the initials follow it;
		// "ABCDEFGHIJK" stores 9 and then A through I.
		commentRefData.xstUsrInitl[0] = (char)Math.min( authorInitials.length(), 9 );
		for( int i = 0; i < commentRefData.xstUsrInitl[0]; ++i )
			commentRefData.xstUsrInitl[i+1] = authorInitials.charAt( i );
		commentRefData.ibst = (short)authorIndex;
		commentRefData.lTagBkmk = addCommentBookmark( startAuthorCP, endAuthorCP );

		// The reference record and its extra record go in at the same index, so the two tables
		// stay parallel.
		insertAt( index, endAuthorCP, commentRefData );
		mExtraData.insertEntry( index, dttm );

		return index;
	}

	/**
	 * Returns -1 for an empty span; otherwise it adds a first entry at startAuthorCP and a limit
	 * entry at endAuthorCP, and returns the ID that mBookmarkIDs assigns.
	 */
	private int addCommentBookmark( int startAuthorCP, int endAuthorCP ) 
			throws EOFException
	{
			int newBkmkID;

			// If the comment has no text, don't make a bookmark for it.
			if( startAuthorCP == endAuthorCP )
					newBkmkID = -1;
			else
			{
					// Create the bookmark plexes here, if none exist.
					if( mBookmarkFirstPlex.getEntryCount() == 0 )
					{
							mBookmarkIDs.create( true );
							mBookmarkFirstPlex.create();
							mBookmarkLimitPlex.create();
					}

					int index = mBookmarkFirstPlex.getPointIndex( startAuthorCP );
					if( index < 0 )
							index = -(index+1);
					newBkmkID = mBookmarkIDs.insertComment( index );

					int indexl = mBookmarkLimitPlex.getPointIndex( endAuthorCP );
					if( indexl < 0 )
							indexl = -(indexl+1);
					mBookmarkLimitPlex.insertAt( indexl, endAuthorCP, null );
					// Existing first entries pointing at indexl or later are bumped before the new
					// first entry is inserted; bumping afterwards would also shift the new entry's
					// own ibkl.
					mBookmarkFirstPlex.updateLimitIndices( indexl, 1 );

					WdBKF bookmarkF = new WdBKF();
					bookmarkF.ibkl = (short)indexl;
					bookmarkF.itcFirst = 0;
					mBookmarkFirstPlex.insertAt( index, startAuthorCP, bookmarkF );
			}
			return newBkmkID;
	}

	public void loadBookmarkFirst( DataBuffer parseData ) throws EOFException
	{
		mBookmarkFirstPlex.load( parseData );
	}

	public void loadBookmarkLimit( DataBuffer parseData ) throws EOFException
	{
		mBookmarkLimitPlex.load( parseData );
	}

	public void loadBookmarkIDs( DataBuffer parseData ) throws EOFException
	{
		mBookmarkIDs.load( parseData );
	}

	public void loadAndRefExtra( DataBuffer parseData ) throws EOFException
	{
		mExtraData.load( parseData );
	}

	public void checkDocumentIntegrity() throws EOFException
	{
		mBookmarkFirstPlex.checkDocumentIntegrity();
		mBookmarkLimitPlex.checkDocumentIntegrity();
	}

	public void finalizeThis() throws EOFException
	{
		super.finalizeThis();
		mBookmarkFirstPlex.finalizeThis();
		mBookmarkLimitPlex.finalizeThis();
		mBookmarkIDs.finalizeThis();
		mExtraData.finalizeThis();
	}

	public void saveBookmarkFirst( DataBuffer saveData )
	{
	    mBookmarkFirstPlex.save( saveData );
	}

	public void saveBookmarkLimit( DataBuffer saveData )
	{
	    mBookmarkLimitPlex.save( saveData );
	}

	public void saveBookmarkIDs( DataBuffer saveData )
	{
	    mBookmarkIDs.save( saveData );
	}

	public void saveAndRefExtra( DataBuffer saveData )
	{
	    mExtraData.save( saveData );
	}

	/**
	 * Does nothing when no plex was loaded or created. Each 30-byte record is written as its first
	 * short, nine chars and the author index widened to an int, mapped through
	 * translatedAuthorIndices when given; the last 8 bytes are skipped.
	 */
	public void translatePlex( WordToGoFile file, int[] translatedAuthorIndices ) throws EOFException
	{
		if( mOffsets != null )
		{
			super.translatePlex( file );

			int numEntries = mOffsets.size()-1;
			mData.setPosition( 0 );
			for( int i = 0; i < numEntries; ++i )
			{
				short spid = mData.readShort();
				file.mCommentRefData.writeShort( spid );
				for( int j = 0; j < 9; ++j )
					file.mCommentRefData.writeChar( mData.readChar() );
				int nAuthor = mData.readShort();
				if( translatedAuthorIndices != null )
					nAuthor = translatedAuthorIndices[nAuthor];
				file.mCommentRefData.writeInt( nAuthor );
				mData.skipBytes( 8 );
			}
		}
	}

	public void addText( int addCP, int textAdded )
	{
		super.addText( addCP, textAdded );

		// Bookmarks move only for insertions in the main domain.
		if( getEntryCount() > 0 && mFib.getDomain( addCP ) == Fib.MAIN_DOMAIN )
		{
			mBookmarkFirstPlex.addText( addCP, textAdded );
			mBookmarkLimitPlex.addText( addCP, textAdded );
		}
	}

	public void removeText( int startCP, int endCP ) throws EOFException
	{
		int offsetCount = getEntryCount(), lastDeleted = 0;
		int domain = mFib.getDomain( startCP );
		if( offsetCount > 0 )
		{
			// Remove all offsets with values between start and end.
			lastDeleted = findNextPointBackward( endCP );
			// Walks backward while points are at or after startCP. The bookmark ID is read before
			// deleteAt removes the record that holds it.
			while( offsetCount > 0 && lastDeleted >= 0 && getPointByIndex( lastDeleted, null ) >= startCP )
			{
				int bookmarkID = getBookmarkID( lastDeleted );
				deleteAt( lastDeleted );
				if( domain == Fib.MAIN_DOMAIN && bookmarkID != -1 )
					removeBookmark( bookmarkID );
				if( domain == Fib.MAIN_DOMAIN && mExtraData.hasData() )
					mExtraData.removeEntry( lastDeleted );
				--lastDeleted;
				--offsetCount;
			}
		}

		// With no references left the plex is cleared; otherwise the entries after the deleted run
		// move back by the removed length, for example by -5 when CPs 10 to 15 are removed.
		if( offsetCount == 0 )
			clear();
		else
			shiftPoints( lastDeleted+1, startCP - endCP );

		// Bookmark points inside the removed range first collapse to startCP, then points forward
		// of endCP shift back by the same length.
		if( domain == Fib.MAIN_DOMAIN )
		{
			mBookmarkFirstPlex.removeSurroundingText( startCP, endCP );
			int index = mBookmarkFirstPlex.findNextPointForward( endCP );
			if( index != -1 )
				mBookmarkFirstPlex.shiftPoints( index, startCP - endCP );

			index = mBookmarkLimitPlex.findNextPointForward( endCP );
			if( index != -1 )
				mBookmarkLimitPlex.shiftPoints( index, startCP - endCP );
		}
	}

	/**
	 * Queues the comment-domain range at the same index of mSubDocText before the reference is
	 * removed, while the index still names this comment.
	 */
	public void deleteAt( int index ) throws EOFException
	{
		DomainRange domainRange = new DomainRange();
		domainRange.domain = Fib.COMMENT_DOMAIN;
		mSubDocText.getRangeByIndex( index, domainRange, null );
		mDeleteQueue.addElement( domainRange );
		super.deleteAt( index );
	}

	private int getBookmarkID( int index ) throws EOFException
	{
		// For example, index 2 reads bytes 86 through 89.
		mData.setPosition( index * DATA_SIZE + 26 );
		return mData.readInt();
	}

	private void removeBookmark( int bookmarkID ) throws EOFException
	{
		int bookmarkIndex = findBookmark( bookmarkID );
		if( bookmarkIndex != -1 )
		{
			// Delete the associated bookmark limit
			int indexl = mBookmarkFirstPlex.getLimitIndex( bookmarkIndex );

			// Limit indices at or after indexl drop by one before the limit entry is deleted, so
			// each remaining first entry still points at its own limit.
			mBookmarkFirstPlex.updateLimitIndices( indexl, -1 );
			mBookmarkFirstPlex.deleteAt( bookmarkIndex );
			mBookmarkLimitPlex.deleteAt( indexl);
			mBookmarkIDs.removeEntry( bookmarkIndex);
			// No bookmarks remain so free this memory
			if( mBookmarkFirstPlex.getEntryCount() == 0 )
			{
					mBookmarkFirstPlex.clear();
					mBookmarkLimitPlex.clear();
					mBookmarkIDs.clear();
			}
		}
	}

	private int findBookmark( int bookmarkID ) throws EOFException
	{
		int bookmarkIndex = -1;
		int count = mBookmarkIDs.getCount();
		for( int i = 0; i < count; ++i )
		{
			if( mBookmarkIDs.getID( i ) == bookmarkID )
			{
				bookmarkIndex = i;
				break;
			}
		}

		return bookmarkIndex;
	}
}
