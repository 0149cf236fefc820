/*
 * PrintStream whose underlying stream discards every byte written to it, so anything printed
 * through it is lost.
 */
package com.zalnelia.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

class EmptySystemOutPrintSystem extends PrintStream {
    EmptySystemOutPrintSystem() {
        // All three write overloads are overridden to do nothing.
        super(new OutputStream() {
            @Override
            public void write(int arg0) throws IOException {
            }

            @Override
            public void write(byte[] arg0) throws IOException {
            }

            @Override
            public void write(byte[] arg0, int arg1, int arg2) throws IOException {
            }
        });
    }
}
