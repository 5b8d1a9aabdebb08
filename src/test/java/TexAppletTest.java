/*
 * Checks TexApplet and TextureToolKit through AppletHost, which hosts an applet at a given size
 * and reads or replaces fields by name. After start, the applet's image must be 256 square and
 * paint fully opaque, varied pixels. Turbulence over a constant noise source must cap at white.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class TexAppletTest
{
	@Test
	void startPaintsOneRandomSkin() throws Exception
	{
		TexApplet tex = AppletHost.host(new TexApplet(), 256, 256);
		tex.start();
		Image img = (Image)AppletHost.get(tex, "img");
		assertEquals(256, img.getWidth(null));
		assertEquals(256, img.getHeight(null));

		BufferedImage screen = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		tex.paint(screen.getGraphics());
		int[] pixels = screen.getRGB(0, 0, 256, 256, null, 0, 256);
		// Every pixel must have alpha 0xff.
		assertTrue(Arrays.stream(pixels).allMatch(p -> (p >>> 24) == 0xff));
		// More than 100 distinct colours rules out a flat or blank fill.
		assertTrue(Arrays.stream(pixels).distinct().count() > 100);
	}

	@Test
	void turbulenceAboveOneStaysWhite() throws Exception
	{
		TextureToolKit tk = new TextureToolKit();
		// 0.7, near the noise's peak, over 14 octaves sums to 1.4
		AppletHost.set(tk, "noise", new NoiseGen() { public float noise(float x, float y) { return 0.7f; } });
		// Each returned value must be exactly 0xffffff: the sum above one is capped at full white
		// in all three channels.
		for (int p : tk.gen_turbulence(1, 1, 14, 4, 4))
			assertEquals(0xffffff, p);
	}
}
