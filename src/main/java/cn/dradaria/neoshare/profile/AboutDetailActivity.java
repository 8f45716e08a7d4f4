/*
 * Shows the about screen: it inflates the about layout with a back button and title, fills the
 * version line from a format string with the build's version name, and loosens the intro text's
 * line spacing.
 */
package cn.dradaria.neoshare.profile;

import android.os.Bundle;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.config.BuildInfo;

public class AboutDetailActivity extends AbstractActivity {

    public static String TAG = AboutDetailActivity.class.getSimpleName();

    /** 简介文本. */
    TextView introText;

    /** 版本信息. */
    TextView versionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_about);
        showBackView();
        setTitleText(R.string.settings_about);
        introText = (TextView) findViewById(R.id.intro);
        versionText = (TextView) findViewById(R.id.version);

        String strVer = getResources().getString(R.string.versioninfo,
                BuildInfo.versionName);
        versionText.setText(strVer);

        // Adds 3 pixels of extra space to each line on top of a 1.3 multiplier.
        introText.setLineSpacing(3, 1.3f);

    }
}
