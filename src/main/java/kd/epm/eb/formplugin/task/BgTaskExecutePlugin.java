package kd.epm.eb.formplugin.task;

import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 编制任务执行：报表行在 entryentity 中，reportprocess 为报表
 */
public class BgTaskExecutePlugin extends AbstractFormPlugin {
}
