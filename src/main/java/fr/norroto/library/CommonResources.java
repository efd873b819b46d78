package fr.norroto.library;

import android.graphics.Bitmap;

/***********************************
 *	This class provide application wide ressources (like bitmaps)
 *
 */
public abstract class CommonResources
{
	/**
	 * Ressources
	 */
	public static enum RESSOURCES {ADVERT_BITMAP};
	
	/**
	 * Constructor
	 * Private
	 */
	private CommonResources()
	{
		// Static-only holder. The bitmap is null until set is called.
		m_advertBitmap = null;
	}
	
	/**
	 * Set
	 * All ressources mut have a case
	 * @param ressource
	 * 				ressources index
	 * @param object
	 * 				object for index
	 */
	public static void set(RESSOURCES ressource, Object object)
	{
		 switch(ressource)
		 {
		 case ADVERT_BITMAP:
			 // Any non-Bitmap object throws ClassCastException here. Null is accepted.
			 m_advertBitmap = (Bitmap)object;
		 	break;
		 }
	}
	
	/**
	 * Get
	 * All ressources mut have a case
	 * @param ressource
	 * 				ressources index
	 * @return object
	 * 				object for index
	 */
	public static Object get(RESSOURCES ressource)
	{
		// Returns null when nothing has been set.
		Bitmap bitmap = null;
		
		 switch(ressource)
		 {
		 case ADVERT_BITMAP:
			 bitmap = m_advertBitmap;
		 	break;
		 }
		 return bitmap;
	}

	/** Members **/
	private static Bitmap m_advertBitmap;
}
