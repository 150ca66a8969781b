-- Tables and columns that the given SQL names, for the H2 database stand-in (PostgreSQL mode).

-- Data trace: adjust bills behind a cell (AdjustDocHandler) and budget control records (DataTraceControlHelper).
CREATE TABLE IF NOT EXISTS t_eb_adjustbill (fid BIGINT PRIMARY KEY, fmodel BIGINT, fbizmodelid BIGINT, fbillstatus VARCHAR(10),
    fapplydate TIMESTAMP, fversion BIGINT, fdatatype BIGINT, fchangetype BIGINT, fcurrency BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_adjdetail (fentryid BIGINT, fid BIGINT, fentity BIGINT, faccount BIGINT, fmetric BIGINT,
    finternalcompany BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_eb_adjustbill_bp (fid BIGINT, fbasedataid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_bgcontrolrecord (fid BIGINT, fmodelid BIGINT, fbizid VARCHAR(50), fentitynumber VARCHAR(100),
    fbiznumber VARCHAR(100), fcreatetime TIMESTAMP, fcreatorid BIGINT, fentityid BIGINT DEFAULT 0, faccountid BIGINT DEFAULT 0,
    fbudgetperiodid BIGINT DEFAULT 0, fcurrencyid BIGINT DEFAULT 0, fmetricid BIGINT DEFAULT 0,
    finternalcompanyid BIGINT DEFAULT 0, fprojectid BIGINT DEFAULT 0);

-- Home task statistics (BgmHomeTaskPlugin): task processes, their executors, tasks, task lists and report processes.
CREATE TABLE IF NOT EXISTS t_eb_taskprocess (fid BIGINT PRIMARY KEY, ftaskid BIGINT, ftemplateid BIGINT, forgid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_taskproces_executors (fpkid BIGINT, fid BIGINT, fbasedataid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_task (fid BIGINT PRIMARY KEY, fmodelid BIGINT, ftasklistid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_tasklist (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fdatetypeid BIGINT, fversionid BIGINT,
    fyearid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_reportprocess (fid BIGINT PRIMARY KEY, fmodel BIGINT, fperiod BIGINT, fdatatype BIGINT,
    fversion BIGINT, ftemplate BIGINT, fentity BIGINT, fstatus VARCHAR(10));

-- Report export and workbench: export records (ExportLogService), report notes (ReportAttachmentPlugin), templates that
-- report schemes give organisations (ReportPreparationListHelper, BatchExportClickEvt) and the schemes' assignments.
CREATE TABLE IF NOT EXISTS t_eb_exportfilelist (fid BIGINT PRIMARY KEY, fstatus VARCHAR(10), forder INT DEFAULT 0,
    fmodifydate TIMESTAMP, fmodifier BIGINT, ferrormsg VARCHAR(2000));
CREATE TABLE IF NOT EXISTS t_eb_reportattachment (fid BIGINT PRIMARY KEY, fattachmentcount INT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_eb_templateorg (fschemeid BIGINT, ftemplateid BIGINT, forgid BIGINT, frange INT DEFAULT 10);
CREATE TABLE IF NOT EXISTS t_eb_schemeassign (fschemeid BIGINT, fmodelid BIGINT, fyearid BIGINT, fversionid BIGINT,
    fdatatypeid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_rptscheme (fid BIGINT PRIMARY KEY, fstatus VARCHAR(10), fapplyscope VARCHAR(10), forgviewid BIGINT);
ALTER TABLE t_eb_taskprocess ADD COLUMN IF NOT EXISTS forgviewid BIGINT;

-- ERP permission upgrade (EpmDataUpgradeFormPlugin): models, model permissions and users' permissions.
CREATE TABLE IF NOT EXISTS t_eb_model (fid BIGINT PRIMARY KEY, freporttype VARCHAR(10));
CREATE TABLE IF NOT EXISTS t_eb_modelperm (fid BIGINT PRIMARY KEY, fmodelid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_modelpermentry (fentryid BIGINT, fid BIGINT, fusers BIGINT);
CREATE TABLE IF NOT EXISTS t_perm_userperm (fid VARCHAR(50) PRIMARY KEY, fuserid BIGINT, forgid BIGINT);
CREATE TABLE IF NOT EXISTS t_perm_userpermdetail (fid VARCHAR(50), fentryid VARCHAR(50), fseq INT, fcontrolmode VARCHAR(10),
    fpermitemid VARCHAR(50), fentitytypeid VARCHAR(100), fbizappid VARCHAR(50), fsource VARCHAR(10), fbizroleid BIGINT,
    fuserid BIGINT, fdimtype VARCHAR(50), fdimid BIGINT, fisincludesub VARCHAR(10));

-- Data model transfer check (DataModelOlapCheck): the accounts' datasets of the target model.
CREATE TABLE IF NOT EXISTS t_eb_structofaccount (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fdataset BIGINT);

-- Task monitoring (TaskProcessUtil): supervisors of task processes, schemes' assignments to organisations with their
-- range and excluded organisations, and the monitor's snapshot of report statuses.
CREATE TABLE IF NOT EXISTS t_eb_taskprosupervisor (fid BIGINT, fsupervisorid BIGINT);
ALTER TABLE t_eb_templateorg ADD COLUMN IF NOT EXISTS fid BIGINT;
ALTER TABLE t_eb_templateorg ADD COLUMN IF NOT EXISTS forgrange VARCHAR(10);
CREATE TABLE IF NOT EXISTS t_eb_temporgdelentity (fid BIGINT, fentity BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_taskmonitorcache (fid BIGINT PRIMARY KEY, fcreatetime TIMESTAMP, fmodelid BIGINT,
    fbizmodelid BIGINT, forgviewid BIGINT, fdatatypeid BIGINT, fversionid BIGINT, fbudgetperiodid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_taskmonitorentry (fid BIGINT, fentryid BIGINT, forgid BIGINT, ftemplateid BIGINT,
    fstatus VARCHAR(10));
CREATE TABLE IF NOT EXISTS t_eb_template (fid BIGINT PRIMARY KEY, fdatasetid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_dataset (fid BIGINT PRIMARY KEY, fmodel BIGINT, fbizmodelid BIGINT);

-- Business rule list (BizRuleGroupListPlugin2): custom configuration of the rules of a model.
CREATE TABLE IF NOT EXISTS t_eb_bizruleset (fid BIGINT PRIMARY KEY, fmodel BIGINT, fdefinedconfig VARCHAR(2000));

-- Dimensions (AddDimemsionPlugin, ExcelDimension): the business model's dimensions and views, the dataset's dimensions.
CREATE TABLE IF NOT EXISTS t_eb_viewentry (fid BIGINT, fentryid BIGINT, fseq INT, fdimensionid BIGINT, fviewid BIGINT,
    fviewgroupid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_datasetdim (fid BIGINT, fentryid BIGINT, fseq INT, fdatasetdim BIGINT);

-- Report scheme list (ReportSchemeListPlugin): the default assignment of a scheme group.
ALTER TABLE t_eb_schemeassign ADD COLUMN IF NOT EXISTS fid BIGINT;
ALTER TABLE t_eb_schemeassign ADD COLUMN IF NOT EXISTS fdefaultassign VARCHAR(10) DEFAULT '0';
ALTER TABLE t_eb_rptscheme ADD COLUMN IF NOT EXISTS fgroupid BIGINT;
ALTER TABLE t_eb_rptscheme ADD COLUMN IF NOT EXISTS fmodelid BIGINT;
-- Rolling budget (RollBudgetService): budget datasets by business model and application scenario, scheme init status.
CREATE TABLE IF NOT EXISTS t_eb_businessmodel (fid BIGINT PRIMARY KEY, fmodelid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_scenarioentry (fid BIGINT, fappscenarioid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_applicationscenario (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fnumber VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_eb_rollconfig (fid BIGINT PRIMARY KEY, finitstatus VARCHAR(10));
-- Rule execution (RuleExecCommand): the rule execution status of a data integration run.
CREATE TABLE IF NOT EXISTS t_eb_integration_log (fid BIGINT PRIMARY KEY, fruleexestatus VARCHAR(10));
-- Batch set rule range (BatchEditRulePlugin): a rule's use scope and views, with who changed them and when.
ALTER TABLE t_eb_bizruleset ADD COLUMN IF NOT EXISTS fusescope VARCHAR(8000);
ALTER TABLE t_eb_bizruleset ADD COLUMN IF NOT EXISTS fruleview VARCHAR(2000);
ALTER TABLE t_eb_bizruleset ADD COLUMN IF NOT EXISTS fmodifier BIGINT;
ALTER TABLE t_eb_bizruleset ADD COLUMN IF NOT EXISTS fmodifydate TIMESTAMP;
-- Template list (BgTemplateListPlugin): a template's catalog, moved up when its catalog is deleted, and its report
-- read-only flag.
ALTER TABLE t_eb_template ADD COLUMN IF NOT EXISTS ftemplatecatalogid BIGINT;
ALTER TABLE t_eb_template ADD COLUMN IF NOT EXISTS frptreadonly CHAR(1);
-- Add dimension (AddDimemsionPlugin): a view entry without a view group holds 0, as an empty reference does.
ALTER TABLE t_eb_viewentry ALTER COLUMN fviewgroupid SET DEFAULT 0;
ALTER TABLE t_eb_viewentry ALTER COLUMN fviewid SET DEFAULT 0;
-- Tables that hold the rows of an entity (or of an entry entity: entity.entry), which the entity helpers read and save.
COMMENT ON TABLE t_eb_bizruleset IS 'eb_bizruleset';
COMMENT ON TABLE t_eb_exportfilelist IS 'eb_exportfilelist';
COMMENT ON TABLE t_eb_reportattachment IS 'eb_reportattachment';
COMMENT ON TABLE t_eb_template IS 'eb_templateentity';
COMMENT ON TABLE t_eb_viewentry IS 'eb_businessmodel.viewentry';
COMMENT ON TABLE t_eb_datasetdim IS 'eb_dataset.entryentity';
