/*
 * Implements an abstract video player view that drives a JZMediaInterface engine through integer
 * state codes and mirrors its progress in a seek bar and two time labels. The static CURRENT_JZVD
 * holds the one active player, and setCurrentJzvd() and releaseAllVideos() reset that player
 * before replacing or clearing it. setUp() stores the data source, screen mode and engine class,
 * and clickStart() then calls startVideo(), which builds the engine by reflection, attaches a
 * texture view and enters preparing. Engine callbacks (onPrepared, onInfo, onError, onCompletion)
 * move the state, and onStatePlaying() starts a Timer whose task posts progress to the UI thread
 * every 800 ms. Playback positions are saved and read per URL through JZUtils, and fullscreen
 * switching is delegated to a parent MyLinearLayout.
 */
package com.calnero.play;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.e4a.runtime.parameters.BooleanReferenceParameter;
import com.e4a.runtime.u7cfbu7edfu76f8u5173u7c7b;
import com.calnero.play.view.MyLinearLayout;
import com.calnero.play.view.NetSeepView;
import com.calnero.play.view.RelativeLayouts;
import com.calnero.play.view.SegmentProgressBar;
import com.calnero.util.Log_e4a;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens to clicks, seek bar drags and touches on its own inflated views. Methods that cast
 * getParent() to MyLinearLayout need that parent to be present, and gotoNormalCompletion() needs
 * this object to be a JzvdStd.
 */
public abstract class Jzvd extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnTouchListener {
    public static final String TAG = "JZVD";
    /**
     * Screen modes are stored in screen; onMeasure() keeps the ratio-based size only for
     * SCREEN_NORMAL, and touchActionMove() handles gestures only in SCREEN_FULLSCREEN.
     */
    public static final int SCREEN_NORMAL = 0;
    public static final int SCREEN_FULLSCREEN = 1;
    public static final int SCREEN_TINY = 2;
    public static final int VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT = 1;
    public static final int VIDEO_IMAGE_DISPLAY_TYPE_FILL_SCROP = 2;
    public static final int VIDEO_IMAGE_DISPLAY_TYPE_ORIGINAL = 3;

    /**
     * Distance in pixels a finger must travel from the down point before touchActionMove() commits
     * to a seek, volume or brightness gesture.
     */
    public static final int THRESHOLD = 80;

    /**
     * The order of these codes matters: init() treats any value from STATE_PREPARING (1) to
     * STATE_PAUSE (6) as a busy player that must not be displaced.
     */
    public static final int STATE_IDLE = -1;
    public static final int STATE_NORMAL = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARING_CHANGE_URL = 2;
    public static final int STATE_PREPARING_PLAYING = 3;
    public static final int STATE_PREPARED = 4;
    public static final int STATE_PLAYING = 5;
    public static final int STATE_PAUSE = 6;
    public static final int STATE_AUTO_COMPLETE = 7;
    public static final int STATE_ERROR = 8;

    public static List<JZMediaInterface> JZ_MEDIA_INTERFACE_LIST = new ArrayList<>();
    public static boolean TOOL_BAR_EXIST = true;
    /**
     * Both orientations are passed to JZUtils.setRequestedOrientation(), the first when entering
     * fullscreen and the second when leaving it.
     */
    public static int FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    public static int NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    /**
     * While this is false, clickStart() sends a network URL started without Wi-Fi to
     * showWifiDialog() and returns without playing.
     */
    public static boolean WIFI_TIP_DIALOG_SHOWED = false;
    public static int VIDEO_IMAGE_DISPLAY_TYPE = 0;
    /**
     * Static, so shared by all players: the state saved when buffering starts, restored when
     * buffering ends; -1 means nothing is saved.
     */
    public static int backUpBufferState = -1;
    /**
     * Divisor for the horizontal swipe seek; a larger value makes the same swipe move the position
     * less. Values of 0 or below are reset to 1 on the next move.
     */
    public static float PROGRESS_DRAG_RATE = 1;
    /**
     * Every static helper acts on this instance and does nothing while it is null.
     */
    public static Jzvd CURRENT_JZVD;//当前播放对象实例

    /**
     * Registered by getmAudioManager() and abandoned in reset(). Only a permanent loss of focus
     * releases the current player; gaining focus or a transient loss only logs.
     */
    public static AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    //当其他应用申请焦点之后又释放焦点会触发此回调
                    Log_e4a.d("音频焦点", (CURRENT_JZVD != null ? "当前播放状态:" + CURRENT_JZVD.state + " 播放器堆栈:" + CURRENT_JZVD.hashCode() : "") + " 你已经完全获得了音频焦点");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    //长时间失去焦点，释放全部播放器
                    Log_e4a.d("音频焦点", (CURRENT_JZVD != null ? "当前播放状态:" + CURRENT_JZVD.state + " 播放器堆栈:" + CURRENT_JZVD.hashCode() : "") + " 你会短暂的失去音频焦点，你可以暂停音乐，但不要释放资源，因为你一会就可以夺回焦点并继续使用");
                    Jzvd.releaseAllVideos();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    //短暂失去焦点
                    Log_e4a.d("音频焦点", (CURRENT_JZVD != null ? "当前播放状态:" + CURRENT_JZVD.state + " 播放器堆栈:" + CURRENT_JZVD.hashCode() : "") + " 你会短暂的失去音频焦点，你可以暂停音乐，但不要释放资源，因为你一会就可以夺回焦点并继续使用");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    //短暂失去焦点，可与新的使用者共用
                    Log_e4a.d("音频焦点", (CURRENT_JZVD != null ? "当前播放状态:" + CURRENT_JZVD.state + " 播放器堆栈:" + CURRENT_JZVD.hashCode() : "") + " 你的焦点会短暂失去，但是你可以与新的使用者共同使用音频焦点");
                    break;
            }
        }
    };

    /**
     * Static visibility that the progress task gives the network speed view while the position has
     * not advanced; set VISIBLE by startProgressTimer() and GONE by onError() and onCompletion().
     */
    public static int netSeepShow = VISIBLE;
    public int DealWithSilent = -1;
    /**
     * Written by onProgress() and returned by getProgressRatio(); startVideo() sets it back to -1.
     */
    public int currentProgress = -1;//记录当前滑动进度，防止seekbar滑动时进度被刷新回初始位置
    public int state = STATE_IDLE;
    public int artificialState = -1;
    public long currentDuration = -1;//记录当前滑动总时长，防止seekbar滑动时进度被刷新回初始时间
    /**
     * Last position read by the progress task. The task hides the loading views only when a new
     * reading is larger than this, and reset() and clickStart() save this value as the resume
     * point.
     */
    public long currentPosition = -1; //当前播放进度

    public boolean hiddenView = true;//播放器View隐藏触发

    /**
     * onCompletion() leaves fullscreen on its own only while this is true.
     */
    private boolean allowedToQuit = true;//是否允许退出全屏
    /**
     * Stays -1 until setUp() or one of the setScreen methods assigns a mode.
     */
    public int screen = -1;
    protected long gobakFullscreenTime = 0;//退出全屏的时间戳
    protected long gotoFullscreenTime = 0;//进入全屏的时间戳
    /**
     * When both ratios are nonzero and the screen is normal, onMeasure() derives the height from
     * the width; gotoNormalScreen() sets both back to 0.
     */
    public int widthRatio = 0;//视频定的宽
    public int heightRatio = 0;
    /**
     * Applied to the texture view in onVideoSizeChanged() only when nonzero.
     */
    public int videoRotation = 0;
    /**
     * Optional callback. Most calls check it for null, but onSeekComplete() and onTrackInfo() call
     * it directly and so need it to be set.
     */
    protected ListeningState listeningState;
    /**
     * Engine class that startVideo() instantiates through a public constructor taking a Jzvd; when
     * null, startVideo() asks listeningState for it.
     */
    public Class mediaInterfaceClass;
    /**
     * While true, onPrepared() does not start the engine, so a prepared source waits for an
     * explicit start.
     */
    public boolean preloading = false;//监听播放是否预加载
    public ImageView startButton;
    public NetSeepView netSeep_content;
    public RelativeLayouts layout_std;
    public ImageView fullscreenButton;
    public SegmentProgressBar progressBar;
    public TextView currentTimeTextView;
    public TextView totalTimeTextView;
    public TextView frames;
    public ViewGroup bottomContainer;//底边栏
    public ViewGroup textureViewContainer;//纹理视图容器
    public ViewGroup topContainer;
    public Context jzvdContext;

    /**
     * Created once in addTextureView() with the application context and reused on later starts.
     */
    public JZTextureView textureView;//播放时自动添加
    public JZMediaInterface mediaInterface;
    public JZDataSource jzDataSource;
    /**
     * A fresh Timer is made by every startProgressTimer() call, because a cancelled Timer cannot
     * be scheduled again.
     */
    protected Timer UPDATE_PROGRESS_TIMER;
    protected ProgressTimerTask mProgressTimerTask;
    protected long mCurrentPosition;
    /**
     * True from ACTION_DOWN to ACTION_UP on the surface; onProgress() leaves the seek bar alone
     * meanwhile so it does not jump under the finger.
     */
    protected boolean mTouchingProgressBar;
    /**
     * Down point of the current touch; each move computes its deltas from here, not from the
     * previous move.
     */
    protected float mDownX;
    protected float mDownY;
    /**
     * At most one of these three is set per gesture: they are cleared on ACTION_DOWN and only one
     * is chosen once the threshold is passed.
     */
    protected boolean mChangePosition;
    protected boolean mChangeVolume;
    protected boolean mChangeBrightness;
    /**
     * Target position of a horizontal swipe; touchActionUp() clamps it to 0 or above before
     * seeking.
     */
    protected long mSeekTimePosition;
    /**
     * Screen size read once in init(); the shorter side scales the volume and brightness swipes
     * and the width scales the seek swipe.
     */
    protected int mScreenWidth;
    protected int mScreenHeight;
    protected AudioManager mAudioManager;
    protected int mGestureDownVolume;//手势调整音量的大小
    protected float mGestureDownBrightness;//手势调整亮度的大小
    protected long mGestureDownPosition;//手势调整的时的播放位置
    public boolean continuelasttime = true;
    /**
     * Consumed once by onStatePlaying() when it runs from STATE_PREPARED, then set back to 0.
     */
    protected long seekToInAdvance = 0;//changeUrl() 指定的起播位置
    private Handler handler = new Handler();

    /**
     * Returns -10 when this view is not the current player, comparing by hashCode(); otherwise
     * returns the current state, for example 5 while playing.
     */
    public int isInPlaybackState() {
        log(2);
        if (CURRENT_JZVD == null || hashCode() != CURRENT_JZVD.hashCode()) {
            return -10;
        } else return CURRENT_JZVD.state;
    }

    /**
     * reset() saves progress first if the player was playing, then releases the engine and the
     * audio focus before the reference is cleared.
     */
    public static void releaseAllVideos() {
        log(3);
        Log_e4a.d(TAG, "releaseAllVideos");
        if (CURRENT_JZVD != null) {
            CURRENT_JZVD.reset();
            CURRENT_JZVD = null;
        }
    }

    /**
     * In a fullscreen parent only gotoNormalScreen() runs; outside fullscreen with a non-normal
     * mode the float screen is cleared first, and in both of those last cases onExitScreen() is
     * reported here.
     */
    public static void backPress() {
        log(4);
        if (CURRENT_JZVD == null) {
            return;
        }
        Log_e4a.i(TAG, "内核_backPress() 返回按下");
        if (((MyLinearLayout) CURRENT_JZVD.getParent()).isFullScreen()) {
            Log_e4a.i(TAG, "内核_backPress() 到普通屏幕gotoNormalScreen()");
            CURRENT_JZVD.gotoNormalScreen();//全屏退出
            return;// gotoNormalScreen() has told the listener already
        } else if (CURRENT_JZVD.screen != SCREEN_NORMAL) {
            Log_e4a.i(TAG, "内核_clearFloatScreen()");
            CURRENT_JZVD.clearFloatScreen();//清除退出悬浮
        }
        if (CURRENT_JZVD.listeningState != null) {
            CURRENT_JZVD.listeningState.onExitScreen();
        }
    }

    /**
     * The previous player is reset even when it is the same instance as jzvd. startVideo() relies
     * on this: its own old engine is released and its texture view removed before a new engine is
     * built.
     */
    public static void setCurrentJzvd(Jzvd jzvd) {
        log(5);
        Log_e4a.i("内核_播放流程", "setCurrentJzvd()__2堆栈地址" + jzvd.hashCode());
        if (CURRENT_JZVD != null){
            CURRENT_JZVD.reset();//保存进度
        }
        CURRENT_JZVD = jzvd;
    }

    /**
     * Rotates only the current player's texture view, not this instance's.
     */
    public static void setTextureViewRotation(int rotation) {
        log(6);
        if (CURRENT_JZVD != null && CURRENT_JZVD.textureView != null) {
            CURRENT_JZVD.textureView.setRotation(rotation);
        }
    }

    /**
     * Only asks the current texture view for a new layout; no display type value is changed here.
     */
    public static void setVideoImageDisplayType() {//刷新
        if (CURRENT_JZVD != null && CURRENT_JZVD.textureView != null) {
            CURRENT_JZVD.textureView.requestLayout();
        }
    }

    /**
     * Same as the two-argument constructor with no attributes.
     */
    public Jzvd(Context context) {
        this(context, null);
    }

    /**
     * init() runs during construction, so the subclass layout must be ready to inflate by then.
     */
    public Jzvd(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);//依赖初始化
    }

    /**
     * Inflates the subclass layout, looks up the views by resource name, wires the listeners and
     * may make this the current player.
     */
    public void init(Context context) {
        log(9);
        Log_e4a.i("内核_播放流程", "布局初始化_堆栈地址" + hashCode());
        // Must come first: every findViewById() below searches the views this inflation adds.
        View.inflate(context, getLayoutId(), this);
        jzvdContext = context;
        startButton = this.findViewById(u7cfbu7edfu76f8u5173u7c7b.取资源索引("start", "id"));
        fullscreenButton = this.findViewById(u7cfbu7edfu76f8u5173u7c7b.取资源索引("fullscreen", "id"));
        progressBar = this.findViewById(u7cfbu7edfu76f8u5173u7c7b.取资源索引("bottom_seek_progress", "id"));
        currentTimeTextView = this.findViewById(u7cfbu7edfu76f8u5173u7c7b.取资源索引("current", "id"));
        totalTimeTextView = this.findViewById(u7cfbu7edfu76f8u5173u7c7b.取资源索引("total", "id"));
        bottomContainer = this.findViewById(u7cfbu7edfu76f8u5173u7c7b.取资源索引("layout_bottom", "id"));
        textureViewContainer = this.findViewById(u7cfbu7edfu76f8u5173u7c7b.取资源索引("surface_container", "id"));
        topContainer = this.findViewById(u7cfbu7edfu76f8u5173u7c7b.取资源索引("layout_top", "id"));
        netSeep_content = findViewById(u7cfbu7edfu76f8u5173u7c7b.取资源索引("netseep_content", "id"));
        // Views missing from the layout are replaced by new, unattached views, so later calls on
        // these fields need no null checks but draw nothing.
        if (startButton == null) {
            startButton = new ImageView(jzvdContext);
        }
        if (netSeep_content == null) {
            netSeep_content = new NetSeepView(jzvdContext);
        }
        if (fullscreenButton == null) {
            fullscreenButton = new ImageView(jzvdContext);
        }
        if (progressBar == null) {
            progressBar = new SegmentProgressBar(jzvdContext);
        }
        if (currentTimeTextView == null) {
            currentTimeTextView = new TextView(jzvdContext);
        }
        if (totalTimeTextView == null) {
            totalTimeTextView = new TextView(jzvdContext);
        }
        if (bottomContainer == null) {
            bottomContainer = new LinearLayout(jzvdContext);
        }
        if (textureViewContainer == null) {
            textureViewContainer = new FrameLayout(jzvdContext);
        }
        if (topContainer == null) {
            topContainer = new RelativeLayout(jzvdContext);
        }

        // The same object handles clicks for start, fullscreen and both containers; onClick()
        // tells them apart by view id.
        startButton.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);
        progressBar.setOnSeekBarChangeListener(this);

        bottomContainer.setOnClickListener(this);
        textureViewContainer.setOnClickListener(this);
        textureViewContainer.setOnTouchListener(this);

        // Captured once here; the gesture code keeps using these values even if the display
        // changes later.
        mScreenWidth = jzvdContext.getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = jzvdContext.getResources().getDisplayMetrics().heightPixels;

        state = STATE_IDLE;
        // A new player becomes the current one here unless the current one is preparing, playing
        // or paused. Unlike setCurrentJzvd(), the player that was current before is not reset.
        if (CURRENT_JZVD == null || CURRENT_JZVD.state < STATE_PREPARING || CURRENT_JZVD.state > STATE_PAUSE) {
            CURRENT_JZVD = Jzvd.this;
        }

    }

    public RelativeLayouts getLayout_std() {

        return layout_std;
    }

    public boolean isHiddenView() {
        return hiddenView;
    }

    public void setHiddenView(boolean hiddenView) {
        this.hiddenView = hiddenView;
    }

    /**
     * Uses JZMediaSystem as the engine when no class is given.
     */
    public void setUp(JZDataSource jzDataSource, int screen) {
        setUp(jzDataSource, screen, JZMediaSystem.class);
    }

    public abstract int getLayoutId();

    /**
     * onStateNormal() sets the state to normal, stops the timer and releases any engine already
     * held, so calling setUp() again on a playing view stops the old playback.
     */
    public void setUp(JZDataSource jzDataSource, int screen, Class mediaInterfaceClass) {
        this.jzDataSource = jzDataSource;
        this.screen = screen;
        onStateNormal();
        this.mediaInterfaceClass = mediaInterfaceClass;
        setScreen(screen);
    }

    @Override
    public void onClick(View v) {
        // Only the start and fullscreen ids trigger an action; clicks on the bottom bar and the
        // surface container fall through with no effect here.
        int i = v.getId();
        if (i == u7cfbu7edfu76f8u5173u7c7b.取资源索引("start", "id")) {
            clickStart();
        } else if (i == u7cfbu7edfu76f8u5173u7c7b.取资源索引("fullscreen", "id")) {
            clickFullscreen();
        }
    }

    /**
     * Ignored after playback completes. In a fullscreen parent it calls the static backPress(),
     * which acts on CURRENT_JZVD; any exception, such as a parent that is not a MyLinearLayout, is
     * only printed.
     */
    public void clickFullscreen() {
        log(13);
        if (state == STATE_AUTO_COMPLETE) {
            Log_e4a.i(TAG, "新内核_单击全屏clickFullscreen()状态自动完成 [" + this.hashCode() + "] ");
            return;
        }
        try {
        if (((MyLinearLayout)this.getParent()).isFullScreen()) {//播放器在全屏下执行
            backPress();
        } else {
            gotoFullscreen();
        }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Rejects a missing source, an empty URL map or a null current URL with a toast before looking
     * at the state.
     */
    public void clickStart() {
        log(14);
        if (jzDataSource == null || jzDataSource.urlsMap.isEmpty() || jzDataSource.getCurrentUrl() == null) {//提示
            Toast.makeText(jzvdContext, "播放地址无效", Toast.LENGTH_SHORT).show();
            return;
        }
        Log_e4a.i(TAG, "当前播放器状态:" + state + "__onClick start [" + this.hashCode() + "] ");
        if (state == STATE_NORMAL) {
            // URLs starting with "file" or "/" count as local and skip the Wi-Fi check.
            if (!jzDataSource.getCurrentUrl().toString().startsWith("file") && !jzDataSource.getCurrentUrl().toString().startsWith("/") &&
                    !JZUtils.isWifiConnected(jzvdContext) && !WIFI_TIP_DIALOG_SHOWED) {
                showWifiDialog();
                return;
            }
            startVideo();
        } else if (state == STATE_PLAYING) {
            Log_e4a.i("播放器状态监听", "调用暂停");
            // Pauses first, then saves currentPosition, the last value the progress task read, as
            // the resume point.
            mediaInterface.pause();
            saveProgress(currentPosition,Jzvd.class,"clickStart");
            onStatePause();
        } else if (state == STATE_PAUSE) {
            // A live stream is rebuilt with startVideo() instead of resumed, since a paused live
            // position is not kept.
            if (JZMediaInterface.liveStreaming) {//直播重新开始
                startVideo();
            } else {
                mediaInterface.start();
                onStatePlaying();
            }
        } else {
            // Idle, preparing, error and completed states all start a fresh engine.
            startVideo();
        }
        // Refreshes the layout of CURRENT_JZVD's texture view, which startVideo() has just made
        // this player.
        setVideoImageDisplayType();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        log(15);
        float x = event.getX();
        float y = event.getY();
        if (v.getId() == u7cfbu7edfu76f8u5173u7c7b.取资源索引("surface_container", "id")) {
            if (getPass(x, y, event)) {//触摸动作状态拦截
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchActionDown(x, y);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        touchActionMove(x, y);
                        break;
                    case MotionEvent.ACTION_UP:
                        touchActionUp();
                        break;
                }
            } else {
                return false;
            }
        }
        return false;//将事件传递到底部进度条
    }

    /**
     * Lets listeningState veto a touch through a BooleanReferenceParameter that starts as true.
     * With no listener, or for actions other than down, move and up, the touch is allowed.
     */
    private boolean getPass(float x, float y, MotionEvent event) {
        BooleanReferenceParameter s = new BooleanReferenceParameter(true);
        if (listeningState != null) {//放行
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: //finger press the screen
                    s.set(true);
                    listeningState.onAction_Dow(s, x, y, screen);//屏幕状态
                    return s.get();
                case MotionEvent.ACTION_MOVE: // finger move on the screen
                    s.set(true);
                    listeningState.onAction_Move(s, x, y, screen);
                    return s.get();
                case MotionEvent.ACTION_UP: // finger leave the screen
                    s.set(true);
                    listeningState.onAction_Up(s, x, y, screen);
                    return s.get();
            }
        }
        return true;
    }

    /**
     * Records the down point and clears all gesture flags so the next move chooses a gesture
     * afresh.
     */
    protected void touchActionDown(float x, float y) {
        Log_e4a.i(TAG, "onTouch surfaceContainer actionDown [" + this.hashCode() + "] ");
        mTouchingProgressBar = true;
        mDownX = x;
        mDownY = y;
        mChangeVolume = false;
        mChangePosition = false;
        mChangeBrightness = false;
    }

    /**
     * Seeks only if a horizontal seek gesture was chosen and the duration is known. For example, a
     * target of 30000 with a duration of 120000 sets the bar to 30000 * 100 / 120000 = 25.
     */
    protected void touchActionUp() {
        mTouchingProgressBar = false;
        dismissProgressDialog();
        dismissVolumeDialog();
        dismissBrightnessDialog();
        if (mChangePosition && getDuration() > 0) {
            long max = Math.max(mSeekTimePosition, 0);
            mediaInterface.seekTos(Math.max(mSeekTimePosition, 0),Jzvd.class,"touchActionUp");
            long duration = getDuration();
            int progress = (int) (max * 100 / duration);
            saveProgress(Math.max(mSeekTimePosition, 0), Jzvd.class, "touchActionUp");
            progressBar.setProgress(progress);
        }
        // Always restarts the timer, which touchActionMove() cancels once a gesture begins.
        startProgressTimer();
    }


    public JZMediaInterface getMediaInterface() {
        return mediaInterface;
    }

    /**
     * Gestures are chosen only in fullscreen, but a gesture already chosen keeps updating below on
     * every move.
     */
    protected void touchActionMove(float x, float y) {
        float deltaX = x - mDownX;
        float deltaY = y - mDownY;
        float absDeltaX = Math.abs(deltaX);
        float absDeltaY = Math.abs(deltaY);
        getmAudioManager();
        int screenMin = Math.min(mScreenHeight, mScreenWidth);//屏幕短边
        if (screen == SCREEN_FULLSCREEN) {
            // Touches starting past the screen width or inside the status bar height are ignored,
            // so pulling down the status bar does not change the video.
            if (mDownX > JZUtils.getScreenWidth(jzvdContext) || mDownY < JZUtils.getStatusBarHeight(jzvdContext)) {
                //禁止状态栏滑动
                return;
            }
            if (!mChangePosition && !mChangeVolume && !mChangeBrightness) {
                // When both deltas pass the threshold, the horizontal check comes first and wins:
                // dx 90 and dy 120 give a seek gesture.
                if (absDeltaX > THRESHOLD || absDeltaY > THRESHOLD) {
                    cancelProgressTimer();
                    if (absDeltaX >= THRESHOLD) {
                        // 全屏模式下的CURRENT_STATE_ERROR状态下,不响应进度拖动事件.
                        // 否则会因为mediaplayer的状态非法导致App Crash
                        if (state != STATE_ERROR) {
                            mChangePosition = true;
                            mGestureDownPosition = getCurrentPositionWhenPlaying();
                        }
                    } else {
                        //如果y轴滑动距离超过设置的处理范围，那么进行滑动事件处理
                        if (mDownX < screenMin * 0.5f) {//左侧改变亮度
                            mChangeBrightness = true;
                            WindowManager.LayoutParams lp = JZUtils.getWindow(jzvdContext).getAttributes();
                            // A negative window brightness means the window follows the system
                            // setting, so the start value is read from system settings on a 0 to
                            // 255 scale; otherwise the window value (0 to 1) is scaled by 255.
                            if (lp.screenBrightness < 0) {
                              //显示系统亮度
                                try {
                                    mGestureDownBrightness = Settings.System.getInt(jzvdContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                                    Log_e4a.i(TAG, "current system brightness: " + mGestureDownBrightness);
                                } catch (Settings.SettingNotFoundException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                mGestureDownBrightness = lp.screenBrightness * 255;
                                Log_e4a.i(TAG, "current activity brightness: " + mGestureDownBrightness);
                            }
                        } else {//右侧改变声音
                            mGestureDownVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            mChangeVolume = true;
                        }
                    }
                }
            }
        }
        if (mChangePosition) {
            // Live streams never preview a seek.
            if (mediaInterface != null && !mediaInterface.isLiveStreaming()) {
                long totalTimeDuration = getDuration();
                if (PROGRESS_DRAG_RATE <= 0) {
                    Log_e4a.d(TAG, "error PROGRESS_DRAG_RATE value");
                    PROGRESS_DRAG_RATE = 1f;
                }
                // The full width maps to the full duration divided by the drag rate. With duration
                // 600000, width 2340 and rate 1, a swipe of dx 234 moves the target 60000 forward.
                mSeekTimePosition = (int) (mGestureDownPosition + deltaX * totalTimeDuration / (mScreenWidth * PROGRESS_DRAG_RATE));
                // Only the upper end is clamped here; a negative target is clamped in
                // touchActionUp().
                if (mSeekTimePosition > totalTimeDuration) {
                    mSeekTimePosition = totalTimeDuration;
                }
                String seekTime = JZUtils.stringForTime(mSeekTimePosition);
                String totalTime = JZUtils.stringForTime(totalTimeDuration);
                showProgressDialog(deltaX, seekTime, mSeekTimePosition, totalTime, totalTimeDuration);
            }
        }
        if (mChangeVolume) {
            // Negated so an upward swipe raises the volume. Only one of the volume and brightness
            // flags can be set, so the two negations never both apply.
            deltaY = -deltaY;
            int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // A swipe of a third of the shorter side covers the whole range: max 15, dy 360 and
            // screenMin 1080 give 15 * 360 * 3 / 1080 = 15.
            int deltaV = (int) (max * deltaY * 3 / screenMin);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mGestureDownVolume + deltaV, 0);
            int volumePercent = (int) (mGestureDownVolume * 100 / max + deltaY * 3 * 100 / screenMin);

            showVolumeDialog(-deltaY, volumePercent);
        }

        if (mChangeBrightness) {
            deltaY = -deltaY;
            // Same scale as volume on 0 to 255: a start of 128 and dy 180 with screenMin 1080 give
            // deltaV 127, and (128 + 127) / 255 = 1, so full brightness is set.
            int deltaV = (int) (255 * deltaY * 3 / screenMin);
            WindowManager.LayoutParams params = JZUtils.getWindow(jzvdContext).getAttributes();
            // Window brightness is kept between 0.01 and 1, so the swipe never sets it to 0 or to
            // a negative value.
            if (((mGestureDownBrightness + deltaV) / 255) >= 1) {//这和声音有区别，必须自己过滤一下负值
                params.screenBrightness = 1;
            } else if (((mGestureDownBrightness + deltaV) / 255) <= 0) {
                params.screenBrightness = 0.01f;
            } else {
                params.screenBrightness = (mGestureDownBrightness + deltaV) / 255;
            }
            JZUtils.getWindow(jzvdContext).setAttributes(params);
            int brightnessPercent = (int) (mGestureDownBrightness * 100 / 255 + deltaY * 3 * 100 / screenMin);
            showBrightnessDialog(brightnessPercent);
        }
    }

    /**
     * Besides setting the state, stops the timer and releases the engine; setUp(), reset() and
     * setState(STATE_NORMAL) all rely on this.
     */
    public void onStateNormal() {
        log(17);
        Log_e4a.i(TAG, "onStateNormal  [" + this.hashCode() + "] ");
        state = STATE_NORMAL;
        cancelProgressTimer();
        if (mediaInterface != null) {
            mediaInterface.release();
        }
    }

    /**
     * Clears the bar and both time labels so the previous source's values do not show while the
     * new one prepares.
     */
    public void onStatePreparing() {
        log(18);
        Log_e4a.i("内核_播放流程", "sonStatePreparing__8");
        state = STATE_PREPARING;//准备进入视频
        resetProgressAndTime();
    }

    public void onStatePreparingPlaying() {
        log(19);
        Log_e4a.i(TAG, "onStatePreparingPlaying  [" + this.hashCode() + "] ");
        state = STATE_PREPARING_PLAYING;
    }

    /**
     * releaseAllVideos() resets the current player, which may be this one, and startVideo() then
     * ends in STATE_PREPARING. Because the state is already 2 when reset() runs, reset() saves no
     * progress.
     */
    public void onStatePreparingChangeUrl() {
        log(20);
        Log_e4a.i(TAG, "onStatePreparingChangeUrl  [" + this.hashCode() + "] ");
        state = STATE_PREPARING_CHANGE_URL;
        releaseAllVideos();//改变地址释放其他视频资源
        startVideo();
    }

    /**
     * The new source replaces the old one before the restart, and the given position is applied
     * once playback reaches onStatePlaying() from the prepared state.
     */
    public void changeUrl(JZDataSource jzDataSource, long seekToInAdvance) {
        log(21);
        this.jzDataSource = jzDataSource;
        this.seekToInAdvance = seekToInAdvance;
        onStatePreparingChangeUrl();//切换地址
    }

    /**
     * Starts the engine unless preloading. Video sources reach playing through onInfo() when
     * rendering starts.
     */
    public void onPrepared() {
        log(22);
        Log_e4a.i(TAG, "onPrepared  [" + this.hashCode() + "] ");
        state = STATE_PREPARED;
        if (!preloading) {
            mediaInterface.start();//开始播放
            preloading = false;
        }
        // The extension test is a substring match on the lowercased URL, so "song.MP3" matches,
        // and so does any URL containing these letters elsewhere.
        if (jzDataSource.getCurrentUrl().toLowerCase().contains("mp3") ||
                jzDataSource.getCurrentUrl().toLowerCase().contains("wma") ||
                jzDataSource.getCurrentUrl().toLowerCase().contains("aac") ||
                jzDataSource.getCurrentUrl().toLowerCase().contains("m4a") ||
                jzDataSource.getCurrentUrl().toLowerCase().contains("wav")) {
            onStatePlaying();
        }
    }

    /**
     * Seeks to the saved position plus 2, unless that would reach the duration: saved 5000 with
     * duration 5001 seeks to 5000. Nothing happens for live streams, an unknown duration or a
     * saved value past the end.
     */
    private void recoveryProgress(String method) {
        log(23);
        long currentTimeLong = JZUtils.getSavedProgress(jzvdContext, jzDataSource.getCurrentUrl());
        Log_e4a.d("进度提示", currentTimeLong + "" + (getDuration() > 0
                && currentTimeLong < getDuration()
                && !JZMediaInterface.liveStreaming) + "");
        if (currentTimeLong >= 0 && getDuration() > 0 && currentTimeLong < getDuration() && !JZMediaInterface.liveStreaming) {
            Log_e4a.i("内核监听", method + " 调用了 recoveryProgress");
            mediaInterface.seekTos(currentTimeLong + 2 >= getDuration() ? currentTimeLong : currentTimeLong + 2, Jzvd.class, "recoveryProgress");
        }
    }

    /**
     * From STATE_PREPARED, a position given to changeUrl() wins; otherwise the saved position is
     * applied once per source, guarded by continuelasttime, which onStateError() and
     * onCompletion() set back to true. From STATE_PAUSE the saved position is restored.
     */
    public void onStatePlaying() {
        log(24);
        if (state == STATE_PREPARED) {
            // Called for its side effect: the first call after reset() requests audio focus.
            this.getmAudioManager();
            long totalDuration = this.getDuration();
            if (seekToInAdvance > 0) {//切换地址时指定的位置优先
                mediaInterface.seekTos(seekToInAdvance, Jzvd.class, "changeUrl");
                seekToInAdvance = 0;
            } else if (totalDuration > 0 && !JZMediaInterface.liveStreaming && continuelasttime) { //检测跳转功能
                log(27);
                continuelasttime = false;
                long currentTimeLong = JZUtils.getSavedProgress(jzvdContext, jzDataSource.getCurrentUrl());//从保存的配置中读数据
                if (currentTimeLong > 0) {
                    long max = Math.max(currentTimeLong > totalDuration ? totalDuration : currentTimeLong, 0);
                    int progress = (int) (max * 100 / Math.max(totalDuration, 0));
                    // A saved position past 90%, or past the end, restarts from 0. For example,
                    // 95000 of 100000 gives 95, so the seek goes to 0.
                    mediaInterface.seekTos(progress <= 90 ? currentTimeLong : 0, Jzvd.class, "onStatePlaying_第一次播放");//超过90%则从头播放
                }
            }
        } else if (state == STATE_PAUSE) {
            if (!JZMediaInterface.liveStreaming) {
                recoveryProgress("onStatePlaying_2");
            }
        }
        // Reports whether any audio is active in the system, through the AudioManager.
        if (listeningState != null) {
            listeningState.isMusicActive(this.getmAudioManager().isMusicActive());
        }
        // Set after the branches above, since they test the previous state.
        state = STATE_PLAYING;
        startProgressTimer();
    }

    /**
     * Creates the AudioManager lazily and asks for transient focus only while the field is null.
     * reset() abandons focus and clears the field, so the next playback asks again.
     */
    public AudioManager getmAudioManager() {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            mAudioManager.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        return mAudioManager;
    }

    /**
     * The timer keeps running while paused, so the loading views still update.
     */
    public void onStatePause() {
        log(25);
        Log_e4a.i(TAG, "onStatePause  [" + this.hashCode() + "] ");
        state = STATE_PAUSE;
        startProgressTimer();
    }

    /**
     * Resuming from the saved position is enabled again for the next successful start.
     */
    public void onStateError() {
        log(26);
        Log_e4a.i(TAG, "onStateError  [" + this.hashCode() + "] ");
        state = STATE_ERROR;
        continuelasttime = true;
        cancelProgressTimer();
    }

    /**
     * Fills the bar and copies the total time label into the current time label.
     */
    public void onStateAutoComplete() {
        Log_e4a.i(TAG, "onStateAutoComplete  [" + this.hashCode() + "] ");
        state = STATE_AUTO_COMPLETE;
        cancelProgressTimer();
        progressBar.setProgress(100);
        currentTimeTextView.setText(totalTimeTextView.getText());
    }

    /**
     * Rendering start moves to playing only from prepared, changing URL or buffering states.
     * Playing (5) when buffering starts is stored and the state becomes 3; buffering end calls
     * setState(5), and onStatePlaying() then restarts the timer without seeking, while a stored 6
     * becomes onStatePause().
     */
    public void onInfo(int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {//监听视频开播
            if (state == STATE_PREPARED || state == STATE_PREPARING_CHANGE_URL || state == STATE_PREPARING_PLAYING) {
                onStatePlaying();
                Log_e4a.d(TAG, "媒体信息视频渲染开始");
            }
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            backUpBufferState = state;//记录下切换前的状态
            Log_e4a.d(TAG, "媒体信息缓冲开始_____" + backUpBufferState);
            // With the JZMediaQiniu engine the state stays as it was, but the value is still
            // stored and restored at buffering end.
            if (this.mediaInterfaceClass != JZMediaQiniu.class) {//七牛内核不切换状态
                setState(Jzvd.STATE_PREPARING_PLAYING);
            }
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            Log_e4a.d(TAG, "媒体信息缓冲结束_____" + backUpBufferState);
            if (backUpBufferState != -1) {
                setState(backUpBufferState);
                backUpBufferState = -1;
            }
        }
    }

    /**
     * Errors whose codes match the listed values leave the engine and the state as they are; all
     * other errors release the engine and enter the error state.
     */
    public void onError(int what, int extra) {
        log(29);
        // The progress timer task gives this visibility to the network speed view.
        netSeepShow = GONE;
        Log_e4a.e(TAG, "onError " + what + " - " + extra + " [" + this.hashCode() + "] ");
        if (what != 38 && extra != -38 && what != -38 && extra != 38 && extra != -19) {
            mediaInterface.release();
            onStateError();
        }
    }

    /**
     * onStateAutoComplete() fills the bar, but reset() then clears it and sets the state to
     * normal, so the view ends idle at zero. reset() saves nothing because the state is no longer
     * playing, and the saved position is then set to 0 so the next play starts from the beginning.
     */
    public void onCompletion() {
        log(30);
        netSeepShow = GONE;
        Runtime.getRuntime().gc();
        Log_e4a.i(TAG, "内核_播放完毕_onCompletion()  [" + this.hashCode() + "] ");
        cancelProgressTimer();
        dismissBrightnessDialog();
        dismissProgressDialog();
        dismissVolumeDialog();
        onStateAutoComplete();
        if (mediaInterface != null) {
            mediaInterface.release();
        }
        reset();
        continuelasttime = true;
        JZUtils.scanForActivity(jzvdContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //播放完毕清除保存的进度
        if (jzDataSource != null) {
            JZUtils.saveProgress(jzvdContext, jzDataSource.getCurrentUrl(), 0);
        }
        // Leaves fullscreen only if the view is in fullscreen mode, leaving is allowed and the
        // parent reports fullscreen.
        if (this.screen == SCREEN_FULLSCREEN&&allowedToQuit&&((MyLinearLayout)this.getParent()).isFullScreen()) {  //在全屏中播放完毕退出全屏
            gotoNormalCompletion();
        }

    }

    public void setAllowedToQuit(boolean allowedToQuit) {
        this.allowedToQuit = allowedToQuit;
    }

    /**
     * Unlike gotoNormalScreen(), keeps widthRatio and heightRatio and does not call
     * onExitScreen().
     */
    public void gotoNormalCompletion() {
        log(31);
        if (((JzvdStd)this).clarityPopWindow != null) {//退出的时候关闭清晰度视图
            ((JzvdStd)this).clarityPopWindow.dismiss();
        }
        Log_e4a.i(TAG, "内核_gotoNormalCompletion()_退出全屏");
        gobakFullscreenTime = System.currentTimeMillis();
        ((MyLinearLayout)this.getParent()).退出全屏();
        setScreenNormal();
        JZUtils.showStatusBar(jzvdContext);
        JZUtils.setRequestedOrientation(jzvdContext, NORMAL_ORIENTATION, CURRENT_JZVD);
        JZUtils.showSystemUI(jzvdContext);
    }

    /**
     * Saves progress only while playing and not live; a paused player already saved in
     * clickStart(). The state check must come before onStateNormal(), which changes the state.
     */
    public void reset() {
        log(32);
        if (state == STATE_PLAYING && !JZMediaInterface.liveStreaming) {
            saveProgress(currentPosition, Jzvd.class, "reset");
        }
        resetProgressAndTime();
        cancelProgressTimer();
        dismissBrightnessDialog();
        dismissProgressDialog();
        dismissVolumeDialog();
        onStateNormal();//释放播放器

        textureViewContainer.removeAllViews();
        // Focus is abandoned through a newly fetched AudioManager, and the field is cleared so
        // getmAudioManager() requests focus again next time.
        AudioManager mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.abandonAudioFocus(onAudioFocusChangeListener);
        this.mAudioManager = null;//下次播放重新申请焦点
        JZUtils.scanForActivity(jzvdContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mediaInterface != null) {
            mediaInterface.release();
        }
    }

    /**
     * Progress is keyed by the current URL, so jzDataSource must be set; live streams save
     * nothing.
     */
    public void saveProgress(long progress, Class caller, String method) {
        log(33);
        if (!JZMediaInterface.liveStreaming) {
            Log_e4a.d("内核监听", caller + "." + method + "保存了当前进度:" + progress);

            JZUtils.saveProgress(jzvdContext, jzDataSource.getCurrentUrl(), progress);
        }
    }

    /**
     * STATE_IDLE and STATE_PREPARED have no case and are ignored.
     */
    public void setState(int state) {
        switch (state) {
            case STATE_NORMAL:
                onStateNormal();
                break;
            case STATE_PREPARING:
                onStatePreparing();
                break;
            case STATE_PREPARING_PLAYING:
                onStatePreparingPlaying();
                break;
            case STATE_PREPARING_CHANGE_URL:
                onStatePreparingChangeUrl();
                break;
            case STATE_PLAYING:
                onStatePlaying();
                break;
            case STATE_PAUSE:
                onStatePause();
                break;
            case STATE_ERROR:
                onStateError();
                break;
            case STATE_AUTO_COMPLETE:
                onStateAutoComplete();
                break;
        }
    }

    /**
     * Values other than the three screen modes are ignored.
     */
    public void setScreen(int screen) {//设置屏幕模式
        log(35);
        switch (screen) {
            case SCREEN_NORMAL:
                setScreenNormal();
                break;
            case SCREEN_FULLSCREEN:
                setScreenFullscreen();
                break;
            case SCREEN_TINY:
                setScreenTiny();
                break;
        }
    }

    /**
     * Only makes this the current player, resetting the previous one; it starts no engine.
     */
    public void startPlay() {
        log(36);
        setCurrentJzvd(Jzvd.this);//开始播放的时候,重置之前的播放器
    }

    public void clickRetryBtn() {
        log(37);
        startVideo();
    }

    /**
     * The -1 values make any first position reading of 0 or more count as moving forward, which
     * hides the loading views on the first timer tick.
     */
    public void startVideo() {
        progressBar.clearAll();
        log(38);
        currentProgress = -1;
        currentDuration = -1;
        currentPosition = -1;//初始播放进度
        setCurrentJzvd(Jzvd.this);//点击播放的时候,重置之前的播放器
        try {
            // A class set by setUp() wins; without one, listeningState must supply it or the
            // exception below is thrown and caught.
            if (mediaInterfaceClass == null) {//未指定内核Class的时候从监听获取
                if (listeningState!=null){
                    mediaInterfaceClass = listeningState.getMediaInterfaceClass();
                }
                if (null==mediaInterfaceClass){
                    throw new NullPointerException("\n反射new内核出现不可预知的错误!请反馈!");
                }
            }
            // If construction fails, the exception is only logged and mediaInterface keeps
            // whatever it held before.
            Constructor constructor = mediaInterfaceClass.getConstructor(Jzvd.class);
            mediaInterface = (JZMediaInterface) constructor.newInstance(Jzvd.this);
        } catch (Exception e) {
            e.printStackTrace();
            Log_e4a.e("位于_Jzvd.class_反射new内核", e.getMessage());
        }
        // Must follow engine creation, because the texture view registers mediaInterface as its
        // surface listener.
        addTextureView();
        JZUtils.scanForActivity(jzvdContext).
                getWindow().
                addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);//开启硬件加速
        JZUtils.scanForActivity(jzvdContext).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持屏幕常亮
        // Playback is not started here; the engine is expected to report back through
        // onPrepared().
        onStatePreparing();//准备
    }

    /**
     * With ratios 16 and 9 and a width of 1080, the height becomes (1080 * 9) / 16 = 607, and the
     * first child is measured to exactly 1080 x 607.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (screen == SCREEN_FULLSCREEN || screen == SCREEN_TINY) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (widthRatio != 0 && heightRatio != 0) {
            int specWidth = MeasureSpec.getSize(widthMeasureSpec);
            int specHeight = (int) ((specWidth * (float) heightRatio) / widthRatio);
            setMeasuredDimension(specWidth, specHeight);

            int child_width_measureSpec = MeasureSpec.makeMeasureSpec(specWidth, MeasureSpec.EXACTLY);
            int child_height_measureSpec = MeasureSpec.makeMeasureSpec(specHeight, MeasureSpec.EXACTLY);
            getChildAt(0).measure(child_width_measureSpec, child_height_measureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Removing all views first keeps a single texture view in the container even when this runs on
     * every start.
     */
    public void addTextureView() {
        log(41);
        Log_e4a.i("内核_播放流程", "添加纹理视图!当前播放器堆栈:" + hashCode());
        textureViewContainer.removeAllViews();
        if (textureView == null) {//延迟初始化纹理视图
            textureView = new JZTextureView(jzvdContext.getApplicationContext());
        }
        textureView.setSurfaceTextureListener(mediaInterface);
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER);
        textureViewContainer.addView(textureView, layoutParams);
    }

    /**
     * Restores the status bar, orientation and system UI before the parent leaves fullscreen, and
     * then marks the screen normal.
     */
    public void clearFloatScreen() {
        log(42);
        System.out.println("clearFloatScreen");
        JZUtils.showStatusBar(jzvdContext);
        JZUtils.setRequestedOrientation(jzvdContext, NORMAL_ORIENTATION, CURRENT_JZVD);
        JZUtils.showSystemUI(jzvdContext);
        ((MyLinearLayout) this.getParent()).退出全屏();
        Log_e4a.d(TAG, "clearFloatScreen() 退出全屏(直接进入的全屏)");
        setScreenNormal();
    }

    /**
     * Does nothing until a texture view exists; the listener is notified only in that case.
     */
    public void onVideoSizeChanged(int width, int height) {
        log(43);
        Log_e4a.i(TAG, "onVideoSizeChanged  [" + this.hashCode() + "] ");
        if (textureView != null) {
            if (videoRotation != 0) {
                textureView.setRotation(videoRotation);
            }
            textureView.setVideoSize(width, height);
            if (listeningState!=null){
                listeningState.onVideoSizeChanged(width, height);
            }
        }
    }

    /**
     * Cancels any running timer first so that two tasks never update the same views. The first run
     * is immediate, then every 800 ms.
     */
    public void startProgressTimer() {
        netSeepShow = VISIBLE;
        Log_e4a.i(TAG, "startProgressTimer:  [" + this.hashCode() + "] ");
        cancelProgressTimer();
        UPDATE_PROGRESS_TIMER = new Timer();
        mProgressTimerTask = new ProgressTimerTask();
        UPDATE_PROGRESS_TIMER.schedule(mProgressTimerTask, 0, 800);//后台更新进度的任务
    }

    /**
     * The fields are not cleared; cancelling an already cancelled Timer or TimerTask has no
     * effect.
     */
    public void cancelProgressTimer() {
        if (UPDATE_PROGRESS_TIMER != null) {
            UPDATE_PROGRESS_TIMER.cancel();
        }
        if (mProgressTimerTask != null) {
            mProgressTimerTask.cancel();
        }
    }

    public int getProgressRatio() {
        return currentProgress;
    }

    /**
     * Always updates the time labels, but moves the bar only when no finger is on the surface.
     */
    public void onProgress(int progress, long position, long duration) {//播放中自动调用进度
        currentProgress = progress;
        currentDuration = duration;
        mCurrentPosition = position;
        if (!mTouchingProgressBar) {
            progressBar.setProgress(progress);
        }
        currentTimeTextView.setText(JZUtils.stringForTime(Math.max(position, 0)));
        totalTimeTextView.setText(JZUtils.stringForTime(duration));
    }

    /**
     * The engine class argument is not used.
     */
    public void setBufferProgress(int bufferProgress, Class mediaImplementation) {
        progressBar.setSecondaryProgress(bufferProgress);
    }

    public void resetProgressAndTime() {
        Log_e4a.i("内核_播放流程", "重置进度");
        log(48);
        mCurrentPosition = 0;
        progressBar.setProgress(0);
        progressBar.setSecondaryProgress(0);
        currentTimeTextView.setText(JZUtils.stringForTime(0));
        totalTimeTextView.setText(JZUtils.stringForTime(0));
    }

    /**
     * Reads the engine only in playing, paused or buffering states; otherwise, or on
     * IllegalStateException, it returns 0.
     */
    public long getCurrentPositionWhenPlaying() {
        long position = 0;
        if (state == STATE_PLAYING || state == STATE_PAUSE || state == STATE_PREPARING_PLAYING) {
            try {
                position = mediaInterface.getCurrentPosition();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return position;
            }
        }
        return position;
    }

    /**
     * Any exception, including a null engine, yields 0, so callers treat 0 as an unknown duration.
     */
    public long getDuration() {
        long duration = 0;
        try {
            duration = mediaInterface.getDuration();
        } catch (Exception e) {
            return duration;
        }
        return duration;
    }

    /**
     * Forwards the seek completion to listeningState.
     */
    public void onSeekComplete() {
        Log_e4a.d("内核检测","快进搜索完毕");
        listeningState.onSeekComplete();//快进搜索完毕
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Log_e4a.i(TAG, "bottomProgress onStartTrackingTouch [" + this.hashCode() + "] ");
        cancelProgressTimer();
        ViewParent vpdown = getParent();
        while (vpdown != null) {
            vpdown.requestDisallowInterceptTouchEvent(true);//请求父视图不要拦截消息
            vpdown = vpdown.getParent();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Log_e4a.i(TAG, "bottomProgress onStopTrackingTouch [" + this.hashCode() + "] ");
        startProgressTimer();
        ViewParent vpup = getParent();
        while (vpup != null) {
            vpup.requestDisallowInterceptTouchEvent(false);//手指抬起取消拦截
            vpup = vpup.getParent();
        }
        if (state != STATE_PLAYING &&
                state != STATE_PAUSE) return;
        if (getDuration()>0&&!JZMediaInterface.liveStreaming){//直播流不允许手动拖动
            long time = seekBar.getProgress() * getDuration() / 100;
            mediaInterface.seekTos(Math.max(time, 0),Jzvd.class,"onStopTrackingTouch");
            saveProgress(Math.max(time, 0),Jzvd.class,"onStopTrackingTouch");
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            long duration = getDuration();
            currentTimeTextView.setText(JZUtils.stringForTime(progress * duration / 100));
        }
    }

    /**
     * Custom ratios are cleared and the label and display type set back, so the normal view
     * measures with its own size again; the listener is told after the parent has switched.
     */
    public void gotoNormalScreen() {//退出全屏
        log(51);
        if (widthRatio != 0 && heightRatio != 0) {
            widthRatio = 0;
            heightRatio = 0;
            frames.setText("适应");
            JzvdStd.VIDEO_IMAGE_DISPLAY_TYPE = 0;
        }
        System.out.println("gotoNormalScreen");
        Log_e4a.i(TAG, "内核_gotoNormalScreen() 退出全屏");
        ((MyLinearLayout) this.getParent()).退出全屏();
        setScreenNormal();
        JZUtils.showStatusBar(jzvdContext);
        JZUtils.setRequestedOrientation(jzvdContext, NORMAL_ORIENTATION, CURRENT_JZVD);
        JZUtils.showSystemUI(jzvdContext);
        if (this.listeningState != null) {
            this.listeningState.onExitScreen();
        }
    }

    /**
     * Only records the mode that onMeasure() and touchActionMove() read; the view hierarchy is not
     * changed here.
     */
    public void setScreenNormal() {
        this.screen = SCREEN_NORMAL;
        Log_e4a.d("内核_切屏流程","setScreenNormal()视图归位,堆栈地址:"+hashCode());
    }

    public void setScreenFullscreen() {
        this.screen = SCREEN_FULLSCREEN;
    }

    public void setScreenTiny() {
        this.screen = SCREEN_TINY;
    }

    /**
     * The screen is marked fullscreen before the parent switches, so it stays marked even if the
     * parent call throws; in that case the listener gets onErrWarning().
     */
    public void gotoFullscreen() {
        log(52);
        try {
            Log_e4a.d(TAG,"gotoFullscreen()开始克隆浮屏窗口,克隆前堆栈地址:"+hashCode());

            gotoFullscreenTime = System.currentTimeMillis();
            this.setScreenFullscreen();//设置当前屏幕为"全屏状态"
            JZUtils.hideStatusBar(jzvdContext);/*进入全屏隐藏状态栏*/
            JZUtils.setRequestedOrientation(jzvdContext, FULLSCREEN_ORIENTATION, CURRENT_JZVD);//设置屏幕方向
            JZUtils.hideSystemUI(jzvdContext);
            //由父布局切换到全屏
            ((MyLinearLayout) this.getParent()).gotoFullscreen();
            if (listeningState != null) {
                listeningState.onFullScreen();
            }
        }catch (Exception e){
            e.printStackTrace();
            Log_e4a.d("播放器发生异常:","无法正常播放视频");
            if (listeningState!=null)listeningState.onErrWarning();
        }
    }

    /**
     * Forwards track information to listeningState.
     */
    public void onTrackInfo(Object trackInfo,Class<?> trackInfoClass) {//外部要求调用监听一次
        log(53);
        listeningState.onTrackInfo(trackInfo,trackInfoClass);
    }

    /**
     * The body is empty, and clickStart() returns right after calling it, so in this class a
     * network URL off Wi-Fi is not started while WIFI_TIP_DIALOG_SHOWED is false.
     */
    public void showWifiDialog() {
        log(55);
    }

    /**
     * The dialog methods below have empty bodies, so gestures change volume, brightness and
     * position with nothing shown.
     */
    public void showVolumeDialog(float deltaY, int volumePercent) {
        log(58);
    }

    public void dismissVolumeDialog() {
        log(59);
    }

    public void showBrightnessDialog(int brightnessPercent) {
        log(60);
    }

    public void dismissBrightnessDialog() {//取消亮度对话框
        log(61);
    }

    public void showProgressDialog(float deltaX, String seekTime, long seekTimePosition, String totalTime, long totalTimeDuration) {
    }

    public void dismissProgressDialog() {
        log(63);
    }

    /**
     * Falls back to jzvdContext when it has no application context, and returns null only when
     * jzvdContext is null.
     */
    public Context getApplicationContext() {
        Context context = this.jzvdContext;
        if (null != context) {
            Context applicationContext = context.getApplicationContext();
            if (null != applicationContext) {
                context = applicationContext;
            }
        }
        return context;
    }

    private static void log(int number) {
    }

    /**
     * Runs on the Timer thread and posts its work to the UI thread. The loading views are hidden
     * only once the position moves forward. Until then netSeep_content takes netSeepShow as its
     * visibility: VISIBLE after startProgressTimer(), GONE after an error or completion.
     */
    public class ProgressTimerTask extends TimerTask {//定时器更新播放进度
        @Override
        public void run() {
            // The state is checked on the Timer thread; the views are touched only inside the
            // Runnable posted to the UI thread.
            if (state == STATE_PLAYING || state == STATE_PAUSE || state == STATE_PREPARING_PLAYING) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            long position = getCurrentPositionWhenPlaying();
                            if (position > currentPosition) {
                                netSeep_content.setVisibility(GONE);
                                ((JzvdStd) Jzvd.this).loadingProgressBar.setVisibility(GONE);
                            } else {
                                netSeep_content.setVisibility(netSeepShow);
                            }
                            currentPosition = position;
                            long duration = getDuration();
                            // A duration of 0 divides by 1 instead; 30000 of 120000 gives 25.
                            int progress = (int) (position * 100 / (duration == 0 ? 1 : duration));
                            onProgress(progress, position, duration);//存放进度
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

        }
    }
}
