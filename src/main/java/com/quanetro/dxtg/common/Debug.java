/*
 * Keeps a set of global debug switches and hooks for logging, assertions and profiling, all held
 * in static state. Most output methods have empty bodies, so calls to them do nothing; only
 * systemLog reaches the Android log directly. Profiling is the one live path: with PROFILE_ON set,
 * startTimer and stopTimer keep two parallel stacks, and each stop appends a timing line to a log
 * file through internalWrite. The assert mode and the line ending are stored in static fields and
 * read back later.
 */
package com.quanetro.dxtg.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import com.quanetro.dxtg.common.glue.FileOutputStream;
import com.quanetro.dxtg.common.glue.IntStack;

import java.io.File;
import java.io.IOException;
import java.util.Stack;

public class Debug {

    public static final boolean ON = false;                  // Master switch for all debugging
    public static final boolean MEMORY_VIEW = false;
    /**
     * Not final, unlike ON, so timers can be switched on at run time; both timer methods check it
     * on every call.
     */
    public static boolean PROFILE_ON = false;          // Turns on stop watches for debugging
    public static boolean GREMLINS_RUNNING = false;
    public static boolean SAVE_TEST_RUNNING = false;

    public static Activity uiActivity;

    public static final String WTG = "WTG";
    public static final String STG = "STG";
    public static final String SSTG = "SSTG";

    private static final String WTG_LONG = "WordToGo";
    private static final String STG_LONG = "SheetToGo";
    private static final String SSTG_LONG = "SlideshowToGo";

    /**
     * Assert modes are bit flags meant to be ORed together; the default mode is LOG | ALERT, which
     * is 0x0003.
     */
    public static final int ASSERT_LOG = 0x0001;
    public static final int ASSERT_ALERT = 0x0002;
    public static final int ASSERT_THROW = 0x0004;              // Throw exception

    /**
     * Only LINE_END_CRLF is tested in setLineEnd; any other value selects "\n".
     */
    public static final int LINE_END_LF = 0x0001;               // "\n"
    public static final int LINE_END_CRLF = 0x0002;             // "\r\n"

    private Debug() {}

    public static int getAssertMode() { return mAssertMode; }
    /**
     * The mask keeps only the three assert bits; for example, 0x000F is stored as 0x0007.
     */
    public static void setAssertMode(int newMode) { mAssertMode = newMode & 0x0007; }

    /** Debug output is disabled in this build */
    public static void write(String str) {
    }

    public static void write(Object modality, String str) {
    }

    public static void systemLog(String tag, String str) {
        Log.w(tag, str);
    }

    public static void setLineEnd(int lineEndMode) {
        if (lineEndMode == LINE_END_CRLF)
            mLineEnd = "\r\n";
        else
            mLineEnd = "\n";
    }

    public static void writeln(String str) {
    }

    public static void writeln(Object modality, String str) {
    }

    /**
     * Creates the log file under the temp root on the first call, then opens a new stream with
     * append set to true for each string and closes it. String.getBytes uses the platform default
     * charset. Any IOException is rethrown unchecked.
     */
    private static void internalWrite(String str) {

        try {
            if (mLogFile == null)
            {
                mLogFile = new File(FileUtils.getDeviceDvzTempRoot() + DEF_FILENAME);
                if (!mLogFile.exists())
                    mLogFile.createNewFile();
            }

            FileOutputStream ostream = new FileOutputStream(mLogFile, true);

            ostream.write( str.getBytes() );
            ostream.close();
        }
        catch(IOException ioe) {
            throw new RuntimeException("Could not write to file in Debug.write(): " + ioe);
        }
    }

    /** Assertions are disabled in this build */
    public static void debug_assert(boolean expr) {
    }

    public static void debug_assert(boolean expr, String msg) {
    };

    public static void debug_assert(boolean expr, Object modality, String msg) {
    };

    private static synchronized void showAlert(final String alertMessage) {
        uiActivity.runOnUiThread(new Runnable() {
                /**
                 * @see java.lang.Runnable#run()
                 */
                @Override
                public void run() {
                    AlertDialog.Builder popupDialog = new AlertDialog.Builder(uiActivity);
                    popupDialog.setTitle("Alert");
                    popupDialog.setMessage(alertMessage);
                    popupDialog.show();
                }
            });
    }

    /** Starts a timer one shot */
    public static void startTimer(String detailPrefix) {
        // Pushes the name and the start time together. The start time is stored as milliseconds
        // since class load, which keeps it small enough for an int.
        if ( PROFILE_ON )
        {
            mTimeNames.push(detailPrefix);
            mStartTimes.push( (int)(System.currentTimeMillis() - mStartupTime) );
        }
    }

    /** Stops the most recent timer, ie it pops the timer stack */
    public static void stopTimer() {
        if ( PROFILE_ON )
        {
            // Pops both stacks in step, so each stop must follow a matching start. For example, a
            // start at 1200 ms and a stop at 1450 ms write "name 250" followed by mLineEnd.
            int timeDiff = (int)(System.currentTimeMillis() - mStartupTime) - mStartTimes.pop();
            String prev = mTimeNames.pop();
            StringBuilder timeRes = new StringBuilder(String.valueOf(prev)).append(" ").append(Integer.toString(timeDiff)).append(mLineEnd);
            internalWrite( timeRes.toString() );
        }
    }

    /** Not implemented: runs the garbage collector, then throws */
    public static void writeDebugMemStats(String prefix) {
        // Always throws after requesting a garbage collection, so callers never get stats.
        System.gc();
        throw new DocsToGoException("UNIMPLEMENTED: writeDebugMemStats()");
    }

    private static String DEF_FILENAME = "DvzDebugLog.txt";

    private static File mLogFile = null;
    private static int mAssertMode = (ASSERT_LOG | ASSERT_ALERT);
    private static String mLineEnd = "\r\n";

    private static Stack<String> mTimeNames = new Stack<String>();
    private static IntStack mStartTimes = new IntStack();
    /**
     * Taken once at class initialization and used as the zero point for every timer offset.
     */
    private static long mStartupTime = System.currentTimeMillis();

    // Fields for memory view
    private static boolean FirstMemoryView = true;
}
