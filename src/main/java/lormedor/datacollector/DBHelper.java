/*
 * Opens the app's SQLite database, creating its single products table on first use, and copies the
 * whole database file to or from a backup file named DB_NAME in Funcs.appDir(). The copies work on
 * the raw file and open no database connection; both return false when the app folder can't be
 * made or written.
 */
package lormedor.datacollector;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class DBHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "datacollector.db";
    private static final int DB_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Column names come from Product's static fields; SQLite fills id when an insert leaves it
        // out, and the dates and group are stored as plain text.
        db.execSQL("CREATE TABLE " + Product.Table + "("+
          Product.fld_Id+" INTEGER PRIMARY KEY AUTOINCREMENT ,"+
        Product.fld_Barcode+" TEXT, "+
                Product.fld_Amount+" REAL, "+
                Product.fld_ScanDate+" TEXT, "+
                Product.fld_ExpireDate+" TEXT, "+
                Product.fld_group+" TEXT ) ");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Returns true only after the live database file has been copied in full; a missing database,
     * an unwritable folder or any exception yields false with no message. An existing backup is
     * overwritten.
     */
    public static boolean backupDb(Context context) {
        boolean result = false;
        String dest_path=Funcs.appDir();
        if (Funcs.checkAppDir(context)){
            try {
                File sd = new File(dest_path);
                if (sd.canWrite()) {
                    // The live database, where the context keeps it (the app's databases folder).
                    String backupDBPath = DBHelper.DB_NAME;
                    File currentDB = context.getDatabasePath(DBHelper.DB_NAME);
                    File backupDB = new File(sd, backupDBPath);
                    if (currentDB.exists()) {
                        FileChannel src = new FileInputStream(currentDB).getChannel();
                        FileChannel dst = new FileOutputStream(backupDB).getChannel();
                        // Copies src.size() bytes starting at position 0, so the destination
                        // receives the whole file in one call.
                        dst.transferFrom(src, 0, src.size());
                        src.close();
                        dst.close();
                        result = true;
                    }
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Overwrites the live database file with the backup. Unlike backupDb it reports each failure
     * by a toast, and it needs the live file to exist already, so nothing is restored before the
     * database has been created once.
     */
    public static boolean restoreDb(Context context) {
        boolean result = false;
        String dest_path=Funcs.appDir();
        if (Funcs.checkAppDir(context)){
            try {
                File sd = new File(dest_path);
                if (sd.canWrite()) {
                    String backupDBPath = DBHelper.DB_NAME;
                    File currentDB = context.getDatabasePath(DBHelper.DB_NAME);
                    File backupDB = new File(sd, backupDBPath);
                    if (backupDB.exists() && currentDB.exists()) {
                        FileChannel src = new FileInputStream(backupDB).getChannel();
                        FileChannel dst = new FileOutputStream(currentDB).getChannel();
                        dst.transferFrom(src, 0, src.size());
                        src.close();
                        dst.close();
                        result = true;
                    }else{
                        Toast.makeText(context,"File Not Found",Toast.LENGTH_LONG).show();
                    }
                }else{
                    Toast.makeText(context,"Cann't Restore",Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Toast.makeText(context,e.getMessage(),Toast.LENGTH_LONG).show();
            }
        }
        return result;
    }

}
