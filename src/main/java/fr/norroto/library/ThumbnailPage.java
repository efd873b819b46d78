package fr.norroto.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * @brief This class is a thumbnail list implementation.
 */
public class ThumbnailPage extends LinearLayout {

	/* ************************************************
	/* **************** Attributes ******************
	/* ************************************************/

	/**
	 * thumbnail FrameLayout List
	 */
	private List<FrameLayout> m_ThumbnailArray;

	/**
	 * This field memorizes the number of thumbnails per page
	 */
	static public int NB_THUMBNAILS_PER_PAGE = 6;



	/* ************************************************
	/* **************** Methods *********************
	/* ************************************************/

	public ThumbnailPage(Context context) {
		super(context);
	}



	public ThumbnailPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}



	/**
	 * Getter for the thumbnail frame layout array
	 */
	public List<FrameLayout> getM_ThumbnailArray() {
		return m_ThumbnailArray;
	}



	/* (non-Javadoc)
	 * @see android.view.ViewGroup#onFinishInflate()
	 */
	@Override
	protected void onFinishInflate() {

		// Collect the thumbnail frames declared in the layout

		m_ThumbnailArray = new ArrayList<FrameLayout>();
		// The frames are looked up by id once inflation is done; an id missing from the layout
		// adds null. Six entries are added, matching NB_THUMBNAILS_PER_PAGE.
		m_ThumbnailArray.add( (FrameLayout)findViewById(R.id.thumbnail_0));
		m_ThumbnailArray.add( (FrameLayout)findViewById(R.id.thumbnail_1));
		m_ThumbnailArray.add( (FrameLayout)findViewById(R.id.thumbnail_2));
		m_ThumbnailArray.add( (FrameLayout)findViewById(R.id.thumbnail_3));
		m_ThumbnailArray.add( (FrameLayout)findViewById(R.id.thumbnail_4));
		m_ThumbnailArray.add( (FrameLayout)findViewById(R.id.thumbnail_5));
		
		super.onFinishInflate();
	}

	
	
	/**
	 * @return The number of Thumbnails in this layout
	 */
	public int getThumbnailCount() {
		// The list exists only after onFinishInflate, so this fails on a page built in code
		// without inflating a layout.
		return m_ThumbnailArray.size();
	}

	
	
	/**
	 * @return The number of Thumbnails in one row of this layout
	 */
	public int getThumbnailCountPerRow() {
		// Assumes the first child is a row ViewGroup holding the thumbnails. For 2 rows of 3, this
		// gives 3.
		return ( ( (ViewGroup)this.getChildAt(0) ).getChildCount() );
	}
	
	
	
	/**
	 * @return the number of rows of this layout
	 */
	public int getThumbnailCountPerColumn() {
		// Each direct child is one row. For 2 rows of 3, this gives 2, and 2 × 3 = 6 thumbnails.
		return ( this.getChildCount() );
	}

}
