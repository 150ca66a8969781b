INSERT INTO t_eb_model (fid, freporttype) VALUES (10, '7'), (20, '1');
INSERT INTO t_eb_modelperm (fid, fmodelid) VALUES (500, 10), (501, 20);
INSERT INTO t_eb_modelpermentry (fentryid, fid, fusers) VALUES (1, 500, 1), (2, 501, 2);
INSERT INTO t_perm_userperm (fid, fuserid, forgid) VALUES ('P1', 1, 10), ('P2', 2, 20);
