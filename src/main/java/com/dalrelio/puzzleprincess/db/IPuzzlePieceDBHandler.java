/*
 * Declares the storage operations for puzzle pieces: checking for and creating a table, adding,
 * reading, updating and deleting pieces, clearing all rows, and two row counts.
 */
package com.dalrelio.puzzleprincess.db;

import com.dalrelio.puzzleprincess.PuzzlePiece;

import java.util.List;

public interface IPuzzlePieceDBHandler {

    public boolean isTableExist();

    public void createTable();

    public void addPuzzlePiece(PuzzlePiece puzzlePiece);

    public PuzzlePiece getPuzzlePiece(int id);

    public List<PuzzlePiece> getAllPuzzlePieces();

    public boolean isTableNotEmpty();

    public int updatePuzzlePiece(PuzzlePiece puzzlePiece);

    public void deletePuzzlePiece(PuzzlePiece puzzlePiece);

    public void clearTable();

    public int getPuzzlePiecesCount();

    public void deleteAll();

    public int getPuzzlePiecesCantMove();
}
