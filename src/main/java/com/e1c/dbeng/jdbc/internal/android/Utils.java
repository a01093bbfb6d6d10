/*
 * Static platform helpers: GUID bytes, directory paths, time-stamped file creation, locale date
 * and time patterns, memory size, MD5 hex digests and time zone values. Several getters return
 * fixed values. localeByString is shared with NumberFormatImpl to turn strings such as "en_US"
 * into a Locale.
 */
package com.e1c.dbeng.jdbc.internal.android;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public final class Utils {

    /**
     * Reused by every generateGUID call.
     */
    private static byte[] sGUID = new byte[16];
    private static int sStatusBarHeight = -1;
    private static int sMinScreenDimention;
    private static int[] sPid = { 0 };
    private static boolean sHasNavBar = false;
    private static int sNavBarHeight = -1;
    private static int sNavBarLandscapeHeight = -1;
    private static int sNavBarWidth = -1;
    private static long sStartTime;
    private static long sPrevTime;
    private static String sCacheDir;

    public static native byte[] NativeLoadEmbededResource(String name);

    public static native String NativeLoadString(String name);

    public static native String NativeLoadStringWithParam(String str,
            String param);

    public static byte[] generateGUID() {
        UUID uuid = UUID.randomUUID();
        long uuidmsb = uuid.getMostSignificantBits();
        long uuidlsb = uuid.getLeastSignificantBits();

        // Lays out the most significant long, then the least, each lowest byte first; a high half
        // of 0x0102030405060708 fills positions 0 to 7 with 08, 07, and so on down to 01.
        int pos = 0;
        for (; pos < 8; pos++) {
            sGUID[pos] = (byte) (uuidmsb & 0xFF);
            uuidmsb >>= 8;
        }
        for (; pos < 16; pos++) {
            sGUID[pos] = (byte) (uuidlsb & 0xFF);
            uuidlsb >>= 8;
        }
        // The same array is returned each time, so a later call overwrites bytes a caller still
        // holds.
        return sGUID;
    }

    public static String getCacheDirectory() {

        return "";
    }

    public static String getDataDirectory() {

        return "";
    }

    public static String getDownloadsDirectory() {
        return "";
    }

    public static String getInternalStorageDirectory() {
        return "";
    }

    public static String getLibraryPath() {

        return "lib/";
    }

    public static String getExternalStorageDirectory() {
        return "";

    }

    static File openFileFromTimeTemplate(String relPath, String suffix) {
        try {
            // data directory must be readable
            File directory = new File(getCacheDirectory() + "/" + relPath);
            // Created first, so the permission calls below also reach a new directory.
            if (!directory.exists()) { // if not, try to create
                if (!directory.mkdirs())
                    return null;
            }

            try { // trying to ignore exception
                // Reflection looks up the two-argument setters, and passing false as ownerOnly
                // opens read, execute and write to all users. Any Throwable, a missing method
                // included, is ignored and creation goes on.
                Method method = File.class.getMethod("setReadable",
                        new Class[] { boolean.class, boolean.class });
                method.invoke(directory, true, false);
                method = File.class.getMethod("setExecutable", new Class[] {
                        boolean.class, boolean.class });
                method.invoke(directory, true, false);
                method = File.class.getMethod("setWritable", new Class[] {
                        boolean.class, boolean.class });
                method.invoke(directory, true, false);
            } catch (Throwable e) {
            }
            Calendar cal = Calendar.getInstance();
            // The name is year, two-digit month, day, underscore, hour, minute, second, then
            // suffix; the month gets one added because Calendar.MONTH counts from zero. Two calls
            // in the same second give the same name.
            String filename = String.format("%02d", cal.get(Calendar.YEAR))
                    + String.format("%02d", cal.get(Calendar.MONTH) + 1)
                    + String.format("%02d", cal.get(Calendar.DAY_OF_MONTH))
                    + "_"
                    + String.format("%02d", cal.get(Calendar.HOUR_OF_DAY))
                    + String.format("%02d", cal.get(Calendar.MINUTE))
                    + String.format("%02d", cal.get(Calendar.SECOND)) + suffix;
            File file = new File(directory, filename);
            // An existing file is returned as is, not emptied. A new one is created before its
            // permissions are set.
            if (!file.exists())
                if (!file.createNewFile())
                    return null;

            try { // trying to ignore exception
                Method method = File.class.getMethod("setReadable",
                        new Class[] { boolean.class, boolean.class });
                method.invoke(file, true, false);
                method = File.class.getMethod("setExecutable", new Class[] {
                        boolean.class, boolean.class });
                method.invoke(file, true, false);
                method = File.class.getMethod("setWritable", new Class[] {
                        boolean.class, boolean.class });
                method.invoke(file, true, false);
            } catch (Throwable e) {
            }
            return file;
        } catch (IOException e) {
            // An IOException, as from createNewFile, is printed and turns into a null result.
            e.printStackTrace();
            return null;
        }
    }

    static String generateFileFromTimeTemplate(String relPath, String suffix) {
        File file = openFileFromTimeTemplate(relPath, suffix);
        // null when the directory or the file could not be created.
        return (file != null) ? file.getAbsolutePath() : null;
    }

    public static String getDefaultLocale() {
        return Locale.getDefault().toString();
    }

    static Locale localeByString(String aLocale) {
        // Splits on underscore or hyphen: "de_CH" gives language de and country CH, three parts
        // add a variant, and any other count passes the whole string as the language.
        String[] parts = aLocale.split("[_-]"); //$NON-NLS-1$
        return (parts.length == 3) ? new Locale(parts[0], parts[1], parts[2])
                : (parts.length == 2) ? new Locale(parts[0], parts[1])
                        : new Locale(aLocale);
    }

    public static String getFullDatePattern(String aLocale) {
        // The cast assumes the locale's date format is a SimpleDateFormat; its pattern is read
        // back with toPattern.
        SimpleDateFormat formatter = (SimpleDateFormat) SimpleDateFormat
                .getDateInstance(SimpleDateFormat.FULL,
                        localeByString(aLocale));
        return formatter.toPattern();
    }

    public static String getLongDatePattern(String aLocale) {
        SimpleDateFormat formatter = (SimpleDateFormat) SimpleDateFormat
                .getDateInstance(SimpleDateFormat.LONG, localeByString(aLocale));
        return formatter.toPattern();
    }

    public static String getShortDatePattern(String aLocale) {
        SimpleDateFormat formatter = (SimpleDateFormat) SimpleDateFormat
                .getDateInstance(SimpleDateFormat.SHORT,
                        localeByString(aLocale));
        return formatter.toPattern();
    }

    public static String getTimePattern(String aLocale) {
        SimpleDateFormat formatter = (SimpleDateFormat) SimpleDateFormat
                .getTimeInstance(SimpleDateFormat.MEDIUM,
                        localeByString(aLocale));
        return formatter.toPattern();
    }

    public static String getShortTimePattern(String aLocale) {
        SimpleDateFormat formatter = (SimpleDateFormat) SimpleDateFormat
                .getTimeInstance(SimpleDateFormat.SHORT, localeByString(aLocale));
        return formatter.toPattern();
    }

    public static long getUsedMemory() {
        return 1024;
    }

    public static long getTotalMemory() {
        // fake value, used when /proc/meminfo can't be read
        long memory = 128 * 1000 * 1000;
        try {
            // Reads only the first line, expected as "MemTotal: 2048000 kB": the text before " kB"
            // is split on spaces, and the last word, 2048000, is multiplied by 1024 to give bytes.
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            String firstLine = reader.readLine();
            String[] beforeKb = firstLine.split(" kB");
            String[] words = beforeKb[0].split(" ");
            memory = Long.parseLong(words[words.length - 1]);
            memory *= 1024;
            reader.close();
        }

        catch (IOException ex) {

        }

        return memory;
    }

    public static String getOsVersion() {
        return "1.0.1";
    }

    static String getMD5(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset.
            digest.update(str.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF keeps negative bytes unsigned, and a single digit is padded,
                // so 0x0A becomes "0a" and the result is 32 lowercase hex digits.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h; //$NON-NLS-1$
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable.
        return "";
    }

    static int getTimeZoneCurrentOffset() {
        // Offset from UTC in milliseconds at this moment, daylight saving included.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    static int getTimeZoneDSTSavings() {
        return TimeZone.getDefault().getDSTSavings();
    }

    static boolean isDaylightTime() {
        return TimeZone.getDefault().inDaylightTime(new Date());
    }

    public static String getDefaultTimeZoneID() {
        return TimeZone.getDefault().getID();
    }

    public static void printTime() {
        long millis = System.currentTimeMillis();
        // sStartTime is kept from the first call, while sPrevTime moves on every call.
        if (sStartTime == 0)
            sStartTime = millis;
        sPrevTime = millis;
    }

    static int getAndroidVersionCode() {
        return 101;
    }

    private static void clearDirRecursivly(File pathFile) {
        if (pathFile.exists()) {
            // Only files are deleted; directories, pathFile itself included, are left in place.
            if (pathFile.isDirectory())
                for (File f : pathFile.listFiles())
                    clearDirRecursivly(f);
            else
                pathFile.delete();
        }
    }

    static long getLocalTimeMillis() {
        long millis = System.currentTimeMillis();
        // Shifts UTC millis by the zone's offset at that instant; with a +3 hour offset it adds
        // 10,800,000.
        millis += TimeZone.getDefault().getOffset(millis);
        return millis;
    }
}
