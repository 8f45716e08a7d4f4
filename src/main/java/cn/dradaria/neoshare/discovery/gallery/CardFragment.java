/*
 * Shows one recommended user as a card: onCreate stores the user and its position from the
 * fragment arguments, and createContentView builds the card view from those stored fields. The
 * card shows name, sign, follower count, a follow button labelled with the position, and up to
 * three of the user's images.
 */
package cn.dradaria.neoshare.discovery.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.base.BaseFragment;
import cn.dradaria.neoshare.Logger;
import cn.dradaria.neoshare.discovery.gallery.model.RecommendUser;
import cn.dradaria.neoshare.discovery.gallery.model.GalleryImage;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.ImageLoaderProvider;
import cn.dradaria.neoshare.view.CircleView;

import java.util.List;

@Deprecated
public class CardFragment extends BaseFragment {

	private RecommendUser recommendUser;
	private int position;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments bundle must hold a parcelable under "user" and an int under "position"; a
		// missing "position" reads as 0, while a missing "user" leaves the field null and
		// createContentView fails at its first use.
		recommendUser = getArguments().getParcelable("user");
		position = getArguments().getInt("position");
	}

	@Override
	protected final View createContentView(LayoutInflater inflater, ViewGroup root) {
		View rootView = inflater.inflate(R.layout.item_discovery_gallery, root,
				false);

		CircleView imagePhoto = (CircleView) rootView
				.findViewById(R.id.avatar);
		ImageView image1 = (ImageView) rootView
				.findViewById(R.id.iv_recommend1);
		ImageView image2 = (ImageView) rootView
				.findViewById(R.id.iv_recommend2);
		ImageView image3 = (ImageView) rootView
				.findViewById(R.id.iv_recommend3);
		TextView textName = (TextView) rootView.findViewById(R.id.tv_name);
		TextView textDesc = (TextView) rootView.findViewById(R.id.tv_sign);
		TextView textFollowers = (TextView) rootView
				.findViewById(R.id.tv_followers_count);
		Button btnFollowing = (Button) rootView.findViewById(R.id.bt_follow);

		RecommendUser item = recommendUser;
		textName.setText(item.getName());
		textDesc.setText(item.getSign());
		// The count is followed by a fixed label, e.g. 12 followers gives "12 关注".
		textFollowers.setText(item.getFollowersCount() + " 关注");
		// The position is appended to the label, e.g. position 3 gives "关注3".
		btnFollowing.setText("关注" + position);
		imagePhoto.setBorderWidth(2);
		Logger.d("adapter:", "id:" + item.getId() + " level:" + item.getLevel());
		List<GalleryImage> images = item.getImages();
		// Images at indexes 0, 1 and 2 fill the three views in order; any later image finds no
		// view and is skipped, and a null or empty list leaves all three views unchanged.
		if (images != null && images.size() > 0) {
			for (int i = 0; i < images.size(); i++) {
				GalleryImage image = images.get(i);
				ImageView imageView = null;
				if (i == 0) {
					imageView = image1;
				} else if (i == 1) {
					imageView = image2;
				} else if (i == 2) {
					imageView = image3;
				}
				if (imageView != null) {
					XApplication.getContext();
					ImageLoaderProvider.getImageLoader().displayImage(
							image.getUrl(), imageView,
							CommonUtils.getDisplayOptions());
				}
			}
		}

		return rootView;
	}
}
