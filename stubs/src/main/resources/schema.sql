-- The platform's own tables that the project's SQL reads, only the columns it uses.
create table t_meta_entityinfo (fid varchar(100), ftableid bigint);
create table t_botp_billtracker (fsbillid bigint, ftbillid bigint, fstableid bigint, fttableid bigint);
