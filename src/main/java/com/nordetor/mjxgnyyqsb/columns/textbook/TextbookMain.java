package com.nordetor.mjxgnyyqsb.columns.textbook;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;
import com.nordetor.mjxgnyyqsb.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

import book.model.BookConfig;
import app.consent.AudioRecorder;
import app.consent.AudioScoreRequest;
import app.consent.FileDownloadTask;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import app.res.styleable.ApiUtil;
import app.textbook.ui.playback.SpeechRecordCallback;
import app.textbook.ui.playback.TextSettingsDialog;
import app.textbook.ui.playback.WordCardDialog;
import app.util.ViewUtils;

/**
 * 课文详解: the text of the unit chosen in TextbookUnit, sentence by sentence. Each sentence is a time
 * slice of the unit's audio and comes with its Chinese, its explanation and the word records of its
 * key words. The user plays the text, follows a sentence (recorded, played back and scored), changes
 * the reading settings and opens the card of a word tapped in a sentence.
 */
public class TextbookMain extends ImagePreviewFragment implements TextSettingsDialog.SettingsListener, WordCardDialog.WordActionListener {
    public final BookInfo.UnitInfo recordInfo = MainApp.currentBook.selectedUnit;
    public ArrayList<BookConfig> bookList;   // 课文句子：index 流水号, description 英文, caption 中文, name/url 音频, rating/weight 起止秒, level 评分, note 详解, extra 单词
    public ListView textList;
    public TextAdapter textAdapter;
    public TextView progressText, totalText, scoreText, recordText;
    public ProgressBar progressBar;
    public ImageView playIcon, recordIcon, audioIcon, lastAudioIcon;
    public View scoreContainer;
    public MediaPlayer mediaPlayer;
    public ProgressTimer progressTimer;
    public AudioRecorder recorder;
    public String audioDir;          // mp3音频和录音的目录，以"/"结尾
    public String audioPath;         // mediaPlayer 已载入的文件
    public String normalizedWord;    // 当前句子在录音文件名中的名字
    public int pageIndex;            // 当前句子
    public int playState;            // 0 空闲或播放课文，1 录音中，2 录音结束，3 播放录音
    public int currentProgress;
    public int pendingDownloads;
    public boolean audioReady, playbackEnabled, playing, scoreMode, resumeAfterCard;
    public int textSpeed, readTime, showTextMode;
    public boolean originalSound, showDetail, continueReading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "TextbookMain";
        return inflater.inflate(R.layout.fragment_textbookmain, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (recordInfo == null) return;
        destroyed = false;
        activity.setTitleText(recordInfo.unitname, "课文详解");
        SharedPreferences.Editor prefs = ViewUtils.getPrefsEditor(activity, "YSMJFiles", Context.MODE_PRIVATE);
        prefs.putString("ItemStudied" + activity.drawerLayoutRef, "您学习了" + recordInfo.unitname + "的课文");
        prefs.apply();

        SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        textSpeed = sp.getInt("TextSpeed", 10);
        readTime = sp.getInt("ReadTime", 2);
        showTextMode = sp.getInt("ShowTextMode", 0);
        originalSound = sp.getBoolean("OriginalSound", true);
        showDetail = sp.getBoolean("ShowTextDetail", true);
        continueReading = sp.getBoolean("ReadTextContinue", true);

        textList = rootView.findViewById(R.id.lvTextlist);
        progressText = rootView.findViewById(R.id.tvProgress);
        totalText = rootView.findViewById(R.id.tvTotal);
        progressBar = rootView.findViewById(R.id.pbProgress);
        scoreContainer = rootView.findViewById(R.id.llScore);
        scoreText = rootView.findViewById(R.id.tvScore);
        playIcon = rootView.findViewById(R.id.ivPlay);
        recordIcon = rootView.findViewById(R.id.ivRecord);
        recordText = rootView.findViewById(R.id.tvRecord);
        audioIcon = rootView.findViewById(R.id.ivPlayRecord);
        recordIcon.setImageLevel(1);
        audioIcon.setImageLevel(0);

        playState = 0;
        pageIndex = 0;
        mediaPlayer = new MediaPlayer();
        playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playState != 0) return;
                if (playing) {
                    stopPlayback();
                } else {
                    playSentence(pageIndex);
                }
            }
        });
        rootView.findViewById(R.id.llRecord).setOnClickListener(new PlaybackTask());
        rootView.findViewById(R.id.btSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextSettingsDialog settings = new TextSettingsDialog(activity, TextbookMain.this, textSpeed, readTime,
                        showTextMode, originalSound, showDetail, continueReading);
                settings.dialog.getWindow().setContentView(settings.view);
                settings.dialog.getWindow().setLayout((int) (0.88 * MainApp.readCount), ViewGroup.LayoutParams.WRAP_CONTENT);
                settings.dialog.setCancelable(false);
                settings.dialog.show();
            }
        });
        textList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (playState != 0) return;
                stopPlayback();
                playSentence(position);
            }
        });

        // The mp3 folder is shared with the other text screens; the user's recordings are kept beside the audio.
        audioDir = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/mp3/";
        new File(audioDir).mkdirs();
        if (recordInfo.m_textlist != null) {
            showText();
            return;
        }
        popupWindow = new PopupWindow();
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setContentView(View.inflate(getContext(), R.layout.popwindow_waiting, null));
        popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        WordUploadTask task = new WordUploadTask(activity);
        HashMap<String, String> map = ApiUtil.singletonMap("funcid", String.valueOf(118));
        ApiUtil.putIntAndNotify(recordInfo._id, map, "unitid", task, map);
        task.requestMode = 1;
        task.requestUrl = "https://api.service.example/v3/bookdata/unittext";
        task.executeOnExecutor(WordUploadTask.THREAD_POOL);
    }

    @Override
    public void onDataReceived(int funcid, String nonce, JSONArray array, String msg, byte[] data) {
        if (funcid != 118) return;
        if (array != null) {
            // rows [id, English, Chinese, audio file, its URL, start s, end s, scored, explanation, word records]
            ArrayList<BookConfig> list = new ArrayList<>();
            ArrayList<String> files = ApiUtil.listFileNames(audioDir);
            for (int i = 0; i < array.length(); i++) {
                JSONArray row = array.optJSONArray(i);
                BookConfig book = new BookConfig();
                book.index = row.optInt(0, i);
                book.description = row.optString(1, "");
                book.caption = row.optString(2, "");
                book.name = row.optString(3, "");
                book.url = row.optString(4, "");
                book.rating = row.optDouble(5, 0);
                book.weight = row.optDouble(6, 0);
                book.level = row.optInt(7, 0);
                book.note = row.optString(8, "");
                JSONArray words = row.optJSONArray(9);
                book.extra = words == null ? "[]" : words.toString();
                list.add(book);
                // Each audio file is fetched once; names that would leave the folder are not fetched.
                if (book.url.length() > 2 && !files.contains(book.name) && isInFolder(audioDir, book.name)) {
                    files.add(book.name);
                    pendingDownloads++;
                    new FileDownloadTask(new FileDownloadTask.DownloadListener() {
                        @Override
                        public void onProgress(Integer... values) {
                        }

                        @Override
                        public void onResult(String result) {
                            if (--pendingDownloads == 0) closeWaiting();
                        }
                    }).executeOnExecutor(WordUploadTask.THREAD_POOL, book.url, audioDir + book.name);
                }
            }
            recordInfo.m_textlist = list;
            showText();
        }
        if (pendingDownloads == 0) closeWaiting();
    }

    public final void closeWaiting() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    public final void showText() {
        bookList = recordInfo.m_textlist;
        if (bookList.size() == 0) {
            Toast.makeText(activity, "没有课文信息。", Toast.LENGTH_LONG).show();
            return;
        }
        textAdapter = new TextAdapter();
        textList.setAdapter(textAdapter);
        selectSentence(0);
    }

    /** Makes sentence index the current one: its recording name, and whether the user has recorded it. */
    public final void selectSentence(int index) {
        pageIndex = index;
        normalizedWord = String.valueOf(bookList.get(index).index);
        audioReady = ViewUtils.isFileReady(ownRecording());
        audioIcon.setImageLevel(audioReady ? 1 : 0);
        textAdapter.notifyDataSetChanged();
        if (index < textList.getFirstVisiblePosition() || index > textList.getLastVisiblePosition()) {
            textList.setSelection(index);
        }
    }

    public final String ownRecording() {
        return audioDir + MainApp.settings.userId + "_" + normalizedWord + ".wav";
    }

    /** Plays a sentence's slice of the text audio, or the user's whole recording of it when the settings ask for the own voice. */
    public final void playSentence(int index) {
        if (bookList == null || index < 0 || index >= bookList.size()) return;
        selectSentence(index);
        BookConfig book = bookList.get(index);
        boolean own = !originalSound && audioReady;
        String path = own ? ownRecording() : audioDir + book.name;
        if (!path.equals(audioPath)) {
            if (!ViewUtils.isFileReady(path)) {
                Toast.makeText(activity, "没有这句的音频。", Toast.LENGTH_SHORT).show();
                return;
            }
            mediaPlayer.reset();
            try {
                audioPath = path;
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                audioPath = null;
                return;
            }
        }
        mediaPlayer.seekTo(own ? 0 : (int) (book.rating * 1000));
        playing = true;
        updateProgress(own ? computeDuration(0.0, 0.0) : computeDuration(book.rating, book.weight));
    }

    /** Milliseconds the slice from start to end seconds lasts at the chosen speed; an end of 0 runs to the end of the loaded file. */
    public long computeDuration(double start, double end) {
        long millis = end > 0.001 ? (long) ((end - start) * 1000) : mediaPlayer.getDuration() - (long) (start * 1000);
        return millis * 10 / textSpeed;
    }

    /** Starts the loaded file at the chosen speed; the progress bar follows it for duration ms, when ProgressTimer ends it. */
    public void updateProgress(long duration) {
        if (progressTimer != null) progressTimer.cancel();
        showProgress(0, duration);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(textSpeed / 10f));
        }
        mediaPlayer.start();
        playIcon.setImageResource(R.drawable.ic_bottom_pause);
        progressTimer = new ProgressTimer(duration);
        progressTimer.start();
    }

    public final void showProgress(int progress, long duration) {
        currentProgress = progress;
        progressBar.setMax((int) duration);
        progressBar.setProgress(progress);
        progressText.setText(formatTime(progress));
        totalText.setText(formatTime(duration));
    }

    public static String formatTime(long millis) {
        return String.format(Locale.CHINESE, "%02d:%02d", millis / 60000, millis / 1000 % 60);
    }

    public final void stopPlayback() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause();
        playing = false;
        playIcon.setImageResource(R.drawable.ic_bottom_play);
    }

    /** Ends the recording window early or on time; SpeechRecordCallback then plays the recording back and has it scored. */
    public final void stopRecording() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (recorder != null) {
            recorder.stop();
            recorder = null;
        }
        recordIcon.setImageLevel(1);
        recordText.setText("跟读");
    }

    /** Moves the progress bar over a sentence, a recording window or a recording being played back. */
    public class ProgressTimer extends CountDownTimer {
        public final long duration;

        public ProgressTimer(long duration) {
            super(duration, 100);
            this.duration = duration;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (destroyed) return;
            showProgress((int) (duration - millisUntilFinished), duration);
        }

        @Override
        public void onFinish() {
            if (destroyed) return;
            showProgress((int) duration, duration);
            progressTimer = null;
            if (playState == 1) {
                stopRecording();
                return;
            }
            if (mediaPlayer.isPlaying()) mediaPlayer.pause();
            playing = false;
            playIcon.setImageResource(R.drawable.ic_bottom_play);
            if (playState == 3) {
                // The recording has been played back: the screen is free again.
                playState = 0;
                playbackEnabled = true;
                audioReady = ViewUtils.isFileReady(ownRecording());
                if (lastAudioIcon != null) lastAudioIcon.setImageLevel(audioReady ? 1 : 0);
                lastAudioIcon = null;
            } else if (continueReading && pageIndex < bookList.size() - 1) {
                playSentence(pageIndex + 1);
            }
        }
    }

    /** 跟读: records the current sentence for its length plus the reserved reading time; a second tap stops early. */
    public class PlaybackTask implements View.OnClickListener, BaseActivity.PermissionCallback {
        public final TextbookMain textbook = TextbookMain.this;

        @Override
        public void onClick(View v) {
            if (playState == 1) {
                stopRecording();
                return;
            }
            if (playState != 0 || bookList == null || bookList.size() == 0) return;
            activity.requestPermissions(9, this, Manifest.permission.RECORD_AUDIO);
        }

        @Override
        public void onPermissionResult(int requestCode, int[] grantResults) {
            if (requestCode != 9 || playState != 0 || destroyed) return;
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(activity, "没有录音权限，无法跟读。", Toast.LENGTH_SHORT).show();
                return;
            }
            stopPlayback();
            BookConfig book = bookList.get(pageIndex);
            scoreMode = book.level > 0;
            playState = 1;
            scoreContainer.setVisibility(View.GONE);
            recordIcon.setImageLevel(0);
            recordText.setText("点击停止");
            long duration = (long) (Math.max(book.weight - book.rating, 0) * 1000) + readTime * 1000L;
            showProgress(0, duration);
            String fileName = MainApp.settings.userId + "_" + normalizedWord;
            recorder = AudioRecorder.Holder.INSTANCE;
            recorder.start(audioDir + fileName, new SpeechRecordCallback(this, audioDir + fileName, fileName));
            progressTimer = new ProgressTimer(duration);
            progressTimer.start();
        }
    }

    /** The score of the sentence just recorded, shown under the text and on the sentence's row. */
    public class ScoreCallback implements AudioScoreRequest.ScoreCallback {
        @Override
        public void onScore(int errorCode, String code, int sum, String reason) {
            if (destroyed) return;
            scoreContainer.setVisibility(View.VISIBLE);
            if (errorCode != 0) {
                scoreText.setText(reason);
                return;
            }
            bookList.get(pageIndex).remark = code;
            scoreText.setText("得分：" + code + "——" + reason);
            textAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onApplySettings(int doSave, int textSpeed, int readTime, int textMode, boolean originalSound, boolean showDetail, boolean continueReading) {
        if (doSave == 0) return;
        this.textSpeed = textSpeed;
        this.readTime = readTime;
        this.showTextMode = textMode;
        this.originalSound = originalSound;
        this.showDetail = showDetail;
        this.continueReading = continueReading;
        if (textAdapter != null) textAdapter.notifyDataSetChanged();
    }

    /** The word card's return button: the text goes on where the card interrupted it. */
    @Override
    public void onResult(int code, int position, String result) {
        if (code == 1 && resumeAfterCard && !destroyed && playState == 0) playSentence(pageIndex);
        resumeAfterCard = false;
    }

    public final void showWordCard(JSONArray record, int position) {
        resumeAfterCard = playing;
        stopPlayback();
        WordCardDialog card = new WordCardDialog(activity, record, position, this);
        Window window = card.dialog.getWindow();
        window.setContentView(card.contentView);
        window.setLayout((int) (0.9 * MainApp.readCount), ViewGroup.LayoutParams.WRAP_CONTENT);
        card.dialog.show();
    }

    /** A sentence's English with each of its key words as a link to the word's card. */
    public final CharSequence linkWords(BookConfig book) {
        SpannableString text = new SpannableString(book.description);
        try {
            JSONArray words = new JSONArray(book.extra);
            for (int k = 0; k < words.length(); k++) {
                final JSONArray record = words.getJSONArray(k);
                final int position = k;
                Matcher m = Pattern.compile("\\b" + Pattern.quote(record.optString(0, "")) + "\\b", Pattern.CASE_INSENSITIVE)
                        .matcher(book.description);
                while (m.find()) {
                    text.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            showWordCard(record, position);
                        }
                    }, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return text;
    }

    public class TextAdapter extends BaseAdapter {
        public final LayoutInflater inflater = LayoutInflater.from(activity);

        @Override
        public int getCount() {
            return bookList.size();
        }

        @Override
        public Object getItem(int position) {
            return bookList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_textbook, parent, false);
                holder = new ViewHolder();
                holder.enText = convertView.findViewById(R.id.tvTexten);
                holder.cnText = convertView.findViewById(R.id.tvTextcn);
                holder.detailText = convertView.findViewById(R.id.tvDetail);
                holder.scoreText = convertView.findViewById(R.id.tvScore);
                // Links take the taps on the words; a tap elsewhere on the row still selects the sentence.
                holder.enText.setMovementMethod(LinkMovementMethod.getInstance());
                holder.enText.setFocusable(false);
                holder.enText.setClickable(false);
                holder.enText.setLongClickable(false);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            BookConfig book = bookList.get(position);
            // ShowTextMode: 0 English and Chinese, 1 English only, 2 Chinese only.
            holder.enText.setText(linkWords(book));
            holder.enText.setVisibility(showTextMode == 2 ? View.GONE : View.VISIBLE);
            holder.enText.setSelected(position == pageIndex);
            holder.cnText.setText(book.caption);
            holder.cnText.setVisibility(showTextMode == 1 ? View.GONE : View.VISIBLE);
            holder.detailText.setText(Html.fromHtml(book.note));
            holder.detailText.setVisibility(showDetail && book.note.length() > 0 ? View.VISIBLE : View.GONE);
            holder.scoreText.setText(book.remark.length() > 0 ? "得分：" + book.remark : "");
            holder.scoreText.setVisibility(book.remark.length() > 0 ? View.VISIBLE : View.GONE);
            return convertView;
        }

        public class ViewHolder {
            public TextView enText, cnText, detailText, scoreText;
        }
    }

    private static boolean isInFolder(String folder, String name) {
        try {
            String base = new File(folder).getCanonicalPath();
            return new File(folder, name).getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        closeWaiting();
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        playState = 0;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        audioPath = null;
    }
}
