/*
 * Uploads a recorded audio file for scoring and turns the server's JSON array reply into one
 * ScoreCallback.onScore call. The constructor builds and starts a WordUploadTask with this object
 * as its callback, so the upload begins at construction on WordUploadTask.THREAD_POOL. The outcome
 * then arrives through onComplete or onCancelled2: negative codes for reply problems, 0 for a
 * score, 101 for an interrupted connection.
 */
package app.consent;

import android.text.TextUtils;

import app.util.ViewUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/*
 * 朗读功能的打分类
 * 上传音频到服务器并接收打分结果。
 * */
public class AudioScoreRequest implements WordUploadTask.TaskCallback {
    public final String sessionId;
    public final ScoreCallback callback;

    /**
     * inFile, contrast and name go into the single "AudioScore" form part, and wordId becomes the
     * unitid parameter.
     */
    public AudioScoreRequest(String inFile, String contrast, String name, int wordId, String fileFormat, ScoreCallback callback) {
        this.callback = callback;
        WordUploadTask task = new WordUploadTask(this);
        HashMap<String, String> map = ViewUtils.mapOfTwoPairs(
                "funcid", String.valueOf(21), "unitid", String.valueOf(wordId)
        );
        map.put("format", fileFormat);
        task.addCommonParams(map);
        task.requestMode = 3;
        task.requestUrl = "https://api.example/v3/Ufiles/audioscore";
        task.form = new WordUploadTask.FormPart("AudioScore", contrast, inFile, name);
        task.executeOnExecutor(WordUploadTask.THREAD_POOL);
        // Set only after the task starts; onComplete compares the reply's element 3 with it and
        // drops replies that differ.
        sessionId = task.emptyResult;
    }

    @Override
    public void onStart(String message) { }

    @Override
    public void onProgress(String text, int progress, int total) { }

    @Override
    public void onComplete(WordUploadTask task, WordUploadTask.ResponseHolder wrapper) {
        // Reply checks run in order, each with its own code: -1 for an empty body, -2 for
        // unparsable JSON, -3 for a nonzero status at element 0.
        if(TextUtils.isEmpty(wrapper.body)) {
            if(callback != null) { callback.onScore(-1, "", 0, "-1：打分出现错误。"); }
            return;
        }
        JSONArray jsonArray;
        try { jsonArray = new JSONArray(wrapper.body); }
        catch (JSONException e) {
            if(callback != null) { callback.onScore(-2, "", 0, "-2：打分出现错误。"); }
            return;
        }
        int return1 = jsonArray.optInt(0, -1);
        String message = jsonArray.optString(1, "");
        if(return1 != 0) {
            if(callback != null) { callback.onScore(-3, "", 0, "-3：打分出现错误。"); }
            return;
        }
        int returnCode = jsonArray.optInt(2, 0);
        String sessionId = jsonArray.optString(3, "");
        if(wrapper.message.equals("")) { wrapper.message = message; }
        // A reply whose element 2 isn't 21, or whose session differs, ends here with no callback
        // at all.
        if(returnCode != 21) { return; }
        if(!sessionId.equals(this.sessionId)) { return; }
        JSONArray array = jsonArray.optJSONArray(4);
        if(array != null) {
            String code = array.optString(0, "-1.0");
            String reason = array.optString(1, "加油哦～");
            int score = array.optInt(2, 0);
            // Element 4 holds [code, reason, score]; a missing code defaults to "-1.0" and reports
            // -5, while ["87.5","好",87] gives onScore(0, "87.5", 87, "好").
            if(code.equals("-1.0")) {
                if(callback != null) { callback.onScore(-5, "", 0, "-5：打分失败，请重试。"); }
            } else {
                if (callback != null) { callback.onScore(0, code, score, reason); }
            }
        } else {
            if(callback != null) { callback.onScore(-4, "", 0, "-4：打分出现错误。"); }
        }
    }

    @Override
    public void onCancelled2(String text) {
        if(callback != null) { callback.onScore(101, "", 0, "101：网络连接中断。"); }
    }

    public interface ScoreCallback {
        void onScore(int errorCode, String code, int sum, String reason);
    }
}
