/*
 * Runs a crossword-style letter game. startNewRound resets the board, shows a waiting popup and
 * sends request 125. onDataReceived reads the words, hints and crossing positions, marks the
 * letter cells of a fixed grid through fillCell, then layoutGrid reveals some of them and turns
 * the rest into blanks with matching draggable tiles. DragTouchListener moves tiles between the
 * tile bank, the drag layer and the grid, scores each drop and calls finishRound once every blank
 * holds a letter. CellTag objects link each grid cell, bank tile and floating copy through
 * pairView, while the timer, counters and BookGlobals fields are shared by all of these steps.
 */
package com.nordetor.mjxgnyyqsb.columns.games;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;

import app.feature.BookSelectDialog;
import app.consent.ImagePreviewFragment;
import app.consent.ResourceTables;
import app.consent.WordUploadTask;
import book.model.BookGlobals;
import book.model.Bookmark;
import game.dialog.GameFinishDialog;
import game.dialog.GameTipsDialog;
import app.res.styleable.ApiUtil;
import app.util.ViewUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;

public class gameCross extends ImagePreviewFragment {

    /**
     * Side in pixels of every grid cell, bank tile and floating copy, computed once in
     * onViewCreated.
     */
    public int cellSize;
    /**
     * Layer that holds the floating tile copies; its measured size bounds every drag in
     * ACTION_MOVE.
     */
    public RelativeLayout dragLayout;
    /**
     * Bank of answer tiles, rebuilt by layoutGrid in rows of colsPerRow tiles and emptied by
     * startNewRound.
     */
    public LinearLayout answerLayout;

    /**
     * Per-view state attached with setTag. state is 0 before layoutGrid runs, -1 for a revealed
     * grid letter, 1 for an empty blank, 2 just after a drop, 3 for a right and 4 for a wrong
     * letter, and 6 for bank tiles and floating copies. pairView links a grid cell to the floating
     * copy dropped into it, a bank tile to its floating copy, and a floating copy back to its bank
     * tile.
     */
    public static class CellTag {
        public String letter = "";
        public int state = 0;
        public TextView pairView = null;

        public CellTag() {}
    }

    /**
     * Grid cells that carry a letter this round, in shuffled order after layoutGrid; hit tests,
     * retry and scoring all walk this list.
     */
    public ArrayList<TextView> itemCells = null;
    /**
     * Bank tiles, one per blank, that ACTION_DOWN tests first to find which tile a touch lands on.
     */
    public ArrayList<TextView> answerCells = null;

    public LinearLayout gameLayout = null;
    public TextView timesText = null;
    public TextView rateText = null;
    /**
     * Created on the first tile pick of a round, not at round start; onPause, retry, startNewRound
     * and finishRound cancel it and set it to null.
     */
    public CountDownTimer timer = null;
    /**
     * In level mode this holds the time left on the countdown, otherwise the time used so far.
     * UNSET makes refreshStats show a placeholder, and a nonzero value lets the next timer resume
     * where the cancelled one stopped.
     */
    public long elapsedMillis = UNSET;
    /**
     * attemptCount only grows, by one per drop; correctCount is recounted from the grid after
     * every drop, so it can also fall.
     */
    public int attemptCount, correctCount;
    /**
     * BookGlobals.offset at round start; level mode sets offset to this plus the round's right
     * cells, so totals from earlier levels carry forward.
     */
    public int startScore;
    /**
     * Zero, used as the no-reading value of elapsedMillis, the reset value of the counters and the
     * empty value of BookGlobals.limit in refreshStats.
     */
    public static final int UNSET = 0;
    /**
     * word1 to word3 run along a grid row and word4 to word6 down a column; an empty string marks
     * a word the reply did not include.
     */
    public String word1, word2, word3, word4, word5, word6, hint1, hint2, hint3, hint4, hint5, hint6;

    /**
     * Number of blanks, and so of bank tiles; the round ends when that many grid cells hold a
     * dropped letter.
     */
    public int slotCount;
    /**
     * Floating copy under the finger, or null when no drag is active; MOVE, UP and CANCEL return
     * early without it.
     */
    public TextView draggingView;
    /**
     * Size of dragLayout, read after layout by the runnable posted in onViewCreated and used to
     * clamp drags.
     */
    public int gridWidth;
    public int gridHeight;
    /**
     * Raw screen position at the last DOWN or MOVE event; each MOVE shifts the dragged view by the
     * change since then.
     */
    public float touchDownX;
    public float touchDownY;
    /**
     * Fixed letter grid: each child is a row LinearLayout, and each row's children are cell
     * layouts holding a TextView at index 0.
     */
    public LinearLayout crossItemLayout;

    /**
     * Dismisses the waiting popup and stops the timer while the fragment is paused; elapsedMillis
     * is kept, so the next tile pick builds a timer that resumes from it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        if (timer != null) {
            timer.cancel(); timer = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "GameCross";
        return inflater.inflate(R.layout.fragment_gamecross, container, false);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitleText("\u5355\u8bcd\u6e38\u620f", "\u5355\u8bcd\u7eb5\u6a2a");

        gameLayout = rootView.findViewById(R.id.llGameCross);
        timesText = rootView.findViewById(R.id.tvTimes);
        rateText = rootView.findViewById(R.id.tvRate);

        dragLayout = rootView.findViewById(R.id.rlDrag);
        answerLayout = rootView.findViewById(R.id.llAnswer);
        crossItemLayout = rootView.findViewById(R.id.llCrossItem);

        Button button = rootView.findViewById(R.id.btTips);
        button.setOnClickListener(new ShowResultListener());

        button = rootView.findViewById(R.id.btRetry);
        button.setOnClickListener(new RetryListener());

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.playClickSound();
                activity.navController.navigate(R.id.id_gameunit, null, null);
            }
        });

        dragLayout.setOnTouchListener(new DragTouchListener());
        // Width and height are zero before the first layout pass, so they are read in a posted
        // runnable that runs after layout.
        dragLayout.post(new Runnable() {
            @Override
            public void run() {
                gridHeight = dragLayout.getHeight();
                gridWidth = dragLayout.getWidth();
            }
        });

        // Splits MainApp.readCount less 50 dp into colsPerRow equal cells with integer division,
        // e.g. 1080 px less 150 px (50 dp at density 3) gives 930 / 12 = 77 px.
        cellSize = (MainApp.readCount - ApiUtil.dpToPx(activity, 50.0F)) / colsPerRow;
        startNewRound();
    }

    /**
     * Clears the previous round, shows a waiting popup and sends the puzzle request. The board
     * itself is built later in onDataReceived, which also dismisses the popup.
     */
    public final void startNewRound() {
        if (popupWindow != null) {
            popupWindow.dismiss(); popupWindow = null;
        }
        if (timer != null) {
            timer.cancel(); timer = null;
        }
        // Clearing the words lets ShowResultListener leave out rows that the next reply does not
        // fill.
        word1 = hint1 = word2 = hint2 = word3 = hint3 = word4 = hint4 = word5 = hint5 = word6 = hint6 = "";
        timer = null;

        // Grid cells are reused from the inflated layout, so the letters and backgrounds of the
        // last round are wiped here.
        if (itemCells != null) {
            for (int i = 0; i < itemCells.size(); i++) {
                TextView itemCell = itemCells.get(i);
                if (itemCell != null) {
                    itemCell.setBackground(null);
                    itemCell.setText("");
                }
            }
        }
        if (answerCells != null) {
            answerCells.clear();
        }
        answerLayout.removeAllViews();

        // -2 is WRAP_CONTENT for both sides; a focusable popup takes input focus while it is
        // shown.
        popupWindow = new PopupWindow();
        popupWindow.setHeight(-2);
        popupWindow.setWidth(-2);
        popupWindow.setFocusable(true);

        View popupWaitView = View.inflate(requireContext(), R.layout.popwindow_waiting, null);
        popupWindow.setContentView(popupWaitView);
        popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        // funcid 125 is the code onDataReceived matches. The level goes in as index and type is
        // -1, and the keys bookid and unitid are handed to ViewUtils.putIntAndPair with the
        // current book index and selectedType.
        WordUploadTask task = new WordUploadTask(activity);
        String funCode = String.valueOf(125);
        String sType = BookGlobals.selectedType;
        String sIndex = String.valueOf(BookGlobals.level);
        HashMap<String, String> bodyParams = ViewUtils.newMap("funcid", funCode);
        ViewUtils.putIntAndPair(MainApp.currentBook.curBookIndex, bodyParams, "bookid", "unitid", sType);
        bodyParams.put("index", sIndex);
        bodyParams.put("type", "-1");
        task.addCommonParams(bodyParams);

        task.requestMode = 1;
        task.requestUrl = "https://service.example/v3/game/gamecross";

        // Runs on the task's thread pool, so this method returns at once and the board stays empty
        // until the 125 reply is handled.
        task.executeOnExecutor(WordUploadTask.THREAD_POOL);

        // Each round gets a random background from ResourceTables.iconResIds.
        Random random = new Random();
        int nextInt = random.nextInt(ResourceTables.iconResIds.length);

        gameLayout.setBackgroundResource(ResourceTables.iconResIds[nextInt]);
        // Zeroed so the first pick of the new round starts its timer from the full length.
        elapsedMillis = UNSET;
        attemptCount = correctCount = UNSET;

        // Baseline for level mode, where offset becomes startScore plus correctCount after each
        // drop.
        startScore = BookGlobals.offset;
        refreshStats();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onDataReceived(int funCode, String errCode, JSONArray jsnArr, String response, byte[] byteData) {
        int layoutType;
        if (funCode == 125) {
            // Indices 2 to 30 are fixed slots of the reply; absent entries fall back to -1, empty
            // strings or 0.
            layoutType = jsnArr.optInt(2, -1);
            word1 = jsnArr.optString(3, "");
            hint1 = jsnArr.optString(4, "");
            // n1 to n12 are 1-based letter positions where two words cross, and each case below
            // reads them in its own way; in case 0, for instance, n1 is word1's letter under word4
            // and n7 is word4's letter on word1's row.
            int n1 = jsnArr.optInt(5, 0);
            int n2 = jsnArr.optInt(6, 0);
            int n3 = jsnArr.optInt(7, 0);
            word2 = jsnArr.optString(8, "");
            hint2 = jsnArr.optString(9, "");
            int n4 = jsnArr.optInt(10, 0);
            int n5 = jsnArr.optInt(11, 0);
            word3 = jsnArr.optString(13, "");
            hint3 = jsnArr.optString(14, "");
            int n6 = jsnArr.optInt(15, 0);
            word4 = jsnArr.optString(18, "");
            hint4 = jsnArr.optString(19, "");
            int n7 = jsnArr.optInt(20, 0);
            int n8 = jsnArr.optInt(21, 0);
            int n9 = jsnArr.optInt(22, 0);
            word5 = jsnArr.optString(23, "");
            hint5 = jsnArr.optString(24, "");
            int n10 = jsnArr.optInt(25, 0);
            int n11 = jsnArr.optInt(26, 0);
            word6 = jsnArr.optString(28, "");
            hint6 = jsnArr.optString(29, "");
            int n12 = jsnArr.optInt(30, 0);

            // The grid size comes from the inflated layout: the number of rows is
            // crossItemLayout's child count and the number of columns is the first row's child
            // count.
            int rowsPerColumn = crossItemLayout.getChildCount();
            LinearLayout firstColumn = (LinearLayout) crossItemLayout.getChildAt(0);
            int columnsPerRow = firstColumn.getChildCount();

            int fillCol, fillRow, word1Len, word2Len, word3Len, word4Len, word5Len, word6Len;
            // Fresh lists for each reply; fillCell appends to itemCells, so the list must exist
            // before the switch runs.
            itemCells = new ArrayList<>();
            answerCells = new ArrayList<>();

            // Each layout type places the words on the grid, centred; rows carry the vertical words, columns the horizontal ones
            switch (layoutType) {
                // One cross: word1 across on word4's n7-th row, word4 down word1's n1-th column.
                // Example: CAT and BAT meet at A, so n1 = 2 and n7 = 2; on a 10 by 12 grid fillRow
                // = (10 - 3) / 2 = 3 and fillCol = (12 - 3) / 2 = 4, so CAT fills row 4, columns 4
                // to 6, and BAT runs down column 5 from row 3.
                case 0: {
                    word1Len = word1.length();
                    word4Len = word4.length();

                    // Integer division centres the block and leaves an odd spare row or column
                    // after it, e.g. (10 - 3) / 2 = 3 puts four free rows below and three above.
                    fillRow = (rowsPerColumn - word4Len) / 2;
                    fillCol = (columnsPerRow - word1Len) / 2;
                    for (int row = 0; row < word4Len; row++) {
                        for (int col = 0; col < word1Len; col++) {
                            String chString = "";

                            // word1 is tested first, so the crossing cell is filled once, with
                            // word1's letter, and is not added to itemCells twice; each case keeps
                            // this if/else-if order.
                            if (row + 1 == n7) {
                                chString = word1.substring(col, col + 1);
                            } else if (col + 1 == n1) {
                                chString = word4.substring(row, row + 1);
                            }

                            if (!chString.equals("")) {
                                // getChildAt returns null for an index past the last child, and
                                // fillCell then skips that column.
                                LinearLayout rowLayout = (LinearLayout) crossItemLayout.getChildAt(row + fillRow);
                                fillCell((LinearLayout) rowLayout.getChildAt(col + fillCol), chString);
                            }
                        }
                    }
                    break;
                }
                // word1 across, with word4 and word5 hanging from its n1-th and n2-th letters.
                // word1 sits on row rowMax (1-based), the larger of n7 and n10, so the vertical
                // word whose crossing letter comes later starts at row 0. Example: word4 of 4
                // letters with n7 = 3 and word5 of 5 letters with n10 = 1 give rowMax 3 and height
                // 3 + max(1, 4) = 7, with word4 in rows 0 to 3 and word5 in rows 2 to 6.
                case 1: {
                    word1Len = word1.length();
                    word4Len = word4.length();
                    word5Len = word5.length();

                    int rowMax = Math.max(n7, n10);
                    int height = rowMax + Math.max(word4Len - n7, word5Len - n10);

                    fillRow = (rowsPerColumn - height) / 2;
                    fillCol = (columnsPerRow - word1Len) / 2;
                    for (int row = 0; row < height; row++) {
                        for (int col = 0; col < word1Len; col++) {
                            String chString = "";

                            if (row + 1 == rowMax) {
                                chString = word1.substring(col, col + 1);
                            } else if (col + 1 == n1 && row >= (rowMax - n7) && row < ((rowMax - n7) + word4Len)) {
                                // row - rowMax + n7 maps a grid row back to a letter of word4; at
                                // row rowMax - 1 it gives n7 - 1, the crossing letter.
                                chString = word4.substring(row - rowMax + n7, row - rowMax + n7 + 1);
                            } else if (col + 1 == n2 && row >= (rowMax - n10) && row < ((rowMax - n10) + word5Len)) {
                                chString = word5.substring(row - rowMax + n10, row - rowMax + n10 + 1);
                            }

                            if (!chString.equals("")) {
                                LinearLayout rowLayout = (LinearLayout) crossItemLayout.getChildAt(row + fillRow);
                                fillCell((LinearLayout) rowLayout.getChildAt(col + fillCol), chString);
                            }
                        }
                    }
                    break;
                }
                // Mirror of case 1: word4 runs down column colMax and is crossed by word1 on its
                // n7-th row and word2 on its n8-th. Each horizontal word starts at colMax minus
                // its crossing position so that letter lands on word4's column, and width adds the
                // longest part to the right.
                case 2: {
                    word1Len = word1.length();
                    word2Len = word2.length();
                    word4Len = word4.length();

                    int colMax = Math.max(n1, n4);
                    int width = colMax + Math.max(word1Len - n1, word2Len - n4);

                    fillRow = (rowsPerColumn - word4Len) / 2;
                    fillCol = (columnsPerRow - width) / 2;
                    for (int row = 0; row < word4Len; row++) {
                        for (int col = 0; col < width; col++) {
                            String chString = "";

                            if (row + 1 == n7 && col >= (colMax - n1) && col < ((colMax - n1) + word1Len)) {
                                chString = word1.substring(col - colMax + n1, col - colMax + n1 + 1);
                            } else if (row + 1 == n8 && col >= (colMax - n4) && col < ((colMax - n4) + word2Len)) {
                                chString = word2.substring(col - colMax + n4, col - colMax + n4 + 1);
                            } else if (col + 1 == colMax) {
                                chString = word4.substring(row, row + 1);
                            }

                            if (!chString.equals("")) {
                                LinearLayout rowLayout = (LinearLayout) crossItemLayout.getChildAt(row + fillRow);
                                fillCell((LinearLayout) rowLayout.getChildAt(col + fillCol), chString);
                            }
                        }
                    }
                    break;
                }
                // Two words across and two down forming a closed frame. word1 lies on row rowMax
                // and word2 n8 - n7 rows lower; word4 lies on column colMax and word5 n2 - n1
                // columns to its right, and height and width add the longest tails past the second
                // row and column. Example: n7 = 1, n8 = 4 and n10 = 1 give rowMax 1 and secondRow
                // 1 + 3 = 4.
                case 3: {
                    word1Len = word1.length();
                    word2Len = word2.length();
                    word4Len = word4.length();
                    word5Len = word5.length();

                    int colMax = Math.max(n1, n4);
                    int rowMax = Math.max(n7, n10);
                    int colTail = Math.max(word1Len - n2, word2Len - n5);
                    int rowTail = Math.max(word4Len - n8, word5Len - n11);

                    int secondRow = rowMax + (n8 - n7);
                    int height = rowTail + secondRow;
                    int secondCol = colMax + (n2 - n1);
                    int width = colTail + secondCol;

                    fillRow = (rowsPerColumn - height) / 2;
                    fillCol = (columnsPerRow - width) / 2;
                    for (int row = 0; row < height; row++) {
                        for (int col = 0; col < width; col++) {
                            String chString = "";

                            if (row + 1 == rowMax && col >= (colMax - n1) && col < ((colMax - n1) + word1Len)) {
                                chString = word1.substring(col - colMax + n1, col - colMax + n1 + 1);
                            } else if (row + 1 == secondRow && col >= (colMax - n4) && col < ((colMax - n4) + word2Len)) {
                                chString = word2.substring(col - colMax + n4, col - colMax + n4 + 1);
                            } else if (col + 1 == colMax && row >= (rowMax - n7) && row < ((rowMax - n7) + word4Len)) {
                                chString = word4.substring(row - rowMax + n7, row - rowMax + n7 + 1);
                            } else if (col + 1 == secondCol && row >= (rowMax - n10) && row < ((rowMax - n10) + word5Len)) {
                                chString = word5.substring(row - rowMax + n10, row - rowMax + n10 + 1);
                            }

                            if (!chString.equals("")) {
                                LinearLayout rowLayout = (LinearLayout) crossItemLayout.getChildAt(row + fillRow);
                                fillCell((LinearLayout) rowLayout.getChildAt(col + fillCol), chString);
                            }
                        }
                    }
                    break;
                }
                // word2 lies on row rowMax, the larger of n8 and n10, with word1 n8 - n7 rows
                // above it. word4 runs down column colMax and word5 n5 - n4 columns to its right,
                // both placed by where they cross word2, and width is colMax plus the letters of
                // word2 after its n4-th.
                case 4: {
                    word1Len = word1.length();
                    word2Len = word2.length();
                    word4Len = word4.length();
                    word5Len = word5.length();

                    int colMax = Math.max(n1, n4);
                    int rowMax = Math.max(n8, n10);
                    int rowGap = n8 - n7;
                    int colGap = n5 - n4;
                    int height = rowMax + Math.max(word4Len - n8, word5Len - n10);
                    int width = colMax + (word2Len - n4);

                    fillRow = (rowsPerColumn - height) / 2;
                    fillCol = (columnsPerRow - width) / 2;
                    for (int row = 0; row < height; row++) {
                        for (int col = 0; col < width; col++) {
                            String chString = "";

                            if (row + 1 == rowMax - rowGap && col >= (colMax - n1) && col < ((colMax - n1) + word1Len)) {
                                chString = word1.substring(col - colMax + n1, col - colMax + n1 + 1);
                            } else if (row + 1 == rowMax && col >= (colMax - n4) && col < ((colMax - n4) + word2Len)) {
                                chString = word2.substring(col - colMax + n4, col - colMax + n4 + 1);
                            } else if (col + 1 == colMax && row >= (rowMax - n8) && row < ((rowMax - n8) + word4Len)) {
                                chString = word4.substring(row - rowMax + n8, row - rowMax + n8 + 1);
                            } else if (col + 1 == colMax + colGap && row >= (rowMax - n10) && row < ((rowMax - n10) + word5Len)) {
                                chString = word5.substring(row - rowMax + n10, row - rowMax + n10 + 1);
                            }

                            if (!chString.equals("")) {
                                LinearLayout rowLayout = (LinearLayout) crossItemLayout.getChildAt(row + fillRow);
                                fillCell((LinearLayout) rowLayout.getChildAt(col + fillCol), chString);
                            }
                        }
                    }
                    break;
                }
                // word2 starts at column 0 on row rowMax, with word4 and word5 running down its
                // n4-th and n5-th columns. word1 lies n11 - n10 rows above, shifted so its n1-th
                // letter sits on word5's column n5.
                case 5: {
                    word1Len = word1.length();
                    word2Len = word2.length();
                    word4Len = word4.length();
                    word5Len = word5.length();

                    int rowMax = Math.max(n7, n11);
                    int rowGap = n11 - n10;
                    int colTail = Math.max(word1Len - n1, word2Len - n5);
                    int height = rowMax + Math.max(word4Len - n7, word5Len - n11);
                    int width = colTail + n5;

                    fillRow = (rowsPerColumn - height) / 2;
                    fillCol = (columnsPerRow - width) / 2;
                    for (int row = 0; row < height; row++) {
                        for (int col = 0; col < width; col++) {
                            String chString = "";

                            if (row + 1 == rowMax - rowGap && col >= (n5 - n1) && col < ((n5 - n1) + word1Len)) {
                                chString = word1.substring(col - n5 + n1, col - n5 + n1 + 1);
                            } else if (row + 1 == rowMax && col < word2Len) {
                                chString = word2.substring(col, col + 1);
                            } else if (col + 1 == n4 && row >= (rowMax - n7) && row < ((rowMax - n7) + word4Len)) {
                                chString = word4.substring(row - rowMax + n7, row - rowMax + n7 + 1);
                            } else if (col + 1 == n5 && row >= (rowMax - n11) && row < ((rowMax - n11) + word5Len)) {
                                chString = word5.substring(row - rowMax + n11, row - rowMax + n11 + 1);
                            }

                            if (!chString.equals("")) {
                                LinearLayout rowLayout = (LinearLayout) crossItemLayout.getChildAt(row + fillRow);
                                fillCell((LinearLayout) rowLayout.getChildAt(col + fillCol), chString);
                            }
                        }
                    }
                    break;
                }
                // word1 lies on row rowMax with word2 n8 - n7 rows below it; word4 runs down
                // column colMax and word5 n2 - n1 columns to its right. Width is taken from
                // word1's right end only.
                case 6: {
                    word1Len = word1.length();
                    word2Len = word2.length();
                    word4Len = word4.length();
                    word5Len = word5.length();

                    int colMax = Math.max(n1, n4);
                    int rowMax = Math.max(n7, n10);
                    int rowGap = n8 - n7;
                    int colGap = n2 - n1;
                    int height = rowMax + Math.max(word4Len - n7, word5Len - n10);
                    int width = colMax + (word1Len - n1);

                    fillRow = (rowsPerColumn - height) / 2;
                    fillCol = (columnsPerRow - width) / 2;
                    for (int row = 0; row < height; row++) {
                        for (int col = 0; col < width; col++) {
                            String chString = "";

                            if (row + 1 == rowMax && col >= (colMax - n1) && col < ((colMax - n1) + word1Len)) {
                                chString = word1.substring(col - colMax + n1, col - colMax + n1 + 1);
                            } else if (row + 1 == rowMax + rowGap && col >= (colMax - n4) && col < ((colMax - n4) + word2Len)) {
                                chString = word2.substring(col - colMax + n4, col - colMax + n4 + 1);
                            } else if (col + 1 == colMax && row >= (rowMax - n7) && row < ((rowMax - n7) + word4Len)) {
                                chString = word4.substring(row - rowMax + n7, row - rowMax + n7 + 1);
                            } else if (col + 1 == colMax + colGap && row >= (rowMax - n10) && row < ((rowMax - n10) + word5Len)) {
                                chString = word5.substring(row - rowMax + n10, row - rowMax + n10 + 1);
                            }

                            if (!chString.equals("")) {
                                LinearLayout rowLayout = (LinearLayout) crossItemLayout.getChildAt(row + fillRow);
                                fillCell((LinearLayout) rowLayout.getChildAt(col + fillCol), chString);
                            }
                        }
                    }
                    break;
                }
                // word1 starts at column 0 on row rowMax, with word4 and word5 running down its
                // n1-th and n2-th columns. word2 lies n11 - n10 rows lower, shifted so its n4-th
                // letter sits on word5's column.
                case 7: {
                    word1Len = word1.length();
                    word2Len = word2.length();
                    word4Len = word4.length();
                    word5Len = word5.length();

                    int rowMax = Math.max(n7, n10);
                    int rowGap = n11 - n10;
                    int colTail = Math.max(word1Len - n2, word2Len - n4);
                    int height = rowMax + Math.max(word4Len - n7, word5Len - n10);
                    int width = colTail + n2;

                    fillRow = (rowsPerColumn - height) / 2;
                    fillCol = (columnsPerRow - width) / 2;
                    for (int row = 0; row < height; row++) {
                        for (int col = 0; col < width; col++) {
                            String chString = "";

                            if (row + 1 == rowMax && col < word1Len) {
                                chString = word1.substring(col, col + 1);
                            } else if (row + 1 == rowMax + rowGap && col >= (n2 - n4) && col < ((n2 - n4) + word2Len)) {
                                chString = word2.substring(col - n2 + n4, col - n2 + n4 + 1);
                            } else if (col + 1 == n1 && row >= (rowMax - n7) && row < ((rowMax - n7) + word4Len)) {
                                chString = word4.substring(row - rowMax + n7, row - rowMax + n7 + 1);
                            } else if (col + 1 == n2 && row >= (rowMax - n10) && row < ((rowMax - n10) + word5Len)) {
                                chString = word5.substring(row - rowMax + n10, row - rowMax + n10 + 1);
                            }

                            if (!chString.equals("")) {
                                LinearLayout rowLayout = (LinearLayout) crossItemLayout.getChildAt(row + fillRow);
                                fillCell((LinearLayout) rowLayout.getChildAt(col + fillCol), chString);
                            }
                        }
                    }
                    break;
                }
                // word5 runs down column colMax with word4 n2 - n1 columns to its left. word1 and
                // word2 lie on rows rowMax and rowMax + n11 - n10, placed so their n2-th and n4-th
                // letters sit on word5's column, and height comes from word5's lower end only.
                case 8: {
                    word1Len = word1.length();
                    word2Len = word2.length();
                    word4Len = word4.length();
                    word5Len = word5.length();

                    int colMax = Math.max(n2, n4);
                    int rowMax = Math.max(n7, n10);
                    int colGap = n2 - n1;
                    int rowGap = n11 - n10;
                    int colTail = Math.max(word1Len - n2, word2Len - n4);
                    int height = word5Len - n10 + rowMax;
                    int width = colTail + colMax;

                    fillRow = (rowsPerColumn - height) / 2;
                    fillCol = (columnsPerRow - width) / 2;
                    for (int row = 0; row < height; row++) {
                        for (int col = 0; col < width; col++) {
                            String chString = "";

                            if (row + 1 == rowMax && col >= (colMax - n2) && col < ((colMax - n2) + word1Len)) {
                                chString = word1.substring(col - colMax + n2, col - colMax + n2 + 1);
                            } else if (row + 1 == rowMax + rowGap && col >= (colMax - n4) && col < ((colMax - n4) + word2Len)) {
                                chString = word2.substring(col - colMax + n4, col - colMax + n4 + 1);
                            } else if (col + 1 == colMax - colGap && row >= (rowMax - n7) && row < ((rowMax - n7) + word4Len)) {
                                chString = word4.substring(row - rowMax + n7, row - rowMax + n7 + 1);
                            } else if (col + 1 == colMax && row >= (rowMax - n10) && row < ((rowMax - n10) + word5Len)) {
                                chString = word5.substring(row - rowMax + n10, row - rowMax + n10 + 1);
                            }

                            if (!chString.equals("")) {
                                LinearLayout rowLayout = (LinearLayout) crossItemLayout.getChildAt(row + fillRow);
                                fillCell((LinearLayout) rowLayout.getChildAt(col + fillCol), chString);
                            }
                        }
                    }
                    break;
                }
                // word5 starts at row 0 on column colMax, and word1 and word2 lie on its n10-th
                // and n11-th rows with their n1-th and n5-th letters on that column. word4 runs
                // down the column of word2's n4-th letter, n5 - n4 columns to the left, with its
                // n7-th letter on word2's row.
                case 9: {
                    word1Len = word1.length();
                    word2Len = word2.length();
                    word4Len = word4.length();
                    word5Len = word5.length();

                    int colMax = Math.max(n1, n5);
                    int colGap = n5 - n4;
                    int colTail = Math.max(word1Len - n1, word2Len - n5);
                    int height = Math.max(word4Len - n7, word5Len - n11) + n11;
                    int width = colTail + colMax;

                    fillRow = (rowsPerColumn - height) / 2;
                    fillCol = (columnsPerRow - width) / 2;
                    for (int row = 0; row < height; row++) {
                        for (int col = 0; col < width; col++) {
                            String chString = "";

                            if (row + 1 == n10 && col >= (colMax - n1) && col < ((colMax - n1) + word1Len)) {
                                chString = word1.substring(col - colMax + n1, col - colMax + n1 + 1);
                            } else if (row + 1 == n11 && col >= (colMax - n5) && col < ((colMax - n5) + word2Len)) {
                                chString = word2.substring(col - colMax + n5, col - colMax + n5 + 1);
                            } else if (col + 1 == colMax - colGap && row >= (n11 - n7) && row < ((n11 - n7) + word4Len)) {
                                chString = word4.substring(row - n11 + n7, row - n11 + n7 + 1);
                            } else if (col + 1 == colMax && row < word5Len) {
                                chString = word5.substring(row, row + 1);
                            }

                            if (!chString.equals("")) {
                                LinearLayout rowLayout = (LinearLayout) crossItemLayout.getChildAt(row + fillRow);
                                fillCell((LinearLayout) rowLayout.getChildAt(col + fillCol), chString);
                            }
                        }
                    }
                    break;
                }
                // Same placement as case 6, except that height comes from word4's lower end and
                // width from the longer right tail of word1 or word2.
                case 10: {
                    word1Len = word1.length();
                    word2Len = word2.length();
                    word4Len = word4.length();
                    word5Len = word5.length();

                    int colMax = Math.max(n1, n4);
                    int rowMax = Math.max(n7, n10);
                    int colGap = n2 - n1;
                    int rowGap = n8 - n7;
                    int colTail = Math.max(word1Len - n1, word2Len - n4);
                    int height = word4Len - n7 + rowMax;
                    int width = colTail + colMax;

                    fillRow = (rowsPerColumn - height) / 2;
                    fillCol = (columnsPerRow - width) / 2;
                    for (int row = 0; row < height; row++) {
                        for (int col = 0; col < width; col++) {
                            String chString = "";

                            if (row + 1 == rowMax && col >= (colMax - n1) && col < ((colMax - n1) + word1Len)) {
                                chString = word1.substring(col - colMax + n1, col - colMax + n1 + 1);
                            } else if (row + 1 == rowMax + rowGap && col >= (colMax - n4) && col < ((colMax - n4) + word2Len)) {
                                chString = word2.substring(col - colMax + n4, col - colMax + n4 + 1);
                            } else if (col + 1 == colMax && row >= (rowMax - n7) && row < ((rowMax - n7) + word4Len)) {
                                chString = word4.substring(row - rowMax + n7, row - rowMax + n7 + 1);
                            } else if (col + 1 == colMax + colGap && row >= (rowMax - n10) && row < ((rowMax - n10) + word5Len)) {
                                chString = word5.substring(row - rowMax + n10, row - rowMax + n10 + 1);
                            }

                            if (!chString.equals("")) {
                                LinearLayout rowLayout = (LinearLayout) crossItemLayout.getChildAt(row + fillRow);
                                fillCell((LinearLayout) rowLayout.getChildAt(col + fillCol), chString);
                            }
                        }
                    }
                    break;
                }
                // word4 starts at row 0 on column colMax, and word1 and word2 lie on its n7-th and
                // n8-th rows. word5 runs down the column of word2's n5-th letter, with its n10-th
                // letter on word2's row.
                case 11: {
                    word1Len = word1.length();
                    word2Len = word2.length();
                    word4Len = word4.length();
                    word5Len = word5.length();

                    int colMax = Math.max(n1, n4);
                    int colTail = Math.max(word1Len - n1, word2Len - n4);
                    int colGap = n5 - n4;
                    int height = Math.max(word4Len - n8, word5Len - n10) + n8;
                    int width = colTail + colMax;

                    fillRow = (rowsPerColumn - height) / 2;
                    fillCol = (columnsPerRow - width) / 2;
                    for (int row = 0; row < height; row++) {
                        for (int col = 0; col < width; col++) {
                            String chString = "";

                            if (row + 1 == n7 && col >= (colMax - n1) && col < ((colMax - n1) + word1Len)) {
                                chString = word1.substring(col - colMax + n1, col - colMax + n1 + 1);
                            } else if (row + 1 == n8 && col >= (colMax - n4) && col < ((colMax - n4) + word2Len)) {
                                chString = word2.substring(col - colMax + n4, col - colMax + n4 + 1);
                            } else if (col + 1 == colMax && row < word4Len) {
                                chString = word4.substring(row, row + 1);
                            } else if (col + 1 == colMax + colGap && row >= (n8 - n10) && row < ((n8 - n10) + word5Len)) {
                                chString = word5.substring(row - n8 + n10, row - n8 + n10 + 1);
                            }

                            if (!chString.equals("")) {
                                LinearLayout rowLayout = (LinearLayout) crossItemLayout.getChildAt(row + fillRow);
                                fillCell((LinearLayout) rowLayout.getChildAt(col + fillCol), chString);
                            }
                        }
                    }
                    break;
                }
                // Like case 1 with a third vertical word: word6 runs down word1's n3-th column
                // with its n12-th letter on word1's row.
                case 12: {
                    word1Len = word1.length();
                    word4Len = word4.length();
                    word5Len = word5.length();
                    word6Len = word6.length();

                    int rowMax = Math.max(Math.max(n7, n10), n12);
                    int height = Math.max(Math.max(word4Len - n7, word5Len - n10), word6Len - n12) + rowMax;

                    fillRow = (rowsPerColumn - height) / 2;
                    fillCol = (columnsPerRow - word1Len) / 2;
                    for (int row = 0; row < height; row++) {
                        for (int col = 0; col < word1Len; col++) {
                            String s = "";
                            if (row + 1 == rowMax && col < word1Len) {
                                s = word1.substring(col, col + 1);
                            } else if (col + 1 == n1 && row >= (rowMax - n7) && row < ((rowMax - n7) + word4Len)) {
                                s = word4.substring(row - rowMax + n7, row - rowMax + n7 + 1);
                            } else if (col + 1 == n2 && row >= (rowMax - n10) && row < ((rowMax - n10) + word5Len)) {
                                s = word5.substring(row - rowMax + n10, row - rowMax + n10 + 1);
                            } else if (col + 1 == n3 && row >= (rowMax - n12) && row < ((rowMax - n12) + word6Len)) {
                                s = word6.substring(row - rowMax + n12, row - rowMax + n12 + 1);
                            }
                            if (!s.equals("")) {
                                LinearLayout layout = (LinearLayout) crossItemLayout.getChildAt(row + fillRow);
                                fillCell((LinearLayout) layout.getChildAt(col + fillCol), s);
                            }
                        }
                    }
                    break;
                }
                // Like case 2 with a third horizontal word: word3 lies on word4's n9-th row with
                // its n6-th letter on word4's column.
                case 13: {
                    word1Len = word1.length();
                    word2Len = word2.length();
                    word3Len = word3.length();
                    word4Len = word4.length();

                    int colMax = Math.max(Math.max(n1, n4), n6);
                    int width = Math.max(Math.max(word1Len - n1, word2Len - n4), word3Len - n6) + colMax;

                    fillRow = (rowsPerColumn - word4Len) / 2;
                    fillCol = (columnsPerRow - width) / 2;
                    for (int row = 0; row < word4Len; row++) {
                        for (int col = 0; col < width; col++) {
                            String s = "";
                            if (row + 1 == n7 && col >= (colMax - n1) && col < ((colMax - n1) + word1Len)) {
                                s = word1.substring(col - colMax + n1, col - colMax + n1 + 1);
                            } else if (row + 1 == n8 && col >= (colMax - n4) && col < ((colMax - n4) + word2Len)) {
                                s = word2.substring(col - colMax + n4, col - colMax + n4 + 1);
                            } else if (row + 1 == n9 && col >= (colMax - n6) && col < ((colMax - n6) + word3Len)) {
                                s = word3.substring(col - colMax + n6, col - colMax + n6 + 1);
                            } else if (col + 1 == colMax && row < word4Len) {
                                s = word4.substring(row, row + 1);
                            }
                            if (!s.equals("")) {
                                LinearLayout layout = (LinearLayout) crossItemLayout.getChildAt(row + fillRow);
                                fillCell((LinearLayout) layout.getChildAt(col + fillCol), s);
                            }
                        }
                    }
                    break;
                }
                // An unknown type leaves itemCells empty, so layoutGrid then builds no blanks and
                // no tiles.
                default:
                    break;
            }

            // Runs only after every letter has been recorded, because it shuffles and splits the
            // whole itemCells list.
            layoutGrid();

            if(popupWindow != null){
                popupWindow.dismiss();popupWindow = null;
            }
        }
    }

    /**
     * Decides which letters stay visible and turns the rest into blanks. For each blank it adds a
     * bank tile to answerLayout and a hidden floating copy to dragLayout, links the two through
     * their CellTags and counts the blank in slotCount.
     */
    public final void layoutGrid() {
        // Shuffling first randomises both which cells are revealed and the order of the bank
        // tiles, which are created in list order, so the bank does not follow the grid layout.
        Collections.shuffle(this.itemCells);

        int numItems = this.itemCells.size();
        int targetNum;

        // In level mode the revealed share shrinks by a factor of pageSize / 100 per level.
        // Example: exerciseCount 50, 20 cells, pageSize 90 and level 2 give 0.81 * 1000 / 100 =
        // 8.1, truncated to 8 revealed cells and 12 blanks.
        if (BookGlobals.defaultPage == -100) {
            BookInfo book = MainApp.currentBook;
            double levelFactor = book.exerciseCount * numItems;
            double pow = Math.pow(book.pageSize / 100.0, BookGlobals.level);

            targetNum = (int) (pow * levelFactor / 100.0);
        } else {
            // Otherwise exerciseCount is a plain percentage of the cells, with integer division:
            // 50 * 20 / 100 = 10.
            targetNum = (MainApp.currentBook.exerciseCount * numItems)/100;
        }

        // The loop below needs targetNum distinct indices below numItems, and revealing every cell
        // would leave no blanks, so the count is cut to 70 percent: 20 cells give 14.
        if (targetNum >= numItems) {
            targetNum = (int)(((double)numItems) * 0.7);
        }

        // Indices of the cells whose letters stay revealed
        int[] indexArray = new int[targetNum];

        int currentIndex = 0;
        // Draws random indices and keeps only the ones not already stored, until targetNum are
        // collected.
        while (currentIndex < targetNum) {
            Random rd = new Random();
            int randomIndex = rd.nextInt(numItems);
            if (!containsIndex(indexArray, randomIndex)) {
                indexArray[currentIndex++] = randomIndex;
            }
        }

        // slotCount also sets the bank's row breaks: a new row starts whenever it is a multiple of
        // colsPerRow, so the 1st and the 13th blanks each open a row.
        this.slotCount = 0;
        LinearLayout rowLayout = null;
        for (int k = 0; k < this.itemCells.size(); k++) {
            TextView textView = this.itemCells.get(k);
            if (textView != null) {
                CellTag tag = (CellTag) textView.getTag();
                if (tag != null) {
                    if (containsIndex(indexArray, k)) {
                        // -1 keeps revealed cells out of the touch handler's hit tests, which only
                        // consider states above 0.
                        tag.state = -1;
                        textView.setBackgroundResource(R.drawable.shape_gameitem_default);
                        textView.setText(tag.letter);
                    } else {
                        tag.state = 1;
                        textView.setText("");
                        textView.setBackgroundResource(R.drawable.shape_gameitem_select);
                        if (this.slotCount % colsPerRow == 0) {
                            LinearLayout rowLayoutNew = new LinearLayout(this.activity);
                            rowLayoutNew.setOrientation(LinearLayout.HORIZONTAL);
                            rowLayoutNew.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
                            this.answerLayout.addView(rowLayoutNew);
                            rowLayout = rowLayoutNew;
                        }
                        // The first blank always sets rowLayout, because slotCount is 0 at that
                        // point.
                        if (rowLayout != null) {
                            this.slotCount++;

                            int i = getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
                            LinearLayout cellWrapper = new LinearLayout(this.activity);
                            cellWrapper.setOrientation(LinearLayout.VERTICAL);
                            // Width 0 with weight 1 shares each bank row equally among its
                            // colsPerRow children.
                            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                            cellParams.setMargins(i, i, i, i);
                            cellParams.gravity = Gravity.CENTER;
                            cellWrapper.setGravity(Gravity.CENTER);
                            cellWrapper.setPadding(i, i, i, i);
                            cellWrapper.setLayoutParams(cellParams);
                            rowLayout.addView(cellWrapper);

                            // The bank tile shows the letter and is what ACTION_DOWN tests through
                            // answerCells.
                            TextView originalCell = new TextView(this.activity);
                            LinearLayout.LayoutParams cellInnerParams = new LinearLayout.LayoutParams(this.cellSize, this.cellSize);
                            cellInnerParams.gravity = Gravity.CENTER;
                            originalCell.setGravity(Gravity.CENTER);
                            originalCell.setLayoutParams(cellInnerParams);
                            originalCell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                            originalCell.setTextColor(-1);
                            originalCell.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                            originalCell.setText(tag.letter);
                            originalCell.setBackgroundResource(R.drawable.shape_gameitem_default);
                            cellWrapper.addView(originalCell);

                            // The floating copy starts hidden in dragLayout; ACTION_DOWN moves it
                            // over its bank tile and shows it for the drag.
                            TextView answerCell = new TextView(this.activity);
                            cellInnerParams.gravity = Gravity.CENTER;
                            answerCell.setGravity(Gravity.CENTER);
                            answerCell.setLayoutParams(cellInnerParams);
                            answerCell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                            answerCell.setTextColor(-1);
                            answerCell.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                            answerCell.setText(tag.letter);
                            answerCell.setBackgroundResource(R.drawable.shape_gameitem_press);
                            answerCell.setVisibility(View.INVISIBLE);
                            this.dragLayout.addView(answerCell);

                            // The bank tile's tag points at its floating copy and the copy's tag
                            // points back at the bank tile; a drop, cancel or retry follows this
                            // link to show the tile again.
                            CellTag answerTag = new CellTag();
                            answerTag.pairView = answerCell;
                            answerTag.state = 6;
                            answerTag.letter = tag.letter;
                            originalCell.setTag(answerTag);

                            CellTag originalTag = new CellTag();
                            originalTag.pairView = originalCell;
                            originalTag.state = 6;
                            originalTag.letter = tag.letter;
                            answerCell.setTag(originalTag);

                            this.answerCells.add(originalCell);
                        }
                    }
                }
            }
        }

        // Pads the last bank row with weighted Spaces up to colsPerRow children so its tiles keep
        // the width of full rows. Example: 14 blanks leave 2 tiles in the second row, which gets
        // 10 Spaces.
        if (rowLayout != null) {
            int margin = getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
            int emptyCells = colsPerRow - rowLayout.getChildCount();
            for (int lastEmpty = 0; lastEmpty < emptyCells; lastEmpty++) {
                Space emptySpace = new Space(this.activity);
                LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                spaceParams.setMargins(margin, margin, margin, margin);
                emptySpace.setPadding(margin, margin, margin, margin);
                emptySpace.setLayoutParams(spaceParams);
                rowLayout.addView(emptySpace);
            }
        }
    }

    /**
     * Grid columns used both to size cellSize and as the number of tiles in each bank row.
     */
    private static final int colsPerRow = 12;

    /**
     * Returns whether index appears anywhere in indexArray, by a linear scan.
     */
    public final boolean containsIndex(int[] indexArray, int index) {
        for (int currentIndex : indexArray) {
            if (currentIndex == index) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rewrites both status lines from the current state. It is called at round start, on every
     * timer tick, after each drop and on retry.
     */
    public final void refreshStats() {
        DecimalFormat nf;
        String rateStr = "\u6b63\u786e\u7387  --";

        // Level mode shows the running ratio BookGlobals.offset / limit, carried across levels;
        // other modes show correctCount / attemptCount for this round. A zero denominator keeps
        // the placeholder, and 7 of 9 is shown as 77.78%.
        if (BookGlobals.defaultPage == -100) {
            if (BookGlobals.limit != UNSET) {
                nf = new DecimalFormat("0.00%");
                rateStr = ViewUtils.newBuilder("\u6b63\u786e\u7387  ").append(nf.format(1.0 * BookGlobals.offset / BookGlobals.limit)).toString();
            }
        } else {
            if (attemptCount != 0) {
                nf = new DecimalFormat("0.00%");
                rateStr = ViewUtils.newBuilder("\u6b63\u786e\u7387  ").append(nf.format(1.0 * correctCount / attemptCount)).toString();
            }
        }

        rateText.setText(rateStr);

        String timeStr = "";
        // Level mode prefixes the 1-based level number, and there elapsedMillis is the time left
        // rather than the time used.
        if (BookGlobals.defaultPage == -100) {
            timeStr = ViewUtils.newBuilder("\u7b2c").append(BookGlobals.level+1).append("\u5173  \u5269\u4e0b").toString();
        } else {
            timeStr = "\u7528\u65f6";
        }

        if (elapsedMillis == UNSET) {
            timeStr = ViewUtils.concatTwo(timeStr, "  --");
        }
        else {
            // Splits milliseconds into whole minutes and seconds with three decimals: 83456 ms
            // shows as 1:23.456.
            long minutes = elapsedMillis / 60000L;
            long seconds = elapsedMillis % 60000L;
            nf = new DecimalFormat("00.000");
            timeStr =timeStr + "  " + minutes + ":" + nf.format(seconds * 1.0 / 1000.0);
        }
        timesText.setText(timeStr);
    }

    /**
     * Records one letter cell: it tags the cell's first TextView with its letter, appends it to
     * itemCells and makes it a cellSize square. The letter is not shown here, because layoutGrid
     * decides which cells display it. itemCells must already exist.
     */
    public final void fillCell(LinearLayout cellLayout, String chString) {
        // A null cell comes from a column index past the row's last child and is skipped.
        if (cellLayout == null)
            return;

        TextView textView = (TextView)cellLayout.getChildAt(0);
        CellTag itemTag = new CellTag();
        itemTag.letter = chString;
        textView.setTag(itemTag);
        this.itemCells.add(textView);

        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        textView.setTextColor(-1);
        textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(this.cellSize, this.cellSize);
        layoutParams.gravity = Gravity.CENTER;
        textView.setGravity(Gravity.CENTER);
        textView.setLayoutParams(layoutParams);
    }

    /**
     * Clears every letter dropped into the grid and returns it to the bank without fetching a new
     * puzzle; revealed cells, the shuffle and the bank layout stay as they are.
     */
    public class RetryListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Because elapsedMillis is also zeroed, the next pick starts a timer from its full
            // length.
            if (timer != null) {
                timer.cancel(); timer = null;
            }
            elapsedMillis = UNSET;

            // Level-mode scores live in BookGlobals and carry across levels, so only the counters
            // of the other modes are zeroed here.
            if (BookGlobals.defaultPage != -100) {
                attemptCount = correctCount = 0;
            }
            refreshStats();

            for (TextView textView2 : itemCells) {
                CellTag tag2 = (CellTag) textView2.getTag();
                if (tag2 == null) {
                    continue;
                }
                if (tag2.state >= 2) {  //正确或错误
                    tag2.state = 1;
                    textView2.setText("");
                    textView2.setBackgroundResource(R.drawable.shape_gameitem_select);

                    // States 2 to 4 mean the cell holds a floating copy in pairView; that copy's
                    // tag leads back to its bank tile, which is shown again while the copy is
                    // hidden.
                    final TextView answerCell = tag2.pairView;
                    final CellTag answerTag = (CellTag) answerCell.getTag();
                    answerTag.pairView.setVisibility(View.VISIBLE);
                    answerCell.setVisibility(View.INVISIBLE);

                    tag2.pairView = null;

                    draggingView = null;
                }
            }
        }
    }

    /**
     * Shows every word with its hint in a GameTipsDialog, one row per word, and leaves a row empty
     * when that word is absent. The dialog is 88 percent of MainApp.readCount wide (1080 gives
     * 950) and the back key cannot cancel it.
     */
    public class ShowResultListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            String row1 = "";
            if (!word1.equals("")) {
                row1 = word1 + "  " + hint1;
            }
            String row2 = "";
            if (!word2.equals("")) {
                row2 = word2 + "  " + hint2;
            }
            String row3 = "";
            if (!word3.equals("")) {
                row3 = word3 + "  " + hint3;
            }
            String row4 = "";
            if (!word4.equals("")) {
                row4 = word4 + "  " + hint4;
            }
            String row5 = "";
            if (!word5.equals("")) {
                row5 = word5 + "  " + hint5;
            }
            String row6 = "";
            if (!word6.equals("")) {
                row6 = word6 + "  " + hint6;
            }

            // The dismiss listener overrides nothing.
            GameTipsDialog dialog = new GameTipsDialog(activity, row1, row2, row3, row4, row5, row6, new GameTipsDialog.TipsDismissListener() {});

            // The dialog is shown only when both the dialog object and its window exist.
            if (dialog.dialog!= null && dialog.dialog.getWindow() != null) {
                dialog.dialog.getWindow().setContentView(dialog.contentView);
                dialog.dialog.getWindow().setLayout((int)(MainApp.readCount*0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.dialog.setCancelable(false);
                dialog.dialog.show();
            }
        }
    }

    /**
     * Drives all play on dragLayout. DOWN picks up a tile from the bank or a letter already in the
     * grid, MOVE drags its floating copy, and UP drops it on a grid cell and scores it; CANCEL, or
     * a drop outside the grid, returns the letter to the bank.
     */
    public class DragTouchListener implements View.OnTouchListener {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            TextView selectedTextView;

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw coordinates are compared with getLocationOnScreen rectangles, and the
                    // strict comparisons leave the edges themselves outside every view.
                    final float touchX = event.getRawX();
                    final float touchY = event.getRawY();

                    selectedTextView = null;
                    final int[] location = new int[2];

                    // Bank tiles are tested first, so a touch over both a tile and a grid cell
                    // picks the tile.
                    for (final TextView answerCell : answerCells) {
                        answerCell.getLocationOnScreen(location);

                        final float leftEdge = location[0];
                        final float topEdge = location[1];
                        final float rightEdge = leftEdge + answerCell.getWidth();
                        final float bottomEdge = topEdge + answerCell.getHeight();
                        if (touchX > leftEdge && touchX < rightEdge && touchY > topEdge && touchY < bottomEdge) {
                            selectedTextView = answerCell;
                            break;
                        }
                    }

                    if (selectedTextView == null) {
                        // Picking up a letter already placed in the grid
                        for (final TextView itemCell : itemCells) {
                            if (itemCell.getTag() instanceof CellTag) {
                                CellTag tag = (CellTag) itemCell.getTag();
                                if (tag != null) {

                                    // States above 0 cover blanks and filled cells; revealed
                                    // letters (-1) can't be picked up.
                                    if (tag.state > 0) {
                                        itemCell.getLocationOnScreen(location);
                                        float left = (float)location[0];
                                        float top = (float)location[1];
                                        float right = left + (float)itemCell.getWidth();
                                        float bottom = top + (float)itemCell.getHeight();

                                        if (touchX > left && touchX < right && touchY > top && touchY < bottom) {
                                            selectedTextView = itemCell;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if (selectedTextView != null) {
                            // Each missing link below ends the gesture without a drag, so touching
                            // an empty blank does nothing.
                            if (selectedTextView.getVisibility() == View.INVISIBLE) {
                                return true;
                            }
                            CellTag tag = (CellTag) selectedTextView.getTag();
                            if (tag != null) {
                                final TextView textView4 = tag.pairView;
                                if (textView4 != null) {
                                    final CellTag itemTag = (CellTag) textView4.getTag();
                                    if (itemTag != null) {
                                        final TextView textView5 = itemTag.pairView;
                                        if (textView5 != null) {
                                            // The cell becomes a blank again, and its floating
                                            // copy, taken back from pairView, is placed over it
                                            // and shown. Scores are not recounted until the next
                                            // drop.
                                            tag.state = 1;
                                            tag.pairView = null;

                                            selectedTextView.setText("");
                                            selectedTextView.setBackgroundResource(R.drawable.shape_gameitem_select);
                                            final ViewGroup itemRow = (ViewGroup) selectedTextView.getParent();
                                            final ViewGroup itemGrid = (ViewGroup) itemRow.getParent();
                                            // Adding the X offsets of crossItemLayout, the row,
                                            // the cell layout and the TextView gives the position
                                            // at which the floating copy appears over the cell in
                                            // dragLayout.
                                            final float globalLeft = crossItemLayout.getX() + itemGrid.getX() + itemRow.getX();
                                            textView4.setX(globalLeft + selectedTextView.getX());
                                            final float globalTop = crossItemLayout.getY() + itemGrid.getY() + itemRow.getY();
                                            textView4.setY(globalTop + selectedTextView.getY());
                                            textView4.setVisibility(View.VISIBLE);
                                            // textView5 is the bank tile, which stays hidden while
                                            // its letter is being dragged.
                                            textView5.setVisibility(View.INVISIBLE);
                                            draggingView = textView4;
                                            touchDownX = event.getRawX();
                                        } else {
                                            return true;
                                        }
                                    } else {
                                        return true;
                                    }
                                } else {
                                    return true;
                                }
                            } else {
                                return true;
                            }
                        } else {
                            return true;
                        }
                    } else {
                        // An invisible bank tile has already been taken.
                        if (selectedTextView.getVisibility() == View.INVISIBLE) {
                            return true;
                        }
                        if (!(selectedTextView.getTag() instanceof CellTag)) {
                            return true;
                        }
                        // The first pick starts the timer: a countdown in level mode, a stopwatch otherwise
                        if (timer == null) {
                            if (BookGlobals.defaultPage == -100) {
                                BookInfo book = MainApp.currentBook;
                                // Level mode counts down recordCount seconds scaled by
                                // (lessonCount / 100) to the power of the level. Example:
                                // recordCount 120, lessonCount 90 and level 1 give 120000 * 0.9 =
                                // 108000 ms.
                                double totalMillis = book.recordCount * 1000;
                                final int totalMills = (int) (Math.pow(book.lessonCount / 100.0,
                                        BookGlobals.level) * totalMillis);

                                // A nonzero elapsedMillis is the time left when the last timer was
                                // cancelled, so play resumes from it; the timer ticks every 77 ms.
                                timer = new CountDownTimer(elapsedMillis != UNSET ? elapsedMillis : totalMills, 77) {
                                    @Override
                                    public void onTick(long millis) {
                                        if (!activity.isFinishing()) {
                                            elapsedMillis = millis;
                                            // Readings outside the range from 1 ms to the full
                                            // length are stored as UNSET, which refreshStats shows
                                            // as a placeholder.
                                            if (millis <= 0 || millis > totalMills) {
                                                elapsedMillis = UNSET;
                                            }
                                            refreshStats();
                                        }
                                    }

                                    @Override
                                    public void onFinish() {
                                        elapsedMillis = UNSET;
                                        refreshStats();
                                        finishRound(true);
                                    }
                                };
                            } else {
                                // Other modes use a 24-hour countdown as a stopwatch: the time
                                // used is 86400000 minus the time left, and starting at 86400000 -
                                // elapsedMillis resumes a paused count. Example: 86316544 ms left
                                // means 83456 ms used.
                                timer = new CountDownTimer(86400000L - elapsedMillis, 77) {
                                    @Override
                                    public void onTick(long millis) {
                                        if (!activity.isFinishing()) {
                                            elapsedMillis = 86400000L - millis;
                                            if (elapsedMillis <= 0 || elapsedMillis > 86400000L) {
                                                elapsedMillis = UNSET;
                                            }
                                            refreshStats();
                                        }
                                    }

                                    // After 24 hours the stopwatch simply stops updating.
                                    @Override
                                    public void onFinish() {
                                    }
                                };
                            }
                            timer.start();
                        }

                        // The bank tile's tag leads to its floating copy, which is placed over the
                        // tile and shown while the tile itself is hidden.
                        final CellTag answerTag = (CellTag) selectedTextView.getTag();
                        final TextView answerCell = answerTag.pairView;
                        selectedTextView.setVisibility(View.INVISIBLE);
                        final ViewGroup itemRow = (ViewGroup) selectedTextView.getParent();
                        final ViewGroup itemGrid = (ViewGroup) itemRow.getParent();
                        // The offsets of answerLayout, the bank row and the wrapper give the
                        // tile's position for the copy in dragLayout.
                        final float globalLeft2 = answerLayout.getX() + itemGrid.getX() + itemRow.getX();
                        answerCell.setX(globalLeft2 + selectedTextView.getX());
                        final float globalTop2 = answerLayout.getY() + itemGrid.getY() + itemRow.getY();
                        answerCell.setY(globalTop2 + selectedTextView.getY());
                        answerCell.setVisibility(View.VISIBLE);
                        draggingView = answerCell;
                        touchDownX = event.getRawX();
                    }
                    // Both pick-up paths end here, recording the start Y used by MOVE.
                    touchDownY = event.getRawY();
                    return true;

                // Example: a copy at x 100 with a last raw x of 500 and a new raw x of 530 gives
                // deltaX -30 and targetX 130.
                case MotionEvent.ACTION_MOVE:
                    if (draggingView == null) {
                        return false;
                    }

                    final float deltaX = touchDownX - event.getRawX();
                    final float deltaY = touchDownY - event.getRawY();

                    float targetY = draggingView.getY() - deltaY;
                    float targetX = draggingView.getX() - deltaX;

                    // Clamping keeps the copy inside dragLayout, using the size read in the
                    // runnable posted by onViewCreated.
                    if (targetY < 0) {
                        targetY = 0;
                    }
                    else if (targetY > (gridHeight - draggingView.getHeight())) {
                        targetY = (gridHeight - draggingView.getHeight());
                    }
                    if (targetX < 0) {
                        targetX = 0;
                    }
                    else if (targetX > (gridWidth - draggingView.getWidth())) {
                        targetX = (gridWidth - draggingView.getWidth());
                    }

                    draggingView.setX(targetX);
                    draggingView.setY(targetY);

                    // Storing the new raw position makes the next MOVE relative to this one.
                    touchDownX = event.getRawX();
                    touchDownY = event.getRawY();
                    return true;

                case MotionEvent.ACTION_UP: {
                    if (draggingView == null) {
                        return false;
                    }

                    float releaseX = event.getRawX();
                    float releaseY = event.getRawY();
                    selectedTextView = null;
                    int[] targetLocation = new int[2];

                    // Only blanks and filled cells (state above 0) accept a drop; a revealed cell
                    // is passed over.
                    for (final TextView itemCell : itemCells) {
                        if (itemCell.getTag() instanceof CellTag) {
                            CellTag tag = (CellTag) itemCell.getTag();
                            if (tag != null) {

                                if (tag.state > 0) {
                                    itemCell.getLocationOnScreen(targetLocation);
                                    final float left = targetLocation[0];
                                    final float top = targetLocation[1];
                                    final float right = left + itemCell.getWidth();
                                    final float bottom = top + itemCell.getHeight();
                                    if (releaseX > left && releaseX < right && releaseY > top && releaseY < bottom) {
                                        selectedTextView = itemCell;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    if (selectedTextView == null) {
                        // Dropped outside the grid: the letter goes back to its slot
                        if (draggingView == null) {
                            return true;
                        }
                        // The copy's tag points at its bank tile, which is shown again.
                        CellTag tag = (CellTag) draggingView.getTag();
                        tag.pairView.setVisibility(View.VISIBLE);
                        draggingView.setVisibility(View.INVISIBLE);
                        draggingView = null;
                        return true;
                    }

                    CellTag selectedTag = (CellTag) selectedTextView.getTag();
                    if (selectedTag == null) {
                        return true;
                    }
                    // A cell that already holds a letter gives it back first: that copy's bank
                    // tile is shown and the copy hidden before the new copy takes its place.
                    TextView prevItem = selectedTag.pairView;
                    if (prevItem != null) {
                        ((CellTag) prevItem.getTag()).pairView.setVisibility(View.VISIBLE);
                        prevItem.setVisibility(View.INVISIBLE);
                    }
                    TextView droppedView = selectedTag.pairView = draggingView;
                    // state 2 marks a filled cell until the check below sets it to 3 or 4.
                    selectedTag.state = 2;

                    // The cell shows the dropped letter while the copy and its bank tile are
                    // hidden; the copy stays linked in pairView so retry or a later pick-up can
                    // return it.
                    selectedTextView.setText(droppedView.getText());
                    selectedTextView.setBackgroundResource(R.drawable.shape_gameitem_select);
                    ((CellTag) draggingView.getTag()).pairView.setVisibility(View.INVISIBLE);
                    draggingView.setVisibility(View.INVISIBLE);
                    draggingView = null;

                    CellTag selectedTag2 = (CellTag) selectedTextView.getTag();
                    if (selectedTag2 != null) {
                        // Every drop counts as an attempt, including drops that replace a letter;
                        // level mode also raises BookGlobals.limit, the denominator of its rate.
                        final int n3 = attemptCount+1;
                        attemptCount = n3;
                        if (BookGlobals.defaultPage == -100) {
                            BookGlobals.limit++;
                        }
                        // A drop is right when the dropped text equals the letter that fillCell
                        // stored for this cell.
                        if (selectedTextView.getText().toString().equals(selectedTag2.letter)) {
                            activity.playRightSound();

                            selectedTag2.state = 3;
                            selectedTextView.setBackgroundResource(R.drawable.shape_gameitem_right);
                        }
                        else {
                            activity.playWrongSound();

                            selectedTag2.state = 4;
                            selectedTextView.setBackgroundResource(R.drawable.shape_gameitem_wrong);
                        }
                        // correctCount and the number of filled cells are recounted over the whole
                        // grid, so replacing a right letter with a wrong one lowers correctCount.
                        correctCount = 0;
                        int attemptedCount = 0;
                        for (TextView textView2 : itemCells) {
                            CellTag tag2 = (CellTag) textView2.getTag();
                            if (tag2 == null) {
                                continue;
                            }
                            else if (tag2.state > 1) {
                                ++attemptedCount;
                                if (tag2.state == 3) {
                                    ++correctCount;
                                }
                            }
                        }
                        // Level-mode total equals the score at round start plus this round's right
                        // cells.
                        if (BookGlobals.defaultPage == -100) {
                            BookGlobals.offset  = startScore + correctCount;
                        }
                        refreshStats();

                        // The round ends once every blank is filled, and it counts as a failure
                        // unless all of them are right. Example: slotCount 12 with 11 right calls
                        // finishRound(true).
                        if (attemptedCount >= slotCount) {
                            finishRound(correctCount < slotCount);
                        }
                    }
                    return true;
                }

                // Handled like a drop outside the grid: the bank tile comes back and the copy is
                // hidden.
                case MotionEvent.ACTION_CANCEL: {
                    if (draggingView == null) {
                        return false;
                    }
                    CellTag tag = (CellTag) draggingView.getTag();
                    tag.pairView.setVisibility(View.VISIBLE);
                    draggingView.setVisibility(View.INVISIBLE);
                    draggingView = null;
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Ends the round; b true means failure, from the countdown running out or a wrong letter
     * remaining when the grid is full. It plays a sound, stops the timer, reports progress and
     * rate with request 124, then shows a GameFinishDialog whose choice starts the next level or
     * unit, or returns to the unit list.
     */
    public final void finishRound(boolean b) {
        if (b) {
            // The fail sound is rewound and played only when sound is enabled in MainApp.settings.
            MediaPlayer player = activity.failPlayer;
            if (player != null && MainApp.settings.soundEnabled) {
                player.seekTo(0);
                activity.failPlayer.start();
            }
        } else {
            activity.playSuccessSound();
        }

        if (timer != null) {
            timer.cancel(); timer = null;
        }

        String progress, rate;
        if (BookGlobals.defaultPage == -100) {
            // Rate is sent in hundredths of a percent, so 45 right of 60 gives 7500. Level mode
            // sends the 1-based level as progress, other modes the elapsed seconds rounded, so
            // 83456 ms gives 83.
            rate = BookGlobals.limit != 0 ? String.valueOf(Math.round(BookGlobals.offset * 10000.0 / BookGlobals.limit)) : "0";
            progress = String.valueOf(BookGlobals.level + 1);
        } else {
            rate = attemptCount == 0 ? "0" : String.valueOf(Math.round(correctCount * 10000.0 / attemptCount));
            progress = elapsedMillis != UNSET ? String.valueOf(Math.round(elapsedMillis / 1000.0)) : "0";
        }
        WordUploadTask task = new WordUploadTask(this.activity);
        task.finishGame(String.valueOf(124), BookGlobals.selectedType, progress, rate, String.valueOf(MainApp.currentBook.sortMode));

        String tips; int nextState;
        if (BookGlobals.defaultPage == -100) {
            // In level mode nextState is -1 after a failure and 1 after a pass; other modes give 1
            // while another entry follows defaultPage in BookGlobals.volumes, else 0. The tips
            // text is a level-count message in level mode and the current time line otherwise.
            nextState = b ? -1 : 1;
            tips = ViewUtils.newBuilder("\u60a8\u4e00\u5171\u8fde\u8fc7\u4e86").append(BookGlobals.level+1).append("\u5173!").toString();
        } else {
            nextState = BookGlobals.defaultPage < BookGlobals.volumes.size() - 1 ? 1 : 0;
            tips = timesText.getText().toString();
        }

        GameFinishDialog dialog = new GameFinishDialog(this.activity, tips, rateText.getText().toString(), nextState, new GameFinishDialog.GameFinishCallback() {
            @Override
            public void onFinishChoice(boolean b) {
                if (b) {
                    activity.playClickSound();

                    // Continuing in level mode raises the level and starts a new round only when
                    // the book is loaded or ads are disabled; otherwise a BookSelectDialog is
                    // shown instead.
                    if (BookGlobals.defaultPage == -100) {
                        if (MainApp.currentBook.isLoaded || MainApp.adsDisabled) {
                            ++BookGlobals.level;

                            startNewRound();
                        } else {
                            (new BookSelectDialog(activity)).show();
                        }
                    } else {
                        // Other modes move to the next Bookmark in volumes. A positive markId
                        // switches selectedType and defaultPage to that entry and starts a new
                        // round, a null entry returns to the unit list, and any other entry
                        // returns there and opens a BookSelectDialog.
                        Bookmark mark = BookGlobals.volumes.get(BookGlobals.defaultPage + 1);
                        if (mark == null) {
                            activity.navController.navigate(R.id.id_gameunit, null, null);
                        } else if (mark.markId > 0) {
                            BookGlobals.selectedType = String.valueOf(mark.markPage);
                            BookGlobals.defaultPage = mark.markColor;

                            startNewRound();
                        } else {
                            activity.navController.navigate(R.id.id_gameunit, null, null);
                            (new BookSelectDialog(activity)).show();
                        }
                    }
                }
                else {
                    // Declining returns to the unit list.
                    activity.playClickSound();
                    activity.navController.navigate(R.id.id_gameunit, null, null);
                }
            }
        });

        dialog.show();
    }
}
