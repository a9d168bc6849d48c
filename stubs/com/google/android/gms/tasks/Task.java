/*
 * Stand-in for Google Play services' Task (a device service, absent here): a result or a failure
 * that is known at once; each listener gets it on the main thread, as Play services delivers.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
	private final TResult m_result;
	private final Exception m_exception;

	private Task(TResult result, Exception exception) {
		m_result = result;
		m_exception = exception;
	}

	public static <TResult> Task<TResult> forResult(TResult result) {
		return new Task<TResult>(result, null);
	}

	public static <TResult> Task<TResult> forException(Exception exception) {
		return new Task<TResult>(null, exception);
	}

	public Task<TResult> addOnSuccessListener(Activity activity, final OnSuccessListener<? super TResult> listener) {
		if (m_exception == null) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onSuccess(m_result);
				}
			});
		}
		return this;
	}

	public Task<TResult> addOnFailureListener(Activity activity, final OnFailureListener listener) {
		if (m_exception != null) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onFailure(m_exception);
				}
			});
		}
		return this;
	}

	public Task<TResult> addOnCompleteListener(Activity activity, final OnCompleteListener<TResult> listener) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(Task.this);
			}
		});
		return this;
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
