/*
 * Converts a finished recording to WAV, sends it for scoring and plays it back for one chapter in
 * the follow-along list. It runs as the AudioRecorder callback: once the merge completes it builds
 * the PCM and WAV paths from baseName and calls ApiUtil.pcmToWav. If the WAV file exists, it
 * creates an AudioScoreRequest whose callback writes the score into the chapter and refreshes the
 * adapter. It then posts playback of the WAV to the UI thread. Each step checks follow.destroyed,
 * so nothing touches a torn-down screen.
 */
package phonetic.playback;

import android.text.TextUtils;
import android.widget.ImageView;

import app.consent.AudioRecorder;
import app.consent.AudioScoreRequest;
import app.res.styleable.ApiUtil;
import app.util.ViewUtils;
import book.model.Chapter;
import com.nordetor.mjxgnyyqsb.columns.phonetic.PhoneticFollow;

public class AudioConvertTask implements AudioRecorder.Callback {
    public final PhoneticFollow.PhoneticAdapter followHolder;
    public final String baseName;
    public final Chapter owner;
    public final String path;
    public final ImageView view;

    public AudioConvertTask(PhoneticFollow.PhoneticAdapter adapter, String name, Chapter chapter, String audioPath, ImageView imageView) {
        this.followHolder = adapter;
        this.baseName = name;
        this.owner = chapter;
        this.path = audioPath;
        this.view = imageView;
    }

    @Override
    public void onMergeComplete() {
        // Checked first so that no conversion or scoring starts after the screen has been
        // destroyed.
        if (followHolder.follow.destroyed) {
            return;
        }

        // Convert the recorded PCM to WAV, then score it and play it back
        String pcmPath = ViewUtils.appendPair(new StringBuilder(), baseName, "_out.pcm");
        String wavPath = baseName + ".wav";
        ApiUtil.pcmToWav(pcmPath, wavPath, true);

        // If conversion produced no file, nothing is scored or played, and owner.locked keeps its
        // current value.
        if (ViewUtils.fileExists(wavPath)) {
            new AudioScoreRequest(owner.chapterTitle, path, wavPath, 0, "pcm", new AudioScoreRequest.ScoreCallback() {
                @Override
                public void onScore(int code, String gradeStr, int fluency, String desc) {
                    if (followHolder.follow.destroyed) {
                        return;
                    }

                    // TextUtils.isEmpty covers both null and "", so parseFloat never sees an empty
                    // grade; a non-numeric grade would still throw NumberFormatException.
                    String gradeStr2 = TextUtils.isEmpty(gradeStr) ? "0.0" : gradeStr;
                    // Floors the decimal grade to an int, so "87.6" gives 87 and "0.0" gives 0.
                    owner.score = (int) Math.floor(Float.parseFloat(gradeStr2));
                    followHolder.notifyDataSetChanged();
                }
            });

            // Stores the WAV path on the chapter before playback is posted.
            owner.state = wavPath;

            followHolder.follow.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PhoneticFollow macro = followHolder.follow;
                    // Checked again because the screen can be destroyed between posting this
                    // runnable and running it.
                    if (macro.destroyed) return;

                    // Unlocks the chapter only after a WAV exists, just before playback starts.
                    owner.locked = false;
                    PhoneticFollow.playAudio(macro, wavPath, view);
                }
            });
        }
    }
}
