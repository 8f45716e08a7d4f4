package cn.dradaria.neoshare.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;

/**
 * After a third-party login whose account has no app account yet: binds it to an account by phone
 * number, or by email, switching between the two forms. The login screen gets the bound
 * account's unique code back (extra "unique_code", with "neoshare_bind" 5 when the account is
 * bound on the app's own server), or the email verification screen opens.
 */
public class ThirdpartLoginBindActivity extends AbstractActivity {
    private Bundle fragmentArgs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.root_framelayout);
        showBackView();
        fragmentArgs = new Bundle();
        fragmentArgs.putParcelable("access_info", getIntent().getParcelableExtra("access_info"));
        fragmentArgs.putBoolean("neoshare_bind", getIntent().getBooleanExtra("neoshareBind", false));
        showForm(PhoneBindFragment.newInstance(handler, fragmentArgs), R.string.bind_phone);
    }

    private void showForm(Fragment form, int title) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_main, form);
        transaction.commitAllowingStateLoss();
        setTitleText(title);
    }

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2: // bound: the unique code, and 5 in arg1 for a binding on the app's server
                    Intent data = new Intent();
                    data.putExtra("unique_code", (String) msg.obj);
                    data.putExtra("neoshare_bind", msg.arg1);
                    setResult(RESULT_OK, data);
                    finish();
                    break;
                case 7: // to the email form
                    showForm(EmailBindFragment.newInstance(handler, fragmentArgs), R.string.bind_email);
                    break;
                case 6: // to the phone form
                    showForm(PhoneBindFragment.newInstance(handler, fragmentArgs), R.string.bind_phone);
                    break;
                case 8: // the binding mail is sent: its link is to be opened
                    Intent verify = new Intent(ThirdpartLoginBindActivity.this, EmailVerifyActivity.class);
                    verify.putExtra("email", msg.getData().getString("email"));
                    verify.putExtra("psw", msg.getData().getString("psw"));
                    startActivity(verify);
                    finish();
                    break;
                default: // 3 and 4: a request started or ended; the form shows its own state
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }
}
