/*
 * Parses timeline posts. Each start_param_set call for root appends a TimeLineData, and each later
 * root value fills the newest one. The date arrives as separate year, month and date values and is
 * rebuilt into one Date whenever all three are present, so their order does not matter.
 */
package jp.gartador.zipangu.data;

import java.util.ArrayList;
import java.util.Date;

import jp.gartador.zipangu.common.method.CommonMethod;
import jp.gartador.zipangu.xml.XMLParser;

//タイムライン一覧パースクラス（TIMELINE_REQUEST の応答）
public class TimeLineDataList extends XMLParser {
	public String TAG = "TimeLineDataList";

	private ArrayList<TimeLineData> TIMELINE_DATAS = new ArrayList<TimeLineData>();

	@Override
	protected void start_param_set(String element) {
		if (element.equals("root")) {
			TIMELINE_DATAS.add(new TimeLineData());
		}
	}

	@Override
	protected void set_param(String element, String TAG, String param) {
		// Values from other elements, or from before the first root start, are ignored.
		if (!element.equals("root") || TIMELINE_DATAS.size() == 0)
			return;
		TimeLineData data = TIMELINE_DATAS.get(TIMELINE_DATAS.size() - 1);
		// A non-numeric id or image ID is caught and leaves that field at its previous value, 0 at
		// first.
		try {
			if (TAG.equals("id"))
				data.TIMELINE_ID = Integer.valueOf(param);
			else if (TAG.equals("year") || TAG.equals("month") || TAG.equals("date")) {
				// Once all three parts are known, every new part rebuilds the Date, so a repeated
				// year replaces the earlier one. With the pattern yyyy/M/d a month of 3 or 03 both
				// parse, and a failed parse stores null.
				if (TAG.equals("year"))
					data.TIMELINE_YEAR = param;
				else if (TAG.equals("month"))
					data.TIMELINE_MONTH = param;
				else
					data.TIMELINE_DAY = param;
				// 年月日がそろったら日付を作る
				if (data.TIMELINE_YEAR != null && data.TIMELINE_MONTH != null && data.TIMELINE_DAY != null)
					data.TIMELINE_DATE = CommonMethod.create_date(
							data.TIMELINE_YEAR + "/" + data.TIMELINE_MONTH + "/" + data.TIMELINE_DAY, "yyyy/M/d");
			} else if (TAG.equals("content"))
				data.TIMELINE_COMMENT = param;
			else if (TAG.equals("image1_id"))
				data.TIMELINE_IMAGE00_ID = Integer.valueOf(param);
			else if (TAG.equals("image2_id"))
				data.TIMELINE_IMAGE01_ID = Integer.valueOf(param);
			else if (TAG.equals("image3_id"))
				data.TIMELINE_IMAGE02_ID = Integer.valueOf(param);
			else if (TAG.equals("image4_id"))
				data.TIMELINE_IMAGE03_ID = Integer.valueOf(param);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * GET系関数
	 */
	public ArrayList<TimeLineData> getTimeline_Data() {
		// Returns the internal list itself.
		return TIMELINE_DATAS;
	}

	public class TimeLineData {
		private int TIMELINE_ID;
		/**
		 * Year, month and day stay null until their values arrive; while any of them is null,
		 * TIMELINE_DATE stays null.
		 */
		private String TIMELINE_YEAR;
		private String TIMELINE_MONTH;
		private String TIMELINE_DAY;
		private Date TIMELINE_DATE;
		// " "は削除済み
		private String TIMELINE_COMMENT = "";
		// 画像ID（0は画像なし、1枚目の-1は削除済み）
		private int TIMELINE_IMAGE00_ID = 0;
		private int TIMELINE_IMAGE01_ID = 0;
		private int TIMELINE_IMAGE02_ID = 0;
		private int TIMELINE_IMAGE03_ID = 0;

		public int getTimeLine_ID() {
			return TIMELINE_ID;
		}

		public Date getTimeLine_Date() {
			return TIMELINE_DATE;
		}

		public String getTimeLine_Comment() {
			return TIMELINE_COMMENT;
		}

		public int getTimeLine_Image00_ID() {
			return TIMELINE_IMAGE00_ID;
		}

		public int getTimeLine_Image01_ID() {
			return TIMELINE_IMAGE01_ID;
		}

		public int getTimeLine_Image02_ID() {
			return TIMELINE_IMAGE02_ID;
		}

		public int getTimeLine_Image03_ID() {
			return TIMELINE_IMAGE03_ID;
		}
	}
}
