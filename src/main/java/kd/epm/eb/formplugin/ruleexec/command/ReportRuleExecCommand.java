package kd.epm.eb.formplugin.ruleexec.command;

/**
 * 报表规则执行方案（eb_reportruleexeccase）的规则执行器，执行过程同 RuleExecCommand
 */
public class ReportRuleExecCommand extends RuleExecCommand {
}
