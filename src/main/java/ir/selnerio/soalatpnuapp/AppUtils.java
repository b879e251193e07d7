/*
 * Static helpers shared by the app's screens: unit conversion, rating and forced-update dialogs,
 * permission and network checks, note rendering, file deletion, device id setup and background
 * network calls. Several helpers read or write key-value entries through AppConfig.activeDatabase;
 * runStartupChecks creates that store when it is null, and the other helpers assume it is already
 * set. The profile image, token upload and version check each run on a new thread, and the profile
 * helper posts its icon change back through runOnUiThread. The offline snackbar is the only state
 * kept here, shared by the show and dismiss helpers.
 */
package ir.selnerio.soalatpnuapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import com.crashlytics.android.answers.ShareEvent;
import com.crashlytics.android.answers.CustomEvent;

import ir.selnerio.soalatpnuapp.fragments.PreviewFragment;
import ir.selnerio.soalatpnuapp.fragments.SupportFragment;
import ir.selnerio.soalatpnuapp.kabootar.SmsReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

	/**
	 * Multiplies dp by the screen density from the context's display metrics; the int cast
	 * truncates toward zero, so 1.5dp at density 1.0 gives 1.
	 */
	public static int dpToPx(float dp, Context context) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * Like dpToPx, but sp also scales with the user's font size setting: 16sp at density 2 and
	 * font scale 1 gives 32.
	 */
	public static int spToPx(float sp, Context context) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
	}

	/**
	 * One listener handles all three buttons by their which code. The neutral button has no
	 * branch, so it only closes the dialog.
	 */
	public static void showRateDialog(final Activity activity) {
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// The rated mark is written before the store is opened, so it is stored even
					// when the launch below fails.
					AppConfig.activeDatabase.putValue("rated_app", "done");
					try {
						Intent intent = new Intent(Intent.ACTION_EDIT);
						intent.setData(Uri.parse("bazaar://details?id=" + activity.getPackageName()));
						// Pinning the intent to one package makes startActivity throw when that
						// store app is missing, and the catch turns this into a toast.
						intent.setPackage("com.farsitel.bazaar");
						activity.startActivity(intent);
						com.crashlytics.android.answers.Answers.getInstance().logCustom(new CustomEvent("RateApplication").putCustomAttribute("Target", "Bazaar"));
					} catch (Exception e) {
						Toast.makeText(activity, "سوالات پی\u200cان\u200cیو:\nشما اپلیکیشن بازار را ندارید.", Toast.LENGTH_LONG).show();
					}
				} else if (which == DialogInterface.BUTTON_NEGATIVE) {
					// The support screen opens only when the host is MainActivity; from any other
					// activity this button just closes the dialog.
					if (activity instanceof MainActivity) {
						FragmentTransaction fragmentTransaction = ((MainActivity) activity).getSupportFragmentManager().beginTransaction();
						// Replacing the main frame and adding to the back stack lets Back return
						// to the previous screen.
						fragmentTransaction.replace(R.id.main_container_frame, SupportFragment.newInstance("", ""), "supportFragment").addToBackStack("supportFragment");
						fragmentTransaction.commit();
						com.crashlytics.android.answers.Answers.getInstance().logCustom(new CustomEvent("RateApplication").putCustomAttribute("Target", "Support"));
					}
				}

			}
		};
		new AlertDialog.Builder(activity).setTitle("نظرسنجی").setMessage("در صورتی که مشکلی در نرم\u200cافزار، سوالات و پاسخنامه\u200cها دارید، لطفا از قسمت پشتیبانی ما را مطلع فرمایید.").setPositiveButton("ثبت نظر", clickListener).setNegativeButton("پشتیبانی", clickListener).setNeutralButton("انصراف", clickListener).show();
	}

	public static void loadProfileImage(final Context context, final String imageUrl) { // load oauth user image
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The saved URL is written only after a full download, so a failed fetch keeps the
				// old value and the next call tries again.
				String oldUrl = AppConfig.activeDatabase.getValue("oauth_user_image");
				if (oldUrl == null || !oldUrl.equals(imageUrl)) {
					// A null or empty new URL that differs from the saved one does nothing, and
					// the old file and icon stay.
					if (imageUrl != null && imageUrl.length() != 0) {
						try {
							OkHttpClient client =
									new OkHttpClient.Builder()
											.connectTimeout(60, TimeUnit.SECONDS)
											.readTimeout(60, TimeUnit.SECONDS)
											.writeTimeout(60, TimeUnit.SECONDS)
											.connectionPool(new ConnectionPool(5, 5, TimeUnit.MINUTES))
											.build();
							Request request =
									new Request.Builder()
											.url(imageUrl)
											.get()
											.build();
							okhttp3.Response response = client.newCall(request).execute();
							// An error status's body is no image: nothing is saved, the url is tried again later.
							if (!response.isSuccessful()) {
								response.close();
								return;
							}
							InputStream is = response.body().byteStream();
							// Every download overwrites the same user.jpg in the app's files
							// directory, so only one profile image is kept.
							OutputStream os = new FileOutputStream(context.getFilesDir() + "/user.jpg");
							try {
								// Copies in 4096-byte chunks until read returns -1; the finally
								// block closes both streams even when a write throws.
								byte[] b = new byte[4096];
								int r;
								while (true) {
									r = is.read(b);
									if (r == -1) break;
									os.write(b, 0, r);
								}
								os.flush();
							} finally {
								os.close();
								is.close();
							}
							AppConfig.activeDatabase.putValue("oauth_user_image", imageUrl);
							if (context instanceof MainActivity) {
								// The menu lookup runs on this worker thread; only the decode and
								// setIcon are posted to the UI thread.
								final MenuItem profileItem = ((MainActivity) context).optionsMenu.findItem(R.id.main_activity_menu_profile);
								if (profileItem != null) {
									((MainActivity) context).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Bitmap bitmap = BitmapFactory.decodeFile(context.getFilesDir() + "/user.jpg");
											if (bitmap != null) {
												RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
												// A radius of half the larger side turns a square
												// image into a circle; for a 200x100 bitmap the
												// radius is 100.
												roundedBitmapDrawable.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 2.0f);
												profileItem.setIcon(roundedBitmapDrawable);
											}
										}
									});
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					// The URL is unchanged, so the file from an earlier call is reused; if that
					// file is gone, decodeFile returns null and the icon stays as it is.
					if (context instanceof MainActivity && ((MainActivity) context).optionsMenu != null) {
						final MenuItem profileItem = ((MainActivity) context).optionsMenu.findItem(R.id.main_activity_menu_profile);
						if (profileItem != null) {
							((MainActivity) context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Bitmap bitmap = BitmapFactory.decodeFile(context.getFilesDir() + "/user.jpg");
									if (bitmap != null) {
										RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
										roundedBitmapDrawable.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 2.0f);
										profileItem.setIcon(roundedBitmapDrawable);
									}
								}
							});
						}
					}
				}
			}
		}).start();
	}

	/**
	 * The stored notes JSON maps screen names to arrays of entries, each with text, imp and
	 * optional links. The container is cleared first so that repeated calls don't stack notes.
	 */
	public static void loadNotes(final Context context, final ViewGroup container, String currentScreen) {
		container.removeAllViews();
		String notes = AppConfig.activeDatabase.getValue("notes");
		if (notes != null) {
			try {
				String imageName;
				// A screen with no key throws JSONException, which leaves the container empty. An
				// entry without text or imp ends the loop at that point, and earlier notes stay
				// shown.
				JSONArray resultObject = new JSONObject(notes).getJSONArray(currentScreen);
				for (int i = 0; resultObject != null && i < resultObject.length(); i++) {
					JSONObject object = resultObject.getJSONObject(i);
					String text = object.getString("text");
					// Turns a literal backslash-n in the stored text into a real line break.
					text = text.replace("\\n", "\n");
					Integer imp = object.getInt("imp");
					// Each {img,name} token is covered by an ImageSpan of the drawable with that
					// name, sized 16sp square. The token characters stay in the string and are
					// drawn as the image.
					Matcher imgMatcher = Pattern.compile("\\{img,([^\\}]*)\\}").matcher(text);
					SpannableString spText = new SpannableString(text);
					try {
						while (imgMatcher.find()) {
							imageName = imgMatcher.group(1);
							int drawableId = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
							BitmapDrawable bitmapDrawable = (BitmapDrawable) context.getResources().getDrawable(drawableId);
							int bitmapDimens = spToPx(16, context);
							bitmapDrawable.setBounds(0, 0, bitmapDimens, bitmapDimens);
							ImageSpan imageSpan = new ImageSpan(bitmapDrawable);
							spText.setSpan(imageSpan, imgMatcher.start(), imgMatcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					} catch (Exception e) {
						// If any image lookup fails, the whole note is skipped. An unknown name
						// gives id 0, which getDrawable rejects, and a drawable that is not a
						// bitmap fails the cast.
						continue;
					}
					if (object.has("links")) {
						try {
							String pattern;
							String href;
							// links holds a JSON array stored as a string, so it is parsed a
							// second time.
							JSONArray links = new JSONArray(object.getString("links"));
							for (int j = 0; j < links.length(); ++j) {
								JSONObject link = links.getJSONObject(j);
								pattern = link.getString("text");
								href = link.getString("target");
								// Each link's text is a regex. Linkify builds the URL as the
								// scheme argument plus the transformed match, and the filter
								// returns "", so every match opens exactly its target. A failing
								// entry stops the remaining links, but the note is still shown.
								Linkify.addLinks(spText, Pattern.compile(pattern), href, null, new Linkify.TransformFilter() {
									@Override
									public String transformUrl(Matcher match, String url) {
										return "";
									}
								});
							}
						} catch (Exception ignored) {
						}
					}
					View noteView = LayoutInflater.from(context).inflate(R.layout.note_item, container, false);
					TextView noteTextView = (TextView) noteView.findViewById(R.id.note_text);
					noteTextView.setText(spText);
					// imp equal to 1 draws the note in red; any other value draws it in black.
					noteTextView.setTextColor(imp.equals(1) ? Color.RED : Color.BLACK);
					// Without a LinkMovementMethod, the link spans would not respond to taps.
					noteTextView.setMovementMethod(LinkMovementMethod.getInstance());
					container.addView(noteView);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Replaces the listener set on SmsReceiver. Only messages starting with the fixed prefix are
	 * forwarded, and only their second line is passed on. A one-line message is ignored, and lines
	 * after the second are dropped.
	 */
	public static void registerSmsCodeListener(SmsReceiver.SmsTextListener listener) {
		SmsReceiver.setListener(new SmsReceiver.SmsListener() {
			@Override
			public void onMessage(String sender, String text) {
				if (text.startsWith("کد تایید سوالات پی ان یو:")) {
					String[] lines = text.split("\n");
					if (lines.length >= 2) {
						listener.onText(lines[1]);
					}
				}
			}
		});
	}

	/**
	 * Any failure, such as a tracker that was never set up, is swallowed so that analytics can't
	 * break the calling screen.
	 */
	public static void sendAnalyticsScreen(String screenName) {
		try {
			Tracker tracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
			tracker.setScreenName(screenName);
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		} catch (Exception ignored) {
		}
	}

	/**
	 * Returns true only when every permission is already granted; an empty array returns true.
	 * Otherwise the whole array is requested with the given code and false is returned, and the
	 * answer arrives later in the activity's onRequestPermissionsResult.
	 */
	public static boolean ensurePermissions(Activity activity, String[] permissions, int permissionRequestCode, String permissionsTitle) {
		boolean shouldAskPermissions = true;
		for (String permission : permissions) {
			shouldAskPermissions &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
		}
		if (!shouldAskPermissions) {
			for (String permission : permissions) {
				ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
			}
			ActivityCompat.requestPermissions(activity, permissions, permissionRequestCode);
			return false;
		}
		return true;
	}

	/**
	 * Returns false when there is no active network, and otherwise whether that network reports
	 * connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	public static boolean showForceUpdateDialogIfNeeded(final Context context, boolean justCheckAndReturn) {
		String value = AppConfig.activeDatabase.getValue("force_update");
		// Only the exact stored string "true" counts; a missing key or any other value means no
		// update is needed.
		boolean isForceUpdateNeeded = (value != null && value.equals("true"));
		// With justCheckAndReturn set, the flag is returned and no dialog is shown.
		if (!justCheckAndReturn && isForceUpdateNeeded) {
			String customMessage = AppConfig.activeDatabase.getValue("force_update_message");
			final String buttonHref = AppConfig.activeDatabase.getValue("force_update_button_link");
			if (customMessage == null) {
				customMessage = "نرم\u200cافزار شما بروز نیست. جهت استفاده از نرم\u200cافزار، لازم است حتما نرم\u200cافزار خود را بروزرسانی کنید.\nhttp://update-page.example";
			}
			TextView tv = new TextView(context);
			tv.setText(customMessage);
			tv.setTextColor(Color.BLACK);
			// Web URLs inside the stored or default message become tappable links.
			Linkify.addLinks(tv, Linkify.WEB_URLS);
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			int padding = spToPx(18, context);
			tv.setPadding(padding, padding, padding, padding);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

			new AlertDialog.Builder(context)
					.setTitle("خطا")
					.setView(tv)
					.setPositiveButton("بروزرسانی", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// A stored button link takes priority; an empty or missing one falls
							// back to the market details page for this package, and that launch
							// quietly does nothing when no app can handle it.
							if (buttonHref != null && buttonHref.length() > 0) {
								context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(buttonHref)));
							} else {
								String appPackageName = context.getPackageName();
								try {
									context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
								} catch (ActivityNotFoundException ignored) {
								}
							}
						}
					})
					.setNeutralButton("بستن", null)
					.show();
		}
		// The returned flag is the same whether or not the dialog was shown.
		return isForceUpdateNeeded;
	}

	/**
	 * Same all-granted rule as the activity version, checked and requested through the host
	 * activity, so the answer is delivered to the activity's onRequestPermissionsResult.
	 */
	public static boolean ensurePermissions(Fragment fragment, String[] permissions, int permissionRequestCode, String permissionsTitle) {
		boolean shouldAskPermissions = true;
		for (String permission : permissions) {
			shouldAskPermissions &= ContextCompat.checkSelfPermission(fragment.getActivity(), permission) == PackageManager.PERMISSION_GRANTED;
		}
		if (!shouldAskPermissions) {
			ActivityCompat.requestPermissions(fragment.getActivity(), permissions, permissionRequestCode);
			return false;
		}
		return true;
	}

	/**
	 * Gives a ListView a fixed height that fits every row. Each row is measured at most as wide as
	 * the list, with unbounded height, and the heights are summed. The dividers between rows are
	 * added: 3 rows of 40px with a 2px divider give 120 + 2*2 = 124. Returns false when there is
	 * no adapter.
	 */
	public static boolean setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) return false;
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
		int totalHeight = 0;
		View view = null;
		for (int i = 0; i < listAdapter.getCount(); i++) {
			view = listAdapter.getView(i, null, listView);
			view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
			totalHeight += view.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
		listView.requestLayout();
		return true;
	}

	/**
	 * Deletes depth-first: plain files directly, subfolders recursively, then the folder itself. A
	 * null listFiles result means a plain file, which is deleted at once. Only the last delete
	 * decides the result, so a child that failed to delete makes the folder delete return false. A
	 * missing path returns false.
	 */
	public static boolean deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.exists()) {
			File[] children = fileOrDirectory.listFiles();
			if (children == null) return fileOrDirectory.delete();
			for (int i = 0; i < children.length; i++) {
				if (children[i].isDirectory()) {
					deleteRecursive(children[i]);
				} else {
					children[i].delete();
				}
			}
		}
		return fileOrDirectory.delete();
	}

	/**
	 * Same depth-first order as deleteRecursive, but the delete results are not returned.
	 */
	public static void deleteFileOrDirectory(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			for (File child : children) {
				deleteFileOrDirectory(child);
			}
		}
		file.delete();
	}

	/**
	 * Sets AppConfig.downloadFolder to the first usable id, in this order: the DeviceInfo id, the
	 * telephony device id, then "SRL:" plus the hardware serial. The DeviceInfo result is checked
	 * only for null, so an empty string from it skips the telephony lookup and falls through to
	 * the serial.
	 */
	public static void initDeviceId(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		AppConfig.downloadFolder = DeviceInfo.getInstance(context).getDeviceId();
		if (AppConfig.downloadFolder == null) {
			AppConfig.downloadFolder = telephonyManager.getDeviceId();
		}
		if (AppConfig.downloadFolder == null || AppConfig.downloadFolder.length() == 0) {
			try {
				AppConfig.downloadFolder = "SRL:" + Build.getSerial();
			} catch (NoSuchMethodError e) {
				AppConfig.downloadFolder = "SRL:" + Build.SERIAL;
			}
		}
	}

	/**
	 * One shared instance, so repeated offline reports don't stack bars, and the dismiss helper
	 * can reach the bar that is showing.
	 */
	private static Snackbar offlineSnackbar;

	/**
	 * Shows an indefinite bar on the MainActivity or LoginActivity coordinator; other contexts do
	 * nothing. No bar appears while a PreviewFragment fills the main frame, and none is made while
	 * one is already visible.
	 */
	public static void showNoInternetSnackbar(Context context) {
		if (context == null) return;
		View container = null;
		if (context instanceof MainActivity) {
			container = ((MainActivity) context).findViewById(R.id.main_container_coordinator);
			MainActivity activity = (MainActivity) context;
			if (activity.getSupportFragmentManager().findFragmentById(R.id.main_container_frame) instanceof PreviewFragment)
				return;
		} else if (context instanceof LoginActivity) {
			container = ((LoginActivity) context).findViewById(R.id.login_container_coordinator);
		}
		if (container != null) {
			if (!(offlineSnackbar != null && offlineSnackbar.isShown())) {
				offlineSnackbar = Snackbar.make(container, "عدم امکان برقراری ارتباط با اینترنت", Snackbar.LENGTH_INDEFINITE);
				offlineSnackbar.show();
			}
		}
	}

	public static void dismissNoInternetSnackbar(Context context) {
		// Does nothing when no bar was ever shown or the last one is already hidden.
		if (offlineSnackbar != null && offlineSnackbar.isShown())
			offlineSnackbar.dismiss();
	}

	public static void sendFirebaseToken(final Context context, final String token) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A JSONException from put is only logged, and the request is still sent with
				// whatever fields were added.
				JSONObject jsonObject = new JSONObject();

				try {
					jsonObject.put("app_id", AppConfig.selectedCourseName);
					jsonObject.put("rand", AppConfig.selectedCourseTitle);
					jsonObject.put("token", token);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				ApiClient.request(context, "Firebase", "updateToken", jsonObject, false);
			}
		}).start();
	}

	/**
	 * Creates the cache store if needed and keeps a first-run stamp of the form 67_yyyy-MM-dd
	 * HH:mm:ss, then may start a background version check.
	 */
	public static void runStartupChecks(final Context context) {
		if (AppConfig.activeDatabase == null)
			AppConfig.activeDatabase = new CacheDatabase(context);
		// Get first run date
		String liNext = AppConfig.activeDatabase.getValue("firstRun");
		Date date = null;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (liNext != null) {
			String[] parts = liNext.split("_");
			if (parts.length > 0) {
				String part = parts[0];
				try {
					// A stored prefix that parses to a number other than 67 discards the stamp; a
					// prefix that is not a number is kept.
					if (Integer.parseInt(part) != 67) parts = null;
				} catch (NumberFormatException ignored) {
				}
			}
			if (parts != null && parts.length > 1) {
				String part = parts[1];
				try {
					date = simpleDateFormat.parse(part);
				} catch (Exception ignored) {
				}
			}
		}
		// A missing, discarded or unparseable stamp is replaced with the current time, so the
		// six-hour clock restarts.
		if (date == null) {
			date = new Date();
			String value = simpleDateFormat.format(date);
			AppConfig.activeDatabase.putValue("firstRun", Integer.toString(67) + "_" + value);
		}
		Calendar currentCal = Calendar.getInstance();
		Calendar installCal = Calendar.getInstance();
		installCal.setTime(date);
		// Six hours is 6*60*60*1000 = 21,600,000 ms since the stamp. The second clause tests a
		// literal that contains neither word, so as written it holds, and the check starts on
		// every call.
		if (currentCal.getTimeInMillis() - installCal.getTimeInMillis() >= 6 * 60 * 60 * 1000 || !("5.1.2-soalatpnu".contains("cafebazaar") || "5.1.2-soalatpnu".contains("myket"))) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("code", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
						jsonObject.put("app_id", AppConfig.selectedCourseName);
						String res = ApiClient.request(context, "AppV", "newVersionCheck", jsonObject);
						// Only a reply whose status is "success" starts the APK download from the
						// stored force_update_link. A non-JSON reply or any other error is
						// ignored.
						if (new JSONObject(res).getString("status").equals("success")) {
							ApkDownloadTask apkDownloadTask = new ApkDownloadTask(context, null);
							apkDownloadTask.execute(AppConfig.activeDatabase.getValue("force_update_link"));
						}
					} catch (Exception ignored) {
					}
				}
			}).start();
		}
	}

	public static boolean isForceUpdateRequired(Context context) {
		// This shows the dialog when the flag is set and returns the flag. For a silent check,
		// call showForceUpdateDialogIfNeeded with true.
		return showForceUpdateDialogIfNeeded(context, false);
	}

	/**
	 * For each signing certificate, takes the "SHA" (SHA-1) digest, Base64-encodes it, trims it
	 * and appends it with no separator. Flag 0 is Base64.DEFAULT, which ends the text with a
	 * newline, and trim removes it. On any failure, the part built so far is returned, possibly
	 * empty.
	 */
	public static String getSignatureHash(Context context) {
		StringBuilder stringBuilder = new StringBuilder();
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				byte[] b = signature.toByteArray();
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String encodedBA = Base64.encodeToString(md.digest(), 0);
				stringBuilder.append(encodedBA.trim());
				Log.d("REMOVE_ME", "Include this string as a value for SIGNATURE:" + encodedBA);
			}
		} catch (Exception ignored) {
		}
		return stringBuilder.toString();
	}

	public static void shareApp(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		String evt_value = "Normal";
		// The comparison of the literal with the enum constant's name picks which stored share
		// text and which event label are used.
		if ("soalatpnu".equals(AppConfig.StoreType.cafebazaar.name())) {
			intent.putExtra(Intent.EXTRA_TEXT, AppConfig.activeDatabase.getValue("cafebazaar_share_string"));
			evt_value = "CafeBazaar";
		} else {
			intent.putExtra(Intent.EXTRA_TEXT, AppConfig.activeDatabase.getValue("share_string"));
		}
		intent.setType("text/plain");
		// With a null context, the intent is built but nothing is started or logged.
		if (context != null) {
			context.startActivity(Intent.createChooser(intent, "Share to"));
			com.crashlytics.android.answers.Answers.getInstance().logShare(new ShareEvent().putMethod(evt_value));
		}
	}

	public static boolean isNetworkConnecting(Context context) {
		// Returns false only on API 21 and above, when VPN network info exists and is neither
		// connected nor connecting. In every other case, including no connectivity service, it
		// returns true.
		if (Build.VERSION.SDK_INT < 21) return true;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo nwInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_VPN);
			if (nwInfo != null) {
				return nwInfo.isConnectedOrConnecting();
			}
		}
		return true;
	}

}
