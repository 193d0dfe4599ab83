/*
 * Records a short voice clip with a caption and topic labels, and posts it as an audio blog.
 * initData builds a draft MS_Publish with a single audio file entry. The record button toggles a
 * MediaRecorder that writes to path_3gpp, while a one-second Timer drives the elapsed-time label
 * and the seconds count. The play button toggles a MediaPlayer over the recorded file; recording
 * hides the play button, and playing disables the record button. The commit button moves the
 * recording onto path, fills in the caption and duration, and posts the draft.
 */
package cn.cyvinex.mappy.page_create.create_activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_PublishFile;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.utils.LableFlowLayout;
import cn.cyvinex.mappy.utils.Utils;

import com.google.gson.JsonObject;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/*****************************************************************
 *  ms发布
 *****************************************************************/
public class MS_Publish_Voice_Activity extends MS_BaseActivity {

    private MS_TitleBar titleBar;
    private ImageButton recoder_btn, player;
    private EditText editText;
    private RelativeLayout ms_recoder_topic_btn;//话题
    private ArrayList<String> _lableslist;//标签
    private LableFlowLayout flowLayout;//标签
    private TextView textView, time_lable;//字数 计时
    /**
     * True only between a successful recorder.start() and the next __stop_recorde; onClick reads
     * it to choose between starting and stopping.
     */
    private Boolean isRecoding = false;
    /**
     * Non-null while a clip is playing; __stop_play always sets it back to null.
     */
    private MediaPlayer mediaPlayer;
    /**
     * These two fields belong to this instance of the activity.
     * __stop_recorde releases the recorder and sets it back to null.
     */
    private AudioRecord audioRecord;
    private MediaRecorder recorder;
    /**
     * path is the name the draft's file entry points at; path_3gpp is where MediaRecorder writes.
     * Both sit in the disk cache directory.
     */
    private String path, path_3gpp;
    /**
     * Whole seconds counted by the timer task for the current recording; publish turns it into the
     * duration in milliseconds.
     */
    private int seconds = 0;
    private Timer _timer;

    /**
     * Draft that this screen fills in and publish posts.
     */
    private MS_Publish blog;

    @Override
    protected void initData(Bundle savedInstanceState) {
        path = Utils.getDiskCacheDir(this) + "/aaa.mp3";
        path_3gpp = Utils.getDiskCacheDir(this) + "/aaa.3gpp";

        // Removes a file left at path by an earlier session; path_3gpp is not touched here and is
        // overwritten when recording starts.
        __clean_tmp_file();

        // The draft always carries exactly one audio file entry, and that entry points at path.
        // Playback reads the recording from path_3gpp, or from path once publish has renamed it.
        blog = new MS_Publish();
        blog.file_type = "audio";
        MS_PublishFile msPublishFile = new MS_PublishFile();
        msPublishFile.datapath = path;
        blog.files.add(msPublishFile);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_publish_voice_activity);

        // Commit registers the draft in MS_Publish.params under its identifier and publishes it.
        // onDestroy removes that entry.
        titleBar = new MS_TitleBar(this).set_title_text("haha").set_commit_ntn_lisener(view -> {
            MS_Publish.params.put(blog.identifier, blog);
            publish();
        });

        recoder_btn = $(this, R.id.ms_recoder_recode_btn);
        player = $(this, R.id.ms_recoder_play);
        editText = $(this, R.id.ms_recoder_edit_text);
        ms_recoder_topic_btn = $(this, R.id.ms_recoder_topic_btn);
        flowLayout = $(R.id.blogs_lable);
        textView = $(R.id.ms_recoder_text_lenght_lable);
        time_lable = $(R.id.ms_recoder_time_label);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Shows the caption length against 500, so 12 characters read "12/500"; the length
                // itself is not capped here.
                textView.setText(String.format("%d/%s", s.length(), "500"));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Every click first takes focus away from the caption field; only a click on the field
        // itself, handled below, makes it editable again.
        editText.setFocusable(false);


        switch (v.getId()) {
            case R.id.ms_recoder_edit_text:
                _edit_text_click(v);
                break;
            case R.id.ms_recoder_recode_btn:
                if (isRecoding) {
                    __stop_recorde();
                } else {
                    __start_recorde();
                }
                break;
            case R.id.ms_recoder_play:
                // mediaPlayer doubles as the play state: null means idle, so the tap starts
                // playback; otherwise the tap stops it.
                if (mediaPlayer == null) {
                    __start_play();
                } else {
                    __stop_play();
                }

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //标签
        if (requestCode == 2 && resultCode == 8) {
            _lableslist = new ArrayList<>();
            _lableslist = data.getStringArrayListExtra("mylable");
            if (_lableslist.size() != 0) {
                flowLayout.setVisibility(View.VISIBLE);
            } else {
                flowLayout.setVisibility(View.GONE);
            }
            // Rebuilds the chips from _lableslist, which has to be assigned before this call.
            _initRecentlyView();

            //加标签
            blog.topics = _lableslist;
        }
    }

    private void _edit_text_click(View v) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.setLongClickable(true);
    }

    private void __start_play() {
        File datapath = new File(path_3gpp);
        // After a failed publish the recording is found at path.
        if (!datapath.exists()) {
            datapath = new File(path);
        }
        // Nothing happens when neither file exists.
        if (datapath.exists()) {
            // create() prepares the player synchronously and returns null when the file can't be
            // opened; the buttons are then left unchanged.
            mediaPlayer = MediaPlayer.create(getApplicationContext(), Uri.fromFile(datapath));
            if (mediaPlayer == null) {
                return;
            }
            // A clip that ends by itself runs the same cleanup as a manual stop, restoring the
            // play icon and re-enabling recording.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    __stop_play();
                }
            });
            mediaPlayer.start();
            player.setBackgroundResource(R.mipmap.rec_icons_auditipause_def);
            // Recording stays blocked while playing, because a new recording would overwrite
            // path_3gpp.
            recoder_btn.setEnabled(false);
        }
    }

    private void _start_play() {
        int intSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO,//声道
                AudioFormat.ENCODING_PCM_16BIT,//支持format
                intSize, AudioTrack.MODE_STREAM);
        track.play();
    }

    private void __stop_play() {
        // Also works when nothing is playing, which lets onDestroy call it unconditionally; the
        // button state is reset either way.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        mediaPlayer = null;
        player.setBackgroundResource(R.mipmap.rec_icons_audition_sel);
        recoder_btn.setEnabled(true);
    }

    private void __start_recorde() {
        try {
            // Releasing any previous recorder here also cancels the old timer, so two timers never
            // count seconds at once.
            __stop_recorde(); // 先尝试停止

            // Reset after the stop call and before the timer starts, so the first tick shows 0:00.
            seconds = 0;

            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            // 180 * 1000 ms is a three-minute cap; reaching it raises the info callback below.
            recorder.setMaxDuration(180 * 1000); // 设置录制时长
            recorder.setAudioSamplingRate(22050); // 设置音频采样率
            recorder.setAudioChannels(1); // 1:单声道, 2:立体声。AUDIO_AMR_NB音频编码格式只支持单声道。
            recorder.setOutputFile(path_3gpp); // 设置录制音频保存路径
            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    // The callback does not check what, so any info event the recorder reports
                    // stops and releases it, the max-duration event included.
                    Logger.i("到达最大时长，自动停止录音");
                    __stop_recorde();
                }
            });

            // The recorder is fully configured before the permission check; prepare and start run
            // only when RECORD_AUDIO is granted.
            if (__voicePermission()) {
                recorder.prepare();
                recorder.start(); // 开始录制
                // The state flips only after start() returns; if prepare or start throws, the
                // catch below logs it and isRecoding stays false.
                isRecoding = true;
                recoder_btn.setBackgroundResource(R.mipmap.rec_icons_pause_def);
                // The play button is hidden for the whole recording, so playback can't start on a
                // file that is still being written.
                player.setVisibility(View.GONE);
                __timer_start();

                Logger.i("开始录音");
            } else {
                Logger.e("没有录音权限");

                // Without permission the configured recorder is left unstarted; the next
                // __stop_recorde releases it, and that call's failing stop() is caught.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            }

        } catch (Exception e) {
            Logger.e("recoder启动失败：" + e);
        }
    }

    private void _start_recorde() {
        int bufferSizeInBytes = AudioRecord.getMinBufferSize(22050, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);   //audioRecord能接受的最小的buffer大小

        if (audioRecord == null) {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 22050,
                    AudioFormat.CHANNEL_IN_DEFAULT,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);
        }
        audioRecord.startRecording();

        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] byteBuffer = new byte[bufferSizeInBytes];
                while (isRecoding) {
                    audioRecord.read(byteBuffer, 0, byteBuffer.length);
                }
            }
        }).start();

    }

    private void __stop_recorde() {
        if (recorder != null) {
            // stop() throws when the recorder was never started
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                Logger.e("recoder停止失败：" + e);
            }
            recorder.release();
            recorder = null;
        }

        // The timer and the flag are reset even when no recorder exists, as when onDestroy calls
        // this while idle.
        __timer_stop();
        isRecoding = false;
        recoder_btn.setBackgroundResource(R.mipmap.rec_icons_recording_def);
        player.setVisibility(View.VISIBLE);
        titleBar.set_commit_btn_enabled(true);
        Logger.i("停止录音");
    }

    private void _stop_recorde() {
        if (audioRecord != null) {
            audioRecord.stop();
        }
    }


    private void __timer_start() {
        // Cancels any running timer first, so only one task ever updates seconds.
        __timer_stop();

        _timer = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's own thread; the label update and the increment
                // are both posted to the UI thread, so seconds is only written there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // At 75 seconds this reads "1:15".
                        time_lable.setText(String.format("%d:%02d", seconds / 60, seconds % 60));

                        // The first tick fires at once, shows 0:00 and then counts, so a recording
                        // stopped while the label reads 0:05 has seconds == 6, which publish sends
                        // as 6000 ms.
                        ++seconds;
                    }
                });
            }
        };
        // Runs immediately, then every 1000 ms.
        _timer.schedule(tt, 0, 1 * 1000);
    }

    private void __timer_stop() {
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
    }

    private boolean __voicePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private void __clean_tmp_file() {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    private void _initRecentlyView() {
        // One layout-params object, with 8 px margins on every side, is shared by all chips.
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
                ViewGroup.MarginLayoutParams.WRAP_CONTENT,
                ViewGroup.MarginLayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = 8;
        layoutParams.rightMargin = 8;
        layoutParams.topMargin = 8;
        layoutParams.bottomMargin = 8;
        // Clears the chips from an earlier result before adding the new list, so labels don't pile
        // up across repeated picks.
        flowLayout.removeAllViews();

        for (int i = 0; i < _lableslist.size(); i++) {
            final View view = View.inflate(this,
                    R.layout.ms_topic_item, null);
            TextView telable_item = view.findViewById(R.id.telable_item);
            telable_item.setText(_lableslist.get(i));
            // Each chip's tag holds its index in _lableslist.
            telable_item.setTag(i);
            telable_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            flowLayout.addView(view, layoutParams);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both stop helpers also work when idle, so they run unconditionally and release the
        // MediaPlayer and MediaRecorder this activity holds.
        __stop_play(); // 停止播放音频
        __stop_recorde(); // 停止录制音频

        MS_Publish.params.remove(blog.identifier);
    }

    /**
     * No MP3 encoder is available, so the recording is handed over as recorded, under the name
     * the upload reads.
     */
    private void convert_to_mp3() {
        // When no recording exists at path_3gpp, renameTo returns false and nothing changes.
        new File(path_3gpp).renameTo(new File(path));
    }

    /** Posts the recording with the text as an audio blog; the screen closes once it is stored. */
    private void publish() {
        convert_to_mp3();
        // Caption and duration are read at publish time, so text edited after the recording is
        // included; seconds * 1000L gives milliseconds, so 42 seconds becomes 42000.
        blog.remark = editText.getText().toString();
        blog.duration = seconds * 1000L;
        // The request runs asynchronously; on Android, Retrofit delivers both callbacks on the
        // main thread, so the Toasts and finish() run directly.
        MS_Server.ser.post_Blog(MS_User.mstoken(), blog.to_blog_body()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)) {
                    Toast.makeText(context, "发布成功", Toast.LENGTH_SHORT).show();
                    // Only a successful response closes the screen; on failure the draft and the
                    // moved file stay, so publishing can be tried again.
                    finish();
                } else {
                    Toast.makeText(context, "发布失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(context, "请求失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
