/*
 * Loads a textured model from app assets into a jPCT object and keeps per-model data with it:
 * index, team, base hit points, bounding box and centre. Both loaders follow the same path: open
 * the model and texture streams, read the model, register the texture under "geosword_" plus the
 * model count and bind it, build, then close both streams in finally. Errors are logged rather
 * than thrown, and any failure in opening, reading or closing returns false.
 */
package com.cylara.geosword;

import android.content.res.AssetManager;
import android.util.Log;

import com.threed.jpct.Loader;
import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.Texture;
import com.threed.jpct.TextureManager;

import java.io.InputStream;

public class Mesh
{
	private static final String TAG = "com.cylara.geosword.Mesh";
	public Object3D obj; //The actual mesh
	public int index; //Position in arrays (how many times added)
	public int team; //Team of the ship
	public SimpleVector centre;
	public int basehp; //Default hp
	public float[] meshbox;//minX,maxX,...minZ,maxZ
	
	public Mesh()
	{
		index=-1;
		team=0; //No team to start with ships added to teams
		centre=null; //SimpleVector of centre of mesh
	}
	
	/**
	 * Reads a jPCT serialized model. Unlike loadobj, it also fills meshbox and centre, so callers
	 * that need those must use this loader.
	 */
	public boolean loadencryptedserializedobj(AssetManager assetMgr, String filename, String texfile, int modelcount, int baseHP)
	{

		Log.i(TAG,"Loading:"+filename+", "+texfile+" index:"+modelcount);
		InputStream inb=null; //model input stream
		InputStream inc=null; //texture input stream
		EncryptedInputStream encinb=null; //model input stream (internal)
		EncryptedInputStream encinc=null; //texture input stream (internal)
		boolean successflag=true; 
		boolean encinb_open=false;
		boolean encinc_open=false;
		try
		{
			// If the texture asset fails to open, inb is already open and is still closed in
			// finally.
			inb=assetMgr.open(filename);
			inc=assetMgr.open(texfile);
			try
			{
				// index is set before reading, so it keeps the new value even if loading then
				// fails.
				index = modelcount;
				obj = Loader.loadSerializedObject(inb);
				// Passing true asks jPCT to keep the texture's alpha channel.
				Texture texture = new Texture(inc,true);
				// Texture names are keyed by modelcount, so different models need different
				// counts.
				TextureManager.getInstance().addTexture("geosword_"+modelcount, texture);
				obj.setTexture("geosword_"+modelcount);
				obj.build();
				//Translate ship if necessary
				if (filename.contains("cap1.dat"))
				{
					// Only files whose name contains cap1.dat are shifted. The origin is set, and
					// translateMesh then moves the vertex data by it, so the bounding box and
					// centre read below include the shift.
					obj.setOrigin(new SimpleVector(-43f,0f,-27f));
					obj.translateMesh();
				}
				meshbox=obj.getMesh().getBoundingBox();
				Log.i(TAG,"Meshbox:minX:"+meshbox[0]+" maxX:"+meshbox[1]+" minY:"+meshbox[2]+" maxY:"+meshbox[3]+" minZ:"+meshbox[4]+" maxZ:"+meshbox[5]);
				centre=obj.getCenter();
				basehp=baseHP;
				Log.i(TAG,"Successfully loaded:"+filename);
			}
			catch(Exception e)
			{
				  Log.e(TAG,"Error reading Serialised file");
				  successflag=false;
				  e.printStackTrace();
			}

		} catch (Exception e) {
			Log.e(TAG,"Error opening serialised asset file");
			successflag=false;
			e.printStackTrace();
		}
		finally
		{
		   // Each stream is closed in its own try, so a failure closing one still lets the other
		   // close. Any close failure also makes the result false.
		   if (inb != null)
		    {
			try
			{
					inb.close();
			} catch (Exception e)
			{
					Log.e(TAG,"Error closing serialised assets stream");
					successflag=false;
					e.printStackTrace();
			}
		    }
		   if (encinb_open)
			{
				try
				{
					encinb.close();
				} catch (Exception e)
				{
					Log.e(TAG,"Error closing encin stream");
					successflag=false;
					e.printStackTrace();
				}			
			}
		  if (inc != null)
		    {
			try
			{
					inc.close();
			} catch (Exception e)
			{
					Log.e(TAG,"Error closing serialised assets stream");
					successflag=false;
					e.printStackTrace();
			}
		    }
		   if (encinc_open)
			{
				try
				{
					encinc.close();
				} catch (Exception e)
				{
					Log.e(TAG,"Error closing encintex stream");
					successflag=false;
					e.printStackTrace();
				}			
			}	
		}//Finally
		return successflag;
		
	}
	
	/**
	 * Loads the first object of a 3DS file at scale 1. meshbox and centre keep whatever values
	 * they had before.
	 */
	public boolean loadobj(AssetManager assetMgr, String filename, String texfile, int modelcount, int baseHP)
	{

		Log.i(TAG,"Loading:"+filename+", "+texfile+" index:"+modelcount);
		InputStream inb=null; //model input stream
		InputStream inc=null; //texture input stream
		boolean successflag=true; 
		try
		{
			inb=assetMgr.open(filename);
			inc=assetMgr.open(texfile);
			try
			{
				index = modelcount;
				// Only element 0 is kept, so any further objects in the file are dropped.
				obj = Loader.load3DS(inb, 1f)[0];
				Texture texture = new Texture(inc);
				TextureManager.getInstance().addTexture("geosword_"+modelcount, texture);
				obj.setTexture("geosword_" + modelcount);
				obj.build();
				basehp=baseHP;
				Log.i(TAG,"Successfully loaded:"+filename);
			}
			catch(Exception e)
			{
				  Log.e(TAG,"Error reading 3DS file");
				  successflag=false;
				  e.printStackTrace();
			}

		} catch (Exception e) {
			Log.e(TAG,"Error opening asset file");
			successflag=false;
			e.printStackTrace();
		}
		finally
		{
		   if (inb != null)
		    {
			try
			{
					inb.close();
			} catch (Exception e)
			{
					Log.e(TAG,"Error closing assets stream");
					successflag=false;
					e.printStackTrace();
			}
		    }
		  if (inc != null)
		    {
			try
			{
					inc.close();
			} catch (Exception e)
			{
					Log.e(TAG,"Error closing assets stream");
					successflag=false;
					e.printStackTrace();
			}
		    }
		}//Finally
		return successflag;
	}
}
