/*
 * Robolectric tests of the launcher activity ActMain. Each test stores products or settings
 * through the AppTest helpers, starts the activity, and checks its toolbar, date line, optional
 * expiry and group views, product rows and buttons. The last test checks that the About menu item
 * starts ActAbout.
 */
package lormedor.datacollector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The launcher screen starts with its settings, and its About item opens About. */
public class StartTest extends AppTest {

    @Test
    public void startShowsToolbarTodayAndStoredProducts() {
        store("4006381333931", 2, "", "");
        ActMain main = startMain();

        assertEquals("Data Collector", main.getSupportActionBar().getTitle());
        // The expected date is formatted when this line runs, with the default locale, so a run
        // that crosses midnight after the activity started could see different days.
        assertEquals(new SimpleDateFormat("EEEE , dd MMMM").format(new Date()),
                ((TextView) main.findViewById(R.id.tvToday)).getText().toString());
        // With no stored settings, the expiry field and the group bar stay hidden.
        assertEquals(View.GONE, main.tvExpireDate.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layoutGroups).getVisibility());
        assertEquals(1, rows(main).getAdapter().getItemCount());
        assertEquals("4006381333931", rowText(main, 0, R.id.tvBarcode));
        assertEquals("2.0", rowText(main, 0, R.id.tvAmount));
        assertEquals("2026-12-01 10:00:00", rowText(main, 0, R.id.tvScanDatetime));
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab2).getVisibility());
    }

    @Test
    public void storedSettingsShowExpiryAndGroupBarAndTheGroupsProducts() {
        // commit() writes synchronously, so both flags are stored before the activity is started
        // and reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("useExpireDate", true).putBoolean("useGroups", true).commit();
        store("555", 1, "", "shelf");
        store("666", 2, "", "");
        ActMain main = startMain();

        assertEquals(View.VISIBLE, main.tvExpireDate.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutGroups).getVisibility());
        // Only "666" is listed; "555", stored with a non-empty last argument, is left out.
        assertEquals(1, rows(main).getAdapter().getItemCount());
        assertEquals("666", rowText(main, 0, R.id.tvBarcode));
    }

    @Test
    public void aboutItemOpensAboutWithNameAndVersion() {
        ActMain main = startMain();
        shadowOf(main).clickMenuItem(R.id.action_about);

        // Robolectric only records the intent, so ActAbout is built from it by hand below.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ActAbout.class.getName(), started.getComponent().getClassName());
        ActAbout about = Robolectric.buildActivity(ActAbout.class, started).setup().get();
        assertEquals("About", about.getSupportActionBar().getTitle());
        // The expected text is the app name and version, separated by a newline.
        assertEquals("Data Collector\n1.0", ((TextView) about.findViewById(R.id.tvAbout)).getText().toString());
    }
}
