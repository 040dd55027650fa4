/*
 * Plays downloaded voice files as a started Android service that is driven entirely by intent
 * actions arriving in onStartCommand. The actions that change track (startservicep, prev, next,
 * init) pick the current item from the local database through DbAdapter and release the old
 * MediaPlayer. initPlayFile then builds a new player from the file in the voice directory, whose
 * name comes from the item's token. startPlayStopFile toggles between pause and play, and while
 * playing, updateSeekBarTime broadcasts the position through LocalBroadcastManager every 100 ms. A
 * foreground notification with previous, play, next and close buttons is rebuilt after each state
 * change, and audio focus and call state pause or resume the player.
 */
package garvidor.companyapp.zehnebartar.Service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

import garvidor.companyapp.zehnebartar.BaseModel.Obj_File;
import garvidor.companyapp.zehnebartar.Base_Partion.PlayFile.Act_PlayFile;
import garvidor.companyapp.zehnebartar.Component.ClsSharedPreference;
import garvidor.companyapp.zehnebartar.Component.Global;
import garvidor.companyapp.zehnebartar.Component.UtilesPlayer;
import garvidor.companyapp.zehnebartar.Data.DbAdapter;
import garvidor.companyapp.zehnebartar.Data.Par_Music;
import garvidor.companyapp.zehnebartar.R;

/**
 * Implements the focus listener itself so that the requestAudioFocus calls can pass this as the
 * callback, and abandonAudioFocus in onDestroy and on focus loss names the same object.
 */
public class PlayerService extends Service implements AudioManager.OnAudioFocusChangeListener {
    /**
     * The one active player. It is null before the first initPlayFile, after a track change or a
     * completion releases it, and after onDestroy. The pause_channel and statusid branches,
     * getDetailforSerMusic and notification building read it without a null check, so they need a
     * file to be loaded first.
     */
    public MediaPlayer mPlayer;
    /**
     * Duration of the current file in milliseconds. It is read once right after the player is
     * created and sent unchanged in every progress broadcast.
     */
    public double finalTime = 0.0 ;
    /**
     * Last playback position read, in milliseconds. getDetailforSerMusic and each
     * updateSeekBarTime tick refresh it just before broadcasting it.
     */
    public double timeElapsed = 0.0 ;
    /**
     * Created with no looper argument, so it binds to the looper of the thread that constructs the
     * service, and the progress runnable runs on that thread.
     */
    public Handler durationHandler = new Handler();
    /**
     * Source of the repeat-mode flags, the stored course id used as a fallback, and the uuid that
     * keys favourite lookups.
     */
    public ClsSharedPreference sharedPreference;
    /**
     * The stream volume saved when ducking lowers it, restored at the next gain; -1 while not ducked.
     */
    public int media_current_volume = -1;
    /**
     * Course id that getPlayeFile uses, and that getNextFile falls back to at the end of the list.
     * onCreate clears it, and a next action or a completion refills it from preferences when the
     * intent carried none.
     */
    public String class_id_intent;
    /**
     * Used to request and abandon focus and to lower and restore the music stream volume while
     * ducking.
     */
    public AudioManager mAudioManager;
    /**
     * Cleared when focus loss pauses playback and set again when focus gain or a play resumes it.
     */
    public boolean playbackActive = true;
    /**
     * Last built foreground notification. showNotification replaces it on each call and reposts it
     * under the same id, 101.
     */
    public Notification notification;
    /**
     * Set only from a startservicep intent and copied into every broadcast snapshot; other actions
     * leave the previous values in place.
     */
    public String train_img,course_img;
    /**
     * Database row for the file now loaded. getNextFile, getPreviousFile and getCurrentFile read
     * its id, sort and course, so moving through the list needs an item to be loaded already.
     */
    public Obj_File item_player_current;
    /**
     * Recreated on every onStartCommand. Each lookup below wraps its single query in open and
     * close.
     */
    public DbAdapter dbInst;
    /**
     * A non-null type_player routes every lookup through the favourites table instead of the
     * course downloads. timeFile is a start position in milliseconds, held as a string.
     */
    public String type_player,timeFile;
    /**
     * File id from the last prev or next intent. Below O the notification's open intent carries it
     * when type_player is set.
     */
    public String id_file;
    /**
     * The seek to timeFile happens only while this is true. The start that applies it clears the
     * flag, so later resumes continue from the pause point.
     */
    public boolean firstPlay = true;
    /**
     * The call-state listener that the first pause registers; onDestroy unregisters it.
     */
    public PhoneStateListener callStateListener;



    /**
     * Builds the API 26+ foreground notification on the given channel. The collapsed and expanded
     * views get the same four button PendingIntents, each an explicit intent to this service with
     * its own action, so a tap arrives in onStartCommand. All four share request code 0 but differ
     * in action, which keeps them as separate PendingIntents. The play button shows the pause icon
     * while the player is playing and the play icon otherwise.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void postNotification(String channelId) {
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.status_bar);
        RemoteViews expandedView = new RemoteViews(getPackageName(), R.layout.status_bar_expanded);

        contentView.setImageViewBitmap(R.id.status_bar_album_art, UtilesPlayer.getDefaultAlbumArt(this));
        expandedView.setImageViewBitmap(R.id.status_bar_album_art, UtilesPlayer.getDefaultAlbumArt(this));
        Intent notificationIntent = new Intent(this, Act_PlayFile.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // A tap on the notification body opens Act_PlayFile in a new, cleared task. Unlike the
        // pre-O branch, no favourite extras are added here.
        PendingIntent pendingIntentn = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Intent previousIntent = new Intent(this, PlayerService.class);
        previousIntent.setAction("garvidor.company.zehnebartar.component.action.prev");
        PendingIntent ppreviousIntent = PendingIntent.getService(this, 0,
                previousIntent, 0);

        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction("garvidor.company.zehnebartar.component.action.play");
        PendingIntent pplayIntent = PendingIntent.getService(this, 0,
                playIntent, 0);

        Intent nextIntent = new Intent(this, PlayerService.class);
        nextIntent.setAction("garvidor.company.zehnebartar.component.action.next");
        PendingIntent pnextIntent = PendingIntent.getService(this, 0,
                nextIntent, 0);

        Intent closeIntent = new Intent(this, PlayerService.class);
        closeIntent.setAction("garvidor.company.zehnebartar.component.action.stopservicep");
        PendingIntent pcloseIntent = PendingIntent.getService(this, 0,
                closeIntent, 0);

        contentView.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);
        expandedView.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);
        contentView.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);
        expandedView.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);
        contentView.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);
        expandedView.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);
        contentView.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);
        expandedView.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);

        int drawableResource;
        // This is called right after a pause or a start, so the icon matches the state that was
        // just set.
        if (mPlayer.isPlaying()) {
            drawableResource = R.drawable.ic_pause_bar;
        } else {
            drawableResource = R.drawable.ic_play_bar;
        }
        contentView.setImageViewResource(R.id.status_bar_play, drawableResource);
        expandedView.setImageViewResource(R.id.status_bar_play, drawableResource);

        contentView.setTextViewText(R.id.status_bar_artist_name, item_player_current.getName());
        expandedView.setTextViewText(R.id.status_bar_artist_name, item_player_current.getName());

        // Global.context is the application context set in onCreate. The builder supplies only the
        // channel and the big view; the fields assigned after build set the content view, flags,
        // small icon and tap target.
        notification = new Notification.Builder(Global.context,channelId)
                .setCustomBigContentView(expandedView)
                .build();
        notification.contentView = contentView;
        notification.bigContentView = expandedView;
        // Plain assignment replaces all earlier flags, leaving only the ongoing flag, so the user
        // cannot swipe the notification away.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.icon = R.drawable.ic_music_noti;
        notification.contentIntent = pendingIntentn;

        // Every call reposts under the same id, so the icon and file name update in place instead
        // of stacking new notifications.
        startForeground(101, notification);
    }

    /**
     * Notifications on Android O and later need a channel, so that path creates one and delegates;
     * older versions build the same layout inline.
     */
    private void showNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "4";
            String channelName = "my_chanel";


            // Creating a channel whose id already exists does not add a second one, so calling
            // this on every refresh keeps a single channel.
            createNotificationChannel(NOTIFICATION_CHANNEL_ID,channelName);
            postNotification(NOTIFICATION_CHANNEL_ID);

        }else {



            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.status_bar);
            RemoteViews expandedView = new RemoteViews(getPackageName(), R.layout.status_bar_expanded);


            contentView.setImageViewBitmap(R.id.status_bar_album_art, UtilesPlayer.getDefaultAlbumArt(this));
            expandedView.setImageViewBitmap(R.id.status_bar_album_art, UtilesPlayer.getDefaultAlbumArt(this));
            Intent notificationIntent = new Intent(this, Act_PlayFile.class);
            // In favourites mode the tap intent carries the file id and a favourites type so the
            // activity receives which favourite was playing.
            if (type_player != null) {
                notificationIntent.putExtra("id_file_fav", id_file);
                notificationIntent.putExtra("type_player", "favfile");
                notificationIntent.putExtra("type_play_img", "all");

            }
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntentn = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            Intent previousIntent = new Intent(this, PlayerService.class);
            previousIntent.setAction("garvidor.company.zehnebartar.component.action.prev");
            PendingIntent ppreviousIntent = PendingIntent.getService(this, 0,
                    previousIntent, 0);

            Intent playIntent = new Intent(this, PlayerService.class);
            playIntent.setAction("garvidor.company.zehnebartar.component.action.play");
            PendingIntent pplayIntent = PendingIntent.getService(this, 0,
                    playIntent, 0);

            Intent nextIntent = new Intent(this, PlayerService.class);
            nextIntent.setAction("garvidor.company.zehnebartar.component.action.next");
            PendingIntent pnextIntent = PendingIntent.getService(this, 0,
                    nextIntent, 0);

            Intent closeIntent = new Intent(this, PlayerService.class);
            closeIntent.setAction("garvidor.company.zehnebartar.component.action.stopservicep");
            PendingIntent pcloseIntent = PendingIntent.getService(this, 0,
                    closeIntent, 0);

            contentView.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);
            expandedView.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);
            contentView.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);
            expandedView.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);
            contentView.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);
            expandedView.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);
            contentView.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);
            expandedView.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);

            int drawableResource;
            if (mPlayer.isPlaying()) {
                drawableResource = R.drawable.ic_pause_bar;
            } else {
                drawableResource = R.drawable.ic_play_bar;
            }
            contentView.setImageViewResource(R.id.status_bar_play, drawableResource);
            expandedView.setImageViewResource(R.id.status_bar_play, drawableResource);

            contentView.setTextViewText(R.id.status_bar_artist_name, item_player_current.getName());
            expandedView.setTextViewText(R.id.status_bar_artist_name, item_player_current.getName());


            // Channels do not exist before O, so the channel id is null and the priority is set on
            // the notification itself.
            notification = new NotificationCompat.Builder(this, null)
                    .setCustomBigContentView(expandedView)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .build();
            notification.contentView = contentView;
            notification.bigContentView = expandedView;
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            notification.icon = R.drawable.ic_music_noti;
            notification.contentIntent = pendingIntentn;

            startForeground(101, notification);
        }

    }

    /**
     * IMPORTANCE_LOW posts without sound, so the frequent reposts during playback stay silent.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel(String channelId, String channelName) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        chan.enableLights(true);
        chan.setLightColor(Color.RED);
        notificationManager.createNotificationChannel(chan);
    }

    /**
     * Binding is not supported. Clients control the service only through started intents and learn
     * its state from local broadcasts.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Sets shared globals, including the voice directory that every file path depends on, and
     * requests music focus once, before any player exists.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Global.context = getApplicationContext();
        // initPlayFile and startPlayStopFile build paths from this. onCreate always runs before
        // the first onStartCommand, so the path is set in time.
        Global.GET_DIRECTORY_FILE_VOICE = getFilesDir() + "/voice";
        sharedPreference = new ClsSharedPreference(this);
        class_id_intent = null;


        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Focus can change before a player exists; onAudioFocusChange returns early until
        // initPlayFile has created one.
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        if (mPlayer != null) {

            final PhoneStateListener phoneListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    if (state == TelephonyManager.CALL_STATE_RINGING) {
                        //Incoming call: Pause music
                        mPlayer.pause();
                    } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                        //Not in call: Play music
                        mPlayer.start();
                    } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                        //A call is dialing, active or on hold
                        mPlayer.getCurrentPosition();
                    }
                    super.onCallStateChanged(state, incomingNumber);
                }
            };
            TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (mgr != null) {
                mgr.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }


    /**
     * Dispatches on the action string, so the intent and its action must be non-null. The
     * track-changing branches (startservicep, prev, next, init with an id or favourites) fall
     * through to initPlayFile; every other branch returns early. All of them return
     * START_REDELIVER_INTENT, so if the process is killed, the system restarts the service with
     * the last intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A fresh adapter per command; each lookup opens and closes it.
        dbInst = new DbAdapter(this);
        if (intent.getAction().equals("garvidor.company.zehnebartar.component.action.startservicep")) {
            String idfile = intent.getStringExtra("idfile");
            class_id_intent = intent.getStringExtra("course_uuid");
            course_img = intent.getStringExtra("course_img");
            train_img = intent.getStringExtra("train_img");
            type_player = intent.getStringExtra("type_player");
            // Defaults to false, so without this extra the timeFile position is never applied.
            firstPlay = intent.getBooleanExtra("first_play",false);
            timeFile = intent.getStringExtra("time_file");
            // Order of choice: favourites when type_player is set, then the download with the
            // given id, otherwise the file the database returns for the course in class_id_intent.
            if (type_player != null) {
                getDoPlayeFilefav(idfile);
            } else if (idfile != null) {
                getDoPlayeFile(idfile);
            } else {
                getPlayeFile();
            }
            // A start while another file plays stops and releases the old player before
            // initPlayFile below builds the new one.
            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                }
                mPlayer.release();
                mPlayer = null;
            }

        } else if (intent.getAction().equals("garvidor.company.zehnebartar.component.action.prev")) {
            // The notification's buttons send no extras. A prev tap therefore sets all three
            // fields to null, and the move follows the current item's sort order through
            // getPreviousFile.
            class_id_intent = intent.getStringExtra("course_uuid");
            type_player = intent.getStringExtra("type_player");
            id_file = intent.getStringExtra("idfile");
            if (type_player != null) {
                // Favourites have no previous-in-list step; the favourite named by the intent's id
                // is looked up instead.
                getDoPlayeFilefav(id_file);
            } else {
                getPreviousFile();
            }
            // The next item is chosen before the old player is stopped. The old player is stopped
            // if it plays, then released and dropped; initPlayFile below assigns a new one.
            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                }
                mPlayer.release();
                mPlayer = null;
            }
        } else if (intent.getAction().equals("garvidor.company.zehnebartar.component.action.play") || intent.getAction().equals("garvidor.company.zehnebartar.component.action.pause")) {
            // Both actions call the same toggle, which pauses when playing and starts otherwise,
            // so the notification's single button serves both.
            startPlayStopFile();
            return START_REDELIVER_INTENT;
        } else if (intent.getAction().equals("garvidor.company.zehnebartar.component.action.pause_channel")) {
            // Pause only: unlike play it never starts, so a pause_channel while already paused
            // does nothing. The player must exist.
            if (mPlayer.isPlaying()) {
                Global.isplaying = false;
                mPlayer.pause();
                // Stopping the loop here ends the position broadcasts while paused; a later start
                // posts it again.
                durationHandler.removeCallbacks(updateSeekBarTime);
                sendPauseIntent();
                showNotification();

            }
            return START_REDELIVER_INTENT;

        } else if (intent.getAction().equals("garvidor.company.zehnebartar.component.action.next")) {
            class_id_intent = intent.getStringExtra("course_uuid");
            type_player = intent.getStringExtra("type_player");
            id_file = intent.getStringExtra("idfile");

            // A next tap from the notification carries no course id, so the stored one becomes the
            // fallback for getNextFile's end-of-list case.
            if (class_id_intent == null) {
                class_id_intent = sharedPreference.getIdClassCurrent();
            }
            if (type_player != null) {
                getDoPlayeFilefav(id_file);
            } else {
                getNextFile();
            }

            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                }
                mPlayer.release();
                mPlayer = null;
            }
        } else if (intent.getAction().equals("garvidor.company.zehnebartar.component.action.init")) {
            String idfile = intent.getStringExtra("idfile");
            class_id_intent = intent.getStringExtra("course_uuid");
            type_player = intent.getStringExtra("type_player");
            timeFile = intent.getStringExtra("time_file");
            firstPlay = intent.getBooleanExtra("first_play",false);

            // init loads and replaces the player like startservicep. With neither an id nor
            // favourites mode it returns before touching the current player.
            if (type_player != null) {
                getDoPlayeFilefav(idfile);
                if (mPlayer != null) {
                    if (mPlayer.isPlaying()) {
                        mPlayer.stop();
                    }
                    mPlayer.release();
                    mPlayer = null;
                }
            } else if (idfile != null) {
                getDoPlayeFile(idfile);
                if (mPlayer != null) {
                    if (mPlayer.isPlaying()) {
                        mPlayer.stop();
                    }
                    mPlayer.release();
                    mPlayer = null;
                }
            } else {
                return START_REDELIVER_INTENT;
            }

        } else if (intent.getAction().equals("garvidor.company.zehnebartar.component.action.checkplay")) {
            String idFile = intent.getStringExtra("idfile");
            class_id_intent = intent.getStringExtra("course_uuid");
            // Stops the service only when the given id is the file loaded now. When idFile is
            // non-null, an item must be loaded, or getId is called on null.
            if (idFile != null && idFile.equals(item_player_current.getId())) {
                durationHandler.removeCallbacks(updateSeekBarTime);
                // Passing true also removes the notification. onDestroy, which follows stopSelf,
                // releases the player and focus.
                stopForeground(true);
                stopSelf();
            }
            return START_REDELIVER_INTENT;
        } else if (intent.getAction().equals("garvidor.company.zehnebartar.component.action.seek")) {
            if(mPlayer!=null) {
                // The position is in milliseconds; a missing extra gives 0, the start of the file.
                int position = intent.getIntExtra("seekchane", 0);
                mPlayer.seekTo(position);
            }
            return START_REDELIVER_INTENT;
        } else if (intent.getAction().equals("garvidor.company.zehnebartar.component.action.statusid")) {
            // The snapshot reads the player and the item without checks, so a statusid request
            // needs a loaded file.
            sendStatusIntent(getDetailforSerMusic());
            return START_REDELIVER_INTENT;
        } else if (intent.getAction().equals("garvidor.company.zehnebartar.component.action.stopservicep")) {
            // Progress stops and listeners hear a pause before the service ends; the player itself
            // is released in onDestroy.
            durationHandler.removeCallbacks(updateSeekBarTime);
            sendPauseIntent();
            stopForeground(true);
            stopSelf();

            // Act_PlayFile exposes its open instance through a static field; finishing it closes
            // the player screen together with the service.
            if (Act_PlayFile.act_playFile != null) {
                Act_PlayFile.act_playFile.finish();

            }
            return START_REDELIVER_INTENT;
        } else {
            return START_REDELIVER_INTENT;
        }
        // Reached only by the track-changing branches, after each one has released the old player.
        initPlayFile();
        return START_REDELIVER_INTENT;
    }

    /**
     * Reloads the current row by its own id; repeat-one uses it to play the same file again.
     */
    private void getCurrentFile() {

        dbInst.open();
        String idfile = item_player_current.getId();
        item_player_current = dbInst.SELECT_ITEM_DOWNLOAD(idfile);
        dbInst.close();


    }

    /**
     * Fetches the row the database selects for the course in class_id_intent; used when a start
     * names no file.
     */
    private void getPlayeFile() {

        dbInst.open();
        item_player_current = dbInst.Select_Item_Play_File(class_id_intent);
        dbInst.close();
    }

    /**
     * Asks the database for the file after the current one, using its id, sort and course. When
     * none is returned, it takes the course file for class_id_intent instead of leaving the item
     * unchanged.
     */
    private void getNextFile() {

        dbInst.open();
        String next_id = dbInst.Player_NextFile(item_player_current.getId(), item_player_current.getSort(), item_player_current.getId_course());
        if (next_id != null) {
            item_player_current = dbInst.SELECT_ITEM_DOWNLOAD(next_id);
        } else {
            item_player_current = dbInst.Select_Item_Play_File(class_id_intent);
        }

        dbInst.close();


    }


    /**
     * Mirrors getNextFile. When nothing comes before the current item, it uses
     * Select_Item_Play_File_ASC with the current item's course rather than class_id_intent.
     */
    private void getPreviousFile() {

        dbInst.open();
        String previous_id = dbInst.Player_BeforeFile(item_player_current.getId(), item_player_current.getSort(), item_player_current.getId_course());
        if (previous_id != null) {
            item_player_current = dbInst.SELECT_ITEM_DOWNLOAD(previous_id);
        } else {
            item_player_current = dbInst.Select_Item_Play_File_ASC(item_player_current.getId_course());
        }

        dbInst.close();


    }


    /**
     * Loads a downloaded file by id, replacing the current item even if the query finds nothing.
     */
    private void getDoPlayeFile(String idFile) {

        dbInst.open();
        item_player_current = dbInst.SELECT_ITEM_DOWNLOAD(idFile);
        dbInst.close();

    }

    /**
     * Favourites are keyed by the uuid stored in preferences together with the file id.
     */
    private void getDoPlayeFilefav(String idFile) {

        dbInst.open();
        item_player_current = dbInst.SELECT_FavFile(sharedPreference.get_uuid(), idFile);
        dbInst.close();

    }

    /**
     * Creates the player for item_player_current only if its file exists in the voice directory.
     * Otherwise it deletes the download row and broadcasts delete_string. On success it reads the
     * duration, posts the notification and calls startPlayStopFile, which takes the start branch
     * because the new player is not yet playing.
     */
    private void initPlayFile() {

        File file_voice = new File(Global.GET_DIRECTORY_FILE_VOICE, Global.namefileEncrtput(item_player_current.getToken()));
        if (file_voice.exists()) {

            // MediaPlayer.create returns a player that is already prepared, so start can follow
            // without calling prepare; it returns null if the file cannot be opened.
            mPlayer = MediaPlayer.create(this, Uri.parse(Global.GET_DIRECTORY_FILE_VOICE + "/" + Global.namefileEncrtput(item_player_current.getToken())));
            // PARTIAL_WAKE_LOCK keeps the CPU running during playback with the screen off; it
            // needs the WAKE_LOCK permission.
            mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            // On completion the finished player is released first, so the initPlayFile call at the
            // end always starts from a null player.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                    if (mPlayer != null) {
                        if (mPlayer.isPlaying()) {
                            mPlayer.stop();
                        }
                        mPlayer.release();
                        mPlayer = null;
                    }


                    if (class_id_intent == null) {
                        class_id_intent = sharedPreference.getIdClassCurrent();
                    }


                    // repeat_off ends playback after this file, and the stored mode switches to
                    // repeat_all with the other two flags cleared. The service and the player
                    // screen then close.
                    if (sharedPreference.get_repeat_off()) {
                        sharedPreference.set_repeat_all(true);
                        sharedPreference.set_repeat_one(false);
                        sharedPreference.set_repeat_off(false);

                        durationHandler.removeCallbacks(updateSeekBarTime);

                        stopForeground(true);
                        stopSelf();
                        if (Act_PlayFile.act_playFile != null) {
                            Act_PlayFile.act_playFile.finish();
                        }

                    } else {

                        // repeat_one reloads the same item and other modes advance. In favourites
                        // mode both cases reload the same favourite, so a favourite does not move
                        // to another file here.
                        if (sharedPreference.get_repeat_one()) {

                            if (type_player == null) {
                                getCurrentFile();
                            } else {
                                getDoPlayeFilefav(item_player_current.getId());
                            }


                        } else {
                            if (type_player == null) {
                                getNextFile();
                            } else {
                                getDoPlayeFilefav(item_player_current.getId());
                            }
                        }

                        // Builds and starts the chosen file. If that file is gone from disk, its
                        // row is deleted and playback stops with no player.
                        initPlayFile();
                    }
                }
            });

            // Both values are milliseconds; the position of a fresh player is normally 0.
            finalTime = mPlayer.getDuration();
            timeElapsed = mPlayer.getCurrentPosition();

            showNotification();
            startPlayStopFile();


        }else{
            // The row points at a file that no longer exists, so it is removed and a delete_string
            // broadcast announces the change.
            dbInst.open();
            dbInst.DELETE_BYID_DOWNLOAD(item_player_current.getId());
            dbInst.close();

            Intent intent = new Intent("delete_string");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        }


    }

    /**
     * player_string carries a full snapshot of position and file details; each start and each
     * progress tick send one.
     */
    private void sendIntent(Par_Music par_music) {
        Intent intent = new Intent("player_string");
        intent.putExtra("musicpl", par_music);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Replies to a statusid request with the same snapshot, sent under its own action,
     * state_string.
     */
    private void sendStatusIntent(Par_Music par_music) {
        Intent intent = new Intent("state_string");
        intent.putExtra("musicpl", par_music);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * pause_string carries no extras; the action alone signals the pause.
     */
    private void sendPauseIntent() {
        Intent intent = new Intent("pause_string");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Toggles playback for the loaded item. If its file has left the disk, the row is deleted and
     * delete_string is broadcast. A playing player is paused, its progress updates stop, and a
     * call-state listener is registered once. Otherwise, on the first play it seeks to timeFile,
     * then takes focus, starts, and restarts the progress loop.
     */
    private void startPlayStopFile() {



        File file_voice = new File(Global.GET_DIRECTORY_FILE_VOICE, Global.namefileEncrtput(item_player_current.getToken()));
        if (file_voice.exists()) {

            if (mPlayer != null && mPlayer.isPlaying()) {


                // Global.isplaying follows the toggle: false on this pause branch and true on the
                // start branch.
                Global.isplaying = false;

                //////// Stop Player Btn
                mPlayer.pause();
                durationHandler.removeCallbacks(updateSeekBarTime);
                sendPauseIntent();
                showNotification();


                if (mPlayer != null) {
                    final PhoneStateListener phoneListener = new PhoneStateListener() {
                        @Override
                        public void onCallStateChanged(int state, String incomingNumber) {
                            if (mPlayer == null) {
                                return;
                            }
                            // Registering reports the current state (idle) at once, so idle must
                            // not start the player that the user just paused.
                            if (state == TelephonyManager.CALL_STATE_RINGING) {
                                mPlayer.pause();

                            } else if (state == TelephonyManager.CALL_STATE_IDLE) {

                                mPlayer.pause();

                            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                                //A call is dialing, active or on hold
                                mPlayer.getCurrentPosition();
                            }
                            super.onCallStateChanged(state, incomingNumber);
                        }
                    };

                    TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    // The null check limits registration to one listener per service instance,
                    // however many pauses follow.
                    if (mgr != null && callStateListener == null) {
                        callStateListener = phoneListener;
                        mgr.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
                    }
                }


            } else {
                Global.isplaying = true;
                //////// start Player Btn
                if(mPlayer==null){

                    Intent intent = new Intent(this, PlayerService.class);
                    intent.setAction("garvidor.company.zehnebartar.component.action.startservicep");
                    PendingIntent service = PendingIntent.getService(this, 0, intent, 0);

                }else{

                    // timeFile holds milliseconds as text; for example, "90000" seeks 90 seconds
                    // in. A non-numeric value makes parseInt throw NumberFormatException.
                    if (timeFile!=null && firstPlay){
                        mPlayer.seekTo(Integer.parseInt(timeFile));
                        firstPlay = false;
                    }
                    // Playing holds audio focus, asked for again after a loss gave it up, and lets
                    // the progress updates run again.
                    mAudioManager.requestAudioFocus(PlayerService.this, AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN);
                    // Set before start, because the progress loop posted below reposts itself only
                    // while this is true.
                    playbackActive = true;
                    mPlayer.start();


                    sendIntent(getDetailforSerMusic());
                    // A delay of 0 runs the updater on the next looper pass. A loop still running
                    // for the previous file (next, prev, init, end of file) is removed first, so
                    // only one update loop runs.
                    durationHandler.removeCallbacks(updateSeekBarTime);
                    durationHandler.postDelayed(updateSeekBarTime, 0);
                    showNotification();
                }

            }
        }else{
            dbInst.open();
            dbInst.DELETE_BYID_DOWNLOAD(item_player_current.getId());
            dbInst.close();

            Intent intent = new Intent("delete_string");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        }


    }

    /**
     * Builds a snapshot of the position and the file details. For example, 65,300 ms into a
     * 180,000 ms file gives progress 65300, current time 65300.0 and total time 180000.0. Both the
     * player and the item must be non-null.
     */
    private Par_Music getDetailforSerMusic() {

        timeElapsed = mPlayer.getCurrentPosition();
        Par_Music par_music = new Par_Music();
        par_music.setProgress((int) timeElapsed);
        par_music.setTotalTime(finalTime);
        par_music.setCurrentTime(timeElapsed);

        par_music.setFile_id(item_player_current.getId());
        par_music.setId_current_file(item_player_current.getId());
        par_music.setFile_name(item_player_current.getName());
        par_music.setFile_img(item_player_current.getImg());
        par_music.setFile_course(item_player_current.getName_course());
        par_music.setSort(item_player_current.getSort());
        par_music.setName_train(item_player_current.getName_train());
        par_music.setTrain_img(train_img);
        par_music.setCourse_img(course_img);
        par_music.setToken_file(item_player_current.getToken());
        return par_music;
    }

    /**
     * Each run broadcasts the same snapshot as getDetailforSerMusic and reposts itself 100 ms
     * later, about ten updates a second. It stops once the player is null or playbackActive is
     * false, and it then has to be posted again, which the start branch and a focus gain do.
     */
    public Runnable updateSeekBarTime = new Runnable() {
        @Override
        public void run() {
            if (mPlayer != null) {
                if (playbackActive) {
                    //get current position

                    timeElapsed = mPlayer.getCurrentPosition();

                    Par_Music par_music = new Par_Music();

                    par_music.setProgress((int) timeElapsed);
                    par_music.setTotalTime(finalTime);
                    par_music.setCurrentTime(timeElapsed);

                    par_music.setFile_id(item_player_current.getId());
                    par_music.setId_current_file(item_player_current.getId());
                    par_music.setFile_name(item_player_current.getName());
                    par_music.setFile_img(item_player_current.getImg());
                    par_music.setFile_course(item_player_current.getName_course());
                    par_music.setSort(item_player_current.getSort());
                    par_music.setToken_file(item_player_current.getToken());
                    par_music.setName_train(item_player_current.getName_train());
                    par_music.setTrain_img(train_img);
                    par_music.setCourse_img(course_img);

                    sendIntent(par_music);
                    // Reposting happens only inside this branch, so one removeCallbacks or a false
                    // playbackActive is enough to end the loop.
                    durationHandler.postDelayed(this, 100);

                }
            }
        }
    };

    /**
     * Runs after every stopSelf path; the stopservicep and checkplay branches rely on it to
     * release the player.
     */
    @Override
    public void onDestroy() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer = null;
        }
        // Gives up the focus requested with this as the listener in onCreate and on each start.
        mAudioManager.abandonAudioFocus(this);
        // LISTEN_NONE unregisters the listener that the first pause stored.
        if (callStateListener != null) {
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }
        super.onDestroy();
    }

    /**
     * Gain restores a ducked volume and resumes only playback that a loss paused. A permanent loss
     * pauses and gives focus back, a duck lowers the volume, and a transient loss pauses.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // With no player yet, or none built for a missing file, there is nothing to pause or
        // resume.
        if (mPlayer == null) {
            return;
        }
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // A gain after ducking restores the saved stream volume and the player's full volume.
            if (media_current_volume >= 0) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, media_current_volume, 0);
                mPlayer.setVolume(1.0f, 1.0f);
                media_current_volume = -1;
            }
            // Resume playback
            if (!mPlayer.isPlaying()) {
                // Resumes only when a loss paused playback. A pause the user made leaves
                // playbackActive true, so the player stays paused.
                if (!playbackActive) {
                    mPlayer.start();
                    playbackActive = true;
                    sendIntent(getDetailforSerMusic());
                    // The loop ended when playbackActive went false, so it is posted again here.
                    durationHandler.postDelayed(updateSeekBarTime, 0);
                    showNotification();
                }

            }

        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // Stop playback
            mAudioManager.abandonAudioFocus(this);
            // After focus is abandoned, no gain arrives by itself; only a play in
            // startPlayStopFile requests focus again and resumes.
            if (mPlayer.isPlaying()) {


                mPlayer.pause();
                sendPauseIntent();
                playbackActive = false;
                showNotification();


            }

        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // Lower the volume one step, keep playing
            media_current_volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // The volume is saved before lowering so that gain can put it back; for example, a
            // volume of 8 drops one step and returns to 8 on gain.
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);

            // Halves this player's own output on top of the lowered stream; gain resets it to
            // full.
            mPlayer.setVolume(0.5f, 0.5f);

        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {

            // Pausing here clears playbackActive, which ends the progress loop on its next tick
            // and marks the pause for the gain branch to undo.
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
                playbackActive = false;
                sendPauseIntent();
                showNotification();

            } else {
                // The player was already paused by the user, so the flag is forced true and the
                // later gain leaves it paused.
                playbackActive = true;
            }
        }
    }


}
