package com.torneto.underwaterphonescreen.gl;

/** Unchecked error of the GL helpers, tagged with the part that raised it. */
public class Except extends RuntimeException
{
	public Except(String tag, String message)
	{
		// The message reads as tag, colon, message, e.g. "Shader: link failed".
		super(tag + ": " + message);
	}
};
