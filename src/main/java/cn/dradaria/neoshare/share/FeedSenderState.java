/*
 * Base of a state machine for sending a feed, with one shared instance per stage, from init
 * through pre-processing, negotiation, posting and confirmation to completion. Each callback
 * covers one event in the send (auth, post, confirm, file upload, video encode or trim) and
 * receives the FeedSenderInfo it concerns. The base versions do nothing, so a state reacts only to
 * the events its subclass overrides. toString names the concrete state.
 */
package cn.dradaria.neoshare.share;

import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import cn.dradaria.neoshare.share.sender.FeedSenderCompletedState;
import cn.dradaria.neoshare.share.sender.FeedSenderConfirmingState;
import cn.dradaria.neoshare.share.sender.FeedSenderInitState;
import cn.dradaria.neoshare.share.sender.FeedSenderNegotiatedState;
import cn.dradaria.neoshare.share.sender.FeedSenderNegotiatingState;
import cn.dradaria.neoshare.share.sender.FeedSenderPostedState;
import cn.dradaria.neoshare.share.sender.FeedSenderPostingState;
import cn.dradaria.neoshare.share.sender.FeedSenderPreProcessedState;
import cn.dradaria.neoshare.share.sender.FeedSenderPreProcessingState;

public abstract class FeedSenderState {
    /**
     * Shared constants. The classes they instantiate are matched by type in toString, so a state
     * added here also needs a branch there.
     */
    public static final FeedSenderState INIT_STATE = new FeedSenderInitState();
    public static final FeedSenderState PRE_PROCESSING_STATE = new FeedSenderPreProcessingState();
    public static final FeedSenderState PRE_PROCESSED_STATE = new FeedSenderPreProcessedState();
    public static final FeedSenderState NEGOTIATING_STATE = new FeedSenderNegotiatingState();
    public static final FeedSenderState NEGOTIATED_STATE = new FeedSenderNegotiatedState();
    public static final FeedSenderState POSTING_STATE = new FeedSenderPostingState();
    public static final FeedSenderState POSTED_STATE = new FeedSenderPostedState();
    public static final FeedSenderState CONFIRMING_STATE = new FeedSenderConfirmingState();
    public static final FeedSenderState COMPLETED_STATE = new FeedSenderCompletedState();

    /**
     * Default no-op: an event that arrives in a state that does not override it is ignored.
     */
    public void onStart(FeedSenderInfo feedSenderInfo) {
    }

    public void onAuthSuccess(FeedSenderInfo feedSenderInfo) {
    }

    public void onAuthFailed(FeedSenderInfo feedSenderInfo, String errorCode) {
    }

    public void onPostSuccess(FeedSenderInfo feedSenderInfo) {

    }

    public void onPostFailed(FeedSenderInfo feedSenderInfo, String errorCode) {

    }

    public void onConfirmSuccess(FeedSenderInfo feedSenderInfo) {

    }

    public void onConfirmFailed(FeedSenderInfo feedSenderInfo, String errorCode) {

    }

    public void onUploaded(FileUploadResult uploadResult, FeedSenderInfo feedSenderInfo) {

    }

    public void onVideoEncoded(FeedSenderInfo feedSenderInfo) {

    }

    public void onVideoTrimmed(FeedSenderInfo feedSenderInfo) {

    }

    public void onVideoChangeFailed(FeedSenderInfo feedSenderInfo, String errorCode) {

    }

    /**
     * Any subclass not named below makes toString throw IllegalStateException, so printing or
     * concatenating such a state fails.
     */
    @Override
    public String toString() {
        String state;
        if (this instanceof FeedSenderInitState) {
            state = "FeedSenderInitState";
        } else if (this instanceof FeedSenderPreProcessingState) {
            state = "FeedSenderPreProcessingState";
        } else if (this instanceof FeedSenderPreProcessedState) {
            state = "FeedSenderPreProcessedState";

        } else if (this instanceof FeedSenderNegotiatingState) {
            state = "FeedSenderNegotiatingState";

        } else if (this instanceof FeedSenderNegotiatedState) {
            state = "FeedSenderNegotiatedState";

        } else if (this instanceof FeedSenderPostingState) {
            state = "FeedSenderPostingState";

        } else if (this instanceof FeedSenderPostedState) {
            state = "FeedSenderPostedState";

        } else if (this instanceof FeedSenderConfirmingState) {
            state = "FeedSenderConfirmingState";

        } else if (this instanceof FeedSenderCompletedState) {
            state = "FeedSenderCompletedState";

        } else {
            throw new IllegalStateException("illegal feedSender State");
        }

        return state;
    }

}
