/*
 * Coordinates file downloads. A download call finds or creates a persisted Task through
 * TaskProcessor, registers it as active and submits a DownloadTask runnable to a fixed-size pool.
 * Active tasks are tracked in two concurrent maps and in a session record. They leave these when
 * setTaskState moves them to paused, waiting, completed or stopped. Every accepted state change is
 * persisted, logged and broadcast locally. The embedded ICloudRequestExecutor resolves URLs,
 * server MD5s and content size for the DownloadTask instances, which receive this controller.
 */
package com.lanvilor.sdk.download.core;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanvilor.sdk.ForsharedApi;
import com.lanvilor.sdk.apis.RequestBuilder;
import com.lanvilor.sdk.client.ConnectivityUtils;
import com.lanvilor.sdk.client.HttpHeaders;
import com.lanvilor.sdk.client.HttpParameters;
import com.lanvilor.sdk.client.HttpUtils;
import com.lanvilor.sdk.client.LoadConnectionType;
import com.lanvilor.sdk.client.MD5Utils;
import com.lanvilor.sdk.client.Options;
import com.lanvilor.sdk.client.RequestExecutor;
import com.lanvilor.sdk.client.Sdk4Request;
import com.lanvilor.sdk.download.Config;
import com.lanvilor.sdk.download.DownloadService;
import com.lanvilor.sdk.download.Segment;
import com.lanvilor.sdk.download.SegmentProcessor;
import com.lanvilor.sdk.download.Task;
import com.lanvilor.sdk.download.TaskProcessor;
import com.lanvilor.sdk.download.core.tasks.CheckMd5Task;
import com.lanvilor.sdk.download.core.tasks.DownloadTask;
import com.lanvilor.sdk.download.core.tasks.ErrorInfo;
import com.lanvilor.sdk.exceptions.BadResponseException;
import com.lanvilor.sdk.exceptions.InvalidSignatureException;
import com.lanvilor.sdk.exceptions.NotAllowedConnectionException;
import com.lanvilor.sdk.exceptions.NotAllowedRequestExecution;
import com.lanvilor.sdk.exceptions.ResourceNotCreatedException;
import com.lanvilor.sdk.exceptions.ResourceNotFoundException;
import com.lanvilor.sdk.exceptions.RestIOException;
import com.lanvilor.sdk.exceptions.RestStatusCodeException;
import com.lanvilor.sdk.utils.BackgroundExecutor;
import com.lanvilor.sdk.utils.FilesUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;
import okhttp3.internal.http.StatusLine;

public class DownloadController implements IDownloadController {
	private static final String TAG = "DownloadController";
	/**
	 * Core and maximum size are both Config.getPoolSizeForFiles(). The LinkedBlockingQueue is
	 * unbounded, so surplus downloads wait in line instead of being rejected.
	 */
	private final ThreadPoolExecutor taskExecutor;
	/**
	 * Threads are named "DownloadThread #1", "#2" and so on; the counter starts at 1 and is never
	 * reset.
	 */
	private final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			return new Thread(r, "DownloadThread #" + mCount.getAndIncrement());
		}
	};

	/**
	 * Keyed by task id. An entry means a DownloadTask runnable has been submitted, and
	 * addActiveTask checks it so the same id is never submitted twice while active.
	 */
	private final ConcurrentHashMap<Long, DownloadTask> activeTasksList;
	/**
	 * Lets getActiveTask(String) find a task id by source id; a later put for the same source id
	 * replaces the earlier id.
	 */
	private final ConcurrentHashMap<String, Long> sourceIdsMap;
	private final ICloudRequestExecutor cloudRequestExecutor = new ICloudRequestExecutor() {

		@Override
		public String getServerMd5(final Task task) throws Exception {
			// Only TYPE_4SHARED asks the API for a stored MD5; every other type returns null.
			switch (task.getDownloadType()) {
				case TYPE_4SHARED:
					return getForsharedApi().files().get(task.getSourceId()).getMd5();
				default:
					return null;
			}
		}

		@Override
		public Uri getDownloadUrl(final Task task) throws Exception {
			// The preview types request a preview URI with a null second argument. TYPE_URL
			// returns the URL already stored on the task, and any other value throws
			// IllegalArgumentException.
			switch (task.getDownloadType()) {
				case TYPE_4SHARED:
					return getForsharedApi().files().getDownloadUri(task.getSourceId());
				case TYPE_4SHARED_PREVIEW_ONLY:
				case TYPE_4SHARED_PREVIEW:
					return getForsharedApi().files().getPreviewUri(task.getSourceId(), null);
				case TYPE_URL:
					return task.getDownloadUrl();
				default:
					throw new IllegalArgumentException("");
			}
		}

		// A ResourceNotCreatedException on a PREVIEW_ONLY task records the request URI as the
		// download URL and is then rethrown. A missing resource on a PREVIEW task switches the
		// task to full TYPE_4SHARED, clears its URL and raises IllegalStateException.
		// tryRestartTask handles that exception by wiping segments and resuming, so the next pass
		// resolves a full-file URL.
		private Response requestDirectLink(final Task task, final Sdk4Request request) throws RestStatusCodeException, RestIOException, NotAllowedRequestExecution, NotAllowedConnectionException {
			Response response;
			try {
				response = getForsharedApi().getRequestExecutor().execute(request);
			} catch (final ResourceNotFoundException e) {
				switch (task.getDownloadType()) {
					case TYPE_4SHARED_PREVIEW_ONLY:
						if (e instanceof ResourceNotCreatedException) {
							task.setDownloadUrl(request.getRequestUri());
						}
						break;
					case TYPE_4SHARED_PREVIEW:
						task.setDownloadType(DownloadType.TYPE_4SHARED);
						task.setDownloadUrl(null);
						throw new IllegalStateException("Resource not found", e);
					default:
						break;
				}
				throw e;
			}
			return response;
		}

		private Response resolve4sharedDirectLink(final Task task) throws NotAllowedRequestExecution, RestStatusCodeException, RestIOException, NotAllowedConnectionException {
			final Uri downloadUrl = task.getDownloadUrl();
			// A HEAD request: headers and redirects are enough to learn the size without fetching
			// the body.
			final Sdk4Request request = new Sdk4Request(downloadUrl, RequestExecutor.Method.HEAD, getForsharedApi().getRequestExecutor().getAuthenticationHolder());
			request.setSourceId(task.getSourceId());
			HttpParameters httpParameters = new HttpParameters();
			RequestBuilder.addLocaleParameter(httpParameters, Options.getCurrentLocale(DownloadService.getInstance()));
			request.setHttpParameters(httpParameters);

			// tryRestartTask sets WITHOUT after a signature failure, so retries open a fresh
			// connection.
			if (task.getKeepAlive() == DownloadKeepAlive.WITHOUT) {
				request.getHttpHeaders().set("Connection", "close");
			}
			request.setHandleRedirect(true);
			request.setCheckX4SHeader(true);
			final Response okResponse = requestDirectLink(task, request);
			// Stored only after requestDirectLink returns, so a failed request leaves the previous
			// direct URL untouched.
			task.setDirectDownloadUrl(request.getRequestUri());
			return okResponse;
		}

		// Fallback for plain URLs. Range "bytes=0-0" asks for one byte, so a server that supports
		// ranges answers 206 with the total size in Content-Range. Otherwise it answers 200 with
		// the full Content-Length. The body is never read; resolveContentInfo closes the response.
		private Response resolveOtherContentInfo(final Task task) throws IOException {
			final Uri downloadUrl = task.getDownloadUrl();
			final HttpHeaders httpHeaders = new HttpHeaders();
			httpHeaders.put("Range", "bytes=0-0");
			if (task.getKeepAlive() == DownloadKeepAlive.WITHOUT) {
				httpHeaders.put("Connection", "close");
			} else {
				httpHeaders.put("Connection", "Keep-Alive");
			}

			final Response okResponse = getForsharedApi().getRequestExecutor().executeCustomHttpRequest(
					RequestExecutor.Method.GET,
					downloadUrl,
					null,
					httpHeaders,
					false);
			task.setDirectDownloadUrl(downloadUrl);
			return okResponse;
		}

		// For 206 the total comes after the last '/'. For example, "bytes 0-0/10485760" gives
		// 10485760. For 200 Content-Length is used directly. Any other status, or a missing or
		// empty header, throws BadHttpResponseException. A non-numeric total makes Long.parseLong
		// throw NumberFormatException instead.
		private void resolveContentSize(final Task task, final Response okResponse) throws BadHttpResponseException {
			final int statusCode = StatusLine.get(okResponse).code;
			switch (statusCode) {
				case HttpURLConnection.HTTP_PARTIAL: {
					final String str = okResponse.header("Content-Range");
					if ((str != null) && !TextUtils.isEmpty(str)) {
						final String partStr = str.substring(str.lastIndexOf("/") + 1);
						if (!TextUtils.isEmpty(partStr)) {
							task.setSize(Long.parseLong(partStr));
							return;
						}
					}
					break;
				}
				case HttpURLConnection.HTTP_OK: {
					final String str = okResponse.header("Content-Length");
					if ((str != null) && !TextUtils.isEmpty(str)) {
						task.setSize(Long.parseLong(str));
						return;
					}
					break;
				}
				default:
					break;
			}
			throw new BadHttpResponseException(task.getDownloadUrl(), okResponse);
		}

		@Override
		public void resolveContentInfo(final Task task) throws Exception {
			Response okResponse = null;
			if (task.getDownloadUrl() == null) {
				throw new IllegalStateException("Download URL is empty");
			}
			switch (task.getDownloadType()) {
				case TYPE_4SHARED:
				case TYPE_4SHARED_PREVIEW_ONLY:
				case TYPE_4SHARED_PREVIEW:
					okResponse = resolve4sharedDirectLink(task);
					break;
				case TYPE_URL:
					try {
						okResponse = resolve4sharedDirectLink(task);
					} catch (final NotAllowedRequestExecution | RestStatusCodeException | RestIOException | NotAllowedConnectionException e) {
						// fall back to a plain request below
					}
					if ((okResponse == null) || !okResponse.isSuccessful()) {
						okResponse = resolveOtherContentInfo(task);
					}
					break;
				default:
					break;
			}
			// The finally closes the response whether the size was parsed or an exception was
			// thrown.
			try {
				resolveContentSize(task, okResponse);
			} finally {
				HttpUtils.closeResponse(okResponse);
			}
		}

		@Override
		public Response request(final Uri uri, final Map<String, String> mapHeaders) throws IOException {
			final Response okResponse = getForsharedApi().getRequestExecutor().executeCustomHttpRequest(
					RequestExecutor.Method.GET,
					uri,
					null,
					mapHeaders,
					false);
			return okResponse;
		}

	};

	/**
	 * Looked up on every call from the running DownloadService, so the service instance must exist
	 * whenever the controller talks to the API.
	 */
	private static ForsharedApi getForsharedApi() {
		return ForsharedApi.getInstance(DownloadService.getInstance());
	}

	private final SessionInfo sessionInfo;

	public DownloadController() {
		taskExecutor = new ThreadPoolExecutor(Config.getPoolSizeForFiles(), Config.getPoolSizeForFiles(),
				60, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), sThreadFactory);
		// With core timeout allowed, even core threads exit after 60 seconds idle, so an idle
		// controller holds no threads.
		taskExecutor.allowCoreThreadTimeOut(true);
		activeTasksList = new ConcurrentHashMap<Long, DownloadTask>(64);
		sourceIdsMap = new ConcurrentHashMap<String, Long>(64);
		sessionInfo = new SessionInfo();
		// Restoring stored tasks touches storage and submits work, so it runs off the constructing
		// thread; the constructor returns before it finishes.
		BackgroundExecutor.runInBackground(new Runnable() {
			@Override
			public void run() {
				resetTasks();
			}
		});
	}

	@Override
	public Long download(final String sourceId, final String fileName, final String destinationFolder, final DownloadType downloadType) {
		return download(sourceId, fileName, destinationFolder, downloadType, null);
	}

	@Override
	public Long download(final String sourceId, final String fileName, final String destinationFolder, final DownloadType downloadType, final File tmpFile) {
		Task task = TaskProcessor.getInstance().getTask(sourceId, downloadType);
		if (task == null) {
			return createNewTask(sourceId, fileName, destinationFolder, downloadType, tmpFile);
		}
		switch (task.getDownloadState()) {
			case COMPLETED:
			case STOPPED:
				TaskProcessor.getInstance().deleteTask(task.getId());
				return createNewTask(sourceId, fileName, destinationFolder, downloadType, tmpFile);
			default:
				break;
		}
		return task.getId();
	}

	@Override
	public Long download(final Uri uri, final String fileName, final String destinationFolder) {
		// Plain URLs are keyed by the MD5 of the URL string, so the same string always maps to the
		// same task, but a URL that differs by even one character gets its own task.
		final String sourceId = MD5Utils.toMD5(uri.toString());
		Task task = TaskProcessor.getInstance().getTask(sourceId, DownloadType.TYPE_URL);
		if (task == null) {
			return createNewTask(uri, fileName, destinationFolder);
		}
		switch (task.getDownloadState()) {
			case COMPLETED:
			case STOPPED:
				TaskProcessor.getInstance().deleteTask(task.getId());
				return createNewTask(uri, fileName, destinationFolder);
			default:
				break;
		}
		return task.getId();
	}


	private Long createNewTask(final String sourceId, final String fileName, final String destinationFolder, final DownloadType downloadType, final File tmpFile) {
		return processNewTask(new Task(sourceId, destinationFolder, fileName, downloadType).setCacheFile(tmpFile));
	}

	private Long createNewTask(final Uri uri, final String fileName, final String destinationFolder) {
		return processNewTask(new Task(uri, destinationFolder, fileName));
	}

	/**
	 * The state is set to IN_QUEUE before the task is stored. With no cache file, WiFi off and a
	 * WIFI_ONLY option, the task only gets waiting-for-WiFi error info; it is still stored and
	 * submitted.
	 */
	private Long processNewTask(final Task task) {
		task.setDownloadState(DownloadState.IN_QUEUE);
		if (!task.existsCacheFile() && !ConnectivityUtils.isWiFiEnabled()) {
			if (getForsharedApi().getOptions().getLoadConnectionType() ==
					LoadConnectionType.WIFI_ONLY) {
				task.setErrorInfo(ErrorInfo.getWaitingForWiFiInfo());
			}
		}
		TaskProcessor.getInstance().addTask(task);
		addActiveTask(task);

		return task.getId();
	}

	@Override
	public Task query(final String sourceId, final DownloadType downloadType) {
		return TaskProcessor.getInstance().getTask(sourceId, downloadType);
	}

	@Override
	public List<Task> query(final DownloadType[] downloadTypes, final DownloadState[] downloadStates, final String saveAddress) {
		return TaskProcessor.getInstance().getTasks(downloadTypes, downloadStates, saveAddress);
	}

	@Override
	public void pauseAll(final DownloadState state) {
		pauseAll(state, null);
	}

	@Override
	public void pauseAll(final DownloadState state, final ErrorInfo errorInfo) {
		// The key set of a ConcurrentHashMap is weakly consistent, so pause may remove entries
		// during this loop without a ConcurrentModificationException.
		for (final Long id : activeTasksList.keySet()) {
			pause(id, state);
		}
	}

	/**
	 * Extras are copied from the task now, but the broadcast is sent later on BackgroundExecutor's
	 * queue, so receivers may get it after the task has changed again.
	 */
	private void sendEvent(final String action, final Task task) {
		final Intent broadCastIntent = new Intent(action);
		broadCastIntent.putExtra("dm_file_id", task.getId());
		broadCastIntent.putExtra("source_id", task.getSourceId());
		broadCastIntent.putExtra("filename", task.getName());
		broadCastIntent.putExtra("destination", task.getFolderPath());
		broadCastIntent.putExtra("status", task.getDownloadState().getState());

		if (task.getErrorInfo() != null) {
			broadCastIntent.putExtra("error_info", task.getErrorInfo().toString());
		}
		broadCastIntent.putExtra("loaded_size", task.getLoadedSize());
		broadCastIntent.putExtra("max_size", task.getSize());

		BackgroundExecutor.runInBackgroundQueue(new Runnable() {
			@Override
			public void run() {
				LocalBroadcastManager.getInstance(DownloadService.getInstance()).sendBroadcast(broadCastIntent);
			}
		});
	}

	private void notifyStateChanged(final Task task) {
		// A completed task produces two broadcasts: "download_complete" first, then
		// "download_status".
		if (task.getDownloadState() == DownloadState.COMPLETED) {
			sendEvent("download_complete", task);
		}
		sendEvent("download_status", task);
	}

	@Override
	public boolean pause(final Long taskId, final DownloadState downloadState) {
		return pause(taskId, downloadState, null);
	}

	@Override
	public boolean pause(final Long taskId, final DownloadState downloadState, final ErrorInfo errorInfo) {
		final Task task = getActiveTask(taskId);
		if ((task == null) || task.isPaused() || task.isStopped() || task.isDownloadCompleted()) {
			return false;
		}
		setTaskState(task, downloadState, errorInfo);
		return true;
	}

	@Override
	public void stopAll() {
		for (final Long id : activeTasksList.keySet()) {
			stop(id);
		}
	}

	@Override
	public boolean stop(Long id) {
		// Unlike pause, this uses getTask, so a task that is only in storage can be stopped too.
		// Stopping deletes its segments and temp file through downloadStopped.
		final Task task = getTask(id);
		if ((task == null) || (task.getDownloadState() == DownloadState.STOPPED) || task.isDownloadCompleted()) {
			return false;
		}
		setTaskState(task, DownloadState.STOPPED, new ErrorInfo(InterruptedException.class.getName(), "Canceled"));
		return true;
	}

	/**
	 * At startup, tasks that were downloading or resumable are set to RESUME on the object
	 * directly, bypassing setTaskState, so this step is not broadcast. Every uncompleted task,
	 * paused ones included, is then registered and submitted.
	 */
	private void resetTasks() {
		final List<Task> incompleteTasks = TaskProcessor.getInstance().getUnCompletedTasks();
		if (!incompleteTasks.isEmpty()) {
			for (final Task task : incompleteTasks) {
				if (task.isDownloading() || task.hasResumedState()) {
					task.setDownloadState(DownloadState.RESUME);
				}
				addActiveTask(task);
			}
		}
	}

	@Override
	public void resumeAll() {
		// Does nothing unless the device is online and the current connection matches the
		// LoadConnectionType option.
		if (ConnectivityUtils.isOnline(false) &&
				ConnectivityUtils.checkConnectionType(getForsharedApi().getOptions().getLoadConnectionType())) {
			final List<Task> incompleteTasks = TaskProcessor.getInstance().getUnCompletedTasks();
			if (!incompleteTasks.isEmpty()) {
				for (final Task task : incompleteTasks) {
					resumeTask(task);
				}
			}
		}
	}

	@Override
	public boolean resume(final Long id) {
		boolean result = false;
		final Task task = getTask(id);
		if (task != null) {
			result = resumeTask(task);
		}
		return result;
	}

	public boolean resumeTask(final Task task) {
		// Tasks without a resumable state are left alone and return false. The RESUME state is
		// stored before addActiveTask; if the task is already active, no second runnable is
		// submitted.
		if (task.hasResumedState()) {
			setTaskState(task, DownloadState.RESUME);
			addActiveTask(task);
			return true;
		}
		return false;
	}

	@Override
	public void downloadProgress(final Task task) {
		sendEvent("download_progress", task);
	}

	public void downloadCompleted(final Task task) {
		// Completion only releases the active entry and closes it in the session; segments and
		// files are kept.
		removeActiveTask(task);
	}

	public void downloadFail(final Task task) {
	}

	@Override
	public void setTaskState(final Task task, final DownloadState downloadState) {
		setTaskState(task, downloadState, null);
	}

	@Override
	public void setTaskState(final Task task, final DownloadState downloadState, final ErrorInfo errorInfo) {
		// The write lock serializes state changes for one task across download threads.
		task.getLock().writeLock().lock();
		try {
			// Setting the same state again is ignored, and so is any change once STOPPED. STOPPED
			// is final here: a stopped task comes back only by creating a new task through
			// download.
			if ((task.getDownloadState() != downloadState) && (task.getDownloadState() != DownloadState.STOPPED)) {
				task.setDownloadState(downloadState);
				task.setErrorInfo(errorInfo);
				TaskProcessor.getInstance().updateTask(task);
				Log.d(TAG, task.toString());
				notifyStateChanged(task);
				// PAUSED and WAIT_FOR_CONNECT leave the active maps so that a later resume submits
				// a new runnable. ERROR and the remaining states keep the task registered.
				switch (downloadState) {
					case PAUSED:
					case WAIT_FOR_CONNECT:
						removeActiveTask(task);
						break;
					case COMPLETED:
						downloadCompleted(task);
						break;
					case ERROR:
						downloadFail(task);
						break;
					case STOPPED:
						downloadStopped(task);
						break;
					default:
						break;
				}
			}
		} finally {
			task.getLock().writeLock().unlock();
		}
	}

	@Override
	public void tryRestartTask(Task task) {
		// incTryCountByError's result picks the branch. InvalidSignatureException resumes with
		// Connection: close on tries 1 to 4; from try 5 it also clears the download URL and uses
		// keep-alive API. InterruptedException pauses and IOException resumes. A RestIOException
		// resumes after 1 s, but a BadResponseException does so only on try 1.
		// IllegalStateException restarts from zero. A PREVIEW_ONLY ResourceNotCreatedException
		// restarts after 5 s while under 5 tries. An MD5 mismatch restarts once. Everything else
		// stops the task.
		final ErrorInfo errorInfo = task.getErrorInfo();
		if (errorInfo != null) {
			Log.w(TAG, "Try restart task: " + task.toString());
			final int tryCountByErrorSession = task.incTryCountByError();
			try {
				final Class exClass = errorInfo.getExceptionClass();
				if (InvalidSignatureException.class.isAssignableFrom(exClass)) {
					if (tryCountByErrorSession >= 5) {
						task.setDownloadUrl(null);
						task.setKeepAlive(DownloadKeepAlive.API);
					} else {
						task.setKeepAlive(DownloadKeepAlive.WITHOUT);
					}
					task.setDirectDownloadUrl(null);
					setTaskState(task, DownloadState.RESUME);
					return;
				} else if (InterruptedException.class.isAssignableFrom(exClass)) {
					setTaskState(task, DownloadState.PAUSED);
					return;
				} else if (IOException.class.isAssignableFrom(exClass)) {
					setTaskState(task, DownloadState.RESUME);
					return;
				}
				if (RestIOException.class.isAssignableFrom(exClass)
						&& (!BadResponseException.class.isAssignableFrom(exClass) || (tryCountByErrorSession == 1))) {
					task.setDirectDownloadUrl(null);
					setTaskState(task, DownloadState.RESUME);
					// The sleep runs after the state change, on the caller's thread, delaying that
					// thread's return by one second.
					SystemClock.sleep(1000);
					return;
				}
				if (IllegalStateException.class.isAssignableFrom(exClass)) {
					SegmentProcessor.getInstance().deleteSegments(task.getId());
					task.setLoadedSize(0);
					setTaskState(task, DownloadState.RESUME);
					return;
				}
				if (ResourceNotCreatedException.class.isAssignableFrom(exClass) && (tryCountByErrorSession < 5)) {
					if (task.getDownloadType() == DownloadType.TYPE_4SHARED_PREVIEW_ONLY) {
						SegmentProcessor.getInstance().deleteSegments(task.getId());
						task.setLoadedSize(0);
						setTaskState(task, DownloadState.RESUME);
						// Waits five seconds on the caller's thread before returning, giving the
						// preview time to appear before the restarted task asks again.
						SystemClock.sleep(5000);
						return;
					}
				}
				if (CheckMd5Task.CheckMD5Exception.class.isAssignableFrom(exClass) && (tryCountByErrorSession == 1)) {
					SegmentProcessor.getInstance().deleteSegments(task.getId());
					task.setLoadedSize(0);
					setTaskState(task, DownloadState.RESUME);
					return;
				}
			} catch (final Exception e) {
				// An exception thrown while handling the error skips the remaining branches and
				// falls through to stopping the task.
				Log.e(TAG, e.getMessage(), e);
			}
			Log.e(TAG, "Fatal exception. Task stopped: " + errorInfo.getExceptionClassName());
		} else {
			Log.e(TAG, "Undefined error. Task stopped.");
		}
		// Reached for unhandled error classes, exhausted retry counts or a null error. STOPPED
		// also deletes segments and the temp file.
		setTaskState(task, DownloadState.STOPPED, errorInfo);
	}

	private void downloadStopped(final Task task) {
		// After this, the partial data is gone, so the task cannot be resumed.
		removeActiveTask(task);
		// delete threads information
		SegmentProcessor.getInstance().deleteSegments(task.getId());
		// delete temp file
		FilesUtils.deleteFile(task.getFolderPath(), task.getTmpFileName(), false);
	}

	@Override
	public void setSegmentState(final Task task, final Segment segment, final DownloadState downloadState) {
		segment.setDownloadState(downloadState);
		SegmentProcessor.getInstance().updateSegment(segment);
		segmentStateChanged(task, segment);
	}

	public void segmentStateChanged(final Task task, final Segment segment) {
		final DownloadTask downloadTask = activeTasksList.get(task.getId());
		if (downloadTask != null) {
			downloadTask.segmentStateChanged(segment);
		}
	}

	@Override
	public ICloudRequestExecutor getCloudRequestExecutor() {
		return cloudRequestExecutor;
	}

	@Override
	public Task getTask(Long taskId) {
		// The in-memory active copy wins over the stored row, so callers see the live state of
		// running downloads.
		Task task = getActiveTask(taskId);
		return (task != null) ? task : TaskProcessor.getInstance().getTask(taskId.longValue());
	}

	@Override
	public Task getTask(String sourceId) {
		Task task = getActiveTask(sourceId);
		return (task != null) ? task : TaskProcessor.getInstance().getTask(sourceId, null);
	}

	@Override
	public Task getActiveTask(Long taskId) {
		Task result = null;
		final DownloadTask downloadTask = activeTasksList.get(taskId);
		if (downloadTask != null) {
			result = downloadTask.getTask();
		}
		return result;
	}

	@Override
	public Task getActiveTask(String sourceId) {
		Task result = null;
		final Long id = sourceIdsMap.get(sourceId);
		if (id != null) {
			result = getActiveTask(id);
		}
		return result;
	}

	private void addActiveTask(final Task task) {
		// The session is updated even when the task is already active, but a runnable is submitted
		// only once per id.
		addTaskToSession(task);
		if (!activeTasksList.containsKey(task.getId())) {
			final DownloadTask downloadTask = new DownloadTask(this, task);
			// Both maps are filled before execute, so lookups made from the new worker thread find
			// this entry.
			activeTasksList.put(task.getId(), downloadTask);
			sourceIdsMap.put(task.getSourceId(), task.getId());
			taskExecutor.execute(downloadTask);
		}
	}

	private void removeActiveTask(final Task task) {
		// The task is closed in the session first, then dropped from both maps.
		commitTaskToSession(task);
		sourceIdsMap.remove(task.getSourceId());
		activeTasksList.remove(task.getId());
	}

	private void addTaskToSession(final Task task) {
		// Adds and commits come from several threads, so both lock sessionInfo. A finished session
		// is replaced when the next task arrives, so the counters below describe the current
		// batch.
		synchronized (sessionInfo) {
			if (sessionInfo.isSessionCompleted()) {
				sessionInfo.startNewSession();
			}
			sessionInfo.addTask(task);
		}
	}

	private void commitTaskToSession(final Task task) {
		synchronized (sessionInfo) {
			sessionInfo.taskFinished(task);
		}
	}

	@Override
	public int getSessionId() {
		return sessionInfo.getSessionId();
	}

	@Override
	public int getAllTasksCount() {
		return sessionInfo.getAllTasksCount();
	}

	@Override
	public boolean isTaskExists(Long taskId) {
		return sessionInfo.isTaskExists(taskId);
	}

	@Override
	public int getCompletedTasksCount() {
		return sessionInfo.getCompletedTasksCount();
	}

	@Override
	public boolean isCompletedTaskExists(Long taskId) {
		return sessionInfo.isCompletedTaskExists(taskId);
	}

	@Override
	public int getFailedTasksCount() {
		return sessionInfo.getFailedTasksCount();
	}

	@Override
	public boolean isFailedTaskExists(Long taskId) {
		return sessionInfo.isFailedTaskExists(taskId);
	}

}
