/*
 * Base class for fragments that talk to their host through OnCommonFragmentCallbackListener. The
 * host registers a listener, and the helpers forward page-move requests and events to it, with
 * page moves tagged by TAG. A listener must be set before any helper runs, because each helper
 * dereferences it directly.
 */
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
        void move_page(String parent_tag, String destination, Object obj); // 画面チャンジ要求
        void send_event(String parent_tag, String event, Object data);
        void active_page(String TAG);
        void get_tw_token(String twitter_key);
    }
    public void setOnCommonFragmentCallbackListener(OnCommonFragmentCallbackListener _listener){
        listener = _listener;
    }
    public void move_page(String destination){
        // When no payload is given, -1 is passed as the data object.
        listener.move_page(TAG, destination, -1);
    }
    public void send_event(String parent_tag, String event){
        // The two-argument form sends -1 as its data, the same placeholder move_page uses.
        send_event(parent_tag, event, -1);
    }
    public void send_event(String parent_tag, String event, Object data){
        listener.send_event(parent_tag, event, data);
    }
}
