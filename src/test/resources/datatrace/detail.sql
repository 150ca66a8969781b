INSERT INTO t_eb_adjustbill (fid, fmodel, fbizmodelid, fbillstatus, fapplydate, fversion, fdatatype) VALUES (81, 10, 40, 'C', TIMESTAMP '2026-01-05 10:00:00', 4002, 5002);
INSERT INTO t_eb_adjdetail (fentryid, fid, fentity, faccount, fmetric) VALUES (82, 81, 1003, 2003, 6002);
INSERT INTO t_eb_adjustbill_bp (fid, fbasedataid) VALUES (81, 3002);
