/*
 * Blocking FIFO guarded by its own monitor: increase waits while the queue is full, decrease waits
 * while it is empty, and each successful call notifies one waiter. Timeouts are in milliseconds;
 * the overloads without a timeout pass Long.MAX_VALUE, which waits indefinitely in practice.
 */
package com.landicorp.robert.comm.link;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 阻塞队列
 */
public class SyncQueue 
{
	private Queue queue;
	private int capacity;
	
	public SyncQueue() 
	{
		queue = new LinkedList();
		capacity = Integer.MAX_VALUE;
	}
	
	public SyncQueue(int capacity) 
	{
		queue = new LinkedList();
		this.capacity = capacity;
	}

	public synchronized boolean increase(Object obj,long timeout) 
	{
		while(queue.size() >= capacity)
		{
			try 
			{
				long beginTime=System.currentTimeMillis();
				wait(timeout);
				if(timeout!=0){
					// Elapsed time is measured per wait, not in total, so a wakeup that still
					// finds the queue full starts a fresh timeout; a timeout of 0 waits until
					// notified.
					if(System.currentTimeMillis()-beginTime>=timeout)
					{
						return false;
					}
				}
			} 
			catch (InterruptedException e) 
			{
				// On interrupt the call gives up only if there is still no room; otherwise it goes
				// on to insert.
				if(queue.size() >= capacity)
				{
					return false;
				}
			}
		}
		
		if(!queue.offer(obj)) 
		{
			return false;
		}
		
		notify();
		
		return true;
	}
	
	public boolean increase(Object obj)
	{
		return this.increase(obj,Long.MAX_VALUE);
	}
	
	public synchronized Object decrease(long timeout) 
	{
		while(queue.size() <= 0) 
		{
			try 
			{
				long beginTime=System.currentTimeMillis();
				wait(timeout);
				if(timeout!=0)
				{
					if(System.currentTimeMillis()-beginTime>=timeout)
					{
						return null;
					}
				}
			} 
			catch (InterruptedException e) 
			{
				if(queue.size() <= 0) 
				{
					return null;
				}
			}		
		}
		
		Object obj = queue.poll();
		
		notify();
		
		return obj;
	}
	
	public Object decrease()
	{
		return this.decrease(Long.MAX_VALUE);
	}
	
	public synchronized int getCurrentCount()
	{
		return queue.size();
	}
	
	public synchronized int getMaxCount()
	{
		return capacity;
	}
	
	public synchronized void clear()
	{
		queue.clear();
		notify();
	}
}
