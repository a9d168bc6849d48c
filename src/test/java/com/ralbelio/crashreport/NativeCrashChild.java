package com.ralbelio.crashreport;

/**
 * Run in a child JVM by GCrashReportTest: installs the crash handler, checks that the JVM's own
 * faults still reach the JVM, then crashes in native code.
 */
public class NativeCrashChild {
    public static void main(String[] args) {
        GCrashReportInterface.SetDumpSaveDir(args[0]);
        if (GCrashReportInterface.InvokeCrashHandler() != 0) {
            System.exit(2);
        }
        Object nothing = null;
        for (int i = 0; i < 100_000; i++) {
            try {
                nothing.hashCode();
            } catch (NullPointerException e) {
                nothing = i < 0 ? "" : null;
            }
        }
        GCrashReportInterface.TestNativeCrashFunc();
    }
}
