/*
 * Builds the phone-binding page inside the shared login dialog and wires up its controls: a
 * country code picker, phone and code inputs, buttons that request an SMS or voice code, a bind
 * button, and refuse and close buttons. show() inflates the layout, creates the resend countdown,
 * looks up every view and attaches listeners. Those listeners read the phone and country code
 * fields at click time and hand the work to the LoginController singleton. Fields such as phone,
 * code, tvCountryCode, getSmsCode, dlg and countDownTimer are set only inside show(), so hide()
 * and every click handler depend on show() having run first. Refusing or closing writes per-user
 * preference entries before the controller closes the page.
 */
package com.galmera.gameplus.login.ui;

import android.app.Activity;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmera.gameplus.callback.ErrorCallback;
import com.galmera.gameplus.callback.GetDataCallback;
import com.galmera.gameplus.config.Config;
import com.galmera.gameplus.dialog.CountryCodeDialog;
import com.galmera.gameplus.dialog.VoiceCodeDialog;
import com.galmera.gameplus.listener.NoFastClickListener;
import com.galmera.gameplus.login.LoginController;
import com.galmera.gameplus.login.LoginData;
import com.galmera.gameplus.uikit.BtnBgHelper;
import com.galmera.gameplus.uikit.UIKit;
import com.galmera.gameplus.utils.PhoneStrUtil;
import com.galmera.gameplus.utils.ResourceFinder;
import com.galmera.gameplus.utils.SharedPreferencesUtil;
import com.galmera.gameplus.utils.StringUtils;
import com.galmera.gameplus.utils.ToastUtil;

/**
 * 绑定手机号码的view
 */
public class BindPhoneView extends LoginView {

    private static final String TAG = "BindPhoneDialog ";

    public static boolean hasShowDialog = false;

    private TextView tvCountryCode;
    private TextView getSmsCode;
    private EditText phone;
    private EditText code;
    private VoiceCodeDialog dlg;
    private CountDownTimer countDownTimer;
    /**
     * Number to prefill into the phone input; show() writes it only when it is non-null and
     * non-empty.
     */
    private String mBindedPhone = "";
    private Activity act;
    /**
     * Stores the activity used for resources, toasts and preferences, plus the prefill number; no
     * view is touched until show().
     */
    public BindPhoneView(Activity activity, String bindedPhone){
        act = activity;
        mBindedPhone = bindedPhone;
    }

    /**
     * Empty override, so pressing back on this page triggers no action here.
     */
    @Override
    public void onClickAndroidBack() {

    }

    @Override
    public void show() {
        super.show();
        loginDialog.showView(ResourceFinder.getLayoutId(ctx, "gl_view_bind_phone"));
        // The resend countdown lasts Config.SMS_WAIT_TIME seconds and ticks once a second; it is
        // created anew on each show() so hide() cancels the instance tied to the current views.
        countDownTimer = new CountDownTimer(Config.SMS_WAIT_TIME *1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division drops the fraction, so 42500 ms left shows "42 '".
                getSmsCode.setText((millisUntilFinished / 1000) +" '");
            }

            @Override
            public void onFinish() {
                // When the wait ends, the button is re-enabled and its label restored, undoing
                // startCountDownTimer().
                getSmsCode.setEnabled(true);
                getSmsCode.setText(ResourceFinder.getString(act, "gl_get_ver_code"));
            }
        };

        TextView tvBind = loginDialog.findViewById(ResourceFinder.getId(act, "tv_bind"));

        tvBind.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Both inputs are read and trimmed at click time; the outcome is handled
                        // inside the controller, and this callback only logs the code and message.
                        LoginController.getInstance().doThirdBindPhone(
                                BindPhoneView.this,
                                act,
                                phone.getText().toString().trim(),
                                code.getText().toString().trim(),
                                new ErrorCallback() {

                                    @Override
                                    public void callback(int code, String desc) {
                                        Log.i("BindPhoneView", "code = " + code + ", msg = " + desc);
                                    }
                                }
                        );
                    }
                }
        );

        getSmsCode = loginDialog.findViewById(ResourceFinder.getId(act, "tv_get_sms_code"));
        getSmsCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String phoneStr = phone.getText().toString().trim();
                // An empty trimmed phone shows a prompt and stops before any format check or
                // request.
                if (phoneStr.length() == 0) {
                    ToastUtil.showMessage(act, ResourceFinder.getString(act, "gl_input_phone"));
                    return;
                }
                // The trimmed phone is split on '#' and checked together with the selected country
                // code; when the check reports a wrong format, the click ends here and nothing is
                // sent.
                if (PhoneStrUtil.isPhoneFormatWrong(act , tvCountryCode.getText().toString() , phone.getText().toString().trim().split("#"))) {
                    return;
                }
                // The controller receives the '-' joined form from getPhoneStr(), while the
                // request below uses PhoneStrUtil's own combination of the same two values.
                LoginController.getInstance().setInputPhoneStr(getPhoneStr());
                // The same "5" argument is also given to the voice code dialog created at the end
                // of show().
                LoginController.getInstance().doClickSendSms(
                        BindPhoneView.this,
                        act,
                        PhoneStrUtil.getPhoneStr(tvCountryCode.getText() , phoneStr),
                        "5",
                        false,
                        new ErrorCallback() {

                            @Override
                            public void callback(int code, String desc) {
                                // On code 0 the countdown starts and disables the button; any
                                // other code shows the returned message and leaves the button
                                // enabled with its normal label so the user can retry.
                                if (code == 0) {
                                    startCountDownTimer();
                                } else {
                                    ToastUtil.showMessage(act, desc);
                                    getSmsCode.setEnabled(true);
                                    getSmsCode.setText(ResourceFinder.getString(act, "gl_get_ver_code"));
                                }
                            }
                        }
                );
            }
        });

        TextView getVoiceTv = loginDialog.findViewById(ResourceFinder.getId(act, "tv_get_voice_code"));
        getVoiceTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same empty and format checks as the SMS button, except that the empty prompt
                // here is fixed text rather than a resource string.
                if (TextUtils.isEmpty(phone.getText().toString().trim())) {
                    ToastUtil.showMessage(act, "请输入手机号码");
                    return;
                }
                if (PhoneStrUtil.isPhoneFormatWrong(act , tvCountryCode.getText().toString() , phone.getText().toString().trim().split("#"))) {
                    return;
                }
                // The voice dialog was built when show() ran, so the current number is pushed into
                // it before every show.
                dlg.setPhoneNumber(getPhoneStr());
                LoginController.getInstance().setInputPhoneStr(getPhoneStr());
                dlg.show();
            }
        });

        // These lookups come after the listeners above, which works because the listeners read the
        // fields only when clicked; they must still precede the getPhoneStr() call at the end of
        // show().
        phone = loginDialog.findViewById(ResourceFinder.getId(act, "et_input_phone"));
        code = loginDialog.findViewById(ResourceFinder.getId(act, "et_sms_code"));
        UIKit.initHint(loginDialog, phone, ResourceFinder.getAttrId(act, "gl_input_cue"));
        UIKit.initHint(loginDialog, code, ResourceFinder.getAttrId(act, "gl_input_cue"));
        if(mBindedPhone != null && !mBindedPhone.equals("")){
            phone.setText(mBindedPhone);
        }
        tvCountryCode = loginDialog.findViewById(ResourceFinder.getId(act, "tv_country_code"));
        // The picker overwrites the country code only when StringUtils.isNull reports the returned
        // code as not null, so an empty result keeps the previous value.
        loginDialog.findViewById(ResourceFinder.getId(ctx, "view_country_code")).setOnClickListener(new NoFastClickListener() {
            @Override
            public void onNoFastClick(View v) {
                CountryCodeDialog countryCodeDialog = new CountryCodeDialog(ctx, ResourceFinder.getStyleId(ctx, "gl_app_theme_light"), new GetDataCallback() {
                    @Override
                    public void callback(int code, String countryDesc, String countryCode) {
                        if (null != tvCountryCode && !StringUtils.isNull(countryCode)) {
                            tvCountryCode.setText(countryCode);
                        }
                    }
                });
                countryCodeDialog.show();
            }
        });
        final CheckBox cbNoRemind = loginDialog.findViewById(ResourceFinder.getId(act, "cb_no_remind"));
        // The day count only feeds the label and defaults to 0 when unset; for example, 7 shows
        // "7日内不再提示".
        int days = SharedPreferencesUtil.getSharedPreferencesValue(act, "KEY_THIRD_BIND_PHONE_REFUSE_DAYS", 0);
        TextView tvNoRemind = loginDialog.findViewById(ResourceFinder.getId(act, "tv_no_remind"));
        tvNoRemind.setText(days + "日内不再提示");

        TextView tvRefuse = loginDialog.findViewById(ResourceFinder.getId(act, "tv_refuse"));
        tvRefuse.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Preferences are written only when login info exists. Both branches store the
                // current time under the user id as key and differ only in the boolean stored
                // under the user id plus "isCheckRefuse". The page closes through doCloseView in
                // every case.
                if (LoginData.getLoginInfo(act) != null) {
                    if (cbNoRemind.isChecked()) {
                        String userName = LoginController.getInstance().getLoginUserId();
                        SharedPreferencesUtil.setSharedPreferences(act, userName + "isCheckRefuse", true);
                        SharedPreferencesUtil.setSharedPreferences(act, userName, System.currentTimeMillis());
                    } else {
                        String userName = LoginController.getInstance().getLoginUserId();
                        SharedPreferencesUtil.setSharedPreferences(act, userName + "isCheckRefuse", false);
                        SharedPreferencesUtil.setSharedPreferences(act, userName, System.currentTimeMillis());
                    }
                }
                LoginController.getInstance().doCloseView();
            }
        });

        ImageView ivClose = loginDialog.findViewById(ResourceFinder.getId(act, "iv_close"));
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike refuse, close writes only the timestamp, and only when the box is
                // checked, then uses doClose rather than doCloseView.
                if (cbNoRemind.isChecked()) {
                    String userName = LoginController.getInstance().getLoginUserId();
                    SharedPreferencesUtil.setSharedPreferences(act, userName, System.currentTimeMillis());
                }

                LoginController.getInstance().doClose();
            }
        });

        View tipLayout = loginDialog.findViewById(ResourceFinder.getId(act, "ll_tip"));

        // The tip area is hidden when the stored flag is 0, which is also the value used when
        // nothing was saved.
        int loginSkipBind = SharedPreferencesUtil.getSharedPreferencesValue(act, "KEY_LOGIN_SKIP_BIND", 0);

        if(loginSkipBind == 0){
            tipLayout.setVisibility(View.GONE);
        }

        // Built last because getPhoneStr() needs tvCountryCode and phone already looked up; at
        // this point the number includes any prefill.
        dlg = new VoiceCodeDialog(act, ResourceFinder.getStyleId(act , "gl_app_theme_light") , null  , getPhoneStr() , "5");
        BtnBgHelper.setBtnBg(phone , code , tvBind);
    }

    /**
     * Leaving the page ends its countdown; show() builds a new one on fresh views.
     */
    @Override
    public void hide() {
        super.hide();
        // countDownTimer exists only after show(), so this call relies on show() having been
        // called before.
        countDownTimer.cancel();
    }

    private void startCountDownTimer() {
        // Disabling first blocks repeat requests while the countdown runs; onFinish re-enables the
        // button.
        getSmsCode.setEnabled(false);
        countDownTimer.start();
    }


    private String getPhoneStr(){
        // Joins the country code and phone text with '-' and trims only the outer ends; for
        // example, "+86" and "123456" give "+86-123456".
        return (tvCountryCode.getText()+"-"+phone.getText()).trim();
    }

}
