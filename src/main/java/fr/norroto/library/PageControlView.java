/*
 * Draws a horizontally centred row of page dots, one per page, with the current page in white and
 * the others in dark gray. Nothing is drawn while there is one page or fewer. Dot radius and
 * spacing come from a dp-to-pixel table built once in the constructor from the display density.
 */
package fr.norroto.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class PageControlView extends View {	
   //---------------------------------------------------------------------------------------//
  // 	CONSTANT																		      //
 //---------------------------------------------------------------------------------------//
	private static final int SHOWN_PAGE_COLOR = Color.WHITE;
	private static final int HIDDEN_PAGE_COLOR = Color.argb(255, 77, 77, 77);
	private static final int PAGE_INDICATOR_RADIUS = 3; // dp
	private static final int SPACE_BETWEEN_PAGE_INDICATOR = 16; // dp
	
   //---------------------------------------------------------------------------------------//
  // 	MEMBERS																	              //
 //---------------------------------------------------------------------------------------//	
	private int m_NumberOfPages;
	private int m_CurrentPage;
	/**
	 * Pixel value for each dp from 0 to 254, truncated toward zero; only indices below 255 are
	 * valid.
	 */
	private int[] m_ScaleValue;
	private final float mScale;
	
   //---------------------------------------------------------------------------------------//
  // 	METHODS														  						  //
 //---------------------------------------------------------------------------------------//
	public PageControlView(Context context, AttributeSet attrs){
		super(context, attrs);	
		mScale = getResources().getDisplayMetrics().density;
		m_NumberOfPages = 1;
		m_CurrentPage = 0;
		m_ScaleValue = new int[255];
		for(int i=0; i<m_ScaleValue.length; i++){
			// Example: at density 1.5, entry 3 is 4 (4.5 truncated) and entry 16 is 24.
			m_ScaleValue[i] = (int) (i * mScale);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(m_NumberOfPages > 1){
			Paint paint = new Paint();
			paint.setColor(HIDDEN_PAGE_COLOR);
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			float x, y, x_begin;
			
			// x = center of the screen - half of the total width
			x = (getWidth() / 2) - ((m_NumberOfPages - 1) * m_ScaleValue[SPACE_BETWEEN_PAGE_INDICATOR]) / 2;
			y = getHeight() / 2;
			x_begin = x;
			for(int i=0; i<m_NumberOfPages; i++){
				x = x_begin + (i * m_ScaleValue[SPACE_BETWEEN_PAGE_INDICATOR]);
				canvas.drawCircle(x, y, m_ScaleValue[PAGE_INDICATOR_RADIUS], paint);
				// The current page's dot is redrawn in white over the gray one, then gray is
				// restored for the remaining dots. A current page outside 0 to pages - 1
				// highlights nothing.
				if(m_CurrentPage == i){
					int hiddenPageColor = paint.getColor();
					paint.setColor(SHOWN_PAGE_COLOR);
					canvas.drawCircle(x, y, m_ScaleValue[PAGE_INDICATOR_RADIUS], paint);
					paint.setColor(hiddenPageColor);
				}
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Touch events are consumed; the page control is not interactive
		return true;
	}
	
   //---------------------------------------------------------------------------------------//
  // 	GET & SET																       		  //
 //---------------------------------------------------------------------------------------//	
	public void setM_NumberOfPages(int m_NumberOfPages) {
		// Unlike setM_CurrentPage, this does not call invalidate, so the new count only shows on
		// the next redraw.
		this.m_NumberOfPages = m_NumberOfPages;
	}

	public int getM_NumberOfPages() {
		return m_NumberOfPages;
	}
	
	public int getM_CurrentPage(){
		return m_CurrentPage;
	}
	
	public void setM_CurrentPage(int p_page){
		m_CurrentPage = p_page;
		// invalidate schedules onDraw so that the new highlight appears.
		invalidate();
	}
}
