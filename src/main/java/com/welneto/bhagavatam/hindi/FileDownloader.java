package com.welneto.bhagavatam.hindi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs one download at a time on a worker thread. Cancel requests arrive on the main thread
 * through onStartCommand, so they can flag the download that is running. Every broadcast carries
 * the request's extras.
 */
public class FileDownloader extends IntentService
{
	public static final String ACTION_CANCEL = "com.welneto.bhagavatam.hindi.FileDownloader.action.CANCEL";

	public static final String BROADCAST_DOWNLOADING = "com.welneto.bhagavatam.hindi.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_PROGRESS = "com.welneto.bhagavatam.hindi.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_DOWNLOADED = "com.welneto.bhagavatam.hindi.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "com.welneto.bhagavatam.hindi.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.welneto.bhagavatam.hindi.FileDownloader.broadcast.ERROR";

	public static final String EXTRA_FROM_URI = "com.welneto.bhagavatam.hindi.extra.FROM_URI";
	public static final String EXTRA_TIMESTAMP = "com.welneto.bhagavatam.hindi.extra.TIMESTAMP";
	public static final String EXTRA_ERROR_MESSAGE = "com.welneto.bhagavatam.hindi.extra.ERROR_MESSAGE";
	public static final String EXTRA_PROGRESS_BYTES = "com.welneto.bhagavatam.hindi.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.welneto.bhagavatam.hindi.extra.TOTAL_BYTES";
	public static final String EXTRA_ACCEPT_HEADER = "com.welneto.bhagavatam.hindi.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.welneto.bhagavatam.hindi.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.welneto.bhagavatam.hindi.extra.OVERWRITE";
	public static final String EXTRA_TO_PATH = "com.welneto.bhagavatam.hindi.extra.TO_PATH";

	LocalBroadcastManager broadcastManager;

	/**
	 * These are written on the worker thread and read on the main thread when a cancel arrives.
	 */
	private volatile boolean cancelled;
	private volatile String fromUri; // The URI whose download is in progress, if any
	private volatile long timestamp;

	/**
	 * Cancels for URIs that were not running, with their timestamps: a queued request for one of
	 * them reports CANCELLED when its turn comes. The cancel's own queued copy drops its entry.
	 */
	private final Map<String, Long> queuedCancels = Collections.synchronizedMap( new HashMap<String, Long>() );

	public FileDownloader()
	{
		super( "FileDownloader" );
	}

	// Returns null if the download failed.
	// Can throw IllegalArgumentException if toPath denotes a directory and filename cannot be determined.
	private File downloadFile( final String url, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent requestIntent )
	{
		if ( url == null || toPath == null )
			return null;

		File toFile = new File( toPath );
		if ( toFile.isDirectory() )
		{
			final String filename = URLUtil.guessFileName( url, null, null );
			if ( filename != null )
				toFile = new File( toFile, filename );
			else
				throw new IllegalArgumentException( getString( R.string.unable_to_determine_filename ) );
		}

		if ( !overwrite && toFile.exists() )
			return toFile; // File already exists and overwriting was not requested

		// A full Wi-Fi lock keeps the radio up for the length of the download.
		final WifiManager.WifiLock wifiLock = ( (WifiManager)getApplicationContext().getSystemService( Context.WIFI_SERVICE ) ).createWifiLock( WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader" );
		try
		{
			if ( wifiLock != null )
			{
				// With reference counting off, the single release in finally frees the lock
				// however many acquires ran.
				wifiLock.setReferenceCounted( false );

				try
				{
					// If acquiring is unsupported, the download still goes ahead without the lock.
					wifiLock.acquire();
				}
				catch ( final UnsupportedOperationException e )
				{
					e.printStackTrace();
				}
			}

			final String path = toFile.getAbsolutePath(); // The actual file path might vary from what was requested, hence absolute path is broadcast rather than filename

			// Broadcast that the download is starting
			{
				final Intent intent = new Intent();
				intent.setAction( BROADCAST_DOWNLOADING );
				intent.addCategory( Intent.CATEGORY_DEFAULT );
				// Request extras are copied first, so the URI and actual path put after them
				// replace any values of the same key.
				if ( requestIntent != null )
					intent.putExtras( requestIntent.getExtras() );
				intent.putExtra( EXTRA_FROM_URI, url );
				intent.putExtra( EXTRA_TO_PATH, path );
				broadcastManager.sendBroadcast( intent );
			}

			// Download URI to file
			downloadCallback = new DownloadCallback( url, new Intent( requestIntent ) );
			// The callback is stored in a field so that onDestroy and a cancel can set
			// stopRequested while this call runs.
			Downloader.download( url, toFile, acceptHeader, unacceptableMimeTypes, downloadCallback );

			return toFile;
		}
		catch ( final IOException e )
		{
			e.printStackTrace();
			// An IOException becomes an ERROR broadcast and a null return.
			broadcastError( url, e.getMessage(), requestIntent );
		}
		finally
		{
			// This runs on every exit path, including the IllegalArgumentException-free early
			// returns above the try.
			if ( wifiLock != null && wifiLock.isHeld() )
				wifiLock.release();
		}

		return null;
	}

	DownloadCallback downloadCallback;

	private void broadcastCancelled( final String fromUri, final Intent requestIntent )
	{
		final Intent intent = new Intent();
		intent.setAction( BROADCAST_CANCELLED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		if ( requestIntent != null )
			intent.putExtras( requestIntent.getExtras() );
		intent.putExtra( EXTRA_FROM_URI, fromUri );
		broadcastManager.sendBroadcast( intent );
	}

	private void broadcastError( final String fromUri, final String errorMessage, final Intent requestIntent )
	{
		final Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		if ( requestIntent != null )
			intent.putExtras( requestIntent.getExtras() );
		intent.putExtra( EXTRA_FROM_URI, fromUri );
		intent.putExtra( EXTRA_ERROR_MESSAGE, errorMessage );
		broadcastManager.sendBroadcast( intent );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy()
	{
		// onHandleIntent checks this after downloadFile returns, so the outcome is reported as
		// cancelled, not as downloaded.
		cancelled = true;

		if ( downloadCallback != null )
			downloadCallback.stopRequested = true;

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( final Intent intent )
	{
		// A cancel was done in onStartCommand; its queued copy only drops what no request took.
		if ( ACTION_CANCEL.equals( intent.getAction() ) )
		{
			queuedCancels.remove( intent.getStringExtra( EXTRA_FROM_URI ) );
			return;
		}

		cancelled = false;
		fromUri = intent.getStringExtra( EXTRA_FROM_URI );
		// A timestamp of 0 means none was given and matches any cancel.
		timestamp = intent.getLongExtra( EXTRA_TIMESTAMP, 0 );
		final Long cancelTimestamp = queuedCancels.remove( fromUri );
		if ( cancelTimestamp != null && isCancelCurrent( cancelTimestamp, timestamp ) )
		{
			broadcastCancelled( fromUri, intent );
			return;
		}

		final String toPath = intent.getStringExtra( EXTRA_TO_PATH );
		final String acceptHeader = intent.getStringExtra( EXTRA_ACCEPT_HEADER );
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra( EXTRA_UNACCEPTABLE_MIME_TYPES );
		// Overwriting is the default when the extra is absent.
		final boolean overwrite = intent.getBooleanExtra( EXTRA_OVERWRITE, true );
		if ( fromUri == null || toPath == null )
		{
			broadcastError( fromUri, getString( R.string.error_invalid_parameters ), intent );
			return;
		}

		final File file = downloadFile( fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent );

		// Cancellation takes precedence, even if a file was returned.
		if ( cancelled ) // Download was cancelled in another thread
		{
			broadcastCancelled( fromUri, intent );
		}
		else if ( file != null ) // Download completed
		{
			final String path = file.getAbsolutePath(); // The actual file path might vary from what was requested, hence absolute path is broadcast rather than filename
			final Intent completeIntent = new Intent();
			completeIntent.setAction( BROADCAST_DOWNLOADED );
			completeIntent.addCategory( Intent.CATEGORY_DEFAULT );
			if ( intent != null )
				completeIntent.putExtras( intent.getExtras() );
			completeIntent.putExtra( EXTRA_FROM_URI, fromUri );
			completeIntent.putExtra( EXTRA_TO_PATH, path );
			broadcastManager.sendBroadcast( completeIntent );
		}
	}

	// A cancel is current unless both timestamps are set and the cancel is older. For example, with
	// a request at 1000, a cancel at 900 is ignored and one at 1000 is accepted.
	private static boolean isCancelCurrent( final long cancelTimestamp, final long requestTimestamp )
	{
		return cancelTimestamp == 0 || requestTimestamp == 0 || cancelTimestamp >= requestTimestamp;
	}

	@Override
	public int onStartCommand( final Intent intent, final int flags, final int startId )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( action != null && action.equals( ACTION_CANCEL ) )
			{
				final String fromUri = intent.getStringExtra( EXTRA_FROM_URI );
				final long timestamp = intent.getLongExtra( EXTRA_TIMESTAMP, 0 );
				final boolean timestampCurrent = isCancelCurrent( timestamp, this.timestamp );

				// A null URI cancels whatever is running. An empty URI cancels nothing. Any other
				// URI cancels the one in progress, or else waits for its queued request.
				if ( fromUri == null || ( fromUri.length() > 0 && fromUri.equals( this.fromUri ) && timestampCurrent ) )
				{
					cancelled = true;

					if ( downloadCallback != null )
						downloadCallback.stopRequested = true;
				}
				else if ( fromUri.length() > 0 )
					queuedCancels.put( fromUri, timestamp );
			}
		}

		// Every intent, including a cancel, is passed on and so is also queued for onHandleIntent,
		// which skips a cancel. The running download reports CANCELLED there once it has stopped,
		// and the downloads queued after it still run.
		return super.onStartCommand( intent, flags, startId );
	}

	private final class DownloadCallback implements Downloader.DownloadListener
	{
		private String url;
		volatile boolean stopRequested;
		private long totalBytes;
		private Intent requestIntent;

		DownloadCallback( final String url, final Intent requestIntent )
		{
			this.url = url;
			this.requestIntent = requestIntent;
		}

		@Override
		public final int getChunkSize()
		{
			// This is 5% of the total, but never under 2 MiB. For example, 100,000,000 bytes gives
			// 5,000,000, while 10,000,000 bytes or an unknown total of 0 gives 2,097,152.
			return Math.max( (int)( totalBytes * 0.05 ), 2 * 1024 * 1024 );
		}

		@Override
		public final boolean onProgress( final long downloadedBytes )
		{
			// No progress is broadcast once a stop is requested, and the flag goes back to the
			// caller.
			if ( !stopRequested )
			{
				final String url = this.url;
				final long totalBytes = this.totalBytes;
				final Intent requestIntent = this.requestIntent;

				final Intent intent = new Intent();
				intent.setAction( BROADCAST_PROGRESS );
				intent.addCategory( Intent.CATEGORY_DEFAULT );
				if ( requestIntent != null )
					intent.putExtras( requestIntent.getExtras() );
				intent.putExtra( EXTRA_FROM_URI, url );
				intent.putExtra( EXTRA_PROGRESS_BYTES, downloadedBytes );
				intent.putExtra( EXTRA_TOTAL_BYTES, totalBytes );
				broadcastManager.sendBroadcast( intent );
			}

			return stopRequested;
		}

		@Override
		public final void setTotalBytes( final long totalBytes )
		{
			this.totalBytes = totalBytes;
		}
	}
}
