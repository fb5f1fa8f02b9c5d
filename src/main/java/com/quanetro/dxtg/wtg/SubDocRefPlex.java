/*
 * A point plex that queues a DeleteItem tagged with its domain and the index on each deletion. It
 * then runs the base deletion.
 */
package com.quanetro.dxtg.wtg;

class SubDocRefPlex extends WordToGoPointPlex 
{

	private int mDomain;
	
	SubDocRefPlex() 
	{
		super();
	}
	
	void setDomain(int domain) {
	    mDomain = domain;
	}

	protected void deleteAt(int index, boolean wholeChar) {
	    
	    DeleteItem item = new DeleteItem();
	    // mDomain stays 0 until setDomain is called.
	    item.domain = mDomain;
	    item.index = index;
	    mDeleteQueue.addElement(item);
		super.deleteAt(index,wholeChar);		
	}
}
