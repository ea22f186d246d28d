/*
 * Builds one of four member screens entirely in code inside the inflated fragment_member layout,
 * chosen by the "MEMBER_ID" argument: 0 or 2 give the registration form with a transfer-text field
 * and an invite-code field, 3 gives the attribute form (with an extra card-number row when
 * root.meaca_flg is set), and any other id shows the member card. onCreate reads the app's feature
 * flags and the id, onCreateView inflates the root and starts a thread that waits 400 ms and then
 * posts the build to the main thread. The form buttons report through send_event with
 * "member_regist" or "ATTR_ALERT", after which the host reads the entered values back through
 * getTransfer, getIntroduce and getAttribute and drains the favorite queues with getRegist_Shop
 * and getDelete_Shop. The isRegist flag stops a second "member_regist" until errorRegist clears
 * it, and change_favorite, called by FavoriteChangeFrame, fills the two favorite queues that those
 * getters consume.
 */
package jp.gartador.zipangu.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.RootActivityImpl;
import jp.gartador.zipangu.common.custom_layout.CustomSpinner;
import jp.gartador.zipangu.common.custom_layout.FavoriteChangeFrame;
import jp.gartador.zipangu.common.fragment.AbstractCommonFragment;
import jp.gartador.zipangu.common.method.CommonMethod;

/**
 * 会員情報取得/会員登録（return無し）
 * */
public class MemberFragment extends AbstractCommonFragment implements TextWatcher,Runnable, FavoriteChangeFrame.OnFavoriteChangeFrameCallbackListener {

    /**
     * Inflated root of the screen; a non-null value means the view tree exists. onDestroy sets it
     * back to null, and the posted build in run checks that to skip building for a closed page.
     */
    RelativeLayout root_view;
    /**
     * Resources of the host activity, set in onCreate and again at the start of set_layout,
     * set_attr and set_attr_card; set_member uses the value from onCreate.
     */
    Resources resource;

    /**
     * Taken from app_data.getApp_Attr_Use(); in this class it only picks the root background,
     * white when true and rgb(198,21,11) otherwise.
     */
    boolean isUse = false;
    /**
     * When true, the start button on the attribute screens refuses to send "member_regist" until
     * check_attr passes, and also check_favorite when isFavorite is set.
     */
    boolean isRequire = false;
    /**
     * Written only through setInvite.
     */
    private boolean isInvite;   //招待機能ON/OFF

    /**
     * Transfer-text field found in the XML layout; it is assigned only in set_layout, so
     * getTransfer must not run before that build.
     */
    EditText move_text;
    /**
     * Invite-code field created in code by set_layout; getIntroduce and invite_clear read it and
     * need that build to have happened.
     */
    EditText invite_text;
    /**
     * Card-number field, created only by set_attr_card; check_attr and getAttribute treat null as
     * "no card row on this screen" and skip it.
     */
    EditText card_number;

    /**
     * Visible labels that hold the chosen gender, age and two attribute values; their text, not
     * the spinner positions, is what check_attr validates and getAttribute sends.
     */
    TextView gender;
    TextView age;
    TextView attr1;
    TextView attr2;

    /**
     * Spinners kept in the layout but made invisible; the label laid over each one opens it with
     * performClick.
     */
    CustomSpinner gender_spinner;
    CustomSpinner age_spinner;
    CustomSpinner attr1_spinner;
    CustomSpinner attr2_spinner;

    /**
     * Tap flags, one per spinner. A label click sets its flag before opening the spinner, and the
     * selection listener copies the choice into the label only while the flag is set and then
     * clears it, so selection callbacks not preceded by a tap leave the label as it was.
     */
    boolean isGenderClick = false;
    boolean isAgeClick = false;
    boolean isAttr1Click = false;
    boolean isAttr2Click = false;

    /**
     * Shop ids queued for favorite registration. The attribute screens seed it with the ids
     * already in favorite_list, change_favorite adds and removes ids, and getRegist_Shop takes
     * them from the front one at a time.
     */
    ArrayList<Integer> favorite_regist = new ArrayList<>();
    /**
     * Shop ids queued for removal from favorites, filled by change_favorite only for ids already
     * in favorite_list and drained from the front by getDelete_Shop.
     */
    ArrayList<Integer> favorite_delete = new ArrayList<>();

    /**
     * Copy of app_data.getApp_Favorite_Use() taken in onCreate; it decides whether check_favorite
     * joins the required-field check.
     */
    boolean isFavorite = false;

    /**
     * Value of the "MEMBER_ID" argument. run maps 0 and 2 to set_layout, 3 to set_attr_card or
     * set_attr, and everything else to set_member; onResume uses 1 to choose the navigation
     * buttons.
     */
    int member_id;

    RootActivityImpl root;
    /**
     * Guard against sending "member_regist" twice. A successful button press sets it; only
     * errorRegist clears it, and the field is reset only there.
     */
    private boolean isRegist = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TAG serves both as the log tag and as the sender name passed to send_event.
        TAG = "MemberFragment";
        // Fields are filled whenever this instance has no view yet, on a fresh create and on a
        // state restore.
        if (savedInstanceState == null || root_view == null) {
            //アクティビティーを取得
            root = (RootActivityImpl) getActivity();
            // The fields are filled only when this instance has no view yet; a retained instance
            // with a live root_view keeps its earlier values.
            resource = getActivity().getResources();

            // The loading spinner shown here is hidden by the runnable that run posts, on both its
            // normal and its early-exit path.
            root.show_spinner(true);
            isUse = RootActivityImpl.app_data.getApp_Attr_Use();
            isRequire = RootActivityImpl.app_data.getApp_Attr_Require();
            isFavorite = RootActivityImpl.app_data.getApp_Favorite_Use();
            // An argument bundle without the key yields 0, which leads to the registration layout.
            member_id = getArguments().getInt("MEMBER_ID");

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree and the build thread are created whenever this instance has no view yet,
        // also when state is restored.
        if (savedInstanceState == null || root_view == null) {
            // Inflated with a null parent, so the RelativeLayout's own layout params are resolved
            // when the fragment attaches it to the container.
            root_view = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_member, null);

            // The background is set right away, and the worker thread started next fills the
            // layout later; root_view is already assigned before that thread runs, which the
            // posted build depends on. The method returns the still-empty root so the page can
            // appear while content is pending.
            if (isUse) {
                root_view.setBackgroundColor(Color.WHITE);
            }else{
                root_view.setBackgroundColor(Color.rgb(198,21,11));
            }

            //スレッドを生成する
            Thread thread = new Thread(this);
            //スレッドを開始する
            thread.start();
        }
        return root_view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // root is set in onCreate only on the fill path, so this guard skips the header and footer
        // setup if it was never assigned.
        if (root != null) {

            // Asks the activity to finish its move, then records 1 in pre_fragment for the
            // activity to read.
            root.move_end();

            root.pre_fragment = 1;

            //ヘッダーフッターボタンを設定
            //ナビゲーションを初期化
            if (root.fragment_navigation != null) {
                // Id 1, the member-card screen, uses left button 1 when root.meaca_flg is set and
                // 0 otherwise, with right button 2; every other id gets left 3 and right 4. The
                // same number is passed to the button and its action so each icon matches its
                // behavior.
                if(member_id == 1){
                    if (root.meaca_flg) {
                        root.fragment_navigation.set_left(1);
                        root.fragment_navigation.set_left_action(1);
                    }else{
                        root.fragment_navigation.set_left(0);
                        root.fragment_navigation.set_left_action(0);
                    }
                    root.fragment_navigation.set_right(2);
                    root.fragment_navigation.set_right_action(2);
                }else{
                    root.fragment_navigation.set_left(3);
                    root.fragment_navigation.set_left_action(3);
                    root.fragment_navigation.set_right(4);
                    root.fragment_navigation.set_right_action(4);
                }
            }
            //フッター初期化
            if (root.fragment_footer != null) {

                // The footer state is reset before it is hidden, so it comes back clean when a
                // later page shows it again.
                root.fragment_footer.reset_state();
                //フッターを非表示にする
                root.show_footer(false);
            }
        }

    }

    @Override
    public void onDestroy() {

        // Removing the children and dropping root_view lets the built views and their bitmaps go,
        // and the null tells a build still waiting in run to stop.
        if (root_view != null) {

            root_view.removeAllViews();
            root_view = null;
        }

        super.onDestroy();
    }

    @Override
    public void run() {

        //スレッド同期用
        try {
            // Waits 400 ms on the worker thread before building, then hands the build to the main
            // looper because views may only be touched on the UI thread.
            Thread.sleep(400);
            Handler handler =
                    new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The page may have been destroyed or detached during the wait; the spinner is
                    // still hidden so it does not stay on screen after the page closes.
                    if (root_view == null || getActivity() == null) { root.show_spinner(false); return; }    //待機中にページが閉じられた
                    // Example dispatch: member_id 2 builds the registration layout with the "next"
                    // button, 3 with root.meaca_flg set builds the card-number attribute form, and
                    // 1 builds the member card.
                    if(member_id == 0 || member_id == 2){
                        set_layout();
                    }else{
                        if(member_id == 3) {
                            if(root.meaca_flg){
                                set_attr_card();
                            }else {
                                set_attr();
                            }
                        }else {
                            // Only the member-card path reports a screen view, under the ga_member
                            // string.
                            root.send_ga_screen(getActivity().getString(R.string.ga_member));
                            set_member();
                        }
                    }
                    // Reached after any of the builds, which catch their own exceptions except
                    // set_member, so the spinner normally closes once content is added.
                    root.show_spinner(false);
                }
            });

        }catch (Exception e){
            // An interruption of the sleep lands here, and then nothing is posted.
            e.printStackTrace();
        }

    }

    /**
     * レイアウトを構築
     * */
    public void set_layout(){

        // Re-reads the activity and resources because this runs later on the main thread, after
        // the values onCreate took.
        try {
            root = (RootActivityImpl) getActivity();
            resource = getActivity().getResources();

            // All content goes into member_frame inside scrollView1, so tall screens scroll.
            ScrollView scroll = (ScrollView)root_view.findViewById(R.id.scrollView1);
            FrameLayout layout =(FrameLayout) scroll.findViewById(R.id.member_frame);

            //背景画像
            Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.member_install);

            // Id 2 swaps in a different background here, a different button image below, and sends
            // ATTR_SET true on click.
            if(member_id ==2 ){
                bmp = BitmapFactory.decodeResource(resource, R.drawable.member_install_attr_0);
            }


            // Scale fits the background to the device width. When getDEVICE_WIDTH returns a
            // fractional type, a width of 1080 with a 720-pixel image gives 1.5.
            float scale = root.getDEVICE_WIDTH() / bmp.getWidth();

            // Resizing is skipped at exactly 1 to avoid making a new bitmap for nothing.
            if(scale != 1) {
                //端末幅に合わせて拡縮
                bmp = CommonMethod.img_resize(bmp,bmp.getWidth()*scale, bmp.getHeight()*scale);
            }

            // pos_scale turns the fixed pixel offsets used below into screen pixels. With scale
            // 1.5 and setScaleSize 1, the 538-pixel field width becomes 807 and the 52-pixel left
            // margin becomes 78.
            float pos_scale = scale * CommonMethod.setScaleSize(getActivity());

            //背景を作成
            ImageView image = new ImageView(getActivity());
            image.setImageBitmap(bmp);
            layout.addView(image);

            // Height of the scaled background, captured for the text watchers, which place the
            // fields as fractions of it. For a 1200-pixel image, an empty field sits at top 600
            // with height 102, since 1200 × 0.0857 = 102.84 truncates.
            int img_height = bmp.getHeight();



            //メカ内転送文言テキストフィールド
            String placeholder = resource.getString(R.string.member_transfer_placeholder);

            // Limits the transfer text to 6 characters.
            InputFilter[] filter = {new InputFilter.LengthFilter(6)};
            // Unlike invite_text, this field comes from the XML layout and is only restyled and
            // repositioned here.
            move_text = (EditText)layout.findViewById(R.id.member_move_text);
            move_text.setFilters(filter);
            move_text.setVisibility(View.VISIBLE);

            // setBackground exists only from API 16, so older releases clear the background with
            // the deprecated call. A null background lets the field sit on the artwork with no
            // frame.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                move_text.setBackgroundDrawable(null);
            }else {
                move_text.setBackground(null);
            }
            // Raised above the background ImageView added just before, so it stays visible and
            // tappable.
            move_text.bringToFront();
            move_text.setInputType(InputType.TYPE_CLASS_TEXT);
            // Text size is 13 scaled by the image scale, truncated to an int; an image scale of
            // 1.5 gives 19.
            move_text.setTextSize((int) (13 * root.getIMAGE_SCALE()));
            move_text.setGravity(Gravity.CENTER);
            move_text.setHint(placeholder);
            move_text.setEllipsize(TextUtils.TruncateAt.END);
            move_text.setSingleLine();
            move_text.setHintTextColor(Color.rgb(187, 187, 187));
            move_text.setEnabled(true);
            move_text.setMaxLines(1);
            move_text.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/Allerta-Regular.ttf"));

            // Switches between two presentations: an empty field is small, centered and of fixed
            // height at 50% of the image, while a filled one uses size 32, wraps its height and
            // moves up to 48.5%. With a 1200-pixel image, that is a top of 600 against 582.
            move_text.addTextChangedListener(new TextWatcher() {


                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    Log.d(TAG, "beforeTextChanged");
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    Log.d(TAG, "changed");
                }

                @Override
                public void afterTextChanged(Editable s) {

                    Log.d(TAG, "afterTextChanged");

                    // The cast relies on EditText keeping its text as a SpannableStringBuilder.
                    SpannableStringBuilder sb = (SpannableStringBuilder) move_text.getText();
                    String str = sb.toString();

                    //枠の位置
                    if(str != null && !str.equals("")) {
                        move_text.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                        move_text.setTextSize((int) (32 * root.getIMAGE_SCALE()));
                        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int) (538 * pos_scale), ViewGroup.LayoutParams.WRAP_CONTENT);
                        fl.gravity = Gravity.TOP;
                        fl.leftMargin = (int) (52.0 * pos_scale);
                        fl.topMargin = (int) (img_height * 0.485);
                        move_text.setLayoutParams(fl);
                    }else{
                        move_text.setGravity(Gravity.CENTER);
                        move_text.setTextSize((int) (13 * root.getIMAGE_SCALE()));
                        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int) (538 * pos_scale), (int) (img_height * 0.0857));
                        fl.gravity = Gravity.TOP;
                        fl.leftMargin = (int) (52.0 * pos_scale);
                        fl.topMargin = (int) (img_height * 0.5);
                        move_text.setLayoutParams(fl);
                    }

                }
            });

            //枠の位置
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int) (538 * pos_scale), (int) (bmp.getHeight() * 0.0857));
            // The starting placement matches the watcher's empty-text branch, so the first edit
            // only changes it once text appears.
            fl.gravity = Gravity.TOP;
            fl.leftMargin = (int) (52.0 * pos_scale);
            fl.topMargin = (int) (bmp.getHeight() * 0.5);
            move_text.setLayoutParams(fl);


            //新規取得用テキストフィールド
            placeholder = resource.getString(R.string.member_invite_placeholder);

            // Limits the invite code to 7 characters.
            filter = new InputFilter[] {new InputFilter.LengthFilter(7)};
            // Created in code, so it must be added to member_frame further down to appear.
            invite_text = new EditText(getActivity());
            invite_text.setFilters(filter);

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                invite_text.setBackgroundDrawable(null);
            }else {
                invite_text.setBackground(null);
            }

            // Starts at size 12 × image scale, but the watcher below uses 13 once the field is
            // emptied again.
            invite_text.setTextSize((int) (12 * root.getIMAGE_SCALE()));
            invite_text.setInputType(InputType.TYPE_CLASS_TEXT);
            invite_text.setGravity(Gravity.CENTER);

            invite_text.setHint(placeholder);
            invite_text.setEllipsize(TextUtils.TruncateAt.END);
            invite_text.setSingleLine();
            invite_text.setHintTextColor(Color.rgb(187, 187, 187));

            // This fragment's own TextWatcher methods are empty, so the anonymous watcher added
            // next does the real resizing.
            invite_text.addTextChangedListener(this);

            invite_text.setMaxLines(1);
            invite_text.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/OSP-DIN.ttf"));

            //テキスト入力制御を追加
            invite_text.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    // Same pattern as the transfer field: filled text is size 35 at 71.5% of the
                    // image height, and empty text is size 13 at 73%.
                    SpannableStringBuilder sb = (SpannableStringBuilder) invite_text.getText();
                    String str = sb.toString();

                    //枠の位置
                    if(str != null && !str.equals("")) {
                        invite_text.setTextSize((int) (35 * root.getIMAGE_SCALE()));
                        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int) (538 * pos_scale), ViewGroup.LayoutParams.WRAP_CONTENT);
                        invite_text.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                        fl.gravity = Gravity.TOP;
                        fl.leftMargin = (int) (52.0 * pos_scale);
                        fl.topMargin = (int) (img_height * 0.715);
                        invite_text.setLayoutParams(fl);
                    }else{
                        invite_text.setGravity(Gravity.CENTER);
                        invite_text.setTextSize((int) (13 * root.getIMAGE_SCALE()));
                        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int) (538 * pos_scale), (int) (img_height * 0.0857));
                        fl.gravity = Gravity.TOP;
                        fl.leftMargin = (int) (52.0 * pos_scale);
                        fl.topMargin = (int) (img_height * 0.73);
                        invite_text.setLayoutParams(fl);
                    }

                }
            });

            //招待コード入力欄の位置
            FrameLayout.LayoutParams fl2 = new FrameLayout.LayoutParams((int) (538 * pos_scale), (int) (86 * pos_scale));
            // The starting height is 86 × pos_scale, while an emptied field uses 8.57% of the
            // image height instead.
            fl2.gravity = Gravity.TOP;
            fl2.leftMargin = (int) (52.0 * pos_scale);
            fl2.topMargin = (int) (img_height * 0.73);
            invite_text.setLayoutParams(fl2);

            // Added after the background ImageView, so it draws above it.
            layout.addView(invite_text);

            //登録ボタン
            ImageButton btn = new ImageButton(getActivity());
            btn.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Id 2 shows the "next" image, and the other ids reaching here show the install image;
            // it is scaled by the same factor as the background.
            if(member_id == 2){
                bmp = BitmapFactory.decodeResource(resource, R.drawable.member_btn_next);
            }else {
                bmp = BitmapFactory.decodeResource(resource, R.drawable.member_install_button);
            }
            if(scale != 1) {
                //端末幅に合わせて拡縮
                bmp = CommonMethod.img_resize(bmp,bmp.getWidth()*scale, bmp.getHeight()*scale);
            }
            btn.setImageBitmap(bmp);

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                btn.setBackgroundDrawable(null);
            }else {
                btn.setBackground(null);
            }

            FrameLayout.LayoutParams fl3 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Anchored bottom-left and lifted 48 × pos_scale from the bottom of member_frame.
            fl3.gravity = Gravity.BOTTOM | Gravity.LEFT;
            fl3.leftMargin = 0;
            fl3.bottomMargin = (int) (48 * pos_scale);
            btn.setLayoutParams(fl3);
            layout.addView(btn);

            //ボタンのリスナー定義
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Empty fields are never sent as empty strings: the transfer text becomes a
                    // single space and the invite code becomes "-".
                    Bundle bundle = new Bundle();

                    SpannableStringBuilder sb = (SpannableStringBuilder) move_text.getText();
                    String str = sb.toString();

                    if(str == null || str.equals("")){
                        str = " ";
                    }

                    bundle.putString("TRANSFER",str);

                    sb = (SpannableStringBuilder) invite_text.getText();
                    str = sb.toString();
                    if(str == null || str.equals("")){
                        str = "-";
                    }

                    bundle.putString("INVITE",str);

                    // Id 2 does not touch isRegist, so each tap sends again; other ids send once
                    // and then return on later taps until errorRegist runs.
                    if(member_id == 2){
                        bundle.putBoolean("ATTR_SET",true);

                    }else {
                        if(isRegist){
                            return;
                        }
                        isRegist = true;
                        bundle.putBoolean("ATTR_SET",false);
                    }

                    // The host receives the bundle under "member_regist" and reads TRANSFER,
                    // INVITE and ATTR_SET from it.
                    send_event(TAG, "member_regist", bundle);

                }
            });
        }catch (Exception e){
            // Any failure while building is only logged, so views added before it stay on screen.
            e.printStackTrace();
        }
    }

    /**
     * 属性情報登録/更新
     * */
    public void set_attr(){
        // Unlike set_attr_card, this form has no card-number row, so card_number stays null and
        // check_attr and getAttribute skip it.
        try {
            //アクティビティーを取得
            this.root = (RootActivityImpl) getActivity();
            resource = getActivity().getResources();

            ScrollView scroll = (ScrollView) root_view.findViewById(R.id.scrollView1);
            FrameLayout layout =(FrameLayout) scroll.findViewById(R.id.member_frame);

            // The frame gets a solid color, since the images here do not cover the whole page.
            layout.setBackgroundColor(Color.rgb(241, 240, 235));

            //ヘッダー
            Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.install_attribute_title);

            // The header image's width sets the scale for every image on this screen.
            float scale = this.root.getDEVICE_WIDTH() / bmp.getWidth();

            if (scale != 1) {
                //端末幅に合わせて拡縮
                bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * scale, bmp.getHeight() * scale);
            }

            float pos_scale = CommonMethod.setScaleSize(getActivity()) * scale;

            //背景を作成
            ImageView image = new ImageView(getActivity());
            image.setImageBitmap(bmp);
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            fl.gravity = Gravity.TOP;
            image.setLayoutParams(fl);
            layout.addView(image);

            // Vertical offset for the list image: the header height plus 30 × image scale. A
            // 300-pixel header at image scale 1.5 gives 345.
            int pos = (int)(bmp.getHeight() + 30 * this.root.getIMAGE_SCALE());

            //背景を作成
            bmp = BitmapFactory.decodeResource(resource, R.drawable.install_attribute_list);
            if(scale != 1) {
                //端末幅に合わせて拡縮
                bmp = CommonMethod.img_resize(bmp,bmp.getWidth()*scale, bmp.getHeight()*scale);
            }
            image = new ImageView(getActivity());
            image.setImageBitmap(bmp);
            fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // The list image sits below the header by that offset; both use MATCH_PARENT width.
            fl.topMargin = pos;
            image.setLayoutParams(fl);
            layout.addView(image);

            String title_txt = resource.getString(R.string.dialog_attribute_title);
            // The spinner shows app_data.gender_attr, and the listener indexes the same list, so
            // position maps straight to the label text.
            gender_spinner = CommonMethod.create_spinner(getActivity(), RootActivityImpl.app_data.gender_attr);
            gender_spinner.set_title(title_txt);

            AdapterView.OnItemSelectedListener itemListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // A selection counts only after a label tap. Clearing the flag first means the
                    // next non-tap callback is ignored.
                    if(isGenderClick){
                        isGenderClick = false;
                        String choice = RootActivityImpl.app_data.gender_attr.get(position);
                        gender.setText(choice);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };

            // The same listener is registered twice, once as the normal listener and once through
            // setOnItemSelectedEvenIfUnchangedListener.
            gender_spinner.setOnItemSelectedListener(itemListener);

            gender_spinner.setOnItemSelectedEvenIfUnchangedListener(itemListener);

            //フレームの位置を設定
            FrameLayout.LayoutParams rl;

            String hint = resource.getString(R.string.member_attribute_hint);
            //性別
            gender = new TextView(getActivity());
            gender.setTextColor(Color.rgb(61,49,28));
            gender.setHint(hint);
            gender.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            // This left padding is replaced later by right-only padding, once the layout params
            // are set.
            gender.setPadding(20,0,0,0);

            // A stored value fills the label up front, so a user who already has attributes passes
            // check_attr without choosing again.
            String gender_attr = RootActivityImpl.user_data.getUser_Gender();
            if(!gender_attr.isEmpty() && !gender_attr.equals(""))
            {
                gender.setText(gender_attr);
            }

            // The label is the visible control; it sets the tap flag and then opens the invisible
            // spinner behind it.
            gender.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isGenderClick = true;
                    gender_spinner.performClick();
                }
            });

            // Rows are placed as fractions of the device width, each 13.75% tall. On a 1080 width,
            // rows are 148 pixels high with tops at 382 for gender, 529 for age, 669 for attribute
            // 1 and 818 for attribute 2.
            rl = new FrameLayout.LayoutParams((int) this.root.getDEVICE_WIDTH(), (int) (this.root.getDEVICE_WIDTH() * 0.1375));
            rl.gravity = Gravity.RIGHT;
            rl.topMargin = (int)(this.root.getDEVICE_WIDTH() * 0.354);
            // The spinner is added before its label, so the label lies on top and takes the taps.
            gender_spinner.setVisibility(View.INVISIBLE);
            layout.addView(gender_spinner);
            gender.setLayoutParams(rl);
            // Right padding of 4.6% of the width keeps right-aligned text off the edge; on a 1080
            // width that is 49 pixels.
            gender.setPadding(0,0,(int) (this.root.getDEVICE_WIDTH() * 0.046),0);
            layout.addView(gender);

            //年代
            age_spinner = CommonMethod.create_spinner(getActivity(), RootActivityImpl.app_data.age_attr);
            age_spinner.set_title(title_txt);

            AdapterView.OnItemSelectedListener itemListener1 = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    if(isAgeClick){
                        isAgeClick = false;
                        String choice = RootActivityImpl.app_data.age_attr.get(position);
                        age.setText(choice);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };

            age_spinner.setOnItemSelectedListener(itemListener1);

            age_spinner.setOnItemSelectedEvenIfUnchangedListener(itemListener1);

            //年代
            age = new TextView(getActivity());
            age.setTextColor(Color.rgb(61,49,28));
            age.setHint(hint);
            age.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            age.setPadding(20,0,0,0);

            String age_attr = RootActivityImpl.user_data.getUser_Age();
            if(!age_attr.isEmpty() && !age_attr.equals(""))
            {
                age.setText(age_attr);
            }

            age.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isAgeClick = true;
                    age_spinner.performClick();
                }
            });

            rl = new FrameLayout.LayoutParams((int) this.root.getDEVICE_WIDTH(), (int) (this.root.getDEVICE_WIDTH() * 0.1375));
            rl.gravity = Gravity.RIGHT;
            rl.topMargin = (int)(this.root.getDEVICE_WIDTH() * 0.4905);
            age_spinner.setVisibility(View.INVISIBLE);
            layout.addView(age_spinner);
            age.setLayoutParams(rl);
            age.setPadding(0,0,(int) (this.root.getDEVICE_WIDTH() * 0.046),0);
            layout.addView(age);

            //属性１のタイトル
            TextView attr_title = new TextView(getActivity());
            // Titles are grey and two lines tall, so longer names wrap within the 23.03%-wide box
            // on the left of the row.
            attr_title.setTextColor(Color.rgb(187,187,187));
            attr_title.setGravity(Gravity.CENTER_VERTICAL);
            attr_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            attr_title.setLines(2);
            // The row title text comes from app_data.getApp_Property_Title1().
            String title = RootActivityImpl.app_data.getApp_Property_Title1();
            attr_title.setText(title);

            rl = new FrameLayout.LayoutParams((int) (this.root.getDEVICE_WIDTH() * 0.2303), (int) (this.root.getDEVICE_WIDTH() * 0.1375));
            rl.gravity = Gravity.LEFT;
            rl.leftMargin = (int)(this.root.getDEVICE_WIDTH() * 0.046);
            rl.topMargin = (int)(this.root.getDEVICE_WIDTH() * 0.62);
            attr_title.setLayoutParams(rl);
            layout.addView(attr_title);

            //属性１
            if(RootActivityImpl.app_data.getApp_Property_Choice1() != null) {
                attr1_spinner = CommonMethod.create_spinner(getActivity(), RootActivityImpl.app_data.getApp_Property_Choice1());
            }else{
                attr1_spinner = CommonMethod.create_spinner(getActivity(), new ArrayList<String>() );
            }

            attr1_spinner.set_title(title_txt);

            AdapterView.OnItemSelectedListener itemListener2 = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    if(isAttr1Click){
                        isAttr1Click = false;
                        //選択された表示名を取得
                        String choice = RootActivityImpl.app_data.getApp_Property_Choice1().get(position);
                        attr1.setText(choice);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };

            attr1_spinner.setOnItemSelectedListener(itemListener2);

            attr1_spinner.setOnItemSelectedEvenIfUnchangedListener(itemListener2);


            //属性１
            attr1 = new TextView(getActivity());
            attr1.setTextColor(Color.rgb(61,49,28));
            attr1.setHint(hint);
            attr1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            attr1.setPadding(20,0,0,0);

            String property1 = RootActivityImpl.user_data.getUser_Attr1();
            if(!property1.isEmpty() && !property1.equals(""))
            {
                attr1.setText(property1);
            }

            attr1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isAttr1Click = true;
                    attr1_spinner.performClick();
                }
            });

            // The full-width label spans the row, but its right-aligned text falls on the right,
            // clear of the title on the left.
            rl = new FrameLayout.LayoutParams((int) this.root.getDEVICE_WIDTH(), (int) (this.root.getDEVICE_WIDTH() * 0.1375));
            rl.gravity = Gravity.RIGHT;
            rl.topMargin = (int)(this.root.getDEVICE_WIDTH() * 0.62);
            // Added to member_frame while invisible so that performClick can still open it.
            attr1_spinner.setVisibility(View.INVISIBLE);
            layout.addView(attr1_spinner);
            attr1.setLayoutParams(rl);
            attr1.setPadding(0,0,(int) (this.root.getDEVICE_WIDTH() * 0.046),0);
            layout.addView(attr1);

            //属性２
            TextView attr_title1 = new TextView(getActivity());
            attr_title1.setTextColor(Color.rgb(187,187,187));
            attr_title1.setGravity(Gravity.CENTER_VERTICAL);
            attr_title1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            attr_title1.setLines(2);
            title = RootActivityImpl.app_data.getApp_Property_Title2();
            attr_title1.setText(title);

            rl = new FrameLayout.LayoutParams((int) (this.root.getDEVICE_WIDTH() * 0.2303), (int) (this.root.getDEVICE_WIDTH() * 0.1375));
            rl.gravity = Gravity.LEFT;
            rl.leftMargin = (int)(this.root.getDEVICE_WIDTH() * 0.046);
            rl.topMargin = (int)(this.root.getDEVICE_WIDTH() * 0.7575);
            attr_title1.setLayoutParams(rl);
            layout.addView(attr_title1);

            //属性２
            if(RootActivityImpl.app_data.getApp_Property_Choice2() != null) {
                attr2_spinner = CommonMethod.create_spinner(getActivity(), RootActivityImpl.app_data.getApp_Property_Choice2());
            }else{
                attr2_spinner = CommonMethod.create_spinner(getActivity(), new ArrayList<String>() );
            }
            attr2_spinner.set_title(title_txt);

            AdapterView.OnItemSelectedListener itemListener3 = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // Logs every selection, including the ones ignored for lack of a tap.
                    Log.d(TAG, "ItemSelected");
                    if(isAttr2Click){
                        isAttr2Click = false;
                        //選択された表示名を取得
                        String choice = RootActivityImpl.app_data.getApp_Property_Choice2().get(position);
                        attr2.setText(choice);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }


            };
            attr2_spinner.setOnItemSelectedListener(itemListener3);

            attr2_spinner.setOnItemSelectedEvenIfUnchangedListener(itemListener3);

            //属性２
            attr2 = new TextView(getActivity());
            attr2.setTextColor(Color.rgb(61,49,28));
            attr2.setHint(hint);
            attr2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            attr2.setPadding(20,0,0,0);

            String property2 = RootActivityImpl.user_data.getUser_Attr2();
            if(!property2.isEmpty() && !property2.equals(""))
            {
                attr2.setText(property2);
            }

            attr2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isAttr2Click = true;
                    attr2_spinner.performClick();
                }
            });

            // Unlike the other rows, this label is 54.7% of the width with a 4.6% right margin.
            rl = new FrameLayout.LayoutParams((int) (this.root.getDEVICE_WIDTH() * 0.547), (int) (this.root.getDEVICE_WIDTH() * 0.1375));
            rl.gravity = Gravity.RIGHT;
            rl.rightMargin = (int)(this.root.getDEVICE_WIDTH() * 0.046);
            rl.topMargin = (int)(this.root.getDEVICE_WIDTH() * 0.7575);
            attr2_spinner.setVisibility(View.INVISIBLE);
            layout.addView(attr2_spinner);
            attr2.setLayoutParams(rl);
            attr1.setPadding(0,0,(int) (this.root.getDEVICE_WIDTH() * 0.046),0);

            layout.addView(attr2);

            // Recomputed from the device width rather than added to the earlier offset. On a 1080
            // width with pos_scale 1.5, this gives 966 + 52 = 1018.
            pos = (int)(this.root.getDEVICE_WIDTH() * 0.895) + (int)(35 * pos_scale);

            //お気に入り機能が有効かチェック
            if(RootActivityImpl.app_data.getApp_Favorite_Use()) {
                //お気に入りフレームを追加
                FavoriteChangeFrame favorite = new FavoriteChangeFrame(getActivity());
                // Built only when favorites are on; change_favorite receives its toggles. Its top
                // is 0.895 × width + 55 × pos_scale, while pos counts 35 × pos_scale before the
                // frame and another 35 after it, so the button ends up 15 × pos_scale below the
                // frame's bottom.
                favorite.init_layout(root,true);
                favorite.setOnFavoriteChangeFrameCallbackListener(this);

                fl = new FrameLayout.LayoutParams((int) this.root.getDEVICE_WIDTH(), favorite.frame_height);
                fl.topMargin = (int)(this.root.getDEVICE_WIDTH() * 0.895) + (int)(55 * pos_scale);
                favorite.setLayoutParams(fl);

                layout.addView(favorite);


                pos = pos + favorite.frame_height + (int)(35 * pos_scale);

                //お気に入りが登録済みであれば、登録済みリストを作成
                if(RootActivityImpl.favorite_list.getFavorite_Ids() != null && RootActivityImpl.favorite_list.getFavorite_Ids().size() != 0){
                    // Seeding with the existing favorite ids lets check_favorite pass for a user
                    // who already has favorites; getRegist_Shop later skips those ids because they
                    // are in favorite_list.
                    favorite_regist.addAll(RootActivityImpl.favorite_list.getFavorite_Ids());
                }
            }

            //下部に配置
            ImageButton btn = new ImageButton(getActivity());
            btn.setScaleType(ImageView.ScaleType.CENTER_CROP);


                // The start image replaces the list bitmap in bmp and is scaled by the same
                // factor.
                bmp = BitmapFactory.decodeResource(resource, R.drawable.member_btn_start);

            if(scale != 1) {
                //端末幅に合わせて拡縮
                bmp = CommonMethod.img_resize(bmp,bmp.getWidth()*scale, bmp.getHeight()*scale);
            }
            btn.setImageBitmap(bmp);

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                btn.setBackgroundDrawable(null);
            }else {
                btn.setBackground(null);
            }

            // Placed from the top at pos, and its bottom margin leaves room under it at the end of
            // the scroll.
            fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fl.gravity = Gravity.TOP | Gravity.LEFT;
            fl.leftMargin = 0;
            fl.topMargin = pos;
            fl.bottomMargin = (int) (48 * pos_scale);
            btn.setLayoutParams(fl);
            layout.addView(btn);

            //ボタンのリスナー定義
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //属性が必須の場合は入力済みか確認
                    if(isRequire) {
                        // Validation runs only when attributes are required. A missing field, or
                        // an empty favorite_regist when favorites are on, sends "ATTR_ALERT" and
                        // returns before isRegist is touched, so the user can fix the form and tap
                        // again.
                        if (!check_attr()) {
                            send_event(TAG, "ATTR_ALERT", null);
                            return;
                        }else{
                            if(isFavorite){
                                if(!check_favorite()){
                                    send_event(TAG, "ATTR_ALERT", null);
                                    return;
                                }
                            }
                        }
                    }

                    // Once a request has been sent, later taps are ignored until errorRegist runs.
                    if(isRegist){
                        return;
                    }

                    isRegist = true;

                    // ATTR_REGIST tells the host whether a user ID already exists: true for any
                    // non-empty ID and false for null or empty.
                    Bundle bundle = new Bundle();

                    //ユーザーIDがあれば登録済み
                    if(root.user_data.getUser_ID() != null && !root.user_data.getUser_ID().equals("")) {
                        bundle.putBoolean("ATTR_REGIST",true);
                    }else{
                        bundle.putBoolean("ATTR_REGIST",false);
                    }

                    send_event(TAG, "member_regist", bundle);

                }
            });
        }catch (Exception e){
            // Build failures are only logged, so any rows added before the failure stay visible.
            e.printStackTrace();
        }

    }

    /**
     * 属性情報登録/更新
     * */
    public void set_attr_card(){

        // Same form as set_attr with a card-number row and image added above the attributes, which
        // pushes every attribute row further down.
        try {
            //アクティビティーを取得
            this.root = (RootActivityImpl) getActivity();
            resource = getActivity().getResources();

            ScrollView scroll = (ScrollView) root_view.findViewById(R.id.scrollView1);
            FrameLayout layout =(FrameLayout) scroll.findViewById(R.id.member_frame);

            layout.setBackgroundColor(Color.rgb(241, 240, 235));

            //ヘッダー
            Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.install_attribute_title);

            // As in set_attr, the header's width sets the scale used for every image here.
            float scale = this.root.getDEVICE_WIDTH() / bmp.getWidth();

            if(scale != 1) {
                //端末幅に合わせて拡縮
                bmp = CommonMethod.img_resize(bmp,bmp.getWidth()*scale, bmp.getHeight()*scale);
            }

            float pos_scale = CommonMethod.setScaleSize(getActivity()) * scale;

            //背景を作成
            ImageView image = new ImageView(getActivity());
            image.setImageBitmap(bmp);
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            fl.gravity = Gravity.TOP;
            image.setLayoutParams(fl);
            layout.addView(image);

            // Starts the running vertical offset below the header; it grows as each image is
            // stacked.
            int pos = (int)(bmp.getHeight() + 30 * this.root.getIMAGE_SCALE());

            //背景を作成
            bmp = BitmapFactory.decodeResource(resource, R.drawable.install_user_card);
            if(scale != 1) {
                //端末幅に合わせて拡縮
                bmp = CommonMethod.img_resize(bmp,bmp.getWidth()*scale, bmp.getHeight()*scale);
            }

            // Card image height after scaling; only the text watcher below reads it.
            int img_height = bmp.getHeight();

            image = new ImageView(getActivity());
            image.setImageBitmap(bmp);
            fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            fl.topMargin = pos;
            image.setLayoutParams(fl);
            layout.addView(image);

            String placeholder = resource.getString(R.string.member_cardnumber_hint);

            //会員証カード番号

            card_number = new EditText(getActivity());

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                card_number.setBackgroundDrawable(null);
            }else {
                card_number.setBackground(null);
            }
            card_number.bringToFront();
            // Number-only input, limited to 20 digits by the filter below, and shown right-aligned
            // against the right padding.
            card_number.setInputType(InputType.TYPE_CLASS_NUMBER);
            card_number.setTextSize((int) (13 * root.getIMAGE_SCALE()));
            card_number.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            card_number.setHint(placeholder);
            card_number.setEllipsize(TextUtils.TruncateAt.END);
            card_number.setSingleLine();
            // The hint uses the same dark color as entered text here, unlike the light grey hints
            // in set_layout.
            card_number.setHintTextColor(Color.rgb(61,49,28));
            card_number.setEnabled(true);
            card_number.setMaxLines(1);

            InputFilter[] inputFilter = {new InputFilter.LengthFilter(20)};
            card_number.setFilters(inputFilter);

            card_number.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));

            // A stored card number is shown at the larger size 32, the size the watcher uses for
            // non-empty text.
            if(root.user_data.getUser_Card_Number() != null && root.user_data.getUser_Card_Number().length() > 0) {
                card_number.setText(root.user_data.getUser_Card_Number());
                card_number.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                card_number.setTextSize((int) (32 * this.root.getIMAGE_SCALE()));
            }

            // Keeps the field right-aligned and switches the text size between 32 × image scale
            // when filled and 13 × image scale when empty.
            card_number.addTextChangedListener(new TextWatcher() {


                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    Log.d(TAG, "beforeTextChanged");
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    Log.d(TAG, "changed");
                }

                @Override
                public void afterTextChanged(Editable s) {

                    SpannableStringBuilder sb = (SpannableStringBuilder) card_number.getText();
                    String str = sb.toString();

                    //枠の位置
                    if(str != null && !str.equals("")) {
                        card_number.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        card_number.setTextSize((int) (32 * root.getIMAGE_SCALE()));
                        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int) (538 * pos_scale), ViewGroup.LayoutParams.WRAP_CONTENT);
                        fl.gravity = Gravity.TOP;
                        fl.leftMargin = (int) (52.0 * pos_scale);
                        fl.topMargin = (int) (img_height * 0.495);
                    }else{
                        card_number.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        card_number.setTextSize((int) (13 * root.getIMAGE_SCALE()));
                        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int) (538 * pos_scale), (int) (img_height * 0.0857));
                        fl.gravity = Gravity.TOP;
                        fl.leftMargin = (int) (52.0 * pos_scale);
                        fl.topMargin = (int) (img_height * 0.5);
                    }

                }
            });

            //オーバーレイ用枠
            FrameLayout.LayoutParams rl = new FrameLayout.LayoutParams((int) this.root.getDEVICE_WIDTH(), (int) (this.root.getDEVICE_WIDTH() * 0.1375));
            // The card row sits at 35.4% of the width, the spot the gender row takes in set_attr.
            rl.gravity = Gravity.RIGHT;
            rl.topMargin = (int)(this.root.getDEVICE_WIDTH() * 0.354);
            card_number.setLayoutParams(rl);
            card_number.setPadding(0,0,(int) (this.root.getDEVICE_WIDTH() * 0.046),0);
            layout.addView(card_number);

            // Moves the offset past the card image plus a 30 × image-scale gap. For example, 345 +
            // 400 + 45 = 790 for a 400-pixel card at image scale 1.5.
            pos += (int)(bmp.getHeight() + 30 * this.root.getIMAGE_SCALE());

            //背景を作成
            bmp = BitmapFactory.decodeResource(resource, R.drawable.install_attribute_list);

            // The alternate list image is used when root.meaca_flg is set.
            if(root.meaca_flg){
                bmp = BitmapFactory.decodeResource(resource, R.drawable.install_attribute_list_2);
            }

            if(scale != 1) {
                //端末幅に合わせて拡縮
                bmp = CommonMethod.img_resize(bmp,bmp.getWidth()*scale, bmp.getHeight()*scale);
            }
            image = new ImageView(getActivity());
            image.setImageBitmap(bmp);
            fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            fl.topMargin = pos;
            image.setLayoutParams(fl);
            layout.addView(image);

            String title_txt = resource.getString(R.string.dialog_attribute_title);
            // Gender row wired the same way as in set_attr: the tap flag gates the copy from
            // gender_attr into the label.
            gender_spinner = CommonMethod.create_spinner(getActivity(), RootActivityImpl.app_data.gender_attr);
            gender_spinner.set_title(title_txt);

            AdapterView.OnItemSelectedListener itemListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    if(isGenderClick){
                        isGenderClick = false;
                        String choice = RootActivityImpl.app_data.gender_attr.get(position);
                        gender.setText(choice);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };

            gender_spinner.setOnItemSelectedListener(itemListener);

            gender_spinner.setOnItemSelectedEvenIfUnchangedListener(itemListener);

            String hint = resource.getString(R.string.member_attribute_hint);
            //性別
            gender = new TextView(getActivity());
            gender.setTextColor(Color.rgb(61,49,28));
            gender.setHint(hint);
            gender.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            gender.setPadding(20,0,0,0);

            String gender_attr = RootActivityImpl.user_data.getUser_Gender();
            if(!gender_attr.isEmpty() && !gender_attr.equals(""))
            {
                gender.setText(gender_attr);
            }

            gender.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isGenderClick = true;
                    gender_spinner.performClick();
                }
            });

            //オーバーレイ用枠
            FrameLayout.LayoutParams rl1 = new FrameLayout.LayoutParams((int) this.root.getDEVICE_WIDTH(), (int) (this.root.getDEVICE_WIDTH() * 0.1375));
            rl1.gravity = Gravity.RIGHT;
            // Attribute rows here are lower than in set_attr. On a 1080 width, their tops are 714
            // for gender, 861 for age, 1001 for attribute 1 and 1150 for attribute 2.
            rl1.topMargin = (int)(this.root.getDEVICE_WIDTH() * 0.6615);
            gender_spinner.setVisibility(View.INVISIBLE);
            layout.addView(gender_spinner);
            gender.setLayoutParams(rl1);
            gender.setPadding(0,0,(int) (this.root.getDEVICE_WIDTH() * 0.046),0);

            layout.addView(gender);

            //年代

            age_spinner = CommonMethod.create_spinner(getActivity(), RootActivityImpl.app_data.age_attr);
            // Age row wired the same way, indexing app_data.age_attr.
            age_spinner.set_title(title_txt);

            AdapterView.OnItemSelectedListener itemListener1 = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    if(isAgeClick){
                        isAgeClick = false;
                        String choice = RootActivityImpl.app_data.age_attr.get(position);
                        age.setText(choice);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };

            age_spinner.setOnItemSelectedListener(itemListener1);

            age_spinner.setOnItemSelectedEvenIfUnchangedListener(itemListener1);

            //年代
            age = new TextView(getActivity());
            age.setTextColor(Color.rgb(61,49,28));
            age.setHint(hint);
            age.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            age.setPadding(20,0,0,0);

            // Fills the label with the stored age when it is not empty.
            String age_attr = RootActivityImpl.user_data.getUser_Age();
            if(!age_attr.isEmpty() && !age_attr.equals(""))
            {
                age.setText(age_attr);
            }

            age.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isAgeClick = true;
                    age_spinner.performClick();
                }
            });

            //オーバーレイ用枠
            FrameLayout.LayoutParams rl2 = new FrameLayout.LayoutParams((int) this.root.getDEVICE_WIDTH(), (int) (this.root.getDEVICE_WIDTH() * 0.1375));
            rl2.gravity = Gravity.RIGHT;
            rl2.topMargin = (int)(this.root.getDEVICE_WIDTH() * 0.798);
            age_spinner.setVisibility(View.INVISIBLE);
            layout.addView(age_spinner);
            age.setLayoutParams(rl2);
            age.setPadding(0,0,(int) (this.root.getDEVICE_WIDTH() * 0.046),0);
            layout.addView(age);

            //属性１のタイトル
            TextView attr_title = new TextView(getActivity());
            attr_title.setTextColor(Color.rgb(187,187,187));
            attr_title.setGravity(Gravity.CENTER_VERTICAL);

            attr_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            attr_title.setLines(2);


            // The title and choices for attribute 1 come from app_data, as in set_attr.
            String title = RootActivityImpl.app_data.getApp_Property_Title1();
            attr_title.setText(title);

            rl = new FrameLayout.LayoutParams((int) (this.root.getDEVICE_WIDTH() * 0.2303), (int) (this.root.getDEVICE_WIDTH() * 0.1375));
            rl.gravity = Gravity.LEFT;
            rl.leftMargin = (int)(this.root.getDEVICE_WIDTH() * 0.046);
            rl.topMargin = (int)(this.root.getDEVICE_WIDTH() * 0.9275);
            attr_title.setLayoutParams(rl);

            layout.addView(attr_title);

            //属性１
            if(RootActivityImpl.app_data.getApp_Property_Choice1() != null) {
                attr1_spinner = CommonMethod.create_spinner(getActivity(), RootActivityImpl.app_data.getApp_Property_Choice1());
            }else{
                attr1_spinner = CommonMethod.create_spinner(getActivity(), new ArrayList<String>() );
            }

            attr1_spinner.set_title(title_txt);

            AdapterView.OnItemSelectedListener itemListener2 = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    if(isAttr1Click){
                        isAttr1Click = false;
                        //選択された表示名を取得
                        String choice = RootActivityImpl.app_data.getApp_Property_Choice1().get(position);
                        attr1.setText(choice);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            };

            // Same listener registered twice, as for the other rows.
            attr1_spinner.setOnItemSelectedListener(itemListener2);

            attr1_spinner.setOnItemSelectedEvenIfUnchangedListener(itemListener2);

            //属性１
            attr1 = new TextView(getActivity());
            attr1.setTextColor(Color.rgb(61,49,28));
            attr1.setHint(hint);
            attr1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            attr1.setPadding(20,0,0,0);

            String property1 = RootActivityImpl.user_data.getUser_Attr1();
            if(!property1.isEmpty() && !property1.equals(""))
            {
                attr1.setText(property1);
            }

            attr1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isAttr1Click = true;
                    attr1_spinner.performClick();
                }
            });

            //オーバーレイ用枠
            FrameLayout.LayoutParams rl3 = new FrameLayout.LayoutParams((int) this.root.getDEVICE_WIDTH(), (int) (this.root.getDEVICE_WIDTH() * 0.1375));
            rl3.gravity = Gravity.RIGHT;
            // Same top as the attribute-1 title, so title and value share one row.
            rl3.topMargin = (int)(this.root.getDEVICE_WIDTH() * 0.9275);
            attr1_spinner.setVisibility(View.INVISIBLE);
            layout.addView(attr1_spinner);
            attr1.setLayoutParams(rl3);
            attr1.setPadding(0,0,(int) (this.root.getDEVICE_WIDTH() * 0.046),0);
            layout.addView(attr1);

            //属性２
            TextView attr_title1 = new TextView(getActivity());
            attr_title1.setTextColor(Color.rgb(187,187,187));
            attr_title1.setGravity(Gravity.CENTER_VERTICAL);

            attr_title1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            attr_title1.setLines(2);


            // Title for attribute 2, shown in the left column of its row.
            title = RootActivityImpl.app_data.getApp_Property_Title2();
            attr_title1.setText(title);

            //オーバーレイ用枠
            FrameLayout.LayoutParams rl4 = new FrameLayout.LayoutParams((int) (this.root.getDEVICE_WIDTH() * 0.2303), (int) (this.root.getDEVICE_WIDTH() * 0.1375));
            rl4.gravity = Gravity.LEFT;
            rl4.leftMargin = (int)(this.root.getDEVICE_WIDTH() * 0.046);
            rl4.topMargin = (int)(this.root.getDEVICE_WIDTH() * 1.065);
            attr_title1.setLayoutParams(rl4);

            layout.addView(attr_title1);

            //属性２
            if(RootActivityImpl.app_data.getApp_Property_Choice2() != null) {
                // Built on an empty list when no choice list is configured.
                attr2_spinner = CommonMethod.create_spinner(getActivity(), RootActivityImpl.app_data.getApp_Property_Choice2());
            }else{
                attr2_spinner = CommonMethod.create_spinner(getActivity(), new ArrayList<String>() );
            }
            attr2_spinner.set_title(title_txt);

            AdapterView.OnItemSelectedListener itemListener3 = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    Log.d(TAG, "ItemSelected");
                    if(isAttr2Click){
                        isAttr2Click = false;
                        //選択された表示名を取得
                        String choice = RootActivityImpl.app_data.getApp_Property_Choice2().get(position);
                        attr2.setText(choice);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }


            };
            // Same listener registered twice, as for the other rows.
            attr2_spinner.setOnItemSelectedListener(itemListener3);

            attr2_spinner.setOnItemSelectedEvenIfUnchangedListener(itemListener3);

            //属性２
            attr2 = new TextView(getActivity());
            attr2.setTextColor(Color.rgb(61,49,28));
            attr2.setHint(hint);
            attr2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            attr2.setPadding(20,0,0,0);

            String property2 = RootActivityImpl.user_data.getUser_Attr2();
            // Fills the attribute-2 label with the stored value when there is one.
            if(!property2.isEmpty() && !property2.equals(""))
            {
                attr2.setText(property2);
            }

            attr2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isAttr2Click = true;
                    attr2_spinner.performClick();
                }
            });

            //オーバーレイ用枠
            FrameLayout.LayoutParams rl5 = new FrameLayout.LayoutParams((int) (this.root.getDEVICE_WIDTH() * 0.547), (int) (this.root.getDEVICE_WIDTH() * 0.1375));
            // Narrower right-side box for attribute 2, as in set_attr.
            rl5.gravity = Gravity.RIGHT;
            rl5.rightMargin = (int)(this.root.getDEVICE_WIDTH() * 0.046);
            rl5.topMargin = (int)(this.root.getDEVICE_WIDTH() * 1.065);
            attr2_spinner.setVisibility(View.INVISIBLE);
            layout.addView(attr2_spinner);
            attr2.setLayoutParams(rl5);
            attr1.setPadding(0,0,(int) (this.root.getDEVICE_WIDTH() * 0.046),0);

            layout.addView(attr2);

            // Moves the offset past the list image and another gap, so the favorite frame or the
            // button comes after it.
            pos += (int)(bmp.getHeight() + 30 * this.root.getIMAGE_SCALE());

            //お気に入り機能が有効かチェック
            if(RootActivityImpl.app_data.getApp_Favorite_Use()) {
                //お気に入りフレームを追加
                FavoriteChangeFrame favorite = new FavoriteChangeFrame(getActivity());
                favorite.init_layout(root,true);
                favorite.setOnFavoriteChangeFrameCallbackListener(this);

                fl = new FrameLayout.LayoutParams((int) this.root.getDEVICE_WIDTH(), favorite.frame_height);
                // Unlike set_attr, the frame goes at the running offset rather than at a fixed
                // fraction of the width.
                fl.topMargin = pos;
                favorite.setLayoutParams(fl);

                layout.addView(favorite);


                pos = pos + favorite.frame_height + (int)(35 * pos_scale);

                //お気に入りが登録済みであれば、登録済みリストを作成
                if(RootActivityImpl.favorite_list.getFavorite_Ids() != null && RootActivityImpl.favorite_list.getFavorite_Ids().size() != 0){
                    // Seeds the queue with existing favorites so check_favorite passes for users
                    // who already have some.
                    favorite_regist.addAll(RootActivityImpl.favorite_list.getFavorite_Ids());
                }
            }

            //下部に配置
            ImageButton btn = new ImageButton(getActivity());
            btn.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // The start image is scaled by the header's factor like the rest of the screen.
            bmp = BitmapFactory.decodeResource(resource, R.drawable.member_btn_start);

            if(scale != 1) {
                //端末幅に合わせて拡縮
                bmp = CommonMethod.img_resize(bmp,bmp.getWidth()*scale, bmp.getHeight()*scale);
            }
            btn.setImageBitmap(bmp);

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                btn.setBackgroundDrawable(null);
            }else {
                btn.setBackground(null);
            }

            // Placed from the top at the final offset, and its bottom margin leaves room under it
            // at the end of the scroll.
            fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fl.gravity = Gravity.TOP | Gravity.LEFT;
            fl.leftMargin = 0;
            fl.topMargin = pos;
            fl.bottomMargin = (int) (48 * pos_scale);
            btn.setLayoutParams(fl);
            layout.addView(btn);

            //ボタンのリスナー定義
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //属性が必須の場合は入力済みか確認
                    if(isRequire) {
                        // Same validation as set_attr; here check_attr also requires the
                        // card-number field to be filled.
                        if (!check_attr()) {
                            send_event(TAG, "ATTR_ALERT", null);
                            return;
                        }else{
                            if(isFavorite){
                                if(!check_favorite()){
                                    send_event(TAG, "ATTR_ALERT", null);
                                    return;
                                }
                            }
                        }
                    }

                    // Once a request has been sent, later taps are ignored until errorRegist
                    // resets the guard.
                    if(isRegist){
                        return;
                    }

                    isRegist = true;

                    Bundle bundle = new Bundle();

                    //ユーザーIDがあれば登録済み
                    if(root.user_data.getUser_ID() != null && !root.user_data.getUser_ID().equals("")) {
                        bundle.putBoolean("ATTR_REGIST",true);
                    }else{
                        bundle.putBoolean("ATTR_REGIST",false);
                    }

                    send_event(TAG, "member_regist", bundle);

                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 会員証を表示
     * */
    public void set_member(){

        // Unlike the form screens, sizes here come from the activity's window and image scales
        // rather than a bitmap's fit to the device width.
        float pos_scale = root.getWINDOW_SCALE() *  root.getIMAGE_SCALE();

        ScrollView scroll = (ScrollView)root_view.findViewById(R.id.scrollView1);
        FrameLayout layout =(FrameLayout) scroll.findViewById(R.id.member_frame);

        // Picks the card art from the stamp rank. Without root.meaca_flg, an unlisted rank keeps
        // member_user_id; with the flag, an unlisted rank falls back to member_card. For example,
        // "gold" without the flag gives member_member_gold.
        int rank_id = R.drawable.member_user_id;
        String rank = root.user_data.getUser_StampRank();

        //会員種別によってIMGを変更
        if(!root.meaca_flg) {
            if (rank.equals("bronze")) {
                rank_id = R.drawable.member_member_bronze;
            } else if (rank.equals("silver")) {
                rank_id = R.drawable.member_member_silver;
            } else if (rank.equals("gold")) {
                rank_id = R.drawable.member_member_gold;

            } else if (rank.equals("platinum")) {
                rank_id = R.drawable.member_member_platinum;
            }
        }else {

            if(rank.equals("bronze")){
                rank_id = R.drawable.member_card_bronze;
            }else if(rank.equals("silver")){
                rank_id = R.drawable.member_card_silver;
            }else if(rank.equals("gold")){
                rank_id = R.drawable.member_card_gold;

            }else if(rank.equals("platinum")){
                rank_id = R.drawable.member_card_platinum;
            }else{
                rank_id = R.drawable.member_card;
            }

        }

        // Uses the resources taken in onCreate, since this path does not refresh them.
        Bitmap bmp = BitmapFactory.decodeResource(resource, rank_id);
        // Scaled by the image scale rather than fitted to the device width.
        if(root.getIMAGE_SCALE() != 1) {
            //画像倍率に合わせて拡縮
            bmp = CommonMethod.img_resize(bmp,bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight()*root.getIMAGE_SCALE());
        }
        ImageView image = new ImageView(getActivity());
        image.setImageBitmap(bmp);
        layout.addView(image);

        TextView text = new TextView(getActivity());
        // The input type only affects how the text is treated; this TextView is not editable.
        text.setInputType(InputType.TYPE_CLASS_TEXT);
        text.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/OSP-DIN.ttf"));

        // Size 70 × image scale, truncated to an int.
        text.setTextSize((int)(70 * root.getIMAGE_SCALE()));
        text.setTextColor(Color.BLACK);
        text.setGravity(Gravity.CENTER);

        // The user ID is parsed as an integer and zero-padded to seven digits: "42" becomes
        // "0000042", and an eight-digit ID keeps all eight digits.
        String d = String.format("%1$07d", Integer.valueOf(root.user_data.getUser_ID()));
        text.setText(d);

        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centered at the bottom of member_frame, raised by 22.5% of the card height and shifted
        // by the left margin; a 600-pixel card gives a 135-pixel bottom margin.
        fl.gravity = Gravity.BOTTOM | Gravity.CENTER;
        fl.bottomMargin = (int) (bmp.getHeight()*0.225);
        fl.leftMargin = (int) (90 * pos_scale);

        text.setLayoutParams(fl);
        layout.addView(text);

    }

    /**
     * Only stores the value in isInvite.
     */
    public void setInvite(boolean param){
        isInvite = param;
    }

    /**
     * テキスト変更後
     * @param s 文字列
     */
    public void afterTextChanged(Editable s) {

    }

    /**
     *　テキスト変更前
     * @param s 文字列
     * @param start　入力開始位置
     * @param count　入力文字数
     * @param after　入力後の文字数
     */
    public void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {
    }

    /**
     * テキスト入力中
     * @param s 文字列
     * @param start　入力開始位置
     * @param before　入力前の文字量
     * @param count　入力した文字数
     */
    public void onTextChanged(CharSequence s, int start,
                              int before, int count) {

    }

    /**
     * 登録失敗時に再登録を許可
     */
    public void errorRegist(){
        // Called after a failed request so the next tap on a form button can send "member_regist"
        // again.
        isRegist = false;
    }

    /**
     * CL用転送文言取得
     * @return　転送文言
     */
    public String getTransfer(){
        // Returns the same value the registration button sends: a single space when the field is
        // empty. move_text exists only after set_layout has run.
        SpannableStringBuilder sb = (SpannableStringBuilder) move_text.getText();
        String str = sb.toString();

        if(str == null || str.equals("")){
            str = " ";
        }

        return str;
    }

    /**
     * 招待コード取得
     * @return　招待コード
     */
    public String getIntroduce(){
        // An empty invite code comes back as a single space, while the button's bundle sends "-"
        // for the same case.
        SpannableStringBuilder sb = (SpannableStringBuilder) invite_text.getText();
        String str = sb.toString();
        if(str == null || str.equals("")){
            str = " ";
        }

        return str;
    }

    /**
     * 招待コードを消去
     */
    public void invite_clear(){
        // Posted to the main looper so any thread may call it; the field is emptied and disabled
        // so no further code can be typed.
        Handler handler =
                new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                invite_text.setText("");
                invite_text.setEnabled(false);
            }
        });
    }

    /**
     * 属性選択完了を確認
     * @return　属性選択完了
     */
    private boolean check_attr(){
        // Checks the card number (when that row exists), then gender, age, attribute 1 and
        // attribute 2, returning false at the first empty one. Fields that were never built are
        // null and skipped, so a screen without them passes.
        Log.d(TAG,"check_attr");
        //会員証カード番号
        if(card_number != null) {
            SpannableStringBuilder sb = (SpannableStringBuilder) card_number.getText();
            String str = sb.toString();
            if(str == null || str.equals("")){
                Log.d(TAG,"false");
                return false;
            }
            Log.d(TAG,"true");
        }
        //性別
        if(gender != null) {
            String str = gender.getText().toString();
            if(str == null || str.equals("")){
                Log.d(TAG,"false");
                return false;
            }
            Log.d(TAG,"true");
        }

        //年代
        if(age != null) {
            String str = age.getText().toString();
            if(str == null || str.equals("")){
                return false;
            }
        }

        //属性１
        if(attr1 != null) {
            String str = attr1.getText().toString();
            if(str == null || str.equals("")){
                return false;
            }
        }


        //属性２
        if(attr2 != null) {
            String str = attr2.getText().toString();
            if(str == null || str.equals("")){
                return false;
            }
        }

        return true;
    }

    /**
     * Builds a query fragment in which each non-empty field adds "&name=value" with the text as
     * shown. For example, card "123" and age "A" with the rest empty give
     * "&membership_number=123&age=A", or "&card_number=123&age=A" for the app ids handled below.
     */
    public String getAttribute(){
        String params = "";
        //会員証カード番号
        if(card_number != null) {
            SpannableStringBuilder sb = (SpannableStringBuilder) card_number.getText();
            String str = sb.toString();
            if(str != null && !str.equals("")){

                //アプリが旧MEACAアプリか調べる
                String apps_id = getActivity().getResources().getString(R.string.pallet_app_id);
                if (apps_id.equals(root.OLD_MEACA[0]) || apps_id.equals(root.OLD_MEACA[1]) ) {
                    params = "&card_number=" + str;
                }else {
                    params = "&membership_number=" + str;
                }
            }
        }
        //性別
        if(gender != null) {
            String str = gender.getText().toString();
            if(str != null && !str.equals("")){
                // This and the later appends use +=, so their order fixes the order of the
                // parameters.
                params += "&gender=" + str;
            }
        }

        //年代
        if(age != null) {
            String str = age.getText().toString();
            if(str != null && !str.equals("")){
                params += "&age=" + str;
            }
        }

        //属性１
        if(attr1 != null) {
            String str = attr1.getText().toString();
            if(str != null && !str.equals("")){
                params += "&property_param1=" + str;
            }
        }

        //属性２
        if(attr2 != null) {
            String str = attr2.getText().toString();
            if(str != null && !str.equals("")){
                params += "&property_param2=" + str;
            }
        }

        // The full string is logged before it is returned.
        Log.d(TAG,params);

        return params;
    }

    private boolean check_favorite(){
        // Passes whenever the queue holds any id, including ids seeded from existing favorites; a
        // user who unregisters all of them fails the check.
        if(favorite_regist == null || favorite_regist.size() == 0)
        {
            return false;
        }else{
            return true;
        }
    }

    /**
     * お気に入り登録対象の店舗IDを取得
     * @return　shops_id
     */
    public String getRegist_Shop(){
        // Takes the head of the queue on each call and returns it as a string only if
        // favorite_list does not already hold it; otherwise it returns null while more ids may
        // remain, so existRegist_Shop is the test for "more to do". For example, queue [5, 9] with
        // favorites [5] gives null first, then "9".
        String shops_id = null;

            //選択したお気に入り取得
            if (favorite_regist.size() != 0) {

                // Unboxes the Integer; remove(0) then drops the head by index.
                int id = favorite_regist.get(0);
                favorite_regist.remove(0);
                //対象の存在をチェック
                if (RootActivityImpl.favorite_list.getFavorite_Ids() != null && RootActivityImpl.favorite_list.getFavorite_Ids().size() != 0) {
                    //存在していないIDのみを取得
                    if (!RootActivityImpl.favorite_list.getFavorite_Ids().contains(id)) {
                        shops_id = String.valueOf(id);
                    }
                } else {
                    shops_id = String.valueOf(id);
                }
            }

        return shops_id;
    }

    /**
     * True while ids remain, even ones getRegist_Shop will turn into null because they are already
     * favorites.
     */
    public boolean existRegist_Shop(){
        return favorite_regist.size() > 0;
    }

    /**
     * しおり解除対象の店舗IDを取得
     * @return　shops_id 解除対象店舗ID
     */
    public String getDelete_Shop(){
        // Removes and returns the head of the delete queue as a string, or null once the queue is
        // empty.
        String shops_id = null;

        if(favorite_delete.size() != 0){

            int id = favorite_delete.get(0);
            favorite_delete.remove(0);
            shops_id = String.valueOf(id);

        }

        return shops_id;
    }

    /**
     * True while ids remain to be handed out by getDelete_Shop.
     */
    public boolean existDelete_Shop(){
        return favorite_delete.size() > 0;
    }

    /**
     * しおりボタンクリックリスナー
     * @param bundle　対応店舗ID、しおり解除/登録種別
     */
    @Override
    public void change_favorite(Bundle bundle) {

        // This local isRegist is the bundle's register-or-unregister flag and hides the field that
        // guards sending.
        boolean isRegist = bundle.getBoolean("FAVORITE_REGIST");
        int shop_id = bundle.getInt("FAVORITE_ID");

        Log.d(TAG,"shop_id " + String.valueOf(shop_id));

        if(isRegist){
            // Registering cancels a pending delete for the same shop. The index is looked up first
            // because remove(int) removes by position, and passing the shop id there would remove
            // the wrong entry.
            if(favorite_delete.contains(shop_id)){
                int i = favorite_delete.indexOf(shop_id);
                favorite_delete.remove(i);

            }
            //既に存在しないかチェック

            if(!(RootActivityImpl.favorite_list.getFavorite_Ids() != null && RootActivityImpl.favorite_list.getFavorite_Ids().size() != 0 &&
                    RootActivityImpl.favorite_list.getFavorite_Ids().contains(shop_id))) {

                // Queued only when favorite_list does not hold the shop; the two branches together
                // add the id only when it is not already queued, so repeated taps do not duplicate
                // it.
                if (favorite_regist.size() != 0 && !favorite_regist.contains(shop_id)) {
                    favorite_regist.add(shop_id);
                } else if (favorite_regist.size() == 0) {
                    favorite_regist.add(shop_id);
                }
            }
        }else {
            // Only shops already in favorite_list are queued for deletion, without duplicates;
            // unregistering a shop that was merely queued just drops it from favorite_regist
            // below.
            if(RootActivityImpl.favorite_list.getFavorite_Ids() != null && RootActivityImpl.favorite_list.getFavorite_Ids().size() != 0 &&
                    RootActivityImpl.favorite_list.getFavorite_Ids().contains(shop_id)) {
                if (favorite_delete.size() != 0 && !favorite_delete.contains(shop_id)) {
                    favorite_delete.add(shop_id);
                } else if (favorite_delete.size() == 0) {
                    favorite_delete.add(shop_id);
                }

            }

            // Also removes seeded ids. For example, with favorites [5] and a seeded queue [5],
            // unregistering 5 leaves delete [5] and regist [], and check_favorite then fails.
            if(favorite_regist.contains(shop_id)){
                int i = favorite_regist.indexOf(shop_id);
                favorite_regist.remove(i);
            }
        }

    }
}
