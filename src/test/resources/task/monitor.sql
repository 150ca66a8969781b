INSERT INTO t_eb_dataset (fid, fmodel, fbizmodelid) VALUES (50, 10, 40);
UPDATE t_eb_template SET fdatasetid = 50;
