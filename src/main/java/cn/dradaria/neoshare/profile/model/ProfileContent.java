/*
 * Accumulates three lists (posts, reposts and labels), each with its own int cursor that callers
 * move through setters. The add methods append, and the getters hand out the live lists. The
 * cursors are plain values kept apart from list sizes, so nothing here checks that a cursor stays
 * within its list.
 */
package cn.dradaria.neoshare.profile.model;

import cn.dradaria.neoshare.discovery.model.ILabel;
import cn.dradaria.neoshare.discovery.model.SimplePost;

import java.util.ArrayList;
import java.util.List;

public class ProfileContent {

    private List<SimplePost> posts = new ArrayList<SimplePost>(4);
    private List<SimplePost> reposts = new ArrayList<SimplePost>(4);
    private List<ILabel> labels = new ArrayList<ILabel>(3);
    private int postCursor = 0;
    private int repostCursor = 0;
    private int labelCursor = 0;

    public void addPosts(List<SimplePost> list) {
        // Appends in the given order; a null argument makes addAll throw NullPointerException.
        posts.addAll(list);
    }

    public void addReposts(List<SimplePost> list) {
        reposts.addAll(list);
    }

    public void addLabels(List<ILabel> list) {
        labels.addAll(list);
    }

    public boolean isPostsAtStart() {
        return postCursor == 0;
    }

    public boolean isRepostsAtStart() {
        return repostCursor == 0;
    }

    public boolean isLabelsAtStart() {
        return labelCursor == 0;
    }

    public boolean isAtStart() {
        // True only when all three cursors are zero; any single non-zero cursor makes it false.
        return postCursor == 0 && repostCursor == 0 && labelCursor == 0;
    }

    public List<SimplePost> getPosts() {
        // Returns the internal list rather than a copy, so a caller's changes alter this object's
        // contents.
        return posts;
    }

    public List<SimplePost> getReposts() {
        return reposts;
    }

    public List<ILabel> getLabels() {
        return labels;
    }

    public int getLabelCursor() {
        return labelCursor;
    }

    public void setLabelCursor(int labelCursor) {
        this.labelCursor = labelCursor;
    }

    public int getRepostCursor() {
        return repostCursor;
    }

    public void setRepostCursor(int repostCursor) {
        this.repostCursor = repostCursor;
    }

    public int getPostCursor() {
        return postCursor;
    }

    public void setPostCursor(int postCursor) {
        this.postCursor = postCursor;
    }
}
