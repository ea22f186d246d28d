/*
 * Collects pairs of button ID and theme name. Each start_param_set call for buttons opens a new
 * ButtonData, later id and thema_name values fill the newest one, and getButton_Thema_Name
 * searches the list.
 */
package jp.gartador.zipangu.data;

import java.util.ArrayList;

import jp.gartador.zipangu.xml.XMLParser;

//ボタンIDとテーマ名の対応パースクラス（BASE_REQUEST の<buttons>）
public class BaseData extends XMLParser {
	public String TAG = "BaseData";

	private ArrayList<ButtonData> BUTTON_DATAS = new ArrayList<ButtonData>();

	@Override
	protected void start_param_set(String element) {
		if (element.equals("buttons")) {
			BUTTON_DATAS.add(new ButtonData());
		}
	}

	@Override
	protected void set_param(String element, String TAG, String param) {
		// The parameter TAG hides the TAG field here. Values that come before any buttons start
		// are dropped.
		if (element.equals("buttons") && BUTTON_DATAS.size() > 0) {
			ButtonData button = BUTTON_DATAS.get(BUTTON_DATAS.size() - 1);
			if (TAG.equals("id"))
				button.BUTTON_ID = param;
			else if (TAG.equals("thema_name"))
				button.BUTTON_THEMA_NAME = param;
		}
	}

	// ボタンIDからテーマ名を返す（無ければ""）
	public String getButton_Thema_Name(String id) {
		// On duplicate IDs the first match wins, and a null id never matches.
		for (ButtonData button : BUTTON_DATAS) {
			if (button.BUTTON_ID.equals(id))
				return button.BUTTON_THEMA_NAME;
		}
		return "";
	}

	public class ButtonData {
		private String BUTTON_ID = "";
		private String BUTTON_THEMA_NAME = "";
	}
}
