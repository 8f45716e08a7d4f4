/*
 * Lists the hot topics passed in the "topic" parcelable list extra as full-width cover images, one
 * row per topic. Tapping a cover logs an event with the 1-based row number and opens
 * HotTopicPhotoActivity with that topic's id and name. TopicAdapter reads the activity's topics
 * field directly and reuses rows through TopicViewHolder tags.
 */
package cn.dradaria.neoshare.discovery;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.stats.Analytics;
import cn.dradaria.neoshare.util.AnalyticsHelper;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase.Mode;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class HottopicListActivity extends AbstractActivity {
    private PullToRefreshListView topicList;
    private ArrayList<Topic> topics;
    private TopicAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// May be null when the extra is absent, which the adapter's count and item lookups treat
    	// as an empty list.
    	topics =getIntent().getParcelableArrayListExtra("topic");
    	setContentView(R.layout.activity_hottopiclist);
    	 topicList = (PullToRefreshListView) findViewById(R.id.topic_list);
    	 // The list only shows the passed-in topics, so neither pull direction is enabled.
    	 topicList.setMode(Mode.DISABLED);
    	 adapter = new TopicAdapter();
         topicList.setAdapter(adapter);
         initViews();
         setTitleResource(R.string.all_topic);
    }
    
    private final class TopicAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return topics == null ? 0 : topics.size();
        }

        @Override
        public Object getItem(int position) {
            return topics == null ? null : topics.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
        	// Called only for positions below getCount, which is 0 when topics is null, so the
        	// list is non-null here.
        	final Topic topic = topics.get(position);
        	TopicViewHolder viewholder = null;
        	
            // A new row is inflated and its three image views are cached in a tag; recycled rows
            // reuse the cached views instead of searching again.
            if (null == convertView) {
            	viewholder = new TopicViewHolder();
                convertView = LayoutInflater.from(HottopicListActivity.this).inflate(R.layout.hottopic_item, null);
                viewholder.cornerImage = (ImageView)convertView.findViewById(R.id.corner_hottopic);
                viewholder.iconImage = (ImageView)convertView.findViewById(R.id.icon_hottopic);
                viewholder.coverImage = (ImageView)convertView.findViewById(R.id.hottopic);
                convertView.setTag(viewholder);
            }else {
            	viewholder = (TopicViewHolder)convertView.getTag();
			}
            
            // Cleared first so a recycled row does not keep showing the previous topic's cover
            // while the new one loads, or when this topic has no cover URL.
            viewholder.coverImage.setImageBitmap(null);
          int width = getResources().getDisplayMetrics().widthPixels;
          // Minimum width is the screen width minus 24 pixels; e.g. a 1080-pixel screen gives
          // 1056, cropped centrally to fill.
          viewholder.coverImage.setMinimumWidth(width -24);
          viewholder.coverImage.setScaleType(ScaleType.CENTER_CROP);
          // A fresh listener is attached on every bind so it captures this row's position and
          // topic, not those of the row the view was recycled from.
          viewholder.coverImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 // The event name appends the 1-based row number, so position 0 is logged with
				 // suffix 1.
				 Analytics.onEvent("HotTopic", Analytics.EVENTS[52]+(position +1));
				 Intent intent = new Intent();
                 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                 intent.setClass(HottopicListActivity.this, HotTopicPhotoActivity.class);
                 intent.putExtra("topic_id", topic.getId());
                 intent.putExtra("topic_name", topic.getName());
                 startActivity(intent);
 				
			}
		});
            // Loading is skipped for a null or empty URL, which leaves the cover cleared above.
            if (!TextUtils.isEmpty(topic.getCoverUrl())) {
               
            	XApplication.getContext();
            	ImageLoader.getInstance().displayImage(topic.getCoverUrl(), viewholder.coverImage,
                        AnalyticsHelper.getDisplayOptions(),null);
			}
            // The decorations are set only once per view; recycled rows already carry them, so the
            // resource is not reapplied on every scroll.
            if (viewholder.cornerImage.getBackground()==null) {
            	viewholder.cornerImage.setBackgroundResource(R.drawable.icon_corner_hottipic);
            }
            if (viewholder.iconImage.getBackground()==null) {
            	viewholder.iconImage.setBackgroundResource(R.drawable.icon_homepage_hottopic);
            }
           
            
            return convertView;
        }
        
    }
    private final class TopicViewHolder{
        ImageView coverImage;
        ImageView cornerImage;
        ImageView iconImage;
    }
}
