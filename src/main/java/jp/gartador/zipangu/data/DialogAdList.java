/*
 * Collects dialog ad entries from parsed XML and decides whether the ad dialog should appear. Each
 * "root" start tag appends a fresh AppBeaconAd, and set_param fills the most recently appended one
 * from child tags under "root", so the list grows in document order. check_dialog_stamp reads the
 * last display record from the app's private SharedPreferences and answers true at most once
 * between calls to init_param. init_param empties the list and re-arms the check.
 */
package jp.gartador.zipangu.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.beacon.iBeaconUtil;
import jp.gartador.zipangu.xml.XMLParser;

/**
 * 広告一覧データを保持するクラス
 */
public class DialogAdList extends XMLParser {

    //タグ
    private String TAG = "DialogAdList";
    FragmentActivity activity;

    //パラメータ内容を保持するリスト
    private ArrayList<AppBeaconAd> DIALOG_AD_DATA_LIST = new ArrayList<AppBeaconAd>();
    /**
     * Set on the first call to check_dialog_stamp whatever its answer, so later calls return false
     * until init_param clears it.
     */
    boolean isCheck = false;


    /**
     * 初期化関数
     */
    public void init_param()
    {
        //リスト削除
        if(DIALOG_AD_DATA_LIST != null && DIALOG_AD_DATA_LIST.size()!=0) {
            // Clearing the old list before replacing it also empties any list a caller got earlier
            // from getApp_Dialog_Datas, because that method returns this same reference.
            DIALOG_AD_DATA_LIST.clear();
        }
        DIALOG_AD_DATA_LIST = new ArrayList<AppBeaconAd>();

        isCheck = false;
    }

    /**
     * デバック用
     */
    public void set_debug() {
    }

    /**
     * ダイアログ広告を表示するかの判定
     * false: 表示しない true: 表示する
     */
    public boolean check_dialog_stamp(Context context){

        boolean ret_checked = false;

        if( !isCheck ) {
            //チェックフラグをたてる
            isCheck = true;

            //前回の表示日時を取得
            Resources res = context.getResources();
            // The preferences file name is the two string resources joined by an underscore, so
            // each app id keeps its own record.
            String prefKey = res.getString(R.string.pref_key) + "_" + res.getString(R.string.pallet_app_id);
            SharedPreferences preferences = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE);

            // An empty string means a missing key falls through to the else branch below, and the
            // dialog is shown.
            String dialog_ad_display_date = new String();
            if (preferences.contains("DIALOG_AD_DATE")) {
                dialog_ad_display_date = preferences.getString("DIALOG_AD_DATE", "-1");
            }

            //データが無い場合は表示する
            boolean isShow = false;
            // A stored "-1", an empty value or an absent value means no record, so the dialog is
            // shown. A value with no slash is also shown, and only a slash-separated value is
            // decided by iBeaconUtil.check_timestamp.
            if (dialog_ad_display_date != null && dialog_ad_display_date.length() != 0 && !dialog_ad_display_date.equals("-1")) {
                if (dialog_ad_display_date.indexOf("/") == -1) {
                    //記録が年月日形式でない場合は表示する
                    isShow = true;
                } else if (iBeaconUtil.check_timestamp(dialog_ad_display_date))
                    isShow = true;
            } else {
                isShow = true;
            }
            if (isShow)
                ret_checked = true;
        }

        return ret_checked;
    }

    @Override
    protected void start_param_set(String startTag) {
        if (startTag.equals("root")) {
            //データのインスタンスを生成
            DIALOG_AD_DATA_LIST.add(new AppBeaconAd());
        }
    }

    @Override
    protected void end_param_set(String endTag) {
    }

    @Override
    protected void set_param(String valueTag, String thisTag, String currentString) {
        if (valueTag.equals("root")) {
            // Guards against values that arrive before any "root" start tag, which would otherwise
            // read index -1.
            if(DIALOG_AD_DATA_LIST.size()>0) {
                //生成したインスタンスにデータを加える
                AppBeaconAd ad = DIALOG_AD_DATA_LIST.get((DIALOG_AD_DATA_LIST.size()-1));
                // Unrecognised tag names are ignored, and a repeated tag overwrites the field, so
                // its last value wins.
                if(thisTag.equals("id"))
                    ad.setAd_ID(currentString);
                else if(thisTag.equals("ad_name"))
                    ad.setAd_Name(currentString);
                else if(thisTag.equals("title"))
                    ad.setAd_Title(currentString);
                else if(thisTag.equals("content"))
                    ad.setAd_Content(currentString);
                else if(thisTag.equals("link_title"))
                    ad.setAd_Link_Title(currentString);
                else if(thisTag.equals("link_url"))
                    ad.setAd_Link_Url(currentString);
                else if(thisTag.equals("image_files_id"))
                    ad.setAd_Image_ID(currentString);
                else if(thisTag.equals("always_display_flag"))
                    ad.setAd_Display_Flg(currentString);
                else if(thisTag.equals("message_flag"))
                    ad.setAd_Message_Flg(currentString);
                else if(thisTag.equals("message"))
                    ad.setAd_Message(currentString);
            }

        }
    }

    /**
     * プロパティを取得する部分
     */

    public ArrayList<AppBeaconAd> getApp_Dialog_Datas(){
        return DIALOG_AD_DATA_LIST;
    }
}
