/*
 * Stand-in for the code scanner library, which no registry here serves: only what ScanActivity
 * uses. It opens the camera (android.hardware.Camera), shows its preview in the CodeScannerView and
 * decodes the preview frames (NV21) with zxing on a background thread.
 */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.hardware.Camera;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CodeScanner implements Camera.PreviewCallback {

    private final CodeScannerView view;
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    private final MultiFormatReader reader = new MultiFormatReader();
    private DecodeCallback decodeCallback;
    private Camera camera;
    /** True while a frame is decoded, and after a code was found until the preview restarts. */
    private volatile boolean busy;

    public CodeScanner(Context context, CodeScannerView view) {
        this.view = view;
    }

    public void setDecodeCallback(DecodeCallback callback) {
        decodeCallback = callback;
    }

    /**
     * Opens the back camera if it isn't open yet and starts its preview. Frames are decoded until a
     * code is found.
     */
    public void startPreview() {
        if (camera == null) {
            camera = Camera.open();
            try {
                camera.setPreviewDisplay(view.getHolder());
            } catch (IOException e) {
                e.printStackTrace();
            }
            camera.setPreviewCallback(this);
        }
        busy = false;
        camera.startPreview();
    }

    public void releaseResources() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        if (busy || decodeCallback == null)
            return;
        busy = true;
        Camera.Size size = camera.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        decoder.execute(new Runnable() {
            @Override
            public void run() {
                Result result;
                try {
                    result = reader.decode(new BinaryBitmap(new HybridBinarizer(
                            new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
                } catch (NotFoundException e) {
                    busy = false; // no code in this frame: wait for the next one
                    return;
                } finally {
                    reader.reset();
                }
                decodeCallback.onDecoded(result);
            }
        });
    }
}
