/*
 * Lets the user edit and send a share post for a forum item. For the "sina" type, onCreate copies
 * the URL, title and cover image from the intent into a ShareContent. It fills the edit box with
 * "//" plus the title, cut so that the text and the URL fit in 140 characters, then appends the
 * URL and draws it as an image span. A text watcher keeps a remaining-character counter up to
 * date. The action button shows a progress dialog and, for sina, hands the edited text to
 * ShareService; SinaShareCallback dismisses the dialog, shows the outcome and closes the activity
 * on success.
 */
package cn.dradaria.neoshare.discovery;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.DebugLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.util.AnalyticsHelper;
import cn.dradaria.neoshare.util.ShareService;
import cn.dradaria.neoshare.util.ShareTask;
import cn.dradaria.neoshare.view.ToastUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ForwardCameraSkillActivity extends AbstractActivity {

    
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private String forwardType;
    private EditText contentEdit;
    private TextView leftCountView;
    private ShareContent shareContent;
    /**
     * Package-private so that SinaShareCallback can dismiss it when the share finishes.
     */
    Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forward_edit);
        forwardType = getIntent().getStringExtra("forward");
        shareContent = new ShareContent();
        if ("qq".equals(forwardType)) {
            setTitleText(R.string.share_qq);
        } else if ("sina".equals(forwardType)) {
            setTitleText(R.string.share_sina);
            String url = getIntent().getStringExtra("bbsurl");
            shareContent.setUrl(url);
            shareContent.setTitle(getIntent().getStringExtra("title"));
            shareContent.setImageUrl(getIntent().getStringExtra("coverurl"));
        }

        initTitleBar();
        showActionButton();
        contentEdit = (EditText) findViewById(R.id.share_content);
        leftCountView = (TextView) findViewById(R.id.left_input);

       
        
        /** set content text **/
        StringBuilder contentText = new StringBuilder();
        // set feed title content
        String feedTitle = shareContent.getTitle();
        
        // The URL length is subtracted from the 140-character budget so that the title prefix
        // leaves room for the URL appended after it.
        int urlLength = shareContent.getUrl().length();
        DebugLog.debug("ttwen", "urllen length=" + urlLength);
        DebugLog.debug("ttwen", "urllen feedTitle=" + feedTitle);
        String content = "";
        if (feedTitle != null) {
            content += "//" + feedTitle;

            // 140 is the length limit
            if (content.length() > (140 - urlLength)) {
                String apostrophe = getString(R.string.apostrophe);
                DebugLog.debug("ttwen", "apostrophe length=" + apostrophe.length());
                // Cuts the prefix so that the prefix plus the apostrophe string fills exactly 140
                // minus the URL length. For example, with a 20-character URL and a 1-character
                // apostrophe, a 200-character prefix keeps 119 characters plus the apostrophe,
                // making 120, and 140 once the URL is added.
                content = content.substring(0,
                        (140 - urlLength - apostrophe
                                .length()))
                        + apostrophe;
            }
        }
        contentText.append(content);
        contentEdit.setText(contentText.toString());
       
        // startIndex and endIndex bracket exactly the URL characters appended on the next lines,
        // and the image span below covers that range.
        int startIndex = contentEdit.getText().length();
        int endIndex = startIndex + shareContent.getUrl().length();
        contentEdit.setText(contentEdit.getText() + shareContent.getUrl());
        // The watcher is attached before the spanned text is written back, so that later setText
        // also refreshes the counter.
        contentEdit.addTextChangedListener(textWatcher);
        contentEdit.requestFocus();
        contentEdit.setSelection(0);
        DebugLog.debug("ttwen", "text=" + contentEdit.getText().toString());
        DebugLog.debug("ttwen", "length=" + contentEdit.getText().toString().length());
        updateLeftCount();
        
        /** set image span for content span **/
        Drawable d = getResources().getDrawable(R.drawable.bbs_url);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // The span is set on a copy of the current text, which then replaces the plain text; the
        // URL characters are drawn as the bbs_url drawable but still count toward the length.
        SpannableString spannableString = new SpannableString(contentEdit.getText());
        spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        DebugLog.debug("qrx", spannableString.toString().length() + "");
        contentEdit.setText(spannableString);
        DebugLog.debug("qrx", contentEdit.getText().toString());
        
        
        /** set image **/
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int margin = (int) getResources().getDimension(R.dimen.margin_30);
        // The thumbnail takes a third of the screen width after removing a margin on each side,
        // and it is square. For example, 1080 px with a 90 px margin gives (1080 − 180) / 3 = 300
        // px.
        int imageWidth = (dm.widthPixels - 2 * margin) / 3;
        ImageView image = (ImageView) findViewById(R.id.first_img);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                imageWidth, imageWidth);
        image.setLayoutParams(ll);
        image.setMinimumHeight(imageWidth);
        image.setMinimumWidth(imageWidth);

        imageLoader.displayImage(shareContent.getImageUrl(), image,
                AnalyticsHelper.getDefaultImageOptions(), null);
        

    }

    @Override
    protected final void onActionButtonClick() {
        progressDialog = AnalyticsHelper.createProgressDialog(this, getResources()
                .getString(R.string.sharing));
        progressDialog.show();
                
        // For sina, the whole edited text, URL included, becomes the title of the shared content.
        String content = contentEdit.getText().toString();
        if ("sina".equals(forwardType)) {
            shareContent.setTitle(content);
            ShareService.getInstance().share(shareContent, new SinaShareCallback(this));
        } else {
            "qq".equals(forwardType);
        }

    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            updateLeftCount();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void updateLeftCount() {
        String content = contentEdit.getText().toString();
        if (content == null) {
            content = "";
        }
        // Every character counts, including the URL under the image span; negative values display
        // as 0, so 150 characters show "0" rather than −10.
        int left = 140 - content.length();
        if (left >= 0) {
            leftCountView.setText(String.valueOf(left));
        } else {
            leftCountView.setText("0");
        }

    }



    // Callback for the Sina share started by ForwardCameraSkillActivity
    static final class SinaShareCallback implements ShareTask.ShareCallback {

        /**
         * The callback holds the activity so it can dismiss the dialog and finish once the share
         * reports back.
         */
        final ForwardCameraSkillActivity activity;

        SinaShareCallback( ForwardCameraSkillActivity forwardCameraskillactivity) {
            super();
            this.activity = forwardCameraskillactivity;
        }

        @Override
        public final void onSuccess() {
            ToastUtils.show(R.string.share_success, 0);
            if (activity.progressDialog != null) {
                activity.progressDialog.dismiss();
            }
            // Only success closes the screen; onFailure dismisses the dialog and leaves the editor
            // open with its text.
            activity.finish();
        }

        @Override
        public final void onFailure() {
            ToastUtils.show(R.string.share_fail, 0);
            if (activity.progressDialog != null) {
                activity.progressDialog.dismiss();
            }

        }
    }
}
