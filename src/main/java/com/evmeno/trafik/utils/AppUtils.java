/*
 * Static UI helpers that build progress dialogs and a network-settings prompt chosen by
 * DialogType, dismiss dialogs without failing on null, check for an active network, expand hex
 * escapes into characters and read a raw resource as text. The dialog builders pass their messages
 * through unescape.
 */
package com.evmeno.trafik.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

public final class AppUtils {

	public static enum DialogType {
		VERI_GUNCELLEME,
		ROTA_CIZME,
		KONUM_GUNCELLEME,
		HARITA_YUKLEME,
		YOL_TARIFI,
		NETWORK_CONNECTION,
		YER_ARAMA,
		YER_GOSTERME
	};
	
	/**
	 * Returns an indeterminate spinner with the type's message. NETWORK_CONNECTION falls to
	 * default and yields null, so callers must check before showing it.
	 */
	public static ProgressDialog createPD(Context ctx, DialogType type) {
		ProgressDialog pd = new ProgressDialog(ctx);
		pd.setIndeterminate(true);
		
		switch (type) {
			case VERI_GUNCELLEME: {
				pd.setMessage(unescape("Veri g\u00fcncelleniyor.."));
				return pd;
			}
			case ROTA_CIZME: {
				pd.setMessage(unescape("Rota \u00e7iziliyor!"));
				return pd;
			}
			case KONUM_GUNCELLEME: {
				pd.setMessage(unescape("Konum g\u00fcncelleniyor.."));
				return pd;
			}
			case HARITA_YUKLEME: {
				pd.setMessage(unescape("Harita verileri y\u00fckleniyor.."));
				return pd;
			}
			case YOL_TARIFI: {
				pd.setMessage(unescape("Yol Tarifi Al\u0131n\u0131yor.."));
				return pd;
			}
			case YER_ARAMA: {
				pd.setMessage("Aranıyor..");
				return pd;
			}
			case YER_GOSTERME: {
				pd.setMessage("Nokta belirleniyor..");
				return pd;
			}
			default: {
				return null;
			}
		}
	}
	
	/**
	 * Only NETWORK_CONNECTION gets a message and buttons. Any other type builds an empty dialog.
	 */
	public static AlertDialog createAD(final Context ctx, final DialogType type) {
		final AlertDialog.Builder ad = new AlertDialog.Builder(ctx);
		
		switch (type) {
			case NETWORK_CONNECTION: {
				// Not cancelable, so Back cannot dismiss it. Yes opens the wireless settings
				// screen through ctx.
				ad.setMessage(unescape("\u0130nternet Ba\u011flant\u0131s\u0131 Kurman\u0131z Gerekiyor!"))
				.setCancelable(false)
				.setPositiveButton("Evet", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent nwIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
						ctx.startActivity(nwIntent);
					}
				})
				.setNegativeButton(unescape("Hay\u0131r"), new DialogInterface.OnClickListener() {
					// Left empty: the click alone closes the dialog.
					public void onClick(DialogInterface dialog, int id) {
						
					}
				});
				break;
			}
		}
		return ad.create();
	}
	
    public static void destroyDialog(final Dialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
	
	public static boolean isNetworkingAvailable(final Context ctx) {
		ConnectivityManager mgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network info means no network is active.
		if (mgr.getActiveNetworkInfo() == null) {
			return false;
		}
		else {
			return true;
		}
	}
	
	 /**
	  * Turns a backslash, a 'u' and four hex digits into one char; for example, digits 0041 give
	  * 65, which is 'A'. A backslash before any other char is dropped and that char kept. Fewer
	  * than four chars after the 'u' throws StringIndexOutOfBoundsException, and non-hex digits
	  * throw NumberFormatException.
	  */
	 public static String unescape(String s) {
		 int i=0, len=s.length();
		 char c;
		 StringBuffer sb = new StringBuffer(len);
		 while (i < len) {
			 c = s.charAt(i++);
			 if (c == '\\') {
				 if (i < len) {
					 c = s.charAt(i++);
					 if (c == 'u') {
						 c = (char) Integer.parseInt(s.substring(i, i+4), 16);
						 i += 4;
					 } 
				 }
			 }
			 sb.append(c);
		 }
		 return sb.toString();
	 }
	 
	/**
	 * Appends '\n' after each line, so the text ends with a newline. An IOException yields an
	 * empty string, and finally closes the reader in both cases.
	 */
	public static CharSequence readFile(final Activity act, final int resource) {
	   BufferedReader in = null;
	   try {
	    in = new BufferedReader(new InputStreamReader(act.getResources().openRawResource(resource)));
	    String line;
	    StringBuilder buffer = new StringBuilder();
	    while ((line = in.readLine()) != null) buffer.append(line).append('\n');
	    return buffer;
	   } catch (IOException e) {
	    return "";
	   } finally {
	    closeStream(in);
	   }
	 }

	 /**
	  * The null check covers a reader that was never assigned. Close errors are swallowed so they
	  * don't replace readFile's result.
	  */
	 private static void closeStream(final Closeable stream) {
	   if (stream != null) {
	    try {
	     stream.close();
	    } catch (IOException e) {
	     // Ignore
	    }
	   }
	 }
}
