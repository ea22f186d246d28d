/*
 * Builds the screen for creating or editing one timeline entry: a title, four image slots in a
 * two-by-two grid, a comment box and a date label, plus a delete button when an existing entry is
 * edited. onCreate reads the date and id from the arguments and looks up the matching entry.
 * onCreateView lays out the views, then set_timeline fills them and asks PalletImageData for each
 * stored image, which img_callback puts into the slot holding that image id. Tapping a slot
 * records which slot was tapped and sends an event, and setImage later places a picked picture
 * there. Saving goes through getUpdate, check_regist, update_uri, set_regist and getUpdateParam,
 * which share the per-slot id, flag and Uri fields.
 */
package jp.gartador.zipangu.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.RootActivityImpl;
import jp.gartador.zipangu.common.fragment.AbstractCommonFragment;
import jp.gartador.zipangu.common.method.CommonMethod;
import jp.gartador.zipangu.data.TimeLineDataList.TimeLineData;
import jp.gartador.zipangu.network.accessor.PalletImageData;
import jp.gartador.zipangu.network.accessor.PalletImageData.OnPalletImageDataCallbackListener;

/**
 * Registers itself as the PalletImageData listener, so downloaded images come back through
 * img_callback.
 */
public class TimelineEditFragment extends AbstractCommonFragment implements OnPalletImageDataCallbackListener {

	RootActivityImpl root;
	RelativeLayout root_view;
	Resources resource;

	String timeline_date;
	int timeline_id;

	ImageView img_top_left;
	ImageView img_top_right;
	ImageView img_bottom_left;
	ImageView img_bottom_right;

	PalletImageData img_get;

	/**
	 * Stays null for a new entry (id -1) or when no list entry matches, and then set_timeline
	 * fills nothing.
	 */
	TimeLineData timeline = null;

	EditText comment;

	/**
	 * Once getUpdate has set this to true, slot taps are ignored. It is reset by the delete button
	 * or by getUpdateParam rejecting a blank comment.
	 */
	boolean isAdd = false;
	/**
	 * The slot that the next setImage writes to: 1 top-left, 2 top-right, 3 bottom-left, 4
	 * bottom-right, 0 none.
	 */
	int update_img = 0;
	/**
	 * Per-slot image state: -1 means no image, 0 means a locally picked image not yet registered,
	 * and a positive value is a server image id. Only positive values reach getUpdateParam.
	 */
	int update_top_left = -1;
	int update_top_right = -1;
	int update_bottom_left = -1;
	int update_bottom_right = -1;

	/**
	 * Source of each picked image, handed out by update_uri while that slot's is_ flag is set.
	 */
	Uri uri_top_left;
	Uri uri_top_right;
	Uri uri_bottom_left;
	Uri uri_bottom_right;

	/**
	 * Set by setImage and cleared by set_regist; marks a picked image waiting for its server id.
	 */
	boolean is_top_left = false;
	boolean is_top_right = false;
	boolean is_bottom_left = false;
	boolean is_bottom_right = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// TAG is also the sender name in every send_event call, so it must be set before any event
		// fires.
		TAG = "TimelineEditFragment";
		isAdd = false;

		// Created here so that set_timeline, which runs from onCreateView, can already issue
		// requests.
		img_get = new PalletImageData(getActivity());
		img_get.setOnPalletImageDataCallbackListener(this);

		Bundle bundle = getArguments();

		// Arguments must be present. Bundle.getInt returns 0 when TIMELINE_ID is absent, which is
		// then treated as an existing id.
		timeline_date = bundle.getString("TIMELINE_DATE");
		timeline_id = bundle.getInt("TIMELINE_ID");

		Log.d(TAG, String.valueOf(timeline_id));

		root = (RootActivityImpl) getActivity();
		resource = getActivity().getResources();

		String txt = resource.getString(R.string.timeline_install_txt);

		// An id of -1 means a new entry: no lookup, no delete button and no id parameter.
		if (timeline_id != -1) {

			for (TimeLineData _timeline : RootActivityImpl.timeline_list
					.getTimeline_Data()) {

				// An entry whose comment equals the install text is skipped, so such an entry
				// leaves timeline null and the screen starts blank.
				if (_timeline.getTimeLine_ID() == timeline_id
						&& !_timeline.getTimeLine_Comment().equals(txt)) {

					timeline = _timeline;

					break;
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Views are built whenever this instance has none yet, on a fresh creation and when state
		// is restored.
		if (savedInstanceState == null || root_view == null) {

			root_view = (RelativeLayout) getActivity().getLayoutInflater()
					.inflate(R.layout.fragment_timeline_edit, null);

			root_view.setBackgroundResource(R.drawable.base_wood_bg);

			root = (RootActivityImpl) getActivity();
			resource = getActivity().getResources();

			// Layout must come first, because set_timeline writes into the comment box and image
			// callbacks write into the slot views.
			do_layout();

			set_timeline();
		}

		return root_view;
	}

	@Override
	public void onResume() {

		super.onResume();

		if (root != null) {

			root.move_end();

			if (root.fragment_navigation != null) {

				root.fragment_navigation.set_left(2);
				root.fragment_navigation.set_left_action(2);

				root.fragment_navigation.set_right(3);
				root.fragment_navigation.set_right_action(3);
			}

			if (root.fragment_footer != null) {

				root.show_footer(false);
			}
		}
	}

	@Override
	public void onDestroy() {

		// Drops the view tree so that this instance holds no views after destruction.
		if (root_view != null) {
			root_view.removeAllViews();
			root_view = null;
		}

		super.onDestroy();
	}

	private void do_layout() {

		ScrollView scroll_view = (ScrollView) root_view
				.findViewById(R.id.scrollView1);
		FrameLayout parent = (FrameLayout) scroll_view
				.findViewById(R.id.timeline_edit_frame);

		FrameLayout.LayoutParams fl;

		// Every fixed offset below is multiplied by this factor. For example, window scale 0.5 and
		// image scale 1.5 give 0.75, so a margin of 80 becomes 60 px.
		float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();

		Bitmap org;

		String dlg_title = resource.getString(R.string.timeline_edit_title);

		TextView title = new TextView(getActivity());
		title.setTextSize(16.0f * root.getIMAGE_SCALE());
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		title.setTextColor(Color.BLACK);
		title.setText(dlg_title);

		fl = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		fl.gravity = Gravity.TOP;
		fl.topMargin = (int) (18.0f * pos_scale);

		title.setLayoutParams(fl);

		parent.addView(title);

		// Converts 3 dp to pixels, e.g. 6 px at density 2. The padding leaves that border of the
		// add icon visible around a picked image.
		int padding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 3, getActivity().getResources()
						.getDisplayMetrics());

		// Decoded only to size the slot; the slot itself shows the icon as its background, scaled
		// by the image scale when it is not 1.
		org = BitmapFactory.decodeResource(resource,
				R.drawable.timeline_edit_image_add_icon);
		if (root.getIMAGE_SCALE() != 1.0f) {
			org = CommonMethod.img_resize(org, org.getWidth()
					* root.getIMAGE_SCALE(), org.getHeight()
					* root.getIMAGE_SCALE());
		}

		img_top_left = new ImageView(getActivity());
		img_top_left.setScaleType(ScaleType.CENTER_CROP);
		img_top_left
				.setBackgroundResource(R.drawable.timeline_edit_image_add_icon);
		img_top_left.setPadding(padding, padding, padding, padding);
		img_top_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Ignoring taps while a save is in progress keeps the chosen slot from changing
				// underneath it.
				if (!isAdd) {

					// Remembered for setImage, which writes the picked picture into this slot and
					// then resets the value to 0.
					update_img = 1;

					listener.send_event(TAG, "timeline_edit_get", null);
				}
			}
		});

		fl = new FrameLayout.LayoutParams(org.getWidth(), org.getHeight());

		fl.gravity = Gravity.TOP;
		fl.topMargin = (int) (80.0f * pos_scale);
		fl.leftMargin = (int) (15.0f * pos_scale);

		img_top_left.setLayoutParams(fl);

		parent.addView(img_top_left);

		org = BitmapFactory.decodeResource(resource,
				R.drawable.timeline_edit_image_add_icon);
		if (root.getIMAGE_SCALE() != 1.0f) {
			org = CommonMethod.img_resize(org, org.getWidth()
					* root.getIMAGE_SCALE(), org.getHeight()
					* root.getIMAGE_SCALE());
		}

		img_top_right = new ImageView(getActivity());
		img_top_right.setScaleType(ScaleType.CENTER_CROP);
		img_top_right
				.setBackgroundResource(R.drawable.timeline_edit_image_add_icon);
		img_top_right.setPadding(padding, padding, padding, padding);
		img_top_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (!isAdd) {

					update_img = 2;

					listener.send_event(TAG, "timeline_edit_get", null);
				}
			}
		});

		fl = new FrameLayout.LayoutParams(org.getWidth(), org.getHeight());

		fl.gravity = Gravity.TOP;
		fl.topMargin = (int) (80.0f * pos_scale);
		// The right column sits at 326 and the left at 15, and the bottom row sits at 390 and the
		// top at 80, which forms the grid.
		fl.leftMargin = (int) (326.0f * pos_scale);

		img_top_right.setLayoutParams(fl);

		parent.addView(img_top_right);

		org = BitmapFactory.decodeResource(resource,
				R.drawable.timeline_edit_image_add_icon);
		if (root.getIMAGE_SCALE() != 1.0f) {
			org = CommonMethod.img_resize(org, org.getWidth()
					* root.getIMAGE_SCALE(), org.getHeight()
					* root.getIMAGE_SCALE());
		}

		img_bottom_left = new ImageView(getActivity());
		img_bottom_left.setScaleType(ScaleType.CENTER_CROP);
		img_bottom_left
				.setBackgroundResource(R.drawable.timeline_edit_image_add_icon);
		img_bottom_left.setPadding(padding, padding, padding, padding);
		img_bottom_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (!isAdd) {

					update_img = 3;

					listener.send_event(TAG, "timeline_edit_get", null);
				}
			}
		});

		fl = new FrameLayout.LayoutParams(org.getWidth(), org.getHeight());

		fl.gravity = Gravity.TOP;
		fl.topMargin = (int) (390.0f * pos_scale);
		fl.leftMargin = (int) (15.0f * pos_scale);

		img_bottom_left.setLayoutParams(fl);

		parent.addView(img_bottom_left);

		org = BitmapFactory.decodeResource(resource,
				R.drawable.timeline_edit_image_add_icon);
		if (root.getIMAGE_SCALE() != 1.0f) {
			org = CommonMethod.img_resize(org, org.getWidth()
					* root.getIMAGE_SCALE(), org.getHeight()
					* root.getIMAGE_SCALE());
		}

		img_bottom_right = new ImageView(getActivity());
		img_bottom_right.setScaleType(ScaleType.CENTER_CROP);
		img_bottom_right
				.setBackgroundResource(R.drawable.timeline_edit_image_add_icon);
		img_bottom_right.setPadding(padding, padding, padding, padding);
		img_bottom_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (!isAdd) {

					update_img = 4;

					listener.send_event(TAG, "timeline_edit_get", null);
				}
			}
		});

		fl = new FrameLayout.LayoutParams(org.getWidth(), org.getHeight());

		fl.gravity = Gravity.TOP;
		fl.topMargin = (int) (390.0f * pos_scale);
		fl.leftMargin = (int) (326.0f * pos_scale);

		img_bottom_right.setLayoutParams(fl);

		parent.addView(img_bottom_right);

		org = BitmapFactory.decodeResource(resource,
				R.drawable.timeline_edit_comment);
		if (root.getIMAGE_SCALE() != 1.0f) {
			org = CommonMethod.img_resize(org, org.getWidth()
					* root.getIMAGE_SCALE(), org.getHeight()
					* root.getIMAGE_SCALE());
		}

		ImageView comment_frame = new ImageView(getActivity());
		comment_frame.setImageBitmap(org);

		fl = new FrameLayout.LayoutParams(org.getWidth(), org.getHeight());

		fl.gravity = Gravity.TOP;
		fl.topMargin = (int) (720.0f * pos_scale);
		fl.leftMargin = (int) (15.0f * pos_scale);

		comment_frame.setLayoutParams(fl);

		parent.addView(comment_frame);

		title = new TextView(getActivity());
		title.setTextSize(12.0f * root.getIMAGE_SCALE());
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		title.setTextColor(Color.LTGRAY);
		title.setText(timeline_date);

		fl = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		fl.gravity = Gravity.TOP;
		fl.topMargin = (int) (740.0f * pos_scale);
		fl.leftMargin = (int) (465.0f * pos_scale);

		title.setLayoutParams(fl);

		parent.addView(title);

		String dlg_hint = resource.getString(R.string.timeline_edit_hint);

		comment = new EditText(getActivity());
		comment.setHint(dlg_hint);
		comment.setGravity(Gravity.TOP);
		comment.setPadding(0, 0, 0, 0);
		comment.setBackgroundColor(Color.TRANSPARENT);
		comment.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// Returning false does not consume the touch, so the EditText still handles it normally.
		comment.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return false;
			}
		});

		// Sized from the device width rather than pos_scale: a width of 1080 gives a box of 939 by
		// 170 px after truncation.
		fl = new FrameLayout.LayoutParams((int) (root.getDEVICE_WIDTH() * 0.87),
				(int) (root.getDEVICE_WIDTH() * 0.158));

		fl.gravity = Gravity.TOP;
		fl.topMargin = (int) (810.0f * pos_scale);
		fl.leftMargin = (int) (39.0f * pos_scale);

		comment.setLayoutParams(fl);

		parent.addView(comment);

		// The delete button appears only when an existing entry is being edited.
		if (timeline_id != -1) {

			org = BitmapFactory.decodeResource(resource,
					R.drawable.timeline_edit_delete);
			if (root.getIMAGE_SCALE() != 1.0f) {
				org = CommonMethod.img_resize(org, org.getWidth()
						* root.getIMAGE_SCALE(), org.getHeight()
						* root.getIMAGE_SCALE());
			}

			ImageButton btn_delete = new ImageButton(getActivity());
			btn_delete.setImageBitmap(org);

			btn_delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Clearing isAdd before sending the remove event means the next getUpdate
					// returns false again and slot taps work.
					isAdd = false;

					listener.send_event(TAG, "timeline_edit_remove", null);
				}
			});

			fl = new FrameLayout.LayoutParams(org.getWidth(), org.getHeight());

			fl.gravity = Gravity.TOP;
			fl.topMargin = (int) (970.0f * pos_scale);
			fl.bottomMargin = (int) (10.0f * pos_scale);

			btn_delete.setLayoutParams(fl);

			parent.addView(btn_delete);

		} else {

			fl = new FrameLayout.LayoutParams(
					(int) (root.getDEVICE_WIDTH() * 0.87),
					(int) (root.getDEVICE_WIDTH() * 0.158));

			fl.gravity = Gravity.TOP;
			fl.topMargin = (int) (810.0f * pos_scale);
			fl.leftMargin = (int) (39.0f * pos_scale);

			comment.setLayoutParams(fl);
		}
	}

	private void set_timeline() {

		if (timeline != null) {

			// A single space marks an entry with no comment, the same content getRemoveParam
			// sends, so it is not shown as text.
			if (!timeline.getTimeLine_Comment().equals(" ")) {
				comment.setText(timeline.getTimeLine_Comment());
			}

			// The id is stored in the slot before the request because img_callback finds the slot
			// by comparing with this value. The id string also serves as the request tag.
			if (timeline.getTimeLine_Image00_ID() > 0) {

				update_top_left = timeline.getTimeLine_Image00_ID();

				String idx = String.valueOf(update_top_left);

				img_get.request_data(getActivity(), "id=" + idx, idx);
			}

			if (timeline.getTimeLine_Image01_ID() > 0) {

				update_top_right = timeline.getTimeLine_Image01_ID();

				String idx = String.valueOf(update_top_right);

				img_get.request_data(getActivity(), "id=" + idx, idx);
			}

			if (timeline.getTimeLine_Image02_ID() > 0) {

				update_bottom_left = timeline.getTimeLine_Image02_ID();

				String idx = String.valueOf(update_bottom_left);

				img_get.request_data(getActivity(), "id=" + idx, idx);
			}

			if (timeline.getTimeLine_Image03_ID() > 0) {

				update_bottom_right = timeline.getTimeLine_Image03_ID();

				String idx = String.valueOf(update_bottom_right);

				img_get.request_data(getActivity(), "id=" + idx, idx);
			}
		}
	}

	public void setImage(Bitmap bmp, Uri uri) {

		float scale;

		// Both sides are rescaled by the same factor, device width over bitmap width, to keep the
		// aspect ratio. The height check then runs on the result.
		if (bmp.getWidth() > root.getDEVICE_WIDTH()) {
			scale = root.getDEVICE_WIDTH() / bmp.getWidth();
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * scale,
					bmp.getHeight() * scale);
		}

		if (bmp.getHeight() > root.getDEVICE_HEIGHT()) {
			scale = root.getDEVICE_HEIGHT() / bmp.getHeight();
			bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * scale,
					bmp.getHeight() * scale);
		}

		// With update_img at 0, no slot matches and the bitmap is dropped.
		switch (update_img) {

		case 1:
			// Zero removes the old server id from getUpdateParam, and makes a still-pending
			// download for that old id miss this slot in img_callback.
			update_top_left = 0;
			is_top_left = true;
			img_top_left.setImageBitmap(bmp);
			uri_top_left = uri;
			break;
		case 2:
			update_top_right = 0;
			is_top_right = true;
			img_top_right.setImageBitmap(bmp);
			uri_top_right = uri;
			break;
		case 3:
			update_bottom_left = 0;
			is_bottom_left = true;
			img_bottom_left.setImageBitmap(bmp);
			uri_bottom_left = uri;
			break;
		case 4:
			update_bottom_right = 0;
			is_bottom_right = true;
			img_bottom_right.setImageBitmap(bmp);
			uri_bottom_right = uri;
			break;
		}

		update_img = 0;
	}

	/**
	 * True while at least one picked image still waits for registration.
	 */
	public boolean check_regist() {

		if (is_top_left || is_top_right || is_bottom_left || is_bottom_right) {
			return true;
		}

		return false;
	}

	/**
	 * Fills the first pending slot in the same order that update_uri uses, so each update_uri call
	 * and the next set_regist address the same slot. With top-right and bottom-left pending, the
	 * first pair handles top-right and the second pair handles bottom-left.
	 */
	public void set_regist(int idx) {

		if (is_top_left) {

			update_top_left = idx;
			is_top_left = false;

		} else if (is_top_right) {

			update_top_right = idx;
			is_top_right = false;

		} else if (is_bottom_left) {

			update_bottom_left = idx;
			is_bottom_left = false;

		} else if (is_bottom_right) {

			update_bottom_right = idx;
			is_bottom_right = false;
		}
	}

	public Uri update_uri() {

		if (is_top_left) {
			return uri_top_left;
		} else if (is_top_right) {
			return uri_top_right;
		} else if (is_bottom_left) {
			return uri_bottom_left;
		} else if (is_bottom_right) {
			return uri_bottom_right;
		}

		return null;
	}

	/**
	 * Returns the previous state and sets isAdd to true: the first call gives false and later
	 * calls give true until isAdd is cleared again.
	 */
	public boolean getUpdate() {

		boolean update = isAdd;

		if (!isAdd) {
			isAdd = true;
		}

		return update;
	}

	public String getUpdateParam() {

		String params = "";

		// The date needs at least three "/"-separated parts; fewer makes the indexing below throw.
		String[] date = timeline_date.split("/");

		// Without an id, the string begins with "&users_id=".
		if (timeline_id != -1) {
			params += "id=" + String.valueOf(timeline_id);
		}

		params += "&users_id=" + RootActivityImpl.user_data.getUser_ID();

		params += "&year=" + date[0];
		params += "&month=" + date[1];
		params += "&date=" + date[2];

		String str = comment.getText().toString();

		// An empty comment, a single half-width space or a single full-width space gives "". isAdd
		// is cleared so slots can be tapped again and the next getUpdate returns false.
		if (str.isEmpty() || str.length() == 0) {

			Log.d(TAG, "content empty");

			isAdd = false;

			return "";

		} else {

			if (str.equals(" ") || str.equals("　")) {

				Log.d(TAG, "content empty");

				isAdd = false;

				return "";

			} else {

				// The comment text is URL-encoded, so reserved characters such as & = % stay in
				// the comment.
				params += "&content=" + Uri.encode(str);

				// Slots at -1 (no image) or 0 (picked but not registered) are left out of the
				// parameters.
				if (update_top_left > 0) {
					params += "&image1_id="
							+ String.valueOf(update_top_left);
				}

				if (update_top_right > 0) {
					params += "&image2_id="
							+ String.valueOf(update_top_right);
				}

				if (update_bottom_left > 0) {
					params += "&image3_id="
							+ String.valueOf(update_bottom_left);
				}

				if (update_bottom_right > 0) {
					params += "&image4_id="
							+ String.valueOf(update_bottom_right);
				}
			}
		}

		return params;
	}

	public String getRemoveParam() {

		String params = "";

		String[] date = timeline_date.split("/");

		if (timeline_id != -1) {
			params += "id=" + String.valueOf(timeline_id);
		}

		params += "&users_id=" + RootActivityImpl.user_data.getUser_ID();

		params += "&year=" + date[0];
		params += "&month=" + date[1];
		params += "&date=" + date[2];

		// The blank marker goes out unencoded, unlike the edited comment in getUpdateParam.
		String str = " ";

		params += "&content=" + str;

		// Fixed image values: -1 for the first image and 0 for the other three.
		params += "&image1_id=-1";
		params += "&image2_id=0";
		params += "&image3_id=0";
		params += "&image4_id=0";

		return params;
	}

	@Override
	public void img_callback(final Bitmap bmp, final String info) {

		// A maintenance notice is forwarded as an event and no slot is touched.
		if (info.equals("maintenance")) {

			listener.send_event(TAG, "maintenance", null);

		} else {

			// The view update is posted to the main looper, because Android views may only be
			// changed on the main thread.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {

					// Every tag other than "maintenance" must be a numeric id; any other text
					// makes Integer.valueOf throw.
					int idx = Integer.valueOf(info);

					// Only the first slot in top-left, top-right, bottom-left, bottom-right order
					// whose id matches gets the bitmap, and a slot reset to 0 by setImage never
					// matches.
					if (update_top_left == idx) {

						img_top_left.setImageBitmap(bmp);
						img_top_left.invalidate();

					} else if (update_top_right == idx) {

						img_top_right.setImageBitmap(bmp);
						img_top_right.invalidate();

					} else if (update_bottom_left == idx) {

						img_bottom_left.setImageBitmap(bmp);
						img_bottom_left.invalidate();

					} else if (update_bottom_right == idx) {

						img_bottom_right.setImageBitmap(bmp);
						img_bottom_right.invalidate();
					}
				}
			});
		}
	}
}
