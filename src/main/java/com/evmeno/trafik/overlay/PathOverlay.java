package com.evmeno.trafik.overlay;

import android.content.Context;

/**
 * osmdroid's PathOverlay with a given line width.
 */
public class PathOverlay extends org.osmdroid.views.overlay.PathOverlay {

	public PathOverlay(int color, float width, Context ctx) {
		super(color, ctx);
		getPaint().setStrokeWidth(width);
	}
}
