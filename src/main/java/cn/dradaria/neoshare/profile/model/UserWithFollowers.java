/*
 * Public pair of a User and a list of Users held as its followers; both start null.
 */
package cn.dradaria.neoshare.profile.model;

import cn.dradaria.neoshare.feed.model.User;

import java.util.List;

/**
 * 用户(带粉丝列表)信息
 */
public class UserWithFollowers {

    public User user;//用户信息
    public List<User> followers;//粉丝列表
}
