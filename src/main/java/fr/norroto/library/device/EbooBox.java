/*
 * Runs a connection to a remote box on its own thread as a state machine that takes one step every
 * 10 ms. At start it connects, first through a loopback address when Wi-Fi is set. It then checks
 * version, brand and credentials, lists readable IOs and visible cameras, and opens a session for
 * each before settling in IDLE. Other threads then post one request at a time through the
 * synchronized request methods, which accept work only in IDLE, and poll answer() until it stops
 * returning WAIT. Each request is a Q_ state that sends a query and an R_ state that waits for the
 * protocol's reply.
 */
package fr.norroto.library.device;

import android.graphics.Rect;

import fr.norroto.library.Application;
import fr.norroto.library.error.Error.RET;
import fr.norroto.library.networking.communication.protocol.Protocol;
import fr.norroto.library.networking.communication.protocol.ProtocolRealTime;
import fr.norroto.library.utils.Version;

import java.util.ArrayList;

public class EbooBox extends Device
{
	/**
	 * IDLE is the only state in which request methods accept work; INIT is the start state and
	 * counts as busy, so requests are refused until setup ends.
	 */
	public enum G7
	{
		IDLE,
		INIT,
		Q_TCP_CONNECT,
		R_TCP_CONNECT,
		Q_INFOS_VERSION,
		R_INFOS_VERSION,
		Q_TCP_CONNECT_LOOPBACK,
		R_TCP_CONNECT_LOOPBACK,
		Q_INFOS_VERSION_LOOPBACK,
		R_INFOS_VERSION_LOOPBACK,
		Q_BRAND,
		R_BRAND,
		Q_PRODUCT_CODE,
		R_PRODUCT_CODE,
		Q_CONNECTION_REQUEST,
		R_CONNECTION_REQUEST,
		Q_IO_LIST,
		R_IO_LIST,
		Q_OPEN_SESSION_IO,
		R_OPEN_SESSION_IO,
		Q_CAMERAS_LIST,
		R_CAMERAS_LIST,
		Q_OPEN_SESSION,
		R_OPEN_SESSION,
		Q_GET_IMAGE,
		R_GET_IMAGE,
		Q_TCP_CONNECT_REALTIME_STREAM,
		R_TCP_CONNECT_REALTIME_STREAM,
		Q_GET_LIVE_IMAGE_STREAM,
		R_GET_LIVE_IMAGE_STREAM,
		DISCONNECT_REALTIME_STREAM,
		Q_PTZ_SLIDE,
		R_PTZ_SLIDE,
		Q_PTZ_ZOOM,
		R_PTZ_ZOOM,
		Q_SNAPSHOT,
		R_SNAPSHOT,
		Q_SET_EVENT_MATRIX,
		R_SET_EVENT_MATRIX,
		Q_CLOSE_SESSION,
		R_CLOSE_SESSION,
		Q_IO_GET_VALUE,
		R_IO_GET_VALUE,
		Q_IO_SET_VALUE,
		R_IO_SET_VALUE
	}

	
	// Data using in the thread context

	private byte[] m_AppID = new byte[1];
	/**
	 * One-element arrays act as out-parameters that the protocol fills at index 0, so their values
	 * mean something only after the matching answer() returned OK.
	 */
	private byte[] m_BrandID = new byte[1];
	private String[] m_ProductCode = new String[1];
	private boolean[] m_ConnectionStatus = new boolean[1];
	/**
	 * Row-major buffer rebuilt from m_EventMatrix on each event matrix request and handed to the
	 * protocol.
	 */
	private boolean[] m_EventMatrixBoolean = new boolean[Protocol.EVENT_MATRIX_LENGTH];

	/**
	 * When set, setup first tries m_IPLoopback and m_PortLoopback before the direct m_Host and
	 * m_Port.
	 */
	protected boolean m_Wifi;
    protected String m_IPLoopback;
    protected String m_PortLoopback;

	/**
	 * Target of the current request: set by a request method before it changes the state, read by
	 * the thread in the Q_ and R_ states.
	 */
	private Camera m_p_Camera;
	private IO m_p_IO;
	/**
	 * Copied into every camera each time the camera list is fetched.
	 */
	private short m_ImageQuality;
	/**
	 * Cleared at INIT and set once every listed camera has an open session.
	 */
	private boolean m_f_CameraList_ready;
	
	private Version m_Version = new Version();
	private ArrayList<IO> m_IOList = new ArrayList<IO>();
	private ArrayList<Camera> m_CameraList = new ArrayList<Camera>();
	
	private Protocol m_p_Protocol;
	private ProtocolRealTime m_p_ProtocolRealTime;
	private G7 m_DeviceState = G7.INIT;
	/**
	 * Result of the last request: WAIT while pending, then the reply's result, read by other
	 * threads through answer().
	 */
	private RET m_ret = RET.WAIT;
	private boolean m_f_StopThread = false;

	private Rect m_EventMatrix;
    /**
     * Set by stopRealTimeStream without taking the lock; the thread acts on it only from IDLE.
     */
    private boolean m_f_DisconnectRealTimeStream;
    /**
     * Copied only into pilotable cameras, and only when the protocol's version compare against
     * "4.8.5" returns 0 or less.
     */
    private short m_ZoomSensitivity;


	// constructor
	
	public EbooBox()
	{
		super();
	}

	
	// thread
	
	@Override
	public void run()
	{
		super.run();

		// Indexes of the IO and camera whose session is being opened; they persist across ticks,
		// so after setup CameraNumber equals the camera list size.
		int IONumber = 0;
		int CameraNumber = 0;

		// Out-parameters that managementSession fills and R_OPEN_SESSION_IO or R_OPEN_SESSION copy
		// into the IO or camera.
		int[] p_SessionID = new int[1];
		byte[] p_SessionStatus = new byte[1];
		
		// This first read takes no lock; later reads happen under the lock after each tick.
		boolean f_StopMachine = m_f_StopThread;

		while(!f_StopMachine)
		{
			int i;
			
			// In the inner switches, any result not listed, such as WAIT, leaves the state
			// unchanged, so the same R_ state polls answer() again after the next pause.
			switch(m_DeviceState)
			{
			case IDLE:
				// A stop of the real-time stream is acted on only here, so it waits until the
				// current request has finished. Locked with the requests, so that one accepted
				// meanwhile is not overwritten.
				synchronized(this)
				{
					if(m_f_DisconnectRealTimeStream && m_DeviceState == G7.IDLE)
					{
						m_DeviceState = G7.DISCONNECT_REALTIME_STREAM;
					}
				}

				break;
			case INIT:
				// Marks the camera list as not ready until the whole setup sequence has run.
				m_f_CameraList_ready = false;
				
				if(m_Wifi)
					m_DeviceState = G7.Q_TCP_CONNECT_LOOPBACK;
				else
					m_DeviceState = G7.Q_TCP_CONNECT;
				
				break;
			case Q_TCP_CONNECT:
				m_p_Protocol = new Protocol(m_Host, m_Port);
				m_p_Protocol.start();
				m_p_Protocol.tcpConnect();

				m_DeviceState = G7.R_TCP_CONNECT;
				
				break;
			case R_TCP_CONNECT:
				m_ret = m_p_Protocol.answer();

				switch(m_ret)
				{
				case OK:
					m_DeviceState = G7.Q_INFOS_VERSION;

					break;
				case ERROR:
				case NO_NETWORK:
				case TIMEOUT:
					m_DeviceState = G7.IDLE;
					break;
				}
				break;
			case Q_INFOS_VERSION:
				m_p_Protocol.infosVersion(m_Version, m_AppID);
				m_DeviceState = G7.R_INFOS_VERSION;
				break;
			case R_INFOS_VERSION:
				m_ret = m_p_Protocol.answer();

				switch(m_ret)
				{
				case OK:
					m_DeviceState = G7.Q_BRAND;

					break;
				case ERROR:
				case CONNECTION_CLOSED:
				case TIMEOUT:
					m_DeviceState = G7.IDLE;
					break;
				}

				break;
			case Q_TCP_CONNECT_LOOPBACK:
				// An empty loopback address skips straight to the direct connection; an empty
				// loopback port falls back to m_Port.
				if(m_IPLoopback.equals(""))
				{
					m_DeviceState = G7.Q_TCP_CONNECT;
				}
				else
				{
					String port = m_PortLoopback;
					if (port.equals("")) port = m_Port;

					m_p_Protocol = new Protocol(m_IPLoopback, port);
					m_p_Protocol.start();
					m_p_Protocol.tcpConnect(5000);

					m_DeviceState = G7.R_TCP_CONNECT_LOOPBACK;
				}

				break;
			case R_TCP_CONNECT_LOOPBACK:
				m_ret = m_p_Protocol.answer();

				switch(m_ret)
				{
				case OK:
					m_DeviceState = G7.Q_INFOS_VERSION_LOOPBACK;

					break;
				case ERROR:
				case CONNECTION_CLOSED:
				case TIMEOUT:
					// A failed loopback attempt stops that protocol thread and retries through the
					// direct host and port; only NO_NETWORK abandons setup.
					if (m_p_Protocol != null)
					{
						m_p_Protocol.stopThread();
						m_p_Protocol = null;
					}

					m_DeviceState = G7.Q_TCP_CONNECT;

					break;
				case NO_NETWORK:
					m_DeviceState = G7.IDLE;
					break;
				}

				break;
			case Q_INFOS_VERSION_LOOPBACK:
				m_p_Protocol.infosVersion(m_Version, m_AppID);
				m_DeviceState = G7.R_INFOS_VERSION_LOOPBACK;
				break;
			case R_INFOS_VERSION_LOOPBACK:
				m_ret = m_p_Protocol.answer();

				switch(m_ret)
				{
				case OK:
					m_DeviceState = G7.Q_BRAND;

					break;
				case ERROR:
				case CONNECTION_CLOSED:
				case TIMEOUT:
					// The same fallback applies when the version query over loopback fails.
					if (m_p_Protocol != null)
					{
						m_p_Protocol.stopThread();
						m_p_Protocol = null;
					}

					m_DeviceState = G7.Q_TCP_CONNECT;

					break;
				}

				break;
			case Q_BRAND:
				m_p_Protocol.brand(m_BrandID);
				m_DeviceState = G7.R_BRAND;
				break;
			case R_BRAND:
				m_ret = m_p_Protocol.answer();

				switch(m_ret)
				{
				case OK:
					// The box is accepted when its brand equals the application's own or either of
					// the two shared brand constants; otherwise setup stops with
					// INCOMPATIBLE_APPLICATION.
					if(m_BrandID[0] != Application.getM_BrandID() && m_BrandID[0] != Application.BRAND_EBOO && m_BrandID[0] != Application.BRAND_ALL)
					{
						m_ret = RET.INCOMPATIBLE_APPLICATION;
						m_DeviceState = G7.IDLE;
					}
					else
					{
						m_DeviceState = G7.Q_CONNECTION_REQUEST;
					}

					break;
				// A box that reports no brand is asked for its product code instead, and either
				// answer leads on to the connection request.
				case NO_DATA:
					m_DeviceState = G7.Q_PRODUCT_CODE;

					break;
				// ERROR resends the same query, here and in the later setup steps, with no retry
				// limit.
				case ERROR:
					m_DeviceState = G7.Q_BRAND;
					break;
				case CONNECTION_CLOSED:
				case TIMEOUT:
					m_DeviceState = G7.IDLE;
					break;
				}

				break;
			case Q_PRODUCT_CODE:
				m_p_Protocol.productCode(m_ProductCode);
				m_DeviceState = G7.R_PRODUCT_CODE;
				break;
			case R_PRODUCT_CODE:
				m_ret = m_p_Protocol.answer();

				switch(m_ret)
				{
				case OK:
				case NO_DATA:
					m_DeviceState = G7.Q_CONNECTION_REQUEST;

					break;
				case ERROR:
					m_DeviceState = G7.Q_PRODUCT_CODE;
					break;
				case CONNECTION_CLOSED:
				case TIMEOUT:
					m_DeviceState = G7.IDLE;
					break;
				}

				break;
			case Q_CONNECTION_REQUEST:
				m_p_Protocol.connectionRequest(m_Login, m_Password, m_ConnectionStatus);
				m_DeviceState = G7.R_CONNECTION_REQUEST;
				break;
			case R_CONNECTION_REQUEST:
				m_ret = m_p_Protocol.answer();

				switch(m_ret)
				{
				case OK:
					if(m_ConnectionStatus[0] == true)
					{
						m_DeviceState = G7.Q_IO_LIST;
					}
					else
					{
						// The reply arrived but refused the login and password, so setup ends with
						// IDENTIFICATION_FAILED.
						m_ret = RET.IDENTIFICATION_FAILED;
						m_DeviceState = G7.IDLE;
					}

					break;
				case ERROR:
					m_DeviceState = G7.Q_CONNECTION_REQUEST;
					break;
				case CONNECTION_CLOSED:
				case TIMEOUT:
					m_DeviceState = G7.IDLE;
					break;
				}

				break;
			case Q_IO_LIST:
				m_IOList.clear();
				m_p_Protocol.IOList(m_IOList);
				m_DeviceState = G7.R_IO_LIST;
				break;
			case R_IO_LIST:
				m_ret = m_p_Protocol.answer();

				switch(m_ret)
				{
				case OK:

					// on supprime les IO non lisibles disponibles
					for (i=m_IOList.size()-1; i>=0; i--)
					{
						// Walking from the end lets remove(i) drop an entry without shifting the
						// ones still to be checked.
						IO io = m_IOList.get(i);
						if (io.isReadEnable() == false)
							m_IOList.remove(i);
					}

					// With no readable IO, the IO sessions step is skipped.
					if (m_IOList.size() > 0)
					{
						IONumber = 0;
						m_DeviceState = G7.Q_OPEN_SESSION_IO;
					}
					else
					{
						m_DeviceState = G7.Q_CAMERAS_LIST;
					}

					break;
				case ERROR:
					m_DeviceState = G7.Q_IO_LIST;
					break;
				case CONNECTION_CLOSED:
				case TIMEOUT:
					m_DeviceState = G7.IDLE;
					break;
				}

				break;
			case Q_OPEN_SESSION_IO:
				m_p_Protocol.managementSession(p_SessionID, p_SessionStatus, true);
				m_DeviceState = G7.R_OPEN_SESSION_IO;
				break;
			case R_OPEN_SESSION_IO:
				m_ret = m_p_Protocol.answer();

				switch(m_ret)
				{
				case OK:
					// Sessions are opened one at a time in list order, so IONumber matches the IO
					// whose query was just answered.
					IO refIo = m_IOList.get(IONumber);
					refIo.setM_SessionStatus(p_SessionStatus[0]);
					refIo.setM_SessionID(p_SessionID[0]);

					IONumber++;
					if (IONumber < m_IOList.size())
					{
						m_DeviceState = G7.Q_OPEN_SESSION_IO;
					}
					else
					{
						m_DeviceState = G7.Q_CAMERAS_LIST;
					}

					break;
				case ERROR:
					m_DeviceState = G7.Q_OPEN_SESSION_IO;
					break;
				case CONNECTION_CLOSED:
				case TIMEOUT:
					m_DeviceState = G7.IDLE;
					break;
				}

				break;
			case Q_CAMERAS_LIST:
				m_CameraList.clear();
				m_p_Protocol.camerasList(m_CameraList);
				m_DeviceState = G7.R_CAMERAS_LIST;
				break;
			case R_CAMERAS_LIST:
				m_ret = m_p_Protocol.answer();

				switch (m_ret)
				{
				case OK:

					for (int i1=m_CameraList.size()-1; i1>=0; i1--)
					{
						// Quality and zoom sensitivity are set before the visibility check, so
						// they are also set on cameras that are then removed.
						Camera refCamera = m_CameraList.get(i1);
						refCamera.setM_Quality(m_ImageQuality);
						if (refCamera.isPilotable())
						{
							if (m_p_Protocol.getM_p_Version().compare("4.8.5") < 1)
							{
								refCamera.setM_ZoomSensitivity(m_ZoomSensitivity);
							}
						}

						// si non visible on supprime la camera de la liste
						if (refCamera.isVisible() == false)
							m_CameraList.remove(i1);
					}

					if (m_CameraList.size() > 0)
					{
						CameraNumber = 0;
						m_DeviceState = G7.Q_OPEN_SESSION;
					}
					else
					{
						// With no visible camera, setup ends with NO_DATA and m_f_CameraList_ready
						// stays false.
						m_ret = RET.NO_DATA;
						m_DeviceState = G7.IDLE;
					}

					break;
				case ERROR:
					m_DeviceState = G7.Q_CAMERAS_LIST;
					break;
				case CONNECTION_CLOSED:
				case TIMEOUT:
					m_DeviceState = G7.IDLE;
					break;
				}

				break;
			case Q_OPEN_SESSION:
				m_p_Protocol.managementSession(p_SessionID, p_SessionStatus, true);
				m_DeviceState = G7.R_OPEN_SESSION;
				break;
			case R_OPEN_SESSION:
				m_ret = m_p_Protocol.answer();

				switch(m_ret)
				{
				case OK:
					// Past the setup sequence, the session is the one openSession asked for.
					Camera refCam = (CameraNumber < m_CameraList.size()) ? m_CameraList.get(CameraNumber) : m_p_Camera;
					refCam.setM_SessionStatus(p_SessionStatus[0]);
					refCam.setM_SessionID(p_SessionID[0]);

					// Example: with 3 cameras, setup opens sessions 0, 1 and 2 and leaves
					// CameraNumber at 3; a later openSession request then takes the m_p_Camera
					// branch, raises it to 4, and still goes to IDLE.
					CameraNumber++;
					if (CameraNumber < m_CameraList.size())
					{
						m_DeviceState = G7.Q_OPEN_SESSION;
					}
					else
					{
						m_f_CameraList_ready = true;
						m_DeviceState = G7.IDLE;
					}

					break;
				case ERROR:
					m_DeviceState = G7.Q_OPEN_SESSION;
					break;
				case CONNECTION_CLOSED:
				case TIMEOUT:
					m_DeviceState = G7.IDLE;
					break;
				}

				break;
			case Q_GET_IMAGE:

				// The request time and requested date are stamped before sending; a camera that is
				// not displayable gets no query and reports OK at once.
				m_p_Camera.setM_TimeStamp(System.currentTimeMillis());
				m_p_Camera.setM_RequestedDate(m_p_Camera.getM_Date());

				if(m_p_Camera.isDisplayable())
				{
					m_p_Protocol.getImage(m_p_Camera);
					m_DeviceState = G7.R_GET_IMAGE;
				}
				else
				{
					m_ret = RET.OK;
					m_DeviceState = G7.IDLE;
				}
				
				break;
			case R_GET_IMAGE:
				m_ret = m_p_Protocol.answer();

				// Any result other than WAIT, success or failure, ends the request and stays in
				// m_ret for answer().
				if(m_ret != RET.WAIT)
					m_DeviceState = G7.IDLE;

				break;
			case Q_TCP_CONNECT_REALTIME_STREAM:

				// The realtime connection reuses the host and port of the main protocol, so it
				// follows the loopback address when that one was used.
				m_p_ProtocolRealTime = new ProtocolRealTime(m_p_Protocol.getHost(), m_p_Protocol.getPort());

				m_p_ProtocolRealTime.start();
				m_p_ProtocolRealTime.tcpConnect();

				m_DeviceState = G7.R_TCP_CONNECT_REALTIME_STREAM;
				
				break;
			case R_TCP_CONNECT_REALTIME_STREAM:
				m_ret = m_p_ProtocolRealTime.answer();

				switch(m_ret)
				{
				case OK:

					// Reset to WAIT so that a caller polling answer() does not take the
					// connection's OK as the image result.
					m_ret = RET.WAIT;
					m_DeviceState = G7.Q_GET_LIVE_IMAGE_STREAM;

					break;
				case ERROR:
				case NO_NETWORK:
				case TIMEOUT:
					m_DeviceState = G7.IDLE;
					break;
				}

				break;
			case Q_GET_LIVE_IMAGE_STREAM:
				
				// A stream request made with no realtime connection connects first and then
				// returns here.
				if(m_p_ProtocolRealTime == null)
				{
					m_DeviceState = G7.Q_TCP_CONNECT_REALTIME_STREAM;
				}
				else
				{
					m_p_Camera.setM_TimeStamp(System.currentTimeMillis());
					m_p_Camera.setM_RequestedDate(m_p_Camera.getM_Date());

					if(m_p_Camera.isDisplayable())
					{
						m_p_ProtocolRealTime.getLiveImageStream(m_p_Camera, (byte)0x01);
						m_DeviceState = G7.R_GET_LIVE_IMAGE_STREAM;
					}
					else
					{
						m_ret = RET.OK;
						m_DeviceState = G7.IDLE;
					}
				}

				break;
			case R_GET_LIVE_IMAGE_STREAM:
				m_ret = m_p_ProtocolRealTime.answer();

				switch (m_ret)
				{
				case OK:
					// The realtime connection is kept open, so the next stream request skips the
					// connect step.
					m_DeviceState = G7.IDLE;
						
					break;
				case TIMEOUT:
				case STREAM_NOT_EXIST:
				case STREAM_NO_RIGHTS:
				case STREAM_CAMERA_DISCONNECTED:
					// These results reset m_ret to WAIT before the disconnect step.
					m_ret = RET.WAIT;
					m_DeviceState = G7.DISCONNECT_REALTIME_STREAM;
					
					break;
				case ERROR:
				case CONNECTION_CLOSED:
					m_DeviceState = G7.DISCONNECT_REALTIME_STREAM;
					break;
				}
				
				break;
			case DISCONNECT_REALTIME_STREAM:
				// Dropping the realtime protocol makes the next stream request reconnect; the step
				// always ends with OK and clears the stop request.
				if (m_p_ProtocolRealTime != null)
				{
					m_p_ProtocolRealTime.stopThread();
					m_p_ProtocolRealTime = null;
				}
				
				m_f_DisconnectRealTimeStream = false;
				m_DeviceState = G7.IDLE;
				m_ret = RET.OK;

				break;
			case Q_PTZ_SLIDE:
				m_p_Protocol.cameraPiloting(m_p_Camera, Protocol.CAMERA_PILOTING_MODE_CENTER);
				m_DeviceState = G7.R_PTZ_SLIDE;
				
				break;
			case R_PTZ_SLIDE:
				m_ret = m_p_Protocol.answer();

				if(m_ret != RET.WAIT)
					m_DeviceState = G7.IDLE;

				break;
			case Q_PTZ_ZOOM:
				m_p_Protocol.cameraPiloting(m_p_Camera, Protocol.CAMERA_PILOTING_MODE_RELATIVE);
				m_DeviceState = G7.R_PTZ_ZOOM;
				
				break;
			case R_PTZ_ZOOM:
				m_ret = m_p_Protocol.answer();

				if(m_ret != RET.WAIT)
					m_DeviceState = G7.IDLE;

				break;
			case Q_SNAPSHOT:
				m_p_Protocol.captureImage(m_p_Camera);
				m_DeviceState = G7.R_SNAPSHOT;

				break;
			case R_SNAPSHOT:
				m_ret = m_p_Protocol.answer();

				if(m_ret != RET.WAIT)
					m_DeviceState = G7.IDLE;

				break;
			case Q_SET_EVENT_MATRIX:

				// Cell (i, j) is set when row i lies in [top, bottom) and column j in [left,
				// right); for example, Rect(1, 2, 3, 4) with 10 columns marks indices 21, 22, 31
				// and 32.
				for (i = 0; i<Protocol.EVENT_MATRIX_NB_LINE; i++)
				{
					for (int j = 0; j<Protocol.EVENT_MATRIX_NB_COLUMN; j++)
					{
						int ix=i*Protocol.EVENT_MATRIX_NB_COLUMN+j;
						m_EventMatrixBoolean[ix] = false;
						if ((i >= m_EventMatrix.top) && (i < m_EventMatrix.bottom) && (j >= m_EventMatrix.left) && (j < m_EventMatrix.right))
							m_EventMatrixBoolean[ix] = true;
					}
				}

				m_p_Protocol.setEventMatrix(m_EventMatrixBoolean, m_p_Camera);
				m_DeviceState = G7.R_SET_EVENT_MATRIX;

				break;
			case R_SET_EVENT_MATRIX:
				m_ret = m_p_Protocol.answer();

				if(m_ret != RET.WAIT)
					m_DeviceState = G7.IDLE;

				break;
			case Q_IO_GET_VALUE:

				m_p_Protocol.getIOValue(m_p_IO);
				m_DeviceState = G7.R_IO_GET_VALUE;

				break;

			case R_IO_GET_VALUE:
				m_ret = m_p_Protocol.answer();

				if(m_ret != RET.WAIT)
					m_DeviceState = G7.IDLE;

				break;

			case Q_IO_SET_VALUE:

				m_p_Protocol.setIOValue(m_p_IO);
				m_DeviceState = G7.R_IO_SET_VALUE;

				break;

			case R_IO_SET_VALUE:
				m_ret = m_p_Protocol.answer();

				if(m_ret != RET.WAIT)
					m_DeviceState = G7.IDLE;

				break;

			default:
				break;
			}

			// delay (10 ms)
			try
			{
				// An interrupt is only printed and the loop goes on; the stop flag is the only way
				// to end it.
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			
			// read the machine end condition
			synchronized(this)
			{
				f_StopMachine = m_f_StopThread;
			}
		}

		// On exit both protocol threads are stopped and the connection settings are dropped.
		if(m_p_Protocol != null)
		{
			m_p_Protocol.stopThread();
			m_p_Protocol = null;
		}
		
		if(m_p_ProtocolRealTime != null)
		{
			m_p_ProtocolRealTime.stopThread();
			m_p_ProtocolRealTime = null;
		}
		
		m_Host = null;
		m_Port = null;
        m_IPLoopback = null;
        m_PortLoopback = null;
		m_Login = null;
		m_Password = null;

		// From here on getM_CameraList returns null.
		m_CameraList = null;
	}
	
	
	// Callers functions (from another thread)

	@Override
	public synchronized void stopThread()
	{
		// Takes effect at the end-of-tick check, after the step in progress has run.
		m_f_StopThread = true;
	}

	@Override
	public synchronized RET answer()
	{
		return m_ret;
	}

	/**
	 * Reopens a session for one camera through the same R_OPEN_SESSION path used during setup.
	 */
	public synchronized boolean openSession(Camera p_Camera)
	{
		boolean f_Return = !isBusy();

		if(f_Return)
		{
			m_ret = RET.WAIT;
			m_p_Camera = p_Camera;
			m_DeviceState = G7.Q_OPEN_SESSION;
		}

		return f_Return;
	}

	/**
	 * Like every request method, accepts work only in IDLE and sets m_ret to WAIT before the
	 * state, so a caller polling answer() never sees the previous result.
	 */
	public synchronized boolean getImage(Camera p_Camera)
	{
		boolean f_Return = !isBusy();

		if(f_Return)
		{
			m_ret = RET.WAIT;
			m_p_Camera = p_Camera;
            m_DeviceState = G7.Q_GET_IMAGE;
		}
		
		return f_Return;
	}

    /**
     * Get le Live Image Stream pour une camera (OVP ou PTZ)
     * @param p_Camera Pointeur de la camera concerné par le flux vidéo
     * @return true si la requête est acceptée
     */
    public synchronized boolean getLiveImageStreamForCamera(Camera p_Camera)
	{
		boolean f_Return = !isBusy();

		if(f_Return)
		{
			m_ret = RET.WAIT;
			m_p_Camera = p_Camera;
			
            // A version compare against "4.7.2" of 0 or less selects the realtime stream;
            // otherwise images are fetched one by one over the main connection.
            if(m_p_Protocol.getM_p_Version().compare("4.7.2") < 1)
                m_DeviceState = G7.Q_GET_LIVE_IMAGE_STREAM;
            else
                m_DeviceState = G7.Q_GET_IMAGE;
		}
		
		return f_Return;
	}
	
	public synchronized boolean PTZSlide(Camera p_Camera)
	{
		boolean f_Return = !isBusy();

		if(f_Return)
		{
			m_ret = RET.WAIT;
			m_p_Camera = p_Camera;
			m_DeviceState = G7.Q_PTZ_SLIDE;
		}
		
		return f_Return;
	}

	public synchronized boolean PTZZoom(Camera p_Camera)
	{
		boolean f_Return = !isBusy();

		if(f_Return)
		{
			m_ret = RET.WAIT;
			m_p_Camera = p_Camera;
			m_DeviceState = G7.Q_PTZ_ZOOM;
		}
		
		return f_Return;
	}

	public synchronized boolean snapshot(Camera p_Camera)
	{
		boolean f_Return = !isBusy();

		if(f_Return)
		{
			m_ret = RET.WAIT;
			m_p_Camera = p_Camera;
			m_DeviceState = G7.Q_SNAPSHOT;
		}
		
		return f_Return;
	}

	public synchronized boolean setEventMatrix(Rect EventMatrix, Camera p_Camera)
	{
		boolean f_Return = !isBusy();

		if (f_Return)
		{
			m_ret = RET.WAIT;
			m_EventMatrix = EventMatrix;
			m_p_Camera = p_Camera;
			m_DeviceState = G7.Q_SET_EVENT_MATRIX;
		}

		return f_Return;
	}
	
	/**
	 * Takes no lock and always returns true; the stream is closed only when the thread next
	 * reaches IDLE.
	 */
	public boolean stopRealTimeStream()
	{
		m_f_DisconnectRealTimeStream = true;

		return true;
	}

	public synchronized boolean getValueForIO(IO p_IO)
	{
		boolean f_Return = !isBusy();

		if (f_Return)
		{
			m_ret = RET.WAIT;
			m_p_IO = p_IO;
			m_DeviceState = G7.Q_IO_GET_VALUE;
		}

		return f_Return;
	}

	public synchronized boolean setValueForIO(IO p_IO)
	{
		boolean f_Return = !isBusy();

		if (f_Return)
		{
			m_ret = RET.WAIT;
			m_p_IO = p_IO;
			m_DeviceState = G7.Q_IO_SET_VALUE;
		}

		return f_Return;
	}

	/**
	 * Copies the mode, display mode, dates and a copy of the VCR context from cam into every other
	 * listed camera, as judged by equals; a null cam changes nothing.
	 */
	public void synchroContext(Camera cam)
	{
		if(cam != null)
		{
			for(int i=0; i<m_CameraList.size(); i++)
			{
				Camera refCam = m_CameraList.get(i);
				if(refCam.equals(cam) == false)
				{
					refCam.setM_Mode(cam.getM_Mode());
					refCam.setM_DisplayMode(cam.getM_DisplayMode());
					refCam.setM_Date(cam.getM_Date());
					refCam.setM_RequestedDate(cam.getM_RequestedDate());
					refCam.setM_VCRContext(cam.getM_VCRContext().copy());
				}
			}
		}
	}


	// private functions
	
	private boolean isBusy()
	{
		// Any state but IDLE, including INIT and the setup states, counts as busy.
		return m_DeviceState != G7.IDLE;
	}


	public RET getM_ret()
	{
		return m_ret;
	}

	public void setM_ret(RET m_ret)
	{
		this.m_ret = m_ret;
	}

	/**
	 * The stored short is widened to int on return.
	 */
	public int getM_ImageQuality()
	{
		return m_ImageQuality;
	}

	public void setM_ImageQuality(short m_ImageQuality)
	{
		this.m_ImageQuality = m_ImageQuality;
	}


	public ArrayList<Camera> getM_CameraList()
	{
		return m_CameraList;
	}

	public void setM_CameraList(ArrayList<Camera> m_CameraList)
	{
		this.m_CameraList = m_CameraList;
	}


	@Override
	public G7 getM_G7()
	{
		return m_DeviceState;
	}

	/**
	 * Sets the state directly, without the IDLE check that the request methods apply.
	 */
	public void setM_G7(G7 m_G7)
	{
		this.m_DeviceState = m_G7;
	}


	public boolean isM_ConnectionStatus()
	{
		return m_ConnectionStatus[0];
	}

	public String getM_ProductCode()
	{
		return m_ProductCode[0];
	}

	public boolean isM_f_CameraList_ready()
	{
		return m_f_CameraList_ready;
	}

	public boolean isM_f_StopThread()
	{
		return m_f_StopThread;
	}

	/**
	 * Writes the same flag as stopThread, but without taking the lock.
	 */
	public void setM_f_StopThread(boolean m_f_StopThread)
	{
		this.m_f_StopThread = m_f_StopThread;
	}


	public ArrayList<IO> getM_IOList()
	{
		return m_IOList;
	}

    public void setM_IPLoopback(String mLoopback)
	{
		m_IPLoopback = mLoopback;
	}

    public String getM_PortLoopback()
	{
		return m_PortLoopback;
	}

	public void setM_PortLoopback(String mPortLoopback)
	{
		m_PortLoopback = mPortLoopback;
	}

    public void setM_Wifi(boolean mWifi)
	{
		this.m_Wifi = mWifi;
	}

    public short getM_ZoomSensitivity()
    {
        return m_ZoomSensitivity;
    }

    public void setM_ZoomSensitivity(short m_ZoomSensitivity)
    {
        this.m_ZoomSensitivity = m_ZoomSensitivity;
    }
}
