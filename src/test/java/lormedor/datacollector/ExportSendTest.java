/*
 * Fills the database with three products saved through Product and a thousand cellar rows inserted
 * directly, then exports through the menu to a server with one device. The first export sends only
 * the group picked from the list and checks the fields the server decoded. It also checks that the
 * screen closes, toasts, records ExportDate and deletes just the sent rows. The second export,
 * with all groups checked, sends every remaining row and leaves both the database and the main
 * list empty.
 */
package lormedor.datacollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import standin.ServerStandIn;

/** Products sent to the chosen device, by group or all groups, then deleted. */
public class ExportSendTest extends AppTest {

    /**
     * The menu only starts an intent, so the export activity is built from it, and await lets the
     * device fetch fill clientsList before the caller presses anything.
     */
    private static ActExport openExport(ActMain main) throws InterruptedException {
        shadowOf(main).clickMenuItem(R.id.action_export);
        ActExport export = Robolectric.buildActivity(ActExport.class, shadowOf(main).getNextStartedActivity()).setup().get();
        await(() -> export.clientsList.size() == 1);
        return export;
    }

    @Test
    public void chosenGroupThenAllGroupsArriveWholeAndAreDeleted() throws Exception {
        Settings.useGroups = true;
        store("666", 2, "2027-01-31", "shelf");
        store("667", 1, "", "shelf");
        store("555", 3, "", "");
        // The rows go in through the raw database, so the second export carries 1001 items, from
        // 555 first to c999 last.
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (int i = 0; i < 1000; i++) {
            ContentValues values = new ContentValues();
            values.put(Product.fld_Barcode, "c" + i);
            values.put(Product.fld_Amount, 1);
            values.put(Product.fld_ScanDate, "2026-12-02 08:30:00");
            values.put(Product.fld_ExpireDate, "");
            values.put(Product.fld_group, "cellar");
            db.insert(Product.Table, null, values);
        }
        db.close();
        ServerStandIn server = startServer("cb-1", "PC1");
        try {
            ActMain main = startMain();
            ActExport export = openExport(main);
            export.tvGroups.performClick();
            // Item 2 of the group list leads to the two shelf products being sent, as the asserts
            // below show.
            choose(2);
            export.btnExport.performClick();
            await(() -> server.received("cb-1") != null);

            List<Object> items = server.received("cb-1");
            assertEquals(2, items.size());
            Map<?, ?> item = (Map<?, ?>) items.get(0);
            assertEquals("666", item.get("barcode"));
            assertEquals(2L, item.get("qty"));
            // Dates are sent split into numbers: the expiry 2027-01-31 becomes 31, 1, 2027 and the
            // scan stamp 2026-12-01 10:00:00 becomes 1, 12, 2026 plus the time text, all decoded
            // as Long.
            assertEquals(List.of(31L, 1L, 2027L, 1L, 12L, 2026L, "10:00:00"), List.of(item.get("ExpDate"),
                    item.get("ExpMonth"), item.get("ExpYear"), item.get("InvDate"), item.get("InvMonth"),
                    item.get("InvYear"), item.get("inv_time")));
            // The second shelf product has an empty expiry date, which arrives as year 0.
            assertEquals(0L, ((Map<?, ?>) items.get(1)).get("ExpYear"));
            assertTrue(export.isFinishing());
            assertToast("Data exported");
            assertTrue(PreferenceManager.getDefaultSharedPreferences(main).contains("ExportDate"));
            // With delete_exported_data on by default, 1003 stored rows minus the two sent leaves
            // 1001.
            assertEquals(1001, stored().size());

            export = openExport(main);
            export.chbAllGroups.performClick();
            export.btnExport.performClick();
            // Compares references: the wait ends once received returns a list object other than
            // the first delivery's.
            await(() -> server.received("cb-1") != items);
            assertEquals(1001, server.received("cb-1").size());
            assertEquals("555", ((Map<?, ?>) server.received("cb-1").get(0)).get("barcode"));
            assertEquals("c999", ((Map<?, ?>) server.received("cb-1").get(1000)).get("barcode"));
            assertEquals(0, stored().size());
            assertEquals(0, rows(main).getAdapter().getItemCount());
        } finally {
            server.stop();
        }
    }
}
