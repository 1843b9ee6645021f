package fenteTec;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Loops one MIDI resource. If the player cannot be created, its stream is closed and it stays
 * null: play() then does nothing, and close() prints its error line.
 */
public class BackgroundMusic {
	DataInputStream midiStream;
	Player player;
	boolean playing = false;

	public BackgroundMusic() {
        DataInputStream stream = new DataInputStream( getClass().getResourceAsStream( "/SOUNDTRACK.mid" ) );
		try {
			player = Manager.createPlayer(stream, "audio/midi");
		} catch (MediaException e) {
			System.out.println("加载声音文件失败");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("加载声音文件失败");
			e.printStackTrace();
		}
		if (player == null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}
    public void close()
    {
        try{
        player.close();
        }catch(Exception e)
        {
            System.out.println("close all of player  error");
        }
    }

	public void play() {
		try {
			// A loop count of -1 repeats the track until stop() or close() is called.
			player.setLoopCount(-1);
			player.start();
		} catch (Exception e) {
		}
	}

	public void stop() {
		try {
			if (player != null) {
				// Stops the player only while it is running. Calling it otherwise has no effect.
				if (player.getState() == Player.STARTED)
					player.stop();
			}
		} catch (Exception e) {
        System.out.println("stop all of player  error");
		}
	}
}
