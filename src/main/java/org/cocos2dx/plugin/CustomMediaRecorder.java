/*
 * Records microphone audio into one temporary AAC file in a "voices" folder under the given
 * directory. It also plays stored voice files and reports recording timeouts, playback completion
 * and upload or download outcomes to the game's script side by queuing JavaScript calls on the GL
 * thread. The recorder and the player are each held in a single field, and the stop and release
 * paths set that field to null so the next use builds a fresh instance. A session runs
 * startAudioRecording, then stopAudioRecording (called directly or by the max-duration listener).
 * After that, onUploadDone either renames the temp file or deletes it.
 */
package org.cocos2dx.plugin;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class CustomMediaRecorder {

    /**
     * Base directory passed to the constructor; every other path here is derived from it.
     */
    private String externalDataPath = "";
    /**
     * Always externalDataPath plus a "voices" subfolder, for example "/data/x" becomes
     * "/data/x/voices"; every file name is resolved against it.
     */
    private String voiceStoragePath;//storage all voice were written
    private String uid;

    /**
     * Non-null only between initializeMediaRecord and the next stop or release, so a non-null
     * value means a configured or running recorder.
     */
    private MediaRecorder mediaRecorder;
    /**
     * At most one player exists, because playAudioFile stops and releases the previous one before
     * creating another.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Extension-less base name of the last recording, set by startAudioRecording and read by
     * playLastStoredVoice; it stays null until the first start.
     */
    private String lastFileRecord;

    public static final String FILE_VOICE_EXTEND = ".m4a";
    public static final String TEMP_FILE_RECORD = "tmp_record";
    public static final String TAG_VOICE_MESSAGE = "Plugin Voice Message";

    /**
     * Result codes of startAudioRecording, where 0 means recording started.
     */
    public static final int RECORD_ERROR_SUCCESS = 0;
    public static final int RECORD_ERROR_INITIAL_FAILURE = 1;//MediaRecorder can't be initialized
    public static final int RECORD_ERROR_IN_UPLOADING = 2;//Already have temp voice file
    public static final int RECORD_ERROR_EXCEPTION = 3;
    public static final int RECORD_ERROR_PERMISSION = 4;
    public static final int RECORD_ERROR_PARAMETER = 5;


    /**
     * mkdirs also creates any missing parent directories, so a nested dirLocation works even if it
     * does not yet exist.
     */
    public CustomMediaRecorder(String dirLocation) {
        this.externalDataPath = dirLocation;
        voiceStoragePath = externalDataPath + File.separator + "voices";
        File audioVoice = new File(voiceStoragePath);
        if (!audioVoice.exists())
            audioVoice.mkdirs();
    }

    public boolean initializeMediaRecord(){
        boolean success = true;
        if(mediaRecorder == null)
            mediaRecorder = new MediaRecorder();
        // MediaRecorder requires the source, then the output format, then the encoder, in that
        // order; a call out of order throws IllegalStateException, which this method turns into
        // false.
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            // Records 8000 Hz mono AAC at 12000 bit/s in an MPEG-4 container, which matches the
            // .m4a extension used for every file.
            mediaRecorder.setAudioSamplingRate(8000);
            mediaRecorder.setAudioEncodingBitRate(12000);
            mediaRecorder.setAudioChannels(1);

            // This listener is what stops the recording and notifies the script once the
            // setMaxDuration limit is reached.
            mediaRecorder.setOnInfoListener(infoListener);

        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            success = false;
        }
        return success;
    }

    public void prepareAudioSetting(){
    }

    public String getStorageLocation(){
        return voiceStoragePath;
    }

    /**
     * Start recording into the temp voice file
     * @param maxDuration   max duration of voice message (milliseconds)
     * @param isUploading is already have a recording voice file
     * @return one of the RECORD_ERROR_* codes
     */
    public int startAudioRecording(int maxDuration, boolean isUploading) {

        // Each recording overwrites the same temp file, <voices>/tmp_record.m4a. An existing temp
        // file blocks recording only when isUploading is true, which gives 2. Otherwise an
        // existing recorder is reused, or initializeMediaRecord creates one; a failure there gives
        // 1. An exception from setOutputFile through start gives 3.
        int returnCode = RECORD_ERROR_SUCCESS;
        lastFileRecord = TEMP_FILE_RECORD;
        String fullName = voiceStoragePath + File.separator + lastFileRecord + FILE_VOICE_EXTEND;

        File file = new File(fullName);
        if (file.exists() && isUploading) {
            returnCode = RECORD_ERROR_IN_UPLOADING;
        }
        else if(mediaRecorder != null || initializeMediaRecord()) {
            try {
                mediaRecorder.setOutputFile(fullName);
                // When this many milliseconds have been recorded, infoListener receives
                // MEDIA_RECORDER_INFO_MAX_DURATION_REACHED.
                mediaRecorder.setMaxDuration(maxDuration);
                mediaRecorder.prepare();
                mediaRecorder.start();
            }catch (Exception e) {
                e.printStackTrace();
                returnCode = RECORD_ERROR_EXCEPTION;
            }
        }
        else
            returnCode = RECORD_ERROR_INITIAL_FAILURE;

        return returnCode;
    }

    /***
     * Stop audio recording
     *
     * @return always 1
     */
    public int stopAudioRecording() {
        // Both the normal path and the catch path release the recorder and set it to null, so the
        // next startAudioRecording creates and configures a new one.
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
                mediaRecorder.release();
                mediaRecorder = null;
            }catch (RuntimeException ex){
                // if no valid audio/video data has been received when stop() is called
                String fullName = voiceStoragePath + File.separator + TEMP_FILE_RECORD + FILE_VOICE_EXTEND;
                File file = new File(fullName);
                // The delete result is only logged; a failed delete leaves the temp file, which
                // then blocks the next upload-time start.
                boolean deleted = file.delete();
                Log.d(TAG_VOICE_MESSAGE, "delete failed file: " + deleted);
                mediaRecorder.release();
                mediaRecorder = null;
            }
        }
        return 1;// return positive integer if did success
    }

    /**
     * Plays the path built from lastFileRecord and returns playAudioFile's result unchanged.
     */
    public int playLastStoredVoice() {
        String fullName = voiceStoragePath + File.separator + lastFileRecord+ FILE_VOICE_EXTEND;
        return playAudioFile(fullName);
    }

    /**
     * prepare() is synchronous, so the duration in milliseconds is known before start and is
     * returned. If setting the source or preparing throws IOException, the player is released and
     * -1 is returned.
     */
    public int playAudioFile(final String fullName) {

        stopAudioPlay();
        mediaPlayer = new MediaPlayer();

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Releasing first leaves the field null before the script callback runs, so the
                // script can start another clip without hitting this finished player.
                stopAudioPlay();
                onPlayCompletion(fullName);
            }
        });

        try {
            mediaPlayer.setDataSource(fullName);
            mediaPlayer.prepare();

        } catch (IOException e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
            return -1;
        }
        int duration = mediaPlayer.getDuration();
        mediaPlayer.start();

        return duration;
    }

    /**
     * A player that exists but is not playing, such as one that has finished, is left alone here,
     * whereas stopAudioPlay releases it in any state.
     */
    public void stopAudioPlayIfPlaying(){
        if(mediaPlayer != null && mediaPlayer.isPlaying()) {
            stopAudioPlay();
        }
    }

    /**
     * Always returns 1, whether or not a player existed.
     */
    public int stopAudioPlay() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        return 1;
    }

    /**
     * queueEvent defers the script call to the GL thread. The path goes between double quotes, for
     * example fr.voiceMessage.onAudioPlayCompletion("/x/voices/a.m4a").
     */
    public void onPlayCompletion(final String fullName){
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                String callFunc = "fr.voiceMessage.onAudioPlayCompletion(\"" + fullName + "\")";
                Cocos2dxJavascriptJavaBridge.evalString(callFunc);
            }
        });
    }

    /**
     * Releases both objects without calling stop first and leaves both fields null.
     */
    public void release() {
        if(mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if(mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * For example "abc" becomes <voices>/abc.m4a.
     */
    public String getFullFileName(String fileName){
        return voiceStoragePath + File.separator + fileName + FILE_VOICE_EXTEND;
    }

    /**
     * Real time media amplitude
     * must Have start invoked previously
     * @return the maximum absolute amplitude that was sampled since the last call to this method, or -1 if there is no recorder
     */
    public int getVolumeRecording(){
        if(mediaRecorder != null)
            return mediaRecorder.getMaxAmplitude();
        return -1;
    }

    /**
     * time is in seconds, because lastModified milliseconds are divided by 1000 with truncation.
     * For example, 1700000000999 ms becomes 1700000000 s, and the file is deleted only if that is
     * strictly below time. Subdirectories are skipped, and only successful deletions are counted.
     */
    public int deleteFileBefore(int time){
        int countFileDeleted = 0;
        File dirPath = new File(voiceStoragePath);
        if(dirPath.exists()){
            File[] files = dirPath.listFiles();
            for (int i = 0; i < files.length; i++){
                File file = files[i];
                if(!file.isDirectory()){
                    long createdTime = file.lastModified()/1000;
                    if(createdTime < time){
                        if(file.delete())
                            countFileDeleted++;
                    }
                }
            }
        }
        return countFileDeleted;
    }

    /**
     * fileName is taken relative to the voices folder exactly as given, with no extension added.
     * On success the temp file is renamed to it; on failure the temp file is deleted. In both
     * cases the script receives onUploadFileCompletion with the name and the flag.
     */
    public void onUploadDone(final String fileName, final boolean isSuccess){
        File oldFile = new File(voiceStoragePath, TEMP_FILE_RECORD + FILE_VOICE_EXTEND);
        File newFile = new File(voiceStoragePath, fileName);
        Log.d(TAG_VOICE_MESSAGE, "upload done: " + fileName );
        if(isSuccess){//maybe have new temp file record == newFile
            if(oldFile.exists())
                oldFile.renameTo(newFile);
        }
        else{
            if(oldFile.exists())
                oldFile.delete();
        }

        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                String isSuccStr = String.valueOf(isSuccess);
                String callFunc = "fr.voiceMessage.onUploadFileCompletion(\"" + fileName + "\"," + isSuccStr + ")";
                Log.d(TAG_VOICE_MESSAGE, "callJS: " + callFunc);
                Cocos2dxJavascriptJavaBridge.evalString(callFunc);
            }
        });
    }

    /**
     * fullName is used as a complete path. When needPlay is set, playback starts before the script
     * callback is queued, whatever isSuccess is.
     */
    public void onDownloadDone(final String fullName, final boolean needPlay, final boolean isSuccess){
        Log.d(TAG_VOICE_MESSAGE, "download done " + fullName);
        if(needPlay)
            playAudioFile(fullName);
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                String isSuccStr = String.valueOf(isSuccess);
                String callFunc = "fr.voiceMessage.onDownloadFileCompletion(\"" + fullName + "\"," + isSuccStr + ")";
                Log.d(TAG_VOICE_MESSAGE, "callJS: " + callFunc);
                Cocos2dxJavascriptJavaBridge.evalString(callFunc);
            }
        });
    }

    /**
     * Attached to the recorder in initializeMediaRecord. Info codes other than max-duration are
     * ignored. On timeout it queues onRecorderTimeout for the script and then stops and releases
     * the recorder.
     */
    private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {

        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        String callFunc = "fr.voiceMessage.onRecorderTimeout()";
                        Cocos2dxJavascriptJavaBridge.evalString(callFunc);
                    }
                });
                stopAudioRecording();
            }
        }
    };
}
