/*
 * Shows a level-up popup that picks one of eight badge icons from the "level" string extra, four
 * levels per icon, and closes when its main view is tapped.
 */
package cn.dradaria.neoshare.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.BaseFragmentActivity;
import cn.dradaria.neoshare.R;

public class UserLevelUpActivity extends BaseFragmentActivity {
    
    private String level;
    
    private static final int[] levelIcons = new int[] {
            R.drawable.lv1, R.drawable.lv2, R.drawable.lv3, R.drawable.lv4, R.drawable.lv5,
            R.drawable.lv6, R.drawable.lv7, R.drawable.lv8
            };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.d("credit", "UserLevelUpActivity");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.user_point_pop);
        Intent intent = getIntent();
        if (intent != null) {
            level = intent.getStringExtra("level");
        }
        findViewById(R.id.lv_main_view).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageView lvView = (ImageView) findViewById(R.id.lv_view);
        // Requires a numeric "level" extra. Integer division groups levels four to an icon: "1" to
        // "4" give 0, and "5" gives (5-1)/4 = 1, which is lv2.
        int level_id = (Integer.parseInt(level) - 1) / 4;
        AppLog.d("llxie", "lv id = " + level_id);
        // An index outside 0..7 falls back to the first icon. For example, "33" gives (33-1)/4 =
        // 8, and "-4" gives -5/4 = -1.
        lvView.setImageResource(level_id < 0 || level_id >= levelIcons.length ? levelIcons[0] : levelIcons[level_id]);
    }
    
}
