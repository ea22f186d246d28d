/*
 * Shows a scrolling how-to page whose images depend on the SETTING_ID argument. A value of 0 shows
 * the reservation image, any other value shows the timeline image, and 1 also stacks a second
 * timeline image beneath it. onCreateView inflates the layout and builds the images through
 * do_layout, and onResume sets the navigation buttons and footer state. onDestroy drops the view,
 * so a later onCreateView builds it again.
 */
package jp.gartador.zipangu.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.RootActivityImpl;
import jp.gartador.zipangu.common.fragment.AbstractCommonFragment;
import jp.gartador.zipangu.common.method.CommonMethod;
import jp.gartador.zipangu.network.accessor.PalletImageData;

public class SettingDetailFragment extends AbstractCommonFragment {

    RelativeLayout root_view;
    RootActivityImpl root;

    Resources resource;
    ImageView header_img;
    ImageView map;
    TableLayout table;
    PalletImageData img_get;

    boolean isBranch = false;
    int setting_id = 0;

    int shift_top = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = "SettingDetailFragment";

        // getInt yields 0 when the key is missing, which selects the reservation image.
        setting_id = getArguments().getInt("SETTING_ID");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //fragmentを一度だけ生成させる
        if(savedInstanceState == null || root_view == null) {
            root_view = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_setting_detail, null);

            root_view.setBackgroundColor(Color.parseColor("#f3f0ea"));

            root = (RootActivityImpl)getActivity();

            // move_end runs on the first build and again on every resume.
            root.move_end();

            resource = getActivity().getResources();

            do_layout();
        }
        return root_view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

        if(root != null) {
            root.move_end();

            if(root.fragment_navigation != null){
                //左
                root.fragment_navigation.set_left(1);
                root.fragment_navigation.set_left_action(1);
                //右
                root.fragment_navigation.set_right(2);
                root.fragment_navigation.set_right_action(2);
            }
            if(root.fragment_footer != null){
                root.fragment_footer.set_selected(2);
                // The footer is set to selection 2 and then hidden for this page.
                root.show_footer(false);
            }
        }
    }

    @Override
    public void onDestroy(){
        //画面が消えるとき
        if(root_view != null){
            // Clearing the children and the reference means a recreated fragment view is built
            // fresh instead of reusing this one.
            root_view.removeAllViews();
            root_view = null;
        }

        super.onDestroy();
    }

    private void do_layout(){
        int id = 0;

        ScrollView scroll = (ScrollView) root_view.findViewById(R.id.scrollView1);

        FrameLayout layout = (FrameLayout) scroll.findViewById(R.id.setting_detail_frame);

        if(setting_id == 0){
            id = R.drawable.howto_detail_reserve;
        }else {
            id = R.drawable.howto_detail_timeline;
        }

        Bitmap bmp = BitmapFactory.decodeResource(resource, id);
        // Skipped at scale 1; otherwise the image is scaled by IMAGE_SCALE in both directions.
        if(root.getIMAGE_SCALE() != 1.0f){
            bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
        }
        ImageView image = new ImageView(getActivity());
        image.setImageBitmap(bmp);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        image.setLayoutParams(ll);

        layout.addView(image);

        // Height of the first image after scaling, used as the offset for the second one.
        int img_height = bmp.getHeight();

        if(setting_id == 1) {
            id = R.drawable.howto_detail_timeline_2;

            bmp = BitmapFactory.decodeResource(resource, id);
            if(root.getIMAGE_SCALE() != 1.0f){
                bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
            }
            image = new ImageView(getActivity());
            image.setImageBitmap(bmp);
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ll = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // The second image starts where the first ends. A first image 1200 pixels tall places
            // this one at y = 1200, which makes the frame tall enough for the ScrollView to
            // scroll.
            ll.topMargin = img_height;
            image.setLayoutParams(ll);

            layout.addView(image);
        }
    }

}
