package io.repro.android;

/**
 * Where the SDK's APIs live. The base address and the token are settings that the app gives with
 * setup() before any message is fetched.
 */
public final class Endpoints {

    public static final Urls urls = new Urls();

    /**
     * Empty until setup, when the URLs are just "/message" and "/forwarder".
     */
    private static String baseUrl = "";
    private static String token = "";

    private Endpoints() {
    }

    /**
     * Synchronized so values set on one thread are seen by readers on others.
     */
    public static synchronized void setup(String baseUrl, String token) {
        Endpoints.baseUrl = baseUrl;
        Endpoints.token = token;
    }

    public static synchronized String getToken() {
        return token;
    }

    private static synchronized String getBaseUrl() {
        return baseUrl;
    }

    public static final class Urls {
        private Urls() {
        }

        public String getMessageUrl() {
            // The base is used as given. A base that ends in "/" gives "//message".
            return getBaseUrl() + "/message";
        }

        public String getForwarderUrl() {
            return getBaseUrl() + "/forwarder";
        }
    }
}
