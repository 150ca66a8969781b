// Stand-in for the host platform's OLAP computing command: expressions run over the cells within the filters.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class ComputingCommandInfo extends CommandInfo {
    private final List<FelLambdaExpressionItem> expressionItems = new ArrayList<>();
    private String mainMeaName;
    private String mainDimName;

    public List<FelLambdaExpressionItem> getExpressionItems() {
        return expressionItems;
    }

    public String getMainMeaName() {
        return mainMeaName;
    }

    public void setMainMeaName(String mainMeaName) {
        this.mainMeaName = mainMeaName;
    }

    public String getMainDimName() {
        return mainDimName;
    }

    public void setMainDimName(String mainDimName) {
        this.mainDimName = mainDimName;
    }

    @Override
    public String toString() {
        return super.toString() + expressionItems;
    }
}
