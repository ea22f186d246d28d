/*
 * Builds the settings page from views placed by pixel margins inside one FrameLayout: a profile
 * photo, birthday, user name, user ID, optional attribute pickers and favorite frame, a
 * news-notification switch, a transfer code and a help table. onCreate reads the feature flags and
 * shows the activity's busy spinner. onCreateView inflates the root once and starts a thread whose
 * run() waits briefly, then posts do_layout to the main thread and hides the spinner. Each edit is
 * written into root.user_data and reported through the inherited listener's send_event as an event
 * name plus a Bundle. Profile images arrive through img_callback and setImage, and help rows route
 * taps through move_page.
 */
package jp.gartador.zipangu.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.RootActivityImpl;
import jp.gartador.zipangu.common.custom_layout.CustomSpinner;
import jp.gartador.zipangu.common.custom_layout.FavoriteChangeFrame;
import jp.gartador.zipangu.common.fragment.AbstractCommonFragment;
import jp.gartador.zipangu.common.method.CommonMethod;
import jp.gartador.zipangu.data.ShopInfoData;
import jp.gartador.zipangu.network.accessor.PalletImageData;

////////////////////////////////
// 共通設定ページ
////////////////////////////////
public class SettingFragment extends AbstractCommonFragment implements
        PalletImageData.OnPalletImageDataCallbackListener, Runnable,
        FavoriteChangeFrame.OnFavoriteChangeFrameCallbackListener{
	
	// フレームとレイアウト
	RelativeLayout root_view;
	ShopInfoData info;
    ImageView map;
	
	/**
	 * Host activity, cast in onCreate; do_layout and every handler read user_data, app_data and
	 * the screen scale values from it, so it must be set before the page is built.
	 */
	RootActivityImpl root;
	Resources resource;

	/**
	 * Feature switches copied from app_data in onCreate. isAttr adds the gender, age and two
	 * attribute rows, isFavorite adds the favorite frame, and isIntroduction adds the guide row to
	 * the help table.
	 */
	boolean isAttr = false;
	boolean isFavorite = false;

    boolean isBranch = false;
    int info_id = 0;
    LinearLayout info_frame;

    // 設定内容群
	ImageView user_photo;
	EditText user_name;
	/**
	 * Image id last passed to set_regist; it stays 0 until then and is what get_photo_id returns.
	 */
	int photo_idx;
	/**
	 * True while the date picker may accept a pick. do_layout sets it only when no birthday is
	 * stored. The picker's negative button clears it, so the next onDateSet is ignored and re-arms
	 * it instead.
	 */
	boolean isBirth = false;
	/**
	 * Zero-padded parts of the chosen birthday. onDateSet writes them and the confirm dialog's yes
	 * handler reads them, carrying the pick across the two callbacks.
	 */
	String year = "";
	String month = "";
	String day = "";

	// ex)プロファイル更新ダイアログ
	// 性別更新用ダイアログ群
	TextView gender;
	ImageView gender_arrow;
	CustomSpinner gender_spinner;
	
	// 年代更新用ダイアログ群
	TextView age;
	ImageView age_arrow;
	CustomSpinner age_spinner;
	
	// プロパティ１更新用ダイアログ群
	TextView attr1;
	ImageView attr1_arrow;
	CustomSpinner attr1_spinner;
	
	// プロパティ２更新用ダイアログ群
	TextView attr2;
	ImageView attr2_arrow, birth_arrow;
	CustomSpinner attr2_spinner;

    // 画像取得
    PalletImageData img_get;


	/**
	 * Uri handed to setImage; update_uri returns it, and it is null until an image has been set.
	 */
	Uri user_photo_uri;

	/**
	 * Each flag is raised by a tap on the matching text row just before its hidden spinner opens,
	 * and its spinner's item listener consumes it. A selection event that arrives with the flag
	 * down changes nothing.
	 */
	boolean isGenderClick = false,
            isAgeClick = false, isAttr1Click = false, isAttr2Click = false,
            isIntroduction = false;
	
	/**
	 * Birthday confirm dialog; while it is non-null, a further onDateSet cannot open a second one.
	 * The no button resets it to null. The yes button leaves it set, and by then the birthday
	 * button is disabled.
	 */
	AlertDialog birth_dialog = null;
	
	/**
	 * Caches the host activity and its resources, copies the three feature flags and turns on the
	 * busy spinner. run() turns the spinner off once do_layout has finished, or when the page
	 * closed during the wait.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    TAG  = "SettingFragment";

	    root = (RootActivityImpl)getActivity();
	    resource = getActivity().getResources();

	    isAttr = root.app_data.getApp_Attr_Use();
		isFavorite = root.app_data.getApp_Favorite_Use();
        isIntroduction = root.app_data.getApp_Introduction_Use();

        root.show_spinner(true);
	}

    /**
     * Returns the same root view for the fragment's lifetime and builds it only on the first call.
     * Later calls detach the cached view from its previous parent so the framework can attach it
     * again, because a view can have only one parent at a time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (root_view != null) { 
            //すでにレイアウトを作成済みの場合はそれを再利用する
            //フラグメントで使うレイアウトをキャッシュする 
            ViewGroup parent = (ViewGroup) root_view.getParent(); 
            if (parent != null) 
                parent.removeView(root_view); 
        } else { 
            // With no cached view the page is built, on a fresh start and after a restore.
            if (savedInstanceState == null || root_view == null) {
                // With no parent passed to inflate, the layout is attached only through the value
                // this method returns.
                root_view = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_setting, null);
                root_view.setBackgroundColor(Color.parseColor("#f3f0ea"));

                // 画像を取得するクラスの生成
                img_get = new PalletImageData(getActivity());
                // The loader must exist before the thread starts, because do_layout uses it to
                // request the stored profile image and the result comes back to this fragment in
                // img_callback.
                img_get.setOnPalletImageDataCallbackListener(this);

                // ページの作成
                Thread th = new Thread(this);
                // The page is not built here: the thread only delays and then posts do_layout back
                // to the main thread, so the view returned below starts out empty.
                th.start();
            } 
        } 
        return root_view;   
    }

	/**
	 * On every resume, points the host's navigation bar and footer at this page; pre_fragment, the
	 * left and right values and the footer index are passed as given. Each bar is skipped when it
	 * is null.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		Log.d(TAG, "onResume");
        if(root != null) {
            root.move_end();

            root.pre_fragment = 10;

            if(root.fragment_navigation != null) {
                root.fragment_navigation.set_left(0);
                root.fragment_navigation.set_left_action(0);
                root.fragment_navigation.set_right(2);
                root.fragment_navigation.set_right_action(2);
            }

            if(root.fragment_footer != null) {
                root.fragment_footer.set_selected(4);
                root.show_footer(true);
            }
        }
	}
	
	/**
	 * Clears the cached root so that, if the fragment dies during the wait, the step posted by
	 * run() sees null and returns without building.
	 */
	@Override
	public void onDestroy() {
		if(root_view != null) {
			root_view.removeAllViews();
			root_view = null;
		}
		super.onDestroy();
	}


	//　ページ作成
	@Override
	public void run() {
		// Runs on the worker thread started in onCreateView. Any exception, including an interrupt
		// during the sleep, is only printed; nothing is posted then, so the spinner stays on.
		try {
			Log.d(TAG, "run");

			// 多少時間をかけて、ページ描画開始
			Thread.sleep(400);
			// View work must happen on the main thread, so the layout step is posted to a Handler
			// on the main looper instead of running here.
			Handler mainThreadHandler = new Handler(Looper.getMainLooper());
			mainThreadHandler.post(new Runnable() {
				@Override
				public void run () {
					// The page may have been destroyed or detached during the 400 ms wait; in that
					// case the posted step only hides the spinner.
					if(root_view == null || getActivity() == null){ root.show_spinner(false); return; }	//待機中にページが閉じられた
					// Builds all views, then hides the spinner and reports the screen name.
					// img_callback and setImage both write to user_photo, which only exists after
					// this step.
					do_layout();
					root.show_spinner(false);

                    // GA
                    root.send_ga_screen(getActivity().getString(R.string.ga_setting));
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	// ページのレイアウト処理
    private void do_layout() {
		
		// Views are positioned by base-design margins multiplied by pos_scale, the window scale
		// times the image scale. For example, scales 1.5 and 1.0 give 1.5, so the base margin 320
		// becomes 480 px. Bitmaps are decoded here mostly to take their size.
		float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();
		
		ScrollView scroll = (ScrollView)root_view.findViewById(R.id.scrollView1);
		FrameLayout layout = (FrameLayout)scroll.findViewById(R.id.setting_frame);
		ImageView  img;
		FrameLayout frame;
		FrameLayout.LayoutParams param;
		
		Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.setting_header_img);
		// At image scale 1 the decoded size is used as is; otherwise the bitmap is resized, e.g.
		// 640x200 at scale 1.5 becomes 960x300, and the ImageView takes exactly that size.
		if(root.getIMAGE_SCALE() != 1) {
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), 
					bmp.getHeight() * root.getIMAGE_SCALE());
		}
		img = new ImageView(getActivity());
		img.setImageBitmap(bmp);
        param = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
		img.setLayoutParams(param);
		layout.addView(img);

		// ユーザープロフィール写真
		bmp = BitmapFactory.decodeResource(resource, R.drawable.setting_profile_icon);
		if(root.getIMAGE_SCALE() != 1) {
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), 
					bmp.getHeight() * root.getIMAGE_SCALE());
		}
		// The profile frame draws the icon as its background and uses the decoded bitmap only for
		// its size; user_photo sits inside it and fills it.
		frame = new FrameLayout(getActivity());
        frame.setBackgroundResource(R.drawable.setting_profile_icon);
        frame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "SETTING_IMG");
				// A tap on the frame only reports setting_img_get; the chosen picture comes back
				// through setImage.
				listener.send_event(TAG, "setting_img_get", null);
			}
		});
        param = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
        param.gravity = Gravity.TOP;
        param.topMargin = (int)(320*pos_scale);
        param.leftMargin = (int)(17*pos_scale);
        frame.setLayoutParams(param);
		layout.addView(frame);
		
		user_photo = new ImageView(getActivity());
        int margin = (int)(2*pos_scale);
        user_photo.setPadding(margin, margin, margin, margin);
        user_photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A stored image id above 0 starts a fetch with the query "id=<id>", and the id also goes
        // in as the third argument. The bitmap arrives later in img_callback. With 0 or less, the
        // frame shows only its icon.
        if(root.user_data.getUser_Image_ID() > 0) {
            String id = String.valueOf(root.user_data.getUser_Image_ID());
            String query = "id=" + id;
            img_get.request_data(getActivity(), query, id);
        }
		param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        user_photo.setLayoutParams(param);
		frame.addView(user_photo);

		// 説明文
        int text_size = (int)(10*root.getIMAGE_SCALE());
        // The guide text takes 70% of the device width, e.g. 756 px on a 1080 px wide screen. Its
        // sp size scales with the image scale: 10 at scale 1.
        String text = resource.getString(R.string.birthday_explain);
        TextView guide_text = new TextView(getActivity());
        guide_text.setTextSize(text_size);
        guide_text.setLineSpacing(1.2f, 1.2f);
        guide_text.setTextColor(Color.parseColor("#767573"));
        guide_text.setTypeface(null, Typeface.BOLD);
        guide_text.setPadding((int)(25*pos_scale),(int)(10*pos_scale),(int)(25*pos_scale),0);
        guide_text.setText(text);
        param = new FrameLayout.LayoutParams((int)(root.getDEVICE_WIDTH()*0.7), ViewGroup.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.TOP;
        param.topMargin = (int)(380*pos_scale);
        param.leftMargin = (int)(200*pos_scale);
        guide_text.setLayoutParams(param);
        layout.addView(guide_text);
		
		// section
        bmp = BitmapFactory.decodeResource(resource, R.drawable.section_1);
        // meaca_flg selects an alternate section header. The same choice is repeated below for the
        // view background so that the measured size matches the image shown.
        if(root.meaca_flg) {
        	bmp = BitmapFactory.decodeResource(resource, R.drawable.section_1_meaca);
        }
		if(root.getIMAGE_SCALE() != 1) {
            bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
		}
        // The first header's height is kept because the attribute block, the favorite frame and
        // the second section are all placed below it using this value.
        int img_height = bmp.getHeight();
		img = new ImageView(getActivity());
        if(root.meaca_flg) {
        	img.setBackgroundResource(R.drawable.section_1_meaca);
        } else {
        	img.setBackgroundResource(R.drawable.section_1);
        }
		param = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
		param.gravity = Gravity.TOP;
		param.topMargin = (int)(530*pos_scale);
		img.setLayoutParams(param);
		layout.addView(img);
		
		// 矢印
		bmp = BitmapFactory.decodeResource(resource, R.drawable.setting_icon_arrow);
		if(root.getIMAGE_SCALE() != 1) {
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), 
					bmp.getHeight() * root.getIMAGE_SCALE());
		}
		// Kept as a field so the birthday confirm handler can hide it once a date is stored.
		birth_arrow = new ImageView(getActivity());
		birth_arrow.setImageBitmap(bmp);
		param  = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
		param.gravity = Gravity.TOP;
		param.topMargin = (int)(560*pos_scale);
		param.rightMargin = (int)(40*pos_scale);
		// Only the last gravity assignment takes effect, so this view is anchored RIGHT and placed
		// by its top and right margins; the birthday button and user name do the same.
		param.gravity = Gravity.RIGHT;
		birth_arrow.setLayoutParams(param);
		layout.addView(birth_arrow);

    	// 生年月日ボタン
		String hint = resource.getString(R.string.birthday_hint);
        // Shows the stored birthday, or a hint that opens the date picker. A stored birthday is
        // final: both paths leave the button disabled once it holds a date.
        TextView birth_button = new TextView(getActivity());
        birth_button.setLines(1);
        birth_button.setMaxLines(1);
        birth_button.setHint(hint);
        // set background
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            birth_button.setBackgroundDrawable(null);
        }
        else {
            birth_button.setBackground(null);
        }
        
        birth_button.setTextSize((int)(12*root.getIMAGE_SCALE()));
        birth_button.setGravity(Gravity.RIGHT);
        birth_button.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        // A non-empty stored birthday is shown as bold 35 dip text, the button is disabled and the
        // arrow hidden. Its top margin then follows the device width, e.g. 1080 × 0.825 = 891 px,
        // the same placement the yes handler applies after a new pick.
        if(root.user_data.getUser_Birth() != null &&
            !root.user_data.getUser_Birth().equals("")) {
            birth_button.setText(root.user_data.getUser_Birth());
            birth_button.setTextColor(Color.BLACK);
            birth_button.setTypeface(null, Typeface.BOLD);
            birth_button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 35);
            birth_button.setEnabled(false);
            
            birth_arrow.setVisibility(View.INVISIBLE);

            //解像度処理
            CommonMethod.px2dip(getActivity(), 320);

            param = new FrameLayout.LayoutParams((int)(400*pos_scale), (int)(90*pos_scale));
            param.gravity = Gravity.TOP;
            param.gravity = Gravity.RIGHT;
            param.topMargin = (int)(root.getDEVICE_WIDTH()*0.825);
            param.rightMargin = (int)(45*pos_scale);
            birth_button.setLayoutParams(param);
        } else {
            // No stored birthday: isBirth is raised so the first pick is accepted, and the button
            // stays tappable at the hint position.
            isBirth = true;
            param = new FrameLayout.LayoutParams((int)(400*pos_scale), (int)(90*pos_scale));
            param.gravity = Gravity.TOP;
            param.gravity = Gravity.RIGHT;
            param.topMargin = (int)(530*pos_scale);
            param.rightMargin = (int)(75*pos_scale);
            birth_button.setLayoutParams(param);

            birth_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final TextView birth_button = (TextView) v;
                    Calendar calendar = Calendar.getInstance();
                    // The picker opens on today's year and month with the day set one past today;
                    // Calendar months are zero-based, as are the picker's.
                    int yy = calendar.get(Calendar.YEAR);
                    int mm = calendar.get(Calendar.MONTH);
                    int dd = calendar.get(Calendar.DAY_OF_MONTH) + 1;
                    DatePickerDialog datepicker = new DatePickerDialog(getActivity(),
                            new DatePickerDialog.OnDateSetListener() {
                                // 　生年月日を所得
                                @Override
                                public void onDateSet(DatePicker datePicker, int selected_year, int selected_month, int selected_day) {
                                    Log.d(TAG, "date set " + String.valueOf(selected_year) + String.valueOf(selected_month) + String.valueOf(selected_day));
                                    //確認ダイアログ表示中はコントロールさせない
                                    if (isBirth && birth_dialog == null) {

                                        // 保存する値は"yyyy/MM/dd"形式となる
                                        year = String.format("%1$04d", selected_year);
                                        // The picker's month is zero-based, so 1 is added. For
                                        // example, a pick of 1990, month 0, day 5 becomes "1990",
                                        // "01" and "05", later stored as "1990/01/05".
                                        month = String.format("%1$02d", selected_month + 1);
                                        day = String.format("%1$02d", selected_day);

                                        // 確認ダイアログの実装
                                        String title = resource.getString(R.string.dialog_confirm_title);
                                        String mes = resource.getString(R.string.setting_birthday_attention);
                                        String button_yes = resource.getString(R.string.dialog_button_yes);
                                        String button_no = resource.getString(R.string.dialog_button_no);

                                        // Until the user confirms, the date lives only in year,
                                        // month and day; if no is chosen, nothing is stored or
                                        // sent.
                                        birth_dialog = new AlertDialog.Builder(getActivity())
                                                .setTitle(title)
                                                .setMessage(mes)
                                                .setPositiveButton(button_yes, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        // On yes, the button takes the stored-birthday look
                                                        // and position and the arrow is hidden. user_data
                                                        // gets the "yyyy/MM/dd" value, and the same string
                                                        // is sent as setting_regist_birth in a Bundle keyed
                                                        // by TAG. Disabling the button ends further picks.
                                                        birth_button.setTextColor(Color.BLACK);
                                                        birth_button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 35);
                                                        birth_button.setTypeface(null, Typeface.BOLD);
                                                        FrameLayout.LayoutParams param_button = new FrameLayout.LayoutParams((int) (400 * pos_scale), (int) (90 * pos_scale));
                                                        param_button.gravity = Gravity.RIGHT;
                                                        param_button.topMargin = (int)(root.getDEVICE_WIDTH()*0.825);
                                                        param_button.rightMargin = (int) (45 * pos_scale);
                                                        birth_button.setLayoutParams(param_button);

                                                        birth_arrow.setVisibility(View.INVISIBLE);

                                                        root.user_data.setUser_Birth(year + "/" + month + "/" + day);
                                                        Bundle bundle = new Bundle();
                                                        bundle.putString(TAG, year + "/" + month + "/" + day);

                                                        birth_button.setText(year + "/" + month + "/" + day);
                                                        birth_button.setEnabled(false);

                                                        listener.send_event(TAG, "setting_regist_birth", bundle);

                                                    }
                                                })
                                                .setNegativeButton(button_no, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        // Clearing the reference lets the next onDateSet
                                                        // open a new confirm dialog.
                                                        birth_dialog = null;
                                                    }
                                                })
                                                .show();
                                        // Not cancelable, so the dialog closes only through yes or
                                        // no, and each of those sets the state its handler
                                        // expects.
                                        birth_dialog.setCancelable(false);
                                    } else {
                                    	// Reached when the picker's negative button cleared
                                    	// isBirth, or when a confirm dialog is already showing. It
                                    	// shows nothing and raises isBirth so the next pick is
                                    	// accepted.
                                    	isBirth = true;
                                    }
                                }
                            }, yy, mm, dd);
                    // The negative button is replaced only above JELLY_BEAN. Its handler clears
                    // isBirth, so the check above ignores an onDateSet that follows it.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                        String buttonText_no = resource.getString(R.string.dialog_button_no);
                        datepicker.setButton(AlertDialog.BUTTON_NEGATIVE, buttonText_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {

                                isBirth = false;
                            }
                        });
                    }

                    // Not cancelable, so the picker closes only through its buttons.
                    datepicker.setCancelable(false);
                    datepicker.show();
                }
            });
        }
        layout.addView(birth_button);

        // ユーザー名
		hint = resource.getString(R.string.username_not_selected);
		// Edited inline; a new name is saved only when Enter is pressed, not when focus is lost.
		user_name = new EditText(getActivity());
	    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	    	//noinspection deprecation
	    	user_name.setBackgroundDrawable(null);
	    }
	    else {
	    	user_name.setBackground(null);
	    }
		user_name.setInputType(InputType.TYPE_CLASS_TEXT);
		
	    user_name.setTextSize((int)(16*root.getIMAGE_SCALE()));
	    user_name.setHint(hint);
	    user_name.setGravity(Gravity.RIGHT);
	    user_name.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        user_name.setLines(1);

        // ユーザ名
        if(root.user_data.getUser_Name() != null &&
                !root.user_data.getUser_Name().equals("")) {
	    	user_name.setText(root.user_data.getUser_Name());
		}
		
		param = new FrameLayout.LayoutParams((int)(400*pos_scale), (int)(90*pos_scale));
		param.gravity = Gravity.TOP;
		param.gravity = Gravity.RIGHT;
		param.topMargin = (int)(645*pos_scale);
		param.rightMargin = (int)(25*pos_scale);
		user_name.setLayoutParams(param);
		
		// Acts only on the ACTION_DOWN of Enter: it hides the keyboard, writes the text to
		// user_data and sends update_name under the key "NAME". Returning true consumes that
		// event; other keys and the Enter release return false and get default handling.
		user_name.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				switch(event.getAction()) {
					case KeyEvent.ACTION_DOWN:
						switch(keyCode) {
						case KeyEvent.KEYCODE_ENTER:
							// エンターが押されたら、キーボードを閉じて、名前を更新
							InputMethodManager manager = (InputMethodManager)
									getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		           		    String name = user_name.getText().toString();
		           		     
		           		    user_name.setText(name);
		           		    // ユーザー情報を更新しておく
		           		    root.user_data.setUser_Name(name);

                            Bundle bundle = new Bundle();
                            bundle.putString("NAME", name);
                            listener.send_event(TAG, "update_name", bundle);
		           		    
							return true;
				            default:
                                break;
						}
				}
				return false;
			}
		});
		layout.addView(user_name);
		
		// ユーザID
        TextView user_id = new TextView(getActivity());
        user_id.setInputType(InputType.TYPE_CLASS_TEXT);
        // The ID is drawn in a font loaded from the app assets and padded to seven digits, e.g.
        // 123 becomes "0000123"; longer IDs print in full.
        Typeface type = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
        user_id.setTypeface(type);
        user_id.setTextSize(36 * root.getIMAGE_SCALE());
        user_id.setTextColor(Color.BLACK);
        user_id.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        String formatted = String.format("%1$07d", root.user_data.getUser_ID());
        user_id.setText(formatted);

        param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.TOP | Gravity.RIGHT;
        param.topMargin = (int) (735 * pos_scale);
        param.rightMargin = (int) (25 * pos_scale);
        user_id.setLayoutParams(param);
        layout.addView(user_id);
		
		// Extra height added by the optional attribute block and favorite frame. Everything from
		// the second section down is shifted by it, and it stays 0 when both are off.
		int add_offset = 0;

		// Attribute block: a background image with four rows at fixed fractions of its height.
		// Each value row is a TextView over an invisible CustomSpinner. A tap on the text sets
		// that row's click flag and opens the spinner, whose listener stores the choice and sends
		// an update event.
		if(isAttr) {
			bmp = BitmapFactory.decodeResource(resource, R.drawable.attribute);
	        if(root.getIMAGE_SCALE() != 1) {
				bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), 
						bmp.getHeight() * root.getIMAGE_SCALE());
	        }
	        img = new ImageView(getActivity());
            img.setBackgroundResource(R.drawable.attribute);
	        param = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
	        param.gravity = Gravity.TOP;
	        // Placed a 55-unit gap below the first header. For example, with pos_scale 1.5 and a
	        // 300 px header: 795 + 300 + 82 = 1177 px from the top.
	        param.topMargin = (int)(530*pos_scale) + img_height + (int)(55*pos_scale);
	        img.setLayoutParams(param);
	        layout.addView(img);
	
	        // 性別
			String title = resource.getString(R.string.dialog_attribute_title);
	        // Options come from app_data.gender_attr, and the listener reads the chosen string
	        // back from that same list by position, so both must keep the same order.
	        gender_spinner = CommonMethod.create_spinner(getActivity(),  root.app_data.gender_attr);
	        gender_spinner.set_title(title);
	        gender_spinner.set_cancelable(true);
	        AdapterView.OnItemSelectedListener  item_listener = new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> arg0, View view,
						int position, long id) {
					Log.d(TAG, "ItemSelected");
					// The flag is cleared first, so only the first selection after a tap is
					// applied.
					if(isGenderClick){
						isGenderClick = false;
						String str = root.app_data.gender_attr.get(position);
						gender.setText(str);
						root.user_data.setUser_Gender(str);
						
						Bundle bundle = new Bundle();
						bundle.putString("GENDER", str);
						listener.send_event(TAG, "update_gender", bundle);
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
	        };
	        gender_spinner.setOnItemSelectedListener(item_listener);
	        // The same listener is registered a second time on the CustomSpinner. Because the
	        // first call clears the click flag, one tap sends update_gender at most once.
	        gender_spinner.setOnItemSelectedEvenIfUnchangedListener(item_listener);
	
	        gender = new TextView(getActivity());                                                     
	        gender.setTextSize((int) (16 * root.getIMAGE_SCALE()));
	        gender.setTextColor(Color.BLACK);
	        // The hint reused here and on the other rows is the user name's not-selected text.
	        gender.setHint(hint);
	        gender.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
	        gender.setPadding(20, 0, 0, 0);

	        String str = root.user_data.getUser_Gender();

	        if(str != null && !str.equals("")) {
	        	gender.setText(str);
			}

            gender.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
					isGenderClick = true;
					gender_spinner.performClick();
	        	}
	        });

	        // Row size and position come from the attribute image: width 54.7% of the device,
	        // height 22% of the image, top 10.4% of its height down. For a 400 px image that is 88
	        // px high and 41 px down. The age, attribute 1 and attribute 2 rows use 32.7%, 55.24%
	        // and 76.72%, i.e. 130, 220 and 306 px.
	        param = new FrameLayout.LayoutParams((int)(root.getDEVICE_WIDTH()*0.547), (int)(bmp.getHeight()*0.22));
	        param.gravity = Gravity.RIGHT;
	        param.rightMargin = (int)(25*pos_scale);
	        param.topMargin = ((FrameLayout.LayoutParams) img.getLayoutParams()).topMargin + (int)(bmp.getHeight()*0.104);
            // The spinner serves only as the picker: it is invisible but added to the layout, so
            // performClick from the text row opens its selection.
            gender_spinner.setVisibility(View.INVISIBLE);
            layout.addView(gender_spinner);
	        gender.setLayoutParams(param);
	        layout.addView(gender);
	
			// 年代設定スピナー
	        age_spinner = CommonMethod.create_spinner(getActivity(), root.app_data.age_attr);
	        age_spinner.set_title(title);
	        age_spinner.set_cancelable(true);
	        item_listener = new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> arg0, View view,
						int position, long id) {
					Log.d(TAG, "ItemSelected");
					if(isAgeClick){
						isAgeClick = false;
						String str = root.app_data.age_attr.get(position);
						age.setText(str);
						root.user_data.setUser_Age(str);
						Bundle bundle = new Bundle();
						bundle.putString("AGE", str);
						listener.send_event(TAG, "update_age", bundle);
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
	        };
	        age_spinner.setOnItemSelectedListener(item_listener);
	        age_spinner.setOnItemSelectedEvenIfUnchangedListener(item_listener);
	
	        age = new TextView(getActivity());
            age.setTextColor(Color.BLACK);
            age.setTextSize((int) (16 * root.getIMAGE_SCALE()));
	        age.setHint(hint);
	        age.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
	        age.setPadding(20, 0, 0, 0);
            str = root.user_data.getUser_Age();
	        if(str != null && !str.equals("")) {
	        	age.setText(str);
			}

	        age.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
					isAgeClick = true; 
					age_spinner.performClick();
	        	}
	        });

	        param = new FrameLayout.LayoutParams((int)(root.getDEVICE_WIDTH()*0.547), (int)(bmp.getHeight()*0.22));
	        param.gravity = Gravity.RIGHT;
	        param.rightMargin = (int)(25*pos_scale);
	        param.topMargin = ((FrameLayout.LayoutParams) img.getLayoutParams()).topMargin + (int)(bmp.getHeight()*0.327);
            age_spinner.setVisibility(View.INVISIBLE);
            layout.addView(age_spinner);
	        age.setLayoutParams(param);
	        layout.addView(age);
	
			// 属性１タイトル
	        TextView title_view = new TextView(getActivity());
	        title_view.setTextColor(Color.rgb(187, 187, 187));
	        title_view.setTypeface(null, Typeface.BOLD);
	        title_view.setTextSize((int) (14 * root.getIMAGE_SCALE()));
	        title_view.setGravity(Gravity.CENTER_VERTICAL);
            title_view.setLines(1);

	        // Attribute titles come from app_data and fill half the device width, 3.9% of it in
	        // from the left, on the same line as their value row.
	        str = root.app_data.getApp_Property_Title1();
	        title_view.setText(str);

            param = new FrameLayout.LayoutParams((int) (root.getDEVICE_WIDTH() * 0.5), (int) (bmp.getHeight() * 0.22));
            param.gravity = Gravity.LEFT;
            param.leftMargin = (int) (root.getDEVICE_WIDTH() * 0.039);
	        param.topMargin = ((FrameLayout.LayoutParams) img.getLayoutParams()).topMargin + (int)(bmp.getHeight()*0.5524);
            title_view.setLayoutParams(param);
            layout.addView(title_view);

			// 属性１
	        if(root.app_data.getApp_Property_Choice1() != null) {
	            // When app_data has no choice list, the spinner gets an empty one, so the row
	            // still exists and opens an empty picker.
	            attr1_spinner = CommonMethod.create_spinner(getActivity(),  root.app_data.getApp_Property_Choice1());
	        } else {
	            attr1_spinner = CommonMethod.create_spinner(getActivity(), new ArrayList<>());
	        }
	        attr1_spinner.set_title(title);
	        attr1_spinner.set_cancelable(true);
	        item_listener = new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> arg0, View view,
						int position, long id) {
					Log.d(TAG, "ItemSelected");
					if(isAttr1Click){
						isAttr1Click = false;
						// The chosen string is read by position from app_data, not from the
						// spinner, so this must be the list the spinner was built with.
						String str = root.app_data.getApp_Property_Choice1().get(position);
						attr1.setText(str);
						root.user_data.setUser_Attr1(str);

						Bundle bundle = new Bundle();
						bundle.putString("ATTR1", str);
						listener.send_event(TAG, "update_attr1", bundle);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
			};
	        attr1_spinner.setOnItemSelectedListener(item_listener);
	        attr1_spinner.setOnItemSelectedEvenIfUnchangedListener(item_listener);
	
	        attr1 = new TextView(getActivity());
	        attr1.setTextColor(Color.BLACK);
	        attr1.setTextSize((int) (16 * root.getIMAGE_SCALE()));
	        attr1.setHint(hint);
	        attr1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
	        attr1.setPadding(20, 0, 0, 0);
	
	        str = root.user_data.getUser_Attr1();
	        if(str != null && !str.equals("")) {
				attr1.setText(str);
			}

            attr1.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
					isAttr1Click = true; 
					attr1_spinner.performClick();
	        	}
	        });

	        param = new FrameLayout.LayoutParams((int)(root.getDEVICE_WIDTH()*0.547), (int)(bmp.getHeight()*0.22));
	        param.gravity = Gravity.RIGHT;
	        param.rightMargin = (int)(25*pos_scale);
	        param.topMargin = ((FrameLayout.LayoutParams) img.getLayoutParams()).topMargin + (int)(bmp.getHeight()*0.5524);
            attr1_spinner.setVisibility(View.INVISIBLE);
            layout.addView(attr1_spinner);
	        attr1.setLayoutParams(param);
	        layout.addView(attr1);
	

			// 属性２ タイトル
            TextView title_view1 = new TextView(getActivity());
	        title_view1.setTextColor(Color.rgb(187, 187, 187));
	        title_view1.setTypeface(null, Typeface.BOLD);
	        title_view1.setTextSize((int) (14 * root.getIMAGE_SCALE()));
	        title_view1.setGravity(Gravity.CENTER_VERTICAL);
            title_view1.setLines(1);

	        str = root.app_data.getApp_Property_Title2();
	        title_view1.setText(str);

            param = new FrameLayout.LayoutParams((int) (root.getDEVICE_WIDTH() * 0.5), (int) (bmp.getHeight() * 0.22));
            param.gravity = Gravity.LEFT;
            param.leftMargin = (int) (root.getDEVICE_WIDTH() * 0.039);
	        param.topMargin = ((FrameLayout.LayoutParams) img.getLayoutParams()).topMargin + (int)(bmp.getHeight()*0.7672);
            title_view1.setLayoutParams(param);
            layout.addView(title_view1);
				
			// 属性２
	        if(root.app_data.getApp_Property_Choice2() != null) {
	            attr2_spinner = CommonMethod.create_spinner(getActivity(),  root.app_data.getApp_Property_Choice2());
	        } else {
	            attr2_spinner = CommonMethod.create_spinner(getActivity(), new ArrayList<>());
	        }
	        attr2_spinner.set_title(title);
	        attr2_spinner.set_cancelable(true);	
	        item_listener = new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> arg0, View view,
						int position, long id) {
					Log.d(TAG, "ItemSelected");
					if(isAttr2Click){
						isAttr2Click = false;
						String str = root.app_data.getApp_Property_Choice2().get(position);
						attr2.setText(str);
						root.user_data.setUser_Attr2(str);

						Bundle bundle = new Bundle();
						bundle.putString("ATTR2", str);
						listener.send_event(TAG, "update_attr2", bundle);
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
	        };
	        attr2_spinner.setOnItemSelectedListener(item_listener);
	        attr2_spinner.setOnItemSelectedEvenIfUnchangedListener(item_listener);
	
	        attr2 = new TextView(getActivity());
	        attr2.setTextSize((int) (16 * root.getIMAGE_SCALE()));
            attr2.setTextColor(Color.BLACK);
            attr2.setHint(hint);
	        attr2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
	        attr2.setPadding(20, 0, 0, 0);
	
			str = root.user_data.getUser_Attr2();
	        if(str != null && !str.equals("")) {
	        	attr2.setText(str);
			}

            attr2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isAttr2Click = true;
                    attr2_spinner.performClick();
                }
            });

            param = new FrameLayout.LayoutParams((int) (root.getDEVICE_WIDTH() * 0.547), (int) (bmp.getHeight() * 0.22));
            param.gravity = Gravity.RIGHT;
            param.rightMargin = (int) (25 * pos_scale);
	        param.topMargin = ((FrameLayout.LayoutParams) img.getLayoutParams()).topMargin + (int)(bmp.getHeight()*0.7672);
	        attr2_spinner.setVisibility(View.INVISIBLE);
	        layout.addView(attr2_spinner);
	        attr2.setLayoutParams(param);
	        layout.addView(attr2);
            // For example, a 400 px attribute image with pos_scale 1.5 gives add_offset 400 + 82 =
            // 482.
            add_offset = bmp.getHeight()+(int)(55*pos_scale);
		}

		// The favorite frame goes right below the attribute block, or directly below the first
		// section when that block is off; it reports changes back through change_favorite.
		if(isFavorite) {
            FavoriteChangeFrame changeframe = new FavoriteChangeFrame(getActivity());
            changeframe.init_layout(root);
            changeframe.setOnFavoriteChangeFrameCallbackListener(this);

            param = new FrameLayout.LayoutParams(bmp.getWidth(), changeframe.frame_height);
            param.gravity = Gravity.TOP;
            param.topMargin = (int)(530*pos_scale) + img_height +
                    (int)(55*pos_scale) + add_offset;
            changeframe.setLayoutParams(param);
            layout.addView(changeframe);
            // Adds the frame's height plus the same 55-unit gap, e.g. a 300 px frame after 482 px
            // gives 864 px.
            add_offset = add_offset + changeframe.frame_height + (int)(55*pos_scale);
        }
		
		// section
		bmp = BitmapFactory.decodeResource(resource, R.drawable.section_2);
		if(root.getIMAGE_SCALE() != 1) {
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), 
					bmp.getHeight() * root.getIMAGE_SCALE());
		} 
		img = new ImageView(getActivity());
        img.setBackgroundResource(R.drawable.section_2);
		// The second section starts where the optional blocks end: 530 units, plus the first
		// header's height, plus a 55-unit gap, plus add_offset.
		param = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
		param.gravity = Gravity.TOP;
		param.topMargin = (int)(530*pos_scale) + img_height + (int)(55*pos_scale)
                + add_offset;
		img.setLayoutParams(param);
		layout.addView(img);
	

		// スイッチ
		bmp = BitmapFactory.decodeResource(resource, R.drawable.setting_switch_bg);
		if(root.getIMAGE_SCALE() != 1) {
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), 
					bmp.getHeight() * root.getIMAGE_SCALE());
		}

		// A SeekBar used as an on/off switch: the thumb is dragged, snaps to one end on release,
		// and the background image shows on or off.
		final SeekBar news_sw = new SeekBar(getActivity());

        // The thumb is a square 11.5% of the device width, e.g. 124 px on a 1080 px wide screen.
        int size = (int)(root.getDEVICE_WIDTH() * 0.115);
		Bitmap thumb_src = BitmapFactory.decodeResource(resource, R.drawable.setting_switch_thumb);
		Bitmap thumb_dst = CommonMethod.img_resize(thumb_src, size, size);
		Drawable draw = new BitmapDrawable(getResources(), thumb_dst);
        news_sw.setThumb(draw);
        news_sw.setBackgroundResource(R.drawable.setting_switch_bg);
        // With no progress drawable, only the background and thumb are drawn.
        news_sw.setProgressDrawable(null);

        news_sw.setPadding(5, -4, 5, 0);
        news_sw.setThumbOffset(10);

        // The starting position mirrors user_data: notices on puts the thumb at max, off puts it
        // at 0 with the off background.
        if(root.user_data.getUser_Notice()) {
        	news_sw.setProgress(news_sw.getMax());
            news_sw.setBackgroundResource(R.drawable.setting_switch_bg);
        } else {
        	news_sw.setProgress(0);
            news_sw.setBackgroundResource(R.drawable.setting_switch_bg_off);
        }

        news_sw.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Bundle bundle = new Bundle();
				// A release below half of max turns notices off, anything else turns them on. With
				// the default max of 100, 49 snaps to 0 and 50 snaps to 100. user_data, the
				// background and NEWS_PUBLISH (0 or 1) follow, and PUBLISH_UPDATE is sent on every
				// release, even when the state is unchanged.
				if(news_sw.getProgress() < news_sw.getMax()/2.0) {
					// 通知を受け取らないを選択
					root.user_data.setUser_Notice(false);
					news_sw.setProgress(0);
					bundle.putInt("NEWS_PUBLISH", 0);
                    news_sw.setBackgroundResource(R.drawable.setting_switch_bg_off);
				} else {
					root.user_data.setUser_Notice(true);
					news_sw.setProgress(news_sw.getMax());
                    bundle.putInt("NEWS_PUBLISH", 1);
                    news_sw.setBackgroundResource(R.drawable.setting_switch_bg);
				}
				listener.send_event(TAG, "PUBLISH_UPDATE", bundle);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {}
		});
		
		param = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
		param.gravity = Gravity.RIGHT | Gravity.TOP;
		// The switch, the transfer code and the help table use fixed base offsets of 960, 1138 and
		// 1330 units plus add_offset, so they all move down together when optional blocks are
		// shown.
		param.topMargin = (int)(960*pos_scale) + add_offset;
        param.leftMargin = (int)(450*pos_scale);
		param.rightMargin = (int)(25*pos_scale);
		news_sw.setLayoutParams(param);
		layout.addView(news_sw);

        // 引き継ぎコード
        TextView transfer = new TextView(getActivity());
        transfer.setInputType(InputType.TYPE_CLASS_TEXT);
        Typeface type2 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Allerta-Regular.ttf");
        transfer.setTypeface(type2);
        transfer.setTextSize(23 * root.getIMAGE_SCALE());
        transfer.setTextColor(Color.BLACK);
        transfer.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        transfer.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // The transfer code from user_data is shown read-only, in a TextView with an asset font.
        transfer.setText(root.user_data.getTransfer_Code());

        param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.TOP | Gravity.RIGHT;
        param.topMargin = (int) (1138 * pos_scale) + add_offset;
        param.rightMargin = (int) (25 * pos_scale);
        transfer.setLayoutParams(param);
        layout.addView(transfer);

        // ヘルプテーブル ////////////////////////////////////////////////
        TableLayout table = new TableLayout(getActivity());
        // Help rows are FAQ, how-to, an optional guide and license, each built by its own
        // HelpTableRow. Indexes 0 and 3 get the top and bottom cell backgrounds.
        HelpTableRow faq_row  = new HelpTableRow(getActivity());
        table.addView(faq_row.create_table_row(0));
        HelpTableRow howto_row  = new HelpTableRow(getActivity());
        table.addView(howto_row.create_table_row(1));
        if(isIntroduction) {
            HelpTableRow guide_row  = new HelpTableRow(getActivity());
            table.addView(guide_row.create_table_row(2));
        }
        HelpTableRow license_row  = new HelpTableRow(getActivity());
        table.addView(license_row.create_table_row(3));
        // 行追加（パラメータ指定処理）
        FrameLayout.LayoutParams table_param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        table_param.gravity = Gravity.TOP;
        table_param.topMargin = (int)(1330*pos_scale) + add_offset;
        // The bottom margin leaves empty space after the table at the end of the scroll area.
        table_param.bottomMargin = (int)(150*pos_scale);
        table.setLayoutParams(table_param);
        layout.addView(table);
    }

    private TableLayout.LayoutParams createParam(int width, int height) {
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, 
                FrameLayout.LayoutParams.FILL_PARENT);
        return params;
    }

	/**
	 * PalletImageData calls this with the fetched profile image. The info "maintenance" is
	 * forwarded as a maintenance event and no image is shown. Any other result is resized by the
	 * image scale, even at scale 1, and set on user_photo on the main thread.
	 */
	@Override
    public void img_callback(final Bitmap bmp, String info) {
		if(info.equals("maintenance")) {
			listener.send_event(TAG, "maintenance", null);
    	} else {
        	// 画像を表示スケールに合わせてリサイズ
        	final Bitmap photo = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(),
                    bmp.getHeight() * root.getIMAGE_SCALE());
			Handler mainThreadHandler = new Handler(Looper.getMainLooper());
			mainThreadHandler.post(new Runnable() {
				@Override
				public void run () {
					if(user_photo != null) {
						user_photo.setImageBitmap(photo);
					}
					
				}
			});
        }
	}
	
	// 取得画像の描画
	public void setImage(Bitmap bmp, Uri uri) {
		// Shows a picked image as the profile photo. It first shrinks the bitmap to fit the device
		// width, then the device height, applying one ratio to both sides to keep the aspect
		// ratio; smaller images are used as is. It then stores the uri for update_uri and sends
		// setting_img_regist. user_photo is used without a null check, so do_layout must have run.
		Log.d(TAG,"setImage");
        if(bmp.getWidth()> root.getDEVICE_WIDTH()){
    		float r = root.getDEVICE_WIDTH()/bmp.getWidth();
    		bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*r, bmp.getHeight()*r);
        }
        if(bmp.getHeight()> root.getDEVICE_HEIGHT()){
    		float r = root.getDEVICE_HEIGHT()/bmp.getHeight();
    		bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*r, bmp.getHeight()*r);    	
    	}
        
        user_photo.setImageBitmap(bmp);
        user_photo.invalidate();
        // 画像のURIを更新
        user_photo_uri = uri;
        listener.send_event(TAG, "setting_img_regist", null);
	}
	
	// 登録された画像IDの受け取り
	public void set_regist(int idx) {
		// Stores the registered image id in user_data, where the next do_layout reads it to fetch
		// the photo, and in photo_idx for get_photo_id.
		root.user_data.setUser_Image_ID(idx);
		photo_idx = idx;
	}
	
	// 取得したユーザー画像のURIを返す
	public Uri update_uri() {
		// Returns the uri from the last setImage call, or null if there was none.
		if(user_photo_uri != null) {
			return user_photo_uri;
    	}
		return null;
    }
	
	// プロフィール画像IDを返す
	public int get_photo_id() {
		return photo_idx;
	}
	
    /**
     * A TableRow that fills itself: create_table_row adds an icon and a label, sets the background
     * and tap target from the index, and returns the row itself, so each instance serves one
     * index.
     */
    private class HelpTableRow extends TableRow{
    	
    	public HelpTableRow(Context context) {
            super(context);
        }
    	
        private TableRow create_table_row(final int index) {
        	int icon_resource = 0;
        	String text = "";
        	
        	// Same pos_scale as in do_layout; here it sets only the label's left margin.
        	float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();
        	
        	// The index selects icon, background and label; an index outside 0 to 3 leaves
        	// icon_resource at 0 and the label empty.
        	switch(index) {
        	case 0:
        		icon_resource = R.drawable.setting_icon_faq;
        		this.setBackgroundResource(R.drawable.stting_cell_bg_top);
        		
        		text = "よくあるご質問";
        		break;
        	case 1:
        		icon_resource = R.drawable.setting_icon_howto;
        		this.setBackgroundResource(R.drawable.stting_cell_bg_center);

        		text = "アプリの使い方";
        		break;
            case 2:
                icon_resource = R.drawable.setting_icon_guide;
                this.setBackgroundResource(R.drawable.stting_cell_bg_center);

                text = "アプリガイド";
                break;
        	case 3:
        		icon_resource = R.drawable.setting_icon_license;
        		this.setBackgroundResource(R.drawable.stting_cell_bg_bottom);
        		
        		text = "License";
                break;
        	}
        	
			// Icon padding on every side is 15 times the image scale, e.g. 22 px at scale 1.5.
			int size = (int)(15*root.getIMAGE_SCALE());
			
            ImageView icon = new ImageView(getActivity());
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            
            Bitmap icon_bmp = BitmapFactory.decodeResource(resource, icon_resource);
			if(root.getIMAGE_SCALE() != 1) {
				icon_bmp = CommonMethod.img_resize(icon_bmp, icon_bmp.getWidth() * root.getIMAGE_SCALE(), 
                        icon_bmp.getHeight() * root.getIMAGE_SCALE());
			}  
            icon.setImageBitmap(icon_bmp);
            icon.setPadding(size,size,size,size);
            TextView cell_text = new TextView(getActivity());
            cell_text.setTextSize((int) (15 * root.getIMAGE_SCALE()));
            cell_text.setTypeface(null, Typeface.BOLD);
            cell_text.setGravity(Gravity.CENTER_VERTICAL);
            cell_text.setTextColor(Color.parseColor("#5b5b5a"));
            cell_text.setMaxLines(1);
            cell_text.setText(text);
            
            TableRow.LayoutParams image_layout_params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
            		TableRow.LayoutParams.FILL_PARENT);
            image_layout_params.gravity = Gravity.CENTER_VERTICAL;
            this.addView(icon, image_layout_params);
            
            TableRow.LayoutParams text_layout_params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
            		TableRow.LayoutParams.FILL_PARENT);
            text_layout_params.leftMargin = (int)(30*pos_scale);
            this.addView(cell_text, text_layout_params);
            
            // タップ判定
            this.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps map 0 to move_faq, 1 to move_howto, 2 to move_guide and any other index
                    // to move_license, all through the listener's move_page.
                    if(index == 0) {
                        listener.move_page(TAG, "move_faq", null);
                    } else if(index == 1) {
                        listener.move_page(TAG, "move_howto", null);
                    } else if(index == 2) {
                        listener.move_page(TAG, "move_guide", null);
                    } else {
                        listener.move_page(TAG, "move_license", null);
                    }
                }
            });
            return this;
        }
    }


    // お気に入り変更の受け取り
    @Override
    public void change_favorite(Bundle bundle) {
        // Called by the FavoriteChangeFrame added in do_layout; its Bundle is passed on as the
        // FAVORITE_CHANGE event.
        listener.send_event(TAG, "FAVORITE_CHANGE", bundle);
    }
}
