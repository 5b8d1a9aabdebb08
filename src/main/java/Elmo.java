import com.calronor.engine.sumeacamera;
import com.calronor.engine.sumeamesh;
import com.calronor.engine.sumeanode;
import com.calronor.engine.sumeaobject;

public class Elmo {
	private sumeaobject[] objects;
	private MetaBall[] balls;
	private EyeBall[] eyes;
	private float[] expPos;
	private float heading=0.0f;
	private float pos_x=0.0f;
	private float pos_z=0.0f;
	private float c_walk=0.0f;
	private float c_breath=0.0f;
	private float c_oneshot=0.0f;
	private boolean alive=true;
	private int mode=MODE_WAIT;
	private sumeamesh eye;
	private sumeaobject elmo;
	private sumeanode tgt;
	private long lastActionTime;
	private long actionTime=4000;
	public void stop() {
		// After this, live(), reset() and the shape methods throw NullPointerException on the null
		// arrays until giveShape runs again.
		balls=null;
		eyes=null;
		objects=null;
	}
	private static float PI=(float) Math.PI;  /*Some globals*/
	private static float DOUBLEPI=2*PI;
	private static float HALFPI=PI/2;
	private static float DEF_SIZE=1000.0f;
	private static float TURN=2.0f;
	private static float TURNMAX=3.0f;
	private static float POOLEDGE1=19000.0f;
	private static float POOLEDGE2=29000.0f;
	/*Modes*/
	private static int MODE_WAIT=0;
	private static int MODE_WALK=1;
	private static int MODE_JUMP=2;
	private static int MODE_FLIP=3;
	private static int MODE_BADMUTATION=4;
	private static int MODE_MELT=10;
	private static int MODE_EXPLODE=11;
	private static int MODE_DEAD=20;
	private float turnSpd=0.0f;				/*Current turnspeed*/
	private float turnSpd_o=0.0f;			/*Original turnspeed at start of walk*/
	private float flipStart=0.0f;
	private float flipAmount=0.0f;
	private float lastDis;
	private float walkDepth;	/*Depth of walk*/
	private float walkSpeed;	/*Speed of walk*/
	private float walkBend;		/*Bending while walking*/
	private float jumpHeight;	/*Height of jumps*/
	private float jumpLength;	/*Length of jumps*/
	private float hyperActivity;/*Speed multiplier for the activities of the elmo*/
	private int eyeBlink;		/*Eyeblink predisposition*/
	private int canDo;			/*Toggles for the CANDO functions, each bit 1 if elmo can do it*/
	private int iq;//Smartness of elmo
	private int bm1;
	private int bm2;
	/*For some values we need tables*/
	private static float[] flipAmounts={-DOUBLEPI,-(PI+HALFPI),-PI,-HALFPI,HALFPI,PI,PI+HALFPI,DOUBLEPI};//8
	private static float[] walkSpeeds={2.6f,1.8f,1.6f,1.4f,1.3f,1.2f,1.1f,1.0f};//8
	private static float[] walkDepths={550f,600f,650f,700f,750f,800f,850f,900f};	//tight to wide //8
	private static float[] walkBends={0.05f,0.07f,0.1f,0.13f,0.17f,0.2f,0.22f,0.25f};//some to lots // 8
	private static float[] hyperActs={1.0f,1.0f,1.0f,1.0f,1.0f,1.0f,1.1f,1.3f};//8
	private static float[] jumpLengths={8000,7000,6000,5000,6500,7000,7500,8000};	//8
	private static float[] jumpHeights={5000,6000,7000,8000,9000,10000,10000,10000};	//low to high //8
	private float[] src;
	public sumeaobject getElmo() {
		return elmo;
	}
	/**
	 * parseDNA: Parse the DNA of Elmo for various genetic attributes
	 * 
	 * @param dna:The DNA of Elmo in an integer array
	 * 
	 */
	private void parseDNA(int[] dna) {
		// Each gene is masked to 0..7 so it always indexes the 8-entry tables, even for negative
		// ints. WALKTYPE picks depth and speed together, so they stay paired.
		walkDepth=walkDepths[dna[DNA.WALKTYPE]&7];
		walkSpeed=walkSpeeds[dna[DNA.WALKTYPE]&7];
		walkBend=walkBends[dna[DNA.WALKBEND]&7];
		jumpLength=jumpLengths[dna[DNA.JUMPTYPE]&7];
		jumpHeight=jumpHeights[dna[DNA.JUMPTYPE]&7];
		hyperActivity=hyperActs[dna[DNA.HYPERACTIVITY]&7];
		iq=dna[DNA.IQ]&7;
		// canDo packs two 3-bit genes, CANDO1 in bits 0-2 and CANDO2 in bits 3-5; e.g. 5 and 2
		// give 5|16=21.
		canDo=(dna[DNA.CANDO1]&7);/*Can do bits*/
		canDo|=(dna[DNA.CANDO2]&7)<<3;
		bm1=dna[DNA.BADMUTATION1]&7;
		bm2=dna[DNA.BADMUTATION2]&7;
		/*if walkspeed is above 1.4f and walkBend above 0.2 then we divide walkBend by 2.0*/
		if ((walkSpeed>=1.4f)&&(walkBend>=0.2f)){
			walkBend=walkBend/2.0f;
		}
		for (int j=0;j<8;j++) {
			System.out.println(flipAmounts[j]);
		}
	}
	/**
	 * Elmo: Constructor for Elmo, creates Elmo based on mesh's and target
	 * 
	 * @param body:The body itself as sumeamesh
	 * @param eye:  The eye of Elmo
	 * @param tgt:  The target for the eyes, usually the camera
	 * @param dna	The DNA in an integerarray
	 */
	public Elmo(sumeamesh body, sumeamesh eye, sumeacamera tgt, int[] dna) {
		/************************************
		 * Parse dna and glimpse at attributes
		 ************************************/
		parseDNA(dna);
		this.eye=eye;
		this.tgt=tgt;
		// balls and eyes stay null until giveShape is called, so live() needs giveShape first.
		elmo=new sumeaobject(body,"ElmoMain");
		elmo.setRadius(12000f);	/*This is the rough estimate radius for Elmo*/
		// pickNewMode reads hyperActivity, so it must follow parseDNA. With lastActionTime still 0
		// the timer has expired and it picks at once. Its return value is dropped, so mode stays
		// MODE_WAIT and only the actionTime and turn/flip values it writes remain.
		pickNewMode();
	}
	/**
	 * giveShape: Gives Elmo a shape, the shape is simply an array of points.
	 * The shape can be generated with HyperLattice or some other tool to create a 
	 * shape to be placed in this function as an array.
	 * @param src: The array
	 * @param balls: The amount of balls in the shape, optimally the amount of vertices in the imported object
	 * @param eyes : The amount of eyes. The eyes will use up the last remaining vertices
	 */
	public void giveShape(float[] src, int balls, int eyes){
		// objects[0] is always the body; eyes fill 1..eyes, each parented to the body and aimed at
		// tgt.
		objects=new sumeaobject[1+eyes];
		objects[0]=elmo;
		// src holds (balls+eyes) xyz triplets, balls first, then eyes. reset() reads it every
		// frame, so it must keep at least (balls+eyes)*3 floats.
		this.src=src;
		/***************************EYES*********************************************************************************/
		this.eyes=new EyeBall[eyes];
		for (int j=0;j<eyes;j++) {
			objects[1+j]=new sumeaobject(this.eye,"ElmoEye");
			objects[1+j].setParent(elmo);
			objects[1+j].setTarget(this.tgt);
			this.eyes[j]=new EyeBall(0.0f,0.0f,0.0f,objects[1+j]);
		}
		/***************************EYES*********************************************************************************/
		this.balls=new MetaBall[balls];
		for (int j=0;j<this.balls.length;j++) {
			this.balls[j]=new MetaBall(0.0f,0.0f,0.0f,DEF_SIZE);
		}
/*Create an explosion map*/
		expPos=new float[(balls+eyes)*3];
		int j=0;// we'll use it as i
		// Each pass writes one triplet: x and z in [-6000,6000), y in [0,12000). explode() scales
		// these further.
		while (j<(balls+eyes)*3) {
			expPos[j++]=(float)(Math.random()*12000.0-6000.0);
			expPos[j++]=(float)(Math.random()*12000.0);
			expPos[j++]=(float)(Math.random()*12000.0-6000.0);
		}
		// Needs balls, eyes and src set above.
		initOffsets();
	}
	/***
	 * Get the bounding box of the shape
	 * @return Bounding box
	 */
	public float[] getBounds() {
		// Bounds cover balls only, not eyes. The result is {minx,miny,minz,maxx,maxy,maxz}.
		float minx=Float.MAX_VALUE;
		float miny=Float.MAX_VALUE;
		float minz=Float.MAX_VALUE;
		float maxx=-Float.MAX_VALUE;
		float maxy=-Float.MAX_VALUE;
		float maxz=-Float.MAX_VALUE;
		for (int j=0;j<balls.length;j++) {
			MetaBall ball=balls[j];
			if (ball.x<minx) minx=ball.x;
			if (ball.y<miny) miny=ball.y;
			if (ball.z<minz) minz=ball.z;
			if (ball.x>maxx) maxx=ball.x;
			if (ball.y>maxy) maxy=ball.y;
			if (ball.z>maxz) maxz=ball.z;
		}
		/***
		 * Collect array to return
		 */
		float[] bounds=new float[6];
		bounds[0]=minx;bounds[1]=miny;bounds[2]=minz;
		bounds[3]=maxx;bounds[4]=maxy;bounds[5]=maxz;
		/*Return*/
		return bounds;
	}
	/**
	 * Reset the positions of balls and eyes
	 */
	public void reset() {
		// Restores the rest pose from src, so each action applies its offsets to the rest shape
		// instead of piling them up frame after frame.
		int i=0;
		for (int j=0;j<balls.length;j++) {
			MetaBall ball=balls[j];
			ball.x=src[i++];
			ball.y=src[i++];
			ball.z=src[i++];
		}
		for (int j=0;j<eyes.length;j++) {
			EyeBall ball=eyes[j];
			ball.x=src[i++];
			ball.y=src[i++];
			ball.z=src[i++];
			ball.update();
		}
	}
	/**
	 * Set the values so that the heading is at origo, used for first-time start-up 
	 * of from center-ball
	 */
	public void center() {
		pos_x=0.0f;
		pos_z=0.0f;
		heading=0.0f;
	}
	/**
	 * Initoffsets of the balls and eyes, basically uses the bounding box as a grid
	 * that is used as a normalizing tool for the movement functions in elmo. If you
	 * think of each ball and eye as existing in a bounding box, the normalized values are
	 * simply which point in the box each point of reference have. 
	 */
	public void initOffsets() {
		reset();
		/*********************************************
		 * Now go through vertices and find min and max
		 *********************************************/
		float[] bounds=getBounds();
		// If all balls share a coordinate the range is 0, and float division gives NaN or
		// infinity, not an exception.
		float rx=bounds[3]-bounds[0];
		float ry=bounds[4]-bounds[1];
		float rz=bounds[5]-bounds[2];
		for (int j=0;j<balls.length;j++) {
			MetaBall ball=balls[j];
			// Normalized to 0..1 within the ball bounds; e.g. x from -2000 to 2000 with
			// ball.x=1000 gives ox=0.75. Eyes outside those bounds get values outside 0..1.
			ball.ox=(ball.x-bounds[0])/(rx);
			ball.oy=(ball.y-bounds[1])/(ry);
			ball.oz=(ball.z-bounds[2])/(rz);
		}
		for (int j=0;j<eyes.length;j++) {
			EyeBall ball=eyes[j];
			ball.ox=(ball.x-bounds[0])/(rx);
			ball.oy=(ball.y-bounds[1])/(ry);
			ball.oz=(ball.z-bounds[2])/(rz);
		}
	}


	/*Actions now follow*/
	/**
	 * breath: The basic breathing action which expands and contract the balls but also has
	 * influence over the full width of Elmo. 
	 * @param dt delta time of the action
	 */
	private void breath(float dt) {/*Controls breath, width and channel of the action*/
		// hyperActivity 1.0 gives speed 1 and 1.3 gives 1.9, so hyperactive elmos breathe faster.
		float speed=3.0f*(hyperActivity-1.0f)+1.0f;
		float c=c_breath;			/*Amplitude conservation*/
		c_breath+=dt*speed;
		float c_angle=c*DOUBLEPI;
		for (int j=0;j<balls.length;j++) {
			MetaBall ball=balls[j];
			// The weight peaks at oy=0.5 (0.25) and is 0 at top and bottom, so the middle ball's
			// power swings 1000..1225.
			float breath=(0.5f-abs(ball.oy-0.5f));//0.0..0.5
			breath=breath*breath;//0.0..0.25
			ball.power=DEF_SIZE+breath*(float)(Math.sin(c_angle)*900.0/2.0+450.0);
		}
	}
	/**
	 * walk:The basic walking action that moves the started shape perpendicular to just under each eye.
	 * The shape is distorted by also modifying coordinates in addition to the big movement to make Elmo
	 * appear alive.
	 * @param dt Delta time of the action
	 * @param width The width of the distortion in addition to the full width of the body.
	 * @param speed Speed of Elmo
	 */
	private void walk(float dt, float width, float speed) {			/*Controls breath, width, channel and speed of movement*/
		float c_ox=0;				
		float c_oy=0;
		float c_oz=0;
		float scale=hyperActivity;	/*How activity influences walking*/
		float dwidth=0.0f;			/*Temporary direction*/
		c_walk+=speed*dt*scale;		
		// 10 whole cycles of 2π, so wrapping leaves the sine phase unchanged.
		while (c_walk>=10) {		/*Rare chance to go over but check anyway*/
			c_walk-=10;
		}
		float c_angle=c_walk;		/*Angle compensated conservation*/
		c_angle*=DOUBLEPI;
		dwidth=width*DOUBLEPI*speed*dt*scale;	/*Dist per frame*/
			/***************************************
			 * c_angle is the angle used in calculating parametric equations
			 * dt is the delta-time
			 * dwidth is the movement per frame distance
			 * 
			 * Each point except heading is moved according to some function which
			 * currently just returns sinus-values for each dimension. 
			 */
			for (int j=0;j<balls.length;j++) {
				MetaBall ball=balls[j];
				/*Variables that conserve the current position:*/
				c_ox=ball.ox;
				// (1-oy)^2*width means the bottom (oy=0) sways the full width and the top not at
				// all.
				c_oy=1-ball.oy;
				c_oz=ball.oz;
				c_oy*=c_oy*width;
				c_ox*=PI;
				c_oz*=PI;
				ball.y+=c_oy*Math.sin(c_angle+c_ox+c_oz);	//dist
				ball.z+=c_oy*Math.cos(c_angle+c_ox+c_oz);
			}
		for (int j=0;j<eyes.length;j++) {
			EyeBall ball=eyes[j];
			/*Variables that conserve the current position:*/
			c_ox=ball.ox;
			// Eyes only get the y sway, no z.
			c_oy=1-ball.oy;
			c_oz=ball.oz;
			c_oy*=c_oy*width;
			c_ox*=PI;
			c_oz*=PI;
			ball.y+=c_oy*Math.sin(c_angle+c_ox+c_oz);	//dist
			ball.update();
		}
		/*Distance to origo before this step*/
		float radial_distance=(float) Math.sqrt(pos_x*pos_x+pos_z*pos_z);
		// Moves by (sin(heading), -cos(heading)) times dwidth; heading 0 moves along -z.
		float[] dxz=rot(heading+PI,0.0f,dwidth);
		pos_x+=dxz[0];
		pos_z+=dxz[1];
		/*We simulate the gravitation or centripetal acceleration of the pool by manipulating the turning of Elmo if the
		 * distance to origo is greater than POOLEDGE1. POOLEDGE2 means you walk off and explode*/
		if (radial_distance>POOLEDGE2) {
			c_oneshot=0.0f;
			mode=MODE_EXPLODE;
			alive=false;
			return;
		}
		else if (radial_distance>POOLEDGE1) {
			// Moving outward in the edge band turns at TURNMAX, in the sign of the walk's original
			// turn; moving inward restores it. lastDis is only updated inside the band.
			if (lastDis<radial_distance) {
				if (turnSpd_o<0.0f) turnSpd=-TURNMAX;
				else
					turnSpd=TURNMAX;
			} else {
				turnSpd=turnSpd_o;
			}
			lastDis=radial_distance;
		}
		heading+=turnSpd*dt*scale;
		bend(c_angle,walkBend);
	}
	/**
	 * Bend:The arform of bend will simply bend each point around a virtual circle, not introducing
	 * too much stresses into the animation.
	 * @param direction The direction of movement
	 * @param strength The strength of movement
	 */
	private void bend(float direction, float strength) {
		float temp2;
		// Each point rotates in the xy-plane by angle*oy, so the top bends up to ±strength radians
		// and the bottom not at all.
		float angle=(float)Math.sin(direction)*strength;	/*-stren -> stren*/
		float[] buffer;
		for (int j=0;j<balls.length;j++) {
			MetaBall ball=balls[j];
			temp2=angle*ball.oy;
			buffer=rot(temp2,ball.x,ball.y);
			ball.x=buffer[0];
			ball.y=buffer[1];
		}
		for (int j=0;j<eyes.length;j++) {
			EyeBall ball=eyes[j];
			temp2=angle*ball.oy;
			buffer=rot(temp2,ball.x,ball.y);
			ball.x=buffer[0];
			ball.y=buffer[1];
			ball.update();
		}
	}
	/**
	 * Flip:This is a fun movement where we flip over no matter what the angle we are at.
	 * The principle is to reverse the up/down but also do a full turn
	 * 
	 * @param dt Delta time
	 * @param ht Height of jump
	 * @param amount The amount of rotating we want
	 * @return false or true if the Elmo have finished its action
	 */
	private boolean flip(float dt, float ht, float amount) {
		/*this function have a basic starting value in the h us following:
		 * cos*PI+PI
		 * which is then used as % of translation over the amount already saved
		 * to simulate a normal start/stop motion. 
		 */
		float c=c_oneshot;			/*Amplitude conservation*/
		// c is read before the increment, so the frame that sees c>=1 is the one that finishes.
		c_oneshot+=dt*hyperActivity;	/*Increase amplitute*/
		if (c>=1.0f) {
			actionTime=0;
			c_oneshot=0.0f;
			// Snaps heading to the exact end value so the eased steps leave no drift; actionTime=0
			// lets pickNewMode choose right away.
			heading=flipStart+amount;
			return true; /*We're finished*/
		} else {
			// h=(1-cos(πc))/2 eases 0..1, e.g. 0.5 at c=0.5.
			float h=(float)((Math.cos(c*PI+PI)+1.0)/2.0);	/*h holds the current relative progress 0..1*/
			h*=amount;	/*h is now the relative direction*/
			heading=flipStart+h;
			float a1=(float) Math.sin(PI+c*PI*3.0f);
			float a2=(float) Math.sin(c*PI);
			a2=a2*a2;
			// a1=-sin(3πc)*sin^4(πc); a3 keeps only its positive half, halved, for the lower part.
			a1=a1*(a2*a2);											/*Our sin-function*/
			float a3=a1/2.0f;
			if (a3<=0.0f) {
				a3=0.0f;
			}
			/*Now for some movement*/
			float t1;
			for (int j=0;j<balls.length;j++) {
				MetaBall ball=balls[j];
				t1=(1.0f-ball.oy);
				ball.y=ball.y+ht*a1*ball.oy+ht*a3*t1;
				// t1=2c+oy-1 staggers the twist: the top turns from c=0 to 0.5 and the bottom from
				// 0.5 on. Points before their window are counter-rotated by -h to keep the start
				// orientation. Points past it are held at the final heading.
				t1=c*2.0f+ball.oy-1.0f;
				float deg=-h;
				if (t1>=0.0f) deg=(float)((Math.cos(c*PI+PI)+1.0)/2.0)*amount-h;
				if (t1>=1.0f) deg=amount-h;
				float[] dxz=rot(deg,ball.x,ball.z);
				ball.x=dxz[0];
				ball.z=dxz[1];
			}
			for (int j=0;j<eyes.length;j++) {
				EyeBall ball=eyes[j];
				t1=(1.0f-ball.oy);
				ball.y=ball.y+ht*a1*ball.oy+ht*a3*t1;
				t1=c*2.0f+ball.oy-1.0f;
				float deg=-h;
				if (t1>=0.0f) deg=(float)((Math.cos(c*PI+PI)+1.0)/2.0)*amount-h;
				if (t1>=1.0f) deg=amount-h;
				float[] dxz=rot(deg,ball.x,ball.z);
				ball.x=dxz[0];
				ball.z=dxz[1];
				ball.update();
			}
		}
		return false;	/*We're not finished*/
	}
	/**
	 * Jump:The jump function moves upwards and forward/backward according to angle and the length of
	 * the jump, speed is balanced with a start/stop acceleration
	 * 
	 * @param dt Delta time
	 * @param h Height of the jump
	 * @param l Length of jump
	 * @return True or false depending if the elmo has finished its jump
	 */
	private boolean jump(float dt, float h, float l) {
		/*This function have a basic starting value in the h us following:
		 * cos*PI+PI
		 * which is then used as % of translation over the amount already saved
		 * to simulate a normal start/stop motion. 
		 */
		float c=c_oneshot;			/*Amplitude conservation*/
		c_oneshot+=dt*hyperActivity;	/*Increase amplitute*/
		if (c>=1.0f) {
			actionTime=0;
			c_oneshot=0.0f;
			// On completion the full jump length is added to pos along heading+PI, matching the -z
			// offset the shape carried. The next reset() removes that offset.
			float[] tmp=rot(heading+PI,0.0f,l);	
			pos_x+=tmp[0];
			pos_z+=tmp[1];
			float radial_distance=(float) Math.sqrt(pos_x*pos_x+pos_z*pos_z);
			if (radial_distance>POOLEDGE2) {
				mode=MODE_EXPLODE;
				alive=false;
				// Returns false so live() does not call pickNewMode and overwrite MODE_EXPLODE.
				return false;
			}
			return true; /*We're finished*/
		} else {
			float a1=(float) Math.sin(PI+c*PI*3.0f);
			float a2=(float) Math.sin(c*PI);
			a2=a2*a2;
			a1=a1*(a2*a2);											/*Our sin-function*/
			float a3=a1/2.0f;
			// t1 eases 0..1 over the whole jump and moves the top. t2 eases only for c in (1/3,
			// 2/3) and moves the bottom, so the top leads; at c=0.5 both are 0.5.
			float t1=(float)((1.0f+Math.cos(c*PI+PI))/2.0f);	/*For forward backward*/
			float t2=0.0f;
			if (c>0.3333f) {
				t2=(float)((1.0f+Math.cos((c-0.3333f)*3.0f*PI+PI))/2.0f);	/*For forward backward*/
			}
			if (c>0.6666f) {
				t2=1.0f;
			}
			float h_2=l*dt;
			if (a3<=0.0f) {
				a3=0.0f;
			}
			for (int j=0;j<balls.length;j++) {
				MetaBall ball=balls[j];
				float c_oy=1.0f-ball.oy;		/*This is the up/down scale*/
				ball.y=ball.y+h*a1*ball.oy+h*a3*c_oy;
				ball.z-=l*t1*ball.oy+l*t2*c_oy;
				
			}
			for (int j=0;j<eyes.length;j++) {
				EyeBall ball=eyes[j];
				float c_oy=1.0f-ball.oy;		/*This is the up/down scale*/
				ball.y=ball.y+h*a1*ball.oy+h*a3*c_oy;
				ball.z-=l*t1*ball.oy+l*t2*c_oy;
				ball.update();
			}
			float[] dxz=rot(heading+PI,0.0f,l*t2);
			float next_x=pos_x+dxz[0];
			float next_z=pos_z+dxz[1];
			float radial_distance=(float) Math.sqrt(next_x*next_x+next_z*next_z);
			// On death mid-jump, false is still returned, which keeps MODE_EXPLODE.
			if (radial_distance>POOLEDGE2) {
				mode=MODE_EXPLODE;
				alive=false;
				actionTime=0;
				c_oneshot=0.0f;
			}
		}
		return false;	/*We're not finished*/
	}
	
	private void melt(float dt) {
		float c=c_oneshot;			/*Amplitude conservation*/
		c_oneshot+=dt;	/*Increase amplitute*/
		// Clamped so the final melted pose is held on later frames.
		if (c>=1.0f) {
			c=1.0f;
			c_oneshot=1.0f;
		}
		c=(float)((1.0+Math.cos(c*PI+PI))/2.0);
		float inv=1.0f-c;
		/*modify ball by ball*/
		float px=0.0f,pz=0.0f;
		for (int j=0;j<balls.length;j++) {
			MetaBall ball=balls[j];
			// At c=1 y reaches 0 and x,z scale by (2-oy): the bottom spreads to twice its width
			// and the top stays put; e.g. oy=0, x=500 ends at 1000.
			px=ball.x*(2-ball.oy);
			pz=ball.z*(2-ball.oy);
			ball.x+=(px-ball.x)*c;
			ball.y=ball.y*inv;
			ball.z+=(pz-ball.z)*c;
		}
		for (int j=0;j<eyes.length;j++) {
			EyeBall ball=eyes[j];
			px=ball.x*(2-ball.oy);
			pz=ball.z*(2-ball.oy);
			ball.x+=(px-ball.x)*c;
			ball.y=ball.y*inv;
			ball.z+=(pz-ball.z)*c;
			ball.update();
		}
	}
	/**Explode:
	 * Explode is a mode that simply sends each component to its random next area 
	 * of space with all parts gathered per one axis then moved individually in the
	 * other axis, to simulate a settling or a "splash-" to give Elmo a little more life
	 * 
	 * @param dt
	 */
	private void explode(float dt) {
		float c=c_oneshot;			/*Amplitude conservation*/
		c_oneshot+=dt;	/*Increase amplitute*/
		if (c>=1.0f) {
			c=1.0f;
			c_oneshot=1.0f;
		}
		float dx=0.0f,dy=0.0f,dz=0.0f;
		// sin(c·π/2) eases out. Targets are expPos scaled to x,z in [-12000,12000) and y in
		// [0,36000). y is multiplied by (1-c), so it rises, then settles to 0 at c=1.
		c=(float) Math.sin(c*HALFPI);
		float inv=1.0f-c;
		/*modify ball by ball*/
		int k=0;
		for (int j=0;j<balls.length;j++) {
			dx=expPos[k++]*2;
			dy=expPos[k++]*3;
			dz=expPos[k++]*2;
			MetaBall ball=balls[j];
			ball.x+=c*(dx-ball.x);
			ball.y=inv*(ball.y+c*(dy-ball.y));
			ball.z+=c*(dz-ball.z);
			
		}
		// k carries on from the balls, matching the balls-then-eyes layout of expPos.
		for (int j=0;j<eyes.length;j++) {
			dx=expPos[k++]*2;
			dy=expPos[k++]*3;
			dz=expPos[k++]*2;
			EyeBall ball=eyes[j];
			ball.x+=c*(dx-ball.x);
			ball.y=inv*(ball.y+c*(dy-ball.y));
			ball.z+=c*(dz-ball.z);
			ball.update();
		}
	}
	/**
	 * Live:Updates Elmo minor life and decides whether he should do something
	 * or keep on doing something
	 * 
	 */
	public boolean live(float dt) {
		/*This method gives Elmo some life by updating action frames*/
		boolean moved=false;
		// Every frame starts from the rest pose, and breath and actions add their offsets on top.
		reset();
		if (alive){
			breath(dt);
			// Stays true while waiting or walking, so pickNewMode is asked every such frame unless
			// a walk off the pool has just set MODE_EXPLODE; it returns the current mode until
			// actionTime has passed.
			boolean result=true;
			if (mode==MODE_JUMP) {
				result=jump(dt,jumpHeight,jumpLength);
				moved=true;
			}
			if (mode==MODE_FLIP) {
				result=flip(dt,jumpHeight,flipAmount);
				moved=true;
			}
			if (mode==MODE_WALK) {
				walk(dt,walkDepth,walkSpeed);
				moved=true;
			}
		
			if (result&&alive) mode=pickNewMode();
		}
		else		/*Special modes when not alive*/
		{
			if (mode==MODE_MELT) {
				melt(dt);
				moved=false;
				
			}
			if (mode==MODE_EXPLODE) {
				explode(dt);
				moved=false;
			}
		}
		// True only while alive and jumping, flipping or walking.
		return moved;
	}
	
	private int pickNewMode() {
		int result;
		int ok=0;
		int action=0;
		result=mode;
		// Until actionTime ms have passed since the last pick, the current mode is returned
		// unchanged.
		if ((System.currentTimeMillis())-lastActionTime>actionTime) {
			while (ok==0) {
				// Values 0..4 map directly onto MODE_WAIT..MODE_BADMUTATION. WAIT is always
				// accepted, so the loop ends.
				action=(int) (Math.random()*5.0);		/*Pick a random action*/
				if (action==MODE_WAIT) {
					result=action;
					actionTime=(int) (Math.random()*5000.0+1000);
					ok=1;
				}
				if ((action==MODE_WALK)&&canWalk()) {
					// turnSpd is in [-1,1). 0 becomes 0.1, so turnSpd_o always has a sign for the
					// edge turn in walk().
					turnSpd=(float) (Math.random()*TURN-TURN/2.0f);
					if (turnSpd==0.0f) turnSpd=0.1f;
					turnSpd_o=turnSpd;
					result=action;
					float mod=1;//shorter walks when turning faster
					// |turnSpd|=1 gives mod 4, so a 3000..13000 ms walk shrinks to 750..3250 ms.
					mod=abs(turnSpd)*3.0f+1.0f;
					actionTime=(int)((Math.random()*10000.0+3000)/mod);
					ok=1;
				}
				if ((action==MODE_JUMP)&&canJump()) {
					// Jump and flip end on their own c_oneshot progress, not actionTime, and start
					// from c_oneshot as left here.
					result=action;
					ok=1;
				}
				if ((action==MODE_FLIP)&&canFlip()) {
					result=action;
					/*flipAmount*/
					int temp=(int) (Math.random()*50);
					flipStart=heading;
					// temp&7 picks one of the eight flipAmounts, all nonzero quarter-turn
					// multiples from -2π to 2π.
					flipAmount=flipAmounts[temp&7];
					ok=1;
				}
				if ((action==MODE_BADMUTATION)&&hasBadMutation()) {
					// c_oneshot restarts the melt; alive=false routes live() to the dead modes.
					c_oneshot=0.0f;
					alive=false;
					result=MODE_MELT;
					ok=1;
				}
			}
			/*Values*/
			actionTime=(int)(actionTime/hyperActivity);
			lastActionTime=System.currentTimeMillis();
		}
		return result;
	}
	private float abs(float t) {
		if (t>=0.0f) return t;
		else return -t;
	}
	private float[] rot(float amount, float x, float y) {
		/*Rotation in the xy-plane*/
		float x_ = 0; 
		float y_ = 0;
		 
        // Rotates (x,y) counterclockwise by amount radians into a new 2-element array;
        // rot(π/2,1,0) ≈ (0,1).
        x_ = (float) (Math.cos(amount)*x - Math.sin(amount)*y);
        y_ = (float) (Math.sin(amount)*x + Math.cos(amount)*y);
        float[] tmp=new float[2];
		tmp[0]=x_;
		tmp[1]=y_;
		return tmp;
	}
	public sumeaobject[] getObjects(){
		return objects;
	}
	public MetaBall[] getBalls() {
		return balls;
	}
	/**
	 * Get position of Elmo
	 * @return position
	 */
	public float[] getPos() {
		// The layout is {x, z, -heading}: index 1 is z, and the heading sign is flipped.
		float[] pos=new float[3];
		pos[0]=pos_x;
		pos[1]=pos_z;
		pos[2]=-heading;
		return pos;
	}
	/**
	 * Returns the eyes as objects but actually also contain ox,oy,oz and x,y,z 
	 * too
	 * @return eyeball array
	 */
	public EyeBall[] getEyes() {
		return eyes;
	}
	/**
	 * Return the IQ of the Elmo
	 * @return IQ
	 */
	public int getIQ() {
		return iq;
	}
	/**
	 * Can Elmo walk?
	 */
	private boolean canWalk() {
		return true;
	}
	/**
	 * Can Elmo jump?
	 */
	private boolean canJump() {
		return true;
	}
	/**
	 * Can Elmo flip?
	 */
	private boolean canFlip() {
		return true;
	}
	/**
        * If Elmo have badmutations, do they have both can't walk and can't jump
 * then stop being alive or if both bm1 and bm2 are the same
	 */
	private boolean hasBadMutation() {
		// With the shown can* checks returning true, the first test never holds and this reduces
		// to bm1==bm2.
		if ((!canWalk())&&(!canJump())&&(!canFlip())) return true;
		else if (bm1==bm2) return true;
		else return false;
	}
}
