/*
 * Draws a bitmap scaled to fit the view, multiplied by the zoom of an observed ZoomState and
 * centred on its pan point, and redraws whenever that state notifies. It keeps its own
 * AspectQuotient matched to the bitmap and view sizes. A caller can fetch it and share it with a
 * zoom control so that pan limits agree with what is drawn.
 */
package fr.norroto.library.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * Shows a bitmap fitted to the view, panned and zoomed as its ZoomState says, and redraws when
 * that state changes.
 */
public class ImageZoomView extends View implements Observer {

	private final Paint m_Paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final AspectQuotient m_AspectQuotient = new AspectQuotient();
	private Bitmap m_Bitmap;
	private ZoomState m_State;

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setZoomState(ZoomState state) {
		if (m_State != null) {
			// Detaches from the previous state so that it stops redrawing this view.
			m_State.deleteObserver(this);
		}
		m_State = state;
		m_State.addObserver(this);
		invalidate();
	}

	public AspectQuotient getAspectQuotient() {
		return m_AspectQuotient;
	}

	public void setImageBitmap(Bitmap bitmap) {
		m_Bitmap = bitmap;
		updateAspectQuotient();
		invalidate();
	}

	@Override
	public void update(Observable observable, Object data) {
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateAspectQuotient();
	}

	private void updateAspectQuotient() {
		// Needs both sizes: setImageBitmap and onSizeChanged both call this, so whichever comes
		// last sets the quotient.
		if (m_Bitmap != null) {
			m_AspectQuotient.updateAspectQuotient(getWidth(), getHeight(), m_Bitmap.getWidth(), m_Bitmap.getHeight());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (m_Bitmap == null || m_State == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		float bw = m_Bitmap.getWidth();
		float bh = m_Bitmap.getHeight();
		// Example: a 400x300 view and a 640x480 bitmap give min(0.625, 0.625) = 0.625, which zoom
		// 2 turns into 1.25 view pixels per image pixel.
		float scale = Math.min(getWidth() / bw, getHeight() / bh) * m_State.getZoom();
		// image part around the pan point that fills the view, cut to the image
		float left = m_State.getPanX() * bw - getWidth() / (2 * scale);
		float top = m_State.getPanY() * bh - getHeight() / (2 * scale);
		float right = left + getWidth() / scale;
		float bottom = top + getHeight() / scale;
		Rect src = new Rect((int) Math.max(left, 0), (int) Math.max(top, 0), (int) Math.min(right, bw), (int) Math.min(bottom, bh));
		// Maps the clipped source back to view pixels: if left is -50, src.left is 0 and dst.left
		// is 50 * scale, so the area beside a narrow image stays undrawn.
		RectF dst = new RectF((src.left - left) * scale, (src.top - top) * scale, (src.right - left) * scale, (src.bottom - top) * scale);
		canvas.drawBitmap(m_Bitmap, src, dst, m_Paint);
	}
}
