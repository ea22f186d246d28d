/*
 * Stand-in for zxing-android-embedded's BarcodeCallback (the camera scanner).
 * This is a plain stand-in, not the real library; see DecoratedBarcodeView.
 */
package com.journeyapps.barcodescanner;

import com.google.zxing.ResultPoint;

import java.util.List;

public interface BarcodeCallback {

    /** Called on the main thread with each decoded code. */
    void barcodeResult(BarcodeResult result);

    void possibleResultPoints(List<ResultPoint> resultPoints);
}
