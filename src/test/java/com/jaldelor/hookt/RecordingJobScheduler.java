package com.jaldelor.hookt;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Keeps the work that JobIntentService.enqueueWork hands to the JobScheduler, so that SystemDriver
 * can run it as the system would (Robolectric's own scheduler drops it).
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    static final ConcurrentLinkedQueue<Object[]> WORK = new ConcurrentLinkedQueue<>();

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem work) {
        WORK.add(new Object[] {job, work});
        return super.enqueue(job, work);
    }
}
