/*
 * Shows the daily check-in dialog for a DailyBonusCheckDoneModel that travels in the fragment
 * arguments and is read in onCreate. bindModel fills the cover page from that model. The calendar
 * icon switches to a calendar page, which a history request fills with marked days and streak
 * labels, and the back icon switches back. The check-in button first sends a check-in request, and
 * checkInPending keeps only one in flight. On success the returned reward fields are copied into
 * the same model and the signed state is redrawn. Once signed, the same button opens the
 * recommended item and closes the dialog.
 */
package cn.dradaria.neoshare.profile.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.album.view.AlbumDetailActivity;
import cn.dradaria.neoshare.circle.view.CircleDetailActivity;
import cn.dradaria.neoshare.circle.view.CircleTopicDetailActivity;
import cn.dradaria.neoshare.contest.ContestActivity;
import cn.dradaria.neoshare.credit.view.MyCreditActivity;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.bonus.DailyBonusRequest;
import cn.dradaria.neoshare.network.bonus.DailyBonusStatusRequest;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.profile.model.dailybonus.DailyBonusCheckDoneModel;
import cn.dradaria.neoshare.profile.model.dailybonus.DailyBonusCheckHistory;
import cn.dradaria.neoshare.repository.prefs.DailyBonusPrefs;
import cn.dradaria.neoshare.umeng.ReYunTracker;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.simplecalendar.SimpleCalendarView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class DailyBonusDialogFragment extends DialogFragment implements View.OnClickListener {

    private static final String TAG = "DailyBonusDialogFragment";
    /**
     * Tag the dialog is registered under in the FragmentManager; showIfNeeded looks it up by this
     * value so a second instance is not stacked on the first.
     */
    private static final String TAG_DIALOG = "DailyBonusDialogFragment";

    /**
     * Default streak label texts, indexed 0 to 2 in the same order as the three-day, seven-day and
     * month label views and the entries of the streak array from the history request;
     * setContinuityLabel restores these when a streak is not achieved.
     */
    private static final int[] continuityLabelIds = {
            R.string.daily_bonus_continuity_three,
            R.string.daily_bonus_continuity_seven,
            R.string.daily_bonus_continuity_month
    };

    private TextView titleText;
    private TextView sloganText;
    private ImageView coverImage;
    private ImageView closeButton;
    private ImageView calendarImage;
    private ImageView bonusBackImage;
    private LinearLayout coverLayout;
    private LinearLayout calendarLayout;
    private TextView checkInTipText;
    private TextView checkInButton;
    private SimpleCalendarView calendarView;
    private TextView continuityThreeText;
    private TextView continuitySevenText;
    private TextView continuityMonthText;
    private TextView makeCoinButton;

    /**
     * Must be non-null after onCreate, because bindModel and the click handlers dereference it. A
     * successful check-in updates its reward fields in place, so getModel then reflects the signed
     * state.
     */
    private DailyBonusCheckDoneModel bonusModel;
    /**
     * True while a check-in request is in flight, so repeated taps send nothing more; it is
     * cleared on failure, or when a result arrives while the fragment is still added.
     */
    private boolean checkInPending = false;

    /**
     * Shows a new dialog when none is registered under TAG_DIALOG. When one exists, it is left
     * alone only if its dialog is on screen and its model equals the given one. Otherwise the
     * existing fragment is shown again, still holding the model it was created with; the given
     * model is used here only for that comparison.
     */
    public static void showIfNeeded(FragmentManager fragmentManager, DailyBonusCheckDoneModel model) {
        Fragment fragment = fragmentManager.findFragmentByTag(TAG_DIALOG);
        if (fragment == null) {
            DailyBonusDialogFragment.newInstance(model).show(fragmentManager, TAG_DIALOG);
            NeoLog.debug(TAG, "SHOW UP 1");
            // These view events are tracked only for a newly created dialog, not when an existing
            // one is shown again.
            ReYunTracker.trackDailyBonusDialogView(XApplication.getContext());
            ReYunTracker.trackSignDialogExposure(XApplication.getContext());
        } else {
            if (((DailyBonusDialogFragment) fragment).getDialog() != null
                    && ((DailyBonusDialogFragment) fragment).getDialog().isShowing()) {
                DailyBonusCheckDoneModel tmpModel = ((DailyBonusDialogFragment) fragment).getModel();
                // A null on either side skips the equality check, so the existing dialog is shown
                // again.
                if (tmpModel != null && model != null) {
                    if (tmpModel.equals(model)) {
                        NeoLog.debug(TAG, "has show");
                        return;
                    }
                }
            }
            NeoLog.debug(TAG, "SHOW UP 2");
            ((DailyBonusDialogFragment) fragment).show(fragmentManager, TAG_DIALOG);
        }
    }

    /**
     * Packs the model into the arguments so it survives fragment recreation; onCreate reads it
     * back under the same "model" key.
     */
    public static DailyBonusDialogFragment newInstance(DailyBonusCheckDoneModel model) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("model", model);
        DailyBonusDialogFragment fragment = new DailyBonusDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Removes this fragment before showing it, so an instance that is already added can be shown
     * again under the tag. The removal is committed first, which orders it before the add
     * transaction that super.show commits. An exception from either step is printed and swallowed,
     * so the caller gets no signal when showing fails.
     */
    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        try {
            fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();
            super.show(fragmentManager, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startCreateFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        // A fragment created without newInstance has no arguments and fails here.
        bonusModel = getArguments().getParcelable("model");
        ActivityInfo.endCreateFragment(getClass().getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ActivityInfo.startTraceFragment(getClass().getName());
        View view = inflater.inflate(R.layout.layout_daily_bonus_check, container, false);

        titleText  = (TextView) view.findViewById(R.id.tv_title);
        sloganText = (TextView) view.findViewById(R.id.tv_slogan);
        coverImage = (ImageView) view.findViewById(R.id.iv_cover);
        closeButton = (ImageView) view.findViewById(R.id.iv_btn_close);
        calendarImage = (ImageView) view.findViewById(R.id.iv_calendar);
        bonusBackImage = (ImageView) view.findViewById(R.id.iv_bonus_back);
        coverLayout = (LinearLayout) view.findViewById(R.id.ll_daily_cover);
        calendarLayout = (LinearLayout) view.findViewById(R.id.ll_daily_calendar);
        checkInTipText = (TextView) view.findViewById(R.id.tv_check_in_tip);
        checkInButton = (TextView) view.findViewById(R.id.tv_check_in);
        calendarView = (SimpleCalendarView) view.findViewById(R.id.simple_calendar);
        continuityThreeText = (TextView) view.findViewById(R.id.tv_continuity_three);
        continuitySevenText = (TextView) view.findViewById(R.id.tv_continuity_seven);
        continuityMonthText = (TextView) view.findViewById(R.id.tv_continuity_month);
        makeCoinButton = (TextView) view.findViewById(R.id.tv_make_coin);

        // All five clickable views share this fragment's onClick, which dispatches on the view id.
        makeCoinButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        calendarImage.setOnClickListener(this);
        bonusBackImage.setOnClickListener(this);
        checkInButton.setOnClickListener(this);

        // Binding happens before the view is returned, so the dialog always opens on the cover
        // page with the model's texts.
        bindModel();
        ActivityInfo.endTraceFragment(getClass().getName());
        return view;
    }

    private void bindModel() {
        // INVISIBLE rather than GONE keeps the hidden calendar page's layout space, so swapping
        // pages does not resize the dialog.
        coverLayout.setVisibility(View.VISIBLE);
        calendarLayout.setVisibility(View.INVISIBLE);
        // Loads the recommended cover with full-colour ARGB_8888 decoding and no load listener.
        ImageLoader.INSTANCE.displayImage(
                getContext(),
                coverImage,
                bonusModel.recommendCover, ImageOptions.configOptions(Bitmap.Config.ARGB_8888), null
        );
        // recommendShowType 1, 2 and 3 select the morning, night and mid title; any other value
        // leaves textResId at -1, and the layout's own title text stays.
        int textResId = -1;
        if (bonusModel.recommendShowType == 1) {
            textResId = R.string.daily_bonus_duration_morning;
        } else if (bonusModel.recommendShowType == 2) {
            textResId = R.string.daily_bonus_duration_night;
        } else if (bonusModel.recommendShowType == 3) {
            textResId = R.string.daily_bonus_duration_mid;
        }
        if (textResId != -1) {
            titleText.setText(textResId);
        }
        sloganText.setText(bonusModel.recommendName);
        if (bonusModel.isSign) {
            showSignedState();
        } else {
            checkInButton.setText(R.string.daily_bonus_bt_sign);
            // Shows the current streak and the next day's count, capped at 5: continuitySignDays 3
            // gives (3, 4), while 5 gives (5, 5) and 7 gives (7, 5).
            String text = getString(R.string.daily_bonus_continuity_task_expect,
                    bonusModel.continuitySignDays, bonusModel.continuitySignDays + 1 > 5 ? 5 : bonusModel.continuitySignDays + 1);
            checkInTipText.setText(text);
            checkInTipText.setTextColor(ContextCompat.getColor(getContext(), R.color.afafaf));
        }
    }

    /**
     * Switches to the signed texts: the button label changes and the tip shows today's experience
     * in red. Because setText replaces the tip before anything is appended, calling this again
     * after a check-in does not duplicate the streak line.
     */
    private void showSignedState() {
        checkInButton.setText(R.string.daily_bonus_bt_look);
        String expText = getString(R.string.daily_bonus_sign_success, bonusModel.todayExperience);
        checkInTipText.setText(expText);
        checkInTipText.setTextColor(ContextCompat.getColor(getContext(), R.color.dd191d));
        // The streak line is added only when both the task code and its experience are non-zero.
        // Codes 10000024, 10000025 and 10000026 map to 3, 7 and 30 days; any other code leaves
        // totalDays at 0.
        if (bonusModel.continuitySignTask != 0 && bonusModel.continuitySignTaskExperience != 0) {
            int totalDays = 0;
            if (bonusModel.continuitySignTask == 10000024) {
                totalDays = 3;
            } else if (bonusModel.continuitySignTask == 10000025) {
                totalDays = 7;
            } else if (bonusModel.continuitySignTask == 10000026) {
                totalDays = 30;
            }
            String bonusText;
            // An experience of exactly 200 uses the one-month text with 200 as its value.
            // Otherwise the days and experience fill the general text, so task 10000025 with 50
            // experience shows 7 days and 50.
            if (bonusModel.continuitySignTaskExperience == 200) {
                bonusText = getString(R.string.daily_bonus_continuity_one_month_task,
                        200);
            } else {
                bonusText = getString(R.string.daily_bonus_continuity_task,
                        totalDays, bonusModel.continuitySignTaskExperience);
            }
            checkInTipText.append("\n");
            checkInTipText.append(bonusText);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The anonymous subclass gives onBackPressed an empty body. Together with the two cancel
        // flags below, this keeps the dialog open until a click handler calls dismiss: close,
        // make-coin, or check-in once signed.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                //do nothing;
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * onCreateDialog passes this style to the Dialog it builds, so the custom theme applies to the
     * window.
     */
    @Override
    public int getTheme() {
        return R.style.DailyBonusDialogTheme;
    }

    @Override
    public void onClick(View v) {
        // Records the click with CrashTrail before dispatching on the view id.
        CrashTrail.getInstance().onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.iv_calendar:
                // The history is requested again on every tap of the calendar icon, not cached.
                coverLayout.setVisibility(View.INVISIBLE);
                calendarLayout.setVisibility(View.VISIBLE);
                loadCalendar();
                break;
            case R.id.tv_make_coin:
                Activity activity = getActivity();
                // MyCreditActivity opens only when checkLoginAndNotify returns false; the dialog
                // is dismissed in either case.
                if (!AccountPrefs.checkLoginAndNotify(activity)) {
                    Intent intent = new Intent();
                    intent.setClass(activity, MyCreditActivity.class);
                    activity.startActivity(intent);
                    ReYunTracker.trackMakeCoinFromSignInClick(XApplication.getContext());
                }
                dismiss();
                break;
            case R.id.tv_check_in:
                // Before signing, the dialog stays open so the check-in result can redraw the tip
                // and button in place.
                if (bonusModel.isSign) {
                    openRecommendTarget();
                    dismiss();
                } else {
                    if (!checkInPending) {
                        requestCheckIn();
                        // The check-in event is tracked only when a request is actually started.
                        ReYunTracker.trackDailyBonusCheckIn(getContext());
                    }
                }
                break;
            case R.id.iv_bonus_back:
                // Returns to the cover page without touching the loaded calendar data.
                coverLayout.setVisibility(View.VISIBLE);
                calendarLayout.setVisibility(View.INVISIBLE);
                break;
            case R.id.iv_btn_close:
                dismiss();
                break;
            default:
        }
    }

    private void loadCalendar() {
        ReYunTracker.trackSignListView(getContext());
        // The success result is cast to DailyBonusCheckHistory. A failure only shows a toast and
        // leaves the calendar and labels as they were.
        DailyBonusRequest request = new DailyBonusRequest(new ResultCallback() {
            @Override
            public void onSuccess(Object o) {
                onCalendarLoaded((DailyBonusCheckHistory) o);
            }

            @Override
            public void onFail(NetworkException e) {
                ToastUtil.showToast(R.string.network_error);
            }

            public void onCalendarLoaded(DailyBonusCheckHistory history) {
                // The response may arrive after the dialog is gone, so views are touched only
                // while the fragment is still added; a null history is ignored.
                if (isAdded() && history != null) {
                    updateContinuityLabels(history.checkContinuityMap);
                    // Passes the checked-day map and the history's day of month to the calendar
                    // view for marking.
                    calendarView.setMarkedDays(history.checkDoneDayMap, history.getDayOfMonth());
                }
            }
        });
        request.execute();
    }

    /**
     * Expects at least three entries, where 1 marks an achieved streak for three days, seven days
     * and a month, in that order; a null array leaves the labels unchanged.
     */
    private void updateContinuityLabels(int[] datas) {
        if (datas != null) {
            setContinuityLabel(continuityThreeText, datas[0] == 1, 0);
            setContinuityLabel(continuitySevenText, datas[1] == 1, 1);
            setContinuityLabel(continuityMonthText, datas[2] == 1, 2);
        }
    }

    /**
     * An achieved streak shows the achieved text in red over the shape background. Otherwise the
     * default label at that index returns in white, and resource 0 removes any background set
     * earlier.
     */
    private void setContinuityLabel(TextView textView, boolean achieved, int index) {
        if (achieved) {
            textView.setText(R.string.daily_bonus_achieve);
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.cff4e4e));
            textView.setBackgroundResource(R.drawable.bg_continuity_type_shape);
        } else {
            textView.setText(continuityLabelIds[index]);
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            textView.setBackgroundResource(0);
        }
    }

    private void requestCheckIn() {
        ReYunTracker.trackSignInDialogView(getContext());
        // The callback copies four fields of the result into bonusModel rather than replacing it,
        // so the recommendation fields and currentTime from the original model are kept.
        ApiRequest<DailyBonusCheckDoneModel> request = new DailyBonusStatusRequest(new ResultCallback() {
            @Override
            public void onSuccess(Object o) {
                onCheckInResult((DailyBonusCheckDoneModel) o);
            }

            @Override
            public void onFail(NetworkException e) {
                // Cleared on failure so the user can tap check-in again.
                checkInPending = false;
                ToastUtil.showToast(R.string.network_error);
            }

            public void onCheckInResult(DailyBonusCheckDoneModel model) {
                if (isAdded()) {
                    // A null or unsigned result changes nothing but still clears the pending flag
                    // below, so the button works again.
                    if (model != null && model.isSign) {
                        bonusModel.isSign = true;
                        bonusModel.todayExperience = model.todayExperience;
                        bonusModel.continuitySignTask = model.continuitySignTask;
                        bonusModel.continuitySignTaskExperience = model.continuitySignTaskExperience;
                        showSignedState();
                        // Persists the signed flag and the original model's currentTime as the
                        // sign time, then broadcasts the MODIFY_PROFILE_INFO_ALL action.
                        DailyBonusPrefs.setSigned(getContext(), true);
                        DailyBonusPrefs.setSignTime(getContext(), bonusModel.currentTime);
                        getContext().sendBroadcast(new Intent("cn.dradaria.neoshare.profile.MODIFY_PROFILE_INFO_ALL"));
                    }
                    checkInPending = false;
                }
            }
        });
        // Set before execute, so any tap that arrives before the callback is already blocked.
        checkInPending = true;
        request.execute();
    }

    /**
     * Opens the screen for recommendObjectType 1 to 7, using recommendObjectId as its extra. The
     * id is passed on as a string, and types 3, 4 and 7 parse it back to an integer. Any other
     * type only logs, and the caller still dismisses the dialog.
     */
    private void openRecommendTarget() {
        ReYunTracker.trackDailyBonusChoiceView(getContext());
        final Context context = getContext();
        ReYunTracker.trackSignSelectedView(context);
        String param = String.valueOf(bonusModel.recommendObjectId);
        switch (bonusModel.recommendObjectType) {
            case 1:
                Intent feedIntent = new Intent(context, FeedDetailActivity.class);
                feedIntent.putExtra("feed_id", param);
                context.startActivity(feedIntent);
                break;
            case 2:
                ProfileInfoFragmentActivity.start(context, param);
                break;
            case 3:
                // Type 3 builds a NeoLabel of type hot_tag and lets it open its own detail screen.
                NeoLabel label = new NeoLabel();
                label.setId(Integer.parseInt(param));
                label.setType("hot_tag");
                label.showLabelDetailActivity(context);
                break;
            case 4:
                Intent contestIntent = new Intent(context, ContestActivity.class);
                contestIntent.putExtra("action_id", Integer.parseInt(param));
                context.startActivity(contestIntent);
                break;
            case 5:
                Intent topicIntent = new Intent(context, CircleTopicDetailActivity.class);
                topicIntent.putExtra("subject", param);
                context.startActivity(topicIntent);
                break;
            case 6:
                Intent circleIntent = new Intent(context, CircleDetailActivity.class);
                circleIntent.putExtra("circle_id", param);
                context.startActivity(circleIntent);
                break;
            case 7:
                Intent albumIntent = new Intent(context, AlbumDetailActivity.class);
                albumIntent.putExtra("neo_album_id", Integer.valueOf(param));
                context.startActivity(albumIntent);
                break;
            default:
                NeoLog.debug(TAG, "goToRecommendModule unsupported objectType");
        }
    }

    /**
     * Read by showIfNeeded to compare an existing dialog's model with a new one.
     */
    public DailyBonusCheckDoneModel getModel() {
        return bonusModel;
    }

    /**
     * The lifecycle overrides wrap the superclass calls with ActivityInfo trace calls and add no
     * other behaviour.
     */
    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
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
