/*
 * Robolectric tests of the login flow run by LoginController. They start a Weibo login and hand
 * its SSO result back by hand. They cover activation codes, the phone bind page with SMS codes,
 * voice codes and country picking, refusal with no-remind, the standalone bind and change-phone
 * dialogs, and the page events GLog records. The backend started in setUp answers the SDK's
 * requests and keeps both the bodies posted to each path and the codes it issued. Tests read these
 * to check what was sent and to type a valid code. Controller state is reached and reset by
 * reflection.
 */
package com.galmera.gameplus.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestSupport.await;
import static testsupport.TestSupport.setStatic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galmera.gameplus.callback.ResultCallback;
import com.galmera.gameplus.config.Config;
import com.galmera.gameplus.dialog.CountryCodeDialog;
import com.galmera.gameplus.dialog.VoiceCodeDialog;
import com.galmera.gameplus.login.thirdLogin.WeiboLogin;
import com.galmera.gameplus.login.ui.ActivateView;
import com.galmera.gameplus.login.ui.BindPhoneDialog;
import com.galmera.gameplus.login.ui.BindPhoneView;
import com.galmera.gameplus.login.ui.ChangeBindPhoneDialog;
import com.galmera.gameplus.utils.ResourceFinder;
import com.galmera.gameplus.utils.SharedPreferencesUtil;
import com.mellelia.lovelive.allstars.MainActivity;
import com.tellanix.glog.GLog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import standin.StandInBackend;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Activity activity;
    private StandInBackend backend;
    /**
     * Only result codes are kept, so each test compares a plain list, such as [1] after the
     * activation test.
     */
    private final List<Integer> results = new ArrayList<>();
    /**
     * Every test's login callback appends here, so results hold only the current test's outcomes.
     */
    private final ResultCallback callback = (code, msg, data) -> results.add(code);

    @Before
    public void setUp() throws Exception {
        // The controller keeps its views for the process; each test has a new application.
        LoginController controller = LoginController.getInstance();
        // Nulling these makes dialog() and controllerField return this test's objects, and gives
        // login a known currentView to compare against.
        for (String name : new String[] {"activity", "loginDialog", "currentView"}) {
            Field field = LoginController.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(controller, null);
        }
        // The game's login callback.
        controller.setLoginCallback(callback);
        // Both fields are cleared through Collection, so they must stay Collection types or this
        // cast fails.
        for (String name : new String[] {"history", "pending"}) {
            Field field = LoginController.class.getDeclaredField(name);
            field.setAccessible(true);
            ((Collection<?>) field.get(controller)).clear();
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        backend = StandInBackend.start(activity);
        Config.init(activity);
    }

    @After
    public void tearDown() {
        // Each test stops its backend so the next setUp starts a fresh one.
        backend.stop();
    }

    @Test
    public void weiboLoginLogsTheTokenInAndCancelLogsNothingIn() throws Exception {
        new WeiboLogin(activity, LoginController.getInstance()).startLogin();
        IntentForResult sso = shadowOf(activity).getNextStartedActivityForResult();
        // The SSO request goes to the Weibo app's package; its request code is reused to hand the
        // result back.
        assertEquals("com.sina.weibo", sso.intent.getPackage());
        WeiboLogin.onActivityResult(activity, sso.requestCode, Activity.RESULT_CANCELED, null);
        // A cancelled SSO result leads to no third_login request.
        assertTrue(backend.posted("/account/third_login").isEmpty());

        login("weibo-token-1");
        // The first body posted to third_login must carry the type "302" and the token from the
        // SSO result.
        JSONObject request = new JSONObject(backend.posted("/account/third_login").get(0));
        assertEquals("302", request.getString("type"));
        assertEquals("weibo-token-1", request.getString("token"));
        assertEquals("u10000", LoginData.getLoginInfo(activity).userId);
        // After login the refuse-days preference holds 7, and the bind page is the view shown.
        assertEquals(7, SharedPreferencesUtil.getSharedPreferencesValue(activity, "KEY_THIRD_BIND_PHONE_REFUSE_DAYS", 0));
        assertNotNull(view("tv_bind"));
    }

    @Test
    public void activationNeedsACodeTheServerWasGiven() throws Exception {
        backend.setActivationRequired(true);
        backend.addActivationCode("ACT-2026");
        login("weibo-token-2");
        View back = view("iv_back");
        // The activation view hides its back icon, and a back press keeps it on screen.
        assertEquals(View.INVISIBLE, back.getVisibility());
        dialog().onBackPressed();
        assertNotNull(view("et_input_activate"));

        // An empty field and the wrong code "WRONG" both end in the same toast, and the view
        // stays.
        click(view("tv_activate_enter_game"));
        await(() -> "激活码无效".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) view("et_input_activate")).setText("WRONG");
        // Reset so the next await cannot pass on the toast left over from the first attempt.
        ShadowToast.reset();
        click(view("tv_activate_enter_game"));
        await(() -> "激活码无效".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(view("et_input_activate"));

        ((EditText) view("et_input_activate")).setText(" ACT-2026 ");
        click(view("tv_activate_enter_game"));
        await(() -> view("tv_bind") != null);
        assertFalse(LoginData.getLoginInfo(activity).needActivate);

        // An ActivateView(true) shown after login returns to the bind page on back, and its close
        // icon closes the dialog.
        LoginController.getInstance().showView(activity, new ActivateView(true));
        click(view("iv_back"));
        assertNotNull(view("tv_bind"));
        LoginController.getInstance().showView(activity, new ActivateView(true));
        click(view("iv_close"));
        assertFalse(dialog().isShowing());
        // The login callback was called once, with 1.
        assertEquals(List.of(1), results);
    }

    @Test
    public void bindPhoneViewSendsCodesPicksTheCountryAndBindsWithTheIssuedCode() throws Exception {
        login("weibo-token-3");
        EditText phone = (EditText) view("et_input_phone");
        TextView sms = (TextView) view("tv_get_sms_code");
        // An empty number and the too-short "12345" each give a toast before any request is made.
        click(sms);
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        phone.setText("12345");
        click(sms);
        assertEquals("手机号码格式错误", ShadowToast.getTextOfLatestToast());

        click(view("view_country_code"));
        CountryCodeDialog countries = (CountryCodeDialog) ShadowDialog.getLatestDialog();
        // The ListView is the first child of the country dialog's content view.
        ListView list = (ListView) ((ViewGroup) countries.findViewById(android.R.id.content)).getChildAt(0);
        View hot = list.getAdapter().getView(0, null, list);
        assertEquals("热门地区", ((TextView) hot.findViewById(ResourceFinder.getId(activity, "gl_tai_first_alpha"))).getText().toString());
        // Row 4 starts a new letter section, headed "A".
        View australia = list.getAdapter().getView(4, null, list);
        assertEquals("A", ((TextView) australia.findViewById(ResourceFinder.getId(activity, "gl_tai_first_alpha"))).getText().toString());
        // Clicking position 1 picks the second entry, which sets "+852".
        list.performItemClick(hot, 1, 1);
        assertEquals("+852", ((TextView) view("tv_country_code")).getText().toString());
        click(sms);
        // The backend keys codes by prefix plus number, so "+852" and "12345" give "+85212345",
        // while the +86 numbers below are keyed without a prefix.
        await(() -> backend.issuedCode("+85212345") != null);

        ((TextView) view("tv_country_code")).setText("+86");
        phone.setText("13800001111");
        click(view("tv_get_voice_code"));
        VoiceCodeDialog voice = (VoiceCodeDialog) ShadowDialog.getLatestDialog();
        // The voice code dialog has to be confirmed with its button before the call toast appears.
        click(findButton(voice, "接听语音验证码"));
        await(() -> "请注意接听来电".equals(ShadowToast.getTextOfLatestToast()));

        click(sms);
        // After a send the button is disabled and counts down as "N '" with N at most 60.
        await(() -> !sms.isEnabled());
        await(() -> sms.getText().toString().matches("\\d+ '"));
        assertTrue(Integer.parseInt(sms.getText().toString().replace(" '", "")) <= 60);

        ((EditText) view("et_sms_code")).setText("000000");
        click(view("tv_bind"));
        await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) view("et_sms_code")).setText(backend.issuedCode("13800001111"));
        click(view("tv_bind"));
        // The bound number shows up in the stored login info, and the dialog closes.
        await(() -> "13800001111".equals(LoginData.getLoginInfo(activity).bindPhone));
        assertFalse(dialog().isShowing());
    }

    @Test
    public void refusingWithNoRemindSkipsTheBindPageAtTheNextLogin() throws Exception {
        login("weibo-token-4");
        ((CheckBox) view("cb_no_remind")).setChecked(true);
        assertEquals("7日内不再提示", ((TextView) view("tv_no_remind")).getText().toString());
        click(view("tv_refuse"));
        assertFalse(dialog().isShowing());
        String userId = LoginData.getLoginInfo(activity).userId;
        assertTrue(SharedPreferencesUtil.getSharedPreferencesValue(activity, userId + "isCheckRefuse", false));

        int shown = ShadowDialog.getShownDialogs().size();
        // Logging in again with the same token opens no new dialog, since the flag skips the bind
        // page.
        login("weibo-token-4");
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // Both logins reported 0 to the callback.
        assertEquals(List.of(0, 0), results);
    }

    @Test
    public void bindAndChangePhoneDialogsReportTheirResults() throws Exception {
        login("weibo-token-5");
        // The login dialog is closed first, so the standalone dialogs below are the only ones
        // open.
        click(view("iv_close"));
        List<Integer> dialogResults = new ArrayList<>();
        int theme = ResourceFinder.getStyleId(activity, "gl_app_theme_light");

        BindPhoneDialog bind = new BindPhoneDialog(activity, theme, (code, msg, data) -> dialogResults.add(code));
        bind.show();
        sendCode(bind, "13900002222");
        ((EditText) bind.findViewById(ResourceFinder.getId(activity, "et_sms_code"))).setText("000000");
        click(bind.findViewById(ResourceFinder.getId(activity, "tv_bind")));
        // A wrong code reports 4 and the dialog stays open.
        await(() -> dialogResults.contains(4));
        assertTrue(bind.isShowing());
        // onKeyDown returns true for back, so the key is consumed.
        assertTrue(bind.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        ((EditText) bind.findViewById(ResourceFinder.getId(activity, "et_sms_code"))).setText(backend.issuedCode("13900002222"));
        click(bind.findViewById(ResourceFinder.getId(activity, "tv_bind")));
        await(() -> dialogResults.contains(0));
        assertFalse(bind.isShowing());

        // Codes from the change dialog are offset by 10, so 10 and 15 in the shared list mean 0
        // and 5 from that dialog.
        ChangeBindPhoneDialog change = new ChangeBindPhoneDialog(activity, theme, (code, msg, data) -> dialogResults.add(10 + code));
        change.show();
        sendCode(change, "13700003333");
        ((EditText) change.findViewById(ResourceFinder.getId(activity, "et_sms_code"))).setText(backend.issuedCode("13700003333"));
        click(change.findViewById(ResourceFinder.getId(activity, "tv_bind")));
        await(() -> dialogResults.contains(10));
        // A successful change stores the new number under "gl_bindphone".
        assertEquals("13700003333", SharedPreferencesUtil.getSharedPreferencesValue(activity, "gl_bindphone", ""));
        ChangeBindPhoneDialog closed = new ChangeBindPhoneDialog(activity, theme, (code, msg, data) -> dialogResults.add(10 + code));
        closed.show();
        // Closing a change dialog from its close icon reports 5, which shows as 15.
        click(closed.findViewById(ResourceFinder.getId(activity, "iv_close")));
        assertEquals(List.of(4, 0, 10, 15), dialogResults);
    }

    @Test
    public void viewsRecordPageInAndPageEndInGLog() throws Exception {
        // Cleared so the next getInstance call does not return an UploadManager made for an
        // earlier test's application.
        setStatic(Class.forName("com.tellanix.glog.UploadManager"), "instance", null);
        // Records older than this start time are ignored by pageEvents.
        long start = System.currentTimeMillis();
        GLog.init(activity);
        // Activation is required, so the activation view comes first and ends when the bind page
        // replaces it.
        backend.setActivationRequired(true);
        login("weibo-token-6");
        LoginController.getInstance().showView(activity, new BindPhoneView(activity, ""));
        click(view("iv_close"));
        // Waits for the three page events: the activation view's page_end, then page_in and
        // page_end of BindPhoneView when it is shown and closed.
        await(() -> pageEvents(start).size() == 3);
        assertEquals(List.of("page_end 激活码", "page_in com.galmera.gameplus.login.ui.BindPhoneView", "page_end com.galmera.gameplus.login.ui.BindPhoneView"), pageEvents(start));
    }

    /**
     * "event page" of the login views' records made since the time: UploadManager retries a
     * failed post for a minute, so records of earlier tests can still arrive.
     */
    private List<String> pageEvents(long since) {
        List<String> events = new ArrayList<>();
        for (JSONObject record : TestSupport.glogRecords(backend)) {
            // optLong gives 0 when time is missing, so such records are skipped; the pattern
            // matches the page "激活码" exactly or any name ending in ".BindPhoneView".
            if (record.optLong("time") >= since && record.optString("page").matches("激活码|.*\\.BindPhoneView")) {
                events.add(record.optString("event") + " " + record.optString("page"));
            }
        }
        return events;
    }

    /** A Weibo login with the token, answered by the Weibo app, through the account server. */
    private void login(String token) throws Exception {
        new WeiboLogin(activity, LoginController.getInstance()).startLogin();
        IntentForResult sso = shadowOf(activity).getNextStartedActivityForResult();
        int resultsBefore = results.size();
        Object viewBefore = controllerField("currentView");
        // RESULT_OK with an access_token extra is what the login reads as a successful SSO answer.
        WeiboLogin.onActivityResult(activity, sso.requestCode, Activity.RESULT_OK, new Intent().putExtra("access_token", token));
        // A login either ends at once with a callback result or moves to a new page, so either one
        // counts as done.
        await(() -> results.size() > resultsBefore || controllerField("currentView") != viewBefore);
    }

    private void sendCode(Dialog dialog, String number) throws Exception {
        ((EditText) dialog.findViewById(ResourceFinder.getId(activity, "et_input_phone"))).setText(number);
        click(dialog.findViewById(ResourceFinder.getId(activity, "tv_get_sms_code")));
        await(() -> backend.issuedCode(number) != null);
    }

    private static Button findButton(Dialog dialog, String text) {
        // Expects the buttons to be direct children of a LinearLayout at the content root, and
        // gives null when no label matches.
        LinearLayout root = (LinearLayout) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof Button && text.equals(((Button) root.getChildAt(i)).getText().toString())) {
                return (Button) root.getChildAt(i);
            }
        }
        return null;
    }

    private LoginDialog dialog() {
        return (LoginDialog) controllerField("loginDialog");
    }

    private static Object controllerField(String name) {
        try {
            Field field = LoginController.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(LoginController.getInstance());
        } catch (ReflectiveOperationException e) {
            // Reflection failures fail the test directly.
            throw new AssertionError(e);
        }
    }

    private View view(String id) {
        // Looks only inside the login dialog, so views of other dialogs give null.
        return dialog().findViewById(ResourceFinder.getId(activity, id));
    }

    /** A tap, a second after the last one, as a person would. */
    private static void click(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        // Runs the tasks the click posted on the main looper, so checks right after see their
        // effect; background work still needs await.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
