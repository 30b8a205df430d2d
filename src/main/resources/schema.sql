-- The program's PostgreSQL schema, loaded once into an empty database (see README: Database):
--   psql -h 127.0.0.1 -U flow -d flow -v ON_ERROR_STOP=1 -f src/main/resources/schema.sql
-- Each area adds its tables in a block of its own, headed by a comment naming it.

CREATE SCHEMA netflow;
CREATE SCHEMA framework;
CREATE SCHEMA event_alarm_action;

-- Persistence foundation: system properties, modules, service performance

-- One configuration value per (tag, name); type is BOOLEAN, INTEGER, DOUBLE or TEXT and value its text.
CREATE TABLE framework.system_property (
    tag   VARCHAR(64)  NOT NULL,
    name  VARCHAR(128) NOT NULL,
    type  VARCHAR(16)  NOT NULL,
    value TEXT,
    PRIMARY KEY (tag, name)
);

-- The program's modules (ModuleIdentificator); events belong to one of them.
CREATE TABLE framework.module (
    tag  VARCHAR(64) PRIMARY KEY,
    name VARCHAR(128) NOT NULL
);
INSERT INTO framework.module (tag, name) VALUES ('netflow', 'NetFlow');

-- One row per aggregation period (PerformancePersistanceJob inserts, TrafficAggregator sets aggregate).
-- Counts are numbers of packets, flows, nodes or counters; write, alarm, email and aggregate are
-- milliseconds; heap is kilobytes.
CREATE TABLE netflow.performance (
    time      TIMESTAMP NOT NULL,
    discards  BIGINT,
    packets   BIGINT,
    stored    BIGINT,
    missed    BIGINT,
    taken     BIGINT,
    dropped   BIGINT,
    filtered  BIGINT,
    nodes     BIGINT,
    counted   BIGINT,
    write     BIGINT,
    alarm     BIGINT,
    heap      BIGINT,
    email     BIGINT,
    aggregate BIGINT
);
CREATE INDEX performance_time ON netflow.performance (time);
