/*
 * STAND-IN for the jPCT-AE 3D engine (a renderer that is not on any registry here); it draws nothing.
 * Written from the game's calls. One registry of named textures; adding a name again replaces it.
 */
package com.threed.jpct;

import java.util.HashMap;
import java.util.Map;

public class TextureManager
{
	private static final TextureManager INSTANCE = new TextureManager();
	private final Map<String, Texture> textures = new HashMap<String, Texture>();

	private TextureManager()
	{
	}

	public static TextureManager getInstance()
	{
		return INSTANCE;
	}

	public synchronized void addTexture(String name, Texture texture)
	{
		textures.put(name, texture);
	}

	public synchronized void flush()
	{
		textures.clear();
	}
}
