/**
 * Builds and combines procedural textures as arrays of packed 0xRRGGBB ints, one per pixel in row
 * order. gen_noise and gen_turbulence sample the NoiseGen field into gray images, re-initialising
 * it on each call. mul, blend and pow turn such arrays into new ones channel by channel, and
 * colorize tints one through lookup tables. The arrays given to mul and blend must be at least as
 * long as the first one, since both index the second array by the first one's length.
 */
public class TextureToolKit {

	private NoiseGen noise = new NoiseGen();

	public  int[] gen_noise(float xs, float ys, int width,int height){

		int[] temp = new int[width*height];

		// Sample coordinates are x/fw and y/fh, so a row runs from 0 up to 1/xs across the image;
		// for example, xs=0.25 spans 0 to 4 noise units.
		float fw = width * xs;
		float fh = height* ys;

		noise.init();

		int j = 0;
		for(int y = 0;y<height;y++){

			for(int x = 0;x<width;x++){				
		
				// (n+1)/2*255 maps n=-1 to 0, n=0 to 127 and n=1 to 255.
				int t = (int)(((noise.noise( x/fw,y/fh)+1f)/2f)*255f);
				
				// The same byte goes into blue, green and red, giving gray; t=127 gives 0x7F7F7F.
				temp[j] = t + (t<<8)+ (t<<16);
				j++;
			}
		}

		return temp;


	}

	public int[] gen_turbulence(float xs, float ys, int iterations, int width, int height) {
		int[] temp = new int[ width * height];

		float fw = width * xs;
		float fh = height* ys;

		int j = 0;
		noise.init();

		for(int i = 0; i < height; ++i) {
			for(int k = 0; k < width; ++k) {

				// Clamped to 255, since the turbulence sum can pass 1 and the shifted byte would
				// spill into the next channel.
				int t = (int) (turbulence(k / fw, i / fh, iterations)*255f);
				if (t > 255) t = 255;
				temp[j] = t + (t<<8)+ (t<<16);
				j++;
			}
		}
		return temp;

	}

	private float turbulence(float x, float y, int iterations) {
		float v = 0f;

		float xyPeriod = 1; 
		float persistence = 1f;

		// Each pass doubles the frequency and halves the weight; iterations=3 samples at periods
		// 1, 2 and 4 with weights 1, 0.5 and 0.25. An iteration count of zero or less returns 0.
		while(iterations-- > 0) {

			v = v + Math.abs(noise.noise(xyPeriod * x, xyPeriod * y) * persistence);
			xyPeriod *= 2;
			persistence *= 0.5;
		}

		return v;
	}


	public int[]  mul(int[] t1,  int[] t2,  float amount){


		int[] temp = new int[t1.length];

		for(int i = 0;i<temp.length;i++){

			float red1= (float) ((t1[i]&0xff0000)>>16)/255f;
			float grn1= (float) ((t1[i]&0xff00)>>8)/255f;
			float blu1 =(float) ((t1[i]&0xff))/255f;

			float red2= (float) ((t2[i]&0xff0000)>>16)/255f;
			float grn2= (float) ((t2[i]&0xff00)>>8)/255f;
			float blu2 =(float) ((t2[i]&0xff))/255f;

			// amount is not used; fixed weighting
			red1= (red1*1.5f +0.5f)  ;
			grn1= (grn1*1.5f +0.5f)  ;
			blu1= (blu1*1.5f +0.5f)  ;

			float rr =  red1* red2;
			float gg = grn1* grn2;
			float bb = blu1* blu2;

			if (rr < 0.0f)rr = 0.0f;
			if (rr > 1.0f)rr = 1.0f;

			if (gg< 0.0f)gg = 0.0f;
			if (gg> 1.0f)gg = 1.0f;

			if (bb < 0.0f)bb = 0.0f;
			if (bb > 1.0f)bb = 1.0f;

			temp[i] =(((int)(255f * rr))<<16)+ (((int)(255f * gg))<<8)+ ((int)(255f * bb)) ;

		}

		return temp;
	}

	public int[]  blend(int[] t1,  int[] t2,  float amount){

		int[] temp = new int[t1.length];

		for(int i = 0;i<temp.length;i++){

			float red1= (float) ((t1[i]&0xff0000)>>16)/255f;
			float grn1= (float) ((t1[i]&0xff00)>>8)/255f;
			float blu1 =(float) ((t1[i]&0xff))/255f;

			float red2= (float) ((t2[i]&0xff0000)>>16)/255f;
			float grn2= (float) ((t2[i]&0xff00)>>8)/255f;
			float blu2 =(float) ((t2[i]&0xff))/255f;

			// amount is not used; fixed weighting
			red1= (red1*0.5f +0.5f)  ;
			grn1= (grn1*0.5f +0.5f)  ;
			blu1= (blu1*0.5f +0.5f)  ;

			float rr =  red1* red2;
			float gg = grn1* grn2;
			float bb = blu1* blu2;

			if (rr < 0.0f)rr = 0.0f;
			if (rr > 1.0f)rr = 1.0f;

			if (gg< 0.0f)gg = 0.0f;
			if (gg> 1.0f)gg = 1.0f;

			if (bb < 0.0f)bb = 0.0f;
			if (bb > 1.0f)bb = 1.0f;

			temp[i] =(((int)(255f * rr))<<16)+ (((int)(255f * gg))<<8)+ ((int)(255f * bb)) ;

		}

		return temp;
	}

	public int[] pow(int[] t1){


		int[] temp = new int[t1.length];

		for(int i = 0;i<temp.length;i++){

			float red1= (float) ((t1[i]&0xff0000)>>16)/255f;
			float grn1= (float) ((t1[i]&0xff00)>>8)/255f;
			float blu1 =(float) ((t1[i]&0xff))/255f;



			// Inverts, then squares: 0.5 becomes 0.25 (63) and 0 becomes 255. The result stays
			// within 0..1, so no clamp is needed.
			float rr =  (1-red1) *(1-red1) ;
			float gg = (1-grn1)* (1-grn1);
			float bb = (1-blu1)* (1-blu1);

			temp[i] =(((int)(255f * rr))<<16)+ (((int)(255f * gg))<<8)+ ((int)(255f * bb)) ;

		}

		return temp;
	}


	public int[] colorize( int[] t1, int rgb){

		int rf = (rgb&0xff0000)>>16;
		int gf = (rgb&0xff00)>>8;
		int bf=(rgb&0xff);

		// A channel of 127 in rgb leaves that channel unchanged; for example, rf=64 and i=200 give
		// 12800/127=100, and 254 roughly doubles it up to the 255 cap.
		int factor = 127;

		// Tables hold pre-shifted values, so each pixel costs three lookups and two adds.
		int[] red = new int[256];
		int[] grn = new int[256];
		int[] blu = new int[256];

		for(int i = 0; i<256;i++){

			int r = (i* rf)/factor;
			if (r>255)r = 255;
			red[i] = r<<16;

			int g = (i* gf)/factor;
			if (g>255)g = 255;
			grn[i] = g<<8;
			int b = (i* bf)/factor;
			if (b>255)b = 255;
			blu[i] = b;

		}

		int[] temp = new int[t1.length];

		for(int i = 0; i<temp.length;i++){

			int r = (t1[i]&0xff0000)>>16;

			int g=(t1[i]&0xff00)>>8;

			int b=(t1[i]&0xff);

			temp[i] = (red[r]+ grn[g] + blu[b]);

		}

		return temp;

	}

}
