/*
 * Feeds a list view with one row per MediaBucket, showing the bucket's name, its item count and a
 * thumbnail loaded asynchronously from the bucket's media path. Rows are recycled through a
 * ViewHolder kept in each row view's tag. A tap on a row reports the bucket's name and id to the
 * listener given to setClickListener, which is read only at click time and so may be set after the
 * adapter is attached.
 */
package cn.dradaria.neoshare.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.utils.imageloader.LoadCallback;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.List;

public class AlbumListAdapter2 extends BaseAdapter
{

	private Context context;
	private List<MediaBucket> buckets;
	/**
	 * Null until setClickListener is called, and clicks are ignored while it is null.
	 */
	private AlbumClickListener clickListener;

	public AlbumListAdapter2(Context context, List<MediaBucket> buckets)
	{
		this.context = context;
		this.buckets = buckets;
	}

	@Override
	public int getCount()
	{
		// A null bucket list counts as empty, so the list shows no rows instead of failing.
		return buckets == null ? 0 : buckets.size();
	}

	@Override
	public Object getItem(int position)
	{
		return buckets.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		LogUtil2.logDebugTag("AlbumListAdapter", "getView,position="+position);
		ViewHolder holder;
		// Inflation and the three findViewById lookups happen once per row view; a recycled view
		// reuses the holder stored in its tag.
		if (convertView == null)
		{
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_item_album, null);
			holder.thumbnail = (ImageView) convertView
					.findViewById(R.id.image_view);
			holder.albumName = (TextView) convertView
					.findViewById(R.id.album_name);
			holder.albumCount = (TextView) convertView
					.findViewById(R.id.album_count);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		final MediaBucket bucket = buckets.get(position);

		// The listener is replaced on every bind so that a recycled row reports the bucket it now
		// shows, not the one it was first created for.
		convertView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CrashTrail.getInstance().onClickEventEnter(v, AlbumListAdapter2.class);
				if (clickListener != null)
				{
					clickListener.onAlbumClick(bucket.getBucketName(),
							bucket.getBucketId());
				}
			}
		});
		holder.albumName.setText(bucket.getBucketName());
		holder.albumCount.setText(String.valueOf(bucket.getCount()));
		LogUtil2.logDebugTag("AlbumListAdapter", "album count ="+bucket.getCount()+";album name="+bucket.getBucketName());
		NeoLog.info("AlbumListAdapter", "getView:" + bucket.getBucketMediaPath());

		// Final copy of the holder so the anonymous load callback can reach its thumbnail.
		final ViewHolder holderRef = holder;
		ImageLoader.INSTANCE.displayImage(context, holder.thumbnail, bucket.getBucketMediaPath(),
				ImageOptions.defaultOptions(), new LoadCallback()
				{
					// The default picture is shown while loading, so a recycled row does not keep
					// showing a previous bucket's image in the meantime.
					@Override
					public void onStart2()
					{
						holderRef.thumbnail
								.setImageResource(R.drawable.default_pic);
					}

					@Override
					public void onResourceReady(Object object)
					{
					}

					// On a failed load the default picture remains the row's final image.
					@Override
					public void onFailure(Exception e)
					{
						holderRef.thumbnail
								.setImageResource(R.drawable.default_pic);
					}
				});
		return convertView;
	}

	/**
	 * Holds the row's three views, looked up once when the row is inflated.
	 */
	private class ViewHolder
	{
		public ImageView thumbnail;
		public TextView albumName;
		public TextView albumCount;
	}

	public void setClickListener(AlbumClickListener clickListener)
	{
		this.clickListener = clickListener;
	}

	public interface AlbumClickListener
	{
		public void onAlbumClick(String albumName, int bucketId);
	}

}
