/*
 * Builds its content in code: a message naming the phone, a button that asks for the code by voice
 * call, and a cancel button. The voice request goes through LoginController with voice set to
 * true, using the phone rewritten by requestPhone. Its answer is toasted, as a notice on 0 or the
 * server's message otherwise, then passed on.
 */
package com.galmera.gameplus.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmera.gameplus.callback.ErrorCallback;
import com.galmera.gameplus.login.LoginController;
import com.galmera.gameplus.utils.PhoneStrUtil;
import com.galmera.gameplus.utils.ToastUtil;

/**
 * Asks before a code is sent to the phone ("countrycode-number") by a voice call; the answer goes
 * to the callback, when one is given.
 */
public class VoiceCodeDialog extends BaseDialog {
    private final Activity activity;
    private final TextView message;
    /**
     * Replaced by setPhoneNumber; the voice button reads it at click time, so the latest number is
     * the one asked for.
     */
    private String phone;

    public VoiceCodeDialog(Activity activity, int theme, final ErrorCallback callback, String phone, final String type) {
        super(activity, theme);
        this.activity = activity;
        message = new TextView(activity);
        setPhoneNumber(phone);
        Button call = new Button(activity);
        call.setText("接听语音验证码");
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the request; the answer comes later, so the toast goes to the
                // activity.
                dismiss();
                LoginController.getInstance().doClickSendSms(VoiceCodeDialog.this, VoiceCodeDialog.this.activity, requestPhone(), type, true, new ErrorCallback() {
                    @Override
                    public void callback(int code, String msg) {
                        ToastUtil.showMessage(VoiceCodeDialog.this.activity, code == 0 ? "请注意接听来电" : msg);
                        if (callback != null) {
                            callback.callback(code, msg);
                        }
                    }
                });
            }
        });
        Button cancel = new Button(activity);
        cancel.setText("取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(message);
        root.addView(call);
        root.addView(cancel);
        setContentView(root);
    }

    public void setPhoneNumber(String phone) {
        this.phone = phone;
        message.setText("我们将致电 " + phone + " 告知验证码");
    }

    private String requestPhone() {
        // Limit 2 splits at the first dash only: "86-5550100" becomes "86" and "5550100" for
        // PhoneStrUtil; a phone without a dash is sent as it is.
        String[] parts = phone.split("-", 2);
        return parts.length == 2 ? PhoneStrUtil.getPhoneStr(parts[0], parts[1]) : phone;
    }
}
