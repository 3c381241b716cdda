/*
 * Opens the settings screen from the main screen's menu and toggles its checkboxes. It then checks
 * that the shared preferences hold the new values and that the main screen already shows them
 * without being restarted. The second test backs the database up to the app's directory, adds a
 * product, and restores the backup after a warning dialog.
 */
package lormedor.datacollector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/** The settings screen, backup and restore. */
public class SettingsTest extends AppTest {

    /**
     * The menu only starts an intent; the controller built from it lets tests drive pause and stop
     * themselves.
     */
    private static ActivityController<ActSettings> openSettings(ActMain main) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        return Robolectric.buildActivity(ActSettings.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    @Test
    public void switchesAreKeptAndAppliedAtOnce() {
        store("555", 1, "", "");
        store("666", 2, "", "shelf");
        ActMain main = startMain();
        ActivityController<ActSettings> settings = openSettings(main);
        for (int id : new int[]{R.id.chb_useExpireDate, R.id.chb_useGroups, R.id.chb_delete_exported, R.id.chb_AmountSum})
            settings.get().findViewById(id).performClick();
        // Pausing and stopping the screen comes before the preferences and the main screen are
        // read.
        settings.pause().stop();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertTrue(prefs.getBoolean("useExpireDate", false));
        assertTrue(prefs.getBoolean("useGroups", false));
        assertFalse(prefs.getBoolean("delete_exported_data", true));
        assertFalse(prefs.getBoolean("collect_quantities", true));
        assertEquals(View.VISIBLE, main.tvExpireDate.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutGroups).getVisibility());
        // With groups on and the default group current, only the ungrouped 555 row is listed.
        assertEquals(1, rows(main).getAdapter().getItemCount());

        settings = openSettings(main);
        assertTrue(((CheckBox) settings.get().findViewById(R.id.chb_useGroups)).isChecked());
        settings.get().findViewById(R.id.chb_useGroups).performClick();
        settings.pause().stop();
        assertEquals(View.GONE, main.findViewById(R.id.layoutGroups).getVisibility());
        // Turning groups off again hides the group bar and lists both rows.
        assertEquals(2, rows(main).getAdapter().getItemCount());

        settings = openSettings(main);
        // collect_quantities is false by now, so this click turns it back on, and exiting from the
        // settings menu, with no pause or stop, still keeps it.
        settings.get().findViewById(R.id.chb_AmountSum).performClick();
        exitApp(settings.get());
        assertTrue(prefs.getBoolean("collect_quantities", false));
    }

    @Test
    public void backupCopiesTheDatabaseAndRestoreBringsItBack() throws Exception {
        store("555", 1, "", "");
        ActMain main = startMain();
        ActSettings settings = openSettings(main).get();
        // Restore stays disabled until a backup has been made.
        assertFalse(settings.findViewById(R.id.btnRestore).isEnabled());

        settings.findViewById(R.id.btnBackup).performClick();
        grantAsked(settings);
        assertToast("Done");
        assertTrue(settings.findViewById(R.id.btnRestore).isEnabled());
        File live = RuntimeEnvironment.getApplication().getDatabasePath(DBHelper.DB_NAME);
        File backup = new File(Funcs.appDir(), DBHelper.DB_NAME);
        // The backup must be a byte-for-byte copy of the live database file.
        assertArrayEquals(Files.readAllBytes(live.toPath()), Files.readAllBytes(backup.toPath()));

        typeProduct(main, "666", "2");
        assertEquals(2, rows(main).getAdapter().getItemCount());
        // The 666 row added after the backup exists only in the live database, so restoring must
        // drop it.
        settings.findViewById(R.id.btnRestore).performClick();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Warning", shadowOf(warning).getTitle().toString());
        // The neutral button confirms the restore, after which the stored data and the list shrink
        // back to the single 555 row.
        press(warning, DialogInterface.BUTTON_NEUTRAL);

        assertToast("Data restored");
        assertEquals(1, stored().size());
        assertEquals(1, rows(main).getAdapter().getItemCount());
    }
}
