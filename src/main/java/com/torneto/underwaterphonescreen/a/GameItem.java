/*
 * Plain record for one promoted app: its numeric id, whether it is installed, and the view showing
 * it.
 */
package com.torneto.underwaterphonescreen.a;

public final class GameItem
{
	int gameId;
	boolean installed;
	int viewId;

	public GameItem(int gameId)
	{
		this.gameId = gameId;
	}
}
