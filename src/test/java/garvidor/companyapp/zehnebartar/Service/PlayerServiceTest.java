/*
 * Runs PlayerService under Robolectric as Android would: one service created in setUp, then
 * numbered start intents, one after another. Tests seed rows with addRow, addFile and addFavourite
 * and send actions through deliver. They advance the main looper with idle so that the shadow
 * player's completion and the progress timer run. Results are read from the service's fields, the
 * last foreground notification, and the local broadcasts collected in broadcasts. setUp must run
 * first, because the service must exist before addRow writes into the voice folder, and the tables
 * must exist before the raw inserts.
 */
package garvidor.companyapp.zehnebartar.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import garvidor.companyapp.zehnebartar.Base_Partion.PlayFile.Act_PlayFile;
import garvidor.companyapp.zehnebartar.Component.Global;
import garvidor.companyapp.zehnebartar.Data.DbAdapter;
import garvidor.companyapp.zehnebartar.Data.Par_Music;
import garvidor.companyapp.zehnebartar.R;

/**
 * Runs PlayerService as Android does: one service, created once, then one start
 * intent after another, on rows of the app's database, preferences and files in the voice folder.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    /**
     * Each action name a test passes to action() is appended to this prefix, so "pause" becomes
     * the prefix followed by "pause".
     */
    private static final String ACTION = "garvidor.company.zehnebartar.component.action.";
    /**
     * The length in milliseconds that every on-disk file reports to the shadow player. The
     * end-of-file tests idle for DURATION + 100 so that playback passes the end.
     */
    private static final int DURATION = 10000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects every local broadcast of the four registered actions in arrival order; tests clear
     * it before counting a window.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<PlayerService> controller;
    private PlayerService service;
    /**
     * Incremented before each delivery, so every start command gets a new id, as the system gives
     * it.
     */
    private int startId;

    @Before
    public void setUp() {
        // create() runs only here; each test afterwards sends only start commands to this one
        // instance.
        controller = Robolectric.buildService(PlayerService.class).create();
        service = controller.get();
        // Opening once makes SQLiteOpenHelper run onCreate, which creates the download and
        // favorite tables. Without it, insertOrThrow in addRow would fail with no such table.
        DbAdapter dbAdapter = new DbAdapter(app);
        dbAdapter.open();
        dbAdapter.close();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"player_string", "state_string", "pause_string", "delete_string"}) {
            filter.addAction(action);
        }
        // LocalBroadcastManager delivers through a handler on the main looper, so a broadcast
        // reaches this receiver only when that looper runs.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Inserts one download row with the name "File <id>" and the token "token-<id>". When onDisk
     * is set, it also creates an empty file at the hashed path and registers it with
     * ShadowMediaPlayer, with length DURATION and a preparation delay of 0. The shadow player
     * accepts a data source only if it is registered, and it reads nothing from the file's bytes.
     */
    private void addRow(String id, String course, int sort, boolean onDisk) throws IOException {
        ContentValues row = new ContentValues();
        row.put("id", id);
        row.put("name", "File " + id);
        row.put("token", "token-" + id);
        row.put("sort", sort);
        row.put("id_course", course);
        // id is the primary key, so adding the same id twice throws here.
        try (SQLiteDatabase db = app.openOrCreateDatabase("zehnebartar.db", 0, null)) {
            db.insertOrThrow("download", null, row);
        }
        if (onDisk) {
            // The name is the MD5 of the token, which matches how the service is expected to
            // locate the file. mkdirs covers the first file in a fresh folder.
            File voice = new File(Global.GET_DIRECTORY_FILE_VOICE, Global.namefileEncrtput("token-" + id));
            voice.getParentFile().mkdirs();
            new FileOutputStream(voice).close();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
    }

    /**
     * Shortcut for the usual case, a row whose audio file exists.
     */
    private void addFile(String id, String course, int sort) throws IOException {
        addRow(id, course, sort, true);
    }

    /**
     * Also stores the user as the current uuid. commit() writes synchronously, so the service sees
     * the value on its next read. The favorite table's key is the pair of uuid_user and id_file,
     * so each pair can be added once.
     */
    private void addFavourite(String user, String id) {
        preferences().edit().putString("uuid", user).commit();
        ContentValues row = new ContentValues();
        row.put("uuid_user", user);
        row.put("id_file", id);
        try (SQLiteDatabase db = app.openOrCreateDatabase("zehnebartar.db", 0, null)) {
            db.insertOrThrow("favorite", null, row);
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE, giving the same store that ClsSharedPreference opens.
     */
    private SharedPreferences preferences() {
        return app.getSharedPreferences("zehnebartar", 0);
    }

    private Intent action(String name) {
        return new Intent(app, PlayerService.class).setAction(ACTION + name);
    }

    /**
     * Hands the intent to the already created service as a start command with flags 0 and the next
     * start id.
     */
    private void deliver(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * The plainest start: it names a file and gives no course, time or mode.
     */
    private void play(String id) {
        deliver(action("startservicep").putExtra("idfile", id));
    }

    /**
     * Moves the main looper's clock forward by ms and runs whatever falls due: progress ticks, the
     * shadow player's completion, and queued broadcasts.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Fails unless the current player is playing, then returns the id of the loaded file. It
     * throws if mPlayer or item_player_current is null.
     */
    private String playing() {
        assertTrue(service.mPlayer.isPlaying());
        return service.item_player_current.getId();
    }

    /**
     * Keeps the arrival order, so the last match is the newest broadcast.
     */
    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Reads the newest broadcast's Par_Music; it throws IndexOutOfBounds when no broadcast of that
     * action arrived.
     */
    private Par_Music lastMusic(String action) {
        List<Intent> found = sent(action);
        return (Par_Music) found.get(found.size() - 1).getSerializableExtra("musicpl");
    }

    /**
     * Inflates the notification's RemoteViews into a throwaway parent, so its text, images and
     * click handlers can be inspected.
     */
    private View notificationView() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    /**
     * Returns the drawable resource that the play button was built from, which tells the pause
     * icon (playing) from the play icon (paused).
     */
    private int playButtonIcon() {
        ImageView button = notificationView().findViewById(R.id.status_bar_play);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void start_playsFile_postsNotification_andReportsTenTimesASecond() throws IOException {
        addFile("f1", "c1", 1);
        deliver(action("startservicep").putExtra("idfile", "f1").putExtra("train_img", "t.png")
                .putExtra("first_play", true).putExtra("time_file", "4000"));

        assertEquals("f1", playing());
        // The foreground notification's id is 101.
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("File f1", ((TextView) notificationView().findViewById(R.id.status_bar_artist_name)).getText().toString());
        assertEquals(R.drawable.ic_pause_bar, playButtonIcon());

        broadcasts.clear();
        idle(1000);
        int updates = sent("player_string").size();
        assertTrue("updates in one second: " + updates, updates >= 9 && updates <= 11);
        Par_Music music = lastMusic("player_string");
        assertEquals("f1", music.getFile_id());
        assertEquals("File f1", music.getFile_name());
        assertEquals("t.png", music.getTrain_img());
        assertEquals(DURATION, music.getTotalTime(), 0);
        assertTrue(music.getProgress() >= 4900);
    }

    @Test
    public void start_withCourseOnly_playsCoursesFirstBySortNumber() throws IOException {
        addFile("f10", "c1", 10);
        addFile("f9", "c1", 9);
        play("f10");
        MediaPlayer old = service.mPlayer;

        deliver(action("startservicep").putExtra("course_uuid", "c1"));
        assertEquals("f9", playing());
        // END means release() was called on the player that was replaced.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
    }

    @Test
    public void playAndPause_toggle() throws IOException {
        addFile("f1", "c1", 1);
        play("f1");

        deliver(action("pause"));
        assertFalse(service.mPlayer.isPlaying());
        assertEquals(1, sent("pause_string").size());
        assertEquals(R.drawable.ic_play_bar, playButtonIcon());
        broadcasts.clear();
        idle(500);
        assertTrue(sent("player_string").isEmpty());
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        // A ringing call while paused must not start playback.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(service.mPlayer.isPlaying());
        PhoneStateListener listener = shadowOf(phone).getListener();

        deliver(action("play"));
        assertEquals("f1", playing());
        idle(500);
        assertFalse(sent("player_string").isEmpty());
        deliver(action("pause"));
        // The same listener object after another pause means the phone listener was not registered
        // a second time.
        assertSame(listener, shadowOf(phone).getListener());
    }

    @Test
    public void pauseChannel_onlyPauses() throws IOException {
        addFile("f1", "c1", 1);
        play("f1");

        deliver(action("pause_channel"));
        assertFalse(service.mPlayer.isPlaying());
        deliver(action("pause_channel"));
        assertFalse(service.mPlayer.isPlaying());
        assertEquals(1, sent("pause_string").size());
    }

    @Test
    public void next_playsNextBySortNumber_thenWrapsToCoursesFirst() throws IOException {
        addFile("f9", "c1", 9);
        addFile("f10", "c1", 10);
        play("f9");

        deliver(action("next").putExtra("course_uuid", "c1"));
        assertEquals("f10", playing());
        broadcasts.clear();
        idle(1000);
        // At most 11 ticks in a second shows that one progress timer runs after the switch; a
        // second timer would roughly double the count.
        assertTrue(sent("player_string").size() <= 11);

        deliver(action("next").putExtra("course_uuid", "c1"));
        assertEquals("f9", playing());
    }

    @Test
    public void prev_playsFileBefore_andStaysAtCoursesFirst() throws IOException {
        addFile("f1", "c1", 1);
        addFile("f2", "c1", 2);
        play("f2");

        deliver(action("prev"));
        assertEquals("f1", playing());
        deliver(action("prev"));
        assertEquals("f1", playing());
    }

    @Test
    public void nextAndPrev_inFavourites_playTheNamedFavourite() throws IOException {
        addFile("f1", "c1", 1);
        addFile("f2", "c2", 1);
        addFavourite("user", "f1");
        addFavourite("user", "f2");
        deliver(action("startservicep").putExtra("type_player", "favfile").putExtra("idfile", "f1"));
        assertEquals("f1", playing());

        deliver(action("next").putExtra("type_player", "favfile").putExtra("idfile", "f2"));
        assertEquals("f2", playing());
        deliver(action("prev").putExtra("type_player", "favfile").putExtra("idfile", "f1"));
        assertEquals("f1", playing());
    }

    @Test
    public void init_loadsNamedFileAtTime_andWithoutIdChangesNothing() throws IOException {
        addFile("f1", "c1", 1);
        addFile("f2", "c1", 2);
        play("f1");

        deliver(action("init").putExtra("idfile", "f2").putExtra("first_play", true).putExtra("time_file", "3000"));
        assertEquals("f2", playing());
        assertEquals(3000, service.mPlayer.getCurrentPosition());

        Object player = service.mPlayer;
        deliver(action("init"));
        assertSame(player, service.mPlayer);
        assertEquals("f2", playing());
    }

    @Test
    public void seek_movesThePlayer() throws IOException {
        addFile("f1", "c1", 1);
        play("f1");

        deliver(action("seek").putExtra("seekchane", 6000));
        assertEquals(6000, service.mPlayer.getCurrentPosition());
    }

    @Test
    public void status_sendsOneSnapshot() throws IOException {
        addFile("f1", "c1", 1);
        play("f1");

        deliver(action("statusid"));
        assertEquals(1, sent("state_string").size());
        assertEquals("f1", lastMusic("state_string").getFile_id());
    }

    @Test
    public void checkPlay_stopsOnlyForTheLoadedFile() throws IOException {
        addFile("f1", "c1", 1);
        play("f1");

        deliver(action("checkplay").putExtra("idfile", "f2"));
        assertFalse(shadowOf(service).isStoppedBySelf());
        deliver(action("checkplay").putExtra("idfile", "f1"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stop_pausesListeners_leavesForeground_andClosesTheScreen() throws IOException {
        addFile("f1", "c1", 1);
        play("f1");
        // setup() runs onCreate, so Act_PlayFile.act_playFile points at this screen when the stop
        // arrives.
        ActivityController<Act_PlayFile> screen = Robolectric.buildActivity(Act_PlayFile.class).setup();

        deliver(action("stopservicep"));
        assertEquals(1, sent("pause_string").size());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void endOfFile_playsNext_repeatsOne_orStops() throws IOException {
        addFile("f1", "c1", 1);
        addFile("f2", "c1", 2);
        play("f1");

        idle(DURATION + 100);
        assertEquals("f2", playing());

        preferences().edit().putBoolean("repeat_one", true).commit();
        idle(DURATION + 100);
        assertEquals("f2", playing());

        // repeat_one is still true here, yet with repeat_off also set, the end of the file stops
        // the service and closes the screen.
        preferences().edit().putBoolean("repeat_off", true).commit();
        ActivityController<Act_PlayFile> screen = Robolectric.buildActivity(Act_PlayFile.class).setup();
        idle(DURATION + 100);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(screen.get().isFinishing());
        assertTrue(preferences().getBoolean("repeat_all", false));
        // The default of true means this passes only if repeat_off was written back as false, not
        // merely left unset.
        assertFalse(preferences().getBoolean("repeat_off", true));
    }

    @Test
    public void endOfFile_wrapsToCoursesFirst_andFavouritesReplay() throws IOException {
        addFile("f1", "c1", 1);
        addFile("f2", "c1", 2);
        addFavourite("user", "f1");
        // play() sends no course, so the stored id_class_current is the only source for the course
        // to wrap within.
        preferences().edit().putString("id_class_current", "c1").commit();
        play("f2");
        idle(DURATION + 100);
        assertEquals("f1", playing());

        deliver(action("startservicep").putExtra("type_player", "favfile").putExtra("idfile", "f1"));
        idle(DURATION + 100);
        assertEquals("f1", playing());
    }

    @Test
    public void missingAudioFile_deletesTheRow_andBuildsNoPlayer() throws IOException {
        addRow("gone", "c1", 1, false);

        play("gone");
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Sends a focus loss while no player exists; the test fails if the focus listener throws.
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertNull(service.mPlayer);
        assertEquals(1, sent("delete_string").size());
        DbAdapter dbAdapter = new DbAdapter(app);
        dbAdapter.open();
        assertNull(dbAdapter.SELECT_ITEM_DOWNLOAD("gone"));
        dbAdapter.close();
    }

    @Test
    public void audioFocus_lossPauses_gainResumes_duckHalvesVolume() throws IOException {
        addFile("f1", "c1", 1);
        play("f1");
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // Runs queued main-looper work, so the pause broadcast reaches the receiver before it is
        // counted.
        idle(0);
        assertFalse(service.mPlayer.isPlaying());
        assertEquals(1, sent("pause_string").size());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("f1", playing());

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.mPlayer.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("f1", playing());

        // Starting from 8 makes the duck's one-step drop visible as 7.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.5f, shadowOf(service.mPlayer).getLeftVolume(), 0);
        assertEquals(7, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(8, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(1f, shadowOf(service.mPlayer).getLeftVolume(), 0);

        // After a lasting loss, play asks for focus again and the progress updates run again.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // A new request object after play means the service asked for audio focus again instead of
        // relying on the earlier grant.
        Object request = shadowOf(audioManager).getLastAudioFocusRequest();
        deliver(action("play"));
        assertNotSame(request, shadowOf(audioManager).getLastAudioFocusRequest());
        broadcasts.clear();
        idle(500);
        assertTrue(sent("player_string").size() > 1);
    }

    @Test
    public void notification_opensThePlayerScreen_andItsButtonsDriveTheService() throws Exception {
        addFile("f1", "c1", 1);
        addFile("f2", "c1", 2);
        preferences().edit().putString("id_class_current", "c1").commit();
        play("f1");
        Notification notification = shadowOf(service).getLastForegroundNotification();

        // Sending the PendingIntent makes Robolectric record the activity start, which is then
        // read back.
        notification.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Act_PlayFile.class.getName(), open.getComponent().getClassName());
        // Building the screen from the recorded intent sets act_playFile, which the collapse
        // button later finishes.
        Robolectric.buildActivity(Act_PlayFile.class, open).setup();
        assertNotNull(Act_PlayFile.act_playFile);

        clickAndDeliver(R.id.status_bar_next);
        assertEquals("f2", playing());
        clickAndDeliver(R.id.status_bar_next);
        assertEquals("f1", playing());
        clickAndDeliver(R.id.status_bar_prev);
        assertEquals("f1", playing());
        clickAndDeliver(R.id.status_bar_play);
        assertFalse(service.mPlayer.isPlaying());
        clickAndDeliver(R.id.status_bar_collapse);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(Act_PlayFile.act_playFile.isFinishing());
    }

    /**
     * Clicking a view in the inflated notification fires its PendingIntent, which Robolectric
     * records as a started service but does not run. deliver then passes that recorded intent to
     * the service.
     */
    private void clickAndDeliver(int button) {
        notificationView().findViewById(button).performClick();
        deliver(shadowOf(app).getNextStartedService());
    }
}
