/*
 * Turns touch events on an ImageView into a Matrix that pans or scales the picture, and switches
 * the view to the MATRIX scale type only once a gesture really moves. A press records a saved
 * matrix and a start point. Each move rebuilds the matrix from that saved copy plus the whole
 * offset or scale since the press, so small errors never add up. A second finger switches to zoom
 * around the midpoint of the two fingers. A release with no movement calls performClick, which
 * lets the view's own click listener handle a tap.
 */
package net.welrelix.youhuiquan.image_operate;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

/**
 * 多点触摸监听器: one finger drags the image, two fingers zoom it. A tap without movement goes on
 * to the view's click listener.
 */
public class MulitPointTouchListener implements View.OnTouchListener {
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	/**
	 * SLOP also guards zooming: two fingers closer than 10 px never start or continue a zoom, so
	 * newDist / oldDist is never taken over a tiny spacing.
	 */
	private static final float SLOP = 10f;//像素，小于它不算移动

	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDist;
	private int mode = NONE;
	private boolean moved;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Start from the picture as it is shown, e.g. after a tap reset it to FIT_CENTER.
			if (view.getScaleType() != ScaleType.MATRIX) {
				// Under FIT_CENTER, getImageMatrix holds the fit scale and offset, so the first
				// drag starts from where the picture is drawn, not from the identity matrix.
				matrix.set(view.getImageMatrix());
			}
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			moved = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// For example, fingers at (80,100) and (120,100) are 40 apart, which is more than 10,
			// so the zoom centres on (100,100).
			if (oldDist > SLOP) {
				savedMatrix.set(matrix);
				mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				mode = ZOOM;
				// Set here so that lifting the fingers after a pinch is not taken for a tap.
				moved = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				float dx = event.getX() - start.x;
				float dy = event.getY() - start.y;
				// Nothing changes until the finger leaves a 10 px square around the press; once
				// moved is true, even small later offsets are applied.
				if (!moved && Math.abs(dx) < SLOP && Math.abs(dy) < SLOP) {
					break;
				}
				matrix.set(savedMatrix);
				matrix.postTranslate(dx, dy);
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist <= SLOP) {
					break;
				}
				matrix.set(savedMatrix);
				// Example: oldDist 40 and newDist 80 give a factor of 2 on both axes about mid,
				// applied to the matrix saved when the second finger went down.
				matrix.postScale(newDist / oldDist, newDist / oldDist, mid.x, mid.y);
			} else {
				break;
			}
			moved = true;
			view.setScaleType(ScaleType.MATRIX);
			view.setImageMatrix(matrix);
			break;
		case MotionEvent.ACTION_UP:
			if (!moved) {
				view.performClick();
			}
			mode = NONE;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		}
		// Consuming every event keeps the following moves and ups coming to this listener; clicks
		// reach the view only through the performClick above.
		return true;
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
