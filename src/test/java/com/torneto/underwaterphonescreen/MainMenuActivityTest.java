/*
 * Robolectric tests of the main menu: its buttons, game icons that skip installed games and open
 * their store pages, the icon shake, store and wallpaper requests with their fallbacks, and the ad
 * toasts and rate dialog shown on coming back. Installed apps and the intents that can be started
 * are set up through the shadow package manager, and started intents are read back from the
 * application. Every test calls openMenu, since closeMenu tears down the controller after each
 * one.
 */
package com.torneto.underwaterphonescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainMenuActivity> controller;
    MainMenuActivity menu;

    void openMenu() {
        controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        menu = controller.get();
    }

    @After
    public void closeMenu() {
        controller.pause().stop().destroy();
    }

    /** The last activity that the app asked the system to start. */
    Intent lastStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers the package with the shadow package manager, so the menu counts that game as
        // installed.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Lets only the activities that take ACTION_VIEW of that scheme, or that action, be started. */
    void onlyActivityFor(String action, String scheme) {
        // With activity checks on, starting an intent that no registered activity takes fails, so
        // the menu has to take its fallback.
        shadowOf(app).checkActivities(true);
        ComponentName handler = new ComponentName("org.example.handler", "org.example.handler.Handler");
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents passed to startActivity only match filters that carry the default
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null)
            filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    int gameDrawable(int slot) {
        ImageView icon = (ImageView) menu.findViewById(MainMenuActivity.iconIds[slot]);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** The ids of MoreGames.GAMES, in their order. */
    static final int[] GAME_IDS = {14, 21, 11, 0, 2, 17, 8, 10, 20, 9, 18, 19, 12, 7};

    int moreGamesDrawable(int gameIndex) {
        String name = "moregames_" + GAME_IDS[gameIndex];
        // Resolves the drawable named after the game's id, for example index 0 to moregames_14.
        return app.getResources().getIdentifier(name, "drawable", app.getPackageName());
    }

    @Test
    public void launcherOpensTheMainMenu() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainMenuActivity.class.getName(), launch.getComponent().getClassName());
        openMenu();
        assertEquals("Run", ((Button) menu.findViewById(R.id.run)).getText().toString());
        assertEquals("Settings", ((Button) menu.findViewById(R.id.settings)).getText().toString());
        assertEquals("Set as wallpaper", ((Button) menu.findViewById(R.id.set_wallpaper)).getText().toString());
        assertEquals("Other games", ((Button) menu.findViewById(R.id.other_games)).getText().toString());
        for (int id : MainMenuActivity.iconIds)
            assertNotNull(((ImageView) menu.findViewById(id)).getDrawable());
    }

    @Test
    public void iconsShowTheGamesNotInstalledAndOpenTheirStorePage() {
        openMenu();
        // With no game installed, each slot shows the game of the same index.
        for (int slot = 0; slot < 8; slot++)
            assertEquals(moreGamesDrawable(slot), gameDrawable(slot));

        install("com.torneto.firephonescreen"); // the first game, 14
        // The pause and resume make the menu look at the installed games again, and the slots then
        // shift by one, skipping the first game.
        controller.pause().resume();
        for (int slot = 0; slot < 8; slot++)
            assertEquals(moreGamesDrawable(slot + 1), gameDrawable(slot));

        menu.findViewById(R.id.og_1).performClick();
        // og_1 now stands for the second game, id 21, and opens its page through the market
        // scheme.
        assertEquals("market://details?id=com.torneto.butterflyinphone", lastStarted().getDataString());
    }

    @Test
    public void iconsLeftOverAreHidden() {
        for (String game : new String[]{"com.torneto.firephonescreen", "com.torneto.butterflyinphone",
                "com.torneto.lizardinphone", "com.torneto.addghost", "com.torneto.crackscreen",
                "com.torneto.mouseonscreen", "com.torneto.xrayscanner"})
            install(game);
        // Seven of the fourteen games are installed, so seven remain for the slots: the last game
        // lands in slot 6 and the eighth icon has nothing left to show.
        openMenu();
        assertEquals(moreGamesDrawable(13), gameDrawable(6));
        assertEquals(ImageView.VISIBLE, menu.findViewById(R.id.og_7).getVisibility());
        assertEquals(ImageView.INVISIBLE, menu.findViewById(R.id.og_8).getVisibility());
    }

    @Test
    public void aVisibleIconShakesEveryFiveSeconds() throws Exception {
        openMenu();
        Thread.sleep(5500);
        // Sleeps past the five-second period, then runs what the main looper has due; exactly one
        // icon must then carry an animation.
        shadowOf(Looper.getMainLooper()).idle();
        int shaking = 0;
        for (int id : MainMenuActivity.iconIds)
            if (!shadowOf((View) menu.findViewById(id)).getAnimations().isEmpty())
                shaking++;
        assertEquals(1, shaking);
    }

    @Test
    public void storePagesFallBackToTheWeb() {
        // Only http views resolve here, so market requests fail and both the game page and the
        // publisher search fall back to their web addresses.
        onlyActivityFor(Intent.ACTION_VIEW, "http");
        openMenu();
        menu.findViewById(R.id.og_1).performClick();
        assertEquals("http://play.google.com/store/apps/details?id=com.torneto.firephonescreen",
                lastStarted().getDataString());
        menu.findViewById(R.id.other_games).performClick();
        assertEquals("http://play.google.com/store/search?q=pub:Example Games", lastStarted().getDataString());
    }

    @Test
    public void otherGamesOpensThePublishersSearch() {
        openMenu();
        menu.findViewById(R.id.other_games).performClick();
        Intent search = lastStarted();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertEquals("market://search?q=pub:Example Games", search.getDataString());
    }

    @Test
    public void setWallpaperAsksForTheLiveWallpaper() {
        openMenu();
        menu.findViewById(R.id.set_wallpaper).performClick();
        Intent change = lastStarted();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, change.getAction());
        // The request names the wallpaper service itself, so the system can offer that wallpaper
        // directly.
        ComponentName wallpaper = change.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        assertEquals(GLWallpaperService.class.getName(), wallpaper.getClassName());
    }

    @Test
    public void setWallpaperFallsBackToTheChooserThenToAHint() {
        // Nothing resolves, so the direct request and the chooser both fail and only a hint to set
        // the wallpaper by hand remains.
        shadowOf(app).checkActivities(true);
        openMenu();
        menu.findViewById(R.id.set_wallpaper).performClick();
        assertEquals(menu.getString(R.string.set_wallpaper_manuall), ShadowToast.getTextOfLatestToast());

        // Now the chooser resolves; it is started, with a hint to pick the wallpaper there.
        onlyActivityFor(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, null);
        menu.findViewById(R.id.set_wallpaper).performClick();
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, lastStarted().getAction());
        assertEquals(menu.getString(R.string.live_wallpaper_select), ShadowToast.getTextOfLatestToast());
    }

    /** Starts the screen behind that button and comes back from it. */
    void goAndReturn(int buttonId) {
        menu.findViewById(buttonId).performClick();
        // Pause and resume play leaving the menu and coming back; idling then runs the work the
        // menu posted on its return.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void returnFromWaterShowsAnAdThenTheRateDialogUntilRated() {
        openMenu();
        goAndReturn(R.id.run);
        // First return from the water screen: one toast, counted as the ad, and no rate dialog
        // yet.
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(ShadowDialog.getLatestDialog());

        goAndReturn(R.id.run);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        ((AlertDialog) rate).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting stores the rated flag and opens this app's own store page.
        assertTrue(menu.prefs.getBoolean("RATE_WATER_EFFECT"));
        assertEquals("market://details?id=" + app.getPackageName(), lastStarted().getDataString());

        // the app started anew: an ad is due, and then no dialog comes any more
        controller.pause().stop().destroy();
        openMenu();
        goAndReturn(R.id.run);
        // Toast counts add up across activities, so 2 means one more ad on the first return after
        // the restart.
        assertEquals(2, ShadowToast.shownToastCount());
        goAndReturn(R.id.run);
        // Once rated, the latest dialog is still the old dismissed one, so no new dialog came.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void adsAndTheRateDialogKeepTheirPace() {
        openMenu();
        goAndReturn(R.id.settings);
        // Coming back from settings gives an ad the first time, nothing the second time, and no
        // rate dialog either time.
        assertEquals(1, ShadowToast.shownToastCount());
        goAndReturn(R.id.settings);
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(ShadowDialog.getLatestDialog());

        goAndReturn(R.id.run);
        // The first return from the water screen still brings the dialog after two returns from
        // settings.
        Dialog rate = ShadowDialog.getLatestDialog();
        ((AlertDialog) rate).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rate.isShowing());
        // Declining closes the dialog without storing the rated flag.
        assertFalse(menu.prefs.getBoolean("RATE_WATER_EFFECT"));

        goAndReturn(R.id.run);
        assertFalse(rate.isShowing());
        // The next return brings neither the dialog nor a further ad.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
