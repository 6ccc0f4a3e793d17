/*
 * Forwards each result that this ResultReceiver receives, on the given handler's thread when a
 * handler is supplied, to a listener installed afterwards; results that arrive while no listener
 * is set are dropped.
 */
package com.velsalin.rolo.tasks;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class CallbackReceiver extends ResultReceiver {
	private ReceiveListener listener;
	
	public CallbackReceiver(Handler handler) {
		super(handler);
	}
	
	public void setListener(ReceiveListener receiveListener) {
		this.listener = receiveListener;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		if (listener != null) {
			listener.onResult(resultCode, resultData);
		}
	}
	
	public static interface ReceiveListener {
		public void onResult(int resultCode, Bundle resultData);
	}
}
