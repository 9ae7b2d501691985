/*
 * STAND-IN for the jPCT-AE 3D engine (a renderer that is not on any registry here); it draws nothing.
 * Written from the game's calls. Holds triangles and a transformation; drawing settings are only stored.
 * World transformation (row vectors): v * scale * rotation + (origin + translation), then the
 * parent's world transformation.
 */
package com.threed.jpct;

public class Object3D
{
	public static final int TRANSPARENCY_MODE_DEFAULT = 0;
	public static final int TRANSPARENCY_MODE_ADD = 1;

	private Mesh mesh = new Mesh();
	private final SimpleVector translation = new SimpleVector(0f, 0f, 0f);
	private final SimpleVector origin = new SimpleVector(0f, 0f, 0f);
	private Matrix rotation = new Matrix();
	private float scale = 1f;
	private Object3D parent;
	private boolean visible = true;
	private Matrix textureMatrix;
	private IRenderHook renderHook;
	private GLSLShader shader;
	private boolean culling = true;
	private String texture;
	private int transparency = -1;
	private int transparencyMode = TRANSPARENCY_MODE_DEFAULT;
	private boolean billboarding;
	private int[] additionalColor = {0, 0, 0};

	/** maxTriangles is only a size hint here. */
	public Object3D(int maxTriangles)
	{
	}

	public static Object3D createDummyObj()
	{
		return new Object3D(0);
	}

	public void setVisibility(boolean visible)
	{
		this.visible = visible;
	}

	public Matrix getWorldTransformation()
	{
		return getWorldTransformation(new Matrix());
	}

	public Matrix getWorldTransformation(Matrix fill)
	{
		Matrix w = new Matrix();
		for (int i = 0; i < 12; i++)
		{
			if (i % 4 != 3) w.m[i] = rotation.m[i] * scale;
		}
		w.m[12] = origin.x + translation.x;
		w.m[13] = origin.y + translation.y;
		w.m[14] = origin.z + translation.z;
		if (parent != null)
		{
			Matrix.mul(w, parent.getWorldTransformation(), w);
		}
		System.arraycopy(w.m, 0, fill.m, 0, 16);
		return fill;
	}

	public void translate(SimpleVector v)
	{
		translate(v.x, v.y, v.z);
	}

	public void translate(float x, float y, float z)
	{
		translation.x += x;
		translation.y += y;
		translation.z += z;
	}

	public void setScale(float scale)
	{
		this.scale = scale;
	}

	public void setTextureMatrix(Matrix m)
	{
		textureMatrix = m;
	}

	/** Nothing is cached for drawing, so there is nothing to refresh. */
	public void touch()
	{
	}

	/**
	 * Only stored; jPCT-AE calls the hook around drawing this object, which never happens here.
	 */
	public void setRenderHook(IRenderHook hook)
	{
		renderHook = hook;
	}

	public void setShader(GLSLShader shader)
	{
		this.shader = shader;
	}

	public void setCulling(boolean culling)
	{
		this.culling = culling;
	}

	public void addTriangle(SimpleVector v1, float u1, float w1, SimpleVector v2, float u2, float w2, SimpleVector v3, float u3, float w3)
	{
		mesh.addVertex(v1.x, v1.y, v1.z, u1, w1);
		mesh.addVertex(v2.x, v2.y, v2.z, u2, w2);
		mesh.addVertex(v3.x, v3.y, v3.z, u3, w3);
	}

	public void setTexture(String name)
	{
		texture = name;
	}

	public void setTransparency(int transparency)
	{
		this.transparency = transparency;
	}

	public void setTransparencyMode(int mode)
	{
		transparencyMode = mode;
	}

	/** No GPU buffers to build. */
	public void build()
	{
	}

	public void build(boolean staticUV)
	{
	}

	/** Keeps the triangles: nothing here is needed only for building. */
	public void strip()
	{
	}

	public void compile(boolean dynamic, boolean staticUV)
	{
	}

	public void setOrigin(SimpleVector v)
	{
		origin.x = v.x;
		origin.y = v.y;
		origin.z = v.z;
	}

	/** The stored matrix itself (callers refill and set it again). */
	public Matrix getRotationMatrix()
	{
		return rotation;
	}

	public void setRotationMatrix(Matrix m)
	{
		rotation = m;
	}

	public void setAdditionalColor(int r, int g, int b)
	{
		additionalColor = new int[] {r, g, b};
	}

	/**
	 * Only stored, and getWorldTransformation ignores it; jPCT-AE turns a billboarded object to
	 * face the camera when rendering.
	 */
	public void setBillboarding(boolean billboarding)
	{
		this.billboarding = billboarding;
	}

	/** Transformations are always computed on request here. */
	public void disableLazyTransformations()
	{
	}

	/** A copy with its own triangles and the same transformation and settings, without parent. */
	public Object3D cloneObject()
	{
		Object3D c = new Object3D(0);
		c.mesh = mesh.copy();
		c.translate(translation);
		c.setOrigin(origin);
		c.rotation = rotation.copy();
		c.scale = scale;
		c.visible = visible;
		c.textureMatrix = textureMatrix;
		c.renderHook = renderHook;
		c.shader = shader;
		c.culling = culling;
		c.texture = texture;
		c.transparency = transparency;
		c.transparencyMode = transparencyMode;
		c.billboarding = billboarding;
		c.additionalColor = additionalColor.clone();
		return c;
	}

	public void addParent(Object3D parent)
	{
		this.parent = parent;
	}

	public void rotateX(float angle)
	{
		float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
		rotateBy(new float[] {1, 0, 0, 0, c, s, 0, -s, c});
	}

	public void rotateY(float angle)
	{
		float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
		rotateBy(new float[] {c, 0, -s, 0, 1, 0, s, 0, c});
	}

	public void rotateZ(float angle)
	{
		float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
		rotateBy(new float[] {c, s, 0, -s, c, 0, 0, 0, 1});
	}

	/** Writes the origin into the vertex data and sets the origin back to zero. */
	public void translateMesh()
	{
		float[] d = mesh.data;
		for (int i = 0; i < mesh.floats; i += 5)
		{
			d[i] += origin.x;
			d[i + 1] += origin.y;
			d[i + 2] += origin.z;
		}
		origin.x = 0;
		origin.y = 0;
		origin.z = 0;
	}

	/** Centre of the bounding box, in object space. */
	public SimpleVector getCenter()
	{
		float[] b = mesh.getBoundingBox();
		return new SimpleVector((b[0] + b[1]) / 2, (b[2] + b[3]) / 2, (b[4] + b[5]) / 2);
	}

	public Mesh getMesh()
	{
		return mesh;
	}

	/** Applies a rotation after the current one, as a new matrix (the old one may be shared). */
	private void rotateBy(float[] rows)
	{
		Matrix r = new Matrix();
		r.setRows(rows);
		Matrix n = rotation.copy();
		Matrix.mul(n, r, n);
		rotation = n;
	}
}
