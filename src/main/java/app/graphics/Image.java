/*
 * Wraps an Android Bitmap together with the width and height read from it at construction. Static
 * factories build images from pixel arrays, resources, streams, bytes or a transformed crop. Two
 * static flags shared by all images pick lower-depth bitmap configs and let equals free the
 * bitmap. getGraphics hands out one cached Graphics per mutable image and returns its canvas to a
 * saved state on each call.
 */
package app.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import com.solsatra.android.startup.DeviceIdProvider;

import java.io.IOException;
import java.io.InputStream;

public class Image {

	/**
	 * Fixed at construction, so these keep their values after the bitmap is recycled or set to
	 * null.
	 */
	public final int width;
	public Bitmap bitmap;
	public final int height;

	private Graphics graphics;
	private int saveCount;

	public static boolean useRgb565 = false;
	public static boolean recycleOnEquals = false;

	public Image(Bitmap bitmap) {
		// Set the Bitmap
		this.bitmap = bitmap;

		// Set the variables
		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();
	}

	/**
	 * Case 0 and any other value leave the matrix as identity, which gives a plain copy of the
	 * region. For a 90-degree case, a 40x20 region comes out 20x40.
	 */
	public static Image crop(Image source, int x, int y, int width, int height, int transform) {
		// The region is turned as drawImage turns it for the same transform (Sprite's TRANS_ values).
		Matrix matrix = new Matrix();
		switch (transform) {
			case 1: matrix.setScale(1f, -1f); break;
			case 2: matrix.setScale(-1f, 1f); break;
			case 3: matrix.setRotate(180f); break;
			case 4: matrix.setRotate(-90f); matrix.preScale(-1f, 1f); break;
			case 5: matrix.setRotate(90f); break;
			case 6: matrix.setRotate(-90f); break;
			case 7: matrix.setRotate(90f); matrix.preScale(-1f, 1f); break;
		}
		return new Image(Bitmap.createBitmap(source.bitmap, x, y, width, height, matrix, false));
	}

	public static Image createFromPixels(int[] data, int width, int height, boolean alpha) {
		Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

		// Here we check if we need to change bitmap configuration
		if (useRgb565) {
			bitmapConfig = Bitmap.Config.RGB_565;

			if (alpha) {
				bitmapConfig = Bitmap.Config.ARGB_4444;
			}
		}

		return new Image(Bitmap.createBitmap(data, width, height, bitmapConfig));
	}

	public static void setOptions(boolean useRgb565, boolean recycleOnEquals) {
		Image.useRgb565 = useRgb565;
		Image.recycleOnEquals = recycleOnEquals;
	}

	public static Image createEmpty(int width, int height) {
		return new Image(Bitmap.createBitmap(width, height, useRgb565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888));
	}

	/**
	 * The new Image shares the source's Bitmap object, so a recycle through either one affects
	 * both.
	 */
	public static Image copy(Image source) {
		return new Image(source.bitmap);
	}

	public static Image loadFromResource(String name) throws IOException {
		InputStream inputStream;

		// Load the InputStream
		inputStream = DeviceIdProvider.getResourceAsStream(name);
		if (inputStream == null) {
			throw new IOException("no resource " + name);
		}

		return new Image(BitmapFactory.decodeStream(inputStream));
	}

	public static Image decodeStream(InputStream is) {
		return new Image(BitmapFactory.decodeStream(is));
	}

	public static Image decodeBytes(byte[] data, int offset, int length) {
		return new Image(BitmapFactory.decodeByteArray(data, offset, length));
	}

	public Bitmap subBitmap(int x, int y, int width, int height) {
		return Bitmap.createBitmap(bitmap, x, y, width, height);
	}

	public void getPixels(int[] data, int offset, int scanlength, int x, int y, int width, int height) {
		bitmap.getPixels(data, offset, scanlength, x, y, width, height);
	}

	/**
	 * Override the standard equals method to recycle BitMap
	 *
	 */
	@Override
	public boolean equals(Object obj) {
		// The result is the plain identity check, taken before any recycling, so freeing never
		// changes what equals returns.
		boolean res = super.equals(obj);

		// Passing the string "freeBitmap" frees the bitmap
		if (recycleOnEquals && obj == "freeBitmap") {
			if (bitmap != null && !bitmap.isRecycled()) {
				try {
					bitmap.recycle();
					bitmap = null;
				} catch (Exception e) {
					if (DeviceIdProvider.DEBUG) {
						e.printStackTrace();
					}
					bitmap = null;
				}
			}
		}

		return res;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public boolean isMutable() {
		return bitmap.isMutable();
	}

	public Graphics getGraphics() {
		if (!bitmap.isMutable()) {
			throw new IllegalStateException();
		}

		// The first call saves the fresh canvas. Later calls restore to that saved count, which
		// drops clips and transforms left by earlier users, then save again.
		if (graphics == null) {
			graphics = new Graphics(new Canvas(bitmap));
			saveCount = graphics.canvas.save();
		} else {
			if (saveCount > 0)
				graphics.canvas.restoreToCount(saveCount);
			saveCount = graphics.canvas.save();
		}

		return graphics;
	}
}
