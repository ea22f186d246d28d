/*
 * Callback for passing an info string tagged with a fragment name.
 */
package jp.gartador.zipangu.common.event;

public interface onFragmentEventCallbackListener {
    void send_event(String fragment_name, String info);
}
