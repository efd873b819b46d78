/*
 * Runs one camera as a device thread whose loop steps a state machine held in m_G7. INIT releases
 * any codec and moves to TCP_CONNECT. TCP_CONNECT opens a socket, builds a maker-specific request
 * and starts a codec, then GET_IMAGE polls that codec and copies each decoded frame into the
 * shared Camera. Other threads queue work through the synchronized getImage(), PTZSlide() and
 * PTZZoom(), which reset m_Ret to WAIT and set the state, and they poll answer() for the result.
 * PTZ moves use their own short-lived connection and put the machine back to IDLE. stopThread()
 * sets a flag that the loop rereads on every pass.
 */
package fr.norroto.library.device;

import android.graphics.Bitmap;

import fr.norroto.library.codec.Codec;
import fr.norroto.library.codec.CodecJPEG;
import fr.norroto.library.codec.CodecMJPEG;
import fr.norroto.library.error.Error.RET;
import fr.norroto.library.networking.communication.SocketStream;
import biz.source_code.base64Coder.Base64Coder;

/**
 *******************************************************************************
 * Live camera device: fetches images and drives PTZ moves in its own thread
 *******************************************************************************
 */
public class CameraLive extends Device
{
	/** Class define */
	public enum G7
	{
		IDLE,
		INIT,
		TCP_CONNECT,
		GET_IMAGE,
		PTZ_SLIDE,
		PTZ_ZOOM
	};

	/** Class variables */
	private G7		m_G7;
	/**
	 * Status returned by answer(): WAIT while a request is pending, OK on success, or the failing
	 * RET from a connect or write.
	 */
	private RET		m_Ret;
	/**
	 * Created in tcpConnect and stopped and cleared in disconnect; it stays null until a
	 * connection succeeds.
	 */
	private Codec	m_p_Codec;
	/**
	 * Written by stopThread under this object's lock and reread under the same lock at the end of
	 * each loop pass.
	 */
	private boolean	m_f_StopThread;

	/** Other class */
	private Camera	m_p_Camera;


	/**
	 *******************************************************************************
	 * Constructor
	 *
	 * @param p_Camera
	 *******************************************************************************
	 */
	public CameraLive(Camera p_Camera)
	{
		// Host, port, login and password are copied into the Device fields, but the connection
		// code below reads them again from m_p_Camera.
		this.m_p_Camera				= p_Camera;
		this.setM_Host(p_Camera.getM_Host());
		this.setM_Port(p_Camera.getM_Port());
		this.setM_Login(p_Camera.getM_Login());
		this.setM_Password(p_Camera.getM_Password());

		// Starting in INIT makes the first pass clear any codec and then move to TCP_CONNECT.
		this.m_G7					= G7.INIT;
		this.m_Ret					= RET.WAIT;
		this.m_f_StopThread			= false;
	}

	/**
	 *******************************************************************************
	 * State machine loop, runs until stopThread() is called
	 *******************************************************************************
	 */
	@Override
	public void run()
	{
		super.run();

		// A local copy lets the while test run without taking the lock; it is refreshed under the
		// lock after each pass.
		boolean f_StopThread		= this.m_f_StopThread;

		/** While we're not close */
		while(!f_StopThread)
		{
			// Each pass runs one step. IDLE has no case, so the thread only sleeps until a request
			// method changes m_G7.
			switch(this.m_G7)
			{
				case INIT:
					// Any previous codec is stopped before reconnecting, so a reconnect after an
					// image error does not leave the old stream running.
					this.disconnect();
					this.m_Ret		= RET.WAIT;
					this.m_G7		= G7.TCP_CONNECT;
					break;

				/** Try to connect to the server */
				case TCP_CONNECT:
					// On failure tcpConnect returns IDLE with the error in m_Ret. A later
					// getImage() then finds no codec, and get_Image's error path sends the machine
					// back to INIT.
					this.m_G7		= this.tcpConnect();
					break;

				/** Action asked, locked so that a request made meanwhile is not overwritten by its result */
				case GET_IMAGE:
					synchronized(this)
					{
						this.m_G7		= this.get_Image();
					}
					break;

				case PTZ_SLIDE:
					this.m_G7		= this.PTZ_Slide();
					break;

				case PTZ_ZOOM:
					this.m_G7		= this.PTZ_Zoom();
					break;
				default:
			}

			try
			{
				// The 15 ms pause sets the polling rate and how soon a stop request is seen.
				Thread.sleep(15);
			}
			catch (InterruptedException e)
			{
				// An interrupt is only logged, and the loop carries on.
				e.printStackTrace();
			}

			synchronized(this)
			{
				f_StopThread		= this.m_f_StopThread;
			}
		}

		// After the loop ends the codec is stopped and the camera reference is dropped.
		this.disconnect();
		this.m_p_Camera				= null;
	}

	/**
	 *******************************************************************************
	 * Ask for stop this thread
	 *******************************************************************************
	 */
	@Override
	public synchronized void stopThread()
	{
		// Only the flag is set; the thread leaves after finishing its current pass and sleep.
		this.m_f_StopThread			= true;
	}

	/**
	 *******************************************************************************
	 * Connect to the camera and start the codec matching its video format
	 *
	 * @return the next state
	 *******************************************************************************
	 */
	private G7 tcpConnect()
	{
		G7 g7						= this.m_G7;
		String request			= null;

		// For MJPEG this socket carries the stream. For JPEG it only tests that the camera can be
		// reached and is closed before the codec starts.
		SocketStream socketStream		= new SocketStream(this.m_p_Camera.getM_Host(), this.m_p_Camera.getM_Port());
		RET ret					= socketStream.connect();

		if(ret == RET.OK)
		{
			String connection	= "Connection: keep-alive\r\n";
			String host			= "Host: " + socketStream.getM_HostResolved() + "\r\n";
			String authentification	= "";

			/** Authentification */
			if(!this.m_p_Camera.getM_Login().equals("") || !this.m_p_Camera.getM_Password().equals(""))
			{
				String logPass	= this.m_p_Camera.getM_Login() + ":" + this.m_p_Camera.getM_Password();
				String logPass64	= Base64Coder.encodeString(logPass);

				authentification	= "Authorization: Basic " + logPass64 + "\r\n";
			}

			switch(this.m_p_Camera.getM_VideoFormat())
			{
				case MJPEG:
					switch(this.m_p_Camera.getM_ManufacturerID())
					{
						case AXIS:
							request		= "GET /axis-cgi/mjpg/video.cgi HTTP/1.1\r\n";
							request		+= connection + host + authentification + "\r\n";
							break;

						case MOBOTIX:
							request		= "GET /cgi-bin/faststream.jpg?stream=full&fps=0 HTTP/1.1\r\n";
							request		+= connection + host + authentification + "\r\n";
							break;

						case ACTI:
							/** Login and password, each padded with zeros to 64 bytes */
							String login		= String.format("%-64s", this.m_p_Camera.getM_Login()).replace(' ', '\0');
							String password		= String.format("%-64s", this.m_p_Camera.getM_Password()).replace(' ', '\0');
							request				= login + password;
							break;

						case ARECONT_VISION:
							request		= "GET /mjpeg HTTP/1.1\r\n";
							request		+= connection + host + authentification + "\r\n";
							break;

						case SONY:
							request		= "GET /image HTTP/1.1\r\n";
							request		+= connection + host + authentification + "\r\n";
							break;

						case CANON:
							request		= "GET /-wvhttp-01-/GetOneShot?frame_count=0 HTTP/1.1\r\n";
							request		+= connection + host + authentification + "\r\n";
							break;

						default:
					}

					// The open socket is handed to the MJPEG codec, and the request is written
					// once the codec has been started.
					this.m_p_Codec		= new CodecMJPEG(socketStream);
					this.m_p_Codec.startCodec();
					// The write result replaces the connect result, so a failed write ends in IDLE
					// with the error.
					ret					= socketStream.write(request.getBytes());
					break;

				case JPEG:
					switch(this.m_p_Camera.getM_ManufacturerID())
					{
						case ETROVISION:
							request		= "GET /config/jpeg.cgi HTTP/1.1\r\n";
							request		+= connection + host + authentification + "\r\n";
							break;

						case ARECONT_VISION:
							request		= "GET /image HTTP/1.1\r\n";
							request		+= connection + host + authentification + "\r\n";
							break;

						case SONY:
							request		= "GET /oneshotimage.jpg HTTP/1.1\r\n";
							request		+= connection + host + authentification + "\r\n";
							break;

						case CANON:
							request		= "GET /-wvhttp-01-/GetOneShot HTTP/1.1\r\n";
							request		+= connection + host + authentification + "\r\n";
							break;

						default:
					}

					if(socketStream != null)
					{
						socketStream.disconnect();
					}

					// The JPEG codec gets host, port and request instead of a socket, so it makes
					// its own connections.
					this.m_p_Codec		= new CodecJPEG(this.m_p_Camera.getM_Host(), this.m_p_Camera.getM_Port(), request);
					this.m_p_Codec.startCodec();

				default:
			}
		}

		// OK leads to GET_IMAGE with m_Ret still WAIT, so the caller keeps waiting for the first
		// frame; any other result is stored and the machine goes IDLE.
		switch(ret)
		{
			case OK:
				this.m_Ret			= RET.WAIT;
				g7					= G7.GET_IMAGE;
				break;

			default:
				this.m_Ret			= ret;
				g7					= G7.IDLE;
		}

		return g7;
	}

	/**
	 *******************************************************************************
	 * Ask for get an image
	 *******************************************************************************
	 */
	public synchronized void getImage()
	{
		// m_Ret is set to WAIT together with the state under the lock, so answer() cannot report
		// an older result for this new request.
		this.m_Ret			= RET.WAIT;
		this.m_G7			= G7.GET_IMAGE;
	}

	/**
	 *******************************************************************************
	 * Ask for a PTZ slide
	 *******************************************************************************
	 */
	public synchronized void PTZSlide()
	{
		// The X and Y used are read from the camera only when the PTZ_SLIDE step runs, not at this
		// call.
		this.m_Ret			= RET.WAIT;
		this.m_G7			= G7.PTZ_SLIDE;
	}

	/**
	 *******************************************************************************
	 * Ask for a PTZ zoom
	 *******************************************************************************
	 */
	public synchronized void PTZZoom()
	{
		this.m_Ret			= RET.WAIT;
		this.m_G7			= G7.PTZ_ZOOM;
	}

	/**
	 *******************************************************************************
	 * Stop and release the codec
	 *******************************************************************************
	 */
	private void disconnect()
	{
		// Nothing is done when there is no codec, so INIT and the end of run can call this in any
		// state.
		if(this.m_p_Codec != null)
		{
			this.m_p_Codec.stopCodec();
			this.m_p_Codec				= null;
		}

		return;
	}

	/**
	 *******************************************************************************
	 * Fetch the current image from the codec into the camera
	 *
	 * @return the next state
	 *******************************************************************************
	 */
	private G7 get_Image()
	{
		// ret starts as ERROR, so a missing codec takes the reconnect branch.
		RET ret				= RET.ERROR;
		G7 g7					= this.m_G7;

		// With no codec (the camera could not be reached) the error path reconnects.
		if(this.m_p_Codec != null)
		{
			ret					= this.m_p_Codec.answer();
		}

		if(ret == RET.OK)
		{
			// An OK from the codec still needs a non-null bitmap. A null bitmap counts as WAIT, so
			// the state stays GET_IMAGE and the next pass polls again.
			Bitmap bitmap		= this.m_p_Codec.getImage(this.m_p_Camera.getM_Width(), this.m_p_Camera.getM_Height());

			if(bitmap != null)
			{
				this.m_p_Camera.setM_ImageBitmap(bitmap);
			}
			else
			{
				ret					= RET.WAIT;
			}
		}

		/** Manage error */
		switch(ret)
		{
			// WAIT keeps GET_IMAGE. OK moves to IDLE so the caller sees the frame. Any other
			// result goes to INIT to reconnect, with m_Ret kept at WAIT so the caller waits
			// through the reconnection.
			case WAIT:
				this.m_Ret			= ret;
				break;

			case OK:
				this.m_Ret			= ret;
				g7					= G7.IDLE;
				break;

			default:
				this.m_Ret			= RET.WAIT;
				g7					= G7.INIT;
		}

		return g7;
	}

	/**
	 *******************************************************************************
	 * Send a PTZ center request to the camera
	 *
	 * @return the next state
	 *******************************************************************************
	 */
	private G7 PTZ_Slide()
	{
		G7 g7					= this.m_G7;
		String request		= null;

		// Each PTZ request opens a fresh connection, separate from the image stream.
		SocketStream socketStream		= new SocketStream(this.m_p_Camera.getM_Host(), this.m_p_Camera.getM_Port());
		RET ret				= socketStream.connect();

		if(ret == RET.OK)
		{
			switch(this.m_p_Camera.getM_ManufacturerID())
			{
				case AXIS:
					String logPass	= this.m_p_Camera.getM_Login() + ":" + this.m_p_Camera.getM_Password();
					String logPass64	= Base64Coder.encodeString(logPass);

					// For example, X 500 and Y 250 give center=500,250 against the stated 1000 by
					// 1000 image size.
					request				= "GET /axis-cgi/com/ptz.cgi?center=" + String.valueOf(this.m_p_Camera.getM_PTZ_X());
					request				+= "," + String.valueOf(this.m_p_Camera.getM_PTZ_Y());
					request				+= "&imagewidth=1000&imageheight=1000&speed=100 HTTP/1.1\r\n";

					// The request asks for Connection: close because the socket is closed right
					// after the write.
					request				+= "Connection: close\r\n";
					request				+= "Host: " + socketStream.getM_HostResolved() + "\r\n";

					// Here the Authorization header is sent even with empty credentials, unlike in
					// tcpConnect.
					request				+= "Authorization: Basic " + logPass64 + "\r\n\r\n";

					break;

				default:
			}

			/** Only AXIS has a PTZ request; for other makers nothing is sent */
			if(request != null)
			{
				ret				= socketStream.write(request.getBytes());
			}
		}

		// The socket is closed whether or not connect succeeded. When no request was built, m_Ret
		// holds just the connect result.
		socketStream.disconnect();
		this.m_Ret			= ret;
		g7					= G7.IDLE;

		return g7;
	}

	/**
	 *******************************************************************************
	 * Send a PTZ area zoom request to the camera
	 *
	 * @return the next state
	 *******************************************************************************
	 */
	private G7 PTZ_Zoom()
	{
		G7 g7					= this.m_G7;
		String request		= null;

		SocketStream socketStream		= new SocketStream(this.m_p_Camera.getM_Host(), this.m_p_Camera.getM_Port());
		RET ret				= socketStream.connect();

		if(ret == RET.OK)
		{
			switch(this.m_p_Camera.getM_ManufacturerID())
			{
				case AXIS:
					String logPass	= this.m_p_Camera.getM_Login() + ":" + this.m_p_Camera.getM_Password();
					String logPass64	= Base64Coder.encodeString(logPass);

					// The area zoom adds the Z value as a third field, for example
					// areazoom=500,250,200.
					request				= "GET /axis-cgi/com/ptz.cgi?areazoom=" + String.valueOf(this.m_p_Camera.getM_PTZ_X());
					request				+= "," + String.valueOf(this.m_p_Camera.getM_PTZ_Y());
					request				+= "," + String.valueOf(this.m_p_Camera.getM_PTZ_Z());
					request				+= "&imagewidth=1000&imageheight=1000&speed=100 HTTP/1.1\r\n";

					request				+= "Connection: close\r\n";
					request				+= "Host: " + socketStream.getM_HostResolved() + "\r\n";

					request				+= "Authorization: Basic " + logPass64 + "\r\n\r\n";

					break;

				default:
			}

			/** Only AXIS has a PTZ request; for other makers nothing is sent */
			if(request != null)
			{
				ret				= socketStream.write(request.getBytes());
			}
		}

		socketStream.disconnect();
		this.m_Ret			= ret;
		g7					= G7.IDLE;

		return g7;
	}

	/**
	****************************************************************************
	* Get the status of the operation.
	*
	* @return RET : The current status of the answer.
	****************************************************************************
	*/
	@Override
	public synchronized RET answer()
	{
		// Synchronized so that it reads m_Ret under the same lock the request methods use to write
		// it.
		return this.m_Ret;
	}

	/**
	 * @return the m_G7
	 */
	@Override
	public G7 getM_G7()
	{
		return m_G7;
	}

	/**
	 * @param m_G7 the m_G7 to set
	 */
	public void setM_G7(G7 m_G7)
	{
		// Changes the state directly, without resetting m_Ret as the request methods do.
		this.m_G7 = m_G7;
	}
}
