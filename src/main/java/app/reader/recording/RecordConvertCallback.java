/*
 * Finishes a word recording for the hbMain word list. After the recorder merges its output, it
 * converts basePath_out.pcm to basePath.wav, sends that wav with the node's nodeValue and headPath
 * for scoring, and stores the wav path in the CatalogNode's nodeId with leaf false and visible
 * true. The score comes back later through the callback and is stored on the same node. Both steps
 * are skipped while adapter.catalog.expanded is true.
 */
package app.reader.recording;

import android.text.TextUtils;

import com.nordetor.mjxgnyyqsb.columns.huiben.hbMain;

import book.model.Catalog.CatalogNode;
import app.consent.AudioRecorder;
import app.consent.AudioScoreRequest;
import app.res.styleable.ApiUtil;
import app.util.ViewUtils;

public class RecordConvertCallback implements AudioRecorder.Callback {
    public final String basePath;
    public final hbMain.WordListAdapter adapter;
    public final CatalogNode state;
    public final String headPath;

    public RecordConvertCallback(hbMain.WordListAdapter adapter, String basePath, CatalogNode state, String headPath)
    {
        this.adapter = adapter;
        this.basePath = basePath;
        this.state = state;
        this.headPath = headPath;
    }

    @Override
    public void onMergeComplete() {
        if (adapter.catalog.expanded)
            return;
        String pcmPath = this.basePath + "_out.pcm";
        final String wavPath = this.basePath + ".wav";
        ApiUtil.convertPcmToWav(pcmPath, wavPath, true);
        // If the conversion produced no file, the node is left untouched and nothing is scored.
        if (!ViewUtils.fileExists(wavPath))
            return;

        new AudioScoreRequest(state.nodeValue,
                this.headPath, wavPath, 0, "pcm",
                new AudioScoreRequest.ScoreCallback() {
                    @Override
                    public void onScore(final int code, final String score, final int status, final String message) {
                        if (adapter.catalog.expanded)
                            return;
                        String data = score;
                        // An empty score counts as zero.
                        if (TextUtils.isEmpty(data))
                            data = "0.0";
                        // The score is floored to an int depth; for example, "87.6" becomes 87.
                        state.depth = (int) Math.floor(Float.parseFloat(data));
                        state.selected = true;
                        adapter.notifyDataSetChanged();
                    }
                });
        state.leaf = false;
        state.visible = true;
        state.nodeId = wavPath;

        // The refresh is posted through the host activity so the adapter redraws on the UI thread
        // after the node fields above change.
        adapter.host.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }
}
