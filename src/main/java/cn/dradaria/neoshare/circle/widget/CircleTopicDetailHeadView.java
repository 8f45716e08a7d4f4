/*
 * Builds the header shown above a circle topic's detail list and keeps it in step with the topic
 * and with scrolling. The constructors inflate a layout and look up its child views once. setTopic
 * stores the hosting activity and topic and sizes the cover area; refreshTopic then fills the
 * cover, title, subtitle, feed count, award previews and active-topic status from a topic.
 * updateScrollState takes the list's scroll offset and a 0..1 fraction, moving the cover at half
 * speed and cross-fading the text against a status-bar-coloured overlay. Click handling reads the
 * activity and topic that setTopic stored, so setTopic has to run before any click arrives.
 */
package cn.dradaria.neoshare.circle.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.ActiveTopic;
import cn.dradaria.neoshare.circle.model.CircleTopicItem;
import cn.dradaria.neoshare.circle.view.ActiveTopicDescriptionActivity;
import cn.dradaria.neoshare.circle.view.CircleDetailActivity;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.discovery.model.PreviewedAward;
import cn.dradaria.neoshare.listener.SkinManager;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.CustomTextView;
import cn.dradaria.neoshare.view.SetCoverWindow;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.io.File;
import java.util.List;

@Instrumented
public class CircleTopicDetailHeadView extends FrameLayout implements
        View.OnClickListener {
    private static final String TAG = CircleTopicDetailHeadView.class.getSimpleName();

    private Context context;

    /**
     * Set only by setTopic and null until then; the circle and detail clicks both start screens
     * from it.
     */
    private Activity activity;

    private ImageView coverImage;
    private ImageView masterImage;
    private ImageView alphaBgImage;

    private TextView titleView;
    private CustomTextView introView;

    private TextView feedCountView;

    private CustomTextView circleNameView;
    private CustomTextView circleName2View;
    private ImageView nameArrow;
    private ImageView name2Arrow;

    private RelativeLayout circleNameLayout;
    private RelativeLayout circleName2Layout;


    /**
     * Absolute path of the JPEG the cover window is given, built by takeCoverPhoto from the
     * current time in milliseconds. It stays null until that method runs and is read back through
     * getCamerCapturePath.
     */
    private String cameraCapturePath;

    private TextView statusView;
    private TextView iconFlagView;
    private TextView awardsView;
    private View awardsRoot;
    private View detailView;

    private RecyclerView awardRecycler;
    private AwardAdapter awardAdapter;
    /**
     * Shared with AwardAdapter. refreshTopic replaces it and then calls notifyDataSetChanged, so
     * the adapter's item count and bindings follow the new list.
     */
    private List<PreviewedAward> previewedAwards;

    /**
     * Last topic passed to setTopic or a non-null refreshTopic. The click branches and
     * updateActiveStatus read it from here.
     */
    private CircleTopicItem topicItem;

    private FrameLayout coverHeadLayout;
    public CircleTopicDetailHeadView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public CircleTopicDetailHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public CircleTopicDetailHeadView(Context context, AttributeSet attrs,
                                     int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    /**
     * Inflating with attachToRoot true makes the layout's views children of this FrameLayout,
     * which lets findViews resolve them through this view's own findViewById. findViews therefore
     * has to come after the inflate.
     */
    private void init() {
        LayoutInflater.from(context).inflate(
                R.layout.circle_topic_head_view, this, true);
        findViews();
    }

    /**
     * Resolves every child once and routes clicks on the cover, both subtitle rows, their texts,
     * their arrows and the detail link to this view's onClick. The overlay starts fully
     * transparent in the current skin's status bar colour, so it only appears as updateScrollState
     * raises its alpha. The award list scrolls horizontally and starts with zero items because
     * previewedAwards is still null.
     */
    private void findViews() {
        coverHeadLayout = (FrameLayout)findViewById(R.id.circle_topic_cover_head);
        coverImage = (ImageView) findViewById(R.id.circle_topic_cover_img);
        coverImage.setOnClickListener(this);
        masterImage = (ImageView) findViewById(R.id.circle_topic_master_img);
        alphaBgImage = (ImageView) findViewById(R.id.image_alpha_bg);
        alphaBgImage.setBackgroundColor(SkinManager.getInstance().getStatusBarColor());
        alphaBgImage.setAlpha(0f);

        feedCountView = (TextView) findViewById(R.id.feed_count);

        introView = (CustomTextView) findViewById(R.id.circle_topic_intro);
        titleView = (TextView) findViewById(R.id.circle_topic_title);

        circleNameView = (CustomTextView) findViewById(R.id.circle_name);
        circleName2View = (CustomTextView) findViewById(R.id.circle_name2);
        nameArrow = (ImageView) findViewById(R.id.name_arrow);
        name2Arrow = (ImageView) findViewById(R.id.name2_arrow);

        circleNameLayout = (RelativeLayout) findViewById(R.id.circle_namelayout);
        circleName2Layout = (RelativeLayout) findViewById(R.id.circle_name2layout) ;

        awardsRoot = findViewById(R.id.active_topic_awards_root);
        iconFlagView = (TextView) findViewById(R.id.active_topic_icon_flag);
        statusView = (TextView) findViewById(R.id.active_topic_status);
        awardsView = (TextView) findViewById(R.id.active_topic_awards);
        detailView = findViewById(R.id.active_topic_detail);

        awardRecycler = (RecyclerView) findViewById(R.id.award_photo_recycler);
        awardRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayout.HORIZONTAL, false));
        awardAdapter = new AwardAdapter();
        awardRecycler.setAdapter(awardAdapter);
        circleNameLayout.setOnClickListener(this);
        circleNameView.setOnClickListener(this);
        circleName2Layout.setOnClickListener(this);
        circleName2View.setOnClickListener(this);
        nameArrow.setOnClickListener(this);
        name2Arrow.setOnClickListener(this);

        detailView.setOnClickListener(this);
        detailView.setOnClickListener(this);
    }

    /**
     * getSummary().trim() is called directly, so the topic's summary must be non-null; an empty or
     * whitespace-only summary hides the intro. The float height is truncated, so 420.7f becomes a
     * 420 px cover.
     */
    public void setTopic(Activity activity, CircleTopicItem topicItem, float headHeight) {
        this.activity = activity;
        this.topicItem = topicItem;
        if(TextUtils.isEmpty(topicItem.getSummary().trim())) {
            introView.setVisibility(View.GONE);
        } else {
            introView.setVisibility(View.VISIBLE);
        }
        setCircleTopicCoverLayoutParams((int)headHeight);
    }

    private void setCircleTopicCoverLayoutParams(int headHeight) {
        // -1 is MATCH_PARENT, so the cover always spans the full width and only its height follows
        // headHeight.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(-1,headHeight);
        param.height = headHeight;
        coverHeadLayout.setLayoutParams(param);
    }
    /**
     * Creates the cover folder when it is absent and names the file <coverPath>/<millis>.jpg. It
     * then opens SetCoverWindow anchored on the cover image with that path, keeping the path in
     * cameraCapturePath so the caller can fetch it later.
     */
    private void takeCoverPhoto() {
        File savePath = new File(Constant.coverPath);
        if(!savePath.exists()) {
            savePath.mkdirs();
        }
        cameraCapturePath = savePath.getAbsolutePath() + "/"
                + System.currentTimeMillis() + ".jpg";
        SetCoverWindow window = new SetCoverWindow(activity, null, cameraCapturePath);
        window.show(coverImage);
    }

    public String getCamerCapturePath() {
        return cameraCapturePath;
    }

    /**
     * A null topic leaves the header unchanged. Otherwise the stored topic is replaced and every
     * part of the header is redrawn from it on each call.
     */
    public void refreshTopic(CircleTopicItem topicItem) {
        if(topicItem != null) {
            this.topicItem = topicItem;
            ImageLoader.INSTANCE.displayImage(getContext(), coverImage,
                    topicItem.getCoverUrl(), ImageOptions.coverOptions(), null);
            if (this.topicItem.getVisibility() == 1) {
                SpannableString spannableString = new SpannableString(getResources().getString(R.string.top_identity) + getResources().getString(R.string.string_with_tag, this.topicItem.getTitle()));
                // The span covers indices 0 to 2, so only the first two characters of the combined
                // text are coloured light red; the top_identity string comes first in that text.
                spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_light_red)), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleView.setText(spannableString);
            } else {
                titleView.setText(getResources().getString(R.string.string_with_tag, this.topicItem.getTitle()));
            }
            introView.setContent(this.topicItem.getSummary());

            // dynamic/active topic
            updateActiveStatus();

            // An empty subtitle hides both subtitle rows. Otherwise the subtitle is first placed
            // on the row beside the title, and the title, subtitle, arrow and flag are measured
            // with measure(0, 0), which is UNSPECIFIED in both directions, to estimate how wide
            // one line would have to be.
            String circleTitle = this.topicItem.getSubtitle();
            if (TextUtils.isEmpty(circleTitle)) {
                circleNameLayout.setVisibility(View.GONE);
                circleName2Layout.setVisibility(View.GONE);
            } else {
                    circleNameLayout.setVisibility(View.VISIBLE); //先显示第一行
                    circleName2Layout.setVisibility(View.GONE);
                    circleNameView.setContent(circleTitle);

                    titleView.measure(0, 0);
                    circleNameView.measure(0, 0);
                    nameArrow.measure(0, 0);
                    iconFlagView.measure(0, 0);
                    int contentLeng = 0;
                    // Sticky topics add two dimen_36 gaps to the subtitle, arrow and title widths.
                    // Other topics first cap the title at the device width minus the flag width
                    // minus three gaps, then add the flag width and a third gap.
                    if (this.topicItem.isSticky()) {
                        contentLeng = (int) (XApplication.getXResource().getDimension(R.dimen.dimen_36) * 2) +
                                circleNameView.getMeasuredWidth() +
                                nameArrow.getMeasuredWidth() +
                                titleView.getMeasuredWidth();
                    } else {
                        int maxWidth = XApplication.getDeviceWidth() - iconFlagView.getMeasuredWidth() -
                                (int) (XApplication.getXResource().getDimension(R.dimen.dimen_36) * 3);
                        titleView.setMaxWidth(maxWidth);
                        contentLeng = (int) (XApplication.getXResource().getDimension(R.dimen.dimen_36) * 3) +
                                circleNameView.getMeasuredWidth() +
                                nameArrow.getMeasuredWidth() +
                                titleView.getMeasuredWidth() +
                                iconFlagView.getMeasuredWidth();
                    }
                    // When the estimate is wider than this header, the subtitle moves to the
                    // second row. For example, a sticky topic with 40 px gaps, a 300 px title, a
                    // 200 px subtitle and a 30 px arrow needs 80 + 200 + 30 + 300 = 610 px, which
                    // stays on the first row in a 720 px header. Before the first layout
                    // getWidth() is 0, so any positive estimate picks the second row.
                    if (contentLeng > this.getWidth()) {
                        circleNameLayout.setVisibility(View.GONE);
                        circleName2Layout.setVisibility(View.VISIBLE);
                        circleName2View.setContent(circleTitle);
                    } else
                        LogUtil2.logErrorTag(TAG, "display in old line");
            }
            int feedCount = this.topicItem.getCategory();
            feedCountView.setText(context.getString(R.string.circletopic_feed_count, String.valueOf(feedCount)));
            feedCountView.setVisibility(View.VISIBLE);

            previewedAwards = this.topicItem.getPreviewedAwards();
            if(previewedAwards != null && !previewedAwards.isEmpty()) {
                findViewById(R.id.tv_award_header).setVisibility(View.GONE);
                awardsView.setVisibility(GONE);
            } else {
                findViewById(R.id.tv_award_header).setVisibility(View.VISIBLE);
                awardsView.setVisibility(VISIBLE);
            }

            // Refreshes the award list after previewedAwards was replaced, so getItemCount and
            // onBindViewHolder read the new list.
            if(awardAdapter != null)
                awardAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sticky topics hide the whole flag, status and awards area; every other topic shows it and
     * fills it from the stored topic.
     */
    private void updateActiveStatus() {
        if(topicItem.isSticky()) {
            awardsRoot.setVisibility(GONE);
            iconFlagView.setVisibility(GONE);
            statusView.setVisibility(GONE);
        } else {
            awardsRoot.setVisibility(VISIBLE);
            iconFlagView.setVisibility(VISIBLE);
            statusView.setVisibility(VISIBLE);

            // The flag text is only set for pending or over topics. In any other case it keeps
            // whatever text it already had.
            if(topicItem.isPending()) {
                iconFlagView.setText(R.string.active_topic_type_award);
            } else if(topicItem.isOver()) {
                iconFlagView.setText(R.string.active_topic_type_credit);
            }

            awardsView.setText(topicItem.getRewardName());
            // prepare and hold pick a count-based string when getParticipantCount() is above zero
            // and a getMaxParticipants()-based string otherwise. Html.fromHtml is used so markup
            // in those strings is styled. review and finish use fixed strings, and any other
            // status leaves the previous text.
            if(topicItem.getStatus() == ActiveTopic.StatusType.prepare) {
                if(topicItem.getParticipantCount() > 0) {
                    statusView.setText(Html.fromHtml(getContext().getString(R.string.remain_day_to_start, topicItem.getParticipantCount())));
                } else {
                    statusView.setText(Html.fromHtml(getContext().getString(R.string.remain_hour_to_start, topicItem.getMaxParticipants())));
                }
            } else if(topicItem.getStatus() == ActiveTopic.StatusType.hold) {
                if(topicItem.getParticipantCount() > 0) {
                    statusView.setText(Html.fromHtml(getContext().getString(R.string.remain_day_to_end, topicItem.getParticipantCount())));
                } else {
                    statusView.setText(Html.fromHtml(getContext().getString(R.string.remain_hour_to_end, topicItem.getMaxParticipants())));
                }
            } else if(topicItem.getStatus() == ActiveTopic.StatusType.review) {
                statusView.setText(R.string.selecting);
            } else if(topicItem.getStatus() == ActiveTopic.StatusType.finish) {
                statusView.setText(R.string.has_ended);
            }
        }
    }

    public ImageView getCircleTopicCoverIv() {
        return coverImage;
    }

    /**
     * A positive scrollY shifts the cover and master image down by half of it, so scrollY 200
     * moves them 100 px and they appear to scroll at half speed; zero or negative values reset
     * them. Visible text fades to 1 - percent while the overlay rises to percent, so at 0.25 the
     * text is 75% opaque and the overlay 25%.
     */
    public void updateScrollState(int scrollY, float percent) {
        if (scrollY <= 0) {
            coverImage.setTranslationY(0);
            masterImage.setTranslationY(0);
        } else if (scrollY > 0) {
            coverImage.setTranslationY(scrollY / 2.0F);
            masterImage.setTranslationY(scrollY / 2.0F);
        }
        titleView.setAlpha(1 - percent);
        if(circleNameLayout.getVisibility() == View.VISIBLE)
            circleNameLayout.setAlpha(1 - percent);

        if(statusView.getVisibility() == VISIBLE)
            statusView.setAlpha(1 - percent);
        if(iconFlagView.getVisibility() == VISIBLE) {
            iconFlagView.setAlpha(1 - percent);
        }

        if(feedCountView.getVisibility() == VISIBLE)
            feedCountView.setAlpha(1 - percent);
        // The colour is re-read on every call, so a skin change shows on the next scroll.
        alphaBgImage.setBackgroundColor(SkinManager.getInstance().getStatusBarColor());
        alphaBgImage.setAlpha(percent);
    }

    /**
     * Reapplies the current skin's status bar colour and leaves the overlay's alpha as it is, so a
     * skin change shows without waiting for a scroll.
     */
    public void refreshAlphaBackground() {
        if(alphaBgImage != null)
            alphaBgImage.setBackgroundColor(SkinManager.getInstance().getStatusBarColor());
    }

    @Override
    public void onClick(View arg0) {
        // Each click is reported to CrashTrail before it is dispatched by view id.
        CrashTrail.getInstance().onClickEventEnter(arg0, CircleTopicDetailHeadView.class);
        switch (arg0.getId()) {
            // All six subtitle-row views (both rows plus their texts and arrows) open
            // CircleDetailActivity, passing the source tag and the topic's getAuthorName() value
            // as circle_id.
            case R.id.circle_name:       //点击 **圈子
            case R.id.circle_namelayout:
            case R.id.name_arrow:
            case R.id.circle_name2layout:
            case R.id.name2_arrow:
            case R.id.circle_name2:
                UmengEventTracker.TopicDetailEvents.circleClick();
                Intent it = new Intent(activity,
                        CircleDetailActivity.class);
                it.putExtra("source",
                        "circle_topic_detail");
                it.putExtra("circle_id",
                        topicItem.getAuthorName());
                activity.startActivity(it);
                break;
            // Skipped when setTopic has not yet supplied an activity or that activity is
            // finishing. Otherwise the topic's getLocation() value is passed as active_topic_id.
            case R.id.active_topic_detail:
                if(activity == null || activity.isFinishing())
                    break;
                Intent intent = new Intent(activity, ActiveTopicDescriptionActivity.class);
                intent.putExtra("active_topic_id", topicItem.getLocation());
                intent.putExtra("source",
                        "circle_topic_detail");
                activity.startActivity(intent);
                break;
            // The cover window opens only when checkLoginAndNotify returns false and a topic is
            // set. Active topics, then pending-or-over topics, then non-managers each get a toast
            // instead, in that order, so only a manager of an ordinary topic reaches
            // takeCoverPhoto.
            case R.id.circle_topic_cover_img:
                // 封面,判断是否登录
                if (!AccountPrefs.checkLoginAndNotify(activity)
                        && topicItem != null) {
                    if(topicItem.isActive()) { //默认的话题不能编辑封面
                        ToastUtil.showToast(R.string.default_topic_cannot_edit);
                        break;
                    }

                    if(topicItem.isPendingOrOver()) {
                        ToastUtil.showToast(R.string.active_topic_cannot_edit);
                        break;
                    }

                    if (!topicItem.isManager()) {
                        ToastUtil
                                .showToast(R.string.circle_creator_or_master_can_edit);
                        return;
                    }
                    takeCoverPhoto();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Holds the picture and caption views of one preview_award_view row, looked up once when the
     * row is created.
     */
    private static class AwardViewHolder extends RecyclerView.ViewHolder {
        private ImageView awardPic;
        private TextView awardDesc;

        public AwardViewHolder(View itemView) {
            super(itemView);
            awardPic = (ImageView) itemView.findViewById(R.id.award_pic);
            awardDesc = (TextView) itemView.findViewById(R.id.award_desc);
        }
    }
    /**
     * Inner, not static, so it can read the outer previewedAwards and context. A null list counts
     * as zero items.
     */
    private class AwardAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((AwardViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public AwardViewHolder createHolder(ViewGroup parent, int viewType) {
            // Inflated with a null parent, so the layout_ attributes on the row's root are not
            // applied and the layout manager supplies default params.
            return new AwardViewHolder(LayoutInflater.from(context).inflate(R.layout.preview_award_view, null));
        }

        public void bindHolder(AwardViewHolder holder, int position) {
            // position indexes previewedAwards directly. It stays in range because refreshTopic
            // calls notifyDataSetChanged after replacing the list.
            PreviewedAward award = previewedAwards.get(position);
            ImageLoader.INSTANCE.displayImage(context, holder.awardPic, award.getUrl(), null, null);
            holder.awardDesc.setText(award.getDesc());
        }

        @Override
        public int getItemCount() {
            return previewedAwards == null ? 0 : previewedAwards.size();
        }
    }
}
