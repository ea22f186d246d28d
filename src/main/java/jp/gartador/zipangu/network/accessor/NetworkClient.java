/*
 * Builds an API URL from string resources for a request tag, loads it as text through a
 * support-library Loader, and hands the result to one listener. request_data chooses the endpoint,
 * sometimes appends the app id or replaces the params, and packs url plus params (or an image uri)
 * into a Bundle. It then calls initLoader under a fresh id. onCreateLoader reads that Bundle back
 * to build an image uploader or an XML loader. onLoadFinished destroys the loader and recovers the
 * tag and extra info stored under its id. The listener must be set before any load finishes,
 * because onLoadFinished calls it directly.
 */
package jp.gartador.zipangu.network.accessor;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;

import java.util.HashMap;

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.RootActivityImpl;
import jp.gartador.zipangu.xml.PalletXMLLoader;

public class NetworkClient implements LoaderManager.LoaderCallbacks<String> {
    /**
     * Sent to the listener as the tag when a load returns null contents, in place of the request's
     * own tag.
     */
    private String TAG = "NetworkClient";
    /**
     * Set on every request_data call and used by onLoadFinished to destroy the finished loader, so
     * a request must be made before any callback arrives.
     */
    private LoaderManager manager;
    private Context ctx;

    /**
     * Loader id for the next request, starting at 10000 and rising by one per call, so each
     * request gets its own id: the first gets 10000, the second 10001.
     */
    private int request_id = 10000;
    /**
     * Loader id to the request tag, read back in onLoadFinished to label the result.
     */
    private HashMap<Integer, String> request_map = new HashMap<Integer, String>();
    /**
     * Loader id to the caller's add_info, passed back unchanged with the result.
     */
    private HashMap<Integer, String> request_info = new HashMap<Integer, String>();

    //インターフェースを定義する
    public interface OnNetworkCallbackListener {
        /**
         * Receives the request tag, the loaded text and add_info; on null contents it gets the
         * class tag and a null add_info.
         */
        public void setData(String TAG, String data, String add_info);
    }

    private OnNetworkCallbackListener _listener;

    public NetworkClient(Context _ctx) {
        super();
        ctx = _ctx;
        ctx.getResources();

    }

    public void setOnNetworkCallbackListener(OnNetworkCallbackListener listener) {
        _listener = listener;
    }

    /**
     * context must be a RootActivityImpl, or the cast below throws ClassCastException. A tag
     * matching no branch leaves the URL as the bare base_url.
     */
    public void request_data(String _TAG, FragmentActivity context, String params, String add_info) {
        RootActivityImpl activity = (RootActivityImpl) context;

        manager = context.getSupportLoaderManager();

        Resources resources = ctx.getResources();
        String app_id = resources.getString(R.string.pallet_app_id);

        String url = resources.getString(R.string.base_url);
        // API呼び出し.
        boolean image_regist = false;
        // For USER_REGIST the URL is base_url + user_regist_url + "apps_id/" + app_id, and the
        // caller's params pass through unchanged.
        if (_TAG.equals("USER_REGIST")) {
            url = url + resources.getString(R.string.user_regist_url);
            url += "apps_id/" + app_id;
        } else if (_TAG.equals("FIRSTBOOT_REGIST")) {
            url = url + resources.getString(R.string.firstboot_regist_url);
            // FIRSTBOOT_REGIST discards the caller's params and sends only the app id and the
            // device type.
            params = "apps_id=" + app_id + "&device_type=android";
        } else if (_TAG.equals("PUSH_REQUEST")) {
            url = url + resources.getString(R.string.push_notice_url);
        } else if (_TAG.equals("BASE_REQUEST")) {
            url = url + resources.getString(R.string.basis_request);
        } else if (_TAG.equals("APPS_REQUEST")) {
            url = url + resources.getString(R.string.apps_request);
            url += "id/" + app_id;
        } else if (_TAG.equals("USER_REQUEST")) {
            url = url + resources.getString(R.string.user_request);
        } else if (_TAG.equals("USER_CHECK_REQUEST")) {
            url = url + resources.getString(R.string.user_check_request);
            url += "apps_id/" + app_id;
        } else if (_TAG.equals("USER_UPDATE_REQUEST")) {
            url = url + resources.getString(R.string.user_update_request);
        } else if (_TAG.equals("USER_INVITE_REQUEST")) {
            url = url + resources.getString(R.string.user_invite_request);
        } else if (_TAG.equals("IMAGE_REGIST")) {
            url = url + resources.getString(R.string.image_regist);
            // The flag means params holds an image URI string rather than a query, which changes
            // the Bundle key below.
            image_regist = true;
        } else if (_TAG.equals("IMAGE_REQUEST")) {
            url = url + resources.getString(R.string.image_request);
        } else if (_TAG.equals("STAMP_REQUEST")) {
            url = url + resources.getString(R.string.stamp_request);
        } else if (_TAG.equals("STAMP_ADD_REQUEST")) {
            url = url + resources.getString(R.string.stamp_add_request);
        } else if (_TAG.equals("STAMP_USE_REQUEST")) {
            url = url + resources.getString(R.string.stamp_use_request);
        } else if (_TAG.equals("RESERVE_REQUEST")) {
            url = url + resources.getString(R.string.reserve_request);
        } else if (_TAG.equals("RESERVE_ADD_REQUEST")) {
            url = url + resources.getString(R.string.reserve_add_request);
            url += "apps_id/" + app_id;
        } else if (_TAG.equals("TIMELINE_REQUEST")) {
            url = url + resources.getString(R.string.timeline_request);
        } else if (_TAG.equals("TIMELINE_ADD_REQUEST")) {
            url = url + resources.getString(R.string.timeline_add_request);
            url += "apps_id/" + app_id;
        } else if (_TAG.equals("NEWS_REQUEST")) {
            url = url + resources.getString(R.string.news_request);
        } else if (_TAG.equals("NEWS_FIRST_REQUEST")) {
            url = url + resources.getString(R.string.news_first_request);
        } else if (_TAG.equals("NEWS_READ_REQUEST")) {
            url = url + resources.getString(R.string.news_read_request);
            url += "apps_id/" + app_id;
        } else if (_TAG.equals("MENU_REQUEST")) {
            url = url + resources.getString(R.string.menu_request);
            // MENU_REQUEST also replaces the caller's params, here with the app id alone.
            params = "apps_id=" + app_id;
        } else if (_TAG.equals("COUPON_REQUEST")) {
            url = url + resources.getString(R.string.coupon_request);
        } else if (_TAG.equals("COUPON_ADD_REQUEST")) {
            url = url + resources.getString(R.string.coupon_add_request);
        } else if (_TAG.equals("COUPON_USE_REQUEST")) {
            url = url + resources.getString(R.string.coupon_use_request);
        } else if (_TAG.equals("COUPON_SCRATCH_REQUEST")) {
            url = url + resources.getString(R.string.coupon_scratch_request);
        } else if (_TAG.equals("FAVORITE_REQUEST")) {
            url = url + resources.getString(R.string.favorite_request);
        } else if (_TAG.equals("FAVORITE_REGIST_REQUEST")) {
            url = url + resources.getString(R.string.favorite_regist_request);
        } else if (_TAG.equals("FAVORITE_DELETE_REQUEST")) {
            url = url + resources.getString(R.string.favorite_delete_request);
        } else if (_TAG.equals("BEACON_REQUEST")) {
            url = url + resources.getString(R.string.beacon_request);
            url += "apps_id/" + app_id;
        } else if (_TAG.equals("BEACON_AD_REQUEST")) {
            url = url + resources.getString(R.string.beacon_ad_request);
            url += "apps_id/" + app_id;
        } else if (_TAG.equals("BEACON_NOTICE_REQUEST")) {
            url = url + resources.getString(R.string.beacon_notice_request);
            url += "apps_id/" + app_id;
        } else if (_TAG.equals("QRCODE_STAMP_REQUEST")) {
            url = url + resources.getString(R.string.qrcode_check);
        }

        // Null or empty params become "", so the Bundle never carries a null params value; only
        // non-empty params are logged.
        if (params != null && !params.isEmpty()) {
            Log.d(_TAG, params);
        } else {
            params = "";
        }
        Log.d(_TAG, url);

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        //画像のときは、画像のパスを引数に渡す
        if (!image_regist) {
            bundle.putString("params", params);
        } else {
            bundle.putString("uri", params);
        }

        context.getSupportLoaderManager().initLoader(request_id, bundle, this);
        // Both maps are keyed by the same id given to initLoader, so onLoadFinished can match the
        // result to its tag and info.
        request_map.put(request_id, _TAG);
        request_info.put(request_id, add_info);
        // Advanced only after the maps are filled, so the next call cannot overwrite this
        // request's entries.
        request_id++;
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        // Credentials come from string resources for both loader types. request_data puts either
        // "uri" or "params", so the no-params branch is reached only for bundles built elsewhere.
        if (args != null) {
            try {
                Resources resources = ctx.getResources();
                Loader<String> loader = null;
                String url = args.getString("url");
                String user_id = resources.getString(R.string.user_id);
                String user_pass = resources.getString(R.string.user_pass);
                //画像の時だけは特別
                if (args.containsKey("uri")) {
                    String uri_string = args.getString("uri", "");
                    // The uploader receives the URI parsed from the string stored in the Bundle.
                    Uri imageUri = Uri.parse(uri_string);
                    loader = new PalletImageUploader(ctx, url, imageUri, user_id, user_pass);
                } else {
                    if (args.containsKey("params")) {
                        final String params = args.getString("params");
                        loader = new PalletXMLLoader(ctx, url, params, user_id, user_pass);
                    } else {
                        loader = new PalletXMLLoader(ctx, url, null, user_id, user_pass);
                    }
                }
                return loader;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String contents) {
        // The loader is destroyed before the listener runs, so its id is free again.
        manager.destroyLoader(loader.getId());

        // Non-null contents go out with the original tag and add_info. Null contents go out under
        // "NetworkClient" with no info.
        if (contents != null) {
            String TAG = request_map.get(loader.getId());
            String add_info = request_info.get(loader.getId());
            _listener.setData(TAG, contents, add_info);
        } else {
            _listener.setData(this.TAG, contents, null);
        }
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {

    }
}
