/*
 * Plays level 1 through the app's own screens and touch events: choosing a piece count, how pieces
 * are cut and laid out, dropping pieces on, away from and beside their places, winning, resuming a
 * saved game, starting over, and sharing and saving the finished picture. Most tests reach a 3 x 3
 * game through newPuzzle. They read the stored state back through a fresh PuzzlePieceDBHandler for
 * level 1, or through the row helper, so they check both the views and what a resumed game would
 * load.
 */
package com.dalrelio.puzzleprincess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrelio.puzzleprincess.db.PuzzlePieceDBHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

public class PuzzleTest extends AppTestBase {

    @Test
    public void newLevelAsksThePieceCountThenCutsAndSavesThePieces() throws Exception {
        MainActivity main = launchMain();
        NumberOfPuzzlesActivity countScreen = pieceCountScreen(main);

        // Choosing sixteen pieces finishes the count screen as it starts the puzzle.
        countScreen.findViewById(R.id.sixteen).performClick();
        PuzzleActivity puzzle = next(countScreen);

        assertTrue(countScreen.isFinishing());
        assertEquals(16, puzzle.pieces.size());
        // All sixteen pieces are stored as soon as the picture is cut.
        assertEquals(16, new PuzzlePieceDBHandler(puzzle, 1).getPuzzlePiecesCount());
        View board = puzzle.findViewById(R.id.imageView);
        // Fresh pieces are all movable and start off the board: each one begins left of the
        // board's left edge or reaches past its right edge.
        for (PuzzlePiece piece : puzzle.pieces) {
            assertTrue(piece.canMove);
            int left = piece.getlParam().leftMargin;
            // laid in the strips beside the board, not on it
            assertTrue(left < board.getLeft() || left + piece.pieceWidth > board.getRight());
        }
    }

    @Test
    public void pictureDrawnSmallerThanTheBoardIsCutWholeWhereItIsDrawn() throws Exception {
        NumberOfPuzzlesActivity countScreen = pieceCountScreen(launchMain());
        countScreen.findViewById(R.id.nine).performClick();
        // The activity is only created here, so the board's scale type can be changed before start
        // and resume lay out the board and cut the picture.
        ActivityController<PuzzleActivity> controller = Robolectric.buildActivity(PuzzleActivity.class,
                shadowOf(countScreen).getNextStartedActivity()).create();
        ImageView board = controller.get().findViewById(R.id.imageView);
        board.setScaleType(ImageView.ScaleType.FIT_CENTER);
        PuzzleActivity puzzle = controller.start().resume().visible().get();
        settle();

        // the square picture is drawn as a square in the middle of the wider board
        int side = Math.min(board.getWidth(), board.getHeight());
        // With FIT_CENTER, the square picture is drawn as a side x side square centred in the
        // board. Each of the three columns is therefore side / 3 wide, and the first piece's place
        // is offset by half the spare width and half the spare height.
        PuzzlePiece first = puzzle.pieces.get(0);
        assertEquals(side / 3, first.originSizeX);
        assertEquals(board.getLeft() + (board.getWidth() - side) / 2, first.xCoord);
        assertEquals(board.getTop() + (board.getHeight() - side) / 2, first.yCoord);
    }

    @Test
    public void pieceDroppedNearItsPlaceSnapsLocksAndIsSaved() throws Exception {
        PuzzleActivity puzzle = newPuzzle(launchMain());
        // Piece 4 is the centre piece of the 3 x 3 grid, at row 1, column 1.
        PuzzlePiece piece = puzzle.pieces.get(4);
        int tolerance = (int) piece.getTolerance();

        // The drop is half the tolerance off on both axes, so it lies hypot(t/2, t/2), about 0.71
        // t, from the place and snaps. For example, a tolerance of 40 gives a distance near 28.
        drag(piece, piece.xCoord + tolerance / 2, piece.yCoord - tolerance / 2);

        // Snapping moves the piece to exactly its place.
        assertEquals(piece.xCoord, piece.getlParam().leftMargin);
        assertEquals(piece.yCoord, piece.getlParam().topMargin);
        assertFalse(piece.canMove);
        // A locked piece is sent behind the others, to child 0 of its parent.
        assertEquals(piece, ((ViewGroup) piece.getParent()).getChildAt(0));
        assertTrue(played(R.raw.chpok));
        // The stored row has can_move 0 and a last_left_margin equal to the place's x.
        assertEquals(0, row(puzzle, piece.getKeyId())[3]);
        assertEquals(piece.xCoord, row(puzzle, piece.getKeyId())[0]);
        assertFalse(new PuzzlePieceDBHandler(puzzle, 1).getPuzzlePiece(piece.getKeyId()).isCanMove());

        // a locked piece stays where it is
        drag(piece, 5, 5);
        // A second drag of the locked piece changes nothing, because the listener ignores pieces
        // that cannot move.
        assertEquals(piece.xCoord, piece.getlParam().leftMargin);
    }

    @Test
    public void pieceDroppedElsewhereStaysThereAndIsSaved() throws Exception {
        PuzzleActivity puzzle = newPuzzle(launchMain());
        PuzzlePiece piece = puzzle.pieces.get(0);
        int tolerance = (int) piece.getTolerance();

        // Twice the tolerance on both axes puts the drop about 2.83 tolerances from the place,
        // which is too far to snap, so the piece stays where it was dropped.
        drag(piece, piece.xCoord + 2 * tolerance, piece.yCoord + 2 * tolerance);

        assertTrue(piece.canMove);
        assertEquals(piece.xCoord + 2 * tolerance, piece.getlParam().leftMargin);
        // The stored last_left_margin matches the drop point, and can_move stays 1.
        assertEquals(piece.xCoord + 2 * tolerance, row(puzzle, piece.getKeyId())[0]);
        assertEquals(1, row(puzzle, piece.getKeyId())[3]);
    }

    @Test
    public void pieceDroppedBesideItsNeighbourJoinsItsGroup() throws Exception {
        PuzzleActivity puzzle = newPuzzle(launchMain());
        PuzzlePiece left = puzzle.pieces.get(0);
        PuzzlePiece right = puzzle.pieces.get(1);
        PuzzlePiece below = puzzle.pieces.get(4);
        // Piece 0 is left at margins (10, 10) so that it has a known spot for the neighbour drops
        // below.
        drag(left, 10, 10);
        // dx and dy are the offset between the places of piece 1 and piece 0, so (10 + dx, 10 +
        // dy) is exactly where piece 1 belongs beside piece 0.
        int dx = right.xCoord - left.xCoord;
        int dy = right.yCoord - left.yCoord;

        // not a neighbour: piece 4 is diagonal to piece 0, so nothing joins
        drag(below, 10 + dx, 10 + dy);
        // Piece 4 dropped on that same spot is diagonal to piece 0 (row 1, column 1 against row 0,
        // column 0). neighbours() never offers piece 0 for it, so the groups stay apart.
        assertTrue(below.getGroupId() != left.getGroupId());

        // Piece 1 lands 3 to the right and 2 up of its spot. In joinNeighbour, dx = (10 - (13 +
        // dx)) - (-dx) = -3 and dy = 2, a distance of about 3.6, which is inside the tolerance. So
        // the group shifts by (-3, 2) onto the exact offset and takes piece 0's groupId.
        drag(right, 10 + dx + 3, 10 + dy - 2);

        assertEquals(10 + dx, right.getlParam().leftMargin);
        assertEquals(10 + dy, right.getlParam().topMargin);
        assertEquals(left.getGroupId(), right.getGroupId());
        // The join is stored as group_num as well.
        assertEquals(left.getGroupId(), row(puzzle, right.getKeyId())[2]);

        // the group moves together and snaps together
        drag(left, left.xCoord + 2, left.yCoord + 2);
        // Dragging piece 0 near its place moves piece 1 with it, and the snap then locks both
        // pieces at their places.
        assertEquals(right.xCoord, right.getlParam().leftMargin);
        assertEquals(right.yCoord, right.getlParam().topMargin);
        assertFalse(left.canMove);
        assertFalse(right.canMove);
    }

    @Test
    public void lastPieceWinsWithShareButtonSoundAndDialog() throws Exception {
        PuzzleActivity puzzle = newPuzzle(launchMain());

        // solve drops each movable piece 2 pixels off its place on both axes. A locked group is
        // skipped because it no longer counts as movable.
        solve(puzzle);

        // Winning shows the share button and plays the win sound at once.
        assertEquals(View.VISIBLE, puzzle.findViewById(R.id.buttonShare).getVisibility());
        assertTrue(played(R.raw.win));
        // The win dialog comes only after a delay: it is absent at first and appears once the
        // looper has run 1800 ms of posted work.
        assertNull(winDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        assertNotNull(winDialog());
    }

    @Test
    public void savedGameResumesWherePiecesWereLeft() throws Exception {
        MainActivity main = launchMain();
        PuzzleActivity puzzle = newPuzzle(main);
        PuzzlePiece fixed = puzzle.pieces.get(2);
        PuzzlePiece moved = puzzle.pieces.get(3);
        // Piece 2 is locked at its place and piece 3 is left at margins (20, 30); the back button
        // then finishes the puzzle screen.
        drag(fixed, fixed.xCoord, fixed.yCoord);
        drag(moved, 20, 30);
        puzzle.findViewById(R.id.backButton).performClick();
        assertTrue(puzzle.isFinishing());

        // Tapping the tile of a level that has a saved game opens the puzzle directly, without the
        // piece-count screen.
        tile(main, 1).performClick();
        PuzzleActivity resumed = next(main);

        // The resumed game rebuilds all nine pieces from the stored rows, with their locks and
        // margins as they were left.
        assertEquals(9, resumed.pieces.size());
        assertFalse(resumed.pieces.get(2).canMove);
        assertEquals(fixed.xCoord, resumed.pieces.get(2).getlParam().leftMargin);
        assertTrue(resumed.pieces.get(3).canMove);
        assertEquals(20, resumed.pieces.get(3).getlParam().leftMargin);
        assertEquals(30, resumed.pieces.get(3).getlParam().topMargin);
        // An unsolved game keeps the share button hidden.
        assertEquals(View.INVISIBLE, resumed.findViewById(R.id.buttonShare).getVisibility());

        // Once the game is solved and left, reopening it shows the share button straight away.
        solve(resumed);
        resumed.findViewById(R.id.backButton).performClick();
        tile(main, 1).performClick();
        assertEquals(View.VISIBLE, ((PuzzleActivity) next(main)).findViewById(R.id.buttonShare).getVisibility());
    }

    @Test
    public void retryCancelKeepsTheGameAndOkStartsOver() throws Exception {
        PuzzleActivity puzzle = newPuzzle(launchMain());

        // Cancel closes the retry dialog and leaves the nine stored pieces in place.
        puzzle.findViewById(R.id.retryButton).performClick();
        Dialog retry = ShadowDialog.getLatestDialog();
        retry.findViewById(R.id.cancelButton).performClick();
        assertFalse(retry.isShowing());
        assertEquals(9, new PuzzlePieceDBHandler(puzzle, 1).getPuzzlePiecesCount());

        // OK empties the level's table, finishes the puzzle and starts the piece-count screen
        // again, passing the level's picture name "1.jpg" as assetName.
        puzzle.findViewById(R.id.retryButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();

        assertEquals(0, new PuzzlePieceDBHandler(puzzle, 1).getPuzzlePiecesCount());
        assertTrue(puzzle.isFinishing());
        Intent again = shadowOf(puzzle).getNextStartedActivity();
        assertEquals(NumberOfPuzzlesActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("1.jpg", again.getStringExtra("assetName"));
    }

    @Test
    public void backLeavesThePieceCountScreen() throws Exception {
        MainActivity main = launchMain();
        NumberOfPuzzlesActivity countScreen = pieceCountScreen(main);

        // Back on the piece-count screen only finishes it.
        countScreen.findViewById(R.id.backButton).performClick();

        assertTrue(countScreen.isFinishing());
    }

    @Test
    public void finishedPictureIsSharedThroughTheFileProvider() throws Exception {
        PuzzleActivity puzzle = newPuzzle(launchMain());
        solve(puzzle);

        // Sharing the finished picture starts a chooser around an ACTION_SEND whose stream is a
        // content URI of the app's file provider.
        puzzle.findViewById(R.id.buttonShare).performClick();

        Intent chooser = shadowOf(puzzle).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.dalrelio.puzzleprincess.fileprovider", stream.getAuthority());
        // The URI's last segment names a file in the cache folder "images", and that file must
        // decode as a picture.
        File png = new File(new File(puzzle.getCacheDir(), "images"), stream.getLastPathSegment());
        assertNotNull(BitmapFactory.decodeFile(png.getPath()));
    }

    @Test
    public void winDialogSavesThePictureWithPermission() throws Exception {
        PuzzleActivity puzzle = newPuzzle(launchMain());
        // With the write permission granted up front, the save button writes at once instead of
        // asking.
        shadowOf(puzzle.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        solve(puzzle);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));

        winDialog().findViewById(R.id.saveButton).performClick();
        settle();

        // Exactly one .jpg that decodes must appear in the save folder under the shared pictures
        // folder, and the confirmation text must show somewhere in the content view.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                puzzle.getString(R.string.saveFolderName));
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        assertNotNull(BitmapFactory.decodeFile(saved[0].getPath()));
        assertTrue(shows(puzzle.findViewById(android.R.id.content), puzzle.getString(R.string.save_image_snackbar)));
    }

    @Test
    public void winDialogSaveAsksPermissionAndReportsRefusal() throws Exception {
        PuzzleActivity puzzle = newPuzzle(launchMain());
        solve(puzzle);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));

        // Without the permission, save asks for it with request code 456, which is
        // FileUtil.REQUEST_WRITE_EXTERNAL_STORAGE.
        winDialog().findViewById(R.id.saveButton).performClick();
        assertEquals(456, shadowOf(puzzle).getLastRequestedPermission().requestCode);
        // The refusal is passed to the activity by hand, as the system would answer, and it must
        // show the permission message.
        puzzle.onRequestPermissionsResult(456, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        settle();

        assertTrue(shows(puzzle.findViewById(android.R.id.content), puzzle.getString(R.string.permission_message)));
    }

    /**
     * Returns the latest dialog if it is showing and is the win dialog, recognised by its save
     * button; otherwise returns null.
     */
    private static Dialog winDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.saveButton) != null ? dialog : null;
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given string.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** last_left_margin, last_top_margin, group_num, can_move of a stored piece. */
    private static int[] row(PuzzleActivity puzzle, int id) {
        // Reads the row for the id straight from the level 1 table; moveToFirst expects that row
        // to exist.
        try (Cursor c = new PuzzlePieceDBHandler(puzzle, 1).getReadableDatabase().rawQuery(
                "SELECT last_left_margin, last_top_margin, group_num, can_move FROM puzzlePiecesPrincess1 WHERE id = ?",
                new String[]{String.valueOf(id)})) {
            c.moveToFirst();
            return new int[]{c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3)};
        }
    }
}
