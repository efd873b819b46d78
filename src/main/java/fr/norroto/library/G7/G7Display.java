/*
 * Holds the references and state shared by the view step machines and declares the steps each
 * subclass supplies.
 */
package fr.norroto.library.G7;

import fr.norroto.library.Application;
import fr.norroto.library.device.Camera;
import fr.norroto.library.device.EbooBox;
import fr.norroto.library.error.Error;

public abstract class G7Display
{

	protected long		  m_Date;
	protected Application m_p_Application;
	protected Camera	  m_p_Camera;
	protected EbooBox 	  m_p_EbooBox;
	protected Error.RET	  m_Ret;
	protected boolean     m_f_Display;
	protected int     	  m_f_Rotation;
	
	public abstract Error.RET g7 ();
	
	public G7Display ()
	{
		super ();
	}

	public boolean isM_f_Rotation ()
	{
		return (m_f_Rotation != 0);
	}

	/**
	 * Rotation requests are counted: true adds one, and false removes one without going below
	 * zero. So two true calls need two false calls before isM_f_Rotation returns false.
	 */
	public void setM_f_Rotation (boolean p_f_Rotation)
	{
		if (p_f_Rotation)
			m_f_Rotation++;
		else
			m_f_Rotation--;
		
		if (m_f_Rotation < 0)
			m_f_Rotation = 0;
	}
	
	protected abstract Object display ();
	
	protected abstract Object qGetImage ();

	protected abstract Object rGetImage ();
	
	protected abstract Object rotation ();
}
