/*
 * Holds an 8x8 board of team numbers parsed from a 64-character string, one digit per cell in
 * row-major order. It answers which team owns a cell and whether a neighbouring cell belongs to
 * another valid team.
 */
package com.cylara.geosword.common;

public class StarMapC {

	private int[] map = new int[64];
	
	public StarMapC(String strmap){
		// Each character goes through Integer.decode, so each must be one digit; a string shorter
		// than 64 throws.
		for( int x = 0; x < 64; x++ ){
			map[x] = Integer.decode(strmap.substring(x,x+1));
		}
	}
	
	/**
	 * Cell (3,2) reads index 2*8+3=19; any off-board coordinate returns 0.
	 */
	public int getTeamAtXY(int xcoord,int ycoord){
		int retval = 0;
		if(xcoord>=0&&ycoord>=0&&xcoord<8&&ycoord<8){
			retval = map[ycoord*8+xcoord];
		}
		return retval;
	}
	
	/**
	 * True only when (tx,ty) is one step left, right, up or down of (x,y), holds team 1 to 8 and
	 * differs from the team at (x,y). Diagonal or off-board coordinates give false.
	 */
	public boolean isCoordinateAdjacentToMe(int txcoord, int tycoord, int xcoord, int ycoord){
		boolean retval = false;
		if(txcoord>=0&&tycoord>=0&&xcoord>=0&&ycoord>=0&&txcoord<8&&tycoord<8&&xcoord<8&&ycoord<8){
			if(tycoord==ycoord){
				if(txcoord==xcoord-1||txcoord==xcoord+1){
					if(map[ycoord*8+xcoord]!=map[tycoord*8+txcoord]){
						if(map[tycoord*8+txcoord]>0&&map[tycoord*8+txcoord]<9){
							retval = true;							
						}						
					}					
				}				
			}else if(txcoord==xcoord){
				if(tycoord==ycoord-1||tycoord==ycoord+1){
					if(map[ycoord*8+xcoord]!=map[tycoord*8+txcoord]){
						if(map[tycoord*8+txcoord]>0&&map[tycoord*8+txcoord]<9){
							retval = true;							
						}						
					}					
				}				
			}			
		}
		return retval;
	}
	
}
