/*
 * Collects one QR-code check response into a success flag, a result type and a QRCodeData record,
 * fed one value at a time through set_param. Values tagged result or result_code are read under
 * any element, but stamp fields are read only under qr_stamp. Dates are parsed with a pattern
 * chosen from the device's default locale. The getters return whatever has been collected so far:
 * before any input that is false, NONE and a newly constructed QRCodeData.
 */
package jp.gartador.zipangu.fragment.qrcodecamera;

import android.util.Log;

import java.util.Locale;

import jp.gartador.zipangu.common.method.CommonMethod;
import jp.gartador.zipangu.data.AppData;

public class QRCodeResult extends AppData {
	
	private String TAG = "QRCodeResult";

	public enum QRCODE_RESULT_TYPE{
		NONE,
		SUCCESS,
		NOT_EXIST,
		ALREADY_USED,
		EXPIRED
	}

	private boolean QRCODE_RESULT 			 = false;
	/**
	 * Stays NONE until a result_code value arrives.
	 */
	private QRCODE_RESULT_TYPE QRCODE_RESULT_CODE = QRCODE_RESULT_TYPE.NONE;
	/**
	 * Created here and never replaced, so getQRCode_Data never returns null.
	 */
	private QRCodeData QRCODE_DATA  		 = new QRCodeData();

	@Override
	protected void start_param_set(String element) {
	}

	@Override
	protected void set_param(String element, String TAG, String param) {
		// The TAG parameter shadows the field, so each line is logged under the incoming tag name
		// rather than QRCodeResult.
		Log.d(TAG, element + ":" + param);
		try{

			if(TAG.equals("result")){
				// Only the exact string OK counts as success; any other value sets false.
				if(param.equals("OK")){
					QRCODE_RESULT = true;
				}else{
					QRCODE_RESULT = false;
				}
			}else if(TAG.equals("result_code")){
				// Codes 1, 2 and 3 map to the three failure types. Any other value, including 0 or
				// an empty string, is treated as SUCCESS.
				if(param.equals("1")){
					QRCODE_RESULT_CODE = QRCODE_RESULT_TYPE.NOT_EXIST;
				}else if(param.equals("2")){
					QRCODE_RESULT_CODE = QRCODE_RESULT_TYPE.ALREADY_USED;
				}else if(param.equals("3")){
					QRCODE_RESULT_CODE = QRCODE_RESULT_TYPE.EXPIRED;
				}else{
					QRCODE_RESULT_CODE = QRCODE_RESULT_TYPE.SUCCESS;
				}
			}

			if(element.equals("root")){
				// the root element carries no stamp data
			}else if(element.equals("qr_stamp")){

				if(TAG.equals("id")){
					// Integer.valueOf throws on non-numeric text. The catch below logs the error
					// and the id is left unset, and the same holds for the other numeric tags.
					QRCODE_DATA.setQRCode_Id(Integer.valueOf(param));
				}else if(TAG.equals("apps_id")){
					QRCODE_DATA.setApp_Id(Integer.valueOf(param));
				}else if(TAG.equals("title")){
					QRCODE_DATA.setQRCode_Title(param);
				}else if(TAG.equals("quantity")){
					QRCODE_DATA.setQRCode_Quantity(param);
				}else if(TAG.equals("onetime_flag")){
					if(param.equals("1")){
						QRCODE_DATA.setOnetime_Flag(true);
					}else{
						QRCODE_DATA.setOnetime_Flag(false);
					}
				}else if(TAG.equals("expiration_date_from")){
					// The locale string is matched by substring, so ja_JP picks year-month-day,
					// th_TH or vi_VN pick day-month-year, and en_US or any other locale falls
					// through to month-day-year. Only zh_TW must match exactly. The same choice is
					// repeated for the other date and timestamp tags.
					if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")){
						QRCODE_DATA.setExpiration_Date_From(CommonMethod.create_date(param, "yyyy-MM-dd"));
					}else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
						QRCODE_DATA.setExpiration_Date_From(CommonMethod.create_date(param, "dd-MM-yyyy"));
					}else {
						QRCODE_DATA.setExpiration_Date_From(CommonMethod.create_date(param, "MM-dd-yyyy"));
					}

				}else if(TAG.equals("expiration_date_to")){
					if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")) {
						QRCODE_DATA.setExpiration_Date_To(CommonMethod.create_date(param, "yyyy-MM-dd"));
					}else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
						QRCODE_DATA.setExpiration_Date_To(CommonMethod.create_date(param, "dd-MM-yyyy"));
					}else {
						QRCODE_DATA.setExpiration_Date_To(CommonMethod.create_date(param, "MM-dd-yyyy"));
					}
				}else if(TAG.equals("image_id")){
					QRCODE_DATA.setImage_Id(Integer.valueOf(param));
				}else if(TAG.equals("enabled")){
					if(param.equals("1")){
						QRCODE_DATA.setEnabled(true);
					}else{
						QRCODE_DATA.setEnabled(false);
					}
				}else if(TAG.equals("created")){
					if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")) {
						QRCODE_DATA.setCreated(CommonMethod.create_date(param, "yyyy-MM-dd HH:mm:ss"));
					}else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
						QRCODE_DATA.setCreated(CommonMethod.create_date(param, "dd-MM-yyyy HH:mm:ss"));
					}else {
						QRCODE_DATA.setCreated(CommonMethod.create_date(param, "MM-dd-yyyy HH:mm:ss"));
					}
				}else if(TAG.equals("modified")){
					if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")) {
						QRCODE_DATA.setModified(CommonMethod.create_date(param, "yyyy-MM-dd HH:mm:ss"));
					}else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
						QRCODE_DATA.setModified(CommonMethod.create_date(param, "dd-MM-yyyy HH:mm:ss"));
					}else {
						QRCODE_DATA.setModified(CommonMethod.create_date(param, "MM-dd-yyyy HH:mm:ss"));
					}
				}else if(TAG.equals("expiration_date_from_year")){
					// The separate year, month and day parts are stored as raw strings, with no
					// locale handling.
					QRCODE_DATA.setExpirationdate_From_Year(param);
				}else if(TAG.equals("expiration_date_from_month")){
					QRCODE_DATA.setExpirationdate_From_Month(param);
				}else if(TAG.equals("expiration_date_from_date")){
					QRCODE_DATA.setExpirationdate_From_Date(param);
				}else if(TAG.equals("expiration_date_to_year")){
					QRCODE_DATA.setExpirationdate_To_Year(param);
				}else if(TAG.equals("expiration_date_to_month")){
					QRCODE_DATA.setExpirationdate_To_Month(param);
				}else if(TAG.equals("expiration_date_to_date")){
					QRCODE_DATA.setExpirationdate_To_Date(param);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}		
	}

	//qr_result
	public boolean getQRCode_Result(){
		return QRCODE_RESULT;
	}
	//error code
	public QRCODE_RESULT_TYPE getQRCode_Result_Code(){
		return QRCODE_RESULT_CODE;
	}
	//stamp_data
	public QRCodeData getQRCode_Data(){
		return QRCODE_DATA;
	}
}
