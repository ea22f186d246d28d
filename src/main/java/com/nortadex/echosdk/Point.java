package com.nortadex.echosdk;

/**
 * Mutable float screen point for StampEffectDialog.
 */
class Point {
	private float x, y;

	/**
	 * Any float is stored as given, including negative or off-screen values.
	 */
	Point(float x, float y) {
		this.x = x;
		this.y = y;
	}

	float getX() { return x; }
	float getY() { return y; }
	void setX(float x) { this.x = x; }
	void setY(float y) { this.y = y; }
}
