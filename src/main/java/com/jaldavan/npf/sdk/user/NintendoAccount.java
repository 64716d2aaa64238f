package com.jaldavan.npf.sdk.user;

import com.jaldavan.npf.sdk.NPFError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the account a user signed in with.
 */
public class NintendoAccount {

    /**
     * The id of the account
     */
    private final String nintendoAccountId;

    /**
     * The nickname of the account
     */
    private final String nickname;

    /**
     * Reads the account as the server sends it.
     */
    public NintendoAccount(JSONObject json) throws JSONException {
        this.nintendoAccountId = json.getString("id");
        this.nickname = json.getString("nickname");
    }

    public String getNintendoAccountId() {
        return nintendoAccountId;
    }

    public String getNickname() {
        return nickname;
    }

    /**
     *
     * This interface represents a callback of a sign-in request.
     *
     */
    public interface AuthorizationCallback {
        void onComplete(NintendoAccount nintendoAccount, NPFError error);
    }
}
