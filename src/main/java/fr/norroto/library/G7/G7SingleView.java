/*
 * Abstract base for a view that shows one image. It holds the state for sliding (two points and a
 * flag), zooming (a factor and a flag), snapshots and the view size, each with a plain getter and
 * setter, plus the step enum used by m_G7. Subclasses supply the slide, PTZ slide and zoom steps.
 */
package fr.norroto.library.G7;

import android.graphics.Point;

public abstract class G7SingleView extends G7Display {

	/**
	 * Current step of the subclass's step machine; nothing in this class reads or sets it.
	 */
	protected G7 m_G7;

	protected boolean m_f_Slide;
	/**
	 * The getters hand back these same Point objects, so a caller that changes one changes the
	 * stored point.
	 */
	protected Point m_Pt1;
	protected Point m_Pt2;
	protected int m_ViewWidth;
	protected int m_ViewHeight;

	protected float m_Zoom;
	protected boolean m_f_Zoom;

	protected boolean m_f_Snapshot;

	public boolean isM_f_Slide() {
		return m_f_Slide;
	}
	public void setM_f_Slide(boolean m_f_Slide) {
		this.m_f_Slide = m_f_Slide;
	}
	public Point getM_Pt1() {
		return m_Pt1;
	}
	public void setM_Pt1(Point m_Pt1) {
		this.m_Pt1 = m_Pt1;
	}
	public Point getM_Pt2() {
		return m_Pt2;
	}
	public void setM_Pt2(Point m_Pt2) {
		this.m_Pt2 = m_Pt2;
	}
	public int getM_ViewWidth() {
		return m_ViewWidth;
	}
	public void setM_ViewWidth(int m_ViewWidth) {
		this.m_ViewWidth = m_ViewWidth;
	}
	public int getM_ViewHeight() {
		return m_ViewHeight;
	}
	public void setM_ViewHeight(int m_ViewHeight) {
		this.m_ViewHeight = m_ViewHeight;
	}
	public float getM_Zoom() {
		return m_Zoom;
	}
	public void setM_Zoom(float m_Zoom) {
		this.m_Zoom = m_Zoom;
	}
	public boolean isM_f_Zoom() {
		return m_f_Zoom;
	}
	public void setM_f_Zoom(boolean m_f_Zoom) {
		this.m_f_Zoom = m_f_Zoom;
	}
	public boolean isM_f_Snapshot() {
		return m_f_Snapshot;
	}
	public void setM_f_Snapshot(boolean m_f_Snapshot) {
		this.m_f_Snapshot = m_f_Snapshot;
	}
	/**
	 * m_Date is not declared in this class, so these accessors work on the field declared in
	 * G7Display or above it.
	 */
	public long getM_Date() {
		return m_Date;
	}
	public void setM_Date(long m_Date) {
		this.m_Date = m_Date;
	}

	protected enum G7 {
		IDLE,
		INIT,
		SWAP_MODE,
		FLAGS_TEST,
		DISPLAY,
		Q_GET_IMAGE,
		R_GET_IMAGE,
		ROTATION,
		SLIDE,
		Q_PTZ_SLIDE,
		R_PTZ_SLIDE,
		ZOOM,
		Q_PTZ_ZOOM,
		R_PTZ_ZOOM,
		Q_PTZ_CENTER_ZOOM,
		R_PTZ_CENTER_ZOOM,
		DATE,
		PLAY,
		PREVIOUS_IMAGE,
		NEXT_IMAGE,
		PREVIOUS_EVENT,
		NEXT_EVENT,
		Q_SNAPSHOT,
		R_SNAPSHOT,
		SNAPSHOT,
		Q_SET_EVENT_MATRICE,
		R_SET_EVENT_MATRICE
	};

	/**
	 * Each step returns an Object; this class puts no rule on what that value is.
	 */
	protected abstract Object slide();
	protected abstract Object qPTZSlide();
	protected abstract Object rPTZSlide();
	protected abstract Object zoom();
	protected abstract Object qPTZZoom();
	protected abstract Object rPTZZoom();

}
