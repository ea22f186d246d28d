/*
 * Stand-in for zxing-android-embedded's BarcodeResult (the camera scanner).
 * This is a plain stand-in, not the real library: it wraps the zxing core Result
 * decoded by the stand-in DecoratedBarcodeView.
 */
package com.journeyapps.barcodescanner;

import com.google.zxing.Result;

public class BarcodeResult {

    private final Result result;

    public BarcodeResult(Result result) {
        this.result = result;
    }

    /** The text of the code. */
    public String getText() {
        return result.getText();
    }
}
