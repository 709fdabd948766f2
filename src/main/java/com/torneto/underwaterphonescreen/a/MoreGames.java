/*
 * Promotes a fixed list of apps by filling a set of image views with the ones not yet installed on
 * the device. setViewIds must be called before populate, which reads the stored ids. populate
 * checks each GAMES entry through isInstalled and packageFor, hides every view, then assigns
 * uninstalled entries to views in order. Each filled view shows a drawable found by name and opens
 * a store page through openMarketPage when tapped.
 */
package com.torneto.underwaterphonescreen.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public final class MoreGames
{
	/**
	 * The order of this array sets which uninstalled entry gets which view slot.
	 */
	public static final GameItem[] GAMES = {
			new GameItem(14),
			new GameItem(21),
			new GameItem(11),
			new GameItem(0),
			new GameItem(2),
			new GameItem(17),
			new GameItem(8),
			new GameItem(10),
			new GameItem(20),
			new GameItem(9),
			new GameItem(18),
			new GameItem(19),
			new GameItem(12),
			new GameItem(7),
	};

	@SuppressWarnings("javadoc")
	private static final String packageFor(int id)
	{
		// Ids with no case here, such as 15, fall through to the literal string "null".
		switch (id)
		{
			case 0:
				return "com.torneto.addghost";
			case 1:
				return "com.torneto.facelie";
			case 2:
				return "com.torneto.crackscreen";
			case 3:
				return "com.torneto.scaryfaceswap";
			case 4:
				return "com.torneto.liedetectorprank";
			case 5:
				return "com.torneto.scarefamily";
			case 6:
				return "com.torneto.ufoinphoto";
			case 7:
				return "com.torneto.electricthunderscreen";
			case 8:
				return "com.torneto.xrayscanner";
			case 9:
				return "com.torneto.buginphone";
			case 10:
				return "com.torneto.spiderinphone";
			case 11:
				return "com.torneto.lizardinphone";
			case 12:
				return "com.torneto.flyinphone";
			case 13:
				return "com.torneto.simplevoicechanger";
			case 14:
				return "com.torneto.firephonescreen";
			case 16:
				return "com.torneto.snowonscreenwinter";
			case 17:
				return "com.torneto.mouseonscreen";
			case 18:
				return "com.torneto.antsonscreen";
			case 19:
				return "com.torneto.earthworminphone";
			case 20:
				return "com.torneto.ladybuginphone";
			case 21:
				return "com.torneto.butterflyinphone";
		}

		return "null";
	}

	/**
	 * Set by setViewIds and read by populate, so it must be assigned before populate runs.
	 */
	static int[] viewIds;

	public static void setViewIds(int[] ids)
	{
		viewIds = ids;
	}

	/**
	 * Rebuilt on every populate call; holds the entries that were given a view, in view order.
	 */
	static ArrayList<GameItem> shownGames;

	public static void populate(final Activity activity)
	{
		for (int i = 0; i < GAMES.length; i++)
		{
			final GameItem item = GAMES[i];
			// The flag is stored on the shared static GameItem, so each populate call refreshes
			// it.
			item.installed = isInstalled(packageFor(item.gameId), activity);
		}

		shownGames = new ArrayList<GameItem>();

		// Hide all views
		for (int i = 0; i < viewIds.length; i++)
		{
			// Every slot is hidden first, so slots left without an uninstalled game stay hidden.
			ImageView view = (ImageView) activity.findViewById(viewIds[i]);
			view.setVisibility(View.INVISIBLE);
		}

		// Fill the views with games that are not installed yet
		for (int i = 0, j = 0; i < GAMES.length && j < viewIds.length; i++)
		{
			// i walks GAMES and j walks the views, and j moves only past uninstalled games; if
			// GAMES[0] is installed and GAMES[1] is not, GAMES[1] takes viewIds[0].
			final GameItem item = GAMES[i];
			if (item.installed)
				continue;

			ImageView imageView = (ImageView) activity.findViewById(viewIds[j]);

			// A slot whose view is not found still advances j, so that slot is skipped rather than
			// reused.
			if (imageView != null)
			{
				shownGames.add(item);
				// The drawable is looked up by name, for example "moregames_14" for the first
				// entry.
				imageView.setImageResource(activity.getResources().getIdentifier(
						"moregames_" + item.gameId, "drawable", activity.getPackageName()));
				imageView.setVisibility(View.VISIBLE);
				imageView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The package name is resolved again when the view is tapped, from the
						// captured item.
						openMarketPage(activity, packageFor(item.gameId));
					}
				});

				item.viewId = viewIds[j];
			}

			j++;
		}

	}

	public static void openMarketPage(Context ctx, String application)
	{
		// The market scheme is tried first; if starting it throws, the web store URL is used
		// instead, and an exception from that second start propagates.
		Intent gotoMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + application));
		gotoMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

		try
		{
			ctx.startActivity(gotoMarket);
		}
		catch (Exception e)
		{
			Intent gotoMarket2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
					+ application));
			gotoMarket2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			ctx.startActivity(gotoMarket2);
		}
	}

	public static void openPublisherPage(Context ctx, String publisher)
	{
		// This follows the same fallback as openMarketPage, but for a publisher search.
		Intent gotoMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + publisher));
		gotoMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

		try
		{
			ctx.startActivity(gotoMarket);
		}
		catch (Exception e)
		{
			Intent gotoMarket2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:" + publisher));
			gotoMarket2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			ctx.startActivity(gotoMarket2);
		}
	}

	private static boolean isInstalled(String packageName, Context ctx)
	{
		PackageManager pm = ctx.getPackageManager();
		boolean installed = false;
		try
		{
			// getPackageInfo throws NameNotFoundException when the package is absent, so reaching
			// the next line means it is installed.
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			installed = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			installed = false;
		}
		return installed;
	}
};
