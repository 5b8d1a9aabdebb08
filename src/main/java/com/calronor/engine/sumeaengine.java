/*
 * Loads meshes from a binary stream format, bakes texture coordinates and vertex normals from the
 * registered surfaces into them, and each frame culls, sorts, projects and near-clips scene
 * objects before passing polygon batches to a sumearender. Surfaces, textures and environment maps
 * are registered by name in hashtables, and their indices are packed into each polygon record by
 * remapMesh, so a surface must be registered before a mesh that uses it is remapped. renderObjects
 * shares the scratch arrays projized, normalZUV, meshPolys, clipPolys, cPolys and cTexCrd with the
 * splitter methods, which append near-plane vertices and polygons after the mesh's own entries.
 * All of these buffers are sized once from maxpolys in the constructor, and loadMesh rejects
 * point, polygon and map coordinate counts beyond those sizes.
 */
package com.calronor.engine;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Each polygon is an 8-int record: three point offsets (point index times 3), a surface index,
 * three normal offsets and a packed surface word. Texture coordinates use a parallel 8-float
 * record at the same offset, with u for the three corners at 0..2 and v at 4..6.
 */
public class sumeaengine {

	/**
	 * loadMesh compares the first int of every mesh stream with this value and returns null on any
	 * difference.
	 */
	private static final int SE_VERSIONINFO=20; // engine versioninfo

	private static double pi=Math.PI;
	private int xsize;
	private int ysize;
	/**
	 * Screen centre, added after the perspective divide so that camera-space x=0, y=0 lands
	 * mid-screen.
	 */
	private float xmid;
	private float ymid;

	/**
	 * Half-width and half-height of the view divided by fov, i.e. how far x or y may grow per unit
	 * of depth before leaving the frustum.
	 */
	protected float vrx;
	protected float vry;
	/**
	 * Equal to sqrt(1+vr*vr); scales a bounding radius so the sphere test against the slanted side
	 * planes measures perpendicular distance.
	 */
	protected float vrxm;
	protected float vrym;
	protected float fov;
	protected float fovn;
	/**
	 * fov/nearClip and -fov/nearClip: points cut at the near plane all have depth nearClip, so the
	 * split vertices are projected with these instead of a division.
	 */
	protected float fovPnc;
	protected float fovnPnc;
	protected float farClip;
	protected float nearClip;

	private Component viewComponent;
	private Applet applet = null;
	
	private sumearender render;

	private Hashtable textureHash;
	private Hashtable envHash;
	private Hashtable surfHash;
	private int numSurfaces;
	private Vector surfvec;
	
	/**
	 * Three floats per point: screen y, screen x, camera depth (y first). It is sized maxpolys*9
	 * so that split vertices can be appended after the mesh points.
	 */
	private float projized[];
	/**
	 * Same layout as mesh.normals: per normal the lit depth component and two scaled lookup
	 * coordinates. The polygon slots 4..6 index it directly.
	 */
	private float normalZUV[];

	private int mPolyCnt;
	private int cPolyCnt;

	/**
	 * Offsets into mesh.polys of polygons needing no clipping, and offsets into cPolys of the
	 * polygons the splitter generates.
	 */
	private int meshPolys[];
	private int clipPolys[];
	/**
	 * Per visible object: integer near depth and its index in workBlock. maxpolys>>3 caps visible
	 * objects per frame, e.g. maxpolys 4096 allows 512.
	 */
	private int s_dis[];
	private int s_ofs[];

	/**
	 * Output records of the near-plane splitter, in the same 8-slot layouts as mesh.polys and
	 * mesh.texCrd.
	 */
	private float cTexCrd[];
	private int cPolys[];
	
	private sumealight cameraLight; 	// cameralight
	
    //==========================================================================================
	// Constructor 
	//
	// 	xresolution, yresolution
	//	maxpolys : 	input meshes can have twice the polycount
	//
	//==========================================================================================

	public sumeaengine(sumearender r,int xsize,int ysize,int maxpolys,Component viewComp) {
		this.xsize=xsize; this.ysize=ysize;
		this.xmid=xsize*0.5f; this.ymid=ysize*0.5f;
		this.render=r;
		r.init(xsize,ysize,maxpolys,viewComp);
		// A failed cast leaves applet null, and every later file access then uses plain file paths
		// through Toolkit and FileInputStream.
		try {applet=(Applet)viewComp;} catch(Exception e) {} // no applet
		this.viewComponent=viewComp;
		// Renderer setup and the sizes below all derive from maxpolys, so this value bounds every
		// mesh loaded later.
		cPolys=new int[maxpolys*8];
		meshPolys=new int[maxpolys*2];
		clipPolys=new int[maxpolys*2];
		cTexCrd=new float[maxpolys*8];
		projized=new float[maxpolys*9];
		normalZUV=new float[maxpolys*9];
		s_dis=new int[maxpolys>>3]; s_ofs=new int[maxpolys>>3];
		// The camera light is handed to the renderer once here; objects without a targetLight are
		// lit through it in renderObjects.
		this.cameraLight=new sumealight(-200000,0,0,8421504,8421504,0,128,"cameraLight");
		r.initLight(cameraLight);
		// Creates the empty name registries; loadMesh and addSurface need them before first use.
		resetSurfaces();
	}

	//-- reset surfaces
	public void resetSurfaces() {
		textureHash=new Hashtable();
		envHash=new Hashtable();
		surfHash=new Hashtable();
		surfvec=new Vector();
		// numSurfaces is the next index handed out; it stays equal to surfvec.size() because both
		// grow together in addSurface.
		numSurfaces=0;
	}

	//-- get surfacevector
	public Vector getSurfaces() {
		return(surfvec);
	}

	//-- add a surface
	public void addSurface(sumeasurface surf) {
		String surfName=surf.name;
		// A name already registered is ignored, so the first surface with that name wins and its
		// index stays stable for meshes already remapped.
		if ( !surfHash.containsKey(surfName) ) {
			surfHash.put(surfName,new Integer(numSurfaces++));
			surfvec.addElement(surf);
		}
		// The whole surface list is rebuilt into a fresh array and sent to the renderer on every
		// call, even when nothing was added.
		int sz=surfvec.size();
		sumeasurface[] surfaces=new sumeasurface[sz];
		for (int a=0;a<sz;a++) surfaces[a]=(sumeasurface)surfvec.elementAt(a);
		render.setSurfaces(surfaces);
	}
	
	//-- get texture offset by name
	public int getImageOffset(String imageName) {
		int off=-1;
		// An unknown name makes get return null, the unboxing throws, and the catch leaves the -1
		// default.
		try { off=((Integer)textureHash.get(imageName)).intValue(); } catch (Exception e) {}
		return(off);
	}

	//-- get surface by name
	public sumeasurface getSurface(String surfName) {
		for (int a=0;a<surfvec.size();a++) {
			sumeasurface surf=(sumeasurface)surfvec.elementAt(a);
			if ( surf.name.equals(surfName) ) return(surf);
		}
		return(null);
	}

	//-- load texture
	public Image loadTextureImage(String texName) {
		Image texImg=null;
		// The tracker waits on the view component so that the load below blocks until the image is
		// complete or has failed.
		MediaTracker tracker= new MediaTracker(viewComponent);
		if ( applet!=null ) {
			System.out.print("Loading texture "+texName+"...");
			// Applet mode resolves the name relative to the applet code base; standalone mode
			// treats it as a local file path.
			texImg=applet.getImage(applet.getCodeBase(), texName);
			try {
				 tracker.addImage(texImg, 0);
				 tracker.waitForAll();
			} catch (Exception e) { e.printStackTrace();}
		}
		else {
			// standalone
			texImg=Toolkit.getDefaultToolkit().getImage(texName); 
			try {
				 tracker.addImage(texImg, 0);
				 tracker.waitForAll();
			}   catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// On load failure a blank 256x256 image from the view component takes its place, so
		// callers still get an image to register.
		if ( (texImg==null) || tracker.isErrorAny() ) {
			texImg=viewComponent.createImage(256,256);
			System.out.println("failed! Creating empty texture.");
		}
		else System.out.println("loaded!");
		return(texImg);
	}
	
	//--------------------------------------------------------------
	//
	//	 remapping of a mesh
	//
	//	 * maps texturecoordinates on the objecttexture
	//	 * sets polygon material 
	//	 * calculates vertexnormals for the Phong illuminationmodel
	//
	//--------------------------------------------------------------
    public void remapMesh(sumeamesh mesh) {
		// Textures are remapped before normals; both index surfvec with each polygon's surface
		// slot, so every index must refer to a registered surface.
		remapTextures(mesh);
		remapNormals(mesh);
	}

	//--------------------------------------------------------------
	// 	 maps texturecoordinates on the objecttexture
	//--------------------------------------------------------------
	private void remapTextures(sumeamesh mesh) {
		int pmix=0;
		// Steps through polygon records 8 ints at a time; the same offset a addresses that
		// polygon's texture coordinate record.
		for (int a=0;a<mesh.numPolys<<3;a+=8) {
			int uvOfs=a;
			int vofs=a;
			int surf=mesh.polys[vofs+3];
			sumeasurface meshSurface=(sumeasurface)surfvec.elementAt(surf);
			// Packs surface type in the low 12 bits, the texture cache offset from bit 12 and the
			// env map from bit 22. Example: type 0x21, cache 3, env 1 gives 0x21+0x3000+0x400000.
			mesh.polys[vofs+7]=(meshSurface.surfType+(meshSurface.texCacheOfs<<12))+(meshSurface.envMap<<22); // surfacetype + bitmapcache offset
	
			// Default for untextured surfaces: slots 0 and 1 hold the low and high 16-bit halves
			// of the converted colour. The mapping branches below overwrite them.
			int rgb=render.int2tex(meshSurface.rgb);
			mesh.texCrd[uvOfs]=(rgb&0xffff);
			mesh.texCrd[uvOfs+1]=((rgb&0xffff0000)>>16);

			float mx=0xff;
			float mxOfs=0;
			float myOfs=0;
			// Bits 8..9 of texMap split the 256-pixel texture into tiles. Example: 0x0103 selects
			// 128-pixel tiles, mx 127, mxOfs (3&1)*128=128, myOfs (3>>1)*128=128.
			if ( (meshSurface.texMap&0x0300)==0x0100 ) {
				mx=0x7f;
				mxOfs=(meshSurface.texMap&0x01)*128.0f;
				myOfs=((meshSurface.texMap&0x03)>>1)*128.0f;
			}
			if ( (meshSurface.texMap&0x0300)==0x0200 ) {
				mx=0x3f;
				mxOfs=(meshSurface.texMap&0x03)*64.0f;
				myOfs=((meshSurface.texMap&0x0f)>>2)*64.0f;
				
			}
			if ( (meshSurface.texMap&0x0300)==0x0300 ) {
				mx=0x1f;
				mxOfs=(meshSurface.texMap&0x07)*32.0f;
				myOfs=((meshSurface.texMap&0x3f)>>3)*32.0f;
			}
			float width=meshSurface.uSize;
			float height=meshSurface.vSize;
			float xOfs=meshSurface.uCenter;
			float yOfs=meshSurface.vCenter;
			
			// Computes u into slots 0..2 and v into 4..6 for the three corners; uvOfs advances by
			// one per corner.
			for (int b=0;b<3;b++) {
				int ix=mesh.polys[vofs+b]; 
				float x=mesh.points[ix++];
				float y=mesh.points[ix++];
				float z=mesh.points[ix++];
				// mapType 2 projects onto the x/z plane, 1 onto z/y, 3 onto x/y, and 4 takes
				// explicit per-corner coordinates; 0 keeps the colour from above.
				if ( meshSurface.mapType==2 ) {
					x=x-xOfs;
					z=z-yOfs;
					// u is scaled by 256 and v by 65536. Example: a full 255-pixel tile, x at the
					// centre: (0+255*0.5)*256 = 32640.
					mesh.texCrd[uvOfs]=(mxOfs+mx*((x/width)+0.5f))*256.0f;
					mesh.texCrd[uvOfs+4]=(myOfs+mx*((-z/height)+0.5f))*65536;
				}
				if ( meshSurface.mapType==1 ) {
					x=z-xOfs;
					y=y-yOfs;
					mesh.texCrd[uvOfs]=(mxOfs+mx*((x/width)+0.5f))*256.0f;
					mesh.texCrd[uvOfs+4]=(myOfs+mx*((-y/height)+0.5f))*65536;
				}
				if ( meshSurface.mapType==3 ) {
					x=x-xOfs;
					y=y-yOfs;
					mesh.texCrd[uvOfs]=(mxOfs+mx*((x/width)+0.5f))*256.0f;
					mesh.texCrd[uvOfs+4]=(myOfs+mx*((-y/height)+0.5f))*65536;
				}
				if ( meshSurface.mapType==4 ) { //polymap
					// polyMap is consumed in order, two floats per corner, only by mapType 4
					// polygons, so the file's map coordinates must follow those polygons in
					// sequence.
					mesh.texCrd[uvOfs]=(mxOfs+mx*mesh.polyMap[pmix++])*256.0f;
					mesh.texCrd[uvOfs+4]=(myOfs+mx*mesh.polyMap[pmix++])*65536;
				}
				uvOfs++;	
			}
		}
	}
	
	
	//--------------------------------------------------------------
	// 	 calculates vertexnormals for the Phong illuminationmodel
	//--------------------------------------------------------------
	private void remapNormals(sumeamesh mesh) {

		// Three floats per flat-shaded polygon; the smooth-shaded accumulator below uses four
		// floats per point, the fourth marking that the point got a contribution.
		float[] polyNormals=new float[mesh.numPolys*3];
		float[] polyObjNormals=new float[mesh.numPoints*4];
		
		int pOfs=0;
		for (int a=0;a<mesh.numPolys<<3;a+=8) {
			int vofs=a;
			int surf=mesh.polys[vofs+3];
			sumeasurface meshSurface=(sumeasurface)surfvec.elementAt(surf);
			// Rewrites the same packed word as remapTextures, so the shading test in the last loop
			// reads the current surface settings.
			mesh.polys[vofs+7]=(meshSurface.surfType+(meshSurface.texCacheOfs<<12))+(meshSurface.envMap<<22); 

			int i1=mesh.polys[vofs];
			int i2=mesh.polys[vofs+1];
			int i3=mesh.polys[vofs+2];
			float[] normal=mesh.getNormal(i1,i2,i3);

			//-- calculate vertexnormals for polygonobjects
			int gr=meshSurface.surfType&0xf0;
			if ( (gr==sumearender.SH_REFL) || (gr==sumearender.SH_GOUR) ) {
				// Point offsets are point index times 3; times 4/3 they become point index times
				// 4. Example: point 5 has offset 15, which maps to 20.
				i1=(i1*4)/3;
				i2=(i2*4)/3;
				i3=(i3*4)/3;
				// Face normals of every smooth-shaded polygon sharing a point are summed, giving
				// an area-weighted vertex normal once normalised.
				polyObjNormals[i1]+=normal[0]; polyObjNormals[i1+1]+=normal[1]; polyObjNormals[i1+2]+=normal[2]; polyObjNormals[i1+3]=1;
				polyObjNormals[i2]+=normal[0]; polyObjNormals[i2+1]+=normal[1]; polyObjNormals[i2+2]+=normal[2]; polyObjNormals[i2+3]=1;
				polyObjNormals[i3]+=normal[0]; polyObjNormals[i3+1]+=normal[1]; polyObjNormals[i3+2]+=normal[2]; polyObjNormals[i3+3]=1;
			}
			
			//-- if normal per polygon add it to the polygonnormals vector and for remapping
			if ((meshSurface.surfType&0xf0)==sumearender.SH_FLAT) {
				// Flat polygons get their own normal and point all three normal slots at it.
				// Offsets are multiples of 3 into mesh.normals.
				polyNormals[pOfs++]=normal[0]; polyNormals[pOfs++]=normal[1]; polyNormals[pOfs++]=normal[2];
				mesh.polys[vofs+4]=pOfs-3; mesh.polys[vofs+5]=pOfs-3; mesh.polys[vofs+6]=pOfs-3;
			}
		}
		// Normal count is flat polygons plus points touched by a smooth polygon; flat normals come
		// first so the offsets stored above stay valid.
		mesh.numNormals=pOfs/3;
		for (int a=0;a<mesh.numPoints<<2;a+=4) {
			if ( polyObjNormals[a+3]==1 ) mesh.numNormals++;
		}
		mesh.normals=new float[mesh.numNormals*3];

		//-- copy polygon normals
		int pozl=0;
		for (int a=0;a<pOfs;) {
			float[] normal=matrix3x3.normalize(polyNormals[a],polyNormals[a+1],polyNormals[a+2]);
			mesh.normals[pozl++]=normal[0]; mesh.normals[pozl++]=normal[1]; mesh.normals[pozl++]=normal[2];a+=3;
		}

		//-- copy object normals (indexed by point offset)
		int[] ix_ar=new int[mesh.numPoints*3];
		int ix=0;
		for (int a=0;a<mesh.numPoints<<2;a+=4) {
			if ( polyObjNormals[a+3]==1 ) {
				ix_ar[ix]=pozl;
				float[] normal=matrix3x3.normalize(polyObjNormals[a],polyObjNormals[a+1],polyObjNormals[a+2]);
				mesh.normals[pozl++]=normal[0]; mesh.normals[pozl++]=normal[1]; mesh.normals[pozl++]=normal[2];
			}
			// ix advances for every point, flagged or not, so ix_ar stays aligned with point
			// offsets.
			ix+=3;
		}

		//-- remapping of nonplane polygons
		for (int a=0;a<mesh.numPolys<<3;a+=8) {
			// Shading group comes from the packed word, whose low bits are the surface type.
			int vofs=a;int gr=mesh.polys[a+7]&0xf0;
			if ( (gr==sumearender.SH_REFL)||(gr==sumearender.SH_GOUR) ) {
				int i1=mesh.polys[vofs];
				int i2=mesh.polys[vofs+1];
				int i3=mesh.polys[vofs+2];
				mesh.polys[vofs+4]=ix_ar[i1];
				mesh.polys[vofs+5]=ix_ar[i2];
				mesh.polys[vofs+6]=ix_ar[i3];
			}
		}
	}
	
	//--------------------------------------------------------------
	//
	//	 object and mesh loading (internal format)
	//
	//--------------------------------------------------------------
    public sumeamesh loadMesh(InputStream in) {
       	try { 
			DataInputStream dataIn=new DataInputStream(in);

			int version=dataIn.readInt();
			if ( version!=SE_VERSIONINFO ) {
				dataIn.close(); in.close();
				System.out.println("Object / version mismatch. Engine is "+SE_VERSIONINFO+" object is "+version);
				return(null);
			}
			// Stream layout: texture names, env map names, surfaces, points, polygons, then map
			// coordinates, each list preceded by its count.
			short tp=dataIn.readShort();
			System.out.println("Textures : "+tp);
			Vector envMaps=null;
			Vector texMaps=new Vector();
			Vector newSurfs=new Vector();
			
			for (int a=0;a<tp;a++) {
				String texName=dataIn.readUTF();
				texMaps.addElement(texName);
			}

			tp=dataIn.readShort();
			System.out.println("EnvMaps : "+tp);
			envMaps=new Vector();
				
			for (int a=0;a<tp;a++) {
				String texName=dataIn.readUTF();
				envMaps.addElement(texName);
			}

			tp=dataIn.readShort();
			System.out.println("Surfaces : "+tp);

			// Slot 0 holds "default", so the file's surface references are one-based relative to
			// the surfaces listed here.
			Vector sorig=new Vector();
			sorig.addElement("default");
			for (int a=0;a<tp;a++) {
				String surfName=dataIn.readUTF();
				sorig.addElement(surfName);
				int surfType=dataIn.readInt();
				System.out.println("Surface type : "+surfType);
				int rgb=dataIn.readInt();
				short shininess=dataIn.readShort();
				short transparency=dataIn.readShort();
				short texMap=0;
				// A texture index is present only when the type's low nibble is nonzero, and an
				// env map index only for reflective shading.
				if ((surfType&0x0f)!=0)
						texMap=dataIn.readShort();
				short envMap=0;
				if ((surfType&0xf0)==sumearender.SH_REFL) 
						envMap=dataIn.readShort();
				float mX=0,mY=0,mWidth=1,mHeight=1;
				short mType=dataIn.readShort();
				// mapType 0 (colour only) and 4 (explicit coordinates) carry no projection plane;
				// the defaults 0,0,1,1 stand in the surface.
				if ( (mType!=0) && (mType!=4)) {
					mX=dataIn.readFloat();
					mY=dataIn.readFloat();
					mWidth=dataIn.readFloat();
					mHeight=dataIn.readFloat();
				}
				System.out.println(surfName+" - "+surfType+" - "+mType+" rgb "+rgb+" spc "+shininess+" tp "+transparency);

				// A surface already registered under this name is kept as is, and the values just
				// read for it are discarded.
				if ( !surfHash.containsKey(surfName) ) {
					sumeasurface surf=new sumeasurface(surfName,surfType,mType,mWidth,mHeight,mX,mY);
					surf.setTexture(texMap);
					surf.setEnv(envMap);
					surf.setRGB(rgb);
					// Transparency is divided by 256 and shininess by 255, so 128 gives 0.5 and
					// 255 gives 1.0.
					surf.setTransparency(transparency/256.0f);
					surf.setSpecular(shininess/255.0f);
					addSurface(surf);
					newSurfs.addElement(surfName);
				}
			}

			// read the vertex list
			int numPoints=dataIn.readInt();
			System.out.println("Points : "+numPoints);
			// The bound is maxpolys*3 points, the space projized has before split vertices.
			if ( (numPoints<0) || (numPoints>projized.length/3) ) {
				dataIn.close(); in.close();
				System.out.println("Object point count "+numPoints+" exceeds engine capacity");
				return(null);
			}
			float[] vertices=new float[numPoints*3];
			int meshPntOfs=0;
			while (meshPntOfs<numPoints*3) vertices[meshPntOfs++]=dataIn.readFloat();

			// read the polygonlist
			int numPolys=dataIn.readInt();
			System.out.println("Polys : "+numPolys);
			if ( (numPolys<0) || (numPolys>meshPolys.length) ) {
				dataIn.close(); in.close();
				System.out.println("Object polygon count "+numPolys+" exceeds engine capacity");
				return(null);
			}
			int[] polygons=new int[8];
			// With no polygons, a single record with corner offsets 0, 3, 6 is used instead of an
			// empty array.
			polygons[0]=0;polygons[1]=3;polygons[2]=6; // dummy polygon
			if ( numPolys>0) {
				polygons=new int[numPolys<<3];
				int meshPolyOfs=0;
				while (meshPolyOfs<numPolys<<3) {
					// Indices are ints when the point count exceeds Short.MAX_VALUE (32767),
					// otherwise shorts.
					if ( numPoints>Short.MAX_VALUE ) {
						polygons[meshPolyOfs++]=dataIn.readInt()*3;
						polygons[meshPolyOfs++]=dataIn.readInt()*3;
						polygons[meshPolyOfs++]=dataIn.readInt()*3;
					}
					else {
						polygons[meshPolyOfs++]=dataIn.readShort()*3;
						polygons[meshPolyOfs++]=dataIn.readShort()*3;
						polygons[meshPolyOfs++]=dataIn.readShort()*3;
					}
					// The file's surface number goes through sorig to a name and then through
					// surfHash to the engine-wide index. A name missing from surfHash throws here,
					// and the catch below returns null.
					String surfName=(String)sorig.elementAt(dataIn.readShort());
					
					polygons[meshPolyOfs++]=((Integer)surfHash.get(surfName)).intValue();
					polygons[meshPolyOfs++]=0;polygons[meshPolyOfs++]=0;polygons[meshPolyOfs++]=0;polygons[meshPolyOfs++]=0; // lightvertexnormals
				}
			}
			sumeamesh objMesh=new sumeamesh(Float.MIN_VALUE,Float.MAX_VALUE,vertices,polygons);

			// read the polygonmap list
			int numMapCrds=dataIn.readInt();			
			System.out.println("MapCrds : "+numMapCrds);
			// Each map entry is 6 floats, three u,v pairs, one per mapType 4 polygon.
			if ( (numMapCrds<0) || (numMapCrds>meshPolys.length) ) {
				dataIn.close(); in.close();
				System.out.println("Object map coordinate count "+numMapCrds+" exceeds engine capacity");
				return(null);
			}
			if ( numMapCrds>0) {
				float[] polyMap=new float[numMapCrds*6];
				int meshPolyMapOfs=0;
				while (meshPolyMapOfs<numMapCrds*6) polyMap[meshPolyMapOfs++]=dataIn.readFloat();
				objMesh.setPolyMap(polyMap);
			}
			
			// The stream is closed before textures load, so the remaining work needs no further
			// input.
			dataIn.close();
			in.close();
			
//-- add textures and evn maps
			for (int a=0;a<texMaps.size();a++) {
				String tMap=(String)texMaps.elementAt(a);
				if ( !textureHash.containsKey(tMap) ) {
					Image img=loadTextureImage(tMap);
					int ofs=render.addTexture(img);
					textureHash.put(tMap,new Integer(ofs));
				}
			}
			for (int a=0;a<envMaps.size();a++) {
				String tMap=(String)envMaps.elementAt(a);
				if ( !envHash.containsKey(tMap) ) {
					Image img=loadTextureImage(tMap);
					int ofs=render.addEnvMap(img);
					envHash.put(tMap,new Integer(ofs));
				}
			}

			// Converts each new surface's file-local texture and env map index into the renderer
			// offset. Example: names ["a.gif","b.gif"] and texMap 1 give the offset stored for
			// "b.gif".
			for (int a=0;a<newSurfs.size();a++) {
				sumeasurface surface=getSurface((String)newSurfs.elementAt(a));
				int ofs=surface.texMap;
				// When the file lists no textures the raw index is kept.
				if ( texMaps.size()>0 ) {
					String tMap=(String)texMaps.elementAt(ofs);
					ofs=((Integer)textureHash.get(tMap)).intValue();
				}
				surface.setTexture(ofs);
				ofs=surface.envMap;
				if ( envMaps.size()>0 ) {
					String eMap=(String)envMaps.elementAt(ofs);
					ofs=((Integer)envHash.get(eMap)).intValue();
				}
				surface.setEnv(ofs);
			}
			remapMesh(objMesh);
			return(objMesh);
        }
        catch( Exception e ) {
			e.printStackTrace();
			try {in.close();} catch (Exception ee) {}
		}
        return(null);
    }
    /**
     * Reads a properties file with mesh.count and, per level n from 1, meshn.name, meshn.min and
     * meshn.max, loading each named mesh through loadMesh.
     */
    public sumeamesh[] loadLOD(InputStream in) {
		Properties props=null;
        try {
			props=new Properties();
			props.load(in);
			in.close();
			in=null;
        }
        catch( Exception e ) {
			try {if (in!=null) in.close();} catch (Exception ee) {}
			System.out.println("Error loading .LOD file : ");
			e.printStackTrace();
			return(null);
        }
        if ( props!=null ) {
			String number=props.getProperty("mesh.count");
			System.out.println("LOD count : "+number);
			try {
				int count=Integer.parseInt(number);
				// A missing or non-numeric mesh.count throws in parseInt and reaches the catch
				// below, returning null.
				sumeamesh[] meshes=new sumeamesh[count];
				for (int a=0;a<count;a++) {
					String name="mesh"+(a+1);
					String lodName=props.getProperty(name+".name");
					String lodMin=props.getProperty(name+".min");
					String lodMax=props.getProperty(name+".max");

					System.out.println("Mesh "+lodName+" min: "+lodMin+" max: "+lodMax);
					InputStream lodIn;
					// Mesh files come from the applet code base or, standalone, from the local
					// file system.
					if ( applet!=null ) {
						lodIn=new URL(applet.getCodeBase(),lodName).openStream();
					}
					else
						lodIn=new FileInputStream(lodName);
						
					meshes[a]=loadMesh(lodIn);
					if ( meshes[a]==null ) {
						System.out.println("Error loading LOD mesh "+lodName);
						// One failed level discards the whole set.
						return(null);
					}
					// Distances must be integer strings; a value such as "10.5" throws and ends
					// the load with null.
					float minDist=(float)Integer.parseInt(lodMin);
					float maxDist=(float)Integer.parseInt(lodMax);
					meshes[a].setDist(minDist,maxDist);
				}
				return(meshes);
			}
			catch (Exception e) {
				System.out.println("Error loading LOD data!");
				e.printStackTrace();
			}
        }
		return(null);
	}
	//--------------------------------------------------------------
	//
	//	 absolute value, speed optimized
	//
	//--------------------------------------------------------------
	private float abs(float d) {
		return(d >= 0 ? d : -d);
    }

	//--------------------------------------------------------------
	//
	//	 rotation & translatiematrix calculation
	//
	//--------------------------------------------------------------
    private void transformNode(sumeanode node) {
		// Skips work only for a valid node without a target; targeted nodes are recomputed on
		// every call, since their target may have moved.
		if ( (!node.invalid) && (node.target==null) ) return;
		if ( node.parent!=null ) {
			transformNode(node.parent);
			// The parent chain is resolved first so the parent's world matrix is current before
			// composing.
			node.RTmatrix=matrix3x4.mul3x4(node.parent.RTmatrix,node.matrix);
		}
		// A target replaces the composed matrix with a look-at matrix from this node's position to
		// the target.
		if ( node.target!=null ) {
			transformNode(node.target);
			float[] pos=node.getPos();
			float[] up=new float[3];
			float[] targetPos=node.target.getPos();
			if ( node.parent!=null ) {
				// The up vector is the parent's second matrix column; without a parent it is
				// (0,-1,0).
				up[0]=node.parent.RTmatrix.m01;
				up[1]=node.parent.RTmatrix.m11;
				up[2]=node.parent.RTmatrix.m21;
			}
			else
				up[1]=-1;
			node.RTmatrix=new matrix3x4(pos,targetPos,up);
		}
		node.invalid=false;
	}
	
	//--------------------------------------------------------------
	//
	//	 scene render : cull, rotate and project objects and mesh-objects 
	//	 and send them to the the renderer
	//
	//	 * view frustum and bounding box culling
	//	 * Z (depth) depth sort ou poly overdraw and speed optimization
	//
	//--------------------------------------------------------------
    
    public void renderObjects(sumeacamera c,sumeaobject[] workBlock,int renderFlags) {

		// Nothing is drawn for an empty block or a missing camera.
		if (workBlock.length==0) return;
		if (c==null) return;

		transformNode(c);
		
		fov=c.fov; fovn=-fov;
		nearClip=c.nearClip; farClip=c.farClip;
		// Example: a 320-wide view with fov 160 gives xmid 160, vrx 1 and vrxm 1/cos(45°) ≈ 1.414.
		vrx=xmid/fov; vry=ymid/fov; // view rectangle
		vrxm= (float)(1/Math.cos(Math.atan(vrx))); // x-direction*cos(alpha) multiplier
		vrym= (float)(1/Math.cos(Math.atan(vry))); // y-direction*cos(alpha) multiplier
		fovPnc=fov/nearClip;
		fovnPnc=fovn/nearClip;

		matrix3x4 CTM=c.RTmatrix;
		
		int[] displayBlock=new int[workBlock.length];
		int counter=0;

		//-- generate/inverse the camera matrix
		matrix3x4 ICTM=matrix3x4.inv3x4(CTM);
		float i00=ICTM.m00,i01=ICTM.m01,i02=ICTM.m02,i03=ICTM.m03;
		float i10=ICTM.m10,i11=ICTM.m11,i12=ICTM.m12,i13=ICTM.m13;
		float i20=ICTM.m20,i21=ICTM.m21,i22=ICTM.m22,i23=ICTM.m23;

		//-- cull in camera space
		int blockLen=0; //-- display clipblock
		for (int a2=0;a2<workBlock.length;a2++) {
			sumeaobject o=workBlock[a2];
			// Root objects are tested with their own matrix; children are deferred until their
			// parent chain is transformed by transformNode below.
			if ( o.parent==null ) {
				float[] pos=o.getPos();
				float x=pos[0];
				float y=pos[1];
				float z=pos[2];

				float radius=o.bRadius;
				// nz first holds camera-space x; the test then reassigns it to camera-space z
				// inside the expression, and Java's left-to-right order keeps both uses correct.
				float nz=x*i00+y*i01+z*i02+i03;
				// A bounding sphere passes when its distance outside each side plane, |x|-vrx*z,
				// stays below its radius times vrxm.
				if ( (abs(nz)-(vrx)*(nz=x*i20+y*i21+z*i22+i23))<(radius*vrxm) && (abs(x*i10+y*i11+z*i12+i13)-(vry)*nz<(radius*vrym)) ) {
					
					// The sphere must reach beyond the near plane and start before the far plane.
					if ( nz>(nearClip-radius) && (nz-radius<farClip) ) {
						o.ocm=matrix3x4.mul3x4(ICTM,o.matrix);
						o.nz=nz-radius;
						// The sort key is the sphere's nearest depth truncated to an int.
						s_dis[blockLen]=(int)o.nz; s_ofs[blockLen++]=a2;
					}
				}
			}
			else
				displayBlock[counter++]=a2;
		}

		for (int a3=0;a3<counter;a3++) {
			int a2=displayBlock[a3];
			sumeaobject o=workBlock[a2];
			transformNode(o);
			float[] pos=o.getPos();
			float x=pos[0];
			float y=pos[1];
			float z=pos[2];

			float radius=o.bRadius;
			// For children the combined matrix is built first; its translation column gives the
			// camera-space centre tested below.
			o.ocm=matrix3x4.mul3x4(ICTM,o.RTmatrix);

			float nz=o.ocm.m03;
			if ( (abs(nz)-(vrx)*(nz=o.ocm.m23))<(radius*vrxm) && (abs(o.ocm.m13)-(vry)*nz<(radius*vrym)) ) {
				
				if ( nz>(nearClip-radius) && (nz-radius<farClip) ) {
					o.nz=nz-radius;
					s_dis[blockLen]=(int)o.nz; s_ofs[blockLen++]=a2;
				}
			}
		}

		//-- Depth sort Front to Back (ofcourse!)
		if ( (renderFlags&sumearender.FLG_REND_SORT_OBJ)==sumearender.FLG_REND_SORT_OBJ ) {
			// Without the flag, objects render in workBlock order with root objects first.
			sumeautil.sortFB(s_dis,s_ofs,blockLen);
		}
		
		sumeamesh mesh=null;
		for (int a4=0;a4<blockLen;a4++) {

			sumeaobject o=workBlock[s_ofs[a4]];
			matrix3x4 OCTM=o.ocm;
			
			float om00=OCTM.m00,om01=OCTM.m01,om02=OCTM.m02,om03=OCTM.m03;
			float om10=OCTM.m10,om11=OCTM.m11,om12=OCTM.m12,om13=OCTM.m13;
			float om20=OCTM.m20,om21=OCTM.m21,om22=OCTM.m22,om23=OCTM.m23;
	
			//-- test bounding box 
			boolean draw=true;
			// Only ent objects get the occlusion test; the others are drawn if they passed
			// culling.
			if ( o.ent==true ) {
				// The box test needs the whole sphere in front of the camera (nz>0) so every
				// corner depth stays positive for the divide.
				if ( o.box && (o.nz>0) ) {
					float sX_min=Float.MAX_VALUE;
					float sY_min=Float.MAX_VALUE;
					float sZ_min=Float.MAX_VALUE;
					float sX_max=-Float.MAX_VALUE;
					float sY_max=-Float.MAX_VALUE;
					float[] bbox=o.bBox;
					// Eight corners, 24 floats, are projected to find the screen rectangle and
					// nearest depth handed to isHidden.
					for (int a=0;a<24;) {
						float x=bbox[a++];
						float y=bbox[a++];
						float z=bbox[a++];
						float tz=x*om20+y*om21+z*om22+om23;
						if ( tz<sZ_min ) sZ_min=tz;
						float sx=(x*om00+y*om01+z*om02+om03)*fov/tz+xmid;
						if ( sx<sX_min ) sX_min=sx;
						if ( sx>sX_max ) sX_max=sx;
						float sy=(x*om10+y*om11+z*om12+om13)*fovn/tz+ymid;
						if ( sy<sY_min ) sY_min=sy;
						if ( sy>sY_max) sY_max=sy;
					}
					draw=!render.isHidden(sX_min,sY_min,sX_max,sY_max,sZ_min);
				}
				else {
					// 2d-only object
					if ( om23>0 ) {
						// A box-less object uses its projected bounding circle as a square.
						float sX=(om03)*fov/(om23)+xmid;
						float sY=(om13)*fovn/(om23)+ymid;
						float bRadius=o.bRadius*fov/(om23);
						draw=!render.isHidden(sX-bRadius,sY-bRadius,sX+bRadius,sY+bRadius,o.nz);
					}
				}
			}
			if ( draw ) {
				// Picks the first level whose range contains the centre depth om23; if none
				// matches, the loop ends on the last mesh.
				if (o.displayMesh==-1) {
					for (int a=0;a<o.meshes.length;a++) {
						mesh=o.meshes[a];
						if ( (om23>=mesh.minDist) && (om23<mesh.maxDist) ) break;
					}
				}
				else
					mesh=o.meshes[o.displayMesh];
			
				// calculate/inverse local normal matrix
				sumealight targetLight=o.targetLight;
				matrix3x3 lm;
				// Without a target light, normals are rotated by the object-to-camera matrix.
				if ( targetLight==null ) {
					targetLight=cameraLight;
					lm=o.ocm;
				}
				else {
					transformNode(targetLight);
					matrix3x4 objMatrix=o.RTmatrix;
					lm=matrix3x3.mul3x3(new matrix3x3(targetLight.getPos(),o.getPos()),objMatrix);
				}

				float lm00=lm.m00,lm01=lm.m01,lm02=lm.m02;
				float lm10=lm.m10,lm11=lm.m11,lm12=lm.m12;
				float lm20=lm.m20,lm21=lm.m21,lm22=lm.m22;
				float nx,ny,nz;
				float[] meshNormals=mesh.normals;
				int ofs4=mesh.numNormals*3;
				for (int b=0;b<ofs4;) {
					nx=meshNormals[b];ny=meshNormals[b+1];nz=meshNormals[b+2];
					normalZUV[b++]=nx*lm20+ny*lm21+nz*lm22;
					// Lit x maps around 32768 with a span of 32760 and y around 8388608 with
					// 8388600. Example: a normal of x=1 yields 65528.
					normalZUV[b++]=32768+((nx*lm00+ny*lm01+nz*lm02)*32760.0f);
					normalZUV[b++]=8388608+((nx*lm10+ny*lm11+nz*lm12)*8388600.0f);
				}			

				//-- rotate/project the Meshpoints
				int clipOfs=0;
				float[] meshPoints=mesh.points;
				ofs4=mesh.numPoints*3;
				for (int b=0;b<ofs4;) {
					float x=meshPoints[b];
					float y=meshPoints[b+1];
					float z=meshPoints[b+2];
					float tz=x*om20+y*om21+z*om22+om23;
					// Points behind the near plane keep old screen values but their depth is
					// stored, so the clipper can detect them.
					if ( tz>=nearClip) {
						projized[b++]=(x*om10+y*om11+z*om12+om13)*fovn/tz+ymid;
						projized[b++]=(x*om00+y*om01+z*om02+om03)*fov/tz+xmid;
					}
					else {
						// The screen slots are skipped and the point is counted as clipped.
						b+=2;
						clipOfs++;
					}
					projized[b++]=tz;
				}

				int ofs1=mesh.numPolys<<3;
				int[] meshPolygons=mesh.polys;
				mPolyCnt=0;
				cPolyCnt=0;
				if ( clipOfs>0 ) { // near clipping necessary
					// If every point is behind the near plane the object is skipped.
					if ( clipOfs==mesh.numPoints ) continue; // skip complete out of viewing volume
					// Points the splitter at this mesh's arrays and starts appending after its
					// points and normals.
					resetSplitter(mesh);
					for (int b=0;b<ofs1;) {
						int clip=0; 
						int ix1=meshPolygons[b];
						// Bit 1, 2 or 4 marks corner 1, 2 or 3 behind the near plane.
						if ( projized[ix1+2]<nearClip ) clip=1;
						ix1=meshPolygons[b+1];
						if ( projized[ix1+2]<nearClip ) clip+=2;
						ix1=meshPolygons[b+2];
						if ( projized[ix1+2]<nearClip ) clip+=4;
						if ( clip==0 ) { meshPolys[mPolyCnt++]=b; } // no near clip
						else if (clip<7) splitPolygon(OCTM,clip,b);
						b+=8;
					}
				}
				else {
					for (int b=0;b<ofs1;) {
						meshPolys[mPolyCnt++]=b; // all polys visible
						b+=8;
					}
				}

				// Split polygons go first, then the untouched ones; both batches share projized
				// and normalZUV.
				if (cPolyCnt>0) {
					render.renderPolygons(cPolyCnt,projized,cPolys,cTexCrd,normalZUV,clipPolys,targetLight,o.flags);
				}
				if (mPolyCnt>0) {
					render.renderPolygons(mPolyCnt,projized,mesh.polys,mesh.texCrd,normalZUV,meshPolys,targetLight,o.flags);
				}
			}
		}
    }

    public void preRender(int needPal) {
		render.preRender(needPal);
    }
    public void postRender(int swap) {
		render.postRender(swap);
    }
    
	//--------------------------------------------------------------
	//
	//	 polygon clipper
	//
	//	 Polygons are only clipped at nearclip, whenever
	//	 this is necessary. All out-of-viewing volume objects
	//	 are culled, before arriving at polygon clipping.
	//
	//--------------------------------------------------------------

	private float[] sPoints;
	/**
	 * Point, polygon and texture arrays of the mesh being split, set by resetSplitter.
	 */
	private int[] sPolys;
	private float[] sTex;
	/**
	 * Write positions for the next split record in cPolys/cTexCrd, the next split vertex in
	 * projized and the next interpolated entry in normalZUV.
	 */
	private int pOffs;	// cPolys offset
	private int prOffs; // projized offset
	private int uvOffs; // zuv offset
	
	private void resetSplitter(sumeamesh mesh) {
		sPoints=mesh.points;
		sPolys=mesh.polys;
		sTex=mesh.texCrd;
		pOffs=0; prOffs=mesh.numPoints*3; uvOffs=mesh.numNormals*3;
	}

	/**
	 * Cuts one polygon at the near plane. Two new vertices are appended at prOffs and prOffs+3.
	 * One clipped corner leaves a quad, emitted as two triangles; two clipped corners leave one
	 * triangle. Texture and shading values are interpolated with the same edge parameters.
	 */
	private void splitPolygon(matrix3x4 CTM,int clip,int ofs) {

		float x1=0,y1=0,x2=0,y2=0,s=0,s2=0;
		float n1x=0,n1y=0,n1z=0,n2x=0,n2y=0,n2z=0,n3x=0,n3y=0,n3z=0;

		int ix1=sPolys[ofs];int ix2=sPolys[ofs+1];int ix3=sPolys[ofs+2];
		int surf=sPolys[ofs+3];int uv1=sPolys[ofs+4];int uv2=sPolys[ofs+5];int uv3=sPolys[ofs+6];
		int surfmap=sPolys[ofs+7]; 
		
		float x_b1=sPoints[ix1],y_b1=sPoints[ix1+1],z_b1=sPoints[ix1+2];
		// Camera-space x and y are recomputed from the mesh points because projized holds screen
		// values, which are stale for clipped corners.
		float xa1=x_b1*CTM.m00+y_b1*CTM.m01+z_b1*CTM.m02+CTM.m03;
		float ya1=x_b1*CTM.m10+y_b1*CTM.m11+z_b1*CTM.m12+CTM.m13;
		float z1=projized[ix1+2];
		float x_b2=sPoints[ix2],y_b2=sPoints[ix2+1],z_b2=sPoints[ix2+2];
		float xa2=x_b2*CTM.m00+y_b2*CTM.m01+z_b2*CTM.m02+CTM.m03;
		float ya2=x_b2*CTM.m10+y_b2*CTM.m11+z_b2*CTM.m12+CTM.m13;
		float z2=projized[ix2+2];
		float x_b3=sPoints[ix3],y_b3=sPoints[ix3+1],z_b3=sPoints[ix3+2];
		float xa3=x_b3*CTM.m00+y_b3*CTM.m01+z_b3*CTM.m02+CTM.m03;
		float ya3=x_b3*CTM.m10+y_b3*CTM.m11+z_b3*CTM.m12+CTM.m13;
		float z3=projized[ix3+2];
		// Bitmap surfaces have a nonzero low type nibble and need per-corner u,v; the others only
		// carry the two colour halves.
		boolean bitmap=(surfmap&0x0f)!=0;
		if ( bitmap ) {
			x1=sTex[ofs];	
			x2=sTex[ofs+1];	
			x_b3=sTex[ofs+2];	
			y1=sTex[ofs+4];	
			y2=sTex[ofs+5];	
			y_b3=sTex[ofs+6];	
		}
		else {
			x1=sTex[ofs];	
			x2=sTex[ofs+1];	
		}

		// lookup the vertexnormal / ZUV values of the polygon corners

		boolean texMap=(surfmap&0xe0)!=0;
		if ( texMap ) {
			n1x=normalZUV[uv1];n1y=normalZUV[uv1+1];n1z=normalZUV[uv1+2];
			n2x=normalZUV[uv2];n2y=normalZUV[uv2+1];n2z=normalZUV[uv2+2];
			n3x=normalZUV[uv3];n3y=normalZUV[uv3+1];n3z=normalZUV[uv3+2];
		}

		switch (clip) {
		case 1: // v1
			// s runs from the clipped corner toward the next one. Example: nearClip 1, z1 0, z2 5
			// gives s = (1-0)/(5-0) = 0.2.
			s=(nearClip-z1)/(z2-z1);
			s2=(nearClip-z1)/(z3-z1);
			// The tex and flat helpers are called before addPoly, because they write at pOffs
			// before addPoly advances it.
			clipCrd2(s,s2,xa1,ya1,xa2,ya2,xa3,ya3);

			if (bitmap) {
				clipTex2(s,s2,x1,y1,x2,y2,x_b3,y_b3);
			}
			else {
				clipFlat2(x1,x2);
			}

			if ( texMap ) {
				int oofs=clipZUV2(s,s2,n1x,n1y,n1z,n2x,n2y,n2z,n3x,n3y,n3z);
				// The quad becomes two triangles: (cut A, v2, v3) and (cut A, v3, cut B).
				addPoly(prOffs,ix2,ix3,surf,oofs,uv2,uv3,surfmap);
				addPoly(prOffs,ix3,prOffs+3,surf,oofs,uv3,oofs+3,surfmap);
			} else {
				addPoly(prOffs,ix2,ix3,surf,uv1,uv2,uv3,surfmap);
				addPoly(prOffs,ix3,prOffs+3,surf,uv1,uv2,uv3,surfmap);
			}
			break;
		case 2: // v2
			s=(nearClip-z2)/(z3-z2);
			s2=(nearClip-z2)/(z1-z2);
			clipCrd2(s,s2,xa2,ya2,xa3,ya3,xa1,ya1);

			if (bitmap) {
				clipTex2(s,s2,x2,y2,x_b3,y_b3,x1,y1);
			}
			else {
				clipFlat2(x1,x2);
			}

			if ( texMap ) {
				int oofs=clipZUV2(s,s2,n2x,n2y,n2z,n3x,n3y,n3z,n1x,n1y,n1z);
				addPoly(prOffs,ix3,ix1,surf,oofs,uv3,uv1,surfmap);
				addPoly(prOffs,ix1,prOffs+3,surf,oofs,uv1,oofs+3,surfmap);

			} else {
				addPoly(prOffs,ix3,ix1,surf,uv1,uv2,uv3,surfmap);
				addPoly(prOffs,ix1,prOffs+3,surf,uv1,uv2,uv3,surfmap);
			}
			break;
		case 3: // v1,v2
			s=(nearClip-z2)/(z3-z2);
			s2=(nearClip-z1)/(z3-z1);
			// Corners 1 and 2 are clipped; the triangle that remains is (cut on edge v2-v3, v3,
			// cut on edge v1-v3).
			clipCrd1(s,s2,xa2,ya2,xa3,ya3,xa1,ya1);

			if (bitmap) {
				clipTex1(s,s2,x2,y2,x_b3,y_b3,x1,y1);
			}
			else {
				clipFlat1(x1,x2);
			}

			if ( texMap ) {
				int oofs=clipZUV1(s,s2,n2x,n2y,n2z,n3x,n3y,n3z,n1x,n1y,n1z);
				addPoly(prOffs,ix3,prOffs+3,surf,oofs,uv3,oofs+3,surfmap);
			} else {
				addPoly(prOffs,ix3,prOffs+3,surf,uv1,uv2,uv3,surfmap);
			}
			break;
		case 4: // v3
			s=(nearClip-z3)/(z1-z3);
			s2=(nearClip-z3)/(z2-z3);
			clipCrd2(s,s2,xa3,ya3,xa1,ya1,xa2,ya2);

			if (bitmap) {
				clipTex2(s,s2,x_b3,y_b3,x1,y1,x2,y2);
			}
			else {
				clipFlat2(x1,x2);
			}

			if ( texMap ) {
				int oofs=clipZUV2(s,s2,n3x,n3y,n3z,n1x,n1y,n1z,n2x,n2y,n2z);
				addPoly(prOffs,ix1,ix2,surf,oofs,uv1,uv2,surfmap);
				addPoly(prOffs,ix2,prOffs+3,surf,oofs,uv2,oofs+3,surfmap);
			} else {
				addPoly(prOffs,ix1,ix2,surf,uv1,uv2,uv3,surfmap);
				addPoly(prOffs,ix2,prOffs+3,surf,uv1,uv2,uv3,surfmap);
			}
			break;
		case 5: // v3,v1
			s=(nearClip-z1)/(z2-z1);
			s2=(nearClip-z3)/(z2-z3);
			clipCrd1(s,s2,xa1,ya1,xa2,ya2,xa3,ya3);

			if (bitmap) {
				clipTex1(s,s2,x1,y1,x2,y2,x_b3,y_b3);
			}
			else {
				clipFlat1(x1,x2);
			}

			if ( texMap ) {
				int oofs=clipZUV1(s,s2,n1x,n1y,n1z,n2x,n2y,n2z,n3x,n3y,n3z);
				addPoly(prOffs,ix2,prOffs+3,surf,oofs,uv2,oofs+3,surfmap);
			} else {
				addPoly(prOffs,ix2,prOffs+3,surf,uv1,uv2,uv3,surfmap);
			}
			break;
		case 6: // v2,v3
			s=(nearClip-z3)/(z1-z3);
			s2=(nearClip-z2)/(z1-z2);
			clipCrd1(s,s2,xa3,ya3,xa1,ya1,xa2,ya2);

			if (bitmap) {
				clipTex1(s,s2,x_b3,y_b3,x1,y1,x2,y2);
			}
			else {
				clipFlat1(x1,x2);
			}

			if ( texMap ) {
				int oofs=clipZUV1(s,s2,n3x,n3y,n3z,n1x,n1y,n1z,n2x,n2y,n2z);
				addPoly(prOffs,ix1,prOffs+3,surf,oofs,uv1,oofs+3,surfmap);
			} else {
				addPoly(prOffs,ix1,prOffs+3,surf,uv1,uv2,uv3,surfmap);
			}
			break;
		}
		// Each split appends exactly two vertices, so the vertex offset always moves by 6.
		prOffs+=6; 
	}

	private void addPoly(int cf1,int cf2,int cf3,int spec,int uv1,int uv2,int uv3,int surfmap) {
		// Each record's offset in cPolys is listed in clipPolys so the renderer can iterate them
		// like meshPolys.
		clipPolys[cPolyCnt++]=pOffs;
		cPolys[pOffs++]=cf1;
		cPolys[pOffs++]=cf2;
		cPolys[pOffs++]=cf3;
		cPolys[pOffs++]=spec;
//-- vertexnormals/texcoords
		cPolys[pOffs++]=uv1;
		cPolys[pOffs++]=uv2;
		cPolys[pOffs++]=uv3;
		cPolys[pOffs++]=surfmap;
	}

	/**
	 * Used for two clipped corners: the first cut lies on edge 1-2, the second on edge 3-2, both
	 * toward the kept corner passed second.
	 */
	private void clipCrd1(float s,float s2,float xa1,float ya1,float xa2,float ya2,float xa3,float ya3) {//x,y
		projized[prOffs]=(s*(ya2-ya1)+ya1)*fovnPnc+ymid;
		projized[prOffs+1]=(s*(xa2-xa1)+xa1)*fovPnc+xmid;
		projized[prOffs+2]=nearClip;

		projized[prOffs+3]=(s2*(ya2-ya3)+ya3)*fovnPnc+ymid;
		projized[prOffs+4]=(s2*(xa2-xa3)+xa3)*fovPnc+xmid;
		projized[prOffs+5]=nearClip;
	}

	/**
	 * Used for one clipped corner: both cuts start at that corner, along edges 1-2 and 1-3.
	 */
	private void clipCrd2(float s,float s2,float xa1,float ya1,float xa2,float ya2,float xa3,float ya3) {//x,y
		projized[prOffs]=(s*(ya2-ya1)+ya1)*fovnPnc+ymid;
		projized[prOffs+1]=(s*(xa2-xa1)+xa1)*fovPnc+xmid;
		projized[prOffs+2]=nearClip;

		projized[prOffs+3]=(s2*(ya3-ya1)+ya1)*fovnPnc+ymid;
		projized[prOffs+4]=(s2*(xa3-xa1)+xa1)*fovPnc+xmid;
		projized[prOffs+5]=nearClip;
	}

	/**
	 * Writes one triangle's u (slots 0..2) and v (4..6), matching the single triangle emitted for
	 * two clipped corners.
	 */
	private void clipTex1(float s,float s2,float xa1,float ya1,float xa2,float ya2,float xa3,float ya3) { //u,v
		cTexCrd[pOffs]=s*(xa2-xa1)+xa1;
		cTexCrd[pOffs+1]=xa2;
		cTexCrd[pOffs+2]=s2*(xa2-xa3)+xa3;
		
		cTexCrd[pOffs+4]=s*(ya2-ya1)+ya1;
		cTexCrd[pOffs+5]=ya2;
		cTexCrd[pOffs+6]=s2*(ya2-ya3)+ya3;
	}

	private void clipFlat1(float xa1,float ya1) { //u,v
		cTexCrd[pOffs]=xa1;
		cTexCrd[pOffs+1]=ya1;
	}

	/**
	 * Copies the colour halves into both triangle records, 8 floats apart.
	 */
	private void clipFlat2(float xa1,float ya1) { //u,v
		cTexCrd[pOffs]=xa1;
		cTexCrd[pOffs+1]=ya1;

		cTexCrd[pOffs+8]=xa1;
		cTexCrd[pOffs+9]=ya1;
	}

	/**
	 * Writes the two triangles emitted for one clipped corner, 8 floats apart, matching the order
	 * of the two addPoly calls.
	 */
	private void clipTex2(float s,float s2,float xa1,float ya1,float xa2,float ya2,float xa3,float ya3) {//u,v

		float xa=s*(xa2-xa1)+xa1;
		float ya=s*(ya2-ya1)+ya1;
		
		cTexCrd[pOffs]=xa;
		cTexCrd[pOffs+1]=xa2;
		cTexCrd[pOffs+2]=xa3;
		
		cTexCrd[pOffs+4]=ya;
		cTexCrd[pOffs+5]=ya2;
		cTexCrd[pOffs+6]=ya3;

		cTexCrd[pOffs+8]=xa;
		cTexCrd[pOffs+9]=xa3;
		cTexCrd[pOffs+10]=s2*(xa3-xa1)+xa1;

		cTexCrd[pOffs+12]=ya;
		cTexCrd[pOffs+13]=ya3;
		cTexCrd[pOffs+14]=s2*(ya3-ya1)+ya1;
	}

	/**
	 * Appends the two cut vertices' shading values after the mesh normals and returns the first
	 * one's offset; the second lies 3 further.
	 */
	private int clipZUV1(float s,float s2,float xa1,float ya1,float za1,float xa2,float ya2,float za2,float xa3,float ya3,float za3) {
		normalZUV[uvOffs++]=s*(xa2-xa1)+xa1;
		normalZUV[uvOffs++]=s*(ya2-ya1)+ya1;
		normalZUV[uvOffs++]=s*(za2-za1)+za1;
		
		normalZUV[uvOffs++]=s2*(xa2-xa3)+xa3;
		normalZUV[uvOffs++]=s2*(ya2-ya3)+ya3;
		normalZUV[uvOffs++]=s2*(za2-za3)+za3;
		return(uvOffs-6);
	}

	private int clipZUV2(float s,float s2,float xa1,float ya1,float za1,float xa2,float ya2,float za2,float xa3,float ya3,float za3) {
		normalZUV[uvOffs++]=s*(xa2-xa1)+xa1;
		normalZUV[uvOffs++]=s*(ya2-ya1)+ya1;
		normalZUV[uvOffs++]=s*(za2-za1)+za1;
		
		normalZUV[uvOffs++]=s2*(xa3-xa1)+xa1;
		normalZUV[uvOffs++]=s2*(ya3-ya1)+ya1;
		normalZUV[uvOffs++]=s2*(za3-za1)+za1;
		return(uvOffs-6);
	}

	public sumealight getCameraLight() {
		return(cameraLight);
	}
	
}
