package com.torneto.underwaterphonescreen.gl;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** One shader program. Consists of vertex and fragment shaders.
 *
 * */
public final class ShaderProgram
{
	/** Program Handle. */
	int program;
	/** Vertex shader. */
	int vertexShader;
	/** Fragment shader. */
	int fragmentShader;

	/** Attribute and uniform locations. */
	Map<String, Integer> uniformLocations;
	/** Uniform names. */
	ArrayList<String> uniformNames;
	/** Mesh binded to this program. */
	IndexedMesh mesh;

	/** Constructs new {@link ShaderProgram}. */
	public ShaderProgram()
	{
		uniformLocations = new HashMap<String, Integer>();
		uniformNames = new ArrayList<String>();
		mesh = null;
	}

	/** Loads vertex shader given by it's source code.
	 *
	 * @param src
	 *            Source code.
	 * @return This {@link ShaderProgram}. */
	public final ShaderProgram loadVertexShader(String src)
	{
		vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, src);

		return this;
	}

	/** Loads fragment shader given by it's source code.
	 *
	 * @param src
	 *            Source code.
	 * @return This {@link ShaderProgram}. */
	public final ShaderProgram loadFragmentShader(String src)
	{
		fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, src);

		return this;
	}

	/** Creates new OpenGL ES program and links shaders. Must be called after {@link #loadVertexShader(String)} and
	 * {@link #loadFragmentShader(String)}.
	 *
	 * @return This {@link ShaderProgram}. */
	public final ShaderProgram link()
	{
		program = GLES20.glCreateProgram();
		// glCreateProgram returns 0 on failure.
		if (program != 0)
		{
			GLES20.glAttachShader(program, vertexShader);
			GLES20.glAttachShader(program, fragmentShader);
			GLES20.glLinkProgram(program);
			// Only flagged for deletion: GL frees the shaders when the program goes.
			GLES20.glDeleteShader(vertexShader);
			GLES20.glDeleteShader(fragmentShader);

			int[] linkStatus = new int[1];
			GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);

			if (linkStatus[0] == 0)
			{
				// The program is deleted before throwing, so it cannot be reused.
				GLES20.glDeleteProgram(program);
				throw new Except("Shader", "Could not link program.");
			}
		}
		else
		{
			throw new Except("Shader", "Could not create new program.");
		}

		return this;
	}

	/** Validates this program with OpenGL.
	 *
	 * @return This {@link ShaderProgram} for method chaining. */
	public final ShaderProgram validate()
	{
		final int[] validated = new int[1];

		// Validation depends on current GL state, so call it after textures and uniforms are set
		// up.
		GLES20.glValidateProgram(program);

		GLES20.glGetProgramiv(program, GLES20.GL_VALIDATE_STATUS, validated, 0);

		if (validated[0] == 0)
		{
			throw new Except("Shader", "Program validation failed.");
		}

		return this;
	}

	/** Adds uniform used in shader to this program. Uniforms are later used automatically for querying their location.
	 *
	 * @param name
	 *            Uniform's name exactly as it is used in shaders. Must be non-null.
	 * @return This {@link ShaderProgram} for method chaining. */
	public final ShaderProgram addUniform(String name)
	{
		uniformNames.add(name);
		return this;
	}

	/** Binds mesh vertices to this program and queries all bound uniforms' locations.
	 *
	 * @param mesh
	 *            Mesh to bind. */
	public final ShaderProgram bindAttributes(IndexedMesh mesh)
	{
		// First bind attributes to their corresponding handles for this shader program.
		for (VertexAttributes a : mesh.attributes)
		{
			for (VertexAttributes.Attribute atr : a.attributes)
			{
				String name = atr.name;
				// Attribute and uniform locations share one map, so an attribute and a uniform
				// with the same name overwrite each other. An inactive attribute stores -1.
				int loc = GLES20.glGetAttribLocation(program, name);
				uniformLocations.put(name, loc);
			}
		}

		// Second add all uniforms that have been added directly by user.
		for (String uni : uniformNames)
		{
			int loc = GLES20.glGetUniformLocation(program, uni);
			uniformLocations.put(uni, loc);
		}

		return this;
	}

	/** Tells the OpenGL we want to use this program in the next rendering step. */
	public final ShaderProgram use()
	{
		GLES20.glUseProgram(program);
		return this;
	}

	/** Draws given mesh using this program.
	 *
	 * @param m
	 *            Mesh to draw. */
	public final ShaderProgram draw(IndexedMesh m)
	{
		mesh = m;
		boolean hasBuffered = false;
		for (VertexAttributes va : mesh.attributes)
		{
			va.bindToProgram(this);

			// An exact class check; subclasses of BufferedVertexAttributes are not detected.
			if (va.getClass() == BufferedVertexAttributes.class)
				hasBuffered = true;
		}

		if (hasBuffered)
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

		return this;
	}

	/** Draws triangles from the indices of the mesh bound with {@link #draw(IndexedMesh)}.
	 *
	 * @param indexCount
	 *            Number of indices to draw.
	 * @return This {@link ShaderProgram}. */
	public final ShaderProgram drawElements(int indexCount)
	{
		// Must follow draw, which sets mesh; otherwise mesh is null and this throws.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, mesh.indices);
		return this;
	}

	/** Sets uniform that represents texture. No error checking for uniforms is made.
	 *
	 * @param name
	 *            Name of the uniform.
	 * @return This {@link ShaderProgram} for method chaining. */
	public final ShaderProgram setIntUniform(String name)
	{
		// Always writes 0, meaning texture unit 0; an unknown name throws on unboxing.
		int loc = uniformLocations.get(name);
		GLES20.glUniform1i(loc, 0);
		return this;
	}

	/** Sets 2-component vector uniform.
	 *
	 * @param name
	 *            Name of the uniform.
	 * @param x
	 *            First component.
	 * @param y
	 *            Second component.
	 * @return This {@link ShaderProgram} for method chaining. */
	public final ShaderProgram setVec2Uniform(String name, float x, float y)
	{
		int loc = uniformLocations.get(name);
		GLES20.glUniform2f(loc, x, y);
		return this;
	}

	/** Compiles shader of following type with given source code.
	 *
	 * @param type
	 *            Type of the shader. Can be GLES20.GL_VERTEX_SHADER or GLES20.GL_FRAGMENT_SHADER.
	 * @param src
	 *            Source code.
	 * @return Compiled shader. */
	private static int compileShader(int type, String src)
	{
		final int shader = GLES20.glCreateShader(type);

		if (shader != 0)
		{
			GLES20.glShaderSource(shader, src);
			GLES20.glCompileShader(shader);

			int[] comp = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, comp, 0);

			if (comp[0] == 0)
			{
				// A failed shader is deleted and the source is put in the message for diagnosis.
				GLES20.glDeleteShader(shader);
				throw new Except("Shader", "Compilation of new shader failed.\n" + src);
			}
		}
		else
		{
			throw new Except("Shader", "Could not create new shader.\n" + src);
		}

		return shader;
	}
}
