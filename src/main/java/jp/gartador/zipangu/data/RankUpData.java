/*
 * Parses a rank-up result from XML into a success flag, a rank name and a count. Tag names match
 * at any depth, because valueTag is never checked. Call init_param first, since the string fields
 * start null.
 */
package jp.gartador.zipangu.data;

import jp.gartador.zipangu.xml.XMLParser;

/**
 * ランクアップ情報を保持するクラス
 */
public class RankUpData extends XMLParser {

    //タグ
    private String TAG = "RankUpData";

    //ランクアップのデータ
    private boolean RANKUP_SUCCESS;
    private String STAMP_RANK;
    private String STAMP_COUNT;


    //初期化関数
    public void init_param()
    {
        RANKUP_SUCCESS = false;
        STAMP_RANK = "";
        STAMP_COUNT ="0";
    }

    @Override
    protected void start_param_set(String startTag) {
    }

    protected void end_param_set() {
    }

    @Override
    protected void set_param(String valueTag, String thisTag, String currentString) {
        //現在のデータにあったデータを保持
        if(thisTag.equals("rankup"))
        {
            // Only "1" counts as a rank-up, and any other value resets the flag to false.
            if( currentString.equals("1") )
                RANKUP_SUCCESS = true;
            else
                RANKUP_SUCCESS = false;
        }
        else if(thisTag.equals("stamp_rank"))
        {
            // An empty or null rank falls back to "regular".
            if( currentString!=null && currentString.length()!=0) {
                STAMP_RANK = currentString;
            } else {
                STAMP_RANK = "regular";
            }
        }
        else if(thisTag.equals("rankup_count"))
        {
            STAMP_COUNT = currentString;
        }
    }


    //Get系
    public boolean getRankup(){
        return RANKUP_SUCCESS;
    }
    public String getRank(){
        return STAMP_RANK;
    }

}
