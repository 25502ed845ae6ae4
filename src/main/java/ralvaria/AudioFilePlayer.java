/*
 * Opens a local audio file and streams it to a media player as wave content at the stored volume,
 * but only when that volume is above zero. The constructor does all the setup and starts playback.
 * It registers this object as the player's listener, so playerUpdate gets the player's events. On
 * end of media or an error, playerUpdate closes the player, the stream and the file held in the
 * fields.
 */
package ralvaria;

import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// Plays a wave audio file
public final class AudioFilePlayer implements PlayerListener
{
	private InputStream  _stream = null;
	private Player       _player = null;
	private FileConnection _file = null;

	public AudioFilePlayer(String audioFilePath)
	{
		// With a volume of zero or less nothing is opened and no listener is registered.
		if (AppState.volume > 0)
		{
			try
			{
				// trim a trailing non-breaking space
				if (audioFilePath.endsWith("\u00a0"))
				{
					audioFilePath = audioFilePath.substring(0, audioFilePath.length() - 1);
				}

				audioFilePath = audioFilePath.trim();

				// The cast means a path whose connection is not a file connection throws and ends
				// in the outer catch.
				_file = (FileConnection)Connector.open(audioFilePath, Connector.READ);

	    		if (!_file.exists())
	    		{
	    			_file.close();
	    			AppState.log("Audio file not found: '" + audioFilePath + "'");
	    		}
	    		else
	    		{
	    			_stream = _file.openInputStream();
	    			// The player reads directly from the open stream, so the stream and file stay
	    			// open until playerUpdate closes them.
	    			this._player = Manager.createPlayer(_stream, "audio/x-wav");
	    			// TODO: don't hard-code the content type for other formats

	    			this._player.addPlayerListener(this);
	    			this._player.start();

	    			try
	    			{
	    				// Volume is applied after start(); a failure here is logged on its own and
	    				// playback carries on.
	    				VolumeControl volume = (VolumeControl)((Controllable)this._player).getControl("VolumeControl");
	    				if (volume != null)
	    				{
	    					volume.setLevel(AppState.volume);
	    				}
	    			}
	    			catch (Exception err)
	    			{
	    				AppState.logError(err.toString(), "VVOL");
	    			}
	    		}
			}
			catch (Exception err)
			{
				AppState.logError(err.toString(), "AudioPlayer");
				try
				{
					if (_stream != null) { _stream.close(); }
				}
				catch (Exception err2)
				{
					// ignore
				}
			}
		}
	}

    // P L A Y E R   L I S T E N E R

    public final void playerUpdate(Player player,String event,Object eventData)
    {
    	if (AppState.debugInfo)
    	{
    		AppState.log("Player: " + event);
    	}

    	// Only end-of-media and error events release resources; other events are only logged when
    	// debug info is on.
    	if (event.equals(PlayerListener.END_OF_MEDIA) ||
    		event.equals(PlayerListener.ERROR))
    	{
    		try
    		{
    			player.close();
    		}
    		catch (Exception e)
    		{
    			// ignore
    		}

    		try
    		{
    			_stream.close();
    		}
    		catch (Exception e)
    		{
    			// ignore
    		}

    		try
    		{
        		_file.close();
    		}
    		catch (Exception e)
    		{
    			// ignore
    		}

    		_stream = null;
    		_file = null;
    	}
    }
}
