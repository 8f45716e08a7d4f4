package cn.dradaria.neoshare.service.parser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import cn.dradaria.neoshare.discovery.ExpertReview;

/**
 * A page of an expert's reviews: on success (result code 1) the reviews under "data", each with
 * the expert's comment, the expert (as {@link ExpertInfoParser} reads one) and the post (as
 * {@link FeedParser} reads one).
 */
public class ExpertReviewsParser extends BaseResultParser {

    private ArrayList<ExpertReview> reviews;

    @Override
    public void parse(String jsonStr) {
        super.parse(jsonStr);
        if (getResultCode() == 1) {
            try {
                JSONArray items = new JSONObject(jsonStr).getJSONArray("data");
                reviews = new ArrayList<ExpertReview>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    ExpertReview review = new ExpertReview();
                    review.setComment(item.optString("comment"));
                    review.setExpert(ExpertInfoParser.parseExpert(item.getJSONObject("expert")));
                    FeedParser post = new FeedParser("");
                    post.parseData(item.getJSONObject("post").toString());
                    review.setFeed(post.getFeed());
                    reviews.add(review);
                }
            } catch (JSONException e) {
                setResultCode(0);
            }
        }
    }

    public ArrayList<ExpertReview> getReviews() {
        return reviews;
    }
}
