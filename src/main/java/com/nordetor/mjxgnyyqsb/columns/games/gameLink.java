/*
 * Runs a word-matching tile game. startGame shows a waiting popup and requests word pairs,
 * onDataReceived turns each pair into two shuffled tiles laid out four per row, and
 * CardTouchListener lets the player pick two tiles in turn. A matching pair plays a bomb animation
 * and vanishes, while a mismatch flashes for half a second; every try updates the counters that
 * updateStats renders. The first touch starts a timer: when BookGlobals.defaultPage is -100 it
 * counts down a per-level limit and ends the game when it runs out, otherwise it counts elapsed
 * time. finishGame uploads the result and opens the finish dialog.
 */
package com.nordetor.mjxgnyyqsb.columns.games;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Space;
import android.widget.TextView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;

import app.consent.ImagePreviewFragment;
import app.consent.OneShotAnimationDrawable;
import app.consent.ResourceTables;
import app.consent.WordUploadTask;
import game.dialog.GameFinishDialog;
import game.dialog.GameLinkFinishListener;
import book.model.BookGlobals;
import app.util.ViewUtils;

public class gameLink
  extends ImagePreviewFragment
{
  public LinearLayout linkLayout;
  public LinearLayout boardLayout;
  public TextView timeText;
  public TextView rateText;
  /**
   * Frames of the bomb animation played on matched tiles, filled once in onViewCreated and reused
   * for every match.
   */
  public ArrayList<Drawable> bombFrames;
  public CountDownTimer timer;
  public ArrayList<CardItem> cards;
  /**
   * The first tile of the current pick; null while no tile is waiting for a partner.
   */
  public CardItem selectedCard;
  /**
   * Holds the time left in countdown mode or the time used in count-up mode; 0 makes updateStats
   * show a dash instead of a time.
   */
  public long remainingMillis;
  public int attemptCount;
  public int correctCount;
  /**
   * Number of word pairs dealt; the game is won once correctCount reaches it.
   */
  public int pairCount;
  public static final int placeholderIndex = 0;

  /**
   * One tile. state is 0 idle, 1 pressed, 2 selected, 3 exploding, 4 wrong or 5 gone; faceUp picks
   * whether frontText or backText is shown.
   */
  public static class CardItem {
    public String frontText, backText;
    public int state;
    public boolean faceUp;
    /**
     * Set while the 500 ms reset after a mismatch is queued, so repeated refreshes in state 4 post
     * only one reset.
     */
    public boolean wrongPending = false;
    public OneShotAnimationDrawable frameAnimation = null;
    public LinearLayout cellView;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saved) {
    this.label = "GameLink";
    return inflater.inflate(R.layout.fragment_gamelink, parent, false);
  }

  @Override
  public void onViewCreated(View view, Bundle saved) {
    super.onViewCreated(view, saved);
    this.activity.setTitleText("单词游戏", "单词连连看");
    this.rootView.findViewById(R.id.ivBack)
      .setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          gameLink.this.activity.playClickSound();
          gameLink.this.activity.navController.navigate(R.id.id_gameunit, null, null);
        }
      });


    boardLayout = rootView.findViewById(R.id.llLinkItem);
    timeText = rootView.findViewById(R.id.tvTimes);
    rateText = rootView.findViewById(R.id.tvRate);
    linkLayout = rootView.findViewById(R.id.llGameLink);
    // initialize bomb frames
    bombFrames = new ArrayList<>();
    bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_1));
    bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_2));
    bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_3));
    bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_4));
    bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_5));
    bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_6));
    // The frames must be loaded before startGame, because a match can start the bomb animation
    // once the board is built.
    startGame();
  }

  public final void startGame() {
    // Clears any popup and timer from a previous round so that a restart never leaves two timers
    // updating the same text views.
    if (popupWindow != null) {
      popupWindow.dismiss();
      popupWindow = null;
    }
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
    System.gc();
    boardLayout.removeAllViews();
    // The waiting popup stays up until onDataReceived has built the board.
    popupWindow = new PopupWindow();
    popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
    popupWindow.setFocusable(true);
    View vp = View.inflate(getContext(), R.layout.popwindow_waiting, null);
    popupWindow.setContentView(vp);
    popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    timer = null;
    // A fresh list is needed because onDataReceived appends to cards and shuffles all of it.
    selectedCard = null;
    cards = new ArrayList<>();
    WordUploadTask loadCardsTask = new WordUploadTask(activity);
    // The same value 123 is the reqId that onDataReceived accepts.
    String funcIdVal = String.valueOf(123);
    String level = BookGlobals.selectedType;
    String indexVal = String.valueOf(BookGlobals.level);
    HashMap paramsGetWord = ViewUtils.singletonMap("funcid", funcIdVal);
    ViewUtils.putIntAndPair(MainApp.currentBook.curBookIndex, paramsGetWord, "bookid", "unitid", level);
    paramsGetWord.put("index", indexVal);
    loadCardsTask.addCommonParams(paramsGetWord);
    loadCardsTask.requestMode = 1;
    loadCardsTask.requestUrl = "https://api.games.example/v3/game/gamelink";
    loadCardsTask.executeOnExecutor(
      WordUploadTask.THREAD_POOL, new String[0]);
    Random rand = new Random();
    int idx = rand.nextInt(ResourceTables.iconResIds.length);
    linkLayout.setBackgroundResource(ResourceTables.iconResIds[idx]);
    // reset stats
    remainingMillis = 0;
    attemptCount = 0;
    correctCount = 0;
    pairCount = 0;
    updateStats();
  }

  public final void updateStats() {
    String rateStr = "正确率  --";
    // In the -100 mode the rate comes from the BookGlobals counters, which the touch handler keeps
    // raising across levels; otherwise it comes from this round only. For example, 3 correct out
    // of 4 tries formats as 75.00%.
    if (BookGlobals.defaultPage == -100) {
      if (BookGlobals.limit != 0) {
        DecimalFormat df = new DecimalFormat("0.00%");
        rateStr = ViewUtils.newBuilder("正确率  ").append(df.format(1.0 * BookGlobals.offset / BookGlobals.limit)).toString();
      }
    }else{
      if (attemptCount != 0) {
        DecimalFormat df = new DecimalFormat("0.00%");
        rateStr = ViewUtils.newBuilder("正确率  ").append(df.format(1.0 * correctCount / attemptCount)).toString();
      }
    }
    rateText.setText(rateStr);

    long minutes;
    long seconds;
    String prefix;
    if (BookGlobals.defaultPage == -100) {
      prefix = ViewUtils.newBuilder("第").append(BookGlobals.level + 1).append("关  剩下").toString();
    } else{
      prefix = "用时";
    }
    if (remainingMillis == 0) {
      prefix = ViewUtils.concatTwo(prefix, "  --");
    } else {
      // seconds keeps the leftover milliseconds, so 65400 ms gives minutes 1 and 5400 ms, shown as
      // 1:05.400.
      minutes = remainingMillis / 60000;
      seconds = remainingMillis % 60000;
      DecimalFormat df2 = new DecimalFormat("00.000");
      prefix = prefix + "  " + minutes + ":" + df2.format(1.0 * seconds / 1000);
    }
    timeText.setText(prefix);
  }

  @Override
  @SuppressLint("ClickableViewAccessibility")
  public void onDataReceived(int reqId, String url, JSONArray json, String domainOfDoc, byte[] imageData) {
    // Handles only responses whose reqId is 123, matching the funcid sent in startGame.
    if (reqId == 123) {
      if (json != null) {
        for (int i = 0; i < json.length(); i++) {
          JSONArray pair = json.optJSONArray(i);
          String front = pair.optString(0, "");
          String back = pair.optString(1, "");
          CardItem ci = new CardItem();
          ci.frontText = front;
          ci.backText = back;
          // Each pair yields two tiles with the same texts, one face up showing the front and one
          // showing the back; a match later compares both texts, so these two tiles pair with each
          // other.
          ci.state = 0;
          ci.faceUp = true;
          cards.add(ci);
          ci = new CardItem();
          ci.frontText = front;
          ci.backText = back;
          ci.state = 0;
          ci.faceUp = false;
          cards.add(ci);
          pairCount++;
        }
      }
      // The shuffle has to come before layout, because the grid is filled in list order.
      Collections.shuffle(cards);
      CardTouchListener touchListener = new CardTouchListener();
      // build grid of 4 columns
      int nCols = 4;
      int margin = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
      LinearLayout currentRow = null;
      for (int i = 0; i < cards.size(); i++) {
        CardItem card = cards.get(i);
        // Opens a new row every fourth tile, so 10 tiles give rows of 4, 4 and 2.
        if (i % nCols == 0) {
          currentRow = new LinearLayout(activity);
          currentRow.setOrientation(LinearLayout.HORIZONTAL);
          currentRow.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
          boardLayout.addView(currentRow);
        }
        // cell layout
        LinearLayout cell = new LinearLayout(activity);
        cell.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
          0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.setMargins(margin, margin, margin, margin);
        lp.gravity = Gravity.CENTER;
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(margin, margin, margin, margin);
        cell.setLayoutParams(lp);
        TextView tv = new TextView(activity);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
          getResources().getDimensionPixelSize(R.dimen.App_size_dp80),
          getResources().getDimensionPixelSize(R.dimen.App_size_dp80));
        tlp.gravity = Gravity.CENTER;
        tv.setGravity(Gravity.CENTER);
        tv.setBackgroundResource(R.drawable.shape_gameitem_default);
        tv.setTextColor(Color.WHITE);
        tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        tv.setLayoutParams(tlp);
        cell.addView(tv);
        currentRow.addView(cell);
        // The tag links the view back to its tile for refreshCell and the touch listener, and
        // cellView links the tile to its view so that the first pick can be redrawn later.
        cell.setTag(card);
        card.cellView = cell;
        cell.setOnTouchListener(touchListener);
        refreshCell(cell);
      }
      // fill last row if needed
      if (currentRow != null) {
        // Pads a short last row with weighted spaces so its cells keep the same width as full
        // rows; with 10 tiles the last row gets 2 spaces.
        int missing = nCols - currentRow.getChildCount();
        for (int j = 0; j < missing; j++) {
          Space s = new Space(activity);
          LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
          sp.setMargins(margin, margin, margin, margin);
          s.setLayoutParams(sp);
          currentRow.addView(s);
        }
      }
      if (popupWindow != null) {
        popupWindow.dismiss();
        popupWindow = null;
      }
    }
  }

  /**
   * Redraws a cell from its tile's state. States 3 and 4 also schedule their own follow-up state,
   * so calling this is enough to move a tile on to the next stage.
   */
  public final void refreshCell(View cell) {
    CardItem ci = (CardItem) cell.getTag();
    LinearLayout cellLayout = (LinearLayout) cell;
    TextView tv = (TextView) cellLayout.getChildAt(0);
    tv.setText(ci.faceUp ? ci.frontText : ci.backText);
    switch (ci.state) {
      case 0:
        tv.setBackgroundResource(R.drawable.shape_gameitem_default);
        break;
      case 1:
        tv.setBackgroundResource(R.drawable.shape_gameitem_press);
        break;
      case 2:
        tv.setBackgroundResource(R.drawable.shape_gameitem_select);
        break;
      case 3:
        // bomb animation
        tv.setText("");
        // The null check keeps repeated refreshes from restarting the animation; six frames at 80
        // ms each run for 480 ms, then the callback moves the tile to state 5.
        if (ci.frameAnimation == null) {
          ci.frameAnimation = new OneShotAnimationDrawable(new OneShotAnimationDrawable.AnimationCallback() {
            @Override
            public void onFinished() {
              ci.frameAnimation = null;
              ci.state = 5;
              refreshCell(cell);
            }
            @Override public void onStart() {}
          });
          for (Drawable d : bombFrames) {
            ci.frameAnimation.addFrame(d, 80);
          }
          ci.frameAnimation.setDuration(80 * bombFrames.size());
          tv.setBackground(ci.frameAnimation);
          ci.frameAnimation.start();
        }
        break;
      case 4:
        tv.setBackgroundResource(R.drawable.shape_gameitem_wrong);
        // After 500 ms the tile goes back to idle, so both tiles of a failed pick can be chosen
        // again.
        if (!ci.wrongPending) {
          ci.wrongPending = true;
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              ci.state = 0;
              ci.wrongPending = false;
              refreshCell(cell);
            }
          }, 500);
        }
        break;
      case 5:
        tv.setText("");
        tv.setBackground(null);
        tv.setBackgroundResource(R.drawable.shape_gameitem_disapear);
        // Clearing the tag and cellView leaves a vanished tile with no link to its view; its touch
        // listener was already removed when the match was scored.
        cell.setTag(null);
        ci.cellView = null;
        break;
    }
  }

  public class CardTouchListener implements View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      CardItem ci = (CardItem) v.getTag();
      LinearLayout cellLayout = (LinearLayout) v;
      TextView tv = (TextView) cellLayout.getChildAt(0);
      int action = event.getAction();
      if (action == MotionEvent.ACTION_DOWN) {
        // Only idle or selected tiles react to a press; exploding, wrong and vanished tiles ignore
        // it.
        if (ci.state == 0 || ci.state == 2) {
          // The timer is created lazily on the first accepted press, so the clock does not run
          // while the player has not started.
          if (timer == null) {
            if (BookGlobals.defaultPage == -100) {
              // Limit in ms is 1000 times selectedUnitId times (pageIndex/100) to the power of
              // level; for example 60, 90 and level 2 give 1000*60*0.81 = 48600 ms.
              int total = (int) (1000 * MainApp.currentBook.selectedUnitId
                * Math.pow(MainApp.currentBook.pageIndex / 100.0, BookGlobals.level));
              timer = new CountDownTimer(total, 77) {
                @Override
                public void onTick(long rem) {
                  if (!activity.isFinishing()) {
                    remainingMillis = rem;
                    // Values outside 1..total are shown as 0, which updateStats renders as a dash.
                    if (remainingMillis <= 0 || remainingMillis > total) {
                      remainingMillis = 0;
                    }
                    updateStats();
                  }
                }
                @Override
                public void onFinish() {
                  remainingMillis = 0;
                  updateStats();
                  finishGame(gameLink.this, true);
                }
              };
            } else {
              // Counts up by running a one-day countdown and taking elapsed = 86400000 - rem;
              // onFinish does nothing.
              timer = new CountDownTimer(86400000L, 77) {
                @Override
                public void onTick(long rem) {
                  if (!activity.isFinishing()) {
                    remainingMillis = 86400000L - rem;
                    if (remainingMillis <= 0 || remainingMillis > 86400000L) {
                      remainingMillis = 0;
                    }
                    updateStats();
                  }
                }
                @Override public void onFinish() {}
              };
            }
            timer.start();
          }
          ci.wrongPending = false;
          ci.state = 1;
          tv.setBackgroundResource(R.drawable.shape_gameitem_press);
        }
        return true;
      }
      if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
        // Only a press that began on this tile through ACTION_DOWN finishes a pick.
        if (ci.state != 1) return false;
        // A cancelled press is not a tap: the tile only returns to the state it had before it.
        if (action == MotionEvent.ACTION_CANCEL) {
          ci.state = selectedCard == ci ? 2 : 0;
          refreshCell(v);
          return true;
        }
        // With nothing picked yet, this tile becomes the first pick.
        if (selectedCard == null) {
          ci.state = 2;
          selectedCard = ci;
          refreshCell(v);
          return true;
        }
        // Tapping the first pick again deselects it.
        if (selectedCard == ci) {
          ci.state = 0;
          selectedCard = null;
          refreshCell(v);
          return true;
        }
        // Two tiles match when both their texts are equal, which holds for the two tiles dealt
        // from one pair.
        if (selectedCard.frontText.equals(ci.frontText)
          && selectedCard.backText.equals(ci.backText)) {
          attemptCount++;
          correctCount++;
          if (BookGlobals.defaultPage == -100) {
            BookGlobals.limit++;
            BookGlobals.offset++;
          }
          // Both tiles start exploding and lose their touch listener, so they can no longer be
          // picked.
          selectedCard.state = 3;
          refreshCell(selectedCard.cellView);
          selectedCard.cellView.setOnTouchListener(null);
          ci.state = 3;
          refreshCell(v);
          v.setOnTouchListener(null);
          selectedCard = null;
          updateStats();
          // Winning calls finishGame with isTimeout false; otherwise the right-answer sound plays.
          if (correctCount >= pairCount) {
            finishGame(gameLink.this, false);
          } else {
            gameLink.this.activity.playRightSound();
          }
          return true;
        } else {
          attemptCount++;
          if (BookGlobals.defaultPage == -100) {
            BookGlobals.limit++;
          }
          // Both tiles go to state 4, which resets them to idle after 500 ms.
          selectedCard.state = 4;
          refreshCell(selectedCard.cellView);
          ci.state = 4;
          refreshCell(v);
          selectedCard = null;
          updateStats();
          activity.playWrongSound();
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Plays a fail or success sound, stops the timer so no more ticks arrive, uploads the cost and
   * rate, and shows the finish dialog. In the -100 mode cost is the level reached; otherwise it is
   * whole seconds used, e.g. 65400 ms becomes 65.
   */
  public static void finishGame(final gameLink gameObj, final boolean isTimeout) {
    if (isTimeout) {
      if (gameObj.activity.failPlayer != null && MainApp.settings.soundEnabled) {
        gameObj.activity.failPlayer.seekTo(0);
        gameObj.activity.failPlayer.start();
      }
    } else {
      gameObj.activity.playSuccessSound();
    }
    if (gameObj.timer != null) {
      gameObj.timer.cancel();
      gameObj.timer = null;
    }
    String cost, rate;
    if (BookGlobals.defaultPage == -100) {
      cost = String.valueOf(BookGlobals.level + 1);
      // Rate is sent as hundredths of a percent, so 3 correct out of 4 becomes 7500.
      rate = (BookGlobals.limit != 0) ? String.valueOf(Math.round(BookGlobals.offset * 10000.0 / BookGlobals.limit)) : "0";
    } else {
      rate = gameObj.attemptCount == 0 ? "0" : String.valueOf(Math.round(gameObj.correctCount * 10000.0 / gameObj.attemptCount));
      cost = gameObj.remainingMillis == 0 ? "0" : String.valueOf(Math.round(gameObj.remainingMillis / 1000.0));
    }
    WordUploadTask uploadTask = new WordUploadTask(gameObj.activity);
    uploadTask.finishGame(String.valueOf(124),
      BookGlobals.selectedType, cost, rate,
      String.valueOf(MainApp.currentBook.sortMode));
    String msg;
    int action;
    if (BookGlobals.defaultPage == -100) {
      // The dialog action is -1 after a timeout and 1 after a win; otherwise it is 1 while a later
      // entry exists in BookGlobals.volumes and 0 on the last.
      action = isTimeout ? -1 : 1;
      msg = ViewUtils.newBuilder("您一共连过了").append(BookGlobals.level + 1).append("关!").toString();
    } else {
      action = (BookGlobals.defaultPage < BookGlobals.volumes.size() - 1) ? 1 : 0;
      msg = gameObj.timeText.getText().toString();
    }
    new GameFinishDialog(gameObj.activity, msg, gameObj.rateText.getText().toString(), action, new GameLinkFinishListener(gameObj)).show();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Cancelling the timer here stops ticks from calling updateStats or finishGame after the views
    // are gone.
    released = true;
    if (popupWindow != null) {
      popupWindow.dismiss();
      popupWindow = null;
    }
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
    System.gc();
  }
}
