package io.sentry.config;

import android.content.Context;

import app.vpn2.SkylineTunnel;

import com.torletra.vpn.ErrorReporter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** Small helpers shared by the app's Java and Kotlin files. */
public final class a_2 {

    private static final Pattern IPV4 = Pattern.compile("(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}");
    private static final Pattern IPV6_CHARS = Pattern.compile("[0-9A-Fa-f:.]+");

    /** A list holding just the given item. */
    public static List y(Object item) {
        return Collections.singletonList(item);
    }

    /** Reports an error once per tag in this process; later reports under the same tag are dropped. */
    public static void B(Context context, String tag, String code, String message, Map<String, String> extras) {
        if (SkylineTunnel.seenDiagnostics.add(tag)) {
            ErrorReporter.report(context, code, message, "error", extras);
        }
    }

    /** The throwable's stack trace as text. */
    public static String F(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** Whether the text is an IPv4 literal such as 1.2.3.4. */
    public static boolean x(String text) {
        return text != null && IPV4.matcher(text).matches();
    }

    /** The text as an IPv6 literal (brackets dropped), or null when it is not one. */
    public static String u(String text) {
        if (text == null) {
            return null;
        }
        String literal = text.trim();
        if (literal.startsWith("[") && literal.endsWith("]")) {
            literal = literal.substring(1, literal.length() - 1);
        }
        // Only hex digits, colons and dots get parsed, so no host name is ever looked up.
        if (!literal.contains(":") || !IPV6_CHARS.matcher(literal).matches()) {
            return null;
        }
        try {
            return InetAddress.getByName(literal) instanceof Inet6Address ? literal : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The Pigeon form of a Play Billing result. */
    public static v4.PlatformBillingResult n(r1.BillingResult billingResult) {
        return new v4.PlatformBillingResult(billingResult.responseCode, billingResult.debugMessage);
    }
}
