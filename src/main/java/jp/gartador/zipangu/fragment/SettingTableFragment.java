/*
 * Builds a scrollable help screen as a list of expandable rows: a question-and-answer list when
 * the SETTING_ID argument is 0, and a feature guide otherwise. onCreate reads the argument and
 * shows the activity's spinner. onCreateView inflates the layout only while no view is kept, then
 * starts a thread on this fragment. run posts the work back to the main thread, where the header
 * image is added first, then one list, and then the spinner is hidden. Each row is a HelpTableRow
 * that fills itself with text, icons and an arrow; rows are stacked by id and found again by tag,
 * and tapping a heading shows or hides the row tagged one higher.
 */
package jp.gartador.zipangu.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.RootActivityImpl;
import jp.gartador.zipangu.common.fragment.AbstractCommonFragment;
import jp.gartador.zipangu.common.method.CommonMethod;
import jp.gartador.zipangu.network.accessor.PalletImageData;

/**
 * Implements Runnable so that onCreateView can start a thread on the fragment itself; see run.
 */
public class SettingTableFragment extends AbstractCommonFragment implements Runnable{

	ImageView map,header_img;
	boolean isBranch=false;
	/**
	 * Copied from the SETTING_ID argument. 0 selects the question list in run and the icon layout
	 * in HelpTableRow, while create_table_row gives answer rows their guide layout only when it is
	 * exactly 1.
	 */
	int setting_id=0;

	TableLayout table;
	RootActivityImpl root;
	Resources resource;
	/**
	 * Kept across onCreateView calls and reset to null in onDestroy; while it is set, the same
	 * view tree is returned instead of being rebuilt.
	 */
	RelativeLayout root_view;

	PalletImageData img_get;

	/**
	 * Height in pixels of the scaled header bitmap, written by do_layout_header and used as the
	 * top margin of the row container, so the header must be laid out before either list.
	 */
	int shift_top=0;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG="SettingTableFragment";
		// The fragment must be created with an arguments Bundle; a missing SETTING_ID key reads as
		// 0, which selects the question list.
		setting_id=getArguments().getInt("SETTING_ID");
		root = (RootActivityImpl)getActivity();
		resource=getActivity().getResources();

		// The spinner shown here stays on until the layout posted from run finishes and hides it.
		root.show_spinner(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,Bundle savedInstanceState) {

		ViewGroup parent;
		if( root_view != null){
			// A View can have only one parent, so the kept view is detached from its old container
			// before it is returned for the new one; adding it while still attached would throw
			// IllegalStateException.
			parent = (ViewGroup)root_view.getParent();
			if( parent  != null)
				parent.removeView(root_view);
		}else{
			// No view is kept here, so the layout is built, on a fresh start and on a restore.
			if( savedInstanceState == null || root_view == null ){
				root_view = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_setting_table, null);

				root_view.setBackgroundColor(Color.parseColor("#f3f0ea"));				
				// The thread only posts the layout back to the main thread, so the rows are built
				// after onCreateView has returned the still empty view.
				Thread t = new Thread(this);
				t.start();
			}
		}

		return root_view;
	}

	@Override
	public void onResume() {
		super.onResume();

		if(root!=null){

			// Runs on every resume, so the shared navigation buttons and footer are set again
			// whenever this page returns to the front; the footer is hidden and its selection set
			// to 4.
			root.move_end();
			
			//左右のボタンを切替	
			if(root.fragment_navigation!=null){

				root.fragment_navigation.set_left(1);
				root.fragment_navigation.set_left_action(1);
				root.fragment_navigation.set_right(2);
				root.fragment_navigation.set_right_action(2);

			}
			
			//フッタのon/off
			if(root.fragment_footer!=null){
				root.fragment_footer.set_selected(4);
				root.show_footer(false);
			}
		}
	}


	@Override
	public void onDestroy() {
		if(root_view!=null){
			// Removing the children and dropping the reference makes the next onCreateView inflate
			// a fresh layout and start a new layout thread.
			root_view.removeAllViews();
			root_view = null;
		}

		super.onDestroy();
	}


	@Override
	public void run() {
		try{
			// Views may only be touched on the UI thread, so a Handler on the main looper runs the
			// whole build there, in the order header, list, spinner.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable(){//mainスレッドで実行

				@Override
				public void run() {

					// The header goes first because it sets shift_top, which both list builders
					// read as the container's top margin.
					do_layout_header();
					
					if(setting_id==0){
						do_layout_faq();
					}else{
						do_layout_howto();
					}
					root.show_spinner(false);
				}});

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void do_layout_header() {

		ScrollView scroll = (ScrollView)root_view.findViewById(R.id.scrollView1);
		FrameLayout layout = (FrameLayout)scroll.findViewById(R.id.setting_table_frame);

		// When IMAGE_SCALE is not 1.0, the bitmap is resized through CommonMethod.img_resize to
		// its width and height times the scale; for example, a 600x100 image at 1.5 is requested
		// as 900x150. shift_top takes the height of the resulting bitmap.
		Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.setting_table_header_img);
		if(root.getIMAGE_SCALE()!=1.0f)
			bmp=CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(), bmp.getHeight()*root.getIMAGE_SCALE());

		ImageView image = new ImageView(getActivity());
		image.setImageBitmap(bmp);

		// The header is added to root_view itself, not inside the scroll view, so it does not
		// scroll with the list.
		root_view.addView(image);
		
		shift_top=bmp.getHeight();
	}

	private void do_layout_faq() {

		ScrollView scroll = (ScrollView)root_view.findViewById(R.id.scrollView1);
		FrameLayout layout = (FrameLayout)scroll.findViewById(R.id.setting_table_frame);

		// pos_scale multiplies the fixed pixel offsets below; with WINDOW_SCALE 1.5 and
		// IMAGE_SCALE 1.0, the 22 left margin becomes 33 and the 150 bottom margin becomes 225.
		float pos_scale = root.getWINDOW_SCALE()*root.getIMAGE_SCALE();

		int padding = (int)CommonMethod.px2dip(getActivity(), 80);

		String set_table_title = resource.getString(R.string.setting_table_faq);
		TextView text = new TextView(getActivity());
		text.setTextColor(Color.parseColor("#41413f"));
		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
		text.setTypeface(null, Typeface.BOLD);
		text.setText(set_table_title);
		RelativeLayout.LayoutParams rll  = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rll.topMargin=padding;
		rll.leftMargin=(int)(22*pos_scale);

		text.setLayoutParams(rll);
		// The title also goes on root_view, outside the scroll view.
		root_view.addView(text);

		final RelativeLayout rl;
		rl=new RelativeLayout(getActivity());
		// 18 rows form nine question and answer pairs: even positions are questions and odd
		// positions are their answers.
		final int lines = 18;
		String txt="";
		for(int i=0;i<lines;i++){
			HelpTableRow cell = new HelpTableRow(getActivity());
			// Id and tag are both position+1. The id anchors the next row's BELOW rule. The tag,
			// boxed to Integer, is what the click handlers look up with findViewWithTag, which
			// matches by equals.
			cell.setId(i+1);
			cell.setTag(i+1);


			RelativeLayout.LayoutParams rll1  = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			if(i>0){
				// Each row sits below the one before it. RelativeLayout follows a GONE anchor to
				// that anchor's own anchor, so hidden answers collapse and the next question moves
				// up under the previous one.
				rll1.addRule(RelativeLayout.BELOW,i);
			}

			
			cell.setLayoutParams(rll1);
			txt="";
			// Each case sets a built-in fallback text, then replaces it with the string resource
			// when resource is non-null.
			switch(i){

			case 0:
				txt="推奨環境を教えて下さい。";
				if(resource!=null)
					txt = resource.getString(R.string.faq_spec_title);
				break;
			case 1:
				txt="推奨環境は以下になります。\n・iOS6以上\n・Android OS 2.3以上";	
				if(resource!=null)
					txt = resource.getString(R.string.faq_spec_text);
				break;
			case 2:
				txt="クーポンの種類を教えて下さい。";
				if(resource!=null)
					txt = resource.getString(R.string.faq_coupon_kind_title);
				break;
			case 3:
				txt="お店から発行されるクーポンと、スタンプが満了した際に発行されるクーポン、お誕生日の月に発行されるクーポンがあります。";
				if(resource!=null)
					txt = resource.getString(R.string.faq_coupon_kind_text);
				break;
			case 4:
				txt="クーポンの使い方を教えて下さい。";
				if(resource!=null)
					txt = resource.getString(R.string.faq_coupon_used_title);
				break;
			case 5:
				txt="有効期限内にお店の係員までご提示下さい。有効期限付きクーポンは、期限が過ぎますとリストから削除されます。";
				if(resource!=null)
					txt = resource.getString(R.string.faq_coupon_used_text);
				break;
			case 6:
				txt="誤ってクーポンを利用するにしてしまいましたが、再発行をすることはできますか？";
				if(resource!=null)
					txt = resource.getString(R.string.faq_coupon_reversion_title);
				break;
			case 7:
				txt="ご自身で「利用する」にしますと、使用済みとなりクーポンは削除されます。その後の再発行はできませんでの、ご注意ください。";
				if(resource!=null)
					txt = resource.getString(R.string.faq_coupon_reversion_text);
				break;
			case 8:
				txt="スタンプはどうやってもらえるのですか？";
				if(resource!=null)
					txt = resource.getString(R.string.faq_stamp_get_title);
				break;
			case 9:
				txt="お会計時にスタンプは付与されますが、詳しくはお店係員までお尋ね下さい。\nその他、アプリのインストール時にスタンプをプレゼント致しました。また、お友達にご紹介しアプリをインストールして頂けますと、スタンプをプレゼント致します。";
				if(resource!=null)
					txt = resource.getString(R.string.faq_stamp_get_text);
				break;
			case 10:
				txt="スタンプが貯まるとどうなるのですか？";
				if(resource!=null)
					txt = resource.getString(R.string.faq_stamp_complete_title);
				break;
			case 11:
				txt="お得なクーポンをプレゼント致します。";
				if(resource!=null)
					txt = resource.getString(R.string.faq_stamp_complete_text);
				break;
			case 12:
				txt="来店履歴のタイムラインからお店にお問合せは出来るのですか？";
				if(resource!=null)
					txt = resource.getString(R.string.faq_history_title);
				break;
			case 13:
				txt="来店履歴は、来店時のサービス内容を記録する事ができます。\nお店からのお礼やお知らせなどのメッセージが届きますが、お店へのメッセージを送信する機能はございません。";
				if(resource!=null)
					txt = resource.getString(R.string.faq_history_text);
				break;
			case 14:
				txt="次回来店予定を登録するとどうなるのですか？";
				if(resource!=null)
					txt = resource.getString(R.string.faq_reserve_title);
				break;
			case 15:
				txt="予約日の前日に、プッシュ通知にてお知らせ致します。";
				if(resource!=null)
					txt = resource.getString(R.string.faq_reserve_text);
				break;
			case 16:
				txt="お友達にどうやって紹介するのですか？";
				if(resource!=null)
					txt = resource.getString(R.string.faq_introduce_title);
				break;

			case 17:
				txt="「お友達に紹介」ボタンをタップすると、LINE、Tiwitter、Facebookで紹介することができる画面が表示されます。";
				if(resource!=null)
					txt = resource.getString(R.string.faq_introduce_text);
				break;

			default:
				break;
			}

			// index is copied into a final local so that the listener made in this iteration keeps
			// its own row's tag.
			final int index = i+1;
			// This list passes the raw position, so its parity decides the row style in
			// create_table_row: even gives a question with an arrow, odd gives an answer with the
			// icon.
			rl.addView(cell.create_table_row(i,txt));
			if(i % 2!=0){
				//奇数
				cell.setVisibility(View.GONE);
			}else{
				Log.d(TAG, "setClick");

				cell.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						HelpTableRow cell =(HelpTableRow)v;

						// The answer is the row tagged one higher; for example, tapping the row
						// tagged 5 toggles the row tagged 6. Opening shows the down arrow, and
						// closing restores the up arrow the row was created with.
						HelpTableRow next_cell=(HelpTableRow)rl.findViewWithTag(index+1);

						if(next_cell!=null){
							if(next_cell.getVisibility() == View.GONE){
								cell.change_arrow(false);
								next_cell.setVisibility(View.VISIBLE);
							}else{
								cell.change_arrow(true);
								next_cell.setVisibility(View.GONE);
							}

						}

					}});
			}
		}

		// The container fills the frame inside the scroll view, starts below the header by
		// shift_top, and keeps a bottom margin of 150 scaled pixels.
		LayoutParams fl = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		fl.topMargin = shift_top;
		fl.bottomMargin=(int)(150*pos_scale);
		rl.setLayoutParams(fl);

		rl.setBackgroundColor(Color.BLACK);

		layout.addView(rl);


	}

	private void do_layout_howto() {

		ScrollView scroll = (ScrollView)root_view.findViewById(R.id.scrollView1);
		FrameLayout layout = (FrameLayout)scroll.findViewById(R.id.setting_table_frame);

		float pos_scale = root.getWINDOW_SCALE()*root.getIMAGE_SCALE();

		int padding = (int)CommonMethod.px2dip(getActivity(), 80);
		Log.v(TAG, "padding "+String.valueOf(padding));

		String set_table_title = resource.getString(R.string.setting_table_howto);
		TextView text = new TextView(getActivity());
		text.setTextColor(Color.parseColor("#41413f"));
		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
		text.setTypeface(null, Typeface.BOLD);
		text.setText(set_table_title);
		RelativeLayout.LayoutParams rll  = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rll.topMargin=padding;
		rll.leftMargin=(int)(22*pos_scale);
		text.setLayoutParams(rll);
		root_view.addView(text);

		final RelativeLayout rl;
		rl=new RelativeLayout(getActivity());
		// 17 rows: headings at positions 0, 2, 4, 6, 9, 11, 13 and 15, each followed by its text.
		// The visit-history heading at 6 is followed by two history rows, at 7 and 8.
		final int lines = 17;
		boolean isAnswer=false,isHistory=false;
		String txt="";
		for(int i=0;i<lines;i++){
			HelpTableRow cell = new HelpTableRow(getActivity());
			cell.setId(i+1);
			cell.setTag(i+1);

			RelativeLayout.LayoutParams rll1  = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Both flags are reset for each row, so an answer or history flag never carries over
			// into the next case.
			isAnswer=false;
			isHistory=false;
			if(i>0){
				rll1.addRule(RelativeLayout.BELOW,i);
			}
			cell.setLayoutParams(rll1);
			txt="";
			switch(i){
			case 0:
				txt="クーポン";
				if(resource!=null)
					txt = resource.getString(R.string.howto_coupon_title);
				break;
			case 1:
				isAnswer=true;
				txt="お店で使えるお得なクーポンが配信されます。";
				if(resource!=null)
					txt = resource.getString(R.string.howto_coupon_text);
				break;
			case 2:
				txt="ニュース";
				if(resource!=null)
					txt = resource.getString(R.string.howto_news_title);
				break;
			case 3:
				isAnswer=true;
				txt="お店からのお知らせが配信されます。セールなどのタイムリーな情報など、確認出来ます。";
				if(resource!=null)
					txt = resource.getString(R.string.howto_news_text);
				break;
			case 4:
				txt="メニュー";
				if(resource!=null)
					txt = resource.getString(R.string.howto_menu_title);
				break;
			case 5:
				isAnswer=true;
				txt="お店の商品やサービスなどを確認出来ます。";
				if(resource!=null)
					txt = resource.getString(R.string.howto_menu_text);
				break;
			case 6:
				txt="来店履歴";
				if(resource!=null)
					txt = resource.getString(R.string.howto_history_title);
				break;
			case 7:
				isAnswer=true;
				isHistory=true;
				txt="次回来店予定とは";
				if(resource!=null)
					txt = resource.getString(R.string.howto_history_reserve_text);
				break;
			case 8:
				isAnswer=true;
				isHistory=true;
				txt="タイムラインとは";
				if(resource!=null)
					txt = resource.getString(R.string.howto_history_timeline_text);
				break;
			case 9:
				txt="お友達に紹介";
				if(resource!=null)
					txt = resource.getString(R.string.howto_introduce_title);
				break;
			case 10:
				isAnswer=true;
				txt="お友達にご紹介してスタンプをGET!\nお友達がこのアプリをインストールして、あなたの紹介番号を入力した時点でスタンプをプレゼント！\n※スタンププレゼントは、お一人10人までとなります。";
				if(resource!=null)
					txt = resource.getString(R.string.howto_introduce_text);
				break;
			case 11:
				txt="スタンプ";
				if(resource!=null)
					txt = resource.getString(R.string.howto_stamp_title);
				break;
			case 12:
				isAnswer=true;
				txt="スタンプを貯めてお得なクーポンをGETしよう!クーポンは、来店時に係員までご提示下さい。";
				if(resource!=null)
					txt = resource.getString(R.string.howto_stamp_text);
				break;
			case 13:
				txt="設定";
				if(resource!=null)
					txt = resource.getString(R.string.howto_setting_title);
				break;
			case 14:
				isAnswer=true;
				txt="誕生日を登録することで、誕生日の月に素敵なクーポンをプレゼント!\nその他、通知設定やよくある質 問、アプリの使い方などがご確認頂けます。";
				if(resource!=null)
					txt = resource.getString(R.string.howto_setting_text);
				break;
			case 15:
				txt="アクセス";
				if(resource!=null)
					txt = resource.getString(R.string.howto_access_title);
				break;
			case 16:
				isAnswer=true;
				txt="店舗の住所や電話番号などの店舗情報を確認出来ます。";
				if(resource!=null)
					txt = resource.getString(R.string.howto_access_text);
				break;
			}

			final int index = i+1;
			// The overload turns the flags into a style index: 21 for history rows, 0 for headings
			// and 1 for answers.
			rl.addView(cell.create_table_row(isAnswer,txt,isHistory));

			// Answer rows start hidden, and so do the history rows because they also set isAnswer;
			// only headings get the toggle listener.
			if(isAnswer){
				//一旦隠す
				cell.setVisibility(View.GONE);
			}else if(!isHistory){
				Log.d(TAG, String.valueOf(i+1));

				cell.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						HelpTableRow cell =(HelpTableRow)v;

						HelpTableRow next_cell=(HelpTableRow)rl.findViewWithTag(index+1);
						if(next_cell!=null){
							if(next_cell.getVisibility() == View.GONE){
								cell.change_arrow(false);
								next_cell.setVisibility(View.VISIBLE);
							}else{
								cell.change_arrow(true);
								next_cell.setVisibility(View.GONE);
							}

							//来店履歴の場合は2行目も切替
							if(index==7){
								Log.d(TAG,"isHistory oen");
								HelpTableRow history_cell=(HelpTableRow)rl.findViewWithTag(index+2);
								if(history_cell.getVisibility() == View.GONE){
									Log.d(TAG,"isHistory oen");
									history_cell.setVisibility(View.VISIBLE);
								}else{
									Log.d(TAG,"isHistory close");
									history_cell.setVisibility(View.GONE);
								}
							}
							
						}

					}});
			}

			// History rows open a detail page instead of expanding. The row tagged 8 passes
			// SETTING_ID 0 and the row tagged 9 passes 1, through the listener's move_page with
			// this fragment's TAG.
			if(isHistory){
				cell.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v){
						Bundle bundle = new Bundle();
						if(index==8){
							bundle.putInt("SETTING_ID",0);
						}else{
							bundle.putInt("SETTING_ID",1);
						}
						listener.move_page(TAG, "move_setting_detail", bundle);
					}
				});
			}

		}


		// Same placement as the question list: below the header by shift_top, with a scaled bottom
		// margin of 150.
		LayoutParams fl = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		fl.topMargin = shift_top;
		fl.bottomMargin=(int)(150*pos_scale);
		rl.setLayoutParams(fl);
		rl.setBackgroundColor(Color.BLACK);

		layout.addView(rl);
	}


	private TableLayout.LayoutParams createParam(int w,int h){

		TableLayout.LayoutParams tl = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);

		return tl;
	}

	/**
	 * Row view that adds its own children and returns itself, so each instance must be filled by
	 * create_table_row exactly once; a second call would add a second set of children.
	 */
	private class HelpTableRow extends FrameLayout{

		/**
		 * Kept so that change_arrow can swap the image later; it is attached to the row only for
		 * headings and history rows.
		 */
		ImageView arrow;

		public HelpTableRow(Context context) {
			super(context);

		}
		private FrameLayout create_table_row(boolean isAnswer,String txt,boolean isHistory){

			// History wins over the answer flag, so a history row, which has both flags set, gets
			// 21 rather than 1.
			return isHistory?create_table_row(21,txt):isAnswer==false?create_table_row(0,txt):create_table_row(1,txt);

		}

		/**
		 * index parity selects the style: odd means answer and even means question. 21 is odd, but
		 * it gets its own history style in the colour branch below.
		 */
		private FrameLayout create_table_row(int index,String txt){

			float pos_scale = root.getWINDOW_SCALE()*root.getIMAGE_SCALE();
			// The setting_table_faq_icon image goes only on answer rows of the question list
			// (setting_id 0, odd index), placed 35 scaled pixels from the left and 20 from the
			// top.
			if(setting_id==0){
				//画像を設定
				if(index%2 !=0){
					Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.setting_table_faq_icon);
					if(root.getIMAGE_SCALE()!=1.0f){
						bmp=CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(), bmp.getHeight()*root.getIMAGE_SCALE());
					}

					ImageView image = new ImageView(getActivity());
					image.setScaleType(ScaleType.CENTER);
					image.setImageBitmap(bmp);

					LayoutParams tr = new FrameLayout.LayoutParams(bmp.getWidth(),bmp.getHeight());
					tr.topMargin=(int) (20*pos_scale);
					tr.leftMargin=(int)(35*pos_scale);
					image.setLayoutParams(tr);

					addView(image);
				}
			}

			TextView text = new TextView(getActivity());
			text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
			text.setTypeface(null, Typeface.BOLD);
			text.setLineSpacing(1.2f, 1.2f);
			text.setTextColor(Color.parseColor("#5b5b5a"));
			text.setText(txt);

			FrameLayout.LayoutParams tr;

			// Text widths are fractions of DEVICE_WIDTH; with a width of 720, question-list
			// answers get 525 pixels at a left margin of 90, guide answers and history rows get
			// 612 at 50, and every other row gets 597 at 30. The margins are times pos_scale.
			if(setting_id==0 && index%2!=0){
				tr=new FrameLayout.LayoutParams((int)(root.getDEVICE_WIDTH()*0.73),LayoutParams.WRAP_CONTENT);
				tr.leftMargin=(int)(90*pos_scale);
			}else{
				if(setting_id==1 && index%2!=0){
					//回答時
					tr = new LayoutParams((int)(root.getDEVICE_WIDTH()*0.73),LayoutParams.WRAP_CONTENT);
					tr = new LayoutParams((int)(root.getDEVICE_WIDTH()*0.85),LayoutParams.WRAP_CONTENT);
					tr.leftMargin=(int)(50*pos_scale);
				}else{
					tr=new FrameLayout.LayoutParams((int)(root.getDEVICE_WIDTH()*0.83),LayoutParams.WRAP_CONTENT);
					tr.leftMargin=(int)(30*pos_scale);
				}
			}
			tr.topMargin=(int)(20*pos_scale);
			tr.gravity = Gravity.CENTER_VERTICAL;
			tr.bottomMargin=(int)(20*pos_scale);

			addView(text,tr);

			//上下の矢印画像 
			Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.setting_table_up_arrow);		
			if(root.getIMAGE_SCALE()!=1.0f)
				bmp=CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(), bmp.getHeight()*root.getIMAGE_SCALE());


			// Every row builds an up-arrow ImageView, but only history and question rows add it;
			// on answer rows it stays detached.
			arrow= new ImageView(getActivity());
			arrow.setScaleType(ScaleType.CENTER);
			arrow.setImageBitmap(bmp);

			//色分け
			if(index==21){
				// History rows replace the up arrow with the guide arrow image, use their own
				// background, and keep the arrow on the right, 25 scaled pixels from the edge.
				setBackgroundResource(R.drawable.setting_table_history_cell);
				bmp = BitmapFactory.decodeResource(resource, R.drawable.setting_table_howto_arrow);
				if(root.getIMAGE_SCALE()!=1.0f)
					bmp=CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(), bmp.getHeight()*root.getIMAGE_SCALE());

				arrow.setImageBitmap(bmp);
				FrameLayout.LayoutParams tr1 = new FrameLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				tr1.gravity = Gravity.CENTER_VERTICAL| Gravity.RIGHT;
				tr1.rightMargin=(int)(25*pos_scale);
				addView(arrow, tr1);
			}else if(index%2==0){
				// Question rows keep the up arrow on the right; change_arrow later swaps it when
				// the answer is toggled.
				setBackgroundResource(R.drawable.setting_table_question_cell);

				FrameLayout.LayoutParams tr1 = new FrameLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				tr1.gravity = Gravity.CENTER_VERTICAL| Gravity.RIGHT;
				tr1.rightMargin=(int)(25*pos_scale);
				addView(arrow, tr1);
			}else{
				// Answer rows get a plain white background and a different text colour, with no
				// arrow attached.
				setBackgroundColor(Color.WHITE);
				text.setTextColor(Color.parseColor("#c86b67"));
			}

			// Returning the row itself lets callers add it to the container in one call.
			return this;

		}

		/**
		 * isOpen true loads the up arrow and false loads the down arrow. The click handlers pass
		 * false when they reveal the answer and true when they hide it, so an open row shows the
		 * down arrow. The new bitmap is scaled like the others before it replaces the image.
		 */
		private void change_arrow(boolean isOpen){
			int id=isOpen?R.drawable.setting_table_up_arrow:R.drawable.setting_table_down_arrow;

			Bitmap bmp = BitmapFactory.decodeResource(resource, id);
			if(root.getIMAGE_SCALE()!=1.0f)
				bmp=CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(), bmp.getHeight()*root.getIMAGE_SCALE());

			arrow.setImageBitmap(bmp);

			arrow.invalidate();
		}
	}

}
