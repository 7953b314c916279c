/*
 * Sends and fetches voice recordings over HTTP, using zlib compression and signing each request
 * with an HMAC-SHA256 digest written in hex. The public entry points post their work to the main
 * looper. There, the private do* methods build AsyncHttpClient requests and report the outcome
 * through the recorder's onUploadDone or onDownloadDone callbacks. A download first checks that
 * the target file resolves inside the storage folder, then inflates the response and writes it
 * there. An upload reads the recording, deflates it into a temporary .zip beside it and posts that
 * file with the user id and hash. The isUploading flag is shared across calls so that a new upload
 * is not started while one is in flight.
 */
package org.cocos2dx.plugin;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceMessageClient {

    /**
     * Timeouts are in milliseconds and are handed to AsyncHttpClient.setTimeout when each request
     * is built. They stay at 10000 until setUploadTimeout or setDownloadTimeout changes them.
     */
    private int upTimeout = MAX_TIME_UPLOAD;
    private int downTimeout = MAX_TIME_DOWNLOAD;
    /**
     * Set just before an upload is posted and cleared in each response callback. It is read by
     * uploadVoiceHttp and checkIsUploading.
     */
    private boolean isUploading = false;
    /**
     * Path of the temporary compressed file for the current upload, kept as a field so the
     * response callbacks can delete it.
     */
    private String lastFileUp;
    /**
     * Server-assigned name of the last upload. It is cleared before each post, so the failure
     * callbacks report whatever it holds at that point.
     */
    private String fileNameServer;

    public void setUploadTimeout(int time) {
        upTimeout = time;
    }

    public void setDownloadTimeout(int time) {
        downTimeout = time;
    }

    /**
     * 1000 * 10 ms gives a 10 second default for both directions.
     */
    public static final int MAX_TIME_UPLOAD = 1000 * 10;
    public static final int MAX_TIME_DOWNLOAD = 1000 * 10;

    /**
     * Called on the main thread through downloadVoiceHttp. A fileName that would resolve outside
     * path, such as "../x", is reported as a failure before any network work.
     */
    private void doClientDownloadVoice(final String url, final String path, final String fileName, final String key, final CustomMediaRecorder recorder,final boolean needPlay) {
        if (!isInsideFolder(path, new File(path + File.separator + fileName))) {
            recorder.onDownloadDone("",false,false);
            Log.d(CustomMediaRecorder.TAG_VOICE_MESSAGE,"download failed: invalid file name " + fileName);
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(downTimeout);

        final long startTime = System.currentTimeMillis();

        // The server authorises the GET with the HMAC-SHA256 of the file name under key, sent as
        // lowercase hex in "hash_key" next to "name".
        byte[] hashResult = this.calculateDownloadHash(fileName,key);
        String hashString = toHex(hashResult);

        RequestParams params = new RequestParams();
        params.put("name",fileName);
        params.put("hash_key",hashString);

        // The binary handler accepts only these response content types.
        String[] allowedContentType = new String[]{"application/octet-stream", "text/html"};

        BinaryHttpResponseHandler binHandler = new BinaryHttpResponseHandler(allowedContentType) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                String fullName = path + File.separator + fileName;

                File downFile = new File(fullName);
                try {
                    // The server sends zlib-compressed bytes, which are inflated before writing.
                    // The file on disk therefore holds the playable recording, and any existing
                    // file with the same name is overwritten.
                    byte[] comData = CustomCompress.zlibInflate(binaryData);
                    FileOutputStream output = new FileOutputStream(downFile);
                    try {
                        output.write(comData);
                    } finally {
                        output.close();
                    }

                    long endTime = System.currentTimeMillis();

                    long dur = endTime - startTime;
                    Log.d(CustomMediaRecorder.TAG_VOICE_MESSAGE,"download time(ms): " + dur);
                    // Success hands the recorder the full path and passes needPlay through so it
                    // can start playback.
                    recorder.onDownloadDone(fullName,needPlay,true);

                } catch (IOException e) {
                    e.printStackTrace();
                    // An inflate or write error is reported like a network failure: empty name, no
                    // playback.
                    recorder.onDownloadDone("",false,false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                recorder.onDownloadDone("",false,false);
                Log.d(CustomMediaRecorder.TAG_VOICE_MESSAGE,"download failed: " + error.getMessage());
            }
        };

        try {
            client.get(url,params,binHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once. The client is created and the request started on the main thread whichever
     * thread calls this, and the result arrives only through the recorder callbacks.
     */
    public void downloadVoiceHttp(final String url, final String path, final String fileName, final String key, final CustomMediaRecorder recorder,final boolean needPlay) {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                doClientDownloadVoice(url, path, fileName, key, recorder,needPlay);
            }
        });
    }

    /**
     * The whole recording is read into an array sized by File.length(). It is then deflated,
     * hashed and written to a temporary zip, which is posted as a multipart form. A read or
     * temp-file write error reports onUploadDone("", false) and stops.
     */
    private void doClientUploadHttp(final String url, final String fullName, final String userid, final String key1,final String key2, final CustomMediaRecorder recorder) {

        RequestParams params = new RequestParams();

        File upFile = new File(fullName);

        byte[] byteFile = new byte[(int) upFile.length()];
        try {
            FileInputStream fis = new FileInputStream(upFile);
            try {
                fis.read(byteFile);
            } finally {
                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            recorder.onUploadDone("", false);
            return;
        }

        // The hash is taken over the compressed bytes, which are exactly the bytes that get
        // uploaded.
        byte[] comData = CustomCompress.zlibDeflate(byteFile);

        byte[] hashResult = calculateUploadHash(comData,userid,key1,key2);

        // The temporary file sits in the same directory as the recording and is named
        // TEMP_FILE_RECORD plus ".zip".
        lastFileUp = upFile.getParent() + File.separator + CustomMediaRecorder.TEMP_FILE_RECORD + ".zip";

        File tmpFile = new File(lastFileUp);
        try {
            FileOutputStream fos = new FileOutputStream(tmpFile);
            try {
                fos.write(comData);
            } finally {
                fos.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            recorder.onUploadDone("", false);
            return;
        }
        fileNameServer = "";

        // If the hash could not be computed, the method ends here without posting anything.
        if (hashResult != null) {
            String hashKey = toHex(hashResult);
            try {
                // The File is sent as the multipart part "userfile".
                params.put("userfile",tmpFile);
                params.put("user_id",userid);
                params.put("hash_key",hashKey);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            final long startTime = System.currentTimeMillis();
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(upTimeout);
            // Raised before the post so that a second uploadVoiceHttp call is skipped while this
            // request is pending.
            isUploading = true;

            JsonHttpResponseHandler jsonHandler = new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    long endTime = System.currentTimeMillis();

                    long dur = endTime - startTime;
                    isUploading = false;

                    // The temporary zip is deleted on success and in both failure callbacks.
                    File f = new File(lastFileUp);
                    f.delete();
                    try {
                        // The reply must carry a "name" string. If it does not, failure is
                        // reported with the still-empty name.
                        fileNameServer = response.getString("name");
                        Log.d(CustomMediaRecorder.TAG_VOICE_MESSAGE,"upload time: " + dur);
                        recorder.onUploadDone(fileNameServer, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        recorder.onUploadDone(fileNameServer, false);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                    File f = new File(lastFileUp);
                    f.delete();
                    isUploading = false;
                    recorder.onUploadDone(fileNameServer, false);
                    long endTime = System.currentTimeMillis();

                    long dur = endTime - startTime;
                    Log.d(CustomMediaRecorder.TAG_VOICE_MESSAGE,"Failure: time - " + dur + " message: " + error.getMessage());
                }


                // This overload receives failures whose response body is not JSON.
                @Override
                public void onFailure(int statusCode, Header[] headers, String errorMessage, Throwable error) {
                    File f = new File(lastFileUp);
                    f.delete();
                    isUploading = false;
                    recorder.onUploadDone(fileNameServer, false);
                    long endTime = System.currentTimeMillis();

                    long dur = endTime - startTime;
                    Log.d(CustomMediaRecorder.TAG_VOICE_MESSAGE,"Failure: " + dur + " message: " + errorMessage);
                }
            };
            try {
                client.post(url, params, jsonHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * isUploading is checked twice. The first check avoids queuing at all. The second, on the main
     * thread, catches a case where two calls both passed the first check before either queued task
     * ran.
     */
    public void uploadVoiceHttp(final String url, final String fullName, final String userid, final String key1, final String key2, final CustomMediaRecorder recorder) {

        if (!isUploading) {
            Handler mainHandler = new Handler(Looper.getMainLooper());

            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (!isUploading) {
                        doClientUploadHttp(url, fullName, userid, key1, key2, recorder);
                    }
                }
            });
        }
    }

    /**
     * Lets the recording code learn whether an upload is still in flight.
     */
    public boolean checkIsUploading() {
        return isUploading;
    }

    /**
     * Two chained HMAC-SHA256 steps. The first is h1 = HMAC(key1, compressed data). The second is
     * HMAC(key2, hex(h1) + userid). For example, the 64 hex characters of h1 followed by userid
     * "42" make a 66-character input. The method returns 32 bytes, or null if the algorithm or a
     * key is rejected. Strings are turned into bytes with the platform default charset.
     */
    private byte[] calculateUploadHash(byte[] byteFile,String userid, String key1, String key2) {
        byte[] result = null;
        try {
            Key sk1 = new SecretKeySpec(key1.getBytes(), HMAC_SHA256);
            Mac mac = Mac.getInstance(sk1.getAlgorithm());
            mac.init(sk1);
            byte[] hmac = mac.doFinal(byteFile);

            Key sk2 = new SecretKeySpec(key2.getBytes(), HMAC_SHA256);
            mac = Mac.getInstance(sk2.getAlgorithm());
            mac.init(sk2);

            String tmp = toHex(hmac) + userid;
            result = mac.doFinal(tmp.getBytes());

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * HMAC-SHA256 of the file name under key; null if the algorithm or key is rejected.
     */
    private byte[] calculateDownloadHash(String fileName, String key) {
        byte[] result = null;

        try {
            Key sk1 = new SecretKeySpec(key.getBytes(), HMAC_SHA256);
            Mac mac = Mac.getInstance(sk1.getAlgorithm());
            mac.init(sk1);

            result = mac.doFinal(fileName.getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Both paths are canonicalised, so ".." and symlinks are resolved before comparing. The
     * appended separator keeps "/data/voice2/a" from matching base "/data/voice". For example,
     * path "/data/voice" with file "/data/voice/../a.amr" gives "/data/a.amr", which does not
     * start with "/data/voice/", so the result is false. An IOException also counts as outside.
     */
    private static boolean isInsideFolder(String path, File file) {
        try {
            String base = new File(path + File.separator).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, so a 32-byte HMAC gives 64 characters. A
     * negative byte prints as its unsigned value, so (byte)-1 becomes "ff".
     */
    private static String toHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();

        for (byte bb : bytes) {
            result.append(String.format("%02x", bb));
        }
        return result.toString();
    }

    public static final String HMAC_SHA256 = "HmacSHA256";
}
