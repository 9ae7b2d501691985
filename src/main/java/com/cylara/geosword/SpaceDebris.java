/*
 * Keeps one piece of debris, an invisible pivot object in a jPCT world, near the camera. Each
 * update checks whether its position projects inside the frame buffer. When it does not, update
 * moves the pivot to the caller's position plus one of eight preset random offsets.
 * getrandomposition reads the same offset list so callers can place things around the pivot.
 */
package com.cylara.geosword;

import com.threed.jpct.Camera;
import com.threed.jpct.FrameBuffer;
import com.threed.jpct.Interact2D;
import com.threed.jpct.Matrix;
import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.World;

import java.util.Random;

public class SpaceDebris 
{
	private static final String TAG="com.cylara.geosword.SpaceDebris";
	public static final int MAXDEBRIS=60;
	public SimpleVector currentpos=null;
	public SimpleVector currentrot=null;
	public SimpleVector rotvector = null;
	public Matrix wmatrix = null;
	public Object3D pivot = null;
	public Object3D[] mesh = null;
	public String meshfile=null;
	public int meshfileindex=-1;
	public SimpleVector screenvec = null;
	public int index=0;
	public Random rand;
	public SimpleVector[] randomveclist;
	
	public SpaceDebris(World world,long seedBound)
	{
		rotvector=new SimpleVector(SimpleVector.ORIGIN);
		pivot=Object3D.createDummyObj();
		world.addObject(pivot);
		pivot.setOrigin(SimpleVector.ORIGIN);
		//generate a list of random offset vectors
		rand=new Random();
		// The seed is 100 plus the clock modulo seedBound+1, so seedBound 9 gives seeds 100 to
		// 109; each offset component lies between -128 and 128.
		rand.setSeed(100+System.currentTimeMillis()%(1+seedBound));
		randomveclist=new SimpleVector[8];
		int j=0;
		while (j<8)
		{
			float x=256.0f*(rand.nextFloat()-0.5f);
	        float y=256.0f*(rand.nextFloat()-0.5f);
	        float z=256.0f*(rand.nextFloat()-0.5f);
	        randomveclist[j]=new SimpleVector(x,y,z);
	        j++;
		}
	}
	
	public SimpleVector getrandomposition()
	{
		index++;
		if (index>7)
		{
			index=0;
		}
		// index advances before use, so the first call uses offset 1 and offset 0 comes after
		// offset 7; calcAdd leaves the pivot's translation unchanged.
		return pivot.getWorldTransformation().getTranslation().calcAdd(randomveclist[index]);
	}
	
	public void update(Camera camera,FrameBuffer fbuffer,float x,float y,float z,float dx,float dy,float dz)
	{
		//reposition the debris near the camera once it is outside the camera's view
				if (!inview(camera,fbuffer))
				{
					index++;
					if (index>7)
					{
						index=0;
					}
					if (wmatrix==null)
					{
						wmatrix=pivot.getWorldTransformation();
					}
					else
					{
						wmatrix=pivot.getWorldTransformation(wmatrix);
					}
					if (currentpos==null)
					{
						currentpos=wmatrix.getTranslation();
					}
					currentpos=wmatrix.getTranslation(currentpos);
					// Translating by the negated position returns the pivot to the origin, so the
					// next translate places it absolutely: from (10,0,0) it moves to 0, then with
					// x 5, offset 20 and dx 1 to x 26.
					currentpos.scalarMul(-1);
					pivot.translate(currentpos);
					//map the current position to the vector
					currentpos.x=x+randomveclist[index].x+dx;
					currentpos.y=y+randomveclist[index].y+dy;
					currentpos.z=z+randomveclist[index].z+dz;
					pivot.translate(currentpos);
					// currentpos is refreshed so inview tests the new spot on the next update.
					wmatrix=pivot.getWorldTransformation(wmatrix);
					currentpos=wmatrix.getTranslation(currentpos);
				}
	}

	private boolean inview(Camera camera, FrameBuffer fbuffer)
	{
		boolean visible=false;
		if (currentpos==null)
		{
			currentpos=this.pivot.getWorldTransformation().getTranslation();
		}
		if (screenvec==null)
		{
			Interact2D.project3D2D(camera,fbuffer,currentpos);
		}
		screenvec=Interact2D.project3D2D(camera,fbuffer,currentpos,screenvec);
		if (screenvec!=null)
		{
			// Visible means the projection lands within 0..width-1 and 0..height-1; a null
			// projection counts as not visible.
			if (!(screenvec.x<0)&&!(screenvec.y<0)&&!(screenvec.x>=fbuffer.getWidth())&&!(screenvec.y>=fbuffer.getHeight()))
			{
				visible=true;
			}
		}
		return visible;
	}
}
