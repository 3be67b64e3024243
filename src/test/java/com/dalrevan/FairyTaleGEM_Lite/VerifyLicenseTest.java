/*
 * Drives the VerifyLicense launcher activity under Robolectric along its two paths. As built, it
 * starts FairyTaleGEM at once and finishes. With skipLicenseCheck cleared, the check in this
 * environment is refused: the progress dialog is gone, an error dialog titled "License Check
 * Error" carries the refusal text, and only its OK button finishes the activity.
 */
package com.dalrevan.FairyTaleGEM_Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VerifyLicenseTest {

    @Test
    public void asGivenItOpensTheGameAndFinishes() {
        VerifyLicense activity = Robolectric.buildActivity(VerifyLicense.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FairyTaleGEM.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRefusedCheckEndsInTheErrorDialogWhoseOkFinishes() {
        ActivityController<VerifyLicense> controller = Robolectric.buildActivity(VerifyLicense.class).create();
        VerifyLicense activity = controller.get();
        // The flag is cleared after create but before start and resume, so the lifecycle steps
        // that follow run with the check enabled.
        activity.skipLicenseCheck = false;
        controller.start().resume();

        assertFalse(activity.progressDialog.isShowing());
        assertEquals("NOT ALLOW", activity.errorMessage);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("License Check Error", shadowOf(error).getTitle());
        assertTrue(shadowOf(error).getMessage().toString().contains("NOT ALLOW"));
        // The refused path starts no activity at all, so the game never opens.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Button clicks reach their listener through the main looper, so it must be idled before
        // isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
