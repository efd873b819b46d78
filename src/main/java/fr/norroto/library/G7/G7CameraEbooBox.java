package fr.norroto.library.G7;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Environment;
import android.provider.MediaStore;

import fr.norroto.library.Application;
import fr.norroto.library.R;
import fr.norroto.library.device.Camera;
import fr.norroto.library.error.Error.RET;
import fr.norroto.library.networking.communication.protocol.Protocol;
import fr.norroto.library.utils.BitmapUtils;
import fr.norroto.library.vcr.VCRContext;
import fr.norroto.library.zoom.ZoomUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * Cette classe représente la G7 d'une caméra Eboo BOX
 */
public class G7CameraEbooBox extends G7SingleView {
	/****************************/
	/** Constantes             **/
	/****************************/
	/** @see android.graphics.Paint */
	private static final Paint SCALE_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	/** délai en millisecondes entre chaque message de contrôle */
	private static final int DELAY_BETWEEN_CONTROL = 750;
	/** @see fr.norroto.library.zoom.ZoomUtils */
	private static final int EPSILON = 2;
	/** @see fr.norroto.library.zoom.ZoomUtils */
	private static final int ZOOM_MAX = 20;
	/** @see fr.norroto.library.zoom.ZoomUtils */
	private static final int ZOOM_MIN = 1;
	/****************************/
	/** Variables              **/
	/****************************/
	/** Flag Real Time */
	private boolean m_f_RealTime;
	/** Flag Calendar */
	private boolean m_f_Calendar;
	/** Flag VCR */
	private boolean m_f_VCR;
	/** Flag Date */
	private boolean m_f_Date;
	/** Flag Event Matrice */
	private boolean m_f_EventMatrice;
	/** G7 initial d'initialisation */
	private G7 m_InitG7;
	
	
	
	/****************************/
	/** Constructeur             **/
	/****************************/
	/**
	 * Constructeur
	 * @param p_App
	 */
	public G7CameraEbooBox(Application p_App){
		m_p_Application = p_App;
		m_p_EbooBox = p_App.getM_p_EbooBox();
		m_p_Camera = p_App.getM_p_Camera();
		m_G7 = G7.INIT;
		// The nested init state starts at INIT, so the first g7 call resets the camera view before
		// anything else runs.
		m_InitG7 = G7.INIT;
		m_Ret = RET.OK;
	}
	
	
	
	/****************************/
	/** Pre-scénario           **/
	/****************************/
	/**
	 * Pre-scénario
	 * @return RET : OK / Erreur réseau / Message d'erreur
	 * @see fr.norroto.library.error.Error.RET
	 */
	@Override
	public RET g7() {
		// Each call performs one step and stores the next state in m_G7. Q_ states send a request
		// and R_ states poll for its answer. The returned m_Ret is the last answer status, which
		// stays OK until a first answer arrives.
		switch(m_G7){
		case INIT:
			// m_G7 stays INIT until a nested step sets it. The flags are cleared only when a
			// sequence starts, so the event matrix request that VCR queues below is kept while the
			// first image is fetched.
			if(m_InitG7 == G7.INIT || m_InitG7 == G7.SWAP_MODE){
				m_f_RealTime = false;
				m_f_Calendar = false;
				m_f_VCR = false;
				super.setM_f_Rotation(false);
				m_f_Slide = false;
				m_f_Zoom = false;
				m_f_Display = false;
				m_f_Snapshot = false;
				m_f_EventMatrice = false;
			}
			
			switch(m_InitG7){
			//*****************************
			case INIT:
				m_p_Camera.setM_ImageRef(0);
				m_p_Camera.setM_CenterX(Camera.DEFAULT_CENTER_X);
				m_p_Camera.setM_CenterY(Camera.DEFAULT_CENTER_Y);
				m_p_Camera.setM_Zoom(Camera.DEFAULT_ZOOM);
				// REAL_TIME goes straight to FLAGS_TEST. CALENDAR and VCR first fetch one image
				// through the nested Q_GET_IMAGE and R_GET_IMAGE steps, and VCR also queues an
				// event matrix request.
				switch(m_p_Camera.getM_DisplayMode()){
				case REAL_TIME:
					m_G7 = G7.FLAGS_TEST;
					break;
				case CALENDAR:
					m_InitG7 = G7.Q_GET_IMAGE;
					break;
				case VCR:
					m_f_EventMatrice = true;
					m_InitG7 = G7.Q_GET_IMAGE;
					break;
				}
				break;
			//*****************************
			case SWAP_MODE:
				m_p_Camera.getM_VCRContext().setM_VCRControl(VCRContext.VCR_CONTROL.PAUSE);
				// The view reset only applies to pilotable cameras. VCR falls through into
				// CALENDAR, so both set mode 7 and stop the real-time stream.
				switch(m_p_Camera.getM_DisplayMode()){
				case REAL_TIME:
					if(m_p_Camera.isPilotable()){
						m_p_Camera.setM_ImageRef(0);
						m_p_Camera.setM_CenterX(Camera.DEFAULT_CENTER_X);
						m_p_Camera.setM_CenterY(Camera.DEFAULT_CENTER_Y);
						m_p_Camera.setM_Zoom(Camera.DEFAULT_ZOOM);
					}
					m_p_Camera.setM_Mode(Protocol.REAL_TIME);
					break;
				case VCR:
					m_f_EventMatrice = true;
				case CALENDAR:
					m_p_Camera.setM_Mode(Protocol.IMAGE_BY_DATE_BACKWARD);
					m_p_EbooBox.stopRealTimeStream();
					break;
				}
				m_G7 = G7.FLAGS_TEST;
				break;
			//*****************************
			case Q_GET_IMAGE:
				// The request is sent in mode 5, and the user's mode is restored right after so
				// later steps keep using it.
				byte currentMode = m_p_Camera.getM_Mode();
				m_p_Camera.setM_Mode(Protocol.IMAGE_BY_DATE_FORWARD);
				// If the send fails, qGetImage returns m_G7, which is INIT here, so the next call
				// restarts the init sequence from the camera reset. A camera that cannot be displayed
				// gets its placeholder at once and FLAGS_TEST, which ends the init sequence.
				m_InitG7 = qGetImage();
				m_p_Camera.setM_Mode(currentMode);
				if(m_InitG7 == G7.FLAGS_TEST){
					m_G7 = G7.FLAGS_TEST;
				}
				break;
			//*****************************
			case R_GET_IMAGE:
				// If the answer is still pending, this returns INIT with m_InitG7 unchanged, so
				// the next call polls again. A network error moves to IDLE.
				m_G7 = rGetImage();
				break;
			}
			break;
			
		//**************************************************************
		case FLAGS_TEST:
			// The order of these tests sets the priority, and only one action is dispatched per
			// call. Mode changes come first, then the event matrix, view changes, snapshot,
			// display, date and VCR controls.
			if(m_f_RealTime){
				m_G7 = G7.INIT;
				m_InitG7 = G7.SWAP_MODE;
				break;
			}
			if(m_f_Calendar){
				m_G7 = G7.INIT;
				m_InitG7 = G7.SWAP_MODE;
				break;
			}
			if(m_f_VCR){
				m_G7 = G7.INIT;
				m_InitG7 = G7.SWAP_MODE;
				break;
			}
			if(m_f_EventMatrice){
				m_G7 = G7.Q_SET_EVENT_MATRICE;
				break;
			}
			if(isM_f_Rotation()){
				m_G7 = G7.ROTATION;
				break;
			}
			if(m_f_Slide){
				m_G7 = G7.SLIDE;
				// A pilotable camera in real time is moved physically. Otherwise the slide is done
				// in software on the image.
				if(m_p_Camera.getM_DisplayMode() == Camera.DISPLAY_MODE.REAL_TIME
						&& m_p_Camera.isPilotable()){
					m_G7 = G7.Q_PTZ_SLIDE;
				}
				break;
			}
			if(m_f_Zoom){
				m_G7 = G7.ZOOM;
				if(m_p_Camera.getM_DisplayMode() == Camera.DISPLAY_MODE.REAL_TIME
						&& m_p_Camera.isPilotable()){
					m_G7 = G7.Q_PTZ_CENTER_ZOOM;
				}
				break;
			}
			if(m_f_Snapshot){
				m_G7 = G7.Q_SNAPSHOT;
				break;
			}
			if(m_f_Display){
				m_G7 = G7.DISPLAY;
				break;
			}
			if(m_f_Date){
				m_G7 = G7.DATE;
				break;
			}
			// VCR controls are handled only after any pending display, so the current frame is
			// drawn before the next one is requested.
			if(m_p_Camera.getM_VCRContext().isM_f_PreviousImage()){
				m_G7 = G7.PREVIOUS_IMAGE;
				break;
			}
			if(m_p_Camera.getM_VCRContext().isM_f_NextImage()){
				m_G7 = G7.NEXT_IMAGE;
				break;
			}
			if(m_p_Camera.getM_VCRContext().isM_f_Play()){
				m_G7 = G7.PLAY;
				break;
			}
			if(m_p_Camera.getM_VCRContext().isM_f_PreviousEvent()){
				m_G7 = G7.PREVIOUS_EVENT;
				break;
			}
			if(m_p_Camera.getM_VCRContext().isM_f_NextEvent()){
				m_G7 = G7.NEXT_EVENT;
				break;
			}
			//si rien : en temps réel, récupération de l'image suivante
			if(m_p_Camera.getM_DisplayMode() == Camera.DISPLAY_MODE.REAL_TIME){
				m_G7 = G7.Q_GET_IMAGE;
			}
			// Outside real time, with nothing pending, the state stays FLAGS_TEST and each call
			// just re-tests the flags.
			break;
			
		//****************************************************************
		case DISPLAY:
			m_G7 = display();
			break;
			
		//****************************************************************
		case Q_GET_IMAGE:
			m_G7 = qGetImage();
			break;
			
		//****************************************************************
		case R_GET_IMAGE:
			m_G7 = rGetImage();
			break;
			
		//****************************************************************
		case ROTATION:
			// VCR falls through into CALENDAR. Both switch to mode 5 before the view changes, and
			// VCR also re-sends the event matrix.
			switch(m_p_Camera.getM_DisplayMode()){
			case VCR:
				m_f_EventMatrice = true;
			case CALENDAR:
				m_p_Camera.setM_Mode(Protocol.IMAGE_BY_DATE_FORWARD);
				break;
			}
			m_G7 = rotation();
			break;
			
		//****************************************************************
		case SLIDE:
			switch(m_p_Camera.getM_DisplayMode()){
			case VCR:
				m_f_EventMatrice = true;
			case CALENDAR:
				m_p_Camera.setM_Mode(Protocol.IMAGE_BY_DATE_FORWARD);
				break;
			}
			m_G7 = slide();
			break;
			
		//****************************************************************
		case Q_PTZ_SLIDE:
			m_G7 = qPTZSlide();
			break;
			
		//****************************************************************
		case R_PTZ_SLIDE:
			m_G7 = rPTZSlide();
			break;
			
		//****************************************************************
		case ZOOM:
			switch(m_p_Camera.getM_DisplayMode()){
			case VCR:
				m_f_EventMatrice = true;
			case CALENDAR:
				m_p_Camera.setM_Mode(Protocol.IMAGE_BY_DATE_FORWARD);
				break;
			}
			m_G7 = zoom();
			break;
			
		//****************************************************************
		case Q_PTZ_ZOOM:
			m_G7 = qPTZZoom();
			break;
			
		//****************************************************************
		case R_PTZ_ZOOM:
			m_G7 = rPTZZoom();
			break;
			
		//****************************************************************
		case Q_PTZ_CENTER_ZOOM:
			m_G7 = qPTZCenterZoom();
			break;
			
		//****************************************************************
		case R_PTZ_CENTER_ZOOM:
			m_G7 = rPTZCenterZoom();
			break;
			
		//****************************************************************
		case DATE:
			m_G7 = getDate();
			break;
			
		//****************************************************************
		case PLAY:
			m_G7 = play();
			break;
			
		//****************************************************************
		case PREVIOUS_IMAGE:
			m_G7 = previousImage();
			break;
			
		//****************************************************************
		case NEXT_IMAGE:
			m_G7 = nextImage();
			break;
			
		//****************************************************************
		case PREVIOUS_EVENT:
			m_G7 = previousEvent();
			break;
			
		//****************************************************************
		case NEXT_EVENT:
			m_G7 = nextEvent();
			break;
			
		//****************************************************************
		case Q_SNAPSHOT:
			m_G7 = qSnapshot();
			break;
			
		//****************************************************************
		case R_SNAPSHOT:
			m_G7 = rSnapshot();
			break;
			
		//****************************************************************
		case Q_SET_EVENT_MATRICE:
			m_G7 = qSetEventMatrice();
			break;
			
		//****************************************************************
		case R_SET_EVENT_MATRICE:
			m_G7 = rSetEventMatrice();
			break;
			
		//****************************************************************
		default:
			break;
		}
		
		return m_Ret;
	}
	
	
	
	/****************************/
	/** actions abstraites     **/
	/****************************/
	/**
	 * Question pour récupérer une image
	 * @return m_G7 : R_GET_IMAGE / m_G7 / FLAGS_TEST
	 */
	@Override
	protected G7 qGetImage(){
		G7 mG7;
		
		// Mode 0 reads the live stream, and every other mode asks for a single image.
		if(m_p_Camera.isDisplayable()){
			switch(m_p_Camera.getM_Mode()){
			case Protocol.REAL_TIME:
				if(m_p_EbooBox.getLiveImageStreamForCamera(m_p_Camera)) {
					mG7 = G7.R_GET_IMAGE;
				} else {
					// A failed send keeps the same state, so the request is retried on the next
					// call.
					mG7 = m_G7;
				}
				break;
			//*****************************
			default:
				if(m_p_EbooBox.getImage(m_p_Camera)){
					mG7 = G7.R_GET_IMAGE;
				} else {
					mG7 = m_G7;
				}
				break;
			}
		} else {
			// No request is sent. A placeholder at the camera size is drawn with the icon scaled
			// to half the shorter side, e.g. 640x480 gives a 240x240 icon at (200,120).
			Bitmap returnedBitmap = Bitmap.createBitmap(
					m_p_Camera.getM_Width(), 
					m_p_Camera.getM_Height(), 
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(returnedBitmap);
			Bitmap bitmap = BitmapFactory.decodeResource(m_p_Application.getResources(), 
					R.drawable.forbidden);
			if (bitmap != null) {
				int minSize = Math.min(canvas.getWidth(), canvas.getHeight()); 
				bitmap = BitmapUtils.resizeBitmap(bitmap, (int) (minSize * 0.5f), (int) (minSize * 0.5f));
				canvas.drawBitmap(bitmap, 
						(canvas.getWidth() - bitmap.getWidth()) / 2, 
						(canvas.getHeight() - bitmap.getHeight()) / 2,
						SCALE_PAINT);
				bitmap.recycle();
			}
			m_p_Camera.setM_ImageRef(0);
			m_p_Camera.setM_ImageBitmap(returnedBitmap);
			//notify
			m_p_Application.sendChangeStateToListener(Application.DISPLAY, m_Ret);
			mG7 = G7.FLAGS_TEST;
		}
		
		return mG7;
	}

	/**
	 * Attente de réponse pour une image
	 * @return m_G7 : IDLE / R_GET_IMAGE ou FLAGS_TEST
	 */
	@Override
	protected G7 rGetImage(){
		G7 mG7 = m_G7;

		//check network
		m_Ret = m_p_EbooBox.answer();
		// Any other status leaves the state unchanged, so the answer is polled again on the next
		// call.
		switch(m_Ret){
		case OK:
			m_f_Display = true;
			mG7 = G7.FLAGS_TEST;
			break;
		case TIMEOUT:
		case ERROR:
		case NO_NETWORK:
		case CONNECTION_CLOSED:
			m_p_Application.sendChangeStateToListener(Application.ERROR, m_Ret);
			mG7 = G7.IDLE;
			break;
		default:
			break;
		}
		
		return mG7;
	}

	/**
	 * Affichage de l'image
	 * @return m_G7 : FLAGS_TEST
	 */
	@Override
	protected G7 display(){
		G7 mG7;
		Bitmap returnedBitmap;
		Bitmap bitmap;
		
		//for a no_image image
		if (m_p_Camera.isFilterNoImage()) {
			// Nothing is drawn, but the display flag is still cleared so the request is not
			// repeated.
			m_f_Display = false;
			mG7 = G7.FLAGS_TEST;
		} else {

		// Status 0 draws the no-image placeholder, status 1 builds the image, and status 3 draws
		// the disconnected placeholder. Any other status draws nothing but still clears the flag
		// below.
		switch(m_p_Camera.getM_Status()){
		case 0:
			returnedBitmap = Bitmap.createBitmap(
					m_p_Camera.getM_Width(), 
					m_p_Camera.getM_Height(), 
					Bitmap.Config.RGB_565);
			Canvas canvasNoImage = new Canvas(returnedBitmap);
			bitmap = BitmapFactory.decodeResource(m_p_Application.getResources(), 
					R.drawable.no_image);
			if (bitmap != null) {
				int minSize = Math.min(canvasNoImage.getWidth(), canvasNoImage.getHeight()); 
				bitmap = BitmapUtils.resizeBitmap(bitmap, (int) (minSize * 0.5f), (int) (minSize * 0.5f));
				canvasNoImage.drawBitmap(bitmap, 
						(canvasNoImage.getWidth() - bitmap.getWidth()) / 2, 
						(canvasNoImage.getHeight() - bitmap.getHeight()) / 2,
						SCALE_PAINT);
				bitmap.recycle();
			}
			m_p_Camera.setM_ImageRef(0);
			m_p_Camera.setM_ImageBitmap(returnedBitmap);
			//notify
			m_p_Application.sendChangeStateToListener(Application.DISPLAY, m_Ret);
			break;
		//*****************************
		case 1:
			if(m_p_Camera.getM_NbImage() > 0){
				short width;
				short height;
				// A size of 0 or less falls back to the camera size for that axis.
				if(m_p_Camera.getM_ImageWidth() > 0){
					width = m_p_Camera.getM_ImageWidth();
				} else {
					width = m_p_Camera.getM_Width();
				}
				if(m_p_Camera.getM_ImageHeight() > 0){
					height = m_p_Camera.getM_ImageHeight();
				} else {
					height = m_p_Camera.getM_Height();
				}
				
				returnedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
				Canvas canvasImage = new Canvas(returnedBitmap);
				bitmap = m_p_Camera.getM_ImageBitmap();
				if(bitmap != null){
					canvasImage.drawBitmap(bitmap, 0, 0, SCALE_PAINT);
				}
				
				ArrayList<Map<String, Object>> underImage = m_p_Camera.getM_UnderImage();
				// Tiles are drawn in list order at their offsets over the base image, so later
				// tiles cover earlier ones. A tile that fails to decode is skipped.
				for(int i = 0; i < m_p_Camera.getM_NbImage(); i++){
					Short offsetX = (Short) underImage.get(i).get("offsetX");
					Short offsetY = (Short) underImage.get(i).get("offsetY");
					Integer size = (Integer) underImage.get(i).get("size");
					byte[] buffer = (byte[]) underImage.get(i).get("buffer");
					
					bitmap = BitmapUtils.decodeByteArray(buffer, 0, size, canvasImage.getWidth(), canvasImage.getHeight());
					if(bitmap != null){
						canvasImage.drawBitmap(bitmap, offsetX, offsetY, SCALE_PAINT);
						underImage.get(i).clear();
						bitmap.recycle();
					}
				}
				// Clearing the list means each tile is drawn only once, including skipped ones.
				underImage.clear();
				
				m_p_Camera.setM_ImageBitmap(returnedBitmap);
				//notify
				m_p_Application.sendChangeStateToListener(Application.DISPLAY, m_Ret);
			}
			break;
		//*****************************
		case 3:
			returnedBitmap = Bitmap.createBitmap(
					m_p_Camera.getM_Width(), 
					m_p_Camera.getM_Height(), 
					Bitmap.Config.RGB_565);
			Canvas canvasNoConnection = new Canvas(returnedBitmap);
			bitmap = BitmapFactory.decodeResource(m_p_Application.getResources(), 
					R.drawable.camera_disconnected);
			if (bitmap != null) {
				int minSize = Math.min(canvasNoConnection.getWidth(), canvasNoConnection.getHeight()); 
				bitmap = BitmapUtils.resizeBitmap(bitmap, (int) (minSize * 0.5f), (int) (minSize * 0.5f));
				canvasNoConnection.drawBitmap(bitmap, 
						(canvasNoConnection.getWidth() - bitmap.getWidth()) / 2, 
						(canvasNoConnection.getHeight() - bitmap.getHeight()) / 2,
						SCALE_PAINT);
				bitmap.recycle();
			}
			m_p_Camera.setM_ImageRef(0);
			m_p_Camera.setM_ImageBitmap(returnedBitmap);
			//notify
			m_p_Application.sendChangeStateToListener(Application.DISPLAY, m_Ret);
			break;
		}
			
		m_f_Display = false;
		mG7 = G7.FLAGS_TEST;
		
		}
		
		return mG7;
	}

	
	/**
	 * Rotation d'écran
	 * @return m_G7 : Q_GET_IMAGE
	 */
	@Override
	protected G7 rotation(){
		// Swapping width and height makes the next request ask for an image at the new
		// orientation.
		short temp = m_p_Camera.getM_Width();
		m_p_Camera.setM_Width(m_p_Camera.getM_Height());
		m_p_Camera.setM_Height(temp);
		super.setM_f_Rotation(false);
		return G7.Q_GET_IMAGE;
	}
	
	/**
	 * Glissement d'écran
	 * @return m_G7 : Q_GET_IMAGE / FLAGS_TEST
	 */
	@Override
	protected G7 slide(){
		G7 mG7;
		
		// At zoom 1 the whole image is shown, so there is nothing to pan and no request is sent.
		if (m_p_Camera.getM_Zoom() > ZOOM_MIN){
			Point center = new Point();
			Point translateEndPt = new Point();
			// This shifts the drag end by the offset that would bring the drag start to the view
			// centre. E.g. in an 800x600 view, a drag from (300,300) to (400,300) gives (500,300).
			translateEndPt.x = m_Pt2.x + (m_ViewWidth/2 - m_Pt1.x);
			translateEndPt.y = m_Pt2.y + (m_ViewHeight/2 - m_Pt1.y);
			// The computed delta is subtracted from the current centre, then clamped to the
			// 0..1000 camera range at the current zoom.
			center.x = m_p_Camera.getM_CenterX(); 
			center.y = m_p_Camera.getM_CenterY();
			
			//calcul du nouveau centre rapport à la view
			ZoomUtils.calculateCenterZoom(center, translateEndPt, m_ViewWidth, m_ViewHeight,
					m_p_Camera.getM_Zoom());
			
			//ramener en coordonnées camera pour la commande
			center.x = m_p_Camera.getM_CenterX() - center.x;
			center.y = m_p_Camera.getM_CenterY() - center.y;
			
			//vérifier les limites
			ZoomUtils.centerLimit(center, m_p_Camera.getM_Zoom(), Camera.SERVER_SPACE_MAX);
			m_p_Camera.setM_CenterX((short) center.x); 
			m_p_Camera.setM_CenterY((short) center.y);
			
			mG7 = G7.Q_GET_IMAGE;
		} else {
			mG7 = G7.FLAGS_TEST;
		}
		
		m_f_Slide = false;
		
		return mG7;
	}

	/**
	 * Question pour le glissement d'une caméra PTZ
	 * @return m_G7 : R_PTZ_SLIDE / m_G7
	 */
	@Override
	protected G7 qPTZSlide() {
		Point center = new Point();
		
		if(m_f_Zoom == false){
			//top-center from camera coord system to view coord system
			float centerX = (float) (m_Pt2.x + (m_ViewWidth/2 - m_Pt1.x));
			float centerY = (float) (m_Pt2.y + (m_ViewHeight/2 - m_Pt1.y));
			//center from view coord system to camera coord system
			centerX = (centerX * 1000.0f)/m_ViewWidth;
			centerY = (centerY * 1000.0f)/m_ViewHeight;
			//return center
			center.x = (int) (1000.0f - centerX);
			center.y = (int) (1000.0f - centerY);
		} else {
			// When a zoom is also pending, the camera is centred on the touched point instead.
			// This is integer division, so (200,150) in 800x600 gives (250,250).
			center.x = (m_Pt1.x * 1000)/m_ViewWidth;
			center.y = (m_Pt1.y * 1000)/m_ViewHeight;
			
		}
		ZoomUtils.centerLimitPTZ(center, Camera.SERVER_SPACE_MAX);
		
		// The software zoom is reset to 1 because the camera itself moves.
		m_p_Camera.setM_CenterX(Camera.DEFAULT_CENTER_X);
		m_p_Camera.setM_CenterY(Camera.DEFAULT_CENTER_Y);
		m_p_Camera.setM_Zoom(Camera.DEFAULT_ZOOM);
		
		m_p_Camera.setM_PTZ_X(center.x);
		m_p_Camera.setM_PTZ_Y(center.y);
		// PTZ_Z is 0 so that only pan and tilt change.
		m_p_Camera.setM_PTZ_Z(0);
		
		return m_p_EbooBox.PTZSlide(m_p_Camera)?G7.R_PTZ_SLIDE:m_G7;
	}
	
	/**
	 * Attente de réponse de la slide d'une caméra PTZ
	 * @return m_G7 : R_PTZ_SLIDE / Q_GET_IMAGE / IDLE
	 */
	@Override
	protected G7 rPTZSlide(){
		G7 mG7 = m_G7;

		//check network
		m_Ret = m_p_EbooBox.answer();
		switch(m_Ret){
		case OK:
			// Only OK clears the slide flag. Any other non-error status keeps polling.
			m_f_Slide = false;
			mG7 = G7.Q_GET_IMAGE;
			break;
		case TIMEOUT:
		case ERROR:
		case NO_NETWORK:
		case CONNECTION_CLOSED:
			m_p_Application.sendChangeStateToListener(Application.ERROR, m_Ret);
			mG7 = G7.IDLE;
			break;
		default:
			break;
		}
		
		return mG7;
	}
	
	/**
	 * Zoom d'écran
	 * @return m_G7 : Q_GET_IMAGE
	 */
	@Override
	protected G7 zoom(){
		//calcul du zoom rapport à la view
		int curZoom = m_p_Camera.getM_Zoom();
		m_p_Camera.setM_Zoom((short) ZoomUtils.calculateZoom(curZoom, m_Zoom, (short) ZOOM_MIN, (short) ZOOM_MAX));
		
		//calcul des nouveaux centres rapport à la view si zoom avancé
		if (m_p_Camera.getM_Zoom() == ZOOM_MIN){
			m_p_Camera.setM_CenterX(Camera.DEFAULT_CENTER_X); 
			m_p_Camera.setM_CenterY(Camera.DEFAULT_CENTER_Y);
		} else {
			//centre zoom from view coord system to camera coord system
			Point centerZoom = new Point();
			// The centre delta is computed with curZoom, the zoom in effect when the user touched,
			// not with the newly clamped zoom.
			centerZoom.x = m_p_Camera.getM_CenterX(); 
			centerZoom.y = m_p_Camera.getM_CenterY();
			
			//calcul du deltaCenter en coord camera à partir du deltaTouch
			ZoomUtils.calculateCenterZoom(centerZoom, m_Pt1, m_ViewWidth, m_ViewHeight, curZoom);
			//mise à jour des centres camera
			centerZoom.x = m_p_Camera.getM_CenterX() + centerZoom.x;
			centerZoom.y = m_p_Camera.getM_CenterY() + centerZoom.y;
			//vérifier les limites
			ZoomUtils.centerLimit(centerZoom, m_p_Camera.getM_Zoom(), Camera.SERVER_SPACE_MAX);
			m_p_Camera.setM_CenterX((short) centerZoom.x); 
			m_p_Camera.setM_CenterY((short) centerZoom.y);
		}
		
		// The zoom at ZOOM_MIN above resets the centre to 500,500, the middle of the 0..1000
		// camera range.
		m_f_Zoom = false;
		
		return G7.Q_GET_IMAGE;
	}
	
	/**
	 * Question pour le zoom d'une camera PTZ
	 * @return m_G7 : R_PTZ_ZOOM / m_G7
	 */
	@Override
	protected G7 qPTZZoom() {
		
		// The digital zoom is reset before the camera zoom is driven.
		m_p_Camera.setM_CenterX(Camera.DEFAULT_CENTER_X);
		m_p_Camera.setM_CenterY(Camera.DEFAULT_CENTER_Y);
		m_p_Camera.setM_Zoom(Camera.DEFAULT_ZOOM);
		
		//zoom en coord camera
		float fZoom = ZoomUtils.calculateZoomPTZ(m_Zoom);
		//zoom en coords PTZ camera
		fZoom = (m_p_Camera.getM_ZoomSensitivity() * fZoom)/100.0f;
		
		// X and Y are 0 so that only the zoom moves.
		m_p_Camera.setM_PTZ_X(0);
		m_p_Camera.setM_PTZ_Y(0);
		m_p_Camera.setM_PTZ_Z((int) fZoom);
		
		return m_p_EbooBox.PTZZoom(m_p_Camera)?G7.R_PTZ_ZOOM:m_G7;
	}
	
	/**
	 * Attente de réponse du zoom d'une caméra PTZ
	 * @return m_G7 : R_PTZ_ZOOM / Q_GET_IMAGE / IDLE
	 */
	@Override
	protected G7 rPTZZoom(){
		G7 mG7 = m_G7;

		//check network
		m_Ret = m_p_EbooBox.answer();
		switch(m_Ret){
		case OK:
			m_f_Zoom = false;
			mG7 = G7.Q_GET_IMAGE;
			break;
		case TIMEOUT:
		case ERROR:
		case NO_NETWORK:
		case CONNECTION_CLOSED:
			m_p_Application.sendChangeStateToListener(Application.ERROR, m_Ret);
			mG7 = G7.IDLE;
			break;
		default:
			break;
		}
		
		return mG7;
	}
	
	/**
	 * Slide vers centrage sur un point d'une caméra PTZ
	 * @return m_G7 : R_PTZ_CENTER_ZOOM / m_G7
	 */
	protected G7 qPTZCenterZoom() {
		// This centres the camera on the touched point on a 0..1000 scale, then chains into
		// Q_PTZ_ZOOM once the answer is OK.
		Point center = new Point();
		//center from camera coord system to PTZ system pos
		center.x = (m_Pt1.x * 1000)/m_ViewWidth;
		center.y = (m_Pt1.y * 1000)/m_ViewHeight;
		ZoomUtils.centerLimitPTZ(center, Camera.SERVER_SPACE_MAX);
		
		m_p_Camera.setM_CenterX(Camera.DEFAULT_CENTER_X);
		m_p_Camera.setM_CenterY(Camera.DEFAULT_CENTER_Y);
		m_p_Camera.setM_Zoom(Camera.DEFAULT_ZOOM);
		
		m_p_Camera.setM_PTZ_X(center.x);
		m_p_Camera.setM_PTZ_Y(center.y);
		m_p_Camera.setM_PTZ_Z(0);
		
		return m_p_EbooBox.PTZSlide(m_p_Camera)?G7.R_PTZ_CENTER_ZOOM:m_G7;
	}
	
	/**
	 * Attente de réponse du slide vers centrage d'une caméra PTZ
	 * @return m_G7 : R_PTZ_CENTER_ZOOM / Q_PTZ_ZOOM / IDLE
	 */
	protected G7 rPTZCenterZoom(){
		G7 mG7 = m_G7;

		//check network
		m_Ret = m_p_EbooBox.answer();
		switch(m_Ret){
		case OK:
			// The zoom flag is cleared later, in rPTZZoom, after the zoom step also succeeds.
			mG7 = G7.Q_PTZ_ZOOM;
			break;
		case TIMEOUT:
		case ERROR:
		case NO_NETWORK:
		case CONNECTION_CLOSED:
			m_p_Application.sendChangeStateToListener(Application.ERROR, m_Ret);
			mG7 = G7.IDLE;
			break;
		default:
			break;
		}
		
		return mG7;
	}
	
	/**
	 * Vérification de la date courante
	 * @return m_G7 : Q_GET_IMAGE
	 */
	protected G7 getDate(){
		
		//check current date & date initialization
		if(m_Date < m_p_Camera.getM_Date()) {
			m_p_Camera.setM_Mode(Protocol.IMAGE_BY_DATE_FORWARD);
		} else {
			m_p_Camera.setM_Mode(Protocol.IMAGE_BY_DATE_BACKWARD);
		}
		m_p_Camera.setM_Date(m_Date);
		
		// The comparison above reads the camera date before setM_Date overwrites it, so swapping
		// those steps would always pick the same mode.
		m_f_Date = false;
		
		return G7.Q_GET_IMAGE;
	}
	
	
	/**
	 * Question pour prendre une photo
	 * @return mG7 : R_SNAPSHOT / m_G7
	 */
	protected G7 qSnapshot(){
	
		// A failed send keeps Q_SNAPSHOT, so the send is retried on the next call.
		return m_p_EbooBox.snapshot(m_p_Camera)?G7.R_SNAPSHOT:m_G7;
	}
	
	/**
	 * Attente de réponse d'une sauvegarde de photo
	 * @return mG7 : IDLE / FLAGSTEST
	 */
	protected G7 rSnapshot(){
		G7 mG7 = m_G7;
		String path;
		
		m_Ret = m_p_EbooBox.answer();
		switch(m_Ret){
		case OK:
			ByteArrayOutputStream out = m_p_Camera.getM_FileBuffer();
			Bitmap bmpOut = BitmapUtils.decodeByteArray(out.toByteArray(), 0, out.size(), BitmapUtils.DEFAULT_SIZE, BitmapUtils.DEFAULT_SIZE);
			path = MediaStore.Images.Media.insertImage(
					m_p_Application.getApplicationContext().getContentResolver(), bmpOut, null, null);
			// insertImage returns null when the image could not be stored. The pictures folder is
			// created and the insert is tried once more.
			if(path==null) {
				String extPath = Environment.getExternalStorageDirectory().getPath();
				File f = new File( extPath + "/pictures" );
				if( !f.exists() ) {
					f.mkdirs();
				}
				path = MediaStore.Images.Media.insertImage(
						m_p_Application.getApplicationContext().getContentResolver(), bmpOut, null, null);
				if(path==null) {
					m_p_Application.sendChangeStateToListener(Application.ERROR, 
							RET.PHOTO_NOT_SHOT);
				}
			}
			// The snapshot flag is cleared even when both inserts failed, so a failed save is
			// reported but not retried.
			m_f_Snapshot = false;
			mG7 = G7.FLAGS_TEST;
			break;
		case TIMEOUT:
		case NO_NETWORK:
		case CONNECTION_CLOSED:
			m_p_Application.sendChangeStateToListener(Application.ERROR, m_Ret);
			mG7 = G7.IDLE;
			break;
		// An error reported by the box cancels only this snapshot and returns to FLAGS_TEST.
		// Network failures stop the machine in IDLE instead.
		case ERROR:
		case NO_DATA:
			m_p_Application.sendChangeStateToListener(Application.ERROR, RET.PHOTO_NOT_SHOT);
			m_f_Snapshot = false;
			mG7 = G7.FLAGS_TEST;
			break;
		}
		
		return mG7;
	}
	
	/**
	 * Question pour afficher la matrice d'évènements
	 * @return mG7 : R_SET_EVENT_MATRICE / m_G7
	 */
	protected G7 qSetEventMatrice(){
		//matrice de 40 x 30 cases, centre camera sur 1000
		int curZoom = m_p_Camera.getM_Zoom();
		// The visible part of a 40x30 grid is derived from zoom and centre. Zoom 2 at centre
		// (500,500) gives 20x15 squares from (10,8), so the Rect is (10,8,30,23). Zoom 1 gives
		// (0,0,40,30).
		double absNbSquareX = Math.ceil(40.0 / curZoom);
		double absNbSquareY = Math.ceil(30.0 / curZoom);
		int leftSquare = (int) (Math.ceil(((float) m_p_Camera.getM_CenterX() * 40.0f) 
				/ 1000.0f - 40.0f/(2.0f * curZoom)));
		int topSquare = (int) (Math.ceil(((float) m_p_Camera.getM_CenterY() * 30.0f)
				/ 1000.0f - 30.0f/(2.0f * curZoom)));
		
		Rect eventRect = new Rect(
				leftSquare,
				topSquare,
				(int) (leftSquare + absNbSquareX),
				(int) (topSquare + absNbSquareY));
		
		return m_p_EbooBox.setEventMatrix(eventRect, m_p_Camera)?G7.R_SET_EVENT_MATRICE:m_G7;
	}
	
	/**
	 * Attente de réponse de l'affichage de la matrice d'évènements
	 * @return mG7 : FLAGS_TEST / IDLE
	 */
	protected G7 rSetEventMatrice(){
		G7 mG7 = m_G7;

		//check network
		m_Ret = m_p_EbooBox.answer();
		// Only OK clears the flag. Any other non-error status keeps polling.
		switch(m_Ret){
		case OK:
			m_f_EventMatrice = false;
			mG7 = G7.FLAGS_TEST;
			break;
		case TIMEOUT:
		case ERROR:
		case NO_NETWORK:
		case CONNECTION_CLOSED:
			m_p_Application.sendChangeStateToListener(Application.ERROR, m_Ret);
			mG7 = G7.IDLE;
			break;
		}
		
		return mG7;
	}
	
	/**
	 * Lecture image à image rapide
	 * @return mG7 : Q_GET_IMAGE 
	 */
	protected G7 play(){
		long delay;
		long timestamp;
		long newTimestamp = 0;
		// The sign of the read speed sets the direction. A speed of 0 takes the backward branch.
		int increment = m_p_Camera.getM_VCRContext().getM_ReadSpeed();
		
		//trouver identifiant prochain VCR
		delay = m_p_Camera.getM_VCRContext().getM_Lag();
		// A positive lag is recomputed as the time elapsed since the last image. Otherwise a lag
		// of 2 is used.
		if(delay > 0){
			//recalculer le lag depuis la dernière image
			delay = System.currentTimeMillis() - m_p_Camera.getM_TimeStamp();
		} else {
			delay = 2;
		}
		m_p_Camera.getM_VCRContext().setM_Lag(delay);
		
		// E.g. speed 4 with a 250 ms lag from a requested date of 10000 gives 11000. The product
		// is truncated to int before being added.
		timestamp = m_p_Camera.getM_RequestedDate() + (int) (increment * delay);
		newTimestamp = m_p_Camera.getM_Date();
			
		// Speed 1 uses mode 5, and any faster forward speed uses mode 9.
		if(increment > 0){
			switch(increment){
			case 1:
				m_p_Camera.setM_Mode(Protocol.IMAGE_BY_DATE_FORWARD);
				break;
			default:
				m_p_Camera.setM_Mode(Protocol.IMAGE_BY_DATE_GOV_FORWARD);
				break;
			}
			// This guarantees forward play moves at least 2 past the current date.
			if (timestamp < newTimestamp){
				timestamp = m_p_Camera.getM_Date() + 2;
			}
		} else {
			m_p_Camera.setM_Mode(Protocol.IMAGE_BY_DATE_GOV_BACKWARD);
			// This guarantees backward play moves at least 2 before the current date.
			if (timestamp > newTimestamp){
				timestamp = m_p_Camera.getM_Date() - 2;
			}
		}
		m_p_Camera.setM_Date(timestamp);
		
		return G7.Q_GET_IMAGE;
	}

	/**
	 * Envoi d'une commande pour revenir à l'identifiant précédent
	 * @return mG7 : Q_GET_IMAGE / m_G7
	 */
	protected G7 previousImage(){
		// The mode is set at once, but within 750 ms of the last image the state is kept, so the
		// step is delayed to a later call, not dropped.
		G7 mG7 = m_G7;

		//get PREVIOUS Image
		m_p_Camera.setM_Mode(Protocol.PREVIOUS_IMAGE);
		
	    //attention au double clic
		if(System.currentTimeMillis()
				- m_p_Camera.getM_TimeStamp() 
				> DELAY_BETWEEN_CONTROL) {
			mG7 = G7.Q_GET_IMAGE;
		}
		
		return mG7;
	}

	/**
	 * Envoi d'une commande pour aller à l'identifiant suivant
	 * @return mG7 : Q_GET_IMAGE / m_G7
	 */
	protected G7 nextImage(){
		// Within 750 ms of the last image the state is kept and the request waits for a later
		// call.
		G7 mG7 = m_G7;

		//get NEXT Image
		m_p_Camera.setM_Mode(Protocol.NEXT_IMAGE);
		
		//attention au double clic
		if(System.currentTimeMillis()
				- m_p_Camera.getM_TimeStamp() 
				> DELAY_BETWEEN_CONTROL) {
			mG7 = G7.Q_GET_IMAGE;
		}
		
		return mG7;
	}

	/**
	 * Envoi d'une commande pour revenir à l'événement précédent
	 * @return mG7 : Q_GET_IMAGE / m_G7
	 */
	protected G7 previousEvent(){
		// Within 750 ms of the last image the state is kept and the request waits for a later
		// call.
		G7 mG7 = m_G7;

		//get PREVIOUS Event
		m_p_Camera.setM_Mode(Protocol.PREVIOUS_EVENT);
		
	    //attention au double clic
		if(System.currentTimeMillis()
				- m_p_Camera.getM_TimeStamp() 
				> DELAY_BETWEEN_CONTROL) {
			mG7 = G7.Q_GET_IMAGE;
		}
		
		return mG7;
	}

	/**
	 * Envoi d'une commande pour aller à l'événement suivant
	 * @return mG7 : Q_GET_IMAGE / m_G7
	 */
	protected G7 nextEvent(){
		// Within 750 ms of the last image the state is kept and the request waits for a later
		// call.
		G7 mG7 = m_G7;

		//get NEXT Event
		m_p_Camera.setM_Mode(Protocol.NEXT_EVENT);
		
		//attention au double clic
		if(System.currentTimeMillis()
				- m_p_Camera.getM_TimeStamp() 
				> DELAY_BETWEEN_CONTROL) {
			mG7 = G7.Q_GET_IMAGE;
		}
		
		return mG7;
	}
	
	
	/****************************/
	/** Getters & Setters      **/
	/****************************/
	/**
	 * Getter m_f_RealTime.
	 * @return m_f_RealTime
	 */
	public boolean isM_f_RealTime() {
		return m_f_RealTime;
	}

	/**
	 * Setter m_f_RealTime.
	 * @param mFRealTime
	 */
	public void setM_f_RealTime(boolean mFRealTime) {
		m_f_RealTime = mFRealTime;
	}

	/**
	 * Getter m_f_Calendar.
	 * @return m_f_Calendar
	 */
	public boolean isM_f_Calendar() {
		return m_f_Calendar;
	}

	/**
	 * Setter m_f_Calendar.
	 * @param mFCalendar
	 */
	public void setM_f_Calendar(boolean mFCalendar) {
		m_f_Calendar = mFCalendar;
	}

	/**
	 * Getter m_f_VCR.
	 * @return m_f_VCR
	 */
	public boolean isM_f_VCR() {
		return m_f_VCR;
	}

	/**
	 * Setter m_f_VCR.
	 * @param mFVCR
	 */
	public void setM_f_VCR(boolean mFVCR) {
		m_f_VCR = mFVCR;
	}

	/**
	 * Getter m_f_Date.
	 * @return m_f_Date
	 */
	public boolean isM_f_Date() {
		return m_f_Date;
	}

	/**
	 * Setter m_f_Date.
	 * @param mFDate
	 */
	public void setM_f_Date(boolean mFDate) {
		m_f_Date = mFDate;
	}
}
