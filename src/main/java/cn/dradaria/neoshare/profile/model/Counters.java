/*
 * Public title and six interaction counts, all numbers defaulting to 0.
 */
package cn.dradaria.neoshare.profile.model;

public class Counters {

    public String title;
    public int postCount;
    public int followingCount;
    public int fansCount;
    public int likeCount;
    public int commentCount;
    public int shareCount;
}
