/*
 * Registers the protection provider under the challenge authority and queries it through the
 * content resolver with a single projection column naming a challenge. The master challenge is
 * answered with a cursor whose first row has one column, named as the master response, holding the
 * activated status. A query with the word-processor challenge projection returns null, not an
 * empty cursor.
 */
package com.quanetro.dxtg.common.android.protection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The activation challenge that other apps query through the manifest's provider. */
@RunWith(RobolectricTestRunner.class)
public class DocsToGoProtectionContentProviderTest {
    /**
     * The challenge constant serves both as the provider's authority and as the whole of the
     * content URI.
     */
    private static final Uri CHALLENGE = Uri.parse("content://" + AppProtectionDefs.PROTECTION_PACKAGE_CHALLENGE_ALL);

    @Test
    public void masterChallengeIsAnsweredWithTheActivationStatus() {
        // Each test registers the provider itself, so resolver queries on this authority reach a
        // fresh instance.
        Robolectric.setupContentProvider(DocsToGoProtectionContentProvider.class, AppProtectionDefs.PROTECTION_PACKAGE_CHALLENGE_ALL);
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(CHALLENGE,
                new String[] { AppProtectionDefs.PROTECTION_MASTER_CHALLENGE_PROJECTION }, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(AppProtectionDefs.PROTECTION_MASTER_RESPONSE_PROJECTION, cursor.getColumnName(0));
        assertEquals(AppProtectionDefs.ACTIVATION_STATUS_ACTIVATED, cursor.getInt(0));
    }

    @Test
    public void anotherChallengeGetsNoAnswer() {
        Robolectric.setupContentProvider(DocsToGoProtectionContentProvider.class, AppProtectionDefs.PROTECTION_PACKAGE_CHALLENGE_ALL);
        assertNull(RuntimeEnvironment.getApplication().getContentResolver().query(CHALLENGE,
                new String[] { AppProtectionDefs.PROTECTION_WTG_CHALLENGE_PROJECTION }, null, null, null));
    }
}
