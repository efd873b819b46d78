/*
 * Runs a client for a binary request/reply protocol on its own thread. Callers post one command at
 * a time through the synchronized request methods, which store parameters and output holders in
 * fields, set the result to WAIT and select the command. run() polls that selection every 10 ms,
 * performs the exchange over a SocketStream and publishes the outcome in m_ret, which answer()
 * reads back. Each request starts with a header: a four-character field, the byte 0x02, a flag
 * byte and a command byte, with a four-byte session ID before the command byte when the flag is
 * 0x01. The server echoes that header, checked by readHeaderEcho, before its answer, and results
 * are written into caller-supplied arrays, lists, Camera and IO objects.
 */
package fr.norroto.library.networking.communication.protocol;

import fr.norroto.library.Application;
import fr.norroto.library.device.Camera;
import fr.norroto.library.device.IO;
import fr.norroto.library.error.Error;
import fr.norroto.library.networking.communication.SocketStream;
import fr.norroto.library.utils.Version;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Commands run only once this thread has been started. A caller posts a request such as tcpConnect
 * or getImage and then polls answer() until it is no longer WAIT before posting the next request,
 * because every request method overwrites the shared parameter fields and the selected command.
 */
public class Protocol extends Thread {

    /**
     * Number of cells in the event grid, EVENT_MATRIX_NB_LINE rows by EVENT_MATRIX_NB_COLUMN
     * columns. SET_EVENT_MATRIX reads exactly this many booleans and packs them into 1200 / 8 =
     * 150 bytes.
     */
    public static final short EVENT_MATRIX_LENGTH = 1200; // 30*40
    public static final byte EVENT_MATRIX_NB_LINE = 30;
    public static final byte EVENT_MATRIX_NB_COLUMN = 40;
    /**
     * Image navigation codes carried in the mode byte of GET_IMAGE requests. NEXT_IMAGE is also
     * written as the first byte of every GET_IMAGE body, whatever the camera's own mode is.
     */
    public static final byte NEXT_IMAGE = 1;
    public static final byte PREVIOUS_IMAGE = 2;
    public static final byte NEXT_EVENT = 3;
    public static final byte PREVIOUS_EVENT = 4;
    public static final byte IMAGE_BY_DATE_FORWARD = 5;
    public static final byte IMAGE_BY_DATE_BACKWARD = 7;
    /**
     * GET_IMAGE replaces these GOV codes with the plain date codes before sending (9 becomes 5, 8
     * becomes 7). The newer-server branch always does this; the other branch does it only when the
     * compare against 4.5.19 returns 1.
     */
    public static final byte IMAGE_BY_DATE_GOV_FORWARD = 9;
    public static final byte IMAGE_BY_DATE_GOV_BACKWARD = 8;
    public static final byte IMAGE_BY_PIXEL = 6;
    public static final byte REAL_TIME = 0;
    // camera piloting mode
    public static final byte CAMERA_PILOTING_MODE_CENTER = 0;
    /**
     * Like CENTER above, this value reaches the wire only as the mode argument of cameraPiloting,
     * sent as the second int of a CAMERA_PILOTING body.
     */
    public static final byte CAMERA_PILOTING_MODE_RELATIVE = 1;

    // protocol header
    private final String DEFAULT_HEADER = "oboo";
    /**
     * The constructor picks one of these four ASCII strings to start every header. Because
     * writeBytes keeps only the low byte of each char, the string becomes the header's first four
     * bytes.
     */
    private final String LIGHT_HEADER = "ebli";

    /**
     * Upper bound in bytes for one JPEG block in a GET_IMAGE reply and for each piece that
     * readBuffer reads. A block size outside 0..512000 aborts the image with ERROR after the read
     * queue is flushed.
     */
    private final int MAX_JPEG_SIZE = 512000;

    // Thread commands enum
    private enum Command {
        /**
         * IDLE makes a pass of run() do nothing but sleep. Every other value names the exchange
         * run() performs on its next pass. GET_FILE_BEGIN and GET_FILE_NEXT_END are reached only
         * by chaining from CAPTURE_IMAGE; no public method selects them.
         */
        IDLE,
        TCP_CONNECT,
        INFOS_VERSION,
        BRAND,
        PRODUCT_CODE,
        CONNECTION_REQUEST,
        CAMERAS_LIST,
        SESSION,
        GET_IMAGE,
        CAMERA_PILOTING,
        CAPTURE_IMAGE,
        GET_FILE_BEGIN,
        GET_FILE_NEXT_END,
        SET_EVENT_MATRIX,
        IO_LIST,
        IO_GET_VALUE,
        IO_SET_VALUE
    }

    ;

    /**
     * Chosen once in the constructor from the application ID: LIGHT_HEADER for EBOO_LIGHT,
     * DEFAULT_HEADER for any other ID.
     */
    private String m_HeaderField;

    /**
     * The command the thread runs on its next pass. The synchronized request methods write it, and
     * so does run() itself, which resets it to IDLE or advances it to the next file-transfer step.
     */
    Command m_Command;
    // Each command ends by writing IDLE before its result, so a caller that sees the result can
    // post the next command without it being overwritten.
    volatile Error.RET m_ret;

    // primary parameters
    private SocketStream m_p_SocketStream;
    /**
     * Set by stopThread. run() rereads it under the object's lock after each pass so that the
     * write made on the caller's thread becomes visible.
     */
    private boolean m_f_StopThread;
    /**
     * Output list for CAMERAS_LIST. New cameras are appended to whatever the list already holds.
     */
    private List<Camera> m_p_CameraList;
    /**
     * Camera used by GET_IMAGE, CAMERA_PILOTING, CAPTURE_IMAGE, both file steps and
     * SET_EVENT_MATRIX. It supplies the session ID, identifier and request values, and receives
     * the reply fields.
     */
    private Camera m_p_Camera;
    private IO m_p_IO;
    private List<IO> m_p_IOList;
    /**
     * Shared by two requests: it is the one-element status holder of connectionRequest and the
     * event grid of setEventMatrix. As the event grid it must hold at least EVENT_MATRIX_LENGTH
     * entries.
     */
    private boolean[] m_p_Boolean;
    /**
     * One-element output holder shared by three commands: INFOS_VERSION stores the server's
     * application ID in it, BRAND the brand byte, and SESSION the session status.
     */
    private byte[] m_p_Byte;
    /**
     * Session ID holder for SESSION. When closing, element 0 is sent as the ID to close; in both
     * open and close it is overwritten with the int the server returns.
     */
    private int[] m_p_Int;
    /**
     * Product-code holder; PRODUCT_CODE stores the received string in element 0.
     */
    private String[] m_p_String;
    /**
     * Version object handed to infosVersion and filled from the server's reply. Later commands
     * compare against it to choose their wire format or to skip themselves.
     */
    private Version m_p_Version;
    // internal parameters
    private byte[] m_Header;
    /**
     * Open (true) or close (false) choice for SESSION.
     */
    private boolean m_Boolean;
    /**
     * Shared int parameter: the connect timeout for TCP_CONNECT, where -1 means none, and the
     * piloting mode for CAMERA_PILOTING.
     */
    private int m_Int;
    /**
     * Login and password sent by CONNECTION_REQUEST, in that order.
     */
    private String m_String;
    private String m_String2;

    /**
     * Only selects the header field and builds the SocketStream for host and port. No connection
     * is made until a TCP_CONNECT command runs on the started thread. The result starts as WAIT,
     * so answer() reports WAIT until the first command has finished.
     */
    public Protocol(String host, String port) {
        super();

        switch (Application.getM_AppID()) {
            case Application.EBOO_LIGHT:
                m_HeaderField = LIGHT_HEADER;
                break;
            default:
                m_HeaderField = DEFAULT_HEADER;
                break;
        }

        // initialize socket stream
        m_p_SocketStream = new SocketStream(host, port);

        // default command
        m_f_StopThread = false;
        m_Command = Command.IDLE;
        m_ret = Error.RET.WAIT;

    }

    /**
     * Loops until the stop flag is seen, running at most one command per pass and then sleeping 10
     * ms. The locals declared below are scratch space shared by all command cases. When the loop
     * ends the socket is disconnected and dropped, so the instance cannot serve further commands.
     */
    @Override
    public void run() {
        // Thread was built with the no-argument constructor, so there is no Runnable target and
        // this call does nothing.
        super.run();

        // local vars
        int i;
        Error.RET ret;
        // Holds the request header in every case and is passed by length to readHeaderEcho.
        // GET_IMAGE and the file steps later reuse it for received bytes.
        byte[] buffer;
        byte[] major, minor, build;
        short nb;
        Camera camera;
        String msg;
        byte[] format;
        byte index;
        byte bit;
        ByteArrayOutputStream os;
        DataOutputStream dos;


        // The flag is read once before looping, so a stopThread call made before start skips every
        // command and goes straight to disconnect.
        boolean end = m_f_StopThread;

        // command queue management
        while (!end) {

            // analyse commands queue
            switch (m_Command) {
                case IDLE:
                    break;

                // m_Int comes from tcpConnect and is -1 when no timeout was given. Any value of -1
                // or below uses the plain connect.
                case TCP_CONNECT: {
                    // connect with timeout ?
                    if (m_Int > -1)
                        ret = m_p_SocketStream.connectWithTimeout(m_Int);
                    else
                        ret = m_p_SocketStream.connect();
                    m_Command = Command.IDLE;
                    m_ret = ret;
                    break;
                }

                // Seven-byte header (the four field bytes, then 0x02, 0x00, 0x05), then this
                // application's ID and its own major, minor and build numbers, one byte each. The
                // (byte) casts keep only the low 8 bits of each value.
                case INFOS_VERSION: {
                    // creation du header
                    os = new ByteArrayOutputStream();
                    dos = new DataOutputStream(os);
                    try {
                        // The header is built in a local array first so the same bytes can be
                        // queued and then used as the expected echo. Writes to a
                        // ByteArrayOutputStream do not throw, so the empty catch is never reached.
                        dos.writeBytes(m_HeaderField);
                        // In every header the byte after 0x02 is 0x00 when no session ID follows,
                        // as here, or 0x01 when a four-byte session ID follows. The last byte
                        // differs for each command.
                        dos.write(0x02); // Version
                        dos.write(0x00); // MSB Length
                        dos.write(0x05); // LSB Length
                        dos.flush();
                        dos.close();
                    } catch (IOException e) {
                    }
                    // conversion en buffer
                    buffer = os.toByteArray();
                    // creation du header
                    ret = writeHeaderBuffered(buffer);

                    // application version
                    Version version = Application.getVersion();

                    // build buffer
                    // app id + major + minor + build
                    if (ret == Error.RET.OK)
                        ret = m_p_SocketStream.writeJAVAByteBuffered((byte) Application.getM_AppID());
                    if (ret == Error.RET.OK)
                        ret = m_p_SocketStream.writeJAVAByteBuffered((byte) version.getMajor());
                    if (ret == Error.RET.OK)
                        ret = m_p_SocketStream.writeJAVAByteBuffered((byte) version.getMinor());
                    if (ret == Error.RET.OK)
                        ret = m_p_SocketStream.writeJAVAByteBuffered((byte) version.getBuild());
                    // send buffer
                    if (ret == Error.RET.OK)
                        ret = m_p_SocketStream.sendBuffer();

                    // get answer
                    if (ret == Error.RET.OK)
                        ret = readHeaderEcho(buffer.length);

                    // These one-byte holders keep 0 when a read fails or is skipped. The reply
                    // order is the server's application ID into m_p_Byte, then major, minor and
                    // build.
                    major = new byte[1];
                    minor = new byte[1];
                    build = new byte[1];

                    if (ret == Error.RET.OK)
                        ret = m_p_SocketStream.readJAVAByte(m_p_Byte);
                    if (ret == Error.RET.OK)
                        ret = m_p_SocketStream.readJAVAByte(major);
                    if (ret == Error.RET.OK)
                        ret = m_p_SocketStream.readJAVAByte(minor);
                    if (ret == Error.RET.OK)
                        ret = m_p_SocketStream.readJAVAByte(build);

                    // Runs whatever ret is, so m_p_Version is replaced even after a failed
                    // exchange, with 0 for every part that was not read.
                    m_p_Version.setVersion(major[0], minor[0], build[0]);

                    // test connection status
                    if (m_p_SocketStream.isConnected() == false)
                        ret = Error.RET.CONNECTION_CLOSED;

                    // The check just above replaces any other outcome with CONNECTION_CLOSED once
                    // the socket is no longer connected. Every command applies this rule last,
                    // before publishing its result.
                    m_Command = Command.IDLE;
                    m_ret = ret;
                    break;
                }

                // Bodiless request with command byte 0x07. After the echo the reply is one string,
                // stored in m_p_String[0].
                case PRODUCT_CODE: {
                    // m_p_Version must already be set by infosVersion. The exchange runs only when
                    // the compare against 4.4.7 returns less than 1; otherwise the command reports
                    // NO_DATA without touching the socket.
                    if (m_p_Version.compare("4.4.7") < 1) {
                        // creation du header
                        os = new ByteArrayOutputStream();
                        dos = new DataOutputStream(os);
                        try {
                            dos.writeBytes(m_HeaderField);
                            dos.write(0x02); // Version
                            dos.write(0x00); // MSB Length
                            dos.write(0x07); // LSB Length
                            dos.flush();
                            dos.close();
                        } catch (IOException e) {
                        }
                        // conversion en buffer
                        buffer = os.toByteArray();
                        // creation du header
                        ret = writeHeaderBuffered(buffer);
                        // send buffer
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.sendBuffer();
                        // read echo buffer, save answer
                        if (ret == Error.RET.OK)
                            ret = readHeaderEcho(buffer.length);
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.readJAVAString(m_p_String);
                    } else
                        ret = Error.RET.NO_DATA;

                    // test connection status
                    if (m_p_SocketStream.isConnected() == false)
                        ret = Error.RET.CONNECTION_CLOSED;

                    m_Command = Command.IDLE;
                    m_ret = ret;
                    break;
                }

                // Same gate and shape as PRODUCT_CODE, with command byte 0x08 and a single-byte
                // answer stored in m_p_Byte[0].
                case BRAND: {
                    if (m_p_Version.compare("4.4.7") < 1) {
                        // creation du header
                        os = new ByteArrayOutputStream();
                        dos = new DataOutputStream(os);
                        try {
                            dos.writeBytes(m_HeaderField);
                            dos.write(0x02); // Version
                            dos.write(0x00); // MSB Length
                            dos.write(0x08); // LSB Length
                            dos.flush();
                            dos.close();
                        } catch (IOException e) {
                        }
                        // conversion en buffer
                        buffer = os.toByteArray();
                        // creation du header
                        ret = writeHeaderBuffered(buffer);
                        // send buffer
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.sendBuffer();
                        // read echo buffer, save answer
                        if (ret == Error.RET.OK)
                            ret = readHeaderEcho(buffer.length);
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.readJAVAByte(m_p_Byte);
                    } else
                        ret = Error.RET.NO_DATA;

                    // test connection status
                    if (m_p_SocketStream.isConnected() == false)
                        ret = Error.RET.CONNECTION_CLOSED;

                    m_Command = Command.IDLE;
                    m_ret = ret;
                    break;
                }

                // Command byte 0x00, with the login and password strings as the body. The single
                // boolean answer goes to m_p_Boolean[0]. Nothing here reads m_p_Version, so this
                // command can run before infosVersion.
                case CONNECTION_REQUEST: {
                    // creation du header
                    os = new ByteArrayOutputStream();
                    dos = new DataOutputStream(os);
                    try {
                        dos.writeBytes(m_HeaderField);
                        dos.write(0x02); // Version
                        dos.write(0x00); // MSB Length
                        dos.write(0x00); // LSB Length
                        dos.flush();
                        dos.close();
                    } catch (IOException e) {
                    }
                    // conversion en buffer
                    buffer = os.toByteArray();
                    // creation du header
                    ret = writeHeaderBuffered(buffer);
                    // append login and password strings to frame
                    if (ret == Error.RET.OK)
                        ret = m_p_SocketStream.writeJAVAStringBuffered(m_String);
                    if (ret == Error.RET.OK)
                        ret = m_p_SocketStream.writeJAVAStringBuffered(m_String2);
                    // send buffer
                    if (ret == Error.RET.OK)
                        ret = m_p_SocketStream.sendBuffer();
                    // read echo buffer, save answer
                    if (ret == Error.RET.OK)
                        ret = readHeaderEcho(buffer.length);
                    if (ret == Error.RET.OK)
                        ret = m_p_SocketStream.readJAVABool(m_p_Boolean);

                    // test connection status
                    if (m_p_SocketStream.isConnected() == false)
                        ret = Error.RET.CONNECTION_CLOSED;
                    m_Command = Command.IDLE;
                    m_ret = ret;
                    break;
                }

                // Bodiless request with command byte 0x04. After the echo the reply is a 16-bit
                // count followed, for each camera, by an identifier int, a name string and a
                // rights int.
                case CAMERAS_LIST: {
                    // creation du header
                    os = new ByteArrayOutputStream();
                    dos = new DataOutputStream(os);
                    try {
                        dos.writeBytes(m_HeaderField);
                        dos.write(0x02); // Version
                        dos.write(0x00); // MSB Length
                        dos.write(0x04); // LSB Length
                        dos.flush();
                        dos.close();
                    } catch (IOException e) {
                    }
                    // conversion en buffer
                    buffer = os.toByteArray();
                    // creation du header
                    ret = writeHeaderBuffered(buffer);
                    // send buffer
                    if (ret == Error.RET.OK)
                        ret = m_p_SocketStream.sendBuffer();
                    // read echo buffer, save answer
                    if (ret == Error.RET.OK)
                        ret = readHeaderEcho(buffer.length);
                    // If the count read fails the holder keeps 0 and the loop is skipped. A count
                    // that arrives as a negative short also skips the loop.
                    short[] wNb = new short[1];
                    if (ret == Error.RET.OK)
                        ret = m_p_SocketStream.readJAVAWord(wNb);
                    nb = wNb[0];
                    if (ret == Error.RET.OK) {
                        int[] identifier = new int[1];
                        int[] rights = new int[1];
                        String[] name = new String[1];
                        // After a failed read the remaining iterations do nothing, because every
                        // step checks ret. Cameras built before the failure stay in the caller's
                        // list.
                        for (i = 0; i < nb; i++) {
                            if (ret == Error.RET.OK)
                                ret = m_p_SocketStream.readJAVAInt(identifier);
                            if (ret == Error.RET.OK)
                                ret = m_p_SocketStream.readJAVAString(name);
                            if (ret == Error.RET.OK)
                                ret = m_p_SocketStream.readJAVAInt(rights);
                            if (ret == Error.RET.OK) {
                                // create a new camera
                                camera = new Camera();
                                camera.setM_Identifier(identifier[0]);
                                camera.setM_Name(name[0]);
                                camera.setM_Rights(rights[0]);
                                m_p_CameraList.add(camera);
                            }
                        }
                    }

                    // test connection status
                    if (m_p_SocketStream.isConnected() == false)
                        ret = Error.RET.CONNECTION_CLOSED;
                    // that's all
                    m_Command = Command.IDLE;
                    m_ret = ret;
                    break;
                }

                // Command byte 0x03. Opening sends 0x00 and a random int; closing sends 0x01 and
                // the caller's session ID from m_p_Int[0]. In both cases the reply is a status
                // byte into m_p_Byte[0] and an int that replaces m_p_Int[0].
                case SESSION: {
                    // creation du header
                    os = new ByteArrayOutputStream();
                    dos = new DataOutputStream(os);
                    try {
                        dos.writeBytes(m_HeaderField);
                        dos.write(0x02); // Version
                        dos.write(0x00); // MSB Length
                        dos.write(0x03); // LSB Length
                        dos.flush();
                        dos.close();
                    } catch (IOException e) {
                    }
                    // conversion en buffer
                    buffer = os.toByteArray();
                    // creation du header
                    ret = writeHeaderBuffered(buffer);

                    // create ansi trame
                    if (m_Boolean == true) {
                        // open session
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAByteBuffered((byte) 0x00);
                        // The random int sent when opening is not stored anywhere; only the int
                        // the server returns is kept.
                        Random random = new Random();
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAIntBuffered(random.nextInt());
                    } else {
                        // close session
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAByteBuffered((byte) 0x01);
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_Int[0]);
                    }
                    // send buffer
                    if (ret == Error.RET.OK)
                        ret = m_p_SocketStream.sendBuffer();
                    // read echo buffer, save answer
                    if (ret == Error.RET.OK)
                        ret = readHeaderEcho(buffer.length);
                    if (ret == Error.RET.OK)
                        ret = m_p_SocketStream.readJAVAByte(m_p_Byte);
                    if (ret == Error.RET.OK)
                        ret = m_p_SocketStream.readJAVAInt(m_p_Int);

                    // test connection status
                    if (m_p_SocketStream.isConnected() == false)
                        ret = Error.RET.CONNECTION_CLOSED;
                    // that's all
                    m_Command = Command.IDLE;
                    m_ret = ret;
                    break;
                }

                // Two wire formats, chosen by the compare against 4.5.1. A result below 1 uses
                // command byte 0x17, and its reply carries the full image width and height; any
                // other result uses 0x16 without them. Both send the same body: NEXT_IMAGE, camera
                // identifier, last image reference, mode byte, date long, then quality, width,
                // height, center X, center Y and zoom as words, and rotate as a byte.
                case GET_IMAGE: {

                    if (m_p_Version.compare("4.5.1") < 1) {
                        // cas particulier
                        // creation du header
                        os = new ByteArrayOutputStream();
                        dos = new DataOutputStream(os);
                        try {
                            dos.writeBytes(m_HeaderField);
                            dos.write(0x02); // Version
                            dos.write(0x01); // MSB Length
                            // Session headers are 11 bytes: four field bytes, 0x02, 0x01, the
                            // session ID as four big-endian bytes from writeInt, then the command
                            // byte.
                            dos.writeInt(m_p_Camera.getM_SessionID()); // session ID
                            dos.write(0x17); // id ssid
                            dos.flush();
                            dos.close();
                        } catch (IOException e) {
                        }
                        // conversion en buffer
                        buffer = os.toByteArray();

                        // send header
                        ret = this.writeHeaderBuffered(buffer);
                        // compute data
                        // trame
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAByteBuffered(NEXT_IMAGE);
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream
                                    .writeJAVAIntBuffered(m_p_Camera.getM_Identifier());
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream
                                    .writeJAVAIntBuffered(m_p_Camera.getM_ImageRef());
                        byte mode = m_p_Camera.getM_Mode();
                        // The GOV modes are replaced (8 by 7, 9 by 5) only when this compare
                        // returns exactly 1. Any other result sends the camera's mode unchanged.
                        if (m_p_Version.compare("4.5.19") == 1) {
                            // protocol before 4.5.19
                            // GOV modes not handled
                            switch (mode) {
                                case IMAGE_BY_DATE_GOV_BACKWARD:
                                    mode = IMAGE_BY_DATE_BACKWARD;
                                    break;
                                case IMAGE_BY_DATE_GOV_FORWARD:
                                    mode = IMAGE_BY_DATE_FORWARD;
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAByteBuffered(mode);
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVALongBuffered(m_p_Camera.getM_Date());
                        // camera control values
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Quality());
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Width());
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Height());
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_CenterX());
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_CenterY());
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Zoom());
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAByteBuffered(m_p_Camera.getM_Rotate());
                        // send data & header
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.sendBuffer();
                        // read answer
                        if (ret == Error.RET.OK)
                            ret = readHeaderEcho(buffer.length);

                        // The status is the first reply byte after the echo. This branch reads
                        // image data only when the status equals 1.
                        byte[] status = new byte[1];

                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.readJAVAByte(status);
                        if (ret == Error.RET.OK) {
                            m_p_Camera.setM_Status(status[0]);
                            // Old blocks are dropped as soon as any status arrives, so after a
                            // status other than 1 the camera holds no blocks. Each map is cleared
                            // as well as the list.
                            ArrayList<Map<String, Object>> underImage = m_p_Camera.getM_UnderImage();
                            for (i = 0; i < m_p_Camera.getM_UnderImage().size(); i++)
                                underImage.get(i).clear();
                            underImage.clear();
                            if (status[0] == 1) {
                                // read camera attributes
                                format = new byte[1];
                                // Reply order for status 1: format byte, image reference int, date
                                // long, width word, height word, block count byte, then the
                                // blocks. The received reference and date replace the camera's
                                // values, so the next request sends them back.
                                if (ret == Error.RET.OK)
                                    ret = m_p_SocketStream.readJAVAByte(format);
                                m_p_Camera.setM_Format(format[0]);
                                // get image reference
                                int[] imageRef = new int[1];
                                if (ret == Error.RET.OK)
                                    ret = m_p_SocketStream.readJAVAInt(imageRef);
                                m_p_Camera.setM_ImageRef(imageRef[0]);
                                long[] date = new long[1];
                                // get image date
                                if (ret == Error.RET.OK)
                                    ret = m_p_SocketStream.readJAVALong(date);
                                m_p_Camera.setM_Date(date[0]);
                                short[] width = new short[1];

                                // get full image width
                                if (ret == Error.RET.OK)
                                    ret = m_p_SocketStream.readJAVAWord(width);
                                m_p_Camera.setM_ImageWidth(width[0]);
                                short[] height = new short[1];
                                // get full image height
                                if (ret == Error.RET.OK)
                                    ret = m_p_SocketStream.readJAVAWord(height);
                                m_p_Camera.setM_ImageHeight(height[0]);
                                // The block count is a signed byte, so at most 127 blocks are
                                // read, and a count that arrives negative reads none.
                                byte[] nbImage = new byte[1];
                                // get pictures number
                                if (ret == Error.RET.OK)
                                    ret = m_p_SocketStream.readJAVAByte(nbImage);
                                short[] offsetX = new short[1];
                                short[] offsetY = new short[1];

                                // Each block is an offsetX word, an offsetY word, a size int and
                                // then size bytes of JPEG data, read with readFully into a new
                                // array per block.
                                int[] size = new int[1];
                                // expected max jpeg buffer lentgth
                                for (i = 0; i < nbImage[0]; i++) {
                                    // for each block
                                    if (ret == Error.RET.OK)
                                        ret = m_p_SocketStream.readJAVAWord(offsetX);
                                    if (ret == Error.RET.OK)
                                        ret = m_p_SocketStream.readJAVAWord(offsetY);
                                    if (ret == Error.RET.OK)
                                        ret = m_p_SocketStream.readJAVAInt(size);
                                    // A size below 0 or above 512000 flushes the rest of the reply
                                    // and ends with ERROR; blocks already added stay in the list.
                                    // A size of 0 passes this check and yields an empty array.
                                    if (size[0] < 0 || size[0] > MAX_JPEG_SIZE) {
                                        m_p_SocketStream.flushReadQueue();
                                        ret = Error.RET.ERROR;
                                        break;
                                    }
                                    // allocate buffer
                                    buffer = new byte[size[0]];
                                    // read jpeg stream
                                    if (ret == Error.RET.OK)
                                        ret = m_p_SocketStream.readFully(buffer);
                                    // Create image map under picture map
                                    HashMap<String, Object> hMap = new HashMap<String, Object>(0);
                                    // Each block map stores offsetX and offsetY as Short, size as
                                    // Integer and the JPEG bytes as byte[] under these four keys,
                                    // so readers must cast to those types.
                                    hMap.put("offsetX", offsetX[0]);
                                    hMap.put("offsetY", offsetY[0]);
                                    hMap.put("size", size[0]);
                                    hMap.put("buffer", buffer);
                                    // add to picture list
                                    m_p_Camera.getM_UnderImage().add(hMap);
                                }
                            }
                        }
                    } else {
                        // creation du header
                        os = new ByteArrayOutputStream();
                        dos = new DataOutputStream(os);
                        try {
                            dos.writeBytes(m_HeaderField);
                            dos.write(0x02); // Version
                            dos.write(0x01); // MSB Length
                            dos.writeInt(m_p_Camera.getM_SessionID()); // session ID
                            dos.write(0x16); // id ssid
                            dos.flush();
                            dos.close();
                        } catch (IOException e) {
                        }
                        // conversion en buffer
                        buffer = os.toByteArray();

                        // send header
                        ret = this.writeHeaderBuffered(buffer);
                        // compute data
                        // trame
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAByteBuffered(NEXT_IMAGE);
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream
                                    .writeJAVAIntBuffered(m_p_Camera.getM_Identifier());
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream
                                    .writeJAVAIntBuffered(m_p_Camera.getM_ImageRef());
                        // In this branch the GOV modes are always replaced by their plain date
                        // codes, whatever the server version.
                        byte mode = m_p_Camera.getM_Mode();
                        switch (mode) {
                            case IMAGE_BY_DATE_GOV_BACKWARD:
                                mode = IMAGE_BY_DATE_BACKWARD;
                                break;
                            case IMAGE_BY_DATE_GOV_FORWARD:
                                mode = IMAGE_BY_DATE_FORWARD;
                                break;
                            default:
                                break;
                        }
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAByteBuffered(mode);
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVALongBuffered(m_p_Camera.getM_Date());
                        // camera control values
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream
                                    .writeJAVAWordBuffered(m_p_Camera.getM_Quality());
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Width());
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream
                                    .writeJAVAWordBuffered(m_p_Camera.getM_Height());
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_CenterX());
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_CenterY());
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Zoom());
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream
                                    .writeJAVAByteBuffered(m_p_Camera.getM_Rotate());
                        // send data & header
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.sendBuffer();
                        // read answer
                        if (ret == Error.RET.OK)
                            ret = readHeaderEcho(buffer.length);

                        byte[] status = new byte[1];

                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.readJAVAByte(status);
                        if (ret == Error.RET.OK) {
                            m_p_Camera.setM_Status(status[0]);
                            ArrayList<Map<String, Object>> underImage = m_p_Camera.getM_UnderImage();
                            for (i = 0; i < m_p_Camera.getM_UnderImage().size(); i++)
                                underImage.get(i).clear();
                            underImage.clear();
                            // Unlike the older format, any positive status leads to image data.
                            // The reply also has no full-image width and height between the date
                            // and the block count, so the camera's full image size is not updated
                            // here.
                            if (status[0] > 0) {
                                // read camera attributes
                                format = new byte[1];
                                if (ret == Error.RET.OK)
                                    ret = m_p_SocketStream.readJAVAByte(format);
                                m_p_Camera.setM_Format(format[0]);
                                // get image reference
                                int[] imageRef = new int[1];
                                if (ret == Error.RET.OK)
                                    ret = m_p_SocketStream.readJAVAInt(imageRef);
                                m_p_Camera.setM_ImageRef(imageRef[0]);
                                long[] date = new long[1];
                                // get image date
                                if (ret == Error.RET.OK)
                                    ret = m_p_SocketStream.readJAVALong(date);
                                m_p_Camera.setM_Date(date[0]);
                                byte[] nbImage = new byte[1];

                                // get pictures number
                                if (ret == Error.RET.OK)
                                    ret = m_p_SocketStream.readJAVAByte(nbImage);
                                short[] offsetX = new short[1];
                                short[] offsetY = new short[1];

                                int[] size = new int[1];
                                // expected max jpeg buffer lentgth
                                for (i = 0; i < nbImage[0]; i++) {
                                    // for each block
                                    if (ret == Error.RET.OK)
                                        ret = m_p_SocketStream.readJAVAWord(offsetX);
                                    if (ret == Error.RET.OK)
                                        ret = m_p_SocketStream.readJAVAWord(offsetY);
                                    if (ret == Error.RET.OK)
                                        ret = m_p_SocketStream.readJAVAInt(size);
                                    if (size[0] < 0 || size[0] > MAX_JPEG_SIZE) {
                                        m_p_SocketStream.flushReadQueue();
                                        ret = Error.RET.ERROR;
                                        break;
                                    }
                                    // allocate buffer
                                    buffer = new byte[size[0]];
                                    // read jpeg stream
                                    if (ret == Error.RET.OK)
                                        ret = m_p_SocketStream.readFully(buffer);
                                    // Create image map under picture map
                                    HashMap<String, Object> hMap = new HashMap<String, Object>(0);
                                    hMap.put("offsetX", offsetX[0]);
                                    hMap.put("offsetY", offsetY[0]);
                                    hMap.put("size", size[0]);
                                    hMap.put("buffer", buffer);
                                    // add to picture list
                                    m_p_Camera.getM_UnderImage().add(hMap);
                                }
                            }
                        }
                    }
                    // test connection status
                    if (m_p_SocketStream.isConnected() == false)
                        ret = Error.RET.CONNECTION_CLOSED;

                    // that's all
                    m_Command = Command.IDLE;
                    m_ret = ret;
                    break;
                }

                // Command byte 0x0a. The body is five ints: camera identifier, the mode from
                // cameraPiloting, then the camera's PTZ X, Y and Z. Nothing beyond the header echo
                // is read back.
                case CAMERA_PILOTING: {
                    // creation du header
                    os = new ByteArrayOutputStream();
                    dos = new DataOutputStream(os);
                    try {
                        dos.writeBytes(m_HeaderField);
                        dos.write(0x02); // Version
                        dos.write(0x00); // MSB Length
                        dos.write(0x0a); // LSB Length
                        dos.flush();
                        dos.close();
                    } catch (IOException e) {
                    }
                    // conversion en buffer
                    buffer = os.toByteArray();
                    // creation du header
                    ret = writeHeaderBuffered(buffer);

                    // create trame
                    if (ret == Error.RET.OK)
                        ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_Camera.getM_Identifier());
                    if (ret == Error.RET.OK)
                        ret = m_p_SocketStream.writeJAVAIntBuffered(m_Int);
                    if (ret == Error.RET.OK)
                        ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_Camera.getM_PTZ_X());
                    if (ret == Error.RET.OK)
                        ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_Camera.getM_PTZ_Y());
                    if (ret == Error.RET.OK)
                        ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_Camera.getM_PTZ_Z());
                    // send
                    if (ret == Error.RET.OK)
                        ret = m_p_SocketStream.sendBuffer();

                    // minimum version that echoes the header
                    switch (Application.getM_AppID()) {
                        case Application.EBOO_LIGHT:
                            msg = "1.8.1";
                            break;
                        default:
                            msg = "3.8.7";
                            break;
                    }
                    // The echo is read only when the compare against the app-specific version
                    // (1.8.1 for EBOO_LIGHT, 3.8.7 otherwise) returns less than 1. For other
                    // servers the command completes as soon as the frame is sent.
                    if ((m_p_Version.compare(msg) < 1) && (ret == Error.RET.OK)) {
                        // read echo buffer, save answer
                        if (ret == Error.RET.OK)
                            ret = readHeaderEcho(buffer.length);
                    }

                    // test connection status
                    if (m_p_SocketStream.isConnected() == false)
                        ret = Error.RET.CONNECTION_CLOSED;

                    m_Command = Command.IDLE;
                    m_ret = ret;
                    break;
                }

                // First of three chained steps. A camera date of 0 ends at once with NO_DATA.
                // Otherwise it sends the identifier and date under command byte 0x28 and reads
                // back a file name, which starts GET_FILE_BEGIN on the next pass without involving
                // the caller.
                case CAPTURE_IMAGE: {
                    // check image date presence
                    if (!(m_p_Camera.getM_Date() == 0)) {
                        // creation du header
                        os = new ByteArrayOutputStream();
                        dos = new DataOutputStream(os);
                        try {
                            dos.writeBytes(m_HeaderField);
                            dos.write(0x02); // Version
                            dos.write(0x01); // MSB Length
                            dos.writeInt(m_p_Camera.getM_SessionID()); // session ID
                            dos.write(0x28); // id ssid
                            dos.flush();
                            dos.close();
                        } catch (IOException e) {
                        }
                        // conversion en buffer
                        buffer = os.toByteArray();

                        // send header
                        ret = this.writeHeaderBuffered(buffer);
                        // compute data
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_Camera.getM_Identifier());
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVALongBuffered(m_p_Camera.getM_Date());
                        // send data & header
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.sendBuffer();
                        // read answer
                        if (ret == Error.RET.OK)
                            ret = readHeaderEcho(buffer.length);
                        // get image name
                        String[] name = new String[1];
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.readJAVAString(name);
                        if (ret == Error.RET.OK) {
                            // WAIT keeps answer() pending while the thread moves on to the
                            // download. An empty name ends the command with NO_DATA instead.
                            ret = Error.RET.WAIT;
                            if (name[0].length() > 0) {
                                m_p_Camera.setM_CaptureImageName(name[0]);
                                m_Command = Command.GET_FILE_BEGIN;
                            } else {
                                ret = Error.RET.NO_DATA;
                                m_Command = Command.IDLE;
                            }
                        }
                    } else {
                        ret = Error.RET.NO_DATA;
                        m_Command = Command.IDLE;
                    }
                    // test connection status
                    if (m_p_SocketStream.isConnected() == false)
                        ret = Error.RET.CONNECTION_CLOSED;
                    m_ret = ret;
                    break;
                }

                // Command byte 0x26 with the capture image name as body. The reply is a size int,
                // then size bytes read through readBuffer, then a progress byte that is read but
                // not stored.
                case GET_FILE_BEGIN: {
                    // creation du header
                    os = new ByteArrayOutputStream();
                    dos = new DataOutputStream(os);
                    try {
                        dos.writeBytes(m_HeaderField);
                        dos.write(0x02); // Version
                        dos.write(0x01); // MSB Length
                        dos.writeInt(m_p_Camera.getM_SessionID()); // session ID
                        dos.write(0x26); // id ssid
                        dos.flush();
                        dos.close();
                    } catch (IOException e) {
                    }
                    // conversion en buffer
                    buffer = os.toByteArray();

                    // send header
                    ret = this.writeHeaderBuffered(buffer);
                    if (ret == Error.RET.OK)
                        ret = m_p_SocketStream
                                .writeJAVAStringBuffered(m_p_Camera.getM_CaptureImageName());
                    // send data & header
                    if (ret == Error.RET.OK)
                        ret = m_p_SocketStream.sendBuffer();
                    // read answer
                    if (ret == Error.RET.OK)
                        ret = readHeaderEcho(buffer.length);
                    // get file buffer length
                    int[] size = new int[1];
                    if (ret == Error.RET.OK)
                        ret = m_p_SocketStream.readJAVAInt(size);
                    if (ret == Error.RET.OK) {
                        // A size of 0 or less ends the transfer with ERROR; only a negative size
                        // also flushes the read queue.
                        if (size[0] <= 0) {
                            if (size[0] < 0)
                                m_p_SocketStream.flushReadQueue();
                            ret = Error.RET.ERROR;
                            m_Command = Command.IDLE;
                        } else {
                            // create local byte array
                            ByteArrayOutputStream b = new ByteArrayOutputStream(0);
                            // read buffer
                            if (ret == Error.RET.OK)
                                ret = readBuffer(size[0], b);
                            // get progress bar
                            byte[] progressBar = new byte[1];
                            if (ret == Error.RET.OK)
                                ret = m_p_SocketStream.readJAVAByte(progressBar);
                            // Only a piece read in full is stored. The new stream replaces any
                            // previous file buffer on the camera, so later steps append only to
                            // this transfer.
                            if (ret == Error.RET.OK) {
                                // store it for the gui
                                m_p_Camera.setM_FileBuffer(b);
                                // WAIT together with the new command keeps the transfer going with
                                // no action from the caller.
                                ret = Error.RET.WAIT;
                                // next step
                                m_Command = Command.GET_FILE_NEXT_END;
                            } else
                                m_Command = Command.IDLE;
                        }
                    } else
                        m_Command = Command.IDLE;

                    // test connection status
                    if (m_p_SocketStream.isConnected() == false)
                        ret = Error.RET.CONNECTION_CLOSED;
                    m_ret = ret;
                    break;
                }

                // Repeats once per pass until the server answers with size 0. Each pass sends a
                // bare session header with command byte 0x27, then reads a size int, that many
                // bytes and a progress byte, and appends the bytes to the camera's file buffer.
                // Size 0 ends with OK and IDLE, the first result other than WAIT since
                // captureImage; a negative size flushes the read queue and ends with ERROR.
                case GET_FILE_NEXT_END: {
                    // creation du header
                    os = new ByteArrayOutputStream();
                    dos = new DataOutputStream(os);
                    try {
                        dos.writeBytes(m_HeaderField);
                        dos.write(0x02); // Version
                        dos.write(0x01); // MSB Length
                        dos.writeInt(m_p_Camera.getM_SessionID()); // session ID
                        dos.write(0x27); // id ssid
                        dos.flush();
                        dos.close();
                    } catch (IOException e) {
                    }
                    // conversion en buffer
                    buffer = os.toByteArray();

                    // send header
                    ret = this.writeHeaderBuffered(buffer);
                    // send header
                    if (ret == Error.RET.OK)
                        ret = m_p_SocketStream.sendBuffer();
                    // read answer
                    if (ret == Error.RET.OK)
                        ret = readHeaderEcho(buffer.length);
                    // get file buffer length
                    int[] size = new int[1];
                    if (ret == Error.RET.OK)
                        ret = m_p_SocketStream.readJAVAInt(size);
                    // The size is tested even when its read failed. In that case the holder is 0,
                    // and the failed ret ends the command through the branches below.
                    if (size[0] < 0) {
                        m_p_SocketStream.flushReadQueue();
                        ret = Error.RET.ERROR;
                    } else if (size[0] != 0) {
                        // read buffer
                        ByteArrayOutputStream chunk = new ByteArrayOutputStream(0);
                        if (ret == Error.RET.OK)
                            ret = readBuffer(size[0], chunk);
                        // buffer now holds just this chunk. With size 0 it keeps the header bytes,
                        // but that path never writes it.
                        buffer = chunk.toByteArray();
                    }
                    // get progress bar
                    byte[] progressBar = new byte[1];
                    if (ret == Error.RET.OK)
                        ret = m_p_SocketStream.readJAVAByte(progressBar);
                    if (ret == Error.RET.OK) {
                        if (size[0] == 0)
                            m_Command = Command.IDLE;
                        else {
                            if (ret == Error.RET.OK) {
                                // append this buffer
                                m_p_Camera.getM_FileBuffer().write(buffer, 0, size[0]);
                                // continue
                                ret = Error.RET.WAIT;
                                // Staying on GET_FILE_NEXT_END makes the next pass fetch the
                                // following chunk.
                                m_Command = Command.GET_FILE_NEXT_END;
                            } else
                                m_Command = Command.IDLE;
                        }
                    } else
                        m_Command = Command.IDLE;
                    // test connection status
                    if (m_p_SocketStream.isConnected() == false)
                        ret = Error.RET.CONNECTION_CLOSED;
                    m_ret = ret;
                    break;
                }

                // Sends the event grid as a bitmap after a session header with command byte 0x21,
                // then reads back only the header echo.
                case SET_EVENT_MATRIX: {
                    // creation du header
                    os = new ByteArrayOutputStream();
                    dos = new DataOutputStream(os);
                    try {
                        dos.writeBytes(m_HeaderField);
                        dos.write(0x02); // Version
                        dos.write(0x01); // MSB Length
                        // CAMERA
                        dos.writeInt(m_p_Camera.getM_SessionID()); // session ID
                        dos.write(0x21); // id
                        dos.flush();
                        dos.close();
                    } catch (IOException e) {
                    }
                    // conversion en buffer
                    buffer = os.toByteArray();

                    // send header
                    ret = this.writeHeaderBuffered(buffer);

                    // index collects the byte being built, and bit is the next bit position,
                    // counting down from 7, so the first cell of each group of eight lands in the
                    // most significant bit.
                    index = 0;
                    bit = 7;

                    // pack the matrix, 8 cells per byte, most significant bit first
                    for (i = 0; i < EVENT_MATRIX_LENGTH; i++) {

                        if (bit < 0) {
                            bit = 7;
                            index = 0;
                        }

                        // Example: cells 0 to 7 = true, false, false, false, false, false, false,
                        // true set bits 7 and 0, so the first byte is 0x81, or -127 as a Java
                        // byte. The else branch ORs in 0 and leaves index unchanged.
                        if (m_p_Boolean[i])
                            index |= (1 << bit);
                        else
                            index |= (0 << bit);

                        // Decrementing below 0 marks a full byte, which is queued at once; the
                        // reset to bit 7 and an empty byte happens at the top of the next
                        // iteration. Because 1200 is a multiple of 8, the last byte is queued at i
                        // = 1199 and no partial byte remains.
                        if (--bit < 0) {
                            if (ret == Error.RET.OK)
                                ret = m_p_SocketStream.writeJAVAByteBuffered(index);
                        }

                        // Any failure, including a failed header write, stops packing immediately.
                        if (ret != Error.RET.OK)
                            break;
                    }
                    // send data & header
                    if (ret == Error.RET.OK)
                        ret = m_p_SocketStream.sendBuffer();
                    // read answer
                    if (ret == Error.RET.OK)
                        ret = readHeaderEcho(buffer.length);
                    // test connection status
                    if (m_p_SocketStream.isConnected() == false)
                        ret = Error.RET.CONNECTION_CLOSED;
                    m_Command = Command.IDLE;
                    m_ret = ret;
                    break;
                }

                // The same compare against 4.7.2 gates all three I/O commands; outside it the
                // command reports OK with no exchange, and this list is left untouched. The
                // request has no body (command byte 0x2a). The reply is a count word followed, for
                // each device, by an identifier int, a name string, a type int and a rights int.
                case IO_LIST: {

                    if (m_p_Version.compare("4.7.2") < 1) {
                        // creation du header
                        os = new ByteArrayOutputStream();
                        dos = new DataOutputStream(os);
                        try {
                            dos.writeBytes(m_HeaderField);
                            dos.write(0x02); // Version
                            dos.write(0x00); // MSB Length
                            dos.write(0x2a); // id ssid
                            dos.flush();
                            dos.close();
                        } catch (IOException e) {
                        }
                        // conversion en buffer
                        buffer = os.toByteArray();

                        // send header
                        ret = this.writeHeaderBuffered(buffer);
                        // send header
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.sendBuffer();
                        // read answer
                        if (ret == Error.RET.OK)
                            ret = readHeaderEcho(buffer.length);
                        // get number of device
                        short[] wNb = new short[1];
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.readJAVAWord(wNb);
                        nb = wNb[0];
                        if (ret == Error.RET.OK) {
                            // quote position
                            int pos = 0;

                            int[] identifier = new int[1];
                            String[] name = new String[1];
                            int[] type = new int[1];
                            int[] rights = new int[1];
                            // As with cameras, a failed read leaves the remaining iterations idle.
                            // New devices are appended to the caller's list.
                            for (i = 0; i < nb; i++) {

                                if (ret == Error.RET.OK)
                                    ret = m_p_SocketStream.readJAVAInt(identifier);
                                if (ret == Error.RET.OK)
                                    ret = m_p_SocketStream.readJAVAString(name);
                                if (ret == Error.RET.OK)
                                    ret = m_p_SocketStream.readJAVAInt(type);
                                if (ret == Error.RET.OK)
                                    ret = m_p_SocketStream.readJAVAInt(rights);

                                if (ret == Error.RET.OK) {
                                    // create a new I/O
                                    IO io = new IO();
                                    io.setM_Identifier(identifier[0]);
                                    // strip the surrounding double quotes
                                    pos = name[0].indexOf('"');
                                    // Keeps what follows the first double quote, then cuts at the
                                    // last quote left. For example, "Door 1" becomes Door 1, and
                                    // ab"cd becomes cd. Names without quotes pass unchanged.
                                    if (pos > -1) {
                                        name[0] = name[0].substring(pos + 1);
                                        pos = name[0].lastIndexOf('"');
                                        if (pos > -1)
                                            name[0] = name[0].substring(0, pos);
                                    }
                                    io.setM_Name(name[0]);
                                    io.setM_Type(type[0]);
                                    io.setM_Rights(rights[0]);
                                    // add it io IO list
                                    m_p_IOList.add(io);
                                }
                            }
                        }
                    } else {
                        // command not handled
                        ret = Error.RET.OK;
                    }

                    // test connection status
                    if (m_p_SocketStream.isConnected() == false)
                        ret = Error.RET.CONNECTION_CLOSED;
                    m_Command = Command.IDLE;
                    m_ret = ret;
                    break;
                }

                // Header built from the IO's own session ID with command byte 0x2b, and the device
                // identifier as body. The reply is a boolean status and, only when it is true, a
                // type byte and a long value.
                case IO_GET_VALUE: {

                    if (m_p_Version.compare("4.7.2") < 1) {
                        // creation du header
                        os = new ByteArrayOutputStream();
                        dos = new DataOutputStream(os);
                        try {
                            dos.writeBytes(m_HeaderField);
                            dos.write(0x02); // Version
                            dos.write(0x01); // MSB Length
                            dos.writeInt(m_p_IO.getM_SessionID()); // session ID
                            dos.write(0x2b); // id ssid
                            dos.flush();
                            dos.close();
                        } catch (IOException e) {
                        }
                        // conversion en buffer
                        buffer = os.toByteArray();

                        // send header
                        ret = this.writeHeaderBuffered(buffer);
                        // device identifier
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_IO.getM_Identifier());
                        // send header
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.sendBuffer();
                        // read answer
                        if (ret == Error.RET.OK)
                            ret = readHeaderEcho(buffer.length);

                        boolean[] status = new boolean[1];

                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.readJAVABool(status);

                        // The status is stored even when its read failed; the holder's default
                        // false is then recorded.
                        m_p_IO.setM_Status(status[0]);


                        if ((ret == Error.RET.OK) && (status[0] == true)) {

                            // The type byte has to be consumed before the long that follows it,
                            // but it is not kept; only the value is written to the IO.
                            byte[] type = new byte[1];
                            if (ret == Error.RET.OK)
                                ret = m_p_SocketStream.readJAVAByte(type);

                            long[] value = new long[1];
                            if (ret == Error.RET.OK)
                                ret = m_p_SocketStream.readJAVALong(value);

                            m_p_IO.setM_Value(value[0]);


                        }
                    } else {
                        // command not handled
                        ret = Error.RET.OK;
                    }

                    // test connection status
                    if (m_p_SocketStream.isConnected() == false)
                        ret = Error.RET.CONNECTION_CLOSED;
                    m_Command = Command.IDLE;
                    m_ret = ret;
                    break;
                }
                // Command byte 0x2c. The body is the identifier, the IO type ANDed with IO.TYPE as
                // one byte, and the long value to set. Only the header echo is read back, so the
                // IO object is not updated.
                case IO_SET_VALUE: {

                    if (m_p_Version.compare("4.7.2") < 1) {
                        // creation du header
                        os = new ByteArrayOutputStream();
                        dos = new DataOutputStream(os);
                        try {
                            dos.writeBytes(m_HeaderField);
                            dos.write(0x02); // Version
                            dos.write(0x01); // MSB Length
                            dos.writeInt(m_p_IO.getM_SessionID()); // session ID
                            dos.write(0x2c); // id ssid
                            dos.flush();
                            dos.close();
                        } catch (IOException e) {
                        }
                        // conversion en buffer
                        buffer = os.toByteArray();

                        // send header
                        ret = this.writeHeaderBuffered(buffer);
                        // device identifier
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_IO.getM_Identifier());
                        // type masked with 0x02
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAByteBuffered((byte) (m_p_IO.getM_Type() & IO.TYPE));

                        // value to set
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVALongBuffered(m_p_IO.getM_SetValue());

                        // send header
                        if (ret == Error.RET.OK)
                            ret = m_p_SocketStream.sendBuffer();
                        // read answer
                        if (ret == Error.RET.OK)
                            ret = readHeaderEcho(buffer.length);
                    } else {
                        // command not handled
                        ret = Error.RET.OK;
                    }
                    // test connection status
                    if (m_p_SocketStream.isConnected() == false)
                        ret = Error.RET.CONNECTION_CLOSED;
                    m_Command = Command.IDLE;
                    m_ret = ret;
                    break;
                }
            }

            // free some clock time
            try {
                // The pause also follows each command, so every chained step, such as each file
                // chunk, costs one pass plus 10 ms.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt is only printed; the loop goes on, and only the stop flag ends it.
                e.printStackTrace();
            }

            // re-evaluate end condition;
            synchronized (this) {
                // Reading the flag in a block synchronized on this pairs with the synchronized
                // stopThread, which makes the write visible here even though the field is not
                // volatile.
                end = m_f_StopThread;
            }
        }

        // disconnect
        if (m_p_SocketStream != null) {
            // Disconnect runs on this thread after the stop flag is seen, so a command already in
            // progress when stopThread is called finishes first.
            m_p_SocketStream.disconnect();
            m_p_SocketStream = null;
        }

    }

    // thread command queue management
    public synchronized void stopThread() {
        // Only sets the flag. The thread notices it after its current pass and sleep, then
        // disconnects.
        m_f_StopThread = true;
    }

    /**
     * Like every request method below, this sets m_ret to WAIT and then selects the command under
     * the object's lock. The optional argument becomes the timeout for connectWithTimeout; any
     * extra arguments are ignored, and calling with none uses the plain connect.
     */
    public synchronized void tcpConnect(Integer... timeout) {
        m_ret = Error.RET.WAIT;
        m_Int = -1;
        if (timeout.length > 0)
            m_Int = timeout[0];
        m_Command = Command.TCP_CONNECT;
    }

    /**
     * version receives the server's version and appID[0] the server's application ID. This must
     * run before PRODUCT_CODE, BRAND, GET_IMAGE, CAMERA_PILOTING and the I/O commands, which all
     * read m_p_Version.
     */
    public synchronized void infosVersion(Version version, byte[] appID) {
        m_ret = Error.RET.WAIT;
        m_p_Version = version;
        m_p_Byte = appID;
        m_Command = Command.INFOS_VERSION;
    }

    /**
     * pc[0] receives the product code, or stays untouched when the version gate reports NO_DATA.
     */
    public synchronized void productCode(String[] pc) {
        m_ret = Error.RET.WAIT;
        m_p_String = pc;
        m_Command = Command.PRODUCT_CODE;
    }

    /**
     * brand[0] receives the brand byte under the same version gate as productCode.
     */
    public synchronized void brand(byte[] brand) {
        m_ret = Error.RET.WAIT;
        m_p_Byte = brand;
        m_Command = Command.BRAND;
    }

    /**
     * status[0] receives the server's boolean answer. The status array shares its field with
     * setEventMatrix's grid, so each request replaces the other's holder.
     */
    public synchronized void connectionRequest(String login, String password, boolean[] status) {
        m_ret = Error.RET.WAIT;
        m_String = login;
        m_String2 = password;
        m_p_Boolean = status;
        m_Command = Command.CONNECTION_REQUEST;
    }

    /**
     * Cameras are appended to cameraList, so pass an empty list to get only the current cameras.
     */
    public synchronized void camerasList(List<Camera> cameraList) {
        m_ret = Error.RET.WAIT;
        m_p_CameraList = cameraList;
        m_Command = Command.CAMERAS_LIST;
    }

    /**
     * When open is false, sessionID[0] is the ID to close. In both cases it is replaced by the
     * server's int, and sessionStatus[0] receives the status byte.
     */
    public synchronized void managementSession(int[] sessionID, byte[] sessionStatus, boolean open) {
        m_ret = Error.RET.WAIT;
        m_p_Int = sessionID;
        m_p_Byte = sessionStatus;
        m_Boolean = open;
        m_Command = Command.SESSION;
    }

    /**
     * Results go into the camera: its status always, and on success its format, image reference,
     * date and block list. For servers on the older format, the full image width and height are
     * also set.
     */
    public synchronized void getImage(Camera camera) {
        m_ret = Error.RET.WAIT;
        m_p_Camera = camera;
        m_Command = Command.GET_IMAGE;
    }

    /**
     * mode is sent as an int. The camera's identifier and PTZ values make up the rest of the
     * frame.
     */
    public synchronized void cameraPiloting(Camera camera, int mode) {
        m_ret = Error.RET.WAIT;
        m_p_Camera = camera;
        m_Int = mode;
        m_Command = Command.CAMERA_PILOTING;
    }

    /**
     * The result stays WAIT through the capture and the whole download, and becomes OK only when
     * the empty final chunk arrives. The downloaded bytes are then in the camera's file buffer.
     */
    public synchronized void captureImage(Camera camera) {
        m_ret = Error.RET.WAIT;
        m_p_Camera = camera;
        m_Command = Command.CAPTURE_IMAGE;
    }

    /**
     * The array must hold at least EVENT_MATRIX_LENGTH entries. The camera supplies the session ID
     * for the header.
     */
    public synchronized void setEventMatrix(boolean[] mEventMatrixBoolean, Camera camera) {
        m_ret = Error.RET.WAIT;
        m_p_Boolean = mEventMatrixBoolean;
        m_p_Camera = camera;
        m_Command = Command.SET_EVENT_MATRIX;
    }

    /**
     * Devices are appended to the given list, with names already stripped of their surrounding
     * quotes.
     */
    public synchronized void IOList(List<IO> m_IOList) {
        m_ret = Error.RET.WAIT;
        m_p_IOList = m_IOList;
        m_Command = Command.IO_LIST;
    }

    /**
     * On a true status the IO's value is updated. The IO's status is set whenever a reply was
     * attempted.
     */
    public synchronized void getIOValue(IO io) {
        m_ret = Error.RET.WAIT;
        m_p_IO = io;
        m_Command = Command.IO_GET_VALUE;
    }

    /**
     * The IO's identifier, type and set value are sent; nothing is written back to it.
     */
    public synchronized void setIOValue(IO io) {
        m_ret = Error.RET.WAIT;
        m_p_IO = io;
        m_Command = Command.IO_SET_VALUE;
    }

    // get last operation status
    public synchronized Error.RET answer() {
        // WAIT means the posted command, or the capture-and-download chain, is still running. Any
        // other value is final for that request.
        return m_ret;
    }


    /**
     * Every header goes through here, so m_Header always matches the bytes the server should echo.
     * The header is queued with writeBuffered, and each command calls sendBuffer after adding its
     * body.
     */
    private Error.RET writeHeaderBuffered(byte[] data) {
        // save header
        m_Header = data;
        // write it
        return m_p_SocketStream.writeBuffered(data);
    }

    /**
     * Reads size bytes into out in pieces of at most MAX_JPEG_SIZE, each filled by readFully. For
     * size 1,200,000 the pieces are 512000, 512000 and 176000. A failed piece is not written and
     * ends the loop with that result. A size of 0 or less returns OK without reading.
     */
    private Error.RET readBuffer(int size, ByteArrayOutputStream out) {
        Error.RET ret = Error.RET.OK;
        int remaining = size;
        // read the stream piece by piece as the data arrives
        while ((remaining > 0) && (ret == Error.RET.OK)) {
            byte[] chunk = new byte[Math.min(remaining, MAX_JPEG_SIZE)];
            ret = m_p_SocketStream.readFully(chunk);
            if (ret == Error.RET.OK)
                out.write(chunk, 0, chunk.length);
            remaining -= chunk.length;
        }
        return ret;
    }

    /**
     * Reads size bytes one at a time and compares each with m_Header, so size must not exceed the
     * last header's length; callers pass the length of the header they just queued. A failed read
     * or a mismatch flushes the read queue and returns that failure or ERROR. A size of 0 returns
     * ERROR without reading, since ret starts as ERROR.
     */
    private Error.RET readHeaderEcho(int size) {
        byte[] c = new byte[1];
        boolean err = false;
        Error.RET ret = Error.RET.ERROR;
        // read only the requested bytes
        for (int i = 0; i < size; i++) {
            // read a byte
            ret = m_p_SocketStream.readJAVAByte(c);
            if (ret != Error.RET.OK)
                err = true;
            else {
                // check if we have the good one
                if (c[0] != m_Header[i]) {
                    err = true;
                    ret = Error.RET.ERROR;
                }
            }
            if (err) {
                // empty the read buffer
                m_p_SocketStream.flushReadQueue();
                break;
            }
        }
        return ret;
    }


    public String getHost() {
        // Returns the host given to the constructor, as held by the SocketStream.
        return m_p_SocketStream.getM_Host();
    }

    public String getPort() {
        // Returns the port string given to the constructor, as held by the SocketStream.
        return m_p_SocketStream.getM_Port();
    }

    /**
     * Null until infosVersion is called. After that it returns the object passed there, which
     * holds the server's version once INFOS_VERSION has run.
     */
    public Version getM_p_Version() {
        return m_p_Version;
    }


}
