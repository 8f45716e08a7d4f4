/*
 * Encodes the chosen share targets as one int bit mask, with one bit per platform, a test for each
 * bit and a builder that ORs them together.
 */
package cn.dradaria.neoshare.sharesdk;

public class ShareFlags {
    public static int NONE             = 0x0;

    /**
     * Each target owns a distinct bit, so several targets can be combined in one value.
     */
    public static int WEIBO            = 1 << 0;
    public static int QQ_ZONE          = 1 << 1;
    public static int WECHAT_SESSION   = 1 << 2;
    public static int WECHAT_TIMELINE  = 1 << 3;
    public static int QQ_SESSION       = 1 << 4;

    /**
     * Returns false only when none of the five target bits is set, for example for NONE or 0.
     */
    public static boolean isAnyFlagSet(int flag) {
        return isWeibo(flag)
                || isWeChatTimeline(flag)
                || isWeChatSession(flag)
                || isQQSession(flag)
                || isQQZone(flag);
    }


    public static boolean isWeibo(int flag) {
        // The other bits are masked out, so the test holds for any value that contains WEIBO, such
        // as 9.
        return (WEIBO & flag) == WEIBO;
    }

    public static boolean isQQZone(int flag) {
        return (QQ_ZONE & flag) == QQ_ZONE;
    }

    public static boolean isWeChatSession(int flag) {
        return (WECHAT_SESSION & flag) == WECHAT_SESSION;
    }

    public static boolean isWeChatTimeline(int flag) {
        return (WECHAT_TIMELINE & flag) == WECHAT_TIMELINE;
    }

    public static boolean isQQSession(int flag) {
        return (QQ_SESSION & flag) == QQ_SESSION;
    }

    /**
     * ORs together the bit of each true argument. For example, Weibo plus WeChat timeline gives 1
     * | 8 = 9. All false returns NONE.
     */
    public static int buildFlags(boolean isWeibo, boolean isQQZone, boolean isWeChatSession, boolean isWeChatTimeline, boolean isQQSession) {
        int tag = NONE;
        if(isWeibo) {
            tag |= WEIBO;
        }
        if(isQQZone) {
            tag |= QQ_ZONE;
        }
        if(isQQSession) {
            tag |= QQ_SESSION;
        }
        if(isWeChatSession) {
            tag |= WECHAT_SESSION;
        }
        if(isWeChatTimeline) {
            tag |= WECHAT_TIMELINE;
        }
        return tag;
    }


}
