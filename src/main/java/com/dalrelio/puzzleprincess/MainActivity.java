/*
 * Shows the level-selection screen: a ViewPager of level pages with arrow buttons and a dot tab
 * strip, plus controls for sound, rating, sharing and the privacy link. Each start does three
 * things: it lists the images under assets "img" to set LEVELS_COUNT, makes sure a database table
 * exists for each level, and rebuilds the pager. The page position is kept in a static field, so
 * it survives restarts. Tapping a level opens the piece-count chooser when that level's table is
 * empty; otherwise it opens the puzzle, with a grid size derived from the saved piece count.
 * continueMusic is set true just before another screen is started, so onPause leaves the music
 * playing; initSoundOnOff clears it while sound is on, so other pauses stop the music.
 */
package com.dalrelio.puzzleprincess;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dalrelio.puzzleprincess.db.PuzzlePieceDBHandler;
import com.dalrelio.puzzleprincess.levelselection.GameSelectPagerAdapter;
import com.dalrelio.puzzleprincess.levelselection.GameSelectPagerFragmentGV;
import com.dalrelio.puzzleprincess.levelselection.OnGVItemClickListener;
import com.dalrelio.puzzleprincess.utils.HideSystemUI;
import com.dalrelio.puzzleprincess.utils.MusicManager;
import com.dalrelio.puzzleprincess.utils.ScreenLockCheck;
import com.dalrelio.puzzleprincess.utils.Sound;

import java.io.IOException;

/*
 * Level selection screen built on a ViewPager
 * */

public class MainActivity extends AppCompatActivity implements OnGVItemClickListener {

    private ImageView buttonSoundOn;
    private ImageView buttonSoundOff;
    private ImageView leftArrow;
    private ImageView rightArrow;

    /**
     * Shared with other screens through getDb. It is reassigned in initViewPager and again in
     * OnGVItemClick, so it refers to whichever level was set last.
     */
    private static PuzzlePieceDBHandler db;
    /**
     * Set on each start and handed out through getAm.
     */
    private static AssetManager am;

    // Pager
    private ViewPager pager;
    /**
     * Static so the selected page survives onStop/onStart and activity recreation within the same
     * process. onPageSelected writes it and setCurrentItem restores it.
     */
    private static int positionVP;
    private PagerAdapter pagerAdapter;

    /**
     * Number of entries under assets "img", one per level; getPageCount derives the number of
     * pages from it.
     */
    public static int LEVELS_COUNT;
    /**
     * Set in onCreate from getWindowSize, which returns roughly half the display width in pixels.
     */
    public static double pagerWidth;

    /**
     * True means the next onPause must not pause the music, because another screen of this app is
     * taking over.
     */
    private boolean continueMusic = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_game_select);

        pagerWidth = getWindowSize();


        // Both sound buttons are looked up here, before onResume calls initSoundOnOff, which needs
        // them.
        buttonSoundOff = findViewById(R.id.buttonSoundOff);
        buttonSoundOn = findViewById(R.id.buttonSoundOn);

        initLinks();
        initSound();

    }

    private void initLinks() {

        TextView textView = findViewById(R.id.privacyPolicyLink);
        textView.setLinkTextColor(getResources().getColor(R.color.colorStartLink));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void initSound() {
        // Loads the three effects once and stores their ids by name; the click handlers below look
        // them up under "click".
        Sound.enableSoundPool();
        Sound.getMap().put("click", Sound.loadSound(R.raw.click, this));
        Sound.getMap().put("chpok", Sound.loadSound(R.raw.chpok, this));
        Sound.getMap().put("win", Sound.loadSound(R.raw.win, this));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Order matters. initViewPager sets LEVELS_COUNT, which getPageCount in initButtonArrow
        // needs, and it creates the pager that initTabDotLayout binds to.
        initViewPager();
        initButtonArrow();
        initTabDotLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        HideSystemUI.hideUI(this);
        // Re-evaluated on every resume, because the sound setting or the lock state may have
        // changed while another screen was shown.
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

        // A locked device is treated like sound switched off. The "on" button is shown so the user
        // can enable sound, and music is paused unless a screen switch is under way.
        if (ScreenLockCheck.isDeviceLocked(this) || !MusicManager.isSoundEnable()) {
            buttonSoundOn.setVisibility(View.VISIBLE);
            buttonSoundOff.setVisibility(View.INVISIBLE);

            if (!continueMusic)
                MusicManager.pause();

        } else {
            buttonSoundOff.setVisibility(View.VISIBLE);
            buttonSoundOn.setVisibility(View.INVISIBLE);

            // Cleared so that leaving this screen in any way other than a level tap pauses the
            // music in onPause.
            continueMusic = false;
            MusicManager.start(this, 0);
        }
    }

    private void initButtonArrow() {

        leftArrow = findViewById(R.id.leftButton);
        rightArrow = findViewById(R.id.rightButton);

        // Arrow visibility for the restored page is set here, because setCurrentItem runs before
        // the new page-change listener is attached and so never reaches its onPageSelected.
        if (positionVP == 0) {
            leftArrow.setVisibility(View.INVISIBLE);
        } else {
            leftArrow.setVisibility(View.VISIBLE);
        }

        if (positionVP == getPageCount() - 1) {
            rightArrow.setVisibility(View.INVISIBLE);
        } else {
            rightArrow.setVisibility(View.VISIBLE);
        }
    }

    private void initViewPager() {

        am = getAssets();
        String folder = "img";

        try{
            String images[] = am.list(folder);

            // If listing fails, the assignment is skipped and LEVELS_COUNT keeps its previous
            // value (0 on the first run).
            LEVELS_COUNT = images.length;

            db = new PuzzlePieceDBHandler(this);

            // Levels are numbered from 1 to the image count. Each level gets its own table,
            // created only when missing, so rows saved on earlier starts are kept.
            for (int i = 1; i <= images.length; i++) {

                db.setLevel(i);

                if (!db.isTableExist()) {
                    db.createTable();
                    Log.i("table", "create table");
                } else {
                    Log.i("table", "already exist table");
                }
            }

        } catch (IOException e) {
            CharSequence msg = e.getLocalizedMessage();
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(this, msg, duration);
        }


        // Instantiate a ViewPager and a PagerAdapter.
        pager = findViewById(R.id.pager);
        // A fresh adapter is made on each start; positionVP then returns the user to the page last
        // viewed.
        pagerAdapter = new GameSelectPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        pager.setCurrentItem(positionVP);

        // The pager outlives a stop, so the listener of the last start goes before a new one comes.
        pager.clearOnPageChangeListeners();
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {


                positionVP = position;

                if (position == 0) {
                    leftArrow.setVisibility(View.INVISIBLE);
                } else {
                    leftArrow.setVisibility(View.VISIBLE);
                }

                // With getPageCount() equal to 3, pages run 0..2, so the right arrow hides on page
                // 2.
                if (position == getPageCount() - 1) {
                    rightArrow.setVisibility(View.INVISIBLE);
                } else {
                    rightArrow.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    public void initTabDotLayout() {
        TabLayout dotLayout = findViewById(R.id.tabDots);
        // Listeners are cleared first because onStart runs this again each time the screen
        // returns.
        dotLayout.clearOnTabSelectedListeners();
        dotLayout.setupWithViewPager(pager, true);

        dotLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    public static int getPageCount() {
        // Integer division plus one extra page for the remainder. With 20 levels and, say, 8 per
        // page, 20 / 8 = 2, plus 1 gives 3 pages; zero levels still gives 1 page.
        return LEVELS_COUNT / GameSelectPagerFragmentGV.ITEMS_PER_PAGE + 1;
    }

    @Override
    public void OnGVItemClick(String result) {
        Intent intent;

        // result must be the decimal level number, otherwise parseInt throws
        // NumberFormatException. It also names the asset file, result + ".jpg".
        int level = Integer.parseInt(result);
        // Replaces the shared static handler, so getDb afterwards refers to this level.
        db = new PuzzlePieceDBHandler(this, level);

        // A level with no saved pieces starts a new game, so the player first picks a piece count.
        if (!db.isTableNotEmpty()) {

            intent = new Intent(getApplicationContext(), NumberOfPuzzlesActivity.class);
            intent.putExtra("assetName", result + ".jpg");
            intent.putExtra("level", level);

        } else {

            intent = new Intent(getApplicationContext(), PuzzleActivity.class);
            intent.putExtra("assetName", result + ".jpg");
            intent.putExtra("level", level);
            Log.i("intent", "db count = " + db.getPuzzlePiecesCount());
            // A saved game keeps its grid, because the stored piece count is the square of the
            // side: 16 pieces gives 4 rows by 4 columns. Any other count adds no rows or cols
            // extras.
            switch (db.getPuzzlePiecesCount()) {
                case 9:
                    intent.putExtra("rows", 3);
                    intent.putExtra("cols", 3);
                    break;
                case 16:
                    intent.putExtra("rows", 4);
                    intent.putExtra("cols", 4);
                    break;
                case 25:
                    intent.putExtra("rows", 5);
                    intent.putExtra("cols", 5);
                    break;
                case 36:
                    intent.putExtra("rows", 6);
                    intent.putExtra("cols", 6);
                    break;
            }
        }

        // Set just before leaving so onPause keeps the music running into the next screen.
        continueMusic = true;
        startActivity(intent);

    }

    public void onLeftPageClick(View view) {
        Sound.playSound(Sound.getMap().get("click"));

        int currentItem = pager.getCurrentItem();
        // The bound check keeps setCurrentItem within 0..getPageCount()-1; onPageSelected then
        // updates the arrows.
        if (currentItem > 0) {
            pager.setCurrentItem(currentItem - 1, true);
        }
    }

    public void onRightPageClick(View view) {
        Sound.playSound(Sound.getMap().get("click"));

        int currentItem = pager.getCurrentItem();
        if (currentItem < getPageCount() - 1) {
            pager.setCurrentItem(currentItem + 1, true);
        }
    }

    public static PuzzlePieceDBHandler getDb() {
        return db;
    }

    public static AssetManager getAm() {
        return am;
    }

    /**
     * A two-step prompt. The first dialog asks whether the user likes the game; "no" leads to a
     * dialog offering email feedback, and "yes" leads to one offering the store page.
     */
    public void onRateClick(View view) {

        Sound.playSound(Sound.getMap().get("click"));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.rate_like);

        builder.setNegativeButton(R.string.rate_like_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(R.string.rate_mail);

                builder.setNegativeButton(R.string.rate_mail_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.setPositiveButton(R.string.rate_mail_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showMail();
                        dialog.dismiss();
                    }
                });

                AlertDialog ad = builder.create();
                ad.show();

                // The first dialog is dismissed after the follow-up is shown, so only the
                // follow-up stays on screen.
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.rate_like_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(R.string.rate_market);

                builder.setNegativeButton(R.string.rate_market_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.setPositiveButton(R.string.rate_market_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showMarket(getPackageName());
                        dialog.dismiss();
                    }
                });

                AlertDialog ad = builder.create();
                ad.show();

                dialog.dismiss();
            }
        });

        AlertDialog ad = builder.create();
        ad.show();
    }

    public void onShareClick(View view) {
        Sound.playSound(Sound.getMap().get("click"));

        // Share the store link through a chooser
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        String shareSubject = getString(R.string.share_subject);
        // The body is the share text, a space, then the store details prefix followed by this
        // app's package name.
        String shareBody = getString(R.string.share_body) + " " + getString(R.string.market_url_details_prefix) + getPackageName();

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

        Intent chooser = Intent.createChooser(sendIntent, getString(R.string.share_via));
        startActivity(chooser);
    }

    private void showMail() {
        // Subject and body are percent-encoded with Uri.encode, so spaces and & in those strings
        // do not break the mailto query. The address is inserted unencoded.
        String mailTo = "mailto:" + getString(R.string.mail_email) + "?subject=" + Uri.encode(getString(R.string.mail_subject)) + "&body=" + Uri.encode(getString(R.string.mail_body));

        Uri uri = Uri.parse(mailTo);
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(uri);
        startActivity(Intent.createChooser(intent, "Send email"));
    }

    private void showMarket(String appPackageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens the store details page for the given package through the market: scheme.
        intent.setData(Uri.parse("market://details?id=" + appPackageName));
        startActivity(intent);
    }

    private double getWindowSize() {

        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();

        display.getSize(point);

        // point.x is an int, so the division is integer division and drops the remainder.
        double result = point.x / 6;

        // The result is half the width, rounded down to a multiple of 3. A width of 1080 gives
        // 1080 / 6 = 180, times 3 = 540.0; a width of 1085 also gives 180 and so 540.0.
        return result * 3;
    }
}
