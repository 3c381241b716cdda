/*
 * Runs the export screen against a local server that offers two devices. It checks that the first
 * device is chosen and the export button enabled once the list arrives, and that picking from the
 * list switches to the second device. It also checks that exporting with nothing stored only
 * toasts, and that a wrong password makes a refetch show the server's 401 refusal.
 */
package lormedor.datacollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.ServerStandIn;

/** The devices of the chosen server, and the refusals the export screen shows. */
public class ExportDevicesTest extends AppTest {

    @Test
    public void devicesAreListedAndChosenAndRefusalsShown() throws Exception {
        // Devices come in pairs of callback id and pcname, and the helper names each user from the
        // pair's start index, 0 and 2, which is why PC2's line reads user2.
        ServerStandIn server = startServer("cb-1", "PC1", "cb-2", "PC2");
        try {
            ActExport export = Robolectric.buildActivity(ActExport.class).setup().get();
            await(() -> export.clientsList.size() == 2);
            assertEquals("Device : PC1 (user0) ", export.tvClients.getText().toString());
            assertTrue(export.btnExport.isEnabled());

            export.tvClients.performClick();
            choose(1);
            assertEquals("Device : PC2 (user2) ", export.tvClients.getText().toString());

            export.btnExport.performClick();
            assertToast("No data");

            // Changing the static password before refetching makes the server refuse, and await
            // polls until the error view is shown.
            Settings.password = "wrong";
            export.btnGetClients.performClick();
            await(() -> export.tvErrors.getVisibility() == View.VISIBLE);
            assertEquals("error : 401 Unauthorized", export.tvErrors.getText().toString());
        } finally {
            server.stop();
        }
    }
}
