package fr.norroto.library.G7;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import fr.norroto.library.Application;
import fr.norroto.library.R;
import fr.norroto.library.device.Camera;
import fr.norroto.library.error.Error.RET;
import fr.norroto.library.networking.communication.protocol.Protocol;
import fr.norroto.library.utils.BitmapUtils;
import fr.norroto.library.vcr.VCRContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class G7Multiview extends G7Display
{
	/**
	 * This paint is shared by every draw call and enables filtering for scaled bitmaps.
	 */
	private final static Paint SCALE_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);

	/**
	 * The unit is the unit of the camera dates.
	 */
	private final static int EPSILON = 2;
	/**
	 * Milliseconds, because it is compared with a difference of currentTimeMillis values.
	 */
	private final static int DELAY_BETWEEN_CONTROL = 750;

	private enum G7
	{
		IDLE, 					// IDLE
		INIT, 					// Init variables
		FLAGS_TEST,				// Flags test
		DISPLAY,				// Image display
		Q_GET_IMAGE,			// Image capture request
		R_GET_IMAGE,			// Image capture response
		ROTATION,				// Rotation
		SET_PAGE,				// Page selection
		SET_CAMERA,				// Camera selection
		SYNC_DATE				// Synchronise all channels
	}

	private G7  m_G7;
	private RET m_Ret;

	private List<Camera> m_CameraArray; 		// Eligibled camera list
	private int m_Index; 						// Index of eligibled camera list
	private long m_ReferenceDate;

	private boolean m_f_Page;
	private boolean m_f_SyncDate;

	//===================================================================
	//
	//       Constructor
	//
	//===================================================================
	
	public G7Multiview(Application p_App)
	{
		this.m_p_Application = p_App;
		this.m_p_EbooBox = p_App.getM_p_EbooBox();
		this.m_CameraArray = new ArrayList<Camera>();
		this.m_G7  = G7.INIT;
		this.m_Ret = RET.OK;
	}
    
    
	/*
	 * This method corresponds to the step in the multiview process
	 * 
	 * [nouvelle page présentée           ? ] set_page
	 * sinon;
	 * [cam actives = signaler rotation   ? ] rotation
	 * [cam actives = afficher            ? ] display
	 * [cam actives = synchroniser        ? ] sync_date
	 * sinon [sur toutes les cam actives        ]
	 *       [cam suivante_cam en cours         ] set_camera
	 *       le device actif a terminé       ? ] Qget_image
	 *       la requete a été reçue          ? ] Rget_image
	 */
	@Override
	public RET g7()
	{
		switch(this.m_G7)
		{
			case IDLE:
				break;
			case INIT:
				this.m_ReferenceDate = -1;
				List<Camera> CameraList = this.m_p_EbooBox.getM_CameraList();
				for(int CameraIndex = 0; CameraIndex < CameraList.size(); CameraIndex++)
				{
					Camera p_Camera = CameraList.get(CameraIndex);
					// Get valid reference date
					if( (this.m_ReferenceDate < 0)
							&& (p_Camera.getM_Date() > 0) )
					{
						this.m_ReferenceDate = p_Camera.getM_Date();
					}
					// Init variables :
					p_Camera.setM_ImageRef(0);
					p_Camera.setM_CenterX(Camera.DEFAULT_CENTER_X);
					p_Camera.setM_CenterY(Camera.DEFAULT_CENTER_Y);
					p_Camera.setM_Zoom(Camera.DEFAULT_ZOOM);
					// Mode
					switch(p_Camera.getM_DisplayMode())
					{
						case VCR:
							VCRContext vcrContext = p_Camera.getM_VCRContext();
							switch(vcrContext.getM_VCRControl())
							{
								case PREVIOUS_EVENT:
								case PAUSE:
								case NEXT_EVENT:
									p_Camera.setM_Mode(Protocol.IMAGE_BY_DATE_FORWARD);
									break;
								case FORWARD:
								case BACKWARD:
								case PLAY:
								case NEXT_IMAGE:
								case PREVIOUS_IMAGE:
								default:
									break;
							}
							break;
						case CALENDAR:
							p_Camera.setM_Mode(Protocol.IMAGE_BY_DATE_FORWARD);
							break;
						case REAL_TIME:
						default:
							break;
					}
				}
				if(this.m_ReferenceDate < 0)
				{
					this.m_ReferenceDate = System.currentTimeMillis();
				}
				// -1 makes the first setCamera select index 0.
				this.m_Index = -1;
				this.m_f_Page 			= false;
				this.m_f_Rotation 		= 0;
				this.m_f_Display 		= false;
				this.m_f_SyncDate		= false;
				this.m_G7 = G7.SET_PAGE;
				break;
			case SET_PAGE:					// Choice of a new page
				this.m_G7 = this.setPage();
				break;
			case SET_CAMERA:				// choice of a new channel
				this.m_G7 = this.setCamera();
				break;
			case SYNC_DATE:					// Synchronise date => change the date of all the channels
				this.m_G7 = this.synchDate();
				break;
			case ROTATION:					// Signal the rotation
				this.m_G7 = this.rotation();
				break;
			case Q_GET_IMAGE:				// Request the image
				this.m_G7 = this.qGetImage();
				break;
			case R_GET_IMAGE:				// Wait for the image until timeout
				this.m_G7 = this.rGetImage();
				break;
			case DISPLAY:					// Display the captured image
				this.m_G7 = this.display();
				break;
			// The order is the priority: a page change preempts everything, then rotation, a
			// pending display, a date sync, and otherwise the next camera.
			case FLAGS_TEST:				// Flag to test after different states
				if(this.m_f_Page)
				{
					this.m_G7 = G7.SET_PAGE;
				}
				else if(this.isM_f_Rotation())
				{
					this.m_G7 = G7.ROTATION;
				}
				else if(this.m_f_Display)
				{
					this.m_G7 = G7.DISPLAY;
				}
				else if(this.m_f_SyncDate)
				{
					this.m_G7 = G7.SYNC_DATE;
				}
				else
				{
					this.m_G7 = G7.SET_CAMERA;
				}
				break;
			default:
				break;
		}
		return m_Ret;
	}

	/*
	 * Command to request an image from the channel
	 */
	@Override
	protected G7 qGetImage()
	{
		G7 mG7 = this.m_G7;

		if(this.m_p_Camera.isDisplayable())
		{
			// If the request is not accepted the state stays Q_GET_IMAGE and the request is
			// retried on the next pass.
			if(this.m_p_EbooBox.getImage(this.m_p_Camera))
			{
				mG7 = G7.R_GET_IMAGE;
			}
		}
		else
		{
			// Init the bitmap to display the desactived image
			Bitmap returnedBitmap = Bitmap.createBitmap(m_p_Camera.getM_Width(), m_p_Camera.getM_Height(), Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(returnedBitmap);
			
			// Get the bitmap desactivate image
			Bitmap bitmap = BitmapFactory.decodeResource(this.m_p_Application.getResources(), R.drawable.forbidden);
			// The icon is a square of half the shorter side, centred, e.g. on 640x480 it is
			// 240x240 drawn at (200,120).
			if(bitmap != null)
			{
				int size = Math.min(canvas.getWidth(), canvas.getHeight());
				float factor = 0.5f;
				int newWidth = (int)(factor * size);
				int newHeight = (int)(factor * size);
				bitmap = BitmapUtils.resizeBitmap(bitmap, newHeight, newWidth);
				canvas.drawBitmap(bitmap, (canvas.getWidth() - bitmap.getWidth()) / 2, (canvas.getHeight() - bitmap.getHeight()) / 2 , SCALE_PAINT);
				bitmap.recycle();
			}
			
			// Set the image reference
			this.m_p_Camera.setM_ImageRef(0);
			// Setting the image from a copy of the final bitmap created, this is used to avoid memory leak
			this.m_p_Camera.setM_ImageBitmap(returnedBitmap);
			// The view is notified to be repainted
			this.m_p_Application.sendChangeStateToListener(Application.DISPLAY, this.m_Ret);
			
			// The image is processed
			mG7 = G7.FLAGS_TEST;
		}
		
		return mG7;
	}

	/*
	 * Return image
	 */
	@Override
	protected G7 rGetImage()
	{
		G7 mG7 = this.m_G7;

		this.m_Ret = this.m_p_EbooBox.answer();

        switch(this.m_Ret)
        {
            case OK:
				this.m_f_Display = true;
				mG7 = G7.FLAGS_TEST;
                break;
            case TIMEOUT:
            case ERROR:
            case NO_NETWORK:
            case CONNECTION_CLOSED:
				// The listener receives -1 on these failure paths, and 1 after each repaint.
				this.m_p_Application.sendChangeStateToListener(Application.ERROR, this.m_Ret);
				// Nothing in this class leaves IDLE, so a failed answer stops the cycle; m_Ret
				// keeps the error and g7 returns it.
				mG7 = G7.IDLE;
                break;
            // Any other return value keeps R_GET_IMAGE, so answer() is polled again on the next
            // pass.
            default:
                break;
        }
        
		return mG7;
	}

	/*
	 * Command to display the captured image
	 */
	@Override
	protected G7 display()
	{
		G7 mG7 = this.m_G7;
		
		// Channels filtered for no image skip drawing entirely.
		if(this.m_p_Camera.isFilterNoImage())
		{
			this.m_f_Display = false;
			mG7 = G7.FLAGS_TEST;
		}
		else
		{
			// We test the status of the camera
			switch(this.m_p_Camera.getM_Status())
			{
				case 0:		// No image
					Bitmap returnedBitmap = Bitmap.createBitmap(m_p_Camera.getM_Width(), m_p_Camera.getM_Height(), Bitmap.Config.RGB_565);
					Canvas canvas = new Canvas(returnedBitmap);
					Bitmap bitmap = BitmapFactory.decodeResource(this.m_p_Application.getResources(), R.drawable.no_image);
					if(bitmap != null)
					{
						int size = Math.min(canvas.getWidth(), canvas.getHeight());
						float factor = 0.5f;
						int newWidth = (int)(factor * size);
						int newHeight = (int)(factor * size);
						bitmap = BitmapUtils.resizeBitmap(bitmap, newHeight, newWidth);
						canvas.drawBitmap(bitmap, (canvas.getWidth() - bitmap.getWidth()) / 2, (canvas.getHeight() - bitmap.getHeight()) / 2 , SCALE_PAINT);
						bitmap.recycle();
					}
					
					// Set the image reference
					this.m_p_Camera.setM_ImageRef(0);
					// Setting the image from a copy of the final bitmap created, this is used to avoid memory leak
					this.m_p_Camera.setM_ImageBitmap(returnedBitmap);
					// The view is notified to be repainted
					this.m_p_Application.sendChangeStateToListener(Application.DISPLAY, this.m_Ret);
					break;
				case 3:		// Camera disconnected
					returnedBitmap = Bitmap.createBitmap(m_p_Camera.getM_Width(), m_p_Camera.getM_Height(), Bitmap.Config.RGB_565);
					canvas = new Canvas(returnedBitmap);
					bitmap = BitmapFactory.decodeResource(this.m_p_Application.getResources(), R.drawable.camera_disconnected);
					if(bitmap != null)
					{
						int size = Math.min(canvas.getWidth(), canvas.getHeight());
						float factor = 0.5f;
						int newWidth = (int)(factor * size);
						int newHeight = (int)(factor * size);
						bitmap = BitmapUtils.resizeBitmap(bitmap, newHeight, newWidth);
						canvas.drawBitmap(bitmap, (canvas.getWidth() - bitmap.getWidth()) / 2, (canvas.getHeight() - bitmap.getHeight()) / 2 , SCALE_PAINT);
						bitmap.recycle();
					}
					
					// Set the image reference
					this.m_p_Camera.setM_ImageRef(0);
					// Setting the image from a copy of the final bitmap created, this is used to avoid memory leak
					this.m_p_Camera.setM_ImageBitmap(returnedBitmap);
					// The view is notified to be repainted
					this.m_p_Application.sendChangeStateToListener(Application.DISPLAY, this.m_Ret);
					break;
				case 1:		// Image received
					// With no images nothing is drawn or notified, but the display flag is still
					// consumed below.
					if(this.m_p_Camera.getM_NbImage() > 0)
					{
						short width = 0;
						short height = 0;
						
						// A non-positive image size falls back to the camera size.
						if(this.m_p_Camera.getM_ImageWidth() > 0)
						{
							width = this.m_p_Camera.getM_ImageWidth();
						}
						else
						{
							width = this.m_p_Camera.getM_Width();
						}
						if(this.m_p_Camera.getM_ImageHeight() > 0)
						{
							height = this.m_p_Camera.getM_ImageHeight();
						}
						else
						{
							height = this.m_p_Camera.getM_Height();
						}
						
						// Init the bitmap
						returnedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
						canvas = new Canvas(returnedBitmap);
						
						// Bitmap image received
						bitmap = this.m_p_Camera.getM_ImageBitmap();
						if(   (bitmap != null))
						{
							canvas.drawBitmap(bitmap, 0, 0, SCALE_PAINT);
						}
						
						// OSD image received
						//		offsetX, offsetY, size, buffer
						ArrayList<Map<String,Object>> trcArray =  this.m_p_Camera.getM_UnderImage();
						// The loop runs m_NbImage times and reads that many entries from the trace
						// list, so the list must hold at least that many.
						for(int OsdIndex = 0; OsdIndex < this.m_p_Camera.getM_NbImage(); OsdIndex++)
						{
							Short offsetX = (Short  )trcArray.get(OsdIndex).get("offsetX");
							Short offsetY = (Short  )trcArray.get(OsdIndex).get("offsetY");
							Integer size  = (Integer)trcArray.get(OsdIndex).get("size");
							byte[] buffer = (byte[] )trcArray.get(OsdIndex).get("buffer");
							
							bitmap = BitmapUtils.decodeByteArray(buffer, 0, size, canvas.getWidth(), canvas.getHeight());
							// An entry is cleared only when its buffer decodes, but the whole list
							// is cleared after the loop anyway.
							if(bitmap != null)
							{
								canvas.drawBitmap(bitmap, offsetX, offsetY, SCALE_PAINT);
								// Clear buffers of the trace
								trcArray.get(OsdIndex).clear();
							    bitmap.recycle();
							}
						}
						// Clear the trace array
						trcArray.clear();
						
						// Setting the image from a copy of the final bitmap created, this is used to avoid memory leak
						this.m_p_Camera.setM_ImageBitmap(returnedBitmap);
						// The view is notified to be repainted
						this.m_p_Application.sendChangeStateToListener(Application.DISPLAY, this.m_Ret);
					}
					break;
				default:
					break;
			}
			
			// Every status, including unknown ones, consumes the display request so FLAGS_TEST
			// does not come back here.
			this.m_f_Display = false;
			mG7 = G7.FLAGS_TEST;
		}
		
		return mG7;
	}

	/*
	 * Command to signal the rotation
	 */
	@Override
	protected G7 rotation()
	{
		// The page flag is cleared with the rotation flag, so a pending page change is dropped
		// when a rotation is handled.
		this.m_f_Page = false;
		this.setM_f_Rotation(false);
		return G7.FLAGS_TEST;
	}

	/*
	 * Command to select an eligibled camera list from the page list
	 */
	protected G7 setPage()
	{
		// The eligible list is rebuilt from scratch on each page change, and the index is reset so
		// the round starts at the first eligible camera.
		this.m_CameraArray.clear();
		List<Camera> CameraList = this.m_p_EbooBox.getM_CameraList();
		for(int CameraIndex = 0; CameraIndex < CameraList.size(); CameraIndex++)
		{
			Camera p_Camera = CameraList.get(CameraIndex);
			// Init the camera
			p_Camera.setM_ImageRef(0);
			// Bitmaps are dropped so that images from the previous page are not shown for the new
			// selection.
			p_Camera.setM_ImageBitmap(null);
			// Sync the date
			p_Camera.setM_Date(this.m_ReferenceDate);
			// Add eligibled camera to the list
			if(p_Camera.isM_f_Eligible() == true)
			{
				this.m_CameraArray.add(p_Camera);
			}
		}
		
		// Reset the index
		this.m_Index = -1;
		this.m_f_Page = false;
		
		return G7.FLAGS_TEST;
	}

	/*
	 * Command to select an eligibled camera from the list
	 */
	protected G7 setCamera()
	{
		// This is a round robin. From the reset index -1 with 3 cameras it visits 0, 1, 2 and then
		// wraps to 0. A page with no eligible camera has nothing to fetch.
		if(this.m_CameraArray.isEmpty())
		{
			return G7.FLAGS_TEST;
		}
		if(this.m_Index == this.m_CameraArray.size() - 1)
		{
			this.m_Index = 0;
		}
		else
		{
			this.m_Index++;
		}
		this.m_p_Camera = this.m_CameraArray.get(this.m_Index);
		
		// The sync flag is raised only when the last camera of the list is selected, so dates are
		// synchronised once per full round, after that camera's image has been displayed.
		if(this.m_Index == (this.m_CameraArray.size() - 1))
		{
			this.m_f_SyncDate = true;
		}

		return G7.Q_GET_IMAGE;
	}

	/*
	 * Command to synchronise the date with the camera selected
	 */
	protected G7 synchDate()
	{
		G7 mG7 = this.m_G7;

		switch(this.m_p_Camera.getM_DisplayMode())
		{
			case REAL_TIME:
			case CALENDAR:
				mG7 = G7.FLAGS_TEST;
				break;
			case VCR:
				VCRContext vcrContext = this.m_p_Camera.getM_VCRContext();
				if(vcrContext.isM_f_Play() == true)
				{
					// Play
					mG7 = this.play();
				}
				else if(vcrContext.isM_f_PreviousImage() == true)
				{
					// Previous image
					mG7 = this.previousImage();
				}
				else if(vcrContext.isM_f_NextImage() == true)
				{
					// Next image
					mG7 = this.nextImage();
				}
				else
				{
					mG7 = G7.FLAGS_TEST;
				}
				break;
			default:
				break;
		}
		
		this.m_f_SyncDate = false;

		return mG7;
	}

	/*
	 * Command to synchronise the date by playing
	 */
	protected G7 play()
	{
		G7 mG7 = this.m_G7;

		float responseTime = -1.0f;
		Camera p_RefCamera = null;
		for(int i = 0; i < this.m_CameraArray.size(); i++)
		{
			Camera p_Camera = this.m_CameraArray.get(i);
			if(   (p_Camera.isDisplayable())
				&&(p_Camera.getM_Status() > 0))
			{
				if(responseTime < 0)
				{
					p_RefCamera = p_Camera;
					responseTime = System.currentTimeMillis() - p_Camera.getM_TimeStamp();
				}
				else
				{
					// Reading forward follows the channel with the lowest date, and reading
					// backward follows the largest, so no channel is asked to jump past images it
					// has not shown yet.
					if(p_RefCamera.getM_VCRContext().getM_ReadSpeed() > 0)
					{
						if( (p_RefCamera.getM_Date()) > (p_Camera.getM_Date()) )
						{
							// Keep the camera with the lowest date
							p_RefCamera = p_Camera;
							responseTime = System.currentTimeMillis() - p_Camera.getM_TimeStamp();
						}
					}
					else
					{
						if( (p_RefCamera.getM_Date()) < (p_Camera.getM_Date()) )
						{
							// Keep the camera with the largest date
							p_RefCamera = p_Camera;
							responseTime = System.currentTimeMillis() - p_Camera.getM_TimeStamp();
						}
					}
				}
			}
		}
		// No displayable camera with a positive status leaves all dates unchanged, and
		// m_f_SyncDate is already cleared by synchDate.
		if(responseTime < 0)
		{
			return G7.FLAGS_TEST;
		}
		else
		{
			// The offset extrapolates the requested date by the time spent since the reference
			// image arrived, e.g. read speed 2.0, response time 300 ms and requested date 10000
			// give 10600.
			int offset = (int)(p_RefCamera.getM_VCRContext().getM_ReadSpeed() * responseTime);
			this.m_ReferenceDate = p_RefCamera.getM_RequestedDate() + offset;
			// Keep the reference date beyond the reference camera date in the read direction
			if(p_RefCamera.getM_VCRContext().getM_ReadSpeed() > 0)
			{
				if(this.m_ReferenceDate < p_RefCamera.getM_Date())
				{
					this.m_ReferenceDate = p_RefCamera.getM_Date() + EPSILON;
				}
			}
			else
			{
				if(this.m_ReferenceDate > p_RefCamera.getM_Date())
				{
					this.m_ReferenceDate = p_RefCamera.getM_Date() - EPSILON;
				}
			}
			
			for(int i = 0; i < this.m_CameraArray.size(); i++)
			{
				Camera p_Camera = this.m_CameraArray.get(i);
				p_Camera.setM_Date(this.m_ReferenceDate);
			}
			mG7 = G7.FLAGS_TEST;
		}

		return mG7;
	}

	/*
	 * Command to synchronise the date with the previous image
	 */
	protected G7 previousImage()
	{
		G7 mG7 = this.m_G7;

		float responseTime = 0.0f;
		Camera p_RefCamera = null;

		for(int i = 0; i < this.m_CameraArray.size(); i++)
		{
			Camera p_Camera = this.m_CameraArray.get(i);
			// The first camera always becomes the initial reference, whether or not it is
			// displayable or has images.
			if(i == 0)
			{
				// First camera 
				p_RefCamera = p_Camera;
				responseTime = System.currentTimeMillis() - p_Camera.getM_TimeStamp();
			}
			else
			{
				// Following camera
				if(   p_Camera.isDisplayable()
					&&p_Camera.getM_NbImage() > 0)
				{
					if( (p_RefCamera.getM_Date()) < (p_Camera.getM_Date()) )
					{
						p_RefCamera = p_Camera;
					}
				}
			}
		}
		// Every camera follows the reference date, as after play.
		this.m_ReferenceDate = p_RefCamera.getM_Date();
		for(int i = 0; i < this.m_CameraArray.size(); i++)
		{
			this.m_CameraArray.get(i).setM_Date(this.m_ReferenceDate);
		}

		// Until 750 ms have passed since the first camera's timestamp, this returns the current
		// state, SYNC_DATE, so g7 calls it again on each pass.
		if(responseTime >= DELAY_BETWEEN_CONTROL)
		{
			mG7 = G7.FLAGS_TEST;
		}

		return mG7;
	}

	/*
	 * Command to synchronise the date with the next image
	 */
	protected G7 nextImage()
	{
		G7 mG7 = this.m_G7;

		float responseTime = 0.0f;
		Camera p_RefCamera = null;

		for(int i = 0; i < this.m_CameraArray.size(); i++)
		{
			Camera p_Camera = this.m_CameraArray.get(i);
			if(i == 0)
			{
				// First camera 
				p_RefCamera = p_Camera;
				responseTime = System.currentTimeMillis() - p_Camera.getM_TimeStamp();
			}
			else
			{
				// Following camera
				if(   p_Camera.isDisplayable()
					&&p_Camera.getM_NbImage() > 0)
				{
					if( (p_RefCamera.getM_Date()) > (p_Camera.getM_Date()) )
					{
						p_RefCamera = p_Camera;
					}
				}
			}
		}
		this.m_ReferenceDate = p_RefCamera.getM_Date();
		for(int i = 0; i < this.m_CameraArray.size(); i++)
		{
			this.m_CameraArray.get(i).setM_Date(this.m_ReferenceDate);
		}

		if(responseTime >= DELAY_BETWEEN_CONTROL)
		{
			mG7 = G7.FLAGS_TEST;
		}

		return mG7;
	}

	//===================================================================
	//
	//       Getter and setter
	//
	//===================================================================
    
	public List<Camera> getM_CameraArray()
	{
		// This returns the live list, so callers that change it change the round robin.
		return m_CameraArray;
	}

	public void setM_CameraArray(List<Camera> p_CameraArray)
	{
		this.m_CameraArray = p_CameraArray;
	}
	public boolean isM_f_Page() {
		return m_f_Page;
	}
	
	public void setM_f_Page(boolean p_f_Page) {
		this.m_f_Page = p_f_Page;
	}

}
