package mimenia.phototalking.livephoto.video.editor.mesh;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

import mimenia.phototalking.livephoto.video.editor.geometry.Point;
import mimenia.phototalking.livephoto.video.editor.geometry.Segment;
import mimenia.phototalking.livephoto.video.editor.geometry.Triangle;

/**
 * Delaunay mesh over a bitmap. It starts from Triangle.splitBitmap and takes each added point in
 * at once (Bowyer-Watson): the triangles whose circumcircle holds the point are replaced by a fan
 * from the point to the edges they do not share.
 */
public class LayerStack {
	private Bitmap bitmap;
	private Bitmap source;
	private List<Point> points = new ArrayList<Point>();
	private List<Triangle> triangles;

	public LayerStack(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.source = bitmap;
		this.triangles = Triangle.splitBitmap(bitmap);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public List<Point> getPoints() {
		return points;
	}

	public List<Triangle> getTriangles() {
		return triangles;
	}

	public void addPoints(List<Point> newPoints) {
		for (Point point : newPoints) {
			addPoint(point);
		}
	}

	/**
	 * A point already in the mesh is not taken in twice.
	 */
	public void addPoint(Point point) {
		if (points.contains(point)) {
			return;
		}
		points.add(point);

		List<Triangle> bad = new ArrayList<Triangle>();
		for (Triangle triangle : triangles) {
			if (triangle.isInCircumcircle(point)) {
				bad.add(triangle);
			}
		}

		List<Segment> boundary = new ArrayList<Segment>();
		for (Triangle triangle : bad) {
			Segment[] edges = {new Segment(triangle.getVertexA(), triangle.getVertexB()),
					new Segment(triangle.getVertexB(), triangle.getVertexC()),
					new Segment(triangle.getVertexC(), triangle.getVertexA())};
			for (Segment edge : edges) {
				boolean shared = false;
				for (Triangle other : bad) {
					shared |= other != triangle && other.containsBoth(edge.start, edge.end);
				}
				if (!shared) {
					boundary.add(edge);
				}
			}
		}

		triangles.removeAll(bad);
		for (Segment edge : boundary) {
			triangles.add(new Triangle(source, edge.start, edge.end, point));
		}
	}

	/**
	 * Puts every point back at rest before the mesh is drawn still.
	 */
	public void update() {
		for (Point point : points) {
			point.setCurrent(point.getX(), point.getY());
		}
	}

	/**
	 * The bitmap every triangle samples from now on.
	 */
	public void setMaskBitmap(Bitmap mask) {
		source = mask;
		for (Triangle triangle : triangles) {
			triangle.setSource(mask);
		}
	}

	/**
	 * The triangles whose vertices are all fixed, drawn in place; the rest stays transparent.
	 */
	public Bitmap renderMask(Bitmap.Config config) {
		Bitmap mask = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), config);
		Canvas canvas = new Canvas(mask);
		for (Triangle triangle : triangles) {
			if (triangle.isFixed()) {
				triangle.drawTransformed(canvas, config);
			}
		}
		return mask;
	}

	public void release() {
		points.clear();
		triangles.clear();
	}
}
