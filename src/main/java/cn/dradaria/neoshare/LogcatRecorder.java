/*
 * Records the app's own logcat lines for one tag into a file. A lazily created singleton picks a
 * log directory, and each startRecording launches a background thread. That thread runs a logcat
 * process, reads its output line by line and appends the lines containing this process id to a new
 * file. stopRecording only flags the thread, which exits on its next line read or at end of output
 * and then destroys the process and closes both streams.
 */
package cn.dradaria.neoshare;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogcatRecorder {
    private String logDir;
    private int processId;
    private LogcatThread logThread = null;

    private static LogcatRecorder instance = null;

    private LogcatRecorder(Context context) {
        initLogDir(context);
        processId = android.os.Process.myPid();
    }

    /**
     * External storage is used when it is mounted, otherwise the app's internal files directory;
     * both paths end in neosharelog, and the directory is created if absent.
     */
    private void initLogDir(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            logDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                    + "neosharelog";
        } else {
            logDir = context.getFilesDir().getAbsolutePath() + File.separator + "neosharelog";
        }
        File dir = new File(logDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public static LogcatRecorder getInstance(Context context) {
        if (instance == null) {
            // The context is used only on this first call, so later calls get the first instance
            // and its directory.
            instance = new LogcatRecorder(context);
        }
        return instance;
    }

    public void startRecording() {
        // Does nothing while a thread is held, so repeated calls do not start a second logcat
        // reader.
        if (logThread == null) {
            logThread = new LogcatThread(String.valueOf(processId), logDir);
            logThread.start();
        }
    }

    public void stopRecording() {
        if (logThread != null) {
            // Clearing the field at once lets startRecording start a new thread while the old one
            // may still be blocked in readLine; each thread keeps its own process and file.
            logThread.requestStop();
            logThread = null;
        }
    }

    public void restartRecording() {
        stopRecording();
        startRecording();
    }

    private class LogcatThread extends Thread {
        private Process process;
        private BufferedReader reader = null;
        private boolean running = true;
        String command = null;
        private FileOutputStream outputStream = null;
        private String filterTag;

        public LogcatThread(String filterTag, String dir) {
            this.filterTag = filterTag;

            try {
                // Each thread gets its own file named by its start time in milliseconds. If the
                // file cannot be opened, the stream stays null and run reads lines without writing
                // them.
                String fileName = System.currentTimeMillis() + "_neoSharelog.log";
                outputStream = new FileOutputStream(new File(dir, fileName));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // Only lines with the FeedSendLog tag come out of logcat, in time format; filterTag,
            // the process id as text, then narrows them in run.
            command = "logcat -v time -s FeedSendLog";
        }

        public void requestStop() {
            running = false;
        }

        @Override
        public void run() {
            try {
                process = Runtime.getRuntime().exec(command);
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()),
                        1024);
                String line;
                while (running && (line = reader.readLine()) != null) {
                    // running is checked again because readLine may have blocked while requestStop
                    // was called.
                    if (!running) {
                        break;
                    }

                    if (line.length() == 0) {
                        continue;
                    }
                    // A plain substring match: any line holding the pid digits anywhere passes,
                    // empty lines having been skipped above.
                    if (outputStream != null && line.contains(filterTag)) {
                        outputStream.write((line + "\n").getBytes());
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on normal end, stop or IOException. It destroys the logcat process, then
                // closes the reader and the file, nulling each afterwards.
                if (process != null) {
                    process.destroy();
                    process = null;
                }
                if (reader != null) {
                    try {
                        reader.close();
                        reader = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    outputStream = null;
                }
            }
        }
    }
}
