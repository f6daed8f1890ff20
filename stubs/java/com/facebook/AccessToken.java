// Stand-in for the Facebook SDK's AccessToken (the SDK is not served for this build):
// the token of the one profile in stubs/facebook/facebook-profile.properties.
package com.facebook;

import java.io.InputStream;
import java.util.Properties;

public class AccessToken {

    private static AccessToken current;

    private final Properties profile;

    AccessToken(Properties profile) {
        this.profile = profile;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    /** Signs in the profile kept in the stand-in setting file. */
    public static AccessToken signIn() {
        Properties profile = new Properties();
        try (InputStream in = AccessToken.class.getClassLoader().getResourceAsStream("facebook-profile.properties")) {
            profile.load(in);
        } catch (Exception e) {
            throw new FacebookException("No stand-in Facebook profile: " + e.getMessage());
        }
        return new AccessToken(profile);
    }

    String getProfileValue(String key) {
        return profile.getProperty(key, "");
    }
}
