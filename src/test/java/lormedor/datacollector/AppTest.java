package lormedor.datacollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.security.Permission;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import standin.ServerStandIn;

/** Shared steps of the screen tests: the settings' defaults, and what a user taps and reads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void resetSettings() {
        Settings.useExpireDate = false;
        Settings.useGroups = false;
        Settings.lastExportDate = 0;
        Settings.delete_exported_data = true;
        Settings.collect_quantities = true;
        Settings.password = "YOUR_PASSWORD";
    }

    static ActMain startMain() {
        return Robolectric.buildActivity(ActMain.class).setup().get();
    }

    /** The view under root that shows this text. */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    static void click(Activity act, String text) {
        withText(act.getWindow().getDecorView(), text).performClick();
    }

    /** Types a product into the input panel that fab2 opens, then taps Save. */
    static void typeProduct(ActMain main, String barcode, String quantity) {
        main.findViewById(R.id.fab2).performClick();
        ((TextView) main.findViewById(R.id.edtBarcode)).setText(barcode);
        ((TextView) main.findViewById(R.id.edtAmount)).setText(quantity);
        click(main, "Save");
    }

    /** The list's rows, laid out as the screen shows them. */
    static RecyclerView rows(ActMain main) {
        RecyclerView list = main.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    static String rowText(ActMain main, int row, int id) {
        return ((TextView) rows(main).getChildAt(row).findViewById(id)).getText().toString();
    }

    static ArrayList<Product> stored() {
        ArrayList<Product> list = new ArrayList<>();
        new ProductRepo(RuntimeEnvironment.getApplication()).getProducts(list);
        return list;
    }

    static void store(String barcode, float amount, String expireDate, String group) {
        new Product(0, barcode, amount, "2026-12-01 10:00:00", expireDate, group).save(RuntimeEnvironment.getApplication());
    }

    /** Answers the host's permission dialog as a user who allows it. */
    static void grantAsked(Activity act) {
        ShadowActivity.PermissionsRequest request = shadowOf(act).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        act.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** Taps an item of the latest list dialog (a support AlertDialog). */
    static void choose(int item) {
        shadowOf(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
    }

    /** Presses a dialog's button; the dialog answers on the main looper. */
    static void press(android.app.Dialog dialog, int button) {
        View view = dialog instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) dialog).getButton(button)
                : ((android.app.AlertDialog) dialog).getButton(button);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's background work and the main looper run until done holds (10 s at most). */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The address of this test JVM's own network namespace on eth0 (tools/netns/bin/java). */
    static String namespaceAddress() throws Exception {
        for (InterfaceAddress address : NetworkInterface.getByName("eth0").getInterfaceAddresses())
            if (address.getBroadcast() != null)
                return address.getAddress().getHostAddress();
        throw new AssertionError("eth0 has no IPv4 address");
    }

    /** Starts the server stand-in in this namespace with the given devices (callback id, pcname). */
    static ServerStandIn startServer(String... devices) throws Exception {
        ServerStandIn server = new ServerStandIn();
        server.name = "Office";
        server.ip = namespaceAddress();
        for (int i = 0; i < devices.length; i += 2)
            server.addDevice(devices[i], 1, "user" + i, "User " + i, 2, devices[i + 1]);
        server.start();
        return server;
    }

    /** Picks Exit from the screen's menu; the process would end, so the test catches the exit. */
    static void exitApp(Activity act) {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            shadowOf(act).clickMenuItem(R.id.action_exit);
            fail("the app did not end");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
    }

    static void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }
}
