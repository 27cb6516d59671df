/*
 * Pairs a comparison operator with a float value to form a condition.
 */
package com.velmenix.pulse;

final class PropertyCondition extends Condition{

    public enum Operator {
        EQUALS,
        GREATER_THAN_OR_EQUALS
    }

    Operator operator;
    float value;
}
