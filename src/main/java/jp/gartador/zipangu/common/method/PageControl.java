/*
 * Builds a horizontal row of small round buttons that serves as a page indicator. Each
 * setPageControl call appends one button, and the button whose id equals selected_index is drawn
 * in selected_color while the others use color. Buttons get 1-based ids in the order they are
 * added. Tapping a button selects it and reports its 1-based number to the listener, while
 * setSelectedControl takes a 0-based index. Every change of selection or colour repaints all
 * buttons through update_color.
 */
package jp.gartador.zipangu.common.method;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

import jp.gartador.zipangu.R;

public class PageControl extends LinearLayout{
	private OnPageControlListener _listener;
	
	private Context context;
	private ArrayList<Button> controller = new ArrayList<Button>();
	private int color = Color.WHITE;
	private int selected_color = Color.DKGRAY;
	/**
	 * This is 1-based and is matched against the button ids; starting at 1 marks the first button
	 * added as selected.
	 */
	private int selected_index = 1;
	
	public PageControl(Context _context) {
		super(_context);
		this.context = _context;
		this.setOrientation(LinearLayout.HORIZONTAL);
	}
	
	public void setOnPageControlListener(OnPageControlListener _listener){
		this._listener = _listener;
	}
	
	// インターフェイス
	public interface OnPageControlListener {
	    void page_selected(int page_count);
	}
	
	/*
	 * ページコントローラー作成
	 */
	public void setPageControl(){
		this.setPageControl(8,2);
	}
	
	/*
	 * ページコントローラー作成
	 * _dips：ボタンの幅（dp）
	 * _padding：ボタンの側面
	 */
	public void setPageControl(int _dips,int _padding){
		Button button = new Button(context);

		button.setBackgroundColor(Color.BLACK);
		button.setBackgroundResource(R.drawable.pagecontrol_border);
		// The size is read before the add, so the first button gets id 1, the second id 2, and so
		// on.
		button.setId(controller.size()+1);
		button.setTag(controller.size()+1);
		
		//　タップ処理
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Button selected_bt = (Button)view;
				selected_index = selected_bt.getId();
				
				update_color();
				// No listener is required to be set; a tap with none set only changes the colours.
				if(_listener != null) _listener.page_selected(selected_index);
			}
		});
		
		//　ボタン独自のサイズ設定をするときに使います。
		int dips = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, _dips,
				context.getResources().getDisplayMetrics());
		
		// applyDimension returns pixels as a float, which the cast truncates. With the defaults 8
		// and 2 on a screen of density 2.0, each button is 16 px square with 4 px on every side,
		// so it takes 24 px across.
		int padding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, _padding,
				context.getResources().getDisplayMetrics());
		
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
				dips, dips);
		ll.gravity = Gravity.CENTER_HORIZONTAL;
		ll.setMargins(padding, padding, padding, padding);
		
		button.setLayoutParams(ll);
		controller.add(button);
		this.addView(button);
		// This repaints every button, so a newly added button takes the current colours at once.
		update_color();
	}
	
	/*
	 * 選択中のコントローラーを変更します。
	 * index：ボタンのindex
	 */
	public void setSelectedControl(int index){
		// Converts the 0-based index into the 1-based button id, so index 0 selects the first
		// button.
		selected_index = index + 1;
		update_color();
	}
	
	/*
	 * 選択しているコントローラーの色を設定します。
	 * color：設定カラー
	 */
	public void setPageControlSelectedColor(int color){
		selected_color = color;
		update_color();
	}
	
	/*
	 * コントローラーの色を設定します。
	 * color：設定カラー
	 */
	public void setPageControlColor(int color){
		this.color = color;
		update_color();
	}
	
	/*
	 * コントローラーの色を更新します。
	 */	
	private void update_color(){
		try{
			for(Button button:controller){
				// A separate drawable is loaded for each button so that each can carry its own
				// tint. SRC_IN keeps the shape of the controller layer and replaces its colour.
				LayerDrawable draw = (LayerDrawable)this.context.getResources().getDrawable(R.drawable.pagecontrol_border);

				Drawable control = draw.findDrawableByLayerId(R.id.controller);
				GradientDrawable shape = (GradientDrawable)draw.findDrawableByLayerId(R.id.controller);
				shape.setCornerRadius(30.0f);
				// When there is only one button, it always takes selected_color, whatever
				// selected_index holds.
				if(button.getId() != selected_index && controller.size() != 1){
					control.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					draw.setDrawableByLayerId(R.id.controller, control);
					draw.invalidateSelf();
					
					// setBackground exists only from API 16, so older versions use
					// setBackgroundDrawable.
					if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){
						button.setBackgroundDrawable(draw);
					}else{
						button.setBackground(draw);
					}
					
				}else{
					control.setColorFilter(selected_color, PorterDuff.Mode.SRC_IN);
					draw.setDrawableByLayerId(R.id.controller, control);
					draw.invalidateSelf();
					
					if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){
						button.setBackgroundDrawable(draw);
					}else{
						button.setBackground(draw);
					}
				}
			}
		}catch(Exception ex){
			// A failure, such as the layer not being a GradientDrawable, is only printed; buttons
			// not yet reached keep their old backgrounds.
			ex.printStackTrace();
		}
	}
}
