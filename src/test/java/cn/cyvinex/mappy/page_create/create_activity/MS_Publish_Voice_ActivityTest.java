/*
 * Tests the voice-post screen by starting it directly with an explicit intent rather than from the
 * main screen. A custom MediaRecorder shadow, registered through @Config, writes fixed bytes into
 * the recorder's output file whenever recording stops. The test records by clicking the record
 * button twice, adds text and publishes. It then reads the stored file back through the backend to
 * check that exactly those bytes were uploaded as an audio post.
 */
package cn.cyvinex.mappy.page_create.create_activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import backend.PublishApi;
import backend.Store;
import cn.cyvinex.mappy.R;
import host.Host;

/** The voice recorder, started by its intent: it records from the microphone and publishes an audio blog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MS_Publish_Voice_ActivityTest.Microphone.class)
public class MS_Publish_Voice_ActivityTest {

    /** The device's microphone: a recording leaves AMR bytes in the recorder's output file. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Runs instead of MediaRecorder.stop for every recorder in this test class.
         */
        @Implementation
        protected void stop() {
            // Lets the Robolectric shadow do its own stop work before the output file is written.
            super.stop();
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write("#!AMR\n voice".getBytes(StandardCharsets.ISO_8859_1));
            } catch (IOException e) {
                // stop() declares no checked exceptions, so a write failure is rethrown unchecked
                // and fails the test.
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void recordsAndPublishesVoicePost() throws IOException {
        Store.User me = Host.signedIn("13900000091", "Ann");
        // Granted before the screen starts so recording is allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity voice = Host.start(new Intent(RuntimeEnvironment.getApplication(), MS_Publish_Voice_Activity.class));
        // The first click starts recording and the second stops it, which runs the shadow's stop()
        // and fills the file.
        voice.findViewById(R.id.ms_recoder_recode_btn).performClick();
        voice.findViewById(R.id.ms_recoder_recode_btn).performClick();
        ((EditText) voice.findViewById(R.id.ms_recoder_edit_text)).setText("birdsong");
        voice.findViewById(R.id.ms_title_bar_commit_text_btn).performClick();
        Host.waitFor(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        // Takes the first post listed for the signed-in user; the test creates only this one.
        PublishApi.Post p = PublishApi.of(Host.boot()).postsOf(me.identifier).get(0);
        assertEquals("audio", p.file_type);
        assertEquals("birdsong", p.remark);
        // Exactly one file, the recording.
        assertEquals(1, p.files.size());
        assertEquals("#!AMR\n voice", new String(Host.boot().store.readFile(p.files.get(0)), StandardCharsets.ISO_8859_1));
    }
}
