package cn.dradaria.neoshare.discovery.model;

import java.util.ArrayList;

/**
 * A page of a contest's photos: the posts that {@link LabelPostsParser} reads from the answer.
 */
public class ContestListResponse extends LabelPostsParser {

    public void parse(String response) {
        onRawResponse(response);
    }

    public ArrayList<SimplePost> getList() {
        return posts;
    }
}
