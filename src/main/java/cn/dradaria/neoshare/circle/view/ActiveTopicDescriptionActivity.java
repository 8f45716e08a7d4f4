/*
 * Shows the details of one active topic in text fields, plus a two-column grid of award photos.
 * initViews reads the "active_topic_id" and "source" extras, creates TopicDetailPresenterImpl with
 * this view and starts the fetch, and the presenter answers through showTopicDetail. Tapping a
 * photo opens ActiveTopicAwardPhotoViewActivity with the adapter's URL list and the tapped
 * position. Photo cell sizes are converted from dp to pixels once in onCreate and used whenever
 * the grid creates a cell.
 */
package cn.dradaria.neoshare.circle.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.circle.model.FetchedActiveTopic;
import cn.dradaria.neoshare.circle.presenter.TopicDetailContract;
import cn.dradaria.neoshare.circle.presenter.TopicDetailPresenterImpl;
import cn.dradaria.neoshare.utils.DateUtils2;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.view.LoadingView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class ActiveTopicDescriptionActivity extends AbstractActivity implements TopicDetailContract.TopicDetailView {

    private TextView nameView;
    private TextView introView;
    private TextView durationView;
    private TextView requireView;
    private TextView contentView;

    private RecyclerView recyclerView;
    private AwardPhotoGridAdapter photoAdapter;

    private List<String> photoUrls;

    private LoadingView loadingView;
    /**
     * Cell width, height and margin in pixels, set in onCreate and read by createPhotoHolder.
     */
    private int photoWidth;
    private int photoHeight;
    private int photoSpacing;

    private String topicId;
    private String source;

    private TopicDetailContract.TopicDetailPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);

        // Converts dp to pixels and rounds to the nearest whole pixel. At density 1.5, 122 × 1.5 =
        // 183, plus 0.5 gives 183; the spacing is 3 × 1.5 = 4.5, plus 0.5 gives 5.
        float density = getResources().getDisplayMetrics().density;
        photoWidth = (int) (180 * density + 0.5f);
        photoHeight = (int) (122 * density + 0.5f);
        photoSpacing = (int) (3 * density + 0.5f);

        initViews();
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    private void initViews() {
        setContentView(R.layout.activity_active_topic_description);
        nameView = (TextView) findViewById(R.id.active_topic_name);
        introView = (TextView) findViewById(R.id.active_topic_introduction);
        durationView = (TextView) findViewById(R.id.active_topic_duration);
        requireView = (TextView) findViewById(R.id.participate_require);
        contentView = (TextView) findViewById(R.id.award_content);

        loadingView = (LoadingView) findViewById(R.id.loading);

        setTitleText(R.string.activity_topic_detail);
        showBackView();

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        // Two photos per row.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);
        photoAdapter = new AwardPhotoGridAdapter();
        recyclerView.setAdapter(photoAdapter);

        // getStringExtra returns null for a missing extra; the values go to the presenter
        // unchecked.
        Intent intent = getIntent();
        topicId = intent.getStringExtra("active_topic_id");
        source = intent.getStringExtra("source");

        setPresenter(new TopicDetailPresenterImpl(this));
        // Resets the presenter, then starts the fetch through fetchTopicDetail(topicId, source).
        // The spinner is shown until showTopicDetail hides it.
        presenter.onReset();
        presenter.fetchTopicDetail(topicId, source);

        // The spinner is shown only if it is not already running.
        if (!loadingView.isLoading()) {
            loadingView.showLoading();
        }
    }

    /**
     * Reports isCommittable() as the attached state the view contract asks for.
     */
    @Override
    public boolean isAttached() {
        return isCommittable();
    }

    @Override
    public void setPresenter(TopicDetailContract.TopicDetailPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Hides the spinner and fills the text fields from the fetched topic. The duration text is the
     * two getter values passed through DateUtils2.formatDotDate and joined with a hyphen. When the
     * image list is null, the grid keeps whatever it showed before.
     */
    @Override
    public void showTopicDetail(FetchedActiveTopic topic) {
        loadingView.hideLoading();

        nameView.setText(getString(R.string.active_topic_topic_formatter, topic.getName()));
        introView.setText(topic.getDescription());

        String duration = DateUtils2.formatDotDate(topic.getRewardAmount()) + "-" + DateUtils2.formatDotDate(topic.getParticipantCount());
        durationView.setText(duration);

        requireView.setText(topic.getSummary());
        contentView.setText(topic.getAuthorName());

        photoUrls = topic.getImages();
        if (photoUrls != null) {
            photoAdapter.setUrls(photoUrls);
        }
    }

    /**
     * Keeps its own copy of the URL list; the count is 0 until setUrls is called.
     */
    class AwardPhotoGridAdapter extends RecyclerView.Adapter {
        List<String> urls;

        public class AwardPhotoViewHolder extends RecyclerView.ViewHolder {
            private ImageView imageView;

            public AwardPhotoViewHolder(View itemView) {
                super(itemView);
                imageView = (ImageView) itemView;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPhoto((AwardPhotoViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createPhotoHolder(parent, viewType);
        }

        /**
         * Reuses one ArrayList, clearing it on later calls, and copies the given entries in, so
         * later changes to the caller's list do not reach the grid. The argument must be non-null,
         * because addAll dereferences it.
         */
        public void setUrls(List<String> urls) {
            if (this.urls == null) {
                this.urls = new ArrayList<String>();
            } else {
                this.urls.clear();
            }
            this.urls.addAll(urls);
            notifyDataSetChanged();
        }

        /**
         * Each cell is an ImageView built in code with a fixed size and a top and left margin of
         * photoSpacing. It is center-cropped to fill the cell.
         */
        public AwardPhotoViewHolder createPhotoHolder(ViewGroup parent, int viewType) {
            ImageView imageView = new ImageView(ActiveTopicDescriptionActivity.this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(photoWidth, photoHeight);
            layoutParams.setMargins(photoSpacing, photoSpacing, 0, 0);
            imageView.setLayoutParams(layoutParams);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return new AwardPhotoViewHolder(imageView);
        }

        /**
         * The click listener captures the position at bind time. The cast to ArrayList holds
         * because setUrls always stores an ArrayList. The image is displayed with no options and
         * no callback.
         */
        public void bindPhoto(final AwardPhotoViewHolder holder, final int position) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CrashTrail.getInstance().onClickEventEnter(view, ActiveTopicDescriptionActivity.class);
                    Intent intent = new Intent(ActiveTopicDescriptionActivity.this, ActiveTopicAwardPhotoViewActivity.class);
                    intent.putStringArrayListExtra("award_urls", (ArrayList) urls);
                    intent.putExtra("photo_index", position);
                    ActiveTopicDescriptionActivity.this.startActivity(intent);
                }
            });
            ImageLoader.INSTANCE.displayImage(
                    mContext, holder.imageView, photoUrls.get(position), null, null);
        }

        @Override
        public int getItemCount() {
            return urls == null ? 0 : urls.size();
        }
    }

    /**
     * The lifecycle overrides below only add ActivityInfo trace calls around the superclass calls.
     */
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
