/*
 * Shows one page image in a fragment. onCreateView inflates the layout, takes the host activity as
 * RootActivityImpl and reads a drawable resource id from the "filename" argument, then init_layout
 * decodes that resource into the ImageView. When the root's image scale is not 1.0, the bitmap is
 * resized by that factor before display, and update_image repeats the same decode, scale and
 * layout step. The class also implements the common fragment callback interface, but each of its
 * callback methods has an empty body, so those calls do nothing here.
 */
package jp.gartador.zipangu.common.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.HashMap;

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.RootActivityImpl;
import jp.gartador.zipangu.common.method.CommonMethod;
import jp.gartador.zipangu.network.accessor.PalletImageData;

@SuppressLint("NewApi")
public class CustomPageFragment extends Fragment implements AbstractCommonFragment.OnCommonFragmentCallbackListener {

    /************************************
     * 内部フラグメントの制御
     */
    AbstractCommonFragment.OnCommonFragmentCallbackListener listener;
    public void setOnCommonFragmentCallbackListener(AbstractCommonFragment.OnCommonFragmentCallbackListener _listener){
        listener = _listener;
    }
    @Override
    public void move_page(String parent_tag, String destination, Object obj) {}
    @Override
    public void send_event(String parent_tag, String event, Object data) {

    }

    @Override
    public void get_tw_token(String twitter_key) {

    }

    @Override
    public void active_page(String tag) {

    }

    /************************************
     * 基本変数
     */
    String TAG = "CustomPageFragment";
    public int _position;
    private View root_view;
    private float width, height;
    private String target = "";
    /**
     * Must run after onCreateView, which sets root, image_res and image. Unlike init_layout, it
     * does not catch exceptions, so calling it earlier throws NullPointerException.
     */
    public void update_image(){
        Bitmap bmp = BitmapFactory.decodeResource(getActivity().getResources(), image_res);
        // Example: with IMAGE_SCALE 1.5, a 400x300 resource is resized to 600x450. At exactly 1.0
        // the decoded bitmap is used unchanged.
        if(root.getIMAGE_SCALE() != 1.0f){
            bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
        }
        image.setImageBitmap(bmp);

        // FrameLayout params with wrap_content both ways, so the view takes the size of the bitmap
        // just set.
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        image.setLayoutParams(fl);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root_view = inflater.inflate(R.layout.fragment_custom_page, container, false);

        // Throws ClassCastException if the hosting activity is not a RootActivityImpl.
        root = (RootActivityImpl)getActivity();
        // 画像取得用クラスの作成！
        img_get = new PalletImageData(getActivity());

        // 引数から
        image_res = getArguments().getInt("filename");
        // init_layout reads root_view, root and image_res, so it has to run after all three are
        // set.
        init_layout(); // layoutを作成する

        return root_view;
    }

    RootActivityImpl root;
    private PalletImageData img_get;
    public int current_width, current_height;
    /********************************************************
     * 各種レイアウトを構築する
     */
    public ImageView image;
    int image_res;
    public HashMap<Integer, Point> img_size = new HashMap<Integer, Point>();
    private void init_layout(){

        // Any decoding or resizing error is caught and printed, so onCreateView still returns the
        // inflated view.
        try{
            float scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();
            // image view
            image = (ImageView)root_view.findViewById(R.id.page_image);
            Bitmap bmp = BitmapFactory.decodeResource(getActivity().getResources(), image_res);
            if(root.getIMAGE_SCALE() != 1.0f){
                bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
            }
            image.setImageBitmap(bmp);

            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            image.setLayoutParams(fl);

        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
