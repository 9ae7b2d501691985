/*
 * Runs a live wallpaper slideshow that draws PNG and JPG files from a screengrabs folder under the
 * public Pictures directory, followed by three built-in drawables. A Handler loop drives it: each
 * message with what==1 checks the surface, decodes the next bitmap, draws it and reschedules
 * itself. The visibility and surface callbacks start, stop or gate that loop through the shared
 * surfok, frameIndex and bmp fields. readpicturefolder caches the folder listing in imgfiles and
 * is re-run from the loop.
 */
package com.cylara.geosword.wallpaper;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.cylara.geosword.R;

import java.io.File;

public class MyWallpaperService extends WallpaperService {
	private static final String TAG = "com.cylara.geosword.wallpaper.MyWallpaperService";
	@Override
	public Engine onCreateEngine() 
	{
		return new MyWallpaperEngine();
	};
	/**
	 * All callbacks and the Handler touch these fields; the Handler is built without a Looper
	 * argument, so it runs on the thread that calls onCreate.
	 */
	private class MyWallpaperEngine extends Engine implements SurfaceHolder.Callback 
	{
		private SurfaceHolder surfaceHolder=null;
		private Bitmap bmp=null;
		private Handler handler=null;
		/**
		 * Starts true and stays true while no bitmap has been drawn, which switches the loop to
		 * the short 1500 ms retry delay instead of 7000 ms.
		 */
		private volatile boolean firsttime=true;
		/**
		 * Set from surface validity checks and from the surface callbacks; the loop draws only
		 * while this and isVisible() are both true.
		 */
		private volatile boolean surfok=false;
		/**
		 * Position in the slideshow: 0..imageCount-1 select folder images, and higher values
		 * select a built-in drawable by frameIndex%3.
		 */
		private int frameIndex=0;
		private int imageCount = 0;
		/**
		 * Counts only completed long-delay cycles; used to decide when to rescan the folder.
		 */
		private int cycleCount=0;
		private Resources res=null;
		private File files[]=null;
		/**
		 * Sized exactly to the number of matching files found by the first pass of
		 * readpicturefolder; null when none were found.
		 */
		private File imgfiles[]=null;
		@Override
		@SuppressLint("HandlerLeak")
		public void onCreate(SurfaceHolder sh) 
		{
			res=getResources();
	        setOffsetNotificationsEnabled(false);
	        Log.i(TAG,"wallpaper creating");
	        // Scanning here fills imgfiles before the first message draws, so folder images can
	        // appear on the first frame.
	        readpicturefolder();
			try
			{	
				if (sh!=null) 
		        {
					Log.i(TAG,"surface holder not null");
		        }
		        else
		        {
		        	Log.w(TAG,"surface holder null");
		        }
		    	Log.i(TAG,"sf value?");
		        // When sh is null this throws, the catch below logs it, and surfok keeps its
		        // initial false until a surface callback or the first message sets it.
		        Surface sf=sh.getSurface();
		        if (sf.isValid()) 
		        {
		        	Log.i(TAG,"surfok");
		        	surfok=true;
		        }
		        else
		        {
		        	Log.i(TAG,"surf not ok");
		        	surfok=false;
		        }
			}
			catch (Exception e) {
				Log.w(TAG,"error with surfaceholder");
			}
	        handler=new Handler()
	        {
	        	@Override
	        	public void handleMessage(Message msg) 
	        	{
	        		// Only what==1 is ever sent, by onCreate, by onVisibilityChanged and by this
	        		// handler itself, so every frame goes through this branch.
	        		if (msg.what==1) 
	        		{
	        	    	 try 
	        	    	 {
	        	    		surfaceHolder=getSurfaceHolder();
		        	    	Surface sf=surfaceHolder.getSurface();
		        	        if (sf.isValid()) 
		        	        {
		        	        	surfok=true;
		        	        	Log.i(TAG,"all good");
		        	        }
		        	        else
		        	        {
		        	        	surfok=false;
		        	        	Log.i(TAG,"not all good");
		        	        }
	        	    	 }
	        	    	 catch (Exception e) {
							Log.w(TAG,"error getting surface holder");
						}
	        	    	 if (isVisible()) 
	        	    	 {
	        	    		 Log.i(TAG,"isvis");
	        	    	 }
	        	    	 else
	        	    	 {
	        	    		 Log.w(TAG,"notvis");
	        	    		 try 
	        	    		 {
	        	    			 // Recycling while hidden frees the bitmap memory; a fresh bitmap
	        	    			 // is decoded on the next visible frame anyway.
	        	    			 if (bmp!=null) 
	        	    			 {
	        	    				 bmp.recycle();
	        	    				 bmp=null;	
	        	    			 }
	        	    		 }
	        	    		 catch (Exception e) {
								Log.w(TAG,"problem freeing bitmap");
							}
	        	    	 }
	        	    	 // rescan the picture folder every fourth cycle
	        	    	 if (cycleCount%4==0) 
	        	    	 {
	        	    		 // cycleCount only grows on the 7000 ms path, so during 1500 ms
	        	    		 // retries the same value repeats and a multiple of four rescans on
	        	    		 // every retry.
	        	    		 readpicturefolder();
	        	    	 }
	        	    	 if (surfok) 
	        	    	 {
	        	    		 Log.i(TAG,"surfok");
	        	    	 }
	        	    	 else
	        	    	 {
	        	    		 Log.w(TAG,"surfnotok");
	        	    	 }
						if (isVisible() && surfok) 
						{
							try 
							{
								Log.i(TAG,"getting surfaceholder");
								surfaceHolder=getSurfaceHolder();
								Canvas cnv=null;
								try 
								{
									Log.i(TAG,"getting canvas");
									// If locking fails, the catch below skips drawing, but the
									// unlock is still attempted with whatever cnv holds.
									cnv=surfaceHolder.lockCanvas();
									int w=cnv.getWidth();
									int h=cnv.getHeight();
									// The previous frame's bitmap is released before decoding the
									// next, so at most one decoded bitmap is held at a time.
									if (bmp!=null) 
									{
										Log.i(TAG,"recycling bitmap");
										try 
										{
											bmp.recycle();
											bmp=null;	
										}
										catch (Exception e) {
											Log.e(TAG,"error recycling");
										}
									}
									if (imageCount!=0) 
									{
										// After a rescan finds fewer images, frameIndex can exceed
										// imageCount; those values fall through to the built-in
										// drawables below.
										if (frameIndex>=0 && frameIndex<imageCount) 
										{
											Log.i(TAG,"getting bitmap from folder");
											try 
											{
												bmp=BitmapFactory.decodeFile(imgfiles[frameIndex].
													getAbsolutePath());					
											}
											catch (Exception e) {
												Log.e(TAG,"error reading bitmap");
											}
											Log.i(TAG,"bitmap gotten from folder");
										}
										else
										{
											// Example with imageCount=2: frameIndex cycles 0..4; 0
											// and 1 are folder files, 2 gives loading1bk, 3 gives
											// back1 and 4 gives mapbk1.
											if (frameIndex%3==0) 
											{
									    		Log.i(TAG,"getting bitmap 1");
									    		bmp=BitmapFactory.decodeResource(res,R.drawable.back1);
									    		Log.i(TAG,"bitmap 1 gotten");
											}
											if (frameIndex%3==1) 
											{
									    		Log.i(TAG,"getting bmp 2");
									    		bmp=BitmapFactory.decodeResource(res,R.drawable.mapbk1);
									    		Log.i(TAG,"bmp2 gotten");
											}
											if (frameIndex%3==2) 
											{
									    		Log.i(TAG,"getting bmp3");
									    		bmp=BitmapFactory.decodeResource(res,R.drawable.loading1bk);
									    		Log.i(TAG,"bmp 3 gotten");
											}
										}
									}
									else
									{
										// With no folder images frameIndex is already reduced
										// modulo 3, so exactly one of these three branches
										// matches.
										if (frameIndex==0) 
							    		{
								    		Log.i(TAG,"getting bitmap 1");
								    		bmp=BitmapFactory.decodeResource(res,R.drawable.back1);
								    		Log.i(TAG,"bitmap 1 gotten");
							    		}
							    		if (frameIndex==1) 
							    		{
								    		Log.i(TAG,"getting bmp 2");
								    		bmp=BitmapFactory.decodeResource(res,R.drawable.mapbk1);
								    		Log.i(TAG,"bmp2 gotten");
							    		}
							    		if (frameIndex==2) 
							    		{
								    		Log.i(TAG,"getting bmp3");
								    		bmp=BitmapFactory.decodeResource(res,R.drawable.loading1bk);
								    		Log.i(TAG,"bmp 3 gotten");
							    		}
									}
						    		frameIndex++;
						    		if (imageCount!=0) 
						    		{
						    			// Wrapping at 3+imageCount makes each cycle show every
						    			// folder image once, then each built-in drawable once.
						    			frameIndex=frameIndex%(3+imageCount);							
									}
						    		else
						    		{
										frameIndex=frameIndex%3;
									}
						    		if (bmp!=null) 
						    		{
						    			Log.i(TAG,"setting bitmap");
						    			// A landscape bitmap on a portrait canvas is turned a
						    			// quarter turn so it fills the screen instead of being
						    			// squashed.
						    			if (bmp.getWidth()>bmp.getHeight() && w<h) 
						    			{
						    				Log.i(TAG,"rotating bitmap");
						    				Matrix mt=new Matrix();
						    				// Rotating 90 degrees about (w/2,w/2) maps bitmap
						    				// point (x,y) to (w-y,x), so the bitmap height runs
						    				// across the canvas width and its width down the
						    				// canvas height.
						    				mt.setRotate(90f,w/2,w/2);
						    				if (w!=bmp.getHeight()) 
						    				{
						    					// Example: a 2000x1000 bitmap on a 500x1000 canvas
						    					// gets scale 500/1000=0.5 across and 1000/2000=0.5
						    					// down, making x span -250..250 and y 0..1000.
						    					mt.postScale(w/((float)bmp.getHeight()), 
						    					h/((float)bmp.getWidth()));
						    					// Continuing the example, the shift is
						    					// 500-500*500/1000=250, moving x to 0..500 so the
						    					// image exactly covers the canvas.
						    					mt.postTranslate(w-w*w/((float)bmp.getHeight()),0f);							    					
						    				}
						    				cnv.drawBitmap(bmp,mt,null);
										}
						    			else
						    			{
						    				Log.i(TAG,"not rotated");
						    				// The source rectangle is null, so the whole bitmap is
						    				// stretched to the full canvas, ignoring its aspect
						    				// ratio.
						    				cnv.drawBitmap(bmp,null,new Rect(0,0,w,h),null);							    				
						    			}
						    			firsttime=false;
									}
						    		else
						    		{
										Log.i(TAG,"drawing black instead");
										// Reached when decoding returned null or failed; resetting
										// firsttime makes the next attempt come after 1500 ms.
										cnv.drawARGB(255, 0,0,0);
										firsttime=true;
									}
						    		Log.i(TAG,"drawing to canvas");
								}
								catch (Exception e)
								{
									Log.w(TAG,"could not lock canvas");
								}
								try 
								{
									Log.i(TAG,"unlocking canvas");
									surfaceHolder.unlockCanvasAndPost(cnv);
								}
								catch (Exception e)
								{
									Log.w(TAG,"could not unlock canvas");
								}									
							}
							catch (Exception e) {
								Log.e(TAG,"error in wallpaper");
							}
						}
	        	    	if (isVisible()) 
	        	    	{
	        	    		try 
	        	    		{
	        	    			Log.i(TAG,"sending message again");
	           	    	 		Message msg2=new Message();
	           	    	 		msg2.what=1;
	           	    	 		// Each handled message schedules exactly one successor, so only a
	           	    	 		// single chain of frames is pending while visible.
	           	    	 		if (firsttime) 
	           	    	 		{
	           	    	 			handler.sendMessageDelayed(msg2, 1500);								
								}
	           	    	 		else
	           	    	 		{
									handler.sendMessageDelayed(msg2, 7000);	
									cycleCount++;
								}
							}
	        	    		catch (Exception e) {
								Log.e(TAG,"error sending message");
							}
						}
	        	    	else
	        	    	{
	        	    		try 
	        	    		{
								// Stops the chain when hidden; onVisibilityChanged restarts it
								// with a fresh message.
								handler.removeCallbacksAndMessages(null);
							}
	        	    		catch (Exception e) {
								Log.w(TAG,"problem stopping mh");
							}
						}
	        		}
	        	}
	        };
        	Log.i(TAG,"sending message 1");
    	 	Message msg=new Message();
    	 	msg.what=1;
    	 	handler.sendMessage(msg);
        	Log.i(TAG,"sending message 2 - wallpaper should be created");	    	 
	    }
		/**
		 * Rebuilds imgfiles in two passes over one listing: the first counts readable files whose
		 * names end in png or jpg, the second stores them in an array of that size. Any failure
		 * leaves imageCount at 0 and imgfiles null.
		 */
		private void readpicturefolder() 
		{
			// Reset first so that a failed or empty scan leaves the loop using only the built-in
			// drawables.
			imageCount=0;
			imgfiles=null;
			try 
			{
	    		final String dirpath1=Environment.getExternalStoragePublicDirectory
				(Environment.DIRECTORY_PICTURES)+"/stardancer/screengrabs/";
		    	File picfolder=new File(dirpath1);
		        if (!picfolder.exists()) 
		        {
		        	// Creates the folder on first use so that the isDirectory check can succeed
		        	// and later scans find it.
		        	picfolder.mkdirs();
		        }
		        if (picfolder.isDirectory()) 
		        {
		        	files=picfolder.listFiles();
	        		if (files!=null) 
	        		{
	        			for (int x=0;x<files.length;x++) 
	        			{
		    				try {
			    				File fi=new File(files[x].getAbsolutePath());
			    				if (fi.exists() && fi.canRead() && fi.isFile()) 
			    				{
			    					String fn=fi.getName();
			    					// The suffix match is case-sensitive and does not require a
			    					// dot, so a name such as "xpng" also counts.
			    					if (fn.endsWith("png") || fn.endsWith("jpg")) 
			    					{
			    						imageCount++;
			    					}
								}				    				
		    				}
		    				catch (Exception e) {
		    					Log.w(TAG,"do nothing");
							}
						}
	        			if (imageCount>0) 
	        			{
	        				imgfiles=new File[imageCount];
	        				int j=0;
	        				for (int x=0;x<files.length;x++) 
	        				{
		        				try {
		    	    				File fi=new File(files[x].getAbsolutePath());
				    				if (fi.exists() && fi.canRead() && fi.isFile()) 
				    				{
				    					String fn=fi.getName();
				    					if (fn.endsWith("png") || fn.endsWith("jpg")) 
				    					{
				    						// The bound keeps writes inside the array if a file
				    						// becomes readable between the counting pass and this
				    						// pass.
				    						if (j<imageCount) 
				    						{
				    							imgfiles[j]=new File(fi.getAbsolutePath());
						    					j++;				    							
											}
				    						else
				    						{
												break;
											}
				    					}
									}				    				
		    					}
		        				catch (Exception e) {
		        					Log.w(TAG,"do nothing");
		    					}
							}
	        				
						}
					}
		        }
	    	}
			catch (Exception e) {
				Log.e(TAG,"error reading picture folder");
			}
		}
		@Override
		public void onDestroy() 
    	{
        	// Cleared first so the loop will not draw even if a message is already being handled.
        	surfok=false;
    		try {
    			Log.i(TAG,"wallpaper destroyed");
    			handler.removeCallbacksAndMessages(null);
			}
    		catch (Exception e) {
				Log.e(TAG,"error destroying wallpaper");
			}
    	}
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Log.i(TAG,"surface created");
			// Creation and change both imply a usable surface; the next loop message will draw on
			// it.
			surfok=true;
		}
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			Log.i(TAG,"surface changed");
			surfok=true;
		}
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.w(TAG,"surface destroyed");
			surfok=false;
		}
		@Override
		public void onVisibilityChanged(boolean visible) 
		{
			Log.i(TAG,"visibility changed");
			if (visible) 
			{
				Log.i(TAG,"vis on");
				try 
				{
					Message msg2=new Message();
					msg2.what=1;
					// Removing pending messages before sending prevents a second chain of frames
					// running alongside the existing one.
					handler.removeCallbacksAndMessages(null);
					handler.sendMessage(msg2);
				}
				catch (Exception e) {
					Log.e(TAG,"problem restarting");
				}
			}
			else
			{
				Log.i(TAG,"vis off");
				try 
				{
					// Stopping the loop and freeing the bitmap together mean nothing is decoded or
					// held while the wallpaper is hidden.
					handler.removeCallbacksAndMessages(null);
				}
				catch (Exception e) {
					Log.w(TAG,"problem stopping mh");
				}
				try 
				{
					if (bmp!=null) 
					{
						bmp.recycle();
						bmp=null;						
					}

				}
				catch (Exception e) {
					Log.w(TAG,"error freeing bitmap");
				}
			}
		}		
	}
}
