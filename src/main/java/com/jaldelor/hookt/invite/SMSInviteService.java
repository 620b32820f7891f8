/*
 * Prepares an SMS invite for a set of numbers in the background. It builds the message text, opens
 * an SMS chooser addressed to all the numbers at once with that text, and marks the matching user
 * rows as having an outgoing request. Work is queued through a shared IntentServiceHelper, and
 * start and getPendingStart pack the numbers into one extra that run reads back. Rows are marked
 * when the chooser opens, not when a message is confirmed sent.
 */
package com.jaldelor.hookt.invite;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.emotics.MeactionsPack;
import com.jaldelor.hookt.preferences.PreferenceStore;
import com.jaldelor.hookt.provider.ProviderUtils;
import com.jaldelor.hookt.provider.UserColumns;
import com.jaldelor.hookt.service.IntentServiceHelper;
import com.jaldelor.hookt.service.IntentServiceMethods;
import com.jaldelor.hookt.service.JobIds;
import com.jaldelor.hookt.util.PhoneNumberHasher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Service that invites by SMS in background 
 */
public final class SMSInviteService extends IntentService implements
		IntentServiceMethods {

	/**
	 * A single helper instance, with queueing enabled and its job id, serves both the static start
	 * methods and the running service, so the name and job id match on both sides.
	 */
	private static final IntentServiceHelper intentServiceHelper = new IntentServiceHelper(
			SMSInviteService.class, IntentServiceHelper.Queueing.ENABLED, JobIds.SMSInviteService_JOB_ID);

	/** logger */
	private final Log.Tagged LOG = Log.tag("SMSInviter");

	/** batch size of un-sent messages */
	private static final int BATCH_SIZE = 100;

	private static final String EXTRA_PHONE_NUMBERS = "extra_phone_numbers";

	/**
	 * Start sending SMS invites to the specified numbers.
	 * @param context
	 * @param numbers
	 */
	public static void start(final Context context,
			final Collection<String> numbers) {

		// An empty collection becomes an empty array, which run logs and ignores.
		start(context, numbers.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
	}

	public static void start(final Context context, final String... numbers) {

		intentServiceHelper.start(context,
				new Intent().putExtra(EXTRA_PHONE_NUMBERS, numbers));
	}

    public static PendingIntent getPendingStart(final Context context, final String... numbers) {
        return intentServiceHelper.getPendingStart(context, new Intent().putExtra(EXTRA_PHONE_NUMBERS, numbers), 0);
    }
    
	public SMSInviteService() {

		super(intentServiceHelper.getName());
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		intentServiceHelper.onHandleIntent(intent, this);
	}

	@Override
	public void run(final Intent intent) throws Exception {
		final String[] numbers = intent
				.getStringArrayExtra(EXTRA_PHONE_NUMBERS);
		if (numbers == null || numbers.length == 0) {
			LOG.w("Did not receive any phone numbers for SMS invite. Aborting.");
			return;
		}

		// prepare message
		final String message;
		final MeactionsPack meactions = MeactionsPack.get(this);
		// When meactions are available, the text is "<meaction invite string>: <url>", using the
		// stored share URL or the built-in download string when none is stored. Otherwise the
		// plain SMS invite string is used.
		if (meactions.size() > 0) {
			final String shareUrl = PreferenceStore.getShareUrl(this);
			final String referralUrl = (shareUrl == null ? getString(R.string.hookt_dl)
					: shareUrl);
			message = String.format(Locale.ENGLISH, "%s: %s",
					PreferenceStore.getMeactionInviteString(this), referralUrl);
		} else
			message = PreferenceStore.getSMSInviteString(this).toString();

		final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		final ContentResolver resolver = getContentResolver();
		final PhoneNumberHasher hasher = new PhoneNumberHasher(this);

		// let the user send the invite SMS from a chooser
		final Intent promptSMSIntent = getExplicitSmsInviteIntent(Arrays
				.asList(numbers), message);
		// The chooser is started from a service context, which has no task of its own, so
		// FLAG_ACTIVITY_NEW_TASK is needed.
		if (promptSMSIntent != null) {
			promptSMSIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(promptSMSIntent);
		}

		for (int i = 0; i < numbers.length; i++) {
			final String number = numbers[i];
			if (StringUtils.isEmpty(number))
				continue;

			LOG.d("Sending SMS to '%s' (%d/%d)...", number, i, numbers.length);
			// Rows are matched by hash rather than by number, so a number that cannot be hashed is
			// skipped and updates no row.
			final String hash = hasher.tryHash(number);
			if (hash == null)
				continue;

			ContentProviderOperation operation = ContentProviderOperation
					.newUpdate(UserColumns.CONTENT_URI)
					.withValue("has_outgoing_request", true)
					.withSelection("hash=?",
							new String[] { hash }).build();

			batch.add(operation);
			// Pending operations go to ProviderUtils.applyBatch once at least BATCH_SIZE have
			// collected, and any remainder is applied after the loop.
			if (batch.size() >= BATCH_SIZE)
				ProviderUtils.applyBatch(resolver, batch);
		}

		// apply changes - outstanding changes as less than 100
		if (batch.size() > 0)
			ProviderUtils.applyBatch(resolver, batch);
	}

	private Intent getExplicitSmsInviteIntent(List<String> phones, String message) {
		// All numbers go into one smsto: URI separated by ';', for example "smsto:111;222", with
		// the text in the sms_body extra.
		Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri
				.parse("smsto:" + StringUtils.join(phones, ';')));
		intent.putExtra("sms_body", message);
		return Intent.createChooser(intent, getString(R.string.add_friends));
	}

	@Override
	public void onStopRequested() {
	}

	@Override
	public void onAbortRequested() {
	}
}
