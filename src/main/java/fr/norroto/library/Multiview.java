/*
 * Shows the cameras of the connected server as pages of thumbnails in a horizontal scroll view,
 * with a page indicator below, and updates each thumbnail as new images arrive. Loading runs as a
 * small state machine posted on a Handler. INIT builds the pages and scrolls to the current one.
 * INFLATE waits for layout, then picks the image size from the measured thumbnail width and the
 * box's image quality. SET_CAMERA marks the shown page's cameras eligible. Swipes, taps on the
 * page indicator and D-pad keys change pages, and swiping past the first or last page connects to
 * the neighbouring server row. The application reports errors, new images and a new box through
 * onApplicationChangeState, which shows dialogs, refreshes thumbnails or rebuilds the pages.
 */
package fr.norroto.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.norroto.library.device.Camera;
import fr.norroto.library.device.EbooBox;

import java.util.List;

/**
 * Registers itself as the application's listener in onResume, so state callbacks reach whichever
 * instance was resumed last. All view work and handler posts happen on the main thread.
 */
public class Multiview extends Activity implements ApplicationListener
{

    /**
     * Step that g7Runnable runs next. onCreate, and onConfigurationChanged when a box is present,
     * set it to INIT just before posting the runnable.
     */
    private LoadStep m_LoadStep;
      
    //image size
    private static final int QQVGA_X = 160;
    private static final int QQVGA_Y = 120;
    /**
     * Each X is read with the Y of the same name. The INFLATE step copies one such pair into
     * m_ThumbnailImageWidth and m_ThumbnailImageHeight.
     */
    private static final int QCIF_X = 176;
    private static final int QCIF_Y = 144;
    private static final int QVGA_X = 320;
    private static final int QVGA_Y = 240;
    private static final int SQCIF_X = 128;
    private static final int SQCIF_Y = 96;
    private static final int SSIF_X = 240;
    private static final int SSIF_Y = 180;
    private static final int CIF_X = 352;
    private static final int CIF_Y = 288;
    private static final int HVGA_X = 480;
    private static final int HVGA_Y = 360;
    private static final int WTV_X = 560;
    private static final int WTV_Y = 420;
    private static final int VGA_X = 640;
    private static final int VGA_Y = 480;
    private static final int SVGA_X = 800;
    private static final int SVGA_Y = 600;
    private static final int XGA_X = 1024;
    private static final int XGA_Y = 768;
    
    /**
     * Left at zero until the INFLATE step first sees a measured thumbnail. It is then copied into
     * each eligible camera by setEligibleCamera and onActivityResult.
     */
    private int m_ThumbnailImageWidth; //to compute image size to retrieve
    private int m_ThumbnailImageHeight;
    
    /**
     * Child 0 of m_ContentScroll is an invisible page. The real pages are children 1 to
     * m_NumberOfPages, and one more invisible page follows them. m_CurrentPage therefore stays
     * between 1 and m_NumberOfPages whenever there is at least one page, and the page control is
     * always given m_CurrentPage minus this offset, counting from 0.
     */
    private static final int FIRST_PAGE_INDEX_OFFSET = 1;  //as we prepend an extra page to the page array 
    
    private DatabaseAdapter m_DbHelper;
    private Application m_p_Application;
    private EbooBox m_p_EbooBox;
    /**
     * Set just before connectEbooServer is called. It is cleared by the CONNECT callback, by
     * cancelConnection and by the OK button of createAlertDialog dialogs. While it is set, each
     * state callback dismisses the progress dialog, and network errors are shown as server
     * unreachable or no network instead of connection lost.
     */
    boolean m_f_ConnectingAnotherServer;
    
    //To connect an other server
    private Cursor m_EbooServerCursor;
    /**
     * Intent extra key for the row index in the server cursor. onCreate reads it with a default of
     * 0, and the camera list menu passes it on to CameraList.
     */
    public static final String EBOO_SERVER_CURSOR_POSITION = "eboo_server_cursor_position";
    /**
     * Row of the connected server in m_EbooServerCursor. A swipe past either end moves it by one,
     * always staying within 0 and the cursor count minus one.
     */
    private int m_EbooServerCursorPosition;
    
    private int m_NumberOfItems;
    /**
     * Ceiling of the camera count over the per-page count. For example, with 4 per page, 10
     * cameras give 3 pages and 0 cameras give 0 pages.
     */
    private int m_NumberOfPages;
    /**
     * Child index of the shown page in m_ContentScroll, counting from FIRST_PAGE_INDEX_OFFSET.
     */
    private int m_CurrentPage;
    
    /**
     * Last orientation seen. onConfigurationChanged compares against it so that only a real
     * rotation rebuilds the pages.
     */
    private int m_Orientation;
    
    public static final int CAMERA_LIST = Menu.FIRST;
    /**
     * Used only as the request code when starting Display, and checked in onActivityResult; it is
     * never added as a menu item.
     */
    public static final int DISPLAY = Menu.FIRST+1;
    
    /**
     * Written only by displayBars and hideBars. The single-tap handler reads it to decide whether
     * to show or hide the bars.
     */
    boolean m_f_BarsHidden;
    /**
     * In milliseconds.
     */
    private static final int AUTO_HIDE_BAR_DELAY = 5000;
    
    private LinearLayout m_ContentScroll;
    private HorizontalScrollView m_HorizontalScroll;
    private PageControlView m_PageControlView;
    private TextView m_Title;
    
    //Dialogs
    static final int CONNECTION_LOST_DIALOG = 0;
    /**
     * Dialog ids passed to showDialog and removeDialog and built in onCreateDialog.
     */
    static final int PROGRESS_CONNECTION_DIALOG = 1;
    static final int IDENTIFICATION_DIALOG = 2;
    static final int NO_CAMERA_DIALOG = 3;
    static final int SERVER_NOT_REACHABLE_DIALOG = 4;
    static final int NO_NETWORK_DIALOG = 5;
    static final int INCOMPATIBLE_APPLICATION_DIALOG = 6;
    
    
    /**
     * Finishes this activity when a broadcast with the action "finish" arrives. It is registered
     * in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver m_FinishReceiver;

    /**
     * Created in onCreate on the main thread. It carries the load steps, the scroll retries and
     * the delayed bar hiding, and all of these are removed in onDestroy.
     */
    private Handler m_Handler;
    private GestureDetector m_GestureDetector;
    
    /**
     * Start point and latest move point of a drag on the scroll view. ACTION_UP uses only the
     * difference of their x values.
     */
    private Point m_Pt1;
    private Point m_Pt2;
    
    /**
     * Runs one load step per handler turn. INIT and INFLATE repost the runnable, so each following
     * step runs only after the layout work queued before it. SET_CAMERA does not repost, which
     * ends the sequence.
     */
    private Runnable g7Runnable = new Runnable () 
    {
        @Override
        public void run() 
        {
            switch (m_LoadStep) 
            {
                case INIT:
                {
                    // Load the thumbnails pages
                    loadPages();
                      
                    // Set the scroll view with the current page
                    m_PageControlView.setM_NumberOfPages(m_NumberOfPages);
                    // The page control counts from 0, so the offset of the hidden first page is
                    // removed.
                    m_PageControlView.setM_CurrentPage(m_CurrentPage - FIRST_PAGE_INDEX_OFFSET);
                    scrollToPage(m_CurrentPage);
                    
                    // Reposting instead of going straight on gives the newly added pages a layout
                    // pass before INFLATE measures them.
                    m_LoadStep = LoadStep.INFLATE;
                    m_Handler.post(this);
                    break;
                }
                case INFLATE:
                {
                  // Give time to layout inflater to acheave its job
                  ThumbnailPage thumbnailPage = (ThumbnailPage)m_ContentScroll.getChildAt(FIRST_PAGE_INDEX_OFFSET); // first displayed page, index 0 is a hidden page
                  // Only the first thumbnail of the first real page is measured, and its width
                  // alone decides the image size requested for every camera.
                  FrameLayout thumbnail = thumbnailPage.getM_ThumbnailArray().get(0);
                  // If the width or height is still 0, the step stays INFLATE and the post below
                  // runs it again. The step repeats on every handler turn until layout has
                  // measured the thumbnail.
                  int width = thumbnail.getMeasuredWidth();
                  int height = thumbnail.getMeasuredHeight();
                  
                  if (width != 0 && height != 0) // not measured yet while the layout is pending
                  {
                      // Compute the thumbnails size
                      if (width < CIF_X) // 176 x 144
                      { 
                          // Below CIF_X (352 px), a quality up to 25 asks for QCIF and any higher
                          // quality asks for CIF. In every width tier, a quality of 25 or less
                          // gives QCIF.
                          if (m_p_EbooBox.getM_ImageQuality() <= 25) 
                          {
                              m_ThumbnailImageWidth = QCIF_X; 
                              m_ThumbnailImageHeight = QCIF_Y; 
                          }
                          else 
                          { 
                              m_ThumbnailImageWidth = CIF_X; 
                              m_ThumbnailImageHeight = CIF_Y;  
                          }
                      } 
                      else if (width < HVGA_X) // 352 x 288
                      { 
                          // Second tier, for widths from 352 up to 479. For example, a 400 px
                          // thumbnail with quality 60 is not below 352, is below 480 and is above
                          // 50, so 480x360 is requested.
                          if (m_p_EbooBox.getM_ImageQuality() <= 25) 
                          {
                              m_ThumbnailImageWidth = QCIF_X;  
                              m_ThumbnailImageHeight = QCIF_Y;
                          }
                          else if (m_p_EbooBox.getM_ImageQuality() <= 50) 
                          {
                              m_ThumbnailImageWidth = CIF_X; 
                              m_ThumbnailImageHeight = CIF_Y; 
                          }
                          else 
                          { 
                              m_ThumbnailImageWidth = HVGA_X; 
                              m_ThumbnailImageHeight = HVGA_Y; 
                          }
                      } 
                      else if (width < WTV_X) // 480 x 360 
                      { 
                          // Third tier, for widths from 480 up to 559. A quality above 50 asks for
                          // 560x420.
                          if (m_p_EbooBox.getM_ImageQuality() <= 25) 
                          {
                              m_ThumbnailImageWidth = QCIF_X;  
                              m_ThumbnailImageHeight = QCIF_Y; 
                          }
                          else if (m_p_EbooBox.getM_ImageQuality() <= 50) 
                          {
                              m_ThumbnailImageWidth = CIF_X; 
                              m_ThumbnailImageHeight = CIF_Y;  
                          }
                          else 
                          { 
                              m_ThumbnailImageWidth = WTV_X; 
                              m_ThumbnailImageHeight = WTV_Y; 
                          }
                      } 
                      else if (width < VGA_X) // 560 x 420
                      { 
                          // Fourth tier, for widths from 560 up to 639. A quality above 50 asks
                          // for 640x480.
                          if (m_p_EbooBox.getM_ImageQuality() <= 25) 
                          {
                              m_ThumbnailImageWidth = QCIF_X;  
                              m_ThumbnailImageHeight = QCIF_Y; 
                          }
                          else if (m_p_EbooBox.getM_ImageQuality() <= 50) 
                          {
                              m_ThumbnailImageWidth = CIF_X; 
                              m_ThumbnailImageHeight = CIF_Y; 
                          }
                          else 
                          { 
                              m_ThumbnailImageWidth = VGA_X; 
                              m_ThumbnailImageHeight = VGA_Y; 
                          }
                      } 
                      else // 640 x 480
                      { 
                          // Widths of 640 and more are the only tier with a fourth band. A quality
                          // from 51 to 75 gives VGA, and a quality above 75 gives SVGA 800x600,
                          // the largest size used.
                          if (m_p_EbooBox.getM_ImageQuality() <= 25) 
                          {
                              m_ThumbnailImageWidth = QCIF_X; 
                              m_ThumbnailImageHeight = QCIF_Y; 
                          }
                          else if (m_p_EbooBox.getM_ImageQuality() <= 50) 
                          {
                                  m_ThumbnailImageWidth = CIF_X; 
                                  m_ThumbnailImageHeight = CIF_Y; 
                          }
                          else if (m_p_EbooBox.getM_ImageQuality() <= 75) 
                          {
                              m_ThumbnailImageWidth = VGA_X; 
                              m_ThumbnailImageHeight = VGA_Y;
                          }
                          else 
                          { 
                              m_ThumbnailImageWidth = SVGA_X; 
                              m_ThumbnailImageHeight = SVGA_Y;
                          }
                      } 

                      // The step advances only inside the measured branch, so SET_CAMERA always
                      // runs with a size already chosen.
                      m_LoadStep = LoadStep.SET_CAMERA;
                  }
                  
                  m_Handler.post(this);
                  break;
                }
                case SET_CAMERA:
                {
                    // setEligibleCamera runs first, so the cameras already carry their eligibility
                    // and thumbnail size when the application call below is made.
                    setEligibleCamera();
                    m_p_Application.multiviewG7();
                    break;
                }
                default :
                {
                }
            }
        }
    };
    
    /**
     * Posted with AUTO_HIDE_BAR_DELAY by displayBars and removed there before each new post. It
     * hides the bars with animation.
     */
    private Runnable hideBarsRunnable = new Runnable ()
    {
        @Override
        public void run()
        {
            hideBars(true);
        }
    };
    
    // dialogs listeners
    DialogInterface.OnClickListener emptyListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface p_Dialog, int p_iWhichButton)
        {
        	// OK button of every dialog built by createAlertDialog. It clears the connecting flag
        	// and closes the activity.
        	m_f_ConnectingAnotherServer = false;
        	finish();
        }
    };
    
    /**
     * The OK button and a cancel of the connection-lost dialog, for example by Back, both end in
     * connectionLost, so the activity closes either way.
     */
    DialogInterface.OnClickListener connectionLostClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog,int which)
        {
            connectionLost();
        }
    };
    
    DialogInterface.OnCancelListener connectionLostCancelListener = new DialogInterface.OnCancelListener()
    {
        public void onCancel(DialogInterface p_Dialog)
        {
            connectionLost();
        }
    };
    
    /**
     * The Cancel button and a cancel of the progress dialog both go through cancelConnection.
     */
    DialogInterface.OnClickListener cancelConnectionClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog,int which)
        {
            cancelConnection();
        }
    };
    
    DialogInterface.OnCancelListener cancelConnectionCancelListener = new DialogInterface.OnCancelListener()
    {
        public void onCancel(DialogInterface p_Dialog)
        {
            cancelConnection();
        }
    };   
   
    /**
     * Shared by the scroll view and the page control and dispatched on the view's type. Returning
     * false hands the event on to the view's own handling.
     */
    View.OnTouchListener onTouchListener = new View.OnTouchListener() 
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) 
        {
            float x = event.getX();
            float y = event.getY();
               
            if (v instanceof HorizontalScrollView) // scrollview
            {
                // The gesture detector sees every event first. When it reports the event as
                // handled, the drag tracking below is skipped and false is returned.
                if (!m_GestureDetector.onTouchEvent(event))
                {
                    switch (event.getAction() )
                    {
                        case MotionEvent.ACTION_DOWN:
                            // Both points are reset on down, so a tap with no move gives a delta
                            // of 0 and does not change the page.
                            m_Pt1 = new Point( (int)x, (int)y );
                            m_Pt2 = new Point( (int)x, (int)y );
                            break;
                        
                        case MotionEvent.ACTION_MOVE:
                            m_Pt2 = new Point( (int)x, (int)y );
                            break;
                        
                        case MotionEvent.ACTION_UP:
                          boolean f_HasScrolled = false;
                          int targetServerIndex = m_EbooServerCursorPosition;
                          Cursor ebooBoxCursor = m_EbooServerCursor;
                          int ebooBoxCount = ebooBoxCursor.getCount();
                          int delta = m_Pt2.x - m_Pt1.x; // UN-USED y 
                          // A drag changes page only when it is longer than half the page
                          // control's width. For example, with a width of 480, a drag of -300 px
                          // goes to the next page, while -200 px only snaps back to the current
                          // page below.
                          if (Math.abs(delta) > (m_PageControlView.getWidth() / 2))
                          {
                              // A leftward drag moves forward. On the last page incCurrentPage
                              // returns false, and if a further server row exists the device is
                              // reset and that server is connected instead.
                              if (delta < 0)
                              {
                                  f_HasScrolled = incCurrentPage();
                                  if (!f_HasScrolled)
                                  {
                                      if (targetServerIndex < (ebooBoxCount - 1))
                                      {
                                          m_p_Application.resetDevice();
                                          // The box stays null until the CONNECT callback supplies
                                          // the new one. onConfigurationChanged checks for that.
                                          m_p_EbooBox = null;

                                          targetServerIndex++;
                                          m_EbooServerCursorPosition = targetServerIndex;
                                          connectAnotherServer(targetServerIndex);
                                      }
                                  }
                              }
                              else
                              {
                                  f_HasScrolled = decCurrentPage();
                                  if (!f_HasScrolled)
                                  {
                                      // On the first page a rightward drag goes back to the
                                      // previous server row, if there is one.
                                      if (targetServerIndex > 0)
                                      {
                                          m_p_Application.resetDevice();
                                          m_p_EbooBox = null;

                                          targetServerIndex--;
                                          m_EbooServerCursorPosition = targetServerIndex;
                                          connectAnotherServer(targetServerIndex);
                                      }
                                  }
                              }
                          }
                          // The scroll view is snapped to the current page on every release, since
                          // the drag may have left it partway. Returning true keeps the scroll
                          // view from handling the release itself.
                          m_PageControlView.setM_CurrentPage(m_CurrentPage - FIRST_PAGE_INDEX_OFFSET);
                          scrollToPage(m_CurrentPage);
                          return true;
                        
                        default:
                            break;
                   }
                }
            }
            else if (v instanceof PageControlView)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_UP:
                        // A release on the right half of the page control goes forward and one on
                        // the left half goes back. At either end the page does not change and the
                        // view only snaps back. No server switch happens from here.
                        if (x > (m_PageControlView.getWidth() / 2))
                        {
                            incCurrentPage();
                        }
                        else
                        {
                            decCurrentPage();
                        }
                        m_PageControlView.setM_CurrentPage(m_CurrentPage - FIRST_PAGE_INDEX_OFFSET);
                        scrollToPage(m_CurrentPage);
                        return true;
                    default:
                        break;
                }
            }
            return false;
        }
    };
    
    /**
     * D-pad left and right on the scroll view are consumed on both down and up, but the page moves
     * only on up, so one press moves exactly one page. These keys never switch servers.
     */
    View.OnKeyListener onKeyListener = new View.OnKeyListener() 
    {
        @Override
        public boolean onKey( View v, int keyCode, KeyEvent event ) 
        {
            if (v instanceof HorizontalScrollView) // scrollview
            {
                if ( keyCode == KeyEvent.KEYCODE_DPAD_LEFT ) 
                {
                    switch( event.getAction() )
                    {
                        case KeyEvent.ACTION_UP:
                            decCurrentPage();
                            m_PageControlView.setM_CurrentPage(m_CurrentPage - FIRST_PAGE_INDEX_OFFSET);
                            scrollToPage(m_CurrentPage);
                            return true;
                        
                        default:
                            return true;
                    }
                }
                
                if( keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ) 
                {
                    switch( event.getAction() ) 
                    {
                        case KeyEvent.ACTION_UP:
                            incCurrentPage();
                            m_PageControlView.setM_CurrentPage(m_CurrentPage - FIRST_PAGE_INDEX_OFFSET);
                            scrollToPage(m_CurrentPage);
                            return true;
                        
                        default:
                            return true;
                    }
                }
            }
            return false;
        }
        
    };
    
    /**
     * Posted by scrollToPage when the scroll position has not yet reached its target. It reads
     * m_CurrentPage when it runs, so it follows any page change made in between.
     */
    private Runnable scrollToPageRunnable = new Runnable ()
    {
        public void run()
        {
            scrollToPage(m_CurrentPage);
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        /* Intent */
        final Intent intent = new Intent();
        // A result of OK with an empty intent is set at once, so every way this activity closes
        // reports RESULT_OK.
        setResult(Activity.RESULT_OK, intent);
        
        /* Application */
        m_p_Application = (Application) getApplication();
        m_p_EbooBox = m_p_Application.getM_p_EbooBox();
        m_DbHelper = m_p_Application.getM_DbModel();
        
        // Cursor
        m_EbooServerCursor = m_DbHelper.fetchAllDeviceForTable(DatabaseAdapter.EBOO_SERVER_TABLE_ID);        
        
        // The activity takes charge of the server cursor's lifecycle.
        startManagingCursor(m_EbooServerCursor);
        
        // Start activity at position of camera's eboo server cursor that has been connected
        m_EbooServerCursorPosition = getIntent().getIntExtra(EBOO_SERVER_CURSOR_POSITION, 0);
        
        // Places the cursor on the row passed by the launching activity, or on row 0 when the
        // extra is absent.
        m_EbooServerCursor.moveToPosition(m_EbooServerCursorPosition);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
       
        // Both requestFeature calls come before setContentView, which Android requires for window
        // features.
        if (isActionBarSupported())
        {
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            setTitle(R.string.multiview_title);
        }
        else
    	{
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        
        setContentView(R.layout.multiview);
        
        // Store the actual orientation i.e. Portrait or Landscape 
        m_Orientation = getResources().getConfiguration().orientation;
        
        /* Receiver */
        m_FinishReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Multiview.this.finish();
            }
        };
        
        // Only broadcasts with the action "finish" reach m_FinishReceiver.
        IntentFilter filter = new IntentFilter("finish");
        registerReceiver(m_FinishReceiver, filter);
    
        /* Find views */
        findViews();
        
        /* Initialize scrollview pages */
        m_NumberOfItems = m_p_EbooBox.getM_CameraList().size();
        // Same page count as in resetScrollView; see m_NumberOfPages.
        m_NumberOfPages = (int) Math.ceil((float) m_NumberOfItems / ThumbnailPage.NB_THUMBNAILS_PER_PAGE);
        // Starts on the first real page, child 1.
        m_CurrentPage = FIRST_PAGE_INDEX_OFFSET;
        
        /* Title */
        m_Title.setText(R.string.multiview_title);
        
        /* Handler */
        m_Handler = new Handler();
        // GestureListener handles single taps (toggling the bars) and double taps (opening a
        // camera).
        m_GestureDetector = new GestureDetector(this, new GestureListener());
        
        /* Scroll view event listeners */
        m_HorizontalScroll.setOnTouchListener(onTouchListener);
        m_HorizontalScroll.setOnKeyListener(onKeyListener);
        
        m_HorizontalScroll.setHorizontalScrollBarEnabled(false);
        m_HorizontalScroll.setFadingEdgeLength(0);
        m_HorizontalScroll.setHorizontalFadingEdgeEnabled(false);
        
        /* Page control view event listener */
        m_PageControlView.setOnTouchListener(onTouchListener);
        
        /* Initialize load steps */
        m_LoadStep = LoadStep.INIT;
        // The first step runs on a later handler turn, after onCreate has returned.
        m_Handler.post(g7Runnable);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	// Page widths come from the display width, so a rotation rebuilds the pages through INIT
    	// while keeping m_CurrentPage.
    	if (m_Orientation != newConfig.orientation)
    	{
	    	// Notify the application of the rotation
	    	m_p_Application.rotation();
	    	
	    	// While another server is being connected there is no box; the pages are rebuilt
	    	// when it arrives.
	    	if (m_p_EbooBox != null)
	    	{
	    		m_LoadStep = LoadStep.INIT;
	    		m_Handler.post(g7Runnable);
	    	}
	    	m_Orientation = newConfig.orientation;
    	}
    	
    	super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onResume()
    {
    	// Set this instance in charge of receiving callbacks on camera's state
    	// changes
    	m_p_Application.setListener(this);
    	// Paired with decCounterFocus in onPause.
    	m_p_Application.incCounterFocus();
    	
        // Shows the bars at once, without animation, and schedules them to hide after the delay.
        displayBars(true, false, true);
    	
        super.onResume();
    } 
    
    @Override
    protected void onPause()
    {
    	m_p_Application.decCounterFocus();
    	
    	super.onPause();
    }
    
    @Override
    protected void onDestroy()
    {    
        // Unregisters the receiver registered in onCreate.
        unregisterReceiver(m_FinishReceiver);
        m_FinishReceiver = null;
        // Drops the queued load steps, scroll retries and bar hiding, then detaches every
        // thumbnail page before the activity goes away.
        m_Handler.removeCallbacksAndMessages(null);
        m_ContentScroll.removeAllViews();
        
    	super.onDestroy();
    }

    /**
     * Display or hide bars. If displaying with auto hide, bars are hidden after a delay of
     * AUTO_HIDE_BAR_DELAY ms.
     * 
     * @param isForceDisplayed Display bars if true, hide them otherwise.
     * @param animated Animate the bars if true.
     * @param autohide Hide the bars after the delay if true and bars are displayed.
     */
    private void displayBars(boolean isForceDisplayed, boolean animated, boolean autohide)
    {
        // When hiding, autohide is forced off. Any pending hide is removed first, so at most one
        // delayed hide is queued at a time.
        if (isForceDisplayed){
            displayBars(animated);
        } 
        else {
            autohide = false;
            hideBars(animated);
        }
        
        m_Handler.removeCallbacks(hideBarsRunnable);
        if (autohide){
            m_Handler.postDelayed(hideBarsRunnable, AUTO_HIDE_BAR_DELAY);
        }
    }
    
    private void displayBars(boolean animated)
    {
        // A zero duration applies the fade at once. On devices with an action bar, the action bar
        // is shown instead and the animation is not started.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        if (!animated)
        {
            animation.setDuration(0);
        }
        
        if (isActionBarSupported())
        {
            getActionBar().show();
            
        }
        else
        {
            m_Title.startAnimation(animation);
        }
        m_f_BarsHidden = false;
    }
    
    private void hideBars(boolean animated)
    {
        // Mirror of displayBars(boolean): the action bar is hidden when supported, otherwise the
        // title fades out.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        if (!animated)
        {
            animation.setDuration(0);
        }
        
        if (isActionBarSupported())
        {
            getActionBar().hide();
        }
        else
        {
            m_Title.startAnimation(animation);
        }
        m_f_BarsHidden = true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
    	// Add the camera list menu item to the menu
		menu.add(0, CAMERA_LIST, 0,R.string.menu_camera_list).setIcon(R.drawable.ic_menu_list);
		return true;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        switch (item.getItemId()) 
    	{
	    	case CAMERA_LIST:
	    	{
	    		// Opens CameraList on the current server row, clears the multiview setting in the
	    		// application and closes this activity.
	    		final Intent intent = new Intent(Multiview.this, CameraList.class);
	           	intent.putExtra(EBOO_SERVER_CURSOR_POSITION, m_EbooServerCursorPosition);
	    		startActivity(intent);
	    		
		    	/* Controller */
	    		m_p_Application.setM_SettingMultiview(false);
	    		
    			finish();
	            break;
	    	}
        }
        // Returns the parent's result even for the handled item.
        return super.onMenuItemSelected(featureId, item);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        final boolean handled;
        
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
			// Removes a queued load step before closing, so SET_CAMERA cannot run during shutdown.
			m_Handler.removeCallbacks(g7Runnable);
			finish();
        	handled = true;
        }
        else
        {
        	handled = super.onKeyDown(keyCode, event);
        }
        
        return handled;
    }
    
    /**
     * Find views.
     */
    private void findViews()
    {
    	m_Title = (TextView) findViewById(R.id.multiview_title);
    	m_HorizontalScroll = (HorizontalScrollView) findViewById(R.id.multiview_horizontal_scroll);
    	m_ContentScroll = (LinearLayout) findViewById(R.id.multiview_content_scroll);
    	m_PageControlView = (PageControlView) findViewById(R.id.multiview_page_control);
    }

    /**
     * Dialogs built here are kept per id by showDialog until removeDialog is called. The progress
     * dialog is removed in cancelConnection and in the state callback, so it is rebuilt on each
     * connection attempt.
     */
    @Override
    protected Dialog onCreateDialog(int id) 
    {
    	Dialog dialog = null;
    	
        switch(id) 
        {
            case CONNECTION_LOST_DIALOG:
                // Built from the bare builder, so its OK button goes to
                // connectionLostClickListener and not to emptyListener.
                dialog = createSimpleAlertDialog();
                ((AlertDialog)dialog).setMessage(getResources().getString(R.string.connection_lost));
                ((AlertDialog)dialog).setButton(DialogInterface.BUTTON_POSITIVE,getResources().getString(R.string.general_ok),connectionLostClickListener);
                ((AlertDialog)dialog).setOnCancelListener(connectionLostCancelListener);
                break;
                
            case PROGRESS_CONNECTION_DIALOG:
                // The positive button is labelled Cancel and abandons the connection.
                dialog = createProgressDialog();
                ((ProgressDialog)dialog).setMessage(getResources().getString(R.string.connection));
                ((ProgressDialog)dialog).setButton(DialogInterface.BUTTON_POSITIVE,getResources().getString(R.string.general_cancel),cancelConnectionClickListener);
                ((ProgressDialog)dialog).setOnCancelListener(cancelConnectionCancelListener);
                break;
                
            case IDENTIFICATION_DIALOG:
                // Every createAlertDialog dialog closes the activity on OK through emptyListener.
                dialog = createAlertDialog();
                dialog.setTitle(getResources().getString(R.string.access_denied));
                ((AlertDialog)dialog).setMessage(getResources().getString(R.string.check_login_password));
                break;
                
            case NO_CAMERA_DIALOG:
                dialog = createAlertDialog();
                dialog.setTitle(getResources().getString(R.string.no_camera));
                ((AlertDialog)dialog).setMessage(getResources().getString(R.string.check_server_settings));
                break;
                
            case SERVER_NOT_REACHABLE_DIALOG:
                dialog = createAlertDialog();
                dialog.setTitle(getResources().getString(R.string.server_unreachable));
                ((AlertDialog)dialog).setMessage(getResources().getString(R.string.check_server_settings_connectivity));
                break;
                
            case NO_NETWORK_DIALOG :
                dialog = createAlertDialog();
                dialog.setTitle(getResources().getString(R.string.network_not_found));
                ((AlertDialog)dialog).setMessage(getResources().getString(R.string.connect_via_wifi_cellular));
                break;
                
            case INCOMPATIBLE_APPLICATION_DIALOG:
                dialog = createAlertDialog();
                dialog.setTitle(getResources().getString(R.string.access_denied));
                ((AlertDialog)dialog).setMessage(getResources().getString(R.string.check_server_compatibility));
                break;
                
            // Unknown ids yield null.
            default:
                break;
        }
        
        return dialog;
    }
    
    /**
     * Basic alert dialog; message and button are set by the caller.
     */
    private Dialog createSimpleAlertDialog()
    {
    	final AlertDialog.Builder builder = new AlertDialog.Builder(this);    
    	
    	return builder.create();
    }
    
    /**
     * Basic progress dialog; message and button are set by the caller.
     */
    private Dialog createProgressDialog()
    {
        final ProgressDialog p = new ProgressDialog(this);
        p.setProgress(0);
        
        return p;
    }
    
    /**
     * Like a basic Alert dialog : title, message, an OK button and an alert icon.
     */
    private Dialog createAlertDialog()
    {
    	final AlertDialog.Builder builder = new AlertDialog.Builder(this); 
    	builder.setPositiveButton(getResources().getString(R.string.general_ok), emptyListener);
    	builder.setIcon(android.R.drawable.ic_dialog_alert);
    	
    	return builder.create();
    }

    
    private void connectionLost()
    {
    	// Closes through the finish override, which also stops the application's G7 call.
    	finish();
    }
    
    private void cancelConnection()
    {
        // Removing the dialog, rather than dismissing it, makes the next showDialog build a new
        // one.
        removeDialog(PROGRESS_CONNECTION_DIALOG);
        m_f_ConnectingAnotherServer = false;
        finish();
    }

    /**
     * Add thumbnail pages to content container
     */
    private void loadPages()
    {
        // Rebuilds every child page, m_NumberOfPages plus two in total. For example, 3 pages give
        // 5 children: children 0 and 4 are invisible and children 1 to 3 hold cameras.
        final android.view.Display display = getWindowManager().getDefaultDisplay();
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        m_ContentScroll.removeAllViews();
        for (int i=0; i<m_NumberOfPages + FIRST_PAGE_INDEX_OFFSET + 1; i++)
        {
            // Get layout param
            ThumbnailPage thumbnailPage = (ThumbnailPage) inflater.inflate(R.layout.thumbnail_page, m_ContentScroll, false);
            // Each page is as wide as the display, so exactly one page fills the screen.
            thumbnailPage.getLayoutParams().width = display.getWidth();
            
            // These are the pages that will not be displayed.
            if ((i == 0) || (i == m_NumberOfPages + FIRST_PAGE_INDEX_OFFSET)) 
            {
                thumbnailPage.setVisibility(View.INVISIBLE);
            }
            else 
            {   
                // Populate page with cameras until all thumbnails are filled.  The
                // number of thumbnails in the last page may be less than the total filled.
                List<FrameLayout> thumbnails = thumbnailPage.getM_ThumbnailArray();
                for (int j=0; j<thumbnails.size(); j++) 
                {
                    // Camera index of slot j on page i. For example, i = 2 with 4 slots per page
                    // and j = 1 gives (1 * 4) + 1 = 5.
                    int index = ((i - FIRST_PAGE_INDEX_OFFSET) * thumbnails.size()) + j;
                    FrameLayout thumbnail = thumbnails.get(j);
                    
                    // If for page i, a camera is present add it otherwise block the
                    // thumbnail
                    if (index < m_NumberOfItems)
                    {
                        Camera camera = m_p_EbooBox.getM_CameraList().get(index);
                        TextView title = (TextView)thumbnail.findViewById(R.id.thumbnail_title);
                        title.setText(camera.getM_Name());
                        title.setBackgroundColor(this.getResources().getColor(R.color.thumbnail_title_background));
                    }
                    else 
                    {
                        // Slots past the last camera are hidden and disabled, so only the last
                        // page can have empty slots.
                        thumbnail.setVisibility(View.INVISIBLE); 
                        thumbnail.setEnabled(false);
                    }
                }    
            }

            // Add the view to the scroll view 
            m_ContentScroll.addView(thumbnailPage);
            thumbnailPage.invalidate(); // force redraw
        }
        // correct content width
        m_ContentScroll.getLayoutParams().width = (m_NumberOfPages + FIRST_PAGE_INDEX_OFFSET + 1) * display.getWidth();
        m_ContentScroll.invalidate(); // force redraw
    }

    /**
     * Connect an other server
     * @param position position of the eboo server in the server cursor
     */
    private void connectAnotherServer(int position)
    {
        // The progress dialog stays up until the next state callback removes it.
        showDialog(PROGRESS_CONNECTION_DIALOG);
        Cursor cursor = m_EbooServerCursor;
        cursor.moveToPosition(position);
        // Image quality and zoom sensitivity are read from the settings table on each call, so the
        // new connection uses their current values.
        Cursor settingQualityCursor = m_DbHelper.fetchSetting("quality");
        short imageQuality = settingQualityCursor.getShort(settingQualityCursor.getColumnIndexOrThrow("value"));
        settingQualityCursor.close();
        Cursor settingZoomSensitivityCursor = m_DbHelper.fetchSetting("zoom_sensitivity");
        short zoomSensitivity = settingZoomSensitivityCursor.getShort(settingZoomSensitivityCursor.getColumnIndexOrThrow("value"));
        settingZoomSensitivityCursor.close();
        
        // Get the EbooServer settings(get the ip_address, port, loopback address and
        // port loopback)
        String host = cursor.getString(cursor.getColumnIndexOrThrow("ip_address"));
        String port = cursor.getString(cursor.getColumnIndexOrThrow("port"));
        String loopback = cursor.getString(cursor.getColumnIndexOrThrow("ip_loopback"));
        String portLoopback = cursor.getString(cursor.getColumnIndexOrThrow("port_loopback"));
        String login = cursor.getString(cursor.getColumnIndexOrThrow("login"));
        String password = cursor.getString(cursor.getColumnIndexOrThrow("password"));
        
        // Set before connecting, so any callback from this attempt is reported as a failure to
        // reach the new server.
        m_f_ConnectingAnotherServer = true;
    
        // Connect with database stuff
        m_p_Application.connectEbooServer(cursor.getInt(cursor.getColumnIndexOrThrow("_id")), host, port, loopback, portLoopback, login, password, imageQuality, zoomSensitivity); 
    }
    
    private boolean incCurrentPage()
    {
        boolean ret = false;
        // Stops at the last real page and returns false there, which lets the drag handler switch
        // to the next server instead. setM_CurrentPage also updates eligibility and notifies the
        // application.
        if (m_CurrentPage < m_NumberOfPages)
        {
            setM_CurrentPage(m_CurrentPage + 1);
            ret = true;
        }
        return ret;
    }
    
    private boolean decCurrentPage()
    {
        boolean ret = false;
        // Stops at the first real page, child 1, and returns false there, which lets the drag
        // handler switch to the previous server.
        if (m_CurrentPage > FIRST_PAGE_INDEX_OFFSET)
        {
            setM_CurrentPage(m_CurrentPage - 1);
            ret = true;
        }
        return ret;
    }
    
    private void scrollToPage(int page)
    {
        // The page width is the content width divided by the child count, and page is a child
        // index. For example, 2400 px over 5 children gives 480, so page 2 scrolls to x = 960.
        final float pagesCount = m_ContentScroll.getChildCount();
        final float pageLengthInPx = m_ContentScroll.getLayoutParams().width / pagesCount; 
        final int scrollX = (int) (page * pageLengthInPx);
        
        m_HorizontalScroll.smoothScrollTo(scrollX, 0);

        // Sometime smoothScrollTo() does not scroll.
        if (m_HorizontalScroll.getScrollX() != scrollX)
        {
            // When the scroll position does not match yet, the runnable calls this method again on
            // a later turn. This repeats until getScrollX equals the target.
            m_Handler.post(scrollToPageRunnable);
        }
    }
    
    /**
     * First clears every camera's eligibility, then walks the real pages. Only the cameras on the
     * current page become eligible, each given the chosen thumbnail size. Pages within one of the
     * current page keep their images, and pages farther away are emptied and show their progress
     * bars.
     */
    private void setEligibleCamera()
    {
        // disable all eligible cameras
        for (int i=0; i<m_p_EbooBox.getM_CameraList().size(); i++)
        {
            Camera camera = m_p_EbooBox.getM_CameraList().get(i);
            camera.setM_f_Eligible(false);
        }
        
        // Set the cameras of the displayed page eligible and clear the pages
        // outside the three pages around it.
        for (int i=FIRST_PAGE_INDEX_OFFSET; i<m_NumberOfPages+FIRST_PAGE_INDEX_OFFSET; i++)
        {
            ThumbnailPage thumbnailPage = (ThumbnailPage) m_ContentScroll.getChildAt(i);
            List<FrameLayout> thumbnails = thumbnailPage.getM_ThumbnailArray();
            final int nbThumbnails = thumbnailPage.getThumbnailCount();

            // For example, with 5 pages on page 3, pages 1 and 5 are emptied. On page 1, pages 3
            // and 4 are emptied but page 5 is kept. On the last page, page 1 is kept.
            if ((i < m_CurrentPage-1) || (i>m_CurrentPage+1)) 
            {
                if (!((m_CurrentPage == FIRST_PAGE_INDEX_OFFSET) && (i == m_NumberOfPages)))
                {
                    if (!((m_CurrentPage == m_NumberOfPages) && (i == FIRST_PAGE_INDEX_OFFSET)))
                    {
                        for (int ii=0; ii<nbThumbnails; ii++) 
                        {
                            FrameLayout thumbnail = thumbnails.get(ii);
                            ImageView image = (ImageView) thumbnail.findViewById(R.id.thumbnail_image);
                            image.setImageBitmap(null);  // image empty
                            image.setBackgroundColor(this.getResources().getColor(R.color.thumbnail_empty));
                            ProgressBar progress = (ProgressBar) thumbnail.findViewById(R.id.thumbnail_progress_bar);
                            progress.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } 
            else 
            {
                if (i==m_CurrentPage)
                {
                    for (int ii=0; ii<nbThumbnails; ii++) 
                    {
                        // Slots past the last camera are skipped, so no index beyond the list is
                        // read.
                        int index = ((i-FIRST_PAGE_INDEX_OFFSET) * nbThumbnails) + ii;
                        if (index < m_NumberOfItems)
                        {
                            Camera camera = m_p_EbooBox.getM_CameraList().get(index);
                            camera.setM_Width((short) m_ThumbnailImageWidth);
                            camera.setM_Height((short) m_ThumbnailImageHeight);
                            camera.setM_f_Eligible(true);
                        }
                    }
                }
            }
        }
    }
    
    private void doubleTap(MotionEvent e)
    {
        // Maps the tap inside the visible part of the scroll view to a grid cell on the current
        // page. For example, a 480x320 view with 2 per row and 2 per column, tapped at (300,100),
        // gives x = 1 and y = 0, so cell 1. On page 2, with 4 per page, that is camera 5.
        Rect r = new Rect();
        m_HorizontalScroll.getLocalVisibleRect(r);
        ThumbnailPage thumbnailPage = (ThumbnailPage) m_ContentScroll.getChildAt(m_CurrentPage);

        float width = r.width();
        float height = r.height();
        int nbThumbnailPerRow = thumbnailPage.getThumbnailCountPerRow();
        int nbThumbnailPerColumn = thumbnailPage.getThumbnailCountPerColumn();
        
        int x = (int) (e.getX() * nbThumbnailPerRow / width);
        int y = (int) (e.getY() * nbThumbnailPerColumn / height);
        
        final int thumbnailTouchIndex = y * nbThumbnailPerRow + x;
        int cameraIndex = thumbnailTouchIndex + (m_CurrentPage - FIRST_PAGE_INDEX_OFFSET) * thumbnailPage.getThumbnailCount();
        
        // Taps on empty slots do nothing.
        if (cameraIndex < m_NumberOfItems)
        {
            Camera camera = m_p_EbooBox.getM_CameraList().get(cameraIndex);
            m_p_Application.setM_p_Camera(camera);
        
            // The application's G7 call is stopped before Display opens. onActivityResult restores
            // the thumbnail size and calls multiviewG7 again.
            m_p_Application.stopG7();
            final Intent intent = new Intent(this, Display.class);
            startActivityForResult(intent, DISPLAY);
        }
    }

    /********************** * ApplicationListener methods***********************/
    /**
     * Notified by the Application when the state of the camera changes.
     * 
     */
    @Override
    public void onApplicationChangeState(int state, fr.norroto.library.error.Error.RET error) 
    {
        // Any callback during a connection attempt removes the progress dialog. The flag itself is
        // cleared only by CONNECT, cancelConnection or the OK button.
        if (m_f_ConnectingAnotherServer)
        {
            removeDialog(PROGRESS_CONNECTION_DIALOG);
        }
        
        switch(state) 
        {
            case Application.ERROR : // error
                switch(error) 
                {
                    case TIMEOUT :
                    case ERROR :
                    case CONNECTION_CLOSED :
                        // Timeouts and closed connections mean the new server could not be reached
                        // while connecting, and a lost connection otherwise.
                        if (m_f_ConnectingAnotherServer)
                        {
                            showDialog(SERVER_NOT_REACHABLE_DIALOG);
                        }
                        else
                        {
                            showDialog(CONNECTION_LOST_DIALOG);
                        }
                        break;
                        
                    case NO_DATA :
                        showDialog(NO_CAMERA_DIALOG);
                        break;
                       
                    case NO_NETWORK :
                        if (m_f_ConnectingAnotherServer)
                        {
                            showDialog(NO_NETWORK_DIALOG);
                        }
                        else
                        {
                            showDialog(CONNECTION_LOST_DIALOG);
                        }
                        break;
                        
                    case IDENTIFICATION_FAILED :
                        showDialog(IDENTIFICATION_DIALOG);
                        break;
                        
                    case INCOMPATIBLE_APPLICATION :
                        showDialog(INCOMPATIBLE_APPLICATION_DIALOG);  
                        break;
                        
                    default :
                        break;
                }
                break;
                
            // Only the current page is refreshed. A thumbnail changes only when its camera is
            // eligible, has a new image and that bitmap is not null. The progress bar is then
            // hidden.
            case Application.DISPLAY : // new images
            {
                ThumbnailPage thumbnailPage = (ThumbnailPage) m_ContentScroll.getChildAt(m_CurrentPage);
                List<FrameLayout> thumbnails = thumbnailPage.getM_ThumbnailArray();
                final int nbThumbnails = thumbnailPage.getThumbnailCount();
                
                for (int i=0; i<nbThumbnails; i++) 
                {
                    int index = ((m_CurrentPage - FIRST_PAGE_INDEX_OFFSET) * nbThumbnails) + i;
                    FrameLayout thumbnail = thumbnails.get(i);
                    
                    if (index < m_NumberOfItems)
                    {
                        Camera camera = m_p_EbooBox.getM_CameraList().get(index);
                        
                        if (camera.isM_f_Eligible() && camera.isM_f_NewImage()) 
                        {
                            Bitmap bitmap = camera.getM_ImageBitmap();
                            if (bitmap != null)
                            {
                                // Set image in the imageView
                                ImageView image = (ImageView) thumbnail.findViewById(R.id.thumbnail_image);
                                // The image view's drawing cache is dropped before the bitmap is
                                // swapped in.
                                image.destroyDrawingCache();
                                image.setImageBitmap(bitmap); // change the image view
                                image.setBackgroundColor(this.getResources().getColor(R.color.thumbnail_invisible));

                                // Hide progress bar
                                ProgressBar progress = (ProgressBar) thumbnail.findViewById(R.id.thumbnail_progress_bar);
                                progress.setVisibility(View.INVISIBLE);
                            }
                        } 
                    }
                }
                break;
            }
            // Takes the new box, rebuilds the pages from page 1, then marks eligibility and calls
            // multiviewG7 directly. The INFLATE step does not run here, so the thumbnail size from
            // the last measurement is reused.
            case Application.CONNECT : // eboo box changed
            {
                m_f_ConnectingAnotherServer = false;
                m_p_EbooBox = m_p_Application.getM_p_EbooBox();
                resetScrollView();
                setEligibleCamera();
                m_p_Application.multiviewG7();
                break;
            }

            default :
                break;
        }
    }
    
    /**
     * Re-init scroll view.
     */
    private void resetScrollView()
    {
        // Repeats onCreate's page count and the INIT step, but always returns to the first real
        // page.
        m_NumberOfItems = m_p_EbooBox.getM_CameraList().size();
        m_NumberOfPages = (int) Math.ceil((float) m_NumberOfItems / ThumbnailPage.NB_THUMBNAILS_PER_PAGE);
        m_CurrentPage = FIRST_PAGE_INDEX_OFFSET;
        loadPages();
        m_PageControlView.setM_NumberOfPages(m_NumberOfPages);
        m_PageControlView.setM_CurrentPage(m_CurrentPage - FIRST_PAGE_INDEX_OFFSET);
        scrollToPage(m_CurrentPage);
    }
    
    /**
     * @return current page in the scroll view
     * Begins at 1
     */
    public int getM_CurrentPage()
    {
        return m_CurrentPage;
    }
    
    /**
     * New current page.
     * @param currentPage New current page in the scroll view. Begins at 1.
     */
    public void setM_CurrentPage(int currentPage)
    {
        // A call with the current page does nothing, so eligibility is not recomputed and the
        // application is not notified again.
        if (currentPage != m_CurrentPage){
            m_CurrentPage = currentPage;
            setEligibleCamera();
            m_p_Application.page(); // notify the application of the page change
        }
    }

    private boolean isActionBarSupported()
    {
        // The action bar exists from HONEYCOMB on; older versions use the title view and fade
        // animations instead.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
    
    /**
     * Receives gestures from m_GestureDetector on the scroll view.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
    	@Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            // A single tap toggles the bars. When hidden, they are shown with animation and
            // auto-hide; when shown, they are hidden with animation.
            if (m_f_BarsHidden)
            {
                displayBars(true, true, true);
            }
            else
            {
                displayBars(false, true, false);
            }            
            return true;
        }
        
        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            doubleTap(e);
            return true;
        }
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // Flings are left unhandled, so the drag logic in onTouchListener decides the page.
            return false;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from Display, the selected camera gets the thumbnail size back before the multiview
        // G7 call resumes.
        if (requestCode == DISPLAY)
        {
            Camera camera = m_p_Application.getM_p_Camera();
            if (camera != null)
            {
                camera.setM_Width((short) m_ThumbnailImageWidth);
                camera.setM_Height((short) m_ThumbnailImageHeight);
            }
            m_p_Application.multiviewG7();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void finish()
    {
        // Every call to finish in this class comes through here, so the application's G7 call is
        // stopped whichever way the activity closes.
        m_p_Application.stopG7();
        super.finish();
    }
    
    /**
     * Steps of g7Runnable, in the order they run.
     */
    private enum LoadStep
    {
        INIT, INFLATE, SET_CAMERA
    }; 

}
