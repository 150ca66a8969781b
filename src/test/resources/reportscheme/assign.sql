INSERT INTO t_eb_rptscheme (fid, fstatus, fgroupid, fmodelid) VALUES (201, '1', 102, 10), (202, '2', 102, 10), (203, '1', 102, 10);
INSERT INTO t_eb_schemeassign (fid, fschemeid, fmodelid, fdefaultassign) VALUES (401, 201, 10, '1'), (402, 201, 10, '0');
