/*
 * Stand-in for zxing-android-embedded's DecoratedBarcodeView (the camera scanner).
 * This is a plain stand-in, not the real library: there is no camera. Its frame is
 * the image file named by the system property "camera.image" (e.g.
 * -Dcamera.image=/path/qr.png, or System.setProperty in a test), read again for
 * each scan. While the view is resumed and decodeContinuous has set a callback,
 * it scans at once and then every second on the main thread: it shows the frame,
 * decodes it with zxing core and hands each code found to the callback. No
 * property, no file or no code in the image gives no callback. The torch calls do
 * nothing.
 */
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class DecoratedBarcodeView extends FrameLayout {

    public static final String CAMERA_IMAGE_PROPERTY = "camera.image";
    private static final long SCAN_INTERVAL = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ImageView preview;
    private BarcodeCallback callback;
    private boolean resumed;

    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            if (!resumed || callback == null) {
                return;
            }
            Result result = decodeFrame();
            if (result != null) {
                callback.barcodeResult(new BarcodeResult(result));
            }
            if (resumed) {
                handler.postDelayed(this, SCAN_INTERVAL);
            }
        }
    };

    public DecoratedBarcodeView(Context context) {
        this(context, null);
    }

    public DecoratedBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        preview = new ImageView(context);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void decodeContinuous(BarcodeCallback callback) {
        this.callback = callback;
        restartScan();
    }

    public void resume() {
        resumed = true;
        restartScan();
    }

    public void pause() {
        resumed = false;
        handler.removeCallbacks(scan);
    }

    public void setTorchOn() {
    }

    public void setTorchOff() {
    }

    private void restartScan() {
        handler.removeCallbacks(scan);
        if (resumed && callback != null) {
            handler.post(scan);
        }
    }

    /** Shows and decodes the current frame; null when there is no code to read. */
    private Result decodeFrame() {
        String path = System.getProperty(CAMERA_IMAGE_PROPERTY);
        if (path == null) {
            return null;
        }
        Bitmap frame;
        try {
            byte[] image = Files.readAllBytes(new File(path).toPath());
            frame = BitmapFactory.decodeByteArray(image, 0, image.length);
        } catch (IOException e) {
            return null;
        }
        if (frame == null) {
            return null;
        }
        preview.setImageBitmap(frame);
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            return new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
        } catch (ReaderException e) {
            return null;
        }
    }
}
