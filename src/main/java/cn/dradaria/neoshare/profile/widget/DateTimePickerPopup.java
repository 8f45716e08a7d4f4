/*
 * Shows a full-screen popup with date, hour and minute wheels over a dimming backdrop and reports
 * a confirmed time as the three selected labels joined into one string. The constructor inflates
 * the layout, configures the window and fills the wheels. showPopup opens it with a slide-in and a
 * fade-in, and each click that closes it plays the exit animation, whose fade-out end dismisses
 * the window. Confirming parses the joined string and, when it lies after the current time, shows
 * a toast and keeps the popup open. selectedDateIndex keeps the last confirmed date position so
 * setCurrentSelection can restore it on a later opening.
 */
package cn.dradaria.neoshare.profile.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.profile.date.DateUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.wheel.ArrayWheelAdapter;
import cn.dradaria.neoshare.view.wheel.WheelView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.Date;
import java.util.List;

@Instrumented
public class DateTimePickerPopup extends PopupWindow implements View.OnClickListener {

    private static final String TAG = DateTimePickerPopup.class.getSimpleName();

    private Context context;

    /**
     * The same object as context, cast so showPopup can check isFinishing before showing.
     */
    private Activity activity;

    /**
     * Date labels in wheel order; the last entry is the default selection after setup and after
     * textView_cancel.
     */
    private List<String> dates;

    private View contentView;

    private View contentLayout;

    private View cancelTextView;

    private View cancelButton;

    private View confirmButton;

    private WheelView hourWheel;

    private WheelView minuteWheel;

    private WheelView dateWheel;

    /**
     * Optional; every notification checks it for null, so the popup works without a listener.
     */
    private DateSelectListener listener;

    /**
     * Date wheel position of the last confirmation, reset to the last entry by textView_cancel and
     * reapplied by setCurrentSelection; hour and minute positions are not kept here and must be
     * passed in.
     */
    private int selectedDateIndex;


    /**
     * onDateConfirmed only receives times that are not after now; onCancel fires only for
     * textView_cancel, not for tv_cancel or a tap on the backdrop.
     */
    public interface DateSelectListener {
        void onDateConfirmed(String value);
        void onCancel();
    }

    public DateTimePickerPopup(Context context, List<String> dates) {
        this.context = context;
        // Throws ClassCastException unless the given context is an Activity.
        this.activity = (Activity) this.context;
        this.dates = dates;
        initViews();
    }

    public void setListener(DateSelectListener listener) {
        this.listener = listener;
    }

    private void initViews() {
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_feedback_date_picker, null);
        contentLayout = contentView.findViewById(R.id.layout_content);
        cancelTextView = contentView.findViewById(R.id.textView_cancel);
        cancelButton = contentView.findViewById(R.id.tv_cancel);
        confirmButton = contentView.findViewById(R.id.tv_confirm);
        dateWheel = (WheelView) contentView.findViewById(R.id.wheel_view_date);
        hourWheel = (WheelView) contentView.findViewById(R.id.wheel_view_hour);
        minuteWheel = (WheelView) contentView.findViewById(R.id.wheel_view_minute);

        dateWheel.setCenterAlphaRect(true);
        hourWheel.setCenterAlphaRect(true);
        minuteWheel.setCenterAlphaRect(true);
        cancelTextView.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        // A tap on the alpha backdrop closes the popup the same way tv_cancel does.
        contentView.findViewById(R.id.alpha).setOnClickListener(this);
        setupPopupWindow();
        setupWheels();
    }

    private void setupWheels() {
        int count = dates.size();
        // The local array shadows the dates field; it is sized to the list so toArray fills it
        // instead of allocating a new one.
        String[] dates = new String[count];
        dateWheel.setAdapter(new ArrayWheelAdapter<String>(this.dates.toArray(dates)));
        dateWheel.setVisibleItems(5);
        // Starts on the last date; with 5 dates the wheel opens at index 4.
        dateWheel.setCurrentItem(count-1);
        selectedDateIndex = dateWheel.getCurrentItem();

        // Hour labels for 0 to 23 come from a format resource, so their text depends on that
        // string; the wheel is also set cyclic.
        String[] hours = new String[24];
        for(int i=0; i<24; ++i) {
            hours[i] = context.getString(R.string.feedback_date_picker_hour_format, i);
        }
        hourWheel.setVisibleItems(5);
        hourWheel.setCyclic(true);
        hourWheel.setAdapter(new ArrayWheelAdapter<String>(hours));

        // Minute labels for 0 to 59 are built the same way from their own format resource.
        String[] minutes = new String[60];
        for(int i=0; i<60; ++i) {
            minutes[i] = context.getString(R.string.feedback_date_picker_minute_format, i);
        }
        minuteWheel.setVisibleItems(5);
        minuteWheel.setCyclic(true);
        minuteWheel.setAdapter(new ArrayWheelAdapter<String>(minutes));
    }

    private void setupPopupWindow() {
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Full-screen and focusable, so the popup takes input while shown; the content layout and
        // the alpha backdrop both live inside this window.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable());
    }

    @Override
    public void onClick(View view) {
        // Records the click with the instrumentation agent before it is handled.
        CrashTrail.getInstance().onClickEventEnter(view, DateTimePickerPopup.class);
        switch (view.getId()) {
            // These two only close the popup, leaving selectedDateIndex and the listener
            // untouched.
            case R.id.alpha:
            case R.id.tv_cancel:
                playExitAnimation();
                break;
            case R.id.textView_cancel:
                playExitAnimation();
                // The date position falls back to the last entry, so the next setCurrentSelection
                // shows the newest date again.
                selectedDateIndex = dates.size() - 1;
                if(listener != null) {
                    listener.onCancel();
                }
                break;
            case R.id.tv_confirm:
                int dateIndex = dateWheel.getCurrentItem();
                String dateValue = dateWheel.getAdapter().getItem(dateIndex);
                NeoLog.debug(TAG, "dateIndex: " + dateIndex + " dateValue: " + dateValue);
                // Saved before validation, so even a rejected future time becomes the date
                // position restored next time.
                selectedDateIndex = dateIndex;
                int hourIndex = hourWheel.getCurrentItem();
                String hourValue = hourWheel.getAdapter().getItem(hourIndex);
                NeoLog.debug(TAG, "hourIndex: " + hourIndex + " hourValue: " + hourValue);

                int minuteIndex = minuteWheel.getCurrentItem();
                String minuteValue = minuteWheel.getAdapter().getItem(minuteIndex);
                NeoLog.debug(TAG, "minuteIndex: " + minuteIndex + " minuteValue: " + minuteValue);

                StringBuilder builder = new StringBuilder();
                // No separator is inserted, so the format resource must describe the date, hour
                // and minute label formats joined end to end; for labels A, B and C the parsed
                // text is ABC.
                builder.append(dateValue).append(hourValue).append(minuteValue);
                String result = builder.toString();
                Date pickerDate = DateUtils.parse(result, context.getString(R.string.feedback_date_time_format));
                // A time after now is refused: the toast shows and the popup stays open for
                // another choice.
                if(pickerDate.after(new Date())) {
                    ToastUtil.showToast(R.string.feedback_time_invalid);
                }else {
                    if(listener != null) {
                        listener.onDateConfirmed(result);
                    }
                    playExitAnimation();
                }
                break;
            default:
                break;
        }
    }

    public void showPopup(View anchor) {
        // Toggles: shows only when hidden and the activity is not finishing; any other case calls
        // dismiss, which closes a visible popup at once without the exit animation.
        if(!isShowing() && !activity.isFinishing()) {
            showAtLocation(anchor, Gravity.LEFT, 0, 0);
            playEnterAnimation();
        }else {
            dismiss();
        }
    }

    public void setCurrentSelection(int hourIndex, int minuteIndex) {
        // The date wheel takes the stored position, not a caller value.
        dateWheel.setCurrentItem(selectedDateIndex);
        hourWheel.setCurrentItem(hourIndex);
        minuteWheel.setCurrentItem(minuteIndex);
    }

    private void playEnterAnimation() {
        Animation contentAnimation = AnimationUtils.loadAnimation(context, R.anim.feedlist_more_dialog_enter_animation);
        contentAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        // setFillAfter keeps the final frame, so the content stays in place after the animation
        // ends.
        contentAnimation.setFillAfter(true);
        contentLayout.startAnimation(contentAnimation);

        // Dims from transparent to half opacity over 300 ms using the master_bg colour; fill-after
        // holds it at half opacity.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 0.5f);
        alphaAnimation.setDuration(300);
        alphaAnimation.setFillAfter(true);
        View alpha = contentView.findViewById(R.id.alpha);
        alpha.setBackgroundColor(context.getResources().getColor(R.color.master_bg));
        alpha.startAnimation(alphaAnimation);
    }

    private void playExitAnimation() {
        Animation contentAnimation = AnimationUtils.loadAnimation(context, R.anim.feedlist_more_dialog_exit_animation);
        contentAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        contentAnimation.setFillAfter(true);
        contentLayout.startAnimation(contentAnimation);

        // Fades the backdrop from half opacity to transparent in 200 ms; the accelerating
        // interpolator puts most of the change near the end.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 0f);
        alphaAnimation.setDuration(200);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setInterpolator(new AccelerateInterpolator());
        View alpha = contentView.findViewById(R.id.alpha);
        alpha.setBackgroundColor(context.getResources().getColor(R.color.aa000000));
        alpha.startAnimation(alphaAnimation);
        // the popup is dismissed once the fade-out is done
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // dismiss runs only here, so the window stays up for the full 200 ms fade.
                dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
}
