/*
 * Shows popular circles as cards with a cover, name, member and topic counts, and a join button.
 * The constructor sizes the covers from the screen width and reads the two button text colors.
 * Binding fills a card and, for a circle the user has not joined, wires the button to joinCircle.
 * A successful join sets the user's role on the item and rebinds all rows, which redraws that
 * card's button through the member check.
 */
package cn.dradaria.neoshare.circle.adpater;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.circle.view.CircleDetailActivity;
import cn.dradaria.neoshare.credit.adapter.BaseRecyclerAdapter;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.circle.CircleJoinRequest;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

public class HotCircleAdapter extends BaseRecyclerAdapter<CircleItem> {
	private final static String TAG = HotCircleAdapter.class.getSimpleName();

	private int itemWidth; // 封面宽度
	private int itemHeight; // 封面高度
	private int normalTextColor; // 正常文本颜色
	private int joinedTextColor; // 已加入文本颜色

	public HotCircleAdapter(Context context) {
		super(context);

		int width2 = context.getResources().getDimensionPixelSize(
				R.dimen.dimen_36);
		// Two covers share the width left after three gaps of dimen_36, and the height keeps a
		// 104:170 ratio. For example, a 1080 px screen with a 36 px gap gives (1080 − 108) / 2 =
		// 486 px wide and 486 × 104 / 170 ≈ 297.3, truncated to 297 px high.
		itemWidth = (XApplication.getDeviceWidth() - width2 * 3) / 2;
		itemHeight = (int) (itemWidth * 104 / 170.0);
		NeoLog.info(TAG, "width:" + itemWidth + ";height:" + itemHeight);
		normalTextColor = context.getResources().getColor(R.color.c1a0909);
		joinedTextColor = context.getResources().getColor(R.color.b0b0b0);

		hideFooter();
	}

	@Override
	public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
		NeoLog.info(TAG, "onCreateItemViewHolder");
		View v = LayoutInflater.from(XApplication.getContext()).inflate(R.layout.hot_circle_item, parent, false);
		// The cover size is fixed when the holder is created, so recycled holders already have it
		// and binding only loads the image at that size.
		v.findViewById(R.id.circle_cover).setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemHeight));
		return new HotCircleViewHolder(v);
	}

	@Override
	public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int i, int position) {
		NeoLog.info(TAG, "onCreateItemViewHolder position:" + position);
		super.onBindItemViewHolder(holder, i, position);
		bindCircle((HotCircleViewHolder) holder, position);
	}

	private void bindCircle(final HotCircleViewHolder holder, final int position) {
		final CircleItem item = dataList.get(position);
		// Tapping the cover opens the circle's detail screen with its id.
		holder.coverImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CrashTrail.getInstance().onClickEventEnter(v, HotCircleAdapter.class);
				Intent intent = new Intent();
				intent.putExtra("circle_id", item.getCircleId());
				intent.setClass(context, CircleDetailActivity.class);
				context.startActivity(intent);
			}
		});
		ImageLoader.INSTANCE.displayImage(context, holder.coverImage, item
				.getCircle().getCover(), ImageOptions.sizedOptions2(itemWidth, itemHeight, Bitmap.Config.ARGB_8888), null);
		holder.circleNameView.setText(item.getCircleName());
		holder.attendsAndTopicsView.setText(String.format(getContext().getString(
				R.string.hot_circle_users_topics), item.getTotalUserCount(),
				item.getTotalTopicCount()));
		NeoLog.info(TAG, "bindData role:" + item.getUser().getRole());
		// Both branches set the enabled state, background, text and color, so a recycled card
		// never keeps another circle's look.
		if (item.getUser().isMember()) {
			holder.joinButton.setEnabled(false);
			holder.joinButton.setBackgroundResource(R.drawable.hot_circle_joined);
			holder.joinButton.setText(R.string.joined);
			holder.joinButton.setTextColor(joinedTextColor);
		} else {
			holder.joinButton.setEnabled(true);
			holder.joinButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CrashTrail.getInstance().onClickEventEnter(v, HotCircleAdapter.class);
					joinCircle(position, item);
				}
			});
			holder.joinButton
					.setBackgroundResource(R.drawable.hot_circle_unjoin);
			holder.joinButton.setText(R.string.participatein);
			holder.joinButton.setTextColor(normalTextColor);
		}
	}

	private void joinCircle(final int position, final CircleItem item) {
		// The login check gets the context as an Activity, or null when it is not one; when it
		// returns true no join request is sent.
		if (AccountPrefs.checkLoginAndNotify(context instanceof Activity ? (Activity) context : null)) {
			return;
		}
		NeoLog.info(TAG, "joinCircle position:" + position);
		new CircleJoinRequest(item.getCircleId(),
				new ResultCallback() {

					@Override
					public void onSuccess(Object result) {
						handleResult((ApiResponse<Long>) result);
					}

					public void handleResult(ApiResponse<Long> result) {
						// On success the item's user role is set to 3 and every row is rebound, so
						// the card is redrawn through isMember.
						if (result.isSuccess()) {
							item.getUser().setRole(3);
							ToastUtil.showToast(String.format(context
											.getResources().getString(
													R.string.join_circle_toast),
									item.getCircleName()));
							notifyDataSetChanged();
						} else if ("900006".equals(result.getMessage())) {
							long time = result.getData();
							ToastUtil
									.showToast(CommonUtils.formatForbiddenTime(time));
						} else {
							ToastUtil.showToast(R.string.join_circle_fail);
						}
					}

					@Override
					public void onFail(NetworkException e) {
						// A network failure only shows a toast; the card stays as it was.
						ToastUtil.showToast(R.string.network_error);
					}
				}).execute();
	}

	class HotCircleViewHolder extends RecyclerView.ViewHolder {
		ImageView coverImage; // 封面
		TextView circleNameView; // 圈名
		TextView attendsAndTopicsView; // 参与人数和话题数
		TextView joinButton; // 加入

		public HotCircleViewHolder(View itemView) {
			super(itemView);
			coverImage = (ImageView) itemView.findViewById(R.id.circle_cover);
			circleNameView = (TextView) itemView.findViewById(R.id.circle_name);
			attendsAndTopicsView = (TextView) itemView
					.findViewById(R.id.attends_and_topics);
			joinButton = (TextView) itemView.findViewById(R.id.join);
		}
	}
}
