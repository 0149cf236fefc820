/*
 * Splits a string into tokens one at a time. Each resolveNext call starts where the previous token
 * ended, classifies the next token, and leaves start and pos around its text, which toString
 * returns. Bracket groups come back whole, ';' and ',' are expression delimiters, '=', '.' and ':'
 * are key/value delimiters, and names or quoted strings are key/values. For "key = 'v';" the calls
 * yield key, =, 'v' and ; and then NONE at the end, so callers check isEOF to stop.
 */
package com.zalnelia.utils;

class TokenInfo {
    public enum TokenType {
        NONE, BRACKET_EXPRESSION, KEY_VALUE, EXPRESSION_DELIMITER, KEY_VALUE_DELIMITER
    }

    private String str;
    private TokenType tokenType = TokenType.NONE;
    private int start = 0;
    private int pos = start;

    TokenInfo(final String str, final int from) {
        this.str = str;
        this.start = from;
        this.pos = this.start;
    }

    /**
     * Starts a new tokenizer right after source's current token. The padding form restarts inside
     * that token: a padding of 1 on a bracket token begins just past its opening bracket.
     */
    TokenInfo(final TokenInfo source) {
        this(source.str, source.pos);
    }

    TokenInfo(final TokenInfo source, int padding) {
        this(source.str, source.start + padding);
    }

    private char getChar() {
        return str.charAt(pos);
    }

    public boolean isEOF() {
        return pos >= str.length();
    }

    private void next() {
        pos++;
    }

    private boolean isFirstPos() {
        return start == pos;
    }

    private void seekToPos() {
        start = pos;
    }

    @Override
    public String toString() {
        return str.substring(start, pos);
    }

    /**
     * When called at a token's first position, moves start past the spaces so they are left out of
     * toString.
     */
    private void skipWhiteSpaces(final boolean findNext) {
        try {
            while (!isEOF() && getChar() == ' ') {
                next();
            }
        } finally {
            if (findNext) {
                seekToPos();
            }
        }
    }

    private static char getCloseBracket(char ch) {
        char result = ' ';
        switch (ch) {
            case '(':
                result = ')';
                break;
            case '[':
                result = ']';
                break;
            case '{':
                result = '}';
                break;
            default:
                throw new IllegalArgumentException();
        }
        return result;
    }

    /**
     * Counts only the bracket kind that opened the group, so "(a(b))" is returned whole and
     * "(a[b)" closes at ')' without the '[' being checked. An unbalanced group throws
     * IllegalStateException.
     */
    private void resolveBracketExpression() {
        tokenType = TokenType.BRACKET_EXPRESSION;
        final char brace = getChar();
        final char closeBrace = getCloseBracket(brace);

        // the opening bracket at the current position is already counted
        int leftBraceCount = 1;
        int rightBraceCount = 0;

        next();

        boolean isResolved = false;
        while (!isEOF()) {
            final char next = getChar();
            if (next == brace) {
                leftBraceCount++;
            } else if (next == closeBrace) {
                rightBraceCount++;
            }
            if (leftBraceCount == rightBraceCount) {
                isResolved = true;
                next();
                break;
            }
            next();
        }
        if (!isResolved) {
            throw new IllegalStateException("Closed bracket not found");
        }
    }

    private void skipToQuotedValue() {
        final char needQuotChar = getChar();
        boolean isResolved = false;
        next();
        while (!isEOF()) {
            final char quoteChar = getChar();
            if (quoteChar == needQuotChar) {
                isResolved = true;
                next();
                break;
            }
            next();
        }
        if (!isResolved) {
            throw new IllegalStateException("Closed quote not found");
        }
    }

    private boolean tryResolveName() {
        boolean result = false;
        while (!isEOF()) {
            char next = getChar();
            if (Character.isJavaIdentifierPart(next) || next == '.') {
                result = true;
                next();
            } else {
                break;
            }
        }
        return result;
    }

    /**
     * Consumes runs of identifier chars and dots, so "a.b" is one token. A quoted string that
     * starts the token or directly follows a name ends the token at its closing quote. The result
     * is true only if something was consumed.
     */
    private boolean resolveKeyValue() {
        while (!isEOF()) {
            final char firstChar = getChar();
            boolean isValueResolved;
            if (firstChar == '"' || firstChar == '\'') {
                tokenType = TokenType.KEY_VALUE;
                skipToQuotedValue();
                break;
            }
            isValueResolved = tryResolveName();
            if (!isValueResolved) {
                break;
            }
            tokenType = TokenType.KEY_VALUE;
        }
        return tokenType == TokenType.KEY_VALUE;
    }

    private void resolveKeyValueDelimiter() {
        tokenType = TokenType.KEY_VALUE_DELIMITER;
        next();
    }

    private void resolveExpressionDelimiter() {
        tokenType = TokenType.EXPRESSION_DELIMITER;
        next();
    }

    public TokenType resolveNext() {
        tokenType = TokenType.NONE;
        seekToPos();
        while (!isEOF()) {
            final char next = getChar();
            switch (next) {
                case ' ':
                    skipWhiteSpaces(isFirstPos());
                    break;
                case '{':
                case '[':
                case '(':
                    resolveBracketExpression();
                    return tokenType;
                case ';':
                case ',':
                    resolveExpressionDelimiter();
                    return tokenType;
                case '=':
                case '.':
                case ':':
                    resolveKeyValueDelimiter();
                    return tokenType;
                default:
                    // An unrecognised char such as '+' is stepped over so the next call moves on,
                    // and this call returns NONE.
                    final boolean isTokenValid = resolveKeyValue();
                    if (!isTokenValid) {
                        next();
                    }
                    return tokenType;
            }
        }
        return tokenType;
    }
}
