package com.cylara.geosword;

//Stores touch input data
public class Input
{
    /**
     * These fields are static, so each new Input resets the shared touch state.
     */
    public static float xpos;
    public static float ypos;
    public static boolean touched;
    public static boolean down;
    
    public Input()
    {
	xpos = -1f;
	ypos = -1f;
	touched = false;//One-off touch trigger 
	down=false; //Status of touch
    }
}
