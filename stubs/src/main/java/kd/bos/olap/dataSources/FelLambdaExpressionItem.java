// Stand-in for the host platform's OLAP computing expression: target members = value('source members').
package kd.bos.olap.dataSources;

public class FelLambdaExpressionItem {
    private String expressLeft;
    private String expression;

    public String getExpressLeft() {
        return expressLeft;
    }

    public void setExpressLeft(String expressLeft) {
        this.expressLeft = expressLeft;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    @Override
    public String toString() {
        return expressLeft + " = " + expression;
    }
}
