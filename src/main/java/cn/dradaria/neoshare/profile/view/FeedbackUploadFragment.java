/*
 * Collects one feedback submission for a chosen category: free text of up to 400 characters, an
 * optional phone or email contact, an occurrence time picked from the past 90 days, and photos
 * managed through separate selection and preview screens. submitFeedback validates the input into
 * a FeedbackUploadInfo field. With no photos it sends that object directly. With photos it first
 * gets an auth value through WatermarkRequest, enqueues every photo with UploadManager, and sends
 * the submission once each photo's uuid has reported success. Upload callbacks are matched against
 * the current request id, and the fragment unregisters from UploadManager in onDestroyView. A
 * progress dialog stays up from submission until success or a failure.
 */
package cn.dradaria.neoshare.profile.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.base.NeoBaseFragment;
import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.feed.model.Attachment;
import cn.dradaria.neoshare.network.feedback.FeedbackSubmitRequest;
import cn.dradaria.neoshare.network.label.WatermarkRequest;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.presentation.widget.LoadingProgressDialog;
import cn.dradaria.neoshare.profile.adapter.PhotosAdapter;
import cn.dradaria.neoshare.profile.date.DateUtils;
import cn.dradaria.neoshare.profile.model.DateItem;
import cn.dradaria.neoshare.profile.model.Feedback;
import cn.dradaria.neoshare.profile.model.FeedbackUploadInfo;
import cn.dradaria.neoshare.profile.upload.UploadItem;
import cn.dradaria.neoshare.profile.upload.UploadManager;
import cn.dradaria.neoshare.profile.upload.UploadRequest;
import cn.dradaria.neoshare.profile.widget.DateTimePickerPopup;
import cn.dradaria.neoshare.share.model.FileRecord;
import cn.dradaria.neoshare.utils.ContactValidator;
import cn.dradaria.neoshare.utils.EmojiUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.flexibledivider.VerticalDividerItemDecoration;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>文件描述：<p>
 * 反馈
 */
@Instrumented
public class FeedbackUploadFragment extends NeoBaseFragment
    implements
    TextWatcher,
    View.OnClickListener,
    PhotosAdapter.PhotoActionListener,
    UploadManager.Listener,
    DateTimePickerPopup.DateSelectListener {


  private final static String TAG = FeedbackUploadFragment.class.getSimpleName();
  private Feedback feedback;
  private View container;
  private TextView titleView;
  private TextView subTitleView;
  private EditText contentEdit;
  private RecyclerView photoList;
  private PhotosAdapter photosAdapter;
  private LinearLayout timeLayout;
  private View splitLine;
  private TextView contactView;
  private TextView errorTimeView;
  private TextView limitView;
  private DateTimePickerPopup datePicker;
  /**
   * Rebuilt on each submitFeedback call and completed later by the watermark and upload callbacks,
   * which read this field rather than a parameter.
   */
  private FeedbackUploadInfo feedbackSubmit;
  private LoadingProgressDialog progressDialog;
  /**
   * A single instance reused across attempts; each upload gives it a new request id, so callbacks
   * carrying an older id are ignored.
   */
  private UploadRequest uploadTask = new UploadRequest();

  /**
   * Replaced on each upload with one item per photo; markUploaded and joinUploadedUuids both read
   * it.
   */
  private List<UploadItem> uploadItems;
  /**
   * 工厂方法
   * @param feedback 反馈信息
   * @return 反馈上传页
   */
  public static FeedbackUploadFragment newInstance(Feedback feedback) {
    FeedbackUploadFragment fragment = new FeedbackUploadFragment();
    Bundle bundle = new Bundle();
    // onCreate reads the feedback back from the arguments under this same key.
    bundle.putParcelable("key_feedback", feedback);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle bundle = getArguments();
    // Relies on the fragment having been created through newInstance, which supplies these
    // arguments.
    feedback = bundle.getParcelable("key_feedback");

    NeoLog.debug(TAG, feedback.toString());
  }

  @Override
  protected View createContentView(LayoutInflater inflater, ViewGroup container) {
    View view = inflater.inflate(R.layout.fragment_feedback_upload, container, false);

    this.container = view.findViewById(R.id.container);
    titleView = (TextView) view.findViewById(R.id.tv_title);
    subTitleView = (TextView) view.findViewById(R.id.tv_sub_title);

    contentEdit = (EditText) view.findViewById(R.id.et_feedback_content);
    // The fragment is its own TextWatcher, so it can update the counter and trim input beyond 400
    // characters.
    contentEdit.addTextChangedListener(this);

    limitView = (TextView) view.findViewById(R.id.tv_input_limit);

    photoList = (RecyclerView) view.findViewById(R.id.rv_photos);

    timeLayout = (LinearLayout) view.findViewById(R.id.ll_report_time);
    errorTimeView = (TextView) view.findViewById(R.id.tv_error_time);
    errorTimeView.setOnClickListener(this);

    splitLine = view.findViewById(R.id.view_split_line);

    contactView = (TextView) view.findViewById(R.id.et_contact);

    photoList.setLayoutManager(new LinearLayoutManager(getContext(),
        LinearLayoutManager.HORIZONTAL, false));

    // The transparent dividers only add horizontal spacing between photo thumbnails.
    photoList.addItemDecoration(
        new VerticalDividerItemDecoration.Builder(getContext())
            .sizeResId(R.dimen.dimen_36)
            .colorResId(R.color.transparent).build()
    );

    photosAdapter = new PhotosAdapter(getContext());
    photoList.setAdapter(photosAdapter);
    photosAdapter.setListener(this);

    bindFeedbackInfo();

    return view;
  }



  /**绑定数据 */
  private void bindFeedbackInfo() {
    // The title comes from the entry's contact-info field and the subtitle from its imgUrls field,
    // matching how FeedbackTypeFragment fills the local entry.
    titleView.setText(feedback.getContactInfo());
    subTitleView.setText(feedback.getImgUrls());
    // The counter starts at 0 of 400 and is updated by onTextChanged.
    limitView.setText(
        getString(R.string.feedback_input_length_limit_format, 0, 400)
    );

    setupDatePicker();
  }

  private void setupDatePicker() {
    // The time row is shown only when the category's isAuthentication is true; otherwise the row
    // and the divider line are both hidden.
    if (feedback.isAuthentication()) {
      timeLayout.setVisibility(View.VISIBLE);
    } else {
      timeLayout.setVisibility(View.GONE);
      splitLine.setVisibility(View.GONE);
    }

    // The field defaults to the current time in feedback_date_time_format, the same format that
    // onClick and submitFeedback use to parse it back.
    String todayStr = DateUtils.format(new Date(), getString(R.string.feedback_date_time_format));
    errorTimeView.setText(todayStr);

    List<DateItem> dateList = DateUtils.getPastDays(new Date(), 90);

    List<String> dateStrList = new ArrayList<>(90);

    // Walks the day list from its last element to its first, so the picker shows the days in the
    // reverse of the order getPastDays returns them.
    for (int i = dateList.size() - 1; i >= 0; i--) {
      DateItem dateItem = dateList.get(i);

      String format = getString(R.string.feedback_date_picker_format);

      String dateStr = DateUtils.format(dateItem.getDate(), format);

      dateStrList.add(dateStr);
    }

    // The picker is built only once per fragment instance, so a recreated view keeps the day list
    // from the first build.
    if (datePicker == null) {
      datePicker = new DateTimePickerPopup(getContext(), dateStrList);
      datePicker.setListener(this);
    }
  }

  /** 选择照片 */
  @Override
  public void onAddPhotoClick() {
    Intent intent = new Intent(getContext(), FeedbackImageSelectionActivity.class);
    // Passes the current attachments so the selection screen can start with them selected; the
    // cast expects getDataList to return an ArrayList.
    intent.putParcelableArrayListExtra(
        "key_selected",
        (ArrayList<Attachment>) photosAdapter.getDataList()
    );

    startActivityForResult(intent, 1);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    NeoLog.debug(TAG, "onActivityResult reqCode: "+requestCode+" resultCode: "+resultCode+"\n"+data);

    // Two flows reach this method: the selection screen (request 1, result 2, extra
    // "key_selected") and the preview-delete screen (request 2, result 1, extra "selected_list").
    // Any other pair, or null data, leaves the photos unchanged.
    if (requestCode == 1 && resultCode == 2) {//get selected Photos
      if (data != null) {
        ArrayList<Attachment> selectedList = data.getParcelableArrayListExtra(
            "key_selected");

        photosAdapter.setData(selectedList);
      }
    } else if (requestCode == 2 && resultCode == 1) {

      if (data != null) {
        ArrayList<Attachment> imageList = data.getParcelableArrayListExtra(
            "selected_list");

        // A missing list from the preview screen is treated as empty, which clears all photos.
        if (imageList == null) {
          imageList = new ArrayList<>();
        }

        photosAdapter.setData(imageList);
      }
    }
  }

  /** 预览图片 */
  @Override
  public void onPhotoClick(int position) {
    Intent intent = new Intent(getContext(), FeedbackImagePreviewDeleteActivity.class);

    intent.putParcelableArrayListExtra("image_list",
        (ArrayList<Attachment>) photosAdapter.getDataList());

    // The preview opens at the tapped photo, and its result returns under request code 2.
    intent.putExtra("position", position);
    startActivityForResult(intent, 2);
  }

  @Override
  public void onRemovePhotoClick(int position) {
    NeoLog.debug(TAG, "onClickDelete position: "+position);

    List<Attachment> attachmentList = photosAdapter.getDataList();

    // Builds a copy without the item at position instead of editing the adapter's list. For
    // example, with three photos and position 1, items 0 and 2 are kept; an out-of-range position
    // keeps every photo.
    List<Attachment> newList = new ArrayList<>();

    final int count = attachmentList.size();
    for (int i = 0; i < count; i++) {
      if (i != position) {
        newList.add(attachmentList.get(i));
      }
    }

    photosAdapter.setData(newList);
  }

  @Override
  public void onClick(View v) {
    // 操作追踪埋点
    CrashTrail.getInstance().onClickEventEnter(v, FeedbackUploadFragment.class);
    switch (v.getId()) {

      case R.id.tv_error_time:
        // Presets the picker's hour and minute from the field's text. If parsing gives null (for
        // example, after onCancel cleared the field), the current time is used.
        datePicker.showPopup(container);

        String dateStr = errorTimeView.getText().toString();
        Date date = DateUtils.parse(dateStr,
            getString(R.string.feedback_date_time_format));

        Calendar cal = Calendar.getInstance();
        if (date != null) {
          cal.setTime(date);
        }

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        NeoLog.debug(TAG, "hours: "+hour+ " minute: "+minute);

        datePicker.setCurrentSelection(hour, minute);
        break;

      default:
        break;
    }
  }

  public void submitFeedback() {

    // A new object on each attempt, so auth and image values from an earlier attempt are not
    // carried over.
    feedbackSubmit = new FeedbackUploadInfo();
    // The type is the category's content value, for example "9" for the local entry.
    feedbackSubmit.setType(feedback.getContent());

    String content = contentEdit.getText().toString().trim();
    // Checks run in order: empty content, then emoji, then contact. The first check that fails
    // shows a toast and returns before the dialog appears.
    if (TextUtils.isEmpty(content)) {
      ToastUtil.showToast(R.string.feedback_input_tip);
      return;
    } else if(EmojiUtils.containsEmoji(content)){
      ToastUtil.showToast(R.string.feedback_unsupported_character);
      return;
    }

    feedbackSubmit.setContent(content);

    String contact = contactView.getText().toString().trim();

    // An empty contact is allowed; a non-empty one must pass either the phone check or the email
    // check.
    if (!TextUtils.isEmpty(contact)
        && !ContactValidator.isPhoneNumber(contact)
        && !ContactValidator.isEmail(contact)) {

      ToastUtil.showToast(R.string.feedback_input_contact_tip);
      return;
    }

    feedbackSubmit.setContactInfo(contact);

    // Sends the occurrence time as epoch milliseconds in a string; it is skipped when onCancel has
    // cleared the field.
    if (errorTimeView.getVisibility() == View.VISIBLE) {
      String dateStr = errorTimeView.getText().toString();
      if (!TextUtils.isEmpty(dateStr)) {
        Date date = DateUtils.parse(dateStr,
                getString(R.string.feedback_date_time_format));
        feedbackSubmit.setOccurTime(String.valueOf(date.getTime()));
      }
    }

    String deviceManufacturer = Build.MANUFACTURER;
    String deviceModel = Build.MODEL;

    // For example, manufacturer "MAKER" and model "M1" give "MAKER_M1".
    String phoneModel = deviceManufacturer+"_"+deviceModel;

    feedbackSubmit.setPhoneModel(phoneModel);
    feedbackSubmit.setApkDetailVersion(ApiConfig.accessToken);

    NeoLog.debug(TAG, feedbackSubmit.toString());
    //show loading dialog
    if (progressDialog == null) {
      progressDialog = new LoadingProgressDialog();
    }
    progressDialog.showWithDefaultTag(getFragmentManager());

    // With photos, the path is uploadImages, then uploadAttachments, then onSuccess, and only then
    // sendFeedbackRequest.
    if (photosAdapter.getDataCount() > 0) {
      uploadImages();
    } else {
      sendFeedbackRequest(feedbackSubmit);
    }
  }

  private void uploadAttachments(FileRecord fileRecord) {
    UploadManager.getInstance().addListener(this);
    // A fresh request id, so onSuccess and onFailure ignore results from earlier attempts.
    uploadTask.setRequestId(UUID.randomUUID().toString());
    uploadTask.setAuth(fileRecord.getPath());

    uploadItems = new CopyOnWriteArrayList<>();

    for (Attachment attachment : photosAdapter.getDataList()) {
      // Each attachment's url is paired with a new random uuid; these uuids later become the
      // submission's imgUrls.
      UploadItem item = new UploadItem(attachment.getUrl(), UUID.randomUUID().toString());
      uploadItems.add(item);
    }

    uploadTask.setImagePathList(uploadItems);
    UploadManager.getInstance().enqueue(uploadTask);
  }

  private void uploadImages() {

    // Obtains the FileRecord whose path serves as the auth value for both the submission and the
    // upload task; any failure dismisses the dialog and stops the attempt.
    new WatermarkRequest(0, new ResultCallback() {
      @Override
      public void onSuccess(Object obj) {
        handleResponse((ApiResponse<FileRecord>) obj);
      }

      @Override
      public void onFail(NetworkException exception) {
        exception.printStackTrace();

        ToastUtil.showToast(R.string.network_error);

        progressDialog.dismiss();
      }

      public void handleResponse(ApiResponse<FileRecord> response) {
        if (response.isSuccess()) {
          FileRecord fileRecord = response.getData();
          //1.更新auth
          feedbackSubmit.setAuthentication(fileRecord.getPath());
          //2.上传图片
          uploadAttachments(fileRecord);

        } else {
          ToastUtil.showToast(R.string.network_error);
          progressDialog.dismiss();
        }
      }
    }).execute();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Unregistering keeps upload callbacks from reaching this fragment after its views are gone.
    UploadManager.getInstance().removeListener(this);
  }

  private void sendFeedbackRequest(FeedbackUploadInfo feedbackSubmit) {
    new FeedbackSubmitRequest(
        feedbackSubmit,
        new ResultCallback() {
              @Override
              public void onSuccess(Object obj) {
                handleResponse((ApiResponse<Void>) obj);
              }

              @Override
              public void onFail(NetworkException exception) {
                exception.printStackTrace();

                ToastUtil.showToast(R.string.network_error);
                progressDialog.dismiss();
              }

              public void handleResponse(ApiResponse<Void> response) {
                if (response.isSuccess()) {

                  // On success the host activity is finished. The dialog is dismissed only while
                  // an activity is attached, and the success toast is shown either way.
                  Activity activity = getActivity();
                  if (activity != null) {
                    activity.finish();
                    progressDialog.dismiss();
                  }

                  ToastUtil.showToast(R.string.feedback_success_tip);

                } else {
                  ToastUtil.showToast(R.string.network_error);
                  progressDialog.dismiss();
                }
              }
            }
        ).execute();
  }

  @Override
  public void onSuccess(String requestId, String id, String auth) {
    // Callbacks for other request ids, such as those from an earlier attempt, are ignored.
    if (requestId.equals(uploadTask.getRequestId())) {
      NeoLog.debug(TAG,
          "onSuccess--requestId: " + requestId + " uuid: " + id);

      // Sends only when this success completes the set. With three photos, the first two successes
      // return false and the third returns true and triggers the send.
      if (markUploaded(id)) {
        // imgUrls becomes the comma-joined uuids in photo order.
        feedbackSubmit.setImgUrls(joinUploadedUuids());
        sendFeedbackRequest(feedbackSubmit);
      }
    }
  }

  @Override
  public void onFailure(String requestId, String id) {
    // The failed item stays unmarked, so the other photos' successes alone never make markUploaded
    // report completion for this attempt.
    if (requestId.equals(uploadTask.getRequestId())) {
      NeoLog.debug(TAG, "onError--requestId: " + requestId + " uuid: " + id);

      ToastUtil.showToast(R.string.network_error);
      progressDialog.dismiss();
    }
  }

  /**
   * Joins the uuids in list order, for example "a", "b", "c" become "a,b,c". One item gives no
   * comma, and an empty list gives "".
   */
  private String joinUploadedUuids() {
    StringBuilder uploadedUuids = new StringBuilder();

    for (int i = 0; i < uploadItems.size(); i++) {
      UploadItem item = uploadItems.get(i);
      uploadedUuids.append(item.getUuid());

      if (i != uploadItems.size() - 1) {
        uploadedUuids.append(",");
      }
    }

    return uploadedUuids.toString();
  }

  /**
   * Marks every item whose uuid matches, then returns true only if all items are marked, so a
   * repeated uuid does no harm.
   */
  private boolean markUploaded(String uuid) {

    for (UploadItem item : uploadItems) {
      if (uuid.equals(item.getUuid())) {
        item.setUploaded(true);
      }
    }

    for (UploadItem item : uploadItems) {
      if (!item.isUploaded()) {
        return false;
      }
    }

    return true;
  }

  @Override
  public void onDateConfirmed(String dateStr) {
    // The confirmed text is stored as given; onClick and submitFeedback later parse it with
    // feedback_date_time_format.
    errorTimeView.setText(dateStr);
  }

  @Override
  public void onCancel() {
    // Clearing the field makes submitFeedback omit the occurrence time.
    errorTimeView.setText("");
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // Caps the displayed count at 400, since this runs before afterTextChanged trims the text. For
    // example, pasting 450 characters shows 400 at once.
    int length = s.length();

    limitView.setText(
        getString(
            R.string.feedback_input_length_limit_format,
            length > 400
                ? 400 : length, 400)
    );
  }

  @Override
  public void afterTextChanged(Editable s) {

    int length = s.length();

    // Keeps the first 400 characters and moves the cursor to the end. The setText call fires the
    // watcher again, but at length 400 it does not trim a second time.
    if (length > 400) {
      CharSequence toDelete = s.subSequence(0, 400);
      contentEdit.setText(toDelete);
      contentEdit.setSelection(toDelete.length());
    }
  }
}
