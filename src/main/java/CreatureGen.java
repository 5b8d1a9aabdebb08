/*
 * Builds and animates one procedurally generated creature. create must run first: it turns the dna
 * into a 256x256 skin, makes the skin tile, swaps it into the texture slot named "envmap.jpg", and
 * builds the Elmo body and the MetaGrid mesher. Each live call advances Elmo, then feeds its
 * bounds and balls to MetaGrid to rebuild the surface. stop calls into metaGrid, so it needs
 * create to have run.
 */
import com.calronor.engine.sumeamesh;
import com.calronor.engine.sumeaobject;

import java.awt.Image;
import java.util.Vector;

public class CreatureGen
{
	private Vector creature;
	private Elmo elmo;
	private MetaGrid metaGrid;
	private ScenePlayback scenePlayback;
	/**
	 * Holds the result of the latest elmo.live call, so it is false until live first runs.
	 */
	private boolean didMove;


	public CreatureGen(ScenePlayback scenePlayback_)
	{
		creature = new Vector();
		didMove = false;
    scenePlayback = scenePlayback_;
	}


	public void stop()
	{
		metaGrid.stop();
		metaGrid = null;
    scenePlayback = null;
    elmo = null;
		creature.removeAllElements();
	}


	public void create(int []dna, SourceMesh srcMesh)
	{
		sumeamesh eye = scenePlayback.loadMesh("creatureeye00.sob");
		sumeamesh meta = scenePlayback.loadMesh("meta.sob");

    SkinGen skinGen = new SkinGen();

		int []pixels = skinGen.generate(dna, 256, 256);

		// Loop the skin
		pixels = loop(pixels, 256, 256);

		Image img = scenePlayback.createImage(pixels);

		// The generated skin overwrites the texture at this offset, so every mesh using that slot
		// shows it.
		int textureOffset = scenePlayback.getImageOffset("envmap.jpg");
		scenePlayback.replaceTexture(img, textureOffset);

		metaGrid = new MetaGrid(meta);

		// Construct elmo
		elmo = new Elmo(meta, eye, scenePlayback.getCamera(), dna);
		elmo.giveShape(srcMesh.src, srcMesh.numBlobs, srcMesh.numEyes);
		elmo.initOffsets();
	}



	public sumeaobject []live(float time)
	{
		// Update the creature
		didMove = elmo.live(time);

		// Update the marching cubes data
		metaGrid.resetScale(elmo.getBounds());
		metaGrid.calcPowers(elmo.getBalls());
		metaGrid.scanVoxels();	// Get the mesh

    sumeaobject []obj = elmo.getObjects();
		float pos[] = elmo.getPos();
    // The first object is repositioned from Elmo's position on every frame, with 900 as its second
    // coordinate.
    obj[0].setBoth(pos[0], 900, pos[1], pos[2], 0, 0);
    return (obj);
	}


	public boolean didMove()
	{
		return (didMove);
	}


	public sumeaobject getElmo()
	{
		return (elmo.getElmo());
	}


	/**
	 * Makes the texture wrap without a visible seam by blending each column, then each row, with
	 * its mirror. With width 256 and a margin of 48, columns up to 208 take the mirrored pixel
	 * outright, so output x=0 holds source pixel 255.
	 */
	private int []loop(int []pixels, int width, int height)
	{
		float loopXScale = 48;
		float loopYScale = 48;
		int loopWidth = width - (int)loopXScale;
		int loopHeight = height - (int)loopYScale;
	
		// First loop x
		int idx = 0;
		int []loopx = new int[width*height];
		for (int y = 0; y < height; ++y)
		{
			int yOff = y*width;
			for (int x = 0; x < width; ++x)
			{
				int r0 = (pixels[idx] & 0xff0000) >> 16;
				int g0 = (pixels[idx] & 0xff00) >> 8;
				int b0 = (pixels[idx] & 0xff);

				int rxy = ((pixels[yOff + width - x - 1] & 0xff0000) >> 16);
				int gxy = ((pixels[yOff + width - x - 1] & 0xff00) >> 8);
				int bxy = (pixels[yOff + width - x - 1] & 0xff);

                  // Blend in rgb
				float blend = 0;
				// Past the margin the original pixel fades in: at x=232 the blend is 24/48=0.5,
				// and at x=255 it is 47/48. The right edge therefore nearly matches the left edge,
				// which also came from pixel 255.
				if (x > loopWidth)
					blend = (float)(x - loopWidth) / loopXScale;
				int r1 = (int)(blend*(float)r0 + (1.f - blend)*(float)rxy);
				int g1 = (int)(blend*(float)g0 + (1.f - blend)*(float)gxy);
				int b1 = (int)(blend*(float)b0 + (1.f - blend)*(float)bxy);
				
				int rgb = (r1 << 16) + (g1 << 8) + b1;
				loopx[idx++] = rgb;
			}
		}

		// Now loop y
		idx = 0;
		int []loopxy = new int[width*height];
		for (int y = 0; y < height; ++y)
		{
			// The row pass reads the mirrored row of the column-blended result, so both axes wrap.
			int yOff = (height - y - 1)*width;
			for (int x = 0; x < width; ++x)
			{
				int r0 = (loopx[idx] & 0xff0000) >> 16;
				int g0 = (loopx[idx] & 0xff00) >> 8;
				int b0 = (loopx[idx] & 0xff);

				int rxy = ((loopx[yOff + x] & 0xff0000) >> 16);
				int gxy = ((loopx[yOff + x] & 0xff00) >> 8);
				int bxy = (loopx[yOff + x] & 0xff);

				// Blend in rgb
				float blend = 0;
				if (y > loopHeight)
					blend = (float)(y - loopHeight) / loopYScale;
				int r1 = (int)(blend*(float)r0 + (1.f - blend)*(float)rxy);
				int g1 = (int)(blend*(float)g0 + (1.f - blend)*(float)gxy);
				int b1 = (int)(blend*(float)b0 + (1.f - blend)*(float)bxy);

				int rgb = (r1 << 16) + (g1 << 8) + b1;
				loopxy[idx++] = rgb;
			}
		}

		return (loopxy);
	}



}
