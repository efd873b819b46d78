package fr.norroto.library.codec;

import android.graphics.Bitmap;

import fr.norroto.library.error.Error;

/**
 * Image source of a live camera, run in its own thread.
 */
public interface Codec {
	public void startCodec();
	public void stopCodec();
	public Error.RET answer();
	public Bitmap getImage(int p_Width, int p_Height);
}
