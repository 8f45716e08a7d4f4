/*
 * Binds chat message rows from a database cursor into a list, showing rows in reverse so position
 * p reads row count-1-p. Each row inflates one layout holding an incoming (left) and an outgoing
 * (right) half; bindView turns the row into a WorkingMessage through MessageDao and shows only the
 * matching half. A message is drawn as an image, a share card parsed from its text, or plain text,
 * followed by a send-time label that compares its date with the row shown above. Clicks open
 * profiles, the photo viewer or deep links; the host receives resend clicks, long clicks and
 * content changes through listeners.
 */
package cn.dradaria.neoshare.im;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.ExifInfo;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.feed.view.PhotoViewDetailActivity;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.service.db.MessageDao;
import cn.dradaria.neoshare.sharesdk.neoshare.NeoShareToMsg;
import cn.dradaria.neoshare.utils.DateFormatter;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.CustomTextView;
import cn.dradaria.neoshare.widget.AvatarView;
import cn.dradaria.neoshare.widget.FeedCoverView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Keeps its own reference to the current cursor alongside the one CursorAdapter holds, so getCount
 * and the message-id getters read that field directly.
 */
public class WorkingMessageListAdapter extends CursorAdapter {
    private final LayoutInflater inflater;

    /**
     * One Animation instance, loaded at construction and started on every sending icon and upload
     * progress image.
     */
    private Animation sendingAnimation;
    /**
     * Mirrors the adapter's cursor; when null, getCount returns 0 and each id getter returns 0.
     */
    private Cursor cursor;
    /**
     * Set by the host and attached to every resend icon, whose tag holds the row's WorkingMessage
     * so the listener can tell which message was tapped.
     */
    private View.OnClickListener clickListener;
    /**
     * Passed to MessageDao.messageFromCursor each time a row is converted.
     */
    private User user;
    /**
     * Used to launch the photo viewer and share-card deep links, and as the image loader's context
     * in bindImage.
     */
    private Activity activity;
    /**
     * Notified from onContentChanged, only while the cursor is open.
     */
    private ContentChangeListener contentChangeListener;
    /**
     * Attached to text bubbles on both sides and to the incoming image layout, each tagged with
     * its message.
     */
    private View.OnLongClickListener longClickListener;

    /**
     * The two-argument CursorAdapter constructor turns on auto-requery and registers a content
     * observer on the cursor, which is how data changes reach onContentChanged.
     */
    public WorkingMessageListAdapter(Activity context, Cursor cursor, User user) {
        super(context, cursor);
        this.inflater = LayoutInflater.from(context);
        sendingAnimation = AnimationUtils.loadAnimation(context, R.anim.comment_sending);
        this.cursor = cursor;
        this.user = user;
        this.activity = context;
    }

    @Override
    public int getCount() {
        // A null cursor yields an empty list rather than a call on null.
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // The superclass closes the old cursor; updating the field afterwards keeps getCount and
        // the id getters from reading the closed one.
        super.changeCursor(cursor);
        this.cursor = cursor;
    }

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setLongClickListener(View.OnLongClickListener onLongClickListener) {
        this.longClickListener = onLongClickListener;
    }

    public void bindView(View view, final Context context, Cursor cursor) {
        // The cursor arrives at the displayed position; getItem then moves the same cursor to the
        // mirrored row, e.g. with 10 rows position 0 binds row 9 and position 9 binds row 0.
        int position = cursor.getPosition();
        cursor = (Cursor) super.getItem(getCount() - position - 1);
        final WorkingMessage message = MessageDao.messageFromCursor(context, cursor, user);
        // Incoming messages go to the left half and all others to the right; each bind method
        // hides the other half because rows are recycled.
        if (message.isComeMsg()) {
            bindLeftView(view, context, cursor, message);
        } else {
            bindRightView(view, context, cursor, message);
        }
    }

    /**
     * Fills the outgoing half using the signed-in account's avatar, level and uid from
     * AccountPrefs rather than the message's talker. Every branch below sets the visibility of the
     * text bubble, image layout and share card, since a recycled row may still be showing another
     * kind.
     */
    private void bindRightView(final View view, final Context context, Cursor cursor, WorkingMessage message) {
        final View rightNeoShareLayout = view.findViewById(R.id.right_neoshare_layout);
        final View rightNeoShareLayoutNormal = view.findViewById(R.id.right_neoshare_layout_normal);
        final View rightNeoShareLayoutUser = view.findViewById(R.id.right_neoshare_layout_user);

        FeedCoverView neoShareCover = (FeedCoverView) view.findViewById(R.id.neoshare_cover);
        TextView neoShareTitle = (TextView) view.findViewById(R.id.neoshare_title);

        AvatarView neoShareAvatar = (AvatarView) view.findViewById(R.id.neoshare_avatar);
        TextView neoShareUserNick = (TextView) view.findViewById(R.id.neoshare_user_nick);
        TextView neoShareUserSign = (TextView) view.findViewById(R.id.neoshare_user_sign);

        view.findViewById(R.id.right).setVisibility(View.VISIBLE);
        view.findViewById(R.id.left).setVisibility(View.GONE);

        // circle user head pic.
        final CircleView cv_right = (CircleView) view.findViewById(R.id.right_iv_userhead);
        cv_right.setLevel(AccountPrefs.getUserLevel(context));
        cv_right.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoader.INSTANCE.displayImage(context, cv_right, AccountPrefs.getUserImage(context), ImageOptions.avatarOptions(), null);

        // Opens the account's own profile, with identity type 0 and the app uid as the value.
        cv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashTrail.getInstance().onClickEventEnter(view, WorkingMessageListAdapter.class);
                Intent intent = new Intent();
                intent.putExtra("profile_identity_type", 0);
                intent.putExtra("profile_identity_value", AccountPrefs.getAppUid(context));
                intent.setClass(context, ProfileInfoFragmentActivity.class);
                context.startActivity(intent);
            }
        });

        CustomTextView rightChatContent = (CustomTextView) view.findViewById(R.id.right_tv_chatcontent);
        rightChatContent.disableLinkIcons();
        rightChatContent.setOnLongClickListener(longClickListener);
        // Tagging the bubble with the message lets the shared long-click listener know which
        // message was pressed.
        rightChatContent.setTag(message);
        View rightImgLayout = view.findViewById(R.id.right_img_layout);
        // Type 1 is an image message; bindImage sizes and loads it and drives the upload overlay.
        if (message.getType() == 1) {
            // 图片消息
            rightChatContent.setVisibility(View.GONE);
            rightImgLayout.setVisibility(View.VISIBLE);
            bindImage(rightImgLayout, message);

            rightNeoShareLayout.setVisibility(View.GONE);

        } else {
            // 文本消息
            NeoShareToMsg msg = NeoShareToMsg.parseUri(message.getSnippet());
            // A snippet that NeoShareToMsg.parseUri accepts is drawn as a share card; a null
            // result falls through to plain text.
            if (msg != null) {
                rightChatContent.setVisibility(View.GONE);
                rightImgLayout.setVisibility(View.GONE);

                rightNeoShareLayout.setVisibility(View.VISIBLE);
                // Card type 7 uses the user layout (avatar, nick, signature); every other type
                // uses the cover-and-title layout, and only type 1 passes subType to the cover.
                if(7 == msg.type){
                    rightNeoShareLayoutNormal.setVisibility(View.GONE);
                    rightNeoShareLayoutUser.setVisibility(View.VISIBLE);
                    ImageLoader.INSTANCE.displayImage(context, neoShareAvatar, msg.imgUrl,
                            ImageOptions.avatarOptions(), null);
                    // A level that does not parse as an integer is only logged, and the avatar
                    // keeps whatever level it had before.
                    try {
                        neoShareAvatar.setLevel(Integer.parseInt(msg.level));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    neoShareUserNick.setText(msg.title);
                    neoShareUserSign.setText(msg.subTitle);

                    // The click handler goes on whichever card layout is visible, so taps reach
                    // the deep link.
                    setNeoShareClickListener(rightNeoShareLayoutUser, msg);
                }else {
                    rightNeoShareLayoutNormal.setVisibility(View.VISIBLE);
                    rightNeoShareLayoutUser.setVisibility(View.GONE);
                    if(1 == msg.type){
                        neoShareCover.setState(msg.imgUrl, msg.subType);
                    }else{
                        neoShareCover.setImageUrl(msg.imgUrl);

                    }
                    neoShareTitle.setText(NeoShareToMsg.getCardTitle(msg));

                    setNeoShareClickListener(rightNeoShareLayoutNormal, msg);
                }
            } else {
                rightChatContent.setVisibility(View.VISIBLE);
                rightImgLayout.setVisibility(View.GONE);

                rightNeoShareLayout.setVisibility(View.GONE);

                rightChatContent.enableCopy();

                rightChatContent.setContent(message.getSnippet());
            }
        }
        ImageView resend = (ImageView) view.findViewById(R.id.right_resend);
        TextView sendTime = (TextView) view.findViewById(R.id.right_tv_sendtime);
        // Run after the content is bound because bindSendTime moves the cursor on to the next row.
        bindSendTime(sendTime, cursor, message);
        // The message tag is what clickListener reads to know which message to resend.
        resend.setTag(message);
        resend.setOnClickListener(clickListener);
        // Status 3 shows the resend drawable with no animation; status 2 spins the progress
        // drawable, except for images, whose progress appears inside bindImage; any other status
        // hides the icon.
        if (message.getStatus() == 3) {
            resend.setVisibility(View.VISIBLE);
            // Stops a spin that a recycled row may still carry from an earlier sending message.
            if (sendingAnimation != null) {
                resend.clearAnimation();
            }
            resend.setImageResource(R.drawable.resend_working_msg);
        } else if (message.getStatus() == 2) {
            if (message.getType() == 1) {

                // 图片消息不用显示
                resend.setVisibility(View.GONE);
            } else {
                resend.setVisibility(View.VISIBLE);
                resend.setImageResource(R.drawable.ing);
                resend.startAnimation(sendingAnimation);
            }
        } else {
            resend.setVisibility(View.GONE);
            if (sendingAnimation != null) {
                resend.clearAnimation();
            }
            resend.setImageResource(R.drawable.ing);
        }
    }

    private void setNeoShareClickListener(View rightNeoShareLayoutNormal, final NeoShareToMsg msg) {
        rightNeoShareLayoutNormal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashTrail.getInstance().onClickEventEnter(view, WorkingMessageListAdapter.class);
                int type = msg.type;
                String id = msg.id;
                String albumtypeId = msg.subId;
                Uri.Builder builder = new Uri.Builder();
                builder.scheme("openshare");
                builder.authority("cn.dradaria.neoshare");
                switch (type) {
                    case 1:
                        builder.appendPath("feed");
                        builder.appendQueryParameter("feedId", id);
                        break;
                    case 2:
                        builder.appendPath("album");
                        builder.appendQueryParameter("albumId", id);
                        builder.appendQueryParameter("albumTypeId", albumtypeId);
                        break;
                    case 3:
                        builder.appendPath("contest");
                        builder.appendQueryParameter("contestId", id);
                        break;
                    case 4:
                        builder.appendPath("topic");
                        builder.appendQueryParameter("topicId", id);
                        break;
                    case 5:
                        builder.appendPath("circle");
                        builder.appendQueryParameter("circleId", id);
                        break;
                    case 6:
                        builder.appendPath("label");
                        builder.appendQueryParameter("labelId", id);
                        break;
                    case 7:
                        builder.appendPath("profile");
                        builder.appendQueryParameter("userId", id);
                        break;
                    default:
                        break;
                }
                try {
                    Uri uri = builder.build();
                    NeoLog.debug("WorkingMessageListAdapter", "uri: " + uri.toString());
                    Intent intent = new Intent (Intent.ACTION_VIEW,
                                uri);
                    // Launched from the adapter's activity, not from the clicked view's context.
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }

            }
        });
    }

    /**
     * Mirror of bindRightView for incoming messages: avatar, level and profile link come from the
     * message's talker, and no resend icon is handled. Here the image layout also gets the
     * long-click listener and the message tag.
     */
    private void bindLeftView(View view, final Context context, Cursor cursor, final WorkingMessage message) {

        // neo share layout
        final View leftNeoShareLayout = view.findViewById(R.id.left_neoshare_layout);
        final View leftNeoShareLayoutNormal = view.findViewById(R.id.left_neoshare_layout_normal);
        final View leftNeoShareLayoutUser = view.findViewById(R.id.left_neoshare_layout_user);

        FeedCoverView neoShareCover = (FeedCoverView) view.findViewById(R.id.left_neoshare_cover);
        TextView neoShareTitle = (TextView) view.findViewById(R.id.left_neoshare_title);

        AvatarView neoShareAvatar = (AvatarView) view.findViewById(R.id.left_neoshare_avatar);
        TextView neoShareUserNick = (TextView) view.findViewById(R.id.left_neoshare_user_nick);
        TextView neoShareUserSign = (TextView) view.findViewById(R.id.left_neoshare_user_sign);

        view.findViewById(R.id.right).setVisibility(View.GONE);
        view.findViewById(R.id.left).setVisibility(View.VISIBLE);

        final CircleView cv_left = (CircleView) view.findViewById(R.id.left_iv_userhead);
        cv_left.setLevel(message.getTalker().getLevel());
        cv_left.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoader.INSTANCE.displayImage(context, cv_left, message.getTalker().getAvatarUrl(), ImageOptions.avatarOptions(), null);

        cv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the talker's profile with identity type 0 and the talker's user id.
                CrashTrail.getInstance().onClickEventEnter(view, WorkingMessageListAdapter.class);
                Intent intent = new Intent();
                intent.putExtra("profile_identity_type", 0);
                intent.putExtra("profile_identity_value", message.getTalker().getUserId());
                intent.setClass(context, ProfileInfoFragmentActivity.class);
                context.startActivity(intent);
            }
        });

        CustomTextView leftChatContent = (CustomTextView) view.findViewById(R.id.left_tv_chatcontent);
        leftChatContent.disableLinkIcons();
        leftChatContent.setOnLongClickListener(longClickListener);
        leftChatContent.setTag(message);

        View leftImgLayout = view.findViewById(R.id.left_img_layout);
        leftImgLayout.setOnLongClickListener(longClickListener);
        leftImgLayout.setTag(message);

        if (message.getType() == 1) {
            // 图片消息
            leftChatContent.setVisibility(View.GONE);
            leftImgLayout.setVisibility(View.VISIBLE);
            bindImage(leftImgLayout, message);

            leftNeoShareLayout.setVisibility(View.GONE);
        } else {
            // 文本消息
            NeoShareToMsg msg = NeoShareToMsg.parseUri(message.getSnippet());
            if (msg != null) {
                leftNeoShareLayout.setVisibility(View.VISIBLE);
                leftChatContent.setVisibility(View.GONE);
                leftImgLayout.setVisibility(View.GONE);
                if(7 == msg.type){
                    leftNeoShareLayoutNormal.setVisibility(View.GONE);
                    leftNeoShareLayoutUser.setVisibility(View.VISIBLE);
                    ImageLoader.INSTANCE.displayImage(context, neoShareAvatar, msg.imgUrl,
                            ImageOptions.avatarOptions(), null);
                    try {
                        neoShareAvatar.setLevel(Integer.parseInt(msg.level));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // The nick line here shows getCardTitle(msg), whereas the outgoing side sets
                    // msg.title directly.
                    neoShareUserNick.setText(NeoShareToMsg.getCardTitle(msg));
                    neoShareUserSign.setText(msg.subTitle);

                    setNeoShareClickListener(leftNeoShareLayoutUser, msg);
                }else {
                    leftNeoShareLayoutNormal.setVisibility(View.VISIBLE);
                    leftNeoShareLayoutUser.setVisibility(View.GONE);
                    if(1 == msg.type){
                        neoShareCover.setState(msg.imgUrl, msg.subType);
                    }else{
                        neoShareCover.setImageUrl(msg.imgUrl);
                    }
                    neoShareTitle.setText(NeoShareToMsg.getCardTitle(msg));
                    setNeoShareClickListener(leftNeoShareLayoutNormal, msg);
                }

            } else {
                leftNeoShareLayout.setVisibility(View.GONE);
                leftChatContent.setVisibility(View.VISIBLE);
                leftImgLayout.setVisibility(View.GONE);
                leftChatContent.enableCopy();

                leftChatContent.setContent(message.getSnippet());
            }
        }

        TextView sendTime = (TextView) view.findViewById(R.id.left_tv_sendtime);
        // Kept last because bindSendTime moves the cursor to the next row.
        bindSendTime(sendTime, cursor, message);
    }

    /**
     * Picks views by direction: incoming rows use left_img and left_img_bg, outgoing rows use the
     * right ones plus an upload progress overlay. The image is cleared before the asynchronous
     * load so a recycled view does not keep its previous bitmap while the thumbnail arrives. The
     * click handler opens the photo viewer only for status 1 messages with a non-empty attach URL.
     */
    private void bindImage(View rightImgLayout, final WorkingMessage message) {
        if (message.isComeMsg()) {
            ImageView rightImg = (ImageView) rightImgLayout.findViewById(R.id.left_img);
            adjustImageSize(rightImg, rightImgLayout.findViewById(R.id.left_img_bg), message.getPhoto());
            NeoLog.info("DiaplayImg", "11 displayImage =" + message.getPhoto().getThumbPath());
            rightImg.setImageBitmap(null);
            ImageLoader.INSTANCE.displayImage(activity, rightImg, message.getPhoto().getThumbPath(), ImageOptions.failOptions(), null);
        } else {
            ImageView rightImg = (ImageView) rightImgLayout.findViewById(R.id.right_img);
            adjustImageSize(rightImg, rightImgLayout.findViewById(R.id.right_img_bg), message.getPhoto());
            rightImg.setImageBitmap(null);
            // Both branches load the photo's thumbnail path with the same options; they differ
            // only in the log line.
            if (TextUtils.isEmpty(message.getPhoto().getUrl())) { //本地文件列表
                NeoLog.info("DiaplayImg", "22 displayImage =" + message.getPhoto().getThumbPath());
                ImageLoader.INSTANCE.displayImage(activity, rightImg, message.getPhoto().getThumbPath(), ImageOptions.failOptions(), null);
            } else { //云端获取
                NeoLog.info("DiaplayImg", "33 displayImage " + message.getPhoto().getThumbPath());
                ImageLoader.INSTANCE.displayImage(activity, rightImg, message.getPhoto().getThumbPath(), ImageOptions.failOptions(), null);
            }
            View progressLayout = rightImgLayout.findViewById(R.id.progress_layout);
            ImageView progressImage = (ImageView) rightImgLayout.findViewById(R.id.progress_image);
            TextView progressText = (TextView) rightImgLayout.findViewById(R.id.progress_text);
            // Status 2 shows the overlay with the progress and a percent sign, so 42 becomes
            // "42%"; any other status hides it and stops the animation.
            if (message.getStatus() == 2) {
                progressLayout.setVisibility(View.VISIBLE);
                progressImage.startAnimation(sendingAnimation);
                progressText.setText(message.getProgress() + "%");
            } else {
                progressLayout.setVisibility(View.GONE);
                progressImage.clearAnimation();
            }
        }

        rightImgLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, WorkingMessageListAdapter.class);
                    // Messages with any status other than 1 ignore the tap.
                    if(message.getStatus() == 1) {
                        String url = message.getAttachUrl();
                        if (!TextUtils.isEmpty(url)) {
                            // Incoming messages use the talker's display name, or an empty string
                            // when there is no talker; outgoing ones use the signed-in nickname.
                            String talkerName = "";
                            if(message.isComeMsg()) {
                                if(message.getTalker() != null)
                                    talkerName = message.getTalker().getDisplayName();
                            } else {
                                talkerName = AccountPrefs.getNickName(XApplication.getContext());
                            }
                            Intent intent = new Intent();
                            String originUrl = null;
                            String photoPath = null;
                            // A URL starting with http is sent as originUrl and anything else as a
                            // local photoPath; the other extra is put as null.
                            if(url.startsWith("http")) {
                                originUrl = url;
                            } else {
                                photoPath = url;
                            }
                            intent.putExtra("originUrl", originUrl);
                            intent.putExtra("photoPath", photoPath);
                            intent.putExtra("nickName", talkerName);
                            intent.putExtra("type", 2);
                            intent.setClass(activity, PhotoViewDetailActivity.class);
                            activity.startActivity(intent);
                        }
                    }
                }
            });

    }

    /**
     * Derives a display box from the EXIF width and height, bounded by maxWidth on the long side
     * and minHeight on the short side, and applies it to both the image and its background.
     * Without positive EXIF dimensions the box is a maxWidth square with FIT_CENTER. Ratios are
     * computed in float and truncated by the int cast.
     */
    private void adjustImageSize(ImageView rightImg, View bgView, Photo photo) {
        int width = 0;
        int height = 0;
        ExifInfo exifInfo = photo.getExifInfo();
        Context context = XApplication.getContext();
        Resources resources = context.getResources();
        int maxWidth = resources.getDimensionPixelOffset(R.dimen.dimen_450);
        int minHeight = resources.getDimensionPixelOffset(R.dimen.dimen_225);
        if (exifInfo != null) {
            width = exifInfo.getWidth();
            height = exifInfo.getHeight();
        }
        NeoLog.info("WorkingMessageListAdapter", "orign width=" + width + ";height=" + height);
        ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
        if (width > 0 && height > 0) {
            // Landscape or square: a width at or above maxWidth is scaled to maxWidth, and if the
            // height then falls under minHeight it is raised and cropped. With maxWidth 400 and
            // minHeight 200, 800x600 becomes 400x300 FIT_CENTER and 1600x400 becomes 400x200
            // CENTER_CROP. A width under minHeight is scaled so the height is minHeight, e.g.
            // 150x100 becomes 300x200; widths between the bounds are kept.
            if (width >= height) {
                if (width >= maxWidth) { // 长图
                    height = (int) ((float) maxWidth / width * height);
                    if (height < minHeight) {
                        width = maxWidth;
                        scaleType = ImageView.ScaleType.CENTER_CROP;
                        height = minHeight;
                    } else {
                        width = maxWidth;
                    }
                } else if (width < minHeight) {
                    width = (int) ((float) minHeight / height * width);
                    if (width > maxWidth) {
                        width = maxWidth;
                        scaleType = ImageView.ScaleType.CENTER_CROP;
                    }
                    height = minHeight;
                }
            } else {
                // Portrait follows the same rules with the axes swapped: height is bounded by
                // maxWidth and width raised to minHeight. With the same bounds, 300x1200 becomes
                // 200x400 CENTER_CROP and 100x150 becomes 200x300.
                if (height >= maxWidth) { // 长图
                    width = (int) ((float) maxWidth / height * width);
                    if (width < minHeight) {
                        scaleType = ImageView.ScaleType.CENTER_CROP;
                        width = minHeight;
                    }
                    height = maxWidth;
                } else if (height < minHeight) {
                    height = (int) ((float) minHeight / width * height);
                    if (height > maxWidth) {
                        scaleType = ImageView.ScaleType.CENTER_CROP;
                        height = maxWidth;
                    }
                    width = minHeight;
                }
            }

        } else {
            width = maxWidth;
            height = maxWidth;
        }
        NeoLog.info("WorkingMessageListAdapter", "width=" + width + ";height=" + height);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        rightImg.setLayoutParams(params);
        rightImg.setScaleType(scaleType);
        // The background gets its own LayoutParams of the same size so it stays matched to the
        // image box.
        bgView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
    }

    /**
     * Formats a millisecond timestamp as yyyy-MM-dd HH:mm:ss in the default time zone and returns
     * null if formatting throws; only the log lines in bindSendTime use it.
     */
    private String formatTime(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(timestamp);
        String time = null;
        try {
            time = sdf.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Decides whether a row shows its time by comparing it with the next cursor row, which the
     * reversed order places directly above it. The label appears when this message is more than
     * 300000 ms later: 12:06:00 against 12:00:00 differs by 360000 and shows it, while exactly
     * five minutes apart hides it. The cursor's last row, shown at the top, has no neighbor and
     * always shows its time. This moves the shared cursor, so callers must not read it afterwards.
     */
    private void bindSendTime(TextView sendTime, Cursor cursor, WorkingMessage workingMessage) {
        NeoLog.error("worktime", "current time is:" + formatTime(workingMessage.getDate()));
        NeoLog.error("worktime", "current content is:" + workingMessage.getSnippet());
        if (cursor.moveToNext()) {
            Context context = sendTime.getContext();
            WorkingMessage current = MessageDao.messageFromCursor(context, cursor, user);
            NeoLog.error("worktime", "current2 time is:" + formatTime(workingMessage.getDate()));
            NeoLog.error("worktime", "previous time is:" + formatTime(current.getDate()));
            NeoLog.error("worktime", "delta time is:" + ((workingMessage.getDate() - current.getDate()) / 1000L) + " second");
            // show the time only when more than 5 minutes passed since the previous message
            if (workingMessage.getDate() - current.getDate() > 300000L) {
                NeoLog.error("worktime", "delta time is more than 5 minutes");
                sendTime.setVisibility(View.VISIBLE);
                sendTime.setText(DateFormatter.formatDateTime(context, workingMessage.getDate()));
            } else {
                NeoLog.error("worktime", "delta time is less than 5 minutes");
                sendTime.setVisibility(View.GONE);
            }

        } else {
            NeoLog.error("worktime", "previous is null, current is last");
            sendTime.setVisibility(View.VISIBLE);
            sendTime.setText(DateFormatter.formatDateTime(sendTime.getContext(), workingMessage.getDate()));
        }
    }

    /**
     * Every row inflates the same item layout holding both halves; attachToRoot is false because
     * the list view adds the row itself.
     */
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.working_message_item, parent, false);
    }

    @Override
    protected void onContentChanged() {
        NeoLog.error("WorkingMessageListActivity", "----------------->Adapter onContentChanged");
        if (getCursor() != null && !getCursor().isClosed() && contentChangeListener != null) {
            contentChangeListener.onChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        position = getCount() - position - 1;
        int direction = getDirection((Cursor) getItem(position));

        switch (direction) {
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return 1;
        }
    }

    /**
     * Reads the is_come integer from the cursor's current row, where getItem has just placed it.
     */
    private int getDirection(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("is_come"));
    }

    /**
     * Moves the shared cursor to its last row and returns msg_id, or 0 when there is no cursor or
     * it is empty; with the reversed display this is the row shown at the top.
     */
    public int getLastMsgId() {
        if (cursor != null && cursor.moveToLast()) {
            return cursor.getInt(cursor.getColumnIndex("msg_id"));
        }
        return 0;
    }

    /**
     * Same as getLastMsgId but for the cursor's first row, which is shown at the bottom of the
     * list.
     */
    public int getFirstMsgId() {
        if (cursor != null && cursor.moveToFirst()) {
            return cursor.getInt(cursor.getColumnIndex("msg_id"));
        }
        return 0;
    }

    /**
     * Returns the first row's _id column rather than msg_id, with the same 0 fallback.
     */
    public int getFirstId() {
        if (cursor != null && cursor.moveToFirst()) {
            return cursor.getInt(cursor.getColumnIndex("_id"));
        }
        return 0;
    }

    /**
     * Callback fired from onContentChanged in place of the adapter's own requery.
     */
    public interface ContentChangeListener {
        public void onChanged();
    }
}
