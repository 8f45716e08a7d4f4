/*
 * Feeds a list view with news rows, one per MessageItem. getView reuses rows through a
 * NewsViewHolder kept in the view tag and clears leftover images, then bindItem fills in four
 * things: the avatar, a sentence made of the user's nickname plus an action, an elapsed time, and
 * either one feed thumbnail or a horizontal strip of feeds. setLinkedText and applyTextStyle build
 * that sentence in order: emoticons become codes, URLs get colored clickable spans, the nickname
 * is colored and sized, and smiley codes are swapped for images last. Tapping the avatar opens the
 * user's profile, and tapping a single thumbnail opens the feed detail screen.
 */
package cn.dradaria.neoshare.message.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.message.model.MessageItem;
import cn.dradaria.neoshare.message.widget.HorizontalFeedsView;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.utils.LinkSpanHelper;
import cn.dradaria.neoshare.utils.SmileyUtils;
import cn.dradaria.neoshare.utils.DateUtils2;
import cn.dradaria.neoshare.utils.UrlSpan;
import cn.dradaria.neoshare.utils.UrlSpanInfo;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.GridItemView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.ArrayList;
import java.util.List;

public class NewsAdapter extends BaseAdapter {
    private List<MessageItem> messages;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Applied to the thumbnail before each bind; bindItem can still override it once it knows how
     * many feeds the item has.
     */
    private boolean showAssociatedPhoto = true;

    public NewsAdapter(Context context,
            List<MessageItem> messages) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.messages = messages;
    }

    @Override
    public int getCount() {
        // A null list and an empty list both give zero rows, so no row is requested from either.
        int selectedImageNum = 0;
        if (messages != null && messages.size() > 0) {
            selectedImageNum = messages.size();
        }
        return selectedImageNum;
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NewsViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.favnew_news_list_item, null);
            holder = new NewsViewHolder();
            holder.photo = (ImageView) convertView
                    .findViewById(R.id.news_photo);
            holder.content = (TextView) convertView
                    .findViewById(R.id.news_content);
            holder.time = (TextView) convertView
                    .findViewById(R.id.news_time);
            holder.associatedPhoto = (GridItemView) convertView
                    .findViewById(R.id.associated_photo);
            holder.feedsView = (HorizontalFeedsView) convertView
                    .findViewById(R.id.horizontal_feed_view);
            convertView.setTag(holder);
        } else {
            holder = (NewsViewHolder) convertView.getTag();
        }
        final MessageItem item = messages.get(position);
        if(showAssociatedPhoto){
            holder.associatedPhoto.setVisibility(View.VISIBLE);
        }else{
            holder.associatedPhoto.setVisibility(View.GONE);
        }
        // Reused rows still show the previous item's images, so the avatar and thumbnail are
        // cleared before the new ones load.
        holder.photo.setImageBitmap(null);
        holder.associatedPhoto.reset();
        bindItem(holder, item);
        return convertView;
    }

    private void bindItem(NewsViewHolder holder, final MessageItem item){
        // The layout must provide a CircleView at news_photo, or this cast fails.
        CircleView photo = (CircleView)holder.photo;
        photo.setLevel(item.getUser().getLevel());
        ImageLoader.INSTANCE.displayImage(
                context, photo, item.getUser().getAvatarUrl(),
                ImageOptions.avatarOptions(), null);
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, NewsAdapter.class);
                Intent intent = new Intent();
                // Opens the profile by user id, with the identity type value 0 passed as is.
                intent.putExtra("profile_identity_type", 0);
                intent.putExtra("profile_identity_value", item.getUser().getUserId());
                intent.setClass(context, ProfileInfoFragmentActivity.class);
                context.startActivity(intent);
            }
        });

        TextView content = holder.content;
        // Chooses the verb: null feeds give the cancel text, and more than one feed gives the
        // count text, so 3 feeds formats the count string with 3. Zero or one feed keeps the plain
        // like text.
        String action = context.getResources().getString(R.string.news_item_like);
        if (item.getFeeds() == null) {
            // 取消喜欢
            action = context.getResources().getString(R.string.news_item_cancel_like);
        } else if (item.getFeeds().size() > 1) {
            action = String.format(context.getResources().getString(R.string.news_item_like_count), item.getFeeds().size());
        }

        // The trailing space separates the name from the action, and applyTextStyle relies on it.
        // It styles only up to name.length() - 1, so for "Ann " the span covers indices 0 to 3,
        // exactly "Ann".
        String nickName = item.getUser().getNickname() + " ";
        setLinkedText(content, nickName, nickName + action);

        // getDatetime must be a decimal number string, because Long.parseLong throws
        // NumberFormatException otherwise.
        holder.time.setText(DateUtils2.formatElapsedTime(
                Long.parseLong(item.getDatetime()), context));
        ImageView img = holder.associatedPhoto.getThumbnail();
        final List<Feed> feeds = item.getFeeds();
        // Hidden by default so a reused row that showed a strip does not keep it; only the branch
        // for more than one feed shows it again.
        holder.feedsView.setVisibility(View.GONE);
        // With null or empty feeds nothing below runs, and the thumbnail keeps the visibility set
        // in getView.
        if (feeds != null) {
            if (feeds.size() == 1) {
            	holder.feedsView.setVisibility(View.GONE);
            	holder.associatedPhoto.setVisibility(View.VISIBLE);
            	final Feed feed = feeds.get(0);
                if(feed!=null){
                	// The cover loads into the GridItemView's thumbnail, which getView reset
                	// before binding.
                	ImageLoader.INSTANCE.displayImage(context, img, feed.getCoverSource(), ImageOptions.configOptions(null), null);
                	// type 2 is a video feed
                	if ( 2 == feed.getType() ) {
                		holder.associatedPhoto.showVideoIcon();
                	}
                }
                // The listener is set even when the feed is null; the click then opens nothing.
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CrashTrail.getInstance().onClickEventEnter(v, NewsAdapter.class);
                        if (feed != null) {
                            openFeedDetail(feed);
                        }
                    }
                });
            } else if(feeds.size() > 1){
            	holder.feedsView.setVisibility(View.VISIBLE);
            	holder.associatedPhoto.setVisibility(View.GONE);
            	// Both views are toggled together, so an item with several feeds shows the strip
            	// and not the single thumbnail.
            	holder.feedsView.setFeeds(context, item.getFeeds());
            }
        }
    }

    private void openFeedDetail(final Feed feed) {
        Intent i = new Intent();
        i.setClass(context, FeedDetailActivity.class);
        // The detail screen receives the feed's address under "feed_id" along with a fixed source
        // tag.
        i.putExtra("source","message_list");
        i.putExtra("feed_id", feed.getAddress());
        context.startActivity(i);
    }


    private void setLinkedText(TextView svInfo, String name, String content) {

        // 处理文字和表情的展示
        content = SmileyUtils.emoticonsToCodes(content);
        svInfo.setText(content);
        ArrayList<UrlSpanInfo> infos = LinkSpanHelper.parseUrlSpans(content);
        SpannableString spannableString = new SpannableString(content);
        for (UrlSpanInfo info : infos) {
            UrlSpan span = new UrlSpan(info.getUrl());
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#1487cc")), info.getStart(),
                    info.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(span, info.getStart(), info.getEnd(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Setting a movement method lets links respond to taps but also makes the view
            // focusable. Focus is turned back off so the list row itself stays clickable.
            svInfo.setMovementMethod(new LinkMovementMethod());
            svInfo.setFocusable(false);
            svInfo.setText(spannableString);
        }
        // Runs even when there are no URLs, so the nickname style and smiley images are always
        // applied and replace the plain setText above.
        applyTextStyle(svInfo, name, spannableString);
    }

    private void applyTextStyle(TextView svInfo, String name, SpannableString spannableString) {
        // Both spans end at name.length() - 1 to leave out the trailing space added in bindItem.
        // The name is never empty here because it always ends with that space.
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#1a0909")), 0,
                name.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int fontSizeSp = 16; // 昵称的大小为16sp
        spannableString.setSpan(new AbsoluteSizeSpan(fontSizeSp, true), 0,
                name.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Smiley codes are replaced last, scaled to the view's current text size, on top of the
        // spans already set.
        svInfo.setText(SmileyUtils.replaceSmileys(context, spannableString,
                svInfo.getTextSize()));
    }

    /**
     * Child views are looked up once per inflated row and kept in its tag.
     */
    private class NewsViewHolder {
        ImageView photo;
        TextView content;
        TextView time;
        GridItemView associatedPhoto;
        HorizontalFeedsView feedsView;
    }
}
