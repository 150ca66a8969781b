INSERT INTO t_eb_dataset (fid, fmodel, fbizmodelid) VALUES (31, 10, 30);
INSERT INTO t_eb_businessmodel (fid, fmodelid) VALUES (30, 10);
INSERT INTO t_eb_scenarioentry (fid, fappscenarioid) VALUES (30, 35);
INSERT INTO t_eb_applicationscenario (fid, fmodelid, fnumber) VALUES (35, 10, '002');
INSERT INTO t_eb_rollconfig (fid, finitstatus) VALUES (40, '0');
