/*
 * Shows a form for one visit reservation on a given date: a title with the date, start and end
 * buttons that open 24-hour time pickers, a comment field and, for an existing reservation only, a
 * delete button. onCreate reads RESERVE_DATE and RESERVE_ID from the arguments and, for an
 * existing id, loads its times and comment from RootActivityImpl.reserve_list. The view tree is
 * built once and reused when the view is recreated. On resume the header is set to cancel and save
 * and the footer is hidden; the owner then calls getUpdateParam or getRemoveParam to build the
 * request body from the current values.
 */
package jp.gartador.zipangu.fragment;

import android.app.TimePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.RootActivityImpl;
import jp.gartador.zipangu.common.fragment.AbstractCommonFragment;
import jp.gartador.zipangu.data.ReserveDataList.ReserveData;

/********************************************************
 * 内容：
 *   次回来店予定の登録・変更・削除（HistoryFragment の move_reserve から開く）
 *   引数 RESERVE_DATE（yyyy/M/d）、RESERVE_ID（-1 は新規）
 *   保存はヘッダーの右 3、削除は "reserve_remove" で親画面が RESERVE_ADD_REQUEST を送る。
 */
public class ReserveFragment extends AbstractCommonFragment {

    RootActivityImpl root;
    ScrollView root_view;

    String reserve_date;
    int reserve_id;

    //開始・終了時刻（時・分）
    int[] time_start = {12, 0};
    /**
     * Each time array is {hour, minute}. A new reservation starts at 12:00 to 13:00, and the
     * pickers write into these arrays in place.
     */
    int[] time_end = {13, 0};
    String reserve_comment = "";

    Button start_btn;
    Button end_btn;
    EditText comment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = "ReserveFragment";
        root = (RootActivityImpl) getActivity();

        Bundle bundle = getArguments();
        reserve_date = bundle.getString("RESERVE_DATE");
        // -1 when the argument is absent, which marks a new reservation.
        reserve_id = bundle.getInt("RESERVE_ID", -1);

        //登録済みの予定なら時刻とコメントを読み込む
        if (reserve_id != -1) {
            for (ReserveData data : RootActivityImpl.reserve_list.getReserve_Data()) {
                if (data.getResreve_ID() == reserve_id) {
                    set_time(time_start, data.getReserve_Date_Start());
                    set_time(time_end, data.getReserve_Date_End());
                    // A stored comment of a single space counts as empty and leaves the field
                    // blank.
                    if (!data.getReserve_Comment().equals(" ")) {
                        reserve_comment = data.getReserve_Comment();
                    }
                    // The first matching id wins; with no match the default times and empty
                    // comment remain.
                    break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept in a field so typed text survives recreation. A reused view must first
        // leave its old parent, because a view can have only one parent.
        if (root_view == null) {
            root_view = new ScrollView(getActivity());
            root_view.setBackgroundColor(Color.WHITE);
            do_layout();
        } else if (root_view.getParent() != null) {
            ((ViewGroup) root_view.getParent()).removeView(root_view);
        }
        return root_view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (root != null) {
            root.move_end();

            if (root.fragment_navigation != null) {
                //左 キャンセル、右 保存
                root.fragment_navigation.set_left(2);
                root.fragment_navigation.set_left_action(2);
                root.fragment_navigation.set_right(3);
                root.fragment_navigation.set_right_action(3);
            }
            root.show_footer(false);
        }
    }

    private void do_layout() {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Scales the 16 padding by the window scale, for example 32 px at scale 2.0.
        int padding = (int) (16 * root.getWINDOW_SCALE());
        layout.setPadding(padding, padding, padding, padding);
        root_view.addView(layout);

        TextView title = new TextView(getActivity());
        title.setText(getString(R.string.reserve_title) + "\n" + reserve_date);
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setTextColor(Color.rgb(74, 65, 48));
        layout.addView(title);

        start_btn = new Button(getActivity());
        end_btn = new Button(getActivity());
        layout.addView(start_btn);
        layout.addView(end_btn);
        start_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose_time(time_start);
            }
        });
        end_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose_time(time_end);
            }
        });
        // Must run after both buttons exist, because set_time_txt writes to both.
        set_time_txt();

        comment = new EditText(getActivity());
        comment.setHint(R.string.reserve_comment_hint);
        comment.setText(reserve_comment);
        layout.addView(comment);

        //登録済みの予定だけ削除ボタン
        if (reserve_id != -1) {
            Button delete = new Button(getActivity());
            delete.setText(R.string.reserve_delete);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the event to the listener with no data; the removal itself is left
                    // to the receiver.
                    listener.send_event(TAG, "reserve_remove", null);
                }
            });
            layout.addView(delete);
        }
    }

    //時刻の選択
    private void choose_time(final int[] time) {
        new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                // Writes into whichever array was passed in, so one dialog routine serves both
                // start and end.
                time[0] = hour;
                time[1] = minute;
                set_time_txt();
            }
        }, time[0], time[1], true).show();
    }

    private void set_time_txt() {
        start_btn.setText(getString(R.string.reserve_start) + " " + time_txt(time_start));
        end_btn.setText(getString(R.string.reserve_end) + " " + time_txt(time_end));
    }

    private static void set_time(int[] time, Date date) {
        // A null date leaves the default time in place.
        if (date == null) return;
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        time[0] = cal.get(Calendar.HOUR_OF_DAY);
        time[1] = cal.get(Calendar.MINUTE);
    }

    private static String time_txt(int[] time) {
        // Zero-pads both fields, so {9, 5} gives 09:05.
        return String.format("%02d:%02d", time[0], time[1]);
    }

    /**
     * RESERVE_ADD_REQUEST の送信パラメータ（新規は id が空）
     */
    public String getUpdateParam() {
        return getParam(false);
    }

    /**
     * 削除は delete_flag=1 で送る
     */
    public String getRemoveParam() {
        return getParam(true);
    }

    private String getParam(boolean delete) {
        // reserve_date is split on slashes into year, month and day, so it must hold three parts.
        String[] date = reserve_date.split("/");
        // Before the view exists comment is null, so the comment loaded in onCreate is used.
        String text = comment == null ? reserve_comment : comment.getText().toString();
        // A new reservation sends an empty id, and delete_flag is 1 only when called from
        // getRemoveParam.
        return "id=" + (reserve_id == -1 ? "" : String.valueOf(reserve_id))
                + "&users_id=" + RootActivityImpl.user_data.getUser_ID()
                + "&year=" + date[0] + "&month=" + date[1] + "&date=" + date[2]
                + "&start_time=" + time_txt(time_start) + "&end_time=" + time_txt(time_end)
                + "&comment=" + text + "&delete_flag=" + (delete ? "1" : "0");
    }
}
