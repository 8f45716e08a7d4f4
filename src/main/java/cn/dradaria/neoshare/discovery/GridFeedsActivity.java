/*
 * Hosts one PhotoListFragment whose content depends on the "type" extra of the launching intent:
 * "label", "latest", "search" or "hotphoto". onCreate inflates the layout and passes the intent
 * and title view to initFragment. initFragment sets the title, builds the fragment with a
 * type-specific first argument and adds it to R.id.label_photo_view.
 */
package cn.dradaria.neoshare.discovery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.Logger;
import cn.dradaria.neoshare.R;

/*
 * 该类是标签或热门feed的表现类 包括标签下的，热门发现的，随便看看的feed，
 * 需要判断从相应的catelogy来加载不同的feed列表
 * 
 */
public class GridFeedsActivity extends AbstractActivity {
	private TextView mTitle;
	private Label label;
	private String topics;
	private Intent mData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.labelphoto_layout);
		mTitle = (TextView) findViewById(R.id.activity_title);
		mData = getIntent();// 获取从上一个activity传递过来的数据
		initFragment(mData, mTitle);
	}

	private void initFragment(Intent intent, TextView mTittle) {
		PhotoListFragment fragment = null;
		
			this.showBackView();
			String name = intent.getStringExtra("type");

			Logger.error("GridFragmen type is " + name);
			if ("label".equals(name)) {

				// The Label arrives serialized in the "label" extra, and its name becomes the
				// title.
				label = (Label) intent.getSerializableExtra("label");
				this.setTitleText(label.getLabelName());
				fragment = PhotoListFragment.newInstance(
						1,
						label);

			} else if ("latest".equals(name)) {

				this.setTitleText(getString(R.string.look_around));
				fragment = PhotoListFragment.newInstance(
						2, null);

			} else if ("search".equals(name)) {

				// A search builds a Label with id "-1" and the search text as its name, so the
				// fragment receives the same kind of argument as the label case.
				topics = intent.getStringExtra("topics");
				label = new Label();
				label.setLabelId("-1");
				label.setLabelName(topics);
				mTittle.setText(topics);
				this.setTitleText(topics);
				fragment = PhotoListFragment.newInstance(
						3, label);

			} else if ("hotphoto".equals(name)) {

				this.setTitleText(getString(R.string.casually_stroll));
				mTittle.setText(getString(R.string.casually_stroll));
				fragment = PhotoListFragment.newInstance(
						4, null);

			}
			

		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.add(R.id.label_photo_view, fragment);
		// The fragment is added once, from onCreate.
		transaction.commit();

	}

	/**
	 * Closes this screen.
	 */
	public void onBackEvent(View view) {
		finish();
	}
}
