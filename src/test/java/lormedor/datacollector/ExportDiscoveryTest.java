package lormedor.datacollector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import standin.ServerStandIn;

/** Job 14: the export screen looks for servers on the local network. */
public class ExportDiscoveryTest extends AppTest {

    @Test
    public void noAnswerSaysServerNotFoundAndRefreshFindsTheServer() throws Exception {
        ActExport export = Robolectric.buildActivity(ActExport.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.VISIBLE, export.tvErrors.getVisibility());
        assertEquals("Server not found", export.tvErrors.getText().toString());

        ServerStandIn server = startServer("cb-1", "PC1");
        try {
            export.iconGetServers.performClick();
            await(() -> export.spinnerServers.getAdapter() != null);
            assertEquals(View.INVISIBLE, export.tvErrors.getVisibility());
            assertEquals(1, export.spinnerServers.getCount());
            assertEquals("Office", export.spinnerServers.getSelectedItem());
            assertEquals(namespaceAddress(), export.server_name);
        } finally {
            server.stop();
        }
    }
}
