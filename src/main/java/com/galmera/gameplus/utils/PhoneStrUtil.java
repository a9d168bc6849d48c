package com.galmera.gameplus.utils;

import android.app.Activity;

/**
 * Phone numbers with their country calling code, such as "+86".
 */
public class PhoneStrUtil {
    /**
     * Shows a toast and answers true when a number is not a phone number of the country: 11
     * digits from 1 for "+86", 5 to 15 digits elsewhere.
     */
    public static boolean isPhoneFormatWrong(Activity activity, String countryCode, String[] phones) {
        String pattern = "+86".equals(countryCode) ? "1\\d{10}" : "\\d{5,15}";
        for (String phone : phones) {
            if (!phone.trim().matches(pattern)) {
                ToastUtil.showMessage(activity, "手机号码格式错误");
                return true;
            }
        }
        return false;
    }

    /**
     * The number as the account server takes it: as it is for "+86", else after its calling code.
     */
    public static String getPhoneStr(CharSequence countryCode, String phone) {
        return "+86".contentEquals(countryCode) ? phone : countryCode + phone;
    }
}
