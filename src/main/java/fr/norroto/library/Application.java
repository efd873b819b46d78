/*
 * Owns a single device connection and drives it through a polling state machine that runs on the
 * Handler every few milliseconds. UI code calls request methods that only raise flags. On its next
 * tick, g7() turns the highest-priority flag into a G7 state, then advances that state, handing
 * the display states to a G7Display controller whose result can force a disconnect.
 * connectEbooServer or connectCameraLive must first set m_p_Device and the INIT state before the
 * loop can connect. Focus counting stops the loop when no screen holds focus, and startup migrates
 * settings in the local database and reports usage to a server on a background thread.
 */
package fr.norroto.library;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;

import fr.norroto.library.G7.G7CameraEbooBox;
import fr.norroto.library.G7.G7CameraLive;
import fr.norroto.library.G7.G7Display;
import fr.norroto.library.G7.G7Multiview;
import fr.norroto.library.G7.G7SingleView;
import fr.norroto.library.device.Camera;
import fr.norroto.library.device.CameraLive;
import fr.norroto.library.device.Device;
import fr.norroto.library.device.EbooBox;
import fr.norroto.library.error.Error.RET;
import fr.norroto.library.utils.Crypto;
import fr.norroto.library.utils.Version;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class Application 
extends android.app.Application {

	/**
	 * Constants.
	 * 
	 * 		PLTF
	 * Identifiant de la plateforme envoye au serveur.
	 */
	public static final boolean DEBUG = false;
	public static final boolean CLEAR_CACHE_BITMAP = true;
	private static final int PLTF = 4;
	
	/**
	 * Delay in ms before a focus release is applied. A screen that gains focus within 2000 ms of
	 * another losing it keeps the counter above zero, so the loop keeps running across screen
	 * switches.
	 */
	private static final int COUNTER_LIFE_DEC_DELAY = 2000;
	/**
	 * The timer runnable reposts itself with this delay, so g7() runs roughly every 5 ms while the
	 * loop is active.
	 */
	private static final int TIMER_G7_DELAY = 5; //ms
	
	// ressources
	private static int m_AppID; // identifiant de l'application
	private static int m_BrandID; // identifiant de la marque
	/**
	 * Installed package version, set in onCreate and exposed through the static getVersion; it is
	 * null until onCreate has run.
	 */
	private static Version m_Version;
	
	
	/**
	 *	Types
	 * 
	 * 		ERROR_CODE
	 * @global ERROR			Erreur
	 * 		STATE
	 * @global CONNECT          Connexion établie
	 */
	public static final int ERROR = -1;			// ERROR_CODE
	
	/**
	 * CONNECT and ERROR are the applicationCode values passed to the listener: CONNECT after a
	 * successful connection, ERROR for failures.
	 */
	public static final int CONNECT = 0; 		// STATE
	public static final int DISPLAY = 1; 		// STATE
	
	/**
	 * 
	 * 		BRAND_ID
	 * Identifiants des marques d'application.
	 * @global BRAND_ALL					Toutes les applications
	 */
	public static final int BRAND_EBOO = 0; 		// APP_TYPE
	public static final int BRAND_VIDEOCONSULT = 1; 		// APP_TYPE
	public static final int BRAND_ACCESVISION = 2; 		// APP_TYPE
	public static final int BRAND_SITEX = 3; 	// APP_TYPE
	public static final int BRAND_LANETCO = 4; // APP_TYPE
	public static final int BRAND_JDC = 5; 		// APP_TYPE
	public static final int BRAND_HAXE = 6; 		// APP_TYPE
	public static final int BRAND_PHARMAGEST = 7; 		// APP_TYPE
	public static final int EBOO_MOBILE = 9; 		// APP_TYPE
	public static final int EBOO_LIGHT = 10; 		// APP_TYPE
	public static final int BRAND_ALL = 15; 	// APP_TYPE
	
	
	/**
	 * Action of the broadcast Intent sent after the connection is torn down when the application
	 * resigns active.
	 */
	public static final String BROADCAST_FINISH		= "finish";

	private DatabaseAdapter m_DbModel;
	
	/**
	 * Current connection target, either an EbooBox or a CameraLive; null when nothing is
	 * connected.
	 */
	private Device m_p_Device;		// Pointeur vers un appareil
	/**
	 * For a camera-live connection this is the camera wrapped by the CameraLive; an EbooBox
	 * connection resets it to null, and setM_p_Camera can set it later.
	 */
	private Camera m_p_Camera;
	
	private G7 m_G7;				// Etat G7 
	/**
	 * These request flags are raised by the public ...G7() methods and consumed, one per tick, in
	 * g7(); disconnect() clears all of them.
	 */
	private boolean m_f_Disconnect;	// Demande de déconnexion
	private boolean m_f_Stop;	// Demande d'arrêt
	private boolean m_f_CameraList;	// Demande de liste des caméras
	private boolean m_f_Multiview;	// Activer le multivue
	private boolean m_f_SingleView;	// Activer le singleview
	
	/**
	 * Cached copy of the "multivue" setting; its setter writes the value back to the database.
	 */
	private boolean m_SettingMultiview;		// Activer le multivue
	
	/**
	 * Controller for the current display state. It is created on a multiview or single-view
	 * request, cleared by disconnect, and is the target of the gesture-forwarding methods.
	 */
	private G7Display m_G7Display;
	private Handler m_Handler;
	private Runnable timerRunnable;
	
	private RET m_Ret;
				
	private ApplicationListener m_ApplicationListener;
	
	/**
	 * Focus gains minus the delayed releases already applied; the loop runs while this is above
	 * zero.
	 */
	private int m_CounterFocus;

	/**
	 * G7.
	 */
	public enum G7 {
		IDLE,				// oisive/inactive: pas de connexion
		INIT,				// initialisation
		Q_CONNECT,			// Envoie la requete de connexion
		R_CONNECT,			// Attend la reponse de connexion
		DISCONNECT,			// deconnection
		CAMERA_LIST,		// liste des cameras
		DISPLAY_MULTIVIEW,	// multiview
		DISPLAY_SINGLE_VIEW,// singleview
	}
	
	public void onCreate() {
		super.onCreate();
		// Both identifiers are read before the background trace thread starts, because checkApp
		// sends them.
		m_AppID = getResources().getInteger(R.integer.app_id);
		m_BrandID = getResources().getInteger(R.integer.brand_id);
		m_CounterFocus = 0;
		
		// The database must be open before the settings reads below.
		openDatabase();
		
		PackageManager pManager = this.getPackageManager();
		PackageInfo pInfo = null;
		try {
			pInfo = pManager.getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		m_Version = new Version( pInfo.versionName );
		
		Cursor cursor = m_DbModel.fetchSetting("previous version");
		String previousVersion = (cursor.getString(cursor.getColumnIndexOrThrow("value")));
		cursor.close();
		String currentVersion = m_Version.toString();
		// Migration rule: if the stored previous version is at least 1.8.0 and the running version
		// is at most 1.9.0, image quality is reset to "50". Example: stored 1.8.2 with running
		// 1.9.0 resets it, while running 1.9.1 compares above 1.9.0 and skips it.
		if ( Version.compare(previousVersion, "1.8.0") >= 0 && 
				Version.compare(currentVersion, "1.9.0") <= 0 ) {
			String defaultImageQuality = "50";
			m_DbModel.updateSettings("quality", defaultImageQuality);
		}
		// The stored version is overwritten only when it compares greater than the running one.
		// Example: stored 2.0.0 with running 1.9.0 becomes 1.9.0, but stored 1.8.0 is left as is.
		if ( Version.compare( previousVersion, currentVersion ) > 0 ) {
			m_DbModel.updateSettings("previous version", currentVersion);
		}
		
		cursor = m_DbModel.fetchSetting("multivue");
		// Any positive stored value enables multiview.
		m_SettingMultiview =  cursor.getInt(cursor.getColumnIndexOrThrow("value")) > 0;
		cursor.close();		
		// checkApp does network I/O, so it runs on its own thread rather than on the main thread.
		Thread thread = new Thread() {
			public void run() {
				checkApp() ;
			};				
		};				
		thread.start();

		m_f_Disconnect = false;
		m_f_Stop = false;
		m_f_CameraList = false;
		m_f_Multiview = false;
		m_f_SingleView = false;
		
		m_G7 = G7.IDLE;
		m_Ret = RET.WAIT;
		// The Handler binds to the looper of the thread running onCreate, so every g7() tick runs
		// on that thread.
		m_Handler = new Handler();
		// timerRunnable already exists here because the constructor creates it.
		m_Handler.post(timerRunnable);
	}
	
	/**
	 * Constrcteur.
	 */
	public Application() {
		// The runnable schedules its next run before calling g7(); only removeCallbacks in
		// applicationResignActive stops the chain.
		timerRunnable = new Runnable() {
			@Override
			public void run() {
				m_Handler.postDelayed(timerRunnable, TIMER_G7_DELAY);
				g7();
			}
		};		
	}
	
	/**
	 * Aouter un listener a l'application.
	 * 
	 * @param objListener		Listener de l'application.
	 */
	public void setListener(ApplicationListener objListener) {
		// Only one listener is held at a time; setting a new one replaces the old one.
		if (this.m_ApplicationListener != objListener) {
			this.m_ApplicationListener = objListener;
		}
	}
		
	/**
	 * A listener must be set before any state change is reported, because this is called from the
	 * loop and from the connect methods.
	 */
	public void sendChangeStateToListener(int applicationCode, RET applicationError) {
		m_ApplicationListener.onApplicationChangeState(applicationCode, applicationError);
	}
	
	/**
	 * Killer.
	 */
	public void kill(){
		// Ends the process at once, so no further lifecycle callbacks run.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	private void openDatabase() {
		m_DbModel = new DatabaseAdapter( this );
		m_DbModel.open();
	}
	
	/**
	 * Envoie les infos au serveur
	 * 
	 * A RENOMMER
	 */
	public void checkApp() {
		// Builds a query of key=value pairs joined by &, encodes the whole string with
		// Crypto.XEncode and sends it as the P0 parameter of a GET request. The request is sent
		// when the input stream is opened; the response is not read, and I/O failures are only
		// printed.
		TelephonyManager telMgr = 
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		HttpURLConnection urlConnection = null;
		URL awp;
		StringBuffer sBuffer =  new StringBuffer();
		sBuffer.append("ACTION=TRACE");
		sBuffer.append("&APP="+String.valueOf(m_AppID));
		sBuffer.append("&version="+m_Version.toString());
		sBuffer.append("&OSVER="+Build.VERSION.RELEASE);
		sBuffer.append("&PLTF="+String.valueOf(PLTF));
		sBuffer.append("&LANG="+getResources().getConfiguration().locale.getDisplayName());
		sBuffer.append("&MQB="+String.valueOf(getResources().getInteger(R.integer.brand_id)));
		sBuffer.append("&PhID="+telMgr.getDeviceId());
		sBuffer.append("&PhMOD="+Build.BRAND+" "+Build.DEVICE+" "+Build.MODEL);
		Date date = new Date();
		sBuffer.append("&HLOC="+date.toString());
		try {
			StringBuffer cryptoBuffer = new StringBuffer();
			cryptoBuffer.append(Crypto.XEncode(sBuffer.toString()));

			// envoi des infos chiffrees au serveur
			awp = new URL("http://app.tracking.example/app/boom.awp?P0="+cryptoBuffer.toString()); 
			urlConnection = (HttpURLConnection)awp.openConnection();
			urlConnection.getInputStream();
			urlConnection.disconnect();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	public void incCounterFocus() {
		// Only the first focus gain from zero restarts the loop; later gains just count.
		if(m_CounterFocus == 0){
			applicationBecomeActive();
		}
		m_CounterFocus++;
	}
	
	public void decCounterFocus() {
		// The release is deferred through a new Handler on the calling thread's looper, so a quick
		// focus gain elsewhere can keep the count above zero.
		Handler handler = new Handler();
		handler.postDelayed(decCounterFocusRunnable, COUNTER_LIFE_DEC_DELAY);
	}
		
	private Runnable decCounterFocusRunnable = new Runnable(){
	    public void run() {
			m_CounterFocus--;
			if(m_CounterFocus == 0){
				applicationResignActive();
			}
	    }
	};
	
	/**
	 * If the "disconnection" setting is positive, any connected device is dropped; otherwise only
	 * a CAMERA_LIVE connection is dropped and an EbooBox stays connected. In both cases the loop
	 * is stopped.
	 */
	private void applicationResignActive() {
		// fermeture de la connexion	
		Cursor cursor = m_DbModel.fetchSetting("disconnection");
		boolean disconnection = 
				cursor.getInt(cursor.getColumnIndexOrThrow("value")) > 0;
		cursor.close();
		if ( disconnection ) {
			if(m_p_Device != null){	// si il existe une connexion		
				m_G7 = disconnect();
				
				m_Ret = RET.CONNECTION_CLOSED;				
				sendBroadcast(new Intent(BROADCAST_FINISH));
			}
		} else {			
			if(m_p_Device != null){	// si il existe une connexion		
				switch ( m_p_Device.getType() ) {
	        			
				case CAMERA_LIVE :
					m_G7 = disconnect();							

					m_Ret = RET.CONNECTION_CLOSED;								

					sendBroadcast(new Intent(BROADCAST_FINISH));
					break;
					
				default: break;
				}
			}
		}

		// The loop stops whether or not a device was connected; applicationBecomeActive restarts
		// it.
		m_Handler.removeCallbacks(timerRunnable);
	}	



	
	public void applicationBecomeActive() {
		m_Handler.post(timerRunnable);
	}

	
	/**
	 * Getter.
	 */
	public static Version getVersion() {
		return m_Version;
	}
	 /**
     * Boucle principale.
     */
	private void g7() {
		// Stays OK unless the display controller returns another result.
		RET ret = RET.OK;
		// demande de deconnexion
		if (m_f_Disconnect) {			
			m_Ret = RET.WAIT;
			m_G7 = G7.DISCONNECT;
			m_f_Disconnect = false;
		}		
		else if ( m_f_Stop ) { 
			// Stopping a single view releases its bitmap. For an EbooBox it ends any real-time
			// stream before synchronising the camera context with the box.
			if ( m_p_Camera != null && m_G7 == G7.DISPLAY_SINGLE_VIEW ) {
				m_p_Camera.setM_ImageBitmap( null );
				System.gc();				
				if ( getM_p_EbooBox() != null ) {
					switch (m_p_Camera.getM_DisplayMode()) {
					case REAL_TIME :
						getM_p_EbooBox().stopRealTimeStream();
						break;
					default:break;
					}				
					getM_p_EbooBox().synchroContext(m_p_Camera);
				}
			}
			m_Ret = RET.WAIT;
			m_G7 = G7.IDLE;
			m_f_Stop = false;
		}
		else if (m_f_CameraList) {			
			m_Ret = RET.WAIT;
			m_G7 = G7.CAMERA_LIST;
			m_f_CameraList = false;
		}
		else if (m_f_Multiview) {
			// Each request builds a fresh controller, discarding the previous display state.
			m_G7Display = new G7Multiview(this);
			
			m_Ret = RET.WAIT;
			m_G7 = G7.DISPLAY_MULTIVIEW;
			m_f_Multiview = false;
		}
		else if (m_f_SingleView) { 
			// m_p_Device must be non-null here. A device type other than the two listed leaves the
			// previous controller in place.
			switch ( m_p_Device.getType() ) {
				case EBOO_BOX :
					m_G7Display = new G7CameraEbooBox(this);
					break;
				case CAMERA_LIVE :
					m_G7Display = new G7CameraLive(this);
					break;
				default:break;
			}
			m_Ret = RET.WAIT;
			m_G7 = G7.DISPLAY_SINGLE_VIEW ;
			m_f_SingleView = false;
		}

		
		//	Machine d'etats
		switch(m_G7){
		
		// INIT only advances to Q_CONNECT, so the connection starts on the following tick.
		case INIT:
			m_G7 = G7.Q_CONNECT;
			break;
		
		case Q_CONNECT:
			m_G7 = qConnect();
			break;
			
		// rConnect polls the device on each tick until the device reports idle.
		case R_CONNECT:
			m_G7 = rConnect();
			break;
			
		case DISCONNECT:
			m_G7 = disconnect();
			break;
			
		case CAMERA_LIST:
			// cameraList returns the current state, so the loop stays in CAMERA_LIST until another
			// request arrives.
			m_G7 = cameraList();
			break;
			
		case DISPLAY_MULTIVIEW:
		case DISPLAY_SINGLE_VIEW:						
			// A failure result sets DISCONNECT, which is carried out on the next tick; any other
			// result keeps the display state.
			ret = m_G7Display.g7();
			
			switch ( ret ) {
			case TIMEOUT :
	    	case ERROR : 
	    	case NO_NETWORK :
	    	case CONNECTION_CLOSED: 
				m_G7 = G7.DISCONNECT;
				break;
				
			default:break;
			}			
			break;
		default:break;
		}

	}
	
	
	//	UI
	//	Connexion

	
	public void connectEbooServer(
			int ID,
			String host,
			String port,
			String IPLoopback,
			String portLoopback,
			String login,
			String password,
			short imageQuality,
			short zoomSensitivity) {
		
		// With no active network, NO_NETWORK is reported to the listener at once and no state
		// changes. Otherwise INIT makes the loop start connecting on the next tick.
		if ( networkReachibility() ) {
			EbooBox ebooBox = new EbooBox();	
			ebooBox.setM_ID(ID);
			ebooBox.setM_Host(host);
			ebooBox.setM_Port(port);
			ebooBox.setM_IPLoopback(IPLoopback);
			ebooBox.setM_PortLoopback(portLoopback);
			ebooBox.setM_Login(login);
			ebooBox.setM_Password(password);
			ebooBox.setM_ImageQuality(imageQuality);
			ebooBox.setM_ZoomSensitivity(zoomSensitivity);
			// Records whether Wi-Fi is connected at the moment the connection is requested.
			ebooBox.setM_Wifi(checkWifiOnAndConnected());
			
			m_p_Device = ebooBox;
			m_p_Camera = null;
			
			m_Ret = RET.WAIT;
			m_G7 = G7.INIT;
		} else {
			m_Ret = RET.NO_NETWORK;
			sendChangeStateToListener(ERROR, m_Ret);
		}
	}
	
	public void connectCameraLive(
			int _ID,
			String name,
			String host,
			String port,
			String login,
			String password,
			int manufacturerID,
			int ptz) {
				
		if ( networkReachibility() ) {
			Camera camera = new Camera();
			camera.setM_Name(name);
			camera.setM_Host(host);
			camera.setM_Port(port);
			camera.setM_Login(login);
			camera.setM_Password(password);
			// manufacturerID is used as an ordinal index into MANUFACTURER_ID, so it must be in
			// range or the array access throws.
			camera.setM_ManufacturerID(Camera.MANUFACTURER_ID.values()[manufacturerID]);
			camera.setVisible(true);
			// Any non-zero ptz value marks the camera as pilotable.
			camera.setPilotable( ptz != 0);
			camera.setConsultable(false);
			camera.setExportable(true);
			
			m_p_Camera = camera;
			
			CameraLive cameraLive = new CameraLive(m_p_Camera);
			cameraLive.setM_ID(_ID);
			
			m_p_Device = cameraLive;
			
			m_Ret = RET.WAIT;
			m_G7 = G7.INIT;
		} else {
			m_Ret = RET.NO_NETWORK;
			sendChangeStateToListener(ERROR, m_Ret);
		}
	}	

	
	// disconnectG7
	public void disconnectG7(){
		// These request methods only raise flags; g7() acts on them on its next tick.
		m_f_Disconnect = true;
	}

	// cameraListG7
	public void cameraListG7(){
		m_f_CameraList = true;
	}
	
	// multiviewG7
	public void multiviewG7(){
		m_f_Multiview = true;
	}	
	
	// singleViewG7
	public void singleViewG7(){
		m_f_SingleView = true;
	}
	
	// stopG7
	public void stopG7(){
		m_f_Stop = true;
	}
	
	/**
	 * Gesture methods forward to the current controller only when it is of the matching type;
	 * otherwise the call is ignored.
	 */
	public void page() {
		if ( m_G7Display instanceof G7Multiview ) {
			((G7Multiview)m_G7Display).setM_f_Page(true);
		}
	}

	public void rotation() {
		if ( m_G7Display != null ) {
			m_G7Display.setM_f_Rotation(true);
		}
	}
	
	/**
	 * The points and view size are stored before the slide flag is raised, so the controller sees
	 * consistent values when it handles the flag.
	 */
	public void slide(Point _Pt1, Point _Pt2, int _ViewWidth, int _ViewHeight) {
		if ( m_G7Display instanceof G7SingleView ) {
			((G7SingleView)m_G7Display).setM_Pt1(_Pt1);
			((G7SingleView)m_G7Display).setM_Pt2(_Pt2);
			((G7SingleView)m_G7Display).setM_ViewWidth(_ViewWidth);
			((G7SingleView)m_G7Display).setM_ViewHeight(_ViewHeight);
			
			((G7SingleView)m_G7Display).setM_f_Slide(true);
		}
	}
	
	public void zoom(Point _Pt, float _Zoom, int _ViewWidth, int _ViewHeight) {
		if ( m_G7Display instanceof G7SingleView ) {
			((G7SingleView)m_G7Display).setM_Pt1(_Pt);
			((G7SingleView)m_G7Display).setM_Zoom(_Zoom);
			((G7SingleView)m_G7Display).setM_ViewWidth(_ViewWidth);
			((G7SingleView)m_G7Display).setM_ViewHeight(_ViewHeight);
	
			((G7SingleView)m_G7Display).setM_f_Zoom(true);
		}
	}

	public void date(long m_Date) {
		if ( m_G7Display instanceof G7CameraEbooBox ) {
			((G7CameraEbooBox)m_G7Display).setM_Date(m_Date);
			((G7CameraEbooBox)m_G7Display).setM_f_Date(true);
		}
	}
	
	public void snapshot() {
		if ( m_G7Display instanceof G7SingleView ) {
			((G7SingleView)m_G7Display).setM_f_Snapshot(true);
		} 
	}

	public void realTime() {
		if ( m_G7Display instanceof G7CameraEbooBox ) {
			((G7CameraEbooBox)m_G7Display).setM_f_RealTime(true);
		}
	}

	public void calendar() {
		if ( m_G7Display instanceof G7CameraEbooBox ) {
			((G7CameraEbooBox)m_G7Display).setM_f_Calendar(true);
		}
	}

	public void VCR() {
		if ( m_G7Display instanceof G7CameraEbooBox ) {
			((G7CameraEbooBox)m_G7Display).setM_f_VCR(true);
		}
	}
	
	/**
	 * Opere la connexion.
	 * 
	 * @return Etat de la connexion.
	 */
	private G7 qConnect() {
		// start() is called once, from the Q_CONNECT tick; the result is collected in R_CONNECT.
		m_p_Device.start();
		
		return G7.R_CONNECT;
	}

	/**
	 * Reponse de la connexion
	 * 
	 * @return Etat de la connexion.
	 */
	private G7 rConnect() {
		// The state stays R_CONNECT while the device is still busy, so this runs again on the next
		// tick.
		G7 ret = m_G7;
		RET code = RET.WAIT;	// code erreur

		// Both enums are checked because m_p_Device can be either an EbooBox or a CameraLive.
		if ( m_p_Device.getM_G7() == EbooBox.G7.IDLE 
				|| m_p_Device.getM_G7() == CameraLive.G7.IDLE ) {
			code = m_p_Device.answer();
							
			switch(code){
        	case OK:
        		switch(m_p_Device.getType()) {
		    	case EBOO_BOX:
		    		// On success, the product code reported by the box is saved to its row in the
		    		// server table, keyed by its ID.
		    		final int index = getM_p_EbooBox().getM_ID();
		    		final String productCode = getM_p_EbooBox().getM_ProductCode();
		    		m_DbModel.updateDeviceValueForTable
			    		(DatabaseAdapter.EBOO_SERVER_TABLE_ID,
			    		index, "product_code", 
			    		productCode);
		    		break;
		    	default : break;
        		}
        		// Connexion etablie
				ret = G7.IDLE;
				break;
				
        	// Erreur...
   	
        	case TIMEOUT:
        	case ERROR : 
        	case NO_DATA :
        	case CONNECTION_CLOSED:
			case IDENTIFICATION_FAILED:
			case INCOMPATIBLE_APPLICATION :
				// Passe a la deconnexion
				ret = G7.DISCONNECT;
				break;
				
        	default:break;
			}

			// m_Ret changes only once the device has answered.
			m_Ret = code;
		}
				
		// WAIT notifies nothing, OK reports CONNECT and any other code reports ERROR. A code
		// outside both lists, such as NO_NETWORK, reports ERROR but leaves the state at R_CONNECT.
		if(code != RET.WAIT){
			if(code == RET.OK){
				sendChangeStateToListener(CONNECT, code);
			}
			else{
				sendChangeStateToListener(ERROR, code);
			}
		}
		
		return ret;
	}

	/**
	 * Liste des cameras.
	 * 
	 * @return Etat G7 courant.
	 */
	private G7 cameraList() {	
		G7 ret = m_G7;
				
		return ret;
	}
	
	
	/**
	 * Deconnecte l'appareil.
	 * 
	 * @return Etat G7 IDLE.
	 */
	private G7 disconnect() {
		// Drops the display controller, stops the device thread and clears every request flag,
		// including the one that triggered this call. Callers assign the returned IDLE to m_G7.
		m_G7Display = null;
		
		
		if(m_p_Device != null){	// si il existe une connexion		
			m_p_Device.stopThread();
			m_p_Device = null;
		}
		
		// var
		m_f_Disconnect = false;
		m_f_CameraList = false;
		m_f_Multiview = false;
		m_f_SingleView = false;
		m_f_Stop = false;
		
		return G7.IDLE;
	}
	
	/**
	 * Unlike disconnect, this keeps m_G7Display and the request flags, and sets the state
	 * directly.
	 */
	public void resetDevice() {
		m_Ret = RET.WAIT;
		m_G7 = G7.IDLE;
		if(m_p_Device != null){	// si il existe une connexion		
			m_p_Device.stopThread();
			m_p_Device = null;
		}		
	}
	private boolean networkReachibility() {
		boolean ret = false;
		
		// recuperation du manager de connection
		ConnectivityManager connMgr = 
			(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connMgr.getActiveNetworkInfo();
				        		    
        // With no active network the info is null and the result stays false.
        if(info != null){
        	ret = info.isConnected();
        } 
        
        return ret;
	}
	
	public boolean checkWifiOnAndConnected() {
		ConnectivityManager connManager = 
			(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		return wifiInfo.isConnected();
	}
	
	public EbooBox getM_p_EbooBox() {
		// Returns null unless the current device is an EbooBox, including when there is no device.
		return m_p_Device instanceof EbooBox ?
				(EbooBox)m_p_Device :
					null;
	}	

	public Camera getM_p_Camera() {
		return m_p_Camera;
	}

	public void setM_p_Camera(Camera camera) {
		this.m_p_Camera = camera;
	}

	public DatabaseAdapter getM_DbModel() {
		return m_DbModel;
	}

	public void setM_DbModel(DatabaseAdapter modelDb) {
		m_DbModel = modelDb;
	}

	public static int getM_AppID() {
		return m_AppID;
	}

	public static int getM_BrandID() {
		return m_BrandID;
	}	
	
	public CameraLive getM_p_CameraLive() {
		return m_p_Device instanceof CameraLive ?
				(CameraLive)m_p_Device :
					null;
	}

	public boolean isM_SettingMultiview() {
		return m_SettingMultiview;
	}

	public void setM_SettingMultiview(boolean mFMultiview) {
		m_SettingMultiview = mFMultiview;
		// The setting is stored as "1" or "0", matching the positive check used when it is read in
		// onCreate.
		int val = m_SettingMultiview ? 1 : 0; 
		m_DbModel.updateSettings("multivue", Integer.toString(val));
	}

	public Device getM_p_Device() {
		return m_p_Device;
	}
}
