/*
 * Shows an upgrade card whose button drives a resumable, checksum-verified download of an update
 * file and then hands the file to the host activity. The message, URL and expected MD5 sum travel
 * in the fragment arguments set by newInstance. Each click starts, pauses or resumes a
 * DownloadTask, which continues from whatever bytes the cache file already holds by sending a
 * Range header. Progress flows from the background read loop through publishProgress into the
 * progress helpers on the UI thread. On a matching MD5 the task sets downloadComplete and
 * mUpgradeFile and calls the listener, which onAttach requires the activity to implement.
 */
package cn.velveza.health.gravidaassistant.ui.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.velveza.health.gravidaassistant.R;
import cn.velveza.health.gravidaassistant.io.JSONRequest;
import cn.velveza.health.gravidaassistant.util.CacheFileUtils;
import cn.velveza.health.gravidaassistant.util.ConnectionUtils;
import cn.velveza.health.gravidaassistant.util.UIUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.nathaniel.android.util.Logcat;

public class UpgradeFragment extends AbsCardFragment implements View.OnClickListener {
	
	static final String KEY_MESSAGE = "key_message";
	static final String KEY_URL = "key_url";
	static final String KEY_MD5SUM = "key_md5sum";
	
	/**
	 * Set only in onPostExecute on success and reset in onPreExecute; while true, a button click
	 * re-sends mUpgradeFile to the listener instead of touching the download.
	 */
	boolean downloadComplete = false;
	File mUpgradeFile = null;
	
	OnDownloadCompleteListener mOnDownloadCompleteListener;
	/**
	 * Null until the first click and cleared by stopDownload; a task that finished on its own
	 * stays referenced but is no longer RUNNING, so isDownloading treats it as idle.
	 */
	DownloadTask mDownloadTask;
	
	TextView mTitleView;
	TextView mMessageView;
	Button mUpgradeBtn;
	View mDownloadProgressFrame;
	ProgressBar mProgressBar;
	TextView mProgressState;
	TextView mProgressPercent;
	TextView mProgressByteRatio;
	
	/**
	 * The strings are read back later, the message in onActivityCreated and the URL and MD5 sum
	 * each time a DownloadTask starts, so they survive the framework recreating the fragment.
	 */
	public static UpgradeFragment newInstance(String message, String url, String md5sum) {
		UpgradeFragment f = new UpgradeFragment();
		Bundle args = new Bundle();
		args.putString(KEY_MESSAGE, message);
		args.putString(KEY_URL, url);
		args.putString(KEY_MD5SUM, md5sum);
		f.setArguments(args);
		
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_upgrade, container, false);
		mTitleView = (TextView)rootView.findViewById(R.id.card_title);
		mMessageView = (TextView)rootView.findViewById(R.id.card_content);
		mUpgradeBtn = (Button)rootView.findViewById(R.id.card_button);
		
		mDownloadProgressFrame = rootView.findViewById(R.id.download_progress_frame);
		mProgressBar = (ProgressBar)rootView.findViewById(R.id.progress_bar);
		mProgressState = (TextView)rootView.findViewById(R.id.progress_state);
		mProgressPercent = (TextView)rootView.findViewById(R.id.progress_percent);
		mProgressByteRatio = (TextView)rootView.findViewById(R.id.progress_byte_ratio);
		
		UIUtils.wrapTypeface(getActivity(),mTitleView);
		UIUtils.wrapTypeface(getActivity(),mMessageView);
		UIUtils.wrapTypeface(getActivity(),mUpgradeBtn);
		UIUtils.wrapTypeface(getActivity(),mProgressState);
		UIUtils.wrapTypeface(getActivity(),mProgressPercent);
		UIUtils.wrapTypeface(getActivity(),mProgressByteRatio);
		
		return rootView;
	}	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The cast fails at attach time if the host does not implement the listener, and is
		// rethrown with a message naming the activity.
		try {
			mOnDownloadCompleteListener = (OnDownloadCompleteListener)activity;
		} catch(ClassCastException cce) {
			throw new ClassCastException(activity.toString()+" must implement OnDownloadCompleteListener");
		}
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The message is parsed as HTML, so markup in the argument is rendered rather than shown
		// literally.
		mMessageView.setText(Html.fromHtml(getArguments().getString(KEY_MESSAGE)));
		mUpgradeBtn.setOnClickListener(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels a running task so it stops writing once the fragment is gone; bytes already
		// written stay in the cache file for a later resume.
		stopDownload();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.card_button:
			// After success the button acts as install and re-sends the file; the download is not
			// restarted.
			if(downloadComplete) {
				callDownloadCompleteListener(mUpgradeFile);
				break;
			}
			
			// Pausing only cancels the task: the partial file stays on disk, and the next click
			// starts a new task that resumes from its length.
			if(isDownloading()) {
				stopDownload();
				mUpgradeBtn.setText(R.string.upgrade_btn_continue);

				pauseProgress();
			} else {
				startDownload();
				mUpgradeBtn.setText(R.string.upgrade_btn_pause);
			}
			break;
		}
	}
	
	private void startDownload() {
		// Keeps at most one running task writing to the cache file.
		stopDownload();
		mDownloadTask = new DownloadTask();
		mDownloadTask.execute(getArguments().getString(KEY_URL), getArguments().getString(KEY_MD5SUM));
	}
	
	private void stopDownload() {
		if(isDownloading()) {
			// cancel(true) sets the flag the read loop checks after each buffer and may interrupt
			// the worker thread.
			mDownloadTask.cancel(true);
			mDownloadTask = null;
		}
	}
	
	private boolean isDownloading() {
		return mDownloadTask != null && AsyncTask.Status.RUNNING == mDownloadTask.getStatus();
	}
	
	/**
	 * Takes the URL then the MD5 sum, publishes pairs of bytes done and total size, and returns
	 * the verified file or null on failure or mismatch.
	 */
	class DownloadTask extends AsyncTask<String, Long, File> {

		@Override
		protected File doInBackground(String... params) {
			String url = params[0];
			String md5sum = params[1];
			
			if(isCancelled()) {
				return null;
			}
			
			HttpURLConnection urlConn = null;
			File localFile = null;
			BufferedInputStream inputStream = null;
			RandomAccessFile outputStream = null;
			
			ConnectionUtils.disableConnectionReuseIfNecessary();
			
			try {
				// The cache file is looked up by MD5 sum, so a partial file left by an earlier
				// paused or failed attempt at the same update is reused.
				localFile = CacheFileUtils.getCacheUpgradeFile(getActivity(), md5sum, false);
				// a file finished before is used as it is
				if (localFile.exists() && matchesMd5(localFile, md5sum)) {
					publishProgress(localFile.length(), localFile.length());
					return localFile;
				}
				
				URL requestUrl = new URL(url);
			    urlConn = (HttpURLConnection) requestUrl.openConnection();
			    
			    urlConn.setConnectTimeout(JSONRequest.DEFAULT_CONNECT_TIMEOUT);
			    urlConn.setReadTimeout(JSONRequest.DEFAULT_READ_TIMEOUT);
			    urlConn.setRequestProperty("Accept-Encoding", "identity");
			    // Requests bytes from the current file length onward; a missing or empty file
			    // gives "bytes=0-", the whole file.
			    urlConn.setRequestProperty("Range", "bytes="+localFile.length()+"-");
			    
			    int code = urlConn.getResponseCode();
			    // Only a 206 with an octet-stream type counts as a true resume of the existing
			    // bytes.
			    if (!(code == HttpURLConnection.HTTP_PARTIAL && "application/octet-stream".equals(urlConn.getContentType()))) {
					//1.没支援HTTP_PARTIAL
					//2.ContentType不匹配
			    	Logcat.d("!HTTP_PARTIAL");
			    	if (code == HttpURLConnection.HTTP_OK) {
			    		// the whole file follows, so it is written from the start
			    		localFile.delete();
			    	}
			    }

			    // Read after the possible delete, so it is 0 when the whole file was sent. A 206
			    // Content-Length covers only the remaining bytes, so 300 KB on disk plus a 700 KB
			    // reply gives a size of 1000 KB.
			    long bytesCompleted = localFile.length();
			    long size = bytesCompleted + urlConn.getContentLength();
			    
			    publishProgress(bytesCompleted, size);
			    
			    inputStream = new BufferedInputStream(urlConn.getInputStream());
			    // Mode "rwd" writes content updates synchronously, so bytes counted as done are on
			    // storage when a pause or crash happens.
			    outputStream = new RandomAccessFile(localFile, "rwd"); //seek
			    // New bytes go after the kept prefix; after a delete this seeks to 0.
			    outputStream.seek(bytesCompleted);
			    byte[] buffer = new byte[JSONRequest.DEFAULT_BUFFER_SIZE];
			    
			    for (int n; (n = inputStream.read(buffer)) != -1;) {
			    	outputStream.write(buffer, 0, n);
			    	
			    	bytesCompleted += n;
			    	publishProgress(bytesCompleted, size);
			    	
			    	// Checking after each complete write leaves a consistent prefix on disk for
			    	// the next resume.
			    	if(isCancelled()) {
			    		return null;
			    	}
			    }
			    
			    // The finished file must hash to the expected sum; a mismatch deletes it so the
			    // next attempt starts from zero instead of resuming bad bytes.
			    if(!matchesMd5(localFile, md5sum)) {
			    	Logcat.d("md5sum mismatch");
			    	localFile.delete();
			    	return null;
			    }
			    
			} catch(Exception e) {
				// Any exception, such as a dropped connection, ends as null, which onPostExecute
				// shows as a failure while the partial file is kept.
				Logcat.e("Request failed!", e);
				return null;
			} finally {
				
			    // Runs on every path, including the early returns for a cached file, cancel and
			    // mismatch.
			    if (urlConn != null) {
			    	urlConn.disconnect();
			    }
			    try {
			    	if(inputStream != null) {
			    		inputStream.close();
			    	}
			    	if(outputStream != null) {
			    		outputStream.close();
			    	}
			    } catch(IOException ioe) {
			    	Logcat.e("Finnally close the stream failed!", ioe);
			    }
			    
			}
			
			return localFile;
		}

		@Override
		protected void onPreExecute() {
			// pendingProgress shows and animates the frame if hidden; startProgress follows at
			// once and switches to the determinate percent view.
			pendingProgress();
			startProgress();
			downloadComplete = false;
			mUpgradeFile = null;
		}
		
		@Override
		protected void onProgressUpdate(Long... values) {
			updateProgress(values[0], values[1]);
		}
		
		@Override
		protected void onPostExecute(File result) {
			// A cancelled task gets onCancelled instead of this method, so a pause never reaches
			// the failure branch here.
			if(result != null) {
				completeProgress();
				mUpgradeBtn.setText(R.string.upgrade_btn_install);
				downloadComplete = true;
				mUpgradeFile = result;
				
				callDownloadCompleteListener(mUpgradeFile);
			} else {
				failProgress();
				mUpgradeBtn.setText(R.string.upgrade_btn_retry);
			}
		}
	}
	
	private void pendingProgress() {
		mProgressState.setText(R.string.download_state_pending);
		mProgressPercent.setVisibility(View.GONE);
		mProgressByteRatio.setVisibility(View.GONE);
		mProgressBar.setIndeterminate(true);
		
		// The animation runs only when the frame first appears, not on each retry or resume.
		if(mDownloadProgressFrame.getVisibility() != View.VISIBLE) {
			mDownloadProgressFrame.setVisibility(View.VISIBLE);

			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_fade_in);
			mDownloadProgressFrame.startAnimation(animation);
		}
	}
	
	private void startProgress() {
		mProgressState.setText(R.string.download_state_downloading);
		mProgressPercent.setVisibility(View.VISIBLE);
		mProgressByteRatio.setVisibility(View.VISIBLE);
		mProgressBar.setIndeterminate(false);
	}
	
	private void pauseProgress() {
		mProgressState.setText(R.string.download_state_pause);
	}
	
	private void failProgress() {
		mProgressState.setText(R.string.download_state_fail);
	}
	
	private void updateProgress(long progress, long size) {
		// Computed in float, so 250 of 1000 bytes gives 0.25 for UIUtils to format.
		String percentString = UIUtils.formatPercent((float)progress/size);
		mProgressPercent.setText(percentString);
		
		String byteRatio = new StringBuilder(UIUtils.formatByte(progress)).append("/").append(UIUtils.formatByte(size)).toString();
		mProgressByteRatio.setText(byteRatio);
		
		// Truncated to int on a 0 to 100 scale; 999 of 1000 bytes shows 99 until the final update.
		int progressPercent = (int)(((float)progress/size) * 100);
		mProgressBar.setProgress(progressPercent);
	}
	
	private void completeProgress() {
		mProgressState.setText(R.string.download_state_complete);
	}
	
	private boolean matchesMd5(File file, String md5sum) throws IOException, NoSuchAlgorithmException {
		// Without an expected sum nothing matches, so no cached file is reused and every finished
		// download ends as a mismatch.
		if(md5sum == null) {
			return false;
		}
		MessageDigest digest = MessageDigest.getInstance("MD5");
		FileInputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[JSONRequest.DEFAULT_BUFFER_SIZE];
			for (int n; (n = in.read(buffer)) != -1;) {
				digest.update(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest()) {
			// Masking with 0xff keeps negative bytes from sign-extending, so each byte becomes
			// exactly two lowercase hex digits; the compare ignores case and trims the expected
			// sum.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString().equalsIgnoreCase(md5sum.trim());
	}
	
	private void callDownloadCompleteListener(File file) {
		if(mOnDownloadCompleteListener != null) {
			mOnDownloadCompleteListener.onDownloadComplete(file);
		}
	}
	
	/**
	 * Implemented by the host activity, which receives the verified file on success and again on
	 * each later install click.
	 */
	public interface OnDownloadCompleteListener {
		public void onDownloadComplete(File file);
	}
}
