/*
 * Listener for the start interstitial. When the ad closes or every entry fails, it posts a
 * HideLoading task built from this listener onto the UI thread; all other events are ignored.
 */
package com.solridor.wifi.password;

import android.app.Activity;
import android.view.View;

class LoadingAdListener implements InterstitialController.InterstitialListener
{
	final Activity activity;
	final View view;
	final boolean showLoading;
	final int loadingId;
	final InterstitialController controller;

	LoadingAdListener(Activity activity, View view, boolean showLoading, int loadingId, InterstitialController controller)
	{
		this.activity = activity;
		this.view = view;
		this.showLoading = showLoading;
		this.loadingId = loadingId;
		this.controller = controller;
	}

	@Override
	public void onAllFailed()
	{
		System.out.println("startinterstitial all failed");
		activity.runOnUiThread(new HideLoading(this));
	}

	@Override
	public void onClosed()
	{
		// runOnUiThread makes the task run on the UI thread, whichever thread delivers the ad
		// callback.
		activity.runOnUiThread(new HideLoading(this));
	}

	@Override
	public void onFailed()
	{
		// do nothing
	}

	@Override
	public void onLoaded()
	{
		// do nothing
	}

	@Override
	public void onDisplayed()
	{
		// do nothing
	}

	@Override
	public void onClicked()
	{
		// do nothing
	}
}
