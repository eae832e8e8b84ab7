/*
 * Plays a movie full screen and closes when playback ends or the user taps a skip button. The
 * movie location comes from an intent extra, and playback starts as soon as the VideoView is
 * prepared. The skip button is created on the first window focus, once the layout has a size.
 * Tapping the video shows or hides the button, the back key is swallowed, and every finish path
 * reports RESULT_OK.
 */
package jp.melvoza.game.android.ahg.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import jp.melvoza.game.android.ahg.R;
import jp.melvoza.game.android.ahg.util.LogUtil;

/**
 * オープニングムービーを再生し、再生完了またはスキップボタンのタップでアクティビティを終了する。
 */
public class OpeningMovieActivity extends BaseActivity {

    public static final int REQUEST_CODE = 1;

    /**
     * Key for the intent extra that holds the movie URI string. onCreate reads it through
     * getExtras with no null check, so the starting intent must carry it.
     */
    public static final String INTENT_KEY_MOVIE = "jp.melvoza.game.android.ahg.activity.OpeningMovieActivity.MOVIE";

    RelativeLayout mainView;
    VideoView videoView;
    Button skipBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.d("AHG@ debug OpeningMovieActivity -> onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.opening_movie_activity);

        // These lookups need setContentView first. skipBtn stays null here, and
        // onWindowFocusChanged checks for that null.
        mainView = (RelativeLayout)findViewById(R.id.main_view);
        videoView = (VideoView)findViewById(R.id.video_view);

        // Both listeners are attached before setVideoURI, so preparation and completion events are
        // not missed.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                LogUtil.d("AHG@ debug OpeningMovieActivity onCreate() : videoView.setOnPreparedListener() onPrepared()");
                videoView.start();
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                LogUtil.d("AHG@ debug OpeningMovieActivity onCreate() : videoView.setOnCompletionListener() onCompletion()");
                finish();
            }
        });

        LogUtil.d("AHG@ debug OpeningMovieActivity onCreate() : MOVIE_PATH = " + getIntent().getExtras().getString(INTENT_KEY_MOVIE));

        videoView.setVideoURI(Uri.parse(getIntent().getExtras().getString(INTENT_KEY_MOVIE)));
    }

    @Override
    protected void onResume() {

        LogUtil.d("AHG@ debug OpeningMovieActivity -> onResume()");

        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        LogUtil.d("AHG@ debug OpeningMovieActivity -> onWindowFocusChanged()");

        super.onWindowFocusChanged(hasFocus);

        if(hasFocus && skipBtn == null) {
            // Layout sizes are only known once the window has focus. Focus can come back several
            // times; the skip button is added the first time only.
            addSkipBtn();
        }
    }

    private void addSkipBtn() {
        // 表示領域が動画の幅より広い場合、その分だけMarginを調整する
        float w = mainView.getWidth();
        float h = mainView.getHeight();

        float density = getResources().getDisplayMetrics().density;
        // The base margin is 20dp converted to pixels and rounded. The movie is taken to be 1.7
        // times as wide as the view is tall, and the spare width is halved so the button sits at
        // the movie's right edge. Example: w 2000, h 1000 and density 2 give marginBasic 40, a
        // movie width of 1700, marginMore 150 and a right margin of 190.
        int marginBasic = (int)(20 * density + 0.5f);
        float moviewWidth = h * 1.7f;

        int marginMore = 0;
        if(w > moviewWidth) {
            marginMore = (int)((w - moviewWidth) / 2);
            LogUtil.d("AHG@ debug OpeningMovieActivity addSkipBtn() : margin = " + marginMore);
        }

        skipBtn = new Button(this);
        skipBtn.setBackgroundResource(R.drawable.btn_movie_skip);
        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RelativeLayout.LayoutParams param =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        param.setMargins(0, marginBasic, marginBasic + marginMore, 0);
        // The button starts hidden and only a touch on the video shows it.
        skipBtn.setVisibility(View.GONE);
        mainView.addView(skipBtn, param);

        // This listener exists only after the first focus, so earlier touches do nothing. Each
        // ACTION_DOWN flips the button's visibility, and returning false lets the VideoView still
        // handle the touch.
        videoView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    LogUtil.d("AHG@ debug OpeningMovieActivity addSkipBtn() : call onTouch ACTION_DOWN");

                    int visibility = skipBtn.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
                    skipBtn.setVisibility(visibility);
                }
                return false;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // バックキータップ時の動作は何もしない。
            return false;

        default:
            // Every key other than back keeps the default handling.
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void finish() {
        LogUtil.d("AHG@ debug OpeningMovieActivity finish()");

        // Both video completion and the skip button end here, so the caller always receives
        // RESULT_OK.
        setResult(RESULT_OK);

        super.finish();
    }
}
