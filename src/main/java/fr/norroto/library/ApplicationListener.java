package fr.norroto.library;

import fr.norroto.library.error.Error.RET;

/**
 * Screen told by the Application of a state change: -1 error with its RET, 0 connected,
 * 1 new image.
 */
public interface ApplicationListener
{
	public void onApplicationChangeState(int applicationCode, RET applicationError);
}
