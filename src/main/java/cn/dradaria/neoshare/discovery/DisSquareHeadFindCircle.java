/*
 * Builds a header strip that lists circle categories in a horizontal row and has a create-circle
 * button. Service callbacks post Messages to the handler, which does all the view work. Categories
 * arrive either from a fresh response (what 2) or from the copy saved in preferences under
 * "request_circle_category" (what 1). Both paths fit categoryContainer's children to the
 * categories list by reusing, trimming or inflating items. Create-circle outcomes arrive as what 3
 * (a parsed result) or what 4 (an error code or message). The button is disabled on click and
 * re-enabled by each of those paths. Pending messages are dropped when the view leaves the window.
 */
package cn.dradaria.neoshare.discovery;

import cn.dradaria.neoshare.umeng.UmengEventTracker;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.AppManager;
import cn.dradaria.neoshare.PrefsUtil;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.view.CircleAggregationActivity;
import cn.dradaria.neoshare.circle.CircleCategory;
import cn.dradaria.neoshare.circle.model.CircleCreateResult;
import cn.dradaria.neoshare.circle.view.SelectCircleTypeActivity;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.response.CategoryListResponse;
import cn.dradaria.neoshare.network.circle.parser.CircleStatusParser;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;
import cn.dradaria.neoshare.view.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class DisSquareHeadFindCircle extends LinearLayout {
    // 1: show cached categories, 2: show fetched categories,
    // 3: create-circle check result, 4: create-circle check failed
    Handler handler = new Handler() {
        // The no-argument Handler binds to the Looper of the thread that constructs this view.
        // Messages posted from service callbacks therefore run here, on that thread.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // what 1 ignores msg.obj, even when requestCategories attaches the server
                    // message. It reads the last successful raw response, which requestCategories
                    // stores under this same key.
                    String value = PrefsUtil.getString(XApplication
                            .getContext(), "request_circle_category", "");
                    ArrayList<CircleCategory> categories = null;
                    if (!TextUtils.isEmpty(value)) {
                        CategoryListResponse baseResponse = new CategoryListResponse();
                        baseResponse.onRawResponse(value);
                        if (baseResponse.getErrorCode() == 1) {
                            categories = (ArrayList<CircleCategory>) baseResponse.getParsedResult();
                        }
                    }
                    // If there is no cache, or the cached text does not parse with code 1, the
                    // existing items and their visibility stay as they are.
                    if (categories != null && !categories.isEmpty()) {
                        // The local variable shadows the field, so the field is reached through
                        // the outer-class reference. The loop below reads the local list, which
                        // holds the same elements.
                        DisSquareHeadFindCircle.this.categories.clear();
                        DisSquareHeadFindCircle.this.categories.addAll(categories);
                        int childCount = categoryContainer.getChildCount();
                        int categoryCount = DisSquareHeadFindCircle.this.categories.size();
                        if (childCount > categoryCount) {
                            // Surplus children are removed from the end, so the indices still to
                            // be removed do not shift. For example, with 8 children and 5
                            // categories this removes indices 7, 6 and 5.
                            for (int i = childCount - 1; i > categoryCount - 1; i--) {
                                DisSquareHeadFindCircle.this.categoryContainer.removeViewAt(i);
                            }
                        }
                        // Each new item gets a third of the device width, so about three fit
                        // across before the row scrolls.
                        final int childWidth = XApplication.getDeviceWidth() / 3;
                        for (int i = 0; i < categoryCount; i++) {
                            // childCount is the count before trimming, so every index below it
                            // that is still in range has a child to rebind. For example, with 2
                            // children and 5 categories, items 0 and 1 are rebound and items 2 to
                            // 4 are inflated.
                            if (i <= childCount - 1) {
                                bindCategoryItem(categoryContainer.getChildAt(i), categories.get(i), i);
                            } else {
                                // The item is inflated with no parent. Its width and height come
                                // from the LayoutParams passed to addView.
                                View view = LayoutInflater.from(getContext()).inflate(R.layout.circle_category_item, null);
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(childWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                                categoryContainer.addView(view, params);
                                bindCategoryItem(view, categories.get(i), i);
                            }
                        }
                        // The row is made visible here only after at least one category has been
                        // bound.
                        scrollView.setVisibility(View.VISIBLE);
                    }
                    break;
                case 2:
                    // Does the same fitting as what 1, but the list is the one parsed from the
                    // fresh response and carried in msg.obj.
                    if (msg.obj != null) {
                        ArrayList<CircleCategory> listData = (ArrayList<CircleCategory>) msg.obj;
                        if (listData != null && !listData.isEmpty()) {
                            DisSquareHeadFindCircle.this.categories.clear();
                            DisSquareHeadFindCircle.this.categories.addAll(listData);
                            int childCount = categoryContainer.getChildCount();
                            int categoryCount = DisSquareHeadFindCircle.this.categories.size();
                            if (childCount > categoryCount) {
                                for (int i = childCount - 1; i > categoryCount - 1; i--) {
                                    DisSquareHeadFindCircle.this.categoryContainer.removeViewAt(i);
                                }
                            }
                            final int childWidth = XApplication.getDeviceWidth() / 3;
                            for (int i = 0; i < categoryCount; i++) {
                                if (i <= childCount - 1) {
                                    bindCategoryItem(categoryContainer.getChildAt(i), DisSquareHeadFindCircle.this.categories.get(i), i);
                                } else {
                                    View view = LayoutInflater.from(getContext()).inflate(R.layout.circle_category_item, null);
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(childWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                                    categoryContainer.addView(view, params);
                                    bindCategoryItem(view, DisSquareHeadFindCircle.this.categories.get(i), i);
                                }
                            }
                            scrollView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case 3:
                    if (msg.obj != null) {
                        CircleCreateResult result = (CircleCreateResult) msg.obj;
                        // Only TYPE_ALLOWED leads to the circle-type screen, which is started from
                        // the current foreground activity. The applying and created results toast
                        // the name in result. Any type not listed falls through to the network
                        // error toast.
                        if (result.type == CircleCreateResult.TYPE_ALLOWED) {
                            Activity mainActivity = AppManager.getInstance().getCurrentActivity();
                            Intent intent = new Intent(mainActivity, SelectCircleTypeActivity.class);
                            mainActivity.startActivity(intent);
                        } else if (result.type == CircleCreateResult.TYPE_APPLYING) {
                            ToastUtil.show(XApplication.getXResource().getString(
                                    R.string.circle_applying_now, result.name));
                        } else if (result.type == CircleCreateResult.TYPE_CREATED) {
                            ToastUtil.show(XApplication.getXResource().getString(
                                    R.string.circle_created, result.name));
                        } else if (result.type == CircleCreateResult.TYPE_LEVEL_LIMIT) {
                            ToastUtil.show(R.string.create_circle_level);
                        } else {
                            ToastUtil.show(R.string.network_error);
                        }
                        // Re-enables the button that onClick disabled. Every what 3 branch does
                        // this, including the one for a null result.
                        createCircleButton.setEnabled(true);
                    } else {
                        ToastUtil.show(R.string.network_error);
                        createCircleButton.setEnabled(true);
                    }
                    break;
                case 4:
                    if (msg.obj != null) {
                        String errorCode = (String) msg.obj;
                        // This one code is passed to CommonUtils.handleCreateCircleError with the
                        // "check_user_circle_create" key. Any other text, whether a raw error code
                        // or a server message for code 2012, is toasted as it is.
                        if ("900010".equals(errorCode)) {
                            CommonUtils.handleCreateCircleError(
                                    XApplication.getContext(), "check_user_circle_create");
                        } else {
                            ToastUtil.show( errorCode);
                        }
                    } else {
                        ToastUtil.show(R.string.network_error);
                    }
                    createCircleButton.setEnabled(true);
                    break;
            }
        }
    };
    private LinearLayout categoryContainer;
    private View scrollView;
    private List<CircleCategory> categories;
    /**
     * Rebuilt on each category click from the current categories list.
     */
    private String[] categoryIds;
    private String[] categoryNames;
    private TextView createCircleButton;

    public DisSquareHeadFindCircle(Context context) {
        super(context);
        initViews();
    }

    public DisSquareHeadFindCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public DisSquareHeadFindCircle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.layout_head_find_circle, this);
        categoryContainer = (LinearLayout) findViewById(R.id.circle_aggregation_content);
        createCircleButton = (TextView) findViewById(R.id.create_circle_btn);
        scrollView = findViewById(R.id.scroll_view);
        createCircleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the request goes out, so repeated taps cannot start more
                // requests until a what 3 or what 4 message arrives.
                createCircleButton.setEnabled(false);
                createCircle();
                UmengEventTracker.CirclePageEvents.circleCenterBuilder();
            }
        });
        categories = new ArrayList<>();
    }

    public final void requestCategories() {
        // The request id also serves as the preferences key. Both callbacks check it and ignore
        // other requests.
        CircleService.INSTANCE.getCircleCategories("request_circle_category", new ServiceCallback() {
            @Override
            public void onSuccess(String response, String requestId) {
                if ("request_circle_category".equals(requestId)) {
                    CategoryListResponse baseResponse = new CategoryListResponse();
                    baseResponse.onRawResponse(response);
                    Message msg = null;
                    // On code 1 the raw response is saved first and the parsed list is sent as
                    // what 2. Any other code sends what 1, which falls back to the saved copy.
                    if (baseResponse.getErrorCode() == 1) {
                        PrefsUtil.putString(XApplication.getContext(), requestId,
                                response);
                        msg = handler.obtainMessage(2, baseResponse.getParsedResult());

                    } else {
                        msg = handler.obtainMessage(1, baseResponse.getMessage());
                    }
                    msg.sendToTarget();
                }
            }

            @Override
            public void onError(ServiceError error, String requestId) {
                if ("request_circle_category".equals(requestId)) {
                    // A failed request also falls back to the cached categories.
                    handler.sendEmptyMessage(1);
                }
            }
        });
    }

    public final void createCircle() {
        CircleService.INSTANCE.createCircle(new ServiceCallback() {
            @Override
            public void onSuccess(String response, String requestId) {
                CircleStatusParser baseResponse = new CircleStatusParser();
                baseResponse.onRawResponse(response);
                Message msg;
                // A result code of 1 sends what 3 with the parsed data. If that data is null, what
                // 3 shows the network error toast.
                if (baseResponse.getResultCode() == 1) {
                    msg = handler.obtainMessage(3);
                    msg.obj = baseResponse.toResult().getData();
                } else {
                    msg = handler.obtainMessage(4);
                    String errorCode = baseResponse.getErrorCode();
                    // For error code "2012" with a non-empty message, the message text is sent.
                    // Otherwise the raw error code is sent, and what 4 either routes it or toasts
                    // it.
                    if ("2012".equals(errorCode)
                            && !TextUtils.isEmpty(baseResponse.getMessage())) {
                        msg.obj = baseResponse.getMessage();
                    } else {
                        msg.obj = errorCode;
                    }
                }
                msg.sendToTarget();
            }

            @Override
            public void onError(ServiceError error, String requestId) {
                // With no obj, what 4 shows the network error toast and re-enables the button.
                handler.sendEmptyMessage(4);
            }
        });
    }

    private void bindCategoryItem(View itemView, final CircleCategory category, final int index) {
        ViewHolder holder = null;
        // The ViewHolder is stored in the tag, so rebinding a reused child skips findViewById.
        if (itemView.getTag() == null) {
            holder = new ViewHolder();
            holder.icon = (ImageView) itemView.findViewById(R.id.icon);
            holder.name = (TextView) itemView.findViewById(R.id.name);
            itemView.setTag(holder);
        } else {
            holder = (ViewHolder) itemView.getTag();
        }
        XApplication.getContext();
        ImageLoaderHolder.getImageLoader().displayImage(category.getCover(),
                holder.icon, CommonUtils.getDefaultCoverOptions(), null);
        holder.name.setText(category.getName());
        // The listener is replaced on every bind, so it always captures the category and index
        // currently shown.
        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity mainActivity = AppManager.getInstance().getCurrentActivity();
                Intent intent = new Intent(mainActivity,
                        CircleAggregationActivity.class);
                // When categories is empty, the aggregation activity starts with no extras.
                if (!categories.isEmpty()) {
                    // Index 0 is the "all circles" entry, the categories follow it
                    categoryIds = new String[categories.size() + 1];
                    categoryNames = new String[categories.size() + 1];
                    // For example, with categories A, B and C, the ids become "-1", A, B, C.
                    // Clicking B (index 1) sends index 2, which is B's position after the leading
                    // entry.
                    for (int i = 0; i < categoryIds.length; i++) {
                        if (i == 0) {
                            categoryIds[i] = "-1";
                            categoryNames[i] = XApplication.getXResource().getString(
                                    R.string.all_circle);
                        } else {
                            categoryIds[i] = categories.get(i - 1).getId();
                            categoryNames[i] = categories.get(i - 1).getName();
                        }
                    }
                    AppLog.d("dev", "-------------------->put index:" + (index + 1));
                    intent.putExtra("circle_aggregation_ids", categoryIds);
                    intent.putExtra("circle_aggregation_names", categoryNames);
                    intent.putExtra("circle_aggregation_index",
                            index + 1);
                }
                mainActivity.startActivity(intent);
                UmengEventTracker.CircleListEvents.listClick(category.getName());
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops queued messages, so a response that arrives late does not update views that are
        // detached.
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    private final class ViewHolder {
        public TextView name;
        public ImageView icon;
    }
}
