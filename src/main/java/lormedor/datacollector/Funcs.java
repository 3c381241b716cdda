/*
 * Static helpers that turn Calendars into text and text into Dates with the SQL-style patterns
 * below, wrap text in single quotes, and find or create the app folder on external storage that
 * the database backup uses.
 */
package lormedor.datacollector;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Funcs {

    public static final String sqlDateFormat = "yyyy-MM-dd";
    public static final String sqlDatetimeFormat = "yyyy-MM-dd HH:mm:ss";
    public static final String sqlTimeFormat = "HH:mm:ss";

    /**
     * Formats with the date pattern, giving zero-padded year, month and day joined by dashes; an
     * empty string comes back if formatting throws.
     */
    public static String sqlDateToStr(Calendar calendar) {
        SimpleDateFormat sdf = new SimpleDateFormat(sqlDateFormat);
        String result = "";
        try {
            result = sdf.format(calendar.getTime());
        } catch (Exception e) {
        }
        return result;
    }

    public static String sqlDatetimeToStr(Calendar calendar) {
        SimpleDateFormat sdf = new SimpleDateFormat(sqlDatetimeFormat);
        String result = "";
        try {
            result = sdf.format(calendar.getTime());
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Falls back to the current date and time, not null, when str can't be parsed. Only the
     * leading text has to match, so a full datetime string parsed here yields midnight of its day.
     */
    public static Date sqlStrToDate(String str) {
        SimpleDateFormat sdf = new SimpleDateFormat(sqlDateFormat);
        Date result = new Date();
        try {
            result = sdf.parse(str);
        } catch (Exception e) {
        }
        return result;
    }

    public static Date sqlStrToDatetime(String str) {
        SimpleDateFormat sdf = new SimpleDateFormat(sqlDatetimeFormat);
        Date result = new Date();
        try {
            result = sdf.parse(str);
        } catch (Exception e) {
        }
        return result;
    }

    public static String sqlCurDateAsString() {
        Calendar calendar = Calendar.getInstance();
        return sqlDateToStr(calendar);
    }

    public static String sqlCurDatetimeAsString() {
        Calendar calendar = Calendar.getInstance();
        return sqlDatetimeToStr(calendar);
    }

    /**
     * Adds a single quote on each side and leaves the text unchanged, so abc becomes 'abc'.
     */
    public static String quoteStr(String str){
        return "'"+str+"'";
    }

    /**
     * Reports whether dir exists, and when create is true makes it if absent. mkdir builds only
     * the last folder, so its parent must already exist; a failure returns false, with a toast
     * only if mkdir throws.
     */
    public static boolean checkDir(Context context,String dir,boolean create) {
        boolean result = false;
        File dir_pth = new File(dir);
        result = dir_pth.exists();
        if (create && !result){
            try {
                result = dir_pth.mkdir();
            }catch (Exception e){
                Toast.makeText(context,e.getMessage(),Toast.LENGTH_LONG).show();
            }
        }
        return result;
    }
    public static final String AppFolder = "LormedorDatacollector";

    /**
     * The external storage root followed by /LormedorDatacollector.
     */
    public static String appDir() {
        // Relies on File.toString, which gives the path of the storage root.
        return Environment.getExternalStorageDirectory() + "/" + AppFolder;
    }

    public static boolean checkAppDir(Context context) {
        return checkDir(context,appDir(), true);
    }

}
