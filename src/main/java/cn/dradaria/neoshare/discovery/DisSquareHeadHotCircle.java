/*
 * Builds a header block with a "what is a circle" link, one promoted circle and a grid of further
 * hot circles. loadData starts two independent requests. The first fetches a URL; when it is
 * non-empty, the link is shown and opens the URL in WebviewActivity. The second fetches hot
 * circles: the first item fills the promoted card and the rest go to HotCircleAdapter. A
 * hot-circle response with error code 1 is cached, and on a network error the cached list is
 * parsed and shown the same way. The inner listeners open the circle detail screen or the
 * creator's profile.
 */
package cn.dradaria.neoshare.discovery;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.Circle;
import cn.dradaria.neoshare.circle.view.CircleDetailActivity;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.feed.User;
import cn.dradaria.neoshare.feed.view.WebviewActivity;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.profile.center.AsyncLoadTask;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.parser.CircleListParser2;
import cn.dradaria.neoshare.service.parser.RawStringParser;
import cn.dradaria.neoshare.utils.CacheUtils;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.NoScrollGridView;
import cn.dradaria.neoshare.view.ToastUtil;

import java.util.List;

public class DisSquareHeadHotCircle extends RelativeLayout {
    TextView whatIsCircle;
    RelativeLayout strongPushCircle;
    ImageView topicCover;
    CircleView avatar;
    TextView creatorName;
    TextView circleName;
    TextView circleInfo;
    HotCircleAdapter hotCircleAdapter;
    private NoScrollGridView hotCircleGrid;

    public DisSquareHeadHotCircle(Context context) {
        super(context);
        initViews();
    }

    public DisSquareHeadHotCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public DisSquareHeadHotCircle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.layout_head_hot_circle, this);

        whatIsCircle = (TextView) findViewById(R.id.what_is_circle);
        strongPushCircle = (RelativeLayout) findViewById(R.id.strong_push_circle);
        topicCover = (ImageView) findViewById(R.id.topic_cover);
        avatar = (CircleView) findViewById(R.id.avatar);
        creatorName = (TextView) findViewById(R.id.neoshare_circle_creator);
        circleName = (TextView) findViewById(R.id.circle_name);
        circleInfo = (TextView) findViewById(R.id.circle_info);
        hotCircleGrid = (NoScrollGridView) findViewById(R.id.hot_circle_gridview);
        hotCircleAdapter = new HotCircleAdapter(getContext());
        // The adapter is attached once here. loadData only replaces what it holds.
        hotCircleGrid.setAdapter(hotCircleAdapter);
    }


    /**
     * Can be called again. Each successful call rebinds the promoted card and replaces its click
     * listeners.
     */
    public final void loadData() {
        CircleService.INSTANCE.getWhatIsCircleUrl(new AsyncLoadTask() {

            @Override
            protected Object doInBackground(String response) {
                RawStringParser baseResponse = new RawStringParser();
                baseResponse.onRawResponse(response);
                // Any code other than 1 yields null, so onPostExecute leaves the link as it was.
                if (baseResponse.getErrorCode() == 1) {
                    return baseResponse.getData();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object data, String requestId) {
                final String url = (String) data;
                // A null or empty URL leaves whatIsCircle untouched. It is made visible only when
                // a URL is present.
                if (url != null) {
                    if (!TextUtils.isEmpty(url)) {
                        whatIsCircle.setVisibility(View.VISIBLE);
                        whatIsCircle.setMovementMethod(new LinkMovementMethod());
                        // setMovementMethod makes the TextView focusable, so focus is turned off
                        // again after it.
                        whatIsCircle.setFocusable(false);
                        whatIsCircle.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getContext(),
                                        WebviewActivity.class);
                                intent.putExtra("url", url);
                                intent.putExtra("refresh", false);
                                getContext().startActivity(intent);
                            }
                        });
                    }
                }
            }

            // A failed request leaves the link in whatever state it already had.
            @Override
            protected void onError() {
            }
        });

        CircleService.INSTANCE.getHotCircles(new AsyncLoadTask() {

            @Override
            protected Object doInBackground(String response) {
                CircleListParser2 circleResponse = new CircleListParser2();
                circleResponse.onRawResponse(response);
                if (circleResponse.getErrorCode() == 1) {
                    // The raw text is cached only on success, so onError always parses a response
                    // that once had code 1.
                    CacheUtils.saveHotCircleCache(response);
                    return circleResponse.getItems();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object data, String requestId) {
                List<CircleItem> items = (List<CircleItem>) data;
                if (items != null) {
                    // An empty list leaves the promoted card and the grid as they were.
                    if (items.size() > 0) {
                        // The first circle is shown as the promoted one, the rest go to the grid
                        CircleItem item = items.remove(0);
                        Circle circle = item.getCircle();
                        XApplication.getContext();
                        ImageLoaderHolder.getImageLoader().displayImage(
                                circle.getCover(), topicCover, CommonUtils.getDefaultCoverOptions(), null);
                        circleName.setText(item.getCircleName());
                        User creator = circle.getCreator();
                        creatorName.setText(XApplication.getXResource().getString(R.string.new_circle_creator, creator.getDisplayName()));

                        avatar.setLevel(creator.getLevel());
                        XApplication.getContext();
                        ImageLoaderHolder.getImageLoader().displayImage(creator.getAvatarUrl(),
                                avatar, CommonUtils.getDefaultAvatarOptions());
                        // A new listener is set on each bind, capturing the current creator's user
                        // id.
                        avatar.setOnClickListener(new CreatorClickListener(creator.getUserId()));

                        String membersFormat = XApplication.getXResource().getString(R.string.circle_members_num,
                                CommonUtils.formatCount(circle.getTotalUserCount()));
                        String topicsFormat = XApplication.getXResource().getString(
                                R.string.circle_topics_num,
                                CommonUtils.formatCount(circle.getTotalTopicCount()));

                        // The member and topic counts are each passed through formatCount and then
                        // joined with " | ".
                        circleInfo.setText(membersFormat + " | " + topicsFormat);
                        strongPushCircle.setOnClickListener(new CircleClickListener(circle.getCircleId()));

                        hotCircleAdapter.setCircles(items);
                    }
                }
            }

            @Override
            protected void onError() {
                // The toast is shown even when the cache then fills the views.
                ToastUtil.show(R.string.network_error);
                // Fall back to the cached hot circles
                String response = CacheUtils.getHotCircleCache();
                List<CircleItem> items = null;
                if (!TextUtils.isEmpty(response)) {
                    CircleListParser2 circleResponse = new CircleListParser2();
                    circleResponse.onRawResponse(response);
                    // Unlike onPostExecute, this fallback does not write the cache again.
                    if (circleResponse.getErrorCode() == 1) {
                        items = circleResponse.getItems();
                    }
                }
                // Binds exactly as onPostExecute does. A missing, unreadable or empty cache leaves
                // the card and grid unchanged.
                if (items != null && items.size() > 0) {
                    if (items.size() > 0) {
                        CircleItem item = items.remove(0);
                        Circle circle = item.getCircle();
                        XApplication.getContext();
                        ImageLoaderHolder.getImageLoader().displayImage(
                                circle.getCover(), topicCover, CommonUtils.getDefaultCoverOptions(), null);
                        circleName.setText(item.getCircleName());
                        User creator = circle.getCreator();
                        creatorName.setText(XApplication.getXResource().getString(R.string.new_circle_creator, creator.getDisplayName()));

                        avatar.setLevel(creator.getLevel());
                        XApplication.getContext();
                        ImageLoaderHolder.getImageLoader().displayImage(creator.getAvatarUrl(),
                                avatar, CommonUtils.getDefaultAvatarOptions());
                        avatar.setOnClickListener(new CreatorClickListener(creator.getUserId()));

                        String membersFormat = XApplication.getXResource().getString(R.string.circle_members_num,
                                CommonUtils.formatCount(circle.getTotalUserCount()));
                        String topicsFormat = XApplication.getXResource().getString(
                                R.string.circle_topics_num,
                                CommonUtils.formatCount(circle.getTotalTopicCount()));

                        circleInfo.setText(membersFormat + " | " + topicsFormat);
                        strongPushCircle.setOnClickListener(new CircleClickListener(circle.getCircleId()));

                        hotCircleAdapter.setCircles(items);
                    }
                }
            }
        });
    }

    private final class CircleClickListener implements OnClickListener {
        private String circleId;

        public CircleClickListener(String circleId) {
            this.circleId = circleId;
        }

        @Override
        public void onClick(View v) {
            // The event is recorded before the detail screen starts.
            UmengEventTracker.CircleListEvents.click();
            Intent intent = new Intent(getContext(),CircleDetailActivity.class);
                intent.putExtra("circle_id", circleId);
                getContext().startActivity(intent);
        }
    }

    private final class CreatorClickListener implements OnClickListener {
        private String userId;

        public CreatorClickListener(String userId) {
            this.userId = userId;
        }

        @Override
        public void onClick(View v) {
            UmengEventTracker.CirclePageEvents.person();
            // The Intent is built empty and its target set afterwards with setClass. The user id
            // travels as the identity value, with identity type 0.
            Intent intent = new Intent();
            intent.putExtra("profile_identity_type",
                    0);
            intent.putExtra("profile_identity_value",
                    userId);
            intent.setClass(getContext(), ProfileInfoFragmentActivity.class);
            getContext().startActivity(intent);
        }
    }
}
