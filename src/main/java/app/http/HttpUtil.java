/*
 * Wraps HTTP work for an Android app: multipart and URL-encoded form posts, JSON posts, plain
 * GETs, resumable file downloads and multipart file uploads, plus a reachability probe. Most calls
 * go through execute or executeRequest, which run the request on a fresh worker thread and wait on
 * a holder object for at most 30 seconds. Checked exceptions are rethrown unwrapped through
 * sneakyThrow. One volatile cancelled flag is shared by the form post and download loops: each
 * clears it on entry, and abort sets it so that the loop running at that time stops at its next
 * chunk.
 */
package app.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import app.settings.CacheClearable;
import app.ui.AppLogger;

/**
 * One instance can serve many calls, but the cancelled flag is shared, so abort stops whichever
 * form post or download is reading at that moment.
 */
public class HttpUtil implements CacheClearable {

	private AppLogger logger = new AppLogger(HttpUtil.class.getName());
	private Context context;

	public interface ProgressListener {
		public void onProgress(long progress);
	}

	/**
	 * Only postFormData and downloadResumable read this flag, and both reset it to false when they
	 * start, so an abort made before a call begins has no effect.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Instantiates a new HttpUtil.
	 * 
	 * @param context
	 *            the context
	 */
	public HttpUtil(Context context) {
		this.context = context;

		SSLContext sslcontext;
		try {
			sslcontext = SSLContext.getInstance("TLS");

			// null trust managers: the platform's default certificate validation is used
			sslcontext.init(null, null, new SecureRandom());
			// This replaces the default socket factory for every HttpsURLConnection in the
			// process, not only for this instance. If setup fails, the error is logged and the
			// object is still built.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext.getSocketFactory());
		} catch (Exception e) {
			logger.error("Cannot setup SSL context", e);
		}
	}

	/**
	 * Nothing is cached here, so clearing has nothing to do.
	 */
	@Override
	public void clear() {

	}

	/**
	 * Only sets the flag; requests are aborted later by the read loops that check it.
	 */
	public void abort() {
		cancelled = true;
	}

	/**
	 * Blocks the calling thread for up to 30 seconds while a worker thread runs the request. The
	 * holder is the shared monitor: the worker fills response or error and then notifies. A worker
	 * exception is rethrown as is; if neither field is set after the wait, a timeout exception is
	 * thrown.
	 */
	public HttpResponse execute(final HttpUriRequest request) {
		try {
			final HttpClient client = new SslHttpClient();
			final ResponseHolder holder = new ResponseHolder();
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {

					try {
						long ts1 = System.currentTimeMillis();
						holder.response = client.execute(request);
						long ts2 = System.currentTimeMillis();
						Log.i("doRequest", "response time: " + (ts2 - ts1) + " ms");
					} catch (Exception e) {
						holder.error = e;
						e.printStackTrace();
					}
					try {
						synchronized (holder) {
							holder.notify();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			thread.start();

			// If the worker finishes after 30000 ms, the wait has already returned and the caller
			// gets the timeout even though the request completed.
			synchronized (holder) {
				// The worker may already be done; its notify would then come before this wait.
				if (holder.response == null && holder.error == null)
					holder.wait(30000);
			}

			if (holder.error != null)
				throw holder.error;
			if (holder.response == null) {
				Log.i("doRequest", "doRequest timeout!");
				throw new Exception("doRequest timeout!");
			} else
				return holder.response;
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Sends each map entry as a UTF-8 multipart text part. Only a 200 is accepted; any other
	 * status aborts the request and throws IOException. The body is buffered whole and decoded
	 * with the platform default charset.
	 */
	public String postFormData(String posturl, Map<String, String> post_variables) {

		try {
			cancelled = false;
			HttpPost request = new HttpPost(posturl);
			org.apache.http.entity.mime.MultipartEntity ent = new org.apache.http.entity.mime.MultipartEntity();
			for (Map.Entry<String, String> entry : post_variables.entrySet()) {
				ent.addPart(entry.getKey(), new StringBody(entry.getValue(), java.nio.charset.Charset.forName("UTF-8")));
			}
			request.setEntity(ent);
			HttpResponse res = execute(request);

			if (res.getStatusLine().getStatusCode() == 200) {

				InputStream is = res.getEntity().getContent();

				ByteArrayOutputStream bao = new ByteArrayOutputStream();

				byte[] buf = new byte[8192];
				int bytesRead;

				// Cancellation is checked after each read of up to 8192 bytes, so an abort takes
				// effect at most one chunk late and discards what has already been read.
				while ((bytesRead = is.read(buf)) > 0) {
					if (cancelled) {
						request.abort();
						throw new InterruptedException("user break!");
					}
					bao.write(buf, 0, bytesRead);
				}
				is.close();
				bao.close();

				cancelled = false;
				return bao.toString();
			} else {
				request.abort();
				throw new IOException("Not found!");
			}
		} catch (Exception e) {
			throw sneakyThrow(e);
		}

	}

	/**
	 * Always starts from scratch: resumable is false, so any existing file is overwritten.
	 */
	public void download(String downloadUrl, File targetFile, ProgressListener listener) {
		downloadResumable(downloadUrl, targetFile, listener, false);
	}

	/**
	 * The listener first gets the length already on disk, if resuming, and then the size of each
	 * chunk written, not a running total. For example, with 5000 bytes on disk and 8192-byte
	 * chunks, the calls are 5000, 8192, 8192 and so on.
	 */
	public void downloadResumable(String downloadUrl, File targetFile, ProgressListener listener, boolean resumable) {
		try {
			cancelled = false;
			HttpGet get = new HttpGet(downloadUrl);
			get.addHeader("User-Agent", "TOURMATE/6.186");
			FileOutputStream fos = null;
			// Resuming needs both the flag and an existing file; otherwise a plain GET is sent.
			boolean append = resumable && targetFile.exists();
			if (append) {
				// An open-ended range asks for everything after the current length; for a
				// 5000-byte file this is "bytes=5000-".
				get.addHeader("Range", "bytes=" + targetFile.length() + "-");
				if (listener != null) {
					listener.onProgress(targetFile.length());
				}
			}

			HttpResponse response = execute(get);
			try {
				int status = response.getStatusLine().getStatusCode();
				// A resumed download gets the rest (206) or, when nothing is left, 416; a 200 is the whole file again.
				if (append && status == 416) {
					return;
				}
				if (status != 200 && status != 206) {
					throw new IOException("HTTP error: " + status);
				}
				// The file is appended to only on a 206. A 200 rewrites it from the start, even
				// when a range was requested.
				fos = new FileOutputStream(targetFile, status == 206);

				InputStream is = response.getEntity().getContent();

				byte[] buf = new byte[8192];
				int bytesRead;

				// The chunk is written before cancellation is checked, so the file keeps every
				// byte read up to the abort and can be resumed later.
				while ((bytesRead = is.read(buf)) > 0) {
					fos.write(buf, 0, bytesRead);
					if (cancelled) {
						throw new InterruptedException("user break!");
					}
					if (listener != null) {
						listener.onProgress(bytesRead);
					}
				}
				is.close();
				fos.close();
			} finally {
				// The connection is aborted and the stream closed on every path, including the
				// early return on 416 and any exception.
				get.abort();
				if (fos != null) {
					fos.close();
				}
			}

		} catch (Exception e) {
			throw sneakyThrow(e);
		}

	}

	/**
	 * Returns the body even when the status is not 200; the status line is only logged. Returns
	 * null when anything throws, since the exception is printed and swallowed.
	 */
	public String getWithHeaders(String url, Map<String, String> headers) {
		HttpUriRequest request = new HttpGet(url);
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				request.addHeader(entry.getKey(), entry.getValue());
			}
		}
		String body = null;
		try {
			HttpResponse response = execute(request);
			if (response.getStatusLine().getStatusCode() != 200) {
				Log.e("HTTPUtil", response.getStatusLine().toString());
			}
			InputStream is = response.getEntity().getContent();
			// The \A delimiter matches only at the start of input, so the whole stream is read as
			// one token; an empty body gives "".
			Scanner s = new Scanner(is).useDelimiter("\\A");
			body = s.hasNext() ? s.next() : "";
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Returns true only when an active network exists and the probe's response body starts with
	 * "Reachable"; any failure, including a non-200 status, gives false.
	 */
	public boolean isReachable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null) // connected to the internet
		{
			try {
				// Going through postFormData resets the shared cancelled flag, which can undo an
				// abort aimed at a transfer running at the same time.
				String response = postFormData("https://status.appservice.example/reachable", new HashMap<String, String>());
				if (response.startsWith("Reachable"))
					return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Unlike the other posts, this one runs synchronously on the calling thread, with no 30-second
	 * limit, using its own DefaultHttpClient.
	 */
	public String postUrlEncoded(String posturl, Map<String, String> post_variables) {

		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost httppost = new HttpPost(posturl);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			for (Map.Entry<String, String> entry : post_variables.entrySet())
				nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new IOException("HTTP error: " + response.getStatusLine().getReasonPhrase() + " ("
						+ response.getStatusLine().getStatusCode() + ")");
			}
			InputStream is = response.getEntity().getContent();
			ByteArrayOutputStream bao = new ByteArrayOutputStream();

			byte[] buf = new byte[8192];
			int bytesRead;

			while ((bytesRead = is.read(buf)) > 0) {
				bao.write(buf, 0, bytesRead);
			}

			is.close();
			bao.close();
			return new String(bao.toByteArray());

		} catch (Exception e) {
			throw sneakyThrow(e);
		} finally {
			// The connection manager is shut down on success and on failure, so each call releases
			// its client's connections.
			httpclient.getConnectionManager().shutdown();
		}

	}

	/**
	 * Any header map entries are added first, then Content-Type is added as application/json. A
	 * null json_string sends the POST with no body. Any failure is printed and gives null.
	 */
	public String postJson(String posturl, Map<String, String> headers, String json_string) {

		HttpPost httppost = new HttpPost(posturl);
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet())
				httppost.addHeader(entry.getKey(), entry.getValue());
		}
		httppost.addHeader("Content-Type", "application/json");

		if (json_string != null)
			try {
				StringEntity se = new StringEntity(json_string, "UTF-8");

				httppost.setEntity(se);
			} catch (java.nio.charset.UnsupportedCharsetException e) {
				e.printStackTrace();
			}
		String values = null;
		try {
			values = executeRequest(httppost);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return values;

	}

	/**
	 * The shared monitor and result slot between execute and its worker thread; both fields stay
	 * null until the worker finishes.
	 */
	private static class ResponseHolder {
		public HttpResponse response = null;
		public Exception error = null;
	}

	/**
	 * Same handoff as ResponseHolder, but it carries the already read body text.
	 */
	private static class StringHolder {
		public String text = null;
		public Exception error = null;
	}

	/**
	 * Works like execute, but the worker also reads the whole body as text, so the 30-second limit
	 * covers the download of the body too. A non-200 status is only logged, and the body is still
	 * returned.
	 */
	private String executeRequest(final HttpUriRequest request) {
		try {
			final HttpClient client = new SslHttpClient();
			final StringHolder holder = new StringHolder();
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {

					try {
						long ts1 = System.currentTimeMillis();
						InputStream is = null;
						HttpResponse response = client.execute(request);
						is = response.getEntity().getContent();
						Scanner s = new Scanner(is).useDelimiter("\\A");
						holder.text = s.hasNext() ? s.next() : "";
						is.close();
						long ts2 = System.currentTimeMillis();
						Log.i("doRequest", "response time: " + (ts2 - ts1) + " ms");
						if (response.getStatusLine().getStatusCode() != 200) {
							Log.e("HTTPUtil", response.getStatusLine().toString());
						}
					} catch (Exception e) {
						holder.error = e;
						e.printStackTrace();
					}
					try {
						synchronized (holder) {
							holder.notify();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			thread.start();

			// A worker that already set text or error before this point skips the wait, so its
			// earlier notify is not lost.
			synchronized (holder) {
				if (holder.text == null && holder.error == null)
					holder.wait(30000);
			}

			if (holder.error != null)
				throw holder.error;
			if (holder.text == null) {
				Log.i("doRequest", "doRequest timeout!");
				throw new Exception("doRequest timeout!");
			} else
				return holder.text;
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Uploads a file as a multipart POST together with the given form fields.
	 * 
	 * @param posturl
	 *            the posturl
	 * @param varName
	 *            the form field name of the file
	 * @param file
	 *            the file
	 * @return the response body
	 */
	public String uploadFile(String posturl, String varName, File file, Map<String, String> post_variables,
			ProgressListener listener) {
		try {
			HttpPost request = new HttpPost(posturl);

			org.apache.http.entity.mime.MultipartEntity ent = new org.apache.http.entity.mime.MultipartEntity();
			// The file part is wrapped so that the listener gets running byte totals while the
			// entity is written to the connection.
			ent.addPart(varName, new CountingFileBody(file, listener));
			for (Map.Entry<String, String> entry : post_variables.entrySet()) {
				ent.addPart(entry.getKey(), new StringBody(entry.getValue(), java.nio.charset.Charset.forName("UTF-8")));
			}
			request.setEntity(ent);

			HttpResponse res = execute(request);
			if (res.getStatusLine().getStatusCode() == 200) {
				InputStream is = res.getEntity().getContent();

				ByteArrayOutputStream bao = new ByteArrayOutputStream();

				byte[] buf = new byte[8192];
				int bytesRead;

				while ((bytesRead = is.read(buf)) > 0) {
					bao.write(buf, 0, bytesRead);
				}
				is.close();
				bao.close();
				// Only a 200 reaches this line; the body is decoded with the platform default
				// charset.
				return new String(bao.toByteArray());
			} else {
				request.abort();
				throw new IOException("Not found!");
			}
		} catch (Exception e) {
			throw sneakyThrow(e);
		}

	}

	/**
	 * Rethrows the given exception unchanged, even when it is checked.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable, checked or not, leaves
		// unchanged. The declared RuntimeException return type lets callers write throw
		// sneakyThrow(e) as a statement that ends the method.
		throw (T) thrown;
	}

	/**
	 * Counts every byte written through a wrapping stream. FilterOutputStream sends array writes
	 * through write(int), so each byte is counted one by one.
	 */
	private class CountingFileBody extends FileBody {

		private volatile long bytesWritten;

		private ProgressListener listener;

		public CountingFileBody(final File file, ProgressListener listener) {
			super(file);
			this.listener = listener;
		}

		@Override
		public void writeTo(OutputStream out) {
			try {
				super.writeTo(new FilterOutputStream(out) {
					@Override
					public void write(int b) throws IOException {
						// With the listener set, it is called whenever the running total is a
						// multiple of 1024. For example, a 2500-byte file reports 1024 and 2048;
						// the last 452 bytes are never reported.
						bytesWritten++;
						super.write(b);
						if (bytesWritten % 1024 == 0 && listener != null)
							listener.onProgress(bytesWritten);
					}
				});
			} catch (IOException e) {
				// Write errors are logged here and passed on to the caller of the request.
				Log.e("FileBodyCounter", "error in upload", e);
				throw sneakyThrow(e);
			}
		}
	}

}
