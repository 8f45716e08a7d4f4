/*
 * Builds the compose screen for a new, edited or draft post. On it the user writes a title holding
 * topic and @mention spans, reorders or edits the photo or video thumbnails, picks labels, a
 * location, share targets and grant-to-sale options, and then the feed is handed to
 * FeedSenderManager for posting. readIntentData builds the shared feedInfo from one of four
 * sources, and initViews binds the views to it. For non-video feeds, cacheFeed starts a
 * pre-upload, and every change to the photos, their order or the compression choice cancels it
 * through cancelPreUpload. Publishing runs onNextStep, validateFeed, the presenter's length check
 * and then showLengthResult; leaving runs onBackPressed and finishEditing, which may save a draft.
 */
package cn.dradaria.neoshare.share;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.discovery.model.NeoLabelList;
import cn.dradaria.neoshare.feed.model.Attachment;
import cn.dradaria.neoshare.feed.model.Location;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.listener.Refreshable;
import cn.dradaria.neoshare.listener.SkinManager;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.observe.NeoObserver;
import cn.dradaria.neoshare.observe.NeoObserverCallback;
import cn.dradaria.neoshare.observe.NeoObserverManager;
import cn.dradaria.neoshare.profile.view.CertificateCheckActivity;
import cn.dradaria.neoshare.repository.FeedSenderRepository;
import cn.dradaria.neoshare.service.db.DraftStore;
import cn.dradaria.neoshare.share.adapter.PhotosRcvAdapter;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import cn.dradaria.neoshare.share.model.UserGrantSigningInfo;
import cn.dradaria.neoshare.share.presenter.PostEditContract;
import cn.dradaria.neoshare.share.presenter.PostEditPresenterImpl;
import cn.dradaria.neoshare.share.view.AddTagsActivity;
import cn.dradaria.neoshare.sharesdk.ShareFlags;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DialogUtils;
import cn.dradaria.neoshare.utils.EmojiUtils;
import cn.dradaria.neoshare.utils.MentionJsonUtils;
import cn.dradaria.neoshare.utils.MonkeyUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.utils.PackageUtils2;
import cn.dradaria.neoshare.utils.VrImageChecker;
import cn.dradaria.neoshare.utils.WeiboAuthManager;
import cn.dradaria.neoshare.utils.WeiboCallbacks;
import cn.dradaria.neoshare.video.SelectVideoCoverActivity;
import cn.dradaria.neoshare.video.vr.Insta360DisPlayerActivity;
import cn.dradaria.neoshare.view.CheckableImageView;
import cn.dradaria.neoshare.view.TagsEditText;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.flexibledivider.VerticalDividerItemDecoration;
import cn.dradaria.neoshare.view.span.BaseColorSpan;
import cn.dradaria.neoshare.view.span.SpanHelper;
import cn.dradaria.neoshare.widget.PostTagLayout;
import cn.dradaria.neoshare.wxapi.WXApi;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONArrayInstrumentation;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class ShareFeedNewActivity extends AbstractActivity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, Refreshable,
        NeoObserverCallback, PhotosRcvAdapter.OnPhotoActionListener, PostEditContract.PostEditView,
        PostTagLayout.CheckUpdateListener {
    private static final String logTag = ShareFeedNewActivity.class
            .getSimpleName();
    private TagsEditText titleInput;
    private ImageView backButton;
    private CheckBox originPhotoCheck;
    private CheckableImageView weiboCheck;
    private CheckableImageView wechatCircleCheck;
    private CheckableImageView qqZoneCheck;
    /**
     * Inverse of the original-photo checkbox and copied into feedInfo.setCompress, so true means
     * the photos are uploaded compressed. initViews derives it from the checkbox, and cacheFeed
     * reads it.
     */
    private boolean noOriginalUpload = true;
    private FeedSenderInfo feedInfo;
    private Dialog exitDialog;
    private TextView locationText;
    /**
     * The three share-target flags are combined by ShareFlags.buildFlags, both when saving a draft
     * and when publishing, so they must match the check views' state at those moments.
     */
    private boolean weiboShared = false;
    private boolean qqShared = false;
    private boolean wechatShared = false;
    private LinearLayout labelLayout;
    /**
     * Photo cap handed to the image picker. Drafts restore it from shareMode with 0 mapped to 9,
     * and saveFeedToRepo writes it back with values of 0 or less mapped to 9.
     */
    private int maxSelectedPhotos;
    private CircleTopic topic;
    private View titleBar;
    private TextView titleText;
    private TextView nextStepText;
    /**
     * Starts as an empty Location. A draft or a modified feed can replace it with whatever
     * feedInfo holds, including null, which is why uploadTagStats checks it for null.
     */
    private Location location = new Location();
    /**
     * Created only for type 2 feeds; onDestroy removes it only when it is non-null.
     */
    private NeoObserver feedObserver;
    private boolean fromContestActivity;
    private FeedSenderRepository feedRepo;
    /**
     * Broadcast action sent once per onCreate, after the screen is set up.
     */
    private final String closeFilterAction = "neoshare_close_filter";
    private PhotosRcvAdapter photosAdapter;
    private PostTagLayout postTagLayout;
    private PostEditContract.PostEditPresenter presenter;
    private LinearLayout grantToSaleLayout;
    private ImageView grantIcon;
    private ImageView grantAllIcon;
    private RelativeLayout grantAllLayout;
    private TextView signText;
    private TextView grantAllText;
    /**
     * Count cached by updateGrantStatus from the latest grant info; the iv_grant click handler
     * uses it to decide whether to show the grant-all row.
     */
    private int unGrantCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every exit from onCreate, including the early return below, must be paired with
        // endTraceActivity.
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState, false);
        setContentView(R.layout.publish_layout);
        // The presenter has to exist before initViews, because loadLabelData inside initViews
        // calls it.
        setPresenter(new PostEditPresenterImpl(this));
        readIntentData();
        // Without a FeedSenderInfo, setup stops after the layout is set: no views are bound, no
        // pre-upload starts and no observers are registered.
        if (feedInfo == null) {
            ActivityInfo.endTraceActivity(getClass().getName());
            return;
        }
        initViews();
        // a contribution for the experts' review (ExpertReviewActivity's picks) is marked as one
        if ("cn.dradaria.neoshare.contribute_riview".equals(getIntent().getAction())) {
            titleText.setText(R.string.expert_review_contribute);
            feedInfo.setContribute("1");
        }
        // Runs after initViews because insertTopic needs the bound titleInput.
        insertTopicTag();
        // Runs after initViews, so the compression flag passed on already reflects the checkbox
        // default chosen there.
        cacheFeed();

        CommonUtils.ensureDirExists(Constant.videoChangePath);
        // 发送广播，关闭滤镜activity
        sendBroadcast(new Intent(closeFilterAction));

        if (feedInfo.getFeedType() == 2) {
            // Only type 2 feeds register an observer for UPDATE_VIDEO_COVER; onDataUpdate refreshes
            // thumbnails when that action arrives, and onDestroy removes the observer again.
            feedObserver = new NeoObserver(NeoObserverManager.UPDATE_VIDEO_COVER);
            NeoObserverManager.INSTANCE.addNeoObserver(feedObserver);
            feedObserver.setListener(this);
        }
        setChangeSkinEnable(true);
        refresh();
        SkinManager.getInstance().addListener(this);
        // Asynchronous; the answer arrives in showGrantInfo or showGrantFailed and replaces the
        // unsigned state that initGrantViews set up.
        presenter.loadGrantInfo();
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    /**
     * Wraps the topic name in hash marks; for example, a topic named Sunset is inserted as
     * "#Sunset#". Nothing is inserted when there is no topic or its name is empty.
     */
    private void insertTopicTag() {
        if (feedInfo != null && feedInfo.getCircleTopic() != null && !TextUtils.isEmpty(feedInfo.getCircleTopic().getName())) {
            String formatter = "#" + feedInfo.getCircleTopic().getName() + "#";
            titleInput.insertTopic(formatter);
        }
    }

    /**
     * Reuses this screen for a new intent. The order matters: the old feed's uploader is stopped
     * and its pre-upload reset before readIntentData replaces feedInfo. setIntent must come before
     * readIntentData so the readers see the new extras. The title, location and labels are not
     * restored again here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        NeoLog.debug(logTag, "onNewIntent");
        if (feedInfo != null) {
            feedInfo.stopFileUploader();
        }
        setIntent(intent);
        cancelPreUpload();
        readIntentData();
        refreshThumbnails();
        updateOriginPhotoText();
        cacheFeed();
        presenter.loadGrantInfo();
    }

    /**
     * Video feeds (type 2) skip pre-upload. Other feeds are marked compressed or original from the
     * checkbox, flagged for pre-upload and passed to startNegotiate.
     */
    private void cacheFeed() {
        if (feedInfo.getFeedType() != 2) {
            feedInfo.setCompress(noOriginalUpload);
            feedInfo.setPreUpload(true);
            FeedSenderManager.getInstance().startNegotiate(feedInfo);
        }
    }

    /**
     * When photos exist, the checkbox label shows feedInfo's total size text; with no adapter or
     * zero photos it shows the "none" string.
     */
    private void updateOriginPhotoText() {
        if (photosAdapter == null || photosAdapter.getPhotoCount() == 0) {
            originPhotoCheck.setText(getString(R.string.upload_origin_photo_none));
        } else {
            originPhotoCheck.setText(String.format(getString(R.string.upload_origin_photo), feedInfo.getTotalSizeText()));
        }
    }

    /**
     * Bitmaps are recycled only during a monkey test run. presenter.onUpdate runs before the
     * reference is dropped.
     */
    @Override
    protected void onDestroy() {
        if (feedObserver != null) {
            NeoObserverManager.INSTANCE.removeNeoObserver(feedObserver);
        }

        if (MonkeyUtils.isMonkeyTest()) {
            if (photosAdapter != null) {
                photosAdapter.recycleBitmaps();
            }
        }
        presenter.onUpdate();
        presenter = null;

        super.onDestroy();
    }

    /**
     * Exactly one reader runs, chosen by priority: draft first, then third-party, then
     * modify-feed, and the image picker otherwise.
     */
    private void readIntentData() {
        boolean isFromDraft = getIntent().getBooleanExtra("extra_from_draft", false);
        boolean isFromThirdParty = getIntent().getBooleanExtra("FROM_THIRDPARTY", false);
        boolean isFromModifyFeed = getIntent().getBooleanExtra("extra_from_modify_feed", false);

        if (isFromDraft) {
            readDraftIntent();
        } else if (isFromThirdParty) {
            readThirdPartyIntent();
        } else if (isFromModifyFeed) {
            readModifyFeedIntent();
        } else {
            readImageSelectionIntent();
        }
    }

    /**
     * 修改feed
     */
    private void readModifyFeedIntent() {
        NeoLog.debug(logTag, "getIntentDataFromModifyFeed");
        FeedSenderInfo info = getIntent().getParcelableExtra("extra_modify_feed");
        NeoLog.debug(logTag, info.toString());
        feedInfo = ShareManager.getInstance().createSenderInfo(info.getFeedId());
        // The incoming feed type is recorded through recordErrorCode; onPhotoClick and the picker
        // result later branch on getErrorCode.
        feedInfo.recordErrorCode(info.getFeedType());
        // onBackPressed and onPhotoClick both read this flag: back skips the draft dialog, and
        // photo taps are ignored.
        feedInfo.setModifyFeed(true);

        feedInfo.setTitle(info.getTitle());
        feedInfo.setCircleTopic(info.getCircleTopic());
        feedInfo.setDraftAtUserJoint(info.getDraftAtUserJoint());
        feedInfo.setPhotos(info.getPhotos());
        feedInfo.setLocation(info.getLocation());
        feedInfo.setLabels(info.getLabels());
        feedInfo.setServerId(info.getServerId());
        feedInfo.setVideoTime(info.getVideoTime());
        feedInfo.setGrantCurrent(info.getGrantCurrent());
        feedInfo.setGrantAll(info.getGrantAll());
    }

    /**
     * Rebuilds a saved draft under its original feed id, copying nearly all saved fields,
     * including share targets and grant flags, into a new sender info.
     */
    private void readDraftIntent() {
        NeoLog.debug(logTag, "getIntentDataFromDrat");
        FeedSenderInfo infoFromDrat = getIntent().getParcelableExtra(
                "extra_feed");
        NeoLog.debug(logTag, infoFromDrat.toString());
        feedInfo = ShareManager.getInstance().createSenderInfo(infoFromDrat.getFeedId());
        feedInfo.recordErrorCode(infoFromDrat.getFeedType());

        feedInfo.setTitle(infoFromDrat.getTitle());
        feedInfo.setCircleTopic(infoFromDrat.getCircleTopic());
        feedInfo.setPanorama(infoFromDrat.isPanorama());
        feedInfo.setPhotos(infoFromDrat.getPhotos());
        feedInfo.setVideoUrl(infoFromDrat.getVideoUrl());
        feedInfo.setVideoTime(infoFromDrat.getVideoTime());
        feedInfo.setVideoEdited(infoFromDrat.isVideoEdited());
        feedInfo.setCoverFrame(infoFromDrat.getCoverFrame());
        feedInfo.setCompress(infoFromDrat.isCompress());
        feedInfo.setLocation(infoFromDrat.getLocation());
        feedInfo.setServerId(infoFromDrat.getServerId());
        feedInfo.setFeedTagJson(infoFromDrat.getFeedTagJson());
        feedInfo.setShareTo(infoFromDrat.getShareTo());
        feedInfo.setDraftAtUserJoint(infoFromDrat.getDraftAtUserJoint());
        feedInfo.setVideoReady(infoFromDrat.isVideoReady());
        feedInfo.setShareMode(infoFromDrat.getShareMode());

        feedInfo.setGrantCurrent(infoFromDrat.getGrantCurrent());
        feedInfo.setGrantAll(infoFromDrat.getGrantAll());

        // shareMode doubles as the saved photo cap. A draft whose shareMode is 0 gets the default
        // cap of 9, while one saved with 4 keeps 4.
        maxSelectedPhotos = feedInfo.getShareMode();
        if (maxSelectedPhotos == 0) {
            maxSelectedPhotos = 9;
        }
    }

    /**
     * Looks up the sender info the image picker registered under feed_id, rather than creating
     * one; the cap defaults to 9 when the extra is missing.
     */
    private void readImageSelectionIntent() {
        NeoLog.debug(logTag, "getIntentDataFromImageSelection");
        Intent intent = getIntent();
        String feedId = intent.getStringExtra("feed_id");
        feedInfo = ShareManager.getInstance().getSenderInfo(feedId);

        maxSelectedPhotos = intent.getIntExtra(
                "max_selected_photo_num", 9);
        fromContestActivity = intent.getBooleanExtra("from_contest_activity", false);
    }

    /**
     * Creates a brand-new sender info for content handed in from another app. The feed type comes
     * from FROM_THIRDPARTY_TYPE and defaults to 1.
     */
    private void readThirdPartyIntent() {
        NeoLog.debug(logTag, "getIntentDataFromThird");
        Intent i = getIntent();
        boolean is2017H5Show = i.getBooleanExtra("from_H5_2017", false);
        feedInfo = ShareManager.getInstance().createSenderInfo();
        maxSelectedPhotos = i.getIntExtra("max_selected_photo_num", 9);
        feedInfo.recordErrorCode(i.getIntExtra("FROM_THIRDPARTY_TYPE", 1));
        String title = i.getStringExtra("title");
        if (title != null || is2017H5Show) {
            // In onCreate this runs before initViews, so the title view may not be bound yet and
            // is looked up here to receive the preset text.
            if (titleInput == null) {
                titleInput = (TagsEditText) findViewById(R.id.image_title_content);
            }
            // The H5 flag overrides any title passed in with a string formatted from the account
            // nickname.
            if (is2017H5Show) {
                title = String.format(getResources()
                        .getString(R.string.h5_2017_title), AccountPrefs
                        .getNickName(this));
            }
            titleInput.setText(title);
            titleInput.setSelection(title.length());
        }

        // Each path is resolved to a Photo through FeedSenderManager, scoped to this feed's id,
        // keeping the order of the paths.
        List<String> paths = i.getStringArrayListExtra("paths");
        List<Photo> photos = new ArrayList<Photo>();
        for (String path : paths) {
            NeoLog.info(logTag, path);
            photos.add(FeedSenderManager.getInstance().findPhoto(path, feedInfo.getFeedId()));
        }

        // 视频投稿：设置视频时长与路径
        if (feedInfo.getFeedType() == 2 &&
                paths.size() == 2) {
            String time = i.getStringExtra("video_time");
            feedInfo.setVideoTime(time);
            feedInfo.setVideoReady(true);
            feedInfo.setVideoEdited(false);
            feedInfo.setVideoUrl(paths.get(1));
        }

        // The photos are registered in ShareManager under the feed id, so later lookups through
        // getSenderInfo see them.
        ShareManager.getInstance().attachPhotos(feedInfo.getFeedId(), photos);

        // Panorama detection happens only for a single photo; any multi-photo set stays
        // non-panorama.
        if (photos.size() == 1 && VrImageChecker.isPanoramaImage(photos.get(0).getUrl())) {
            feedInfo.setPanorama(true);
        }
    }

    /**
     * 获取label数据
     */
    private void loadLabelData() {
        NeoLog.debug(logTag, "initLabelData");
        if (fromContestActivity) {
            labelLayout.setVisibility(View.GONE);
        } else {
            presenter.loadHistoryTags();
            presenter.refreshLabels();
        }
    }

    /**
     * Fills the recommended list first, then reapplies feedInfo's labels so the labels already
     * chosen stay selected on top of the new list.
     */
    private void prepareRecommendTags(List<NeoLabelList> labelLists) {
        NeoLog.debug(logTag, "prepareRecommendTags count=" + labelLists.size());
        fillRecommendTags(labelLists);
        List<NeoLabel> labels = feedInfo.getLabels();
        if (labels != null && labels.size() != 0) {
            postTagLayout.setLabels(labels);
        }
    }

    /**
     * Merges all lists into one list without duplicates, keeping the order each label is first
     * seen and matching by NeoLabel equality. For example, [A,B] and [B,C] become [A,B,C]. With
     * null or empty input the layout's visibility is left unchanged.
     */
    private void fillRecommendTags(List<NeoLabelList> labelLists) {
        if (labelLists != null && labelLists.size() > 0) {
            labelLayout.setVisibility(View.VISIBLE);
            List<NeoLabel> showLabels = new ArrayList<NeoLabel>();
            for (int i = 0; i < labelLists.size(); i++) {
                NeoLabelList list = labelLists.get(i);
                if (list != null) {
                    for (NeoLabel label : list.labels) {
                        if (!showLabels.contains(label)) {
                            showLabels.add(label);
                        }
                    }
                }
            }
            postTagLayout.setLimitedList(showLabels);
        }
    }

    private void resetLocationText() {
        locationText.setText(getResources().getString(
                R.string.add_location));
    }

    private void initViews() {
        titleBar = findViewById(R.id.sharefeed_titlebar);
        backButton = (ImageView) findViewById(R.id.sharefeed_back);
        backButton.setOnClickListener(this);
        backButton.setImageResource(SkinManager.getInstance().getBackIcon());
        titleText = (TextView) findViewById(R.id.sharefeed_title);
        nextStepText = (TextView) findViewById(R.id.sharefeed_next_step);
        nextStepText.setOnClickListener(this);
        findViewById(R.id.tv_at).setOnClickListener(this);
        findViewById(R.id.tv_hash).setOnClickListener(this);

        locationText = (TextView) findViewById(R.id.location);
        originPhotoCheck = (CheckBox) findViewById(R.id.origin_photo_upload);
        // The listener is detached while initViews sets the checkbox state in code, so
        // onCheckedChanged does not fire and cancel the pre-upload. It is attached again once the
        // default is set.
        originPhotoCheck.setOnCheckedChangeListener(null);
        labelLayout = (LinearLayout) findViewById(R.id.label_layout);

        weiboCheck = (CheckableImageView) findViewById(R.id.share_weibo);
        wechatCircleCheck = (CheckableImageView) findViewById(R.id.share_wechat_cricle);
        qqZoneCheck = (CheckableImageView) findViewById(R.id.share_qq_zone);

        weiboCheck.setOnClickListener(this);
        wechatCircleCheck.setOnClickListener(this);
        qqZoneCheck.setOnClickListener(this);

        RecyclerView photoRecycler = (RecyclerView) findViewById(R.id.rv_photos);
        photoRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        photosAdapter = new PhotosRcvAdapter(getContext());
        photoRecycler.addItemDecoration(
                new VerticalDividerItemDecoration.Builder(getContext())
                        .sizeResId(R.dimen.dimen_36)
                        .colorResId(R.color.transparent)
                        .build()
        );

        photoRecycler.setAdapter(photosAdapter);
        photosAdapter.setListener(this);

        // Only an insertion at the last adapter position animates; with three items, only position
        // 2 does.
        photoRecycler.setItemAnimator(new InsertionAnimator() {
            @Override
            public boolean shouldAnimateInsertion(RecyclerView.ViewHolder holder) {
                return holder.getAdapterPosition() == photosAdapter.getItemCount() - 1;
            }
        });

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new DragCallback(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder dragged, RecyclerView.ViewHolder target) {

                // Once the base callback accepts the move, the pre-upload is cancelled because the
                // photo order changed. The adapter swaps the two items, and its list is copied
                // back into feedInfo so the new order is what gets posted or saved.
                if (super.onMove(recyclerView, dragged, target)) {
                    cancelPreUpload();
                    int fromPosition = dragged.getAdapterPosition();
                    int toPosition = target.getAdapterPosition();
                    NeoLog.debug(logTag, "from:" + fromPosition + " to: " + toPosition);
                    photosAdapter.swapPhotos(fromPosition, toPosition);
                    photosAdapter.logPhotoUris();
                    feedInfo.setPhotos(photosAdapter.getPhotos());
                    return true;
                }
                return false;
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    ToastUtil.showToast(R.string.post_photo_drag_tip);
                }
            }

            // Any holder that is not a photo holder, and every photo when only one exists, reports
            // no swipe directions.
            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // 只有一张图片时不可拖动
                if (viewHolder instanceof PhotosRcvAdapter.ViewHolder
                        && photosAdapter.getPhotoCount() != 1) {
                    return super.getSwipeDirs(recyclerView, viewHolder);
                }
                return 0;
            }

            // Zero movement flags keep ItemTouchHelper from dragging or swiping that holder, so a
            // single photo cannot be reordered.
            @Override
            public int getMovementFlags(RecyclerView recycleView, RecyclerView.ViewHolder viewHolder) {
                if (viewHolder instanceof PhotosRcvAdapter.ViewHolder
                        && photosAdapter.getPhotoCount() != 1) {
                    return super.getMovementFlags(recycleView, viewHolder);
                }
                return 0;
            }

        });
        itemTouchHelper.attachToRecyclerView(photoRecycler);

        postTagLayout = (PostTagLayout) findViewById(R.id.view_post_tag_layout);
        postTagLayout.setCheckUpdateListener(this);

        titleInput = (TagsEditText) findViewById(R.id.image_title_content);
        titleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int start, int before, int count) {
                Editable editable = titleInput.getText();
                int len = editable.length();
                // Caps the title at 200 characters. Pasting text that makes it 205 long with the
                // cursor at 205 leaves 200 characters and the cursor at 200; a cursor at 50 stays
                // at 50. Calling setText here fires the watcher again, but that pass sees 200
                // characters and changes nothing.
                if (len > 200) {
                    int selEndIndex = Selection.getSelectionEnd(editable);
                    String str = editable.toString();
                    String newStr = str.substring(0, 200);
                    titleInput.setText(newStr);
                    editable = titleInput.getText();
                    int newLen = editable.length();
                    if (selEndIndex > newLen) {
                        selEndIndex = editable.length();
                    }
                    Selection.setSelection(editable, selEndIndex);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // The toast fires once the length reaches 200, so a title of exactly 200
                // characters also shows it.
                int leftnum = 200 - arg0.length();
                LogUtil2.logDebugTag(logTag, "afterTextChanged,leftnum=" + leftnum + ";arg0.length()" + arg0.length());
                if (leftnum <= 0) {
                    ToastUtil.showToast(R.string.max_desc_word_count);
                }
            }
        });


        titleInput.setOnInputChangeListener(new TagsEditText.OnInputChangeListener() {
            @Override
            public void onTopicCleared() {
                NeoLog.debug(logTag, "onDeleteTopicTag");
                feedInfo.setCircleTopic(null);
            }

            // Typing a hash opens the topic picker with request 25 and passes the hash's position;
            // onActivityResult deletes that character before inserting the chosen topic.
            @Override
            public void onHashTyped(int pos) {
                NeoLog.debug(logTag, "onInputHashCharacter");
                // umeng
                UmengEventTracker.UpLoadPhotoEvents.topicSelect();
                Intent intent = new Intent(getContext(), SelectTopicActivity.class);
                intent.putExtra("start", pos);
                startActivityForResult(intent, 25);
            }
        });

        // The label data and the restored text, location and share state come before the checkbox
        // setup below, which depends only on feed type and network.
        loadLabelData();
        restoreViewState();
        locationText.setOnClickListener(this);
        refreshThumbnails();
        updateOriginPhotoText();
        // Panorama type 1 feeds and type 2 feeds are forced to original upload with the checkbox
        // hidden. Other feeds default to original on Wi-Fi; on mobile data the box starts
        // unchecked, so the photos go up compressed.
        if (1 == feedInfo.getFeedType() && feedInfo.isPanorama()) {

            originPhotoCheck.setVisibility(View.GONE);
            originPhotoCheck.setChecked(true);
        } else if (2 == feedInfo.getFeedType()) {

            originPhotoCheck.setVisibility(View.GONE);
            originPhotoCheck.setChecked(true);
        } else {
            boolean isWifiEnable = NetworkUtils.isWifiConnected();
            originPhotoCheck.setChecked(isWifiEnable);
        }
        originPhotoCheck.setOnCheckedChangeListener(this);
        // Read after the checkbox state is final, because cacheFeed in onCreate passes this value
        // to setCompress.
        noOriginalUpload = !originPhotoCheck.isChecked();

        initGrantViews();
    }

    /**
     * The sign prompt gets a clickable span that opens certificate checking. The section starts in
     * the unsigned state (0, 0) until the presenter reports grant info.
     */
    private void initGrantViews() {
        grantToSaleLayout = (LinearLayout) findViewById(R.id.ll_grant_to_sale);
        grantIcon = (ImageView) findViewById(R.id.iv_grant);
        grantAllIcon = (ImageView) findViewById(R.id.iv_grant_all);
        signText = (TextView) findViewById(R.id.tv_sign);
        grantAllText = (TextView) findViewById(R.id.tv_grant_all);
        grantAllLayout = (RelativeLayout) findViewById(R.id.rl_grant_all);

        SpanHelper.setClickableSpan(signText, getString(R.string.feed_send_no_sign_no_grant_to_sale),
                getString(R.string.feed_send_sign_to_sale), new BaseColorSpan(this) {

                    @Override
                    public void onClick(View view) {
                        CertificateCheckActivity.start(ShareFeedNewActivity.this, true);
                    }

                });

        updateGrantStatus(0, 0);

        grantAllLayout.setOnClickListener(this);
        grantIcon.setOnClickListener(this);
        grantAllIcon.setOnClickListener(this);
    }

    /**
     * 根据签约状态更新授权出售视图，修改投稿或视频时隐藏。
     *
     * @param signingStatus
     */
    private void updateGrantStatus(int signingStatus, int unGrantCount) {

        int grantHint = signingStatus;
        NeoLog.debug(logTag, "signingStatus:" + grantHint);
        NeoLog.debug(logTag, "unGrantCount:" + unGrantCount);
        boolean isFromModify = false;
        Intent intent = getIntent();
        if (intent != null) {
            isFromModify = intent.getBooleanExtra("extra_from_modify_feed", false);
        }
        // With no feedInfo the feed is treated as video, so the grant section stays hidden.
        boolean isVideo = true;
        if (feedInfo != null) {
            isVideo = (2 == feedInfo.getFeedType() && !feedInfo.isPanorama());
        }

        NeoLog.debug(logTag, "isFromModify:" + isFromModify);
        NeoLog.debug(logTag, "isVideo:" + isVideo);
        if (isFromModify || isVideo) {// 修改投稿/视频
            grantToSaleLayout.setVisibility(View.GONE);
            grantIcon.setEnabled(false);
            grantAllLayout.setVisibility(View.GONE);
            signText.setVisibility(View.GONE);
            grantIcon.setSelected(false);
            grantAllIcon.setSelected(false);
        } else {
            grantToSaleLayout.setVisibility(View.VISIBLE);
            // Stored only when the section is visible; the iv_grant toggle later uses it to decide
            // whether to show the grant-all row.
            this.unGrantCount = unGrantCount;
            if (grantHint == 1) {// 完成签约
                boolean isGrantToSale = false;
                boolean grantAllToSale = false;
                // 草稿箱投稿|取签约数据
                boolean isFromDraft = getIntent() != null ? getIntent().getBooleanExtra("extra_from_draft", false) : false;
                if (isFromDraft) {
                    if (feedInfo != null) {
                        isGrantToSale = feedInfo.getGrantCurrent() == 1;
                        grantAllToSale = feedInfo.getGrantAll() == 1;
                    }
                } else {
                    isGrantToSale = AccountPrefs.isGrantToSale(this);
                }

                grantIcon.setEnabled(true);
                signText.setVisibility(View.GONE);
                grantAllText.setText(getString(R.string.feed_send_grant_all_to_sale, unGrantCount));
                grantIcon.setSelected(isGrantToSale);

                if (isGrantToSale && unGrantCount > 0) {
                    grantAllLayout.setVisibility(View.VISIBLE);
                    grantAllIcon.setSelected(grantAllToSale);

                } else {
                    grantAllLayout.setVisibility(View.GONE);
                    grantAllIcon.setSelected(false);
                }
            } else {// 未完成签约
                grantIcon.setEnabled(false);
                grantAllLayout.setVisibility(View.GONE);
                signText.setVisibility(View.VISIBLE);
                grantIcon.setSelected(false);
                grantAllIcon.setSelected(false);
            }
        }
    }

    /**
     * Restores the UI state by source. Drafts get the title, location, labels and share targets.
     * Modified feeds get the title, labels and location, with the original-photo option hidden.
     * New feeds get the default share targets and an empty location text.
     */
    private void restoreViewState() {
        boolean isFromDraft = getIntent().getBooleanExtra("extra_from_draft", false);
        boolean isFromThirdParty = getIntent().getBooleanExtra("FROM_THIRDPARTY", false);
        boolean isFromModifyFeed = getIntent().getBooleanExtra("extra_from_modify_feed", false);
        if (isFromDraft) {
            String title = feedInfo.getTitle();
            if (!TextUtils.isEmpty(title)) {
                titleInput.setText(title);
                titleInput.setSelection(title.length());

                // A failure while restoring the topic or mention spans is logged, and the title
                // stays as the plain text already set.
                try {
                    restoreTitleTopic();
                    restoreTitleAtUsers();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The draft's location may be null, which replaces the empty default held in the
            // location field.
            location = feedInfo.getLocation();
            NeoLog.debug("location", "recover " + location);
            if (location != null && !TextUtils.isEmpty(location.getAddress())) {
                locationText.setText(location.getAddress());
            } else {
                resetLocationText();
            }

            // Drafts keep labels as JSON; when the parsed list is not null it becomes feedInfo's
            // labels and the selected tags shown.
            if (!TextUtils.isEmpty(feedInfo.getFeedTagJson())) {
                ArrayList<NeoLabel> labels = DraftStore.jsonToLabels(feedInfo
                        .getFeedTagJson());
                if (labels != null) {
                    feedInfo.setLabels(labels);
                    postTagLayout.setLabels(labels);
                }

            }

            // Each saved share bit only turns its target on; targets whose bit is clear keep their
            // current state, which is off on a fresh create.
            int shareTo = feedInfo.getShareTo();
            if (ShareFlags.isWeChatTimeline(shareTo)) {
                wechatShared = true;
                wechatCircleCheck.setChecked(true);
            }

            if (ShareFlags.isWeibo(shareTo)) {
                weiboShared = true;
                weiboCheck.setChecked(true);
            }

            if (ShareFlags.isQQZone(shareTo)) {
                qqShared = true;
                qqZoneCheck.setChecked(true);
            }

        } else if (isFromModifyFeed) {
            originPhotoCheck.setVisibility(View.GONE);
            String title = feedInfo.getTitle();
            if (!TextUtils.isEmpty(title)) {

                titleInput.setText(title);
                titleInput.setSelection(title.length());

                try {
                    restoreTitleTopic();
                    restoreTitleAtUsers();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            if (feedInfo.getLabels() != null && feedInfo.getLabels().size() > 0) {
                NeoLog.debug(logTag, "init modify Feed data, recover tags");
                postTagLayout.setLabels(feedInfo.getLabels());
            }

            location = feedInfo.getLocation();
            NeoLog.debug("location", "recover " + location);
            if (location != null && !TextUtils.isEmpty(location.getAddress())) {
                locationText.setText(location.getAddress());
            } else {
                resetLocationText();
            }

        } else {
            initShareStates();
            resetLocationText();
        }

    }

    /**
     * Moves the topic out of the plain text and puts it back as a token. If the formatted topic
     * first appears at index 5, every copy of it is removed, the cursor is placed at 5 and
     * insertTopic adds the topic there. If it is not found, the topic is added at the end of the
     * text.
     */
    private void restoreTitleTopic() throws Exception {
        NeoLog.debug(logTag, "initTitleTopicFromDraft");
        if (feedInfo.getCircleTopic() != null
                && !TextUtils.isEmpty(feedInfo.getCircleTopic().getName())) {
            String topicName = feedInfo.getCircleTopic().getName();
            String topic = getString(R.string.topic_formatter, topicName);
            String title = feedInfo.getTitle();
            int idx = title.indexOf(topic);
            if (idx != -1) {
                title = title.replace(topic, "");
            }

            titleInput.setText(title);
            if (idx != -1) {
                titleInput.setSelection(idx);
            } else {
                titleInput.setSelection(titleInput.getText().length());
            }
            titleInput.insertTopic(topic);
        }
    }


    /**
     * Mentions are stored as one string joined by semicolons. The highlighted text is built from
     * the current editable, so it includes the topic token inserted just before.
     */
    private void restoreTitleAtUsers() throws Exception {
        NeoLog.debug(logTag, "initTitleAtUserFromDraft");
        if (!TextUtils.isEmpty(feedInfo.getDraftAtUserJoint())) {
            String[] userArray = feedInfo.getDraftAtUserJoint().split(";");
            SpannableString inputText = new SpannableString(titleInput.getEditableText());
            inputText = MentionJsonUtils.highlightAtUsers(inputText, Arrays.asList(userArray));
            titleInput.setText(inputText);
        }
    }

    /**
     * Weibo takes its state from the field, which is false on a fresh create, and not from
     * preferences. WeChat Moments and QQ Zone take their saved preference only when the app is
     * available; otherwise the disabled icon is shown and the preference is reset to false.
     */
    private void initShareStates() {
        if (weiboShared) {
            weiboCheck.setChecked(true);
        } else {
            weiboCheck.setChecked(false);
        }

        if (isWechatSupported()) {
            wechatCircleCheck
                    .setImageResource(R.drawable.btn_selector_post_share_wechat_circle);
            wechatShared = AccountPrefs.isWeixinShared(this);
            wechatCircleCheck.setChecked(wechatShared);
        } else {
            wechatCircleCheck
                    .setImageResource(R.drawable.ic_post_wechat_circle_disable);
            AccountPrefs.setWeixinShared(getContext(), false);
        }

        boolean qqInstalled = PackageUtils2.isPackageInstalled(getContext(),
                "com.tencent.mobileqq");
        if (qqInstalled) {
            qqZoneCheck
                    .setImageResource(R.drawable.btn_selector_post_share_qq_zone);
            qqShared = AccountPrefs.isQqShared(this);
            qqZoneCheck.setChecked(qqShared);
        } else {
            qqZoneCheck.setImageResource(R.drawable.ic_post_qqzone_disable);
            AccountPrefs.setQqShare(getContext(), false);
        }
    }

    /**
     * Emoji are encoded before the check, so the presenter measures the encoded string against
     * 200; the answer comes back through showLengthResult.
     */
    private void requestTitleCheck() {
        String filterTitle = EmojiUtils.encodeEmoji(titleInput.getText().toString());
        presenter.validateLength(filterTitle, 200);
    }

    /**
     * Sends analytics only. For share targets, only the first match in the order QQ Zone, Weibo,
     * WeChat is logged, even if several are set.
     */
    private void trackFeedStats(FeedSenderInfo info) {
        if (!info.isCompress()) {// 原图
            UmengEventTracker.UpLoadPhotoEvents.originPhoto();
        } else {// 处理过的图
            UmengEventTracker.UpLoadPhotoEvents.processedPhoto();
        }
        if (info.getLabels() != null) {
            if (info.getLabels().size() == 0) {
                // 零标签点击上传
                UmengEventTracker.UpLoadPhotoEvents.zeroSelectedLabel();
            } else {
                // 有标签的点击上传
                UmengEventTracker.UpLoadPhotoEvents.selectedLabel();

            }
        }
        // 点击上传
        UmengEventTracker.UpLoadPhotoEvents.clickUpload();

        int shareTo = info.getShareTo();
        if (ShareFlags.isQQZone(shareTo)) {
            UmengEventTracker.UploadShareTargetEvents.shareQqSpace();
        } else if (ShareFlags.isWeibo(shareTo)) {
            UmengEventTracker.UploadShareTargetEvents.shareWeibo();
        } else if (ShareFlags.isWeChatTimeline(shareTo)) {
            UmengEventTracker.UploadShareTargetEvents.shareWeixin();
        }

        // Type 2 logs the video event. Types 13 and 1 log single-photo or multi-photo events
        // according to the photo count, and type 13 also logs its own event first.
        if (info.getFeedType() == 2) {
            UmengEventTracker.UploadPhotoTypeEvents.selectVideoType();
        } else if (info.getFeedType() == 13) {
            UmengEventTracker.UploadPhotoTypeEvents.selectGifType();
            if (info.getPhotos() != null && info.getPhotos().size() > 0) {
                if (info.getPhotos().size() == 1) {
                    UmengEventTracker.UploadPhotoTypeEvents.selectSinglePhotoType();
                } else {
                    UmengEventTracker.UploadPhotoTypeEvents.selectGifType();
                }
            }
        } else if (info.getFeedType() == 1) {
            if (info.getPhotos() != null && info.getPhotos().size() > 0) {
                if (info.getPhotos().size() == 1) {
                    UmengEventTracker.UploadPhotoTypeEvents.selectSinglePhotoType();
                } else {
                    UmengEventTracker.UploadPhotoTypeEvents.selectGifType();
                }
            }
        }
    }

    /**
     * Each label is sent as an object with TagId, TagName and TagType; a label whose JSON cannot
     * be built is skipped, while the count sent is still the full label count.
     */
    private void uploadTagStats(FeedSenderInfo info) {
        // umeng
        EventTracker.PublishEvents.trackPublishPage(this);
        if (info.getLabels() != null) {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < info.getLabels().size(); i++) {
                NeoLabel label = info.getLabels().get(i);
                JSONObject json = new JSONObject();
                try {
                    json.put("TagId", label.getId());
                    json.put("TagName", label.getName());
                    json.put("TagType", label.getType());
                    jsonArray.put(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            EventTracker.PublishEvents.trackAddLabel(this, info.getFeedId(),
                    JSONArrayInstrumentation.toString(jsonArray), info.getLabels().size());
        }

        if (location != null) {
            EventTracker.PublishEvents.trackAddPosition(this, location.getAddress());
        }
    }

    /**
     * Publishing continues only if the local checks pass. The presenter then checks the title
     * against the blacklist and runs the length check, whose answer in showLengthResult does the
     * actual posting.
     */
    private void onNextStep() {
        NeoLog.debug(logTag, "onNextClick");
        UmengEventTracker.UpLoadPhotoEvents.postPublishClick();

        if (validateFeed()) {
            presenter.checkBlacklist(titleInput.getText().toString()); // to check title info

            requestTitleCheck();
        }
    }

    /**
     * 投稿成功后，保存用户使用的标签
     */
    private void saveLastUsedLabels() {
        // Only new feeds (no server id) outside a contest update the history. Each used label
        // moves to the end: history [A,B,C] with feed labels [B,D] becomes [A,C,B,D]. Nothing is
        // saved when the feed has no label list.
        if (!fromContestActivity && TextUtils.isEmpty(feedInfo.getServerId())) {
            ArrayList<NeoLabel> labels = CommonUtils.getLabelHistory("lastused_label");
            if (labels == null) {
                labels = new ArrayList<>();
            }
            if (feedInfo.getLabels() != null) {
                Iterator<NeoLabel> iterator = feedInfo.getLabels().iterator();
                while (iterator.hasNext()) {
                    labels.remove(iterator.next());
                }
                labels.addAll(feedInfo.getLabels());
                CommonUtils.saveLabelHistory(labels, "lastused_label");
            }
        }
    }

    /**
     * Checks in order: title length over 200, blank or whitespace-only title, missing or empty
     * photo list, then, except for a modified feed, an empty or missing local file for any photo.
     * The first failure shows its toast and returns false.
     */
    private boolean validateFeed() {
        String title = titleInput.getText().toString();

        if (title.length() > 200) {
            ToastUtil.showToast(R.string.caption_is_longth);
            return false;
        } else if (TextUtils.isEmpty(title)
                || TextUtils.getTrimmedLength(title) == 0) {
            // 标题不能为空
            ToastUtil.showToast(R.string.caption_is_short);
            return false;
        } else if (feedInfo.getPhotos() == null) {
            ToastUtil.showToast(R.string.no_selected_photo);
            return false;
        } else if (feedInfo.getPhotos().size() == 0) {
            ToastUtil.showToast(R.string.no_selected_photo);
            return false;
        } else {
            List<Photo> photoList = feedInfo.getPhotos();

            Intent i = getIntent();
            boolean isFromModifyFeed = i.getBooleanExtra("extra_from_modify_feed", false);

            if (!isFromModifyFeed) {
                String errorText = getString(R.string.upload_error_file_not_exits);
                for (Photo photo : photoList) {
                    String file = photo.getUrl();
                    if (TextUtils.isEmpty(photo.getUrl())) {
                        ToastUtil.showToast(errorText);
                        return false;
                    }
                    if (!new File(file).exists()) {
                        ToastUtil.showToast(errorText);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * The adapter gets both the feed info and its photo list, so feedInfo and its photos must be
     * non-null here.
     */
    private void refreshThumbnails() {
        NeoLog.debug(logTag, "initThumbImagesView photoList Size: " + feedInfo.getPhotos().size());
        photosAdapter.setFeedSenderInfo(feedInfo);
        photosAdapter.setPhotos(feedInfo.getPhotos());
    }

    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.sharefeed_back:
                onBackPressed();
                break;
            case R.id.sharefeed_next_step:
                onNextStep();
                break;
            case R.id.share_wechat_cricle:// 微信朋友圈
                // WeChat Moments toggles only after the availability check. The enabled icon is
                // set again in case initShareStates showed the disabled one, and the new choice is
                // saved to preferences.
                if (checkWechatAvailable()) {
                    wechatCircleCheck
                            .setImageResource(R.drawable.btn_selector_post_share_wechat_circle);
                    if (wechatShared) {
                        wechatCircleCheck.setChecked(false);
                        wechatShared = false;
                    } else {
                        wechatCircleCheck.setChecked(true);
                        wechatShared = true;
                    }
                    AccountPrefs.setWeixinShared(this, wechatShared);
                }
                break;
            case R.id.share_weibo:// 微博
                // Unchecking Weibo takes effect at once. Checking it shows the box as checked
                // first; the authorization result then confirms or reverts it through
                // messageHandler, and the choice is not saved to preferences.
                if (weiboShared) {
                    weiboCheck.setChecked(false);
                    weiboShared = false;
                } else {
                    weiboCheck.setChecked(true);
                    authorizeWeibo();
                }
                break;
            case R.id.tv_at:
                // Request 3 returns a nickname that onActivityResult inserts as an @mention.
                Intent i = new Intent(this, SelectAtPersonActivity.class);
                startActivityForResult(i, 3);
                // umeng
                UmengEventTracker.UpLoadPhotoEvents.atUser();
                break;
            case R.id.tv_hash:
                //add umeng event
                UmengEventTracker.UpLoadPhotoEvents.topicSelect();
                startActivityForResult(new Intent(getContext(), SelectTopicActivity.class), 25);
                break;
            case R.id.share_qq_zone:// QQ空间

                // QQ is checked for at tap time; if it is missing, the toast is shown and nothing
                // is toggled.
                boolean qqInstalled = PackageUtils2.isPackageInstalled(getContext(),
                        "com.tencent.mobileqq");
                if (!qqInstalled) {
                    ToastUtil.showToast(getString(R.string.msg_qq_not_install));
                    return;
                }

                qqZoneCheck
                        .setImageResource(R.drawable.btn_selector_post_share_qq_zone);
                if (qqShared) {
                    qqZoneCheck.setChecked(false);
                    qqShared = false;
                } else {
                    qqZoneCheck.setChecked(true);
                    qqShared = true;
                }
                AccountPrefs.setQqShare(this, qqShared);
                break;
            case R.id.location:// 修改位置
                // umeng
                UmengEventTracker.UpLoadPhotoEvents.selectLocation();
                UmengEventTracker.UploadEvents.locationUpload();
                // Request 21 opens the location picker with the current location; its result codes
                // are handled in onActivityResult.
                Intent intent = new Intent(this, LocationConfirmActivity.class);
                intent.putExtra("extra_location",
                        location);
                startActivityForResult(intent, 21);
                break;
            case R.id.rl_grant_all:
            case R.id.iv_grant_all:
                // The grant-all choice can be toggled only while the grant toggle is selected;
                // otherwise it is forced off.
                if (grantIcon.isSelected()) {
                    boolean isSelected = grantAllIcon.isSelected();
                    if (isSelected) {
                        grantAllIcon.setSelected(!grantAllIcon.isSelected());
                    } else {
                        grantAllIcon.setSelected(!grantAllIcon.isSelected());
                    }
                } else {
                    grantAllIcon.setSelected(false);
                }
                break;
            case R.id.iv_grant:
                // The new grant choice is saved to account preferences. Selecting grant shows the
                // grant-all row only when unGrantCount is above 0, and clearing grant hides that
                // row.
                grantIcon.setSelected(!grantIcon.isSelected());

                boolean isSelected = grantIcon.isSelected();
                if (isSelected) {
                    AccountPrefs.setGrantToSale(ShareFeedNewActivity.this, true);
                    if (unGrantCount > 0) {
                        grantAllLayout.setVisibility(View.VISIBLE);
                    } else {
                        grantAllLayout.setVisibility(View.GONE);
                    }
                } else {
                    AccountPrefs.setGrantToSale(ShareFeedNewActivity.this, false);
                    grantAllLayout.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Sends every photo path, plus the tapped index, to the editor through an implicit action; the
     * edited paths come back on request 2. The editor is not started during a monkey test run.
     */
    private void openPhotoEditor(int index) {
        String[] paths = new String[feedInfo.getPhotos().size()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = feedInfo.getPhotos().get(i).getUrl();
        }

        Intent intent = new Intent();
        intent.setAction("action_neoshare_tusdk_photoeditor");
        intent.putExtra("edit_photo_paths", paths);
        intent.putExtra("index", index);
        if (!MonkeyUtils.isMonkeyTest()) {
            startActivityForResult(intent, 2);
            overridePendingTransition(R.anim.slide_in_right, 0);
        }
    }

    /**
     * Authorization outcomes arrive as message 40 (success) or 41 (error or cancel) and are
     * handled on the looper of the thread that created this activity, which updates the Weibo flag
     * and check view.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 40:
                    weiboShared = true;
                    if (weiboCheck != null) {
                        weiboCheck.setChecked(true);
                    }
                    break;
                case 41:
                    weiboShared = false;
                    if (weiboCheck != null) {
                        weiboCheck.setChecked(false);
                    }
                    break;
            }
        }
    };

    private void authorizeWeibo() {
        WeiboAuthManager.getInstance().authorize(this, new WeiboCallbacks.AuthCallback() {
            @Override
            public void onSuccess(Oauth2AccessToken token) {
                messageHandler.sendEmptyMessage(40);
            }

            @Override
            public void onError() {
                messageHandler.sendEmptyMessage(41);
            }

            @Override
            public void onCancel() {
                messageHandler.sendEmptyMessage(41);
            }
        });
    }

    /**
     * True only when WeChat is installed and reports a support API of at least 553779201; it shows
     * no message, unlike checkWechatAvailable.
     */
    private boolean isWechatSupported() {
        boolean isSpportTimeLine = true;
        int wxSdkVersion = WXApi.INSTANCE.getWXAppSupportAPI();
        boolean installed = WXApi.INSTANCE.isWXAppInstalled();
        if (!installed || (wxSdkVersion < 553779201)) {
            isSpportTimeLine = false;

        }
        return isSpportTimeLine;
    }

    /**
     * Same test as isWechatSupported, but a toast names the reason: the app is not installed, or
     * its version is too low.
     */
    private boolean checkWechatAvailable() {
        boolean isSpportTimeLine = true;
        int wxSdkVersion = WXApi.INSTANCE.getWXAppSupportAPI();
        boolean installed = WXApi.INSTANCE.isWXAppInstalled();
        if (!installed) {
            isSpportTimeLine = false;
            ToastUtil.showToast(getResources().getString(
                    R.string.wxapp_not_installed));
        } else if (wxSdkVersion < 553779201) {
            isSpportTimeLine = false;
            ToastUtil.showToast(getResources().getString(
                    R.string.share_wx_friends_not_support));

        }
        return isSpportTimeLine;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        NeoLog.debug(logTag, "onActivityResult,requestCode=" + requestCode
                + ";resultCode=" + resultCode);
        switch (requestCode) {
            // Location picker. Result 18 carries the address, longitude and latitude extras; note
            // the Location constructor takes latitude first.
            case 21:
                switch (resultCode) {
                    case 18:
                        String address = data.getExtras().getString("address");
                        String lon = data.getExtras().getString("long");
                        String lat = data.getExtras().getString("lati");
                        location = new Location(lat, lon, address);
                        locationText.setText(address);
                        feedInfo.setLocation(location);
                        NeoLog.debug("location", address + " " + lon + " " + lat);
                        break;
                    // Clearing resets the local location and the one stored in feedInfo.
                    case 17:
                        location = new Location();
                        locationText.setText(getResources().getString(
                                R.string.add_location));
                        feedInfo.setLocation(location);
                        break;
                    default:
                        break;
                }

                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    if (feedInfo != null) {
                        // The edited paths replace the photos stored in ShareManager, and feedInfo
                        // is fetched again so this screen uses the updated instance before the
                        // thumbnails and size text are refreshed.
                        String imagePaths[] = data.getStringArrayExtra("edited_photo_paths");
                        if (null != imagePaths && imagePaths.length > 0) {
                            ShareManager.getInstance().attachPaths(feedInfo.getFeedId(), imagePaths);
                            feedInfo = ShareManager.getInstance().getSenderInfo(feedInfo.getFeedId());
                            refreshThumbnails();
                            updateOriginPhotoText();
                        }
                    }

                }
                break;
            case 1:
                if (resultCode == RESULT_OK) {
                    if (feedInfo != null) {
                        // The picker changed the stored sender info in place, so it is fetched
                        // again by feed id.
                        feedInfo = ShareManager.getInstance().getSenderInfo(feedInfo.getFeedId());
                        refreshThumbnails();
                        updateOriginPhotoText();

                        // Photos (the picker's type 1; a gif post keeps 13) chosen again in edit
                        // mode open the editor on the first photo right away.
                        if (feedInfo.getErrorCode() == 1) {
                            boolean isFromCamera = false;
                            if (data != null) {
                                isFromCamera = data.getBooleanExtra("EDIT_MODE", false);
                            }
                            if (isFromCamera) {
                                openPhotoEditor(0);
                            }
                        }
                    }

                }
                break;
            case 3:
                if (resultCode == RESULT_OK) {
                    UmengEventTracker.UploadEvents.remindUpload();
                    String nickName = data.getStringExtra("nickName");
                    String atFormat = getString(R.string.at_formatter, nickName);
                    titleInput.insertAtUser(atFormat);
                }
                break;
            case 4:
                if (resultCode == RESULT_OK) {
                    if (feedInfo != null) {
                        // AddTagsActivity stores the labels in ShareManager under the feed id, so
                        // they are read from there and not from the result intent.
                        feedInfo = ShareManager.getInstance().getSenderInfo(feedInfo.getFeedId());
                        postTagLayout.setLabels(feedInfo.getLabels());
                        // umeng
                        UmengEventTracker.UpLoadPhotoEvents.customLabel();
                    }
                }
                break;
            case 32973:
                // Forwarded to the Weibo SSO handler so it can finish authorization, which in turn
                // triggers the AuthCallback set up in authorizeWeibo.
                if (WeiboAuthManager.getInstance() != null
                        && WeiboAuthManager.getInstance().getSsoHandler() != null) {
                    WeiboAuthManager.getInstance().getSsoHandler()
                            .authorizeCallBack(requestCode, resultCode, data);
                }
                break;
            case 25:
                // The topic picker answers with result code 1. When the request came from a typed
                // hash at position 7, the range 7 to 8 is deleted first so the hash is not left
                // next to the inserted topic.
                if (resultCode == 1) {
                    int cursor = data.getIntExtra("start", -1);
                    CircleTopic ct = data.getParcelableExtra("topic");
                    if (cursor != -1) {
                        titleInput.getEditableText().delete(cursor, cursor + 1);
                    }
                    topic = ct;
                    titleInput.insertTopic(getString(R.string.topic_formatter, ct.getName()));
                    feedInfo.setCircleTopic(ct);
                    EventTracker.TopicEvents.trackJoinTopic(this, ct.getName(),
                            EventTracker.TopicEvents.publishFeedValue);
                }
                break;
        }
    }

    /**
     * Called by PostTagLayout whenever the selection changes, keeping feedInfo's labels in step
     * with the UI.
     */
    @Override
    public void onLabelsChanged(List<NeoLabel> labels) {
        feedInfo.setLabels(labels);
    }

    @Override
    public void onAddMoreClick() {
        // Five labels is the cap; only an exact count of 5 blocks opening the label screen.
        if (feedInfo.getLabels() != null && feedInfo.getLabels().size() == 5) {
            ToastUtil.showToast(R.string.label_max_num);
        } else {
            Intent i = new Intent(this, AddTagsActivity.class);
            i.putExtra("feed_id", feedInfo.getFeedId());
            startActivityForResult(i, 4);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving runs one of three paths. With an empty title and no photos, the screen just
        // closes. A modified feed is discarded without asking. Otherwise a save-or-discard dialog
        // is built on the first back press, and later presses call show on the same dialog.
        boolean emptyInput = false;
        boolean emptyPhotos = false;
        if (titleInput != null) {
            emptyInput = TextUtils.isEmpty(titleInput.getText().toString());
        } else {
            emptyInput = true;
        }

        if (feedInfo != null && feedInfo.getPhotos().size() == 0) {
            emptyPhotos = true;
        }

        if (emptyInput && emptyPhotos) {
            super.onBackPressed();
        } else if (feedInfo != null && feedInfo.isModifyFeed()) {
            finishEditing(false);
            super.onBackPressed();
        } else if (exitDialog == null) {
            exitDialog = DialogUtils.newResourceDialog(this,
                    R.string.dialog_msg_save_draft_or_nots, R.string.save,
                    R.string.unsave, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            CrashTrail.getInstance().onClickEventEnter(v, ShareFeedNewActivity.class);

                            finishEditing(true);
                            EventTracker.PublishEvents.trackSaveDraft(
                                    ShareFeedNewActivity.this,
                                    EventTracker.PublishEvents.saveDraftValue);
                        }
                    }, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            CrashTrail.getInstance().onClickEventEnter(v, ShareFeedNewActivity.class);

                            NeoLog.debug(logTag, "confirm click");
                            // umeng
                            UmengEventTracker.UpLoadPhotoEvents
                                    .postCancelClick();
                            UmengEventTracker.closeUploadFlow();
                            finishEditing(false);
                            EventTracker.PublishEvents.trackSaveDraft(
                                    ShareFeedNewActivity.this,
                                    EventTracker.PublishEvents.noSaveDraftValue);
                        }
                    });
        } else {
            exitDialog.show();
        }
    }

    /**
     * Cancels the feed's sending and removes it from ShareManager whether or not it is saved. When
     * saving, the title, share flags, mention list and grant choices are copied from the UI into
     * feedInfo before it is persisted.
     */
    private void finishEditing(boolean needSave) {
        if (feedInfo != null) {
            FeedSenderManager.getInstance().cancelFeedSenderInfo(
                    feedInfo.getFeedId());
            ShareManager.getInstance().removeSenderInfo(feedInfo.getFeedId());

            if (needSave) {
                feedInfo.setTitle(titleInput.getText().toString());
                int shareTo = ShareFlags.buildFlags(weiboShared, qqShared,
                        false, wechatShared, false);
                feedInfo.setShareTo(shareTo);
                feedInfo.setDraftAtUserJoint(titleInput.getUserJoint());
                feedInfo.setGrantCurrent(grantIcon.isSelected() ? 1 : 0);
                feedInfo.setGrantAll(grantAllIcon.isSelected() ? 1 : 0);
                saveFeedToRepo();
            }
        }
        super.onBackPressed();
    }

    /**
     * The repository is created on first use. shareMode stores the photo cap so readDraftIntent
     * can restore it; a cap of 0 is saved as 9.
     */
    private void saveFeedToRepo() {
        if (feedRepo == null) {
            feedRepo = new FeedSenderRepository(getContext());
        }
        int max = maxSelectedPhotos <= 0 ? 9 : maxSelectedPhotos;
        feedInfo.setShareMode(max);
        feedRepo.saveFeedSender(feedInfo);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        LogUtil2.logFeedError("onCheckedChanged=" + isChecked);
        if (buttonView != null && buttonView.getId() == R.id.origin_photo_upload) {
            // Switching between original and compressed changes the upload, so the running
            // pre-upload is cancelled.
            noOriginalUpload = !isChecked;
            feedInfo.setCompress(noOriginalUpload);
            cancelPreUpload();
        }
    }

    /**
     * Called after every change to the photos, their order or the compression choice, and before
     * leaving for an editor. Among the calls shown, only cacheFeed sets the pre-upload flag again.
     */
    private void cancelPreUpload() {
        NeoLog.debug(logTag, "cancelPreUpload");
        feedInfo.setPreUpload(false);
        feedInfo.resetUpload();
    }

    @Override
    public void onRemoveClick(int position) {
        removePhoto(feedInfo.getPhotos().get(position));
    }

    /**
     * When the last photo is removed and the title is empty, the attachments are cleared and the
     * sender info is cancelled and dropped, so nothing is left to pre-upload or save.
     */
    private void removePhoto(Photo deletePhoto) {

        feedInfo.getPhotos().remove(deletePhoto);
        refreshThumbnails();
        updateOriginPhotoText();
        cancelPreUpload();
        if (feedInfo.getPhotoCount() == 0) {
            if (TextUtils.isEmpty(titleInput.getText().toString())) {
                // clear attachments
                ShareManager.getInstance().setAttachments(-1, new ArrayList<Attachment>());
                // cancel senderInfo
                FeedSenderManager.getInstance().cancelFeedSenderInfo(feedInfo.getFeedId());
                // remove senderInfo from manager
                ShareManager.getInstance().removeSenderInfo(feedInfo.getFeedId());
            }
        }
    }

    @Override
    public void onAddClick() {
        // umeng
        UmengEventTracker.UpLoadPhotoEvents.addFile();
        Intent intent = new Intent(this, ImageSelectionActivity.class);
        NeoLog.info(logTag, "onClickAddPhoto=" + feedInfo.getPhotoCount() + ";mMaxSelectedNumber:" + maxSelectedPhotos);

        List<NeoLabel> labels = feedInfo.getLabels();
        // A first label of type external_activity marks the feed as a contest entry, so the picker
        // is opened in contest mode.
        if (labels != null && labels.size() > 0 && "external_activity".equals(labels.get(0).getType())) {
            intent.putExtra("from_contest_activity", true);
            intent.putExtra("type", 1); // 大赛上传类型
        }

        // With no photos and an empty title, a fresh picker replaces this screen. Otherwise the
        // picker edits this feed by id under the same cap and returns on request 1.
        if (feedInfo.getPhotoCount() <= 0 && TextUtils.isEmpty(titleInput.getText().toString())) {
            startActivity(intent);
            finish();
        } else {
            intent.putExtra("feed_id", feedInfo.getFeedId());
            intent.putExtra("EDIT_MODE", true);
            intent.putExtra("max_selected_photo_num",
                    maxSelectedPhotos);
            startActivityForResult(intent, 1);
        }
        cancelPreUpload();
    }

    /**
     * Modified feeds ignore taps. Type 1: a panorama opens the panorama player on the first photo,
     * getErrorCode 1 opens the photo editor, and anything else opens the gallery. Other types: a
     * panorama opens the player on the second photo, and a non-panorama opens the video cover
     * picker.
     */
    @Override
    public void onPhotoClick(int index) {
        // umeng
        UmengEventTracker.UpLoadPhotoEvents.seeFile();
        if (feedInfo.isModifyFeed()) {
            NeoLog.debug(logTag, "modify Feed cannot modify pic");
        } else {
            if (feedInfo.getFeedType() == 1) {

                if (feedInfo.isPanorama()) {
                    String uri = feedInfo.getPhotos().get(0).getUrl();
                    Insta360DisPlayerActivity.newInstanceWithUri(getContext(), uri, false);
                } else if (feedInfo.getErrorCode() == 1) {
                    openPhotoEditor(index);
                } else {
                    Intent intent = new Intent(this, GifGalleryActivity.class);
                    intent.putParcelableArrayListExtra("photos",
                            (ArrayList<Photo>) feedInfo.getPhotos());
                    intent.putExtra("position", index);
                    startActivity(intent);
                }
            } else {
                if (feedInfo.isPanorama()) {
                    String uri = feedInfo.getPhotos().get(1).getUrl();
                    Insta360DisPlayerActivity.newInstanceWithUri(getContext(), uri, false);
                } else {
                    Intent intent = new Intent(this, SelectVideoCoverActivity.class);
                    intent.putExtra("feed_id", feedInfo.getFeedId());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // onActivityResult has no case for 32; the new cover reaches this screen
                    // through the UPDATE_VIDEO_COVER observer and onDataUpdate.
                    startActivityForResult(intent, 32);
                }
            }

            cancelPreUpload();
        }
    }

    @Override
    public void onDataUpdate(int action, Object... args) {
        if (action == NeoObserverManager.UPDATE_VIDEO_COVER) {
            refreshThumbnails();
        }
    }

    @Override
    public void onDataAdd(int action, Object... args) {
    }

    @Override
    public void onDataRemove(int action, Object... args) {
    }

    @Override
    public void showLabels(List<NeoLabelList> labels) {
        NeoLog.debug(logTag, "onRecommendTagsResult");
        prepareRecommendTags(labels);
    }

    @Override
    public void showGrantInfo(UserGrantSigningInfo info) {
        // Passes the sign status and the count of ungranted items to updateGrantStatus, which
        // shows the matching grant-to-sale state.
        updateGrantStatus(info.getSignStatus(), info.getUngrantCount());
    }

    @Override
    public void showGrantFailed() {
        // A failed grant request shows the unsigned state with a count of 0.
        updateGrantStatus(0, 0);
    }

    @Override
    public void showLengthResult(boolean isValidLength) {
        if (!isValidLength) {
            ToastUtil.showToast(R.string.caption_is_longth);
        } else {
            // Publishing runs 100 ms later on a new Handler. finalizeSenderInfo builds the final
            // feed from the title, location, share flags and grant choices; if it returns null,
            // nothing is posted and the screen stays open.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (feedInfo != null) {
                        // A topic attached to the feed is also added to the recent topics list.
                        topic = feedInfo.getCircleTopic();
                        if (topic != null) {
                            UmengEventTracker.UploadEvents.topicUpload();
                            CommonUtils.addRecentTopic(topic);
                        }
                        int grantCurrent = 0;
                        int grantAll = 0;
                        grantCurrent = grantIcon.isSelected() ? 1 : 0;
                        grantAll = grantAllIcon.isSelected() ? 1 : 0;
                        NeoLog.debug(logTag, "grantCurrent: " + grantCurrent);
                        feedInfo = ShareManager
                                .getInstance()
                                .finalizeSenderInfo(
                                        feedInfo.getFeedId(),
                                        titleInput.getText().toString(),
                                        location,
                                        ShareFlags.buildFlags(weiboShared,
                                                qqShared, false,
                                                wechatShared, false),
                                        grantCurrent, grantAll);

                        if (feedInfo != null) {


                            // During a monkey test run, type 2 feeds skip the real post but still
                            // navigate home and finish.
                            if (MonkeyUtils.isMonkeyTest() && feedInfo.getFeedType() == 2) {
                                Intent intent = new Intent(ShareFeedNewActivity.this, FragmentTabsActivity.class);
                                intent.putExtra("tab", 0);
                                startActivity(intent);
                                sendBroadcast(new Intent("SHARE_PHOTO"));
                                ShareFeedNewActivity.this.finish();
                                return;
                            }

                            FeedSenderManager.getInstance().startPost(feedInfo);

                            if (grantAllIcon.isSelected()) {
                                // A grant-all choice sends the one-key grant request only after
                                // the post has started.
                                presenter.requestOneKeyGrant();
                            }

                            FeedSenderRepository feedSenderRepository = new FeedSenderRepository(ShareFeedNewActivity.this);
                            feedSenderRepository.getFeedSenderCount(feedInfo.getFeedId(), null);

                            // The label history, analytics and tag stats run after the post
                            // starts, then the app goes to tab 0 and SHARE_PHOTO is broadcast
                            // before this screen finishes.
                            saveLastUsedLabels();
                            trackFeedStats(feedInfo);
                            uploadTagStats(feedInfo);
                            Intent i = new Intent(ShareFeedNewActivity.this, FragmentTabsActivity.class);
                            i.putExtra("tab", 0);
                            startActivity(i);
                            sendBroadcast(new Intent("SHARE_PHOTO"));
                            ShareFeedNewActivity.this.finish();
                        }
                    }
                }
            }, 100);

        }
    }

    @Override
    public boolean canCommit() {
        return isCommittable();
    }

    @Override
    public void setPresenter(PostEditContract.PostEditPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void refresh() {
        // Applies the current skin to the title bar. With skin changes disabled, the fixed white
        // background, black title text and accent text color are used instead.
        updateBaseActivitySkin();
        updateDetailViewStubSkin();

        if (this.isChangeSkinEnable()) {
            titleBar.setBackground(SkinManager.getInstance().getTitleBarBackground());
            titleText.setTextColor(SkinManager.getInstance().getTitleTextColor());
            nextStepText.setTextColor(SkinManager.getInstance().getTitleBarAccentColor());
        } else {
            titleBar.setBackground(new ColorDrawable(
                    XApplication.getXResource().getColor(
                            R.color.white)));
            titleText.setTextColor(XApplication
                    .getXResource().getColor(R.color.black));
            nextStepText.setTextColor(XApplication
                    .getXResource().getColor(R.color.ffec232d));
        }
        backButton.setImageResource(SkinManager.getInstance().getBackIcon());
    }

    @Override
    public void finish() {
        super.finish();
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

}
