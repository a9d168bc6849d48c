/*
 * Stand-in for the ByteDance AppLog SDK's game events (an ad attribution service, absent here):
 * each is kept by AppLog as reported.
 */
package com.bytedance.applog;

public class GameReportHelper {
    public static void onEventPurchase(String type, String name, String id, int num, String channel, String currency, boolean success, int amount) {
        AppLog.report("purchase", "type=" + type + " name=" + name + " id=" + id + " num=" + num + " channel=" + channel
                + " currency=" + currency + " success=" + success + " amount=" + amount);
    }

    public static void onEventRegister(String method, boolean success) {
        AppLog.report("register", "method=" + method + " success=" + success);
    }

    public static void onEventLogin(String method, boolean success) {
        AppLog.report("login", "method=" + method + " success=" + success);
    }

    public static void onEventCreateGameRole(String roleId) {
        AppLog.report("create_gamerole", "roleId=" + roleId);
    }

    public static void onEventUpdateLevel(int level) {
        AppLog.report("update_level", "level=" + level);
    }
}
