/*
 * Lets the player pick how many pieces a new game of one level has: 9, 16, 25 or 36. It reads the
 * image asset name and the level from the starting intent and opens that level's database handler.
 * When the player chooses, it clears the level's saved pieces and starts the puzzle with a square
 * grid of the matching side. Music handling mirrors the level-selection screen: continueMusic is
 * set true whenever control moves to another screen (a choice or Back), so onPause leaves the
 * music playing, and initSoundOnOff clears it while sound is on.
 */
package com.dalrelio.puzzleprincess;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalrelio.puzzleprincess.db.PuzzlePieceDBHandler;
import com.dalrelio.puzzleprincess.utils.HideSystemUI;
import com.dalrelio.puzzleprincess.utils.MusicManager;
import com.dalrelio.puzzleprincess.utils.ScreenLockCheck;
import com.dalrelio.puzzleprincess.utils.Sound;

public class NumberOfPuzzlesActivity extends AppCompatActivity implements View.OnClickListener {

    private String assetName;
    /**
     * Defaults to 1, the same fallback initIntentValue uses when the intent carries no "level"
     * extra.
     */
    private int level = 1;
    private PuzzlePieceDBHandler db;

    private ImageView buttonSoundOn;
    private ImageView buttonSoundOff;


    private boolean continueMusic = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number_of_puzzles);
        // Sets the window to full screen; onResume additionally hides the system UI.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        initIntentValue();
        // initView must run here, before onResume's initSoundOnOff uses the two sound buttons.
        initView();

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        HideSystemUI.hideUI(this);
        initSoundOnOff();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (!continueMusic) {
            MusicManager.pause();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void onSoundOffClick(View view) {
        MusicManager.setSoundEnable(false);
        Sound.playSound(Sound.getMap().get("click"));
        initSoundOnOff();
    }

    public void onSoundOnClick(View view) {
        MusicManager.setSoundEnable(true);
        Sound.playSound(Sound.getMap().get("click"));
        initSoundOnOff();
    }

    // Helper method
    private void initSoundOnOff() {

        // A locked device or muted sound shows the "on" button, and music pauses unless a screen
        // switch is pending.
        if (ScreenLockCheck.isDeviceLocked(this) || !MusicManager.isSoundEnable()) {
            buttonSoundOn.setVisibility(View.VISIBLE);
            buttonSoundOff.setVisibility(View.INVISIBLE);

            if (!continueMusic)
                MusicManager.pause();

        } else {
            buttonSoundOff.setVisibility(View.VISIBLE);
            buttonSoundOn.setVisibility(View.INVISIBLE);

            continueMusic = false;
            MusicManager.start(this, 0);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super.onBackPressed finishes the activity, so the onPause that follows leaves
        // the music playing on the screen returned to.
        continueMusic = true;
    }

    private void initView() {

        buttonSoundOff = findViewById(R.id.buttonSoundOff);
        buttonSoundOn = findViewById(R.id.buttonSoundOn);

        ImageView nineBtn = findViewById(R.id.nine);
        ImageView sixteenBtn = findViewById(R.id.sixteen);
        ImageView twentyFiveBtn = findViewById(R.id.twenty_five);
        ImageView thirtySixBtn = findViewById(R.id.thirty_six);

        nineBtn.setOnClickListener(this);
        sixteenBtn.setOnClickListener(this);
        twentyFiveBtn.setOnClickListener(this);
        thirtySixBtn.setOnClickListener(this);
    }

    private void initIntentValue() {
        Intent intent = getIntent();
        assetName = intent.getStringExtra("assetName");
        level = intent.getIntExtra("level", 1);
        // Handler bound to this level's table; onClick clears it.
        db = new PuzzlePieceDBHandler(this, level);
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        Sound.playSound(Sound.getMap().get("click"));

        // Runs for every click, before the id is checked. Any pieces saved for this level are
        // discarded, since a new piece count starts a new game.
        db.clearTable();

        intent = new Intent(getApplicationContext(), PuzzleActivity.class);
        intent.putExtra("assetName", assetName);
        intent.putExtra("level", level);

        continueMusic = true;
        // Side length per button: nine gives 3x3, sixteen 4x4, twenty_five 5x5, thirty_six 6x6.
        // Any other id starts nothing, although the table has already been cleared.
        switch (view.getId()) {

            case R.id.nine:
                intent.putExtra("rows", 3);
                intent.putExtra("cols", 3);
                startActivity(intent);
                // finish removes this chooser from the back stack, so Back from the puzzle skips
                // past it.
                finish();
                break;
            case R.id.sixteen:
                intent.putExtra("rows", 4);
                intent.putExtra("cols", 4);
                startActivity(intent);
                finish();
                break;
            case R.id.twenty_five:
                intent.putExtra("rows", 5);
                intent.putExtra("cols", 5);
                startActivity(intent);
                finish();
                break;
            case R.id.thirty_six:
                intent.putExtra("rows", 6);
                intent.putExtra("cols", 6);
                startActivity(intent);
                finish();
                break;
        }

    }

    public void backToStack(View view) {
        // Same as the system Back, including the continueMusic update.
        onBackPressed();
    }
}
