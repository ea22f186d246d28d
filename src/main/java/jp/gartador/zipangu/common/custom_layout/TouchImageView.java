/*
 * Turns touches on an ImageView into tap gestures. Every event goes to a GestureDetector, and
 * single taps and double-tap events are passed to an optional listener. A double tap also toggles
 * a 2× matrix zoom around the tap point. The zoom flag and the saved scale type are shared by the
 * double-tap path and onSizeChanged, and onSizeChanged undoes the zoom when the view is resized.
 */
package jp.gartador.zipangu.common.custom_layout;

import android.content.Context;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * タップを受け取る ImageView。シングル／ダブルタップをリスナーへ渡し、ダブルタップで 2 倍表示を切り替える。
 * 表示サイズが変わると（別のレイアウトへ移された時など）拡大は元に戻る。
 */
public class TouchImageView extends ImageView {

    private GestureDetector detector;
    private GestureDetector.OnDoubleTapListener listener;
    private boolean zoomed = false;
    private ScaleType base_type;

    public TouchImageView(Context context) {
        super(context);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return listener != null && listener.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The zoom is toggled before the listener is told, so the listener already sees
                // the new scale type.
                toggle_zoom(e.getX(), e.getY());
                if (listener != null) listener.onDoubleTap(e);
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return listener != null && listener.onDoubleTapEvent(e);
            }
        });
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        // This always returns true and never calls super, so the view gets the whole gesture and
        // any View click listener set on it does not fire.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (zoomed) toggle_zoom(0, 0);
    }

    /**
     * 今の表示をタップ位置を中心に 2 倍にする／元の ScaleType に戻す
     */
    private void toggle_zoom(float x, float y) {
        if (!zoomed) {
            base_type = getScaleType();
            Matrix matrix = new Matrix(getImageMatrix());
            // The tap point stays fixed: with a tap at (100,50), a pixel at (150,50) moves to
            // (200,50). A second double tap restores the old scale type instead of zooming to 4×.
            matrix.postScale(2f, 2f, x, y);
            setScaleType(ScaleType.MATRIX);
            setImageMatrix(matrix);
        } else {
            setScaleType(base_type);
        }
        zoomed = !zoomed;
    }
}
