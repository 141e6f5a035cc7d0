/*
 * Checks that a TLS peer's leaf certificate covers the requested host. verify takes the first peer
 * certificate, and verifyHost picks the rule. IP literals are compared case-insensitively with
 * iPAddress subject alternative names, and other hosts are matched against dNSName entries that
 * may use a single-label leading wildcard. Only subject alternative names are read, and a parse
 * failure or missing extension yields no names and so no match.
 */
package ssl.hostname;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import okhttp3.internal.Util;

public final class HostnameMatcher implements HostnameVerifier {

    public static final HostnameMatcher INSTANCE = new HostnameMatcher();

    private HostnameMatcher() {
    }

    /**
     * Type 7 is the X.509 iPAddress name and type 2 is the dNSName; IP entries come first in the
     * combined list.
     */
    public static List<String> getSubjectNames(X509Certificate certificate) {
        List<String> ipAddresses = getSubjectAltNamesOfType(certificate, 7);
        List<String> dnsNames = getSubjectAltNamesOfType(certificate, 2);

        List<String> result = new ArrayList<String>(ipAddresses.size() + dnsNames.size());
        result.addAll(ipAddresses);
        result.addAll(dnsNames);

        return result;
    }

    /**
     * Each entry from getSubjectAlternativeNames is a list of an Integer type tag and a value.
     * Short entries, other types and null values are skipped.
     */
    private static List<String> getSubjectAltNamesOfType(X509Certificate certificate, int type) {
        List<String> names = new ArrayList<String>();
        try {
            Collection<?> subjectAltNames = certificate.getSubjectAlternativeNames();
            if (subjectAltNames == null) {
                return Collections.emptyList();
            }

            for (Iterator<?> it = subjectAltNames.iterator(); it.hasNext(); ) {
                List entry = (List) it.next();
                if (entry == null || entry.size() < 2) {
                    continue;
                }

                Integer altNameType = (Integer) entry.get(0);
                if (altNameType == null || altNameType.intValue() != type) {
                    continue;
                }

                String altNameValue = (String) entry.get(1);
                if (altNameValue != null) {
                    names.add(altNameValue);
                }
            }
            return names;
        } catch (CertificateParsingException e) {
            // An unparseable extension is treated as having no names.
            return Collections.emptyList();
        }
    }

    private boolean verifyDnsName(String host, X509Certificate certificate) {
        // Lowercased here because matchesHostPattern lowercases only the pattern.
        host = host.toLowerCase(Locale.US);

        List<String> altNames = getSubjectAltNamesOfType(certificate, 2);
        for (String altName : altNames) {
            if (matchesHostPattern(host, altName)) {
                return true;
            }
        }
        return false;
    }

    private boolean verifyIpAddress(String ipAddress, X509Certificate certificate) {
        List<String> subjectAltNames = getSubjectAltNamesOfType(certificate, 7);

        int namesSize = subjectAltNames.size();
        for (int n = 0; n < namesSize; n++) {
            String subjectAltName = subjectAltNames.get(n);
            if (ipAddress.equalsIgnoreCase(subjectAltName)) {
                return true;
            }
        }
        return false;
    }

    public boolean verifyHost(String host, X509Certificate certificate) {
        if (Util.verifyAsIpAddress(host)) {
            return verifyIpAddress(host, certificate);
        } else {

            return verifyDnsName(host, certificate);
        }
    }

    public boolean matchesHostPattern(String host, String pattern) {
        if (host == null
                || host.length() == 0
                || host.startsWith(".")
                || host.endsWith("..")
                || pattern == null
                || pattern.length() == 0
                || pattern.startsWith(".")
                || pattern.endsWith("..")) {
            return false;
        }

        // Appending a final dot makes absolute and relative forms compare equal, so host
        // example.com matches pattern example.com.
        if (!host.endsWith(".")) {
            host += '.';
        }
        if (!pattern.endsWith(".")) {
            pattern += '.';
        }

        pattern = pattern.toLowerCase(Locale.US);
        if (!pattern.contains("*")) {
            return host.equals(pattern);
        }

        // A wildcard is allowed only as the entire leftmost label, and only once.
        if (!pattern.startsWith("*.") || pattern.indexOf('*', 1) != -1) {
            return false;
        }

        // Shorter hosts cannot fill the wildcard label, so b.com. is rejected by *.b.com..
        if (host.length() < pattern.length()) {
            return false;
        }

        // A bare wildcard would otherwise match every single-label host.
        if ("*.".equals(pattern)) {
            return false;
        }

        String suffix = pattern.substring(1);
        if (!host.endsWith(suffix)) {
            return false;
        }

        // The wildcard covers exactly one label. For host a.b.com. and suffix .b.com., the suffix
        // starts at 1 and no dot precedes it, so the host matches. For x.a.b.com., there is a dot
        // before index 3, so it fails.
        int suffixStartIndexInHost = host.length() - suffix.length();
        return suffixStartIndexInHost <= 0
                || host.lastIndexOf('.', suffixStartIndexInHost - 1) == -1;
    }

    @Override
    public boolean verify(String host, SSLSession session) {
        // An SSLException, such as an unverified peer, gives false instead of propagating.
        try {
            Certificate[] certs = session.getPeerCertificates();
            X509Certificate x509 = (X509Certificate) certs[0];
            return verifyHost(host, x509);
        } catch (SSLException e) {
            return false;
        }
    }
}
