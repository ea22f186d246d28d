/*
 * Builds per-category shop menu lists from parser callbacks. Each "root" element supplies a
 * category id, a name and a sort order, held in temporary fields until the element ends. Each
 * "menu" element appends a ShopMenuData under the current category name, and later set_param calls
 * fill that menu. The getters map a position to a category id, the id to a name, and the name to
 * its menu list. init_param resets everything before a parse; afterwards init_menu drops deleted
 * menus and do_menu_sort orders each list.
 */
package jp.gartador.zipangu.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import jp.gartador.zipangu.xml.XMLParser;

public class ShopMenuDataList extends XMLParser {

	private String TAG = "ShopMenuDataList";

	/**
	 * Category ids in the order their id tags arrive; positions in this list are the idx values
	 * the getters accept.
	 */
	private ArrayList<Integer> SHOP_MENU_CATEGORY_ID = new ArrayList<Integer>();
	/**
	 * Category id to sort order, filled as each root element ends and read by do_sort.
	 */
	private HashMap<Integer, Integer> TMP_SHOP_MENU_SORT_ORDER = new HashMap<Integer, Integer>();
	private TreeMap<Integer, Integer> SHOP_MENU_SORT_ORDER = new TreeMap<Integer, Integer>();
	private HashMap<Integer, String> SHOP_MENU_CATEGORY = new HashMap<Integer, String>();
	/**
	 * Keyed by category name rather than id, so categories with equal names share one entry.
	 */
	private HashMap<String, ArrayList<ShopMenuData>> SHOP_MENU_DATA_LIST = new HashMap<String, ArrayList<ShopMenuData>>();

	/**
	 * Temporaries for the root being parsed; -1 and null mean not yet seen.
	 */
	private int tmp_id = -1;
	private int tmp_sort_id = -1;
	private String tmp_category_name = null;

	/**
	 * Lists handed out earlier by getShopMenuDataList are cleared here too, so callers still
	 * holding them see them emptied.
	 */
	public void init_param() {

		if (SHOP_MENU_DATA_LIST != null) {
			for (String key : SHOP_MENU_DATA_LIST.keySet()) {
				ArrayList<ShopMenuData> menus = SHOP_MENU_DATA_LIST.get(key);
				if (menus != null && menus.size() != 0) {
					menus.clear();
				}
			}
			SHOP_MENU_DATA_LIST.clear();
			SHOP_MENU_DATA_LIST = null;
		}

		SHOP_MENU_DATA_LIST = new HashMap<String, ArrayList<ShopMenuData>>();

		if (TMP_SHOP_MENU_SORT_ORDER != null) {

			TMP_SHOP_MENU_SORT_ORDER.clear();
			TMP_SHOP_MENU_SORT_ORDER = null;
		}

		TMP_SHOP_MENU_SORT_ORDER = new HashMap<Integer, Integer>();

		if (SHOP_MENU_SORT_ORDER != null) {

			SHOP_MENU_SORT_ORDER.clear();
			SHOP_MENU_SORT_ORDER = null;
		}
		SHOP_MENU_SORT_ORDER = new TreeMap<Integer, Integer>();

		if (SHOP_MENU_CATEGORY != null) {
			SHOP_MENU_CATEGORY.clear();
			SHOP_MENU_CATEGORY = null;
		}
		SHOP_MENU_CATEGORY = new HashMap<Integer, String>();

		if (SHOP_MENU_CATEGORY_ID != null) {
			SHOP_MENU_CATEGORY_ID.clear();
			SHOP_MENU_CATEGORY_ID = null;
		}

		SHOP_MENU_CATEGORY_ID = new ArrayList<Integer>();

	}

	@Override
	protected void start_param_set(String element) {
		// A menu opened before any name tag goes under the null key, which HashMap permits.
		if (element.equals("menu")) {
			if (!SHOP_MENU_DATA_LIST.containsKey(tmp_category_name)) {
				SHOP_MENU_DATA_LIST.put(tmp_category_name,
						new ArrayList<ShopMenuData>());
			}
			ArrayList<ShopMenuData> menus = SHOP_MENU_DATA_LIST
					.get(tmp_category_name);
			menus.add(new ShopMenuData());
		}
	}

	@Override
	protected void end_param_set(String element) {
		// Commits a category only once an id was seen, then resets the temporaries for the next
		// root.
		if (element.equals("root") && tmp_id != -1) {
			TMP_SHOP_MENU_SORT_ORDER.put(tmp_id, tmp_sort_id);
			SHOP_MENU_CATEGORY.put(tmp_id, tmp_category_name);
			tmp_id = -1;
			tmp_sort_id = -1;
			tmp_category_name = null;
		}
	}

	@Override
	protected void set_param(String element, String TAG, String param) {
		// A value that does not parse is printed, and only that one field is skipped.
		try {
			if (element.equals("root")) {
				if (TAG.equals("id")) {
					tmp_id = Integer.valueOf(param);
					SHOP_MENU_CATEGORY_ID.add(Integer.valueOf(param));
				} else if (TAG.equals("name")) {
					tmp_category_name = param;
					if (SHOP_MENU_DATA_LIST == null) {
						SHOP_MENU_DATA_LIST = new HashMap<String, ArrayList<ShopMenuData>>();
					}
					// Always installs a new empty list, so a repeated category name discards the
					// menus gathered under it before.
					SHOP_MENU_DATA_LIST.put(tmp_category_name,
							new ArrayList<ShopMenuData>());

				} else if (TAG.equals("sort_order")) {
					tmp_sort_id = Integer.valueOf(param);
				}
			} else if (element.equals("menu")) {
				ArrayList<ShopMenuData> menus = SHOP_MENU_DATA_LIST
						.get(tmp_category_name);
				// Fields arriving before any menu opened are ignored; each field goes to the most
				// recently opened menu.
				if (menus.size() != 0) {
					ShopMenuData menu = menus.get(menus.size() - 1);
					if (TAG.equals("id")) {
						menu.MENU_ID = Integer.valueOf(param);
					} else if (TAG.equals("image_id")) {
						menu.MENU_IMG_ID = Integer.valueOf(param);
					} else if (TAG.equals("content")) {
						menu.MENU_TITLE = param;
					} else if (TAG.equals("sub_comment")) {
						menu.MENU_TEXT = param;
					} else if (TAG.equals("detail_image_id")) {
						menu.MENU_DETAIL_IMG_ID = Integer.valueOf(param);
						menu.MENU_DETAIL = true;
					} else if (TAG.equals("detail_title")) {
						menu.MENU_DETAIL_TITLE = param;
						menu.MENU_DETAIL = true;
					} else if (TAG.equals("detail_content")) {
						menu.MENU_DETAIL_TEXT = param;
						menu.MENU_DETAIL = true;
					} else if (TAG.equals("detail_sub_comment")) {
						menu.MENU_DETAIL_SUBTEXT = param;
						menu.MENU_DETAIL = true;
					} else if (TAG.equals("sort_order")) {
						menu.MENU_SORT_ID = param;
					} else if (TAG.equals("delete_flag")) {
						// Any value other than "0" marks the menu deleted.
						if (param.equals("0")) {
							menu.MENU_DELETE = false;
						} else {
							menu.MENU_DELETE = true;
						}
					} else if (TAG.equals("target")) {
						menu.MENU_TARGET = param;
					} else if (TAG.equals("target_url")) {
						menu.MENU_TARGET_URL = param;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public ArrayList<Integer> getShopMenuCategoryList() {

		return SHOP_MENU_CATEGORY_ID;
	}

	/**
	 * Returns "" when idx is past the end; a negative idx makes ArrayList.get throw.
	 */
	public String getShopMenuCategory(int idx) {

		if (SHOP_MENU_CATEGORY_ID.size() <= idx)
			return "";
		int id = SHOP_MENU_CATEGORY_ID.get(idx);
		return SHOP_MENU_CATEGORY.get(id);
	}

	/**
	 * Returns the stored list itself, so caller changes alter this object; an idx past the end
	 * gives a new empty list.
	 */
	public ArrayList<ShopMenuData> getShopMenuDataList(int idx) {

		if (SHOP_MENU_CATEGORY_ID.size() <= idx) {
			return new ArrayList<ShopMenuDataList.ShopMenuData>();
		}
		int id = SHOP_MENU_CATEGORY_ID.get(idx);
		String category = SHOP_MENU_CATEGORY.get(id);

		return SHOP_MENU_DATA_LIST.get(category);
	}

	public void do_sort() {

		ValueComparator comparator = new ValueComparator(TMP_SHOP_MENU_SORT_ORDER);
		SHOP_MENU_SORT_ORDER = new TreeMap<Integer, Integer>(comparator);
		SHOP_MENU_SORT_ORDER.putAll(TMP_SHOP_MENU_SORT_ORDER);

	}

	/**
	 * Never returns 0, so ids sharing a sort value stay separate keys instead of merging; e.g. id
	 * 5 with order 2 and id 7 with order 1 iterate as 7, then 5.
	 */
	private class ValueComparator implements Comparator<Integer> {

		Map<Integer, Integer> base;

		public ValueComparator(Map<Integer, Integer> base) {
			this.base = base;
		}

		public int compare(Integer a, Integer b) {
			if (base.get(a) >= base.get(b)) {
				return 1;
			} else {
				return -1;
			}
		}
	}

	public class ShopMenuData {

		private int MENU_ID = -1;
		private int MENU_IMG_ID = 0;
		private String MENU_TITLE = "";
		private String MENU_TEXT = "";
		private boolean MENU_DETAIL = false;
		private int MENU_DETAIL_IMG_ID;
		private String MENU_DETAIL_TITLE = "";
		private String MENU_DETAIL_TEXT = "";
		private String MENU_DETAIL_SUBTEXT = "";
		private String MENU_TARGET = "";
		private String MENU_TARGET_URL = "";
		private String MENU_SORT_ID;
		private boolean MENU_DELETE;

		public int getMenu_ID() {
			return MENU_ID;
		}

		public int getMenu_Img_ID() {
			return MENU_IMG_ID;
		}

		public String getMenu_Title() {
			return MENU_TITLE;
		}

		public String getMenu_Text() {
			return MENU_TEXT;
		}

		public boolean getMenu_Detail() {
			return MENU_DETAIL;
		}

		public int getMenu_Detail_Img_Id() {
			return MENU_DETAIL_IMG_ID;
		}

		public String getMenu_Detail_Title() {
			return MENU_DETAIL_TITLE;
		}

		public String getMenu_Detail_Text() {
			return MENU_DETAIL_TEXT;
		}

		public String getMenu_Detail_SubText() {
			return MENU_DETAIL_SUBTEXT;
		}

		public String getMenu_Target() {
			return MENU_TARGET;
		}

		public String getMenu_Target_Url() {
			return MENU_TARGET_URL;
		}

		public String getSort_Id() {
			return MENU_SORT_ID;
		}

		public boolean getMenu_Delete() {
			return MENU_DELETE;
		}

	}

	public void init_menu() {

		for (String key : SHOP_MENU_DATA_LIST.keySet()) {
			ArrayList<ShopMenuData> menus = SHOP_MENU_DATA_LIST.get(key);
			int size = menus.size();
			// iterate backwards so removals don't shift unvisited entries
			for (int i = size - 1; i >= 0; i--) {
				ShopMenuData menu = menus.get(i);
				if (menu.MENU_DELETE == true) {
					menus.remove(menu);
				}
			}
		}

	}

	public void do_menu_sort() {

		for (String key : SHOP_MENU_DATA_LIST.keySet()) {
			ArrayList<ShopMenuData> menus = SHOP_MENU_DATA_LIST.get(key);
			ShopMenuComparator comparator = new ShopMenuComparator(menus);
			Collections.sort(menus, comparator);
		}

	}

	class ShopMenuComparator implements Comparator<ShopMenuData> {
		ArrayList<ShopMenuData> base;

		public ShopMenuComparator(ArrayList<ShopMenuData> menus) {
			base = menus;
		}

		/**
		 * Ascending by sort_order parsed as an int, so "3" precedes "10"; a menu without
		 * sort_order has a null sort id, and Integer.valueOf then throws during the sort.
		 */
		public int compare(ShopMenuData s, ShopMenuData t) {
			return Integer.valueOf(s.getSort_Id())
					- Integer.valueOf(t.getSort_Id());
		}
	}

	public void printAll() {
	}

}
