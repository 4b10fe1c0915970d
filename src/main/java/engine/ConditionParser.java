/*
 * Evaluates a condition string to true or false with two stacks and an operator-precedence table.
 * readToken cuts out each operand and resolveToken turns it into a number: a flag, an item check,
 * the last choice, the battle result, money, a value of the stage's sprite 0, or a plain number.
 * evaluate compares the operator on top of opStack with the incoming one through precedenceTable.
 * '<' stacks the incoming operator, '>' pops and applies the top one, '=' drops a bracket pair,
 * and 'E' fails the whole condition.
 */
package engine;

public class ConditionParser {
    /**
     * Holds operator characters as ints, with '#' at the bottom as a sentinel. valueStack holds
     * operands and 0/1 results, and evaluate clears both stacks before each run.
     */
    private IntStack opStack = new IntStack(20);
    private IntStack valueStack; // 计算栈
    private String expression; // 表达式
    private int position; // 当前位置
    private int lastIndex; // 最后一个字符的位置
    public GameEngine game;
    private final String operators;
    // 优先级: 行为栈顶运算符, 列为当前运算符, 顺序同 operators: > < = & | ! ( ) #
    private final byte[][] precedenceTable;
    public ConditionParser(GameEngine game) {
        valueStack = new IntStack(20);
        operators = "><=&|!()#";
        precedenceTable = new byte[][]{
                {'>', '>', '>', '>', '>', '<', '<', '>', '>'}, // >
                {'>', '>', '>', '>', '>', '<', '<', '>', '>'}, // <
                {'<', '<', '>', '<', '<', '<', '<', '>', '>'}, // =
                {'<', '<', '>', '>', '>', '<', '<', '>', '>'}, // &
                {'<', '<', '>', '>', '>', '<', '<', '>', '>'}, // |
                {'>', '>', '>', '>', '>', '>', '<', '>', '>'}, // !
                {'<', '<', '<', '<', '<', '<', '<', '=', 'E'}, // (
                {'>', '>', '>', '>', '>', '>', 'E', '>', '>'}, // )
                {'<', '<', '<', '<', '<', '<', '<', 'E', '='}, // #
        };
        this.game = game;
    }

    // 读取一个操作数并求出它的值
    private int readToken() {
        // An operand is a run of letters, digits, '[', ']' and ','. The scan stops at the first
        // other character and leaves it at position for evaluate to read as an operator.
        int oldPosition = position; // 保存原始位置
        char ch = expression.charAt(position);
        while (position <= lastIndex) {
            // 字符串无效
            if (!((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || (ch == '[') || (ch == ']') || (ch == ','))) {
                break;
            }
            position++;
            if (position <= lastIndex) {
                ch = expression.charAt(position); // next
            }
        }
        // 根据字符串判断是变量还是数字
        return resolveToken(expression, oldPosition, position);
    }

    /**
     * Only the text at start is compared with each keyword, so end matters only for the
     * plain-number fallback. event[...] and item[...] give 1 or 0.
     */
    public int resolveToken(String condition, int start, int end) {
        if (condition.indexOf("event[", start) == start) {
            start += 6;
            int id = ResourceUtil.parseInt(condition, start, condition.indexOf(']', start));
            if (ResourceRegistry.isFlagSet(id)) {
                return 1;
            }
            return 0;
        }
        if (condition.indexOf("item[", start) == start) {
            start += 5;
            int close = condition.indexOf(']', start);
            int comma = condition.indexOf(",", start);
            // For "item[5,2]" the id 5 is parsed between '[' and ',' and the count 2 between ','
            // and ']'. The result is 1 when ResourceRegistry.isAtLeast(5, 2) is true.
            int id = ResourceUtil.parseInt(condition, start, comma);
            int count = ResourceUtil.parseInt(condition, comma + 1, close);
            if (ResourceRegistry.isAtLeast(id, count)) {
                return 1;
            }
            return 0;
        }
        if (condition.indexOf("choice", start) == start) {
            return game.choice;
        }
        if (condition.indexOf("result", start) == start) {
            return game.battleResult;
        }
        if (condition.indexOf("money", start) == start) {
            return game.money;
        }
        if (condition.indexOf("status[", start) == start) {
            start += 7;
            int id = ResourceUtil.parseInt(condition, start, condition.indexOf(']', start));
            // Ids 0 to 4 give sprite 0's state, cellX, cellY, mapX and mapY, in that order. Any
            // other id gives -1, which '&', '|' and '!' treat as false.
            if (id == 0) {
                return game.stage.findSprite(0).getState();
            }
            if (id == 1) {
                return game.stage.findSprite(0).cellX;
            }
            if (id == 2) {
                return game.stage.findSprite(0).cellY;
            }
            if (id == 3) {
                return game.stage.findSprite(0).mapX;
            }
            if (id == 4) {
                return game.stage.findSprite(0).mapY;
            }
            return -1;
        }
        return ResourceUtil.parseInt(condition, start, end);
    }

    /**
     * For "money>100": money is pushed, then '>' meets '#' with '<' and is stacked, then 100 is
     * pushed. The end '#' meets '>' with '>', so 100 and money are popped and 1 is pushed if money
     * exceeds 100. The loop then stops with only '#' left.
     */
    public boolean evaluate(String expression) {
        this.expression = expression;
        position = 0; // 计算当前位置
        lastIndex = expression.length() - 1; // 最后位置
        valueStack.clear();
        opStack.clear();
        // 压入结束符
        opStack.push((byte) '#');
        while (true) {
            // 表达式已读完且栈顶为结束符时结束计算
            if (position > lastIndex && opStack.peek() == (byte) '#') {
                break;
            }

            char nextChar;
            // 获取下一个字符
            if (position <= lastIndex) {
                nextChar = expression.charAt(position);
            } else {
                // Past the last character a virtual '#' is fed in, which flushes pending operators
                // until only the bottom '#' remains.
                nextChar = '#';
            }

            int nextOpIndex = operators.indexOf(nextChar);
            // 下一个字符不是运算符
            if (nextOpIndex < 0) {
                valueStack.push(readToken());
            }
            // 当前字符是运算符
            else {
                // The row is the stacked operator and the column is the incoming one.
                byte relation = precedenceTable[operators.indexOf(opStack.peek())][nextOpIndex];
                switch (relation) {
                    case (byte) '>':
                        int op = opStack.pop();
                        int operand1 = 0;
                        // '!' is unary: it pops only operand2, and operand1 stays 0.
                        if (op != (byte) '!') {
                            operand1 = valueStack.pop();
                        }
                        int operand2 = valueStack.pop();
                        switch (op) {
                            case '>':
                                operand2 = operand2 > operand1 ? 1 : 0;
                                break;
                            case '<':
                                operand2 = operand2 < operand1 ? 1 : 0;
                                break;
                            case '=':
                                operand2 = operand2 == operand1 ? 1 : 0;
                                break;
                            case '&':
                                // '&' and '|' count only positive values as true, so both 0 and -1
                                // are false.
                                operand2 = operand2 > 0 && operand1 > 0 ? 1 : 0;
                                break;
                            case '|':
                                operand2 = operand2 > 0 || operand1 > 0 ? 1 : 0;
                                break;
                            case '!':
                                operand2 = operand2 > 0 ? 0 : 1;
                                break;
                        }
                        valueStack.push(operand2);
                        break;
                    case (byte) '<':
                        opStack.push(nextChar);
                        position += 1;
                        break;
                    case (byte) '=':
                        // '=' occurs when ')' meets '(', so the pair is dropped and the ')' is
                        // consumed without pushing anything.
                        opStack.pop();
                        position += 1;
                        break;
                    // 'E' covers an unclosed '(' at the end or a ')' with no matching '('. The
                    // whole condition is then false.
                    case (byte) 'E':
                        return false;
                }
            }
        }
        // The one value left is the result, and any positive value counts as true.
        return valueStack.pop() > 0;
    }
}
