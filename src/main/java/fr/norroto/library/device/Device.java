package fr.norroto.library.device;

import fr.norroto.library.error.Error.RET;

/**
 *******************************************************************************
 * Base class of the devices, each one running in its own thread
 *******************************************************************************
 */
public abstract class Device extends Thread
{
	/** Kinds of device */
	public static enum DEVICE
	{
		UNDEFINED,
		EBOO_BOX,
		CAMERA_LIVE
	};

	/** Class variables */
	protected String 		m_Host;
	protected String 		m_Port;
	protected String		m_Login;
	protected String		m_Password;
	protected int			m_ID;

	public Device()
	{
	}

	/**
	 *******************************************************************************
	 * Ask for stop this thread
	 *******************************************************************************
	 */
	public abstract void stopThread();

	/**
	******************************************************************************
	* Get the status of the operation.
	*
	* @return RET : The current status of the answer.
	******************************************************************************
	*/
	public abstract RET answer();

	/**
	 * @return the current state of the device
	 */
	public abstract Object getM_G7();

	/**
	 * @return the m_Host
	 */
	public String getM_Host()
	{
		return m_Host;
	}

	/**
	 * @param m_Host the m_Host to set
	 */
	public void setM_Host(String m_Host)
	{
		this.m_Host = m_Host;
	}

	/**
	 * @return the m_Port
	 */
	public String getM_Port()
	{
		return m_Port;
	}

	/**
	 * @param m_Port the m_Port to set
	 */
	public void setM_Port(String m_Port)
	{
		this.m_Port = m_Port;
	}

	/**
	 * @return the m_Login
	 */
	public String getM_Login()
	{
		return m_Login;
	}

	/**
	 * @param m_Login the m_Login to set
	 */
	public void setM_Login(String m_Login)
	{
		this.m_Login = m_Login;
	}

	/**
	 * @return the m_Password
	 */
	public String getM_Password()
	{
		return m_Password;
	}

	/**
	 * @param m_Password the m_Password to set
	 */
	public void setM_Password(String m_Password)
	{
		this.m_Password = m_Password;
	}

	/**
	 * @return the m_ID
	 */
	public int getM_ID()
	{
		return m_ID;
	}

	/**
	 * @param m_Identifier the m_ID to set
	 */
	public void setM_ID(int m_Identifier)
	{
		this.m_ID = m_Identifier;
	}

	/**
	 * @return the kind of this device
	 */
	public DEVICE getType()
	{
		DEVICE device;

		if(this instanceof EbooBox)
		{
			device				= DEVICE.EBOO_BOX;
		}
		else if(this instanceof CameraLive)
		{
			device				= DEVICE.CAMERA_LIVE;
		}
		else
		{
			device				= DEVICE.UNDEFINED;
		}

		return device;
	}
}
