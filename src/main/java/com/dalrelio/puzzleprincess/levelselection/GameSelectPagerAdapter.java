/*
 * Supplies the level-selection pager with one fragment per page, takes the page count from
 * MainActivity.getPageCount, and marks the final position as the last page. Returning
 * POSITION_NONE from getItemPosition makes the pager treat every page as changed on
 * notifyDataSetChanged instead of keeping it in place.
 */
package com.dalrelio.puzzleprincess.levelselection;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.dalrelio.puzzleprincess.MainActivity;

public class GameSelectPagerAdapter extends FragmentPagerAdapter {

    public GameSelectPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }



    @Override
    public Fragment getItem(int position) {
        Log.i("pager", "pager position = "+position);
        return GameSelectPagerFragmentGV.newInstance(position,position==getCount()-1);
    }

    @Override
    public int getCount() {
        return MainActivity.getPageCount();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
