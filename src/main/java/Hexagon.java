/*
 * Builds a regular hexagon of the given radius around the origin, with corners every 60 degrees
 * starting on the positive x axis, then moves it to centre (x,y).
 */
import java.awt.Polygon;

public class Hexagon extends Polygon {
	private static final float sc60=0.866025403784438646763723170754671f; //sin(60)Degrees
	public int x,y;
	public Hexagon(int x, int y, int radius) {
		addPoint(radius,0);
		// The int casts truncate toward zero, so radius 10 gives the corner (5,8) rather than
		// (5,8.66).
		addPoint((int)(0.5f*radius),(int)(sc60*radius));
		addPoint((int)-(0.5f*radius),(int)(sc60*radius));
		addPoint(-radius,0);
		addPoint((int)-(0.5f*radius),(int)-(sc60*radius));
		addPoint((int)(0.5f*radius),(int)-(sc60*radius));
		translate(x,y);
		this.x=x;
		this.y=y;
	}
}
