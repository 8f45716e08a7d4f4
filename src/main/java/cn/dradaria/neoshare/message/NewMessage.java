/*
 * Holds one incoming message notification as a mutable bean: a Type tag plus sender, photo,
 * content, expert and IM chat fields that callers fill through setters. The nested Type enum maps
 * integer codes to constants in both directions. fromCode turns a received code into a constant,
 * and toString turns a constant back into its code, which is also how the type appears in
 * NewMessage.toString. A new instance starts as Type.NONE, so code that checks the type before any
 * setType call sees NONE rather than null.
 */
package cn.dradaria.neoshare.message;

import cn.dradaria.neoshare.discovery.Expert;
import cn.dradaria.neoshare.im.ImChatMessage;

public class NewMessage {

    /**
     * Defaults to NONE instead of null, so getType returns null only after an explicit
     * setType(null).
     */
    private Type type = Type.NONE;
    private String username;
    private String photoId;
    private String content;
    private String userId;
    private String nickname;
    /**
     * url and versionCode have setters but no getters in this class; toString is the only place
     * that reads them.
     */
    private String url;
    private int versionCode;
    private Expert expert;
    private String expertContent;
    
    /**
     * Left out of toString, so logged output of a message that carries a chat payload does not
     * show it.
     */
    private ImChatMessage imMessage;

    public Type getType() {
        return type;
    }
    
    public ImChatMessage getImMessage() {
        return imMessage;
    }

    public void setImMessage(ImChatMessage imMessage) {
        this.imMessage = imMessage;
    }
    
    public void setType(Type type) {
        this.type = type;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPhotoId() {
        return photoId;
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public Expert getExpert() {
        return expert;
    }

    public void setExpert(Expert expert) {
        this.expert = expert;
    }

    public String getExpertContent() {
        return expertContent;
    }

    public void setExpertContent(String expertContent) {
        this.expertContent = expertContent;
    }

    @Override
    public String toString() {
        // Type prints through its own toString, so a FANS message shows as "type=5" rather than
        // the constant name.
        return "NewMessage [type=" + type + ", username=" + username
                + ", photoid=" + photoId + ", content=" + content + ", userid="
                + userId + ", nickname=" + nickname + ", url=" + url
                + ", vercode=" + versionCode + ", expert=" + expert
                + ", expertContent=" + expertContent + "]";
    }

    /**
     * Each constant carries a fixed integer code. 1 to 14 run in declaration order, COMMENT_ATME
     * and WORKING_MESSAGE use 100 and 101, and NONE uses -1 as the result for unknown codes.
     */
    public enum Type {

        COMMENT(1),
        FEED(2),
        UPDATE_VERSION(3),
        REPLY(4),
        FANS(5),
        SYSTEM(6),
        TOKEN_ERROR(7),
        FAVORITE(8),
        SPLASH(9),
        ATME(10),
        CAMERA_SKILLS(11),
        EXPERTS(12),
        COMMENT_EXPERTS(13),
        EXPERT_REVIEW(14),

        COMMENT_ATME(100), WORKING_MESSAGE(101), NONE(-1);

        /**
         * The -1 initializer is always overwritten by the constructor, since every constant passes
         * its own code.
         */
        int typeCode = -1;

        Type(int typeCode) {
            this.typeCode = typeCode;
        }

        /**
         * Private, so outside callers can reach the code only through toString.
         */
        private int getCode() {
            return typeCode;
        }

        /**
         * Walks a chained conditional that compares code against each constant's code in turn and
         * returns the first match. No two constants share a code, so the order does not change the
         * result. Any unmatched code, such as 0 or 50, falls through to NONE; -1 also yields NONE
         * through that same default, since NONE is never compared directly. For example,
         * fromCode(12) returns EXPERTS and fromCode(101) returns WORKING_MESSAGE. A new constant
         * must be added to this chain or it will decode as NONE.
         */
        public static Type fromCode(int code) {
            return code == Type.COMMENT.getCode() ? Type.COMMENT
                    : code == Type.FEED.getCode() ? Type.FEED
                            : code == Type.UPDATE_VERSION.getCode() ? Type.UPDATE_VERSION
                                    : code == Type.REPLY.getCode() ? Type.REPLY
                                            : code == Type.FANS.getCode() ? Type.FANS
                                                    : code == Type.SYSTEM
                                                            .getCode() 
                                                            ? Type.SYSTEM
                                                                    : code == Type.TOKEN_ERROR
                                                                            .getCode()
                                                                            ? Type.TOKEN_ERROR
                                                                                    : code == Type.FAVORITE
                                                                                            .getCode()
                                                                                            ? Type.FAVORITE
                                                                                                    : code == Type.SPLASH
                                                                                                            .getCode()
                                                                                                            ? Type.SPLASH
                                                                                                                    : code == Type.ATME
                                                                                                                            .getCode()
                                                                                                                            ? Type.ATME
                                                                                                                                    :code ==Type.CAMERA_SKILLS
                                                                                                                                    .getCode()
                                                                                                                                    ?Type.CAMERA_SKILLS
                                                                                                                                    :code==Type.EXPERTS
                                                                                                                                    .getCode()?Type.EXPERTS:
                                                                                    code == Type.COMMENT_EXPERTS
                                                                            .getCode() ? Type.COMMENT_EXPERTS
                                                                            :code == Type.COMMENT_ATME.getCode()?
                                                                            Type.COMMENT_ATME:code == Type.EXPERT_REVIEW.getCode()?Type.EXPERT_REVIEW
                                                                                                                                :code == Type.WORKING_MESSAGE.getCode()?Type.WORKING_MESSAGE:Type.NONE;
        }

        /**
         * Returns the numeric code as text, e.g. "13" for COMMENT_EXPERTS, so name() is the way to
         * get the constant's name.
         */
        public String toString() {
            return String.valueOf(typeCode);
        }
    }

}
