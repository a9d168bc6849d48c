package com.galmera.gameplus.login.model;

/**
 * A login mode button: its icon's drawable name and its text.
 */
public class LoginIconModel {
    private final String loginIconName;
    private final String loginIconBtText;

    public LoginIconModel(String loginIconName, String loginIconBtText) {
        this.loginIconName = loginIconName;
        this.loginIconBtText = loginIconBtText;
    }

    public String getLoginIconName() {
        return loginIconName;
    }

    public String getLoginIconBtText() {
        return loginIconBtText;
    }
}
