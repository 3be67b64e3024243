/*
 * Plays raw sound resources through MediaPlayer, using channel 0 for one music track and cycling
 * channels 1-19 for effects. initialize must be called first with a Context and the id table; a
 * negative entry in that table turns the matching sound off. Resource ids are computed as
 * R.raw.sound00 plus the sound index. The paused and enabled flags gate playback; pauseAll stops
 * the music, and resumeAll starts it again through the restart path of playInternal.
 */
package com.engine;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.dalrevan.FairyTaleGEM_Lite.R;

public final class SoundPlayer {

    /**
     * Player slots: index 0 is for music, and 1..19 are reused in turn for effects.
     */
    private final int maxChannels = 20;
    private boolean paused = false;
    private MediaPlayer players[];
    private byte volumes[];
    /**
     * Holds 30 entries; a negative value turns that sound index off for play and playEffect.
     */
    private int soundIds[];
    private boolean enabled;
    /**
     * The music last started, which resumeAll plays again with the saved looping flag.
     */
    private int currentSound;
    private int pendingSound;
    private boolean looping;
    private int nextChannel;
    public int soundIndex;
    Context context;

    public SoundPlayer() {
        players = new MediaPlayer[maxChannels];
        volumes = new byte[maxChannels];
        soundIds = new int[30];
        enabled = true;
        nextChannel = 1;    // channel 0 reserved for music
    }

    /**
     * With restart false, it leaves the same track alone if it is still playing. Otherwise it
     * releases channel 0 and opens, prepares and starts the new resource. With restart true, it
     * prepares the existing channel-0 player again and starts it. Any exception is swallowed.
     */
    private void playInternal(int soundId, boolean loop, boolean restart) {
        if (paused || !enabled || soundId < 0 || soundId >= soundIds.length || soundIds[soundId] < 0) {
            return;
        }

        // The loop flag is recorded before the early return, so resumeAll uses the latest request.
        looping = loop;

        if (!restart && currentSound == soundId && players[0].isPlaying()) {
            return;
        }

        AssetFileDescriptor afd = null;
        try {
            if (!restart) {
                if (players[0] != null) {
                    players[0].stop();
                    players[0].release();
                }
                players[0] = new MediaPlayer();
                // raw sound resources are numbered consecutively from the first one
                afd = context.getResources().openRawResourceFd(R.raw.sound00 + soundId);
                players[0].setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                players[0].prepare();
                if (loop) {
                    players[0].setLooping(true);
                }
            } else {
                players[0].prepare();
                if (loop) {
                    players[0].setLooping(true);
                }
            }
            players[0].start();
            // The descriptor is closed once playback has started; MediaPlayer does not need it
            // after setDataSource.
            afd.close();
            currentSound = soundId;
        } catch (Exception ignored) {
            // silently ignore, but close a descriptor that was opened
            SpriteController.closeQuietly(afd);
        }
    }

    /**
     * Stops every player without releasing it; an exception ends the loop early.
     */
    public final void stopAll() {
        if (!enabled) {
            return;
        }
        try {
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                	players[i].stop();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Replaces the player on nextChannel, so an effect that is still playing there gets cut off
     * after 19 newer effects. When nextChannel reaches 20 it wraps to 1. If anything fails, the
     * channel does not advance.
     */
    public final void playEffect(int soundId) {
        if (paused || !enabled || soundId < 0 || soundId >= soundIds.length || soundIds[soundId] < 0) {
            return;
        }

        AssetFileDescriptor afd = null;
        try {
            if(players[nextChannel] != null) {
            	players[nextChannel].release();
            	players[nextChannel] = null;
            }
            players[nextChannel] = new MediaPlayer();
            afd = context.getResources().openRawResourceFd(R.raw.sound00 + soundId);
            players[nextChannel].setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            players[nextChannel].prepare();
            players[nextChannel].start();
            afd.close();
            nextChannel++;
            if (nextChannel >= maxChannels) {
                nextChannel = 1;
            }
        } catch (Exception ex) {
        	ex.printStackTrace();
            SpriteController.closeQuietly(afd);
        }
    }

    public final void play(int soundId, boolean loop) {
        playInternal(soundId, loop, false);
    }

    /**
     * Stops and releases all players, then resets the state. The id table passed in must hold at
     * least 30 entries; a shorter one throws, and the copy stops there.
     */
    public final void initialize(Context c, int soundIds[]) {
        paused = false;
        context = c;
        soundIndex = -1;
        currentSound = -1;
        pendingSound = -1;
        looping = false;
        nextChannel = 1;
        try {
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    players[i].stop();
                    players[i].release();
                    players[i] = null;
                    volumes[i] = 0;
                }
            }

            for (int i = 0; i < this.soundIds.length; i++) {
                this.soundIds[i] = soundIds[i];
            }
        } catch (Exception ignored) {
            // silently ignore
        }
    }

    /**
     * Turning playback off does not stop current sounds; it only blocks new plays, pause, resume
     * and stopAll.
     */
    public final void setEnabled(boolean flag) {
        enabled = flag;
    }

    /**
     * Stops only the music channel; effects keep playing.
     */
    public final void pauseAll() {
        if (!enabled) {
            return;
        }
        paused = true;
        if (players[0] != null) {
            players[0].stop();
        }
    }

    /**
     * Takes each existing player through prepare, start and stop, with any exception ending the
     * loop. Then it restarts the music with restart=true.
     */
    public final void resumeAll() {
        if (!enabled) {
            return;
        }
        paused = false;
        try {
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    players[i].prepare();
                    players[i].start();
                    players[i].stop();
                }
            }
        } catch (Exception ignored) {
            // silently ignore
        }
        playInternal(currentSound, looping, true);
    }
}
