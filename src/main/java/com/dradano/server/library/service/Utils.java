/*
 * Static helpers shared by the library. They cover date and number formatting, MD5 hashing of
 * strings and files, directory creation and file locking, HTML-to-spannable conversion with routed
 * link clicks, and package manager queries for content providers carrying a metadata key. They
 * also launch processes, look up theme colors, save and restore RecyclerView scroll, and keep a
 * registry that allows one instance per class. The shared date formatter and the scratch Date are
 * guarded by synchronizing on those objects.
 */
package com.dradano.server.library.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.Formatter;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dradano.server.library.R;
import com.dradano.server.library.service.text.LinkHandler;
import com.dradano.server.library.service.text.URLSpanWithHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class Utils {

    /**
     * Orders files by name alone with String.compareTo, so the order is case-sensitive and ignores
     * the directory.
     */
    public static Comparator<File> COMPARATOR_FILE = (o1, o2) -> o1.getName().compareTo(o2.getName());

    /**
     * Serializes directory and file creation inside lock within this process; exclusion across
     * processes comes from the FileLock itself.
     */
    private static final Object lockFile = new Object();
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Reusable Date for formatDate, guarded by its own monitor.
     */
    private static final Date DATE_TEMP = new Date();
    /**
     * Cache of one NumberFormat per locale, each with grouping turned off.
     */
    private static final Map<Locale, NumberFormat> formatsNumber = new HashMap<>();
    /**
     * Classes already registered through forceSingleton, guarded by synchronizing on the map.
     */
    private static final Map<Class, Object> singletons = new HashMap<>();

    /**
     * SimpleDateFormat is not thread-safe, so each use of DATE_FORMAT holds its lock.
     */
    public static String format(Date date) {
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(date);
        }
    }

    /**
     * Takes the DATE_TEMP lock and then the DATE_FORMAT lock inside format; no other method in
     * this class nests these locks.
     */
    public static String formatDate(long time) {
        synchronized (DATE_TEMP) {
            DATE_TEMP.setTime(time);
            return format(DATE_TEMP);
        }
    }

    /**
     * Parses the same "yyyy-MM-dd HH:mm:ss" pattern that format writes and returns epoch
     * milliseconds; text that does not match throws ParseException.
     */
    public static long parseDate(String string) throws ParseException {
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.parse(string).getTime();
        }
    }

    /**
     * Uses the default locale's number style without grouping separators; for example, 1234567
     * gives "1234567" rather than "1,234,567" under US English.
     */
    public static String format(long number) {
        Locale locale = Locale.getDefault();
        if (!formatsNumber.containsKey(locale)) {
            NumberFormat format = (NumberFormat) NumberFormat.getNumberInstance(locale).clone();
            format.setGroupingUsed(false);
            formatsNumber.put(locale, format);
        }
        return formatsNumber.get(locale).format(number);

    }

    /**
     * Formatter.formatShortFileSize produces a short, rounded, localized size such as "1.2 MB".
     */
    public static String formatSize(Context context, long size) {
        return Formatter.formatShortFileSize(context, size);
    }

    /**
     * Returns the MD5 digest of the string as 32 lowercase hexadecimal characters.
     */
    public static String hash(String string) {
        return new String(Hex.encodeHex(DigestUtils.md5(string)));
    }

    /**
     * Streams the file through MD5 so it is never loaded whole. The stream is closed on every
     * path, and checked IOExceptions, including a missing file, are rethrown wrapped in
     * RuntimeException.
     */
    public static String hash(File file) {
        InputStream inputStream;
        try {
            inputStream = new FileInputStream(file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        String hash;
        try {
            hash = new String(Hex.encodeHex(DigestUtils.md5(inputStream)));
        } catch (IOException e) {
            try {
                inputStream.close();
            } catch (Throwable ignored) {
            }
            throw new RuntimeException(e);
        } catch (RuntimeException | Error e) {
            try {
                inputStream.close();
            } catch (Throwable ignored) {
            }
            throw e;
        }
        try {
            inputStream.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return hash;
    }

    public static boolean canWriteToDirectory(File directory) {
        if (directory == null || !directory.canWrite()) {
            return false;
        }
        try {
            // Creates and then removes a real temporary file to confirm that writing actually
            // works, beyond the permission check above.
            File file = File.createTempFile(".temp", "lock", directory);
            file.delete();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Html.fromHtml(html);
        } else {
            return Html.fromHtml(html, 0);
        }
    }

    /**
     * The HTML anchors are captured before Linkify runs because Linkify.addLinks removes existing
     * URLSpans. They are then put back as URLSpanWithHandler over the same ranges, so their clicks
     * go to handler.
     */
    public static SpannableString fromHtml(String html, int linkFlags, LinkHandler handler) {
        Spanned text = fromHtml(html);
        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        SpannableString ss = new SpannableString(text);
        Linkify.addLinks(ss, linkFlags);
        for (URLSpan span : spans) {
            ss.setSpan(
                new URLSpanWithHandler(span, handler),
                text.getSpanStart(span),
                text.getSpanEnd(span),
                0
            );
        }
        return ss;
    }

    public static void createDirectories(File... paths) throws IOException {
        for (File file : paths) {
            createDirectory(file);
        }
    }

    /**
     * Succeeds when the directory already exists or when mkdirs creates it along with any missing
     * parents; a path that exists as a regular file fails.
     */
    public static File createDirectory(File file) throws IOException {
        if (!file.isDirectory() && !file.mkdirs()) {
            throw new IOException("Cannot create directory: " + file.getAbsolutePath());
        }
        return file;
    }

    /**
     * Takes a shared lock over the whole file through a read-only channel, creating the file and
     * its parent directory first. tryLock does not wait, so a conflicting lock held by another
     * process ends in IOException instead of blocking.
     */
    public static FileLock lock(File file) throws IOException {
        FileChannel channel = null;
        try {
            synchronized (lockFile) {
                File parent = file.getParentFile();
                if (parent != null) {
                    createDirectory(parent);
                }
                if (!file.isFile() && !file.createNewFile()) {
                    throw new IOException("Cannot create file: " + file);
                }
                channel = new FileInputStream(file).getChannel();
                FileLock lock;
                // tryLock returns null when another process holds a conflicting lock; that case,
                // like any other failure here, falls to the catch and ends in the IOException
                // below.
                if ((lock = channel.tryLock(0L, Long.MAX_VALUE, true)).isValid()) {
                    return lock;
                }
                lock.release();
            }
        } catch (Throwable e) {
        }
        // Without a lock the channel is closed, so a failed attempt keeps no descriptor open.
        if (channel != null) {
            channel.close();
        }
        throw new IOException("Cannot lock file: " + file);
    }

    /**
     * Scans every installed package, with provider and metadata details, and keeps each provider
     * whose metadata bundle contains the key, whatever its value.
     */
    public static List<ProviderInfo> getProvidersWithMetadata(Context context, String metaData) {
        int metaFlags = PackageManager.GET_META_DATA | PackageManager.GET_PROVIDERS;
        List<PackageInfo> packageInfoList = context.getPackageManager().getInstalledPackages(metaFlags);
        List<ProviderInfo> result = new ArrayList<>();
        for (PackageInfo info : packageInfoList) {
            if (info.providers == null) {
                continue;
            }
            for (ProviderInfo provider : info.providers) {
                if (provider == null) {
                    continue;
                }
                Bundle providerMetaData = provider.metaData;
                if (providerMetaData == null || !providerMetaData.containsKey(metaData)) {
                    continue;
                }
                result.add(provider);
            }
        }
        return result;
    }

    /**
     * Maps each package name to a display string made of the package name plus "\n(label)" when
     * the app's label is non-empty; several matching providers from one package collapse into one
     * entry.
     */
    public static Map<String, String> getApplicationsWithProviderMetadata(Context context, String metaData) {
        PackageManager manager = context.getPackageManager();
        List<ProviderInfo> info = getProvidersWithMetadata(context, metaData);
        Map<String, String> apps = new HashMap<>();
        for (ProviderInfo provider : info) {
            StringBuilder name = new StringBuilder(provider.applicationInfo.packageName);
            CharSequence label = provider.applicationInfo.loadLabel(manager);
            if (label.length() > 0) {
                name.append("\n(").append(label).append(")");
            }
            apps.put(provider.applicationInfo.packageName, name.toString());
        }
        return apps;
    }

    /**
     * Finds this app's manifest authority for the provider by matching the manifest name against
     * the runtime class name; returns null when nothing matches or the package lookup fails.
     */
    static String getProviderAuthority(Context context, android.content.ContentProvider provider) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                context.getApplicationInfo().packageName,
                PackageManager.GET_PROVIDERS
            );
            String className = provider.getClass().getName();
            for (ProviderInfo providerInfo : info.providers) {
                if (providerInfo.name.equals(className)) {
                    return providerInfo.authority;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }

    public static boolean isRtl(Context context) {
        return context.getResources().getBoolean(R.bool.is_rtl);
    }

    public static boolean isChromeOS(Context context) {
        return context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    }

    public static Process shell(List<String> command, List<String> environment, File directory) throws IOException {
        return shell(
            command.toArray(new String[0]),
            environment.toArray(new String[0]),
            directory
        );
    }

    public static Process shell(String[] cmdArray, String[] envp, File directory) throws IOException {
        return Runtime.getRuntime().exec(cmdArray, envp, directory);
    }

    public static Process shell(File command, List<String> arguments) throws IOException {
        return shell(command, arguments.toArray(new String[0]));
    }

    /**
     * An empty environment list is passed, so the child starts with no inherited environment
     * variables and runs in the command's own directory.
     */
    public static Process shell(File command, String... arguments) throws IOException {
        List<String> list = new LinkedList<>();
        list.add(command.getAbsolutePath());
        Collections.addAll(list, arguments);
        return shell(list, new ArrayList<>(), command.getParentFile());
    }

    /**
     * The child inherits this process's environment and working directory.
     */
    public static Process shell(String... arguments) throws IOException {
        return Runtime.getRuntime().exec(arguments);
    }

    /**
     * Equality that tolerates null: two nulls are equal, and a null never equals a non-null value.
     */
    public static boolean objectsEqual(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    public static int getThemeAccentColor(Context context, int defaultColor) {
        return getThemeColor(context, android.R.attr.colorAccent, defaultColor, "colorAccent");
    }

    /**
     * Before Lollipop the framework colorAccent attribute does not exist, so the id is looked up
     * by name among the app's own attributes; an empty or null name gives 0 and therefore the
     * default color.
     */
    public static int getThemeColor(Context context, int attr, int defaultColor, String attrName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            attr = attrName != null && !attrName.isEmpty() ?
                context.getResources().getIdentifier(attrName, "attr", context.getPackageName()) :
                0;
        }
        return getThemeColor(context, attr, defaultColor);
    }

    /**
     * defaultColor is a color resource id, not a color value; it is used when attr is 0 or does
     * not resolve in the current theme.
     */
    public static int getThemeColor(Context context, int attr, int defaultColor) {
        if (attr != 0) {
            TypedValue typedValue = new TypedValue();
            if (context.getTheme().resolveAttribute(attr, typedValue, true)) {
                return typedValue.data;
            }
        }
        return ContextCompat.getColor(context, defaultColor);
    }

    /**
     * position is the pair produced by getRecyclerScroll: the adapter position first, then the
     * pixel offset of that item's top.
     */
    public static void setRecyclerScroll(RecyclerView recyclerView, int[] position) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position[0], position[1]);
        }
    }

    /**
     * The offset is the first child's top minus the top padding; for example, a child starting 30
     * pixels above the padded edge gives -30, so restoring puts a partly scrolled item back where
     * it was. Without a LinearLayoutManager the result is {0, 0}.
     */
    public static int[] getRecyclerScroll(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView == null ? null : recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            View view = layoutManager.getChildAt(0);
            return new int[] {
                ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition(),
                view != null ? view.getTop() - recyclerView.getPaddingTop() : 0
            };
        }
        return new int[] {0, 0};
    }

    /**
     * Upper-cases the text in the default locale and copies every span to the same start and end
     * indices in the new text.
     */
    public static CharSequence toUpperCase(CharSequence cs) {
        if (cs == null) {
            return null;
        }
        String content = cs.toString().toUpperCase();
        if (cs instanceof Spanned) {
            Spanned spanned = (Spanned) cs;
            Object[] objects = spanned.getSpans(0, spanned.length(), Object.class);
            SpannableString ss = new SpannableString(content);
            for (Object object : objects) {
                ss.setSpan(object, spanned.getSpanStart(object), spanned.getSpanEnd(object), 0);
            }
            return ss;
        }
        return content;
    }

    /**
     * Registers the first instance given for a class, and a second call for the same class throws
     * even if it passes the same object. Entries are never removed, so the rule lasts for the life
     * of the process.
     */
    public static <T> void forceSingleton(Class<T> clazz, T object) {
        synchronized (singletons) {
            if (singletons.containsKey(clazz)) {
                throw new RuntimeException("Only single instance is allowed of " + clazz.getName());
            }
            singletons.put(clazz, object);
        }
    }

}
