/*
 * Software triangle rasterizer that draws into three screen-sized int arrays: a packed RGB colour
 * buffer, a per-pixel light buffer and a depth buffer. It then merges colour with light into an
 * AWT image. init must run first to size the buffers and build the lookup tables, after which
 * textures and environment maps are packed into 256x256 pages. A frame runs preRender to clear
 * buffers and empty the translucent queue, renderPolygons to draw opaque triangles and queue
 * translucent ones, postRender to draw that queue, and rasterize to light the pixels and publish
 * the image. Per-edge interpolation state lives in instance fields that renderPolygons sets and
 * the span drawers advance row by row.
 */
package com.calronor.engine;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

/**
 * Colour pixels are stored as 0x00RRGGBB. Light pixels are stored as R<<24 | G<<16 | B<<8, where
 * 128 per channel means unchanged and 255 means full white. Depth is stored as z * 1024 in every
 * texture mode.
 */
public class sumearenderZ24B implements sumearender
{
  /**
   * Screen width and height in pixels; every buffer is x * y ints in row-major order, so pixel
   * (col, row) sits at row * x + col.
   */
  private int x, y;

  /**
   * Image source built over the color array; rasterize calls newPixels on it to publish the
   * finished frame.
   */
  private MemoryImageSource memi;
  private Image screenImage;

  /**
   * Colour buffer: holds unlit 0x00RRGGBB values while drawing and is overwritten in place by
   * rasterize with the lit result.
   */
  private int[] color;
  /**
   * Light buffer, one packed R, G, B light level per pixel in bits 24-31, 16-23 and 8-15;
   * 0x80808000 is neutral.
   */
  private int[] shade;
  /**
   * Depth buffer; smaller is nearer, a pixel is written only when its depth is strictly less, and
   * Integer.MAX_VALUE marks an empty pixel.
   */
  private int[] zbuffer;

  /**
   * Texture pages of 65536 texels (256x256). Slots 0-255 hold full 256 textures, 256-511 pages of
   * four 128 textures, 512-767 pages of sixteen 64 textures, and 768-1023 pages of sixty-four 32
   * textures.
   */
  private int[][] textures;
  /**
   * Environment maps, each a 256x256 page stored in light format.
   */
  private int[][] envmaps;

  /**
   * Page and environment map of the triangle being drawn; renderPolygons and renderTp set them
   * before calling a span drawer.
   */
  private int[] texture, envmap;

  /**
   * Light lookup tables of 256 light levels times 256 channel values; each returns the lit channel
   * already shifted into its RGB position.
   */
  private int[] cRed, cGrn, cBlu;

  /**
   * Translucent blend tables: 32 opacity levels, each mapping a 12-bit index made of two 6-bit
   * channel values to their blend, pre-shifted to one of four byte positions.
   */
  private int[][] tpAlp, tpRed, tpGrn, tpBlu;
  /**
   * Rows of the tp tables chosen for the translucent triangle being drawn.
   */
  private int[] tAlp, tRed, tGrn, tBlu;
  /**
   * Additive saturation tables: a 9-bit channel sum, with bit 0 ignored, is clamped to 255 and
   * shifted to a byte position.
   */
  private int[] taAlp, taRed, taGrn, taBlu;
  
  /**
   * Count of textures appended at each size; for the smaller sizes the count also picks the page
   * and cell for the next one.
   */
  private int numTex32 = 0, numTex64 = 0, numTex128 = 0, numTex256 = 0;
  private int numEnv = 0;

  /**
   * Values on the left edge at the current row and their per-row increments: s and t for
   * environment or light, u and v for texture, z for depth. The span drawers read and advance
   * them. polyuadd, polyvadd and polyzadd are the per-pixel gradients of u/z, v/z and 1/z for
   * perspective triangles.
   */
  private float sleft, tleft, uleft, vleft, zleft, izleft,
                sleftadd, tleftadd,  uleftadd, vleftadd, zleftadd, izleftadd,
                polyuadd, polyvadd, polyzadd;
  /**
   * Component passed to init, which also created the screen image from it.
   */
  private Component vc;
  /**
   * Surface table indexed by triangles[tr + 3]; supplies the light scales spcMF and spcMG and the
   * translucency trn.
   */
  private sumeasurface[] surfaces;
  /**
   * Queued translucent triangle data, 15 floats each: three corners as x, y, z, then the three u
   * values and the three v values; tp is the next free float.
   */
  private float[] tpBuf;
  private int tp;
  /**
   * Four ints per queued triangle: its tpBuf offset, flag word, light value and translucency; tpo
   * is the next free int. Both counters are reset only in preRender.
   */
  private int[] tpOfs;
  private int tpo;

  /**
   * Sizes all buffers for an h by v screen and builds every lookup table; tps is how many
   * translucent triangles may be queued per frame. Must precede any other call, since every array
   * starts null.
   */
  public void init(int h, int v, int tps, Component c)
  {
    this.x = h;
    this.y = v;

    color      = new int[x * y];
    shade      = new int[x * y];
    zbuffer    = new int[x * y];

    // 24-bit model with red, green and blue masks and no alpha, so the top byte of a pixel plays
    // no part when the image is produced.
    DirectColorModel cm = new DirectColorModel(24, 0xff0000, 0xff00, 0xff);
    memi = new MemoryImageSource(x, y, cm, color, 0, x);
   
    // Animated, full-buffer mode lets the same image be refreshed every frame through newPixels
    // instead of being rebuilt.
    memi.setAnimated(true);
    memi.setFullBufferUpdates(true);
    screenImage = c.createImage(memi);
    
    // Shading lookup: index is (shade level << 8) | channel value
    cRed = new int[65536];
    cGrn = new int[65536];
    cBlu = new int[65536];

    int ci = 0;
    for (int s = 0; s < 256; s++)
    {
      for (int i0 = 0; i0 < 256; i0++)
      {
        int i3;
        
        // Levels up to 128 scale the channel down, with 128 leaving it unchanged; above 128 the
        // channel moves toward 255, reaching it at level 255. Example: level 64 turns 200 into
        // 100, and level 192 turns 100 into 100 + 155*64/127 = 178.
        if (s <= 128)
          i3 = (i0 * s) / 128;
        else
          i3 = i0 + ((255 - i0) * (s - 128)) / 127;

        cRed[ci] = i3 << 16;
        cGrn[ci] = i3 << 8;
        // Subtracting 0x1000000 sets bits 24-31 of every blue entry, so each lit pixel carries
        // 0xFF in its top byte, which the colour model ignores.
        cBlu[ci++] = i3 - 0x1000000;
      }
    }

    tpAlp = new int[32][4096];
    tpRed = new int[32][4096];
    tpGrn = new int[32][4096];
    tpBlu = new int[32][4096];

    // Entry p = (m/4)*64 + f/4 holds f blended toward m by i/31, so level 0 gives f and level 31
    // gives m. Example: level 16, m = 200, f = 100 gives (100*16)/31 + 100 = 151.
    for (int i = 0; i < 32; i++)
    {
      int p = 0;
      for (int m = 0; m < 256; m += 4)
      {
        for (int f = 0; f < 256; f += 4)
        {
          int c0 = (m - f) * i / 31 + f;

          tpAlp[i][p] = c0 << 24;
          tpRed[i][p] = c0 << 16;
          tpGrn[i][p] = c0 << 8;
          tpBlu[i][p++] = c0;
        }
      }
    }
    
    taAlp = new int[512];
    taRed = new int[512];
    taGrn = new int[512];
    taBlu = new int[512];
    
    // The index is a channel sum of up to nine bits. Bit 0 is masked off because it holds the
    // carry of the channel below, and sums above 255 clamp to 255. Example: 200 + 100 = 300 gives
    // 255.
    for (int i = 0; i < 512; i++)
    {
      // This local x shadows the width field only inside this loop.
      int x = i & 510;
      if (x > 255) x = 255;
      
      taAlp[i] = x << 24;
      taRed[i] = x << 16;
      taGrn[i] = x << 8;
      taBlu[i] = x;
    }

    // Queue capacity is tps triangles at four ints and fifteen floats each; queuing more than tps
    // between preRender calls indexes past these arrays.
    tpOfs = new int[tps * 4];
    tpBuf = new float[tps * 15];

    textures = new int[1024][];
    envmaps = new int[256][];

   
    vc = c;
  }

  /**
   * Fills the colour buffer with one colour, top byte dropped, and resets light to neutral and
   * depth to empty.
   */
  public void clearBuffers(int color)
  {
    int l = x * y;

    clearCBuffer(l, color);
    clearSBuffer(l);
    clearZBuffer(l);
  }

  /**
   * Copies a prepared background into the colour buffer. texture.length must not exceed x * y; if
   * it is shorter, the rest of the colour buffer keeps its old values. Light and depth are reset
   * as in the other overload.
   */
  public void clearBuffers(int[] texture)
  {
      System.arraycopy(texture, 0, color, 0, texture.length);

      int l = x * y;
      clearSBuffer(l);
      clearZBuffer(l);
  }

  private void clearCBuffer(int l, int color)
  {
    // The parameter shadows the field; this.color is the buffer being filled.
    color = int2tex(color);

    for (int i = 0; i < l; i++)
      this.color[i] = color;
  }

  private void clearSBuffer(int l)
  {
    // 0x80808000 puts level 128 in each light channel, which the lookup tables map to the
    // unchanged colour.
    for (int i2 = 0; i2 < l; i2++)
      shade[i2] = 0x80808000;
  }

  private void clearZBuffer(int l)
  {
    for (int i = 0; i < l; i++)
      zbuffer[i] = Integer.MAX_VALUE;
  }

  /**
   * Applies each pixel's light to its colour through the lookup tables, writes the result back
   * into the colour buffer and publishes it. The buffer then holds lit pixels, so running this
   * again without redrawing lights them twice.
   */
  public Image rasterize()
  {
    int l = x * y;

    // Unrolled eight pixels per pass with no remainder loop, so x * y must be a multiple of eight
    // or the last pass reads past the buffers.
    for (int s = 0; s < l;)
    {
      int r = color[s];
      int i = shade[s];
      // Merges colour red and blue (bits 16-23, 0-7) with light red and blue (bits 24-31, 8-15),
      // giving light R, colour R, light B, colour B from high byte to low. h >>> 16 and h & 0xffff
      // are then the level<<8 | value indices for red and blue.
      int h = (r & 0xff00ff) + (i & ~0xff00ff);
      
      // Green builds its index the same way from colour bits 8-15 and light bits 16-23. Example:
      // colour 0x00C86432 under neutral light 0x80808000 uses level 128 for every channel and
      // comes back with the same RGB.
      color[s++] = cRed[h >>> 16] | cGrn[((r & 0xff00) | (i & 0xff0000)) >> 8] | cBlu[h & 0xffff];

      r = color[s];
      i = shade[s];
      h = (r & 0xff00ff) + (i & ~0xff00ff);
      
      color[s++] = cRed[h >>> 16] | cGrn[((r & 0xff00) | (i & 0xff0000)) >> 8] | cBlu[h & 0xffff];

      r = color[s];
      i = shade[s];
      h = (r & 0xff00ff) + (i & ~0xff00ff);
      
      color[s++] = cRed[h >>> 16] | cGrn[((r & 0xff00) | (i & 0xff0000)) >> 8] | cBlu[h & 0xffff];

      r = color[s];
      i = shade[s];
      h = (r & 0xff00ff) + (i & ~0xff00ff);
      
      color[s++] = cRed[h >>> 16] | cGrn[((r & 0xff00) | (i & 0xff0000)) >> 8] | cBlu[h & 0xffff];

      r = color[s];
      i = shade[s];
      h = (r & 0xff00ff) + (i & ~0xff00ff);
      
      color[s++] = cRed[h >>> 16] | cGrn[((r & 0xff00) | (i & 0xff0000)) >> 8] | cBlu[h & 0xffff];

      r = color[s];
      i = shade[s];
      h = (r & 0xff00ff) + (i & ~0xff00ff);
      
      color[s++] = cRed[h >>> 16] | cGrn[((r & 0xff00) | (i & 0xff0000)) >> 8] | cBlu[h & 0xffff];

      r = color[s];
      i = shade[s];
      h = (r & 0xff00ff) + (i & ~0xff00ff);
      
      color[s++] = cRed[h >>> 16] | cGrn[((r & 0xff00) | (i & 0xff0000)) >> 8] | cBlu[h & 0xffff];

      r = color[s];
      i = shade[s];
      h = (r & 0xff00ff) + (i & ~0xff00ff);
      
      color[s++] = cRed[h >>> 16] | cGrn[((r & 0xff00) | (i & 0xff0000)) >> 8] | cBlu[h & 0xffff];
    }

    // The image source reads the colour array, so this pushes the just-lit frame to the image's
    // consumers.
    memi.newPixels(0, 0, x, y, true);

    return screenImage;
  }
  
  public int addTexture(Image texture)
  {
    // Appends; see replaceTexture for sizing, packing and the number returned.
    return replaceTexture(texture, -1);
  }
  
  /**
   * Loads an image as a texture, resized to a square power-of-two size and packed into a page. An
   * nr of -1 appends and advances that size's counter; any other nr overwrites at a location
   * computed from nr. The image must already be loaded, since its size is read without an
   * observer.
   */
  public int replaceTexture(Image texture, int nr)
  {
    System.out.println("Adding texture");

    int bx = texture.getWidth(null);
    int by = texture.getHeight(null);

    int texs = 32;

    // Picks the smallest of 32, 64, 128 and 256 that holds the larger side; anything over 128
    // becomes 256, so bigger images are shrunk. Example: a 100x40 image has larger side 100, so
    // texs is 128 and the image is stretched to 128x128.
    if ((bx > by ? bx : by) > 32)
      texs = 64;
    if ((bx > by ? bx : by) > 64)
      texs = 128;
    if ((bx > by ? bx : by) > 128)
      texs = 256;

    int[] tex = grabImage(texture);

    // An image already texs by texs is used as grabbed; otherwise it is resampled, which also
    // drops the alpha byte that c2tex masks off in either case.
    if ((bx != texs) || (by != texs))
      tex = scaleImage(tex, bx, by, texs);

    System.out.println("Texture scaled!");

    // Smaller textures are packed into shared 256x256 pages
    if (texs == 256)
    {
      // A full-size texture takes a whole page, and its number is its page slot.
      if (nr == -1)
      {
        textures[numTex256++] = c2tex(tex);
        return numTex256 - 1;
      }
      else
      {
        textures[nr] = c2tex(tex);
        return nr;
      }
    }
    else if (texs == 128)
    {
      if (nr == -1)
      {
        // Four 128 textures share a page, starting at slot 256: the k-th goes to page 256 + k/4,
        // cell column k & 1 and row (k & 3) >> 1. Example: k = 3 goes to page 256 at offset 128 *
        // 256 + 128.
        int tn = (numTex128 >> 2) + 256;

        // A page is allocated only when k starts a group of four, so the next three cells reuse
        // it.
        if ((numTex128 & 3) == 0) textures[tn] = new int[65536];

        copyTex(c2tex(tex), textures[tn], 128, numTex128 & 1, (numTex128 & 3) >> 1);

        numTex128++;

        // Returns 256 + k, where k is the count before the increment.
        return numTex128 + 255;
      }
      else
      {
        // Applies the appending page and cell formula to nr directly; the page it addresses must
        // already exist.
        copyTex(c2tex(tex), textures[(nr >> 2) + 256], 128, nr & 1, (nr & 3) >> 1);
        return nr;
      }
    }
    else if (texs == 64)
    {
      if (nr == -1)
      {
        // Sixteen 64 textures share a page from slot 512: page 512 + k/16, column k & 3, row (k &
        // 15) >> 2. Example: k = 6 lands in page 512 at column 2, row 1, offset 64 * 256 + 128.
        int tn = (numTex64 >> 4) + 512;

        if ((numTex64 & 15) == 0) textures[tn] = new int[65536];

        copyTex(c2tex(tex), textures[tn], 64, numTex64 & 3, (numTex64 & 15) >> 2);

        numTex64++;

        // Returns 512 + k.
        return numTex64 + 511;
      }
      else
      {
        copyTex(c2tex(tex), textures[(nr >> 4) + 512], 64, nr & 3, (nr & 15) >> 2);
        return nr;
      }
    }
    else
    {
      if (nr == -1)
      {
        // Sixty-four 32 textures share a page from slot 768: page 768 + k/64, column k & 7, row (k
        // & 63) >> 3.
        int tn = (numTex32 >> 6) + 768;

        if ((numTex32 & 63) == 0) textures[tn] = new int[65536];

        copyTex(c2tex(tex), textures[tn], 32, numTex32 & 7, (numTex32 & 63) >> 3);

        numTex32++;

        // Returns 768 + k.
        return numTex32 + 767;
      }
      else
      {
        copyTex(c2tex(tex), textures[(nr >> 6) + 768], 32, nr & 7, (nr & 63) >> 3);
        return nr;
      }
    }
  }

  /**
   * Resamples a bx by by pixel array to texs by texs with bilinear filtering, producing 0x00RRGGBB
   * values. Neighbour indices wrap with %, so the last row and column blend with the first.
   */
  private int[] scaleImage(int[] image, int bx, int by, int texs)
  {
    int[] tex = new int[texs * texs];
    
    int t = 0;

    for (int h = 0; h < texs; h++)
    {
      for (int r = 0; r < texs; r++)
      {
        // Source position of output texel (r, h): the integer part picks the top-left neighbour
        // and the fraction is the blend weight. Example: bx = 100, texs = 128, r = 3 gives vx =
        // 2.34, so kx = 2 and dx = 0.34.
        float vx = (bx * r) / (float)texs;
        float vy = (by * h) / (float)texs;

        int kx = (int)vx;
        int ky = (int)vy;

        int kx2 = (kx + 1) % bx;
        int ky2 = (ky + 1) % by;

        float dx = vx - kx;
        float dy = vy - ky;

        int c00 = image[ky * bx + kx];
        int c00g = (c00 & 0xff00) >> 8;
        int c00r = (c00 & 0xff0000) >> 16;
        int c00b = c00 & 0xff;

        int c01 = image[ky * bx + kx2];
        int c01g = (c01 & 0xff00) >> 8;
        int c01r = (c01 & 0xff0000) >> 16;
        int c01b = c01 & 0xff;

        // Blends along x on the top row, then on the bottom row, then between the two rows along
        // y; each step truncates to int.
        int r0 = ipl(c00r, c01r, dx);
        int g0 = ipl(c00g, c01g, dx);
        int b0 = ipl(c00b, c01b, dx);

        int c10 = image[ky2 * bx + kx];
        int c10g = (c10 & 0xff00) >> 8;
        int c10r = (c10 & 0xff0000) >> 16;
        int c10b = c10 & 0xff;

        int c11 = image[ky2 * bx + kx2];
        int c11g = (c11 & 0xff00) >> 8;
        int c11r = (c11 & 0xff0000) >> 16;
        int c11b = c11 & 0xff;

        int r1 = ipl(c10r, c11r, dx);
        int g1 = ipl(c10g, c11g, dx);
        int b1 = ipl(c10b, c11b, dx);

        int r2 = ipl(r0, r1, dy);
        int g2 = ipl(g0, g1, dy);
        int b2 = ipl(b0, b1, dy);

        tex[t++] = (r2 << 16) + (g2 << 8) + b2;
      }
    }
    return tex;
  }

  /**
   * Linear interpolation from c0 at ip 0 to c1 at ip 1, truncated toward zero. Example: ipl(100,
   * 200, 0.25f) is 125.
   */
  private int ipl(int c0, int c1, float ip)
  {
    return (int)(c0 + ip * (c1 - c0));
  }

  /**
   * Copies a ts by ts texture into cell (dx, dy) of a 256-wide page, with cell coordinates counted
   * in units of ts.
   */
  private void copyTex(int[] tex, int[] dest, int ts, int dx, int dy)
  {
    int cd = 0;
    int c0 = dy * ts * 256 + dx * ts;

    for (int h = 0; h < ts; h++)
    {
      for (int i = 0; i < ts; i++)
        dest[c0++] = tex[cd++];

      // Skips the rest of the page row so the next source row starts directly under the previous
      // one.
      c0 += 256 - ts;
    }
  }

  /**
   * Always resamples to 256x256, converts the texels to light format, stores the map in the next
   * slot and returns its index; there is no replace variant, and at most 256 maps fit.
   */
  public int addEnvMap(Image image)
  {
    int[] tex = scaleImage(grabImage(image), image.getWidth(null), image.getHeight(null), 256);
    
    envmaps[numEnv++] = c2shd(tex);
      
    return numEnv - 1;
  }

  /**
   * Copies an image's pixels into a new row-major width * height array of default-model ARGB ints.
   */
  public int[] grabImage(Image image)
  {
    int sx = image.getWidth(null);
    int sy = image.getHeight(null);

    int[] pixels = new int[sx * sy];

    PixelGrabber pg = new PixelGrabber(image, 0, 0, sx, sy, pixels, 0, sx);
    // If the wait is interrupted or the fetch aborts, only a message is printed, and the array
    // comes back with whatever was delivered; unfilled entries stay 0.
    try
    {
      pg.grabPixels();
    }
    catch (InterruptedException e)
    {
      System.err.println("interrupted waiting for pixels!");
    }
    if ((pg.getStatus() & ImageObserver.ABORT) != 0)
    {
      System.err.println("image fetch aborted or errored");
    }

    return pixels;
  }

  private int[] c2tex(int[] tex)
  {
    // Converts in place and returns the same array.
    for (int h = 0; h < tex.length; h++)
      tex[h] = int2tex(tex[h]);

    return tex;
  }

  private int[] c2shd(int[] tex)
  {
    for (int h = 0; h < tex.length; h++)
      tex[h] = int2shd(tex[h]);

    return tex;
  }
  
  /**
   * Colour-buffer format: drops the top byte and keeps 0x00RRGGBB.
   */
  public int int2tex(int c)
  {
    return c & 0xffffff;
  }
  
  /**
   * Light format: shifts RGB up one byte so red sits in bits 24-31 and the low byte is 0. Example:
   * 0x808080 becomes 0x80808000, the neutral level.
   */
  public int int2shd(int c)
  {
    return (c & 0xffffff) << 8;
  }

  /**
   * Builds the light's table from its own front, mid and back colours and spot shape.
   */
  public void initLight(sumealight light)
  {
    setLightColor(light, light.rgbFront, light.rgbMid, light.rgbBack, light.spotShape);
  }

  /**
   * Fills light.preCalcI with 512 packed light values. Index 0 gives backRGB, 256 about halfway
   * between back and mid, and 511 nearly frontRGB. Also stores midRGB in light format as preNoShd
   * for triangles without per-triangle lighting.
   */
  public void setLightColor(sumealight light, int frontRGB, int midRGB, int backRGB, float spotShape)
  {
    // spotShape is clamped to 0..1, giving an exponent from 1 to 129; a larger exponent confines
    // the front colour to a narrower band near index 511.
    if (spotShape < 0) spotShape = 0;
    if (spotShape > 1) spotShape = 1;

    float spotFactor = spotShape * 128.0f + 1.0f;

    light.preCalcI = new int[512];

    int frontR = (frontRGB & 0xFF0000) >> 16;
    int midR   = (midRGB   & 0xFF0000) >> 16;
    int backR  = (backRGB  & 0xFF0000) >> 16;

    int frontG = (frontRGB & 0xFF00) >> 8;
    int midG   = (midRGB   & 0xFF00) >> 8;
    int backG  = (backRGB  & 0xFF00) >> 8;

    int frontB = (frontRGB & 0xFF);
    int midB   = (midRGB   & 0xFF);
    int backB  = (backRGB  & 0xFF);

    for (int i = 0; i < 512; i++)
    {
      // First a base ramp from back at i = 0 to mid at i = 511.
      float zf = (i / 511.0f);

      int sr = (int)(backR + (zf * (midR - backR)));
      int sg = (int)(backG + (zf * (midG - backG)));
      int sb = (int)(backB + (zf * (midB - backB)));

      // zint is 0 for the lower half of the table and rises to 255/256 over the upper half. The
      // spot term sin(zint * pi/2)^spotFactor pulls from mid toward front, and the result is then
      // blended from the base ramp by zint. Example: i = 0 gives back exactly, and i = 256 gives
      // the base ramp value.
      float zint = (i - 256) / 256.0f;
      if (zint < 0) zint = 0;

      float spotIntensity = (float)Math.pow(
        (float)Math.sin(zint * ((float)Math.PI / 2)), spotFactor);
      if (spotIntensity < 0) spotIntensity = 0;
      if (spotIntensity > 1) spotIntensity = 1;

      int lr = (int)(midR + (spotIntensity * (frontR - midR)));
      int lg = (int)(midG + (spotIntensity * (frontG - midG)));
      int lb = (int)(midB + (spotIntensity * (frontB - midB)));

      lr = (int)(sr + (zint * (lr - sr)));
      lg = (int)(sg + (zint * (lg - sg)));
      lb = (int)(sb + (zint * (lb - sb)));

      // Packed in light format. No clamping is needed, since every step blends between 0..255
      // channel values with weights in 0..1.
      light.preCalcI[i] = (lr << 24) + (lg << 16) + (lb << 8);
    }

    light.preNoShd = int2shd(midRGB);
  }

  /**
   * Reports whether a screen-space box lies entirely outside the pixel area 0..x-1 by 0..y-1.
   */
  public boolean isHidden(float minx, float miny, float maxx, float maxy, float zplane)
  {
    if (minx >= x)
      return true;

    if (miny >= y)
      return true;

    if (maxx < 0)
      return true;

    if (maxy < 0)
      return true;

    return false;
  }

  public void setSurfaces(sumeasurface[] surfaces)
  {
    // Keeps the array as given; renderPolygons reads it through triangles[tr + 3].
    this.surfaces = surfaces;
  }
  
  /**
   * Draws tricount triangles in the order listed in trisort, where each entry is an offset into
   * triangles. From that offset, entries 0-2 are vertex offsets into vertices (stored y, x, z),
   * entry 3 is the surface index, entries 4-6 are per-corner offsets into premap, and entry 7 is
   * the flag word. texcoords is indexed like triangles, with u at the corner's offset and v four
   * further on.
   */
  public void renderPolygons(int tricount, float[] vertices, int[] triangles, float[] texcoords, float[] premap, int[] trisort, sumealight light, int renderFlags)
  {
    //renderFlags is unused !

    float p1u = 0, p2u = 0, p3u = 0;
    float p1v = 0, p2v = 0, p3v = 0;

    float du1p1 = 0, du3p1 = 0;
    float dv1p1 = 0, dv3p1 = 0;

    int ui = 0;
    int vi = 0;
    int zi = 0;

    int flatColor = 0;

    // The light's 512-entry table; setLightColor or initLight must have filled it first.
    int[] ip2i = light.preCalcI;

    for (int pn = 0; pn < tricount; pn++)
    {
      int tr = trisort[pn];

      int pb1 = triangles[tr];
      int pb2 = triangles[tr + 1];
      int pb3 = triangles[tr + 2];

      // Flag word: bits 0-3 hold the texture mode and bits 4-7 the shading mode. The bits under
      // TXOF, shifted by 12, pick the texture page, and those under ENOF, shifted by 22, pick the
      // environment map.
      int pb4 = triangles[tr + 7];

      // Corner 1 is the origin for the winding test below. A triangle whose 2D cross product shows
      // the other winding is skipped, but only when the flag word is positive, so zero or negative
      // flags draw both sides.
      float fy = vertices[pb1];
      float fx = vertices[pb1 + 1];

      // back face culling
      if ((pb4 > 0) && ((vertices[pb3 + 1] - fx) * (vertices[pb2] - fy) > (vertices[pb2 + 1] - fx) * (vertices[pb3] - fy)))
        continue;

      float y2 = vertices[pb2];
      float y3 = vertices[pb3];

      // sort the corners from top to bottom
      int i0, i1, i2;
      // Afterwards i0, i1 and i2 are the offsets of the corners with the smallest, middle and
      // largest y. Example: y values 5, 9, 2 for corners 1, 2, 3 give i0 = tr + 2, i1 = tr, i2 =
      // tr + 1.
      if (fy < y2)
      {
        if (y3 < y2)
          if (y3 < fy)
          {
            i0 = tr + 2;
            i1 = tr;
            i2 = tr + 1;
          }
          else
          {
            i0 = tr;
            i1 = tr + 2;
            i2 = tr + 1;
          }
        else
        {
          i0 = tr;
          i1 = tr + 1;
          i2 = tr + 2;
        }
      }
      else if (y3 > y2)
      {
        if (y3 < fy)
        {
          i0 = tr + 1;
          i1 = tr + 2;
          i2 = tr;
        }
        else
        {
          i0 = tr + 1;
          i1 = tr;
          i2 = tr + 2;
        }
      }
      else
      {
        i0 = tr + 2;
        i1 = tr + 1;
        i2 = tr;
      }

      // Reading advances pc1 and pc3 past y and x so that they end on z.
      int pc1 = triangles[i0];
      int pc3 = triangles[i2];

      float p1y = vertices[pc1++];
      float p3y = vertices[pc3++];

      // Rejects triangles whose top is at or below row y, or whose bottom is above row 0.
      if (p1y >= y)
        continue;
      if (p3y < 0)
        continue;

      float p1x = vertices[pc1++];
      float p3x = vertices[pc3++];

      int pc2 = triangles[i1];

      float p2y = vertices[pc2++];
      float p2x = vertices[pc2++];

      // Horizontal extent of the three corners, used to reject triangles wholly left or right of
      // the screen.
      float minx, maxx;
      if (p2x < p1x)
      {
        if (p3x < p2x)
        {
          minx = p3x;
          maxx = p1x;
        }
        else
        {
          minx = p2x;
          maxx = p3x > p1x ? p3x : p1x;
        }
      }
      else if (p3x < p1x)
      {
        minx = p3x;
        maxx = p2x;
      }
      else
      {
        minx = p1x;
        maxx = p3x > p2x ? p3x : p2x;
      }

      if (minx >= x)
        continue;
      if (maxx < 0)
        continue;

      float dy13 = p3y - p1y;
      // Triangles of zero height are dropped, which also keeps dy13 from being a zero divisor
      // below.
      if (dy13 > 0)
      {
        float p1z = vertices[pc1];
        float p2z = vertices[pc2];
        float p3z = vertices[pc3];

        // sm selects texture handling (TX_PERSPECTIVE, TX_AFFINE, or a flat colour otherwise), and
        // sb selects lighting (SH_REFL, SH_GOUR, SH_FLAT, or the fixed preNoShd otherwise).
        int sm = pb4 & 0xf;
        int sb = pb4 & 0xf0;

        // Only textured translucent triangles are queued; a translucent triangle with texture mode
        // 0 falls through and is drawn opaque.
        if (((pb4 & TP_TRANSPARENT) == TP_TRANSPARENT) && (sm > 0))
        {
          // translucent polygons are queued and drawn in renderTp()
          tpOfs[tpo++] = tp;
          tpOfs[tpo++] = pb4;

          // Corners are stored already sorted top to bottom and already culled, so renderTp does
          // neither again.
          tpBuf[tp++] = p1x;
          tpBuf[tp++] = p1y;
          tpBuf[tp++] = p1z;
          tpBuf[tp++] = p2x;
          tpBuf[tp++] = p2y;
          tpBuf[tp++] = p2z;
          tpBuf[tp++] = p3x;
          tpBuf[tp++] = p3y;
          tpBuf[tp++] = p3z;
          tpBuf[tp++] = texcoords[i0];
          tpBuf[tp++] = texcoords[i1];
          tpBuf[tp++] = texcoords[i2];
          tpBuf[tp++] = texcoords[i0 + 4];
          tpBuf[tp++] = texcoords[i1 + 4];
          tpBuf[tp++] = texcoords[i2 + 4];

          // Translucent triangles keep one light value. SH_FLAT looks it up once from the top
          // corner's premap value, and every other shading mode uses preNoShd.
          if (sb == SH_FLAT)
          {
            float dn = surfaces[triangles[tr + 3]].spcMF;
            // (1.02 - premap value) * spcMF is used as a table index without clamping, so it must
            // land in 0..511.
            dn = (1.02f - premap[triangles[i0 + 4]]) * dn;

            tpOfs[tpo++] = ip2i[(int)dn];
          }
          else
          {
            tpOfs[tpo++] = light.preNoShd;
          }

          // The surface's translucency: below 256 it selects a blend level of trn >> 3, otherwise
          // renderTp adds the texture.
          tpOfs[tpo++] = surfaces[triangles[tr + 3]].trn;
        }
        else
        {
          // First pixel row strictly below each corner's y, clamped to the screen; rows yi1..yi2-1
          // form the upper half and yi2..yi3-1 the lower. Example: p1y = 3.4 gives row 4, and p1y
          // = -2.5 gives -1, clamped to 0.
          int yi1 = (int)(p1y + 1);
          if (yi1 < 0) yi1 = 0;

          int yi2 = (int)(p2y + 1);
          if (yi2 < 0) yi2 = 0;
          if (yi2 > y) yi2 = y;

          int yi3 = (int)(p3y + 1);
          if (yi3 > y) yi3 = y;

          float dx13 = p3x - p1x;
          float slope13 = dx13 / dy13;
          float dy12 = p2y - p1y;
          float ratio12 = dy12 / dy13;
          // span is the signed horizontal distance, at the middle corner's y, from edge 1-3 to the
          // middle corner. Any attribute's per-pixel gradient is (ratio12 * d13 - d12) / span.
          // Example: corners (0,0), (0,10), (10,10) with u = 0, 0, 100 give ratio12 = 1, span = 10
          // and a u step of 10 per pixel.
          float span = ratio12 * dx13 + p1x - p2x;

          float z1, z2, z3;
          float dz12, dz13;

          // Perspective mode interpolates u/z, v/z and 1/z linearly across the screen and divides
          // back in the drawers, so its gradients stay float.
          if (sm == TX_PERSPECTIVE)
          {
            p1u = texcoords[i0] / p1z;
            p1v = texcoords[i0 + 4] / p1z;

            p2u = texcoords[i1] / p2z;
            p2v = texcoords[i1 + 4] / p2z;

            p3u = texcoords[i2] / p3z;
            p3v = texcoords[i2 + 4] / p3z;

            z1 = 1 / p1z;
            z2 = 1 / p2z;
            z3 = 1 / p3z;

            du1p1 = (p2u - p1u);
            dv1p1 = (p2v - p1v);
            dz12 = (z2 - z1);

            du3p1 = (p3u - p1u);
            dv3p1 = (p3v - p1v);
            dz13 = (z3 - z1);

            polyuadd = (ratio12 * du3p1 - du1p1) / span;
            polyvadd = (ratio12 * dv3p1 - dv1p1) / span;
            polyzadd = (ratio12 * dz13 - dz12) / span;

            // Texture page from the flag word; the span drawers read it through the texture field.
            texture = textures[(pb4 & TXOF) >> 12];
          }
          else
          {
            // Non-perspective modes keep depth as z * 1024, the same scale the perspective drawers
            // get from 1024 / (1/z), so triangles of every mode depth-test against one another.
            // Example: z = 2.5 stores 2560.
            z1 = p1z * 1024;
            z2 = p2z * 1024;
            z3 = p3z * 1024;

            dz12 = (z2 - z1);
            dz13 = (z3 - z1);

            // Per-pixel steps for affine and flat modes are truncated to int, so texture
            // coordinates and depth are stepped in fixed point across a span.
            zi = (int)((ratio12 * dz13 - dz12) / span);

            if (sm == TX_AFFINE)
            {
              p1u = texcoords[i0];
              p1v = texcoords[i0 + 4];

              p2u = texcoords[i1];
              p2v = texcoords[i1 + 4];

              p3u = texcoords[i2];
              p3v = texcoords[i2 + 4];

              du1p1 = (p2u - p1u);
              dv1p1 = (p2v - p1v);

              du3p1 = (p3u - p1u);
              dv3p1 = (p3v - p1v);

              ui = (int)((ratio12 * du3p1 - du1p1) / span);
              vi = (int)((ratio12 * dv3p1 - dv1p1) / span);

              texture = textures[(pb4 & TXOF) >> 12];
            }
            else
            {
              // Flat colour packed from the triangle's first two texcoords slots: the first gives
              // the low bits, the second is shifted up by 16.
              flatColor = (int)texcoords[tr] + ((int)texcoords[tr + 1] << 16);
            }
          }

          // SH_REFL: the light buffer takes texels from an environment map addressed by s and t
          // from premap entries 1 and 2 of each corner.
          if (sb == SH_REFL)
          {
            int n0 = triangles[i0 + 4];
            int n1 = triangles[i1 + 4];
            int n2 = triangles[i2 + 4];

            float s1 = premap[n0 + 1];
            float t1 = premap[n0 + 2];

            float s2 = premap[n1 + 1];
            float t2 = premap[n1 + 2];

            float s3 = premap[n2 + 1];
            float t3 = premap[n2 + 2];

            float ds12 = (s2 - s1);
            float dt12 = (t2 - t1);

            float ds13 = (s3 - s1);
            float dt13 = (t3 - t1);

            int si = (int)((ratio12 * ds13 - ds12) / span);
            int ti = (int)((ratio12 * dt13 - dt12) / span);

            // Environment map index from the flag-word bits under ENOF.
            envmap = envmaps[(pb4 & ENOF) >> 22];

            // Each mode below draws the upper half (rows yi1..yi2-1) with edges 1-2 and 1-3, then
            // the lower half (yi2..yi3-1) with edges 2-3 and 1-3. A half with no rows is skipped.
            if (sm == TX_AFFINE)
            {
              if (yi2 - yi1 > 0)
              {
                float dx12 = p2x - p1x;
                float slope12 = dx12 / dy12;
                // yoff is the distance from the top corner to the first pixel row, used to prestep
                // the edge x values and the left-edge attributes.
                float yoff = yi1 - p1y;

                float xa = yoff * dx12 / dy12 + p1x;
                float xb = yoff * dx13 / dy13 + p1x;
                // Below the shared top corner, the edge with the smaller dx/dy lies to the left.
                // Only the left edge's attributes are tracked, so they are set from that edge.
                // Example: slope12 = -1 and slope13 = 2 puts edge 1-2 on the left.
                if (slope13 > slope12)
                {
                  sleftadd = ds12 / dy12;
                  tleftadd = dt12 / dy12;
                  uleftadd = du1p1 / dy12;
                  vleftadd = dv1p1 / dy12;
                  zleftadd = dz12 / dy12;

                  sleft = yoff * sleftadd + s1;
                  tleft = yoff * tleftadd + t1;
                  uleft = yoff * uleftadd + p1u;
                  vleft = yoff * vleftadd + p1v;
                  zleft = yoff * zleftadd + z1;

                  // Left x and slope come first, then right; the integer steps are the per-pixel
                  // gradients across a span.
                  drawsegmentEnvTex(yi1, yi2, xa, xb, slope12, slope13, si, ti, ui, vi, zi);
                }
                else
                {
                  sleftadd = ds13 / dy13;
                  tleftadd = dt13 / dy13;
                  uleftadd = du3p1 / dy13;
                  vleftadd = dv3p1 / dy13;
                  zleftadd = dz13 / dy13;

                  sleft = yoff * sleftadd + s1;
                  tleft = yoff * tleftadd + t1;
                  uleft = yoff * uleftadd + p1u;
                  vleft = yoff * vleftadd + p1v;
                  zleft = yoff * zleftadd + z1;

                  drawsegmentEnvTex(yi1, yi2, xb, xa, slope13, slope12, si, ti, ui, vi, zi);
                }
              }
              if (yi3 - yi2 > 0)
              {
                float dx23 = p3x - p2x;
                float dy23 = p3y - p2y;
                float slope23 = dx23 / dy23;
                // yoff2 presteps along edge 2-3 from corner 2, and yoff1 along edge 1-3 from
                // corner 1, so the 1-3 edge continues from where the upper half left it.
                float yoff2 = yi2 - p2y;
                float yoff1 = yi2 - p1y;

                float xa = yoff2 * dx23 / dy23 + p2x;
                float xb = yoff1 * dx13 / dy13 + p1x;

                // Both edges meet at the bottom corner, so here the one with the larger dx/dy is
                // on the left.
                if (slope13 < slope23)
                {
                  float ds23 = s3 - s2;
                  float dt23 = t3 - t2;
                  float du23 = p3u - p2u;
                  float dv23 = p3v - p2v;
                  float dz23 = z3 - z2;

                  sleftadd = ds23 / dy23;
                  tleftadd = dt23 / dy23;
                  uleftadd = du23 / dy23;
                  vleftadd = dv23 / dy23;
                  zleftadd = dz23 / dy23;

                  sleft = yoff2 * sleftadd + s2;
                  tleft = yoff2 * tleftadd + t2;
                  uleft = yoff2 * uleftadd + p2u;
                  vleft = yoff2 * vleftadd + p2v;
                  zleft = yoff2 * zleftadd + z2;

                  drawsegmentEnvTex(yi2, yi3, xa, xb, slope23, slope13, si, ti, ui, vi, zi);
                }
                else
                {
                  sleftadd = ds13 / dy13;
                  tleftadd = dt13 / dy13;
                  uleftadd = du3p1 / dy13;
                  vleftadd = dv3p1 / dy13;
                  zleftadd = dz13 / dy13;

                  sleft = yoff1 * sleftadd + s1;
                  tleft = yoff1 * tleftadd + t1;
                  uleft = yoff1 * uleftadd + p1u;
                  vleft = yoff1 * vleftadd + p1v;
                  zleft = yoff1 * zleftadd + z1;

                  drawsegmentEnvTex(yi2, yi3, xb, xa, slope13, slope23, si, ti, ui, vi, zi);
                }
              }
            }
            else if (sm == TX_PERSPECTIVE)
            {
              // Same halves and edge choice as the affine branch, but the u, v and z fields hold
              // u/z, v/z and 1/z, and the drawer gets the float gradients polyuadd, polyvadd and
              // polyzadd.
              if (yi2 - yi1 > 0)
              {
                float dx12 = p2x - p1x;
                float slope12 = dx12 / dy12;
                float yoff = yi1 - p1y;

                float xa = yoff * dx12 / dy12 + p1x;
                float xb = yoff * dx13 / dy13 + p1x;
                if (slope13 > slope12)
                {
                  sleftadd = ds12 / dy12;
                  tleftadd = dt12 / dy12;
                  uleftadd = du1p1 / dy12;
                  vleftadd = dv1p1 / dy12;
                  zleftadd = dz12 / dy12;

                  sleft = yoff * sleftadd + s1;
                  tleft = yoff * tleftadd + t1;
                  uleft = yoff * uleftadd + p1u;
                  vleft = yoff * vleftadd + p1v;
                  zleft = yoff * zleftadd + z1;

                  // The perspective drawer also takes the integer s and t steps for the
                  // environment map, which stay linear.
                  drawsegmentEnvPers(yi1, yi2, xa, xb, slope12, slope13, polyuadd, polyvadd, polyzadd, si, ti);
                }
                else
                {
                  sleftadd = ds13 / dy13;
                  tleftadd = dt13 / dy13;
                  uleftadd = du3p1 / dy13;
                  vleftadd = dv3p1 / dy13;
                  zleftadd = dz13 / dy13;

                  sleft = yoff * sleftadd + s1;
                  tleft = yoff * tleftadd + t1;
                  uleft = yoff * uleftadd + p1u;
                  vleft = yoff * vleftadd + p1v;
                  zleft = yoff * zleftadd + z1;

                  drawsegmentEnvPers(yi1, yi2, xb, xa, slope13, slope12, polyuadd, polyvadd, polyzadd, si, ti);
                }
              }
              if (yi3 - yi2 > 0)
              {
                float dx23 = p3x - p2x;
                float dy23 = p3y - p2y;
                float slope23 = dx23 / dy23;
                float yoff2 = yi2 - p2y;
                float yoff1 = yi2 - p1y;

                float xa = yoff2 * dx23 / dy23 + p2x;
                float xb = yoff1 * dx13 / dy13 + p1x;
                if (slope13 < slope23)
                {
                  float ds23 = s3 - s2;
                  float dt23 = t3 - t2;
                  float du23 = p3u - p2u;
                  float dv23 = p3v - p2v;
                  float dz23 = z3 - z2;

                  sleftadd = ds23 / dy23;
                  tleftadd = dt23 / dy23;
                  uleftadd = du23 / dy23;
                  vleftadd = dv23 / dy23;
                  zleftadd = dz23 / dy23;

                  sleft = yoff2 * sleftadd + s2;
                  tleft = yoff2 * tleftadd + t2;
                  uleft = yoff2 * uleftadd + p2u;
                  vleft = yoff2 * vleftadd + p2v;
                  zleft = yoff2 * zleftadd + z2;

                  drawsegmentEnvPers(yi2, yi3, xa, xb, slope23, slope13, polyuadd, polyvadd, polyzadd, si, ti);
                }
                else
                {
                  sleftadd = ds13 / dy13;
                  tleftadd = dt13 / dy13;
                  uleftadd = du3p1 / dy13;
                  vleftadd = dv3p1 / dy13;
                  zleftadd = dz13 / dy13;

                  sleft = yoff1 * sleftadd + s1;
                  tleft = yoff1 * tleftadd + t1;
                  uleft = yoff1 * uleftadd + p1u;
                  vleft = yoff1 * vleftadd + p1v;
                  zleft = yoff1 * zleftadd + z1;

                  drawsegmentEnvPers(yi2, yi3, xb, xa, slope13, slope23, polyuadd, polyvadd, polyzadd, si, ti);
                }
              }
            }
            else
            {
              // Flat colour with environment light: only s, t and depth are tracked on the left
              // edge.
              if (yi2 - yi1 > 0)
              {
                float dx12 = p2x - p1x;
                float slope12 = dx12 / dy12;
                float yoff = yi1 - p1y;

                float xa = yoff * dx12 / dy12 + p1x;
                float xb = yoff * dx13 / dy13 + p1x;
                if (slope13 > slope12)
                {
                  sleftadd = ds12 / dy12;
                  tleftadd = dt12 / dy12;
                  zleftadd = dz12 / dy12;

                  sleft = yoff * sleftadd + s1;
                  tleft = yoff * tleftadd + t1;
                  zleft = yoff * zleftadd + z1;

                  drawsegmentEnvFlat(yi1, yi2, xa, xb, slope12, slope13, si, ti, zi, flatColor);
                }
                else
                {
                  sleftadd = ds13 / dy13;
                  tleftadd = dt13 / dy13;
                  zleftadd = dz13 / dy13;

                  sleft = yoff * sleftadd + s1;
                  tleft = yoff * tleftadd + t1;
                  zleft = yoff * zleftadd + z1;

                  drawsegmentEnvFlat(yi1, yi2, xb, xa, slope13, slope12, si, ti, zi, flatColor);
                }
              }
              // Lower half of the flat-colour environment case, built the same way as the textured
              // ones above.
              if (yi3 - yi2 > 0)
              {
                float dx23 = p3x - p2x;
                float dy23 = p3y - p2y;
                float slope23 = dx23 / dy23;
                float yoff2 = yi2 - p2y;
                float yoff1 = yi2 - p1y;

                float xa = yoff2 * dx23 / dy23 + p2x;
                float xb = yoff1 * dx13 / dy13 + p1x;
                if (slope13 < slope23)
                {
                  float ds23 = s3 - s2;
                  float dt23 = t3 - t2;
                  float dz23 = z3 - z2;

                  sleftadd = ds23 / dy23;
                  tleftadd = dt23 / dy23;
                  zleftadd = dz23 / dy23;

                  sleft = yoff2 * sleftadd + s2;
                  tleft = yoff2 * tleftadd + t2;
                  zleft = yoff2 * zleftadd + z2;

                  drawsegmentEnvFlat(yi2, yi3, xa, xb, slope23, slope13, si, ti, zi, flatColor);
                }
                else
                {
                  sleftadd = ds13 / dy13;
                  tleftadd = dt13 / dy13;
                  zleftadd = dz13 / dy13;

                  sleft = yoff1 * sleftadd + s1;
                  tleft = yoff1 * tleftadd + t1;
                  zleft = yoff1 * zleftadd + z1;

                  drawsegmentEnvFlat(yi2, yi3, xb, xa, slope13, slope23, si, ti, zi, flatColor);
                }
              }
            }
          }
          else if (sb == SH_GOUR)
          {
            // SH_GOUR: each corner's light value is (1.02 - premap value) * spcMG, interpolated
            // across the triangle. The drawers hold it in a 16-bit char and index the table with
            // it >> 7, so 0..65535 covers the 512 entries; 32768, for example, reads entry 256.
            int n0 = triangles[i0 + 4];
            int n1 = triangles[i1 + 4];
            int n2 = triangles[i2 + 4];

            float spcMG = surfaces[triangles[tr + 3]].spcMG;
            float g1 = (1.02f - premap[n0]) * spcMG;
            float g2 = (1.02f - premap[n1]) * spcMG;
            float g3 = (1.02f - premap[n2]) * spcMG;

            float dg12 = (g2 - g1);
            float dg13 = (g3 - g1);

            // gi is the per-pixel light step, truncated like the affine steps.
            int gi = (int)((ratio12 * dg13 - dg12) / span);

            if (sm == TX_AFFINE)
            {
              if (yi2 - yi1 > 0)
              {
                float dx12 = p2x - p1x;
                float slope12 = dx12 / dy12;
                float yoff = yi1 - p1y;

                float xa = yoff * dx12 / dy12 + p1x;
                float xb = yoff * dx13 / dy13 + p1x;
                if (slope13 > slope12)
                {
                  // Here sleft and sleftadd carry the light value instead of an environment s.
                  sleftadd = dg12 / dy12;
                  uleftadd = du1p1 / dy12;
                  vleftadd = dv1p1 / dy12;
                  zleftadd = dz12 / dy12;

                  sleft = yoff * sleftadd + g1;
                  uleft = yoff * uleftadd + p1u;
                  vleft = yoff * vleftadd + p1v;
                  zleft = yoff * zleftadd + z1;

                  // preMapI is the light's table, which the drawer indexes with the running light
                  // value >> 7.
                  drawsegmentShdTex(yi1, yi2, xa, xb, slope12, slope13, gi, ui, vi, zi, ip2i);
                }
                else
                {
                  sleftadd = dg13 / dy13;
                  uleftadd = du3p1 / dy13;
                  vleftadd = dv3p1 / dy13;
                  zleftadd = dz13 / dy13;

                  sleft = yoff * sleftadd + g1;
                  uleft = yoff * uleftadd + p1u;
                  vleft = yoff * vleftadd + p1v;
                  zleft = yoff * zleftadd + z1;

                  drawsegmentShdTex(yi1, yi2, xb, xa, slope13, slope12, gi, ui, vi, zi, ip2i);
                }
              }
              // Lower half with Gouraud light; the light on edge 2-3 starts from corner 2's value
              // g2.
              if (yi3 - yi2 > 0)
              {
                float dx23 = p3x - p2x;
                float dy23 = p3y - p2y;
                float slope23 = dx23 / dy23;
                float yoff2 = yi2 - p2y;
                float yoff1 = yi2 - p1y;

                float xa = yoff2 * dx23 / dy23 + p2x;
                float xb = yoff1 * dx13 / dy13 + p1x;
                if (slope13 < slope23)
                {
                  float dg23 = g3 - g2;
                  float du23 = p3u - p2u;
                  float dv23 = p3v - p2v;
                  float dz23 = z3 - z2;

                  sleftadd = dg23 / dy23;
                  uleftadd = du23 / dy23;
                  vleftadd = dv23 / dy23;
                  zleftadd = dz23 / dy23;

                  sleft = yoff2 * sleftadd + g2;
                  uleft = yoff2 * uleftadd + p2u;
                  vleft = yoff2 * vleftadd + p2v;
                  zleft = yoff2 * zleftadd + z2;

                  drawsegmentShdTex(yi2, yi3, xa, xb, slope23, slope13, gi, ui, vi, zi, ip2i);
                }
                else
                {
                  sleftadd = dg13 / dy13;
                  uleftadd = du3p1 / dy13;
                  vleftadd = dv3p1 / dy13;
                  zleftadd = dz13 / dy13;

                  sleft = yoff1 * sleftadd + g1;
                  uleft = yoff1 * uleftadd + p1u;
                  vleft = yoff1 * vleftadd + p1v;
                  zleft = yoff1 * zleftadd + z1;

                  drawsegmentShdTex(yi2, yi3, xb, xa, slope13, slope23, gi, ui, vi, zi, ip2i);
                }
              }
            }
            else if (sm == TX_PERSPECTIVE)
            {
              // Perspective texture with Gouraud light; only u, v and z are perspective-corrected,
              // while the light value steps linearly.
              if (yi2 - yi1 > 0)
              {
                float dx12 = p2x - p1x;
                float slope12 = dx12 / dy12;
                float yoff = yi1 - p1y;

                float xa = yoff * dx12 / dy12 + p1x;
                float xb = yoff * dx13 / dy13 + p1x;
                if (slope13 > slope12)
                {
                  sleftadd = dg12 / dy12;
                  uleftadd = du1p1 / dy12;
                  vleftadd = dv1p1 / dy12;
                  zleftadd = dz12 / dy12;

                  sleft = yoff * sleftadd + g1;
                  uleft = yoff * uleftadd + p1u;
                  vleft = yoff * vleftadd + p1v;
                  zleft = yoff * zleftadd + z1;

                  drawsegmentShdPers(yi1, yi2, xa, xb, slope12, slope13, polyuadd, polyvadd, polyzadd, gi, ip2i);
                }
                else
                {
                  sleftadd = dg13 / dy13;
                  uleftadd = du3p1 / dy13;
                  vleftadd = dv3p1 / dy13;
                  zleftadd = dz13 / dy13;

                  sleft = yoff * sleftadd + g1;
                  uleft = yoff * uleftadd + p1u;
                  vleft = yoff * vleftadd + p1v;
                  zleft = yoff * zleftadd + z1;

                  drawsegmentShdPers(yi1, yi2, xb, xa, slope13, slope12, polyuadd, polyvadd, polyzadd, gi, ip2i);
                }
              }
              if (yi3 - yi2 > 0)
              {
                float dx23 = p3x - p2x;
                float dy23 = p3y - p2y;
                float slope23 = dx23 / dy23;
                float yoff2 = yi2 - p2y;
                float yoff1 = yi2 - p1y;

                float xa = yoff2 * dx23 / dy23 + p2x;
                float xb = yoff1 * dx13 / dy13 + p1x;
                if (slope13 < slope23)
                {
                  float dg23 = g3 - g2;
                  float du23 = p3u - p2u;
                  float dv23 = p3v - p2v;
                  float dz23 = z3 - z2;

                  sleftadd = dg23 / dy23;
                  uleftadd = du23 / dy23;
                  vleftadd = dv23 / dy23;
                  zleftadd = dz23 / dy23;

                  sleft = yoff2 * sleftadd + g2;
                  uleft = yoff2 * uleftadd + p2u;
                  vleft = yoff2 * vleftadd + p2v;
                  zleft = yoff2 * zleftadd + z2;

                  drawsegmentShdPers(yi2, yi3, xa, xb, slope23, slope13, polyuadd, polyvadd, polyzadd, gi, ip2i);
                }
                else
                {
                  sleftadd = dg13 / dy13;
                  uleftadd = du3p1 / dy13;
                  vleftadd = dv3p1 / dy13;
                  zleftadd = dz13 / dy13;

                  sleft = yoff1 * sleftadd + g1;
                  uleft = yoff1 * uleftadd + p1u;
                  vleft = yoff1 * vleftadd + p1v;
                  zleft = yoff1 * zleftadd + z1;

                  drawsegmentShdPers(yi2, yi3, xb, xa, slope13, slope23, polyuadd, polyvadd, polyzadd, gi, ip2i);
                }
              }
            }
            else
            {
              // Flat colour with Gouraud light; the colour stays constant, and only light and
              // depth vary.
              if (yi2 - yi1 > 0)
              {
                float dx12 = p2x - p1x;
                float slope12 = dx12 / dy12;
                float yoff = yi1 - p1y;

                float xa = yoff * dx12 / dy12 + p1x;
                float xb = yoff * dx13 / dy13 + p1x;
                if (slope13 > slope12)
                {
                  sleftadd = dg12 / dy12;
                  zleftadd = dz12 / dy12;

                  sleft = yoff * sleftadd + g1;
                  zleft = yoff * zleftadd + z1;

                  drawsegmentShdFlat(yi1, yi2, xa, xb, slope12, slope13, gi, zi, flatColor, ip2i);
                }
                else
                {
                  sleftadd = dg13 / dy13;
                  zleftadd = dz13 / dy13;

                  sleft = yoff * sleftadd + g1;
                  zleft = yoff * zleftadd + z1;

                  drawsegmentShdFlat(yi1, yi2, xb, xa, slope13, slope12, gi, zi, flatColor, ip2i);
                }
              }
              if (yi3 - yi2 > 0)
              {
                float dx23 = p3x - p2x;
                float dy23 = p3y - p2y;
                float slope23 = dx23 / dy23;
                float yoff2 = yi2 - p2y;
                float yoff1 = yi2 - p1y;

                float xa = yoff2 * dx23 / dy23 + p2x;
                float xb = yoff1 * dx13 / dy13 + p1x;
                if (slope13 < slope23)
                {
                  float dg23 = g3 - g2;
                  float dz23 = z3 - z2;

                  sleftadd = dg23 / dy23;
                  zleftadd = dz23 / dy23;

                  sleft = yoff2 * sleftadd + g2;
                  zleft = yoff2 * zleftadd + z2;

                  drawsegmentShdFlat(yi2, yi3, xa, xb, slope23, slope13, gi, zi, flatColor, ip2i);
                }
                else
                {
                  sleftadd = dg13 / dy13;
                  zleftadd = dz13 / dy13;

                  sleft = yoff1 * sleftadd + g1;
                  zleft = yoff1 * zleftadd + z1;

                  drawsegmentShdFlat(yi2, yi3, xb, xa, slope13, slope23, gi, zi, flatColor, ip2i);
                }
              }
            }
          }
          else
          {
            // Flat or no lighting: one light value for the whole triangle. SH_FLAT reads the table
            // once at the top corner's premap value, which must index within 0..511; every other
            // mode uses preNoShd.
            int shading;
            if (sb == SH_FLAT)
            {
              float spcMF = surfaces[triangles[tr + 3]].spcMF;
              shading = ip2i[(int)((1.02f - premap[triangles[i0 + 4]]) * spcMF)];
            }
            else
            {
              shading = light.preNoShd;
            }

            // Affine texture with one light value.
            if (sm == TX_AFFINE)
            {
              if (yi2 - yi1 > 0)
              {
                float dx12 = p2x - p1x;
                float slope12 = dx12 / dy12;
                float yoff = yi1 - p1y;

                float xa = yoff * dx12 / dy12 + p1x;
                float xb = yoff * dx13 / dy13 + p1x;
                if (slope13 > slope12)
                {
                  uleftadd = du1p1 / dy12;
                  vleftadd = dv1p1 / dy12;
                  zleftadd = dz12 / dy12;

                  uleft = yoff * uleftadd + p1u;
                  vleft = yoff * vleftadd + p1v;
                  zleft = yoff * zleftadd + z1;

                  drawsegmentFlatTex(yi1, yi2, xa, xb, slope12, slope13, ui, vi, zi, shading);
                }
                else
                {
                  uleftadd = du3p1 / dy13;
                  vleftadd = dv3p1 / dy13;
                  zleftadd = dz13 / dy13;

                  uleft = yoff * uleftadd + p1u;
                  vleft = yoff * vleftadd + p1v;
                  zleft = yoff * zleftadd + z1;

                  drawsegmentFlatTex(yi1, yi2, xb, xa, slope13, slope12, ui, vi, zi, shading);
                }
              }
              if (yi3 - yi2 > 0)
              {
                float dx23 = p3x - p2x;
                float dy23 = p3y - p2y;
                float slope23 = dx23 / dy23;
                float yoff2 = yi2 - p2y;
                float yoff1 = yi2 - p1y;

                float xa = yoff2 * dx23 / dy23 + p2x;
                float xb = yoff1 * dx13 / dy13 + p1x;
                if (slope13 < slope23)
                {
                  float du23 = p3u - p2u;
                  float dv23 = p3v - p2v;
                  float dz23 = z3 - z2;

                  uleftadd = du23 / dy23;
                  vleftadd = dv23 / dy23;
                  zleftadd = dz23 / dy23;

                  uleft = yoff2 * uleftadd + p2u;
                  vleft = yoff2 * vleftadd + p2v;
                  zleft = yoff2 * zleftadd + z2;

                  drawsegmentFlatTex(yi2, yi3, xa, xb, slope23, slope13, ui, vi, zi, shading);
                }
                else
                {
                  uleftadd = du3p1 / dy13;
                  vleftadd = dv3p1 / dy13;
                  zleftadd = dz13 / dy13;

                  uleft = yoff1 * uleftadd + p1u;
                  vleft = yoff1 * vleftadd + p1v;
                  zleft = yoff1 * zleftadd + z1;

                  drawsegmentFlatTex(yi2, yi3, xb, xa, slope13, slope23, ui, vi, zi, shading);
                }
              }
            }
            else if (sm == TX_PERSPECTIVE)
            {
              // Perspective texture with one light value.
              if (yi2 - yi1 > 0)
              {
                float dx12 = p2x - p1x;
                float slope12 = dx12 / dy12;
                float yoff = yi1 - p1y;

                float xa = yoff * dx12 / dy12 + p1x;
                float xb = yoff * dx13 / dy13 + p1x;
                if (slope13 > slope12)
                {
                  uleftadd = du1p1 / dy12;
                  vleftadd = dv1p1 / dy12;
                  zleftadd = dz12 / dy12;

                  uleft = yoff * uleftadd + p1u;
                  vleft = yoff * vleftadd + p1v;
                  zleft = yoff * zleftadd + z1;

                  drawsegmentFlatPers(yi1, yi2, xa, xb, slope12, slope13, polyuadd, polyvadd, polyzadd, shading);
                }
                else
                {
                  uleftadd = du3p1 / dy13;
                  vleftadd = dv3p1 / dy13;
                  zleftadd = dz13 / dy13;

                  uleft = yoff * uleftadd + p1u;
                  vleft = yoff * vleftadd + p1v;
                  zleft = yoff * zleftadd + z1;

                  drawsegmentFlatPers(yi1, yi2, xb, xa, slope13, slope12, polyuadd, polyvadd, polyzadd, shading);
                }
              }
              if (yi3 - yi2 > 0)
              {
                float dx23 = p3x - p2x;
                float dy23 = p3y - p2y;
                float slope23 = dx23 / dy23;
                float yoff2 = yi2 - p2y;
                float yoff1 = yi2 - p1y;

                float xa = yoff2 * dx23 / dy23 + p2x;
                float xb = yoff1 * dx13 / dy13 + p1x;
                if (slope13 < slope23)
                {
                  float du23 = p3u - p2u;
                  float dv23 = p3v - p2v;
                  float dz23 = z3 - z2;

                  uleftadd = du23 / dy23;
                  vleftadd = dv23 / dy23;
                  zleftadd = dz23 / dy23;

                  uleft = yoff2 * uleftadd + p2u;
                  vleft = yoff2 * vleftadd + p2v;
                  zleft = yoff2 * zleftadd + z2;

                  drawsegmentFlatPers(yi2, yi3, xa, xb, slope23, slope13, polyuadd, polyvadd, polyzadd, shading);
                }
                else
                {
                  uleftadd = du3p1 / dy13;
                  vleftadd = dv3p1 / dy13;
                  zleftadd = dz13 / dy13;

                  uleft = yoff1 * uleftadd + p1u;
                  vleft = yoff1 * vleftadd + p1v;
                  zleft = yoff1 * zleftadd + z1;

                  drawsegmentFlatPers(yi2, yi3, xb, xa, slope13, slope23, polyuadd, polyvadd, polyzadd, shading);
                }
              }
            }
            else
            {
              // Flat colour and one light value: only depth is interpolated.
              if (yi2 - yi1 > 0)
              {
                float dx12 = p2x - p1x;
                float slope12 = dx12 / dy12;
                float yoff = yi1 - p1y;

                float xa = yoff * dx12 / dy12 + p1x;
                float xb = yoff * dx13 / dy13 + p1x;
                if (slope13 > slope12)
                {
                  zleftadd = dz12 / dy12;
                  zleft = yoff * zleftadd + z1;

                  drawsegmentFlatFlat(yi1, yi2, xa, xb, slope12, slope13, zi, flatColor, shading);
                }
                else
                {
                  zleftadd = dz13 / dy13;
                  zleft = yoff * zleftadd + z1;

                  drawsegmentFlatFlat(yi1, yi2, xb, xa, slope13, slope12, zi, flatColor, shading);
                }
              }
              if (yi3 - yi2 > 0)
              {
                float dx23 = p3x - p2x;
                float dy23 = p3y - p2y;
                float slope23 = dx23 / dy23;
                float yoff2 = yi2 - p2y;
                float yoff1 = yi2 - p1y;

                float xa = yoff2 * dx23 / dy23 + p2x;
                float xb = yoff1 * dx13 / dy13 + p1x;
                if (slope13 < slope23)
                {
                  zleftadd = (z3 - z2) / dy23;
                  zleft = yoff2 * zleftadd + z2;

                  drawsegmentFlatFlat(yi2, yi3, xa, xb, slope23, slope13, zi, flatColor, shading);
                }
                else
                {
                  zleftadd = dz13 / dy13;
                  zleft = yoff1 * zleftadd + z1;

                  drawsegmentFlatFlat(yi2, yi3, xb, xa, slope13, slope23, zi, flatColor, shading);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Fills rows yi1..yi2-1 between left edge x0 and right edge x1, stepping both by dx0 and dx1 per
   * row. Depth starts from zleft and steps by dz per pixel, and pixels that pass the strict depth
   * test get the flat colour and the single light value.
   */
  private void drawsegmentFlatFlat(int yi1, int yi2, float x0, float x1, float dx0, float dx1, int dz, int tcolor, int shading)
  {
    int l11 = yi2 * x;
    int fpo = yi1 * x;

    while (fpo < l11)
    {
      // Pixels from (int)x0 + 1 up to (int)x1 are drawn, clamped to the screen columns; when x1 <=
      // x0 the span is empty.
      int p0x = (int)x0 + 1;
      int p1x = (int)x1 + 1;

      if (p0x < 0) p0x = 0;
      if (p1x > x) p1x = x;

      // Prestep: depth at the first drawn pixel is measured from the exact edge x, so a span
      // clipped at column 0 still starts with the right value. Example: x0 = -3.2 clamps to column
      // 0 and presteps by 3.2 pixels.
      int lz = (int)(zleft + dz * (p0x - x0));

      int p0 = p0x + fpo;
      int rowEnd = p1x + fpo;

      for (int i = p0; i < rowEnd; i++)
      {
        if (lz < zbuffer[i])
        {
          zbuffer[i] = lz;
          color[i] = tcolor;
          shade[i] = shading;
        }
        lz += dz;
      }
      x0 += dx0;
      x1 += dx1;
      // The left-edge depth advances once per row, together with the two edge x values.
      zleft += zleftadd;
      fpo += x;
    }
  }

  /**
   * Like drawsegmentFlatFlat, but a light value also steps by ds per pixel, and each written pixel
   * takes preMapI[ls >> 7].
   */
  private void drawsegmentShdFlat(int yi1, int yi2, float x0, float x1, float dx0, float dx1, int ds, int dz, int tcolor, int[] preMapI)
  {
    int fpo = yi1 * x;
    int l11 = yi2 * x;

    while (fpo < l11)
    {
      int p0x = (int)x0 + 1;
      int p1x = (int)x1 + 1;

      if (p0x < 0) p0x = 0;
      if (p1x > x) p1x = x;

      float xo = p0x - x0;
      // ls is a 16-bit char, so it wraps instead of going negative, and ls >> 7 always falls in
      // 0..511, inside the light table. Example: ls = 40000 reads entry 312.
      char ls = (char)(int)(sleft + ds * xo);
      int lz = (int)(zleft + dz * xo);

      int p0 = p0x + fpo;
      int rowEnd = p1x + fpo;

      for (int i = p0; i < rowEnd; i++)
      {
        if (lz < zbuffer[i])
        {
          zbuffer[i] = lz;
          color[i] = tcolor;
          shade[i] = preMapI[ls >> 7];
        }
        ls += ds;
        lz += dz;
      }
      x0 += dx0;
      x1 += dx1;
      sleft += sleftadd;
      zleft += zleftadd;
      fpo += x;
    }
  }

  /**
   * Flat colour, with the light read per pixel from the environment map at (s, t).
   */
  private void drawsegmentEnvFlat(int yi1, int yi2, float x0, float x1, float dx0, float dx1, int ds, int dt, int dz, int tcolor)
  {
    int fpo = yi1 * x;
    int l11 = yi2 * x;

    while (fpo < l11)
    {
      int p0x = (int)x0 + 1;
      int p1x = (int)x1 + 1;

      if (p0x < 0) p0x = 0;
      if (p1x > x) p1x = x;

      float xo = p0x - x0;
      char ls = (char)(int)(sleft + ds * xo);
      int lt = (int)(tleft + dt * xo);
      int lz = (int)(zleft + dz * xo);

      int p0 = p0x + fpo;
      int rowEnd = p1x + fpo;

      for (int i = p0; i < rowEnd; i++)
      {
        if (lz < zbuffer[i])
        {
          zbuffer[i] = lz;
          color[i] = tcolor;
          // Map address as for textures: the high byte of the char ls picks the column and bits
          // 16-23 of lt pick the row, both wrapping at 256.
          shade[i] = envmap[((lt & 0xff0000) + ls) >> 8];
        }
        ls += ds;
        lt += dt;
        lz += dz;
      }
      x0 += dx0;
      x1 += dx1;
      sleft += sleftadd;
      tleft += tleftadd;
      zleft += zleftadd;
      fpo += x;
    }
  }

  /**
   * Affine texture mapping with one light value: u and v step linearly in fixed point across each
   * span.
   */
  private void drawsegmentFlatTex(int yi1, int yi2, float x0, float x1, float dx0, float dx1, int du, int dv, int dz, int shading)
  {
    int fpo = yi1 * x;
    int l11 = yi2 * x;

    while (fpo < l11)
    {
      int p0x = (int)x0 + 1;
      int p1x = (int)x1 + 1;

      if (p0x < 0) p0x = 0;
      if (p1x > x) p1x = x;

      float xo = p0x - x0;
      char lu = (char)(int)(uleft + du * xo);
      int lv = (int)(vleft + dv * xo);
      int lz = (int)(zleft + dz * xo);

      int p0 = p0x + fpo;
      int rowEnd = p1x + fpo;

      for (int i = p0; i < rowEnd; i++)
      {
        if (lz < zbuffer[i])
        {
          zbuffer[i] = lz;
          // Texel index is (row << 8) + column, with the row from lv bits 16-23 and the column
          // from the high byte of the char lu, so coordinates wrap within the 256x256 page.
          // Example: lu = 0x1280 and lv = 0x053000 read texel 5 * 256 + 0x12 = 1298.
          color[i] = texture[((lv & 0xff0000) + lu) >> 8];
          shade[i] = shading;
        }
        lu += du;
        lv += dv;
        lz += dz;
      }
      x0 += dx0;
      x1 += dx1;
      uleft += uleftadd;
      vleft += vleftadd;
      zleft += zleftadd;
      fpo += x;
    }
  }

  /**
   * Affine texture with Gouraud light: the texel lookup of drawsegmentFlatTex combined with the
   * light stepping of drawsegmentShdFlat.
   */
  private void drawsegmentShdTex(int yi1, int yi2, float x0, float x1, float dx0, float dx1, int ds, int du, int dv, int dz, int[] preMapI)
  {
    int fpo = yi1 * x;
    int l11 = yi2 * x;

    while (fpo < l11)
    {
      int p0x = (int)x0 + 1;
      int p1x = (int)x1 + 1;

      if (p0x < 0) p0x = 0;
      if (p1x > x) p1x = x;

      float xo = p0x - x0;
      char ls = (char)(int)(sleft + ds * xo);
      char lu = (char)(int)(uleft + du * xo);
      int lv = (int)(vleft + dv * xo);
      int lz = (int)(zleft + dz * xo);

      int p0 = p0x + fpo;
      int rowEnd = p1x + fpo;

      for (int i = p0; i < rowEnd; i++)
      {
        if (lz < zbuffer[i])
        {
          zbuffer[i] = lz;
          color[i] = texture[((lv & 0xff0000) + lu) >> 8];
          shade[i] = preMapI[ls >> 7];
        }
        ls += ds;
        lu += du;
        lv += dv;
        lz += dz;
      }
      x0 += dx0;
      x1 += dx1;
      sleft += sleftadd;
      uleft += uleftadd;
      vleft += vleftadd;
      zleft += zleftadd;
      fpo += x;
    }
  }

  /**
   * Affine texture with environment-mapped light; colour and light both use the wrapped 256x256
   * addressing.
   */
  private void drawsegmentEnvTex(int yi1, int yi2, float x0, float x1, float dx0, float dx1, int ds, int dt, int du, int dv, int dz)
  {
    int fpo = yi1 * x;
    int l11 = yi2 * x;

    while (fpo < l11)
    {
      int p0x = (int)x0 + 1;
      int p1x = (int)x1 + 1;

      if (p0x < 0) p0x = 0;
      if (p1x > x) p1x = x;

      float xo = p0x - x0;
      char ls = (char)(int)(sleft + ds * xo);
      int lt = (int)(tleft + dt * xo);
      char lu = (char)(int)(uleft + du * xo);
      int lv = (int)(vleft + dv * xo);
      int lz = (int)(zleft + dz * xo);

      int p0 = p0x + fpo;
      int rowEnd = p1x + fpo;

      for (int i = p0; i < rowEnd; i++)
      {
        if (lz < zbuffer[i])
        {
          zbuffer[i] = lz;
          color[i] = texture[((lv & 0xff0000) + lu) >> 8];
          shade[i] = envmap[((lt & 0xff0000) + ls) >> 8];
        }
        ls += ds;
        lt += dt;
        lu += du;
        lv += dv;
        lz += dz;
      }
      x0 += dx0;
      x1 += dx1;
      sleft += sleftadd;
      tleft += tleftadd;
      uleft += uleftadd;
      vleft += vleftadd;
      zleft += zleftadd;
      fpo += x;
    }
  }

  /**
   * Perspective-correct texture with one light value. du, dv and dz are per-pixel gradients of
   * u/z, v/z and 1/z, and the left-edge fields hold the same three quantities, advanced per row.
   */
  private void drawsegmentFlatPers(int yi1, int yi2, float x0, float x1, float dx0, float dx1, float du, float dv, float dz, int shading)
  {
    // Gradients for a full 16-pixel run.
    float du16 = du * 16;
    float dv16 = dv * 16;
    float dz16 = dz * 16;

    int fpo = yi1 * x;
    int l11 = yi2 * x;

    while (fpo < l11)
    {
      int p0x = (int)x0 + 1;
      int p1x = (int)x1 + 1;

      if (p0x < 0) p0x = 0;
      if (p1x > x) p1x = x;

      float xo = p0x - x0;

      float lu = du * xo + uleft;
      float lv = dv * xo + vleft;
      float lz = dz * xo + zleft;

      int rowEnd = p1x + fpo;
      // tv and tz start from an exact divide at the span's first pixel and afterwards are only
      // stepped, while tu is divided afresh at each run start. Depth comes out as 1024 / (1/z) = z
      // * 1024, matching the affine drawers.
      int tv = (int)(lv / lz);
      int tz = (int)(1024 / lz);

      // exact perspective values every 16 pixels, linear steps in between
      for (int i = p0x + fpo; i < rowEnd; i += 16)
      {
        int tu = (int)(lu / lz);
        int delta = rowEnd - i;
        int su, sv, sz;
        // A full run moves the float accumulators 16 pixels ahead and divides the difference to
        // the exact end values by 16 with an arithmetic shift, which rounds toward negative
        // infinity. Example: u going from 100 to 260 gives a step of 10.
        if (delta > 16)
        {
          delta = 16;

          lu += du16;
          lv += dv16;
          lz += dz16;

          su = (int)(lu / lz - tu) >> 4;
          sv = (int)(lv / lz - tv) >> 4;
          sz = (int)(1024 / lz - tz) >> 4;
        }
        else
        {
          lu += du * delta;
          lv += dv * delta;
          lz += dz * delta;

          // A shorter final run divides by its real length. delta is at least 1 because i < rowEnd.
          su = (int)(lu / lz - tu) / delta;
          sv = (int)(lv / lz - tv) / delta;
          sz = (int)(1024 / lz - tz) / delta;
        }
        // cu is a char, so u wraps at 16 bits as in the affine drawers.
        char cu = (char)tu;
        int runEnd = delta + i;
        for (int k = i; k < runEnd; k++)
        {
          // Within a run, depth is interpolated linearly between the exact values at the run's
          // ends.
          if (tz < zbuffer[k])
          {
            zbuffer[k] = tz;
            color[k] = texture[((tv & 0xff0000) + cu) >> 8];
            shade[k] = shading;
          }
          cu += su;
          tv += sv;
          tz += sz;
        }
      }
      x0 += dx0;
      x1 += dx1;
      // The left-edge u/z, v/z and 1/z advance per row like the affine fields.
      uleft += uleftadd;
      vleft += vleftadd;
      zleft += zleftadd;
      fpo += x;
    }
  }

  /**
   * Perspective texture with Gouraud light; the light value steps linearly per pixel and is not
   * perspective-corrected.
   */
  private void drawsegmentShdPers(int yi1, int yi2, float x0, float x1, float dx0, float dx1, float du, float dv, float dz, int ds, int[] preMapI)
  {
    float du16 = du * 16;
    float dv16 = dv * 16;
    float dz16 = dz * 16;

    int fpo = yi1 * x;
    int l11 = yi2 * x;

    while (fpo < l11)
    {
      int p0x = (int)x0 + 1;
      int p1x = (int)x1 + 1;

      if (p0x < 0) p0x = 0;
      if (p1x > x) p1x = x;

      float xo = p0x - x0;

      float lu = du * xo + uleft;
      float lv = dv * xo + vleft;
      float lz = dz * xo + zleft;

      int rowEnd = p1x + fpo;
      // Light value for the first drawn pixel, prestepped as in the affine drawers.
      char ls = (char)(int)(sleft + ds * xo);
      int tv = (int)(lv / lz);
      int tz = (int)(1024 / lz);

      for (int i = p0x + fpo; i < rowEnd; i += 16)
      {
        int tu = (int)(lu / lz);
        int delta = rowEnd - i;
        int su, sv, sz;
        if (delta > 16)
        {
          delta = 16;

          lu += du16;
          lv += dv16;
          lz += dz16;

          su = (int)(lu / lz - tu) >> 4;
          sv = (int)(lv / lz - tv) >> 4;
          sz = (int)(1024 / lz - tz) >> 4;
        }
        else
        {
          lu += du * delta;
          lv += dv * delta;
          lz += dz * delta;

          su = (int)(lu / lz - tu) / delta;
          sv = (int)(lv / lz - tv) / delta;
          sz = (int)(1024 / lz - tz) / delta;
        }
        char cu = (char)tu;
        int runEnd = delta + i;
        for (int k = i; k < runEnd; k++)
        {
          if (tz < zbuffer[k])
          {
            zbuffer[k] = tz;
            color[k] = texture[((tv & 0xff0000) + cu) >> 8];
            shade[k] = preMapI[ls >> 7];
          }
          cu += su;
          ls += ds;
          tv += sv;
          tz += sz;
        }
      }
      x0 += dx0;
      x1 += dx1;
      sleft += sleftadd;
      uleft += uleftadd;
      vleft += vleftadd;
      zleft += zleftadd;
      fpo += x;
    }
  }

  /**
   * Perspective texture with environment-mapped light; s and t step linearly in fixed point, while
   * u, v and depth are corrected at every run boundary.
   */
  private void drawsegmentEnvPers(int yi1, int yi2, float x0, float x1, float dx0, float dx1, float du, float dv, float dz, int ds, int dt)
  {
    float du16 = du * 16;
    float dv16 = dv * 16;
    float dz16 = dz * 16;

    int fpo = yi1 * x;
    int l11 = yi2 * x;

    while (fpo < l11)
    {
      int p0x = (int)x0 + 1;
      int p1x = (int)x1 + 1;

      if (p0x < 0) p0x = 0;
      if (p1x > x) p1x = x;

      float xo = p0x - x0;

      float lu = du * xo + uleft;
      float lv = dv * xo + vleft;
      float lz = dz * xo + zleft;

      int rowEnd = p1x + fpo;
      char ls = (char)(int)(sleft + ds * xo);
      int lt = (int)(tleft + dt * xo);
      int tv = (int)(lv / lz);
      int tz = (int)(1024 / lz);

      for (int i = p0x + fpo; i < rowEnd; i += 16)
      {
        int tu = (int)(lu / lz);
        int delta = rowEnd - i;
        int su, sv, sz;
        if (delta > 16)
        {
          delta = 16;

          lu += du16;
          lv += dv16;
          lz += dz16;

          su = (int)(lu / lz - tu) >> 4;
          sv = (int)(lv / lz - tv) >> 4;
          sz = (int)(1024 / lz - tz) >> 4;
        }
        else
        {
          lu += du * delta;
          lv += dv * delta;
          lz += dz * delta;

          su = (int)(lu / lz - tu) / delta;
          sv = (int)(lv / lz - tv) / delta;
          sz = (int)(1024 / lz - tz) / delta;
        }
        char cu = (char)tu;
        int runEnd = delta + i;
        for (int k = i; k < runEnd; k++)
        {
          if (tz < zbuffer[k])
          {
            zbuffer[k] = tz;
            color[k] = texture[((tv & 0xff0000) + cu) >> 8];
            shade[k] = envmap[((lt & 0xff0000) + ls) >> 8];
          }
          cu += su;
          ls += ds;
          lt += dt;
          tv += sv;
          tz += sz;
        }
      }
      x0 += dx0;
      x1 += dx1;
      sleft += sleftadd;
      tleft += tleftadd;
      uleft += uleftadd;
      vleft += vleftadd;
      zleft += zleftadd;
      fpo += x;
    }
  }

  /**
   * Starts a frame: clears depth and/or colour and light as the flag bits ask, and always empties
   * the translucent queue, so it must run before each frame's renderPolygons calls.
   */
  public void preRender(int i)
  {
    int l = x * y;

    // bit 0: clear the depth buffer
    if ((i & FLG_PRE_CLEARZ) == FLG_PRE_CLEARZ)
    {
      clearZBuffer(l);
    }

    // bit 1: clear the color and shade buffers
    if ((i & FLG_PRE_CLEARC) == FLG_PRE_CLEARC)
    {
      // Colour is cleared to black, and light to neutral.
      clearCBuffer(l, 0);
      clearSBuffer(l);
    }

    tp = 0;
    tpo = 0;
  }

  /**
   * With the FLG_POST_TP bit, draws the translucent queue; the queue is not emptied here but by
   * the next preRender.
   */
  public void postRender(int i)
  {
    // bit 4: draw the queued translucent polygons
    if ((i & FLG_POST_TP) == FLG_POST_TP)
    {
      renderTp();
    }
  }

  /**
   * Draws every queued translucent triangle over what the buffers already hold. Depth is tested
   * against the depth buffer but never written, so translucent triangles do not hide one another,
   * and their drawing order decides how they layer.
   */
  private void renderTp()
  {
    // the queue is read in reverse order, four entries per polygon
    int q = tpo - 1;
    // Each pass pops four ints that were written as offset, flags, light and translucency, so the
    // last queued triangle is drawn first; an empty queue leaves q at -1 and skips the loop.
    while (q > 0)
    {
      int trn = tpOfs[q--];

      int shading = tpOfs[q--];

      int tpb2 = tpOfs[q--];

      int i0 = tpOfs[q--];

      // Corners are already sorted top to bottom; i0 is left pointing at the six texture
      // coordinates that follow.
      float p1x = tpBuf[i0++];
      float p1y = tpBuf[i0++];
      float p1z = tpBuf[i0++];
      float p2x = tpBuf[i0++];
      float p2y = tpBuf[i0++];
      float p2z = tpBuf[i0++];
      float p3x = tpBuf[i0++];
      float p3y = tpBuf[i0++];
      float p3z = tpBuf[i0++];

      // Row ranges are rebuilt from the queued corners exactly as in renderPolygons.
      int yi1 = (int)(p1y + 1);
      if (yi1 < 0) yi1 = 0;

      int yi2 = (int)(p2y + 1);
      if (yi2 < 0) yi2 = 0;
      if (yi2 > y) yi2 = y;

      int yi3 = (int)(p3y + 1);
      if (yi3 > y) yi3 = y;

      float dy13 = p3y - p1y;
      float dx13 = p3x - p1x;
      float slope13 = dx13 / dy13;

      float dy12 = p2y - p1y;
      float ratio12 = dy12 / dy13;

      // Same gradient helpers as in renderPolygons; queued triangles already passed the
      // zero-height test, so dy13 is positive.
      float span = ratio12 * dx13 + p1x - p2x;

      // Only affine and perspective modes are drawn here; a queued triangle with any other texture
      // mode is popped and skipped.
      int sm = tpb2 & 0xf;

      if (sm == TX_AFFINE)
      {
        // Depth is scaled by 1024 as in the opaque affine path.
        float z1 = p1z * 1024;
        float z2 = p2z * 1024;
        float z3 = p3z * 1024;

        float dz12 = (z2 - z1);
        float dz13 = (z3 - z1);

        int zi = (int)((ratio12 * dz13 - dz12) / span);

        texture = textures[(tpb2 & TXOF) >> 12];

        // Texture coordinates as queued: the three u values, then the three v values, in
        // top-to-bottom corner order.
        float su0 = tpBuf[i0++];
        float su1 = tpBuf[i0++];
        float su2 = tpBuf[i0++];
        float sv0 = tpBuf[i0++];
        float sv1 = tpBuf[i0++];
        float sv2 = tpBuf[i0++];

        float du1p0 = (su1 - su0);
        float dv1p0 = (sv1 - sv0);

        float du3p0 = (su2 - su0);
        float dv3p0 = (sv2 - sv0);

        int ui2 = (int)((ratio12 * du3p0 - du1p0) / span);
        int vi2 = (int)((ratio12 * dv3p0 - dv1p0) / span);

        boolean additive = true;

        // trn below 256 selects opacity row trn >> 3 (0..31) of the blend tables, where row 0
        // shows only the texture and row 31 only what is already there; 256 or more switches to
        // additive drawing. Example: trn = 128 uses row 16, roughly half and half.
        if (trn < 256)
        {
          int alpha = trn >> 3;

          tAlp = tpAlp[alpha];
          tRed = tpRed[alpha];
          tGrn = tpGrn[alpha];
          tBlu = tpBlu[alpha];

          additive = false;
        }

        if (yi2 - yi1 > 0)
        {
          float dx12 = p2x - p1x;
          float slope12 = dx12 / dy12;
          float yoff = yi1 - p1y;

          float xa = yoff * dx12 / dy12 + p1x;
          float xb = yoff * dx13 / dy13 + p1x;

          if (slope13 > slope12)
          {
            uleftadd = du1p0 / dy12;
            vleftadd = dv1p0 / dy12;
            zleftadd = dz12 / dy12;

            uleft = yoff * uleftadd + su0;
            vleft = yoff * vleftadd + sv0;
            zleft = yoff * zleftadd + z1;

            // Additive and blended drawers share the same edge setup; only the per-pixel combine
            // differs.
            if (additive)
            {
              drawsegmentTpFlatTexAdd(yi1, yi2, xa, xb, slope12, slope13, ui2, vi2, zi);
            }
            else
            {
              drawsegmentTpFlatTexBlend(yi1, yi2, xa, xb, slope12, slope13, ui2, vi2, zi, shading);
            }
          }
          else
          {
            uleftadd = du3p0 / dy13;
            vleftadd = dv3p0 / dy13;
            zleftadd = dz13 / dy13;

            uleft = yoff * uleftadd + su0;
            vleft = yoff * vleftadd + sv0;
            zleft = yoff * zleftadd + z1;

            if (additive)
            {
              drawsegmentTpFlatTexAdd(yi1, yi2, xb, xa, slope13, slope12, ui2, vi2, zi);
            }
            else
            {
              drawsegmentTpFlatTexBlend(yi1, yi2, xb, xa, slope13, slope12, ui2, vi2, zi, shading);
            }
          }
        }

        // Lower half of a queued affine triangle, with the same edge choice as the opaque path.
        if (yi3 - yi2 > 0)
        {
          float dx23 = p3x - p2x;
          float dy23 = p3y - p2y;
          float slope23 = dx23 / dy23;

          float yoff2 = yi2 - p2y;
          float yoff1 = yi2 - p1y;

          float xa = yoff2 * dx23 / dy23 + p2x;
          float xb = yoff1 * dx13 / dy13 + p1x;

          if (slope13 < slope23)
          {
            float du23 = su2 - su1;
            float dv23 = sv2 - sv1;
            float dz23 = z3 - z2;

            uleftadd = du23 / dy23;
            vleftadd = dv23 / dy23;
            zleftadd = dz23 / dy23;

            uleft = yoff2 * uleftadd + su1;
            vleft = yoff2 * vleftadd + sv1;
            zleft = yoff2 * zleftadd + z2;

            if (additive)
            {
              drawsegmentTpFlatTexAdd(yi2, yi3, xa, xb, slope23, slope13, ui2, vi2, zi);
            }
            else
            {
              drawsegmentTpFlatTexBlend(yi2, yi3, xa, xb, slope23, slope13, ui2, vi2, zi, shading);
            }
          }
          else
          {
            uleftadd = du3p0 / dy13;
            vleftadd = dv3p0 / dy13;
            zleftadd = dz13 / dy13;

            uleft = yoff1 * uleftadd + su0;
            vleft = yoff1 * vleftadd + sv0;
            zleft = yoff1 * zleftadd + z1;

            if (additive)
            {
              drawsegmentTpFlatTexAdd(yi2, yi3, xb, xa, slope13, slope23, ui2, vi2, zi);
            }
            else
            {
              drawsegmentTpFlatTexBlend(yi2, yi3, xb, xa, slope13, slope23, ui2, vi2, zi, shading);
            }
          }
        }
      }
      else if (sm == TX_PERSPECTIVE)
      {
        texture = textures[(tpb2 & TXOF) >> 12];

        // The queue stores u and v undivided, so the perspective path divides them by z here.
        float c0u = tpBuf[i0++] / p1z;
        float c1u = tpBuf[i0++] / p2z;
        float c2u = tpBuf[i0++] / p3z;

        float c0v = tpBuf[i0++] / p1z;
        float c1v = tpBuf[i0++] / p2z;
        float c2v = tpBuf[i0++] / p3z;

        // 1/z at each corner, the quantity that interpolates linearly in screen space.
        float p0zn = 1 / p1z;
        float p1zn = 1 / p2z;
        float p2zn = 1 / p3z;

        float du1p0 = (c1u - c0u);
        float dv1p0 = (c1v - c0v);
        float dz1p0 = (p1zn - p0zn);

        float du3p0 = (c2u - c0u);
        float dv3p0 = (c2v - c0v);
        float dz3p0 = (p2zn - p0zn);

        // Per-pixel gradients of u/z, v/z and 1/z, computed as in renderPolygons.
        polyuadd = (ratio12 * du3p0 - du1p0) / span;
        polyvadd = (ratio12 * dv3p0 - dv1p0) / span;
        polyzadd = (ratio12 * dz3p0 - dz1p0) / span;

        boolean additive = true;

        if (trn < 256)
        {
          int alpha = trn >> 3;

          tAlp = tpAlp[alpha];
          tRed = tpRed[alpha];
          tGrn = tpGrn[alpha];
          tBlu = tpBlu[alpha];

          additive = false;
        }

        if (yi2 - yi1 > 0)
        {
          float dx12 = p2x - p1x;
          float slope12 = dx12 / dy12;
          float yoff = yi1 - p1y;

          float xa = yoff * dx12 / dy12 + p1x;
          float xb = yoff * dx13 / dy13 + p1x;

          if (slope13 > slope12)
          {
            uleftadd = du1p0 / dy12;
            vleftadd = dv1p0 / dy12;
            zleftadd = dz1p0 / dy12;

            uleft = yoff * uleftadd + c0u;
            vleft = yoff * vleftadd + c0v;
            zleft = yoff * zleftadd + p0zn;

            if (additive)
            {
              drawsegmentTpPersAdd(yi1, yi2, xa, xb, slope12, slope13, polyuadd, polyvadd, polyzadd);
            }
            else
            {
              drawsegmentTpPersBlend(yi1, yi2, xa, xb, slope12, slope13, polyuadd, polyvadd, polyzadd, shading);
            }
          }
          else
          {
            uleftadd = du3p0 / dy13;
            vleftadd = dv3p0 / dy13;
            zleftadd = dz3p0 / dy13;

            uleft = yoff * uleftadd + c0u;
            vleft = yoff * vleftadd + c0v;
            zleft = yoff * zleftadd + p0zn;
            if (additive)
            {
              drawsegmentTpPersAdd(yi1, yi2, xb, xa, slope13, slope12, polyuadd, polyvadd, polyzadd);
            }
            else
            {
              drawsegmentTpPersBlend(yi1, yi2, xb, xa, slope13, slope12, polyuadd, polyvadd, polyzadd, shading);
            }
          }
        }

        // Lower half of a queued perspective triangle.
        if (yi3 - yi2 > 0)
        {
          float dx23 = p3x - p2x;
          float dy23 = p3y - p2y;
          float slope23 = dx23 / dy23;

          float yoff2 = yi2 - p2y;
          float yoff1 = yi2 - p1y;

          float xa = yoff2 * dx23 / dy23 + p2x;
          float xb = yoff1 * dx13 / dy13 + p1x;

          if (slope13 < slope23)
          {
            float du23 = c2u - c1u;
            float dv23 = c2v - c1v;
            float dz23 = p2zn - p1zn;

            uleftadd = du23 / dy23;
            vleftadd = dv23 / dy23;
            zleftadd = dz23 / dy23;

            uleft = yoff2 * uleftadd + c1u;
            vleft = yoff2 * vleftadd + c1v;
            zleft = yoff2 * zleftadd + p1zn;

            if (additive)
            {
              drawsegmentTpPersAdd(yi2, yi3, xa, xb, slope23, slope13, polyuadd, polyvadd, polyzadd);
            }
            else
            {
              drawsegmentTpPersBlend(yi2, yi3, xa, xb, slope23, slope13, polyuadd, polyvadd, polyzadd, shading);
            }
          }
          else
          {
            uleftadd = du3p0 / dy13;
            vleftadd = dv3p0 / dy13;
            zleftadd = dz3p0 / dy13;

            uleft = yoff1 * uleftadd + c0u;
            vleft = yoff1 * vleftadd + c0v;
            zleft = yoff1 * zleftadd + p0zn;

            if (additive)
            {
              drawsegmentTpPersAdd(yi2, yi3, xb, xa, slope13, slope23, polyuadd, polyvadd, polyzadd);
            }
            else
            {
              drawsegmentTpPersBlend(yi2, yi3, xb, xa, slope13, slope23, polyuadd, polyvadd, polyzadd, shading);
            }
          }
        }
      }
    }
  }

  /**
   * Affine translucent span. Each visible pixel's colour is blended toward the texel, and its
   * light toward the triangle's single light value, at the opacity row chosen in renderTp, using
   * six bits per channel.
   */
  private void drawsegmentTpFlatTexBlend(int yi1, int yi2, float x0, float x1, float dx0, float dx1, int deltas1, int deltas2, int deltas3, int shading)
  {
    // al is the triangle's light shifted down 10 bits, so the three masks give the top six bits of
    // its blue, green and red in bits 0-5, 8-13 and 16-21.
    int al = shading >> 10;

    int aa0 = al & 0x3f;
    int aa1 = al & 0x3f00;
    int aa2 = al & 0x3f0000;

    int fpo = yi1 * x;
    int l11 = yi2 * x;

    while (fpo < l11)
    {
      int p0x = (int)x0 + 1;
      int p1x = (int)x1 + 1;

      if (p0x < 0) p0x = 0;
      if (p1x > x) p1x = x;

      float xo = p0x - x0;

      char lu = (char)(int)(uleft + deltas1 * xo);
      int lv = (int)(vleft + deltas2 * xo);
      int lz = (int)(zleft + deltas3 * xo);

      int p0 = p0x + fpo;
      int rowEnd = p1x + fpo;

      for (int i = p0; i < rowEnd; i++)
      {
        if (lz < zbuffer[i])
        {
          // Shifting by 4 moves the top six bits of each colour channel to bits 6-11, 14-19 and
          // 22-27. t0 (texel >> 2) puts the texel's top six bits at 0-5, 8-13 and 16-21, so each
          // OR below forms one 12-bit table index of old value and texel.
          int c0 = color[i] << 4;

          int t0 = texture[((lv & 0xff0000) + lu) >> 8] >> 2;

          int c0a = c0 & 0xfc0 | t0 & 0x3f;
          int c0b = c0 & 0xfc000 | t0 & 0x3f00;
          int c0c = c0 & 0xfc00000 | t0;

          // The tables return the blend already shifted into place, so adding the three results
          // builds the pixel. Example at row 16: old blue 200 and texel blue 100 give 151.
          color[i] = tBlu[c0a] + tGrn[c0b >> 8] + tRed[c0c >> 16];

          // Light is blended the same way toward the triangle's light value, using the tables one
          // byte position higher so the result lands in light format.
          int c1 = shade[i] >> 4;

          int c1a = c1 & 0xfc0 | aa0;
          int c1b = c1 & 0xfc000 | aa1;
          int c1c = c1 & 0xfc00000 | aa2;

          shade[i] = tGrn[c1a] + tRed[c1b >> 8] + tAlp[c1c >> 16];
        }
        lu += deltas1;
        lv += deltas2;
        lz += deltas3;
      }
      x0 += dx0;
      x1 += dx1;
      uleft += uleftadd;
      vleft += vleftadd;
      zleft += zleftadd;
      fpo += x;
    }
  }

  /**
   * Affine additive span: adds the texel to both the colour and the light of each visible pixel,
   * clamping each channel at 255.
   */
  private void drawsegmentTpFlatTexAdd(int yi1, int yi2, float x0, float x1, float dx0, float dx1, int deltas1, int deltas2, int deltas3)
  {
    int fpo = yi1 * x;
    int l11 = yi2 * x;

    while (fpo < l11)
    {
      int p0x = (int)x0 + 1;
      int p1x = (int)x1 + 1;

      if (p0x < 0) p0x = 0;
      if (p1x > x) p1x = x;

      float xo = p0x - x0;

      char lu = (char)(int)(uleft + deltas1 * xo);
      int lv = (int)(vleft + deltas2 * xo);
      int lz = (int)(zleft + deltas3 * xo);

      int p0 = p0x + fpo;
      int rowEnd = p1x + fpo;

      for (int i = p0; i < rowEnd; i++)
      {
        if (lz < zbuffer[i])
        {
          // Masking with 0xfefefe clears each channel's low bit, so the carry out of a channel sum
          // lands in that cleared bit of the channel above; the ta tables drop that bit and clamp.
          // Example: blue 200 + 100 = 300 carries into bit 8 and taBlu gives 255, while green
          // still reads its own sum.
          int tp = texture[((lv & 0xff0000) + lu) >> 8] & 0xfefefe;

          int ct0 = (color[i] & 0xfefefe) + tp;
          color[i] = taBlu[ct0 & 0x1ff] + taGrn[(ct0 >> 8) & 0x1ff] + taRed[ct0 >> 16];

          // The light is shifted down a byte to line up with the texel's RGB, summed, and written
          // back one byte higher in light format.
          int ct1 = (shade[i] >> 8 & 0xfefefe) + tp;
          shade[i] = taGrn[ct1 & 0x1ff] + taRed[(ct1 >> 8) & 0x1ff] + taAlp[ct1 >> 16];
        }

        lu += deltas1;
        lv += deltas2;
        lz += deltas3;
      }
      x0 += dx0;
      x1 += dx1;
      uleft += uleftadd;
      vleft += vleftadd;
      zleft += zleftadd;
      fpo += x;
    }
  }

  /**
   * Perspective version of the translucent blend, stepping u, v and depth in 16-pixel runs as
   * drawsegmentFlatPers does.
   */
  private void drawsegmentTpPersBlend(int yi1, int yi2, float x0, float x1, float dx0, float dx1, float deltas1, float deltas2, float deltas3, int shading)
  {
    float du16 = deltas1 * 16;
    float dv16 = deltas2 * 16;
    float dz16 = deltas3 * 16;

    int al = shading >> 10;

    int aa0 = al & 0x3f;
    int aa1 = al & 0x3f00;
    int aa2 = al & 0x3f0000;

    int fpo = yi1 * x;
    int l11 = yi2 * x;

    while (fpo < l11)
    {
      int p0x = (int)x0 + 1;
      int p1x = (int)x1 + 1;

      if (p0x < 0) p0x = 0;
      if (p1x > x) p1x = x;

      float xo = p0x - x0;

      float lu = deltas1 * xo + uleft;
      float lv = deltas2 * xo + vleft;
      float lz = deltas3 * xo + zleft;

      int rowEnd = p1x + fpo;

      int tv = (int)(lv / lz);
      int tz = (int)(1024 / lz);

      for (int i = p0x + fpo; i < rowEnd; i += 16)
      {
        int tu = (int)(lu / lz);
        int delta = rowEnd - i;
        int su, sv, sz;
        if (delta > 16)
        {
          delta = 16;
          lu += du16;
          lv += dv16;
          lz += dz16;

          su = (int)(lu / lz - tu) >> 4;
          sv = (int)(lv / lz - tv) >> 4;
          sz = (int)(1024 / lz - tz) >> 4;
        }
        else
        {
          lu += deltas1 * delta;
          lv += deltas2 * delta;
          lz += deltas3 * delta;

          su = (int)(lu / lz - tu) / delta;
          sv = (int)(lv / lz - tv) / delta;
          sz = (int)(1024 / lz - tz) / delta;
        }
        char cu = (char)tu;
        int runEnd = delta + i;
        for (int k = i; k < runEnd; k++)
        {
          if (tz < zbuffer[k])
          {
            // Same 6-bit blend of colour and light as drawsegmentTpFlatTexBlend.
            int c0 = color[k] << 4;

            int t0 = texture[((tv & 0xff0000) + cu) >> 8] >> 2;

            int c0a = c0 & 0xfc0 | t0 & 0x3f;
            int c0b = c0 & 0xfc000 | t0 & 0x3f00;
            int c0c = c0 & 0xfc00000 | t0;

            color[k] = tBlu[c0a] + tGrn[c0b >> 8] + tRed[c0c >> 16];

            int c1 = shade[k] >> 4;

            int c1a = c1 & 0xfc0 | aa0;
            int c1b = c1 & 0xfc000 | aa1;
            int c1c = c1 & 0xfc00000 | aa2;

            shade[k] = tGrn[c1a] + tRed[c1b >> 8] + tAlp[c1c >> 16];
          }
          cu += su;
          tv += sv;
          tz += sz;
        }
      }
      x0 += dx0;
      x1 += dx1;
      uleft += uleftadd;
      vleft += vleftadd;
      zleft += zleftadd;
      fpo += x;
    }
  }

  /**
   * Perspective version of the additive span; depth is tested but not written, as in every queued
   * drawer.
   */
  private void drawsegmentTpPersAdd(int yi1, int yi2, float x0, float x1, float dx0, float dx1, float deltas1, float deltas2, float deltas3)
  {
    float du16 = deltas1 * 16;
    float dv16 = deltas2 * 16;
    float dz16 = deltas3 * 16;

    int fpo = yi1 * x;
    int l11 = yi2 * x;

    while (fpo < l11)
    {
      int p0x = (int)x0 + 1;
      int p1x = (int)x1 + 1;

      if (p0x < 0) p0x = 0;
      if (p1x > x) p1x = x;

      float xo = p0x - x0;

      float lu = deltas1 * xo + uleft;
      float lv = deltas2 * xo + vleft;
      float lz = deltas3 * xo + zleft;

      int rowEnd = p1x + fpo;

      int tv = (int)(lv / lz);
      int tz = (int)(1024 / lz);

      for (int i = p0x + fpo; i < rowEnd; i += 16)
      {
        int tu = (int)(lu / lz);
        int delta = rowEnd - i;
        int su, sv, sz;
        if (delta > 16)
        {
          delta = 16;
          lu += du16;
          lv += dv16;
          lz += dz16;

          su = (int)(lu / lz - tu) >> 4;
          sv = (int)(lv / lz - tv) >> 4;
          sz = (int)(1024 / lz - tz) >> 4;
        }
        else
        {
          lu += deltas1 * delta;
          lv += deltas2 * delta;
          lz += deltas3 * delta;

          su = (int)(lu / lz - tu) / delta;
          sv = (int)(lv / lz - tv) / delta;
          sz = (int)(1024 / lz - tz) / delta;
        }
        char cu = (char)tu;
        int runEnd = delta + i;
        for (int k = i; k < runEnd; k++)
        {
          if (tz < zbuffer[k])
          {
            // Same carry-isolating mask and clamping as the affine additive drawer.
            int tp = texture[((tv & 0xff0000) + cu) >> 8] & 0xfefefe;
            int tp2 = (color[k] & 0xfefefe) + tp;
            color[k] = taBlu[tp2 & 0x1ff] + taGrn[(tp2 >> 8) & 0x1ff] + taRed[tp2 >> 16];

            tp2 = (shade[k] >> 8 & 0xfefefe) + tp;
            shade[k] = taGrn[tp2 & 0x1ff] + taRed[(tp2 >> 8) & 0x1ff] + taAlp[tp2 >> 16];
          }
          cu += su;
          tv += sv;
          tz += sz;
        }
      }
      x0 += dx0;
      x1 += dx1;
      uleft += uleftadd;
      vleft += vleftadd;
      zleft += zleftadd;
      fpo += x;
    }
  }
}
