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
		assertTrue(Arrays.stream(pixels).allMatch(p -> (p >>> 24) == 0xff));
		assertTrue(Arrays.stream(pixels).distinct().count() > 100);
	}
}
