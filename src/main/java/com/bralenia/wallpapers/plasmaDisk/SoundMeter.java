/*
 * Measures microphone loudness by running a MediaRecorder that writes to /dev/null and reading its
 * peak amplitude. start() and stop() create and release the recorder and keep STATE in step with
 * it, and the amplitude methods return 0 while no recorder exists. All methods synchronize on the
 * instance, so the recorder is not swapped out while it is read.
 */
package com.bralenia.wallpapers.plasmaDisk;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

public class SoundMeter {

      public static final int PLAYING = 1;
      public static final int STOPPED = 0;
      public int STATE = STOPPED;
      private static final double EMA_FILTER = 0.6;
      public MediaRecorder mRecorder = null;
      private double mEMA = 0.0;

      public SoundMeter() {
    	  STATE = STOPPED;
    	  mRecorder = null;
      }

      public synchronized void start() {
            if (mRecorder == null  && STATE == STOPPED) {
            	try {
            		Log.d("JORDAN","mRecorder called");
            		mRecorder = new MediaRecorder();
            		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            		mRecorder.setOutputFile("/dev/null"); 
            		mRecorder.prepare();
            	} catch (IllegalStateException e) {
            		Log.d("JORDAN","Exception1");
            		Log.e("Jordan", "Illegal state Exception: " + e);
            		e.printStackTrace();
            		
            	}catch (IOException e) {
            		Log.d("JORDAN","exception2");
            		Log.e("JORDAN", "IOException2: " + e);
            		
            		e.printStackTrace();
            	}
            	finally {
            	  // The finally block tries to start even after prepare failed; if start throws
            	  // IllegalStateException, the recorder is released and nulled and STATE stays
            	  // STOPPED, so a later start() can try again.
            	  try {
            		  mRecorder.start();
            		  STATE = PLAYING;
            	  } catch (IllegalStateException e ) {
            		  Log.e("JORDAN", "START FAILED, RETRYING");
            		  mRecorder.release();
            		  mRecorder = null;
            	  }
            		// Clearing the average keeps the level from the previous session out of the
            		// new one.
            		mEMA = 0.0;            		
            	}
            }
      }
      public synchronized void stop() {
            if (mRecorder != null && STATE != STOPPED) {
            	try {
            		mRecorder.stop();
            	} catch (IllegalStateException e ) {
            		Log.e("PlasmaDisk", "Stop failed: " + e);
            		
            	} catch (Exception e ) {
            		Log.e("PlasmaDisk", "Stop failed3: " + e);
            		
            	} finally {
                  // The recorder is released and dropped, and STATE is STOPPED, even when stop()
                  // throws.
                  mRecorder.release();
                  mRecorder = null;
                  STATE = STOPPED;
            	}
            }
      }
      
      public synchronized double getAmplitude() {
            if (mRecorder != null)
                  return  (mRecorder.getMaxAmplitude()/32768.0);
            else
                  return 0.0;

      }

      public synchronized double getAmplitudeEMA() {
            double amp = getAmplitude();
            // The new reading weighs 0.6: with a previous average of 0.5 and a silent reading, the
            // result is 0.2.
            mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
            return mEMA;
      }
}
