package fr.norroto.library.zoom;

import java.util.Observable;

/**
 * Local pan and zoom of a shown image. Pan is the image point, as a fraction of the image, shown
 * at the centre of the view; zoom 1 shows the whole image fitted to the view.
 */
public class ZoomState extends Observable {

	private float m_PanX = .5f;
	private float m_PanY = .5f;
	private float m_Zoom = 1f;

	public float getPanX() {
		return m_PanX;
	}

	public float getPanY() {
		return m_PanY;
	}

	public float getZoom() {
		return m_Zoom;
	}

	public void setPanX(float panX) {
		if (panX != m_PanX) {
			m_PanX = panX;
			setChanged();
		}
	}

	public void setPanY(float panY) {
		if (panY != m_PanY) {
			m_PanY = panY;
			setChanged();
		}
	}

	public void setZoom(float zoom) {
		if (zoom != m_Zoom) {
			m_Zoom = zoom;
			setChanged();
		}
	}

	/**
	 * @return the shown width as a fraction of the image width.
	 */
	public float getVisibleWidth(float aspectQuotient) {
		return Math.max(1f, 1f / aspectQuotient) / m_Zoom;
	}

	/**
	 * @return the shown height as a fraction of the image height.
	 */
	public float getVisibleHeight(float aspectQuotient) {
		return Math.max(1f, aspectQuotient) / m_Zoom;
	}
}
