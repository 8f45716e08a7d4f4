/*
 * Collects one feedback report for a chosen Feedback type and submits it, uploading any attached
 * screenshots first. The type arrives through newInstance's arguments and decides the header text
 * and whether the error-time row is shown. The description is capped at 400 characters by the
 * TextWatcher callbacks, and photos live in PhotosAdapter, changed through the image selection and
 * preview activities. submit validates input and fills feedbackRequest, then either sends it at
 * once or first runs an ImageUploadRequest whose returned id starts an UploadManager batch;
 * onUploadSuccess marks items done and, once all are done, attaches the joined item ids and sends
 * the request. The failure paths shown each display a network toast and dismiss loadingDialog.
 */
package cn.dradaria.neoshare.profile.settings;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.base.NeoBaseFragment;
import cn.dradaria.neoshare.config.BuildInfo;
import cn.dradaria.neoshare.network.base.ApiResponse;
import cn.dradaria.neoshare.network.base.RequestCallback;
import cn.dradaria.neoshare.network.base.RequestError;
import cn.dradaria.neoshare.network.request.feedback.FeedbackSubmitRequest;
import cn.dradaria.neoshare.network.request.upload.ImageUploadRequest;
import cn.dradaria.neoshare.presentation.widget.LoadingProgressDialog;
import cn.dradaria.neoshare.profile.settings.upload.UploadBatch;
import cn.dradaria.neoshare.profile.settings.upload.UploadItem;
import cn.dradaria.neoshare.profile.settings.upload.UploadManager;
import cn.dradaria.neoshare.share.model.ShareResult;
import cn.dradaria.neoshare.utils.AppLog;
import cn.dradaria.neoshare.utils.StringUtils;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.flexibledivider.VerticalDividerItemDecoration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * 问题反馈界面
 */
public class FeedbackUploadFragment extends NeoBaseFragment implements TextWatcher, View.OnClickListener, PhotosAdapter.OnPhotoActionListener, UploadManager.UploadListener, DateTimePicker.OnDateTimeSelectedListener {

    /** Log标签 */
    private static final String TAG = FeedbackUploadFragment.class.getSimpleName();

    /** 问题反馈类型 */
    private Feedback feedback;

    /** 视图：根布局 */
    private View container;

    /** 视图：问题反馈类型标题 */
    private TextView titleView;

    /** 视图：问题反馈类型描述 */
    private TextView subTitleView;

    /** 视图：问题反馈描述编辑框 */
    private EditText contentEdit;

    /** 视图：问题反馈描述限制数目 */
    private TextView limitView;

    /** 视图：加载图片列表 */
    private RecyclerView photosView;

    /** 视图：报错时间布局 */
    private LinearLayout reportTimeLayout;

    /** 视图：报错时间提示 */
    private TextView errorTimeView;

    /** 视图：报错时间与联系方式之间的分割线 */
    private View splitLine;

    /** 视图：联系方式 */
    private TextView contactView;

    /** 问题反馈相关图片列表适配器 */
    PhotosAdapter photosAdapter;

    /** 控件：全局加载效果框 */
    LoadingProgressDialog loadingDialog;

    /** 动态组装的问题反馈请求 */
    FeedbackRequest feedbackRequest;

    /** 上传任务管理 */
    UploadManager uploadManager;

    /** 上传文件数组 */
    List<UploadItem> uploadItems;

    /** 批量上传对象 */
    UploadBatch uploadBatch = new UploadBatch();

    /** 时间选择控件 */
    private DateTimePicker datePicker;

    /**
     * Stores the type under "key_feedback"; onCreate reads it back with the same key and
     * dereferences it at once, so creating the fragment without these arguments fails there.
     */
    public static FeedbackUploadFragment newInstance(Feedback feedback) {
        FeedbackUploadFragment f = new FeedbackUploadFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_feedback", feedback);
        f.setArguments(args);
        return f;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        feedback = getArguments().getParcelable("key_feedback");
        AppLog.debug(TAG, feedback.toString());
    }

    @Override protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_feedback_upload, container, false);

        // 初始化界面控件
        this.container = view.findViewById(R.id.container);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        subTitleView = (TextView) view.findViewById(R.id.tv_sub_title);
        contentEdit = (EditText) view.findViewById(R.id.et_feedback_content);
        // Registering the watcher here means onTextChanged updates limitView and afterTextChanged
        // trims the text on every edit.
        contentEdit.addTextChangedListener(this);
        limitView = (TextView) view.findViewById(R.id.tv_input_limit);
        photosView = (RecyclerView) view.findViewById(R.id.rv_photos);
        reportTimeLayout = (LinearLayout) view.findViewById(R.id.ll_report_time);
        errorTimeView = (TextView) view.findViewById(R.id.tv_error_time);
        errorTimeView.setOnClickListener(this);
        splitLine = view.findViewById(R.id.view_split_line);
        contactView = (TextView) view.findViewById(R.id.et_contact);

        // 初始化图片列表适配器
        photosView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL,
                false));
        photosView.addItemDecoration(
                new VerticalDividerItemDecoration.Builder(getContext()).b().a().build());
        photosAdapter = new PhotosAdapter(getContext());
        photosView.setAdapter(photosAdapter);
        photosAdapter.setListener(this);

        // 初始化界面
        titleView.setText(feedback.getTitle());
        subTitleView.setText(feedback.getSample());
        // The counter starts at 0 of 400, the same cap that onTextChanged and afterTextChanged
        // enforce.
        limitView.setText(getString(R.string.feedback_input_length_limit_format,
                0, 400));

        // 不同反馈类型处理界面
        if (feedback.isAnonymous()) {
            reportTimeLayout.setVisibility(View.VISIBLE);
        } else {
            reportTimeLayout.setVisibility(View.GONE);
            splitLine.setVisibility(View.GONE);
        }
        // The error time defaults to now, formatted with the pattern that onClick and submit use
        // to parse it back.
        String defaultTime = DateUtils.formatDate(new Date(), getString(R.string.feedback_date_time_format));
        errorTimeView.setText(defaultTime);

        // The picker labels cover 90 recent dates; the list is walked from its last element to its
        // first, so dateTexts holds them in the reverse of getRecentDates' order.
        List<DateItem> dateList = DateUtils.getRecentDates(new Date(), 90);
        List<String> dateTexts = new ArrayList<>(90);
        for (int index = dateList.size() - 1; index >= 0; index--) {
            DateItem item = dateList.get(index);
            String format = getString(R.string.feedback_date_picker_format);
            dateTexts.add(DateUtils.formatDate(item.getDate(), format));
        }

        // The picker is built once per fragment instance and reused when the view is recreated, so
        // it keeps the date labels from the first creation.
        if (datePicker == null) {
            datePicker = new DateTimePicker(getContext(), dateTexts);
            datePicker.setListener(this);
        }

        return view;
    }

    // ======================= 图片列表处理 ========================

    @Override public void onAddPhoto() {
        // Sends the current selection under "key_selected" with request code 1; onActivityResult
        // accepts the reply only with result code 2.
        Intent intent = new Intent(getContext(), FeedbackImageSelectionActivity.class);
        List<ImageItem> imageList = photosAdapter.getData();
        // getData() must return an ArrayList for this cast to succeed.
        intent.putParcelableArrayListExtra("key_selected", (ArrayList<ImageItem>) imageList);
        startActivityForResult(intent, 1);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.debug(TAG, "onActivityResult reqCode: " + requestCode + " resultCode: " + resultCode + "\n" + data);

        ArrayList<ImageItem> selected;

        // Only two code pairs are handled: request 1 with result 2 from the selection screen, and
        // request 2 with result 1 from the preview screen; any other pair, or a null intent,
        // leaves the photos unchanged.
        if (requestCode == 1 && resultCode == 2) {
            // 在图片选择列表返回的选择结果
            if (data == null) {
                return;
            }
            selected = data.getParcelableArrayListExtra("key_selected");

        } else if (requestCode == 2 && resultCode == 1) {

            if (data == null) {
                return;
            }
            // A preview reply without "selected_list" becomes an empty list and clears every
            // photo, while the selection branch above passes on whatever
            // getParcelableArrayListExtra returned.
            selected = data.getParcelableArrayListExtra("selected_list");
            if (selected == null) {
                selected = new ArrayList<>();
            }

        } else {
            return;
        }

        photosAdapter.setData(selected);

    }


    @Override public void onPhotoClick(int position) {
        // Opens the preview screen with the full list and the tapped index under request code 2;
        // its result comes back through the second branch of onActivityResult.
        Intent intent = new Intent(getContext(), FeedbackImagePreviewDeleteActivity.class);
        List<ImageItem> selected = photosAdapter.getData();
        intent.putParcelableArrayListExtra("image_list", (ArrayList<ImageItem>) selected);
        intent.putExtra("position", position);
        startActivityForResult(intent, 2);
    }

    /**
     * Builds a new list without the item at position instead of changing the adapter's list: for
     * data [a, b, c] and position 1 the adapter gets [a, c]. A position outside the range removes
     * nothing.
     */
    @Override public void onPhotoRemove(int position) {
        AppLog.debug(TAG, "onClickDelete position: " + position);
        List<ImageItem> dataSet = photosAdapter.getData();
        List<ImageItem> newSet = new ArrayList<>();

        for (int i = 0; i < dataSet.size(); i++) {
            if (i != position) {
                ImageItem item = dataSet.get(i);
                newSet.add(item);
            }
        }
        photosAdapter.setData(newSet);
    }

    // ======================= 点击事件 ========================

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_error_time:
                // The picker is shown first, then its time is taken from the field parsed with the
                // display pattern, so the picker opens at the time already shown; for a field
                // holding 14:05, setTime receives 14 and 5.
                datePicker.show(container);
                String dateTime = errorTimeView.getText().toString();
                Date date = DateUtils.parseDate(dateTime, getString(R.string.feedback_date_time_format));
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                int hours = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                AppLog.debug(TAG, "hours: " + hours + " minute: " + minute);
                datePicker.setTime(hours, minute);
                break;
        }
    }

    // ======================= 提交相关 ========================

    public final void submit() {

        // 收集信息
        feedbackRequest = new FeedbackRequest();

        // 反馈类型 ID（上送）
        feedbackRequest.setTypeId(feedback.getTypeId());

        // 用户问题描述（上送）
        String content = contentEdit.getText().toString().trim();
        // A new request is built on each submit, and the type id is set before validation. A
        // description that is empty after trimming, or that has a character StringUtils rejects,
        // stops here with a toast and before any dialog is shown.
        if (TextUtils.isEmpty(content)) {
            ToastUtil.show(R.string.feedback_input_tip);
            return;
        }
        if (StringUtils.containsUnsupportedCharacter(content)) {
            ToastUtil.show(R.string.feedback_unsupported_character);
            return;
        }
        feedbackRequest.setContent(content);

        // 用户联系方式（上送，非必须）：手机号或邮箱
        String phone = contactView.getText().toString().trim();
        // The contact is optional; when given it must either be 11 digits, starting with 1 and a
        // second digit of 3, 4, 5, 7 or 8, or match Android's email pattern.
        if (!TextUtils.isEmpty(phone) && !Pattern.compile("^1(3|4|5|7|8)[0-9]\\d{8}$").matcher(phone).matches() &&
                !Patterns.EMAIL_ADDRESS.matcher(phone).matches()) {
            ToastUtil.show(R.string.feedback_input_contact_tip);
            return;
        }
        // An empty contact is still set, as the empty string.
        feedbackRequest.setContact(phone);

        // 用户出现问题时间
        if (reportTimeLayout.getVisibility() == View.VISIBLE) {
            String time = errorTimeView.getText().toString();
            if (!TextUtils.isEmpty(time)) {
                Date date = DateUtils.parseDate(time, getString(R.string.feedback_date_time_format));
                feedbackRequest.setErrorTime(String.valueOf(date.getTime()));
            }
        }

        // 上送设备品牌和型号
        String device = Build.MANUFACTURER + '_' + Build.MODEL;
        feedbackRequest.setDevice(device);

        // 上送 App 版本号
        feedbackRequest.setAppVersion(BuildInfo.appVersion);

        // 打印组得的请求信息
        AppLog.debug(TAG, feedbackRequest.toString());

        // The dialog is created on first submit and reused after that; the success path and each
        // failure path dismiss this same instance.
        if (loadingDialog == null) {
            loadingDialog = new LoadingProgressDialog();
        }
        loadingDialog.showDialog(getFragmentManager());

        // 发送相关图片信息
        if (photosAdapter.getDataCount() > 0) {
            ImageUploadRequest uploadRequest = new ImageUploadRequest(new RequestCallback() {
                @Override public void onSuccess(Object data) {
                    ApiResponse response = (ApiResponse) data;
                    if (response.isSuccess()) {
                        ShareResult result = (ShareResult) response.getData();

                        feedbackRequest.setUploadId(result.getId());
                        // The manager is created once, but the listener is registered through a
                        // static setter on UploadManager, that is, on the class rather than on
                        // this manager object.
                        if (uploadManager == null) {
                            uploadManager = new UploadManager();
                            UploadManager.setUploadListener(FeedbackUploadFragment.this);
                        }

                        // Each attempt gets a new random request id, and onUploadSuccess and
                        // onUploadError ignore callbacks whose id differs, so events from an
                        // earlier batch cannot complete or fail this one.
                        uploadBatch.setRequestId(UUID.randomUUID().toString());
                        uploadBatch.setUploadId(result.getId());

                        // uploadItems is rebuilt for each batch, pairing each photo path with its
                        // own random UUID; markUploaded and joinUploadedIds walk this list, and
                        // these UUIDs become the image ids sent with the feedback.
                        uploadItems = new CopyOnWriteArrayList<>();
                        List<ImageItem> selected = photosAdapter.getData();
                        for (ImageItem item : selected) {
                            uploadItems.add(new UploadItem(item.getPath(), UUID.randomUUID().toString()));
                        }
                        uploadBatch.setItems(uploadItems);

                        uploadManager.upload(uploadBatch);
                    } else {
                        ToastUtil.show(R.string.network_error);
                        loadingDialog.dismiss();
                    }
                }

                @Override public void onFail(RequestError error) {
                    error.printStackTrace();
                    ToastUtil.show(R.string.network_error);
                    loadingDialog.dismiss();
                }
            });
            uploadRequest.execute();
        } else {
            // 不带截图时直接上传
            sendFeedback(feedbackRequest);
        }
    }

    private void sendFeedback(FeedbackRequest feedbackRequest) {
        FeedbackSubmitRequest request = new FeedbackSubmitRequest(feedbackRequest, new RequestCallback() {
            @Override public void onSuccess(Object data) {
                ApiResponse response = (ApiResponse) data;
                boolean success = response.isSuccess();
                if (success) {
                    // On success the activity is finished and the dialog dismissed only while the
                    // fragment is still attached; the success toast shows either way.
                    if (getActivity() != null) {
                        getActivity().finish();
                        loadingDialog.dismiss();
                    }
                    ToastUtil.show(R.string.feedback_success_tip);
                } else {
                    ToastUtil.show(R.string.network_error);
                    loadingDialog.dismiss();
                }
            }

            @Override public void onFail(RequestError error) {
                error.printStackTrace();
                ToastUtil.show(R.string.network_error);
                loadingDialog.dismiss();
            }
        });
        request.execute();
    }

    @Override public void onUploadSuccess(String requestId, String taskId, String authKey) {
        // The feedback is sent only from the callback whose item completes the batch, with every
        // item's UUID attached.
        if (requestId.equals(uploadBatch.getRequestId())) {
            AppLog.debug(TAG, "onSuccess--requestId: " + requestId + " uuid: " + taskId + " auth: " + authKey);

            boolean allSuccess = markUploaded(taskId);
            if (allSuccess) {
                String uploaded = joinUploadedIds();
                feedbackRequest.setImageIds(uploaded);
                sendFeedback(feedbackRequest);
            }
        }
    }

    @Override public void onUploadError(String requestId, String taskId) {
        // One failed item dismisses the dialog and shows the toast; this path neither sends the
        // feedback nor touches the batch's other items.
        if (requestId.equals(uploadBatch.getRequestId())) {
            AppLog.debug(TAG, "onError--requestId: " + requestId + " uuid: " + taskId);
            ToastUtil.show(R.string.network_error);
            loadingDialog.dismiss();
        }
    }

    /**
     * 拼接上传的文件列表 ID，以逗号分隔
     *
     * @return 拼接好的文件列表 ID
     */
    private String joinUploadedIds() {
        // Joins item UUIDs in list order with commas and no trailing comma: items with UUIDs u1,
        // u2 and u3 give "u1,u2,u3", one item gives its UUID alone, and an empty list gives an
        // empty string.
        StringBuilder result = new StringBuilder();

        for (int index = 0; index < uploadItems.size(); index++) {
            UploadItem item = uploadItems.get(index);
            result.append(item.getUuid());
            if (index != uploadItems.size() - 1) {
                result.append(",");
            }
        }

        return result.toString();
    }

    /**
     * 标记上传完成，并返回是否全部上传成功
     *
     * @param taskId 任务 ID
     */
    private boolean markUploaded(String taskId) {
        boolean allSuccess;

        // Every item whose UUID equals taskId is marked; a taskId that matches no item marks
        // nothing, and the check below still reports whether every item was already marked.
        for (UploadItem item : uploadItems) {
            if (taskId.equals(item.getUuid())) {
                item.markUploaded();
            }
        }

        allSuccess = true;
        // allSuccess stays true only if no item is unmarked; the loop stops at the first unmarked
        // one.
        for (UploadItem item : uploadItems) {
            if (!item.isUploaded()) {
                allSuccess = false;
                break;
            }
        }

        return allSuccess;
    }

    // ======================= 时间选择相关 ========================

    @Override public void setErrorTime(String dateTime) {
        // Called by the picker; the text written here is what submit and onClick later parse with
        // the date-time pattern.
        errorTimeView.setText(dateTime);
    }

    @Override public void clearErrorTime() {
        // An empty field makes submit skip the error time.
        errorTimeView.setText("");
    }

    // ======================= 编辑框相关 ========================

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The counter never shows more than 400: a 405-character text shows 400 of 400 until
        // afterTextChanged trims it.
        int limitCount = s.length();
        limitView.setText(getString(R.string.feedback_input_length_limit_format,
                limitCount > 400 ?
                        400 : limitCount,
                400));
    }

    @Override public void afterTextChanged(Editable s) {
        // Text longer than 400 characters is cut to its first 400. setText runs these callbacks
        // again, and the second pass sees exactly 400, so it does not trim again.
        if (s.length() > 400) {
            CharSequence charSequence = s.subSequence(0, 400);
            contentEdit.setText(charSequence);
            contentEdit.setSelection(charSequence.length()); //设置光标在最后
        }
    }
}
