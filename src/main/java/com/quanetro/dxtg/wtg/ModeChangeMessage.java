package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.Message;

/**
 * Message that is sent when the model changes modes.
 */

final class ModeChangeMessage implements Message {

	/**
	 * The old mode
	 */
	public int oldMode;

	/**
	 * The new mode
	 */
	public int newMode;

	@Override
	public int getType() {
		// Fixed type code that receivers use to tell this message apart.
		return WordToGoListenerDefines.MODE_CHANGE_MESSAGE;
	}
}
