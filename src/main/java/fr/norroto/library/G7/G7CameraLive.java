/*
 * Drives a live camera view as a step machine: each g7() call runs one state and returns the last
 * result held in m_Ret. After INIT, FLAGS_TEST picks pending work by priority (rotation, slide,
 * zoom, snapshot, display) or else requests a frame. Requests to CameraLive are split into a q
 * step that sends and an r step that polls answer(), staying in the r state until a result
 * arrives. A received frame sets the display flag, so the loop alternates fetching and displaying
 * until another flag is raised. Slides and zooms become PTZ commands when the camera is pilotable.
 */
package fr.norroto.library.G7;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.provider.MediaStore;

import fr.norroto.library.Application;
import fr.norroto.library.device.Camera;
import fr.norroto.library.device.CameraLive;
import fr.norroto.library.error.Error;
import fr.norroto.library.zoom.ZoomUtils;

public class G7CameraLive extends G7SingleView
{
    private CameraLive               m_p_CameraLive;
    
    /**
     * Only stores references and the start state; defaults are applied on the first g7() call, in
     * INIT.
     */
    public G7CameraLive (Application p_Application)
    {
        m_p_Application       = p_Application;
        m_p_CameraLive        = p_Application.getM_p_CameraLive ();
        m_p_Camera            = p_Application.getM_p_Camera ();
        m_G7                  = G7SingleView.G7.INIT;
    }
    
    @Override
    public Error.RET g7 ()
    {
        switch (m_G7)
        {
            case INIT :
                // INIT resets zoom to the camera default and drops all pending requests before the
                // first flag test.
                m_p_Camera.setM_Zoom (Camera.DEFAULT_ZOOM);
                m_f_Rotation  = 0;
                m_f_Slide     = false;
                m_f_Zoom      = false;
                m_f_Display   = false;
                m_f_Snapshot  = false;
                m_Ret         = Error.RET.OK;
                m_G7          = G7.FLAGS_TEST;
                break;
 
            case FLAGS_TEST :
                // Checks are ordered, so a pending rotation wins over a slide even when both are
                // set; with no flag set, the last branch fetches a new frame.
                if (isM_f_Rotation ())
                    m_G7      = G7.ROTATION;
                else
                if (m_f_Slide)
                    if (m_p_Camera.isPilotable ()) // Piloter PTZ
                        m_G7  = G7.Q_PTZ_SLIDE;
                    else
                        m_G7  = G7.SLIDE;
                    else
                    if (m_f_Zoom)
                        if (m_p_Camera.isPilotable ()) // Piloter PTZ
                            m_G7  = G7.Q_PTZ_ZOOM;
                        else
                            m_G7  = G7.ZOOM;
                        else
                        if (m_f_Snapshot)
                            m_G7  = G7.SNAPSHOT;
                        else
                        if (m_f_Display)
                            m_G7  = G7.DISPLAY;
                        else
                            m_G7  = G7.Q_GET_IMAGE;
                break;
 
            case DISPLAY :
                m_G7                 = display ();
                break;
                
            case Q_GET_IMAGE :
                m_G7                 = qGetImage ();
                break;
        
            case R_GET_IMAGE :
                m_G7                 = rGetImage ();
                break;
        
            case ROTATION :
                m_G7                 = rotation ();
                break;
        
            case SLIDE :
                m_G7                 = slide ();
                break;
        
            case Q_PTZ_SLIDE :
                m_G7                 = qPTZSlide ();
                break;
        
            case R_PTZ_SLIDE :
                m_G7                 = rPTZSlide ();
                break;
        
            case ZOOM :
                m_G7                 = zoom ();
                break;
        
            case Q_PTZ_ZOOM :
                m_G7                 = qPTZZoom ();
                break;
        
            case R_PTZ_ZOOM :
                m_G7                 = rPTZZoom ();
                break;
        
            case SNAPSHOT :
                m_G7                 = snapshot ();
                break;
                
            default:
                break;
        }

        return (m_Ret);
    }
    
    @Override
    protected G7 qGetImage ()
    {
        m_p_CameraLive.getImage ();
        
        return (G7.R_GET_IMAGE);
    } // qGetImage

    @Override
    protected G7 rGetImage ()
    {
        G7 l_g7 = m_G7;
        // The answer is kept in m_Ret so g7() reports it. Any result other than OK leaves the
        // state unchanged, so the next g7() polls answer() again.
        switch (m_Ret = m_p_CameraLive.answer ())
        {
            case OK :
                m_f_Display  = true;
                l_g7         = G7.FLAGS_TEST;
                break;
    
            // Network failures are reported to the listener, but the state stays R_GET_IMAGE, so
            // polling continues on the next call.
            case TIMEOUT :
            case ERROR :
            case NO_NETWORK : 
            case CONNECTION_CLOSED :
                m_p_Application.sendChangeStateToListener (Application.ERROR, m_Ret);
                break;
    
            default :
                break;
        } // switch (m_Ret = m_p_CameraLive.answer ())
        
        return (l_g7);
    } // rGetImage

    @Override
    protected G7 display ()
    {
        // Clearing the flag after the notification means each received frame is announced once;
        // the next flag test then requests the following frame.
        m_p_Application.sendChangeStateToListener (Application.DISPLAY, m_Ret);
        m_f_Display  = false;
        
        return (G7.FLAGS_TEST);
    }

    @Override
    protected G7 rotation ()
    {
        // Swapping width and height turns the frame size a quarter turn; a new frame is requested
        // at once so the display follows the new size.
        short l_Width = m_p_Camera.getM_Width ();
        m_p_Camera.setM_Width (m_p_Camera.getM_Height ());
        m_p_Camera.setM_Height (l_Width);
        
        // Passing false decrements the rotation counter, so several queued rotations are handled
        // one per pass.
        setM_f_Rotation (false);
    
        return (G7.Q_GET_IMAGE);
    }

    @Override
    protected G7 slide ()
    {
        m_f_Slide  = false;
    
        return (G7.Q_GET_IMAGE);
    }

    @Override
    protected G7 qPTZSlide ()
    {
        Point l_p_PointXY = new Point ();
        // The drag offset from Pt1 to Pt2 is added after moving Pt1 to the view centre. Example
        // with an 800 by 600 view, Pt1 (300,200) and Pt2 (400,300): x = 400 + 100 = 500, y = 300 +
        // 100 = 400.
        l_p_PointXY.x = m_Pt2.x + (m_ViewWidth / 2 - m_Pt1.x);
        l_p_PointXY.y = m_Pt2.y + (m_ViewHeight / 2 - m_Pt1.y);
        
        // On a des coordonnées en pixel. On passe à l'échelle 0..1000
        l_p_PointXY.x = l_p_PointXY.x * 1000 / m_ViewWidth;
        l_p_PointXY.y = l_p_PointXY.y * 1000 / m_ViewHeight;
        
        // Scaling uses integer division, so 500 becomes 625 and 400 becomes 666; subtracting from
        // 1000 mirrors the point, giving 375 and 334 before the limit is applied.
        l_p_PointXY.x = 1000 - l_p_PointXY.x;
        l_p_PointXY.y = 1000 - l_p_PointXY.y;
        
        ZoomUtils.centerLimitPTZ (l_p_PointXY, Camera.SERVER_SPACE_MAX);
        
        m_p_Camera.setM_PTZ_X (l_p_PointXY.x);
        m_p_Camera.setM_PTZ_Y (l_p_PointXY.y);
        // Z is sent as zero for a slide; only the zoom command carries a zoom value.
        m_p_Camera.setM_PTZ_Z (0);
        
        m_p_CameraLive.PTZSlide ();
        
        return (G7.R_PTZ_SLIDE);
    }

    @Override
    protected G7 rPTZSlide ()
    {
        G7 l_g7 = m_G7;
        switch (m_p_CameraLive.answer ())
        {
            // Only OK clears the slide flag and moves on to a new frame; any other answer stays in
            // this state and polls again on the next call.
            case OK :
                m_f_Slide  = false;
                l_g7       = G7.Q_GET_IMAGE;
                break;
            default :
                break;
        } // switch (m_p_CameraLive.answer ())
        
        return (l_g7);
    } // rPTZSlide

    @Override
    protected G7 zoom ()
    {
        m_f_Zoom  = false;
    
        return (G7.Q_GET_IMAGE);
    }

    @Override
    protected G7 qPTZZoom ()
    {
        Point l_p_PointXY = new Point ();
        l_p_PointXY.x = m_Pt1.x;
        l_p_PointXY.y = m_Pt1.y;
        // Unlike a slide, the tapped point is only scaled to 0..1000, without mirroring: Pt1
        // (200,150) in an 800 by 600 view gives (250,250).
        l_p_PointXY.x = l_p_PointXY.x * 1000 / m_ViewWidth;
        l_p_PointXY.y = l_p_PointXY.y * 1000 / m_ViewHeight;
        m_p_Camera.setM_PTZ_X (l_p_PointXY.x);
        m_p_Camera.setM_PTZ_Y (l_p_PointXY.y);
        // The float zoom factor is sent as hundredths and truncated: 1.5 becomes 150.
        m_p_Camera.setM_PTZ_Z ((int)(m_Zoom * 100.0F));
        m_p_CameraLive.PTZZoom ();
        
        return (G7.R_PTZ_ZOOM);
    }

    @Override
    protected G7 rPTZZoom ()
    {
        G7 l_g7 = m_G7;
        switch (m_p_CameraLive.answer ())
        {
            case OK :
                m_f_Zoom    = false;
                l_g7        = G7.Q_GET_IMAGE;
                break;
            default :
                break;
        } // switch (m_p_CameraLive.answer ())
            
        return (l_g7);
    } // rPTZZoom

    protected G7 snapshot ()
    {
        // A missing bitmap and a failed insertImage, which returns null, both report
        // PHOTO_NOT_SHOT. The flag is cleared either way, so each request gets one attempt.
        Bitmap l_p_Bitmap = m_p_Camera.getM_ImageBitmap ();
        String l_ImagePicturePath = null;
        
        if (l_p_Bitmap != null)
            l_ImagePicturePath = MediaStore.Images.Media.insertImage (
                m_p_Application.getApplicationContext ().getContentResolver (), 
                m_p_Camera.getM_ImageBitmap (), 
                null,
                null);
            
        if (l_p_Bitmap == null || l_ImagePicturePath == null)
            m_p_Application.sendChangeStateToListener (Application.ERROR, Error.RET.PHOTO_NOT_SHOT);
            
        m_f_Snapshot = false;
        
        return (G7.FLAGS_TEST);
    } // snapshot
} // class G7CameraLive
