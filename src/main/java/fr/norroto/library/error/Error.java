package fr.norroto.library.error;

/**
 * Status codes returned by the devices, the protocols and the view machines.
 */
public class Error
{
	public enum RET
	{
		WAIT,						// request in progress
		OK,							// done
		ERROR,						// failure
		NO_NETWORK,					// no active network
		TIMEOUT,					// no answer in time
		CONNECTION_CLOSED,			// peer closed the connection
		NO_DATA,					// nothing to return
		IDENTIFICATION_FAILED,		// login refused
		INCOMPATIBLE_APPLICATION,	// server brand refused
		STREAM_NOT_EXIST,			// real-time stream unknown
		STREAM_NO_RIGHTS,			// real-time stream not allowed
		STREAM_CAMERA_DISCONNECTED,	// camera of the stream disconnected
		PHOTO_NOT_SHOT				// photo could not be stored
	}
}
