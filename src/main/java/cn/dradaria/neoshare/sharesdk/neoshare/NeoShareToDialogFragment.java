package cn.dradaria.neoshare.sharesdk.neoshare;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.im.WorkingMessageListActivity;
import cn.dradaria.neoshare.repository.UserRepository;
import cn.dradaria.neoshare.utils.LogUtils;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.KeyboardUtil;
import cn.dradaria.neoshare.view.ToastUtils;
import cn.dradaria.neoshare.widget.AvatarView;
import cn.dradaria.neoshare.widget.FeedCoverView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class NeoShareToDialogFragment extends DialogFragment
        implements View.OnClickListener {
    private AvatarView avatarView;
    private TextView nickView;
    private TextView signView;

    private FeedCoverView coverView;

    private LinearLayout layoutUser;
    private LinearLayout layoutOther;

    private EditText commentEdit;
    private TextView cancelButton;
    private TextView confirmButton;

    private TextView userNameView;
    private TextView otherTitleView;

    /**
     * Both are set once in onCreate from the arguments, and every later method dereferences them
     * without a null check, so the arguments must always carry both.
     */
    private NeoShareToMsg shareMsg;
    private User user;

    /**
     * The arguments must hold a NeoShareToMsg under "neoShareToMsg" and a User under "user". If a
     * fragment with this tag already exists, it is shown again with its old arguments and the new
     * args are ignored.
     */
    public static void showShareDialog(FragmentManager fragmentManager, Bundle args) {
        NeoShareToDialogFragment fragment = (NeoShareToDialogFragment) fragmentManager
                .findFragmentByTag("NeoShareToDialogFragment");

        if (null == fragment) {
            fragment = NeoShareToDialogFragment.newInstance(args);
        }

        fragment.show(fragmentManager, "NeoShareToDialogFragment");
    }

    private static NeoShareToDialogFragment newInstance(Bundle args) {
        NeoShareToDialogFragment dialogFragment = new NeoShareToDialogFragment();
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startCreateFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        // The keys here must match the ones the caller used when building the Bundle passed to
        // showShareDialog.
        shareMsg = getArguments().getParcelable("neoShareToMsg");
        user = getArguments().getParcelable("user");
        ActivityInfo.endCreateFragment(getClass().getName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog takes its style from getTheme(). Because it can't be cancelled by back press
        // or an outside tap, only the two buttons close it.
        Dialog dialog = new Dialog(getActivity(), getTheme());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public int getTheme() {
        return R.style.DailyBonusDialogTheme;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ActivityInfo.startTraceFragment(getClass().getName());
        View layoutView = inflater.inflate(R.layout.layout_neoshare_to_dialog, container, false);
        userNameView = (TextView) layoutView.findViewById(R.id.tv_user_name);
        layoutUser = (LinearLayout) layoutView.findViewById(R.id.view_user);
        nickView = (TextView) layoutView.findViewById(R.id.tv_user_nick);
        signView = (TextView) layoutView.findViewById(R.id.tv_user_sign);

        layoutOther = (LinearLayout) layoutView.findViewById(R.id.view_other);
        otherTitleView = (TextView) layoutView.findViewById(R.id.tv_other_title);
        coverView = (FeedCoverView) layoutView.findViewById(R.id.iv_cover);

        avatarView = (AvatarView) layoutView.findViewById(R.id.avatar);
        commentEdit = (EditText) layoutView.findViewById(R.id.et_comment);

        cancelButton = (TextView) layoutView.findViewById(R.id.btn_cancel);
        confirmButton = (TextView) layoutView.findViewById(R.id.btn_confirm);
        // Both buttons share one listener, and onClick tells them apart by view id.
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        // These two calls must come after every findViewById above, since both write to the view
        // fields.
        updateViewVisibility();
        bindContent();
        ActivityInfo.endTraceFragment(getClass().getName());
        return layoutView;
    }

    /**
     * USER shows the user block and the comment box. CARD shows the other block but hides its
     * title and the comment box. Every other type shows the other block with its title and the
     * comment box.
     */
    private void updateViewVisibility() {
        if (NeoShareToMsg.USER == shareMsg.type) {
            //user
            layoutUser.setVisibility(View.VISIBLE);
            layoutOther.setVisibility(View.GONE);
            commentEdit.setVisibility(View.VISIBLE);
        } else if (NeoShareToMsg.CARD == shareMsg.type) {
            layoutUser.setVisibility(View.GONE);
            layoutOther.setVisibility(View.VISIBLE);
            otherTitleView.setVisibility(View.GONE);
            commentEdit.setVisibility(View.GONE);//卡片没有说明
        } else {
            //other
            layoutUser.setVisibility(View.GONE);
            layoutOther.setVisibility(View.VISIBLE);
            commentEdit.setVisibility(View.VISIBLE);
        }
    }

    private void bindContent() {
        // Starts from user.getNickname() and prepends a prefix: share_dialog_prefix_1 for USER and
        // CARD, share_dialog_prefix_2 for all others.
        StringBuilder stringBuilderTitle = new StringBuilder(user.getNickname());
        if (NeoShareToMsg.USER == shareMsg.type || NeoShareToMsg.CARD == shareMsg.type) {
            stringBuilderTitle.insert(0, XApplication.getContext().getString(R.string.share_dialog_prefix_1));
        } else {
            stringBuilderTitle.insert(0, XApplication.getContext().getString(R.string.share_dialog_prefix_2));
        }
        userNameView.setText(stringBuilderTitle.toString());

        if (NeoShareToMsg.USER == shareMsg.type) {

            //user card
            ImageLoader.INSTANCE
                    .displayImage(getContext(), avatarView, shareMsg.imgUrl, ImageOptions.avatarOptions(), null);
            nickView.setText(shareMsg.title);
            signView.setText(shareMsg.subTitle);
            // Integer.parseInt throws NumberFormatException for a null or non-numeric level such
            // as "abc". The exception is only printed, so the avatar keeps whatever level it
            // already had.
            try {
                avatarView.setLevel(Integer.parseInt(shareMsg.level));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else if (NeoShareToMsg.CARD == shareMsg.type) {
            //card
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) coverView.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = CommonUtils.dipToPx(getContext(), 150);
            layoutParams.leftMargin = CommonUtils.dipToPx(getContext(), 20);
            layoutParams.rightMargin = CommonUtils.dipToPx(getContext(), 20);
            avatarView.setLayoutParams(layoutParams);
            // For a card, the image comes from extraText rather than imgUrl, which matches the
            // extraText passed to startFromNeoshareCard on confirm.
            coverView.setImageUrl(shareMsg.extraText);
        } else {
            //other card

            otherTitleView.setText(NeoShareToMsg.getCardTitle(shareMsg));
            // Feed covers also get the subType, so the cover view can render per feed kind; all
            // other types just load imgUrl.
            if (NeoShareToMsg.TYPE_FEED == shareMsg.type) {
                coverView.setState(shareMsg.imgUrl, shareMsg.subType);
            } else {
                coverView.setImageUrl(shareMsg.imgUrl);
            }
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // Removing this fragment first lets showShareDialog reuse an instance found by tag
            // without adding it twice. Any exception from either transaction is printed, and the
            // dialog is then simply not shown.
            manager.beginTransaction().remove(this).commitAllowingStateLoss();
            super.show(manager, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        CrashTrail.getInstance().onClickEventEnter(view, this);
        switch (view.getId()) {
            case R.id.btn_cancel:
                // The keyboard may be open for the comment box, so it is hidden before the dialog
                // goes away.
                KeyboardUtil.hideKeyboard(confirmButton);
                dismiss();
                break;
            case R.id.btn_confirm:
                //提交分享
                KeyboardUtil.hideKeyboard(confirmButton);
                // Dismissing first does not clear the view fields, so commentEdit can still be
                // read further down.
                dismiss();
                sendShareMessage();
                //构造分享消息
                Uri.Builder uriBuilder = new Uri.Builder()
                        .scheme("neoshare")
                        .authority("share")
                        .appendQueryParameter("type", String.valueOf(shareMsg.type))
                        .appendQueryParameter("id", shareMsg.id)
                        .appendQueryParameter("imgUrl", shareMsg.imgUrl)
                        .appendQueryParameter("title", shareMsg.title);
                if (NeoShareToMsg.USER == shareMsg.type) {
                    uriBuilder.appendQueryParameter("subTitle", shareMsg.subTitle);
                    uriBuilder.appendQueryParameter("level", shareMsg.level);
                }
                if (NeoShareToMsg.TYPE_TOPIC == shareMsg.type || NeoShareToMsg.TYPE_FEED == shareMsg.type) {
                    uriBuilder.appendQueryParameter("subType", String.valueOf(shareMsg.subType));
                }
                if (NeoShareToMsg.TYPE_ALBUM == shareMsg.type) {
                    uriBuilder.appendQueryParameter("subId", shareMsg.subId);
                }
                Uri shareUri = uriBuilder.build();
                String uriString = shareUri.toString();
                LogUtils.debug("NeoShareToDialogFragment", "uriString --> " + uriString);
                String comment = commentEdit.getText().toString();
                Activity activity = getActivity();
                // The host may already be finishing after the dismiss. In that case nothing is
                // launched, no toast appears, and only the user save above has happened.
                if (null != activity && !activity.isFinishing()) {
                    // Cards go out as the extraText image string without the URI or the comment,
                    // because the card layout has no comment box.
                    if (NeoShareToMsg.CARD == shareMsg.type) {
                        String imgstr = shareMsg.extraText;
                        WorkingMessageListActivity.startFromNeoshareCard(activity, user, imgstr);
                    } else {
                        WorkingMessageListActivity.startFromNeoshare(activity, user, uriString, comment);
                    }

                    // The host activity is closed after the chat screen starts, so the share flow
                    // ends on the chat screen.
                    activity.finish();
                    ToastUtils.showToast(R.string.share_dialog_success);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Persists the recipient user through UserRepository with a null second argument. The message
     * itself is handed to WorkingMessageListActivity in onClick.
     */
    private void sendShareMessage() {
        UserRepository dao = new UserRepository(XApplication.getContext());
        dao.saveUser(user, null);
    }

    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        // Each lifecycle override wraps the super call between the matching tracing start and end
        // calls, keeping the trace order start, super, end.
        ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(getClass().getName());
    }

    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
