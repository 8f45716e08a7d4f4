/*
 * Binds SystemMessage objects to list rows. getView reuses rows through a SystemMsgViewHolder kept
 * in the view tag and clears old images. bindItem then shows a fixed notice icon, the text, an
 * optional digest with highlighted topics, a publish time, an optional thumbnail and, for some
 * sub-type and status pairs, an action button. The button either opens profile settings for the
 * current account or calls the JumpClickListener registered through setJumpClickListener, so that
 * listener must be set before such a button is tapped.
 */
package cn.dradaria.neoshare.message.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.message.model.SystemMessage;
import cn.dradaria.neoshare.profile.view.ProfileSettingActivity;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DateUtils2;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.CustomTextView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.ArrayList;

public class SystemMsgAdapter extends BaseAdapter {
    ArrayList<SystemMessage> messages;
    Context context;
    LayoutInflater inflater;
    /**
     * Stays null until setJumpClickListener is called; a tap that needs it then only logs an
     * error.
     */
    JumpClickListener jumpListener;

    public interface JumpClickListener {
        void onJumpClick();
    }

    public SystemMsgAdapter(Context context,
            ArrayList<SystemMessage> messages) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.messages = messages;
    }
    
    public void setJumpClickListener(JumpClickListener listener) {
        this.jumpListener = listener;
    }

    @Override
    public int getCount() {
        int selectedImageNum = 0;
        if (messages != null) {
            selectedImageNum = messages.size();
        }
        return selectedImageNum;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed as an Integer, not the SystemMessage at that
        // position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SystemMsgViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.system_msg_list_item, null);
            holder = new SystemMsgViewHolder();
            holder.icon = (ImageView) convertView
                    .findViewById(R.id.news_photo);
            holder.content = (CustomTextView) convertView
                    .findViewById(R.id.news_content);
            holder.uriContent = (TextView) convertView.findViewById(R.id.news_uri_content);
            holder.time = (TextView) convertView.findViewById(R.id.news_time);
            holder.photo = (ImageView) convertView
                    .findViewById(R.id.associated_photo);
            holder.topicButton = (TextView) convertView.findViewById(R.id.topic_msg_btn);
            convertView.setTag(holder);
        } else {
            holder = (SystemMsgViewHolder) convertView.getTag();
        }

        final SystemMessage message = messages.get(position);
        // Reused rows still hold the previous message's images, so both are cleared before
        // binding.
        holder.icon.setImageBitmap(null);
        
        holder.photo.setImageBitmap(null);
        
        bindItem(holder, message);
        
        return convertView;
    }

    private void bindItem(SystemMsgViewHolder holder, final SystemMessage message){
        // Every row gets the same notice icon and any click listener on it is removed, so tapping
        // the icon does nothing.
        holder.icon.setImageResource(R.drawable.notice_icon);
        holder.icon.setOnClickListener(null);
        
        holder.content.setText(message.getText());
        
        // The digest shows only when it is non-empty and the sub-type is not 11.
        if (!TextUtils.isEmpty(message.getMsgDigest()) && message.getSubType() != 11) {
            holder.uriContent.setVisibility(View.VISIBLE);
            holder.uriContent.setText(message.getMsgDigest());
            // highlightTopics reads the text already on the view, so the plain setText above must
            // run first; its result then replaces that text.
            holder.uriContent.setText(CommonUtils.highlightTopics(holder.uriContent));
        } else {
            holder.uriContent.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(message.getTime())) {
            String timeText = DateUtils2.formatPublishTimeText(message.getTime(), context);
            holder.time.setText(timeText);
        } else {
            // Cleared explicitly so a reused row does not keep the previous message's time.
            holder.time.setText("");
        }
        
        String url = message.getThumbUrl();
        // The thumbnail is hidden when the URL is null or empty and loaded otherwise.
        if (!TextUtils.isEmpty(url)) {
            holder.photo.setVisibility(View.VISIBLE);
            ImageLoader.INSTANCE.displayImage(
                    context, holder.photo, url, ImageOptions.configOptions(null), null);
        } else {
            holder.photo.setVisibility(View.GONE);
        }
        
        // The button is chosen by sub-type and status. Sub-type 9 with status 3 or 5 shows one of
        // two labels, sub-type 8 shows a label only for status 3, and every other pair hides the
        // button.
        if(message.getSubType()==9){
            if(message.getStatus()==3){
                holder.topicButton.setVisibility(View.VISIBLE);
                holder.topicButton.setText(R.string.complete_info);
            }else if(message.getStatus()==5){
                holder.topicButton.setVisibility(View.VISIBLE);
                holder.topicButton.setText(R.string.see_award);
            }else{
                holder.topicButton.setVisibility(View.GONE);
            }
            holder.topicButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, SystemMsgAdapter.class);
                    // The status is checked again at tap time, on the same message captured when
                    // the row was bound.
                    if(message.getStatus()==3){
                        Intent intent = new Intent();
                        intent.setClass(XApplication.getContext(), ProfileSettingActivity.class);
                        // The settings screen gets the current account's uid under "userId", read
                        // through the application context, and is started from the adapter's
                        // context.
                        intent.putExtra("userId", AccountPrefs.getAppUid(XApplication.getContext()));
                        context.startActivity(intent);
                    }else if(message.getStatus()==5){
                        // Status 5 hands the jump to the registered listener; with none set, the
                        // tap is only logged.
                        if (jumpListener != null) {
                            jumpListener.onJumpClick();
                        } else {
                            NeoLog.error("jumpClickListener is null");
                        }
                    }
                }
            });
        }else if (message.getSubType()==8){
            if(message.getStatus()==3){
                holder.topicButton.setVisibility(View.VISIBLE);
                holder.topicButton.setText(R.string.complete_info);
            }else{
                holder.topicButton.setVisibility(View.GONE);
            }
            holder.topicButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, SystemMsgAdapter.class);
                    if(message.getStatus()==3){
                        Intent intent = new Intent();
                        intent.setClass(XApplication.getContext(), ProfileSettingActivity.class);
                        intent.putExtra("userId", AccountPrefs.getAppUid(XApplication.getContext()));
                        context.startActivity(intent);
                    }
                }
            });
        }else{
            holder.topicButton.setVisibility(View.GONE);
        }
    }
    
    
    /**
     * Child views are looked up once per inflated row and kept in its tag.
     */
    class SystemMsgViewHolder {
        ImageView icon;
        CustomTextView content;
        TextView uriContent;
        TextView time;
        ImageView photo;
        TextView topicButton;
    }
}
