package fr.norroto.library.zoom;

/**
 * Pans and zooms a ZoomState, keeping the view within the image and the zoom at 1 or more.
 */
public class BasicZoomControl {

	private static final float ZOOM_MIN = 1f;

	private final ZoomState m_State = new ZoomState();
	private AspectQuotient m_AspectQuotient = new AspectQuotient();

	public ZoomState getZoomState() {
		return m_State;
	}

	public void setAspectQuotient(AspectQuotient aspectQuotient) {
		m_AspectQuotient = aspectQuotient;
	}

	/**
	 * Zooms by factor about a point given as its offset from the view centre, as a fraction of
	 * the view, so that the image point under it stays in place.
	 */
	public void zoom(float factor, float x, float y) {
		float q = m_AspectQuotient.get();
		float width = m_State.getVisibleWidth(q);
		float height = m_State.getVisibleHeight(q);
		m_State.setZoom(Math.max(ZOOM_MIN, m_State.getZoom() * factor));
		m_State.setPanX(m_State.getPanX() + x * (width - m_State.getVisibleWidth(q)));
		m_State.setPanY(m_State.getPanY() + y * (height - m_State.getVisibleHeight(q)));
		limitPan();
		m_State.notifyObservers();
	}

	/**
	 * Moves the view by dx, dy fractions of the view.
	 */
	public void pan(float dx, float dy) {
		float q = m_AspectQuotient.get();
		m_State.setPanX(m_State.getPanX() + dx * m_State.getVisibleWidth(q));
		m_State.setPanY(m_State.getPanY() + dy * m_State.getVisibleHeight(q));
		limitPan();
		m_State.notifyObservers();
	}

	private void limitPan() {
		float q = m_AspectQuotient.get();
		m_State.setPanX(limit(m_State.getPanX(), m_State.getVisibleWidth(q)));
		m_State.setPanY(limit(m_State.getPanY(), m_State.getVisibleHeight(q)));
	}

	/**
	 * A view wider than the image stays centred; otherwise its edges stay within 0..1.
	 */
	private static float limit(float pan, float visible) {
		if (visible >= 1f) {
			return .5f;
		}
		return Math.min(Math.max(pan, visible / 2), 1f - visible / 2);
	}
}
