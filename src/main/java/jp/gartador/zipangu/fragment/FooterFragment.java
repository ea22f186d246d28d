/*
 * Builds a bar of five equal-width tab buttons in code and colours the selected one red with white
 * text. A click hands that tab's TAB_PAGE entry to the host RootActivityImpl's move_page but
 * leaves the highlight alone; only set_selected and reset_state change it. A selection set before
 * the view exists is stored, then painted once onCreateView has built the buttons.
 */
package jp.gartador.zipangu.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.RootActivityImpl;

/********************************************************
 * 内容：
 *   フッター（タブバー）
 *   0:トップ 1:クーポン 2:アクセス 3:会員証 4:設定
 */
public class FooterFragment extends Fragment {

    RootActivityImpl root;
    private final Button[] tabs = new Button[5];
    private int selected = -1;

    private static final int[] TAB_TEXT = {R.string.footer_top, R.string.footer_coupon,
            R.string.footer_access, R.string.footer_member, R.string.footer_setting};
    public static final String[] TAB_PAGE = {"move_top", "move_coupon", "move_access",
            "move_member", "move_setting"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = (RootActivityImpl) getActivity();
        LinearLayout bar = new LinearLayout(getActivity());
        for (int i = 0; i < tabs.length; i++) {
            // A final copy of the index, so each listener keeps its own tab number.
            final int idx = i;
            tabs[i] = new Button(getActivity());
            tabs[i].setText(TAB_TEXT[i]);
            tabs[i].setTextSize(11);
            tabs[i].setSingleLine(true);
            tabs[i].setPadding(0, 0, 0, 0);
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    root.move_page("FooterFragment", TAB_PAGE[idx], -1);
                }
            });
            // Width 0 with weight 1 splits the bar evenly, giving each of the five tabs a fifth.
            bar.addView(tabs[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        update();
        return bar;
    }

    public void set_selected(int idx) {
        selected = idx;
        update();
    }

    public void reset_state() {
        // -1 matches no index, so every tab gets the grey, unselected look.
        set_selected(-1);
    }

    //選択中のタブを色で示す
    private void update() {
        for (int i = 0; i < tabs.length; i++) {
            // Before onCreateView the array holds nulls, so nothing is painted yet and selected is
            // applied later.
            if (tabs[i] == null) return;
            tabs[i].setBackgroundColor(i == selected ? Color.rgb(198, 21, 11) : Color.rgb(240, 240, 240));
            tabs[i].setTextColor(i == selected ? Color.WHITE : Color.rgb(60, 60, 60));
        }
    }
}
