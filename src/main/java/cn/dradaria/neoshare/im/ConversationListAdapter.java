/*
 * Binds conversation rows from a database cursor into list items. newView inflates a row and
 * stores a ViewHolder as its tag. bindView turns the current cursor row into a Conversation, then
 * fills the name, avatar level and image, a smiley-rendered preview and an unread badge. Each
 * ViewHolder remembers the last conversation and highest message id it showed, and bindView uses
 * them to decide whether to refresh the badge. Content changes on the cursor go to an optional
 * ChangeListener instead of being handled here.
 */
package cn.dradaria.neoshare.im;

import android.content.Context;
import android.database.Cursor;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.service.db.ConversationDao;
import cn.dradaria.neoshare.sharesdk.neoshare.NeoShareToMsg;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.SmileyUtils;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.CustomTextView;

public class ConversationListAdapter extends CursorAdapter {
    private Context context;
    private ChangeListener changeListener;
    
    /**
     * Told when the cursor reports changed content while it is still open; whoever registers it
     * decides how to refresh.
     */
    public interface ChangeListener {
        public void onChanged();
    }

    public ConversationListAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
    }

    public class ViewHolder {
        public CircleView photoView;
        public TextView fromView;
        public ImageView newHintView;
        public CustomTextView bodyView;
        public FrameLayout unreadLayout;
        public TextView unreadCountView;
        /**
         * Highest message id from the previous bind of this row view; starts at -1 from newView.
         */
        public int lastMaxMsgId;
        public Conversation lastMessage;
    }

    @Override
    public void bindView(View convertView, Context context, Cursor cursor) {
        if (convertView != null) {
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            if (viewHolder != null) {
                LogUtil2.logDebugTag("ConversationListAdapter", "bind View");

                // Reads the row the cursor is positioned on; the talker must be non-null, since
                // its fields are read right below.
                Conversation conversation = ConversationDao.fromCursor(this.context, cursor);
                NeoLog.debug("ConversationListAdapter", "Conversation:" + conversation.toString());
                User talker = conversation.getTalker();
                viewHolder.fromView.setText(talker.getDisplayName());
                viewHolder.photoView.setLevel(talker.getLevel());
                ImageLoader.INSTANCE.displayImage(this.context, viewHolder.photoView, talker.getAvatarUrl(), ImageOptions.avatarOptions(), null);
                
                // A snippet that parses as a shared-content uri shows its short title instead of
                // the raw text. Either way, emoticons become codes so replaceSmileys can draw them
                // at the body's text size.
                NeoShareToMsg msg = NeoShareToMsg.parseUri(conversation.getSnippet());
                String text = "";
                if(msg != null) {
                	text = NeoShareToMsg.getShortTitle(msg);
                	text= SmileyUtils.emoticonsToCodes(text);
                } else {
                	text= SmileyUtils.emoticonsToCodes(conversation.getSnippet());
                }
                SpannableString span = SmileyUtils.replaceSmileys(this.context, new SpannableString(text), (int)viewHolder.bodyView.getTextSize());
                
                viewHolder.bodyView.setText(span);
                
                if (conversation.getUnreadCount() > 0) {
                    // For a fresh row view or a different session, the badge is shown with the
                    // current count.
                    if (viewHolder.lastMessage == null || conversation.getSessionId() != viewHolder.lastMessage.getSessionId()) {
                        viewHolder.unreadLayout.setVisibility(View.VISIBLE);
                        viewHolder.unreadCountView.setText(formatUnreadCount(conversation.getUnreadCount()));
                    } else if (conversation.getMaxMsgId() >= viewHolder.lastMaxMsgId) {
                        viewHolder.unreadLayout.setVisibility(View.VISIBLE);
                        viewHolder.unreadCountView.setText(formatUnreadCount(conversation.getUnreadCount()));
                    }
                } else {
                    viewHolder.unreadLayout.setVisibility(View.GONE);
                }
                // Recorded after every bind, including unread 0, so the next bind of this view
                // compares against this one.
                viewHolder.lastMaxMsgId = conversation.getMaxMsgId();
                viewHolder.lastMessage = conversation;
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LogUtil2.logDebugTag("ConversationListAdapter", "new View,cursor count=" + cursor.getCount());
        ViewHolder viewHolder = new ViewHolder();
        LayoutInflater inflater = LayoutInflater.from(this.context);
        // Inflated with no parent, so the root layout_ attributes in the item xml are not applied.
        View convertView = inflater.inflate(R.layout.conversation_list_item, null);
        viewHolder.photoView = (CircleView) convertView.findViewById(R.id.photo);
        viewHolder.fromView = (TextView) convertView.findViewById(R.id.from);
        viewHolder.bodyView = (CustomTextView) convertView.findViewById(R.id.body);
        viewHolder.newHintView = (ImageView) convertView.findViewById(R.id.newhint);
        viewHolder.unreadLayout = (FrameLayout) convertView.findViewById(R.id.message_num_layout);
        viewHolder.unreadCountView = (TextView) convertView.findViewById(R.id.message_num);
        viewHolder.lastMaxMsgId = -1;
        convertView.setTag(viewHolder);
        return convertView;
    }

    /**
     * Caps the badge text at two digits: 7 gives "7", 150 gives "99".
     */
    private String formatUnreadCount(int unreadCount) {
        if (unreadCount > 99) {
            return "99";
        }
        return String.valueOf(unreadCount);
    }

    /**
     * Replaces the CursorAdapter behaviour without calling super, so nothing here requeries. The
     * listener, if set, is told only while the cursor exists and is open.
     */
    @Override
    protected void onContentChanged() {
        if (getCursor() != null && !getCursor().isClosed()) {
            if (changeListener != null) {
                changeListener.onChanged();
            }
        }
    }
    
    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }
}
