/*
 * Stand-in for the code scanner library, which no registry here serves: only what ScanActivity
 * uses. The view that shows the camera's preview.
 */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class CodeScannerView extends SurfaceView {

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
