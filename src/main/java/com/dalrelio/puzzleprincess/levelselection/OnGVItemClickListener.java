/*
 * Callback for a click on a level grid cell, given the level number as text.
 */
package com.dalrelio.puzzleprincess.levelselection;

public interface OnGVItemClickListener {
    public void OnGVItemClick(String item);
}
