/*
 * Records uncaught exceptions to files on external storage before passing them on to the handler
 * that was installed earlier. Constructing an instance installs it as the process-wide default
 * handler and remembers the previous one. On a crash, the stack trace plus the thread name is
 * written to a timestamped .log file under crashLogDir, and listCrashFiles later lets the reporter
 * find those files for upload.
 */
package com.melsatra.insta360.sdk.statistic;

import android.os.Environment;

import com.melsatra.insta360.arutils.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

class CrashHandler implements Thread.UncaughtExceptionHandler{
    private Thread.UncaughtExceptionHandler defaultHandler = null;

    /**
     * Hidden directories under the external storage root, computed once when the class loads.
     */
    public  static  final  String crashLogDir=Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+".crash"+File.separator+".Vendor";

    public CrashHandler(){
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public static File[] listCrashFiles(){
        File file=new File(crashLogDir);

        if(file!=null&&file.exists())
            return file.listFiles();
        else
            return null;
    }

    public Thread.UncaughtExceptionHandler getDefaultHandler(){
        return this.defaultHandler;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        StringWriter stringWriter=new StringWriter();
        PrintWriter printWriter=new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);

        String fileName=saveCrashLog(stringWriter.toString()+"Thread:"+t.getName());
        Logger.info("CrashHandler", "exception file:"+fileName);

        // When instances are chained, the previous default is itself a CrashHandler, and this
        // skips one level so that one does not write the same crash again. For example, with A
        // installed before B, B's default is A, so B calls A's saved handler directly.
        if(defaultHandler instanceof  CrashHandler){
            ((CrashHandler)defaultHandler).getDefaultHandler().uncaughtException(t, e);
        }else{
            defaultHandler.uncaughtException(t, e);
        }


    }

    private String saveCrashLog(String crashLog){
        StringBuffer crashReportSb = new StringBuffer();
        crashReportSb.append(crashLog);
        long timestamp = System.currentTimeMillis();

        // The second-resolution date plus the millisecond timestamp keeps names distinct for two
        // crashes within the same second.
        String fileName = "crash-"
                + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date())
                + "-" + timestamp + ".log";

        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            try {
                File dir = new File(crashLogDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File crashLogFile = new File(dir, fileName);
                FileOutputStream fos = new FileOutputStream(crashLogFile);

                fos.write(crashReportSb.toString().getBytes());
                fos.close();

                return fileName;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }
}
