/*
 * Builds the shop news list from parser callbacks, opening a new ShopNewsData at each element
 * start and filling the newest one from fields of "root" elements. Afterwards the caller prunes
 * and orders the list in place: adjust_attribute keeps news whose targeting fields match the user,
 * and adjust_favorite moves news tied to favorite shops into a second list. set_reserve_date turns
 * the reserve parts into a Date, remove_not_publish_news drops news not yet due, and do_news_sort
 * orders both lists newest first. set_reserve_date must run before remove_not_publish_news, which
 * keeps only dated entries, and before adjust_favorite, because it dates only the main list and
 * the sort reads the date in both lists.
 */
package jp.gartador.zipangu.data;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import jp.gartador.zipangu.common.method.CommonMethod;
import jp.gartador.zipangu.xml.XMLParser;

public class ShopNewsDataList extends XMLParser {
	
	private String TAG = "ShopNewsDataList";
	
	/**
	 * Set only by a reserve_date value without "-"; it gates adjust_attribute and is not cleared
	 * by init_param.
	 */
	private boolean isFirstNews = false;
	
	private ArrayList<ShopNewsData> SHOP_NEWS_LIST = new ArrayList<ShopNewsData>();
	private ArrayList<ShopNewsData> SHOP_FAVORITE_NEWS_LIST = new ArrayList<ShopNewsData>();
	
	public void init_param() {
		if(SHOP_NEWS_LIST != null && SHOP_NEWS_LIST.size() != 0 ) 
			SHOP_NEWS_LIST.clear();
		SHOP_NEWS_LIST = new ArrayList<ShopNewsData>();
		
		if( SHOP_FAVORITE_NEWS_LIST != null && SHOP_FAVORITE_NEWS_LIST.size() != 0 )
			SHOP_FAVORITE_NEWS_LIST.clear();
		SHOP_FAVORITE_NEWS_LIST = new ArrayList<ShopNewsData>();
		
	}

	@Override
	protected void start_param_set(String element) {
		// Every element start, whatever its name, opens a new entry, so set_param always writes
		// into the newest one.
		SHOP_NEWS_LIST.add(new ShopNewsData());
	}
	
	protected void end_param_set(){
	}

	@Override
	protected void set_param(String element, String TAG, String param) {
		
		if(element.equals("root")){
			
			if(SHOP_NEWS_LIST.size()>0){	
				
				ShopNewsData news = SHOP_NEWS_LIST.get(SHOP_NEWS_LIST.size()-1);
				
				if(TAG.equals("id")){
					news.NEWS_ID = Integer.valueOf(param);
				}else if(TAG.equals("title")){
					news.NEWS_TITLE = param;
				}else if(TAG.equals("delete_flag")){
					if(param.equals("1")){
						news.NEWS_DELETE = true;
					}else {
						news.NEWS_DELETE = false;
					}
				}else if(TAG.equals("image_id")){
					news.NEWS_IMG_ID = Integer.valueOf(param);
				}else if(TAG.equals("favorite_shops_id")){
					// A comma list becomes a set, e.g. "3,8" gives {"3","8"}; any other value,
					// even an empty one, gives a one-element set, which adjust_favorite counts as
					// a favorite.
					if(param != null && param.contains(",")){
						String[] list = param.split(",");
						news.NEWS_FAVORITE_IDs = new HashSet<String>(Arrays.asList(list));
					}else{
						news.NEWS_FAVORITE_IDs = new HashSet<String>();
						news.NEWS_FAVORITE_IDs.add(param);
					}
				}else if(TAG.equals("content")){
					news.NEWS_TEXT = param;
				}else if(TAG.equals("gender")){
					news.NEWS_GENDER = param;
				}else if(TAG.equals("age")){
					news.NEWS_AGE = param;
				}else if(TAG.equals("users_property_param1")){
					news.NEWS_USERS_PARAM1 = param;
				}else if(TAG.equals("users_property_param2")){
					news.NEWS_USERS_PARAM2 = param;
				}else if(TAG.equals("reserve_year")){
					news.NEWS_RESERVE_YEAR = param;
					
				}else if(TAG.equals("reserve_month")){
					news.NEWS_RESERVE_MONTH = param;
				}else if(TAG.equals("reserve_date")){
					// A full timestamp is reformatted with the yyyy/MM/dd/HH pattern and split
					// into year, month, day and hour strings; a value without "-" is taken as the
					// day alone.
					if(param.contains("-") ) {
						Date date = CommonMethod.create_date(param, 
								"yyyy-MM-dd HH:mm:ss");
						
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd/HH");
						
						String[] time = sdf.format(date).split("/");
						news.NEWS_RESERVE_YEAR = time[0];
						news.NEWS_RESERVE_MONTH = time[1];
						news.NEWS_RESERVE_DAY = time[2];
						news.NEWS_RESERVE_HOUR = time[3];
					}
					else {
						isFirstNews = true;
						news.NEWS_RESERVE_DAY = param;
					}
				}else if(TAG.equals("reserve_hour")){
					// "00" is the default hour, so it does not stop the hour from being set.
					if( news.NEWS_RESERVE_HOUR == null 
							|| news.NEWS_RESERVE_HOUR.equals("") || news.NEWS_RESERVE_HOUR.equals("00")) {
						news.NEWS_RESERVE_HOUR = param;
					}
				}else if(TAG.equals("created_year")){
					// The created_* parts fill only reserve parts that are still empty, so reserve
					// values win whatever order the tags arrive in.
					if( news.NEWS_RESERVE_YEAR == null 
							|| news.NEWS_RESERVE_YEAR.equals("")) {
						news.NEWS_RESERVE_YEAR = param;
					}
				}else if(TAG.equals("created_month")){
					if( news.NEWS_RESERVE_MONTH == null 
							|| news.NEWS_RESERVE_MONTH.equals("")) {
						news.NEWS_RESERVE_MONTH = param;
					}
				}else if(TAG.equals("created_date")){
					if( news.NEWS_RESERVE_DAY == null 
							|| news.NEWS_RESERVE_DAY.equals("")) {
						news.NEWS_RESERVE_DAY = param;
					}
				}else if(TAG.equals("created")){
					news.NEWS_CREATED = param;
				}else if(TAG.equals("target")){
					news.NEWS_TARGET = param;
				}else if(TAG.equals("target_url")){
					news.NEWS_TARGET_URL = param;
				}
			
			}
		}
		
	}
	
	/**
	 * Keeps an item only if each targeting field is empty or equals its entry in param, in the
	 * order gender, age, param1, param2; param needs four entries once any item sets one of these
	 * fields.
	 */
	public void adjust_attribute(String[] param){
		
		if(isFirstNews){
			
			ArrayList<ShopNewsData> tmp = new ArrayList<ShopNewsData>();
			for(ShopNewsData news : SHOP_NEWS_LIST){
				if( !news.NEWS_GENDER.isEmpty() 
						&& !news.NEWS_GENDER.equals(param[0])) continue;
				if( !news.NEWS_AGE.isEmpty() 
						&& !news.NEWS_AGE.equals(param[1])) continue;
				if( !news.NEWS_USERS_PARAM1.isEmpty() 
						&& !news.NEWS_USERS_PARAM1.equals(param[2])) continue;
				if( !news.NEWS_USERS_PARAM2.isEmpty() 
						&& !news.NEWS_USERS_PARAM2.equals(param[3])) continue;
				tmp.add(news);
			}
			
			SHOP_NEWS_LIST.clear();
			SHOP_NEWS_LIST = tmp;
			
		}
	}
	
	/**
	 * Entries with a non-empty favorite set move to the favorite list, appended after anything
	 * already there; only the rest stay in SHOP_NEWS_LIST.
	 */
	public void adjust_favorite(){
		
		ArrayList<ShopNewsData> tmp = new ArrayList<ShopNewsData>();
		
		for(ShopNewsData news : SHOP_NEWS_LIST){
			
			if(news.NEWS_FAVORITE_IDs == null || news.NEWS_FAVORITE_IDs.size() == 0){
				tmp.add(news);
			} else {
				SHOP_FAVORITE_NEWS_LIST.add(news);
			}

		}
			
		SHOP_NEWS_LIST.clear();
		SHOP_NEWS_LIST = tmp;
	}

	public void remove_not_publish_news(){
		
		ArrayList<ShopNewsData> tmp = new ArrayList<ShopNewsData>();
		
		
		// 今日出てないニュースは除外
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		Date today = calendar.getTime();
		
		for(ShopNewsData news : SHOP_NEWS_LIST){
			
			// Drops entries with no reserve date and entries due later than now; the favorite list
			// is not filtered here.
			if(news.NEWS_RESERVE_DATE!=null
					&& today.getTime() >= news.NEWS_RESERVE_DATE.getTime()){
				tmp.add(news);
			}
		}
		SHOP_NEWS_LIST.clear();
		SHOP_NEWS_LIST = tmp;

	}
	
	public ArrayList<ShopNewsData> getNewsListData(){
		return SHOP_NEWS_LIST;
	}
	
	public ArrayList<ShopNewsData> getNewsFavoriteListData(){
		return SHOP_FAVORITE_NEWS_LIST;
	}
	
	public class ShopNewsData {
		
		private int NEWS_ID;
		private boolean NEWS_VISIBLE;
		private boolean NEWS_DELETE;
		private int NEWS_IMG_ID;
		private Set<String> NEWS_FAVORITE_IDs;
		private String NEWS_TITLE;
		private String NEWS_TEXT;
		private String NEWS_EXPLAIN;
		private String NEWS_TARGET = "";
		private String NEWS_TARGET_URL = "";
		/**
		 * Targeting fields default to "" so adjust_attribute can call isEmpty without a null
		 * check; empty means no restriction.
		 */
		private String NEWS_GENDER = "";
		private String NEWS_AGE = "";
		private String NEWS_USERS_PARAM1 = "";
		private String NEWS_USERS_PARAM2 = "";
		private String NEWS_PUBLISH_DATE;
		private String NEWS_RESERVE_YEAR;
		private String NEWS_RESERVE_MONTH;
		private String NEWS_RESERVE_DAY;
		/**
		 * The "00" default gives news that has date parts but no hour a reserve date at the start
		 * of that day.
		 */
		private String NEWS_RESERVE_HOUR = "00";
		private String NEWS_CREATED;
		private Date NEWS_RESERVE_DATE;
		
		public int getNews_ID(){
			return NEWS_ID;
		}
		
		public boolean getNews_Visible(){
			return NEWS_VISIBLE;
		}
		
		public boolean getNews_Delete(){
			return NEWS_DELETE;
		}
		
		public int getNews_Img_ID(){
			return NEWS_IMG_ID;
		}
		
		public Set<String> getNews_Favorite_ID(){
			return NEWS_FAVORITE_IDs;
		}
		
		public String getNews_Title(){
			return NEWS_TITLE;
		}
		
		public String getNews_Text(){
			return NEWS_TEXT;
		}
		
		public String getNews_Explain(){
			return NEWS_EXPLAIN;
		}
		
		public String getNews_Target(){
			return NEWS_TARGET;
		}
		
		public String getNews_Target_Url(){
			return NEWS_TARGET_URL;
		}
		
		public String getNews_Gender(){
			return NEWS_GENDER;
		}
		
		public String getNews_Age(){
			return NEWS_AGE;
		}
		
		public String getNews_Users_Param1(){
			return NEWS_USERS_PARAM1;
		}
		
		public String getNews_Users_Param2(){
			return NEWS_USERS_PARAM2;
		}
		
		public String getNews_Publish_Date(){
			return NEWS_PUBLISH_DATE;
		}
		
		public String getNews_Reserve_Year(){
			return NEWS_RESERVE_YEAR;
		}
		public String getNews_Reserve_Month(){
			return NEWS_RESERVE_MONTH;
		}
		public String getNews_Reserve_Day(){
			return NEWS_RESERVE_DAY;
		}
		public String getNews_Reserve_Hour(){
			return NEWS_RESERVE_HOUR;
		}		
	}
	
	/**
	 * Only entries in SHOP_NEWS_LIST get a date; an entry missing any of the four parts keeps a
	 * null date.
	 */
	public void set_reserve_date(){
		
		for ( ShopNewsData news : SHOP_NEWS_LIST ) {
			
			if(news.NEWS_RESERVE_YEAR==null || news.NEWS_RESERVE_YEAR.equals("")
					|| news.NEWS_RESERVE_MONTH==null || news.NEWS_RESERVE_MONTH.equals("")
					|| news.NEWS_RESERVE_DAY==null || news.NEWS_RESERVE_DAY.equals("")
					|| news.NEWS_RESERVE_HOUR==null || news.NEWS_RESERVE_HOUR.equals("")){
				continue;
				
			}
			
			// Parts Y, M, D and H become "Y/M/D H:00:00", so minutes and seconds are always zero.
			String date = news.NEWS_RESERVE_YEAR+"/"+
					news.NEWS_RESERVE_MONTH+"/"+
					news.NEWS_RESERVE_DAY +" "+
					news.NEWS_RESERVE_HOUR+":00:00";
			
			if(date !=null && !date.equals("")) {
				
				news.NEWS_RESERVE_DATE = CommonMethod.create_date(date,
						"yyyy/MM/dd HH:mm:ss");
			} else if (news.NEWS_CREATED != null && !date.equals("")
					){
				
				news.NEWS_RESERVE_DATE = CommonMethod.create_date(news.NEWS_CREATED, 
						"yyyy-MM-dd HH:mm:ss");
			}
			
		}
		
	}
	
	public void do_news_sort() {
		
		if(SHOP_NEWS_LIST.size() > 1){
			NewsComparator comparator = new NewsComparator(SHOP_NEWS_LIST);
			Collections.sort(SHOP_NEWS_LIST,comparator);
		}
		if(SHOP_FAVORITE_NEWS_LIST.size() > 1 ) {
			NewsComparator comparator = new NewsComparator(SHOP_FAVORITE_NEWS_LIST);
			Collections.sort(SHOP_FAVORITE_NEWS_LIST,comparator);
		}

	}
	
	class NewsComparator implements Comparator<ShopNewsData> {
        ArrayList<ShopNewsData> base;
        public NewsComparator(ArrayList<ShopNewsData> menus){
        	base = menus;
        }
        /**
         * Puts the newest reserve date first; on equal dates the higher NEWS_ID comes first, e.g.
         * ids 3 and 5 give 5 - 3 = 2, placing 5 before 3. A null date in either entry makes this
         * throw.
         */
        public int compare(ShopNewsData s, ShopNewsData t){
        	
        	long rtn = 0;
        	if(s.NEWS_RESERVE_DATE.getTime() == t.NEWS_RESERVE_DATE.getTime()){
        		return t.NEWS_ID - s.NEWS_ID;
        	}
        	
        	rtn = s.NEWS_RESERVE_DATE.getTime() - t.NEWS_RESERVE_DATE.getTime();

            if (rtn < 0) return 1;
            else return -1;
        }
    }
	
	/**
	 * Logs selected fields of the main list only, through Android's Log.d.
	 */
	public void printAll(){
	
		for(ShopNewsData news : SHOP_NEWS_LIST){
			
			
			Log.d(TAG, "NEWS_ID "+ String.valueOf(news.NEWS_ID));
			Log.d(TAG, "NEWS_VISIBLE "+ String.valueOf(news.NEWS_VISIBLE));
			Log.d(TAG, "NEWS_IMG_ID "+ String.valueOf(news.NEWS_IMG_ID));
			Log.d(TAG, "NEWS_TITLE "+ news.NEWS_TITLE);
			Log.d(TAG, "NEWS_TEXT "+ news.NEWS_TEXT);
			Log.d(TAG, "NEWS_EXPLAIN "+ news.NEWS_EXPLAIN);
			Log.d(TAG, "NEWS_TARGET "+ news.NEWS_TARGET);
			Log.d(TAG, "NEWS_TARGET_URL "+ news.NEWS_TARGET_URL );
			Log.d(TAG, "NEWS_PUBLISH_DATE "+ news.NEWS_PUBLISH_DATE );
			Log.d(TAG, "NEWS_RESERVE_YEAR "+ news.NEWS_RESERVE_YEAR );
			Log.d(TAG, "NEWS_RESERVE_MONTH "+ news.NEWS_RESERVE_MONTH );
			Log.d(TAG, "NEWS_RESERVE_DAY "+ news.NEWS_RESERVE_DAY );
		}
		
	}
}
