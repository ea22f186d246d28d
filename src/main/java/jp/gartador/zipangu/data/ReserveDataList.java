/*
 * Builds a list of reservation records. Each start_param_set call for root appends a ReserveData,
 * and each later root value is written into the last one appended, so values that come before the
 * first root start are ignored. Dates are parsed through CommonMethod.create_date, and callers
 * read the list through getReserve_Data.
 */
package jp.gartador.zipangu.data;

import java.util.ArrayList;
import java.util.Date;

import jp.gartador.zipangu.common.method.CommonMethod;
import jp.gartador.zipangu.xml.XMLParser;

//来店予定一覧パースクラス（RESERVE_REQUEST の応答）
public class ReserveDataList extends XMLParser {
	public String TAG = "ReserveData";

	private ArrayList<ReserveData> RESERVE_DATAS = new ArrayList<ReserveData>();

	@Override
	protected void start_param_set(String element) {
		if (element.equals("root")) {
			RESERVE_DATAS.add(new ReserveData());
		}
	}

	@Override
	protected void set_param(String element, String TAG, String param) {
		if (!element.equals("root") || RESERVE_DATAS.size() == 0)
			return;
		ReserveData data = RESERVE_DATAS.get(RESERVE_DATAS.size() - 1);
		// Each value has its own try. A non-numeric id leaves RESERVE_ID at 0, and an unparsable
		// date stores null because create_date returns null instead of throwing. Only "1" marks a
		// record as deleted.
		try {
			if (TAG.equals("id"))
				data.RESERVE_ID = Integer.valueOf(param);
			else if (TAG.equals("reserve_date"))
				data.RESERVE_DATE = CommonMethod.create_date(param, "yyyy-MM-dd");
			else if (TAG.equals("start"))
				data.RESERVE_DATE_START = CommonMethod.create_date(param, "yyyy-MM-dd HH:mm:ss");
			else if (TAG.equals("end"))
				data.RESERVE_DATE_END = CommonMethod.create_date(param, "yyyy-MM-dd HH:mm:ss");
			else if (TAG.equals("comment"))
				data.RESERVE_COMMENT = param;
			else if (TAG.equals("type"))
				data.RESERVE_TYPE = param;
			else if (TAG.equals("delete_flag"))
				data.RESERVE_DELETE = param.equals("1");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * GET系関数
	 */
	public ArrayList<ReserveData> getReserve_Data() {
		// The internal list itself is returned, so changes made by the caller show up in this
		// parser.
		return RESERVE_DATAS;
	}

	public class ReserveData {
		private int RESERVE_ID;
		private Date RESERVE_DATE;
		private Date RESERVE_DATE_START;
		private Date RESERVE_DATE_END;
		// " "は削除済み
		private String RESERVE_COMMENT = "";
		// "manage"は店舗側の予定（通知しない）
		private String RESERVE_TYPE = "";
		private boolean RESERVE_DELETE = false;

		public int getResreve_ID() {
			return RESERVE_ID;
		}

		public Date getResreve_Date() {
			return RESERVE_DATE;
		}

		public Date getReserve_Date_Start() {
			return RESERVE_DATE_START;
		}

		public Date getReserve_Date_End() {
			return RESERVE_DATE_END;
		}

		public String getReserve_Comment() {
			return RESERVE_COMMENT;
		}

		public boolean getReserve_Delete() {
			return RESERVE_DELETE;
		}

		public String getReserve_Type() {
			return RESERVE_TYPE;
		}
	}
}
