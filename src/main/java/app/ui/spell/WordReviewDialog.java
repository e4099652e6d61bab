/*
 * Shows one word in a dialog with its translation and phonetic text, and lets the user play the
 * word audio, the sentence audio and their own recording, or record a new take after asking for
 * microphone permission. All playback shares one MediaPlayer, and the recordState field gates
 * every click: 0 is idle, 1 is recording or waiting for permission, and 3 is playing. The
 * lastClickedId field tells the completion handler which icon to restore. The recordReady and
 * scored flags let playback completion and the score result reset the record hint in either order.
 * Dismissing the dialog releases the player, recorder and timer, and sets dismissed so that late
 * callbacks do nothing.
 */
package app.ui.spell;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyyqsb.MainActivity;
import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import app.consent.AudioRecorder;
import app.consent.AudioScoreRequest;
import app.util.ViewUtils;
import book.model.Reader;

public class WordReviewDialog implements View.OnClickListener {
	public MainActivity activity;
	public final View contentView;
	public final Dialog dialog;
	public final Reader word;
	/**
	 * Set only by the dismiss listener, and checked by the timer and score callbacks so that they
	 * stop touching views of a closed dialog.
	 */
	public boolean dismissed;
	/**
	 * One player for all three play controls; it is nulled on dismiss, which is why the click and
	 * completion handlers check it for null.
	 */
	public MediaPlayer mediaPlayer;
	public AudioRecorder recorder;
	public final TextView wordText;

	public final ImageView playWordButton;
	public final ImageView playSentenceButton;
	public final ImageView playRecordButton;
	public final ImageView recordButton;
	public final TextView scoreText;
	public final TextView commentText;
	public final TextView recordText;
	public RecordCountdownTimer countdownTimer;
	public final int recordSeconds;
	/**
	 * Set to 1 by the record click and to 3 by the play click; the completion listener, a failed
	 * prepare and a denied permission set it back to 0.
	 */
	public int recordState; // 0-未开始，1-录音中，3-播放中
	/**
	 * Set true when a playback completes or fails to prepare, and read by onScore to decide
	 * whether the record hint can be restored yet.
	 */
	public boolean recordReady;//播放完毕
	public boolean scored;//评完分了
	/**
	 * Updated only after a successful prepare, so it names the control whose playback is in
	 * progress or last finished.
	 */
	public int lastClickedId;

	public WordReviewDialog(Context context, Reader word) {
		// The context must be a MainActivity, otherwise this cast throws ClassCastException.
		this.activity = (MainActivity) context;
		this.word = word;
		this.contentView = View.inflate(context, R.layout.dialog_abdcread, null);
		this.dialog = new Dialog(context, R.style.DialogTools);
		dismissed = false;
		this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				dismissed = true;
				if (mediaPlayer != null)
				{
					if (mediaPlayer.isPlaying()) mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer = null;
				}
				if (recorder != null)
				{
					recorder.release();
					recorder = null;
				}
				// Cancelling the timer here keeps onFinish from calling stop on a recorder that
				// has just been released.
				if (countdownTimer != null)
				{
					countdownTimer.cancel(); //取消计时器
					countdownTimer = null;
				}
			}
		});

		final Button btBack = contentView.findViewById(R.id.btBack);
		final ScrollView svContent = contentView.findViewById(R.id.svContent);
		btBack.setOnClickListener(this);

		svContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener is removed first so it runs once; setting layout params below would
				// otherwise trigger another layout pass and call it again.
				svContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				final int height = svContent.getMeasuredHeight();
				// Caps the scroll area at 60% of the screen; for example, a screen height of 2000
				// gives a maximum of 1200 pixels.
				final int maxHeight = (int) (MainApp.screenHeight * 0.6);
				if (height > maxHeight)
				{
					final ViewGroup.LayoutParams params = svContent.getLayoutParams();
					params.height = maxHeight;
					params.width = ViewGroup.LayoutParams.MATCH_PARENT;
					svContent.setLayoutParams(params);
				}
			}
		});

		mediaPlayer = new MediaPlayer();
		this.wordText = contentView.findViewById(R.id.tvWorden);
		final TextView wordCnText = contentView.findViewById(R.id.tvWordcn);
		final TextView phoneticText = contentView.findViewById(R.id.tvPhonetic);
		this.playWordButton = contentView.findViewById(R.id.ivAudio0);
		this.playSentenceButton = contentView.findViewById(R.id.ivAudio1);
		final RelativeLayout playRecordRL = contentView.findViewById(R.id.rlPlayRecord);
		final RelativeLayout recordRL = contentView.findViewById(R.id.rlRecord);
		final TextView playRecordText = contentView.findViewById(R.id.tvPlayrecordText);
		this.recordText = contentView.findViewById(R.id.tvRecordText);
		this.playRecordButton = contentView.findViewById(R.id.ivPlayrecord);
		this.recordButton = contentView.findViewById(R.id.ivRecord);
		this.scoreText = contentView.findViewById(R.id.tvScore);
		this.commentText = contentView.findViewById(R.id.tvComment);

		PlayClickListener playClickListener = new PlayClickListener();
		wordText.setText(word.readerMode);
		// Segments of readerKey separated by '|' are shown on separate lines through an HTML line
		// break.
		wordCnText.setText(Html.fromHtml(word.readerKey.replace("|", "<br>")));
		phoneticText.setText(word.readerToken);

		// Recording time grows with text length in integer steps; a 30-character text gives 30/12
		// + 2 = 4 seconds, and an empty one gives 2.
		recordSeconds = word.readerMode.length() / 12 + 2;
		final String recordtext = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
		recordText.setText(recordtext);
		recordState = 0;

		// The word button is enabled only if this file exists, is a regular file and is non-empty;
		// its tag carries the path that PlayClickListener reads.
		String wordAudioPath = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/audio/" + word.readerName;
		File wordAudioFile = new File(wordAudioPath);
		if (wordAudioFile.exists() && wordAudioFile.isFile() && wordAudioFile.length() > 0) {
			playWordButton.setTag(wordAudioPath);
			playWordButton.setImageLevel(1);
			playWordButton.setOnClickListener(playClickListener);
			playWordButton.setEnabled(true);
		} else {
			playWordButton.setImageLevel(0);
			playWordButton.setEnabled(false);
		}

		String sentenceAudioPath = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/audio/" + word.readerDate;
		File sentenceAudioFile = new File(sentenceAudioPath);
		if (sentenceAudioFile.exists() && sentenceAudioFile.isFile() && sentenceAudioFile.length() > 0) {
			playSentenceButton.setTag(sentenceAudioPath);
			playSentenceButton.setImageLevel(1);
			playSentenceButton.setOnClickListener(playClickListener);
			playSentenceButton.setEnabled(true);
		} else {
			playSentenceButton.setImageLevel(0);
			playSentenceButton.setEnabled(false);
		}

		// The playback controls for the user's recording always get a listener and tag, even when
		// the file is missing. PlayClickListener then rejects the file through
		// ViewUtils.isAudioFile or a failed prepare.
		String sentenceRecordAudioPath = ViewUtils.appendIntAndString(new StringBuilder()
				.append(MainApp.filesDir).append("/book").append(MainApp.currentBook.curBookIndex).append("/audio/")
				.append(MainApp.settings.userId).append("_"), word.readerLayout, ".wav");
		File recordAudioFile = new File(sentenceRecordAudioPath);
		if (recordAudioFile.exists() && recordAudioFile.isFile() && recordAudioFile.length() > 0)
		{
			playRecordButton.setImageLevel(1);
		}
		else
		{
			playRecordButton.setImageLevel(0);
		}

		playRecordRL.setTag(sentenceRecordAudioPath);
		playRecordRL.setOnClickListener(playClickListener);
		playRecordText.setTag(sentenceRecordAudioPath);
		playRecordText.setOnClickListener(playClickListener);
		playRecordButton.setOnClickListener(playClickListener);
		playRecordButton.setTag(sentenceRecordAudioPath);
		recordRL.setOnClickListener(new RecordClickListener());

		// On completion the player is reset so the next click can set a new data source, and the
		// icon of the control named by lastClickedId is restored. If the score has already
		// arrived, the record hint is reset here; otherwise onScore does it.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mediaPlayer != null)
				{
					mediaPlayer.reset();
					recordState = 0;

					recordButton.setImageResource(R.drawable.ic_record);
					if (lastClickedId == R.id.ivAudio0)
						updatePlayIcon(playWordButton);
					else if (lastClickedId == R.id.ivAudio1)
						updatePlayIcon(playSentenceButton);
					else if (lastClickedId == R.id.ivPlayrecord || lastClickedId == R.id.rlPlayRecord || lastClickedId == R.id.tvPlayrecordText)
						updatePlayIcon(playRecordButton);

					recordReady = true;
					if (scored)
					{
						recordText.setText(recordtext);
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btBack) {
			dialog.dismiss();
		}
	}

	/**
	 * Records only from the idle state; recordState becomes 1 before the permission request, so
	 * play and record clicks are ignored while the request is pending.
	 */
	public class RecordClickListener implements View.OnClickListener {
		public final WordReviewDialog host = WordReviewDialog.this;
		@Override
		public void onClick(View v)
		{
			if (recordState != 0) return;
			recordState = 1;
			// 动态检查录音权限
			getDialog().activity.requestPermissions(9, new PermissionCallback(), Manifest.permission.RECORD_AUDIO);
		}

		final WordReviewDialog getDialog()
		{
			return WordReviewDialog.this;
		}

		public class PermissionCallback implements BaseActivity.PermissionCallback {
			@Override
			public void onPermissionResult(int requestCode, int[] grantResults) {
				// Only request code 9, the one used above, is handled; other codes fall through
				// and do nothing.
				switch (requestCode) {
					case 9:
						if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
							// With permission granted, the recording icon is dimmed while a new
							// take is recorded. The shared recorder instance is started, and a
							// countdown of recordSeconds*1000 ms ticking each second is started.
							getDialog().playRecordButton.setImageLevel(0);
							getDialog().recordButton.setImageResource(R.drawable.ic_record_u);

							String audioName = MainApp.settings.userId + "_" + getDialog().word.readerLayout;
							String audioPath = ViewUtils.appendIntAndTwo(new StringBuilder()
									.append(MainApp.filesDir).append("/book"), MainApp.currentBook.curBookIndex, "/audio/", audioName);
							if (getDialog().recorder == null) getDialog().recorder = AudioRecorder.Holder.INSTANCE;
							getDialog().recorder.start(audioPath, new RecordPlaybackCallback(RecordClickListener.this, audioPath, audioName));
							getDialog().countdownTimer = getDialog().new RecordCountdownTimer(getDialog().recordSeconds * 1000, 1000);
							getDialog().countdownTimer.start();
							getDialog().recorder.setCallback(null);
						}
						else
						{
							Toast.makeText(getDialog().activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
							// Returning to the idle state after a denial lets the user tap record
							// again.
							getDialog().recordState = 0;
						}
						break;
				}
			}
		}
	}

	public class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Clicks are ignored while recording or playing. A null or non-audio tag returns
			// before recordState changes.
			if (recordState != 0) return;

			String audioUrl = (String) v.getTag();
			if (audioUrl == null) return;
			if (!ViewUtils.isAudioFile(audioUrl)) return;
			if (mediaPlayer == null) return;

			// recordState is set to 3 before prepare; the catch below sets it back to 0 so a bad
			// file does not lock the controls.
			recordState = 3;
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}

			try {
				mediaPlayer.reset();
				mediaPlayer.setDataSource(audioUrl);
				mediaPlayer.prepare();
			} catch (IOException e) {
				recordButton.setImageResource(R.drawable.ic_record);
				// lastClickedId has not yet been updated for this click, so this restores the icon
				// of the previously played control.
				if (lastClickedId == R.id.ivAudio0)
					updatePlayIcon(playWordButton);
				else if (lastClickedId == R.id.ivAudio1)
					updatePlayIcon(playSentenceButton);
				else if (lastClickedId == R.id.ivPlayrecord || lastClickedId == R.id.rlPlayRecord || lastClickedId == R.id.tvPlayrecordText)
					updatePlayIcon(playRecordButton);

				recordReady = true;
				recordState = 0;
				final String hint = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
				recordText.setText(hint);
				return;
			}

			// The clicked control is dimmed to level 0 while it plays and the other two are
			// restored; the three record-related ids all count as the recording control.
			if (!mediaPlayer.isPlaying()) {
				lastClickedId = v.getId();
				if (lastClickedId == R.id.ivAudio0)
				{
					playWordButton.setImageLevel(0);
					updatePlayIcon(playSentenceButton);
					updatePlayIcon(playRecordButton);
				}
				else if (lastClickedId == R.id.ivAudio1)
				{
					playSentenceButton.setImageLevel(0);
					updatePlayIcon(playWordButton);
					updatePlayIcon(playRecordButton);
				}
				else if (lastClickedId == R.id.ivPlayrecord || lastClickedId == R.id.rlPlayRecord || lastClickedId == R.id.tvPlayrecordText)
				{
					playRecordButton.setImageLevel(0);
					updatePlayIcon(playSentenceButton);
					updatePlayIcon(playWordButton);
				}
				mediaPlayer.start();
			}
		}
	}

	public class ScoreCallback implements AudioScoreRequest.ScoreCallback {

		@Override
		public void onScore(int result, String score, int maxScore, String comment) {
			// A score that arrives after the activity finishes or the dialog closes is dropped.
			if (activity.isFinishing() || dismissed)
			{
				return;
			}

			final String scoreCheck = String.format(Locale.CHINESE, "得分：%s", score);

			scoreText.setText(scoreCheck);
			commentText.setText(comment);

			scored = true;
			// The hint and icons are reset here only if playback has already completed; otherwise
			// the completion listener resets them because scored is now true.
			if (recordReady)
			{
				final String recordtext = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
				recordText.setText(recordtext);
				recordButton.setImageResource(R.drawable.ic_record);
				updatePlayIcon(playRecordButton);
			}
		}
	}

	/**
	 * Only raises an icon to level 1 and never lowers it. Disabled buttons, such as word or
	 * sentence buttons with no audio, keep their dimmed look, and a tag shorter than 3 characters
	 * is ignored.
	 */
	public void updatePlayIcon(ImageView button) {
		if (button == null) {
			return;
		}

		if (!button.isEnabled()) {
			return;
		}

		String tag = (String) button.getTag();
		if (tag == null || tag.length() < 3) {
			return;
		}

		File file = new File(tag);
		if (file.exists() && file.isFile() && file.length() > 0) {
			button.setImageLevel(1);
		}
	}


	/**
	 * Runs for the recording time: a 4000 ms countdown gives totalSeconds = 4.
	 */
	public class RecordCountdownTimer extends CountDownTimer {
		public final int totalSeconds;

		public RecordCountdownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			totalSeconds =  (int) (millisInFuture / 1000);
		}

		@Override
		public void onFinish() {
			if (activity.isFinishing() || dismissed)
			{
				return;
			}

			// The recorder reference is cleared after stopping, so the next recording fetches the
			// shared instance again. An IllegalStateException from stop is only logged.
			if (recorder != null) {
				try {
					recorder.stop();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				recorder = null;
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			if (activity.isFinishing() || dismissed)
			{
				return;
			}

			if (recorder == null) return;
			if (recordState != 1) return;

			// The remaining time is truncated to whole seconds; 3999 ms shows as 3. Values outside
			// 0 to totalSeconds are skipped.
			int seconds = (int) (millisUntilFinished / 1000);
			if (seconds < 0 || seconds > totalSeconds) return;

			final String recordText1 = String.format(Locale.CHINESE, "%d秒后结束", seconds);
			recordText.setText(recordText1);
		}
	}
}
