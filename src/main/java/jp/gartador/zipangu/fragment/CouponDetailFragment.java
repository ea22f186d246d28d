/*
 * Shows the detail page of one coupon, chosen by the COUPON_ID argument, and lets the user use it.
 * onCreate finds the coupon in RootActivityImpl.coupon_list and sets its usage window in
 * start_date and end_date. onCreateView inflates the page and starts this object as a thread that
 * waits, then posts the build to the main thread. The build shows a ScratchView seal for an
 * unscratched promotion coupon and a CouponDetail card in every other case, the card with a
 * countdown driven by mTimer and time_abc. A press on a use button checks the window and sends a
 * COUPON_USE event; the result returns through coupon_update, which resends on failure or shows
 * the used stamp.
 */
package jp.gartador.zipangu.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.RootActivityImpl;
import jp.gartador.zipangu.common.fragment.AbstractCommonFragment;
import jp.gartador.zipangu.common.method.CommonMethod;
import jp.gartador.zipangu.common.method.EnhancedLinkMovementMethod;
import jp.gartador.zipangu.data.CouponDataList;
import jp.gartador.zipangu.network.accessor.PalletImageData;
import jp.gartador.zipangu.utils.ScreenPreference;

/**
 * Implements Runnable so the fragment itself is the body of the delayed-build thread started in
 * onCreateView, and OnUrlClickListener so that taps on links in the coupon text reach onUrlClick.
 */
public class CouponDetailFragment extends AbstractCommonFragment implements Runnable, EnhancedLinkMovementMethod.OnUrlClickListener {

    /**
     * The hosting activity, cast in onCreate. It supplies the screen and image scales, the
     * spinner, analytics, navigation and the footer.
     */
    RootActivityImpl root;
    /**
     * It goes up once per resend and goes back to 0 only when the error dialog is shown.
     */
    int error_count = 0; // クーポン使用APIの再送回数
    // UI
    Resources resource;
    /**
     * The inflated page returned from onCreateView. It is null before inflation and again after
     * onDestroy, and the delayed build checks this to tell that the page was closed.
     */
    RelativeLayout root_view;
    /**
     * Body text view, created in onCreateView and then filled and attached to the card in
     * create_coupon_detail, so it must exist before do_layout runs.
     */
    TextView coupon_txt;
    /**
     * Link handler taken in onCreateView; create_coupon_detail sets it as the movement method of
     * coupon_txt, and it reports URL taps to this fragment.
     */
    EnhancedLinkMovementMethod movement;
    /**
     * The coupon card, set only by do_layout. coupon_update calls into it, so a use result must
     * arrive after the card was built.
     */
    CouponDetail detail;
    /**
     * The coupon being shown. It stays null when the ID is -1 or when no entry in the list has
     * that ID.
     */
    CouponDataList.CouponData coupon;
    /**
     * Countdown timer, non-null exactly while a countdown runs. coupon_update, stop and isValidate
     * use that as the running flag, and onDestroy cancels it.
     */
    Timer mTimer = null;
    /**
     * Bound to the looper of the thread that constructs the fragment; each timer tick posts
     * through it, so the countdown text is not changed on the Timer thread.
     */
    Handler mHandler = new Handler();

    /**
     * Usage window of the coupon, set in onCreate. A null end_date means the coupon has no end;
     * start_date is read without a null check everywhere it is used.
     */
    private Date start_date, end_date;
    /**
     * Estimate of the current server time in milliseconds. It is set in create_coupon_detail and
     * again in start, then advanced by 1000 on each timer tick.
     */
    long time_abc;
    long time_current;
    /**
     * System.nanoTime value taken when the countdown starts.
     */
    long start_time = 0;
    /**
     * Coupon ID from the arguments. The value -1 skips the list lookup, and this ID is sent with
     * every COUPON_USE event.
     */
    int coupon_id = 0;
    /**
     * Birthday flag. When true, the use button skips the period check and the card counts the time
     * from the server date to the end instead.
     */
    boolean isbirthday = false;

    /**
     * クーポン使用ボタンの処理
     */
    private View.OnClickListener use_listener = new View.OnClickListener() {
        // Click handler for the use buttons built in do_layout. It estimates the present server
        // time, compares it with the usage window, and then shows either a close-only notice or a
        // yes/no use confirmation.
        @Override
        public void onClick(View v) {
            // 使用期間内の場合
            Calendar c = Calendar.getInstance();
            // Holds the device clock in milliseconds.
            long seconds = c.getTimeInMillis();

            long time_current = ScreenPreference.getInstance(root.getApplicationContext()).getTimeApp();
            // subtime is the device time that has passed since the saved value. The estimate in
            // tmp_check relies on the device clock only for this difference, not for the absolute
            // time.
            long subtime = seconds - time_current;

            long timestart_check = start_date.getTime();
            // Server time that came with the coupon data; it is the base of the estimate.
            long time_current_check = coupon.getCoupon_Date_Sever().getTime();
            // Example: the server date is 10:00:00 and 90 000 ms have passed since the saved app
            // time, so tmp_check is 10:01:30. That value is compared against the coupon start and
            // end.
            long tmp_check = time_current_check + subtime;
            boolean check_current ;
            // The comparison is strict, so a press at exactly the start millisecond still counts
            // as before the period. A press at or after the end (the countdown at zero) counts as
            // outside the period; a null end_date has no end.
            if(tmp_check > timestart_check && (end_date == null || tmp_check < end_date.getTime())){
                check_current  = true;
            }else {
                check_current = false;
            }
            // A birthday coupon skips the period check and always goes to the use confirmation.
            // isbirthday is reset to false in every onResume.
            if (!check_current && !isbirthday) {
                // Outside the window the dialog has only a close button that does nothing, so the
                // coupon is not used.
                String title = resource.getString(R.string.dialog_confirm_title);
                String mes = resource.getString(R.string.dialog_coupon_invalid);
                String button_close = resource.getString(R.string.dialog_button_close);

                android.app.AlertDialog alert = new AlertDialog.Builder(getActivity()).setTitle(title)
                        .setMessage(mes)
                        .setPositiveButton(button_close, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).show();

                // setCancelable is applied after show, so the back key cannot dismiss this dialog;
                // each dialog in this class is handled the same way.
                alert.setCancelable(false);
            } else {
                String title = resource.getString(R.string.dialog_confirm_title);
                String mes = resource.getString(R.string.dialog_coupon_use);
                String button_yes = resource.getString(R.string.dialog_button_yes);
                String button_no = resource.getString(R.string.dialog_button_no);

                //使用確認ポップアップ表示
                android.app.AlertDialog alert = new AlertDialog.Builder(getActivity()).setTitle(title)
                        .setMessage(mes)
                        .setPositiveButton(button_yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // GA連携用データ：「クーポン詳細」、「利用する」、「〇〇クーポン」
                                root.send_ga_action(getActivity().getString(R.string.ga_coupon_detail), getActivity().getString(R
                                        .string.ga_coupon_use_act), getActivity().getString(R.string.ga_coupon_use));
                                // The coupon_id from the arguments goes with the event, not
                                // coupon.getCoupon_Id(). The result comes back through
                                // coupon_update.
                                Bundle args = new Bundle();
                                args.putInt("COUPON_ID", coupon_id);
                                listener.send_event(TAG, "COUPON_USE", args); //クーポン使用APIに送信
                            }
                        })
                        .setNegativeButton(button_no, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).show();

                alert.setCancelable(false);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TAG is set first because every event and log call below sends it.
        TAG = "CouponDetailFragment";

        // Setup happens whenever this instance has no view yet, on a fresh creation and on a
        // restore.
        if (savedInstanceState == null || root_view == null) {
            // The hosting activity must be a RootActivityImpl, or the cast fails.
            root = (RootActivityImpl) getActivity();
            resource = getActivity().getResources();
            // 処理中の枠を出す
            root.show_spinner(true);
            //遷移元から遷移時に設定したデータクーポンIDを取得する
            Bundle bundle = getArguments();
            // Bundle.getInt gives 0 when the key is absent, so a missing ID is looked up as ID 0
            // rather than skipped.
            coupon_id = bundle.getInt("COUPON_ID");

            // The unread check runs before the coupon lookup and sends the original argument
            // bundle on. A restored page was already marked read by its first creation.
            if (savedInstanceState == null && RootActivityImpl.user_data.check_unread_coupon(coupon_id)) { //未読だったら
                //既読処理イベントを送信する
                listener.send_event(TAG, "update_unread_coupon", bundle);
            }
            //クーポンIDからクーポン情報を取得する
            if (coupon_id != -1) {
                // Linear search of the shared list; the first entry with a matching ID wins.
                for (CouponDataList.CouponData _coupon : RootActivityImpl.coupon_list.getCoupon_Data_List()) {
                    if (_coupon.getCoupon_Id() == coupon_id) {
                        coupon = _coupon;
                        break;
                    }
                }
            }

            if (coupon != null) {
                // Birthday, stamp and install coupons take their window from the coupon entry
                // itself; every other type takes it from its base data.
                if(coupon.getCoupon_Base().getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_BIRTH ||
                        coupon.getCoupon_Base().getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_STAMP ||
                        coupon.getCoupon_Base().getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_INSTALL)
                {
                    Log.v(TAG,"COUPON_ STAMP");
                    start_date = coupon.getCoupon_Start_Date();
                    end_date = coupon.getCoupon_End_Date();
                    // Equal start and end instants mean no end. end_date becomes null, which later
                    // shows the no-limit text and builds no countdown.
                    if (start_date.compareTo(end_date) == 0)
                    {
                        end_date = null;
                    }
                }
                else {
                    start_date = coupon.getCoupon_Base().getCoupon_Start_Date();
                    end_date = coupon.getCoupon_Base().getCoupon_End_Date();
                }

            }
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment. A restored page is built when its coupon is in the
        // loaded list (after a process restore the list is empty until the coupons are read again).
        if (savedInstanceState == null || (root_view == null && coupon != null)) {
            // Inflated without a parent. When a restored instance still has root_view, this block
            // is skipped and the same view is returned again.
            root_view = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_coupon_detail, null);

            // 背景画像を設定
            root_view.setBackgroundResource(R.drawable.base_wood_bg);

            //  情報部分のレイアウト作成
            coupon_txt = new TextView(getActivity());
            // URLs in the text become links; the link handler is attached later, in
            // create_coupon_detail.
            coupon_txt.setAutoLinkMask(Linkify.WEB_URLS);
            coupon_txt.setLinksClickable(true);

            movement = EnhancedLinkMovementMethod.getInstance();
            // This makes link taps on the coupon text arrive at onUrlClick.
            movement.setOnUrlClickListener(this); //urlをクリックした時のイベント処理を受け取るlistenerを設定
            // 表示を行うスレッドを生成して起動
            Thread thread = new Thread(this);
            thread.start();
        }
        // A restored page whose coupon is not in the loaded list returns null here, so the page
        // shows no view.
        return root_view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // root is set in onCreate. Navigation and footer are set on every resume, so they are set
        // again when the page comes back from another page.
        if (root != null) {
            root.move_end();
            isbirthday =false;
            if (root.fragment_navigation != null) {
                //ナビゲーションレイアウトの設定を行う
                root.fragment_navigation.set_left(1);
                root.fragment_navigation.set_left_action(1);
                root.fragment_navigation.set_right(2);
                root.fragment_navigation.set_right_action(2);
            }
            if (root.fragment_footer != null) {
                root.fragment_footer.set_selected(1);
                root.show_footer(true); //フッターを表示する
            }
        }
    }

    /**
     * Fragment 終了時の処理
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // The timer is cancelled first, so no further tick posts text changes to a card that is
        // being torn down.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        // Clearing root_view lets a build still waiting in run see that the page is gone; it then
        // only hides the spinner.
        if (root_view != null) {
            root_view.removeAllViews();
            root_view = null;
        }
        super.onDestroy();
    }



    /**
     * Fragment 表示処理
     */
    @Override
    public void run() {
        try {
            // The 400 ms wait happens on the background thread, so the main thread stays free; the
            // build itself is then posted to the main looper.
            Thread.sleep(400);        //400ミリ秒待つ
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The page may have closed during the wait, and the spinner is still hidden
                    // before returning.
                    if (root_view == null || getActivity() == null) { root.show_spinner(false); return; }    //待機中にページが閉じられた
                    // Only a promotion coupon whose scratch flag is false gets the scratch seal. A
                    // scratched one gets the normal card with the scratch header image.
                    if (coupon.getCoupon_Base().getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_PROMOTION && !coupon.getCoupon_Scratch()){        //未スクラッチのキャンペーンクーポンの時
                        do_scratch();

                    }else{
                        do_layout();

                    }
                    // 処理中の枠を非表示にする
                    root.show_spinner(false);
                    // GA連携用データ：「クーポン詳細」
                    root.send_ga_screen(getActivity().getString(R.string.ga_coupon_detail));
                }
            });
        } catch (Exception e) {
            //例外時スタックトレースを表示
            e.printStackTrace();
        }
    }

   /**
     * クーポン利用APIのコールバックからの受け取り処理
     * @param isSuccess
     */
    public void coupon_update(boolean isSuccess) {
        // On success a running countdown is stopped with stamp set, which cancels the timer and
        // shows the used stamp. Without a countdown the stamp is shown at once.
        if (isSuccess) {
            if (mTimer != null) {
                detail.stop(true);
            } else {
                detail.push_stamp(); // スタンプ押印
            }
        } else {
            // クーポン使用に失敗しました。
            if(error_count < 5) {
                // error_count is 0 to 4 on the first five failures, which gives five resends. The
                // sixth failure finds it at 5, resets it and shows the error dialog.
                error_count++;//カウントアップ
                Bundle args = new Bundle();
                args.putInt("COUPON_ID", coupon_id);
                listener.send_event(TAG, "COUPON_USE", args); //クーポン使用APIに送信
            }else {
                //エラーダイアログのタイトルとメッセージを表示
                String title = resource.getString(R.string.dialog_error_title);
                String mes = resource.getString(R.string.dialog_coupon_use_error);
                error_count = 0; // エラーカウントリセット
                show(title,mes);
            }
        }
    }
    /**
     * 表示処理
     * @param title
     * @param message
     */
    public void show(String title,String message) {
        // Shows a close-only dialog with the given title and message; the close button does
        // nothing more.
        String button = resource.getString(R.string.dialog_button_close);
        AlertDialog show = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setPositiveButton(button,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        }).show();

        show.setCancelable(false);    //Back key 禁止
    }


    /**
     * スクラッチクーポンのレイアウト
     */
    private void do_scratch() {

        // API 16未満では setBackground が使えないため setBackgroundDrawable を使う
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // Clears the wooden background set in onCreateView before the solid color below is
            // applied.
            root_view.setBackgroundDrawable(null);
        }else {
            root_view.setBackground(null);
        }
        root_view.setBackgroundColor(Color.parseColor("#C61511"));

        // pos_scale combines the window scale and the image scale and is applied to margins. With
        // 1.5 and 2.0 it is 3.0, so the 120 top margin below becomes 360 px.
        float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();
        ScrollView scroll = (ScrollView)root_view.findViewById(R.id.scrollView1);
        FrameLayout layout = (FrameLayout)scroll.findViewById(R.id.coupon_detail_frame);
        try {
            //アイコンイメージ描写
            Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.coupon_detail_scratch_hit);
            // The bitmap is resized only when the image scale differs from 1.0; most decodes in
            // this class use the same check.
            if(root.getIMAGE_SCALE() != 1.0f) {
                bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(),
                        bmp.getHeight() * root.getIMAGE_SCALE());
            }
            ImageView image = new ImageView(getActivity());
            image.setImageBitmap(bmp);
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            fl.gravity = Gravity.CENTER_HORIZONTAL;
            //上部の空白の調整
            fl.topMargin = (int)(120 * pos_scale);
            image.setLayoutParams(fl);
            layout.addView(image);

            //シールイメージ描写
            //スクラッチのシールの部分
            Bitmap seal_bmp = BitmapFactory.decodeResource(resource, R.drawable.coupon_detail_scratch_seal);
            if(root.getIMAGE_SCALE() != 1.0f) {
                seal_bmp = CommonMethod.img_resize(seal_bmp, seal_bmp.getWidth() * root.getIMAGE_SCALE(),
                        seal_bmp.getHeight() * root.getIMAGE_SCALE());
            }
            ScratchView draw = new ScratchView(getActivity());
            FrameLayout.LayoutParams fl2 = new FrameLayout.LayoutParams(seal_bmp.getWidth(), seal_bmp.getHeight());
            fl2.gravity = Gravity.CENTER_HORIZONTAL;
            //上部の空白の調整
            fl2.topMargin = (int)(105 * pos_scale);
            // The seal starts 105 times pos_scale from the top, which is 15 times pos_scale higher
            // than the hit image beneath it.
            draw.setLayoutParams(fl2);
            layout.addView(draw);
        } catch(Exception e){
            // An exception ends the build here and leaves whatever views were already added.
            e.printStackTrace();
        }
    }

    /**
     * スクラッチ以外のクーポンのレイアウト
     */
    private void do_layout() {
        float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();
        ScrollView scroll = (ScrollView)root_view.findViewById(R.id.scrollView1);
        FrameLayout layout = (FrameLayout)scroll.findViewById(R.id.coupon_detail_frame);

        // クーポン全体のレイアウト
        LinearLayout linear = new LinearLayout(getActivity());
        linear.setOrientation(LinearLayout.VERTICAL);


        // id stays 0 when the type matches none of the five checks.
        int id = 0;
        Bitmap bmp;
        if(coupon.getCoupon_Base().getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_NORMAL){
            id = R.drawable.coupon_detail_upper_normal;
        }
        else if(coupon.getCoupon_Base().getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_BIRTH){
            id = R.drawable.coupon_detail_upper_present;
        }
        else if(coupon.getCoupon_Base().getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_PROMOTION){
            id = R.drawable.coupon_detail_upper_scratch;
        }
        else if(coupon.getCoupon_Base().getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_STAMP){
            id = R.drawable.coupon_detail_upper_complete;
        }
        else if(coupon.getCoupon_Base().getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_INSTALL){
            id = R.drawable.coupon_detail_upper_install;
        }
        bmp = BitmapFactory.decodeResource(resource, id);
        // スケーリング設定
        if(root.getIMAGE_SCALE() != 1.0f) {
            bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(),
                    bmp.getHeight() * root.getIMAGE_SCALE());
        }

        // Card width is the device width less a 16-scaled margin on each side. A 1080 px width at
        // image scale 1.5 gives 1032, with the 24 px left margin set below.
        float base_width = root.getDEVICE_WIDTH() - (32 * root.getIMAGE_SCALE());
        // count is 0 and never changes, so the bitmap-width term in the left margin adds nothing.
        int count = 0;
        //画像の作成
        BitmapDrawable tile = new BitmapDrawable(resource,bmp);
        // mutate gives this drawable its own state, so setting the tile mode does not change other
        // drawables made from the same resource.
        tile.mutate();
        // Repeats the header image sideways across the card width.
        tile.setTileModeX(Shader.TileMode.REPEAT);
        ImageView upper = new ImageView(getActivity());
        // API 16未満では setBackground が使えないため setBackgroundDrawable を使う
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            upper.setBackgroundDrawable(tile);
        }else {
            upper.setBackground(tile);
        }
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
                (int) base_width,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        fl.topMargin = (int)(30 * pos_scale);
        fl.leftMargin = (int)(16 * root.getIMAGE_SCALE() + (bmp.getWidth() * count));
        upper.setLayoutParams(fl);
        linear.addView(upper);

        // クーポン詳細レイアウト作成
        detail = new CouponDetail(getActivity());
        LinearLayout frame = detail.create_coupon_detail();
        linear.addView(frame);

        // テクスチャレイアウト作成
        LinearLayout bottom_frame = new LinearLayout(getActivity());
        bottom_frame.setOrientation(LinearLayout.HORIZONTAL);
        // bmp now holds the bottom texture. Its height also sets the card's top offset below.
        bmp = BitmapFactory.decodeResource(resource, R.drawable.coupon_detail_bottom);
        if(root.getIMAGE_SCALE() != 1.0f) {
            bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(),
                    bmp.getHeight() * root.getIMAGE_SCALE());
        }
        tile = new BitmapDrawable(resource,bmp);
        // シームレスな繰り返しタイルの作成
        tile.mutate();
        tile.setTileModeX(Shader.TileMode.REPEAT);
        // 背景に対して繰り返しタイルを適用
        ImageView bottom = new ImageView(getActivity());
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            bottom.setBackgroundDrawable(tile);
        }else {
            bottom.setBackground(tile);
        }
        fl = new FrameLayout.LayoutParams(
                (int) base_width,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        bottom.setLayoutParams(fl);
        bottom_frame.addView(bottom);
        linear.addView(bottom_frame);
        // クーポン全体レイアウト設定
        FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams((int)base_width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Example: a pos_scale of 3.0 and a 20 px bottom texture give 90 + 16 = 106 px.
        ll.topMargin = (int)(30 * pos_scale + (bmp.getHeight() * 0.8));
        ll.leftMargin = (int)(16 * root.getIMAGE_SCALE());
        linear.setLayoutParams(ll);

        // クーポン使用ボタン作成
        if (!RootActivityImpl.app_data.getApp_Reserve_Use()) {      //予約機能利用しない時
            bmp = BitmapFactory.decodeResource(resource, R.drawable.coupon_detail_btn_use_large);
            if(root.getIMAGE_SCALE() != 1.0f) {
                bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
            }

            ImageButton used = new ImageButton(getActivity());
            used.setOnClickListener(use_listener);
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                used.setBackgroundDrawable(null);
            }else {
                used.setBackground(null);
            }
            used.setImageBitmap(bmp);
            used.setScaleType(ImageButton.ScaleType.CENTER_INSIDE);
            LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            l.gravity = Gravity.CENTER_HORIZONTAL;
            l.topMargin = (int)(20 * pos_scale);
            l.bottomMargin = (int)(100 * pos_scale);
            used.setLayoutParams(l);
            linear.addView(used);
        } else {
            //全画面の40%を占めるように調整
            int btn_width = (int)(root.getDEVICE_WIDTH()*0.4);
            // Height is 0.359 of the width, so a 1080 px device gives 432 by 155.
            int btn_height = (int)(btn_width*0.359);
            LinearLayout btn_frame = new LinearLayout(getActivity());
            bottom_frame.setOrientation(LinearLayout.HORIZONTAL);
            bottom_frame.setPadding(0, 0, 0, 0);


            bmp = BitmapFactory.decodeResource(resource, R.drawable.coupon_detail_btn_use);
            // Both bitmaps in this row are resized to exactly this size, whatever the image scale.
            bmp = CommonMethod.img_resize(bmp, btn_width, btn_height);

            ImageButton used = new ImageButton(getActivity());
            used.setOnClickListener(use_listener);
            // API 16未満では setBackground が使えないため setBackgroundDrawable を使う
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                used.setBackgroundDrawable(null);
            }else {
                used.setBackground(null);
            }
            used.setImageBitmap(bmp);
            used.setScaleType(ImageButton.ScaleType.CENTER_INSIDE);
            LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The negative right margin pulls the reserve button 10 times the image scale toward
            // the use button.
            l.rightMargin = -(int)(10*root.getIMAGE_SCALE());
            l.leftMargin = (int)(20*pos_scale);
            used.setRight(-10);
            used.setLayoutParams(l);

            btn_frame.addView(used);

            bmp = BitmapFactory.decodeResource(resource, R.drawable.coupon_detail_btn_reserve);
            btn_width = (int)(root.getDEVICE_WIDTH()*0.4);
            btn_height = (int)(btn_width*0.359);
            bmp = CommonMethod.img_resize(bmp, btn_width, btn_height);

            used = new ImageButton(getActivity());
            used.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reservation targets are tried in order. A non-empty URL opens in the in-app
                    // web page; otherwise a non-empty phone number asks for confirmation;
                    // otherwise a not-registered notice is shown.
                    if(RootActivityImpl.app_data.getApp_Resrve_Url() != null && !RootActivityImpl.app_data.getApp_Resrve_Url().equals("") ){
                        Bundle args = new Bundle();
                        args.putString("MOVE_URL", RootActivityImpl.app_data.getApp_Resrve_Url());
                        args.putString("ACCESS", "1");
                        listener.move_page(TAG, "move_web", args);
                    }else if (RootActivityImpl.app_data.getApp_Resrve_Tel() != null && !RootActivityImpl.app_data.getApp_Resrve_Tel().equals("")){
                        String title, mes, button_yes, button_no;

                        title = resource.getString(R.string.dialog_confirm_title);
                        mes = resource.getString(R.string.dialog_call_confirm);
                        button_yes = resource.getString(R.string.dialog_button_yes);
                        button_no = resource.getString(R.string.dialog_button_no);

                        // The number is appended to the confirm text, but the CALLING event itself
                        // carries no arguments.
                        android.app.AlertDialog alert = new AlertDialog.Builder(getActivity()).setTitle(title)
                                .setMessage(mes + RootActivityImpl.app_data.getApp_Resrve_Tel())
                                .setPositiveButton(button_yes, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {

                                        listener.send_event(TAG, "CALLING", null);
                                    }
                                })
                                .setNegativeButton(button_no, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                })
                                .show();

                        alert.setCancelable(false);
                    }else{
                        // 予約先が設定されていない場合のメッセージ表示
                        String title = resource.getString(R.string.dialog_confirm_title);
                        String mes = resource.getString(R.string.dialog_reserve_unregister);
                        String button_close = resource.getString(R.string.dialog_button_close);

                        android.app.AlertDialog alert = new AlertDialog.Builder(getActivity()).setTitle(title)
                                .setMessage(mes)
                                .setPositiveButton(button_close, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        listener.send_event(TAG, "CALLING", null);
                                    }
                                }).show();

                        alert.setCancelable(false);
                    }
                }
            });


            // API 16未満では setBackground が使えないため setBackgroundDrawable を使う
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                used.setBackgroundDrawable(null);
            }else {
                used.setBackground(null);
            }
            used.setImageBitmap(bmp);
            used.setScaleType(ImageButton.ScaleType.CENTER_INSIDE);
            l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            l.gravity = Gravity.LEFT;
            used.setLayoutParams(l);

            btn_frame.addView(used);

            // The button row gets the same 20 and 100 scaled margins as the single large button.
            l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            l.topMargin = (int)(20 * pos_scale);
            l.bottomMargin = (int)(100 * pos_scale);
            btn_frame.setLayoutParams(l);
            linear.addView(btn_frame);

        }
        // 作成したレイアウトをFrameLayoutに追加
        layout.addView(linear);

        // クーポン詳細の更新を開始する
        detail.start();
    }

    public void move_scratch()
    {
        // Asks the owner to open the scratch page for this coupon; coupon must be set.
        Bundle args = new Bundle();
        args.putInt("COUPON_ID", coupon.getCoupon_Id());
        listener.move_page(TAG, "move_scratch", args);
    }

    /**
     * クリックしたurlのインテントを使いリンク先にジャンプ
     * @param widget
     * @param uri
     */

    @Override
    public void onUrlClick(TextView widget, Uri uri) {
          String url = uri.toString();
          if(url.contains("www.youtube")){
              startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

          }else{
              // リンクをクリックした時の処理
              Bundle args = new Bundle();
              args.putString("MOVE_URL", uri.toString());
              args.putString("ACCESS", "1");
              listener.move_page(TAG, "move_web", args);
          }
    }

    /**
     * A link span whose click only logs the URL; it does not navigate.
     */
    private class LinkSpan extends URLSpan {
        private LinkSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View view) {
            String url = getURL();
            Log.v(TAG,"url " + url);
        }
    }

    /**
     * A scratch-off seal drawn from a bitmap that touches erase in place. A tap on a pixel that is
     * already clear reports the coupon as scratched.
     */
    public class ScratchView
            extends View
            implements View.OnTouchListener
    {
        // private
        private Path					tmp_path = new Path();
        /**
         * Wraps the mutable scratch_img made in onSizeChanged, so each stroke drawn through it
         * changes the very pixels that onDraw shows.
         */
        private Canvas					alpha_canvas;
        ArrayList<Path>					draw_list = new ArrayList<Path>();
        /**
         * The bitmap that is drawn and erased. It is replaced by a fresh copy on each size change.
         */
        private Bitmap                  scratch_img = null;

        /**
         * コンストラクタ
         * @param context
         */
        public ScratchView(Context context) {
            super(context);
            // This first copy is decoded without the mutable option. onSizeChanged replaces it on
            // layout, because a Canvas can only draw into a mutable bitmap.
            scratch_img =
                    BitmapFactory.decodeResource(resource, R.drawable.coupon_detail_scratch_seal);
            if (root.getIMAGE_SCALE() != 1.0f) {
                scratch_img = CommonMethod.img_resize(scratch_img, scratch_img.getWidth() * root.getIMAGE_SCALE(),
                        scratch_img.getHeight() * root.getIMAGE_SCALE());
            }

            // The view handles its own touches through onTouch.
            this.setOnTouchListener(this);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {

            try {
                // inMutable asks for a decoded bitmap that a Canvas can draw into. When the image
                // scale is not 1.0, the canvas wraps whatever img_resize returns instead.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inMutable = true;
                scratch_img = null;
                // The seal is decoded again on every size change, so any scratching done before a
                // size change is lost.
                scratch_img = BitmapFactory.decodeResource(resource, R.drawable.coupon_detail_scratch_seal, options);
                if(root.getIMAGE_SCALE() != 1.0f) {
                    scratch_img = CommonMethod.img_resize(scratch_img, scratch_img.getWidth() * root.getIMAGE_SCALE(), scratch_img.getHeight() * root.getIMAGE_SCALE());
                }
                alpha_canvas = null;
                alpha_canvas = new Canvas(scratch_img);
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.onSizeChanged(w, h, oldw, oldh);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            try {
                // Drawn at the origin without scaling. do_scratch sizes the view to the scaled
                // seal, so the bitmap and the view match.
                canvas.drawBitmap(scratch_img, 0, 0, null);
                super.onDraw(canvas);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean ret = false;
            float x_pos = event.getX();
            float y_pos = event.getY();
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                {
                    // x and y are in view coordinates, which equal bitmap pixels because the view
                    // has the bitmap's size. getPixel throws for a point outside the bitmap.
                    int color = scratch_img.getPixel((int)x_pos, (int)y_pos);
                    Log.d(TAG,"color:"+ String.valueOf(color));
                    // Color 0 is a fully transparent pixel, exactly what drawPath leaves behind. A
                    // tap on a scratched spot, or on a clear part of the seal image, therefore
                    // sends scratch_clear with the coupon ID.
                    if(color == 0) {
                        Bundle args = new Bundle();
                        args.putInt("COUPON_ID", coupon.getCoupon_Id());
                        listener.send_event(TAG,"scratch_clear", args);
                    } else {
                        tmp_path.reset();			    // 描画パスの作成
                        tmp_path.moveTo(x_pos, y_pos);	// 始点をタッチポジションに
                        // Each move redraws the whole path from its start. With the SRC mode and a
                        // fully transparent color, drawing the same part again changes nothing.
                        drawPath(alpha_canvas, tmp_path);	// 描画パスを描画
                        this.invalidate();
                        ret = true;
                    }
                }
                break;

                case MotionEvent.ACTION_MOVE:
                {
                    tmp_path.lineTo(x_pos, y_pos);		// パスの保存
                    drawPath(alpha_canvas, tmp_path);		// alphabuffer
                    this.invalidate();			// 再描画
                }
                break;

                case MotionEvent.ACTION_UP:
                {
                    tmp_path.lineTo(x_pos, y_pos);		// パスの保存
                    drawPath(alpha_canvas, tmp_path);		// alphabuffer
                    // Bounds padded by 30 px, half the stroke width, are computed only for the log
                    // line.
                    RectF rb = new RectF();
                    tmp_path.computeBounds(rb, true);
                    rb.left = rb.left  - 30;
                    rb.right = rb.right  + 30;
                    rb.top = rb.top  - 30;
                    rb.bottom = rb.bottom  + 30;
                    Log.i("BOUNDS", "l: " + rb.left + " r: " + rb.right + " t: " + rb.top + " b: " + rb.bottom);

                    this.invalidate();	// 再描画
                }
                break;

            }
            // Moves and ups return false, but they still arrive because the down was consumed.
            return ret;
        }

        /**
         * ブラシ設定してパスを描画
         * @param canvas
         * @param path
         */
        private void drawPath(Canvas canvas, Path path)
        {
            // SRC mode writes the paint color instead of blending it, so the fully transparent
            // color clears the pixels under a 60 px round stroke. With default blending, a
            // transparent color would leave the seal unchanged.
            Paint paint = new Paint();
            paint.setDither(true);
            paint.setAntiAlias(true);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            paint.setColor(Color.argb(0, 0, 0, 0));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // The stroke width is a fixed 60 px and does not follow the image scale.
            paint.setStrokeWidth(60);
            canvas.drawPath(path, paint);
        }
    }
    /**
     * クーポン詳細情報レイアウト
     */
    private class CouponDetail extends LinearLayout implements PalletImageData.OnPalletImageDataCallbackListener {
        /**
         * Set true when the coupon has no end or when the countdown shows time left. Set false
         * when stop shows the stamp.
         */
        boolean coupon_enabled = false; // クーポンが利用可否状態
        PalletImageData img_get;
        ImageView coupon_img = null;
        /**
         * Kept as a field because push_stamp places the stamp using this box's width and top.
         */
        LinearLayout require_frame;
        /**
         * count_time stays null unless a countdown row is built, and start checks it before
         * creating the timer.
         */
        TextView count_label,count_day,count_unit,count_time;

        /**
         * コンストラクタ
         * @param context
         */
        public CouponDetail(Context context) {
            super(context);
            //クーポン画像取得用
            img_get = new PalletImageData(getActivity());
            // The loader delivers its results to img_callback on this card.
            img_get.setOnPalletImageDataCallbackListener(this);
            //垂直方向
            this.setOrientation(LinearLayout.VERTICAL);
        }

        //クーポン情報レイアウト作成
        public LinearLayout create_coupon_detail() {
            float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();
            // クーポン種別
            LinearLayout header = new LinearLayout(getActivity());
            header.setOrientation(LinearLayout.HORIZONTAL);
            Bitmap bmp;
            int id = 0;
            int color = 0;
            // The coupon type picks the header icon and the card color, and the same color is used
            // for the body text below. If no type matches, id and color stay 0.
            if(coupon.getCoupon_Base().getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_NORMAL){
                id = R.drawable.coupon_detail_icon_normal;
                this.setBackgroundColor(Color.parseColor("#c61511"));
                color = Color.parseColor("#c61511");
            }
            else if(coupon.getCoupon_Base().getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_BIRTH){
                id = R.drawable.coupon_detail_icon_present;
                this.setBackgroundColor(Color.parseColor("#ee396e"));
                color = Color.parseColor("#ee396e");
            }
            else if(coupon.getCoupon_Base().getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_PROMOTION){
                id = R.drawable.coupon_detail_icon_scratch;
                this.setBackgroundColor(Color.parseColor("#daa727"));
                color = Color.parseColor("#daa727");
            }
            else if(coupon.getCoupon_Base().getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_STAMP){
                id = R.drawable.coupon_detail_icon_complete;
                this.setBackgroundColor(Color.parseColor("#0077ce"));
                color = Color.parseColor("#0077ce");
            }
            else if(coupon.getCoupon_Base().getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_INSTALL){
                id = R.drawable.coupon_detail_icon_install;
                this.setBackgroundColor(Color.parseColor("#12a94e"));
                color = Color.parseColor("#12a94e");
            }
            bmp = BitmapFactory.decodeResource(resource, id);
            if(root.getIMAGE_SCALE() != 1.0f) {
                bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
            }
            ImageView icon = new ImageView(getActivity());
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            icon.setImageBitmap(bmp);

            header.addView(icon);

            // クーポンタイトル
            int dips = (int)(16 * root.getIMAGE_SCALE());
            TextView text = new TextView(getActivity());
            text.setTypeface(null, Typeface.BOLD);
            text.setTextColor(Color.WHITE);
            text.setTextSize(dips);
            text.setText(coupon.getCoupon_Base().getCoupon_Title());
            text.setPadding((int)(20 * pos_scale), 0, (int)(0*pos_scale), 0);
            header.addView(text);

            // クーポン種別 ヘッダーレイアウト設定
            header.setPadding((int)(20 * pos_scale), (int)(35 * pos_scale), (int)(20 * pos_scale), 0);
            this.addView(header);

            // クーポン情報
            coupon_txt.setTextColor(color);
            coupon_txt.setBackgroundResource(R.drawable.frame_border_no_shadow);
            coupon_txt.setTextSize(14 * root.getIMAGE_SCALE());
            coupon_txt.setText(coupon.getCoupon_Base().getCoupon_Content());

            LinearLayout.LayoutParams ll = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ll.topMargin = (int) (30 * pos_scale);
            ll.leftMargin = (int) (16 * pos_scale);
            ll.rightMargin = (int) (16 * pos_scale);
            // These 20 px paddings are not scaled.
            coupon_txt.setPadding(20, 20, 20, 20);
            coupon_txt.setLayoutParams(ll);
            this.addView(coupon_txt);

            // クーポン本文中のリンクをクリック可能にする
            coupon_txt.setMovementMethod(movement);

            // 画像がある場合は追加して画像が無い場合は映らない
            int image_id = coupon.getCoupon_Base().getCoupon_Image_Id();
            if(image_id > 0) {
                coupon_img = new ImageView(getActivity());
                coupon_img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                coupon_img.setImageBitmap(null);
                coupon_img.setBackgroundColor(Color.WHITE);
                //影が見えないような設定にする。
                coupon_img.setBackgroundResource(R.drawable.frame_border_no_shadow);
                // Hidden until img_callback sets the loaded bitmap. It is added now so it keeps
                // its place between the text and the terms.
                coupon_img.setVisibility(View.GONE);
                ll = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                ll.topMargin = (int)(30 * pos_scale);
                ll.leftMargin = (int)(16 * pos_scale);
                ll.rightMargin = (int)(16 * pos_scale);
                coupon_img.setLayoutParams(ll);
                String idx = String.valueOf(image_id);
                // The request carries "id=" plus the ID and passes the ID as info. img_callback
                // compares info only with "maintenance".
                img_get.request_data(getActivity(), "id="+idx, idx);
                this.addView(coupon_img);
            }

            // 「ご利用について」
            require_frame = new LinearLayout(getActivity());
            require_frame.setOrientation(LinearLayout.VERTICAL);
            //影のない枠にする
            require_frame.setBackgroundResource(R.drawable.frame_border_no_shadow);

            // 「ご利用について」利用条件
            LinearLayout require = new LinearLayout(getActivity());
            require.setOrientation(LinearLayout.HORIZONTAL);
            // Three label/value rows follow, for the requirement, the usage and the term,
            // separated by dotted lines.
            String require_txt = resource.getString(R.string.coupon_require_spatial);
            TextView text2 = new TextView(getActivity());
            text2.setTextColor(Color.parseColor("#5d5d5d"));
            text2.setTextSize(10 * root.getIMAGE_SCALE());
            text2.setText(require_txt);
            text2.setPadding(0, 0, (int) (35 * pos_scale), 0);
            require.addView(text2);

            text2 = new TextView(getActivity());
            text2.setTextColor(Color.parseColor("#939393"));
            text2.setTextSize(11 * root.getIMAGE_SCALE());
            text2.setText(coupon.getCoupon_Base().getCoupon_Requirement());
            ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            ll.bottomMargin = (int)(10 * pos_scale);
            require.setLayoutParams(ll);
            require.addView(text2);

            ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ll.leftMargin =(int)(15*pos_scale);
            ll.bottomMargin = (int)(10*pos_scale);
            require.setLayoutParams(ll);
            require_frame.addView(require);

            // 点線作成
            bmp = BitmapFactory.decodeResource(resource, R.drawable.common_dot_line);
            if (root.getIMAGE_SCALE() != 1.0f) {
                // The dotted line is stretched in width only; its height stays as decoded.
                bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight());
            }
            ImageView line = new ImageView(getActivity());
            line.setImageBitmap(bmp);
            require_frame.addView(line);

            // 「ご利用について」使い方
            require = new LinearLayout(getActivity());
            require.setOrientation(LinearLayout.HORIZONTAL);
            require_txt = resource.getString(R.string.coupon_require_use);
            text2 = new TextView(getActivity());
            text2.setText(require_txt);
            text2.setTextSize(10 * root.getIMAGE_SCALE());
            text2.setTextColor(Color.parseColor("#5d5d5d"));
            text2.setPadding(0, 0, (int) (35 * pos_scale), 0);
            require.addView(text2);

            text2 = new TextView(getActivity());
            text2.setTextColor(Color.parseColor("#939393"));
            text2.setTextSize(11 * root.getIMAGE_SCALE());
            text2.setText(coupon.getCoupon_Base().getCoupon_Attention());
            require.addView(text2);

            ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ll.topMargin = (int)(10 * pos_scale);
            ll.leftMargin = (int)(15*pos_scale);
            ll.bottomMargin = (int)(10*pos_scale);
            require.setLayoutParams(ll);

            require_frame.addView(require);
            // 点線作成
            bmp = BitmapFactory.decodeResource(resource, R.drawable.common_dot_line);
            if (root.getIMAGE_SCALE() != 1.0f) {
                bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight());
            }
            line = new ImageView(getActivity());
            line.setImageBitmap(bmp);
            require_frame.addView(line);

            // 「ご利用について」使用期限
            require = new LinearLayout(getActivity());
            require.setOrientation(LinearLayout.HORIZONTAL);
            require_txt = resource.getString(R.string.coupon_require_term);
            text2 = new TextView(getActivity());
            text2.setTextSize(10 * root.getIMAGE_SCALE());
            text2.setText(require_txt);
            text2.setTextColor(Color.parseColor("#5d5d5d"));
            text2.setPadding(0, 0, (int) (35 * pos_scale), 0);
            require.addView(text2);

            text2 = new TextView(getActivity());
            text2.setTextSize(11 * root.getIMAGE_SCALE());
            text2.setTextColor(Color.parseColor("#939393"));
            // A null end shows the no-limit text. Otherwise the end date is formatted with a
            // pattern that embeds the year, month and day unit strings.
            if (end_date == null) {
                require_txt = resource.getString(R.string.coupon_limit_without);
                text2.setText(require_txt);
            } else {
                String year_unit = resource.getString(R.string.date_year);
                String month_unit = resource.getString(R.string.date_month);
                String day_unit = resource.getString(R.string.date_day);
                // The unit strings become part of the SimpleDateFormat pattern, so any ASCII
                // letters in them are read as pattern letters. The device's default time zone and
                // locale apply.
                SimpleDateFormat sdf = new SimpleDateFormat("～ yyyy"+year_unit+"MM"+month_unit+"dd"+day_unit);
                String tmp = sdf.format(end_date);
                text2.setText(tmp);
            }
            require.addView(text2);

            ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ll.topMargin = (int)(10 * pos_scale);
            ll.leftMargin = (int)(15*pos_scale);
            require.setLayoutParams(ll);
            require_frame.addView(require);

            ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ll.topMargin = (int)(15 * pos_scale);
            ll.leftMargin = (int)(16 * pos_scale);
            ll.rightMargin = (int)(16 * pos_scale);
            ll.bottomMargin = (int)(20 * pos_scale);
            require_frame.setPadding(20, 20, 20, 20);
            require_frame.setLayoutParams(ll);
            this.addView(require_frame);

            // クーポンの有効無効
            LinearLayout term_frame = new LinearLayout(getActivity());
            term_frame.setOrientation(LinearLayout.HORIZONTAL);
            term_frame.setBackgroundColor(Color.BLACK);

            //カレンダーを宣言した後に初期化をする
            Calendar calendar = Calendar.getInstance();
            //現在の時間をミリ秒で取得
            calendar.setTimeInMillis(System.currentTimeMillis());
            //サーバーのクーポン日時を取得する
            long date1 = coupon.getCoupon_Date_Sever().getTime();
            //開始日時からの経過時間
            float past = date1 - start_date.getTime();
            // past is the server date minus the start, which is negative before the period begins.
            // For a birthday coupon it becomes the time from the server date to the end.
            if (isbirthday) {
                past= end_date.getTime() - date1;
            }
            //カウント対象の文字を作成する
            count_label = new TextView(getActivity());
            count_label.setGravity(Gravity.CENTER);
            count_label.setTextColor(Color.WHITE);
            // There are three cases. Before the start only the before text shows. With no end the
            // no-limit text shows and the coupon counts as usable. Otherwise the in-period label
            // shows and the countdown row is added below.
            if (past < 0) {
                // 現時点はクーポン有効期間前
                String limit = resource.getString(R.string.coupon_limit_before);
                dips = (int)(20 * root.getIMAGE_SCALE());
                count_label.setText(limit);
            } else if (end_date == null) {
                // 使用期限無し
                String limit = resource.getString(R.string.coupon_limit_without);
                coupon_enabled = true;
                dips = (int)(17 * root.getIMAGE_SCALE());
                count_label.setText(limit);
            } else {
                // 使用期間中
                String limit = resource.getString(R.string.coupon_limit_between);
                dips = (int)(12 * root.getIMAGE_SCALE());
                count_label.setText(limit);
            }
            count_label.setTextSize(dips);
            ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 3.0f);
            ll.gravity = Gravity.CENTER;
            count_label.setLayoutParams(ll);
            term_frame.addView(count_label);

            // 使用期間内の場合はカウントダウンを表示
            if (!(past < 0) && end_date != null) {
                // The countdown row is built only when the period has begun and there is an end.
                Log.v(TAG, "now " + new Date().toLocaleString() + " end " + end_date.toLocaleString());
                //開始時間と終了時間を取得
                long end_date2 = end_date.getTime();    //ミリ秒で取得し、大きい数字で
                long time_curr = end_date2;
                long time_current = coupon.getCoupon_Date_Sever().getTime();

                long time_app = ScreenPreference.getInstance(root.getApplicationContext()).getTimeApp();
                // time_x is how far the saved app time is ahead of the server date, and
                // subtracting it from the device clock estimates the server time now. Example: an
                // app time of 1,000,000, a server time of 998,000 and a device time of 1,300,000
                // give a time_x of 2,000 and a time_abc of 1,298,000.
                long time_x = time_app - time_current;

                time_abc = new Date().getTime() - time_x;
                // tmp is the number of milliseconds left until the end.
                double tmp = time_curr - time_abc;
                if (isbirthday) {
                    tmp = (long)past;
                }
                //ミリ秒から日数に変換
                int day = (int)(tmp / (24 * 60 * 60 * 1000.0));

                //ミリ秒から時間に変換
                int hour = (int)(tmp / (60 * 60 * 1000.0)) % 24;//HH

                int minute = (int)(tmp / (60 * 1000.0)) % 60;  //MM

                int second = (int)(tmp / 1000.0) % 60;  //SS

                // Example: a tmp of 90,061,000 ms gives 1 day, hour 25 % 24 = 1, minute 1501 % 60
                // = 1 and second 90,061 % 60 = 1, shown as 1, the day unit, then "01:01:01".
                String h = String.format("%1$02d", hour);
                String m = String.format("%1$02d", minute);
                String s = String.format("%1$02d", second);
                // xxx 日 hh:mm:ss
                if (day > 100) {
                    // Sizes are tiered by day count: over 100, 10 to 100, 1 to 9, and under 1.
                    // Each tier first sizes the label, then leaves in dips the size for
                    // count_time.
                    dips = (int)(12 * root.getIMAGE_SCALE());
                    count_label.setTextSize(dips);
                    dips = (int)(21 * root.getIMAGE_SCALE());
                } else if (day >= 10) {
                    dips = (int)(13 * root.getIMAGE_SCALE());
                    count_label.setTextSize(dips);
                    dips = (int)(27 * root.getIMAGE_SCALE());
                } else if (day >= 1) {
                    dips = (int)(13 * root.getIMAGE_SCALE());
                    count_label.setTextSize(dips);
                    dips = (int)(29 * root.getIMAGE_SCALE());
                } else {
                    dips = (int)(14 * root.getIMAGE_SCALE());
                    count_label.setTextSize(dips);
                    dips = (int)(29 * root.getIMAGE_SCALE());
                }

                String date;
                if (day > 0) {
                    // 残り1日以上
                    String day_unit = resource.getString(R.string.date_day);
                    date = String.valueOf(day)+day_unit+h+":"+m+":"+s;
                } else {
                    // 1日未満
                    date = h+":"+m+":"+s;
                }
                count_time = new TextView(getActivity());
                count_time.setGravity(Gravity.CENTER);
                count_time.setTextSize(dips);
                count_time.setTypeface(null, Typeface.BOLD);
                count_time.setTextColor(Color.WHITE);
                // If the end has already passed, the row shows "00:00:00" and coupon_enabled stays
                // false.
                if (tmp < 0) {
                    // 0までカウントダウンしたときのデフォルト表示
                    count_time.setText("00:00:00");
                } else {
                    // 使用期間中の場合のカウントダウン表示
                    coupon_enabled = true;
                    count_time.setText(date);
                }
                ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f);
                ll.gravity = Gravity.CENTER;
                count_time.setLayoutParams(ll);
                term_frame.addView(count_time);
            }
            ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ll.gravity = Gravity.CENTER_HORIZONTAL;
            term_frame.setPadding(10, 10, 10, 10);
            term_frame.setLayoutParams(ll);

            this.addView(term_frame);

            // Returns the card itself, which do_layout adds to its column.
            return this;
        }

        /**
         * クーポンカウントダウンの開始処理
         */
        public void start() {
            // クーポン有効期限を監視するタイマーを生成して起動
            if (mTimer == null && count_time != null) {
                // The guard makes repeat calls do nothing while a timer runs. It also requires
                // count_time, which exists only when end_date is non-null, so end_date can be read
                // below. Timer(false) runs on a non-daemon thread.
                mTimer = new Timer(false);
                // 開始時間
                start_time = System.nanoTime();
                //開始時間と終了時間を取得
                long end_date2 = end_date.getTime();    //ミリ秒で取得し、大きい数字で
                long time_curr = end_date2;
                long time_current = coupon.getCoupon_Date_Sever().getTime();

                long time_app = ScreenPreference.getInstance(root.getApplicationContext()).getTimeApp();
                long time_x = time_app - time_current;

                // Recomputed as in create_coupon_detail, so the first tick starts from the present
                // estimate.
                time_abc = new Date().getTime() - time_x;
                final long time = time_curr;
                // The first tick comes after 100 ms and then one every 1000 ms. Each tick posts to
                // mHandler, so the view is changed on that handler's thread.
                mTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // tmp is taken before time_abc moves on. time_abc then advances by
                                // a fixed 1000 per tick instead of reading the clock, so the
                                // countdown follows the number of ticks.
                                double tmp = time - time_abc;

                                //UIスレッド上で処理を実行
                                time_abc += 1000L;
                                //ミリ秒から日数に変換
                                int day = (int)(tmp / (24 * 60 * 60 * 1000.0));

                                //ミリ秒から時間に変換
                                int hour = (int)(tmp / (60 * 60 * 1000.0)) % 24;//HH

                                int minute = (int)(tmp / (60 * 1000.0)) % 60;  //MM

                                int second = (int)(tmp / 1000.0) % 60;  //SS

                                String h = String.format("%1$02d", hour);
                                String m = String.format("%1$02d", minute);
                                String s = String.format("%1$02d", second);
                                // xxx 日 hh:mm:ss
                                String date;
                                if (day > 0) {
                                    String day_unit = resource.getString(R.string.date_day);
                                    date = String.valueOf(day)+day_unit+h+":"+m+":"+s;
                                } else {
                                    date = h+":"+m+":"+s;
                                }
                                // After the text is set, a remaining time whose ceiling is 0 or
                                // less stops the countdown without forcing the stamp; stop then
                                // decides from the device clock.
                                count_time.setText(date);

                                // クーポンの使用期限切れ
                                if ((int)Math.ceil(tmp) <= 0) {
                                    // カウントダウンを終了する
                                    stop(false);
                                }
                            }
                        });
                    }
                }, 100, 1000);
            }
        }

        /**
         * クーポンカウントダウンの終了処理
         * @param stamp
         */
        public void stop(boolean stamp) {
            // クーポンの有効期限監視を停止する
            if (mTimer != null) {
                // Acts only while a timer runs, so a second call does nothing. The expiry check
                // here compares the device clock with end_date, not the server estimate. With
                // stamp false, the stamp shows only if the device clock is also past the end.
                mTimer.cancel();
                mTimer = null;
                double tmp = end_date.getTime() - new Date().getTime();
                if ((int)Math.ceil(tmp) <= 0 || stamp) {
                    coupon_enabled = false;
                    push_stamp();            //使用済みスタンプを表示
                }
            }
        }

        /**
         * 使用済みスタンプの画像を表示
         */
        private void push_stamp() {
            // Looks up the frame again by ID, so root_view must still exist.
            ScrollView scroll = (ScrollView)root_view.findViewById(R.id.scrollView1);
            FrameLayout layout = (FrameLayout)scroll.findViewById(R.id.coupon_detail_frame);

            Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.coupon_detail_used_mark);
            if(root.getIMAGE_SCALE() != 1.0f) {
                bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
            }
            float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();
            ImageView image = new ImageView(getActivity());
            image.setImageBitmap(bmp);
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The stamp goes at 73% of the terms box width, for example 730 px for a 1000 px box.
            // getTop is measured within this card, and 50 times pos_scale is added to it.
            fl.leftMargin = (int)(require_frame.getWidth() * 0.73);
            fl.topMargin = (int)(require_frame.getTop() + 50 * pos_scale);
            image.setLayoutParams(fl);
            layout.addView(image);
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.stamp_add_anim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // When the stamp animation ends, the coupon_stamp_end event is sent.
                    send_event(TAG, "coupon_stamp_end");
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            image.startAnimation(animation);

        }

        /**
         *  カウントダウン中かどうかを返す
         * @return
         */
        public boolean isValidate() {
            // True while the countdown timer exists.
            boolean ret = false;

            if (mTimer != null) {
                ret = true;
            }

            return ret;
        }

        @Override
        public void img_callback(Bitmap bmp, String info) {
            // info must be non-null. "maintenance" forwards a maintenance event and ignores the
            // bitmap.
            if(info.equals("maintenance")) {
                listener.send_event(TAG, "maintenance", null);
            }
            else if(bmp != null) {
                float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();
                // The target width is the card width less the image's 16 times pos_scale margin on
                // each side. A 1080 px device at image scale 1.5 and pos_scale 3.0 gives 1080 − 48
                // − 96 = 936, so a 468 px image has a ratio of 2.0.
                float base_width = root.getDEVICE_WIDTH()
                        - (32 * root.getIMAGE_SCALE()) - (32 * pos_scale);
                float ratio = base_width / bmp.getWidth();
                if(ratio != 0) {
                    bmp = CommonMethod.img_resize(bmp,bmp.getWidth() * ratio, bmp.getHeight() * ratio);
                }
                try {
                    if(coupon_img != null && bmp != null && !bmp.isRecycled()) {
                        coupon_img.setImageBitmap(null);
                        bmp = CommonMethod.getCroppedBitmap(bmp, 6, 6);
                        coupon_img.setImageBitmap(bmp);
                        // Params sized to the final bitmap replace the full-width ones set in
                        // create_coupon_detail.
                        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
                        ll.topMargin = (int)(30 * pos_scale);
                        ll.leftMargin = (int)(16 * pos_scale);
                        ll.rightMargin = (int)(16 * pos_scale);
                        coupon_img.setLayoutParams(ll);
                        coupon_img.setPadding(0, 0, 0 ,0);
                        //影のない枠にする。
                        coupon_img.setBackgroundResource(R.drawable.frame_border_no_shadow);
                        coupon_img.setVisibility(View.VISIBLE);
                    }
                } catch (RuntimeException e) {
                    // On a RuntimeException, the image view is left without a bitmap.
                    coupon_img.setImageBitmap(null);
                }
            }
        }
    }
}
