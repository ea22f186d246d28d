/*
 * Shows the user's stamp card: a sheet image chosen by stamp rank, a grid of earned stamps with
 * their dates, an explanation text and, depending on app settings, a QR reader button and a
 * stamping view. onCreateView inflates the view once and starts a thread that waits briefly, then
 * on the main thread builds or rebuilds the layout and adds any stamp views not yet shown.
 * set_stamp_pos picks the grid geometry from the rank's sheet type, and push_stamp places each
 * stamp in its cell using a bundled, cached or network image. Network images come back through
 * img_callback, which caches them and fills in the empty stamp views through stamp_img_update. The
 * grid fields, stamp_max, base_rank and rank_shift are shared state, so set_stamp_pos and
 * do_layout or update_layout must run before stamps are placed.
 */
package jp.gartador.zipangu.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortadex.echosdk.EchossLayout;
import com.nortadex.echosdk.EchossManager;

import java.util.ArrayList;

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.RootActivityImpl;
import jp.gartador.zipangu.common.data.accessor.DataFileAccessor;
import jp.gartador.zipangu.common.fragment.AbstractCommonFragment;
import jp.gartador.zipangu.common.method.CommonMethod;
import jp.gartador.zipangu.data.AppData;
import jp.gartador.zipangu.data.StampData;
import jp.gartador.zipangu.data.iBeaconDataList;
import jp.gartador.zipangu.fragment.necstamp.NECStampView;
import jp.gartador.zipangu.network.accessor.PalletImageData;

/**
 * Implements Runnable so onCreateView can run the delayed layout pass on a worker thread. It also
 * gets image download results from PalletImageData and stamping results from NECStampView.
 */
public class StampFragment extends AbstractCommonFragment implements Runnable,
		PalletImageData.OnPalletImageDataCallbackListener,
		NECStampView.OnNECStampViewCallbackListener {

	RootActivityImpl root;
	RelativeLayout root_view;
	NECStampView necView;
	/**
	 * sheet, explain_bg and explain are created in do_layout and reused by update_layout, which
	 * does not null-check them.
	 */
	ImageView sheet = null,explain_bg;
	TextView explain = null;
	/**
	 * Created only when the QR stamp setting is on. update_layout then moves this wrapper instead
	 * of explain.
	 */
	LinearLayout qr_layout=null;
	ImageButton qrcode=null;

	Resources resource;

	PalletImageData img_get;
	String base_rank = null;

	/**
	 * Grid cell origins in base sheet units. They are multiplied by WINDOW_SCALE × IMAGE_SCALE
	 * when placed. A stamp index maps to column index % pos_arr_x.length and row index /
	 * pos_arr_x.length.
	 */
	double pos_arr_x[];
	double pos_arr_y[];

	/**
	 * date_txt_x and date_txt_y are fractions of the scaled stamp bitmap's width and height that
	 * offset the date label from the stamp's corner. rank_shift is a pixel offset added to every
	 * stamp's top margin.
	 */
	double date_txt_x = 0, date_txt_y = 0,rank_shift;
	/**
	 * Number of stamp slots on the current sheet. It bounds every stamp loop, and slot stamp_max -
	 * 1 triggers the completion event.
	 */
	int stamp_max;
	double stamp_scale, text_scale;

	/**
	 * Image ids already requested from PalletImageData, so each id is requested at most once per
	 * fragment instance even when several slots share it.
	 */
	ArrayList<String> img_ids = new ArrayList<String>();
	boolean isInit = false;
	/**
	 * Set only by the OnInit callback. While false, onResume starts another auto-retry init and
	 * onPause stops the retry.
	 */
	boolean successInitEchossLib = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = "StampFragment";
		root = (RootActivityImpl) getActivity();
		resource = getActivity().getResources();
		img_get = new PalletImageData(getActivity());
		img_get.setOnPalletImageDataCallbackListener(this);
		// The spinner stays up until the delayed pass in run() finishes, or until it sees that the
		// page was closed.
		root.show_spinner(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The fragment keeps root_view across view recreation, so it is detached from its old
		// parent first. Android rejects adding a view that already has a parent.
		if (root_view != null) {
			ViewGroup parent = (ViewGroup) root_view.getParent();
			if (parent != null)
				parent.removeView(root_view);
		} else {
			if (savedInstanceState == null || root_view == null) {
				root_view = (RelativeLayout) getActivity().getLayoutInflater()
						.inflate(R.layout.fragment_stamp, null);
				root_view.setBackgroundResource(R.drawable.base_wood_bg);

				// The grid geometry must exist before any stamp is pushed, because push_stamp
				// indexes pos_arr_x and pos_arr_y.
				set_stamp_pos();

				//NECStamp
				necView = (NECStampView) root_view.findViewById(R.id.necView);
				necView.onSetIsActive(root.app_data.getApp_NECStamp_On());
				// The stamping view is initialised only when the app setting enables it.
				// onStartService's return value seeds isInit, and onInitResult may overwrite it
				// later.
				if ( root.app_data.getApp_NECStamp_On() ) {
					DisplayMetrics metric = new DisplayMetrics();
					getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
					((EchossLayout) necView).init( metric );
					necView.enableMultiTouch(false);
					necView.applyStampingEffect(true);
					necView.ignoreMultitouchZoomAction(false);
					isInit = necView.onStartService(getActivity(), this);
				}
			}
		}

		// A new delay thread starts on every view creation, so a returning fragment also refreshes
		// its layout and adds any new stamps.
		Thread thread = new Thread(this);
		thread.start();

		return root_view;
	}

	@Override
	public void onResume() {
		// Library init is retried automatically while the fragment is visible. A failure only
		// shows a toast, and success is recorded so later resumes skip init.
		if (!successInitEchossLib && root.app_data.getApp_NECStamp_On()) {
			EchossManager.initEchossLibAutoRetry(getActivity(), root.app_data.getApp_NECStamp_Code(), false, false,
					new EchossManager.OnEchossManagerListener() {
						@Override
						public void OnInitError(String errorCode, String errorMsg) {
							Toast.makeText(getActivity(),
									"Failed EchosSDK Initialization!\n[" + errorCode + "] " + errorMsg, Toast.LENGTH_SHORT)
									.show();
						}

						@Override
						public void OnInit(String crdlUseTyp, String locUseTyp) {
							successInitEchossLib = true;
						}
					}
					, 3000);
		}
		super.onResume();
		Log.d(TAG, "onResume");

		if (root != null) {
			// Marks the stamp page as current on the activity and sets the navigation buttons and
			// footer for it.
			root.move_end();
			root.isStamp = true;
			root.pre_fragment = 2;

			if (root.fragment_navigation != null) {
				root.fragment_navigation.set_left(0);
				root.fragment_navigation.set_left_action(0);
				root.fragment_navigation.set_right(2);
				root.fragment_navigation.set_right_action(2);
			}
			if (root.fragment_footer != null) {
				root.fragment_footer.reset_state();
				root.show_footer(true);
			}

		}
	}

	@Override
	public void onPause() {
		// The retry is stopped only while init has not succeeded. After success there is nothing
		// to stop.
		if (!successInitEchossLib) {
			EchossManager.stopEchossLibAutoRetry();
		}
		super.onPause();
		if (root != null) {
			root.isStamp = false;
		}
	}

	@Override
	public void run() {
		try {
			// The pause runs off the main thread. All view work is then posted to the main looper,
			// because views may only be touched there.
			Thread.sleep(400);

			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(root_view == null || getActivity() == null){ root.show_spinner(false); return; }	//待機中にページが閉じられた
					// explain and sheet exist only after a previous do_layout. In that case the
					// layout is rebuilt only if the rank changed since base_rank was recorded;
					// otherwise only the text is refreshed.
					if (explain != null && sheet != null) {
						if (check_layout() == false) {
							base_rank = root.user_data.getUser_StampRank();
							// Stamps are cleared before update_layout changes stamp_max, so
							// stamp_clear still loops over the old sheet's slot count.
							stamp_clear();
							update_layout(root.user_data.getUser_StampRank());
						} else {
							explain.setText(root.stamp_data
									.get_stamp_explain(root.user_data.getUser_StampRank()));
						}
					} else {
						do_layout();
					}
					root.show_spinner(false);

					int ga_id = R.string.ga_stamp;
					if (getActivity() != null
							&& getActivity().getString(ga_id) != null) {
						root.send_ga_screen(getActivity().getString(ga_id));
					}

					// The count returned by getUnread_Stamp_Addnum splits existing stamps from new
					// ones. Only slots at or above it animate. Example: list_size 5, user_size 3,
					// stamp_max 9 gives indexes 0–2 still, 3–4 animated.
					int list_size = root.stamp_data.getStamp_Dat_Size();
					int user_size = root.user_data.getUnread_Stamp_Addnum();

					for (int i = 0; i < list_size; i++) {
						ImageView sc = (ImageView) root_view
								.findViewWithTag("STAMP_" + String.valueOf(i));
						// Slots that already have a view keep it. This makes the pass safe to
						// repeat when the view is reused.
						if (sc == null) {
							if (i < stamp_max) {
								if (i == (stamp_max - 1)) {// Last stamp gets the effect on complete
									push_stamp(i, true);
								} else if (i >= user_size) {
									push_stamp(i, true);
								} else {
									push_stamp(i, false);
								}
							} else {
								// Stamps beyond the sheet's capacity are never drawn.
								break;
							}
						}
					}

					// A mismatch means some stamps were just shown, so the host is told to update
					// its unread-stamp state.
					if (list_size != user_size) {
						send_event(TAG, "unread_stamp_update");
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private void set_stamp_pos() {
		set_stamp_pos(root.user_data.getUser_StampRank());
	}

	/**
	 * Sets the slot count, stamp scale, date offsets and grid coordinates for the rank's sheet
	 * type. A null, empty or "5×5" type falls back to the 25-slot 5-column layout. An unlisted
	 * type changes nothing and keeps the previous values. Example for "3×3": index 5 has column 5
	 * % 3 = 2, so x = 450, and row 5 / 3 = 1, so y = 273, both times pos_scale.
	 */
	private void set_stamp_pos(String rank) {
		String type = root.stamp_data.get_stamp_type(rank);

		if (type != null && type.isEmpty() == false && type.equals("") != true
				&& type.equals("5×5") != true) {
			if (type.equals("3×2")) {
				stamp_max = 6;
				stamp_scale = 1.00;
				date_txt_x = 0.65;
				date_txt_y = 0.90;
				pos_arr_x = new double[] { 56, 250, 440 };
				pos_arr_y = new double[] { 145.00, 335.00 };
			} else if (type.equals("3×3")) {
				stamp_max = 9;
				stamp_scale = 0.80f;
				text_scale = 16.00;
				date_txt_x = 0.65;
				date_txt_y = 0.85;
				pos_arr_x = new double[] { 73, 262, 450 };
				pos_arr_y = new double[] { 135, 273, 410 };
			} else if (type.equals("4×4")) {
				stamp_max = 16;
				stamp_scale = 0.65f;
				date_txt_x = 0.45;
				date_txt_y = 0.85;
				pos_arr_x = new double[] { 60, 202, 342, 485 };
				pos_arr_y = new double[] { 137, 259, 380, 505 };
			} else if (type.equals("5×2")) {
				stamp_max = 10;
				stamp_scale = 0.75;
				date_txt_x = 0.45;
				date_txt_y = 0.85;
				// With four columns, index 9 falls in column 9 % 4 = 1 and row 9 / 4 = 2, which is
				// y 422.
				pos_arr_x = new double[] { 52, 194, 334, 477 };
				pos_arr_y = new double[] { 142, 282, 422 };
			} else if (type.equals("5×8")) {
				stamp_max = 40;
				date_txt_x = 0.30;
				date_txt_y = 0.75;
				stamp_scale = 0.50;
				pos_arr_x = new double[] { 58, 170, 285, 397, 508 };
				pos_arr_y = new double[] { 135, 229, 320, 412, 505, 596, 688, 780 };
			} else if (type.equals("5×6")) {
				stamp_max = 30;
				date_txt_x = 0.30;
				date_txt_y = 0.75;
				stamp_scale = 0.50;
				pos_arr_x = new double[] { 58, 170, 285, 397, 508 };
				pos_arr_y = new double[] { 135, 229, 320, 412, 505, 596 };
			} else if (type.equals("5×10")) {
				stamp_max = 50;
				date_txt_x = 0.30;
				date_txt_y = 0.75;
				stamp_scale = 0.50;
				pos_arr_x = new double[] { 58, 170, 285, 397, 508 };
				pos_arr_y = new double[] { 135, 229, 320, 412, 505, 596, 688,
						780, 872, 964 };
			} else if (type.equals("4×3＋1")) {
				stamp_max = 13;
				stamp_scale = 0.65f;
				date_txt_x = 0.45;
				date_txt_y = 0.85;
				pos_arr_x = new double[] { 60, 202, 342, 485 };
				pos_arr_y = new double[] { 137, 259, 380, 505 };
			}
		} else {
			stamp_max = 25;
			date_txt_x = 0.30;
			date_txt_y = 0.75;
			stamp_scale = 0.50;
			pos_arr_x = new double[] { 58, 170, 285, 397, 508 };
			pos_arr_y = new double[] { 135, 229, 320, 412, 505 };
		}
	}

	/**
	 * Builds the static part of the card once, stacking views by top margin inside the stamp
	 * FrameLayout: sheet, user number, example image, explanation (wrapped with the QR button when
	 * enabled). Any exception is printed and the layout is left as far as it got.
	 */
	private void do_layout() {
		try {
			Bitmap bmp;
			ScrollView scroll = (ScrollView) root_view
					.findViewById(R.id.scrollView1);

			FrameLayout layout = (FrameLayout) scroll
					.findViewById(R.id.stamp_frame);
			base_rank = root.user_data.getUser_StampRank();

			/* Sheet */
			// Set Sheet
			String rank = root.user_data.getUser_StampRank();
			// An empty rank falls back to "regular" for the sheet image. base_rank keeps the raw
			// value, so check_layout later reports a mismatch and the next pass rebuilds with
			// update_layout.
			if (rank == null || rank.isEmpty() || rank.length() == 0) { // Rank
																		// Check
				rank = "regular";
			}
			int resourceId = root.stamp_data.get_stamp_sheet(rank); // Get
																	// Stamp
																	// Sheet

			bmp = BitmapFactory.decodeResource(resource, resourceId);
			// Bitmaps are resized only when the image scale differs from 1, which avoids creating
			// a copy at the default scale.
			if( root.getIMAGE_SCALE() != 1.00 ) 				bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
			float sheet_height = bmp.getHeight();
			// pos_scale turns base sheet units into pixels. The number label and all stamp
			// positions use it.
			float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();
			if ( sheet == null) {
				sheet = new ImageView(getActivity());
			}
			sheet.setImageBitmap(bmp);
			FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			fl.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
			fl.topMargin = (int) (root.getDEVICE_WIDTH() * 0.025);
			sheet.setLayoutParams(fl);
			layout.addView(sheet);

			// Set User Num-
			TextView number = new TextView(getActivity());
			// The user ID is parsed and zero-padded to seven digits, for example 42 becomes
			// "0000042". A non-numeric ID throws and ends the layout through the catch below.
			String d = String.format("%1$07d", Integer.valueOf(root.user_data.getUser_ID()));
			number.setText(d);
			number.setTextColor(Color.BLACK);
			number.setTextSize(16*root.getIMAGE_SCALE());
			FrameLayout.LayoutParams fl1 = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			fl1.gravity = Gravity.TOP;
			fl1.leftMargin = (int) (466*pos_scale);
			fl1.topMargin = (int) (36 * pos_scale);
			number.setLayoutParams(fl1);
			layout.addView(number);
			/* Stamp Sheet */

			int margin = (int) (root.getDEVICE_WIDTH() * 0.06);

			// Set Explain
			if (root.app_data.getApp_Stamp_Use()) {
				bmp = BitmapFactory.decodeResource(resource,
						R.drawable.stamp_example_rankup);
				if( root.getIMAGE_SCALE() != 1.00 ) 					bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());

				explain_bg = new ImageView(getActivity());
				explain_bg.setImageBitmap(bmp);
				fl = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				fl.gravity = Gravity.TOP;
				fl.topMargin = (int) sheet_height + margin;
				explain_bg.setLayoutParams(fl);
				layout.addView(explain_bg);
			} else {
				bmp = BitmapFactory.decodeResource(resource,
						R.drawable.stamp_example);
				if( root.getIMAGE_SCALE() != 1.00 ) 					bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());

				explain_bg = new ImageView(getActivity());
				explain_bg.setImageBitmap(bmp);
				fl = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				fl.gravity = Gravity.TOP;
				fl.topMargin = (int) sheet_height + margin;
				explain_bg.setLayoutParams(fl);
				layout.addView(explain_bg);
			}
			margin = (int) (root.getDEVICE_WIDTH() * 0.036);
			int pd = (int) (root.getDEVICE_WIDTH() * 0.03);

			if (explain == null) {
				explain = new TextView(getActivity());
			}
			explain.setBackgroundResource(R.drawable.stamp_explain);
			explain.setText(root.stamp_data.get_stamp_explain(root.user_data
					.getUser_StampRank()));
			explain.setTextColor(Color.RED);
			explain.setTextSize(16*root.getIMAGE_SCALE());
			explain.setPadding(margin, margin, margin, margin);
			fl = new FrameLayout.LayoutParams(
					(int)(root.getDEVICE_WIDTH() * 0.901),
					FrameLayout.LayoutParams.WRAP_CONTENT);
			fl.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
			// bmp here holds the example image, so the explanation sits below sheet plus example.
			// Example with a 1080-pixel device: margin 38 and pd 32 add 70 pixels.
			fl.topMargin = (int) (bmp.getHeight() + sheet_height) + margin + pd;
			fl.leftMargin = (int) (30*root.getIMAGE_SCALE());
			fl.rightMargin = (int) (30*root.getIMAGE_SCALE());
			fl.bottomMargin = (int) (130 * pos_scale);

			// Without QR the explanation goes straight into the frame. With QR it goes into a
			// vertical LinearLayout that also holds the reader button and takes over the
			// explanation's layout params.
			if(root.app_data.getApp_QRStamp_On() == false){
				explain.setLayoutParams(fl);
				layout.addView(explain);
			}else{
				fl.bottomMargin = (int) (140 * pos_scale);
				qr_layout = new LinearLayout(getActivity());
				qr_layout.setOrientation(LinearLayout.VERTICAL);
				qr_layout.setLayoutParams(fl);
				qr_layout.addView(explain);

				// The button's top margin is the explanation's top plus bottom margin plus
				// spacing, measured inside the LinearLayout.
				int height = fl.topMargin + fl.bottomMargin;
				qrcode = new ImageButton(getActivity());
				qrcode.setImageResource(R.drawable.qrcode_reader_btn);
				qrcode.setBackground(null);
				qrcode.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				
				qrcode.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A tap asks the host listener to open the QR reader page.
						listener.move_page(TAG,"move_qrcode", null);
					}
				});

				fl = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
				fl.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
				fl.topMargin = (int) height + margin + pd;
				fl.leftMargin = (int) (30*root.getIMAGE_SCALE());
				fl.rightMargin = (int) (30*root.getIMAGE_SCALE());
				fl.bottomMargin = (int) (140 * pos_scale);
				qrcode.setLayoutParams(fl);
	
				qr_layout.addView(qrcode);
				layout.addView(qr_layout);
			}
			// Set STAMP seat rank shift

			if (base_rank == null || base_rank.length() == 0
					|| base_rank.equals("regular")) {
				rank_shift = 0;
			} else {
				if (base_rank.equals("bronze") || base_rank.equals("gold")) {
					rank_shift = (int) (root.getDEVICE_WIDTH() * 0.0905);
				} else {
					rank_shift = (int)(root.getDEVICE_WIDTH() * 0.0905);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns true only when both the recorded and the current rank are non-empty and equal. A
	 * missing value on either side counts as changed, which makes run() rebuild.
	 */
	public boolean check_layout() {
		boolean a = false;
		boolean b = false;
		boolean ret = false;

		if (base_rank != null && base_rank.length() != 0) {
			a = true;
		}
		if (root.user_data.getUser_StampRank() != null
				&& root.user_data.getUser_StampRank().length() != 0) {
			b = true;
		}

		if (a && b) {
			ret = base_rank.equals(root.user_data.getUser_StampRank());
		}

		return ret;
	}

	/**
	 * Switches an already built card to another rank. It reloads the grid geometry, swaps the
	 * sheet bitmap and moves the existing example image and explanation. It needs the views
	 * do_layout created and does not remove or add stamps.
	 */
	public void update_layout(String rank) {
		Bitmap bmp;
		int resourceId;
		set_stamp_pos(rank);

		resourceId = root.stamp_data.get_stamp_sheet(rank);
		bmp = BitmapFactory.decodeResource(resource, resourceId);
		if( root.getIMAGE_SCALE() != 1.00 ) 			bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());

		float sheet_height = bmp.getHeight();
		float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();
		sheet.setImageBitmap(bmp);

		int margin = (int) (root.getDEVICE_WIDTH() * 0.06);
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		fl.gravity = Gravity.TOP;
		fl.topMargin = (int) sheet_height + margin;
		explain_bg.setLayoutParams(fl);

		margin = (int) (root.getDEVICE_WIDTH() * 0.036);
		int pd = (int) (root.getDEVICE_WIDTH() * 0.03);
		explain.setText(root.stamp_data.get_stamp_explain(rank));
		fl = new FrameLayout.LayoutParams(
				(int)(root.getDEVICE_WIDTH() * 0.901),
				FrameLayout.LayoutParams.WRAP_CONTENT);
		fl.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		// Uses the laid-out height of explain_bg, not a newly decoded bitmap, to place the
		// explanation below it.
		fl.topMargin = (int) (explain_bg.getHeight() + sheet_height) + margin + pd;
		fl.leftMargin = (int) (30*root.getIMAGE_SCALE());
		fl.rightMargin = (int) (30*root.getIMAGE_SCALE());
		fl.bottomMargin = (int) (130 * pos_scale);

		if(root.app_data.getApp_QRStamp_On() == false){
			explain.setLayoutParams(fl);
		}else{
			qr_layout.setLayoutParams(fl);
		}

		// Set STAMP seat rank shift
		if (rank == null || rank.length() == 0 || rank.equals("regular")) {
			rank_shift = 0;
		} else {
			if (rank.equals("bronze") || rank.equals("gold")) {
				rank_shift = (int) (root.getDEVICE_WIDTH() * 0.0905);
			} else {
				rank_shift = (int) (root.getDEVICE_WIDTH()* 0.0905);
			}
		}
	}

	public void update_stamp() {
		update_stamp(true);
	}

	/**
	 * An empty or null rank is treated as "regular".
	 */
	public void update_stamp(boolean isAll) {
		if (root.user_data.getUser_StampRank() != null
				&& root.user_data.getUser_StampRank().length() != 0) {
			update_stamp(isAll, root.user_data.getUser_StampRank());
		} else {
			update_stamp(isAll, "regular");
		}
	}

	/**
	 * base_rank must already be set by do_layout or run(), because equals is called on it. A rank
	 * change relayouts before stamps are pushed, so they use the new grid.
	 */
	public void update_stamp(boolean isAll, String rank) {
		if (base_rank.equals(rank) != true) {
			base_rank = rank;
			update_layout(rank);
		}

		int list_size = root.stamp_data.getStamp_Dat_Size();
		int user_size = root.user_data.getUnread_Stamp_Addnum();
		int start = 0;

		// With isAll false, only stamps from the unread boundary upward are added, each animated.
		if (isAll == false) {
			start = user_size;
		}

		for (int i = start; i < list_size && i < stamp_max; i++) {
			push_stamp(i, true);
		}

		if (list_size != user_size) {
			send_event(TAG, "unread_stamp_update");
		}
	}

	/**
	 * Adds one stamp image and its date label at the grid cell for index. The image source depends
	 * on the stamp's data string, and a null bitmap means it is still downloading: the view is
	 * added empty and its date hidden until stamp_img_update fills it. Views get tags STAMP_i and
	 * STAMP_TEXT_i so later passes can find them.
	 */
	private void push_stamp(int index, boolean isAnim) {
		Bitmap bmp;
		if (pos_arr_x == null || pos_arr_y == null) {
			set_stamp_pos();
		}
		int row = pos_arr_x.length;

		ScrollView scroll = (ScrollView) root_view
				.findViewById(R.id.scrollView1);

		FrameLayout layout = (FrameLayout) scroll
				.findViewById(R.id.stamp_frame);

		if (root.stamp_data.getStamp_Dat_List(index).equals("install")) {
			bmp = BitmapFactory.decodeResource(resource, R.drawable.stamp_install);
		} else if (root.stamp_data.getStamp_Dat_List(index).equals("introduce")) {
			bmp = BitmapFactory.decodeResource(resource, R.drawable.stamp_friends);
		} else if (root.stamp_data.getStamp_Dat_List(index).startsWith("beacon"))	{
			if (DataFileAccessor.onImageLoad(getActivity(), root.stamp_data.getStamp_Dat_List(index)) == null) {
				int b_id = check_beacon_stamp(root.stamp_data.getStamp_Dat_List(index));
				if (b_id > 0) {
					if (!img_ids.contains(String.valueOf(b_id))) {
						img_ids.add(String.valueOf(b_id));
						bmp = null;
						int click_id = Integer.valueOf(root.stamp_data.getStamp_Dat_List(index).split("\\.")[1]);
						img_get.request_data(getActivity(), "id=" + String.valueOf(b_id), String.valueOf(click_id));
					} else {
						bmp = null; // Image is loading now
					}
				} else {
					bmp = BitmapFactory.decodeResource(resource, R.drawable.stamp_normal);
				}
			} else {
				bmp = DataFileAccessor.onImageLoad(getActivity(), root.stamp_data.getStamp_Dat_List(index));
				if(bmp == null){
					bmp = BitmapFactory.decodeResource(resource, R.drawable.stamp_normal);
				}
			}
		} else if (root.stamp_data.getStamp_Dat_List(index).equals("StampPlus")) {
			// Same flow as beacon stamps, but the image id comes from app settings and both the
			// request info and the cache key are "StampPlus".
			if( DataFileAccessor.onImageLoad(getActivity(), root.stamp_data.getStamp_Dat_List(index)) == null ) {
				int b_id = root.app_data.getApp_NECStamp_Image_ID();
				if( b_id > 0 ) {
					if (!img_ids.contains(String.valueOf(b_id))) {
						img_ids.add(String.valueOf(b_id));
						bmp = null;
						img_get.request_data(getActivity(), "id=" + String.valueOf(b_id), "StampPlus");
					} else {
						bmp = null; // Image is loading now
					}
				} else {
					bmp = BitmapFactory.decodeResource(resource, R.drawable.stamp_normal);
				}
			} else {
				bmp = DataFileAccessor.onImageLoad(getActivity(), root.stamp_data.getStamp_Dat_List(index));
				if(bmp == null){
					bmp = BitmapFactory.decodeResource(resource, R.drawable.stamp_normal);
				}
			}
			
		} else if( root.stamp_data.getStamp_Dat_List(index).startsWith("qr") || root.stamp_data.getStamp_Dat_List(index).equals("QR") ){
			StampData.StampDataClass data = root.stamp_data.getStamp_Data(index);
			int b_id = check_qrcode_stamp(root.stamp_data.getStamp_Dat_List(index), index);
			
			if( DataFileAccessor.onImageLoad(getActivity(), root.stamp_data.getStamp_Dat_List(index)) == null 
					&& DataFileAccessor.onImageLoad(getActivity(), "qr," + String.valueOf(b_id)) == null){
				if (b_id > 0) {
					if (!img_ids.contains(String.valueOf(b_id))) {
						img_ids.add(String.valueOf(b_id));
						bmp = null;
						
						int click_id = root.stamp_data.getStamp_Dat_List(index).equals("QR")? data.getStamp_QRCode_ID() :
																				Integer.valueOf(root.stamp_data.getStamp_Dat_List(index).split("[,.]")[1]);
						img_get.request_data(getActivity(), "id=" + String.valueOf(b_id), "qr," + String.valueOf(b_id));
					} else {
						bmp = null; // Image is loading now
					}
				} else {
					bmp = BitmapFactory.decodeResource(resource, R.drawable.stamp_normal);
				}
			}else{
				// A stamp carrying a QR code id reads the image-id key. Otherwise the stamp string
				// key is used.
				if(data.getStamp_QRCode_ID() > 0){
					bmp = DataFileAccessor.onImageLoad(getActivity(), "qr," + String.valueOf(b_id));
				}else{
					bmp = DataFileAccessor.onImageLoad(getActivity(), root.stamp_data.getStamp_Dat_List(index));
				}
				if(bmp == null){
					bmp = BitmapFactory.decodeResource(resource, R.drawable.stamp_normal);
				}
			}
		}  else {
			bmp = BitmapFactory.decodeResource(resource, R.drawable.stamp_normal);
		}
		// Every stamp is scaled to the default stamp's size times image scale times stamp_scale,
		// so downloaded images match. Example: a 200-pixel default with scale 1 and stamp_scale
		// 0.65 becomes 130 pixels.
		if ( bmp != null && ( root.getIMAGE_SCALE() != 1.00 || stamp_scale != 1.00 ) ) {
			Bitmap b_offset = BitmapFactory.decodeResource(resource, R.drawable.stamp_normal);
			bmp = CommonMethod.img_resize(bmp, b_offset.getWidth() * root.getIMAGE_SCALE() * stamp_scale , b_offset.getHeight() * root.getIMAGE_SCALE() * stamp_scale);
		}
		float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();
		ImageView view = new ImageView(getActivity());
		view.setBackgroundColor(0);
		view.setTag("STAMP_" + String.valueOf(index));
		if (bmp != null) {
			view.setImageBitmap(bmp);
		}
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		fl.gravity = Gravity.TOP;
		// Example with the 3×2 grid: index 4 gives column 4 % 3 = 1 and row 4 / 3 = 1, so the
		// margins are 250 and 335 × pos_scale, plus rank_shift on top.
		fl.leftMargin = (int) (pos_arr_x[index % row] * pos_scale);
		fl.topMargin = (int) ((pos_arr_y[index / row]) * pos_scale + rank_shift);
		view.setLayoutParams(fl);
		layout.addView(view);

		StampData.StampDataClass sc = root.stamp_data.getStamp_Data(index);
		TextView date = new TextView(getActivity());
		date.setTag("STAMP_TEXT_" + String.valueOf(index));
		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/MrDafoe-Regular.ttf"); //フォントを設定
		date.setTypeface(tf);
		date.setTextColor(Color.rgb(63, 63, 63));
		date.setTextSize(14);
		date.setText(sc.getStamp_Created());

		if (bmp != null) {
			fl = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);

			fl.gravity = Gravity.TOP;
			// The date sits inside the stamp at date_txt_x of its width and date_txt_y of its
			// height, so it follows the stamp_scale of the sheet type.
			fl.leftMargin = (int) (pos_arr_x[index % row] * pos_scale) + (int)(bmp.getWidth() * date_txt_x);
			fl.topMargin = (int) (pos_arr_y[index / row] * pos_scale) + (int)(bmp.getHeight() * date_txt_y) + (int)rank_shift;
			date.setLayoutParams(fl);
		} else {
			date.setVisibility(View.INVISIBLE);
		}

		layout.addView(date);

		if (isAnim == true) {
			setAnimation(view, index);
		}
	}

	/**
	 * Plays the add animation. Only the final slot of the sheet gets a listener, which reports
	 * "complete_stamp" once its animation ends.
	 */
	private void setAnimation(ImageView view, int index) {
		Animation anim = AnimationUtils.loadAnimation(getActivity(),
				R.anim.stamp_add_anim);
		if (index == (stamp_max - 1)) {
            anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					send_event(TAG, "complete_stamp");
				}
			});
		}
		view.startAnimation(anim);
	}
	
	/**
	 * Removes stamp images and dates by tag for indexes below the current stamp_max. A date is
	 * removed only if its stamp image was found.
	 */
	public void stamp_clear(){
		ScrollView scroll = (ScrollView) root_view
				.findViewById(R.id.scrollView1);

		FrameLayout layout = (FrameLayout) scroll.findViewById(R.id.stamp_frame);

		for (int i = 0; i < stamp_max; i++) {
			ImageView sc = (ImageView) root_view.findViewWithTag("STAMP_" + String.valueOf(i));
			TextView date = (TextView) root_view.findViewWithTag("STAMP_TEXT_" + String.valueOf(i));
			if (sc != null) {
				layout.removeView(sc);
				layout.removeView(date);
			}
		}
	}

	/**
	 * Fills every slot waiting for this downloaded image. The change is posted to the main looper
	 * so views are touched on the UI thread. A slot matches when its data equals "beacon." + info,
	 * equals info itself (StampPlus or a QR string), or maps to image id info through
	 * check_qrcode_stamp. Example: info "qr,7" matches each QR slot whose image id is 7.
	 */
	private void stamp_img_update(final Bitmap bmp, final String info) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {

				float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();

				int list_size = root.stamp_data.getStamp_Dat_Size();
				int user_size = root.user_data.getUnread_Stamp_Addnum();

				for (int i = 0; i < list_size && i < stamp_max; i++) {
					String token =  "beacon." + info;
					String stampdata = root.stamp_data.getStamp_Dat_List(i);
					int b_id = check_qrcode_stamp(stampdata, i);
					if (stampdata.equals(token)
							|| stampdata.equals(info)
							|| ("qr," + String.valueOf(b_id)).equals(info))
					{
						if (pos_arr_x == null || pos_arr_y == null) {
							set_stamp_pos();
						}
						int row = pos_arr_x.length;
						// The view is expected to exist, because push_stamp added an empty one
						// with this tag before requesting the image.
						ImageView view =  (ImageView) root_view.findViewWithTag("STAMP_" + String.valueOf(i));
						view.setImageBitmap(bmp);

						// Only stamps at or above the unread boundary animate when their image
						// arrives, matching the choice made when the empty view was pushed.
						if (i >= user_size) {
							setAnimation(view, i);
						}

						FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT);
						fl.gravity = Gravity.TOP;
						fl.leftMargin = (int) (pos_arr_x[i % row] * pos_scale);
						fl.topMargin = (int) ((pos_arr_y[i / row]) * pos_scale + rank_shift);
						view.setLayoutParams(fl);
						view.invalidate();

						TextView date = (TextView) root_view
								.findViewWithTag("STAMP_TEXT_" + String.valueOf(i));
						fl = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT);
						fl.gravity = Gravity.TOP;
						// Layout is set again now that the bitmap size is known, and the date
						// hidden by push_stamp is shown.
						fl.leftMargin = (int) (pos_arr_x[i % row] * pos_scale) + (int)(bmp.getWidth() * date_txt_x);
						fl.topMargin = (int) (pos_arr_y[i / row] * pos_scale) + (int)(bmp.getHeight() * date_txt_y) + (int)rank_shift;
						date.setLayoutParams(fl);
						date.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	/**
	 * Takes the number after the first dot, for example "beacon.12" gives 12, and returns the
	 * image id of the beacon with that id. Returns -1 when there is no dot or no beacon matches. A
	 * non-numeric part throws NumberFormatException.
	 */
	private int check_beacon_stamp(String beacon_data) {
		int b_id = -1;
		int id = -1;
		if (beacon_data.indexOf(".") == -1 ) {
			return b_id;
		}
		
		id = Integer.valueOf(beacon_data.split("\\.")[1]);

		// バッジやクーポンの画像指定有無を確認します。
		for (iBeaconDataList.AppBeaconData beacon : root.beacon_list.getApp_Beacon_Datas()) {
			if (beacon.getiBeacon_ID() == id) {
				b_id = beacon.getiBeacon_Setting().getSetting_Image_ID();
				break;
			}
		}
		return b_id;
	}

	/**
	 * Returns the image id of the QR code the stamp refers to, or -1. "QR" takes the QR code id
	 * stored in the stamp data. Other strings have commas turned into dots and use the second
	 * part, for example "qr,5" becomes "qr.5", giving 5.
	 */
	private int check_qrcode_stamp(String stamp_data, int index) {
		int b_id = -1;
		int id = -1;
		if (stamp_data.indexOf(".") == -1 && stamp_data.indexOf(",") == -1 && stamp_data.equals("QR") == false ) {
			return b_id;
		}

		if(stamp_data.equals("QR")){
			StampData.StampDataClass data = root.stamp_data.getStamp_Data(index);
			id = data.getStamp_QRCode_ID(); 
		}else{
			String[] target;
			String source = stamp_data.replace(",", ".");
			target = source.split("\\.");
			id = Integer.valueOf(target[1]);
		}
		// QRコードバッジやクーポンの画像指定有無を確認します。
		for(AppData.QRCodeData qrcode : root.app_data.getQRCode_List()) {
			if (qrcode.getQRCode_Id() == id) {
				b_id = qrcode.getImage_Id();
				break;
			}
		}
		return b_id;
	}
	
	/**
	 * Receives a downloaded image, or the "maintenance" signal, from PalletImageData. A real
	 * bitmap is cached under a key that push_stamp reads later. A null bitmap is replaced by the
	 * default stamp without caching, so the next visit requests it again.
	 */
	@Override
	public void img_callback(Bitmap bmp, String info) {
		if (info.equals("maintenance")) {
			// Maintenance Fragment
			root.send_event(TAG, "maintenance", null);
		} else {
			if (bmp == null) {
				bmp = BitmapFactory.decodeResource(resource, R.drawable.stamp_normal);
			}else if( info.equals("StampPlus") ){
				DataFileAccessor.onImageSave(getActivity(), info, bmp);
			}else  if(info.startsWith("qr,") || info.startsWith("QR")){
				DataFileAccessor.onImageSave(getActivity(), info, bmp);
			}else{
				DataFileAccessor.onImageSave(getActivity(), "beacon." + info, bmp);
			}

            // Resizing happens after saving, so the cache keeps the downloaded size and each
            // display scales it the same way as push_stamp.
            if (root.getIMAGE_SCALE() != 1.00 || stamp_scale != 1.00) {
				Bitmap b_offset = BitmapFactory.decodeResource(resource, R.drawable.stamp_normal);
				bmp = CommonMethod.img_resize(bmp, b_offset.getWidth() * root.getIMAGE_SCALE() * stamp_scale , b_offset.getHeight() * root.getIMAGE_SCALE() * stamp_scale);
			}

			stamp_img_update(bmp, info);
		}
	}

	/**
	 * Stores the stamping service's init result. Failure shows an alert, and later stamp attempts
	 * get the "initializing" message until this turns true.
	 */
	@Override
	public void onInitResult(boolean result) {
		isInit = result;

		if( isInit == false ) {
			String title = this.getActivity().getString( R.string.dialog_necstamp_init_error );
			String mes = this.getActivity().getString( R.string.dialog_necstamp_authorize_error );
			String btn = this.getActivity().getString( R.string.dialog_button_ok );
			root.show_alert(title, mes, btn);
		}
	}

	/**
	 * Any result code other than "0000" shows the same error alert, A001 and A002 included. Only
	 * "0000" forwards the result flag to the host as "nec_stamp_add".
	 */
	@Override
	public void onPushStampResult(String resCd, boolean result) {
		String title = this.getActivity().getString( R.string.dialog_error_title );
		String mes = this.getActivity().getString( R.string.dialog_necstamp_authorize_error );
		String btn = this.getActivity().getString( R.string.dialog_button_ok );

		if( isInit == false ) {
			title = this.getActivity().getString( R.string.dialog_confirm_title );
			mes = this.getActivity().getString( R.string.dialog_necstamp_initializing );
			root.show_alert(title, mes, btn);
		} else if ( resCd.equals( "A001") ) {
			root.show_alert(title, mes, btn);
		} else if ( resCd.equals( "A002") ) {
			root.show_alert(title, mes, btn);
		} else if ( resCd.equals( "0000") == false ) {
			root.show_alert(title, mes, btn);
		} else {
			Bundle bd = new Bundle();
			bd.putBoolean("RESULT", result);
			send_event(TAG, "nec_stamp_add", bd);
		}
	}
}
