/*
 * Wraps a Reader and replaces numeric character references, such as &#65; or &#x41;, with the
 * character they name, but only when j.a accepts that value. Any other text, including a failed
 * reference, passes through unchanged. read feeds each character to the state machine in a and
 * buffers the characters of a reference in progress. When the reference fails, the buffered
 * characters are pushed back and read again as plain text.
 */
package com.adobe.xmp.a;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

public class c_2 extends PushbackReader
{
    // Entity parser state: 0 plain text, 1 '&' seen, 2 "&#" seen, 3 hex digits, 4 decimal digits, 5 no entity
    private int a = 0;

    // Value of the numeric entity parsed so far
    private int b = 0;

    // Number of digits parsed in the current entity
    private int c = 0;

    public c_2(Reader r)
    {
        // A pushback room of 8 covers the longest candidate reference. Parsing fails at "&#x" plus
        // five hex digits, or "&#" plus six decimal digits, which is 8 characters either way.
        super(r, 8);
    }

    @Override
    public int read(char[] cbuf, int off, int len)
        throws IOException
    {
        // '\b' is char 8, so this buffer matches the pushback size.
        char[] inBuffer = new char['\b'];

        boolean cont = true;
        int readCount = 0;
        int inIndex = 0;
        while ((cont) && (readCount < len))
        {
            cont = super.read(inBuffer, inIndex, 1) == 1;
            if (cont)
            {
                char inChar = inBuffer[inIndex];
                inChar = a(inChar);

                // In plain text, any character for which j.a is true comes out as a space. A
                // completed reference is accepted only when j.a holds for its value, so it also
                // comes out as a space.
                if (this.a == 0)
                {
                    if (j.a(inChar))
                    {
                        inChar = ' ';
                    }
                    cbuf[(off++)] = inChar;
                    inIndex = 0;
                    readCount++;
                }
                else if (this.a == 5)
                {
                    // not an entity: push the buffered characters back to be read as plain text
                    unread(inBuffer, 0, inIndex + 1);
                    inIndex = 0;
                }
                else
                {
                    // Still inside a candidate reference: the character stays buffered and nothing
                    // is emitted yet.
                    inIndex++;
                }
            }
            else if (inIndex > 0)
            {
                // Input ended mid-reference. The buffered characters are pushed back and state 5
                // is forced, and the loop keeps going so they are read again as plain text.
                unread(inBuffer, 0, inIndex);
                inIndex = 0;
                this.a = 5;
                cont = true;
            }
        }
        // Returns -1 only when nothing was read and the underlying reader is exhausted.
        return readCount > 0 || cont ? readCount : -1;
    }

    private char a(char in)
    {
        switch (this.a)
        {
        case 0:
            if (in == '&')
            {
                this.a = 1;
            }
            break;
        case 1:
            if (in == '#')
            {
                this.a = 2;
            }
            else
            {
                this.a = 5;
            }
            break;
        case 2:
            if (in == 'x')
            {
                this.c = (this.b = 0);
                this.a = 3;
            }
            else if (('0' <= in) && (in <= '9'))
            {
                this.c = 1;
                this.b = Character.digit(in, 10);
                this.a = 4;
            }
            else
            {
                this.a = 5;
            }
            break;
        case 3:
            if ((('0' <= in) && (in <= '9')) || (('a' <= in) && (in <= 'f')) || (('A' <= in) && (in <= 'F')))
            {
                // Example: "&#x41;" accumulates 4, then 4*16+1 = 65. A fifth hex digit sets c to 5
                // and abandons the reference.
                this.b = (this.b * 16 + Character.digit(in, 16));
                this.c += 1;
                if (this.c <= 4)
                {
                    this.a = 3;
                }
                else
                {
                    this.a = 5;
                }
            }
            else if ((in == ';') && (j.a((char) this.b)))
            {
                this.a = 0;
                in = (char) this.b;
            }
            else
            {
                this.a = 5;
            }
            break;
        case 4:
            if (('0' <= in) && (in <= '9'))
            {
                this.b = (this.b * 10 + Character.digit(in, 10));
                this.c += 1;
                if (this.c <= 5)
                {
                    this.a = 4;
                }
                else
                {
                    this.a = 5;
                }
            }
            else if ((in == ';') && (j.a((char) this.b)))
            {
                this.a = 0;
                in = (char) this.b;
            }
            else
            {
                this.a = 5;
            }
            break;
        case 5:
            // This state is reached only for the first character read again after a pushback,
            // which is the '&'. Returning to state 0 without testing it lets that '&' through as
            // plain text instead of restarting the same failed reference.
            this.a = 0;
        }
        return in;
    }
}
