package fr.norroto.library.zoom;

/**
 * Aspect ratio of the image divided by the aspect ratio of the view that shows it.
 */
public class AspectQuotient {

	private float m_AspectQuotient = 1f;

	public float get() {
		return m_AspectQuotient;
	}

	public void updateAspectQuotient(float viewWidth, float viewHeight, float contentWidth, float contentHeight) {
		if (viewWidth > 0 && viewHeight > 0 && contentWidth > 0 && contentHeight > 0) {
			m_AspectQuotient = (contentWidth / contentHeight) / (viewWidth / viewHeight);
		}
	}
}
