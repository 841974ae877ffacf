/*
 * Plays one link at a time as a foreground service. Each start rebuilds the notification from the
 * static playlist's title, or the app name when none has been set, and from the NAME extra, then
 * releases any current player and prepares a new MediaPlayer without blocking. onPrepared starts
 * playback. The notify methods only replace the static playlist that later notifications read.
 */
package com.elnobex.best.rock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the link it is started with, in the foreground, with a notification titled with the
 * playlist it keeps and showing the track's name. A new link replaces what played before.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    /**
     * Static, like the playlist manager's loaded playlist.
     */
    private static volatile Playlist playlist;
    /**
     * Null before the first start, after a link fails to open and after onDestroy.
     */
    MediaPlayer player;

    static void notifyPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void notifyPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android O on; older versions ignore the channel id
        // given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("audio_playback",
                            getString(R.string.audio_service_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String link = intent.getStringExtra("com.elnobex.best.rock.extra.LINK");
        // Read once into a local, so the null check and the title use the same value.
        Playlist current = playlist;
        Notification notification = new NotificationCompat.Builder(this, "audio_playback")
                .setContentTitle(current != null ? current.title : getString(R.string.app_name))
                .setContentText(intent.getStringExtra("com.elnobex.best.rock.extra.NAME"))
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .build();
        startForeground(R.id.audio_playback_notification, notification);
        // The previous player is released before the new one is made, so a new link stops what
        // played before.
        releasePlayer();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        try {
            player.setDataSource(link);
            // prepareAsync returns at once; playback begins in onPrepared.
            player.prepareAsync();
        } catch (IOException ex) {
            // A link the player can't open leaves no player, while the foreground notification
            // stays.
            ex.printStackTrace();
            releasePlayer();
        }
        // The system does not recreate the service after killing it unless start requests are
        // still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
