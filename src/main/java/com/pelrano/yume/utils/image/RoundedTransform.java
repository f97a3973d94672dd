/*
 * An Ion image transform that redraws a bitmap through a clamped shader into a rounded rectangle
 * the size of the source; key() gives Ion a cache identity per radius.
 */
package com.pelrano.yume.utils.image;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.koushikdutta.ion.bitmap.Transform;

/**
 * Ion transform that gives a picture rounded corners of the given radius, in pixels.
 */
public class RoundedTransform implements Transform {

	private final int radius;

	public RoundedTransform(int radius) {
		this.radius = radius;
	}

	@Override
	public Bitmap transform(Bitmap b) {
		// A new ARGB_8888 bitmap starts fully transparent, so the parts outside the rounded
		// corners stay see-through whatever the source config.
		Bitmap rounded = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The shader paints the source at its own pixels because the rectangle covers exactly the
		// source bounds; CLAMP only matters at the very edges and anti-aliasing smooths the
		// curves.
		paint.setShader(new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		new Canvas(rounded).drawRoundRect(new RectF(0, 0, b.getWidth(), b.getHeight()), radius, radius, paint);
		return rounded;
	}

	/**
	 * Ion caches transformed pictures by this key, so it differs per radius.
	 */
	@Override
	public String key() {
		return "rounded:" + radius;
	}
}
