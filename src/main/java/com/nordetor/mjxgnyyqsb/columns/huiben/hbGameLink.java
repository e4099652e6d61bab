/*
 * Runs a word-pairing game inside a fragment. onViewCreated binds the views and loads the
 * explosion frames, then startNewGame picks pairs from BookGlobals.selectedWords, builds a grid of
 * four tiles per row and resets the counters. Each tile's container carries its LinkItem as a tag,
 * and LinkTouchListener moves that item through its states, calling updateItemView to redraw it.
 * The fields timer, elapsedMillis, attempts, correctCount, pairCount and selectedItem are shared
 * by the listener, updateStats and startNewGame. When correctCount reaches pairCount the timer
 * stops and a finish dialog shows the current time and rate texts.
 */
package com.nordetor.mjxgnyyqsb.columns.huiben;

import android.annotation.SuppressLint;
import android.app.Dialog;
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
import android.widget.Space;
import android.widget.TextView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import app.consent.ImagePreviewFragment;
import app.consent.OneShotAnimationDrawable;
import app.consent.ResourceTables;
import app.reader.recording.GameFinishChoiceListener;
import app.reader.recording.GameFinishDialog;
import app.util.ViewUtils;
import book.model.BookGlobals;
import book.model.Volume;

/**
 * 绘本单词连连看游戏碎片类，继承自ImagePreviewFragment。
 * 该类实现了连连看游戏的核心逻辑，包括游戏布局加载、item点击事件处理、动画效果、统计信息更新等功能。
 */
public class hbGameLink extends ImagePreviewFragment {

    // 游戏布局，包含整个游戏的根布局
    public LinearLayout gameLayout;

    // 游戏item容器，用于显示连连看的所有item
    public LinearLayout itemContainer;

    // 时间文本视图，用于显示游戏已进行的时间
    public TextView timeText;

    // 正确率文本视图，用于显示当前正确率
    public TextView rateText;

    // 当前选中的连连看项
    public LinkItem selectedItem;

    // 连连看项成对的总数
    public int pairCount;

    // 用于统计总时间的计时器
    public CountDownTimer timer;

    // 总时间（毫秒）
    public long elapsedMillis;

    // 总尝试次数
    public int attempts;

    // 正确次数
    public int correctCount;

    // 爆炸帧动画的帧列表
    public ArrayList<Drawable> frames;

    // 常量，用于表示数值0
    public static final int zeroValue = 0;

    /**
     * 销毁碎片时调用，清理资源。
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is also cancelled in onDestroyView, and the null check lets both methods run
        // in either order without cancelling twice.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        System.gc();
    }

    /**
     * 销毁视图时调用，停止计时器。
     */
    @Override
    public void onDestroyView() {
        // Cancelling before super.onDestroyView stops onTick from calling updateStats on text
        // views that are being torn down. Nulling the field lets a later first touch create a
        // fresh timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroyView();
    }

    /**
     * 创建视图时调用，加载布局文件。
     * @param inflater 布局填充器
     * @param container 父容器
     * @param savedInstanceState 保存的实例状态
     * @return 加载的视图
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 设置页面标签
        label = "HBGameLink";
        // 加载连连看游戏的布局文件
        return inflater.inflate(R.layout.fragment_gamelink, container, false);
    }

    /**
     * 开始新游戏的方法，负责初始化游戏相关的数据和界面。
     */
    @SuppressLint("ClickableViewAccessibility")
    public void startNewGame() {
        // 如果计时器不为空，取消并置空计时器，避免多次启动计时器
        if (timer != null) {
            // A timer from an earlier round is dropped so the clock restarts at the next first
            // touch, because LinkTouchListener only creates a timer when this field is null.
            timer.cancel();
            timer = null;
        }
        // 提示系统进行垃圾回收
        System.gc();

        // 清空item容器视图
        itemContainer.removeAllViews();
        // 重置选中的item为null
        selectedItem = null;

        // 创建新的连连看项列表
        ArrayList<LinkItem> readItems = new ArrayList<>();

        // 随机选择一个背景图片索引
        Random random = new Random();
        // nextInt returns 0 to length-1, so any entry of ResourceTables.iconResIds can be picked.
        // An empty table would make nextInt throw.
        int index = random.nextInt(ResourceTables.iconResIds.length);
        gameLayout.setBackgroundResource(ResourceTables.iconResIds[index]);

        // 初始化统计信息
        elapsedMillis = 0;
        // All counters must be zero before updateStats runs, so it shows the "--" placeholders
        // instead of the last round's figures. pairCount is rebuilt by the loop below.
        attempts = 0;
        correctCount = 0;
        pairCount = 0;

        // 更新统计信息显示
        updateStats();

        // 从BookGlobals获取绘本词汇列表
        ArrayList<Volume> volumes = BookGlobals.selectedWords;

        // 根据词汇列表大小动态调整需消除的词条数量
        int numGamesToPick = 6; // 默认值
        // The thresholds are strict. 25 or more words give 12 pairs, 21 to 24 give 10, 17 to 20
        // give 8, and 16 or fewer give 6. For example, 24 words fall into the second branch and
        // yield 10 pairs, which is 20 tiles.
        if (volumes.size() > 24) {
            numGamesToPick = 12;
        } else if (volumes.size() > 20) {
            numGamesToPick = 10;
        } else if (volumes.size() > 16) {
            numGamesToPick = 8;
        } else {
            numGamesToPick = 6;
        }

        // 打乱词条顺序，保证每次游戏的选择不一样
        Collections.shuffle(volumes);
        // The shuffle above reorders the BookGlobals.selectedWords list object itself, so its new
        // order remains after the game. The loop stops at numGamesToPick or at the end of the
        // list, so with only 4 words just 4 pairs are made.
        for (int i = 0; i < volumes.size(); i++) {
            if (i >= numGamesToPick) break; // 只取前numGamesToPick个词条
            Volume volume = volumes.get(i);
            // 创建连连看项并添加到列表中
            LinkItem linkItem1 = new LinkItem();
            // Both tiles of a pair copy the same frontText and backText. Only isFront differs, and
            // it decides which text updateItemView shows. The match test compares both texts.
            linkItem1.frontText = volume.volumeCode;
            linkItem1.backText = volume.volumeOrder;
            linkItem1.state = 0;
            linkItem1.isFront = true;
            readItems.add(linkItem1);

            // 同一词条的另一项，显示后半部分文本
            LinkItem linkItem2 = new LinkItem();
            linkItem2.frontText = volume.volumeCode;
            linkItem2.backText = volume.volumeOrder;
            linkItem2.state = 0;
            linkItem2.isFront = false;
            readItems.add(linkItem2);
            // pairCount counts the pairs actually built, and it is the target correctCount must
            // reach to end the game.
            pairCount++;
        }

        // 创建触摸监听器
        LinkTouchListener touchListener = new LinkTouchListener();
        // 获取每个item的间距
        int margin = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);

        // 用于存储当前行的LinearLayout
        LinearLayout rowLayout = null;
        // Tile i goes into row i / 4. With 8 pairs, the 16 tiles fill 4 rows of 4.
        for (int i = 0; i < readItems.size(); i++) {
            LinkItem item = readItems.get(i);
            // A new row starts whenever i is a multiple of 4, so rowLayout is always set before
            // the first addView below.
            if (i % 4 == zeroValue) {
                // 每4个item创建一个新的行布局
                rowLayout = new LinearLayout(activity);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rowLayout.setLayoutParams(layoutParams);
                itemContainer.addView(rowLayout);
            }
            // 创建item容器布局
            LinearLayout itemContainerLayout = new LinearLayout(activity);
            itemContainerLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Zero width with weight 1 makes the four cells of a row share its width equally,
            // whatever the length of their text.
            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(zeroValue, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            containerParams.setMargins(margin, margin, margin, margin);
            containerParams.gravity = Gravity.CENTER;
            itemContainerLayout.setGravity(Gravity.CENTER);
            itemContainerLayout.setPadding(margin, margin, margin, margin);
            itemContainerLayout.setLayoutParams(containerParams);

            // 创建文本视图用于显示item的文本
            TextView textView = new TextView(activity);
            int size = getResources().getDimensionPixelSize(R.dimen.App_size_dp80);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(size, size);
            textParams.gravity = Gravity.CENTER;
            textView.setGravity(Gravity.CENTER);
            textView.setBackgroundResource(R.drawable.shape_gameitem_default);
            textView.setTextColor(Color.WHITE);
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            // The container holding this view is tagged with its LinkItem and stored in item.view.
            // updateItemView and the touch listener read the item back through that tag, and both
            // expect the text view at child index 0.
            textView.setLayoutParams(textParams);

            // 将文本视图添加到item容器布局中
            itemContainerLayout.addView(textView);
            // 将item容器布局添加到行布局中
            rowLayout.addView(itemContainerLayout);
            // 设置item容器布局的标签为当前连连看项
            itemContainerLayout.setTag(item);
            // 保存item容器布局到连连看项中
            item.view = itemContainerLayout;
            // 设置触摸监听器
            itemContainerLayout.setOnTouchListener(touchListener);
            // 更新item视图
            updateItemView(itemContainerLayout);
        }

        // 如果行布局中的item不足4个，创建空的间隔视图补齐
        if (rowLayout != null) {
            // Only the last row can be short. Space views with the same weight and margins fill it
            // to four cells, so its tiles keep the width of full rows. For example, 5 words give
            // 10 tiles and 2 spaces. With no words, rowLayout stays null and this step is skipped.
            int numSpaces = 4 - rowLayout.getChildCount();
            for (int i = 0; i < numSpaces; i++) {
                Space space = new Space(activity);
                LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(zeroValue, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                spaceParams.setMargins(margin, margin, margin, margin);
                space.setLayoutParams(spaceParams);
                rowLayout.addView(space);
            }
        }
    }

    /**
     * 更新统计信息显示的方法，负责格式化并显示正确率和总用时。
     */
    public final void updateStats() {
        // 更新正确率显示
        String rateTextStr;
        // attempts counts every compared pair, matched or not. With none yet, a placeholder is
        // shown and no division by zero happens.
        if (attempts == zeroValue) {
            rateTextStr = "正确率  --";
        } else {
            // 格式化正确率，保留两位小数
            DecimalFormat df = new DecimalFormat("0.00%");
            // Multiplying by 1.0 forces floating-point division, and the percent pattern scales by
            // 100. So 3 correct out of 4 attempts gives 0.75, shown as 75.00%.
            String rateStr = df.format(correctCount * 1.0 / attempts);
            rateTextStr = ViewUtils.newBuilder("正确率  ").append(rateStr).toString();
        }
        rateText.setText(rateTextStr);

        // 更新用时显示
        String timeTextStr;
        if (elapsedMillis == zeroValue) {
            timeTextStr = "用时  --";
        } else {
            // 将毫秒转换为分钟和秒，并格式化输出
            long minutes = elapsedMillis / 60000;
            // Minutes are whole, and the remainder becomes seconds with milliseconds. So 75500 ms
            // gives 1 and 15.5, printed as 1:15.500.
            double seconds = (elapsedMillis % 60000) * 1.0 / 1000;
            timeTextStr = "用时  " + minutes + ":" + new DecimalFormat("00.000").format(seconds);
        }
        timeText.setText(timeTextStr);
    }

    /**
     * 连连看项内部类，用于表示游戏中的每个item。
     */
    public static class LinkItem {
        // 前半句文本
        public String frontText;
        // 后半句文本
        public String backText;
        // item的当前状态，如0表示默认状态，1表示按下，2表示选中等
        public int state;
        /**
         * This is set once a delayed reset to state 0 has been posted, so redrawing a state-4 item
         * again does not post a second reset.
         */
        public boolean mismatchPending = false; // 匹配失败后是否已安排延迟复位
        /**
         * True shows frontText and false shows backText.
         */
        public boolean isFront;
        // item对应的视图
        public LinearLayout view;
        // 匹配成功后播放的爆炸动画
        public OneShotAnimationDrawable bombAnimation = null;
    }

    /**
     * 更新item视图的方法，根据item的状态更新视图的外观和动画效果。
     * @param view 要更新的视图
     */
    public final void updateItemView(View view) {
        // 获取连连看项
        LinkItem item = (LinkItem) view.getTag();
        // 获取item容器布局
        LinearLayout itemContainerLayout = (LinearLayout) view;
        // 获取文本视图
        TextView textView = (TextView) itemContainerLayout.getChildAt(zeroValue);
        // 更新显示文本
        textView.setText(item.isFront ? item.frontText : item.backText);

        // 根据item的状态更新视图的背景和动画效果
        switch (item.state) {
            // Cases 0 to 2 only swap the background. The caller sets the state value beforehand.
            case zeroValue:
                // 默认状态
                textView.setBackgroundResource(R.drawable.shape_gameitem_default);
                break;
            case 1:
                // 按下状态
                textView.setBackgroundResource(R.drawable.shape_gameitem_press);
                break;
            case 2:
                // 选中状态
                textView.setBackgroundResource(R.drawable.shape_gameitem_select);
                break;
            case 3:
                // 匹配成功状态，播放动画
                textView.setText("");
                // The null check keeps a redraw during the explosion from restarting it. The
                // finish callback clears the field.
                if (item.bombAnimation == null) { // 只有在动画未初始化时才创建新动画
                    item.bombAnimation = new OneShotAnimationDrawable(new OneShotAnimationDrawable.AnimationCallback(){

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onFinished() {
                            item.bombAnimation = null;
                            // State 5 is reached only after the last frame, so a matched tile
                            // stays visible until its explosion ends.
                            item.state = 5; // 设置为匹配成功后动画播放完毕状态
                            updateItemView(itemContainerLayout); // 动画结束后更新状态
                        }
                    });

                    // 添加每一帧到动画
                    for (Drawable frame : frames) {
                        // Each of the six frames lasts 80 ms, so setDuration receives 480 ms, the
                        // sum of the frame times.
                        item.bombAnimation.addFrame(frame, 80);
                    }
                    // 设置动画的总持续时间
                    item.bombAnimation.setDuration(frames.size() * 80);
                    // 设置动画为视图的背景
                    textView.setBackground(item.bombAnimation);
                    // 播放动画
                    item.bombAnimation.start();
                }
                break;
            case 4:
                // 匹配失败状态
                textView.setBackgroundResource(R.drawable.shape_gameitem_wrong);
                // The Handler posts to the looper of the thread calling updateItemView. After 500
                // ms the item returns to 0 and is redrawn, which lets it be pressed again, since
                // the listener ignores presses in state 4.
                if (!item.mismatchPending) { // 只有在 mismatchPending 为 false 时才启动延迟操作
                    item.mismatchPending = true;
                    // 创建一个新的Handler来延迟执行任务
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            item.state = 0; // 延迟后将状态改为默认状态
                            item.mismatchPending = false; // 重置标志位
                            updateItemView(itemContainerLayout); // 更新视图
                        }
                    }, 500); // 延迟500毫秒
                }
                break;
            case 5:
                // 匹配成功后动画播放完毕消失
                textView.setText("");
                textView.setBackground(null);
                // Clearing the tag and item.view detaches the item from its view. Its touch
                // listener was already removed when it matched, so nothing reads the null tag
                // afterwards.
                textView.setBackgroundResource(R.drawable.shape_gameitem_disapear); // 设置为消失的背景图
                // 清除与视图关联的标签
                view.setTag(null);
                // 清除与连连看项关联的视图引用
                item.view = null;
                break;
        }
    }

    /**
     * 视图创建完成后调用，初始化视图和游戏数据。
     * @param view 创建的视图
     * @param savedInstanceState 保存的实例状态
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The view lookups must run before startNewGame, which uses gameLayout, itemContainer,
        // rateText and timeText right away.
        super.onViewCreated(view, savedInstanceState);
        // 打开当前游戏页面
        activity.setTitleText(BookGlobals.searchText, "绘本单词游戏");

        // 初始化游戏布局和相关视图
        gameLayout = rootView.findViewById(R.id.llGameLink);
        itemContainer = rootView.findViewById(R.id.llLinkItem);
        timeText = rootView.findViewById(R.id.tvTimes);
        rateText = rootView.findViewById(R.id.tvRate);

        // 初始化帧动画列表
        frames = new ArrayList<>();
        // Every tile's explosion shares these frames. updateItemView reads them in state 3, and
        // their count sets the animation's duration.
        frames.add(this.getResources().getDrawable(R.drawable.animate_bomb_1));
        frames.add(this.getResources().getDrawable(R.drawable.animate_bomb_2));
        frames.add(this.getResources().getDrawable(R.drawable.animate_bomb_3));
        frames.add(this.getResources().getDrawable(R.drawable.animate_bomb_4));
        frames.add(this.getResources().getDrawable(R.drawable.animate_bomb_5));
        frames.add(this.getResources().getDrawable(R.drawable.animate_bomb_6));

        // 返回按钮点击事件，关闭当前页面并导航到绘本单词的单词列表
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                activity.navController.navigate(R.id.id_huibenwordlist, null, null);
            }
        });

        // 开始新游戏
        startNewGame();
    }

    /**
     * 连连看的触摸监听器内部类。
     */
    public class LinkTouchListener implements View.OnTouchListener {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // 获取连连看项
            LinkItem item = (LinkItem) v.getTag();
            // 获取item容器布局
            LinearLayout itemContainerLayout = (LinearLayout) v;
            // 获取文本视图
            TextView textView = (TextView) itemContainerLayout.getChildAt(zeroValue);

            // Returning true on ACTION_DOWN keeps this view receiving the rest of the gesture, so
            // the matching ACTION_UP or ACTION_CANCEL arrives here.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // 触摸按下事件
                if (item.state != 0 && item.state != 2) {
                    // Only tiles in state 0 or 2 accept a press. Tiles that are pressed,
                    // exploding, wrong or gone consume the event and stay unchanged.
                    return true;
                }

                // 启动计时器统计用时
                if (timer == null) {
                    // The first accepted press starts the clock. It counts down from 86400000 ms
                    // with a 77 ms tick, and elapsed time is that total minus what remains. For
                    // example, 86389000 ms remaining means 11000 ms, shown as 0:11.000.
                    timer = new CountDownTimer(86400000, 77) {
                        @Override
                        public void onTick(long l) {
                            if (!activity.isFinishing()) {
                                // 更新总时间
                                elapsedMillis = 86400000 - l;
                                // Values outside 1 to 86400000 are clamped to 0, which updateStats
                                // shows as the placeholder.
                                if ((elapsedMillis <= zeroValue) || (elapsedMillis> 86400000)) elapsedMillis = zeroValue;
                                // 更新统计信息
                                updateStats();
                            }
                        }

                        @Override
                        public void onFinish() {

                        }
                    };
                    timer.start();
                }

                // State 1 and the pressed background are set directly, without updateItemView, and
                // selectedItem is left untouched. The UP branch decides what the tap means.
                item.state = 1;
                item.mismatchPending = false; // 按下时清除待复位标志
                textView.setBackgroundResource(R.drawable.shape_gameitem_press);
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // 触摸抬起或取消事件
                if (item.state != 1) {
                    // An UP or CANCEL that did not follow an accepted press is not handled.
                    return false;
                }
                // A cancelled press is not a tap: the item only returns to the state it had before.
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // A cancelled press on the selected tile keeps it selected in state 2. Any
                    // other cancelled tile goes back to 0.
                    item.state = selectedItem == item ? 2 : 0;
                    updateItemView(v);
                    return true;
                }

                // 如果已经有选中的item
                if (selectedItem != null) {
                    // 再次选中同一个词汇，取消选中
                    if (selectedItem == item) {
                        // Tapping the selected tile again clears the selection without counting an
                        // attempt.
                        item.state = 0;
                        selectedItem = null;
                        updateItemView(v);
                    } else if (selectedItem.frontText.equals(item.frontText) && selectedItem.backText.equals(item.backText)) {
                        // 匹配成功，累计尝试次数
                        attempts++;
                        correctCount++;
                        // Both matched tiles go to state 3, which starts their explosions, and
                        // they lose their touch listeners so they cannot be pressed again.
                        selectedItem.state = 3;
                        updateItemView(selectedItem.view);
                        selectedItem.view.setOnTouchListener(null);
                        item.state = 3;
                        updateItemView(v);
                        v.setOnTouchListener(null);
                        selectedItem = null;
                        // 更新统计信息
                        updateStats();

                        // 检查是否所有item都匹配成功
                        if (correctCount >= pairCount) {
                            // correctCount only grows on a match, so reaching pairCount means
                            // every pair is gone. The clock stops first, so the dialog gets the
                            // last time text shown.
                            activity.playSuccessSound();//活动页面连连看所有词条消除了
                            // 游戏结束，停止所有相关计时器
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                            // 显示游戏结束对话框
                            String timeTextStr = timeText.getText().toString();
                            String rateTextStr = rateText.getText().toString();
                            // The dialog receives the texts currently on screen rather than values
                            // recomputed from the counters.
                            GameFinishDialog dialog = new GameFinishDialog(activity, timeTextStr, rateTextStr, 1, new GameFinishChoiceListener(hbGameLink.this));
                            Dialog finishDialog = dialog.dialog;
                            if (finishDialog != null && finishDialog.getWindow() != null) {
                                dialog.dialog.getWindow().setContentView(dialog.view);
                                // The width is MainApp.readCount times 0.88, cast down to an int,
                                // and the height wraps the content. setCancelable(false) stops the
                                // back key from dismissing the dialog.
                                dialog.dialog.getWindow().setLayout((int) (MainApp.readCount * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
                                dialog.dialog.setCancelable(false);
                                dialog.dialog.show();
                            }
                        } else {
                            activity.playRightSound();//匹配成功
                        }
                    } else {
                        // 匹配失败，累计尝试次数
                        attempts++;
                        // A mismatch counts an attempt but not a correct one, marks both tiles
                        // wrong and clears the selection. Each tile's own 500 ms reset in
                        // updateItemView returns it to 0.
                        selectedItem.state = 4;
                        updateItemView(selectedItem.view);
                        item.state = 4;
                        updateItemView(v);
                        selectedItem = null;
                        // 更新统计信息
                        updateStats();
                        activity.playWrongSound();//匹配失败
                    }
                } else {
                    // 选中当前item
                    item.state = 2;
                    // With nothing selected, this tile becomes the selection and waits for a
                    // second tap.
                    selectedItem = item;
                    updateItemView(v);
                }
                return true;
            }
            // Move events and other actions fall through here unhandled.
            return false;
        }
    }

}
