/*
 * Plays looping MIDI background music through one shared Player. For tracks 0, 1 and 2, playTrack
 * creates, realizes and prefetches a player from "/sound/2.mid", "/sound/1.mid" or "/sound/0.mid"
 * only when none exists. If a player already exists it is just started again, whatever track it
 * was made for, so switching tracks needs stop first. stop closes the player and clears it for any
 * of the three tracks. Media errors are caught and ignored, so a failure leaves no music playing.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class SoundPlayer {

  static SoundPlayer instance = null;
  GameCanvas game;

  public static SoundPlayer getInstance(GameCanvas game) {
    if (instance == null) {
      instance = new SoundPlayer(game);
    }
    return instance;
  }

  public SoundPlayer(GameCanvas game) {
    this.game = game;
  }
  /**
   * The single player shared by all tracks; null when no music is loaded.
   */
  Player player = null;

  /**
   * Returns the given player unchanged when it is set; otherwise it creates an unstarted MIDI
   * player from the resource, or returns null if creation fails.
   */
  Player ensurePlayer(Player player, String resourcePath) {
    if (player == null) {
      try {
        InputStream inputStream = game.midlet.getClass().getResourceAsStream(resourcePath);
        player = Manager.createPlayer(inputStream, "audio/midi");
        inputStream.close();
        inputStream = null;
      } catch (Exception e) {
      }
    }
    return player;
  }

  public void playTrack(byte track) {
    switch (track) {
      case 0: 
        if (player == null) {
        
          InputStream inputStream = game.midlet.getClass().getResourceAsStream("/sound/2.mid");
          try {
            player = Manager.createPlayer(inputStream, "audio/midi");
            if (player != null) {
              // A loop count of -1 makes the track repeat until stopped; realize and prefetch
              // acquire resources before start so playback can begin promptly.
              player.setLoopCount(-1);
              player.realize();
              player.prefetch();
            }
            inputStream.close();
            inputStream = null;

            player.start();
          } catch (Exception e) {
          }
        } else {
          try {
            // Resumes the existing player, which may hold a different track than the one
            // requested.
            player.start();
          } catch (MediaException ex) {
          }
        }
        break;
      case 1: 
        if (player == null) {
        
          InputStream inputStream = game.midlet.getClass().getResourceAsStream("/sound/1.mid");
          try {
            player = Manager.createPlayer(inputStream, "audio/midi");
            if (player != null) {
        
              player.setLoopCount(-1);
              player.realize();
              player.prefetch();
            }
            inputStream.close();
            inputStream = null;

            player.start();
          } catch (Exception e) {
          }
        } else {
          try {
            player.start();
          } catch (MediaException ex) {      
          }
        }
        break;
      case 2: 
        if (player == null) {
        
          InputStream inputStream = game.midlet.getClass().getResourceAsStream("/sound/0.mid");
          try {
            player = Manager.createPlayer(inputStream, "audio/midi");
            if (player != null) {
        
              player.setLoopCount(-1);
              player.realize();
              player.prefetch();
            }
            inputStream.close();
            inputStream = null;
            player.start();
          } catch (Exception e) {
          }
        } else {
          try {
            player.start();
          } catch (MediaException ex) {
          }
        }
        break;
    }
  }

  public void stop(byte track) {
    switch (track) {
      case 0: 
      case 1: 
      case 2: 
        if (player != null) {
          try {
            player.stop();
          } catch (MediaException ex) {
          }
          // Closing releases the player's resources, and clearing the field makes the next
          // playTrack load its resource again.
          player.close();
        }
        player = null;
        break;
    }
  }
}
