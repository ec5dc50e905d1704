-- Stand-in for the repository database, a server that can't be had here:
-- the tables, views and procedures that the code's SQL names, in PostgreSQL,
-- and a small sample repository. stubs/repository-db loads it.

create table i$sdd_files (
  irid         numeric not null,
  ivid         numeric primary key,
  name         varchar(256) not null,
  contents_blob oid,
  os_timestamp timestamp,
  crc          numeric,
  kind         varchar(1),
  file_size    numeric
);
create table i$sdd_folders (
  irid numeric not null,
  ivid numeric primary key,
  name varchar(256) not null
);
create table i$sdd_folder_members (
  parent_ivid   numeric not null,
  member_object numeric not null
);
create table i$sdd_configuration_members (
  config_ivid numeric not null,
  object_ivid numeric not null
);
create table i$sdd_wa_context (
  workarea_irid numeric not null,
  object_ivid   numeric not null
);
create table sdd_workareas (
  irid numeric primary key,
  name varchar(256) not null unique
);
create table odwa_preferences (
  preference_name  varchar(64) primary key,
  preference_value varchar(256)
);

create view sdd_files as select * from i$sdd_files;
create view ci_primary_access_files as select * from i$sdd_files;
create view ci_folders as select * from i$sdd_folders;

create function to_char(numeric) returns text
  language sql immutable as $$ select $1::text $$;

create schema cdwp_fil;

-- records the new size and time of a file and trims its stored contents to that size
create function cdwp_fil.update_file(p_ivid numeric, p_size bigint, p_tool text) returns void
  language plpgsql as $$
declare
  l_blob oid;
  l_fd   integer;
begin
  update i$sdd_files set file_size = p_size, os_timestamp = now()
   where ivid = p_ivid returning contents_blob into l_blob;
  l_fd := lo_open(l_blob, x'60000'::integer);
  perform lo_truncate64(l_fd, p_size);
  perform lo_close(l_fd);
end $$;

-- the lines of an HTTP buffer: a header line, then a page warning that the file is stored compressed
create function cdwp_fil.warn_compressed_file(p_ivid numeric) returns text[]
  language sql as $$
  select array['Content-type: text/html',
               '<HTML><HEAD><TITLE>Compressed file</TITLE></HEAD><BODY>',
               '<P>File ' || name || ' is stored compressed and cannot be downloaded.</P>',
               '</BODY></HTML>']
    from i$sdd_files where ivid = p_ivid $$;

create schema getbuf;

-- runs the call it is given and returns the lines that it wrote
create function getbuf.get_htp_buffer(p_call text, out p_buffer text[])
  language plpgsql as $$
begin
  execute 'select ' || p_call into p_buffer;
end $$;

create schema cdwpbase;

create function cdwpbase.setWorkareaByIrid(p_irid numeric) returns void
  language plpgsql as $$
begin
  perform 1 from sdd_workareas where irid = p_irid;
  if not found then
    raise exception 'Workarea % does not exist', p_irid;
  end if;
  perform set_config('jr_context.workarea', p_irid::text, false);
end $$;

create schema jr_context;

create function jr_context.set_workarea(p_name text) returns void
  language sql as $$
  select cdwpbase.setWorkareaByIrid((select irid from sdd_workareas where name = p_name)) $$;

-- Sample repository: workarea MAIN sees folder docs (201) with readme.txt,
-- notes.txt, archive.z (kind Z), empty.txt (no contents) and subfolder sub (211)
-- holding deep.txt; configuration 900 holds an older readme.txt and sub with
-- deep.txt. upload.txt and file 696974300180405950931977267979132284 are in no folder.
insert into sdd_workareas values (100, 'MAIN');
insert into odwa_preferences values ('charset', 'UTF-8');

insert into i$sdd_folders values (200, 201, 'docs'), (210, 211, 'sub');

insert into i$sdd_files (irid, ivid, name, contents_blob, os_timestamp, kind, file_size)
select irid, ivid, name,
       case when txt is not null then lo_from_bytea(0, convert_to(txt, 'UTF8')) end,
       now(), kind, coalesce(octet_length(txt), 0)
  from (values (300, 301, 'readme.txt', 'F', 'Hello from the repository' || chr(10)),
               (300, 302, 'readme.txt', 'F', 'Old readme' || chr(10)),
               (310, 311, 'notes.txt', 'F', 'Some notes' || chr(10)),
               (320, 321, 'archive.z', 'Z', 'compressed data'),
               (330, 331, 'empty.txt', 'F', null),
               (340, 341, 'deep.txt', 'F', 'Deep down' || chr(10)),
               (350, 351, 'upload.txt', 'F', 'Before the upload' || chr(10)),
               (696974300180405950931977267979132283, 696974300180405950931977267979132284,
                'check.txt', 'F', 'Checked from the command line' || chr(10)))
       as v(irid, ivid, name, kind, txt);

insert into i$sdd_folder_members values
  (201, 300), (201, 310), (201, 320), (201, 330), (201, 210), (211, 340);

insert into i$sdd_wa_context
select 100, ivid from i$sdd_files where ivid <> 302
union all select 100, ivid from i$sdd_folders;

insert into i$sdd_configuration_members values (900, 302), (900, 211), (900, 341);
