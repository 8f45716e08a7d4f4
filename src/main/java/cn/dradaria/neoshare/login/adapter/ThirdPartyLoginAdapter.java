/*
 * Shows three third-party login entries, pairing each adapter position with a fixed icon and label
 * resource. Tapping an icon turns the position into a platform key string and passes it to the
 * ThirdPartyLoginListener given at construction. The first entry first checks that the WXApi app
 * is installed and shows a toast when it is not.
 */
package cn.dradaria.neoshare.login.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.wxapi.WXApi;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

public class ThirdPartyLoginAdapter extends BaseAdapter {
	
	/**
	 * Indexed by adapter position, and its length sets getCount, so positions 0, 1 and 2 match the
	 * three cases of the click switch.
	 */
	private int[] iconResIds;
	private int[] labelResIds;
	/**
	 * Read from a string-array resource and used only as the upper bound of the position check in
	 * getView, so it needs at least as many entries as iconResIds for every row to be bound.
	 */
	private String[] labels;
	private Context context;
	/**
	 * May be null, in which case notifyThirdPartyLogin drops every click.
	 */
	private ThirdPartyLoginListener listener;
	
    public ThirdPartyLoginAdapter(Context context, ThirdPartyLoginListener listener) {   
		this.context = context;
		this.listener = listener;
		iconResIds = new int[] {
				R.drawable.wx_login,
				R.drawable.weibo_login,
				R.drawable.qq_login
		};
		
		labelResIds = new int[] {
				R.string.wechart_login,
				R.string.weibo_login,
				R.string.qq_login
		};
		
		labels = context.getResources().getStringArray(R.array.login_text_array);
	}
    
    @Override
    public int getCount() {
        return iconResIds.length;
    }

    @Override
    public Object getItem(int position) {
        // No item object is exposed, so callers work with the position alone.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	// The holder is cached in the view's tag so that recycled rows skip the findViewById
    	// lookups.
    	ViewHolder holder = null;
        if (convertView == null) {
        	convertView = LayoutInflater.from(context).inflate(R.layout.login_account_item, null);
        	holder = new ViewHolder();
        	holder.icon = (ImageView) (convertView.findViewById(R.id.third_part_img));
        	holder.label = (TextView) (convertView.findViewById(R.id.third_part_tv));
        	convertView.setTag(holder);
        } else {
        	holder = (ViewHolder) convertView.getTag();
        }
        
        // A row whose position is outside labels keeps whatever icon, text and click listener its
        // recycled view last had.
        if (position > -1 && position < labels.length) {
        	holder.icon.setImageResource(iconResIds[position]);
        	holder.label.setText(labelResIds[position]);
        	// A new listener is attached on each bind so that the captured final position matches
        	// the row now shown.
        	holder.icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CrashTrail.getInstance().onClickEventEnter(v, ThirdPartyLoginAdapter.class);
					switch (position) {
						case 0:
							// Without the app installed, only a toast appears and the listener is
							// not called.
							if (WXApi.INSTANCE.isWXAppInstalled()) {
								notifyThirdPartyLogin("wechat");
							} else {
								ToastUtil.showToast(R.string.wechat_not_install);
							}
							
							break;
							
						case 1:
							notifyThirdPartyLogin("sina_weibo");
							break;
							
						case 2:
							notifyThirdPartyLogin("qq");
							break;
					}
					
				}
			});
        }
        
        return convertView;
    }
    
    /**
     * Every click path passes through here; it does nothing when no listener was supplied.
     */
    private void notifyThirdPartyLogin(String platform) {
    	if (listener != null) {
    		listener.onThirdPartyLogin(platform);
    	}
    }
    
    public interface ThirdPartyLoginListener {
    	void onThirdPartyLogin(String platform);
    }
    
    private class ViewHolder {
    	ImageView icon;
    	TextView label;
    }

}
