/*
 * Builds the header bar in code: the app name centred on a red background, with one button pinned
 * to the left edge and one to the right. What each button shows (left, right) and what it does
 * (left_action, right_action) are stored apart, so a caller sets both. Only the label setters
 * redraw; the actions are read at click time and passed to RootActivityImpl.navigation_action,
 * with true for the left side. Values set before the view is created are kept and drawn when
 * onCreateView calls update.
 */
package jp.gartador.zipangu.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.RootActivityImpl;

/********************************************************
 * 内容：
 *   ヘッダー（ナビゲーションバー）
 *   set_left/set_right でボタンの表示、set_left_action/set_right_action で押したときの動作を決める。
 *   左 0:なし 1:戻る 2:キャンセル 3:なし(登録中)
 *   右 0:なし 1:日記を書く 2:トップへ 3:保存 4:なし(登録中)
 */
public class NavigationFragment extends Fragment {

    RootActivityImpl root;
    private Button left_btn;
    private Button right_btn;
    /**
     * Label values index LEFT_TEXT and RIGHT_TEXT; 0 hides the button.
     */
    private int left = 0, left_action = 0, right = 0, right_action = 0;

    /**
     * An entry of 0 has no label and hides the button, so left 3 and right 4 show nothing.
     */
    private static final int[] LEFT_TEXT = {0, R.string.navi_back, R.string.navi_cancel, 0};
    private static final int[] RIGHT_TEXT = {0, R.string.navi_timeline, R.string.navi_top, R.string.navi_save, 0};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = (RootActivityImpl) getActivity();
        FrameLayout bar = new FrameLayout(getActivity());
        bar.setBackgroundColor(Color.rgb(198, 21, 11));
        TextView title = new TextView(getActivity());
        title.setText(R.string.app_name);
        title.setTextColor(Color.WHITE);
        bar.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        left_btn = new Button(getActivity());
        right_btn = new Button(getActivity());
        bar.addView(left_btn, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        bar.addView(right_btn, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        left_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // left_action is read on each click, so set_left_action takes effect without a
                // redraw.
                root.navigation_action(true, left_action);
            }
        });
        right_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                root.navigation_action(false, right_action);
            }
        });
        update();
        return bar;
    }

    public void set_left(int id) {
        left = id;
        update();
    }

    public void set_left_action(int id) {
        left_action = id;
    }

    public void set_right(int id) {
        right = id;
        update();
    }

    public void set_right_action(int id) {
        right_action = id;
    }

    //ボタンの表示を更新
    private void update() {
        // Both buttons are created together, so one null check tells whether the view exists yet.
        if (left_btn == null) return;
        // An id past the end of its table, for example left 7, hides the button just as 0 does.
        set_button(left_btn, left < LEFT_TEXT.length ? LEFT_TEXT[left] : 0);
        set_button(right_btn, right < RIGHT_TEXT.length ? RIGHT_TEXT[right] : 0);
    }

    private void set_button(Button btn, int text) {
        if (text == 0) {
            // An invisible view takes no touches, so a hidden side cannot fire its action by
            // tapping.
            btn.setVisibility(View.INVISIBLE);
        } else {
            btn.setText(text);
            btn.setVisibility(View.VISIBLE);
        }
    }
}
