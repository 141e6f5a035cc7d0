package ssl.hostname;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.Test;

public class HostnameMatcherTest {
    // Self-signed, subject alternative names DNS:*.example.test, DNS:example.test, IP:127.0.0.1.
    private static final String PEM = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBtzCCAVygAwIBAgIURyeDlwyrCVXm1ZJSQa7QAd1Z50EwCgYIKoZIzj0EAwIw\n"
            + "FzEVMBMGA1UEAwwMZXhhbXBsZS50ZXN0MCAXDTI2MTIxNjIwNDQyMFoYDzIxMjYx\n"
            + "MTIyMjA0NDIwWjAXMRUwEwYDVQQDDAxleGFtcGxlLnRlc3QwWTATBgcqhkjOPQIB\n"
            + "BggqhkjOPQMBBwNCAAShXcr6VfSdOphYfczbRR2u7CRkOXmHRvyDH009V/FV7q9C\n"
            + "iZLyxMkBDlZv2lfRuog+jCgBxDhgA6+5Kij6y7Dto4GDMIGAMB0GA1UdDgQWBBRP\n"
            + "0cax6wbsS4z+jXUoTA4uYB+sGDAfBgNVHSMEGDAWgBRP0cax6wbsS4z+jXUoTA4u\n"
            + "YB+sGDAPBgNVHRMBAf8EBTADAQH/MC0GA1UdEQQmMCSCDiouZXhhbXBsZS50ZXN0\n"
            + "ggxleGFtcGxlLnRlc3SHBH8AAAEwCgYIKoZIzj0EAwIDSQAwRgIhAKZn+m9XqP2A\n"
            + "IYOXKBeSpAM5/OQDT7RYW32WwC8QN0nhAiEAolNvfgZEzWpJW1iIS+cra/YrjtJX\n"
            + "o0fQU/zean560hA=\n"
            + "-----END CERTIFICATE-----\n";

    @Test
    public void matchesHostsAgainstTheCertificateNames() throws Exception {
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(PEM.getBytes(StandardCharsets.US_ASCII)));
        HostnameMatcher matcher = HostnameMatcher.INSTANCE;

        assertEquals(Arrays.asList("127.0.0.1", "*.example.test", "example.test"),
                HostnameMatcher.getSubjectNames(certificate));
        assertTrue(matcher.verifyHost("example.test", certificate));
        assertTrue(matcher.verifyHost("WWW.Example.Test", certificate));
        assertFalse(matcher.verifyHost("a.www.example.test", certificate));
        assertFalse(matcher.verifyHost("example.org", certificate));
        assertTrue(matcher.verifyHost("127.0.0.1", certificate));
        assertFalse(matcher.verifyHost("127.0.0.2", certificate));
    }
}
