/*
 * Runs one jigsaw session for a single picture. The source image is shown in the image view, then
 * cut into rows × cols bitmaps with tabs and blanks, and each piece becomes a view on the layout.
 * On a level's first start the pieces are scattered at random and saved through the database
 * handler. On later starts their saved margins, groups and levels are read back, and any piece
 * sitting on its target is locked. All pieces share one TouchListener, which gets the same
 * database handler; when no piece can move, gameOver animates the finished figure, plays the win
 * sound and shows a dialog after a delay. The activity also keeps the music toggle, sharing
 * through a FileProvider and saving to external storage, and shares the static stop and pause
 * flags with the delayed win runnables.
 */
package com.dalrelio.puzzleprincess;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.dalrelio.puzzleprincess.db.PuzzlePieceDBHandler;
import com.dalrelio.puzzleprincess.listeners.TouchListener;
import com.dalrelio.puzzleprincess.utils.Common;
import com.dalrelio.puzzleprincess.utils.FileUtil;
import com.dalrelio.puzzleprincess.utils.HideSystemUI;
import com.dalrelio.puzzleprincess.utils.MusicManager;
import com.dalrelio.puzzleprincess.utils.ScreenLockCheck;
import com.dalrelio.puzzleprincess.utils.Sound;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

/**
 * Fields are declared after onCreate; pieces, cols and animScale are public, and gameOver and
 * isGameOver can be called from outside the activity.
 */
public class PuzzleActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puzzle);

        animScale = AnimationUtils.loadAnimation(this, R.anim.enlarge_shrink);
        RelativeLayout layout = findViewById(R.id.layout);
        imageView = findViewById(R.id.imageView);
        buttonSoundOff = findViewById(R.id.buttonSoundOff);
        buttonSoundOn = findViewById(R.id.buttonSoundOn);
        buttonShare = findViewById(R.id.buttonShare);
        // Hardware volume keys then change the music stream rather than the ringer while this
        // screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Must run before the posted runnable, because it sets rows, cols, the asset name and the
        // database handler that the runnable uses.
        initIntentValue();
        imageView.post(new Runnable() {

            // pieces are initialized in post so that their location on the layout is calculated correctly
            @Override
            public void run() {// runs only when the layout is set (after onCreate),
                // because only then the dimensions can be calculated properly

                if (assetName != null) {
                    // With no asset name in the intent, splitImage works on whatever bitmap
                    // drawable the layout already gave the image view.
                    Common.setPicFromAsset(imageView, assetName, MainActivity.getAm());
                }

                // Must run while the full picture is still in the image view, because splitImage
                // reads its drawable and image matrix; the next lines swap that picture for the
                // border image.
                pieces = splitImage();
                // One listener instance is shared by every piece and gets the same database
                // handler.
                touchListener = new TouchListener(PuzzleActivity.this, db);
                imageView.setImageResource(R.drawable.puzzle_border);

                // count runs from 1 to the number of pieces and is the index passed to
                // db.getPuzzlePiece, so the list order from splitImage must match the order in
                // which pieces were first saved.
                int sizeOfList = pieces.size();
                int count = 0;

                // An empty table means this level has no saved state yet, so pieces are scattered
                // and saved; otherwise every piece is restored from its saved row.
                if (!db.isTableNotEmpty()) { //table is empty
                    for (PuzzlePiece piece : pieces) {
                        count++;

					/* randomize position, on the right side of the screen */
                        // Pieces are added to the layout before their margins are set, so
                        // getLayoutParams() here returns the RelativeLayout params the cast below
                        // expects.
                        piece.setOnTouchListener(touchListener);
                        layout.addView(piece);
                        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) piece
                                .getLayoutParams();
                        // Pieces from the middle of the list onward go to the right strip. With 32
                        // pieces, sizeOfList / 2 is 16, so counts 16 to 32 (17 pieces) go right
                        // and counts 1 to 15 go left.
                        if (count >= sizeOfList / 2) {
                            // The margin is the layout's right edge minus the piece width minus a
                            // random amount below a quarter of the free width. With a 1920 px
                            // layout, a 1200 px image view and a 150 px piece, the bound is 180
                            // and leftMargin falls between 1591 and 1770. Random.nextInt needs a
                            // positive bound, so the layout must be at least 4 px wider than the
                            // image view.
                            lParams.leftMargin = layout
                                    .getWidth()
                                    - piece.pieceWidth
                                    - new Random()
                                    .nextInt((layout.getWidth() - imageView.getWidth()) / 4);
                            // The top margin is random in [0, layout height − piece height), which
                            // keeps the whole piece inside the layout vertically.
                            lParams.topMargin = new Random().nextInt(layout.getHeight()
                                    - piece.pieceHeight);
                        } else   //on the left side
                        {
                            // The left strip uses the same quarter of the free width, measured
                            // from the layout's left edge.
                            lParams.leftMargin = new Random()
                                    .nextInt((layout.getWidth() - imageView.getWidth()) / 4);
                            lParams.topMargin = new Random().nextInt(layout.getHeight()
                                    - piece.pieceHeight);
                        }
                        piece.setLayoutParams(lParams);

                        // The starting position is stored as the last position, so the database
                        // row holds a valid restore point from the start.
                        piece.setLastLeftMargin(lParams.leftMargin);
                        piece.setLastTopMargin(lParams.topMargin);
                        // Each piece starts in its own group, numbered by its count.
                        piece.setGroupId(count);

                        db.addPuzzlePiece(piece); // save this piece to database
                        // Key id and group id are read back after the insert, so the piece carries
                        // the values the database actually stored.
                        piece.setKeyId(db.getPuzzlePiece(count).getKeyId()); //set keyId
                        piece.setGroupId(db.getPuzzlePiece(count).getGroupId()); // set groupId
                    }
                } else {
                    for (PuzzlePiece piece : pieces) {
                        count++;
                        piece.setOnTouchListener(touchListener);
                        layout.addView(piece);

                        piece.setKeyId(db.getPuzzlePiece(count).getKeyId()); //set keyId

                        // A stored group id below 1 counts as no group, and the piece falls back
                        // to its own key id as its group.
                        if (db.getPuzzlePiece(count).getGroupId() < 1)
                            piece.setGroupId(piece.getKeyId());
                        else
                            piece.setGroupId(db.getPuzzlePiece(count).getGroupId()); // set groupId

                        piece.setPieceLevel(db.getPuzzlePiece(count).getPieceLevel());

                        piece.setLastLeftMargin(db.getPuzzlePiece(count).getLastLeftMargin());
                        piece.setLastTopMargin(db.getPuzzlePiece(count).getLastTopMargin());

                        // dbX and dbY are the target coordinates saved last time, and
                        // piece.getxCoord/getyCoord are the ones just computed by splitImage; they
                        // differ when the picture lands at a different place on screen.
                        int dbX = db.getPuzzlePiece(count).getxCoord();
                        int dbY = db.getPuzzlePiece(count).getyCoord();
                        if (dbX != piece.getxCoord() || dbY != piece.getyCoord()) {
                            //puzzle has been changed
                            if (db.getPuzzlePiece(count).getLastLeftMargin() == dbX && db.getPuzzlePiece(count).getLastTopMargin() == dbY) {
                                piece.setLastLeftMargin(piece.getxCoord());
                                piece.setLastTopMargin(piece.getyCoord());
                            }
                        }

                        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) piece.getLayoutParams();
                        // A piece exactly on its target is locked and moved to the back of the
                        // layout, so pieces that can still move are drawn above it.
                        if (piece.lastLeftMargin == piece.getxCoord() && piece.lastTopMargin == piece.getyCoord()) {
                            piece.canMove = false;
                            sendViewToBack(piece);
                        }
                        lParams.leftMargin = piece.getLastLeftMargin();
                        lParams.topMargin = piece.getLastTopMargin();
                        piece.setLayoutParams(lParams);
                    }

                    // Only restored state can already be finished; a freshly scattered puzzle goes
                    // straight to play.
                    if (isGameOver()) {
                        buttonShare.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Filled in row-major order by splitImage; the index plus one is the count used for database
     * lookups.
     */
    public ArrayList<PuzzlePiece> pieces;
    /**
     * Created in initIntentValue for the current level.
     */
    private PuzzlePieceDBHandler db;
    private String assetName;
    public int cols;
    private int rows;
    ImageView imageView;
    private ImageView buttonSoundOff;
    private ImageView buttonSoundOn;
    public Animation animScale;
    TouchListener touchListener;
    private int level = 1;
    /**
     * Full source bitmap captured by splitImage; share and save use it rather than the cut pieces.
     */
    private Bitmap mainBitmap;
    private ImageView buttonShare;
    /**
     * When true, onPause leaves the music running. onBackPressed sets it when track 0 is current,
     * and initSoundOnOff clears it whenever sound is on.
     */
    private boolean continueMusic = true;
    /**
     * Keeps the win sound and the delayed win dialog to one time per activity instance, even if
     * gameOver is called again.
     */
    private boolean alreadyGameOver = false;
    /**
     * Static, so the values are shared by every instance of this activity; the delayed runnables
     * in gameOver read them after the activity may have stopped or paused.
     */
    private static boolean activityStop, activityPause;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Stops a pending win dialog from opening after the activity leaves the screen.
        activityStop = true;
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both flags are cleared here so that a win runnable firing after a return to the screen
        // can still show its dialog and restart music.
        activityStop = false;
        activityPause = false;
        HideSystemUI.hideUI(this);

        // Also starts track 0 when sound is enabled and the device is unlocked.
        initSoundOnOff();
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityPause = true;
        // Music keeps playing across the pause only when continueMusic was set, which happens on
        // leaving by Back while track 0 plays.
        if (!continueMusic) {
            MusicManager.pause();
        }
    }

    public void onSoundOffClick(View view) {
        MusicManager.setSoundEnable(false);
        // The visible buttons and the music follow the new setting at once.
        initSoundOnOff();
    }

    public void onSoundOnClick(View view) {
        MusicManager.setSoundEnable(true);
        initSoundOnOff();
    }

    private void initSoundOnOff() {
        // The "on" button is shown while sound is off or the device is locked, so the user can
        // switch sound on; the "off" button is shown while it plays.
        if (ScreenLockCheck.isDeviceLocked(this) || !MusicManager.isSoundEnable()) {
            buttonSoundOn.setVisibility(View.VISIBLE);
            buttonSoundOff.setVisibility(View.INVISIBLE);
            if (!continueMusic) {
                MusicManager.pause();
            }
        } else {
            buttonSoundOff.setVisibility(View.VISIBLE);
            buttonSoundOn.setVisibility(View.INVISIBLE);
            // Once music plays here, a later onPause pauses it unless onBackPressed sets the flag
            // again.
            continueMusic = false;
            Sound.stopSound();
            // Any running sound effect is stopped before the activity's music track 0 starts.
            MusicManager.start(this, 0);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        int currentMusic = MusicManager.getCurrentMusic();
        // Set after super.onBackPressed so the pause that follows leaving the screen keeps track 0
        // playing.
        if (currentMusic == 0) continueMusic = true;
    }

    private void initIntentValue() {
        Intent intent = getIntent();
        assetName = intent.getStringExtra("assetName");
        // Defaults give level 1 with 4 rows and 8 columns, which is 32 pieces.
        level = intent.getIntExtra("level", 1);
        rows = intent.getIntExtra("rows", 4);
        cols = intent.getIntExtra("cols", 8);
        // Saved piece state is kept per level, so each level restores its own layout.
        db = new PuzzlePieceDBHandler(this, level);
        Log.i("intent", "assetName = " + assetName + ", level = " + level + ", rows = " + rows + ", cols = " + cols);
    }

    /**
     * Cuts the picture into rows × cols shaped bitmaps, one PuzzlePiece per cell, and records each
     * piece's cell, size, tab margins and target position in layout coordinates.
     */
    private ArrayList<PuzzlePiece> splitImage() {
        int piecesNumber = rows * cols;
        ArrayList<PuzzlePiece> pieces = new ArrayList<>(piecesNumber);

        // Get the bitmap of the source image
        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();

        // The cast above needs the image view to hold a BitmapDrawable at this point.
        mainBitmap = drawable.getBitmap();
        // Holds left, top, drawn width and drawn height of the picture as it appears on screen.
        int[] realImageDimensions = getBitmapPositionInsideImageView(imageView); // real image dimensions, not imageView dimensions
        int dimensionsLeft = realImageDimensions[0];
        int dimensionsTop = realImageDimensions[1];
        int dimensionsWidth = realImageDimensions[2];
        int dimensionsHeight = realImageDimensions[3];

        // Scaling to the drawn size puts the bitmap in screen pixels, so the piece sizes and the
        // later target coordinates match the pixels on screen.
        Bitmap scaleBitmapImage = Bitmap.createScaledBitmap(mainBitmap, dimensionsWidth, dimensionsHeight, true);// must create new bitmap to use x,y of dimensions for sub bitmap
        // Only a negative offset from getBitmapPositionInsideImageView (image larger than view) is
        // trimmed, on both sides. For example, a 1000 px drawn width with a -20 left offset gives a
        // 960 px crop starting at x = 20; a positive offset (image smaller than view) keeps it whole.
        dimensionsWidth = dimensionsWidth - Math.max(0, -dimensionsLeft) * 2; // to get rid of black lines on sides acc to x,y of dimensions from getBitmapPositionInsideImageView
        dimensionsHeight = dimensionsHeight - Math.max(0, -dimensionsTop) * 2;
        Bitmap croppedBitmap = Bitmap.createBitmap(scaleBitmapImage, Math.max(0, -dimensionsLeft), Math.max(0, -dimensionsTop), dimensionsWidth, dimensionsHeight);

        // Integer division drops any remainder pixels at the right and bottom edges. For example,
        // 965 px across 8 columns gives 120 px pieces and leaves 5 px unused.
        int pieceWidth = dimensionsWidth / cols;
        int pieceHeight = dimensionsHeight / rows;
        int yCoord = 0;
        int heightOffset = 0;
        int widthOffset = 0;
        int epsilon = 0;
        boolean isFirstPiece = true;
        PuzzlePiece piece;

        for (int row = 0; row < rows; row++) {
            int xCoord = 0;
            for (int col = 0; col < cols; col++) {

                // Every piece except those in the first column and the first row extends left and
                // up by a third of a cell, to make room for the tab that reaches into its
                // neighbour. For a 120 × 90 cell in column 2, row 1, the offsets are 40 and 30 and
                // the bitmap is 160 × 120, taken from (xCoord − 40, yCoord − 30).
                widthOffset = col > 0 ? pieceWidth / 3 : 0;
                heightOffset = row > 0 ? pieceHeight / 3 : 0;

		    /* Create the bitmap block by block and wrap inside a piecePiece, according to different rows and cols*/
                Bitmap myPiece = Bitmap.createBitmap(croppedBitmap, xCoord
                        - widthOffset, yCoord - heightOffset, pieceWidth
                        + widthOffset, pieceHeight + heightOffset);
                piece = new PuzzlePiece(getApplicationContext());
                piece.setImageBitmap(myPiece);

                piece.row = row;
                piece.column = col;
                // Cell size and offsets are kept separately from the enlarged bitmap size set just
                // below.
                piece.originSizeX = pieceWidth;
                piece.originSizeY = pieceHeight;
                piece.offsetX = widthOffset;
                piece.offsetY = heightOffset;
                // The target position is in layout coordinates: the cell origin, minus the tab
                // margin, plus the image view's offset in its parent and the picture's inside the
                // view. Restore and locking compare margins against this value exactly.
                piece.setxCoord(xCoord - widthOffset + imageView.getLeft() + Math.max(0, dimensionsLeft));
                piece.setyCoord(yCoord - heightOffset + imageView.getTop() + Math.max(0, dimensionsTop));
                // The view size includes the tab margins, so it equals the size of the cut bitmap.
                piece.setPieceWidth(pieceWidth + widthOffset);
                piece.setPieceHeight(pieceHeight + heightOffset);

                // this bitmap will hold our final puzzle piece image
                Bitmap puzzlePiece = Bitmap.createBitmap(pieceWidth
                        + widthOffset, pieceHeight + heightOffset, Bitmap.Config.ARGB_8888);

                // The depth of every tab and blank, including the left and right ones, is a third
                // of the cell height. For row > 0 this equals heightOffset, so a top tab reaches
                // exactly y = 0; a left tab fits inside its margin only while widthOffset is at
                // least epsilon.
                epsilon = pieceHeight / 3;

                // Create a new Canvas with the same size of puzzlePiece.
                Canvas canvas = new Canvas(puzzlePiece);
                // The outline runs clockwise: top, right, bottom, then left. Tabs bulge outward
                // into the top and left margins, and blanks cut inward on the right and bottom, so
                // each piece's tab fills its neighbour's blank.
                Path path = new Path();

                //path:
                path.moveTo(widthOffset, heightOffset); // starting point
                // Pieces in the first row have no neighbour above, so their top edge is straight.
                if (row == 0) {
                    // Top side piece want 0 Y
                    path.lineTo(myPiece.getWidth(), heightOffset); // topsite line
                } else {
                    // For other rows the top edge goes straight to 40% of the cell width, rises
                    // through two quadratic curves and one cubic curve to heightOffset − epsilon,
                    // and comes back down at about 59% of the width.
                    path.lineTo(
                            (float) (widthOffset + ((myPiece.getWidth() - widthOffset) / 2.5)),
                            heightOffset);
                    path.quadTo(
                            (float) (widthOffset + ((myPiece.getWidth() - widthOffset) / 2.2)),
                            heightOffset - epsilon / 4,
                            (float) (widthOffset + ((myPiece.getWidth() - widthOffset) / 2.5)),
                            heightOffset - epsilon / 3
                    );
                    //formula for cubic path - picture line (more reality)
                    path.cubicTo(
                            widthOffset + ((myPiece.getWidth() - widthOffset) / 6),
                            heightOffset - epsilon,
                            widthOffset + ((myPiece.getWidth() - widthOffset) / 6 * 5),
                            heightOffset - epsilon,
                            (float) (widthOffset + ((myPiece.getWidth() - widthOffset) / 1.7)),
                            heightOffset - epsilon / 3);

                    // real edge line for a jigsaw-piece
                    path.quadTo(
                            (float) (widthOffset + ((myPiece.getWidth() - widthOffset) / 1.9)),
                            heightOffset - epsilon / 4,
                            (float) (widthOffset + ((myPiece.getWidth() - widthOffset) / 1.7)),
                            heightOffset
                    );
                    path.lineTo(myPiece.getWidth(), heightOffset);
                    // Logs the top-tab points once, for the first piece that has a top tab.
                    if (isFirstPiece) {
                        isFirstPiece = false;
                        Log.i("cubic", "lineto x1 = " + ((float) (widthOffset + ((myPiece.getWidth() - widthOffset) / 2.5))) + ", lineto y1 = " + heightOffset +
                                ", lineto x2 = " + widthOffset + ", lineto y2 = " + (heightOffset - epsilon / 2));
                    }
                }

                // The last column has no neighbour to the right, so its right edge is straight.
                if (col == cols - 1) { // last right side of a piece ,straight
                    path.lineTo(myPiece.getWidth(), myPiece.getHeight());
                } else {
                    // The other columns get a blank that cuts epsilon pixels into the piece,
                    // between 40% and 59% of the cell height, to take the left tab of the next
                    // column.
                    path.lineTo(
                            myPiece.getWidth(),
                            (float) (heightOffset + ((myPiece.getHeight() - heightOffset) / 2.5)));

                    path.quadTo(
                            myPiece.getWidth() - epsilon / 4,
                            (float) (heightOffset + ((myPiece.getHeight() - heightOffset) / 2.2)),
                            myPiece.getWidth() - epsilon / 3,
                            (float) (heightOffset + ((myPiece.getHeight() - heightOffset) / 2.5))
                    );

                    path.cubicTo(
                            myPiece.getWidth() - epsilon,
                            heightOffset + ((myPiece.getHeight() - heightOffset) / 6),
                            myPiece.getWidth() - epsilon,
                            heightOffset + ((myPiece.getHeight() - heightOffset) / 6 * 5),
                            myPiece.getWidth() - epsilon / 3,
                            (float) (heightOffset + ((myPiece.getHeight() - heightOffset) / 1.7)));

                    path.quadTo(
                            myPiece.getWidth() - epsilon / 4,
                            (float) (heightOffset + ((myPiece.getHeight() - heightOffset) / 1.9)),
                            myPiece.getWidth(),
                            (float) (heightOffset + ((myPiece.getHeight() - heightOffset) / 1.7)));

                    path.lineTo(myPiece.getWidth(), myPiece.getHeight());
                }

                // The last row has a straight bottom edge; the other rows get a blank of epsilon
                // depth that mirrors the top tab of the piece below, traced right to left.
                if (row == rows - 1) {
                    path.lineTo(widthOffset, myPiece.getHeight());
                } else {
                    path.lineTo((float) (widthOffset + ((myPiece.getWidth() - widthOffset) / 1.7)),
                            myPiece.getHeight());

                    path.quadTo(
                            (float) (widthOffset + ((myPiece.getWidth() - widthOffset) / 1.9)),
                            myPiece.getHeight() - epsilon / 4,
                            (float) (widthOffset + ((myPiece.getWidth() - widthOffset) / 1.7)),
                            myPiece.getHeight() - epsilon / 3);

                    path.cubicTo(
                            widthOffset + ((myPiece.getWidth() - widthOffset) / 6 * 5),
                            myPiece.getHeight() - epsilon,
                            widthOffset + ((myPiece.getWidth() - widthOffset) / 6),
                            myPiece.getHeight() - epsilon,
                            (float) (widthOffset + ((myPiece.getWidth() - widthOffset) / 2.5)),
                            myPiece.getHeight() - epsilon / 3);

                    path.quadTo(
                            (float) (widthOffset + ((myPiece.getWidth() - widthOffset) / 2.2)),
                            myPiece.getHeight() - epsilon / 4,
                            (float) (widthOffset + ((myPiece.getWidth() - widthOffset) / 2.5)),
                            myPiece.getHeight());
                    path.lineTo(widthOffset, myPiece.getHeight());
                }

                // The first column closes straight back to the start; other columns trace a tab
                // out to widthOffset − epsilon, into the left margin, before closing.
                if (col == 0) {// close path without connecting lines
                    path.close();
                } else {
                    path.lineTo(widthOffset,
                            (float) (heightOffset + ((myPiece.getHeight() - heightOffset) / 1.7)));
                    path.quadTo(
                            widthOffset - epsilon / 4,
                            (float) (heightOffset + ((myPiece.getHeight() - heightOffset) / 1.9)),
                            widthOffset - epsilon / 3,
                            (float) (heightOffset + ((myPiece.getHeight() - heightOffset) / 1.7)));

                    path.cubicTo(
                            widthOffset - epsilon,
                            heightOffset + ((myPiece.getHeight() - heightOffset) / 6 * 5),
                            widthOffset - epsilon,
                            heightOffset + ((myPiece.getHeight() - heightOffset) / 6),
                            widthOffset - epsilon / 3,
                            (float) (heightOffset + ((myPiece.getHeight() - heightOffset) / 2.5)));

                    path.quadTo(
                            widthOffset - epsilon / 4,
                            (float) (heightOffset + ((myPiece.getHeight() - heightOffset) / 2.2)),
                            widthOffset,
                            (float) (heightOffset + ((myPiece.getHeight() - heightOffset) / 2.5)));

                    path.close();
                }
                // path finished! performing drawing:
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.FILL);
                // The filled path acts as a mask. SRC_IN then keeps the image only where the mask
                // is opaque, so the mask has to be drawn before the image.
                canvas.drawPath(path, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(myPiece, 0, 0, paint);

                // extra: draw a border
                Paint lightBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // Two translucent strokes follow the outline: a wide light one first and a narrow
                // dark one on top, which gives the edge some depth.
                lightBorderPaint.setColor(0x80cccccc);
                lightBorderPaint.setStyle(Paint.Style.STROKE);
                lightBorderPaint.setStrokeWidth(8);
                canvas.drawPath(path, lightBorderPaint);

                Paint darkBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                darkBorderPaint.setColor(0x80666666);
                darkBorderPaint.setStyle(Paint.Style.STROKE);
                darkBorderPaint.setStrokeWidth(3);
                canvas.drawPath(path, darkBorderPaint);

                piece.setImageBitmap(puzzlePiece);
                // MATRIX scale type draws the bitmap unscaled from the top-left, which keeps the
                // picture aligned with the piece's layout size.
                piece.setScaleType(ImageView.ScaleType.MATRIX);
                pieces.add(piece);

                // The finished shaped bitmap is kept on the piece as well as shown.
                piece.setOriginalResource(puzzlePiece);

                // The cursor moves by the cell size, not the enlarged bitmap width, so the tab
                // margins overlap the neighbouring cells.
                xCoord += pieceWidth;
            }
            yCoord += pieceHeight;
        }

        return pieces;
    }

    /**
     * Returns {left, top, width, height} of the drawn picture inside the view, or all zeros when
     * there is no view or drawable. The size comes from the intrinsic size times the image matrix
     * scale, and the position assumes the picture is centered. For example, an 800 × 600 drawable
     * at scale 1.5 is drawn 1200 × 900; in a 1200 × 1000 view that gives left 0 and top 50. A
     * picture larger than the view gives negative offsets, which splitImage trims.
     */
    private int[] getBitmapPositionInsideImageView(ImageView mainImageView) {

        int[] ret = new int[4];

        if (mainImageView == null || mainImageView.getDrawable() == null)
            return ret;

        // Get image dimensions
        float[] imageMatrixValues = new float[9];
        mainImageView.getImageMatrix().getValues(imageMatrixValues);

        // Extract the scale values using the constants (if aspect ratio maintained, scaleX == scaleY)
        final float scaleX = imageMatrixValues[Matrix.MSCALE_X];
        final float scaleY = imageMatrixValues[Matrix.MSCALE_Y];

        final Drawable d = mainImageView.getDrawable();
        final int origW = d.getIntrinsicWidth();
        final int origH = d.getIntrinsicHeight();

        // Get image position
        // We assume that the image is centered into ImageView
        int drawnWidth = Math.round(origW * scaleX);
        int drawnHeight = Math.round(origH * scaleY);
        ret[2] = drawnWidth;
        ret[3] = drawnHeight;
        int viewWidth = mainImageView.getWidth();
        int viewHeight = mainImageView.getHeight();
        int drawnLeft = (viewWidth - drawnWidth) / 2;
        int drawnTop = (viewHeight - drawnHeight) / 2;

        ret[0] = drawnLeft;
        ret[1] = drawnTop;

        return ret;
    }

    public void gameOver() {
        buttonShare.setVisibility(View.VISIBLE);

        // Every piece scales about the center of the whole assembled figure, so the picture seems
        // to pulse as one; findFigureCenter needs a non-empty list.
        Point point = findFigureCenter(pieces);

        for (PuzzlePiece piece : pieces) {
            pieceScaleAnimation(piece, point.x, point.y, new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}
                @Override public void onAnimationEnd(Animation animation) {}
                @Override public void onAnimationRepeat(Animation animation) {}
            });
        }
        // The animation runs on every call, while the sound and the dialog happen only on the
        // first call.
        if (!alreadyGameOver) {
            alreadyGameOver = true;
            Sound.playSound(Sound.getMap().get("win"));
            // With sound off, only the dialog is delayed by 1800 ms and the music is left alone.
            if (!MusicManager.isSoundEnable()) {
                new Handler().postDelayed(new Runnable() { // we have to wait some time, until the game is visually "ended"
                    @Override
                    public void run() {
                        if (!activityStop) showDialogWin();
                    }
                }, 1800);
            } else {
                // With sound on, track 0 is paused during the win sound and restarted after the
                // delay, but only while the activity is not paused and sound is still enabled.
                if (!continueMusic) {
                    MusicManager.pause();
                }
                new Handler().postDelayed(new Runnable() { // we have to wait some time, until the game is visually "ended"
                    @Override
                    public void run() {
                        if (!activityStop) showDialogWin();
                        if (MusicManager.isSoundEnable() && !activityPause) {
                            MusicManager.start(getApplicationContext(), 0);
                        }
                    }
                }, 1800);
            }
        }
    }

    public boolean isGameOver() {
        // An empty list counts as finished, because no piece is left that can move.
        boolean isGameOver = true;
        for (PuzzlePiece piece : pieces) {
            if (piece.canMove) {
                isGameOver = false;
                break;
            }
        }
        return isGameOver;
    }

    public void backToStack(View view) {
        Sound.playSound(Sound.getMap().get("click"));
        onBackPressed();
    }

    public void showDialogRetry(View v) {
        Sound.playSound(Sound.getMap().get("click"));
        final Dialog dialogRetry = new Dialog(this);
        dialogRetry.setCancelable(false);
        dialogRetry.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogRetry.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialogRetry.setContentView(R.layout.dialog_retry);
        ImageView cancelButton = dialogRetry.findViewById(R.id.cancelButton);
        ImageView okButton = dialogRetry.findViewById(R.id.okButton);
        dialogRetry.show();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Sound.playSound(Sound.getMap().get("click"));
                dialogRetry.dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the level's table makes the next session scatter fresh pieces instead
                // of restoring these.
                Sound.playSound(Sound.getMap().get("click"));
                dialogRetry.dismiss();
                db.clearTable();
                db.setLevel(level);
                Intent intent = new Intent(getApplicationContext(), NumberOfPuzzlesActivity.class);
                // The asset name is rebuilt from the level number, so level 3 asks for "3.jpg".
                intent.putExtra("assetName", level + ".jpg");
                intent.putExtra("level", level);
                startActivity(intent);
                // Closes this activity after starting the next one, so Back from there skips this
                // screen.
                onBackPressed();
            }
        });
    }

    public void showDialogWin() {
        final Dialog dialogWin = new Dialog(this);
        // Unlike the retry dialog, this one can be dismissed with Back or by tapping outside it.
        dialogWin.setCancelable(true);
        dialogWin.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A fully transparent background lets the dialog layout supply its own shape.
        dialogWin.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialogWin.setContentView(R.layout.dialog_win);
        ImageView homeButton = dialogWin.findViewById(R.id.homeButton);
        ImageView saveButton = dialogWin.findViewById(R.id.saveButton);
        ImageView shareButton = dialogWin.findViewById(R.id.shareButton);
        dialogWin.show();

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Sound.playSound(Sound.getMap().get("click"));
                dialogWin.dismiss();
                onBackPressed();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Sound.playSound(Sound.getMap().get("click"));
                initRequestPermission();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Sound.playSound(Sound.getMap().get("click"));
                share(mainBitmap);
            }
        });
    }

    public void buttonShare(View v) {
        share(mainBitmap);
    }

    private void share(Bitmap bitmap) {
        // The share text is the body string, a space, the market prefix and this app's package
        // name.
        String body = getString(R.string.share_body) + " " + getString(R.string.market_url_details_prefix) + getPackageName();
        String title = getString(R.string.app_name);
        // The app name goes in as the caption, which becomes the file name, and the body goes in
        // as the subject, which becomes the share text.
        shareBitmap(bitmap, title, body);
    }

    /**
     * Writes the bitmap as a PNG named after the caption in the cache "images" folder, replacing
     * any earlier file of that name. It then shares it through a content URI with read permission
     * granted to the receiver, so no storage permission is needed. The FileProvider authority is
     * the package name plus ".fileprovider". An IOException is only printed and nothing is shared.
     */
    private void shareBitmap(Bitmap bitmap, String caption, String subject) {//pass bitmap, and strings
        try {
            File file = new File(this.getCacheDir(), "images");
            file.mkdirs();
            FileOutputStream fOut = new FileOutputStream(file + "/" + caption + ".png");
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.close();

            File newFile = new File(file, caption + ".png");
            Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", newFile);

            if (contentUri != null) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The MIME type is looked up from the provider for the URI rather than fixed here.
                intent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
                intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                intent.putExtra(Intent.EXTRA_TEXT, subject);

                startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void initRequestPermission() {
        // When the check returns false nothing is saved here; saving then happens only through
        // onRequestPermissionsResult.
        if (FileUtil.checkPermissionWRITE_EXTERNAL_STORAGE(this)) {
            // saveImage only writes while the flag is true.
            FileUtil.setPermissionWriteGranted(true);
            saveImage(mainBitmap);
        }
    }

    /**
     * Writes the full picture as a JPEG at quality 100 into a new file from FileUtil, then asks
     * the media scanner to index it so it shows up in galleries. A missing permission or a null
     * file gives a message instead, and an IOException is only printed.
     */
    private void saveImage(Bitmap bitmap) {
        if (FileUtil.isPermissionWriteGranted()) {
            File file = FileUtil.getNewFile(getApplicationContext(), getString(R.string.saveFolderName));
            if (file != null) {
                if (bitmap == null) {
                    // A null bitmap is treated as a programming error and throws instead of
                    // writing an empty file.
                    throw new IllegalArgumentException("bmp should not be null");
                }
                try {
                    FileOutputStream fOut = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    fOut.flush();
                    fOut.close();
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                    showSnackBar(getString(R.string.save_image_snackbar));

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                showSnackBar(getString(R.string.save_image_error));
            }
        } else {
            showSnackBar(getString(R.string.permission_message));
        }
    }

    private void showSnackBar(String text) {
        // The Snackbar needs a view to attach to; a Toast is the fallback when the content view is
        // not found.
        View contentView = findViewById(android.R.id.content);
        if (contentView != null) {
            Snackbar.make(contentView, text, Snackbar.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the one FileUtil passed when it requested the permission. Both
        // outcomes call saveImage, which reports refusal by showing a message.
        if (requestCode == FileUtil.REQUEST_WRITE_EXTERNAL_STORAGE) {
            // An empty result array, which can come from an interrupted request, is treated as
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                FileUtil.setPermissionWriteGranted(true);
                Log.i("FileUtil", "PermissionAllowed");
                saveImage(mainBitmap);
            } else {
                FileUtil.setPermissionWriteGranted(false);
                Log.i("FileUtil", "PermissionDenied");
                saveImage(mainBitmap);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // center of the bounding box of all pieces
    public Point findFigureCenter(ArrayList<PuzzlePiece> pieces) {
        // Bounds are seeded from the first piece, so the list must not be empty. They are built
        // from layout margins plus view sizes. For pieces spanning x 100 to 700 and y 50 to 450,
        // the center is (400, 250).
        RelativeLayout.LayoutParams lParams;
        int figureWidth;
        int figureHeight;

        int top = pieces.get(0).getlParam().topMargin;
        int left = pieces.get(0).getlParam().leftMargin;
        int right = left + pieces.get(0).getWidth();
        int bottom = top + pieces.get(0).getHeight();

        for (PuzzlePiece piece : pieces) {
            lParams = piece.getlParam();
            left = Math.min(left, lParams.leftMargin);
            top = Math.min(top, lParams.topMargin);
            right = Math.max(right, lParams.leftMargin + piece.getWidth());
            bottom = Math.max(bottom, lParams.topMargin + piece.getHeight());
        }

        figureWidth = right - left;
        figureHeight = bottom - top;

        Point center = new Point(left + figureWidth / 2, top + figureHeight / 2);

        return center;
    }

    public void pieceScaleAnimation(View view, float x, float y, Animation.AnimationListener animationListener) {
        Point point = findRelativeOffset(view, x, y);
        // The pivot is a fraction of the view's own size, found by findRelativeOffset. The view
        // grows by 10% away from the shared center and then, with one reverse repeat of 300 ms,
        // shrinks back to its normal size over 600 ms in all.
        Animation enlargeShrinkAnimation = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f, Animation.RELATIVE_TO_SELF, point.x,
                Animation.RELATIVE_TO_SELF, point.y);
        enlargeShrinkAnimation.setDuration(300);
        enlargeShrinkAnimation.setRepeatCount(1);
        enlargeShrinkAnimation.setRepeatMode(Animation.REVERSE);
        enlargeShrinkAnimation.setAnimationListener(animationListener);
        view.setAnimation(enlargeShrinkAnimation);
    }

    /**
     * Re-adding the child at index 0 makes its parent draw it first, below its siblings; a child
     * with no parent is left alone.
     */
    public static void sendViewToBack(final View child) {
        final ViewGroup parent = (ViewGroup) child.getParent();
        if (parent != null) {
            parent.removeView(child);
            parent.addView(child, 0);
        }
    }

    /**
     * Turns a point in parent coordinates into a fraction of the view's size, measured from the
     * view's position. For a view at x 200 that is 100 px wide, the point x 400 gives 2.0, a pivot
     * outside the view on its right.
     */
    private Point findRelativeOffset(View view, float x, float y) {

        Point center = new Point(x, y);
        int width = view.getWidth();
        int height = view.getHeight();
        float left = view.getX();
        float top = view.getY();

        center.x = (center.x - left) / width;
        center.y = (center.y - top) / height;

        return center;
    }

    /**
     * A non-static inner class with mutable fields, so each instance holds a reference to the
     * activity and callers can change its fields.
     */
    public class Point {
        public float x;
        public float y;

        Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
}
