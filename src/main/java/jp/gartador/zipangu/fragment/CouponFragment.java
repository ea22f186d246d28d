/*
 * Shows the coupon list as a scrollable table, four coupons per page, with back and next buttons
 * and an "x～y (total)" counter at the bottom. onCreateView inflates the layout once and starts a
 * thread. That thread waits, then posts to the main thread to build the controls with do_layout
 * and the rows with update_coupon_list. The page is tracked in page_idx, and every page change
 * rebuilds the table and then calls update_move_button to refresh the counter and button images.
 * Each row is a CouponTableRow that reads root.coupon_list and opens the coupon detail screen
 * through listener.move_page when tapped.
 */
package jp.gartador.zipangu.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.RootActivityImpl;
import jp.gartador.zipangu.common.fragment.AbstractCommonFragment;
import jp.gartador.zipangu.common.method.CommonMethod;
import jp.gartador.zipangu.common.method.EnhancedLinkMovementMethod;
import jp.gartador.zipangu.data.CouponDataList;
import jp.gartador.zipangu.network.accessor.PalletImageData;
import jp.gartador.zipangu.utils.ScreenPreference;

/**
 * Runnable is implemented so the fragment itself is the body of the thread started in
 * onCreateView. OnUrlClickListener routes link taps to the web screen.
 */
public class CouponFragment extends AbstractCommonFragment implements Runnable, EnhancedLinkMovementMethod.OnUrlClickListener {

	/**
	 * Cached inflated layout, returned again by later onCreateView calls; onDestroy clears it so
	 * the next creation inflates anew.
	 */
	RelativeLayout root_view;
	RootActivityImpl root;
	Resources resource;
	/**
	 * FILL_PARENT is the older name of MATCH_PARENT.
	 */
	private final int FP = ViewGroup.MarginLayoutParams.FILL_PARENT;
	TableLayout table;
	TextView page_txt;
	/**
	 * Zero-based page number; page n shows list indices 4n to 4n+3.
	 */
	int page_idx = 0;
	ImageButton coupon_next;
	ImageButton coupon_back;
	/**
	 * Written by every row built in create_table_row, so it holds the value for the last row
	 * built.
	 */
	boolean isbirthday;
	/**
	 * Estimated current time from the last row that showed a day count; each such row overwrites
	 * it.
	 */
	long time_abc;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// TAG names this screen both in logs and as the source passed to listener.move_page.
		TAG = "CouponFragment";
		// The spinner shown here is hidden by the posted runnable in run(), after the table is
		// built or when the page closed during the wait.
		root = (RootActivityImpl)getActivity();
		resource = getActivity().getResources();
		//スピナーをセットし、スピナーを表示する
		root.show_spinner(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// A view can have only one parent, so the cached layout is detached from its old container
		// before it is returned for reuse.
		if (this.root_view != null) {
			//レイアウトを再表示する場合
			ViewGroup parent = (ViewGroup) this.root_view.getParent();
			if (parent != null) {
				parent.removeView(this.root_view);
			}
			return this.root_view;
		}
		// With no cached view the page is built, on a fresh start and after a restore.
		if (savedInstanceState == null || root_view == null) {
			LayoutInflater inflater_layout = getActivity().getLayoutInflater();
			this.root_view = (RelativeLayout) inflater_layout.inflate(R.layout.fragment_news, null);
			this.root_view.setBackgroundColor(Color.WHITE);
			//全てのセットアップが終わってから動かす
			Log.d(TAG, "onCreateView");
			// onCreateView returns the bare inflated layout; the table and buttons are added later
			// on the main thread by run().
			Thread thread = new Thread(this);
			thread.start();
		}
		return this.root_view;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
	}

	@Override
	public void onResume(){
		super.onResume();
		Log.d(TAG, "onResume");

		if (root!=null) {
			root.move_end();//フリックによる下層画面の移動状態を解除
			root.pre_fragment = 9;
			//ヘッダー
			if (root.fragment_navigation != null) {
				root.fragment_navigation.set_left(0);
				root.fragment_navigation.set_left_action(0);
				root.fragment_navigation.set_right(2);
				root.fragment_navigation.set_right_action(2);
			}
			//フッター
			if (root.fragment_footer != null) {
				root.fragment_footer.reset_state();
				root.fragment_footer.set_selected(1);
				root.show_footer(false);
			}
			//リストを更新
			if(table != null) {
				if(table.getChildCount() != 0) {
					// Rebuilds the current page from root.coupon_list, so the day counts are
					// computed again on each return to this screen.
					update_coupon_list();
					update_move_button();
				}
			}
		}
	}

	@Override
	public void onDestroy(){
		//全てのビューを消す
		if(root_view != null) {
			// Dropping the children and the reference forces a fresh inflate and a fresh build if
			// the fragment is created again.
			root_view.removeAllViews();
			root_view = null;
		}
		super.onDestroy();
	}

	@Override
	public void run() {
		try {
			// Waits 400 ms off the main thread, then posts the build to the main looper, because
			// views may only be touched on the UI thread.
			Thread.sleep(400);
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					// root_view is null after onDestroy, so a page closed during the wait only
					// hides the spinner.
					if(root_view == null || getActivity() == null){ root.show_spinner(false); return; }	//待機中にページが閉じられた
					//スクロール可能な列のレイアウト作成
					do_layout();
					//リストを更新
					update_coupon_list();
					//スピナーを非表示にする
					root.show_spinner(false);
					//Google analytics
					root.send_ga_screen(getActivity().getString(R.string.ga_coupon));
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*----- レイアウト作成 -----*/
	private void do_layout() {

		Bitmap bmp;
		// Combined scale used for the counter's bottom margin.
		float pos_scale = root.getWINDOW_SCALE()*root.getIMAGE_SCALE();//拡大比率

		//レイアウトをセット
		ScrollView scroll_layout = (ScrollView) root_view.findViewById(R.id.scrollView1);
		FrameLayout scroll = (FrameLayout) scroll_layout.findViewById(R.id.news_frame);

		//Tableを追加
		table = new TableLayout(getActivity());

		//フッター背景の画像を作成
		bmp = BitmapFactory.decodeResource(resource, R.drawable.news_footer_bg);
		// Bitmaps are resized only when the image scale is not 1; with scale 1.5, a 100x40 image
		// is resized to 150x60.
		if(root.getIMAGE_SCALE() != 1.0f) {
			float imagescale = root.getIMAGE_SCALE();
			float image_width = bmp.getWidth()*imagescale;
			float image_height = bmp.getHeight()*imagescale;
			bmp = CommonMethod.img_resize(bmp, image_width, image_height);
		}

		//リスト部分のスペース作成
		FrameLayout.LayoutParams table_params = new FrameLayout.LayoutParams(FP,FP);
		// The bottom margin equals the footer image height, so the last rows can scroll above the
		// footer, which is pinned to the bottom of root_view.
		table_params.bottomMargin = bmp.getHeight();
		table.setLayoutParams(table_params);
		scroll.addView(table);

		//フッター背景を追加
		ImageView coupon_footer = new ImageView(getActivity());
    	coupon_footer.setImageBitmap(bmp);
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(FP,ViewGroup.LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		coupon_footer.setLayoutParams(rl);
		root_view.addView(coupon_footer);

		//戻るボタン作成
		bmp = BitmapFactory.decodeResource(resource, R.drawable.news_controll_back);
		if(root.getIMAGE_SCALE() != 1.0f) {
			float imagescale = root.getIMAGE_SCALE();
			float image_width = bmp.getWidth()*imagescale;
			float image_height = bmp.getHeight()*imagescale;
			bmp = CommonMethod.img_resize(bmp, image_width, image_height);
		}

		coupon_back = new ImageButton(getActivity());
		// setBackground exists only from API 16 (Jelly Bean). Older versions use
		// setBackgroundDrawable; both remove the button frame so only the bitmap shows.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			coupon_back.setBackgroundDrawable(null);
		} else {
			coupon_back.setBackground(null);
		}
		coupon_back.setImageBitmap(bmp);
		coupon_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				back_page();
			}
		});
		RelativeLayout.LayoutParams rl2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rl2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rl2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		coupon_back.setLayoutParams(rl2);
		root_view.addView(coupon_back);

		//表示件数のテキスト作成
		page_txt = new TextView(getActivity());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			page_txt.setBackgroundDrawable(null);
		} else {
			page_txt.setBackground(null);
		}
		page_txt.setTextColor(Color.BLACK);
		page_txt.setTextSize((int)(15.0f*root.getIMAGE_SCALE()));
		page_txt.setGravity(Gravity.CENTER);
		//サンプル
		page_txt.setText("text");
		RelativeLayout.LayoutParams rl3 = new RelativeLayout.LayoutParams(FP,ViewGroup.LayoutParams.WRAP_CONTENT);
		rl3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Lifts the counter 30 × pos_scale pixels above the bottom edge, between the two buttons.
		rl3.setMargins(0, 0, 0, (int)(30.0f*pos_scale));
		page_txt.setLayoutParams(rl3);
		root_view.addView(page_txt);

		//進むボタン作成
		bmp = BitmapFactory.decodeResource(resource, R.drawable.news_controll_next_disabled);
		if(root.getIMAGE_SCALE() != 1.0f) {
			float imagescale = root.getIMAGE_SCALE();
			float image_width = bmp.getWidth()*imagescale;
			float image_height = bmp.getHeight()*imagescale;
			bmp = CommonMethod.img_resize(bmp, image_width, image_height);
		}
		coupon_next = new ImageButton(getActivity());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			coupon_next.setBackgroundDrawable(null);
		} else {
			coupon_next.setBackground(null);
		}

		coupon_next.setImageBitmap(bmp);
		coupon_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				next_page();
			}
		});
		RelativeLayout.LayoutParams rl4 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rl4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rl4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		coupon_next.setLayoutParams(rl4);
		root_view.addView(coupon_next);

		// Must come after all three controls exist, because it writes to page_txt, coupon_back and
		// coupon_next.
		update_move_button();

	}

	//戻るボタンを押す時
	private void back_page () {

		// The page index never goes below 0; on page 0 the table is still rebuilt unchanged.
		if(page_idx > 0) {
			page_idx--;
		}
		//クーポンのリストを作成
		update_coupon_list();
		//ボタンなどの情報を更新
		update_move_button();

	}

	//次へボタンを押す時
	private void next_page () {

		// min is the 1-based position of the first item on this page. The page advances only if
		// position min+4, the first item of the next page, exists. For example, with page 0 and 5
		// items, 5 <= 5 moves to page 1; with 4 items nothing changes and nothing is redrawn.
		int min = ((page_idx * 4) + 1);

		int size = root.coupon_list.getCoupon_Data_List().size();
		if(min + 4 <= size) {
			if (min < size) {
				page_idx++;
			}

			//クーポンのリストを作成
			update_coupon_list();
			//ボタンなどの情報を更新
			update_move_button();
		}
	}
	//表示するクーポンリストを更新する
	private void update_coupon_list() {

		//既存のテーブルを削除
		table.removeAllViews();
		// Only a request to collect the removed rows and their bitmaps.
		System.gc();

    	//リストのパラメータを作成
		int min = ((page_idx * 4) + 1);
		int max = ((page_idx * 4) + 4);
		int size = root.coupon_list.getCoupon_Data_List().size();

		if(max > size) {
			max = size;
		}
		if(min > max) {
			min = max;
		}
		// loop becomes the exclusive end index: max - min + 1 items plus the 4 × page_idx offset.
		// Page 1 with 6 items gives 1 + 1 + 4 = 6, so i runs over 4 and 5. A single item on the
		// page gives 1 + 4 × page_idx.
		int loop = (max - min);

		if ((max == min) && (min != 0)) {
			loop = 1;
		} else {
			if (min != 0) {
				loop = loop + 1;
			}
		}

		loop = loop + page_idx*4;

		Log.d(TAG, "min "+String.valueOf(min-1)+" loop "+String.valueOf(loop));

		// With an empty list, min and max are both 0 and loop stays 0, so i starts at -1. The i >=
		// 0 check then skips that one pass.
		for(int i = min-1; i < loop; i++) {
			//各段についての処理
			if(i >= 0) {
				Log.d(TAG, String.valueOf(i));

				CouponTableRow coupon = new CouponTableRow(getActivity());
				// Each row builds its own view from list index i and returns itself.
				table.addView(coupon.create_table_row(i), createParam(FP,FP));
			}
		}
		table.invalidate();
	}

	//ボタンの情報を更新する
	private void update_move_button() {

		Bitmap bmp;

    	// The same clipping as update_coupon_list, so the counter matches the rows shown; an empty
    	// list reads 0～0.
    	int min = ((page_idx * 4) + 1);
    	int max = ((page_idx * 4) + 4);

    	int size = root.coupon_list.getCoupon_Data_List().size();
    	if(max > size) {
    		max = size;
    	}
    	if(min > max) {
    		min = max;
    	}
		//文字情報を更新
		String all = "";
		String unit = "";
		all = resource.getString(R.string.table_unit_before);
		unit = resource.getString(R.string.table_unit_after);
		// The text has the form "min～max（before total after）"; for page 1 of 6 items it shows 5～6
		// with 6 as the total.
		String txt = String.valueOf(min) + "～" + String.valueOf(max) +
				"（"+all+String.valueOf(size) + unit+"）";
		page_txt.setText(txt);
		//戻るボタンの状態を更新
		int img_id;
		// Back is disabled only on page 0. The bitmap is decoded and scaled again on every call.
		if(page_idx == 0) {
			img_id = R.drawable.news_controll_back_disabled;
			coupon_back.setEnabled(false);
		} else {
			img_id = R.drawable.news_controll_back;
			coupon_back.setEnabled(true);
		}
		bmp = BitmapFactory.decodeResource(resource, img_id);
		if(root.getIMAGE_SCALE() != 1.0f) {
			float imagescale = root.getIMAGE_SCALE();
			float image_width = bmp.getWidth()*imagescale;
			float image_height = bmp.getHeight()*imagescale;
			bmp = CommonMethod.img_resize(bmp, image_width, image_height);
		}
		coupon_back.setImageBitmap(bmp);

		//次へボタンの状態を更新
    	if(max == size ) {
    		//最後のページの場合
    		img_id = R.drawable.news_controll_next_disabled;
			coupon_next.setEnabled(false);
    	} else {
    		img_id = R.drawable.news_controll_next;
			coupon_next.setEnabled(true);
    	}
		bmp = BitmapFactory.decodeResource(resource, img_id);
		if(root.getIMAGE_SCALE() != 1.0f) {
			float imagescale = root.getIMAGE_SCALE();
			float image_width = bmp.getWidth()*imagescale;
			float image_height = bmp.getHeight()*imagescale;
			bmp = CommonMethod.img_resize(bmp, image_width, image_height);
		}
		coupon_next.setImageBitmap(bmp);
	}

	//列のパラーメータ作成
	private TableLayout.LayoutParams createParam(int w, int h) {
		// Rows always get fill-parent width and height, whatever w and h are passed.
		TableLayout.LayoutParams tl = new TableLayout.LayoutParams(FP, FP);
		return tl;
	}

	/** URLクリック時の処理 */
	@Override
	public void onUrlClick(TextView widget, Uri uri) {

		Bundle bundle = new Bundle();
		// The tapped URL and the ACCESS value are handed to the activity's navigation under the
		// "move_web" action.
		bundle.putString("MOVE_URL", uri.toString());
		bundle.putString("ACCESS", "1");
		//CouponFragment to WebFragment
		this.listener.move_page(TAG,"move_web",bundle);
	}

	/**
	 * Replaces URLSpan's default click, which opens the link, with a log line of the URL.
	 */
	private class LinkSpan extends URLSpan {
		private LinkSpan(String url) {
			super(url);
		}
		@Override
		public void onClick(View view) {
			String url = getURL();
			Log.v(TAG,"url "+url);
		}
	}

	//クーポン
	private class CouponTableRow extends TableRow implements PalletImageData
    .OnPalletImageDataCallbackListener {

		/**
		 * The coupon and base this row shows; the click listener reads coupon when the row is
		 * tapped.
		 */
		CouponDataList.CouponData coupon;
		CouponDataList.CouponBase base = null;
		ImageView image;
		PalletImageData img_get;

		/**
		 * Each row owns a PalletImageData and registers itself to receive its images in
		 * img_callback.
		 */
		public CouponTableRow(Context context) {
			super(context);
			img_get = new PalletImageData(getActivity());
			img_get.setOnPalletImageDataCallbackListener(this);
		}

		//セルのフレームを作成し、imgview/textviewを入れる
		private TableRow create_table_row(int i){

			Bitmap bmp = null;
			float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();//拡大比率

			// The base comes from the coupon itself, or else from the first entry in the base list
			// whose ID matches the coupon's base ID.
			coupon = root.coupon_list.getCoupon_Data_List().get(i);
            base = coupon.getCoupon_Base();
			//BASE_IDからexpire_dateを取れる
			if(base == null) {
				for (CouponDataList.CouponBase cur_base : root.coupon_list.getCoupon_Base_List()) {
					if (cur_base.getCoupon_ID() == coupon.getCoupon_Base_Id()) {
						base = cur_base;
						break;
					}
				}
			}

			// Without a base the row is returned with no cells and no click listener, yet it is
			// still added to the table.
			if(base != null) {

				//セルの間のマージンをセットする
				int margin = 10;//DPをGETする
				// Converts 10 dp to pixels; at density 2.0 the margin is 20 px.
				margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, getActivity().getResources().getDisplayMetrics());
				//セルのサイズをセットする
				int img_size = 100;
				img_size =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, img_size,getActivity().getResources().getDisplayMetrics());
				// The icon cell side is 28.1% of the device width; at 1080 px that is 303 px.
				img_size = (int)(root.getDEVICE_WIDTH()*0.281);

				//セルの中にimgviewとtextviewをセットする
				FrameLayout coupon_frame = new FrameLayout(getActivity());
				image = new ImageView(getActivity());

				image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

				// Birthday, stamp and install coupons take their term from the coupon's own dates.
				// Normal and promotion coupons use the base's dates.
				boolean isTerm = false;//coupon_base_endのが正しいかどうかフラグ
				isbirthday = false;

				int id = 0;
				if(base.getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_NORMAL) {
					id = R.drawable.coupon_icon_normal;
				} else if(base.getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_BIRTH) {
					isTerm = true;
					// This flag is a field. It is reset for every row above, so only a birthday
					// row takes the birthday start-of-month branch below.
					isbirthday = true;
					id = R.drawable.coupon_icon_present;
				} else if(base.getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_PROMOTION) {
					// A promotion shows the scratch icon while getCoupon_Scratch is false and the
					// product icon after that.
					if(!coupon.getCoupon_Scratch()) {
						id = R.drawable.coupon_icon_scratch;
					} else {
						id = R.drawable.coupon_icon_product;
					}
				} else if(base.getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_STAMP) {
					isTerm = true;
					id = R.drawable.coupon_icon_complete;
				} else if(base.getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_INSTALL) {

					isTerm = true;
					id = R.drawable.coupon_icon_install;
				}

				if(id != 0) {
					//サーバー以外は直接セットする
					bmp = BitmapFactory.decodeResource(resource, id);
					if(root.getIMAGE_SCALE() != 1.0f) {
						float imagescale = root.getIMAGE_SCALE();
						float image_width = bmp.getWidth()*imagescale;
						float image_height = bmp.getHeight()*imagescale;
						bmp = CommonMethod.img_resize(bmp, image_width, image_height);
					}
					image.setImageBitmap(bmp);
				}

				coupon_frame.addView(image);

				//iconの上にcoupon_baseが持つ期限を表示する
				TextView term = new TextView(getActivity());
				term.setGravity(Gravity.CENTER_HORIZONTAL);
				term.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				term.setTextColor(Color.parseColor("#686866"));
				// today stays 0 unless the start is before the coupon's server date, and value
				// stays 0 when there is no end. These two values choose the term text below.
				Date date = coupon.getCoupon_Date_Sever();
				long today = 0;//期間開始済みの場合の基準date
				long value = 0;//期限のdate
				if(!isTerm) {
					//クーポンのbase_setを使用
					long start = base.getCoupon_Start_Date().getTime();
					if(start < date.getTime()) {
						today = date.getTime();
					}
					if(base.getCoupon_End_Date() != null) {
						value = base.getCoupon_End_Date().getTime();
					}
				} else if(isTerm){
					//クーポンで保持しているbaseのみ使用する
					if(coupon.getCoupon_End_Date()!=null) {
						long start = coupon.getCoupon_Start_Date().getTime();
						long end = coupon.getCoupon_End_Date().getTime();

						if (start < date.getTime()) {
							today = date.getTime();
						}
						// For birthday coupons, start becomes the creation time. While the end is
						// after the server date, today becomes the first of the current month at
						// 00:00:00 on the device clock.
						if(isbirthday) {
							//開始時間は今月の頭にする
							Calendar cal = Calendar.getInstance();
							start = coupon.getCoupon_Created().getTime();
							end = coupon.getCoupon_End_Date().getTime();
							if(end > date.getTime() ) {
								cal.set(Calendar.DATE,1);
								cal.set(Calendar.HOUR_OF_DAY,0);
								cal.set(Calendar.MINUTE,0);
								cal.set(Calendar.SECOND,0);
								today = cal.getTime().getTime();
							}
						}

						if(coupon.getCoupon_End_Date()==null){
							value = 0;
						}else{
							value = coupon.getCoupon_End_Date().getTime();
							// For birthday coupons this compares against the creation time,
							// because start was reassigned above.
							if(value == start){
								value = 0;//開封していない場合の終了後間は0
							}
						}
					}
				}

				String txt;

				// today 0 shows the coupon_limit_before text, and value 0 shows
				// coupon_limit_without. Otherwise the text gives the remaining whole days.
				if(today == 0) {
					String coupon_term = resource.getString(R.string.coupon_limit_before);
					term.setText(coupon_term);
				}
				else if(value == 0){
					String coupon_term = resource.getString(R.string.coupon_limit_without);
					term.setText(coupon_term);
				}
				else {
					String before_txt = resource.getString(R.string.term_unit_before);
					String after_txt = resource.getString(R.string.term_unit_after);
					long time_current1 = coupon.getCoupon_Date_Sever().getTime();//今の時間
					// time_abc = device now − stored app time + server date. With server 1,000,000
					// ms, stored 900,000 and now 960,000, time_x is −100,000 and time_abc is
					// 1,060,000.
					long time_x = ScreenPreference.getInstance(root.getApplicationContext()).getTimeApp() - time_current1;
					time_abc = new Date().getTime() - time_x;//２つの差

					// Integer division truncates toward zero: 2.9 days left shows 2, and less than
					// one day past the end shows 0.
					int days_left = (int) ((value - time_abc)/1000/60/60/24);

					txt = before_txt + String.valueOf(days_left) + after_txt;
					term.setText(txt);
				}

				FrameLayout.LayoutParams term_params = new FrameLayout.LayoutParams(FP,ViewGroup.LayoutParams.WRAP_CONTENT);
				// Places the term text at 70% of the icon bitmap's height, over the lower part of
				// the icon.
				term_params.topMargin =(int) (bmp.getHeight()*0.7);
				term.setLayoutParams(term_params);
				coupon_frame.addView(term);



				//coupon_baseが持つ情報を元にテキストセルをもう1つ作る
				LinearLayout frame = create_text_cell(i);

				//セルのパラーメータを取得
				TableRow.LayoutParams tr = new TableRow.LayoutParams(img_size, img_size);
				// The icon cell has full margins except half on the side that faces the text cell.
				// The text cell is 64% of the device width, with half margins top and bottom.
				tr.setMargins(margin, margin, margin/2, margin);
				//セルを追加
				addView(coupon_frame, tr);
				TableRow.LayoutParams tr2 = new TableRow.LayoutParams((int)(root.getDEVICE_WIDTH()*0.64),FP);
				tr2.setMargins(margin/2,margin/2,margin,margin/2);
				addView(frame, tr2);

				//背景画像を奇数列、偶数列で変動
				if ( 0 == i % 2 ) {
					//偶数の場合
					setBackgroundResource(R.drawable.news_list_bg_white);
				} else {
					//奇数の場合
					setBackgroundResource(R.drawable.news_list_bg_gray);
				}
				setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						//クーポンIDを詳細画面に渡す
						Bundle bundle = new Bundle();
						// Each row captures its own coupon field, so a tap sends that row's coupon
						// ID to the detail screen.
						bundle.putInt("COUPON_ID", coupon.getCoupon_Id());
						listener.move_page(TAG,"move_coupon_detail",bundle);
					}
				});
			}
			return this;
		}

		//テキスト用のcell作成
		private LinearLayout create_text_cell(int i) {

			//セルの間のマージンをセットする
			int margin = 10;//DPをGETする
			margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, getActivity().getResources().getDisplayMetrics());
			float pos_scale = root.getWINDOW_SCALE()*root.getIMAGE_SCALE();//拡大比率

			//リストの全体を囲うlinearlayoutをセットする
			LinearLayout frame = new LinearLayout(getActivity());
			frame.setOrientation(LinearLayout.VERTICAL);
			Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.news_list_bg_white);
			if(root.getIMAGE_SCALE() != 1.0f) {
				float imagescale = root.getIMAGE_SCALE();
				float image_width = bmp.getWidth()*imagescale;
				float image_height = bmp.getHeight()*imagescale;
				bmp = CommonMethod.img_resize(bmp, image_width, image_height);
			}

			//タイトルのレイアウト作成
			final TextView text = new TextView(getActivity());
			text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14); //最初は大きめに指定
			text.setTypeface(null, Typeface.BOLD);
			text.setEllipsize(TextUtils.TruncateAt.END);
			text.setTextColor(Color.parseColor("#646464"));
			// The listener unregisters itself on the first layout pass. setMultilineEllipsize with
			// 3 lines therefore runs once, after the text has been measured.
			text.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					text.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					CommonMethod.setMultilineEllipsize(text, 3, TextUtils.TruncateAt.END);
				}
			});
			text.setText(base.getCoupon_Title());

			LinearLayout.LayoutParams text_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			text_params.topMargin = (int)(10.0f*pos_scale);
			frame.addView(text);
			text.invalidate();

			//期間のレイアウト作成
			TextView text2 = new TextView(getActivity());
			// setTextSize(float) uses sp, and the int cast truncates: scale 1.5 gives 16, not
			// 16.5.
			text2.setTextSize((int) (11.0f * root.getIMAGE_SCALE()));
			text2.setEllipsize(TextUtils.TruncateAt.END);
			text2.setTextColor(Color.parseColor("#9b9b9b"));
			text2.setMaxLines(2);

			//期間の文字を組み立てる
			String start_txt = "";
			String end_txt = "";
			try {

				if(base.getCoupon_Start_Date() == null) {
					Log.d(TAG, "start time null");
				} else {
					Log.d(TAG,base.getCoupon_Start_Date().toString());
				}
				// Birthday, stamp and install coupons show the coupon's own period, with the end
				// only when it differs from the start. Other types show the base's start and end.
				if(base.getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_BIRTH ||base.getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_STAMP ||base.getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_INSTALL) {
					String unit_year = resource.getString(R.string.date_year);
					String unit_month = resource.getString(R.string.date_month);
					String unit_day = resource.getString(R.string.date_day);
					String unit_time = resource.getString(R.string.date_hour);
					String unit_minute = resource.getString(R.string.date_minute);
					// The pattern interleaves the localized unit strings between year, month, day,
					// hour and minute fields.
					SimpleDateFormat sdfStart = new SimpleDateFormat("yyyy" + unit_year +
							"MM" + unit_month + "dd" + unit_day +
							"HH" + unit_time + "mm" + unit_minute);
					start_txt = sdfStart.format(coupon.getCoupon_Start_Date());
					if(coupon.getCoupon_End_Date() != null) {
						if(coupon.getCoupon_Start_Date().compareTo(coupon.getCoupon_End_Date())!=0) {
							end_txt = sdfStart.format(coupon.getCoupon_End_Date());
						}
					}
				} else {
					String unit_year = resource.getString(R.string.date_year);
					String unit_month = resource.getString(R.string.date_month);
					String unit_day = resource.getString(R.string.date_day);
					String unit_time = resource.getString(R.string.date_hour);
					String unit_minute = resource.getString(R.string.date_minute);
					SimpleDateFormat sdfStart = new SimpleDateFormat("yyyy" + unit_year +
							"MM" + unit_month + "dd" + unit_day +
							"HH" + unit_time + "mm" + unit_minute);
					start_txt = sdfStart.format(base.getCoupon_Start_Date());
					if(base.getCoupon_End_Date() != null) {
						end_txt = sdfStart.format(base.getCoupon_End_Date());
					}
				}

			} catch(Exception e) {
				e.printStackTrace();
			}
			// Start and end give two lines, start alone gives one, and neither leaves text2 empty.
			if(!end_txt.isEmpty() && (!end_txt.equals(""))) {
				String start_unit = resource.getString(R.string.coupon_limit_start);
				String end_unit = resource.getString(R.string.coupon_limit_end);
				text2.setText(start_unit + ":" + start_txt  + "\n" + end_unit + ":" + end_txt);
			} else if(!start_txt.isEmpty() && (!start_txt.equals(""))) {
				String start_unit = resource.getString(R.string.coupon_limit_start);
				text2.setText(start_unit + ":" + start_txt);
			}

			LinearLayout.LayoutParams text2_params = new LinearLayout.LayoutParams((int)(root.getDEVICE_WIDTH()*0.67),ViewGroup.LayoutParams.WRAP_CONTENT);
			text2_params.topMargin = (int)(10.0f*pos_scale);
			text2.setLayoutParams(text2_params);
			frame.addView(text2);

			//詳細への誘導文言を右下に書く
			FrameLayout call_frame = new FrameLayout(getActivity());
			// A 62%-width frame holds the red prompt and the arrow, both aligned to its
			// bottom-right corner.
			LinearLayout.LayoutParams call_frame_params = new LinearLayout.LayoutParams((int)(root
					.getDEVICE_WIDTH()*0.62),FP);
			call_frame.setLayoutParams(call_frame_params);

			//move_callの朱書きを作成する

			TextView call_text = new TextView(getActivity());
			call_text.setTextColor(Color.parseColor("#fa3c3e"));
			call_text.setGravity(Gravity.BOTTOM | Gravity.RIGHT);

			String move = resource.getString(R.string.coupon_page_move);
			call_text.setText(move);
			FrameLayout.LayoutParams call2_params = new FrameLayout.LayoutParams(FP,ViewGroup.LayoutParams.WRAP_CONTENT);
			call2_params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			call2_params.bottomMargin = (int)(root.getDEVICE_WIDTH()*0.01);
			// Leaves room for the arrow to the right of the prompt: at width 1080 and pos_scale 1,
			// 20 + 10.8 becomes 30 px.
			call2_params.rightMargin = (int)(20.0f*pos_scale+root.getDEVICE_WIDTH()*0.01);
			call_text.setLayoutParams(call2_params);
			call_frame.addView(call_text);
			frame.addView(call_frame);

			//矢印の画像を作成
			bmp = BitmapFactory.decodeResource(resource, R.drawable.coupon_list_icon_arrow);
			if(root.getIMAGE_SCALE() != 1.0f) {
				float imagescale = root.getIMAGE_SCALE();
				float image_width = bmp.getWidth()*imagescale;
				float image_height = bmp.getHeight()*imagescale;
				bmp = CommonMethod.img_resize(bmp, image_width, image_height);
			}
			ImageView call_imview = new ImageView(getActivity());
			call_imview.setImageBitmap(bmp);

			// The arrow view is sized exactly to the scaled bitmap, 1% of the width in from the
			// right edge.
			FrameLayout.LayoutParams call_imview_params = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
			call_imview_params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			call_imview_params.bottomMargin = margin / 2;
			call_imview_params.rightMargin = (int)(root.getDEVICE_WIDTH()*0.01);
			call_imview.setLayoutParams(call_imview_params);
			call_frame.addView(call_imview);

			return frame;
		}

		/*----- インターフェースメソッドのオーバーライド -----*/

		@Override
		public void img_callback(Bitmap bmp, String file_name) {
			Bitmap bitmap;
			if(root.getIMAGE_SCALE() != 1.0f) {
				float imagescale = root.getIMAGE_SCALE();
				float image_width = 175.0f * imagescale;
				float image_height = 175.0f * imagescale;
				bitmap = CommonMethod.img_resize(bmp, (int)image_width, (int)image_height);
			} else {
				bitmap = bmp;
			}
			image.setImageBitmap(bitmap);
		}
		/*----- インターフェースメソッドのオーバーライド -----*/
	}

}
