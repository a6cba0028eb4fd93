/*
 * An edge between two Points that counts as equal to another segment with the same two ends in
 * either order.
 */
package mimenia.phototalking.livephoto.video.editor.geometry;

public class Segment {
	public Point start, end;

	public Segment(Point start, Point end) {
		this.start = start;
		this.end = end;
	}
	
	public float slope() {
		return (end.getY() - start.getY()) / (end.getX() - start.getX());
	}
	
	@Override
	public boolean equals(Object object) {
		Segment other = (Segment) object;
		return (other.start.equals(start) || other.start.equals(end)) && (other.end.equals(start) || other.end.equals(end));
	}
}
