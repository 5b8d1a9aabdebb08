/*
 * A draggable plate carrying a dna string and a scene object. It eases towards its destination
 * cell on each move call.
 */
import com.calronor.engine.sumeaobject;

import java.awt.Point;

public class DdPlate
{
	private sumeaobject m_obj;

	private String m_dna;
	private int m_x;
	private int m_y;

	// Current destination
	private DdArea m_dest;

	// Fear factor for movement
	private static float m_fearFactor = 3.0f;


	public DdPlate(sumeaobject obj, String dna)
	{
		m_obj = obj;
		m_dna = dna;
	}


	/**
	 * The copy shares the mesh list, gets a new object at the same position, and has no
	 * destination.
	 */
	public DdPlate(DdPlate plate)
	{
		m_obj = new sumeaobject(plate.getObject().getMeshes(), 0, "");
		m_dna = plate.m_dna;
		m_x = plate.m_x;
		m_y = plate.m_y;
		m_obj.setPos(m_x, 0, m_y);
	}

	
	public void move()
	{
		if (m_dest != null)
		{
			float newX, newY;

			// Each call covers a third of the gap. A gap of 60 becomes 40; once a step would be
			// under 1, the plate jumps onto the target.
			newX = m_dest.getX() - m_x;
			newX /= m_fearFactor;
			float tX = Math.abs(newX);
			if (tX > 0 && tX < 1)
				newX = m_dest.getX() - m_x;
			newX += m_x;

			newY = m_dest.getY() - m_y;
			newY /= m_fearFactor;
			tX = Math.abs(newY);
			if (tX > 0 && tX < 1)
				newY = m_dest.getY() - m_y;
			newY += m_y;

			m_x = (int)newX;
			m_y = (int)newY;

			m_obj.setPos(newX, 0, newY);
		}
	}


	public void setPos(int x, int y, int z)
	{
		m_x = x;
		// The z argument is kept as the plate's second planar coordinate, and y is only height.
		m_y = z;

		m_obj.setPos(x, y, z);
	}


	public Point getPos()
	{
		return (new Point(m_x, m_y));
	}

	   
	// Sets the area the plate moves towards
	public void setDest(DdArea area)
	{
		m_dest = area;
	}


	public sumeaobject getObject()
	{
		return (m_obj);
	}


	public String getDNA()
	{
        	return (m_dna);
    	}
}
