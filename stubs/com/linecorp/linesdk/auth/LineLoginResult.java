// Plain stand-in for LINE's login SDK (sign-in is a service these machines lack; not rebuilt):
// the answer of a login, with the user's id and access token.
package com.linecorp.linesdk.auth;

public class LineLoginResult {
    public enum ResponseCode { SUCCESS, CANCEL, NETWORK_ERROR, INTERNAL_ERROR }

    public static class LineProfile {
        private final String userId;

        LineProfile(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }
    }

    public static class LineCredential {
        private final LineAccessToken accessToken;

        LineCredential(LineAccessToken accessToken) {
            this.accessToken = accessToken;
        }

        public LineAccessToken getAccessToken() {
            return accessToken;
        }
    }

    public static class LineAccessToken {
        private final String accessToken;

        LineAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public String getAccessToken() {
            return accessToken;
        }
    }

    private final ResponseCode responseCode;
    private final LineProfile lineProfile;
    private final LineCredential lineCredential;

    /**
     * Profile and credential are built even for a failed login and hold null values; LINE's SDK
     * gives a null profile and credential when a login fails.
     */
    LineLoginResult(ResponseCode responseCode, String userId, String accessToken) {
        this.responseCode = responseCode;
        this.lineProfile = new LineProfile(userId);
        this.lineCredential = new LineCredential(new LineAccessToken(accessToken));
    }

    public ResponseCode getResponseCode() {
        return responseCode;
    }

    public LineProfile getLineProfile() {
        return lineProfile;
    }

    public LineCredential getLineCredential() {
        return lineCredential;
    }
}
