/*
 * Tests GCrashReportInterface under Robolectric with a StandInBackend receiving /crashreport
 * posts: init with and without the app version and with a missing config, the uncaught-exception
 * handler writing a java_crash report and ending the process, user state and game-reported
 * exceptions in reports, and a native crash in a child JVM whose report is posted by the next
 * init. Reports are files named type-n.txt in the external files directory, and lastReport reads
 * the one with the highest n. tearDown restores the previous default handler and releases the
 * crash handler so each test starts without one installed.
 */
package com.ralbelio.crashreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Process;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.StandInBackend;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class GCrashReportTest {
    private Context context;
    private StandInBackend backend;
    private Thread.UncaughtExceptionHandler previousHandler;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        backend = StandInBackend.start(context);
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        GCrashReportInterface.GCrashReleaseExceptionHandler();
        backend.stop();
    }

    @Test
    public void initSetsVersionAndDumpDirAndInstallsTheHandlerWhileTheConfigIsThere() throws Exception {
        // With the config file present, init sets the version to 1.0.0 and the report states the
        // handler installed.
        GCrashReportInterface.initCrashReport(context, "submit_data_config.json");
        GCrashReportInterface.ExceptionHappened("2026-12-16 20:00:00", "first");
        String report = lastReport("exception");
        assertTrue(report.contains("app_version: 1.0.0\n"));
        assertTrue(report.contains("crash_handler: installed\n"));

        GCrashReportInterface.GCrashReleaseExceptionHandler();
        // Clearing the version first shows that initCrashReportWithoutAppVersion leaves it as it
        // was, so the report's app_version line is empty.
        GCrashReportInterface.SetAppVersion("");
        GCrashReportInterface.initCrashReportWithoutAppVersion(context, "submit_data_config.json");
        GCrashReportInterface.ExceptionHappened("2026-12-16 20:00:01", "second");
        report = lastReport("exception");
        assertTrue(report.contains("app_version: \n"));
        assertTrue(report.contains("crash_handler: installed\n"));

        GCrashReportInterface.GCrashReleaseExceptionHandler();
        // A config name that does not exist still lets reports be written, but the handler is then
        // reported as not installed.
        GCrashReportInterface.initCrashReport(context, "missing.json");
        GCrashReportInterface.ExceptionHappened("2026-12-16 20:00:02", "third");
        assertTrue(lastReport("exception").contains("crash_handler: not installed\n"));
    }

    @Test
    public void uncaughtJavaExceptionIsWrittenWithItsCausesAndPosted() throws Exception {
        GCrashReportInterface.initCrashReport(context, "submit_data_config.json");
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertSame(GCrashReportInterface.getInstance(), handler);

        // The handler ends with System.exit(1); this security manager turns exit into a
        // SecurityException so the test JVM survives, and allows every other permission check.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom", new IOException("disk full")));
            fail("the handler ends the process");
        } catch (SecurityException expected) {
            assertEquals("exit 1", expected.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // Besides exiting, the handler kills its own process, which ShadowProcess records.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        String report = lastReport("java_crash");
        assertTrue(report.contains("java.lang.IllegalStateException: boom"));
        assertTrue(report.contains("java.io.IOException: disk full"));
        // The posted body matches the file except for the file's final newline.
        assertEquals(report, backend.posted("/crashreport").get(0) + "\n");
    }

    @Test
    public void reportsCarryTheUserStateAndWhatTheGameReports() throws Exception {
        // Another app on top, as the state polling thread of init will find it.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.other.app", "com.other.app.Main");
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        GCrashReportInterface.initCrashReport(context, "submit_data_config.json");
        GCrashReportInterface.GCrashSetUserID("user-77");
        // The state set here appears in later reports as app_state: background.
        GCrashReportInterface.UpdateApplicationState(GCrashReportInterface.STR_APPLICATION_STATE_BACKGROUND);
        GCrashReportInterface.ExceptionHappened("2026-12-16 20:10:00", "NullReferenceException at Gacha.Draw()");
        GCrashReportInterface.BlueprintExceptionHappened("Blueprint: missing node StageClear");

        String exception = lastReport("exception");
        assertTrue(exception.contains("user_id: user-77\n"));
        assertTrue(exception.contains("event_time: 2026-12-16 20:10:00\n"));
        assertTrue(exception.endsWith("NullReferenceException at Gacha.Draw()\n"));
        List<String> posted = backend.posted("/crashreport");
        // Both the exception and the blueprint exception are posted, in that order; the blueprint
        // body ends with its message and no newline.
        assertEquals(2, posted.size());
        assertTrue(posted.get(1).startsWith("type: blueprint_exception\n"));
        assertTrue(posted.get(1).contains("app_state: background\n"));
        assertTrue(posted.get(1).endsWith("Blueprint: missing node StageClear"));
    }

    @Test
    public void nativeCrashInAChildProcessLeavesAReport() throws Exception {
        File dumpDir = context.getExternalFilesDir(null);
        File workDir = Files.createTempDirectory("native-crash").toFile();
        // Starts a separate JVM with the same class path and library path running
        // NativeCrashChild, passing the dump directory; its output goes to child.log in a
        // temporary working directory.
        java.lang.Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.library.path=" + System.getProperty("java.library.path"), "-cp", System.getProperty("java.class.path"),
                NativeCrashChild.class.getName(), dumpDir.getPath())
                .directory(workDir).redirectErrorStream(true).redirectOutput(new File(workDir, "child.log")).start();
        assertTrue(child.waitFor(60, TimeUnit.SECONDS));
        assertNotEquals(0, child.exitValue());
        // Removes child.log and any other file the child left in its working directory, then the
        // directory.
        for (File file : workDir.listFiles()) {
            file.delete();
        }
        workDir.delete();
        File[] reports = dumpDir.listFiles((dir, name) -> name.startsWith("native_crash-"));
        // Exactly one native_crash report exists, and it records signal 11.
        assertEquals(1, reports.length);
        assertTrue(new String(Files.readAllBytes(reports[0].toPath())).contains("signal: 11\n"));

        // Init in this process finds the child's report, posts it and deletes the file; the await
        // waits for the deletion.
        GCrashReportInterface.initCrashReport(context, "submit_data_config.json");
        TestSupport.await(() -> !reports[0].exists());
        List<String> posted = backend.posted("/crashreport");
        assertEquals(1, posted.size());
        assertTrue(posted.get(0).startsWith("type: native_crash\n"));
        assertTrue(posted.get(0).contains("signal: 11\n"));
    }

    private String lastReport(String type) throws IOException {
        File[] reports = context.getExternalFilesDir(null).listFiles((dir, name) -> name.startsWith(type + "-"));
        // Compares the number taken from type-n.txt as an integer, so type-10 ranks above type-9
        // where plain string order would not.
        File last = Arrays.stream(reports).max(Comparator.comparing(File::getName, Comparator.comparingInt(name -> Integer.parseInt(name.replaceAll(".*-(\\d+)\\.txt", "$1"))))).get();
        return new String(Files.readAllBytes(last.toPath()));
    }
}
