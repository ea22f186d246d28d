/*
 * Delivers bitmaps for an image key, serving them from the memory cache or the activity's disk
 * cache when possible and otherwise starting a PalletImageLoader. request_data builds the image
 * URL and a per-key output file path and stores the key and path under the loader id.
 * onLoadFinished uses them to choose a bitmap, store it in both caches and call the listener.
 * request_map loads an arbitrary URL under a caller-given id and returns its bitmap without
 * caching. request_data does nothing until a listener is set.
 */
package jp.gartador.zipangu.network.accessor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.RootActivityImpl;
import jp.gartador.zipangu.common.cache.MemoryCache;

import org.apache.commons.lang.math.NumberUtils;

public class PalletImageData implements LoaderManager.LoaderCallbacks<Bitmap> {
    private String TAG = "PalletImageData";
    private LoaderManager manager;
    private Context ctx;
    /**
     * Most recently created loader; onLoadFinished reads the maintenance flag from this one, not
     * from the loader that finished.
     */
    private PalletImageLoader loader;

    /**
     * Starts at 20000 and advances for each network request, by one or by a numeric key's value.
     */
    private int request_id = 20000;
    private RootActivityImpl root;

    private HashMap<Integer, String> request_map = new HashMap<Integer, String>();
    private HashMap<Integer, String> request_info = new HashMap<Integer, String>();
    /**
     * Loader id to a path under the app's files dir; a file found there is decoded and deleted in
     * onLoadFinished.
     */
    private HashMap<Integer, String> request_out = new HashMap<Integer, String>();

    public interface OnPalletImageDataCallbackListener {
        /**
         * Called with the bitmap (possibly null) and its key, or with null and "maintenance".
         */
        public void img_callback(Bitmap bmp, String info);
    }

    private OnPalletImageDataCallbackListener _listener;

    public PalletImageData(Context _ctx) {
        super();
        ctx = _ctx;
        ctx.getResources();
    }

    public void setOnPalletImageDataCallbackListener(OnPalletImageDataCallbackListener listener) {
        _listener = listener;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    // 画像通信要求
	public boolean request_data(FragmentActivity context, String params, String info) {
		// Non-forced form, so both caches are checked before any network request.
		return request_data(context, params, info, false);
	}

    /**
     * Returns true when a cached image was delivered or a loader was started. It returns false for
     * a null context, an unset listener or empty params, each of which breaks out of the
     * do-while(false) block.
     */
    public boolean request_data(FragmentActivity context, String params, String info, boolean force) {
        boolean result = false;
        root = (RootActivityImpl) context;

        do {
            if (context == null) break;
            if (_listener == null) break;

			//IDからの通信されたBitmapがメモリキャッシュか植え込みかの場合はそれを使う
			try {
				// force skips both caches and always goes to the network when params are present.
				if (!force) {
					if (MemoryCache.hasImage(info)) {
						//メモリキャッシュにある場合はそちらを使う
						Bitmap bmp = MemoryCache.getImage(info);
						_listener.img_callback(bmp, info);
						return true;
					} else if (root.disk_cache.getCachedBitmap(info) != null) {
						//挿し込み済みの画像ファイルがある場合、Bitmapを取り出してcallback
						Bitmap bmp = root.disk_cache.getCachedBitmap(info);
						_listener.img_callback(bmp, info);
						return true;
					}
				}
			} catch (IOException e) {
				// A failure while reading the caches is only printed, and the method falls through
				// to a network request.
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

            Resources resources = ctx.getResources();

            String url = resources.getString(R.string.base_url);
            // API呼び出し.
            url = url + resources.getString(R.string.image_request);

            // result turns true before the loader starts; empty params break out with false and
            // start nothing.
            if (params != null && !params.isEmpty()) {
                result = true;
            } else {
                break;
            }

            Log.d(TAG, params);

            String pref_key = resources.getString(R.string.pref_key);
            // For key "12" the path is <filesDir>/<pref_key>/12.
            String out_file = ctx.getApplicationContext().getFilesDir() + "/" + pref_key + "/" + info;
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            bundle.putString("params", params);

            // Id stepping: "StampPlus" and non-numeric keys add one, and a numeric key adds its
            // value, so id 20000 with key "5" becomes 20005.
            if (info.equals("StampPlus")) {
                request_id++;
            } else {
                if (NumberUtils.isNumber(info)) {
                    Integer next_id = Integer.valueOf(info);
                    request_id += next_id;
                } else {
                    request_id++;
                }
            }

            manager = context.getSupportLoaderManager();
            // initLoader reuses an existing loader with the same id rather than creating a new
            // one, so distinct ids keep requests apart.
            context.getSupportLoaderManager().initLoader(request_id, bundle, this);
            request_info.put(request_id, info);
            request_out.put(request_id, out_file);

        } while (false);

        return result;
    }

    // MAP取得要求
    public void request_map(FragmentActivity activity, String url, int id) {
        // The caller's id replaces request_id, so later request_data calls step from that value.
        Resources resources = activity.getResources();
        resources.getString(R.string.google_map);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        request_id = id;
        manager = activity.getSupportLoaderManager();
        activity.getSupportLoaderManager().initLoader(id, bundle, this);
        // Tagged "request_map" so onLoadFinished returns the bitmap directly; no output path is
        // stored.
        request_info.put(request_id, "request_map");
    }

    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
        // Builds the loader from the Bundle's url and optional params with the credentials from
        // string resources; a null Bundle yields no loader.
        PalletImageLoader loader;
        if (args != null) {
            //引数の取得
            Resources resources = ctx.getResources();
            String user_id = resources.getString(R.string.user_id);
            String user_pass = resources.getString(R.string.user_pass);
            String url = args.getString("url");
			// Defaults to "" because request_map bundles carry no params.
			String params = "";
			if (args.containsKey("params")) {
				params = args.getString("params");
			}
            loader = new PalletImageLoader(ctx, url, params, user_id, user_pass);
            // Kept so onLoadFinished can check the maintenance flag.
            this.loader = loader;
        } else {
            loader = null;
        }
        return loader;
    }

    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {

    }

    @Override
    public void onLoadFinished(Loader<Bitmap> loader, Bitmap bitmap) {
        // The loader is destroyed first, so its id can be started again by a later request.
        manager.destroyLoader(loader.getId());

        // With no listener the result is dropped, and nothing is cached.
        if (_listener != null) {
            String info = request_info.get(loader.getId());
            String out = request_out.get(loader.getId());
            if (info.equals("request_map")) {
                _listener.img_callback(bitmap, info);
            } else {
                // In maintenance the listener gets null and "maintenance", and nothing is cached.
                if (this.loader != null && this.loader.maintenance == true) {
                    _listener.img_callback(null, "maintenance");
                } else {
                    Bitmap out_bitmap = null;
                    // If a file exists at the request's output path, it is decoded with these
                    // options and then deleted.
                    if (out != null) {
                        File file = new File(out);
                        if (file.exists()) {
                            Log.d(TAG, "load file");
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
                            options.inDensity = metrics.densityDpi;
                            options.inScaled = true;
                            options.inSampleSize = 1;
                            out_bitmap = BitmapFactory.decodeFile(out, options);
                            file.delete();
                        }
                    }
                    // The loaded bitmap is cached under the key when present, otherwise the file
                    // bitmap; both go to memory and disk.
                    if (bitmap != null) {
                        MemoryCache.setImage(info, bitmap);
						try {
							root.disk_cache.saveCache(info, bitmap);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
                    } else if (out_bitmap != null) {
                        MemoryCache.setImage(info, out_bitmap);
						try {
							root.disk_cache.saveCache(info, out_bitmap);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
                    } else {
                        Log.d(TAG, "FALSE IMAGE");
                    }
                    // The listener gets the file bitmap when one was decoded, else the loaded
                    // bitmap, which may be null.
                    if (out_bitmap != null) {
                        _listener.img_callback(out_bitmap, info);
                    } else {
                        _listener.img_callback(bitmap, info);
                    }
                }
            }
        }
    }
}
