package com.nortadex.echosdk;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.nortadex.echosdk.net.NetworkCheck;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

// 이 레이아웃은 SubView가 stamp의 매개체가 되기 위해서 child를 갖는 것이면 된다.

public class EchossLayout extends FrameLayout{

	protected EchossLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupLayout(context);
	}

	protected EchossLayout(Context context) {
		super(context);
		setupLayout(context);
	}

	protected EchossLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupLayout(context);
	}

	/**
	 * 레이아웃내의 각종 변수를 초기화한다.
	 */
	private void setupLayout(Context context){
		// 에디트모드에서는 초기화하지 않는다.
		if(!this.isInEditMode()){
			this.context = context;
			_touchFormData = new ArrayList<NameValuePair>();
			resetTouchState();
		}
	}

	/**
	 * 이벤트를 받는 가장 환경적인 정보는 DM값. 화면이 변경되지 않는 한 달라질 값이 없으므로
	 * 처음 받아서 멤버변수로 갖는다.
	 */
	public void init(DisplayMetrics dm){
		metrics = dm;
	}

	/**
	 * 인증시에 스탬프이펙트를 수행한다
	 * @param bApply true면 실제 스탬핑연출을 수행한다.
	 */
	public void applyStampingEffect(boolean bApply){
		this.stampingEnabled = bApply;
	}

	/**
	 * 스탬핑 이펙트를 종료한다. 이펙트 다이얼로그가 닫히면 넘어온 콜백을 호출한다.
	 */
	public void stopStampingEffect(final StampEffectListener listener) {
		// 스탬핑연출 종료
	      if(stampDialog!=null){
	         stampDialog.endStampEffect(new StampEffectDialog.StampEffectListener() {
					@Override
					public void dismissStampEffectDialog() {
						if(listener!=null) listener.finishedStampingEffect();
					}
				});
	         stampDialog = null;
	      }
	}

	private EchossPoint computeCenterPoint() {
		EchossPoint point = new EchossPoint(0, 0,0);
		int cnt = 0;
		ArrayList<EchossPoint> firstSnapshot = pointHistory.get(0);

		for(EchossPoint pt:firstSnapshot)
		{
			if(pt.x >0 && pt.y>0)
			{
				point.x += pt.x;
				point.y += pt.y;

				EchossLog.d("Center Point Add : "+ pt.x+","+pt.y);
				cnt++;
			}
		}
		if(cnt == 0) cnt = 1;
		point.x /=cnt;
		point.y /=cnt;

		EchossLog.d("Center Point : "+ point.x+","+point.y);
		return point;
	}

	/**
	 * 멀티터치가 가능한 환경인지를 설정한다<br>
	 * 멀티터치를 비활성화 시켜도 터치이벤트 전달은 정상적으로 수행된다.
	 * @param isMulti true면 Multi 지원 환경임. 그렇지 않은 경우 false
	 */
	public void enableMultiTouch(boolean isMulti) {
		multiTouchEnabled = isMulti;
	}

	/**
	 * 멀티터치 사용여부를 반환한다.
	 * @return Multi Touch 지원 여부
	 */
	public boolean isEnableMultiTouch(){
		return multiTouchEnabled;
	}

	/**
	 * 멀티터치를 통한 줌 이벤트를 무시할 것인지를 설정한다.
	 * @param ignore 활성화면 true 아니면 false
	 */
	public void ignoreMultitouchZoomAction(boolean ignore){
		multitouchZoomIgnored = ignore;
	}

	private void recordTouchEvent(MotionEvent event)
	{
		int pcnt = event.getPointerCount();

		if( event.getAction()==MotionEvent.ACTION_DOWN) {
			touchStartTime = event.getEventTime();
			lastPointerCount =0;
			touchPhase = true;
			lastEventOffset =0;
			trackedPointerCount = EchossManager.maxPointCount;
			touchLog = "";

		}

		// The trace string is only started by the first ACTION_POINTER_DOWN; once non-empty, every
		// later event of the gesture is appended. ACTION_DOWN empties it, so single-finger touches
		// never produce a trace.
		if(!touchLog.equals("") || event.getActionMasked() ==MotionEvent.ACTION_POINTER_DOWN  )
		{
			int time =(int)( event.getEventTime() - touchStartTime);
			String eventCode = "D";
			if(event.getAction() ==MotionEvent.ACTION_MOVE)
				eventCode = "M";
			else if(event.getAction() ==MotionEvent.ACTION_UP || event.getActionMasked() ==MotionEvent.ACTION_POINTER_UP )
				eventCode = "U";

			touchLog+= pcnt+"+"+String.format("%03d",time);

			for(int i=0; i< pcnt;i++)
			{
				// The parentheses add the view's offsets to the coordinates instead of appending them
				// as text.
				touchLog +="+"+eventCode+","+ (event.getX(i)+getLeft()) +","+ (event.getY(i)+getTop());
			}
			touchLog+="^";
		}


		if(event.getAction() !=MotionEvent.ACTION_MOVE) // move는 필요없을 것같다.
		{
			int offset =(int) (event.getEventTime() - touchStartTime);
			// Events closer together than defaultDotCount ms after the previous non-move event are
			// not counted, so near-simultaneous finger changes are treated as one step.
			// lastEventOffset still advances on every non-move event.
			if(offset > lastEventOffset + EchossManager.defaultDotCount) {

				// Before the first finger lifts, the pointer count seen on the previous event is
				// marked as used; after that, each change in the current count is marked. pointUse
				// indices at or above maxPointCount are skipped to stay in bounds.
				if (touchPhase) {
					if (lastPointerCount < EchossManager.maxPointCount)
						pointUse[lastPointerCount] = true; // 터치포인트를 기록한다.

					if (firstPointerCount == 0 && lastPointerCount > 1)
						firstPointerCount = lastPointerCount; // 최초 멀티터치 개수를 저장
				} else {
					if (trackedPointerCount != pcnt) {
						if (pcnt < EchossManager.maxPointCount)
							pointUse[pcnt] = true; // 터치포인트를 기록한다.

						// 포인터 수가 줄어들면 저장된 포인트 순서를 다시 맞춘다.
						if (firstPointerCount > pcnt) {
							rePatchPoint(event);
							firstPointerCount = pcnt;
						}

						trackedPointerCount = pcnt;
					}
				}
			}
				lastEventOffset = offset;
			lastPointerCount = pcnt;

			// The first ACTION_POINTER_UP ends the touch-down phase; from then on the else branch
			// tracks count changes.
			if(touchPhase && event.getActionMasked()== MotionEvent.ACTION_POINTER_UP) {
				 touchPhase = false; // switch to multi;
			}
		}
	}

	/**
	 * Reorders every stored snapshot so that its first pcnt columns are the stored points nearest
	 * to the live pointers, and the unmatched columns follow in ascending order. Example with
	 * pcnt=2: nearest columns 3 and 0 give the order 3,0,1,2,4. Returns without change when no
	 * full snapshot exists.
	 */
	private void rePatchPoint(MotionEvent event) {
		int pcnt = event.getPointerCount();

				// 현재 터치된 각 포인터에 가장 가까운 저장 포인트를 앞쪽에 위치시킨다.
				int pos= -1;

				for(int ll =0;ll<pointHistory.size();ll++) {
					ArrayList<EchossPoint> snapshot = pointHistory.get(ll);

					// Only snapshots whose last column holds a real point (x not -1) are used, so
					// all maxPointCount columns can be compared.
					if( snapshot.size()<=EchossManager.maxPointCount && snapshot.get(EchossManager.maxPointCount-1).x !=-1)
					{
						pos = ll;
						break;
					}
				}
				if(pos==-1) return;
				int[] nearest = new int[pcnt];
				ArrayList<EchossPoint> reference = pointHistory.get(pos);

				for(int p1=0;p1< pcnt;p1++)
				{
					// 9999 serves as "no match yet"; distance is the Manhattan sum |dx|+|dy| in
					// pixels. Two live pointers may pick the same column, and then the
					// remaining-columns list is one shorter.
					float minDist=9999;
					int minId = -1;
					for(int p2=0;p2<EchossManager.maxPointCount;p2++)
					{
						float x = Math.abs(event.getX(p1)-reference.get(p2).x);
						float y = Math.abs(event.getY(p1)-reference.get(p2).y);
						float err = x+y ;
						if(err<minDist){
							minId = p2; // 가장 가까운 Point를 찾음
							minDist = err;
						}
					}
					nearest[p1] = minId; // 위치 확인
				}


				ArrayList<Integer> remain = new ArrayList<Integer>();
				for(int p=0;p<EchossManager.maxPointCount;p++) remain.add(p);
				for(int p=0;p<pcnt;p++)
				{
					for(int r =0, rLen = remain.size();r<rLen;r++) {
						if (nearest[p] == remain.get(r)) {
							remain.remove(r); // 남은값
							break;

						}
					}
				}

				ArrayList<Integer> newOrder = new ArrayList<Integer>();
				for(int p=0;p<pcnt;p++) newOrder.add(nearest[p]); // 먼저 실행 터치된 포인트를 입력
				for(int r =0;r<remain.size();r++) newOrder.add(remain.get(r)); // 나머지 입력.

				for(int ll =0;ll<pointHistory.size();ll++){

					ArrayList<EchossPoint> snapshot = pointHistory.get(ll);
					if( snapshot.size()<=EchossManager.maxPointCount && snapshot.get(EchossManager.maxPointCount-1).x !=-1) {
						ArrayList<EchossPoint> reordered = new ArrayList<EchossPoint>();
						for (int t = 0;t <newOrder.size(); t++)
						{
							EchossPoint pp = snapshot.get( newOrder.get(t) );
							reordered.add( pp );
						}

						// Replacing at the same index keeps the snapshot order that getStringData
						// relies on (first, second-last, last).
						pointHistory.remove(ll);
						pointHistory.add(ll,reordered );
					}


				}

	 }

	/**
	 * 인증성공시 호출된다
	 */
	protected void onStampAccepted(){	}

	/**
	 * dispatch이벤트시 터치 로그 정보를 전달한다.
	 */
	public void onLogData(String message){	}

	/**
	 * 오류발생시 이를 전달한다.
	 * @param errorCode 오류번호
	 * @param errorMsg 오류메시지
	 */
	public void onError(String errorCode, String errorMsg){	}
	protected String touchLog = null;
	public static String eventActionToString(MotionEvent event){
		String actionString = "";
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN: actionString="Down";break;
		case MotionEvent.ACTION_CANCEL: actionString="Cancel";break;
		case MotionEvent.ACTION_UP: actionString="Up";break;
		case MotionEvent.ACTION_OUTSIDE: actionString="Outside";break;
		case MotionEvent.ACTION_MOVE: actionString="Move";break;
		case MotionEvent.ACTION_POINTER_DOWN: actionString="Pointer Down";break;
		case MotionEvent.ACTION_POINTER_UP: actionString="Pointer Up";break;
		default:
			switch(event.getActionMasked()){
			case MotionEvent.ACTION_POINTER_DOWN: actionString="Pointer Down";break;
			case MotionEvent.ACTION_POINTER_UP: actionString="Pointer Up";break;
			}
		}
		return actionString;
	}

	/**
	 * 멀티터치이벤트를 감지한다.<br>
	 * 멀티터치이벤트가 감지되면 해당값을 ArrayList에 담는다.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if(inputStamp) {
			int nTouchCnt = event.getPointerCount();
			String touchLogMsg = "e:[" + eventActionToString(event) + "] Count:[" + nTouchCnt + "] T:[" + ((long) (event.getEventTime() - touchStartTime)) + "] ";
			for (int i = 0; i < nTouchCnt; i++) {
				float px = event.getX(i) + getLeft();
				float py = event.getY(i) + getTop();

				touchLogMsg += " | " + String.format("%.0f,%.0f", px, py);
			}
			onLogData(touchLogMsg);

			EchossLog.d("echosdk", touchLogMsg + " \n");

			// 터치 기록 및 포인터 사용 분석
			recordTouchEvent(event);

	      // getAction() without masking, so a pointer-indexed POINTER_UP/DOWN never matches these
	      // cases. Only the final UP or CANCEL runs the stamp check, and an accepted stamp
	      // consumes the event.
	      switch (event.getAction()) {
	         case MotionEvent.ACTION_DOWN:
	            stampCompleted = false;
	            break;
			 case MotionEvent.ACTION_MOVE:
			 	// While flagEnabled is false, moves are consumed here and never reach the snapshot
			 	// code below or the children.
			 	if(EchossManager.flagEnabled==false) return true;
	            break;
	         case MotionEvent.ACTION_UP:
	         case MotionEvent.ACTION_CANCEL:
	         if(stampCompleted) return true;
	         if(checkStamp(0)) return true;
	      }

	      // 터치 등록
	      if(nTouchCnt>=EchossManager.getAuthProcDotCount()){
	    	  if(maxPointerCount<=nTouchCnt){
	    		  maxPointerCount=nTouchCnt;
		    	  //터치좌표를 저장한다.
		    	  final ArrayList<EchossPoint> pal = new ArrayList<EchossPoint>();
		    	  pointHistory.add(pal);
		    	  for(int pi=0;pi<EchossManager.maxPointCount;pi++){
		    		  // Columns past the live pointer count are padded with -1 so every snapshot
		    		  // has maxPointCount entries; later code treats a negative x as "no point".
		    		  if(pi>nTouchCnt-1) pal.add(new EchossPoint(-1,-1,-1)); // 없는 포인터는 -1,-1을 추가함.
		    		  else pal.add(new EchossPoint(event.getX(pi)+getLeft(),event.getY(pi)+getTop(),event.getSize(pi))); //left,top추가.
		    	  }
	    	  }
	    	  return true;
	      }else if(nTouchCnt>=EchossManager.getTouchDetectDotCount() && maxPointerCount<=nTouchCnt){
	    	  maxPointerCount=nTouchCnt;
	    	  pendingPoints.clear();
	    	  for(int i=0;i<nTouchCnt;i++) {
	    		  EchossPoint ph = new EchossPoint( event.getX(i)+getLeft(),event.getY(i)+getTop(),event.getSize(i));
	    		  pendingPoints.add(ph);
	    	  }
	      }

	      // With multi-touch disabled, pointer changes and multi-finger moves are kept from the
	      // children, while the stamp tracking above still runs.
	      if(multiTouchEnabled==false &&
					(event.getActionMasked()==MotionEvent.ACTION_POINTER_UP ||
				 event.getActionMasked()==MotionEvent.ACTION_POINTER_DOWN ||
				 (nTouchCnt > 1 
				 && event.getAction()==MotionEvent.ACTION_MOVE)))
	          {
	          return true;
	      }else{ 
				ALog.d("echosdk", "dispatchTouchEvent : 307" );
			  return super.dispatchTouchEvent(event);
	      }
			}
	   return super.dispatchTouchEvent(event);
	}

	/**
	 * Returns true when the gesture was handled, including error outcomes after the pattern
	 * checks; false for network or registration failures and for touches below the detect count.
	 * The trial argument is not read. Every path ends in resetTouchState.
	 */
	private boolean checkStamp(int trial) {
		boolean ret = true;
		if(maxPointerCount >= EchossManager.getTouchDetectDotCount() ){
		  	//패턴 적합성 조사하기.
		   	//0. 네트워크 사용불가능?
			if(NetworkCheck.isAvailable(context)==false){
				onError("S003", EchossManager.getInstance().getMessage("S003")); // 네트워크 실패.
				resetTouchState();
				return false;
			}
			
		   	//1. 앱등록된 상태인가?(최초 등록절차 밟지 않음)
		   	if(EchossManager.isAppRegistered()==false) {
		   		if(EchossManager.isExceptionModel()==true)  onError("B002", EchossManager.getInstance().getMessage("B002")); // 예외단말기.
		   		else  onError("B001", EchossManager.getInstance().getMessage("B001")); // 앱등록되지 않음.
		   		resetTouchState();
		   		return false;
		   	}

		   	// 기준 dpi가 존재할경우 그 값을 우선 사용하도록 함.
			float useXdpi = metrics.xdpi;
			// A positive dpi from EchossManager replaces the display value, because the pattern
			// check works in millimetres.
			if(EchossManager.getXDpi()>0) useXdpi=EchossManager.getXDpi();
			float useYdpi = metrics.ydpi;
			if(EchossManager.getYDpi()>0) useYdpi=EchossManager.getYDpi();

		   	//2. 패턴 적합성 조사
		   	if(pointHistory.size()>0){ //자료가 최소한 한가지는 있어야 한다.

				// 유효패턴 검증 프로세스 (마지막으로 기록된 포인트 사용)
				if(StampAppTestCase.isValidPointSet(pointHistory.get(pointHistory.size()-1), maxPointerCount, useXdpi, useYdpi)) {
						//인증성공
						//### 인증 Data 활용-----------------------------------

						if(_touchFormData==null) {
							_touchFormData = new ArrayList<NameValuePair>();

						}
						_touchFormData.clear(); // 기존꺼 없애기..

						_touchFormData.add(new BasicNameValuePair("modlNm", Build.MODEL));
						if(metrics != null){
							_touchFormData.add(new BasicNameValuePair("dpi", String.valueOf(metrics.densityDpi)));
							_touchFormData.add(new BasicNameValuePair("density", String.valueOf(metrics.density)));
							_touchFormData.add(new BasicNameValuePair("xdpi", String.valueOf(metrics.xdpi)));// px/inch
							_touchFormData.add(new BasicNameValuePair("ydpi", String.valueOf(metrics.ydpi))); // px/inch
							_touchFormData.add(new BasicNameValuePair("hpic", String.valueOf(metrics.heightPixels))); // 화면 전체크기
							_touchFormData.add(new BasicNameValuePair("wpic", String.valueOf(metrics.widthPixels)));
						}

						//각 1~5번째 (NameValuePair 추가하기)

						boolean allPointsUsed = maxPointerCount >= EchossManager.maxPointCount; // 최대 포인트를 모두 사용한 경우
						// Only when all finger slots were used are snapshots with padding removed,
						// so the reported points come from full-hand frames. Iterating backwards
						// keeps indices valid while removing. If every snapshot is removed,
						// getStringData then has no snapshot to read.
						for(int ii=pointHistory.size()-1;allPointsUsed&&ii>=0;ii--){ // 비어있는 포인트가 있는 기록은 제거
							ArrayList<EchossPoint> pal = pointHistory.get(ii);
							boolean hasEmptyPoint = false;
							for(int pi=0;pi<pal.size();pi++){
								if(pal.get(pi).x<0){ //-1이면 해당없음임.
									hasEmptyPoint = true;
									break;
								}
							}
							if(hasEmptyPoint==true){ //-1을 가진게 있음
								pointHistory.remove(ii);
							}
						}

						for(int i=0;i<EchossManager.maxPointCount;i++)
						{
							EchossPointStr strdata = getStringData(i, 0);

							_touchFormData.add(new BasicNameValuePair("p_x"+(i+1), strdata.x));
							_touchFormData.add(new BasicNameValuePair("p_y"+(i+1), strdata.y));
							_touchFormData.add(new BasicNameValuePair("s_"+(i+1), strdata.size));



						}

						//---------------------------------
						// 3. 지정된 finger만 사용했는지
						long cur = Calendar.getInstance().getTimeInMillis();
						// Pattern 0 enabled means any finger count is allowed; otherwise every
						// enabled pattern count must have appeared in pointUse.
						boolean skipUseLimit = EchossManager.isPatternEnabled(0); // 0이면 모든허용

						if(!skipUseLimit)
						{
							for(int pattern = 1;pattern< EchossManager.maxPointCount;pattern++)
							{
								// 0번이 아니면.
								if(EchossManager.isPatternEnabled(pattern)&& pointUse[pattern]==false){
									EchossLog.d("FINTERING : " + pattern + " -- "+ pointUse[pattern]);
									onError("S001",  EchossManager.getInstance().getMessage("S001")); // 인증되지 않는 손가락이 사용되었습니다. 인정하지 않음.
									resetTouchState();
									return ret;
								}
							}
						}
						// 4. 1초내 인증이 2번 발생하지 않게 하기 위해서.
						if( lastStampTime!=0 && cur-lastStampTime<1000){
							// 로그 전달
							EchossManager.getInstance().sendTouchLog(context, maxPointerCount,false, "1");
							onError("S002",  EchossManager.getInstance().getMessage("S002")); // 일정시간이내에 동일한 인증방식이 발생했습니다. 인정하지 않음.
							resetTouchState();
							lastStampTime = 0;
							return ret;
						}
						lastStampTime = cur;



						//터치이펙트 연출
			         	if(stampingEnabled && EchossManager.getAuthProcDotCount() <= maxPointerCount){
			         		// computeCenterPoint averages the first snapshot, ignoring padded
			         		// points; if none is valid it returns 0,0 through the divisor guard.
			         		EchossPoint point = computeCenterPoint();
							stampDialog = new StampEffectDialog(context, new Point(point.x , point.y));
			         		stampDialog.startStampEffect();
			         	}
			         	onStampAccepted(); // 터치완료의 콜렉션


						// Keeps a CANCEL or UP that follows in the same gesture from running the
						// check again.
						stampCompleted = true;

						EchossManager.getInstance().sendTouchLog(context, maxPointerCount,false, "1");

			          	resetTouchState();
				          return ret;


					}
			   		EchossLog.d("echosdk", "checkStamp return false [xdpi : "+useXdpi+" ydpi : "+useYdpi+"]");
					EchossManager.getInstance().sendTouchLog(context, maxPointerCount,false, "2");
			   		resetTouchState();


		}
		else if (multitouchZoomIgnored && maxPointerCount == 2)
		{
				//2+1++++ 같은 경우가 줌액션.
				resetTouchState(); // 터치를 살리는 것이 아닌 무시하고 취소시키도록 함.
		}
		// 인증 패턴적합성 오류
		else if(!StampAppTestCase.isValidPointSet(pendingPoints, maxPointerCount, useXdpi, useYdpi))
		{
				pendingPoints.clear();
				// 로그 전달
				EchossManager.getInstance().sendTouchLog(context, maxPointerCount,false, "2");

				resetTouchState();
		}
		else
		{
				if(maxPointerCount >=  EchossManager.getEffectApplyDotCount() )
					onError("S001",  EchossManager.getInstance().getMessage("S001")); // 비인증 손가락 사용


					// 로그 전달
				EchossManager.getInstance().sendTouchLog(context, maxPointerCount,false, "1");

				resetTouchState();
		}
	}else {
	      resetTouchState();
	      ret = false;
	}

		return ret;
	}

	
	private int maxPointerCount = 0;
	/**
	 * pendingPoints and the trace string are not cleared here; they are replaced on the next
	 * qualifying event or ACTION_DOWN.
	 */
	private void resetTouchState(){
		pointHistory.clear();
		maxPointerCount=0;
		firstPointerCount = 0;
		for(int p=0;p< EchossManager.maxPointCount;p++)  pointUse[p]=false;

	}
	
	protected class EchossPoint{
		public EchossPoint(float x,float y,float size){
			this.x = x;
			this.y = y;
			this.size = size;
		}
		public float x, y, size;
	}
	/**
	 * Builds comma-joined values from the first, second-last and last snapshots, e.g. x values
	 * "10.0,12.0,15.0". With two snapshots the first and last are used; the history must not be
	 * empty. size2 is not read.
	 */
	public EchossPointStr getStringData(int pointindex, int size2){

		int len = pointHistory.size();
		String strX, strY, strS;
		if(len>=3){ // 3개이상인 경우.
			strX = String.valueOf(pointHistory.get(0).get(pointindex).x)+","+ String.valueOf(pointHistory.get(len-2).get(pointindex).x)+","+ String.valueOf(pointHistory.get(len-1).get(pointindex).x);
			strY = String.valueOf(pointHistory.get(0).get(pointindex).y)+","+ String.valueOf(pointHistory.get(len-2).get(pointindex).y)+","+ String.valueOf(pointHistory.get(len-1).get(pointindex).y);
			strS = String.valueOf(pointHistory.get(0).get(pointindex).size)+","+ String.valueOf(pointHistory.get(len-2).get(pointindex).size)+","+ String.valueOf(pointHistory.get(len-1).get(pointindex).size);
		}
		else if(len>=2){ // 2개인 경우.
			strX = String.valueOf(pointHistory.get(0).get(pointindex).x)+","+ String.valueOf(pointHistory.get(len-1).get(pointindex).x);
			strY = String.valueOf(pointHistory.get(0).get(pointindex).y)+","+ String.valueOf(pointHistory.get(len-1).get(pointindex).y);
			strS = String.valueOf(pointHistory.get(0).get(pointindex).size)+","+ String.valueOf(pointHistory.get(len-1).get(pointindex).size);
		}else{
			strX = String.valueOf(pointHistory.get(0).get(pointindex).x);
			strY = String.valueOf(pointHistory.get(0).get(pointindex).y);
			strS = String.valueOf(pointHistory.get(0).get(pointindex).size); //터치사이즈도 같이 추가함.
		}
		// 아래에서 포인트별로 get한값을 저장할수 있도록 반환
		return new EchossPointStr(strX, strY, strS);


	}

	protected class EchossPointStr{
		public EchossPointStr(String x, String y, String size){
			this.x = x;
			this.y = y;
			this.size = size;
		}
		public String x;
		public String y;
		public String size;

	}
private boolean inputStamp = true;
public void setInputStamp(boolean input){
     inputStamp = input;
}
public boolean getInputStamp(){
   return inputStamp;
}

	private Context context;
	private DisplayMetrics metrics;
	private boolean stampingEnabled = false;		//터치Effect를 사용할지 여부
	private boolean multiTouchEnabled = false;		//멀티터치 사용가능 여부
	private boolean multitouchZoomIgnored = false;// 멀티터치의 줌 액션을 무시할것이냐?
	
	private StampEffectDialog stampDialog = null;	//Effect를 보여주기 위한 다이얼로그
	private boolean stampCompleted = false;

	private boolean [] pointUse = new boolean[EchossManager.maxPointCount]; // 사용된 터치포인트 개수 기록
	
	
	private ArrayList<ArrayList<EchossPoint>> pointHistory = new ArrayList<ArrayList<EchossPoint>>();
	private ArrayList<EchossPoint> pendingPoints = new ArrayList<>();
	private long touchStartTime = 0; // 멀티터치의 로깅을 위한 시간 기록
	private int lastEventOffset=0;
	
	private int lastPointerCount = 0, firstPointerCount = 0;
	private int trackedPointerCount = EchossManager.maxPointCount; // 첫 포인터가 떨어진 뒤 마지막으로 확인한 포인터 수
	private boolean touchPhase = true; // 첫 포인터가 떨어지기 전 단계인지 여부
	

	public ArrayList<NameValuePair> _touchFormData=null;
	
	private long lastStampTime = 0;
	public interface StampEffectListener{
		void finishedStampingEffect();
	}

}
