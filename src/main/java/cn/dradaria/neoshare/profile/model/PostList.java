/*
 * Pairs a list of SimplePost objects with a count. The count is set separately and is never
 * derived from the list's size.
 */
package cn.dradaria.neoshare.profile.model;

import cn.dradaria.neoshare.discovery.model.SimplePost;

import java.util.List;

public class PostList {

    private List<SimplePost> posts;
    private int count;


    public List<SimplePost> getPosts() {
        return posts;
    }

    public void setPosts(List<SimplePost> posts) {
        this.posts = posts;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
