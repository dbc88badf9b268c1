insert into compute_host_process_meta (alias, type, log_file_pattern) values ('ocp_monagent', 'OCP_AGENT', '${logHome}/monagent.log');
insert into compute_host_process_meta (alias, type, log_file_pattern) values ('ocp_exporter', 'OCP_AGENT', '${logHome}/exporter.log');
insert into compute_host_agent_process_meta (process_meta_id, operable, start_mode)
    select id, true, 'ALWAYS' from compute_host_process_meta where alias = 'ocp_monagent';
insert into compute_host_agent_process_meta (process_meta_id, operable, start_mode)
    select id, true, 'OB_DEPLOYED,OB_PROXY_DEPLOYED' from compute_host_process_meta where alias = 'ocp_exporter';
