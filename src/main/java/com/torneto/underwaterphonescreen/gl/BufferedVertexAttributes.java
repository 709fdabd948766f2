package com.torneto.underwaterphonescreen.gl;

import android.opengl.GLES20;

/** Vertex attributes used as an input for shader programs. This version uses VBO for holding the data.
 *
 * */
public class BufferedVertexAttributes extends VertexAttributes
{
	/** IDs of the buffers used to back this data. */
	int[] bufferIds;

	@Override
	public final VertexAttributes allocate(int vertexCount)
	{
		super.allocate(vertexCount);
		bufferIds = new int[1];
		// Only a buffer name is generated here; bindToProgram uploads the data.
		GLES20.glGenBuffers(1, bufferIds, 0);
		return this;
	}

	@Override
	public final void bindToProgram(ShaderProgram boundProgram)
	{
		// Starts from the client buffer position, used as a byte offset into the bound VBO.
		int offset = buffer.position();
		// The vertex data is uploaded on each bind, so writes made since the last draw reach GL.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferIds[0]);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, totalBytes, buffer, GLES20.GL_DYNAMIC_DRAW);

		for (Attribute a : attributes)
		{
			int handle = boundProgram.uniformLocations.get(a.name);

			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferIds[0]);
			// The attributes are interleaved, so each vertex is stride bytes after the last.
			GLES20.glVertexAttribPointer(handle, a.size, componentType, false, stride, offset);
			GLES20.glEnableVertexAttribArray(handle);

			offset += a.size * componentSize();
		}
	}

	protected BufferedVertexAttributes()
	{
		// The attribute name is null, so a location lookup by that name gets nothing back unless
		// the program stored a null key.
		super(null);
	}

};
