package com.torneto.underwaterphonescreen.gl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Iterator;

/** Represents single triangle mesh that may be rendered with index buffer.
 *
 * */
public final class IndexedMesh
{
	/** Attributes. */
	ArrayList<VertexAttributes> attributes;
	/** Vertex indices. */
	ShortBuffer indices;
	/** Vertex count. */
	int vertexCount;
	/** Index count. */
	int indexCount;

	/** Constructs new {@link IndexedMesh}.
	 *
	 * @param vertexCount
	 *            Number of vertices. */
	public IndexedMesh(int vertexCount)
	{
		attributes = new ArrayList<VertexAttributes>();
		indices = null;
		this.vertexCount = vertexCount;
		indexCount = 0;
	}

	/** Add attribute to the mesh's vertex specification. Attributes must be added in the vertex's order.
	 *
	 * @param va
	 *            Vertex attributes to add.
	 * @return This {@link IndexedMesh}. */
	public final IndexedMesh addAttribute(VertexAttributes va)
	{
		attributes.add(va);
		// Allocation happens on add, so vertexCount must already be final.
		va.allocate(vertexCount);
		return this;
	}

	/** Allocates memory for indices.
	 *
	 * @param indexCount
	 *            Index count.
	 * @return This {@link IndexedMesh}. */
	public final IndexedMesh allocateIndices(int indexCount)
	{
		// Two bytes per index to match GL_UNSIGNED_SHORT; for example 6 indices use 12 bytes.
		indices = ByteBuffer.allocateDirect(indexCount * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		this.indexCount = indexCount;
		return this;
	}

	/** Returns number of indices.
	 *
	 * @return Number of indices. */
	public final int getIndexCount()
	{
		return indexCount;
	}

	/** Returns short buffer with indices.
	 *
	 * @return Short buffer with indices. */
	public final ShortBuffer getIndices()
	{
		return indices;
	}

	/** Finds vertex attribute by it's name.
	 *
	 * @param name
	 *            Attribute's name.
	 * @return Vertex attribute or null if not found. */
	public final VertexAttributes.Attribute findAttribute(String name)
	{
		// Returns the first match in add order, so a duplicate name in a later VertexAttributes is
		// shadowed.
		for (VertexAttributes va : attributes)
		{
			VertexAttributes.Attribute result = null;
			Iterator<VertexAttributes.Attribute> iter = va.attributes.iterator();
			while (iter.hasNext())
			{
				VertexAttributes.Attribute attr = iter.next();
				// name must be non-null or compareTo throws.
				if (name.compareTo(attr.name) == 0)
				{
					result = attr;
					break;
				}
			}

			if (result != null)
				return result;
		}

		return null;
	}
}
