package com.torneto.underwaterphonescreen.gl;

/** Simple wrapper for a handle. */
public class HandleHolder
{
	/** Handle */
	int[] handle;

	/** Constructs new {@link HandleHolder} */
	public HandleHolder()
	{
		// A one-element array, because the GLES20 gen calls write ids into an array at an offset.
		handle = new int[1];
	}
};
