/*
 * Background thread that decodes a continuous stream of JPEG frames from a SocketStream it is
 * given. Each read is scanned for frames from FF D8 to FF D9, and every complete frame replaces
 * m_Image, even when one buffer holds several. A non-OK read stops the thread, and the stream is
 * then disconnected and released. getImage decodes and clears the latest frame under this object's
 * monitor.
 */
package fr.norroto.library.codec;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fr.norroto.library.error.Error;
import fr.norroto.library.networking.communication.SocketStream;

import java.io.ByteArrayOutputStream;

public class CodecMJPEG extends Thread implements Codec {
	final static int BUFFER_SIZE = 64 * 1024; // 64 Kio
	final static int MAX_JPEG_FILE_SIZE = 2 * 1024 * 1024 ; // 2 Mio
	static final byte[] beginJPEG = {(byte)0xFF, (byte)0xD8, 0};  // header of JPEG

	private byte[] m_Image;

	/**
	 * Owned by the codec: whichever of run or stopCodec closes it also sets it to null.
	 */
	private SocketStream m_p_SocketStream;
	private Error.RET m_Ret;
	private boolean m_f_StopThread = false;

	private enum JPEG_G7 {
		DETECT_FFD8,
		FILL_DATA
	}
	public CodecMJPEG() {
		m_Ret = Error.RET.OK;
		m_f_StopThread = false;
	}
	/**
	 * run reads from the stream without calling connect, and a stream must be set here or through
	 * setSocketStream before startCodec.
	 */
	public CodecMJPEG(SocketStream p_SocketStream) {
		m_p_SocketStream = p_SocketStream;
		m_Ret = Error.RET.OK;
		m_f_StopThread = false;
	}
	public void run() {
		super.run();
		byte[] c_Buffer = new byte[BUFFER_SIZE];
		int[] c_p_NbBytes = new int[1];
		ByteArrayOutputStream p_ByteArrayOutputStream = new ByteArrayOutputStream(0);
		int c_Begin;
		int c_End;
		int c_I;
		JPEG_G7 JPEGG7 = JPEG_G7.DETECT_FFD8;

		boolean f_Stop = m_f_StopThread; // No need synchronized
		while (f_Stop == false) {
			// Read
			m_Ret = m_p_SocketStream.read(c_Buffer, c_p_NbBytes);
			// Every read result is kept in m_Ret for answer(), including the one that stops the
			// thread.
			switch (m_Ret) {
			case OK:
				c_End = c_p_NbBytes[0];
				boolean f_EndDecode = false;
				for (c_Begin = 0, c_I = c_Begin; c_I < c_End; c_Begin = ++c_I) {
					switch(JPEGG7) {
					case DETECT_FFD8:
						// Detect 0xFF 0xD8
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
						// Detect 0xFF 0xD9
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
							// Fill
							p_ByteArrayOutputStream.write(c_Buffer, c_Begin, c_I - c_Begin + 2);
							// With the end marker at c_I, the loop's ++c_I moves to the D9 byte,
							// which DETECT_FFD8 passes over, so scanning resumes right after the
							// frame.
							c_Begin = c_I;
							synchronized (this) {
								m_Image = p_ByteArrayOutputStream.toByteArray();
							}
							// The scan goes on after this frame's end, so the start of the next frame
							// in the same buffer is kept.
							p_ByteArrayOutputStream.reset();
							JPEGG7 = JPEG_G7.DETECT_FFD8;
						}
						else if (JPEGG7 == JPEG_G7.FILL_DATA) {
							// Fill
							p_ByteArrayOutputStream.write(c_Buffer, c_Begin, c_End - c_Begin);
							c_Begin = c_End - 1;
						}
						if (p_ByteArrayOutputStream.size() > MAX_JPEG_FILE_SIZE) {
							// Reset
							f_EndDecode = true;
							// An oversized frame also ends the scan of this buffer, so the rest of
							// this read is discarded.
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
			case TIMEOUT: // Consider connection lost
			case ERROR:
			case NO_NETWORK:
			case CONNECTION_CLOSED:
				// The thread is alive here, so stopCodec only sets the flag, and the stream is
				// closed after the loop.
				stopCodec();
				break;
			}
			synchronized(this) {
				f_Stop = m_f_StopThread;
			}
		}
		if (m_p_SocketStream != null) {
			m_p_SocketStream.disconnect();
			m_p_SocketStream = null;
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
				// Example: a 1280x720 frame asked for at 400x300 differs by 420 in height and 880
				// in width, so the width ratio 3.2 is used. log2 gives 1.68, which floors to 1, so
				// inSampleSize is 2.
				if ((p_Width > 0) && (p_Height > 0)) {
					Boolean useFirst = (Math.abs(opts.outHeight - p_Height) >= Math.abs(opts.outWidth - p_Width));
					double rest = Math.log((useFirst) ? opts.outHeight / (double)p_Height : opts.outWidth / (double)p_Width) / Math.log(2);
					opts.inSampleSize = (int) Math.pow(2, Math.floor(rest));
				}
				else {
					opts.inSampleSize = 2;
				}
			}
			opts.inJustDecodeBounds = false;
			opts.inTempStorage = new byte[m_Image.length];

			ret = BitmapFactory.decodeByteArray(m_Image, 0, m_Image.length, opts);
			// Each frame is decoded once; calls return null until run stores another.
			m_Image = null;
		}
		return(ret);
	}
	public Error.RET answer() {
		return (m_Ret);
	}
	public void setSocketStream(SocketStream p_SocketStream) {
		m_p_SocketStream = p_SocketStream;
	}
	/**
	 * If the thread never started or has already finished, no loop will close the stream, so it is
	 * closed here.
	 */
	public synchronized void stopCodec() {
		m_f_StopThread = true;
		if ((isAlive() == false)
				&& (m_p_SocketStream != null)) {
			m_p_SocketStream.disconnect();
			m_p_SocketStream = null;
		}
	}
	public void startCodec() {
		start();
	}
}
