/*
 * Quartz job that sends alarm emails. It reads an EmailJobInputData from the merged job data map,
 * and only when at least one of its two alarm maps has entries does it build an EventEmailSender.
 * That sender gets the "netflow" email builder and both maps, and sends within the input's time
 * limit. @DisallowConcurrentExecution stops Quartz from running two instances of the same job
 * detail at once. EmailJobOutputData is a separate bean with its own key for a run time value.
 */
package rs.zendenix.icmynet.flow.aggregator.persistance;

import java.util.List;
import java.util.Map;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import rs.zendenix.icmynet.jobs.server.email.EmailBuilder;
import rs.zendenix.icmynet.jobs.server.email.EmailBuilderProvider;
import rs.zendenix.icmynet.jobs.server.email.EventEmailSender;
import rs.zendenix.icmynet.model.event.Event;
import rs.zendenix.icmynet.model.login.User;

@DisallowConcurrentExecution
public class EmailSenderJob implements Job
{
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException
	{
		// Precondition: the merged map must hold an EmailJobInputData under MAP_KEY, and both of
		// its maps must be non-null; otherwise the next line throws a NullPointerException.
		EmailJobInputData inputData = (EmailJobInputData) context.getMergedJobDataMap().get(EmailJobInputData.MAP_KEY);
		// Skips all email work when there are neither newly raised nor newly cleared alarms.
		if ( ! (inputData.newActiveAlarms.isEmpty() && inputData.newInactiveAlarms.isEmpty()) )
		{
			EmailBuilder emailBuilder = EmailBuilderProvider.getInstance("netflow");
			EventEmailSender sender = new EventEmailSender(emailBuilder, inputData.newActiveAlarms, inputData.newInactiveAlarms);
			sender.sendEmails(inputData.sendTimeLimit);
		}
	}
	
	
	public static final class EmailJobInputData
	{
		/**
		 * The scheduler side and execute both use this key to store and fetch the input object
		 * from the job data map.
		 */
		public static final String MAP_KEY = EmailSenderJob.class.getName() + "." + EmailJobInputData.class.getName();
		/**
		 * These two maps are package-private so execute reads them directly, while the getters and
		 * setters give bean-style access.
		 */
		Map<Event,List<User>> newActiveAlarms;
		Map<Event,List<User>> newInactiveAlarms;
		private long sendTimeLimit;
		public EmailJobInputData()	{}
		public Map<Event, List<User>> getNewActiveAlarms() {return newActiveAlarms;}
		public Map<Event, List<User>> getNewInactiveAlarms() {return newInactiveAlarms;}
		public long getSendTimeLimit() {return sendTimeLimit;}
		
		public void setNewActiveAlarms(Map<Event, List<User>> newActiveAlarms) {this.newActiveAlarms = newActiveAlarms;}
		public void setNewInactiveAlarms(Map<Event, List<User>> newInactiveAlarms) {this.newInactiveAlarms = newInactiveAlarms;}
		public void setSendTimeLimit(long sendTimeLimit) {this.sendTimeLimit = sendTimeLimit;}
	}
	
	public static final class EmailJobOutputData
	{
		public static final String MAP_KEY = EmailSenderJob.class.getName() + "." + EmailJobOutputData.class.getName();
		private long jobRunTime;
		
		public EmailJobOutputData() {}
		
		public void setJobRunTime(long jobRunTime) { this.jobRunTime = jobRunTime; }
		public long getJobRunTime() { return jobRunTime; }
	}
}
