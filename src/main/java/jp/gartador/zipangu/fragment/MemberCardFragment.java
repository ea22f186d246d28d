/*
 * Builds the member card screen for the member id passed in the arguments. onCreate shows the
 * loading spinner. onCreateView inflates the layout and starts a thread that waits 400 ms, then
 * posts set_layout and the spinner hide to the main thread. set_layout adds the card image, an
 * editable card number field and a reissue button in code. root_view is shared with the posted
 * task and with onDestroy, and tells whether the screen still exists. Pressing Enter in the card
 * field saves a non-empty number to the user data and sends an update event.
 */
package jp.gartador.zipangu.fragment;

import android.content.Context;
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.RootActivityImpl;
import jp.gartador.zipangu.common.custom_layout.CustomSpinner;
import jp.gartador.zipangu.common.fragment.AbstractCommonFragment;
import jp.gartador.zipangu.common.method.CommonMethod;

/**
 * As a Runnable, run() is the delayed layout builder started from onCreateView. The TextWatcher
 * methods at the end of the class are empty; the card field uses its own anonymous watcher.
 */
public class MemberCardFragment extends AbstractCommonFragment implements TextWatcher, Runnable{

    // rootページクラス
    RootActivityImpl root;
    /**
     * Taken in onCreate and used by set_layout to decode the bitmaps and read the hint string.
     */
    Resources resource;

    private boolean isInvite;
    boolean isUse = false;
    boolean isRequire = false;
    private boolean isRegist = false;
    /**
     * Non-null only between inflation in onCreateView and onDestroy. The posted layout task checks
     * it so it does not build into a destroyed screen.
     */
    RelativeLayout root_view;
    /**
     * Read from the MEMBER_ID argument in onCreate, which gives 0 if the key is absent. onResume
     * compares it with 1 to choose the navigation buttons.
     */
    int member_id;
    /**
     * card_number is created in set_layout; its listeners read it back through this field rather
     * than through their view argument.
     */
    EditText card_number, move_text, invite_text;
    // 性別　選択
    TextView gender;
    CustomSpinner gender_spinner;
    boolean isGenderClick = false;
    // 年齢　選択
    TextView age;
    CustomSpinner age_spinner;
    boolean isAgeClick = false;
    TextView attr1;
    CustomSpinner attr1_spinner;
    boolean isAttr1Click = false;
    TextView attr2;
    CustomSpinner attr2_spinner;
    boolean isAttr2Click = false;

    // お気に入り表示
    ArrayList<Integer> favorite_regist = new ArrayList<>();
    ArrayList<Integer> favorite_delete = new ArrayList<>();
    boolean isFavorite = false;

    // onCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // tagに自分のクラス名をセット
        TAG = "MemberCardFragment";

        // ビューが無いとき実行（復元時も実行する）
        if (savedInstanceState == null || root_view == null) {
            // 親のActivityを取得
            root = (RootActivityImpl) getActivity();

            // The spinner shown below stays visible until the posted task in run() hides it.
            resource = getActivity().getResources();

            // ローディング開始
            root.show_spinner(true);

            // member_id
            member_id = getArguments().getInt("MEMBER_ID");

        }
    }

    // onCreateView
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // ビューが無いとき実行（復元時も実行する）
        if (savedInstanceState == null || root_view == null) {
            // inflate layout
            root_view = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_member_card, null);
            // The view only gets its background here; its contents are added later by set_layout,
            // after the delay.
            root_view.setBackgroundColor(Color.rgb(243, 240, 235));

            // The thread exists only to wait. All view work is posted back to the main looper in
            // run(), because views must be touched on the UI thread.
            Thread thread = new Thread(this);
            thread.start();
        }

        // On a restore where root_view is still set, the same view is returned and no new thread
        // starts, so set_layout does not add its children a second time.
        return root_view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // root is assigned only inside onCreate's guarded block, so it is checked before use.
        if (root != null) {

            root.move_end();
            root.pre_fragment = 1;

            // ナビゲーション表示
            if(root.fragment_navigation != null){

                // The same code is passed as both icon and action: member 1 gets left 0 and right
                // 2, any other id gets left 3 and right 4.
                if (member_id == 1) {
                    root.fragment_navigation.set_left(0);
                    root.fragment_navigation.set_left_action(0);
                    root.fragment_navigation.set_right(2);
                    root.fragment_navigation.set_right_action(2);
                } else {
                    root.fragment_navigation.set_left(3);
                    root.fragment_navigation.set_left_action(3);
                    root.fragment_navigation.set_right(4);
                    root.fragment_navigation.set_right_action(4);
                }
            }

            // フッター表示
            if(root.fragment_footer != null) {
                //footer reset
                root.fragment_footer.reset_state();
                // The footer state is reset first and then the footer is hidden for this screen.
                root.show_footer(false);
            }
        }
    }

    @Override
    public void onDestroy() {

        // Setting root_view to null makes a still-pending posted task return early instead of
        // calling set_layout.
        if (root_view != null) {
            // すべての子要素削除
            root_view.removeAllViews();
            root_view = null;
        }

        super.onDestroy();
    }

    @Override
    public void run() {
        try {
            // If the sleep throws, the catch below only logs it, so nothing is posted: set_layout
            // never runs and the spinner is not hidden from here.
            Thread.sleep(400);

            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The page was closed during the wait, so only the spinner is hidden.
                    if (root_view == null || getActivity() == null) { root.show_spinner(false); return; }    //待機中にページが閉じられた

                    // レイアウト設定
                    set_layout();

                    // ローディング終了
                    root.show_spinner(false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // レイアウトセット
    public void set_layout() {

        // Scale for fixed margins. For example, a window scale of 1.5 and an image scale of 2 give
        // 3.0, so the 50-unit margins become 150 px.
        float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();

        // ScrollView
        ScrollView scroll = (ScrollView) root_view.findViewById(R.id.scrollView1);

        // レイアウト取得
        LinearLayout layout = (LinearLayout) scroll.findViewById(R.id.member_card_frame);

        // 背景画像をセット
        Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.member_card_mv);
        // Resizing happens only when the image scale differs from 1. At a scale of 0.5, a 640×400
        // bitmap becomes 320×200.
        if (root.getIMAGE_SCALE() != 1) {
            bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
        }
        ImageView image = new ImageView(getActivity());
        image.setImageBitmap(bmp);
        LinearLayout.LayoutParams image_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        image.setLayoutParams(image_params);
        // Children are added to the LinearLayout in order: header image, card frame, then the
        // reissue button.
        layout.addView(image);

        //--------------- カード番号 ------------//
        FrameLayout frame = new FrameLayout(getActivity());
        // 背景画像をセット
        bmp = BitmapFactory.decodeResource(resource, R.drawable.member_card_number);
        if (root.getIMAGE_SCALE() != 1) {
            bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
        }
        ImageView image1 = new ImageView(getActivity());
        image1.setImageBitmap(bmp);
        LinearLayout.LayoutParams frame_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Vertical spacing around the card frame follows pos_scale, not device width.
        frame_params.topMargin = (int)(50.0f * pos_scale);
        frame_params.bottomMargin = (int)(50.0f * pos_scale);
        frame.setLayoutParams(frame_params);
        frame.addView(image1);

        // カード番号編集
        String placeholder = resource.getString(R.string.member_cardnumber_hint);
        // The field has no background, so it sits transparently over the card image in the same
        // FrameLayout.
        card_number = new EditText(getActivity());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            card_number.setBackgroundDrawable(null);
        } else {
            card_number.setBackground(null);
        }
        card_number.bringToFront();
        card_number.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Size 13 is used while the hint shows and 32 once text exists. At an image scale of 1.5
        // these give 19 (19.5 truncated) and 48.
        card_number.setTextSize((int) (13 * root.getIMAGE_SCALE()));
        card_number.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        card_number.setHint(placeholder);
        card_number.setEllipsize(TextUtils.TruncateAt.END);
        card_number.setSingleLine();
        card_number.setHintTextColor(Color.rgb(61, 49, 28));
        card_number.setEnabled(true);
        card_number.setMaxLines(1);
        // Input is limited to 20 characters, and only digits through the number input type.
        int maxLength = 20;
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(maxLength);
        card_number.setFilters(filters);
        card_number.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));

        // カード番号がすでに存在する場合、カードをセット
        if (root.user_data.getUser_Card_Number() != null && root.user_data.getUser_Card_Number().length() > 0) {
            card_number.setText(root.user_data.getUser_Card_Number());
            card_number.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            card_number.setTextSize((int) (32 * root.getIMAGE_SCALE()));
        }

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

                // Switches between the large text size and the small hint size as the field fills
                // or empties; gravity stays right-aligned either way.
                SpannableStringBuilder sb = (SpannableStringBuilder) card_number.getText();
                String str = sb.toString();

                if (str != null && !str.equals("")) {
                    card_number.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    card_number.setTextSize((int) (32 * root.getIMAGE_SCALE()));
                } else {
                    card_number.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    card_number.setTextSize((int) (13 * root.getIMAGE_SCALE()));
                }
            }
        });

        card_number.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Enter closes the soft keyboard before the number is handled.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    SpannableStringBuilder sb = (SpannableStringBuilder) card_number.getText();
                    String str = sb.toString();

                    // カード番号をセット
                    if (str != null && !str.equals("")) {
                        // Only a non-empty entry replaces the stored number and triggers the
                        // update_card_number event.
                        root.user_data.setUser_Card_Number(str);
                        send_event(TAG, "update_card_number", null);
                    } else {
                        // An empty entry puts the stored number back rather than clearing it.
                        card_number.setText(root.user_data.getUser_Card_Number());
                        card_number.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        card_number.setTextSize((int)(32 * root.getIMAGE_SCALE()));
                    }

                    // Returning true consumes the Enter key down, so its default handling does not
                    // run.
                    return true;
                }
                return false;
            }
        });


        // Sizes follow device width. At 1080 px the field is 167 px tall (167.9 truncated), with a
        // 167 px top margin (167.4) and 49 px right padding (49.68).
        FrameLayout.LayoutParams card_params = new FrameLayout.LayoutParams((int)root.getDEVICE_WIDTH(), (int)(root.getDEVICE_WIDTH() * 0.1555));
        card_params.gravity = Gravity.RIGHT;
        card_params.topMargin = (int)(root.getDEVICE_WIDTH() * 0.155);

        card_number.setLayoutParams(card_params);
        card_number.setPadding(0, 0, (int)(root.getDEVICE_WIDTH() * 0.046), 0);

        frame.addView(card_number);
        layout.addView(frame);
        //---------------EndCard------------------------//

        //------カード再発行------//
        final ImageButton btn = new ImageButton(getActivity());
        btn.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // 画像をセット
        bmp = BitmapFactory.decodeResource(resource, R.drawable.btn_card_number);
        if (root.getIMAGE_SCALE() != 1) {
            bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
        }

        btn.setImageBitmap(bmp);

        // 画像設定
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            btn.setBackgroundDrawable(null);
        }else{
            btn.setBackground(null);
        }

        LinearLayout.LayoutParams btn_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        // Bottom and left gravity within the vertical LinearLayout. The bottom margin uses
        // pos_scale, like the card frame.
        btn_params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        btn_params.leftMargin = 0;
        btn_params.bottomMargin =(int) (48.0f * pos_scale);
        btn.setLayoutParams(btn_params);

        layout.addView(btn);

        //------ボタン------//
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the button asks the base fragment to move to the move_member page.
                move_page("move_member");
            }
        });
    }

    /**
     * Card field changes go to the anonymous watcher in set_layout. These interface methods do
     * nothing.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
