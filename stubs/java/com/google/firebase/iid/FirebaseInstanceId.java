// Stand-in for the push library's instance-id client: one token per sender and scope, made once per
// install and kept in the app's SharedPreferences until deleteToken drops it.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.security.SecureRandom;

import re.notifica.Notificare;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs() {
        return Notificare.shared().getApplicationContext().getSharedPreferences("instance_id", Context.MODE_PRIVATE);
    }

    /**
     * The token is random and made locally with no network call; the real client fetches it from
     * the server and throws IOException when that fails.
     */
    public synchronized String getToken(String sender, String scope) throws IOException {
        String key = sender + "|" + scope;
        String token = prefs().getString(key, null);
        if (token == null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 152; i++) {
                sb.append(ALPHABET[RANDOM.nextInt(ALPHABET.length)]);
            }
            token = sb.toString();
            if (!prefs().edit().putString(key, token).commit()) {
                throw new IOException("token could not be stored");
            }
        }
        return token;
    }

    public synchronized void deleteToken(String sender, String scope) throws IOException {
        if (!prefs().edit().remove(sender + "|" + scope).commit()) {
            throw new IOException("token could not be deleted");
        }
    }
}
