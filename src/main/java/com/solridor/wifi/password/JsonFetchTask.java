/*
 * Downloads a URL's body on a background thread, keeps it parsed as a JSON array for getResults,
 * and then runs an optional callback on the UI thread. fetch can block its caller until the
 * background step has finished; the background step signals through a lock and a done flag set
 * after the results are stored. localizedString picks a value by full locale, then by language,
 * then by "default".
 */
package com.solridor.wifi.password;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonFetchTask extends AsyncTask<URL, Void, String>
{
	private JSONArray results = null;

	private synchronized void setResults(JSONArray results)
	{
		this.results = results;
	}

	private JsonFetchTask.FetchCallback callback = null;

	private final Object lock = new Object();

	// set under the lock once the fetch is done, so that a caller who waits later does not miss it
	private boolean done = false;

	private JsonFetchTask.FetchCallback getCallback()
	{
		return callback;
	}

	private Object getLock()
	{
		return lock;
	}

	public JSONArray getResults()
	{
		return results;
	}

	private JsonFetchTask setCallback(JsonFetchTask.FetchCallback callback)
	{
		this.callback = callback;
		return this;
	}

	@Override
	protected String doInBackground(URL... params)
	{
		String result = readUrl(params[0]);
		try
		{
			// Lines were joined without separators. A failed read or a parse error leaves results
			// null.
			setResults(new JSONArray(result));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			setResults(null);
		}

		try
		{
			synchronized (getLock())
			{
				// done is set only after setResults, so a woken waiter sees the final results.
				done = true;
				getLock().notifyAll();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}

	@Override
	protected void onPostExecute(String result)
	{
		super.onPostExecute(result);
		// The callback runs whether or not parsing worked, so callers should check getResults for
		// null.
		if (getCallback() != null)
			getCallback().onFetched();
	}

	private String readUrl(URL url)
	{
		String result = null;

		try
		{
			StringBuilder stringBuilder = new StringBuilder();
			try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(url.openStream())))
			{
				String line;
				while ((line = bufferedReader.readLine()) != null)
					stringBuilder.append(line);
			}

			result = stringBuilder.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}

	public void fetch(URL url, FetchCallback callback, boolean wait)
	{
		setCallback(callback);
		execute(url);

		if (wait)
			try
			{
				synchronized (getLock())
				{
					// Looping on done handles a fetch that has already finished and any early
					// wakeup.
					while (!done)
						getLock().wait();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	}

	public interface FetchCallback
	{
		void onFetched();
	}

	/**
	 * Returns an empty string when none of the three keys holds a string.
	 */
	public static String localizedString(JSONObject obj)
	{
		String text = "";
		try
		{
			text = obj.getString(Locale.getDefault().toString());
		}
		catch (Exception e)
		{
			try
			{
				text = obj.getString(Locale.getDefault().getLanguage());
			}
			catch (Exception e2)
			{
				try
				{
					text = obj.getString("default");
				}
				catch (Exception e3)
				{
					// do nothing
				}
			}
		}
		return text;
	}
}
