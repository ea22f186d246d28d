/*
 * Shows a paged list of shop news, eight items per page, with a tab strip for a favorites list
 * when the app enables favorites. onCreateView starts a worker that waits 400 ms and then, on the
 * main thread, builds the layout (do_layout) and fills the table (update_news_list). Paging and
 * tab clicks change page_idx or the tab's favorite_category and then call update_news_list and
 * update_move_button, which both derive the same start, end and total counts from those two
 * fields. Each row loads its picture asynchronously through its own PalletImageData, scales it on
 * another thread and posts it back to the main thread.
 */
package jp.gartador.zipangu.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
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

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.RootActivityImpl;
import jp.gartador.zipangu.common.fragment.AbstractCommonFragment;
import jp.gartador.zipangu.common.method.CommonMethod;
import jp.gartador.zipangu.common.method.DebugLog;
import jp.gartador.zipangu.data.ShopNewsDataList;
import jp.gartador.zipangu.network.accessor.PalletImageData;

/**
 * Runs itself as the worker started by onCreateView; the posted part of run() is the only caller
 * of do_layout.
 */
public class NewsFragment extends AbstractCommonFragment implements Runnable {
	/**
	 * Host activity, cast once in onCreate; it holds the news lists, app and user data, and the
	 * scaling factors every size here depends on.
	 */
	RootActivityImpl root;
	RelativeLayout root_view;
	ScrollView scroll;
	FrameLayout layout;
	TableLayout table;
	
	/**
	 * Shorthand for a fill-parent size, used for both table layouts and relative layouts.
	 */
	private final int FP = LinearLayout.LayoutParams.FILL_PARENT;

	/**
	 * Set in onPause and cleared in onStart; img_callback drops any picture that arrives while it
	 * is set.
	 */
	boolean isPause = false;
	
	Resources resource;
	ImageButton news_back;
	ImageButton news_next;
	TextView page_txt;

	/**
	 * Zero-based page number; page n shows list indexes n*8 to n*8+7.
	 */
	int page_idx = 0;
	/**
	 * Stays null unless the app enables favorites, so every read of favorite_category is guarded
	 * by that flag first.
	 */
	FavoriteFrame favorite;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = "NewsFragment";
		
		//rootActivityを確保
		root = (RootActivityImpl)getActivity();
		// The spinner shown next is hidden only by the task that run() posts.
		resource = getActivity().getResources();
		
		//スピナー表示
		root.show_spinner(true);
	    
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// A reused view is taken off its old parent before being returned, since a view can have
		// only one parent. The loader thread starts whenever there is no view, also on a restore.
		if(root_view != null)
		{
			ViewGroup parent = (ViewGroup)root_view.getParent();
			if(parent != null) parent.removeView(root_view);
		}
		else if(savedInstanceState == null || root_view == null) {
			// The layout is inflated with no parent, because the same instance is returned again
			// on later calls.
			root_view = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_news, null);
			root_view.setBackgroundColor(Color.WHITE);
			// The worker is started only when a new view is inflated, so the layout is built once
			// per view.
			Thread thread = new Thread(this);
		    thread.start();
		}

		return root_view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		isPause = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		if(root != null)
		{
			// Refreshes the navigation bar and hides the footer on every resume, not just the
			// first one.
			root.move_end();
			//前ページ情報セット
			if(root.s2n_flg){
				root.pre_fragment = 2;
			}else{
				root.pre_fragment = 4;
			}

			//ナビゲーションの設定
			if(root.fragment_navigation != null)
			{
				root.fragment_navigation.set_left(0);
				root.fragment_navigation.set_left_action(0);
				root.fragment_navigation.set_right(2);
				root.fragment_navigation.set_right_action(2);
			}
			//フッターの設定
			if(root.fragment_footer != null)
			{
				root.show_footer(false);	//非表示
			}
			
			// table is null until the delayed layout has run, and it has no rows until the list
			// has been filled. On a resume that comes after that, the rows are rebuilt, so their
			// background colours pick up any change in check_unread_news.
			if(table != null && table.getChildCount() != 0) update_news_list();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		isPause = true;
		DebugLog.print_mem();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (root_view != null) {
			// Nulling root_view is what the posted layout task checks, so a fragment destroyed
			// during the 400 ms wait never builds its views.
			root_view.removeAllViews();
			root_view = null;
		}
		super.onDestroy();
	}

	public NewsFragment() {
		super();
	}
	

	@Override
	public void run() {
		try 
		{
			Log.d(TAG, "run");
			
    		// The wait runs on the worker thread. All view work is then posted to the main looper,
    		// because views may only be touched there.
    		Thread.sleep(400);
    		Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable(){
	    		public void run(){
	    			if(root_view == null){ root.show_spinner(false); return; }	//待機中にページが閉じられた
	    			do_layout();	
	    			update_news_list();
	    			root.show_spinner(false);
	    			// Reached only after the table exists, so the screen event is sent once the
	    			// list has been drawn.
	    			root.send_ga_screen(getActivity().getString(R.string.ga_news)); //画面遷移のGA取得
	    		}
			});
		
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
    private void do_layout(){
    	
		//縦スクロールを確保
		scroll = (ScrollView)root_view.findViewById(R.id.scrollView1);
		layout = (FrameLayout)scroll.findViewById(R.id.news_frame);
		
		//各種レイアウトのサイズ取得
    	float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();
    	float top_margin = 0;
		
		Bitmap bmp;
		
		//テーブル作成
		table = new TableLayout(getActivity());
		
		//お気に入り使用の場合、タブの高さ分テーブルをずらす
		if(root.app_data.getApp_Favorite_Use()){
			//お気に入り切り替えフレーム作成
			favorite = new FavoriteFrame(getActivity());
			// Must run before frame_height is read, because the height is computed inside it.
			favorite.create_favorite_frame();
			root_view.addView(favorite);
			
			// The table is pushed down by the tab strip's height so the first row is not hidden
			// under the tabs.
			top_margin = favorite.frame_height;
		}
		
		//ページ送りレイアウト読込
		bmp = BitmapFactory.decodeResource(resource, R.drawable.news_footer_bg);
		if(root.getIMAGE_SCALE() != 1.0){
			// Every bitmap in this class is resized only when IMAGE_SCALE differs from 1.0, so a
			// scale of exactly 1 keeps the resource's own size.
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(), bmp.getHeight()*root.getIMAGE_SCALE());
		}
		
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int)root.getDEVICE_WIDTH(), FP);
		fl.topMargin = (int)top_margin;
		// The bottom margin equals the footer image height, so the last row can scroll clear of
		// the footer pinned below it.
		fl.bottomMargin = bmp.getHeight();
		
		table.setLayoutParams(fl);
		layout.addView(table);
		
    	ImageView image = new ImageView(getActivity());
    	image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setImageBitmap(bmp);
		
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(FP, ViewGroup.LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		image.setLayoutParams(rl);
		root_view.addView(image);
		
		//左送りボタン設置
		bmp = BitmapFactory.decodeResource(resource, R.drawable.news_controll_back);
		if(root.getIMAGE_SCALE() != 1.0){
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(), bmp.getHeight()*root.getIMAGE_SCALE());
		}
		news_back = new ImageButton(getActivity());
		// setBackground exists only from API 16 (JELLY_BEAN), so older devices use the deprecated
		// setBackgroundDrawable. Clearing the background leaves just the arrow bitmap visible.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
        	news_back.setBackgroundDrawable(null);
    	}else{
    		news_back.setBackground(null);
    	}
		news_back.setImageBitmap(bmp);
		news_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back_page();
			}
		});
		
		RelativeLayout.LayoutParams rl1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rl1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rl1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		news_back.setLayoutParams(rl1);
		root_view.addView(news_back);
		
		//範囲テキスト描画
		page_txt = new TextView(getActivity());
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
        	page_txt.setBackgroundDrawable(null);
    	}else{
    		page_txt.setBackground(null);
    	}
		page_txt.setTextColor(Color.BLACK);
		page_txt.setTextSize((int)(15*root.getIMAGE_SCALE()));
		page_txt.setGravity(Gravity.CENTER);
		// Placeholder only; update_move_button replaces it at the end of do_layout.
		page_txt.setText("text");
		
		RelativeLayout.LayoutParams rl2 = new RelativeLayout.LayoutParams(FP, ViewGroup.LayoutParams.WRAP_CONTENT);
		rl2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Lifts the range text 30 scaled pixels above the bottom so it sits inside the footer
		// band, between the two buttons.
		rl2.setMargins(0, 0, 0, (int)(30 * pos_scale));
		page_txt.setLayoutParams(rl2);
		root_view.addView(page_txt);
		
		//右送りボタン設置
		bmp = BitmapFactory.decodeResource(resource, R.drawable.news_controll_next_disabled);
		if(root.getIMAGE_SCALE() != 1.0){
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(), bmp.getHeight()*root.getIMAGE_SCALE());
		}
		news_next = new ImageButton(getActivity());
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
        	news_next.setBackgroundDrawable(null);
    	}else{
    		news_next.setBackground(null);
    	}
		news_next.setImageBitmap(bmp);
		news_next.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
				next_page();
			}
		});
		
		RelativeLayout.LayoutParams rl3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rl3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rl3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		news_next.setLayoutParams(rl3);
		root_view.addView(news_next);
		
		//テキストの更新
		update_move_button();
	}
    
    /**
     * Row of two tab buttons pinned to the top of the root view. Its favorite_category (1 for the
     * news tab, 2 for the favorites tab) decides which list every count and row reads.
     */
    private class FavoriteFrame extends LinearLayout{
    	float frame_height = 0;
    	//1:ニュース 2:お気に入り
    	int favorite_category = 1;
    	ImageButton btn_news;
    	ImageButton btn_favorite;
    	
    	public FavoriteFrame(Context context) {
			super(context);
			
		}
    	
    	public LinearLayout create_favorite_frame()
    	{
    		Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.news_tab_new_selected);
			if(root.getIMAGE_SCALE() != 1.0){
				bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(), bmp.getHeight()*root.getIMAGE_SCALE());
			}
			// The frame height is the scaled tab height minus 6% of half the device width.
			// Example: tab 100 px high on a 1080 px wide screen gives 100 - 540*0.06 = 67.6, so
			// the table's top margin becomes 67.
			frame_height = (float) (bmp.getHeight() - ((root.getDEVICE_WIDTH() / 2.0f) * 0.06));
			
    		//ニュースボタン描画
			btn_news = new ImageButton(getActivity());
			final int img_on = getResources().getIdentifier("news_tab_new_selected", "drawable", getActivity().getPackageName());
			final int img_off = getResources().getIdentifier("news_tab_new", "drawable", getActivity().getPackageName());
			Drawable btn_on = resource.getDrawable(img_on);
			Drawable btn_off = resource.getDrawable(img_off);
			StateListDrawable d = new StateListDrawable();
			// The enabled state shows the plain image and the disabled state shows the selected
			// image. The current tab is therefore the disabled one, which also stops it from being
			// tapped again.
			d.addState(new int[]{ android.R.attr.state_enabled }, btn_off );
			d.addState(new int[]{-android.R.attr.state_enabled}, btn_on );
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
	    		btn_news.setBackgroundDrawable(d);
	    	}else{
	    		btn_news.setBackground(d);
	    	}
			LinearLayout.LayoutParams fl = new LinearLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
			btn_news.setLayoutParams(fl);
			// Starts disabled (shown as selected) to match favorite_category 1.
			btn_news.setEnabled(false);
			btn_news.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_favorite.setEnabled(true);
				btn_news.setEnabled(false);
				favorite_category = 1;
				// Switching tabs always returns to the first page, because the other list may have
				// fewer pages.
				page_idx = 0;
				update_news_list();
				update_move_button();
				}
			});
			
			addView(btn_news);
			
			//お気に入りボタン描画
			bmp = BitmapFactory.decodeResource(resource, R.drawable.news_tab_favo);
			if(root.getIMAGE_SCALE() != 1.0){
				bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(), bmp.getHeight()*root.getIMAGE_SCALE());
			}
    		
			btn_favorite = new ImageButton(getActivity());
			final int img_on2 = getResources().getIdentifier("news_tab_favo_selected", "drawable", getActivity().getPackageName());
			final int img_off2 = getResources().getIdentifier("news_tab_favo", "drawable", getActivity().getPackageName());
			Drawable btn_on2 = resource.getDrawable(img_on2);
			Drawable btn_off2 = resource.getDrawable(img_off2);
			StateListDrawable d2 = new StateListDrawable();
			d2.addState(new int[]{ android.R.attr.state_enabled }, btn_off2 );
			d2.addState(new int[]{-android.R.attr.state_enabled}, btn_on2 );
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
	    		btn_favorite.setBackgroundDrawable(d2);
	    	}else{
	    		btn_favorite.setBackground(d2);
	    	}
			
			LinearLayout.LayoutParams fl2 = new LinearLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
			btn_favorite.setLayoutParams(fl2);
    		
			btn_favorite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_favorite.setEnabled(false);
				btn_news.setEnabled(true);
				favorite_category = 2;
				page_idx = 0;
				update_news_list();
				update_move_button();
				}
			});
			
			//フレームに設置
			addView(btn_favorite);
			// Pinned to the top of root_view; do_layout adds the frame there.
			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(FP, ViewGroup.LayoutParams.WRAP_CONTENT);
			rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			setLayoutParams(rl);
			return this;
    	}
    }
    
    //ページ送りの処理
    private void back_page(){
    	// Already on page 0 the index stays put, but the list and buttons are still rebuilt.
    	if(page_idx > 0) page_idx--;
    	update_news_list();
    	update_move_button();
    }
    
    private void next_page(){
    	// start_cnt is the 1-based first item of the current page.
    	int start_cnt = ( page_idx * 8) + 1;
		// Uses the favorites list size only when favorites are on and tab 2 is open, in the same
		// way as update_news_list and update_move_button.
		int total_cnt = root.news_list.getNewsListData().size();
		//お気に入りカテゴリを開いている場合はリストカウントを取得
		if(root.app_data.getApp_Favorite_Use()){
			if(this.favorite.favorite_category == 2){
				total_cnt = root.news_list.getNewsFavoriteListData().size();
			}
		}
		// Paging forward is refused once the next block of 8 would pass the total. Example:
		// page_idx 0, 12 items gives start_cnt 1, and 1+8=9 is not above 12, so the page moves to 1.
		if((start_cnt+8) > total_cnt) return;
		if(start_cnt < total_cnt) page_idx++;
    	update_news_list();
    	update_move_button();
    }
    
    //テーブル更新
    private void update_news_list(){
    	// Each refresh throws away every row and builds new NewsTableRow objects, so pictures are
    	// requested again on each page change.
    	table.removeAllViews();
    	System.gc();
    	int start_cnt = (page_idx * 8) + 1;
		int max_cnt = (page_idx * 8) + 8;
		int total_cnt = root.news_list.getNewsListData().size();
		
		//お気に入りカテゴリを開いている場合はリストカウントを取得
		if(root.app_data.getApp_Favorite_Use()){
			if(this.favorite.favorite_category == 2){
				total_cnt = root.news_list.getNewsFavoriteListData().size();
			}
		}
		
		// Clamps the page end to the list size. Example: page_idx 2 with 17 items gives start_cnt
		// 17 and max_cnt 24, which is cut to 17.
		if(max_cnt > total_cnt) max_cnt = total_cnt;		
		// With an empty list max_cnt drops to 0, so start_cnt drops to 0 too and the range text
		// reads 0 to 0.
		if(start_cnt > max_cnt) start_cnt = max_cnt;
		int loop = max_cnt - start_cnt;
		// A page holding a single item gives loop 1 before the page offset is added. When the list
		// is empty, start_cnt and max_cnt are both 0, loop stays 0 and no row is added.
		if(max_cnt == start_cnt && start_cnt != 0){
			// For the one-item page above, loop becomes 1, plus 16 gives 17, so the for loop runs
			// only for index 16.
			loop = 1;
		}else{
			// With start_cnt above zero, max_cnt - start_cnt + 1 items are on the page. Adding
			// page_idx*8 turns loop into max_cnt, the exclusive end index.
			if(start_cnt != 0) loop++;
		}
		loop = loop + (page_idx * 8);
		
		// Rows are built for indexes start_cnt-1 up to loop-1. Example: page_idx 1, 20 items gives
		// start_cnt 9, max_cnt 16, loop 8+8=16, so rows 8..15 are shown.
		for (int i = (start_cnt - 1); i < loop; i++) 
		{
			if(i >= 0){
				NewsTableRow news = new NewsTableRow(getActivity());
				//行を追加
				table.addView(news.create_table_row(i),createParam(FP, FP));
			}
		}
		
		table.invalidate();
    }
    
    
    //テキスト・ボタン変更
    private void update_move_button(){
    	int start_cnt = (page_idx * 8) + 1;
		int max_cnt = (page_idx * 8) + 8;
		int total_cnt = root.news_list.getNewsListData().size();
		
		//お気に入りカテゴリを開いている場合はリストカウントを取得
		if(root.app_data.getApp_Favorite_Use()){
			if(this.favorite.favorite_category == 2){
				total_cnt = root.news_list.getNewsFavoriteListData().size();
			}
		}
		
		if(max_cnt > total_cnt) max_cnt = total_cnt;		
		// This is the same clamping as in update_news_list, so the text and the rows always
		// describe the same range.
		if(start_cnt > max_cnt) start_cnt = max_cnt;
    	//テキスト・ボタン変更
    	String unit_before = resource.getString(R.string.table_unit_before);
    	String unit_after = resource.getString(R.string.table_unit_after);
    	// Example: page_idx 1 with 20 items gives "9～16（" + unit_before + "20" + unit_after + "）".
    	// An empty list gives 0～0 with a total of 0.
    	String range_txt = String.valueOf(start_cnt) + "～" 
    			+ String.valueOf(max_cnt) + "（" 
    			+ unit_before + String.valueOf(total_cnt) + unit_after  + "）";
    	
    	page_txt.setText(range_txt);
    	
    	Bitmap bmp;
		int img = 0;
    	// Back is disabled only on the first page.
    	if(page_idx == 0){
    		img = R.drawable.news_controll_back_disabled;
    		news_back.setEnabled(false);
    	}else{
    		img = R.drawable.news_controll_back;
    		news_back.setEnabled(true);
    	}
    	bmp = BitmapFactory.decodeResource(resource, img);
		if(root.getIMAGE_SCALE() != 1.0){
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(), bmp.getHeight()*root.getIMAGE_SCALE());
		}
    	news_back.setImageBitmap(bmp);
    	
    	
    	// Next is disabled when this page reaches the end of the list. This agrees with next_page:
    	// with 16 items, page 1 has max_cnt 16 equal to the total, and next_page refuses the move
    	// there too.
    	if(max_cnt == total_cnt){
    		img = R.drawable.news_controll_next_disabled;
    		news_next.setEnabled(false);
    	}else{
    		img = R.drawable.news_controll_next;
    		news_next.setEnabled(true);
    	}
    	bmp = BitmapFactory.decodeResource(resource, img);
		if(root.getIMAGE_SCALE() != 1.0){
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(), bmp.getHeight()*root.getIMAGE_SCALE());
		}
    	news_next.setImageBitmap(bmp);
		
    }
    
	/**
	 * Every row gets fill-parent width and height, built from FP.
	 */
	private TableLayout.LayoutParams createParam(int w, int h) {
		TableLayout.LayoutParams tl = new TableLayout.LayoutParams(FP , FP);
        return tl;
	}
	
	//ニュース画像定義
	private class NewsTableRow extends TableRow implements PalletImageData.OnPalletImageDataCallbackListener,Runnable {
		PalletImageData img_get;
		ImageView image;
		Bitmap bmp;
		
		public NewsTableRow(Context context) {
			super(context);
			img_get = new PalletImageData(getActivity());
			img_get.setOnPalletImageDataCallbackListener(this);
		}
		
		/**
		 * When a row is collected, its listener is unregistered and its image view and scaled
		 * bitmap are released. The bitmap is recycled only if one was ever stored.
		 */
		protected void finalize() throws Throwable {
			
			try {
				super.finalize();
			} finally {
				img_get.setOnPalletImageDataCallbackListener(null);

				if (image != null) {
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			        	image.setBackgroundDrawable(null);
			    	}else{
			    		image.setBackground(null);
			    	}
					image.setImageBitmap(null);
					image = null;
				}
				
				if (bmp != null){
					bmp.recycle();
					bmp = null;
				}
			}
		}
		
		/**
		 * The list is chosen the same way as for the counts, so cnt_num indexes the list the page
		 * was counted from. A null item yields an empty row.
		 */
		private TableRow create_table_row(int cnt_num){
			//テーブルデータの取得
			ShopNewsDataList.ShopNewsData data = null;
			
			//ニュースデータの取得
			//お気に入りカテゴリを開いている場合はお気に入りリストから取得
			if(root.app_data.getApp_Favorite_Use() && favorite.favorite_category == 2){
				data = root.news_list.getNewsFavoriteListData().get(cnt_num);
			}else{
				data = root.news_list.getNewsListData().get(cnt_num);
			}
			
			if(data != null){
				LinearLayout frame = null;
				
				// Sizes are fractions of the device width. Example: width 1000 gives a 20 px
				// margin, a 281 px square picture cell and a 670 px text cell.
				int add_margin = (int)(root.getDEVICE_WIDTH() * 0.02);

				//画像の大きさを画面幅に対して指定
				int new_img_size = (int)(root.getDEVICE_WIDTH() * 0.281);
				
				//画像枠作成
				image = new ImageView(getActivity());
				image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				
				//ネットから画像読み込み
				if(data.getNews_Img_ID() > 0){
					//id取得
					String idx = String.valueOf(data.getNews_Img_ID());
					
					String post_data = "id=" + idx;
					// The ID is sent as the post body "id=<ID>" and also passed as the tag that
					// img_callback receives back.
					img_get.request_data(getActivity(), post_data, idx);
				}else{
					//画像なしの場合は暫定画像
					Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.news_list_no_img);
					if(root.getIMAGE_SCALE() != 1.0){
						bmp = CommonMethod.img_resize(bmp, new_img_size, new_img_size);
					}
					image.setImageBitmap(null);
					image.setImageBitmap(bmp);
				}
				
				// Builds the title, body, date and arrow column for the same index.
				frame = create_text_cell(cnt_num);
				
				TableRow.LayoutParams cl = new TableRow.LayoutParams(new_img_size, new_img_size);
				cl.setMargins(add_margin, add_margin, (add_margin / 2), add_margin);
				addView(image, cl);
				TableRow.LayoutParams cl2 = new TableRow.LayoutParams((int)(root.getDEVICE_WIDTH() * 0.67), FP);
				cl2.setMargins((add_margin / 2), (add_margin / 2), add_margin, (add_margin / 2));
				addView(frame, cl2);
				
				//背景色をセット
				if(!root.user_data.check_unread_news(data.getNews_ID())){
					if( cnt_num % 2 == 0 )setBackgroundResource(R.drawable.news_list_bg_white);
					else setBackgroundResource(R.drawable.news_list_bg_gray);
				}else{
					setBackgroundResource(R.drawable.news_list_bg_pink);
				}
				String date = data.getNews_Reserve_Year() + "/"
						+ data.getNews_Reserve_Month() + "/"
						+ data.getNews_Reserve_Day();

				// The date and ID are captured here, so a click opens the detail page for the item
				// this row was built from.
				final int news_id = data.getNews_ID();
				setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
							Bundle params = new Bundle();
					        params.putString("NEWS_DATE", date);
					        params.putInt("NEWS_ID", news_id);
					        //お気に入りカテゴリを開いている場合はカテゴリを渡す
					        if(root.app_data.getApp_Favorite_Use()){
					        	// The category is passed only when favorites are enabled, so the
					        	// detail page knows which list the ID came from.
					        	params.putInt("NEWS_CATEGORY", favorite.favorite_category);
					        }
					        
					        Log.d(TAG, String.valueOf(news_id));
							listener.move_page(TAG, "move_news_detail", params);
						}
					});
			}
			return this;
		}
		
		private LinearLayout create_text_cell(int cnt_num){
			// Starts as the row itself, so the row is returned unchanged when the item is null.
			LinearLayout frame = this;
			
			ShopNewsDataList.ShopNewsData data = null;
			
			// Ten density-independent pixels converted to device pixels; half of it becomes the
			// arrow's bottom margin.
			int ds_padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
			
			//ニュースデータの取得
			//お気に入りカテゴリを開いている場合はお気に入りリストから取得
			if(root.app_data.getApp_Favorite_Use() && favorite.favorite_category == 2){
				data = root.news_list.getNewsFavoriteListData().get(cnt_num);
			}else{
				data = root.news_list.getNewsListData().get(cnt_num);
			}

			if(data != null){
				//各種レイアウトのサイズ取得
		    	float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();

				frame = new LinearLayout(getActivity());
				frame.setOrientation(LinearLayout.VERTICAL);
				
				final TextView text = new TextView(getActivity());
				text.setTextSize((int)(12*root.getIMAGE_SCALE()));
				text.setTypeface(null, Typeface.BOLD);
				text.setEllipsize(TextUtils.TruncateAt.END);
				text.setTextColor(Color.BLACK);
				
				//行数を取得して整形
				text.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						text.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						CommonMethod.setMultilineEllipsize(text, 3, TextUtils.TruncateAt.END);
					}
				});
				
				text.setText(data.getNews_Title());
				LinearLayout.LayoutParams fl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				fl.topMargin = (int)(10 * pos_scale);
				text.setLayoutParams(fl);
				frame.addView(text);
				text.invalidate();
				
				final TextView text2 = new TextView(getActivity());
				text2.setTextSize((int)(10*root.getIMAGE_SCALE()));
				text2.setSingleLine(false);
				text2.setMaxLines(2);
				text2.setEllipsize(TextUtils.TruncateAt.END);
				text2.setTextColor(Color.BLACK);
				
				//行数を取得して整形
				text2.setText(data.getNews_Text());
				// Same one-shot trimming for the body text, limited to two lines, matching
				// setMaxLines above.
				text2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						text2.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						CommonMethod.setMultilineEllipsize(text2, 2, TextUtils.TruncateAt.END);
					}
				});
				LinearLayout.LayoutParams fl2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				fl2.topMargin = (int)(10 * pos_scale);
				text2.setLayoutParams(fl2);
				frame.addView(text2);
				text2.invalidate();
				
				// The date and the arrow share this cell, both anchored at its bottom-right
				// corner.
				FrameLayout text_frame = new FrameLayout(getActivity());
				LinearLayout.LayoutParams fl4 = new LinearLayout.LayoutParams((int)(root.getDEVICE_WIDTH() * 0.67), FP);
				text_frame.setLayoutParams(fl4);
				
				final TextView text3 = new TextView(getActivity());
				text3.setTextColor(Color.BLACK);
				text3.setGravity(Gravity.RIGHT|Gravity.BOTTOM);
				String date = data.getNews_Reserve_Year() + "/"
						+ data.getNews_Reserve_Month() + "/"
						+ data.getNews_Reserve_Day();
				text3.setText(date);

				FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(FP, ViewGroup.LayoutParams.WRAP_CONTENT);
				l.gravity = Gravity.RIGHT|Gravity.BOTTOM;
				l.bottomMargin = (int)(root.getDEVICE_WIDTH() * 0.01);
				// The date's right margin is 20 scaled pixels larger than the arrow's, so the date
				// ends to the left of the arrow.
				l.rightMargin = (int)(20 * pos_scale + root.getDEVICE_WIDTH() * 0.01);
				text3.setLayoutParams(l);
				text_frame.addView(text3);
				
				frame.addView(text_frame);
				
				//矢印画像
				Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.news_listarrow);
				if(root.getIMAGE_SCALE() != 1.0){
					bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(), bmp.getHeight()*root.getIMAGE_SCALE());
				}
				
				ImageView image = new ImageView(getActivity());
				image.setImageBitmap(null);
				image.setImageBitmap(bmp);
				FrameLayout.LayoutParams l2 = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
				l2.gravity = Gravity.RIGHT|Gravity.BOTTOM;
				l2.bottomMargin = ds_padding / 2;
				l2.rightMargin = (int)(root.getDEVICE_WIDTH() * 0.01);
				image.setLayoutParams(l2);
				text_frame.addView(image);
			}
			return frame;
		}
		
		@Override
		public void img_callback(Bitmap result_bmp, String id) 
		{
			Log.d(TAG,"scale " + id);
			
			// The tag "maintenance" is passed to the listener as an event and no picture is
			// applied.
			if(id.equals("maintenance")){
				listener.send_event(TAG, "maintenance", null);
				return;
			}
			
			// Pictures that are null, or that arrive while the fragment is paused, are ignored and
			// the row keeps an empty picture cell.
			if(result_bmp == null || isPause)
			{
				return;
			}
			else
			{
				bmp = result_bmp;
				// Scaling runs on a separate thread of this row's own run(), off the main thread.
				Thread thread = new Thread(this);
			  	thread.start();
			}
		}

		@Override
		public void run() 
		{
			try
			{
				int img_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getActivity().getResources().getDisplayMetrics());
				
				//画像枠のサイズ
				int new_img_size = (int)(root.getDEVICE_WIDTH() * 0.281);
				
				//縦横比を保って枠に収める
				float x_scale = (float)new_img_size / (float)bmp.getWidth();
				float y_scale = (float)new_img_size / (float)bmp.getHeight();
				float scale = Math.min(x_scale, y_scale);

				if(scale != 0){
					bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*scale, bmp.getHeight()*scale);
				}
				
				//取得した画像を適用
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable(){
					public void run(){
						// The image may have been cleared by finalize before the posted task runs,
						// so it is set only while the view still exists.
						if(image != null)
						{
							image.setImageBitmap(null);
							image.setImageBitmap(bmp);
							
						}
					}	
				});
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
}
