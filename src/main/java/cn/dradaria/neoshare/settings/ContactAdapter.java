/*
 * Binds ContactEntry rows to contact_item views and acts on each row by its follow state: state 1
 * or 3 opens a confirmation dialog that leads to an unfollow request, state 0 sends a follow
 * request, and any other state prepares an SMS invitation. Follow and unfollow mark the entry as
 * loading and call notifyDataSetChanged so getView shows a spinner; the network callback clears
 * the flag and refreshes again. Callbacks index the shared list by the position captured at click
 * time, so the list must keep its order until they return.
 */
package cn.dradaria.neoshare.settings;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.feed.UserFollowManager;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.utils.MyDialogFragment;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.List;

public class ContactAdapter extends BaseAdapter implements SectionIndexer {
    /**
     * Action codes passed to dispatchAction; FOLLOW_USER goes straight to a request, UNFOLLOW_USER
     * goes through a confirmation dialog first.
     */
    private static final int UNFOLLOW_USER = 0;
    private static final int FOLLOW_USER = 1;
    private List<ContactEntry> contacts = null;
    private Context context;
    /**
     * Set by the last invite click and read only by sendInviteSms, so the number survives the
     * asynchronous permission request.
     */
    private String smsNumber;

    
    /**
     * One listener is shared by every row; it finds its row through the Integer position that
     * getView stores as the view's tag.
     */
    private View.OnClickListener inviteClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view) {
            CrashTrail.getInstance().onClickEventEnter(view, ContactAdapter.class);
        	 int position = (Integer) view.getTag();
             ContactEntry entry = contacts.get(position);
             int followState = entry.getFollowState();
             String userId = entry.getUserId();
             // States 1 and 3 both lead to unfollow, state 0 to follow, and every other value,
             // including the entry default of 2, to the SMS invite.
             if (followState == 1
                 || followState == 3) {
                 dispatchAction(userId, UNFOLLOW_USER, position);
             } else if (followState == 0) {
                 dispatchAction(userId, FOLLOW_USER, position);
             } else {
                 // The entry's nickname field is what is used as the SMS address here.
                 smsNumber = entry.getNickname();
                 int hasPermission = ContextCompat.checkSelfPermission(ContactAdapter.this.context,
                         Manifest.permission.SEND_SMS);
                 if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                     sendInviteSms();
                 } else {
                     // This needs the context to be an Activity. Nothing is sent on this path;
                     // smsNumber stays set, so a later call to sendInviteSms after the grant sends
                     // to this same contact.
                     ActivityCompat.requestPermissions((Activity) ContactAdapter.this.context,
                             new String[]{Manifest.permission.SEND_SMS}, 103);
                 }
             }
        }
    };
    /**
     * Keeps the caller's list itself, so later changes the caller makes to it show up after
     * notifyDataSetChanged.
     */
    public ContactAdapter(Context context, List<ContactEntry> list) {
        this.context = context;
        contacts = list;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position, so it changes if the list is reordered.
        return position;
    }
   
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactViewHolder holder = null;
        // Standard holder pattern: views are looked up once per inflated row and cached in the
        // tag, then reused when the ListView recycles the row.
        if (convertView == null)
        {
            holder = new ContactViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.contact_item, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.contact_name_id);
            holder.followStatusView = (ImageView) convertView.findViewById(R.id.follow_add_status);
            holder.inviteButton = (ImageView) convertView.findViewById(R.id.follow_add);
            holder.followLayout = convertView.findViewById(R.id.follow_ll);
            holder.inviteTextView = (TextView) convertView.findViewById(R.id.invite_tv);
            holder.phoneView = (TextView) convertView.findViewById(R.id.contact_phone_id);
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }

        ContactEntry entry = contacts.get(position);
        // A null or empty phone shows as an empty string rather than leaving the recycled view's
        // old text.
        String phoneNumber = "";
        if(!TextUtils.isEmpty(entry.getPhone())){
            phoneNumber =  entry.getPhone();
        } 
        String nickName = entry.getName();
        holder.nameView.setText(nickName);
        holder.phoneView.setText(phoneNumber);
        String uid = AccountPrefs.getAppUid(context);
        String userId = entry.getUserId();
        // The signed-in user's own row gets no follow control; a null userId always falls to the
        // else branch.
        if(userId != null && userId.equals(uid)){
            holder.followLayout.setVisibility(View.GONE);
            holder.inviteTextView.setVisibility(View.GONE);
            
        }else{
            holder.followLayout.setVisibility(View.VISIBLE);
            // While a request is pending, the button is INVISIBLE, so it keeps its space, and the
            // spinner animates in its place; the row gets no new tag or listener during that bind.
            if (entry.isLoading()) {
                holder.inviteButton.setVisibility(View.INVISIBLE);
                holder.followStatusView.setVisibility(View.VISIBLE);
                holder.followStatusView.startAnimation(AnimationUtils.loadAnimation(context,
                        R.anim.comment_sending));
                holder.inviteTextView.setVisibility(View.GONE);
            } else {
                holder.followStatusView.clearAnimation();
                holder.followStatusView.setVisibility(View.GONE);
                holder.inviteButton.setVisibility(View.VISIBLE);
                
                // The tag is rewritten on each non-loading bind so a recycled row always reports
                // its current position to inviteClickListener.
                holder.followLayout.setTag(position);
                holder.followLayout.setOnClickListener(inviteClickListener) ;
                
                // Icons match the click handling: 1 shows followed, 0 not followed, 3 mutual; any
                // other state hides the button and shows the invite text instead.
                int followState = entry.getFollowState();
                if (followState == 1) {
                    holder.inviteTextView.setVisibility(View.GONE);
                    holder.inviteButton.setImageResource(R.drawable.has_followed);
                } else if (followState == 0) {
                    holder.inviteTextView.setVisibility(View.GONE);
                    holder.inviteButton.setImageResource(R.drawable.un_followed);
                } else if(followState == 3){
                    holder.inviteTextView.setVisibility(View.GONE);
                    holder.inviteButton.setImageResource(R.drawable.btn_follow_mutual);
                }else{
                    holder.inviteTextView.setVisibility(View.VISIBLE);
                    holder.inviteButton.setVisibility(View.GONE);
                }
            }
        }

        return convertView;
    }

    private static final class ContactViewHolder {
        private TextView nameView;
        private TextView phoneView;
        private ImageView inviteButton;
        private ImageView followStatusView;
        private View followLayout;
        private TextView inviteTextView;
    }

    /**
     * Marks the row loading and redraws before the request starts, so the spinner appears at once;
     * both callbacks clear the flag again.
     */
    private void follow(String id, final int position) {
        contacts.get(position).setLoading(true);
        notifyDataSetChanged();
        UserFollowManager manager = new UserFollowManager(id, context);
        manager.followUser(new ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                User user = (User) obj;
                onFollowResult(user);
            }

            public void onFollowResult(User user) {
                if (user != null) {
                    // Falls back to 1 if the returned relation does not parse. For example, "3"
                    // sets state 3 (mutual icon), while an unparsable value throws before UserDao
                    // is updated and leaves the row at state 1.
                    int relation = 1;
                    try {
                        relation = Integer.parseInt(user.getRelation());
                        UserDao.updateRelation(XApplication.getContext(), user.getUserId(),user.getRelation());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    contacts.get(position).setFollowState(relation);
                    // Sent only when a user came back, so other screens can reload profile counts.
                    context.sendBroadcast(new Intent(
                            "REFRESH_PROFILE_INFO"));
                }
                // Runs for a null user too, so the spinner never stays on after a reply.
                contacts.get(position).setLoading(false);
                notifyDataSetChanged();
            }

            @Override
            public void onFail(NetworkException error) {
                contacts.get(position).setLoading(false);
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Called only from the confirmation dialog's OK button; on success the row drops to state 0,
     * so it shows the follow icon again.
     */
    private void unfollow(String id, final int position) {
        contacts.get(position).setLoading(true);
        notifyDataSetChanged();
        UserFollowManager manager = new UserFollowManager(id, context);
        manager.unfollowUser(new ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                Integer result = (Integer) obj;
                onUnfollowResult(result);
            }

            public void onUnfollowResult(Integer result) {
                // Only a result of 1 counts as success; any other value leaves the follow state
                // and the database unchanged and just stops the spinner.
                if (result == 1) {
                    contacts.get(position).setFollowState(0);
                    UserDao.updateRelation(XApplication.getContext(), contacts.get(position).getUserId(),"0");
                    context.sendBroadcast(new Intent("REFRESH_PROFILE_INFO"));
                }
                contacts.get(position).setLoading(false);
                notifyDataSetChanged();
            }

            @Override
            public void onFail(NetworkException error) {
                contacts.get(position).setLoading(false);
                notifyDataSetChanged();
            }
        });
    }

    private void dispatchAction(String userId, int action, int position) {
        switch (action) {
            case FOLLOW_USER:
                follow(userId, position);
                break;
            case UNFOLLOW_USER:
                 showInviteDialog(userId, position);
                break;
            default:
                break;
        }
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the character code of the sort key's first character as it stands; a key
        // starting with "B" gives section 66.
        return contacts.get(position).getSortKey().charAt(0);
    }

    @Override
    public int getPositionForSection(int section) {
        // Linear scan for the first entry whose upper-cased first character equals the section;
        // returns -1 when none matches, such as for an empty list.
        for (int i = 0; i < getCount(); i++) {
            String sortKey = contacts.get(i).getSortKey();
            char firstChar = sortKey.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Object[] getSections() {
        // No section objects are supplied, so any fast-scroll overlay gets no section labels.
        return null;
    }

    /**
     * Replaces any fragment already tagged "dialog" by detaching it in the same transaction, so
     * two confirmation dialogs are never stacked.
     */
    private void showInviteDialog(String userId, int position) {
        Activity parentActivity = (Activity) context;
        FragmentTransaction transaction = parentActivity.getFragmentManager().beginTransaction();
        Fragment prev = parentActivity.getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            transaction.detach(prev);
        }
        // With the back stack entry, pressing Back removes the dialog and reverses this
        // transaction.
        transaction.addToBackStack(null);
        InviteDialogListener listener = new InviteDialogListener(userId, position);
        // The same listener is passed for both buttons; it reacts only to the OK button id.
        MyDialogFragment dialog = MyDialogFragment.newInstance(R.string.sure_cancel_follow_msg,
                R.string.sure_ok, R.string.cancel, listener,
                listener);

        dialog.show(transaction, "dialog");
    }

    /**
     * Does nothing until an invite click has set smsNumber.
     */
    public void sendInviteSms() {
        if (smsNumber != null) {
            String message = context.getString(R.string.send_sms_message);
            String url = "http://url.cn/LMEZVY";
            // The string resource takes two format arguments: the fixed share address and the
            // signed-in user's nickname.
            message = String.format(message, url, AccountPrefs.getNickName(context));
            try {
                Intent intent = null;
                // From KitKat on, SENDTO with an smsto: URI is used and pinned to the default SMS
                // app when one is set; without one, the system chooses a handler.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    String defaultApplication = Telephony.Sms.getDefaultSmsPackage(context);
                    intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(smsNumber)));
                    intent.putExtra("sms_body", message);
                    if (defaultApplication != null) {
                        intent.setPackage(defaultApplication);
                    }
                } else {
                    // Before KitKat, the address and body go in as extras on a VIEW intent typed
                    // for the messaging app.
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.putExtra("address", smsNumber);
                    intent.putExtra("sms_body", message);
                    intent.setType("vnd.android-dir/mms-sms");
                }
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Holds the userId and row position from the click, so the unfollow targets the row that
     * opened the dialog.
     */
    @Instrumented
    private class InviteDialogListener implements View.OnClickListener {

        private String userId;
        private int position;

        public InviteDialogListener(String userId, int position) {
            this.userId = userId;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            CrashTrail.getInstance().onClickEventEnter(v, ContactAdapter.class);
        	// Only the OK button starts the unfollow; a cancel click matches no case and does
        	// nothing here.
        	switch (v.getId()) {
                case R.id.dialog_button_ok:
                    unfollow(userId, position);
                    break;
            }
        }
    }
}
