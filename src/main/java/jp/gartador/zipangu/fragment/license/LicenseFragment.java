/*
 * Builds a settings-style screen that lists third-party library names, each group followed by its
 * license text read from the app's assets. onCreate takes the host activity as RootActivityImpl
 * and shows its spinner. onCreateView inflates the shared setting-table layout once, caches it,
 * and starts a thread that only posts the layout work to the main looper. There the header image
 * is added first, then the title and license column, and finally the spinner is hidden. The order
 * matters because do_layout reads shift_top, which do_layout_header sets.
 */
package jp.gartador.zipangu.fragment.license;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.RootActivityImpl;
import jp.gartador.zipangu.common.method.CommonMethod;
import jp.gartador.zipangu.fragment.SettingTableFragment;

public class LicenseFragment extends SettingTableFragment
        implements Runnable {

    // メンバー宣言
    private Resources resource;             // リソース
    /**
     * Height of the header bitmap after any scaling, set by do_layout_header and used as the
     * license column's top margin so the column starts below the header; it stays 0 until the
     * header is added.
     */
    private int shift_top;					// 上部コンテンツシフト量
    /**
     * Cached after the first inflate so later onCreateView calls return the same tree without
     * rebuilding it or starting another layout thread.
     */
    private RelativeLayout root_view = null;// ルートビュー
    private RootActivityImpl root;          // Activityのrootインターフェース
    private int setting_id = 0;				// 設定テーブルレイアウトID

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = "LicenseFragment";

        // rootインターフェース取得
        root = (RootActivityImpl) getActivity();

        resource = getActivity().getResources();

        // Hidden again only at the end of the posted layout work in run(), so the spinner covers
        // the whole build.
        root.show_spinner(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A view can have only one parent, and returning a view that is still attached to an old
        // container would make the new attach throw IllegalStateException, so the cached view is
        // detached first.
        if (root_view != null) {
            ViewGroup parent = (ViewGroup) root_view.getParent();
            if (parent != null) {
                parent.removeView(root_view);
            }
            return root_view;
        }
        // With no cached view the layout is built, on a fresh start and on a restore.
        if (savedInstanceState == null || root_view == null) {
            // Inflated with a null root so the view has no parent until the fragment manager
            // attaches the returned view.
            root_view = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_setting_table, null);
            root_view.setBackgroundColor(Color.parseColor("#f3f0ea"));

            (new Thread(this)).start();
        }
        return root_view;
    }

    /**
     * Runs on the worker thread but touches no views itself; everything is posted to the main
     * looper because Android views may only be changed on the UI thread.
     */
    public void run() {
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    // Header must come first: do_layout uses the shift_top it sets.
                    do_layout_header();
                    do_layout();

                    root.show_spinner(false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // 設定テーブル上部ヘッダーレイアウト
    private void do_layout_header() {

        ScrollView scrl = (ScrollView) root_view.findViewById(R.id.scrollView1);
        FrameLayout layout = (FrameLayout)scrl.findViewById(R.id.setting_table_frame);

        // When IMAGE_SCALE is not 1 the bitmap is resized by that factor on both axes, e.g. a
        // 300x100 image at scale 2 becomes 600x200 and shift_top becomes 200.
        Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.setting_table_header_img);
        //手動スケール
        if (root.getIMAGE_SCALE() != 1){
            bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
        }
        ImageView image = new ImageView(getActivity());
        image.setImageBitmap(bmp);
        // Added straight to the RelativeLayout root with no layout params, so it sits at the
        // root's top-left corner.
        root_view.addView(image);
        shift_top = bmp.getHeight();
    }

    // 設定詳細内容を表示する
    private void do_layout() {
        ScrollView scrl = (ScrollView) root_view.findViewById(R.id.scrollView1);
        FrameLayout layout = (FrameLayout)scrl.findViewById(R.id.setting_table_frame);

        // Every margin and padding below is a design value times this factor, truncated by the int
        // cast, e.g. 25 at a factor of 1.5 gives 37.
        final float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();

        CommonMethod.px2dip(getActivity(), 80);
        String set_table_title = "License";

        TextView text = new TextView(getActivity());

        text.setTextColor(Color.parseColor("#41413f"));

        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        text.setTypeface(null, Typeface.BOLD);
        text.setText(set_table_title);

        // Also placed in the RelativeLayout root, so it is drawn over the header image at the
        // scaled 25/22 offsets.
        RelativeLayout.LayoutParams rll = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rll.topMargin = (int) (25 * pos_scale);
        rll.leftMargin = (int)(22*pos_scale);
        text.setLayoutParams(rll);

        root_view.addView(text);

        LinearLayout ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.VERTICAL);
        try {
            String[] apacheNames = {
                    "Zip4j"
                    ,"zxing"
                    ,"zxing-android-embedded"
            };
            // Each call pairs a list of names with the folder holding their shared license file,
            // here assets/apache/license and then assets/zxing/license.
            LinearLayout apache = onCreateLicense( apacheNames, "apache");
            ll.addView(apache);

            String[] zxingNames = {
                    "zxing"
            };
            LinearLayout zxing = onCreateLicense( zxingNames, "zxing");
            ll.addView(zxing);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 90% of device width, centred, pushed below the header by shift_top, with a scaled 150
        // bottom margin.
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int)(root.getDEVICE_WIDTH()*0.9), ViewGroup.LayoutParams.MATCH_PARENT);
        fl.topMargin = shift_top;
        fl.bottomMargin = (int) (150*pos_scale);
        fl.gravity = Gravity.CENTER_HORIZONTAL;
        ll.setLayoutParams(fl);
        ll.setBackgroundColor(Color.TRANSPARENT);
        layout.addView(ll);
    }

    // ライブラリ名とassets内のライセンス本文を並べたレイアウトを作成する
    private LinearLayout onCreateLicense( String[] aNames, String path ) throws IOException
    {
        // Same scale factor as in do_layout.
        final float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();

        LinearLayout ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.VERTICAL);

        // Only the first name gets the scaled 20 top margin; the rest stack directly under it.
        boolean firstFlg = false;
        for (String name : aNames)
        {
            TextView contents = new TextView(getActivity());
            contents.setText(name);
            contents.setTextColor(Color.parseColor("#5b5b5a"));
            contents.setBackgroundColor(Color.TRANSPARENT);
            LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (false == firstFlg) {
                firstFlg = true;
                vp.topMargin = (int) (20 * pos_scale);
            }
            contents.setLayoutParams(vp);
            ll.addView( contents);
        }

        InputStream is = null;
        InputStreamReader ir = null;


        try {
            is = getActivity().getAssets().open(path + "/license");
            ir = new InputStreamReader( is );
            StringBuilder licenseStr = new StringBuilder();

            int size;
            char[] line = new char[ 1024 ];
            // read returns -1 at end of stream, ending the loop; each pass appends up to 1024
            // chars.
            while(0 <= (size = ir.read(line)) )
            {
                licenseStr.append(line, 0, size);
            }

            // An empty license file adds no text box, leaving only the names.
            if ( 0 < licenseStr.length())
            {
                TextView contents = new TextView(getActivity());
                contents.setBackgroundResource(R.drawable.frame_border);
                contents.setText(licenseStr.toString());
                contents.setTextColor(Color.parseColor("#5b5b5a"));
                contents.setBackgroundColor(Color.WHITE);
                // Bottom padding is 0; only left, top and right are scaled by 10.
                contents.setPadding((int) (10 * pos_scale), (int) (10 * pos_scale), (int) (10 * pos_scale), 0);
                LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                vp.topMargin = (int) (30 * pos_scale);
                contents.setLayoutParams(vp);
                ll.addView(contents);
            }

        }
        finally {
            // Runs on success and failure alike; any IOException still propagates to do_layout.
            if ( is != null ) is.close();
            if ( ir != null ) ir.close();
        }


        return ll;
    }


}
