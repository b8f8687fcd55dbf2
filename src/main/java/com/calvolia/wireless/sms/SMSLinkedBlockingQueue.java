/*
 * Bounded FIFO blocking queue over a LinkedList, where one ReentrantLock guards the list and both
 * conditions, while an AtomicInteger count lets size and remainingCapacity read without locking.
 * offer waits on notFull while count equals capacity, then insert appends and signals notEmpty;
 * poll waits on notEmpty while count is zero, then dequeue removes the head and signals notFull.
 * put and take are the timed forms with an effectively unbounded wait, and the protected lock,
 * condition, count and extract let a subclass build its own take.
 */
package com.calvolia.wireless.sms;

import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 链表阻塞队列，内部的锁、条件和计数对子类 SmsSendQueue 开放，以便其在 take() 中加入速度和滑带控制。
 * 
 * 所有对元素链表的访问都在 takeLock 之下进行。
 */
public class SMSLinkedBlockingQueue<E> extends AbstractQueue<E> implements BlockingQueue<E>, java.io.Serializable {

	private static final long serialVersionUID = -2468255417512367541L;

	/** 队列容量 */
	protected final int capacity;

	/** 当前元素个数 */
	protected final AtomicInteger count = new AtomicInteger(0);

	/** 元素链表 */
	private final LinkedList<E> items = new LinkedList<E>();

	/** 取元素及访问链表时持有的锁 */
	protected final ReentrantLock takeLock = new ReentrantLock();

	/** 等待元素的条件 */
	protected final Condition notEmpty = takeLock.newCondition();

	/** 等待空位的条件 */
	private final Condition notFull = takeLock.newCondition();

	/**
	 * With Integer.MAX_VALUE as capacity, offer fails or waits only once that many elements are
	 * held.
	 */
	public SMSLinkedBlockingQueue() {
		this(Integer.MAX_VALUE);
	}

	public SMSLinkedBlockingQueue(int capacity) {
		if (capacity <= 0)
			throw new IllegalArgumentException();
		this.capacity = capacity;
	}

	/** 取出队首元素；调用者持有 takeLock，count 由调用者维护 */
	protected E extract() {
		// Leaves count and notFull alone, so a caller using it directly must decrement count and
		// call signalNotFull; on an empty list removeFirst throws NoSuchElementException.
		return items.removeFirst();
	}

	/** 唤醒一个等待空位的 put */
	protected void signalNotFull() {
		// Condition.signal requires the owning lock held; being reentrant, the lock also works for
		// a caller that already holds it.
		takeLock.lock();
		try {
			notFull.signal();
		} finally {
			takeLock.unlock();
		}
	}

	/** 取出队首元素并唤醒一个等待空位的 put；调用者持有 takeLock */
	private E dequeue() {
		E x = extract();
		count.getAndDecrement();
		notFull.signal();
		return x;
	}

	private void insert(E e) {
		items.addLast(e);
		count.getAndIncrement();
		notEmpty.signal();
	}

	public int size() {
		return count.get();
	}

	public int remainingCapacity() {
		return capacity - count.get();
	}

	public void put(E e) throws InterruptedException {
		offer(e, Long.MAX_VALUE, TimeUnit.NANOSECONDS);
	}

	public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
		if (e == null)
			throw new NullPointerException();
		long nanos = unit.toNanos(timeout);
		takeLock.lockInterruptibly();
		try {
			// A loop rather than an if, so a woken producer rechecks fullness; awaitNanos returns
			// the time left, so repeated wakeups keep counting down the one timeout.
			while (count.get() == capacity) {
				if (nanos <= 0)
					return false;
				nanos = notFull.awaitNanos(nanos);
			}
			insert(e);
			return true;
		} finally {
			takeLock.unlock();
		}
	}

	public boolean offer(E e) {
		if (e == null)
			throw new NullPointerException();
		takeLock.lock();
		try {
			if (count.get() == capacity)
				return false;
			insert(e);
			return true;
		} finally {
			takeLock.unlock();
		}
	}

	public E take() throws InterruptedException {
		return poll(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
	}

	public E poll(long timeout, TimeUnit unit) throws InterruptedException {
		long nanos = unit.toNanos(timeout);
		takeLock.lockInterruptibly();
		try {
			while (count.get() == 0) {
				if (nanos <= 0)
					return null;
				nanos = notEmpty.awaitNanos(nanos);
			}
			return dequeue();
		} finally {
			takeLock.unlock();
		}
	}

	public E poll() {
		takeLock.lock();
		try {
			if (count.get() == 0)
				return null;
			return dequeue();
		} finally {
			takeLock.unlock();
		}
	}

	public E peek() {
		takeLock.lock();
		try {
			return items.peekFirst();
		} finally {
			takeLock.unlock();
		}
	}

	public boolean remove(Object o) {
		takeLock.lock();
		try {
			if (!items.remove(o))
				return false;
			count.getAndDecrement();
			notFull.signal();
			return true;
		} finally {
			takeLock.unlock();
		}
	}

	/** 返回当前元素的快照上的迭代器 */
	public Iterator<E> iterator() {
		takeLock.lock();
		try {
			// Copying under the lock gives a fixed snapshot; removing through this iterator
			// changes only the copy.
			return new LinkedList<E>(items).iterator();
		} finally {
			takeLock.unlock();
		}
	}

	public int drainTo(Collection<? super E> c) {
		return drainTo(c, Integer.MAX_VALUE);
	}

	public int drainTo(Collection<? super E> c, int maxElements) {
		int n = 0;
		E x;
		// Each element comes from its own poll, so other threads may interleave between takes; a
		// maxElements of zero or less drains nothing.
		while (n < maxElements && (x = poll()) != null) {
			c.add(x);
			n++;
		}
		return n;
	}
}
