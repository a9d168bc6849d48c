/*
 * Checks that GamePlus.init starts AppLog from the settings and logs the outcome through GLog,
 * that a HeadlineSdk without an appId reports a failure and sends nothing to AppLog, and that each
 * event method hands its computed values to both AppLog and GLog. AppLog.events() returns what was
 * recorded since the previous call and clears it, so calls whose result is dropped reset the list.
 * GLog records are read back from the bodies posted to "/glog/upload", after waiting until enough
 * have arrived.
 */
package com.galmera.gameplus.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.TestSupport.await;
import static testsupport.TestSupport.setStatic;

import android.app.Activity;

import com.bytedance.applog.AppLog;
import com.galmera.gameplus.GamePlus;
import com.galmera.gameplus.config.Config;
import com.mellelia.lovelive.allstars.MainActivity;
import com.tellanix.glog.GLog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class HeadlineSdkTest {
    private Activity activity;
    private StandInBackend backend;

    @Before
    public void setUp() throws Exception {
        // Clears UploadManager's static instance before GLog.init, so no upload state from an
        // earlier test carries into this one.
        setStatic(Class.forName("com.tellanix.glog.UploadManager"), "instance", null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Started before Config and GLog are initialised, so the uploads posted later land on it;
        // tearDown stops it.
        backend = StandInBackend.start(activity);
        Config.init(activity);
        GLog.init(activity);
        AppLog.events();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void startInitsAppLogWithTheSettingsAndWithoutAnAppIdReportsNothing() throws Exception {
        GamePlus.init(activity);
        // The exact order is checked: init with the configured values first, then a pause and
        // resume pair.
        assertEquals(List.of("init appId=164000 channel=100 play=true", "onPause", "onResume"), AppLog.events());
        // Waits for three uploads; the first of them is the AppLog.init outcome.
        JSONObject init = records(3).get(0);
        assertEquals("AppLog.init", init.getString("api"));
        assertEquals("true", init.getString("success"));

        // Built directly with an empty settings map, so there is no appId. Init logs a fourth
        // record with success "false" and msg "appId is empty", and the following pay and
        // setUserID reach AppLog with nothing.
        Sdk withoutAppId = new HeadlineSdk("HeadlineSdk");
        withoutAppId.init(activity, new HashMap<>());
        withoutAppId.pay(activity, Map.of("currency_amount", "6"));
        withoutAppId.setUserID(activity, "u-1");
        JSONObject failed = records(4).get(3);
        assertEquals("false", failed.getString("success"));
        assertEquals("appId is empty", failed.getString("msg"));
        assertTrue(AppLog.events().isEmpty());
    }

    @Test
    public void eventsReachAppLogAndGLogWithTheValuesComputed() throws Exception {
        GamePlus.init(activity);
        Sdk headline = GamePlus.getSdks().get(0);
        AppLog.events();
        // Amounts are rounded up to whole units (6.5 gives 7, 0.4 gives 1). Missing fields become
        // empty strings, or num 0. "TRUE" counts as not successful. Login falls back to method
        // "mobile". A result_code of "0" means success. A numeric roleId or roleLevel is reported
        // the same as a string, and the malformed "{bad" produces no AppLog event.
        headline.pay(activity, Map.of("goods_name", "钻石", "goods_num", "3", "currency_type", "CNY", "currency_amount", "6.5", "is_success", "true"));
        headline.pay(activity, Map.of("currency_amount", "0.4", "is_success", "TRUE"));
        headline.register(activity, Map.of("method", "weibo", "result_code", "0"));
        headline.login(activity, Map.of("result_code", "1"));
        headline.createRole(activity, Map.of("data", "{\"roleId\":\"r-1\"}"));
        headline.createRole(activity, Map.of("data", "{\"roleId\":42}"));
        headline.createRole(activity, Map.of("data", "{bad"));
        headline.updateRoleLevel(activity, Map.of("data", "{\"roleLevel\":\"12\"}"));
        headline.updateRoleLevel(activity, Map.of("data", "{\"roleLevel\":12}"));
        headline.setUserID(activity, "u-9");
        assertEquals(List.of(
                "purchase type= name=钻石 id= num=3 channel= currency=CNY success=true amount=7",
                "purchase type= name= id= num=0 channel= currency= success=false amount=1",
                "register method=weibo success=true",
                "login method=mobile success=false",
                "create_gamerole roleId=r-1",
                "create_gamerole roleId=42",
                "update_level level=12",
                "update_level level=12",
                "setUserUniqueID id=u-9"), AppLog.events());

        // Init's three records come first, so index 3 is the first purchase, carrying the same
        // rounded "7" that AppLog got.
        List<JSONObject> records = records(12);
        assertEquals("7", records.get(3).getString("currencyAmount"));
        assertEquals("false", records.get(4).getString("isSuccess"));
        assertEquals("r-1", records.get(7).getString("roleId"));
        assertEquals("42", records.get(8).getString("roleId"));
        assertEquals("12", records.get(10).getString("roleLevel"));
        assertEquals("u-9", records.get(11).getString("UserUniqueID"));
    }

    /** The GLog records posted so far, once there are that many, oldest first. */
    private List<JSONObject> records(int count) throws Exception {
        // Each posted body is a JSON array, and only its first element is taken as the record.
        await(() -> backend.posted("/glog/upload").size() >= count);
        List<JSONObject> records = new ArrayList<>();
        for (String body : backend.posted("/glog/upload")) {
            records.add(new JSONArray(body).getJSONObject(0));
        }
        return records;
    }
}
