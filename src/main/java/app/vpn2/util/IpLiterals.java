/*
 * Static checks that never throw. isIpv4 matches by regex alone, while ipv6OrNull screens
 * characters before InetAddress parses; null input gives false or null.
 */
package app.vpn2.util;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.regex.Pattern;

/** Checks for IP address literals in node addresses; no host name is ever looked up. */
public final class IpLiterals {

    private static final Pattern IPV4 = Pattern.compile("(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}");
    private static final Pattern IPV6_CHARS = Pattern.compile("[0-9A-Fa-f:.]+");

    private IpLiterals() {
    }

    /** Whether the text is an IPv4 literal such as 1.2.3.4. */
    public static boolean isIpv4(String text) {
        return text != null && IPV4.matcher(text).matches();
    }

    /** The text as an IPv6 literal (brackets dropped), or null when it is not one. */
    public static String ipv6OrNull(String text) {
        if (text == null) {
            return null;
        }
        String literal = text.trim();
        // A bracketed form such as [::1] loses its brackets; a lone bracket stays and then fails
        // the character check.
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
}
