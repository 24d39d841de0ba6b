package com.dalrelio.puzzleprincess.listeners;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalrelio.puzzleprincess.PuzzleActivity;
import com.dalrelio.puzzleprincess.PuzzlePiece;
import com.dalrelio.puzzleprincess.db.PuzzlePieceDBHandler;
import com.dalrelio.puzzleprincess.utils.Sound;

import java.util.ArrayList;
import java.util.List;

/**
 * Drags a puzzle piece together with the pieces of its group. Dropped within its tolerance of its
 * place, the piece snaps there with its group and they are locked; dropped beside one of its true
 * neighbours, it is aligned to it and its group joins the neighbour's. Every moved piece is
 * written to the database, so a resumed game finds it where it was left.
 */
public class TouchListener implements View.OnTouchListener {

    private final PuzzleActivity activity;
    private final PuzzlePieceDBHandler db;
    // Where the finger holds the piece, relative to its margins
    private float xDelta;
    private float yDelta;

    public TouchListener(PuzzleActivity activity, PuzzlePieceDBHandler db) {
        this.activity = activity;
        this.db = db;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        PuzzlePiece piece = (PuzzlePiece) view;
        // Locked pieces still consume the touch, so nothing underneath gets it and the piece never
        // moves again.
        if (!piece.canMove) {
            return true;
        }
        RelativeLayout.LayoutParams lParams = piece.getlParam();
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps the finger's offset inside the piece. For example, rawX 300 on leftMargin
                // 250 gives xDelta 50, and every later move keeps that 50 px gap.
                xDelta = motionEvent.getRawX() - lParams.leftMargin;
                yDelta = motionEvent.getRawY() - lParams.topMargin;
                // The group comes forward first and the touched piece last, so it ends up on top
                // of its own group.
                for (PuzzlePiece p : group(piece)) {
                    p.bringToFront();
                }
                // Raised after the loop so the piece lies above the rest of its group.
                piece.bringToFront();
                break;
            case MotionEvent.ACTION_MOVE:
                // Passes the step, not the target margin, so every member shifts alike and the
                // group keeps its shape. For example, rawX 320 with xDelta 50 targets 270; from
                // margin 250 the step is 20.
                moveGroup(group(piece), (int) (motionEvent.getRawX() - xDelta) - lParams.leftMargin,
                        (int) (motionEvent.getRawY() - yDelta) - lParams.topMargin);
                break;
            case MotionEvent.ACTION_UP:
                drop(piece);
                break;
        }
        return true;
    }

    private void drop(PuzzlePiece piece) {
        // Taken before any locking, because group() leaves out pieces that can no longer move.
        List<PuzzlePiece> group = group(piece);
        RelativeLayout.LayoutParams lParams = piece.getlParam();
        // Distance from the current margins to the piece's place. Place 100 at margin 108 gives dx
        // -8; with dy 6 the distance is 10.
        int dx = piece.xCoord - lParams.leftMargin;
        int dy = piece.yCoord - lParams.topMargin;
        // A drop exactly at the tolerance still counts as a hit.
        if (Math.hypot(dx, dy) <= piece.getTolerance()) {
            moveGroup(group, dx, dy);
            for (PuzzlePiece p : group) {
                p.canMove = false;
                PuzzleActivity.sendViewToBack(p);
                p.startAnimation(activity.animScale);
            }
            Sound.playSound(Sound.getMap().get("chpok"));
        } else {
            joinNeighbour(group);
        }
        // Every member is saved, because a snap or a join may have moved all of them. The last
        // margins are kept equal to the current ones.
        for (PuzzlePiece p : group) {
            p.setLastLeftMargin(p.getlParam().leftMargin);
            p.setLastTopMargin(p.getlParam().topMargin);
            db.updatePuzzlePiece(p);
        }
        // Checked after every drop, including one that only moved pieces around.
        if (activity.isGameOver()) {
            activity.gameOver();
        }
    }

    /**
     * Aligns the group to the first movable piece of another group that lies beside one of its
     * pieces, at the offset their places have, within tolerance; the group takes its groupId.
     */
    private void joinNeighbour(List<PuzzlePiece> group) {
        for (PuzzlePiece p : group) {
            for (PuzzlePiece n : neighbours(p)) {
                // Locked neighbours and pieces already in the group are skipped.
                if (!n.canMove || n.getGroupId() == p.getGroupId()) {
                    continue;
                }
                // Actual offset minus the offset the two places have in the picture. With n 100 px
                // right of p and places 90 apart, dx is 10; moving the group 10 restores 90.
                int dx = (n.getlParam().leftMargin - p.getlParam().leftMargin) - (n.xCoord - p.xCoord);
                int dy = (n.getlParam().topMargin - p.getlParam().topMargin) - (n.yCoord - p.yCoord);
                if (Math.hypot(dx, dy) <= p.getTolerance()) {
                    moveGroup(group, dx, dy);
                    for (PuzzlePiece member : group) {
                        member.setGroupId(n.getGroupId());
                    }
                    // Stops at the first match, so one drop joins at most one other group.
                    return;
                }
            }
        }
    }

    /**
     * The pieces above, below, left and right of p in the picture; pieces are indexed
     * row * cols + column.
     */
    private List<PuzzlePiece> neighbours(PuzzlePiece p) {
        List<PuzzlePiece> neighbours = new ArrayList<>();
        int cols = activity.cols;
        // Integer division, so a piece count that is not a multiple of cols loses its partial last
        // row. For example, 9 pieces in 3 cols give 3 rows.
        int rows = activity.pieces.size() / cols;
        // {row, column} steps; diagonal pieces are never neighbours.
        int[][] steps = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
        for (int[] step : steps) {
            int row = p.row + step[0];
            int column = p.column + step[1];
            if (row >= 0 && row < rows && column >= 0 && column < cols) {
                // With 3 columns, row 1 column 2 is index 5.
                neighbours.add(activity.pieces.get(row * cols + column));
            }
        }
        return neighbours;
    }

    /**
     * The movable pieces that share the piece's groupId, the piece among them.
     */
    private List<PuzzlePiece> group(PuzzlePiece piece) {
        List<PuzzlePiece> group = new ArrayList<>();
        for (PuzzlePiece p : activity.pieces) {
            // Locked pieces are left out even when they share the groupId, so they never move
            // again.
            if (p.canMove && p.getGroupId() == piece.getGroupId()) {
                group.add(p);
            }
        }
        return group;
    }

    private void moveGroup(List<PuzzlePiece> group, int dx, int dy) {
        for (PuzzlePiece p : group) {
            RelativeLayout.LayoutParams lParams = p.getlParam();
            lParams.leftMargin += dx;
            lParams.topMargin += dy;
            // Reapplied so the layout picks up the changed margins.
            p.setLayoutParams(lParams);
        }
    }
}
