package com.torneto.underwaterphonescreen.gl;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/** Reader for shader's source code from RAW resources.
 *
 * */
public final class ShaderSourceReader
{
	/** Reads RAW resource identified by resourceId. Resource must be a text.
	 *
	 * @param context
	 *            Activity's context for accessing resources.
	 * @param resourceId
	 *            Resource identifier of the source code.
	 * @return String representation of resource. */
	public static String readRawResource(Context context, int resourceId)
	{
		// Each line gets '\n' appended, so the result always ends with a newline unless the
		// resource is empty.
		final StringBuilder body = new StringBuilder();

		try
		{
			// Closing the reader closes the streams under it.
			InputStream inputStream = context.getResources().openRawResource(resourceId);
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

			String nextLine;

			while ((nextLine = bufferedReader.readLine()) != null)
			{
				body.append(nextLine);
				body.append('\n');
			}
			bufferedReader.close();
		}
		catch (IOException e)
		{
			// Both failures are rethrown unchecked, so callers never see a checked exception.
			throw new RuntimeException("Could not open resource: " + resourceId, e);
		}
		catch (Resources.NotFoundException nfe)
		{
			throw new RuntimeException("Resource not found: " + resourceId, nfe);
		}

		return body.toString();
	}
};
