package com.torneto.underwaterphonescreen.gl;

/** Base for texture class that holds texture OpenGL handle. */
public class TextureBase extends HandleHolder
{
	// Nothing more to put here now.
};
