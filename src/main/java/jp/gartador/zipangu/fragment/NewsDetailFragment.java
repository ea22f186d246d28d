/*
 * Shows one stored news item in detail. onCreate reads the id, date and category from the
 * arguments, sends a read event when the item is unread, and finds the item in the news list, or
 * in the favorite list for category 2. onCreateView inflates the layout, creates the image loader
 * with this fragment as callback and calls do_layout, which builds a bordered column of title,
 * date, rule, image, dotted rule, body and target text. The image arrives later through
 * img_callback. A single tap on the image moves it into a full-screen frame and a double tap puts
 * it back; the two handlers coordinate through ischeckzoom and ischeckdouble. Link taps in the
 * text reach onUrlClick.
 */
package jp.gartador.zipangu.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.RootActivityImpl;
import jp.gartador.zipangu.common.custom_layout.TouchImageView;
import jp.gartador.zipangu.common.fragment.AbstractCommonFragment;
import jp.gartador.zipangu.common.method.CommonMethod;
import jp.gartador.zipangu.common.method.DebugLog;
import jp.gartador.zipangu.common.method.EnhancedLinkMovementMethod;
import jp.gartador.zipangu.data.ShopNewsDataList;
import jp.gartador.zipangu.network.accessor.PalletImageData;

//保管してあるお知らせの詳細表示
public class NewsDetailFragment extends AbstractCommonFragment
		implements PalletImageData.OnPalletImageDataCallbackListener,
        EnhancedLinkMovementMethod.OnUrlClickListener {

	/**
	 * Host activity, cast in onCreate; it supplies the news lists, device width, scale factors,
	 * navigation and footer used throughout.
	 */
	RootActivityImpl root;
	Resources resource;
	RelativeLayout root_view;
	int news_id;
	String news_date;
	int news_category;//この画面でどのカテゴリーからリクエストされたか表示する

	EditText title_txt;
	TextView date_text;
	ImageView news_img;
	/**
	 * Starts true and is cleared in do_layout when the image id is 0, which selects a plain
	 * ImageView with no tap handlers.
	 */
	boolean isCheckImageNews=true;
    /**
     * True while the image sits in the full-screen frame rather than in the content column.
     */
    public boolean ischeckzoom=false;
    /**
     * Tap gate: each switch clears it, and hideRunnable sets it again 500 ms later, so taps in
     * that window are ignored.
     */
    public boolean ischeckdouble=true;
    Handler handler=new Handler();
    Runnable hideRunnable;
    GestureDetector.OnDoubleTapListener doubleTapListener;


	Calendar cal;
	ImageView today_on, selected_on, calendar_bg;

	/**
	 * Created in onCreateView before do_layout runs, because do_layout issues the image request
	 * through it.
	 */
	PalletImageData img_get;
	/**
	 * Stays null until onCreate finds a matching id; do_layout returns early while it is null.
	 */
	ShopNewsDataList.ShopNewsData news = null;
	Date update_start = null;
	Date update_end = null;
	/**
	 * Set to 200 dp in pixels by do_layout; img_callback divides by it, and the request that leads
	 * to the callback is only made after it is set.
	 */
	int img_height = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = "NewsDetailFragment";

		// Arguments are read whenever this instance has no view yet, on first creation and on a
		// recreate.
		if (savedInstanceState==null || root_view==null) {
			Bundle bundle = getArguments();
			news_date = bundle.getString("NEWS_DATE");
			news_id = bundle.getInt("NEWS_ID");
			// Category defaults to 1; only the value 2 switches the lookup to the favorite list.
			news_category = 1;
			if (bundle.containsKey("NEWS_CATEGORY")) {
				news_category = bundle.getInt("NEWS_CATEGORY");
			}

			// Assigned only inside this branch; do_layout and onResume both rely on root and
			// resource.
			root = (RootActivityImpl) getActivity();
			resource = getActivity().getResources();

			//未読を解除（復元時は最初の生成で済んでいる）
			if (savedInstanceState==null && root.user_data.check_unread_news(news_id)) {
				//イベントを送信：既読保存
				listener.send_event(TAG, "open_news", bundle);
			}

			// With an id of -1 there is no lookup, so news stays null. If no item in the list
			// matches the id, news also stays null, and do_layout then builds nothing.
			if (news_id != -1) {
				// Linear scan; when several items share the id, the first one wins.
				ArrayList<ShopNewsDataList.ShopNewsData> arr=root.news_list.getNewsListData();
				if(news_category==2){
					arr=root.news_list.getNewsFavoriteListData();
				}
				//渡されたニュースIDに該当するデータを対象は直接
				for (ShopNewsDataList.ShopNewsData item : arr) {
					if (item.getNews_ID() == news_id) {
						news = item;
						break;
					}
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		//ビューが無いときは生成する（復元時も）
		if (savedInstanceState==null || root_view==null) {
			root_view = (RelativeLayout) getActivity().getLayoutInflater()
					.inflate(R.layout.fragment_news_detail, null);

			root_view.setBackgroundResource(R.drawable.base_wood_bg);

			img_get = new PalletImageData(getActivity());
			img_get.setOnPalletImageDataCallbackListener(this);

			do_layout();
		}
		// When a saved state exists and root_view has survived, the existing tree is returned as
		// is, without a new loader or layout pass.
		return root_view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The navigation and footer calls are skipped unless onCreate has set root.
		if (root != null) {
			root.move_end();//ページ遷移の完了

			//ナビ表示切り替え
			if(root.fragment_navigation!=null) {
				root.fragment_navigation.set_left(1);
				root.fragment_navigation.set_left_action(1);
				root.fragment_navigation.set_right(2);
				root.fragment_navigation.set_right_action(2);
			}

			if(root.fragment_footer!=null){
				root.show_footer(false);
			}

			root.send_ga_screen(getActivity().getString(R.string.ga_news_detail));
		}
	}


	@Override
	public void onPause() {
		super.onPause();
		DebugLog.print_mem();
	}

	@Override
	public void onDestroy() {

		//画像解放
		if (news_img != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				news_img.setBackgroundDrawable(null);
			} else {
				news_img.setBackground(null);
			}
			news_img=null;
		}
		if (root_view != null) {
			root_view.removeAllViews();
			root_view = null;
		}

		System.gc();

		super.onDestroy();
	}


	/**
	 * 未読を既読に更新
	 */
	public void update_unread() {
		//イベントを送信：お知らせ未読更新処理
		Bundle bundle=new Bundle();
		// Only the id is sent; the read-state update itself happens in whatever handles the event.
		bundle.putInt("NEWS_ID",news_id);
		listener.send_event(TAG, "news_unread_update" ,bundle);
	}


	//詳細画面のレイアウトを構築
	private void do_layout() {
		//該当するお知らせが無い場合は何も表示しない
		if (news == null) {
			return;
		}

		// frame_img, show_img and trans come from the inflated layout and serve as the full-screen
		// overlay the tap handlers switch to.
		ScrollView scroll=(ScrollView)root_view.findViewById(R.id.scrollView1);
		FrameLayout layout = (FrameLayout)scroll.findViewById(R.id.news_detail_frame);
		final FrameLayout frame_img = (FrameLayout) root_view.findViewById(R.id.news_image_frame);
        final FrameLayout show_img=(FrameLayout)root_view.findViewById(R.id.show_img);
        final FrameLayout trans=(FrameLayout)root_view.findViewById(R.id.trans);
		// Example: window scale 1.5 and image scale 1.0 give 1.5, so the rule's top margin is 15
		// px and the column's top and bottom margins are (int)34.5 = 34 px.
		float pos_scale= root.getWINDOW_SCALE()*root.getIMAGE_SCALE();

		final LinearLayout content=new LinearLayout(getActivity());
		content.setBackgroundColor(0xFFFFFFFF);
		content.setBackgroundResource(R.drawable.frame_border);
		content.setOrientation(LinearLayout.VERTICAL);


		// On a density of 2.0 this gives margin 10 px, img_height 400 px and dips 30 px.
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, getActivity().getResources().getDisplayMetrics());
        img_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200f, getActivity().getResources().getDisplayMetrics());

        final int dips=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,15f,getActivity().getResources().getDisplayMetrics());

		// Passed to setTextSize, which reads sp; with image scale 1.5 the body size is (int)18.0 =
		// 18.
		int text_size = (int)(12*root.getIMAGE_SCALE());

        final TextView titleText=new TextView(getActivity());
        final TextView bodyText=new TextView(getActivity());
        final TextView targetText=new TextView(getActivity());

        titleText.setTextSize((int)(17*root.getIMAGE_SCALE()));
        titleText.setTypeface(null, Typeface.BOLD);
        titleText.setTextColor(Color.rgb(68, 68, 68));
        titleText.setText(news.getNews_Title());

        LinearLayout.LayoutParams p1=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        p1.setMargins(dips,dips,dips,0);
        titleText.setLayoutParams(p1);


        content.addView(titleText);

        TextView dateLabel=new TextView(getActivity());

        dateLabel.setTextSize((int)(12*root.getIMAGE_SCALE()));
        dateLabel.setTypeface(null, Typeface.BOLD);
        dateLabel.setEllipsize(TextUtils.TruncateAt.END);
        dateLabel.setTextColor(Color.rgb(152, 149, 134));
        dateLabel.setText(news_date);


        LinearLayout.LayoutParams p2=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        p2.setMargins(dips,dips/3,dips,0);
        dateLabel.setLayoutParams(p2);

        content.addView(dateLabel);

        Bitmap bmp= BitmapFactory.decodeResource(resource, R.drawable.common_line);

        //画像サイズ調整
        if(root.getIMAGE_SCALE()!=1){
            bmp=CommonMethod.img_resize(bmp,root.getDEVICE_WIDTH(), bmp.getHeight()*root.getIMAGE_SCALE());
        }
        final ImageView lineImage=new ImageView(getActivity());
        final ImageView dotImage=new ImageView(getActivity());

        lineImage.setImageBitmap(null);
        if(!bmp.isRecycled()) {
            lineImage.setImageBitmap(bmp);
            lineImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        // The rule is one pixel tall and stretches across the column.
        LinearLayout.LayoutParams lparam=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1);

        lparam.topMargin=(int)(10.0f*pos_scale);

        lineImage.setLayoutParams(lparam);


        content.addView(lineImage);

    // Only an id of exactly 0 selects the plain view; a negative id keeps the zoomable
    // TouchImageView but, failing the > 0 test below, makes no request, so the box stays empty
    // grey.
    if (news.getNews_Img_ID() == 0) {
        isCheckImageNews = false;
    }

    if(!isCheckImageNews){
        news_img=new ImageView(getActivity());
    }else{
        news_img= new TouchImageView(getActivity());
    }

        news_img.setScaleType(ImageView.ScaleType.FIT_CENTER);

        news_img.setBackgroundColor(Color.rgb(220, 217, 212));
        news_img.setImageBitmap(null);
        if (news.getNews_Img_ID() > 0) {
            String idx = String.valueOf(news.getNews_Img_ID());
            // The id string is passed as the info value.
            img_get.request_data(getActivity(), "id=" + idx, idx);
        }

        // The box is 86% of the device width by img_height; a 1080 px wide device gives 928 by 400
        // px at density 2.0.
        LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(
				(int) (root.getDEVICE_WIDTH() * 0.86), img_height);
		l2.gravity = Gravity.CENTER_HORIZONTAL;
        l2.setMargins(dips,dips,dips,dips);
		news_img.setLayoutParams(l2);

        if(isCheckImageNews) {
            ((TouchImageView)news_img).setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // Acts only when not zoomed and the gate is open: the image gets match-parent
                    // params, leaves the column for frame_img, the overlay frames are brought to
                    // the front, and show_img is hidden again after 500 ms.
                    if(ischeckdouble&&!ischeckzoom) {

                        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

                        news_img.setLayoutParams(p);
                        news_img.setBackgroundColor(0);
                        content.removeView(news_img);
                        trans.setVisibility(View.VISIBLE);
                        frame_img.addView(news_img);
                        frame_img.setVisibility(View.VISIBLE);
                        ischeckzoom = true;
                        ischeckdouble = false;
                        show_img.setVisibility(View.VISIBLE);
                        show_img.bringToFront();
                        frame_img.bringToFront();
                        hideRunnable = new Runnable() {
                            @Override
                            public void run() {
                                show_img.setVisibility(View.GONE);
                                ischeckdouble = true;
                            }
                        };
                        handler.postDelayed(hideRunnable, 500);
                    }
                    return false;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return false;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // Acts only when zoomed and the gate is open. Body, target and dotted rule are
                    // removed and re-added after the image, so the restored order is image, body,
                    // target, dotted rule, while the first build placed the dotted rule between
                    // image and body; targetText is added here even if the first build left it
                    // out.
                    if(ischeckdouble&&ischeckzoom) {
                        content.removeView(bodyText);
                        content.removeView(targetText);
                        content.removeView(dotImage);
                        LinearLayout.LayoutParams l3 = new LinearLayout.LayoutParams(
                                (int) (root.getDEVICE_WIDTH() * 0.86), img_height);
                        l3.gravity = Gravity.CENTER_HORIZONTAL;
                        l3.setMargins(dips, dips, dips, dips);
                        news_img.setLayoutParams(l3);
                        news_img.setBackgroundColor(Color.rgb(220, 217, 212));
                        frame_img.removeView(news_img);
                        content.addView(news_img);
                        content.addView(bodyText);
                        content.addView(targetText);

                        content.addView(dotImage);

                        trans.setVisibility(View.INVISIBLE);
                        frame_img.setVisibility(View.INVISIBLE);
                        show_img.setVisibility(View.VISIBLE);
                        ischeckdouble = false;
                        show_img.bringToFront();
                        hideRunnable = new Runnable() {
                            @Override
                            public void run() {
                                show_img.setVisibility(View.GONE);
                                ischeckdouble = true;
                            }
                        };
                        handler.postDelayed(hideRunnable, 500);
                        ischeckzoom = false;
                    }
                    return false;
                }
            });
        }
		// Added after the listener is attached, between the top rule and the dotted rule.
		content.addView(news_img);


        // The same variable is reused for the dotted rule; its height after resizing sets the view
        // height below.
        bmp= BitmapFactory.decodeResource(resource, R.drawable.common_dot_line);

        //画像サイズ調整
        if(root.getIMAGE_SCALE()!=1){
            bmp=CommonMethod.img_resize(bmp,root.getDEVICE_WIDTH(), bmp.getHeight()*root.getIMAGE_SCALE());
        }

        dotImage.setImageBitmap(null);

        if(!bmp.isRecycled()) {
            dotImage.setImageBitmap(bmp);
        }

        lparam=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,bmp.getHeight());
        dotImage.setLayoutParams(lparam);

        content.addView(dotImage);

        bodyText.setTextSize(text_size);
        // Unlimited lines and no ellipsis let the whole body show inside the scroll view.
        bodyText.setMaxLines(Integer.MAX_VALUE);
        bodyText.setEllipsize(null);
        // Adds 1.3 px of extra spacing and multiplies line height by 1.3.
        bodyText.setLineSpacing(1.3f,1.3f);
        bodyText.setTextColor(Color.rgb(91, 91, 91));
        bodyText.setText(news.getNews_Text());

        p1=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        p1.setMargins(dips,dips,dips,0);
        bodyText.setLayoutParams(p1);
        //①リンクを有効化
        bodyText.setLinksClickable(true);

        content.addView(bodyText);
        //②アクションを行う MovementMethod クラスを適用
        EnhancedLinkMovementMethod body_movement = EnhancedLinkMovementMethod.getInstance();
        // Body and target text both report link taps to onUrlClick in this fragment.
        body_movement.setOnUrlClickListener(this);
        bodyText.setMovementMethod(body_movement);


        targetText.setTextSize(text_size);
        targetText.setMaxLines(Integer.MAX_VALUE);
        targetText.setEllipsize(null);
        targetText.setTextColor(Color.rgb(91, 91, 91));

        // With target text "T" and address "U", str becomes "T<br><a href=\"U\">U</a>" and is
        // parsed as HTML; with an address but no target text, only the anchor is used.
        String str="";
        CharSequence link="";
        if(!news.getNews_Target().equals("")){
            str=news.getNews_Target()+"\n";
        }
        if (!news.getNews_Target_Url().equals("")) {
            str=str.replace("\n","<br>");
            str+="<a href=\""+news.getNews_Target_Url()+"\">"+news.getNews_Target_Url()+"</a>";
            link=Html.fromHtml(str);

        }

        // With target text but no address, link stays empty and the plain text is auto-linked for
        // web addresses; with neither, targetText is not added.
        if(!str.equals("")) {
            if (link.length() != 0) {
                targetText.setText(link);
            }else{
                targetText.setAutoLinkMask(Linkify.WEB_URLS);//autolinkするマスクを選びます。 XMLに書くこともできます。

                targetText.setText(str);

            }
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            p.setMargins(dips, dips * 2, dips, dips * 2);
            targetText.setLayoutParams(p);

            content.addView(targetText);
        }

        //②アクションを行う MovementMethod クラスを適用
        EnhancedLinkMovementMethod movement = EnhancedLinkMovementMethod.getInstance();
        movement.setOnUrlClickListener(this);
        targetText.setMovementMethod(movement);


        //コンテンツにパディングを適用
        int btn_area = CommonMethod.px2dip(getActivity(), 60);
        // Bottom padding of the column comes from CommonMethod.px2dip applied to 60.
        content.setPadding(0, 0, 0, btn_area);
		//フレーム上の設定
		FrameLayout.LayoutParams l = new FrameLayout.LayoutParams((int) (root.getDEVICE_WIDTH() * 0.95), LinearLayout.LayoutParams.WRAP_CONTENT);
		l.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

        l.topMargin=(int)(23.0f*pos_scale);
		l.leftMargin=margin;
		l.rightMargin=margin;
		l.bottomMargin=(int)(23.0f*pos_scale);
		content.setLayoutParams(l);

		// The column goes into the frame inside the scroll view, so long text scrolls.
		layout.addView(content);

	}

	@Override
	public void img_callback(Bitmap bmp, String info) {
		// The "maintenance" reply only forwards an event; any bitmap that comes with it is not
		// shown.
		if (info.equals("maintenance")) {
			listener.send_event(TAG, "maintenance", null);

		} else if (bmp != null) {
            // Example: device width 1080, img_height 400, bitmap 800x600. w is 928, scale_x 1.16,
            // scale_y 0.667, so scale is 0.667; width above 800 gives factor 1.5, and the result
            // is 800x600. The bitmap ends up resize_news times the fitted size and FIT_CENTER
            // shrinks it into the box.
            int w = (int) (root.getDEVICE_WIDTH() * 0.86);
          	float scale_x = (float) w / (float) bmp.getWidth();
          	float scale_y = (float) img_height / (float) bmp.getHeight();

           	float device_width = root.getDEVICE_WIDTH();
            float resize_news=1.5f;
            // Narrower devices get a larger factor: 3 up to 540 px, 2 up to 800 px, otherwise 1.5.
            if(device_width<=540){
                resize_news=3f;
            }else if((device_width<=800)&&(device_width>540)){
                resize_news=2f;
            }else {
                resize_news=1.5f;
            }

    		//縦横のスケールを比較して、小さい側を使う
        	float scale = Math.min(scale_x, scale_y);

        	// Scale is zero only when w or img_height is zero; then the bitmap keeps its size.
        	if(scale!=0f){
                bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*scale*resize_news, bmp.getHeight()*scale*resize_news);
            }


	      	try{
	      		// news_img is null after onDestroy, so a callback arriving later is dropped; a
	      		// RuntimeException while setting the bitmap is swallowed.
	      		if(news_img!=null) {
					if (bmp != null) {
						if (!bmp.isRecycled()) {
	      				news_img.setImageBitmap(bmp);
						}
					}
				}
	      	}catch(RuntimeException ex){
	      	}
        }

	}

	@Override
	public void onUrlClick(TextView widget, Uri uri) {
		String url =uri.toString();
		// The test is a substring match on the full address; a match opens it through an
		// ACTION_VIEW intent.
		if (url.contains("www.youtube"))
		{
			Intent i =new Intent(
					Intent.ACTION_VIEW,
					Uri.parse(url));
			startActivity(i);

		}else{
			// Every other address goes to the in-app web page, with the address in MOVE_URL and
			// ACCESS set to "1".
			Bundle bundle =new Bundle();
			bundle.putString("MOVE_URL", uri.toString());
			bundle.putString("ACCESS", "1");
			listener.move_page(TAG, "move_web", bundle);
		}
	}

	/**
	 * On click, this span only writes its URL to the verbose log.
	 */
	private class LinkSpan extends URLSpan {
		private LinkSpan(String url) {
			super(url);
		}

		@Override
		public void onClick(View widget) {
			String url = getURL();
			Log.v(TAG, "url " + url);


		}
	}
}
