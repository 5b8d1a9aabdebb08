/**
 * Generates 2D Perlin noise.
 */
public class NoiseGen {
	
	private static int TABLE_SIZE = 256;
	private static int TABLE_MASK = TABLE_SIZE-1;
	/**
	 * Adding this offset keeps inputs above -4096 positive, so the int cast in noise() truncates
	 * the same way floor would.
	 */
	private static int OFFSET = 4096;
	private static int OFFSET_MASK = OFFSET-1;
	
	// gradient table
	private float gradients[][] = new float[ TABLE_SIZE + TABLE_SIZE + 2 ][2]; 
	// permutation table
	private int perm[] = new int[ TABLE_SIZE + TABLE_SIZE + 2 ];
	
	public NoiseGen()
	{
		init();
	}
	
	private float gradientDot(int i, float x, float y)
	{
		return (x * gradients[i][0] + y * gradients[i][1]); 
	}
	
	private float sCurve( float x )
	{
		return x*x*(3.0f - 2.0f*x);
	}
	
	private float lerp(float t, float a, float b)
	{
		return a+t*(b - a);
	}
	
	// 2D noise value at (x, y)
	public float noise(float x, float y)
	{
		int bx0,bx1,by0,by1;
		float rx0,rx1,ry0,ry1,sx;
		
		float tx = x + OFFSET;
		// The lattice cell is wrapped into 0..255, and rx0 is the fraction inside it; for example,
		// x=1.25 gives tx=4097.25, bx0=1, bx1=2, rx0=0.25, rx1=-0.75.
		bx0 = (int) tx & TABLE_MASK;
		bx1 = (bx0+1) & TABLE_MASK;
		rx0 = tx - (int)tx;
		rx1 = rx0-1.0f;
		
		float ty = y + OFFSET;
		by0 = (int) ty & TABLE_MASK;
		by1 = (by0+1) & TABLE_MASK;
		ry0 = ty - (int)ty;
		ry1 = ry0-1.0f;
		
		// i+by0 can reach 510, which stays in bounds because init() mirrors the permutation into
		// the upper half.
		int i = perm[bx0];
		int j = perm[bx1];
		int b00 = perm[i+by0];
		int b10 = perm[j+by0];
		int b01 = perm[i+by1];
		int b11 = perm[j+by1];
		
		sx = sCurve(rx0);
		
		// The four corner gradient dots are blended along x, then along y, with smoothed weights
		// (sCurve(0.5)=0.5).
		return lerp (sCurve(ry0),
				lerp (sx, gradientDot(b00, rx0, ry0), gradientDot(b10, rx1, ry0)),
				lerp (sx, gradientDot(b01, rx0, ry1), gradientDot(b11, rx1, ry1)));
	}
	
	
	
	private void normalizeGradient(int i)
	{
		float x,y;
		x = gradients[i][0];
		y = gradients[i][1];
		float s = (float) Math.sqrt(x*x + y*y);
		gradients[i][0] = x/s;
		gradients[i][1] = y/s;
	}
	
	
	// initializes the gradient and permutation tables
	public void init() {
		int i, j, k;
	        
	  for (i = 0 ; i < TABLE_SIZE ; i++) {
	       perm[i] = i;
	       // Each component is (rand%512-256)/256, a value in [-1,1), before scaling to unit
	       // length.
	       for (j = 0 ; j < 2 ; j++)
	           gradients[i][j] = (float)((rand() % (TABLE_SIZE + TABLE_SIZE)) - TABLE_SIZE) / TABLE_SIZE;
	           
	       	normalizeGradient(i);
	    }
	        
	    // Each slot from 255 down to 1 is swapped with a random slot in 0..255.
	    while (--i!=0) {
	        k = perm[i];
	        perm[i] = perm[j = rand() % TABLE_SIZE];
	        perm[j] = k;
	    }
	        
	    for (i = 0 ; i < TABLE_SIZE + 2 ; i++) {
	        perm[TABLE_SIZE + i] = perm[i];
	        for (j = 0 ; j < 2 ; j++)
	            gradients[TABLE_SIZE + i][j] = gradients[i][j];
	    }
	}

	/**
	 * The result is never negative, so the modulo results stay non-negative.
	 */
	private int rand() {
		return (int)( Math.random()*10000000 );
	}

}
