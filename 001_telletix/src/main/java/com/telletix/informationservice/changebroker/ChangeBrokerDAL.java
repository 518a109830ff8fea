/*
 * Stores and reads change broker subscriptions, their tags and their pending notifications through
 * a JdbcTemplate on the injected data source. Reads map rows onto Subscription and
 * PendingNotification beans by column name, with subscription timestamps read as UTC. Writes
 * convert zoned times to UTC and enums to their names, so both directions agree. Deleting a
 * subscription removes its notifications, its tags and then its row.
 */
package com.telletix.informationservice.changebroker;

import java.beans.PropertyDescriptor;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.stereotype.Repository;

/**
 * {@link IChangeBrokerDAL} on PostgreSQL with the SQL of {@link SubscriptionQueries}.
 * Creates its tables at start-up from changebroker.sql.
 */
@Repository
public class ChangeBrokerDAL implements IChangeBrokerDAL {

	private static final Logger log = LoggerFactory.getLogger(ChangeBrokerDAL.class);

	private final JdbcTemplate jdbcTemplate;
	private final DataSource dataSource;

	@Autowired
	public ChangeBrokerDAL(DataSource dataSource) {
		this.dataSource = dataSource;
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	@PostConstruct
	public void createTables() {
		// Runs the whole changebroker.sql script after injection at each start-up; a
		// RuntimeException, such as an unreachable database or a failing statement, is only
		// logged, so the bean still comes up and later queries fail instead.
		try {
			new ResourceDatabasePopulator(new ClassPathResource("com/telletix/informationservice/changebroker/changebroker.sql"))
				.execute(dataSource);
		} catch (RuntimeException e) {
			log.error("Could not create the change broker tables. Check if the database is up.", e);
		}
	}

	/** The timestamp columns of subscriptions hold UTC, as the SQL of SubscriptionQueries writes them. */
	private static final BeanPropertyRowMapper<Subscription> subscriptionMapper = new BeanPropertyRowMapper<Subscription>(Subscription.class) {
		// Registers ZonedDateTimeEditor so the bean wrapper has a converter for ZonedDateTime
		// properties, which receive the Timestamp values returned by getColumnValue.
		@Override
		protected void initBeanWrapper(BeanWrapper bw) {
			bw.registerCustomEditor(ZonedDateTime.class, new ZonedDateTimeEditor());
		}

		@Override
		protected Object getColumnValue(ResultSet rs, int index, PropertyDescriptor pd) throws SQLException {
			// A UTC Calendar makes the driver read the stored wall-clock time as UTC; with the
			// default Calendar a value written as 12:00 UTC would come back as 12:00 in the JVM's
			// own zone.
			return pd.getPropertyType() == ZonedDateTime.class ? rs.getTimestamp(index, Calendar.getInstance(TimeZone.getTimeZone("UTC")))
				: super.getColumnValue(rs, index, pd);
		}
	};

	private static final BeanPropertyRowMapper<PendingNotification> pendingNotificationMapper =
		new BeanPropertyRowMapper<PendingNotification>(PendingNotification.class);

	@Override
	public Iterable<Subscription> getSubscriptions() {
		return jdbcTemplate.query(SubscriptionQueries.getSubscriptionsQuery(), subscriptionMapper);
	}

	@Override
	public Iterable<Subscription> getSubscriptionsWithPendingNotifications() {
		return jdbcTemplate.query(SubscriptionQueries.getSubscriptionsWithPendingNotificationsQuery(), subscriptionMapper);
	}

	@Override
	public Iterable<Subscription> getSubscriptions(Iterable<UUID> subscriptionIds) {
		// The ids are copied into a list so that an empty input returns an empty result without a
		// database call, and so they can be bound as one SQL uuid array to ANY (?).
		List<UUID> ids = new ArrayList<UUID>();
		for (UUID id : subscriptionIds)
			ids.add(id);
		if (ids.isEmpty())
			return Collections.emptyList();
		return jdbcTemplate.query(SubscriptionQueries.getSubscriptionsQuery() + " WHERE id = ANY (?)",
			ps -> ps.setArray(1, ps.getConnection().createArrayOf("uuid", ids.toArray())), subscriptionMapper);
	}

	@Override
	public Iterable<Subscription> getSubscriptionsByDescription(String description, boolean exactMatch) {
		// With exactMatch the description is compared with =; otherwise it is wrapped as
		// %description% for LIKE, so pump also matches Main pump 2, and any % or _ inside it works
		// as a LIKE pattern character.
		if (exactMatch)
			return jdbcTemplate.query(SubscriptionQueries.getSubscriptionsQuery() + " WHERE description = ?", subscriptionMapper, description);
		return jdbcTemplate.query(SubscriptionQueries.getSubscriptionsQuery() + " WHERE description LIKE ?", subscriptionMapper,
			"%" + description + "%");
	}

	@Override
	public Iterable<Subscription> getSubscriptionsByTag(String tag) {
		return jdbcTemplate.query(SubscriptionQueries.getSubscriptionsTagsQuery(), subscriptionMapper, tag);
	}

	@Override
	public Iterable<PendingNotification> getPendingNotificationsForSubscription(UUID subscriptionId) {
		return jdbcTemplate.query(SubscriptionQueries.getPendingNotificationsForSubscriptionQuery(), pendingNotificationMapper,
			subscriptionId);
	}

	@Override
	public void insertSubscription(Subscription subscription) {
		// Argument order must match the placeholders of the insert query. Times go in as UTC local
		// times, which the mapper reads back as UTC, and enums are stored by name; null values
		// stay null.
		jdbcTemplate.update(SubscriptionQueries.getSubscriptionInsertQuery(),
			subscription.getId(),
			subscription.getEndpointAddress(),
			subscription.getQuery(),
			toUtc(subscription.getLastSuccessfulDelivery()),
			subscription.getFailedDeliveryAttempts(),
			toUtc(subscription.getFirstCurrentFailure()),
			subscription.getDescription(),
			subscription.getAuthorizationToken(),
			nameOf(subscription.getCredentialType()),
			nameOf(subscription.getDataFormat()),
			nameOf(subscription.getBinding()));
	}

	@Override
	public void insertSubscriptionTags(UUID subscriptionId, String[] tags) {
		for (String tag : tags)
			jdbcTemplate.update(SubscriptionQueries.getSubscriptionTagsInsertQuery(), subscriptionId, tag);
	}

	@Override
	public void insertPendingNotification(PendingNotification notification) {
		// The creation time goes in as a Timestamp built from its epoch milliseconds.
		jdbcTemplate.update(SubscriptionQueries.getPendingInsertionQuery(),
			notification.getSubscriptionId(),
			notification.getIndicationType(),
			notification.getIndicationProperties(),
			notification.getSourceInstanceProperties(),
			new Timestamp(notification.getCreated().getTime()));
	}

	@Override
	public void updateSubscriptionDelivery(UUID subscriptionId, boolean delivered) {
		// A delivered notification selects the query that stamps the current date, otherwise the
		// query that records a failed attempt; both take only the subscription id.
		jdbcTemplate.update(delivered ? SubscriptionQueries.getUpdateSubscriptionWithCurrentDate()
			: SubscriptionQueries.getUpdateSubscriptionWithFailedAttempts(), subscriptionId);
	}

	/**
	 * Deletes the subscription with its tags and pending notifications.
	 * @return the number of pending notifications deleted
	 */
	@Override
	public int deleteSubscription(String subscriptionId) {
		// UUID.fromString throws IllegalArgumentException for a malformed id before anything is
		// deleted. Dependent rows go first: notifications, then tags, then the subscription row.
		UUID id = UUID.fromString(subscriptionId);
		int pending = deletePendingNotificationsForSubscription(id);
		jdbcTemplate.update("DELETE FROM subscriptiontags WHERE subscriptionid = ?", id);
		jdbcTemplate.update("DELETE FROM subscriptions WHERE id = ?", id);
		return pending;
	}

	@Override
	public void deletePendingNotification(PendingNotification notification) {
		jdbcTemplate.update(SubscriptionQueries.getDeletePendingNotifications(), notification.getId());
	}

	@Override
	public int deletePendingNotifications(UUID subscriptionId, int olderThanMinutes) {
		// The 60_000L factor keeps the arithmetic in long: 30 minutes gives a cutoff 1,800,000 ms
		// before now. Only that subscription's notifications created before the cutoff are
		// removed.
		Timestamp olderThan = new Timestamp(System.currentTimeMillis() - olderThanMinutes * 60_000L);
		return jdbcTemplate.update("DELETE FROM pendingnotifications WHERE subscriptionid = ? AND created < ?",
			subscriptionId, olderThan);
	}

	@Override
	public int deletePendingNotificationsForSubscription(UUID subscriptionId) {
		return jdbcTemplate.update(SubscriptionQueries.getDeletePendingNotificationsForSubscriptions(), subscriptionId);
	}

	@Override
	public void deleteExcessiveNotifications(int count) {
		jdbcTemplate.update(String.format(SubscriptionQueries.getDeleteExcessiveNotifications(), count));
	}

	@Override
	public int getCountOfPendingNotifications() {
		Integer count = jdbcTemplate.queryForObject(SubscriptionQueries.getCountOfPendingNotifications(), Integer.class);
		return count == null ? 0 : count;
	}

	/**
	 * Keeps the same instant in UTC and drops the zone, so 14:00+02:00 becomes 12:00.
	 */
	private static LocalDateTime toUtc(ZonedDateTime value) {
		return value == null ? null : value.withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime();
	}

	private static String nameOf(Enum<?> value) {
		return value == null ? null : value.name();
	}
}
