/*
 * Shows and edits the signed-in user's profile: avatar, nickname, sex, province, signature, level
 * and certification state, and a shipping address. onCreate builds a presenter for the stored app
 * uid, and the first view creation asks it to load the user, which calls back showUserInfo or
 * showLoadError. Sex and province are chosen in an in-layout wheel popup where mPickerMode decides
 * which label the Complete button writes; the contact address uses a separate AddressPickerWindow.
 * saveProfile compares the edited widgets against the presenter's current user, records changes on
 * a copy, and either finishes at once or hands the copy to the presenter, whose outcome arrives in
 * onSaveSuccess or showSaveError. Avatar changes go through the camera (after a runtime permission
 * check) or the gallery, with upload callbacks ending in onAvatarUploaded.
 */
package cn.dradaria.neoshare.profile.view;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.profile.model.Address;
import cn.dradaria.neoshare.profile.presenter.ProfileSettingContract;
import cn.dradaria.neoshare.profile.presenter.ProfileSettingPresenterImpl;
import cn.dradaria.neoshare.profile.widget.AddressPickerWindow;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.share.FeedSenderState;
import cn.dradaria.neoshare.upload.HeadShotInfo;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DialogUtils;
import cn.dradaria.neoshare.utils.EmojiUtils;
import cn.dradaria.neoshare.utils.KeyboardUtil;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.wheel.ArrayWheelAdapter;
import cn.dradaria.neoshare.view.wheel.WheelView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

/**
 * 个人信息编辑
 */
@Instrumented
public class MineSettingFragment extends Fragment implements View.OnClickListener,
        ProfileSettingContract.ProfileSettingView,
        AddressPickerWindow.OnAddressSelectListener {

    /**
     * Tapping the avatar opens the camera/gallery chooser; it is also redrawn after a successful
     * upload.
     */
    private ImageView mHeader;
    private EditText mNickname;
    private TextView mSex;
    private TextView mArea;
    private EditText mSign;

    private TextView mMedal;// 勋章
    private TextView mVCertificateText;// v认证
    private TextView mGoCertificate;// 去认证
    private ImageView mVDetailMore;// 认证详情

    private View mDarenLayout;
    private View mDarenSplit;
    private TextView mDaRen;// 达人
    private TextView mLevel;// 等级

    private EditText mConsignee;// 收货人
    private EditText mContactNum;// 联系电话
    private TextView mContactArea;// 联系地址
    private EditText mDetailAddress;// 详细地址

    private ScrollView mScrollView;
    /**
     * Dimmed backdrop behind the wheel panel; it is clickable only while the popup is open, and a
     * tap on it closes the popup.
     */
    private View mAlpha;
    private LoadingView mEmpty;
    /**
     * Hosts the wheel popup; its shown state is what isPopupShowing reports.
     */
    private FrameLayout mPopViewContainer;
    private LinearLayout mLayoutContent;
    private TextView mBtnCancel;
    private TextView mBtnComplete;
    /**
     * The sex and province wheels share one popup panel, and only one of them is visible at a
     * time.
     */
    private WheelView mSexListView;
    private WheelView mAreaListView;
    /**
     * Both adapters are built lazily on first setup and reused afterwards.
     */
    private ArrayWheelAdapter mSexAdapter;
    private ArrayWheelAdapter mAreaAdapter;
    private ProfileSettingContract.ProfileSettingPresenter mPresenter;
    private ProfileSettingActivity mActivity;
    private Resources mResources;
    /**
     * Request code for the camera permission, matched again in onRequestPermissionsResult.
     */
    private static final int REQ_PERMISSION_CAMERA = 101;
    private RelativeLayout previewHeader;
    /**
     * Created on the first tap of the contact area, and only once the presenter's area list is
     * non-empty; saveProfile reads its selected address.
     */
    private AddressPickerWindow mAddressPopup;
    /**
     * Progress dialog for the avatar upload, dismissed by either upload callback.
     */
    private Dialog mUploadDialog;
    /**
     * Progress dialog for saving, dismissed by onSaveSuccess or showSaveError.
     */
    private Dialog mSaveDialog;
    /**
     * Root view cached across view recreation so widgets and loaded data survive.
     */
    private View rootView;
    private View mPopView;
    private static final int PICKER_MODE_SEX = 0;
    private static final int PICKER_MODE_AREA = 1;
    /**
     * Set before a wheel opens, so the Complete button knows whether to write the sex label or the
     * area label.
     */
    private int mPickerMode = PICKER_MODE_SEX;

    public static MineSettingFragment newInstance() {
        return new MineSettingFragment();
    }

    /**
     * ActivityInfo calls bracket creation for tracing. The host must be a ProfileSettingActivity,
     * or the cast throws ClassCastException; the presenter is bound to the uid stored in
     * AccountPrefs at creation time.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startCreateFragment(this.getClass().getName());
        super.onCreate(savedInstanceState);
        mActivity = (ProfileSettingActivity) getActivity();
        mResources = mActivity.getResources();
        ProfileSettingPresenterImpl presenter = new ProfileSettingPresenterImpl(mActivity, this,
                AccountPrefs.getAppUid(mActivity));

        setPresenter(presenter);
        ActivityInfo.endCreateFragment(this.getClass().getName());
    }

    /**
     * Resets the presenter each time a view is requested. It inflates only on the first call;
     * later calls return the cached root.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ActivityInfo.startTraceFragment(this.getClass().getName());
        mPresenter.onReset();
        // A cached root still attached to its old parent must be detached first, because adding a
        // view that already has a parent throws IllegalStateException.
        if (rootView != null) {
            ViewGroup parentGroup = (ViewGroup) rootView.getParent();
            if (parentGroup != null) {
                parentGroup.removeView(rootView);
            }
        } else {
            rootView = createView(inflater, container);
        }
        View view = rootView;
        ActivityInfo.endTraceFragment(this.getClass().getName());
        return view;
    }

    private View createView(LayoutInflater inflater, ViewGroup container) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_me_profile, container, false);
        mScrollView = (ScrollView) rootView.findViewById(R.id.scrollview);

        mHeader = (ImageView) rootView.findViewById(R.id.header);
        mHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashTrail.getInstance().onClickEventEnter(view, MineSettingFragment.class);
                showHeaderPicker();
            }
        });
        previewHeader = (RelativeLayout) rootView.findViewById(R.id.preview_header);
        previewHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashTrail.getInstance().onClickEventEnter(view, MineSettingFragment.class);
                // Opens the avatar preview for the presenter's current user, which may still be
                // null before loading finishes.
                mActivity.showAvatar(mPresenter.getCurrentUser());
            }
        });

        mNickname = (EditText) rootView.findViewById(R.id.nickname);
        mSex = (TextView) rootView.findViewById(R.id.sex);
        mArea = (TextView) rootView.findViewById(R.id.area);
        mSign = (EditText) rootView.findViewById(R.id.sign);
        mPopViewContainer = (FrameLayout) rootView.findViewById(R.id.fm_view_pop);

        // The popup layout is inflated without a parent and then added to the container below, so
        // its views share this fragment's root.
        mPopView = getActivity().getLayoutInflater().inflate(R.layout.frm_pop_list, null);
        mLayoutContent = (LinearLayout) mPopView.findViewById(R.id.layout_content);
        mAlpha = mPopView.findViewById(R.id.alpha);
        mSexListView = (WheelView) mPopView.findViewById(R.id.listView);
        mAreaListView = (WheelView) mPopView.findViewById(R.id.listview_area);
        mBtnCancel = (TextView) mPopView.findViewById(R.id.textView_cancel);
        mBtnComplete = (TextView) mPopView.findViewById(R.id.textView_complete);
        mBtnCancel.setOnClickListener(this);
        mBtnComplete.setOnClickListener(this);
        // The panel has no case in onClick, so its taps fall to the default branch; registering
        // the listener makes the panel consume them instead of letting them reach the backdrop.
        mLayoutContent.setOnClickListener(this);
        mPopView.findViewById(R.id.alpha).setOnClickListener(this);
        mPopViewContainer.addView(mPopView);

        mSex.setOnClickListener(this);
        mArea.setOnClickListener(this);

        mEmpty = (LoadingView) rootView.findViewById(R.id.empty);
        mMedal = (TextView) rootView.findViewById(R.id.tv_medal);
        mVCertificateText = (TextView) rootView.findViewById(R.id.tv_v_certificate);
        mGoCertificate = (TextView) rootView.findViewById(R.id.tv_go_certificate);
        mVDetailMore = (ImageView) rootView.findViewById(R.id.iv_v_detail_more);
        mVDetailMore.setOnClickListener(this);
        mGoCertificate.setOnClickListener(this);

        mDarenLayout = rootView.findViewById(R.id.ll_daren);
        mDarenSplit = rootView.findViewById(R.id.view_daren_split);
        mDaRen = (TextView) rootView.findViewById(R.id.da_ren);
        mLevel = (TextView) rootView.findViewById(R.id.level);

        mConsignee = (EditText) rootView.findViewById(R.id.consignee);
        mContactNum = (EditText) rootView.findViewById(R.id.contact_num);
        mContactArea = (TextView) rootView.findViewById(R.id.contact_area);
        mContactArea.setOnClickListener(this);
        // The arrow shares the contact-area handling in onClick.
        rootView.findViewById(R.id.arrow).setOnClickListener(this);
        mDetailAddress = (EditText) rootView.findViewById(R.id.detail_address);

        // The loading overlay stays until showUserInfo or showLoadError answers this request.
        mEmpty.showLoading();
        mPresenter.loadUserInfo();

        return rootView;
    }

    /**
     * Lets the presenter act before the view hierarchy is torn down.
     */
    @Override
    public void onDestroyView() {
        mPresenter.onUpdate();
        super.onDestroyView();
    }

    /**
     * Levels 0 and 1 hide the row and its divider, level 2 shows them with the user's title, and
     * any other level leaves their visibility unchanged. The level label reads, for example, "Lv2
     * " plus the experience string plus 350 for level 2 and experience 350.
     */
    private void updateDarenInfo(User user) {
        if (user.getLevel() == 0) {
            mDarenLayout.setVisibility(View.GONE);
            mDarenSplit.setVisibility(View.GONE);
        } else if (user.getLevel() == 1) {
            mDarenLayout.setVisibility(View.GONE);
            mDarenSplit.setVisibility(View.GONE);
        } else if (user.getLevel() == 2) {
            mDarenLayout.setVisibility(View.VISIBLE);
            mDarenSplit.setVisibility(View.VISIBLE);
            mDaRen.setText(user.getTitle());
        }
        mMedal.setText(user.getBio());
        mLevel.setText("Lv" + user.getLevel() + " "
                + XApplication.getXResource().getString(R.string.experienc_value) + user.getExperience());
    }

    /**
     * The user's sex and area are decimal index strings into the presenter's name arrays; for
     * example, sex "1" shows getSexNames()[1]. A non-numeric value throws NumberFormatException,
     * and an out-of-range one throws ArrayIndexOutOfBoundsException. With a null user the scroll
     * view is still made visible, but nothing is filled in.
     */
    private void showUser(User user) {
        mScrollView.setVisibility(View.VISIBLE);
        if (user != null) {
            NeoLog.info("MineSettingFragment", "addUserUi:" + user);
            ImageLoader.INSTANCE.displayImage(getActivity(), mHeader, user.getAvatar(),
                    ImageOptions.avatarOptions(), null);
            mNickname.setText(user.getNickname());
            mSex.setText(mPresenter.getSexNames()[Integer.parseInt((user.getSex()))]);
            // Passing false positions the wheel on the stored value without opening the popup.
            setupSexWheel(false);
            mArea.setText(mPresenter.getProvinceNames()[Integer.parseInt(user.getArea())]);
            setupAreaWheel(false);
            mSign.setText(user.getSign());
            updateDarenInfo(user);

            // The user's points are what select the certification state below.
            updateVCertificate(user.getPoints(), user);

            if (user.getAddress() != null) {
                Address address = user.getAddress();
                mConsignee.setText(address.getConsignee());
                mContactNum.setText(address.getPhone());
                // Builds "Province,City,District," from the parts whose codes are non-empty, then
                // drops the trailing comma; with a province and a city but no district the result
                // is "P,C". When all three codes are empty, the label keeps its previous text.
                String areaContent = "";
                if (!TextUtils.isEmpty(address.getProvinceCode())) {
                    areaContent = areaContent + address.getProvinceName() + ",";
                }
                if (!TextUtils.isEmpty(address.getCityCode())) {
                    areaContent = areaContent + address.getCityName() + ",";
                }
                if (!TextUtils.isEmpty(address.getDistrictCode())) {
                    areaContent = areaContent + address.getDistrictName() + ",";
                }
                if (areaContent.length() > 0) {
                    mContactArea.setText(areaContent.substring(0,
                            (areaContent.length() - 1)));
                }

                mDetailAddress.setText(address.getDetailAddress());
            }
            mEmpty.hideLoading();
        }
    }

    /**
     * Values 1 and 2 show the not-certified text with the go-certify link and hide the detail
     * arrow. Value 3 shows the user's title, makes it open the certificate info, and shows the
     * arrow. Any other value leaves these views as they are.
     */
    private void updateVCertificate(int jobId, User user) {
        switch (jobId) {
            case 1:
            case 2:
                mVCertificateText.setText(R.string.v_state_none);
                mVCertificateText.setOnClickListener(null);
                mGoCertificate.setVisibility(View.VISIBLE);
                mGoCertificate.setOnClickListener(this);
                mVDetailMore.setVisibility(View.GONE);
                break;
            case 3:
                mVCertificateText.setText(user.getTitle());
                mVCertificateText.setOnClickListener(this);
                mGoCertificate.setVisibility(View.GONE);
                mGoCertificate.setOnClickListener(this);
                mVDetailMore.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * A default app uid counts as not logged in, so a token-error broadcast is sent instead of
     * showing the chooser. Otherwise a dialog offers camera or gallery, and each choice starts its
     * action before dismissing the dialog.
     */
    private void showHeaderPicker() {
        if (AccountPrefs.isAppUidDefault(XApplication.getContext())) {
            CommonUtils.sendTokenErrorBroadcast(mActivity, "editHeader--->isNotLogined");
        } else {
            String title = getString(R.string.dialog_title);
            String cancelText = getString(R.string.cancel);


            final View view = LayoutInflater.from(mActivity).inflate(
                    R.layout.dialog_profile_header, null);


            final Dialog dialog = DialogUtils.newTitledViewSingleButtonDialog(
                    mActivity, title, view, cancelText, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            CrashTrail.getInstance().onClickEventEnter(v, MineSettingFragment.class);
                        }
                    });

            TextView openCamera = (TextView) view.findViewById(R.id.camera);
            openCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, MineSettingFragment.class);
                    openCamera();
                    dialog.dismiss();
                }
            });
            TextView openGallery = (TextView) view.findViewById(R.id.gallery);
            openGallery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, MineSettingFragment.class);
                    mPresenter.openGallery(MineSettingFragment.this);
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * When the permission is missing, it is requested instead; the camera then opens from
     * onRequestPermissionsResult if the permission is granted.
     */
    private void openCamera() {
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_PERMISSION_CAMERA);
        } else {
            mPresenter.openCamera(this);
        }
    }

    /**
     * Camera and gallery results come back here and go to the presenter, which drives the upload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mPresenter.onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * A null info means the upload produced nothing usable, so only an error toast is shown;
     * otherwise the original-size URL is displayed and persisted.
     */
    private void showUploadedAvatar(HeadShotInfo headShotInfo) {
        if (headShotInfo != null) {
            String url = headShotInfo.getOriginalUrl();
            ImageLoader.INSTANCE.displayImage(getActivity(), mHeader, url,
                    ImageOptions.avatarOptions(), null);
            saveAvatar(url);
        } else {
            ToastUtil.showToast(mResources.getString(R.string.update_error));
        }
    }

    /**
     * Stores the new avatar URL in preferences and in the local user table. For login type 1 it
     * also downloads the image to a file named after the login name plus ".jpg", for example
     * "abc.jpg", skipping the download when the URL is empty.
     */
    private void saveAvatar(String avatar) {
        AccountPrefs.setUserImage(mActivity, avatar);
        UserDao.updateAvatar(mActivity, AccountPrefs.getAppUid(mActivity), avatar);
        int type = AccountPrefs.getLoginType(mActivity);
        if (1 == type) {
            String userHeaderFileName = AccountPrefs.getLoginName(mActivity) + ".jpg";
            if (!TextUtils.isEmpty(avatar)) {
                AccountPrefs.downloadImage(avatar, userHeaderFileName);
            }
        }
    }

    /**
     * Checks run in a fixed order: nickname, then signature, then phone. Each failure shows a
     * toast and returns before anything is sent. Changes are split into profile fields and address
     * fields so the presenter knows whether the address must be saved.
     */
    public void saveProfile() {
        User currentUser = mPresenter.getCurrentUser();
        if (currentUser == null) {
            return;
        }
        // Changes are written to a copy, so the presenter's user stays unchanged until the save
        // succeeds.
        User newUserInfo = copyUser();
        boolean isUserInfoModify = false;
        boolean needModifyNickName = false;
        String modifyNickName = mNickname.getText().toString();
        String userNickName = currentUser.getNickname();
        if (!validateNickname(modifyNickName)) {
            return;
        } else if (!userNickName.equals(modifyNickName)) {
            newUserInfo.setNickname(modifyNickName);
            needModifyNickName = true;
            isUserInfoModify = true;
        }

        String modifySign = mSign.getText().toString();
        String userSign = currentUser.getSign();
        if (!checkValidString(modifySign)) {
            return;
        }
        // Any change in the signature, including clearing it, marks the profile as modified.
        if (!userSign.equals(modifySign)
                || (TextUtils.isEmpty(modifySign) && (!TextUtils.isEmpty(userSign)))) {
            newUserInfo.setSign(modifySign);
            isUserInfoModify = true;
        }

        // The shown label is mapped back to its index, with the wheel position as the fallback.
        // With names ["A","B","C"] and the label "B", the index is 1, which is compared as the
        // string "1" against the stored sex.
        String userGender = currentUser.getSex();
        int currentSexId = indexOfName(mPresenter.getSexNames(), mSex.getText(),
                mSexListView.getCurrentItem());
        NeoLog.info("MineSettingFragment", "doSave currentSexId:" + currentSexId);
        if (!(String.valueOf(currentSexId).equals(userGender))) {
            newUserInfo.setSex(currentSexId + "");
            isUserInfoModify = true;
        }

        String userOriginArea = currentUser.getArea();
        int currentAreaId = indexOfName(mPresenter.getProvinceNames(), mArea.getText(),
                mAreaListView.getCurrentItem());
        NeoLog.info("MineSettingFragment", "doSave currentAreaId:" + currentAreaId);
        if (!(String.valueOf(currentAreaId).equals(userOriginArea))) {
            newUserInfo.setArea(currentAreaId + "");
            isUserInfoModify = true;
        }
        NeoLog.info("MineSettingFragment", "doSave isUserInfoModify:" + isUserInfoModify);

        boolean isUserAddressModify = false;
        // Empty input and a missing or empty stored value are both normalised to "", so clearing
        // an empty field does not count as a change.
        String modifyConsignee = TextUtils.isEmpty(mConsignee.getText().toString()) ? "" : mConsignee.getText().toString();
        String oldConsignee = "";
        if (currentUser.getAddress() == null) {
            oldConsignee = "";
        } else {
            oldConsignee = TextUtils.isEmpty(currentUser.getAddress().getConsignee()) ? "" : currentUser.getAddress().getConsignee();
        }
        if (!oldConsignee.equals(modifyConsignee)) {
            // Address setters act on the copy's address, which copyUser always creates.
            newUserInfo.getAddress().setConsignee(modifyConsignee);
            isUserAddressModify = true;
        }

        String modifyContactNumber = TextUtils.isEmpty(mContactNum.getText().toString()) ? "" : mContactNum.getText().toString();
        // The phone number is checked only when it is non-empty, so clearing it is allowed.
        if (modifyContactNumber.length() > 0 && !CommonUtils.isValidPhoneNumber(modifyContactNumber)) {
            ToastUtil.showToast(R.string.input_phone_format_error);
            return;
        }
        String oldContactNumber = "";
        if (currentUser.getAddress() == null) {
            oldContactNumber = "";
        } else {
            oldContactNumber = TextUtils.isEmpty(currentUser.getAddress().getPhone()) ? "" : currentUser.getAddress().getPhone();
        }
        if (!oldContactNumber.equals(modifyContactNumber)) {
            newUserInfo.getAddress().setPhone(modifyContactNumber);
            isUserAddressModify = true;
        }

        String modifyDetailAddress = TextUtils.isEmpty(mDetailAddress.getText().toString()) ? "" : mDetailAddress.getText().toString();
        String oldDetailAddress = "";
        if (currentUser.getAddress() == null) {
            oldDetailAddress = "";
        } else {
            oldDetailAddress = TextUtils.isEmpty(currentUser.getAddress().getDetailAddress()) ? "" : currentUser.getAddress().getDetailAddress();
        }
        if (!oldDetailAddress.equals(modifyDetailAddress)) {
            newUserInfo.getAddress().setDetailAddress(modifyDetailAddress);
            isUserAddressModify = true;
        }

        // The picked address counts only if the picker was opened and a selection was recorded.
        Address newAddress = mAddressPopup == null ? null : mAddressPopup.getSelectedAddress();
        if (newAddress != null) {
            String oldProvinceCode = "";
            if (currentUser.getAddress() == null) {
                oldProvinceCode = "";
            } else {
                oldProvinceCode = !TextUtils.isEmpty(currentUser.getAddress().getProvinceCode()) ?
                        currentUser.getAddress().getProvinceCode() : "";
            }
            // The province counts as unchanged only when the new code is non-empty and equal to
            // the old one, so an empty new province code always counts as a change. City and
            // district codes are compared after null/empty normalisation.
            boolean isProvinceSame = !TextUtils.isEmpty(newAddress.getProvinceCode()) &&
                    newAddress.getProvinceCode().equals(oldProvinceCode);

            String newCity = TextUtils.isEmpty(newAddress.getCityCode()) ?
                    "" : newAddress.getCityCode();
            String oldCity = "";
            if (currentUser.getAddress() == null) {
                oldCity = "";
            } else {
                oldCity = !TextUtils.isEmpty(currentUser.getAddress().getCityCode()) ?
                        currentUser.getAddress().getCityCode() : "";
            }
            boolean isCitySame = newCity.equals(oldCity);

            String newArea = TextUtils.isEmpty(newAddress.getDistrictCode()) ?
                    "" : newAddress.getDistrictCode();
            String oldArea = "";
            if (currentUser.getAddress() == null) {
                oldArea = "";
            } else {
                oldArea = !TextUtils.isEmpty(currentUser.getAddress().getDistrictCode()) ?
                        currentUser.getAddress().getDistrictCode() : "";
            }
            boolean isAreaSame = newArea.equals(oldArea);
            // Any difference copies all six code and name fields together, so the names always
            // match the codes.
            if (!isProvinceSame || !isCitySame || !isAreaSame) {
                newUserInfo.getAddress().setProvinceCode(newAddress.getProvinceCode());
                newUserInfo.getAddress().setProvinceName(newAddress.getProvinceName());
                newUserInfo.getAddress().setCityCode(newAddress.getCityCode());
                newUserInfo.getAddress().setCityName(newAddress.getCityName());
                newUserInfo.getAddress().setDistrictCode(newAddress.getDistrictCode());
                newUserInfo.getAddress().setDistrictName(newAddress.getDistrictName());

                isUserAddressModify = true;
            }
        }

        // With nothing changed, the success toast is shown and the activity closes without calling
        // the presenter.
        if (!isUserAddressModify && !isUserInfoModify) {
            ToastUtil.showToast(mResources.getString(R.string.user_info_modify_sucess));
            getActivity().finish();
            return;
        }

        submitUserInfo(needModifyNickName, newUserInfo, isUserInfoModify, isUserAddressModify);
    }

    /**
     * Emoji are checked first, then a length of 2 to 15 UTF-16 units inclusive, then CommonUtils'
     * nickname rule. "a" fails on length, and so does a 16-character name; the first failing check
     * decides the toast.
     */
    private boolean validateNickname(String nickName) {
        if (EmojiUtils.containsEmoji(nickName)) {
            ToastUtil.showToast(mResources.getString(R.string.nick_name_format_error));
        } else if (nickName.length() < 2 || nickName.length() > 15) {
            ToastUtil.showToast(mResources.getString(R.string.nick_name_length_error));
        } else if (!CommonUtils.isValidNickname(nickName)) {
            ToastUtil.showToast(mResources.getString(R.string.nick_name_format_error));
        } else {
            return true;
        }

        return false;
    }

    /**
     * Only emoji are rejected, so an empty signature passes.
     */
    private boolean checkValidString(String sign) {
        if (EmojiUtils.containsEmoji(sign)) {
            ToastUtil.showToast(mResources.getString(R.string.user_info_modify_invaild_string));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the index of the shown label in the names, or the fallback when it is not found.
     */
    private static int indexOfName(CharSequence[] names, CharSequence text, int fallback) {
        // TextUtils.equals tolerates nulls, and the first match wins; an empty array returns the
        // fallback.
        for (int i = 0; i < names.length; i++) {
            if (TextUtils.equals(names[i], text)) {
                return i;
            }
        }
        return fallback;
    }

    /**
     * The loading dialog stays open until onSaveSuccess or showSaveError. isUserInfoModify is only
     * logged; only the nickname and address flags reach the presenter.
     */
    private void submitUserInfo(boolean needModifyNickName, final User newUserInfo,
                                final boolean isUserInfoModify, final boolean isUserAddressModify) {
        NeoLog.info("MineSettingFragment", "updateUserInfo, new User = " + newUserInfo);
        NeoLog.info("MineSettingFragment", "updateUserInfo, isUserInfoModify = " + isUserInfoModify
                + ";isUserAddressModify=" + isUserAddressModify);
        mSaveDialog = CommonUtils.showLoadingDialog(mActivity,
                getString(R.string.user_info_modify));
        mPresenter.saveUserInfo(needModifyNickName, newUserInfo, isUserAddressModify);
    }

    /**
     * Copies only the user id, name, nickname, sex, area, signature, avatar and address; every
     * other field keeps the User default. The presenter's current user must be non-null, which
     * saveProfile checks before calling this.
     */
    private User copyUser() {
        User cloneUser = new User();
        User currUser = mPresenter.getCurrentUser();

        cloneUser.setUserId(currUser.getUserId());
        cloneUser.setName(currUser.getName());
        cloneUser.setNickname(currUser.getNickname());
        cloneUser.setSex(currUser.getSex());
        cloneUser.setArea(currUser.getArea());
        cloneUser.setSign(currUser.getSign());
        cloneUser.setAvatar(currUser.getAvatar());
        cloneUser.setAddress(new Address(currUser.getAddress()));

        return cloneUser;
    }

    /**
     * With needShowPopUpView set, the area wheel is swapped in and the popup opens after the wheel
     * is positioned. The wheel always starts at the stored area index, not the currently shown
     * label, and shows 5 cyclic rows.
     */
    private void setupAreaWheel(boolean needShowPopUpView) {
        if (needShowPopUpView) {
            mAreaListView.setVisibility(View.VISIBLE);
            mSexListView.setVisibility(View.GONE);
        }
        if (mAreaAdapter != null) {
            mAreaListView.setAdapter(mAreaAdapter);
        } else {
            mAreaAdapter = new ArrayWheelAdapter(mPresenter.getProvinceNames());
            mAreaListView.setAdapter(mAreaAdapter);
        }
        int currentArea = Integer.parseInt(mPresenter.getCurrentUser().getArea());
        NeoLog.info("MineSettingFragment", "currentArea:" + currentArea);

        mAreaListView.setCurrentItem(currentArea);
        mAreaListView.setVisibleItems(5);
        mAreaListView.setCyclic(true);

        if (needShowPopUpView) {
            showPopup();
        }
    }

    /**
     * Unlike the area wheel, this opens the popup before the adapter and position are set. The
     * wheel starts at the stored sex index and shows 3 cyclic rows.
     */
    private void setupSexWheel(boolean needShowPopUpView) {
        if (needShowPopUpView) {
            mSexListView.setVisibility(View.VISIBLE);
            mAreaListView.setVisibility(View.GONE);
            showPopup();
        }
        if (mSexAdapter != null) {
            mSexListView.setAdapter(mSexAdapter);
        } else {
            mSexAdapter = new ArrayWheelAdapter(mPresenter.getSexNames());
            mSexListView.setAdapter(mSexAdapter);
        }

        int currentSex = Integer.parseInt(mPresenter.getCurrentUser().getSex());
        NeoLog.info("MineSettingFragment", "currentSex:" + currentSex);
        mSexListView.setCurrentItem(currentSex);
        mSexListView.setVisibleItems(3);
        mSexListView.setCyclic(true);
    }

    /**
     * isShown is true only while the container and all its ancestors are visible and attached to a
     * window.
     */
    public boolean isPopupShowing() {
        return mPopViewContainer.isShown();
    }

    public void closePopup() {
        hidePopup();
    }

    /**
     * Complete copies the wheel's current item into the label chosen by mPickerMode; the stored
     * user changes only through saveProfile. Picker taps hide the keyboard and set the mode before
     * building the wheel.
     */
    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.alpha:
            case R.id.textView_cancel:
                closePopup();
                break;
            case R.id.textView_complete:
                if (mPickerMode == PICKER_MODE_SEX) {
                    mSex.setText(
                            mPresenter.getSexNames()[mSexListView.getCurrentItem()]);
                } else if (mPickerMode == PICKER_MODE_AREA) {
                    mArea.setText(
                            mPresenter.getProvinceNames()[mAreaListView.getCurrentItem()]);
                }
                closePopup();
                break;
            case R.id.sex:
                KeyboardUtil.hideKeyboard(v);
                mPickerMode = PICKER_MODE_SEX;
                setupSexWheel(true);
                break;
            case R.id.area:
                KeyboardUtil.hideKeyboard(v);
                mPickerMode = PICKER_MODE_AREA;
                setupAreaWheel(true);
                break;
            case R.id.arrow:
            case R.id.contact_area:
                // While the area list is still empty, the picker is not created and the tap does
                // nothing.
                if (mAddressPopup == null && mPresenter.getAreaList().size() > 0) {
                    mAddressPopup = new AddressPickerWindow(mActivity, mPresenter.getAreaList());
                    mAddressPopup.setSelectListener(this);
                }
                if (mAddressPopup != null) {
                    // 显示窗口
                    mAddressPopup.show(mScrollView);
                }
                break;
            case R.id.tv_v_certificate:
            case R.id.iv_v_detail_more:
                Intent intent = new Intent(getContext(), CertificateInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_go_certificate:
                CertificateCheckActivity.start(getActivity(), false);
                break;
            default:
                break;
        }
    }

    /**
     * Makes the container, panel and backdrop visible, and makes the backdrop clickable so a tap
     * on it closes the popup. The panel slides in, and the backdrop fades from 0 to 0.5 alpha over
     * 300 ms; fillAfter keeps both end states.
     */
    private void showPopup() {

        mAlpha.setClickable(true);
        mPopViewContainer.setVisibility(View.VISIBLE);
        mLayoutContent.setVisibility(View.VISIBLE);
        mAlpha.setVisibility(View.VISIBLE);

        Animation in = AnimationUtils.loadAnimation(mActivity,
                R.anim.feedlist_more_dialog_enter_animation);
        in.setInterpolator(new AccelerateDecelerateInterpolator());
        in.setFillAfter(true);
        mLayoutContent.startAnimation(in);

        AlphaAnimation alphaAnim = new AlphaAnimation(0f, 0.5f);
        alphaAnim.setDuration(300);
        alphaAnim.setFillAfter(true);
        mAlpha.setBackgroundColor(mActivity.getResources().getColor(R.color.aa000000));
        mAlpha.startAnimation(alphaAnim);
    }

    /**
     * The backdrop stops taking taps at once. The panel slides out while the backdrop fades from
     * 0.5 to 0 over 300 ms. The same listener is set on both animations, so the container is
     * hidden to GONE when either one ends.
     */
    private void hidePopup() {
        mAlpha.setClickable(false);
        Animation out = AnimationUtils.loadAnimation(mActivity,
                R.anim.feedlist_more_dialog_exit_animation);
        out.setInterpolator(new AccelerateDecelerateInterpolator());
        out.setFillAfter(true);
        mLayoutContent.startAnimation(out);

        AlphaAnimation mHideAnim = new AlphaAnimation(0.5f, 0f);
        mHideAnim.setDuration(300);
        mHideAnim.setFillAfter(true);
        mHideAnim.setInterpolator(new AccelerateInterpolator());
        mAlpha.setBackgroundColor(mActivity.getResources().getColor(R.color.aa000000));
        mAlpha.startAnimation(mHideAnim);

        Animation.AnimationListener outAni = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mPopViewContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        out.setAnimationListener(outAni);
        mHideAnim.setAnimationListener(outAni);
    }

    /**
     * Closes the upload progress dialog, shows and saves the new avatar, then broadcasts the
     * head-modified action for any registered receivers.
     */
    @Override
    public void onAvatarUploaded(HeadShotInfo headShotInfo) {
        if (mUploadDialog != null) {
            mUploadDialog.dismiss();
        }
        showUploadedAvatar(headShotInfo);
        mActivity.sendBroadcast(new Intent("cn.dradaria.neoshare.profile.MODIFY_PROFILE_HEAD"));
    }

    /**
     * Used as the upload-failure callback: it ignores both parameters, closes the progress dialog
     * and shows a failure toast.
     */
    @Override
    public void showShareDialog(FeedSenderState state, String head) {
        if (mUploadDialog != null) {
            mUploadDialog.dismiss();
        }
        ToastUtil.showToast(R.string.upload_avatar_fail);
    }

    /**
     * The dialog is kept in a field so that either upload callback can dismiss it.
     */
    @Override
    public void showUploadProgress() {
        mUploadDialog = CommonUtils.showLoadingDialog(mActivity,
                getString(R.string.loading));
    }

    /**
     * An empty result array, as happens when the request is interrupted, is treated as a denial; a
     * denial shows the no-permission message filled with the camera's name.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQ_PERMISSION_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mPresenter.openCamera(this);
                } else {
                    ToastUtil.showToast(String.format(getString(R.string.have_no_permission),
                            getString(R.string.camera)));
                }
            }
            default:
                break;
        }
    }

    @Override
    public void onAddressSelected(Address address) {
        if (address != null) {
            NeoLog.info("MineSettingFragment", address.toString());
            mAddressPopup.setSelectedAddress(address);
            String areaContent = address.getProvinceName();
            if (!TextUtils.isEmpty(address.getCityName())) {
                areaContent = areaContent + "," + address.getCityName();
            }
            if (!TextUtils.isEmpty(address.getDistrictName())) {
                areaContent = areaContent + "," + address.getDistrictName();
            }
            mContactArea.setText(areaContent);
        }
    }

    @Override
    public void showSaveError(String error) {
        if (mSaveDialog != null && mActivity != null && !mActivity.isFinishing()) {
            mSaveDialog.dismiss();
        }
        if ("1001".equals(error)) {
            CommonUtils.sendTokenErrorBroadcast(mActivity, "");
        } else if ("2010".equals(error)) {
            ToastUtil.showToast(mResources.getString(R.string.nick_name_modify_error_exist));
        } else {
            ToastUtil.showToast(mResources.getString(R.string.user_info_modify_error));
        }
    }

    @Override
    public void onSaveSuccess() {
        if (mSaveDialog != null) {
            mSaveDialog.dismiss();
        }
        ToastUtil.showToast(mResources.getString(R.string.user_info_modify_sucess));
        mActivity.sendBroadcast(new Intent("cn.dradaria.neoshare.profile.MODIFY_PROFILE_INFO"));
        mActivity.finish();
    }

    @Override
    public void showLoadError(String error) {
        if ("1001".equals(error)) {
            CommonUtils.sendTokenErrorBroadcast(mActivity, "get_user_info");
        } else {
            mEmpty.showFailed();
        }
    }

    @Override
    public void showUserInfo(User user) {
        mEmpty.hideLoading();
        showUser(user);
    }

    @Override
    public boolean isAttached() {
        return mActivity != null && !mActivity.isFinishing();
    }


    @Override
    public void setPresenter(ProfileSettingContract.ProfileSettingPresenter presenter) {
        this.mPresenter = presenter;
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
}
