package cn.dradaria.neoshare.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.ExpertReview;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.service.NetworkService;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.parser.ExpertReviewsParser;
import cn.dradaria.neoshare.util.AnalyticsHelper;
import cn.dradaria.neoshare.view.CircleView;

import cn.dradaria.neoshare.utils.ImageLoaderHolder;

/**
 * The reviews page of an expert's homepage ({@link ExpertHomePageActivity}): the posts the expert
 * reviewed with the comments, loaded again on the homepage's "UPDATE_EXPERT_REVIEWS" broadcast
 * (its pull to refresh). A tap opens the post with the review, as the expert's home does.
 */
public class ReviewsFragment extends Fragment {

    private int expertId;
    private ListView listView;
    private final List<ExpertReview> reviews = new ArrayList<ExpertReview>();
    private final ReviewAdapter adapter = new ReviewAdapter();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final BroadcastReceiver reviewsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadReviews();
        }
    };

    public static ReviewsFragment newInstance(int expertId) {
        ReviewsFragment fragment = new ReviewsFragment();
        Bundle args = new Bundle();
        args.putInt("expert_id", expertId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        expertId = getArguments().getInt("expert_id", -1);
        getActivity().registerReceiver(reviewsReceiver, new IntentFilter("UPDATE_EXPERT_REVIEWS"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ExpertReview review = reviews.get(position);
                Intent intent = new Intent(getActivity(), FeedDetailActivity.class);
                intent.setAction("show_review");
                intent.putExtra("feed_id", review.getFeed().getId());
                intent.putExtra("expert", review.getExpert());
                intent.putExtra("expert_preview", review.getComment());
                startActivity(intent);
            }
        });
        loadReviews();
        return listView;
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(reviewsReceiver);
        super.onDestroy();
    }

    /** The view whose top the homepage's pull to refresh waits for. */
    public View getScrollableView() {
        return listView;
    }

    /** The first page of the expert's reviews, which replaces the list. */
    private void loadReviews() {
        if (expertId <= 0) {
            return;
        }
        NetworkService.getInstance().getExpertReviews(LoginHelper.getToken(getActivity()), expertId, 1,
                "expert_reviews", new ServiceCallback() {
                    @Override
                    public void onSuccess(String response, String tag) {
                        final ExpertReviewsParser parser = new ExpertReviewsParser();
                        parser.parse(response);
                        if (parser.getResultCode() == 1) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    reviews.clear();
                                    reviews.addAll(parser.getReviews());
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(ServiceError error, String tag) {
                    }
                });
    }

    final class ReviewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return reviews.size();
        }

        @Override
        public Object getItem(int position) {
            return reviews.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_review_work_item, parent, false);
            }
            ExpertReview review = reviews.get(position);
            Feed feed = review.getFeed();
            ImageLoaderHolder.getInstance().displayImage(feed.getCover().getDetailPath(),
                    (ImageView) convertView.findViewById(R.id.image), AnalyticsHelper.getImageOptions());
            ImageLoaderHolder.getInstance().displayImage(review.getExpert().getAvatarUrl(),
                    (CircleView) convertView.findViewById(R.id.avator), AnalyticsHelper.getAvatarOptions());
            if (feed.getAuthor() != null) {
                ((TextView) convertView.findViewById(R.id.author_name)).setText(
                        parent.getContext().getString(R.string.authorname, feed.getAuthor().getNickname()));
            }
            ((TextView) convertView.findViewById(R.id.review_expert_name)).setText(review.getExpert().getName());
            ((TextView) convertView.findViewById(R.id.review_expert_title)).setText(review.getExpert().getTitle());
            ((TextView) convertView.findViewById(R.id.review_expert_comment)).setText(review.getComment());
            return convertView;
        }
    }
}
