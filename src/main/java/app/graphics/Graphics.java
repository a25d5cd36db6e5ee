package app.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

/**
 * Graphics estilo J2ME sobre un Canvas de Android.
 *
 */
public class Graphics {

	/**
	 * Every anchor constant has its own bit (HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16, BOTTOM
	 * 32, BASELINE 64), so they can be OR'ed. Example: RIGHT | BOTTOM = 40.
	 */
	public static final int RIGHT = 1 << 3;
	public static final int BOTTOM = 1 << 5;
	public static final int TOP = 1 << 4;
	public static final int LEFT = 1 << 2;

	public static final int ANCHOR_HCENTER = 1;
	public static final int ANCHOR_VCENTER = 1 << 1;
	public static final int ANCHOR_BASELINE = 1 << 6;

	// Constantes
	public static final int TEXT_ALIGN_CENTER = 1;
	public static final int ANCHOR_DEFAULT = 0;

	// Si es true drawImage usa transformaciones del canvas en vez de manipular pixels
	public static boolean fastPath = true;

	private int translateX = 0;
	private int translateY = 0;

	// Variable que indica si es fill o stroke
	private byte mode;

	// Color actual
	private int color;
	private Paint paint;

	// Canvas
	private int canvasWidth;
	private int canvasHeight;

	// Paths, etc.
	private RectF rectF;
	private Path path;

	// En un principio seria no recortar
	private int saveCount = -1;
	private int clipTranslateX;
	private int clipTranslateY;

	// Variable de recorte
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;

	// Se use en drawChar para evitar recrear un array char[1]
	private char[] charBuf;

	private Font pen;

	public Bitmap bitmap;
	public Canvas canvas;

	private static final int STYLE_FILL = 0;
	private static final int STYLE_STROKE = 1;

	public Graphics() {
		init();
	}

	public Graphics(Canvas canvas) {
		setCanvas(canvas);
		init();
	}

	/**
	 * Espeja los pixels de una imagen.
	 *
	 * @param data  Datos de entrada
	 * @param width Ancho
	 * @param hegiht Alto
	 * @return Pixels espejados horizontalmente
	 */
	private static int[] mirrorPixels(int[] data, int width, int hegiht) {
		// Rows are row-major. Pixel (x, y) takes the source pixel at (width - 1 - x, y), so a row
		// [a, b, c, d] becomes [d, c, b, a].
		int[] out = new int[data.length];

		for ( int y = 0; y < hegiht; y++) {
			for ( int x = 0; x < width; x++) {
				out[x + y * width] = data[y * width + width - x - 1];
			}
		}

		return out;
	}

	/**
	 * The one Paint is shared by all calls, so each draw sets the style again. Colour, font and
	 * text align carry over from earlier calls.
	 */
	private Paint preparePaint(int fill) {
		Paint p = paint;

		p.setAntiAlias(true);
		p.setStyle(fill == STYLE_STROKE ? Paint.Style.STROKE : Paint.Style.FILL);

		return p;
	}

	private void init() {
		paint = new Paint();
		paint.setDither(GameCanvas.dithering);

		paint.setStrokeWidth(1.0f);
		paint.setStrokeCap(Paint.Cap.SQUARE);

		pen = Font.getDefault();

		charBuf = new char[1]; // Para drawChar
		rectF = new RectF();
		path = new Path();
	}

	/**
	 * Dibuja una linea.
	 *
	 * @param x1 Coordenada X principio
	 * @param y1 Coordenada Y principio
	 * @param x2 Coordenada X final
	 * @param y2 Coordenada Y final
	 */
	public void drawLine(int x1, int y1, int x2, int y2) {
		// A zero-length line is drawn as a 1x1 fill so the point still shows.
		if (x1 == x2 && y1 == y2)
			fillRect(x1, y1, 1, 1);
		else {
			Paint paint = preparePaint(STYLE_STROKE);

			// *Truco sucio*
			// Comprueba si la linea es invertida
			// (Ej. 20,20  a 10,10)
			if (y1 > y2) {
				// This XOR swap exchanges y1 and y2, and the x pair is swapped with them, so the
				// same segment now runs top to bottom. Example: (20,20)-(10,10) becomes
				// (10,10)-(20,20).
				y1 ^= y2;
				y2 ^= y1;
				y1 ^= y2;

				x1 ^= x2;
				x2 ^= x1;
				x1 ^= x2;
			}

			// +0.5f es para que encaje en la rejilla
			canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, paint);
		}
	}

	/**
	 * Dibuja el perimetro de un rectangulo.
	 *
	 * @param x      Coordenada X
	 * @param y      Coordenada Y
	 * @param width  Ancho
	 * @param height Alto
	 */
	public void strokeRect(int x, int y, int width, int height) {
		// Tenga ancho y alto
		if ((width | height) >= 0) {

			// This is zero only when both width and height are zero.
			if ((width | height) == 0) // Si es cero crea un rectangulo de 1x1
			{
				fillRect(x, y, 1, 1);
			} else if (width == 0) // Si no tiene ancho dibuja una linea vertical
				drawLine(x, y, x, y + height);
			else if (height == 0) // Si no tiene alto dibuja una linea horizontal
				drawLine(x, y, x + width, y);
			else { // Version mas optimizada
				// +0.5f es para que encaje en la rejilla
				canvas.drawRect(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f, preparePaint(STYLE_STROKE));
			}
		}
	}

	/**
	 * Dibuja un rectangulo relleno.
	 *
	 * @param x      Coordenada X
	 * @param y      Coordenada Y
	 * @param width  Ancho
	 * @param height Alto
	 */
	public void fillRect(int x, int y, int width, int height) {
		// There is no half-pixel offset. A fill with integer edges covers exactly width by height
		// pixels.
		canvas.drawRect(x, y, x + width, y + height, preparePaint(STYLE_FILL));
	}

	/**
	 * Establece el area de recorte.
	 *
	 * @param x      Coordenada X
	 * @param y      Coordenada Y
	 * @param width  Ancho
	 * @param height Alto
	 */
	public void setClip(int x, int y, int width, int height) {
		try {
			// Comprueba si pasa por los margenes.
			if (x < 0) {
				// A negative origin shrinks the size by the overhang. Example: x = -10, width = 50
				// gives x = 0, width = 40.
				width += x;
				x = 0;
			}

			if (y < 0) {
				height += y;
				y = 0;
			}

			// Damos valores a las variables
			clipX = x;
			clipY = y;

			// The clip is clamped to the right and bottom edges. Example: canvasWidth 240, x 200,
			// width 100 gives clipWidth 40.
			clipWidth = (clipX + width >= canvasWidth) ? (canvasWidth - clipX) : width;
			clipHeight = (clipY + height < canvasHeight) ? height : (canvasHeight - clipY);

			// Si no se ha guardado una copia del recorte la guarda
			// Si ya existe la restaura
			try {
				// This goes back to the previous setClip save so clips don't pile up, and puts back
				// the translation made since then. The initial -1 skips the first restore, and so
				// does a save that something else has already restored.
				if (saveCount > 0 && saveCount < canvas.getSaveCount()) {
					canvas.restoreToCount(saveCount);
					canvas.translate(translateX - clipTranslateX, translateY - clipTranslateY);
				}
			} catch (Exception e) {
			}
			saveCount = canvas.save();
			clipTranslateX = translateX;
			clipTranslateY = translateY;

			// Ponemos el recorte real: the restore above took the earlier clip away, so this
			// intersection replaces it.
			canvas.clipRect(clipX, clipY, clipX + clipWidth, clipY + clipHeight);
		} catch (Exception e) {
			e.getMessage();
		}
	}

	/**
	 * Establece el recorte interseccionandolo con el actual.
	 *
	 * @param x      Coordenada X
	 * @param y      Coordenada Y
	 * @param width  Ancho
	 * @param height Alto
	 */
	public void intersectClip(int x, int y, int width, int height) {
		// A negative width or height turns into an empty intersection.
		if ((width | height) < 0) {
			width = height = 0;
		}

		// aplica interseccion
		canvas.clipRect(x, y, x + width, y + height);

		// obtenemos datos
		clipX = canvas.getClipBounds().left;
		clipY = canvas.getClipBounds().top;
		clipWidth = canvas.getClipBounds().right - clipX;
		clipHeight = canvas.getClipBounds().bottom - clipY;
	}

	public void drawChar(char character, int x, int y, int anchor) {
		// One buffer is reused, so calls on the same instance must not overlap across threads.
		charBuf[0] = character;
		drawChars(charBuf, 0, 1, x, y, anchor);
	}

	/**
	 * Establece la fuente actual.
	 *
	 * @param font    Fuente (null para esablecer la fuente por defecto)
	 */
	public void setPen(Font font) {
		// null selects the default font. The font is applied to the shared paint, so all later
		// text uses it.
		if (font == null)
			font = Font.getDefault();

		pen = font;
		font.applyTo(paint);
	}

	// x,y es la posicion donde se dibuja en canvas
	public void drawImage(Image image, int sx, int sy, int sw, int sh, int transform, int x, int y, int anchor) {
		// An empty source region draws nothing.
		if (sw <= 0 || sh <= 0) {
			return;
		}

		if (fastPath) {

			// This save is paired with the restore after drawing. Both happen only when transform
			// is non-zero.
			if (transform != 0)
				canvas.save();


			// Transformaciones de anchor
			if (transform <= 3) {
				if ((anchor & ANCHOR_HCENTER) != 0)
					x -= sw >> 1;
				else if ((anchor & RIGHT) != 0)
					x -= sw;

				if ((anchor & ANCHOR_VCENTER) != 0)
					y -= sh >> 1;
				else if ((anchor & BOTTOM) != 0)
					y -= sh;
			} else // Invertidos si la transformacion es de rotacion a la izquierda o derecha
			{
				if ((anchor & ANCHOR_HCENTER) != 0)
					x -= sh >> 1;
				else if ((anchor & RIGHT) != 0)
					x -= sh;

				if ((anchor & ANCHOR_VCENTER) != 0)
					y -= sw >> 1;
				else if ((anchor & BOTTOM) != 0)
					y -= sw;
			}


			// Cases that pivot away from (x, y) also move x and y to the pivot. The transformed
			// bitmap's origin lands there, and the image fills the anchored box.
			switch (transform) {

				case 1: // Reflejo horizontal
					canvas.scale(1f, -1f, x, y + sh);
					y += sh;
					break;

				case 2: // Reflejo vertical
					canvas.scale(-1f, 1f, x + sw, y);
					x += sw;
					break;

				case 3: // 180 grados
					canvas.rotate(180f, x + sw, y + sh);
					x += sw;
					y += sh;
					break;

				case 4: // 90 grados izquierda + reflejo vertical
					canvas.rotate(-90f, x, y);
					canvas.scale(-1f, 1f, x, y);
					break;

				case 5: // 90 grados derecha
					canvas.rotate(90f, x + sh, y);
					x += sh;
					break;

				case 6: // 90 grados izquierda
					canvas.rotate(-90f, x, y + sw);
					y += sw;
					break;

				case 7: // 90 grados derecha + reflejo vertical
					canvas.rotate(90f, x + sh, y + sw);
					canvas.scale(-1f, 1f, x + sh, y+ sw);
					y += sw;
					x += sh;
					break;
			}

			// si el tamaño de la imagen es diferente al del dibujo
			if (sw != image.width || sh != image.height) {
				canvas.save(Canvas.CLIP_SAVE_FLAG);

				// recortamos el canvas para que solo se dibuje dentro de ese area
				canvas.clipRect(x, y, x + sw, y + sh, Region.Op.INTERSECT);
				canvas.drawBitmap(image.bitmap, x - sx, y - sy, null);
				canvas.restore();

			} else  // fast draw
				canvas.drawBitmap(image.bitmap, x, y, null);


			if (transform != 0) {
				canvas.restore();
			}

		} else {


			// Transformaciones de anchor
			if ((anchor & RIGHT) != 0)
				x -= sw;

			if ((anchor & BOTTOM) != 0)
				y -= sh;

			if ((anchor & ANCHOR_VCENTER) != 0)
				y -= sh >> 1;

			if ((anchor & ANCHOR_HCENTER) != 0)
				x -= sw >> 1;

			if (transform != 0) {
				canvas.save();
			}

			Paint paint = preparePaint(STYLE_FILL);
			canvas.save();
			Rect srcRect, dstRect;
			int[] in = null;
			Bitmap src = image.bitmap;

			int transformApplied = 0;

			// Comrprueba si se aplica alguna transformacion por pixels.
			if (transform == 2 || transform == 1 || transform == 4 || transform == 7) {
				in = new int[sw * sh];
				image.bitmap.getPixels(in, 0, sw, sx, sy, sw, sh);

				transformApplied = 1;

				if (!image.isMutable()) {
					src = Bitmap.createBitmap(sx + sw, sy + sh, image.bitmap.getConfig());
				}

				int[] data = mirrorPixels(in, sw, sh);
				src.setPixels(data, 0, sw, sx, sy, sw, sh);
			}

			switch (transform) {
				case 0:
					srcRect = new Rect(sx, sy, sx + sw, sy + sh);
					dstRect = new Rect(x, y, x + sw, y + sh);
					break;

				case 1:
					srcRect = new Rect(sx, sy, sx + sw, sy + sh);
					dstRect = new Rect(x - sw, y + sh, x + sw - sw, y + sh + sh);
						canvas.rotate(180f, x, y + sh);
					break;

				case 2:
					srcRect = new Rect(sx, sy, sx + sw, sy + sh);
					dstRect = new Rect(x, y, x + sw, y + sh);
					break;

				case 3:
					srcRect = new Rect(sx, sy, sx + sw, sy + sh);
					dstRect = new Rect(x - sw, y + sh, x, y + sh + sh);
					canvas.rotate(180f, x, y + sh);
					break;

				case 4:
					srcRect = new Rect(sx, sy, sx + sw, sy + sh);
					dstRect = new Rect(x - sw, y, x + sw - sw, y + sh);
					canvas.rotate(-90f, x, y);
					break;

				case 5:
					srcRect = new Rect(sx, sy, sx + sw, sy + sh);
					dstRect = new Rect(x - sh, y, x + sw - sh, y + sh);

					canvas.rotate(90f, x, y + sh);
					break;

				case 6:
					srcRect = new Rect(sx, sy, sx + sw, sy + sh);
					dstRect = new Rect(x - sw, y, x + sw - sw, y + sh);
					canvas.rotate(-90f, x, y);
					break;

				case 7:
					srcRect = new Rect(sx, sy, sx + sw, sy + sh);
					dstRect = new Rect(x - sh, y, x + sw - sh, y + sh);
					canvas.rotate(90f, x, y + sh);
					break;

				default:
					srcRect = new Rect(sx, sy, sx + sw, sy + sh);
					dstRect = new Rect(x, y, x + sw, y + sh);
			}

			canvas.drawBitmap(src, srcRect, dstRect, paint);
			if (transformApplied != 0) {
				src.setPixels(in, 0, sw, sx, sy, sw, sh);
			}

			canvas.restore();
		}
	}


	public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {

		// With no vertical flag the anchor defaults to TOP, and with no horizontal flag it
		// defaults to LEFT.
		if ((anchor & TOP) == 0 && (anchor & BOTTOM) == 0 && (anchor & ANCHOR_VCENTER) == 0) anchor |= TOP;

		// Alineado
		if ((anchor & LEFT) == 0 && (anchor & ANCHOR_HCENTER) == 0 && (anchor & RIGHT) == 0) anchor |= LEFT;

		if ((anchor & LEFT) != 0) {
			paint.setTextAlign(Paint.Align.LEFT);
		} else if ((anchor & RIGHT) != 0) {
			paint.setTextAlign(Paint.Align.RIGHT);
		} else if ((anchor & ANCHOR_HCENTER) != 0) {
			paint.setTextAlign(Paint.Align.CENTER);
		}

		// Vertical anchor
		if ((anchor & TOP) != 0) {
			// ascent() is negative, so this moves the baseline down. Example: y 10 with ascent -12
			// gives a baseline of 22. BOTTOM and BASELINE leave y as the baseline.
			y -= paint.ascent();
		} else if ((anchor & ANCHOR_VCENTER) != 0) {
			y -= paint.ascent() / 2F;
		}

		canvas.drawText(data, offset, length, x, y, preparePaint(STYLE_FILL));
	}

	/**
	 * Dibuja un array de colores en ARGB sobre el canvas.
	 *
	 * @param data      Datos
	 * @param offset    Posicion inicial en el array
	 * @param scanlength Cantidad de elementos a contar
	 * @param x         Coordenada X
	 * @param y         Coordenada Y
	 * @param width     Ancho
	 * @param height    Alto
	 * @param processAlpha Si se tiene en cuenta el canal alfa
	 */
	public void drawRGB(int[] data, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {

		Paint paint = preparePaint(STYLE_FILL);

		// TEST /////
		if (Math.abs(scanlength) < width) {
			// Compruebo si la anchura es mayor que la cantidad de elementos a recoger
			// si es asi cancela porque puede haber bug
			new StringBuilder()
					.append("DRAWRGB ERROR: ")
					.append(offset).append(" ")
					.append(scanlength).append(" ")
					.append(x).append(" ")
					.append(y).append(" ")
					.append(width).append(" ")
					.append(height).append(" ")
					.append(processAlpha)
					.toString();
		} else { // Si se cumple el test...
			canvas.drawBitmap(data, offset, scanlength, x, y, width, height, processAlpha, paint);
		}
	}

	/**
	 * Establece el color actual.
	 *
	 * @param r Red 0-255
	 * @param g Green 0-255
	 * @param b Blue 0-255
	 */
	public void setRGB(int r, int g, int b) {
		// The check is non-zero if any component lies outside 0 to 255, negatives included.
		// Example: r = 256 gives 256 >> 8 = 1 and throws.
		if ((r | g | b) >> 8 != 0) {
			throw new IllegalArgumentException();
		}
		color = (r << 16) | (g << 8) | b;
		paint.setColor(0xff000000 | color);
	}

	public void scale(float x, float y) {
		// This overwrites saveCount, so the next setClip restores to before this scale
		// and undoes it.
		saveCount = canvas.save();
		clipTranslateX = translateX;
		clipTranslateY = translateY;
		canvas.scale(x, y);
	}

	public void drawImageAnchored(Image image, int x, int y, int anchor) {
		Paint paint = preparePaint(STYLE_FILL);

		int width = image.getWidth();
		int height = image.getHeight();

		// Every set flag applies here, as in the slow drawImage path.
		if ((anchor & RIGHT) != 0) {
			x -= width;
		}

		if ((anchor & BOTTOM) != 0) {
			y -= height;
		}

		if ((anchor & ANCHOR_VCENTER) != 0) {
			y -= height >> 1;
		}

		if ((anchor & ANCHOR_HCENTER) != 0) {
			x -= width >> 1;
		}

		canvas.drawBitmap(image.bitmap, x, y, paint);
	}

	public void setCanvas(Canvas canvas) {
		this.canvas = canvas;

		// The clip size is reset to the full canvas, but clipX and clipY are kept. The no-argument
		// constructor leaves canvas null until this is called.
		this.clipWidth = canvas.getWidth();
		this.clipHeight = canvas.getHeight();
		
		canvasWidth = canvas.getWidth();
		canvasHeight = canvas.getHeight();
	}

	public void drawString(String string, int x, int y, int anchor) {
		drawStringAnchored(string, 0, string.length(), x, y, anchor);
	}

	public void drawStringAnchored(String string, int offset, int length, int x, int y, int anchor) {
		// Anchor handling matches drawChars, so keep the two in step.
		if ((anchor & TOP) == 0 && (anchor & BOTTOM) == 0 && (anchor & ANCHOR_VCENTER) == 0) anchor |= TOP;

		// Alineado
		if ((anchor & LEFT) == 0 && (anchor & ANCHOR_HCENTER) == 0 && (anchor & RIGHT) == 0) anchor |= LEFT;

		if ((anchor & LEFT) != 0) {
			paint.setTextAlign(Paint.Align.LEFT);
		} else if ((anchor & RIGHT) != 0) {
			paint.setTextAlign(Paint.Align.RIGHT);
		} else if ((anchor & ANCHOR_HCENTER) != 0) {
			paint.setTextAlign(Paint.Align.CENTER);
		}

		// Vertical anchor
		if ((anchor & TOP) != 0) {
			y -= paint.ascent();
		} else if ((anchor & ANCHOR_VCENTER) != 0) {
			y -= paint.ascent() / 2F;
		}

		canvas.drawText(string, offset, offset + length, x, y, preparePaint(STYLE_FILL));
	}

	// No hace nada
	public void noOp(int x, int y, int width, int height, int destX, int destY, int anchor) {
	}

	public int getColor() {
		return this.color;
	}

	/**
	 * Only the paint changes. color stays as it was, so getColor and getRed no longer match what
	 * is drawn.
	 */
	public void setPaintColor(int color) {
		paint.setColor(color);
	}

	public void setGray(int i) {
		this.setRGB(i, i, i);
	}

	public void setMode(int mode) {
		// Only 0 or 1 is accepted. The value is stored and returned by getMode and getModeFlag.
		if (mode != 0 && mode != 1) throw new IllegalArgumentException();
		this.mode = (byte) mode;
	}

	public int identity(int op) {
		return op;
	}

	public void strokeArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		Paint paint = preparePaint(STYLE_STROKE);
		RectF bounds = new RectF(x, y, x + width, y + height);
		// The angles in the class header run counter-clockwise, while Canvas runs clockwise.
		// Example: start 90, arc 90 becomes start 270 with sweep -90, going from 12 o'clock to 9
		// o'clock.
		canvas.drawArc(bounds, 360 - startAngle, -arcAngle, false, paint);
	}

	public void fillArc(int anchorX, int anchorY, int areaWidth, int h2, int firstAngle, int arcDegrees) {
		Paint paint = preparePaint(STYLE_FILL);
		RectF bounds = new RectF(anchorX, anchorY, anchorX + areaWidth, anchorY + h2);
		// Counter-clockwise J2ME angles to Canvas's clockwise ones, as in strokeArc.
		canvas.drawArc(bounds, 360 - firstAngle, -arcDegrees, true, paint);
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		// The path is reused. drawPath with a fill style closes the third side implicitly.
		Path path = this.path;
		path.reset();
		path.moveTo(x1, y1);
		path.lineTo(x2, y2);
		path.lineTo(x3, y3);

		canvas.drawPath(path, preparePaint(STYLE_FILL));
	}

	public void strokeRoundRect(int x1, int y1, int width, int height, int arcWidth, int arcHeight) {
		RectF rect = rectF;
		rect.set(x1 + 0.5f, y1 + 0.5f, x1 + width + 0.5f, y1 + height + 0.5f);
		// The arc sizes are diameters and are halved to radii. Example: arcWidth 10 gives a radius
		// of 5.
		canvas.drawRoundRect(rect, arcWidth * 0.5f, arcHeight * 0.5f, preparePaint(STYLE_STROKE));
	}

	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		RectF rect = rectF;
		rect.set(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f);
		canvas.drawRoundRect(rect, arcWidth * 0.5f, arcHeight * 0.5f, preparePaint(STYLE_FILL));
	}
	
	public void setColor(int color) {
		// Alpha is dropped and drawing is forced opaque. Example: 0x80FF0000 gives color 0xFF0000
		// and paint 0xFFFF0000.
		this.color = 0xffffff & color;
		paint.setColor(0xff000000 | this.color);
	}
	
	public void translate(int x, int y) {
		// Nothing happens when both are zero. Otherwise the offsets add up across calls.
		if ((x | y) != 0) {
			translateX += x;
			translateY += y;
			canvas.translate(x, y);
		}
	}

	public int getRed() {
		// No mask is needed because setRGB and setColor keep color within 24 bits.
		return color >> 16;
	}

	public int getGreen() {
		return (color >> 8) & 0xff;
	}

	public int getBlue() {
		return color & 0xff;
	}

	public int getRGB() {
		return color;
	}

	public int getLuminance() {
		// The weights add up to 65536, giving about 0.3R + 0.59G + 0.11B. Example: white
		// 255,255,255 gives 255.
		return ((19661 * this.getRed()) + (38666 * this.getGreen()) + (7209 * this.getBlue())) >> 16;
	}

	public Font getPen() {
		return pen;
	}

	public int getMode() {
		return mode;
	}

	public int getTranslateX() {
		return translateX;
	}

	public int getTranslateY() {
		return translateY;
	}

	public int getClipHeight() {
		return clipHeight;
	}

	public int getClipWidth() {
		return clipWidth;
	}

	public int getClipX() {
		return clipX;
	}

	public int getClipY() {
		return clipY;
	}
	
	public void restoreClip(){
		// One save level is popped and the count drops by one.
		if (saveCount > 0) {
			canvas.restore();
			saveCount--;
		}
	}

	public int getModeFlag() {
		return mode;
	}
}
