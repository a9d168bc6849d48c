/*
 * Stand-in for the Weibo SDK's access token (not served).
 */
package com.sina.weibo.sdk.auth;

public class Oauth2AccessToken {
    private final String m_token;

    public Oauth2AccessToken(String token) {
        m_token = token;
    }

    public String getToken() {
        return m_token;
    }
}
