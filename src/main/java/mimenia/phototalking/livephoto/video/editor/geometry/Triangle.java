/*
 * A mesh triangle over a source bitmap, whose three Point vertices may be shared with other
 * triangles. It answers geometric queries: whether a point is inside it or inside its
 * circumcircle, which edge it shares with another triangle, which vertex lies off an edge, and an
 * angle. It draws itself in two ways: as an outline or filled shape for the editing view, and
 * through drawTransformed as its own patch of the source warped from the vertices' positions to
 * their current positions. The bounding box is computed once, in the constructor, and the cropped
 * patch stays cached until clearCache or setSource.
 */
package mimenia.phototalking.livephoto.video.editor.geometry;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.Log;

import java.util.ArrayList;

import mimenia.phototalking.livephoto.video.editor.brush.MaskBrushController;

public class Triangle implements Cloneable {
	private static float baseStrokeWidth = 0.8f;
	public static float dashLength = 8.0f;
	private Bitmap cachedBitmap;
	private Bitmap source;
	private Point vertexA, vertexB, vertexC;
	private Paint shaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG), bitmapPaint, dashPaint, solidPaint;
	private boolean hidden = false;
	private BitmapShader shader;
	private Path trianglePath;
	/**
	 * The minimums start at Float.MAX_VALUE but the maximums start at 0, so maxX and maxY are
	 * never below 0.
	 */
	private float cropWidth, cropHeight, maxX = 0, minX = Float.MAX_VALUE, maxY = 0, minY = Float.MAX_VALUE;

	public Triangle(Bitmap source, Point vertexA, Point vertexB, Point vertexC) {
		this.bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		this.dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.solidPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.trianglePath = new Path();
		this.source = source;
		// REPEAT tiling means vertices outside the bitmap, such as splitBitmap's corners, still
		// sample pixels from the repeated image.
		this.shader = new BitmapShader(this.source, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

		this.shaderPaint.setFilterBitmap(true);
		this.shaderPaint.setAntiAlias(true);
		this.shaderPaint.setShader(shader);
		this.shaderPaint.setStrokeWidth(10f);

		this.vertexA = vertexA;
		this.vertexB = vertexB;
		this.vertexC = vertexC;

		Point[] vertices = new Point[]{vertexA, vertexB, vertexC};

		// For vertices (-10,5), (40,5) and (20,30) the loop gives minX -10, minY 5, maxX 40 and
		// maxY 30; the clamp below then moves minX to 0.
		for (int i = 0; i < 3; i++) {
			minX = minX < vertices[i].getX() ? minX : vertices[i].getX();
			minY = minY < vertices[i].getY() ? minY : vertices[i].getY();
			maxX = maxX > vertices[i].getX() ? maxX : vertices[i].getX();
			maxY = maxY > vertices[i].getY() ? maxY : vertices[i].getY();
		}

		minX = minX < 0 ? 0 : minX;
		minY = minY < 0 ? 0 : minY;

		dashPaint.setStyle(Paint.Style.STROKE);
		dashPaint.setFilterBitmap(true);
		// Dashes are 8 px with 16 px gaps until draw rescales them.
		dashPaint.setPathEffect(new DashPathEffect(new float[]{dashLength, dashLength * 2.0f}, 0));
		dashPaint.setStrokeWidth(baseStrokeWidth);
		dashPaint.setColor(Color.BLUE);

		solidPaint.setStrokeWidth(baseStrokeWidth);
		dashPaint.setFilterBitmap(true);
		solidPaint.setColor(MaskBrushController.getBrushColor());
		solidPaint.setFilterBitmap(true);
		solidPaint.setStyle(Paint.Style.FILL);
		solidPaint.setAntiAlias(true);
	}

	private float crossProduct(Point p1, Point p2, Point p3) {
		// This is twice the signed area of the triangle p1, p2, p3; its sign tells which side of
		// the line through p3 and p2 the point p1 lies on.
		return (p1.getX() - p3.getX()) * (p2.getY() - p3.getY()) - (p2.getX() - p3.getX()) * (p1.getY() - p3.getY());
	}

	private Bitmap renderCrop(Bitmap.Config config) {
		// The first crop is returned on every later call, even one with another config, until
		// clearCache or setSource.
		if (cachedBitmap != null) {
			return cachedBitmap;
		}

		// The triangle is painted at full source size so the shader's pixels line up with bitmap
		// coordinates, and is cut down afterwards.
		Bitmap originalBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), config);
		Canvas triangleCanvas = new Canvas(originalBitmap);

		Path path = new Path();
		path.moveTo(vertexA.getX(), vertexA.getY());
		path.lineTo(vertexB.getX(), vertexB.getY());
		path.lineTo(vertexC.getX(), vertexC.getY());
		path.close();

		triangleCanvas.drawPath(path, shaderPaint);
		// crop to the triangle's bounding box, kept inside the bitmap
		Bitmap newBitmap;
		try {
			cropWidth = maxX - minX;
			cropHeight = maxY - minY;

			cropWidth = cropWidth < 1 ? 1 : cropWidth;
			cropHeight = cropHeight < 1 ? 1 : cropHeight;
			// For an 800-wide source with minX 760 and maxX 880, the width of 120 overruns the
			// edge and is cut to 40. With minX 820 the width drops to -20, so it becomes 1 px at x
			// 799.
			cropHeight = Math.round(cropHeight) + Math.round(minY) > originalBitmap.getHeight() ? originalBitmap.getHeight() - Math.round(minY) : cropHeight;
			cropWidth = Math.round(cropWidth) + Math.round(minX) > originalBitmap.getWidth() ? originalBitmap.getWidth() - Math.round(minX) : cropWidth;
			if (cropWidth < 1) {
				cropWidth = 1;
				minX = originalBitmap.getWidth() - 1;
			}
			if (cropHeight < 1) {
				cropHeight = 1;
				minY = originalBitmap.getHeight() - 1;
			}
			newBitmap = Bitmap.createBitmap(originalBitmap, (int) minX, (int) minY, (int) cropWidth, (int) cropHeight);
			cachedBitmap = newBitmap;
		} catch (Exception e) {
			// On failure the error is logged and cachedBitmap keeps its old value, which is null
			// on a first call.
			Log.e("INFO", e.getMessage());
		}
		return cachedBitmap;


	}


	public static ArrayList<Triangle> splitBitmap(Bitmap bmp) {
		ArrayList<Triangle> triangles = new ArrayList<Triangle>();
		// 10% of the width pads every side: an 800 x 600 bitmap gives corners from (-80,-80) to
		// (880,680), and the rectangle is split along the topLeft to bottomRight diagonal into two
		// hidden triangles.
		float expand = bmp.getWidth() * 0.1f;

		Point topLeft = new Point(expand * -1.0f, expand * -1.0f, true);
		Point topRight = new Point(bmp.getWidth() + expand, expand * -1.0f, true);
		Point bottomRight = new Point(bmp.getWidth() + expand, bmp.getHeight() + expand, true);
		Point bottomLeft = new Point(expand * -1.0f, bmp.getHeight() + expand, true);
		Triangle t1 = new Triangle(bmp, topLeft, topRight, bottomRight);
		Triangle t2 = new Triangle(bmp, bottomRight, bottomLeft, topLeft);
		t1.setHidden(true);
		t2.setHidden(true);
		triangles.add(t1);
		triangles.add(t2);

		return triangles;
	}

	private void drawEdge(Canvas canvas, Point p1, Point p2, boolean visible) {
		// An edge between two fixed vertices is drawn solid in the brush colour; any other edge is
		// drawn dashed, and only when visible is true.
		if (p1.isFixed() && p2.isFixed()) {
			canvas.drawLine(p1.getX(), p1.getY(), p2.getX(), p2.getY(), solidPaint);
		} else if (visible) {
			canvas.drawLine(p1.getX(), p1.getY(), p2.getX(), p2.getY(), dashPaint);
		}
	}


	public Point pickVertexOff(Segment sharedEdge) {
		// Uses equals against both ends and returns the first vertex that matches neither; returns
		// null when all three match.
		if ((!vertexA.equals(sharedEdge.start) && !vertexA.equals(sharedEdge.end))) {
			return vertexA;
		} else if ((!vertexB.equals(sharedEdge.start) && !vertexB.equals(sharedEdge.end))) {
			return vertexB;
		} else if ((!vertexC.equals(sharedEdge.start) && !vertexC.equals(sharedEdge.end))) {
			return vertexC;
		} else {
			return null;
		}
	}


	protected  Triangle copyTriangle() throws CloneNotSupportedException {
		// Object.clone makes a shallow copy, so the copy shares its vertices, paints, shader and
		// cached bitmap.
		return (Triangle) super.clone();
	}

	public Segment findSharedEdge(Triangle otherTriangle) {
		// Tries the other triangle's edges AB, BC and CA in turn and returns the first whose two
		// ends are both vertices of this one, in the other triangle's order, or null if none is.
		if (containsBoth(otherTriangle.getVertexA(),otherTriangle.getVertexB())) {
			return new Segment(otherTriangle.getVertexA(), otherTriangle.getVertexB());
		} else if (containsBoth(otherTriangle.getVertexB(),otherTriangle.getVertexC())) {
			return new Segment(otherTriangle.getVertexB(), otherTriangle.getVertexC());
		} else if (containsBoth(otherTriangle.getVertexC(),otherTriangle.getVertexA())) {
			return new Segment(otherTriangle.getVertexC(), otherTriangle.getVertexA());
		} else {
			return null;
		}
	}

	public void draw(Canvas canvas, float scale) {
		// Stroke and dash sizes are divided by scale so lines keep their on-screen size when the
		// image is shown at that scale. Because visible is passed as false, a triangle that is not
		// fixed shows only its edges between two fixed vertices.
		if (!isFixed()) {
			dashPaint.setPathEffect(new DashPathEffect(new float[]{dashLength / scale, dashLength * 2.0f / scale}, 0));
			dashPaint.setStrokeWidth(baseStrokeWidth / scale);
			drawEdge(canvas, vertexA, vertexB, false);
			drawEdge(canvas, vertexB, vertexC, false);
			drawEdge(canvas, vertexC, vertexA, false);
		} else if (!hidden) {
			solidPaint.setStrokeWidth(baseStrokeWidth / scale);
			solidPaint.setAlpha(MaskBrushController.getBrushAlpha());
			trianglePath.reset();
			trianglePath.moveTo(vertexA.getX(), vertexA.getY());
			trianglePath.lineTo(vertexB.getX(), vertexB.getY());
			trianglePath.lineTo(vertexC.getX(), vertexC.getY());
			trianglePath.close();
			canvas.drawPath(trianglePath, solidPaint);
		}
	}

	public void drawTransformed(Canvas canvas, Bitmap.Config config) {
		Matrix matrix = new Matrix();
		// src is measured from the crop's top-left corner (minX, minY), where the cached patch
		// begins; dst is absolute and uses the current positions that FadeEffect.renderFrame
		// writes.
		float[] src = new float[]{vertexA.getX() - minX, vertexA.getY() - minY, vertexB.getX() - minX, vertexB.getY() - minY, vertexC.getX() - minX, vertexC.getY() - minY};
		float[] dst = new float[]{vertexA.getCurrentX(), vertexA.getCurrentY(), vertexB.getCurrentX(), vertexB.getCurrentY(), vertexC.getCurrentX(), vertexC.getCurrentY()};
		Bitmap bmp = renderCrop(config);

		// Given three point pairs, setPolyToPoly builds the affine map that carries each vertex to
		// its current position.
		matrix.setPolyToPoly(src, 0, dst, 0, 3);

		float sx = (bmp.getWidth() + 3f) / bmp.getWidth();
		float sy = (bmp.getHeight() + 3f) / bmp.getHeight();

		// Scales the patch up by 3 px in each dimension about its centre before the warp: for a
		// 100 px wide patch sx is 1.03, so the drawn triangle spills slightly past its edges.
		matrix.preScale(sx, sy, bmp.getWidth() / 2, bmp.getHeight() / 2);
		canvas.drawBitmap(bmp, matrix, bitmapPaint);
	}

	public void setSource(Bitmap source) {
		// The cache is cleared so the next drawTransformed crops from the new source; the bounding
		// box stays as computed in the constructor.
		clearCache();
		this.source = source;
		this.shader = new BitmapShader(this.source, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		this.shaderPaint.setShader(shader);
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isInCircumcircle(Point newPoint) {
		if (newPoint == null) {
			return false;
		} else {
			Point circumcenter = circumcenter();

			// The radius is the distance from vertexA to the circumcenter; whether a point on the
			// circle counts as inside is decided by isInsideCircle.
			return newPoint.isInsideCircle(circumcenter, vertexA.distanceTo(circumcenter));

		}
	}

	public boolean containsVertex(Point vertex) {
		return vertex.equals(vertexA) || vertex.equals(vertexB) || vertex.equals(vertexC);
	}

	public boolean containsBoth(Point first, Point second) {
		return containsVertex(first) && containsVertex(second);
	}

	public boolean isFixed() {
		return vertexA.isFixed() && vertexB.isFixed() && vertexC.isFixed();
	}

	public boolean isInside(Point p) {
		boolean d1, d2, d3;

		// For the triangle (0,0), (10,0), (0,10) and the point (2,2), all three products are
		// positive, so all three flags are false and the point counts as inside. Comparing the
		// flags with each other accepts either winding, and a point exactly on an edge gives 0 for
		// that edge.
		d1 = crossProduct(p, vertexA, vertexB) < 0;
		d2 = crossProduct(p, vertexB, vertexC) < 0;
		d3 = crossProduct(p, vertexC, vertexA) < 0;

		return (d1 == d2) && (d2 == d3);
	}

	public double angleTo(Segment edge) {
		// Sums the absolute slopes of the two sides running from the vertex off the edge to the
		// edge's ends, then takes atan. Slopes of 1 and -1 give atan(2), about 1.107 rad; a
		// vertical side gives π/2, and with no off-edge vertex the result is 0.
		Point vertexOff = pickVertexOff(edge);
		float toA = 0.0f, toB = 0.0f;

		if (vertexOff != null) {
			Segment e1 = new Segment(vertexOff, edge.start);
			Segment e2 = new Segment(vertexOff, edge.end);

			toA = Math.abs(e1.slope());
			toB = Math.abs(e2.slope());
		}

		return Math.atan(toA + toB);
	}

	public Point circumcenter() {
		// pick two segments
		Point midAB = vertexA.midpoint(vertexB);
		Point midBC = vertexB.midpoint(vertexC);
		float slopeAB = vertexA.slopeTo(vertexB);
		float slopeBC;

		// -1 divided by the slope is infinite when slopeTo returns 0, and then side CA is used in
		// place of that side. For A(0,0), B(4,0), C(0,4) the AB bisector is replaced by CA's
		// bisector, y = 2.
		slopeAB = -1.0f / slopeAB;
		if (Float.isInfinite(slopeAB)) {
			// pick another segments
			midAB = vertexC.midpoint(vertexA);
			slopeAB = vertexC.slopeTo(vertexA);
			slopeAB = -1.0f / slopeAB;
		}
		// but, handle infinity too...
		slopeBC = vertexB.slopeTo(vertexC);
		slopeBC = -1.0f / slopeBC;
		if (Float.isInfinite(slopeBC)) {
			// pick another segments
			midBC = vertexC.midpoint(vertexA);
			slopeBC = vertexC.slopeTo(vertexA);
			slopeBC = -1.0f / slopeBC;
		}

		// intersection of the perpendicular bisectors
		// y = mx + b; b = y - (mx)
		float b1 = midAB.getY() - (midAB.getX() * slopeAB);
		float b2 = midBC.getY() - (midBC.getX() * slopeBC);
		// x solves slopeAB·x + b1 = slopeBC·x + b2. In the example above BC's bisector is y = x,
		// so the lines meet at (2,2).
		float x = (b1 - b2) / (slopeBC - slopeAB);
		float y = slopeAB * x + b1;

		return new Point(x, y, true);
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return copyTriangle();
	}

	public Point getVertexA() {
		return vertexA;
	}

	public Point getVertexB() {
		return vertexB;
	}

	public Point getVertexC() {
		return vertexC;
	}

	public void clearCache() {
		cachedBitmap = null;
	}

	@Override
	public String toString() {
		return vertexA + " " + vertexB + " " + vertexC;
	}
}
