// Stand-in (part of the phone box stand-in): one more part of the box's firmware. See the class comment.
package com.evdenex.stub;

/**
 * Stands for one more part of the phone box's firmware (settings, recordings, boot loader...), plugged
 * into the box stand-in {@link PhoneBox}.
 */
public interface BoxFeature {
	/**
	 * Handles one command frame the phone sent.
	 *
	 * @return the reply's parameters, starting with the status byte (0 = done), or null when this
	 * feature does not handle cmd
	 */
	byte[] handle(PhoneBox box, int cmd, byte[] params);

	/** The link to the phone went down. */
	default void onLinkDown(PhoneBox box) {
	}
}
