package app.textbook.ui.record.pattern;

import android.view.View;

import com.nordetor.mjxgnyyqsb.columns.pattern.patternFollow;

import java.io.IOException;

import app.res.styleable.ApiUtil;
import app.consent.AudioRecorder;
import app.consent.AudioScoreRequest;
import app.util.ViewUtils;

/**
 * AudioRecorder callback used during follow mode.
 * Converts the fresh recording to WAV, requests scoring, plays the user audio,
 * and restores controls.
 */
public class PatternFollowRecordTask implements AudioRecorder.Callback {
  /**
   * Owning listener of the follow screen.
   */
  public final patternFollow.FollowRecordListener owner;
  /**
   * Base path of the recording files.
   */
  public final String baseName;
  /**
   * State holder for the current pattern repetition.
   */
  public final patternFollow.FollowPlayState recordState;
  /**
   * Reference passed along with the recording to the score request.
   */
  public final String targetPath;

  /**
   * Creates a new follow record task instance.
   *
   * @param owner owning follow record listener
   * @param baseName base path of current recording file
   * @param recordState follow state shared with the listener
   * @param targetPath reference passed to the score request
   */
  public PatternFollowRecordTask(patternFollow.FollowRecordListener owner, String baseName,
      patternFollow.FollowPlayState recordState, String targetPath) {
    this.owner = owner;
    this.baseName = baseName;
    this.recordState = recordState;
    this.targetPath = targetPath;
  }

  @Override
  public void onMergeComplete() {
    // Ignore the callback once playback was stopped.
    if (owner.outer.stopped) {
      return;
    }
    // State 2 is set at once, and the label and icon reset is posted to the UI thread.
    owner.outer.state = 2;
    owner.outer.activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        owner.outer.updateProgress(owner.outer.position, owner.outer.position);
        owner.outer.recordLabel.setText("点击录音");
        owner.outer.recordIcon.setImageLevel(1);
      }
    });

    // The recorder leaves raw audio in "<base>_out.pcm", and "<base>.wav" is written next to it.
    // The conversion runs on the thread that called onComplete.
    final String pcmPath = baseName + "_out.pcm";
    final String wavPath = baseName + ".wav";
    ApiUtil.convertPcmToWav(pcmPath, wavPath, true);
    if (ViewUtils.isValidFile(wavPath)) {
      // Only repetitions with a count above 0 are scored. With a count of 0 the recording is
      // played back without a score request.
      if (recordState.count > 0) {
        new AudioScoreRequest(recordState.sessionId, targetPath, wavPath, owner.outer.currentPattern.noteKind, "pcm",
            owner.outer.new FollowRecordCallback(owner.outer.followCallback));
      }
      owner.outer.activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Stopped is checked again because playback may have been stopped before this runnable
          // runs.
          if (!owner.outer.stopped) {
            owner.outer.state = 3;
            // The wave view is shown and the duration cleared only for scored repetitions.
            if (recordState.count > 0) {
              owner.outer.waveView.setVisibility(View.VISIBLE);
              owner.outer.durationText.setText("");
            }
            owner.outer.player.reset();
            try {
              owner.outer.player.setDataSource(wavPath);
              owner.outer.player.prepare();
            } catch (IOException exception) {
              exception.printStackTrace();
              // Nothing will play, so the completion listener never resets state 3: go back to
              // idle the way the no-WAV branch below does.
              owner.outer.state = 0;
              owner.outer.waveView.setVisibility(View.INVISIBLE);
              owner.outer.stopButton.setText("无录音");
              owner.outer.playIcon.setImageLevel(0);
              return;
            }
            owner.outer.player.start();
            owner.outer.stopButton.setText("点击停止");
            owner.outer.playIcon.setImageLevel(0);
          }
        }
      });
    } else {
      // Without a valid WAV file, the state returns to 0 and the stop button shows that there is
      // no recording.
      owner.outer.state = 0;
      owner.outer.activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          owner.outer.stopButton.setText("无录音");
          owner.outer.playIcon.setImageLevel(0);
        }
      });
    }
  }
}
