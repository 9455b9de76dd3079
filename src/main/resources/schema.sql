create table if not exists cb_spec (
	spec_id bigint primary key,
	spec_name varchar(255)
);

create table if not exists cb_api_subscriber (
	api_subscriber_id bigint auto_increment primary key,
	target_value varchar(64) not null,
	api_name varchar(64),
	api_id varchar(255),
	api_subscriber_type varchar(16),
	api_subscriber_target varchar(32),
	create_date timestamp,
	url varchar(1024),
	params varchar(2048),
	server_status varchar(8),
	auth_info varchar(2048),
	subscriber_data_type varchar(8)
);

create table if not exists cb_terminal (
	resource_id varchar(64) primary key,
	spec_id bigint
);

create table if not exists cb_terminal_relation (
	relation_id bigint auto_increment primary key,
	resource_id varchar(64),
	rel_resource_id varchar(64)
);

create table if not exists cb_terminal_message_spec (
	spec_id bigint primary key,
	resource_spec_id bigint,
	up_spec_id bigint,
	message_topic varchar(128)
);
