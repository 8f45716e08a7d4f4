package cn.dradaria.neoshare.discovery.model;

/**
 * A reviewer's comment on an award-winning photo: who wrote it (name, profession, avatar and user
 * type, the badge bits of the avatar) and the comment.
 */
public class AwardsCommentInfo {

    private final String name;
    private final String profession;
    private final String avatarUrl;
    private final int userType;
    private final String comment;

    public AwardsCommentInfo(String name, String profession, String avatarUrl, int userType,
            String comment) {
        this.name = name;
        this.profession = profession;
        this.avatarUrl = avatarUrl;
        this.userType = userType;
        this.comment = comment;
    }

    public String getName() {
        return name;
    }

    public String getProfession() {
        return profession;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public int getUserType() {
        return userType;
    }

    public String getComment() {
        return comment;
    }
}
