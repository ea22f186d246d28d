/*
 * Stateless static helpers for bitmaps, dates, text views and screen-density arithmetic, used
 * across the app. Apart from the fixed weekday table they share nothing, so each one can be called
 * alone and in any order.
 */
package jp.gartador.zipangu.common.method;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.gartador.zipangu.common.custom_layout.CustomSpinner;

/**
 * 画面・データ共通で使う static メソッド群
 */
public class CommonMethod {

    //曜日の表示（Calendar.DAY_OF_WEEK の 1=日曜 から順）
    private static final String[] WEEK_DAYS = {"日", "月", "火", "水", "木", "金", "土"};

    /**
     * 画像を指定の幅・高さに拡縮する（小数は四捨五入）
     */
    public static Bitmap img_resize(Bitmap bmp, double width, double height) {
        // The sizes are rounded, not truncated: 99.5 × 40.4 becomes 100 × 40.
        return Bitmap.createScaledBitmap(bmp, (int) Math.round(width), (int) Math.round(height), true);
    }

    /**
     * 文字列を pattern (SimpleDateFormat) で日付にする。解析できない時は null
     */
    public static Date create_date(String value, String pattern) {
        try {
            // Each call makes a fresh formatter, so no formatter is shared between threads. A
            // parse failure and a null value both end in the catch and give null.
            return new SimpleDateFormat(pattern, Locale.JAPAN).parse(value);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 文字列の一覧を選択肢に持つ CustomSpinner を作る
     */
    public static CustomSpinner create_spinner(Context context, ArrayList<String> list) {
        CustomSpinner spinner = new CustomSpinner(context);
        // The same adapter also fills the list of SpinnerDialogFragment.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, list);
        spinner.setAdapter(adapter);
        return spinner;
    }

    /**
     * px を dip に変換
     */
    public static int px2dip(Context context, float px) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest value: 100 px at density 3.0 is
        // 33.3 + 0.5 = 33.8, which becomes 33.
        return (int) (px / density + 0.5f);
    }

    /**
     * dip を px に変換
     */
    public static int dip2px(Context context, float dip) {
        float density = context.getResources().getDisplayMetrics().density;
        // 11 dip at density 1.5 is 16.5 + 0.5 = 17 px.
        return (int) (dip * density + 0.5f);
    }

    /**
     * 端末の密度による拡大率（decodeResource が drawable の画像に掛ける倍率と同じ）
     */
    public static float setScaleSize(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * 指定行数を超える文章を、maxLines 行に収まるように省略する
     */
    public static void setMultilineEllipsize(TextView view, int maxLines, TextUtils.TruncateAt where) {
        Layout layout = view.getLayout();
        // getLayout is null until the view has been laid out, so calling this too early changes
        // nothing. Text that already fits within maxLines is also left alone.
        if (layout == null || maxLines >= view.getLineCount()) return;
        float avail = 0.0f;
        // The width budget is the sum of the first maxLines line widths, for example 300 + 280 =
        // 580 px for two lines. The whole text is then cut to that width as one run.
        for (int i = 0; i < maxLines; i++) {
            avail += layout.getLineMax(i);
        }
        CharSequence ellipsized = TextUtils.ellipsize(view.getText(), view.getPaint(), avail, where);
        view.setText(ellipsized);
    }

    /**
     * 角を丸めた画像を返す
     */
    public static Bitmap getCroppedBitmap(Bitmap bmp, int rx, int ry) {
        Bitmap output = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
        // The rounded rectangle works as a mask. SRC_IN then keeps bitmap pixels only where the
        // mask was drawn, so the corners of the ARGB_8888 result stay transparent.
        canvas.drawRoundRect(new RectF(rect), rx, ry, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bmp, rect, rect, paint);
        return output;
    }

    /**
     * Calendar.DAY_OF_WEEK から曜日の文字を返す
     */
    public static String getWeekDay(int day_of_week) {
        // 1 gives 日 and 7 gives 土. A value outside 1–7 throws ArrayIndexOutOfBoundsException.
        return WEEK_DAYS[day_of_week - 1];
    }
}
