/*
 * Intercepts finger-up touches on link text. When a listener is set and the touch lands on a
 * URLSpan, the span's URL is handed to the listener as a Uri and the event is consumed. Otherwise
 * LinkMovementMethod handles the event as usual. The single instance and its listener are shared
 * by every TextView that uses getInstance.
 */
package jp.gartador.zipangu.common.method;

import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * リンクをタップした時、URLSpan の既定動作の代わりにリスナーへ URL を渡す MovementMethod
 */
public class EnhancedLinkMovementMethod extends LinkMovementMethod {

    private static EnhancedLinkMovementMethod sInstance;
    private OnUrlClickListener listener;

    //インターフェースを定義する
    public interface OnUrlClickListener {
        void onUrlClick(TextView widget, Uri uri);
    }

    /**
     * Hides LinkMovementMethod.getInstance so callers get this class's singleton.
     */
    public static EnhancedLinkMovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new EnhancedLinkMovementMethod();
        }
        return sInstance;
    }

    public void setOnUrlClickListener(OnUrlClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            // Maps the touch into layout coordinates: x 120 with 16 px of total left padding and
            // no scroll gives 104.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);
            URLSpan[] links = buffer.getSpans(off, off, URLSpan.class);
            if (links.length != 0) {
                listener.onUrlClick(widget, Uri.parse(links[0].getURL()));
                // Returning here skips super, so the span's own click action does not run.
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
