package lormedor.datacollector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.time.Duration;

import standin.ServerStandIn;

/** The export screen looks for servers on the local network, and Cs_UDP listens for them. */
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

    @Test
    public void stoppingTheListenerFreesItsPort() throws Exception {
        // A port of its own: an export screen of another test in this JVM still listens on 8887.
        Cs_UDP.portReceive = 8888;
        try (DatagramSocket out = new DatagramSocket()) {
            Cs_UDP listener = new Cs_UDP(RuntimeEnvironment.getApplication());
            int heard = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
            listener.startUdpServer();
            await(() -> answerAndCount(out) > heard);
            Thread.sleep(500); // the listener takes the answers still on their way, then waits
            listener.stopUDPServer();
            await(() -> {
                try {
                    new DatagramSocket(Cs_UDP.portReceive).close();
                    return true;
                } catch (SocketException e) {
                    return false;
                }
            });
        } finally {
            Cs_UDP.portReceive = 8887;
        }
    }

    /** Sends a server's answer to the app's port; returns how many answers the app passed on. */
    private static int answerAndCount(DatagramSocket out) {
        try {
            byte[] text = "server response".getBytes();
            out.send(new DatagramPacket(text, text.length, InetAddress.getByName(namespaceAddress()), Cs_UDP.portReceive));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
    }
}
