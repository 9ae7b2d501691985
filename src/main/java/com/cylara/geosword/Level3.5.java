package com.cylara.geosword;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;
import com.cylara.geosword.common.HardPoint;
import com.cylara.geosword.common.Ship;
import com.cylara.geosword.common.Weapon;
import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.Texture;
import com.threed.jpct.TextureManager;
import com.threed.jpct.World;
import java.io.IOException;
import java.io.InputStream;

public class Level3
{
	public int j;
	public int size;
	public SpaceDebris spacedebris[];
	/**
	 * Stays -1 until readfrominput reads a ship in slots 0-15.
	 */
	public volatile int ateami = -1;
	/**
	 * Stays -1 until readfrominput reads a ship in slots 16-31.
	 */
	public volatile int dteami = -1;
	/**
	 * Holds up to 32 ships, indexed by record position in the input.
	 */
	public Ship[] ships = new Ship[32];
	public AssetManager assets;
		
	//= = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =
	public void createallmeshes(World world)
	{
	}
	//= = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =
	public void createspacedebris(World world)
	{
		// Exactly 60 debris entries. The loop below fills each one.
		spacedebris = new SpaceDebris[60];
		Bitmap bmp = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);								
		int pixcolors[] = new int[16*16];
		bmp.getPixels(pixcolors, 0, 16, 0, 0, 16, 16);
		// Every pixel starts fully transparent, so only the plus shape drawn below shows.
		for (j=0; j<16*16; j++){pixcolors[j] = 0;}
								
		// Covers the 3x3 block around pixel (7,7). Corners stay transparent, leaving a plus shape.
		for (int x=6; x<9; x++)
		{
			for (int y=6; y<9; y++)
			{
			j = y*16 + x;
			if ( (x==7 || y==7) )
				{
				if (x==7 && y==7)
					{
					pixcolors[j] = 0xffffffff;
					}
				else
					{
					// The arm pixels have alpha 0xc0, so they are less opaque than the centre.
					pixcolors[j] = 0xc0c0c0ff;
					}
				}
			}
		}
								
		bmp.setPixels(pixcolors, 0, 16, 0, 0, 16, 16);
	    Texture tex = new Texture(bmp, true);
	    TextureManager.getInstance().addTexture("dust", tex);
								
		// Entry 0 must be built first, because every later entry clones its pivot and mesh.
		for (j=0; j<60; j++)
			{
			spacedebris[j] = new SpaceDebris(world, j);
			spacedebris[j].mesh = new Object3D[1];
			if (j==0)
				{
				spacedebris[j].mesh[0] = new Object3D(2);
				// A single triangle 1.25 units on each leg, mapped to the dust texture.
				spacedebris[j].mesh[0].addTriangle(new SimpleVector(0, 0, 0), 0, 0, new SimpleVector(0, 1.25, 0), 0.5f, 1, new SimpleVector(1.25, 0, 0), 1, 0);
				spacedebris[j].mesh[0].setTexture("dust");
				spacedebris[j].mesh[0].setTransparencyMode(Object3D.TRANSPARENCY_MODE_DEFAULT);
				spacedebris[j].mesh[0].setTransparency(250);
				// Culling is off so the flat triangle shows from both sides.
				spacedebris[j].mesh[0].setCulling(false);
				spacedebris[j].mesh[0].build();
				spacedebris[j].mesh[0].strip();
				world.addObject(spacedebris[j].mesh[0]);
				spacedebris[j].mesh[0].addParent(spacedebris[j].pivot);
				}
			else
				{
				// The clone replaces the pivot that the SpaceDebris constructor set.
				spacedebris[j].pivot = spacedebris[0].pivot.cloneObject();
				spacedebris[j].mesh[0] = spacedebris[0].mesh[0].cloneObject();
				try{
					spacedebris[j].mesh[0].build();
					spacedebris[j].mesh[0].strip();
				}catch(Exception e){}
				spacedebris[j].mesh[0].addParent(spacedebris[j].pivot);
				world.addObject(spacedebris[j].mesh[0]);
				}
				spacedebris[j].mesh[0].setVisibility(true);
				// Only the pivot is moved. The mesh follows it through the parent link made above.
				spacedebris[j].pivot.translate(spacedebris[j].getrandomposition());
			}	
	}
	//= = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =
	public void createlasertex()
	{
		// Each of the five beam textures is loaded on its own. A failed file is logged and the
		// rest still load.
		InputStream intex1 = null;
		try
		{
		intex1 = assets.open("effects/lightgreenbeam.png");
		Texture gtex = new Texture(intex1);
		TextureManager.getInstance().addTexture("greenbeam", gtex);
		}
		catch(IOException e)
		{
		Log.e("com.cylara.geosword.Level3", "Error opening texture for green laser");
		e.printStackTrace();
		}
		finally
		{
			try
			{
			// If open failed, intex1 is still null. The exception from this close is caught and
			// logged as a closing error.
			intex1.close();
			}
			catch(Exception e)
			{
			Log.e("com.cylara.geosword.Level3", "Error closing intex1");
			}
		}
		
		// Reset so a failed open does not close the previous, already closed stream again.
		intex1 = null;
		try
		{
		intex1 = assets.open("effects/redbeam.png");
		Texture gtex = new Texture(intex1);
		TextureManager.getInstance().addTexture("redbeam", gtex);
		}
		catch(IOException e)
		{
		Log.e("com.cylara.geosword.Level3", "Error opening texture for red laser");
		e.printStackTrace();
		}
		finally
		{
			try
			{
			intex1.close();
			}
			catch(Exception e)
			{
			Log.e("com.cylara.geosword.Level3", "Error closing intex1");
			}
		}
		
		intex1 = null;
		try
		{
		intex1 = assets.open("effects/purplebeam.png");
		Texture gtex = new Texture(intex1);
		TextureManager.getInstance().addTexture("purplebeam", gtex);
		}
		catch(IOException e)
		{
		Log.e("com.cylara.geosword.Level3", "Error opening texture for purple laser");
		e.printStackTrace();
		}
		finally
		{
			try
			{
			intex1.close();
			}
			catch(Exception e)
			{
			Log.e("com.cylara.geosword.Level3", "Error closing intex1");
			}
		}
		
		intex1 = null;
		try
		{
		intex1 = assets.open("effects/bluebeam.png");
		Texture gtex = new Texture(intex1);
		TextureManager.getInstance().addTexture("bluebeam", gtex);
		}
		catch(IOException e)
		{
		Log.e("com.cylara.geosword.Level3", "Error opening texture for bluebeam");
		e.printStackTrace();
		}
		finally
		{
			try
			{
			intex1.close();
			}
			catch(Exception e)
			{
			Log.e("com.cylara.geosword.Level3", "Error closing intex1");
			}
		}
		
		intex1 = null;
		try
		{
		intex1 = assets.open("effects/yellowbeam.png");
		Texture gtex = new Texture(intex1);
		TextureManager.getInstance().addTexture("yellowbeam", gtex);
		}
		catch(IOException e)
		{
		Log.e("com.cylara.geosword.Level3", "Error opening texture for yellowbeam");
		e.printStackTrace();
		}
		finally
		{
			try
			{
			intex1.close();
			}
			catch(Exception e)
			{
			Log.e("com.cylara.geosword.Level3", "Error closing intex1");
			}
		}
	}
	//= = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =
	public boolean readfrominput(String input){
		try{
		String shipstr[] = input.split(":");
		int n;
		int m; 
		float f;
		// Ships whose team is -1 go to the near side at z=-2500. All other teams go to the far
		// side at z=3700.
		int team1=-1; // ships of this team start on the near side
		int offset=0;
		// split never returns null. Empty input gives one empty record, which fails to decode and
		// returns false.
		if (shipstr!=null && shipstr.length>0)
			{			
			// This local hides the size field, which is never set here.
			int size = shipstr.length;
			if (size>32)
				{
				size = 32;
				}
			for (int s=0; s<size; s++)
				{
				Ship ship;
				if (ships[s]==null){ ship = new Ship();}
				else {ship=ships[s];}
				String str[] = shipstr[s].split("\\|");	
				if (str!=null)
					{
					//pos	var details			#
					//0		id					1
					//1		shiptype			1
					//2		hp					1
					//3		team				1
					//4		sizetype			1
					//5		maxvel				1
					//6		minvel				1
					//7		maxaccel			1
					//8		minaccel			1
					//9		shipfullhp			1
					//10    (not read)			1
					//11    (not read)			1
					//12    cpuindex			1
					//13	aitabs				16
						//13	aislider1
						//14	aislider2
						//15	aislider3
						//16	aislider4
						//17	aislider5
						//18	aislider6
						//19	aislider7
						//20	aislider8
						//21	aislider9
						//22	aislider10
						//23	aislider11
						//24	aislider12
						//25	aislider13
						//26	aislider14
						//27	aislider15
						//28	aislider16
					//29	hardpoint count		1		hard point count for this ship	
						//30 x	hp1					24  // 24 values per hard point
						//31 y	hp1					
						//32 z	hp1
						//33 xr hp1
						//34 yr hp1
						//35 zr hp1
						//36 hitpoints hp1
						//37	mintdot hp1
						//38	damage per shot hp1
						//39	cooltimereq hp1
						//40	cooltimeindx hp1
						//41	ammolimit hp1
						//42	ammoleft hp1
						//43	powerdrain hp1
						//44	locktimereq hp1
						//45	locktimecnt hp1
						//46	wlifeb hp1
						//47	isbeam hp1
						//48	ismissile hp1
						//49	isguided hp1
						//50	homtr hp1
						//51	musle hp1
						//52	opt range hp1
						//53	weap Type hp1
					//positions below assume a single hard point
					//54	xr	1
					//55	can be captured	1
					//56	is ace ship		1
					//57	end marker "ZZ"	1
					
					n = 0;
					m = Integer.decode(str[n]); n++;
					ship.id = (int) m;
					
					n = 1;
					m = Integer.decode(str[n]); n++;
					ship.shiptype = (int) m;
					
					n = 2;
					f = Float.parseFloat(str[n]); n++;
					ship.hp = (int) f;
										
					//can be negative because we can only know the team relative to the level eventualy
					n = 3;
					m = Integer.decode(str[n]); n++;
					ship.team = (int) m;
					// Slots 0-15 set ateami and slots 16-31 set dteami. The last ship read in each
					// range decides the value.
					if (s<16){ateami = ship.team;}
					else{dteami = ship.team;}
					
					n = 4;
					m = Integer.decode(str[n]); n++;
					ship.sizetype = (int) m;
					
					n = 5;       
					f = Float.parseFloat(str[n]); n++;
					ship.maxvel = (float) f;
					
					n = 6;       
					f = Float.parseFloat(str[n]); n++;
					ship.minvel = (float) f;
					
					n = 7;       
					f = Float.parseFloat(str[n]); n++;
					ship.maxaccel = (float) f;
					
					n = 8;       
					f = Float.parseFloat(str[n]); n++;
					ship.minaccel = (float) f;
					
					n = 9;
					f = Float.parseFloat(str[n]); n++;
					ship.fullhp = (int) f;
					
					// Fields 10 and 11 are skipped.
					n = 12;
					ship.cputime = Integer.decode(str[n]);
					ship.cpuindex = Integer.decode(str[n]); n++; //cpu time and index are the same at the start
					ship.powerlevel = 100;
					ship.rechargerate = 1;
										
					//read in the ai tab sliders
					offset = 13; //position offset for the ai slider data
					for (int i=0; i<16; i++)
						{
						ship.aislidervalues[i] = Integer.decode(str[offset+i]);
						}
					offset += 16; // offset added by the ammount of aitabs (16)
					
					//read in the number of harpoints on the ship
					int numh = Integer.decode(str[offset]);
					offset += 1;
					ship.hardpoints = new HardPoint[numh];
					// A record holds 30 fixed fields, then 24 per hard point, then xr, capture
					// flag, ace flag and "ZZ". With numh=1 the "ZZ" is at index 57; with numh=2 it
					// is at index 81. A negative numh throws, so the method returns false.
					for (int i=0; i<numh; i++)
						{
						ship.hardpoints[i] = new HardPoint();
						
						n = offset+0;
						ship.hardpoints[i].x = Float.parseFloat(str[n]); //array offset+0 = position x of mesh node
						
						n = offset+1;
						ship.hardpoints[i].y = Float.parseFloat(str[n]); //array offset+1 = position y of mesh node
						
						n = offset+2;
						ship.hardpoints[i].z = Float.parseFloat(str[n]); //array offset+2 = position z of mesh node
						
						n = offset+3;
						ship.hardpoints[i].dx = Float.parseFloat(str[n]);//array offset+3 = xr of mesh node
						
						n = offset+4;
						ship.hardpoints[i].dy = Float.parseFloat(str[n]);//array offset+4 = yr of mesh node
						
						n = offset+5;
						ship.hardpoints[i].dz = Float.parseFloat(str[n]);//array offset+5 = zr of mesh node
						
						n = offset+6;
						ship.hardpoints[i].hp = Integer.decode(str[n]);//array offset+6 = hitpoints of mesh node
						
						n = offset+7;
						ship.hardpoints[i].mintargetingdot = Float.parseFloat(str[n]); //array offset+7
						
						ship.hardpoints[i].weapon = new Weapon();						
						n = offset+8;
						ship.hardpoints[i].weapon.damageperhit = (Float.parseFloat(str[n])); //array offset+8
						// Values below 1 are raised to 1, so 0.3 becomes 1.0.
						if (ship.hardpoints[i].weapon.damageperhit<1.0f){ship.hardpoints[i].weapon.damageperhit=1.0f;} //enfroce at least 1 damage
						
						n = offset+9;
						ship.hardpoints[i].weapon.cooldowntimerequired = (Integer.decode(str[n])); //array offset+9
						
						n = offset+10;
						ship.hardpoints[i].weapon.cooldownindex = (Integer.decode(str[n])); //array offset+10
						
						n = offset+11;
						ship.hardpoints[i].weapon.ammolimit = (Integer.decode(str[n])); //array offset+11
						
						n = offset+12;
						ship.hardpoints[i].weapon.ammoleft = (Integer.decode(str[n])); //array offset+12
						
						n = offset+13;
						ship.hardpoints[i].weapon.powerdrain = (Integer.decode(str[n])); //array offset+13
						
						n = offset+14;
						ship.hardpoints[i].weapon.locktimerequired = (Integer.decode(str[n])); //array offset+14

						n = offset+15;
						ship.hardpoints[i].weapon.locktimeindex = (Integer.decode(str[n])); //array offset+15
						
						
						n = offset+16;
						ship.hardpoints[i].weapon.baselifetime = (Integer.decode(str[n])); //baselifetime //array offset+16
						
						//is beam (this will be overridden later if the weapon type equals a specific setting)
						n = offset+17;
						m = Integer.decode(str[n]);
						if (m==1){ship.hardpoints[i].weapon.isbeam = true;}
						else{ship.hardpoints[i].weapon.isbeam = false;}
						
						//is missile (this will be overridden later if the weapon type equals a specific setting)
						n = offset+18;
						m = Integer.decode(str[n]);
						if (m==1){ship.hardpoints[i].weapon.ismissile = true;}
						else{ship.hardpoints[i].weapon.ismissile = false;}
						
						//is guided (this will be overridden later if the weapon type equals a specific setting)
						n = offset+19;
						m = Integer.decode(str[n]);
						if (m==1){ship.hardpoints[i].weapon.isguided = true;}
						else{ship.hardpoints[i].weapon.isguided = false;}
						
						n = offset+20;
						ship.hardpoints[i].weapon.guidedturnrate = (Float.parseFloat(str[n])); //array offset+20 //guidedturnrate
						
						n = offset+21;
						ship.hardpoints[i].weapon.muzzlevel = (Float.parseFloat(str[n])); //array offset+21 //muzzlevel
						
						n = offset+22;
						ship.hardpoints[i].weapon.optimumrange = (Float.parseFloat(str[n])); //array offset+22 //optimum range
						
						//weapon type
						n = offset+23;
						ship.hardpoints[i].weapon.weapontype =  (Integer.decode(str[n])); //array offset+23
						
						//weapontype is known now, so force the flags that depend on it
						if (ship.hardpoints[i].weapon.weapontype==5 || ship.hardpoints[i].weapon.weapontype==6) //set to beam regardless of whatever was written to the input
							{
							ship.hardpoints[i].weapon.isbeam = true;						
							}
						//now for type 6 //time delayed lasers (have a lifetime +3 or bigger and are not beams)	
						if (ship.hardpoints[i].weapon.weapontype==6 && ship.hardpoints[i].weapon.baselifetime>=3) //is type 6 beam and has a lifetime of 3 or greater
							{
							// This must come after the type 5/6 forcing above. A type 6 weapon
							// with baselifetime 3 or more ends up not a beam, while a type 6
							// weapon with lifetime 2 stays a beam.
							ship.hardpoints[i].weapon.isbeam = false; //override --> delayed laser is just a fancy projectile
							}
						if (ship.hardpoints[i].weapon.weapontype==4) //set to missile regardless
							{
							ship.hardpoints[i].weapon.ismissile = true; //override --> missile
							// Type 4 is always an unguided missile, whatever the input flags say.
							ship.hardpoints[i].weapon.isguided = false;
							}
						if (ship.hardpoints[i].weapon.weapontype==7) //set to guided missile regardless
							{
							ship.hardpoints[i].weapon.ismissile = true; //override --> missile
							ship.hardpoints[i].weapon.isguided = true;
							// Type 7 always uses a turn rate of 0.05, replacing the value read
							// from offset+20.
							ship.hardpoints[i].weapon.guidedturnrate =(float)0.05f; //override --> guidedturnrate
							}
						offset = offset + 24; //number of data values used per hard point
						}
					
					n = offset; offset++;
					f = Float.parseFloat(str[n]);
					ship.xr = f; // exclusion range
										
					n = offset; offset++;
					m = Integer.decode(str[n]);
					if (m==1){ship.iscap = true;}
					else{ship.iscap = false;}
									
					n = offset;  offset++;
					m = Integer.decode(str[n]);
					if (m==1){ship.isace = true;}
					else{ship.isace = false;}
					
					//the record must end with the "ZZ" marker
					n = offset; 
					String test = str[n];
					// Only an exact "ZZ" is accepted. Any fields after it are ignored.
					if (test.equals("ZZ"))
						{
						
						}
					else
						{return false;} //invalid data
														
					if (ship.team==team1)
						{//place in order (column,row), four per row
						// s%4 is the column and s/4 is the row, 150 apart. For example, s=5 gives
						// x=150, y=150.
						ship.x  = ((int)(s%4))*150;
						ship.y = (((s-(s%4))/4))*150;
						ship.z = -2500;
							if (ship.shiptype==4)
								{
								ship.z += 300f;
								}
						if (ship.shiptype==1)
							{
							// Subtracting -250 raises y by 250.
							ship.y -= -250f;
							}
						if (ship.shiptype>2) //for ship types above 2; allign them better
							{
							ship.x -= 225f; //center the line before we scale x 
							// For types above 2, x becomes (col*150-225)*3. Columns 0..3 give
							// -675, -225, 225, 675.
							ship.x *= 3f;
								if (ship.shiptype==3)
									{
									ship.y *= -1f; //reverse the y
									}
							}			
						//initial velocity
						ship.vx=0;
						ship.vy=0;
						// Starts midway between the speed limits: minvel 2 and maxvel 6 give vz=4.
						// Near-side ships move toward +z.
						ship.vz=(ship.minvel+ship.maxvel)*0.5f;
						}
					else
						{//place in order (column,row), four per row
						ship.x  = ((int)(s%4))*150;
						ship.y = (((s-(s%4))/4))*150;
						ship.z = 3700;
							if (ship.shiptype==4)
								{
								// Type 4 is moved 300 toward the other side, as on the near side.
								ship.z -= 300f;
								}
							if (ship.shiptype==1)
							{
							ship.y -= -250f;
							}
						if (ship.shiptype>2) //for ship types above 2 allign them better
							{
							ship.x -= 225f; //center the line before we scale x
							ship.x *= 3f;
								if (ship.shiptype==3)
									{
									ship.y *= -1f; //reverse the y
									}
							}										
						//initial velocity
						ship.vx=0;
						ship.vy=0;
						// Far-side ships move toward -z at the same midway speed.
						ship.vz=-( (ship.minvel+ship.maxvel)*0.5f);					
						}
					}
				// This is reached only after the "ZZ" check passes. A reused Ship whose record
				// fails later is still left partly overwritten.
				ships[s] = ship;
				}			
			
			}
		// Also true when fewer than 32 records are given. Slots past the last record keep their
		// earlier ships.
		return true;
		}
		catch(Exception e)
		{
		return false;
		}
	}
	//= = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =
	public void logmemoryusage()
	{
		try
		{
		long totalmemory = Runtime.getRuntime().totalMemory();
		Log.d("com.cylara.geosword.Level3", "Total MEM:"+totalmemory);
		long freememory = Runtime.getRuntime().freeMemory();
		Log.d("com.cylara.geosword.Level3", "Free MEM:"+freememory);
		// Used heap in bytes is total minus free.
		Log.d("com.cylara.geosword.Level3", "Memory usage:"+(totalmemory-freememory));
		}
		catch(Exception e)
		{
		Log.e("com.cylara.geosword.Level3", "Error getting memory usage");
		}
	}
	//= = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =
}
