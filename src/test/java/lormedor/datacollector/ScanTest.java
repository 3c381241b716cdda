/*
 * Starts a camera scan from the main screen, grants the camera permission and builds the scan
 * activity from the intent it was started with. The test feeds the Robolectric camera one
 * synthetic preview frame holding an EAN-13 code and waits for the scan screen to finish. It then
 * hands the result back to the main screen and checks the filled, locked barcode field. Save &
 * Scan stores the product and starts the next scan.
 */
package lormedor.datacollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** A barcode scanned from the camera's preview opens the panel, and Save & Scan goes on. */
public class ScanTest extends AppTest {

    @Test
    public void scannedBarcodeIsSavedAndTheNextScanStarts() throws Exception {
        ActMain main = startMain();
        main.findViewById(R.id.fab).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        grantAsked(main);
        Intent scanIntent = shadowOf(main).getNextStartedActivityForResult().intent;

        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, scanIntent).setup().get();
        // Reflection reaches the private camera inside the code scanner, so its shadow can report
        // previewing and take a frame.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(scan, "mCodeScanner"), "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame("4006381333931", size.width, size.height));
        // Polls at most 500 times, 10 ms apart, idling the main looper each time, until the scan
        // screen finishes.
        for (int i = 0; i < 500 && !scan.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, shadowOf(scan).getResultCode());

        // The main screen receives result code 1 with the scan screen's own result intent, as if
        // the scan had returned.
        shadowOf(main).receiveResult(scanIntent, 1, shadowOf(scan).getResultIntent());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutInput).getVisibility());
        assertEquals("4006381333931", ((TextView) main.findViewById(R.id.edtBarcode)).getText().toString());
        assertFalse(main.findViewById(R.id.edtBarcode).isEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnSaveScan).getVisibility());
        main.findViewById(R.id.btnSaveScan).performClick();

        assertEquals("4006381333931", stored().get(0).barcode);
        assertEquals(ScanActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** An NV21 preview frame whose luminance shows the EAN-13 code; chroma is neutral. */
    private static byte[] frame(String code, int width, int height) throws Exception {
        // The code is drawn half the frame's height tall across its full width.
        BitMatrix bars = new MultiFormatWriter().encode(code, BarcodeFormat.EAN_13, width, height / 2);
        // NV21 holds a full-size luminance plane followed by interleaved chroma at a quarter of
        // the pixels each, so 640×480 gives 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // 128 in every byte leaves the chroma neutral, and the loop below overwrites only the
        // luminance plane.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                // Shifting by a quarter height centers the bars vertically: for a height of 480,
                // rows 120 to 359 carry the code, and all other luminance becomes white (255).
                int row = y - height / 4;
                boolean black = row >= 0 && row < bars.getHeight() && x < bars.getWidth() && bars.get(x, row);
                nv21[y * width + x] = (byte) (black ? 0 : 255);
            }
        return nv21;
    }
}
