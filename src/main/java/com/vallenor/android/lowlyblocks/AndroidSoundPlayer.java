/*
 * Plays the game's sound effects through one SoundPool, and its looping music tracks through one
 * MediaPlayer per track. Callers pass core sound IDs, which getSoundPoolSoundID turns into a local
 * index; playSound uses that index as a sound-effect slot, and the music methods use it as a music
 * slot. loadSounds must run before the music methods, because until then the player array holds
 * nulls and soundsLoaded is false. The musicPlaying and musicPaused arrays record what each track
 * should be doing, so pauses, resumes and track switches can restore that state even while music
 * is off.
 */
package com.vallenor.android.lowlyblocks;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.vallenor.lowlyblocks.core.LowlyBlocksSoundPlayer;

import java.io.IOException;

public class AndroidSoundPlayer implements LowlyBlocksSoundPlayer {
	
	// Android Sound Effects
	private static final int SWAP_SOUND_ID = 0;
	private static final int BLOCK_LAND_SOUND_ID = 1; 
	private static final int FANFARE_SOUND_ID = 2;
	private static final int FANFARE2_SOUND_ID = 3;
	private static final int GARBAGE_CLEAR_SOUND_ID = 4;
	private static final int GARBAGE_LAND_SOUND_ID = 5;
	private static final int BLOCK_CLEAR_SOUND_ID = 6;
	private static final int CHAIN_SOUND_ID = 7;
	private static final int GAME_OVER_SOUND_ID = 8;
	private static final int TICK_SOUND_ID = 9;
	private static final int TICK_FINAL_SOUND_ID = 10;
	
	// Android Music
	private static final int MUSIC_NORMAL_SOUND_ID = 0;
	private static final int MUSIC_DANGER_SOUND_ID = 1;
	private static final int MUSIC_PUZZLE_NORMAL_SOUND_ID = 2;
	private static final int MUSIC_PUZZLE_DANGER_SOUND_ID = 3;
	private static final int MUSIC_TITLE_SOUND_ID = 4;
	
	/**
	 * The music indices reuse the values 0 to 4 of the sound-effect indices above; which array an
	 * index reaches depends on whether playSound or a music method receives it.
	 */
	private static final int NUM_MUSIC_EFFECTS = 5;

	/**
	 * Passed to the SoundPool as the maximum number of streams it plays at once.
	 */
	private static final int MAX_CONCURRENT_SOUNDS = 16;
	private static final int NUM_SOUND_EFFECTS = 13;
	
	/**
	 * musicOn decides whether tracks actually start, while soundsOn gates only playSound.
	 */
	private boolean musicOn = true;
	private boolean soundsOn = true;
	
	private SoundPool soundPool = null;
	/**
	 * soundsLoaded is set at the end of loadSounds and gates playSound, stopMusic and loopMusic;
	 * loadingSounds stays true afterwards, so any later loadSounds call does nothing.
	 */
	public boolean soundsLoaded = false; public boolean loadingSounds = false;
	
	private Context context = null;
	/**
	 * SoundPool.load returns a pool-specific ID for each sample; this array maps each sound-effect
	 * index to that ID.
	 */
	private int[] soundIDToSoundPoolID = null;
	private MediaPlayer[] musicPlayers = null;
	
	// States of music players
	private boolean[] musicPaused = null;
	private boolean[] musicPlaying = null;
	
	/**
	 * Per-effect throttling, in milliseconds: the time of the last attempt and the minimum gap. A
	 * gap of 0 means the effect is never throttled.
	 */
	private long[] soundEffectLastPlayedTimes = null;
	private long[] soundEffectMinIntervalBetweenSounds = null;
	private long lastSwapSoundPlayed = 0;
	
	public AndroidSoundPlayer(Context c) {
		soundPool = new SoundPool(MAX_CONCURRENT_SOUNDS, AudioManager.STREAM_MUSIC, 100);
		context = c;
		musicPlayers = new MediaPlayer[NUM_MUSIC_EFFECTS];
		musicPaused = new boolean[NUM_MUSIC_EFFECTS];
		musicPlaying = new boolean[NUM_MUSIC_EFFECTS];
		
		soundIDToSoundPoolID = new int[NUM_SOUND_EFFECTS];
		soundEffectLastPlayedTimes = new long[NUM_SOUND_EFFECTS];
		soundEffectMinIntervalBetweenSounds = new long[NUM_SOUND_EFFECTS];
		// Only the swap, block-land and block-clear effects get a minimum gap; every other effect
		// keeps 0.
		soundEffectMinIntervalBetweenSounds[SWAP_SOUND_ID] = 150;
		soundEffectMinIntervalBetweenSounds[BLOCK_LAND_SOUND_ID] = 150;
		soundEffectMinIntervalBetweenSounds[BLOCK_CLEAR_SOUND_ID] = 50;
	}
	
	/**
	 * Being synchronized, together with the two flags, makes loading run at most once per
	 * instance. SoundPool.load returns before decoding finishes, so a playSound call right after
	 * this may be silent even though soundsLoaded is already true.
	 */
	public synchronized void loadSounds() {
		if (!loadingSounds && !soundsLoaded) {
			loadingSounds = true;
			
			// Sound effects
			soundIDToSoundPoolID[SWAP_SOUND_ID] = soundPool.load(context, R.raw.swap, 1);
			soundIDToSoundPoolID[BLOCK_LAND_SOUND_ID] = soundPool.load(context, R.raw.block_land, 1);
			soundIDToSoundPoolID[FANFARE_SOUND_ID] = soundPool.load(context, R.raw.fanfare, 1);
			soundIDToSoundPoolID[FANFARE2_SOUND_ID] = soundPool.load(context, R.raw.fanfare2, 1);
			soundIDToSoundPoolID[GARBAGE_CLEAR_SOUND_ID] = soundPool.load(context, R.raw.garbage_clear, 1);
			soundIDToSoundPoolID[GARBAGE_LAND_SOUND_ID] = soundPool.load(context, R.raw.garbage_land, 1);
			soundIDToSoundPoolID[BLOCK_CLEAR_SOUND_ID] = soundPool.load(context, R.raw.plop, 1);
			soundIDToSoundPoolID[CHAIN_SOUND_ID] = soundPool.load(context, R.raw.chain, 1);
			soundIDToSoundPoolID[GAME_OVER_SOUND_ID] = soundPool.load(context, R.raw.game_over, 1);
			soundIDToSoundPoolID[TICK_SOUND_ID] = soundPool.load(context, R.raw.beep0, 1);
			soundIDToSoundPoolID[TICK_FINAL_SOUND_ID] = soundPool.load(context, R.raw.beep1, 1);
						
			// Music
			musicPlayers[MUSIC_NORMAL_SOUND_ID] = MediaPlayer.create(context, R.raw.forest_normal);
			musicPlayers[MUSIC_NORMAL_SOUND_ID].setLooping(true);
			musicPlayers[MUSIC_DANGER_SOUND_ID] = MediaPlayer.create(context, R.raw.forest_danger);
			musicPlayers[MUSIC_DANGER_SOUND_ID].setLooping(true);
			musicPlayers[MUSIC_PUZZLE_NORMAL_SOUND_ID] = MediaPlayer.create(context, R.raw.sea_normal);
			musicPlayers[MUSIC_PUZZLE_NORMAL_SOUND_ID].setLooping(true);
			musicPlayers[MUSIC_PUZZLE_DANGER_SOUND_ID] = MediaPlayer.create(context, R.raw.sea_danger);
			musicPlayers[MUSIC_PUZZLE_DANGER_SOUND_ID].setLooping(true);
			musicPlayers[MUSIC_TITLE_SOUND_ID] = MediaPlayer.create(context, R.raw.title);
			musicPlayers[MUSIC_TITLE_SOUND_ID].setLooping(true);
			
			soundsLoaded = true;
		}
	}
	
	// Maps a core sound ID to the local sound effect / music index
	private int getSoundPoolSoundID(int coreSoundID) {
		// -1 marks a core ID with no mapping, and every caller skips it. The result is only an
		// index, and the caller decides which table it reaches; for example, core ID 9 gives 0.
		int id = -1;
		
		switch(coreSoundID) {
			case 0:
				id = BLOCK_CLEAR_SOUND_ID; break;
			case 2:
				id = BLOCK_LAND_SOUND_ID; break;
			case 3:
				id = GARBAGE_CLEAR_SOUND_ID; break;
			case 4:
				id = MUSIC_TITLE_SOUND_ID; break;
			case 5:
				id = GARBAGE_LAND_SOUND_ID; break;
			case 6:
				id = FANFARE_SOUND_ID; break;
			case 7:
				id = SWAP_SOUND_ID; break;
			case 8:
				id = MUSIC_DANGER_SOUND_ID; break;
			case 9:
				id = MUSIC_NORMAL_SOUND_ID; break;
			case 10:
				id = FANFARE2_SOUND_ID; break;
			case 11:
				id = CHAIN_SOUND_ID; break;
			case 12:
				id = GAME_OVER_SOUND_ID; break;
			case 13:
				id = MUSIC_PUZZLE_DANGER_SOUND_ID; break;
			case 14:
				id = MUSIC_PUZZLE_NORMAL_SOUND_ID; break;
			case 15:
				id = TICK_SOUND_ID; break;
			case 16:
				id = TICK_FINAL_SOUND_ID; break;
		}
		return id;
	}
	
	// Determines the fraction of the maximum volume to play back
	private synchronized float getCurrentVolume() {
		// The gain is the stream's current step over its maximum, for example 5 of 15 gives 0.333,
		// used for both the left and right channel.
		AudioManager mgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		return streamVolumeCurrent/streamVolumeMax;
	}

	public synchronized void playSound(int soundID) {
		if (soundsLoaded && soundsOn) {
			float volume = getCurrentVolume();
			int id = getSoundPoolSoundID(soundID);
			
			if (id >= 0) {
				// The timestamp is stored before the check, so it records the last attempt rather
				// than the last sound heard. Example with the 150 ms swap gap: calls at 1000, 1100
				// and 1200 ms play only the first, since each later call is 100 ms after the
				// previous attempt. The starting value of 0 lets the first call of each effect
				// through.
				long time = System.currentTimeMillis();
				long lastPlayedTime = soundEffectLastPlayedTimes[id];
				soundEffectLastPlayedTimes[id] = time;
				if (time - lastPlayedTime >= soundEffectMinIntervalBetweenSounds[id]) {

					int soundPoolSoundID = soundIDToSoundPoolID[id];
					try {
						// Priority 1, loop 0 (play once) and rate 1.0 (normal speed).
						soundPool.play(soundPoolSoundID, volume, volume, 1, 0, 1.0f);
					} catch (Exception e) {
						// Playback failures are ignored
					}
				}
			}
		}
	}
	
	/**
	 * Stops every track and clears both flags, so a later resumeSounds starts nothing and only
	 * loopMusic brings music back.
	 */
	public synchronized void stopSounds() {
		// Stop music
		for (int i = 0; i < musicPlayers.length; i++) {
			if(musicPlayers[i].isPlaying()) {
				musicPlayers[i].stop();
			}
			musicPlaying[i] = false;
			musicPaused[i] = false;
		}
	}
	
	/**
	 * Affects music only; effects already in the SoundPool keep playing. A track flagged as
	 * playing becomes flagged as paused even if its player was not running, for example while
	 * music was off, so resumeSounds will start it later.
	 */
	public synchronized void pauseSounds() {
		// Pause music
		for (int i = 0; i < musicPlayers.length; i++) {
			if(musicPlaying[i]) {
				musicPaused[i] = true;
				musicPlaying[i] = false;
				if (musicPlayers[i].isPlaying()) {
					musicPlayers[i].pause();
				}
			}
		}
	}
	
	/**
	 * Starts each track flagged as paused or playing. While music is off it does nothing and keeps
	 * the flags for a later call.
	 */
	public synchronized void resumeSounds() {
		if (musicOn) {
			// Resume music
			for (int i = 0; i < musicPlayers.length; i++) {
				if (musicPaused[i] || musicPlaying[i]) {
					musicPaused[i] = false;
					musicPlayers[i].start();
					musicPlaying[i] = true;
				}
			}
		}
	}
	
	/**
	 * Stops one track and clears its flags; the stopped player needs prepare again, which
	 * loopMusic does the next time it starts the track.
	 */
	public synchronized void stopMusic(int soundID) {
		if (soundsLoaded) {
			int id = getSoundPoolSoundID(soundID);
			if (id >= 0) {
				if (musicPlayers[id].isPlaying()) {
					musicPlayers[id].stop();
				}
				musicPlaying[id] = false;
				musicPaused[id] = false;
			}
		}
	}
	
	/**
	 * Makes one track the only active one: every other track flagged as playing or paused is
	 * stopped and cleared first. A target already flagged as playing is left running where it is,
	 * not restarted.
	 */
	public synchronized void loopMusic(int soundID) {
		if (soundsLoaded) {
			int id = getSoundPoolSoundID(soundID);
			if (id >= 0) {
				
				// Stop all other music
				for (int i = 0; i < musicPlayers.length; i++) {
					if (i != id) {
						if (musicPlaying[i] || musicPaused[i]) {
							if (musicPlayers[i].isPlaying()) {
								musicPlayers[i].stop();
							}
							musicPlaying[i] = false;
							musicPaused[i] = false;
						}
					}
				}
								
				if(!musicPlaying[id]) {
					musicPlaying[id] = true;
					
					// The flag was unset but the player is running, so only the flags need
					// correcting.
					if(musicPlayers[id].isPlaying()) {
						musicPaused[id] = false;
						return;
					}
					
					// Start playing from the beginning unless resuming from a pause
					// A stopped MediaPlayer must be prepared again before start, and seekTo(0)
					// restarts the loop. A paused track skips this and continues where it
					// stopped. With music off the track is still prepared, so resumeSounds can
					// start it.
					if(!musicPaused[id]) {
						musicPlayers[id].stop();
						try {
							musicPlayers[id].prepare();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						musicPlayers[id].seekTo(0);
					}
					if(musicOn) {
						musicPlayers[id].start();				
					}
					musicPaused[id] = false;
				}					
			}	
		}
	}
	
	/**
	 * Affects only later playSound calls; sounds already playing continue.
	 */
	public void enableSounds(boolean enabled) {
		soundsOn = enabled;
	}
	
	/**
	 * Turning music off pauses it while musicOn is still true, moving the playing flags to paused.
	 * Turning it on starts nothing by itself; resumeSounds or loopMusic has to follow.
	 */
	public void enableMusic(boolean enabled) {
		if (!enabled) {
			if (musicOn) {
				pauseSounds();
			}
		}
		
		musicOn = enabled;
	}
}
