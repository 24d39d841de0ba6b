/*
 * Builds each cell of the level grid: a progress bar whose maximum is the level's stored piece
 * count and whose progress is the count of stored can't-move pieces, plus an image loaded in the
 * background with a placeholder shown meanwhile. Clicking a cell passes its level number, as text,
 * to the listener.
 */
package com.dalrelio.puzzleprincess.levelselection;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dalrelio.puzzleprincess.MainActivity;
import com.dalrelio.puzzleprincess.R;
import com.dalrelio.puzzleprincess.utils.Common;

import java.util.List;

public class LSGridViewAdapter extends BaseAdapter{
    private Context context;
    private OnGVItemClickListener onGVItemClickListener;
    private List<String> levelNumbers;

    public LSGridViewAdapter(Context context, OnGVItemClickListener onGVItemClickListener, List<String> levelNumbers) {
        this.context = context;
        this.levelNumbers = levelNumbers;
        this.onGVItemClickListener = onGVItemClickListener;
    }

    @Override
    public int getCount() {
        return levelNumbers.size();
    }

    @Override
    public Object getItem(int position) {
        return levelNumbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v;
        // Reuses a recycled cell when the grid offers one; its progress, image and click listener
        // are all set again below.
        if (convertView == null) {
            v = LayoutInflater.from(context).inflate(R.layout.grid_element, null);
        } else {
            v = convertView;
        }
        ImageView imageView;
        ProgressBar progressBar;
        imageView = v.findViewById(R.id.gridImageView);
        progressBar = v.findViewById(R.id.progressBar);
        // Points the shared handler at this cell's level before counting, so afterwards it is left
        // on whichever level was drawn last. For example, level 5 with 20 stored pieces, 8 of them
        // can't move, shows 8 of 20.
        MainActivity.getDb().setLevel(Integer.valueOf(levelNumbers.get(position)));
        progressBar.setMax(MainActivity.getDb().getPuzzlePiecesCount());
        progressBar.setProgress(MainActivity.getDb().getPuzzlePiecesCantMove());
        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.load));
        // Posting runs the load after the current layout pass; the bitmap is decoded off the UI
        // thread and set on the ImageView in onPostExecute.
        imageView.post(new Runnable() {
            public void run() {
                new AsyncTask<Void, Void, Void>() {
                    private Bitmap bitmap;
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Each asset is named after its level, so level 3 loads 3.jpg.
                        bitmap = Common.getPicFromAsset(imageView, levelNumbers.get(position) + ".jpg", MainActivity.getAm());
                        return null;
                    }

                    protected void onProgressUpdate(Void... values) {
                        super.onProgressUpdate(values);
                    }
                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        imageView.setImageBitmap(bitmap);
                    }
                }.execute();
            }
        });


        // notify the listener about the selected item
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                 // With a null listener a click does nothing.
                 if (onGVItemClickListener != null) {
                        onGVItemClickListener.OnGVItemClick(levelNumbers.get(position));
                    }
            }
        });

        return v;
    }
}
