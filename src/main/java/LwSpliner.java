/**
 * Evaluates a motion at any frame: a Kochanek-Bartels (tension, continuity, bias) Hermite
 * spline through the keys, straight into keys marked linear.
 */
public class LwSpliner
{
	/**
	 * Each channel's value at frame: the first key's before it, the last key's after it.
	 */
	public float[] calcStep(Motion motion, float frame, int channels)
	{
		KeyFrame[] k = motion.keys;
		int n = motion.numKeys;
		float[] r = new float[channels];

		int i = 0;
		while (i<n-1 && k[i+1].step <= frame)
			i++;
		if (i==n-1 || frame <= k[0].step)
		{
			KeyFrame hold = (frame <= k[0].step) ? k[0] : k[n-1];
			System.arraycopy(hold.data, 0, r, 0, channels);
			return r;
		}

		KeyFrame k1 = k[i], k2 = k[i+1];
		KeyFrame k0 = (i>0) ? k[i-1] : k1;
		KeyFrame k3 = (i+2<n) ? k[i+2] : k2;
		float len = k2.step - k1.step;
		float s = (frame - k1.step) / len;

		if (k2.linear)
		{
			for (int c=0; c<channels; c++)
				r[c] = k1.data[c] + s*(k2.data[c] - k1.data[c]);
			return r;
		}

		// the tangents are scaled to this segment's length against the neighbouring one
		float adj1 = (i>0) ? 2*len/(k1.step - k0.step + len) : 1;
		float adj2 = (i+2<n) ? 2*len/(len + k3.step - k2.step) : 1;

		float a = (1-k1.tens)*(1+k1.cont)*(1+k1.bias)/2 * adj1;
		float b = (1-k1.tens)*(1-k1.cont)*(1-k1.bias)/2 * adj1;
		float c2 = (1-k2.tens)*(1-k2.cont)*(1+k2.bias)/2 * adj2;
		float d = (1-k2.tens)*(1+k2.cont)*(1-k2.bias)/2 * adj2;

		float s2 = s*s, s3 = s2*s;
		float h1 = 2*s3 - 3*s2 + 1;
		float h2 = -2*s3 + 3*s2;
		float h3 = s3 - 2*s2 + s;
		float h4 = s3 - s2;

		for (int c=0; c<channels; c++)
		{
			float p0 = k0.data[c], p1 = k1.data[c], p2 = k2.data[c], p3 = k3.data[c];
			float t1 = a*(p1 - p0) + b*(p2 - p1);
			float t2 = c2*(p2 - p1) + d*(p3 - p2);
			r[c] = h1*p1 + h2*p2 + h3*t1 + h4*t2;
		}
		return r;
	}
}
