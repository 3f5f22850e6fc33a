/*
 * Holds one OAuth token, filled either from the token endpoint's response text by parseResponse
 * or, via deserialize, from the compact string that appendTo writes. Those two share the ">;<"
 * separator and the order access token, expiry, refresh token, type, so they must change together.
 */
package de.ralrenor.sardine.oauth;

import android.text.TextUtils;

public class Token {
    private String accessToken;
    /**
     * Absolute expiry in epoch milliseconds, not the lifetime in seconds that the server sends.
     */
    private long expiresIn;
    private String refreshToken;
    private String tokenType;
    private String error;

    // Line-based reading of the "key": value pairs in the token endpoint's response
    public Token parseResponse(String string) {
        // Assumes one key per line; lines without ": ", such as braces, are skipped, and so are
        // unknown keys.
        for (String line : string.split("\r\n|\n")) {
            line = line.trim();
            if (line.isEmpty()) continue;
            String[] parts = line.split(": ");

            if (parts.length >= 2) {
                String field = parts[0].substring(1, parts[0].length() - 1).trim();
                String value = parts[1].trim();
                if (value.endsWith(","))
                    value = value.substring(0, value.length() - 1);

                // Keys and string values drop their first and last characters, the quotes;
                // expires_in is a bare number.
                switch (field) {
                    case "access_token": {
                        accessToken = value.substring(1, value.length() - 1);
                        break;
                    }
                    case "refresh_token": {
                        refreshToken = value.substring(1, value.length() - 1);
                        break;
                    }
                    case "expires_in": {
                        long now = System.currentTimeMillis();
                        // Example: "expires_in": 3600 gives now plus 3,600,000 ms.
                        expiresIn = now + (Integer.parseInt(value) * 1000);
                        break;
                    }
                    case "token_type": {
                        tokenType = value.substring(1, value.length() - 1);
                        break;
                    }
                    case "error": {
                        error = value.substring(1, value.length() - 1);
                        break;
                    }
                }
            }
        }

        return this;
    }

    Token deserialize(String string) {
        if (!TextUtils.isEmpty(string)) {
            // The -1 limit keeps trailing empty fields, so an empty type still yields four parts;
            // fewer parts throw, which TokenSet.parse catches.
            String[] parsed = string.split(">;<", -1);
            accessToken = parsed[0];
            if (!TextUtils.isEmpty(parsed[1]))
                expiresIn = Long.parseLong(parsed[1]);

            refreshToken = parsed[2];
            tokenType = parsed[3];
        }
        return this;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void appendTo(StringBuilder stringBuilder) {
        // Nulls are written as empty strings, so they read back as "" rather than null; error is
        // not written.
        stringBuilder.append(accessToken == null ? "" : accessToken)
                .append(">;<").append(expiresIn)
                .append(">;<").append(refreshToken == null ? "" : refreshToken)
                .append(">;<").append(tokenType == null ? "" : tokenType);
    }

    @Override
    public String toString() {
        return "Token{" +
                "access_token='" + accessToken + '\'' +
                ", expires_in=" + expiresIn +
                ", refresh_token='" + refreshToken + '\'' +
                ", token_type='" + tokenType + '\'' +
                '}';
    }
}
