/*
 * Sends signed requests to a remote API on a background thread and passes the reply to a callback.
 * Each public request method fills a parameter map, usually runs it through addCommonParams to
 * produce the signed requestParams string, sets requestMode and requestUrl, then starts the
 * AsyncTask on one of two shared static executors. doInBackground opens a POST connection prepared
 * by configureConnection and writes a multipart body whose JsonData part carries requestParams. It
 * then reads the reply into a fresh ResponseHolder with gunzipIfNeeded, readResponseText,
 * readLengthPrefixed and readAllBytes. onPreExecute, onPostExecute and onCancelled forward the
 * URL, the holder or the result to TaskCallback, and since an AsyncTask runs only once, each
 * instance carries a single request.
 */
package app.consent;

import android.os.AsyncTask;

import app.res.styleable.ApiUtil;
import app.net.request.RequestSigner;
import app.net.util.helper.SignUtil;

import com.nordetor.mjxgnyyqsb.application.MainApp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * One instance serves exactly one request: AsyncTask lets executeOnExecutor be called once per
 * instance, so calling a second request method on the same object throws IllegalStateException.
 */
public class WordUploadTask extends AsyncTask<String, Integer, String> {
    /**
     * Single worker thread, so tasks submitted here run one after another in submission order;
     * only requestAppInfo uses it.
     */
    public static ExecutorService SERIAL_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Cached pool assigned in the static block below; it starts threads on demand, so most
     * requests run concurrently with each other.
     */
    public static ExecutorService THREAD_POOL;
    /**
     * Per-instance value from SignUtil.randomString(6), sent as the nonce by addCommonParams and
     * returned by addWord, addExercise and lookupDictionary.
     */
    public final String emptyResult = SignUtil.randomString(6);
    /**
     * Set anew by configureConnection for every connection; doInBackground reads it while building
     * the body, so both the header and the body use the same value.
     */
    public String boundary;

    static {
        // This fixed pool is created but never kept.
        Executors.newFixedThreadPool(7);
        // Reuses idle threads and creates new ones when all are busy.
        THREAD_POOL = Executors.newCachedThreadPool();
    }

    /**
     * AsyncTask calls these on the main thread: onStart before the background work with the
     * request URL, then either onComplete with this task and its ResponseHolder or onCancelled2
     * with the background result.
     */
    public interface TaskCallback {
        void onCancelled2(String content);

        void onComplete(WordUploadTask task, ResponseHolder holder);

        void onProgress(String content, int progress, int extra);

        void onStart(String content);
    }

    /**
     * Returns the nonce right away, not the server reply; the reply arrives later through
     * TaskCallback.onComplete.
     */
    public String addWord(String funcId, String wordType, String wordId, String unitId, String bookId) {
        HashMap<String, String> dict = ApiUtil.mapOfTwoPairs("funcid", funcId, "wordtype", wordType);
        dict.put("wordid", wordId);
        dict.put("unitid", unitId);
        dict.put("bookid", bookId);
        addCommonParams(dict);
        // Mode 1 selects the branch that posts the parameters and reads the whole reply as text.
        this.requestMode = 1;
        this.requestUrl = "https://api.service.example/v3/wordbook/addword";
        // Must come after the fields are set: executeOnExecutor runs onPreExecute at once on this
        // thread with requestUrl, and doInBackground reads requestMode, requestUrl and
        // requestParams on the worker thread.
        executeOnExecutor(THREAD_POOL, new String[0]);
        return this.emptyResult;
    }

    /**
     * Same flow as addWord, and it also returns the nonce rather than a reply.
     */
    public String addExercise(String funcId, String exerId, String unitId) {
        HashMap<String, String> dict = ApiUtil.mapOfTwoPairs("funcid", funcId, "exerid", exerId);
        dict.put("unitid", unitId);
        addCommonParams(dict);
        this.requestMode = 1;
        this.requestUrl = "https://api.service.example/v3/exerdata/addexercise";
        executeOnExecutor(THREAD_POOL, new String[0]);
        return this.emptyResult;
    }

    /**
     * Same flow as addWord; the word and hanz values go out as given.
     */
    public String lookupDictionary(String funcId, String word, String hanz) {
        HashMap<String, String> dict = ApiUtil.mapOfTwoPairs("funcid", funcId, "word", word);
        dict.put("hanz", hanz);
        addCommonParams(dict);
        this.requestMode = 1;
        this.requestUrl = "https://api.service.example/v3/Ufiles2/newdict";
        executeOnExecutor(THREAD_POOL, new String[0]);
        return this.emptyResult;
    }

    /**
     * Describes the file part uploaded in modes 3 and 4, and gives the base path for the file
     * saved in modes 2 and 4. text and path must be non-null, because doInBackground calls
     * length() and equals() on them; an empty text skips the FileText part and an empty path sends
     * an empty file body.
     */
    public static class FormPart {
        public String name;
        public String fileName;
        public String text;
        public String path;

        public FormPart(String name, String fileName, String text, String path) {
            this.name = name;
            this.fileName = fileName;
            this.text = text;
            this.path = path;
        }

        /**
         * The returned text follows "Content-Disposition: form-data; " in the header of the
         * uploaded file part.
         */
        public String getContentDisposition() {
            StringBuilder sb = ApiUtil.newBuilder("name=\"");
            sb.append(this.name).append("\";filename=\"");
            return ApiUtil.appendPair(sb, this.fileName, "\"");
        }
    }

    /**
     * Mutates the caller's map. The common keys, including time and nonce, are added first so the
     * signature covers them. signal is computed next and added last, and the whole map, signal
     * included, goes to RequestSigner, whose result becomes the posted requestParams. If
     * buildSignature throws, signal is sent as an empty string and the request still goes out.
     */
    public final void addCommonParams(Map<String, String> paramMap) {
        paramMap.put("appid", "YOUR_APP_ID");
        // Read from the global settings at call time, so it reflects the user logged in when the
        // request is built.
        paramMap.put("userid", String.valueOf(MainApp.settings.userId));
        paramMap.put("appversion", MainApp.appId);
        paramMap.put("api", "3");
        // Milliseconds are divided down to whole seconds and cast to int, e.g. 12,345,678 ms
        // becomes "12345".
        paramMap.put("time", String.valueOf((int) (System.currentTimeMillis() / 1000)));
        // Reusing emptyResult means the nonce sent matches the value the add methods return to
        // their callers.
        paramMap.put("nonce", this.emptyResult);
        String signalValue = "";
        try {
            signalValue = SignUtil.buildSignature(paramMap, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        paramMap.put("signal", signalValue);
        this.requestParams = new RequestSigner().sign(paramMap);
    }

    /**
     * The videoonly and mediatype values are fixed here at "0" and "-1"; callers supply only
     * funcid, bookid and unitid.
     */
    public void requestVideoList(String funcId, String bookId, String unitId) {
        HashMap<String, String> dict = ApiUtil.mapOfTwoPairs("funcid", funcId, "bookid", bookId);
        dict.put("unitid", unitId);
        dict.put("videoonly", "0");
        dict.put("mediatype", "-1");
        addCommonParams(dict);
        this.requestMode = 1;
        this.requestUrl = "https://api.service.example/v3/Lesson/videolist";
        executeOnExecutor(THREAD_POOL, new String[0]);
    }

    /**
     * The only request sent on SERIAL_EXECUTOR, so app-info requests never overlap each other.
     */
    public void requestAppInfo(String appId) {
        HashMap<String, String> dict = new HashMap<>();
        dict.put("funcid", appId);
        addCommonParams(dict);
        this.requestMode = 1;
        this.requestUrl = "https://api.service.example/v3/Serve/appinfo";
        executeOnExecutor(SERIAL_EXECUTOR, new String[0]);
    }

    /**
     * addCommonParams is not called here; the map and this task go to ApiUtil.putIntAndNotify with
     * the current book index, and doInBackground posts whatever requestParams holds when it runs.
     */
    public void requestAllUnits(String funcId) {
        HashMap<String, String> dict = ApiUtil.mapOfTwoPairs("funcid", funcId, "marketid", "C");
        ApiUtil.putIntAndNotify(MainApp.currentBook.curBookIndex, dict, "bookid", this, dict);
        this.requestMode = 1;
        this.requestUrl = "https://api.service.example/v3/bookdata/allunit";
        executeOnExecutor(THREAD_POOL, new String[0]);
    }

    /**
     * para1 is sent under the key "from".
     */
    public void translateWord(String funcId, String word, String para1) {
        HashMap<String, String> dict = ApiUtil.mapOfTwoPairs("funcid", funcId, "word", word);
        dict.put("from", para1);
        addCommonParams(dict);
        this.requestMode = 1;
        this.requestUrl = "https://api.service.example/v3/Picturedict/dicttranslate";
        executeOnExecutor(THREAD_POOL, new String[0]);
    }

    /**
     * Arguments map by position: msgId is sent as bookid and msgBody as wordtype.
     */
    public void requestHbWords(String funcId, String msgId, String msgBody) {
        HashMap<String, String> dict = ApiUtil.mapOfTwoPairs("funcid", funcId, "bookid", msgId);
        dict.put("wordtype", msgBody);
        addCommonParams(dict);
        this.requestMode = 1;
        this.requestUrl = "https://api.service.example/v3/Transform/hbwords";
        executeOnExecutor(THREAD_POOL, new String[0]);
    }

    /**
     * deviceId is sent as funcid and walletId as bookid.
     */
    public void requestSmallUnits(String deviceId, String walletId) {
        HashMap<String, String> dict = new HashMap<>();
        dict.put("funcid", deviceId);
        dict.put("bookid", walletId);
        addCommonParams(dict);
        this.requestMode = 1;
        this.requestUrl = "https://api.service.example/v3/bookdata/smallunit";
        executeOnExecutor(THREAD_POOL, new String[0]);
    }

    /**
     * param3 to param6 are sent as exerid, score5, score100 and answer, in that order; the unit id
     * comes from the selected unit in MainApp.currentBook.
     */
    public void submitExercise(String funcId, String unitId, String param3, String param4, String param5, String param6) {
        HashMap<String, String> dict = ApiUtil.singletonMap("funcid", funcId);
        ApiUtil.putIntAndValue(MainApp.currentBook.selectedUnit._id, dict, "unitid", "exerindex", unitId);
        dict.put("exerid", param3);
        dict.put("score5", param4);
        dict.put("score100", param5);
        dict.put("answer", param6);
        addCommonParams(dict);
        this.requestMode = 1;
        this.requestUrl = "https://api.service.example/v3/exerdata/submitexer";
        executeOnExecutor(THREAD_POOL, new String[0]);
    }

    /**
     * amount is sent under "code", and deviceid comes from MainApp.sessionToken rather than from
     * an argument.
     */
    public void queryPayment(String channel, String amount) {
        HashMap<String, String> dict = ApiUtil.mapOfTwoPairs("funcid", channel, "code", amount);
        dict.put("deviceid", MainApp.sessionToken);
        addCommonParams(dict);
        this.requestMode = 1;
        this.requestUrl = "https://api.service.example/v3/WXpay/findpay";
        executeOnExecutor(THREAD_POOL, new String[0]);
    }

    /**
     * Like requestAllUnits, it hands the map to ApiUtil.putIntAndNotify, here with the selected
     * unit's id, instead of calling addCommonParams.
     */
    public void requestDictationText(String pageId) {
        HashMap<String, String> dict = ApiUtil.singletonMap("funcid", pageId);
        ApiUtil.putIntAndNotify(MainApp.currentBook.selectedUnit._id, dict, "unitid", this, dict);
        this.requestMode = 1;
        this.requestUrl = "https://api.service.example/v3/diandu2/dictationtext";
        executeOnExecutor(THREAD_POOL, new String[0]);
    }

    /**
     * tradeno is read from MainApp.settings; bookid comes from the current book index through
     * ApiUtil.putIntAndNotify.
     */
    public void queryAliPay(String accountId) {
        HashMap<String, String> dict = ApiUtil.mapOfTwoPairs("funcid", accountId, "marketid", "C");
        dict.put("tradeno", MainApp.settings.tradeNo);
        ApiUtil.putIntAndNotify(MainApp.currentBook.curBookIndex, dict, "bookid", this, dict);
        this.requestMode = 1;
        this.requestUrl = "https://api.service.example/v3/ALIpay/querypay";
        executeOnExecutor(THREAD_POOL, new String[0]);
    }

    /**
     * param3 to param5 are sent as times, rate and gametype; bookid comes from the current book
     * index.
     */
    public void finishGame(String funcId, String unitId, String param3, String param4, String param5) {
        HashMap<String, String> dict = ApiUtil.singletonMap("funcid", funcId);
        ApiUtil.putIntAndValue(MainApp.currentBook.curBookIndex, dict, "bookid", "unitid", unitId);
        dict.put("times", param3);
        dict.put("rate", param4);
        dict.put("gametype", param5);
        addCommonParams(dict);
        this.requestMode = 1;
        this.requestUrl = "https://api.service.example/v3/game/gamelinkfinish";
        executeOnExecutor(THREAD_POOL, new String[0]);
    }

    /**
     * level is sent as funcid and objectId as videoid.
     */
    public void trackVideo(String level, String objectId) {
        HashMap<String, String> dict = new HashMap<>();
        dict.put("funcid", level);
        dict.put("videoid", objectId);
        addCommonParams(dict);
        this.requestMode = 1;
        this.requestUrl = "https://api.service.example/v3/Lesson/videotrack";
        executeOnExecutor(THREAD_POOL, new String[0]);
    }

    /**
     * Must run before connect() and before the body is built, since it fixes the method and
     * headers and stores the boundary the body uses. Connecting and reading each time out after 20
     * seconds, and setDoOutput(true) is needed before getOutputStream can send the body.
     */
    public final void configureConnection(HttpURLConnection connection) throws ProtocolException {
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Accept", "*/*");
        connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
        // A random UUID per connection makes it unlikely that the parameter text or file bytes
        // contain the delimiter.
        this.boundary = UUID.randomUUID().toString();
        StringBuilder sb = ApiUtil.newBuilder("multipart/form-data;boundary=");
        sb.append(this.boundary);
        connection.setRequestProperty("Content-Type", sb.toString());
        connection.setDoOutput(true);
        connection.setDoInput(true);
    }

    /**
     * body defaults to "", and after a run message holds an error text, a saved file path or "". A
     * new holder is made per run and read by onPostExecute.
     */
    public static class ResponseHolder {
        public String body = "";
        public String message = "";

        @Override
        public void finalize() throws Throwable {
            super.finalize();
        }
    }

    /**
     * Wraps the stream only when the header contains "gzip". A null or empty header, or an
     * IOException while reading the gzip header, returns the stream as given. Unlike
     * readResponseText it leaves the stream open, so modes 2 and 4 can read the JSON and then the
     * file from it.
     */
    public final InputStream gunzipIfNeeded(InputStream responseStream, String contentEncoding) {
        GZIPInputStream gzipStream = null;
        if (contentEncoding != null && !contentEncoding.equals("") && contentEncoding.contains("gzip")) {
            try {
                gzipStream = new GZIPInputStream(responseStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return gzipStream == null ? responseStream : gzipStream;
    }

    /**
     * Decodes the whole reply as UTF-8 after optional gunzip. Any failure yields "", because
     * result is assigned only after a full read. The stream is closed by readAllBytes.
     */
    public final String readResponseText(InputStream responseStream, String contentEncoding) {
        String result = "";
        GZIPInputStream gzipStream = null;
        if (contentEncoding != null && !contentEncoding.equals("") && contentEncoding.contains("gzip")) {
            try {
                gzipStream = new GZIPInputStream(responseStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            if (gzipStream == null) {
                byte[] bytes = readAllBytes(responseStream);
                result = new String(bytes, StandardCharsets.UTF_8);
            } else {
                byte[] bytes2 = readAllBytes(gzipStream);
                result = new String(bytes2, StandardCharsets.UTF_8);
                gzipStream.close();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return result;
    }

    /**
     * Reads at most length bytes and returns fewer if the stream ends first. A length of 0 gives
     * an empty array and a negative length throws an IOException naming the header. For length
     * 2500 the reads are capped at 1024, 1024 and 452 bytes, which leaves the stream positioned
     * just after the JSON part.
     */
    private byte[] readLengthPrefixed(InputStream inputStream, int length) throws IOException {
        if (length < 0) {
            throw new IOException("Json-Length: " + length);
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int remaining = length;
        while (remaining > 0) {
            // Capping each read at the remaining count keeps the bytes that follow the JSON in the
            // stream for the file copy.
            int count = inputStream.read(buffer, 0, Math.min(buffer.length, remaining));
            if (count == -1) {
                break;
            }
            outputStream.write(buffer, 0, count);
            remaining -= count;
        }
        return outputStream.toByteArray();
    }

    /**
     * Reads until end of stream and closes the input stream too, so the caller must not use it
     * afterwards.
     */
    public final byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (true) {
            int count = inputStream.read(buffer);
            if (count == -1) {
                break;
            }
            outputStream.write(buffer, 0, count);
        }
        byte[] result = outputStream.toByteArray();
        outputStream.close();
        inputStream.close();
        return result;
    }

    /**
     * bookid comes from the current book index through ApiUtil.putIntAndNotify; addCommonParams is
     * not called here.
     */
    public void requestUnitScore(String level) {
        HashMap<String, String> dict = ApiUtil.singletonMap("funcid", level);
        ApiUtil.putIntAndNotify(MainApp.currentBook.curBookIndex, dict, "bookid", this, dict);
        this.requestMode = 1;
        this.requestUrl = "https://api.service.example/v3/exerdata/unitscore";
        executeOnExecutor(THREAD_POOL, new String[0]);
    }

    /**
     * Runs on the thread that called executeOnExecutor before any background work, so requestUrl
     * must already be set.
     */
    @Override
    public void onPreExecute() {
        this.callback.onStart(this.requestUrl);
    }

    /**
     * Passes only the first progress value, with a fixed 0 as the extra argument; an empty call
     * would throw ArrayIndexOutOfBoundsException.
     */
    @Override
    public void onProgressUpdate(Integer... progress) {
        this.callback.onProgress(this.requestUrl, progress[0], 0);
    }

    /**
     * Same parameter set as queryAliPay, posted to a different payment query endpoint.
     */
    public void queryWxPayment(String channel) {
        HashMap<String, String> dict = ApiUtil.mapOfTwoPairs("funcid", channel, "marketid", "C");
        dict.put("tradeno", MainApp.settings.tradeNo);
        ApiUtil.putIntAndNotify(MainApp.currentBook.curBookIndex, dict, "bookid", this, dict);
        this.requestMode = 1;
        this.requestUrl = "https://api.service.example/v3/WXpay/querypay";
        executeOnExecutor(THREAD_POOL, new String[0]);
    }

    /**
     * bookid comes from the current book index and unitid from pageId through
     * ApiUtil.putIntAndValue before signing.
     */
    public void requestDictationWords(String level, String pageId) {
        HashMap<String, String> dict = ApiUtil.singletonMap("funcid", level);
        ApiUtil.putIntAndValue(MainApp.currentBook.curBookIndex, dict, "bookid", "unitid", pageId);
        addCommonParams(dict);
        this.requestMode = 1;
        this.requestUrl = "https://api.service.example/v3/bookdata/dictationword";
        executeOnExecutor(THREAD_POOL, new String[0]);
    }

    /**
     * pageFile is sent as funcid and pageId as filename.
     */
    public void requestHtml(String pageFile, String pageId) {
        HashMap<String, String> dict = new HashMap<>();
        dict.put("funcid", pageFile);
        dict.put("filename", pageId);
        addCommonParams(dict);
        this.requestMode = 1;
        this.requestUrl = "https://api.service.example/v3/Ufiles/gethtml";
        executeOnExecutor(THREAD_POOL, new String[0]);
    }

    /**
     * word is sent as wordid.
     */
    public void requestOneWord(String level, String word) {
        HashMap<String, String> dict = new HashMap<>();
        dict.put("funcid", level);
        dict.put("wordid", word);
        addCommonParams(dict);
        this.requestMode = 1;
        this.requestUrl = "https://api.service.example/v3/bookdata/oneword";
        executeOnExecutor(THREAD_POOL, new String[0]);
    }

    /**
     * Values map by position, not by name: exerIndex becomes excount, rate readscore, totalCount
     * writescore, correctCount ex1score and totalCount2 ex2score.
     */
    public void submitWordResult(String funcId, String unitId, String wordId, String exerIndex, String rate, String totalCount, String correctCount, String totalCount2) {
        HashMap<String, String> dict = ApiUtil.singletonMap("funcid", funcId);
        ApiUtil.putIntAndValue(MainApp.currentBook.selectedUnit._id, dict, "unitid", "allcount", unitId);
        dict.put("wordid", wordId);
        dict.put("excount", exerIndex);
        dict.put("readscore", rate);
        dict.put("writescore", totalCount);
        dict.put("ex1score", correctCount);
        dict.put("ex2score", totalCount2);
        addCommonParams(dict);
        this.requestMode = 1;
        this.requestUrl = "https://api.service.example/v3/userdata/submitword";
        executeOnExecutor(THREAD_POOL, new String[0]);
    }

    /**
     * callback must be non-null, since every AsyncTask hook calls it without a check.
     */
    public WordUploadTask(TaskCallback callback) {
        this.callback = callback;
    }

    public final TaskCallback callback;
    /**
     * 1 to 4 choose the doInBackground branch; any other value skips the request and leaves
     * response unset.
     */
    public int requestMode;
    /**
     * Signed parameter string, sent as the JsonData form field.
     */
    public String requestParams;
    public String requestUrl;

    /**
     * pageFile is sent as funcid and pageId as unitid.
     */
    public void requestSimpleWords(String pageFile, String pageId) {
        HashMap<String, String> dict = new HashMap<>();
        dict.put("funcid", pageFile);
        dict.put("unitid", pageId);
        addCommonParams(dict);
        this.requestMode = 1;
        this.requestUrl = "https://api.service.example/v3/bookdata/simplewords";
        executeOnExecutor(THREAD_POOL, new String[0]);
    }

    public void requestWordList(String funcId, String unitId, String exerId) {
        HashMap<String, String> dict = ApiUtil.singletonMap("funcid", funcId);
        ApiUtil.putIntAndValue(MainApp.currentBook.curBookIndex, dict, "bookid", "unitid", unitId);
        dict.put("exercise", exerId);
        // type, count and random are fixed, so callers cannot change them.
        dict.put("type", "(1,2)");
        dict.put("count", "2");
        dict.put("random", "1");
        addCommonParams(dict);
        this.requestMode = 1;
        this.requestUrl = "https://api.service.example/v3/bookdata/wordlist3";
        executeOnExecutor(THREAD_POOL, new String[0]);
    }

    /**
     * The result argument is always null; callers get the outcome from the holder, which is null
     * if requestMode matched no case.
     */
    @Override
    public void onPostExecute(String result) {
        this.callback.onComplete(this, this.response);
    }

    public ResponseHolder response;

    /**
     * AsyncTask calls this instead of onPostExecute after cancel(); the result passed on is null
     * on every path of doInBackground.
     */
    @Override
    public void onCancelled(String result) {
        this.callback.onCancelled2(result);
    }

    /**
     * Request modes: 1 posts the parameters and reads a text reply, 2 also receives a file,
     * 3 uploads the form file, 4 uploads the form file and also receives a file.
     */
    @Override
    public String doInBackground(String... params) {
        switch (this.requestMode) {
            case 1:
                // Created before connecting so the catch block has a holder to store the error in.
                this.response = new ResponseHolder();
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(this.requestUrl).openConnection();
                    configureConnection(connection);
                    connection.connect();
                    // One part named JsonData plus the closing delimiter, e.g. for boundary b:
                    // "--b", CRLF, the disposition line, a blank line, requestParams, CRLF, then
                    // "--b--" and CRLF. getBytes uses the platform charset, which is UTF-8 on
                    // Android.
                    String paramPart = "--" + this.boundary + "\r\nContent-Disposition: form-data; name=\"" + "JsonData" + "\"\r\n\r\n" + this.requestParams + "\r\n" + "--" + this.boundary + "--\r\n";
                    DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                    outputStream.write(paramPart.getBytes());
                    outputStream.flush();
                    outputStream.close();
                    // The status code is not checked here; for an error status getInputStream
                    // throws IOException, which lands in the catch with its message.
                    String contentEncoding = connection.getHeaderField("Content-Encoding");
                    InputStream inputStream = connection.getInputStream();
                    this.response.body = readResponseText(inputStream, contentEncoding);
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    // getMessage can return null, so message may be null after a failure.
                    this.response.message = e.getMessage();
                } finally {
                    // Also runs after the disconnect in the try, so the connection is released
                    // even when an exception skips it.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                break;
            case 2:
                this.response = new ResponseHolder();
                HttpURLConnection connection2 = null;
                try {
                    connection2 = (HttpURLConnection) new URL(this.requestUrl).openConnection();
                    configureConnection(connection2);
                    connection2.connect();
                    String paramPart2 = "--" + this.boundary + "\r\nContent-Disposition: form-data; name=\"" + "JsonData" + "\"\r\n\r\n" + this.requestParams + "\r\n" + "--" + this.boundary + "--\r\n";
                    DataOutputStream outputStream2 = new DataOutputStream(connection2.getOutputStream());
                    outputStream2.write(paramPart2.getBytes());
                    outputStream2.flush();
                    outputStream2.close();
                    String contentEncoding2 = connection2.getHeaderField("Content-Encoding");
                    InputStream inputStream2 = connection2.getInputStream();
                    // Both Json-Length and File-Length headers are required; a missing one makes
                    // parseInt throw NumberFormatException, and only its message is kept.
                    int length = Integer.parseInt(connection2.getHeaderField("Json-Length"));
                    int fileLength = Integer.parseInt(connection2.getHeaderField("File-Length"));
                    InputStream decompressedStream = gunzipIfNeeded(inputStream2, contentEncoding2);
                    // Reading exactly Json-Length bytes leaves only the file data in the stream.
                    byte[] jsonBytes = readLengthPrefixed(decompressedStream, length);
                    this.response.body = new String(jsonBytes, StandardCharsets.UTF_8);
                    // File-Length is only checked for being positive; the bytes saved are whatever
                    // remains until the stream ends.
                    if (fileLength > 0) {
                        // The save path is form.path plus 8 random characters, so form must be set
                        // before this mode runs.
                        String tempPath = this.form.path + SignUtil.randomString(8);
                        FileOutputStream fileOutputStream = new FileOutputStream(tempPath);
                        byte[] buffer = new byte[1024];
                        long totalRead = 0;
                        try {
                            while (true) {
                                int readCount = decompressedStream.read(buffer);
                                if (readCount == -1) {
                                    break;
                                }
                                totalRead += readCount;
                                fileOutputStream.write(buffer, 0, readCount);
                            }
                        } finally {
                            fileOutputStream.close();
                        }
                        decompressedStream.close();
                        // The path is reported only when at least one byte was written; if
                        // File-Length is not positive, message stays "".
                        if (totalRead > 0) {
                            this.response.message = tempPath;
                        } else {
                            this.response.message = "";
                        }
                    }
                    connection2.disconnect();
                } catch (Exception e2) {
                    e2.printStackTrace();
                    this.response.message = e2.getMessage();
                } finally {
                    if (connection2 != null) {
                        connection2.disconnect();
                    }
                }
                break;
            case 3:
                this.response = new ResponseHolder();
                // form must be set before the task runs, because its file header is built here,
                // before connecting.
                String contentDispositon = this.form.getContentDisposition();
                HttpURLConnection connection3 = null;
                try {
                    connection3 = (HttpURLConnection) new URL(this.requestUrl).openConnection();
                    configureConnection(connection3);
                    connection3.connect();
                    // No closing delimiter yet, because the FileText and file parts follow.
                    String paramPart3 = "--" + this.boundary + "\r\nContent-Disposition: form-data; name=\"" + "JsonData" + "\"\r\n\r\n" + this.requestParams + "\r\n";
                    DataOutputStream outputStream3 = new DataOutputStream(connection3.getOutputStream());
                    outputStream3.write(paramPart3.getBytes());
                    // The FileText part is sent only when the text is non-empty.
                    if (this.form.text.length() > 0) {
                        outputStream3.write(("--" + this.boundary + "\r\nContent-Disposition: form-data; name=\"" + "FileText" + "\"\r\n\r\n" + this.form.text + "\r\n").getBytes());
                    }
                    // The file part header is always written, so an empty path still sends a file
                    // part with empty content.
                    String headerPart = "--" + this.boundary + "\r\n" + "Content-Disposition: form-data; " + contentDispositon + "\r\n\r\n";
                    outputStream3.write(headerPart.getBytes());
                    if (!this.form.path.equals("")) {
                        InputStream formInputStream = new FileInputStream(this.form.path);
                        try {
                            byte[] buffer2 = new byte[1024];
                            while (true) {
                                int readCount2 = formInputStream.read(buffer2);
                                if (readCount2 == -1) {
                                    break;
                                }
                                outputStream3.write(buffer2, 0, readCount2);
                            }
                        } finally {
                            formInputStream.close();
                        }
                    }
                    // CRLF ends the file content before the final delimiter.
                    outputStream3.write("\r\n".getBytes());
                    outputStream3.write(("--" + this.boundary + "--\r\n").getBytes());
                    outputStream3.flush();
                    outputStream3.close();
                    // Unlike mode 1, the reply is read only when the status is 200.
                    int code = connection3.getResponseCode();
                    if (code == 200) {
                        String contentEncoding3 = connection3.getHeaderField("Content-Encoding");
                        InputStream respStream = connection3.getInputStream();
                        this.response.body = readResponseText(respStream, contentEncoding3);
                    } else {
                        // On any other status, message gets a failure text with the status code
                        // appended, and body stays "".
                        this.response.message = "上传失败：code=" + code;
                    }
                    connection3.disconnect();
                } catch (Exception e3) {
                    // The exception is not printed here; only its message, possibly null, reaches
                    // the holder.
                    this.response.message = e3.getMessage();
                } finally {
                    if (connection3 != null) {
                        connection3.disconnect();
                    }
                }
                break;
            case 4:
                this.response = new ResponseHolder();
                // Uploads exactly as mode 3, then splits a 200 reply into JSON and a saved file as
                // mode 2 does.
                String contentDispositon2 = this.form.getContentDisposition();
                HttpURLConnection connection4 = null;
                try {
                    connection4 = (HttpURLConnection) new URL(this.requestUrl).openConnection();
                    configureConnection(connection4);
                    connection4.connect();
                    String paramPart4 = "--" + this.boundary + "\r\nContent-Disposition: form-data; name=\"" + "JsonData" + "\"\r\n\r\n" + this.requestParams + "\r\n";
                    DataOutputStream outputStream4 = new DataOutputStream(connection4.getOutputStream());
                    outputStream4.write(paramPart4.getBytes());
                    if (this.form.text.length() > 0) {
                        outputStream4.write(("--" + this.boundary + "\r\nContent-Disposition: form-data; name=\"" + "FileText" + "\"\r\n\r\n" + this.form.text + "\r\n").getBytes());
                    }
                    String headerPart2 = "--" + this.boundary + "\r\n" + "Content-Disposition: form-data; " + contentDispositon2 + "\r\n\r\n";
                    outputStream4.write(headerPart2.getBytes());
                    if (!this.form.path.equals("")) {
                        InputStream formInputStream2 = new FileInputStream(this.form.path);
                        try {
                            byte[] buffer3 = new byte[1024];
                            while (true) {
                                int readCount3 = formInputStream2.read(buffer3);
                                if (readCount3 == -1) {
                                    break;
                                }
                                outputStream4.write(buffer3, 0, readCount3);
                            }
                        } finally {
                            formInputStream2.close();
                        }
                    }
                    outputStream4.write("\r\n".getBytes());
                    outputStream4.write(("--" + this.boundary + "--\r\n").getBytes());
                    outputStream4.flush();
                    outputStream4.close();
                    int code2 = connection4.getResponseCode();
                    if (code2 == 200) {
                        String contentEncoding4 = connection4.getHeaderField("Content-Encoding");
                        InputStream inputStream3 = connection4.getInputStream();
                        // Missing length headers throw NumberFormatException, which ends up in the
                        // catch below.
                        int jsonLen = Integer.parseInt(connection4.getHeaderField("Json-Length"));
                        int fileLen = Integer.parseInt(connection4.getHeaderField("File-Length"));
                        InputStream gzipStream = gunzipIfNeeded(inputStream3, contentEncoding4);
                        byte[] jsonBytes2 = readLengthPrefixed(gzipStream, jsonLen);
                        this.response.body = new String(jsonBytes2, StandardCharsets.UTF_8);
                        if (fileLen > 0) {
                            // Saved next to the uploaded file, under the same path plus 8 random
                            // characters.
                            String outFilePath = this.form.path + SignUtil.randomString(8);
                            FileOutputStream fileOutputStream2 = new FileOutputStream(outFilePath);
                            byte[] buffer4 = new byte[1024];
                            long totalWritten = 0;
                            try {
                                while (true) {
                                    int readCount4 = gzipStream.read(buffer4);
                                    if (readCount4 == -1) {
                                        break;
                                    }
                                    totalWritten += readCount4;
                                    fileOutputStream2.write(buffer4, 0, readCount4);
                                }
                            } finally {
                                fileOutputStream2.close();
                            }
                            gzipStream.close();
                            // As in mode 2, an empty file body leaves message as "" rather than a
                            // path.
                            if (totalWritten > 0) {
                                this.response.message = outFilePath;
                            } else {
                                this.response.message = "";
                            }
                        }
                    } else {
                        this.response.message = "上传失败：code=" + code2;
                    }
                    connection4.disconnect();
                } catch (Exception e4) {
                    this.response.message = e4.getMessage();
                } finally {
                    if (connection4 != null) {
                        connection4.disconnect();
                    }
                }
                break;
            // No holder is created, so onPostExecute passes whatever response held, null for a
            // fresh task.
            default:
                return null;
        }
        // Every branch returns null; the outcome travels only through the response field.
        return null;
    }

    /**
     * Must be set by the caller before execution in modes 2 to 4; mode 1 never reads it.
     */
    public FormPart form;
}
