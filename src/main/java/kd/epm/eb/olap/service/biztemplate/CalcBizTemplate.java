/*
 * Evaluates each rule's right-hand arithmetic for every cell in a request's range and writes
 * changed results back to the cube. doService tokenizes the text after the first '=' once per rule
 * and expands the range into member combinations with addresses. It drops combinations that are
 * outside the request's row relations, then evaluates a fresh Expression for each remaining cell.
 * Expression is a recursive-descent parser whose member references are read through the same
 * OlapConnection, using the current cell's address as the base. Unchanged cells are skipped, and
 * changed cells are returned only when setReturnChangeData(true) was called first.
 */
package kd.epm.eb.olap.service.biztemplate;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.algo.olap.util.Util;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;

/**
 * 规则计算：对请求范围内的每个单元格，按规则右式取数计算并写回多维库。
 * 右式的成员引用 [维度.成员,...] 取本单元格换上这些成员后的值；引用的单元格全无数据时不写，
 * 部分无数据按 0 算；除以 0 不写。值有变化的单元格为变动单元格。
 */
public class CalcBizTemplate {

    /**
     * Each token may have leading whitespace and is one of three things: a bracketed reference
     * with no nested ']', an unsigned decimal number, or a single operator or parenthesis. Signs
     * are separate tokens, and unary minus is handled in parseFactor. Exponents and bare
     * identifiers match nothing, so tokenize rejects them.
     */
    private static final Pattern TOKEN = Pattern.compile("\\s*(\\[[^\\]]*\\]|\\d+(?:\\.\\d+)?|[-+*/()])");
    private static final String MEASURE = OlapCommService.DEFAULT_MEASURE;

    /**
     * Defaults to false, so doService returns an empty list unless the setter was called with true
     * beforehand.
     */
    private boolean returnChangeData;

    public static CalcBizTemplate newInstance() {
        return new CalcBizTemplate();
    }

    public void setReturnChangeData(boolean returnChangeData) {
        this.returnChangeData = returnChangeData;
    }

    public List<BGCell> doService(AlgoCalcRequest request) {
        List<BGCell> changeCells = new ArrayList<>(16);
        // Every read and save for every rule goes through this one connection, which is closed
        // when all rules are done.
        try (OlapConnection connection = new OlapConnection(AlgoCalcUtils.getCubeNumber(request.getDataSetId()))) {
            for (RuleDto rule : request.getRuleDtos()) {
                String formula = rule.getFormulaString();
                // When the formula has no '=', indexOf returns -1 and the whole formula is used.
                // For example "[X]=[Account.a1]*2" yields the tokens "[Account.a1]", "*", "2".
                List<String> tokens = tokenize(formula.substring(formula.indexOf('=') + 1));
                // Each rule runs over the whole range before the next rule starts, and the
                // addresses are rebuilt for every rule.
                for (Map<String, String> address : addresses(request.getMemberInfo())) {
                    if (!inRelation(request, address)) {
                        continue;
                    }
                    // A new Expression is needed per cell because pos, found and division0 hold
                    // the state of a single evaluation.
                    Expression expression = new Expression(tokens, address, connection);
                    BigDecimal value = expression.parseSum();
                    // The cell is skipped when every reference came back without data, or when any
                    // division had a zero divisor.
                    if (!expression.found || expression.division0) {
                        continue;
                    }
                    BigDecimal old = read(connection, address);
                    // compareTo ignores scale, so an old value of 1.0 and a new value of 1.00
                    // count as unchanged and nothing is written. A cell with no stored data always
                    // gets written.
                    if (old != null && old.compareTo(value) == 0) {
                        continue;
                    }
                    connection.save(address, MEASURE, value);
                    changeCells.add(new BGCell(address, value));
                }
            }
        }
        return returnChangeData ? changeCells : new ArrayList<>(0);
    }

    /**
     * Matching must be contiguous: each find has to start where the previous match ended, so the
     * loop stops at the first stretch it cannot recognise. For "2 $ 3", "2" matches, then the next
     * find starts at " 3", which is not at position 1, so the loop stops and the leftover "$ 3"
     * raises the error.
     */
    private static List<String> tokenize(String right) {
        List<String> tokens = new ArrayList<>(16);
        Matcher matcher = TOKEN.matcher(right);
        int end = 0;
        while (matcher.find() && matcher.start() == end) {
            tokens.add(matcher.group(1));
            end = matcher.end();
        }
        // Trailing whitespace is allowed. An empty right side produces no tokens and no error
        // here; evaluation then throws the incomplete-formula error from parseFactor.
        if (!right.substring(end).trim().isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("规则右式“%1”含有无法计算的内容。", "CalcBizTemplate_0", "epm-eb-olap", right.trim()));
        }
        return tokens;
    }

    /** 范围内成员组合的笛卡尔积 */
    private static List<Map<String, String>> addresses(Map<String, Set<String>> range) {
        // The list starts with one empty map so that each dimension multiplies it. A dimension
        // with an empty member set therefore empties the whole result. For {A:[a1,a2], B:[b1]} the
        // result is {A:a1,B:b1} and {A:a2,B:b1}, in map iteration order.
        List<Map<String, String>> addresses = new ArrayList<>(16);
        addresses.add(new LinkedHashMap<>(range.size()));
        for (Map.Entry<String, Set<String>> entry : range.entrySet()) {
            List<Map<String, String>> next = new ArrayList<>(addresses.size() * entry.getValue().size());
            for (Map<String, String> address : addresses) {
                for (String member : entry.getValue()) {
                    Map<String, String> copy = new LinkedHashMap<>(address);
                    copy.put(entry.getKey(), member);
                    next.add(copy);
                }
            }
            addresses = next;
        }
        return addresses;
    }

    /**
     * Without relation dimensions or a relation list, every address passes. Otherwise the address
     * members, taken in rowMemberRelDims order, must equal some relation row element for element.
     */
    private static boolean inRelation(AlgoCalcRequest request, Map<String, String> address) {
        List<String> dims = request.getRowMemberRelDims();
        if (dims == null || dims.isEmpty() || request.getRowMemberRelList() == null) {
            return true;
        }
        String[] members = dims.stream().map(address::get).toArray(String[]::new);
        return request.getRowMemberRelList().stream().anyMatch(row -> Arrays.equals(row, members));
    }

    /**
     * Each dimension is filtered to exactly one member, and the measure is summed over all
     * returned cells, skipping null values. The method returns null rather than zero when nothing
     * had a value, which is how callers tell "no data" apart from 0.
     */
    private static BigDecimal read(OlapConnection connection, Map<String, String> address) {
        Map<String, String[]> filters = new LinkedHashMap<>(address.size());
        address.forEach((dim, member) -> filters.put(dim, new String[]{member}));
        BigDecimal sum = null;
        for (OlapConnection.Cell cell : connection.select(filters)) {
            Object value = cell.getMeasure(MEASURE);
            if (value != null) {
                BigDecimal number = Util.toBigDecimal(value);
                sum = sum == null ? number : sum.add(number);
            }
        }
        return sum;
    }

    /** 右式的四则运算：sum := product (('+'|'-') product)*，product := factor (('*'|'/') factor)* */
    private static class Expression {
        private final List<String> tokens;
        private final Map<String, String> address;
        private final OlapConnection connection;
        /**
         * Index of the next unconsumed token. It is advanced only by the parse methods, and
         * evaluation begins at 0.
         */
        private int pos;
        /** 是否有成员引用取到了数，或右式不含成员引用 */
        private boolean found;
        /**
         * Set when any '/' meets a zero divisor. The left operand is then kept unchanged and
         * parsing continues, but doService discards the result.
         */
        private boolean division0;

        Expression(List<String> tokens, Map<String, String> address, OlapConnection connection) {
            this.tokens = tokens;
            this.address = address;
            this.connection = connection;
            // Starts true when the formula has no references, so a constant formula is always
            // written. Otherwise it starts false and becomes true once any reference finds data.
            this.found = tokens.stream().noneMatch(token -> token.startsWith("["));
        }

        /**
         * Evaluates left to right, so "10-3-2" gives (10-3)-2 = 5.
         */
        BigDecimal parseSum() {
            BigDecimal value = parseProduct();
            while (pos < tokens.size() && ("+".equals(tokens.get(pos)) || "-".equals(tokens.get(pos)))) {
                String operator = tokens.get(pos++);
                BigDecimal right = parseProduct();
                value = "+".equals(operator) ? value.add(right) : value.subtract(right);
            }
            return value;
        }

        /**
         * '*' and '/' bind tighter than '+' and '-', so "2+3*4" gives 14. Division uses DECIMAL64,
         * which keeps 16 significant digits with half-even rounding, so 1/3 gives
         * 0.3333333333333333.
         */
        private BigDecimal parseProduct() {
            BigDecimal value = parseFactor();
            while (pos < tokens.size() && ("*".equals(tokens.get(pos)) || "/".equals(tokens.get(pos)))) {
                boolean multiply = "*".equals(tokens.get(pos++));
                BigDecimal right = parseFactor();
                if (multiply) {
                    value = value.multiply(right);
                } else if (right.signum() == 0) {
                    division0 = true;
                } else {
                    value = value.divide(right, MathContext.DECIMAL64);
                }
            }
            return value;
        }

        private BigDecimal parseFactor() {
            // Running out of tokens, as in "2*" or "-", means the formula is incomplete.
            if (pos >= tokens.size()) {
                throw new KDBizException(ResManager.loadKDString("规则右式不完整。", "CalcBizTemplate_1", "epm-eb-olap"));
            }
            String token = tokens.get(pos++);
            if ("-".equals(token)) {
                // Unary minus applies to the next factor only, so "-2*3" is (-2)*3, and "--2" is
                // 2.
                return parseFactor().negate();
            }
            if ("(".equals(token)) {
                BigDecimal value = parseSum();
                // Steps past the token that follows the inner sum, which is the closing
                // parenthesis in a well-formed formula.
                pos++;
                return value;
            }
            if (token.startsWith("[")) {
                // The reference starts from a copy of the current cell and overrides only the
                // dimensions it lists. At {Account:a1, Period:p1}, the reference "[Period.p2]"
                // reads {Account:a1, Period:p2}. Splitting at the first dot lets member numbers
                // contain dots, and parts without a dot are ignored.
                Map<String, String> source = new LinkedHashMap<>(address);
                for (String part : token.substring(1, token.length() - 1).split(",")) {
                    int dot = part.indexOf('.');
                    if (dot < 0) {
                        continue;
                    }
                    source.put(part.substring(0, dot).trim(), part.substring(dot + 1).trim());
                }
                BigDecimal value = read(connection, source);
                // A reference without data counts as zero but leaves found unchanged.
                found |= value != null;
                return value == null ? BigDecimal.ZERO : value;
            }
            // The number keeps the scale of its text, so "2.50" has scale 2.
            return new BigDecimal(token);
        }
    }
}
