/*
 * Builds a favorite-toggle panel: a title image, then a table with one row for the shop in
 * RootActivityImpl.info_list and one for each of its branches, and, outside sample mode, a message
 * image below it. Each row shows the shop name beside a SeekBar used as an on/off switch, which
 * starts on when the shop's ID is in the shared favorite list. Releasing a switch snaps it to off
 * or on and sends the shop ID and new state to the listener, so a listener must be set before any
 * switch is released. Children are placed by hand with top margins, and the summed height ends up
 * in frame_height.
 */
package jp.gartador.zipangu.common.custom_layout;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.RootActivityImpl;
import jp.gartador.zipangu.common.method.CommonMethod;
import jp.gartador.zipangu.data.ShopInfoData;

public class FavoriteChangeFrame extends FrameLayout {
    protected String TAG;
    /**
     * Copied from the root activity in init_layout; every size below is a fraction of DEVICE_WIDTH
     * or a multiple of IMAGE_SCALE.
     */
    private float DEVICE_WIDTH = 0;
    private float IMAGE_SCALE = 0;
    protected OnFavoriteChangeFrameCallbackListener listener;
    private Context context;
    private Resources resource;
    /**
     * Stays 0 until init_layout has run.
     */
    public int frame_height;//レイアウト全体の高さ

    public void setOnFavoriteChangeFrameCallbackListener(OnFavoriteChangeFrameCallbackListener listener) {
        this.listener = listener;
    }

    public FavoriteChangeFrame(Context context) {
        super(context);
        this.context = context;
        this.resource = context.getResources();
    }

    public void init_layout(RootActivityImpl root) {
        init_layout(root, false);
    }

    public void init_layout(RootActivityImpl root, boolean sample) {

        DEVICE_WIDTH = root.getDEVICE_WIDTH();
        IMAGE_SCALE = root.getIMAGE_SCALE();

        //タイトル
        Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.setting_attribute_favtitle);

        // Sample mode replaces the bitmap decoded above with the install title and a larger target
        // size.
        if (sample) {
            bmp = BitmapFactory.decodeResource(resource, R.drawable.install_attribute_favtitle);
            bmp = CommonMethod.img_resize(bmp, (int) (DEVICE_WIDTH * 0.803), (int) (DEVICE_WIDTH * 0.1031));
        } else {
            // For example, with DEVICE_WIDTH 1080 the title becomes (int) 223.56 by (int) 45.36,
            // that is 223 x 45.
            bmp = CommonMethod.img_resize(bmp, (int) (DEVICE_WIDTH * 0.207), (int) (DEVICE_WIDTH * 0.042));
        }

        ImageView image = new ImageView(context);
        image.setImageBitmap(bmp);
        // The view is sized to the scaled bitmap, so the title's height drives the table's top
        // margin and pos below.
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
        fl.leftMargin = (int) (25 * IMAGE_SCALE);

        image.setLayoutParams(fl);
        addView(image);

        //テーブル設定
        TableLayout table = new TableLayout(context);
        FavoriteTableRow cell = new FavoriteTableRow(context);
        boolean isON = false;

        // isON stays false when the favorite list is null or empty; otherwise it is true only if
        // the list contains the main shop's ID.
        if (RootActivityImpl.favorite_list.getFavorite_Ids() != null && RootActivityImpl.favorite_list.getFavorite_Ids().size() != 0) {
            isON = RootActivityImpl.favorite_list.getFavorite_Ids().contains(RootActivityImpl.info_list.getShop_ID());
        }
        table.addView(cell.create_table_row(RootActivityImpl.info_list, isON));
        // Branch rows follow the main shop row in list order, each checked against the favorite
        // list the same way.
        for (ShopInfoData shop : RootActivityImpl.info_list.getShop_Branch()) {
            cell = new FavoriteTableRow(context);
            isON = false;
            if (RootActivityImpl.favorite_list.getFavorite_Ids() != null && RootActivityImpl.favorite_list.getFavorite_Ids().size() != 0) {
                isON = RootActivityImpl.favorite_list.getFavorite_Ids().contains(shop.getShop_ID());
            }
            table.addView(cell.create_table_row(shop, isON));
        }

        // pos tracks the y-offset of the next child: title height plus 15 scaled pixels, the same
        // as the table's top margin.
        int pos = (int) (bmp.getHeight() + 15 * IMAGE_SCALE);

        //位置調整
        fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        fl.topMargin = (int) (bmp.getHeight() + 15 * IMAGE_SCALE);
        table.setLayoutParams(fl);

        addView(table);

        table.invalidate();

        // The table height is taken as (branches + 1) × cell_size, read from the last row built,
        // since every row gets the same height. With DEVICE_WIDTH 1080, IMAGE_SCALE 1, a 45-pixel
        // title and two branches: cell_size is 162, so pos = 60 + 3 × 162 + 15 = 561.
        pos += (RootActivityImpl.info_list.getShop_Branch().size() + 1) * cell.cell_size + (int) (15 * IMAGE_SCALE);
        frame_height = pos;

        if (!sample) {
            //メッセージ
            bmp = BitmapFactory.decodeResource(resource, R.drawable.setting_attribute_favtxt);
            bmp = CommonMethod.img_resize(bmp, (int) (DEVICE_WIDTH * 0.801), (int) (DEVICE_WIDTH * 0.032));

            ImageView message_image = new ImageView(context);
            message_image.setImageBitmap(bmp);
            fl = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
            fl.topMargin = pos;
            fl.leftMargin = (int) (25 * IMAGE_SCALE);
            message_image.setLayoutParams(fl);

            addView(message_image);
            // frame_height then reaches the bottom of the message image instead of the end of the
            // table.
            frame_height = bmp.getHeight() + pos;
        }
    }

    private TableLayout.LayoutParams createParam(int w, int h){
        TableLayout.LayoutParams tl = new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
        return tl;
    }

    /**
     * Receives a Bundle with FAVORITE_ID (the row's shop ID) and FAVORITE_REGIST (true when
     * switched on).
     */
    public interface OnFavoriteChangeFrameCallbackListener {
        public void change_favorite(Bundle bundle);
    }

    /**
     * One row per shop. It uses the outer frame's context, resource, sizes and listener, and keeps
     * the shop ID its switch reports.
     */
    private class FavoriteTableRow extends TableRow {
        private SeekBar favorite_sw;          // "1つ"のシークバー
        private float sw_width, sw_height;
        private int shop_id;
        private int cell_size;

        public FavoriteTableRow(Context context) {
            super(context);
        }

        /**
         * Fills this row and returns it, so each instance is meant to be filled once. The name
         * gets a fixed width of 63.03% of the device width; the switch frame fills the rest.
         */
        private TableRow create_table_row(ShopInfoData shop, boolean isON) {
            setBackgroundResource(R.drawable.favorite_table_bg);

            CommonMethod.px2dip(context, 60);

            CommonMethod.px2dip(context, 0);

            shop_id = shop.getShop_ID();

            TextView text = new TextView(context);
            text.setTextColor(Color.rgb(187, 187, 187));
            text.setTypeface(null, Typeface.BOLD);
            // The scaled size is truncated to an int before use, so fractional scales round down.
            text.setTextSize((int) (14 * IMAGE_SCALE));
            text.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
            text.setMaxLines(2);
            text.setText(shop.getShop_Name());

            LayoutParams tr;

            //幅
            //カスタムメニューの位置合わせ
            cell_size = (int) (DEVICE_WIDTH * 0.150);
            // cell_size is both this row's height and the value init_layout multiplies to get the
            // table height.
            tr = new LayoutParams((int) (DEVICE_WIDTH * 0.6303),
                    cell_size, 2);
            tr.gravity = Gravity.LEFT;
            tr.leftMargin = (int) (25 * IMAGE_SCALE);

            addView(text, tr);

            //シークバー配置
            create_seekbar(isON);
            FrameLayout frame = new FrameLayout(context);
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int) sw_width, (int) sw_height, 1);
            fl.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            favorite_sw.setLayoutParams(fl);
            frame.addView(favorite_sw);
            tr = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
            tr.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            // The negative left margin pulls the switch frame 32 scaled pixels left, into the name
            // column's space.
            tr.leftMargin = -(int) (32 * IMAGE_SCALE);
            tr.rightMargin = (int) (25 * IMAGE_SCALE);
            addView(frame, tr);

            return this;
        }

        /**
         * SeekBarの生成
         */
        private void create_seekbar(boolean isON){

            //シークバー幅
            Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.setting_switch_bg);

            // Resizing is skipped at scale 1. sw_width and sw_height are the background's scaled
            // size and become the SeekBar's size.
            if(IMAGE_SCALE != 1){
                bmp = CommonMethod.img_resize(bmp,
                        bmp.getWidth() * IMAGE_SCALE, bmp.getHeight() * IMAGE_SCALE);
            }

            sw_width = (float)bmp.getWidth();
            sw_height = (float)bmp.getHeight();
            // SeekBarを生成
            favorite_sw = new SeekBar(context);

            //ボタン画像の読み込み
            int img_size = (int) (DEVICE_WIDTH * 0.115);
            // The thumb is a square 11.5% of the device width on each side.
            Bitmap thumb = BitmapFactory.decodeResource(resource, R.drawable.setting_switch_thumb);
            thumb = CommonMethod.img_resize(thumb, img_size, img_size);

            Drawable draw = new BitmapDrawable(getResources(), thumb);

            //ボタン設定
            favorite_sw.setThumb(draw);
            favorite_sw.setBackgroundResource(R.drawable.setting_switch_bg);
            // With no progress drawable, only the background image shows the state, swapped
            // between on and off images.
            favorite_sw.setProgressDrawable(null);
            favorite_sw.setPadding(5, -4, 5, 0);

            favorite_sw.setThumbOffset(10);

            //ON/OFF情報の読み込みと表示
            if (isON) {
                // Progress at max means on and 0 means off; other values appear only while the
                // thumb is being dragged.
                favorite_sw.setProgress(favorite_sw.getMax());
                favorite_sw.setBackgroundResource(R.drawable.setting_switch_bg);
            } else {
                favorite_sw.setProgress(0);
                favorite_sw.setBackgroundResource(R.drawable.setting_switch_bg_off);
            }

            favorite_sw.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public void onStartTrackingTouch(SeekBar seekBar) {
                    // 開始
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    // 終了

                    Bundle bundle = new Bundle();

                    // Snaps to the nearer end: with the default max of 100, progress below 50
                    // turns the switch off, 50 or more turns it on.
                    if (favorite_sw.getProgress() < favorite_sw.getMax() / 2.0) {
                        favorite_sw.setProgress(0);
                        bundle.putBoolean("FAVORITE_REGIST", false);
                        favorite_sw.setBackgroundResource(R.drawable.setting_switch_bg_off);
                    } else {
                        favorite_sw.setProgress(favorite_sw.getMax());
                        bundle.putBoolean("FAVORITE_REGIST", true);
                        favorite_sw.setBackgroundResource(R.drawable.setting_switch_bg);
                    }

                    bundle.putInt("FAVORITE_ID", shop_id);
                    // Fires on every release, even when the state did not change.
                    listener.change_favorite(bundle);
                }

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }
            });

        }

    }
}
