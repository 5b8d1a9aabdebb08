/**
 * Builds a procedural texture from a gene array: each gene value indexes one of the eight-entry
 * tables below to pick scale, turbulence, color and blend weight for three noise layers, which are
 * colorized, combined and returned as packed RGB. filter then fades an image radially toward
 * black. Every dna entry used must be in 0..7.
 */
public class SkinGen {
   private int layer_colors[] = { 0xa0a0a0, 0x804060, 0xc08020, 0x90d030, 0x406070, 0xa98765, 0x346790, 0xaabbcc };
   private float layer_blend[] = { 0.1f, 0.3f, 0.3f, 0.5f, 0.6f, 0.7f, 0.9f, 1.0f };
   private float layer1_scales[] = { 0.98f, 0.9f, 0.8f, 0.7f, 0.6f, 0.5f, 0.4f, 0.3f };
   private float layer2_scales[] = { 0.9f, 0.85f, 0.8f, 0.75f, 0.7f, 0.65f, 0.6f, 0.55f };
   private float layer3_scalesX[] = { 2.0f, 0.6f, 1.2f, 0.7f, 0.9f, 0.1f, 0.8f, 1.5f };
   private float layer3_scalesY[] = { 1.6f, 1.6f, 1.2f, 1.0f, 0.2f, 0.6f, 0.8f, 0.25f };
   private int layer1_turb[] = { 0, 0, 1, 1, 2, 2, 3, 3 };
   private int layer2_turb[] = { 0, 1, 2, 3, 4, 5, 6, 7 };
   private int layer3_turb[] = { 1, 2, 4, 6, 8, 10, 12, 14 };
   
   // tekee chromosomeista kuvan
   public int[] generate(int dna[], int xres, int yres) {
      TextureToolKit tk = new TextureToolKit();
      int layer[][] = new int[3][];
      // generate layer1
      
      float s = layer1_scales[dna[DNA.LAYER1SCALE]];
      int t = layer1_turb[dna[DNA.LAYER1TURBULENCE]];
      int a[] = null;
      
   
      // A turbulence of 0 falls back to plain noise; for layer 1, gene values 0 and 1 both map to
      // 0.
      if(t > 0) {
         a = tk.gen_turbulence(s, s, t, xres, yres);
      } else {
         a = tk.gen_noise(s, s, xres, yres);
      }
      
      layer[0] = tk.colorize(a, layer_colors[dna[DNA.LAYER1COLOR]]);
      
      // generate layer2
      
      s = layer2_scales[dna[DNA.LAYER2SCALE]];
      t = layer2_turb[dna[DNA.LAYER2TURBULENCE]];
      a = null;
      
      if(t > 0) {
         a = tk.gen_turbulence(s, s, t, xres, yres);
      } else {
         a = tk.gen_noise(s, s, xres, yres);
      }

      layer[1] = tk.colorize(a, layer_colors[dna[DNA.LAYER2COLOR]]);
      
      // generate layer3
      
      a = null;
      
      // Layer 3 always uses turbulence, since its table holds no zero, and takes separate x and y
      // scales.
      a = tk.gen_turbulence(layer3_scalesX[dna[DNA.LAYER3SCALEX]], 
         layer3_scalesY[dna[DNA.LAYER3SCALEY]], layer3_turb[dna[DNA.LAYER3TURBULENCE]], xres, yres);

      layer[2] = tk.colorize(a, layer_colors[dna[DNA.LAYER3COLOR]]);
      layer[2] = tk.pow(layer[2]);
      
      // blend layers
      
      int col[] = tk.mul(layer[0], layer[1], layer_blend[dna[DNA.LAYER2BLEND]]); // layer1*layer2
      col = tk.mul(col, layer[2], layer_blend[dna[DNA.LAYER3BLEND]]); // col*layer3
      
      return col;
      
   }
   
   /**
    * Fades pixels to black outside a radius of limit*center_x, reaching zero at center_x; e.g.
    * with xres 256 and limit 0.5, a pixel 96 away gets 1-(96-64)/64 = 0.5. The x radius is used
    * for both axes, and results keep only the RGB bits, dropping any alpha.
    */
   public void filter(int pix[], int xres, int yres, float limit) {
      int pix2[] = new int[xres*yres];
      int x,y, c1, c2, c3;
      float d;
      int center_x = xres/2;
      int center_y = yres/2;
      int i = 0;
      float pos;
      
      for(y = 0; y < yres; y++) {
         for(x = 0; x < xres; x++) {
            d = (float)Math.sqrt((x-center_x)*(x-center_x)+
            (y-center_y)*(y-center_y));
            
            pos = 1.0f;
            if(d > limit*center_x)
               pos = 1.0f - ((d-(limit*center_x)) / 
                  (center_x - (limit*center_x)));
            if(pos < 0.0f)
               pos = 0.0f;
            
            c1 = (pix[i] & 0xff0000) >> 16;
            c2 = (pix[i] & 0xff00) >> 8;
            c3 = (pix[i] & 0xff);
            pix2[i++] = ((int)(c1*pos)<<16) + ((int)(c2*pos)<<8) + (int)(c3*pos);
            
         }
      }
      
      // Copies back into pix so the result is written in place.
      for(i=0;i<pix.length;i++)
         pix[i] = pix2[i];
   }
   
}
