package com.cylara.geosword;

import android.content.res.AssetManager;
import android.util.Log;

import com.cylara.geosword.common.CameraKeyFrame;
import com.cylara.geosword.common.Config;
import com.cylara.geosword.common.KeyFrame;
import com.cylara.geosword.common.KeyFrameData;
import com.cylara.geosword.common.Ship;
import com.threed.jpct.FrameBuffer;
import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.World;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Loads a replay into keyframes, ship entities and camera frames. All multi-byte values are
 * big-endian, in this order: frame count, per-frame ship records, text length and text, then six
 * camera floats per frame.
 */
public class Level3
{
	/**
	 * These are volatile so that flags set by another thread are seen by the loading loops.
	 * failexit is set only when the replay file fails to open, read or close.
	 */
	public volatile boolean failexit=false;
	public volatile boolean jumpoutimmediately=false;
	
	public AssetManager assets;
	
	public KeyFrame[] keyframe=new KeyFrame[8000];
	private CameraKeyFrame[] cameraframe=new CameraKeyFrame[8000];
	public Ship[] ships=new Ship[32];
	public int maxframes;
	
	/**
	 * These fields serve as loop counters during mesh lookup, so their values after loading are
	 * leftovers.
	 */
	public int j;
	public int k;
	
	public FrameBuffer fbuffer;
	
	/**
	 * This rotation is applied to every ship mesh relative to its pivot.
	 */
	public static final SimpleVector ROTATE3DS=new SimpleVector(0,-1,0);
	
	public Mesh[] mesh;
	
	public String rfile=null;
	public boolean tmpboolean=false;

	
	/**
	 * A file named by rfile is read whole through a channel, and the bundled asset is read one
	 * byte at a time. Both expect the same layout.
	 */
	public void loadkeyframes(World world)
	{
		
		InputStream in=null;
		String testinginput=null;
		final String METHODTAG="com.cylara.geosword.Level3";
		try
		{		
			int meshid;
			FileChannel fc=null;
			long fcsize=0;
			
			// With no replay file given, the asset stream is the source and fc stays null, which
			// selects the byte-by-byte branch below.
			if(rfile==null)
			{
				//no replay file given: use the bundled replay asset
				tmpboolean=false;
				if(!tmpboolean)
				{
					in=assets.open("testreplay/replay.dat");
					Log.i(METHODTAG,"Standard file loaded");
				}
				
			}else{
	
				//read replay file from the file system:
				fc=new FileInputStream(rfile).getChannel();
				fcsize=fc.size();
				Log.i(METHODTAG,"File read from system");
			}
			
			if(fc!=null)
			{
				ByteBuffer fbuffer=ByteBuffer.allocate((int)fcsize);
				Log.i("com.cylara.geosword.Timing","Start Reading Fc:"+System.currentTimeMillis());
				
				// The whole file must come back in this one read. Otherwise nothing is parsed, no
				// flag is set, and only the channel is closed.
				if(fc.read(fbuffer)==fcsize)
				{
					Log.i("com.cylara.geosword.Timing","End reading fc:"+System.currentTimeMillis());
					Log.i("com.cylara.geosword.Timing","Begin interpreting keyframes:Time:"+System.currentTimeMillis());
					
					// This local count bounds both the keyframe loop and the camera loop in this
					// branch.
					int maxframes=0;
					try
					{
						
						// The read left the position at the end. Rewind so parsing starts at the
						// frame count.
						fbuffer.rewind();
						maxframes=fbuffer.getInt();
						
						//each keyframe holds at least 18 bytes for each of the 32 ships,
						//and there is one camera frame slot per keyframe
						final int MINKEYFRAMEBYTES=32*18;
						// Reject the frame count before allocating anything. It must fit the 8000
						// camera slots, and every keyframe needs at least 576 bytes (32 ships of
						// 18 bytes each: three id/type/team bytes, three floats, one short and one
						// count byte). For example, 10000 remaining bytes allow at most 17 frames.
						if(maxframes<0||maxframes>cameraframe.length||maxframes>fbuffer.remaining()/MINKEYFRAMEBYTES)
						{
							this.jumpoutimmediately=true;
							return;
						}
						
						this.keyframe=new KeyFrame[maxframes];
						for(int i=0;i<maxframes;i++)
						{
							
							// This is checked once per keyframe so another thread can abort a long
							// load.
							if(this.jumpoutimmediately){return;}
							
							this.keyframe[i]=new KeyFrame();
							
							this.keyframe[i].shipids=new byte[32];
							this.keyframe[i].shiptypes=new byte[32];
							this.keyframe[i].shipteam=new byte[32];
							this.keyframe[i].shipdata=new KeyFrameData[32];
							
							for(int j=0;j<32;j++)
							{
								
								this.keyframe[i].shipids[j]=fbuffer.get();
								this.keyframe[i].shiptypes[j]=fbuffer.get();
								this.keyframe[i].shipteam[j]=fbuffer.get();
								this.keyframe[i].shipdata[j]=new KeyFrameData();
								
								this.keyframe[i].shipdata[j].x=fbuffer.getFloat();
								this.keyframe[i].shipdata[j].y=fbuffer.getFloat();
								this.keyframe[i].shipdata[j].z=fbuffer.getFloat();
								this.keyframe[i].shipdata[j].hp=fbuffer.getShort();
								// get() is signed, so a stored 0xFF reads as -1. Adding 256 turns
								// it back into 255, giving a count of 0 to 255.
								int firinglength=fbuffer.get();
								
								//the count is stored as an unsigned byte
								if(firinglength<0)
								{
									firinglength+=256;
								}
								this.keyframe[i].shipdata[j].firingframe=new byte[firinglength];
								this.keyframe[i].shipdata[j].fx=new float[firinglength];
								this.keyframe[i].shipdata[j].fy=new float[firinglength];
								this.keyframe[i].shipdata[j].fz=new float[firinglength];
								this.keyframe[i].shipdata[j].fux=new float[firinglength];
								this.keyframe[i].shipdata[j].fuy=new float[firinglength];
								this.keyframe[i].shipdata[j].fuz=new float[firinglength];
								
								for(int k=0;k<this.keyframe[i].shipdata[j].firingframe.length;k++)
								{
									this.keyframe[i].shipdata[j].firingframe[k]=fbuffer.get();
									
									// Only entries with a positive byte carry six floats. Zero or
									// negative entries, including stored values 128 to 255 read as
									// signed, carry no floats, and their coordinates stay 0.
									if(this.keyframe[i].shipdata[j].firingframe[k]>0)
									{
										this.keyframe[i].shipdata[j].fx[k]=fbuffer.getFloat();
										this.keyframe[i].shipdata[j].fy[k]=fbuffer.getFloat();
										this.keyframe[i].shipdata[j].fz[k]=fbuffer.getFloat();
										this.keyframe[i].shipdata[j].fux[k]=fbuffer.getFloat();
										this.keyframe[i].shipdata[j].fuy[k]=fbuffer.getFloat();
										this.keyframe[i].shipdata[j].fuz[k]=fbuffer.getFloat();
									}
								}
							}
							
						}

					}catch(Exception e)
					{
						this.jumpoutimmediately=true;
					}
					
					if(this.jumpoutimmediately){return;}
					try
					{
						//finished reading ships
					
						int txtlength=fbuffer.getInt();
						// Bound the text length by the bytes left, so the bulk get cannot
						// underflow and the allocation cannot exceed the file.
						if(txtlength<0||txtlength>fbuffer.remaining())
						{
							this.jumpoutimmediately=true;
							return;
						}
						byte[] txtbuffer=new byte[txtlength];
					
						fbuffer.get(txtbuffer, 0, txtlength);
					
					
						StringBuilder str=new StringBuilder();
						char tmpchar;
					
						for(int i=0;i<txtlength;i++)
						{
							tmpchar=(char)txtbuffer[i];
							str.append(tmpchar);
						}
					
						testinginput=str.toString();
					
						Log.d(METHODTAG,"Testing Input:"+testinginput);
					}catch(Exception e)
					{
						this.jumpoutimmediately=true;
					}
					if(this.jumpoutimmediately){return;}
					
					
					this.readfrominput(testinginput);
					
					
					//each model will replicate a mesh, the model ID will be
					//based on 4 x (shipteam-1) + shiptype-1
					mesh=new Mesh[8];
					
					for(k=0;k<8;k++)
					{
						this.mesh[k]=new Mesh();
					}
					
					for(int i=0;i<32;i++)
					{
						if(this.jumpoutimmediately){return;}
						
						// ships[i] is dereferenced here and its shiptype is read, so readfrominput
						// must have filled all 32 entries before this loop.
						ships[i].pivot=Entity.createEntity(world);
						
						// Only types 3 and 4 get the two extra engine pivots, which are parented
						// to the ship pivot after being offset.
						if(this.ships[i].shiptype>2)
						{
							this.ships[i].epivot1=Entity.createEntity(world);
							this.ships[i].epivot2=Entity.createEntity(world);
							
							// keyframe[0] is read here, so at least one keyframe is needed. Engine
							// pivot offsets depend on team and type. Teams outside 1 to 5 leave
							// both pivots untranslated.
							if(this.keyframe[0].shipteam[i]==1 && this.ships[i].shiptype==3)
							{
								ships[i].epivot1.translate(1.0f,0,-17.5f);
								ships[i].epivot2.translate(1.0f,0,-17.5f);
							}
							if(this.keyframe[0].shipteam[i]==1 && this.ships[i].shiptype==4)
							{
								ships[i].epivot1.translate(4.0f,1.0f,-17.5f);
								ships[i].epivot2.translate(-3.0f,1.0f,-17.5f);
							}
							if(this.keyframe[0].shipteam[i]==2 && this.ships[i].shiptype==3)
							{
								ships[i].epivot1.translate(2.0f,0,-19f);
								ships[i].epivot2.translate(2.0f,0,-19f);
							}
							if(this.keyframe[0].shipteam[i]==2 && this.ships[i].shiptype==4)
							{
								ships[i].epivot1.translate(4.0f,0,-13f);
								ships[i].epivot2.translate(4.0f,0,-13f);
							}
							if(this.keyframe[0].shipteam[i]==3 && this.ships[i].shiptype==3)
							{
								ships[i].epivot1.translate(3.0f,0,-16f);
								ships[i].epivot2.translate(3.0f,0,-16f);
							}
							if(this.keyframe[0].shipteam[i]==3 && this.ships[i].shiptype==4)
							{
								ships[i].epivot1.translate(3f,0,-16f);
								ships[i].epivot2.translate(3f,0,-16f);
							}
							if(this.keyframe[0].shipteam[i]==4 && this.ships[i].shiptype==3)
							{
								ships[i].epivot1.translate(4.0f,0,-13f);
								ships[i].epivot2.translate(-5.0f,0,-13f);
							}
							if(this.keyframe[0].shipteam[i]==4 && this.ships[i].shiptype==4)
							{
								ships[i].epivot1.translate(7.0f,0,-13f);
								ships[i].epivot2.translate(-6.0f,0,-13f);
							}
							if(this.keyframe[0].shipteam[i]==5 && this.ships[i].shiptype==3)
							{
								ships[i].epivot1.translate(2.0f,0,-11f);
								ships[i].epivot2.translate(2.0f,0,-11f);
							}
							if(this.keyframe[0].shipteam[i]==5 && this.ships[i].shiptype==4)
							{
								ships[i].epivot1.translate(4.0f,0,-11f);
								ships[i].epivot2.translate(4.0f,0,-11f);
							}
							
							this.ships[i].epivot1.addParent(this.ships[i].pivot);
							this.ships[i].epivot2.addParent(this.ships[i].pivot);
						}
						
						this.ships[i].mesh=new Object3D[1];
						// The team from the first keyframe and the ship's type pick the model. For
						// example, type 2 on team 3 gives 1 + 2*4 = 9. meshid%4 picks the family
						// file prefix, and meshid/4+1 is the number in the file name, so 9 loads
						// crs3.dat.
						meshid=this.ships[i].shiptype-1+(this.keyframe[0].shipteam[i]-1)*4;
						
						// Clamping keeps meshid within 0..19, which is teams 1 to 5 and types 1 to
						// 4. This makes the range test below always pass.
						if(meshid<0) {Log.i(METHODTAG,"Error...negative meshid"); meshid=0;}
						if(meshid>19) {Log.i(METHODTAG,"Error...meshid too big"); meshid=19;}
						if(meshid>=0&&meshid<20)
						{
							Log.i(METHODTAG,"meshid:"+meshid);
							String myext=".jpg";
							
							if(meshid%4==0)
							{
								if(meshid==8){myext=".jpg";}
								else{myext=".jpg";}
								
								//reuse a mesh that is already loaded
								for(j=0;j<8;j++)
								{
									if(mesh[j].index==meshid)
									{
										// The clone gives each ship its own Object3D while the
										// slot keeps the loaded original for later reuse.
										ships[i].mesh[0]=mesh[j].obj.cloneObject();
										break;
									}
								}
								// Still null means no cached slot held this meshid, so the model
								// is loaded into the first free slot.
								if(ships[i].mesh[0]==null)
								{		
									//load mesh from assets into the first free slot
									for(j=0;j<8;j++)
									{
										if(mesh[j].index==-1)
										{
											// Low-spec devices take the texture from the lowspec
											// folder. The model file is the same.
											if(Config.ISLOWSPECDEVICE)
											{
												mesh[j].loadencryptedserializedobj(assets,
														"3dmodels/spaceships/cap"+(((int)((meshid-(meshid%4))/4))+1)+".dat",
														"3dmodels/spaceships/lowspec/cap"+(((int)((meshid-(meshid%4))/4))+1)+myext,meshid,111);	
											}else{
												mesh[j].loadencryptedserializedobj(assets,
													"3dmodels/spaceships/cap"+(((int)((meshid-(meshid%4))/4))+1)+".dat",
													"3dmodels/spaceships/cap"+(((int)((meshid-(meshid%4))/4))+1)+myext,meshid,111);
											}
											ships[i].mesh[0]=mesh[j].obj.cloneObject();
											break;
										}
									}
								}
							}
							
							if(meshid%4==1)
							{
								if(meshid==9){myext=".jpg";}
								else{myext=".jpg";}
								for(j=0;j<8;j++)
								{
									if(mesh[j].index==meshid)
									{
										ships[i].mesh[0]=mesh[j].obj.cloneObject();
										break;
									}
								}
								if(ships[i].mesh[0]==null)
								{		
									//load mesh from assets
									for(j=0;j<8;j++)
									{
										if(mesh[j].index==-1)
										{
											if(Config.ISLOWSPECDEVICE)
											{
												mesh[j].loadencryptedserializedobj(assets,
														"3dmodels/spaceships/crs"+(((int)((meshid-(meshid%4))/4))+1)+".dat",
														"3dmodels/spaceships/lowspec/crs"+(((int)((meshid-(meshid%4))/4))+1)+myext,meshid,111);
											}else{
													mesh[j].loadencryptedserializedobj(assets,
														"3dmodels/spaceships/crs"+(((int)((meshid-(meshid%4))/4))+1)+".dat",
														"3dmodels/spaceships/crs"+(((int)((meshid-(meshid%4))/4))+1)+myext,meshid,111);
											}
											ships[i].mesh[0]=mesh[j].obj.cloneObject();
											break;
										}
									}
								}
							}
							
							if(meshid%4==2)
							{
								if(meshid==18||meshid==14){myext=".jpg";}
								else{myext=".jpg";}
								for(j=0;j<8;j++)
								{
									if(mesh[j].index==meshid)
									{
										ships[i].mesh[0]=mesh[j].obj.cloneObject();
										break;
									}
								}
								if(ships[i].mesh[0]==null)
								{
									//load mesh from assets
									for(j=0;j<8;j++)
									{
										if(mesh[j].index==-1)
										{
											if(Config.ISLOWSPECDEVICE)
											{
												mesh[j].loadencryptedserializedobj(assets,
														"3dmodels/spaceships/bmbr"+(((int)((meshid-(meshid%4))/4))+1)+".dat",
														"3dmodels/spaceships/lowspec/bmbr"+(((int)((meshid-(meshid%4))/4))+1)+myext,meshid,111);
											}else{
													mesh[j].loadencryptedserializedobj(assets,
														"3dmodels/spaceships/bmbr"+(((int)((meshid-(meshid%4))/4))+1)+".dat",
														"3dmodels/spaceships/bmbr"+(((int)((meshid-(meshid%4))/4))+1)+myext,meshid,111);
											}
											ships[i].mesh[0]=mesh[j].obj.cloneObject();
											break;
										}
									}
								}
							}
							
							if(meshid%4==3)
							{
								if(meshid==15||meshid==19){myext=".jpg";}
								else{myext=".jpg";}
								for(j=0;j<8;j++)
								{
									if(mesh[j].index==meshid)
									{
										ships[i].mesh[0]=mesh[j].obj.cloneObject();
										break;
									}
								}
								
								
								if(ships[i].mesh[0]==null)
								{		
									//load mesh from assets
									for(j=0;j<8;j++)
									{
										if(mesh[j].index==-1)
										{
											if(Config.ISLOWSPECDEVICE)
											{
												mesh[j].loadencryptedserializedobj(assets,
														"3dmodels/spaceships/fgtr"+(((int)((meshid-(meshid%4))/4))+1)+".dat",
														"3dmodels/spaceships/lowspec/fgtr"+(((int)((meshid-(meshid%4))/4))+1)+myext,meshid,111);
											}else{
													mesh[j].loadencryptedserializedobj(assets,
														"3dmodels/spaceships/fgtr"+(((int)((meshid-(meshid%4))/4))+1)+".dat",
														"3dmodels/spaceships/fgtr"+(((int)((meshid-(meshid%4))/4))+1)+myext,meshid,111);
											}
											ships[i].mesh[0]=mesh[j].obj.cloneObject();
											break;
										}
									}
								}
							}
							
						}
						
						Log.i(METHODTAG,"meshid:"+meshid);
						if(this.ships[i].mesh==null)
						{
							Log.i(METHODTAG,"ship mesh = null");
						}
						if(this.ships[i].mesh.length<=0)
						{
							Log.i(METHODTAG,"ship mesh length <= 0");
						}
						
						// build() runs before strip(), because strip discards data that building
						// still needs.
						this.ships[i].mesh[0].build();
						this.ships[i].mesh[0].strip();
						
						this.ships[i].mesh[0].addParent(this.ships[i].pivot);
						this.ships[i].mesh[0].setVisibility(true);
						world.addObject(this.ships[i].mesh[0]);
						
						
						this.ships[i].mesh[0].setRotationMatrix(ROTATE3DS.getRotationMatrix());
					
						//place the ship at its position in the first keyframe
						this.ships[i].pivot.translate(new SimpleVector(keyframe[0].shipdata[i].x,
						keyframe[0].shipdata[i].y,
						keyframe[0].shipdata[i].z));
					
						// Every ship pivot starts facing along +z, whatever its recorded heading.
						SimpleVector rot=new SimpleVector(0,0,1);
						this.ships[i].pivot.setRotationMatrix(rot.getRotationMatrix());
						
					} //for each of 32 ships
					
					
					//read camera frames:
					for(int i=0;i<maxframes;i++)
					{
						try
						{
							if(this.jumpoutimmediately){return;}
							cameraframe[i]=new CameraKeyFrame();
						
							cameraframe[i].x=fbuffer.getFloat();
							cameraframe[i].y=fbuffer.getFloat();
							cameraframe[i].z=fbuffer.getFloat();
							cameraframe[i].lookx=fbuffer.getFloat();
							cameraframe[i].looky=fbuffer.getFloat();
							cameraframe[i].lookz=fbuffer.getFloat();
							
						}catch(Exception e)
						{
							this.jumpoutimmediately=true;
							break;
						}
					}
					if(this.jumpoutimmediately){return;}
					
				}
				// This is also reached when the full read fails, since only the parse is skipped.
				Log.i("com.cylara.geosword.Timing","End interpreting keyframes:Time:"+System.currentTimeMillis());
				
				try
				{
					fc.close();
				}catch(Exception e)
				{
					Log.e(METHODTAG,"fc close failed");
				}
				Log.i("com.cylara.geosword.Timing","oin method: your time ends here:"+System.currentTimeMillis());
				
			}else{
				Log.i(METHODTAG,"Reading slow way");
				
				// in.read() returns -1 at end of stream, and casting that to byte gives 0xFF. A
				// truncated asset therefore decodes 0xFF bytes rather than throwing.
				int a=0,b=0,c=0,d=0;
				a=(byte)in.read();
				b=(byte)in.read();
				c=(byte)in.read();
				d=(byte)in.read();
				
				byte[] buffer=new byte[4];
				
				buffer[0]=(byte)a;
				buffer[1]=(byte)b;
				buffer[2]=(byte)c;
				buffer[3]=(byte)d;
				
				
				ByteBuffer wrapped=ByteBuffer.wrap(buffer);
				// The frame count is a big-endian int made from the first four bytes.
				int maxframes=wrapped.getInt();
				
				
				this.keyframe=new KeyFrame[maxframes];
				for(int i=0;i<maxframes;i++)
				{
								
					this.keyframe[i]=new KeyFrame();
								
					this.keyframe[i].shipids=new byte[32];
					this.keyframe[i].shiptypes=new byte[32];
					this.keyframe[i].shipteam=new byte[32];
					this.keyframe[i].shipdata=new KeyFrameData[32];
								
								
					for(int j=0;j<32;j++)
					{
								
						this.keyframe[i].shipids[j]=(byte)in.read();
						this.keyframe[i].shiptypes[j]=(byte)in.read();
						this.keyframe[i].shipteam[j]=(byte)in.read();
						this.keyframe[i].shipdata[j]=new KeyFrameData();
								
						a=(byte)in.read();
						b=(byte)in.read();
						c=(byte)in.read();
						d=(byte)in.read();
						byte[] bytebuffer=new byte[4];
						bytebuffer[0]=(byte)a;
						bytebuffer[1]=(byte)b;
						bytebuffer[2]=(byte)c;
						bytebuffer[3]=(byte)d;
						wrapped=ByteBuffer.wrap(bytebuffer);
						this.keyframe[i].shipdata[j].x=wrapped.getFloat();
						
						
						a=(byte)in.read();
						b=(byte)in.read();
						c=(byte)in.read();
						d=(byte)in.read();
						bytebuffer[0]=(byte)a;
						bytebuffer[1]=(byte)b;
						bytebuffer[2]=(byte)c;
						bytebuffer[3]=(byte)d;
						wrapped=ByteBuffer.wrap(bytebuffer);
						this.keyframe[i].shipdata[j].y=wrapped.getFloat();
						
						
						a=(byte)in.read();
						b=(byte)in.read();
						c=(byte)in.read();
						d=(byte)in.read();
						bytebuffer[0]=(byte)a;
						bytebuffer[1]=(byte)b;
						bytebuffer[2]=(byte)c;
						bytebuffer[3]=(byte)d;
						wrapped=ByteBuffer.wrap(bytebuffer);
						this.keyframe[i].shipdata[j].z=wrapped.getFloat();
						
						
						// Only bytes 0 and 1 are refilled. getShort reads exactly those two
						// big-endian, so the old bytes 2 and 3 do not matter.
						a=(byte)in.read();
						b=(byte)in.read();
					
						bytebuffer[0]=(byte)a;
						bytebuffer[1]=(byte)b;
						
						wrapped=ByteBuffer.wrap(bytebuffer);
						this.keyframe[i].shipdata[j].hp=wrapped.getShort();
								
					
						a=(byte)in.read();
						
						//the count is stored as an unsigned byte
						if(a<0) {a=256+a;}
								
						this.keyframe[i].shipdata[j].firingframe=new byte[a];
						this.keyframe[i].shipdata[j].fx=new float[a];
						this.keyframe[i].shipdata[j].fy=new float[a];
						this.keyframe[i].shipdata[j].fz=new float[a];
						this.keyframe[i].shipdata[j].fux=new float[a];
						this.keyframe[i].shipdata[j].fuy=new float[a];
						this.keyframe[i].shipdata[j].fuz=new float[a];
						
						
						for(int k=0;k<this.keyframe[i].shipdata[j].firingframe.length;k++)
						{
							this.keyframe[i].shipdata[j].firingframe[k]=(byte)in.read();
								
							if(this.keyframe[i].shipdata[j].firingframe[k]>0)
							{
								a=(byte)in.read();
								b=(byte)in.read();
								c=(byte)in.read();
								d=(byte)in.read();
									
								bytebuffer=new byte[4];
								bytebuffer[0]=(byte)a;
								bytebuffer[1]=(byte)b;
								bytebuffer[2]=(byte)c;
								bytebuffer[3]=(byte)d;
									
								wrapped=ByteBuffer.wrap(bytebuffer);
								this.keyframe[i].shipdata[j].fx[k]=wrapped.getFloat();
									
								a=(byte)in.read();
								b=(byte)in.read();
								c=(byte)in.read();
								d=(byte)in.read();
									
								bytebuffer[0]=(byte)a;
								bytebuffer[1]=(byte)b;
								bytebuffer[2]=(byte)c;
								bytebuffer[3]=(byte)d;
									
								wrapped=ByteBuffer.wrap(bytebuffer);
								this.keyframe[i].shipdata[j].fy[k]=wrapped.getFloat();
									
									
								a=(byte)in.read();
								b=(byte)in.read();
								c=(byte)in.read();
								d=(byte)in.read();
									
								bytebuffer[0]=(byte)a;
								bytebuffer[1]=(byte)b;
								bytebuffer[2]=(byte)c;
								bytebuffer[3]=(byte)d;
									
								wrapped=ByteBuffer.wrap(bytebuffer);
								this.keyframe[i].shipdata[j].fz[k]=wrapped.getFloat();
									
									
								a=(byte)in.read();
								b=(byte)in.read();
								c=(byte)in.read();
								d=(byte)in.read();
									
								bytebuffer[0]=(byte)a;
								bytebuffer[1]=(byte)b;
								bytebuffer[2]=(byte)c;
								bytebuffer[3]=(byte)d;
									
								wrapped=ByteBuffer.wrap(bytebuffer);
								this.keyframe[i].shipdata[j].fux[k]=wrapped.getFloat();
									
									
								a=(byte)in.read();
								b=(byte)in.read();
								c=(byte)in.read();
								d=(byte)in.read();
									
								bytebuffer[0]=(byte)a;
								bytebuffer[1]=(byte)b;
								bytebuffer[2]=(byte)c;
								bytebuffer[3]=(byte)d;
									
								wrapped=ByteBuffer.wrap(bytebuffer);
								this.keyframe[i].shipdata[j].fuy[k]=wrapped.getFloat();
									
									
								a=(byte)in.read();
								b=(byte)in.read();
								c=(byte)in.read();
								d=(byte)in.read();
									
								bytebuffer[0]=(byte)a;
								bytebuffer[1]=(byte)b;
								bytebuffer[2]=(byte)c;
								bytebuffer[3]=(byte)d;
									
								wrapped=ByteBuffer.wrap(bytebuffer);
								this.keyframe[i].shipdata[j].fuz[k]=wrapped.getFloat();
									
							}
						} //for each firing frame
					} //for each of 32 ships
					
				} //for each keyframe
				
				a=(byte)in.read();
				b=(byte)in.read();
				c=(byte)in.read();
				d=(byte)in.read();		
				
				buffer[0]=(byte)a;
				buffer[1]=(byte)b;
				buffer[2]=(byte)c;
				buffer[3]=(byte)d;
				
				
				wrapped=ByteBuffer.wrap(buffer);
				int txtlength=wrapped.getInt();
				
				
				byte[] txtbuffer=new byte[txtlength];
				
				// A single read may return fewer bytes than requested. Any unfilled tail stays
				// zero and still becomes characters below.
				in.read(txtbuffer);
				
				
				StringBuilder str=new StringBuilder();
				char tmpchar;
				
				for(int i=0;i<txtlength;i++)
				{
					tmpchar=(char)txtbuffer[i];
					str.append(tmpchar);
				}
				
				
				testinginput=str.toString();
				
				Log.d(METHODTAG,"Testing Input:"+testinginput);
				
				this.readfrominput(testinginput);
				
				
				for(int i=0;i<32;i++)
				{
					this.ships[i].pivot=Entity.createEntity(world);
					
					this.ships[i].mesh=new Object3D[1];
					// This path never fills this.mesh, so it must already hold at least eight
					// loaded entries. Even teams use slots 0 to 3, odd teams slots 4 to 7. For
					// example, type 2 on team 3 uses slot 5.
					if(this.keyframe[0].shipteam[i]%2==0)
					{
						this.ships[i].mesh[0]=this.mesh[this.ships[i].shiptype-1].obj.cloneObject();
					}else{
						this.ships[i].mesh[0]=this.mesh[this.ships[i].shiptype+4-1].obj.cloneObject();
					}
					
					
					this.ships[i].mesh[0].build();
					this.ships[i].mesh[0].strip();
					
					
					this.ships[i].mesh[0].addParent(this.ships[i].pivot);
					this.ships[i].mesh[0].setVisibility(true);
					world.addObject(this.ships[i].mesh[0]);
					
					this.ships[i].mesh[0].setRotationMatrix(ROTATE3DS.getRotationMatrix());
				
					
					this.ships[i].pivot.translate(new SimpleVector(keyframe[0].shipdata[i].x,
					keyframe[0].shipdata[i].y,
					keyframe[0].shipdata[i].z));
				
					
					SimpleVector rot=new SimpleVector(0,0,1);
					this.ships[i].pivot.setRotationMatrix(rot.getRotationMatrix());
					
				}
				
				
				//read camera frames:
				for(int i=0;i<maxframes;i++)
				{
					cameraframe[i]=new CameraKeyFrame();
						
					a=(byte)in.read();
					b=(byte)in.read();
					c=(byte)in.read();
					d=(byte)in.read();		
						
					buffer[0]=(byte)a;
					buffer[1]=(byte)b;
					buffer[2]=(byte)c;
					buffer[3]=(byte)d;
						
						
					wrapped=ByteBuffer.wrap(buffer);
					cameraframe[i].x=wrapped.getFloat();
						
						
					a=(byte)in.read();
					b=(byte)in.read();
					c=(byte)in.read();
					d=(byte)in.read();		
						
					buffer[0]=(byte)a;
					buffer[1]=(byte)b;
					buffer[2]=(byte)c;
					buffer[3]=(byte)d;
						
						
					wrapped=ByteBuffer.wrap(buffer);
					cameraframe[i].y=wrapped.getFloat();	
						
						
					a=(byte)in.read();
					b=(byte)in.read();
					c=(byte)in.read();
					d=(byte)in.read();		
						
					buffer[0]=(byte)a;
					buffer[1]=(byte)b;
					buffer[2]=(byte)c;
					buffer[3]=(byte)d;
						
						
					wrapped=ByteBuffer.wrap(buffer);
					cameraframe[i].z=wrapped.getFloat();
						
						
					a=(byte)in.read();
					b=(byte)in.read();
					c=(byte)in.read();
					d=(byte)in.read();		
						
					buffer[0]=(byte)a;
					buffer[1]=(byte)b;
					buffer[2]=(byte)c;
					buffer[3]=(byte)d;
						
						
					wrapped=ByteBuffer.wrap(buffer);
					cameraframe[i].lookx=wrapped.getFloat();
						
						
					a=(byte)in.read();
					b=(byte)in.read();
					c=(byte)in.read();
					d=(byte)in.read();		
						
					buffer[0]=(byte)a;
					buffer[1]=(byte)b;
					buffer[2]=(byte)c;
					buffer[3]=(byte)d;
						
						
					wrapped=ByteBuffer.wrap(buffer);
					cameraframe[i].looky=wrapped.getFloat();
						
						
					a=(byte)in.read();
					b=(byte)in.read();
					c=(byte)in.read();
					d=(byte)in.read();		
						
					buffer[0]=(byte)a;
					buffer[1]=(byte)b;
					buffer[2]=(byte)c;
					buffer[3]=(byte)d;
						
						
					wrapped=ByteBuffer.wrap(buffer);
					cameraframe[i].lookz=wrapped.getFloat();
						
				}
				
			}
			
		}catch(FileNotFoundException e)
		{
			this.jumpoutimmediately=true;
			this.failexit=true;
			Log.e(METHODTAG,"Replay file not found failexit");
		}catch(IOException e)
		{
			this.jumpoutimmediately=true;
			this.failexit=true;
			Log.e(METHODTAG,"IO Exception in replay file failexit");
			e.printStackTrace();
		}finally
		{
			try
			{
				in.close();
			} catch(Exception e)
			{
				Log.e(METHODTAG,"Could not close replay file failexit ");
				failexit=true;
			}
		}
		
		Log.i(METHODTAG, "Completed loading keyframes");
		
	}
	
}
