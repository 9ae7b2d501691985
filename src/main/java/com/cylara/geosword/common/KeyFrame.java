package com.cylara.geosword.common;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// Keyframe for one moment in time for all the ships in a battle.
public class KeyFrame implements Serializable {
	// UID used for version info.
	private static final long serialVersionUID = 1L;
	
	public byte[] shipids;
	public byte[] shiptypes;
	public byte[] shipteam;
	public KeyFrameData[] shipdata;
	
	// Write data to buffer in a packed manner so little space is wasted.
	public int writetobuffer(byte[] buffer, int startindex) {
		// Needs one entry per ship in shipids, shiptypes, shipteam and shipdata, and
		// getsizeinbytes() free bytes from startindex. Otherwise it throws
		// ArrayIndexOutOfBoundsException. Returns the index just past the last byte written.
		int i = startindex;
		ByteBuffer bb;
		byte[] b;
		for(int s = 0; s < shipids.length; s++) {
			// Write the ship id.
			buffer[i++] = shipids[s];
			// Write the ship type.
			buffer[i++] = shiptypes[s];
			// Write this ship's team.
			buffer[i++] = shipteam[s];
			
			// Write the ship x,y,z, and hp.
			bb = ByteBuffer.allocate(4).putFloat(shipdata[s].x);
			// ByteBuffer is big-endian by default, so each float and short is written most
			// significant byte first.
			bb.order(ByteOrder.BIG_ENDIAN);
			b = bb.array();
			buffer[i++] = b[0] ;
			buffer[i++] = b[1] ;
			buffer[i++] = b[2] ;
			buffer[i++] = b[3] ;
			
			bb = ByteBuffer.allocate(4).putFloat(shipdata[s].y);
			bb.order(ByteOrder.BIG_ENDIAN);
			b = bb.array();
			buffer[i++] = b[0] ;
			buffer[i++] = b[1] ;
			buffer[i++] = b[2] ;
			buffer[i++] = b[3] ;
			
			bb = ByteBuffer.allocate(4).putFloat(shipdata[s].z);
			bb.order(ByteOrder.BIG_ENDIAN);
			b = bb.array();
			buffer[i++] = b[0] ;
			buffer[i++] = b[1] ;
			buffer[i++] = b[2] ;
			buffer[i++] = b[3] ;
			
			bb = ByteBuffer.allocate(2).putShort(shipdata[s].hp);
			bb.order(ByteOrder.BIG_ENDIAN);
			b = bb.array();
			buffer[i++] = b[0] ;
			buffer[i++] = b[1] ;
			
			// Store the number of firing frames that follow.
			buffer[i++] = (byte)shipdata[s].firingframe.length;
			
			for(int f=0; f<shipdata[s].firingframe.length; f++) {
				// Store the number of frames to fire.
				buffer[i++] = shipdata[s].firingframe[f];
				// If there are frames to fire, store the vectors.
				if(shipdata[s].firingframe[f]>0) {
					// Store the vector x,y,z.
					bb = ByteBuffer.allocate(4).putFloat(shipdata[s].fx[f]);
					bb.order(ByteOrder.BIG_ENDIAN);
					b = bb.array();
					buffer[i++] = b[0] ;
					buffer[i++] = b[1] ;
					buffer[i++] = b[2] ;
					buffer[i++] = b[3] ;
					
					bb = ByteBuffer.allocate(4).putFloat(shipdata[s].fy[f]);
					bb.order(ByteOrder.BIG_ENDIAN);
					b = bb.array();
					buffer[i++] = b[0] ;
					buffer[i++] = b[1] ;
					buffer[i++] = b[2] ;
					buffer[i++] = b[3] ;
					
					bb = ByteBuffer.allocate(4).putFloat(shipdata[s].fz[f]);
					bb.order(ByteOrder.BIG_ENDIAN);
					b = bb.array();
					buffer[i++] = b[0] ;
					buffer[i++] = b[1] ;
					buffer[i++] = b[2] ;
					buffer[i++] = b[3] ;
					
					// Store the updated vector x,y,z.
					bb = ByteBuffer.allocate(4).putFloat(shipdata[s].fux[f]);
					bb.order(ByteOrder.BIG_ENDIAN);
					b = bb.array();
					buffer[i++] = b[0] ;
					buffer[i++] = b[1] ;
					buffer[i++] = b[2] ;
					buffer[i++] = b[3] ;
					
					bb = ByteBuffer.allocate(4).putFloat(shipdata[s].fuy[f]);
					bb.order(ByteOrder.BIG_ENDIAN);
					b = bb.array();
					buffer[i++] = b[0] ;
					buffer[i++] = b[1] ;
					buffer[i++] = b[2] ;
					buffer[i++] = b[3] ;
					
					bb = ByteBuffer.allocate(4).putFloat(shipdata[s].fuz[f]);
					bb.order(ByteOrder.BIG_ENDIAN);
					b = bb.array();
					buffer[i++] = b[0] ;
					buffer[i++] = b[1] ;
					buffer[i++] = b[2] ;
					buffer[i++] = b[3] ;
				}
			}
		}
		// A mismatch means this layout and getsizeinbytes have drifted apart. Change both
		// together.
		if(i-startindex != getsizeinbytes()) {
			System.out.println("Error!!!!!");
		}
		return i;
	}
	
	// Get the size in bytes of this packet if we pack it.
	public int getsizeinbytes() {
		int sizeinbytes = 0;
		// Package id, type, and teams.
		sizeinbytes += shipids.length * 3;
		
		// Package data.  15 bytes plus one per firing frame, + 24 for each weapon fired.
		for(int s=0; s<shipdata.length; s++) {
			// x,y,z, hp, and number of firing frames packed = 15.
			sizeinbytes += 15 + shipdata[s].firingframe.length;
			for(int f=0; f<shipdata[s].firingframe.length; f++) {
				if(shipdata[s].firingframe[f]>0) {
					// Six 4-byte floats: the vector and the updated vector.
					sizeinbytes += 24;
				}
			}
		}
		return sizeinbytes;
	}
}
