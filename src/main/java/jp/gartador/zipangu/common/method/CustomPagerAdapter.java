/*
 * Supplies ViewPager pages for a list of top-image ids. instantiateItem builds each page as a
 * vertical LinearLayout holding a clickable ImageView, followed by a frame with an optional shadow
 * and a caption taken from the app data. ImageViews are cached in the image list, keyed by their
 * tag (the id as a string), and reused each time that page is built again. For ids above zero, the
 * image is requested from PalletImageData, and img_callback later matches the callback's info
 * string against those tags to set the bitmap, resized to the device width. Ids are appended with
 * add.
 */
package jp.gartador.zipangu.common.method;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.RootActivityImpl;
import jp.gartador.zipangu.data.AppData;
import jp.gartador.zipangu.network.accessor.PalletImageData;

/***********************************************************************************************
 * 論理名：スライダーアダプタクラス
 * 内容：
 *   スライダーの内容を決めるクラス
 *   サーバからFragmentの内容を取得して設定していきます
 */
public class CustomPagerAdapter extends PagerAdapter implements PalletImageData.OnPalletImageDataCallbackListener {
    String TAG = "CustomPagerAdapter";
    private Context mContext;
    private List<Integer> mList;
    private List<String> mImageList;
    private RootActivityImpl root;
    /**
     * Device width captured in the constructor. It sets the scale for fitting downloaded bitmaps
     * to the screen width.
     */
    private float width = 0.0f;

    @Override
    public void img_callback(Bitmap bmp, String info) {
        // A null bitmap is ignored, so the matching view keeps whatever it already shows.
        if(bmp == null) return;
        try {
            // ここで画像をリサイズして表示するから！
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inDensity = root.getResources().getDisplayMetrics().densityDpi;
            options.inScaled = true;
            options.inSampleSize = 1;
            BitmapFactory.decodeFile(info, options);

            int imageHeight = options.outHeight;
            int imageWidth = options.outWidth;

            float scale_x = (float)imageWidth/root.getDEVICE_WIDTH();
            float scale_y = (float)imageHeight/root.getDEVICE_HEIGHT();

            int scale = (int) Math.min(scale_x, scale_y);
            options.inJustDecodeBounds = false;
            options.inSampleSize = scale;
            if( options.inSampleSize > 1.0f){
            }

            // Height is scaled by the same ratio as the width, so the aspect ratio is kept.
            // Example: width 1080 and a 540x300 bitmap give img_scale 2.0, so the bitmap is
            // resized to 1080x600.
            float img_scale = width / (float)bmp.getWidth();
            Bitmap bitmap = CommonMethod.img_resize(bmp, root.getDEVICE_WIDTH(), (int)(bmp.getHeight() * img_scale));


            // Stops at the first view whose String tag equals info, skipping null entries.
            for(int i = 0;i < image.size();i++){
                ImageView view = image.get(i);
                if(view == null)continue;
                if(view.getTag().equals(info)){
                    Log.v(TAG, "set image");
                    view.setImageBitmap(bitmap);
                    break;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Every ImageView created for a page. Views are looked up by tag and reused rather than
     * rebuilt.
     */
    private ArrayList<ImageView> image;
    private PalletImageData img_get;
    /**
     * The activity must be a RootActivityImpl, or the cast throws.
     */
    public CustomPagerAdapter(FragmentActivity fa) {
        root = (RootActivityImpl)fa;
        // スライダー部分に利用するImageViewの準備を行う
        mContext = fa.getApplicationContext();
        mList = new ArrayList<>();
        image = new ArrayList<>();

        // 画像を取得していく場所を作る
        img_get = new PalletImageData(root);
        // Registers this adapter so that finished image requests come back through img_callback.
        img_get.setOnPalletImageDataCallbackListener(this);

        // 画像の幅を取得しておく
        width = root.getDEVICE_WIDTH();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        LinearLayout linear = null;
        // position indexes mList, whose entries are image ids. The id's string form is the tag
        // used for the cache lookup and for matching callbacks.
        final Integer idx =  mList.get(position);
        String tag = String.valueOf(idx);
        Log.d( TAG, "position " + position + " tag " + tag);

        // 倍率はrootから取得
        float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();

        // imageがあるか調べる！
        ImageView page_image = null;
        // A cached view may still belong to the layout of an earlier page. It is detached first
        // because a view can have only one parent, and addView would throw otherwise.
        for(ImageView img : image){
            if(img.getTag().equals(tag)){
                ViewGroup parent = (ViewGroup)img.getParent();
                if(parent != null){
                    parent.removeView(img);
                }
                page_image = img;
            }
        }

        try {
            // 縦に並べる
            linear = new LinearLayout(mContext);
            linear.setOrientation(LinearLayout.VERTICAL);

            // First visit for this id, so a new view is created and cached.
            if(page_image == null){
                page_image = new ImageView(mContext);
                // まずはここでimageviewを作成・保存する
                image.add(page_image);
            }

            page_image.setTag(String.valueOf(idx));

            // Ids of zero or less send no image request.
            if(idx > 0){
                // 画像取得に行きます！！
                final String image_id = String.valueOf(idx);
                img_get.request_data(root, "id=" + image_id, image_id); // TOP画像のID
            }

            // Example: WINDOW_SCALE 1.0 and IMAGE_SCALE 1.5 give pos_scale 1.5, so the image is
            // 652 px high (435 × 1.5 = 652.5, truncated). The width is the device width.
            LinearLayout.LayoutParams fl = new LinearLayout.LayoutParams((int)root.getDEVICE_WIDTH(), (int)(435 * pos_scale));
            page_image.setLayoutParams(fl);
            // CENTER_CROP fills the fixed-size box, cropping whatever overflows it.
            page_image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // イメージにバインドをつける
            page_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap sends the "move_top_image" request to the root with the id as a
                    // string, tagged with this adapter's TAG.
                    root.move_page(TAG, "move_top_image", String.valueOf(idx));
                }
            });

            // レイナウトにイメージをセットする
            linear.addView(page_image);

            //帯のシェードを出す
            FrameLayout frame = new FrameLayout(mContext);

            ImageView shadow = new ImageView(mContext);
            // The shadow view is added to the frame only when TOP_IMG_SHADOW is set. Otherwise it
            // stays out of the layout and is marked invisible.
            if(root.thema.TOP_IMG_SHADOW){

                Bitmap bmp = BitmapFactory.decodeResource(root.getResources(), R.drawable.top_shadow);
                if(root.getIMAGE_SCALE() != 1.0f){
                    // Stretched to the device width, with the height scaled by IMAGE_SCALE.
                    bmp = CommonMethod.img_resize(bmp, root.getDEVICE_WIDTH(), bmp.getHeight() * root.getIMAGE_SCALE());
                }

                shadow.setImageBitmap(bmp);
                shadow.setVisibility(View.VISIBLE);
                FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                ll.gravity = Gravity.TOP;
                shadow.setLayoutParams(ll);

                frame.addView(shadow);
            }else{
                shadow.setVisibility(View.INVISIBLE);
            }

            // shadowのbitmapをオーバーレイする
            if(root.thema.TOP_SHADOW != 0){
                // A non-zero TOP_SHADOW resource id replaces the bitmap on the shadow view. It is
                // visible only if the view was added to the frame above.
                Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), root.thema.TOP_SHADOW);
                if(root.getIMAGE_SCALE() != 1.0f){
                    bmp = CommonMethod.img_resize(bmp, root.getDEVICE_WIDTH(), bmp.getHeight() * root.getIMAGE_SCALE());
                }
                shadow.setImageBitmap(bmp);
            }


            // 項目名のテキストを追加する
            TextView text = new TextView(mContext);
            // "-" remains as the caption when no top image in the app data has this id. If several
            // match, the last one wins.
            text.setText("-");
            text.setLines(1);
            text.setTypeface(null, Typeface.BOLD); // 固定で強制太字に

            if(root.thema.PAGE_IMAGE_TEXT_COLOR != 0){
                text.setTextColor(root.thema.PAGE_IMAGE_TEXT_COLOR);
            }else {
                text.setTextColor(Color.BLACK);
            }
            text.setGravity(Gravity.CENTER_HORIZONTAL);
            // setTextSize(float) takes sp units, so the caption is 11 sp scaled by IMAGE_SCALE.
            text.setTextSize(11.0f * root.getIMAGE_SCALE());

            for(AppData.TopImage top : root.app_data.getTop_Images_Data()){
                if(top.getTop_Image_ID() == idx){
                    text.setText(top.getTop_Content());
                }
            }

            FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Example: pos_scale 1.5 gives a top margin of 15 px.
            ll.topMargin = (int)(10 * pos_scale);
            text.setLayoutParams(ll);

            frame.addView(text);

            linear.addView(frame);

            // 保存する
            container.addView(linear);

        } catch(Exception e){
            e.printStackTrace();
        }
        // The returned layout is the page key: isViewFromObject compares views to it by identity,
        // and destroyItem removes it as a View. It is null only if the LinearLayout could not be
        // created.
        return linear;
    }

    /**
     * Appends an image id. getCount follows the size of mList.
     */
    public void add(Integer item) {
        mList.add(item);
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes only the page layout. Its ImageView stays in the image cache and is detached
        // again when that page is rebuilt.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


}
