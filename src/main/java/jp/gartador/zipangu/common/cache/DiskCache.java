package jp.gartador.zipangu.common.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jp.gartador.zipangu.R;

/**
 * Stores bitmaps as files named by the key's hash inside a per-app folder under the app's internal
 * files directory. Nothing is ever evicted except through clearCache.
 */
public class DiskCache {

    private File cacheDir;
    private String cacheDirPath = "";
    private Context context;
    private static final int IO_BUFFER_SIZE = 1024;

    private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
    private int mCompressQuality = 100;

    public DiskCache(Context context) {
        this.context = context;

        String pref_key = context.getResources().getString(R.string.pref_key);

        // The folder name comes from the pref_key string resource, so builds with different values
        // keep separate caches.
        cacheDirPath = context.getApplicationContext().getFilesDir() + "/" + pref_key + "/";

        cacheDir = new File(cacheDirPath);
        if(!cacheDir.exists()) {
            //cacheDirのパスに、キャッシュ用のディレクトリを作成
            cacheDir.mkdir();
        }
    }

    /**
     * キャッシュ用のユニークファイル名を返す
     *
     * @param  key urlや、ファイルIDを想定
     * @return キャッシュ用のユニークファイル名
     */
    private static String getKeyHashString(String key) {
        // Math.abs of Integer.MIN_VALUE stays negative, so the result can begin with "-".
        // Different keys may share a hash.
        return String.valueOf(Math.abs(key.hashCode()));
    }

    /**
     * Bitmapをキャッシュとして保存
     *
     * @param  url キャッシュのファイル名
     * @param  bitmap 保存するBitmap
     */
    public void saveCache(String url, Bitmap bitmap) throws FileNotFoundException {

        // Bitmaps with alpha go to PNG so transparency is kept. This also overwrites the shared
        // format field on every call.
        if(bitmap.hasAlpha()){
            mCompressFormat=Bitmap.CompressFormat.PNG;
        } else {
            mCompressFormat=Bitmap.CompressFormat.JPEG;
        }
        final String filePath = createFilePath(cacheDir, url);
        // FileOutputStream truncates an existing file, so saving under the same key replaces the
        // earlier image.
        OutputStream out = new BufferedOutputStream(new FileOutputStream(filePath), IO_BUFFER_SIZE);
        try {
            // The compress result is ignored, so a failed encode can leave an empty or partial
            // file that later decodes to null.
            bitmap.compress(mCompressFormat, mCompressQuality, out);
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                // 書き込み済みのため無視
            }
        }
    }

    /**
     * キャッシュからBitmapを取得
     *
     * @param  key urlや、ファイルIDを想定
     * @return キャッシュのBitmap、ない場合はnull
     */
    public Bitmap getCachedBitmap(String key) throws IOException{
        final String existingFile = createFilePath(cacheDir, key);
        // decodeFile returns null for an unreadable file too, so a null result may mean either
        // missing or corrupt.
        if (new File(existingFile).exists()) {
            return BitmapFactory.decodeFile(existingFile);
        }
        return null;
    }

    /**
     * キャッシュ削除
     */
    public void clearCache() {
        // listFiles returns null if the folder is missing or cannot be read, and clearFiles would
        // then throw.
        clearFiles(cacheDir.listFiles());
    }

    /**
     * 全ファイルの削除
     * @param files
     */
    private void clearFiles(File[] files) {
        // Only files are deleted, so subfolders remain as empty directories.
        for( int i=0; i<files.length; i++ ) {
            File f = files[i];
            if( f.isFile() ) {
                // ファイルの場合は削除
                f.delete();
            } else if( f.isDirectory() ) {
                // ディレクトリの場合は再帰呼び出し
                clearFiles( f.listFiles() );
            }
        }
    }

    /**
     * The file is named by the key's hash, so a key containing a separator (a url) stays a plain
     * file inside the cache.
     */
    public static String createFilePath(File cacheDir, String key) {
        return cacheDir.getAbsolutePath() + File.separator + getKeyHashString(key);
    }
}
