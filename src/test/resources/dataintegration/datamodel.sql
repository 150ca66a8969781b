INSERT INTO t_eb_structofaccount (fid, fmodelid, fdataset) VALUES (5001, 10, 30), (5002, 10, 30);
