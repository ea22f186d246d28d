/*
 * Builds the app's top screen: a swipeable image pager with a row of page dots, and below it five
 * themed buttons laid out as two on top and three underneath. Their shapes, colours, images and
 * positions all come from the root activity's theme object. onCreateView inflates the layout once
 * and starts a thread that only posts do_layout back to the main looper, so the views are built on
 * the UI thread after the view is returned. Each button plays one shared animation, then asks the
 * fragment listener to change page. The pager and the page dots keep each other in step in both
 * directions.
 */
package jp.gartador.zipangu.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.RootActivityImpl;
import jp.gartador.zipangu.common.fragment.AbstractCommonFragment;
import jp.gartador.zipangu.common.method.CommonMethod;
import jp.gartador.zipangu.common.method.CustomPagerAdapter;
import jp.gartador.zipangu.common.method.PageControl;
import jp.gartador.zipangu.data.AppData;
import jp.gartador.zipangu.data.ThemaData;

/**
 * Holds the inflated root_view across repeated onCreateView calls so the built screen is reused
 * instead of rebuilt. Also implements Runnable so that it can be handed to the worker thread
 * started in onCreateView. The button fields are created in create_button_area and must exist
 * before set_button_action and set_base_layout dereference them.
 */
public class TopFragment extends AbstractCommonFragment implements PageControl.OnPageControlListener,Runnable {

    //インフレートするview
	RelativeLayout root_view;
    //アプリケーションルート
    RootActivityImpl root;
    //リソースハンドラ
    Resources resource;
    //pager
    private ViewPager _viewpager = null;
    //pager_fadapter
    private CustomPagerAdapter _pagerAdapter;
    //ページコントロール
    private PageControl control;
    //各ボタンオブジェクト
    private Button btn_top_left,btn_top_right,btn_bottom_left,btn_bottom_center,btn_bottom_right;
    //アニメーションのための引数
    Animation animation;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, "onAttach");
    }

    /**
     * Caches the root activity, cast to RootActivityImpl, and its Resources. It also assigns TAG,
     * so every log call from this point on uses "TopFragment".
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //TAG
        TAG = "TopFragment";

        //ルートアクティビティの参照を取得
        root = (RootActivityImpl) getActivity();

        //リソースハンドラの取得
        resource = getActivity().getResources();
    }

    /**
     * Returns the same RelativeLayout on every call once it has been built. A restored fragment
     * whose theme is not yet loaded gets null, because the layout code reads root.thema
     * throughout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // Without a container there is nowhere to attach the view, so no view is built and the
        // fragment has no UI.
        if (container == null) return null;

        //ビューが生成済みなら既存のビューを使う
        if (root_view != null) {
            // A view that was returned earlier may still be attached to its old parent. Android
            // throws when a view that already has a parent is added again, so it is detached
            // first.
            ViewGroup parent = (ViewGroup)root_view.getParent();
            if (parent != null) {
                parent.removeView(root_view);
            }

        //初回起動時のみ構成
        }else{

            //新規作成時、または復元時でテーマを読み込み済みなら構成（読み込み前は組めない）
            if (savedInstanceState == null || (root_view == null && root.thema != null)) {
                // Inside this else branch root_view is already null, so the deciding condition is
                // whether the fragment is new or root.thema has been loaded. Inflating with a null
                // parent leaves attachment to the fragment manager.
                root_view = (RelativeLayout) getActivity().getLayoutInflater().inflate(
                        R.layout.fragment_top, null);

                // One Animation instance is shared by all five buttons. It is loaded here, before
                // the layout thread starts, so it exists by the time any click listener reads it.
                animation = AnimationUtils
                        .loadAnimation(getActivity(), R.anim.top_btn_anim);

                //レイアウト用のスレッドを作成して実行
                Thread thread = new Thread(this);
                // The thread's run only posts to the main looper. The main thread is still inside
                // onCreateView at this point, so do_layout cannot run before this method has
                // returned root_view.
                thread.start();
            }
        }

        // This is null when neither the reuse branch nor the build branch ran, for example on a
        // restore before the theme is ready.
        return root_view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    /**
     * Runs on every resume, including a return from another page, so the shared root state is
     * reset each time this screen becomes visible again. The navigation and footer parts are only
     * touched when those fragments exist.
     */
    @Override
    public void onResume() {
        super.onResume();

        if( root != null ){
            // Clears the guide flag and resets pre_fragment to 0 on the root activity each time
            // this screen resumes.
            root.isFirstGuide = false;
            root.move_end();
            root.pre_fragment = 0;

            //Navigation
            if( root.fragment_navigation != null ){
                // Sets the value 0 for the left and right items and for their actions on the
                // navigation fragment.
                root.fragment_navigation.set_left(0);
                root.fragment_navigation.set_left_action(0);
                root.fragment_navigation.set_right(0);
                root.fragment_navigation.set_right_action(0);
            }
            //Footer
            if( root.fragment_footer != null ){
                // Shows the footer and marks its item 0 as selected whenever this screen resumes.
                root.show_footer(true);
                root.fragment_footer.set_selected(0);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
    }

    /**
     * boot_app is static, so clearing it here affects every later instance and every reader of
     * RootActivityImpl, not just this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        //アプリの初回起動フラグを落とす
        RootActivityImpl.boot_app = false;

        Log.d(TAG, "onDestroy");
    }

    /**
     * Runs on the worker thread started in onCreateView. Views may only be touched on the UI
     * thread, so all real work is posted to the main looper. The try block covers only the post;
     * exceptions thrown later inside do_layout happen on the main thread and are not caught here.
     */
    @Override
    public void run() {
        try {

            // A Handler bound to the main looper queues the runnable behind whatever the UI thread
            // is currently doing.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(
                    new Runnable() {
                        public void run() {


                            // The spinner is hidden and the screen name is sent only after the
                            // whole layout has been built. If do_layout throws, neither of these
                            // steps happens.
                            do_layout();

                            //スピナーを消す
                            root.show_spinner(false);

                            //ga送信
                            root.send_ga_screen(getActivity().getString(R.string.ga_top));
                        }
                    }
            );

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The order of these calls matters. create_button_area creates the Button objects that
     * set_button_action and set_base_layout use. set_base_layout also clears the main_frame
     * background, which overrides the white set in create_page_control.
     */
    private void do_layout(){
        //画像部分の枠を作成
        create_image_area();

        //画像のページコントロールを作成
        create_page_control();

        //各種ボタンを作成
        create_button_area();

        //ボタンのアクションを設定
        set_button_action();

        //背景など、画面全体のレイアウトを設定する
        set_base_layout();
    }

    //画像部分の枠を作成
    private void create_image_area(){
        // pos_scale is the product of the window scale and the image scale. Fixed design numbers
        // such as 540, 480 and 510 are multiplied by it to get pixels; for example, with pos_scale
        // 1.5 the pager is (int)(540*1.5) = 810 px tall.
        float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();

        ScrollView mainSV = (ScrollView) root_view.findViewById(R.id.scrollView1);
        FrameLayout main_frame = (FrameLayout) mainSV.findViewById(R.id.top_frame);
        _viewpager = (ViewPager)main_frame.findViewById(R.id.viewPager);
        // The pager spans the full width and is 540 design units high. Other elements of
        // main_frame are placed with top margins measured against this height.
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int)(540*pos_scale));
        _viewpager.setLayoutParams(fl);

        //トップ画像
        try{
            _pagerAdapter = new CustomPagerAdapter(getActivity());
            // Each top image with a positive ID becomes one pager page, in list order.
            for( AppData.TopImage _top_image: root.app_data.getTop_Images_Data()){
                // IDs of zero or below are skipped, so an entry like that produces no page.
                if(_top_image.getTop_Image_ID()<=0)continue;
                _pagerAdapter.add(_top_image.getTop_Image_ID());
            }
            // The adapter is attached only after it has been fully filled. If building it throws,
            // the pager keeps no adapter and its visibility is left unchanged.
            _viewpager.setAdapter(_pagerAdapter);
            // The listener moves the page dot whenever the user swipes, which is one half of the
            // two-way link with page_selected.
            _viewpager.setOnPageChangeListener(pageListener);
            _viewpager.setVisibility(View.VISIBLE);
        }catch(Exception e){
            // A failure while building the pager is only printed, and the rest of do_layout still
            // runs.
            e.printStackTrace();
        }
    }

    //画像のページコントロールを作成
    private void create_page_control(){
        // Adds a PageControl to main_frame as an overlay on the lower part of the pager.
        float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();

        ScrollView mainSV = (ScrollView) root_view.findViewById(R.id.scrollView1);
        FrameLayout main_frame = (FrameLayout) mainSV.findViewById(R.id.top_frame);
        // This white background is cleared again in set_base_layout, which do_layout calls later.
        main_frame.setBackgroundColor(Color.WHITE);

        // The control reports taps back through page_selected because this fragment is registered
        // as its listener.
        control = new PageControl(getActivity());
        control.setOnPageControlListener(this);

        // A theme colour of 0 is treated as unset, so the PageControl keeps its own default
        // colour.
        if( root.thema.PAGE_CONTROL_COLOR != 0 )
            control.setPageControlSelectedColor(root.thema.PAGE_CONTROL_COLOR);

        if( root.thema.PAGE_NON_ACTIVE_CONTROL_COLOR != 0 )
            control.setPageControlColor(root.thema.PAGE_NON_ACTIVE_CONTROL_COLOR);

        // The dot count is the size of the full top-image list, including entries that
        // create_image_area skipped. Dots and pages therefore line up only when every ID is
        // positive.
        int size = root.app_data.getTop_Images_Data().size();
        for(int i=0;i<size;i++){
            control.setPageControl();
        }
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        //上に寄せてマージンをとる
        fl.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        // 480 of the pager's 540 design units puts the top of the dots 60 units above the pager's
        // bottom edge. With pos_scale 2 that is a margin of 960 px.
        fl.topMargin = (int) (480 * pos_scale);

        control.setLayoutParams(fl);

        // The control is added after the pager, so in the FrameLayout it is drawn on top of the
        // images.
        main_frame.addView(control);
    }

    //各種ボタンのデータ設定
    private void create_button_area(){
        // Creates the five buttons and chooses their parent. With a full-width frame or a clear
        // background, they go into a separate button_frame. Otherwise they go straight into
        // main_frame, where set_base_layout gives each of them its own top margin.
        float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();

        //ボタンをまとめる枠を作成
        ScrollView mainSV = (ScrollView) root_view.findViewById(R.id.scrollView1);
        FrameLayout main_frame = (FrameLayout) mainSV.findViewById(R.id.top_frame);

        //オブジェクト生成
        btn_top_left = new Button(getActivity());
        btn_top_right = new Button(getActivity());
        btn_bottom_left = new Button(getActivity());
        btn_bottom_center = new Button(getActivity());
        btn_bottom_right = new Button(getActivity());

        // With FULL_WIDTH or CLEAR_COLOR, all five buttons share this one frame. set_base_layout
        // then positions them relative to button_frame rather than main_frame.
        FrameLayout button_frame = new FrameLayout(getActivity());

        //すべての色枠がつながっているor背景なし
        if(root.thema.BTN_FRAME_PATTERN==ThemaData.TOP_BTN_FRAME_PATTERN.FULL_WIDTH
                || root.thema.BTN_BG_PATTERN == ThemaData.TOP_BTN_BG_PATTERN.CLEAR_COLOR
                ){

            //ボタン配置
            button_frame.addView(btn_top_left);
            button_frame.addView(btn_top_right);
            button_frame.addView(btn_bottom_left);
            button_frame.addView(btn_bottom_center);
            button_frame.addView(btn_bottom_right);

            //背景をつける
            if(root.thema.BTN_BG != 0) {
                // A theme value of 0 means no background resource, and the frame is left without
                // one.
                button_frame.setBackgroundResource(root.thema.BTN_BG);
            }

            //レイアウトを取得
            //上ボタンのマージン計算
            int margin_top 		= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,50,getActivity().getResources().getDisplayMetrics());
            // The bottom margin is 48 dp, or 58 dp when the background pattern is CLEAR_COLOR.
            int margin_bottom 	= CommonMethod.dip2px(getActivity(), 48);
            if( root.thema.BTN_BG_PATTERN == ThemaData.TOP_BTN_BG_PATTERN.CLEAR_COLOR)
                margin_bottom 	= CommonMethod.dip2px(getActivity(), 58);

            // The frame is as wide as the device and device width times BTN_BG_FRAME tall. For
            // example, a width of 1080 with BTN_BG_FRAME 0.8 gives 1080 by 864.
            FrameLayout.LayoutParams bg_lp
                    = new FrameLayout.LayoutParams((int)root.getDEVICE_WIDTH(), (int)(root.getDEVICE_WIDTH()* root.thema.BTN_BG_FRAME));
            bg_lp.gravity = Gravity.TOP;
            // A top margin of 510 design units starts the button frame 30 units above the pager's
            // 540-unit bottom edge, so the two overlap slightly.
            bg_lp.topMargin = (int) (510*pos_scale);
            bg_lp.bottomMargin = margin_bottom;
            button_frame.setLayoutParams(bg_lp);

            // The frame is added after the pager and dots, so where they overlap it is drawn above
            // them.
            main_frame.addView(button_frame);
        }else{
            //各ボタンをフレームに配置
            main_frame.addView(btn_top_left);
            // In this branch each button is a direct child of main_frame. Every layout branch in
            // set_base_layout that handles this case therefore adds the 510 * pos_scale pager
            // offset to the buttons' own top margins.
            main_frame.addView(btn_top_right);
            main_frame.addView(btn_bottom_left);
            main_frame.addView(btn_bottom_center);
            main_frame.addView(btn_bottom_right);
        }
    }

    //背景画像を設定
    private void set_base_layout(){
        // Applies the screen background, the button background style, the button images and text,
        // and finally the size and position of each button. All of these choices come from
        // root.thema.
        float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();

        //背景を設定
        ScrollView mainSV = (ScrollView) root_view.findViewById(R.id.scrollView1);
        FrameLayout main_frame = (FrameLayout) mainSV.findViewById(R.id.top_frame);

        //背景を消す
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ){
            // setBackground exists only from API 16 (JELLY_BEAN), so older devices use the
            // deprecated setBackgroundDrawable. The same split is repeated for every background
            // set below.
            mainSV.setBackgroundDrawable(null);
            main_frame.setBackgroundDrawable(null);
        } else {
            mainSV.setBackground(null);
            main_frame.setBackground(null);
        }

        // The checks run in priority order: solid colour, then background resource, then tiled
        // pattern. A non-zero value selects that option, and if all three are 0 root_view keeps
        // its layout background.
        if(root.thema.APP_COLOR != 0) {
            Log.v(TAG, "app_color");
            root_view.setBackgroundColor(root.thema.APP_COLOR);
        }else if(root.thema.APP_BG != 0){
            Log.v(TAG, "app_BG");
            root_view.setBackgroundResource(root.thema.APP_BG);
        }else if(root.thema.APP_PATTERN != 0){
            Log.v(TAG, "app_pattern");
            //get Bitmap of pattern resource
            //Bitmap
            Bitmap bmp = BitmapFactory.decodeResource(resource, root.thema.APP_PATTERN);
            // The pattern bitmap is wrapped in a BitmapDrawable so that it can be repeated in both
            // directions across the whole root view.
            BitmapDrawable tile = new BitmapDrawable(resource, bmp);
            // mutate gives this drawable its own state, so changing its tile mode does not affect
            // other drawables built from the same resource.
            tile.mutate();
            tile.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ){
                root_view.setBackgroundDrawable(tile);
            } else {
                root_view.setBackground(tile);
            }
        }

        //各ボタンのスタイルを変更
        switch (root.thema.BTN_BG_PATTERN){
            // Chooses the button background style. The cases that touch buttons individually
            // always write all five buttons.
            case USE_IMG_BORDER:
                //ボタンに付与するボーダーカラー
                int borderColor = 0;
                if( root.thema.BTN_BORDER_COLOR  != 0  ) {
                    borderColor = root.thema.BTN_BORDER_COLOR;
                }

                // This case has no break, so execution falls through into USE_IMG. The background
                // set here is replaced straight away by BTN_TOP_LEFT_BG, and the final result is
                // the same as USE_IMG.
                btn_top_left.setBackgroundResource(R.drawable.button_border);

            // Each button takes its own background resource from the theme.
            case USE_IMG:
                btn_top_left.setBackgroundResource(root.thema.BTN_TOP_LEFT_BG);
                btn_top_right.setBackgroundResource(root.thema.BTN_TOP_RIGHT_BG);
                btn_bottom_left.setBackgroundResource(root.thema.BTN_BOTTOM_LEFT_BG);
                btn_bottom_center.setBackgroundResource(root.thema.BTN_BOTTOM_CENTER_BG);
                btn_bottom_right.setBackgroundResource(root.thema.BTN_BOTTOM_RIGHT_BG);
                break;
            case USE_COLOR:

                //Layer差し替えで色枠変更可

                //color
                if( root.thema.BTN_FRAME_RADIUS == 0 ){
                    // A radius of 0 selects top_border; any other radius selects button_border.
                    // Both are cast to LayerDrawable below, so both resources must be layer lists
                    // that contain a layer with id button_color.
                    btn_top_left.setBackgroundResource(R.drawable.top_border);
                }else{//round
                    btn_top_left.setBackgroundResource(R.drawable.button_border);
                }
                // Only the button_color layer is swapped for a solid ColorDrawable, which keeps
                // the resource's other layers, such as its border. The same pattern repeats for
                // the remaining four buttons.
                LayerDrawable top_left_layer = (LayerDrawable)btn_top_left.getBackground();
                top_left_layer.setDrawableByLayerId(R.id.button_color, new ColorDrawable(root.thema.BTN_TOP_LEFT_COLOR));
                top_left_layer.invalidateSelf();

                //color
                if( root.thema.BTN_FRAME_RADIUS == 0 ){
                    btn_top_right.setBackgroundResource(R.drawable.top_border);
                }else{//round
                    btn_top_right.setBackgroundResource(R.drawable.button_border);
                }
                LayerDrawable top_right_layer = (LayerDrawable)btn_top_right.getBackground();
                top_right_layer.setDrawableByLayerId(R.id.button_color, new ColorDrawable(root.thema.BTN_TOP_RIGHT_COLOR));
                top_right_layer.invalidateSelf();

                //color
                if( root.thema.BTN_FRAME_RADIUS == 0 ){
                    btn_bottom_left.setBackgroundResource(R.drawable.top_border);
                }else{//round
                    btn_bottom_left.setBackgroundResource(R.drawable.button_border);
                }
                LayerDrawable bottom_left_layer = (LayerDrawable)btn_bottom_left.getBackground();
                bottom_left_layer.setDrawableByLayerId(R.id.button_color, new ColorDrawable(root.thema.BTN_BOTTOM_LEFT_COLOR));
                bottom_left_layer.invalidateSelf();

                //color
                if( root.thema.BTN_FRAME_RADIUS == 0 ){
                    btn_bottom_center.setBackgroundResource(R.drawable.top_border);
                }else{//round
                    btn_bottom_center.setBackgroundResource(R.drawable.button_border);
                }
                LayerDrawable bottom_center_layer = (LayerDrawable)btn_bottom_center.getBackground();
                bottom_center_layer.setDrawableByLayerId(R.id.button_color, new ColorDrawable(root.thema.BTN_BOTTOM_CENTER_COLOR));
                bottom_center_layer.invalidateSelf();

                //color
                if( root.thema.BTN_FRAME_RADIUS == 0 ){
                    btn_bottom_right.setBackgroundResource(R.drawable.top_border);
                }else{//round
                    btn_bottom_right.setBackgroundResource(R.drawable.button_border);
                }
                LayerDrawable bottom_right_layer = (LayerDrawable)btn_bottom_right.getBackground();
                bottom_right_layer.setDrawableByLayerId(R.id.button_color, new ColorDrawable(root.thema.BTN_BOTTOM_RIGHT_COLOR));
                bottom_right_layer.invalidateSelf();

                break;

            // With FULL_WIDTH the buttons get no background at all, so button_frame's BTN_BG shows
            // through them as one continuous area. With other frame patterns each button gets its
            // own fill.
            case USE_COLOR_NO_BORDER:
                //color
                //最上段の場合には、すべてボーダー無しであり、それぞれの背景が連結とみなす。
                //枠がなく、かつフレーム幅が「フルデバイス幅」の場合だけ
                if(root.thema.BTN_FRAME_PATTERN==ThemaData.TOP_BTN_FRAME_PATTERN.FULL_WIDTH){

                    if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ){
                        btn_top_left.setBackgroundDrawable(null);
                        btn_top_right.setBackgroundDrawable(null);
                        btn_bottom_left.setBackgroundDrawable(null);
                        btn_bottom_center.setBackgroundDrawable(null);
                        btn_bottom_right.setBackgroundDrawable(null);
                    } else {
                        btn_top_left.setBackground(null);
                        btn_top_right.setBackground(null);
                        btn_bottom_left.setBackground(null);
                        btn_bottom_center.setBackground(null);
                        btn_bottom_right.setBackground(null);
                    }
                }else{

                    // A radius of 0 gives plain rectangular colour fills; any other radius builds
                    // rounded shapes.
                    if( root.thema.BTN_FRAME_RADIUS == 0 ){

                        btn_top_left.setBackgroundColor(root.thema.BTN_TOP_LEFT_COLOR);
                        btn_top_right.setBackgroundColor(root.thema.BTN_TOP_RIGHT_COLOR);
                        btn_bottom_left.setBackgroundColor(root.thema.BTN_BOTTOM_LEFT_COLOR);
                        btn_bottom_center.setBackgroundColor(root.thema.BTN_BOTTOM_CENTER_COLOR);
                        btn_bottom_right.setBackgroundColor(root.thema.BTN_BOTTOM_RIGHT_COLOR);

                    }else{//round

                        // The radius is cast to int before it is used as the rounding for all four
                        // outer corners.
                        int curveRadius = (int)root.thema.BTN_FRAME_RADIUS;

                        // ボタンボーダー情報
                        float outR[] = new float[] {
                                curveRadius, curveRadius,      // 左上の角を丸くする
                                curveRadius, curveRadius,      // 右上の角を丸くする
                                curveRadius, curveRadius,       // 左下の角を丸くする
                                curveRadius, curveRadius        // 右下の角を丸くする
                        };

                        // RoundRectShape uses inner radii only when an inset rectangle is given.
                        // The inset passed below is null, so these values have no effect and each
                        // shape is a filled rounded rectangle.
                        float inR[] = new float[] {
                                1, 1,
                                0, 0,
                                1, 1,
                                0, 0
                        };

                        // Each button gets its own ShapeDrawable so that it can carry its own
                        // paint colour.
                        ShapeDrawable sdTopLeft = new ShapeDrawable(new RoundRectShape(outR, null, inR));
                        sdTopLeft.getPaint().setColor(root.thema.BTN_TOP_LEFT_COLOR);

                        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ){
                            btn_top_left.setBackgroundDrawable(sdTopLeft);
                        } else {
                            btn_top_left.setBackground(sdTopLeft);
                        }


                        ShapeDrawable sdTopRight = new ShapeDrawable(new RoundRectShape(outR, null, inR));
                        sdTopRight.getPaint().setColor(root.thema.BTN_TOP_RIGHT_COLOR);
                        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ){
                            btn_top_right.setBackgroundDrawable(sdTopRight);
                        } else {
                            btn_top_right.setBackground(sdTopRight);
                        }


                        ShapeDrawable sdBottomLeft = new ShapeDrawable(new RoundRectShape(outR, null, inR));
                        sdBottomLeft.getPaint().setColor(root.thema.BTN_BOTTOM_LEFT_COLOR);
                        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ){
                            btn_bottom_left.setBackgroundDrawable(sdBottomLeft);
                        } else {
                            btn_bottom_left.setBackground(sdBottomLeft);
                        }


                        ShapeDrawable sdBottomCenter = new ShapeDrawable(new RoundRectShape(outR, null, inR));
                        sdBottomCenter.getPaint().setColor(root.thema.BTN_BOTTOM_CENTER_COLOR);
                        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ){
                            btn_bottom_center.setBackgroundDrawable(sdBottomCenter);
                        } else {
                            btn_bottom_center.setBackground(sdBottomCenter);
                        }


                        ShapeDrawable sdBottomRight = new ShapeDrawable(new RoundRectShape(outR, null, inR));
                        sdBottomRight.getPaint().setColor(root.thema.BTN_BOTTOM_RIGHT_COLOR);
                        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ){
                            btn_bottom_right.setBackgroundDrawable(sdBottomRight);
                        } else {
                            btn_bottom_right.setBackground(sdBottomRight);
                        }
                    }
                }

                break;
            // With a radius of 0, each button gets a plain colour fill. Otherwise each button gets
            // a colour layer covered by a rounded ring drawn in BTN_BORDER_COLOR.
            case USE_COLOR_NO_SHADOW:
                //color
                //枠がなく、かつフレーム幅が「一部」の場合

                if( root.thema.BTN_FRAME_RADIUS == 0 ){

                    btn_top_left.setBackgroundColor(root.thema.BTN_TOP_LEFT_COLOR);
                    btn_top_right.setBackgroundColor(root.thema.BTN_TOP_RIGHT_COLOR);
                    btn_bottom_left.setBackgroundColor(root.thema.BTN_BOTTOM_LEFT_COLOR);
                    btn_bottom_center.setBackgroundColor(root.thema.BTN_BOTTOM_CENTER_COLOR);
                    btn_bottom_right.setBackgroundColor(root.thema.BTN_BOTTOM_RIGHT_COLOR);

                }else{//round

                    // width is the thickness of the ring drawn in the border colour.
                    int curveRadius = (int)root.thema.BTN_FRAME_RADIUS;
                    int width = (int)root.thema.BTN_FRAME_WIDTH;

                    // ボタンボーダー情報
                    float outR[] = new float[] {
                            curveRadius, curveRadius,      // 左上の角を丸くする
                            curveRadius, curveRadius,      // 右上の角を丸くする
                            curveRadius, curveRadius,       // 左下の角を丸くする
                            curveRadius, curveRadius        // 右下の角を丸くする
                    };

                    // The inset is width pixels on each side, so the ring's hole starts width
                    // pixels inside the outer edge. For example, a width of 4 leaves a 4 px band
                    // in the border colour.
                    RectF rectF = new RectF(width, width, width, width);

                    float inR[] = new float[] {
                            curveRadius, curveRadius,      // 左上の角を丸くする
                            curveRadius, curveRadius,      // 右上の角を丸くする
                            curveRadius, curveRadius,       // 左下の角を丸くする
                            curveRadius, curveRadius        // 右下の角を丸くする
                    };

                    // The loop index maps to one button each: 0 top left, 1 top right, 2 bottom
                    // left, 3 bottom center, 4 bottom right. Each one is paired with its theme
                    // colour.
                    for(int i = 0;i < 5;i++){

                        Button btn = null;
                        int color = 0;
                        switch(i){
                            case 0:
                                btn = btn_top_left;
                                color = root.thema.BTN_TOP_LEFT_COLOR;
                                break;
                            case 1:
                                btn = btn_top_right;
                                color = root.thema.BTN_TOP_RIGHT_COLOR;
                                break;
                            case 2:
                                btn = btn_bottom_left;
                                color = root.thema.BTN_BOTTOM_LEFT_COLOR;
                                break;
                            case 3:
                                btn = btn_bottom_center;
                                color = root.thema.BTN_BOTTOM_CENTER_COLOR;
                                break;
                            case 4:
                                btn = btn_bottom_right;
                                color = root.thema.BTN_BOTTOM_RIGHT_COLOR;
                                break;
                        }

                        // The ring is painted in the theme border colour. Its inner corners use
                        // the same radius as its outer corners.
                        ShapeDrawable shadowShape = new ShapeDrawable(new RoundRectShape(outR, rectF, inR));
                        shadowShape.getPaint().setColor(root.thema.BTN_BORDER_COLOR);

                        ColorDrawable colorDrawable = new ColorDrawable(color);

                        // Create a layer
                        Drawable layer[] = {colorDrawable, shadowShape};
                        // Layer order sets the drawing order: the colour fill is drawn first and
                        // the ring is drawn over it.
                        LayerDrawable drawable = new LayerDrawable(layer);

                        //if support
                        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ){
                            btn.setBackgroundDrawable(drawable);
                        } else {
                            btn.setBackground(drawable);
                        }
                    }
                }
                break;
            // Transparent backgrounds let the button_frame background, set in create_button_area
            // for this pattern, show behind the buttons.
            case CLEAR_COLOR:
                btn_top_left.setBackgroundColor(Color.TRANSPARENT);
                btn_top_right.setBackgroundColor(Color.TRANSPARENT);
                btn_bottom_left.setBackgroundColor(Color.TRANSPARENT);
                btn_bottom_center.setBackgroundColor(Color.TRANSPARENT);
                btn_bottom_right.setBackgroundColor(Color.TRANSPARENT);
                break;
        }

        //ボタンの画像およびレイアウト調整

        //上段
        //bitmap画像読み込み場合に、サイズオプション
        BitmapFactory.Options op = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeResource returns no bitmap and only fills op.outWidth
        // and op.outHeight. The sizes below are derived from the device width rather than from op.
        op.inJustDecodeBounds = true;
        op.inDensity = getResources().getDisplayMetrics().densityDpi;
        op.inScaled = true;
        op.inSampleSize = 1;
        // Only the image bounds are read by this call; no pixels are decoded.
        BitmapFactory.decodeResource(resource, root.thema.BTN_TOP_LEFT_IMG, op);

        //テキストのサイズ
        int btn_top_lt_txt_size = (int)(11*root.getIMAGE_SCALE());

        //画像の幅
        int top_left_stamp_img_width = (int)(root.getDEVICE_WIDTH()*0.234);
        //画像の高さ
        int top_left_stamp_img_height = (int)(top_left_stamp_img_width*0.79);
        //画像上マージン
        int top_vertical_top_margin = (int)(top_left_stamp_img_height * 0.16 + top_left_stamp_img_height * root.thema.BTN_TOP_IMG_SHIFT_Y);
        //ボタンと画像のマージン
        int top_vertical_img_margine = (int)(top_left_stamp_img_height * 0.2 + top_left_stamp_img_height * root.thema.BTN_TOP_IMG_SHIFT_Y);
        //画像左右マージン
        int top_left_right_padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,root.thema.BTN_TOP_IMG_SHIFT_Y,getActivity().getResources().getDisplayMetrics());
        //テキストマージン
        int top_left_bottom_padding = (int)(15*root.getIMAGE_SCALE());

        // The top-row image is 0.234 of the device width, and its height is 0.79 of that width.
        // For a width of 1080 with shift 0, the image is 252 by 199, placed with a top offset of
        // (int)31.84 = 31 and an image-to-text gap of (int)39.8 = 39.
        Drawable btn_top_left_image = resource.getDrawable(root.thema.BTN_TOP_LEFT_IMG);
        // setCompoundDrawables draws with these bounds exactly as given, so setBounds must come
        // first. The top value pushes the image down inside the button.
        btn_top_left_image.setBounds(0, top_vertical_top_margin, top_left_stamp_img_width, top_vertical_top_margin + top_left_stamp_img_height);
        btn_top_left.setCompoundDrawables(null, btn_top_left_image, null, null);
        // The gap between the image and the text is scaled with the image height and also moves
        // with BTN_TOP_IMG_SHIFT_Y.
        btn_top_left.setCompoundDrawablePadding(top_vertical_img_margine);
        btn_top_left.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        btn_top_left.setText(root.thema.BTN_TOP_LEFT_TXT);
        // setTextSize with a single number is in sp, so the text size is 11 times the image scale
        // in sp.
        btn_top_left.setTextSize(btn_top_lt_txt_size);
        btn_top_left.setTextColor(root.thema.BTN_TXT_COLOR);
        // The left and right padding is BTN_TOP_IMG_SHIFT_Y converted from dp to pixels. The top
        // padding is reduced by half of that value, and the bottom padding by 15 times the image
        // scale.
        btn_top_left.setPadding(top_left_right_padding, btn_top_left.getPaddingTop() - top_left_right_padding / 2, top_left_right_padding, btn_top_left.getPaddingBottom() - top_left_bottom_padding);

        Drawable btn_top_right_image = resource.getDrawable(root.thema.BTN_TOP_RIGHT_IMG);
        btn_top_right_image.setBounds(0, top_vertical_top_margin, top_left_stamp_img_width, top_vertical_top_margin + top_left_stamp_img_height);
        btn_top_right.setCompoundDrawables(null, btn_top_right_image, null, null);
        btn_top_right.setCompoundDrawablePadding(top_vertical_img_margine);
        btn_top_right.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        btn_top_right.setText(root.thema.BTN_TOP_RIGHT_TXT);
        btn_top_right.setTextSize(btn_top_lt_txt_size);
        btn_top_right.setTextColor(root.thema.BTN_TXT_COLOR);
        btn_top_right.setPadding(top_left_right_padding, btn_top_right.getPaddingTop() - top_left_right_padding / 2, top_left_right_padding, btn_top_right.getPaddingBottom() - top_left_bottom_padding);

        //下段

        //bitmap画像読み込みに、サイズオプション
        op = new BitmapFactory.Options();
        // The same bounds-only decode is repeated for the bottom-left image, and its result is
        // again not used for sizing.
        op.inJustDecodeBounds = true;
        op.inDensity = getResources().getDisplayMetrics().densityDpi;
        op.inScaled = true;
        op.inSampleSize = 1;
        BitmapFactory.decodeResource(resource, root.thema.BTN_BOTTOM_LEFT_IMG, op);

        //画像の幅
        int bottom_left_stamp_img_width = (int)(root.getDEVICE_WIDTH()*0.164);
        //画像の高さ
        int bottom_left_stamp_img_height = (int)(bottom_left_stamp_img_width*0.774);
        //下段上マージン
        top_vertical_top_margin = (int)(bottom_left_stamp_img_height*0.2 + bottom_left_stamp_img_height * root.thema.BTN_BOTTOM_IMG_SHIFT_Y);
        //ボタンと画像のマージン
        top_vertical_img_margine = (int)(bottom_left_stamp_img_height*0.25 + bottom_left_stamp_img_height * root.thema.BTN_BOTTOM_IMG_SHIFT_Y);

        // Bottom-row images are 0.164 of the device width, with a height of 0.774 of that width.
        // For a width of 1080 that gives 177 by 136, a top offset of (int)27.2 = 27 and a gap of
        // 34. This row reuses the top row's text size and padding.
        Drawable btn_bottom_left_image = resource.getDrawable(root.thema.BTN_BOTTOM_LEFT_IMG);
        btn_bottom_left_image.setBounds(0, top_vertical_top_margin, bottom_left_stamp_img_width, top_vertical_top_margin + bottom_left_stamp_img_height);
        btn_bottom_left.setCompoundDrawables(null, btn_bottom_left_image, null, null);
        btn_bottom_left.setCompoundDrawablePadding(top_vertical_img_margine);
        btn_bottom_left.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        btn_bottom_left.setText(root.thema.BTN_BOTTOM_LEFT_TXT);
        btn_bottom_left.setTextSize(btn_top_lt_txt_size);
        btn_bottom_left.setTextColor(root.thema.BTN_TXT_COLOR);
        btn_bottom_left.setPadding(top_left_right_padding, btn_bottom_left.getPaddingTop() - top_left_right_padding / 2, top_left_right_padding, btn_bottom_left.getPaddingBottom() - top_left_bottom_padding);

        Drawable btn_bottom_center_image = resource.getDrawable(root.thema.BTN_BOTTOM_CENTER_IMG);
        btn_bottom_center_image.setBounds(0, top_vertical_top_margin, bottom_left_stamp_img_width, top_vertical_top_margin + bottom_left_stamp_img_height);
        btn_bottom_center.setCompoundDrawables(null, btn_bottom_center_image, null, null);
        btn_bottom_center.setCompoundDrawablePadding(top_vertical_img_margine);
        btn_bottom_center.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        btn_bottom_center.setText(root.thema.BTN_BOTTOM_CENTER_TXT);
        btn_bottom_center.setTextSize(btn_top_lt_txt_size);
        btn_bottom_center.setTextColor(root.thema.BTN_TXT_COLOR);
        btn_bottom_center.setPadding(top_left_right_padding, btn_bottom_center.getPaddingTop() - top_left_right_padding / 2, top_left_right_padding, btn_bottom_center.getPaddingBottom() - top_left_bottom_padding);

        Drawable btn_bottom_right_image = resource.getDrawable(root.thema.BTN_BOTTOM_RIGHT_IMG);
        btn_bottom_right_image.setBounds(0, top_vertical_top_margin, bottom_left_stamp_img_width, top_vertical_top_margin + bottom_left_stamp_img_height);
        btn_bottom_right.setCompoundDrawables(null, btn_bottom_right_image, null, null);
        btn_bottom_right.setCompoundDrawablePadding(top_vertical_img_margine);
        btn_bottom_right.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        btn_bottom_right.setText(root.thema.BTN_BOTTOM_RIGHT_TXT);
        btn_bottom_right.setTextSize(btn_top_lt_txt_size);
        btn_bottom_right.setTextColor(root.thema.BTN_TXT_COLOR);
        btn_bottom_right.setPadding(top_left_right_padding, btn_bottom_right.getPaddingTop() - top_left_right_padding / 2, top_left_right_padding, btn_bottom_right.getPaddingBottom() - top_left_bottom_padding);

        //ボタンの配置を変更 (すべての枠がつながっているパターンの場合)
        if(root.thema.BTN_FRAME_PATTERN==ThemaData.TOP_BTN_FRAME_PATTERN.FULL_WIDTH){

            //レイアウトを取得
            FrameLayout.LayoutParams fl_top_left = new FrameLayout.LayoutParams(
                    (int) (root.getDEVICE_WIDTH()/2.0f - 1),
                    (int) (root.getDEVICE_WIDTH()/6.0f * 2 -1));

            //左上
            fl_top_left.gravity = Gravity.TOP;
            // With FULL_WIDTH, each top button is width/2 - 1 wide and width/3 - 1 tall. For a
            // width of 1080 that is 539 by 359, sitting 1 px below the frame's top edge.
            fl_top_left.topMargin = 1;
            btn_top_left.setLayoutParams(fl_top_left);

            // The right button is pushed to the right edge. With a width of 1080 that leaves a 2
            // px gap between x 539 and x 541, which is where the frame background shows through.
            FrameLayout.LayoutParams fl_top_right = new FrameLayout.LayoutParams(
                    (int) (root.getDEVICE_WIDTH()/2.0f - 1),
                    (int) (root.getDEVICE_WIDTH()/6.0f * 2 -1));

            fl_top_right.gravity = Gravity.RIGHT | Gravity.TOP;
            fl_top_right.topMargin = 1;
            btn_top_right.setLayoutParams(fl_top_right);

            // Each bottom button is width/3 - 1 wide and width*4/15 - 1 tall. For a width of 1080
            // that is 359 by 287, anchored to the bottom of button_frame.
            FrameLayout.LayoutParams fl_bottom_left = new FrameLayout.LayoutParams(
                    (int) (root.getDEVICE_WIDTH()/3.0f - 1),
                    (int) (root.getDEVICE_WIDTH()/15.0f * 4 -1));

            //btn_bottom_left,btn_bottom_center,btn_bottom_right
            //横幅が均等3分割されている前提で、各ボタンが配置される位置にレイアウトを設定（縦はボタンが広がる。位置調整は上からtop_marginで指定）
            fl_bottom_left.gravity = Gravity.LEFT | Gravity.BOTTOM;
            // The bottom buttons use gravity BOTTOM, so their vertical position comes from the
            // frame's height, device width times BTN_BG_FRAME. The button height is fixed.
            fl_bottom_left.topMargin = (int) root.thema.BTN_FRAME_BOTTOM_IMG_SHIFT_Y;

            btn_bottom_left.setLayoutParams(fl_bottom_left);

            // The center button is 1 px narrower than the side buttons, 358 px for a width of
            // 1080. This leaves a gap on each side between the three.
            FrameLayout.LayoutParams fl_bottom_center = new FrameLayout.LayoutParams(
                    (int) (root.getDEVICE_WIDTH()/3.0f - 2),
                    (int) (root.getDEVICE_WIDTH()/15.0f * 4 -1));
            fl_bottom_center.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            fl_bottom_center.topMargin = (int) root.thema.BTN_FRAME_BOTTOM_IMG_SHIFT_Y;
            btn_bottom_center.setLayoutParams(fl_bottom_center);


            FrameLayout.LayoutParams fl_bottom_right = new FrameLayout.LayoutParams(
                    (int) (root.getDEVICE_WIDTH()/3.0f - 1),
                    (int) (root.getDEVICE_WIDTH()/15.0f * 4 -1));
            fl_bottom_right.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            fl_bottom_right.topMargin = (int) root.thema.BTN_FRAME_BOTTOM_IMG_SHIFT_Y;
            btn_bottom_right.setLayoutParams(fl_bottom_right);

        }else{

            //すべて範囲グラフィック型の場合
            if( root.thema.BTN_BG_PATTERN == ThemaData.TOP_BTN_BG_PATTERN.CLEAR_COLOR ){
                // In the CLEAR_COLOR case the buttons live in button_frame, so no 510-unit pager
                // offset is added here. The base margin is 10 dp; on a density-3 screen that is 30
                // px.
                int top_horizontal_margin  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10,getActivity().getResources().getDisplayMetrics());

                //レイアウトを取得
                FrameLayout.LayoutParams fl_top_left = new FrameLayout.LayoutParams(
                        (int) (root.getDEVICE_WIDTH()/2.0f - top_horizontal_margin * 3/3),
                        (int) (root.getDEVICE_WIDTH()/6.0f * 2));

                //左上
                fl_top_left.gravity = Gravity.TOP;
                // The integer arithmetic margin*3/3 is just the margin itself. With a 30 px margin
                // and a width of 1080, each top button is 510 px wide, with a 20 px outer margin.
                fl_top_left.leftMargin = top_horizontal_margin * 2/3;
                btn_top_left.setLayoutParams(fl_top_left);

                FrameLayout.LayoutParams fl_top_right = new FrameLayout.LayoutParams(
                        (int) (root.getDEVICE_WIDTH()/2.0f - top_horizontal_margin * 3/3),
                        (int) (root.getDEVICE_WIDTH()/6.0f * 2));

                //右上
                fl_top_right.gravity = Gravity.RIGHT | Gravity.TOP;
                fl_top_right.rightMargin = top_horizontal_margin * 2/3;
                btn_top_right.setLayoutParams(fl_top_right);

                //下段は1行3列でそれぞれの図形イメージ
                int bottom_img_width = (int) (root.getDEVICE_WIDTH()*(0.305));
                // The bottom buttons are 0.305 of the width, with a height of 0.805 of that. For a
                // width of 1080 that is 329 by 264, with a 22 px side margin and a 15 px bottom
                // margin for a 30 px base.
                int bottom_img_height = (int) ( bottom_img_width*(0.805));

                FrameLayout.LayoutParams fl_bottom_left = new FrameLayout.LayoutParams(
                        bottom_img_width ,
                        bottom_img_height);

                //左下
                fl_bottom_left.gravity = Gravity.LEFT | Gravity.BOTTOM;
                fl_bottom_left.leftMargin = top_horizontal_margin * 3/4;
                fl_bottom_left.bottomMargin = top_horizontal_margin * 1/2;
                btn_bottom_left.setLayoutParams(fl_bottom_left);

                FrameLayout.LayoutParams fl_bottom_center = new FrameLayout.LayoutParams(
                        bottom_img_width ,
                        bottom_img_height);
                //中央
                fl_bottom_center.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                fl_bottom_center.bottomMargin = top_horizontal_margin * 1/2;
                btn_bottom_center.setLayoutParams(fl_bottom_center);


                FrameLayout.LayoutParams fl_bottom_right = new FrameLayout.LayoutParams(
                        bottom_img_width ,
                        bottom_img_height);
                //右下
                fl_bottom_right.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                fl_bottom_right.rightMargin = top_horizontal_margin * 3/4;
                fl_bottom_right.bottomMargin = top_horizontal_margin * 1/2;
                btn_bottom_right.setLayoutParams(fl_bottom_right);

            }else if( root.thema.BTN_FRAME_PATTERN == ThemaData.TOP_BTN_FRAME_PATTERN.COLOR_WIDTH ) {

                // COLOR_WIDTH buttons sit directly in main_frame, so each top margin includes the
                // 510-unit offset below the pager. Widths are widened by the device width times
                // the theme's shift-X fraction.
                int top_horizontal_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());

                //レイアウトを取得
                FrameLayout.LayoutParams fl_top_left = new FrameLayout.LayoutParams(
                        (int) (root.getDEVICE_WIDTH() / 2.0f - top_horizontal_margin * 3 / 3 + root.getDEVICE_WIDTH() * root.thema.BTN_TOP_IMG_SHIFT_X),
                        (int) (root.getDEVICE_WIDTH() / 6.0f * 2));

                //左上
                fl_top_left.gravity = Gravity.TOP;
                // The top row starts 510 design units down, the same offset the FULL_WIDTH frame
                // uses.
                fl_top_left.topMargin = (int) (510 * pos_scale);
                fl_top_left.leftMargin = top_horizontal_margin * 2 / 3;
                fl_top_left.bottomMargin = top_horizontal_margin;
                btn_top_left.setLayoutParams(fl_top_left);

                FrameLayout.LayoutParams fl_top_right = new FrameLayout.LayoutParams(
                        (int) (root.getDEVICE_WIDTH() / 2.0f - top_horizontal_margin * 3 / 3+ root.getDEVICE_WIDTH() * root.thema.BTN_TOP_IMG_SHIFT_X),
                        (int) (root.getDEVICE_WIDTH() / 6.0f * 2));

                //右上
                fl_top_right.gravity = Gravity.RIGHT | Gravity.TOP;
                fl_top_right.topMargin = (int) (510 * pos_scale);
                fl_top_right.rightMargin = top_horizontal_margin * 2 / 3;
                fl_top_right.bottomMargin = top_horizontal_margin;
                btn_top_right.setLayoutParams(fl_top_right);

                //下段は1行3列でそれぞれの図形イメージ
                int bottom_img_width = (int) (root.getDEVICE_WIDTH() * (0.305));
                int bottom_img_height = (int) (bottom_img_width * (0.805));

                // The bottom widths add the device width times BTN_BOTTOM_IMG_SHIFT_X; a negative
                // fraction would make them narrower.
                FrameLayout.LayoutParams fl_bottom_left = new FrameLayout.LayoutParams(
                        (int) (bottom_img_width + root.getDEVICE_WIDTH() * root.thema.BTN_BOTTOM_IMG_SHIFT_X),
                        bottom_img_height);

                //左下
                fl_bottom_left.gravity = Gravity.LEFT | Gravity.TOP;
                // The bottom row starts at 725 design units plus a third of the 10 dp margin, for
                // example 725 + 10 = 735 px with pos_scale 1 and a 30 px margin.
                fl_bottom_left.topMargin = (int) (725 * pos_scale) + top_horizontal_margin / 3;
                fl_bottom_left.leftMargin = top_horizontal_margin * 3 / 4;
                btn_bottom_left.setLayoutParams(fl_bottom_left);

                FrameLayout.LayoutParams fl_bottom_center = new FrameLayout.LayoutParams(
                        (int) (bottom_img_width + root.getDEVICE_WIDTH() * root.thema.BTN_BOTTOM_IMG_SHIFT_X),
                        bottom_img_height);
                //中央
                fl_bottom_center.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                fl_bottom_center.topMargin = (int) (725 * pos_scale) + top_horizontal_margin / 3;
                btn_bottom_center.setLayoutParams(fl_bottom_center);


                FrameLayout.LayoutParams fl_bottom_right = new FrameLayout.LayoutParams(
                        (int) (bottom_img_width + root.getDEVICE_WIDTH() * root.thema.BTN_BOTTOM_IMG_SHIFT_X),
                        bottom_img_height);
                //右下
                fl_bottom_right.gravity = Gravity.RIGHT | Gravity.TOP;
                fl_bottom_right.topMargin = (int) (725 * pos_scale) + top_horizontal_margin / 3;
                fl_bottom_right.rightMargin = top_horizontal_margin * 3 / 4;
                // Only the bottom-right button gets a bottom margin, 110 design units, which adds
                // space below the last row.
                fl_bottom_right.bottomMargin = (int) (110 * pos_scale);
                btn_bottom_right.setLayoutParams(fl_bottom_right);

            }else {

                // In the remaining pattern the buttons sit directly in main_frame. Their sizes
                // come from the theme's background dimensions, measured against a 640-unit-wide
                // design.
                int top_horizontal_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());

                // The width is a fraction of a 640-unit design. For example, BTN_BG_WIDTH 300
                // gives 0.46875, which is (int)506.25 = 506 px on a 1080 px device.
                float btn_x_scale = root.thema.BTN_BG_WIDTH / 640.0f;
                // This quotient of the theme height and width sets the height relative to the
                // width. A BTN_BG_WIDTH of 0 would make the quotient undefined.
                float btn_y_scale = root.thema.BTN_BG_HEIGHT / root.thema.BTN_BG_WIDTH;


                //レイアウトを取得
                FrameLayout.LayoutParams fl_top_left = new FrameLayout.LayoutParams(
                        (int) (root.getDEVICE_WIDTH() * btn_x_scale),  //幅はデバイス幅 * 割合
                        (int) (root.getDEVICE_WIDTH() * btn_x_scale * btn_y_scale));//高さは幅 * 割合

                //左上
                fl_top_left.gravity = Gravity.TOP;
                fl_top_left.topMargin = (int) (510 * pos_scale);
                fl_top_left.leftMargin = top_horizontal_margin * 2 / 3;
                fl_top_left.bottomMargin = top_horizontal_margin;
                btn_top_left.setLayoutParams(fl_top_left);

                FrameLayout.LayoutParams fl_top_right = new FrameLayout.LayoutParams(
                        (int) (root.getDEVICE_WIDTH() * btn_x_scale), //横幅はデバイス幅 * 割合
                        (int) (root.getDEVICE_WIDTH() * btn_x_scale * btn_y_scale));

                //右上
                fl_top_right.gravity = Gravity.RIGHT | Gravity.TOP;
                fl_top_right.topMargin = (int) (510 * pos_scale);
                fl_top_right.rightMargin = top_horizontal_margin * 2 / 3;
                fl_top_right.bottomMargin = top_horizontal_margin;
                btn_top_right.setLayoutParams(fl_top_right);

                //下段
                float bottom_y =  (int) root.getDEVICE_WIDTH() * btn_x_scale * btn_y_scale + 510 * pos_scale;
                // bottom_y is the bottom edge of the top row inside main_frame: the top-row height
                // plus the 510-unit offset. The (int) cast applies only to the device width,
                // because casts bind tighter than multiplication.
                float bottom_btn_x_scale = root.thema.BTN_BOTTOM_BG_WIDTH / 640.0f;
                float bottom_btn_y_scale = root.thema.BTN_BOTTOM_BG_HEIGHT / root.thema.BTN_BOTTOM_BG_WIDTH;

                FrameLayout.LayoutParams fl_bottom_left = new FrameLayout.LayoutParams(
                        (int) (root.getDEVICE_WIDTH() * bottom_btn_x_scale),
                        (int) (root.getDEVICE_WIDTH() * bottom_btn_x_scale * bottom_btn_y_scale));

                //左下
                fl_bottom_left.gravity = Gravity.LEFT | Gravity.TOP;
                // The bottom row starts half of the 10 dp margin below the top row, for example 15
                // px on a density-3 screen.
                fl_bottom_left.topMargin = (int) bottom_y + top_horizontal_margin / 2;
                fl_bottom_left.leftMargin = top_horizontal_margin * 3 / 4;
                btn_bottom_left.setLayoutParams(fl_bottom_left);

                FrameLayout.LayoutParams fl_bottom_center = new FrameLayout.LayoutParams(
                        (int) (root.getDEVICE_WIDTH() * bottom_btn_x_scale),
                        (int) (root.getDEVICE_WIDTH() * bottom_btn_x_scale * bottom_btn_y_scale));
                //中央
                fl_bottom_center.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                fl_bottom_center.topMargin = (int) bottom_y + top_horizontal_margin / 2;
                btn_bottom_center.setLayoutParams(fl_bottom_center);


                FrameLayout.LayoutParams fl_bottom_right = new FrameLayout.LayoutParams(
                        (int) (root.getDEVICE_WIDTH() * bottom_btn_x_scale),
                        (int) (root.getDEVICE_WIDTH() * bottom_btn_x_scale * bottom_btn_y_scale));
                //右下
                fl_bottom_right.gravity = Gravity.RIGHT | Gravity.TOP;
                fl_bottom_right.topMargin = (int) bottom_y + top_horizontal_margin / 2;
                fl_bottom_right.rightMargin = top_horizontal_margin * 3 / 4;
                // Only the bottom-right button gets a bottom margin, 120 design units.
                fl_bottom_right.bottomMargin = (int) (120 * pos_scale);
                btn_bottom_right.setLayoutParams(fl_bottom_right);
            }
        }

    }

    //各ボタンのアクションを設定
    private void set_button_action(){

        // All five listeners share the single Animation object, which holds only one listener.
        // Each click replaces the previous listener, so the button clicked last decides which page
        // move runs when the animation ends.
        btn_top_left.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        //アニメーションの完了後に遷移
                        animation.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            // The page change is requested only after the press animation ends.
                            // Passing -1 as the third argument is the same for every simple move
                            // on this screen.
                            public void onAnimationEnd(Animation animation) {
                                //スタンプカードを起動
                                listener.move_page(TAG, "move_stamp", -1);
                            }
                        });
                        // アニメーション設定
                        v.startAnimation(animation);
                    }
                }
        );

        // 右上ボタン(履歴へ)
        btn_top_right.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        //アニメーションの完了後に遷移
                        animation.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            // Requests the history page once the press animation ends.
                            public void onAnimationEnd(Animation animation) {
                                //履歴を表示
                                listener.move_page(TAG, "move_history", -1);
                            }
                        });
                        // アニメーション設定
                        v.startAnimation(animation);
                    }
                }
        );

        // News
        btn_bottom_left.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //アニメーションの完了後に遷移
                        animation.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            // Requests the news page through the same listener call, after the
                            // animation ends.
                            public void onAnimationEnd(Animation animation) {
                                //ニュース（情報）
                                //ルートアクティビティへ送信
                                listener.move_page(TAG, "move_news", -1);
                            }
                        });
                        // アニメーション設定
                        v.startAnimation(animation);
                    }
                }
        );

        //下段中央
        btn_bottom_center.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        //アニメーションの完了後に遷移
                        animation.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            // When w2s_flg is set, the web page is opened with a null argument and
                            // none of the URL logic below runs.
                            public void onAnimationEnd(Animation animation) {
                                //ホームページを表示
                                if(root.w2s_flg) {
                                    //WEB画面を起動
                                    listener.move_page(TAG, "move_web", null);
                                }else{

                                    // The homepage screen event is sent before any branch, so it
                                    // is also sent when the click ends in a reserve call.
                                    root.send_ga_screen(getActivity().getString(R.string.ga_homepage));

                                    //ホームページのボタン（中央下段）
                                    String home_url = "";
                                    // The theme name is looked up from the bottom-center button
                                    // ID. If payment is enabled it is forced to "Payment", so the
                                    // payment URL wins over every other option.
                                    String btn_bottom_thema = root.base_data.getButton_Thema_Name(root.app_data.getTop_BottomCenter_ID());
                                    if(root.app_data.getApp_Payment_Use())btn_bottom_thema = "Payment";
                                    // The payment URL is used when payment is enabled, or when the
                                    // button's theme is named "Payment" even though payment is not
                                    // enabled.
                                    if(btn_bottom_thema.equals("Payment") || root.app_data.getApp_Payment_Use()){
                                        //決済ボタンの場合
                                        //ルートアクティビティへ送信
                                        home_url = root.app_data.getApp_Payment_Url();

                                    }else if(root.app_data.getAPP_BIZZ_PALETTE_STORE()){
                                        //BIZZ PALETTE 条件（1.電話番号、2.URL）
                                        //電話番号がある場合
                                        if(root.app_data.getApp_Resrve_Tel() != null && !root.app_data.getApp_Resrve_Tel().equals("")){
                                            // A non-empty reserve phone number takes priority: a
                                            // CALL_RESERVE event is sent and no web page is
                                            // opened.
                                            listener.send_event(TAG, "CALL_RESERVE", null);
                                            return;
                                            //URL
                                        }else {
                                            // Without a phone number, a non-empty reserve URL is
                                            // opened with the extra ACCESS value "1". If both are
                                            // empty, the code falls through to the final move with
                                            // an empty URL.
                                            if(root.app_data.getApp_Resrve_Url() != null && !root.app_data.getApp_Resrve_Url().equals("")) {
                                                home_url = root.app_data.getApp_Resrve_Url();
                                                Bundle bundle = new Bundle();
                                                bundle.putString("MOVE_URL", home_url);
                                                // パラメータを指定して、ルートアクティビティへ送信
                                                bundle.putString("ACCESS", "1");
                                                // The early return keeps the final move_page below
                                                // from firing a second time without ACCESS.
                                                listener.move_page(TAG, "move_web", bundle);
                                                return;
                                            }
                                        }

                                    }else{

                                        //ショップホームページ
                                        if (root.app_data.getApp_Reserve_Use()) {
                                            //ルートアクティビティへ送信
                                            //電話番号がある場合
                                            if(root.app_data.getApp_Resrve_Tel() != null && !root.app_data.getApp_Resrve_Tel().equals("")){
                                                // When reserve is in use, a phone number again takes
                                                // priority over the URL and returns early with a
                                                // call event.
                                                listener.send_event(TAG, "CALL_RESERVE", null);
                                                return;
                                                //URL
                                            }
                                            // If there is neither a phone number nor a URL,
                                            // home_url stays empty and an empty MOVE_URL is sent
                                            // below.
                                            if(root.app_data.getApp_Resrve_Url() != null && !root.app_data.getApp_Resrve_Url().equals("")){
                                                home_url = root.app_data.getApp_Resrve_Url();
                                            }

                                        }else{

                                            //ルートアクティビティへ送信
                                            home_url = root.info_list.getShop_Image_Target();
                                        }

                                    }
                                    // Every path that reaches this point sends one move_web with
                                    // MOVE_URL set: the payment URL, a reserve URL, the shop image
                                    // target, or an empty string.
                                    Bundle bundle = new Bundle();
                                    bundle.putString("MOVE_URL", home_url);
                                    // パラメータを指定して、ルートアクティビティへ送信
                                    listener.move_page(TAG, "move_web", bundle);
                                }
                            }
                        });
                        // アニメーション設定
                        v.startAnimation(animation);
                    }
                }
        );

        //下段右
        btn_bottom_right.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        //アニメーションの完了後に遷移
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            // Requests the introduction page once the press animation ends.
                            public void onAnimationEnd(Animation animation) {
                                //紹介画面を表示
                                listener.move_page(TAG, "move_introduce", -1);
                            }
                        });
                        // アニメーション設定
                        v.startAnimation(animation);
                    }
                }
        );
    }

    /**
     * Called by PageControl when a dot is tapped. The tag is 1-based, so tag 1 selects pager page
     * 0.
     */
    @Override
    public void page_selected(int tag) {
        // Changing the pager page also fires onPageSelected below, which moves the highlighted dot
        // to match.
        _viewpager.setCurrentItem(tag -1);
    }

    //ページコントロールのページビューハンドル
    private ViewPager.OnPageChangeListener pageListener=new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {

            // Only the idle state, reached when a swipe or settle has finished, updates the dot.
            // Dragging and settling are ignored.
            switch(state){
                case ViewPager.SCROLL_STATE_DRAGGING:
                    //swipe start
                    break;
                case ViewPager.SCROLL_STATE_IDLE:
                    //swipe end
                    control.setSelectedControl(_viewpager.getCurrentItem());
                    break;
                case ViewPager.SCROLL_STATE_SETTLING:
                    break;
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        // Selecting a page by swipe or by code highlights the dot at the pager's current index.
        // Together with the idle case, the dot is updated twice for one swipe.
        @Override
        public void onPageSelected(int position) {
            control.setSelectedControl(_viewpager.getCurrentItem());
        }
    };
}
