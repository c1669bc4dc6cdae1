/*
 * Runs a waterfall of interstitial ads across several ad networks, driven by remote JSON config.
 * configure reads parallel lists of network types and unit ids, an optional cross-promo dialog and
 * an optional start interstitial, which is run by a second controller. load then tries entries in
 * order from adIndex. Each failure callback calls advanceAd, which loads the next entry with the
 * same skip list and show flag; after the last entry it resets the index and reports onAllFailed.
 * All events go to one InterstitialListener.
 */
package com.solridor.wifi.password;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class InterstitialController
{
	private final Activity activity;

	/**
	 * Index into adTypes and adIds of the entry being tried. It goes back to 0 only after the
	 * whole list has failed, so after a success the next load starts again from that same entry.
	 */
	private int adIndex = 0;
	private String[] adTypes = null;
	private String[] adIds = null;

	private InterstitialListener listener = null;

	private CrossPromoDialog crossPromo = null;

	private InterstitialAd interstitialAd = null;

	/**
	 * loading is true while a request is outstanding and is cleared on a load or when the list
	 * runs out; allLoaded becomes true only when the list runs out.
	 */
	private AtomicBoolean allLoaded = new AtomicBoolean(false);
	private AtomicBoolean loading = new AtomicBoolean(false);
	/**
	 * loadFrom stores these so that advanceAd can load later entries with the same arguments.
	 */
	private String[] skipTypes = null;
	private boolean showOnLoad = true;

	public InterstitialController(Activity activity)
	{
		this.activity = activity;
	}

	private void advanceAd()
	{
		// The index is checked again after loadFrom returns. For types [a, b] with both skipped,
		// the index goes 0, 1, 2; the innermost call resets it to 0 and reports onAllFailed once,
		// and the outer calls then see 0 and do nothing.
		if (++adIndex < adTypes.length)
			loadFrom(skipTypes, showOnLoad);
		if (adIndex >= adTypes.length)
		{
			// All ads failed to load
			loading.set(false);
			allLoaded.set(true);
			adIndex = 0;
			if (listener != null)
				listener.onAllFailed();
		}
	}

	public void setListener(InterstitialListener listener)
	{
		this.listener = listener;
	}

	public void destroy()
	{
		if (interstitialAd != null)
			interstitialAd.destroy();
	}

	public void showCrossPromo()
	{
		if (crossPromo != null)
		{
			try
			{
				String app = crossPromo.link.replace("market://details?id=", "").replaceAll("&ref.*", "");
				if (AdsSdkManager.isAppInstalled(activity, app))
					return;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// This replaces any listener that a "cross" waterfall entry set on the same dialog.
			crossPromo.setListener(new CrossPromoListener()
			{
				@Override
				public void onImageLoaded()
				{
					crossPromo.show();
				}

				@Override
				public void onImageFailed()
				{
					// do nothing
				}
			});
			crossPromo.buildViews();
		}
	}

	public InterstitialController configure(JSONObject data, View masker)
	{
		// processStart is true only here, so only the top-level config can start a start
		// interstitial.
		return applyConfig(data, masker, true);
	}

	private InterstitialController applyConfig(JSONObject data, View masker, boolean processStart)
	{
		// String.split treats the separator as a regular expression. With the default space,
		// "facebook admob cross" gives three types.
		String split = " ";
		try
		{
			split = data.getString("split");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			// A missing list leaves the field null, and loadFrom then returns at once without any
			// callback.
			adTypes = data.getString("interstitials").split(split);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			adTypes = null;
		}
		try
		{
			adIds = data.getString("interstitialIds").split(split);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			adIds = null;
		}

		try
		{
			// Without a "cross" object, crossPromo keeps its previous value, which is null on the
			// first configure.
			JSONObject config = data.getJSONObject("cross");
			crossPromo = new CrossPromoDialog(activity);
			crossPromo.setConfig(config);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		int showCross;
		try
		{
			// showCross is a percentage. With 30, nextInt(100) gives 0 to 99, and only 0 to 29
			// pass, so the chance is about 30%; a missing value means never.
			showCross = data.getInt("showCross");
		}
		catch (Exception e)
		{
			showCross = 0;
		}
		if (new Random().nextInt(100) < showCross)
			showCrossPromo();

		if (processStart)
		{
			if (data.has("startInterstitial"))
			{
				try
				{
					JSONObject start = data.getJSONObject("startInterstitial");
					// A separate controller keeps its own index, lists and listener, so the start
					// ad does not move this controller's waterfall. The "startInterstitial" object
					// must carry its own "interstitials" and "interstitialIds".
					final InterstitialController startAdController = new InterstitialController(activity);
					// false stops the nested config from starting a start interstitial of its own.
					startAdController.applyConfig(start, masker, false);

					int loadingId;
					try
					{
						loadingId = start.getInt("loadingId");
					}
					catch (Exception e) // in case the id is not defined
					{
						loadingId = 0;
					}

					boolean showLoading;
					try
					{
						showLoading = start.getBoolean("showLoading");
					}
					catch (Exception e) // in case the value is not defined
					{
						showLoading = false;
					}

					try
					{
						// A loadingId of 0 means there is no view. If findViewById finds nothing,
						// the exception is caught below.
						if (loadingId != 0)
						{
							if (showLoading)
								activity.findViewById(loadingId).setVisibility(View.VISIBLE);
							else
								activity.findViewById(loadingId).setVisibility(View.GONE);
						}
						if (masker != null)
						{
							if (showLoading)
								masker.setVisibility(View.VISIBLE);
							else
								masker.setVisibility(View.GONE);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					// LoadingAdListener acts once the start ad closes or every entry fails.
					startAdController.setListener(new LoadingAdListener(activity, masker, showLoading, loadingId, startAdController));
					startAdController.load();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// Any failure while setting up the start ad hides the masker, so it does not
					// stay visible.
					if (masker != null)
						masker.setVisibility(View.GONE);
				}
			}
			else
			{
				if (masker != null)
					masker.setVisibility(View.GONE);
			}
		}

		return this;
	}

	/**
	 * Returns silently, with no callback, unless both lists exist, have equal length and the index
	 * is in range. The arguments are stored first, so advanceAd reuses them.
	 */
	public void loadFrom(String[] skips, boolean show)
	{
		this.skipTypes = skips;
		this.showOnLoad = show;

		if (adTypes == null)
			return;
		if (adIds == null)
			return;
		if (adTypes.length != adIds.length)
			return;
		if (adIndex >= adTypes.length)
			return;

		// An entry whose type exactly equals a skip string is passed over through advanceAd, which
		// may skip several entries in a row.
		if (skips != null && skips.length > 0)
			for (String skip : skips)
				if (skip.equals(adTypes[adIndex]))
				{
					// Skip current ad type
					advanceAd();
					return;
				}

		loading.set(true);
		allLoaded.set(false);
		loadAdOfType(adTypes[adIndex], adIds[adIndex], show);
	}

	public void load()
	{
		loadFrom(null, true);
	}

	private void loadAdOfType(String adType, String adId, final boolean show)
	{
		// On failure, each network branch calls advanceAd and only then onFailed. The listener
		// therefore gets onFailed after the next load has started, and on the last entry it gets
		// onFailed after onAllFailed.
		switch (adType)
		{
			case "facebook":
				// Only the Facebook ad is kept in a field, so that destroy can release it; the
				// AdMob and StartApp objects are locals.
				interstitialAd = new InterstitialAd(activity, adId);

				// Create listeners for the Interstitial Ad
				InterstitialAdListener interstitialAdListener = new InterstitialAdListener()
				{
					@Override
					public void onInterstitialDisplayed(com.facebook.ads.Ad ad)
					{
						if (listener != null)
							listener.onDisplayed();
					}

					@Override
					public void onInterstitialDismissed(com.facebook.ads.Ad ad)
					{
						if (listener != null)
							listener.onClosed();
					}

					@Override
					public void onError(com.facebook.ads.Ad ad, AdError adError)
					{
						advanceAd();
						if (listener != null)
							listener.onFailed();
					}

					@Override
					public void onAdLoaded(com.facebook.ads.Ad ad)
					{
						loading.set(false);
						InterstitialAd interstitialAd = (InterstitialAd) ad;
						// show is only asked for when the caller wants it. An exception from show
						// is ignored, and onLoaded is still reported.
						if (show && interstitialAd.isAdLoaded())
						{
							try
							{
								interstitialAd.show();
							}
							catch (Exception e)
							{
								// ignore
							}
						}

						if (listener != null)
							listener.onLoaded();
					}

					@Override
					public void onAdClicked(com.facebook.ads.Ad ad)
					{
						// do nothing
					}

					@Override
					public void onLoggingImpression(com.facebook.ads.Ad ad)
					{
						// do nothing
					}
				};

				InterstitialAd.InterstitialLoadAdConfig config = interstitialAd.buildLoadAdConfig()
					.withAdListener(interstitialAdListener)
					.build();
				interstitialAd.loadAd(config);
				break;

			case "admob":
				// set admob interstitial
				final com.google.android.gms.ads.InterstitialAd interstitial = new com.google.android.gms.ads.InterstitialAd(activity);
				interstitial.setAdUnitId(adId);
				interstitial.setAdListener(new com.google.android.gms.ads.AdListener()
				{
					@Override
					public void onAdClosed()
					{
						if (listener != null)
							listener.onClosed();
					}

					@Override
					public void onAdFailedToLoad(int i)
					{
						advanceAd();
						if (listener != null)
							listener.onFailed();
					}

					@Override
					public void onAdLoaded()
					{
						loading.set(false);
						if (show)
							interstitial.show();
						if (listener != null)
							listener.onLoaded();
					}

					@Override
					public void onAdLeftApplication()
					{
						if (listener != null)
							listener.onClicked();
					}

					@Override
					public void onAdOpened()
					{
						if (listener != null)
							listener.onDisplayed();
					}
				});

				AdRequest.Builder requestBuilder;
				// When neither AdsSdkManager check passes, the request carries the "npa" extra set
				// to "1" for the AdMob adapter, which asks for non-personalized ads.
				if (AdsSdkManager.hasConsent() || AdsSdkManager.isPersonalized())
					requestBuilder = new AdRequest.Builder();
				else
				{
					Bundle extras = new Bundle();
					extras.putString("npa", "1");
					requestBuilder = new AdRequest.Builder();
					requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
				}
				AdRequest adRequest = requestBuilder.build();
				interstitial.loadAd(adRequest);
				break;

			case "startapp":
				// A disabled StartApp is handled like a failed load, so the waterfall moves on.
				if (!AdsSdkManager.isStartAppEnabled())
				{
					advanceAd();
					if (listener != null)
						listener.onFailed();
					return;
				}

				final StartAppAd startAppAd = new StartAppAd(activity);
				startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC, new AdEventListener()
				{
					@Override
					public void onReceiveAd(Ad ad)
					{
						loading.set(false);
						if (show && startAppAd.isReady())
						{
							try
							{
								startAppAd.showAd(new AdDisplayListener()	// show the ad
								{
									@Override
									public void adHidden(Ad ad)
									{
										if (listener != null)
											listener.onClosed();
									}

									@Override
									public void adDisplayed(Ad ad)
									{
										if (listener != null)
											listener.onDisplayed();
									}

									@Override
									public void adClicked(Ad ad)
									{
										// do nothing
									}

									@Override
									public void adNotDisplayed(Ad ad)
									{
										// Reporting onClosed here and when showAd throws means a
										// listener waiting for onClosed, such as
										// LoadingAdListener, is still released when nothing
										// appears.
										if (listener != null)
											listener.onClosed();
									}
								});
							}
							catch (Exception e)
							{
								e.printStackTrace();
								if (listener != null)
									listener.onClosed();
							}
						}
						if (listener != null)
							listener.onLoaded();
					}

					@Override
					public void onFailedToReceiveAd(Ad ad)
					{
						advanceAd();
						if (listener != null)
							listener.onFailed();
					}
				});
				break;

			case "cross":
				// show cross promo
				if (crossPromo != null)
				{
					// Show cross promo if:
					//	- the probability (from remote config) is met,
					//	- or this is the last ad in the list (when all other ads fail)
					if (adIndex < adTypes.length - 1)
						if (new Random().nextInt(100) >= crossPromo.getProbability())
						{
							advanceAd();
							return;
						}
					crossPromo.setListener(new CrossPromoListener()
					{
						@Override
						public void onImageLoaded()
						{
							loading.set(false);
							if (show)
							{
								crossPromo.show();
								// The dialog object is created inside show, so its dismiss
								// listener can only be attached after show.
								crossPromo.dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
								{
									@Override
									public void onDismiss(DialogInterface dialog)
									{
										if (listener != null)
											listener.onClosed();
									}
								});
								if (listener != null)
									listener.onDisplayed();
							}
							if (listener != null)
								listener.onLoaded();
						}

						@Override
						public void onImageFailed()
						{
							advanceAd();
							if (listener != null)
								listener.onFailed();
						}
					});
					crossPromo.buildViews();
				}
				else
					advanceAd();
				break;

			default:
				// An unknown type is skipped without an onFailed report.
				advanceAd();
		}
	}

	// Interstitial ad listener
	public interface InterstitialListener
	{
		void onFailed();
		void onAllFailed();
		void onDisplayed();
		void onClicked();
		void onLoaded();
		void onClosed();
	}

	private interface CrossPromoListener
	{
		void onImageFailed();
		void onImageLoaded();
	}

	/**
	 * Holds cross-promo content parsed from the "cross" config. The calls must come in order:
	 * setConfig, setListener, buildViews (which starts the image download), and then show once
	 * onImageLoaded fires, because show uses the views that buildViews creates.
	 */
	private class CrossPromoDialog
	{
		private String text = "";
		private String title = "";
		private String imageUrl = null;
		private String link = null;
		/**
		 * A size of 0 hides the image, a positive size is a percentage of the smaller display
		 * side, and a negative size wraps the content.
		 */
		private int size = -1;

		private TextView textView = null;
		private TextView titleView = null;
		private RemoteImageView imageView = null;
		private AlertDialog dialog = null;
		private final Activity activity;
		private JSONObject config = null;
		/**
		 * The chance, in percent, that a "cross" waterfall entry that is not last gets shown.
		 */
		private int probability = 0;

		CrossPromoListener listener = null;

		public CrossPromoDialog(Activity activity)
		{
			this.activity = activity;
		}

		/**
		 * "prob" and "size" come from the "interstitial" object, and the strings come from its
		 * localized sub-object. The strings are read in order, so a missing "link" also leaves
		 * imageUrl unset, and any missing piece keeps its default.
		 */
		private void parseConfig()
		{
			JSONObject interstitial = null, data = null;
			try
			{
				interstitial = config.getJSONObject("interstitial");
				data = localizedObject(interstitial);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				probability = interstitial.getInt("prob");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			try
			{
				size = interstitial.getInt("size");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (data != null)
			{
				try
				{
					title = data.getString("title");
					text = data.getString("text");
					link = data.getString("link");
					imageUrl = data.getString("image");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		/**
		 * For locale en_US this tries "en_US", then "en", then "default". It returns null if none
		 * of them is an object.
		 */
		private JSONObject localizedObject(JSONObject data)
		{
			JSONObject json = null;
			try
			{
				json = data.getJSONObject(Locale.getDefault().toString());
			}
			catch (Exception e)
			{
				e.printStackTrace();

				try
				{
					json = data.getJSONObject(Locale.getDefault().getLanguage());
				}
				catch (Exception e2)
				{
					e2.printStackTrace();

					try
					{
						json = data.getJSONObject("default");
					}
					catch (Exception e3)
					{
						e3.printStackTrace();
					}
				}
			}
			return json;
		}

		private void buildViews()
		{
			markLoaded(false);
			titleView = new TextView(activity);
			titleView.setGravity(Gravity.CENTER);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
				titleView.setTextAppearance(activity, android.R.style.TextAppearance_Large);
			else
				titleView.setTextAppearance(android.R.style.TextAppearance_Large);

			textView = new TextView(activity);
			textView.setGravity(Gravity.CENTER);

			imageView = new RemoteImageView(activity);
			// Without an image URL nothing is downloaded, and neither listener callback is ever
			// called.
			if (imageUrl != null && !imageUrl.isEmpty())
				imageView.loadImage(imageUrl);
		}

		synchronized private void markLoaded(boolean loaded)
		{
		}

		protected void setListener(CrossPromoListener listener)
		{
			this.listener = listener;
		}

		public int getProbability()
		{
			return probability;
		}

		public CrossPromoDialog setConfig(JSONObject config)
		{
			this.config = config;
			parseConfig();
			return this;
		}

		protected void show()
		{
			LinearLayout layout = new LinearLayout(activity);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER);

			// maxDim starts at 320 px and is used only if the display size cannot be read.
			if (imageView != null && size != 0)
			{
				int maxDim = 320;
				try
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
					{
						Point displaySize = new Point();
						activity.getWindowManager().getDefaultDisplay().getSize(displaySize);
						maxDim = Math.min(displaySize.x, displaySize.y);
					}
					else
						maxDim = Math.min(activity.getWindowManager().getDefaultDisplay().getWidth(), activity.getWindowManager().getDefaultDisplay().getHeight());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				// For example, size 50 on a 1080x1920 display gives min 1080 and then 540 px.
				if (size > 0)
					maxDim = (int)(size/100f * maxDim);

				LinearLayout.LayoutParams params = null;
				// Portrait fixes the image height and landscape fixes its width; both use
				// WRAP_CONTENT when size is negative.
				if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
					params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						size <= 0 ? LinearLayout.LayoutParams.WRAP_CONTENT : maxDim);
				else
					params = new LinearLayout.LayoutParams(size <= 0 ? LinearLayout.LayoutParams.WRAP_CONTENT : maxDim,
						LinearLayout.LayoutParams.MATCH_PARENT);

				imageView.setLayoutParams(params);
				imageView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						if (link != null && !link.isEmpty())
						{
							openLink(link);
							if (dialog != null && dialog.isShowing())
								dialog.dismiss();
						}
					}
				});
				layout.addView(imageView);
			}

			if (title != null && !title.isEmpty())
			{
				titleView.setText(title);
				layout.addView(titleView);
			}

			if (text != null && !text.isEmpty())
			{
				textView.setText(text);
				layout.addView(textView);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setView(layout);
			// The dialog cannot be cancelled by back or outside taps. OK opens the link and Cancel
			// does not, and both close it through cancel, which also triggers the dismiss
			// listener.
			builder.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						if (link != null && !link.isEmpty())
							openLink(link);
						dialog.cancel();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
			dialog = builder.create();
			dialog.show();
		}

		private void openLink(String link)
		{
			try
			{
				activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(link)));
			}
			catch (android.content.ActivityNotFoundException anfe)
			{
				// If nothing handles a market link, it is retried as a Play Store web link with
				// the same id.
				String nextLink = link;
				if (link.startsWith("market://details?id="))
					nextLink = link.replace("market://details?id=", "http://play.google.com/store/apps/details?id=");
				try
				{
					activity.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(nextLink)));
				}
				catch (Exception e2)
				{
					e2.printStackTrace();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		private class RemoteImageView extends android.support.v7.widget.AppCompatImageView
		{
			/**
			 * The field points to this view, so the inner task can set the drawable on it.
			 */
			private ImageView imageView = null;

			public RemoteImageView(Context context)
			{
				super(context);
				imageView = this;
			}

			public void loadImage(String imageUrl)
			{
				new ImageLoadTask().execute(imageUrl);
			}

			private class ImageLoadTask extends AsyncTask<String, Void, Drawable>
			{
				@Override
				protected Drawable doInBackground(String... urls)
				{
					Drawable drawable = null;
					try
					{
						// This runs off the UI thread. Any error yields null, and onPostExecute
						// then reports onImageFailed.
						drawable = this.downloadDrawable(urls[0]);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					return drawable;
				}

				@Override
				protected void onPostExecute(Drawable drawable)
				{
					// onPostExecute runs on the UI thread, and listener here is the enclosing
					// CrossPromoDialog's listener.
					if (drawable != null)
					{
						imageView.setImageDrawable(drawable);
						markLoaded(true);
						if (listener != null)
							listener.onImageLoaded();
					}
					else
					{
						if (listener != null)
							listener.onImageFailed();
					}
				}

				private Drawable downloadDrawable(String urlString) throws IOException
				{
					URL url = new URL(urlString);
					try (InputStream inputStream = url.openStream())
					{
						// Drawable.createFromStream returns null for data it cannot decode, and
						// that counts as a failure.
						return Drawable.createFromStream(inputStream, "");
					}
				}
			}
		}
	}
}
