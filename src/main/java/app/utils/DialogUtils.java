/*
 * Builds non-cancelable alert dialogs with an inflated custom title view, formats an HttpClient
 * cookie as header-style text, and sends debug reports tagged with the caller's location.
 * sendDebugReport turns alternating name and value arguments into a parameter map. It then hands
 * the map to a DebugReportTask on a new thread, so the caller never waits on the network.
 */
package app.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import net.dalrivik.gp.ps007c.R;

import org.apache.http.cookie.Cookie;

public final class DialogUtils {

    @SuppressWarnings("ThrowableInstanceNeverThown")
    public static void sendDebugReport(final String... strings) {
        // The fixed frame index picks the code that called sendDebugReport; that code's class,
        // method and line form the report key.
        final StackTraceElement element = Thread.currentThread().getStackTrace()[3];
        final String key = element.getClassName() + "#" + element.getMethodName() + ":" + element.getLineNumber();

        DebugLog.logInfo(key);

        final HashMap<String, String> params = new HashMap<String, String>();
        // Arguments are read as name, value pairs, and an odd trailing argument is ignored.
        // Example: ("file", "/a", "x") runs one pass and gives the map {file=/a}.
        for (int i = 0; i < (strings.length / 2); i++) {
            if (strings.length < (2 * i) + 1) break;

            final String param = strings[2 * i];
            final String value = strings[2 * i + 1];
            params.put(param, value);
        }

        // This entry is added last, so it replaces any caller pair also named "key".
        params.put("key", key);

        // Each call starts its own thread and returns at once.
        new Thread(new DebugReportTask(params)).start();
    }

    public static AlertDialog createTitledDialog(final Context context, final int title, final int msg, final int posBtn, final DialogInterface.OnClickListener posListener, final int negBtn, final DialogInterface.OnClickListener negListener) {
        // This takes string resource ids, and unlike buildDialog it always sets the custom title.
        final View customTitleView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_dialog_title, null);
        ((TextView) customTitleView.findViewById(R.id.dialog_title_text)).setText(title);
        final AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage(msg);
        alert.setPositiveButton(posBtn, posListener);

        // Without a negative listener no negative button is added, and negBtn is not used.
        if (negListener != null)
            alert.setNegativeButton(negBtn, negListener);

        alert.setCancelable(false);
        alert.setCustomTitle(customTitleView);

        return alert.create();
    }

    public static AlertDialog createDialog(final Context context, final String title, final String msg, final String posBtn, final DialogInterface.OnClickListener posListener) {
        return buildDialog(context, title, msg, posBtn, posListener, null, null);
    }

    public static AlertDialog createDialogWithNegative(final Context context, final String title, final String msg, final String posBtn, final DialogInterface.OnClickListener posListener, final String negBtn, final DialogInterface.OnClickListener negListener) {
        return buildDialog(context, title, msg, posBtn, posListener, negBtn, negListener);
    }

    /**
     * Shared by createDialog and createDialogWithNegative. The title view is inflated every time
     * but attached only when the title is non-empty; otherwise the dialog has no title.
     */
    public static AlertDialog buildDialog(final Context context, final String title, final String msg, final String posBtn, final DialogInterface.OnClickListener posListener, final String negBtn, final DialogInterface.OnClickListener negListener) {

        final View customTitleView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_dialog_title, null);
        ((TextView) customTitleView.findViewById(R.id.dialog_title_text)).setText(title);
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setMessage(msg);
        alertBuilder.setPositiveButton(posBtn, posListener);

        if (negListener != null)
            alertBuilder.setNegativeButton(negBtn, negListener);

        alertBuilder.setCancelable(false);

        if (title != null && title.length() != 0)
            alertBuilder.setCustomTitle(customTitleView);

        return alertBuilder.create();
    }

    /**
     * Example: a cookie named sid with value abc, path / and no expiry, not secure, gives
     * "sid=abc; path=/".
     */
    public static String formatCookie(final Cookie cookie) {
        final StringBuilder buf = new StringBuilder();

        buf.append(cookie.getName());
        buf.append("=");
        buf.append(cookie.getValue());

        // Expiry uses the cookie "expires" format, in GMT as labeled.
        final String patternGmt = "EEE',' dd-MMM-yyyy HH:mm:ss 'GMT'";
        // Locale.US keeps day and month names in English whatever the device locale is.
        final SimpleDateFormat dateFormatGmt = new SimpleDateFormat(patternGmt, Locale.US);
        dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));

        if (cookie.getExpiryDate() != null) {
            buf.append("; expires=");
            buf.append(dateFormatGmt.format(cookie.getExpiryDate()));
        }

        if (cookie.getPath() != null) {
            buf.append("; path=");
            buf.append(cookie.getPath());
        }

        if (cookie.isSecure())
            buf.append("; secure");

        return buf.toString();
    }
}
