/*
 * Records microphone audio into one temporary file chosen when the object is built, so every
 * recording by an instance uses the same path. startRecording builds a MediaRecorder on demand
 * (mic source, MPEG-4 container, AAC) and prepares and starts it. stopRecording stops and releases
 * it, so the next start builds a fresh recorder; isRecording follows these calls.
 */
package com.bririvia.caihongyuer.Utility;

import android.media.MediaRecorder;

import java.io.File;

public class AudioRecorder {
    public File getOutputFile() {
        return outputFile;
    }
    AppController appController;
    private File outputFile;
    private MediaRecorder recorder;
    private MediaRecorder.OnInfoListener onInfoListener;
    public AudioRecorder(AppController appController, MediaRecorder.OnInfoListener onInfoListener) throws Exception{
        this.appController = appController;
        this.onInfoListener = onInfoListener;
        // Created once here; getOutputFile returns this same file after each recording.
        this.outputFile = appController.appFileManager.getTemporarlyFile(".mp3");
        isRecording = false;
    }

    private void initialize(){
        isRecording = false;
        // A recorder that was never released is reused as already configured.
        if (recorder != null) return;
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(outputFile.getAbsolutePath());
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        if (onInfoListener != null) recorder.setOnInfoListener(onInfoListener);
    }
    public MediaRecorder getRecorder() {
        return recorder;
    }
    public boolean isRecording;
    public void startRecording() throws Exception {
        initialize();
        try {
            recorder.prepare();
            recorder.start();
        } catch (Exception ex) {
            // A failed prepare or start releases the recorder so the next attempt configures a new
            // one; isRecording stays false and the exception reaches the caller.
            recorder.release();
            recorder = null;
            throw ex;
        }
        isRecording = true;
    }
    public void stopRecording(){
        isRecording = false;
        try {
            if (recorder != null) {
                // stop can throw; the block below then releases whatever recorder is left.
                recorder.stop();
                recorder.release();
                recorder = null;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        try {
            if (recorder != null) recorder.release();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        recorder = null;
    }
}
