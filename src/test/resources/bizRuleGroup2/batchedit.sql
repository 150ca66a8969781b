INSERT INTO t_eb_bizruleset (fid, fmodel) VALUES (111, 10);
