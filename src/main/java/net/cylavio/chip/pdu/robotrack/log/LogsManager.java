/*
 * Appends one timestamped line to log.txt in a RobotrackLogs folder at the root of external
 * storage, and also sends the message to logcat under the tag RPDU. Both happen only when
 * writeLogFile is true; otherwise the call does nothing. Each line holds the time, the addition
 * text and the message, separated by spaces.
 */
package net.cylavio.chip.pdu.robotrack.log;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogsManager {
    public static void write(String addition, boolean writeLogFile, String log) {
        if(writeLogFile){
            Log.d("RPDU", log);
            File exportDir = new File(Environment.getExternalStorageDirectory(), "RobotrackLogs");
            if (!exportDir.exists())
                    exportDir.mkdir();

            PrintWriter printWriter = null;
                File file = new File(exportDir + File.separator + "log.txt");
                try {
                    try {
                        if (!file.exists())
                                file.createNewFile();
                        // Opening in append mode keeps earlier entries, and a new writer is opened
                        // and closed on every call.
                        printWriter = new PrintWriter(new FileOutputStream(file, true));
                        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("EEE d MMM yyyy HH:mm:ss.SSS");
                        String currentDateAndTime = sdf.format(new Date());
                        printWriter.write(currentDateAndTime + " " + addition + " " + log + "\n");
                    }catch (IOException e){
                        // I/O failures are printed and swallowed, so callers never see them.
                        e.printStackTrace();
                    }
                }finally {
                    // printWriter stays null when the file could not be created or opened, so only
                    // a writer that was opened is flushed and closed.
                    if (printWriter != null) {
                        printWriter.flush();
                        printWriter.close();
                    }
                }
        }
    }
}
