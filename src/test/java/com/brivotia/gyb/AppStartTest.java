/*
 * Robolectric tests of the app's start and main screen. They cover the splash screen's storage
 * permission request and its refusal dialog. They also cover the privacy dialog on MainActivity,
 * the tab bar the page script turns on and off, the back key, the title bar, the network error
 * layout, and the copying of cookies to the app's address. Most tests start from the launchMain,
 * bridge, web and sysWebView helpers of GybTestCase, and drive the WebViewClient by calling its
 * methods directly.
 */
package com.brivotia.gyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.widget.TextView;

import com.brivotia.gyb.ui.MainActivity;
import com.brivotia.gyb.ui.SplashActivity;
import com.brivotia.gyb.ui.facesign.H5Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Map;

public class AppStartTest extends GybTestCase {

    /**
     * The two permissions granted in the settings test; answerPermissions sends two results to
     * match them.
     */
    private static final String[] STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Answers the splash screen's latest permission request with one result for both permissions.
     * It then idles the main looper so the activity's reaction runs before the checks.
     */
    private static void answerPermissions(SplashActivity splash, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{result, result});
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertOpensMain(SplashActivity splash) {
        // Only tasks due within 1000 ms run, so a splash delay longer than one second leaves no
        // started activity and fails the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The splash must finish itself as well as start MainActivity.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void grantedLaunchOpensMainAfterOneSecond() {
        // setup runs create, start and resume, during which the splash asks for storage
        // permissions.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        answerPermissions(splash, PackageManager.PERMISSION_GRANTED);
        assertOpensMain(splash);
    }

    @Test
    public void refusalShowsDialogAndCancelGoesOn() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        answerPermissions(splash, PackageManager.PERMISSION_DENIED);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog text must be the storage permission message in the app's own strings.
        assertEquals("为了您能正常使用工蚁宝，请允许工蚁宝所需要的手机存储权限",
                ((TextView) dialog.findViewById(R.id.common_dlg_msg_tv)).getText().toString());
        // Declining in the dialog still goes on to MainActivity.
        dialog.findViewById(R.id.common_dlg_negative_btn).performClick();
        assertOpensMain(splash);
    }

    @Test
    public void refusalConfirmOpensSettingsAndAsksAgainOnReturn() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        answerPermissions(splash, PackageManager.PERMISSION_DENIED);
        // The positive button must open this package's app details settings page.
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dlg_positive_btn).performClick();
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.brivotia.gyb"), settings.getData());

        // Granting the permissions and then pausing and resuming acts as a return from the
        // settings page; the splash checks again on resume and goes on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        controller.pause().resume();
        assertOpensMain(splash);
    }

    @Test
    public void privacyDialogUntilAgreed() {
        // Robolectric starts each test with empty shared preferences, so privacyStatus is absent
        // and the privacy dialog shows on create.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView content = dialog.findViewById(R.id.dlg_app_privacy_tv_content);
        // Characters 51 to 57 are the bracketed policy title checked on the next line; the
        // clickable span over them must open the policy page.
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(51, 57, ClickableSpan.class);
        assertEquals("《隐私政策》", content.getText().subSequence(51, 57).toString());
        links[0].onClick(content);
        Intent h5 = shadowOf(main).getNextStartedActivity();
        assertEquals(H5Activity.class.getName(), h5.getComponent().getClassName());
        // The policy page reaches H5Activity as the PRIVACY_URL extra, with hidetitle=true in the
        // fragment's query.
        assertEquals("https://app.example/#/privacy?hidetitle=true", h5.getStringExtra(H5Activity.PRIVACY_URL));
        H5Activity page = Robolectric.buildActivity(H5Activity.class, h5).setup().get();
        assertEquals("隐私政策", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        // H5Activity must both show its own policy title and load that same URL in its WebView.
        assertEquals("https://app.example/#/privacy?hidetitle=true",
                shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

        // Agreeing closes the dialog and stores privacyStatus true in "AppDataSp" without
        // finishing MainActivity.
        dialog.findViewById(R.id.dlg_app_privacy_btn_agree).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(main.getSharedPreferences("AppDataSp", 0).getBoolean("privacyStatus", false));
        assertFalse(main.isFinishing());
    }

    @Test
    public void privacyRejectFinishesAndStoresNothing() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Rejecting finishes MainActivity and writes no privacyStatus key at all.
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_app_privacy_btn_reject).performClick();
        assertTrue(main.isFinishing());
        assertFalse(main.getSharedPreferences("AppDataSp", 0).contains("privacyStatus"));
    }

    @Test
    public void showTabShowsTabBarAndTabsLoadTheirPages() {
        MainActivity main = launchMain();
        // MainActivity first loads the home tab, with the tab bar hidden.
        assertEquals(Constant.TAB_HOME, web(main).getLastLoadedUrl());
        View tabs = main.findViewById(R.id.rg_tab);
        assertEquals(View.GONE, tabs.getVisibility());
        bridge(main).showTab(true);
        // Idling runs what the bridge call put on the main looper before the visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, tabs.getVisibility());

        // rb_income loads the salary page, rb_me the user page and rb_home the home page.
        main.findViewById(R.id.rb_income).performClick();
        assertEquals(Constant.TAB_SALARY, web(main).getLastLoadedUrl());
        main.findViewById(R.id.rb_me).performClick();
        assertEquals(Constant.TAB_USER, web(main).getLastLoadedUrl());
        main.findViewById(R.id.rb_home).performClick();
        assertEquals(Constant.TAB_HOME, web(main).getLastLoadedUrl());

        bridge(main).showTab(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, tabs.getVisibility());
    }

    @Test
    public void backOnHomeWithTabBarOffersExit() {
        MainActivity main = launchMain();
        bridge(main).showTab(true);
        shadowOf(Looper.getMainLooper()).idle();
        // On the home page with the tab bar shown, back is consumed and adds the exit dialog
        // fragment tagged "msgFragment"; executePendingTransactions commits it so the lookup finds
        // it.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        main.getFragmentManager().executePendingTransactions();
        DialogFragment exit = (DialogFragment) main.getFragmentManager().findFragmentByTag("msgFragment");
        assertEquals(main.getString(R.string.reminder_exit_app),
                ((TextView) exit.getDialog().findViewById(R.id.tv_message)).getText().toString());
        // Cancelling dismisses the dialog and keeps the app open; a second back shows it again,
        // and confirming finishes.
        exit.getDialog().findViewById(R.id.tv_cancle).performClick();
        assertFalse(main.isFinishing());

        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        main.getFragmentManager().executePendingTransactions();
        exit = (DialogFragment) main.getFragmentManager().findFragmentByTag("msgFragment");
        exit.getDialog().findViewById(R.id.tv_confirm).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backWithoutTabBarAndHistoryFinishes() {
        MainActivity main = launchMain();
        // With the tab bar hidden and no WebView history, back finishes at once and adds no
        // dialog.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertNull(main.getFragmentManager().findFragmentByTag("msgFragment"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void titleBarOnlyOnKefuPagesAndItsBackWalksHistory() {
        MainActivity main = launchMain();
        android.webkit.WebView sys = sysWebView(main);
        View titleBar = main.findViewById(R.id.title_bar);
        // A chat page URL shows the title bar.
        web(main).getWebViewClient().onPageStarted(sys, "https://kefu.easemob.com/chat", null);
        assertEquals(View.VISIBLE, titleBar.getVisibility());
        // With history present, the title bar's back arrow goes back once in the WebView instead
        // of leaving.
        web(main).setCanGoBack(true);
        main.findViewById(R.id.image_back).performClick();
        assertEquals(1, web(main).getGoBackInvocations());
        // Any page outside that host, such as the user tab, hides the title bar again.
        web(main).getWebViewClient().onPageStarted(sys, Constant.TAB_USER, null);
        assertEquals(View.GONE, titleBar.getVisibility());
    }

    @Test
    public void mainFrameErrorShowsErrorLayoutAndTapReloads() {
        MainActivity main = launchMain();
        android.webkit.WebView sys = sysWebView(main);
        // The finished page is the one that is reloaded, so TAB_SALARY is recorded before the
        // error.
        web(main).getWebViewClient().onPageFinished(sys, Constant.TAB_SALARY);
        // A main-frame error hides the WebView and shows the error layout.
        web(main).getWebViewClient().onReceivedError(sys, request(true), error());
        View errorLayout = main.findViewById(R.id.ll_network_error_status);
        assertEquals(View.VISIBLE, errorLayout.getVisibility());
        assertEquals(View.GONE, sys.getVisibility());

        // Tapping the error layout reloads the last finished URL and hides the layout.
        errorLayout.performClick();
        assertEquals(Constant.TAB_SALARY, web(main).getLastLoadedUrl());
        assertEquals(View.GONE, errorLayout.getVisibility());
    }

    @Test
    public void finishedPageCookiesAllReachCommonUrl() {
        MainActivity main = launchMain();
        android.webkit.CookieManager cookies = android.webkit.CookieManager.getInstance();
        // Two cookies on another origin; finishing a page there must copy both to COMMON_URL.
        cookies.setCookie("https://pay.example/", "sid=s-123");
        cookies.setCookie("https://pay.example/", "uid=u-456");
        web(main).getWebViewClient().onPageFinished(sysWebView(main), "https://pay.example/");
        String common = cookies.getCookie(Constant.COMMON_URL);
        assertTrue(common, common.contains("sid=s-123") && common.contains("uid=u-456"));
        // The cookie value must not appear in any log line.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(item -> item.msg.contains("s-123")));
    }

    private static WebResourceRequest request(boolean mainFrame) {
        // Only the URL and isForMainFrame vary from defaults; the one use passes true.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(Constant.TAB_SALARY); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }
}
