CREATE TABLE t_eb_mc_rptsnapshot_96 (fid BIGINT, fvalue VARCHAR(50), fstatus VARCHAR(2), fdescription VARCHAR(500), fsrcid BIGINT,
    fmainentity VARCHAR(50), fchildentity VARCHAR(50), fmainmetric VARCHAR(50), fchildmetric VARCHAR(50));
INSERT INTO t_eb_mc_rptsnapshot_96 VALUES
    (1, '1234.5', '1', NULL, 0, 'E01', 'E01', 'Amount', 'Amount'),
    (2, '0.125', '2', '{"description": "成员%s未映射", "resourceID": "ErpReceive_1", "params": [{"zh_CN": "销售部"}]}', 0, 'E02', 'E02', 'Ratio', 'Ratio'),
    (3, '99', '0', NULL, 0, 'E03', 'E03', 'Amount', 'Amount');
