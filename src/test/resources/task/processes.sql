INSERT INTO t_eb_taskprocess (fid, ftaskid, ftemplateid, forgid) VALUES (901, 810, 601, 101), (902, 810, 601, 102), (903, 811, 602, 101);
INSERT INTO t_eb_taskproces_executors (fpkid, fid, fbasedataid) VALUES (1, 901, 7), (2, 902, 8), (3, 903, 7);
INSERT INTO t_eb_taskprosupervisor (fid, fsupervisorid) VALUES (901, 8);
INSERT INTO t_eb_reportprocess (fid, fmodel, fperiod, fdatatype, fversion, ftemplate, fentity, fstatus) VALUES
    (951, 10, 501, 503, 502, 601, 101, '4'), (952, 10, 501, 503, 502, 601, 102, '1'), (953, 10, 501, 503, 502, 602, 101, '2');
