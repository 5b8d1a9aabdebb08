import java.awt.Event;
import java.awt.Point;
import java.util.Vector;

/**
 * Invariant: plates fill the first m_plates.size() cells in order, plate i in cell i. mouseDown
 * and mouseUp rely on this index match.
 */
public class DdComponent
{
	// Offset of the dragged plate from the mouse position
	private int m_dpx, m_dpy;

	// Vectors of cell objects
	private Vector m_cells;		// DdArea
	private Vector m_plates;	// DdPlate
	private Vector m_sources;	// DdSource
	private DdPlate m_dragPlate;


	public DdComponent(Vector src, Vector dst)
	{
		m_cells = dst;
		m_sources = src;
		m_plates = new Vector();
        }


	// Moves plates to their destinations.
	public synchronized void movePlates()
	{
		for (int p=0; p<m_plates.size(); p++)
		{
			DdPlate plate = (DdPlate)m_plates.elementAt(p);
			// The dragged plate follows the mouse rather than a destination.
			if (plate != m_dragPlate)
				plate.move();

		}
        }


	// Returns the objects needed to draw the component
	public synchronized Vector getObjects()
	{
		Vector ret = new Vector();

		for (int s=0; s<m_sources.size(); s++)
			ret.addElement(((DdSource)m_sources.elementAt(s)).getObject());

		// The dragged plate was removed from m_plates or is a fresh source copy, so it is not
		// drawn twice.
		for (int p=0; p<m_plates.size(); p++)
			ret.addElement(((DdPlate)m_plates.elementAt(p)).getObject());

		// Dragging plate must be rendered after all others
		if (m_dragPlate != null)
			ret.addElement(m_dragPlate.getObject());

		return (ret);
	}


	// Returns true if every cell holds a plate
	public boolean isFull()
	{
		return (m_plates.size() >= m_cells.size());
	}


    	public synchronized boolean mouseDown(Event evt, int x, int y)
	{
		// Get a plate from the source
		m_dragPlate = null;
		boolean valid = false;
		Point pt = new Point(x, y);
		// A source plate is only taken while an empty cell remains.
		if (m_plates.size() < m_cells.size())
		{
			for (int s=0; s<m_sources.size(); s++)
			{
				DdSource src = (DdSource)m_sources.elementAt(s);
				if (src.contains(pt))
					m_dragPlate = src.getPlate();
			}
		}

		// Now check cells (static cells override source)
		for (int c=0; c<m_cells.size(); c++)
		{
			DdArea cell = (DdArea)m_cells.elementAt(c);
			if (cell.contains(pt))
			{
				valid = true;
				// Plate c sits at index c of m_plates by the ordering invariant. Hitting an empty
				// cell nulls m_dragPlate even if a source matched; valid is true only for cell
				// hits.
				m_dragPlate = cell.getPlate();
				if (m_dragPlate != null)
					m_plates.removeElementAt(c);
			}
		}

		// Place the plate at position of the mouse cursor
		if (m_dragPlate != null)
		{
			// Keeps the grab offset so the plate does not jump to the cursor; height TW_HI lifts it
			// while dragged.
			m_dpx = m_dragPlate.getPos().x - x;
			m_dpy = m_dragPlate.getPos().y - y;
			m_dragPlate.setPos( m_dragPlate.getPos().x, LabApplet.TW_HI, m_dragPlate.getPos().y );
		}

		return (valid);
	}


	// If a plate is being dragged around, drops it into the cell under the mouse
	public synchronized boolean mouseUp(Event evt, int x, int y)
	{
		boolean valid = false;

		if (m_dragPlate != null)
		{
			Point pt = new Point(x, y);
			int c, p;

			// Drop the new plate into the correct cell
			Vector plates = new Vector();
			int pCount = m_plates.size();
			p = 0;
			for (c=0; c<m_cells.size(); c++)
			{
				DdArea cell = (DdArea)m_cells.elementAt(c);
				if (cell.contains(pt))
				{
					// Put this plate into the dest cell
					if (c > pCount)
						cell = (DdArea)m_cells.elementAt(pCount);

					m_dragPlate.setDest(cell);
					cell.setPlate(m_dragPlate);
					plates.addElement(m_dragPlate);
					valid = true;
				}
				else
				{
					// Move each existing plate into its correct position
					if (p < pCount)
					{
						DdPlate plate = (DdPlate)m_plates.elementAt(p++);
						plate.setDest(cell);
						cell.setPlate(plate);
						plates.addElement(plate);
					}
					else
						cell.clearPlate();
				}

			}

			m_dragPlate = null;
			m_plates.removeAllElements();
			m_plates = plates;
		}

		return (valid);
   }


	// If a plate is being dragged around, places it at the mouse position and shuffles the
	// rest of the plates.
	public synchronized boolean mouseDrag(Event evt, int x, int y)
	{
		boolean valid = false;
		Point pt = new Point(x, y);

		if (m_dragPlate != null)
		{
			// Previews the drop: plates from the hovered cell onward are sent one cell further,
			// leaving it open. While dragging, m_plates has at least one element fewer than
			// m_cells.
			int p, c=0;
			for (p=0; p<m_plates.size(); p++)
			{
				DdPlate plate = (DdPlate)m_plates.elementAt(p);
				DdArea cell = (DdArea)m_cells.elementAt(c);

				// If the drag point is in this cell, dest next plate there instead
				if (cell.contains(pt))
				{
					cell = (DdArea)m_cells.elementAt(++c);
					valid = true;
				}

				plate.setDest(cell);
				c++;
			}

			x += m_dpx;
			y += m_dpy;
			m_dragPlate.setPos( x, LabApplet.TW_HI, y );
		}

		return (valid);
	}


	// Returns the plates placed in the cells
	public Vector getPlates()
	{
		return (m_plates);
	}

}
