/*
 * Parses maintenance status from XML and keeps only values found directly under "root": an on/off
 * flag and a message. init_param resets them to off and empty.
 */
package jp.gartador.zipangu.data;

import jp.gartador.zipangu.xml.XMLParser;

/**
 * メンテナンス情報を保持するクラス
 */
public class MaintenanceData extends XMLParser {
    //タグ
    private String TAG = "MaintenanceData";

    //パラメータ内容を保持する変数
    private boolean MAINTENANCE_FLG = false;
    private String MAINTENANCE_TEXT = "";


    /**
     * 初期化関数
     */
    public void init_param()
    {
        MAINTENANCE_FLG = false;
        MAINTENANCE_TEXT = "";
    }

    @Override
    protected void start_param_set(String startTag) {
    }

    @Override
    protected void set_param(String valueTag, String thisTag, String currentString) {
        // A null value makes equals throw. The catch prints the stack trace and leaves both fields
        // unchanged.
        try {
            if (valueTag.equals("root")) {
                //現在のデータにあったデータを保持
                if (thisTag.equals("maintenance_flg")) {
                    // Only the exact string "1" turns maintenance on. Any other value, including
                    // "0" or "1" with spaces, turns it off.
                    if( currentString.equals("1") )
                        MAINTENANCE_FLG = true;
                    else
                        MAINTENANCE_FLG = false;
                }
                else if(thisTag.equals("maintenance_text")) {
                    MAINTENANCE_TEXT = currentString;
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    //Get系
    public boolean getMaintenance_flg(){
        return MAINTENANCE_FLG;
    }
    public String getMaintenance_text(){
        return MAINTENANCE_TEXT;
    }

}
