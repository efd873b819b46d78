/*
 * Shows one camera's image full screen, switches between real-time, calendar and VCR display modes
 * through a tab bar, and turns touches into pan, zoom or VCR-control actions. onCreate wires the
 * views and a shared zoom state, then posts g7Runnable, which waits until the image view is
 * measured, derives the requested image size from the camera quality, and only then calls the
 * application's singleViewG7. Touches go first to a GestureDetector for taps; the rest go to the
 * VCR strip, to multi-pointer pinch handling, or below API level 8 to a single-finger long-press
 * zoom, with m_Mode carrying the gesture state between events. The bars, the VCR strip and the
 * counter each keep a hidden flag and a delayed hide runnable on m_Handler, and the application
 * reports new images or errors back through onApplicationChangeState.
 */
package fr.norroto.library;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import fr.norroto.library.device.Camera;
import fr.norroto.library.device.Camera.DISPLAY_MODE;
import fr.norroto.library.device.Device;
import fr.norroto.library.utils.PointUtils;
import fr.norroto.library.vcr.VCRContext;
import fr.norroto.library.vcr.VCRContext.VCR_CONTROL;
import fr.norroto.library.zoom.BasicZoomControl;
import fr.norroto.library.zoom.ImageZoomView;

import java.util.Calendar;

/**
 * Registers itself as the application's listener on every resume, so state changes reach whichever
 * instance is in front; finish is overridden so every exit path calls the application's stopG7
 * first.
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
public class Display extends Activity implements ApplicationListener {
    /**
     * Sentinel for "no pointer tracked"; while it is set, ACTION_MOVE in the pinch branch is
     * ignored.
     */
    private static final int INVALID_POINTER_ID = -1;
    /**
     * Declaration order matters: hideVCR and onTouchEvent compare against VCR_CONTROL with
     * compareTo, so the constants after it mean a VCR gesture is under way and those before it
     * mean it is not; inserting a constant shifts this split.
     */
    public enum MODE {UNDEFINED, PAN, ZOOM, ZOOM_TRIG, VCR_CONTROL, VCR_BUTTON, VCR_BUTTON_DONE, VCR_SLIDE, VCR_SLIDE_DONE};
    /**
     * Carries the current gesture across successive touch events; most ACTION_UP paths reset it to
     * UNDEFINED.
     */
    private MODE m_Mode = MODE.UNDEFINED;
    
    private Application m_p_Application;
    private Camera m_p_Camera;
    
    /**
     * Id, not index, of the pointer whose position feeds m_Pt2 during pinch-branch moves; ids stay
     * stable while indices shift as fingers lift.
     */
    private int m_ActivePointerId = INVALID_POINTER_ID;
    /**
     * Finger spacing when the second pointer went down; newDist is refreshed on every ZOOM move,
     * and their ratio becomes the zoom factor when a pointer lifts.
     */
    private float oldDist;
    private float newDist;
    /**
     * m_Pt1 is where the gesture started and m_Pt2 the latest position; pan and long-press zoom
     * are both computed from these two points.
     */
    private Point m_Pt1;
    private Point m_Pt2;
    /**
     * Midpoint between the two fingers, used as the zoom centre in the pinch branch.
     */
    private Point m_FocusPt;
    /**
     * Vibration length in milliseconds, felt when a held finger arms long-press zoom.
     */
    private static final long VIBRATE_TIME = 50;
    
    private GestureDetector m_GestureDetector;
    
    private Vibrator mVibrator;
    /**
     * Posts mLongPressRunnable after the system long-press timeout; ACTION_UP or a pan start
     * removes it before it fires.
     */
    private Handler m_LongPressHandler;
    private int mLongPressTimeout;
    private int mScaledTouchSlop;
    /**
     * Fires only if the finger stayed within the touch slop for the whole timeout; it sets
     * ZOOM_TRIG so that the next move past the slop becomes ZOOM instead of PAN.
     */
    private final Runnable mLongPressRunnable = new Runnable() {
        public void run() {
            m_Mode = MODE.ZOOM_TRIG;
            mVibrator.vibrate(VIBRATE_TIME);
        }
    };
    
    /**
     * Delays in milliseconds: the bars hide after 5 s, the VCR strip and the counter after 16 s.
     */
    private static final int AUTO_HIDE_BAR_DELAY = 5000;
    private static final int AUTO_HIDE_VCR_DELAY = 16000;
    private static final int AUTO_HIDE_COUNTER_DELAY = 16000;
    
    private ImageZoomView m_ImageZoomView;
    private GraphicView m_GraphicView;
    private BasicZoomControl mZoomControl;
    
    private TextView m_Title;
    private TableLayout m_TabBarLayout;
    private ImageButton m_RealTimeTab;
    private ImageButton m_CalendarTab;
    private ImageButton m_VCRTab;
    
    private ProgressBar m_ProgressBar;

    /**
     * States of g7Runnable, visited in order INIT, INFLATE, RUN_G7_CONTROL.
     */
    private enum G7 {INIT, INFLATE, RUN_G7_CONTROL};
    private G7 m_G7;
    private Handler m_Handler;
    /**
     * Requested image size computed in g7Runnable; m_Orientation is the last orientation seen and
     * decides which side is the width.
     */
    private int m_Width;
    private int m_Height;
    private int m_Orientation;
    
    /**
     * Finishes this activity whenever a broadcast with action "finish" arrives; registered in
     * onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver m_FinishReceiver;
    
    /**
     * True when the matching overlay is hidden; the tap and touch handlers read these to decide
     * what a tap shows or hides.
     */
    boolean m_f_BarsHidden;
    boolean m_f_VCRHidden;
    boolean m_f_CounterHidden;

    /**
     * Derived sizes are VGA 640x480, CIF 320x240 and HD 1280x720; g7Runnable caps the longer image
     * side at the X value of the camera's quality band.
     */
    private static final int SVGA_X = 800;
    private static final int SVGA_Y = 600;
    private static final int VGA_X = SVGA_X * 4 / 5;
    private static final int VGA_Y = SVGA_Y * 4 / 5;
    private static final int CIF_X = VGA_X / 2;
    private static final int CIF_Y = VGA_Y / 2;
    private static final int HD_X = SVGA_X * 8 / 5;
    private static final int HD_Y = SVGA_Y * 6 / 5;
    
    /**
     * Ids passed to showDialog and resolved in onCreateDialog; PHOTO_NOT_SHOT_DIALOG is 1.
     */
    static final int CONNECTION_LOST_DIALOG = 0;
    static final int PHOTO_NOT_SHOT_DIALOG = CONNECTION_LOST_DIALOG + 1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The result is set first, so whichever path later finishes the activity hands RESULT_OK
        // back to a caller that started it for a result.
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);

        m_p_Application = (Application) getApplication();
        m_p_Camera = m_p_Application.getM_p_Camera();
        
        m_FinishReceiver = new BroadcastReceiver() {         
            @Override
            public void onReceive(Context context, Intent intent)
            {
                finish();
            }
        };
        // Lets other components close this screen by sending a broadcast with action "finish".
        registerReceiver(m_FinishReceiver, new IntentFilter("finish"));
        
        // Window features must be requested before setContentView, so this block has to stay above
        // it; API 11+ gets an overlaid action bar, older versions no title bar.
        getWindow( ).setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
        if ( isActionBarSupported() ) {
            getWindow( ).requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            setTitle(m_p_Camera.getM_Name());
        } else {
            getWindow( ).requestFeature(Window.FEATURE_NO_TITLE);
        }
        
        setContentView(R.layout.display);
        
        // Stored so onConfigurationChanged can tell a real rotation from other changes, and so
        // g7Runnable knows which side is the width.
        m_Orientation = getResources( ).getConfiguration( ).orientation;
        
        // Views must be looked up before setListeners attaches click handlers to them.
        findViews( );
        setListeners( );
        
        m_Title.setText(m_p_Camera.getM_Name());

        m_Handler = new Handler( );

        m_GestureDetector = new GestureDetector(this, new GestureListener( ) );
        // The detector's own long-press is turned off because long press is timed by
        // m_LongPressHandler to arm zoom instead.
        m_GestureDetector.setIsLongpressEnabled(false);
        m_LongPressHandler = new Handler( );
        mLongPressTimeout = ViewConfiguration.getLongPressTimeout( );
        Context context = getApplicationContext( );     
        mVibrator = (Vibrator) context.getSystemService( Context.VIBRATOR_SERVICE );
        // Distance in pixels a finger must move before a touch counts as a drag rather than a
        // press.
        mScaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop( );
        
        // The control and the view share one zoom state, so later pan and zoom calls on the
        // control move the displayed image.
        mZoomControl = new BasicZoomControl( );
        m_ImageZoomView.setZoomState(mZoomControl.getZoomState( ) );
        mZoomControl.setAspectQuotient(m_ImageZoomView.getAspectQuotient( ) );
        
        // Starts centred at zoom 1; notifyObservers makes the view pick up these values at once.
        mZoomControl.getZoomState( ).setPanX(.5f);
        mZoomControl.getZoomState( ).setPanY(.5f);
        mZoomControl.getZoomState( ).setZoom(1f);
        mZoomControl.getZoomState( ).notifyObservers( );

        // The bitmap can still be null here; the DISPLAY callback sets the image once one arrives.
        if (m_p_Camera.getM_ImageBitmap( ) != null)
             m_ImageZoomView.setImageBitmap(m_p_Camera.getM_ImageBitmap( ) );
        
        setTabBarSelectedItem(m_p_Camera.getM_DisplayMode( ) );
        
        // Real-time starts with the bars shown and auto-hiding; calendar and VCR start with the
        // bars hidden and show the counter or VCR strip only for consultable cameras.
        m_f_BarsHidden = false;
        switch (m_p_Camera.getM_DisplayMode( ) ) {
            case REAL_TIME:
                displayBars(true, false, true);
                break;
            case CALENDAR:
                displayBars(false, false, false);
                if (m_p_Camera.isConsultable( ) ) {
                    m_GraphicView.setM_CounterValue(m_p_Camera.getM_DateDescription( ) );
                    displayCounter(true, true);
                }
                break;
            case VCR:
                displayBars(false, false, false);
                if (m_p_Camera.isConsultable( ) ) {
                    m_GraphicView.setM_CounterValue(m_p_Camera.getM_DateDescription( ) );
                    m_GraphicView.setM_VCRControl(m_p_Camera.getM_VCRContext( ).getM_VCRControl( ) );
                    displayVCR(true, true);
                }
                break;
            default:
                break;
        }
        
        // Posting instead of running directly lets the first layout pass happen before the view
        // size is read.
        m_G7 = G7.INIT;
        m_Handler.post(g7Runnable);
    }

    private void findViews( ) {
        m_Title = (TextView) findViewById(R.id.display_title);
        m_ImageZoomView = (ImageZoomView) findViewById(R.id.display_image_zoom_view);
        m_GraphicView = (GraphicView) findViewById(R.id.display_touch_view);
        m_ProgressBar = (ProgressBar) findViewById(R.id.display_progress_bar);
        m_TabBarLayout = (TableLayout) findViewById(R.id.display_tab_bar);
        m_RealTimeTab = (ImageButton) findViewById(R.id.display_real_time_tab);
        m_CalendarTab = (ImageButton) findViewById(R.id.display_calendar_tab);
        m_VCRTab = (ImageButton) findViewById(R.id.display_vcr_tab);
        
        // Tabs are made visible and clickable only for consultable cameras; otherwise the layout's
        // own visibility applies.
        if (m_p_Camera.isConsultable( ) ) {
              m_TabBarLayout.setVisibility(View.VISIBLE);
              m_RealTimeTab.setClickable(true);
              m_CalendarTab.setClickable(true);
              m_VCRTab.setClickable(true);
        }
    }
    
    private void setListeners( ) {
        m_RealTimeTab.setOnClickListener(tabSelected);
        m_CalendarTab.setOnClickListener(tabSelected);
        m_VCRTab.setOnClickListener(tabSelected);
    }
    
    /**
     * Resets all three tabs to their normal icon with no background, then highlights the one for
     * the mode; any other mode leaves none highlighted.
     */
    private void setTabBarSelectedItem(DISPLAY_MODE display_mode) { 
        m_RealTimeTab.setImageResource(R.drawable.real_time_tab_normal);
        m_RealTimeTab.setBackgroundResource(0);
        m_CalendarTab.setImageResource(R.drawable.calendar_tab_normal);
        m_CalendarTab.setBackgroundResource(0);
        m_VCRTab.setImageResource(R.drawable.vcr_tab_normal);
        m_VCRTab.setBackgroundResource(0);

          switch(display_mode) {
          case REAL_TIME:
              m_RealTimeTab.setImageResource(R.drawable.real_time_tab_selected);
              m_RealTimeTab.setBackgroundResource(R.drawable.tab_bar_selected_shape);
              break;
          case CALENDAR:
              m_CalendarTab.setImageResource(R.drawable.calendar_tab_selected);
              m_CalendarTab.setBackgroundResource(R.drawable.tab_bar_selected_shape);
              break;
          case VCR:
              m_VCRTab.setImageResource(R.drawable.vcr_tab_selected);
              m_VCRTab.setBackgroundResource(R.drawable.tab_bar_selected_shape);
              break;
          default:
              break;
          } 
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {         
        // Only an orientation change is passed on to the application; other configuration changes
        // go straight to the superclass.
        if (m_Orientation != newConfig.orientation) {
            m_p_Application.rotation( );
            m_Orientation = newConfig.orientation;
        }
        super.onConfigurationChanged(newConfig); 
    }
    
    @Override
    protected void onResume( ) {  
        // Re-registering on every resume sends callbacks to this instance; incCounterFocus here is
        // paired with decCounterFocus in onPause.
        m_p_Application.setListener(this);
        m_p_Application.incCounterFocus( );
        super.onResume( );
   }
    
    @Override
    protected void onPause( ) {
       m_p_Application.decCounterFocus( );
       super.onPause( );
    }
    
    @Override
    protected void onDestroy( ) {
        // Pairs with the registration in onCreate.
        unregisterReceiver(m_FinishReceiver);
        m_FinishReceiver = null;
        // A size poll still queued would otherwise go on after the view is gone.
        m_Handler.removeCallbacks(g7Runnable);
        // Drops the view's reference to the camera bitmap and detaches the zoom state's observers
        // before the activity goes away.
        m_ImageZoomView.setImageBitmap(null);
        mZoomControl.getZoomState( ).deleteObservers( );
        super.onDestroy( );
    }

    /**
     * Runs on m_Handler's message loop: INIT only moves to INFLATE and reposts, INFLATE reposts
     * itself until the view has a size, and RUN_G7_CONTROL runs once without reposting, which ends
     * the loop.
     */
    private Runnable g7Runnable = new Runnable( ) {
        public void run( ) {
            switch (m_G7) {
                case INIT:
                    m_G7 = G7.INFLATE;
                    m_Handler.post(this);
                    break;
                case INFLATE:
                    // waits until the view is measured, then sizes the requested image
                    int width = m_ImageZoomView.getMeasuredWidth( );
                    int height = m_ImageZoomView.getMeasuredHeight( );
                    // Example: a 1080x1920 view at quality 60 gives l_Max 1920, l_Min 1080 and a
                    // ratio of 0.5625; the <=75 band caps l_Max at 800, l_Min becomes 450, and
                    // portrait yields 450x800.
                    if (width != 0 && height != 0) {
                        // The ratio of shorter to longer side lies in (0, 1] and is kept so the
                        // short side can be rescaled after the long side is capped.
                        int l_Max = Math.max(width, height);
                        int l_Min = Math.min(width, height);
                        double l_Ratio = (double) l_Min / (double) l_Max;
                        m_p_Camera.setM_AspectRatio(l_Ratio);
                        // Quality bands: up to 25 caps at 320, up to 50 at 640, up to 75 at 800,
                        // above that at 1280; a view smaller than the cap keeps its measured size.
                        if (m_p_Camera.getM_Quality( ) <= 25) {
                            if (l_Max >= CIF_X) {
                                l_Max = CIF_X;
                                l_Min = (int) (l_Max * l_Ratio);
                            }
                        }
                        else if (m_p_Camera.getM_Quality( ) <= 50) {
                            if (l_Max >= VGA_X) {
                                l_Max = VGA_X;
                                l_Min = (int) (l_Max * l_Ratio);
                            }
                        }
                        else if (m_p_Camera.getM_Quality( ) <= 75) {
                            if (l_Max >= SVGA_X) {
                                l_Max = SVGA_X;
                                l_Min = (int) (l_Max * l_Ratio);
                            }
                        }
                        else {
                            if (l_Max >= HD_X) {
                                l_Max = HD_X;
                                l_Min = (int) (l_Max * l_Ratio);
                            }
                        }
                        // In portrait the width takes the shorter side, in any other orientation
                        // the longer one.
                        if (m_Orientation == Configuration.ORIENTATION_PORTRAIT) {
                            m_Width =  l_Min;
                            m_Height =  l_Max;
                        }
                        else {
                            m_Width =  l_Max;
                            m_Height =  l_Min;
                        }
                        
                        m_p_Camera.setM_Width((short) m_Width);
                        m_p_Camera.setM_Height((short) m_Height);
                        m_G7 = G7.RUN_G7_CONTROL;
                    }
                    // Reached in both cases: the loop keeps polling while the size is still zero,
                    // or moves on to RUN_G7_CONTROL once the size is set.
                    m_Handler.post(this);
                    break;
                case RUN_G7_CONTROL:
                    m_p_Application.singleViewG7( );
                    break;
            }
        }
    };

    /**
     * Before switching, the VCR strip and counter are hidden without auto-hide and the bars fade
     * out.
     */
    private void selectMode(DISPLAY_MODE display_mode) { 
        displayVCR(false, false);
        displayCounter(false, false);
        long l_Date;
        displayBars(false, true, false);
        
        // A date of 0 counts as unset and becomes now plus the zone and DST offsets, so the stored
        // value is local wall-clock milliseconds; for example, a zone of +1 h with DST adds
        // 7,200,000 ms.
        if (m_p_Camera.getM_Date( ) == 0) {
            Calendar l_Calendar =  Calendar.getInstance( );
            int offset = l_Calendar.get(Calendar.ZONE_OFFSET) + l_Calendar.get(Calendar.DST_OFFSET);
            l_Date = l_Calendar.getTimeInMillis( ) + offset;
            
            m_p_Camera.setM_Date(l_Date);
            m_p_Camera.setM_RequestedDate(l_Date);
        }
        // The application is told only when the mode actually changes; reselecting the calendar
        // tab still opens the picker, and reselecting VCR still shows the strip.
        switch(display_mode) {
        case REAL_TIME:
            if (m_p_Camera.getM_DisplayMode( ) != DISPLAY_MODE.REAL_TIME) {
                m_p_Camera.setM_DisplayMode(DISPLAY_MODE.REAL_TIME);
                m_p_Application.realTime( );
            }
            break;
        case CALENDAR:
            if (m_p_Camera.getM_DisplayMode( ) != DISPLAY_MODE.CALENDAR) {
                m_p_Camera.setM_DisplayMode(DISPLAY_MODE.CALENDAR);
                m_p_Application.calendar( );
            }
            // The chosen date comes back through onActivityResult under the DATE_TIME_PICKER
            // request code.
            Intent l_DateTimePicker = new Intent(Display.this, DateTimePicker.class);
            l_DateTimePicker.putExtra("date", m_p_Camera.getM_Date( ) );
            startActivityForResult(l_DateTimePicker, DATE_TIME_PICKER);
            break;
        case VCR:
            if (m_p_Camera.getM_DisplayMode( ) != DISPLAY_MODE.VCR) {
                // VCR always starts paused, with the counter loaded from the current date before
                // the application switches mode.
                m_GraphicView.setM_VCRControl(VCR_CONTROL.PAUSE);
                m_GraphicView.setM_CounterValue(m_p_Camera.getM_DateDescription( ) );
                m_p_Camera.setM_DisplayMode(DISPLAY_MODE.VCR);
                m_p_Application.VCR( );
            }
            displayVCR(true, true);
            break;
        default:
            break;
        } 
    }

    /**
     * The tab highlight is updated before selectMode; views are told apart by identity.
     */
    private View.OnClickListener tabSelected = new View.OnClickListener( ) {
        public void onClick(View v) {
            if (v == m_RealTimeTab) {
                setTabBarSelectedItem(DISPLAY_MODE.REAL_TIME);
                selectMode(DISPLAY_MODE.REAL_TIME);
            }
            else if (v == m_CalendarTab) {
                setTabBarSelectedItem(DISPLAY_MODE.CALENDAR);
                selectMode(DISPLAY_MODE.CALENDAR);
            }
            else if (v == m_VCRTab) {
                setTabBarSelectedItem(DISPLAY_MODE.VCR);
                selectMode(DISPLAY_MODE.VCR);
            }
        }
    };

    /**
     * Hiding forces autoHide off; any pending hide is always cancelled, so the latest call wins,
     * and a new timer is set only when showing with autoHide.
     */
    private void displayBars(boolean fDisplay, boolean animate, boolean autoHide) {
        if (fDisplay)
            displayBars(animate);
        else {
            autoHide = false;
            hideBars(animate);
        }

        m_Handler.removeCallbacks(hideBarsRunnable);

        if (autoHide)
            m_Handler.postDelayed(hideBarsRunnable, AUTO_HIDE_BAR_DELAY);
    }
    
    private Runnable hideBarsRunnable = new Runnable( ) {
        public void run( ) {
            hideBars(true);
        }
    };

    /**
     * A non-animated call uses the same fade with zero duration, so both paths share one code
     * path.
     */
    private void displayBars(boolean animate ) {
        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        if (!animate)
            fadeIn.setDuration(0);
        if (isActionBarSupported( ) ) {
            getActionBar( ).show( );
        }
        else {
            m_Title.startAnimation(fadeIn);
        }
        m_TabBarLayout.setAnimation(fadeIn);
        m_RealTimeTab.setClickable(true);
        m_CalendarTab.setClickable(true);
        m_VCRTab.setClickable(true);
        m_f_BarsHidden = false;
    }

    /**
     * The tabs become unclickable so the faded-out bar cannot take taps.
     */
    private  void hideBars(boolean animate) {
        Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        if (!animate)
            fadeOut.setDuration(0);
        if (isActionBarSupported( ) ) {
            getActionBar( ).hide( );
        }
        else {
            m_Title.startAnimation(fadeOut);
        }
        m_TabBarLayout.setAnimation(fadeOut);
        m_RealTimeTab.setClickable(false);
        m_CalendarTab.setClickable(false);
        m_VCRTab.setClickable(false);
        m_f_BarsHidden = true;
    }
    
    /**
     * Same timer rules as displayBars: hiding cancels auto-hide, showing with autoHide restarts
     * the 16 s timer.
     */
    private void displayVCR(boolean fDisplay, boolean autoHide) {
        if (fDisplay)
            displayVCR( );
        else {
            autoHide = false;
            hideVCR( );
        }
        
        m_Handler.removeCallbacks(hideVCRRunnable);
        
        if (autoHide)
            m_Handler.postDelayed(hideVCRRunnable, AUTO_HIDE_VCR_DELAY);
    }
    
    private Runnable hideVCRRunnable = new Runnable( ) {
        public void run( ) {
            hideVCR( );
        }
    };

    private void displayVCR( ) {
        m_GraphicView.drawVCR(true);
        m_f_VCRHidden = false;
    }
    
    /**
     * Hides only when m_Mode comes before VCR_CONTROL, so an auto-hide timer that expires during a
     * VCR button press or slide leaves the strip on screen.
     */
    private void hideVCR( ) {
        if (MODE.VCR_CONTROL.compareTo(m_Mode) > 0) {
            m_GraphicView.drawVCR(false);
            m_f_VCRHidden = true;
        }
    }
    
    /**
     * Same timer rules as displayBars, with the 16 s counter delay.
     */
    private void displayCounter(boolean fDisplay, boolean autoHide) {
        if (fDisplay)
            displayCounter( );
        else {
            autoHide = false;
            hideCounter( );
        }
        
        m_Handler.removeCallbacks(hideCounterRunnable);
        
        if (autoHide)
            m_Handler.postDelayed(hideCounterRunnable, AUTO_HIDE_COUNTER_DELAY);
    }
    
    private Runnable hideCounterRunnable = new Runnable( ) {
        public void run( ) {
            hideCounter( );
        }
    };
    
    private void displayCounter( ) {
        m_GraphicView.drawCounter(true);
        m_f_CounterHidden = false;
    }
    
    private void hideCounter( ) {
        m_GraphicView.drawCounter(false);
        m_f_CounterHidden = true;
    }
    
    /**
     * Builds an alert for each known id; any other id returns null. Both OK and cancel on the
     * connection-lost alert return to the device list, while OK on the photo alert only closes it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
      Dialog l_Dialog = null;
      switch(id) {
        case CONNECTION_LOST_DIALOG:
            l_Dialog = createAlertDialog( );
            ((AlertDialog) l_Dialog).setMessage(getResources( ).getString(R.string.connection_lost) );
            ((AlertDialog) l_Dialog).setButton(DialogInterface.BUTTON_POSITIVE, getResources( ).getString(R.string.general_ok), connectionLostClickListener);
            ((AlertDialog) l_Dialog).setOnCancelListener(connectionLostCancelListener);
            break;
        case PHOTO_NOT_SHOT_DIALOG:
            l_Dialog = createAlertDialog( );
            ((AlertDialog) l_Dialog).setMessage(getResources( ).getString(R.string.photo_not_shot) );
            ((AlertDialog) l_Dialog).setButton(DialogInterface.BUTTON_POSITIVE, getResources( ).getString(R.string.general_ok), emptyClickListener);
            break;
      }
      return l_Dialog;
    }
    
    private Dialog createAlertDialog( ) {   
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        return builder.create( );
    }
    
    DialogInterface.OnClickListener connectionLostClickListener = new DialogInterface.OnClickListener( ) {
        public void onClick(DialogInterface dialog, int which) {
            connectionLost( );
        }
    };
    
    DialogInterface.OnClickListener emptyClickListener = new DialogInterface.OnClickListener( ) {
        public void onClick(DialogInterface dialog, int which) {
        }
    };
    
    DialogInterface.OnCancelListener connectionLostCancelListener = new DialogInterface.OnCancelListener( ) {
        public void onCancel(DialogInterface dialog) {
            connectionLost( );
        }
    };
    
    /**
     * FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing DeviceList in the task,
     * this one included.
     */
    private void connectionLost( ) {
        Intent intent = new Intent(this, DeviceList.class );
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    
    /**
     * Menu.FIRST is 1, so DATE_TIME_PICKER is 2; it is also used as the request code for the date
     * picker.
     */
    public static final int ADD_PHOTO = Menu.FIRST;
    public static final int DATE_TIME_PICKER = ADD_PHOTO + 1;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The photo item exists only for exportable cameras.
        if (m_p_Camera.isExportable( ) )
            menu.add(0, ADD_PHOTO, 1, R.string.menu_photo).setIcon(android.R.drawable.ic_menu_camera);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch(item.getItemId()) {
            case ADD_PHOTO:
                snapshot( );
                break;
            default:
                break;
        }
        // The superclass still gets the selection after the snapshot.
        return super.onMenuItemSelected(featureId, item);
    }
    
    private void snapshot( ) {
        // Ignored while the progress bar is visible; the DISPLAY callback hides it once a bitmap
        // arrives.
        if (!m_ProgressBar.isShown( ) ) {
            m_p_Application.snapshot( );
            m_GraphicView.flashScreen( );
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back runs quit and is still passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            quit( );
        }
      return super.onKeyDown(keyCode, event);
   }
    
    private void quit( ) {
        VCRContext l_VCRContext; 
        switch(m_p_Camera.getM_DisplayMode( ) ) {
        case VCR:
            l_VCRContext = m_p_Camera.getM_VCRContext( );
            
            // Leaving while stepping through events puts the stored VCR control back to PAUSE.
            if (l_VCRContext.getM_VCRControl( ) == VCR_CONTROL.PREVIOUS_EVENT ||
                    l_VCRContext.getM_VCRControl( ) == VCR_CONTROL.NEXT_EVENT )
                l_VCRContext.setM_VCRControl(VCR_CONTROL.PAUSE);
            break;
        default:
            break;
        }
        
        // Drops a pending G7 step before finish, which also calls stopG7.
        m_Handler.removeCallbacks(g7Runnable);
        
        finish( );
    }
    
    /**
     * Gets its result through three paths chosen in order: the VCR strip, the pinch branch on API
     * 8+, or the long-press branch. It always returns true, so the activity consumes every touch.
     */
    @Override
    public boolean onTouchEvent (MotionEvent event) {
        float x = event.getX( );
        float y = event.getY( );
        
        // When the detector consumes an event, such as the second down of a double tap, none of
        // the branches below see it.
        boolean fHandled = m_GestureDetector.onTouchEvent(event);

        boolean fModePinchZoom = modePinchZoom( );
        
        float l_Distance;
        int l_Action;
        VCRContext l_VCRContext;
        
        if (!fHandled) { 
            // Applies in VCR mode on a consultable camera with the strip shown, when the touch is
            // below the strip top or a VCR gesture is already under way; the second case keeps a
            // slide going after the finger leaves the strip.
            if (m_p_Camera.getM_DisplayMode( ) == DISPLAY_MODE.VCR && m_p_Camera.isConsultable( ) &&
                    !m_f_VCRHidden &&
                    (y > m_GraphicView.getVCRTop( ) || MODE.VCR_CONTROL.compareTo(m_Mode) < 0) ) {
                l_VCRContext = m_p_Camera.getM_VCRContext( );
            
                switch (event.getAction( )) {
                    // A press starts as a button action at the touch point, with the context's lag
                    // reset to 0.
                    case MotionEvent.ACTION_DOWN:
                        m_Pt1 = new Point((int) x, (int) y);
                        m_Pt2 = new Point((int) x, (int) y);
                        m_Mode = MODE.VCR_BUTTON;
                        m_GraphicView.actionVCR(m_Pt1, m_Mode);
                        l_VCRContext.setM_Lag(0);
                        break;
    
                    case MotionEvent.ACTION_MOVE:
                        m_Pt2 = new Point((int) x, (int) y);
                        l_Distance = PointUtils.distanceBetweenPoints(m_Pt1, m_Pt2);

                        // The press turns into a slide once the finger is at least the touch slop
                        // from where it went down; later moves are then forwarded as slide
                        // positions.
                        if (m_Mode != MODE.VCR_SLIDE) {
                            if (l_Distance >= mScaledTouchSlop)
                                m_Mode = MODE.VCR_SLIDE;
                        }
                        else {
                            m_GraphicView.actionVCR(m_Pt2, m_Mode);
                        }
                        break;
    
                    // Marks the button or slide as done, forwards the final point, and restarts
                    // the strip's 16 s auto-hide.
                    case MotionEvent.ACTION_UP:
                        if (m_Mode == MODE.VCR_BUTTON)
                            m_Mode = MODE.VCR_BUTTON_DONE;
                        else if (m_Mode == MODE.VCR_SLIDE) {
                            m_Mode = MODE.VCR_SLIDE_DONE;
                        }
                        m_GraphicView.actionVCR(m_Pt2, m_Mode);
                        displayVCR(true, true);
                        m_Mode = MODE.UNDEFINED;
                        break;
                    }
                
                // After every event, the control state chosen by the graphic view is copied into
                // the camera's VCR context.
                l_VCRContext.setM_VCRControl(m_GraphicView.getM_VCRControl( ) );
            }
            else if (fModePinchZoom) {
                l_Action = event.getAction( );
                // ACTION_MASK removes the pointer-index bits, so the pointer events compare
                // correctly.
                switch (l_Action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        m_Pt1 = new Point((int) x, (int) y);
                        m_ActivePointerId = CompatibilityVersion.getId(event, 0);
                        m_Mode = MODE.UNDEFINED;
                        break;
    
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // The second finger becomes the tracked pointer, and zoom starts from the
                        // current spacing and midpoint.
                        m_ActivePointerId = CompatibilityVersion.getId(event, 1);
                        if (CompatibilityVersion.numberOfPointers(event) > 1) {
                            oldDist = PointUtils.spacingBetweenPoints(event);
                            m_FocusPt = PointUtils.midPoint(event);
                            m_Mode = MODE.ZOOM;
                        }
                        break;
    
                    case MotionEvent.ACTION_POINTER_UP: {
                        // The lifted pointer's index comes from the action bits; if it was the
                        // tracked one, tracking moves to the other of the first two indices.
                        int pointerIndex = (l_Action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                        final int pointerId = CompatibilityVersion.getId(event, pointerIndex);
                        if (pointerId == m_ActivePointerId) {
                            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                            m_ActivePointerId = CompatibilityVersion.getId(event, newPointerIndex);
                        }
                        m_GraphicView.clean( );
                        float l_Width = m_ImageZoomView.getWidth( );
                        float l_Height = m_ImageZoomView.getHeight( );
                        switch (m_Mode) {
                        case ZOOM:
                            // Spacing is capped at the view height; for example, oldDist 200 and
                            // newDist 300 give a factor of 1.5, and 300 to 150 gives 0.5.
                            if (newDist > l_Height)
                                newDist = l_Height;
                            float l_Z = newDist / oldDist;
                            // For EBOO_BOX devices and pilotable cameras the zoom goes to the
                            // application with the view size; otherwise it is applied locally
                            // around the focus.
                            if (m_p_Application.getM_p_Device( ).getType() == Device.DEVICE.EBOO_BOX)
                                m_p_Application.zoom(m_FocusPt, l_Z, (int) l_Width, (int) l_Height);
                            else if (m_p_Camera.isPilotable( ) )
                                m_p_Application.zoom(m_FocusPt, l_Z, (int) l_Width, (int) l_Height);
                            else {
                                // Offset of the focus from the centre as a fraction of the view;
                                // on a 1000-pixel-wide view with focus x 750, dx is -0.25, and
                                // 0.25 is passed on.
                                float dx = (l_Width / 2 - m_FocusPt.x) / l_Width;
                                float dy = (l_Height / 2 - m_FocusPt.y) / l_Height;
                                mZoomControl.zoom(l_Z, -dx, -dy);
                            }
                            oldDist = newDist;
                            break;
                        default:
                            break;
                        }
                        // With one finger left, the next move finds UNDEFINED and turns into PAN,
                        // still measured from the original m_Pt1.
                        m_Mode = MODE.UNDEFINED;
                        break;
                    }
                        
                    // Only a pan acts on release; a pinch zoom was already applied when a pointer
                    // lifted.
                    case MotionEvent.ACTION_UP: {
                        m_GraphicView.clean( );
                        float l_Width = m_ImageZoomView.getWidth( );
                        float l_Height = m_ImageZoomView.getHeight( );
                           switch (m_Mode) {
                           case PAN:
                               if (m_p_Application.getM_p_Device( ).getType() == Device.DEVICE.EBOO_BOX)
                                   m_p_Application.slide(m_Pt1, m_Pt2, (int) l_Width, (int) l_Height);
                               else if (m_p_Camera.isPilotable( ) )
                                   m_p_Application.slide(m_Pt1, m_Pt2, (int) l_Width, (int) l_Height);
                               else {
                                   // Drag as a fraction of the view; dragging from x 100 to 400 on
                                   // a 1000-pixel view gives 0.3, and panning by -0.3 makes the
                                   // image follow the finger.
                                   float dx = (m_Pt2.x - m_Pt1.x) / l_Width;
                                   float dy = (m_Pt2.y - m_Pt1.y) / l_Height;
                                   mZoomControl.pan(-dx, -dy);
                               }
                               break;
                           case ZOOM:
                               break;
                           }
                           m_Mode = MODE.UNDEFINED;
                           m_ActivePointerId = INVALID_POINTER_ID;
                        break;
                    }

                    // Cancel clears only the tracked pointer; m_Mode keeps its value.
                    case MotionEvent.ACTION_CANCEL:
                        m_ActivePointerId = INVALID_POINTER_ID;
                        break;
    
                    // The first move decides the gesture with no slop check: two or more pointers
                    // give ZOOM, one gives PAN. Later moves draw arrows, or a plus or minus circle
                    // depending on whether the spacing grew.
                    case MotionEvent.ACTION_MOVE:
                        if (m_ActivePointerId != INVALID_POINTER_ID) {
                            int pointerIndex = CompatibilityVersion.findIndex(event, m_ActivePointerId);
                            m_Pt2 = PointUtils.pointForIndex(event, pointerIndex);
                            switch (m_Mode) {
                            case PAN:
                                m_GraphicView.drawArrows(m_Pt2);
                                break;
                            case ZOOM:
                                m_FocusPt = PointUtils.midPoint(event);
                                newDist = PointUtils.spacingBetweenPoints(event);
                                if (oldDist < newDist)
                                    m_GraphicView.drawCirclePlus(m_FocusPt, m_Pt2);
                                else
                                    m_GraphicView.drawCircleMinus(m_FocusPt, m_Pt2);
                                break;
                            default:
                                if (CompatibilityVersion.numberOfPointers(event) > 1)
                                    m_Mode = MODE.ZOOM;
                                else
                                    m_Mode = MODE.PAN;
                                break;
                            }
                        }
                        break;
                }
            }
            else {
               // Used below API level 8: one finger pans, or zooms after a long press, and
               // vertical drag direction picks zoom in or out.
               switch (event.getAction( )) {
               case MotionEvent.ACTION_DOWN:
                   m_Pt1 = new Point((int) x, (int) y);
                   m_LongPressHandler.postDelayed(mLongPressRunnable, mLongPressTimeout);
                   m_Mode = MODE.UNDEFINED;
                   break;
                   
               case MotionEvent.ACTION_MOVE:
                   m_Pt2 = new Point((int) x, (int) y);  
                   // A positive difference means the finger moved up, which is drawn as zoom in.
                   float l_Diff = m_Pt1.y - m_Pt2.y;
                   switch (m_Mode) {
                       case PAN:
                           m_GraphicView.drawArrows(m_Pt2);
                       break;
                       case ZOOM:
                           if (l_Diff < 0)
                               m_GraphicView.drawCircleMinus(m_Pt1, m_Pt2);
                           else
                               m_GraphicView.drawCirclePlus(m_Pt1, m_Pt2);
                       break;
                       default:
                           float dist = PointUtils.distanceBetweenPoints(m_Pt1, m_Pt2);
                           // Below the slop the mode stays UNDEFINED or ZOOM_TRIG; past it an
                           // armed long press becomes ZOOM, and otherwise the timer is cancelled
                           // and the drag becomes PAN.
                           if (dist >= mScaledTouchSlop) {
                               if (m_Mode == MODE.ZOOM_TRIG)
                                   m_Mode = MODE.ZOOM;
                               else {
                                   m_LongPressHandler.removeCallbacks(mLongPressRunnable);
                                   m_Mode = MODE.PAN;
                               }
                           }
                       break;
                    }
                   break;
               case MotionEvent.ACTION_UP:
                   // Releasing before the timeout cancels the long press.
                   m_LongPressHandler.removeCallbacks(mLongPressRunnable);
                   m_GraphicView.clean( );
                   float l_Width = m_ImageZoomView.getWidth( );
                   float l_Height = m_ImageZoomView.getHeight( );
                   switch (m_Mode) {
                   case PAN:
                       if (m_p_Application.getM_p_Device( ).getType() == Device.DEVICE.EBOO_BOX)
                           m_p_Application.slide(m_Pt1, m_Pt2, (int) l_Width, (int) l_Height);
                       else if (m_p_Camera.isPilotable( ) )
                           m_p_Application.slide(m_Pt1, m_Pt2, (int) l_Width, (int) l_Height);
                       else {
                           float dx = (m_Pt2.x - m_Pt1.x) / l_Width;
                           float dy = (m_Pt2.y - m_Pt1.y) / l_Height;
                           mZoomControl.pan(-dx, -dy);
                       }
                       break;
                   case ZOOM:
                       // Drag length is capped at the view height and made negative for a downward
                       // drag, so 20^(q/h) ranges from 1/20 to 20; on an 800-pixel view, 400 up
                       // gives about 4.47 and 400 down about 0.224.
                       float l_ScrollY = m_Pt1.y - m_Pt2.y;
                       float l_Quantity = PointUtils.distanceBetweenPoints(m_Pt1, m_Pt2);
                       if (l_Quantity > l_Height)
                           l_Quantity = l_Height; 
                       if (l_ScrollY < 0)
                           l_Quantity = -l_Quantity;
   
                       float l_Z = (float) Math.pow(20, l_Quantity / l_Height);
                       if (m_p_Application.getM_p_Device( ).getType() == Device.DEVICE.EBOO_BOX)
                           m_p_Application.zoom(m_Pt1, l_Z, (int) l_Width, (int) l_Height);
                       else if (m_p_Camera.isPilotable( ) )
                           m_p_Application.zoom(m_Pt1, l_Z, (int) l_Width, (int) l_Height);
                       else {
                           // The zoom centres on the press point m_Pt1, expressed as an offset
                           // from the view centre in the same way as the pinch case.
                           float dx = (l_Width / 2 - m_Pt1.x) / l_Width;
                           float dy = (l_Height / 2 - m_Pt1.y) / l_Height;
                           mZoomControl.zoom(l_Z, -dx, -dy);
                       }
                       break;
                   }
                   m_Mode = MODE.UNDEFINED;
                 break;
             }
         }
      }
        return true;
    }
    
    /**
     * Each condition below is one whole case, because && binds tighter than ||.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Quits unless the tap falls on a visible VCR strip. The return value is what the
            // detector reports for the second down, so true keeps that down out of the touch
            // branches.
            boolean l_fHandled = true;
            if (m_p_Camera.getM_DisplayMode( ) == DISPLAY_MODE.VCR && !m_f_VCRHidden &&
                    e.getY( ) < m_GraphicView.getVCRTop( ) ||
                    m_p_Camera.getM_DisplayMode( ) == DISPLAY_MODE.VCR && m_f_VCRHidden ||
                    m_p_Camera.getM_DisplayMode( ) != DISPLAY_MODE.VCR)
                    quit( );
            else
                l_fHandled = false;
                
            return l_fHandled;
        }
        
        @Override
        public boolean onSingleTapConfirmed (MotionEvent e) {
            // Toggles overlays for any tap outside a visible, active VCR strip. With the bars
            // hidden, a first tap shows the counter or VCR strip when the camera is consultable,
            // and a tap while the overlay is shown swaps it for the bars; with the bars shown, a
            // tap hides them.
            boolean l_fHandled = false;
            if (m_p_Camera.getM_DisplayMode( ) == DISPLAY_MODE.VCR && !m_f_VCRHidden &&
                    e.getY( ) < m_GraphicView.getVCRTop( ) ||
                    m_p_Camera.getM_DisplayMode( ) == DISPLAY_MODE.VCR && m_f_VCRHidden ||
                    m_p_Camera.getM_DisplayMode( ) == DISPLAY_MODE.VCR && !m_p_Camera.isConsultable( ) ||
                    m_p_Camera.getM_DisplayMode( ) != DISPLAY_MODE.VCR) {
                if (m_f_BarsHidden) {
                    switch (m_p_Camera.getM_DisplayMode( ) ) {
                        case REAL_TIME:
                            displayBars(true, true, true);
                            break;
                        case CALENDAR:
                            if (m_f_CounterHidden) {
                                if (m_p_Camera.isConsultable( ) ) {
                                    displayCounter(true, true);
                                }
                                else
                                    displayBars(true, true, true);
                            }
                            else {
                                displayBars(true, true, true);
                                displayCounter(false, false);
                            }
                            break;
                        case VCR:
                            if (m_f_VCRHidden) {
                                if (m_p_Camera.isConsultable( ) )
                                    displayVCR(true, true);
                                else
                                    displayBars(true, true, true);
                            }
                            else {
                                displayBars(true, true, true);
                                displayVCR(false, false);
                            }
                            break;
                        default:
                            break;
                    }
                }
                else {
                    displayBars(false, true, false);
                }
                l_fHandled = true;
            }
            return l_fHandled;
        }
    }
      
    /**
     * Thin wrappers over the MotionEvent pointer methods, so every multi-pointer call goes through
     * one place.
     */
    private static class CompatibilityVersion {
        public static int numberOfPointers(MotionEvent event) {
            return event.getPointerCount( );
        }
      
        public static int getId(MotionEvent event, int index) {
            return event.getPointerId(index);
        }
      
        public static int findIndex(MotionEvent event, int pointerId) {
            return event.findPointerIndex(pointerId);
        }
    }
      
    /**
     * True on API 8 and above, which selects the pinch branch in onTouchEvent.
     */
    private boolean modePinchZoom( ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            return true;
        else
            return false;
    }
    
    /**
     * True on API 11 and above, where the action bar replaces the title view.
     */
    private boolean isActionBarSupported( ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            return true;
        else
            return false;
    }
      
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Defaults to the current date, so RESULT_OK with no data or no "date" extra keeps it; any
        // other result code skips the application call.
        long l_Date = m_p_Camera.getM_Date( );
        if (requestCode == DATE_TIME_PICKER) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    if (data != null) {
                        l_Date = data.getLongExtra("date", l_Date );
                    }
                    m_p_Application.date(l_Date);
                    break;
                default:
                    break;
            }
            // Whatever the picker returned, the bars hide and the counter shows the camera's date
            // with the 16 s auto-hide.
            displayBars(false, false, false);
            m_GraphicView.setM_CounterValue(m_p_Camera.getM_DateDescription( ) );
            displayCounter(true, true);
        }
    }
    
    @Override
    public void onApplicationChangeState(int applicationState, fr.norroto.library.error.Error.RET applicationError) {
        switch(applicationState) {
        case Application.ERROR:
            // failure reported by the application
            switch(applicationError) {
            // Every error other than PHOTO_NOT_SHOT is shown as a lost connection, whose dialog
            // leads back to the device list.
            case PHOTO_NOT_SHOT:
                showDialog(PHOTO_NOT_SHOT_DIALOG);
                break;
            default:
                showDialog(CONNECTION_LOST_DIALOG);
                break;
            }
            break;
        case Application.DISPLAY:
            // a new image is available
            Bitmap l_Bitmap = m_p_Camera.getM_ImageBitmap( );
            // The progress bar hides only once a real bitmap is present, but the counter text is
            // refreshed on every DISPLAY.
            if (l_Bitmap != null) {
                m_ImageZoomView.setImageBitmap(l_Bitmap );
                m_ProgressBar.setVisibility(View.INVISIBLE);
            }
            m_GraphicView.setM_CounterValue(m_p_Camera.getM_DateDescription( ) );
            break;
        default:
            break;
            }
    }
    
    @Override
    public void finish( ) {
        // Covers every exit path, including quit, the "finish" broadcast and the superclass's own
        // back handling.
        m_p_Application.stopG7( );
        super.finish( );
    }
   }
