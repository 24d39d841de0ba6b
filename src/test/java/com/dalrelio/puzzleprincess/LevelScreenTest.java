/*
 * Tests the level screen that launchMain opens: the per-level database tables, the three pager
 * pages with their arrows and dots, the tiles' progress bars and pictures, the rate and share
 * intents, and the upgrade of a version 1 database. Each test starts from the launcher, as a
 * player would. Within a test, what one step saves to the database is read again when the main
 * activity is launched anew.
 */
package com.dalrelio.puzzleprincess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.dalrelio.puzzleprincess.db.PuzzlePieceDBHandler;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class LevelScreenTest extends AppTestBase {

    @Test
    public void opensOnTheLevelScreenWithATablePerPicture() {
        MainActivity main = launchMain();

        // Every one of the eight levels must have its table once the main activity has started;
        // setLevel picks the level whose table isTableExist then checks.
        PuzzlePieceDBHandler db = new PuzzlePieceDBHandler(main);
        for (int level = 1; level <= 8; level++) {
            db.setLevel(level);
            assertTrue("table of level " + level, db.isTableExist());
        }
        // There are four tiles per page, as tile() computes with (level - 1) % 4. Levels 1 to 4
        // and 5 to 8 fill two pages, and the third page is the end page that the next test looks
        // for.
        assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(3, ((TabLayout) main.findViewById(R.id.tabDots)).getTabCount());
        // The first page has nothing to its left, so only the right arrow shows.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.leftButton).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rightButton).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonSoundOff).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rateButton).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.shareButton).getVisibility());
        // The privacy policy text must carry exactly one link span.
        CharSequence link = ((TextView) main.findViewById(R.id.privacyPolicyLink)).getText();
        assertEquals(1, ((Spanned) link).getSpans(0, link.length(), URLSpan.class).length);
    }

    @Test
    public void arrowsPageThroughTheLevelsToTheEndPage() {
        MainActivity main = launchMain();
        ViewPager pager = main.findViewById(R.id.pager);

        // Each arrow press moves one page. settle runs the looper so that the tiles of the new
        // page have loaded before they are looked up.
        main.findViewById(R.id.rightButton).performClick();
        settle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, main.findViewById(R.id.leftButton).getVisibility());
        // tile(main, 5) finds the grid whose first item is "5", which is the second page.
        assertNotNull(tile(main, 5));

        main.findViewById(R.id.rightButton).performClick();
        settle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.rightButton).getVisibility());
        // The pager can hold more than one page as children, so every child is searched; the test
        // passes if any of them shows lastLayout.
        boolean endPageShown = false;
        for (int i = 0; i < pager.getChildCount(); i++) {
            endPageShown |= pager.getChildAt(i).findViewById(R.id.lastLayout).getVisibility() == View.VISIBLE;
        }
        assertTrue(endPageShown);

        // Two presses from the last page lead back to the first, where the left arrow hides again.
        main.findViewById(R.id.leftButton).performClick();
        main.findViewById(R.id.leftButton).performClick();
        settle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.leftButton).getVisibility());
    }

    @Test
    public void tileShowsItsPictureAndFixedPiecesOfAll() throws Exception {
        MainActivity main = launchMain();
        PuzzleActivity puzzle = newPuzzle(main);
        PuzzlePiece piece = puzzle.pieces.get(4);
        // Dropping the centre piece exactly on its place locks it, and the tile should count it on
        // the next launch.
        drag(piece, piece.xCoord, piece.yCoord);

        // A fresh main activity reads the saved pieces again.
        main = launchMain();
        ProgressBar bar = tile(main, 1).findViewById(R.id.progressBar);
        // The bar's maximum is the piece count of the saved game, 9 for a 3 x 3 puzzle, and its
        // progress is the single locked piece.
        assertEquals(9, bar.getMax());
        assertEquals(1, bar.getProgress());
        // picture 1 is a crimson shape, picture 2 a blue one
        assertTrue(Color.red(centre(main, 1)) > Color.blue(centre(main, 1)));
        assertTrue(Color.blue(centre(main, 2)) > Color.red(centre(main, 2)));
    }

    /**
     * Colour of the middle pixel of a level's tile picture; the tile's ImageView must hold a
     * BitmapDrawable.
     */
    private static int centre(MainActivity main, int level) {
        ImageView image = tile(main, level).findViewById(R.id.gridImageView);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void rateLeadsToTheStoreOrToMail() {
        MainActivity main = launchMain();

        // The first dialog forks. Its positive button leads to a second dialog, and that dialog's
        // positive button opens the store page through a market: view intent.
        main.findViewById(R.id.rateButton).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.dalrelio.puzzleprincess", market.getDataString());

        // A negative answer to the first dialog leads instead to a dialog whose positive button
        // sends mail. The mail intent comes wrapped as the EXTRA_INTENT of the intent that is
        // started.
        main.findViewById(R.id.rateButton).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:" + main.getString(R.string.mail_email) + "?subject="));
    }

    /**
     * Presses a button of the newest AlertDialog, then runs the looper so that whatever the click
     * posts has run before the next check.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        settle();
    }

    @Test
    public void shareSendsTheStoreLink() {
        MainActivity main = launchMain();

        main.findViewById(R.id.shareButton).performClick();

        // Sharing starts a chooser around a plain-text send whose text ends with the store link.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                "https://play.google.com/store/apps/details?id=com.dalrelio.puzzleprincess"));
    }

    @Test
    public void versionOneDatabaseIsUpgradedKeepingItsRows() {
        // A version 1 database is built by hand under the app's database name before the app opens
        // it, so the handler meets an old file and must upgrade it.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("puzzlePiecesManagerPrincess"), null);
        // levels 5 to 8 came with the update, so version 1 never made their tables
        for (int level = 1; level <= 4; level++) {
            old.execSQL("CREATE TABLE puzzlePiecesPrincess" + level + " (id INTEGER PRIMARY KEY, level INTEGER,"
                    + " width INTEGER, height INTEGER, x_coord INTEGER, y_coord INTEGER, last_left_margin INTEGER,"
                    + " last_top_margin INTEGER, can_move INTEGER)");
        }
        // Three rows go into the level 1 table, with x_coord 10, 20 and 30. Only the first row is
        // locked (can_move 0), and none has a group_num column.
        for (int id = 1; id <= 3; id++) {
            ContentValues row = new ContentValues();
            row.put("id", id);
            row.put("x_coord", 10 * id);
            row.put("can_move", id == 1 ? 0 : 1);
            old.insert("puzzlePiecesPrincess1", null, row);
        }
        // Marking the file as version 1 makes SQLiteOpenHelper run the handler's upgrade to
        // version 2 on first open.
        old.setVersion(1);
        old.close();

        MainActivity main = launchMain();

        SQLiteDatabase db = new PuzzlePieceDBHandler(main).getReadableDatabase();
        assertEquals(2, db.getVersion());
        // The two-argument constructor selects level 8, whose table version 1 never had; that
        // table must exist after the upgrade.
        PuzzlePieceDBHandler handler = new PuzzlePieceDBHandler(main, 8);
        assertTrue(handler.isTableExist());
        // Selecting group_num proves that the upgrade added the column. The rows survive with
        // their values: there are still three, and the last one's x_coord is still 30.
        try (Cursor rows = db.rawQuery("SELECT id, x_coord, group_num FROM puzzlePiecesPrincess1 ORDER BY id", null)) {
            assertEquals(3, rows.getCount());
            rows.moveToLast();
            assertEquals(30, rows.getInt(1));
        }
        // The tile reads the rows that were kept: three pieces, one of them locked.
        ProgressBar bar = tile(main, 1).findViewById(R.id.progressBar);
        assertEquals(3, bar.getMax());
        assertEquals(1, bar.getProgress());
    }
}
