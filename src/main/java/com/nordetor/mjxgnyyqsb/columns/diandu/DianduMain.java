/*
 * Shows a textbook section's dialogue as a chat-style list and plays each line's slice of audio in
 * turn. onViewCreated reads the saved playback settings, shows a loading popup and sends a request
 * with function id 113 for the section's dialogue rows. onDataReceived turns each reply row into a
 * PageRecord, gathers role names and queues downloads of any audio or avatar files not already on
 * disk; once the last download reports back, or when none were needed, the popup closes and the
 * first line plays. playItem turns PageRecords into SpeechItems as needed, appending them to
 * section.dialogdatalist, which also backs the list adapter. It then seeks the shared MediaPlayer
 * to the item's time span and starts a PlaybackTimer whose onFinish uses playMode to pick the next
 * line; currentItem, playbackTimer, mediaPlayer and the play button's text are the state that all
 * of these read and change.
 */
package com.nordetor.mjxgnyyqsb.columns.diandu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;
import com.nordetor.mjxgnyyqsb.userdata.SectionData;
import com.nordetor.mjxgnyyqsb.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

import book.model.PageRecord;
import app.roleselect.PlaybackDismissListener;
import app.roleselect.RoleSelectDialog;
import app.roleselect.RoleSelectHost;
import app.roleselect.SentenceRecordDialog;
import app.roleselect.SpeedSettingsDialog;
import app.consent.BitmapDownloadTask;
import app.consent.FileDownloadTask;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import app.res.styleable.ApiUtil;
import app.util.ViewUtils;

public class DianduMain extends ImagePreviewFragment {
    /**
     * Row index played when downloads finish, and when the play button is pressed while no line
     * has been played yet.
     */
    public static final int DEFAULT_POSITION = 0;// 默认播放位置

    /**
     * Filled by onDataReceived with the role names, minus narration and student, each followed by
     * "; ".
     */
    public TextView roleText;// 当前课节对应的角色
    public ImageView hiddenToggle;
    public ImageView sectionImage;
    public ListView dialogListView;
    public Button playButton;
    public Button recordButton;

    /**
     * Starts as "" in onViewCreated; playItem lets a line be read along only when this equals the
     * line's role name or is "All" or "ALL".
     */
    public String currentRole;// 当前选择的角色
    /**
     * Tenths of normal speed: 10 plays at 1.0x and 12 at 1.2x, because playItem divides by 10f for
     * the player and scales the timer length by 10 / playSpeed.
     */
    public int playSpeed; // 播放速度
    public boolean originalSound;    // 是否使用原音
    /**
     * Values 0 and 2 show each line's Chinese text in getView; any other value hides it.
     */
    public int showCnMode; // 中文显示模式
    /**
     * Set from the radio group: 0 stops after one line, 1 plays on to the last line and stops, 2
     * repeats the current line, 3 loops the whole list. PlaybackTimer.onFinish and playItem's
     * start check read it.
     */
    public int playMode; // 播放模式

    public ProgressBar progressBar;

    /**
     * Number of downloads queued for the current reply; it becomes the progress bar's maximum, and
     * the popup closes once loadedCount reaches it.
     */
    public int totalAudioCount;
    /**
     * Downloads that have reported back; it counts every onResult call, whatever the result string
     * holds.
     */
    public int loadedCount;

    public SectionDialogAdapter dialogAdapter;
    /**
     * Raw rows in reply order; playItem builds the SpeechItem for row N from element N when
     * section.dialogdatalist does not yet hold it.
     */
    public ArrayList<PageRecord> dialogItems;
    /**
     * Unique "name/translation" pairs taken from columns 19 and 20; it must be non-empty before
     * the role dialog opens.
     */
    public ArrayList<String> roleNames;
    public MediaPlayer mediaPlayer;
    /**
     * Null when no line end is pending. Both playItem and stopPlayback cancel it and set it to
     * null, so a stale onFinish sees null and returns.
     */
    public PlaybackTimer playbackTimer;
    public SpeechItem currentItem;
    /**
     * Path last loaded into mediaPlayer; playItem reloads the player only when a line needs
     * another file, so lines cut from one recording just seek.
     */
    public String currentAudioPath;

    /**
     * The three directories are built in onViewCreated as filesDir + "/book" + book index + a
     * subfolder, and end in "/" so bare file names can be appended.
     */
    public String mediaBaseDir;    // mp3音频路径
    public String userAudioDir;    // 角色头像路径
    public String analysisAudioDir;    // 分析文件路径

    /**
     * Names already present in mediaBaseDir, analysisAudioDir and userAudioDir. They are listed at
     * start and extended each time a download is queued, so one name is fetched at most once per
     * fragment.
     */
    public List<String> roleAudioList;
    public List<String> roleSpeechList;
    public List<String> analysisList;

    /**
     * Both are read once, when the fragment object is created; onViewCreated does nothing further
     * if either is null.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.selectedUnit;
    public final SectionData section = unitInfo == null ? null : unitInfo.m_cursection;

    /**
     * Runs after the record button's permission request, which uses code 9; other codes are
     * ignored.
     */
    public class RecordPermissionCallback implements BaseActivity.PermissionCallback {
        @Override
        public void onPermissionResult(int requestCode, int[] permissions) {
            if (requestCode == 9) {
                // Granted: opens the role chooser only when roles have already arrived in the
                // reply. Its window is 0.88 of MainApp.readCount wide and 0.9 of that high, e.g.
                // readCount 1000 gives 880 by 792.
                if (permissions.length > 0 && permissions[0] == PackageManager.PERMISSION_GRANTED) {
                    if (DianduMain.this.roleNames != null && DianduMain.this.roleNames.size() > 0) {
                        RoleSelectDialog tempadd = new RoleSelectDialog(activity, currentRole, roleNames,new RoleSelectHost(DianduMain.this));
                        if (tempadd.dialog != null && tempadd.dialog.getWindow() != null) {
                            tempadd.dialog.getWindow().setContentView(tempadd.contentView);
                            tempadd.dialog.getWindow()
                                    .setLayout((int) (0.88 * MainApp.readCount), (int) (0.88 * MainApp.readCount * 0.9));
                            tempadd.dialog.setCancelable(false);
                            tempadd.dialog.show();
                        }
                    }
                } else {
                    // Denied or empty result: only a short toast is shown and nothing is recorded.
                    Toast.makeText(activity, "没有录音权限，无法跟读。", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A tap on a row plays it right away; autoplay true starts the player whatever
            // playMode is.
            playItem(position, true);
        }
    }

    /**
     * Marks the end of one line. Its length is the line's span scaled by speed, and the 17 ms tick
     * does nothing; line-to-line advancing happens here and not in the player's completion
     * callback, since several lines share one audio file.
     */
    public class PlaybackTimer extends CountDownTimer {
        public PlaybackTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // Ignores expiry when the host is finishing, the fragment is paused or the player has
            // been released.
            if (!activity.isFinishing() && !isPaused && mediaPlayer != null) {
                if (playbackTimer == null) {
                    return;
                }
                if (currentItem != null) setSpeakingAnimation(false);
                if (currentItem != null) {
                    // Repeat one: replays the same line from its start.
                    if (playMode == 2) {
                        playItem(currentItem.position, true);
                        return;
                    }
                    if (playMode == 3) {
                        // Loop all: steps forward with autoplay false, which lets a file that is
                        // still playing run on into the next line; after the last line it wraps to
                        // row 0 with autoplay true.
                        if (currentItem.position < dialogItems.size() - 1) {
                            playItem(currentItem.position + 1, false);
                        } else {
                            playItem(0, true);
                        }
                        return;
                    }
                    // Play through: advances until the last line; on the last line, and always in
                    // mode 0, control falls through to the stop below.
                    if (playMode == 1 && currentItem.position < dialogItems.size() - 1) {
                        playItem(currentItem.position + 1, false);
                        return;
                    }
                }
                // End of playback: pauses, then swaps the button back to the play icon and the
                // "播放" text, which the play button's click handler reads to decide between play
                // and pause.
                if (mediaPlayer.isPlaying()) mediaPlayer.pause();
                Drawable _d;
                // getDrawable(int, Theme) is used from Lollipop on; the bounds must be set by
                // hand, here to a 32dp square, because setCompoundDrawables draws nothing without
                // them.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    _d = getResources().getDrawable(R.drawable.ic_playdd);
                else
                    _d = getResources().getDrawable(R.drawable.ic_playdd, null);
                _d.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp32),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                playButton.setCompoundDrawables(null, _d, null, null);
                playButton.setText("播放");
            }
        }
    }

    /* 每个list项的布局 */
    public class SectionDialogAdapter extends BaseAdapter {
        public final ArrayList<SpeechItem> items;
        public LayoutInflater inflater;
        public ListView listView;
        public SectionDialogAdapter(Context context, ArrayList<SpeechItem> items) {
            this.items = items;
            inflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return items.size();
        }
        @Override
        public Object getItem(int position) {
            return null;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @SuppressLint("RtlHardcoded")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Remembers the ListView so that getChildView can find rows that are on screen.
            listView = (ListView)parent;
            SpeechItem item = items.get(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_diandu, parent, false);
                holder = new ViewHolder();
                // 绑定视图对象
                holder.systemCard = (CardView)convertView.findViewById(R.id.cvSystem);
                holder.systemAvatar = (ImageView)convertView.findViewById(R.id.ivSystem);
                holder.speakLeftIcon = (ImageView)convertView.findViewById(R.id.ivSpeakLeft);
                Space systemSpace = (Space)convertView.findViewById(R.id.spSystem);
                holder.roleNameView = (TextView)convertView.findViewById(R.id.tvItemRolename);

                holder.userRecordAgainLayout = (LinearLayout)convertView.findViewById(R.id.llRecordAgain);
                holder.userStarLayout = (LinearLayout)convertView.findViewById(R.id.llUserStar);
                ImageView userRecordAgainIcon = (ImageView)convertView.findViewById(R.id.ivRecordAgain);
                holder.star1 = (ImageView)convertView.findViewById(R.id.ivStarA_1);
                holder.star2 = (ImageView)convertView.findViewById(R.id.ivStarA_2);
                holder.star3 = (ImageView)convertView.findViewById(R.id.ivStarA_3);

                holder.itemBaseLayout = (LinearLayout)convertView.findViewById(R.id.llItemBase);
                holder.inputLayout = (LinearLayout)convertView.findViewById(R.id.llInput);
                holder.inputText = (TextView)convertView.findViewById(R.id.tvInput);
                holder.cnTextView = (TextView)convertView.findViewById(R.id.tvCn);

                holder.userRecordLayout = (LinearLayout)convertView.findViewById(R.id.llUserRecord);
                ImageView userRecordIcon = (ImageView)convertView.findViewById(R.id.ivUserRecord);
                ImageView star_1 = (ImageView)convertView.findViewById(R.id.ivStar_1);
                ImageView star_2 = (ImageView)convertView.findViewById(R.id.ivStar_2);
                ImageView star_3 = (ImageView)convertView.findViewById(R.id.ivStar_3);
                holder.userCard = (CardView)convertView.findViewById(R.id.cvUser);
                holder.speakRightIcon = (ImageView)convertView.findViewById(R.id.ivSpeakRight);
                holder.userAvatar = (ImageView)convertView.findViewById(R.id.ivUser);

                Space userSpace = (Space)convertView.findViewById(R.id.spUser);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // User line: right-aligned. The record-again button shows by default, but the
            // speakState switch below can override it.
            if (item.type == 0) {
                holder.systemAvatar.setVisibility(View.INVISIBLE);
                holder.systemCard.setVisibility(View.INVISIBLE);
                holder.userCard.setVisibility(View.VISIBLE);
                holder.userAvatar.setVisibility(View.VISIBLE);
                holder.speakLeftIcon.setVisibility(View.GONE);
                holder.speakRightIcon.setVisibility(View.VISIBLE);
                holder.userRecordAgainLayout.setVisibility(View.VISIBLE);
                holder.userRecordLayout.setVisibility(View.GONE);

                holder.itemBaseLayout.setGravity(Gravity.RIGHT);
                holder.inputLayout.setBackgroundResource(R.drawable.shape_useritem);
                // 设置图片
                holder.userAvatar.setImageBitmap(BitmapFactory.decodeFile(userAudioDir + item.audioFile));
                // Shows the speaking flag on every bind so a reused row neither keeps nor loses an
                // animation it should not have; when stopped, the animation rests on frame 0.
                AnimationDrawable ad = (AnimationDrawable)holder.speakRightIcon.getDrawable();
                if (ad != null) {
                    if (item.speaking) {
                        ad.start();// 播放动画
                    } else {
                        ad.selectDrawable(0);// 一但动画停止，选择帧一第一帧
                        ad.stop();
                    }
                }
                // 选中状态
                if (currentItem != null && item.position == currentItem.position) {
                    holder.userCard.setCardBackgroundColor(getResources().getColor(R.color.colorAccentBK));
                } else {
                    holder.userCard.setCardBackgroundColor(Color.WHITE);
                }
                // 设置监听器
                holder.userRecordAgainLayout.setOnClickListener(new ItemPlayListener(position));
                // 设置星
                if (item.hasStars) {
                    holder.userStarLayout.setVisibility(View.VISIBLE);
                    if (item.stars > 0) {
                        holder.star1.setImageResource(R.drawable.ic_star_on);
                    } else {
                        holder.star1.setImageResource(R.drawable.ic_star_off);
                    }
                    if (item.stars > 1) {
                        holder.star2.setImageResource(R.drawable.ic_star_on);
                    } else {
                        holder.star2.setImageResource(R.drawable.ic_star_off);
                    }
                    if (item.stars > 2) {
                        holder.star3.setImageResource(R.drawable.ic_star_on);
                    } else {
                        holder.star3.setImageResource(R.drawable.ic_star_off);
                    }
                } else {
                    holder.userStarLayout.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.systemAvatar.setVisibility(View.VISIBLE);
                holder.systemCard.setVisibility(View.VISIBLE);
                holder.userAvatar.setVisibility(View.INVISIBLE);
                holder.userCard.setVisibility(View.INVISIBLE);
                holder.speakLeftIcon.setVisibility(View.VISIBLE);
                holder.speakRightIcon.setVisibility(View.GONE);
                holder.userRecordAgainLayout.setVisibility(View.GONE);
                holder.userRecordLayout.setVisibility(View.VISIBLE);

                holder.itemBaseLayout.setGravity(Gravity.LEFT);
                holder.inputLayout.setBackgroundResource(R.drawable.shape_systemitem);
                // 设置图片
                holder.systemAvatar.setImageBitmap(BitmapFactory.decodeFile(userAudioDir + item.audioFile));
                AnimationDrawable ad = (AnimationDrawable)holder.speakLeftIcon.getDrawable();
                if (ad != null) {
                    if (item.speaking) {
                        ad.start();// 播放动画
                    } else {
                        ad.selectDrawable(0);// 一但动画停止，选择帧一第一帧
                        ad.stop();
                    }
                }
                // 选中状态
                if (currentItem != null && item.position == currentItem.position) {
                    holder.systemCard.setCardBackgroundColor(getResources().getColor(R.color.colorAccentBK));
                } else {
                    holder.systemCard.setCardBackgroundColor(Color.WHITE);
                }
                // 设置监听器
                holder.userRecordLayout.setOnClickListener(new ItemPlayListener(position));
            }
            //角色
            holder.roleNameView.setText(item.roleName);

            // speakState overrides the type-based choice above: 0 hides both record buttons, 1
            // shows only record, 2 shows only record-again, and any other value leaves the
            // default.
            switch (item.speakState) {
                case 0:
                    holder.userRecordLayout.setVisibility(View.GONE);
                    holder.userRecordAgainLayout.setVisibility(View.GONE);
                    break;
                case 1:
                    holder.userRecordLayout.setVisibility(View.VISIBLE);
                    holder.userRecordAgainLayout.setVisibility(View.GONE);
                    break;
                case 2:
                    holder.userRecordLayout.setVisibility(View.GONE);
                    holder.userRecordAgainLayout.setVisibility(View.VISIBLE);
                    break;
            }
            // 处理 inputTextView
            holder.inputText.setTextColor(getResources().getColor(R.color.colorLightBlack));
            holder.inputText.setText(item.content);
            // 获取句子的宽度
            float textWidth = holder.inputText.getPaint().measureText(item.content);
            LinearLayout.LayoutParams inputLayoutParams;
            if (textWidth < MainApp.readCount - ApiUtil.dpToPx(activity, 168)) {
                // 不需要换行，设置为实际宽度
                inputLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                // 需要换行，设置为均分宽度
                inputLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            }
            // 应用新的 LayoutParams
            holder.inputLayout.setLayoutParams(inputLayoutParams);
            holder.inputText.setLayoutParams(inputLayoutParams);

            // 中文
            if (showCnMode == 0 || showCnMode == 2) {
                holder.cnTextView.setVisibility(View.VISIBLE);
                holder.cnTextView.setText(item.cnText);
            } else {
                holder.cnTextView.setVisibility(View.GONE);
            }
            return convertView;
        }

        public class ViewHolder {
            public CardView userCard;
            public CardView systemCard;
            public LinearLayout userRecordAgainLayout;
            public LinearLayout userStarLayout;
            public ImageView star1;
            public ImageView star2;
            public ImageView star3;
            public LinearLayout itemBaseLayout;
            public LinearLayout inputLayout;
            public TextView inputText;
            public TextView cnTextView;
            public LinearLayout userRecordLayout;
            public ImageView speakRightIcon;
            public ImageView speakLeftIcon;
            public ImageView userAvatar;
            public ImageView systemAvatar;

            public TextView roleNameView;
        }

        /**
         * 返回指定位置的项视图
         */
        public View getChildView(int position) {
            if (listView == null) {
                return null;
            }
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            int lastVisiblePosition = listView.getLastVisiblePosition();
            if (position >= firstVisiblePosition && position <= lastVisiblePosition) {
                // 如果项在可见区域内，直接获取子视图
                int childIndex = position - firstVisiblePosition;
                return listView.getChildAt(childIndex);
            } else {
                // 如果项不在可见区域内，通过 getView 方法获取视图
                return getView(position, null, listView);
            }
        }

    }

    /* 停止当前播放项 */
    public static void stopPlayback(DianduMain dd2Activity) {
        if (!dd2Activity.activity.isFinishing() && !dd2Activity.isPaused && dd2Activity.mediaPlayer != null) {
            if (dd2Activity.playbackTimer != null) {
                dd2Activity.playbackTimer.cancel();
                dd2Activity.playbackTimer = null;
            }
            if (dd2Activity.currentItem != null) dd2Activity.setSpeakingAnimation(false);
            if (dd2Activity.mediaPlayer.isPlaying()) dd2Activity.mediaPlayer.pause();
            Drawable _d;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                _d = dd2Activity.getResources().getDrawable(R.drawable.ic_playdd);
            else
                _d = dd2Activity.getResources().getDrawable(R.drawable.ic_playdd, null);
            _d.setBounds(0, 0, dd2Activity.getResources().getDimensionPixelSize(R.dimen.App_size_dp32),
                    dd2Activity.getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
            dd2Activity.playButton.setCompoundDrawables(null, _d, null, null);
            dd2Activity.playButton.setText("播放");
        }
    }

    /**
     * Opens the sentence record dialog for the row index captured when the row was bound.
     */
    public class ItemPlayListener implements View.OnClickListener {
        public final DianduMain main = DianduMain.this;
        public final int position;

        public ItemPlayListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Stops playback first so the line's audio and the record dialog do not overlap.
            stopPlayback(DianduMain.this);
            // Looks up by list index, which equals the adapter position because getView binds from
            // that same list.
            SpeechItem item = section.dialogdatalist.get(position);
            SentenceRecordDialog trd = new SentenceRecordDialog(activity, item, playSpeed, new DianduTextSelectorTask(this));
            if (trd.dialog != null && trd.dialog.getWindow() != null) {
                android.view.Window win = trd.dialog.getWindow();
                win.setContentView(trd.view);
                // 90% of the screen width and its content's height, on a transparent background
                // with the screen behind dimmed to 0.6.
                win.setLayout((int)(0.9 * MainApp.readCount), ViewGroup.LayoutParams.WRAP_CONTENT);
                win.setBackgroundDrawableResource(android.R.color.transparent);
                win.setDimAmount(0.6f);
                trd.dialog.setCancelable(true);
                trd.dialog.setCanceledOnTouchOutside(true);
                trd.dialog.show();
                // The dismiss listener is attached after show(); the dialog can be closed by back
                // or by a tap outside.
                trd.dialog.setOnDismissListener(new PlaybackDismissListener(trd));
            }
        }
    }

    /**
     * Tints or clears only currentItem's card, picking cvUser or cvSystem by type as getView does;
     * playItem calls it with false before changing currentItem, so the old highlight is cleared
     * first.
     */
    public final void setCardHighlight(boolean z) {
        if (currentItem == null || dialogListView == null) return;
        View _cv = dialogAdapter.getChildView((int)currentItem.position);
        if (_cv == null) return;
        CardView cvc = _cv.findViewById(currentItem.type == 0 ? R.id.cvUser : R.id.cvSystem);
        if (cvc != null) {
            cvc.setCardBackgroundColor(z ? getResources().getColor(R.color.colorAccentBK) : Color.WHITE);
        }
    }

    /**
     * Stores the flag on currentItem before touching any view, so a row that is off screen now
     * still binds with the right animation later.
     */
    public final void setSpeakingAnimation(boolean speaking) {
        if (currentItem == null || dialogListView == null) return;
        currentItem.speaking = speaking;
        View cv = dialogAdapter.getChildView((int)currentItem.position);
        if (cv == null) return;
        ImageView iv = cv.findViewById(currentItem.type == 0 ? R.id.ivSpeakRight : R.id.ivSpeakLeft);
        if (iv == null) return;
        AnimationDrawable ad = (AnimationDrawable)iv.getDrawable();
        if (ad != null) {
            if (speaking) {
                ad.start();
            } else {
                ad.selectDrawable(0);
                ad.stop();
            }
        }
    }

    /**
     * Counts the file before starting it, so totalAudioCount grows as the reply loop queues files
     * and fixes the progress bar's maximum.
     */
    public final void downloadAudio(String audioUrl, String audioPath) {
        totalAudioCount++;
        FileDownloadTask fileDownloadTask = new FileDownloadTask(new FileDownloadTask.DownloadListener() {
            @Override
            public void onResult(String result) {
                progressBar.setProgress(++loadedCount);
                if (loadedCount >= totalAudioCount) {
                    // Only the first caller that finds the popup still open starts playback,
                    // because it sets the popup to null; later results only move the progress bar.
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                        popupWindow = null;
                        // 所有mp3都下完，点读开始
                        if (dialogItems.size() > 0)
                            playItem(DEFAULT_POSITION, true);
                    }
                }
            }
            @Override
            public void onProgress(Integer... progress) {

            }
        });
        // Fetches audioUrl into audioPath on the shared pool, in parallel with the other queued
        // downloads.
        fileDownloadTask.executeOnExecutor(WordUploadTask.THREAD_POOL, audioUrl, audioPath);
    }

    @Override
    public void onDataReceived(int messageId, String functionName, JSONArray array, String byteArrayStr, byte[] byteArray) {
        // 113 is the function id sent in onViewCreated; replies with any other id are ignored.
        // Counters and progress are reset so an earlier reply cannot count towards this one.
        if (messageId == 113) {
            totalAudioCount = 0;
            loadedCount = 0;
            progressBar.setProgress(0);
            if (array != null) {
                dialogItems = new ArrayList<>();
                roleNames = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    // Column use as shown below and in playItem: 0 id, 1 line text, 3 Chinese
                    // text, 4 audio file name, 5 its URL, 6 and 7 start and end seconds, 14 to 17
                    // two analysis names and URLs, 18 stars flag, 19 and 20 role pair, 21 avatar
                    // name, 22 its URL.
                    JSONArray row = array.optJSONArray(i);

                    int pageType   = row.optInt(0, 0);

                    String pageTitle      = row.optString(1, "");
                    String pageImage      = row.optString(2, "");
                    String pageText   = row.optString(3, "");
                    String pageTitle2      = row.optString(4, "");
                    String pageImage2      = row.optString(5, "");
                    String pageId     = row.optString(6, "");
                    String pageUrl    = row.optString(7, "");
                    int pagePosX   = row.optInt(8, 0);
                    int pagePosY   = row.optInt(9, 0);
                    int pageType2  = row.optInt(10, 0);
                    String pageTitle3    = row.optString(11, "");
                    String pageImage3  = row.optString(12, "");
                    String pageImageUrl3 = row.optString(13, "");

                    String pageTitle_Analysis    = row.optString(14, "");
                    String pageImage_Analysis  = row.optString(15, "");
                    String pageTitle2_Analysis    = row.optString(16, "");
                    String pageImage2_Analysis  = row.optString(17, "");

                    int pageNumber = row.optInt(18, 0);
                    String pageNote   = row.optString(19, "");
                    String pageNote2   = row.optString(20, "");
                    String pageNote3   = row.optString(21, "");
                    String pageNote4   = row.optString(22, "");

                    // The PageRecord fields are filled from columns whose meaning differs from the
                    // field names; playItem reads them back under the same pairing, so both places
                    // must change together.
                    PageRecord item = new PageRecord();
                    item.pageType = pageType;
                    item.pageLabel = pageTitle;
                    item.pageText = pageText;
                    item.pageTitle = pageTitle2;
                    item.pageId = pageId;
                    item.pageUrl = pageUrl;
                    item.pageNumber = pageNumber;
                    item.pageNote = pageNote;
                    item.pageImage = pageNote3;

                    this.dialogItems.add(item);

                    // Roles are deduplicated on the whole "name/translation" string, so the same
                    // name with two translations counts twice.
                    if (!roleNames.contains(pageNote + "/" + pageNote2)) {
                        roleNames.add(pageNote + "/" + pageNote2);
                    }

                    // A file is queued only if its URL is longer than 2 characters, its name is
                    // not yet known, and the name resolves to a path inside the target directory;
                    // adding the name stops later rows that share the file from queuing it again.
                    if (pageImage2.length() > 2 && !roleAudioList.contains(pageTitle2)
                            && isInsideDir(mediaBaseDir, mediaBaseDir + pageTitle2)) { // 原音
                        downloadAudio(pageImage2, mediaBaseDir + pageTitle2);
                        roleAudioList.add(pageTitle2);
                    }

                    if (pageImage_Analysis.length() > 2 && !analysisList.contains(pageTitle_Analysis)
                            && isInsideDir(analysisAudioDir, analysisAudioDir + pageTitle_Analysis)) { // 分析
                        downloadAudio(pageImage_Analysis, analysisAudioDir + pageTitle_Analysis);
                        analysisList.add(pageTitle_Analysis);
                    }

                    if (pageImage2_Analysis.length() > 2 && !analysisList.contains(pageTitle2_Analysis)
                            && isInsideDir(analysisAudioDir, analysisAudioDir + pageTitle2_Analysis)) { // 分析
                        downloadAudio(pageImage2_Analysis, analysisAudioDir + pageTitle2_Analysis);
                        analysisList.add(pageTitle2_Analysis);
                    }

                    // Avatar: the name in column 21 is saved under userAudioDir, which is where
                    // getView decodes avatars from.
                    if (pageNote4.length() > 2 && !roleSpeechList.contains(pageNote3)
                            && isInsideDir(userAudioDir, userAudioDir + pageNote3)) { // 课本人员角像
                        downloadAudio(pageNote4, userAudioDir + pageNote3);
                        roleSpeechList.add(pageNote3);
                    }
                }
            
                // Builds the role label from the part before "/", skipping narration and student.
                // For example ["Narration/旁白", "Tom/汤姆", "Amy/艾米"] gives "角色：Tom; Amy; ".
                StringBuilder builder = new StringBuilder("角色：");
                for (int i = 0; i < roleNames.size(); i++) {
                    String name = roleNames.get(i);
                    if (name.equals("narration/旁白") || name.equals("Narration/旁白") || name.equals("student/学生") || name.equals("Student/学生")) {
                        continue; // 跳过符合条件的元素
                    }
                    // Every name has a "/" because each was built as pageNote + "/" + pageNote2.
                    builder.append(name.substring(0, name.indexOf("/")));
                    builder.append("; ");
                }
                roleText.setText(builder.toString());
            }
            // The maximum is set once all files are queued. If nothing was queued, e.g. every file
            // already exists so both counts are 0, the popup closes here and the first line plays.
            progressBar.setMax(totalAudioCount);
            if (loadedCount >= totalAudioCount && popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
                // 所有mp3都下完，点读开始
                if (dialogItems != null && dialogItems.size() > 0) playItem(DEFAULT_POSITION, true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // label is set before the layout is inflated; onViewCreated does the rest of the setup.
        label = "DianduMain";
        return inflater.inflate(R.layout.fragment_diandumain, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (unitInfo == null || section == null) {
            return;
        }
        activity.setTitleText(unitInfo.unitname, section.sectionname);
        // 获取 SharedPreferences 编辑器
        SharedPreferences.Editor prefs = ViewUtils.getPrefsEditor(activity, "YSMJFiles", Context.MODE_PRIVATE);
        // The note is stored under "ItemStudied" plus activity.drawerLayoutRef, and apply() writes
        // it in the background.
        String keyName = new StringBuilder().append("ItemStudied").append(activity.drawerLayoutRef).toString();
        String dataStudied = new StringBuilder().append("您点读了").append(unitInfo.unitname).append("的")
                .append(section.sectionname).toString();
        prefs.putString(keyName, dataStudied);
        // 应用更改
        prefs.apply();
        // The assignment inside the call sets mediaBaseDir, and listFileNames then returns the
        // names already in it; the two calls below do the same for analysisAudioDir and
        // userAudioDir.
        roleAudioList = ApiUtil.listFileNames(mediaBaseDir = new StringBuilder().append(MainApp.filesDir)
                .append("/book").append(MainApp.currentBook.curBookIndex).append("/mp3/").toString());

        analysisList = ApiUtil.listFileNames(analysisAudioDir = new StringBuilder().append(MainApp.filesDir)
                .append("/book").append(MainApp.currentBook.curBookIndex).append("/analysis/").toString());

        roleSpeechList = ApiUtil.listFileNames(userAudioDir = new StringBuilder().append(MainApp.filesDir)
                .append("/book").append(MainApp.currentBook.curBookIndex).append("/role/").toString());

        final String sectionPath = new StringBuilder().append(MainApp.filesDir).append("/book")
                .append(MainApp.currentBook.curBookIndex).append("/section/").toString();
        File path = new File(sectionPath);
        // If the section folder cannot be created, the method returns before the popup, the
        // request and any listeners, so the screen stays empty.
        if (!path.exists()) {
            if (!path.mkdirs()) {
                return;
            }
        }
        SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        
        // Defaults: speed 10 (1.0x), recordings preferred over the original sound, and Chinese
        // text shown (mode 0).
        playSpeed = sp.getInt("Diandu2Speed", 10);
        originalSound = sp.getBoolean("Diandu2OriginalSound", false);
        showCnMode = sp.getInt("Diandu2ShowCN", 0);
        
        // The focusable loading popup sits centered over the window and holds the progress bar
        // that the downloads advance; it closes when downloads finish or in onDestroy.
        popupWindow = new PopupWindow();
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        View popLoading = View.inflate(getContext(), R.layout.popwindow_loading, null);
        progressBar = popLoading.findViewById(R.id.pbLoading);
        progressBar.setProgress(0);
        popupWindow.setContentView(popLoading);
        popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        // Sends funcid 113 and the section id through WordUploadTask; the reply comes back through
        // onDataReceived.
        WordUploadTask wut1 = new WordUploadTask(activity);
        String fid = String.valueOf(113);
        String sid = String.valueOf(section._id);
        HashMap<String, String> map = new HashMap<>();
        map.put("funcid", fid);
        map.put("sectionid", sid);
        wut1.addCommonParams(map);
        wut1.requestMode = 1;
        wut1.requestUrl = "https://app.service.example/v3/diandu2/getdialog";
        wut1.executeOnExecutor(WordUploadTask.THREAD_POOL);

        dialogListView = rootView.findViewById(R.id.lvContent);
        RadioGroup rgOnComplete = rootView.findViewById(R.id.rgOnComplete);
        sectionImage = rootView.findViewById(R.id.ivSectionface);
        hiddenToggle = rootView.findViewById(R.id.ivHidden);
        LinearLayout sectionInfoLayout = rootView.findViewById(R.id.llSectioninfo);
        TextView sectionName = rootView.findViewById(R.id.tvTitle);
        TextView sectionText = rootView.findViewById(R.id.tvSectionCn);
        roleText = rootView.findViewById(R.id.tvSectionRole);
        playButton = rootView.findViewById(R.id.btPalyAudio);
        Button settingButton = rootView.findViewById(R.id.btSetting); // 设置
        Button findButton = rootView.findViewById(R.id.btAnalysis); //分析
        Space spAnalysis = rootView.findViewById(R.id.spAnalysis); //分析
        RadioButton rbStopAll = rootView.findViewById(R.id.rbStopAll);
        recordButton = rootView.findViewById(R.id.btRecord);

        sectionName.setText(section.sectionname);
        String pageRange = "";
        // A range is shown only when both pages are positive; equal pages give one page and
        // reversed ones are printed smaller first, e.g. start 12 and end 10 give "（第10-12页）".
        if (section.page_start > 0 && section.page_end > 0) {
            if (section.page_start == section.page_end) {
                pageRange = new StringBuilder().append("（第").append(section.page_start).append("页）").toString();
            } else if (section.page_start < section.page_end) {
                pageRange = new StringBuilder().append("（第").append(section.page_start).append("-").append(section.page_end).append("页）").toString();
            } else {
                pageRange = new StringBuilder().append("（第").append(section.page_end).append("-").append(section.page_start).append("页）").toString();
            }
        }
        String text = new StringBuilder().append(section.sectioncn).append(pageRange).toString();
        sectionText.setText(text);

        // The cover falls back to the app icon when the name or URL is empty or the name resolves
        // outside the section folder; it is downloaded when no non-empty file exists, and
        // otherwise decoded from disk.
        if (TextUtils.isEmpty(section.photo) || TextUtils.isEmpty(section.photourl)) {
            sectionImage.setImageResource(R.drawable.ic_launcher_playstore);
        } else {
            String photoPath = new StringBuilder().append(sectionPath).append(section.photo).toString();
            File file = new File(photoPath);
            boolean determine = file.exists() && file.isFile() && file.length() > 0;

            if (!isInsideDir(sectionPath, photoPath)) {
                sectionImage.setImageResource(R.drawable.ic_launcher_playstore);
            } else if (!determine) {
                BitmapDownloadTask tgnt = new BitmapDownloadTask(new BitmapDownloadTask.BitmapListener() {
                    @Override
                    public void onBitmapLoaded(Bitmap image) {
                        sectionImage.setImageBitmap(image);
                    }
                }, true);
                tgnt.executeOnExecutor(WordUploadTask.THREAD_POOL, section.photourl, photoPath);
            } else {
                sectionImage.setImageBitmap(BitmapFactory.decodeFile(photoPath));
            }
        }

        // The default radio button is checked before the group listener is attached, so playMode
        // is set by hand to the matching value 1.
        currentRole = "";
        rbStopAll.setChecked(true);
        playMode = 1;
        
        hiddenToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sectionInfoLayout.getVisibility() == View.VISIBLE) {
                    // 隐藏
                    sectionInfoLayout.setVisibility(View.GONE);
                    hiddenToggle.setImageResource(R.drawable.ic_more);
                } else {
                    // 显示
                    sectionInfoLayout.setVisibility(View.VISIBLE);
                    hiddenToggle.setImageResource(R.drawable.ic_less);
                }
            }
        });
        
        mediaPlayer = new MediaPlayer();
        // At the end of the file the player only stops the speaking animation; what plays next is
        // left to PlaybackTimer.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (isPaused) return;
                if (currentItem != null) setSpeakingAnimation(false);
            }
        });
        // Returning false means the player also calls the completion listener after an error.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (currentItem != null) setSpeakingAnimation(false);
                return false;
            }
        });
        rgOnComplete.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbStopAll) {
                    playMode = 1;
                } else if (checkedId == R.id.rbRecycleOne) {
                    playMode = 2;
                } else if (checkedId == R.id.rbRecycleAll) {
                    playMode = 3;
                } else if (checkedId == R.id.rbStopOne) {
                    playMode = 0;
                }
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's text is the play state: "暂停" means playing, so a tap stops; "播放"
                // means stopped, so a tap plays.
                if (playButton.getText().toString().equals("暂停")) {
                    stopPlayback(DianduMain.this);
                } else if (playButton.getText().toString().equals("播放")) {
                    // Play restarts the current line from its start, not from the point where it
                    // was paused.
                    int position = (currentItem == null) ? DEFAULT_POSITION : (int)currentItem.position;
                    playItem(position, true);
                }
            }
        });

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 9 is the one RecordPermissionCallback accepts.
                activity.requestPermissions(9, new RecordPermissionCallback(), android.Manifest.permission.RECORD_AUDIO);

            }
        });

        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpeedSettingsDialog tempadd = new SpeedSettingsDialog(activity, new SpeedSettingsDialog.SettingsListener() {
                    @Override
                    public void onSettingsApplied(int state, int speed, int cnMode, boolean oriSound) {
                        // State 0 leaves every setting unchanged. A new speed is kept only from
                        // Android M, where playback speed can be set; earlier systems are reset to
                        // 10 with a toast. The new speed takes effect at the next playItem.
                        if (state == 0) return;
                        originalSound = oriSound;
                        if (speed != playSpeed) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                playSpeed = speed;
                            } else {
                                playSpeed = 10;
                                Toast.makeText(activity, "您的安卓版本过低，无法设置语速。", Toast.LENGTH_SHORT).show();
                            }
                        }
                        if (cnMode != showCnMode) showCnMode = cnMode;
                        // Redraws the rows so that a new Chinese display mode shows at once.
                        dialogAdapter.notifyDataSetChanged();
                    }
                }, playSpeed, showCnMode, originalSound);
                if (tempadd.dialog != null && tempadd.dialog.getWindow() != null) {
                    tempadd.dialog.getWindow().setContentView(tempadd.contentView);
                    tempadd.dialog.getWindow().setLayout((int)(0.88 * MainApp.readCount), ViewGroup.LayoutParams.WRAP_CONTENT);
                    tempadd.dialog.setCancelable(false);
                    tempadd.dialog.show();
                }
            }
        });

        // The analysis button and its spacer are hidden on this screen.
        findButton.setVisibility(View.GONE);
        spAnalysis.setVisibility(View.GONE);

        currentItem = null;
        // The adapter gets the section's own list, created here if absent, so items built by
        // playItem stay on the section object.
        if (section.dialogdatalist == null) section.dialogdatalist = new ArrayList<>();
        dialogAdapter = new SectionDialogAdapter(activity, section.dialogdatalist);
        dialogListView.setAdapter(dialogAdapter);
        dialogListView.setOnItemClickListener(new ItemClickListener());
    }

    /**
     * True only when path, after canonical resolution, lies strictly below baseDir: with base
     * /x/mp3, "a.mp3" passes, while "../a.mp3" (now /x/a.mp3) and the base itself fail; an
     * IOException also gives false.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /* 开始播放指定项 */
    public final void playItem(int position, boolean autoplay) {
        if (null == dialogItems || dialogItems.size() <= 0) {
            return;
        }
        // Cancels the pending line end first so the old line's onFinish cannot advance the list
        // while this one starts.
        if (playbackTimer != null) {
            playbackTimer.cancel();
            playbackTimer = null;
        }
        SpeechItem item;
        // Reuses an item already in the list; otherwise builds one from dialogItems and appends
        // it, returning when position is past the reply's rows.
        if (position <= (section.dialogdatalist.size() - 1)) {
            item = section.dialogdatalist.get(position);
        } else {
            if (position > (dialogItems.size() - 1)) {
                return;
            }
            PageRecord record = dialogItems.get(position);
            item = new SpeechItem();
            item.id = record.pageType;
            item.position = position;

            item.content = record.pageLabel;
            item.type = 1;
            item.cnText = record.pageText;
            item.audioUrl = record.pageTitle;
            item.audioFile = record.pageImage;
            // Columns 6 and 7 must hold numbers; any other text makes parseDouble throw
            // NumberFormatException.
            item.startTime = Double.parseDouble(record.pageId);
            item.endTime = Double.parseDouble(record.pageUrl);

            item.roleName = record.pageNote;
            item.hasStars = record.pageNumber > 0;
            // 仅当前选择的角色可跟读
            if (!"All".equals(currentRole) && !"ALL".equals(currentRole) && !item.roleName.equals(currentRole)) {
                item.speakState = 0;
            } else {
                item.speakState = 1;
            }
            section.dialogdatalist.add(item);
            dialogAdapter.notifyDataSetChanged();
        }
        if (mediaPlayer != null) {
            String pathAndName;
            // For user lines with original sound off, the user's recording mediaBaseDir + userId +
            // "_" + id + ".wav" plays whole (span 0 to 0) when present and non-empty; otherwise it
            // falls back to the shared file and the line's span.
            if (!originalSound && item.type == 0) {
                pathAndName = new StringBuilder().append(mediaBaseDir).append(MainApp.settings.userId).append("_").append(item.id).append(".wav").toString();
                File file = new File(pathAndName);
                boolean determine = file.exists() && file.isFile() && file.length() > 0;
                if (determine) {
                    item.startSeconds = 0;
                    item.endSeconds = 0;
                } else {
                    item.startSeconds = item.startTime;
                    item.endSeconds = item.endTime;
                    pathAndName = new StringBuilder().append(mediaBaseDir).append(item.audioUrl).toString();
                }
            } else {
                item.startSeconds = item.startTime;
                item.endSeconds = item.endTime;
                pathAndName = new StringBuilder().append(mediaBaseDir).append(item.audioUrl).toString();
            }
            boolean nextItem = false, playable = true;
            // The player is reset and reloaded only when the file changes, and nextItem records
            // that change; for the same file, playable stays true and the player is just sought.
            if (!pathAndName.equals(currentAudioPath)) {
                playable = ViewUtils.isFileReady(pathAndName);
                if (playable) {
                    mediaPlayer.reset();
                    try {
                        // currentAudioPath is set before prepare(). If prepare fails, the path
                        // is cleared, so the next call for any file loads it again.
                        currentAudioPath = pathAndName;
                        mediaPlayer.setDataSource(pathAndName);
                        mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentAudioPath = null;
                        playable = false;
                    }
                }
                nextItem = true;
            }
            // The old line's animation and highlight are cleared before currentItem moves; the two
            // calls after it set them for the new line.
            if (currentItem != null) {
                setSpeakingAnimation(false);
                setCardHighlight(false);
            }
            currentItem = item;
            setSpeakingAnimation(true);
            setCardHighlight(true);
            if (playable) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // 动态调整语速
                    if (Math.abs(mediaPlayer.getPlaybackParams().getSpeed() - playSpeed / 10f) > 0.01)
                        mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(playSpeed / 10f));
                }
                // Starts from the line's start when autoplay is set, in mode 2, or in modes 1 and
                // 3 at row 0 or after a file change. When the timer advances within one file, the
                // player just keeps running into the next line.
                if ((playMode == 1 && (position == 0 || nextItem)) || (playMode == 2) || (playMode == 3 && (position == 0 || nextItem)) || autoplay) {
                    mediaPlayer.seekTo((int)(item.startSeconds * 1000));
                    mediaPlayer.start();
                }
            }
        }
        int duration;
        // Span in ms when an end time is set; otherwise from the start to the end of the file.
        // E.g. 3.2 s to 5.7 s gives 2500 ms, and speed 12 makes the timer 2500 * 10 / 12 = 2083
        // ms.
        if (item.endSeconds > 0.001) {
            duration = (int)((item.endSeconds - item.startSeconds) * 1000);
        } else {
            duration = mediaPlayer.getDuration() - (int)(item.startSeconds * 1000);
        }

        final long durationMillis = duration * 10L / playSpeed;
        playbackTimer = new PlaybackTimer(durationMillis, 17);
        playbackTimer.start();

        // Scrolls only when the new line is outside the visible rows.
        if (currentItem.position < dialogListView.getFirstVisiblePosition() || currentItem.position > dialogListView.getLastVisiblePosition()) {
            dialogListView.requestFocusFromTouch();
            dialogListView.setSelection(currentItem.position);
        }

        // Shows the pause icon and the text "暂停", which the play button reads as playing.
        Drawable _d;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            _d = getResources().getDrawable(R.drawable.ic_pausedd);
        else
            _d = getResources().getDrawable(R.drawable.ic_pausedd, null);
        _d.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp32),
                getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
        playButton.setCompoundDrawables(null, _d, null, null);
        playButton.setText("暂停");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        if (playbackTimer != null) {
            playbackTimer.cancel();
            playbackTimer = null;
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

    } 

    /**
     * One playable line. startTime and endTime come from the reply; startSeconds and endSeconds
     * are what playItem actually plays, either the same span or 0 to 0 for a whole recording. type
     * 0 is the user side; speakState 0, 1 or 2 picks the record buttons in getView; audioFile is
     * an avatar name under userAudioDir; position stays -1 until playItem sets it.
     */
    public static class SpeechItem {
        public double startTime = 0; // 播放开始时间
        public double endTime = 0;  // 播放结束时间
        public double startSeconds = 0; // 播放开始时间
        public double endSeconds = 0;  // 播放结束时间
        public int id = 0; // 流水号
        public int position = -1; // 列表位置
        public int type = 1; // 类型
        public String sectionText = ""; // 课文文本
        public String content = ""; // 原文
        public String cnText = ""; // 中文
        public String audioUrl = ""; // 音频文件名
        public String audioFile; // 头像文件
        public boolean speaking = false; // 是否正在播放
        public int speakState = 0; // 跟读状态

        public String roleName = "";
        public boolean hasStars = true; // 是否有评分
        public int stars = 0; // 0-3星级
    }

}
