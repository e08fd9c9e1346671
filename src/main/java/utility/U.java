/*
 * Static helpers used across the app, grouped by topic. They cover debug logging, a user-agent
 * string, string and URL utilities, display metrics, custom toasts and dialogs, kana and emoji
 * conversion to numeric character references, file-name and MIME handling, thread and board URL
 * parsing, MD5, HTML text conversion, network checks, Picasso image loading, storage access,
 * turning content URIs into file paths, view and send intents, and lookups by theme key. No state
 * is kept besides the TAG constant; methods that need the app's environment take a Context or
 * Activity. Several helpers call each other: replaceKigou drives the emoji tests and converters,
 * the cache-path methods name files with getMd5Hash, and the two cloud-copy methods use
 * getExtByFileName and getDownloadDirPath. Preferences are read from the "preferences" file under
 * the keys "commonDownLoadDirUri" and "designLoading".
 */
package utility;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import common.SimpleDialogFragment;
import common.StoragePermissionDialogFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.zallatro.futabaviewer.R;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * 共通で使用するユーティリティ処理を定義する。
 */
public class U {

    /**
     * Single tag handed to Log.d by log(), so filtering logcat by it shows every message from that
     * helper whatever class name the caller passes.
     */
    public final static String TAG = "DEBUG";

    // -------------------------------------------------------------------------------
    // アプリケーションデバッグ関連処理
    // -------------------------------------------------------------------------------

    public static void log(String strClassName, String strValue, boolean bolDebug) {
        // Writes only when the caller passes true; the class name and value are joined with one
        // space, e.g. ("Main", "start") logs "Main start".
        if (bolDebug) Log.d(TAG, strClassName + " " + strValue);
    }

    // -------------------------------------------------------------------------------
    // ユーザエージェント生成処理
    // -------------------------------------------------------------------------------

    /**
     * アプリのバージョンを取得する。
     * @param context コンテキスト
     * @return アプリのバージョン
     */
    public static String getAppVerName(Context context) {
        // Starts as "" so a string still comes back when the lookup fails; the
        // NameNotFoundException is printed and "" is returned.
        String strAppVerName = "";
        PackageManager pm;
        PackageInfo packageInfo;
        try {
            pm = context.getPackageManager();
            // Flags 0 request no extra package data; only versionName is read from the result.
            packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            strAppVerName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }
        return strAppVerName;
    }

    /**
     * アプリバージョン/AndroidのOSバージョン/端末メーカー/端末モデル名のユーザエージェントを生成する。
     * @param context コンテキスト
     * @return ユーザエージェント
     */
    public static String getUserAgent(Context context) {
        // Joins the app versionName, Android release string, device brand and device model with
        // "/". If getAppVerName returned "", the result starts with "/". No part is escaped, so
        // spaces inside the model name pass through as they are.
        return getAppVerName(context) + "/" + Build.VERSION.RELEASE + "/" + Build.BRAND + "/" + Build.MODEL;
    }

    // -------------------------------------------------------------------------------
    // 指定文字列取得処理
    // -------------------------------------------------------------------------------

    /**
     * ランダム文字列を取得する。
     * @param intLength 生成文字列長
     * @return ランダム文字列
     */
    public static String getRandomString(int intLength) {
        String strRandom = "";
        // Alphabet of 16 characters picked from by a uniform random index.
        String s = "0123465789abcdef";
        // A new Random is made on every call.
        Random rnd = new Random();
        // One character is appended per pass; for intLength 0 or below the loop does not run and
        // "" is returned.
        for(int i = 0; i < intLength; i++) {
            int intPos = rnd.nextInt(s.length());
            strRandom += s.substring(intPos, intPos + 1);
        }
        // Every "f" becomes "e" after generation, so the result only holds 0-9 and a-e, with "e"
        // drawn twice as often (2 of 16). The length stays intLength because each replacement
        // swaps one character for one.
        return strRandom.replaceAll("f", "e");
    }

    /**
     * 文字列を指定の長さに切り詰める。nullの場合は空文字を返す。
     * @param strText 対象の文字列
     * @param intLength 最大文字数(1未満の場合は切り詰めない)
     * @return 切り詰めた文字列
     */
    public static String trimString(String strText, int intLength) {
        String strResult = strText;
        // A null input gives "" whatever intLength is.
        if (strResult == null) {
            strResult = "";
        } else if (1 <= intLength) {
            // Only longer strings are cut: ("abcdef", 3) gives "abc", while ("ab", 3) stays "ab".
            if (intLength < strResult.length()) strResult = strResult.substring(0 , intLength);
        }
        return strResult;
    }

    /**
     * yyyyMMddHHmmssSSSまたはMM月DD日のように現在日時呼び出し元が要求した形式の日付文字列を取得する。
     * @param strFormat 日付文字列フォーマット
     * @return 指定フォーマットの日付文字列
     */
    public static String getCurrentDate(String strFormat) {
        // Locale.JAPAN fixes the locale-dependent symbols the pattern letters produce. No time
        // zone is set, so the device's default zone applies. For example, "yyyyMMddHHmmssSSS"
        // yields 17 digits.
        DateFormat df = new SimpleDateFormat(strFormat, Locale.JAPAN);
        // A fresh SimpleDateFormat is built on each call, so no formatter instance is shared
        // between threads.
        Date date = new Date(System.currentTimeMillis());
        return df.format(date);
    }

    /**
     * 数値をURLエンコードする。
     * @param intValue URLエンコード対象の数値
     * @return URLエンコードした文字列
     */
    public static String urlencode(int intValue) {
        String strResult = "";
        // Encodes the decimal form of the int. URLEncoder leaves digits and "-" as they are, so 42
        // gives "42" and -5 gives "-5".
        try { strResult = URLEncoder.encode(String.valueOf(intValue), "UTF-8"); }
        catch (UnsupportedEncodingException e) { e.printStackTrace(); }
        return strResult;
    }

    /**
     * 文字列をURLエンコードする。
     * @param strValue URLエンコード対象の文字列
     * @return URLエンコードした文字列
     */
    public static String urlencode(String strValue) {
        String strResult = "";
        // Uses form encoding: a space becomes "+" and each non-ASCII character becomes one %XX per
        // UTF-8 byte, so "a b" gives "a+b". UTF-8 is a charset every Java platform must support,
        // so the catch branch that leaves "" does not run in practice.
        try { strResult = URLEncoder.encode(strValue, "UTF-8"); }
        catch (UnsupportedEncodingException e) { e.printStackTrace(); }
        return strResult;
    }

    /**
     * URLエンコードをデコードする。
     * @param strValue デコード対象の文字列
     * @return デコードした文字列
     */
    public static String urldecodeString(String strValue) {
        String strResult = "";
        // Reverses urlencode: "+" turns back into a space and %XX sequences are read as UTF-8, so
        // "a+b%21" gives "a b!". A malformed % sequence makes URLDecoder throw
        // IllegalArgumentException, which passes to the caller.
        try { strResult = URLDecoder.decode(strValue, "UTF-8"); }
        catch (UnsupportedEncodingException e) { e.printStackTrace(); }
        return strResult;
    }

    /**
     * URLエンコードをデコードする。
     * @param strValue デコード対象の文字列
     * @return デコードした数値
     */
    public static int urldecodeInt(String strValue) {
        int intResult = 0;
        // The decoded text must be a decimal int such as "42" or "-7". Anything else makes
        // Integer.valueOf throw NumberFormatException to the caller. The boxed result is unboxed
        // into intResult.
        try { intResult = Integer.valueOf(URLDecoder.decode(strValue, "UTF-8")); }
        catch (UnsupportedEncodingException e) { e.printStackTrace(); }
        return intResult;
    }

    // -------------------------------------------------------------------------------
    // 共通画面サイズ関連処理
    // -------------------------------------------------------------------------------

    /**
     * デバイスのディスプレイサイズをインチで取得する。
     * @param context コンテキスト
     * @return インチ
     */
    public static double getDisplayInch(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        // Fills dm with the default display's pixel size and its physical dots per inch on each
        // axis.
        d.getMetrics(dm);

        int intWidthPixels = dm.widthPixels;
        int intHeightPixels = dm.heightPixels;
        float floXdpi = dm.xdpi;
        float floYdpi = dm.ydpi;

        // Each axis is turned into inches with its own dpi, because xdpi and ydpi may differ.
        float floWidthInch = intWidthPixels / floXdpi;
        float floHeightInch = intHeightPixels / floYdpi;

        // Diagonal by Pythagoras: 1080x1920 px at 480 dpi on both axes gives 2.25 by 4.0 inches,
        // so sqrt(5.0625 + 16) is about 4.59.
        double dblInch = Math.sqrt(Math.pow(floWidthInch, 2) + Math.pow(floHeightInch, 2));
        return dblInch;
    }

    /**
     * デバイスのディスプレイの横幅pxを取得する。
     * @param context コンテキスト
     * @return 横幅px
     */
    public static int getDisplayWidthPx(Context context) {
        // Same metrics lookup as getDisplayInch. widthPixels follows the current rotation, so it
        // swaps with the height in landscape.
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        d.getMetrics(dm);

        int intWidthPixels = dm.widthPixels;
        return intWidthPixels;
    }

    /**
     * デバイスのディスプレイの縦幅pxを取得する。
     * @param context コンテキスト
     * @return 縦幅px
     */
    public static int getDisplayHeightPx(Context context) {
        // Height counterpart of getDisplayWidthPx, with the same rotation rule.
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        d.getMetrics(dm);
        int intHeightPixels = dm.heightPixels;
        return intHeightPixels;
    }

    /**
     * dpをpxに変換する。
     * @param context コンテキスト
     * @param dp dp値
     * @return px
     */
    public static int dpi2px(Context context, int dp) {
        // Multiplies by the logical density and truncates rather than rounds: 10 dp at density
        // 2.625 is 26.25 and returns 26.
        int intPixel = (int)(dp * context.getResources().getDisplayMetrics().density);
        return intPixel;
    }

    // -------------------------------------------------------------------------------
    // 表示系処理
    // -------------------------------------------------------------------------------

    /**
     * メッセージのToastを作成する。
     * @param strMsg メッセージ文字列
     * @param context コンテキスト
     */
    public static void toast(String strMsg, Context context) {
        // Default gray background at the platform's default toast position; 0 is the value
        // createToastView reads as "no color given".
        U.createToastView(strMsg, context, 0, false);
    }

    /**
     * メッセージのToastを作成する。
     * @param strMsg メッセージ文字列
     * @param context コンテキスト
     * @param intColor ToastViewの背景色
     */
    public static void toast(String strMsg, Context context, int intColor) {
        // Any nonzero ARGB int is used as the background as is; 0 still falls back to gray.
        U.createToastView(strMsg, context, intColor, false);
    }

    /**
     * メッセージのToastを作成する。
     * @param strMsg メッセージ文字列
     * @param context コンテキスト
     */
    public static void toastAtCenter(String strMsg, Context context) {
        // Same as toast but centered on screen with no offset.
        U.createToastView(strMsg, context, 0, true);
    }

    /**
     * メッセージのToastを作成する。
     * @param strMsg メッセージ文字列
     * @param context コンテキスト
     * @param intColor ToastViewの背景色
     */
    public static void toastAtCenter(String strMsg, Context context, int intColor) {
        // Centered variant that takes a background color, with the same 0-means-gray rule.
        U.createToastView(strMsg, context, intColor, true);
    }

    /**
     * ToastViewを作成する。
     * @param strMsg メッセージ
     * @param context コンテキスト
     * @param intColor ToastViewのカラーcolor
     * @param bolCenter 真ん中に表示するかどうか
     */
    public static void createToastView(String strMsg, Context context, int intColor, boolean bolCenter) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the root layout parameters of common_toast are not
        // resolved against any container.
        View toastView = inflater.inflate(R.layout.common_toast, null);

        // The background must be set before getBackground, and the cast requires bg_toast to
        // inflate to a GradientDrawable (a shape drawable); any other drawable type throws
        // ClassCastException.
        toastView.setBackgroundResource(R.drawable.bg_toast);
        GradientDrawable drawable = (GradientDrawable)toastView.getBackground();
        // 0 selects opaque gray 0xFF646464, so fully transparent black cannot be asked for through
        // this parameter.
        drawable.setColor((intColor == 0) ? 0xFF646464 : intColor);

        TextView textView = (TextView)toastView.findViewById(R.id.idCommonToastMessage);
        textView.setText(strMsg);

        // makeText only supplies the short duration; setView then replaces its default view, so
        // the text shown is the one set on textView.
        Toast toast = Toast.makeText(context, strMsg, Toast.LENGTH_SHORT);
        toast.setView(toastView);
        // Gravity is changed only for the centered variants; otherwise the platform default
        // position stays.
        if (bolCenter) toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    // -------------------------------------------------------------------------------
    // ダイアログ処理
    // -------------------------------------------------------------------------------

    /**
     * 共通ダイアログを作成する。
     * @param fragmentManager フラグメントマネージャ
     * @param strTitle タイトル
     * @param strMessage メッセージ
     */
    public static void createSimpleDialog(FragmentManager fragmentManager, String strTitle, String strMessage) {
        // A new fragment per call; the title and message are handed over before show.
        SimpleDialogFragment simpleDialogFragment = new SimpleDialogFragment();
        simpleDialogFragment.setArgument(strTitle, strMessage);
        // The tag is the class's simple name, so every dialog shown this way shares one fragment
        // tag.
        simpleDialogFragment.show(fragmentManager, SimpleDialogFragment.class.getSimpleName());
    }

    // -------------------------------------------------------------------------------
    // 文字置換処理
    // -------------------------------------------------------------------------------

    /**
     * ひらがなをカタカナに変更する。
     * @param s カタカナに変更したい文字列
     * @return 変更後の文字列
     */
    public static String replaceKatakana(String s){
        // A StringBuffer lets characters be replaced in place with setCharAt; the length never
        // changes.
        StringBuffer sb = new StringBuffer(s);
        for(int i=0; i<sb.length(); i++){
            char c = sb.charAt(i);
            // The range runs from U+3041 (small a) to U+3093 (n) in the hiragana block.
            if(0x3041 <= c && c <= 0x3093){ // ひらがな文字コードならば・・・
                // Shifts by a fixed 0x60, so あ U+3042 becomes ア U+30A2. Characters outside the
                // range, such as katakana, kanji, ASCII or U+3094, are left as they are.
                sb.setCharAt(i, (char)(c - 0x3041 + 0x30A1)); // カタカナへ置換
            }
        }
        return sb.toString();
    }


    /**
     * 機種依存文字を変換する。
     * @param strText 変更したい対象の文字列
     * @return 置き換え後の文字列
     */
    public static String replaceKigou(String strText) {
        // Every wave dash U+301C is swapped for the fullwidth tilde U+FF5E before the scan. The
        // one-character pattern has no regex metacharacters, so replaceAll acts as a literal
        // replace here.
        strText = strText.replaceAll("\u301c", "\uff5e" );
        // Output is built by appending to strResult; intLength is taken after the tilde swap, and
        // that swap does not change the length.
        String strResult = "";
        char c;
        int intLength = strText.length();
        for (int i = 0; i < intLength; i++) {
            c = strText.charAt(i);
            // Variation selector-16 U+FE0F is dropped from the output entirely.
            if (c == '\uFE0F') continue;
            // Any single surrogate unit, high or low, starts two-unit handling here.
            if (isSurrogateEmoji(c)) {
                // A surrogate in the last position has no following unit; it is skipped and so
                // removed from the result.
                if (i + 2 > intLength) continue;
                // The surrogate and the unit after it go to convertSurrogateEmoji together, and
                // i++ moves past the second unit so the loop does not see it again.
                strResult += convertSurrogateEmoji(strText.substring(i, i + 2));
                i++;
            } else if (isEmoji(c)) {
                // A BMP symbol accepted by isEmoji becomes a decimal reference, e.g. ™ gives
                // "&#8482;".
                strResult += convertEmoji(strText.substring(i, i + 1));
            } else {
                // Any other character is copied through unchanged.
                strResult += strText.substring(i, i + 1);
            }
        }
        return strResult;
    }

    /**
     * 絵文字などを判別する。
     * @param c 判別するchar
     * @return 絵文字などの場合:true, それ以外:false
     */
    public static boolean isEmoji(char c){
        // True for the whole Dingbats block U+2700 to U+27BF, plus the single code points listed
        // below. Each listed value is matched exactly, so a neighbor such as U+2602 returns false.
        return (0x2700 <= c && c <= 0x27BF)
                || 0x2122 == c // ™(U+2122)
                || 0x2139 == c // ℹ(U+2139)
                || 0x2194 == c // ↔(U+2194)
                || 0x2195 == c // ↕(U+2195)
                || 0x2196 == c // ↖(U+2196)
                || 0x2197 == c // ↗(U+2197)
                || 0x2198 == c // ↘(U+2198)
                || 0x2199 == c // ↙(U+2199)
                || 0x21A9 == c // ↩(U+21A9)
                || 0x21AA == c // ↪(U+21AA)
                || 0x231A == c // ⌚(U+231A)
                || 0x231B == c // ⌛(U+231B)
                || 0x23E9 == c // ⏩(U+23E9)
                || 0x23EA == c // ⏪(U+23EA)
                || 0x23EB == c // ⏫(U+23EB)
                || 0x23EC == c // ⏬(U+23EC)
                || 0x23F0 == c // ⏰(U+23F0)
                || 0x23F3 == c // ⏳(U+23F3)
                || 0x25AA == c // ▪(U+25AA)
                || 0x25AB == c // ▫(U+25AB)
                || 0x25B6 == c // ▶(U+25B6)
                || 0x25C0 == c // ◀(U+25C0)
                || 0x25FB == c // ◻(U+25FB)
                || 0x25FC == c // ◼(U+25FC)
                || 0x25FD == c // ◽(U+25FD)
                || 0x25FE == c // ◾(U+25FE)
                || 0x2600 == c // ☀(U+2600)
                || 0x2601 == c // ☁(U+2601)
                || 0x260E == c // ☎(U+260E)
                || 0x2611 == c // ☑(U+2611)
                || 0x2614 == c // ☔(U+2614)
                || 0x2615 == c // ☕(U+2615)
                || 0x261D == c // ☝(U+261D)
                || 0x263A == c // ☺(U+263A)
                || 0x2648 == c // ♈(U+2648)
                || 0x2649 == c // ♉(U+2649)
                || 0x264A == c // ♊(U+264A)
                || 0x264B == c // ♋(U+264B)
                || 0x264C == c // ♌(U+264C)
                || 0x264D == c // ♍(U+264D)
                || 0x264E == c // ♎(U+264E)
                || 0x264F == c // ♏(U+264F)
                || 0x2650 == c // ♐(U+2650)
                || 0x2651 == c // ♑(U+2651)
                || 0x2652 == c // ♒(U+2652)
                || 0x2653 == c // ♓(U+2653)
                || 0x2660 == c // ♠(U+2660)
                || 0x2663 == c // ♣(U+2663)
                || 0x2665 == c // ♥(U+2665)
                || 0x2666 == c // ♦(U+2666)
                || 0x2668 == c // ♨(U+2668)
                || 0x267B == c // ♻(U+267B)
                || 0x267F == c // ♿(U+267F)
                || 0x2693 == c // ⚓(U+2693)
                || 0x26A0 == c // ⚠(U+26A0)
                || 0x26A1 == c // ⚡(U+26A1)
                || 0x26AA == c // ⚪(U+26AA)
                || 0x26AB == c // ⚫(U+26AB)
                || 0x26BD == c // ⚽(U+26BD)
                || 0x26BE == c // ⚾(U+26BE)
                || 0x26C4 == c // ⛄(U+26C4)
                || 0x26C5 == c // ⛅(U+26C5)
                || 0x26CE == c // ⛎(U+26CE)
                || 0x26D4 == c // ⛔(U+26D4)
                || 0x26EA == c // ⛪(U+26EA)
                || 0x26F2 == c // ⛲(U+26F2)
                || 0x26F3 == c // ⛳(U+26F3)
                || 0x26F5 == c // ⛵(U+26F5)
                || 0x26FA == c // ⛺(U+26FA)
                || 0x26FD == c // ⛽(U+26FD)
                || 0x2934 == c // ⤴(U+2934)
                || 0x2935 == c // ⤵(U+2935)
                || 0x2B05 == c // ⬅(U+2B05)
                || 0x2B06 == c // ⬆(U+2B06)
                || 0x2B07 == c // ⬇(U+2B07)
                || 0x2B1B == c // ⬛(U+2B1B)
                || 0x2B1C == c // ⬜(U+2B1C)
                || 0x2B50 == c // ⭐(U+2B50)
                || 0x2B55 == c // ⭕(U+2B55)
                || 0x3030 == c // 〰(U+3030)
                || 0x303D == c // 〽(U+303D)
                || 0x3297 == c // ㊗(U+3297)
                || 0x3299 == c; // ㊙(U+3299)
    }

    /**
     * 絵文字をunicodeに変換する。
     * @param strChar 変更したい文字列
     * @return 変更後の文字列
     */
    public static String convertEmoji(String strChar) {
        String strResult = "";
        // escapeJava writes each non-ASCII character as a backslash-u escape with four hex digits,
        // e.g. ™ becomes the escape for 2122. ASCII characters such as quotes get backslash
        // escapes that the pattern does not match.
        String strEscape = StringEscapeUtils.escapeJava(strChar);
        // Matches a backslash, "u" and four alphanumerics; group 1 captures the four hex digits.
        String regex = "\\\\u([0-9a-zA-Z]{4})";
        Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(strEscape);
        while (matcher.find()) {
            String strCode = matcher.group(1);
            // Reads the captured digits as hex: 2122 gives 8482.
            int intCode = Integer.parseInt(strCode, 16);
            // replaceAll rewrites every copy of that escape at once, so ™ ends up as "&#8482;".
            // The matcher keeps scanning its original input, so a repeated code point is simply
            // replaced again with the same text.
            strEscape = strEscape.replaceAll("\\\\u" + strCode, "&#" + intCode + ";");
        }
        strResult = strEscape;
        return strResult;
    }

    /**
     * Surrogate Pair絵文字の判別をする。
     * @param c 判別する文字
     * @return SurrogateEmojiの場合:true, それ以外:false
     */
    public static boolean isSurrogateEmoji(char c){
        // True for any lone high or low surrogate, not only for emoji, so every supplementary
        // character in replaceKigou is routed to convertSurrogateEmoji.
        return (Character.isHighSurrogate(c) || Character.isLowSurrogate(c));
    }

    /**
     * Surrogate Pair絵文字をunicodeに変換する。
     * @param strChar 変更したい文字列
     * @return 変更後の文字列
     */
    public static String convertSurrogateEmoji(String strChar) {
        String strResult = "";
        // Each UTF-16 unit of the pair is escaped separately, so the matches come out in order:
        // high unit first, then low unit.
        String strEscape = StringEscapeUtils.escapeJava(strChar);
        String regex = "\\\\u([0-9a-zA-Z]{4})";
        Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(strEscape);

        ArrayList<Integer> arrPair = new ArrayList<>();
        while (matcher.find()) {
            String strCode = matcher.group(1);
            int intCode = Integer.parseInt(strCode, 16);
            // arrPair collects the parsed units in order; at least two matches are needed, because
            // fewer make get(1) throw IndexOutOfBoundsException.
            arrPair.add(intCode);
        }

        // A unit parsed as 0 gives "" instead of a reference.
        if (arrPair.get(0) == 0 || arrPair.get(1) == 0) return strResult;

        // Standard UTF-16 decoding. For example, D83D DE00 gives 0x10000 + 0x3D·0x400 + 0x200 =
        // 0x1F600, which is written as "&#128512;".
        int intCals = (0x10000 +
                (arrPair.get(0) - 0xd800) * 0x400
                + (arrPair.get(1) - 0xdc00));
        // The computed code point is written in decimal inside "&#" and ";".
        strResult = "&#" + intCals + ";";

        return strResult;
    }

    // -------------------------------------------------------------------------------
    // ファイル名生成処理
    // -------------------------------------------------------------------------------

    /**
     * ファイルの保存パスからファイル名のみを抽出する。
     * /dir/aaa/aaa.png -> aaa.png
     * @param strPath ファイルパス
     * @return ファイル名
     */
    public static String getFileNameByPath(String strPath) {
        // split drops trailing empty strings, so "/dir/aaa/" gives "aaa", a name with no slash
        // comes back whole, and "" gives "".
        String[] arrParse = strPath.split("/");
        return arrParse[arrParse.length - 1];
    }

    /**
     * ファイル名から拡張子のみを抽出する。
     * aaa.aaa -> aaa
     * aaa -> ""
     * @param strFileName フルネーム状態のファイル名
     * @return ファイル拡張子
     */
    public static String getExtByFileName(String strFileName) {
        String strExt  = "";
        // A name with no dot returns "" at once, e.g. "README".
        if (strFileName.indexOf(".") == -1) return strExt;
        // Splits on a literal dot and keeps the last part: "archive.tar.gz" gives "gz", and
        // "name." gives "name" because the trailing empty part is dropped.
        String[] arrFileNameParse = strFileName.split("\\.");
        // A name made only of dots, such as "..", splits into an empty array; this guard keeps ""
        // instead of indexing position -1.
        if (0 < arrFileNameParse.length) {
            strExt = arrFileNameParse[arrFileNameParse.length - 1];
        }
        return strExt;
    }

    /**
     * ファイルの拡張子を除いたファイルの純粋なファイル名を取得する。
     * 拡張子以外の部分は区切りの「.」を除いて連結する。
     * this.name.jpg -> thisname
     * @param strFileName フルネーム状態のファイル名
     * @return 拡張子を除いたファイル名
     */
    public static String getStrictFileName(String strFileName) {
        String strStrictFileName = strFileName;
        // A name with no dot is returned unchanged.
        if (strStrictFileName.indexOf(".") == -1) return strStrictFileName;
        strStrictFileName = "";
        String[] arrFileNameParse = strFileName.split("\\.");
        // Joins every part except the last with no separator: "this.name.jpg" gives "thisname",
        // and ".bashrc" gives "" because its parts are "" and "bashrc".
        for (int i = 0; i < arrFileNameParse.length - 1; i++) {
            strStrictFileName += arrFileNameParse[i];
        }
        return strStrictFileName;
    }

    /**
     * ファイルの拡張子からMIMETYPEを取得する。
     * @param strFileName ファイルのフルネーム
     * @return MIMETYPESTRING
     */
    public static String getMimeType(String strFileName) {
        // Lowercased first so "IMG.JPG" matches the same as "img.jpg".
        String strKey = strFileName.toLowerCase(Locale.JAPAN);
        // Substring tests on the whole name, checked in order, and the first hit wins: "a.png.mp4"
        // gives image/png. Otherwise the result is "application/" plus the extension, so "doc.pdf"
        // gives "application/pdf" and "README" gives "application/".
        return (strKey.indexOf("jpg") != -1)  ? "image/jpeg"
                : (strKey.indexOf("jpeg") != -1) ? "image/jpeg"
                : (strKey.indexOf("png" ) != -1) ? "image/png"
                : (strKey.indexOf("gif" ) != -1) ? "image/gif"
                : (strKey.indexOf("mp4" ) != -1) ? "video/mp4"
                : (strKey.indexOf("webm") != -1) ? "video/webm"
                : (strKey.indexOf("webp") != -1) ? "image/webp"
                : "application/" + getExtByFileName(strKey);
    }

    /**
     * 拡張子が画像の拡張子か判別する。
     * @param strExtension 拡張子
     * @return 画像: true, それ以外: false
     */
    public static boolean isImageFileExtension(String strExtension) {
        // Exact and case-sensitive with no leading dot: "jpg" is true, while "JPG" and ".jpg" are
        // false.
        return (strExtension.equals("jpg") || strExtension.equals("jpeg") || strExtension.equals("gif") || strExtension.equals("png") || strExtension.equals("webp"));
    }

    /**
     * 拡張子が動画の拡張子か判別する。
     * @param strExtension 拡張子
     * @return 動画: true, それ以外: false
     */
    public static boolean isMovieFileExtension(String strExtension) {
        // Same exact match as the image check, for the two video extensions only.
        return (strExtension.equals("webm") || strExtension.equals("mp4"));
    }

    /**
     * スレッドのURLか否かを判別する。
     * @param strUrl 調べたいURL
     * @return スレッドのURL: true, それ以外: false
     */
    public static boolean isThreadUrl(String strUrl) {
        Pattern pattern = Pattern.compile("http://[a-z0-9]{3}.2chan.net/[a-z0-9]{1,10}/res/\\d{1,20}\\.htm");
        Matcher matcher = pattern.matcher(strUrl);
        return (matcher.find());
    }

    public static String getBoardUrl(String strUrl) {
        String strBoardUrl = "";
        int i = 0;
        String[] arrSplitUrl = strUrl.split("/");
        for(String str : arrSplitUrl) {
            // i counts the parts already appended; the loop stops once four are taken.
            if (3 < i) break;
            strBoardUrl += str + "/";
            i++;
        }
        return strBoardUrl;
    }

    public static int getThreadNo(String strThreadUrl) {
        // Stays 0 when the URL has no "/digits.htm" part.
        int intThreadNo = 0;
        // Captures the digits between the last "/" and ".htm", e.g. 123456 from
        // ".../res/123456.htm".
        Pattern pattern = Pattern.compile("/(\\d{1,20})\\.htm");
        Matcher matcher = pattern.matcher(strThreadUrl);
        if (matcher.find()) {
            // Up to 20 digits can match, but parseInt throws NumberFormatException for values
            // above 2147483647.
            intThreadNo = Integer.parseInt(matcher.group(1));
        }
        return intThreadNo;
    }

    /**
     * にじうらか否かを判別する。
     * @param strUrl 解析したいURL
     * @return にじうらの場合:true, それ以外:false
     */
    public static boolean isNijiura(String strUrl) {
        // True when any of the four host-and-path substrings appears anywhere in the URL; the
        // scheme is not checked.
        boolean bolNijiura = false;
        if (strUrl.indexOf("may.2chan.net/b/") != -1) bolNijiura = true;
        if (strUrl.indexOf("img.2chan.net/b/") != -1) bolNijiura = true;
        if (strUrl.indexOf("jun.2chan.net/jun/") != -1) bolNijiura = true;
        if (strUrl.indexOf("dec.2chan.net/b/") != -1) bolNijiura = true;
        return bolNijiura;
    }

    // -------------------------------------------------------------------------------
    // md5
    // -------------------------------------------------------------------------------

    /**
     * 指定された文字列のMD5を生成する。
     * @param str MD5を取得したい文字列
     * @return MD5
     */
    public static String getMd5Hash(String str) {
        MessageDigest md = null;
        // "MD5" is one of the digests every Java platform must provide.
        try { md = MessageDigest.getInstance("MD5"); }
        catch (NoSuchAlgorithmException e) { e.printStackTrace(); }
        // getBytes uses the platform default charset, so the same string must be hashed on a
        // platform with the same default to get the same hex.
        md.update(str.getBytes());
        byte[] byteHash = md.digest();
        String strHash = "";
        String s;
        int n;
        for (byte b : byteHash) {
            n = b;
            // Bytes are signed; adding 256 maps -128..-1 to 128..255, e.g. -1 becomes 255 and
            // prints "ff".
            if (n < 0) n += 256;
            s = Integer.toHexString(n);
            // Pads one-digit values so each byte takes two characters: 10 gives "a", stored as
            // "0a". The result is always 32 lowercase hex characters.
            if (s.length() == 1) s = "0" + s;
            strHash += s;
        }
        return strHash;
    }

    // -------------------------------------------------------------------------------
    // HTML Text操作
    // -------------------------------------------------------------------------------

    /**
     * テキストコンテンツ内に含まれるHTMLタグを表示用テキストに変換する。
     * @param str 変換を行う文字列
     * @return 変換後の文字列
     */
    public static String getUnHtmlText(String str) {
        // Entities are unescaped first, so escaped markup like "&lt;b&gt;" becomes "<b>" and is
        // then stripped too. Next "<br>" becomes a newline, then tags made only of lowercase
        // letters, digits, slash, whitespace, =, #, quote, -, : or ; are removed. Tags holding
        // other characters such as "." stay in the text.
        return StringEscapeUtils.unescapeHtml4(str).replace("<br>", "\n").replaceAll("<[a-z0-9/\\s=#\"\\-:;]+?>","");
    }

    /**
     * html.fromHtmlのAPI対応
     * @param strHtml HTML文字列
     * @return Html.fromHtml
     */
    public static Spanned fromHtml(String strHtml) {
        // The flag overload exists only from API 24 (N); older releases use the one-argument form,
        // which has the same legacy behavior.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Html.fromHtml(strHtml, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(strHtml);
    }

    /**
     * html.fromHtmlのAPI対応
     * @param strHtml HTML文字列
     * @return Html.fromHtml
     */
    public static Spanned fromHtml(String strHtml, Html.ImageGetter imageGetter) {
        // Same version split as the one-argument overload; the tag handler is null in both
        // branches, and images are resolved by the given ImageGetter.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Html.fromHtml(strHtml, Html.FROM_HTML_MODE_LEGACY, imageGetter, null) : Html.fromHtml(strHtml, imageGetter, null);
    }

    // -------------------------------------------------------------------------------
    // その他汎用処理
    // -------------------------------------------------------------------------------

    /**
     * WIFIに接続しているか調べる。
     * @param context コンテキスト
     * @return WIFI接続の場合:true, それ以外:false
     */
    public static boolean isWifiConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which the null check
        // turns into false.
        NetworkInfo nInfo = cm.getActiveNetworkInfo();
        // True for any connected network whose type name is neither "MOBILE" nor "mobile", so any
        // other connected type also counts here.
        return (nInfo != null && nInfo.isConnected() && !nInfo.getTypeName().equals("MOBILE") && !nInfo.getTypeName().equals("mobile"));
    }

    /**
     * 携帯電話キャリアが使用しているドメインか否かを調べる。
     * @param strHost ドメイン
     * @return キャリアドメインの場合:true, それ以外:false
     */
    public static boolean isMobileProvider(String strHost) {
        // Plain case-sensitive substring tests: any host containing one of these words anywhere
        // returns true.
        return (
                strHost.indexOf("panda") != -1
                        || strHost.indexOf("spmode") != -1  // spモード
                        || strHost.indexOf("mobile") != -1  // mobile
                        || strHost.indexOf("au-net") != -1  // au
                        || strHost.indexOf("mineo") != -1   // mineo
                        || strHost.indexOf("mopera") != -1  // mopera
                        || strHost.indexOf("mvno") != -1    // MVNO
                        || strHost.indexOf("nuro") != -1    // nuro
        );
    }

    /**
     * ImageViewにURLの画像を表示する。
     * @param context コンテキスト
     * @param strImageUrl 画像のURL
     * @param imbTarget 対象のImageView
     */
    public static void setImageLoader(Context context, String strImageUrl, ImageView imbTarget) {
        // Picasso loads asynchronously into the view; calling into again on the same ImageView
        // replaces its earlier request.
        Picasso
                .with(context)
                .load(strImageUrl)
                .into(imbTarget);
    }

    /**
     * ImageViewにリソースの画像を表示する。
     * @param context コンテキスト
     * @param intRscId リソースID
     * @param imbTarget 対象のImageView
     */
    public static void setImageLoader(Context context, int intRscId, ImageView imbTarget) {
        // Same asynchronous load as the URL variant, with a drawable resource id as the source.
        Picasso
                .with(context)
                .load(intRscId)
                .into(imbTarget);
    }

    /**
     * 画像キャッシュまでの絶対パスを取得する。
     * キャッシュが無い場合は画像のURLを返す。
     * @param context コンテキスト
     * @param strImageUrl 画像のURL
     * @return キャッシュファイル絶対パス
     */
    public static String getImageCachePath(Context context, String strImageUrl) {
        String strImageCachePath = strImageUrl;
        // The cache file name is the MD5 of the full URL plus ".1" inside picasso-cache under the
        // app cache dir. This must match getPicassoCachePath character for character.
        String strPicassoCachePath = context.getCacheDir().toString() + "/picasso-cache/" + getMd5Hash(strImageCachePath) + ".1";
        if((new File(strPicassoCachePath)).isFile()) strImageCachePath = "file://" + strPicassoCachePath;
        return strImageCachePath;
    }

    /**
     * 画像ローカルキャッシュまでの絶対パスを取得する。
     * @param context コンテキスト
     * @param strImageUrl 画像のURL
     * @return キャッシュファイル絶対パス
     */
    public static String getPicassoCachePath(Context context, String strImageUrl) {
        // Builds the same path as getImageCachePath but returns it whether or not the file exists,
        // as a plain path with no scheme.
        return (context.getCacheDir().toString() + "/picasso-cache/" + getMd5Hash(strImageUrl) + ".1");
    }

    /**
     * ツールバー上部の空きを取得する。
     * @param context コンテキスト
     * @return 上部の空きマージン
     */
    public static int getToolbarTopMargin(Context context) {
        // The diagonal is truncated before the comparison, so 5.9 inches becomes 5 and gives 8,
        // while 6.0 and larger give 12.
        int intSize = ((int)U.getDisplayInch(context) > 5) ? 12 : 8;
        return intSize;
    }

    /**
     * カスタムフォントのTypefaceを取得する。
     * @param context コンテキスト
     * @return Typeface::保存しているカスタムフォント, null::指定フォントなし
     */
    public static Typeface getCustomFontTypeface(Context context) {
        Typeface typeFace = null;
        // The font is read only from font.ttf in the app's internal files dir.
        String strSaveFontPath = context.getFilesDir().getPath() + "/" + "font.ttf";
        File fileSaveFont = new File(strSaveFontPath);
        if(fileSaveFont.exists()) {
            // If the file exists but cannot be read as a font, the RuntimeException is caught and
            // null is returned, just as when no file is present.
            try{ typeFace = Typeface.createFromFile(fileSaveFont); }
            catch(RuntimeException e){/* フォントファイルを読み込めない場合はnullを返す */}
        }
        return typeFace;
    }

    // -------------------------------------------------------------------------------
    // ストレージアクセス関連処理
    // -------------------------------------------------------------------------------

    /**
     * ストレージ書き込み権限があるかチェックする。
     * @return 権限状態
     */
    public static boolean hasStoragePermission(Activity activity) {
        // Below API 23 permissions are granted at install, so the result is true. The ||
        // short-circuits, so checkSelfPermission is only called on API 23 and later.
        return (23 > Build.VERSION.SDK_INT || activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * ストレージ書き込み権限を持っていない旨のダイアログを表示する。
     */
    public static void createStoragePermissionDialog(Activity activity) {
        // Shown through the Activity's framework FragmentManager, tagged with the class's simple
        // name.
        StoragePermissionDialogFragment storagePermissionDialogFragment = new StoragePermissionDialogFragment();
        storagePermissionDialogFragment.show(
                activity.getFragmentManager(),
                StoragePermissionDialogFragment.class.getSimpleName()
        );
    }

    /**
     * 保存先に指定されたディレクトリURIへ書き込みできるか調べる。
     * @param activity 呼び出し元activity
     * @return 書き込み可能:true, それ以外:false
     */
    public static boolean hasDownloadDirUri(Activity activity) {
        boolean bolHasDirUri = false;
        // Reads the "commonDownLoadDirUri" key from the private "preferences" file; an absent key
        // gives "", which means false.
        SharedPreferences prefs = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String strSaveDirUri = prefs.getString("commonDownLoadDirUri", "");
        if (strSaveDirUri.length() != 0) {
            Uri uriSaveDir = Uri.parse(strSaveDirUri);
            // The stored string is read as a tree URI; the result depends only on canWrite for
            // that tree, so a stored URI whose access is gone yields false.
            DocumentFile fileSaveDir = DocumentFile.fromTreeUri(activity, uriSaveDir);
            if (fileSaveDir.canWrite()) bolHasDirUri = true;
        }
        return bolHasDirUri;
    }

    /**
     * 端末のDownloadフォルダのパスを取得する。
     * @return Downloadフォルダのパス
     */
    public static String getDownloadDirPath() {
        // Shared public Downloads directory on external storage; the cloud-copy methods write
        // their temporary copies here.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
    }

    public static String getUri2Path(Context context, Uri uri) {
        // Starts from the document that the tree URI points to.
        DocumentFile documentFile = DocumentFile.fromTreeUri(context, uri);
        String strPath = "";
        while (true) {
            // Each pass puts "/" plus the current name in front, so names come out root-first; the
            // loop ends when getParentFile returns null.
            strPath = "/" + documentFile.getName() + strPath;
            documentFile = documentFile.getParentFile();
            if (documentFile == null) break;
        }
        return strPath;
    }

    /**
     * URIから絶対パスの取得処理Dropbox用
     * @param context コンテキスト
     * @param uri 指定ファイルURI
     * @return 指定ファイルの絶対パス
     */
    public static String getFilePathByDropbox(Context context, Uri uri) {
        String strFilePath = "";
        String strFileName = "";
        // The display name comes from the first row of the provider's query; with no row,
        // strFileName stays "" and so does the extension.
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        if (c.moveToFirst()) {
            strFileName = c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        }
        c.close();
        try {
            String strExt = getExtByFileName(strFileName);
            // Extensions longer than four characters become "tmp": "notes.markdown" gives "tmp",
            // while "photo.jpeg" keeps "jpeg". An empty extension leaves a file name ending in
            // ".".
            if (4 < strExt.length()) strExt = "tmp";
            // The name is the current millis times 1000 in the Downloads dir, so two calls within
            // the same millisecond produce the same path.
            String strTempFilePath = getDownloadDirPath() + "/" + System.currentTimeMillis() * 1000 + "." + strExt;
            File fileOutput = new File(strTempFilePath);
            // If the path already exists no copy is made, but that path is still returned.
            if (!fileOutput.exists()) {
                InputStream is = context.getContentResolver().openInputStream(uri);
                FileOutputStream fos = new FileOutputStream(fileOutput);
                // Copies in 1 KB chunks until read returns -1, flushing after each write.
                byte b[] = new byte[1024];
                while (true) {
                    int intDataLength = is.read(b);
                    if (intDataLength == -1) break;
                    fos.write(b, 0, intDataLength);
                    fos.flush();
                }
                fos.close();
                is.close();
            }
            // Set only after the copy block finishes, so a FileNotFoundException or IOException
            // leaves the returned path as "".
            strFilePath = strTempFilePath;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        return strFilePath;
    }

    /**
     * URIから絶対パスの取得処理GoogleDrive用
     * @param context コンテキスト
     * @param uri 指定ファイルURI
     * @return 指定ファイルの絶対パス
     */
    public static String getFilePathByGoogleDrive(Context context, Uri uri) {
        String strFilePath = "";
        String strFileName = "";
        // Same steps as the Dropbox variant: read the display name, choose an extension, copy the
        // stream into a timestamped file in Downloads, and return that path, or "" if any I/O step
        // throws.
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        if (c.moveToFirst()) {
            strFileName = c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        }
        c.close();
        try {
            String strExt = getExtByFileName(strFileName);
            // Same four-character extension limit as the Dropbox variant, with "tmp" as the
            // replacement.
            if (4 < strExt.length()) strExt = "tmp";
            String strTempFilePath = getDownloadDirPath() + "/" + System.currentTimeMillis() * 1000 + "." + strExt;
            File fileOutput = new File(strTempFilePath);
            if (!fileOutput.exists()) {
                InputStream is = context.getContentResolver().openInputStream(uri);
                FileOutputStream fos = new FileOutputStream(fileOutput);
                byte b[] = new byte[1024];
                while (true) {
                    int intDataLength = is.read(b);
                    if (intDataLength == -1) break;
                    fos.write(b, 0, intDataLength);
                    fos.flush();
                }
                fos.close();
                is.close();
            }
            // Assigned only after the copy block succeeds; the empty catches below leave "" on
            // failure.
            strFilePath = strTempFilePath;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        return strFilePath;
    }

    /**
     * URIから絶対パスの取得処理Gallery用
     * @param context コンテキスト
     * @param uri 指定ファイルURI(外部ストレージタイプ)
     * @return 指定ファイルの絶対パス
     */
    public static String getFilePathByGallery(Context context, Uri uri) {
        String strFilePath = "";
        String strId = DocumentsContract.getDocumentId(uri);
        // The document id has the form "type:number", e.g. "image:42" gives "42"; an id without
        // ":" makes [1] throw ArrayIndexOutOfBoundsException.
        String strNo = strId.split(":")[1];
        // Looks up the _id in the external video table first and reads the DATA column.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{ MediaStore.Video.Media.DATA },
                "_id = ?",
                new String[]{ strNo },
                null
        );
        if (cursor.moveToFirst()) {
            strFilePath = cursor.getString(0);
        }
        cursor.close();
        // Then looks it up in the image table; if both tables have a row, the image path
        // overwrites the video path, and if neither does the result is "".
        cursor =  context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{ MediaStore.Images.Media.DATA },
                "_id = ?",
                new String[]{ strNo },
                null
        );
        if (cursor.moveToFirst()) {
            strFilePath = cursor.getString(0);
        }
        cursor.close();
        return strFilePath;
    }

    /**
     * URIから絶対パスの取得処理Download対応
     * @param context コンテキスト
     * @param uri 指定ファイルURI
     * @return 指定ファイルの絶対パス
     */
    public static String getFilePathByDownload(Context context, Uri uri) {
        String strFilePath = "";
        String strDocumentId = DocumentsContract.getDocumentId(uri);
        // "raw:" ids carry a file path directly, e.g. "raw:/storage/emulated/0/Download/a.png"
        // gives "/storage/emulated/0/Download/a.png".
        if (strDocumentId.contains("raw:")) {
            strFilePath = strDocumentId.replace("raw:", "");
        } else {
            // Other ids must be numeric; Long.valueOf runs before the try, so a non-numeric id
            // throws NumberFormatException to the caller.
            Uri uriFile = ContentUris.withAppendedId(
                    Uri.parse("content://downloads/public_downloads"),
                    Long.valueOf(strDocumentId)
            );
            // If the provider rejects the URI with IllegalArgumentException, it is caught and ""
            // is returned.
            try {
                Cursor cursor = context.getContentResolver().query(
                        uriFile,
                        new String[]{
                                MediaStore.Files.FileColumns.DATA,
                                MediaStore.Files.FileColumns._ID
                        },
                        null,
                        null,
                        null
                );
                if (cursor.moveToFirst()) {
                    strFilePath = cursor.getString(0);
                }
                cursor.close();
            } catch (IllegalArgumentException e) {
            }
        }
        return strFilePath;
    }

    /**
     * URIから絶対パスの取得処理Filer用
     * @param uri 指定ファイルURI(external)
     * @return 指定ファイルの絶対パス
     */
    public static String getFilePathByFiler(Uri uri) {
        // Logging is forced on with true, so the URI and parsed parts always reach logcat under
        // TAG.
        U.log("", uri.toString(), true);
        String strFilePath = "";
        String strDocumentId = DocumentsContract.getDocumentId(uri);
        // Expects "type:relative/path", e.g. "primary:Pictures/a.png" gives type "primary" and
        // "Pictures/a.png". A path that itself holds ":" is cut at the second colon, and an id
        // with no ":" makes split[1] throw.
        String[] split = strDocumentId.split(":");
        String strType = split[0];
        String strFileName = split[1];
        U.log("", "strDocumentId = " + strDocumentId, true);
        U.log("", "strType = " + strType, true);
        U.log("", "strFileName = " + strFileName, true);
        // Only the "primary" volume (any case) resolves, giving the external storage root plus
        // "/Pictures/a.png"; any other type returns "".
        if ("primary".equalsIgnoreCase(strType)) {
            strFilePath = Environment.getExternalStorageDirectory() + "/" + strFileName;
        }
        return strFilePath;
    }

    /**
     * URIから絶対パスの取得処理ContentScheme用
     * @param context コンテキスト
     * @param uri 指定ファイルURI(/raw:/storage/emulated/0/Download/aaa.png)(/downolad/all_downloads/1)
     * @return 指定ファイルの絶対パス
     */
    public static String getFilePathByContentScheme(Context context, Uri uri) {
        String strFilePath = "";
        try{
            // Queries the URI directly for the DATA column; the _ID column is requested but not
            // read.
            Cursor c = context.getContentResolver().query(
                    uri, new String[] { MediaStore.Files.FileColumns.DATA,
                            MediaStore.Files.FileColumns._ID
                    },
                    null,
                    null,
                    null
            );
            if (c.moveToFirst()) {
                strFilePath = c.getString(0);
            }
            c.close();
        }catch(RuntimeException e){}
        return strFilePath;
    }

    // -------------------------------------------------------------------------------
    // インテント生成処理
    // -------------------------------------------------------------------------------

    /**
     * ファイルを表示するインテントを発行する。
     * @param filePath Fileファイルパス
     * @param activity 呼び出し元activity
     */
    public static void createFileViewIntent(String filePath, Activity activity) {
        String strMimeType = "image/*";
        if (filePath.indexOf("jpg") != -1)  strMimeType = "image/jpeg";
        if (filePath.indexOf("gif") != -1)  strMimeType = "image/gif";
        if (filePath.indexOf("png") != -1)  strMimeType = "image/png";
        if (filePath.indexOf("webp") != -1) strMimeType = "image/webp";
        if (filePath.indexOf("webm") != -1) strMimeType = "video/webm";
        if (filePath.indexOf("mp4") != -1)  strMimeType = "video/mp4";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Uri uri = Uri.parse("file://" + filePath);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setDataAndType(uri, strMimeType);
            activity.startActivity(intent);
        } else {
            File fileTarget = new File(filePath);
            // The authority is the package name plus ".provider"; it must match a provider
            // declared in the manifest whose paths cover filePath, or getUriForFile throws
            // IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(
                    activity,
                    activity.getApplicationContext().getPackageName() + ".provider",
                    fileTarget
            );
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, strMimeType);
            // Gives the receiving app read access to the content URI for the duration of the
            // launched activity.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        }
    }

    /**
     * Takes a ready URI and picks the MIME type from the separate file name, with the same
     * override order as the path variant; the URI is passed unchanged, and read access is granted
     * to it.
     */
    public static void createFileViewIntent(Uri uriFile, String strFileName, Activity activity) {
        String strMimeType = "image/*";
        if (strFileName.indexOf("jpg") != -1)  strMimeType = "image/jpeg";
        if (strFileName.indexOf("gif") != -1)  strMimeType = "image/gif";
        if (strFileName.indexOf("png") != -1)  strMimeType = "image/png";
        if (strFileName.indexOf("webp") != -1) strMimeType = "image/webp";
        if (strFileName.indexOf("webm") != -1) strMimeType = "video/webm";
        if (strFileName.indexOf("mp4") != -1)  strMimeType = "video/mp4";
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(uriFile, strMimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    public static void createFileSendIntent(String filePath, Activity activity) {
        String strMimeType = "image/*";
        if (filePath.indexOf("jpg") != -1)  strMimeType = "image/jpeg";
        if (filePath.indexOf("gif") != -1)  strMimeType = "image/gif";
        if (filePath.indexOf("png") != -1)  strMimeType = "image/png";
        if (filePath.indexOf("webp") != -1) strMimeType = "image/webp";
        if (filePath.indexOf("webm") != -1) strMimeType = "video/webm";
        if (filePath.indexOf("mp4") != -1)  strMimeType = "video/mp4";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Uri uri = Uri.parse("file://" + filePath);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType(strMimeType);
            activity.startActivity(intent);
        } else {
            File fileTarget = new File(filePath);
            Uri uri = FileProvider.getUriForFile(
                    activity,
                    activity.getApplicationContext().getPackageName() + ".provider",
                    fileTarget
            );
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType(strMimeType);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        }
    }

    // -------------------------------------------------------------------------------
    // テーマ関連処理
    // -------------------------------------------------------------------------------

    /**
     * テーマキーに対応したテーマのリソースIDを取得する。
     * @param strThemeKey テーマキー
     * @return テーマのリソースID
     */
    public static int getThemeRscIdByThemeKey(String strThemeKey) {
        // Starts from the default theme, and each check compares the whole key. A key that matches
        // none, such as "" or "green", keeps the default; a null key throws NullPointerException
        // at equals.
        int intRscId = R.style.DefaultTheme;
        if (strThemeKey.equals("mono" )) intRscId = R.style.MonoTheme;
        if (strThemeKey.equals("futaba" )) intRscId = R.style.FutabaTheme;
        if (strThemeKey.equals("blue" )) intRscId = R.style.BlueTheme;
        if (strThemeKey.equals("pink" )) intRscId = R.style.PinkTheme;
        if (strThemeKey.equals("black" )) intRscId = R.style.BlackTheme;
        return intRscId;
    }

    /**
     * テーマキーに対応したテーマのテキストカラーを取得する。
     * @param strThemeKey テーマキー
     * @return テーマのテキストカラー
     */
    public static int getTextColorPrimaryByThemeKey(String strThemeKey) {
        // Same key rules as the theme lookup; "mono", "blue" and "pink" assign the same value as
        // the default, so only "futaba" and "black" change the result.
        int intColor = 0xFF4C4C4C;
        if (strThemeKey.equals("mono" )) intColor = 0xFF4C4C4C;
        if (strThemeKey.equals("futaba" )) intColor = 0xFF553D3D;
        if (strThemeKey.equals("blue" )) intColor = 0xFF4C4C4C;
        if (strThemeKey.equals("pink" )) intColor = 0xFF4C4C4C;
        if (strThemeKey.equals("black" )) intColor = 0xFFDDDDDD;
        return intColor;
    }

    /**
     * テーマキーに対応したテーマのセカンダリテキストカラーを取得する。
     * @param strThemeKey テーマキー
     * @return テーマのセカンダリテキストカラー
     */
    public static int getTextColorSecondaryByThemeKey(String strThemeKey) {
        // Only "futaba" and "black" differ from the default gray; unknown keys get the default.
        int intColor = 0xFF757575;
        if (strThemeKey.equals("mono" )) intColor = 0xFF757575;
        if (strThemeKey.equals("futaba" )) intColor = 0xFF800000;
        if (strThemeKey.equals("blue" )) intColor = 0xFF757575;
        if (strThemeKey.equals("pink" )) intColor = 0xFF757575;
        if (strThemeKey.equals("black" )) intColor = 0xFFAAAAAA;
        return intColor;
    }

    /**
     * テーマキーに対応したテーマの鍵アイコンカラーを取得する。
     * @param strThemeKey テーマキー
     * @return テーマのテキストカラー
     */
    public static int getTextColorPrivacyByThemeKey(String strThemeKey) {
        // The light default applies to every key except "black", which gets the darker 0xFF555555.
        int intColor = 0xFFDDDDDD;
        if (strThemeKey.equals("mono" )) intColor = 0xFFDDDDDD;
        if (strThemeKey.equals("futaba" )) intColor = 0xFFDDDDDD;
        if (strThemeKey.equals("blue" )) intColor = 0xFFDDDDDD;
        if (strThemeKey.equals("pink" )) intColor = 0xFFDDDDDD;
        if (strThemeKey.equals("black" )) intColor = 0xFF555555;
        return intColor;
    }

    /**
     * テーマキーに対応したテーマの特殊なテキストカラーを取得する。
     * @param strThemeKey テーマキー
     * @return テーマのテキストカラー
     */
    public static String getTextColorPrivacyActionBarByThemeKey(String strThemeKey) {
        // Returns a "#RRGGBB" string rather than an int, so callers must parse it or place it in
        // markup; unknown keys get "#007166".
        String strColor = "#007166";
        if (strThemeKey.equals("mono" )) strColor = "#333333";
        if (strThemeKey.equals("futaba" )) strColor = "#500000";
        if (strThemeKey.equals("blue" )) strColor = "#0288d1";
        if (strThemeKey.equals("pink" )) strColor = "#c81955";
        if (strThemeKey.equals("black" )) strColor = "#333333";
        return strColor;
    }

    /**
     * テーマキーに対応したテーマの背景カラーを取得する。
     * @param strThemeKey テーマキー
     * @return テーマの背景カラー
     */
    public static int getBackgroundColorByThemeKey(String strThemeKey) {
        // Opaque ARGB background per key; "black" gives pure black and unknown keys get light
        // gray.
        int intColor = 0xFFE6E6E6;
        if (strThemeKey.equals("mono" )) intColor = 0xFFE6E6E6;
        if (strThemeKey.equals("futaba" )) intColor = 0xFFFFFFEE;
        if (strThemeKey.equals("blue" )) intColor = 0xFFFBFBFB;
        if (strThemeKey.equals("pink" )) intColor = 0xFFFAFAFA;
        if (strThemeKey.equals("black" )) intColor = 0xFF000000;
        return intColor;
    }

    /**
     * テーマキーに対応したテーマのハイライト背景カラーを取得する。
     * @param strThemeKey テーマキー
     * @return テーマの背景カラー
     */
    public static int getBackgroundColorHighlightByThemeKey(String strThemeKey) {
        // Highlight background per key; unknown keys get the default light tint 0xFFE0F2F1.
        int intColor = 0xFFE0F2F1;
        if (strThemeKey.equals("mono" )) intColor = 0xFFDDDDDD;
        if (strThemeKey.equals("futaba" )) intColor = 0xFFEEC0A3;
        if (strThemeKey.equals("blue" )) intColor = 0xFFD4E7F0;
        if (strThemeKey.equals("pink" )) intColor = 0xFFF2E0E9;
        if (strThemeKey.equals("black" )) intColor = 0xFF444444;
        return intColor;
    }

    /**
     * テーマキーに対応したテーマのツールバー背景カラーを取得する。
     * @param strThemeKey テーマキー
     * @return テーマの背景カラー
     */
    public static int getBackgroundColorToolbarByThemeKey(String strThemeKey) {
        // Toolbar color per key; the same five values are returned by
        // getNavigationBarColorByThemeKey.
        int intColor = 0xFF009688;
        if (strThemeKey.equals("mono" )) intColor = 0xFF222222;
        if (strThemeKey.equals("futaba" )) intColor = 0xFF542D24;
        if (strThemeKey.equals("blue" )) intColor = 0xFF03A9F4;
        if (strThemeKey.equals("pink" )) intColor = 0xFFE91E63;
        if (strThemeKey.equals("black" )) intColor = 0xFF000000;
        return intColor;
    }

    /**
     * テーマキーに対応したテーマのステータスバーカラーを取得する。
     * @param strThemeKey テーマキー
     * @return テーマの背景カラー
     */
    public static int getStatusBarColorByThemeKey(String strThemeKey) {
        // Status bar color per key; unknown keys get 0xFF00867B.
        int intColor = 0xFF00867B;
        if (strThemeKey.equals("mono" )) intColor = 0xFF111111;
        if (strThemeKey.equals("futaba" )) intColor = 0xFF42241C;
        if (strThemeKey.equals("blue" )) intColor = 0xFF0288D1;
        if (strThemeKey.equals("pink" )) intColor = 0xFFD81B60;
        if (strThemeKey.equals("black" )) intColor = 0xFF000000;
        return intColor;
    }

    /**
     * テーマキーに対応したテーマのナビゲーションバーカラーを取得する。
     * @param strThemeKey テーマキー
     * @return テーマの背景カラー
     */
    public static int getNavigationBarColorByThemeKey(String strThemeKey) {
        // Identical mapping to getBackgroundColorToolbarByThemeKey for every key, so the
        // navigation bar matches the toolbar.
        int intColor = 0xFF009688;
        if (strThemeKey.equals("mono" )) intColor = 0xFF222222;
        if (strThemeKey.equals("futaba" )) intColor = 0xFF542D24;
        if (strThemeKey.equals("blue" )) intColor = 0xFF03A9F4;
        if (strThemeKey.equals("pink" )) intColor = 0xFFE91E63;
        if (strThemeKey.equals("black" )) intColor = 0xFF000000;
        return intColor;
    }

    /**
     * テーマキーに対応したテーマの背景カラーのリソースIDを取得する。
     * @param strThemeKey テーマキー
     * @return テーマのリソースID
     */
    public static int getBackgroundColorRscIdByThemeKey(String strThemeKey) {
        // Returns a color resource id rather than an ARGB value; callers must resolve it through
        // Resources.
        int intRscId = R.color.DefaultColorBackground;
        if (strThemeKey.equals("mono" )) intRscId = R.color.MonoColorBackground;
        if (strThemeKey.equals("futaba" )) intRscId = R.color.FutabaColorBackground;
        if (strThemeKey.equals("blue" )) intRscId = R.color.BlueColorBackground;
        if (strThemeKey.equals("pink" )) intRscId = R.color.PinkColorBackground;
        if (strThemeKey.equals("black" )) intRscId = R.color.BlackColorBackground;
        return intRscId;
    }

    /**
     * テーマキーに対応したテーマのスレッド本文背景のドロワブルリソースIDを取得する。
     * @param strThemeKey テーマキー
     * @return テーマのリソースID
     */
    public static int getBackgroundThreadContextRscIdByThemeKey(String strThemeKey) {
        // Drawable resource id for the thread body background; each key has its own resource, and
        // unknown keys get the default one.
        int intRscId = R.drawable.bg_thread_context_default;
        if (strThemeKey.equals("mono" )) intRscId = R.drawable.bg_thread_context_mono;
        if (strThemeKey.equals("futaba" )) intRscId = R.drawable.bg_thread_context_futaba;
        if (strThemeKey.equals("blue" )) intRscId = R.drawable.bg_thread_context_blue;
        if (strThemeKey.equals("pink" )) intRscId = R.drawable.bg_thread_context_pink;
        if (strThemeKey.equals("black" )) intRscId = R.drawable.bg_thread_context_black;
        return intRscId;
    }

    /**
     * テーマキーに対応したテーマのView用ドロワブルリソースIDを取得する。
     * @param strThemeKey テーマキー
     * @return テーマのドロワブルリソースID
     */
    public static int getBackgroundSelectorByThemeKey(String strThemeKey) {
        // Drawable id of the view selector for the theme; unknown keys get the default selector.
        int intRscId = R.drawable.bg_view_selector_default;
        if (strThemeKey.equals("mono" )) intRscId = R.drawable.bg_view_selector_mono;
        if (strThemeKey.equals("futaba" )) intRscId = R.drawable.bg_view_selector_futaba;
        if (strThemeKey.equals("blue" )) intRscId = R.drawable.bg_view_selector_blue;
        if (strThemeKey.equals("pink" )) intRscId = R.drawable.bg_view_selector_pink;
        if (strThemeKey.equals("black" )) intRscId = R.drawable.bg_view_selector_black;
        return intRscId;
    }

    /**
     * テーマキーに対応したカタログの背景カラーを取得する。
     * @param strThemeKey テーマキー
     * @return テーマの背景カラー
     */
    public static int getBackgroundColorCatalogDefaultByThemeKey(String strThemeKey) {
        // White for every key except "black", which gives pure black.
        int intColor = 0xFFFFFFFF;
        if (strThemeKey.equals("mono" )) intColor = 0xFFFFFFFF;
        if (strThemeKey.equals("futaba" )) intColor = 0xFFFFFFFF;
        if (strThemeKey.equals("blue" )) intColor = 0xFFFFFFFF;
        if (strThemeKey.equals("pink" )) intColor = 0xFFFFFFFF;
        if (strThemeKey.equals("black" )) intColor = 0xFF000000;
        return intColor;
    }

    /**
     * テーマキーに対応したカタログの背景カラーを取得する。
     * @param strThemeKey テーマキー
     * @return テーマの背景カラー
     */
    public static int getBackgroundColorCatalogResVisitByThemeKey(String strThemeKey) {
        // Only "black" changes the color; every other key, including unknown ones, gets
        // 0xFFEFB699.
        int intColor = 0xFFEFB699;
        if (strThemeKey.equals("black" )) intColor = 0xFF555555;
        return intColor;
    }

    /**
     * テーマキーに対応したカタログの背景カラーを取得する。
     * @param strThemeKey テーマキー
     * @return テーマの背景カラー
     */
    public static int getBackgroundColorCatalogExtractWordByThemeKey(String strThemeKey) {
        // Returns 0xFF009688 whatever key is passed.
        int intColor = 0xFF009688;
        return intColor;
    }

    /**
     * テーマキーに対応したテーマのポップアップ用Drawableリソースを取得する。
     * @param strThemeKey テーマキー
     * @return DrawableリソースID
     */
    public static int getBackgroundPopWindowRscIdByThemeKey(String strThemeKey) {
        // Drawable id of the popup window background per key; unknown keys get the default
        // drawable.
        int intRscId = R.drawable.bg_quote_window_default;
        if (strThemeKey.equals("mono" )) intRscId = R.drawable.bg_quote_window_mono;
        if (strThemeKey.equals("futaba" )) intRscId = R.drawable.bg_quote_window_futaba;
        if (strThemeKey.equals("blue" )) intRscId = R.drawable.bg_quote_window_blue;
        if (strThemeKey.equals("pink" )) intRscId = R.drawable.bg_quote_window_pink;
        if (strThemeKey.equals("black" )) intRscId = R.drawable.bg_quote_window_black;
        return intRscId;
    }

    /**
     * テーマキーに対応したテーマの板リストのアイコンリソースIDを取得する。
     * @param strThemeKey テーマキー
     * @return テーマのリソースID
     */
    public static int getBoardListIconRscIdByThemeKey(String strThemeKey) {
        // Icon resource id for the board list per key, with the default icon for unknown keys.
        int intRscId = R.drawable.board_listview_ico_default;
        if (strThemeKey.equals("mono" )) intRscId = R.drawable.board_listview_ico_mono;
        if (strThemeKey.equals("futaba" )) intRscId = R.drawable.board_listview_ico_futaba;
        if (strThemeKey.equals("blue" )) intRscId = R.drawable.board_listview_ico_blue;
        if (strThemeKey.equals("pink" )) intRscId = R.drawable.board_listview_ico_pink;
        if (strThemeKey.equals("black" )) intRscId = R.drawable.board_listview_ico_black;
        return intRscId;
    }

    /**
     * テーマキーと読み込み表示設定に対応したローディング画像のリソースIDを取得する。
     * @param strThemeKey テーマキー
     * @param context コンテキスト
     * @return テーマのリソースID
     */
    public static int getLoadingImageRscIdByThemeKey(String strThemeKey, Context context) {
        int intRscId;
        boolean bolIco = false;
        // Reads "designLoading" from the private "preferences" file; a missing key counts as
        // "default".
        SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String strDesignLoading = prefs.getString("designLoading", "default");
        if (strDesignLoading.equals("icon")) bolIco = true;
        // Only the exact value "icon" picks the icon drawables; any other value picks the progress
        // drawables. The theme checks below then choose the matching themed variant.
        intRscId = (bolIco) ? R.drawable.cmn_loading_ico_default : R.drawable.cmn_loading_prg_default;
        if (strThemeKey.equals("mono" )) intRscId = (bolIco) ? R.drawable.cmn_loading_ico_mono : R.drawable.cmn_loading_prg_mono;
        if (strThemeKey.equals("futaba" )) intRscId = (bolIco) ? R.drawable.cmn_loading_ico_futaba : R.drawable.cmn_loading_prg_futaba;
        if (strThemeKey.equals("blue" )) intRscId = (bolIco) ? R.drawable.cmn_loading_ico_blue : R.drawable.cmn_loading_prg_blue;
        if (strThemeKey.equals("pink" )) intRscId = (bolIco) ? R.drawable.cmn_loading_ico_pink : R.drawable.cmn_loading_prg_pink;
        if (strThemeKey.equals("black" )) intRscId = (bolIco) ? R.drawable.cmn_loading_ico_black : R.drawable.cmn_loading_prg_black;
        return intRscId;
    }

    /**
     * テーマキーに対応したテーマのローディングバー画像のリソースIDを取得する。
     * @param strThemeKey テーマキー
     * @param context コンテキスト
     * @return テーマのリソースID
     */
    public static int getProgressImageRscIdByThemeKey(String strThemeKey, Context context) {
        // Progress bar drawable id per key, with the same key rules as the other lookups; only the
        // theme key affects the result.
        int intRscId = R.drawable.cmn_loading_bar_default;
        if (strThemeKey.equals("mono" )) intRscId = R.drawable.cmn_loading_bar_mono;
        if (strThemeKey.equals("futaba" )) intRscId = R.drawable.cmn_loading_bar_futaba;
        if (strThemeKey.equals("blue" )) intRscId = R.drawable.cmn_loading_bar_blue;
        if (strThemeKey.equals("pink" )) intRscId = R.drawable.cmn_loading_bar_pink;
        if (strThemeKey.equals("black" )) intRscId = R.drawable.cmn_loading_bar_black;
        return intRscId;
    }

}
