import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 音乐播放：每首背景音乐一个 Player，由 MIDI 资源生成；比赛结束时响一声提示音。
 *
 * <p>A phone or machine without audio plays on: media errors are logged and the game goes on.
 */
public final class MusicPlayer {

    /** MIDI resource of each music track. */
    private static final String[] MUSIC_PATHS = {"/sound/bg.mid"};
    /** Set by play and cleared by stop, in whichever MusicPlayer: the music is switched on. */
    private static boolean musicPlaying;

    public Player[] players = new Player[MUSIC_PATHS.length];

    /** Makes the player of a track; loopCount -1 loops for ever. */
    public void init(int track, int loopCount) {
        try {
            players[track] = Manager.createPlayer(getClass().getResourceAsStream(MUSIC_PATHS[track]), "audio/midi");
            players[track].setLoopCount(loopCount);
            players[track].realize();
        } catch (IOException e) {
            logError(e, "init");
        } catch (MediaException e) {
            logError(e, "init");
        }
    }

    /** Starts a track, making its player first when it is missing. */
    public void play(int track) {
        if (players[track] == null) {
            init(track, -1);
        }
        musicPlaying = true;
        try {
            players[track].start();
        } catch (MediaException e) {
            logError(e, "play");
        }
    }

    public void stop() {
        musicPlaying = false;
        for (int i = 0; i < players.length; i++) {
            try {
                if (players[i] != null) {
                    players[i].stop();
                }
            } catch (MediaException e) {
                logError(e, "stop");
            }
        }
    }

    public void setVolume(int level) {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                VolumeControl volume = (VolumeControl) players[i].getControl("VolumeControl");
                if (volume != null) {
                    volume.setLevel(level);
                }
            }
        }
    }

    /** Stops and releases a track's player; the next play makes it again. */
    public void pause(int track) {
        if (players[track] != null) {
            try {
                players[track].stop();
            } catch (MediaException e) {
                logError(e, "pause");
            }
            players[track].close();
            players[track] = null;
        }
    }

    public void reset(int track) {
        players[track] = null;
    }

    /** The end-of-race sound; quiet while the music is switched off. */
    public void playFinish() {
        if (musicPlaying) {
            try {
                Manager.playTone(72, 400, 100);
            } catch (MediaException e) {
                logError(e, "finish");
            }
        }
    }

    private static void logError(Exception e, String where) {
        e.printStackTrace();
        System.out.println("Exception: " + where);
    }
}
