/*
 * Pairs the job built for one schedule run with the exception that ended the run, if there was
 * one.
 */
package tk.beldavio.ical.services;

import tk.beldavio.ical.model.Job;

public class ScheduleResult {
    public Job job;
    public Exception exception;

    public ScheduleResult(Job job, Exception exception) {
        this.job = job;
        this.exception = exception;
    }
}
