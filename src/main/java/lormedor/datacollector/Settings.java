/*
 * Keeps app-wide options in static fields and syncs some of them with the default
 * SharedPreferences. A Settings instance is needed for loadSettings and saveSettings, which read
 * and write the keys useExpireDate, useGroups, lastExportDate, delete_exported_data and
 * collect_quantities. The channel and server fields are never stored or loaded.
 */
package lormedor.datacollector;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Settings {
	//Channel name
	public static  String channel = "LormedorDataCollector";

    public static boolean useExpireDate = false;
    public static boolean useGroups = false;
    public static long lastExportDate = 0;
    public static boolean delete_exported_data = true;
    public static boolean collect_quantities = true;


    // server configuration
    public static String   port = "8282";
    public static String user_name  = "datacollector";
    public static String password = "YOUR_PASSWORD";


	Context context;
    SharedPreferences preferences;

    public Settings(Context context)
    {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void loadSettings()
    {
        // Each current value serves as the default, so a key that was never saved leaves its field
        // as it was.
        useExpireDate = preferences.getBoolean("useExpireDate", useExpireDate);
        useGroups = preferences.getBoolean("useGroups", useGroups);
        lastExportDate = preferences.getLong("lastExportDate", lastExportDate);
        delete_exported_data = preferences.getBoolean("delete_exported_data", delete_exported_data);
        collect_quantities = preferences.getBoolean("collect_quantities", collect_quantities);
    }


    /**
     * Writes the five options with a synchronous commit; it returns false only when building or
     * committing the edit throws.
     */
    public boolean  saveSettings()
    {
        try {
            SharedPreferences.Editor editor =  preferences.edit();
            editor.putBoolean("useExpireDate",useExpireDate);
            editor.putBoolean("useGroups",useGroups);
            editor.putLong("lastExportDate",lastExportDate);
            editor.putBoolean("delete_exported_data",delete_exported_data);
            editor.putBoolean("collect_quantities",collect_quantities);
            editor.commit();
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
