/**
 * A source cell whose getPlate hands out copies and keeps its own plate.
 */
public class DdSource extends DdArea
{
	public DdSource(Hexagon hex, DdPlate p)
	{
		super(hex);

		m_plate = p;

		m_plate.setPos(hex.x, 0, hex.y);
	}


	public DdPlate getPlate()
	{
		return (new DdPlate(m_plate));
	}

}
