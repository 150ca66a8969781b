INSERT INTO t_eb_templateorg (fschemeid, ftemplateid, forgid, frange) VALUES (80, 60, 1003, 10), (80, 60, 1004, 10);
