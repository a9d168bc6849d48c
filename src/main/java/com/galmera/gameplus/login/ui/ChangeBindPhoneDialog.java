/*
 * Shows a standalone dialog for changing an account's bound phone, reusing the phone-binding
 * layout. The constructor resolves the layout id, and onCreate sets it and calls init(). init()
 * creates the countdown, looks up the views and routes most clicks to the single onClick. onClick
 * checks a shared FastClickChecker first, then branches on the view id to request an SMS code,
 * open the voice code dialog, submit the change through ServerApi, or close. The caller learns the
 * outcome through the ResultCallback with code 0, 4 or 5, and within this class the dialog is
 * dismissed only on a successful change or on close.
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

import com.galmera.gameplus.callback.ErrorCallback;
import com.galmera.gameplus.callback.GetDataCallback;
import com.galmera.gameplus.callback.HttpCallback;
import com.galmera.gameplus.callback.ResultCallback;
import com.galmera.gameplus.config.Config;
import com.galmera.gameplus.dialog.BaseDialog;
import com.galmera.gameplus.dialog.CountryCodeDialog;
import com.galmera.gameplus.dialog.VoiceCodeDialog;
import com.galmera.gameplus.impl.ServerApi;
import com.galmera.gameplus.listener.NoFastClickListener;
import com.galmera.gameplus.login.LoginController;
import com.galmera.gameplus.uikit.BtnBgHelper;
import com.galmera.gameplus.uikit.UIKit;
import com.galmera.gameplus.utils.FastClickChecker;
import com.galmera.gameplus.utils.PhoneStrUtil;
import com.galmera.gameplus.utils.ResourceFinder;
import com.galmera.gameplus.utils.SharedPreferencesUtil;
import com.galmera.gameplus.utils.StringUtils;
import com.galmera.gameplus.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChangeBindPhoneDialog extends BaseDialog implements View.OnClickListener {

    private static final String TAG = "ChangeBindPhoneDialog";

    /**
     * Resolved in the constructor so onCreate can set the content view directly.
     */
    protected int initLayoutId;

    private TextView tvCountryCode;
    private TextView getSmsCode;
    private EditText phone;
    private EditText code;
    private VoiceCodeDialog dlg;
    private CountDownTimer countDownTimer;
    private Activity act;
    private ResultCallback callback;
    /**
     * One checker guards every click routed to onClick, so a too-fast click on any of those views
     * is dropped.
     */
    private FastClickChecker checker = new FastClickChecker();
    /**
     * Outside touches are disabled here and back is consumed in onKeyDown, so the user leaves
     * through the close icon or a successful change.
     */
    public ChangeBindPhoneDialog(Activity activity, int themeResId, ResultCallback callback) {
        super(activity, themeResId);

        this.act = activity;
        this.callback = callback;
        setOwnerActivity(activity);
        initLayoutId = ResourceFinder.getLayoutId(activity , "gl_view_bind_phone");
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content must be set before init(), because init() finds every view in this layout; the
        // view fields stay null until then.
        setContentView(initLayoutId);

        init();
    }

    public void init() {

        // Counts Config.SMS_WAIT_TIME seconds in one-second ticks; the label shows whole seconds,
        // so 42500 ms left shows "42 '".
        countDownTimer = new CountDownTimer(Config.SMS_WAIT_TIME * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                getSmsCode.setText((millisUntilFinished / 1000) + " '");
            }

            @Override
            public void onFinish() {
                getSmsCode.setEnabled(true);
                getSmsCode.setText(ResourceFinder.getString(act, "gl_get_ver_code"));
            }
        };

        TextView tvBind = findViewById(ResourceFinder.getId(act, "tv_bind"));

        getSmsCode = findViewById(ResourceFinder.getId(act, "tv_get_sms_code"));
        getSmsCode.setOnClickListener(this);

        TextView getVoiceTv = findViewById(ResourceFinder.getId(act, "tv_get_voice_code"));
        getVoiceTv.setOnClickListener(this);

        phone = findViewById(ResourceFinder.getId(act , "et_input_phone"));
        code = findViewById(ResourceFinder.getId(act , "et_sms_code"));
        UIKit.initHint(this , phone , ResourceFinder.getAttrId(act , "gl_input_cue"));
        UIKit.initHint(this , code , ResourceFinder.getAttrId(act , "gl_input_cue"));

        tvCountryCode = findViewById(ResourceFinder.getId(act, "tv_country_code"));
        // The country picker has its own no-fast-click listener rather than going through onClick;
        // it updates the code only when StringUtils.isNull reports the returned code as not null.
        findViewById(ResourceFinder.getId(act, "view_country_code")).setOnClickListener(new NoFastClickListener() {
            @Override
            public void onNoFastClick(View v) {
                CountryCodeDialog countryCodeDialog = new CountryCodeDialog(act, ResourceFinder.getStyleId(act, "gl_app_theme_light"), new GetDataCallback() {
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

        ImageView ivClose = findViewById(ResourceFinder.getId(act, "iv_close"));
        ivClose.setOnClickListener(this);

        View tipLayout = findViewById(ResourceFinder.getId(act, "ll_tip"));

        // INVISIBLE hides the tip while keeping its space in the layout, unlike GONE.
        tipLayout.setVisibility(View.INVISIBLE);

        // Built while the phone input is still empty, so the voice branch sets the number with
        // setPhoneNumber before every show; the same "6" goes to the SMS request in onClick.
        dlg = new VoiceCodeDialog(act, ResourceFinder.getStyleId(act , "gl_app_theme_light") , null  , getPhoneStr() , "6");

        List<EditText> edits = new ArrayList<EditText>();
        edits.add(phone);
        edits.add(code);
        BtnBgHelper.setBtnBg(edits , tvBind);
        tvBind.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // A click the checker judges too fast is dropped before any branch runs.
        if(checker.isFastClick()){
            return;
        }
        // Ids are resolved by name through ResourceFinder on each click and compared with the
        // clicked view's id.
        if (view.getId() == ResourceFinder.getId(act, "tv_get_sms_code")) {
            String phoneStr = phone.getText().toString().trim();
            if (phoneStr.length() == 0) {
                ToastUtil.showMessage(act, ResourceFinder.getString(act, "gl_input_phone"));
                return;
            }
            if (PhoneStrUtil.isPhoneFormatWrong(act , tvCountryCode.getText().toString() , phone.getText().toString().trim().split("#"))) {
                return;
            }
            // The controller gets the '-' joined form, while the request gets PhoneStrUtil's
            // combination of the country code and the trimmed phone.
            LoginController.getInstance().setInputPhoneStr(getPhoneStr());
            LoginController.getInstance().doClickSendSms(
                    this,
                    act,
                    PhoneStrUtil.getPhoneStr(tvCountryCode.getText() , phoneStr),
                    "6",
                    false,
                    new ErrorCallback() {

                        @Override
                        public void callback(int code, String desc) {
                            // On code 0 the countdown starts and disables the button; otherwise
                            // the message is shown and the button stays usable for a retry.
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

        }else if (view.getId() == ResourceFinder.getId(act, "tv_bind")) {

            // The trimmed phone and code are read at click time; the country code is not passed to
            // this call.
            ServerApi.thirdAccountChangePhone(this,
                    act,
                    phone.getText().toString().trim(),
                    code.getText().toString().trim(),
                    new HttpCallback() {
                        @Override
                        public void callback(int code, String desc, Map<?, ?> m) {
                            Log.e(TAG, "doThirdBindPhone: code: " + code + ", msg: " + desc + ", map: " + m);
                            // On success the new phone is saved under "gl_bindphone", the caller
                            // gets code 0, the countdown stops so it no longer updates the closed
                            // dialog, and the dialog is dismissed. On failure the caller gets code
                            // 4 and the dialog stays open for another try.
                            if (code == 0) {
                                SharedPreferencesUtil.setSharedPreferences(act , "gl_bindphone" , phone.getText().toString().trim());
                                callback.callback(0, "换绑成功", new HashMap<>(0));
                                countDownTimer.cancel();
                                dismiss();
                            } else {
                                callback.callback(4, "换绑失败", new HashMap<>(0));
                            }
                        }
                    }
            );
        }else if (view.getId() == ResourceFinder.getId(act, "tv_get_voice_code")) {
            // Same empty and format checks as the SMS branch, run before the voice dialog opens.
            if (TextUtils.isEmpty(phone.getText().toString().trim())) {
                ToastUtil.showMessage(act, "请输入手机号码");
                return;
            }
            if (PhoneStrUtil.isPhoneFormatWrong(act , tvCountryCode.getText().toString() , phone.getText().toString().trim().split("#"))) {
                return;
            }
            dlg.setPhoneNumber(getPhoneStr());
            LoginController.getInstance().setInputPhoneStr(getPhoneStr());
            dlg.show();
        }else if (view.getId() == ResourceFinder.getId(act, "view_country_code")) {
            CountryCodeDialog countryCodeDialog = new CountryCodeDialog(act, ResourceFinder.getStyleId(act, "gl_app_theme_light"), new GetDataCallback() {
                @Override
                public void callback(int code, String countryDesc, String countryCode) {
                    if (null != tvCountryCode && !StringUtils.isNull(countryCode)) {
                        tvCountryCode.setText(countryCode);
                    }
                }
            });
            countryCodeDialog.show();
        } else if (view.getId() == ResourceFinder.getId(act, "iv_close")) {
            // Close reports code 5 to the caller and cancels the countdown before dismissing.
            callback.callback(5, "换绑取消", new HashMap<>(0));
            countDownTimer.cancel();
            dismiss();
        }
    }

    private void startCountDownTimer() {
        getSmsCode.setEnabled(false);
        countDownTimer.start();
    }

    /**
     * Joins the country code and phone text with '-' and trims only the outer ends; for example,
     * "+86" and "123456" give "+86-123456".
     */
    private String getPhoneStr(){
        return (tvCountryCode.getText()+"-"+phone.getText()).trim();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so back never closes this dialog; other keys get
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Adds nothing beyond the base show(); the views exist only once onCreate has run, which the
     * dialog framework triggers on the first show.
     */
    @Override
    public void show() {
        super.show();
    }
}
