package com.quanetro.dxtg.common.drawing;

/**
 * A rectangle given by its four edges. Edges may be reversed (left past right) until normalize
 * puts them in order.
 */
public class Rect {
	public int left;
	public int top;
	public int right;
	public int bottom;

	public Rect() {
	}

	public void set(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * Copies the edges of src into this rectangle.
	 */
	public void copy(Rect src) {
		set(src.left, src.top, src.right, src.bottom);
	}

	public int width() {
		return right - left;
	}

	public int height() {
		return bottom - top;
	}

	/**
	 * Swaps reversed edges so that left <= right and top <= bottom.
	 */
	public void normalize() {
		int t;
		if (left > right) {
			t = left;
			left = right;
			right = t;
		}
		if (top > bottom) {
			t = top;
			top = bottom;
			bottom = t;
		}
	}
}
