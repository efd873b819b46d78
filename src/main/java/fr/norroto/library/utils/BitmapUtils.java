package fr.norroto.library.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Utilities for the bitmaps generation
 */
public class BitmapUtils {
	
	// Constants
	public static final int DEFAULT_SIZE = -1;
	private static final int DEFAULT_ZOOM = 1;
	
	/**
	 * Scale the bitmap
	 * @param bitmap : Bitmap to scale
	 * @param viewWidth : View width
	 * @param viewHeight : View height
	 * @param panX : X pan 
	 * @param panY : Y pan
	 * @param zoomFactor : Zoom factor
	 * @return The new bitmap
	 */
	private static Bitmap scaledBitmap(Bitmap bitmap, int viewWidth,
			int viewHeight, float panX, float panY, float zoomFactor) {
		Bitmap returnedBitmap = null;

		// Check inputs
		if ((viewWidth > 0) && (viewHeight > 0) && bitmap != null) {
			// Ajustement zoomFactor for no error
			if (zoomFactor <= 0) {
				zoomFactor = 1;
			}
			
			try {
				// Create the new bitmap vith the good size
				returnedBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.RGB_565);
			} catch (OutOfMemoryError e) {
				// Free memory
				System.gc();
				return null;
			}

			int mBitmapWidth = bitmap.getWidth();
			int mBitmapHeight = bitmap.getHeight();

			if (mBitmapWidth > 0 && mBitmapHeight > 0) {
				Canvas canvas = new Canvas(returnedBitmap);
	
				// Determine Minimum zoomFactor
				float fMinZoomFactor = (float) mBitmapWidth / mBitmapHeight / ((float) viewWidth / viewHeight)
						* zoomFactor;
				float fMinZoomFactorWidth = viewWidth * fMinZoomFactor / mBitmapWidth;
				float fMinZoomFactorHeight = viewHeight * fMinZoomFactor / mBitmapHeight;
	
				Rect mRectSrc = new Rect();
				mRectSrc.left = (int) (mBitmapWidth * panX - viewWidth / (2.0f * fMinZoomFactorWidth));
				mRectSrc.top = (int) (mBitmapHeight * panY - viewHeight / (2.0f * fMinZoomFactorHeight));
				mRectSrc.right = (int) (mRectSrc.left + viewWidth / fMinZoomFactorWidth);
				mRectSrc.bottom = (int) (mRectSrc.top + viewHeight / fMinZoomFactorHeight);
	
				Rect mRectDst = new Rect();
				mRectDst.left = 0;
				mRectDst.top = 0;
				mRectDst.right = viewWidth;
				mRectDst.bottom = viewHeight;

				if (mRectSrc.left < 0) {
					mRectDst.left += -mRectSrc.left * fMinZoomFactorWidth;
					mRectSrc.left = 0;
				}
				
				if (mRectSrc.right > mBitmapWidth) {
					mRectDst.right -= (mRectSrc.right - mBitmapWidth) * fMinZoomFactorWidth;
					mRectSrc.right = mBitmapWidth;
				}
				
				if (mRectSrc.top < 0) {
					mRectDst.top += -mRectSrc.top * fMinZoomFactorHeight;
					mRectSrc.top = 0;
				}
				
				if (mRectSrc.bottom > mBitmapHeight) {
					mRectDst.bottom -= (mRectSrc.bottom - mBitmapHeight) * fMinZoomFactorHeight;
					mRectSrc.bottom = mBitmapHeight;
				}
	
				// Draw bitmap with setup
				Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
				canvas.drawBitmap(bitmap, mRectSrc, mRectDst, mPaint);
	
				// Recycle old bitmap
				bitmap.recycle();
			} else {
				// Source bitmap is empty
				returnedBitmap = null;
			}
		}
		
		// return returned bitmap
		return returnedBitmap;
	}
	
	/**
	 * Scale Bitmap in a view
	 * @param bitmap Bitmap to scale
	 * @param maxWidth Max View width
	 * @param maxHeight Max View height
	 * @return The new bitmap
	 */
	public static Bitmap scaledBitmap(Bitmap bitmap, int maxWidth, int maxHeight, float zoomFactor) {
		Bitmap mBitmap = bitmap;

		// Do not scale if view if bigger
		if ((bitmap.getWidth() >= maxWidth || bitmap.getHeight() >= maxHeight)) {
			mBitmap = scaledBitmap(bitmap, maxWidth, maxHeight, 0.5f, 0.5f, zoomFactor);
		}

		// Return bitmap
		return mBitmap;
	}

	/**
	 * Resize bitmap to for this dpi
	 * @param bm The bitmap to resize
	 * @param newHeight The new height
	 * @param newWidth The new width
	 * @return The new bitmap
	 */
	public static Bitmap resizeBitmap(Bitmap bm, int newHeight, int newWidth) {
		// Get size
		int width = bm.getWidth();
		int height = bm.getHeight();

		// Determine the scale
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();

		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		// RECREATE THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
		
		// Return the new bitmap
		return resizedBitmap;
	}

	/**
	 * Decode image according to destination dimensions to avoid having to load the full size bitmap into memory 
	 * @param data the byte array containing the discovery image
	 * @param offset the start index of the image in data
	 * @param length number of bytes forming the image
	 * @param destWidth destination width of the image, unavailable argument = -1
	 * @param destHeight destination height of the image, unavailable argument = -1
	 * @return decoded image, or null in case of failure
	 */
	public static Bitmap decodeByteArray(byte[] data, int offset, int length, int destWidth, int destHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		BitmapFactory.Options options = new BitmapFactory.Options();

		// Get only the image size
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		try {
			BitmapFactory.decodeByteArray(data, offset, length, options);
		} catch (OutOfMemoryError e) {
			// Free memory
			System.gc();
			return null;
		}

		// Get size of bitmap
		int nbPixels = options.outHeight * options.outWidth;
		final int bytesPerPixel = 2; // RBG_565 format = 2 bytes per pixel

		// Decode only if larger than 16K, otherwise the decoded image is larger than the encoded version
		if (nbPixels * bytesPerPixel >= 16 * 1024) {
			if ((destWidth == DEFAULT_SIZE) || (destHeight == DEFAULT_SIZE)) {
				// Unavailable dimension arguments => don't resize to avoid loosing information
				options.inSampleSize = 1;
			} else {
				// Calculate an inSampleSize (int) value so
				// displayed image dimensions are as close as possible to destWidth/destHeight without being
				// smaller. inSampleSize is kept to a power of 2.
				options.inSampleSize = 1;

				Boolean resizeAccordingToHeight = Math.abs(options.outHeight - destHeight) >= Math.abs(options.outWidth - destWidth);
				if (resizeAccordingToHeight) {
					options.inSampleSize *= Math.pow(2, Math.floor(Math.log(options.outHeight / destHeight) / Math.log(2))); // Resize according to desired height
				} else {
					options.inSampleSize *= Math.pow(2, Math.floor(Math.log(options.outWidth / destWidth) / Math.log(2))); // Resize according to desired width
				}
			}
		}

		// Shall be decoded - modify options accordingly
		options.inJustDecodeBounds = false;
		options.inTempStorage = new byte[length];
		Bitmap bmp = null;
		try {
			bmp = BitmapFactory.decodeByteArray(data, offset, length, options);
		} catch (OutOfMemoryError e) {
			// Free memory
			System.gc();
		}

		return bmp;
	}
}
