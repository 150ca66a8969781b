INSERT INTO t_eb_bgcontrolrecord (fid, fmodelid, fbizid, fentitynumber, fbiznumber, fcreatetime, fcreatorid, fentityid, faccountid, fmetricid)
    VALUES (1, 11, '1801', 'er_reimbursebill', 'BX-001', TIMESTAMP '2026-02-01 09:00:00', 91, 1102, 1202, 1602);
INSERT INTO t_eb_bgcontrolrecord (fid, fmodelid, fbizid, fentitynumber, fbiznumber, fcreatetime, fcreatorid, fentityid, faccountid, fmetricid)
    VALUES (2, 11, '1802', 'er_reimbursebill', 'BX-002', TIMESTAMP '2026-02-03 09:00:00', 91, 9999, 1202, 1602);
