/*
 * Checks that constructing Facebook_Wrapper sets the static FacebookConnect.APP_ID to the expected
 * string.
 */
package com.solsatra.android.GAND.GloftSPHF;

import static org.junit.Assert.assertEquals;

import com.social.facebook.FacebookConnect;

import org.junit.Test;

public class FacebookWrapperTest {

    @Test
    public void loadingTheWrapperSetsTheAppId() {
        new Facebook_Wrapper();
        assertEquals("YOUR_FACEBOOK_APP_ID", FacebookConnect.APP_ID);
    }
}
