package com.torneto.underwaterphonescreen.gl;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/** Vertex attributes used as an input for shader programs.
 *
 * */
public class VertexAttributes
{
	/** OpenGL type of the components. */
	int componentType;
	/** Vertex data. */
	ByteBuffer buffer;
	/** Total size of this vertex (may include components not used in this array). */
	int stride;
	/** Total size of the allocated vertex data in bytes. */
	int totalBytes;

	/** Attributes composing this vertex specification. */
	public ArrayList<Attribute> attributes;

	/** Initializes vertex attributes.
	 *
	 * @param name
	 *            Name of the attribute just added. */
	public VertexAttributes(String name)
	{
		// Builds a single attribute named name with 3 float components at offset 0.
		buffer = null;
		totalBytes = stride = 0;
		componentType = 0;

		attributes = new ArrayList<Attribute>();

		Attribute n = new Attribute(this, name);

		// The list was just created, so this branch never runs here; offsets only chain when there
		// are earlier attributes.
		if (attributes.size() > 0)
		{
			Attribute t = attributes.get(attributes.size() - 1);
			n.offset += t.offset + t.size * componentSize();
		}
		attributes.add(n);
		componentType = GLES20.GL_FLOAT;
	}

	/** Allocate memory for this vertex attribute specification.
	 *
	 * @param vertexCount
	 *            Number of vertices for this vertex specification.
	 * @return This {@link VertexAttributes}. */
	public VertexAttributes allocate(int vertexCount)
	{
		Attribute last = attributes.get(attributes.size() - 1);
		// Stride runs to the end of the last attribute, for example offset 0 plus 3 components
		// times 4 bytes gives 12 bytes.
		stride = last.offset + (last.size * componentSize());
		totalBytes = stride * vertexCount;
		// Direct buffer in native order, because GL reads it outside the Java heap.
		buffer = ByteBuffer.allocateDirect(totalBytes).order(ByteOrder.nativeOrder());

		return this;
	}

	/** Binds attributes to active program's inputs.
	 *
	 * @param boundProgram
	 *            Bound program. */
	public void bindToProgram(ShaderProgram boundProgram)
	{
		// Position is moved forward per attribute so each pointer starts at that attribute's
		// offset, then restored for writers.
		int prevPosition = buffer.position();

		for (Attribute a : attributes)
		{
			// The location must have been stored by ShaderProgram.bindAttributes, or unboxing the
			// null throws.
			int handle = boundProgram.uniformLocations.get(a.name);

			GLES20.glVertexAttribPointer(handle, a.size, componentType, false, stride, buffer);
			GLES20.glEnableVertexAttribArray(handle);

			buffer.position(buffer.position() + a.size * componentSize());
		}

		buffer.position(prevPosition);
	}

	/** Calculates and returns component size for this vertex specification. */
	final int componentSize()
	{
		switch (componentType)
		{
			case GLES20.GL_FLOAT:
				return 4;
		}

		// Only GL_FLOAT is supported; componentSize is called in the constructor before
		// componentType is set, which leads here when an earlier attribute exists.
		throw new Except("VA", "Tipe not supported.");
	}

	/** Vertex attribute. */
	public final class Attribute
	{
		/** Attribute's owner. */
		public VertexAttributes owner;

		/** Number of components. */
		int size;

		/** Name of this attribute. */
		String name;
		/** Offset into the vertex. */
		int offset;

		/** Constructs new {@link Attribute}.
		 *
		 * @param owner
		 *            Owner of this {@link Attribute}.
		 * @param name
		 *            Name of the attribute just added. */
		public Attribute(VertexAttributes owner, String name)
		{
			offset = 0;
			this.owner = owner;
			this.name = name;
			size = 3;
		}

		/** Returns this vertex attributes data as float buffer.
		 *
		 * @return This attribute as {@link FloatBuffer}. */
		public final FloatBuffer asFloatBuffer()
		{
			// Shares the content of the whole vertex buffer, not just this attribute's components.
			return VertexAttributes.this.buffer.asFloatBuffer();
		}
	}
};
