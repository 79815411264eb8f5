package com.lanberel.healthpie.model;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

/**
 * <p>Receives an intent whose extras name a {@link JobIntentService} class and
 * enqueues the intent as work for that service.</p>
 */
public class JobIntentServiceReceiver extends BroadcastReceiver {

	/**
	 * The serviceClass that implements the service we want to call
	 */
	public static final java.lang.String EXTRA_SERVICE_CLASS = "com.lanberel.heathpie.extra_service_class";

	/**
	 * Retains the extras needed to store the class and intent data of the
	 * service using intent extras to be used for an intent starting a JobIntentServiceReceiver
	 *
	 * @param context The context of the application
	 * @param target The destination of our intent
	 *
	 * @throws RuntimeException if target does not have an associated component name
	 */
	public static Intent getIntent(Context context, Intent target)
	{
		// Only explicit intents work: the target class name is carried in an extra and restored in
		// onReceive.
		ComponentName componentName = target.getComponent();
		if (componentName == null)
		{
			throw new RuntimeException("Missing intent component");
		}

		// put intent data inside an extra; the action keeps PendingIntents for different services apart
		Intent intent = new Intent(target)
			.putExtra(EXTRA_SERVICE_CLASS, componentName.getClassName())
			.setAction(componentName.getClassName());

		// Set destination as the JobIntentServiceReceiver, so it can send the
		// actual intent
		intent.setClass(context, JobIntentServiceReceiver.class);

		return intent;
	}

	/**
	 * Sets the target intent as an intent to JobIntentService Enqueue the target intent
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Every failure below ends in this catch and is only printed to stderr, so a bad intent is
		// dropped without rethrowing.
		try {
			if (intent.getExtras() == null)
			{
				throw new Exception("No extras found");
			}

			String serviceClassName = intent.getStringExtra(EXTRA_SERVICE_CLASS);
			if (serviceClassName == null) {
				throw new Exception("No service class found in extras");
			}

			Class<JobIntentService> superClass = JobIntentService.class;
			// Throws if the name does not resolve to a class.
			Class<?> serviceClass = Class.forName(serviceClassName);
			// Stops enqueueWork from being given a class that is not a JobIntentService.
			if (!superClass.isAssignableFrom(serviceClass))
			{
					throw new Exception("Service class found is not a JobIntentService: " + serviceClass.getName());
			}

			// Ensure component targets class extending JobIntentService
			intent.setClass(context, serviceClass);

			// Start service using the target intent as the intent, with the service's own job id
			serviceClass.getMethod("enqueueWork", Context.class, Intent.class).invoke(null, context, intent);

		} catch (Exception e) {
			System.err.println("Error starting service from receiver: " + e.getMessage());
		}
	}
}
