/*
 * Shows a full-screen dialog with a transparent background that lets the user share an invitation
 * message to LINE, Twitter or Facebook. The integer PAGE_DIALOG argument (0, 1, 2) picks which of
 * the three it is. onCreate builds the Dialog and calls init_layout, which creates every child
 * view in code and stacks them in the layout's FrameLayout; onCreateDialog then hands back that
 * prebuilt Dialog. update_layout switches the same views to another kind without rebuilding them,
 * so init_layout must have run first. The cancel and share buttons report through
 * OnSNSDialogCallbackListener and then dismiss, and the host reads the edited message with
 * getSend_Text.
 */
package jp.gartador.zipangu.fragment;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.RootActivityImpl;
import jp.gartador.zipangu.common.method.CommonMethod;

public class SNSDialogFragment extends DialogFragment {

    private String TAG = "SNSDialogFragment";

    /**
     * Dialog kind read from the arguments: 0 LINE, 1 TWITTER, 2 FACEBOOK, the same order as the
     * PAGE_DIALOG enum's ordinals. Any other value falls through every switch and gets the default
     * layout with an empty title.
     */
    private int pdlg;
    /**
     * Host activity, cast in onCreate; it supplies the scale factors and the app, user and shop
     * data used in the texts.
     */
    private RootActivityImpl root;
    Resources resource;
    private ImageView img_bg;
    private EditText send_text;
    private FrameLayout frame;
    /**
     * Built in onCreate and returned as-is from onCreateDialog, so all views live in this Dialog
     * rather than in a fragment view.
     */
    private Dialog root_dlg;
    private TextView title;
    ScrollView scroll;
    TextView link_title,link_url;
    ImageButton btn_cancel,btn_share;

    /**
     * Stays null until setSNSDialogCallbackListener is called; both button handlers call it
     * directly, so it must be set before either button is tapped.
     */
    private OnSNSDialogCallbackListener _listener = null;

    public void setSNSDialogCallbackListener(OnSNSDialogCallbackListener listener) {
        _listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("dialog","onCreate");
        super.onCreate(savedInstanceState);
        // The host must be a RootActivityImpl or this cast throws.
        root = (RootActivityImpl) getActivity();
        resource = getActivity().getResources();
        // Bundle.getInt yields 0 when the key is missing, so a dialog created without this
        // argument is laid out as LINE.
        pdlg = getArguments().getInt("PAGE_DIALOG");

        root_dlg = new Dialog(getActivity());

        // requestFeature must be called before setContentView below, so the window is configured
        // first.
        root_dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        //フルスクリーンにする
        root_dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //ROOTViewに透過させる処理
        root_dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        root_dlg.setContentView(R.layout.fragment_sns_dialog);

        // Running here means the views exist as soon as the fragment is created, before
        // onCreateDialog is reached, so getSend_Text and update_layout can use them from then on.
        init_layout();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return root_dlg;
    }

    public void init_layout(){
        // Margins below are given in base pixels and multiplied by both scales. With WINDOW_SCALE
        // 1.5 and IMAGE_SCALE 2 this is 3, so the text box's 180 top margin becomes 540.
        float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();

        frame = (FrameLayout)root_dlg.findViewById(R.id.sns_dialog_frame);

        // The plain background is decoded first and replaced by the Facebook variant only for kind
        // 2.
        Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.introduce_sns_bg);

        switch(pdlg){
            case 2://FACEBOOK
                bmp = BitmapFactory.decodeResource(resource, R.drawable.introduce_sns_bg_fb);
                break;
            default:
                break;
        }
        // Resizing is skipped at scale 1. Otherwise the image becomes width × scale by height ×
        // scale, and every size derived from bmp below follows it.
        if (root.getIMAGE_SCALE() != 1.0f) {
            bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
        }

        img_bg = new ImageView(getActivity());
        img_bg.setImageBitmap(bmp);

        // The background view is sized exactly to the scaled bitmap and centred, while the other
        // children are placed by top and left margins from the frame's corner.
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
        fl.gravity = Gravity.CENTER;
        img_bg.setLayoutParams(fl);

        frame.addView(img_bg);

        //タイトル
        title = new TextView(getActivity());
        title.setTextColor(Color.WHITE);
        // Text sizes are truncated to whole numbers, e.g. 17 × 0.9 = 15.3 gives 15.
        title.setTextSize((int) (17 * root.getIMAGE_SCALE()));
        title.setTypeface(null, Typeface.BOLD);

        switch(pdlg){
            case 0://LINE
                String dlg_title = resource.getString(R.string.dialog_introduce_line);
                title.setText(dlg_title);
                break;
            case 1://TWITTER
                dlg_title = resource.getString(R.string.dialog_introduce_twitter);
                title.setText(dlg_title);
                break;
            case 2://FACEBOOK
                dlg_title = resource.getString(R.string.dialog_introduce_facebook);
                title.setText(dlg_title);
                break;
            default:
                break;
        }
        FrameLayout.LayoutParams fl1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        fl1.topMargin = (int)(15 * pos_scale);
        fl1.leftMargin = (int)(30 * pos_scale);
        title.setLayoutParams(fl1);

        frame.addView(title);

        send_text = new EditText(getActivity());
        send_text.setTextSize((int) (14 * root.getIMAGE_SCALE()));
        send_text.setTextColor(Color.BLACK);
        // setBackground exists only from API 16, so older releases use setBackgroundDrawable. A
        // null background drops the EditText's default frame, so the text sits directly on the
        // dialog image.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {//16未満
            send_text.setBackgroundDrawable(null);
        } else {//16以上
            send_text.setBackground(null);
        }

        String txt;
        String dlg_top = resource.getString(R.string.dialog_introduce_top);
        String dlg_center = resource.getString(R.string.dialog_introduce_center);
        String dlg_last = resource.getString(R.string.dialog_introduce_last);

        // The message joins app name, top text, invitation URL, centre text, user ID and closing
        // text in that order. LINE and Twitter keep it, and Facebook replaces it with a single
        // space.
        txt = root.app_data.getApp_Name() + dlg_top + root.app_data.getApp_Introduce_Url() + dlg_center + root.user_data.getUser_ID() + dlg_last;

        switch(pdlg){
            case 0://LINE
                break;
            case 1://TWITTER
                break;
            case 2://FACEBOOK
                txt = " ";
                break;
            default:
                break;
        }

        send_text.setText(txt);
        send_text.setPadding(5, 5, 5, 5);
        send_text.setGravity(Gravity.TOP | Gravity.LEFT);

        // The text box is 89% of the background width and half its height, or 30% for Facebook. A
        // 600 × 800 background gives 534 × 400, or 534 × 240 for Facebook.
        fl = new FrameLayout.LayoutParams((int)(bmp.getWidth()*0.89), (int)(bmp.getHeight()*0.5));

        switch(pdlg){
            case 0://LINE
                break;
            case 1://TWITTER
                break;
            case 2://FACEBOOK
                fl = new FrameLayout.LayoutParams((int)(bmp.getWidth()*0.89), (int)(bmp.getHeight()*0.3));
                break;
            default:
                break;
        }
        fl.topMargin = (int)(180 * pos_scale);
        fl.leftMargin = (int)(30 * pos_scale);
        send_text.setLayoutParams(fl);

        frame.addView(send_text);

        scroll = new ScrollView(getActivity());

        LinearLayout linear = new LinearLayout(getActivity());
        linear.setOrientation(LinearLayout.VERTICAL);

        link_title = new TextView(getActivity());
        link_title.setTextColor(Color.BLACK);
        link_title.setTextSize((int) (15 * root.getIMAGE_SCALE()));
        link_title.setGravity(Gravity.CENTER_HORIZONTAL);
        link_title.setEnabled(false);

        String dlg_txt = resource.getString(R.string.dialog_introduce_txt);
        // The label text is the invitation text followed by the user ID and a full-width closing
        // parenthesis.
        link_title.setText(dlg_txt + root.user_data.getUser_ID() + "）");

        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        ll.setMargins((int)(10 * root.getIMAGE_SCALE()),(int)(30 * pos_scale),(int)(10 * root.getIMAGE_SCALE()),0);
        link_title.setLayoutParams(ll);

        linear.addView(link_title);

        link_url = new TextView(getActivity());
        link_url.setTextColor(Color.parseColor("#858585"));
        link_url.setTextSize((int) (10 * root.getIMAGE_SCALE()));
        link_url.setText(root.app_data.getApp_Introduce_Url());
        link_url.setGravity(Gravity.CENTER_HORIZONTAL);
        ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setMargins((int)(10 * root.getIMAGE_SCALE()),(int)(10 * root.getIMAGE_SCALE()),(int)(10 * root.getIMAGE_SCALE()),0);
        link_url.setLayoutParams(ll);

        scroll.addView(linear);

        scroll.setVerticalScrollBarEnabled(false);
        // 3 lies outside View.SCROLLBARS_STYLE_MASK, so the style stays the default, inside overlay.
        scroll.setScrollBarStyle(3);

        // Both sides come from the background width: 89% of it wide and 23.5% of it tall, so a
        // 600-wide image gives 534 × 141.
        fl = new FrameLayout.LayoutParams((int) (bmp.getWidth() * 0.89), (int) (bmp.getWidth() * 0.235));
        fl.topMargin = (int)(396 * pos_scale);
        fl.leftMargin = (int)(30 * pos_scale);
        scroll.setLayoutParams(fl);

        // Returning true consumes every touch before ScrollView's own onTouchEvent runs, so its
        // content cannot be scrolled or tapped.
        scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;//リスナーのイベント処理を終了する
            }
        });
        // Hidden by default and made visible only for Facebook.
        scroll.setVisibility(View.INVISIBLE);

        switch(pdlg){
            case 2://FACEBOOK
                scroll.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        frame.addView(scroll);

        //キャンセルボタン------------
        bmp = BitmapFactory.decodeResource(resource, R.drawable.introduce_sns_cancel);
        if (root.getIMAGE_SCALE() != 1.0f) {
            bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(),bmp.getHeight() * root.getIMAGE_SCALE());
        }

        btn_cancel = new ImageButton(getActivity());
        btn_cancel.setImageBitmap(bmp);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {//16未満
            btn_cancel.setBackgroundDrawable(null);
        } else {//16以上
            btn_cancel.setBackground(null);
        }

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _listener.cancel();
                dismiss();
            }
        });

        fl = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
        // Both buttons share a row at 486 base pixels, moved down to 539 for Facebook, where the
        // link box at 396 sits above them. With pos_scale 1 the row is at 486.
        fl.topMargin = (int)(486 * pos_scale);
        fl.leftMargin = (int)(30 * pos_scale);

        switch(pdlg){
            case 2://FACEBOOK
                fl.topMargin = (int)(539 * pos_scale);
                break;
            default:
                break;
        }
        btn_cancel.setLayoutParams(fl);

        frame.addView(btn_cancel);

        //シェアボタン------------
        bmp = BitmapFactory.decodeResource(resource, R.drawable.introduce_sns_share);
        if (root.getIMAGE_SCALE() != 1.0f) {
            bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(),bmp.getHeight() * root.getIMAGE_SCALE());
        }

        btn_share = new ImageButton(getActivity());
        btn_share.setImageBitmap(bmp);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {//16未満
            btn_share.setBackgroundDrawable(null);
        } else {//16以上
            btn_share.setBackground(null);
        }

        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // share() is called before dismiss, so the host can read getSend_Text inside the
                // callback.
                _listener.share();
                dismiss();
            }
        });

        fl = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
        fl.topMargin = (int)(486 * pos_scale);
        switch(pdlg){
            case 2://FACEBOOK
                fl.topMargin = (int)(539 * pos_scale);
                break;
            default:
                break;
        }
        // Cancel sits at left 30 and share at left 267 base pixels, so with pos_scale 2 they land
        // at 60 and 534.
        fl.leftMargin = (int)(267 * pos_scale);
        btn_share.setLayoutParams(fl);

        frame.addView(btn_share);
    }

    /**
     * Throws if called before onCreate.
     */
    public String getSend_Text() {
        // ダイアログ上の編集ボックスに入った文字列
        return send_text.getText().toString();
    }

    /**
     * Switches the existing views to another kind. Title, background image, message, text box
     * size, link label and button positions are recomputed, while the views themselves are reused,
     * so init_layout must have run. The parameter shadows the field, so the field pdlg keeps the
     * value from the arguments.
     */
    public void update_layout(int pdlg){
        float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();

        switch(pdlg){
            case 0://LINE
                String dlg_title = resource.getString(R.string.dialog_introduce_line);
                title.setText(dlg_title);
                break;
            case 1://TWITTER
                dlg_title = resource.getString(R.string.dialog_introduce_twitter);
                title.setText(dlg_title);
                break;
            case 2://FACEBOOK
                dlg_title = resource.getString(R.string.dialog_introduce_facebook);
                title.setText(dlg_title);
                break;
            default:
                break;
        }
        title.invalidate();

        // Reset to hidden first, so switching away from Facebook hides the link box again.
        scroll.setVisibility(View.INVISIBLE);

        Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.introduce_sns_bg);

        switch(pdlg){
            case 2://FACEBOOK
                scroll.setVisibility(View.VISIBLE);
                bmp = BitmapFactory.decodeResource(resource, R.drawable.introduce_sns_bg_fb);
                break;
            default:
                break;
        }

        if (root.getIMAGE_SCALE() != 1.0f) {
            bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
        }

        img_bg.setImageBitmap(bmp);

        String txt;
        String dlg_top = resource.getString(R.string.dialog_introduce_top);
        String dlg_center = resource.getString(R.string.dialog_introduce_center);
        String dlg_last = resource.getString(R.string.dialog_introduce_last);

        // Unlike init_layout, the message begins with the shop name from info_list instead of the
        // app name.
        txt = root.info_list.getShop_Name() + dlg_top + root.app_data.getApp_Introduce_Url() + dlg_center + root.user_data.getUser_ID() + dlg_last;

        switch(pdlg){
            case 0://LINE
                break;
            case 1://TWITTER
                break;
            case 2://FACEBOOK
                // Facebook gets an empty message here, and the link label is rewritten with the
                // current user ID.
                txt = "";
                String dlg_txt = resource.getString(R.string.dialog_introduce_txt);
                link_title.setText(dlg_txt + root.user_data.getUser_ID() + "）");
                break;
            default:
                break;
        }

        send_text.setText(txt);
        send_text.setPadding(5, 5, 5, 5);
        send_text.setGravity(Gravity.TOP | Gravity.LEFT);

        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int)(bmp.getWidth()*0.89), (int)(bmp.getHeight()*0.5));

        switch(pdlg){
            case 0://LINE
                break;
            case 1://TWITTER
                break;
            case 2://FACEBOOK
                fl = new FrameLayout.LayoutParams((int)(bmp.getWidth()*0.89), (int)(bmp.getHeight()*0.3));
                break;
            default:
                break;
        }
        fl.topMargin = (int)(180 * pos_scale);
        fl.leftMargin = (int)(30 * pos_scale);
        send_text.setLayoutParams(fl);


        //キャンセルボタン------------
        bmp = BitmapFactory.decodeResource(resource, R.drawable.introduce_sns_cancel);
        if (root.getIMAGE_SCALE() != 1.0f) {
            bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(),bmp.getHeight() * root.getIMAGE_SCALE());
        }

        // Same row rule as in init_layout: 486 base pixels, or 539 for Facebook.
        fl = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
        fl.topMargin = (int)(486 * pos_scale);
        fl.leftMargin = (int)(30 * pos_scale);

        switch(pdlg){
            case 2://FACEBOOK
                fl.topMargin = (int)(539 * pos_scale);
                break;
            default:
                break;
        }
        btn_cancel.setLayoutParams(fl);

        //シェアボタン------------
        fl = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
        fl.topMargin = (int)(486 * pos_scale);
        switch(pdlg){
            case 2://FACEBOOK
                fl.topMargin = (int)(539 * pos_scale);
                break;
            default:
                break;
        }
        fl.leftMargin = (int)(267 * pos_scale);
        btn_share.setLayoutParams(fl);
    }

    /**
     * Ordinals 0, 1, 2 match the integer cases used for pdlg.
     */
    public enum PAGE_DIALOG {LINE, TWITTER, FACEBOOK;}

    /**
     * Implemented by the host; cancel or share is called once per tap of the matching button, just
     * before the dialog dismisses.
     */
    public interface OnSNSDialogCallbackListener {

        public void cancel();
        public void share();

    }

}
