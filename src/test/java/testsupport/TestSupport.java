package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.ralbelio.gshare.record.RecordService;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandInBackend;

/**
 * What the tests share. The SDK parts keep process-wide state in statics, while each Robolectric
 * test gets a new application with its own data dirs; the tests reset that state here.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Waits up to 20 s for the condition, running the main looper meanwhile.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Lets the given time pass, running the main looper meanwhile.
     */
    public static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static Object getStatic(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    public static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * The system's part of screen recording: the recording service to bind, and a back camera
     * with a high-quality profile to size it by.
     */
    public static RecordService provideRecordService(Activity activity) {
        RecordService service = Robolectric.buildService(RecordService.class).create().get();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(activity, RecordService.class), service.onBind(null));
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH, 0, 0, 0, 0, 720, 1280, 0, 0, 0, 0));
        return service;
    }

    /**
     * An answer as WeChat sends one, built by the WeChat SDK's own channel, to the app's
     * &lt;package&gt;.wxapi.WXEntryActivity.
     */
    public static Intent fromWeChat(Context context, BaseResp resp) {
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = context.getPackageName();
        args.content = "";
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        assertTrue(MMessageActV2.send(context, args));
        return shadowOf((Application) context.getApplicationContext()).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
    }

    /**
     * The GLog records the backend was sent, oldest first.
     */
    public static List<JSONObject> glogRecords(StandInBackend backend) {
        List<JSONObject> records = new ArrayList<>();
        for (String body : backend.posted("/glog/upload")) {
            try {
                JSONArray array = new JSONArray(body);
                for (int i = 0; i < array.length(); i++) {
                    records.add(array.getJSONObject(i));
                }
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
        return records;
    }

    /**
     * FileProvider caches its roots, the data dirs of the first test that used it.
     */
    public static void clearFileProviderCache() throws ReflectiveOperationException {
        ((Map<?, ?>) getStatic(FileProvider.class, "sCache")).clear();
    }
}
