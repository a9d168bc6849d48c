/*
 * A modal dialog that binds a phone number to a third-party login. The user picks a country code,
 * enters a number, requests an SMS code or opens a voice-code dialog, and then submits the number
 * and code through GamePlus.changeThirdBindPhone. The constructor records the layout id, and
 * onCreate sets that layout as content before init wires the views, so init must run after
 * setContentView. A single onClick dispatches on the view id, guarded by one shared
 * FastClickChecker. The outcome goes to the ResultCallback: 0 on success, 4 on a failed bind, and
 * 5 when the dialog is closed.
 */
package com.galmera.gameplus.login.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmera.gameplus.GamePlus;
import com.galmera.gameplus.callback.ErrorCallback;
import com.galmera.gameplus.callback.GetDataCallback;
import com.galmera.gameplus.callback.HttpCallback;
import com.galmera.gameplus.callback.ResultCallback;
import com.galmera.gameplus.config.Config;
import com.galmera.gameplus.dialog.BaseDialog;
import com.galmera.gameplus.dialog.CountryCodeDialog;
import com.galmera.gameplus.dialog.VoiceCodeDialog;
import com.galmera.gameplus.listener.NoFastClickListener;
import com.galmera.gameplus.login.LoginController;
import com.galmera.gameplus.uikit.BtnBgHelper;
import com.galmera.gameplus.uikit.UIKit;
import com.galmera.gameplus.utils.FastClickChecker;
import com.galmera.gameplus.utils.PhoneStrUtil;
import com.galmera.gameplus.utils.ResourceFinder;
import com.galmera.gameplus.utils.StringUtils;
import com.galmera.gameplus.utils.ToastUtil;

import java.util.HashMap;
import java.util.Map;

public class BindPhoneDialog extends BaseDialog implements View.OnClickListener {
    private static final String TAG = "BindPhoneDialog ";
    /**
     * Created in init and started only after the server accepts an SMS request; its onFinish
     * restores the get-code button.
     */
    private CountDownTimer countDownTimer;
    private EditText phone;
    private EditText code;//验证码
    private TextView getSmsCode;
    private TextView tvCountryCode;
    public static boolean hasShowDialog;
    private ResultCallback callback;
    protected int initLayoutId;
    /**
     * One checker is shared by every view routed through onClick, so a rapid second tap on any of
     * them is dropped.
     */
    private FastClickChecker checker = new FastClickChecker();
    private Activity act;
    /**
     * Built once in init while the phone field is still empty, so its number is refreshed with
     * setPhoneNumber before each show.
     */
    private VoiceCodeDialog dlg;

    public BindPhoneDialog(Activity act, int style, ResultCallback callback) {
        super(act, style);
        this.act = act;
        this.callback = callback;
        setOwnerActivity(act);
        initLayoutId = ResourceFinder.getLayoutId(act, "gl_view_bind_phone");
        // Together with onKeyDown swallowing Back, this leaves the close icon or a successful bind
        // as the ways this class dismisses the dialog.
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(initLayoutId);
        init();
    }

    public void init() {
        // The total time is Config.SMS_WAIT_TIME seconds converted to milliseconds, with a tick
        // every second. onTick shows whole seconds by integer division: for example, a tick with
        // 59400 ms left shows "59 '".
        countDownTimer = new CountDownTimer(Config.SMS_WAIT_TIME * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                getSmsCode.setText(millisUntilFinished / 1000 + " '");
            }

            @Override
            public void onFinish() {
                // Re-enables the button that startCountDownTimer disabled and restores its default
                // label.
                getSmsCode.setEnabled(true);
                getSmsCode.setText(ResourceFinder.getString(act, "gl_get_ver_code"));
            }
        };
        TextView tvBind = findViewById(ResourceFinder.getId(act, "tv_bind"));
        getSmsCode = findViewById(ResourceFinder.getId(act, "tv_get_sms_code"));//获取验证码
        getSmsCode.setOnClickListener(this);
        TextView tvVoiceCode = findViewById(ResourceFinder.getId(act, "tv_get_voice_code"));
        tvVoiceCode.setOnClickListener(this);
        phone = findViewById(ResourceFinder.getId(act, "et_input_phone"));//输入手机号
        code = findViewById(ResourceFinder.getId(act, "et_sms_code"));//验证码

        UIKit.initHint(this, phone, ResourceFinder.getAttrId(act, "gl_input_cue"));
        UIKit.initHint(this, code, ResourceFinder.getAttrId(act, "gl_input_cue"));

        tvCountryCode = findViewById(ResourceFinder.getId(act, "tv_country_code"));

        // This view has its own NoFastClickListener rather than going through onClick. The chosen
        // country code fills tvCountryCode, and a code that StringUtils.isNull rejects leaves the
        // current value in place.
        findViewById(ResourceFinder.getId(act, "view_country_code")).setOnClickListener(new NoFastClickListener() {
            @Override
            public void onNoFastClick(View v) {

                new CountryCodeDialog(act, ResourceFinder.getStyleId(act, "gl_app_theme_light"), new GetDataCallback() {
                    @Override
                    public void callback(int code, String countryDesc, String countryCode) {
                        if (tvCountryCode != null && !StringUtils.isNull(countryCode)) {
                            tvCountryCode.setText(countryCode);
                        }
                    }
                }).show();
            }
        });

        ImageView ivClose = findViewById(ResourceFinder.getId(act, "iv_close"));
        ivClose.setOnClickListener(this);

        // The tip row is hidden but keeps its layout space.
        findViewById(ResourceFinder.getId(act, "ll_tip")).setVisibility(View.INVISIBLE);

        dlg = new VoiceCodeDialog(act, ResourceFinder.getStyleId(act, "gl_app_theme_light"),
                null, getPhoneStr(), "5");

        BtnBgHelper.setBtnBg(phone, code, tvBind);
        tvBind.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (checker.isFastClick()) {
            return;
        }
        if (v.getId() == ResourceFinder.getId(act, "tv_get_sms_code")) {
            // Only the trimmed field is checked for emptiness. The format check then receives the
            // field split on "#", together with the current country-code text.
            String phoneNumber = phone.getText().toString().trim();
            if (phoneNumber.length() == 0) {
                ToastUtil.showMessage(act, ResourceFinder.getString(act, "gl_input_phone"));
                return;
            }
            if (PhoneStrUtil.isPhoneFormatWrong(act, tvCountryCode.getText().toString(), phone.getText().toString().trim().split("#"))) {
                return;
            }
            // The controller stores the "code-number" string from getPhoneStr, while the SMS
            // request itself uses PhoneStrUtil's formatting of the same two values.
            LoginController.getInstance().setInputPhoneStr(getPhoneStr());
            LoginController.getInstance().doClickSendSms(BindPhoneDialog.this, act,
                    PhoneStrUtil.getPhoneStr(tvCountryCode.getText(), phoneNumber),
                    "5", false, new ErrorCallback() {
                        @Override
                        public void callback(int code, String desc) {
                            // Code 0 starts the countdown. Any other code shows the message and
                            // returns the button to its enabled state with the default label.
                            if (code == 0) {
                                startCountDownTimer();
                            } else {
                                ToastUtil.showMessage(act, desc);
                                getSmsCode.setEnabled(true);
                                getSmsCode.setText(ResourceFinder.getString(act, "gl_get_ver_code"));
                            }
                        }
                    });
        } else if (v.getId() == ResourceFinder.getId(act, "tv_bind")) {
            // Sends the bare phone field without the country code, plus the trimmed verification
            // code.
            GamePlus.changeThirdBindPhone(BindPhoneDialog.this,
                    act, phone.getText().toString().trim(), code.getText().toString().trim(),
                    new HttpCallback() {
                        @Override
                        public void callback(int code, String desc, Map<?, ?> map) {
                            // Inside this callback, code is the int result and shadows the code
                            // EditText field.
                            Log.e(TAG, "doThirdBindPhone: code: " + code + ", msg: " + desc + ", map: " + map);
                            if (callback != null) {
                                // Success reports 0 and closes the dialog. Failure reports 4 with
                                // the server message and leaves the dialog open for another try.
                                // With a null ResultCallback neither branch runs, so the dialog
                                // also stays open on success.
                                if (code == 0) {
                                    callback.callback(0, desc, new HashMap<>());
                                    dismiss();
                                } else {
                                    callback.callback(4, desc, new HashMap<>());
                                }
                            }
                        }
                    });
        } else if (v.getId() == ResourceFinder.getId(act, "tv_get_voice_code")) {
            // Same checks as the SMS branch, except that the empty-number prompt is a fixed
            // Chinese string instead of a resource.
            if (TextUtils.isEmpty(phone.getText().toString().trim())) {
                ToastUtil.showMessage(act, "请输入手机号码");
                return;
            }
            if (PhoneStrUtil.isPhoneFormatWrong(act, tvCountryCode.getText().toString(), phone.getText().toString().trim().split("#"))) {
                return;
            }
            // The dialog was built with an empty number, so the current input is set here before
            // it is shown.
            dlg.setPhoneNumber(getPhoneStr());
            LoginController.getInstance().setInputPhoneStr(getPhoneStr());
            dlg.show();
        } else if (v.getId() == ResourceFinder.getId(act, "view_country_code")) {

            new CountryCodeDialog(act, ResourceFinder.getStyleId(act, "gl_app_theme_light"), new GetDataCallback() {
                @Override
                public void callback(int code, String countryDesc, String countryCode) {
                    if (tvCountryCode != null && !StringUtils.isNull(countryCode)) {
                        tvCountryCode.setText(countryCode);
                    }
                }
            }).show();
        } else if (v.getId() == ResourceFinder.getId(act, "iv_close")) {
            // Reports code 5 with a cancel message; the dismiss below runs even when no callback
            // was given.
            if (callback != null) {
                callback.callback(5, "换绑取消", new HashMap<>(0));
            }
            dismiss();
        }

    }

    private void startCountDownTimer() {
        // While disabled, the button cannot send another SMS request until onFinish re-enables it.
        getSmsCode.setEnabled(false);
        countDownTimer.start();
    }

    /**
     * 将手机输入框中的国家区号和电话号码进行拼接并返回，用“-”连接
     */
    private String getPhoneStr() {
        // The trim applies only to the ends of the joined string. For example, country "+86" and
        // phone "12345" give "+86-12345", while an empty phone gives "+86-".
        return (tvCountryCode.getText() + "-" + phone.getText()).trim();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Consumes Back, so the hardware key never closes this dialog.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void show() {
        super.show();
    }

}
