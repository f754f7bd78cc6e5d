/*
 * Runs LicenseJobService by hand under Robolectric and reads notification 1341, which it posts. A
 * check overdue by the seeded dates reports its due date, and a check done today reports the
 * control as active. Each run asks the server for get-send-time once. A job started in a fresh
 * process, with no request queue or job context, still notifies and leaves one pending job for the
 * next run.
 */
package raldavik.de.cotrislauncher.util.jobservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;

import raldavik.de.cotrislauncher.LauncherTestBase;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Configuration;

public class LicenseJobServiceTest extends LauncherTestBase {

    /** JobScheduler only stores jobs under Robolectric: runs the licence job the login scheduled, as the system would. */
    private String runScheduledLicenseJob() {
        loginAsDriver();
        JobInfo scheduled = null;
        for (JobInfo job : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            if (job.getService().getClassName().equals(LicenseJobService.class.getName())) scheduled = job;
        }
        assertNotNull(scheduled);
        // onStartJob is called with null parameters on a newly created service, standing in for
        // the system starting the scheduled job.
        Robolectric.buildService(LicenseJobService.class).create().get().onStartJob(null);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The job finishes off the calling thread, so the test waits for notification 1341 before
        // reading it.
        waitFor(() -> shadowOf(notifications).getNotification(1341) != null);
        Notification n = shadowOf(notifications).getNotification(1341);
        // Title and text are joined with " | " so each test compares both in one assertEquals.
        return n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * Worked date: the seeded last check 02.01.2024 plus 180 days (2024 is a leap year) is
     * 30.06.2024, the date put in for %1 in the due message.
     */
    @Test
    public void dueCheckIsNotified() {
        // seed: last check 02.01.2024, every 180 days
        assertEquals(app.getString(R.string.perform_driver_license) + " | "
                + app.getString(R.string.license_control_due_since).replace("%1", "30.06.2024"), runScheduledLicenseJob());
        assertEquals(1, server.received("get-send-time").size());
    }

    @Test
    public void checkNotYetDueShowsControlActive() throws Exception {
        // A last check dated today, in the dd.MM.yyyy form the seed uses, is not due within 180
        // days, so the job reports the control as active.
        server.list("license_checks").getJSONObject(0).put("last_check", new SimpleDateFormat("dd.MM.yyyy").format(new Date()));
        assertEquals(app.getString(R.string.license_control_title) + " | " + app.getString(R.string.license_control_active), runScheduledLicenseJob());
    }

    @Test
    public void jobWakingANewProcessChecksNotifiesAndSchedulesTheNextJob() throws Exception {
        loginAsDriver(); // keeps the login for the job and schedules it
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // With the login's job cancelled, the single pending job counted at the end can only be
        // one the job itself scheduled.
        jobs.cancelAll();
        // the app's process has ended; Android starts a new one for the job, with no request queue and no job context
        freshProcess();
        Configuration.getInstance().jobServiceContext = null;
        LicenseJobService job = Robolectric.buildService(LicenseJobService.class).create().get();
        job.onStartJob(null);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getNotification(1341) != null);
        assertEquals(1, server.received("get-send-time").size());
        assertEquals(1, jobs.getAllPendingJobs().size());
        ReflectionHelpers.setField(ReflectionHelpers.getField(job, "networkApi"), "mainThread", null); // the job's own queue ends with its process
    }
}
