/*
 * Stand-in for the device's log buffer, which `logcat` reads: a separate process cannot read the
 * JVM's memory, so Robolectric's ShadowLog writes every line the app logs to
 * target/device-log.txt as "MM-dd HH:mm:ss.SSS   PID   TID L/TAG: message" (time, the app's pid,
 * the thread id), and stubs/bin/logcat prints that file in logcat's threadtime layout. Each new
 * process (Host) gets a new pid; the file keeps the lines of every process of the JVM run, as a
 * device's buffer does.
 */
package net.garnetor.host;

import android.os.Process;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

public class DeviceLog {
    public static final File FILE = new File("target/device-log.txt");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss.SSS");
    private static PrintStream sOut;
    private static int sLastPid = 4000;

    /** A new process: a new pid, and its log lines go to the file from now on. */
    static void startProcess() throws FileNotFoundException {
        if (sOut == null) {
            sOut = new PrintStream(new FileOutputStream(FILE), true);
        }
        final int pid = ++sLastPid;
        ShadowProcess.setPid(pid);
        ShadowLog.stream = sOut;
        ShadowLog.setTimeSupplier(() -> String.format("%s %5d %5d",
                LocalDateTime.now().format(TIME), pid, Process.myTid()));
    }
}
