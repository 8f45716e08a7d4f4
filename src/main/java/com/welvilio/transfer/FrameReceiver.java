package com.welvilio.transfer;

/** Takes the frames of one stream of a connection, in the order they came. */
public interface FrameReceiver {

	void onFrame(TransferFrame frame);
}
