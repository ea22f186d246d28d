/*
 * Parses coupon XML into two lists: templates read from "coupons" elements and issued coupons read
 * from "root" elements. set_param fills whichever entry start_param_set added last. When a "root"
 * element closes, end_param_set gives the coupon its own copy of the template with the matching
 * id, derives its end date from the template's month term and marks it lost if it has expired.
 * Templates must therefore be parsed before the coupons that refer to them. The remove_* filters,
 * do_coupon_sort and the birthday helpers then work on the linked lists in place and replace each
 * list object they filter.
 */
package jp.gartador.zipangu.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import jp.gartador.zipangu.common.method.CommonMethod;
import jp.gartador.zipangu.xml.XMLParser;

/**
 * The XMLParser callbacks below receive the element name, the child tag (duptag) and that tag's
 * text.
 */
public class CouponDataList extends XMLParser {

	/**
	 * Set to 1 inside "coupons" and 2 inside "root" by start_param_set, and reset to 0 after every
	 * end callback.
	 */
	private int type;
	
	/**
	 * set_param maps the XML category text onto these values. An unrecognised category leaves a
	 * template's type null.
	 */
	public enum COUPON_TYPE {
		COUPON_NORMAL,			//通常クーポン
		COUPON_PROMOTION,		//プロモーションクーポン
		COUPON_BIRTH,			//バースデークーポン
		COUPON_STAMP,			//スタンプクーポン
		COUPON_INSTALL,			//インストールクーポン
	};

	//ログタグ
    private String TAG = "CouponDataList";

    //クーポンデータの詳細情報
    private ArrayList<CouponBase> COUPON_BASE_LIST = new ArrayList<CouponBase>();
    //クーポンデータ一覧情報
    private ArrayList<CouponData> COUPON_DATA_LIST = new ArrayList<CouponData>();

    /**
     * One issued coupon. Its own start and end dates can differ from its template's, and
     * COUPON_LOSE holds the expiry result from check_term.
     */
    public class CouponData {
    	private int COUPON_ID; 					//N一覧ID
    	private int COUPON_BASE_ID; 			//N親ID
    	/**
    	 * The raw "created" text, kept so remove_duplicate_coupon can compare exact strings rather
    	 * than parsed dates.
    	 */
    	private String DUPLICATE_CREATED;
    	/**
    	 * Filled only in end_param_set, with a fresh copy of the matching template. It stays null
    	 * when no template id matches.
    	 */
    	private CouponBase COUPON_BASE; 		//クーポンデータ詳細
    	private Date COUPON_START_DATE; 		//N有効期限開始
    	/**
    	 * Derived from the start date plus the template's month term, or, for birthday coupons, by
    	 * set_birth_term. It is not parsed from XML.
    	 */
    	private Date COUPON_END_DATE;   		//N有効期限終了
    	private Date COUPON_CREATED;    		//Nクーポン一覧登録日時
    	/**
    	 * The reference time for expiry checks. check_term dereferences it, so "current_time" must
    	 * have been parsed before a coupon is checked.
    	 */
    	private Date COUPON_DATE_SERVER; 		//Nサーバー時刻
    	private boolean COUPON_SCRATCH;  		//Nスクラッチフラグ
    	private boolean COUPON_USED;     		//N使用済フラグ
    	private boolean COUPON_LOSE;			//N廃止

    	public int getCoupon_Id(){
    		return COUPON_ID;
    	}

    	public int getCoupon_Base_Id(){
    		return COUPON_BASE_ID;
    	}

    	public CouponBase getCoupon_Base(){
    		return COUPON_BASE;
    	}

    	public Date getCoupon_Start_Date() {
    		return COUPON_START_DATE;
    	}

    	public Date getCoupon_End_Date() {
    		return COUPON_END_DATE;
    	}

    	public Date getCoupon_Created() {
    		return COUPON_CREATED;
    	}

    	public Date getCoupon_Date_Sever() {
    		return COUPON_DATE_SERVER;
    	}

    	public boolean getCoupon_Scratch(){
    		return COUPON_SCRATCH;
    	}

    	public boolean getCoupon_Used(){
    		return COUPON_USED;
    	}

    	public boolean getCoupon_Lose(){
    		return COUPON_LOSE;
    	}
    }

    /**
     * A coupon template from a "coupons" element. Each issued coupon receives a copy of it rather
     * than a shared reference.
     */
    public class CouponBase {
    	private COUPON_TYPE type; 		  		//Nクーポン種別
    	/**
    	 * remove_duplicate_stamp_coupon groups stamp templates by this rank.
    	 */
    	private String COUPON_STAMP_RANK="";	//N获赠条件
		private int COUPON_ID; 			  		//Nクーポン詳細ID
		private Date COUPON_RESERVE_DATE;  		//当クーポンの公開予約日時
    	private Date COUPON_START_DATE; 		//N有効期限開始
    	private Date COUPON_END_DATE;   		//N有効期限終了
		/**
		 * Whole months as text. When it is non-empty it must parse with Integer.valueOf, or
		 * end_param_set and set_birth_term throw NumberFormatException.
		 */
		private String COUPON_TERM="";		  	//Nクーポン有効期限
		private String COUPON_PUBLISH_USER="";	//Nクーポン発行者
		private String COUPON_TITLE="";		  	//Nクーポンタイトル
		private int COUPON_IMAGE_ID=0;		  	//NイメージID
		private String COUPON_CONTENT="";	  	//Nクーポン内容   使用上のご注意等、利用規約
		private String COUPON_REQUIREMENT="";	//Nクーポン使用有無
		private String COUPON_ATTENTION="";	  	//Nフッター表示用文言
    	private Date COUPON_CREATED;    		//Nクーポン登録日時

    	public COUPON_TYPE getCoupon_Type() {
    		return type;
    	}

    	public String getCoupon_Stamp_Rank() {
    		return COUPON_STAMP_RANK;
    	}

    	public int getCoupon_ID() {
    		return COUPON_ID;
    	}

    	public Date getCoupon_Reserve_Date() {
    		return COUPON_RESERVE_DATE;
    	}

    	public Date getCoupon_Start_Date() {
    		return COUPON_START_DATE;
    	}

    	public Date getCoupon_End_Date() {
    		return COUPON_END_DATE;
    	}

    	public String getCoupon_Term() {
    		return COUPON_TERM;
    	}

    	public String getCoupon_Publish_User() {
    		return COUPON_PUBLISH_USER;
    	}

    	public String getCoupon_Title() {
    		return COUPON_TITLE;
    	}

    	public int getCoupon_Image_Id() {
    		return COUPON_IMAGE_ID;
    	}

    	public String getCoupon_Content() {
    		return COUPON_CONTENT;
    	}

    	public String getCoupon_Requirement() {
    		return COUPON_REQUIREMENT;
    	}

    	public String getCoupon_Attention() {
    		return COUPON_ATTENTION;
    	}

    }

    /**
     * Only replaces the coupon list, so templates parsed earlier stay available for linking.
     */
    public void init_param() {
        if(COUPON_DATA_LIST!=null&&COUPON_DATA_LIST.size()!=0) COUPON_DATA_LIST.clear();
        COUPON_DATA_LIST = new ArrayList<CouponData>();
    }

    /**
     * Gives the template list a fresh empty ArrayList, so any list obtained earlier from
     * getCoupon_Base_List is no longer the one being filled.
     */
    public void init_base(){
    	if(COUPON_BASE_LIST!=null&&COUPON_BASE_LIST.size()!=0){
    		COUPON_BASE_LIST.clear();
    		COUPON_BASE_LIST= null;
    	}
    	COUPON_BASE_LIST = new ArrayList<CouponBase>();
    }

    /**
     * Non-empty lists are cleared and set to null, but empty lists are left in place. After this,
     * call init_base and init_param before parsing or filtering again, because every callback and
     * filter dereferences both lists.
     */
    public void clear_param() {
        if(COUPON_BASE_LIST!=null&&COUPON_BASE_LIST.size()!=0){
    		COUPON_BASE_LIST.clear();
    		COUPON_BASE_LIST= null;
    	}
        if(COUPON_DATA_LIST!=null&&COUPON_DATA_LIST.size()!=0){
       		COUPON_DATA_LIST.clear();
       		COUPON_DATA_LIST= null;
       	}
    }

    @Override
    protected void start_param_set(String element) {
        // Every opening element adds a blank entry, and set_param writes into the last one added,
        // so entries fill strictly in document order.
        if(element.equals("coupons")) {
        	type =  1;
            COUPON_BASE_LIST.add(new CouponBase());
        } else if(element.equals("root")) {
        	type = 2;
        	COUPON_DATA_LIST.add(new CouponData());
        }
    }

    /* (非 Javadoc)
     * @see jp.gartador.zipangu.xml.XMLParser#end_param_set(java.lang.String)
     * */
    @Override
    protected void end_param_set(String element) {
        // The type check means linking runs only when the coupon's end arrives while type still
        // holds the 2 set at its start.
        if(element.equals("root") && type == 2) {
            if(COUPON_DATA_LIST.size() <=0) return;
            CouponData target = COUPON_DATA_LIST.get(COUPON_DATA_LIST.size()-1);
            // Linear search for the first template whose id equals the coupon's coupons_id.
            // Templates parsed after this point are never matched.
            for(CouponBase _base : COUPON_BASE_LIST){
            	if(_base.getCoupon_ID() != target.getCoupon_Base_Id()) continue;
            	// A fresh CouponBase is built field by field, so later changes to the template
            	// list leave this coupon's copy alone. COUPON_CREATED is not among the copied
            	// fields.
            	target.COUPON_BASE = new CouponBase();

            	target.COUPON_BASE.type = _base.type;
            	target.COUPON_BASE.COUPON_STAMP_RANK= _base.COUPON_STAMP_RANK;
            	target.COUPON_BASE.COUPON_ID = _base.COUPON_ID;
            	target.COUPON_BASE.COUPON_TERM= _base.COUPON_TERM;
            	target.COUPON_BASE.COUPON_PUBLISH_USER = _base.COUPON_PUBLISH_USER;
            	target.COUPON_BASE.COUPON_TITLE = _base.COUPON_TITLE;
                target.COUPON_BASE.COUPON_IMAGE_ID = _base.COUPON_IMAGE_ID;
                target.COUPON_BASE.COUPON_CONTENT = _base.COUPON_CONTENT;
                target.COUPON_BASE.COUPON_REQUIREMENT = _base.COUPON_REQUIREMENT;
                target.COUPON_BASE.COUPON_ATTENTION = _base.COUPON_ATTENTION;
                target.COUPON_BASE.COUPON_RESERVE_DATE = _base.COUPON_RESERVE_DATE;
                target.COUPON_BASE.COUPON_START_DATE = _base.COUPON_START_DATE;
                target.COUPON_BASE.COUPON_END_DATE = _base.COUPON_END_DATE;
            	break;
            }

            // Without a linked template, check_term is skipped and COUPON_LOSE stays false;
            // remove_not_exist_coupon later drops such coupons.
            if(target.COUPON_BASE==null||target.COUPON_BASE.COUPON_TERM==null) return;
            // Example: a coupon started on day 15 of month 1 with term "3" ends on day 15 of month
            // 4. An empty term leaves COUPON_END_DATE null.
            if(!target.COUPON_BASE.COUPON_TERM.isEmpty() && !target.COUPON_BASE.COUPON_TERM.equals("") && target.COUPON_START_DATE != null) {
            	Calendar calendar1 = Calendar.getInstance();
            	calendar1.setTime(target.COUPON_START_DATE);
                calendar1.add(Calendar.MONTH,Integer.valueOf(target.COUPON_BASE.COUPON_TERM));
                target.COUPON_END_DATE = calendar1.getTime();
            }
            // Runs for every linked coupon, including one whose term is empty.
            check_term(target);
        }
        // Reached on every closing element, whether or not linking took place.
        type = 0;
    }

    @Override
    protected void set_param(String element, String duptag, String param) {
        // Child values are routed by the element name that the parser passes, not by the
        // callback's type field.
        if(element.equals("coupons")) {
            if(COUPON_BASE_LIST.size() <=0) return;
            CouponBase data = COUPON_BASE_LIST.get(COUPON_BASE_LIST.size()-1);
            // The XML word "expiry" maps to the stamp type and "sales" to promotion.
            if(duptag.equals("category")) {
                if(param.equals("normal")) data.type = COUPON_TYPE.COUPON_NORMAL;
                else if(param.equals("birthday")) data.type = COUPON_TYPE.COUPON_BIRTH;
                else if(param.equals("sales")) data.type = COUPON_TYPE.COUPON_PROMOTION;
                else if(param.equals("expiry")) data.type = COUPON_TYPE.COUPON_STAMP;
                else if(param.equals("download")) data.type = COUPON_TYPE.COUPON_INSTALL;
            } else if(duptag.equals("stamp_rank")) {
            	// Storing "regular" here lets remove_duplicate_stamp_coupon treat blank and
            	// "regular" ranks as one group.
            	if(param==null||param.length()==0||param.equals("")) data.COUPON_STAMP_RANK = "regular";
            	else data.COUPON_STAMP_RANK = param;
            } else if(duptag.equals("id")) {
                data.COUPON_ID = Integer.valueOf(param);
            } else if(duptag.equals("reserve_date")){
            	data.COUPON_RESERVE_DATE = CommonMethod.create_date(param, "yyyy-MM-dd HH:mm:ss");
            } else if(duptag.equals("expiration_date_start")) {
            	// An empty value leaves the start date null, which remove_not_enabled_coupon and
            	// remove_illegal_coupon later treat as not shown.
            	if(param.isEmpty() ||param.equals("")) return;
                data.COUPON_START_DATE = CommonMethod.create_date(param, "yyyy-MM-dd HH:mm:ss");
            } else if(duptag.equals("expiration_date_end")) {
            	// An explicit null here means no end date, and check_term then falls back to
            	// checking the start date.
            	if(param.isEmpty() ||param.equals("")) data.COUPON_END_DATE = null;
            	else data.COUPON_END_DATE = CommonMethod.create_date(param, "yyyy-MM-dd HH:mm:ss");
            } else if(duptag.equals("expiration_term")) {
            	data.COUPON_TERM = param;
            } else if(duptag.equals("title")) {
                data.COUPON_TITLE  = param;
            } else if(duptag.equals("image_id")) {
            	// A missing or empty image id keeps the default of 0.
            	if(param==null) return;
            	if(param.equals("")) return;
                data.COUPON_IMAGE_ID  = Integer.valueOf(param);
            } else if(duptag.equals("content")) {
                data.COUPON_CONTENT  = param;
            } else if(duptag.equals("requirement")) {
                data.COUPON_REQUIREMENT  = param;
            } else if(duptag.equals("attention")) {
                data.COUPON_ATTENTION  = param;
            } else if(duptag.equals("created")) {
                data.COUPON_CREATED  = CommonMethod.create_date(param, "yyyy-MM-dd HH:mm:ss");
            }
        } else if(element.equals("root")) {
        	if(COUPON_DATA_LIST.size() <=0) return;
            CouponData data = COUPON_DATA_LIST.get(COUPON_DATA_LIST.size()-1);
            // "id" is tested outside the else-if chain below. Since the tags differ, at most one
            // branch runs either way.
            if(duptag.equals("id")) {
            	data.COUPON_ID = Integer.valueOf(param);
            }

            if(duptag.equals("coupons_id")){
            	data.COUPON_BASE_ID = Integer.valueOf(param);
            } else if(duptag.equals("created")){
            	// The issue time becomes both the coupon's start and its created time. The raw
            	// text is kept as well for duplicate detection.
            	data.COUPON_START_DATE = CommonMethod.create_date(param, "yyyy-MM-dd HH:mm:ss");
            	data.COUPON_CREATED = CommonMethod.create_date(param, "yyyy-MM-dd HH:mm:ss");
            	data.DUPLICATE_CREATED = param;
            } else if(duptag.equals("scratched_flag")){
            	// Any non-zero number counts as true. Non-numeric text throws
            	// NumberFormatException.
            	data.COUPON_SCRATCH = (Integer.valueOf(param) == 0?false:true);
            } else if(duptag.equals("used_flag")){
               	data.COUPON_USED = (Integer.valueOf(param) == 0?false:true);
           	} else if(duptag.equals("current_time")){
           		// An empty server time leaves the previous value, or null, in place.
           		if(param.isEmpty() ||param.equals("")) return;
           		data.COUPON_DATE_SERVER = CommonMethod.create_date(param, "yyyy-MM-dd HH:mm:ss");
           	}
        }
    }

    /**
     * Keeps only the newest stamp template of each known rank, plus every non-stamp template and
     * every stamp template whose rank is unknown.
     */
    public void remove_duplicate_stamp_coupon(){
    	// Sorting newest first means the first template seen for a rank wins. Example: bronze
    	// templates created at T1 and later T2 sort as T2, T1, so T2 is kept and T1 dropped.
    	if(COUPON_BASE_LIST.size() > 1){
	    	BaseComparator comparator = new BaseComparator(COUPON_BASE_LIST);
			Collections.sort(COUPON_BASE_LIST, comparator );
    	}
		ArrayList<CouponBase> tmp_list = new ArrayList<CouponBase>();
		boolean regular_flg = false;
		boolean bronze_flg = false;
		boolean silver_flg = false;
		boolean gold_flg = false;
		boolean platinum_flg = false;
    	// Each flag records that its rank has already been kept. A later template of the same rank
    	// is skipped by the continue.
    	for (CouponBase target : COUPON_BASE_LIST) {
    		if(target.type == COUPON_TYPE.COUPON_STAMP){
    			// set_param turns an empty stamp_rank into "regular"; a rank left at its initial
    			// empty value counts as regular too.
    			if(target.COUPON_STAMP_RANK==null||target.COUPON_STAMP_RANK.equals("")||target.COUPON_STAMP_RANK.length()==0||target.COUPON_STAMP_RANK.equals("regular")){
    				if(regular_flg) continue;
    				else regular_flg = true;
    			} else if (target.COUPON_STAMP_RANK.equals("bronze")){
    				if(bronze_flg) continue;
    				else bronze_flg = true;
    			} else if (target.COUPON_STAMP_RANK.equals("silver")){
    				if(silver_flg) continue;
    				else silver_flg = true;
    			} else if (target.COUPON_STAMP_RANK.equals("gold")){
    				if(gold_flg) continue;
    				else gold_flg = true;
    			} else if (target.COUPON_STAMP_RANK.equals("platinum")){
    				if(platinum_flg) continue;
    				else platinum_flg = true;
    			}
    		}
    		tmp_list.add(target);
    	}
    	COUPON_BASE_LIST.clear();
    	COUPON_BASE_LIST =tmp_list;
    }

    /**
     * Drops templates with no start date. Coupons already linked keep their own copies, so this
     * filter affects only the template list.
     */
    public void remove_not_enabled_coupon(){
    	ArrayList<CouponBase> tmp_list = new ArrayList<CouponBase>();
    	for (CouponBase target : COUPON_BASE_LIST) {
    		// 有効着用日付 開始日付は必ず入力されていると想定。されていない場合は非表示
    		if(target.COUPON_START_DATE==null) continue;
    		tmp_list.add(target);
    	}
    	COUPON_BASE_LIST.clear();
    	COUPON_BASE_LIST =tmp_list;
    }

    //除去重复数据
    public void remove_duplicate_coupon() {
        // Empty pre_date and -1 pre_base make sure the first coupon is always kept.
        ArrayList<CouponData> tmp_list = new ArrayList<CouponData>();
        String pre_date  ="";
        int pre_base = -1;
        for (CouponData target : COUPON_DATA_LIST) {
        	// Relies on list order: a coupon is dropped only when its DUPLICATE_CREATED text and
        	// base equal those of the entry before it and its type is birthday, stamp or install.
        	if(!pre_date.equals("")&&pre_date.equals(target.DUPLICATE_CREATED)&&pre_base == target.COUPON_BASE_ID) {
        		// A matching normal or promotion coupon is kept even when it repeats the previous
        		// one. Reaching this test with a null COUPON_BASE throws, so
        		// remove_not_exist_coupon should run first.
        		if(target.COUPON_BASE.type == COUPON_TYPE.COUPON_BIRTH || target.COUPON_BASE.type == COUPON_TYPE.COUPON_STAMP || target.COUPON_BASE.type == COUPON_TYPE.COUPON_INSTALL) {
        			pre_date = target.DUPLICATE_CREATED;
        			continue;
        		}
        	}
        	// pre_date and pre_base move on only for coupons that are kept or not matched, so a
        	// run of three identical birthday entries keeps just the first.
        	pre_date = target.DUPLICATE_CREATED;
        	pre_base = target.COUPON_BASE_ID;
        	tmp_list.add(target);
        }
        COUPON_DATA_LIST.clear();
        COUPON_DATA_LIST = tmp_list;
    }

    /**
     * Keeps coupons that have a template, are unused and are not lost. Later filters and birthday
     * helpers dereference COUPON_BASE, so this usually runs before them.
     */
    public void remove_not_exist_coupon () {
    	ArrayList<CouponData> tmp_list = new ArrayList<CouponData>();
        for (CouponData target : COUPON_DATA_LIST) {
        	if(target.COUPON_BASE==null||target.COUPON_USED||target.COUPON_LOSE) continue;
        	tmp_list.add(target);
        }
        COUPON_DATA_LIST.clear();
        COUPON_DATA_LIST = tmp_list;
    }


    public ArrayList<CouponBase> getCoupon_Base_List() {
        return COUPON_BASE_LIST;
    }


    public ArrayList<CouponData> getCoupon_Data_List() {
        return COUPON_DATA_LIST;
    }

    /**
     * Orders templates newest first; remove_duplicate_stamp_coupon relies on this. The list passed
     * to the constructor plays no part in the comparison.
     */
    class BaseComparator implements Comparator<CouponBase> {
    	ArrayList<CouponBase> base;
    	public BaseComparator(ArrayList<CouponBase> menus) {
    		base = menus;
    	}
		@Override
		public int compare(CouponBase s, CouponBase t) {
			// Sorts newest COUPON_CREATED first; equal timestamps keep their order. A null
			// COUPON_CREATED on either side throws here.
			return t.COUPON_CREATED.compareTo(s.COUPON_CREATED);
		}
    }

    /**
     * Orders coupons by descending COUPON_ID. Example: ids 3, 9, 5 sort as 9, 5, 3.
     */
    class CouponComparator implements Comparator<CouponData> {
    	ArrayList<CouponData> base;
    	public CouponComparator(ArrayList<CouponData> menus) {
    		base = menus;
    	}
		@Override
		public int compare(CouponData s, CouponData t) {
			return t.COUPON_ID - s.COUPON_ID;
		}
    }

    /**
     * Sorting is skipped for lists of zero or one entry, which are already ordered.
     */
    public void do_coupon_sort(){
    	if(COUPON_DATA_LIST.size() > 1){
	    	CouponComparator comparator = new CouponComparator(COUPON_DATA_LIST);
			Collections.sort(COUPON_DATA_LIST, comparator );
    	}
    }

    /**
     * Returns a birthday coupon's id or -1. Passing -1 returns the first birthday coupon in list
     * order and sets IsBirthdayCoupon; any other id returns that id only if it belongs to a
     * birthday coupon.
     */
    public int check_birth(int id){
    	int ret = -1;
    	IsBirthdayCoupon = false;
    	for(CouponData target_data : COUPON_DATA_LIST) {
    		if(target_data.COUPON_BASE.type !=  COUPON_TYPE.COUPON_BIRTH) continue;
    		if(id == -1) {
    			IsBirthdayCoupon = true;
    			ret = target_data.COUPON_ID;
    			break;
    		} else {
        		if(target_data.COUPON_ID == id){
        			ret = target_data.COUPON_ID;
        			break;
        		}
    		}
    	}
    	return ret;
    }

    /**
     * Unlike check_birth, this matches any coupon type with the given id.
     */
    public boolean check_birth_exist(int id){
    	boolean ret = false;
    	for(CouponData target_data : COUPON_DATA_LIST) {
    		if(target_data.COUPON_ID == id){
    			ret = true;
    			break;
    		}
    	}
    	return ret;
    }

    public void set_birth_term(String birth_day){
    	set_birth_term(birth_day, -1);
    }

    /**
     * Rebuilds every birthday coupon's validity window from the user's birth month, keeping the
     * year of its start date. Only the coupon whose id equals id starts on the birthday itself;
     * the others start on day 1 of that month.
     */
    public void set_birth_term(String birth_day, int id){
    	for(CouponData target_data : COUPON_DATA_LIST) {
    		if(target_data.COUPON_BASE.type !=  COUPON_TYPE.COUPON_BIRTH) continue;
    		long today = target_data.COUPON_START_DATE.getTime();
    		// birth_day is split on "/" and reads the month from part 1 and the day from part 2,
    		// so it needs at least three parts, as in year/month/day.
    		String buff[] = birth_day.split("/");
            Calendar calendar2 = Calendar.getInstance();
            calendar2.setTimeInMillis(today);
            calendar2.set(Calendar.MONTH, Integer.valueOf(buff[1]) - 1);
            // With the one-argument overload id is -1, so every birthday coupon starts on day 1.
            if(target_data.COUPON_ID != id) calendar2.set(Calendar.DAY_OF_MONTH, 1);
            else calendar2.set(Calendar.DAY_OF_MONTH, Integer.valueOf(buff[2]));
            calendar2.set(Calendar.HOUR_OF_DAY, 0);
            calendar2.set(Calendar.MINUTE, 0);
            calendar2.set(Calendar.SECOND, 0);
            target_data.COUPON_START_DATE = calendar2.getTime();
            // Calendar is lenient, so months past 11 roll into the next year. Example: birth month
            // 11 with term "3" sets month index 13, which becomes February of the following year.
            calendar2.set(Calendar.MONTH,Integer.valueOf(buff[1]) - 1+Integer.valueOf(target_data.COUPON_BASE.COUPON_TERM));
            target_data.COUPON_END_DATE = calendar2.getTime();
            // The lost flag is cleared before check_term because the window has moved and must be
            // judged afresh against server time.
            target_data.COUPON_LOSE = false;
            check_term(target_data);
    	}
    }

    /**
     * Birthday, stamp and install coupons are kept whatever their template dates are. Other types
     * need a template start date.
     */
    public void remove_illegal_coupon(){
    	ArrayList<CouponData> tmp_list = new ArrayList<CouponData>();
    	for(CouponData target_data : COUPON_DATA_LIST){
    		if(target_data.COUPON_BASE.type == COUPON_TYPE.COUPON_BIRTH || target_data.COUPON_BASE.type == COUPON_TYPE.COUPON_STAMP
    				|| target_data.COUPON_BASE.type == COUPON_TYPE.COUPON_INSTALL)  {
    			tmp_list.add(target_data);
    			continue;
    		}
    		if(target_data.COUPON_BASE.COUPON_START_DATE == null) continue;
    		tmp_list.add(target_data);
    	}
    	COUPON_DATA_LIST.clear();
    	COUPON_DATA_LIST = tmp_list;
    }

    /**
     * Sets COUPON_LOSE when the relevant end date is before the server time. It never clears the
     * flag; only set_birth_term does that.
     */
    private void check_term(CouponData target){
		// These three types expire by the coupon's own derived end date. The others expire by the
		// template's fixed end date.
		if(target.COUPON_BASE.type == COUPON_TYPE.COUPON_BIRTH || target.COUPON_BASE.type == COUPON_TYPE.COUPON_STAMP ||
				target.COUPON_BASE.type == COUPON_TYPE.COUPON_INSTALL) {
    		if(target.COUPON_END_DATE != null) {
    			// An end equal to the start, for example from a term of "0", is treated as never
    			// expiring. A non-null end with a null start throws here.
    			if(target.COUPON_START_DATE.compareTo(target.COUPON_END_DATE) == 0) return;
	    		Date now = new Date();
		    	// Expiry is measured against the parsed server time, so the device clock has no
		    	// effect.
		    	long today = target.getCoupon_Date_Sever().getTime();
		    	long comp = target.COUPON_END_DATE.getTime();
		    	if(comp < today) target.COUPON_LOSE = true;
	    	}
		} else {
			// A template end date outranks the coupon's own end date for normal and promotion
			// coupons.
			if(target.COUPON_BASE.COUPON_END_DATE != null) {
	    		Date now = new Date();
		    	long today = target.getCoupon_Date_Sever().getTime();
		    	long comp = target.COUPON_BASE.COUPON_END_DATE.getTime();
		    	if(comp < today) target.COUPON_LOSE = true;
	    	} else {
	    		// Without any end date, a template start date alone keeps the coupon valid; with
	    		// neither date the coupon is lost.
	    		if(target.COUPON_BASE.COUPON_START_DATE==null) target.COUPON_LOSE = true;
	    	}
		}
    }

    /**
     * Debug output of the template list to the Android log under TAG.
     */
    public void printBase(){
		for(CouponBase target : COUPON_BASE_LIST){
			Log.d(TAG, "COUPON_TYPE " + String.valueOf(target.type));
			Log.d(TAG, "COUPON_ID " + String.valueOf(target.COUPON_ID));
            Log.d(TAG, "COUPON_RESERVE_DATE " + String.valueOf(target.COUPON_RESERVE_DATE));
            Log.d(TAG, "COUPON_START_DATE " + String.valueOf(target.COUPON_START_DATE));
            Log.d(TAG, "COUPON_END_DATE " + String.valueOf(target.COUPON_END_DATE));
			Log.d(TAG, "COUPON_TERM " + target.COUPON_TERM);
			Log.d(TAG, "COUPON_PUBLISH_USER " + target.COUPON_PUBLISH_USER);
			Log.d(TAG, "COUPON_TITLE " + target.COUPON_TITLE);
			Log.d(TAG, "COUPON_CONTENT " + target.COUPON_CONTENT);
			Log.d(TAG, "COUPON_REQUIREMENT " + target.COUPON_REQUIREMENT);
			Log.d(TAG, "COUPON_ATTENTION " + target.COUPON_ATTENTION);
		}
    }

    /**
     * Debug output of each coupon with its template copy. The template's dates are logged before
     * the coupon's own derived dates, and a coupon without a template throws.
     */
    public void printData(){
		for(CouponData target : COUPON_DATA_LIST){
            Log.d(TAG, "COUPON_ID " + String.valueOf(target.COUPON_ID));
            Log.d(TAG, "COUPON_BASE_ID " + String.valueOf(target.COUPON_BASE_ID));
            CouponBase base = target.getCoupon_Base();
            Log.d(TAG, "COUPON_TYPE " + String.valueOf(base.type));
            Log.d(TAG, "COUPON_ID " + String.valueOf(base.COUPON_ID));
            Log.d(TAG, "COUPON_RESERVE_DATE " + String.valueOf(base.COUPON_RESERVE_DATE));
            Log.d(TAG, "COUPON_START_DATE " + String.valueOf(base.COUPON_START_DATE));
            Log.d(TAG, "COUPON_END_DATE " + String.valueOf(base.COUPON_END_DATE));
            Log.d(TAG, "COUPON_TERM " + base.COUPON_TERM);
            Log.d(TAG, "COUPON_PUBLISH_USER " + base.COUPON_PUBLISH_USER);
            Log.d(TAG, "COUPON_TITLE " + base.COUPON_TITLE);
            Log.d(TAG, "COUPON_CONTENT " + base.COUPON_CONTENT);
            Log.d(TAG, "COUPON_REQUIREMENT " + base.COUPON_REQUIREMENT);
            Log.d(TAG, "COUPON_ATTENTION " + base.COUPON_ATTENTION);
            Log.d(TAG, "COUPON_START_DATE " + String.valueOf(target.COUPON_START_DATE));
            Log.d(TAG, "COUPON_END_DATE " + String.valueOf(target.COUPON_END_DATE));
            Log.d(TAG, "COUPON_SCRATCH " + String.valueOf(target.COUPON_SCRATCH));
            Log.d(TAG, "COUPON_USED " + String.valueOf(target.COUPON_USED));
		}
    }

    /**
     * check_birth sets this to false on every call and to true only when it is called with -1 and
     * a birthday coupon exists.
     */
    private boolean IsBirthdayCoupon = false;

}
