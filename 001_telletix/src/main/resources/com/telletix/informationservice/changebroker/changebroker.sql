-- Tables of the change broker and its credential store (PostgreSQL); run at start-up.
CREATE TABLE IF NOT EXISTS subscriptions (
	id UUID PRIMARY KEY,
	endpointaddress VARCHAR(2048) NOT NULL,
	query TEXT NOT NULL,
	lastsuccessfuldelivery TIMESTAMP NULL,
	faileddeliveryattempts INTEGER NOT NULL DEFAULT 0,
	firstcurrentfailure TIMESTAMP NULL,
	description TEXT NULL,
	authorizationtoken TEXT NULL,
	credentialtype VARCHAR(32) NULL,
	dataformat VARCHAR(32) NULL,
	binding VARCHAR(32) NULL
);

CREATE TABLE IF NOT EXISTS pendingnotifications (
	id SERIAL PRIMARY KEY,
	subscriptionid UUID NOT NULL,
	indicationtype VARCHAR(512) NOT NULL,
	indicationproperties TEXT NULL,
	sourceinstanceproperties TEXT NULL,
	created TIMESTAMP NOT NULL
);

CREATE INDEX IF NOT EXISTS pendingnotifications_subscriptionid ON pendingnotifications (subscriptionid);

CREATE TABLE IF NOT EXISTS subscriptiontags (
	subscriptionid UUID NOT NULL,
	tag VARCHAR(512) NOT NULL
);

CREATE TABLE IF NOT EXISTS subscriptioncredentials (
	credentialkey VARCHAR(512) PRIMARY KEY,
	username VARCHAR(512) NOT NULL,
	password VARCHAR(512) NULL
);
