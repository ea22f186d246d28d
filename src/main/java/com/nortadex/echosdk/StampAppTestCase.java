/*
 * Checks whether a set of touch points is spread like a valid stamp: pixel coordinates are turned
 * into millimetres with the given dpi, every pair's distance is measured, and the set passes only
 * when the closest pair is at least 8.42 mm apart and the farthest no more than about 54.9 mm.
 */
package com.nortadex.echosdk;

import java.util.ArrayList;

public class StampAppTestCase {
	protected static boolean isValidPointSet(ArrayList<EchossLayout.EchossPoint> points, int pointCount, float xdpi, float ydpi) {
		if(pointCount <= EchossManager.maxPointCount) {
			ArrayList<Float> xValue = new ArrayList<Float>();
			ArrayList<Float> yValue = new ArrayList<Float>();
			ArrayList<Float> sizeValue = new ArrayList<Float>();
			for (EchossLayout.EchossPoint pt : points) {
				xValue.add(pt.x);
				yValue.add(pt.y);
				sizeValue.add(pt.size);
			}

			int xLen =xValue.size();
			int yLen =yValue.size();
			EchossLog.d("Size : "+pointCount + " / xSize : "+xLen+ " / ySize : "+yLen);
			// When pointCount reaches the list length it is clamped to the shorter list, e.g. 5
			// with 3 points gives 3; a smaller pointCount uses only the first points.
			if(pointCount >= xLen ||pointCount >= yLen)
			{
				pointCount = xLen <= yLen?xLen:yLen;
			}

			// Fewer than two points leave no pair to measure.
			if(pointCount <= 1) return false;
			// n points give n(n-1)/2 pairs, e.g. 4 points give 6 distances.
			int compareSize = (pointCount-1)*pointCount/2;


			int idx = 0;
			float distance[] = new float[compareSize];// 모든 두 점 사이의 거리(mm)를 구한다.

			for(int i=0; i< pointCount-1; i++)
			{

				for(int j=i+1;j<pointCount;j++)
				{
					// Pixels over dots per inch gives inches, times 25.4 gives millimetres, e.g.
					// 160 px at 320 dpi is 12.7 mm.
					float x1 = (xValue.get(i)/xdpi) * 25.4f;
					float y1 = (yValue.get(i)/ydpi) * 25.4f;

					float x2 = (xValue.get(j)/xdpi) * 25.4f;
					float y2 = (yValue.get(j)/ydpi) * 25.4f;


					float r = (float)Math.sqrt( (y1-y2)*(y1-y2)+(x1-x2)*(x1-x2));

					distance[idx] = r;
					idx++;
					EchossLog.d("Compare "+ r + " -- "+i+" : "+xValue.get(i)+","+yValue.get(i)+" " + j+" : "+xValue.get(j)+","+yValue.get(j));
				}

			}

			// 계산된 distance를 가지고 최대/최소를 구한다.


			float maxD;
			float minD;

			// At least one pair exists here, so distance[0] is always filled.
			maxD  = distance[0];
			minD  = distance[0];
			for(int d = 1;d<idx;d++)
			{
				if(distance[d] > maxD)
					maxD = distance[d];
				if(distance[d] < minD)
					minD = distance[d];
			}

			// 최소 거리 임계값 (mm)
			float limitMin = 8.42f;

			if(minD < limitMin) {
				EchossLog.d("Min False -- Min : " + minD + " < MinLimit : " + limitMin);
				return false;
			}

			// 최대 거리 임계값 (mm)
			float limitMax = (float) (Math.sqrt(2738.0) + 2.58);

			if(maxD > limitMax ) {
				EchossLog.d("Max False -- Max : " + maxD + " > MaxLimit : " + limitMax);
				return false;
			}



			return  true;


		}
		else
		{
			return false;
		}





	}
}
