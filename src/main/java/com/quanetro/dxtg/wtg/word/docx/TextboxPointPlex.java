/*
 * A point plex of 22-byte textbox records. Deleting a record also queues the text range of that
 * textbox for removal.
 */
package com.quanetro.dxtg.wtg.word.docx;

import com.quanetro.dxtg.wtg.word.DomainRange;
import com.quanetro.dxtg.wtg.word.Fib;
import com.quanetro.dxtg.wtg.word.doc.PointPlex;
import com.quanetro.dxtg.wtg.word.doc.WdTXBXS;

import java.io.EOFException;
import java.util.Vector;

class TextboxPointPlex extends PointPlex
{
	private static final int DATA_SIZE = 22;
	private Vector mDeleteQueue;
	private TextboxRangePlex mSubDocText;

	TextboxPointPlex(Fib fib, int dataType, Vector deleteQueue,
		TextboxRangePlex subDocText) throws EOFException
	{
		super(fib, dataType, DATA_SIZE);
		mDeleteQueue = deleteQueue;
		mSubDocText = subDocText;
	}

	public void deleteAt(int deleteIndex) throws EOFException
	{
		DomainRange range = new DomainRange();
		WdTXBXS txbxs = new WdTXBXS();
		range.domain = Fib.TEXTBOX_DOMAIN;

		// The record is read before super.deleteAt removes it, because its lid is needed to find
		// the textbox's text range.
		getPointByIndex(deleteIndex, txbxs);
		mSubDocText.getTextboxRangeByID(txbxs.lid, range);
		// The range goes onto the queue shared with the constructor's caller and is not deleted
		// here.
		mDeleteQueue.addElement(range);
		mSubDocText.resetDataAfterDeletion(txbxs.lid);
		super.deleteAt(deleteIndex);
	}
}
