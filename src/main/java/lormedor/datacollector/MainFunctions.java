/*
 * Static helpers for a timestamp string, a shared please-wait progress dialog and turning a date
 * string into a Calendar.
 */
package lormedor.datacollector;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.widget.RadioGroup;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public abstract class MainFunctions {

    static RadioGroup rg;
    public static int selected = -1;

    public static String getDateTime() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }
    public static ProgressDialog dialog;
    public static void displayPleaseWait(final Context context) {
        // new Handler() binds to the calling thread's Looper, so this needs a thread that has one;
        // the zero delay still defers showing the dialog until the current message finishes.
        final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                dialog = ProgressDialog.show(context,
                        context.getString(R.string.wait),
                        context.getString(R.string.loading_order),
                        true);
            }
        };
        handler.postDelayed(runnable, 0);
    }

    /**
     * Only the dialog from the latest displayPleaseWait call is kept, so it alone is cancelled.
     */
    public static void dismissPleaseWait() {
        if (dialog != null)
            dialog.cancel();
    }



    /**
     * Returns null when dateST doesn't start with yyyy-MM-dd text; otherwise a Calendar at
     * midnight of that day in the default time zone.
     */
    public static Calendar getProductCalendar(String dateST) {
        Calendar product_calendar = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date product_date = null;
        try {
            product_date = sdf.parse(dateST);
            product_calendar = Calendar.getInstance();
            product_calendar.setTime(product_date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return product_calendar;
    }


}
