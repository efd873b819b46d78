/*
 * Draws an overlay on top of other content. It can show a shaded touch shape: four arrows around a
 * point, or a circle through a second point with a plus or minus mark. It can also show a counter
 * box in the top-left corner and a seven-slot playback bar along the bottom, with a box that shows
 * the current playback state. The clean and draw methods store points or flags and then
 * invalidate, so onDraw repaints from that stored state. Touches on the bar go through actionVCR,
 * which maps an x coordinate to a control, updates m_VCRControl and m_PtVCR_x, and replaces the
 * icon in slot 3 with a new play or pause bitmap. All icons are drawn in code into bitmaps in the
 * constructor.
 */
package fr.norroto.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import fr.norroto.library.utils.PointUtils;
import fr.norroto.library.vcr.VCRContext.VCR_CONTROL;

import java.util.ArrayList;
import java.util.List;

public class GraphicView extends View {

    /**
     * Selects which touch shape onDraw paints; CLEAN paints none, leaving only the counter and bar
     * when their flags are on.
     */
    private enum DRAW_COMMANDS {
		CLEAN, ARROWS, RECTANGLE, CIRCLE_PLUS, CIRCLE_MINUS
	}

    private static final int DEFAULT_COLOR = Color.WHITE;
    /**
     * Fully opaque green; also used for the indicator icons, and matched by setARGB calls in
     * onDraw for the highlight and indicator box outlines.
     */
    private static final int SELECTED_COLOR = Color.argb(0xff, 0x00, 0xfe, 0x00);
    private static final int INDICATOR_COLOR = SELECTED_COLOR;

    /**
     * Shared by every drawBitmap call; the filter flag smooths the icon bitmaps when they are
     * drawn.
     */
    private final Paint mPaint = new android.graphics.Paint(Paint.FILTER_BITMAP_FLAG);
    
    /**
     * Display density in pixels per dp; each size below is dp times this, truncated to int, e.g.
     * 26 dp at density 2.0 gives 52 px.
     */
    private final float mScale = this.getResources().getDisplayMetrics().density;
    
    private final int LINE_WIDTH = (int)(3 * mScale);
    private final int COUNTER_WIDTH = (int)(260 * mScale);
    private final int COUNTER_HEIGHT = (int)(26 * mScale);
    private final int COUNTER_OFFSET_X_CONTENT = (int)(9 * mScale);
    private final int VCR_BAR_HEIGHT = (int)(34 * mScale);
    /**
     * Number of slots on the bar; the two button lists, the draw loop and the slot geometry all
     * assume seven, with slot 3 as the play/pause slot.
     */
    private final int VCR_BAR_NB_CONTROLS = 7;
    /**
     * Left and right inset of the bar, so the bar width is the view width minus twice this.
     */
    private final int VCR_BAR_OFFSET_X = LINE_WIDTH;
    private final int INDICATOR_WIDTH = (int)(32 * mScale);
    private final int INDICATOR_HEIGHT = COUNTER_HEIGHT;
    
	private DRAW_COMMANDS m_DrawCommands;
	/**
	 * When true, onDraw paints the counter box; drawVCR sets it together with m_f_VCR.
	 */
	private boolean m_f_Counter;
	private boolean m_f_VCR;
	/**
	 * Text shown in the counter; it is drawn as is, so it should be set before the counter is
	 * shown.
	 */
	private String m_CounterValue;

    /**
     * Current playback state; it picks the indicator icon by ordinal and decides which icon slot 3
     * holds.
     */
    private VCR_CONTROL m_VCRControl;
    /**
     * X in pixels of the centre of the green highlight on the bar; snapped to a slot centre except
     * while sliding, when it follows the touch.
     */
    private int m_PtVCR_x;
    /**
     * Cache of i dp in whole pixels for i from 0 to 254; any index used as a size must stay below
     * 255.
     */
    private int m_ScaleValue[];
	/**
	 * Touch points for the shapes; m_Pt2 is read only by the circle shapes, as a point on the
	 * circle's edge.
	 */
	private Point m_Pt1;
	private Point m_Pt2;
    /**
     * Seven slot icons in bar order: previous event, backward, previous image, play/pause, next
     * image, forward, next event; entry 3 is replaced as the state changes.
     */
    private List<Bitmap> m_VCRButtonArray;
    /**
     * The same seven icons in the selected colour, drawn over a slot while the highlight centre
     * lies inside it; onDraw never reads entry 3.
     */
    private List<Bitmap> m_VCRButtonSelectedArray;
    /**
     * Smaller indicator icons read by m_VCRControl.ordinal(), so their order must follow the order
     * of the VCR_CONTROL constants and cover each one.
     */
    private List<Bitmap> m_VCRIndicatorArray;
    
	public GraphicView(Context pContext, AttributeSet attrs) {
		super(pContext, attrs);
        // Caching scaled values
        m_ScaleValue = new int[0xff];
        // Makes every dp size in the drawing code a lookup, e.g. at density 1.5 entry 15 holds 22.
        for (int i = 0; i < m_ScaleValue.length; i++) {
            m_ScaleValue[i] = (int) (i*mScale);
        }
        // Description of available bitmaps
        // VCR buttons
        m_VCRButtonArray = new ArrayList<Bitmap>();
        // Added in slot order, because onDraw uses the list index as the slot index.
        m_VCRButtonArray.add(getBitmap(VCR_CONTROL.PREVIOUS_EVENT, DEFAULT_COLOR, false));
        m_VCRButtonArray.add(getBitmap(VCR_CONTROL.BACKWARD, DEFAULT_COLOR, false));
        m_VCRButtonArray.add(getBitmap(VCR_CONTROL.PREVIOUS_IMAGE, DEFAULT_COLOR, false));
        m_VCRButtonArray.add(getBitmap(VCR_CONTROL.PLAY, DEFAULT_COLOR, false));
        m_VCRButtonArray.add(getBitmap(VCR_CONTROL.NEXT_IMAGE, DEFAULT_COLOR, false));
        m_VCRButtonArray.add(getBitmap(VCR_CONTROL.FORWARD, DEFAULT_COLOR, false));
        m_VCRButtonArray.add(getBitmap(VCR_CONTROL.NEXT_EVENT, DEFAULT_COLOR, false));
        // VCR buttons selected
        m_VCRButtonSelectedArray = new ArrayList<Bitmap>();
        m_VCRButtonSelectedArray.add(getBitmap(VCR_CONTROL.PREVIOUS_EVENT, SELECTED_COLOR, false));
        m_VCRButtonSelectedArray.add(getBitmap(VCR_CONTROL.BACKWARD, SELECTED_COLOR, false));
        m_VCRButtonSelectedArray.add(getBitmap(VCR_CONTROL.PREVIOUS_IMAGE, SELECTED_COLOR, false));
        m_VCRButtonSelectedArray.add(getBitmap(VCR_CONTROL.PLAY, SELECTED_COLOR, false));
        m_VCRButtonSelectedArray.add(getBitmap(VCR_CONTROL.NEXT_IMAGE, SELECTED_COLOR, false));
        m_VCRButtonSelectedArray.add(getBitmap(VCR_CONTROL.FORWARD, SELECTED_COLOR, false));
        m_VCRButtonSelectedArray.add(getBitmap(VCR_CONTROL.NEXT_EVENT, SELECTED_COLOR, false));
        // VCR buttons indicator
        m_VCRIndicatorArray = new ArrayList<Bitmap>();
        // Built with scale true, so each icon is 30 dp square, sized for the 32 by 26 dp indicator
        // box.
        m_VCRIndicatorArray.add(getBitmap(VCR_CONTROL.PREVIOUS_EVENT, INDICATOR_COLOR, true));
        m_VCRIndicatorArray.add(getBitmap(VCR_CONTROL.FAST_BACKWARD, INDICATOR_COLOR, true));
        m_VCRIndicatorArray.add(getBitmap(VCR_CONTROL.BACKWARD, INDICATOR_COLOR, true));
        m_VCRIndicatorArray.add(getBitmap(VCR_CONTROL.PREVIOUS_IMAGE, INDICATOR_COLOR, true));
        m_VCRIndicatorArray.add(getBitmap(VCR_CONTROL.PLAY, INDICATOR_COLOR, true));
        m_VCRIndicatorArray.add(getBitmap(VCR_CONTROL.PAUSE, INDICATOR_COLOR, true));
        m_VCRIndicatorArray.add(getBitmap(VCR_CONTROL.NEXT_IMAGE, INDICATOR_COLOR, true));
        m_VCRIndicatorArray.add(getBitmap(VCR_CONTROL.FORWARD, INDICATOR_COLOR, true));
        m_VCRIndicatorArray.add(getBitmap(VCR_CONTROL.FAST_FORWARD, INDICATOR_COLOR, true));
        m_VCRIndicatorArray.add(getBitmap(VCR_CONTROL.NEXT_EVENT, INDICATOR_COLOR, true));
        
        // Must run after m_VCRButtonArray is filled, since it replaces entry 3; in the PAUSE state
        // slot 3 shows the play icon. The view has no width yet, so onSizeChanged recomputes the
        // highlight position set here.
        setM_VCRControl(VCR_CONTROL.PAUSE);
        
		m_DrawCommands = DRAW_COMMANDS.CLEAN;
		m_f_Counter = false;
		m_f_VCR = false;
	}

    /**
     * Draws one control icon in the given colour on a transparent 44 dp square. Shapes point right
     * on a 44-unit grid and span rows 11 to 33. Each backward variant sets f_Reversed and falls
     * through to its forward case, and the result is then turned 180 degrees, which points it left
     * without moving it, because the shapes are centred on row 22. With scale true the square is
     * resized to 30 dp; a value with no case gives an empty bitmap.
     */
    private Bitmap getBitmap(VCR_CONTROL vcr, int color, boolean scale) {
        boolean f_Reversed = false;
        Bitmap bitmap = Bitmap.createBitmap(m_ScaleValue[44], m_ScaleValue[44], Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(color);
        Path path = new Path();
        switch (vcr) {
		case PREVIOUS_EVENT:
            f_Reversed = true;
        case NEXT_EVENT:
            path.moveTo(m_ScaleValue[13], m_ScaleValue[11]);
            path.lineTo(m_ScaleValue[13], m_ScaleValue[33]);
            path.lineTo(m_ScaleValue[22], m_ScaleValue[22]);
            path.lineTo(m_ScaleValue[13], m_ScaleValue[11]);
            path.lineTo(m_ScaleValue[13], m_ScaleValue[12]);
            canvas.drawPath(path, paint);
            canvas.drawRect(m_ScaleValue[25], m_ScaleValue[11], m_ScaleValue[31], m_ScaleValue[33], paint);
			break;
		case FAST_BACKWARD:
            f_Reversed = true;
		// Three triangles, each 10 units wide, placed 9 units apart so they overlap slightly.
		case FAST_FORWARD:
            path.moveTo(m_ScaleValue[10], m_ScaleValue[11]);
            path.lineTo(m_ScaleValue[10], m_ScaleValue[33]);
            path.lineTo(m_ScaleValue[20], m_ScaleValue[22]);
            path.lineTo(m_ScaleValue[10], m_ScaleValue[11]);
            path.lineTo(m_ScaleValue[10], m_ScaleValue[12]);
            canvas.drawPath(path, paint);
            path.moveTo(m_ScaleValue[19], m_ScaleValue[11]);
            path.lineTo(m_ScaleValue[19], m_ScaleValue[33]);
            path.lineTo(m_ScaleValue[29], m_ScaleValue[22]);
            path.lineTo(m_ScaleValue[19], m_ScaleValue[11]);
            path.lineTo(m_ScaleValue[19], m_ScaleValue[12]);
            canvas.drawPath(path, paint);
            path.moveTo(m_ScaleValue[28], m_ScaleValue[11]);
            path.lineTo(m_ScaleValue[28], m_ScaleValue[33]);
            path.lineTo(m_ScaleValue[38], m_ScaleValue[22]);
            path.lineTo(m_ScaleValue[28], m_ScaleValue[11]);
            path.lineTo(m_ScaleValue[28], m_ScaleValue[12]);
            canvas.drawPath(path, paint);
			break;
		case BACKWARD:
            f_Reversed = true;
		case FORWARD:
            path.moveTo(m_ScaleValue[13], m_ScaleValue[11]);
            path.lineTo(m_ScaleValue[13], m_ScaleValue[33]);
            path.lineTo(m_ScaleValue[23], m_ScaleValue[22]);
            path.lineTo(m_ScaleValue[13], m_ScaleValue[11]);
            path.lineTo(m_ScaleValue[13], m_ScaleValue[12]);
            canvas.drawPath(path, paint);
            path.moveTo(m_ScaleValue[22], m_ScaleValue[11]);
            path.lineTo(m_ScaleValue[22], m_ScaleValue[33]);
            path.lineTo(m_ScaleValue[32], m_ScaleValue[22]);
            path.lineTo(m_ScaleValue[22], m_ScaleValue[11]);
            path.lineTo(m_ScaleValue[22], m_ScaleValue[12]);
            canvas.drawPath(path, paint);
			break;
		case PREVIOUS_IMAGE:
            f_Reversed = true;
		case NEXT_IMAGE:
            // A 6-unit bar followed by one triangle.
            canvas.drawRect(m_ScaleValue[13], m_ScaleValue[11], m_ScaleValue[19], m_ScaleValue[33], paint);
            path.moveTo(m_ScaleValue[22], m_ScaleValue[11]);
            path.lineTo(m_ScaleValue[22], m_ScaleValue[33]);
            path.lineTo(m_ScaleValue[32], m_ScaleValue[22]);
            path.lineTo(m_ScaleValue[22], m_ScaleValue[11]);
            path.lineTo(m_ScaleValue[22], m_ScaleValue[12]);
            canvas.drawPath(path, paint);
			break;
		case PLAY:
            path.moveTo(m_ScaleValue[13], m_ScaleValue[11]);
            path.lineTo(m_ScaleValue[13], m_ScaleValue[33]);
            path.lineTo(m_ScaleValue[31], m_ScaleValue[22]);
            path.lineTo(m_ScaleValue[13], m_ScaleValue[11]);
            path.lineTo(m_ScaleValue[13], m_ScaleValue[12]);
            canvas.drawPath(path, paint);
			break;
		case PAUSE:
            canvas.drawRect(m_ScaleValue[13], m_ScaleValue[11], m_ScaleValue[19], m_ScaleValue[33], paint);
            canvas.drawRect(m_ScaleValue[25], m_ScaleValue[11], m_ScaleValue[31], m_ScaleValue[33], paint);
			break;
		default:
			break;
		}
        // Rotating a square by 180 degrees through createBitmap keeps its size, so reversed icons
        // line up with forward ones.
        if (f_Reversed) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postRotate(180);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
        }
        // At density 2.0, 88 px becomes 60 px, a factor of about 0.68, so the shapes then span
        // about 7.5 to 22.5 dp vertically.
        if (scale) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int newWidth = m_ScaleValue[30];
            int newHeight = m_ScaleValue[30];
            float scaleWidth = ((float) newWidth) / w;
            float scaleHeight = ((float) newHeight) / h;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
        }
        return bitmap;
    }

    /**
     * Paints the stored state in three layers, in this order: the touch shape, the counter box,
     * then the bar with its highlight and indicator box. Each outline is filled with translucent
     * black first and then stroked in white or green. Paints and paths are created anew on every
     * call.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        Paint paintLine = new Paint();
        paintLine.setAntiAlias(true);
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setStrokeWidth((float)LINE_WIDTH);
        paintLine.setColor(Color.WHITE);
        
        // Fill at alpha 0x40, about a quarter opaque, under the touch shapes; the boxes below
        // raise it to 0xbf.
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setARGB(0x40, 0x00, 0x00, 0x00);
        
        Path path = new Path();
        switch (m_DrawCommands) {
            // Four triangles around m_Pt1, one per direction; each base is 30 dp wide at 40 dp
            // from the point, and each tip is at 70 dp.
            case ARROWS:
            	path.moveTo(m_Pt1.x - m_ScaleValue[40], m_Pt1.y - m_ScaleValue[15]);
            	path.lineTo(m_Pt1.x - m_ScaleValue[40], m_Pt1.y + m_ScaleValue[15]);
            	path.lineTo(m_Pt1.x - m_ScaleValue[70], m_Pt1.y);
            	path.lineTo(m_Pt1.x - m_ScaleValue[40], m_Pt1.y - m_ScaleValue[15]);
            	path.lineTo(m_Pt1.x - m_ScaleValue[40], m_Pt1.y - m_ScaleValue[14]);

            	path.moveTo(m_Pt1.x + m_ScaleValue[40], m_Pt1.y - m_ScaleValue[15]);
            	path.lineTo(m_Pt1.x + m_ScaleValue[40], m_Pt1.y + m_ScaleValue[15]);
            	path.lineTo(m_Pt1.x + m_ScaleValue[70], m_Pt1.y);
            	path.lineTo(m_Pt1.x + m_ScaleValue[40], m_Pt1.y - m_ScaleValue[15]);
            	path.lineTo(m_Pt1.x + m_ScaleValue[40], m_Pt1.y - m_ScaleValue[14]);

            	path.moveTo(m_Pt1.x - m_ScaleValue[15], m_Pt1.y - m_ScaleValue[40]);
            	path.lineTo(m_Pt1.x + m_ScaleValue[15], m_Pt1.y - m_ScaleValue[40]);
            	path.lineTo(m_Pt1.x, m_Pt1.y - m_ScaleValue[70]);
            	path.lineTo(m_Pt1.x - m_ScaleValue[15], m_Pt1.y - m_ScaleValue[40]);
            	path.lineTo(m_Pt1.x - m_ScaleValue[14], m_Pt1.y - m_ScaleValue[40]);

            	path.moveTo(m_Pt1.x - m_ScaleValue[15], m_Pt1.y + m_ScaleValue[40]);
            	path.lineTo(m_Pt1.x + m_ScaleValue[15], m_Pt1.y + m_ScaleValue[40]);
            	path.lineTo(m_Pt1.x, m_Pt1.y + m_ScaleValue[70]);
            	path.lineTo(m_Pt1.x - m_ScaleValue[15], m_Pt1.y + m_ScaleValue[40]);
            	path.lineTo(m_Pt1.x - m_ScaleValue[14], m_Pt1.y + m_ScaleValue[40]);
            	
                canvas.drawPath(path, paint);
                canvas.drawPath(path, paintLine);
                break;
            // Adds a vertical 16 dp stroke and falls through, so the plus is this stroke plus the
            // horizontal one shared with the minus.
            case CIRCLE_PLUS:
            	path.moveTo(m_Pt1.x, m_Pt1.y - m_ScaleValue[8]);
            	path.lineTo(m_Pt1.x, m_Pt1.y + m_ScaleValue[8]);
            case CIRCLE_MINUS:
                // The outer circle passes through m_Pt2, and a 13 dp ring is added around the
                // centre mark in both cases.
                float r = PointUtils.distanceBetweenPoints(m_Pt1, m_Pt2);
            	path.addCircle(m_Pt1.x, m_Pt1.y, r, Direction.CW);
            	path.addCircle(m_Pt1.x, m_Pt1.y, m_ScaleValue[13], Direction.CW);
            	path.moveTo(m_Pt1.x - m_ScaleValue[8], m_Pt1.y);
            	path.lineTo(m_Pt1.x + m_ScaleValue[8], m_Pt1.y);
                // The open line segments enclose no area, so only the stroke pass shows them.
                canvas.drawPath(path, paint);
                canvas.drawPath(path, paintLine);
                break;
            default:
                break;
        }
        // Counter box: 260 by 26 dp, inset 3 dp from the top-left corner, with 10 dp corner radii.
        if (m_f_Counter) {
        	Path p = new Path();
        	paintLine.setColor(Color.WHITE);
            paint.setARGB(0xbf, 0x00, 0x00, 0x00);
	        float x = LINE_WIDTH;
	        float y = LINE_WIDTH;
	        RectF rect = new RectF(x, y, x + COUNTER_WIDTH, y + COUNTER_HEIGHT);
        	p.addRoundRect(rect, m_ScaleValue[10], m_ScaleValue[10], Direction.CW);
            canvas.drawPath(p, paint);
            canvas.drawPath(p, paintLine);
            Paint textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(m_ScaleValue[21]);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Align.CENTER);
            // The baseline is COUNTER_HEIGHT minus the inset plus 1 dp, i.e. 24 dp from the top,
            // and the text is centred horizontally in the box.
            canvas.drawText(m_CounterValue, x + (COUNTER_WIDTH / 2), COUNTER_HEIGHT - y + m_ScaleValue[1], textPaint);
        }
        if (m_f_VCR) {
        	Path p = new Path();
        	paintLine.setColor(Color.WHITE);
            paint.setARGB(0xbf, 0x00, 0x00, 0x00);
	        float x = VCR_BAR_OFFSET_X;
	        // The bar sits LINE_WIDTH above the bottom edge and is inset LINE_WIDTH on each side;
	        // e.g. a 1080 px view at density 2.0 gives a 1068 px bar with slots about 152.6 px
	        // wide.
	        float y = getHeight() - vCRHeight() - LINE_WIDTH;
	        RectF rect = new RectF(x, y, x + vCRWidth(), y + vCRHeight());
        	p.addRoundRect(rect, m_ScaleValue[10], m_ScaleValue[10], Direction.CW);
            canvas.drawPath(p, paint);
            canvas.drawPath(p, paintLine);
            float w = vCRControlWidth();
            y += vCRHeight() / 2.f;
            // Each icon is centred on its slot, and the selected-colour copy is drawn over it when
            // the highlight centre lies strictly inside that slot. Slot 3 is left out because
            // actionVCR shows its selected state by replacing entry 3 itself.
            for (int i = 0; i < VCR_BAR_NB_CONTROLS; i++) {
            	float xPos = vCRControlXPosForIndex(i);
            	Bitmap b = m_VCRButtonArray.get(i);
            	float left = xPos - b.getWidth() / 2;
            	float top = y - b.getHeight() / 2;
            	canvas.drawBitmap(b, left, top, mPaint);
            	if (i != 3) {
                    if (m_PtVCR_x > xPos - w / 2 && m_PtVCR_x < w / 2 + xPos) {
                    	b = m_VCRButtonSelectedArray.get(i);
                    	canvas.drawBitmap(b, left, top, mPaint);
                    }
            	}
			}
        	paintLine.setARGB(0xff, 0x00, 0xfe, 0x00);
	        y = getHeight() - vCRHeight() - LINE_WIDTH;
	        // Green outline one slot wide, centred on m_PtVCR_x and covering the full bar height.
	        rect.set(m_PtVCR_x - w / 2, y, m_PtVCR_x - w / 2 + w, y + vCRHeight());
        	p.reset();
        	p.addRoundRect(rect, m_ScaleValue[10], m_ScaleValue[10], Direction.CW);
            canvas.drawPath(p, paintLine);
        	paintLine.setARGB(0xff, 0x00, 0xfe, 0x00);
            paint.setARGB(0xbf, 0x00, 0x00, 0x00);
	        // Indicator box: four line widths past COUNTER_WIDTH, so 272 dp from the left, and 32
	        // by 26 dp in size.
	        x = COUNTER_WIDTH + LINE_WIDTH * 4;
	        y = LINE_WIDTH;
	        rect.set(x, y, x + INDICATOR_WIDTH, y + INDICATOR_HEIGHT);
        	p.reset();
        	p.addRoundRect(rect, m_ScaleValue[10], m_ScaleValue[10], Direction.CW);
            canvas.drawPath(p, paint);
            canvas.drawPath(p, paintLine);
        	// The 30 dp icon is centred in the 26 dp high box, so its bitmap extends 2 dp above
        	// and below the box, while the painted shape stays within the box.
        	Bitmap b = m_VCRIndicatorArray.get(m_VCRControl.ordinal());
        	float left = rect.left + (rect.right - rect.left) / 2 - b.getWidth() / 2;
        	float top = rect.top + (rect.bottom - rect.top) / 2 - b.getHeight() / 2;
        	canvas.drawBitmap(b, left, top, mPaint);
        }
    }

	/**
	 * Stops painting any touch shape; the counter and bar flags are left unchanged.
	 */
	public void clean() {
		m_DrawCommands = DRAW_COMMANDS.CLEAN;
		this.invalidate();
	}

	/**
	 * Shows four arrows around pt1 until another draw call or clean; pt1 is read on every repaint.
	 */
	public void drawArrows(Point pt1) {
		m_Pt1 = pt1;
		m_DrawCommands = DRAW_COMMANDS.ARROWS;
		this.invalidate();
	}

	/**
	 * Shows a circle centred on pt1 and passing through pt2, with a minus mark at the centre.
	 */
	public void drawCircleMinus(Point pt1, Point pt2) {
		m_Pt1 = pt1;
		m_Pt2 = pt2;
		m_DrawCommands = DRAW_COMMANDS.CIRCLE_MINUS;
		this.invalidate();		
	}

	/**
	 * Same circle as drawCircleMinus, with a plus mark at the centre.
	 */
	public void drawCirclePlus(Point pt1, Point pt2) {
		m_Pt1 = pt1;
		m_Pt2 = pt2;
		m_DrawCommands = DRAW_COMMANDS.CIRCLE_PLUS;
		this.invalidate();		
	}

	/**
	 * Shows or hides only the counter box.
	 */
	public void drawCounter(boolean state) {
		m_f_Counter = state;
		this.invalidate();
	}

	/**
	 * Shows or hides the bar and the counter together; drawCounter can still change the counter
	 * alone afterwards.
	 */
	public void drawVCR(boolean state) {
		m_f_VCR = state;
		m_f_Counter = state;
		this.invalidate();
	}

	/**
	 * Sets an opaque white background and attaches the fade_out animation; the listener below
	 * clears the background and attaches fade_in when that animation ends.
	 */
	public void flashScreen() {
		this.setBackgroundColor(0xffffffff);
		Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
		a.setAnimationListener(flashScreenListener);
		this.setAnimation(a);
	}
	
	Animation.AnimationListener flashScreenListener = new Animation.AnimationListener() {
        public void onAnimationStart(Animation animation) {}
        public void onAnimationRepeat(Animation animation) {}
        public void onAnimationEnd(Animation animation) {
    		setBackgroundColor(0x00000000);
    		Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
    		setAnimation(a);
        }
    };

	public String getM_CounterValue() {
		return m_CounterValue;
	}

	/**
	 * Repaints only while the counter is shown; otherwise the new value appears the next time the
	 * counter is drawn.
	 */
	public void setM_CounterValue(String m_CounterValue) {
		this.m_CounterValue = m_CounterValue;
		if (m_f_Counter) {
			invalidate();
		}
	}

	/**
	 * Applies one bar touch event, chosen by mode. VCR_BUTTON snaps the highlight to the touched
	 * slot and steps the state. VCR_BUTTON_DONE resets slot 3 to a white icon. VCR_SLIDE moves the
	 * highlight with the touch x. VCR_SLIDE_DONE returns to PAUSE with the highlight on slot 3.
	 * Every call ends with a repaint.
	 */
	public void actionVCR(Point pt, Display.MODE mode) {
		// Computed for every mode, though the two DONE modes do not use it.
		VCR_CONTROL vcr = getVCRControl(pt.x);
		switch (mode) {
			case VCR_SLIDE_DONE:
				setM_VCRControl(VCR_CONTROL.PAUSE);
				break;
			case VCR_BUTTON:
				m_PtVCR_x = (int)vCRControlSnap(pt.x);
				switch (vcr) {
					// The play slot toggles: PAUSE goes to PLAY and any other state goes to PAUSE,
					// and slot 3 shows the new state's icon in green.
					case PLAY:
						switch (m_VCRControl) {
						case PAUSE:
							m_VCRControl = VCR_CONTROL.PLAY;
							m_VCRButtonArray.remove(3);
					        m_VCRButtonArray.add(3, getBitmap(VCR_CONTROL.PLAY, SELECTED_COLOR, false));
							break;
						default:
							m_VCRControl = VCR_CONTROL.PAUSE;
							m_VCRButtonArray.remove(3);
					        m_VCRButtonArray.add(3, getBitmap(VCR_CONTROL.PAUSE, SELECTED_COLOR, false));
							break;
						}
						break;
					// Either half of slot 1 steps the state: BACKWARD goes to FAST_BACKWARD and
					// any other state to BACKWARD, so repeated presses alternate between the two.
					case BACKWARD:
					case FAST_BACKWARD:
						switch (m_VCRControl) {
						case BACKWARD:
							m_VCRControl = VCR_CONTROL.FAST_BACKWARD;
							break;
						default:
							m_VCRControl = VCR_CONTROL.BACKWARD;
							break;
						}
						break;
					// The same two-step alternation, for slot 5.
					case FORWARD:
					case FAST_FORWARD:
						switch (m_VCRControl) {
						case FORWARD:
							m_VCRControl = VCR_CONTROL.FAST_FORWARD;
							break;
						default:
							m_VCRControl = VCR_CONTROL.FORWARD;
							break;
						}
						break;
					default:
						m_VCRControl = vcr;
						break;
				}
				break;
			// Slot 3 gets the PLAY icon while paused and the PAUSE icon in any other state, both
			// in white.
			case VCR_BUTTON_DONE:
				switch (m_VCRControl) {
				case PAUSE:
					m_VCRButtonArray.remove(3);
			        m_VCRButtonArray.add(3, getBitmap(VCR_CONTROL.PLAY, DEFAULT_COLOR, false));
					break;
				default:
					m_VCRButtonArray.remove(3);
			        m_VCRButtonArray.add(3, getBitmap(VCR_CONTROL.PAUSE, DEFAULT_COLOR, false));
					break;
				}
				break;
			// While sliding, the state becomes the control under the touch, including the FAST
			// variants from the outer halves of slots 1 and 5; over slot 3 it becomes PAUSE.
			case VCR_SLIDE:
				m_PtVCR_x = pt.x;
				switch (vcr) {
					case PLAY:
						switch (m_VCRControl) {
						case PLAY:
						case PAUSE:
							break;
						// From any state except PLAY or PAUSE, slot 3 switches to the green pause
						// icon.
						default:
							m_VCRButtonArray.remove(3);
					        m_VCRButtonArray.add(3, getBitmap(VCR_CONTROL.PAUSE, SELECTED_COLOR, false));
							break;
						}
						vcr = VCR_CONTROL.PAUSE;
						break;
					case FAST_BACKWARD:
					case BACKWARD:
					case FORWARD:
					case FAST_FORWARD:
						break;
					// Over an event or image slot, slot 3 shows the white pause icon.
					default:
						m_VCRButtonArray.remove(3);
				        m_VCRButtonArray.add(3, getBitmap(VCR_CONTROL.PAUSE, DEFAULT_COLOR, false));
						break;
				}
				m_VCRControl = vcr;
				break;
			default:
				break;
		}
		this.invalidate();
	}

	/**
	 * Maps an x in view pixels to the control under it, measured from the bar's left inset. Slots
	 * 1 and 5 are split at their middle into two controls, so the bar has nine zones. With 152.6
	 * px slots and a 6 px inset, x = 200 gives 194, which is past one slot but short of 1.5 slots
	 * (228.9), so the result is FAST_BACKWARD. Points left of the bar give PREVIOUS_EVENT and
	 * points past slot 5 give NEXT_EVENT.
	 */
	private VCR_CONTROL getVCRControl(int ptX) {
		float w = vCRControlWidth();
		VCR_CONTROL vcr;
		int x = ptX - VCR_BAR_OFFSET_X;
		if (x < w) {
			vcr = VCR_CONTROL.PREVIOUS_EVENT;
		} else if (x < w + w / 2) {
			vcr = VCR_CONTROL.FAST_BACKWARD;
		} else if (x < 2 * w) {
			vcr = VCR_CONTROL.BACKWARD;
		} else if (x < 3 * w) {
			vcr = VCR_CONTROL.PREVIOUS_IMAGE;
		} else if (x < 4 * w) {
			vcr = VCR_CONTROL.PLAY;
		} else if (x < 5 * w) {
			vcr = VCR_CONTROL.NEXT_IMAGE;
		} else if (x < 5 * w + w / 2) {
			vcr = VCR_CONTROL.FORWARD;
		} else if (x < 6 * w) {
			vcr = VCR_CONTROL.FAST_FORWARD;
		} else {
			vcr = VCR_CONTROL.NEXT_EVENT;
		}
		return vcr;
	}

	/**
	 * Returns the view height minus the bar height in whole pixels, e.g. 1920 - 68 = 1852 at
	 * density 2.0.
	 */
	public int getVCRTop() {
		return (int)(getHeight() - vCRHeight());
	}

	private float vCRHeight() {
		return VCR_BAR_HEIGHT;
	}

	private float vCRWidth() {
		return getWidth() - VCR_BAR_OFFSET_X * 2;
	}

	/**
	 * Slot width in pixels, kept as a float; nothing is rounded until a caller casts.
	 */
	private float vCRControlWidth() {
		return vCRWidth() / VCR_BAR_NB_CONTROLS;
	}

	/**
	 * Snaps x to the centre of the first slot whose right edge lies beyond it; e.g. with 152.6 px
	 * slots, x = 200 falls in slot 1 and snaps to 6 + 1.5 * 152.6, about 234.9. An x at or past
	 * the bar's right end is returned unchanged.
	 */
	private float vCRControlSnap(int ptX) {
		float xPos = vCRControlWidth();
		float xSnap = ptX;
		for (int i = 0; i < VCR_BAR_NB_CONTROLS; i++) {
			if (ptX < xPos * (1 + i) + VCR_BAR_OFFSET_X) {
				xSnap = vCRControlXPosForIndex(i);
				break;
			}
		}
		return xSnap;
	}

	/**
	 * Returns the slot centre for a state: the FAST variants share their normal slot, PLAY and
	 * PAUSE share slot 3, and any other value gives 0.
	 */
	private float vCRControlSnap(VCR_CONTROL vcr) {
		float xSnap = 0;
		switch (vcr) {
			case PREVIOUS_EVENT:
				xSnap = vCRControlXPosForIndex(0);
				break;
			case BACKWARD:
			case FAST_BACKWARD:
				xSnap = vCRControlXPosForIndex(1);
				break;
			case PREVIOUS_IMAGE:
				xSnap = vCRControlXPosForIndex(2);
				break;
			case PLAY:
			case PAUSE:
				xSnap = vCRControlXPosForIndex(3);
				break;
			case NEXT_IMAGE:
				xSnap = vCRControlXPosForIndex(4);
				break;
			case FORWARD:
			case FAST_FORWARD:
				xSnap = vCRControlXPosForIndex(5);
				break;
			case NEXT_EVENT:
				xSnap = vCRControlXPosForIndex(6);
				break;
			default:
				break;
		}
		return xSnap;
	}

	/**
	 * Slot centre is the inset plus index + 0.5 slot widths; slot 3 of a 1068 px bar is at 6 + 3.5
	 * * 152.6, about 540, the middle of a 1080 px view.
	 */
	private float vCRControlXPosForIndex(int index) {
		float width = vCRControlWidth();
		return VCR_BAR_OFFSET_X + width * (1 + index * 2) / 2;
	}

	/**
	 * Slot centres depend on the view width, so the highlight is re-snapped to the current state's
	 * slot on every size change; this also replaces the position set in the constructor, which was
	 * computed before the view had a size.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		m_PtVCR_x = (int)vCRControlSnap(m_VCRControl);
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public VCR_CONTROL getM_VCRControl() {
		return m_VCRControl;
	}

	/**
	 * Sets the state, puts the white PLAY icon in slot 3 when paused and the white PAUSE icon
	 * otherwise, and snaps the highlight to the state's slot. It does not invalidate, so the
	 * change appears on the next repaint.
	 */
	public void setM_VCRControl(VCR_CONTROL control) {
		m_VCRControl = control;
		switch (m_VCRControl) {
		case PAUSE:
			m_VCRButtonArray.remove(3);
	        m_VCRButtonArray.add(3, getBitmap(VCR_CONTROL.PLAY, DEFAULT_COLOR, false));
			break;
		default:
			m_VCRButtonArray.remove(3);
	        m_VCRButtonArray.add(3, getBitmap(VCR_CONTROL.PAUSE, DEFAULT_COLOR, false));
			break;
		}
        m_PtVCR_x = (int)vCRControlSnap(control);
	}
}
