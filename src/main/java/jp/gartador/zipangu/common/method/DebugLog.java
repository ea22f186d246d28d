/*
 * Saves the stack trace of an uncaught exception to a private app file and, on a later call to
 * SendBugReport, offers to mail that trace to the developer and then removes the file. A DebugLog
 * must be built with a Context before any crash, since uncaughtException writes through the static
 * context the constructor stores. After writing the file, the crash is passed on to the previous
 * default handler. print_mem is a separate helper that only logs memory figures.
 */
package jp.gartador.zipangu.common.method;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintWriter;

/*
 * エラーが起こった際にエラートレースをファイルに
 * 保存する際に使用するクラスです。
 * そしてエラートレースを開発元にメール送信する
 * 処理も行います。
 */
public class DebugLog implements
		java.lang.Thread.UncaughtExceptionHandler {
	
	private static Context sContext = null;
	//	保存ファイル名です。
	private static final String BUG_FILE = "BugReport";
	/**
	 * This is captured once, when the class loads and before any instance exists, so it holds
	 * whichever handler was the default at that moment.
	 */
	private static final Thread.UncaughtExceptionHandler sDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	
	public DebugLog(Context context){
		sContext = context;
	}
	
	/*
	 * メモリの使用量を表示します。
	 */
	public static void print_mem(){
		Runtime r = Runtime.getRuntime();
        // The byte counts are divided by 1024 using integer division, so 16,777,216 bytes is
        // logged as 16384 KB.
        Log.v("Runtime", "totalMemory[KB] = " + (int)(r.totalMemory()/1024));
        Log.v("Runtime", "freeMemory[KB] = " + (int)(r.freeMemory()/1024));
        Log.v("Runtime", "usedMemory[KB] = " + (int)((r.totalMemory() - r.freeMemory())/1024));        
        Log.v("Runtime", "maxMemory[KB] = " + (int)(r.maxMemory()/1024));
	}
	
	/*
	 * エラートレースをファイルに保存します。
	 * (non-Javadoc)
	 * @see java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang.Thread, java.lang.Throwable)
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		PrintWriter pw = null;
        try {
            // MODE_PRIVATE overwrites any earlier file, so only the latest crash trace is kept.
            pw = new PrintWriter(sContext.openFileOutput(BUG_FILE, Context.MODE_PRIVATE));
			//　エラートレース書き出し
            ex.printStackTrace(pw);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (pw != null) pw.close();
        }
        
        // Passing the exception on lets the earlier handler finish the crash as it would have done
        // without this class.
        sDefaultHandler.uncaughtException(thread, ex);
	}
	
	/*
	 * エラートレースをメール送信します。
	 */
	public static void SendBugReport(final FragmentActivity activity){
		//　エラートレースファイルからデータ取得
		final File bugfile = activity.getFileStreamPath(BUG_FILE);
		
        // 保存されたエラートレースがあれば送信する
		if (bugfile.exists()){
			//　メール送信をアナウンスするダイアログ表示
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setTitle("ERROR");
			//　メール送信メッセージ
			alert.setMessage("予期しないエラーが発生しました。開発元にエラーを送信してください。");
			//　送信ボタン
			alert.setPositiveButton("リポート", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					SendMail(activity, bugfile);
				}
			}).setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					bugfile.delete();
				}
			});
			alert.show();
			
		}
	}
	
	/*
	 * エラートレースをメール送信します。
	 */
	private static void SendMail(Activity activity, File bugfile){
		StringBuilder sb = new StringBuilder();
		try {
			//　エラートレースファイルからデータ取得
			BufferedReader br = new BufferedReader(new FileReader(bugfile));
			// readLine strips line ends, so "\n" is added back. If reading fails part way,
			// whatever was read so far, possibly nothing, is still sent.
			for ( String str; (str = br.readLine()) != null; ) sb.append(str + "\n");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//　メール送信
		Intent intent = new Intent();
		// ACTION_SENDTO with a mailto: URI limits the choice of apps to mail apps.
		intent.setAction(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:"+"support@bugreport.example"));
		intent.putExtra(Intent.EXTRA_SUBJECT, "【BugReport】2131165525");
		intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
		activity.startActivity(intent);
        
        // The file is removed as soon as the mail app is started, whether or not the mail is
        // actually sent.
        bugfile.delete();
	}
	
}
