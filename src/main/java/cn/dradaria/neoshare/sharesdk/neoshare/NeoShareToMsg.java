package cn.dradaria.neoshare.sharesdk.neoshare;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.utils.LogUtils;

public class NeoShareToMsg implements Parcelable {

    /**
     * This field travels only through the Parcel; parseUri never sets it.
     */
    public User user;

    /**
     * 1-feed；2-专辑；3-活动；
     * 4-话题；5-圈子；6-标签；
     * 7-用户；8-卡片
     */
    public int type;
    /**
     * feedid、AlbumId、活动id之类
     */
    public String id;
    /**
     * 图片地址，用户时为头像
     */
    public String imgUrl;
    /**
     * 标题或者名字,或者用户nick
     */
    public String title;
    /**
     * description 描述
     */
    public String description;
    /**
     * subTitle 用户签名
     */
    public String subTitle;
    /**
     * The level is kept as text and parsed to an int only when the dialog shows the avatar; it is
     * sent in the URI only for USER.
     */
    public String level;

    /**
     * subId：分享专辑时使用
     */
    public String subId;

    /**
     * subType 话题类型（0 普通，1 奖品，2 积分），feed 也会使用
     */
    public int subType;

    /**
     * The dialog uses this field only for CARD, as the image shown in the dialog and sent to the
     * chat screen.
     */
    public String extraText;

    /**
     * Only five of the eight documented type codes have constants; codes 3, 5 and 6 appear as
     * literals in the title methods.
     */
    public static final int USER = 7;
    public static final int CARD = 8;
    public static final int TYPE_FEED = 1;
    public static final int TYPE_TOPIC = 4;
    public static final int TYPE_ALBUM = 2;

    /**
     * It returns null for any other scheme or host, or when parsing throws. For example, a missing
     * or non-numeric "type", or a missing "subType" for topic or feed, makes parseInt throw and
     * discards the whole message.
     */
    public static NeoShareToMsg parseUri(String sUri) {
        Uri uri = null;
        try {
            uri = Uri.parse(sUri);
            if ("neoshare".equals(uri.getScheme()) && "share".equals(uri.getHost())) {
                NeoShareToMsg neoShareToMsg = new NeoShareToMsg();
                neoShareToMsg.type = Integer.parseInt(uri.getQueryParameter("type"));
                neoShareToMsg.id = uri.getQueryParameter("id");
                neoShareToMsg.imgUrl = uri.getQueryParameter("imgUrl");
                neoShareToMsg.title = uri.getQueryParameter("title");
                if (USER == neoShareToMsg.type) {
                    neoShareToMsg.subTitle = uri.getQueryParameter("subTitle");
                    neoShareToMsg.level = uri.getQueryParameter("level");
                }
                if (TYPE_TOPIC == neoShareToMsg.type || TYPE_FEED == neoShareToMsg.type) {
                    neoShareToMsg.subType = Integer.parseInt(uri.getQueryParameter("subType"));
                }
                if (TYPE_ALBUM == neoShareToMsg.type) {
                    neoShareToMsg.subId = uri.getQueryParameter("subId");
                }
                return neoShareToMsg;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The log runs on both success and failure; uri is still null here if Uri.parse itself
            // threw.
            LogUtils.debug("NeoShareToMsg", "getNeoShareToMsgFromContentUri Uri=" + uri);
        }
        return null;
    }

    /**
     * The result is a type prefix, then the title, then a suffix. Type 4 with subType 1 and title
     * "X" gives the award prefix + "X#". A topic with an unknown subType gets no prefix but still
     * the "#". Unlisted types return just the title, and a null title becomes the text "null".
     */
    public static String getShortTitle(NeoShareToMsg neoShareToMsg) {
        String tag = "";
        String tagAfter = "";

        switch (neoShareToMsg.type) {
            case NeoShareToMsg.USER: {
                tag = XApplication.getContext().getString(R.string.share_card_user_slim);
            }
            break;
            case NeoShareToMsg.TYPE_ALBUM: {
                tag = XApplication.getContext().getString(R.string.share_card_album_slim);
            }
            break;
            case NeoShareToMsg.TYPE_FEED: {
                tag = XApplication.getContext().getString(R.string.share_card_feed_slim);
            }
            break;
            case NeoShareToMsg.TYPE_TOPIC: {
                if (0 == neoShareToMsg.subType) {
                    tag = XApplication.getContext().getString(R.string.share_card_topic_normal_slim);
                } else if (1 == neoShareToMsg.subType) {
                    tag = XApplication.getContext().getString(R.string.share_card_topic_award_slim);
                } else if (2 == neoShareToMsg.subType) {
                    tag = XApplication.getContext().getString(R.string.share_card_topic_credit_slim);
                }
                tagAfter = "#";
            }
            break;
            case 5: {
                tag = XApplication.getContext().getString(R.string.share_card_circle_slim);
            }
            break;
            case 6: {
                tag = XApplication.getContext().getString(R.string.share_card_label_slim);
            }
            break;
            case 3: {
                tag = XApplication.getContext().getString(R.string.share_card_contest_slim);
            }
            break;
            default: {
            }
            break;
        }

        return tag + neoShareToMsg.title + tagAfter;
    }

    /**
     * This works like getShortTitle but uses the longer strings and has no USER or TYPE_FEED case.
     * Those types, like unknown ones, return the bare title.
     */
    public static String getCardTitle(NeoShareToMsg neoShareToMsg) {
        String tag = "";
        String tagAfter = "";

        switch (neoShareToMsg.type) {
            case NeoShareToMsg.TYPE_ALBUM: {
                tag = XApplication.getContext().getString(R.string.share_card_album);
            }
            break;
            case NeoShareToMsg.TYPE_TOPIC: {
                if (0 == neoShareToMsg.subType) {
                    tag = XApplication.getContext().getString(R.string.share_card_topic_normal);
                } else if (1 == neoShareToMsg.subType) {
                    tag = XApplication.getContext().getString(R.string.share_card_topic_award);
                } else if (2 == neoShareToMsg.subType) {
                    tag = XApplication.getContext().getString(R.string.share_card_topic_credit);
                }
                tagAfter = "#";
            }
            break;
            case 5: {
                tag = XApplication.getContext().getString(R.string.share_card_circle);
            }
            break;
            case 6: {
                tag = XApplication.getContext().getString(R.string.share_card_label);
            }
            break;
            case 3: {
                tag = XApplication.getContext().getString(R.string.share_card_contest);
            }
            break;
            default: {
            }
            break;
        }

        return tag + neoShareToMsg.title + tagAfter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the Parcel constructor's read order exactly. A new field has
        // to go at the same position in both, or every later field is read into the wrong member.
        out.writeParcelable(user, flags);
        out.writeInt(type);
        out.writeString(id);
        out.writeString(imgUrl);
        out.writeString(title);
        out.writeString(description);
        out.writeString(subTitle);
        out.writeString(level);
        out.writeString(subId);
        out.writeInt(subType);
        out.writeString(extraText);
    }

    /**
     * 用于从Parcel创建对象
     */
    public static final Creator<NeoShareToMsg> CREATOR = new Creator<NeoShareToMsg>() {
        public NeoShareToMsg[] newArrayOf(int size) {
            return new NeoShareToMsg[size];
        }

        // createFromParcel and newArray only delegate to these two helpers.
        public NeoShareToMsg fromParcel(Parcel p) {
            return new NeoShareToMsg(p);
        }

        @Override
        public NeoShareToMsg createFromParcel(Parcel parcel) {
            return fromParcel(parcel);
        }

        @Override
        public NeoShareToMsg[] newArray(int i) {
            return newArrayOf(i);
        }
    };

    /**
     * 反序列化
     *
     * @param in
     */
    protected NeoShareToMsg(Parcel in) {
        // It reads fields in the order writeToParcel writes them, using User's class loader so the
        // nested Parcelable can be created.
        user = in.readParcelable(User.class.getClassLoader());
        type = in.readInt();
        id = in.readString();
        imgUrl = in.readString();
        title = in.readString();
        description = in.readString();
        subTitle = in.readString();
        level = in.readString();
        subId = in.readString();
        subType = in.readInt();
        extraText = in.readString();
    }

    public NeoShareToMsg() {
    }
}
