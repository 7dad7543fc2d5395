/*
 * Finds images and localized strings for the payment screens, reading each resource path first
 * from a bundle zip in the app's files directory and then from the class resources. String lookups
 * can instead read from a downloaded translation zip, which updateTranslations opens and
 * TranslationDownloader fetches when it is not yet on disk. Drawables come from the first density
 * folder that holds the file and are cached by name. Strings are cached by key and searched in up
 * to three strings.xml files chosen for the current locale, with built-in English texts as the
 * last resort. All state is static and shared, and a locale change, a new resource path or a new
 * translation zip clears the string cache.
 */
package billing.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FilterInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import mp.Statistics;

public class ResourceManager {
    /**
     * Directory prefix used inside the bundle zip and the class resources, and for string paths
     * whenever a translation zip is open.
     */
    private static String defaultResourceDir;
    /**
     * Current prefix for drawables, and for strings when no translation zip is open;
     * loadResourcePath can replace it.
     */
    private static String resourceDir;
    /**
     * Version of the translation zip in use; the starting value means the built-in strings, and
     * updateTranslations ignores any lower version.
     */
    private static int translateVersion;
    /**
     * Open translation zip that every string read shares, or null to read strings through
     * openResource.
     */
    private static ZipFile resourceZip;
    /**
     * Weak-keyed caches: an entry may be dropped once its key string is otherwise unreachable, so
     * a later call may load the value again.
     */
    private static WeakHashMap<String, Drawable> drawableCache;
    private static WeakHashMap<String, String> stringCache;
    /**
     * Locale for which translationFiles was built; null forces a rebuild on the next getString.
     */
    private static Locale currentLocale;
    /**
     * Paths of the strings.xml files found for currentLocale, most specific first.
     */
    private static List<String> translationFiles;

    static {
        // Paths start with the separator because class resource lookups with a leading slash are
        // absolute, and openBundleEntry drops that first character to form zip entry names.
        defaultResourceDir = File.separator + "fortumo_res" + File.separator;
        resourceDir = defaultResourceDir;
        resourceZip = null;
        translateVersion = 131205;
        ResourceManager.drawableCache = new WeakHashMap<String, Drawable>();
        ResourceManager.stringCache = new WeakHashMap<String, String>();
        ResourceManager.currentLocale = null;
        ResourceManager.translationFiles = new ArrayList<String>();
    }

    /**
     * Reads a resource directory saved in private preferences; an absent or empty value keeps the
     * current directory. A trailing slash is added so that names can be appended directly, so
     * "/data/res" becomes "/data/res/".
     */
    public static void loadResourcePath(final Context context) {
        final String resourcePath = context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE).getString("resouce_path", null);
        if (!TextUtils.isEmpty(resourcePath)) {
            String dir = resourcePath;
            if (resourcePath.charAt(resourcePath.length() - 1) != '/') {
                dir = resourcePath + '/';
            }
            // Clearing the string cache and the locale makes the next getString rebuild its file
            // list under the new directory.
            ResourceManager.stringCache.clear();
            ResourceManager.currentLocale = null;
            ResourceManager.resourceDir = dir;
        }
    }

    public static String getResourcePath() {
        return ResourceManager.resourceDir;
    }

    /**
     * Tries name.png in each density folder in the order getDensityDirs gives and keeps the first
     * one that opens; on an hdpi screen resourceDir + "drawable-hdpi/name.png" is tried before
     * mdpi and ldpi. Returns null when no folder has the file.
     */
    private static Bitmap loadBitmap(final Context context, final String name) {
        InputStream inputStream = null;
        String[] densityDirs;
        for (int length = (densityDirs = getDensityDirs(context)).length, i = 0; i < length; ++i) {
            final String densityDir = densityDirs[i];
            final String path = ResourceManager.resourceDir + densityDir + name + ".png";
            if ((inputStream = openResource(context, path)) != null) {
                break;
            }
        }
        if (inputStream == null) {
            return null;
        }
        // Decoding yields null for data that is not an image; a failed close still returns
        // whatever was decoded.
        final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        try {
            inputStream.close();
            return bitmap;
        }
        catch (IOException ex) {
            return bitmap;
        }
    }

    /**
     * Cached by name, so every caller gets the same Drawable instance until the weak map drops it.
     * Returns null when no image is found, and such misses are not cached, so they are searched
     * again on each call.
     */
    public static Drawable getDrawable(final Context context, final String name) {
        Drawable drawable;
        if ((drawable = ResourceManager.drawableCache.get(name)) == null) {
            final Bitmap bitmap = loadBitmap(context, name);
            if (bitmap == null) {
                return null;
            }
            // A PNG carrying a nine-patch chunk becomes a stretchable NinePatchDrawable with zero
            // padding; any other image becomes a BitmapDrawable.
            final byte[] ninePatchChunk = bitmap.getNinePatchChunk();
            if (NinePatch.isNinePatchChunk(ninePatchChunk)) {
                drawable = new NinePatchDrawable(bitmap, ninePatchChunk, new Rect(), null);
            }
            else {
                drawable = new BitmapDrawable(bitmap);
                // Setting the target density from the display's metrics makes the drawable report
                // its size scaled for this screen rather than for the default density.
                final Display defaultDisplay = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                final DisplayMetrics displayMetrics = new DisplayMetrics();
                defaultDisplay.getMetrics(displayMetrics);
                ((BitmapDrawable)drawable).setTargetDensity(displayMetrics);
            }
            ResourceManager.drawableCache.put(name, drawable);
        }
        return drawable;
    }

    /**
     * Looks a key up in the translation files for the current locale, then in the built-in English
     * texts, and fills the %0%, %1% ... placeholders from args by position. Returns the literal
     * "NULL" when the key is found nowhere.
     */
    public static String getString(final Context context, final String key, final String... args) {
        final Locale locale;
        // A changed locale, or a currentLocale cleared elsewhere, empties the cache and recomputes
        // which strings.xml files exist.
        if (!(locale = context.getResources().getConfiguration().locale).equals(ResourceManager.currentLocale)) {
            ResourceManager.stringCache.clear();
            ResourceManager.currentLocale = locale;
            collectTranslationFiles(context, locale);
        }
        String value = ResourceManager.stringCache.get(key);
        if (value == null) {
            // Files are tried from most specific to English; findStringInXml caches a hit, so
            // later calls skip the XML scan for that key.
            final Iterator<String> iterator = ResourceManager.translationFiles.iterator();
            while (iterator.hasNext()) {
                final String path = iterator.next();
                final InputStream stream = openStringsStream(context, path);
                if ((value = findStringInXml(stream, key)) == null) {
                    continue;
                }
                break;
            }
        }
        String result = value;
        if (value == null) {
            // Built-in English texts for keys missing from all translation files
            if (key.equals("yes")) {
                result = "Yes";
            }
            else if (key.equals("info")) {
                result = "Info";
            }
            else if (key.equals("no")) {
                result = "No";
            }
            else if (key.equals("ok")) {
                result = "OK";
            }
            else if (key.equals("pay")) {
                result = "Pay %s?";
            }
            else if (key.equals("pay_vat")) {
                result = "Pay %s +VAT (%s%%)?";
            }
            else if (key.equals("phone_bill")) {
                result = "The cost will be charged to your mobile phone bill.";
            }
            else if (key.equals("loading")) {
                result = "Please wait...";
            }
            else if (key.equals("terms_and_conditions")) {
                result = "Terms & Conditions";
            }
            else if (key.equals("processing1")) {
                result = "Initiating purchase.";
            }
            else if (key.equals("processing2")) {
                result = "Connecting to mobile operator.";
            }
            else if (key.equals("processing3")) {
                result = "Processing payment.";
            }
            else if (key.equals("accept_and_buy")) {
                result = "Accept & Buy";
            }
            else if (key.equals("buy")) {
                result = "Buy";
            }
            else if (key.equals("cancel")) {
                result = "Cancel";
            }
            else if (key.equals("accept")) {
                result = "Accept";
            }
            else if (key.equals("fetching_fail_generic")) {
                result = "Sorry. Could not load payment details. Please check your wifi or mobile data connection and try again. ";
            }
            else if (key.equals("fetching_fail_no_data")) {
                result = "To load the payment information, wifi or mobile data connection is needed.";
            }
            else if (key.equals("fetching_fail_unsupported_country")) {
                result = "Your country is currently unsupported.";
            }
            else if (key.equals("fetching_fail_unknown_simop")) {
                result = "Sorry, could not detect your mobile operator.";
            }
            else if (key.equals("fetching_fail_unsupported_network")) {
                result = "Your network is currently unsupported.";
            }
            else if (key.equals("fetching_fail_no_sim")) {
                result = "Mobile payments can not be made without a SIM card.";
            }
            else if (key.equals("fetching_fail_airplane_mode_enabled")) {
                result = "Mobile payments are unavailable in Airplane mode.";
            }
            else if (key.equals("fetching_fail_no_network")) {
                result = "Mobile network is unavailable, device probably out of operator coverage area.";
            }
            else if (key.equals("payment_success")) {
                result = "You have been charged %s";
            }
            else if (key.equals("nonconsumable_already_purchased")) {
                result = "You have already purchased this product";
            }
            else if (key.equals("payment_success_product")) {
                result = "You have been charged %s for %s";
            }
            else if (key.equals("payment_failed")) {
                result = "We were unable to complete the purchase. This may be caused by failed connectivity to operator's billing system. Also, you may have exceeded your spend limit.  Please check if you have active wifi or mobile data connection and try again later.";
            }
            else if (key.equals("payment_pending")) {
                result = "We were unable to complete the purchase. This may be caused by failed connectivity to operator's billing system. Please check if you have active wifi or mobile data connection and try again later. If you receive a \"purchase complete\" SMS later but do not see purchased items in the application, contact us at s.payments.example";
            }
            else if (key.equals("confirm")) {
                result = "Confirm";
            }
            else if (key.equals("back")) {
                result = "Back";
            }
            else if (key.equals("powered_by")) {
                result = "Powered by";
            }
            else if (key.equals("cc_card_title")) {
                result = "Add New Credit Card";
            }
            else if (key.equals("cc_card_cvv")) {
                result = "3 or 4 Digit Security Code";
            }
            else if (key.equals("cc_card_expires")) {
                result = "Expires MM / YY";
            }
            else if (key.equals("cc_card_name")) {
                result = "Card Holder's Name";
            }
            else if (key.equals("cc_card_state")) {
                result = "Choose State";
            }
            else if (key.equals("cc_card_state_na")) {
                result = "Not in America";
            }
            else if (key.equals("cc_card_city")) {
                result = "City";
            }
            else if (key.equals("cc_card_address")) {
                result = "Address";
            }
            else if (key.equals("cc_card_number")) {
                result = "Credit Card Number";
            }
            else if (key.equals("cc_card_zip")) {
                result = "Billing ZIP";
            }
            else if (key.equals("cc_error_card_length")) {
                result = "Credit card number needs to be 16 characters long";
            }
            else if (key.equals("cc_error_cvv_length")) {
                result = "Security code needs to be 3 or 4 characters long";
            }
            else if (key.equals("cc_error_expires_length")) {
                result = "Expiration date is MM/YY";
            }
            else if (key.equals("cc_error_expires_past")) {
                result = "Expiration date can't be in the past";
            }
            else if (key.equals("cc_error_password_format")) {
                result = "The password must be at least 6 characters long";
            }
            else if (key.equals("cc_error_password_mismatch")) {
                result = "The passwords don't match";
            }
            else if (key.equals("cc_error_regex_format")) {
                result = "The field has invalid format";
            }
            else if (key.equals("cc_error_required")) {
                result = "The field cannot be left empty";
            }
            else if (key.equals("cc_help")) {
                result = "Help";
            }
            else if (key.equals("cc_email")) {
                result = "E-Mail";
            }
            else if (key.equals("cc_password_confirm_action")) {
                result = "Confirm";
            }
            else if (key.equals("cc_password_confirm_title")) {
                result = "In-App Payments Account Password";
            }
            else if (key.equals("cc_password_recover_action")) {
                result = "Send";
            }
            else if (key.equals("cc_password_recover_title")) {
                result = "Recover Your Password";
            }
            else if (key.equals("cc_login")) {
                result = "Already have an account?";
            }
            else if (key.equals("cc_login_title")) {
                result = "Log In";
            }
            else if (key.equals("cc_new_account_title")) {
                result = "Setup Your In-App Payments Account";
            }
            else if (key.equals("cc_new_account_hint")) {
                result = "For your next in-app purchases, you won't need to enter your credit card information again (only password!) and you will be e-mailed a receipt of every purchase.";
            }
            else if (key.equals("cc_option_change_card")) {
                result = "Change Credit Card";
            }
            else if (key.equals("cc_option_change_account")) {
                result = "Change Account";
            }
            else if (key.equals("cc_option_create_account")) {
                result = "Create New Account";
            }
            else if (key.equals("cc_password")) {
                result = "Password";
            }
            else if (key.equals("cc_password_forgot")) {
                result = "Forgot your password?";
            }
            else if (key.equals("cc_password_repeat")) {
                result = "Re-enter Password";
            }
            else if (key.equals("cc_pay_title")) {
                result = "Pay %0%?";
            }
            else if (key.equals("cc_pay")) {
                result = "The cost will be added to your credit card ending with %0%.";
            }
            else if (key.equals("cc_pay_detail")) {
                result = "The cost will be added to your <b>%1% ****%0%</b>";
            }
            else if (key.equals("cc_pay_new")) {
                result = "The cost will be added to your credit card";
            }
            else if (key.equals("cc_pay_change")) {
                result = "Change?";
            }
            else if (key.equals("cc_pay_done_action")) {
                result = "OK";
            }
            else if (key.equals("cc_pay_done_title")) {
                result = "Thank you for your purchase";
            }
            else if (key.equals("cc_unknown_error")) {
                result = "Unknown error";
            }
            else if (key.equals("cc_connection_error")) {
                result = "Sorry, we could not load the payment data. Make sure you have data or wifi connection and try again.";
            }
            else if (key.equals("cc_powered_by")) {
                result = "In-app payments powered by";
            }
            else if (key.equals("cc_verify_ccv_title")) {
                result = "Please confirm your security code";
            }
            else if (key.equals("cc_verify_ccv")) {
                result = "3 or 4 Digit Security Code";
            }
            else if (key.equals("cc_verify_ccv_confirm_action")) {
                result = "Accept & Buy";
            }
            else if (key.equals("wrap_continue")) {
                result = "Continue playing %s for free (%s trial(s) left)";
            }
            else if (key.equals("purchase_full")) {
                result = "Purchase the full version of %s.";
            }
            else if (key.equals("no_trials_left")) {
                result = "You have no trials left.";
            }
            else if (key.equals("go_to_app")) {
                result = "Go to app";
            }
            else if (key.equals("subscribe")) {
                result = "Subscribe";
            }
            else if (key.equals("phone_bill_subs")) {
                result = "This is a %0% subscription. The cost will be charged to your mobile phone bill.";
            }
            else if (key.equals("sub_day")) {
                result = "daily";
            }
            else if (key.equals("sub_week")) {
                result = "weekly";
            }
            else if (key.equals("sub_month")) {
                result = "monthly";
            }
            else if (key.equals("sub_quarter")) {
                result = "quarterly";
            }
            else if (key.equals("sub_year")) {
                result = "yearly";
            }
            else {
                result = null;
            }
            // Forgetting the locale after a miss makes the next call clear the cache and rebuild
            // the file list before it looks anything up.
            ResourceManager.currentLocale = null;
        }
        if (result != null) {
            // Only %N% placeholders are replaced here, while %s formats are left for the caller; a
            // null arg or a missing placeholder is skipped. For example, cc_pay_detail with args
            // "1234" and "Visa" becomes "The cost will be added to your <b>Visa ****1234</b>".
            // Replacement runs in order, so an arg that itself contains "%1%" would be filled by
            // the next arg.
            for (int i = 0; i < args.length; ++i) {
                final StringBuilder sb = new StringBuilder("%");
                sb.append(i).append("%");
                final String placeholder = sb.toString();
                if (result.contains(placeholder) && args[i] != null) {
                    result = result.replace(placeholder, args[i]);
                }
            }
            return result;
        }
        return "NULL";
    }

    /**
     * Returns the text of the first <string> element whose name attribute equals the key. The tag
     * name is matched ignoring case; the name is matched exactly. Any parse error returns null so the caller moves on to the next file. The stream
     * is closed in every case.
     */
    private static String findStringInXml(final InputStream inputStream, final String key) {
        try {
            final XmlPullParser pullParser = XmlPullParserFactory.newInstance().newPullParser();
            pullParser.setInput(inputStream, null);
            int eventType;
            for (eventType = pullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = pullParser.next()) {
                // The name attribute is read without a namespace; nextText fails if the element
                // has child tags, and that failure is caught below as a miss.
                if (pullParser.getEventType() == XmlPullParser.START_TAG && pullParser.getName().equalsIgnoreCase("string") && key.equals(pullParser.getAttributeValue(null, "name"))) {
                    final String value = pullParser.nextText();
                    ResourceManager.stringCache.put(key, value);
                    return value;
                }
            }
            return null;
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            try {
                inputStream.close();
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds translationFiles with the strings.xml paths that can be opened right now, in lookup
     * order: language plus region, language alone, then English. For the locale de_AT it probes
     * values-de-rAT, values-de and values-en under the chosen prefix.
     */
    private static void collectTranslationFiles(final Context context, final Locale locale) {
        ResourceManager.translationFiles.clear();
        final ArrayList list = new ArrayList(3);
        final StringBuilder sb = new StringBuilder("-");
        sb.append(locale.getLanguage());
        final String languageSuffix = sb.toString();
        final StringBuilder sb2 = new StringBuilder("-r");
        sb2.append(locale.getCountry());
        final String countrySuffix = sb2.toString();
        String prefix;
        // With a translation zip open, paths use the default directory, because openStringsStream
        // then looks them up as entries of that zip rather than under a custom resource path.
        if (ResourceManager.resourceZip == null) {
            prefix = ResourceManager.resourceDir;
        }
        else {
            prefix = ResourceManager.defaultResourceDir;
        }
        list.add(prefix + "values" + languageSuffix + countrySuffix + "/strings.xml");
        list.add(prefix + "values" + languageSuffix + "/strings.xml");
        list.add(prefix + "values-en/strings.xml");
        final Iterator<String> iterator = list.iterator();
        while (iterator.hasNext()) {
            final String path = iterator.next();
            final InputStream stream;
            // Each stream is opened only to test that the file exists and is closed at once;
            // getString opens it again when it reads.
            if ((stream = openStringsStream(context, path)) != null) {
                ResourceManager.translationFiles.add(path);
                try {
                    stream.close();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens the entry for a resource path inside the named zip in the files directory. The path's
     * first character is dropped. For example, "/fortumo_res/x.png" is looked up as
     * "fortumo_res/x.png". Returns null if the zip cannot be opened or the entry is absent.
     * Closing the returned stream closes the zip.
     */
    private static InputStream openBundleEntry(final Context context, final String zipName, String path) {
        final File filesDir = context.getFilesDir();
        final StringBuilder sb = new StringBuilder();
        sb.append(filesDir.getAbsolutePath()).append(File.separator).append(zipName);
        ZipFile zipFile;
        try {
            // The zip is opened afresh on every call, and a missing or unreadable file means no
            // bundle, so the caller falls back to the class resources.
            zipFile = new ZipFile(sb.toString());
        }
        catch (IOException ex3) {
            return null;
        }
        final ZipEntry entry;
        // An absent entry closes the zip at once, since no returned stream will own it.
        if ((entry = zipFile.getEntry(path.substring(1))) == null) {
            try {
                zipFile.close();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            return null;
        }
        try {
            return new FilterInputStream(zipFile.getInputStream(entry)) {
                @Override
                public void close() throws IOException {
                    super.close();
                    zipFile.close();
                }
            };
        }
        catch (IOException ex2) {
            return null;
        }
    }

    /**
     * Reads a path from the default bundle zip in the files directory when that zip has the entry,
     * and from the class resources otherwise. Returns null if neither has it. The caller must
     * close the stream, which for a bundle entry also releases the zip.
     */
    public static InputStream openResource(final Context context, final String path) {
        final InputStream bundleEntry = openBundleEntry(context, "fortumo_bundle.zip", path);
        if (bundleEntry != null) {
            return bundleEntry;
        }
        return ResourceManager.class.getResourceAsStream(path);
    }

    /**
     * Same lookup as openResource, but with a zip name the caller chooses.
     */
    public static InputStream openResourceWithFallback(final Context context, final String zipName, final String path) {
        final InputStream bundleEntry = openBundleEntry(context, zipName, path);
        if (bundleEntry == null) {
            return ResourceManager.class.getResourceAsStream(path);
        }
        return bundleEntry;
    }

    /**
     * Lists the base names of the .xml entries under xml/ in the named zip in the files directory,
     * so "xml/offers.xml" gives "offers". Returns an empty list when the zip cannot be opened.
     */
    public static List listBundleXmlNames(final Context context, final String zipName) {
        final ArrayList<String> list = new ArrayList<String>();
        final File filesDir = context.getFilesDir();
        final StringBuilder sb = new StringBuilder();
        sb.append(filesDir.getAbsolutePath()).append(File.separator).append(zipName).append(File.separator);
        ZipFile zipFile;
        try {
            zipFile = new ZipFile(sb.toString());
        }
        catch (IOException ex) {
            return Collections.emptyList();
        }
        final Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            final String name = entries.nextElement().getName();
            if (name.startsWith("xml/")) {
                if (!name.endsWith(".xml")) {
                    continue;
                }
                // Splitting on the separator takes the second path segment, and splitting on the
                // escaped dot keeps the text before the first dot, so "xml/a.b.xml" gives "a".
                list.add(name.split(File.separator)[1].split("\\.")[0]);
            }
        }
        try {
            zipFile.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return list;
    }

    /**
     * Reads a strings.xml path from the open translation zip when there is one, and through
     * openResource otherwise. Zip entry names are the paths without their leading separator, and
     * closing a stream from the shared zip leaves the zip open.
     */
    private static InputStream openStringsStream(final Context context, final String path) {
        if (ResourceManager.resourceZip == null) {
            return openResource(context, path);
        }
        final ZipEntry entry;
        if ((entry = ResourceManager.resourceZip.getEntry(path.substring(1))) == null) {
            return null;
        }
        try {
            return ResourceManager.resourceZip.getInputStream(entry);
        }
        catch (IOException ex) {
            return null;
        }
    }

    /**
     * Returns the drawable folders to search, from the screen's density down to ldpi; an xhdpi
     * (320 dpi) screen gets drawable-xhdpi/, -hdpi/, -mdpi/ and -ldpi/. A density that matches
     * none of the constants gets xhdpi, hdpi and mdpi, and any failure in the reflective read gets
     * mdpi alone.
     */
    private static String[] getDensityDirs(final Context context) {
        final String prefix = "drawable";
        final Display defaultDisplay = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getMetrics(displayMetrics);
        try {
            // densityDpi is read by reflection, so a platform without that field ends up in the
            // catch below.
            final Field field = DisplayMetrics.class.getField("densityDpi");
            final StringBuilder ldpi = new StringBuilder();
            ldpi.append(prefix).append("-ldpi/");
            final StringBuilder mdpi = new StringBuilder();
            mdpi.append(prefix).append("-mdpi/");
            final StringBuilder hdpi = new StringBuilder();
            hdpi.append(prefix).append("-hdpi/");
            final StringBuilder xhdpi = new StringBuilder();
            xhdpi.append(prefix).append("-xhdpi/");
            final StringBuilder xxhdpi = new StringBuilder();
            xxhdpi.append(prefix).append("-xxhdpi/");
            final StringBuilder xxxhdpi = new StringBuilder();
            xxxhdpi.append(prefix).append("-xxxhdpi/");
            final int densityDpi;
            if ((densityDpi = field.getInt(displayMetrics)) == DisplayMetrics.DENSITY_LOW) {
                return new String[] { ldpi.toString() };
            }
            if (densityDpi == DisplayMetrics.DENSITY_DEFAULT) {
                return new String[] { mdpi.toString(), ldpi.toString() };
            }
            if (densityDpi == DisplayMetrics.DENSITY_HIGH) {
                return new String[] { hdpi.toString(), mdpi.toString(), ldpi.toString() };
            }
            if (densityDpi == DisplayMetrics.DENSITY_XHIGH) {
                return new String[] { xhdpi.toString(), hdpi.toString(), mdpi.toString(), ldpi.toString() };
            }
            if (densityDpi == DisplayMetrics.DENSITY_XXHIGH) {
                return new String[] { xxhdpi.toString(), xhdpi.toString(), hdpi.toString(), mdpi.toString(), ldpi.toString() };
            }
            if (densityDpi == DisplayMetrics.DENSITY_XXXHIGH) {
                return new String[] { xxxhdpi.toString(), xxhdpi.toString(), xhdpi.toString(), hdpi.toString(), mdpi.toString(), ldpi.toString() };
            }
            return new String[] { xhdpi.toString(), hdpi.toString(), mdpi.toString() };
        }
        catch (Exception ex) {
            final StringBuilder fallback = new StringBuilder();
            fallback.append(prefix).append("-mdpi/");
            return new String[] { fallback.toString() };
        }
    }

    /**
     * Switches string lookups to the translation zip for a version, downloading the zip first when
     * it is not on disk. Versions lower than the active one are ignored.
     */
    public static void updateTranslations(final Context context, final int version) {
        if (ResourceManager.translateVersion > version) {
            return;
        }
        final SharedPreferences sharedPreferences = context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE);
        // The stored version is only ever raised, so loadTranslations at the next start asks for
        // the newest version seen.
        if (sharedPreferences.getInt("translate_ver", 131205) < version) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("translate_ver", version);
            PrefsUtil.applyOrCommit(editor);
        }
        Statistics.addParam("translation version", Integer.toString(version));
        // Nothing more happens when the version is already active.
        if (version != ResourceManager.translateVersion) {
            if (version == 131205) {
                ResourceManager.resourceZip = null;
                ResourceManager.stringCache.clear();
                return;
            }
            final File translationFile = translationFile(context, version);
            // An existing file is opened as the shared resourceZip, and clearing the cache and the
            // locale makes getString rebuild its file list from that zip.
            if (translationFile.exists()) {
                ResourceManager.translateVersion = version;
                try {
                    ResourceManager.resourceZip = new ZipFile(translationFile);
                    ResourceManager.stringCache.clear();
                    ResourceManager.currentLocale = null;
                    return;
                }
                catch (IOException ex) {
                    // If the file cannot be opened as a zip, the active version falls back to the
                    // base value.
                    ResourceManager.translateVersion = 131205;
                    return;
                }
            }
            // Without the file, a download starts; its onResponse writes the file and calls this
            // method again, which then takes the branch above.
            new TranslationDownloader(context, version).download();
        }
    }

    /**
     * Reapplies the version saved in preferences, or the base value, which opens a zip already
     * downloaded or starts its download.
     */
    public static void loadTranslations(final Context context) {
        updateTranslations(context, context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE).getInt("translate_ver", 131205));
    }

    /**
     * Names the file after the version in the app's private files directory, so each version has
     * its own zip; version 140101 gives a name ending in "140101.zip".
     */
    private static File translationFile(final Context context, final int version) {
        final StringBuilder sb = new StringBuilder("fortumo_values");
        sb.append(version);
        sb.append(".zip");
        return context.getFileStreamPath(sb.toString());
    }

    /**
     * The result is truncated; for example, 10dp at density 1.5 gives 15px.
     */
    public static int dpToPx(final Context context, final float dp) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Fetches the translation zip for one version and stores it where translationFile expects to
     * find it.
     */
    public static final class TranslationDownloader extends HttpRequester
    {
        private int translationVersion;

        public TranslationDownloader(final Context context, final int translationVersion) {
            super(context);
            this.translationVersion = translationVersion;
        }

        public final void download() {
            // The server base comes from the "mp.server" system property when it is set, and the
            // path becomes in-app/android/translations/<version>.zip. No signing key is set, so
            // build adds no sig parameter.
            final SignedUrlBuilder signedUrlBuilder = new SignedUrlBuilder(Uri.parse(System.getProperty("mp.server", "https://api.payments.example/")).buildUpon());
            signedUrlBuilder.appendPath("in-app");
            signedUrlBuilder.appendPath("android");
            signedUrlBuilder.appendPath("translations");
            final StringBuilder sb = new StringBuilder();
            sb.append(this.translationVersion).append(".zip");
            signedUrlBuilder.appendPath(sb.toString());
            // The Request for this URL goes to executeAsync of the base class, and the reply is
            // handled in onResponse below.
            executeAsync(new Request(signedUrlBuilder.build().toString()));
        }

        @Override
        protected final void onResponse(final Response response) {
            try {
                // The file is written only when content arrived without an exception, and it
                // overwrites any earlier file for the same version. A copy that fails midway is
                // deleted, so a later start downloads it again.
                if (response.content != null && response.exception == null) {
                    final File file = translationFile(super.context, this.translationVersion);
                    final FileOutputStream fileOutputStream = new FileOutputStream(file, false);
                    try {
                        copyStream(response.content, fileOutputStream);
                    }
                    catch (IOException ex) {
                        fileOutputStream.close();
                        file.delete();
                        throw ex;
                    }
                    fileOutputStream.close();
                    // updateTranslations now finds the file on disk, so it opens the zip instead
                    // of downloading again.
                    updateTranslations(super.context, this.translationVersion);
                }
            }
            catch (Throwable t) {
                // Any failure, including an IOException from the copy, is rethrown as it is,
                // without wrapping.
                throw sneakyThrow(t);
            }
        }

        // Rethrows checked exceptions without declaring them
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
            // At the call site T is inferred as RuntimeException, and the erased cast lets the
            // original throwable propagate; the declared return type only lets callers write
            // throw.
            throw (T) thrown;
        }
    }
}
