/*
 * Static helpers that turn pinch gestures into zoom values and keep zoom centers inside a square
 * space. Points passed in are changed in place. calculateZoom maps a scale factor to an integer
 * zoom level within bounds, calculateZoomPTZ maps it to a signed value capped at plus or minus
 * 1000, and calculateCenterZoom turns a view pixel into an offset from the view center.
 */
package fr.norroto.library.zoom;

import android.graphics.Point;

public class ZoomUtils {
	
	/**
	 * A scale factor outside this band always changes the zoom by at least one step.
	 */
	public static final float ZOOM_LIM_INF = 0.9f;
	public static final float ZOOM_LIM_SUP = 1.1f;

	public static void centerLimitPTZ(Point cPTZ, int spaceMAX) {
		int pMIN = 0;
		int pMAX = spaceMAX;
		if (cPTZ.x < pMIN) {
        	cPTZ.x = pMIN;
        } else if (cPTZ.x > pMAX) {
        	cPTZ.x = pMAX;
        }
        
        if (cPTZ.y < pMIN) {
        	cPTZ.y = pMIN;
        } else if (cPTZ.y > pMAX) {
        	cPTZ.y = pMAX;
        }
	}

	public static void centerLimit(Point c, int zoom, int spaceMAX) {
        // zoom must be non-zero; with spaceMAX 1000 and zoom 2, the center stays between 250 and
        // 750.
        int pMIN = spaceMAX / (2 * zoom);
        int pMAX = spaceMAX - pMIN;
        if (c.x < pMIN) {
                c.x = pMIN;
        } else if (c.x > pMAX) {
                c.x = pMAX;
        }
        if (c.y < pMIN) {
                c.y = pMIN;
        } else if (c.y > pMAX) {
                c.y = pMAX;
        }
	}

	/**
	 * c : decalage du point par rapport au centre de la vue, a l'echelle 1000 / zoom
	 */
	public static void calculateCenterZoom(Point c, Point center, int width, int height, float zoom) {
        // With width 800, center.x 600 and zoom 2: (600 - 400) / 800 = 0.25, times 500 gives 125.
        c.x = (int) ((center.x - (((float) width) / 2)) / width * (1000 / zoom));
        c.y = (int) ((center.y - (((float) height) / 2)) / height * (1000 / zoom));
	}

	public static int calculateZoom(int zoom, float motionZoom, short zoomMIN, short zoomMAX) {
        int inZoom = zoom;
        int outZoom = (int) (inZoom * motionZoom);
        
        // Truncation can leave small zooms unchanged: zoom 1 times 1.2 is still 1, so the step up
        // forces 2.
        if (outZoom == inZoom) {
        	if (motionZoom < ZOOM_LIM_INF) {
        		outZoom--;
        	} else if (motionZoom > ZOOM_LIM_SUP) {
        		outZoom++;
        	}
        }

        if (outZoom < zoomMIN) {
        	outZoom = zoomMIN;
        } else if (outZoom > zoomMAX) {
        	outZoom = zoomMAX;
        }

        return outZoom;
	}

	public static float calculateZoomPTZ(float motionZoom) {
        // Scale 2 gives 100, times 4 is 400; scale 0.5 gives about -499.5, times 4 is about -1998,
        // clamped to -1000.
        float outZoom = (motionZoom < 1.0f) ?
                        (motionZoom * 1000) / 0.999f - 1000 :
                        (motionZoom * 1000) / 20;
        outZoom *= 4;
        
        if (outZoom > 1000) {
        	outZoom = 1000;
        } else if (outZoom < -1000) {
        	outZoom = -1000;
        }

        return outZoom;
	}

}
