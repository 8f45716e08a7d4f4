/*
 * Collects a real-name certificate application (name, ID or passport number, phone, certificate
 * text, a front photo and up to three supporting photos) and sends it as a new application or as a
 * change to a record passed in the launching intent. submit validates the form, then
 * submitVerifyRequest gets an authentication value, uploadPhotos hands local photos to the shared
 * UploadManager, and the per-photo onSuccess callback sends the final request once every item has
 * uploaded; some modify cases skip the upload when no photo changed. Photo state lives in two
 * places: selectedPhotoPath and extraPhotoPaths in new mode, and the R.id.photo tag of each
 * ImageView in modify mode, where a tag holds a server URL, a local path or, during an upload, a
 * uuid mapped back through photoUrlMap. Picker and preview screens report back through
 * onActivityResult, and the activity stays registered as an upload listener from onCreate until
 * onDestroy.
 */
package cn.dradaria.neoshare.profile.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.feed.model.Attachment;
import cn.dradaria.neoshare.feed.view.WebviewActivity;
import cn.dradaria.neoshare.framework.NeoBaseActivity;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.label.WatermarkRequest;
import cn.dradaria.neoshare.network.request3.ResubmitAuthRequest;
import cn.dradaria.neoshare.network.request3.SubmitAuthRequest;
import cn.dradaria.neoshare.presentation.widget.LoadingProgressDialog;
import cn.dradaria.neoshare.profile.CertificateApplyImageSelectionActivity;
import cn.dradaria.neoshare.profile.model.CertificateApplyInfo;
import cn.dradaria.neoshare.profile.model.CertificateInfo;
import cn.dradaria.neoshare.profile.upload.UploadItem;
import cn.dradaria.neoshare.profile.upload.UploadManager;
import cn.dradaria.neoshare.profile.upload.UploadRequest;
import cn.dradaria.neoshare.share.model.FileRecord;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.ContactValidator;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@Instrumented
public class CertificateApplyActivity extends NeoBaseActivity implements View.OnClickListener, UploadManager.Listener {
  private static final String TAG = "CertificateApplyActivity";

  /**
   * Request codes for the four photo slots. isPhotoResultCode routes them in onActivityResult, and
   * onPhotoPicked and updatePhotoForModify map code 1 to the front view and codes 2 to 4 to
   * supporting slots 0 to 2.
   */
  private static final int REQ_CHOOSE_PIC_FRONT = 1;
  private static final int REQ_CHOOSE_PIC_SUPPORT = 2;
  private static final int REQ_CHOOSE_PIC_SUPPORT_2 = 3;
  private static final int REQ_CHOOSE_PIC_SUPPORT_3 = 4;
  /**
   * The preview screen is started with REQ_PREVIEW_IMAGE and must answer with RES_PREVIEW_IMAGE
   * plus a "delete" index before onActivityResult clears a slot.
   */
  private static final int REQ_PREVIEW_IMAGE = 11;
  private static final int RES_PREVIEW_IMAGE = 12;

  // 1 = ID card, 2 = passport
  private int certificateType = 1;

  // views
  private TextView checkIdView;
  private TextView checkPassportView;

  /**
   * photoView shows the front certificate photo and photoView1 to photoView3 are the supporting
   * slots. In modify mode their R.id.photo tags decide what is submitted.
   */
  private ImageView photoView;
  private ImageView photoView1;
  private ImageView photoView2;
  private ImageView photoView3;
  /**
   * Checked means the user grants sale authorization. submit then also requires saleAgreeCheckBox,
   * and fillFromCertificate locks both boxes when the stored record already has isSale 1.
   */
  private CheckBox signPhotoCheckBox;

  private CheckBox saleAgreeCheckBox;
  private TextView saleAgreementView;
  private TextView submitButton;
  private TextView bannerText;
  private EditText realNameInput;
  private EditText idNumberInput;
  private EditText phoneInput;
  private EditText certificateInfoInput;

  /**
   * Kept as fields so onDestroy can detach them. idWatcher is null while passport is selected.
   */
  private LengthLimitWatcher phoneWatcher;
  private LengthLimitWatcher idWatcher;
  private LengthLimitWatcher nameWatcher;
  private LengthLimitWatcher infoWatcher;

  /**
   * Used in new-application mode only, for the front photo's local path. extraPhotoPaths holds
   * exactly three entries, with "" for an empty slot, so indexes 0 to 2 are always valid.
   */
  private String selectedPhotoPath;
  private List<String> extraPhotoPaths;
  /**
   * Built fresh by each submit. The verify callback and the upload callbacks then fill it in step
   * by step before the final request.
   */
  private CertificateApplyInfo applyInfo;

  /**
   * Non-null means modify mode for the whole life of the activity. It comes from the "extra_info"
   * intent extra.
   */
  private CertificateInfo certificateInfo;

  private WatermarkRequest verifyRequest;
  private SubmitAuthRequest applyRequest;
  private ResubmitAuthRequest modifyRequest;
  private LoadingProgressDialog progressDialog;

  /**
   * Labels whose text setTitleHtml rewrites through the v_title_sup_suffix format. Each id must be
   * a TextView in the layout, or the cast in setTitleHtml fails.
   */
  private int[] verifyFieldIds = new int[] {R.id.tv_name, R.id.tv_id_type, R.id.tv_id_number, R.id.tv_phone,
      R.id.tv_certificate_info, R.id.tv_certification_photo, R.id.tv_verify_files};

  private boolean submitted = false;

  /**
   * The current upload batch. onSuccess and onFailure compare its request id to ignore callbacks
   * that belong to other batches.
   */
  private UploadRequest uploadRequest;

  /**
   * CopyOnWriteArrayList iterators work on a snapshot, so the loops in markPhotoUploaded and
   * uploadPhotos can't throw ConcurrentModificationException. In new mode index 0 is always the
   * front photo.
   */
  private List<UploadItem> uploadItems;

  /**
   * Set from "extra_reject_fill". When true, a modify-mode form goes out through
   * sendCertificateApply as a new application rather than through sendCertificateModify.
   */
  private boolean rejectFill = false;
  /**
   * Maps each uuid that addUploadPhoto wrote into a view tag back to the local path it replaced,
   * so restorePhotoTags can undo the swap after a failed attempt.
   */
  private HashMap<String, String> photoUrlMap;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    ActivityInfo.startTraceActivity(getClass().getName());
    super.onCreate(savedInstanceState);
    // The three empty slots are added after initViews. onPhotoPicked and isDuplicatePhoto need all
    // three indexes to exist.
    extraPhotoPaths = new ArrayList<String>(3);
    photoUrlMap = new HashMap<String, String>();
    setContentView(R.layout.activity_certificate_apply);
    showBackView();
    initViews();
    extraPhotoPaths.add("");
    extraPhotoPaths.add("");
    extraPhotoPaths.add("");
    NeoLog.d(TAG, "verify list size: " + extraPhotoPaths.size());

    // Runs after initViews because it writes into the views found there.
    fillFromCertificate();
    // Registered for the activity's whole life. Callbacks for every upload request arrive here and
    // are filtered by request id.
    UploadManager.getInstance().addListener(this);
    ActivityInfo.endTraceActivity(getClass().getName());
  }

  private void initViews() {
    bannerText = (TextView) findViewById(R.id.tv_top_banner);
    realNameInput = (EditText) findViewById(R.id.et_real_name);
    checkIdView = (TextView) findViewById(R.id.tv_check_id);
    checkPassportView = (TextView) findViewById(R.id.tv_check_passport);
    idNumberInput = (EditText) findViewById(R.id.et_id);
    phoneInput = (EditText) findViewById(R.id.et_phone);
    certificateInfoInput = (EditText) findViewById(R.id.et_certificate_info);
    photoView = (ImageView) findViewById(R.id.iv_image);
    photoView1 = (ImageView) findViewById(R.id.iv_image_1);
    photoView2 = (ImageView) findViewById(R.id.iv_image_2);
    photoView3 = (ImageView) findViewById(R.id.iv_image_3);
    submitButton = (TextView) findViewById(R.id.tv_submit);
    signPhotoCheckBox = (CheckBox) findViewById(R.id.apply_sigin_phtoogragper);

    saleAgreeCheckBox = (CheckBox) findViewById(R.id.agree_sale_tv);
    saleAgreementView = (TextView) findViewById(R.id.sale_agreement_content);
    saleAgreementView.setOnClickListener(this);
    checkIdView.setOnClickListener(this);
    checkPassportView.setOnClickListener(this);
    photoView.setOnClickListener(this);
    photoView1.setOnClickListener(this);
    photoView2.setOnClickListener(this);
    photoView3.setOnClickListener(this);

    submitButton.setOnClickListener(this);
    // Maximum lengths are 11 for the phone, 18 for the ID number and 30 for the name and the
    // certificate text. The ID limit is removed while passport is selected.
    phoneWatcher = new LengthLimitWatcher(phoneInput, 11);
    phoneInput.addTextChangedListener(phoneWatcher);
    idWatcher = new LengthLimitWatcher(idNumberInput, 18);
    idNumberInput.addTextChangedListener(idWatcher);
    nameWatcher = new LengthLimitWatcher(realNameInput, 30);
    realNameInput.addTextChangedListener(nameWatcher);
    infoWatcher = new LengthLimitWatcher(certificateInfoInput, 30);
    certificateInfoInput.addTextChangedListener(infoWatcher);

    // Runs last, once every label has been found.
    setTitleHtml();
  }

  private void setTitleHtml() {
    for (int id : verifyFieldIds) {
      TextView tv = (TextView) findViewById(id);
      // Each label's current text becomes the argument of v_title_sup_suffix and the result is
      // parsed as HTML. A second call would therefore wrap a label twice.
      tv.setText(Html.fromHtml(getString(R.string.v_title_sup_suffix, tv.getText().toString())));
    }
  }

  private void selectIdType() {
    certificateType = 1;
    checkIdView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_selected_mark_red, 0, 0, 0);
    checkPassportView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_unselected_mark, 0, 0, 0);
    // Adds the watcher only after selectPassportType has removed it, so the ID field never gets
    // two watchers. Typing 20 digits then keeps the first 18.
    if (idWatcher == null) {
      idWatcher = new LengthLimitWatcher(idNumberInput, 18);
      idNumberInput.addTextChangedListener(idWatcher);
    }
  }

  private void selectPassportType() {
    certificateType = 2;
    checkIdView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_unselected_mark, 0, 0, 0);
    checkPassportView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_selected_mark_red, 0, 0, 0);
    // Passport numbers have no length limit. Setting idWatcher to null also tells selectIdType and
    // onDestroy that nothing is attached.
    if (idWatcher != null) {
      idNumberInput.removeTextChangedListener(idWatcher);
    }
    idWatcher = null;
  }

  @Override
  public void onClick(View v) {
    CrashTrail.getInstance().onClickEventEnter(v, this);
    // The four photo views share one pattern. An empty R.id.photo tag opens the picker with that
    // slot's request code. A set tag opens the preview-delete screen with slot index 0 to 3, and
    // that index comes back as its "delete" extra.
    switch (v.getId()) {
      case R.id.tv_check_id:

        if (isVerificationAllowed()) {
          selectIdType();
        }

        break;
      case R.id.tv_check_passport:
        if (isVerificationAllowed()) {
          selectPassportType();
        }
        break;
      case R.id.iv_image:

        // In new-application mode picking doesn't set this tag, so there these taps always open
        // the picker.
        String uri0 = (String) photoView.getTag(R.id.photo);
        if (TextUtils.isEmpty(uri0)) {
          Intent intent0 = new Intent(getContext(), CertificateApplyImageSelectionActivity.class);
          startActivityForResult(intent0, REQ_CHOOSE_PIC_FRONT);
        } else {
          Intent intent0 = new Intent(getContext(), CertificateImagePreviewDeleteActivity.class);
          intent0.putExtra("extra_uri", uri0);
          intent0.putExtra("extra_index", 0);
          startActivityForResult(intent0, REQ_PREVIEW_IMAGE);
        }
        break;
      case R.id.iv_image_1:
        String uri1 = (String) photoView1.getTag(R.id.photo);
        if (TextUtils.isEmpty(uri1)) {
          Intent intent1 = new Intent(getContext(), CertificateApplyImageSelectionActivity.class);
          startActivityForResult(intent1, REQ_CHOOSE_PIC_SUPPORT);
        } else {
          Intent intent1 = new Intent(getContext(), CertificateImagePreviewDeleteActivity.class);
          intent1.putExtra("extra_uri", uri1);
          intent1.putExtra("extra_index", 1);
          startActivityForResult(intent1, REQ_PREVIEW_IMAGE);
        }
        break;
      case R.id.iv_image_2:
        String uri2 = (String) photoView2.getTag(R.id.photo);
        if (TextUtils.isEmpty(uri2)) {
          Intent intent2 = new Intent(getContext(), CertificateApplyImageSelectionActivity.class);
          startActivityForResult(intent2, REQ_CHOOSE_PIC_SUPPORT_2);
        } else {
          Intent intent2 = new Intent(getContext(), CertificateImagePreviewDeleteActivity.class);
          intent2.putExtra("extra_uri", uri2);
          intent2.putExtra("extra_index", 2);
          startActivityForResult(intent2, REQ_PREVIEW_IMAGE);
        }
        break;
      case R.id.iv_image_3:
        String uri3 = (String) photoView3.getTag(R.id.photo);
        if (TextUtils.isEmpty(uri3)) {
          Intent intent3 = new Intent(getContext(), CertificateApplyImageSelectionActivity.class);
          startActivityForResult(intent3, REQ_CHOOSE_PIC_SUPPORT_3);
        } else {
          Intent intent3 = new Intent(getContext(), CertificateImagePreviewDeleteActivity.class);
          intent3.putExtra("extra_uri", uri3);
          intent3.putExtra("extra_index", 3);
          startActivityForResult(intent3, REQ_PREVIEW_IMAGE);
        }
        break;
      case R.id.sale_agreement_content:
        Intent intent = new Intent(this, WebviewActivity.class);
        intent.putExtra("url", ApiUrls.saleProtocolUrl());
        startActivity(intent);
        break;
      // disableEditing clears this listener after a successful send, so the form can't be sent
      // twice that way.
      case R.id.tv_submit:
        submit();
        break;
    }
  }

  /**
   * If editing / modifying existing certificate info, the info would be passed to activity.
   */
  private void fillFromCertificate() {
    // The title reads "apply" for a new form and for rejectFill, and "edit" otherwise. Only a
    // plain modify changes the submit button text.
    certificateInfo = getIntent().getParcelableExtra("extra_info");
    rejectFill = getIntent().getBooleanExtra("extra_reject_fill", false);
    if (certificateInfo == null) {
      setTitleText(R.string.v_certificate_apply);
    } else {
      if (rejectFill) {
        setTitleText(R.string.v_certificate_apply);
      } else {
        setTitleText(R.string.v_certificate_edit);
      }
      if (!rejectFill) {
        submitButton.setText(R.string.v_submit_modify);
      }

      realNameInput.setText(certificateInfo.realName);
      // A credentials type other than 1 or 2 keeps the default ID selection.
      if (certificateInfo.credentialsType == 1) {
        selectIdType();
      } else if (certificateInfo.credentialsType == 2) {
        selectPassportType();
      }

      NeoLog.d(TAG, "saleAuthorization==" + certificateInfo.isSale);
      // A record that already has sale authorization keeps both boxes checked and disabled, so the
      // user can't withdraw it on this form.
      if (certificateInfo.isSale == 1) {
        signPhotoCheckBox.setChecked(true);
        signPhotoCheckBox.setEnabled(false);
        saleAgreeCheckBox.setChecked(true);
        saleAgreeCheckBox.setEnabled(false);
      }

      // For the ID type, selectIdType has attached the 18-character watcher before this setText,
      // so a longer stored number is cut to 18.
      idNumberInput.setText(certificateInfo.credentialsNumber);
      phoneInput.setText(certificateInfo.phoneNumber);
      certificateInfoInput.setText(certificateInfo.authenticateData);

      ImageLoader.INSTANCE.displayImage(mContext, photoView, certificateInfo.credentialsPhoto, ImageOptions.configOptions(null), null);
      photoView.setTag(R.id.photo, certificateInfo.credentialsPhoto);

      // Only the first three supporting photos are shown. Any further entries are left off the
      // form.
      if (certificateInfo.proveDataPhotos != null) {
        for (int i = 0; i < certificateInfo.proveDataPhotos.size(); i++) {
          String p = certificateInfo.proveDataPhotos.get(i);
          if (i == 0) {
            showPhoto(photoView1, p);
          } else if (i == 1) {
            showPhoto(photoView2, p);
          } else if (i == 2) {
            showPhoto(photoView3, p);
          } else {
            break;
          }
        }
      }
    }
  }

  private void showPhoto(ImageView view, String url) {
    view.setTag(R.id.photo, url);
    ImageLoader.INSTANCE.displayImage(mContext, view, url, ImageOptions.configOptions(null), null);
  }

  private void submit() {
    // Checks run in form order and stop at the first failure, focusing that field. The dialog
    // appears and a request starts only after every check passes.
    String realNameStr = realNameInput.getText().toString();

    String idNumberStr = idNumberInput.getText().toString();
    String phoneStr = phoneInput.getText().toString();
    String certificateInfoStr = certificateInfoInput.getText().toString();

    if (TextUtils.isEmpty(realNameStr)) {
      ToastUtil.showToast(R.string.v_apply_invalid_real_name);
      realNameInput.requestFocus();
      return;
    }

    // validateByType shows its own toast, so no toast is shown here.
    if (!validateByType(certificateType, idNumberStr)) {
      idNumberInput.requestFocus();
      return;
    }

    if (!isPhoneValid(phoneStr)) {
      phoneInput.requestFocus();
      ToastUtil.showToast(R.string.input_correct_phone);
      return;
    }

    if (TextUtils.isEmpty(certificateInfoStr)) {
      certificateInfoInput.requestFocus();
      ToastUtil.showToast(R.string.v_apply_invalid_info);
      return;
    }

    // there are 2 modes

    if (certificateInfo == null) {
      // New mode reads the path fields, not the view tags. It needs a front path and at least one
      // non-empty supporting slot.
      if (TextUtils.isEmpty(selectedPhotoPath)) {
        ToastUtil.showToast(R.string.v_apply_invalid_photo);
        return;
      }

      if (!hasLocalPhotos()) {
        ToastUtil.showToast(R.string.v_apply_invalid_photo_verify);
        return;
      }
    } else {
      // Modify mode reads the view tags. They start as server URLs and change through the picker
      // and the preview-delete screen.
      if (TextUtils.isEmpty(getFrontPhotoTag())) {
        ToastUtil.showToast(R.string.v_apply_invalid_photo);
        return;
      }

      // if supporting photos are not enough

      String photoTag1 = (String) photoView1.getTag(R.id.photo);
      String photoTag2 = (String) photoView2.getTag(R.id.photo);
      String photoTag3 = (String) photoView3.getTag(R.id.photo);
      if (TextUtils.isEmpty(photoTag1) && TextUtils.isEmpty(photoTag2) && TextUtils.isEmpty(photoTag3)) {
        ToastUtil.showToast(R.string.v_apply_invalid_photo_verify);
        return;
      }

      // True only when every text field and the type match the stored record, the front tag is
      // still a server URL, buildLocalPhotoList returns null and the sale box agrees with isSale.
      // For example, isSale 0 with the box unchecked, or isSale 1 with it checked, counts as
      // unchanged on that point. Any difference lets the submit go on.
      boolean nothingChanged =
          realNameStr.equals(certificateInfo.realName) && certificateType == certificateInfo.credentialsType
              && idNumberStr.equals(certificateInfo.credentialsNumber) && phoneStr.equals(certificateInfo.phoneNumber)
              && certificateInfoStr.equals(certificateInfo.authenticateData) && getFrontPhotoTag().startsWith("http://")
              && buildLocalPhotoList() == null
              && (certificateInfo.isSale == 0 && !signPhotoCheckBox.isChecked()
                  || (certificateInfo.isSale == 1 && signPhotoCheckBox.isChecked()));

      if (nothingChanged) {
        ToastUtil.showToast(R.string.v_modify_none);
        return;
      }
    }

    // Holds in both modes: granting sale authorization requires accepting the agreement.
    if ((signPhotoCheckBox.isChecked() && !saleAgreeCheckBox.isChecked())) {
      ToastUtil.showToast(R.string.please_select_photo_sale_agreement);
      return;
    }

    // go commit
    if (progressDialog == null) {
      // Created once and reused. The failure paths below dismiss it.
      progressDialog = new LoadingProgressDialog();
    }
    progressDialog.showWithDefaultTag(getSupportFragmentManager());

    applyInfo = new CertificateApplyInfo();
    applyInfo.setRealName(realNameStr);
    applyInfo.setPhoneNumber(phoneStr);
    applyInfo.setCredentialsType(certificateType);
    applyInfo.setCredentialsNumber(idNumberStr);
    applyInfo.setAuthenticateData(certificateInfoStr);
    // Stores the checkbox as 1 or 0, the same encoding as the certificateInfo.isSale checks above.
    applyInfo.setSaleAuthorization(signPhotoCheckBox.isChecked() ? 1 : 0);

    // New mode always goes through verify and upload. In modify mode, when no photo changed, a
    // plain modify goes straight to sendCertificateModify, while rejectFill still runs the verify
    // request first, and its callback then sends an application without uploading.
    if (certificateInfo == null) {
      submitVerifyRequest();
    } else {
      if (getFrontPhotoTag().startsWith("http://") && buildLocalPhotoList() == null) {
        NeoLog.d(TAG, "--> 1");
        if (rejectFill) {
          NeoLog.d(TAG, "--> 1.1");
          submitVerifyRequest();
        } else {
          NeoLog.d(TAG, "--> 1.2");
          sendCertificateModify(applyInfo);
        }

      } else {
        NeoLog.d(TAG, "--> 2");
        submitVerifyRequest();
      }
    }
  }

  private void submitVerifyRequest() {
    NeoLog.d(TAG, "--> 2.1");
    // Cancels an earlier verify request before a new one replaces it.
    if (verifyRequest != null) {
      verifyRequest.cancel();
    }

    NeoLog.d(TAG, applyInfo.toString());
    verifyRequest = new WatermarkRequest(0, new ResultCallback() {

      @Override
      public void onSuccess(Object result) {
        handleResponse((ApiResponse) result);
      }

      // The returned record's path is stored as the authentication value, which uploadPhotos later
      // passes to the upload request.
      public void handleResponse(ApiResponse<FileRecord> response) {
        if (response.isSuccess()) {
          FileRecord record = response.getData();
          applyInfo.setAuthentication(record.getPath());
          if (certificateInfo != null) {

            NeoLog.d(TAG, "--> 2.2");

            boolean photoModified = getFrontPhotoTag().startsWith("http://");
            // Reached only for rejectFill, because submit sends a plain modify of this case
            // without verifying. The current tags go straight into an application with no upload.
            if (photoModified && buildLocalPhotoList() == null) {
              NeoLog.d(TAG, "--> 2.2.0");
              applyInfo.setCredentialsPhoto(getFrontPhotoTag());
              applyInfo.setProveDataPhotos(buildLocalPhotoTags());
              sendCertificateApply(applyInfo);
            } else if (photoModified && hasNoLocalPhotos()) {
              NeoLog.d(TAG, "--> 2.2.1");
              applyInfo.setCredentialsPhoto(getFrontPhotoTag());
              String photoList = buildLocalPhotoList();
              applyInfo.setProveDataPhotos(photoList);
              if (rejectFill) {
                sendCertificateApply(applyInfo);
              } else {
                sendCertificateModify(applyInfo);
              }
            } else {
              // A local photo remains, so it is uploaded first. The request is sent in onSuccess
              // once the whole batch has finished.
              NeoLog.d(TAG, "--> 2.2.2");
              uploadPhotos();
            }
          } else {

            NeoLog.d(TAG, "--> 2.3");
            uploadPhotos();
          }
        } else {
          ToastUtil.showToast(R.string.network_error);
          progressDialog.dismiss();
        }
      }

      @Override
      public void onFail(NetworkException exception) {
        // No view tag has changed at this stage, so failure only dismisses the dialog after the
        // toast.
        exception.printStackTrace();
        ToastUtil.showToast(R.string.network_error);
        progressDialog.dismiss();
      }
    });
    verifyRequest.execute();
  }

  /**
   * Every call uses a new request id, so upload callbacks from a previous attempt are filtered out
   * in onSuccess and onFailure. In new-application mode the front photo is always added
   * first, and joinUploadedUuids depends on that order.
   */
  private void uploadPhotos() {
    // Replacing uploadRequest makes callbacks that still arrive for an earlier batch fail the
    // request id check.
    uploadRequest = new UploadRequest();
    String requestId = UUID.randomUUID().toString();
    uploadRequest.setRequestId(requestId);
    // Needs applyInfo's authentication value, which only the verify callback sets.
    uploadRequest.setAuth(applyInfo.getAuthentication());

    uploadItems = new CopyOnWriteArrayList<>();
    if (certificateInfo == null) {
      // New mode reads the path fields and skips empty supporting slots. With slots 0 and 2
      // filled, the list is [front, slot 0, slot 2].
      uploadItems.add(new UploadItem(selectedPhotoPath, UUID.randomUUID().toString()));
      for (String photo : extraPhotoPaths) {
        if (!TextUtils.isEmpty(photo)) {
          uploadItems.add(new UploadItem(photo, UUID.randomUUID().toString()));
        }
      }
    } else {
      NeoLog.d(TAG, "prepare modify upload photo");
      logPhotoTags();

      String frontUri = (String) photoView.getTag(R.id.photo);
      String sideUri1 = (String) photoView1.getTag(R.id.photo);
      String sideUri2 = (String) photoView2.getTag(R.id.photo);
      String sideUri3 = (String) photoView3.getTag(R.id.photo);
      // Each local tag is swapped for a fresh uuid. Server URLs and empty slots are skipped, so an
      // unchanged front photo adds no item.
      addUploadPhoto(uploadItems, photoView, frontUri);
      addUploadPhoto(uploadItems, photoView1, sideUri1);
      addUploadPhoto(uploadItems, photoView2, sideUri2);
      addUploadPhoto(uploadItems, photoView3, sideUri3);

      logPhotoTags();
    }
    uploadRequest.setImagePathList(uploadItems);

    for (UploadItem item : uploadItems) {
      NeoLog.d(TAG, "makeUploadPhotosRequest item: " + item.getLocalPath());
    }
    // UploadManager reports each item back through onSuccess or onFailure.
    UploadManager.getInstance().enqueue(uploadRequest);
  }

  private void addUploadPhoto(List<UploadItem> items, ImageView photoView, String photoPath) {
    if (photoPath == null || photoPath.startsWith("http://")) {
      return;
    }
    String photoUuid = UUID.randomUUID().toString();
    // After this swap, getFrontPhotoTag and buildLocalPhotoTags return the uuid, and onSuccess
    // submits that uuid. restorePhotoTags reverses the swap through photoUrlMap.
    photoView.setTag(R.id.photo, photoUuid);
    photoUrlMap.put(photoUuid, photoPath);
    items.add(new UploadItem(photoPath, photoUuid));
  }

  /**
   * Debug output of all four tags, called before and after the uuid swap in uploadPhotos.
   */
  private void logPhotoTags() {
    String tag0 = (String) photoView.getTag(R.id.photo);
    String tag1 = (String) photoView1.getTag(R.id.photo);
    String tag2 = (String) photoView2.getTag(R.id.photo);
    String tag3 = (String) photoView3.getTag(R.id.photo);
    NeoLog.d(TAG, tag0);
    NeoLog.d(TAG, tag1);
    NeoLog.d(TAG, tag2);
    NeoLog.d(TAG, tag3);
  }

  /**
   * True when any of the three supporting slots holds a non-empty path. submit checks the front
   * photo separately.
   */
  private boolean hasLocalPhotos() {
    for (String path : extraPhotoPaths) {
      if (!TextUtils.isEmpty(path)) {
        return true;
      }
    }
    return false;
  }

  private boolean validateByType(int type, String idNumberStr) {
    // A type other than 1 or 2 stays false and shows no toast. Type 1 accepts a number that passes
    // either of the two ContactValidator checks.
    boolean valid = false;
    if (type == 1) {
      valid = ContactValidator.isIdNumber(idNumberStr) || ContactValidator.isIdCardNumber(idNumberStr);
      if (!valid) {
        ToastUtil.showToast(R.string.v_apply_invalid_id);
      }
    } else if (type == 2) {
      valid = ContactValidator.isPassportNumber(idNumberStr);
      if (!valid) {
        ToastUtil.showToast(R.string.v_apply_invalid_passport);
      }
    }

    return valid;
  }

  private boolean isPhoneValid(String phone) {
    return CommonUtils.isPhoneNumber(phone);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    NeoLog.d(TAG, "onActivityResult reqCode: " + requestCode + " resultCode: " + resultCode + "\n" + data);
    // The picker answers with result code 2 and a "key_selected" list. Only the first attachment's
    // URL is used.
    if (isPhotoResultCode(requestCode) && resultCode == 2) {

      if (data == null) {
        return;
      }

      ArrayList<Attachment> urls = data.getParcelableArrayListExtra("key_selected");
      Attachment attachment = urls.get(0);
      String path = attachment.getUrl();
      NeoLog.d(TAG, "path: " + path);
      // New mode stores the path in the fields, and modify mode writes it into the view tag.
      if (certificateInfo == null) {
        onPhotoPicked(path, requestCode);
      } else {
        updatePhotoForModify(path, requestCode);
      }

    }
    // A deletion clears only the slot's tag and shows the placeholder icon. Index 0 is the front
    // photo and 1 to 3 are the supporting slots.
    if (requestCode == REQ_PREVIEW_IMAGE && resultCode == RES_PREVIEW_IMAGE) {
      int delete = data.getIntExtra("delete", -1);
      if (delete == 0) {
        photoView.setTag(R.id.photo, null);
        ImageLoader.INSTANCE
            .displayImage(mContext, photoView, null, ImageOptions.iconOptions(null), null);
      }
      if (delete == 1) {
        photoView1.setTag(R.id.photo, null);
        ImageLoader.INSTANCE.displayImage(mContext, photoView1, null, ImageOptions
            .iconOptions(null), null);
      }
      if (delete == 2) {
        photoView2.setTag(R.id.photo, null);
        ImageLoader.INSTANCE
            .displayImage(mContext, photoView2, null, ImageOptions.iconOptions(null), null);
      }
      if (delete == 3) {
        photoView3.setTag(R.id.photo, null);
        ImageLoader.INSTANCE
            .displayImage(mContext, photoView3, null, ImageOptions.iconOptions(null), null);
      }

    }
  }

  private void updatePhotoForModify(String path, int requestCode) {
    // A picked path replaces the tag whether the slot held a server URL or another local path.
    // buildLocalPhotoList and uploadPhotos then treat the slot as a local photo.
    NeoLog.d(TAG, "updatePhotoSelectionForModify " + path);

    if (requestCode == REQ_CHOOSE_PIC_FRONT) { // photoView is the front photo
      photoView.setTag(R.id.photo, path);
      ImageLoader.INSTANCE.displayImage(mContext, photoView, path, ImageOptions.configOptions(null), null);
    }
    if (requestCode == REQ_CHOOSE_PIC_SUPPORT) {
      photoView1.setTag(R.id.photo, path);
      ImageLoader.INSTANCE.displayImage(mContext, photoView1, path, ImageOptions.configOptions(null), null);

    }
    if (requestCode == REQ_CHOOSE_PIC_SUPPORT_2) {
      photoView2.setTag(R.id.photo, path);
      ImageLoader.INSTANCE.displayImage(mContext, photoView2, path, ImageOptions.configOptions(null), null);
    }

    if (requestCode == REQ_CHOOSE_PIC_SUPPORT_3) {
      photoView3.setTag(R.id.photo, path);
      ImageLoader.INSTANCE.displayImage(mContext, photoView3, path, ImageOptions.configOptions(null), null);
    }
  }

  private void onPhotoPicked(String path, int requestCode) {
    // fill view based on result code
    if (requestCode == REQ_CHOOSE_PIC_FRONT) {
      // The front slot gets no duplicate check. The path is kept for the check in submit and for
      // uploadPhotos.
      selectedPhotoPath = path;
      ImageLoader.INSTANCE.displayImage(mContext, photoView, path, ImageOptions.configOptions(null), null);
    }

    // A supporting pick is compared with the other two slots. The toast is the only effect, and
    // the slot is still set below.
    if (isDuplicatePhoto(path, requestCode)) {
      ToastUtil.showToast("不能选择重复的照片");
    }

    if (requestCode == REQ_CHOOSE_PIC_SUPPORT) {
      // Request codes 2 to 4 map to list indexes 0 to 2.
      extraPhotoPaths.set(0, path);
      ImageLoader.INSTANCE.displayImage(mContext, photoView1, path, ImageOptions.configOptions(null), null);

    }
    if (requestCode == REQ_CHOOSE_PIC_SUPPORT_2) {
      extraPhotoPaths.set(1, path);
      ImageLoader.INSTANCE.displayImage(mContext, photoView2, path, ImageOptions.configOptions(null), null);
    }

    if (requestCode == REQ_CHOOSE_PIC_SUPPORT_3) {
      extraPhotoPaths.set(2, path);
      ImageLoader.INSTANCE.displayImage(mContext, photoView3, path, ImageOptions.configOptions(null), null);
    }
  }

  private boolean isDuplicatePhoto(String path, int requestCode) {
    boolean isDuplicated = false;
    // Each supporting slot is compared only with the other two, so picking the same photo again
    // for its own slot passes. Empty slots hold "", so they match only an empty path.
    if (requestCode == REQ_CHOOSE_PIC_SUPPORT) {
      if (path.equals(extraPhotoPaths.get(1)) || path.equals(extraPhotoPaths.get(2))) {
        isDuplicated = true;
      }
    } else if (requestCode == REQ_CHOOSE_PIC_SUPPORT_2) {
      if (path.equals(extraPhotoPaths.get(0)) || path.equals(extraPhotoPaths.get(2))) {
        isDuplicated = true;
      }
    } else if (requestCode == REQ_CHOOSE_PIC_SUPPORT_3) {
      if (path.equals(extraPhotoPaths.get(0)) || path.equals(extraPhotoPaths.get(1))) {
        isDuplicated = true;
      }
    }
    return isDuplicated;
  }

  private boolean isPhotoResultCode(int requestCode) {
    return requestCode == REQ_CHOOSE_PIC_FRONT || requestCode == REQ_CHOOSE_PIC_SUPPORT
        || requestCode == REQ_CHOOSE_PIC_SUPPORT_2 || requestCode == REQ_CHOOSE_PIC_SUPPORT_3;
  }

  /**
   * Always true, so both type toggles respond until disableEditing removes their listeners.
   */
  private boolean isVerificationAllowed() {
    return true;
  }

  private void sendCertificateApply(CertificateApplyInfo info) {
    if (applyRequest != null) {
      applyRequest.cancel();
    }

    applyRequest = new SubmitAuthRequest(info, new ResultCallback() {

      @Override
      public void onSuccess(Object result) {
        handleResponse((ApiResponse) result);
      }

      public void handleResponse(ApiResponse<Void> response) {
        NeoLog.d(TAG, "response: " + response);
        // Only a code of 1 counts as success. The form then locks and result 2 is set with
        // applySuccess; on any other code a toast is shown, the photo tags are restored and the
        // dialog is dismissed so the user can try again.
        if (response != null && response.getCode() == 1) {
          // The banner keeps its layout text here, while the modify path sets its own text.
          bannerText.setVisibility(View.VISIBLE);
          ToastUtil.showToast(R.string.v_apply_submit_success);
          // disable editing

          submitButton.setText(R.string.v_apply_submitted);
          submitButton.setTextColor(getResources().getColor(R.color.dcdcdc));
          disableEditing();
          submitted = true;

          Intent intent = new Intent();
          intent.putExtra("applySuccess", true);
          // The intent is stored but the activity stays open. Android delivers it to the caller
          // only when this activity finishes.
          setResult(2, intent);
        } else {
          ToastUtil.showToast(R.string.network_error_retry);
          restorePhotoTags();
        }

        progressDialog.dismiss();
      }

      @Override
      public void onFail(NetworkException exception) {
        progressDialog.dismiss();
        restorePhotoTags();
      }
    });

    applyRequest.execute();
  }

  private void disableEditing() {
    // Locks the form after a successful send by removing click listeners and focus. The EditTexts
    // keep their watchers until onDestroy.
    checkIdView.setOnClickListener(null);
    checkPassportView.setOnClickListener(null);
    photoView.setOnClickListener(null);
    photoView1.setOnClickListener(null);
    photoView2.setOnClickListener(null);
    photoView3.setOnClickListener(null);
    submitButton.setOnClickListener(null);
    saleAgreementView.setOnClickListener(null);
    idNumberInput.setFocusable(false);
    realNameInput.setFocusable(false);

    phoneInput.setFocusable(false);
    certificateInfoInput.setFocusable(false);
    signPhotoCheckBox.setEnabled(false);
    saleAgreeCheckBox.setEnabled(false);
    signPhotoCheckBox.setFocusable(false);
    saleAgreeCheckBox.setFocusable(false);


  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Pairs with the addListener call in onCreate.
    UploadManager.getInstance().removeListener(this);

    if (verifyRequest != null) {
      verifyRequest.cancel();
    }

    if (modifyRequest != null) {
      modifyRequest.cancel();
    }

    // Each removal is guarded because idWatcher is null while passport is selected.
    if (phoneWatcher != null) {
      phoneInput.removeTextChangedListener(phoneWatcher);
    }
    if (idWatcher != null) {
      idNumberInput.removeTextChangedListener(idWatcher);
    }
    if (nameWatcher != null) {
      realNameInput.removeTextChangedListener(nameWatcher);
    }
    if (infoWatcher != null) {
      certificateInfoInput.removeTextChangedListener(infoWatcher);
    }
  }

  @Override
  public void onSuccess(String requestId, String uuid, String auth) {
    // Ignores callbacks from other batches, including ones left from an earlier attempt, and any
    // that arrive while uploadRequest is still null.
    if (uploadRequest == null || !requestId.equals(uploadRequest.getRequestId())) {
      return;
    }
    NeoLog.d(TAG, "onSuccess--" + "requestId: " + requestId + " uuid: " + uuid + " auth: " + auth);

    // Goes on only when this uuid completes the batch. Earlier callbacks just mark their item, and
    // a uuid that isn't in the list marks nothing.
    if (markPhotoUploaded(uuid)) {
      if (certificateInfo == null) {
        // In new mode index 0 is the front photo and joinUploadedUuids joins the rest. For items
        // [f, a, b] the front is f and the list is "a,b".
        String uploadedUuid = uploadItems.get(0).getUuid();
        String verifyImageUuidContact = joinUploadedUuids();

        NeoLog.d(TAG, "photoUuid: " + uploadedUuid + " verifyImageUuidContact: " + verifyImageUuidContact);

        applyInfo.setCredentialsPhoto(uploadedUuid);
        applyInfo.setProveDataPhotos(verifyImageUuidContact);

        // send certificate apply
        sendCertificateApply(applyInfo);
      } else {
        applyInfo.setCredentialsPhoto(getFrontPhotoTag());
        String verifyImageUuidContact = buildLocalPhotoTags();

        NeoLog.d(TAG, "photoUuid: " + getFrontPhotoTag() + " verifyImageUuidContact: " + verifyImageUuidContact);
        applyInfo.setProveDataPhotos(verifyImageUuidContact);
        if (rejectFill) {
          sendCertificateApply(applyInfo);
        } else {
          sendCertificateModify(applyInfo);
        }
      }

    }
  }

  private boolean hasNoLocalPhotos() {
    String tag1 = (String) photoView1.getTag(R.id.photo);
    String tag2 = (String) photoView2.getTag(R.id.photo);
    String tag3 = (String) photoView3.getTag(R.id.photo);

    boolean hasLocal = false;
    if (tag1 != null && !tag1.startsWith("http://")) {
      hasLocal = true;
    }

    if (tag2 != null && !tag2.startsWith("http://")) {
      hasLocal = true;
    }

    if (tag3 != null && !tag3.startsWith("http://")) {
      hasLocal = true;
    }

    return !hasLocal;
  }

  /**
   * Joins the non-null supporting tags with commas and trims one trailing comma. Tags "a", null,
   * "c" give "a,c". Tags "a", "b", null give "a,b," and then "a,b". All null gives an empty
   * string.
   */
  private String buildLocalPhotoTags() {
    String tag1 = (String) photoView1.getTag(R.id.photo);
    String tag2 = (String) photoView2.getTag(R.id.photo);
    String tag3 = (String) photoView3.getTag(R.id.photo);

    StringBuilder sb = new StringBuilder();

    if (tag1 != null) {
      sb.append(tag1).append(",");
    }

    if (tag2 != null) {
      sb.append(tag2).append(",");
    }

    if (tag3 != null) {
      sb.append(tag3);
    }

    String photoList = sb.toString();

    if (photoList.endsWith(",")) {
      photoList = photoList.substring(0, photoList.length() - 1);
    }

    return photoList;
  }

  /**
   * Returns null when the supporting photos match the server copy: no local path is set and no
   * slot the server had filled has been cleared. Otherwise it returns the comma-joined tags. Null
   * therefore means "supporting photos unchanged", and submit and the verify callback branch on
   * it. This reads certificateInfo.proveDataPhotos without a null check, so it relies on modify
   * mode having a non-null list.
   */
  private String buildLocalPhotoList() {
    String tag1 = (String) photoView1.getTag(R.id.photo);
    String tag2 = (String) photoView2.getTag(R.id.photo);
    String tag3 = (String) photoView3.getTag(R.id.photo);

    boolean modifiedPhoto = false;

    if (tag1 != null && !tag1.startsWith("http://")) {
      modifiedPhoto = true;
    }

    if (tag2 != null && !tag2.startsWith("http://")) {
      modifiedPhoto = true;
    }

    if (tag3 != null && !tag3.startsWith("http://")) {
      modifiedPhoto = true;
    }

    // These size checks catch slots the server had filled that the user has since cleared. With
    // two server photos and tag2 deleted, the result is the remaining URL alone. A server list of
    // any other size skips them.
    if (certificateInfo.proveDataPhotos.size() == 1 && tag1 == null) {
      modifiedPhoto = true;
    }

    if (certificateInfo.proveDataPhotos.size() == 2 && (tag1 == null || tag2 == null)) {
      modifiedPhoto = true;
    }

    if (certificateInfo.proveDataPhotos.size() == 3 && (tag1 == null || tag2 == null || tag3 == null)) {
      modifiedPhoto = true;
    }

    // Joined the same way as in buildLocalPhotoTags.
    if (modifiedPhoto) {
      StringBuilder sb = new StringBuilder();

      if (tag1 != null) {
        sb.append(tag1).append(",");
      }

      if (tag2 != null) {
        sb.append(tag2).append(",");
      }

      if (tag3 != null) {
        sb.append(tag3);
      }

      String photoList = sb.toString();

      if (photoList.endsWith(",")) {
        photoList = photoList.substring(0, photoList.length() - 1);
      }
      return photoList;
    } else {
      return null;
    }
  }

  /**
   * Apart from submit's emptiness check, callers call startsWith on the result. They rely on
   * submit having already rejected an empty front tag.
   */
  private String getFrontPhotoTag() {
    return (String) photoView.getTag(R.id.photo);
  }

  /**
   * Resend certificate info as a modification
   */
  private void sendCertificateModify(CertificateApplyInfo info) {
    // Works like sendCertificateApply, but on success it also sets the banner text and puts
    // "modifySuccess" into result 2.
    if (modifyRequest != null) {
      modifyRequest.cancel();
    }

    modifyRequest = new ResubmitAuthRequest(info, new ResultCallback() {

      @Override
      public void onSuccess(Object result) {
        handleResponse((ApiResponse) result);
      }

      public void handleResponse(ApiResponse<Void> response) {
        NeoLog.d(TAG, "response: " + response);
        if (response != null && response.getCode() == 1) {
          bannerText.setVisibility(View.VISIBLE);
          bannerText.setText(R.string.v_modify_submit_success);

          ToastUtil.showToast(R.string.v_modify_submit_success);
          // disable editing

          submitButton.setText(R.string.v_apply_submitted);
          submitButton.setTextColor(getResources().getColor(R.color.dcdcdc));
          disableEditing();
          submitted = true;

          Intent intent = new Intent();
          intent.putExtra("modifySuccess", true);
          setResult(2, intent);
        } else {
          ToastUtil.showToast(R.string.network_error_retry);
          restorePhotoTags();
        }

        progressDialog.dismiss();
      }

      @Override
      public void onFail(NetworkException exception) {
        // This failure path shows a retry toast and restores the tags for the next attempt.
        ToastUtil.showToast(R.string.network_error_retry);
        progressDialog.dismiss();
        restorePhotoTags();
      }
    });

    modifyRequest.execute();
  }

  @Override
  public void onFailure(String requestId, String uuid) {
    // Uses the same request id filter as onSuccess. One failed item ends the attempt: the tags go
    // back to local paths, so the next submit uploads every local photo again under new uuids.
    if (uploadRequest == null || !requestId.equals(uploadRequest.getRequestId())) {
      return;
    }

    NeoLog.d(TAG, "onError--" + "requestId: " + requestId + " uuid: " + uuid);
    ToastUtil.showToast(R.string.network_error);
    restorePhotoTags();
    progressDialog.dismiss();
  }

  private void restorePhotoTags() {
    String tag1 = (String) photoView.getTag(R.id.photo);
    String tag2 = (String) photoView1.getTag(R.id.photo);
    String tag3 = (String) photoView2.getTag(R.id.photo);
    String tag4 = (String) photoView3.getTag(R.id.photo);

    // Only tags found as keys in photoUrlMap are swapped back, so server URLs and plain paths stay
    // as they are. The map is never cleared, and a retry's fresh uuids are added alongside the old
    // ones.
    if (tag1 != null && photoUrlMap.containsKey(tag1)) {
      photoView.setTag(R.id.photo, photoUrlMap.get(tag1));
    }

    if (tag2 != null && photoUrlMap.containsKey(tag2)) {
      photoView1.setTag(R.id.photo, photoUrlMap.get(tag2));
    }

    if (tag3 != null && photoUrlMap.containsKey(tag3)) {
      photoView2.setTag(R.id.photo, photoUrlMap.get(tag3));
    }

    if (tag4 != null && photoUrlMap.containsKey(tag4)) {
      photoView3.setTag(R.id.photo, photoUrlMap.get(tag4));
    }
  }

  private boolean markPhotoUploaded(String uuid) {
    // Marks the matching item, then reports whether every item in the batch has uploaded. With
    // three items, the callback for the third distinct uuid returns true.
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

  private String joinUploadedUuids() {
    StringBuilder sb = new StringBuilder();

    // Starts at index 1 to skip the front photo and puts a comma after every item except the last,
    // so items [f, a] give "a".
    for (int i = 1; i < uploadItems.size(); i++) {
      UploadItem item = uploadItems.get(i);
      sb.append(item.getUuid());

      if (i != uploadItems.size() - 1) {
        sb.append(",");
      }
    }

    return sb.toString();
  }

  @Override
  public void finish() {
    super.finish();
    // The ActivityInfo calls in these lifecycle overrides record tracing around each step and
    // don't touch the form's state.
    ActivityInfo.finishActivity(getClass().getName());
  }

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

  /**
   * Caps an EditText at maxLength characters by replacing overlong text with its prefix. For
   * example, 13 phone digits become the first 11.
   */
  private class LengthLimitWatcher implements TextWatcher {
    private EditText editText;
    private int maxLength;

    public LengthLimitWatcher(EditText editText, int maxLength) {
      this.editText = editText;
      this.maxLength = maxLength;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
      if (s.length() > maxLength) {
        // setText calls onTextChanged again, and that call stops because the text is now at most
        // maxLength. The cursor is then placed at the end of the cut text.
        editText.setText(s.subSequence(0, maxLength));
        editText.setSelection(editText.getText().length());
      }
    }

    public void afterTextChanged(Editable s) {
    }
  }
}
