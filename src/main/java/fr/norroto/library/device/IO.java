/*
 * Holds the data of one device input or output: identifier, name, type, rights bitmask, status,
 * value, a session ID and status, and a requested set value. setM_Status and setM_Value raise a
 * change flag only when the stored value really differs, and getM_f_ValueChanged reads and clears
 * that flag, so a poller sees each change once. Several constants share the values 0x01, 0x02 and
 * 0x04, so they can only be told apart by the field they are tested against. In the shown code
 * only READ is used, against m_Rights.
 */
package fr.norroto.library.device;

/**
 *******************************************************************************
 * Input / output of a device
 *******************************************************************************
 */
public class IO
{
	/** Class define */
	public static final int READ						= 0x01;
	/**
	 * With these rights bits, a rights value of 0x05 grants READ and WRITE, and 0x02 grants only
	 * CONSULTATION.
	 */
	public static final int WRITE						= 0x04;
	public static final int CONSULTATION				= 0x02;
	/**
	 * DIRECTION, TYPE and LOGIC_NORMAL_STATE have the same numbers as READ, CONSULTATION and
	 * WRITE, so a value alone does not show which set it belongs to.
	 */
	public static final int DIRECTION					= 0x01;
	public static final int TYPE						= 0x02;
	public static final int LOGIC_NORMAL_STATE			= 0x04;
	public static final int LOGIC_INPUT_STABLE_STATE	= 0x08;

	/** Class variables */
	private int			m_Identifier;
	private int			m_Type;
	/**
	 * Bitmask of rights; isReadEnable tests it against READ.
	 */
	private int			m_Rights;
	private String		m_Name;
	/**
	 * Together with m_Value, this feeds m_f_ValueChanged through its setter.
	 */
	private boolean		m_Status;
	private long		m_Value;
	/**
	 * Kept apart from m_Value: setting it raises neither m_f_ValueChanged nor m_f_SetValue.
	 */
	private long		m_SetValue;
	private int			m_SessionID;
	/**
	 * Stored as a byte but returned as a short, so the sign is kept; a stored 0xFF reads back as
	 * -1.
	 */
	private byte		m_SessionStatus;
	/**
	 * Set by setM_Status or setM_Value on a real change, and cleared by getM_f_ValueChanged.
	 */
	private boolean		m_f_ValueChanged;
	private boolean		m_f_SetValue;


	/**
	******************************************************************************
	 * Constructor
	******************************************************************************
	*/
	public IO()
	{
		// Both flags start false; the other fields keep Java defaults of 0, false or null.
		this.m_f_ValueChanged			= false;
		this.m_f_SetValue			= false;
	}

	/**
	 *******************************************************************************
	 * Check whether the read right is set
	 *
	 * @return boolean
	 *
	 *******************************************************************************
	 */
	public boolean isReadEnable()
	{
		// The mask keeps only bit 0. For example, rights 0x05 gives 1 and so true, while 0x04
		// gives 0 and so false.
		return ((this.m_Rights & IO.READ) > 0);
	}

	/**
	 *******************************************************************************
	 * Set the status of the IO
	 *
	 * @param state	: the new value of the status
	 *
	 *******************************************************************************
	 */
	public void setM_Status(boolean state)
	{
		// Comparing first keeps a repeated set of the same status from raising the change flag.
		if(this.m_Status != state)
		{
			this.m_Status			= state;
			this.m_f_ValueChanged	= true;
		}

		return;
	}

	/**
	 *******************************************************************************
	 * Set the value of the IO
	 *
	 * @param value	: the new value
	 *
	 *******************************************************************************
	 */
	public void setM_Value(long value)
	{
		// For example, setting 7 and then 7 again raises the flag only once, and setting 8 raises
		// it again.
		if(this.m_Value != value)
		{
			this.m_Value			= value;
			this.m_f_ValueChanged	= true;
		}

		return;
	}

	/**
	 *******************************************************************************
	 * Get the value of the m_f_ValueChanged variable and clear it
	 *
	 * @return boolean
	 *
	 *******************************************************************************
	 */
	public boolean getM_f_ValueChanged()
	{
		// Reading clears the flag, so a second call returns false until the next real change.
		boolean f_ValueChanged	= false;

		if(this.m_f_ValueChanged)
		{
			this.m_f_ValueChanged	= false;
			f_ValueChanged			= true;
		}

		return f_ValueChanged;
	}

	/**
	 *******************************************************************************
	 * @return the m_Identifier
	 *******************************************************************************
	 */
	public int getM_Identifier()
	{
		return m_Identifier;
	}

	/**
	 *******************************************************************************
	 * @param m_Identifier the m_Identifier to set
	 *******************************************************************************
	 */
	public void setM_Identifier(int m_Identifier)
	{
		this.m_Identifier = m_Identifier;
	}

	/**
	 *******************************************************************************
	 * @return the m_Name
	 *******************************************************************************
	 */
	public String getM_Name()
	{
		return m_Name;
	}

	/**
	 *******************************************************************************
	 * @param m_p_Name the m_Name to set
	 *******************************************************************************
	 */
	public void setM_Name(String m_p_Name)
	{
		this.m_Name = m_p_Name;
	}

	/**
	 *******************************************************************************
	 * @return the m_Type
	 *******************************************************************************
	 */
	public int getM_Type()
	{
		return m_Type;
	}

	/**
	 *******************************************************************************
	 * @param m_Type the m_Type to set
	 *******************************************************************************
	 */
	public void setM_Type(int m_Type)
	{
		this.m_Type = m_Type;
	}

	/**
	 *******************************************************************************
	 * @return the m_SetValue
	 *******************************************************************************
	 */
	public long getM_SetValue()
	{
		return this.m_SetValue;
	}

	/**
	 *******************************************************************************
	 * @param m_SetValue the m_SetValue to set
	 *******************************************************************************
	 */
	public void setM_SetValue(long m_SetValue)
	{
		// Storing a set value does not raise m_f_SetValue; the caller sets that flag separately.
		this.m_SetValue = m_SetValue;
	}

	/**
	 *******************************************************************************
	 * @return the m_SessionID
	 *******************************************************************************
	 */
	public int getM_SessionID()
	{
		return m_SessionID;
	}

	/**
	 *******************************************************************************
	 * @param sessionID the m_SessionID to set
	 *******************************************************************************
	 */
	public void setM_SessionID(int sessionID)
	{
		this.m_SessionID = sessionID;
	}

	/**
	 *******************************************************************************
	 * @return the m_SessionStatus
	 *******************************************************************************
	 */
	public short getM_SessionStatus()
	{
		// The byte is widened to short with its sign, so negative bytes stay negative.
		return m_SessionStatus;
	}

	/**
	 *******************************************************************************
	 * @param m_SessionStatus the m_SessionStatus to set
	 *******************************************************************************
	 */
	public void setM_SessionStatus(byte m_SessionStatus)
	{
		this.m_SessionStatus = m_SessionStatus;
	}

	/**
	 *******************************************************************************
	 * @return the m_f_SetValue
	 *******************************************************************************
	 */
	public boolean getM_f_SetValue()
	{
		return m_f_SetValue;
	}

	/**
	 * Plain setter; unlike setM_Value it does not touch the change flag.
	 */
	public void setM_f_SetValue(boolean m_f_SetValue)
	{
		this.m_f_SetValue = m_f_SetValue;
	}

	/**
	 *******************************************************************************
	 * @return the m_Rights
	 *******************************************************************************
	 */
	public int getM_Rights()
	{
		return m_Rights;
	}

	/**
	 *******************************************************************************
	 * @param m_Rights the m_Rights to set
	 *******************************************************************************
	 */
	public void setM_Rights(int m_Rights)
	{
		this.m_Rights = m_Rights;
	}

	/**
	 *******************************************************************************
	 * @return the m_Status
	 *******************************************************************************
	 */
	public boolean getM_Status()
	{
		return m_Status;
	}

	/**
	 *******************************************************************************
	 * @return the m_Value
	 *******************************************************************************
	 */
	public long getM_Value()
	{
		return m_Value;
	}
}
