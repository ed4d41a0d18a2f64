/*
 * Runs one HTTP GET at a time on an AsyncTask and reports to a Listener either the body plus the
 * server's Date header in milliseconds, or a failure name and code. The static sCurrent holds the
 * running task: begin refuses to start while it is set, and cancel, onPostExecute and onCancelled
 * clear it. doInBackground builds and configures the connection, requires a 200 response and reads
 * the body. Helper steps record failures through error() into mError, which onPostExecute checks
 * to pick the callback.
 */
package com.welrovo.artemis;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

final class HttpConnector {

	private static final boolean DEBUG_FLAG = false;
	private static final boolean ENABLE_DEBUG_LOG = false;
	private static final String LOG_TAG = News.class.getSimpleName();
	private static MyTask sCurrent = null;

	interface Listener {
		void onSuccess(String body, long requestTime);

		void onFailure(String reason, int responseCode);
	}

	private enum InternalError {
		IncompleteTask,
		MalformedUrl,
		CannotOpenConnection,
		CannotConnectToServer,
		CannotGetResponse,
		CannotGetDate,
		ResponseIsNotOk,
		IOError,
		TaskCompletedWithNoError;
	}

	static void begin(String url, Listener listener) {
		// A second request while one is running is dropped, and its listener is never called.
		if (null != sCurrent) {
			debugLog("Cannot run multiple flows at same time.");
			return;
		}
		sCurrent = new MyTask(listener);
		sCurrent.execute(url);
	}

	static void cancel() {
		if (null != sCurrent) {
			// After cancel, AsyncTask runs onCancelled instead of onPostExecute, so the listener
			// gets no callback; clearing the slot here lets begin start a new task at once.
			sCurrent.cancel(true);
			sCurrent = null;
		}
	}

	private HttpConnector() {
		// no-op
	}

	private static void debugLog(String message) {
		if (ENABLE_DEBUG_LOG) {
			Log.i(LOG_TAG, message);
		}
	}

	private static class MyTask extends AsyncTask<String, String, String> {

		private HttpURLConnection mConn = null;
		private long mRequestTime = 0;
		/**
		 * Only a 200 response moves this to TaskCompletedWithNoError, so every early return is
		 * reported as a failure.
		 */
		private InternalError mError = InternalError.IncompleteTask;
		/**
		 * Set only on the non-200 path, so it also carries the negative step markers from
		 * openConnection.
		 */
		private int mErrorCode = 0;
		private final Listener mListener;

		private MyTask(Listener listener) {
			this.mListener = listener;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			mConn = makeConnection(url);
			if (null == mConn) {
				return null;
			}
			mConn.setConnectTimeout(5000);
			mConn.setReadTimeout(5000);
			mConn.setUseCaches(false);
			mConn.addRequestProperty("Cache-Control", "no-cache, no-store");

			ResponseResult responseResult = new ResponseResult();
			int responseCode = openConnection(mConn, responseResult);
			if (HttpURLConnection.HTTP_OK != responseCode) {
				mConn.disconnect();
				// A failed connect returns -1, so mErrorCode becomes -1, and the specific reason
				// that error() stored is replaced by ResponseIsNotOk.
				mErrorCode = responseCode;
				mError = InternalError.ResponseIsNotOk;
				return null;
			}
			// This is 0 when the response has no Date header.
			this.mRequestTime = responseResult.responseDate;
			// Set before the body is read so that an IOError recorded by readBody overrides it and
			// turns the result into a failure.
			mError = InternalError.TaskCompletedWithNoError;
			String res = readBody(mConn);

			mConn.disconnect();

			return res;
		}

		/**
		 * Lets openConnection return the Date value alongside the response code.
		 */
		private static class ResponseResult {
			public long responseDate = -1;
		}

		private HttpURLConnection makeConnection(String url) {
			URL _url;
			try {
				_url = new URL(url);
			} catch (MalformedURLException e) {
				error(e, InternalError.MalformedUrl);
				return null;
			}
			HttpURLConnection conn;
			try {
				conn = (HttpURLConnection) _url.openConnection();
				conn.setRequestMethod("GET");
			} catch (IOException e) {
				error(e, InternalError.CannotOpenConnection);
				return null;
			}
			return conn;
		}

		/**
		 * Returns the HTTP status, or -1 if connect fails, -2 if the status can't be read, or -3
		 * if reading the date throws.
		 */
		private int openConnection(HttpURLConnection conn, ResponseResult output) {
			try {
				conn.connect();
			} catch (IOException e) {
				error(e, InternalError.CannotConnectToServer);
				return -1;
			}
			int responseCode;
			try {
				responseCode = conn.getResponseCode();
			} catch (IOException e) {
				error(e, InternalError.CannotGetResponse);
				return -2;
			}
			long responseDate = 0;
			try {
				responseDate = conn.getHeaderFieldDate("Date", 0);
			} catch (RuntimeException e) {
				error(e, InternalError.CannotGetDate);
				return -3;
			}
			output.responseDate = responseDate;
			return responseCode;
		}

		private String readBody(HttpURLConnection conn) {
			InputStream is;
			try {
				is = conn.getInputStream();
			} catch (IOException e) {
				error(e, InternalError.IOError);
				return null;
			}
			// Uses the platform default charset. readLine drops line terminators, so "a\nb"
			// becomes "ab".
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			StringBuilder out = new StringBuilder();

			String line;
			try {
				while (null != (line = br.readLine())) {
					out.append(line);
				}
			} catch (IOException e) {
				// Keeps the partial text, but mError is now IOError, so the caller is told it
				// failed.
				error(e, InternalError.IOError);
				// does not return
			}
			try {
				br.close();
			} catch (IOException e) {
				error(e, InternalError.IOError);
			}
			return out.toString();
		}

		/**
		 * Later calls overwrite earlier ones, so only the last failing step is reported.
		 */
		private void error(Exception e, InternalError err) {
			if (ENABLE_DEBUG_LOG) {
				final String LOG = "=====ERROR=====";
				Log.e(LOG_TAG, LOG + err.name() + ":" + e.getMessage());
				e.printStackTrace();
				Log.e(LOG_TAG, LOG);
			}
			mError = err;
		}

		@Override
		protected void onPostExecute(String body) {
			if (InternalError.TaskCompletedWithNoError == mError) {
				mListener.onSuccess(body, mRequestTime);
			} else {
				mListener.onFailure(mError.name(), mErrorCode);
			}
			// Frees the slot after the callback, so a listener that calls begin from inside its
			// callback is refused.
			sCurrent = null;
		}

		@Override
		protected void onCancelled() {
			// mConn is null if the task is cancelled before makeConnection has run.
			if (null != mConn) {
				mConn.disconnect();
			}
			sCurrent = null;
		}
	}
}
