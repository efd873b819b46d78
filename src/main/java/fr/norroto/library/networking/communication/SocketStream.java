/*
 * Wraps one TCP client connection to a host and port given as text, and reads and writes Java
 * primitive values, modified UTF-8 strings and raw bytes over it. connectWithTimeout opens the
 * socket and builds buffered data streams on top of the socket streams, and every read or write
 * method then uses those shared stream fields. Every method reports its outcome as a RET value
 * instead of throwing, and reads hand back their value through a one-element array. Writes go
 * through a 1024-byte buffer; the Buffered variants and writeBuffered leave bytes there until
 * sendBuffer or the next plain write flushes them. disconnect closes the streams and the socket
 * and resets the fields to null.
 */
package fr.norroto.library.networking.communication;

import fr.norroto.library.error.Error.RET;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

/**
 * Classe qui permet de gérer une connection par socket entre un client et une machine host.
 */
public class SocketStream
{
    /**
     * Null until connectWithTimeout creates it and again after disconnect; isConnected and
     * disconnect test it for null.
     */
    private Socket          m_Socket;
    /**
     * Typed reader over a 4096-byte buffer on m_InputStream; every readJAVA method, read and
     * readFully consume from it, so bytes it has buffered are no longer visible on m_InputStream.
     */
    private DataInputStream m_DataInputStream;
    private InputStream     m_InputStream;
    /**
     * Typed writer over a 1024-byte buffer on m_OutputStream; bytes stay here until a flush, or
     * until the buffer fills.
     */
    private DataOutputStream m_DataOutputStream;
    private OutputStream     m_OutputStream;

    /**
     * Numeric text form of the remote address, set only after the socket connects.
     */
    private String          m_HostResolved;		// Resolved host address

    private  static final int INPUT_STREAM_BUFFER_SIZE     =  4096;
    private  static final int OUTPUT_STREAM_BUFFER_SIZE    =  1024;
    /**
     * Milliseconds; used by connect both as the connect limit and as the read timeout for every
     * later read.
     */
    private          final int CONNECTION_TIMEOUT          = 60000;
    /**
     * Milliseconds; connectNonBlocking still blocks, but only up to 5000 ms, and reads then time
     * out after 5000 ms too.
     */
    private          final int CONNECTION_TIMEOUT_NON_BLOCKING= 5000;
    private          final int RX_TIMEOUT                  = 60000;

	private String   m_Host;
	/**
	 * Kept as text and parsed only at each connect, so a non-numeric value shows up there as
	 * RET.ERROR.
	 */
	private String   m_Port;	
	
	/**
	 * One-shot flag: a Buffered write method sets it, and the plain write method it calls clears
	 * it again, so it never carries over to another call.
	 */
	private boolean  m_f_WriteBuffered;
	
    /**
     * Constructeur.
     *
     * @param p_host    the host's name
     * @param p_port    the port number
     */
    public SocketStream( String p_host, String p_port )
    {
      // Nothing is opened here; a read or write before a successful connect throws
      // NullPointerException, because the stream fields are still null.
      m_Host = p_host;
      m_Port = p_port;
      m_f_WriteBuffered = false;
    } // SocketStream()

    /**
     * Essaye de se connecter au host.
     *
     * @return la valeur définie dans RET
     */
    public RET connect()
    {
        return connectWithTimeout(CONNECTION_TIMEOUT);
    } // connect()

	public RET connectNonBlocking()
    {
        return connectWithTimeout(CONNECTION_TIMEOUT_NON_BLOCKING);
    } // connectNonBlocking()
	
	
    /**
     * The same timeout bounds both the connect and each later blocking read, since it is also set
     * as SO_TIMEOUT.
     */
    public RET connectWithTimeout(int timeout)
    {
        RET ret;
        
        ret = RET.OK;
        try
        {
        	final String       host        = m_Host;
        	// A non-numeric port throws NumberFormatException, a subclass of
        	// IllegalArgumentException, and an out-of-range port makes InetSocketAddress throw
        	// IllegalArgumentException; the catch below turns both into RET.ERROR.
        	final int          port        = Integer.parseInt( m_Port );
      		final SocketAddress remoteAddr = new InetSocketAddress( host, port );
      		
            m_Socket = new Socket();
            
    		// false keeps Nagle's algorithm on, so small flushed writes may still be grouped by
    		// the TCP stack.
    		m_Socket.setTcpNoDelay(false);
    		m_Socket.setSoTimeout( timeout ); // Read timeout on the socket
    		// Connect to the remote address
    		m_Socket.connect( remoteAddr, timeout);

            // The host name is resolved when the InetSocketAddress is built above; this stores the
            // numeric result.
            m_HostResolved  = m_Socket.getInetAddress().getHostAddress();
            m_InputStream   = m_Socket.getInputStream();
            m_DataInputStream = new DataInputStream(new BufferedInputStream(m_InputStream,INPUT_STREAM_BUFFER_SIZE));
            m_OutputStream   = m_Socket.getOutputStream();
            m_DataOutputStream = new DataOutputStream(new BufferedOutputStream(m_OutputStream,OUTPUT_STREAM_BUFFER_SIZE));
        }
        catch(SecurityException | IllegalArgumentException | IOException e)
        {
           ret = RET.ERROR;
        }

        // Second check after the try: even with no exception, a socket that is not connected or
        // has either direction shut down yields RET.ERROR.
        if(m_Socket != null)
        {
            if( (m_Socket.isConnected() == false) ||
                m_Socket.isInputShutdown() ||
                m_Socket.isOutputShutdown())
            {
                ret = RET.ERROR;
            }
        }

        return ret;
    } // connectWithTimeout()
    
	/**
	 * Each close is attempted even if an earlier one failed; any failure makes the result
	 * RET.ERROR, and all fields end up null either way. Bytes still held in m_DataOutputStream are
	 * not flushed here, so call sendBuffer first to send them.
	 */
	public RET disconnect()
    {
        RET ret = RET.OK;

        if(m_InputStream != null)
        {
            try
            {
                // Closing a socket's input stream also closes the socket, so the later closes may
                // act on streams that are already closed.
                m_InputStream.close();
            }
            catch(IOException e)
            {
               ret = RET.ERROR;
            }
            m_InputStream = null;
        }
        m_DataInputStream = null;

        if(m_OutputStream != null)
        {
            try
            {
                m_OutputStream.close();
            }
            catch(IOException e)
            {
                ret = RET.ERROR;
            }
            m_OutputStream = null;
        }
        m_DataOutputStream = null;
        if(m_Socket != null)
        {
            try
            {
                m_Socket.close();
            }
            catch(IOException e)
            {
               ret = RET.ERROR;
            }
            m_Socket = null;
        }

        return ret;
    } // disconnect()

	// Primitive reads: each one blocks until the whole value is received,
	// or returns TIMEOUT / ERROR if the read fails.

	public RET readJAVAByte(final byte[] pB)
    {
		RET           ret        = RET.OK;
        
		byte readByte;
		
		
        try
        {
        	readByte = m_DataInputStream.readByte();
        	pB[0]    = readByte;
        }
        catch(IOException e)
        {
            if( e.getClass() == SocketTimeoutException.class )
            {
                ret = RET.TIMEOUT;
            }
            else
            {
                ret = RET.ERROR;
            }
        }

        return ret;
	} // readJAVAByte()
	
	/**
	 * One byte is read; any nonzero byte gives true.
	 */
	public RET readJAVABool(final boolean[] b)
    {
		RET           ret        = RET.OK;
      	boolean readBoolean;

        try
        {
        	readBoolean = m_DataInputStream.readBoolean();
        	b[0]        = readBoolean;
        }
        catch(IOException e)
        {
            if( e.getClass() == SocketTimeoutException.class )
            {
                ret = RET.TIMEOUT;
            }
            else
            {
                ret = RET.ERROR;
            }
        }

        return ret;
    } // readJAVABool()
	
	public RET readJAVAWord(final short[] pW)
    {
		RET   ret = RET.OK;
        short readShort;
        
        try
        {
			readShort = m_DataInputStream.readShort();
        	pW[0] = readShort;
        }
        catch(IOException e)
        {
            if( e.getClass() == SocketTimeoutException.class )
            {
                ret = RET.TIMEOUT;
            }
            else
            {
                ret = RET.ERROR;
            }
        }

        return ret;
	} // readJAVAWord()
	
	public RET readJAVAInt(final int[] pDW)
    {
		RET    ret = RET.OK;
        int readInt;
        
        try
        {
        	readInt = m_DataInputStream.readInt();
        	pDW[0] = readInt;
        }
        catch(IOException e)
        {
            if( e.getClass() == SocketTimeoutException.class )
            {
                ret = RET.TIMEOUT;
            }
            else
            {
                ret = RET.ERROR;
            }
        }

        return ret;
	} // readJAVAInt()
	
	public RET readJAVALong(final long[] pLL)
    {
		RET    ret = RET.OK;
        long readLong;
        
        try
        {
        	readLong = m_DataInputStream.readLong();
        	pLL[0]   = readLong;
        }
        catch(IOException e)
        {
            if( e.getClass() == SocketTimeoutException.class )
            {
                ret = RET.TIMEOUT;
            }
            else
            {
                ret = RET.ERROR;
            }
        }

        return ret;
	} // readJAVALong()

	/**
	 * Expects a 2-byte big-endian length followed by that many bytes of modified UTF-8, the format
	 * writeJAVAString produces.
	 */
	public RET readJAVAString(final String[] s)
    {
		RET ret = RET.OK;
        
        try
        {
			s[0] = m_DataInputStream.readUTF();
        }
        catch(IOException e)
        {
            if( e.getClass() == SocketTimeoutException.class )
            {
                ret = RET.TIMEOUT;
            }
            else
            {
                ret = RET.ERROR;
            }
        }

        return ret;
	} // readJAVAString()
		
	// This read may return fewer bytes than the buffer can hold; the caller must loop if needed.
	public RET read(final byte[] pB, final int[] pInt)
    {
		RET ret = RET.OK;
        
        try
        {
        	// Returns between 1 and pB.length bytes, 0 only for an empty array, or -1 at end of
        	// stream.
        	pInt[0] = m_DataInputStream.read(pB);
        }
        catch(IOException e)
        {
            if( e.getClass() == SocketTimeoutException.class )
            {
                ret = RET.TIMEOUT;
            }
            else
            {
                ret = RET.ERROR;
            }
        }
       // On an exception pInt[0] keeps the value the caller put in, so a caller that seeded it
       // with -1 gets CONNECTION_CLOSED instead of TIMEOUT or ERROR.
       if (pInt[0] == -1)	
       {
       	 ret = RET.CONNECTION_CLOSED;
       }	

       return ret;
	} // read()
	
	// This read insures a block read ( readFully() )
	public RET readFully(final byte[] pB)
    {
		RET ret = RET.OK;
        
        try
        {
        	// On a timeout or EOF part of pB may already be filled, and those bytes have already
        	// been consumed from the stream.
        	m_DataInputStream.readFully(pB);
        }
        catch(IOException e)
        {
            if( e.getClass() == SocketTimeoutException.class )
            {
                ret = RET.TIMEOUT;
            }
            else
            {
                ret = RET.ERROR;
            }
        }

        return ret;
	} // readFully()
	
	public RET writeJAVAByte(final byte b)
    {
		RET ret = RET.OK;

        try
        {
        	m_DataOutputStream.writeByte(b);

        	// If asked the buffer is flushed
        	if( m_f_WriteBuffered == false )
        	{
        		m_DataOutputStream.flush();
        	}
        }
        catch(IOException e)
        {
        	ret = RET.ERROR;
        }
        
        // Cleared even when the write failed, so a failed Buffered call does not suppress the
        // flush of the next write.
        m_f_WriteBuffered = false; // This flag is used to insure that the next write will send data
        
        return ret;
	} // writeJAVAByte()
	
	public RET writeJAVAByteBuffered(final byte b)
    {
		// This flag will tell next write method to not do the flush
		m_f_WriteBuffered = true; 
		
		return writeJAVAByte(b);
	} // writeJAVAByteBuffered()
    
    public RET writeJAVABool(final boolean b)
    {
		RET ret = RET.OK;

        try
        {
        	m_DataOutputStream.writeBoolean(b);
        	
        	// If asked the buffer is flushed
        	if( m_f_WriteBuffered == false )
        	{
        		m_DataOutputStream.flush();
        	}
        }
        catch(IOException e)
        {
        	ret = RET.ERROR;
        }

        // Same one-shot reset as in writeJAVAByte: the next plain write flushes again.
        m_f_WriteBuffered = false;
        
        return ret;
	} // writeJAVABool()

	public RET writeJAVABoolBuffered(final boolean b)
    {
		m_f_WriteBuffered = true; // This flag will tell next write method to not do the flush
		
		return writeJAVABool(b);
	} // writeJAVABoolBuffered()
	
	public RET writeJAVAWord(final short w)
    {
		RET ret = RET.OK;

        try
        {
        	m_DataOutputStream.writeShort(w);
        	
        	// If asked the buffer is flushed
        	if( m_f_WriteBuffered == false )
        	{
        		m_DataOutputStream.flush();
        	}
        }
        catch(IOException e)
        {
        	ret = RET.ERROR;
        }
        
        m_f_WriteBuffered = false;
        
        return ret;
	} // writeJAVAWord()

	public RET writeJAVAWordBuffered(final short w)
    {
		m_f_WriteBuffered = true; // This flag will tell next write method to not do the flush
		
		return writeJAVAWord(w);
	} // writeJAVAWordBuffered()
	
	public RET writeJAVAString(final String s)
    {
		RET ret = RET.OK;

        try
        {
        	// Writes a 2-byte length before the modified UTF-8 bytes; a string whose encoding
        	// exceeds 65535 bytes throws UTFDataFormatException, an IOException, and so returns
        	// RET.ERROR.
        	m_DataOutputStream.writeUTF(s);
        	
        	// If asked the buffer is flushed
        	if( m_f_WriteBuffered == false )
        	{
        		m_DataOutputStream.flush();
        	}
        }
        catch(IOException e)
        {
        	ret = RET.ERROR;
        }
        
        m_f_WriteBuffered = false;
        
        return ret;
	} // writeJAVAString()

	public RET writeJAVAStringBuffered(final String s)
    {
		m_f_WriteBuffered = true; // This flag will tell next write method to not do the flush
		
		return writeJAVAString(s);
	} // writeJAVAStringBuffered()
	
	public RET writeJAVAInt(final int dw)
    {
		RET ret = RET.OK;

        try
        {
        	m_DataOutputStream.writeInt(dw);
        	
        	// If asked the buffer is flushed
        	if( m_f_WriteBuffered == false )
        	{
        		m_DataOutputStream.flush();
        	}
        }
        catch(IOException e)
        {
        	ret = RET.ERROR;
        }
        
        m_f_WriteBuffered = false;
        
        return ret;
	} // writeJAVAInt()
	
	/**
	 * Example: writeJAVAIntBuffered(1), writeJAVAIntBuffered(2), then sendBuffer sends all 8 bytes
	 * in one flush.
	 */
	public RET writeJAVAIntBuffered(final int dw)
    {
		m_f_WriteBuffered = true; // This flag will tell next write method to not do the flush
		
		return writeJAVAInt(dw);
	} // writeJAVAIntBuffered()
	
	public RET writeJAVALong(final long uLL)
    {
		RET ret = RET.OK;

        try
        {
        	m_DataOutputStream.writeLong(uLL);
        	
        	// If asked the buffer is flushed
        	if( m_f_WriteBuffered == false )
        	{
        		m_DataOutputStream.flush();
        	}
        }
        catch(IOException e)
        {
        	ret = RET.ERROR;
        }
        
        m_f_WriteBuffered = false;
        
        return ret;
	} // writeJAVALong()

	public RET writeJAVALongBuffered(final long uLL)
    {
		m_f_WriteBuffered = true; // This flag will tell next write method to not do the flush
		
		return writeJAVALong(uLL);
	} // writeJAVALongBuffered()
	
	/**
	 * Does not flush and does not touch m_f_WriteBuffered; data waits for sendBuffer, a plain
	 * typed write, or a full 1024-byte buffer.
	 */
	public RET writeBuffered(final byte[] data)
    {
		RET ret = RET.OK;

        try
        {
        	m_DataOutputStream.write(data);
        }
        catch(IOException e)
        {
        	ret = RET.ERROR;
        }
        
        return ret;
	} // writeBuffered()
	
	/**
	 * Pushes out everything queued by the Buffered methods and writeBuffered; call it before write
	 * or disconnect to keep the bytes in order.
	 */
	public RET sendBuffer()
    {
		RET ret = RET.OK;

        try
        {
        	m_DataOutputStream.flush();
        }
        catch(IOException e)
        {
        	ret = RET.ERROR;
        }
        
        return ret;
	} // sendBuffer()
	
	public RET flushReadQueue()
	{
		RET ret = RET.OK;
		
		try
        {
			// Works on the raw stream, so bytes already pulled into m_DataInputStream's 4096-byte
			// buffer are not discarded, and skip may drop fewer bytes than available reported.
			m_InputStream.skip(m_InputStream.available());
        }
        catch(IOException e)
        {
        	ret = RET.ERROR;
        }
		
		return ret;
	}
	
	/**
	 * Writes straight to the raw socket stream, bypassing m_DataOutputStream, so bytes still
	 * waiting in that buffer reach the peer after these.
	 */
	public RET write(final byte[] data)
    {
		RET ret = RET.OK;

        try
        {
        	m_OutputStream.write(data);
        }
        catch(IOException e)
        {
        	ret = RET.ERROR;
        }
        
        return ret;
	} // write()
		
	
    /**
     * Socket.isConnected stays true once a connect has succeeded, even after the peer closes, so
     * this reports false only before a connect or after disconnect.
     */
    public boolean isConnected()
    {
        boolean connected = false;

        if(m_Socket != null)
        {
            connected = m_Socket.isConnected();
        }

        return connected;
    } // isConnected()

    /**
     * Null until a connect succeeds; the next successful connect overwrites any value set through
     * the setter.
     */
    public String getM_HostResolved() {
        return m_HostResolved;
    }

    public void setM_HostResolved(String m_HostResolved) {
        this.m_HostResolved = m_HostResolved;
    }

    /**
     * Shares the stream the read methods use, so reading through it consumes bytes those methods
     * would otherwise return; null before connect and after disconnect.
     */
    public DataInputStream getM_DataInputStream() {
        return m_DataInputStream;
    }

    public InputStream getM_InputStream() {
        return m_InputStream;
    }
    
    public String getM_Host() {
		return m_Host;
	}

	public String getM_Port() {
		return m_Port;
	}

} // Classe SocketStream
