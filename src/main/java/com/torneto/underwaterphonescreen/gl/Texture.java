package com.torneto.underwaterphonescreen.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public final class Texture extends TextureBase
{
	/** Generates new OpenGL texture id.
	 *
	 * @return This {@link Texture}. */
	public final Texture generate()
	{
		// Needs a current GL context; the new id goes to handle[0].
		GLES20.glGenTextures(1, handle, 0);
		return this;
	}

	/** Binds this texture.
	 *
	 * @return This {@link Texture}. */
	public final Texture bind()
	{
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle[0]);
		return this;
	}

	/** Binds this texture to default slot.
	 *
	 * @return This {@link Texture}. */
	public final Texture activateAndBind()
	{
		// Always selects unit 0, which matches the fixed value 0 written by
		// ShaderProgram.setIntUniform.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle[0]);
		return this;
	}

	/** Upload bitmap to the bound texture.
	 *
	 * @param bitmap
	 *            Bitmap to upload.
	 * @return This {@link Texture}. */
	public final Texture uploadBitmap(Bitmap bitmap)
	{
		// Writes mipmap level 0 of whatever texture is bound, so bind must come first.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		return this;
	}

	/** Set linear filtering for current texture.
	 *
	 * @return This {@link Texture}. */
	public final Texture setLinearFilter()
	{
		// Linear min filtering avoids needing mipmaps, which uploadBitmap never builds.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		return this;
	}
};
