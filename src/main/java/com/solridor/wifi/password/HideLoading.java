/*
 * Hides the owner's view, then hides the activity's loading indicator when showLoading is set and
 * loadingId is nonzero, and finally destroys the owner's controller. Any exception while hiding is
 * ignored, so destroy is always reached.
 */
package com.solridor.wifi.password;

import android.view.View;

class HideLoading implements Runnable
{
	final LoadingAdListener owner;

	HideLoading(LoadingAdListener owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		if (owner.view != null)
			try
			{
				owner.view.setVisibility(View.GONE);
			}
			catch (Exception e)
			{
				// ignore
			}

		if (owner.showLoading && owner.loadingId != 0)
		{
			try
			{
				owner.activity.findViewById(owner.loadingId).setVisibility(View.GONE);
			}
			catch (Exception e)
			{
				// ignore
			}
		}

		owner.controller.destroy();
	}
}
