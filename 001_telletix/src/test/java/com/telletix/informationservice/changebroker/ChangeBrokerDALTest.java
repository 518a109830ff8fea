/*
 * Runs against the database configured for the test application. Two subscriptions are inserted,
 * then ChangeBrokerDAL is walked through tag lookup, delivery bookkeeping, pending notifications
 * and subscription deletion. CredentialProvider is walked through save, overwrite and delete. The
 * finally block deletes both subscriptions whether the assertions pass or not, so the shared
 * database doesn't keep them.
 */
package com.telletix.informationservice.changebroker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telletix.data.util.IterableUtils;
import com.telletix.informationservice.TestApplication;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = TestApplication.class)
class ChangeBrokerDALTest {

	@Autowired
	ChangeBrokerDAL dal;

	@Autowired
	CredentialProvider credentialProvider;

	@Test
	void keepsSubscriptionsTagsPendingNotificationsAndCredentials() {
		// A random suffix keeps the tag lookup from matching rows left by other runs.
		String tag = "tag-" + UUID.randomUUID();
		// A +02:00 offset with milliseconds. The value is compared by instant below, so the round
		// trip may change the zone but not the moment.
		Subscription tagged = subscription(ZonedDateTime.parse("2020-05-06T07:08:09.123+02:00"));
		Subscription other = subscription(null);
		dal.insertSubscription(tagged);
		dal.insertSubscription(other);
		try {
			dal.insertSubscriptionTags(tagged.getId(), new String[] { tag });
			// The other tag starts with the same text, so a single result shows the lookup matches
			// the whole tag, not a prefix.
			dal.insertSubscriptionTags(other.getId(), new String[] { tag + "-other" });
			List<Subscription> byTag = IterableUtils.toList(dal.getSubscriptionsByTag(tag));
			assertEquals(1, byTag.size());
			Subscription read = byTag.get(0);
			assertEquals(tagged.getId(), read.getId());
			assertEquals("SUBSCRIBE System.InstanceCreated", read.getQuery());
			assertEquals(TransportBinding.Soap1_1, read.getBinding());
			assertEquals(CredentialType.Username, read.getCredentialType());
			assertEquals(DataFormat.Json, read.getDataFormat());
			assertEquals(tagged.getLastSuccessfulDelivery().toInstant(), read.getLastSuccessfulDelivery().toInstant());

			// false records a failed delivery: the count goes from 0 to 1 and the first-failure
			// time is set, checked to be within 60 seconds of the current UTC time.
			dal.updateSubscriptionDelivery(tagged.getId(), false);
			read = IterableUtils.toList(dal.getSubscriptions(Arrays.asList(tagged.getId()))).get(0);
			assertEquals(1, read.getFailedDeliveryAttempts());
			assertTrue(Duration.between(read.getFirstCurrentFailure(), ZonedDateTime.now(ZoneOffset.UTC)).abs().getSeconds() < 60);

			PendingNotification pending = new PendingNotification();
			pending.setSubscriptionId(tagged.getId());
			pending.setIndicationType("System.InstanceCreated");
			pending.setIndicationProperties("<bag/>");
			pending.setCreated(new Date());
			dal.insertPendingNotification(pending);
			assertTrue(IterableUtils.toList(dal.getSubscriptionsWithPendingNotifications()).stream().anyMatch(s -> s.getId().equals(tagged.getId())));
			List<PendingNotification> pendings = IterableUtils.toList(dal.getPendingNotificationsForSubscription(tagged.getId()));
			assertEquals("<bag/>", pendings.get(0).getIndicationProperties());
			assertNull(pendings.get(0).getSourceInstanceProperties());
			dal.deleteExcessiveNotifications(0);
			assertEquals(0, dal.deletePendingNotifications(tagged.getId(), 60));

			// true resets the record: the count goes back to 0 and the first-failure time is
			// cleared.
			dal.updateSubscriptionDelivery(tagged.getId(), true);
			read = IterableUtils.toList(dal.getSubscriptions(Arrays.asList(tagged.getId()))).get(0);
			assertEquals(0, read.getFailedDeliveryAttempts());
			assertNull(read.getFirstCurrentFailure());

			// A second save under the same key replaces the first, so the read returns the later
			// password.
			credentialProvider.saveCredential(tagged.getId().toString(), "user", "old");
			credentialProvider.saveCredential(tagged.getId().toString(), "user", "secret");
			assertEquals("secret", credentialProvider.getCredential(tagged.getId().toString()).getPassword());
			credentialProvider.deleteCredential(tagged.getId().toString());
			assertNull(credentialProvider.getCredential(tagged.getId().toString()));

			// Returns the number of subscriptions removed, 1 here, and the tag lookup comes back
			// empty afterwards.
			assertEquals(1, dal.deleteSubscription(tagged.getId().toString()));
			assertTrue(IterableUtils.toList(dal.getSubscriptionsByTag(tag)).isEmpty());
		} finally {
			// On success, tagged is already gone by now, so deleting an absent subscription is
			// expected not to throw.
			dal.deleteSubscription(tagged.getId().toString());
			dal.deleteSubscription(other.getId().toString());
		}
	}

	/**
	 * Builds a subscription with a random id and fixed query, binding, credential type and data
	 * format, which the read-back assertions compare against. The endpoint embeds the id, so each
	 * one is distinct.
	 */
	private static Subscription subscription(ZonedDateTime lastSuccessfulDelivery) {
		Subscription subscription = new Subscription();
		subscription.setId(UUID.randomUUID());
		subscription.setEndpointAddress("http://localhost:1/" + subscription.getId());
		subscription.setQuery("SUBSCRIBE System.InstanceCreated");
		subscription.setLastSuccessfulDelivery(lastSuccessfulDelivery);
		subscription.setBinding(TransportBinding.Soap1_1);
		subscription.setCredentialType(CredentialType.Username);
		subscription.setDataFormat(DataFormat.Json);
		return subscription;
	}
}
