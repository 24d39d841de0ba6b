package com.dalrelio.puzzleprincess;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import com.dalrelio.puzzleprincess.utils.MusicManager;
import com.dalrelio.puzzleprincess.utils.Sound;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;

/**
 * Drives the app as a player would: from the launcher activity, through taps and drags.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void resetSharedState() {
        // Every media file reports 4000 ms and no preparation delay, so MediaPlayer.create
        // succeeds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        // the tiles load their pictures in an AsyncTask: run it on the main looper, not a pool thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Sound state is static and outlives a test; a test that turned it off would silence the
        // next.
        MusicManager.setSoundEnable(true);
        // Cleared so played() sees only this test's sounds.
        if (soundPool() != null) shadowOf(soundPool()).clearPlayed();
    }

    /** The launcher activity, started from the manifest's MAIN/LAUNCHER entry, on page 1. */
    MainActivity launchMain() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // positionVP is static: start every test on the first page
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0, false);
        settle();
        return main;
    }

    /** Runs the main looper, and with it the tiles' picture loads. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The tile of a level on the pager's pages. */
    static View tile(MainActivity main, int level) {
        // Pages hold four levels and a grid is found by its first level; level 6 gives grid "5",
        // child 1.
        GridView grid = findGrid(main.findViewById(R.id.pager), String.valueOf(level - (level - 1) % 4));
        return grid.getChildAt((level - 1) % 4);
    }

    private static GridView findGrid(View view, String firstLevel) {
        if (view instanceof GridView && ((GridView) view).getAdapter() != null
                && firstLevel.equals(((GridView) view).getAdapter().getItem(0))) {
            return (GridView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView found = findGrid(((ViewGroup) view).getChildAt(i), firstLevel);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Starts the activity that the given one asked for, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
        // Reading the next started intent consumes it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** The piece-count screen of level 1, which has no saved game yet. */
    static NumberOfPuzzlesActivity pieceCountScreen(MainActivity main) throws Exception {
        tile(main, 1).performClick();
        return next(main);
    }

    /** Level 1 as a new 3 x 3 puzzle: tile, then "9". */
    static PuzzleActivity newPuzzle(MainActivity main) throws Exception {
        NumberOfPuzzlesActivity countScreen = pieceCountScreen(main);
        countScreen.findViewById(R.id.nine).performClick();
        return next(countScreen);
    }

    /** Drags a piece by its top left corner so that its margins become (left, top). */
    static void drag(PuzzlePiece piece, int left, int top) {
        // Touches 5 px inside the piece, so releasing at (left + 5, top + 5) leaves the margins at
        // exactly (left, top).
        int fromX = piece.getlParam().leftMargin + 5;
        int fromY = piece.getlParam().topMargin + 5;
        long t = SystemClock.uptimeMillis();
        piece.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        // One move halfway before the final move, as a real drag would send.
        piece.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + left + 5) / 2, (fromY + top + 5) / 2, 0));
        piece.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, left + 5, top + 5, 0));
        piece.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, left + 5, top + 5, 0));
    }

    static void solve(PuzzleActivity puzzle) {
        for (PuzzlePiece piece : puzzle.pieces) {
            // Off by (2, 2), about 2.8 px, which must stay within tolerance. Pieces already locked
            // by an earlier group snap are skipped.
            if (piece.canMove) drag(piece, piece.xCoord + 2, piece.yCoord + 2);
        }
    }

    static SoundPool soundPool() {
        // Read by reflection because the fields are private.
        return staticField(Sound.class, "soundPool");
    }

    static MediaPlayer musicPlayer() {
        return staticField(MusicManager.class, "player");
    }

    @SuppressWarnings("unchecked")
    private static <T> T staticField(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static boolean played(int rawId) {
        ShadowSoundPool shadow = shadowOf(soundPool());
        return shadow.wasResourcePlayed(rawId);
    }
}
