/*
 * Connects an Android app to a native crash library loaded when the class is first used. Either
 * init entry point installs this object as the default uncaught-exception handler and gives the
 * native side a dump directory. It then reads a JSON config from assets, passes it to
 * InitCrashSubmitDataConfig, and calls InvokeCrashHandler. On an uncaught Java exception it shows
 * a toast, sends the stack trace text to JavaCrashContent and kills the process. A background
 * thread reports every five seconds whether the app owns the top task. All paths share the
 * singleton's mContext, so init must run before getApplicationState.
 */
package com.ralbelio.crashreport;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GCrashReportInterface implements Thread.UncaughtExceptionHandler {
	static {
		// Runs once at class load, so the native methods declared below are bound before any init
		// entry point calls them.
		System.loadLibrary("breakpad");
	}
    
	public static final String TAG = "GCrashReportInterface";
	public static final String STR_APPLICATION_STATE_BACKGROUND = "background";
	public static final String STR_APPLICATION_STATE_FOREGROUND = "foreground";

	/**
	 * Created eagerly; the static helpers reach the stored context through this single instance.
	 */
	private static GCrashReportInterface INSTANCE = new GCrashReportInterface();
	private Context mContext;
	private GCrashReportInterface() {
	}

	/**
	 * Holds the last state computed by getApplicationState; it is written from the polling thread.
	 */
	static String strApplicationState;

	public static GCrashReportInterface getInstance() {
		return INSTANCE;
	}
	
	/**
	 * 初始化GCrashReport。(包含更新AppVersion，设置Dump存储路径，读取Assets中的json配置并解析)
	 * <p>
	 * 例如：initCrashReport(MainActivity.this, "submit_data_config.json")
	 * 
	 * @param pContext
	 * @param jsonFileName
	 */
	public static void initCrashReport(Context pContext,String jsonFileName) {
		// init runs first because it stores the context that getApplicationState, on the thread
		// started inside init, dereferences.
		getInstance().init(pContext);
		SetAppVersion(getLocalVersionName(pContext));
		String strExternalFilesDirPath = "";
		try {
			// getExternalFilesDir can return null when storage is unavailable; toString then
			// throws and is caught, so the empty path is what SetDumpSaveDir receives.
			File externalFilesDir = pContext.getExternalFilesDir(null);
			strExternalFilesDirPath = externalFilesDir.toString();
		} catch (Exception e) {
			Log.e(TAG, "get external files dir failed. Exception message is : ", e);
		} 
		SetDumpSaveDir(strExternalFilesDirPath);
		// A null or empty name falls back to the default asset name.
		String strjsonFileName = TextUtils.isEmpty(jsonFileName)?"submit_data_config.json":jsonFileName;
		try {

			AssetManager am = pContext.getAssets();
			InputStream is = am.open(strjsonFileName);
			// The size from available() is treated as the whole file length, and a single read is
			// expected to fill the buffer.
			int length = is.available();  
			byte[] buffer = new byte[length];  
			is.read(buffer);  
			is.close();

			String strJSONContent = new String(buffer);
			// The native config and handler are set up only for non-empty content; a missing asset
			// throws from open, so neither native call runs.
			if(!TextUtils.isEmpty(strJSONContent)){
				Log.i(TAG,"submit_data_config.json \u8bfb\u53d6\u6210\u529f");
				InitCrashSubmitDataConfig(strJSONContent);
				InvokeCrashHandler();
			}else{
				Log.e(TAG,"submit_data_config.json \u8bfb\u53d6\u5931\u8d25\uff1acontent is null");
			}   
		} catch (Exception e) {
			e.printStackTrace();  
		} 
	}
	
	/**
	 * 初始化GCrashReport，但不向native设置AppVersion。
	 * <p>
	 * 与{@link #initCrashReport}不同的是此方法不会调用SetAppVersion
	 * <p>
	 * 例如：initCrashReportWithoutAppVersion(MainActivity.this, "submit_data_config.json")
	 * 
	 * @param pContext
	 * @param jsonFileName
	 */
	public static void initCrashReportWithoutAppVersion(Context pContext,
			String jsonFileName) {
		// Same sequence as initCrashReport except that SetAppVersion is never called.
		getInstance().init(pContext);
		String strExternalFilesDirPath = "";
		try {
			File externalFilesDir = pContext.getExternalFilesDir(null);
			strExternalFilesDirPath = externalFilesDir.toString();
		} catch (Exception e) {
			Log.e(TAG, "get external files dir failed. Exception message is : ", e);
		}
		SetDumpSaveDir(strExternalFilesDirPath);
		String strjsonFileName = TextUtils.isEmpty(jsonFileName)?"submit_data_config.json":jsonFileName;
		try {

			AssetManager am = pContext.getAssets();
			InputStream is = am.open(strjsonFileName);
			int length = is.available();
			byte[] buffer = new byte[length];
			is.read(buffer);
			is.close();

			String strJSONContent = new String(buffer);
			if(!TextUtils.isEmpty(strJSONContent)){
				Log.i(TAG,"submit_data_config.json \u8bfb\u53d6\u6210\u529f");
				InitCrashSubmitDataConfig(strJSONContent);
				InvokeCrashHandler();
			}else{
				Log.e(TAG,"submit_data_config.json \u8bfb\u53d6\u5931\u8d25\uff1acontent is null");
			}   
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private Map<String,String> infos = new HashMap<String, String>();
	private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

	private Thread.UncaughtExceptionHandler mDefaultHandler;
	/**
	 * Java堆栈捕获初始化入口
	 * @param pContext
	 */
	public void init(Context pContext) {
		mContext = pContext;
		// The previous handler is kept so uncaughtException can hand exceptions it does not
		// process back to it.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		// Every init call starts another polling thread.
		new Thread(new UpdateApplicationStateThread()).start();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Thread.getAllStackTraces();
		// handleException returns false only for a null throwable; that case goes to the previous
		// handler if there is one, and otherwise also ends in the kill branch.
		if (!handleException(ex) && mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			try {
				// The pause gives the toast thread time to run before the process is killed.
				Thread.sleep(300); 
			} catch (InterruptedException e1) {
				Log.e(TAG,"error : ",e1);
			}

			android.os.Process.killProcess(android.os.Process.myPid());
			
			System.exit(1);
		}
	}

	private boolean handleException(Throwable ex) {
		if (ex == null) {
			return false;
		}
		
		new Thread() {
			@Override
			public void run() {
				// Toast needs a Looper on a non-main thread; loop() then blocks this thread for as
				// long as the process lives.
				Looper.prepare();
				Toast.makeText(mContext, "很抱歉,程序出现异常,即将退出.", Toast.LENGTH_LONG)
						.show();
				Looper.loop();
			}
		}.start();
		
		saveCrashInfo2File(ex);
		return true;
	}

	private void saveCrashInfo2File(Throwable ex) {
		StringBuffer sb = new StringBuffer();
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		ex.printStackTrace(printWriter);
		
		Throwable cause = ex.getCause();
		// Walks the cause chain, appending each cause's trace after the top-level trace.
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}

		printWriter.close();

		sb.append(result.toString());
		// A random UUID, not a time, is passed as the exceptionTime argument.
		JavaCrashContent(sb.toString(),UUID.randomUUID().toString());
	}

	static int count = 0;
	public static String getApplicationState() {
		ActivityManager am = (ActivityManager) INSTANCE.mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		// An empty or null task list returns null, which the poller passes on to
		// UpdateApplicationState.
		if (am.getRunningTasks(1) == null || am.getRunningTasks(1).isEmpty()) {
			return null;
		}
		ActivityManager.RunningTaskInfo appTask = am.getRunningTasks(1).get(0);
		if (appTask == null) {
			return null;
		}
		// The app counts as foreground only when the top activity of the top task belongs to this
		// package.
		if (appTask.topActivity.getPackageName().equals(
				INSTANCE.mContext.getPackageName()))
			strApplicationState = STR_APPLICATION_STATE_FOREGROUND;
		else
			strApplicationState = STR_APPLICATION_STATE_BACKGROUND;
		count++;
		return strApplicationState;
	}

	public class UpdateApplicationStateThread implements Runnable {

		@Override
		public void run() {
			// The loop never ends; an interrupt only skips the sleep and starts the next poll.
			while (true) {
				try {
					UpdateApplicationState(getApplicationState());
					Thread.sleep(5000);
				} catch (InterruptedException e) {
				}
			}
		}

	}

	public static String getLocalVersionName(Context ctx) {
		String localVersion = "";
		try {
			PackageInfo packageInfo = ctx.getApplicationContext()
					.getPackageManager()
					.getPackageInfo(ctx.getPackageName(), 0);
			// If the package lookup fails, the empty string set above is returned.
			localVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return localVersion;
	}

	native public static int InvokeCrashHandler();

	native public static void SetDumpSaveDir(String dir);

	native public static void SetNativeCrashLogFlag(boolean bLogOn);

	native public static void SetAppVersion(String appVersion);

	native public static void GCrashEnableEncryptCrashLog(boolean enabled);

	native public static void GCrashReleaseExceptionHandler();

	native public static void UpdateApplicationState(String strAppState);

	native public static int InitCrashSubmitDataConfig(String content);

	native public static void ExceptionHappened(String exceptionTime, String exceptionInfo);

	native public static void BlueprintExceptionHappened(String exceptionInfo);

	// set user id for user identify in the crash log.
	native public static void GCrashSetUserID(String userID);

	// triggers a real native crash; use with caution.
	native public static void TestNativeCrashFunc();

	native public static void JavaCrashContent(String txt,String exceptionTime);
}
