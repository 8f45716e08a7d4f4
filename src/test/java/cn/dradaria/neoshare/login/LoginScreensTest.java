package cn.dradaria.neoshare.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.Spanned;
import android.widget.TextView;

import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.login.rebuild.RegisterActivity;
import cn.dradaria.neoshare.login.view.LoginActivity;
import cn.dradaria.neoshare.login.view.NubiaLoginActivity;
import cn.dradaria.neoshare.view.span.PrivacyStatementSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The screens around the login: the visitor's choice, the privacy statement and the email check. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {

    private static String next(android.app.Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void aVisitorChoosesLoginRegistrationOrALookAround() {
        LoginActivity choice = Robolectric.buildActivity(LoginActivity.class).setup().get();
        choice.findViewById(R.id.login_btn).performClick();
        assertEquals(NubiaLoginActivity.class.getName(), next(choice));
        choice.findViewById(R.id.register_btn).performClick();
        assertEquals(RegisterActivity.class.getName(), next(choice));

        Intent lookAround = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("show_look_around", true);
        LoginActivity guest = Robolectric.buildActivity(LoginActivity.class, lookAround).setup().get();
        guest.findViewById(R.id.look_around_btn).performClick();
        assertEquals(FragmentTabsActivity.class.getName(), next(guest));
        assertTrue(guest.isFinishing());
    }

    @Test
    public void theLoginScreensPrivacyLinkOpensTheStatement() {
        NubiaLoginActivity login = Robolectric.buildActivity(NubiaLoginActivity.class).setup().get();
        Spanned text = (Spanned) ((TextView) login.findViewById(R.id.private_statement)).getText();
        PrivacyStatementSpan[] links = text.getSpans(0, text.length(), PrivacyStatementSpan.class);
        links[1].onClick(login.findViewById(R.id.private_statement));
        Intent opened = shadowOf(login).getNextStartedActivity();
        assertEquals(PrivacyStatementActivity.class.getName(), opened.getComponent().getClassName());

        PrivacyStatementActivity statement = Robolectric.buildActivity(PrivacyStatementActivity.class, opened)
                .setup().get();
        android.webkit.WebView page = (android.webkit.WebView) ((android.view.ViewGroup) statement
                .findViewById(R.id.fl_privacy_statement_container)).getChildAt(0);
        assertEquals(opened.getStringExtra("url"), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void anEmailRegistrationIsCheckedInTheWebmailThenLoggedIn() {
        Intent check = new Intent(RuntimeEnvironment.getApplication(), EmailVerifyActivity.class)
                .putExtra("email", "lin@example.org").putExtra("psw", "pass1234");
        EmailVerifyActivity verify = Robolectric.buildActivity(EmailVerifyActivity.class, check).setup().get();
        verify.findViewById(R.id.go_mail).performClick();
        Intent webmail = shadowOf(verify).getNextStartedActivity();
        assertEquals(EmailVerifyWebViewActivity.class.getName(), webmail.getComponent().getClassName());
        assertEquals("http://mail.example.org", webmail.getStringExtra("url"));

        EmailVerifyActivity again = Robolectric.buildActivity(EmailVerifyActivity.class, check).setup().get();
        again.findViewById(R.id.next3_layout).performClick();
        assertEquals(NubiaLoginActivity.class.getName(), next(again));
        assertEquals("lin@example.org", AccountPrefs.getLastCredentials(again).getKey());
    }

    @Test
    public void theCertificationPageLoadsItsAddress() {
        Intent show = new Intent(RuntimeEnvironment.getApplication(), CertificationActivity.class)
                .putExtra("url", "http://127.0.0.1/certify.html").putExtra("from", "show_certification");
        CertificationActivity page = Robolectric.buildActivity(CertificationActivity.class, show).setup().get();
        android.webkit.WebView web = (android.webkit.WebView) ((android.view.ViewGroup) page
                .findViewById(R.id.webview)).getChildAt(0);
        assertEquals("http://127.0.0.1/certify.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aLinkOfTheCertificationPageToAnotherSiteOpensInTheBrowser() {
        Intent show = new Intent(RuntimeEnvironment.getApplication(), CertificationActivity.class)
                .putExtra("url", "http://127.0.0.1/certify.html").putExtra("from", "show_more");
        CertificationActivity page = Robolectric.buildActivity(CertificationActivity.class, show).setup().get();
        android.webkit.WebView web = (android.webkit.WebView) ((android.view.ViewGroup) page
                .findViewById(R.id.webview)).getChildAt(0);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.org/help.html");
        assertEquals("http://127.0.0.1/certify.html", shadowOf(web).getLastLoadedUrl());
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.org/help.html", browser.getDataString());
    }

    @Test
    public void aCancelledProgressDialogGivesItsCallerTheCancellationAlone() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        final CountDownLatch release = new CountDownLatch(1), done = new CountDownLatch(1);
        final List<Object> results = new ArrayList<Object>();
        ActivityUtils.runAsyncWithDialog(screen, "", "", () -> release.await(5, TimeUnit.SECONDS) ? "done" : null,
                results::add, results::add, true);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        release.countDown();
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertTrue(results.get(0) instanceof ActivityUtils.CancelledException);
    }
}
