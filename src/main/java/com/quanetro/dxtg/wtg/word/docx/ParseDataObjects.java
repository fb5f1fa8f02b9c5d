package com.quanetro.dxtg.wtg.word.docx;

import com.quanetro.dxtg.common.XmlContentTypesPart;
import com.quanetro.dxtg.common.XmlUtils;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.wtg.word.doc.AndRef;
import com.quanetro.dxtg.wtg.word.doc.BkmkMgr;
import com.quanetro.dxtg.wtg.word.doc.FndRef;
import com.quanetro.dxtg.wtg.word.doc.PointPlex;
import com.quanetro.dxtg.wtg.word.doc.RangePlex;

import java.util.Vector;

/**
 * Parse state shared by the part translators during one document translation. The plex fields stay
 * null until their part is parsed. The ID vectors keep entries in the order encountered so they
 * can be sorted, mapped or replaced afterwards. The max ID fields start null and only grow through
 * the helpers below.
 */
class ParseDataObjects {

	//
	//	Data Objects	
	//

	/**	The field data for the current part */
	DataBuffer fieldData;

	/**	URLs of HYPERLINK fields */
	Vector fieldUrls;
	
	/**	Offset into 'fieldData' of field instructions */
	IntVector fieldOffsets;
	
	/**	Field nesting level */
	int fieldNesting;

	/**	An empty ref plex for the footnotes part, null before parsing a footnote part */
	FndRef footnotesRefPlex;

	/**	An empty text plex for the footnotes part, null before parsing a footnote part */
	RangePlex footnotesTxtPlex;

	/**	An empty ref plex for the endnotes part, null before parsing an endnote part */
	FndRef endnotesRefPlex;

	/**	An empty text plex for the endnotes part, null before parsing an endnote part */
	RangePlex endnotesTxtPlex;

	/**	An empty ref plex for the comments part, null before parsing a comment part */
	AndRef commentsRefPlex;

	/**	An empty text plex for the comments part, null before parsing a comment part */
	RangePlex commentsTxtPlex;
	
	/**	An empty ref plex for the textboxes part, null before parsing a textboxes part */
	PointPlex textboxesRefPlex;

	/**	An empty text plex for the textboxes part, null before parsing a textboxes part */
	RangePlex textboxesTxtPlex;

	/**	Destination of inserted paragraph marks */
	TrackedText trackInsert;

	/**	Destination of deleted paragraph marks */
	TrackedText trackDelete;

	/**	Bookmark manager */
	BkmkMgr bookmarkManager;

	/**	Graphic target(s) */
	Vector graphicTargets;

	/**	Buffered binary data for graphics */
	DataBuffer graphicData;
	
	/**	Offsets in the main data stream to overwrite with drawing offsets */
	IntVector graphicOffsets;

	/**	The maximum track changes ID value found */
	byte[] maxTrackChangesId;

	/**	The maximum comment ID value found */
	byte[] maxCommentId;

	/**	Content types parsed from [Content_Types].xml */
	XmlContentTypesPart contentTypes;

	/**
	 *	Saves a footnote ID for later sorting
	 */
	Vector footnoteIDs = new Vector();

	/**
	 *	Saves an endnote ID for later sorting
	 */
	Vector endnoteIDs = new Vector();

	/**
	 *	Saves the IDs of comments encountered in the order in which
	 *	they are defined in comments.xml
	 */
	Vector commentIDs = new Vector();


	/**
	 *	Saves the comment reference's associated translated text range
	 *	for future retrieval.
	 */
	Vector commentRefMappings = new Vector();

	/**	Saves bookmark IDs for later replacement */
	Vector bookmarkIDs = new Vector();

	//
	// Text boxes
	//
	
	/**	Start of each text box in the ranges text plex */
	IntVector textboxStarts = new IntVector();

	/**	Length of each text box in the ranges text plex */
	IntVector textboxLens = new IntVector();
	
	/**	Text flow of each text box */
	IntVector textboxTextFlow = new IntVector();

	/**	List indexes for last abstract number definitions visited */
	IntVector abstractListIndexes = new IntVector();

	//
	// Helpers to maintain max IDs.
	//
	void checkMaxCommentId(byte[] id) {
		// The stored maximum is replaced whenever XmlUtils.isIntValGreaterThan(maxCommentId, id)
		// returns true. On the first call the stored value is still null.
		if (XmlUtils.isIntValGreaterThan(maxCommentId, id))
			maxCommentId = Arrays.copy(id);
	}
	
	/**
	 * This follows the same rule as checkMaxCommentId, applied to track changes IDs.
	 */
	void checkMaxTrackId(byte[] id) {
		if (XmlUtils.isIntValGreaterThan(maxTrackChangesId, id))
			maxTrackChangesId = Arrays.copy(id);
	}
	
}
