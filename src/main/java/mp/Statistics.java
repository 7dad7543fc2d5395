package mp;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import billing.lib.PaymentResponseParser;
import billing.lib.PrimaryValueHolder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a class for collecting and transmitting various SDK statistics.
 */
public final class Statistics
{
	private static boolean enabled = true;

	private static String buildCode = null;
	/**
	 * 36 symbols, so valid indexes are 0..35. Anything else maps to '_' in alphabetChar.
	 */
	private static char codeAlphabet[] = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',
			'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };

	private static JSONObject session;

	/**
	 * Start collecting statistical data in local memory.
	 * 
	 * @param context
	 *            Current context.
	 */
	public static void startSession(Context context)
	{
		// Starting a session discards any session that was not yet sent.
		if (enabled)
		{
			session = new JSONObject();
			try
			{
				session.put("l", new JSONArray());
				JSONObject info = new JSONObject();
				info.put("src", getBuildCode(context));
				info.put("v", "9.2");

				// Indicate core SDK by putting directly build number into the Build code field
				// Any other plugins will include in brackets their plugin code also.
				// e.g. (123-c) -> 123 is build number and c stands for corona
				String plugins = "1-m";

				// "1-m" does not match, so the plugin branch runs. "b" gets "1" (first character
				// only) and "plugin" gets "marmalade".
				if (plugins.matches("[0-9]{1,3}"))
				{
					// We are running from core SDK
					info.put("b", plugins);
					info.put("plugin", JSONObject.NULL);
				}
				else
				{
					// We are running from some plugin
					info.put("b", plugins.substring(0, 1));

					//Let's identify the plugin running this SDK
					if (plugins.matches("[0-9]{1,3}-c"))
						info.put("plugin", "corona");
					if (plugins.matches("[0-9]{1,3}-m"))
						info.put("plugin", "marmalade");
					if (plugins.matches("[0-9]{1,3}-u"))
						info.put("plugin", "unity");
					if (plugins.matches("[0-9]{1,3}-o"))
						info.put("plugin", "OpenIAB");
				}
				info.put("ts", System.currentTimeMillis());
				info.put("d", false);
				info.put("brand", Build.BRAND);
				info.put("model", Build.MODEL);
				info.put("android", Build.VERSION.RELEASE);
				info.put("android id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
				info.put("package", context.getPackageName());
				String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
				info.put("installer", installer != null ? installer : JSONObject.NULL);
				info.put("locale", context.getResources().getConfiguration().locale.toString());

				// get screen resolution
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				Point screenResolution = new Point();
				int screenWidth;
				int screenHeight;
				// Display.getSize() exists from API 13. Older devices use the deprecated width and
				// height getters.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
				{
					wm.getDefaultDisplay().getSize(screenResolution);
					screenWidth = screenResolution.x;
					screenHeight = screenResolution.y;
				}
				else
				{
					@SuppressWarnings("deprecation")
					Display disp = wm.getDefaultDisplay();
					screenWidth = disp.getWidth();
					screenHeight = disp.getHeight();
				}
				info.put("scw", screenWidth);
				info.put("sch", screenHeight);

				PrimaryValueHolder carrier = PaymentResponseParser.getSimOperatorInfo(context);
				info.put("mcc", carrier.getPrimary());
				info.put("mnc", carrier.getSecondary());
				info.put("sim", PaymentResponseParser.isSimReady(context));
				int screenLayoutSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
				// Only the size bits of screenLayout are kept. Large or xlarge counts as a tablet.
				info.put("tablet", screenLayoutSize >= Configuration.SCREENLAYOUT_SIZE_LARGE);

				boolean hasPhoneNumber = !TextUtils.isEmpty(PaymentResponseParser.getPhoneNumber(context));
				info.put("msisdn", hasPhoneNumber);
				info.put("phone number", hasPhoneNumber ? PaymentResponseParser.getPhoneNumber(context) : JSONObject.NULL);
				info.put("user id", PaymentResponseParser.getSubscriberId(context));
				info.put("network", PaymentResponseParser.getNetworkType(context));
				info.put("nfc", hasSystemFeature(context, PackageManager.FEATURE_NFC));
				info.put("telephony", hasSystemFeature(context, PackageManager.FEATURE_TELEPHONY));
				
				info.put("brc", MpUtils.isPaymentBroadcastEnabled(context));

				session.put("i", info);
			}
			catch (JSONException e)
			{
				// If the info object fails to build, there is no session. Later events are ignored
				// and sendSession does nothing.
				session = null;
			}
		}
	}

	/**
	 * Calls {@link #logEventWithParams(String, Map) logEventWithParams} with empty map of parameters.
	 * 
	 * @param eventName
	 *            Name of the event.
	 */
	public static void logEvent(String eventName)
	{
		logEventWithParams(eventName, new Hashtable());
	}

	/**
	 * Log event into statistics. Event will be added to the current active session.
	 * 
	 * @param eventName
	 *            Name of the event.
	 * @param parameters
	 *            Event parameters.
	 */
	public static void logEventWithParams(String eventName, Map parameters)
	{
		if (enabled)
		{
			if (session != null)
			{
				try
				{
					JSONObject event = new JSONObject();
					// Parameters are copied into a nested JSON object, so the caller's map is not
					// kept in the session.
					event.put("p", new JSONObject(parameters));
					event.put("ts", System.currentTimeMillis());
					event.put("e", eventName);
					session.getJSONArray("l").put(event);
				}
				catch (JSONException e)
				{
				}
			}
		}
	}

	/**
	 * Adds parameter to current active session. Call with value set to {@link JSONObject#NULL} to disable the parameter.
	 * 
	 * @param name
	 *            Name of parameter.
	 * @param value
	 *            Value of parameter.
	 */
	public static void addParam(String name, Object value /*use JSONObject.NULL to disable the parameter*/)
	{
		// A missing session shows up as a NullPointerException from session.getJSONObject, which
		// is caught below.
		if (enabled)
		{
			try
			{
				JSONObject info = session.getJSONObject("i");
				info.putOpt(name, value);
			}
			catch (JSONException e)
			{
			}
			catch (NullPointerException e)
			{
			}
		}
	}

	/**
	 * Send collected data to the server. In case of no network available or communication failure, the data will be stored in local memory. About 100 sessions
	 * may be kept locally.
	 * 
	 * @param context
	 *            Current context.
	 */
	public static void sendSession(final Context context)
	{
		if (enabled && session != null)
		{
			// The session is detached before the thread starts. New sessions and events then go to
			// a fresh object, and only the worker thread uses sessionToSend.
			final JSONObject sessionToSend = session;
			final File cacheDir = context.getCacheDir();
			session = null;
			new Thread(new Runnable()
			{
				public final void run()
				{
					boolean existingData = false;
					byte[] data;
					try
					{
						JSONArray array;
						File file = new File(cacheDir, "session-data.file");
						if (file.exists())
						{
							array = readSessionFile(file);
							existingData = true;
						}
						else
						{
							array = new JSONArray();
						}
						// The file holds a gzip JSON array of all unsent sessions. The new session
						// goes at the end, so one upload sends the whole backlog.
						array.put(array.length(), sessionToSend);
						String content = array.toString();
						data = compressString(content);
					}
					catch (JSONException e)
					{
						return;
					}
					catch (IOException e)
					{
						return;
					}

					if (isNetworkAvailable(context))
					{
						BasicHttpParams params = new BasicHttpParams();
						HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
						HttpConnectionParams.setStaleCheckingEnabled(params, false);
						HttpConnectionParams.setSocketBufferSize(params, 8192);
						HttpConnectionParams.setConnectionTimeout(params, 10000);
						HttpConnectionParams.setSoTimeout(params, 5000);
						HttpClientParams.setRedirecting(params, true);
						HttpClient httpClient = new DefaultHttpClient(params);
						Uri.Builder uriBuilder = Uri.parse(System.getProperty("mp.server", "https://stats.example/")).buildUpon();
						uriBuilder.appendPath("api");
						uriBuilder.appendPath("v1");
						uriBuilder.appendPath("in-app");
						uriBuilder.appendPath("android.json");
						String requestUrl = uriBuilder.build().toString();
						HttpPost postRequest = new HttpPost(requestUrl);
						postRequest.addHeader("Content-Type", "application/json");
						postRequest.addHeader("Content-Encoding", "gzip");
						postRequest.setEntity(new ByteArrayEntity(data));
						try
						{
							HttpResponse response = httpClient.execute(postRequest);
							int status = response.getStatusLine().getStatusCode();
							// The file is deleted only on status 200 when it existed before. Other
							// status codes write this batch to it, to be sent again later.
							if (status == HttpURLConnection.HTTP_OK && existingData)
							{ // Uploaded successfully. It is safe
								// to remove global file.
								new File(cacheDir, "session-data.file").delete();
							}
							else if (status != HttpURLConnection.HTTP_OK)
							{
								writeSessionFile(data, cacheDir);
							}
						}
						catch (IOException e)
						{ // In case of network error, write a log file
							// and try again later
							writeSessionFile(data, cacheDir);
						}
						finally
						{
							httpClient.getConnectionManager().shutdown();
						}
					}
					else
					{
						writeSessionFile(data, cacheDir);
					}
				}

			}).start();
		}
	}

	/**
	 * Returns an empty array on any read or parse failure, or on empty content. A broken file is
	 * therefore replaced on the next write.
	 */
	private static JSONArray readSessionFile(File file)
	{
		FileInputStream in = null;
		ByteArrayOutputStream content = null;
		try
		{
			in = new FileInputStream(file);
			content = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int readBytes;
			while ((readBytes = in.read(buffer)) != -1)
			{
				content.write(buffer, 0, readBytes);
			}
			String data;
			data = decompress(content.toByteArray());
			if (data.length() > 0)
			{
				JSONArray array = new JSONArray(data);

				// Each read drops at most one entry. For example, 101 entries become 100, and the
				// appended session makes 101 again.
				if (array.length() > 100)
				{
					// Drop the oldest object at the front of the array
					// once it holds more than 100 objects

					JSONArray newArray = new JSONArray();
					for (int i = 1; i < array.length(); i++)
					{
						newArray.put(newArray.length(), array.get(i));
					}
					array = newArray;
				}

				return array;
			}
		}
		catch (IOException e1)
		{
		}
		catch (JSONException e)
		{
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
			}
			if (content != null)
			{
				try
				{
					content.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		return new JSONArray();
	}

	/**
	 * @return True if network is available, otherwise false.
	 */
	public static boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Reads the whole gzip stream into memory before decoding it as UTF-8.
	 */
	private static String decompress(byte[] data) throws IOException
	{
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		GZIPInputStream zis = new GZIPInputStream(bis);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[64];
		int read;
		while ((read = zis.read(buf)) != -1)
		{
			out.write(buf, 0, read);
		}
		zis.close();
		bis.close();

		// decode once so that multi-byte characters are not split between chunks
		return new String(out.toByteArray(), "UTF8");
	}

	/**
	 * Use this method to obtain build code of application. Returned value will be in range (A-Z0-9, '_' when out of range) or null in case of failure.
	 * 
	 * @param context
	 *            Current context.
	 * @return Build code of SDK
	 */
	public static String getBuildCode(Context context)
	{
		// The result is cached for the process. A null result is computed again on every call.
		if (buildCode == null)
		{
			try
			{
				ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
				char buildArray[] = new char[3];
				Calendar calendar = new GregorianCalendar();
				ZipFile zf = new ZipFile(appInfo.sourceDir);
				ZipEntry entry = zf.getEntry("AndroidManifest.xml");
				long time = entry.getTime();
				zf.close();
				calendar.setTime(new Date(time));
				// A code exists only for manifest entries dated February 2002 (Calendar.MONTH is
				// zero-based, so 1 is February). Example: second 10, day 3, minute 40 gives "FC_",
				// because index 40 is out of range.
				if (calendar.get(Calendar.YEAR) == 2002 && calendar.get(Calendar.MONTH) == 1)
				{
					// 2 second resolution
					buildArray[0] = alphabetChar(calendar.get(Calendar.SECOND) / 2);
					buildArray[1] = alphabetChar(calendar.get(Calendar.DAY_OF_MONTH) - 1);
					buildArray[2] = alphabetChar(calendar.get(Calendar.MINUTE));
					buildCode = new String(buildArray);
				}
				else
				{
					buildCode = null;
				}
			}
			catch (Exception e)
			{
				buildCode = null;
			}
		}
		return buildCode;
	}

	private static char alphabetChar(int index)
	{
		if (index < 0 || index >= codeAlphabet.length)
			return '_';
		return codeAlphabet[index];
	}
	
	private static boolean hasSystemFeature(Context context, String feature)
	{
		return context.getPackageManager().hasSystemFeature(feature);
	}

	static byte[] compressString(String data) throws IOException
	{
		// The output buffer is sized to the input length only as a starting capacity.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length());
		GZIPOutputStream gzip = new GZIPOutputStream(bos);
		gzip.write(data.getBytes("UTF8"));
		gzip.close();
		byte[] compressedString = bos.toByteArray();
		bos.close();
		return compressedString;
	}

	/**
	 * Overwrites the whole file. data already contains the earlier sessions read from it.
	 */
	static void writeSessionFile(byte[] data, File cacheDir)
	{
		FileOutputStream out = null;
		try
		{
			File file = new File(cacheDir, "session-data.file");
			out = new FileOutputStream(file);
			out.write(data);
		}
		catch (FileNotFoundException e)
		{
		}
		catch (IOException e)
		{
		}
		finally
		{
			try
			{
				if (out != null) out.close();
			}
			catch (IOException e)
			{
			}
		}
	}
}
