/*
 * Builds an introduction screen that shows a top picture, three share buttons and an explanatory
 * text, and routes taps on those buttons to LINE, Twitter or Facebook sharing. onCreate prepares
 * the Facebook callback manager and share dialog and shows a spinner. onCreateView inflates the
 * root view and starts this fragment as a Runnable, whose run waits and then posts do_layout to
 * the main thread. LINE and Twitter taps go through open_dialog, which records the chosen network
 * in sns and shows an SNSDialogFragment; that dialog calls back share or cancel, and share
 * dispatches to send_line or send_tweet with the dialog's text. The public isTap flag blocks
 * repeated taps until a callback, a dialog button or a send path clears it.
 */
package jp.gartador.zipangu.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.List;

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.RootActivityImpl;
import jp.gartador.zipangu.common.fragment.AbstractCommonFragment;
import jp.gartador.zipangu.common.method.CommonMethod;
import jp.gartador.zipangu.network.sns.PalletFacebookSender;
import jp.gartador.zipangu.network.sns.PalletTwitterSender;

/**
 * Introduction screen fragment
 */
public class IntroduceFragment extends AbstractCommonFragment implements PalletTwitterSender.OnTwitterCallbackListener, SNSDialogFragment.OnSNSDialogCallbackListener, Runnable {
    /**
     * Resources of the hosting activity, read in onCreate and used for every drawable and string
     * in the layout and dialogs.
     */
    Resources resource;
    RelativeLayout root_view;
    /**
     * Hosting activity cast in onCreate, so hosting this fragment in any other activity type
     * throws ClassCastException there; it supplies the spinner, scale factors, navigation, footer
     * and analytics calls.
     */
    RootActivityImpl root;
    ShareDialog shareDialog;
    /**
     * Created in facebookSDKInitialize and fed by onActivityResult; the share callback registered
     * in openShare fires only through it.
     */
    CallbackManager callbackManager;

    PalletFacebookSender fb = null;
    /**
     * Replaced by a new sender on every send_tweet call; get_tw_token reads it, so send_tweet must
     * have run first.
     */
    PalletTwitterSender tw = null;
    /**
     * Created lazily on the first open_dialog call and reused for later ones.
     */
    private SNSDialogFragment sns_dialog = null;
    /**
     * Filled in share from the dialog's text and read by send_tweet and send_line.
     */
    private String SEND_MES = "";
    
    private String ICON_URL="";

    /**
     * Set by open_dialog to the chosen network and read by share to pick the send path.
     */
    private String sns = "";

    /**
     * True while a share flow is in progress; the LINE and Twitter click handlers ignore taps
     * while it is set, and the alert buttons, cancel, tweet_error, callback_tw, send_line and
     * share's fallback clear it.
     */
    public boolean isTap = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        TAG = "IntroduceFragment";

        // Runs before the share dialog is constructed, so callbackManager already exists when
        // openShare registers its callback or onActivityResult forwards a result.
        facebookSDKInitialize();

        root = (RootActivityImpl) getActivity();

        // Resource
        resource = getActivity().getResources();
        shareDialog=new ShareDialog(this);
        ICON_URL=resource.getString(R.string.icon_url);

        // The spinner stays visible until the task posted from run has built the layout.
        root.show_spinner(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A view kept from an earlier call is returned as it is when there is saved state;
        // otherwise a fresh view is inflated and built.
        if (savedInstanceState == null || root_view == null) {
            root_view = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_introduce, null);
            root_view.setBackgroundResource(R.drawable.base_wood_bg);

            // The layout is built on a background thread that waits and then posts back to the
            // main thread; a restored instance, which has no view yet, builds it the same way.
            Thread thread = new Thread(this);
            thread.start();
        }
        return root_view;
    }

    @Override
    public void onResume() {

        super.onResume();

        if (root != null) {
            root.move_end();
            root.pre_fragment = 6;
            // Navigation and footer are optional on the activity and are configured only when
            // present.
            if (root.fragment_navigation != null) {
                root.fragment_navigation.set_left(0);
                root.fragment_navigation.set_left_action(0);
                root.fragment_navigation.set_right(2);
                root.fragment_navigation.set_right_action(2);
            }
            if (root.fragment_footer != null) {
                root.fragment_footer.reset_state();
                root.show_footer(true);
            }
        }
    }

    @Override
    public void onDestroy() {
    	// Clearing root_view here is what the posted layout task checks, so a fragment destroyed
    	// during the wait never builds its layout.
    	if (root_view != null) {
    		root_view.removeAllViews();
    		root_view = null;
    	}
    	super.onDestroy();
    }

    @Override
    public void run() {
        try {
            // The 400 ms wait runs on the background thread, so the UI stays responsive and the
            // spinner can appear; an interruption lands in the catch below and no layout is
            // posted.
            Thread.sleep(400);

            // Views may only be changed on the main thread, hence the handler bound to the main
            // looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (root_view == null || getActivity() == null) { root.show_spinner(false); return; }    //待機中にページが閉じられた
                    do_layout();
                    root.show_spinner(false);
                    
                    // getActivity() is called when the posted task runs; a page left during the
                    // wait has returned above.
                    root.send_ga_screen(getActivity().getString(R.string.ga_introduce));
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds every element to the frame with absolute positions: each bitmap is scaled by
     * IMAGE_SCALE, and each margin is a design value times pos_scale. With WINDOW_SCALE 1.5 and
     * IMAGE_SCALE 1.0, pos_scale is 1.5, so the LINE button sits at 380 × 1.5 = 570 px from the
     * top and 14 × 1.5 = 21 px from the left, after int truncation.
     */
    private void do_layout() {
        if (root_view != null) {

            FrameLayout.LayoutParams fl;

            // スクロールビュー
            ScrollView scrollView = (ScrollView) root_view.findViewById(R.id.scrollView1);

            // 静的フレームレイアウト
            FrameLayout layout = (FrameLayout) scrollView.findViewById(R.id.introduce_frame);

            // トップ画像
            Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.introduce_top_pic);

            // Resizing is skipped at scale 1.0; otherwise width and height are both multiplied, so
            // a 600×400 picture at 0.5 is requested as 300×200.
            if (root.getIMAGE_SCALE() != 1.0f) {
                bmp = CommonMethod.img_resize(bmp,
                        bmp.getWidth() * root.getIMAGE_SCALE(),
                        bmp.getHeight() * root.getIMAGE_SCALE());
            }

            // 各種座標のスケール値
            float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();

            // 画像配置
            ImageView image = new ImageView(getActivity());
            image.setImageBitmap(bmp);

            // Sizing the params to the scaled bitmap makes the view match the image; with no
            // margin, the top picture sits at the frame's origin.
            fl = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
            fl.gravity = Gravity.TOP;

            image.setLayoutParams(fl);
            layout.addView(image);

            /*
             * SNSボタン群の配置
             */
            // Line
            bmp = BitmapFactory.decodeResource(resource, R.drawable.introduce_sns_line);

            if (root.getIMAGE_SCALE() != 1.0f) {
                bmp = CommonMethod.img_resize(bmp,
                        bmp.getWidth() * root.getIMAGE_SCALE(),
                        bmp.getHeight() * root.getIMAGE_SCALE());
            }

            ImageButton button = new ImageButton(getActivity());
            button.setImageBitmap(bmp);

            // setBackground exists only from API 16, so older devices use setBackgroundDrawable; a
            // null background removes the default button frame so only the image shows.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                button.setBackgroundDrawable(null);
            } else {
                button.setBackground(null);
            }

            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The flag is set before any work, so a second tap while the alert or dialog
                    // is opening does nothing.
                    if (isTap==false) {
                        isTap = true;
                        // When LINE is not found, an alert explains this and its button clears
                        // isTap; otherwise the share dialog opens and isTap stays set until the
                        // dialog calls share or cancel.
                        if (check_install_line() == false) {
                            String title = resource.getString(R.string.dialog_confirm_title);
                            String mes = resource.getString(R.string.dialog_install_line);
                            String button = resource.getString(R.string.dialog_button_close);

                            // ダイアログを表示
                            AlertDialog alert = new AlertDialog.Builder(getActivity())
                                    .setTitle(title)
                                    .setMessage(mes)
                                    .setPositiveButton(button, new android.content.DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            isTap=false;
                                        }
                                    })
                                    .show();

                            // Not cancelable, so the back key cannot dismiss the alert and leave
                            // isTap set.
                            alert.setCancelable(false);
                        } else {
                            open_dialog(0);
                            
                            //GA
                            root.send_ga_screen(getActivity().getString(R.string.ga_line));
                        }
                    }
                }
            });

            // Params reuse the size of the bitmap just decoded for this button.
            fl = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
            fl.gravity = Gravity.TOP;

            fl.topMargin = (int) (380.0 * pos_scale);
            fl.leftMargin = (int) (14.0 * pos_scale);

            button.setLayoutParams(fl);
            layout.addView(button);

            // Twitter
            bmp = BitmapFactory.decodeResource(resource, R.drawable.introduce_sns_twitter);

            if (root.getIMAGE_SCALE() != 1.0f) {
                bmp = CommonMethod.img_resize(bmp,
                        bmp.getWidth() * root.getIMAGE_SCALE(),
                        bmp.getHeight() * root.getIMAGE_SCALE());
            }

            button = new ImageButton(getActivity());
            button.setImageBitmap(bmp);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                button.setBackgroundDrawable(null);
            } else {
                button.setBackground(null);
            }

            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Same guard as LINE, without an install check; the dialog opens with index 1.
                    if (isTap==false) {
                        isTap = true;

                        open_dialog(1);
                        
                      //GA
                        root.send_ga_screen(getActivity().getString(R.string.ga_twitter));
                    }
                }
            });

            fl = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
            fl.gravity = Gravity.TOP;

            fl.topMargin = (int) (535.0 * pos_scale);
            fl.leftMargin = (int) (14.0 * pos_scale);

            button.setLayoutParams(fl);
            layout.addView(button);

            // facebook
            bmp = BitmapFactory.decodeResource(resource, R.drawable.introduce_sns_facebook);

            if (root.getIMAGE_SCALE() != 1.0f) {
                bmp = CommonMethod.img_resize(bmp,
                        bmp.getWidth() * root.getIMAGE_SCALE(),
                        bmp.getHeight() * root.getIMAGE_SCALE());
            }

            button = new ImageButton(getActivity());
            button.setImageBitmap(bmp);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                button.setBackgroundDrawable(null);
            } else {
                button.setBackground(null);
            }

            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // This path neither sets nor clears isTap. With a current access token the
                    // share dialog is shown here; without one, navigation is handed to the
                    // listener.
                    if (isTap==false) {
                        AccessToken accessToken = AccessToken.getCurrentAccessToken();
                        if(accessToken != null){
                        	openShare();
                        }else{
					   		listener.move_page(TAG, "move_facebook", null);
                        }

                      //GA
                        root.send_ga_screen(getActivity().getString(R.string.ga_facebook));
                    }
                }
            });

            fl = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
            fl.gravity = Gravity.TOP;

            fl.topMargin = (int) (690.0 * pos_scale);
            fl.leftMargin = (int) (14.0 * pos_scale);

            button.setLayoutParams(fl);
            layout.addView(button);

            // 紹介説明文
            TextView explain = new TextView(getActivity());
            // Scaled by IMAGE_SCALE in the default sp unit, e.g. 9 at 1.0 and 13.5 at 1.5.
            explain.setTextSize(9 * root.getIMAGE_SCALE());
            explain.setTextColor(Color.DKGRAY);
            explain.setGravity(Gravity.LEFT);
            explain.setPadding((int) (30.0 * pos_scale), 0, (int) (30.0 * pos_scale), 0);
            String explain_txt = resource.getString(R.string.introduce_expline);
            explain.setText(explain_txt);

            // The height is taken from the last decoded bitmap, the Facebook button.
            fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bmp.getHeight());
            fl.gravity = Gravity.TOP;
            // At 860 design units, the text starts below the Facebook button, which is placed at
            // 690.
            fl.topMargin = (int) (860.0 * pos_scale);

            explain.setLayoutParams(fl);
            layout.addView(explain);
        }
    }

    /**
     * ダイアログを開く
     */
    private void open_dialog(int idx) {
        // ダイアログ種類別処理
        switch (idx) {
            // Index 0 means LINE, 1 Twitter and 2 Facebook; any other index leaves sns as it was.
            // Only 0 and 1 are passed in this file.
            case 0:
                sns = "LINE";
                break;

            case 1:
                sns = "TW";
                break;

            case 2:
                sns = "FB";
                break;
        }

        // The first call creates the dialog and registers this fragment for its callbacks; later
        // calls update the existing dialog's layout for the new index before it is shown again.
        if (sns_dialog == null) {
            sns_dialog = new SNSDialogFragment();
            sns_dialog.setSNSDialogCallbackListener(this);
        } else {
            sns_dialog.update_layout(idx);
        }


        sns_dialog.setCancelable(false);
        Bundle bundle = new Bundle();
        // The index also travels in the arguments under PAGE_DIALOG.
        bundle.putInt("PAGE_DIALOG", idx);//ダイアログ種類を渡す
        sns_dialog.setArguments(bundle);
        sns_dialog.show(getActivity().getSupportFragmentManager(), "recover");
    }

    /**
     * LINEインストールの有無
     */
    private boolean check_install_line() {
        // Scans every launcher activity and compares its visible label, not its package, with
        // either the package string or "LINE"; returns true on the first match, and false when
        // nothing matches or the list is null.
        boolean isFound = false;

        String appId = "jp.naver.line.android";
        PackageManager pm = getActivity().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);

        if (list != null) {
            for (ResolveInfo info : list) {
                if (info.loadLabel(pm).toString().equals(appId) || info.loadLabel(pm).toString().equals("LINE")) {
                    isFound = true;
                    break;
                }
            }
        } else {
            isFound = false;
        }

        return isFound;
    }


    /*
     * Twitterへの送信
     */
    private void send_tweet() {
        // Each call builds a sender for the current message and registers this fragment for its
        // callbacks.
        tw = new PalletTwitterSender(getActivity(), SEND_MES);
        tw.setOnTwitterCallbackListener(this);

        // 認証済の有無
        String pref_key = resource.getString(R.string.pref_key) + "_" + resource.getString(R.string.pallet_app_id);
        // Credentials count as present only when both the stored token and secret are non-null.
        SharedPreferences pref = getActivity().getSharedPreferences(pref_key, Activity.MODE_PRIVATE);
        String oauth_token = pref.getString("OAUTH_TOKEN", null);
        String oauth_token_secret = pref.getString("OAUTH_TOKEN_SECRET", null);

        if (oauth_token != null && oauth_token_secret != null) {
            //文字数がオーバーしていないかチェック
            if (SEND_MES.length() <= 140) {
                tw.send_tweet();
            } else {
                String title = resource.getString(R.string.dialog_confirm_title);
                String mes = resource.getString(R.string.twitter_share_error);
                mes += "\n文字数:" + String.valueOf(SEND_MES.length())
                ;
                String button = resource.getString(R.string.dialog_button_close);

                // ダイアログを表示
                AlertDialog alert = new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(mes)
                        .setPositiveButton(button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                isTap = false;
                            }
                        })
                        .show();
                alert.setCancelable(false);
            }
        } else {
            // Without stored credentials a login starts instead, and isTap stays set until
            // callback_tw or tweet_error.
            tw.tweet_login();
        }
    }

    /**
     * PINコードからaccess tokenの取得
     */
    public void get_tw_token(String pin) {

        // Uses the sender made by the last send_tweet call to request the access token with the
        // given PIN.
        tw.set_PIN_CODE(pin);
        tw.get_access_token();
    }

    @Override
    public void get_request_token(String req_token) {
        // The request token is logged and passed on to the listener.
        Log.d(TAG, req_token);
        listener.get_tw_token(req_token);
    }

    @Override
    public void tweet_error() {
        // An error ends the flow, so the buttons accept taps again.
        isTap = false;
    }

    /*
     * Lineでの送信
     */
    private void send_line() {
        // ボタン処理情報のリセット
        sns = null;
        // State is reset before leaving the app, so the buttons work again on return.
        isTap = false;

        Intent i = new Intent();
        i.setAction(android.content.Intent.ACTION_VIEW);
        // The message is URL-encoded so spaces and non-ASCII text survive in the URI path, e.g. "a
        // b" becomes "a%20b"; if no app handles the scheme, startActivity throws
        // ActivityNotFoundException.
        i.setData(Uri.parse("line://msg/text/" + Uri.encode(SEND_MES)));
        startActivity(i);
    }

    @Override
    public void callback_tw() {
        isTap = false;
    }

    /*
     * ダイアログの共有ボタンをタップ
     */
    @Override
    public void share() {
        // 投稿メッセージの取得
        SEND_MES = sns_dialog.getSend_Text();

        // SNS別処理
        if (sns.equals("TW")) {
            //twitter
            send_tweet();
        } else if (sns.equals("LINE")) {
            //line
            send_line();
        } else {
            // "FB" or any other value sends nothing and only releases the tap guard.
            isTap = false;
        }
    }

    /*
     * ダイアログのキャンセルボタンをタップ
     */
    @Override
    public void cancel() {
        // Dismissing the dialog ends the flow without sending.
        isTap = false;
    }
    private void openShare(){
        // The title is the share message with the user ID appended in full-width parentheses; the
        // dialog is shown only when the SDK reports that link content can be shown.
        String txt=getResources().getString(R.string.facebook_share_mes);
        String end_txt=getResources().getString(R.string.sns_share_success);
        String icon_url=getResources().getString(R.string.icon_url);

        if(ShareDialog.canShow(ShareLinkContent.class)){
            ShareLinkContent linkContent=new ShareLinkContent.Builder()
                    .setContentTitle(txt+"（"+ RootActivityImpl.user_data.getUser_ID()+"）")
                    .setImageUrl(Uri.parse(icon_url))
                    .setContentUrl(Uri.parse("http://share.example/page/"))
                    .build();
            shareDialog.show(linkContent);
        }

        // A callback is registered on every call, after the dialog is shown; results arrive
        // through onActivityResult, a success shows the success message, and a cancel or error
        // does nothing.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                showResult(end_txt, false);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {

            }
        });
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding the result to the callback manager is what makes the share callback in
        // openShare fire.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        Log.e("data", String.valueOf(data));
    }

    /**
     * Chooses the confirm title when failFlag is false and the error title when it is true; this
     * file only calls it with false.
     */
    private void showResult(String message, boolean failFlag){
        String title;

        if(failFlag==false) {
            if(getActivity()!=null) {
                title = getActivity().getResources().getString(R.string.dialog_confirm_title);
            }else{
                title = getActivity().getResources().getString(R.string.dialog_confirm_title);
            }
        } else {
            if(getActivity()!=null) {
                title = getActivity().getResources().getString(R.string.dialog_error_title);
            }else{
                title = getActivity().getResources().getString(R.string.dialog_error_title);
            }
        }
        // The dialog cannot be cancelled with back, and OK only dismisses it.
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).show();
    }
    protected void facebookSDKInitialize() {
        // Initializes the SDK with the activity as context and creates the callback manager shared
        // by openShare and onActivityResult.
        FacebookSdk.sdkInitialize(getActivity());
        callbackManager = CallbackManager.Factory.create();
    }

}
