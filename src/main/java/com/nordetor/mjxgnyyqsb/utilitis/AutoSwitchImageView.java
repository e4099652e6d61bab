package com.nordetor.mjxgnyyqsb.utilitis;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.Random;

import app.consent.ImageSwitchListener;

/**
 * Cycles through imageResIds with a fade-out. Follow-up steps are driven by the listener attached
 * to each fade.
 */
public class AutoSwitchImageView extends AppCompatImageView {
	public int currentIndex;
	public int[] imageResIds;
	public boolean randomOrder; // 控制是否随机切换顺序
	public boolean stopWhenDone; // 为 false 时，顺序切换在最后一张后停止
	public SwitchTask switchTask;

	public AutoSwitchImageView(Context context) {
		super(context, null);
	}

	public AutoSwitchImageView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}

	public AutoSwitchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public AutoSwitchImageView setImageResIds(int[] imageResIds) {
		this.imageResIds = imageResIds;
		// randomOrder must be set before this call to pick a random start; otherwise the start is
		// index 0. An empty array leaves the current image unchanged.
		this.currentIndex = randomOrder && imageResIds.length > 0 ? new Random().nextInt(imageResIds.length) : 0;
		if (imageResIds.length > 0) { // 避免空数组未初始化图片
			this.setImageResource(imageResIds[currentIndex]);
		}
		return this;
	}
	// 启动自动切换（延迟后触发第一次切换）
	public void startAutoSwitch() {
		// 检查资源是否为空（避免空数组导致切换失败）
		if (imageResIds == null || imageResIds.length == 0) {
			return;
		}
		// Cancels a pending task so a restart does not run two cycles at once.
		if (switchTask != null) {
			removeCallbacks(switchTask);
			switchTask = null;
		}
		switchTask = new SwitchTask();
		postDelayed(switchTask, 5500); // 初始延迟设为5500ms
	}

	// 停止自动切换（防止内存泄漏）
	public void stopAutoSwitch() {
		if (switchTask != null) {
			removeCallbacks(switchTask);
			switchTask = null;
		}
	}

	// 切换任务：更新图片+处理循环/停止逻辑
	public class SwitchTask implements Runnable {
		@Override
		public void run() {
			// 终止条件：
			// 1. 顺序切换且已达最后一张
			// 2. stopWhenDone 标志为 false
			boolean shouldStop = !randomOrder && (currentIndex == imageResIds.length - 1) && !stopWhenDone;
			if (shouldStop) {
				removeCallbacks(this);
				return;
			}
			// 创建淡出动画
			AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
			// Keeps the view transparent after the 830 ms fade ends.
			fadeOut.setFillAfter(true);
			fadeOut.setDuration(830);
			startAnimation(fadeOut);

			fadeOut.setAnimationListener(new ImageSwitchListener(AutoSwitchImageView.this, this));
		}
	}
}
