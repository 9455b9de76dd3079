delete from cb_api_subscriber;
delete from cb_spec;
delete from cb_terminal;
delete from cb_terminal_relation;
delete from cb_terminal_message_spec;
