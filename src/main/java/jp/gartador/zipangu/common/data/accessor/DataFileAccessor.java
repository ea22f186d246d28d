/*
 * Reads and writes app-private files by name through the given Context: Bitmaps are stored as PNG
 * and text as strings. The image save, load and delete helpers are static and unsynchronized. Text
 * save and load both hold the shared static lock, so a text load cannot run in the middle of a
 * text save on another thread. Errors are caught and logged or dropped, so callers get null, an
 * empty string or nothing instead of an exception.
 */
package jp.gartador.zipangu.common.data.accessor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class DataFileAccessor {
    private Context context;

    public DataFileAccessor(Context _context){
        context = _context;
    }

    public static void onImageSave(Context ctx, String file_name, Bitmap _data) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 0 is ignored. The whole bitmap is encoded in
            // memory before the file is opened.
            _data.compress(Bitmap.CompressFormat.PNG, 0, bos);
            byte[] bitmapdata = bos.toByteArray();
            // MODE_PRIVATE replaces any existing file with this name, and only this app can read
            // it.
            FileOutputStream fos = ctx.openFileOutput(file_name, Context.MODE_PRIVATE);
            fos.write(bitmapdata);
            fos.flush();
            fos.close();
        } catch (Exception error) {
            Log.d("FileSaver", error.toString());
        }
    }

    public static Bitmap onImageLoad(Context ctx, String file_name){
        Bitmap bmp = null;

        try{
            // fileの存在チェック
            File file = ctx.getFileStreamPath(file_name);
            boolean result = file.exists();

            // A missing file returns null without opening a stream. decodeStream also gives null
            // when the bytes do not decode as an image.
            if (!result){
                // なし
                bmp = null;
            } else {
                FileInputStream fis = ctx.openFileInput(file_name);
                bmp = BitmapFactory.decodeStream(fis);
                fis.close();
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
        return bmp;
    }

    public static boolean onImageDelete(Context ctx, String file_name){
        // fileの存在チェック
        File file = ctx.getFileStreamPath(file_name);
        boolean result = file.exists();

        if (!result){
            // なし
            Log.d("data file", "delete file");
        } else {
            Log.d("data file", "delete success");
            file.delete();
        }
        // Returns whether the file existed beforehand, not the value returned by delete().
        return result;
    }


    public static void onFileSave(Context context, String file_name, String saveData){
        // Holds the same static lock as onFileLoad, so a reader never sees a half-written file
        // from another thread.
        synchronized (lock) {
            try {
                FileOutputStream out = context.openFileOutput(file_name, Context.MODE_PRIVATE);
                // The string is written as UTF-8, and close() flushes the writer and closes the
                // underlying file stream.
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));


                writer.append(saveData);

                writer.close();

            } catch (IOException e){
                e.printStackTrace();
            }
        }
    }

     public static String onFileLoad(Context context, String file_name){
         synchronized (lock){
             String read = "";
             try {
                 FileInputStream fis = context.openFileInput(file_name);
                 // The buffer is sized from available() and filled by one read() call. The bytes
                 // are then decoded with the platform default charset, which is UTF-8 on Android.
                 byte[] readBytes = new byte[fis.available()];
                 fis.read(readBytes);
                 read = new String(readBytes);
             }catch (FileNotFoundException e){

             }catch (IOException e){

             }catch (Throwable e){

             }
             // Stays empty when the file is missing or any error is thrown, so callers cannot tell
             // a missing file from an empty one.
             return read;
         }
     }

    /**
     * Static, so one lock is shared by every caller of onFileSave and onFileLoad.
     */
    private static Object lock = new Object();
}
