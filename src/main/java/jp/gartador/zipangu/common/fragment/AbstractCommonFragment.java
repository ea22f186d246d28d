package jp.gartador.zipangu.common.fragment;

import android.support.v4.app.Fragment;

/********************************************************
 * 内容：
 *   Fragmentの親
 */
public abstract class AbstractCommonFragment extends Fragment{
    // 保有タグ名
    protected String TAG;

    /*****************************************************
     * 親画面との連携
     */
    protected OnCommonFragmentCallbackListener listener;
    public interface OnCommonFragmentCallbackListener {
        void move_page(String parent_tag, String TAG, Object obj); // 画面チャンジ要求
        void send_event(String parent_tag, String TAG, Object data);
        void active_page(String TAG);
        void get_tw_token(String twitter_key);
    }
    public void setOnCommonFragmentCallbackListener(OnCommonFragmentCallbackListener _listener){
        listener = _listener;
    }
    public void move_page(String child_tag){
        listener.move_page(TAG, child_tag, -1);
    }
    public void send_event(String child_tag, String parent_tag){
        send_event(child_tag, parent_tag, -1);
    }
    public void send_event(String child_tag, String parent_tag, Object data){
        listener.send_event(child_tag, parent_tag, data);
    }
}
