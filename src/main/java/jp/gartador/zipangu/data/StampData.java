/*
 * Parses stamp-card responses into two lists. Each start_param_set call for root appends a stamp
 * record, and each call for ranks appends a rank definition. Values fill the newest record of the
 * matching element, so the shared type tag goes to whichever element carries it. Rank lookups go
 * through find_rank, which falls back to the regular definition, and get_stamp_sheet maps rank
 * names to drawable IDs.
 */
package jp.gartador.zipangu.data;

import java.util.ArrayList;

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.xml.XMLParser;

//スタンプカードパースクラス（STAMP_REQUEST / STAMP_ADD_REQUEST の応答）
//<ranks>のresourceがランクごとのカード定義、rootのresourceが今のカードのスタンプ
public class StampData extends XMLParser {
	public String TAG = "StampData";

	// 今のカードのスタンプ
	private ArrayList<StampDataClass> STAMP_DATAS = new ArrayList<StampDataClass>();
	// ランクごとのカード定義
	private ArrayList<StampRank> STAMP_RANKS = new ArrayList<StampRank>();

	@Override
	protected void start_param_set(String element) {
		if (element.equals("root")) {
			STAMP_DATAS.add(new StampDataClass());
		} else if (element.equals("ranks")) {
			STAMP_RANKS.add(new StampRank());
		}
	}

	@Override
	protected void set_param(String element, String TAG, String param) {
		try {
			// A non-numeric qr_id is caught and leaves STAMP_QRCODE_ID at 0.
			if (element.equals("root") && STAMP_DATAS.size() > 0) {
				StampDataClass stamp = STAMP_DATAS.get(STAMP_DATAS.size() - 1);
				if (TAG.equals("type"))
					stamp.STAMP_TYPE = param;
				else if (TAG.equals("qr_id"))
					stamp.STAMP_QRCODE_ID = Integer.valueOf(param);
				else if (TAG.equals("created"))
					stamp.STAMP_CREATED = param;
			} else if (element.equals("ranks") && STAMP_RANKS.size() > 0) {
				StampRank rank = STAMP_RANKS.get(STAMP_RANKS.size() - 1);
				if (TAG.equals("rank"))
					rank.RANK = param;
				else if (TAG.equals("type"))
					rank.TYPE = param;
				else if (TAG.equals("explain"))
					rank.EXPLAIN = param;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* 値の取得用ゲッター類 */
	public int getStamp_Dat_Size() {
		return STAMP_DATAS.size();
	}

	// スタンプの種類（install, introduce, beacon.<id>, StampPlus, qr,<id> など）
	public String getStamp_Dat_List(int index) {
		// The index must be within 0 to getStamp_Dat_Size() - 1, or ArrayList throws.
		return STAMP_DATAS.get(index).STAMP_TYPE;
	}

	public StampDataClass getStamp_Data(int index) {
		return STAMP_DATAS.get(index);
	}

	// ランクのカード画像
	public int get_stamp_sheet(String rank) {
		// Because the constant comes first in each equals call, a null rank falls through to the
		// regular sheet, just as any unknown name does.
		if ("bronze".equals(rank))
			return R.drawable.stamp_sheet_bronze;
		else if ("silver".equals(rank))
			return R.drawable.stamp_sheet_silver;
		else if ("gold".equals(rank))
			return R.drawable.stamp_sheet_gold;
		else if ("platinum".equals(rank))
			return R.drawable.stamp_sheet_platinum;
		return R.drawable.stamp_sheet_regular;
	}

	// ランクのマス目（無ければ5×5）
	public String get_stamp_type(String rank) {
		StampRank data = find_rank(rank);
		// 5×5 is used only when neither the rank nor a regular definition exists.
		return data == null ? "5×5" : data.TYPE;
	}

	// ランクの説明文
	public String get_stamp_explain(String rank) {
		StampRank data = find_rank(rank);
		return data == null ? "" : data.EXPLAIN;
	}

	// ランクの定義を探す。知らないランクはregularの定義を使う
	private StampRank find_rank(String rank) {
		StampRank regular = null;
		// Example: with the definitions [regular, silver], silver returns its own definition and
		// gold returns regular's. On duplicates the first exact match wins, but the fallback is
		// the last regular seen.
		for (StampRank data : STAMP_RANKS) {
			if (data.RANK.equals(rank))
				return data;
			if (data.RANK.equals("regular"))
				regular = data;
		}
		return regular;
	}

	private class StampRank {
		private String RANK = "";
		private String TYPE = "";
		private String EXPLAIN = "";
	}

	public class StampDataClass {
		private String STAMP_TYPE = "";
		private int STAMP_QRCODE_ID;
		private String STAMP_CREATED = "";

		public int getStamp_QRCode_ID() {
			return STAMP_QRCODE_ID;
		}

		public String getStamp_Created() {
			return STAMP_CREATED;
		}
	}
}
