/**
 * Measures the time between samples.
 */
public class U_Timer
{
	private long last;

	public U_Timer()
	{
		last = System.nanoTime();
	}

	// seconds since the previous sample, or since the timer was made
	public float sample()
	{
		long now = System.nanoTime();
		float dt = (now - last) / 1000000000.0f;
		last = now;
		return dt;
	}
}
