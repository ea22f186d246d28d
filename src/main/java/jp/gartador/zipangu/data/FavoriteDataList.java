/*
 * Parses a favourites list from XML into FavoriteData entries and, alongside them, a list of their
 * shop ids. init_param must run before parsing because both lists start null. Each "root" start
 * tag appends a new entry and makes it active, and set_param writes child values into that active
 * entry whatever the enclosing tag is.
 */
package jp.gartador.zipangu.data;

import android.util.Log;

import java.util.ArrayList;

import jp.gartador.zipangu.xml.XMLParser;

//お気に入り一覧パースクラス
public class FavoriteDataList extends XMLParser {

    //お気に入りの情報を持つオブジェクト
    private FavoriteData active_data;
    public String TAG = "ReserveData";
    //お気に入りの情報をもつ配列
    private ArrayList<FavoriteData> FAVORITE_DATAS = null;
    /**
     * Receives one shop id for each "shops_id" value, in parse order, duplicates included.
     */
    private ArrayList<Integer> FAVORITE_IDS = null;

    /**
     * 初期化関数
     * 配列を削除
     */
    public void init_param() {
        //リストデータを削除
        if (FAVORITE_DATAS != null && FAVORITE_DATAS.size() != 0)
            FAVORITE_DATAS.clear();
        FAVORITE_DATAS = new ArrayList<FavoriteData>();
        if (FAVORITE_IDS != null && FAVORITE_IDS.size() != 0)
            FAVORITE_IDS.clear();
        FAVORITE_IDS = new ArrayList<Integer>();
    }

    @Override
    protected void start_param_set(String startTag) {
        if (startTag.equals("root")) {
            //新しいインスタンスを作成
            FAVORITE_DATAS.add(new FavoriteData());
            //次回設定に備えてインスタンスを確保
            active_data = FAVORITE_DATAS.get(FAVORITE_DATAS.size() - 1);
        }
    }


    @Override
    protected void set_param(String valueTag, String thisTag, String currentString) {
        //現在のデータにあったデータを保持
        if (thisTag.equals("id"))
            active_data.FAVORITE_ID = Integer.valueOf(currentString);
        else if (thisTag.equals("shops_id"))
        {
            active_data.FAVORITE_SHOP_ID = Integer.valueOf(currentString);
            FAVORITE_IDS.add(Integer.valueOf(currentString));
        }
        else if (thisTag.equals("shop_name"))
            active_data.FAVORITE_SHOP_NAME = currentString;
    }

    /**
     * GET系関数
     */
    public ArrayList<FavoriteData> getFavorite_Data(){
        return FAVORITE_DATAS;
    }

    public ArrayList<Integer> getFavorite_Ids(){
        return FAVORITE_IDS;
    }

    /**
     * Writes each entry's three fields to the debug log under TAG.
     */
    public void printAll(){
        for (FavoriteData favorite:FAVORITE_DATAS){
            Log.d(TAG, "FAVORITE_ID " +  favorite.FAVORITE_ID);
            Log.d(TAG, "FAVORITE_SHOP_ID " +  String.valueOf(favorite.FAVORITE_SHOP_ID));
            Log.d(TAG, "FAVORITE_SHOP_NAME " +  favorite.FAVORITE_SHOP_NAME);
        }
    }

    /**
     * A non-static inner class, so each entry is tied to its enclosing parser, and the parser sets
     * the private fields directly because there are no setters.
     */
    public class FavoriteData {
        private int FAVORITE_ID;
        private int FAVORITE_SHOP_ID;
        private String FAVORITE_SHOP_NAME;


        public FavoriteData(){
            super();
        }


        public int getFavorite_ID(){
            return FAVORITE_ID;
        }
        public int getFavorite_Shops_ID(){
            return FAVORITE_SHOP_ID;
        }
        public String getFavorite_Shops_Name() {
            return FAVORITE_SHOP_NAME;
        }


    }
}
