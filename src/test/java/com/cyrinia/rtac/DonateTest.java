/*
 * Drives the donate screen through IabHelper and checks that the donate button is disabled while a
 * billing request is outstanding. It must come back once the answer has been processed on the main
 * looper, first with unpaid answers and then after answerPaidForTest(true).
 */
package com.cyrinia.rtac;

import android.os.Looper;
import android.view.View;

import com.cyrinia.rtac.billing.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** JOBS 10: the donate screen through the billing stand-in, unpaid and (set by this test) paid. */
@RunWith(RobolectricTestRunner.class)
public class DonateTest {
    @Test
    public void donateButtonFollowsTheBillingAnswers() {
        // Only create is run, so the billing answers queued during creation stay on the main
        // looper until it is idled.
        DonateActivity donate = Robolectric.buildActivity(DonateActivity.class).create().get();
        View button = donate.findViewById(R.id.donate);
        assertFalse(button.isEnabled());
        // idle runs the posted billing answers, and only then may the button be enabled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(button.isEnabled());

        // Unpaid: the purchase fails, the inventory is asked again and the button comes back.
        button.performClick();
        // The click disables the button at once, before any answer has been processed.
        assertFalse(button.isEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(button.isEnabled());

        // Paid: the purchase succeeds and is consumed, which alone enables the button again.
        IabHelper.answerPaidForTest(true);
        button.performClick();
        assertFalse(button.isEnabled());
        // The paid purchase and its consume both have to finish before the button comes back on.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(button.isEnabled());
    }
}
