package net.garnetor.garnetor_android.model;

import android.graphics.Color;

public class Constants {
	/**
	 * Paint colours per screening mode: blue for faces, green for normal results, red for garnetor
	 * results.
	 */
	public static final int SCREENING_MODE_FACE_PAINT_COLOR = Color.rgb(0, 0, 255);
	public static final int SCREENING_MODE_NORMAL_PAINT_COLOR = Color.rgb(4, 172, 0);
	public static final int SCREENING_MODE_GARNETOR_PAINT_COLOR = Color.rgb(255, 0, 0);
}
