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
-- The "netflow" values the collectors and the Elasticsearch clean-ups read with no fallback, at
-- their FlowConfigurationDefaults values (sizes in GB, 0 is no limit; ELASTIC_DISK_RAW in percent).
INSERT INTO framework.system_property (tag, name, type, value) VALUES
    ('netflow', 'SOCKET_PORT', 'INTEGER', '2055'), ('netflow', 'SOCKET_TIMEOUT', 'INTEGER', '5'),
    ('netflow', 'S_FLOW_SOCKET_PORT', 'INTEGER', '6343'), ('netflow', 'S_FLOW_SOCKET_TIMEOUT', 'INTEGER', '5'),
    ('netflow', 'END_USER_COLLECTION_PORT', 'INTEGER', '514'), ('netflow', 'END_USER_COLLECTION_PORT_TIMEOUT', 'INTEGER', '5'),
    ('netflow', 'ELASTICSEARCH', 'BOOLEAN', 'true'),
    ('netflow', 'ELASTIC_MAX_SIZE_GB', 'DOUBLE', '0.0'), ('netflow', 'ELASTIC_MAX_SIZE_DAYS', 'INTEGER', '0'),
    ('netflow', 'ELASTIC_MAX_SIZE_RAW_GB', 'DOUBLE', '0.0'), ('netflow', 'ELASTIC_MAX_SIZE_RAW_DAYS', 'INTEGER', '0'),
    ('netflow', 'ELASTIC_DISK_RAW', 'INTEGER', '0');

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

-- Alarms, events and e-mail: users to notify, NetFlow alarms (throughput and volume), events

-- A user the alarms notify by e-mail (model.login.User).
CREATE TABLE framework.app_user (
    id    BIGSERIAL PRIMARY KEY,
    email VARCHAR(320) NOT NULL
);

-- NetFlow alarms. kind THROUGHPUT is checked on the counters of every writer run, VOLUME by the
-- volume-alarm job over alarm_period. scope_type, object_type and alarm_period are enum names;
-- criterion_id is the root of the alarm's criterion tree (filter.criterion).
CREATE TABLE event_alarm_action.netflow_alarm (
    id                  BIGSERIAL PRIMARY KEY,
    kind                VARCHAR(16)  NOT NULL CHECK (kind IN ('THROUGHPUT', 'VOLUME')),
    name                VARCHAR(255) NOT NULL UNIQUE,
    message             TEXT,
    level               VARCHAR(32),
    criterion_id        BIGINT       NOT NULL,
    scope_type          VARCHAR(16)  NOT NULL,
    scope_id            VARCHAR(64),
    object_type         VARCHAR(16)  NOT NULL,
    included_object_ids TEXT,
    excluded_object_ids TEXT,
    alarm_period        VARCHAR(16)
);

-- The users each alarm notifies.
CREATE TABLE event_alarm_action.netflow_alarm_user (
    alarm_id BIGINT NOT NULL REFERENCES event_alarm_action.netflow_alarm (id) ON DELETE CASCADE,
    user_id  BIGINT NOT NULL REFERENCES framework.app_user (id) ON DELETE CASCADE,
    PRIMARY KEY (alarm_id, user_id)
);

-- Events (model.event.Event): end_time is NULL while the event is active. source_ip is the
-- address text; module is the framework.module tag.
CREATE TABLE event_alarm_action.event (
    id                    BIGSERIAL PRIMARY KEY,
    activator_description TEXT        NOT NULL,
    activator_condition   TEXT,
    level                 VARCHAR(32),
    source_ip             VARCHAR(64),
    source_description    TEXT        NOT NULL,
    start_message         TEXT,
    triggering_values     TEXT,
    start_time            TIMESTAMP   NOT NULL,
    end_time              TIMESTAMP,
    module                VARCHAR(64) REFERENCES framework.module (tag)
);
CREATE INDEX event_active ON event_alarm_action.event (module) WHERE end_time IS NULL;
CREATE INDEX event_end_time ON event_alarm_action.event (end_time);

-- User mapping (syslog): users, their sessions on addresses, the user-defined syslog filters

-- A user from syslog logons; the id is the user id of the per-user counters.
CREATE TABLE netflow.end_user (
    id       BIGSERIAL PRIMARY KEY,
    username VARCHAR(255) NOT NULL,
    domain   VARCHAR(255),
    UNIQUE (username, domain)
);

-- A user's logon on an address (its text); end_time is NULL while the session is open.
CREATE TABLE netflow.user_session (
    id         BIGSERIAL PRIMARY KEY,
    user_id    BIGINT      NOT NULL REFERENCES netflow.end_user (id) ON DELETE CASCADE,
    ip_address VARCHAR(64) NOT NULL,
    start_time TIMESTAMP   NOT NULL,
    end_time   TIMESTAMP
);
CREATE INDEX user_session_open ON netflow.user_session (ip_address) WHERE end_time IS NULL;
CREATE INDEX user_session_user ON netflow.user_session (user_id, start_time);

-- A user-defined syslog filter: match_string with <USERNAME>, <DOMAIN>, <USER-IP>; filter_type a
-- UserFilterType name; criterion_id the root of the criterion on the sender's address (filter.criterion).
CREATE TABLE netflow.user_mapping_filter (
    id           BIGSERIAL PRIMARY KEY,
    match_string TEXT        NOT NULL,
    filter_type  VARCHAR(32) NOT NULL,
    criterion_id BIGINT      NOT NULL,
    active       BOOLEAN     NOT NULL
);

-- Traffic tables (exporter, interface, pattern and user traffic per grain): the masters of the
-- weekly partitions that PartitionManager creates (<master>_<yyyyMMdd>, INHERITS the master), with
-- the columns the writers (ExporterWriter, InterfaceWriter, PatternWriter, UserMappingWriter) insert.
-- G2 and G3 have the columns of G1. id comes from the sequence of the G1 master (partitions and
-- the G2/G3 masters share it); rows are deleted per exporter by DeleteTrafficManager.
CREATE TABLE netflow.exporter_device_as_g1 (
    id BIGSERIAL PRIMARY KEY, time TIMESTAMP NOT NULL, exporter INET, "as" INTEGER, byte_src BIGINT,
    byte_dst BIGINT, pack_src BIGINT, pack_dst BIGINT, flow_src BIGINT, flow_dst BIGINT
);
CREATE TABLE netflow.exporter_device_as_g2 (LIKE netflow.exporter_device_as_g1 INCLUDING ALL);
CREATE TABLE netflow.exporter_device_as_g3 (LIKE netflow.exporter_device_as_g1 INCLUDING ALL);
CREATE TABLE netflow.exporter_device_conversation_g1 (
    id BIGSERIAL PRIMARY KEY, time TIMESTAMP NOT NULL, exporter INET, source INET, destination INET,
    service INTEGER, protocol INTEGER, is_source_initiator BOOLEAN, byte_src BIGINT, pack_src BIGINT,
    flow_src BIGINT, byte_dst BIGINT, pack_dst BIGINT, flow_dst BIGINT
);
CREATE TABLE netflow.exporter_device_conversation_g2 (LIKE netflow.exporter_device_conversation_g1 INCLUDING ALL);
CREATE TABLE netflow.exporter_device_conversation_g3 (LIKE netflow.exporter_device_conversation_g1 INCLUDING ALL);
CREATE TABLE netflow.exporter_device_host_g1 (
    id BIGSERIAL PRIMARY KEY, time TIMESTAMP NOT NULL, exporter INET, host INET, byte_src BIGINT,
    byte_dst BIGINT, pack_src BIGINT, pack_dst BIGINT, flow_src BIGINT, flow_dst BIGINT
);
CREATE TABLE netflow.exporter_device_host_g2 (LIKE netflow.exporter_device_host_g1 INCLUDING ALL);
CREATE TABLE netflow.exporter_device_host_g3 (LIKE netflow.exporter_device_host_g1 INCLUDING ALL);
CREATE TABLE netflow.exporter_device_protocol_g1 (
    id BIGSERIAL PRIMARY KEY, time TIMESTAMP NOT NULL, exporter INET, protocol INTEGER, byte BIGINT,
    pack BIGINT, flow BIGINT
);
CREATE TABLE netflow.exporter_device_protocol_g2 (LIKE netflow.exporter_device_protocol_g1 INCLUDING ALL);
CREATE TABLE netflow.exporter_device_protocol_g3 (LIKE netflow.exporter_device_protocol_g1 INCLUDING ALL);
CREATE TABLE netflow.exporter_device_qos_g1 (
    id BIGSERIAL PRIMARY KEY, time TIMESTAMP NOT NULL, exporter INET, tos INTEGER, byte BIGINT,
    pack BIGINT, flow BIGINT
);
CREATE TABLE netflow.exporter_device_qos_g2 (LIKE netflow.exporter_device_qos_g1 INCLUDING ALL);
CREATE TABLE netflow.exporter_device_qos_g3 (LIKE netflow.exporter_device_qos_g1 INCLUDING ALL);
CREATE TABLE netflow.exporter_device_service_g1 (
    id BIGSERIAL PRIMARY KEY, time TIMESTAMP NOT NULL, exporter INET, port INTEGER, byte_src BIGINT,
    byte_dst BIGINT, pack_src BIGINT, pack_dst BIGINT, flow_src BIGINT, flow_dst BIGINT
);
CREATE TABLE netflow.exporter_device_service_g2 (LIKE netflow.exporter_device_service_g1 INCLUDING ALL);
CREATE TABLE netflow.exporter_device_service_g3 (LIKE netflow.exporter_device_service_g1 INCLUDING ALL);
CREATE TABLE netflow.exporter_device_total_g1 (
    id BIGSERIAL PRIMARY KEY, time TIMESTAMP NOT NULL, exporter INET, byte BIGINT, pack BIGINT,
    flow BIGINT, byte_init BIGINT, pack_init BIGINT, flow_init BIGINT, byte_resp BIGINT, pack_resp BIGINT,
    flow_resp BIGINT
);
CREATE TABLE netflow.exporter_device_total_g2 (LIKE netflow.exporter_device_total_g1 INCLUDING ALL);
CREATE TABLE netflow.exporter_device_total_g3 (LIKE netflow.exporter_device_total_g1 INCLUDING ALL);
CREATE TABLE netflow.exporter_interface_as_g1 (
    id BIGSERIAL PRIMARY KEY, time TIMESTAMP NOT NULL, exporter INET, interface INTEGER, "as" INTEGER,
    byte_in_src BIGINT, byte_in_dst BIGINT, byte_out_src BIGINT, byte_out_dst BIGINT, pack_in_src BIGINT,
    pack_in_dst BIGINT, pack_out_src BIGINT, pack_out_dst BIGINT, flow_in_src BIGINT, flow_in_dst BIGINT,
    flow_out_src BIGINT, flow_out_dst BIGINT
);
CREATE TABLE netflow.exporter_interface_as_g2 (LIKE netflow.exporter_interface_as_g1 INCLUDING ALL);
CREATE TABLE netflow.exporter_interface_as_g3 (LIKE netflow.exporter_interface_as_g1 INCLUDING ALL);
CREATE TABLE netflow.exporter_interface_conversation_g1 (
    id BIGSERIAL PRIMARY KEY, time TIMESTAMP NOT NULL, exporter INET, interface INTEGER, source INET,
    destination INET, service INTEGER, protocol INTEGER, is_source_initiator BOOLEAN, byte_src_in BIGINT,
    byte_src_out BIGINT, pack_src_in BIGINT, pack_src_out BIGINT, flow_src_in BIGINT, flow_src_out BIGINT,
    byte_dst_in BIGINT, byte_dst_out BIGINT, pack_dst_in BIGINT, pack_dst_out BIGINT, flow_dst_in BIGINT,
    flow_dst_out BIGINT
);
CREATE TABLE netflow.exporter_interface_conversation_g2 (LIKE netflow.exporter_interface_conversation_g1 INCLUDING ALL);
CREATE TABLE netflow.exporter_interface_conversation_g3 (LIKE netflow.exporter_interface_conversation_g1 INCLUDING ALL);
CREATE TABLE netflow.exporter_interface_host_g1 (
    id BIGSERIAL PRIMARY KEY, time TIMESTAMP NOT NULL, exporter INET, interface INTEGER, host INET,
    byte_in_src BIGINT, byte_in_dst BIGINT, byte_out_src BIGINT, byte_out_dst BIGINT, pack_in_src BIGINT,
    pack_in_dst BIGINT, pack_out_src BIGINT, pack_out_dst BIGINT, flow_in_src BIGINT, flow_in_dst BIGINT,
    flow_out_src BIGINT, flow_out_dst BIGINT
);
CREATE TABLE netflow.exporter_interface_host_g2 (LIKE netflow.exporter_interface_host_g1 INCLUDING ALL);
CREATE TABLE netflow.exporter_interface_host_g3 (LIKE netflow.exporter_interface_host_g1 INCLUDING ALL);
CREATE TABLE netflow.exporter_interface_protocol_g1 (
    id BIGSERIAL PRIMARY KEY, time TIMESTAMP NOT NULL, exporter INET, interface INTEGER, protocol INTEGER,
    byte_in BIGINT, byte_out BIGINT, pack_in BIGINT, pack_out BIGINT, flow_in BIGINT, flow_out BIGINT
);
CREATE TABLE netflow.exporter_interface_protocol_g2 (LIKE netflow.exporter_interface_protocol_g1 INCLUDING ALL);
CREATE TABLE netflow.exporter_interface_protocol_g3 (LIKE netflow.exporter_interface_protocol_g1 INCLUDING ALL);
CREATE TABLE netflow.exporter_interface_qos_g1 (
    id BIGSERIAL PRIMARY KEY, time TIMESTAMP NOT NULL, exporter INET, interface INTEGER, tos INTEGER,
    byte_in BIGINT, byte_out BIGINT, pack_in BIGINT, pack_out BIGINT, flow_in BIGINT, flow_out BIGINT
);
CREATE TABLE netflow.exporter_interface_qos_g2 (LIKE netflow.exporter_interface_qos_g1 INCLUDING ALL);
CREATE TABLE netflow.exporter_interface_qos_g3 (LIKE netflow.exporter_interface_qos_g1 INCLUDING ALL);
CREATE TABLE netflow.exporter_interface_service_g1 (
    id BIGSERIAL PRIMARY KEY, time TIMESTAMP NOT NULL, exporter INET, interface INTEGER, port INTEGER,
    byte_in_src BIGINT, byte_in_dst BIGINT, byte_out_src BIGINT, byte_out_dst BIGINT, pack_in_src BIGINT,
    pack_in_dst BIGINT, pack_out_src BIGINT, pack_out_dst BIGINT, flow_in_src BIGINT, flow_in_dst BIGINT,
    flow_out_src BIGINT, flow_out_dst BIGINT
);
CREATE TABLE netflow.exporter_interface_service_g2 (LIKE netflow.exporter_interface_service_g1 INCLUDING ALL);
CREATE TABLE netflow.exporter_interface_service_g3 (LIKE netflow.exporter_interface_service_g1 INCLUDING ALL);
CREATE TABLE netflow.exporter_interface_total_g1 (
    id BIGSERIAL PRIMARY KEY, time TIMESTAMP NOT NULL, exporter INET, interface INTEGER, byte_in BIGINT,
    byte_out BIGINT, pack_in BIGINT, pack_out BIGINT, flow_in BIGINT, flow_out BIGINT, byte_init BIGINT,
    byte_resp BIGINT, pack_init BIGINT, pack_resp BIGINT, flow_init BIGINT, flow_resp BIGINT
);
CREATE TABLE netflow.exporter_interface_total_g2 (LIKE netflow.exporter_interface_total_g1 INCLUDING ALL);
CREATE TABLE netflow.exporter_interface_total_g3 (LIKE netflow.exporter_interface_total_g1 INCLUDING ALL);
CREATE TABLE netflow.pattern_subnet_as_g1 (
    id BIGSERIAL PRIMARY KEY, time TIMESTAMP NOT NULL, pattern BIGINT, subnet BIGINT, set BIGINT,
    "as" INTEGER, byte_in_src BIGINT, byte_in_dst BIGINT, byte_out_src BIGINT, byte_out_dst BIGINT,
    pack_in_src BIGINT, pack_in_dst BIGINT, pack_out_src BIGINT, pack_out_dst BIGINT, flow_in_src BIGINT,
    flow_in_dst BIGINT, flow_out_src BIGINT, flow_out_dst BIGINT
);
CREATE TABLE netflow.pattern_subnet_as_g2 (LIKE netflow.pattern_subnet_as_g1 INCLUDING ALL);
CREATE TABLE netflow.pattern_subnet_as_g3 (LIKE netflow.pattern_subnet_as_g1 INCLUDING ALL);
CREATE TABLE netflow.pattern_subnet_conversation_g1 (
    id BIGSERIAL PRIMARY KEY, time TIMESTAMP NOT NULL, pattern BIGINT, subnet BIGINT, set BIGINT,
    source INET, destination INET, service INTEGER, protocol INTEGER, is_source_initiator BOOLEAN,
    byte_src_in BIGINT, byte_src_out BIGINT, pack_src_in BIGINT, pack_src_out BIGINT, flow_src_in BIGINT,
    flow_src_out BIGINT, byte_dst_in BIGINT, byte_dst_out BIGINT, pack_dst_in BIGINT, pack_dst_out BIGINT,
    flow_dst_in BIGINT, flow_dst_out BIGINT
);
CREATE TABLE netflow.pattern_subnet_conversation_g2 (LIKE netflow.pattern_subnet_conversation_g1 INCLUDING ALL);
CREATE TABLE netflow.pattern_subnet_conversation_g3 (LIKE netflow.pattern_subnet_conversation_g1 INCLUDING ALL);
CREATE TABLE netflow.pattern_subnet_host_g1 (
    id BIGSERIAL PRIMARY KEY, time TIMESTAMP NOT NULL, pattern BIGINT, subnet BIGINT, set BIGINT,
    host INET, byte_in_src BIGINT, byte_in_dst BIGINT, byte_out_src BIGINT, byte_out_dst BIGINT,
    pack_in_src BIGINT, pack_in_dst BIGINT, pack_out_src BIGINT, pack_out_dst BIGINT, flow_in_src BIGINT,
    flow_in_dst BIGINT, flow_out_src BIGINT, flow_out_dst BIGINT
);
CREATE TABLE netflow.pattern_subnet_host_g2 (LIKE netflow.pattern_subnet_host_g1 INCLUDING ALL);
CREATE TABLE netflow.pattern_subnet_host_g3 (LIKE netflow.pattern_subnet_host_g1 INCLUDING ALL);
CREATE TABLE netflow.pattern_subnet_protocol_g1 (
    id BIGSERIAL PRIMARY KEY, time TIMESTAMP NOT NULL, pattern BIGINT, subnet BIGINT, set BIGINT,
    protocol INTEGER, byte_in BIGINT, byte_out BIGINT, pack_in BIGINT, pack_out BIGINT, flow_in BIGINT,
    flow_out BIGINT
);
CREATE TABLE netflow.pattern_subnet_protocol_g2 (LIKE netflow.pattern_subnet_protocol_g1 INCLUDING ALL);
CREATE TABLE netflow.pattern_subnet_protocol_g3 (LIKE netflow.pattern_subnet_protocol_g1 INCLUDING ALL);
CREATE TABLE netflow.pattern_subnet_qos_g1 (
    id BIGSERIAL PRIMARY KEY, time TIMESTAMP NOT NULL, pattern BIGINT, subnet BIGINT, set BIGINT,
    tos INTEGER, byte_in BIGINT, byte_out BIGINT, pack_in BIGINT, pack_out BIGINT, flow_in BIGINT,
    flow_out BIGINT
);
CREATE TABLE netflow.pattern_subnet_qos_g2 (LIKE netflow.pattern_subnet_qos_g1 INCLUDING ALL);
CREATE TABLE netflow.pattern_subnet_qos_g3 (LIKE netflow.pattern_subnet_qos_g1 INCLUDING ALL);
CREATE TABLE netflow.pattern_subnet_service_g1 (
    id BIGSERIAL PRIMARY KEY, time TIMESTAMP NOT NULL, pattern BIGINT, subnet BIGINT, set BIGINT,
    port INTEGER, byte_in_src BIGINT, byte_in_dst BIGINT, byte_out_src BIGINT, byte_out_dst BIGINT,
    pack_in_src BIGINT, pack_in_dst BIGINT, pack_out_src BIGINT, pack_out_dst BIGINT, flow_in_src BIGINT,
    flow_in_dst BIGINT, flow_out_src BIGINT, flow_out_dst BIGINT
);
CREATE TABLE netflow.pattern_subnet_service_g2 (LIKE netflow.pattern_subnet_service_g1 INCLUDING ALL);
CREATE TABLE netflow.pattern_subnet_service_g3 (LIKE netflow.pattern_subnet_service_g1 INCLUDING ALL);
CREATE TABLE netflow.pattern_subnet_total_g1 (
    id BIGSERIAL PRIMARY KEY, time TIMESTAMP NOT NULL, pattern BIGINT, subnet BIGINT, set BIGINT,
    byte_in BIGINT, byte_out BIGINT, pack_in BIGINT, pack_out BIGINT, flow_in BIGINT, flow_out BIGINT
);
CREATE TABLE netflow.pattern_subnet_total_g2 (LIKE netflow.pattern_subnet_total_g1 INCLUDING ALL);
CREATE TABLE netflow.pattern_subnet_total_g3 (LIKE netflow.pattern_subnet_total_g1 INCLUDING ALL);
CREATE TABLE netflow.user_mapping_as_g1 (
    id BIGSERIAL PRIMARY KEY, time TIMESTAMP NOT NULL, user_id BIGINT, "as" INTEGER, byte_upload BIGINT,
    byte_download BIGINT, pack_upload BIGINT, pack_download BIGINT, flow_upload BIGINT,
    flow_download BIGINT
);
CREATE TABLE netflow.user_mapping_as_g2 (LIKE netflow.user_mapping_as_g1 INCLUDING ALL);
CREATE TABLE netflow.user_mapping_as_g3 (LIKE netflow.user_mapping_as_g1 INCLUDING ALL);
CREATE TABLE netflow.user_mapping_conversation_g1 (
    id BIGSERIAL PRIMARY KEY, time TIMESTAMP NOT NULL, user_id BIGINT, source INET, destination INET,
    service INTEGER, protocol INTEGER, is_source_initiator BOOLEAN, byte_upload BIGINT,
    byte_download BIGINT, pack_upload BIGINT, pack_download BIGINT, flow_upload BIGINT,
    flow_download BIGINT
);
CREATE TABLE netflow.user_mapping_conversation_g2 (LIKE netflow.user_mapping_conversation_g1 INCLUDING ALL);
CREATE TABLE netflow.user_mapping_conversation_g3 (LIKE netflow.user_mapping_conversation_g1 INCLUDING ALL);
CREATE TABLE netflow.user_mapping_host_g1 (
    id BIGSERIAL PRIMARY KEY, time TIMESTAMP NOT NULL, user_id BIGINT, host INET, byte_upload BIGINT,
    byte_download BIGINT, pack_upload BIGINT, pack_download BIGINT, flow_upload BIGINT,
    flow_download BIGINT
);
CREATE TABLE netflow.user_mapping_host_g2 (LIKE netflow.user_mapping_host_g1 INCLUDING ALL);
CREATE TABLE netflow.user_mapping_host_g3 (LIKE netflow.user_mapping_host_g1 INCLUDING ALL);
CREATE TABLE netflow.user_mapping_protocol_g1 (
    id BIGSERIAL PRIMARY KEY, time TIMESTAMP NOT NULL, user_id BIGINT, protocol INTEGER,
    byte_upload BIGINT, byte_download BIGINT, pack_upload BIGINT, pack_download BIGINT, flow_upload BIGINT,
    flow_download BIGINT
);
CREATE TABLE netflow.user_mapping_protocol_g2 (LIKE netflow.user_mapping_protocol_g1 INCLUDING ALL);
CREATE TABLE netflow.user_mapping_protocol_g3 (LIKE netflow.user_mapping_protocol_g1 INCLUDING ALL);
CREATE TABLE netflow.user_mapping_qos_g1 (
    id BIGSERIAL PRIMARY KEY, time TIMESTAMP NOT NULL, user_id BIGINT, tos INTEGER, byte_upload BIGINT,
    byte_download BIGINT, pack_upload BIGINT, pack_download BIGINT, flow_upload BIGINT,
    flow_download BIGINT
);
CREATE TABLE netflow.user_mapping_qos_g2 (LIKE netflow.user_mapping_qos_g1 INCLUDING ALL);
CREATE TABLE netflow.user_mapping_qos_g3 (LIKE netflow.user_mapping_qos_g1 INCLUDING ALL);
CREATE TABLE netflow.user_mapping_service_g1 (
    id BIGSERIAL PRIMARY KEY, time TIMESTAMP NOT NULL, user_id BIGINT, port INTEGER, byte_upload BIGINT,
    byte_download BIGINT, pack_upload BIGINT, pack_download BIGINT, flow_upload BIGINT,
    flow_download BIGINT
);
CREATE TABLE netflow.user_mapping_service_g2 (LIKE netflow.user_mapping_service_g1 INCLUDING ALL);
CREATE TABLE netflow.user_mapping_service_g3 (LIKE netflow.user_mapping_service_g1 INCLUDING ALL);
CREATE TABLE netflow.user_mapping_total_g1 (
    id BIGSERIAL PRIMARY KEY, time TIMESTAMP NOT NULL, user_id BIGINT, byte_upload BIGINT,
    byte_download BIGINT, pack_upload BIGINT, pack_download BIGINT, flow_upload BIGINT,
    flow_download BIGINT
);
CREATE TABLE netflow.user_mapping_total_g2 (LIKE netflow.user_mapping_total_g1 INCLUDING ALL);
CREATE TABLE netflow.user_mapping_total_g3 (LIKE netflow.user_mapping_total_g1 INCLUDING ALL);

-- Configuration model: filters and criteria, devices, counter configuration, sampling, traffic
-- patterns, services and protocols

CREATE SCHEMA filter;
CREATE SCHEMA device;
CREATE SCHEMA mapping;

-- Criterion trees (model.filter). kind SIMPLE compares the field field_name with value by operator
-- (ADDRESS_EQUALS, ADDRESS_IN, EQUALS, NOT_EQUALS, GREATER_THAN, LESS_THAN, or ==, IN, =, !=, >, <);
-- kind COMPOSITE joins its children (the rows with its id as parent_id, by position) with AND or OR.
CREATE TABLE filter.criterion (
    id         BIGSERIAL PRIMARY KEY,
    kind       VARCHAR(16) NOT NULL CHECK (kind IN ('SIMPLE', 'COMPOSITE')),
    operator   VARCHAR(32) NOT NULL,
    field_name VARCHAR(64),
    value      TEXT,
    parent_id  BIGINT REFERENCES filter.criterion (id) ON DELETE CASCADE,
    position   INTEGER,
    CHECK (kind = 'COMPOSITE' AND operator IN ('AND', 'OR')
        OR kind = 'SIMPLE' AND field_name IS NOT NULL AND value IS NOT NULL AND operator IN ('ADDRESS_EQUALS',
            'ADDRESS_IN', 'EQUALS', 'NOT_EQUALS', 'GREATER_THAN', 'LESS_THAN', '==', 'IN', '=', '!=', '>', '<'))
);

-- The filter of a service (NETFLOW: the flows the collector keeps): its actions, by position, and
-- the action for a flow no action matches. An action without a criterion matches every flow.
CREATE TABLE filter.filter_action_set (
    id             BIGSERIAL PRIMARY KEY,
    service_name   VARCHAR(64) NOT NULL UNIQUE,
    default_action VARCHAR(16) NOT NULL
);
CREATE TABLE filter.filter_action (
    id           BIGSERIAL PRIMARY KEY,
    set_id       BIGINT REFERENCES filter.filter_action_set (id) ON DELETE CASCADE,
    position     INTEGER,
    name         VARCHAR(255),
    description  TEXT,
    action       VARCHAR(16) NOT NULL,
    criterion_id BIGINT REFERENCES filter.criterion (id)
);

-- SNMP policies; timeout in milliseconds.
CREATE TABLE device.snmp_policy (
    id        BIGSERIAL PRIMARY KEY,
    name      VARCHAR(255) NOT NULL,
    version   VARCHAR(8)   NOT NULL,
    community VARCHAR(255) NOT NULL,
    port      INTEGER      NOT NULL,
    timeout   INTEGER      NOT NULL,
    retries   INTEGER      NOT NULL
);

-- Devices (model.device.Device), their types (NETWORK_DEVICE, EXPORTER), listed SNMP policies,
-- subdevices (interfaces, by SNMP index) and the subdevices' addresses; exporter_marked is when the
-- address was last marked as the one the device exports flows from. Addresses are text.
CREATE TABLE device.device (
    id                BIGSERIAL PRIMARY KEY,
    name              VARCHAR(255),
    description       TEXT,
    ip_address        VARCHAR(64),
    date_created      TIMESTAMP,
    primary_policy_id BIGINT REFERENCES device.snmp_policy (id)
);
CREATE INDEX device_ip_address ON device.device (ip_address);
CREATE TABLE device.device_type (
    device_id BIGINT      NOT NULL REFERENCES device.device (id) ON DELETE CASCADE,
    type      VARCHAR(32) NOT NULL,
    PRIMARY KEY (device_id, type)
);
CREATE TABLE device.device_policy (
    device_id BIGINT  NOT NULL REFERENCES device.device (id) ON DELETE CASCADE,
    policy_id BIGINT  NOT NULL REFERENCES device.snmp_policy (id) ON DELETE CASCADE,
    position  INTEGER NOT NULL,
    PRIMARY KEY (device_id, position)
);
CREATE TABLE device.subdevice (
    id                BIGSERIAL PRIMARY KEY,
    device_id         BIGINT      NOT NULL REFERENCES device.device (id) ON DELETE CASCADE,
    if_index          VARCHAR(32) NOT NULL,
    name              VARCHAR(255),
    description       TEXT,
    subdevice_type    VARCHAR(32),
    netflow_interface BOOLEAN
);
CREATE TABLE device.subdevice_address (
    subdevice_id    BIGINT      NOT NULL REFERENCES device.subdevice (id) ON DELETE CASCADE,
    address         VARCHAR(64) NOT NULL,
    exporter_marked TIMESTAMP
);
CREATE INDEX subdevice_address_address ON device.subdevice_address (address);

-- Traffic patterns: criteria (criteria_type is a PatternCriteriaType name, criteria the value the
-- pattern criteria parse), subnet trees and address-set trees. A top-level subnet or set names its
-- pattern, a child its parent. Addresses are text ("10.0.0.0/8", "192.0.2.1").
CREATE TABLE netflow.structure_pattern (
    id BIGSERIAL PRIMARY KEY
);
CREATE TABLE netflow.pattern_criteria (
    id            BIGSERIAL PRIMARY KEY,
    pattern_id    BIGINT      NOT NULL REFERENCES netflow.structure_pattern (id) ON DELETE CASCADE,
    criteria_type VARCHAR(16) NOT NULL,
    criteria      TEXT        NOT NULL
);
CREATE TABLE netflow.structure_subnet (
    id         BIGSERIAL PRIMARY KEY,
    pattern_id BIGINT REFERENCES netflow.structure_pattern (id) ON DELETE CASCADE,
    parent_id  BIGINT REFERENCES netflow.structure_subnet (id) ON DELETE CASCADE,
    address    VARCHAR(64) NOT NULL,
    CHECK ((pattern_id IS NULL) <> (parent_id IS NULL))
);
CREATE TABLE netflow.structure_subnet_set (
    id         BIGSERIAL PRIMARY KEY,
    pattern_id BIGINT REFERENCES netflow.structure_pattern (id) ON DELETE CASCADE,
    parent_id  BIGINT REFERENCES netflow.structure_subnet_set (id) ON DELETE CASCADE,
    CHECK ((pattern_id IS NULL) <> (parent_id IS NULL))
);
CREATE TABLE netflow.structure_subnet_set_address (
    set_id  BIGINT      NOT NULL REFERENCES netflow.structure_subnet_set (id) ON DELETE CASCADE,
    address VARCHAR(64) NOT NULL
);

-- Counter configuration: which counters (counter_type: AS, CHILDREN, CONVERSATION, HOST, PROTOCOL,
-- QOS, SERVICE) are kept, and how many values each keeps (NULL or 0: the default), for one element
-- (configuration_type EXPORTER: device_id; INTERFACE: device_id and if_index; PATTERN: pattern_id;
-- SUBNET: subnet_id; SUBNET_SET: subnet_set_id; END_USER: user_id) or, in the default tables, for
-- the elements of a type without a configuration of their own. A counter without a row is not kept.
CREATE TABLE netflow.counter_configuration (
    id                 BIGSERIAL PRIMARY KEY,
    configuration_type VARCHAR(16) NOT NULL,
    device_id          BIGINT REFERENCES device.device (id) ON DELETE CASCADE,
    if_index           INTEGER,
    pattern_id         BIGINT REFERENCES netflow.structure_pattern (id) ON DELETE CASCADE,
    subnet_id          BIGINT REFERENCES netflow.structure_subnet (id) ON DELETE CASCADE,
    subnet_set_id      BIGINT REFERENCES netflow.structure_subnet_set (id) ON DELETE CASCADE,
    user_id            BIGINT
);
CREATE TABLE netflow.counter_configuration_value (
    configuration_id BIGINT      NOT NULL REFERENCES netflow.counter_configuration (id) ON DELETE CASCADE,
    counter_type     VARCHAR(16) NOT NULL,
    tracked          BOOLEAN     NOT NULL,
    values_to_keep   INTEGER,
    PRIMARY KEY (configuration_id, counter_type)
);
CREATE TABLE netflow.default_counter_configuration (
    id                 BIGSERIAL PRIMARY KEY,
    configuration_type VARCHAR(16) NOT NULL UNIQUE
);
CREATE TABLE netflow.default_counter_configuration_value (
    configuration_id BIGINT      NOT NULL REFERENCES netflow.default_counter_configuration (id) ON DELETE CASCADE,
    counter_type     VARCHAR(16) NOT NULL,
    tracked          BOOLEAN     NOT NULL,
    values_to_keep   INTEGER,
    PRIMARY KEY (configuration_id, counter_type)
);

-- Sampling: the byte, packet and flow counts of the listed exporters' flows are multiplied by the ratios.
CREATE TABLE netflow.exporter_sample_ratio (
    id            BIGSERIAL PRIMARY KEY,
    bytes_ratio   INTEGER NOT NULL,
    packets_ratio INTEGER NOT NULL,
    flows_ratio   INTEGER NOT NULL
);
CREATE TABLE netflow.exporter_sample_ratio_address (
    ratio_id BIGINT      NOT NULL REFERENCES netflow.exporter_sample_ratio (id) ON DELETE CASCADE,
    address  VARCHAR(64) NOT NULL
);

-- Services (a name and its transport ports) and IP protocol names; the well-known ones are given.
CREATE TABLE mapping.service (
    id   BIGSERIAL PRIMARY KEY,
    name VARCHAR(64) NOT NULL UNIQUE
);
CREATE TABLE mapping.service_port (
    id         BIGSERIAL PRIMARY KEY,
    service_id BIGINT  NOT NULL REFERENCES mapping.service (id) ON DELETE CASCADE,
    port       INTEGER NOT NULL CHECK (port BETWEEN 0 AND 65535)
);
CREATE TABLE mapping.protocol (
    number INTEGER PRIMARY KEY CHECK (number BETWEEN 0 AND 255),
    name   VARCHAR(32) NOT NULL
);
INSERT INTO mapping.protocol (number, name) VALUES (1, 'ICMP'), (2, 'IGMP'), (6, 'TCP'), (17, 'UDP'),
    (41, 'IPv6'), (47, 'GRE'), (50, 'ESP'), (51, 'AH'), (58, 'ICMPv6'), (89, 'OSPF'), (103, 'PIM'),
    (112, 'VRRP'), (132, 'SCTP');
INSERT INTO mapping.service (name) VALUES ('FTP'), ('SSH'), ('Telnet'), ('SMTP'), ('DNS'), ('DHCP'),
    ('HTTP'), ('POP3'), ('NTP'), ('IMAP'), ('SNMP'), ('LDAP'), ('HTTPS'), ('SMB'), ('Syslog'),
    ('IMAPS'), ('POP3S'), ('MS SQL'), ('MySQL'), ('RDP'), ('PostgreSQL');
INSERT INTO mapping.service_port (service_id, port) SELECT s.id, p.port FROM mapping.service s JOIN (VALUES
    ('FTP', 20), ('FTP', 21), ('SSH', 22), ('Telnet', 23), ('SMTP', 25), ('SMTP', 587), ('DNS', 53),
    ('DHCP', 67), ('DHCP', 68), ('HTTP', 80), ('HTTP', 8080), ('POP3', 110), ('NTP', 123), ('IMAP', 143),
    ('SNMP', 161), ('SNMP', 162), ('LDAP', 389), ('HTTPS', 443), ('SMB', 445), ('Syslog', 514),
    ('IMAPS', 993), ('POP3S', 995), ('MS SQL', 1433), ('MySQL', 3306), ('RDP', 3389), ('PostgreSQL', 5432)
    ) AS p (name, port) ON p.name = s.name;
