/*
 * Lets the user choose between two feed display modes, 1 and 2. onCreate loads the stored mode and
 * marks its option. Taps change only the local showWay and its marks; the choice is saved and
 * announced only when onNextClick runs.
 */
package cn.dradaria.neoshare.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppSettings;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.support.Statistics;

public class ShowWaySettingActivity extends AbstractActivity implements
		View.OnClickListener {

	private ImageView firstSelectImage;
	private ImageView secondSelectImage;
	private View firstShowWayView;
	private View secondShowWayView;
	private int showWay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBackView();
		setTitleText(R.string.firstpage_show_way);
		showPublishView();
		setContentView(R.layout.show_way_setting);
		firstShowWayView = findViewById(R.id.first_show_way);
		firstShowWayView.setOnClickListener(this);
		firstSelectImage = (ImageView) firstShowWayView
				.findViewById(R.id.first_show_way_select);
		secondShowWayView = findViewById(R.id.second_show_way);
		secondShowWayView.setOnClickListener(this);
		secondSelectImage = (ImageView) secondShowWayView
				.findViewById(R.id.second_show_way_select);
		showWay = AppSettings.INSTANCE.getShowWay();
		updateSelection();
	}

	/**
	 * Marks the image for the current mode and records its statistics event each time it runs,
	 * including on open; any other value leaves both marks unchanged.
	 */
	private void updateSelection() {
		if (showWay == 1) {
			Statistics.setting.onFirstShowWaySelected();
			firstSelectImage.setSelected(true);
			secondSelectImage.setSelected(false);
		} else if (showWay == 2) {
			Statistics.setting.onSecondShowWaySelected();
			firstSelectImage.setSelected(false);
			secondSelectImage.setSelected(true);
		}
	}

	@Override
	protected void onNextClick() {
		Intent intent = new Intent();
		// Only a changed mode is saved and broadcast as feedlist_display_mode_changed; the screen
		// finishes either way.
		if (showWay != AppSettings.INSTANCE.getShowWay()) {
			AppSettings.setShowWay(showWay);
			//预先设置，更改界面显示
			intent.setAction("feedlist_display_mode_changed");
			sendBroadcast(intent);
		}
		finish();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.first_show_way:
			showWay = 1;
			updateSelection();
			break;
		case R.id.second_show_way:
			showWay = 2;
			updateSelection();
			break;
		}
	}
}
