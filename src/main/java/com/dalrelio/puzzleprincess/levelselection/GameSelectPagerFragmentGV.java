/*
 * Shows one page of the level picker: a grid of four level numbers whose column width is half the
 * pager width, or, on the last page, a separate layout in place of the grid. newInstance puts the
 * page number and last-page flag in the arguments Bundle, and onCreate reads them back, so they
 * are kept when the fragment is recreated. Grid clicks go to the hosting activity, which onAttach
 * requires to implement OnGVItemClickListener.
 */
package com.dalrelio.puzzleprincess.levelselection;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.dalrelio.puzzleprincess.MainActivity;
import com.dalrelio.puzzleprincess.R;

import java.util.ArrayList;
import java.util.List;

public class GameSelectPagerFragmentGV extends Fragment{
    private OnGVItemClickListener onGVItemClickListener;
    private GridView gridView;
    private View lastLayout;
    private LSGridViewAdapter gridViewAdapter;
    static final String LAST_PAGE = "isLast";
    static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";
    /**
     * The number of level cells on each page; listNumberGridItems uses it both to count cells and
     * to offset each page's first level.
     */
    public static final int ITEMS_PER_PAGE = 4;
    int pageNumber;
    boolean isLast;

    public static GameSelectPagerFragmentGV newInstance(int page,boolean isLast) {
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_PAGE_NUMBER, page);
        arguments.putBoolean(LAST_PAGE,isLast);
        GameSelectPagerFragmentGV pageFragment = new GameSelectPagerFragmentGV();
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time with a clear message when the host can't take grid clicks, rather
        // than passing a wrong listener to the adapter.
        try {
            onGVItemClickListener = (OnGVItemClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnGVItemClickListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
        isLast= getArguments().getBoolean(LAST_PAGE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.game_select_pager, null);
        gridView = view.findViewById(R.id.LMGridView);
        lastLayout = view.findViewById(R.id.lastLayout);
        // The last page shows only lastLayout, and no grid adapter is made for it.
        if (!isLast) {
            gridView.setVisibility(View.VISIBLE);
            lastLayout.setVisibility(View.GONE);
            gridViewAdapter = new LSGridViewAdapter(getActivity(), onGVItemClickListener, listNumberGridItems(pageNumber));
            gridView.setAdapter(gridViewAdapter);
            gridView.setColumnWidth((int)(MainActivity.pagerWidth / 2.0));// for 2 columns
        } else {
            gridView.setVisibility(View.GONE);
            lastLayout.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * Numbers levels from 1 across pages: page p lists p*4+1 through p*4+4, so page 0 gives 1 to 4
     * and page 2 gives 9 to 12.
     */
    private List<String> listNumberGridItems(int page) {

        List<String> levelNumbers = new ArrayList<>();
        for (int i = 0; i < ITEMS_PER_PAGE; i++) {
            levelNumbers.add(Integer.toString(page * ITEMS_PER_PAGE + i + 1));
        }
        return levelNumbers;
    }

}
