/*
 * A background thread runs a camera live-image protocol over one socket, driven by a state machine
 * that callers steer through synchronized setters. tcpConnect and getLiveImageStream pick the next
 * state and reset the result to WAIT. On later loop passes, run sends a request frame built from
 * the camera's parameters or reads incoming bytes, then publishes the outcome in m_Ret. Callers
 * poll answer() until it leaves WAIT. Received bytes are split on a fixed header, and image pieces
 * are decoded into the camera's under-image list; stopThread ends the loop and the socket is then
 * disconnected.
 */
package fr.norroto.library.networking.communication.protocol;

import fr.norroto.library.device.Camera;
import fr.norroto.library.error.Error;
import fr.norroto.library.networking.communication.SocketStream;
import fr.norroto.library.utils.KPM;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ProtocolRealTime extends Thread
{
	/**
	 * Each state is handled once per loop pass; IDLE falls to the default branch and only sleeps.
	 */
	private enum StreamState
	{
		IDLE,
		TCP_CONNECT,
		START_STREAM,
		STOP_STREAM,
		RESTART_STREAM,
		READ_STREAM
	}

	/**
	 * This marker opens every outgoing request and is searched for in the incoming byte stream to
	 * find frame boundaries.
	 */
	static byte header[] = { 0x6F /* o */, 0x62 /* b */, 0x6F /* o */, 0x6F /* o */, 0x02, 0x00, 0x18 };

	private final int BUFFER_SIZE = 4096;
	/**
	 * 4194304 bytes is 4 MiB; the accumulated receive buffer is discarded once it grows beyond
	 * this.
	 */
	private final int MAX_BUFFER_SIZE = 4194304;

	private SocketStream m_p_SocketStream;
	private boolean m_f_StopThread;
	StreamState m_StreamState = StreamState.IDLE;
	// Written after the state, so a caller that sees the result finds the worker idle.
	volatile Error.RET m_Ret = Error.RET.WAIT;
	ByteArrayOutputStream m_Buffer = new ByteArrayOutputStream(0);
	/**
	 * Set true after a start request is sent and false after a stop or restart; getLiveImageStream
	 * uses it to choose between starting, restarting and just reading.
	 */
	private boolean m_f_StreamStarted;
	private Camera m_p_Camera;
	
	public ProtocolRealTime(String strAddr, String strPort)
	{
		m_p_SocketStream = new SocketStream(strAddr, strPort);
		m_f_StopThread = false;
		m_f_StreamStarted = false;
	}

	@Override		
	public void run() 
	{
		super.run();
		boolean end = m_f_StopThread;
		byte[] buffer = new byte[BUFFER_SIZE];
		// In: capacity of the buffer, out: number of bytes read
		int[] length = new int[1];
		
		while(!end)
		{
			switch(m_StreamState)
			{
				case TCP_CONNECT:
				{
					Error.RET ret = m_p_SocketStream.connect(); 
					m_StreamState = StreamState.IDLE;
					m_Ret = ret;
					break;
				}
				case START_STREAM:
				{
					// Request layout is the header, 0x00, 0x01, a 4-byte identifier, a start byte
					// (0x01 here, 0x00 for stop and restart), six 16-bit camera values and a
					// rotate byte. Each write runs only if the previous one returned OK, so the
					// first failure skips the rest and becomes the result.
					Error.RET ret = m_p_SocketStream.writeBuffered(header);
					if(ret == Error.RET.OK) ret = m_p_SocketStream.writeJAVAByteBuffered((byte)0x00);
					if(ret == Error.RET.OK) ret = m_p_SocketStream.writeJAVAByteBuffered((byte)0x01);
					if(ret == Error.RET.OK) ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_Camera.getM_Identifier()); // Identifier
					if(ret == Error.RET.OK) ret = m_p_SocketStream.writeJAVAByteBuffered((byte)0x01);
					if(ret == Error.RET.OK) ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Quality()); // Image Quality
					if(ret == Error.RET.OK) ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Width()); // Image Width
					if(ret == Error.RET.OK) ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Height()); // Image Height
					if(ret == Error.RET.OK) ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_CenterX()); // Center X
					if(ret == Error.RET.OK) ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_CenterY()); // Center Y
					if(ret == Error.RET.OK) ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Zoom()); // Zoom
					if(ret == Error.RET.OK) ret = m_p_SocketStream.writeJAVAByteBuffered(m_p_Camera.getM_Rotate()); // Rotate
					if(ret == Error.RET.OK) ret = m_p_SocketStream.sendBuffer();
					
					// On success the reply is read on the next pass, so the caller keeps seeing
					// WAIT until READ_STREAM settles.
					if(ret == Error.RET.OK)
					{
						ret = Error.RET.WAIT;
						m_StreamState = StreamState.READ_STREAM;
						m_f_StreamStarted = true;
					}
					else m_StreamState = StreamState.IDLE; 
					// A lost connection overrides any other result.
					if(!m_p_SocketStream.isConnected()) ret = Error.RET.CONNECTION_CLOSED;
					m_Ret = ret;
					break;
				}
				case STOP_STREAM:
				{
					// Same frame as the start request except the byte after the identifier is
					// 0x00; the reply is still read afterwards.
					Error.RET ret = m_p_SocketStream.writeBuffered(header);
					if(ret == Error.RET.OK) ret = m_p_SocketStream.writeJAVAByteBuffered((byte)0x00);
					if(ret == Error.RET.OK) ret = m_p_SocketStream.writeJAVAByteBuffered((byte)0x01);
					if(ret == Error.RET.OK) ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_Camera.getM_Identifier()); // Identifier
					if(ret == Error.RET.OK) ret = m_p_SocketStream.writeJAVAByteBuffered((byte)0x00);
					if(ret == Error.RET.OK) ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Quality()); // Image Quality
					if(ret == Error.RET.OK) ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Width()); // Image Width
					if(ret == Error.RET.OK) ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Height()); // Image Height
					if(ret == Error.RET.OK) ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_CenterX()); // Center X
					if(ret == Error.RET.OK) ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_CenterY()); // Center Y
					if(ret == Error.RET.OK) ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Zoom()); // Zoom
					if(ret == Error.RET.OK) ret = m_p_SocketStream.writeJAVAByteBuffered(m_p_Camera.getM_Rotate()); // Rotate
					if(ret == Error.RET.OK) ret = m_p_SocketStream.sendBuffer();
					
					if(ret == Error.RET.OK)
					{
						ret = Error.RET.WAIT;
						m_StreamState = StreamState.READ_STREAM;
						m_f_StreamStarted = false;
					}
					else m_StreamState = StreamState.IDLE; 
					if(!m_p_SocketStream.isConnected()) ret = Error.RET.CONNECTION_CLOSED;
					m_Ret = ret;
					break;
				}
				case RESTART_STREAM:
				{
					// Sends the stop frame, then moves to START_STREAM so the next pass sends a
					// start frame with the camera's current parameters; m_Ret stays WAIT through
					// both steps.
					Error.RET ret = m_p_SocketStream.writeBuffered(header);
					if(ret == Error.RET.OK) ret = m_p_SocketStream.writeJAVAByteBuffered((byte)0x00);
					if(ret == Error.RET.OK) ret = m_p_SocketStream.writeJAVAByteBuffered((byte)0x01);
					if(ret == Error.RET.OK) ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_Camera.getM_Identifier()); // Identifier
					if(ret == Error.RET.OK) ret = m_p_SocketStream.writeJAVAByteBuffered((byte)0x00);
					if(ret == Error.RET.OK) ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Quality()); // Image Quality
					if(ret == Error.RET.OK) ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Width()); // Image Width
					if(ret == Error.RET.OK) ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Height()); // Image Height
					if(ret == Error.RET.OK) ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_CenterX()); // Center X
					if(ret == Error.RET.OK) ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_CenterY()); // Center Y
					if(ret == Error.RET.OK) ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Zoom()); // Zoom
					if(ret == Error.RET.OK) ret = m_p_SocketStream.writeJAVAByteBuffered(m_p_Camera.getM_Rotate()); // Rotate
					if(ret == Error.RET.OK) ret = m_p_SocketStream.sendBuffer();
					
					if(ret == Error.RET.OK)
					{
						ret = Error.RET.WAIT;
						m_StreamState = StreamState.START_STREAM;
						m_f_StreamStarted = false;
					}
					else m_StreamState = StreamState.IDLE; 
					if(!m_p_SocketStream.isConnected()) ret = Error.RET.CONNECTION_CLOSED;
					m_Ret = ret;
					break;
				}
				case READ_STREAM:
				{
					length[0] = BUFFER_SIZE;
					Error.RET ret = m_p_SocketStream.read(buffer, length);
					// The size check runs before appending, so the buffer can reach the limit plus
					// up to 4096 bytes before it is reset.
					if(m_Buffer.size()>MAX_BUFFER_SIZE) m_Buffer.reset();
					if(ret == Error.RET.OK)
					{
						m_Buffer.write(buffer, 0, length[0]);
						int pos = 0;
						int nbHeader = 0;
						// Counts header occurrences by restarting each search just past the
						// previous match; a buffer with headers at offsets 0 and 100 gives
						// nbHeader 2.
						do
						{
							pos = KPM.indexOf(m_Buffer.toByteArray(), pos, header);
							if(pos != -1) 
							{
								nbHeader++;
								pos = pos + header.length;
							}
						}
						while(pos != -1);
						// A single header in a chunk longer than the header is read as a status
						// reply. The test uses this read's length, not the total buffered size.
						if(nbHeader == 1 && length[0] > header.length)
						{
							byte[] ptBuffer = m_Buffer.toByteArray();
							pos = 0;
							pos = KPM.indexOf(ptBuffer, pos, header);
							pos = pos + header.length;
							
							// The status byte follows the header. 1 means keep waiting, as when the
							// buffer ends with the header. 0, 2, 3 and 4 end the read and return to
							// IDLE, and 4 also sets camera status 3.
							byte status = (pos < ptBuffer.length) ? ptBuffer[pos] : 1;
							switch(status)
							{
								case 0:
									m_p_Camera.setM_Status((byte)0);
									m_Buffer.reset();
									ret = Error.RET.OK;
									m_StreamState = StreamState.IDLE;
									break;
								case 1:
									ret = Error.RET.WAIT;
									break;
								case 2:
									m_p_Camera.setM_Status((byte)0);
									m_Buffer.reset();
									ret = Error.RET.STREAM_NOT_EXIST;
									m_StreamState = StreamState.IDLE;
									break;
								case 3:
								{
									m_p_Camera.setM_Status((byte)0);
									m_Buffer.reset();
									ret = Error.RET.STREAM_NO_RIGHTS;
									m_StreamState = StreamState.IDLE;
									break;
								}
								case 4:
									m_p_Camera.setM_Status((byte)3);
									m_Buffer.reset();
									ret = Error.RET.STREAM_CAMERA_DISCONNECTED;
									m_StreamState = StreamState.IDLE;
									break;
								default:
									ret = Error.RET.WAIT;
									break;
							}
						}
						else if(nbHeader>1)
						{
							byte[] ptBuffer = m_Buffer.toByteArray();
							ArrayList<Map<String, Object>> underImage = m_p_Camera.getM_UnderImage();
							// Earlier under-images are emptied and removed before the new frames
							// are added.
							for(int i=0; i<m_p_Camera.getM_UnderImage().size(); i++)
								underImage.get(i).clear();
							underImage.clear();
							
							pos = 0;
							for(int k=0; k<nbHeader-1; k++)// On parcour le buffer tant que l'on a pas vide toute les trames.
							{
								pos = KPM.indexOf(ptBuffer, pos, header);
								pos = pos + header.length;
								// The status byte of every frame is passed to the camera, whether
								// or not image data follows.
								byte status = ptBuffer[pos];
								m_p_Camera.setM_Status(status);
								// Fifteen bytes cover status, format, an 8-byte date, two 16-bit
								// sizes and the piece count (1+1+8+2+2+1).
								if(status == 1 && ptBuffer.length - pos >= 15)
								{
									pos++;
									byte format = ptBuffer[pos];
									m_p_Camera.setM_Format(format);
									pos++;
									long date = 0;
									// Builds a big-endian 64-bit value, most significant byte
									// first.
									for(int j=7; j>=0; j--)
									{
										date = date << 8;
										date |= ((long)(ptBuffer[pos] & 0xFF));
										pos++;								
									}
									m_p_Camera.setM_Date(date);
									// Big-endian signed 16-bit: the high byte is sign-extended,
									// then the cast keeps 16 bits; bytes 0x02 0x80 give 640.
									short imageWidth = (short)((ptBuffer[pos])<<8 | (ptBuffer[pos+1] & 0xFF));
									pos+=2;
									m_p_Camera.setM_ImageWidth(imageWidth);
									short imageHeight = (short)((ptBuffer[pos])<<8 | (ptBuffer[pos+1] & 0xFF));
									pos+=2;
									m_p_Camera.setM_ImageHeight(imageHeight);
									// nbImage is a signed byte, so counts above 127 read as
									// negative and the loop below does not run.
									byte nbImage = ptBuffer[pos];
									pos++;
									for(int i=0; i<nbImage; i++)
									{
										// Each piece needs 8 header bytes: two 16-bit offsets and
										// a 32-bit size.
										if(ptBuffer.length - pos < 8) break;
										short offsetX = (short)((ptBuffer[pos])<<8 | (ptBuffer[pos+1] & 0xFF));
										pos+=2;
										short offsetY = (short)((ptBuffer[pos])<<8 | (ptBuffer[pos+1] & 0xFF));
										pos+=2;
										int imageSize = 0;
										for(int j=3; j>=0; j--)
										{
											imageSize <<= 8;
											imageSize |= ((ptBuffer[pos]) & 0xFF);
											pos++;
										}
										// A negative size or one larger than the remaining bytes
										// stops decoding; that piece and any after it in the frame
										// are dropped.
										if(imageSize < 0 || imageSize > ptBuffer.length - pos) break;
										byte[] data = new byte[imageSize];
										System.arraycopy(ptBuffer, pos, data, 0, imageSize);
										pos+=imageSize;
										// Each piece becomes a map with keys offsetX, offsetY,
										// size and buffer, appended to the camera's list in
										// arrival order.
										HashMap<String, Object> hMap = new HashMap<String, Object>(0);
										hMap.put("offsetX", offsetX);
										hMap.put("offsetY", offsetY);
										hMap.put("size", imageSize);
										hMap.put("buffer", data);
										m_p_Camera.getM_UnderImage().add(hMap);
									}
								}
							}

							// pos sits after the last decoded data, so this finds the start of the
							// undecoded final frame; bytes from there are kept and the buffer is
							// emptied if no header follows.
							pos = KPM.indexOf(ptBuffer, pos, header);
							m_Buffer.reset();
							if(pos != -1) m_Buffer.write(ptBuffer, pos, ptBuffer.length-pos);
							ret = Error.RET.OK;
							m_StreamState = StreamState.IDLE;
						}
						else
						{							
							ret = Error.RET.WAIT;
						}
					}
					// Checked for every read, so a closed socket replaces both WAIT and a decoded
					// result.
					if(!m_p_SocketStream.isConnected()) ret = Error.RET.CONNECTION_CLOSED;
					m_Ret = ret;
					break;
				}
				default:
				{
					break;
				}
			}
			try
			{
				// A 1 ms pause between passes; an interruption is printed and the loop continues.
				sleep(1);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			// The stop flag is read under the same lock stopThread writes it with.
			synchronized(this)
			{
				end = m_f_StopThread;
			}
		}
		// Runs once the loop ends, closing the socket and dropping the reference.
		if(m_p_SocketStream != null)
		{
			m_p_SocketStream.disconnect();
			m_p_SocketStream = null;
		}
	}
	
	public synchronized void stopThread()
	{
		m_f_StopThread = true;	
	}

	public synchronized void tcpConnect()
	{
		// m_Ret is reset before the state changes, so a poll never returns the previous request's
		// result for this one.
		m_Ret = Error.RET.WAIT;
		m_StreamState = StreamState.TCP_CONNECT;
	}

	/**
	 * Button 0 requests a stop and button 1 a start, restart or plain read. Any other value still
	 * sets the camera and resets m_Ret to WAIT but leaves the state as it was.
	 */
	public synchronized void getLiveImageStream(Camera camera, byte button)
	{
		m_Ret = Error.RET.WAIT;
		m_p_Camera = camera;
		switch(button)
		{
			case 0:
				{
					m_StreamState = StreamState.STOP_STREAM;
					break;
				}
			case 1:
				{
					if(!m_f_StreamStarted)
					{
						m_StreamState = StreamState.START_STREAM;
						// Cleared on a fresh start, so a later parameter change on a started
						// stream leads to RESTART_STREAM.
						camera.setM_f_ParameterChanged(false);
					}
					else if(camera.isM_f_ParameterChanged())
					{
						m_StreamState = StreamState.RESTART_STREAM;
					}
					else m_StreamState = StreamState.READ_STREAM;
					break;
				}
		}
	}

	/**
	 * WAIT means the worker has not finished the last request; any other value is its final
	 * result.
	 */
	public synchronized Error.RET answer()
	{
		return m_Ret;
	}	
}
