package com.quanetro.dxtg.common;

/**
 * All broadcast messages must be derived from this interface.
 */
public interface Message
{
	/**
	 * Get the type of the message.
	 * @return The message type.
	 */
	int getType();
}
