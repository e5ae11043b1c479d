package com.allania.mobile.plugins.jetty;

import org.apache.cordova.CallbackContext;

/**
 * One queued call for TaskRunner: the action, its raw args and the callback to answer.
 */
class TaskBean {

	private String _action;
	private String _rawArgs;
	private CallbackContext _ctx;

	public TaskBean(String action, String rawArgs, CallbackContext ctx) {
		
		_action = action;
		_rawArgs = rawArgs;
		_ctx = ctx;
	}

	public String getAction() {
		return _action;
	}

	public String getRawArgs() {
		return _rawArgs;
	}

	public CallbackContext getCtx() {
		return _ctx;
	}
}
