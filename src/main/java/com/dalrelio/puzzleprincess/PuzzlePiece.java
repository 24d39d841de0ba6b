/*
 * Image view for one puzzle piece that also carries the state kept about it. That state is a key
 * and level, the piece size, its coordinates, the last margins it was placed at, x and y offsets,
 * original size, a group id, row and column, whether it may still move, and the original bitmap.
 * Most of these are plain fields, exposed both directly and through getters and setters.
 * getTolerance gives a distance scaled to the piece size, and getlParam returns the layout params
 * as RelativeLayout ones.
 */
package com.dalrelio.puzzleprincess;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

public class PuzzlePiece extends AppCompatImageView {

    private int pieceLevel;
    private int keyId;
    /**
     * Both margins start as the leftMargin and topMargin passed to the full constructor.
     */
    public int lastLeftMargin;
    public int lastTopMargin;

    public int offsetX = 0;
    public int offsetY = 0;

    public int originSizeX = 0;
    public int originSizeY = 0;

    /**
     * New pieces start movable; setCanMove changes this.
     */
    public boolean canMove = true;

    public int pieceHeight;
    public int pieceWidth;

    private int groupId;
    private Bitmap originalResource;
    public int xCoord;
    public int yCoord;

    public int row;
    public int column;

    /**
     * Sets key, level, size, coordinates, starting margins and group. Offsets, original sizes,
     * row, column and the bitmap keep their defaults.
     */
    public PuzzlePiece(Context context, int key, int level, int pWidth, int pHeight, int xCoord, int yCoord, int leftMargin, int topMargin, int groupId) {
        super(context);
        this.keyId = key;
        this.pieceLevel = level;
        this.pieceWidth = pWidth;
        this.pieceHeight = pHeight;
        this.xCoord = xCoord;
        this.yCoord = yCoord;
        this.lastLeftMargin = leftMargin;
        this.lastTopMargin = topMargin;
        this.groupId = groupId;
    }

    /**
     * Leaves every int at 0, groupId included, and originalResource null; canMove is still true.
     */
    public PuzzlePiece(Context context) {
        super(context);
    }

    public boolean isCanMove() {
        return canMove;
    }

    public void setCanMove(boolean canMove) {
        this.canMove = canMove;
    }

    public int getKeyId() {
        return keyId;
    }

    public void setKeyId(int keyId) {
        this.keyId = keyId;
    }

    public int getPieceLevel() {
        return pieceLevel;
    }

    public void setPieceLevel(int pieceLevel) {
        this.pieceLevel = pieceLevel;
    }

    public Bitmap getOriginalResource() {
        return originalResource;
    }

    public void setOriginalResource(Bitmap originalResource) {
        this.originalResource = originalResource;
    }

    public int getxCoord() {
        return xCoord;
    }

    public void setxCoord(int xCoord) {
        this.xCoord = xCoord;
    }

    public int getyCoord() {
        return yCoord;
    }

    public void setyCoord(int yCoord) {
        this.yCoord = yCoord;
    }

    public int getPieceWidth() {
        return pieceWidth;
    }

    public void setPieceWidth(int pieceWidth) {
        this.pieceWidth = pieceWidth;
    }

    public int getPieceHeight() {
        return pieceHeight;
    }

    public void setPieceHeight(int pieceHeight) {
        this.pieceHeight = pieceHeight;
    }

    public int getLastLeftMargin() {
        return lastLeftMargin;
    }

    public void setLastLeftMargin(int lastLeftMargin) {
        this.lastLeftMargin = lastLeftMargin;
    }

    public int getLastTopMargin() {
        return lastTopMargin;
    }

    public void setLastTopMargin(int lastTopMargin) {
        this.lastTopMargin = lastTopMargin;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getGroupId() {
        return groupId;
    }

    /**
     * One tenth of the piece's diagonal. A 100 by 100 piece gives sqrt(100² + 100²) / 10 ≈ 141.42
     * / 10 ≈ 14.14.
     */
    public double getTolerance() {
        return
                Math.sqrt(Math.pow(this.pieceWidth,2) + Math.pow(this.pieceHeight,2)) / 10f;
    }

    /**
     * The cast holds only while the view's layout params are RelativeLayout.LayoutParams, as when
     * it sits in a RelativeLayout. Before any layout params are set, it returns null.
     */
    public RelativeLayout.LayoutParams getlParam() {
        return (RelativeLayout.LayoutParams) getLayoutParams();
    }


}
