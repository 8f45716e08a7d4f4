/*
 * Shows a full-screen popup with three linked wheels for province, city and district, built from a
 * list of CategoryGroup objects whose groups are cities and whose items are districts. The
 * constructor caches the province names, then builds the views, the popup settings and the wheels,
 * in that order. Moving the province wheel rebuilds the city and district wheels, and moving the
 * city wheel rebuilds the district wheel. show() slides the content in over a fading backdrop;
 * cancel, a backdrop tap or a successful confirm run animateOut, which dismisses the window when
 * the fade ends. On confirm, the listener receives a new Address built from the current wheel
 * indexes.
 */
package cn.dradaria.neoshare.profile.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.profile.date.DateUtils;
import cn.dradaria.neoshare.profile.model.Address;
import cn.dradaria.neoshare.profile.model.CategoryGroup;
import cn.dradaria.neoshare.profile.model.ItemGroup;
import cn.dradaria.neoshare.profile.model.TagItem;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.wheel.ArrayWheelAdapter;
import cn.dradaria.neoshare.view.wheel.OnWheelChangedListener;
import cn.dradaria.neoshare.view.wheel.WheelView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.Date;
import java.util.List;

@Instrumented
public class AddressPickerWindow extends PopupWindow implements View.OnClickListener {
    private static final String LOG_TAG = AddressPickerWindow.class.getSimpleName();

    /**
     * Receives the Address built on confirm; when it is null, confirm still closes the window but
     * builds no Address.
     */
    private OnAddressSelectListener selectListener;
    /**
     * Only stored and returned by the setter and getter; nothing in this class reads it to preset
     * the wheels or writes the confirmed choice into it.
     */
    private Address selectedAddress;

    private View rootView;
    private View contentLayout;
    private View confirmView;
    private View cancelView;
    private WheelView provinceWheel;
    private WheelView cityWheel;
    private WheelView districtWheel;

    private ArrayWheelAdapter provinceAdapter;
    private ArrayWheelAdapter cityAdapter;
    private ArrayWheelAdapter districtAdapter;

    private Context context;

    /**
     * Source data for all three wheels, and provinceNames keeps the descriptions in the same
     * order, so province wheel index i maps to provinces.get(i).
     */
    private List<CategoryGroup> provinces;
    private String[] provinceNames;

    /**
     * The context cast to Activity so show() can check isFinishing(); a context that is not an
     * Activity makes the constructor throw ClassCastException.
     */
    private Activity activity;

    public interface OnAddressSelectListener {
        void onAddressSelected(Address address);
    }

    /**
     * The province list must not be empty, because initWheels fills the city wheel from
     * provinces.get(0). provinceNames is filled before initViews because initWheels builds the
     * province adapter from it.
     */
    public AddressPickerWindow(Context context, List<CategoryGroup> provinces) {
        this.context = context;
        activity = (Activity) this.context;
        this.provinces = provinces;
        provinceNames = new String[this.provinces.size()];
        for (int i = 0; i < this.provinces.size(); i++) {
            provinceNames[i] = this.provinces.get(i).getDescription();
        }
        initViews();
    }

    public void setSelectListener(OnAddressSelectListener listener) {
        selectListener = listener;
    }

    public void setSelectedAddress(Address address) {
        selectedAddress = address;
    }

    public Address getSelectedAddress() {
        return selectedAddress;
    }

    /**
     * All three wheels get their text sizes from the same dimension. Cancel, confirm and the
     * backdrop are all routed to onClick, and the popup is configured before the wheels are
     * filled.
     */
    private void initViews() {
        int wheelTextSize =
                XApplication.getXResource().getDimensionPixelSize(
                        R.dimen.medium_text_size);
        int wheelValueTextSize =
                XApplication.getXResource().getDimensionPixelSize(
                        R.dimen.medium_text_size);

        // root view
        rootView = LayoutInflater.from(context).inflate(R.layout.layout_address_picker, null);
        contentLayout = rootView.findViewById(R.id.layout_content);
        cancelView = rootView.findViewById(R.id.tv_cancel);
        confirmView = rootView.findViewById(R.id.tv_confirm);

        // picker views
        provinceWheel = (WheelView) rootView.findViewById(R.id.wheel_view_province);
        provinceWheel.textSize = wheelTextSize;
        provinceWheel.valueTextSize = wheelValueTextSize;
        cityWheel = (WheelView) rootView.findViewById(R.id.wheel_view_city);
        cityWheel.textSize = wheelTextSize;
        cityWheel.valueTextSize = wheelValueTextSize;
        districtWheel = (WheelView) rootView.findViewById(R.id.wheel_view_district);
        districtWheel.textSize = wheelTextSize;
        districtWheel.valueTextSize = wheelValueTextSize;
        provinceWheel.setCenterAlphaRect(true);
        cityWheel.setCenterAlphaRect(true);
        districtWheel.setCenterAlphaRect(true);

        // add listeners
        cancelView.setOnClickListener(this);
        confirmView.setOnClickListener(this);
        // The view with id alpha is the dimmed backdrop behind the content; tapping it closes the
        // window just like cancel.
        rootView.findViewById(R.id.alpha).setOnClickListener(this);

        setupPopup();

        initWheels();
    }

    /**
     * Starts at province 0 with the city and district wheels at position 0. The city wheel must be
     * filled before the district wheel, because updateDistrictWheel reads
     * cityWheel.getCurrentItem(). The change listeners are added only after this first fill.
     */
    private void initWheels() {
        provinceAdapter = new ArrayWheelAdapter<String>(provinceNames);
        provinceAdapter.setTruncateLength(7);
        provinceWheel.setAdapter(provinceAdapter);
        provinceWheel.setVisibleItems(5);
        provinceWheel.setCurrentItem(0);

        cityWheel.setVisibleItems(5);
        updateCityWheel(0);
        districtWheel.setVisibleItems(5);
        updateDistrictWheel(0);

        // A province change resets the city wheel to its first entry and then rebuilds the
        // districts for that city; the oldValue check skips the rebuild when the index did not
        // move.
        provinceWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (oldValue != newValue) {
                    updateCityWheel(0);
                    updateDistrictWheel(0);
                }
            }
        });

        cityWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (oldValue != newValue) {
                    updateDistrictWheel(0);
                }
            }
        });

    }

    /**
     * Replaces the city adapter with the group names of the selected province and moves the wheel
     * to selectedPosition; every caller passes 0, so each province change lands on that province's
     * first city.
     */
    private void updateCityWheel(int selectedPosition) {
        int province = provinceWheel.getCurrentItem();
        cityAdapter = new ArrayWheelAdapter<String>(provinces.get(province).getGroupNames());
        cityAdapter.setTruncateLength(7);
        cityWheel.setAdapter(cityAdapter);
        cityWheel.setCurrentItem(selectedPosition);
    }

    private void updateDistrictWheel(int selectedPosition) {
        int province = provinceWheel.getCurrentItem();
        List<ItemGroup> cities = provinces.get(province).getGroups();
        int city = cityWheel.getCurrentItem();
        // A province whose groups list is null gets an empty district wheel. Otherwise the current
        // city index is used directly, so it must be within that list.
        String[] districts = cities != null ? cities.get(city).getItemNames() : new String[0];
        districtAdapter = new ArrayWheelAdapter<String>(districts);
        districtAdapter.setTruncateLength(7);
        districtWheel.setAdapter(districtAdapter);
        districtWheel.setCurrentItem(selectedPosition);
    }

    /**
     * Full screen, focusable and touchable outside; the default ColorDrawable is transparent, so
     * only the layout's own views show.
     */
    private void setupPopup() {
        setContentView(rootView);
        setWidth(LayoutParams.MATCH_PARENT);
        setHeight(LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable());
    }

    @Override
    public void onClick(View v) {
        // Reports the click to the CrashTrail instrumentation before handling it.
        CrashTrail.getInstance().onClickEventEnter(v, AddressPickerWindow.class);
        switch (v.getId()) {
            case R.id.alpha:
                animateOut();
                break;
            case R.id.tv_cancel:
                animateOut();
                break;
            case R.id.tv_confirm:
                // The three selected labels are read and logged, then joined in province, city,
                // district order and parsed with the feedback date-time format string.
                int dateIndex = provinceWheel.getCurrentItem();
                String dateValue = provinceWheel.getAdapter().getItem(dateIndex);
                NeoLog.debug(LOG_TAG, "dateIndex: " + dateIndex + " dateValue: " + dateValue);

                int hourIndex = cityWheel.getCurrentItem();
                String hourValue = cityWheel.getAdapter().getItem(hourIndex);
                NeoLog.debug(LOG_TAG, "hourIndex: " + hourIndex + " hourValue: " + hourValue);

                int minuteIndex = districtWheel.getCurrentItem();
                String minuteValue = districtWheel.getAdapter().getItem(minuteIndex);
                NeoLog.debug(LOG_TAG, "minuteIndex: " + minuteIndex + " minuteValue: "
                        + minuteValue);

                StringBuilder sb = new StringBuilder();
                sb.append(dateValue).append(hourValue).append(minuteValue);
                Date pickedTime =
                        DateUtils.parse(sb.toString(),
                                context.getString(R.string.feedback_date_time_format));
                Date now = new Date();
                // When the parsed value is later than the current time, a toast is shown and the
                // break leaves the window open, with no listener call and no exit animation.
                if (pickedTime.after(now)) {
                    // 未来时间无效
                    ToastUtil.showToast(R.string.feedback_time_invalid);
                    break;
                }

                // The province code and name come from the CategoryGroup's title and description,
                // the city's from the ItemGroup's name and url, and the district's from the
                // TagItem's code and name.
                if (selectListener != null) {
                    Address address = new Address();

                    final int provinceIndex = provinceWheel.getCurrentItem();
                    final int cityIndex = cityWheel.getCurrentItem();
                    final int districtIndex = districtWheel.getCurrentItem();
                    CategoryGroup province = provinces.get(provinceIndex);
                    address.setProvinceCode(province.getTitle());
                    address.setProvinceName(province.getDescription());

                    // Each bounds check runs before its get, so a province without cities or a
                    // city without districts leaves those Address fields unset.
                    if (province.getGroups() != null && province.getGroups().size() > cityIndex) {
                        ItemGroup city = province.getGroups().get(cityIndex);
                        address.setCityCode(city.getName());
                        address.setCityName(city.getUrl());

                        if (city.getItems() != null && city.getItems().size() > districtIndex) {
                            TagItem district = city.getItems().get(districtIndex);
                            address.setDistrictCode(district.getCode());
                            address.setDistrictName(district.getName());
                        }
                    }

                    selectListener.onAddressSelected(address);
                }
                // Runs both after the listener call and when no listener is set; the real dismiss
                // happens later, when the fade-out ends.
                animateOut();
                break;
        }
    }

    /**
     * Acts as a toggle: if the window is already showing, or the activity is finishing, it
     * dismisses instead, so a second call closes it. Otherwise it shows at the left edge of the
     * parent's window with no offset and starts the enter animations.
     */
    public void show(View parent) {
        if (isShowing() || activity.isFinishing()) {
            dismiss();
        } else {
            showAtLocation(parent, Gravity.LEFT, 0, 0);
            animateIn();
        }
    }

    /**
     * Slides the content in with the enter animation and fades the backdrop from 0 to 0.5 alpha
     * over 300 ms; fillAfter holds the backdrop at half alpha afterwards.
     */
    private void animateIn() {
        Animation moreTranslateAnimation =
                AnimationUtils.loadAnimation(context, R.anim.feedlist_more_dialog_enter_animation);
        moreTranslateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        moreTranslateAnimation.setFillAfter(true);
        contentLayout.startAnimation(moreTranslateAnimation);

        AlphaAnimation alphaIn = new AlphaAnimation(0, 0.5f);
        alphaIn.setDuration(300);
        alphaIn.setFillAfter(true);
        View alphaView = rootView.findViewById(R.id.alpha);
        alphaView.setBackgroundColor(context.getResources().getColor(
                R.color.master_bg));
        alphaView.startAnimation(alphaIn);
    }

    /**
     * Plays the exit animation on the content and fades the backdrop from 0.5 to 0 over 200 ms.
     * The window closes when that 200 ms fade ends, not when the loaded exit animation ends.
     */
    private void animateOut() {
        Animation moreTranslateAnimation =
                AnimationUtils.loadAnimation(context, R.anim.feedlist_more_dialog_exit_animation);
        moreTranslateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        moreTranslateAnimation.setFillAfter(true);
        contentLayout.startAnimation(moreTranslateAnimation);

        AlphaAnimation alphaOut = new AlphaAnimation(0.5f, 0);
        alphaOut.setDuration(200);
        alphaOut.setFillAfter(true);
        alphaOut.setInterpolator(new AccelerateInterpolator());
        View alphaView = rootView.findViewById(R.id.alpha);
        alphaView.setBackgroundColor(context.getResources().getColor(
                R.color.aa000000));
        alphaView.startAnimation(alphaOut);

        alphaOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Closes the popup through the outer instance once the backdrop fade has finished.
                AddressPickerWindow.this.dismiss();
            }
        });
    }
}
