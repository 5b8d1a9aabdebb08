/*
 * A hexagonal drop cell that holds at most one plate and tests mouse points against its hexagon.
 */
import com.calronor.engine.sumeaobject;

import java.awt.Point;

public class DdArea
{
	protected Hexagon m_hex;
	protected DdPlate m_plate;

	
	public DdArea(Hexagon hex)
	{
		m_hex = hex;
	}


	public boolean contains(Point p)
	{
		return m_hex.contains(p);
	}


	/**
	 * Hands the plate out and empties the cell.
	 */
	public DdPlate getPlate()
	{
		DdPlate p = m_plate;
		m_plate = null;
		return p;
	}


	public void setPlate(DdPlate p)
	{
		m_plate = p;
		m_plate.setDest(this);
	}


	public void clearPlate()
	{
		m_plate = null;
	}


	public sumeaobject getObject()
	{
        return m_plate.getObject();
	}


	public int getX()
	{
		return m_hex.x;
	}


	public int getY()
	{
		return m_hex.y;
	}
}
