/*
 * Builds a shop access page: contact details, call and map buttons, link rows, a static map image
 * and, for a main shop with branches, a tappable branch list. onCreate reads the arguments and
 * picks the shop record and an optional bundled header image. onCreateView inflates the layout
 * once and starts this object as a thread that waits 400 ms and then runs do_layout on the main
 * thread. do_layout starts asynchronous image requests through PalletImageData, and img_callback
 * routes the results by tag into the header_img and map fields, which must exist before results
 * arrive. Taps are passed to listener as send_event or move_page calls tagged with TAG.
 */
package jp.gartador.zipangu.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.RootActivityImpl;
import jp.gartador.zipangu.common.fragment.AbstractCommonFragment;
import jp.gartador.zipangu.common.method.CommonMethod;
import jp.gartador.zipangu.data.ShopInfoData;
import jp.gartador.zipangu.network.accessor.PalletImageData;

/**
 * Acts as its own background Runnable for the delayed layout and as the receiver of
 * PalletImageData image results.
 */
public class AccessFragment extends AbstractCommonFragment implements PalletImageData.OnPalletImageDataCallbackListener, Runnable{
	/**
	 * Host activity, cached in onCreate; every layout step reads its scale and size values and its
	 * shared request_map counter.
	 */
	RootActivityImpl root;
    /**
     * Null until onCreateView inflates it, and set back to null in onDestroy; the delayed layout
     * checks this to see whether the page is gone.
     */
    RelativeLayout root_view;
    /**
     * Created together with root_view; do_layout sends the header and map requests through it, and
     * img_callback receives the results.
     */
    PalletImageData img_get;
    
    /**
     * True only when INFO_ID matched one of the main shop's branches; it hides the default header
     * and the branch list.
     */
    boolean isBranch = false;
    
    /**
     * Shop record that every label and click handler reads, chosen in onCreate from
     * RootActivityImpl.info_list or one of its branches.
     */
    ShopInfoData info;
    LinearLayout info_frame;
    /**
     * Set only when do_layout adds a header; img_callback null-checks it because a header result
     * may arrive for a page that has none.
     */
    ImageView header_img;
    /**
     * Target for the map result in img_callback, assigned in do_layout before the map request is
     * sent.
     */
    ImageView map;
    
    int info_id = 0;
    /**
     * Drawable id of a bundled header image, or -1 when ACCESS_IMG is absent or outside 1 to 7. -1
     * means the remote top image is used.
     */
    int info_img = -1;
    
    Resources resource;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs after super.onCreate so getActivity() and getArguments() are available; the spinner
		// shown here is hidden by the delayed layout task.
		super.onCreate(savedInstanceState);
        TAG = "AccessFragment";
        root = (RootActivityImpl)getActivity();
        resource = getActivity().getResources();
        root.show_spinner(true);
        
        Bundle bundle = getArguments();
        // Bundle.getInt returns 0 when the key is absent, so a missing INFO_ID is treated as shop
        // ID 0, not as -1.
        info_id = bundle.getInt("INFO_ID");
        if(bundle.containsKey("ACCESS_IMG")){
        	int shop_id = bundle.getInt("ACCESS_IMG");
        	    // Only values 1 to 7 select a drawable. Any other value leaves info_img at -1, so
        	    // the remote top image is used.
        	    switch(shop_id){//不明なデータはスキップする
				case 1:this.info_img = R.drawable.access_01;break;
				case 2:this.info_img = R.drawable.access_02;break;
				case 3:this.info_img = R.drawable.access_03;break;
				case 4:this.info_img = R.drawable.access_04;break;
				case 5:this.info_img = R.drawable.access_05;break;
				case 6:this.info_img = R.drawable.access_06;break;
				case 7:this.info_img = R.drawable.access_07;break;
			    }
        }
        
        // -1, or the main shop's own ID, selects the main record. Any other ID is looked up among
        // the branches, and the first match sets isBranch.
        if(info_id == RootActivityImpl.info_list.getShop_ID() || info_id == -1){
            info = RootActivityImpl.info_list;
        }else if(info_id != -1){
        	for(ShopInfoData _info : RootActivityImpl.info_list.getShop_Branch()){
    			if(_info.getShop_ID() == info_id){
    				isBranch = true;
    				info = _info;
    				break;
    			}
    		}
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is built whenever this instance has none yet, on a fresh start and when state is
		// restored.
		if (savedInstanceState == null || root_view == null){
            root_view = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_access, null);
            root_view.setBackgroundResource(R.drawable.base_wood_bg);
            
            // The listener is registered before the thread starts, so header and map results sent
            // from do_layout always have a receiver.
            img_get = new PalletImageData(getActivity());
            img_get.setOnPalletImageDataCallbackListener(this);
            
            Thread t = new Thread(this);
            t.start();
        }
    	return root_view;
	}
	
	@Override
	public void onResume(){
		// Runs on every return to the page, so navigation and footer state are set again each
		// time, not only on first creation.
		super.onResume();
		if(root == null){
			return;
		}
		root.move_end();
		root.pre_fragment = 7;
		if(root.fragment_navigation != null){
			// The left navigation button mode depends on how the page was reached. A branch page,
			// or a page with a bundled image, gets mode 1, and the main shop page gets mode 0.
			if(isBranch || info_img != -1){
				root.fragment_navigation.set_left(1);
				root.fragment_navigation.set_left_action(1);
			}else{
				root.fragment_navigation.set_left(0);
				root.fragment_navigation.set_left_action(0);
			}
			root.fragment_navigation.set_right(2);
			root.fragment_navigation.set_right_action(2);
		}
		if(root.fragment_footer != null){
			root.fragment_footer.set_selected(2);
	        root.show_footer(true);
		}
	}
	
	@Override
	public void onDestroy(){
		// Emptying and releasing root_view also makes the posted layout task skip do_layout if the
		// page closes during the 400 ms wait.
		if(root_view != null){
            root_view.removeAllViews();
            root_view = null;
		}
		super.onDestroy();
	}
	
    /**
     * Executes on the worker thread started in onCreateView. It only sleeps and then posts work to
     * the main looper, because views may only be built on the UI thread.
     */
    public void run() {
        try {
        	Thread.sleep(400);
        	
        	Handler mainHandler = new Handler(Looper.getMainLooper());
        	mainHandler.post(new Runnable(){
                public void run(){
                	// The spinner is hidden on both paths, so an early exit does not leave it
                	// running after the page is gone.
                	if(root_view == null || getActivity() == null){ root.show_spinner(false); return; }	//待機中にページが閉じられた
                	do_layout();
                	root.show_spinner(false);
                	// The screen is reported only after the layout finishes, so a page that closes
                	// during the wait sends no screen event.
                	root.send_ga_screen(getActivity().getString(R.string.ga_access));
                }
            });
        }catch(Exception e){
        	e.printStackTrace();
        }
    }
    
    private void do_layout(){
    	// Combined scale for margins and paddings. For example, window scale 1.2 times image scale
    	// 1.5 gives 1.8, so a 25 padding becomes 45 px.
    	float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();
    	
    	ScrollView scroll = (ScrollView)root_view.findViewById(R.id.scrollView1);
    	
    	LinearLayout layout = (LinearLayout)scroll.findViewById(R.id.access_frame);
    	// A header is added for the main shop, or for any page with a bundled image. A branch page
    	// without an image gets none.
    	if(!isBranch || info_img != -1){
    		header_img = new ImageView(getActivity());
        	//TOP画像を充てる
    		if(info_img == -1){
    			// Remote header: the view is sized at once and the bitmap arrives later in
    			// img_callback. The ID of the first top image is used both as the query and as the
    			// result tag.
    			header_img.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    		if(root.app_data.getTop_Images_Data() != null && root.app_data.getTop_Images_Data().size() >0){
		    	    String idx = String.valueOf(root.app_data.getTop_Images_Data().get(0).getTop_Image_ID());
		    	    img_get.request_data(getActivity(), "id="+idx, idx);
	    		}
	    		// Height is 74% of device width. For example, a width of 1080 gives a 1080 × 799
	    		// header, because the cast drops the .2.
	    		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams((int)root.getDEVICE_WIDTH(),(int)(root.getDEVICE_WIDTH()*0.74));
	    		ll.gravity = Gravity.TOP;
	    		header_img.setLayoutParams(ll);
    		}else{
    			// A bundled header keeps the drawable's own size, multiplied by the image scale
    			// when that scale is not 1, and its view is sized to that bitmap.
    			Bitmap bmp = BitmapFactory.decodeResource(resource, info_img);
				if(root.getIMAGE_SCALE() != 1.0f){
					bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(), bmp.getHeight()*root.getIMAGE_SCALE());
				}
				header_img.setImageBitmap(bmp);
				LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(bmp.getWidth(),bmp.getHeight());
				ll.gravity = Gravity.TOP;
				header_img.setLayoutParams(ll);
    		}
    		layout.addView(header_img);
    	}
    	
    	@SuppressWarnings("deprecation")
		LinearLayout btn_frame = new LinearLayout(getActivity());
    	btn_frame.setOrientation(LinearLayout.HORIZONTAL);
    	
    	Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.info_btn_call);
		if(root.getIMAGE_SCALE() != 1.0f){
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(), bmp.getHeight()*root.getIMAGE_SCALE());
		}
		ImageButton button = new ImageButton(getActivity());
		// View.setBackground exists only from API 16 (JELLY_BEAN), so older devices clear the
		// button background with the deprecated setter.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			button.setBackgroundDrawable(null);
		}else{
			button.setBackground(null);
		}
		button.setImageBitmap(bmp);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no telephone number, a dialog tells the user so, and its close button still
				// sends CALLING, with a null payload. Otherwise a confirmation shows the number,
				// and only the yes button sends CALLING with it.
				if(info.getShop_Tlephone() == null || info.getShop_Tlephone().equals("")) {
                    String title = resource.getString(R.string.dialog_confirm_title);
                    String mes   = resource.getString(R.string.dialog_call_error);
                    String button_close = resource.getString(R.string.dialog_button_close);

                    AlertDialog alert = new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(mes)
                    .setPositiveButton(button_close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            listener.send_event(TAG, "CALLING",null);
                        }
                    })
                    .show();
                    // setCancelable is applied to the dialog after show() returns it, so back and
                    // outside taps cannot dismiss it without a button.
                    alert.setCancelable(false);
                }else{
                    String title = resource.getString(R.string.dialog_confirm_title);
                    String mes   = resource.getString(R.string.dialog_call_confirm);
                    String button_yes = resource.getString(R.string.dialog_button_yes);
                    String button_no  = resource.getString(R.string.dialog_button_no);

                    AlertDialog alert = new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(mes+info.getShop_Tlephone())
                    .setPositiveButton(button_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            listener.send_event(TAG, "CALLING",info.getShop_Tlephone());
                        }
                    })
                    .setNegativeButton(button_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	
                        }
                    })
                    .show();
                    alert.setCancelable(false);
                }
			}
		});
		// Weight 1 on both buttons splits the row equally; the call button gets a left margin and
		// the map button a right margin.
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		ll.leftMargin = (int)(20 * pos_scale);
		button.setLayoutParams(ll);
		btn_frame.addView(button);
		
    	bmp = BitmapFactory.decodeResource(resource, R.drawable.info_btn_map);
		if(root.getIMAGE_SCALE() != 1.0f){
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(), bmp.getHeight()*root.getIMAGE_SCALE());
		}
		button = new ImageButton(getActivity());
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			button.setBackgroundDrawable(null);
		}else{
			button.setBackground(null);
		}
		button.setImageBitmap(bmp);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// Sends the location as "latitude,longitude" together with the shop name; the map
				// image's click handler sends the same open_map payload.
				String loc = String.valueOf(info.getShop_Latitude())+","+String.valueOf(info.getShop_Longitude());
				bundle.putString("LOCATION", loc);
				bundle.putString("SHOP_NAME", info.getShop_Name());
				listener.send_event(TAG, "open_map",bundle);
			}
		});
		ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		ll.rightMargin = (int)(20 * pos_scale);
		button.setLayoutParams(ll);
		btn_frame.addView(button);
		
		layout.addView(btn_frame);
    	// Bordered column that holds name, description, details, links and map. Its width is
    	// device width minus 34 × image scale, for example 1080 − 51 = 1029 at scale 1.5.
    	info_frame = new LinearLayout(getActivity());
    	info_frame.setOrientation(LinearLayout.VERTICAL);
    	info_frame.setBackgroundResource(R.drawable.frame_border);
    	ll = new LinearLayout.LayoutParams((int)(root.getDEVICE_WIDTH() - root.getIMAGE_SCALE() *34)
    			,LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    	ll.gravity = Gravity.CENTER_HORIZONTAL;
    	
    	info_frame.setLayoutParams(ll);
    	
    	TextView text = new TextView(getActivity());
		text.setText(info.getShop_Name());
		// setTextSize(float) is in scaled pixels, so 20 × image scale is an sp value, not px.
		text.setTextSize(20 * root.getIMAGE_SCALE());
		text.setTextColor(Color.BLACK);
		text.setTypeface(Typeface.SERIF, Typeface.BOLD);
		text.setPadding((int)(25 * pos_scale),(int)(10 * pos_scale),(int)(25 * pos_scale), 0);
		info_frame.addView(text);
		
    	bmp = BitmapFactory.decodeResource(resource, R.drawable.common_dot_line);
		if(root.getIMAGE_SCALE() != 1.0f){
			// When the image scale is not 1, the divider is stretched to the full device width.
			// FIT_XY and MATCH_PARENT then fit it to the column, and its height comes from the
			// bitmap.
			bmp = CommonMethod.img_resize(bmp, root.getDEVICE_WIDTH(), bmp.getHeight()*root.getIMAGE_SCALE());
		}
		ImageView image = new ImageView(getActivity());
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		image.setImageBitmap(bmp);
		ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, bmp.getHeight());
		ll.topMargin = (int)(10 * root.getIMAGE_SCALE());
		image.setLayoutParams(ll);
		info_frame.addView(image);
		
		text = new TextView(getActivity());
		text.setText(info.getShop_Explain());
		text.setTextSize(14 * root.getIMAGE_SCALE());
		text.setTextColor(Color.parseColor("#b5b4b2"));
		text.setPadding((int)(25 * pos_scale),(int)(10 * pos_scale),(int)(25 * pos_scale), 0);
		info_frame.addView(text);

		//詳細
		//住所
		LinearLayout detail_frame = new LinearLayout(getActivity());
		detail_frame.setOrientation(LinearLayout.HORIZONTAL);
		
		String title = "住所";
		// The inline label is used only when resource is null; resource is set in onCreate. The
		// same fallback is used for the other three labels.
		if(resource != null) title = resource.getString(R.string.access_address);
		text = new TextView(getActivity());
		text.setText(title);
		text.setTextSize(12 * root.getIMAGE_SCALE());
		text.setTextColor(Color.parseColor("#b5b4b2"));
		text.setBackgroundColor(Color.parseColor("#f0efed"));
		// Label cell width is 20% of device width, for example 216 px at a width of 1080, and
		// MATCH_PARENT height gives it the height of the value beside it.
		ll = new LinearLayout.LayoutParams((int)(root.getDEVICE_WIDTH() * 0.20d),LinearLayout.LayoutParams.MATCH_PARENT);
		text.setLayoutParams(ll);
		text.setPadding((int)(15 * pos_scale),(int)(10 * pos_scale),(int)(15 * pos_scale),(int)(10 * pos_scale));
		detail_frame.addView(text);
		
		text = new TextView(getActivity());
		text.setGravity(Gravity.CENTER_VERTICAL);
		text.setTextSize(14 * root.getIMAGE_SCALE());
		text.setTextColor(Color.parseColor("#b5b4b2"));
		// "-" is shown unless both postal code and address are present. Then the postal code goes
		// on the first line and the address on the second.
		if(info.getShop_Address() == null || info.getShop_Address().isEmpty() || info.getShop_Address().equals("")
		|| info.getShop_Postal() == null || info.getShop_Postal().isEmpty() || info.getShop_Postal().equals("")){
			text.setText("-");
		}else{
			text.setText(info.getShop_Postal()+"\n"+info.getShop_Address());
		}
		
		ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.bottomMargin = (int)(20 * root.getIMAGE_SCALE());
		text.setLayoutParams(ll);
		text.setPadding((int)(25 * pos_scale),0,(int)(25 * pos_scale),0);
		detail_frame.addView(text);
		
		ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.topMargin = (int)(10 * pos_scale);
		ll.leftMargin = (int)(17 * pos_scale);
		ll.rightMargin = (int)(17 * pos_scale);
		detail_frame.setLayoutParams(ll);
		info_frame.addView(detail_frame);
		
		detail_frame = new LinearLayout(getActivity());
		detail_frame.setOrientation(LinearLayout.HORIZONTAL);
		
		title = "電話番号";
		if(resource != null) title = resource.getString(R.string.access_telephone);
		text = new TextView(getActivity());
		text.setText(title);
		text.setTextSize(12 * root.getIMAGE_SCALE());
		text.setTextColor(Color.parseColor("#b5b4b2"));
		text.setBackgroundColor(Color.parseColor("#f0efed"));
		ll = new LinearLayout.LayoutParams((int)(root.getDEVICE_WIDTH() * 0.20d),LinearLayout.LayoutParams.MATCH_PARENT);
		text.setLayoutParams(ll);
		text.setPadding((int)(15 * pos_scale),(int)(10 * pos_scale),(int)(15 * pos_scale),(int)(10 * pos_scale));
		detail_frame.addView(text);
		
		text = new TextView(getActivity());
		text.setTextSize(14 * root.getIMAGE_SCALE());
		text.setTextColor(Color.parseColor("#b5b4b2"));
		// "-" is shown for a null or empty number, the same case in which the call button shows
		// its error dialog.
		if(info.getShop_Tlephone() == null || info.getShop_Tlephone().isEmpty() || info.getShop_Tlephone().equals("")){
			text.setText("-");
		}else{
			text.setText(info.getShop_Tlephone());
		}
		
		text.setGravity(Gravity.CENTER_VERTICAL);
		ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.bottomMargin = (int)(20 * root.getIMAGE_SCALE());
		text.setLayoutParams(ll);
		text.setPadding((int)(25 * pos_scale),0,(int)(25 * pos_scale),0);
		detail_frame.addView(text);
		
		ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.topMargin = (int)(2 * pos_scale);
		ll.leftMargin = (int)(17 * pos_scale);
		ll.rightMargin = (int)(17 * pos_scale);
		detail_frame.setLayoutParams(ll);
		info_frame.addView(detail_frame);
		
		detail_frame = new LinearLayout(getActivity());
		detail_frame.setOrientation(LinearLayout.HORIZONTAL);
		
		title = "営業時間";
		if(resource != null) title = resource.getString(R.string.access_officehour);
		text = new TextView(getActivity());
		text.setText(title);
		text.setTextSize(12 * root.getIMAGE_SCALE());
		text.setTextColor(Color.parseColor("#b5b4b2"));
		text.setBackgroundColor(Color.parseColor("#f0efed"));
		ll = new LinearLayout.LayoutParams((int)(root.getDEVICE_WIDTH() * 0.20d),LinearLayout.LayoutParams.MATCH_PARENT);
		text.setLayoutParams(ll);
		text.setPadding((int)(15 * pos_scale),(int)(10 * pos_scale),(int)(15 * pos_scale),(int)(10 * pos_scale));
		detail_frame.addView(text);
		
		text = new TextView(getActivity());
		text.setGravity(Gravity.CENTER_VERTICAL);
		text.setTextSize(14 * root.getIMAGE_SCALE());
		text.setTextColor(Color.parseColor("#b5b4b2"));
		if(info.getShop_OfficeHours() == null || info.getShop_OfficeHours().isEmpty() || info.getShop_OfficeHours().equals("")){
			text.setText("-");
		}else{
			text.setText(info.getShop_OfficeHours());
		}
		
		ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.bottomMargin = (int)(20 * pos_scale);
		text.setLayoutParams(ll);
		text.setPadding((int)(25 * pos_scale),0,(int)(25 * pos_scale),0);
		detail_frame.addView(text);
		
		ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.topMargin = (int)(2 * pos_scale);
		ll.leftMargin = (int)(17 * pos_scale);
		ll.rightMargin = (int)(17 * pos_scale);
		detail_frame.setLayoutParams(ll);
		info_frame.addView(detail_frame);
		
		detail_frame = new LinearLayout(getActivity());
		detail_frame.setOrientation(LinearLayout.HORIZONTAL);
		
		title = "定休日";
		if(resource != null) title = resource.getString(R.string.access_holiday);
		text = new TextView(getActivity());
		text.setText(title);
		text.setTextSize(12 * root.getIMAGE_SCALE());
		text.setTextColor(Color.parseColor("#b5b4b2"));
		text.setBackgroundColor(Color.parseColor("#f0efed"));
		ll = new LinearLayout.LayoutParams((int)(root.getDEVICE_WIDTH() * 0.20d),LinearLayout.LayoutParams.MATCH_PARENT);
		// The last detail row also gives its label cell a bottom margin, and together with the
		// row's 30 margin this spaces it from the link table.
		ll.bottomMargin = (int)(10 * pos_scale);
		text.setLayoutParams(ll);
		text.setPadding((int)(15 * pos_scale),(int)(10 * pos_scale),(int)(15 * pos_scale),(int)(10 * pos_scale));
		detail_frame.addView(text);
		
		text = new TextView(getActivity());
		text.setGravity(Gravity.CENTER_VERTICAL);
		text.setTextSize(14 * root.getIMAGE_SCALE());
		text.setTextColor(Color.parseColor("#b5b4b2"));
		if(info.getShop_Holliday() == null || info.getShop_Holliday().isEmpty() || info.getShop_Holliday().equals("")){
			text.setText("-");
		}else{
			text.setText(info.getShop_Holliday());
		}
		
		ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.bottomMargin = (int)(30 * pos_scale);
		text.setLayoutParams(ll);
		text.setPadding((int)(25 * pos_scale),0,(int)(25 * pos_scale),0);
		detail_frame.addView(text);
		
		ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.topMargin = (int)(2 * pos_scale);
		ll.leftMargin = (int)(17 * pos_scale);
		ll.rightMargin = (int)(17 * pos_scale);
		ll.bottomMargin = (int)(30 * pos_scale);
		detail_frame.setLayoutParams(ll);
		info_frame.addView(detail_frame);

		//リンク
		TableLayout table_layout = new TableLayout(getActivity());
		
        // create_table_row fills the AccessTableRow itself and returns it, so the click listener
        // set on cell1 belongs to the row added to the table. Rows whose value is missing are
        // never added.
        AccessTableRow cell1 = new AccessTableRow(getActivity());
        String url = info.getShop_Url();
        // Only null excludes the homepage row; the mail and later link rows also skip empty
        // strings.
        if(url != null) {
        	TableRow row = cell1.create_table_row(0);
        	table_layout.addView(row);
        	cell1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	Bundle bundle = new Bundle();
                    bundle.putString("MOVE_URL", info.getShop_Url());
                    bundle.putString("ACCESS", "1");
                    // Web links are opened with move_page and the "move_web" action, with ACCESS
                    // set to "1", and mail is sent with send_event instead.
                    listener.move_page(TAG, "move_web",bundle);
                }
            });
        }
        
        AccessTableRow cell2 = new AccessTableRow(getActivity());
        String mail = info.getShop_Mail();
        if(mail != null && !mail.isEmpty() && !mail.equals("")) {
            //行追加
            TableRow row_parts = cell2.create_table_row(1);
        	table_layout.addView(row_parts);
            cell2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	Bundle b = new Bundle();
                	b.putString("SHOP_MAIL",info.getShop_Mail());
                    b.putString("ACCESS", "1");
                	listener.send_event(TAG, "open_mail",b);
                }
            });
        }

        AccessTableRow cell3 = new AccessTableRow(getActivity());
        String line = info.getShop_Line_Url();
        if(line != null && !line.isEmpty() && !line.equals("")) {
            //行追加
            TableRow row_parts = cell3.create_table_row(2);
        	table_layout.addView(row_parts);
            cell3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("MOVE_URL", info.getShop_Line_Url());
                    bundle.putString("ACCESS", "1");
                    listener.move_page(TAG, "move_web",bundle);
                }
            });
        }

        //tw=Twitter
        AccessTableRow cell4 = new AccessTableRow(getActivity());
        String tw = info.getShop_Twitter_Url();
        if(tw != null && !tw.isEmpty() && !tw.equals("")) {
            //行追加
            TableRow row_parts = cell4.create_table_row(3);
        	table_layout.addView(row_parts);
            cell4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	Bundle bundle = new Bundle();
                    bundle.putString("MOVE_URL", info.getShop_Twitter_Url());
                    bundle.putString("ACCESS", "1");
                    listener.move_page(TAG, "move_web",bundle);
                }
            });
        }

        AccessTableRow cell5 = new AccessTableRow(getActivity());
        String fb = info.getShop_FB_Url();
        if(fb != null && !fb.isEmpty() && !fb.equals("")) {
            //行追加
            TableRow row_parts = cell5.create_table_row(4);
        	table_layout.addView(row_parts);
            cell5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	Bundle bundle = new Bundle();
                    bundle.putString("MOVE_URL", info.getShop_FB_Url());
                    bundle.putString("ACCESS", "1");
                    listener.move_page(TAG, "move_web",bundle);
                }
            });
        }

        AccessTableRow cell6 = new AccessTableRow(getActivity());
        String blog = info.getShop_Blog_Url();
        if(blog != null && !blog.isEmpty() && !blog.equals("")) {
            //行追加
            TableRow row_parts = cell6.create_table_row(5);
        	table_layout.addView(row_parts);
            cell6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	Bundle bundle = new Bundle();
                    bundle.putString("MOVE_URL", info.getShop_Blog_Url());
                    bundle.putString("ACCESS", "1");
                    listener.move_page(TAG, "move_web",bundle);
                }
            });
        }

        //ボタンの追加をする背景
        info_frame.addView(table_layout);
        
		//地図
		map = new ImageView(getActivity());
		// Map request URL: the center and a single marker both use the shop's "lat,lng". The image
		// is requested at a fixed 300 × 300, while the view is sized from image_size.
		String ht = resource.getString(R.string.google_map);
		String key = resource.getString(R.string.map_key);
		String loc = String.valueOf(info.getShop_Latitude())+","+String.valueOf(info.getShop_Longitude());
		// The map side is device width minus 50 × image scale, for example 1080 − 75 = 1005 at
		// scale 1.5; img_callback resizes the result with the same formula.
		String image_size = String.valueOf((int)(root.getDEVICE_WIDTH() - root.getIMAGE_SCALE() * 50));
		String size = "300";
		String map_url = ht + "?center="+loc+"&zoom=15&size="+size+"x"+size+"&sensor=false&"
				+"maptype=roadmap&markers=color:|label:|"+loc+"&sensor=false"+"&language=ja&key="+key;

		//APIキーはログに出さない
		Log.v(TAG, map_url.substring(0, map_url.length() - key.length()));
		// The current root.request_map value goes with the request, and the counter on the shared
		// activity is then increased, so each map request gets a different value.
		img_get.request_map(getActivity(), map_url, root.request_map);
		root.request_map++;
		ll = new LinearLayout.LayoutParams(Integer.valueOf(image_size), Integer.valueOf(image_size));
		ll.gravity = Gravity.CENTER_HORIZONTAL;
		map.setLayoutParams(ll);
		map.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				String loc = String.valueOf(info.getShop_Latitude())+","+String.valueOf(info.getShop_Longitude());
				bundle.putString("LOCATION", loc);
				bundle.putString("SHOP_NAME", info.getShop_Name());
				listener.send_event(TAG, "open_map",bundle);
			}
		});
		info_frame.addView(map);
    	
		info_frame.setClipToPadding(true);
		info_frame.setClipChildren(true);
		layout.addView(info_frame);
		//画像無しの本店で枝店が存在する場合のみ枝店一覧を表示する
		if(isBranch || info.getShop_Branch().size() <= 0 || info_img != -1){
			ll = new LinearLayout.LayoutParams((int)(root.getDEVICE_WIDTH() - root.getIMAGE_SCALE() * 34)
	    			,LinearLayout.LayoutParams.WRAP_CONTENT, 1);
	    	ll.gravity = Gravity.CENTER_HORIZONTAL;
	    	ll.bottomMargin = (int)(110 * pos_scale);
			info_frame.setLayoutParams(ll);
			return;
		}

		// bmp still holds the divider from the info frame, so the first branch name's width comes
		// from the divider's width, which is the device width when the image scale is not 1.
		float img_width = bmp.getWidth();
		bmp = BitmapFactory.decodeResource(resource, R.drawable.info_icon_arrow);
		if(root.getIMAGE_SCALE() != 1.0f){
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(), bmp.getHeight()*root.getIMAGE_SCALE());
		}
		//枝店を表示する
		ShopInfoData shop = info.getShop_Branch().get(0);
		LinearLayout branch_frame = new LinearLayout(getActivity());
    	branch_frame.setOrientation(LinearLayout.VERTICAL);
    	branch_frame.setBackgroundResource(R.drawable.frame_border);
		
		FrameLayout frame = new FrameLayout(getActivity());
		text = new TextView(getActivity());
		text.setTextColor(Color.BLACK);
		text.setGravity(Gravity.CENTER_VERTICAL);
		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		text.setText(shop.getShop_Name());
		text.setPadding((int)(20 * pos_scale),0,(int)(20*pos_scale), 0);
		// Name width is the divider width minus the arrow width minus 50 × image scale. For
		// example, 1080 − 60 − 75 = 945 leaves room for the right-hand arrow.
		FrameLayout.LayoutParams l = new FrameLayout.LayoutParams((int)img_width - bmp.getWidth()
				- (int)(50 * root.getIMAGE_SCALE()), FrameLayout.LayoutParams.MATCH_PARENT);
		l.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
		l.topMargin = (int)(10 * pos_scale);
		l.bottomMargin = (int)(10 * pos_scale);
		text.setLayoutParams(l);
		frame.addView(text);
		
		bmp = BitmapFactory.decodeResource(resource, R.drawable.info_icon_arrow);
		if(root.getIMAGE_SCALE() != 1.0f){
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(), bmp.getHeight()*root.getIMAGE_SCALE());
		}
		image = new ImageView(getActivity());
		image.setImageBitmap(bmp);
		l = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
		l.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
		l.rightMargin = (int)(20*pos_scale);
		image.setLayoutParams(l);
		frame.addView(image);
		
		frame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        // The branch is looked up again on each tap and its ID is sent as INFO_ID to
		        // "move_branch", which opens this page with that branch.
		        ShopInfoData shop = info.getShop_Branch().get(0);
		        Bundle bundle = new Bundle();
	    		bundle.putInt("INFO_ID", shop.getShop_ID());
	    		listener.move_page(TAG, "move_branch",bundle);
			}
		});
		branch_frame.addView(frame);
		
		for(int i=1;i<info.getShop_Branch().size();i++){
			bmp = BitmapFactory.decodeResource(resource, R.drawable.common_line);
			if(root.getIMAGE_SCALE() != 1.0f){
				bmp = CommonMethod.img_resize(bmp, root.getDEVICE_WIDTH(), bmp.getHeight()*root.getIMAGE_SCALE());
			}
			// Each later branch measures its name from the common_line divider just decoded, not
			// from the info frame divider.
			img_width = bmp.getWidth();
			image = new ImageView(getActivity());
			image.setImageBitmap(bmp);
			ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			image.setLayoutParams(ll);
			branch_frame.addView(image);
			
			bmp = BitmapFactory.decodeResource(resource, R.drawable.info_icon_arrow);
			if(root.getIMAGE_SCALE() != 1.0f){
				bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(), bmp.getHeight()*root.getIMAGE_SCALE());
			}
			shop = info.getShop_Branch().get(i);
			frame = new FrameLayout(getActivity());
			text = new TextView(getActivity());
			text.setTextColor(Color.BLACK);
			text.setGravity(Gravity.CENTER_VERTICAL);
			text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
			text.setText(shop.getShop_Name());
			text.setPadding((int)(20 * pos_scale),0,(int)(20*pos_scale), 0);
			l = new FrameLayout.LayoutParams((int)img_width - bmp.getWidth()
					- (int)(50 * root.getIMAGE_SCALE()), FrameLayout.LayoutParams.MATCH_PARENT);
			l.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
			l.topMargin = (int)(10 * pos_scale);
			l.bottomMargin = (int)(10 * pos_scale);
			text.setLayoutParams(l);
			frame.addView(text);
			
			image = new ImageView(getActivity());
			image.setImageBitmap(bmp);
			l = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
			l.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
			l.rightMargin = (int)(20*pos_scale);
			image.setLayoutParams(l);
			frame.addView(image);
			
			// The final copy of i lets each click handler keep its own branch index; the loop
			// variable cannot be captured.
			final int index = i;
			frame.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			        ShopInfoData shop = info.getShop_Branch().get(index);
			        Bundle bundle = new Bundle();
		    		bundle.putInt("INFO_ID", shop.getShop_ID());
		    		listener.move_page(TAG, "move_branch",bundle);
				}
			});
			branch_frame.addView(frame);
        }
		
		// Top gap between the info frame and the branch list, the value CommonMethod.px2dip
		// returns for 30.
		int padding = CommonMethod.px2dip(getActivity(),30);
		ll = new LinearLayout.LayoutParams((int)(root.getDEVICE_WIDTH() - root.getIMAGE_SCALE() *34)
    			,LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    	ll.gravity = Gravity.CENTER_HORIZONTAL;
    	ll.topMargin = padding;
    	ll.bottomMargin = (int)(110 * pos_scale);
		branch_frame.setLayoutParams(ll);
		layout.addView(branch_frame);
    }
    
    private TableLayout.LayoutParams createParam(int w, int h){
        TableLayout.LayoutParams l = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.MATCH_PARENT
                );
        return l;
    }
    
    private class AccessTableRow extends TableRow{

        public AccessTableRow(Context context) {
            super(context);
        }

        /**
         * Turns this row into one link entry and returns this. Index 0 to 5 selects icon and text,
         * and any other index leaves id 0 and empty text.
         */
        private TableRow create_table_row(int index){
            this.setBackgroundResource(R.drawable.info_table_bg);

            int id = 0;
    		String txt = "";

    		switch(index){
			// Only the homepage and mail labels come from resources, and the other four use fixed
			// text.
			case 0:id = R.drawable.info_icon_web; 	  txt = "ホームページ";	if(resource != null) txt = resource.getString(R.string.access_homepage);break;
			case 1:id = R.drawable.info_icon_mail; 	  txt = "メールを送る";	if(resource != null) txt = resource.getString(R.string.access_mail);break;
			case 2:id = R.drawable.info_icon_line;    txt = "LINE";			break;
			case 3:id = R.drawable.info_icon_twitter; txt = "Twitter";		break;
			case 4:id = R.drawable.info_icon_facebook;txt = "Facebook";		break;
			case 5:id = R.drawable.info_icon_blog;	  txt = "Blog";			break;
    		}

    		int padding = CommonMethod.px2dip(getActivity(),60);
    		int top_padding = CommonMethod.px2dip(getActivity(),0);
    		ImageView image = new ImageView(getActivity());
    		image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			Bitmap bmp = BitmapFactory.decodeResource(resource, id);
			// The icon is forced into a square of 10% of device width, for example 108 × 108 at a
			// width of 1080, whatever the drawable's aspect ratio.
			int img_size = (int)(root.getDEVICE_WIDTH() * 0.10d);
			bmp = CommonMethod.img_resize(bmp, img_size, img_size);
			image.setImageBitmap(bmp);
			
			TextView text = new TextView(getActivity());
			text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
			text.setTypeface(null, Typeface.BOLD);
			text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			text.setTextColor(Color.parseColor("#5b5b5a"));
			text.setMaxLines(1);
			text.setText(txt);
			
        	TableRow.LayoutParams tr = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			tr.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			tr.leftMargin = padding;
			tr.topMargin = top_padding;
			tr.bottomMargin = top_padding;
			addView(image, tr);

			// The text cell height is 15% of device width, for example 162 px at 1080, so it sets
			// the row height.
			int cell_size = (int)(root.getDEVICE_WIDTH() * 0.15d);
			tr = new TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cell_size);
			tr.gravity = Gravity.LEFT;
			addView(text, tr);
            return this;
        }
    }

	@Override
	public void img_callback(Bitmap bmp, String info) {
		// Any tag other than "request_map" and "maintenance" is treated as a header image and
		// scaled by image scale; a failed load (null) is not scaled. The map branch below rescales
		// to the square size of the map view.
		if(info != null && !info.equals("request_map") && !info.equals("maintenance")){
			// A null bitmap is passed through unscaled, so a failed header load clears the header
			// image.
			if(bmp != null && root.getIMAGE_SCALE() != 1.0f){
				bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(), bmp.getHeight()*root.getIMAGE_SCALE());
			}
			if(header_img != null) header_img.setImageBitmap(bmp);
		}else if(info.equals("maintenance")){
			listener.send_event(TAG, "maintenance", null);
		}else if(bmp != null){
			//リサイズと角をカァットする（モアレも防ぐ）
			Log.d(TAG, "requestback");
			// The map is resized to the square side used for the view's layout params in
			// do_layout, for example 1005 × 1005 at width 1080 and scale 1.5.
			int size = (int)(root.getDEVICE_WIDTH() - root.getIMAGE_SCALE() * 50);
			bmp = CommonMethod.img_resize(bmp, size, size);
			
			Rect rect = new Rect(0,0,bmp.getWidth(),bmp.getHeight());
			Rect rect_b = new Rect(0,0,bmp.getWidth(),bmp.getHeight() - 5);//Anti-Alias分下を広げる
			RectF rectf = new RectF(0,0,bmp.getWidth(),bmp.getHeight());
			
			// The result is drawn into a new ARGB_8888 bitmap, so corners outside the mask stay
			// transparent.
			Bitmap output = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			
			Paint paint = new Paint();
			// Corner radius is width / 24 computed in integers, for example 1005 / 24 = 41; this
			// rounded shape is the alpha mask for the SRC_IN draw.
			canvas.drawRoundRect(rectf, bmp.getWidth()/24, bmp.getHeight()/24, paint);//丸める
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));//SRC_IN = テクスチャ有効
			canvas.drawBitmap(bmp, rect, rect, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));//DST_ATOP = テクスチャ無効
			// rect_b ends 5 px above the bottom, so this pass changes coverage only above that
			// strip and the bottom edge keeps the rounded mask.
			canvas.drawRect(rect_b, paint);//モアレを回避する
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));//SRC_IN = テクスチャ有効
			canvas.drawBitmap(bmp, rect, rect, paint);
			// The map view is null-checked because a result may come back for a page whose layout
			// has not been built.
			if(map != null) map.setImageBitmap(output);
        }
	}
}
