package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.Message;

/**
 * Sent occassionally during pagination.
 */

public final class PaginationUpdateMessage implements Message {

	/**
	 * Percent of doc that's paginated.
	 */
	public int percent;
	
	/**
	 * If this is non-null, pagination is interrupted.
	 */
	public Throwable error;
	
	@Override
	public int getType() {
		// Fixed type code that receivers use to tell this message apart.
		return WordToGoListenerDefines.PAGINATION_UPDATE_MESSAGE;
	}
	
	void reset() {
		percent = 0;
		// Clearing error keeps a reused message from reporting an interruption.
		error = null;
	}
}
