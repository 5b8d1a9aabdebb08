/*
 * Tests DdComponent's plate rules through its mouse handlers alone: a source keeps handing out a
 * fresh plate, a drop on a filled cell pushes the plates after it along, a drop lands in the first
 * free cell, a plate picked from a cell and dropped away from the table is removed, and a full
 * table refuses more.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.calronor.engine.sumeamesh;
import com.calronor.engine.sumeaobject;

import java.awt.Point;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The plate rules: two sources at x = -100000 and 100000, three cells 20000 apart along x.
 */
public class DdComponentTest
{
	private DdComponent ddc;

	@BeforeEach
	void lay()
	{
		Vector sources = new Vector();
		sources.addElement(new DdSource(new Hexagon(-100000, 0, 7000), plate("abcdef")));
		sources.addElement(new DdSource(new Hexagon(100000, 0, 7000), plate("fabcde")));
		Vector cells = new Vector();
		for (int c=0; c<3; c++)
			cells.addElement(new DdArea(new Hexagon(c*20000, 0, 7000)));
		ddc = new DdComponent(sources, cells);
	}

	private static DdPlate plate(String dna)
	{
		// A mesh with no points and room for a single eight-int polygon record.
		sumeamesh mesh = new sumeamesh(0, 0, new float[3], new int[8]);
		return new DdPlate(new sumeaobject(mesh, dna), dna);
	}

	// takes a plate at x and drops it at x2; true for a valid drop
	private boolean move(int x, int x2)
	{
		// No event object is passed; the handlers work from the coordinates alone.
		ddc.mouseDown(null, x, 0);
		ddc.mouseDrag(null, x2, 0);
		return ddc.mouseUp(null, x2, 0);
	}

	private String dnas()
	{
		String s = "";
		for (Object p : ddc.getPlates())
			s += ((DdPlate)p).getDNA().charAt(0);
		return s;
	}

	// where each plate settles
	private String places()
	{
		String s = "";
		// Forty animation steps give each plate time to settle; dividing x by 20000 turns its
		// position into a cell index.
		for (int i=0; i<40; i++)
			ddc.movePlates();
		for (Object p : ddc.getPlates())
			s += ((DdPlate)p).getPos().x/20000;
		return s;
	}

	@Test
	void aSourceNeverEmpties()
	{
		assertTrue(move(-100000, 0));
		assertTrue(move(-100000, 20000));
		assertEquals("aa", dnas());
		// Both plates came from the same source, yet they are separate objects.
		assertNotSame(ddc.getPlates().elementAt(0), ddc.getPlates().elementAt(1));
		// Four objects after two drops from two sources.
		assertEquals(4, ddc.getObjects().size());
	}

	@Test
	void aDropOnAFilledCellShiftsTheRestOn()
	{
		// f goes into cell 0 first; the a dropped there takes cell 0 and pushes f on to cell 1,
		// giving "af" and places "01".
		move(100000, 0);
		assertTrue(move(-100000, 0));
		assertEquals("af", dnas());
		assertEquals("01", places());
	}

	@Test
	void aDropPastTheFirstEmptyCellFillsIt()
	{
		// Dropped on cell 2 with all cells empty, the plate settles in cell 0.
		assertTrue(move(100000, 40000));
		assertEquals("0", places());
	}

	@Test
	void aPlatePickedFromACellAndDroppedOutsideIsGone()
	{
		move(-100000, 0);
		move(100000, 20000);
		// Picks a up from cell 0; the release at z 50000 lies outside every cell, so mouseUp
		// reports false and f closes the gap to cell 0.
		assertTrue(ddc.mouseDown(null, 0, 0));
		assertFalse(ddc.mouseUp(null, 0, 50000));
		assertEquals("f", dnas());
		assertEquals("0", places());
	}

	@Test
	void aFullTableTakesNoMorePlates()
	{
		for (int c=0; c<3; c++)
			move(-100000, c*20000);
		assertTrue(ddc.isFull());
		// A fourth plate is refused and the three a plates stay.
		assertFalse(move(100000, 0));
		assertEquals("aaa", dnas());
	}
}
