/*
 * Holds the playback state of a VCR-style player: the chosen control, a signed read speed, a lag
 * value and one flag per play or stepping mode. setM_VCRControl is the main entry: it clears every
 * flag, resets the speed to 1, then raises the flag and speed that match the control. Callers then
 * read the is and get accessors rather than switching on the control themselves. copy duplicates
 * everything except the lag, which starts at zero in the new object.
 */
package fr.norroto.library.vcr;

public class VCRContext {
	
	public static enum VCR_CONTROL {
		PREVIOUS_EVENT,
		FAST_BACKWARD,
		BACKWARD,
		PREVIOUS_IMAGE,
		PLAY,
		PAUSE,
		NEXT_IMAGE,
		FORWARD,
		FAST_FORWARD,
		NEXT_EVENT,
	};
	
	/**
	 * Magnitudes only; backward controls store the negated value, so the sign of the read speed
	 * gives the direction.
	 */
	public static final int VCR_DEFAULT_SPEED	= 1;
	public static final int VCR_PLAY_SPEED		= 1;
	public static final int VCR_XWARD_SPEED		= 2;
	public static final int VCR_FAST_XWARD_SPEED		= 8;

	/*
	 * Attributes
	 */
	
	private VCR_CONTROL m_VCRControl = VCR_CONTROL.PAUSE;
	
	private int m_ReadSpeed = VCR_DEFAULT_SPEED;
	private long m_Lag = 0;

	private boolean m_f_Play = false;
	/**
	 * Pause starts true so a new context agrees with its default PAUSE control.
	 */
	private boolean m_f_Pause = true;
	private boolean m_f_PreviousImage = false;
	private boolean m_f_NextImage = false;
	private boolean m_f_PreviousEvent = false;
	private boolean m_f_NextEvent = false;
	
	/* 
	 * Methods
	 */
	
	public VCRContext copy() {
		VCRContext context = new VCRContext();
		
		// The lag is never carried over; a copy always starts with no lag.
		context.m_Lag = 0;
		
		context.m_f_NextEvent	= this.m_f_NextEvent;
		context.m_f_NextImage	= this.m_f_NextImage;
		context.m_f_Pause		= this.m_f_Pause;
		context.m_f_Play		= this.m_f_Play;
		context.m_f_PreviousEvent	= this.m_f_PreviousEvent;
		context.m_f_PreviousImage	= this.m_f_PreviousImage;
		context.m_ReadSpeed		= this.m_ReadSpeed;
		context.m_VCRControl	= this.m_VCRControl;
		
		return context;
	}

	public VCR_CONTROL getM_VCRControl() {
		return m_VCRControl;
	}

	public void setM_VCRControl(VCR_CONTROL m_VCRControl) {
		this.m_VCRControl = m_VCRControl;
		// Every flag is cleared first so that at most one flag is true after the switch.
		m_f_Play = false;
		m_f_Pause = false;
		m_f_PreviousImage = false;
		m_f_NextImage = false;
		m_f_PreviousEvent = false;
		m_f_NextEvent = false;
		
		// Default value
		m_ReadSpeed = VCR_DEFAULT_SPEED;
		
		// For example, FAST_BACKWARD leaves speed -8 with only the play flag set, while PAUSE
		// leaves speed 1 with only the pause flag set.
		switch (m_VCRControl) {
			case PLAY:
				m_f_Play = true;
				break;
			case PAUSE:
				m_f_Pause = true;
				break;
			case NEXT_EVENT:
				m_f_NextEvent = true;
				break;
			case NEXT_IMAGE:
				m_f_NextImage = true;
				break;
			case PREVIOUS_EVENT:
				m_f_PreviousEvent = true;
				break;
			case PREVIOUS_IMAGE:
				m_f_PreviousImage = true;
				break;
			case BACKWARD:
				m_ReadSpeed = -VCR_XWARD_SPEED;
				m_f_Play = true;
				break;
			case FORWARD:
				m_ReadSpeed = VCR_XWARD_SPEED;
				m_f_Play = true;
				break;
			case FAST_BACKWARD:
				m_ReadSpeed = -VCR_FAST_XWARD_SPEED;
				m_f_Play = true;
				break;
			case FAST_FORWARD:
				m_ReadSpeed = VCR_FAST_XWARD_SPEED;
				m_f_Play = true;
				break;
			default:
				break;
		}
	}

	public int getM_ReadSpeed() {
		return m_ReadSpeed;
	}

	/**
	 * Changes the speed alone; the control and flags are left as they were, so the two can
	 * disagree afterward.
	 */
	public void setM_ReadSpeed(int m_ReadSpeed) {
		this.m_ReadSpeed = m_ReadSpeed;
	}

	public boolean isM_f_Play() {
		return m_f_Play;
	}

	public void setM_f_Play(boolean m_f_Play) {
		this.m_f_Play = m_f_Play;
	}
	
	public boolean isM_f_Pause() {
		return m_f_Pause;
	}

	public void setM_f_Pause(boolean m_f_Pause) {
		this.m_f_Pause = m_f_Pause;
	}

	public boolean isM_f_PreviousImage() {
		return m_f_PreviousImage;
	}

	public void setM_f_PreviousImage(boolean m_f_PreviousImage) {
		this.m_f_PreviousImage = m_f_PreviousImage;
	}

	public boolean isM_f_NextImage() {
		return m_f_NextImage;
	}

	public void setM_f_NextImage(boolean m_f_NextImage) {
		this.m_f_NextImage = m_f_NextImage;
	}

	public boolean isM_f_PreviousEvent() {
		return m_f_PreviousEvent;
	}

	public void setM_f_PreviousEvent(boolean m_f_PreviousEvent) {
		this.m_f_PreviousEvent = m_f_PreviousEvent;
	}

	public boolean isM_f_NextEvent() {
		return m_f_NextEvent;
	}

	public void setM_f_NextEvent(boolean m_f_NextEvent) {
		this.m_f_NextEvent = m_f_NextEvent;
	}

	public void setM_Lag(long m_Lag) {
		this.m_Lag = m_Lag;
	}

	public long getM_Lag() {
		return m_Lag;
	}
	
}
