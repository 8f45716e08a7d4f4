/*
 * A Feed that also carries a prize photo's description, image path and author nickname;
 * PrizeActivity reads these fields when it builds the gold, silver and bronze cards.
 */
package cn.dradaria.neoshare.discovery;

import cn.dradaria.neoshare.feed.model.Feed;

public class PrizePhoto extends Feed {
    private String description;
    private String imagePath;
    private String authorNickName;

    public final String getAuthorNickName() {
        return authorNickName;
    }

    public final void setAuthorNickName(String nickName) {
        this.authorNickName = nickName;
    }

    public final void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public final void setDescription(String description) {
        this.description = description;
    }
}
