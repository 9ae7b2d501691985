/*
 * Stream type whose only member, close(), does nothing when called.
 */
package com.cylara.geosword;

//Stream slot Mesh declares for its model and texture; Mesh only ever closes it, nothing is read through it
public class EncryptedInputStream
{
	public void close()
	{
	}
}
