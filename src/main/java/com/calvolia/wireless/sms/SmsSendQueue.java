package com.calvolia.wireless.sms;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 提交短信缓冲 短信提交速度控制队列
 * 
 * 注意：调用queue.take()后，一定要成功提交短信，不然就会超过滑带限制
 * 
 * @param <E>
 */
public class SmsSendQueue<E> extends SMSLinkedBlockingQueue<E> {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 5093693626606360447L;

	private ScheduledExecutorService scheduExec = null;

	private int slidelimit = Integer.MAX_VALUE;// 滑带限制
	private int speedlimit = Integer.MAX_VALUE;// 速度限制：表示1秒内能提交短信的条数

	private int available = slidelimit;// 现有可用滑带,每提交一条短信减少1个,如果有提交响应增加1个

	private int nowspeed = 0;// 当前1秒内提交短信条数，1秒后清零

	/** Wait queue for waiting takes */
	private final Condition notAvailable = takeLock.newCondition();

	/** 速度是否超过 Wait queue for waiting takes */
	private final Condition overSpeed = takeLock.newCondition();

	/** 暂停状态 Wait queue for waiting takes */
	private final Condition pauseC = takeLock.newCondition();

	private boolean startTake = true;

	private AtomicBoolean pause = new AtomicBoolean(true);// 暂停(开始提交短信前，需要先恢复)，默认是暂停状态

	/**
	 * 提取一条短信提交消息 速度控制
	 * 
	 * 注意：调用queue.take()后，一定要成功提交短信，不然就会超过滑带限制
	 */
	@Override
	public E take() throws java.lang.InterruptedException {
		// 没有速度控制 & 滑带控制 执行原始的take
		if (speedlimit == Integer.MAX_VALUE && slidelimit == Integer.MAX_VALUE)
			return super.take();

		E x = null;
		int c = -1;
		AtomicInteger count = this.count;
		final ReentrantLock takeLock = this.takeLock;

		takeLock.lockInterruptibly();
		try {
			// 第一次运行 开启速度控制
			if (startTake && speedlimit != Integer.MAX_VALUE)
				start();

			try {
				while (count.get() == 0)
					notEmpty.await();
			} catch (java.lang.InterruptedException ie) {
				notEmpty.signal(); // propagate to non-interrupted thread
				throw ie;
			}
			// The waits run in order: element present, then window slot, then speed budget, then
			// not paused. Because each can sleep, an earlier condition may no longer hold when a
			// later wait returns.
			try {
				while (available == 0 && count.get() > 0)
					notAvailable.await();
			} catch (java.lang.InterruptedException ie) {
				notAvailable.signal(); // propagate to non-interrupted thread
				throw ie;
			}
			try {
				while (nowspeed >= speedlimit && count.get() > 0)
					overSpeed.await();
			} catch (java.lang.InterruptedException ie) {
				overSpeed.signal(); // propagate to non-interrupted thread
				throw ie;
			}

			try {
				while (pause.get())
					pauseC.await();
			} catch (java.lang.InterruptedException ie) {
				pauseC.signal(); // propagate to non-interrupted thread
				throw ie;
			}

			// This rechecks every condition after the waits. If one fails here, take() returns
			// null and c stays -1, so the caller must handle a null element.
			if (available != 0 && nowspeed < speedlimit && count.get() > 0) {
				x = extract();
				// Only this take decrements the window and only addAvailable() increments it. A
				// taken message that never gets a submit response keeps its slot forever.
				if (slidelimit != Integer.MAX_VALUE)
					available--;
				if (speedlimit != Integer.MAX_VALUE)
					nowspeed++;
				c = count.getAndDecrement();
				if (c > 1)
					notEmpty.signal();
			}
		} finally {
			takeLock.unlock();
		}
		// c is the count before the decrement, so c == capacity means the queue was full until now
		// and a blocked put can proceed.
		if (c == capacity)
			signalNotFull();
		return x;
	}

	private void start() {
		// Any earlier timer of this queue is shut down before a new one is made, so only one reset
		// task runs per start. Each queue has its own timer, so one queue's start leaves another's
		// running.
		available = slidelimit;
		nowspeed = 0;

		if (scheduExec != null && !scheduExec.isShutdown())
			scheduExec.shutdown();

		scheduExec = Executors.newScheduledThreadPool(1);
		scheduExec.scheduleWithFixedDelay(new ResetNowspeed(), 1, 1, TimeUnit.SECONDS);

		startTake = false;
	}

	/**
	 * 重置线程池
	 */
	public void shutdown() {

		if (scheduExec != null && !scheduExec.isShutdown())
			scheduExec.shutdown();

		startTake = true;
		nowspeed = 0;
	}

	public void addAvailable() {
		if (slidelimit != Integer.MAX_VALUE) {
			final ReentrantLock takeLock = this.takeLock;
			takeLock.lock();
			try {
				// The window is capped at slidelimit, so extra or duplicate submit responses
				// cannot push it above the configured size.
				if (available != slidelimit) {
					available++;
					notAvailable.signal();
				}
			} finally {
				takeLock.unlock();
			}
		}

	}

	/**
	 * 暂停短信提交
	 */
	public void pause() {

		pause.set(true);

	}

	/**
	 * 开始短信提交 默认是暂停状态
	 */
	public void resume() {
		// A second resume() is a no-op; only the transition from paused signals a waiting taker.
		if (!pause.get())
			return;
		pause.set(false);

		takeLock.lock();
		try {
			pauseC.signal();
		} finally {
			takeLock.unlock();
		}
	}

	class ResetNowspeed extends Thread {

		@Override
		public void run() {
			// Fires every second: clears the per-second count and wakes one taker blocked on
			// overSpeed.
			if (speedlimit != Integer.MAX_VALUE) {
				takeLock.lock();
				try {
					nowspeed = 0;
					overSpeed.signal();
				} finally {
					takeLock.unlock();
				}
			}
		}
	}

	/**
	 * 获取速度限制
	 * 
	 * @return
	 */
	public int getSpeedlimit() {
		return speedlimit;
	}

	/**
	 * 设置速度限制
	 * 
	 * @param speedlimit
	 */
	public void setSpeedlimit(int speedlimit) {
		// Zero or a negative value means no speed limit (Integer.MAX_VALUE). The current count is
		// cleared as well.
		if (speedlimit <= 0)
			this.speedlimit = Integer.MAX_VALUE;
		else
			this.speedlimit = speedlimit;
		this.nowspeed = 0;
	}

	/**
	 * 获取滑带限制
	 * 
	 * @return
	 */
	public int getSlidelimit() {
		return slidelimit;
	}

	/**
	 * 设置滑带限制
	 * 
	 * @param slidelimit
	 */
	public void setSlidelimit(int slidelimit) {
		// Zero or a negative value means no window limit. This resets available to the full
		// window, which discards the count of responses still pending.
		if (slidelimit <= 0) {
			this.slidelimit = Integer.MAX_VALUE;
			available = Integer.MAX_VALUE;
		} else {
			this.slidelimit = slidelimit;
			available = slidelimit;
		}

	}

	public boolean isPause() {
		return pause.get();
	}
}
