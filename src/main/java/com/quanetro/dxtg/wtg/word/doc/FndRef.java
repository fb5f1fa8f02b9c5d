package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.wtg.word.DomainRange;
import com.quanetro.dxtg.wtg.word.Fib;

import java.io.EOFException;
import java.util.Vector;

/**
 * This class represents the footnote reference plex in the Word file.
 */
public class FndRef extends PointPlex
{
	private final static int DATA_SIZE = 2;
	
	// We have a reference to the subdocument plex as we will have to
	// use this plex to get the ranges of deleted components.
	private RangePlex mSubDocText;
	
	// This vector holds a set of domain range objects that allow us
	// to get at plexes in those ranges when a footnote/endnote reference 
	// is deleted.
	private Vector mDeleteQueue;
	
	//-------------------------------------------------------------------
	// MAJOR PUBLIC ROUTINES
	//-------------------------------------------------------------------

	/**
	 * Default Constructor
	 */
	public FndRef(Fib fib, int type, Vector deleteQueue, RangePlex subDocText) throws EOFException
	{
		// Types 166 and 168 carry no per-entry data. All others carry DATA_SIZE bytes per entry.
		super(fib, 
			  type,
			  ((type != Fib.XML_FOOTNOTE_REF_PLEX) && (type != Fib.XML_ENDNOTE_REF_PLEX)) ? 
			    DATA_SIZE : 0);
		
		this.mDeleteQueue = deleteQueue;
		mSubDocText = subDocText;
	}
	
	/**
	 * Check the integrity of the footnote reference plex by ensuring that
	 * the end of the plex matches the end of the document text.
	 */
	public void checkDocumentIntegrity() throws EOFException
	{
		int entryCount = getEntryCount();
		
		// Make sure the last element in this plex matches the size of the
		// subdocument. 
		if (entryCount > 0)
		{
			// Compute the desired end from the document text.  Then get
			// the last element in the plex and see if it is the same value
			// or differs.
			int endDocPor = mFib.getDocumentTextCount() + 1;
			// Index entryCount addresses the end point after the last reference. It is forced to
			// the document text count + 1.
			int lastElement = getPointByIndex(entryCount, null);
			
			// If this plex does not match the end, move the end to the plex
			if (lastElement != endDocPor)
				setPointByIndex(entryCount, endDocPor, null);
		}
	}

	/**
	 * Delete the point at the given index
	 * 
	 * @param pointIndex index to delete
	 */
	@Override
	public void deleteAt(int pointIndex) throws EOFException
	{	
		DomainRange domainRange = new DomainRange();
		
		// Types not listed leave domain at its default value.
		switch (mType)
		{
		case Fib.PLCF_FND_REF:
		case Fib.XML_FOOTNOTE_REF_PLEX:
			domainRange.domain = Fib.FOOTNOTE_DOMAIN;
			break;
			
		case Fib.PLCF_END_REF:
		case Fib.XML_ENDNOTE_REF_PLEX:
			domainRange.domain = Fib.ENDNOTE_DOMAIN;
			break;
		}
		// The range is read before super.deleteAt removes the entry, so it still describes the
		// deleted reference's text.
		mSubDocText.getRangeByIndex(pointIndex, domainRange, null);
		
		// Add the domain range to the delete queue as we will use it to get
		// access to the document portions that were just deleted (due to this
		// footnote/endnote deletion).
		mDeleteQueue.addElement(domainRange);			
		
		// Do the normal deletion
		super.deleteAt(pointIndex);
	}
}
