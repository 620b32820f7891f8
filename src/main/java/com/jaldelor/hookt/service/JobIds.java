package com.jaldelor.hookt.service;

/**
 * Definition of job IDs required for jobs with JobIntentService
 */
public class JobIds {
    /**
     * Each class using JobIntentService needs its own value here; keep them distinct.
     */
    public static final int FriendFinderService_JOB_ID = 1;
    public static final int PollService_JOB_ID = 2;
    public static final int SMSInviteService_JOB_ID = 3;
}
