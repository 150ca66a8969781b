INSERT INTO t_eb_taskprocess (fid, ftaskid, ftemplateid, forgid) VALUES (1, 50, 900, 800), (2, 50, 900, 801), (3, 50, 900, 802);
INSERT INTO t_eb_taskproces_executors (fpkid, fid, fbasedataid) VALUES (11, 1, 1), (12, 2, 1), (13, 3, 1);
INSERT INTO t_eb_task (fid, fmodelid, ftasklistid) VALUES (50, 12, 60);
INSERT INTO t_eb_tasklist (fid, fmodelid, fdatetypeid, fversionid, fyearid) VALUES (60, 12, 70, 71, 72);
INSERT INTO t_eb_reportprocess (fid, fmodel, fperiod, fdatatype, fversion, ftemplate, fentity, fstatus) VALUES
    (1001, 12, 72, 70, 71, 900, 800, '1'), (1002, 12, 72, 70, 71, 900, 801, '3'), (1003, 12, 72, 70, 71, 900, 802, '2'),
    (1004, 12, 72, 70, 71, 900, 899, '4');
