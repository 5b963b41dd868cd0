/*
 * Shows one deal type's current listing in a tab and keeps it updated from the bound WootService.
 * onStart binds to the service, and the connection registers mCallback for this fragment's dotwoot
 * type and asks for the latest data. The service calls the callback stub on a binder thread. The
 * stub forwards a BUMP_MSG to WootHandler on the main looper. The handler queries WootProvider for
 * this type's row and pushes each column into the setValue* methods, which fill the views. onStop
 * unregisters the callback and unbinds, and the weak references let the fragment be collected
 * while the service still holds the stub.
 */
package com.prirobex.android.wootchecker.customtabs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.talnora.woot.DotWoot;
import com.talnora.woot.WootUtil;
import com.prirobex.android.wootchecker.AdBlockDetector;
import com.prirobex.android.wootchecker.AppUtil;
import com.prirobex.android.wootchecker.DetailActivity;
import com.prirobex.android.wootchecker.IWootService;
import com.prirobex.android.wootchecker.IWootServiceCallback;
import com.prirobex.android.wootchecker.PlusListActivity;
import com.prirobex.android.wootchecker.R;
import com.prirobex.android.wootchecker.WootProvider;
import com.prirobex.android.wootchecker.WootService;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimplestFragment extends Fragment {
	/**
	 * Message codes the stub posts to WootHandler: BUMP_MSG carries the service's Bundle, and
	 * ERROR_MSG carries nothing and the handler does nothing with it.
	 */
	private static final int BUMP_MSG = 1;
	private static final int ERROR_MSG = 2;
	private static final String TAG = "SimplestFragment";
	/**
	 * Read by setValueSoldOutPercentage, so both flags must be set before the percentage is
	 * applied, as WootHandler does by calling the setters in that order.
	 */
	boolean isWootOff = false;
	boolean isSoldOut = false;
	/**
	 * Stays false until the background check in onCreate posts its result, so links opened before
	 * then are wrapped by goToInBrowser.
	 */
	boolean adBlockDetected = false;
	/**
	 * Holds the item URL after setValueItemUrl substitutes it into dotwoot.wrapUrl.
	 */
	String itemUrl = "";
	SharedPreferences settings = null;
	/**
	 * Passed to registerCallback once connected and to unregisterCallback in onStop, so the same
	 * instance must be kept for the fragment's lifetime.
	 */
	private IWootServiceCallback mCallback;
	// The stub holds its handler only weakly, so the fragment keeps it alive.
	private Handler bHandler;
	/**
	 * Holds the fragment only weakly, so a bound connection does not keep a destroyed fragment
	 * reachable.
	 */
	private final ServiceConnection mConnection = new MyServiceConnection(this);
	private boolean mIsBound = false;
	/**
	 * The main image URL, kept so the alternate-image cycle can return to it at index 0.
	 */
	private String mImageUrl;
	private String[] altImageUrls;
	/**
	 * Index 0 is the main image, and index k shows altImageUrls[k - 1].
	 */
	private int curImageIndex = 0;
	/**
	 * Null until onServiceConnected runs, so every caller checks it before use.
	 */
	protected IWootService mService;
	public DotWoot dotwoot;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The handler must exist before the stub, because the stub only keeps a weak reference to
		// it and this field is what holds it.
		bHandler = new WootHandler(this);
		mCallback = new IWootServiceCallbackStub(bHandler);

		// Detect ad blockers in the background and report the result on the UI thread
		ExecutorService executor = Executors.newSingleThreadExecutor();
		// The detector runs off the main thread, and its result is posted here so adBlockDetected
		// is only written on the main thread.
		Handler uiHandler = new Handler(Looper.getMainLooper());
		executor.execute(() -> {
			final boolean b = AdBlockDetector.isAdBlockerPresent();
			uiHandler.post(() -> adBlockDetected = b);
		});

		// Init preferences obj
		if (settings == null) {
			if (getActivity() != null) {
				// The file name is the package name plus "_preferences", the same name Android's
				// default shared preferences use.
				settings = getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the type is saved; onCreateView looks the DotWoot up again from WootUtil.dotWoots
		// by that key.
		if (dotwoot != null)
			outState.putInt("wootkey", dotwoot.type);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Recover dotwoot object from bundle in case of an instance being recreated by restart.
		if (savedInstanceState == null || !savedInstanceState.containsKey("wootkey"))
			savedInstanceState = this.getArguments();

		if (savedInstanceState != null) {
			// The key comes from the saved state if it has "wootkey", and otherwise from the
			// fragment arguments.
			int key = savedInstanceState.getInt("wootkey");
			dotwoot = WootUtil.dotWoots.get(key);
			Log.v(TAG, "onCreateView " + dotwoot.name);
		}
		return inflater.inflate(R.layout.simplest_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		Log.v(TAG, "onActivityCreated " + dotwoot.name);
		if (getView() != null) {
			// Refresh goes through the service and does not reload the views directly; the new
			// data arrives later through the callback.
			getView().findViewById(R.id.refreshButton).setOnClickListener(view1 -> refresh());
		}
		setColor();
		// The "more stuff" button is only shown for types that have a feedName, and it opens
		// PlusListActivity for this type.
		if (dotwoot != null && dotwoot.feedName != null) {
			// Posted so the view is ready before its visibility and click listener are set
			AQUtility.post(() -> {
				AQuery aq = new AQuery(getView());
				aq.find(R.id.moreStuffButton)
						.visible()
						.enabled(true)
						.clicked(view1 -> {
							final Intent intent = new Intent(getActivity(), PlusListActivity.class);
							intent.putExtra("Type", dotwoot.type);
							startActivity(intent);
						});
			});
		}
	}

	/**
	 * Returns early when the view or activity is gone, because this can run while the fragment is
	 * only partly attached.
	 */
	public void setColor() {
		if (dotwoot != null) {
			// Sanity Checks due to lifecycle non-determinism
			if (getView() == null || getActivity() == null) {
				return;
			}
			// Set Background color and gradient 
			getView().findViewById(R.id.colored_background).setBackgroundColor(
                    dotwoot.color);
			getView().findViewById(
					R.id.colored_background_light).setBackgroundColor(dotwoot.color_light);

			RelativeLayout rl = getView().findViewById(R.id.bottom_layout);
			// The light colour sits in the middle and the edge colour at both ends, drawn bottom
			// to top behind the bottom layout.
			int[] colors = {dotwoot.color_gradient_edge, dotwoot.color_light, dotwoot.color_gradient_edge};
			GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
					colors);
			rl.setBackground(grad);

			// Set Typeface for "Buy Me" Button
			Button buyButton = getView().findViewById(R.id.buyMe);
			// The font is loaded from assets on each call.
			Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "font/HighlanderITCStd-Bold.otf");
			buyButton.setTypeface(typeface);
		}
	}

	public void setValueTitle(String val) {
		View view = getView();
		if (view == null) {
			return;
		}
		((TextView) view.findViewById(R.id.titleDisplay)).setText(val);
	} 

	/**
	 * Runs the HTML cleanup on a short-lived single-thread executor and posts the WebView update
	 * back to the main thread, where the view is checked again because it may be gone by then.
	 */
	public void setValueDescription(String val) {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Handler uiHandler = new Handler(Looper.getMainLooper());
		// The replacements act on the two-character sequences backslash-n and backslash-t in the
		// stored text: the first is dropped and the second becomes a real tab. Script blocks are
		// then stripped and image links adjusted.
		executor.execute(() -> {
			// Preprocess the HTML on a background thread
			final String s = DetailActivity.fixImageLinks(removeScriptTags("<html><head></head><body>" + (val == null? "" : val).replace("\\n", "").replace("\\t", "\t") + "</body></html>"));
			uiHandler.post(() -> {
				if (getView() != null) {
					WebView webview = getView().findViewById(R.id.description);
					String encodedHtml = "";
					try {
						// URLEncoder turns spaces into '+', which the WebView would show
						// literally, so they are turned back into spaces; a real '+' was already
						// encoded as %2B and is kept.
						encodedHtml = URLEncoder.encode(s, "UTF-8").replaceAll("\\+", " ");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
	
					webview.loadData(encodedHtml, "text/html", "UTF-8");
					// The WebView background matches the light colour used by setColor.
					webview.setBackgroundColor(dotwoot.color_light);
					webview.setFocusable(false);
				}
			});
		});
		// Shutdown lets the one queued task finish and then frees the thread.
		executor.shutdown();
	}

	public void setValuePrice(String val) {
		if (getView() != null)
			((TextView) getView().findViewById(R.id.amountDisplay)).setText(val);
	}

	public void setValueWootOff(boolean val) {
		// Only stores the flag; the progress bar updates when setValueSoldOutPercentage runs next.
		isWootOff = val;
	}

	public void setValueSoldOut(boolean val) {
		isSoldOut = val;
		if (getView() != null) {
			Button buyButton = getView().findViewById(R.id.buyMe);
			if (isSoldOut)
				buyButton.setText("Sold Out!");
			else
				buyButton.setText("I Want One!");
		}
	}

	/**
	 * The bar shows what is left, and it is only visible during a woot-off; otherwise it is
	 * hidden.
	 */
	public void setValueSoldOutPercentage(float val) {
		if (getView() != null && getActivity() != null) {
			ProgressBar pbar = getView().findViewById(R.id.percentBar);
			if (isWootOff) {
				if (isSoldOut) {
					val = 0;
				}
				int bar_val;
				// Values above 1 are treated as percentages and values of 1 or less as fractions:
				// 30 gives a bar of 70, 0.3 also gives 70, and sold out forces 0, which gives a
				// full bar of 100.
				if (val > 1) {
					bar_val = (int) (100 - val);
				} else {
					bar_val = (int) (100 * (1.0F - val));
				}

				// Keep the existing drawable bounds while swapping the drawable resource
				Rect bounds = pbar.getProgressDrawable().getBounds();
				pbar.setProgressDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.progress_bar_wootoff, getActivity().getTheme()));
				pbar.getProgressDrawable().setBounds(bounds);
				pbar.setVisibility(View.VISIBLE);
				// Setting 0 first makes the bar visibly move to the new value even when it is
				// unchanged.
				pbar.setProgress(0); //reset for animation
				pbar.setProgress(bar_val);
			} else {
				pbar.setVisibility(View.GONE);
			}
		}
	}

	public void setValueImageUrl(String val) {
		if (getActivity() == null || getView() == null) {
			return;
		}
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Stored before loading so the alternate-image cycle can come back to this URL.
		mImageUrl = val;

		Picasso.get()
				.load(val)
				.placeholder(R.drawable.loading)
				.into((ImageView) getView().findViewById(R.id.wootImage));
		getView().findViewById(R.id.imageLoading).setVisibility(View.INVISIBLE);
	}

	public void setValueBuyUrl(String val) {
		if (getView() != null) {
			Button buyButton = getView().findViewById(R.id.buyMe);
			// The listener captures this call's URL, so a later call replaces the target.
			buyButton.setOnClickListener(view -> goToInBrowser(val));
            buyButton.setEnabled(true);
		}
	}

	public void setValueCommentsUrl(String val) {
		if (getView() != null) {
			ImageButton cmntsButton = getView().findViewById(R.id.commentsButton);
			Log.d(TAG, "CommentsUrl: " + val);
			cmntsButton.setOnClickListener(view -> goToInBrowser(val));
            cmntsButton.setEnabled(true);
		}
	}

	/**
	 * Leaves itemUrl unchanged on null input or on an encoding error.
	 */
	public void setValueItemUrl(String val) {
		if (val != null) {
			try {
				// The URL is form-encoded and put in place of the LINKURL placeholder in the
				// type's wrapper URL.
				itemUrl = dotwoot.wrapUrl.replace("LINKURL",
						URLEncoder.encode(val, "UTF8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			Log.w(TAG, "Null URL passed for ItemURL!");
		}
	}

	public void setValueCondition(String val) {
		if (getView() != null)
			((TextView) getView().findViewById(R.id.condition)).setText(val);
	}

	public void setValueProduct(String val) {
		if (getView() != null)
			((TextView) getView().findViewById(R.id.product)).setText(val);
	}

	/**
	 * Links in the teaser's HTML become clickable through LinkMovementMethod; literal backslash-n
	 * and backslash-t sequences are removed before parsing.
	 */
	public void setValueTeaser(String val) {
		if (val != null) {
			if (getView() != null) {
				TextView tView = getView().findViewById(R.id.teaser);
				tView.setMovementMethod(LinkMovementMethod.getInstance());
				val = val.replace("\\n", "");
				val = val.replace("\\t", "");
				tView.setText(HtmlCompat.fromHtml(val,0));
			}
		}
	}

	public void setValueShipping(String val) {
		if (val != null) {
			if (getView() != null) {
				TextView sView = getView().findViewById(R.id.shipping);
				// Each " OR " starts a new line, e.g. "A OR B" becomes "A" then "OR B".
				val = val.replace(" OR ", "\nOR ");
				sView.setText(val);
			}
		}
	}

	public void setValueSubtitle(String val) {
		if (getView() != null)
			((TextView) getView().findViewById(R.id.subtitle)).setText(val);
	}
	
	/**
	 * The input is tab-separated; an empty string splits into one empty entry, which is treated as
	 * no alternates.
	 */
	public void setValueAltImageUrls(String val) {
		if (val != null) {
			if (getView() != null) {
				String[] altUrls = val.split("\t");
				// A single empty entry means there are no alternate images
				if (altUrls.length == 1 && altUrls[0].length() == 0) {
					altUrls = new String[0];
				}
				this.altImageUrls = altUrls;
				ImageView imgView = getView().findViewById(R.id.wootImage);
				// Each tap moves to the next image and wraps around: with two alternates the index
				// goes 0, 1, 2, 0, which shows the main image, alt 0, alt 1, then the main image
				// again.
				imgView.setOnClickListener(view -> {
					this.curImageIndex += 1;
					if (this.curImageIndex > this.altImageUrls.length) {
						this.curImageIndex = 0;
					}
					final String nextImageUrl;
					if (this.curImageIndex == 0) {
						nextImageUrl = this.mImageUrl;
					} else {
						final int idx = this.curImageIndex - 1;
						nextImageUrl = this.altImageUrls[idx];
					}
					
					if (getView() != null) {
						Picasso.get()
								.load(nextImageUrl)
								.placeholder(R.drawable.loading)
								.into((ImageView) getView().findViewById(R.id.wootImage));
					}
				});
			}
		}
	}

	/**
	 * Does nothing for a null URL. The URL is wrapped in dotwoot.wrapUrl only when no ad blocker
	 * was detected; otherwise the raw URL is opened.
	 */
	private void goToInBrowser(String url) {
		if (url != null) {
			if (!adBlockDetected) {
				try {
					url = dotwoot.wrapUrl.replace("LINKURL",
							URLEncoder.encode(url, "UTF8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        }
    }

	@Override
	public void onStart() {
		super.onStart();
		if (dotwoot == null || getActivity() == null) {
			return;
		}
		Log.v(TAG, "onStart " + dotwoot.name);
		// The action and the type extra tell WootService which interface and deal type this
		// binding is for.
		Intent i = new Intent(getActivity().getApplicationContext(), WootService.class).setAction(IWootService.class.getName());
		i.putExtra("com.talnora.android.wootchecker.woottype", dotwoot.type);
		getActivity().bindService(i, mConnection, Context.BIND_ABOVE_CLIENT);

		// Set right after bindService is called, without waiting for the connection, so onStop
		// unbinds even if the service never connected.
		mIsBound = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mIsBound && getActivity() != null) {
			if (mService != null) {
				try {
					// The callback is unregistered before unbinding so the service stops posting
					// to this fragment.
					mService.unregisterCallback(mCallback);
				} catch (RemoteException e) {
					Log.d(TAG, "Unregister failed.");
				}
			}
			getActivity().unbindService(mConnection);
			mIsBound = false;
		}
	}

	/**
	 * appendReplacement adds the text before each match and an empty replacement, and appendTail
	 * adds the rest. For example, "a<script>x</script>b" becomes "ab", and DOTALL lets a match
	 * span lines.
	 */
	private String removeScriptTags(String in) {
		String regex = "(<script.*?</script>)";

        Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher m = p.matcher(in);

        StringBuffer sb = new StringBuffer();

        while (m.find()) {
            StringBuffer temp = new StringBuffer();

            m.appendReplacement(temp, "");
            sb.append(temp.toString());
        }

        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * With a good network it shows the wait indicator and asks the service to check now; the
     * indicator is cleared later by WootHandler. Without a network it clears the indicator at
     * once.
     */
    private void refresh() {
	    if (getActivity() == null) {
	        return;
        }
        final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
		if (AppUtil.networkIsGood(getActivity())) {
			((CustomTabsActivity) getActivity()).setPleaseWait(true);
			if (mService != null) {
				try {mService.checkNow();} catch (RemoteException e) {
					e.printStackTrace();
					crashlytics.recordException(e);
				}
			}
		} else {
			((CustomTabsActivity) getActivity()).clearPleaseWait();
		}
	}

	/**
	 * Runs on a binder thread and only turns each call into a message on the handler, so no view
	 * is touched from here. Calls are dropped once the handler has been collected.
	 */
	static class IWootServiceCallbackStub extends IWootServiceCallback.Stub {
		final WeakReference<Handler> hRef;

		public IWootServiceCallbackStub(Handler handler) {
			this.hRef = new WeakReference<>(handler);
		}

		public void valueChanged(Bundle b) {
			Handler handler = hRef.get();
			if (handler != null) {
				Message msg = handler.obtainMessage(BUMP_MSG, b);
				handler.sendMessage(msg);
			}
		}

		public void errorMessage() {
			Handler handler = hRef.get();
			if (handler != null) {
				Message msg = handler.obtainMessage(ERROR_MSG, null);
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Wires the service to the fragment; after the fragment has been collected both callbacks do
	 * nothing.
	 */
	static class MyServiceConnection implements ServiceConnection {
		final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
		final WeakReference<SimplestFragment> fragRef;

		MyServiceConnection(SimplestFragment frag) {
			this.fragRef = new WeakReference<>(frag);
		}

		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(TAG, "ServiceConnected");
			SimplestFragment frag = fragRef.get();
			if (frag != null) {
				// This is called when the connection with the service
				// has been established, giving us the service object
				// we can use to interact with the service.  We are communicating
				// with our service through an IDL interface, so get a client-side
				// representation of that from the raw service object.
				frag.mService = IWootService.Stub.asInterface(service);

				// Register callback
				try {
					// The callback is registered for this fragment's type only.
					frag.mService.registerCallback(frag.mCallback, frag.dotwoot.type);
				} catch (RemoteException e) {
					Log.w(TAG, "Remote Callback Registration failed");
					e.printStackTrace();
				}

				// Clear notification
				try {
					frag.mService.clearNotification();
					if (frag.getActivity() != null)
                        ((CustomTabsActivity) frag.getActivity()).setPleaseWait(true);
					// The wait indicator is shown before getLatest; WootHandler clears it when the
					// data arrives.
					frag.mService.getLatest(frag.dotwoot.type);
				} catch (RemoteException re) {
					re.printStackTrace();
					crashlytics.recordException(re);
				}
			}
		}

		/**
		 * Only called when the service connection is lost, not on unbindService.
		 */
		public void onServiceDisconnected(ComponentName className) {
			Log.d(TAG, "ServiceDisconnected");
			SimplestFragment frag = fragRef.get();
			if (frag != null) {
				// The connection to the service was lost unexpectedly, so close the activity.
				if (frag.getActivity() != null) {
					frag.getActivity().finish();
				}
			}
		}
	}

	static class WootHandler extends Handler {
		final WeakReference<SimplestFragment> fragRef;
		final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

		public WootHandler(SimplestFragment frag) {
			// Bound to the main looper, so handleMessage can update views whatever thread the stub
			// was called on.
			super(Looper.getMainLooper());
			this.fragRef = new WeakReference<>(frag);
		}

		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "handleMessage");
			SimplestFragment frag;
			try {
				frag = fragRef.get();
				switch (msg.what) {
					case BUMP_MSG:
						final Bundle b = (Bundle) msg.obj;
						// The Bundle's "DOTWOOT" type must match this fragment's type; bumps for
						// other types are ignored.
						final int type = b.getInt("DOTWOOT");
						if (type != frag.dotwoot.type) {
							return;
						}
						Log.d(TAG, "Bumping Fragment for type: " + type);

						// Get latest from DB
						Uri uri = Uri.withAppendedPath(WootProvider.CONTENT_URI,
								String.valueOf(frag.dotwoot.type));
                        // The activity is checked here because the fragment may have been detached
                        // between the bump and its handling.
                        final Activity activity = frag.getActivity();
                        if (activity == null) {
                            return;
                        }
                        final ContentResolver resolver = activity.getContentResolver();
						String[] projection = {
								"ITEM_NAME",
								"DESCRIPTION", "AMOUNT",
								"WOOT_OFF", "SOLD_OUT",
								"SOLD_OUT_PERCENT", "IMAGE_URL",
								"BUY_URL", "ITEM_URL",
								"ITEM_CONDITION", "TEASER",
								"PRODUCT",
								"COMMENTS_URL", "SHIPPING",
								"SUBTITLE", "ALTIMAGEURLS"};

						try (Cursor c = resolver.query(uri, projection, null, null, null)) {
							// Only the first row is read, and an empty cursor is only logged.
							if (null != c && c.isBeforeFirst() && c.moveToFirst()) {
								frag.setValueTitle(c.getString(c.getColumnIndexOrThrow("ITEM_NAME")));
								frag.setValueDescription(c.getString(c.getColumnIndexOrThrow("DESCRIPTION")));
								frag.setValuePrice(c.getString(c.getColumnIndexOrThrow("AMOUNT")));
								// This order matters: woot-off and sold-out are set before the
								// percentage, and the main image before the alternate images that
								// read mImageUrl.
								frag.setValueWootOff(c.getInt(c.getColumnIndexOrThrow("WOOT_OFF")) == 1);
								frag.setValueSoldOut(c.getInt(c.getColumnIndexOrThrow("SOLD_OUT")) == 1);
								frag.setValueSoldOutPercentage(c.getFloat(c.getColumnIndexOrThrow("SOLD_OUT_PERCENT")));
								frag.setValueImageUrl(c.getString(c.getColumnIndexOrThrow("IMAGE_URL")));
								frag.setValueBuyUrl(c.getString(c.getColumnIndexOrThrow("BUY_URL")));
								frag.setValueItemUrl(c.getString(c.getColumnIndexOrThrow("ITEM_URL")));
								frag.setValueCondition(c.getString(c.getColumnIndexOrThrow("ITEM_CONDITION")));
								frag.setValueTeaser(c.getString(c.getColumnIndexOrThrow("TEASER")));
								frag.setValueProduct(c.getString(c.getColumnIndexOrThrow("PRODUCT")));
								frag.setValueCommentsUrl(c.getString(c.getColumnIndexOrThrow("COMMENTS_URL")));
								frag.setValueShipping(c.getString(c.getColumnIndexOrThrow("SHIPPING")));
								frag.setValueSubtitle(c.getString(c.getColumnIndexOrThrow("SUBTITLE")));
								frag.setValueAltImageUrls(c.getString(c.getColumnIndexOrThrow("ALTIMAGEURLS")));
							} else {
								Log.e(TAG, "Failed to get data from Woot Service");
							}
						} catch (Exception e) {
							Log.e(TAG, "Error populating frag from cursor for " + frag.dotwoot.name);
							e.printStackTrace();
						}
						// Clear indeterminate spinner/"please wait"
						((CustomTabsActivity) frag.getActivity()).setPleaseWait(false);
						break;
					// Errors from the service change nothing on screen.
					case ERROR_MSG:
						break;
					default:
						super.handleMessage(msg);
				}
			} catch (Exception e) {
				// Any failure while handling a message, including a collected fragment, is
				// recorded to Crashlytics instead of crashing the main thread.
				crashlytics.recordException(e);
			}
		}
	}
}
