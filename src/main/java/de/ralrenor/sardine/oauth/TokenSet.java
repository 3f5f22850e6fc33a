/*
 * Groups a provider type, an authorization code and two tokens for one account, and turns them
 * into a single string and back. serialize writes "icaltokenset", the type's ordinal, then the
 * code, the authorization token and the refresh token, separated by ">|<". parse checks that shape
 * and rebuilds the set, with each token's own ">;<" form nested inside its slot.
 */
package de.ralrenor.sardine.oauth;

import android.text.TextUtils;

public class TokenSet {
    /**
     * Must be set before serialize, which reads its ordinal.
     */
    private TYPE type;
    private String code;
    private Token refreshToken;
    private Token authorizationToken;

    @Override
    public String toString() {
        return "TokenSet{" +
                "type=" + type +
                ", code='" + code + '\'' +
                ", refreshToken=" + refreshToken +
                ", authorizationToken=" + authorizationToken +
                '}';
    }

    public TYPE getType() {
        return type;
    }

    public void setType(TYPE type) {
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    // Reads the format written by serialize(); returns null if it does not match
    public static TokenSet parse(String value) {
        // The pattern allows only a single digit for the ordinal and needs all three separators.
        if (!TextUtils.isEmpty(value) && value.matches("icaltokenset[0-9]>\\|<.*?>\\|<.*?>\\|<.*?")) {
            try {
                TokenSet tokenset = new TokenSet();
                // Example: "icaltokenset0>|<abc>|<>|<" gives items "0", "abc", "", "", so type
                // GOOGLE, code abc and no tokens; -1 keeps the empty trailing slots.
                String[] items = value.substring("icaltokenset".length()).split(">\\|<", -1);

                tokenset.type = TYPE.values()[Integer.parseInt(items[0])];
                tokenset.code = items[1];
                if (!TextUtils.isEmpty(items[2])) {
                    tokenset.authorizationToken = new Token().deserialize(items[2]);
                }
                if (!TextUtils.isEmpty(items[3])) {
                    tokenset.refreshToken = new Token().deserialize(items[3]);
                }

                return tokenset;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public Token getAuthorizationToken() {
        return authorizationToken;
    }

    public void setAuthorizationToken(Token authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

    public Token getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(Token refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String serialize() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("icaltokenset")
                .append(type.ordinal())
                .append(">|<")
                .append(code == null ? "" : code)
                .append(">|<");
        // The authorization token goes before the refresh token, the order parse reads them in.
        if (authorizationToken != null)
            authorizationToken.appendTo(stringBuilder);
        else
            stringBuilder.append("");

        stringBuilder.append(">|<");
        if (refreshToken != null)
            refreshToken.appendTo(stringBuilder);
        else
            stringBuilder.append("");

        return stringBuilder.toString();
    }

    public enum TYPE {
        GOOGLE
    }
}
