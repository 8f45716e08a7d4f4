/*
 * Full-screen popup menu for one album comment, offering copy, report, delete and close over a
 * dimmed backdrop. The buttons shown depend on whether the signed-in user wrote the comment and on
 * the comment's state. Copy puts the text on the clipboard. Report sends a request and shows a
 * toast chosen from the response code. Delete first asks for confirmation in a dialog fragment and
 * then hands the comment to the listener. Each closing path runs an exit animation, and the popup
 * is dismissed only when the fade-out ends.
 */
package cn.dradaria.neoshare.album.widget;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;

import cn.dradaria.neoshare.ActivityStack;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.album.model.NeoAlbumComment;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.CommentCountRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.utils.MyDialogFragment;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class CommentOperateMenu extends PopupWindow implements OnClickListener {

    private static final String TAG = CommentOperateMenu.class.getSimpleName();
    private Context context;
    private View rootView;
    private View copyButton;
    private View reportButton;
    private View deleteButton;
    private View closeButton;

    private NeoAlbumComment comment;
    /**
     * May be null; deleteComment then does nothing.
     */
    private CommentDeleteListener listener;

    public CommentOperateMenu(Context context, NeoAlbumComment comment, CommentDeleteListener listener) {
        this.context = context;
        this.comment = comment;
        this.listener = listener;
        initView();
    }

    /**
     * Opens with the enter animation when hidden; when already showing it dismisses at once,
     * without the exit animation.
     */
    public void toggle(View parent) {
        if (!isShowing()) {
            showAtLocation(parent, Gravity.LEFT, 0, 0);
            animateIn();
        } else {
            dismiss();
        }
    }

    private void initView() {
        rootView = LayoutInflater.from(context).inflate(R.layout.comment_operate_dialog, null);
        copyButton = rootView.findViewById(R.id.comment_copy);
        reportButton = rootView.findViewById(R.id.comment_report);
        deleteButton = rootView.findViewById(R.id.comment_delete);
        closeButton = rootView.findViewById(R.id.comment_close);
        copyButton.setOnClickListener(this);
        reportButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        rootView.findViewById(R.id.alpha).setOnClickListener(this);

        // A comment whose user id matches the signed-in uid gets delete and no report; any other
        // comment gets report and no delete.
        if(AccountPrefs.getAppUid(context).equals(String.valueOf(comment.getUser().getId()))){
            reportButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
        }else{
            reportButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);
        }

        // Report is offered only for comments in state DONE or IDLE; for other states it stays
        // hidden even on other users' comments.
        if(comment.getState() != NeoAlbumComment.State.DONE && comment.getState() != NeoAlbumComment.State.IDLE){
            reportButton.setVisibility(View.GONE);
        }


        setContentView(rootView);
        // The popup fills the window so the dim backdrop covers the screen, and tapping the
        // backdrop closes the menu through onClick.
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable());
    }

    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, CommentOperateMenu.class);
        // Close always runs. Every other action, including the backdrop tap, runs only when
        // checkLoginAndNotify returns false.
        if(v.getId() == R.id.comment_close || !AccountPrefs.checkLoginAndNotify((Activity) null)) {
            switch (v.getId()) {
                case R.id.comment_copy:
                    copyComment();
                    break;
                case R.id.comment_report:
                    reportComment();
                    break;
                case R.id.comment_delete:
                    // The menu starts closing before the dialog appears, so the two are not on
                    // screen together.
                    closeMenu();
                    showDeleteDialog();
                    break;
                case R.id.comment_close:
                case R.id.alpha:
                    closeMenu();
                    break;

                default:
                    break;
            }
        }
    }


    private void showDeleteDialog() {
        // The dialog is attached to the activity on top of ActivityStack, not to the stored
        // context.
        Activity activity = ActivityStack.getInstance().getCurrentActivity();
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog");
        // Removes a fragment already shown under the "dialog" tag, so repeated requests don't
        // stack dialogs.
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        MyDialogFragment dialog = MyDialogFragment.newInstance(context.getString(R.string.delete_comment), context.getString(R.string.comfirm),context.getString(R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, CommentOperateMenu.class);
                deleteComment();
            }
        },new OnClickListener(){
            @Override public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, CommentOperateMenu.class);
            }
        });
        dialog.show(ft, "dialog");
    }

    private void deleteComment() {
        if(listener != null){
            listener.onDeleteComment(comment);
        }
    }

    private void reportComment() {
        new CommentCountRequest(comment.getId(), new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                // The callback assumes the response is an Integer code.
                handleReportResponse((Integer) response);
            }

            public void handleReportResponse(Integer code) {
                LogUtil2.logDebugTag(TAG, "response Code: " + code);
                int msgId = R.string.network_error;
                // Each listed code picks its own toast; any code not listed keeps the network
                // error message. The menu closes in every case.
                switch (code) {
                    case 0:
                        msgId = R.string.album_comment_report_success;
                        break;

                    case 5001:
                        msgId = R.string.album_comment_report_duplicate;
                        break;

                    case 900100:
                        msgId = R.string.album_comment_not_exist;
                        break;

                    case 1006:
                        msgId = R.string.album_comment_server_error;
                        break;

                    case 200002:
                        msgId = R.string.album_comment_delete_200002;
                        break;

                }
                ToastUtil.showToast(msgId);
                closeMenu();
            }

            @Override
            public void onFail(NetworkException e) {
                ToastUtil.showToast(R.string.network_error);
                closeMenu();
            }
        }).execute();
    }

    private void copyComment() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The comment's raw content is copied as plain text, and the menu then closes.
        ClipData clip = ClipData.newPlainText("copyText", comment.getContent());
        clipboard.setPrimaryClip(clip);
        ToastUtil.showToast(R.string.copy_link_succ);
        closeMenu();
    }

    /**
     * Closing always goes through the exit animation; dismiss happens in its end callback.
     */
    private void closeMenu() {
        animateOut();
    }


    private void animateIn() {
        View contentView = rootView.findViewById(R.id.content);
        Animation contentAnimIn = AnimationUtils.loadAnimation(context, R.anim.feedlist_more_dialog_enter_animation);
        contentAnimIn.setInterpolator(new AccelerateDecelerateInterpolator());
        // setFillAfter keeps the panel at its end position instead of snapping back when the
        // animation finishes.
        contentAnimIn.setFillAfter(true);
        contentView.startAnimation(contentAnimIn);


        AlphaAnimation alphaAnimation = new AlphaAnimation(0, .5F);
        alphaAnimation.setDuration(300);
        alphaAnimation.setFillAfter(true);
        View alphaView = rootView.findViewById(R.id.alpha);
        // The backdrop colour is set before the fade so it animates from clear to half opacity
        // over 300 ms.
        alphaView.setBackgroundColor(context.getResources().getColor(R.color.aa000000));
        alphaView.startAnimation(alphaAnimation);
    }

    private void animateOut() {
        View contentView = rootView.findViewById(R.id.content);
        Animation contentAnimOut = AnimationUtils.loadAnimation(context, R.anim.feedlist_more_dialog_exit_animation);
        contentAnimOut.setInterpolator(new AccelerateDecelerateInterpolator());
        contentAnimOut.setFillAfter(true);
        contentView.startAnimation(contentAnimOut);

        AlphaAnimation alphaAnimation = new AlphaAnimation(.5F, 0);
        alphaAnimation.setDuration(200);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setInterpolator(new AccelerateInterpolator());
        View alphaView = rootView.findViewById(R.id.alpha);
        alphaView.setBackgroundColor(context.getResources().getColor(R.color.aa000000));
        alphaView.startAnimation(alphaAnimation);

        // The listener is attached after startAnimation; this still works because the animation
        // starts on a later frame. dismiss follows the 200 ms fade.
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                CommentOperateMenu.this.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
    }

    /**
     * Callback that receives the comment once the user confirms deletion in the dialog.
     */
    public interface CommentDeleteListener {
        void onDeleteComment(NeoAlbumComment comment);
    }
}
