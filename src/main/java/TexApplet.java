/*
 * Applet that generates one random skin texture and shows it. start fills 42 genes with values
 * 0..7, has SkinGen build a 256x256 pixel array, and luo turns it into an opaque Image that paint
 * draws at the top-left corner. A mirror-blending helper, loop, is also defined.
 */
import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.MemoryImageSource;

public class TexApplet extends Applet
{
   private Image img;
   
   public void start() {
      int s;
      
      // Each gene is masked to 0..7 because SkinGen's tables have eight entries.
      int[] dna = new int[42];
      
      for(int i=0;i<dna.length;i++)
         dna[i] = rand() & 7;
      
      SkinGen skingen = new SkinGen();

      s = 256;
      int pixels[] = skingen.generate(dna, s, s);
            
      img = luo(pixels);
   }
   
   public void paint(Graphics g) {
      g.drawImage(img, 0, 0, this);
   }
   
   /**
    * Sets every pixel's alpha to opaque in place and assumes a 256x256 array, matching s in start.
    */
   public Image luo(int pix[]) {
      for(int i=0; i < pix.length; i++) {
         pix[i] |= 0xff000000; 
      }
      
      return createImage(new MemoryImageSource(256, 256, pix, 0, 256));
  }
   
   private int rand() {
      return (int)(Math.random() * 32768);
   }
   
   // blends the image with its mirror images over a 48 pixel band so it tiles
   private int[] loop(int pix[], int xres, int yres) {
      int x, y, i, k, c1, c2, c3, n, n2;
      float pos, lim_x, lim_y;
      int d;
		lim_x = xres-48.0f;

		lim_y = yres-48.0f;
      
      pos = 0;
		i = 0;
		int pix2[] = new int[xres*yres];
      int pix3[] = new int[xres*yres];

      // Horizontal pass: pos is 0 up to lim_x, so pixels take the horizontally mirrored pixel,
      // then rise toward the original at the right edge; with xres 256, x=232 gives pos 24/48 =
      // 0.5.
      for(y=0;y<yres;y++) {
         i = xres*y;
         for(x=0;x<xres;x++) {
            c1 = (pix[i] & 0xff0000) >> 16;
				c2 = (pix[i] & 0xff00) >> 8;
				c3 = (pix[i] & 0xff);
            k = xres*y + xres-x-1;
            n = (pix[k] & 0xff0000) >> 16;
				n2 = (pix[k] & 0xff00) >> 8;
				d = (pix[k] & 0xff);
         
            if(x > lim_x)
               pos = (x-lim_x) / (xres-lim_x);
				else pos = 0;
            pix2[i++] = ((int)(pos*c1+(1f-pos)*n)<<16)+((int)(pos*c2+(1f-pos)*n2)<<8)
				+(int)(pos*c3+(1f-pos)*d);
         }
      }
         
      i=0;
      
      // The vertical pass does the same on pix2 with rows mirrored; k starts at the mirrored row's
      // first pixel and advances with x.
      for(y=0;y<yres;y++) {
         i = xres*y;
         k = yres-y-1;
         k *= xres;
         for(x=0;x<xres;x++) {
            c1 = (pix2[i] & 0xff0000) >> 16;
				c2 = (pix2[i] & 0xff00) >> 8;
				c3 = (pix2[i] & 0xff);
            n = (pix2[k] & 0xff0000) >> 16;
				n2 = (pix2[k] & 0xff00) >> 8;
				d = (pix2[k] & 0xff);
         
            if(y > lim_y)
               pos = (y-lim_y) / (yres-lim_y);
				else pos = 0;
            pix3[i++] = ((int)(pos*c1+(1f-pos)*n)<<16)+((int)(pos*c2+(1f-pos)*n2)<<8)
				+(int)(pos*c3+(1f-pos)*d);
            k++;
         }
      }

      return pix3;
   }
}
