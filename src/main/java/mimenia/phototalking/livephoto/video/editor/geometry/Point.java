package mimenia.phototalking.livephoto.video.editor.geometry;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * A mesh vertex: a fixed anchor, or a motion arrow from (x, y) towards its target. Its current
 * position starts at (x, y) and is moved by FadeEffect. Equal points share a position.
 */
public class Point {
	private static final float RADIUS = 4f;
	private static final float STROKE = 2f;
	private float x, y, targetX, targetY, currentX, currentY;
	private boolean fixed;
	private boolean selected = false;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Point(float x, float y, boolean fixed) {
		this(x, y, x, y);
		this.fixed = fixed;
	}

	public Point(float x, float y, float targetX, float targetY) {
		this.x = x;
		this.y = y;
		this.targetX = targetX;
		this.targetY = targetY;
		setCurrent(x, y);
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getTargetX() {
		return targetX;
	}

	public float getTargetY() {
		return targetY;
	}

	public boolean isFixed() {
		return fixed;
	}

	public void setCurrent(float x, float y) {
		currentX = x;
		currentY = y;
	}

	public float getCurrentX() {
		return currentX;
	}

	public float getCurrentY() {
		return currentY;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * The same point with every coordinate multiplied by f.
	 */
	public Point scaled(float f) {
		Point point = new Point(x * f, y * f, targetX * f, targetY * f);
		point.fixed = fixed;
		return point;
	}

	/**
	 * An anchor is a blue dot; an arrow is a red line with a dot at its start. Selected points
	 * are yellow. Sizes are divided by scale to keep their on-screen size under zoom.
	 */
	public void draw(Canvas canvas, int alpha, float scale) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(selected ? Color.YELLOW : fixed ? Color.BLUE : Color.RED);
		paint.setAlpha(alpha);
		paint.setStrokeWidth(STROKE / scale);
		if (!fixed) {
			canvas.drawLine(x, y, targetX, targetY, paint);
			canvas.drawCircle(targetX, targetY, RADIUS / 2f / scale, paint);
		}
		canvas.drawCircle(x, y, RADIUS / scale, paint);
	}

	public void drawOutline(Canvas canvas, int alpha, float scale) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
		paint.setAlpha(alpha);
		paint.setStrokeWidth(STROKE / 2f / scale);
		canvas.drawCircle(x, y, RADIUS / scale, paint);
	}

	/**
	 * The whole path the point travels in a loop, from 2·x − target to target, thin and faint.
	 */
	public void drawTrail(Canvas canvas, int alpha, float scale) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
		paint.setAlpha(alpha / 2);
		paint.setStrokeWidth(STROKE / 2f / scale);
		canvas.drawLine(2 * x - targetX, 2 * y - targetY, targetX, targetY, paint);
	}

	public float distanceTo(Point other) {
		return (float) Math.hypot(other.x - x, other.y - y);
	}

	public boolean isWithin(Point other, double distance) {
		return distanceTo(other) <= distance;
	}

	public boolean isInsideCircle(Point center, float radius) {
		return distanceTo(center) < radius;
	}

	public Point midpoint(Point other) {
		return new Point((x + other.x) / 2f, (y + other.y) / 2f, true);
	}

	public float slopeTo(Point other) {
		return (other.y - y) / (other.x - x);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Point && ((Point) other).x == x && ((Point) other).y == y;
	}

	@Override
	public int hashCode() {
		return 31 * Float.floatToIntBits(x) + Float.floatToIntBits(y);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
