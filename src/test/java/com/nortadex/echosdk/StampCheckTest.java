/*
 * Checks StampAppTestCase.isValidPointSet on point sets built from x,y pairs, at 160 dpi on both
 * axes. The accepted set has five points whose pairwise distances all fall between the millimetre
 * limits. Each rejected set breaks one limit with a single pair, or has one point or six.
 */
package com.nortadex.echosdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import jp.gartador.zipangu.AppTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The SDK's finger-spacing check (StampAppTestCase.isValidPointSet) on touch snapshots. */
@RunWith(AppTestRunner.class)
public class StampCheckTest {
	// At 160 dpi one pixel is 0.15875 mm: 8.42 mm is 53.04 px, 54.91 mm is 345.9 px.
	private static final float DPI = 160f;
	private EchossLayout layout;

	@Before
	public void setUp() {
		layout = new EchossLayout(RuntimeEnvironment.getApplication());
	}

	private ArrayList<EchossLayout.EchossPoint> points(float... xy) {
		ArrayList<EchossLayout.EchossPoint> list = new ArrayList<EchossLayout.EchossPoint>();
		// Takes two values per point, so xy must have even length; every point gets the same third
		// argument, 0.5f.
		for (int i = 0; i < xy.length; i += 2) list.add(layout.new EchossPoint(xy[i], xy[i + 1], 0.5f));
		return list;
	}

	@Test
	public void acceptsFingersSpacedWithinTheMillimetreLimits() {
		// closest pair 55 px (8.73 mm), farthest 340 px (53.98 mm)
		assertTrue(StampAppTestCase.isValidPointSet(points(100, 100, 155, 100, 440, 100, 250, 200, 350, 260), 5, DPI, DPI));
	}

	@Test
	public void rejectsFingersTooCloseOrTooFarApart() {
		// 52 px = 8.25 mm < 8.42 mm
		assertFalse(StampAppTestCase.isValidPointSet(points(100, 100, 152, 100, 300, 100, 200, 250, 300, 250), 5, DPI, DPI));
		// 350 px = 55.56 mm > 54.91 mm
		assertFalse(StampAppTestCase.isValidPointSet(points(100, 100, 200, 100, 450, 100, 200, 250, 300, 250), 5, DPI, DPI));
	}

	@Test
	public void rejectsTooFewOrTooManyPoints() {
		assertFalse(StampAppTestCase.isValidPointSet(points(100, 100), 5, DPI, DPI));
		// Six points are rejected even when 6 is passed as the count.
		assertFalse(StampAppTestCase.isValidPointSet(points(100, 100, 200, 100, 300, 100, 200, 250, 300, 250, 100, 250), 6, DPI, DPI));
	}
}
