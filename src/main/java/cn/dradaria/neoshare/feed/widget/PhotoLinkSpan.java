/*
 * A clickable text span that draws its text in the cff4e4e colour with no underline. When tapped,
 * it starts PhotoViewDetailActivity with the URL and nickname given to the constructor and a type
 * extra of 1.
 */
package cn.dradaria.neoshare.feed.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.view.PhotoViewDetailActivity;
import cn.dradaria.neoshare.login.AccountPrefs;

public class PhotoLinkSpan extends ClickableSpan {

  private Context context;
  private String originUrl;
  private String nickName;
  private Feed feed;

  public PhotoLinkSpan(Context context, String url, String nickName) {
    this.context = context;
    this.originUrl = url;
    this.nickName = nickName;
  }

  @Override
  public void onClick(View widget) {
    // The activity starts only when checkLoginAndNotify returns false; on true nothing opens. The
    // Intent is started from the context passed to the constructor.
    if (!AccountPrefs.checkLoginAndNotify((Activity) null)) {
      Intent intent = new Intent();
      intent.putExtra("originUrl", originUrl);
      intent.putExtra("type", 1);
      intent.putExtra("nickName", nickName);
      intent.setClass(context, PhotoViewDetailActivity.class);
      context.startActivity(intent);
    }

  }

  @Override
  public void updateDrawState(TextPaint ds) {
    super.updateDrawState(ds);
    // The super call sets the link colour and an underline, and this line and the next override
    // both.
    ds.setColor(context.getResources().getColor(R.color.cff4e4e));
    ds.setUnderlineText(false); // 去掉点击时的下划线
  }

  public void setFeed(Feed feed) {
    this.feed = feed;
  }
}
