package com.quanetro.dxtg.common;

/**
 * Mutex - implement a classic "mutual exclusion" lock. This synchronizer uses
 * the Java inter-thread communication mechanisms of "synchronized", wait() and
 * notify() to implement basic mutual exclusion. If multiple threads contend for
 * a mutex, one of them will be blocked until the thread that has the mutex
 * issues a release(). The owning thread may acquire the mutex again; each
 * acquisition must be matched by a release(). This synchronizer also
 * implements an attempt() method that allows a thread to try to lock the mutex
 * with a timeout.
 */

public class Mutex
{
	public Mutex()
	{
	}

	/**
	 * Acquire the lock, possibly blocking until it is available. If our
	 * <code>wait()</code> is interrupted, another waiter is notified before
	 * the exception is rethrown.
	 * 
	 * @throws InterruptedException , if the thread is interrupted
	 */
	public void acquire() throws InterruptedException
	{
		// The lock is reentrant: the owning thread passes straight through and only mRefCount
		// grows.
		synchronized (this)
		{
			try
			{
				/* !locked */
				while (mOwnerThread != null
						&& mOwnerThread != Thread.currentThread())
					wait();

				/* locked */
				++mRefCount;
				mOwnerThread = Thread.currentThread();
			} catch (InterruptedException e)
			{
				// A user may have interrupted our wait, so be sure we
				// notify any waiters we may have created.
				notify();

				throw e;
			}
		}
	}

	/**
	 * Release the lock and notify any threads waiting for notification.
	 */
	public synchronized void release()
	{
		// Clamping at zero keeps extra release calls from driving the count negative.
		mRefCount = Math.max(0, mRefCount - 1);
		if (mRefCount == 0)
		{
			mOwnerThread = null;
			// Wake a single waiter.
			notify();
		}
	}

	/**
	 * Acquire the mutex or time out.
	 * 
	 * If our <code>wait()</code> is interrupted, another waiter is notified
	 * before the exception is rethrown.
	 * 
	 * @param msecs , maximum time in milliseconds to block for the lock
	 * @return <code>true</code> if we got the lock
	 * @throws InterruptedException , if the thread is interrupted
	 */
	public boolean attempt(long msecs) throws InterruptedException
	{
		synchronized (this)
		{
			boolean ret = true;

			if (mOwnerThread == null
					|| Thread.currentThread() == mOwnerThread)
			{
				++mRefCount;
				mOwnerThread = Thread.currentThread();
				ret = true;
			}
			else if (msecs <= 0)
				ret = false;
			else
			{
				long waitTime = msecs;
				long start = System.currentTimeMillis();
				try
				{
					for (;;)
					{
						// Every wake-up rechecks ownership and sleeps only for the time left. For
						// example, with msecs of 100 and 30 ms gone, the next wait is 70 ms.
						wait(waitTime);

						/* while no thread owns the mutex */
						if (mOwnerThread == null
								|| Thread.currentThread() == mOwnerThread)
						{
							++mRefCount;
							mOwnerThread = Thread.currentThread();
							break;
						}
						else
						{
							waitTime = msecs
									- (System.currentTimeMillis() - start);
							if (waitTime <= 0)
								return false;
						}
					}
				} catch (InterruptedException e)
				{
					// Make sure waiters we created get notified.
					notify();

					throw e;
				}
			}

			return ret;
		}
	}

	/**
	 * Predicate that returns <code>true</code> if the lock is currently held
	 * by another thread.
	 * 
	 * @return <code>true</code> if another thread has the lock
	 */
	public synchronized boolean locked()
	{
		// This is false for the owning thread, so it reports contention, not merely whether the
		// lock is held.
		return (!(mOwnerThread == null || Thread.currentThread() == mOwnerThread));
	}

	protected int mRefCount = 0;
	protected Thread mOwnerThread = null;
}
