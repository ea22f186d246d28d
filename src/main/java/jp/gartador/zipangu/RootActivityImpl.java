/*
 * Runs the app's single screen: it builds a header, content and footer frame, swaps pages into the
 * content area, and turns page callbacks (move_page, send_event) into tagged server requests
 * through NetworkClient. Each response comes back to setData with the same tag plus the add_info
 * string given when sending, and that pair decides how the XML is parsed and which request or page
 * change follows. Startup is a chain of requests: APPS_REQUEST, then BASE_REQUEST, then
 * USER_REQUEST (or the member page when no saved id exists), then FAVORITE_REQUEST, which finally
 * shows the top page and starts beacon detection. Parsed data lives in static and instance fields
 * that pages read. Page moves triggered while a response is being handled are posted to run
 * afterwards.
 */
package jp.gartador.zipangu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.gartador.zipangu.beacon.service.iBeaconServiceCallback;
import jp.gartador.zipangu.beacon.service.iBeaconServiceInterface;
import jp.gartador.zipangu.common.cache.DiskCache;
import jp.gartador.zipangu.common.data.accessor.DataFileAccessor;
import jp.gartador.zipangu.common.fragment.AbstractCommonFragment;
import jp.gartador.zipangu.common.fragment.CustomPageFragment;
import jp.gartador.zipangu.common.method.CustomViewPager;
import jp.gartador.zipangu.common.method.DebugLog;
import jp.gartador.zipangu.common.method.ReceiveActivity;
import jp.gartador.zipangu.data.AppData;
import jp.gartador.zipangu.data.BaseData;
import jp.gartador.zipangu.data.AppBeaconAd;
import jp.gartador.zipangu.data.CouponDataList;
import jp.gartador.zipangu.data.DialogAdList;
import jp.gartador.zipangu.data.FavoriteDataList;
import jp.gartador.zipangu.data.MaintenanceData;
import jp.gartador.zipangu.data.RankUpData;
import jp.gartador.zipangu.data.ReserveDataList;
import jp.gartador.zipangu.data.ShopInfoData;
import jp.gartador.zipangu.data.ShopNewsDataList;
import jp.gartador.zipangu.data.StampData;
import jp.gartador.zipangu.data.ThemaData;
import jp.gartador.zipangu.data.TimeLineDataList;
import jp.gartador.zipangu.data.UserData;
import jp.gartador.zipangu.data.iBeaconDataList;
import jp.gartador.zipangu.fragment.AccessFragment;
import jp.gartador.zipangu.fragment.CouponDetailFragment;
import jp.gartador.zipangu.fragment.CouponFragment;
import jp.gartador.zipangu.fragment.FooterFragment;
import jp.gartador.zipangu.fragment.HistoryFragment;
import jp.gartador.zipangu.fragment.IntroduceFragment;
import jp.gartador.zipangu.fragment.MemberCardFragment;
import jp.gartador.zipangu.fragment.MemberFragment;
import jp.gartador.zipangu.fragment.NavigationFragment;
import jp.gartador.zipangu.fragment.NewsDetailFragment;
import jp.gartador.zipangu.fragment.NewsFragment;
import jp.gartador.zipangu.fragment.ReserveFragment;
import jp.gartador.zipangu.fragment.SettingDetailFragment;
import jp.gartador.zipangu.fragment.SettingFragment;
import jp.gartador.zipangu.fragment.SettingTableFragment;
import jp.gartador.zipangu.fragment.StampFragment;
import jp.gartador.zipangu.fragment.TimelineEditFragment;
import jp.gartador.zipangu.fragment.TopFragment;
import jp.gartador.zipangu.fragment.WebFragment;
import jp.gartador.zipangu.fragment.license.LicenseFragment;
import jp.gartador.zipangu.fragment.qrcodecamera.QRCodeCameraFragment;
import jp.gartador.zipangu.fragment.qrcodecamera.QRCodeResult;
import jp.gartador.zipangu.network.service.GcmBroadcastReceiver;
import jp.gartador.zipangu.network.sns.PalletFacebookSender;
import jp.gartador.zipangu.utils.ScreenPreference;
import jp.gartador.zipangu.network.accessor.NetworkClient;
import jp.gartador.zipangu.xml.XMLParser;

/********************************************************
 * 内容：
 *   アプリ唯一の画面。各ページ（Fragment）を切り替え、ページからの要求（move_page / send_event）を受けて
 *   サーバーへの通信（NetworkClient）と受信データの解析を行う。
 */
public class RootActivityImpl extends FragmentActivity implements
        AbstractCommonFragment.OnCommonFragmentCallbackListener, NetworkClient.OnNetworkCallbackListener {

    /**
     * Used as the log tag, and as the parent tag when the activity sends itself the maintenance
     * event.
     */
    private final String TAG = "RootActivityImpl";

    //アプリ共通データ
    public static AppData app_data = new AppData();
    /**
     * Static, so these holders outlive any single activity instance and pages read them directly.
     * setData assigns new objects rather than editing these: user_data, favorite_list,
     * reserve_list, timeline_list and coupon_list are swapped only when the new response parses,
     * while info_list and app_data are replaced even when parsing fails.
     */
    public static UserData user_data = new UserData();
    public static FavoriteDataList favorite_list = new FavoriteDataList();
    public static ShopInfoData info_list = new ShopInfoData();
    public static ReserveDataList reserve_list = new ReserveDataList();
    public static TimeLineDataList timeline_list = new TimeLineDataList();
    public static CouponDataList coupon_list = new CouponDataList();
    //アプリ起動中フラグ
    public static boolean boot_app = false;

    /**
     * Set from the combined NEWS_REQUEST and NEWS_FIRST_REQUEST responses after adjust_news has
     * filtered and sorted them.
     */
    public ShopNewsDataList news_list = new ShopNewsDataList();
    /**
     * Replaced by STAMP_REQUEST and STAMP_ADD_REQUEST responses, but only when the stamp XML
     * parses.
     */
    public StampData stamp_data = new StampData();
    /**
     * Filled by BEACON_REQUEST; beacon_found matches detected beacons against this list.
     */
    public iBeaconDataList beacon_list = new iBeaconDataList();
    /**
     * Stays null until the first APPS_REQUEST response builds it from the app's base theme.
     */
    public ThemaData thema;
    public BaseData base_data = new BaseData();
    /**
     * Created in onCreate; nothing in this class reads it again, so it exists for pages.
     */
    public DiskCache disk_cache;
    //メンテナンス情報（アプリ設定と一緒に届く）
    private MaintenanceData maintenance = new MaintenanceData();
    /**
     * Public flags read and written by pages; of these, only isStamp is read here, where it
     * decides whether a touch-stamp response redraws the stamp card.
     */
    public int request_map = 0;

    public NavigationFragment fragment_navigation;
    public FooterFragment fragment_footer;

    public int pre_fragment = 0;
    public boolean meaca_flg = false;
    public String[] OLD_MEACA = {"1", "2"};
    public boolean isStamp = false;
    public boolean isFirstGuide = false;
    public boolean s2n_flg = false;
    public boolean w2s_flg = false;

    //ユーザーIDの保存ファイル名
    private static final String USER_FILE = "users_id";

    /**
     * Every request goes through this client, and because this activity is its listener, every
     * result returns through setData.
     */
    private NetworkClient network;
    /**
     * Ratio that scales the 640-wide design to the device; WINDOW_SCALE holds the display density
     * and the two DEVICE fields hold the raw pixel size. All four are set once in onCreate.
     */
    private float IMAGE_SCALE = 1.0f;
    private float WINDOW_SCALE = 1.0f;
    private float DEVICE_WIDTH;
    private float DEVICE_HEIGHT;

    /**
     * The id of the content frame; change_page replaces into it, and findFragmentById with it
     * returns the page currently shown.
     */
    private int content_id;
    /**
     * The footer frame, kept so show_footer can hide it; spinner's parent is also the root frame
     * where the guide pager is inserted.
     */
    private View footer_view;
    private ProgressBar spinner;
    //登録画面で入力された招待コードと、登録後に属性画面へ進むか
    private String regist_invite = " ";
    /**
     * True when registration should continue to the attribute page after the favorites are sent;
     * regist_favorite reads and clears it.
     */
    private boolean regist_attr = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays true until onDestroy, so other code can tell whether this screen is running.
        boot_app = true;
        //異常終了の記録と、前回の記録の送信
        Thread.setDefaultUncaughtExceptionHandler(new DebugLog(this));
        DebugLog.SendBugReport(this);

        //画面サイズから倍率を求める（デザインは横640）
        DisplayMetrics dm = getResources().getDisplayMetrics();
        DEVICE_WIDTH = dm.widthPixels;
        DEVICE_HEIGHT = dm.heightPixels;
        WINDOW_SCALE = dm.density;
        // Example: a 1080-pixel-wide screen with density 3.0 gives 1080 / (640 × 3.0) = 0.5625.
        IMAGE_SCALE = DEVICE_WIDTH / (640 * WINDOW_SCALE);

        disk_cache = new DiskCache(this);
        // The listener must be set before the first request below, or those responses would have
        // no receiver.
        network = new NetworkClient(this);
        network.setOnNetworkCallbackListener(this);

        // The layout must exist before the transaction, because it replaces into the navigation
        // and footer frame ids that create_layout creates.
        setContentView(create_layout());

        FragmentManager fm = getSupportFragmentManager();
        fragment_navigation = new NavigationFragment();
        fragment_footer = new FooterFragment();
        fm.beginTransaction()
                .replace(R.id.navigation_area, fragment_navigation)
                .replace(R.id.footer_area, fragment_footer)
                .commit();
        // The footer starts hidden; show_footer is public so pages can reveal it.
        show_footer(false);

        //インストール後の初回起動のみ通知
        SharedPreferences pref = getPreferences();
        // The flag is written before the request is sent, so FIRSTBOOT_REGIST goes out at most
        // once per install even if that request fails.
        if (!pref.getBoolean("FIRSTBOOT", false)) {
            pref.edit().putBoolean("FIRSTBOOT", true).commit();
            request("FIRSTBOOT_REGIST", null);
        }
        //アプリ設定の取得から起動処理を始める
        show_spinner(true);
        request("APPS_REQUEST", "");
        // Handles the case where the app was launched from a notification.
        show_notification(getIntent());
    }

    //ヘッダー・本文・フッター・スピナーの枠を作る
    private View create_layout() {
        // The root frame stacks the column under the spinner; show_guide inserts its pager at
        // index 1, between them.
        FrameLayout frame = new FrameLayout(this);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(Color.WHITE);
        FrameLayout navi = new FrameLayout(this);
        navi.setId(R.id.navigation_area);
        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.content_area);
        content_id = R.id.content_area;
        FrameLayout footer = new FrameLayout(this);
        footer.setId(R.id.footer_area);
        footer_view = footer;
        column.addView(navi, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 lets the content area take whatever height the header and footer
        // leave.
        column.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        column.addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        frame.addView(column);
        spinner = new ProgressBar(this);
        spinner.setVisibility(View.GONE);
        // Added after the column, so the spinner is drawn centered on top of the pages.
        frame.addView(spinner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        return frame;
    }

    public SharedPreferences getPreferences() {
        // One preference file per app id; it holds FIRSTBOOT, the daily beacon records
        // (BEACON_DATE, BEACON_IDS, BEACON_STAMPS) and DIALOG_AD_DATE.
        return getSharedPreferences(getString(R.string.pref_key) + "_" + getString(R.string.pallet_app_id), MODE_PRIVATE);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Pages that the system recreates after a restart do not pass through change_page, so this
        // is where they get their listener back.
        super.onAttachFragment(fragment);
        //復元されたページにもリスナーを渡す
        if (fragment instanceof AbstractCommonFragment) {
            ((AbstractCommonFragment) fragment).setOnCommonFragmentCallbackListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        boot_app = false;
        // After this, getSupportLoaderManager returns closed_loaders, so requests made after the
        // screen closes still run.
        closed = true;
        super.onDestroy();
    }

    /*****************************************************
     * ページから呼ばれる共通処理
     */
    public float getIMAGE_SCALE() {
        return IMAGE_SCALE;
    }

    public float getWINDOW_SCALE() {
        return WINDOW_SCALE;
    }

    public float getDEVICE_WIDTH() {
        return DEVICE_WIDTH;
    }

    public float getDEVICE_HEIGHT() {
        return DEVICE_HEIGHT;
    }

    public void show_spinner(boolean show) {
        // Null-checked because pages may call this before create_layout has built the spinner.
        if (spinner != null) spinner.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    //ページ遷移の完了（遷移中に止めるものはない）
    public void move_end() {
    }

    public void show_footer(boolean show) {
        if (footer_view != null) footer_view.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    //アクセス解析（解析サービスは持たないので記録のみ）
    public void send_ga_screen(String screen) {
        // Only writes to the log; no screen or action event leaves the device.
        Log.d(TAG, "screen: " + screen);
    }

    public void send_ga_action(String category, String action, String label) {
        Log.d(TAG, "action: " + category + " / " + action + " / " + label);
    }

    public void show_alert(String title, String message, String button) {
        // A null listener on the positive button just dismisses the dialog.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(button, null).show();
    }

    /*****************************************************
     * 通信
     */
    private void request(String tag, String params) {
        request(tag, params, null);
    }

    private void request(String tag, String params, String add_info) {
        // add_info is not sent to the server; it comes back unchanged in setData and chooses the
        // follow-up step for the caller.
        network.request_data(tag, this, params, add_info);
    }

    //ユーザーを特定するパラメータ
    private String users_param() {
        // Before a user id is known this yields "users_id=" with no value; with id 123 it yields
        // "users_id=123". Values are appended as they are.
        return "users_id=" + (user_data.getUser_ID() == null ? "" : user_data.getUser_ID());
    }

    //会員データを差し替える（端末のプッシュ用トークンは引き継ぐ）
    private void set_user(UserData user) {
        // The parsed object gets the current push token before replacing user_data, and
        // push_regist then sends the id and token pair if that pair has not been sent yet.
        user.setUser_Device_FCM(user_data.getUser_Device_FCM());
        user_data = user;
        push_regist();
    }

    //XMLを解析する。失敗したら false
    private boolean parse(XMLParser parser, String data) {
        // Null or empty data returns false without calling the parser; a parser exception is
        // logged and also gives false, and the object may then be partly filled.
        if (data == null || data.isEmpty()) return false;
        try {
            parser.Parse(data);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void setData(String tag, String data, String add_info) {
        Log.d(TAG, "setData " + tag);
        if (tag.equals("APPS_REQUEST")) {
            app_data = new AppData();
            parse(app_data, data);
            // Built even if parsing failed, from whatever app_data holds after the attempt.
            thema = new ThemaData(app_data.getApp_Base_Thema());
            maintenance = new MaintenanceData();
            parse(maintenance, data);
            // Maintenance only shows an alert; startup still goes on to BASE_REQUEST.
            if (maintenance.getMaintenance_flg()) send_event(TAG, "maintenance", null);
            request("BASE_REQUEST", "apps_id=" + getString(R.string.pallet_app_id));
        } else if (tag.equals("BASE_REQUEST")) {
            info_list = new ShopInfoData();
            parse(info_list, data);
            base_data = new BaseData();
            parse(base_data, data);
            // The saved id decides the startup path: with an id, the user is loaded and the chain
            // continues with add_info "boot"; with none, registration starts.
            String users_id = DataFileAccessor.onFileLoad(this, USER_FILE);
            if (users_id != null && !users_id.isEmpty()) {
                request("USER_REQUEST", "users_id=" + users_id, "boot");
            } else {
                //未登録なら会員登録画面へ
                show_spinner(false);
                Bundle bundle = new Bundle();
                // The page's MEMBER_ID is 2 when the app uses attributes and 0 when it does not.
                bundle.putInt("MEMBER_ID", app_data.getApp_Attr_Use() ? 2 : 0);
                change_page(new MemberFragment(), bundle, false);
            }
        } else if (tag.equals("USER_REGIST") || (tag.equals("USER_UPDATE_REQUEST") && "regist".equals(add_info))) {
            UserData user = new UserData();
            // A response only counts as a registration when it parses and carries a user id.
            if (parse(user, data) && user.getUser_ID() != null) {
                set_user(user);
                // Saving the id makes the next startup take the USER_REQUEST path instead of
                // registration.
                DataFileAccessor.onFileSave(this, USER_FILE, String.valueOf(user.getUser_ID()));
                // The invite code is sent only after registration because its request needs the
                // new users_id.
                if (!regist_invite.trim().isEmpty()) {
                    //招待コードは登録後に送る
                    request("USER_INVITE_REQUEST", users_param() + "&introduce_code=" + regist_invite.trim(), "regist");
                    regist_invite = " ";
                } else {
                    regist_favorite();
                }
            } else {
                // On failure the member page, if present, is told, and an error alert is shown;
                // the registration chain stops here.
                MemberFragment page = member_page();
                if (page != null) page.errorRegist();
                show_alert(getString(R.string.dialog_error_title), getString(R.string.regist_error),
                        getString(R.string.dialog_button_close));
            }
        } else if (tag.equals("USER_INVITE_REQUEST")) {
            MemberFragment page = member_page();
            // The result is read by a plain substring match on the raw body; favorites are sent
            // next whether or not the invite succeeded.
            if (data.contains("<result>OK</result>")) {
                if (page != null) page.invite_clear();
            } else {
                show_alert(getString(R.string.dialog_error_title), getString(R.string.invite_error),
                        getString(R.string.dialog_button_close));
            }
            regist_favorite();
        } else if (tag.equals("IMAGE_REGIST") && "setting".equals(add_info)) {
            // IMAGE_REGIST with any add_info other than "setting" or "timeline" matches no branch.
            regist_photo(data);
        } else if (tag.equals("FAVORITE_REGIST_REQUEST") || tag.equals("FAVORITE_DELETE_REQUEST")) {
            // The "regist" case continues the one-at-a-time favorite chain started after
            // registration.
            if ("regist".equals(add_info)) regist_favorite();
            //設定画面の切り替えはお気に入り一覧を取り直す
            if ("setting".equals(add_info)) request("FAVORITE_REQUEST", users_param());
        } else if (tag.equals("USER_REQUEST") || tag.equals("USER_UPDATE_REQUEST")) {
            // The user is replaced only on a parseable response; the follow-up step runs either
            // way.
            UserData user = new UserData();
            if (parse(user, data) && user.getUser_ID() != null) {
                set_user(user);
            }
            // "boot" continues startup with favorites; "stamp" comes from stamp_complete and
            // reloads the card; other callers only refresh the user.
            if ("boot".equals(add_info)) {
                request("FAVORITE_REQUEST", users_param(), "boot");
            } else if ("stamp".equals(add_info)) {
                request("STAMP_REQUEST", users_param(), "stamp");
            }
        } else if (tag.equals("STAMP_REQUEST")) {
            StampData stamp = new StampData();
            if (parse(stamp, data)) stamp_data = stamp;
            // "page" opens the stamp page; "stamp" and "qrcode" go to update_stamp_page, which
            // redraws or pops back.
            if ("page".equals(add_info)) change_page(new StampFragment(), null, true);
            else update_stamp_page(add_info);
        } else if (tag.equals("STAMP_USE_REQUEST")) {
            // STAMP_USE_REQUEST is the card-complete call sent by the complete_stamp event.
            stamp_complete(data);
        } else if (tag.equals("QRCODE_STAMP_REQUEST")) {
            qrcode_result(data);
        } else if (tag.equals("STAMP_ADD_REQUEST")) {
            StampData stamp = new StampData();
            if (parse(stamp, data)) stamp_data = stamp;
            //タッチスタンプなら、スタンプ画面を表示中のとき増えたスタンプを押す
            StampFragment page = (StampFragment) getSupportFragmentManager().findFragmentByTag("StampFragment");
            // Beacon stamps never trigger the redraw here, and touch stamps redraw only while
            // isStamp is set and the stamp page exists.
            if (!"beacon".equals(add_info) && isStamp && page != null) page.update_stamp(false);
        } else if (tag.equals("RESERVE_REQUEST")) {
            ReserveDataList reserve = new ReserveDataList();
            if (parse(reserve, data)) reserve_list = reserve;
            //来店予定の前日20時に通知
            ReceiveActivity.setNotification(this);
            // The same add_info is passed on, so "page" opens the history page and "back" returns
            // from the editor only once both reserves and timeline have arrived.
            request("TIMELINE_REQUEST", users_param(), add_info);
        } else if (tag.equals("TIMELINE_REQUEST")) {
            TimeLineDataList timeline = new TimeLineDataList();
            if (parse(timeline, data)) timeline_list = timeline;
            if ("page".equals(add_info)) change_page(new HistoryFragment(), null, true);
            if ("back".equals(add_info)) history_back();
        } else if (tag.equals("RESERVE_ADD_REQUEST") || tag.equals("TIMELINE_ADD_REQUEST")) {
            //保存できたら予定と日記を読み直してカレンダーへ戻る
            if (result_id(data) > 0) request("RESERVE_REQUEST", users_param(), "back");
            else history_error();
        } else if (tag.equals("IMAGE_REGIST") && "timeline".equals(add_info)) {
            // Image upload step of timeline saving: the new image id is handed to the editor and
            // timeline_save runs again, so images upload one per round trip before the entry
            // itself is sent.
            Fragment page = getSupportFragmentManager().findFragmentById(content_id);
            int id = result_id(data);
            if (page instanceof TimelineEditFragment && id > 0) {
                ((TimelineEditFragment) page).set_regist(id);
                timeline_save((TimelineEditFragment) page);
            } else {
                history_error();
            }
        } else if (tag.equals("NEWS_REQUEST")) {
            //インストールからの日数で届くお知らせも同じリストに読み込む
            news_reading = new ShopNewsDataList();
            // Both news responses are parsed into this same object, so the first request's items
            // stay in the list when the second response arrives.
            parse(news_reading, data);
            request("NEWS_FIRST_REQUEST", news_param(), add_info);
        } else if (tag.equals("NEWS_FIRST_REQUEST")) {
            parse(news_reading, data);
            // news_list then refers to news_reading; the next NEWS_REQUEST makes a new
            // news_reading, so the list in use is not overwritten.
            news_list = adjust_news(news_reading);
            if ("page".equals(add_info)) change_page(new NewsFragment(), null, true);
        } else if (tag.equals("NEWS_READ_REQUEST")) {
            //既読を保存したら未読の表示を更新する
            NewsDetailFragment page = (NewsDetailFragment) getSupportFragmentManager().findFragmentByTag("NewsDetailFragment");
            // With the detail page open it updates itself; otherwise the unread state is refreshed
            // by reloading the user.
            if (page != null) page.update_unread();
            else send_event(TAG, "news_unread_update", null);
        } else if (tag.equals("COUPON_REQUEST")) {
            CouponDataList coupon = new CouponDataList();
            if (parse(coupon, data)) {
                // The filtering runs before coupon_list is published, so pages never see the
                // unfiltered list.
                coupon_filter(coupon);
                coupon_list = coupon;
                //サーバー時刻を受け取った端末時刻を記録
                ScreenPreference.getInstance(this).setTimeApp(System.currentTimeMillis());
            }
            // "page" opens the list; "used" and "scratch" go to coupon_updated; a null add_info
            // does nothing more.
            if ("page".equals(add_info)) change_page(new CouponFragment(), null, true);
            else if (add_info != null) coupon_updated(add_info);
        } else if (tag.equals("COUPON_USE_REQUEST")) {
            CouponDetailFragment page = coupon_detail();
            // The detail page is told success or failure by the same OK substring check.
            if (page != null) page.coupon_update(data.contains("<result>OK</result>"));
        } else if (tag.equals("COUPON_SCRATCH_REQUEST")) {
            if (data.contains("<result>OK</result>")) {
                //スクラッチ済みの一覧を取り直してからクーポンを表示する
                request("COUPON_REQUEST", users_param(), "scratch");
            } else {
                // Clearing on failure lets the next scratch_clear event for the same coupon send
                // again.
                scratch_id = -1;
            }
        } else if (tag.equals("FAVORITE_REQUEST")) {
            FavoriteDataList favorite = new FavoriteDataList();
            // init_param runs before parsing, so a failed parse is discarded and favorite_list
            // keeps its old value.
            favorite.init_param();
            if (parse(favorite, data)) favorite_list = favorite;
            // End of the startup chain (and of registration): hide the spinner, show the top page,
            // then start beacon detection.
            if ("boot".equals(add_info)) {
                show_spinner(false);
                show_top();
                beacon_start();
            }
        } else if (tag.equals("BEACON_REQUEST")) {
            iBeaconDataList beacons = new iBeaconDataList();
            if (parse(beacons, data)) beacon_list = beacons;
            // The ad list is requested only after the beacon list response arrives.
            request("BEACON_AD_REQUEST", users_param());
        } else if (tag.equals("BEACON_AD_REQUEST")) {
            DialogAdList ads = new DialogAdList();
            ads.init_param();
            // A failed parse keeps the previous ads.
            if (parse(ads, data)) dialog_ads = ads;
        } else if (tag.equals("BEACON_NOTICE_REQUEST")) {
            // Here add_info holds the detected UUID, which beacon_notice passes on to the
            // notification.
            beacon_notice(data, add_info);
        }
    }

    /*****************************************************
     * ページ切り替え
     */
    private void change_page(AbstractCommonFragment page, Bundle args, boolean back) {
        // The fragment is tagged with its simple class name, which is how other methods find pages
        // such as "StampFragment" or "CouponDetailFragment".
        if (args != null) page.setArguments(args);
        //onCreate より前にリスナーを渡す
        page.setOnCommonFragmentCallbackListener(this);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(content_id, page, page.getClass().getSimpleName());
        // Pages added with back false (top, member) are not on the back stack, so Back does not
        // return to what was there before them.
        if (back) ft.addToBackStack(null);
        // commitAllowingStateLoss lets a response that arrives after the activity state was saved
        // still switch pages instead of throwing.
        ft.commitAllowingStateLoss();
    }

    //トップ画面（画面遷移の一番下）
    private void show_top() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // Popping inclusive from null removes every back stack entry, leaving the last page
            // added without back, such as TopFragment or MemberFragment.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // After registration the content holds a MemberFragment, so TopFragment is not found and
        // is added here; if it is already there, nothing is replaced.
        if (fm.findFragmentByTag("TopFragment") == null) {
            change_page(new TopFragment(), null, false);
        }
    }

    //ヘッダーのボタン
    public void navigation_action(boolean left, int action) {
        // Left button: actions 1 and 2 both act as Back. Right button: 2 goes to the top page,
        // while 1 and 3 are handled by history_action.
        if (left) {
            //戻る・キャンセル
            if (action == 1 || action == 2) onBackPressed();
        } else if (action == 2) {
            show_top();
        } else if (action == 1 || action == 3) {
            history_action(action);
        }
    }

    @Override
    public void move_page(String parent_tag, String destination, Object obj) {
        Log.d(TAG, "move_page " + parent_tag + " -> " + destination);
        // Each branch gets a usable Bundle; keys added here go into a new one when the page sent
        // no Bundle.
        Bundle bundle = (obj instanceof Bundle) ? (Bundle) obj : new Bundle();
        if (destination.equals("move_top")) {
            show_top();
        } else if (destination.equals("move_stamp")) {
            // Pages that need server data are not opened here: the request carries "page" and
            // setData opens the page after the data arrives.
            request("STAMP_REQUEST", users_param(), "page");
        } else if (destination.equals("move_history")) {
            request("RESERVE_REQUEST", users_param(), "page");
        } else if (destination.equals("move_news")) {
            request("NEWS_REQUEST", news_param(), "page");
        } else if (destination.equals("move_coupon")) {
            request("COUPON_REQUEST", users_param(), "page");
        } else if (destination.equals("move_introduce")) {
            change_page(new IntroduceFragment(), bundle, true);
        } else if (destination.equals("move_web")) {
            // A new Bundle is made even when obj is null, so only the URL needs adding.
            if (obj == null) {
                //引数なしはトップ画面の予約ボタン
                bundle.putString("MOVE_URL", app_data.getApp_Resrve_Url());
            }
            change_page(new WebFragment(), bundle, true);
        } else if (destination.equals("move_top_image")) {
            // A null obj becomes the text "null", which move_top_image compares against image ids.
            move_top_image(String.valueOf(obj));
        } else if (destination.equals("move_news_detail")) {
            change_page(new NewsDetailFragment(), bundle, true);
        } else if (destination.equals("move_coupon_detail")) {
            change_page(new CouponDetailFragment(), bundle, true);
        } else if (destination.equals("move_scratch")) {
            //スクラッチの済んだクーポンを詳細画面で開き直す
            getSupportFragmentManager().popBackStack();
            change_page(new CouponDetailFragment(), bundle, true);
        } else if (destination.equals("move_qrcode")) {
            change_page(new QRCodeCameraFragment(), bundle, true);
        } else if (destination.equals("move_access")) {
            // INFO_ID -1 marks the main access page; move_branch passes the page's own Bundle
            // through unchanged.
            bundle.putInt("INFO_ID", -1);
            change_page(new AccessFragment(), bundle, true);
        } else if (destination.equals("move_branch")) {
            change_page(new AccessFragment(), bundle, true);
        } else if (destination.equals("move_member")) {
            bundle.putInt("MEMBER_ID", 1);
            //フッターからは会員証、会員証の再発行ボタンからは会員ページ
            change_page(parent_tag.equals("FooterFragment") ? new MemberCardFragment() : new MemberFragment(), bundle, true);
        } else if (destination.equals("move_setting")) {
            change_page(new SettingFragment(), bundle, true);
        } else if (destination.equals("move_faq") || destination.equals("move_howto")) {
            // SETTING_ID 0 opens the FAQ table and 1 opens the how-to table.
            bundle.putInt("SETTING_ID", destination.equals("move_faq") ? 0 : 1);
            change_page(new SettingTableFragment(), bundle, true);
        } else if (destination.equals("move_setting_detail")) {
            change_page(new SettingDetailFragment(), bundle, true);
        } else if (destination.equals("move_timeline_detail")) {
            bundle.putInt("SETTING_ID", 1);
            change_page(new SettingDetailFragment(), bundle, true);
        } else if (destination.equals("move_license")) {
            change_page(new LicenseFragment(), bundle, true);
        } else if (destination.equals("move_guide")) {
            show_guide();
        } else if (destination.equals("move_facebook")) {
            // Accepted by change_page, so PalletFacebookSender is an AbstractCommonFragment shown
            // in the content area.
            change_page(new PalletFacebookSender(), bundle, true);
        } else if (destination.equals("move_timeline")) {
            change_page(new TimelineEditFragment(), bundle, true);
        } else if (destination.equals("move_reserve")) {
            change_page(new ReserveFragment(), bundle, true);
        }
    }

    //お知らせ取得のパラメータ
    private String news_param() {
        // With app id 5 and user 123 this gives "apps_id=5&users_id=123".
        return "apps_id=" + getString(R.string.pallet_app_id) + "&" + users_param();
    }

    @Override
    public void send_event(String parent_tag, String event, Object data) {
        Log.d(TAG, "send_event " + parent_tag + " : " + event);
        // Events with no Bundle get an empty one, so bundle.getInt and bundle.getString calls
        // below read 0 or null.
        Bundle bundle = (data instanceof Bundle) ? (Bundle) data : new Bundle();
        if (event.equals("maintenance")) {
            // The text comes from the maintenance data parsed in the APPS_REQUEST response.
            show_alert(getString(R.string.dialog_confirm_title), maintenance.getMaintenance_text(),
                    getString(R.string.dialog_button_close));
        } else if (event.equals("member_regist")) {
            member_regist(bundle);
        } else if (event.equals("update_card_number")) {
            request("USER_UPDATE_REQUEST", users_param() + "&membership_number=" + user_data.getUser_Card_Number());
        } else if (event.equals("unread_stamp_update")) {
            //表示したスタンプ数を既読数として保存する
            request("USER_UPDATE_REQUEST", users_param() + "&stamp_seen=" + stamp_data.getStamp_Dat_Size());
        } else if (event.equals("complete_stamp")) {
            //カードの交換中は、同じカードの完了を重ねて送らない
            if (!stamp_using) {
                // Cleared again when stamp_complete cannot parse the result, or when the reloaded
                // card arrives in update_stamp_page with "stamp".
                stamp_using = true;
                request("STAMP_USE_REQUEST", users_param());
            }
        } else if (event.equals("qrcode_stamp")) {
            // A missing QRCODE_ID is appended as the text "null".
            request("QRCODE_STAMP_REQUEST", users_param() + "&id=" + bundle.getString("QRCODE_ID"));
        } else if (event.equals("ATTR_ALERT")) {
            show_alert(getString(R.string.dialog_confirm_title), getString(R.string.attr_alert),
                    getString(R.string.dialog_button_close));
        } else if (event.equals("COUPON_USE")) {
            request("COUPON_USE_REQUEST", users_param() + "&id=" + bundle.getInt("COUPON_ID"));
        } else if (event.equals("scratch_clear")) {
            //削り終わるまでのタップごとに届くので、送信中は送らない
            if (scratch_id != bundle.getInt("COUPON_ID")) {
                scratch_id = bundle.getInt("COUPON_ID");
                request("COUPON_SCRATCH_REQUEST", users_param() + "&id=" + scratch_id);
            }
        } else if (event.equals("update_unread_coupon")) {
            request("USER_UPDATE_REQUEST", users_param() + "&read_coupons=" + bundle.getInt("COUPON_ID"));
        } else if (event.equals("coupon_stamp_end")) {
            //使用済みのクーポンを除いた一覧に戻る
            request("COUPON_REQUEST", users_param(), "used");
        } else if (event.equals("CALLING")) {
            //番号なしは予約の電話番号（クーポン詳細の確認ダイアログが表示する番号）。未登録なら何もしない
            String tel = (data instanceof String) ? (String) data : app_data.getApp_Resrve_Tel();
            if (tel != null && !tel.isEmpty()) startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel)));
        } else if (event.equals("CALL_RESERVE")) {
            // Unlike CALLING, this dials the reserve number without checking that it is set.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + app_data.getApp_Resrve_Tel())));
        } else if (event.equals("open_map")) {
            // With LOCATION "35.6,139.7" and SHOP_NAME "Shop" the URI is
            // "geo:35.6,139.7?q=35.6%2C139.7(Shop)", since Uri.encode escapes the comma but keeps
            // parentheses.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + bundle.getString("LOCATION")
                    + "?q=" + Uri.encode(bundle.getString("LOCATION") + "(" + bundle.getString("SHOP_NAME") + ")"))));
        } else if (event.equals("open_mail")) {
            startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + bundle.getString("SHOP_MAIL"))));
        } else if (event.equals("open_file")) {
            open_file();
        } else if (event.equals("timeline_edit_get") || event.equals("setting_img_get")) {
            // The parent tag is remembered so the picked image goes back to the page that asked
            // for it.
            pick_image(parent_tag);
        } else if (event.equals("timeline_edit_remove") || event.equals("reserve_remove")) {
            // The page currently shown decides which remove parameters are sent; both results
            // return with "history" and go through the save handling in setData.
            Fragment page = getSupportFragmentManager().findFragmentById(content_id);
            show_spinner(true);
            if (page instanceof TimelineEditFragment) {
                request("TIMELINE_ADD_REQUEST", ((TimelineEditFragment) page).getRemoveParam(), "history");
            } else if (page instanceof ReserveFragment) {
                request("RESERVE_ADD_REQUEST", ((ReserveFragment) page).getRemoveParam(), "history");
            }
        } else if (event.equals("update_name") || event.equals("update_gender") || event.equals("update_age")
                || event.equals("update_attr1") || event.equals("update_attr2") || event.equals("setting_regist_birth")
                || event.equals("PUBLISH_UPDATE")) {
            // Each of these events sends one field to USER_UPDATE_REQUEST; the response refreshes
            // user_data.
            update_user(event, bundle);
        } else if (event.equals("setting_img_regist")) {
            SettingFragment page = (SettingFragment) getSupportFragmentManager().findFragmentByTag("SettingFragment");
            // The image URI text goes in the params slot; the "setting" add_info routes the result
            // to regist_photo.
            if (page != null && page.update_uri() != null) request("IMAGE_REGIST", page.update_uri().toString(), "setting");
        } else if (event.equals("FAVORITE_CHANGE")) {
            // "setting" makes the response reload the favorite list.
            request(bundle.getBoolean("FAVORITE_REGIST") ? "FAVORITE_REGIST_REQUEST" : "FAVORITE_DELETE_REQUEST",
                    users_param() + "&shops_id=" + bundle.getInt("FAVORITE_ID"), "setting");
        } else if (event.equals("open_news")) {
            request("NEWS_READ_REQUEST", users_param() + "&news_id=" + bundle.getInt("NEWS_ID"));
        } else if (event.equals("news_unread_update")) {
            //既読のお知らせを会員情報に取り直す
            request("USER_REQUEST", users_param());
        } else if (event.equals("nec_stamp_add")) {
            //タッチスタンプが認証されたら、その数のスタンプを追加する
            if (bundle.getBoolean("RESULT")) {
                request("STAMP_ADD_REQUEST", users_param() + "&type=StampPlus&quantity=" + app_data.getApp_NECStamp_Count());
            }
        }
    }

    /*****************************************************
     * 会員登録（登録画面・属性画面の登録ボタン）
     */
    private MemberFragment member_page() {
        // Null when no member page is shown, and callers then use defaults.
        return (MemberFragment) getSupportFragmentManager().findFragmentByTag("MemberFragment");
    }

    /**
     * The attribute text from the page is appended to the parameters as it is, and is empty with
     * no page.
     */
    private void member_regist(Bundle bundle) {
        MemberFragment page = member_page();
        String attribute = page != null ? page.getAttribute() : "";
        //登録済みなら属性の更新
        if (bundle.getBoolean("ATTR_REGIST")) {
            regist_attr = false;
            request("USER_UPDATE_REQUEST", users_param() + attribute, "regist");
            return;
        }
        String transfer = " ";
        regist_invite = " ";
        regist_attr = bundle.getBoolean("ATTR_SET");
        // Transfer and invite codes are read only when the Bundle carries ATTR_SET; otherwise both
        // stay " ".
        if (bundle.containsKey("ATTR_SET")) {
            transfer = bundle.getString("TRANSFER", " ");
            // An invite of "-" also means none.
            regist_invite = "-".equals(bundle.getString("INVITE")) ? " " : bundle.getString("INVITE", " ");
        }
        request("USER_REGIST", "transfer_code=" + transfer + "&device_type=android" + attribute, "regist");
    }

    //登録画面で選ばれたお気に入り店舗を送る。すべて送ったらトップ画面へ
    private void regist_favorite() {
        MemberFragment page = member_page();
        while (page != null && page.existRegist_Shop()) {
            String shops_id = page.getRegist_Shop();
            if (shops_id != null) {
                request("FAVORITE_REGIST_REQUEST", users_param() + "&shops_id=" + shops_id, "regist");
                return;
            }
        }
        while (page != null && page.existDelete_Shop()) {
            String shops_id = page.getDelete_Shop();
            if (shops_id != null) {
                request("FAVORITE_DELETE_REQUEST", users_param() + "&shops_id=" + shops_id, "regist");
                return;
            }
        }
        // Once nothing is pending, either the attribute page opens (MEMBER_ID 3) or startup
        // finishes through FAVORITE_REQUEST with "boot", the same end as a normal launch.
        if (regist_attr) {
            //属性の入力へ進む
            regist_attr = false;
            Bundle args = new Bundle();
            args.putInt("MEMBER_ID", 3);
            change_page(new MemberFragment(), args, false);
        } else {
            request("FAVORITE_REQUEST", users_param(), "boot");
        }
    }

    @Override
    public void active_page(String TAG) {
    }

    @Override
    public void get_tw_token(String twitter_key) {
        // The value received is loaded as the page URL of the PIN dialog.
        show_tw_pin(twitter_key);
    }

    /***** invite */
    //Twitterの認証ページとPINの入力欄を出し、入力されたPINを紹介画面に返す
    private void show_tw_pin(String url) {
        // The introduce page is found once when the dialog is built; both buttons check it for
        // null, since it may have gone by the time the user answers.
        final IntroduceFragment page = (IntroduceFragment) getSupportFragmentManager().findFragmentByTag("IntroduceFragment");
        WebView web = new WebView(this);
        web.setWebViewClient(new WebViewClient());
        // JavaScript is turned on so the authorization page can run inside the dialog.
        web.getSettings().setJavaScriptEnabled(true);
        web.loadUrl(url);
        final EditText pin = new EditText(this);
        pin.setHint(R.string.tw_pin_hint);
        pin.setInputType(InputType.TYPE_CLASS_NUMBER);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The web view is half the screen height, leaving room for the PIN field below it.
        layout.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (DEVICE_HEIGHT / 2)));
        layout.addView(pin);
        // The dialog cannot be cancelled by Back, so it closes only through one of its buttons,
        // and the introduce page receives either the trimmed PIN or cancel.
        new AlertDialog.Builder(this).setTitle(R.string.tw_pin_title).setView(layout).setCancelable(false)
                .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (page != null) page.get_tw_token(pin.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.navi_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (page != null) page.cancel();
                    }
                })
                .show();
    }

    /***** history */
    //ヘッダーの右ボタン（1:日記を書く 3:保存）
    private void history_action(int action) {
        Fragment page = getSupportFragmentManager().findFragmentById(content_id);
        if (action == 1 && page instanceof HistoryFragment) {
            ((HistoryFragment) page).call_timeline_edit();
        } else if (action == 3 && page instanceof TimelineEditFragment) {
            TimelineEditFragment edit = (TimelineEditFragment) page;
            //二重送信しない。コメントが空なら送らない
            if (edit.getUpdate() || edit.getUpdateParam().isEmpty()) return;
            show_spinner(true);
            timeline_save(edit);
        } else if (action == 3 && page instanceof ReserveFragment) {
            show_spinner(true);
            // The reserve save goes out directly; its response takes the same reload path as
            // timeline saves.
            request("RESERVE_ADD_REQUEST", ((ReserveFragment) page).getUpdateParam(), "history");
        }
    }

    //選んだ画像を1枚ずつ登録してから日記を保存する
    private void timeline_save(TimelineEditFragment page) {
        // While the editor still has an image to upload, that image goes first; the IMAGE_REGIST
        // response calls this again, until the entry itself is sent.
        if (page.check_regist()) {
            request("IMAGE_REGIST", String.valueOf(page.update_uri()), "timeline");
        } else {
            request("TIMELINE_ADD_REQUEST", page.getUpdateParam(), "history");
        }
    }

    //編集画面からカレンダーへ戻る（受信処理の中では戻れないので後で）
    private void history_back() {
        show_spinner(false);
        // Posting defers the Back press until the response handling that called this has finished.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Fragment page = getSupportFragmentManager().findFragmentById(content_id);
                // Back is pressed only if the editor or reserve page is still shown, so a page
                // already left is not popped a second time.
                if (page instanceof TimelineEditFragment || page instanceof ReserveFragment) onBackPressed();
            }
        });
    }

    private void history_error() {
        // The spinner is hidden before the alert so the user can dismiss it.
        show_spinner(false);
        show_alert(getString(R.string.dialog_error_title), getString(R.string.history_save_error),
                getString(R.string.dialog_button_close));
    }

    //応答のタグの値（無ければ ""）をタグの順に返す
    private String[] xml_values(String data, final String... tags) {
        // Slots start as "", so a tag that never appears, or a body that fails to parse, yields
        // "".
        final String[] values = new String[tags.length];
        Arrays.fill(values, "");
        parse(new XMLParser() {
            @Override
            protected void set_param(String element, String tagName, String value) {
                // When set_param gets tagName "id" with value "12", slot 1 becomes "12"; unknown
                // tags are ignored and a tag seen twice keeps its last value.
                int i = Arrays.asList(tags).indexOf(tagName);
                if (i >= 0) values[i] = value;
            }
        }, data);
        return values;
    }

    //結果が OK なら <id> を、それ以外は -1 を返す
    private int result_id(String data) {
        // A body giving ["OK", "12"] returns 12; ["NG", "12"] returns -1; ["OK", ""] throws
        // NumberFormatException, which is caught and gives -1.
        String[] result = xml_values(data, "result", "id");
        try {
            return result[0].equals("OK") ? Integer.valueOf(result[1]) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /***** setting */
    //設定画面・会員証の変更をサーバーに送る（返ってくる会員情報で user_data を更新する）
    private void update_user(String event, Bundle bundle) {
        // Each event maps to one server field; the birthday is read from the bundle key
        // "SettingFragment", and PUBLISH_UPDATE sends NEWS_PUBLISH as "notice".
        String param;
        if (event.equals("update_name")) param = "name=" + bundle.getString("NAME");
        else if (event.equals("update_gender")) param = "gender=" + bundle.getString("GENDER");
        else if (event.equals("update_age")) param = "age=" + bundle.getString("AGE");
        else if (event.equals("update_attr1")) param = "property_param1=" + bundle.getString("ATTR1");
        else if (event.equals("update_attr2")) param = "property_param2=" + bundle.getString("ATTR2");
        else if (event.equals("setting_regist_birth")) param = "birthday=" + bundle.getString("SettingFragment");
        else param = "notice=" + bundle.getInt("NEWS_PUBLISH");
        // No add_info, so the response only updates user_data.
        request("USER_UPDATE_REQUEST", users_param() + "&" + param);
    }

    //プロフィール画像の登録結果。画像IDを会員情報に保存する
    private void regist_photo(String data) {
        // A failed upload (id 0 or less) sends nothing; otherwise the settings page records the
        // new id and supplies the id to save, which may differ from the uploaded one.
        int id = result_id(data);
        if (id <= 0) return;
        SettingFragment page = (SettingFragment) getSupportFragmentManager().findFragmentByTag("SettingFragment");
        if (page != null) {
            page.set_regist(id);
            id = page.get_photo_id();
        }
        request("USER_UPDATE_REQUEST", users_param() + "&image_id=" + id);
    }

    //端末の画像を選ぶ。選ばれた画像は依頼したページ（タグ）の setImage(Bitmap, Uri) に渡す
    private static final int PICK_IMAGE = 1;
    /**
     * Holds the requesting page's tag between starting the picker and the result, since the result
     * arrives later in onActivityResult.
     */
    private String pick_page;

    private void pick_image(String page_tag) {
        pick_page = page_tag;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == FILE_CHOOSER) chosen_file(resultCode == RESULT_OK && intent != null ? intent.getData() : null);
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || intent == null || intent.getData() == null) return;
        Uri uri = intent.getData();
        Bitmap bmp = null;
        try {
            // Any decode or stream error leaves bmp null, and the page is then not told anything.
            InputStream in = getContentResolver().openInputStream(uri);
            bmp = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only SettingFragment and TimelineEditFragment receive the image; if the requesting page
        // has gone, the picked image is dropped.
        Fragment page = getSupportFragmentManager().findFragmentByTag(pick_page);
        if (bmp != null && page instanceof SettingFragment) ((SettingFragment) page).setImage(bmp, uri);
        if (bmp != null && page instanceof TimelineEditFragment) ((TimelineEditFragment) page).setImage(bmp, uri);
    }

    //アプリガイド：ガイド画像のページ（CustomPageFragment）を画面全体に重ねて表示する。戻るで閉じる
    private static final int[] GUIDE_PAGES = {R.drawable.guide_01, R.drawable.guide_02, R.drawable.guide_03};
    /**
     * Non-null exactly while the guide overlay is on screen; onBackPressed uses it to decide what
     * Back does.
     */
    private CustomViewPager guide;

    private void show_guide() {
        // Each call builds a new pager.
        guide = new CustomViewPager(this);
        // The pager needs an id so the adapter's page fragments can be placed in it through the
        // fragment manager.
        guide.setId(R.id.guide_pager);
        guide.isEnable = true;
        guide.setBackgroundColor(Color.WHITE);
        guide.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                CustomPageFragment page = new CustomPageFragment();
                Bundle args = new Bundle();
                // The "filename" argument carries a drawable resource id, not a file name.
                args.putInt("filename", GUIDE_PAGES[position]);
                page.setArguments(args);
                return page;
            }

            @Override
            public int getCount() {
                return GUIDE_PAGES.length;
            }
        });
        ((ViewGroup) spinner.getParent()).addView(guide, 1);
    }

    @Override
    public void onBackPressed() {
        // Without a guide, Back behaves normally, popping the page back stack.
        if (guide == null) {
            super.onBackPressed();
            return;
        }
        //ページのフラグメントを外してから閉じる
        guide.setAdapter(null);
        ((ViewGroup) guide.getParent()).removeView(guide);
        // Clearing the field makes the next Back press act normally again.
        guide = null;
    }

    /***** news */
    //読込中のお知らせ（NEWS_REQUEST と NEWS_FIRST_REQUEST の応答を合わせる）
    private ShopNewsDataList news_reading = new ShopNewsDataList();

    //会員の属性で絞り、公開日の来ていないものを除き、お気に入り店舗のお知らせを分けて新しい順に並べる
    private ShopNewsDataList adjust_news(ShopNewsDataList news) {
        // The attribute filter reads the current user_data, so news depends on which user loaded
        // last.
        news.adjust_attribute(new String[]{user_data.getUser_Gender(), user_data.getUser_Age(),
                user_data.getUser_Attr1(), user_data.getUser_Attr2()});
        news.set_reserve_date();
        news.remove_not_publish_news();
        news.adjust_favorite();
        news.do_news_sort();
        return news;
    }

    /***** stamp */
    private static final String[] STAMP_RANKS = {"regular", "bronze", "silver", "gold", "platinum"};
    //カード交換（STAMP_USE_REQUEST）から新しいカードの表示までtrue
    private boolean stamp_using = false;

    //カード達成の結果（クーポン・ランクアップ）を知らせ、会員情報と新しいカードを読み直す
    private void stamp_complete(String data) {
        RankUpData rankup = new RankUpData();
        // On an unparseable result the card-complete lock is released here so the user can try
        // again.
        if (!parse(rankup, data)) {
            stamp_using = false;
            show_alert(getString(R.string.dialog_error_title), getString(R.string.stamp_error), getString(R.string.dialog_button_close));
            return;
        }
        String message = getString(R.string.stamp_complete_text);
        // Example: rank "silver" gives index 2, so the second line names stamp_rank_names[2]; a
        // rank outside the list gives -1 and no rank-up line is added.
        int rank = Arrays.asList(STAMP_RANKS).indexOf(rankup.getRank());
        if (rankup.getRankup() && rank >= 0) {
            message += "\n" + getString(R.string.stamp_rankup_text, getResources().getStringArray(R.array.stamp_rank_names)[rank]);
        }
        show_alert(getString(R.string.stamp_complete_title), message, getString(R.string.dialog_button_close));
        // The "stamp" add_info leads to STAMP_REQUEST with "stamp", whose update_stamp_page call
        // releases stamp_using.
        request("USER_REQUEST", users_param(), "stamp");
    }

    //QRコードの読み取り結果を知らせる。スタンプが増えたらカードを読み直してから、カードの画面へ戻る
    private void qrcode_result(String data) {
        QRCodeResult result = new QRCodeResult();
        // This message stays when the result parses but its code is none of the cases below.
        String message = getString(R.string.dialog_qrcode_exist_error);
        if (!parse(result, data)) {
            message = getString(R.string.stamp_error);
        } else if (result.getQRCode_Result() && result.getQRCode_Result_Code() == QRCodeResult.QRCODE_RESULT_TYPE.SUCCESS) {
            app_data.replaceQRCodeData(result.getQRCode_Data());
            message = getString(R.string.qrcode_stamp_success, result.getQRCode_Data().getQRCode_Title(),
                    result.getQRCode_Data().getQRCode_Quantity());
        } else if (result.getQRCode_Result_Code() == QRCodeResult.QRCODE_RESULT_TYPE.NOT_EXIST) {
            message = getString(R.string.qrcode_stamp_not_exist);
        } else if (result.getQRCode_Result_Code() == QRCodeResult.QRCODE_RESULT_TYPE.ALREADY_USED) {
            message = getString(R.string.qrcode_stamp_used);
        } else if (result.getQRCode_Result_Code() == QRCodeResult.QRCODE_RESULT_TYPE.EXPIRED) {
            message = getString(R.string.qrcode_stamp_expired);
        }
        show_alert(getString(R.string.qrcode_stamp_title), message, getString(R.string.dialog_button_close));
        // The card is reloaded only when the server reported success; otherwise update_stamp_page
        // leaves the camera page straight away.
        if (result.getQRCode_Result()) request("STAMP_REQUEST", users_param(), "qrcode");
        else update_stamp_page("qrcode");
    }

    //読み直したカードを表示する。QRコードの画面からはカードへ戻り、カードの画面は描き直す
    private void update_stamp_page(String add_info) {
        // Only the card reload that follows card completion releases the lock.
        if ("stamp".equals(add_info)) stamp_using = false;
        Fragment page = getSupportFragmentManager().findFragmentById(content_id);
        if (page instanceof QRCodeCameraFragment) {
            //通信の結果（onLoadFinished）の中では画面を戻せないので、後で戻る
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // The pop is posted so it runs after the response handling that called this.
                    getSupportFragmentManager().popBackStack();
                }
            });
        } else if (page instanceof StampFragment && page.isResumed()) {
            ((StampFragment) page).stamp_clear();
            ((StampFragment) page).update_stamp();
        }
    }

    /***** coupon */
    //スクラッチ結果を送信中のクーポンID
    private int scratch_id = -1;

    //表示中のクーポン詳細画面
    private CouponDetailFragment coupon_detail() {
        // Null unless a coupon detail page is attached.
        return (CouponDetailFragment) getSupportFragmentManager().findFragmentByTag("CouponDetailFragment");
    }

    //表示しないクーポン（期間の無いもの・使用済み・期限切れ・重複）を除き、誕生月の期間を入れて新しい順に並べる
    private void coupon_filter(CouponDataList coupon) {
        // The steps run in order: birth terms are set before remove_not_exist_coupon, so birthday
        // coupons are checked against their updated terms.
        coupon.remove_duplicate_stamp_coupon();
        coupon.remove_not_enabled_coupon();
        //誕生日クーポンの期間は誕生月から（期限切れの判定もやり直される）
        String birth = user_data.getUser_Birth();
        // "1990/05/12" splits into 3 parts and is used; a null, empty or partial date is skipped.
        if (birth != null && birth.split("/").length == 3) coupon.set_birth_term(birth);
        coupon.remove_not_exist_coupon();
        coupon.remove_illegal_coupon();
        coupon.remove_duplicate_coupon();
        coupon.do_coupon_sort();
    }

    //クーポンの使用・スクラッチ後に一覧が届いた時（受信処理の中ではページを戻せないので後で行う）
    private void coupon_updated(final String add_info) {
        final CouponDetailFragment page = coupon_detail();
        // With no detail page, nothing is done and scratch_id keeps its value.
        if (page == null) return;
        // Posted to the window so the pop or the scratch move runs after the response handling has
        // finished.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (add_info.equals("used")) {
                    getSupportFragmentManager().popBackStack();
                } else if (add_info.equals("scratch")) {
                    // Clearing the id here lets a later scratch of the same coupon send again.
                    scratch_id = -1;
                    page.move_scratch();
                }
            }
        });
    }

    /***** beacon */
    //ビーコン検知サービス（AppData の ibeacon_flag が有効なときだけ使う）
    private iBeaconServiceInterface beacon_service;
    //アプリを閉じても検知を続ける接続とコールバック（次に開いた画面が引き継ぐ）
    private static ServiceConnection beacon_bound;
    /**
     * Static, so a later activity can unregister the callback an earlier one left registered with
     * the service.
     */
    private static iBeaconServiceCallback beacon_listener;
    /**
     * Replaced only when a BEACON_AD_REQUEST response parses.
     */
    private DialogAdList dialog_ads = new DialogAdList();
    //画面が前面にあるか（前面ならお知らせをダイアログで、裏なら通知で知らせる）
    private boolean beacon_front = false;

    @Override
    protected void onResume() {
        super.onResume();
        // beacon_front decides whether beacon news is shown as a dialog or sent as a notification.
        beacon_front = true;
        //裏で変わったプッシュ用トークンを送る
        push_regist();
    }

    @Override
    protected void onPause() {
        beacon_front = false;
        super.onPause();
    }

    //サービスのスキャン用スレッドから呼ばれるので画面のスレッドへ渡す
    private final iBeaconServiceCallback.Stub beacon_callback = new iBeaconServiceCallback.Stub() {
        // Signal strength and transmit power are not used; only the beacon identity is matched.
        @Override
        public void getBeacon(final String uuid, final String major, final String minor, int rssi, int txPower) {
            // Delivered on a service thread, so the handling is moved to the UI thread before it
            // touches preferences, fields or dialogs.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    beacon_found(uuid, major, minor);
                }
            });
        }
    };

    /**
     * Each activity instance gets its own connection, while beacon_bound keeps the one currently
     * in use across instances.
     */
    private final ServiceConnection beacon_connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A null binder is ignored, and the service then stays unused.
            if (service == null) return;
            beacon_service = iBeaconServiceInterface.Stub.asInterface(service);
            try {
                // The previous instance's callback is removed first, so detections go only to this
                // activity.
                if (beacon_listener != null) beacon_service.unregisterCallback(beacon_listener);
                beacon_service.registerCallback(beacon_callback);
                beacon_listener = beacon_callback;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The older connection was bound through the application context, so it must be
            // unbound through it as well.
            if (beacon_bound != null && beacon_bound != this) getApplicationContext().unbindService(beacon_bound);
            beacon_bound = this;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the service lets beacon_start bind again later.
            beacon_service = null;
        }
    };

    //閉じた画面のローダーは動かないので、閉じた後の通信（ビーコンの検知）は読み込みをそのまま走らせる
    private boolean closed = false;
    /**
     * A minimal LoaderManager for after onDestroy: it starts each loader at once and hands its
     * result to the callback once, keeping no record of the loaders it started.
     */
    private final LoaderManager closed_loaders = new LoaderManager() {
        @Override
        public <D> Loader<D> initLoader(int id, Bundle args, final LoaderCallbacks<D> callback) {
            Loader<D> loader = callback.onCreateLoader(id, args);
            loader.registerListener(id, new Loader.OnLoadCompleteListener<D>() {
                @Override
                public void onLoadComplete(Loader<D> done, D data) {
                    // The listener removes itself before delivering, so each loader reports to the
                    // callback only once.
                    done.unregisterListener(this);
                    callback.onLoadFinished(done, data);
                }
            });
            loader.startLoading();
            return loader;
        }

        @Override
        public <D> Loader<D> restartLoader(int id, Bundle args, LoaderCallbacks<D> callback) {
            // Restart is the same as starting a new loader; no earlier loader is stopped.
            return initLoader(id, args, callback);
        }

        @Override
        public void destroyLoader(int id) {
        }

        @Override
        public <D> Loader<D> getLoader(int id) {
            // Nothing is tracked, so no loader can be looked up or destroyed.
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }
    };

    @Override
    public LoaderManager getSupportLoaderManager() {
        // Any code asking this activity for its loader manager after onDestroy gets closed_loaders
        // instead of the framework one.
        return closed ? closed_loaders : super.getSupportLoaderManager();
    }

    //会員が決まった後：ビーコン一覧と広告を読み、検知サービスに接続する
    //（アプリのコンテキストで接続するので、画面を閉じても検知は続き、お知らせは通知で届く）
    private void beacon_start() {
        // Runs only when the app settings enable beacons; an existing service connection means it
        // has already started.
        if (!app_data.getApp_iBeacon_Use() || beacon_service != null) return;
        request("BEACON_REQUEST", users_param());
        // The intent action is the interface name and the package is this app, so only the app's
        // own service can match.
        Intent intent = new Intent(iBeaconServiceInterface.class.getName());
        intent.setPackage(getPackageName());
        // Bound through the application context so the binding outlives this activity.
        getApplicationContext().bindService(intent, beacon_connection, Context.BIND_AUTO_CREATE);
    }

    //店舗のビーコンなら、その日初めての検知だけお知らせを取りにいく（スタンプは1日 ibeacon_stamps 個まで）
    private int beacon_stamp_id = -1;

    private void beacon_found(String uuid, String major, String minor) {
        for (iBeaconDataList.AppBeaconData beacon : beacon_list.getApp_Beacon_Datas()) {
            // UUIDs match ignoring case; major and minor must match exactly.
            if (beacon.getiBeacon_UUID().equalsIgnoreCase(uuid) && beacon.getiBeacon_Major().equals(major)
                    && beacon.getiBeacon_Minor().equals(minor)) {
                int id = beacon.getiBeacon_ID();
                SharedPreferences pref = getPreferences();
                // On the first detection of a new day, the seen ids and the stamp count are reset.
                if (!today().equals(pref.getString("BEACON_DATE", ""))) {
                    pref.edit().putString("BEACON_DATE", today()).putString("BEACON_IDS", ",").putInt("BEACON_STAMPS", 0).commit();
                }
                String ids = pref.getString("BEACON_IDS", ",");
                // Ids are stored comma-wrapped, as in ",3,7,", so searching ",7," does not falsely
                // match 17.
                if (ids.contains("," + id + ",")) return;
                int stamps = pref.getInt("BEACON_STAMPS", 0);
                // With a daily limit of 2, the third new beacon of the day still gets its notice,
                // but no stamp.
                if (stamps < app_data.getApp_iBeacon_Stamps()) {
                    beacon_stamp_id = id;
                    stamps++;
                }
                // The id is recorded whether or not a stamp was granted, so that beacon is not
                // handled again the same day.
                pref.edit().putString("BEACON_IDS", ids + id + ",").putInt("BEACON_STAMPS", stamps).commit();
                request("BEACON_NOTICE_REQUEST", users_param() + "&id=" + id, uuid);
                return;
            }
        }
    }

    //お知らせ：前面ならダイアログ、裏ならビーコンの通知（GcmBroadcastReceiver から iBeaconIntentService へ）
    private void beacon_notice(String data, String uuid) {
        // An empty or missing message shows nothing, but the stamp and ad steps still run.
        String message = xml_values(data, "message")[0];
        if (!message.isEmpty()) {
            if (beacon_front) {
                show_alert(getString(R.string.dialog_notification_title), message, getString(R.string.dialog_button_close));
            } else {
                // An explicit broadcast to GcmBroadcastReceiver carrying the message and the UUID.
                Intent intent = new Intent(GcmBroadcastReceiver.class.getName());
                intent.setClass(this, GcmBroadcastReceiver.class);
                intent.putExtra("message", message);
                intent.putExtra("UUID", uuid);
                sendBroadcast(intent);
            }
        }
        // The id left by beacon_found is used once and cleared; "beacon" keeps the stamp page from
        // redrawing.
        if (beacon_stamp_id > 0) {
            request("STAMP_ADD_REQUEST", users_param() + "&type=beacon." + beacon_stamp_id + "&quantity=1", "beacon");
            beacon_stamp_id = -1;
        }
        // The ad dialog is tried only while the screen is in front.
        if (beacon_front) beacon_ad();
    }

    //今日の日付（ビーコン・広告の1日1回の記録）
    private static String today() {
        // A fixed pattern and locale give the same text for the same day, so stored dates compare
        // as plain strings.
        return new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN).format(new Date());
    }

    //広告ダイアログ：1日1回まで（表示した日を DIALOG_AD_DATE に残す）
    private void beacon_ad() {
        // Only the first ad is shown; check_dialog_stamp decides whether one may be shown at all.
        if (dialog_ads.getApp_Dialog_Datas().isEmpty() || !dialog_ads.check_dialog_stamp(this)) return;
        final AppBeaconAd ad = dialog_ads.getApp_Dialog_Datas().get(0);
        // The date is recorded before the dialog is shown.
        getPreferences().edit().putString("DIALOG_AD_DATE", today()).commit();
        String text = ad.getAd_Content();
        // The extra message is added only when its flag is "1" and the text is present.
        if ("1".equals(ad.getAd_Message_Flg()) && ad.getAd_Message() != null) text += "\n" + ad.getAd_Message();
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(ad.getAd_Title()).setMessage(text)
                .setNegativeButton(getString(R.string.dialog_button_close), null);
        if (ad.getAd_Link_Url() != null && !ad.getAd_Link_Url().isEmpty()) {
            // The button shows the link title, or the URL itself when the title is empty.
            String link = ad.getAd_Link_Title() == null || ad.getAd_Link_Title().isEmpty() ? ad.getAd_Link_Url() : ad.getAd_Link_Title();
            dialog.setPositiveButton(link, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getAd_Link_Url())));
                }
            });
        }
        dialog.show();
    }

    /***** web */
    //ページのファイル入力（WebFragment の INTENT_CODE）
    private static final int FILE_CHOOSER = 1002;

    //トップ画像のリンク先をWEB画面で開く
    private void move_top_image(String image_id) {
        // The first top image whose id text equals image_id and has a non-empty URL opens; no
        // match opens nothing.
        for (AppData.TopImage top : app_data.getTop_Images_Data()) {
            String url = top.getImage_Target_Url();
            if (String.valueOf(top.getTop_Image_ID()).equals(image_id) && url != null && !url.isEmpty()) {
                Bundle bundle = new Bundle();
                bundle.putString("MOVE_URL", url);
                change_page(new WebFragment(), bundle, true);
                return;
            }
        }
    }

    //ページのファイル入力で端末のファイルを選ぶ
    private void open_file() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // CATEGORY_OPENABLE limits the choice to content that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, FILE_CHOOSER);
    }

    //選んだファイルを待っている方のコールバックへ渡す（キャンセルは null）
    private void chosen_file(Uri uri) {
        Fragment page = getSupportFragmentManager().findFragmentById(content_id);
        // The result is dropped if the web page is no longer in front.
        if (!(page instanceof WebFragment)) return;
        WebFragment web = (WebFragment) page;
        if (web.isChooser) {
            web.clear_chooser(uri);
        } else {
            web.clear_chooser(uri == null ? null : "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString(), uri);
        }
    }

    /***** push */
    //プッシュ通知の宛先としてサーバーへ送った「会員ID:トークン」
    private String push_sent = "";

    //会員とトークンが揃ったら、まだ送っていない組をサーバーへ送る（会員が決まった時・トークンが更新された後の表示時）
    private void push_regist() {
        // Called whenever the user is set and on each resume; nothing is sent until both a user id
        // and a token exist.
        String token = user_data.getUser_Device_FCM();
        if (user_data.getUser_ID() == null || token == null || token.isEmpty()) return;
        // push_sent is kept in memory only, so a new activity instance sends the pair again once.
        if (push_sent.equals(user_data.getUser_ID() + ":" + token)) return;
        push_sent = user_data.getUser_ID() + ":" + token;
        request("PUSH_REQUEST", users_param() + "&device_type=android&device_token=" + token);
    }

    //起動中のアプリへのお知らせ（プッシュ通知・通知のタップ）
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent.
        setIntent(intent);
        show_notification(intent);
    }

    //お知らせから開かれたらメッセージを表示する（タイトル・ボタンがなければ標準の文言）
    private void show_notification(Intent intent) {
        // Only intents with the type "notification" show a message; other launches do nothing
        // here.
        if (intent == null || !"notification".equals(intent.getType())) return;
        String title = intent.getStringExtra("title");
        String button = intent.getStringExtra("button");
        show_alert(title != null ? title : getString(R.string.dialog_notification_title), intent.getStringExtra("message"),
                button != null ? button : getString(R.string.dialog_button_close));
    }
}
