/*
 * Shows a camera preview that decodes barcodes, hands the first decoded text back to the activity
 * that started it, then closes. The decode callback posts to the UI thread before handleResult
 * runs. onResume starts the preview and onPause releases the camera, so scanning runs only while
 * this screen is in front.
 */
package lormedor.datacollector;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.google.zxing.Result;

public class ScanActivity extends AppCompatActivity {

    private CodeScanner mCodeScanner;
    /**
     * Passed to setResult as the result code, so the caller must test for 1 rather than RESULT_OK.
     */
    private static final int REQUEST_CODE_1 = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        CodeScannerView scannerView = findViewById(R.id.scanner_view);
        mCodeScanner = new CodeScanner(this, scannerView);
        mCodeScanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public void onDecoded(final Result result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleResult(result.getText());
                    }
                });
            }
        });
        // Tapping the view starts the preview again.
        scannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCodeScanner.startPreview();
            }
        });

    }

    /**
     * Returns the scanned text in the extra named "code" and ends this activity.
     */
    void handleResult(String s){
        Intent i =  new Intent(ScanActivity.this, ActMain.class);
        i.putExtra("code",s);
        setResult(REQUEST_CODE_1, i);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCodeScanner.startPreview();
    }

    @Override
    protected void onPause() {
        mCodeScanner.releaseResources();
        super.onPause();
    }
}
