/*
 * Starting a game tagged ABC_G splits the tag into GameID ABC and PayTag G in the prefs and stores
 * sdk_version. A version-check broadcast sent straight to the app then reaches the game as a
 * version event.
 */
package com.dordetor.softstarsdk;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

/** Starting the kit stores the game's tag and version and registers its receivers. */
public class KitStartTest extends SdkTestBase {

    @Test
    public void kitStoresTagAndVersionAndHearsBroadcasts() {
        GameActivity game = startGame("ABC_G");

        assertEquals("ABC", prefs(game).getString("GameID", null));
        assertEquals("G", prefs(game).getString("PayTag", null));
        assertEquals(game.kit.sdk_version(), prefs(game).getString("Version", null));

        // No server call is made; the RESULT extra is passed through unchanged as the version
        // event.
        game.sendBroadcast(new Intent("com.dordetorSDK.SDK_VERSION_CHECK").putExtra("RESULT", "Version Check OK"));
        waitFor(() -> game.last("version") != null);
        assertEquals("Version Check OK", game.last("version"));
    }
}
