package org.cocos2dx.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import server.VoiceMessageServer;

@RunWith(RobolectricTestRunner.class)
public class VoiceWrapperTest {
    private static final String[] PERMISSIONS = { "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO" };
    private static final byte[] AUDIO = "ftypM4A voice voice voice voice".getBytes();
    private VoiceMessageServer server;
    private AppActivity game;
    private VoiceWrapper voice;
    private File voices;
    private int seen;

    @Before
    public void setUp() throws Exception {
        server = new VoiceMessageServer(0, "key-one", "key-two");
        game = Robolectric.buildActivity(AppActivity.class).setup().get();
        voice = (VoiceWrapper) game.plugins.get("VoiceWrapper");
        voices = new File(game.getExternalFilesDir(null), "voices");
        connect("key-two", server.getUploadUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void connect(String key2, String upload) {
        voice.initParamHttpConnect("{\"key1\":\"key-one\",\"key2\":\"" + key2 + "\",\"downTime\":5000,\"upTime\":5000,"
                + "\"uploadUrl\":\"" + upload + "\",\"downloadUrl\":\"" + server.getDownloadUrl() + "\"}");
    }

    /** Records a message: the microphone's audio is written where the recorder puts it. */
    private void record(boolean send) throws IOException {
        shadowOf(game.getApplication()).grantPermissions(PERMISSIONS);
        assertEquals(0, voice.callStartRecording("{\"duration\":30000}"));
        Files.write(new File(voices, "tmp_record.m4a").toPath(), AUDIO);
        voice.jsCallStopAudioRecording("{\"isSend\":" + send + ",\"addInfo\":\"user7\"}");
    }

    /** Waits for the game's next call of fr.voiceMessage.name and returns its arguments. */
    private String completion(String name) throws Exception {
        String call = "fr.voiceMessage." + name + "(";
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> scripts = Cocos2dxJavascriptJavaBridge.getScripts();
            for (; seen < scripts.size(); seen++) {
                if (scripts.get(seen).startsWith(call)) {
                    return scripts.get(seen++).substring(call.length());
                }
            }
        }
        throw new AssertionError("no " + name);
    }

    private static File playable(File file, int duration) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(duration, 0));
        return file;
    }

    @Test
    public void recordUploadThenDownloadAndPlay() throws Exception {
        record(true);
        String upload = completion("onUploadFileCompletion");
        assertTrue(upload, upload.matches("\"voice_.*\\.m4a\",true\\)"));
        File kept = new File(voices, upload.substring(1, upload.indexOf("\",")));
        assertArrayEquals(AUDIO, Files.readAllBytes(kept.toPath()));

        assertTrue(kept.delete());
        playable(kept, 1500);
        voice.jsCallDownloadFromPhpServer("{\"fileName\":\"" + kept.getName() + "\",\"playNow\":true}");
        assertEquals("\"" + kept + "\",true)", completion("onDownloadFileCompletion"));
        assertArrayEquals(AUDIO, Files.readAllBytes(kept.toPath()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("\"" + kept + "\")", completion("onAudioPlayCompletion"));

        // writing the download fails where a folder has the file's name
        assertTrue(kept.delete() && kept.mkdir());
        voice.jsCallDownloadFromPhpServer("{\"fileName\":\"" + kept.getName() + "\",\"playNow\":false}");
        assertEquals("\"\",false)", completion("onDownloadFileCompletion"));
    }

    @Test
    public void startRecordingAnswersPermissionBadJsonAndPendingUpload() throws Exception {
        assertEquals(4, voice.callStartRecording("{\"duration\":30000}"));
        assertEquals(VoiceWrapper.VoicePermissionCode, shadowOf(game).getLastRequestedPermission().requestCode);
        assertArrayEquals(PERMISSIONS, shadowOf(game).getLastRequestedPermission().requestedPermissions);

        record(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, voice.callStartRecording("{\"duration\":30000}"));
        completion("onUploadFileCompletion");
        assertEquals(5, voice.callStartRecording("{duration"));
        assertEquals(0, voice.callStartRecording("{\"duration\":30000}"));
    }

    @Test
    public void refusedHashAndEscapingFileNameFail() throws Exception {
        connect("wrong-key", server.getUploadUrl());
        record(true);
        assertEquals("\"\",false)", completion("onUploadFileCompletion"));
        assertFalse(new File(voices, "tmp_record.m4a").exists());

        voice.jsCallDownloadFromPhpServer("{\"fileName\":\"../../shared_prefs/x.xml\",\"playNow\":false}");
        assertEquals("\"\",false)", completion("onDownloadFileCompletion"));
    }

    @Test
    public void everySendIsAnsweredOnce() throws Exception {
        // a retry sent before the first send starts uploads nothing more
        record(true);
        voice.jsCallUploadPhp("{\"userid\":\"user7\"}");
        assertTrue(completion("onUploadFileCompletion").endsWith(",true)"));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> scripts = Cocos2dxJavascriptJavaBridge.getScripts();
        assertFalse(scripts.subList(seen, scripts.size()).toString().contains("onUploadFileCompletion"));

        // no audio reached the recorder: there is no file to send
        assertEquals(0, voice.callStartRecording("{\"duration\":30000}"));
        voice.jsCallStopAudioRecording("{\"isSend\":true,\"addInfo\":\"user7\"}");
        assertEquals("\"\",false)", completion("onUploadFileCompletion"));

        // the server answers without a name
        HttpServer nameless = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        nameless.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("{}".getBytes());
            ex.close();
        });
        nameless.start();
        connect("key-two", "http://127.0.0.1:" + nameless.getAddress().getPort() + "/");
        record(true);
        assertEquals("\"\",false)", completion("onUploadFileCompletion"));
        nameless.stop(0);
    }

    @Test
    public void playbackStorageAndCleanup() throws Exception {
        assertEquals(voices.getPath(), voice.jsCallGetStorageLocation());
        assertEquals(-1, voice.jsCallGetAmplitude());
        record(false);
        playable(new File(voices, "tmp_record.m4a"), 700);
        assertEquals(700, voice.jsCallPlayLastStoredVoice());
        File old = playable(new File(voices, "old.m4a"), 900);
        Files.write(old.toPath(), AUDIO);
        assertEquals(900, voice.jsCallPlayVoiceByName("{\"fileName\":\"old\"}"));
        voice.jsCallStopAudioPlay();
        // the stop silences the first voice too: neither plays to its end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(Cocos2dxJavascriptJavaBridge.getScripts().toString().contains("onAudioPlayCompletion"));
        ShadowMediaPlayer.addException(DataSource.toDataSource(new File(voices, "gone.m4a").getPath()), new IOException("missing"));
        assertEquals(-1, voice.jsCallPlayVoiceByName("{\"fileName\":\"gone\"}"));

        long now = System.currentTimeMillis() / 1000;
        assertTrue(old.setLastModified((now - 3 * 86400) * 1000));
        assertEquals(1, voice.jsCallDeleteFileBefore("{\"dateDelete\":" + (now - 86400) + "}"));
        assertFalse(old.exists());
        assertEquals(-1, voice.jsCallDeleteFileBefore("{}"));
    }
}
