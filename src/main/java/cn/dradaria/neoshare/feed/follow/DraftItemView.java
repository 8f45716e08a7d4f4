/*
 * A draft row that shows the draft's first photo as a thumbnail and offers two actions. The pen
 * icon reopens the draft in ShareFeedNewActivity, and the delete icon asks for confirmation and
 * then removes the draft both locally and through PhotoRepository. Both actions read the
 * senderInfo most recently passed to bindSenderInfo.
 */
package cn.dradaria.neoshare.feed.follow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.draft.LocalDraftDeleter;
import cn.dradaria.neoshare.draft.PhotoRepository;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.presentation.widget.Dialog;
import cn.dradaria.neoshare.share.ShareFeedNewActivity;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;

public class DraftItemView extends LinearLayout implements View.OnClickListener {

	/**
	 * Both deleters are created lazily on the first confirmed delete and reused afterwards.
	 */
	private PhotoRepository serverDeleter;
	private LocalDraftDeleter localDeleter;
	private ImageView avatarView;
	private FeedSenderInfo senderInfo;
	/**
	 * Built once on the first delete click and reused. Its confirm handler reads the senderInfo
	 * field when it runs, so a later rebind deletes the newly bound draft.
	 */
	private Dialog dialog;

	public DraftItemView(Context context) {
		super(context);
		initViews();
	}

	public DraftItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	public DraftItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	private void initViews() {
		inflate(getContext(), R.layout.item_view_draft, this);
		findViewById(R.id.iv_pen).setOnClickListener(this);
		findViewById(R.id.iv_delete).setOnClickListener(this);
		avatarView = (ImageView) findViewById(R.id.iv_avatar);
	}

	/**
	 * Stores info even when it is null. The thumbnail is loaded only when there is at least one
	 * photo. Otherwise the image view keeps whatever it showed before, which matters when the row
	 * is reused.
	 */
	public final void bindSenderInfo(FeedSenderInfo info) {
		senderInfo = info;
		if (senderInfo != null && senderInfo.getPhotos() != null && senderInfo.getPhotos().size() != 0) {
			String path = "file:///" + ((Photo) senderInfo.getPhotos().get(0)).getLocalPath();
			ImageLoaderHolder.getLoader().displayImage(path, avatarView, CommonUtils.getDisplayOptions());
		}
	}

	@Override
	public void onClick(View v) {
		Context context = getContext();
		switch (v.getId()) {
			case R.id.iv_pen :
				Intent intent = new Intent(context, ShareFeedNewActivity.class);
				intent.putExtra("extra_from_draft", true);
				// The whole sender info is passed, and the flag marks the screen as opened from a
				// draft.
				intent.putExtra("extra_feed", senderInfo);
				context.startActivity(intent);
				break;
			case R.id.iv_delete :
				if (dialog == null) {
					dialog = new Dialog.DialogBuilder(getContext())
					.setMessage(R.string.dialog_msg_save_draft)
					.setButton(2, R.string.cancel, new View.OnClickListener() {
						@Override
						public void onClick(View v) {}
					}).setButton(1, R.string.comfirm, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// With nothing bound, confirming does nothing. Otherwise the same
							// draft id goes to the local deleter first and then to the repository.
							if (senderInfo != null) {
								if (localDeleter == null) {
									localDeleter = new LocalDraftDeleter(getContext());
								}
								localDeleter.delete(senderInfo.getDraftId());
								if (serverDeleter == null) {
									serverDeleter = new PhotoRepository(getContext());
								}
								serverDeleter.delete(senderInfo.getDraftId());
							}
						}
					}).build();
				}
				// The dialog is shown only when the context is an Activity. It is then cast to
				// FragmentActivity to reach the support fragment manager.
				if (getContext() instanceof Activity) {
					FragmentManager fm = ((FragmentActivity) getContext()).getSupportFragmentManager();
					dialog.show(fm);
				}
				break;
			default :
				break;
		}
	}

}
