/*
 * Shows one saved draft as a row with its first photo as a thumbnail, an edit button and a delete
 * button. setFeedSenderInfo stores the draft and loads its image. The edit click reopens the share
 * screen with that draft. The delete click goes through a confirmation dialog, and its confirm
 * button passes the draft's feed id to saveDraft and then to deleteDraft. Both repositories are
 * created on first use and kept afterwards.
 */
package cn.dradaria.neoshare.homepage.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.repository.FeedSenderRepository;
import cn.dradaria.neoshare.repository.PhotoDbRepository;
import cn.dradaria.neoshare.share.ShareFeedNewActivity;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import cn.dradaria.neoshare.utils.DialogUtils;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class DraftItemView extends LinearLayout implements View.OnClickListener {

    private ImageView avatarView;

    private Dialog deleteDialog;

    public DraftItemView(Context context) {
        super(context);
        initView();
    }

    public DraftItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public DraftItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * All three constructors share this step. It inflates the row layout into this view itself and
     * sends both button clicks to onClick, so the layout must contain iv_pen, iv_delete and
     * iv_avatar.
     */
    private void initView() {
        inflate(getContext(), R.layout.item_view_draft, this);
        findViewById(R.id.iv_pen).setOnClickListener(this);
        findViewById(R.id.iv_delete).setOnClickListener(this);
        avatarView = (ImageView) findViewById(R.id.iv_avatar);
    }

    /**
     * A null draft, a null photo list or an empty one leaves the avatar untouched, so a recycled
     * row can keep an earlier image. Otherwise the URL of the first photo is loaded.
     */
    public void setFeedSenderInfo(FeedSenderInfo senderInfo) {
        this.senderInfo = senderInfo;
        if (this.senderInfo != null && this.senderInfo.getPhotos() != null
                && this.senderInfo.getPhotos().size() != 0) {
            ImageLoader.INSTANCE.displayImage(getContext(), avatarView, this.senderInfo.getPhotos().get(0)
                    .getUrl(), ImageOptions.configOptions(null), null);
        }
    }

    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, DraftItemView.class);
        switch (v.getId()) {
            case R.id.iv_pen:
                // Opens the share editor flagged as coming from a draft and passes the current
                // senderInfo, which is null if no draft was set.
                Intent intent = new Intent(getContext(), ShareFeedNewActivity.class);
                intent.putExtra("extra_from_draft", true);
                intent.putExtra("extra_feed", senderInfo);
                getContext().startActivity(intent);
                break;
            case R.id.iv_delete:
                // The dialog is built at most once, and only when the view's context is an
                // Activity. Once it exists, this branch shows the stored instance.
                if(deleteDialog == null &&  getContext() instanceof Activity) {
                    deleteDialog = DialogUtils.newResourceDialog((Activity)getContext(),
                            R.string.dialog_msg_save_draft,
                            R.string.comfirm,
                            R.string.cancel,
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    CrashTrail.getInstance().onClickEventEnter(v, DraftItemView.class);
                                    // senderInfo is read when confirm is pressed, not when the
                                    // dialog was built, so the draft bound most recently is the
                                    // one acted on. The save call runs before the photos are
                                    // deleted.
                                    if(senderInfo != null) {
                                        saveDraft(senderInfo.getFeedId());
                                        deleteDraft(senderInfo.getFeedId());
                                    }
                                }
                            },
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    CrashTrail.getInstance().onClickEventEnter(v, DraftItemView.class);
                            }
                    });
                } else if(deleteDialog != null){
                    deleteDialog.show();
                }
        }
    }


    private FeedSenderRepository draftSaver;

    private PhotoDbRepository draftDeleter;

    /**
     * Holds the draft bound by setFeedSenderInfo. Both click handlers and the dialog's confirm
     * listener read it.
     */
    private FeedSenderInfo senderInfo;

    /**
     * Creates the FeedSenderRepository on the first call, then calls getFeedSenderCount with the
     * draft id and a null second argument.
     */
    private void saveDraft(String draftId) {
        if(draftSaver == null) {
            draftSaver = new FeedSenderRepository(getContext());
        }
        draftSaver.getFeedSenderCount(draftId, null);
    }

    /**
     * Creates the PhotoDbRepository on the first call, then deletes the photos stored under the
     * draft id.
     */
    private void deleteDraft(String draftId) {
        if(draftDeleter == null) {
            draftDeleter = new PhotoDbRepository(getContext());
        }
        draftDeleter.deletePhotos(draftId);
    }
}
