/*
 * Plays a raw sound resource through MediaPlayer while holding a MediaSessionCompat and audio
 * focus, so media buttons run a click callback and focus loss runs a pause callback. start must
 * come first because it sets the context, session and focus listener that release and restart rely
 * on. restart rebuilds the player when focus is not held, and stop releases the player.
 */
package my.adbanner;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import app.resources.RawIds;

class SoundPlayer
	{
	Context context;
	MediaPlayer player;
	boolean hasFocus,looping;
	MediaSessionCompat session;
	AudioManager.OnAudioFocusChangeListener focusListener;
	
	static boolean canPlay()
		{
		return false;
		}
	
	/**
	 * Builds a new player each time without releasing the old one, so callers release any previous
	 * player first. Any failure is swallowed and leaves a player that never started.
	 */
	private void startSound()
		{
		player = new MediaPlayer();
		try
			{
			AssetFileDescriptor fd = context.getResources().openRawResourceFd(RawIds.dat1);
			player.setDataSource(fd.getFileDescriptor(),fd.getStartOffset(),fd.getLength());
			fd.close();
			player.prepare();
			player.start();
			if(looping)
				player.setLooping(true);
			}
		catch(Exception err)
			{
			}
		}
		
	void pause()
		{
		try
			{
			if(player != null) player.pause();
			}
		catch(Exception err)
			{
			}
		}
	
	void start(Context context,final Runnable onClick,final Runnable onPause)
		{
		this.context = context;
		session = new MediaSessionCompat(context,"P2");
		session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
		session.setCallback(new MediaSessionCompat.Callback()
			{
			@Override
			public boolean onMediaButtonEvent(Intent mediaButton)
				{
				KeyEvent event = (KeyEvent)mediaButton.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				// Only key-up events count. The headset hook key returns false, which leaves it
				// unhandled, and every other key runs onClick.
				if(event == null || event.getAction() != KeyEvent.ACTION_UP) return false;
				if(onClick != null && event.getKeyCode() != KeyEvent.KEYCODE_HEADSETHOOK)
					{
					onClick.run();
					return true;
					}
				else return false;
				} 
			});
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		focusListener = new AudioManager.OnAudioFocusChangeListener()
			{
			@Override
			public void onAudioFocusChange(int change)
				{
				// All three loss kinds clear hasFocus and pause through the callback. Any other
				// change sets hasFocus.
				if(change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT 
						|| change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
					{
					hasFocus = false;
					if(onPause != null)
						onPause.run();
					}
				else 
					hasFocus = true;
				}
			};
		audioManager.requestAudioFocus(focusListener,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
		// canPlay returns false, so looping stays false and the sound plays once.
		looping = canPlay();
		startSound();
		// The session is marked playing and active only after playback has been attempted.
		session.setPlaybackState(new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_PLAY)
			.setState(PlaybackStateCompat.STATE_PLAYING,0,1f).build());
		session.setActive(true);
		}
	
	/**
	 * Deactivates the session and gives up focus. The player itself is handled by stop.
	 */
	void release()
		{
		if(session != null)
			{
			session.setActive(false);
			session.release();
			}
		if(focusListener != null)
			{
			AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			audioManager.abandonAudioFocus(focusListener);
			}
		}
	
	void restart()
		{
		// hasFocus becomes true only through a non-loss focus callback, so until one arrives every
		// restart rebuilds the player.
		if(!hasFocus || looping) 
			{
			if(player != null)
				{
				try
					{
					player.stop();
					}
				catch(Exception err)
					{
					}
				player.release();
				}
			startSound();
			}
		}
	
	void stop()
		{
		try
			{
			if(player != null)
				{
				player.stop();
				player.release();
				}
			player = null;
			}
		catch(Exception err)
			{
			}
		}
	}
