/*
 * Walks the main, piece-count and following screens, checking on each that the sound-off and
 * sound-on buttons stop and restart the music and swap which button shows, then checks that a
 * click effect plays only while sound is enabled.
 */
package com.dalrelio.puzzleprincess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.dalrelio.puzzleprincess.utils.MusicManager;
import com.dalrelio.puzzleprincess.utils.Sound;

import org.junit.Test;

public class SoundTest extends AppTestBase {

    @Test
    public void soundButtonsPauseAndRestartTheMusicOnEveryScreen() throws Exception {
        MainActivity main = launchMain();
        assertTrue(musicPlayer().isPlaying());
        assertEquals(0, MusicManager.getCurrentMusic());
        toggle(main);

        NumberOfPuzzlesActivity countScreen = pieceCountScreen(main);
        toggle(countScreen);

        countScreen.findViewById(R.id.nine).performClick();
        toggle(next(countScreen));
    }

    /**
     * Ends with the music playing again, so each later call in the first test starts from sound
     * on, as its first checks need.
     */
    private static void toggle(Activity screen) {
        screen.findViewById(R.id.buttonSoundOff).performClick();
        assertFalse(musicPlayer().isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buttonSoundOn).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.buttonSoundOff).getVisibility());

        screen.findViewById(R.id.buttonSoundOn).performClick();
        assertTrue(musicPlayer().isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buttonSoundOff).getVisibility());
    }

    @Test
    public void effectsStaySilentWhileSoundIsOff() {
        launchMain();

        MusicManager.setSoundEnable(false);
        // While sound is disabled, playSound must return 0 and leave the click unplayed.
        assertEquals(0, Sound.playSound(Sound.getMap().get("click")));
        assertFalse(played(R.raw.click));

        // Turning the static setting back on is what lets the same click play.
        MusicManager.setSoundEnable(true);
        Sound.playSound(Sound.getMap().get("click"));
        assertTrue(played(R.raw.click));
    }
}
