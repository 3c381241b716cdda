/*
 * Stand-in for the code scanner library, which no registry here serves: only what ScanActivity
 * uses. CodeScanner hands each decoded code to this callback, off the UI thread.
 */
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

public interface DecodeCallback {
    void onDecoded(Result result);
}
