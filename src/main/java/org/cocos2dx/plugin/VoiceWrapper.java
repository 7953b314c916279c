/*
 * Connects JSON-string calls from the game side to voice recording, playback and HTTP transfer.
 * The constructor builds a VoiceMessageClient and a CustomMediaRecorder rooted at the app's
 * external files directory. initParamHttpConnect has to run before uploads or downloads, because
 * it supplies the HMAC keys, URLs and timeouts. Each jsCall method parses its JSON argument and
 * delegates to the recorder or client. JSON errors are caught and logged, and the int-returning
 * methods then give -1. Recording checks the storage and microphone permissions first and asks the
 * user for them when either is missing.
 */
package org.cocos2dx.plugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceWrapper implements PluginListener {

    public final int PluginType = 5;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public static final int VoicePermissionCode = 1001;

    public Context mContext;

    private CustomMediaRecorder voiceMessage;
    private VoiceMessageClient voiceClient;

    /**
     * Empty until initParamHttpConnect runs. key1 signs downloads and the first upload HMAC step;
     * key2 signs the second upload step.
     */
    private String key1 = "";
    private String key2 = "";

    private String downloadUrl;
    private String upLoadUrl;

    /**
     * Any exception while locating or creating the directory is caught and leaves voiceMessage
     * null. The playback, amplitude and stop methods test for null; the others call it directly.
     */
    public VoiceWrapper(Context context) {

        mContext = context;
        voiceClient = new VoiceMessageClient();
        try {
            File dir = mContext.getExternalFilesDir(null);
            if (!dir.exists()) {
                dir.mkdir();
            }
            voiceMessage = new CustomMediaRecorder(dir.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Expects the keys key1, key2, downTime and upTime (both in ms), uploadUrl and downloadUrl.
     * Fields are assigned in that order, so a missing key leaves that field and every later one
     * unchanged.
     */
    public void initParamHttpConnect(String data) {
        try {
            JSONObject jsonData = new JSONObject(data);
            key1 = jsonData.getString("key1");
            key2 = jsonData.getString("key2");
            voiceClient.setDownloadTimeout(jsonData.getInt("downTime"));
            voiceClient.setUploadTimeout(jsonData.getInt("upTime"));
            upLoadUrl = jsonData.getString("uploadUrl");
            downloadUrl = jsonData.getString("downloadUrl");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * If permission is missing, returns RECORD_ERROR_PERMISSION without recording; the request is
     * shown asynchronously, so the caller has to try again. If "duration" is missing, returns
     * RECORD_ERROR_PARAMETER. Otherwise returns the recorder's result, which is also told whether
     * an upload is pending.
     */
    public int callStartRecording(String data) {

        int maxDur;
        Log.d(CustomMediaRecorder.TAG_VOICE_MESSAGE, "start recording");

        if(!checkPermission()) {
            requestPermission();
            return CustomMediaRecorder.RECORD_ERROR_PERMISSION;
        } else {


            try {
                JSONObject jsonData = new JSONObject(data);
                maxDur = jsonData.getInt("duration");

            } catch (JSONException e) {
                e.printStackTrace();
                return CustomMediaRecorder.RECORD_ERROR_PARAMETER;
            }
            Log.wtf(CustomMediaRecorder.TAG_VOICE_MESSAGE, "start recording");

            return this.voiceMessage.startAudioRecording(maxDur, this.voiceClient.checkIsUploading());

        }
    }

    /**
     * Uploads the temporary recording file, using the JSON "userid" as the user id and for the
     * upload HMAC.
     */
    public void jsCallUploadPhp(String data) {
        try {
            JSONObject jsonData = new JSONObject(data);
            final String uid = jsonData.getString("userid");
            this.voiceClient.uploadVoiceHttp(upLoadUrl, this.voiceMessage.getFullFileName(CustomMediaRecorder.TEMP_FILE_RECORD), uid, key1, key2, this.voiceMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * "isSend" and "addInfo" are parsed before recording stops, so malformed JSON leaves the
     * recording running. Recording is stopped before the upload so the file is complete. Note that
     * "addInfo" is what gets sent in the user id field.
     */
    public void jsCallStopAudioRecording(String data) {

        try {
            JSONObject jsonData = new JSONObject(data);
            boolean needUpload = jsonData.getBoolean("isSend");
            String info = jsonData.getString("addInfo");

            this.voiceMessage.stopAudioRecording();

            if (needUpload) {
                this.voiceClient.uploadVoiceHttp(upLoadUrl, this.voiceMessage.getFullFileName(CustomMediaRecorder.TEMP_FILE_RECORD), info, key1, key2, this.voiceMessage);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int jsCallPlayLastStoredVoice() {
        if(this.voiceMessage != null) {
            return this.voiceMessage.playLastStoredVoice();
        }

        return -1;
    }

    /**
     * The bare "fileName" is resolved against the storage location by the recorder. The player's
     * result is returned, or -1 if the JSON is bad.
     */
    public int jsCallPlayVoiceByName(String data) {
        int result = -1;
        try {
            JSONObject jsonData = new JSONObject(data);
            final String fileName = jsonData.getString("fileName");
            result = this.voiceMessage.playAudioFile(this.voiceMessage.getFullFileName(fileName));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public void jsCallStopAudioPlay() {
        if (this.voiceMessage != null) {
            this.voiceMessage.stopAudioPlayIfPlaying();
        }
    }

    /**
     * Downloads into the recorder's storage location, signed with key1. "playNow" is passed
     * through to decide whether playback follows the download.
     */
    public void jsCallDownloadFromPhpServer(String data) {

        try {
            JSONObject jsonData = new JSONObject(data);
            String fileName = jsonData.getString("fileName");
            boolean needPlay = jsonData.getBoolean("playNow");
            this.voiceClient.downloadVoiceHttp(downloadUrl, this.voiceMessage.getStorageLocation(), fileName, key1, this.voiceMessage, needPlay);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Casts the stored Context, so a non-Activity context throws ClassCastException here and in
     * both permission methods.
     */
    public Activity getActivity() {
        return (Activity) mContext;
    }

    public int jsCallGetAmplitude() {
        if(this.voiceMessage != null) {
            return this.voiceMessage.getVolumeRecording();
        }
        return -1;
    }

    public void jsCallPrepareAudioSetting() {
        this.voiceMessage.prepareAudioSetting();
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * True only when both WRITE_EXTERNAL_STORAGE and RECORD_AUDIO are granted.
     */
    public boolean checkPermission()   {
        int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int result1 = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO);

        return result == PackageManager.PERMISSION_GRANTED && result1 == PackageManager.PERMISSION_GRANTED;
    }

    public String jsCallGetStorageLocation() {
        return this.voiceMessage.getStorageLocation();
    }

    /**
     * The "dateDelete" value is passed unchanged to the recorder. Its result is returned, or -1 on
     * bad JSON.
     */
    public int jsCallDeleteFileBefore(String data) {
        int result = -1;
        try {
            JSONObject jsonData = new JSONObject(data);
            int dateDelete = jsonData.getInt("dateDelete");
            result = this.voiceMessage.deleteFileBefore(dateDelete);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * When the system says a rationale should be shown, an explanation dialog is posted to the
     * main thread, and its YES button requests both permissions. Otherwise both are requested
     * directly. It returns true in every branch, so the return value does not show whether access
     * was granted; the grant outcome arrives in onRequestPermissionsResult.
     */
    public boolean requestPermission()   {
        Log.i(CustomMediaRecorder.TAG_VOICE_MESSAGE,"start request permission");
        int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int result1 = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO);

        if (result == PackageManager.PERMISSION_GRANTED && result1 == PackageManager.PERMISSION_GRANTED) {
            return true;

        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO)) {

                PluginWrapper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(CustomMediaRecorder.TAG_VOICE_MESSAGE,"in popup request");
                        String mess = "Please Grant Permission to send voice message";
                        String title = "Voice message";
                        String yes = "YES";
                        String no = "NO";

                        // Swaps in Vietnamese text when the default locale language is "vi".
                        if (Locale.getDefault().getLanguage().compareTo("vi") == 0)
                        {
                            mess = "Cấp quyền cho ứng dụng gửi tin nhắn thoại";
                            title = "Tin nhắn thoại";
                            yes = "Đồng ý";
                            no  = "Bỏ qua";
                        }

						// setCancelable(false) means the dialog can only be closed with one of its
						// two buttons.
						AlertDialog.Builder dialog = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog_Alert);
                        dialog.setTitle(title);
                        dialog.setMessage(mess)
                                .setCancelable(false)
                                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        //  Action for 'NO' Button
                                        dialog.cancel();
                                    }
                                })
                                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        //  Action for 'YES' Button
                                        ActivityCompat.requestPermissions(getActivity(),
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                                                VoicePermissionCode);
                                    }
                                });
                        Log.i(CustomMediaRecorder.TAG_VOICE_MESSAGE,"request done");
						AlertDialog aDialog = dialog.create();
                        aDialog.show();
                    }
                });

            } else {
                Log.d(CustomMediaRecorder.TAG_VOICE_MESSAGE,"request permission failed");
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                        VoicePermissionCode);
            }
        }
        return true;
    }

    /**
     * Results come in the order they were requested, storage first and then audio. Both are kept
     * only in local variables.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        boolean StoragePermission;

        switch (requestCode) {
            case VoicePermissionCode: {

                if (grantResults.length > 0) {
                    StoragePermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean RecordPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                }
                break;
            }
        }
    }
}
