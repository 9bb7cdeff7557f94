/*
 * Static helpers for a dialer app, grouped by task: they normalize and validate phone numbers with
 * libphonenumber, read and write files in the app's private storage, format durations, IP
 * addresses and hex, and draw random values from one shared SecureRandom. The update flow reads
 * version and URL data from SIPProvider.getStunInfo(): isUpdateAvailable decides whether the
 * remote version is newer, and showUpdateDialog builds the prompt and stores the user's choice in
 * the "MobileDialer" preferences. Shared static state is the cached uniqueId, guarded by the class
 * lock, and localIp, which getLocalIpAddress overwrites on each call. Network checks query
 * ConnectivityManager on each call.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.UUID;
import java.util.regex.Pattern;

public class DialerUtils
{
	/**
	 * Filled lazily by getUniqueId and kept for the life of the process, so SharedPreferences is
	 * read at most once while it holds a value.
	 */
	private static String	uniqueId						= null;
	private static final SecureRandom	secureRandom			= new SecureRandom();
	/**
	 * Reset to loopback at the start of each getLocalIpAddress call and replaced only when a
	 * non-loopback IPv4 address is found.
	 */
	public static String	localIp							= "127.0.0.1";
	/**
	 * Computed once at class load from the lowercased device model string.
	 */
	public static final boolean isGtI9003Device = android.os.Build.MODEL.toLowerCase().contains("gt-i9003");
	
	public static void applyStatusBarColor(Activity activity)
	{
		// The status bar colour API exists only from Lollipop on, so older devices keep their
		// default bar; the draws-system-bar-backgrounds flag is needed for setStatusBarColor to
		// take effect.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			Window window = activity.getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ContextCompat.getColor(activity, R.color.color_primary_dark));
		}
	}
	
	public static String normalizeNumber(String number, int countryCode)
	{
		// Service codes such as "*123#" and any input containing letters are returned untouched,
		// with no digit stripping.
		if ((number.startsWith("*") && number.endsWith("#")) || Pattern.compile("[a-zA-Z]+").matcher(number).find())
		{
			return number;
		}
		
		String digits = number.replaceAll("\\D", "");
		if (digits.startsWith("+"))
		{
			digits = digits.substring(1);
		}
		
		// Example: "0044 20 7946" gives digits "0044207946" and returns "44207946"; with
		// countryCode 44, "07700 900123" has 11 digits and becomes "447700900123".
		if (digits.startsWith("00"))
		{
			number = digits.substring(2);
		}
		else if (digits.startsWith("0") && digits.length() >= 7)
		{
			number = countryCode + digits.substring(1);
		}
		else if (!digits.startsWith("" + countryCode) || digits.length() < 7)
		{
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			String localeId = phoneUtil.getRegionCodeForCountryCode(countryCode);
			
			try
			{
				final PhoneNumber numberProto = phoneUtil.parse(number, localeId);
				if (phoneUtil.isValidNumber(numberProto))
				{
					number = phoneUtil.format(numberProto, PhoneNumberFormat.INTERNATIONAL).replaceAll("\\D", "");
				}
			}
			catch (Exception e)
			{
				Log.e("Log", "Exception was thrown -- processing Number: " + number + " and CountryCode: " + countryCode + " \nReason: " + e.toString());
			}
		}
		else
		{
			// Digits already start with the country code and have at least 7 digits, so only the
			// separators are dropped.
			number = digits;
		}
		
		return number;
	}
	
	public static String toCallNumber(String rawNumber, String countryCode)
	{
		// Strips "+" and then "00", so "+0044..." also loses both. A single leading "0" is
		// replaced by the numeric country code: with countryCode "880", "01712345678" becomes
		// "8801712345678".
		String callNumber = rawNumber;
		Log.i("MobileDialer", "Number to call: " + callNumber);
		if (callNumber.startsWith("+"))
		{
			Log.i("MobileDialer", "Number to call starts with: +");
			callNumber = callNumber.substring(1);
		}
		
		if (callNumber.startsWith("00"))
		{
			Log.i("MobileDialer", "Number to call starts with: 00");
			callNumber = callNumber.substring(2);
		}
		else if (callNumber.startsWith("0"))
		{
			String countryCodeStr = "";
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			try
			{
				// The code is parsed as an international number with an empty region only to pull
				// out its numeric calling code; if parsing fails, countryCodeStr stays empty and
				// the leading 0 is simply dropped.
				String cc = countryCode.startsWith("+") ? countryCode : "+" + countryCode;
				final PhoneNumber numberProto = phoneUtil.parse(cc, "");
				countryCodeStr += numberProto.getCountryCode();
			}
			catch (NumberParseException e)
			{
				Log.e("MobileDialer", "NumberParseException was thrown: " + e.toString());
			}
			
			Log.i("MobileDialer", "Number to call starts with: 0 appending country code: " + countryCodeStr);
			callNumber = countryCodeStr + callNumber.substring(1);
		}
		
		return callNumber;
	}
	
	public static int readFile(Context context, String filename, byte[] b)
	{
		int n = -1;
		try
		{
			FileInputStream fis = context.openFileInput(filename);
			// A single read call, so the count can be smaller than the file or the buffer; -1
			// means a missing file, an empty read at end of stream or any exception.
			n = fis.read(b);
			fis.close();
		}
		catch (Exception e)
		{
			return -1;
		}
		return n;
	}
	
	public static boolean fileExists(Context ctx, String filename)
	{
		return ctx.getFileStreamPath(filename).exists();
	}
	
	public static int appendToFile(Context context, String filename, byte[] b, int offset, int length)
	{
		try
		{
			// MODE_APPEND creates the file if it is absent; the method returns length on success
			// and -1 on any exception.
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_APPEND);
			fos.write(b, offset, length);
			fos.close();
		}
		catch (Exception e)
		{
			return -1;
		}
		return length;
	}
	
	public static int writeFile(Context context, String filename, byte[] b, int offset, int length)
	{
		try
		{
			File f = new File(filename);
			if (f.exists())
			{
				f.delete();
			}
			// MODE_PRIVATE replaces any previous contents of the app-private file with the given
			// slice.
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			fos.write(b, offset, length);
			fos.close();
		}
		catch (Exception e)
		{
			return -1;
		}
		return length;
	}
	
	public static CharSequence formatDuration(long ms, int speed)
	{
		// Scales the duration by 60 / speed (speed defaults to 60)
		ms = (long) ((60.0 / (double) (speed > 0 ? speed : 60)) * ms);
		StringBuilder text = new StringBuilder("Duration: ");
		
		long min, sec;
		// From one hour on the hour and minute fields are both printed ("Duration: 1h:00m:30s");
		// below one hour no hour field is printed, and below one minute only seconds.
		boolean hours = ms >= 3600000;
		if (hours)
		{
			text.append(ms / 3600000);
			text.append('h').append(':');
			ms %= 1000 * 60 * 60;
		}
		// Minutes are zero-padded to two digits: 3,630,000 ms prints "Duration: 1h:00m:30s",
		// 65,000 ms prints "Duration: 01m:05s" and 5,000 ms prints "Duration: 05s".
		if (hours || ms >= 60000)
		{
			if ((min = ms / 60000) < 10)
			{
				text.append('0');
			}
			text.append(min);
			text.append('m').append(':');
			ms %= 1000 * 60;
		}
		
		if ((sec = ms / 1000) < 10)
		{
			text.append('0');
		}
		text.append(sec);
		text.append('s');
		
		return text;
	}
	
	public static String intToIpAddress(int ipAddress)
	{
		StringBuilder sb = new StringBuilder(15);
		sb.append((ipAddress >> 24) & 0xFF).append('.');
		sb.append((ipAddress >> 16) & 0xFF).append('.');
		sb.append((ipAddress >> 8) & 0xFF).append('.');
		sb.append((ipAddress >> 0) & 0xFF);
		return sb.toString();
	}
	
	/**
	 * Gets current device's IP address.
	 * 
	 * @return IP address string
	 */
	public static String getLocalIpAddress()
	{
		// Resetting first keeps a stale address from surviving a call that finds none.
		localIp = "127.0.0.1";
		String ip = "127.0.0.1";
		try
		{
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
			{
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					Log.i("getLocalIpAddress()", "ip1--:" + inetAddress);
					Log.i("getLocalIpAddress()", "ip2--:" + inetAddress.getHostAddress());
					// for getting IPV4 format
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address)
					{
						ip = inetAddress.getHostAddress();
						localIp = ip;
						Log.i("getLocalIpAddress()", "ip---::" + inetAddress.getHostAddress());
						
						return localIp;
					}
				}
			}
		}
		catch (Exception ex)
		{
			Log.e("IP Address", ex.toString());
		}
		return "127.0.0.1";
	}
	
	public static int randomBelow(int bound)
	{
		// nextDouble is in [0, 1), so a positive bound yields 0 to bound-1, and a bound of 0
		// yields 0.
		return (int) (secureRandom.nextDouble() * bound);
	}
	
	public static int randomNonNegativeInt()
	{
		// Non-negative and never above Integer.MAX_VALUE, since the factor stays below 1.
		return (int) (secureRandom.nextDouble() * Integer.MAX_VALUE);
	}
	
	public static int fillRandomBytes(byte[] b, int offset, int len)
	{
		// Fills b[offset] up to b[offset+len-1]; the returned index lies just past the filled
		// region, so calls can be chained (offset 4, len 8 returns 12).
		for (int ii = 0; ii < len; ii++)
		{
			b[offset + ii] = (byte) secureRandom.nextInt(256);
		}
		return offset + len;
	}
	
	public static byte[] randomBytes(int len)
	{
		byte[] random = new byte[len];
		secureRandom.nextBytes(random);
		return random;
	}
	
	public static int readFully(InputStream is, byte[] b, int len) throws IOException
	{
		int pos = 0;
		// read may return fewer bytes than asked, so the loop continues until len bytes arrive or
		// end of stream; a result below len means the stream ended first.
		while (pos < len)
		{
			int amountRead = is.read(b, pos, (len - pos));
			if (amountRead < 0)
			{
				break;
			}
			pos += amountRead;
			Log.i("SSH", "crl: " + pos);
		}
		return pos;
	}
	
	public static String readLine(InputStream is, byte[] buf) throws IOException
	{
		int pos = 0;
		while (pos < buf.length)
		{
			// Reads one byte at a time so that no bytes past the line terminator are taken from
			// the stream.
			int b = is.read(buf, pos, 1);
			if (b == -1)
			{
				// After the decrement, pos + 1 equals the number of bytes actually stored.
				--pos; // nothing was read at pos
				break; // EOF
			}
			else if (buf[pos] == '\n' && pos > 0)
			{
				if (buf[pos - 1] == '\r')
				{
					break; // EOL
				}
			}
			++pos;
		}
		String str = new String(buf, 0, Math.min(pos + 1, buf.length));
		// Lines of 3 bytes or fewer, counting the CRLF, give "". The string includes the byte at
		// pos, so a line ending in CRLF keeps its "\r\n". A line longer than the buffer is cut at
		// the buffer's end.
		return pos > 2 ? str : "";
	}
	
	public static void showUpdateDialog(final Activity activity, int from)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.dialogue_update_dialer, null);
		builder.setView(view);
		
		TextView notice_title = view.findViewById(R.id.title);
		TextView message = view.findViewById(R.id.message);
		
		Button btn_update = view.findViewById(R.id.update_button);
		Button btn_dont_update = view.findViewById(R.id.dont_update_button);
		CheckBox chk_dont_ask_again = view.findViewById(R.id.dont_ask_again_button);
		
		// The don't-ask-again checkbox is hidden when the caller passes from == 1, or when the
		// update is mandatory.
		if(from == 1 || SIPProvider.getStunInfo().mandatoryAutoUpdate)
		{
			chk_dont_ask_again.setVisibility(View.GONE);
		}
		
		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		// A transparent window background lets the inflated layout provide the visible dialog
		// shape.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		// The server-supplied reason replaces the layout's default message only when it is
		// non-empty.
		if(!SIPProvider.getStunInfo().mandatoryUpdateReason.isEmpty())
		{
			message.setText(SIPProvider.getStunInfo().mandatoryUpdateReason.toString());
		}
		if(SIPProvider.getStunInfo().mandatoryAutoUpdate)
		{
			notice_title.setText(R.string.mandatory_update_available);
		}
		
		btn_update.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(SIPProvider.getStunInfo().autoUpdateUrl.toString()));
				activity.startActivity(intent);
				AnalyticsHelper.getInstance(activity).logEvent("update_link_prov_clicked", new AnalyticsParam("mandatory_update", "" + SIPProvider.getStunInfo().mandatoryAutoUpdate));
				// For a mandatory update the dialog stays open after the link is opened, and with
				// the hidden dismiss button and setCancelable(false) the user cannot close it.
				if(!SIPProvider.getStunInfo().mandatoryAutoUpdate)
				{
					dialog.dismiss();
				}
				
			}
		});
		
		if(SIPProvider.getStunInfo().mandatoryAutoUpdate)
		{
			btn_dont_update.setVisibility(View.GONE);
			chk_dont_ask_again.setVisibility(View.GONE);
			dialog.setCancelable(false);
		}
		
		btn_dont_update.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dialog.dismiss();
			}
		});
		
		chk_dont_ask_again.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked){
				SharedPreferences appPreferences = activity.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
				// The stored flag is the inverse of the checkbox: checking it writes
				// check_update_automatically = false. commit writes synchronously.
				appPreferences.edit().putBoolean("check_update_automatically", !checked).commit();
			}
		});
		
		dialog.show();
	}
	
	public static boolean isUpdateAvailable()
	{
		if (SIPProvider.getStunInfo().dialerVersion == null || SIPProvider.getStunInfo().dialerVersion.length == 0 || SIPProvider.getStunInfo().autoUpdateUrl == null)
		{
			return false;
		}
		
		String[] currentVersionNumbers = AppVersion.version.split("\\.");
		String[] remoteVersionNumbers = SIPProvider.getStunInfo().dialerVersion.toString().split("\\.");
		// Compares the first three dot-separated parts in order and decides at the first
		// difference. Example: local "2.3.1" against remote "2.4.0" returns true; "2.5.0" against
		// "2.4.9" returns false; equal versions fall through to false. Fewer than three parts or a
		// non-numeric part throws and yields false.
		for (int i = 0; i < 3; i++)
		{
			try
			{
				int currentVersionNumber = Integer.parseInt(currentVersionNumbers[i]);
				int remoteVersionNumber = Integer.parseInt(remoteVersionNumbers[i]);
				if (currentVersionNumber == remoteVersionNumber)
				{
					continue;
				}
				
				return currentVersionNumber <= remoteVersionNumber;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}
	
	public static byte[] hexToBytes(String str)
	{
		byte[] bytes = new byte[str.length() / 2];
		for (int i = 0; i < str.length(); i += 2)
		{
			// Two characters per byte, high nibble first: "0aff" becomes {0x0a, (byte) 0xff}.
			// Output length is str.length() / 2, so input is expected in pairs.
			bytes[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i + 1), 16));
		}
		return bytes;
	}
	
	public static String bytesToHex(byte[] b, int len)
	{
		StringBuilder sb = new StringBuilder();
		for (int ii = 0; ii < len; ii++)
		{
			// Formatter treats a negative byte as unsigned, so (byte) -1 prints "ff"; only the
			// first len bytes are used.
			sb.append(String.format("%02x", b[ii]));
		}
		return sb.toString();
	}
	
	public static final String join(final String separator, final String[] array)
	{
		final StringBuilder result = new StringBuilder();
		// Separators go after every element but the last: {"a","b","c"} with "," gives "a,b,c"; an
		// empty array gives "".
		for (int i = 0; i < array.length - 1; i++)
		{
			result.append(array[i]).append(separator);
		}
		
		if (array.length > 0)
		{
			result.append(array[array.length - 1]);
		}
		
		return result.toString();
	}
	
	public static final String joinContactNames(Context context, final String separator, final String[] array)
	{
		final StringBuilder result = new StringBuilder();
		for (int i = 0; i < array.length - 1; i++)
		{
			// Lookup uses the digits only, so "+1 (555) 0100" is searched as "15550100"; when no
			// contact matches, the raw entry is shown. Each name is wrapped in single quotes.
			String digits = array[i].replaceAll("\\D", "");
			String name = ContactUtils.getContactDisplayName(context, digits);
			if (name == null)
			{
				name = array[i];
			}
			Log.d("joinNamesForNumbers", array[i] + " : " + name);
			result.append("'").append(name).append("'").append(separator);
		}
		
		if (array.length > 0)
		{
			String digits = array[array.length - 1].replaceAll("\\D", "");
			String name = ContactUtils.getContactDisplayName(context, digits);
			if (name == null)
			{
				name = array[array.length - 1];
			}
			Log.d("joinNamesForNumbers", array[array.length - 1] + " : " + name);
			result.append("'").append(name).append("'");
		}
		
		return result.toString();
	}
	
	public static String formatNationalNumber(String number)
	{
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		
		try
		{
			// A "+" is added so the number parses as international with no default region; on
			// failure the input is returned unchanged.
			final PhoneNumber numberProto = phoneUtil.parse(number.startsWith("+") ? number : "+" + number, "");
			number = phoneUtil.format(numberProto, PhoneNumberFormat.NATIONAL);
		}
		catch (Exception e)
		{
			Log.e("Log", "Exception was thrown: " + "Processing - " + number + " " + e.toString());
		}
		
		return number;
	}
	
	public static String getUniqueId(Context context) {
		// The class lock keeps two first callers from each generating and storing a different id.
		// The id is persisted, so it survives restarts, and a missing or empty stored value
		// triggers a new one from a random UUID passed through HashUtils.hash.
		synchronized (DialerUtils.class) {
			if (uniqueId == null) {
				SharedPreferences sharedPrefs = context.getSharedPreferences(
						"PREF_UNIQUE_ID", Context.MODE_PRIVATE);
				uniqueId = sharedPrefs.getString("PREF_UNIQUE_ID", null);
				if (TextUtils.isEmpty(uniqueId)) {
					uniqueId = HashUtils.hash(UUID.randomUUID().toString());
					sharedPrefs.edit().putString("PREF_UNIQUE_ID", uniqueId).apply();
				}
			}
			return uniqueId;
		}
	}
	
	public static long saveResourceChecksum(Context context)
	{
		int hash = context.getPackageName().hashCode();
		byte[] b = new byte[4];
		
		b[0] = (byte) ((hash >> 24) & 255);
		b[1] = (byte) ((hash >> 16) & 255);
		b[2] = (byte) ((hash >> 8) & 255);
		b[3] = (byte) ((hash >> 0) & 255);
		// Splitting into bytes and reassembling with the 255 masks yields the hash's 32 bits as an
		// unsigned long, so a package hash of -1 is stored as 4294967295.
		long checksum = (long) (b[0] & 255) << 8;
		checksum = (checksum | b[1] & 255) << 8;
		checksum = (checksum | b[2] & 255) << 8;
		checksum = checksum | b[3] & 255;
		context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putLong("resource_checksum", checksum).commit();
		
		return checksum;
	}
	
	/**
	 * Checks if the device is connected to the internet.
	 */
	public static boolean isNetworkAvailable(Context ctx)
	{
		
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Try WiFI connection
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Wi-Fi is checked first, then mobile, then whatever network is active; any connected one
		// gives true.
		if (ni != null && ni.isConnected())
		{
			return true;
		}
		// Try Mobile connection
		ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (ni != null && ni.isConnected())
		{
			return true;
		}
		// Try any Other connection
		ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isConnected())
		{
			return true;
		}
		return false;
	}
	
	public static boolean isMobileDataConnected(Context ctx){
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Try Mobile connection
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// Only the mobile network type is consulted; Wi-Fi and other transports are ignored.
		if (ni != null && ni.isConnected())
		{
			return true;
		}
		return false;
	}
	
	public static boolean isWifiConnected(Context ctx){
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Try WiFI connection
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Only the Wi-Fi network type is consulted.
		if (ni != null && ni.isConnected())
		{
			return true;
		}
		return false;
	}
	
	public static boolean isValidNumber(String numberStr, String countryCode)
	{
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		Log.d("Mira", "Number: " + numberStr + " CC: " + phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(countryCode.replaceAll("\\D", ""))));
		PhoneNumber numberProto;
		try
		{
			// A leading "+" makes the parser read the country code from the number itself; the
			// region from countryCode, with its non-digits stripped, is passed as well. Any parse
			// failure yields false.
			if (!numberStr.startsWith("+")) numberStr = "+" + numberStr;
			String regionCode = phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(countryCode.replaceAll("\\D", "")));
			numberProto = phoneUtil.parse(numberStr, regionCode);
		}
		catch (Exception e)
		{
			System.err.println("NumberParseException was thrown: " + e.toString());
			return false;
		}
		
		return phoneUtil.isValidNumber(numberProto);
	}
}
