/*
 * Records editing history as a stack of entries, each tagged with a step number taken from
 * version. Points pushed together share one step number, so they undo as one step. Each push
 * clears the redo stack and increments version, and drops the oldest step once 30 steps are held;
 * reset empties both stacks.
 */
package mimenia.phototalking.livephoto.video.editor.brush;

import android.graphics.Bitmap;

import java.util.List;
import java.util.Stack;

import mimenia.phototalking.livephoto.video.editor.geometry.Point;

public class UndoStack {
	private static UndoStack instance;
	private int version = 0;
	private int maxHistory = 30;
	private Bitmap lastBitmap = null;
	private Stack<HistoryEntry> undoStack = new Stack<HistoryEntry>();
	private Stack<HistoryEntry> redoStack = new Stack<HistoryEntry>();
	
	private UndoStack() {
		reset();
	}
	
	public static UndoStack getInstance() {
		if (instance == null) {
			instance = new UndoStack();
		}
		
		return instance;
	}
	
	private void trimHistory() {
		try {
			// version is checked before it is incremented, so the first trim comes on the 31st
			// push. That removes step 0 and raises maxHistory to 31, leaving steps 1 to 30; each
			// later push drops one more step.
			if (version >= maxHistory) {
				maxHistory++;
				
				int oldest = undoStack.remove(0).step;
				// Index 0 is the bottom of the Stack, so it holds the oldest entry. If the stack
				// runs empty, get(0) throws and the catch ends the loop.
				while (undoStack.get(0).step == oldest) {
					undoStack.remove(0);
				}
			}
		} catch (Exception e) {
		}
	}
	
	public void reset() {
		version = 0;
		redoStack.clear();
		undoStack.clear();
		maxHistory = 30;
	}
	
	public void pushBitmap(Bitmap bmp, Bitmap lastBitmap, boolean visible) {
		this.lastBitmap = lastBitmap;
		undoStack.push(new HistoryEntry(version, bmp, visible));
		
		redoStack.clear();
		trimHistory();
		version++;
	}
	
	public void pushPoints(List<Point> points, boolean visible) {
		try {
			for (Point point : points) {
				undoStack.push(new HistoryEntry(version, point, visible));
			}

			redoStack.clear();
			trimHistory();
			version++;
		} catch (Exception e) {

		}
	}
	
	public void pushPoint(Point point, boolean visible) {
		undoStack.push(new HistoryEntry(version, point, visible));
		redoStack.clear();
		trimHistory();
		version++;
	}
	
	public static class HistoryEntry {
		int step = -1;
		Bitmap bitmap;
		Point point;
		boolean visible;
		/**
		 * Tells bitmap entries apart from point entries; only the Bitmap constructor sets it.
		 */
		boolean hasBitmap = false;
		
		public HistoryEntry(int step, Bitmap bitmap, boolean visible) {
			this.bitmap = bitmap;
			this.visible = visible;
			this.step = step;
			hasBitmap = true;
		}
		
		public HistoryEntry(int step, Point point, boolean visible) {
			this.step = step;
			this.point = point;
			this.visible = visible;
		}
	}
}
