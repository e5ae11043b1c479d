/*
 * Runs queued tasks one at a time on the thread that calls run(). addTaskQueue puts beans on an
 * unbounded blocking queue, and the loop calls the handler that setTask registered under each
 * bean's action string, so every queued action needs a handler. The loop ends on interrupt or
 * after a "destroy" task, then empties both the queue and the map.
 */
package com.allania.mobile.plugins.jetty;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.cordova.CallbackContext;

class TaskRunner implements Runnable {

	interface Task {
		void execute(String args, CallbackContext ctx);
	}

	private BlockingQueue<TaskBean> _queue;
	private Map<String, Task> _map;
	
	public TaskRunner() {
		
		_queue = new LinkedBlockingQueue<TaskBean>();
		_map = new HashMap<String , Task>();
	}
	
	public void setTask(String action, Task task) {
		
		_map.put(action, task);
	}
	
	public boolean addTaskQueue(TaskBean task) {
		
		boolean ret = false;
		
		try {
			_queue.put(task);
			ret = true;
		} catch (InterruptedException ignore) {}
		
		return ret;
	}

	@Override
	public void run() {
		for (;;) {
			TaskBean task = null;
			try {
				task = _queue.take();
			} catch (InterruptedException ignore) {
				break;
			}
			String action = task.getAction();
			_map.get(action).execute(task.getRawArgs(), task.getCtx());
			// The destroy handler still runs before the loop exits.
			if ("destroy".equals(action)) {
				break;
			}
		}
		_queue.clear();
		_map.clear();
	}
}
