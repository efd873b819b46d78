package fr.norroto.library.device;

import android.graphics.Bitmap;

import fr.norroto.library.vcr.VCRContext;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

/**
 * @brief La classe Camera contient l'ensemble des propriétés et méthodes nécessaires à l'utilisation d'une caméra dans l'application.
 */
public class Camera
{
    // Constantes de droits
    /** D - Type droit caméra : Caméra visible */
    public static final int VISUALISATION = (1 << 0);
    /** D - Type droit caméra : Caméra consultable */
    public static final int CONSULTATION  = (1 << 1);
    /** D - Type droit caméra : Caméra pilotable */
    public static final int PILOTING      = (1 << 2);
    /** D - Type droit caméra : Caméra exportable */
    public static final int EXPORTATION   = (1 << 3);
    
    /** D - Largeur maximale d'une image */
    public static final int IMAGE_WIDTH_MAX = 1024;
    /** D - Hauteur maximale d'une image */
    public static final int IMAGE_HEIGHT_MAX = 1024;

    // Valeurs par défaut
    /** D : Capacité d'espace serveur allouée */
    public final static short SERVER_SPACE_MAX = 1000;
    /** D : Position centrale horizontale par défaut */
    public final static short DEFAULT_CENTER_X = 500;
    /** D : Position centrale verticale par défaut */
    public final static short DEFAULT_CENTER_Y = 500;
    /** D : Zoom par défaut */
    public final static short DEFAULT_ZOOM = 1;
    /** D : Valeur de zoom minimale */
    public final static short ZOOM_MIN = 1;
    /** D : Valeur de zoom maximale */
    public final static short ZOOM_MAX = 20;
    
    // Clés du tableau d'image
    public static final String IMAGE_BUFFER = "buffer";
    public static final String IMAGE_SIZE = "size";
    public static final String IMAGE_OFFSET_X = "offsetX";
    public static final String IMAGE_OFFSET_Y = "offsetY";
    
    // Modes possibles de la vue caméra
    public enum DISPLAY_MODE {
        REAL_TIME,
        CALENDAR,
        VCR
    }
    
    // Constructeurs
    public Camera()
    {
        // Configuration de la vue par défaut
        m_DisplayMode = DISPLAY_MODE.REAL_TIME;
        
        // Until setM_DisplayMode is called, the mode stays REAL_TIME, so isDisplayable() returns
        // true whatever the rights are.
        m_ZoomSensitivity = 100;
    }
    
    /** C - Identifiant unique de caméra */
    private int m_Identifier;
    
    /** C - Nom de la caméra */
    private String m_Name;
    
    /** C - Droits d'accès à la caméra */
    private int m_Rights;
    
    /** C - Identifiant de session */ 
    private int m_SessionID;
    
    /** C - Représentation hexadécimale de l'identifiant de session */
    private byte[] m_SessionIDHex;

    /** C - Etat de la session */
    private byte m_SessionStatus;
    
    /** C - La référence de l'image après une liste d'images */
    private int m_ImageRef;
    
    /** C - La largeur de la prise de vue */
    private short m_Width;
    
    /** C - La hauteur de la prise de vue */
    private short m_Height;
    
    /** C - La largeur de l'image retournée */
    private short m_ImageWidth;
    
    /** C - La hauteur de l'image retournée */
    private short m_ImageHeight;

    /** C - La position centrale horizontale de la scène avec le bandeau d'information */
    private short m_CenterX;
    
    /** C - La position centrale verticale de la scène avec le bandeau d'information */
    private short m_CenterY;

    /** C - Le niveau de zoom souhaité */
    private short m_Zoom;
    
    /** C - Mode de fonctionnement */
    private byte m_Mode = 0;

    /** C - Date de la prise de vue */
    private long m_TimeStamp;
    
    /** C - Date spécifique d'une vue */
    private long m_RequestedDate;

    /** C - Date de la dernière actualisation */
    private long m_Date;
    
    /** C - Qualité de la prise de vue */
    private short m_Quality;
    
    /** C - Rotation de la prise de vue */
    private byte m_Rotate;
    
    /** C - Statut de l'image
     *      0 - Image non valide
     *      1 - Image valide
     */
    private byte m_Status;

    /** C - Nombre d'images non valides successives */
    private byte m_SuccessiveNoImageCount;

    /** C - Format de l'image */
    private byte m_Format;
    
    /** C - Tableau d'images */
    private ArrayList<Map<String,Object>> m_UnderImage = new ArrayList<Map<String,Object>>();
    
    /** C - Bitmap de l'image */
    private Bitmap m_ImageBitmap;
    
    /** C - Ratio hauteur/largeur de l'image */
    private double m_AspectRatio;
    
    /** C - Tampon du fichier image retourné */
    private ByteArrayOutputStream m_FileBuffer;
    
    /** C - Le fabriquant de la camera */
    private MANUFACTURER_ID m_ManufacturerID = MANUFACTURER_ID.AXIS;
    
    /** C - Le format video utilise pour la camera */
    private VIDEO_FORMAT m_VideoFormat = VIDEO_FORMAT.MJPEG;
    
    /** C - Le hostname de la caméra */
    private String m_Host;
    
    /** C - Le port de la caméra */
    private String m_Port;
    
    /** C - Le login de la caméra */
    private String m_Login;
    
    /** C - Le mot de passe de la caméra */
    private String m_Password;
    
    /** C - Déplacement en X de la PTZ */
    private int m_PTZ_X;
    
    /** C - Déplacement en Y la PTZ */
    private int m_PTZ_Y;
    
    /** C - Déplacement en Z la PTZ */
    private int m_PTZ_Z;
    
    /** C - Nom de l'image capturée */
    private String m_CaptureImageName;

    /** C - Le mode d'affichage de la caméra */
    private DISPLAY_MODE m_DisplayMode;

    /** C - Contexte de la vue VCR de la caméra */
    VCRContext m_VCRContext = new VCRContext();
    
    /*** Listes des infotmations locales ***/
    /** C - La camera est-elle eligible pour une action ? */
    boolean m_f_Eligible = false;
    
    /** C - L'images est-elle nouvelle ? */
    boolean m_f_NewImage = false;

    /** La caméra a été mise à jour ? */
    boolean m_f_ParameterChanged = true;
    
    /** C - Sensibilité du mode Zoom */
    private short m_ZoomSensitivity;
    
    /**
     * @brief Gère les droits d'accès à la caméra
     */
    public void setM_Rights(int p_Rights)
    {
        // The new rights must be stored before the check below, because isVisible() reads
        // m_Rights.
        m_Rights = p_Rights;
        
        // Gestion des droits "dépendants"
        if( !isVisible() )
        {
            // The consultation, piloting and export rights all depend on visibility, so they are
            // cleared when the camera is not visible. This is applied only here; setVisible(false)
            // leaves the other bits as they are.
            setConsultable( false );
            setPilotable( false );
            setExportable( false );
        }
    }
    
    /** Droit "Visualisable" */
    public boolean isVisible  (){ return (( m_Rights & VISUALISATION ) > 0) ; }
    /**
     * Sets or clears only the VISUALISATION bit and leaves the other rights unchanged.
     */
    public void setVisible( boolean p_Visible )
    {
        if( p_Visible )
            m_Rights |= VISUALISATION;
        else
            m_Rights &= ~VISUALISATION;
    }
    
    /** Droit "Consultable" */
    public boolean isConsultable(){ return (( m_Rights & CONSULTATION ) > 0) ; }
    /**
     * Sets or clears only the CONSULTATION bit and leaves the other rights unchanged.
     */
    public void setConsultable( boolean p_Consultable )
    {
        if( p_Consultable )
            m_Rights |= CONSULTATION;
        else
            m_Rights &= ~CONSULTATION;
    }
    
    /** Droit "Pilotable" */
    public boolean isPilotable(){ return (( m_Rights & PILOTING ) > 0) ; }
    /**
     * Sets or clears only the PILOTING bit and leaves the other rights unchanged.
     */
    public void setPilotable( boolean p_Pilotable )
    {
        if( p_Pilotable )
            m_Rights |= PILOTING;
        else
            m_Rights &= ~PILOTING;
    }
    
    /** Droit "Exportable" */
    public boolean isExportable(){ return (( m_Rights & EXPORTATION ) > 0) ; }
    /**
     * Sets or clears only the EXPORTATION bit and leaves the other rights unchanged.
     */
    public void setExportable( boolean p_Exportable )
    {
        if( p_Exportable )
            m_Rights |= EXPORTATION;
        else
            m_Rights &= ~EXPORTATION;
    }
    
    /**
     * @brief Indique si la caméra est affichable
     * Une caméra est affichable si le mode d'affichage n'est ni de type CALENDAR ni de type VCR
     * ou si la caméra est consultable
     */
    public boolean isDisplayable(){
        
        // Détermination de l'affichabilité
        boolean _ret = true;
        
        // REAL_TIME is always displayable. CALENDAR and VCR also require the consultation right.
        if( (m_DisplayMode == DISPLAY_MODE.CALENDAR || m_DisplayMode == DISPLAY_MODE.VCR ) && !isConsultable() ) 
        {
            _ret = false;
        }
        
        return _ret;
    }
    
    /**
     * @brief Indique si l'image de la caméra doit être filtrée (i.e. non affichée) du fait qu'elle soit identifiée comme n'étant pas une image
     */
    public boolean isFilterNoImage(){
        
        boolean _ret = false;

        // Filtering applies only in mode 0, only when an earlier bitmap exists, and only for runs
        // of 1 to 49 successive invalid images. Once the run reaches 50, filtering stops. A single
        // valid status resets the run to 0.
        if( m_Mode == 0 && m_ImageBitmap != null && m_SuccessiveNoImageCount != 0 && m_SuccessiveNoImageCount < FILTER_SUCCESSIVE_NO_IMAGE_LIMIT )
            _ret = true;
        
        return _ret;
    }
    
    /** C - Nombre de successives images qui ne sont pas des images */
    public final static byte FILTER_SUCCESSIVE_NO_IMAGE_LIMIT = 50;
    
    /** C - LE fabriquant */
    public static enum MANUFACTURER_ID
    {
        AXIS,
        MOBOTIX,
        ACTI,
        ETROVISION,
        ARECONT_VISION,
        SONY,
        CANON
    };
    
    /** C - Le format video */
    public static enum VIDEO_FORMAT
    {
        MJPEG,
        JPEG
    };
    

    /**
     * @return identifiant de la caméra
     */
    public int getM_Identifier() {
        return m_Identifier;
    }

    /**
     * @brief Définir l'identifiant de la caméra
     * @param p_Indentifier Identifiant de la caméra
     */
    public void setM_Identifier(int p_Indentifier) {
        m_Identifier = p_Indentifier;
    }

    /**
     * @return nom de la caméra
     */
    public String getM_Name() {
        return m_Name;
    }

    /**
     * @brief Définir le nom de la caméra
     * @param m_Name nom de la caméra
     */
    public void setM_Name(String m_Name) {
        this.m_Name = m_Name;
    }

    /**
     * @return droits de la caméra
     */
    public int getM_Rights() {
        return m_Rights;
    }
    
    
    /** Retourner l'identifiant de session */
    public int getM_SessionID(){
        return m_SessionID;
    }
    
    /** Définit l'identifiant de session de la caméra */
    public void setM_SessionID(int p_SessionID){
        m_SessionID = p_SessionID;
        // The four bytes are stored least significant first. For example, 0x12345678 gives {0x78,
        // 0x56, 0x34, 0x12}.
        byte[] _SessionIDHex = new byte[4];
        _SessionIDHex[0] = (byte)(m_SessionID & 0xFF);
        // The unsigned shift >>> with the 0xFF mask yields the same bit pattern for negative
        // identifiers.
        _SessionIDHex[1] = (byte)((m_SessionID >>> 8) & 0xFF);
        _SessionIDHex[2] = (byte)((m_SessionID >>> 16) & 0xFF);
        _SessionIDHex[3] = (byte)((m_SessionID >>> 24) & 0xFF);
        // This setter always overwrites the byte form. Calling setM_SessionIDHex on its own does
        // not change m_SessionID.
        setM_SessionIDHex( _SessionIDHex );
    }
    
    /** Retourner l'état de la session */
    public byte getM_SessionStatus(){
        return m_SessionStatus;
    }
    
    /** Définir l'état de la session */
    public void setM_SessionStatus(byte p_SessionStatus){
        this.m_SessionStatus = p_SessionStatus;
    }
    
    /** Définir la référence de l'image après une liste d'images */
    public void setM_ImageRef(int p_ImageRef) {
        m_ImageRef = p_ImageRef;
    }

    /** Retourner la référence de l'image après une liste d'images */
    public int getM_ImageRef() {
        return m_ImageRef;
    }
    
    /** Setter de la largeur de la prise de vue */
    public void setM_Width(short p_Width) {
        
        // The change flag is raised only when the value actually differs, so setting the same
        // width again triggers no update.
        if( this.m_Width != p_Width )
        {
            this.m_Width = p_Width;
            m_f_ParameterChanged = true;
        }
    }
    
    /** Getter de la largeur de la prise de vue*/
    public short getM_Width() {
        return m_Width;
    }

    /** Setter de la hauteur de la prise de vue */
    public void setM_Height(short p_Height) {
        
        // The change flag is raised only when the height actually differs.
        if( this.m_Height != p_Height )
        {
            this.m_Height = p_Height;
            m_f_ParameterChanged = true;
        }
    }
    
    /** Retourner la hauteur de la prise de vue */
    public short getM_Height() {
        return m_Height;
    }

    /** Setter du centre x de la prise de vue */
    public void setM_CenterX(short p_CenterX) {
        
        // The change flag is raised only when the horizontal centre actually differs.
        if( this.m_CenterX != p_CenterX )
        {
            this.m_CenterX = p_CenterX;
            m_f_ParameterChanged = true;
        }
    }
    
    /** Retourner le centre x de la prise de vue */
    public short getM_CenterX() {
        return m_CenterX;
    }

    /** Setter du centre y de la prise de vue */
    public void setM_CenterY(short p_CenterY) {
        
        // The change flag is raised only when the vertical centre actually differs.
        if( this.m_CenterY != p_CenterY )
        {
            this.m_CenterY = p_CenterY;
            m_f_ParameterChanged = true;
        }
    }
    
    /** Retourner le centre y de la prise de vue */
    public short getM_CenterY() {
        return m_CenterY;
    }

    /** Setter du niveau de zoom demandé */
    public void setM_Zoom(short p_Zoom) {
        
        // The change flag is raised only when the zoom actually differs. No range check against
        // ZOOM_MIN or ZOOM_MAX is made here.
        if( this.m_Zoom != p_Zoom )
        {
            this.m_Zoom = p_Zoom;
            m_f_ParameterChanged = true;
        }
    }
    
    /** Retourner le niveau de zoom de la prise de vue */
    public short getM_Zoom() {
        return m_Zoom;
    }
    
    /** Définir le mode de fonctionnement */
    public void setM_Mode( byte p_Mode ) {
        // Only mode 0 allows isFilterNoImage() to return true.
        m_Mode = p_Mode;
    }

    /** Retourner le mode de fonctionnement */
    public byte getM_Mode(
    ) {
        return m_Mode;
    }
    
    /** Retourner la date de la prise de vue */
    public long getM_TimeStamp() {
        return m_TimeStamp;
    }
    
    /** Définir la date de la prise de vue */
    public void setM_TimeStamp(long p_TimeStamp) {
        m_TimeStamp = p_TimeStamp;
    }
    
    /** Acceder à la date demandée par l'utilisateur */
    public long getM_RequestedDate(){
        return m_RequestedDate;
    }
    
    /** Définir la date demandée par l'utilisateur */
    public void setM_RequestedDate(long p_Date){
        m_RequestedDate = p_Date;
    }

    /** Retourner la date de la dernière actualisation */
    public long getM_Date() {
        return m_Date;
    }

    /**
    * @return Description de la date de la dernière actualisation
    */
    public String getM_DateDescription() {
        String _DateDesc="";
        
        // A fixed GMT time zone makes the text independent of the device's time zone.
        Calendar _Calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
        _Calendar.clear();
        _Calendar.setTimeInMillis(m_Date);
        String _Year = String.valueOf(_Calendar.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, so January (0) is printed as "01".
        String _Month = String.format("%02d", _Calendar.get(Calendar.MONTH)+1);
        String _Day = String.format("%02d", _Calendar.get(Calendar.DATE));
        String _Hour = String.format("%02d", _Calendar.get(Calendar.HOUR_OF_DAY));
        String _Minute = String.format("%02d", _Calendar.get(Calendar.MINUTE));
        String _Second = String.format("%02d", _Calendar.get(Calendar.SECOND));
        // Milliseconds come from the fractional part of the seconds. For example, m_Date = 1234567
        // gives 1234.567 - 1234 = 0.567, times 1000 is 567, printed as "567". "%03.0f" rounds and
        // pads to three digits, so 5 ms prints as "005".
        String _Millisecond = String.format("%03.0f", (((double)m_Date/1000)-(m_Date/1000))*1000 );

        // The result has the form dd-MM-yyyy HH:mm:ss.SSS. For example, m_Date = 0 gives
        // "01-01-1970 00:00:00.000".
        _DateDesc = _Day + "-" + _Month + "-" + _Year + " " + _Hour + ":" + _Minute + ":" + _Second + "." + _Millisecond;
        
        return _DateDesc;
        
    }
    
    
    /** Définir la date de la dernière actualisation */
    public void setM_Date(long p_Date) {
        m_Date = p_Date;
    }
    
    /** Retourner la qualité de l'image */
    public short getM_Quality() {
        return m_Quality;
    }

    /** Définir la qualité de l'image */
    public void setM_Quality(short p_Quality) {
        m_Quality = p_Quality;
    }

    /** Retourner la rotation de la prise de vue */
    public byte getM_Rotate() {
        return m_Rotate;
    }

    /** Définir la rotation de la prise de vue */
    public void setM_Rotate(byte p_Rotate) {
        m_Rotate = p_Rotate;
    }

    /** Définir le statut de l'image */
    public void setM_Status(byte p_Status) {
        // The status is stored first; the run counter below is then updated from the same value.
        m_Status = p_Status;
        
        if( p_Status == 0 )
        {
            // Each invalid status (0) lengthens the current run of invalid images.
            m_SuccessiveNoImageCount++;

            // Débordement du compteur
            if( m_SuccessiveNoImageCount < 0 )
            {
                // A byte counter wraps from 127 to -128 on the next increment. Clamping it to
                // FILTER_SUCCESSIVE_NO_IMAGE_LIMIT keeps it at or above the limit, so
                // isFilterNoImage() stays false instead of starting to filter again.
                m_SuccessiveNoImageCount = FILTER_SUCCESSIVE_NO_IMAGE_LIMIT;
            }
        }
        else
        {
            // Any non-zero status counts as a valid image and ends the run.
            m_SuccessiveNoImageCount = 0;
        }
    }

    /** Retourner le statut de l'image */
    public byte getM_Status() {
        return m_Status;
    }

    /** Retourner le nb d'images */
    public int getM_NbImage() {
        // The count is the current size of the image list, not a separately stored number.
        return m_UnderImage.size();
    }

    /** Définir le format de l'image */
    public void setM_Format(byte p_Format) {
        m_Format = p_Format;
    }

    /** Retourner le format de l'image */
    public byte getM_Format() {
        return m_Format;
    }

    /**
     * @brief Retourner le tableau d'image
     */
    public ArrayList<Map<String,Object>> getM_UnderImage() {
        // Returns the list itself, not a copy, so changes made by the caller alter getM_NbImage().
        return m_UnderImage;
    }

    /**
     * @brief Définir le tableau d'image
     * @param p_UnderImage Le tableau d'image
     */
    public void setM_UnderImage(ArrayList<Map<String,Object>> p_UnderImage) {
        // The given list is stored as is; a null list makes getM_NbImage() throw.
        m_UnderImage = p_UnderImage;
    }

    /**
     * @brief Définir l'image bitmap
     * @param p_ImageBitmap l'image bitmap
     */
    public void setM_ImageBitmap( Bitmap p_ImageBitmap )
    {
        m_ImageBitmap = null;
        
        m_ImageBitmap = p_ImageBitmap;
        
        // A null bitmap leaves m_f_NewImage as it was; it neither raises nor clears the flag.
        if( m_ImageBitmap != null )
            m_f_NewImage = true;
    }
    
    /**
     * @brief Retourner l'image bitmap et la marquer comme lue
     * @return l'image bitmap
     */
    public Bitmap getM_ImageBitmap()
    {
        // Reading the bitmap through this getter consumes the new-image flag. isM_f_NewImage()
        // checks the flag without clearing it.
        m_f_NewImage = false;
        
        return m_ImageBitmap;
    }
    

    /**
     * @brief Getter : Ratio hauteur/largeur de l'image
     * @return Ratio hauteur/largeur de l'image
     */
    public double getM_AspectRatio() {
        return m_AspectRatio;
    }

    /**
     * @brief  Setter :Définir le ratio hauteur/largeur de l'image
     */
    public void setM_AspectRatio( double p_ratio ) {
        m_AspectRatio = p_ratio;
    }

    
    public boolean isM_f_NewImage() {
        return m_f_NewImage;
    }

    public void setM_f_NewImage( boolean p_f_NewImage ) {
        m_f_NewImage = p_f_NewImage;
    }

    /**
     * @brief Getter : Hostname
     * @return le hostname
     */
    public String getM_Host() {
        return m_Host;
    }

    /**
     * @brief Setter : Définir le hostname
     */
    public void setM_Host( String p_Host ) {
        m_Host = p_Host;
    }

    /**
     * @brief Getter : Port
     * @return le port
     */
    public String getM_Port() {
        return m_Port;
    }

    /**
     * @brief Setter : Définir le Port
     */
    public void setM_Port( String p_Port ) {
        m_Port = p_Port;
    }

    public String getM_Login() {
        return m_Login;
    }

    public void setM_Login( String p_Login ) {
        m_Login = p_Login;
    }

    public String getM_Password() {
        return m_Password;
    }

    public void setM_Password( String p_Password ) {
        m_Password = p_Password;
    }
    
    public MANUFACTURER_ID getM_ManufacturerID(){
        return m_ManufacturerID;
    }
    
    /**
     * A null manufacturer makes the switch below throw a NullPointerException.
     */
    public void setM_ManufacturerID( MANUFACTURER_ID p_ManufacturerID ){
        
        // Définition du fabriquant
        m_ManufacturerID = p_ManufacturerID;
        
        // Définition du format video par défaut
        switch( m_ManufacturerID )
        {
            // Etrovision and Sony default to JPEG, and every other manufacturer to MJPEG. Within
            // this class the video format changes only here, so changing the manufacturer
            // overwrites any earlier format.
            case ETROVISION:
            case SONY:
                m_VideoFormat = VIDEO_FORMAT.JPEG;
                break;
            default:
                m_VideoFormat = VIDEO_FORMAT.MJPEG;
                break;
        }
    }
    
    public VIDEO_FORMAT getM_VideoFormat(){
        return m_VideoFormat;
    }

    public int getM_PTZ_X() {
        return m_PTZ_X;
    }

    public void setM_PTZ_X( int p_PTZ_X ) {
        this.m_PTZ_X = p_PTZ_X;
    }
    
    public int getM_PTZ_Y() {
        return m_PTZ_Y;
    }

    public void setM_PTZ_Y( int p_PTZ_Y ) {
        this.m_PTZ_Y = p_PTZ_Y;
    }
    
    public int getM_PTZ_Z() {
        return m_PTZ_Z;
    }

    public void setM_PTZ_Z( int p_PTZ_Z ) {
        this.m_PTZ_Z = p_PTZ_Z;
    }

    public byte[] getM_SessionIDHex() {
        // Returns the stored array itself, so writing into it changes this camera's byte form.
        return m_SessionIDHex;
    }

    public void setM_SessionIDHex(byte[] p_SessionIDHex) {
        this.m_SessionIDHex = p_SessionIDHex;
    }

    public String getM_CaptureImageName() {
        return m_CaptureImageName;
    }

    public void setM_CaptureImageName(String p_CaptureImageName) {
        this.m_CaptureImageName = p_CaptureImageName;
    }
    
    public ByteArrayOutputStream getM_FileBuffer() {
        return m_FileBuffer;
    }

    public void setM_FileBuffer(ByteArrayOutputStream p_FileBuffer) {
        this.m_FileBuffer = p_FileBuffer;
    }
    
    public DISPLAY_MODE getM_DisplayMode() {
        return m_DisplayMode;
    }

    public void setM_DisplayMode(DISPLAY_MODE p_DisplayMode) {
        this.m_DisplayMode = p_DisplayMode;
    }
    
    public VCRContext getM_VCRContext() {
        return m_VCRContext;
    }

    public void setM_VCRContext(VCRContext p_VCRContext) {
        this.m_VCRContext = p_VCRContext;
    }
    
    public boolean isM_f_Eligible() {
        return m_f_Eligible;
    }

    public void setM_f_Eligible(boolean p_f_Eligible) {
        this.m_f_Eligible = p_f_Eligible;
    }

    public short getM_ImageWidth() {
        return m_ImageWidth;
    }

    public void setM_ImageWidth(short m_ImageWidth) {
        this.m_ImageWidth = m_ImageWidth;
    }

    public short getM_ImageHeight() {
        return m_ImageHeight;
    }

    public void setM_ImageHeight(short m_ImageHeight) {
        this.m_ImageHeight = m_ImageHeight;
    }

    public boolean isM_f_ParameterChanged() {
        // Remise à zéro après le 1er accès
        boolean _ret = false;

        // Read-and-clear: each change is reported true once, and the next call returns false until
        // another change. A second caller polling this flag would miss changes already consumed.
        if( m_f_ParameterChanged ){
            m_f_ParameterChanged = false;
            _ret = true;
        }
        
        return _ret;
    }

    public void setM_f_ParameterChanged(boolean m_f_ParameterChanged) {
        // Lets a caller force the next isM_f_ParameterChanged() to report a change, or drop a
        // pending one.
        this.m_f_ParameterChanged = m_f_ParameterChanged;
    }

    public short getM_ZoomSensitivity() {
        return m_ZoomSensitivity;
    }

    public void setM_ZoomSensitivity(short p_ZoomSensitivity) {
        this.m_ZoomSensitivity = p_ZoomSensitivity;
    }
    
}
