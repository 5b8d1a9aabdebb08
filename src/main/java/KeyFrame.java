/**
 * One key of a motion: the channel values at frame step, and how the curve passes through it.
 */
public class KeyFrame
{
	public int step;
	public float[] data;

	// tension, continuity and bias of the spline at this key
	public float tens = 0;
	public float cont = 0;
	public float bias = 0;

	// the curve comes into this key in a straight line
	public boolean linear = false;

	public KeyFrame(float[] data, int step)
	{
		this.data = data;
		this.step = step;
	}

	public void printMe()
	{
		String s = "key " + step + ":";
		for (int i=0; i<data.length; i++)
			s += " " + data[i];
		System.out.println(s + " tcb " + tens + " " + cont + " " + bias + (linear ? " linear" : ""));
	}
}
