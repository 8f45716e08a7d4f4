package com.github.shenyuanqing.zxingsimplify.zxing.Activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the QR-code scanner screen of the zxing-simplify library, which is not served on
 * Maven Central and needs a camera. It scans nothing: it closes at once with RESULT_CANCELED.
 */
public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
