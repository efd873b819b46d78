/*
 * Background thread that fetches single JPEG frames in a loop. It connects to m_Host and m_Port,
 * writes m_Url as the query, and reads until one frame from FF D8 to FF D9 is complete. It stores
 * that frame in m_Image, then disconnects and connects again. A failing step leaves the machine in
 * IDLE, which has no case, so from then on the loop only polls the stop flag. getImage decodes the
 * stored frame and clears it, and m_Image and the stop flag are guarded by this object's monitor.
 */
package fr.norroto.library.codec;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fr.norroto.library.error.Error;
import fr.norroto.library.networking.communication.SocketStream;

import java.io.ByteArrayOutputStream;

public class CodecJPEG extends Thread implements Codec {
	final static int BUFFER_SIZE = 64 * 1024; // 64 Kio
	/**
	 * A frame that grows past this size is dropped, and the scan looks for a new start marker.
	 */
	final static int MAX_JPEG_FILE_SIZE = 2 * 1024 * 1024 ; // 2 Mio
	/**
	 * Only the first two bytes are ever written, so the trailing 0 never reaches a frame.
	 */
	static final byte[] beginJPEG = {(byte)0xFF, (byte)0xD8, 0};  // header of JPEG

	private byte[] m_Image;

	private String m_Host;
	private String m_Port;
	private String m_Url;
	private G7 m_G7 = G7.INIT;
	private Error.RET m_Ret = Error.RET.OK;
	private boolean m_f_StopThread = false;

	private enum G7 {
		IDLE,
		INIT,
		CONNECT,
		QUERY,
		ANSWER,
		DISCONNECT
	}
	private enum JPEG_G7 {
		DETECT_FFD8,
		FILL_DATA
	}
	public CodecJPEG() {
	}
	public CodecJPEG(String p_Host, String p_Port, String p_Url) {
		this();
		m_Host = p_Host;
		m_Port = p_Port;
		m_Url = p_Url;
	}
	public void run() {
		super.run();
		byte[] c_Buffer = new byte[BUFFER_SIZE];
		int[] c_p_NbBytes = new int[1];
		SocketStream p_SocketStream = null;
		ByteArrayOutputStream p_ByteArrayOutputStream = new ByteArrayOutputStream(0);
		JPEG_G7 JPEGG7 = JPEG_G7.DETECT_FFD8;

		Error.RET c_Ret = Error.RET.WAIT;
		boolean f_Stop = m_f_StopThread; // No need synchronized
		while (f_Stop == false) {
			switch(m_G7) {
			case INIT:
				m_G7 = G7.CONNECT;
				break;
			case CONNECT:
				// A new stream is made on each cycle, and DISCONNECT leads back here, so every
				// frame comes over a fresh connection.
				p_SocketStream = new SocketStream(m_Host, m_Port);
				c_Ret = p_SocketStream.connect();
				m_G7 = (c_Ret == Error.RET.OK) ? G7.QUERY : G7.IDLE;
				break;
			case QUERY:
				// Write query
				c_Ret = p_SocketStream.write((m_Url).getBytes());
				m_G7 = (c_Ret == Error.RET.OK) ? G7.ANSWER : G7.IDLE;
				break;
			case ANSWER:
				boolean f_EndDecode;
				boolean f_EndRead = false;
				while (f_EndRead == false) {
					c_Ret = p_SocketStream.read(c_Buffer, c_p_NbBytes);
					switch (c_Ret) {
					case OK:
						int c_Begin;
						int c_I;
						int c_End = c_p_NbBytes[0];
						f_EndDecode = false;
						for (c_Begin = 0, c_I = c_Begin; c_I < c_End; c_Begin = ++c_I) {
							switch(JPEGG7) {
							case DETECT_FFD8:
								// An FF in the last byte of a read is not taken as a start,
								// because its partner byte is not in this buffer.
								if ((c_Buffer[c_I] == (byte)0xFF)
										&& ((c_I + 1) < c_End)) {
									c_I++;
									if (c_Buffer[c_I] == (byte)0xD8) {
										p_ByteArrayOutputStream.write(beginJPEG, 0, 2);
										JPEGG7 = JPEG_G7.FILL_DATA;
									}
								}
								break;
							case FILL_DATA:
								for (c_I = c_Begin; (c_I < c_End) && ((c_Buffer[c_I] != (byte)0xFF) || ((c_I + 1) >= c_End) || (c_Buffer[c_I + 1] != (byte)0xD9)); c_I++);
								// An end marker split across two reads: its FF ended the previous read and its D9
								// starts this one. c_I -1 puts the marker at -1 and 0, so only the D9 is written.
								if ((c_Begin == 0) && (c_Buffer[0] == (byte)0xD9)
										&& (p_ByteArrayOutputStream.toByteArray()[p_ByteArrayOutputStream.size() - 1] == (byte)0xFF)) {
									c_I = -1;
								}
								if ((c_I == -1) || ((c_I < c_End)
										&& (c_Buffer[c_I] == (byte)0xFF)
										&& ((c_I + 1) < c_End)
										&& (c_Buffer[c_I + 1] == (byte)0xD9))) {
									// The length counts both marker bytes: with c_Begin 0 and FF
									// D9 at 10 and 11, 10 - 0 + 2 = 12 bytes are written.
									p_ByteArrayOutputStream.write(c_Buffer, c_Begin, c_I - c_Begin + 2);
									c_Begin = c_I;
									synchronized (this) {
										m_Image = p_ByteArrayOutputStream.toByteArray();
									}
									f_EndDecode = true;
									// Only one frame is taken per connection: ending the read loop
									// drops whatever follows the marker in this buffer.
									f_EndRead = true;
									p_ByteArrayOutputStream.reset();
									JPEGG7 = JPEG_G7.DETECT_FFD8;
								}
								else if (JPEGG7 == JPEG_G7.FILL_DATA) {
									// There is no end marker in this buffer, so all the rest is
									// kept and the frame goes on in the next read.
									p_ByteArrayOutputStream.write(c_Buffer, c_Begin, c_End - c_Begin);
									c_Begin = c_End - 1;
								}
								if (p_ByteArrayOutputStream.size() > MAX_JPEG_FILE_SIZE) {
									f_EndDecode = true;
									p_ByteArrayOutputStream.reset();
									JPEGG7 = JPEG_G7.DETECT_FFD8;
								}
								break;
							}
							if (f_EndDecode == true) {
								Thread.yield();
								break;
							}
						}
						break;
					case TIMEOUT:
					case ERROR:
					case NO_NETWORK:
					case CONNECTION_CLOSED:
						f_EndRead = true;
						break;
					}
				}
				// A read that returns OK without a full frame keeps the loop going, so OK here
				// means a frame was stored.
				m_G7 = (c_Ret == Error.RET.OK) ? G7.DISCONNECT : G7.IDLE;
				break;
			case DISCONNECT:
				p_SocketStream.disconnect();
				m_G7 = G7.CONNECT;
				break;
			}
			m_Ret = c_Ret;
			synchronized(this) {
				f_Stop = m_f_StopThread;
			}
		}
		if (p_SocketStream != null) {
			p_SocketStream.disconnect();
		}
	}
	public synchronized Bitmap getImage(int p_Width, int p_Height) {
		Bitmap ret = null;

		if (m_Image != null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();

			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(m_Image, 0, m_Image.length, opts);

			// If image is bigger than 8Kpx, use ratio to reduce it.
			if ((opts.outHeight * opts.outWidth * 2) >= 16384) {
				// Example: a 640x480 frame asked for at 320x240 differs by 240 in height and 320
				// in width, so the width ratio 640/320 = 2 is used. log2 of 2 gives 1, so
				// inSampleSize is 2. A target larger than the frame gives a sample size of 0,
				// which BitmapFactory treats as 1.
				if ((p_Width > 0) && (p_Height > 0)) {
					Boolean useFirst = (Math.abs(opts.outHeight - p_Height) >= Math.abs(opts.outWidth - p_Width));
					double rest = Math.log((useFirst) ? opts.outHeight / (double)p_Height : opts.outWidth / (double)p_Width) / Math.log(2);
					opts.inSampleSize = (int) Math.pow(2, Math.floor(rest));
				}
				else {
					// No target size is given, so the frame is decoded at half size.
					opts.inSampleSize = 2;
				}
			}
			opts.inJustDecodeBounds = false;
			opts.inTempStorage = new byte[m_Image.length];

			ret = BitmapFactory.decodeByteArray(m_Image, 0, m_Image.length, opts);
			// Clearing the frame means each one is decoded once; later calls return null until run
			// stores another.
			m_Image = null;
		}
		return(ret);
	}
	public Error.RET answer() {
		return (m_Ret);
	}
	/**
	 * Only raises the flag; run sees it after the current step, which may be waiting in a read.
	 */
	public synchronized void stopCodec() {
		m_f_StopThread = true;
	}
	/**
	 * run reads m_Host and m_Port at each CONNECT and m_Url at each QUERY, so the setters also
	 * affect later cycles.
	 */
	public void startCodec() {
		start();
	}
	public void setUrl(String p_Url) {
		m_Url = p_Url;
	}
	public void setHost(String p_Host) {
		m_Host = p_Host;
	}
	public void setPort(String p_Port) {
		m_Port = p_Port;
	}
}
