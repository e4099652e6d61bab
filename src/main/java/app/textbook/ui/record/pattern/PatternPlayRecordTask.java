package app.textbook.ui.record.pattern;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.columns.pattern.patternMain;

import java.io.IOException;
import java.util.Locale;

import app.res.styleable.ApiUtil;
import app.consent.AudioRecorder;
import app.consent.AudioScoreRequest;
import app.util.ViewUtils;

/**
 * AudioRecorder callback that processes freshly captured microphone audio.
 * Converts the PCM buffer to WAV, starts a score request, plays the recording
 * back and updates the UI.
 */
public class PatternPlayRecordTask implements AudioRecorder.Callback {
  /**
   * Owning listener of the pattern screen.
   */
  public final patternMain.RecordClickListener owner;
  /**
   * Base path of the recording files.
   */
  public final String baseName;
  /**
   * Reference passed along with the recording to the score request.
   */
  public final String targetPath;

  /**
   * Creates a new play record task instance.
   *
   * @param owner owning record listener
   * @param baseName base path of current recording file
   * @param targetPath reference passed to the score request
   */
  public PatternPlayRecordTask(patternMain.RecordClickListener owner, String baseName, String targetPath) {
    this.owner = owner;
    this.baseName = baseName;
    this.targetPath = targetPath;
  }

  @Override
  public void onMergeComplete() {
    // Ignore the callback once the activity is finishing or playback was stopped.
    if (owner.outer.activity.isFinishing() || owner.outer.stopped) {
      return;
    }
    // The recorder leaves raw audio in "<base>_out.pcm", and "<base>.wav" is written next to it.
    String pcmPath = baseName + "_out.pcm";
    final String wavPath = baseName + ".wav";
    ApiUtil.convertPcmToWav(pcmPath, wavPath, true);
    // Recording state 2 is set and both flags are cleared before scoring starts. This keeps the
    // result of an earlier attempt from carrying over.
    owner.outer.recordState = 2;
    owner.outer.scoreReceived = false;
    owner.outer.recordFinished = false;
    // If no valid WAV file exists, nothing is scored or played and the state stays at 2.
    if (ViewUtils.isValidFile(wavPath)) {
      new AudioScoreRequest(owner.outer.currentPattern.noteKey, targetPath,
          wavPath, 0, "pcm", owner.outer.new ScoreListener());
      owner.outer.activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Finishing and stopped are checked again because either can change before the posted
          // runnable runs.
          if (!owner.outer.activity.isFinishing() && !owner.outer.stopped) {
            owner.outer.recordState = 3;
            owner.outer.recordText.setText("正在播放您的录音。");
            // start play record;
            if (owner.outer.mediaPlayer.isPlaying()) {
              owner.outer.mediaPlayer.stop();
            }
            owner.outer.mediaPlayer.reset();
            try {
              owner.outer.mediaPlayer.setDataSource(wavPath);
              owner.outer.mediaPlayer.prepare();
            } catch (IOException exception) {
              exception.printStackTrace();
              // Same recovery as PlayClickListener's failed load: back to idle so recording and
              // playback can be used again; nothing will play, so no completion does it.
              owner.outer.recordIcon.setImageResource(R.drawable.ic_record);
              owner.outer.refreshImageLevel(owner.outer.playRecordIcon);
              owner.outer.recordFinished = true;
              owner.outer.recordState = 0;
              owner.outer.recordText.setText(String.format(Locale.CHINESE, "点击录音，%d秒后自动结束",
                  owner.outer.recordSeconds));
              return;
            }
            if (!owner.outer.mediaPlayer.isPlaying()) {
              owner.outer.lastClickedId = R.id.rlPlayRecord;
              owner.outer.mediaPlayer.start();
            }
          }
        }
      });
    }
  }
}
