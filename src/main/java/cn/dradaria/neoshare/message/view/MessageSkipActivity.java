package cn.dradaria.neoshare.message.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.message.model.NeoMessage;
import cn.dradaria.neoshare.message.model.SystemMessage2;
import cn.dradaria.neoshare.service.parser.NeoMessageParser;

/**
 * Opens what a pushed message ("msgcontent", the push's raw content) points at: the screen of a
 * system message, else the message tab. It shows nothing itself and finishes at once.
 */
public class MessageSkipActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent target = null;
        String content = getIntent().getStringExtra("msgcontent");
        if (!TextUtils.isEmpty(content)) {
            NeoMessageParser parser = new NeoMessageParser();
            parser.parseData(content);
            NeoMessage message = parser.parseMessage();
            if (message instanceof SystemMessage2 && ((SystemMessage2) message).isValid()) {
                target = ((SystemMessage2) message).buildNotification();
            }
        }
        if (target == null) {
            target = new Intent(this, FragmentTabsActivity.class);
            target.putExtra("tabmanager_refresh", true);
            target.putExtra("message_tab_index", 1);
            target.putExtra("tabmanager", 2);
        }
        target.putExtra("from_notification", true);
        startActivity(target);
        finish();
    }
}
