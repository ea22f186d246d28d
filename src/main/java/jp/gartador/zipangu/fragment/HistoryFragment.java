/*
 * Builds and runs a month calendar screen: a grid of 6 rows by 7 columns (42 day cells) for the
 * month held in cal, a marker on today, a movable selection marker, reserve and timeline marks
 * drawn from the root activity's lists, and a panel showing one upcoming reserve. onCreateView
 * inflates the layout once and starts a thread that waits briefly and then posts do_layout,
 * set_calendar and set_mark to the main thread. When the view is reused, it only reruns
 * set_calendar, set_mark and set_reserve_txt. set_calendar needs the views that do_layout creates,
 * and every month change runs set_calendar and then set_mark. The selected cell is turned into a
 * real date by cell_date, and set_selected_date finds that day's reserve and timeline ids, which
 * the reserve button and call_timeline_edit pass to other pages.
 */
package jp.gartador.zipangu.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.RootActivityImpl;
import jp.gartador.zipangu.common.fragment.AbstractCommonFragment;
import jp.gartador.zipangu.common.method.CommonMethod;
import jp.gartador.zipangu.data.ReserveDataList;
import jp.gartador.zipangu.data.TimeLineDataList;

public class HistoryFragment extends AbstractCommonFragment implements Runnable {
    /**
     * The root's window scale times its image scale. Design-unit offsets such as 125 or 694 are
     * multiplied by it to get pixel positions on this device.
     */
    float pos_scale;
    Resources resource;
    Calendar cal = Calendar.getInstance();
    TextView date_text;
    /**
     * Holds the 42 day cells in row-major order, index = row * 7 + column, with row 0..5 and
     * column 0..6. do_layout fills it and set_calendar relabels it.
     */
    ArrayList<TextView> day_txt = new ArrayList<TextView>();
    RootActivityImpl root;

    /**
     * Row and column of the currently selected cell, or -1 when nothing is selected.
     * set_selected_date sets them. set_calendar clears them, and so does tapping the same cell
     * again.
     */
    int pre_selected_column = -1;
    int pre_selected_row = -1;
    int selected_column = -1;
    int selected_row = -1;

    /**
     * Today's cell. set_calendar sets it only when the shown month is the current month and leaves
     * it at -1 otherwise. The touch handler uses it to give today's text white again when the
     * selection moves away.
     */
    int today_row = -1;
    int today_column = -1;

    //選択日
    String selected_date = "";

    //選択日のリザーブID
    int selected_reserve = -1;
    /**
     * Id of the timeline entry on the selected day, or -1 when there is none. call_timeline_edit
     * sends it as TIMELINE_ID.
     */
    int selected_timeline = -1;

    /**
     * today_on marks today's cell and selected_on marks the selected one. Both sit above
     * calendar_bg in the frame and are moved by giving them new layout params.
     */
    ImageView today_on;
    ImageView selected_on;
    ImageView calendar_bg;

    TextView reserve_date;
    TextView reserve_time;
    TextView reserve_comment;
    ImageView reserve_label;

    /**
     * Kept across onCreateView calls so the calendar is built only once. onDestroy drops it, and
     * the posted task in run checks for that.
     */
    RelativeLayout root_view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = "HistoryFragment";
        // Casts the host activity to RootActivityImpl. Its scales, device width, data lists and
        // navigation are used throughout.
        root = (RootActivityImpl) getActivity();
        resource = getActivity().getResources();
        pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();

        //スピナー表示制御
        root.show_spinner(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A kept view is first detached from its old parent, because a view can have only one
        // parent. The cells, marks and reserve panel are then refreshed from cal and the root's
        // current lists.
        if (root_view != null) {
            ViewGroup parent = (ViewGroup) root_view.getParent();
            if (parent != null) {
                parent.removeView(root_view);
            }
            // The selection highlight is hidden on return, and set_calendar clears the selected
            // cell.
            if(selected_on != null) {selected_on.setVisibility(View.INVISIBLE);}
            // Needs the views that do_layout makes, which the delayed task in run creates on first
            // display.
            set_calendar();
            set_mark();
            set_reserve_txt();
        }
        else if (savedInstanceState == null || root_view == null) {
            // Only the bare layout is inflated here. The calendar views are added in code later by
            // the task that run posts.
            root_view = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_history, null);
            root_view.setBackgroundColor(Color.WHITE);

            // run sleeps on this worker thread and then posts the layout work to the main thread,
            // so the view returns at once while the spinner from onCreate stays shown.
            Thread handler_thread = new Thread(this);
            handler_thread.start();
        }
        return root_view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        if (root != null) {
            //前画面情報設定
            root.move_end();
            // Tells the root that this is the current screen and sets up its navigation bar and
            // footer each time the screen becomes visible.
            root.pre_fragment = 3;

            //フラグメントナビゲーション
            if (root.fragment_navigation != null) {
                Log.d (TAG, "set_fragment");
                root.fragment_navigation.set_left(0);
                root.fragment_navigation.set_left_action(0);
                root.fragment_navigation.set_right(1);
                root.fragment_navigation.set_right_action(1);
            }

            if (root.fragment_footer != null) {
                root.fragment_footer.reset_state();

                //フッター表示制御
                root.show_footer(true);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Clearing day_txt and root_view lets a delayed task from run see that the fragment is
        // gone.
        if (day_txt != null) {
            day_txt.clear();
            day_txt = null;
        }

        if (root_view != null) {
            root_view.removeAllViews();
            root_view = null;
        }

        super.onDestroy();
    }


    @Override
    public void run() {
        try {
            // The 400 ms wait delays building the calendar. If the sleep throws, the exception is
            // printed, nothing is posted, and the spinner is not hidden here.
            Thread.sleep(400);
            // Views must be changed on the main thread, so the rest of the work goes through a
            // Handler on the main looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // root_view is null after onDestroy, and getActivity is null once the fragment
                    // is detached. In either case the task only hides the spinner.
                    if (root_view == null || getActivity() == null) { root.show_spinner(false); return; }    //待機中にページが閉じられた
                    // onDestroy sets day_txt to null, so a new list is created before do_layout
                    // fills it.
                    if (day_txt == null) {
                        day_txt = new ArrayList<>();
                    }
                    // The order matters. do_layout creates the cells and markers, set_calendar
                    // labels them and selects today, and set_mark places marks on the labelled
                    // grid.
                    do_layout();
                    set_calendar();
                    set_mark();

                    //スピナー表示制御
                    root.show_spinner(false);

                    //GA(Google Analytics)
                    root.send_ga_screen(getActivity().getString(R.string.ga_history));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Creates every calendar view in code inside history_frame and positions each one with
     * FrameLayout margins in design units times pos_scale. It also wires the month arrows, the
     * grid touch handler and the two page buttons.
     */
    private void do_layout() {
        ScrollView scroll = (ScrollView) root_view.findViewById(R.id.scrollView1);
        FrameLayout layout = (FrameLayout) scroll.findViewById(R.id.history_frame);

        //カレンダー背景
        Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.history_calendar_bg);
        // Bitmaps are resized only when the image scale is not 1. The requested size is the
        // decoded size times the scale, so a 100 px wide image at scale 1.5 asks for 150 px.
        if (root.getIMAGE_SCALE() != 1) {
            bmp = CommonMethod.img_resize(bmp, (bmp.getWidth() * root.getIMAGE_SCALE()), (bmp.getHeight() * root.getIMAGE_SCALE()));
        }
        // Recomputes the same value as the field, for use in this method.
        float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();

        calendar_bg = new ImageView(getActivity());
        calendar_bg.setImageBitmap(bmp);
        // The background is laid out at its bitmap size, and its touch listener maps touches on it
        // to grid cells.
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
        calendar_bg.setLayoutParams(fl);
        layout.addView(calendar_bg);

        //日付テキスト
        date_text = new TextView(getActivity());
        date_text.setTextSize(20 * root.getIMAGE_SCALE());
        date_text.setGravity(Gravity.CENTER_HORIZONTAL);
        date_text.setTextColor(Color.rgb(114,105,58));

        FrameLayout.LayoutParams fl2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        fl2.gravity = Gravity.TOP;
        // The month title spans the full width, is centred, and sits 18 design units from the top.
        // set_calendar sets its text.
        fl2.topMargin = (int) (18 * pos_scale);
        date_text.setLayoutParams(fl2);
        layout.addView(date_text);


        //左矢印

        bmp = BitmapFactory.decodeResource(resource, R.drawable.history_calendar_arrow_left);
        Log.d(TAG,"img width : "+ String.valueOf(bmp.getWidth()) + " height : " + String.valueOf(bmp.getHeight()));
        if (root.getIMAGE_SCALE() != 1) {
            bmp = CommonMethod.img_resize(bmp, (bmp.getWidth() * root.getIMAGE_SCALE()), (bmp.getHeight() * root.getIMAGE_SCALE()));
        }

        // The left arrow sits at the left edge, and tapping it calls pre_month. Removing its
        // background leaves only the bitmap visible.
        ImageButton button = new ImageButton(getActivity());
        button.setImageBitmap(bmp);
        // setBackground exists from API 16 (JELLY_BEAN). Older devices use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackgroundDrawable(null);
        } else {
            button.setBackground(null);
        }

        FrameLayout.LayoutParams fl3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        fl3.gravity = Gravity.TOP;
        fl3.topMargin = (int) (10 * pos_scale);
        button.setLayoutParams(fl3);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pre_month();
            }
        });
        layout.addView(button);

        //右矢印
        bmp = BitmapFactory.decodeResource(resource, R.drawable.history_calendar_arrow_right);
        if (root.getIMAGE_SCALE() != 1) {
            bmp = CommonMethod.img_resize(bmp, (bmp.getWidth() * root.getIMAGE_SCALE()), (bmp.getHeight() * root.getIMAGE_SCALE()));
        }

        button = new ImageButton(getActivity());
        button.setImageBitmap(bmp);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackgroundDrawable(null);
        } else {
            button.setBackground(null);
        }

        FrameLayout.LayoutParams fl4 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        fl4.gravity = Gravity.TOP;
        fl4.topMargin = (int) (10 * pos_scale);
        // The right arrow is placed 565 design units from the left and calls next_month.
        fl4.leftMargin = (int) (565 * pos_scale);
        button.setLayoutParams(fl4);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_month();
            }
        });
        layout.addView(button);

        //当日丸
        bmp = BitmapFactory.decodeResource(resource, R.drawable.history_calendar_today);
        Log.d(TAG,"img width : "+ String.valueOf(bmp.getWidth()) + " height : " + String.valueOf(bmp.getHeight()));
        if (root.getIMAGE_SCALE() != 1) {
            bmp = CommonMethod.img_resize(bmp, (bmp.getWidth() * root.getIMAGE_SCALE()), (bmp.getHeight() * root.getIMAGE_SCALE()));
        }

        // No layout params are set here. set_calendar gives today_on its size and cell position
        // when today is in the shown month.
        today_on = new ImageView(getActivity());
        today_on.setImageBitmap(bmp);
        layout.addView(today_on);

        //選択丸
        bmp = BitmapFactory.decodeResource(resource, R.drawable.history_calendar_selected);
        if (root.getIMAGE_SCALE() != 1) {
            bmp = CommonMethod.img_resize(bmp, (bmp.getWidth() * root.getIMAGE_SCALE()), (bmp.getHeight() * root.getIMAGE_SCALE()));
        }

        selected_on = new ImageView(getActivity());
        selected_on.setImageBitmap(bmp);
        // The marker is one seventh of the device width square, the same as a cell. It starts
        // hidden at the top row until a cell is chosen.
        FrameLayout.LayoutParams fl6 = new FrameLayout.LayoutParams((int) (root.getDEVICE_WIDTH() / 7.0f), (int) (root.getDEVICE_WIDTH() / 7.0f));
        fl6.gravity = Gravity.TOP;
        fl6.topMargin = (int) (126 * pos_scale);
        selected_on.setLayoutParams(fl6);
        selected_on.setVisibility(View.INVISIBLE);
        layout.addView(selected_on);

        //カレンダータッチイベント
        calendar_bg.setOnTouchListener(new View.OnTouchListener() {
            // Maps the touch point on the background to a grid cell, then moves, toggles or hides
            // the selection. The action type is not checked, so every event the listener receives
            // is handled the same way.
            public boolean onTouch(View v, MotionEvent event) {
                float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();

                // With a device width of 700, a cell is 100 px wide, so a touch at x = 250 gives
                // column 2.
                int column = (int) (event.getX() / (root.getDEVICE_WIDTH() / 7.0f));
                // The grid starts 125 design units down, so at pos_scale 1 a touch at y = 380
                // gives (380 - 125) / 100 = 2. The int cast truncates toward zero, so a touch less
                // than one cell above the grid also gives row 0. That is why the raw offset is
                // checked for a negative value as well.
                int row = (int) ((event.getY() - (125 * pos_scale)) / (root.getDEVICE_WIDTH() / 7.0f));

                //行が範囲以上の場合は終了
                if(row > 5) {
                    // Touches below row 5 or above the grid leave the current selection and its
                    // marker unchanged.
                    column = pre_selected_column;
                    row = pre_selected_row;
                }
                else if(row < 0) {
                    column = pre_selected_column;
                    row = pre_selected_row;
                }
                else if(event.getY() - (125 * pos_scale) < 0) {
                    column = pre_selected_column;
                    row = pre_selected_row;
                }
                else {
                    // Otherwise the selection marker moves to the touched cell. Cells are spaced
                    // 92 design units apart in both directions, starting 126 units from the top.
                    FrameLayout.LayoutParams fl7 = new FrameLayout.LayoutParams((int) (root.getDEVICE_WIDTH() / 7.0f), (int) (root.getDEVICE_WIDTH() / 7.0f));
                    fl7.gravity = Gravity.TOP;
                    fl7.topMargin = (int) (126 * pos_scale + row * 92 * pos_scale);
                    fl7.leftMargin = (int) (column * 92 * pos_scale);
                    selected_on.setLayoutParams(fl7);

                    //選択状態をもとに戻す
                    if (pre_selected_column + (pre_selected_row * 7) < 42 && pre_selected_column + (pre_selected_row * 7) >= 0) {
                        // Restores the text colour of the previous selection, which was made
                        // white. This happens only when its index lies in 0..41, so it is skipped
                        // while nothing is selected.
                        TextView date_txt = day_txt.get(pre_selected_column + (pre_selected_row * 7));
                        String day = date_txt.getText().toString();

                        // Today keeps white text. Cells in rows 4 and 5 showing 14 or less, and
                        // cells in rows 0 and 1 showing more than 14, belong to the next or
                        // previous month and turn grey again. All other cells get the normal
                        // colour.
                        if (today_column == pre_selected_column && today_row == pre_selected_row) {
                            date_txt.setTextColor(Color.WHITE);
                        } else if (pre_selected_row >= 4 && Integer.valueOf(day) <= 14) {
                            date_txt.setTextColor(Color.LTGRAY);
                        } else if (pre_selected_row < 2 && Integer.valueOf(day) > 14) {
                            date_txt.setTextColor(Color.LTGRAY);
                        } else {
                            date_txt.setTextColor(Color.rgb(114, 105, 58));
                        }
                    }

                    //同じ列、同じ行が選択された場合
                    if(column == pre_selected_column && row == pre_selected_row) {
                        // Touching the selected cell again turns the selection off and hides the
                        // marker.
                        selected_on.setVisibility(View.INVISIBLE);

                        pre_selected_column = -1;
                        pre_selected_row = -1;
                    }
                    //配列にない場合
                    else if((row * 7) + column >= day_txt.size()) {
                        // A touch at the right edge can give column 7. At row 5 that is index 42,
                        // past the list, so the marker is hidden and the stored selection is kept.
                        selected_on.setVisibility(View.INVISIBLE);
                    }
                    //列が範囲以上の場合は終了
                    else if((row * 7) + column < 0) {
                        selected_on.setVisibility(View.INVISIBLE);
                    }
                    else {
                        // For a valid new cell, its text turns white, the marker shows, and
                        // set_selected_date stores the cell and looks up its reserve and timeline
                        // ids.
                        TextView date_txt = day_txt.get((row * 7) + column);
                        date_txt.setTextColor(Color.WHITE);

                        selected_on.setVisibility(View.VISIBLE);

                        //選択日を設定
                        set_selected_date(column, row);
                    }
                }
                // The event is not consumed.
                return false;
            }
        });


        //日付テキスト配置
        if(day_txt.size() != 0) {
            // On a rebuild, the old cells are dropped and a fresh list is made before the 42 new
            // cells are added.
            day_txt.clear();
            day_txt = new ArrayList<>();
        }


        // Builds the 42 cells in six rows of seven. set_calendar sets their text later.
        for(int i = 0; i < 42; i++) {
            TextView day = new TextView(getActivity());
            day.setTextSize(20 * root.getIMAGE_SCALE());
            day.setGravity(Gravity.CENTER_HORIZONTAL);
            day.setTextColor(Color.rgb(114,104,58));
            FrameLayout.LayoutParams fl7 = new FrameLayout.LayoutParams((int) (root.getDEVICE_WIDTH() / 7.0f), (int) (root.getDEVICE_WIDTH() / 7.0f));
            fl7.gravity = Gravity.TOP;
            // With 100 px cells, i = 9 is row 1, column 2. Its top is 140 design units plus 100
            // px, and its left is 2 * 100 + 2 = 202, where the extra pixel per column comes from
            // the (i % 7) term.
            fl7.topMargin = (int) (140 * pos_scale + i / 7 * (int) (root.getDEVICE_WIDTH() / 7.0f));
            fl7.leftMargin = i % 7 * (int) (root.getDEVICE_WIDTH() / 7.0f) + (i%7);
            day.setLayoutParams(fl7);
            layout.addView(day);
            day_txt.add(day);
        }

        //リザーブボタン
        bmp = BitmapFactory.decodeResource(resource, R.drawable.history_reserve_button);
        if (root.getIMAGE_SCALE() != 1) {
            bmp = CommonMethod.img_resize(bmp, (bmp.getWidth() * root.getIMAGE_SCALE()), (bmp.getHeight() * root.getIMAGE_SCALE()));
        }

        button = new ImageButton(getActivity());
        button.setImageBitmap(bmp);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackgroundDrawable(null);
        } else {
            button.setBackground(null);
        }
        FrameLayout.LayoutParams fl8 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        fl8.gravity = Gravity.TOP;
        fl8.topMargin = (int) (694 * pos_scale);
        fl8.leftMargin = (int) (10 * pos_scale);
        button.setLayoutParams(fl8);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends RESERVE_DATE and RESERVE_ID to the reserve page through the move_reserve
                // action.
                int year;
                int month;
                int day;
                // With a selected cell, its date comes from cell_date, so a greyed cell gives a day
                // of the adjacent month. Otherwise today's date is used.
                if (pre_selected_column != -1 && pre_selected_row != -1) {
                    Calendar date = cell_date(pre_selected_column, pre_selected_row);
                    year = date.get(Calendar.YEAR);
                    month = date.get(Calendar.MONTH) + 1;
                    day = date.get(Calendar.DATE);

                } else {
                    Calendar calendar = Calendar.getInstance();
                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH) + 1;
                    day = calendar.get(Calendar.DATE);
                }
                // The date text is year/month/day with a 1-based month and no zero padding, so
                // single-digit months and days stay one digit.
                String date = String.valueOf(year) + "/" + String.valueOf(month) + "/" + String.valueOf(day);
                Bundle bundle = new Bundle();
                bundle.putString("RESERVE_DATE", date);
                // Is -1 when the last set_selected_date call matched no reserve, or when
                // set_calendar showed a month other than the current one.
                bundle.putInt("RESERVE_ID", selected_reserve);

                // listener is not declared in this class, so it is inherited. move_page receives
                // this fragment's TAG, an action name and the bundle.
                listener.move_page(TAG, "move_reserve", bundle);
            }
        });

        layout.addView(button);

        //タイムラインボタン
        bmp = BitmapFactory.decodeResource(resource, R.drawable.history_timeline_button);
        if (root.getIMAGE_SCALE() != 1) {
            bmp = CommonMethod.img_resize(bmp, (bmp.getWidth() * root.getIMAGE_SCALE()), (bmp.getHeight() * root.getIMAGE_SCALE()));
        }
        button = new ImageButton(getActivity());
        button.setImageBitmap(bmp);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackgroundDrawable(null);
        } else {
            button.setBackground(null);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the reserve button, this opens the timeline detail page with no
                // arguments.
                listener.move_page(TAG, "move_timeline_detail", null);
            }
        });

        FrameLayout.LayoutParams fl9 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        fl9.gravity = Gravity.TOP;
        fl9.topMargin = (int) (694 * pos_scale);
        // Sits on the same row as the reserve button, 694 design units down and 305 across.
        fl9.leftMargin = (int) (305 * pos_scale);
        button.setLayoutParams(fl9);
        layout.addView(button);


        //リザーブ枠
        bmp = BitmapFactory.decodeResource(resource, R.drawable.history_reserve_frame);
        if (root.getIMAGE_SCALE() != 1) {
            bmp = CommonMethod.img_resize(bmp, (bmp.getWidth() * root.getIMAGE_SCALE()), (bmp.getHeight() * root.getIMAGE_SCALE()));
        }
        ImageView image = new ImageView(getActivity());
        image.setImageBitmap(bmp);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            image.setBackgroundDrawable(null);
        } else {
            image.setBackground(null);
        }

        FrameLayout.LayoutParams fl10 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        fl10.gravity = Gravity.TOP;
        fl10.topMargin = (int) (786 * pos_scale);
        fl10.leftMargin = (int) (30 * pos_scale);
        // FrameLayout includes child margins when it measures itself, so this bottom margin adds
        // 150 design units of space under the frame inside the scroll view.
        fl10.bottomMargin = (int) (150 * pos_scale);
        image.setLayoutParams(fl10);
        layout.addView(image);



        //リザーブ表示
        //RESERVE DATE

        reserve_date = new TextView(getActivity());
        reserve_date.setTextSize(17 * root.getIMAGE_SCALE());
        reserve_date.setGravity(Gravity.RIGHT);
        reserve_date.setTextColor(Color.rgb(74,65,48));
        Typeface font1 = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        reserve_date.setTypeface(font1);

        // The box is right-aligned. Its 58-unit margin plus a width 58 units short of 59% of the
        // device width puts its right edge at 59% of the width, where the date text ends.
        FrameLayout.LayoutParams fl11 = new FrameLayout.LayoutParams((int)(root.getDEVICE_WIDTH() * 0.59 - 58 * pos_scale), FrameLayout.LayoutParams.WRAP_CONTENT);
        fl11.gravity = Gravity.TOP;
        fl11.topMargin = (int) (845 * pos_scale);
        fl11.leftMargin = (int) (58 * pos_scale);
        reserve_date.setLayoutParams(fl11);
        layout.addView(reserve_date);

        //RESERVE TIME

        reserve_time = new TextView(getActivity());
        reserve_time.setTextSize(15 * root.getIMAGE_SCALE());
        reserve_time.setGravity(Gravity.LEFT);
        reserve_time.setTextColor(Color.BLACK);
        // Placeholder text. set_reserve replaces it when a reserve is shown.
        reserve_time.setText("8:00 ～ 12:00");

        FrameLayout.LayoutParams fl12 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        fl12.gravity = Gravity.TOP;
        fl12.topMargin = (int) (850 * pos_scale);
        fl12.leftMargin = (int) (390 * pos_scale);
        reserve_time.setLayoutParams(fl12);
        layout.addView(reserve_time);

        //RESERVE COMMENT

        reserve_comment = new TextView(getActivity());
        reserve_comment.setTextSize(12 * root.getIMAGE_SCALE());
        reserve_comment.setGravity(Gravity.CENTER_HORIZONTAL);
        reserve_comment.setTextColor(Color.LTGRAY);
        // Placeholder text. set_reserve leaves the text unchanged for an empty comment, so this or
        // an earlier comment can stay.
        reserve_comment.setText("～");

        FrameLayout.LayoutParams fl13 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (50 * root.getIMAGE_SCALE()));
        fl13.gravity = Gravity.TOP;
        fl13.topMargin = (int) (890 * pos_scale);
        reserve_comment.setLayoutParams(fl13);
        layout.addView(reserve_comment);

        //リザーブ無い場合ラベル
        bmp = BitmapFactory.decodeResource(resource, R.drawable.history_reserve_label);
        if (root.getIMAGE_SCALE() != 1) {
            bmp = CommonMethod.img_resize(bmp, (bmp.getWidth() * root.getIMAGE_SCALE()), (bmp.getHeight() * root.getIMAGE_SCALE()));
        }

        // set_reserve shows this only when no upcoming reserve is found.
        reserve_label = new ImageView(getActivity());
        reserve_label.setImageBitmap(bmp);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            reserve_label.setBackgroundDrawable(null);
        } else {
            reserve_label.setBackground(null);
        }

        FrameLayout.LayoutParams fl5 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        fl5.gravity = Gravity.TOP;
        fl5.topMargin = (int) (860 * pos_scale);
        fl5.leftMargin = (int) (275 * pos_scale);
        reserve_label.setLayoutParams(fl5);
        layout.addView(reserve_label);

        // Fills the reserve panel now that its views exist.
        set_reserve_txt();

    }

    /**
     * Relabels every cell for the month in cal and moves the today marker. It clears the
     * selection, then selects today if today is in the shown month. It also sets cal's day to 1,
     * which pre_month and next_month rely on.
     */
    private void set_calendar() {
        today_row = -1;
        today_column = -1;
        today_on.setVisibility(View.INVISIBLE);

        //選択を解除（セルの日付は表示月で変わるため）
        selected_on.setVisibility(View.INVISIBLE);
        pre_selected_column = -1;
        pre_selected_row = -1;
        selected_reserve = -1;
        selected_timeline = -1;

        //月の1日を取得
        cal.set(Calendar.DATE, 1);

        //先月の最後の日を取得
        Calendar pre_month = (Calendar) cal.clone();
        // cal is now on the 1st, so the clone stepped back one month lands in the previous month.
        // pre_max is that month's last day, used for the grey leading cells.
        pre_month.add(Calendar.MONTH, -1);
        int pre_max = pre_month.getActualMaximum(Calendar.DATE);

        //表示月が今月の場合は今日の日付を取得
        Calendar now_month = Calendar.getInstance();
        // Holds today's day number if the shown month is the current month, or -1 otherwise, so no
        // cell can match it.
        int now_max = -1;
        if(cal.get(Calendar.YEAR) == now_month.get(Calendar.YEAR) && cal.get(Calendar.MONTH) == now_month.get(Calendar.MONTH)) {
            now_max = now_month.get(Calendar.DATE);
        }

        //年月設定
        date_text.setText(String.format("%d年 %d月", cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH) + 1)));

        //今月の最大日
        int max = cal.getActualMaximum(Calendar.DATE);
        //1日開始のための日設定
        int weekday = cal.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so date starts at 1 - weekday and d =
        // date + 1 reaches 1 in the column of the 1st. A month starting on Sunday has no leading
        // cells, and one starting on Wednesday has three.
        int date = -weekday + 1;

        String mes_log = String.format("lastmax %d day %d", pre_max, date);
        Log.v("Weekday", mes_log);

        int day_size = day_txt.size();
        for(int i = 0; i < day_size; i++) {
            TextView txt = day_txt.get(i);

            int d = date + 1;
            if(date < 0) {
                // Leading cells: with a Wednesday start and a 30-day previous month, cells 0..2
                // have d = -2, -1 and 0, and show 28, 29 and 30 in grey.
                txt.setText(String.valueOf(pre_max + d));
                txt.setTextColor(Color.LTGRAY);
            }
            else if(d > max) {
                // Trailing cells: in a 31-day month, d = 32 shows 1 in grey, and so on to the last
                // of the 42 cells.
                txt.setText(String.valueOf(d - max));
                txt.setTextColor(Color.LTGRAY);
            }
            else if(d == now_max) {
                // Today is tested only after the two grey cases, so a grey cell from another month
                // that has today's number is never marked.
                today_on.setVisibility(View.VISIBLE);

                // date + weekday - 1 equals the loop index i, so row = i / 7 and column = i % 7.
                int row = (date + weekday - 1) / 7;
                int column = (date + weekday - 1) % 7;
                today_row = row;
                today_column = column;

                float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();

                FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int) (root.getDEVICE_WIDTH() / 7.0f), (int) (root.getDEVICE_WIDTH() / 7.0f));
                fl.gravity = Gravity.TOP;
                // Uses the same grid as the selection marker: a top of 126 and a step of 92 design
                // units.
                fl.topMargin = (int) (126 * pos_scale + row * 92 * pos_scale);
                fl.leftMargin = (int) (column * 92 * pos_scale);
                today_on.setLayoutParams(fl);

                txt.setText(String.valueOf(d));
                txt.setTextColor(Color.WHITE);

                // The selection was cleared above, so today is selected whenever it is in the
                // shown month. The call after the loop selects it again.
                if(pre_selected_column == -1 && pre_selected_row == -1) {
                    //当日を選択
                    set_selected_date(column, row);
                }
            }
            else {
                txt.setText(String.valueOf(d));
                txt.setTextColor(Color.rgb(114, 105, 58));
            }
            date++;
        }

        // This runs whenever the shown month is the current month. The selection was cleared
        // above, so it only sets today's reserve and timeline ids again.
        if (today_column != -1 && today_row != -1) {
            set_selected_date(today_column, today_row);
        }
    }

    private void pre_month() {
        // Calendar is lenient by default, so month -1 rolls back into December of the previous
        // year. cal's day is already 1, so the step never spills into another month.
        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - 1);
        set_calendar();
        set_mark();
    }

    private void next_month() {
        // Month 12 rolls forward into January of the next year in the same way.
        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
        set_calendar();
        set_mark();
    }

    /**
     * Hides every mark, then shows one for each reserve and timeline entry dated in the shown
     * month, creating a mark view the first time a cell index needs one. Finally it spaces out the
     * cells that carry both kinds of mark.
     */
    private void set_mark() {
        ScrollView scroll = (ScrollView) root_view.findViewById(R.id.scrollView1);
        FrameLayout layout = (FrameLayout) scroll.findViewById(R.id.history_frame);

        //マーク非表示
        for(int i = 0; i < 42; i++) {
            // Mark views are found by tags such as reserve_12 or timeline_12 and reused across
            // months. They are hidden here but never removed.
            ImageView mark = (ImageView) layout.findViewWithTag("reserve_" + String.valueOf(i));
            if(mark != null) {
                mark.setVisibility(View.INVISIBLE);
            }

            ImageView t_mark = (ImageView) layout.findViewWithTag("timeline_" + String.valueOf(i));
            if(t_mark != null) {
                t_mark.setVisibility(View.INVISIBLE);
            }
        }


        if (root.reserve_list.getReserve_Data() != null && root.reserve_list.getReserve_Data().size() != 0) {
            for (ReserveDataList.ReserveData data : root.reserve_list.getReserve_Data()) {
                // Deleted reserves, reserves with no start date and reserves whose comment is a
                // single space get no mark.
                if (!data.getReserve_Delete() &&
                        data.getReserve_Date_Start() != null &&
                        !data.getReserve_Comment().equals(" ")
                        ) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM");
                    String month = format.format(data.getReserve_Date_Start());

                    //年月取得
                    String h_comp_year = String.format("%1$02d", cal.get(Calendar.YEAR));
                    // Both sides are yyyy/MM text. %02d pads cal's 1-based month to two digits so
                    // it matches SimpleDateFormat's MM.
                    String h_comp_month = String.format("%1$02d", cal.get(Calendar.MONTH) + 1);
                    String h_comp = h_comp_year + "/" + h_comp_month;

                    format = new SimpleDateFormat("yyyy/MM/dd");
                    String [] date_parts = format.format(data.getReserve_Date_Start()).split("/");

                    if(h_comp.equals(month)){

                        //月始まりの調整
                        cal.set(Calendar.DATE, 1);
                        int weekday = cal.get(Calendar.DAY_OF_WEEK);
                        weekday = weekday - 1;

                        // Cell index = (weekday of the 1st - 1) + day - 1. For a month starting on
                        // Wednesday, weekday 4 becomes 3, and day 10 gives index 12 (row 1, column
                        // 5), the cell set_calendar labelled 10. Setting cal to the 1st again
                        // changes nothing after set_calendar.
                        String lblName = "reserve_" + String.valueOf(weekday + Integer.valueOf(date_parts[2]) - 1);
                        ImageView mark = (ImageView) layout.findViewWithTag(lblName);
                        // Several reserves on the same day share one mark.
                        if(mark != null) {
                            mark.setVisibility(View.VISIBLE);
                        } else {
                            //マーク追加
                            int day = weekday + Integer.valueOf(date_parts[2]) - 1;
                            add_mark(day, true);
                        }

                    }
                }
            }
        }

        if (root.timeline_list.getTimeline_Data() != null && root.timeline_list.getTimeline_Data().size() != 0) {
            String install = resource.getString(R.string.install_mes);

            for (TimeLineDataList.TimeLineData data : root.timeline_list.getTimeline_Data()) {
                // A timeline entry needs a date, an image id other than -1, and a comment
                // different from the install_mes string.
                if (data.getTimeLine_Date() != null &&
                        data.getTimeLine_Image00_ID() != -1 &&
                        !data.getTimeLine_Comment().equals(install)
                        ) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM");
                    String month = format.format(data.getTimeLine_Date());

                    String h_comp_year = String.format("%1$02d", cal.get(Calendar.YEAR));
                    String h_comp_month = String.format("%1$02d", cal.get(Calendar.MONTH) + 1);

                    String h_comp = h_comp_year + "/" + h_comp_month;

                    format = new SimpleDateFormat("yyyy/MM/dd");
                    String [] date_parts = format.format(data.getTimeLine_Date()).split("/");

                    if(h_comp.equals(month)){

                        //月始まりの調整
                        cal.set(Calendar.DATE, 1);
                        int weekday = cal.get(Calendar.DAY_OF_WEEK);
                        weekday = weekday - 1;

                        String lblName = "timeline_" + String.valueOf(weekday + Integer.valueOf(date_parts[2]) - 1);
                        ImageView mark = (ImageView) layout.findViewWithTag(lblName);
                        if(mark != null) {
                            mark.setVisibility(View.VISIBLE);
                        } else {
                            //マーク追加
                            int day = weekday + Integer.valueOf(date_parts[2]) - 1;
                            add_mark(day, false);
                        }

                    }
                }
            }
        }

        // For each cell that has both mark views: if both are visible, the reserve mark goes at
        // 0.2 and the timeline mark at 0.6 of the cell width. Otherwise both go to the centred 0.4
        // position. Both kinds get a one-thirty-second size here. Cells with only one kind of mark
        // keep the position from add_mark.
        for(int i = 0; i < 42; i++) {
            ImageView reserve = (ImageView) layout.findViewWithTag("reserve_" + String.valueOf(i));
            ImageView timeline = (ImageView) layout.findViewWithTag("timeline_" + String.valueOf(i));

            if (reserve != null && timeline != null) {
                if (reserve.getVisibility() == View.VISIBLE && timeline.getVisibility() == View.VISIBLE) {
                    FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int) (root.getDEVICE_WIDTH() / 32.0f), (int) (root.getDEVICE_WIDTH() / 32.0f));

                    fl.gravity = Gravity.TOP;

                    // Marks sit 0.58 of a cell below the top of their cell, under the day number.
                    fl.topMargin = (int) (140 * pos_scale + i / 7 * (int) (root.getDEVICE_WIDTH() / 7.0f) + (int)(root.getDEVICE_WIDTH() / 7.0f)*0.58);
                    fl.leftMargin = (int) (i % 7 * (int) (root.getDEVICE_WIDTH() / 7.0f) + i % 7 + (int)(root.getDEVICE_WIDTH()/7.0f)*0.2);

                    reserve.setLayoutParams(fl);

                    FrameLayout.LayoutParams fl2 = new FrameLayout.LayoutParams((int) (root.getDEVICE_WIDTH() / 32.0f), (int) (root.getDEVICE_WIDTH() / 32.0f));
                    fl2.gravity = Gravity.TOP;

                    fl2.topMargin = (int) (140 * pos_scale + i / 7 * (int) (root.getDEVICE_WIDTH() / 7.0f) + (int)(root.getDEVICE_WIDTH() / 7.0f)*0.58);
                    fl2.leftMargin = (int) (i % 7 * (int) (root.getDEVICE_WIDTH() / 7.0f) + i % 7 + (int)(root.getDEVICE_WIDTH()/7.0f)*0.6);
                    timeline.setLayoutParams(fl2);
                } else {
                    FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int) (root.getDEVICE_WIDTH() / 32.0f), (int) (root.getDEVICE_WIDTH() / 32.0f));
                    fl.gravity = Gravity.TOP;

                    fl.topMargin = (int) (140 * pos_scale + i / 7 * (int) (root.getDEVICE_WIDTH() / 7.0f) + (int)(root.getDEVICE_WIDTH()/7.0f)*0.58);
                    fl.leftMargin = (int) (i % 7 * (int) (root.getDEVICE_WIDTH() / 7.0f) + i % 7 + (int)(root.getDEVICE_WIDTH()/7.0f) * 0.4);
                    reserve.setLayoutParams(fl);
                    // The same params object is shared by both views.
                    timeline.setLayoutParams(fl);

                }
            }
        }

    }

    //マーク追加
    private void add_mark(int date, boolean reserve) {
        // Creates one mark, a reserve mark when reserve is true and a timeline mark otherwise, for
        // cell index date. It adds the mark to the frame with a tag so set_mark can find it later.
        ScrollView scroll = (ScrollView) root_view.findViewById(R.id.scrollView1);
        FrameLayout layout = (FrameLayout) scroll.findViewById(R.id.history_frame);

        Bitmap bmp;

        if (reserve) {
            bmp = BitmapFactory.decodeResource(resource, R.drawable.calendar_icon_star);
        } else {
            bmp = BitmapFactory.decodeResource(resource, R.drawable.calendar_icon_circle);
        }
        // At image scale 1 the bitmap keeps its decoded size. Otherwise it is asked for a square
        // one thirty-second of the device width.
        if (root.getIMAGE_SCALE() != 1) {
            bmp = CommonMethod.img_resize(bmp, (int) (root.getDEVICE_WIDTH() / 32.0f), (int) (root.getDEVICE_WIDTH() / 32.0f));
        }

        ImageView image = new ImageView(getActivity());
        image.setImageBitmap(bmp);

        FrameLayout.LayoutParams fl = null;
        if (reserve) {
            image.setTag("reserve_" + String.valueOf(date));

            fl = new FrameLayout.LayoutParams((int) (root.getDEVICE_WIDTH() / 32.0f), (int) (root.getDEVICE_WIDTH() / 32.0F));
        } else {
            image.setTag("timeline_" + String.valueOf(date));

            // Timeline marks are laid out smaller than reserve marks: one forty-fifth of the
            // device width instead of one thirty-second.
            fl = new FrameLayout.LayoutParams((int) (root.getDEVICE_WIDTH() / 45.0f), (int) (root.getDEVICE_WIDTH() / 45.0F));
        }

        fl.gravity = Gravity.TOP;

        // The position comes from the cell index as for the day cells (row = date / 7, column =
        // date % 7), moved 0.58 of a cell down and 0.4 across.
        fl.topMargin = (int) (140 * pos_scale + date / 7 * (int) (root.getDEVICE_WIDTH() / 7.0f) + (int)(root.getDEVICE_WIDTH()/7.0f)*0.58);
        fl.leftMargin = (int) (date % 7 * (int) (root.getDEVICE_WIDTH() / 7.0f) + date % 7 + (int)(root.getDEVICE_WIDTH()/7.0f) * 0.4);


        image.setLayoutParams(fl);
        image.setVisibility(View.VISIBLE);
        layout.addView(image);

    }

    //セルの日付（前月・翌月のグレーのセルはその月の日付）
    private Calendar cell_date(int column, int row) {
        // Works on a clone, so cal itself is not changed.
        Calendar date = (Calendar) cal.clone();
        date.set(Calendar.DATE, 1);
        // Steps from the 1st by the cell index minus the column of the 1st. With a Wednesday start
        // that offset is 3, so column 0, row 0 is 3 days before the 1st (the 28th of a 30-day
        // previous month). Column 6, row 5 (index 41) is 38 days after the 1st. add() carries over
        // into the next month and year.
        date.add(Calendar.DATE, (row * 7) + column - (date.get(Calendar.DAY_OF_WEEK) - 1));
        return date;
    }

    //日付選択
    private void set_selected_date(int column, int row) {
        // Stores the cell as the selection and resets both ids before the search, so a day with no
        // entries leaves them at -1.
        selected_reserve = -1;
        selected_timeline = -1;
        pre_selected_column = column;
        pre_selected_row = row;

        // The selection is still stored when no cells exist yet.
        if(day_txt == null || day_txt.size() == 0) { return; }

        // (row, column) must be a cell within 0..41. A greyed cell gives a day of the adjacent
        // month.
        Calendar date = cell_date(column, row);
        // Year and month come from the same Calendar as the day, so a grey cell in the first row
        // of a January grid is matched against December of the previous year.
        String day = String.valueOf(date.get(Calendar.DATE));
        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH) + 1;

        if (root.reserve_list.getReserve_Data() != null &&
                !root.reserve_list.getReserve_Data().isEmpty() &&
                root.reserve_list.getReserve_Data().size() != 0) {
            // The first non-deleted reserve on that day, in list order, wins. The match uses
            // getResreve_Date, while set_mark places reserve marks by getReserve_Date_Start.
            for (ReserveDataList.ReserveData data : root.reserve_list.getReserve_Data()) {
                if(data.getReserve_Delete()) { continue; }

                SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
                // Formatting with yyyy/MM/dd and splitting gives year, month and day strings with
                // leading zeros. Integer.valueOf reads them as plain numbers, so "09" becomes 9.
                String [] date_parts = format.format(data.getResreve_Date()).split("/");

                if (Integer.valueOf(date_parts[0]) == year && Integer.valueOf(date_parts[1]) == month){
                    if(Integer.valueOf(date_parts[2]) == Integer.valueOf(day)) {
                        Log.d(TAG,"Reserve_" + data.getResreve_ID());
                        selected_reserve = data.getResreve_ID();
                        break;
                    }
                    else {
                        Log.d(TAG,"day fa " + day + " "+ date_parts[2]);
                    }
                }
            }
        }

        String install = resource.getString(R.string.timeline_install_txt);

        if (root.timeline_list.getTimeline_Data() != null &&
                !root.timeline_list.getTimeline_Data().isEmpty() &&
                root.timeline_list.getTimeline_Data().size() != 0) {
            for (TimeLineDataList.TimeLineData data : root.timeline_list.getTimeline_Data()) {
                // Entries with no image (id -1) or whose comment equals the timeline_install_txt
                // string are skipped. The first remaining entry on the day wins.
                if(data.getTimeLine_Image00_ID() == -1 ||
                        data.getTimeLine_Comment().equals(install)
                  ) { continue; }

                SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
                String [] date_parts = format.format(data.getTimeLine_Date()).split("/");

                if (Integer.valueOf(date_parts[0]) == year && Integer.valueOf(date_parts[1]) == month){
                    if(Integer.valueOf(day) == Integer.valueOf(date_parts[2])) {
                        selected_timeline = data.getTimeLine_ID();
                        break;
                    }
                }

            }
        }
    }

    /**
     * Shows the first reserve in list order dated today or later, skipping deleted ones and those
     * whose comment is a single space. When none qualifies, it shows the no-reserve label.
     */
    private void set_reserve_txt() {
        reserve_date.setVisibility(View.INVISIBLE);
        reserve_time.setVisibility(View.INVISIBLE);
        reserve_comment.setVisibility(View.INVISIBLE);
        reserve_label.setVisibility(View.INVISIBLE);

        // Compares against the device's current date, not the shown month.
        Calendar now = Calendar.getInstance();
        int now_year = now.get(Calendar.YEAR);
        int now_month = now.get(Calendar.MONTH) + 1;
        int now_day = now.get(Calendar.DATE);


        boolean find_flg = false;

        if (root.reserve_list.getReserve_Data() != null &&
                !root.reserve_list.getReserve_Data().isEmpty() &&
                root.reserve_list.getReserve_Data().size() != 0) {
            for (ReserveDataList.ReserveData data : root.reserve_list.getReserve_Data()) {
                if(data.getReserve_Delete() || data.getReserve_Comment().equals(" ")) { continue; }

                SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
                String [] date_parts = format.format(data.getResreve_Date()).split("/");

                // The tests compare year, then month within an equal year, then day within an
                // equal year and month. Each second test passes only on equality, because the
                // strict test before it failed. A reserve dated today counts as upcoming.
                if(now_year < Integer.valueOf(date_parts[0])) {
                    find_flg = true;
                    set_reserve(data.getReserve_Comment(), data.getReserve_Date_Start(), data.getReserve_Date_End());
                    break;
                } else if(now_year <= Integer.valueOf(date_parts[0])) {
                    if(now_month < Integer.valueOf(date_parts[1])) {
                        find_flg = true;
                        set_reserve(data.getReserve_Comment(), data.getReserve_Date_Start(), data.getReserve_Date_End());
                        break;
                    } else if(now_month <= Integer.valueOf(date_parts[1])){
                        if(now_day <= Integer.valueOf(date_parts[2])) {
                            find_flg = true;
                            set_reserve(data.getReserve_Comment(), data.getReserve_Date_Start(), data.getReserve_Date_End());
                            break;
                        }
                    }
                }
            }
        }

        // Calling set_reserve with a null start shows only the label.
        if(!find_flg) {
            //リザーブなし
            set_reserve(null, null, null);
        }
    }

    /**
     * Hides the whole panel, then either fills date, time and comment from the arguments or shows
     * the no-reserve label.
     */
    private void set_reserve(String comment, Date start, Date end) {
        reserve_date.setVisibility(View.INVISIBLE);
        reserve_time.setVisibility(View.INVISIBLE);
        reserve_comment.setVisibility(View.INVISIBLE);
        reserve_label.setVisibility(View.INVISIBLE);

        // start is tested first, so with (null, null, null) the comment is never used. A comment
        // that is a single space is treated as no reserve.
        if(start != null && !comment.equals(" ") ) {
            reserve_date.setVisibility(View.VISIBLE);
            reserve_time.setVisibility(View.VISIBLE);
            reserve_comment.setVisibility(View.VISIBLE);

            //yyyy年MM月dd日(EEE) HH:mm～HH:mm

            //曜日取得
            Calendar col = Calendar.getInstance();
            // The weekday comes from start in the device's default time zone, through
            // Calendar.getInstance.
            col.setTimeInMillis(start.getTime());
            int weekday = col.get(Calendar.DAY_OF_WEEK);
            String week = CommonMethod.getWeekDay(weekday);
            Log.d(TAG,"week " + week);

            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            String sTime = format.format(start);
            String eTime = "";
            // With no end, the time text is the start time, the separator and nothing after it.
            if (end != null) {
                eTime = format.format(end);
            }

            String year = resource.getString(R.string.date_year);
            String month = resource.getString(R.string.date_month);
            String day = resource.getString(R.string.date_day);

            // The date pattern is built from localized year, month and day suffix resources.
            SimpleDateFormat date_format = new SimpleDateFormat("yyyy" + year + "MM" + month + "dd" + day);
            String form_date = date_format.format(start);

            // The date shows as year, month and day with the resource suffixes and the weekday in
            // brackets. The time range reads HH:mm ～ HH:mm.
            reserve_date.setText(form_date + "(" + week + ")");
            reserve_time.setText(sTime + " ～ " + eTime);

            // An empty comment leaves the view's earlier text in place.
            if(!comment.isEmpty() && !comment.equals("")) {
                reserve_comment.setText(comment);
            }
        } else {
            reserve_label.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Opens the timeline page for the selected cell's date, or for today when nothing is selected,
     * along with the selected day's timeline id. Any exception is caught and printed.
     */
    public void call_timeline_edit() {
        try {
            int year;
            int month;
            int day;
            if (pre_selected_column != -1 && pre_selected_row != -1) {
                Calendar date = cell_date(pre_selected_column, pre_selected_row);
                year = date.get(Calendar.YEAR);
                month = date.get(Calendar.MONTH) + 1;
                day = date.get(Calendar.DATE);

            } else {
                Calendar calendar = Calendar.getInstance();
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH) + 1;
                day = calendar.get(Calendar.DATE);
            }

            // Uses the same unpadded year/month/day text that the reserve button sends.
            String date = String.valueOf(year) + "/" + String.valueOf(month) + "/" + String.valueOf(day);
            Bundle bundle = new Bundle();
            bundle.putString("TIMELINE_DATE", date);
            // Is -1 when set_selected_date found no matching timeline entry, or when nothing has
            // been selected since set_calendar.
            bundle.putInt("TIMELINE_ID", selected_timeline);

            listener.move_page(TAG, "move_timeline", bundle);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
