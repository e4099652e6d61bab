/*
 * A screen that plays a song or lesson video next to a clickable, time-synced list of its
 * sentences, and lets the user record and score their own reading of one sentence. The song entry
 * comes from unitInfo.m_songlist, either directly or after an event 80 response fills it in
 * onDataReceived. Sentence rows arrive as event 81. loadCurrentSong picks the entry at
 * StudyingIndex and calls playVideo, which starts ProgressTicker polling the video every 27 ms on
 * the main-thread handler. The listeners, the ticker and the static playSentence share playState,
 * currentIndex, searchFromStart, sentenceActive and userPaused. playState is 0 when idle, 1 while
 * recording and 3 while playing back a recording. onViewCreated must run before the others,
 * because it creates the handler, the adapter, the list and the audio player they use.
 */
package com.nordetor.mjxgnyyqsb.columns.song;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.columns.video.FilmPlayOnActivity;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;
import com.nordetor.mjxgnyyqsb.utilitis.AutoSwitchImageView;
import com.nordetor.mjxgnyyqsb.utilitis.BaseActivity;
import com.nordetor.mjxgnyyqsb.utilitis.CustomVideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

import app.feature.BookSelectDialog;
import app.consent.AudioRecorder;
import app.consent.AudioScoreRequest;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import app.textbook.ui.song.SongRecordCallback;
import app.res.styleable.ApiUtil;

public class songMain extends ImagePreviewFragment {




    /**
     * Handles the main play button, whose Integer tag holds its state: -1 before the first play or
     * after the video completes, 0 while playing, and 1 while paused.
     */
    public class PlayPauseListener implements View.OnClickListener {
        public PlayPauseListener() {
        }

        @Override
        public void onClick(View view) {
			Integer tag = (Integer) view.getTag();
			// Tag -1 restarts from the beginning. With no sentences it seeks the video to 0.
			// Otherwise it plays sentence 0, which seeks to that sentence's start and highlights
			// it.
			if (tag == -1) {
				playButton.setImageResource(R.drawable.ic_pause);
				playButton.setTag(0);
				if (sentenceCount <= 0) {
					videoView.seekTo(0);
				} else {
					playSentence(songMain.this, 0);
				}
			} else if (tag == 0) {
				playButton.setImageResource(R.drawable.ic_bottom_play);
				playButton.setTag(1);
				videoView.pause();
			} else {
				// Any tag other than -1, 0 or 1 leaves the button unchanged.
				if (tag != 1) {
					return;
				}
				// Clearing userPaused lets ProgressTicker resume tracking after it stopped
				// playback at a sentence boundary.
				userPaused = false;
				playButton.setImageResource(R.drawable.ic_pause);
				playButton.setTag(0);
				videoView.start();
			}
		}
	}

	/**
	 * Plays back or stops the user's own recording of the current sentence. It is ignored while
	 * recording (state 1), in state 2, before sentences exist, or when no recording file exists
	 * for the sentence.
	 */
	public class PlaybackClickListener implements View.OnClickListener {
        public PlaybackClickListener() {
        }

        @Override
        public void onClick(View view) {
			if (playState == 1) {
				return;
			}
			if (playState == 2) {
				return;
			}
			if(SONGMAIN_AUDIOPLAYER == null) {
                return;
            }
			if (sentenceCount <= 0) {
				return;
			}
			SentenceItem item;
			File file;
			if (playState == 0) {
				if (currentIndex < 0) {
					return;
				}
				if (currentIndex >= sentenceCount) {
					return;
				}
				item = sentences.get(currentIndex);
				file = new File(item.audioPath);
				if (!file.exists()) {
					return;
				}
				playButton.setImageResource(R.drawable.ic_bottom_play);
				playButton.setTag(1);
				videoView.pause();
				// stopRecording resets playState to 0 and stops the audio player, so it must run
				// before playState is set to 3 below.
				stopRecording();
				playState = 3;
				SONGMAIN_AUDIOPLAYER.reset();
				try {
					SONGMAIN_AUDIOPLAYER.setDataSource(item.audioPath);
					SONGMAIN_AUDIOPLAYER.prepare();
				} catch (IOException e) {
					e.printStackTrace();
					// If the file cannot be prepared, the state returns to idle so that recording
					// and seeking work again.
					playState = 0;
					return;
				}
				SONGMAIN_AUDIOPLAYER.start();
				playRecordText.setText("点击停止");
				playRecordIcon.setImageLevel(0);
			} else if (playState == 3) {
				// In state 3 a click stops playback. stopRecording also stops SONGMAIN_AUDIOPLAYER
				// and returns playState to 0.
				stopRecording();
				playRecordText.setText("播放录音");
				playRecordIcon.setImageLevel(1);
			}
		}
	}

    // Follows the video position, moves the sentence highlight and refreshes the progress bar.
    public class ProgressTicker implements Runnable {
        public ProgressTicker() {
        }

        @Override
        public void run() {
			// Tracking only runs while idle, not stopped at a sentence end, and not during a video
			// seek, prepare, seek-bar drag or full-screen launch. In every other case the method
			// only reschedules itself.
			SentenceItem current = null;
			if (playState == 0) {
				if (!userPaused) {
					if (!videoView.seeking && !videoView.seekPending && !videoView.preparing && !userSeeking && !launchingFilm) {
						int videoCurrentPosition = videoView.getCurrentPosition();
                        if (sentenceCount > 0) {
                            // After a jump, the ticker waits until the video position falls inside
                            // the target sentence before it switches to forward tracking. It finds
                            // the first sentence whose end is after the position, and an end near
                            // 0 means the sentence runs to the video's end. Example: ends are 2000
                            // and 4500 ms and the target is index 1. A stale position of 1200
                            // finds 0 and keeps waiting, while 2300 finds 1 and switches mode.
                            if (searchFromStart) {
                                int foundIndex = -1;
                                for (int nextIndex = 0; nextIndex < sentenceCount; nextIndex++) {
                                    SentenceItem nextItem = sentences.get(nextIndex);
                                    int nextEndTime = nextItem.endSeconds < 0.001
                                            ? videoView.duration : (int) (nextItem.endSeconds * 1000);
                                    if (videoCurrentPosition < nextEndTime) {
                                        foundIndex = nextIndex;
                                        break;
                                    }
                                }
                                if (currentIndex == foundIndex) {
                                    searchFromStart = false;
                                    Log.i("Video", "Pos:" + videoCurrentPosition + "Want:" + currentIndex + "#####NOW:" + foundIndex + "#######");
                                }
                            } else {
                                // Forward mode finds the last sentence after currentIndex whose
                                // start has already passed, and stops at the first one that has
                                // not started. Example: currentIndex 2, position 10300 ms, starts
                                // at 10000 and 12000 ms, so index 3 is chosen.
                                int nextIndex = -1;
                                for (int i = currentIndex + 1; i < sentenceCount; i++) {
                                    SentenceItem nextItem = sentences.get(i);
                                    double nextStartTime = nextItem.startSeconds * 1000;
                                    if (videoCurrentPosition >= nextStartTime) {
                                        current = nextItem;
                                        nextIndex = i;
                                    } else {
                                        break;
                                    }
                                }
                                if (current != null && nextIndex != currentIndex) {
                                    // sentenceActive is set by playSentence. When continuous
                                    // reading is off, the first boundary crossed after a chosen
                                    // sentence pauses the video instead of advancing.
                                    if (sentenceActive && !readTextContinue) {
                                        // Stop after the chosen sentence instead of running on.
                                        sentenceActive = false;
                                        userPaused = true;
                                        playButton.setImageResource(R.drawable.ic_bottom_play);
                                        playButton.setTag(1);
                                        videoView.pause();
                                    } else {
                                        Log.i("Video", "POS:" + videoCurrentPosition + "GO:" + nextIndex + "###################");
                                        // playSentence also seeks to the new sentence's start and
                                        // sets searchFromStart again, so each advance goes through
                                        // the wait-for-seek check above.
                                        playSentence(songMain.this, nextIndex);
                                    }
                                }
                            }
                        }
						// The progress display is refreshed even when the video has no sentences.
						updateProgress(videoView.duration, videoCurrentPosition);
					}
				}
			}

			// The ticker reschedules itself in every state. Only onDestroyView removes it.
			handler.postDelayed(this, 27);
		}
	}




    /**
     * Event 81 delivers sentence rows and event 80 delivers the video list for the unit. A null
     * rows value skips both parsing steps. For event 81 it still updates the count and layout.
     */
    @Override
    public void onDataReceived(int eventCode, String eventSource, JSONArray rows, String fullResponse, byte[] rawResponse) {



        if (eventCode == 81) {


            if (rows != null) {

				for (int i = 0; i < rows.length(); i++) {
                    JSONArray row = rows.optJSONArray(i);
					// Sentence row columns: 0 id, 1 start seconds, 2 end seconds, 3 text, 4 extra
					// text, 5 translation, 6 score type. Each column falls back to 0 or an empty
					// string when missing.
					int sentenceId = row.optInt(0, 0);
					double startSeconds = row.optDouble(1, 0);
					double endSeconds = row.optDouble(2, 0);
					String sentenceText = row.optString(3, "");
					String sentenceExtraText = row.optString(4, "");
					String sentenceTranslation = row.optString(5, "");
					int scoreType = row.optInt(6, 0);
					SentenceItem sentence = new SentenceItem();
					sentence.sentenceId = sentenceId;
					sentence.text = sentenceText;
					sentence.extraText = sentenceExtraText;
					sentence.translation = sentenceTranslation;
					sentence.startSeconds = startSeconds;
					sentence.endSeconds = endSeconds;
					sentence.scoreType = scoreType;
					// Every row takes the text display mode read by loadPreferences.
					sentence.viewType = showTextMode;
					// Per-sentence recording file in the book's temporary audio folder.
					// RecordClickListener records under the same user-id and sentence-id base
					// name, without the extension.
					sentence.audioPath = audioDir + MainApp.settings.userId + "_" + sentence.sentenceId + ".wav";
					sentences.add(sentence);
				}
			}

            // Rows are appended to the existing list, and sentenceCount is recomputed from its
            // full size.
            sentenceCount = sentences.size();
			if (sentenceCount > 0) {
				sentenceAdapter.notifyDataSetChanged();
				pronunButton.setVisibility(View.VISIBLE);
			} else {
				// Without sentences the video grows to 0.67 of MainApp.readCount, against 0.45 in
				// onViewCreated, and the record-mode button is hidden.
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView.getLayoutParams();
				params.height = (int) (MainApp.readCount * 0.67);
				videoView.setLayoutParams(params);
				videoView.videoWidth = params.width;
				videoView.videoHeight = params.height;
				pronunButton.setVisibility(View.GONE);
			}


		} else if (eventCode == 80) {

            // Video list row columns: 0 id, 1 name, 2 file name, 3 URL, 4 media type, 5 HTML
            // script, 6 part, 7 sub name, 8 video type. Only the first row is used.
            if (rows == null) {
                return;
            }

            if (rows.length() > 0) {

				JSONArray row = rows.optJSONArray(0);

				int videoId = row.optInt(0, 0);
				String videoName = row.optString(1, "");
				String fileName = row.optString(2, "");
				String fileUrl = row.optString(3, "");
				int mediaType = row.optInt(4, 0);
				String script = row.optString(5, "");
				int part = row.optInt(6, 0);
				String subName = row.optString(7, "");
				int videoType = row.optInt(8, 0);

				// UserType is 102 when ads are disabled, 101 when the current book is loaded, 1
				// when the unit still has free plays, and otherwise 0. The auto-advance on video
				// completion treats 0 or less as locked.
				int userType = 0;
				if (MainApp.adsDisabled){
					userType = 102;
				}else{
					if (MainApp.currentBook.isLoaded) {
						userType = 101;
					} else{
						if(unitInfo.freecount>0){
							userType = 1;
						}
					}
				}

                HashMap<String, Object> item = new HashMap<>();
                item.put("VideoID", videoId);
                item.put("VideoName", videoName);
                item.put("SubName", subName);
                item.put("FileName", fileName);
                item.put("FileURL", fileUrl);
                item.put("MediaType", mediaType);
				item.put("VideoType", videoType);
				item.put("UserType", userType);
                item.put("Script", script);
                item.put("Part", part);

                // The list is created on first use. Index 0 selects its first entry, which is the
                // one just added only when the list was empty.
                if(unitInfo.m_songlist==null) unitInfo.m_songlist=new ArrayList<>();
                unitInfo.m_songlist.add(item);
				unitInfo.StudyingIndex = 0;
				loadCurrentSong();

            } else {
                // An empty list returns to the song unit screen.
                activity.navController.navigate(R.id.id_songunit, null, null);
            }

        }
    }

    /**
     * savedPosition starts at -1, so the first resume does not seek. Later resumes seek back to
     * the position stored by onPause or onActivityResult.
     */
    @Override
	public void onResume() {
		super.onResume();
		lifecycleChanged = true;
		if (savedPosition > 0) {
			playButton.setImageResource(R.drawable.ic_pause);
			playButton.setTag(0);
			videoView.seekTo(savedPosition);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		lifecycleChanged = true;
		// The position is saved before pausing, and the tag is set to 1 so the next click resumes
		// rather than restarts.
		savedPosition = videoView.getCurrentPosition();
		playButton.setImageResource(R.drawable.ic_bottom_play);
		playButton.setTag(1);
		videoView.pause();
	}



    /**
     * Runs when the full-screen player returns. Clearing launchingFilm re-enables ticker tracking
     * and the full-screen button. The request code is not checked.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		launchingFilm = false;

		// Position reached in the full-screen player
		int returnedTime = 0;
		if (data != null) {
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				returnedTime = bundle.getInt("result",0);
			}
		}


		// Returned times within 100 ms of either end are ignored. Example: with a duration of
		// 180000, a returned 179950 or 80 leaves the position unchanged.
		if(returnedTime <=100 ||returnedTime >= videoView.duration-100){
			return;
		}

		savedPosition = returnedTime;


		if (sentenceCount <= 0) {
			playButton.setImageResource(R.drawable.ic_pause);
			playButton.setTag(0);
			videoView.seekTo(returnedTime);
		} else {
			// This uses the same target search as SeekListener: the first sentence whose end, or
			// the video duration for an open end, is after the returned time.
			int targetSentenceIndex = -1;
			SentenceItem targetSentence = null;
			for (int i = 0; i < sentenceCount; i++) {
				SentenceItem sentence = sentences.get(i);
				int sentenceEndTime = sentence.endSeconds < 0.001 ? videoView.duration
						: (int) (sentence.endSeconds * 1000);
				if (returnedTime < sentenceEndTime) {
					targetSentenceIndex = i;
					targetSentence = sentence;
					break;
				}
			}
			playButton.setImageResource(R.drawable.ic_pause);
			playButton.setTag(0);
			videoView.seekTo(returnedTime);
			if (targetSentence != null && targetSentenceIndex != currentIndex) {
				// searchFromStart makes the ticker wait until the seek lands inside the new
				// sentence before it tracks forward.
				searchFromStart = true;
				if (currentIndex >= 0) {
					if (currentIndex < sentenceCount) {
						SentenceItem currentSentence = sentences.get(currentIndex);
						if (currentSentence != null && currentSentence.selected) {
							currentSentence.selected = false;
						}
					}
				}
				currentIndex = targetSentenceIndex;
				targetSentence.selected = true;
				sentenceList.setSelectionFromTop(targetSentenceIndex, 0);
				sentenceAdapter.selectedIndex = currentIndex;
				sentenceAdapter.notifyDataSetInvalidated();
				if (recordMode) {
					showSentence(targetSentence);
				}
			}
		}
	}

    /**
     * Pictures that playVideo rotates in random order for audio-only songs (media type 1).
     */
    public static final int[] singingPictures = new int[]{
			R.drawable.pic_singing_1,
			R.drawable.pic_singing_2,
			R.drawable.pic_singing_3,
			R.drawable.pic_singing_4,
			R.drawable.pic_singing_5,
			R.drawable.pic_singing_6,
			R.drawable.pic_singing_7,
			R.drawable.pic_singing_8	};

    /**
     * Captured when the fragment is constructed, so later changes to
     * MainApp.currentBook.selectedUnit do not affect this instance.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.selectedUnit;
	/**
	 * Loads the song at unitInfo.StudyingIndex: sets the title, labels and intro text, starts
	 * playback from a local file or a proxied URL, and wires the full-screen button. A missing
	 * list or an out-of-range index returns to the song unit screen.
	 */
	public final void loadCurrentSong() {

		ArrayList<HashMap<String, Object>> songlist = unitInfo.m_songlist;
		if(songlist==null){
			activity.navController.navigate(R.id.id_songunit, null, null);
			return;
		}
		if((unitInfo.StudyingIndex <0)|| (unitInfo.StudyingIndex >=songlist.size())){
			activity.navController.navigate(R.id.id_songunit, null, null);
			return;
		}


        HashMap<String, Object> songInfo = unitInfo.m_songlist.get(unitInfo.StudyingIndex);

        // Map values are turned into text and parsed, with 0 as the fallback argument, so numeric
        // and text entries are both accepted.
        int videoId = ApiUtil.parseIntOrDefault(String.valueOf(songInfo.get("VideoID")), 0);
        mediaType = ApiUtil.parseIntOrDefault(String.valueOf(songInfo.get("MediaType")), 0);
        String videoName = (String) songInfo.get("VideoName");
		int videoType = ApiUtil.parseIntOrDefault(String.valueOf(songInfo.get("VideoType")), 0);

		activity.setTitleText(unitInfo.unitname, videoName);

        WordUploadTask WordUploadTask = new  WordUploadTask(activity);
		WordUploadTask.trackVideo(	String.valueOf(81)	,String.valueOf(videoId) );


        // Video type 0 labels the tab and the stored "studied" message as a lesson text, and any
        // other type as song lyrics. The message is saved under a key suffixed with
        // activity.drawerLayoutRef.
        StringBuilder itemStudied = new StringBuilder();
		if(videoType==0){
			itemStudied.append("您学习了课文").append(videoName);
			tabLyric.setText("课文");
		}else{
			itemStudied.append("您学习了歌曲").append(videoName);
			tabLyric.setText("歌词");
		}

		SharedPreferences.Editor editor = activity.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit();
		editor.putString("ItemStudied" + activity.drawerLayoutRef, itemStudied.toString());
        editor.apply();

        // Play the local copy if present, otherwise stream through the proxy cache
        String fileName = (String) songInfo.get("FileName");
        // A file name of two characters or fewer starts no playback, so the ticker is never
        // scheduled. A non-empty cached file named after the book index is played directly.
        // Otherwise the URL, with the file name appended as a query parameter, is streamed through
        // the proxy cache.
        if (fileName != null && fileName.length() > 2) {
            String localFilePath = MainApp.cacheDir + MainApp.currentBook.curBookIndex + "_" + fileName;

            File localFile = new File(localFilePath);
            if (localFile.exists() && localFile.isFile() && localFile.length() > 0) {
                playVideo(localFilePath);
            } else {
                String videoUrl = (String) songInfo.get("FileURL");
                String actualFileName = (String) songInfo.get("FileName");
                if (!TextUtils.isEmpty(videoUrl) && !TextUtils.isEmpty(actualFileName)) {

                    final String newVideoUrl = MainApp.getProxyCache().getProxyUrl(videoUrl + "&filename=" + actualFileName);
                    playVideo(newVideoUrl);
                }
            }
        }

        // The intro tab is hidden when ads are disabled but the book is not loaded. It is also
        // hidden when the entry has no script.
        if (MainApp.adsDisabled && !MainApp.currentBook.isLoaded) {
            introText.setVisibility(View.GONE);
            tabIntro.setVisibility(View.GONE);
        } else {

            introText.setMovementMethod(LinkMovementMethod.getInstance());
			String script = (String) songInfo.get("Script");

			if (!TextUtils.isEmpty(script)) {

				introText.setText(Html.fromHtml(script));
				tabIntro.setVisibility(View.VISIBLE);

                tabIntro.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
					tabIntro.setTextColor(getResources().getColor(R.color.colorWhite));
					tabIntro.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
					introText.setVisibility(View.VISIBLE);
					tabLyric.setTextColor(getResources().getColor(R.color.colorLightBlack));
					tabLyric.setBackgroundColor(getResources().getColor(R.color.colorWhite));
					sentenceList.setVisibility(View.GONE);
					}
				});
				tabLyric.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
					tabLyric.setTextColor(getResources().getColor(R.color.colorWhite));
					tabLyric.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
					sentenceList.setVisibility(View.VISIBLE);
					tabIntro.setTextColor(getResources().getColor(R.color.colorLightBlack));
					tabIntro.setBackgroundColor(getResources().getColor(R.color.colorWhite));
					introText.setVisibility(View.GONE);
					}
				});
			} else {
				tabIntro.setVisibility(View.GONE);
			}

		}

		addSongButton.setVisibility(View.GONE);
		launchingFilm = false;
        // launchingFilm blocks a second launch and pauses ticker tracking until onActivityResult
        // clears it. The start position is passed only when it is above 0, and the result arrives
        // with request code 11.
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (launchingFilm || TextUtils.isEmpty(videoView.videoPath)) {
				return;
			}
			launchingFilm = true;
			Intent filmIntent = new Intent(activity, FilmPlayOnActivity.class);
			filmIntent.putExtra("title", videoName);
			filmIntent.putExtra("url", videoView.videoPath);
			if (videoView.getCurrentPosition() > 0) {
				filmIntent.putExtra("time", videoView.getCurrentPosition());
			}
			startActivityForResult(filmIntent, 11);
			}
		});
	}

    /**
     * One timed sentence of the video. Times are in seconds, and an end below 0.001 means the
     * sentence runs to the end of the video. It also holds the last score shown for it and the
     * path of the user's recording.
     */
    public static class SentenceItem {
        // 1 = text only, 2 = translation only, otherwise both
		public int viewType = 0;
		/**
		 * Marks the sentence under the playhead. The adapter shows it with the filled indicator
		 * icon.
		 */
		public boolean selected = false;
		// -1 while the sentence has no score
		public int score = -1;
		public String scoreValue = "";
		public String scoreDetail = "";
		public String audioPath = "";
		public int sentenceId = 0;
		public String text = "";
		public String translation = "";
		public String extraText = "";
		public double startSeconds = 0;
		public double endSeconds = 0;
		// 0 = this sentence is not scored
		public int scoreType = 0;

        public SentenceItem() {
        }
    }


    /**
     * Binds the views, sizes the media area, prepares the recording folder and audio player, and
     * installs every listener. It then either requests the unit's video list or loads the current
     * song directly. If the recording folder cannot be created, it returns before any listener,
     * the handler or the adapter is set up.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		sentenceList = rootView.findViewById(R.id.lvTracklist);
		shieldLayout = rootView.findViewById(R.id.llShield);
		pronunLayout = rootView.findViewById(R.id.llPronun);
        pronunButton = rootView.findViewById(R.id.btPronun);
        pronunText = rootView.findViewById(R.id.tvPronunText);
        recordIcon = rootView.findViewById(R.id.ivRecord);
        recordText = rootView.findViewById(R.id.tvRecord);
        playRecordIcon = rootView.findViewById(R.id.ivPlayrecord);
        playRecordText = rootView.findViewById(R.id.tvPlayrecord);
        scoreText = rootView.findViewById(R.id.tvScore);
        shield1 = rootView.findViewById(R.id.ivShield1);
        shield2 = rootView.findViewById(R.id.ivShield2);
        shield3 = rootView.findViewById(R.id.ivShield3);
        shield4 = rootView.findViewById(R.id.ivShield4);
        shield5 = rootView.findViewById(R.id.ivShield5);
        scoreProgress = rootView.findViewById(R.id.pbGetscore);
		playButton = rootView.findViewById(R.id.ibtPalyAudio);
        progressText = rootView.findViewById(R.id.tvProgress);
        endTime = rootView.findViewById(R.id.tvEnd);
        seekBar = rootView.findViewById(R.id.sbVideo);
        startTime = rootView.findViewById(R.id.tvStart);
        ImageButton prevButton = rootView.findViewById(R.id.ibtPrevious);
        ImageButton nextButton = rootView.findViewById(R.id.ibtNext);
        LinearLayout recordButton = rootView.findViewById(R.id.llRecord);
        LinearLayout playRecordButton = rootView.findViewById(R.id.llPlayrecord);
		videoView = rootView.findViewById(R.id.vvVideo);
        imageSwitcher = rootView.findViewById(R.id.aiImage);
		tabLyric = rootView.findViewById(R.id.tab_tvlyric);
		tabIntro = rootView.findViewById(R.id.tab_tvintro);
		introText = rootView.findViewById(R.id.tv_introduce);

		addSongButton = rootView.findViewById(R.id.btAddsong);
		fullScreenButton = rootView.findViewById(R.id.btFullScreen);

		// The picture area and the video view share one LayoutParams at 0.45 of MainApp.readCount,
		// so both occupy the same box.
		FrameLayout.LayoutParams videoLayoutParams = (FrameLayout.LayoutParams) imageSwitcher.getLayoutParams();
		videoLayoutParams.height = (int) (MainApp.readCount * 0.45);

		imageSwitcher.setLayoutParams(videoLayoutParams);
		imageSwitcher.setMaxWidth(videoLayoutParams.width);
		imageSwitcher.setMaxHeight(videoLayoutParams.height);

		audioDir = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/audiotemp/";
		File dir = new File(audioDir);
		if (!dir.exists()) {
			boolean created = dir.mkdirs();
			if(!created) return;

		}

		// currentIndex -1 means no sentence is selected, and savedPosition -1 keeps onResume from
		// seeking.
		currentIndex = -1;
		savedPosition = -1;
		searchFromStart = false;
		userSeeking = false;
		sentenceActive = false;
		userPaused = false;
		SONGMAIN_AUDIOPLAYER = new MediaPlayer();

		// A false tag means record mode is off. RecordModeListener flips it on each click.
		pronunButton.setTag(false);
		sentences = new ArrayList<>();
		sentenceCount = 0;
		playButton.setTag(-1);
		// When a recording finishes playing, the state returns to idle and the labels are reset,
		// unless the fragment is paused.
		SONGMAIN_AUDIOPLAYER.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
			if (isPaused) {
				return;
			}
			playState = 0;
			playRecordText.setText("播放录音");
			playRecordIcon.setImageLevel(1);
			recordText.setText("点击录音");
			recordIcon.setImageLevel(1);
			}
		});
		// Returning false lets MediaPlayer also call the completion listener. The reset leaves the
		// player ready for the next setDataSource.
		SONGMAIN_AUDIOPLAYER.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
			playState = 0;
			playRecordText.setText("无录音");
			playRecordIcon.setImageLevel(0);
			recordText.setText("点击录音");
			recordIcon.setImageLevel(1);
			SONGMAIN_AUDIOPLAYER.reset();
			return false;
			}
		});
		pronunLayout.setVisibility(View.GONE);
		scoreProgress.setVisibility(View.INVISIBLE);

        Button settingsButton = rootView.findViewById(R.id.btSettings);
        settingsButton.setOnClickListener(new ButtonClickListener(this,settingsButton));

        loadPreferences();

		pronunButton.setOnClickListener(new RecordModeListener());
		recordButton.setOnClickListener(new RecordClickListener());
		playRecordButton.setOnClickListener(new PlaybackClickListener());
		sentenceList.setOnItemClickListener(new ItemClickListener());
		playPauseListener = new PlayPauseListener();
        playButton.setOnClickListener(playPauseListener);

		seekListener = new SeekListener();
        seekBar.setOnSeekBarChangeListener(seekListener);
        // Returning true consumes touches while recording or playing a recording, so the seek bar
        // cannot be dragged then.
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return playState != 0;
            }
        });

        // Without sentences it steps back one twentieth of the duration. Example: 200000 ms moves
        // back 10000 ms. With sentences it moves to the previous one, and does nothing at index 0.
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sentenceCount <= 0) {
                    int seekPos = videoView.getCurrentPosition();
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setTag(0);
                    videoView.seekTo(seekPos - (videoView.duration / 20));
                } else if (currentIndex - 1 >= 0) {
				playSentence(songMain.this, currentIndex - 1);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sentenceCount <= 0) {
                    int seekPos = videoView.getCurrentPosition();
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setTag(0);
                    videoView.seekTo(seekPos + (videoView.duration / 20));
                } else if (currentIndex + 1 < sentenceList.getCount()) {
				playSentence(songMain.this, currentIndex + 1);
                }
            }
        });


		ProgressBar loadingSpinner = rootView.findViewById(R.id.pbLoading);
		videoView.setProgressVisibility(loadingSpinner, 0);
		videoView.setLayoutParams(videoLayoutParams);
		videoView.videoWidth = videoLayoutParams.width;
		videoView.videoHeight = videoLayoutParams.height;
		// On completion, seekPending stops the ticker from tracking, the highlight is cleared, and
		// the tag returns to -1. onCompleteMode 1 replays by simulating a play click. Mode 2 moves
		// to the next song, wrapping from the last to 0 (with 3 songs, index 2 goes to 0). A
		// locked next song (UserType 0 or less) opens the book dialog instead.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
			if (isPaused) {
				return;
			}
            videoView.seekPending = true;

			int totalTime = videoView.duration;
			updateProgress(totalTime, totalTime);


			if (sentenceCount > 0 && currentIndex >= 0) {
				if (currentIndex < sentenceCount) {
					SentenceItem item = sentences.get(currentIndex);
					if (item != null) {
						if (item.selected) {
							item.selected = false;
							sentenceAdapter.notifyDataSetInvalidated();
						}
					}
				}
			}

			playButton.setImageResource(R.drawable.ic_bottom_play);
			playButton.setTag(-1);

            if (mediaType == 1) {
                imageSwitcher.stopAutoSwitch();
            }

			int onCompleteMode = songMain.this.onCompleteMode;

            if (onCompleteMode == 1) {
                playPauseListener.onClick(playButton);
            } else if(onCompleteMode == 2){
                int newStudyingIndex =  unitInfo.StudyingIndex + 1 <  unitInfo.m_songlist.size() ?  unitInfo.StudyingIndex + 1 :0;
				HashMap<String, Object> playedItem =  unitInfo.m_songlist.get(newStudyingIndex);
                if(playedItem ==null){
                    return ;
		        }
                int videoUserType = ApiUtil.parseIntOrDefault(String.valueOf(playedItem.get("UserType")), 0);
				if(videoUserType<=0){
					BookSelectDialog dialog = new BookSelectDialog(activity);dialog.show();return;
				}
				activity.playClickSound();
				unitInfo.StudyingIndex = newStudyingIndex;
				// Navigating to the song screen again rebuilds the fragment, which loads the song
				// at the new StudyingIndex.
				activity.navController.navigate(R.id.id_songmain,null,null);

            }
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
			// A failing local file is deleted so it is not reused from the cache. A proxy URL is
			// not a file, so nothing is deleted for streams.
			File file = new File(videoView.videoPath);
			if (file.isFile()) {
				if (file.exists()) {
					file.delete();
				}
			}
			mediaPlayer.reset();
			return false;
			}
		});

		handler = new Handler(Looper.getMainLooper());
		sentenceAdapter = new SentenceAdapter(sentences);
		sentenceList.setAdapter(sentenceAdapter);

        // A negative StudyingIndex means no song list has been chosen. The list is requested, and
        // its answer arrives in onDataReceived as event 80.
        if (unitInfo.StudyingIndex < 0) {
			new WordUploadTask(activity).requestVideoList(String.valueOf(80),String.valueOf(MainApp.currentBook.curBookIndex),String.valueOf(unitInfo._id));
        } else {
            loadCurrentSong();
		}
	}
    /**
     * Non-null while the ticker is scheduled. playVideo checks it so the loop is never posted
     * twice.
     */
    public ProgressTicker progressTicker;
    public PlayPauseListener playPauseListener;
    public SeekListener seekListener;
    /**
     * Syncs seek-bar drags with the video. The three callbacks act only when a player exists, the
     * state is idle and the video is not preparing.
     */
    public class SeekListener implements SeekBar.OnSeekBarChangeListener {
        public SeekListener() {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (videoView.mediaPlayer == null) {
                return;
            }
            if (playState != 0) {
                return;
            }
            if(videoView.preparing){
                return;
            }
            // updateProgress detaches this listener around setProgress, so this call does not
            // recurse.
            updateProgress(videoView.duration,progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (videoView.mediaPlayer == null) {
                return;
            }
            if (playState != 0) {
                return;
            }
            if(videoView.preparing){
                return;
            }
            // userSeeking pauses ticker tracking for the length of the drag.
            userSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Only a drag that began while seeking was allowed is completed here.
            if (!userSeeking) {
                return;
            }
            if (videoView.mediaPlayer == null) {
                return;
            }
            if (playState != 0) {
                return;
            }
            if(videoView.preparing){
                return;
            }
            userSeeking = false;
            int newProgress = seekBar.getProgress();
            if (sentenceCount <= 0) {
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.seekTo(newProgress);
            } else {
                // The new sentence is the first one whose end, or the duration for an open end, is
                // after the dropped position.
                int newSentenceIndex = -1;
                SentenceItem newSentence = null;
                for (int i = 0; i < sentenceCount; i++) {
                    SentenceItem item = sentences.get(i);
                    int itemEndTime = item.endSeconds < 0.001
                            ? videoView.duration : (int) (item.endSeconds * 1000);
                    if (newProgress < itemEndTime) {
                        newSentenceIndex = i;
                        newSentence = item;
                        break;
                    }
                }
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.seekTo(newProgress);
                if (newSentence != null && newSentenceIndex != currentIndex) {
                    searchFromStart = true;
                    if (currentIndex >= 0 && currentIndex < sentenceCount) {
                        SentenceItem prevSentence = sentences.get(currentIndex);
                        if (prevSentence != null && prevSentence.selected) {
                            prevSentence.selected = false;
                        }
                    }
                    currentIndex = newSentenceIndex;
                    newSentence.selected = true;
                    sentenceList.setSelectionFromTop(newSentenceIndex, 0);
                    sentenceAdapter.selectedIndex = currentIndex;
                    sentenceAdapter.notifyDataSetInvalidated();
                    if (recordMode) {
                        showSentence(newSentence);
                    }
                }
            }
        }
    }
    public Handler handler;
    public CustomVideoView videoView;
	public LayoutInflater inflater;
	public LinearLayout pronunLayout;
	public ListView sentenceList;
	public Button pronunButton;
	public TextView pronunText;
	public ImageView recordIcon;
	public TextView recordText;
	public ImageView playRecordIcon;
	public TextView playRecordText;
	public AutoSwitchImageView imageSwitcher;
	public String audioDir;
	/**
	 * Cached size of sentences, updated only when event 81 rows are handled.
	 */
	public int sentenceCount;
	public ArrayList<SentenceItem> sentences;
	/**
	 * Index of the highlighted sentence, or -1 when none is selected. Readers check it against
	 * sentenceCount before indexing.
	 */
	public int currentIndex;
	/**
	 * True after a jump, until the ticker sees the video position inside currentIndex's sentence.
	 */
	public boolean searchFromStart;
	public SentenceAdapter sentenceAdapter;
	public boolean userSeeking;
	/**
	 * When false, playback pauses after each sentence instead of running on. Record mode forces it
	 * off.
	 */
	public boolean readTextContinue;
	/**
	 * Video position in ms to restore on resume. Values of 0 or less are ignored.
	 */
	public int savedPosition;
	/**
	 * Action after the video completes: 1 replay, 2 next song, anything else stop.
	 */
	public int onCompleteMode;
	/**
	 * When true, playSentence keeps the video's sound even if a recording exists.
	 */
	public boolean originalSound;
	/**
	 * Set by playSentence and consumed by the ticker at the next sentence boundary.
	 */
	public boolean sentenceActive;
	/**
	 * Set when the ticker pauses at a sentence end, which stops tracking until play is pressed
	 * again.
	 */
	public boolean userPaused;
	/**
	 * Id of the latest recording. Score callbacks with a different id are dropped, and it is
	 * cleared to void pending results.
	 */
	public String currentRecordId;
	public LinearLayout shieldLayout;
    public ImageView shield1;
    public ImageView shield2;
    public ImageView shield3;
    public ImageView shield4;
    public ImageView shield5;
	public TextView scoreText;
	public ProgressBar scoreProgress;
	public AudioRecorder scoreEvaluator;
	public RecordCountdown recordCountdownTimer;
	public MediaPlayer SONGMAIN_AUDIOPLAYER;
	/**
	 * Recording length in ms for the shown sentence, at least 1000 once showSentence has run.
	 * Recording is refused below 100.
	 */
	public int sentenceDuration;
	public ImageButton playButton;
	public TextView progressText;
	public TextView endTime;
	public SeekBar seekBar;
	public TextView startTime;
	/**
	 * 0 idle, 1 recording, 3 playing the user's recording. State 2 is only checked here and never
	 * set.
	 */
	public int playState;
	public boolean recordMode;

	public TextView tabLyric;
	public TextView tabIntro;
	public TextView introText;
	public Button addSongButton;
	public Button 	fullScreenButton;
	/**
	 * True from the full-screen launch until its result returns. The ticker skips tracking
	 * meanwhile.
	 */
	public boolean launchingFilm;
	/**
	 * 1 means audio only, and pictures are shown instead of video.
	 */
	public int mediaType;

	/**
	 * Copied into each SentenceItem's viewType: 1 text only, 2 translation only, otherwise both.
	 */
	public int showTextMode;
    public class ItemClickListener implements AdapterView.OnItemClickListener {
        public ItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			playSentence(songMain.this, i);
		}
    }
    /**
     * Static jump to a sentence: it seeks the video to the sentence's start, moves the highlight,
     * and chooses whether the user's recording replaces the video's sound. It does nothing while
     * not idle, while preparing, or for a negative position. An index past the end only refreshes
     * the list.
     */
    public static void playSentence(songMain songmain, int position) {
        if (songmain.videoView.mediaPlayer == null) {
            return;
        }
        if (songmain.playState != 0) {
            return;
        }
        if (songmain.videoView.preparing) {
            return;
        }
        if (songmain.sentenceCount <= 0) {
            return;
        }
        if (position < 0) {
            return;
        }
        if (position >= songmain.sentenceCount) {
            songmain.sentenceAdapter.notifyDataSetInvalidated();
            return;
        }
        SentenceItem item = songmain.sentences.get(position);
        if (item == null) {
            return;
        }
        songmain.sentenceActive = true;
        songmain.userPaused = false;
        File audioFile;
        // Outside record mode the user's recording plays instead of the video sound, unless
        // original sound is preferred or no non-empty recording exists. In record mode any
        // recording is stopped, the sentence panel is shown and the video sound is always kept.
        if (!songmain.recordMode) {
            if (songmain.originalSound) {
                audioFile = null;
            } else {
                audioFile = new File(item.audioPath);
                if (!audioFile.exists() || !audioFile.isFile() || audioFile.length() <= 0) {
                    audioFile = null;
                }
            }
        } else {
            // Clearing the record id makes a score arriving for the previous recording be ignored.
            songmain.currentRecordId = "";
            songmain.stopRecording();
            songmain.showSentence(item);
            audioFile = null;
        }
		songmain.playButton.setImageResource(R.drawable.ic_pause);
		songmain.playButton.setTag(0);
		// The seek below is asynchronous, so the ticker is told to wait until the position lands
		// in this sentence.
		songmain.searchFromStart = true;
		songmain.videoView.seekTo((int) (item.startSeconds * 1000));
		if (songmain.currentIndex >= 0 && songmain.currentIndex < songmain.sentenceCount) {
			SentenceItem prevItem = songmain.sentences.get(songmain.currentIndex);
			if (prevItem != null && prevItem.selected) {
				prevItem.selected = false;
			}
		}
        songmain.currentIndex = position;
        item.selected = true;
        songmain.sentenceList.setSelectionFromTop(position, 0);
        songmain.sentenceAdapter.selectedIndex = songmain.currentIndex;
        songmain.sentenceAdapter.notifyDataSetInvalidated();

        // With an own recording for the sentence, mute the video and play the recording instead
        MediaPlayer mediaPlayer = songmain.videoView.mediaPlayer;
        if (audioFile != null) {
            mediaPlayer.setVolume(0.0f,0.0f);
            String audioPath = audioFile.getAbsolutePath();
            songmain.SONGMAIN_AUDIOPLAYER.reset();
            try {
                songmain.SONGMAIN_AUDIOPLAYER.setDataSource(audioPath);
                songmain.SONGMAIN_AUDIOPLAYER.prepare();
                songmain.SONGMAIN_AUDIOPLAYER.start();
            } catch (IOException e) {
                e.printStackTrace();
                // If the recording cannot be played, the video sound is restored.
                mediaPlayer.setVolume(1.0f,1.0f);
            }

        } else {
            mediaPlayer.setVolume(1.0f,1.0f);
		}
	}
    /**
     * Shows both times as minutes:seconds.milliseconds and sets the seek-bar range. Example:
     * 125432 ms becomes 2:05.432. It is also used for the recording countdown, with
     * sentenceDuration as the total.
     */
    public final void updateProgress(int totalDuration, int currentPosition) {
        startTime.setText("0:00.000");

        seekBar.setMax(totalDuration);

        int totalSeconds = totalDuration / 1000;
        int totalMinutes = totalSeconds / 60;
        String durationText = String.format(Locale.CHINESE, "%d:%02d.%03d", totalMinutes,
                totalSeconds - totalMinutes * 60, totalDuration % 1000);
        endTime.setText(durationText);

        // Detaching the listener keeps setProgress from firing onProgressChanged back into this
        // method.
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setProgress(currentPosition);
        seekBar.setOnSeekBarChangeListener(seekListener);

        int positionSeconds = currentPosition / 1000;
        int positionMinutes = positionSeconds / 60;
        String positionText = String.format(Locale.CHINESE, "%d:%02d.%03d", positionMinutes,
                positionSeconds - positionMinutes * 60, currentPosition % 1000);
        progressText.setText(positionText);
    }

    /**
     * A click while recording stops the countdown and the recorder. A click while idle requests
     * the microphone permission with code 9 and starts recording in the callback. Clicks in state
     * 3 do nothing.
     */
    public class RecordClickListener implements View.OnClickListener {
        public final songMain outer = songMain.this;

        public RecordClickListener() {
        }

        @Override
        public void onClick(View view) {
            if (playState == 1) {
                if (recordCountdownTimer != null) {
                    recordCountdownTimer.cancel();
                    recordCountdownTimer = null;
                }
                if (scoreEvaluator != null) {
                    try {
                        scoreEvaluator.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    scoreEvaluator = null;
                }
            } else if (playState == 0) {
                // sentenceDuration stays 0 until showSentence runs, so recording needs a sentence
                // shown in record mode first.
                if (sentenceDuration < 100) {
                    return;
                }
                activity.requestPermissions(9,new PermissionResultHandler(),"android.permission.RECORD_AUDIO");
            }
        }

        public class PermissionResultHandler implements BaseActivity.PermissionCallback {

            public PermissionResultHandler() {
            }

            @Override
            public void onPermissionResult(int requestCode, int[] grantResults) {
                if(requestCode != 9) {
					return;
				}

                // Recording needs the permission to be granted and a valid current sentence.
                // Otherwise a toast explains why.
                if(grantResults.length>0 && grantResults[0] ==PackageManager.PERMISSION_GRANTED){

                    if (sentenceCount <= 0) {
                        return;
                    }
                    SentenceItem item = null;
                    if (currentIndex >= 0 && currentIndex < sentenceCount) {
                        item = sentences.get(currentIndex);
                    }

                    if (item == null) {
                        Toast.makeText(activity, "请点击选择跟读的句子。", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // State 1 is set before the teardown below so that the ticker, seeking and
                    // playback clicks stay blocked from this point.
                    playState = 1;

                    videoView.pause();
                    playButton.setImageResource(R.drawable.ic_bottom_play);
                    playButton.setTag(1);
                    if (SONGMAIN_AUDIOPLAYER != null) {
                        if (SONGMAIN_AUDIOPLAYER.isPlaying()) {
                            SONGMAIN_AUDIOPLAYER.stop();
                        }
                    }
                    if (recordCountdownTimer != null) {
                        recordCountdownTimer.cancel();
                        recordCountdownTimer = null;
                    }
                    if (scoreEvaluator != null) {
                        try {
                            scoreEvaluator.stop();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        scoreEvaluator = null;
                    }

                    recordText.setText("点击停止");
                    recordIcon.setImageLevel(0);
                    playRecordText.setText("正在录音");
                    playRecordIcon.setImageLevel(0);
                    resetShields();
                    scoreText.setText("");
                    // The seek bar doubles as the recording countdown, from 0 up to
                    // sentenceDuration.
                    updateProgress(sentenceDuration, 0);
                    String fileName = MainApp.settings.userId + "_" + item.sentenceId;
                    String filePath = audioDir + fileName;
                    scoreEvaluator = AudioRecorder.Holder.INSTANCE;
                    // Id that lets the score callback ignore results of older recordings
                    currentRecordId = ApiUtil.randomId(8);
                    scoreEvaluator.start(filePath,
                            new SongRecordCallback(RecordClickListener.this, filePath, item, fileName));
                    scoreEvaluator.setCallback(null);
                    // The countdown runs for sentenceDuration, updating every 27 ms, and its
                    // finish stops the recorder.
                    recordCountdownTimer = new RecordCountdown(sentenceDuration, 27);
                    recordCountdownTimer.start();
                }else{
                    Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                }
            }
        }


    }




    /**
     * Reads the playback preferences. Defaults are text mode 0, completion mode 0, original sound
     * off and continuous reading on.
     */
    public final void loadPreferences() {


        Context ctx = activity.getApplicationContext();
        SharedPreferences preferences = ctx.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);

		showTextMode = preferences.getInt("VideoShowTextMode", 0);
		onCompleteMode = preferences.getInt("OnCompleteMode", 0);
		originalSound = preferences.getBoolean("VideoOriginalSound", false);
		readTextContinue = preferences.getBoolean("VideoReadTextContinue", true);
	}




    /**
     * Fills the record panel for a sentence: its text, its recording length, its last score and
     * whether a recording exists. The length is the sentence span in ms plus 100, with a minimum
     * of 1000. Example: 3.2 to 5.0 s gives 1900, and 10.0 to 10.5 s gives 1000.
     */
    public final void showSentence(final SentenceItem item) {
		pronunText.setText(item.text);
		recordText.setText("点击录音");
		recordIcon.setImageLevel(1);
		double recordDuration;
		if (item.endSeconds < 0.001) {
			recordDuration = videoView.duration - item.startSeconds * 1000;
		} else {
			recordDuration = (item.endSeconds - item.startSeconds) * 1000;
		}
		sentenceDuration = (int) (recordDuration + 100);
		if (sentenceDuration < 1000) {
			sentenceDuration = 1000;
		}
		scoreProgress.setVisibility(View.INVISIBLE);
		// Score type 0 means the sentence is not scored. Otherwise a score of 0 or more fills that
		// many of the five shields.
		if (item.scoreType == 0) {
			resetShields();
			scoreText.setText("本句不打分。");
		} else if (item.score >= 0) {
			String detail = String.format(Locale.CHINESE, "得分：%s", item.scoreValue);
            detail = detail + " " + item.scoreDetail;
            scoreText.setText(detail);
			shieldLayout.setVisibility(View.VISIBLE);
            if (item.score >= 1) {
                shield1.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                shield1.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (item.score >= 2) {
                shield2.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                shield2.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (item.score >= 3) {
                shield3.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                shield3.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (item.score >= 4) {
                shield4.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                shield4.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (item.score >= 5) {
                shield5.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                shield5.setImageResource(R.drawable.ic_shield_full_u);
            }
		} else {
			resetShields();
			scoreText.setText("");
		}
		File audioFile = new File(item.audioPath);
		if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
            playRecordText.setText("播放录音");
            playRecordIcon.setImageLevel(1);
        } else {
            playRecordText.setText("无录音");
            playRecordIcon.setImageLevel(0);
        }
	}

	/**
	 * Starts playing a path or URL, and for audio-only media shows rotating pictures instead of
	 * the video. The 1×1 size shrinks the video view so that only the pictures are seen.
	 */
	public final void playVideo(String videoPath) {

		// Audio-only songs show rotating pictures instead of the video
		if (mediaType == 1) {
			imageSwitcher.setVisibility(View.VISIBLE);
			videoView.videoWidth = 1;
			videoView.videoHeight = 1;

            imageSwitcher.setImageResIds(singingPictures);
            imageSwitcher.stopWhenDone = true;
            imageSwitcher.randomOrder = true;
            imageSwitcher.startAutoSwitch();
        } else {
            imageSwitcher.setVisibility(View.INVISIBLE);
            videoView.setVisibility(View.VISIBLE);
            imageSwitcher.stopAutoSwitch();
        }

		// The duration is known only once the player is prepared, so the progress display is
		// refreshed again at that point.
		videoView.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				updateProgress(videoView.duration, 0);
			}
		});
		videoView.setVideoPath(videoPath);
		videoView.requestFocus();
		videoView.start();
		playButton.setImageResource(R.drawable.ic_pause);
		playButton.setTag(0);
		updateProgress(videoView.duration, 0);
		// The ticker is scheduled only once per view. onDestroyView removes it and resets the
		// field.
		if (progressTicker == null) {
			progressTicker = new ProgressTicker();
			handler.postDelayed(progressTicker, 0);
		}

	}

    /**
     * Stops the ticker, releases the audio player, the countdown and the recorder, and empties the
     * temporary recordings folder. Recordings therefore do not outlive this screen.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        lifecycleChanged = true;

        if (handler != null && progressTicker != null) {
            handler.removeCallbacks(progressTicker);
            progressTicker = null;
        }

        if (SONGMAIN_AUDIOPLAYER != null) {
            if (SONGMAIN_AUDIOPLAYER.isPlaying()) {
                SONGMAIN_AUDIOPLAYER.stop();
            }
            SONGMAIN_AUDIOPLAYER.release();
            SONGMAIN_AUDIOPLAYER = null;
        }


        if (recordCountdownTimer != null) {
            recordCountdownTimer.cancel();
            recordCountdownTimer = null;
        }
        if (scoreEvaluator != null) {
            scoreEvaluator.release();
            scoreEvaluator = null;
        }
		ApiUtil.clearDirectory(audioDir);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		label = "SongMain";
		return inflater.inflate(R.layout.fragment_videomain, container, false);

    }


    /**
     * Shows all five shields empty and makes the shield row visible.
     */
    public final void resetShields() {
		shield1.setImageResource(R.drawable.ic_shield_full_u);
		shield2.setImageResource(R.drawable.ic_shield_full_u);
		shield3.setImageResource(R.drawable.ic_shield_full_u);
		shield4.setImageResource(R.drawable.ic_shield_full_u);
		shield5.setImageResource(R.drawable.ic_shield_full_u);
		shieldLayout.setVisibility(View.VISIBLE);
	}



    /**
     * Returns to idle from either recording or playback: it sets playState to 0, cancels the
     * countdown, stops the recorder and stops any recording playback.
     */
    public final void stopRecording() {
		playState = 0;
		if (recordCountdownTimer != null) {
			recordCountdownTimer.cancel();
			recordCountdownTimer = null;
		}
		if (scoreEvaluator != null) {
            try {
                scoreEvaluator.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            scoreEvaluator = null;
		}
		if (SONGMAIN_AUDIOPLAYER != null) {
			if (SONGMAIN_AUDIOPLAYER.isPlaying()) {
				SONGMAIN_AUDIOPLAYER.stop();
			}
		}
		recordText.setText("点击录音");
		recordIcon.setImageLevel(1);
	}


    /**
     * Adapter over the fragment's own sentences list, so updates only need a notify call.
     * selectedIndex gets the highlight background, and each item's selected flag picks the
     * indicator icon.
     */
    public class SentenceAdapter extends BaseAdapter {
        public final ArrayList<SentenceItem> items;
        public int selectedIndex;

        public SentenceAdapter(ArrayList<SentenceItem> items) {

            this.selectedIndex = -1;
            this.items = items;
        }

        @Override
        public int getCount() {
			return items.size();
		}

        @Override
        public Object getItem(int i) {
			return null;
		}

        @Override
        public long getItemId(int i) {
			return i;
		}

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;
			final SentenceItem item;
            // Inflated rows keep their views in a ViewHolder tag, so recycled rows skip the
            // lookups.
            if (convertView == null) {
                view = inflater.inflate(R.layout.item_video, parent, false);
                holder = new ViewHolder();

                holder.scoreLayout = view.findViewById(R.id.llScore);
                holder.enText = view.findViewById(R.id.tven);
                holder.cnText = view.findViewById(R.id.tvcn);
                holder.shield1 = view.findViewById(R.id.ivShield1);
                holder.shield2 = view.findViewById(R.id.ivShield2);
                holder.shield3 = view.findViewById(R.id.ivShield3);
                holder.shield4 = view.findViewById(R.id.ivShield4);
                holder.shield5 = view.findViewById(R.id.ivShield5);
                holder.scoreText = view.findViewById(R.id.tvScore);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            if (selectedIndex == pos) {
				view.setBackgroundResource(R.drawable.shape_wordquestion);
			} else {
				view.setBackgroundResource(0);
			}
			item = items.get(pos);
			holder.enText.setText(Html.fromHtml(item.text));
            Drawable drawable;
            int drawId;
            if (item.selected) {
                drawId = R.drawable.ic_icon_indicator_d;
            } else {
                drawId = R.drawable.ic_icon_indicator;
            }
            drawable = activity.getDrawable(drawId);
            if (drawable != null) {
                drawable.setBounds(0, 0, songMain.this.getResources().
                        getDimensionPixelSize(R.dimen.App_size_dp24), songMain.this.getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
				holder.enText.setCompoundDrawables(drawable, null, null, null);
                holder.enText.setCompoundDrawablePadding(songMain.this.getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
			}
			holder.cnText.setText(Html.fromHtml(item.translation));
            // viewType 1 hides the translation, 2 hides the text, and any other value shows both.
            if (item.viewType == 1) {
                holder.enText.setVisibility(View.VISIBLE);
                holder.cnText.setVisibility(View.GONE);
            } else if (item.viewType == 2) {
                holder.enText.setVisibility(View.GONE);
                holder.cnText.setVisibility(View.VISIBLE);
            } else {
                holder.enText.setVisibility(View.VISIBLE);
                holder.cnText.setVisibility(View.VISIBLE);
            }
            // A score of -1 hides the score row. A score of n fills the first n of the five
            // shields.
            if (item.score >= 0) {
                if (item.score >= 1) {
                    holder.shield1.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    holder.shield1.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (item.score >= 2) {
                    holder.shield2.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    holder.shield2.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (item.score >= 3) {
                    holder.shield3.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    holder.shield3.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (item.score >= 4) {
                    holder.shield4.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    holder.shield4.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (item.score >= 5) {
                    holder.shield5.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    holder.shield5.setImageResource(R.drawable.ic_shield_full_u);
                }
                String details = String.format(Locale.CHINESE, "得分：%s", item.scoreValue);
                holder.scoreText.setText(details);
                holder.scoreLayout.setVisibility(View.VISIBLE);
            } else {
                holder.scoreLayout.setVisibility(View.INVISIBLE);
            }
            return view;
        }

        public class ViewHolder {
            public LinearLayout scoreLayout;
            public TextView enText;
            public TextView cnText;
            public ImageView shield1;
            public ImageView shield2;
            public ImageView shield3;
            public ImageView shield4;
            public ImageView shield5;
            public TextView scoreText;
        }
    }

    /**
     * Applies a score result to the current sentence. It ignores results when the fragment is
     * paused, when no valid sentence is selected, or when the id differs from currentRecordId.
     */
    public class ScoreCallback implements AudioScoreRequest.ScoreCallback {
        public final String recordId;

        public ScoreCallback(String recordId) {
            this.recordId = recordId;
        }

        @Override
        public void onScore(int eventCode, String scoreText, int score, String detailedInfo) {


            if (isPaused) {
                return;
            }
            if (currentIndex < 0) {
                return;
            }
            if (currentIndex >= sentenceCount) {
                return;
            }
            if (!recordId.equals(currentRecordId)) {
                return;
            }
            SentenceItem item = sentences.get(currentIndex);
            // Event code 0 carries a score and stores it on the sentence. Any other code only
            // hides the shields.
            if (eventCode == 0) {
                item.score = score;
                item.scoreValue = scoreText;
                item.scoreDetail = detailedInfo;
                String scoreTextFull = String.format(Locale.CHINESE, "得分：%s", scoreText) + " " + detailedInfo;
                songMain.this.scoreText.setText(scoreTextFull);
                scoreProgress.setVisibility(View.INVISIBLE);
                if (score >= 1) {
                    shield1.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shield1.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (score >= 2) {
                    shield2.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shield2.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (score >= 3) {
                    shield3.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shield3.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (score >= 4) {
                    shield4.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shield4.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (score >= 5) {
                    shield5.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shield5.setImageResource(R.drawable.ic_shield_full_u);
                }
                shieldLayout.setVisibility(View.VISIBLE);
            } else {
                shieldLayout.setVisibility(View.INVISIBLE);
            }
			recordText.setText("点击录音");
			recordIcon.setImageLevel(1);
			File audioFile = new File(item.audioPath);
			if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
				playRecordText.setText("播放录音");
				playRecordIcon.setImageLevel(1);
			} else {
				playRecordText.setText("无录音");
				playRecordIcon.setImageLevel(0);
			}
			// Scoring ends the recording cycle, so the state returns to idle and the list is
			// redrawn with the new score.
			playState = 0;
			sentenceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Timer for one recording. Each tick advances the countdown bar, and the finish stops the
     * recorder when time runs out.
     */
    public class RecordCountdown extends CountDownTimer {
        public final int totalMillis;

        public RecordCountdown(long millis, long interval) {
            super(millis, interval);
            this.totalMillis = (int) millis;
        }

        @Override
        public void onTick(long remainingMillis) {
            // If recording was stopped elsewhere, the timer cancels itself and releases the
            // recorder.
            if (playState != 1) {
                cancel();
                recordCountdownTimer = null;
                if (scoreEvaluator != null) {
                    scoreEvaluator.release();
                    scoreEvaluator = null;
                }
                return;
            }
            if (activity.isFinishing()) {
                return;
            }
            if (scoreEvaluator == null) {
                cancel();
                recordCountdownTimer = null;
                return;
            }
            // Elapsed time is the total minus the time remaining. Example: a 1900 ms total with
            // 1400 remaining shows 500.
            int elapsed = (int) (totalMillis - remainingMillis);
            if (elapsed > 0) {
                updateProgress(sentenceDuration, elapsed);
            }
        }

        @Override
        public void onFinish() {
			if (activity.isFinishing()) {
				return;
			}
			if (isPaused) {
				return;
			}
			recordCountdownTimer = null;
			if (scoreEvaluator != null) {
				try {
					scoreEvaluator.stop();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				scoreEvaluator = null;
			}
		}
    }

    /**
     * Toggles record mode. Entering it stops any recording, shows the record panel for the current
     * sentence and turns continuous reading off so playback pauses after each sentence. Leaving it
     * reloads preferences to restore continuous reading. Nothing happens without sentences.
     */
    public class RecordModeListener implements View.OnClickListener {

        public RecordModeListener() {
        }

        @Override
        public void onClick(View view) {
			if (sentenceCount <= 0) {
				return;
			}
			recordMode = !((Boolean) view.getTag());
            if (recordMode) {
                currentRecordId = "";
                stopRecording();
                pronunLayout.setVisibility(View.VISIBLE);
                pronunButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_bottom_record_recover), null, null);
                pronunButton.setText("关闭");
                readTextContinue = false;
                if (currentIndex >= 0 && currentIndex < sentenceCount) {
                    SentenceItem item = sentences.get(currentIndex);
                    showSentence(item);
                }
            } else {
                currentRecordId = "";
                stopRecording();
                loadPreferences();
                pronunLayout.setVisibility(View.GONE);
                pronunButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_bottom_record), null, null);
                pronunButton.setText("跟读");
            }
			pronunButton.setTag(recordMode);
		}
    }

}
